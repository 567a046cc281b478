package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The stage's companion (GameObject.companion): an escort that walks after the player, its
 * target, and keeps about 32 pixels from it. It takes the player's shots like any active object;
 * its health in bars ends a type-1 task (Player.startTask) and sets GameObject.getCompanionLevel. A
 * passed kind-3 Trap clears enabled, and the escort then stays where it is.
 */
public final class Satellite extends Entity {
	public static boolean enabled = true;

	public Satellite(Player stage, int x, int y) {
		super(stage, x, y, (byte) -1);
		GameObject.companion = this;
		enabled = true;
		speed = 256;
		// It has no sheet of its own: its shadow marks it, and puts it in the draw list.
		animator = GameObject.shadowFrame;
	}

	public final void load(DataInputStream stream) throws IOException {
		health = stream.readUnsignedByte() << 6;
	}

	public final void think() {
		if (enabled && distanceSqTo(target) > 1024) {
			syncPosition();
			stepX();
			stepY();
			resolveCollisions();
		}
	}

	public final void applyDamageAmount(int damage) {
		health -= damage;
	}

	public final void paintEntity(Graphics g) {
		drawSpriteAt(g, animator);
	}
}
