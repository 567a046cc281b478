package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A switch with no payload: the player's first shot at it fires its links.
 */
public final class Switch extends GameObject {
	public Switch(int x, int y) {
		super(x, y);
		active = true;
	}

	public final void onHit(int damage, GameObject source) {
		if (source == stage) {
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
