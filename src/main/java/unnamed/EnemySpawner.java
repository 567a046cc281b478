package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A spawn point. Once awake it sends out its enemies (Enemy.java) one every
 * interval frames, each chasing the player with the payload's speed and health rows. They count
 * for the task of the event that woke it. Its links fire when every enemy it sent is done or has
 * no health left.
 */
public final class EnemySpawner extends GameObject {
	private byte kind;
	private int interval;
	private int timer;
	private SpawnInfo info;
	private Enemy[] spawned;
	private int spawnedCount;

	public EnemySpawner(byte kind, int x, int y) {
		super(x, y);
		this.kind = kind;
		// The spawner has no sprite; an animator only puts it in the draw list for its warning.
		animator = shadowFrame;
	}

	public final void load(DataInputStream stream) throws IOException {
		spawned = new Enemy[stream.readUnsignedByte()];
		interval = stream.readUnsignedByte();
		info = new SpawnInfo(stream.readByte(), stream.readByte());
	}

	public final void update() {
		if (!awake) {
			return;
		}

		if (spawnedCount < spawned.length) {
			if (timer > 0) {
				timer--;
				return;
			}
			// Enemy.java finishes types 0 and 2 only: kinds 0 and 1 send its walker (0), whose
			// shadow and contact damage it shares with type 1, and kinds 2 and 3 its boss-sent
			// bomber (2).
			Enemy enemy = new Enemy((byte) (kind & 2), stage, x, y);
			enemy.spawnInfo = info;
			enemy.onEvent(info);
			enemy.wake(triggerSource);
			queueSpawn(enemy);
			spawned[spawnedCount++] = enemy;
			timer = interval;
			return;
		}

		for (int i = 0; i < spawned.length; i++) {
			if (!spawned[i].finished && spawned[i].health > 0) {
				return;
			}
		}
		finished = true;
		triggered = true;
	}

	/**
	 * While enemies are still to come, the warning mark blinks beside the player on their side.
	 */
	public final void draw(Graphics g) {
		if (awake && spawnedCount < spawned.length) {
			drawWarning(g, stage.x, stage.y, FixedMath.toDegrees(y - stage.y >> 6, x - stage.x >> 6));
		}
	}
}
