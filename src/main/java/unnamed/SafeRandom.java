package unnamed;

import java.util.Random;

/**
 * A random number generator whose bounded nextInt returns a value from zero
 * up to the range, or zero for a range that is not positive.
 */
public final class SafeRandom extends Random {
	/**
	 * Creates a generator with the given seed.
	 */
	public SafeRandom(long seed) {
		super(seed);
	}

	/**
	 * Takes a range and gives a random int value in that range.
	 */
	public final int nextInt(int range) {
		// Zero or negative ranges return 0 instead of throwing as java.util.Random.nextInt(int)
		// does.
		if (range <= 0) return 0;

		return Math.abs(super.nextInt() % range);
	}
}
