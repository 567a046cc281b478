package unnamed;

import GameEngine.MainMIDlet;

import javax.microedition.lcdui.Graphics;

/**
 * Canvas that drives the game loop and shows a notice while the screen is in
 * landscape mode.
 */
public final class OrientationCanvas extends BaseCanvas implements UiConstants {
	/**
	 * Has the program been hidden to the user yet?
	 */
	private boolean wasHidden = false;

	/**
	 * Has the program been revealed to the user yet?
	 */
	private boolean wasShown = false;

	/**
	 * Is the program in landscape mode?
	 */
	private boolean landscape;

	/**
	 * Creates the canvas for the given MIDlet.
	 */
	public OrientationCanvas(MainMIDlet midlet) {
		super(midlet);
	}

	/**
	 * Starts up the game. Do the basic state resets etc here.
	 */
	public final void start() {
		GameState.attach(this);

		// landscape is only ever set here, never cleared; a later sizeChanged to portrait is what
		// clears it.
		if (this.getWidth() > this.getHeight()) {
			landscape = true;
		}
	}

	/**
	 * Draws a frame of the game screen, or a notice when in landscape mode.
	 * @param graphics the Graphics context to use for drawing.
	 */
	public final void drawFrame(Graphics graphics) {
		if (landscape) {
			graphics.setColor(0xffffff);
			Draw.fillRect(graphics, 0, 0, 320, 240);
			graphics.setColor(0x000000);
			graphics.drawString(
				"This game cannot run in", (this.getWidth()>>1), (this.getHeight()>>1) - 60, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString(
				"landscape mode", (this.getWidth()>>1), (this.getHeight()>>1) - 30, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString(
				"Please switch your screen", (this.getWidth()>>1), (this.getHeight()>>1), Graphics.TOP | Graphics.HCENTER);
			graphics.drawString(
				"back to portrait mode.", (this.getWidth()>>1), (this.getHeight()>>1) + 30, Graphics.TOP | Graphics.HCENTER);	
			return;
		}

		graphics.setFont(font);
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 256, 320);
		GameState.renderState(graphics);
	}

	/**
	 * The internal update for the game loop. Keeps track of state variables
	 * affecting the display and calls the general GameState update method.
	 */
	public final void update() {
		// Nothing advances in landscape, and any pending hide or show flag waits until portrait
		// returns.
		if (landscape) return;

		// Runs before and after the update, so a hide or show flagged during updateState takes
		// effect in the same tick.
		applyPendingState();
		GameState.updateState();
		applyPendingState();
	}

	/**
	 * Run when the program is revealed to the user.
	 */
	public final void showNotify() {
		wasShown = true;
	}

	/**
	 * Run when the program is hidden from the user.
	 */
	public final void hideNotify() {
		// Audio pauses at once; the state itself is paused on the next update.
		GameState.pauseAudio();
		wasHidden = true;
	}

	private void applyPendingState() {
		// Hide is handled before show, so when both flags are set the state ends resumed.
		if (wasHidden) {
			Input.clear();
			GameState.pauseState();
			wasHidden = false;
		}
		if (wasShown) {
			Input.clear();
			GameState.resumeState();
			wasShown = false;
		}
	}

	/** 
	 * Called when the screen size changes.
	 */
	public final void sizeChanged(int w, int h) {
		// Rotation reuses the hide and show paths: landscape pauses the game, portrait queues a
		// resume.
		if (w > h) {
			landscape = true;
			hideNotify();
			return;
		} else {
			landscape = false;
			showNotify();
		}
	}
}
