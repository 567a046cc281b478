package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A stage prop with no payload. Nothing shows what it does or which sheet draws it, so it stands
 * still and draws nothing.
 */
public final class Spinner extends GameObject {
	public Spinner(int x, int y) {
		super(x, y);
	}

	public final void update() {
	}

	public final void draw(Graphics g) {
	}
}
