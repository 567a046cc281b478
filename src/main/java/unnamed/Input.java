package unnamed;

/**
 * Key state as bit masks, fed by BaseCanvas: keys pressed since the last tick and keys held.
 * The soft keys are 0x20000 (left, confirm) and 0x40000 (right, back).
 */
public final class Input {
	public static final int upKey = 1 << 12, downKey = 1 << 13, leftKey = 1 << 14, rightKey = 1 << 15,
			fireKey = 1 << 16;

	/**
	 * Keys held, keys pressed this tick, and keys pressed since the last tick began.
	 */
	private static int held, pressed, latched;

	static synchronized void press(int bits) {
		held |= bits;
		latched |= bits;
	}

	static synchronized void release(int bits) {
		held &= ~bits;
	}

	/**
	 * Starts a tick: the presses latched since the last one become this tick's presses.
	 */
	static synchronized void tick() {
		pressed = latched;
		latched = 0;
	}

	/**
	 * Was any key of the mask pressed this tick? -1 means any key.
	 */
	public static boolean isPressed(int mask) {
		return (pressed & mask) != 0;
	}

	public static boolean anyPressed() {
		return pressed != 0;
	}

	/**
	 * Is any key of the mask held down?
	 */
	public static boolean isHeld(int mask) {
		return (held & mask) != 0;
	}

	public static synchronized void clear() {
		held = pressed = latched = 0;
	}
}
