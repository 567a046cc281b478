package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A stage prop of a given loader type, with no payload. Nothing shows what it does or which
 * sheet draws it, so it stands still and draws nothing.
 */
public final class TypedMapProp extends GameObject {
	public TypedMapProp(int type, int x, int y) {
		super(x, y);
	}

	public final void update() {
	}

	public final void draw(Graphics g) {
	}
}
