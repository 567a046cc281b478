package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 拾取物
 */
public final class Pickup extends GameObject {

	public Pickup(int x, int y) {
		super(x, y);
		this.setHitSize(24, 24);
		this.ended = true;
	}

	public final void paint(Graphics g) {
	}

	public final void step() {
		if (overlapsWith(GameObject.player)) {
			// Touching the player or being attached ends the pickup the same way.
			inactive = true;
			visible = true;
		}
	}
	
	public final void onAttach(GameObject other){
		this.inactive = true;
		this.visible = true;
	}

}
