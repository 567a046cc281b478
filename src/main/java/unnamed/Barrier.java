package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A breakable obstacle with no payload. The player's shots wear its health down; when it breaks,
 * its links fire.
 */
public final class Barrier extends GameObject {
	public Barrier(int x, int y) {
		super(x, y);
		active = true;
	}

	public final void onHit(int damage, GameObject source) {
		if (source != stage) {
			return;
		}
		health -= damage;
		if (health <= 0) {
			active = false;
			finished = true;
			triggered = true;
		}
	}

	public final void update() {
	}

	public final void draw(Graphics g) {
	}
}
