package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A running animation of an AnimatedSprite: which animation, its frame position and timing, the
 * loop flag and the transform. Drawing advances it.
 */
public final class Animator {
	/**
	 * When set, no animator advances.
	 */
	private static boolean frozen = false;

	private final AnimatedSprite sprite;

	public int currentAnimation;

	/**
	 * The loop flag: a looping animation starts over at its end, any other one finishes.
	 */
	public boolean looping;

	public boolean finished;

	private int frame, tick, transform;

	public Animator(AnimatedSprite sprite, int animation, boolean loop, int transform) {
		this.sprite = sprite;
		this.currentAnimation = animation;
		this.looping = loop;
		this.transform = transform;
	}

	public Animator(AnimatedSprite sprite) {
		this(sprite, 0, true, 0);
	}

	/**
	 * Freezes or thaws every animator.
	 */
	public static void setPaused(boolean paused) {
		frozen = paused;
	}

	/**
	 * Draws the current frame at (x, y), then advances it.
	 */
	public void draw(Graphics g, int x, int y) {
		sprite.setState((byte)currentAnimation);
		sprite.draw(g, (byte)currentAnimation, (byte)frame, x, y, RegionDrawer.flagBits[transform & 7]);
		if (!frozen && !finished && sprite.isFinished(++tick)) {
			tick = 0;
			if (frame + 1 < sprite.getFrameCount()) {
				frame++;
			} else if (looping) {
				frame = 0;
			} else {
				finished = true;
			}
		}
	}

	public void drawFrame(Graphics g, int animation, int x, int y, boolean loop, int transform) {
		setAnimation(animation);
		this.looping = loop;
		this.transform = transform;
		draw(g, x, y);
	}

	public void drawWithTransform(Graphics g, int x, int y, int transform) {
		this.transform = transform;
		draw(g, x, y);
	}

	/**
	 * Switches to another animation; switching to the current one keeps its position.
	 */
	public void setAnimation(int animation) {
		if (animation != currentAnimation) {
			currentAnimation = animation;
			restart();
		}
	}

	public void setTransform(int transform) {
		this.transform = transform;
	}

	public void restart() {
		frame = 0;
		tick = 0;
		finished = false;
	}
}
