package unnamed;

import GameEngine.MainMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas that runs the game loop on its own thread: start() once, then update() each
 * tick, with drawFrame() called from paint. Key presses and releases go to Input.
 */
public abstract class BaseCanvas extends Canvas implements Destroyable, Runnable {
	/**
	 * Milliseconds per tick.
	 */
	private static final int TICK = 50;

	private final MainMIDlet midlet;

	/**
	 * Guards the game state between the loop thread and paint.
	 */
	private final Object lock = new Object();

	private volatile boolean running = true;

	private boolean started = false;

	public BaseCanvas(MainMIDlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		new Thread(this).start();
	}

	public abstract void start();

	public abstract void update();

	public abstract void drawFrame(Graphics g);

	public void run() {
		while (running) {
			long begin = System.currentTimeMillis();
			synchronized (lock) {
				if (!started) {
					started = true;
					start();
				}
				Input.tick();
				update();
			}
			if (!running) break;
			repaint();
			serviceRepaints();
			long rest = TICK - (System.currentTimeMillis() - begin);
			try {
				Thread.sleep(rest > 1 ? rest : 1);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	protected void paint(Graphics g) {
		synchronized (lock) {
			if (started) drawFrame(g);
		}
	}

	protected void keyPressed(int keyCode) {
		Input.press(keyBits(keyCode));
	}

	protected void keyReleased(int keyCode) {
		Input.release(keyBits(keyCode));
	}

	/**
	 * Key bits: '*' is 1024, the soft keys 0x20000 (left) and 0x40000 (right); other keys give the
	 * bit of their game action, so 2, 4, 6, 8 and 5 act as the arrows and fire.
	 */
	private int keyBits(int keyCode) {
		if (keyCode == KEY_STAR) return 1024;
		if (keyCode == -6) return 0x20000;
		if (keyCode == -7) return 0x40000;
		int action;
		try {
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
		switch (action) {
			case UP: return Input.upKey;
			case DOWN: return Input.downKey;
			case LEFT: return Input.leftKey;
			case RIGHT: return Input.rightKey;
			case FIRE: return Input.fireKey;
		}
		return 0;
	}

	/**
	 * Stops the loop. It does not wait for the loop thread, which may be the caller.
	 */
	public void release() {
		running = false;
	}

	/**
	 * Ends the MIDlet through its own end path.
	 */
	public void exit() {
		release();
		midlet.showEndAd();
	}
}
