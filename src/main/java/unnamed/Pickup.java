/*
 * Invisible 24x24 marker that sets finished and triggered as soon as it overlaps the stage object
 * or is woken; it draws nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 拾取物
 */
public final class Pickup extends GameObject {

	public Pickup(int x, int y) {
		super(x, y);
		this.setSize(24, 24);
		this.hidden = true;
	}

	public final void draw(Graphics g) {
	}

	public final void update() {
		if (overlaps(GameObject.stage)) {
			finished = true;
			triggered = true;
		}
	}
	
	public final void onWoken(GameObject other){
		this.finished = true;
		this.triggered = true;
	}

}
