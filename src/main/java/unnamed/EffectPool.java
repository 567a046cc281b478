/*
 * Runs up to ten one-shot animations at fixed world positions. spawn fills the first free slot,
 * and drawAll draws every slot offset by the camera, freeing a slot once its animation has
 * finished. The static block fills the array first, so no slot is ever null.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EffectPool implements RandomSource {
	public static EffectPool[] pool = new EffectPool[10];
	private Animator sprite = null;
	private int x;
	private int y;

	public static void spawn(AnimatedSprite imgs, int type, int x, int y, int direction) {
		// For the fire sheet, type 6 spawns nothing and every other nonzero type is drawn as type
		// 1.
		if(imgs == GameObject.fireSheet && type != 0) {
			if(type == 6) {
				return;
			}

			type = 1;
		}

		// When all ten slots are busy, the effect is dropped.
		for(int i = 0; i < 10; ++i) {
			if(pool[i].sprite == null) {
				pool[i].reset(imgs, type, x, y, direction);
				return;
			}
		}

	}

	public static void drawAll(Graphics g) {
		for(int i = 0; i < 10; ++i) {
			pool[i].draw(g);
		}

	}

	private EffectPool(AnimatedSprite imgs, int type, int x, int y, int direction) {
		if(imgs != null) {
			this.sprite = imgs.newAnimator(type, false, direction);
			this.x = x;
			this.y = y;
		}

	}

	private void reset(AnimatedSprite imgs, int type, int x, int y, int direction) {
		if(imgs != null) {
			this.sprite = imgs.newAnimator(type, false, direction);
			this.x = x;
			this.y = y;
		}

	}

	private boolean draw(Graphics g) {
		if(this.sprite == null) {
			return true;
		} else {
			this.sprite.draw(g, this.x - StageManager.getCamera().x, this.y - StageManager.getCamera().y);
			// The slot is freed only after this draw, so the last frame still shows.
			if(this.sprite.finished) {
				this.sprite = null;
				return true;
			} else {
				return false;
			}
		}
	}

	static {
		for(int i = 0; i < 10; ++i) {
			pool[i] = new EffectPool((AnimatedSprite)null, 0, 0, 0, 0);
		}

	}
}
