package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A minion nest. Once awake it keeps up to its payload's number of Minions out, sending one
 * every interval frames at the player; a minion that is released frees its place. Its minions
 * count for the task of the event that woke it. The player's shots wear it down; when it breaks,
 * its links fire.
 */
public final class EnemyHost extends Entity {
	private int maxAlive;
	private int interval;
	private int timer;
	private int alive;

	public EnemyHost(int x, int y) {
		super(GameObject.stage, x, y, (byte) -1);
	}

	public final void load(DataInputStream stream) throws IOException {
		maxAlive = stream.readUnsignedByte();
		interval = stream.readUnsignedByte();
	}

	public final void think() {
		if (!awake) {
			return;
		}
		if (timer > 0) {
			timer--;
		} else if (alive < maxAlive) {
			Minion minion = new Minion(this);
			minion.wake(triggerSource);
			queueSpawn(minion);
			alive++;
			timer = interval;
		}
	}

	/**
	 * Called by a minion of this host when it is released.
	 */
	public final void release() {
		if (alive > 0) {
			alive--;
		}
	}

	public final void applyDamageAmount(int damage) {
		health -= damage;
		if (health <= 0) {
			active = false;
			finished = true;
			triggered = true;
		}
	}

	public final void paintEntity(Graphics g) {
	}
}
