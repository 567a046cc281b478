package unnamed;

/**
 * Class which keeps track of a linear equation and provides
 * an interface for subdividing.
 */
public final class LinearEquation implements UiConstants {
	/**
	 * Equation coefficients.
	 */
	public int coefA, coefB, coefC;

	private final static int[] smallPrimes = {2, 3, 5, 7, 11, 13, 17, 19, 23};

	/**
	 * Generates a linear equation from two points.
	 */
	public LinearEquation(int x1, int y1, int x2, int y2) {
		setFromPoints(x1, y1, x2, y2);
	}

	/**
	 * Constructs a linear equation of no real significance.
	 */
	public LinearEquation() {
	}

	private void setFromPoints(int x1, int y1, int x2, int y2) {
		// Line in the form a * x + b * y = c.
		coefA = y2 - y1;
		coefB = x1 - x2;
		coefC = coefA * x1 + coefB * y1;

		reduce();
	}

	/**
	 * Tells the equation what it's coefficients are.
	 */
	public final void setCoefficients(int a, int b, int c) {
		// These are stored as given, without reduce.
		coefA = a;
		coefB = b;
		coefC = c;
	}

	/**
	 * Computes X from y.
	 */
	public final int xForY(int y) {
		// With a zero the line is horizontal and x is undefined; 0 is returned.
		if (isCoefAZero())
			return 0;

		// Integer division truncates toward zero.
		return (coefC - coefB * y) / coefA;
	}

	/**
	 * Computes Y from x.
	 */
	public final int yForX(int x) {
		if (isCoefBZero())
			return 0;

		return (coefC - coefA * x) / coefB;
	}

	public final boolean isCoefAZero() {
		if (coefA == 0) return true;
		return false;
	}

	public final boolean isCoefBZero() {
		if (coefB == 0) return true;
		return false;
	}

	public final boolean isValidLine() {
		if (isCoefAZero() && isCoefBZero()) {
			return false;
		}

		return true;
	}

	private void reduce() {
		// Equal points give 0, 0, 0, which every prime divides forever; this check avoids that
		// loop.
		if (coefA == 0 && coefB == 0) return;

		for (int i = 0; i < smallPrimes.length; i++) {
			int p = smallPrimes[i];

			// Dividing all three by a shared factor keeps the same line and shrinks later
			// products.
			while (coefA % p == 0 && coefB % p == 0 && coefC % p == 0) {
				coefA /= p;
				coefB /= p;
				coefC /= p;
			}
		}
	}

	/**
	 * Tests if yForX(x) <= y.
	 */
	public final boolean isYAtMost(int x, int y) {
		// A vertical line has no single y, so this reports false.
		if (isCoefBZero()) return false;
		if (yForX(x) <= y) return true;
		return false;
	}

	/**
	 * Tests if yForX(x) >= y.
	 */
	public final boolean isYAtLeast(int x, int y) {
		if (isCoefBZero()) return false;
		if (yForX(x) >= y) return true;
		return false;
	}

	/**
	 * Tests if xForY(y) >= x.
	 */
	public final boolean isXAtLeast(int x, int y) {
		if (isCoefAZero()) return false;
		if (xForY(y) >= x) return true;
		return false;
	}

	/**
	 * Tests if xForY(y) <= x.
	 */
	public final boolean isXAtMost(int x, int y) {
		if (isCoefAZero()) return false;
		if (xForY(y) <= x) return true;
		return false;
	}
}
