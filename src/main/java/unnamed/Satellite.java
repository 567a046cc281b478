package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The stage's companion (GameObject.companion), given the player as its target. Its health in
 * bars sets GameObject.getPlayerLevel and ends a type-1 task (Player.startTask), and the
 * player's shots wear it down. While enabled it throws a projectile (Enemy kind 2) at its
 * target every 60 frames; a kind-3 Trap disables it.
 */
public final class Satellite extends Entity {
	public static boolean enabled = true;
	private static final SpawnInfo shot = new SpawnInfo((byte) 0, (byte) 0);
	private int timer;

	public Satellite(Player stage, int x, int y) {
		super(stage, x, y, (byte) -1);
		GameObject.companion = this;
		enabled = true;
	}

	public final void load(DataInputStream stream) throws IOException {
		health = stream.readUnsignedByte() << 6;
	}

	public final void think() {
		if (!enabled || !removing || target == null) {
			return;
		}
		if (timer > 0) {
			timer--;
			return;
		}
		Enemy enemy = new Enemy((byte) 2, target, x, y);
		enemy.reaction = shot;
		enemy.onEvent(shot);
		queueSpawn(enemy);
		timer = 60;
	}

	public final void applyDamageAmount(int damage) {
		health -= damage;
		if (health <= 0) {
			active = false;
			finished = true;
		}
	}

	public final void paintEntity(Graphics g) {
	}
}
