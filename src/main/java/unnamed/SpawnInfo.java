package unnamed;

/**
 * How a spawned enemy is set up: its speed and health rows, 0 to 2.
 */
public final class SpawnInfo {
	public byte speedIndex, healthIndex;

	public SpawnInfo(byte speedIndex, byte healthIndex) {
		this.speedIndex = speedIndex;
		this.healthIndex = healthIndex;
	}
}
