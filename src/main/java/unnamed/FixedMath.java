package unnamed;

/**
 * Fixed point with 6 fraction bits, so 64 is 1.0. PI works out to 20096/100 = 200 (3.125), and
 * angleBias to 17 (about 0.27).
 */
public final class FixedMath
{
	public static final int PI = divide (20096, 6400);
	public static int angleBias = divide (1792, 6400);

	private static int multiply (int x, int y)
	{
		// Whole-number operands need no rescaling, which avoids precision loss.
		if ((x & 0x3f) == 0)
		{
			// x is a whole number.
			return (x >> 6) * y;
		}
		else if ((y & 0x3f) == 0)
		{
			// y is a whole number.
			return x * (y >> 6);
		}

		// Check signs.
		int sign = (x < 0 ? 1 : 0);
		sign = sign ^ (y < 0 ? 1 : 0);
		if (x < 0) {x = -x;}
		if (y < 0) {y = -y;}

		// Find how much to shift.
		int shift = 6;
		int sub   = 63;
		// Halves both operands until the larger one is below 2^(31-shift). The final shift of (6 -
		// shift) restores the scale.
		for (
			;
			(x >= y ? x : y) >= (1 << (32 - shift - 1));
			shift--)
		{
			x >>= 1;
			y >>= 1;
			sub >>= 1;
		}

		// Multiply.
		int product =
		(
			(( (x >> shift) * (y >> shift) ) << shift) +
			(( (x & sub) * (y & sub)       ) >> shift) +
			(( (x & ~sub) * (y & sub)      ) >> shift) +
			(( (x & sub) * (y & ~sub)      ) >> shift)
			<<
			(6 - shift)
		);

		if (sign != 0)
		{
			return -product;
		}
		return product;
	}
	private static int divide (int x, int y)
	{
		// 64 is 1.0, so x is returned unchanged.
		if (y == 64)
		{
			return x;
		}
		else if ((y & 0x3f) == 0)
		{
			// y is a whole number.
			return x / (y >> 6);
		}

		// Check signs.
		int sign = (x < 0 ? 1 : 0);
		sign = sign ^ (y < 0 ? 1 : 0);
		if (x < 0) {x = -x;}
		if (y < 0) {y = -y;}

		// Find how much to shift.
		int shift = 6;
		// Keeps x << shift within int range.
		for (
			;
			(x > y ? x : y) >= (1 << (32 - shift - 1));
			shift--)
		{
			x >>= 1;
			y >>= 1;
		}

		// Divide.
		int quotient =
		(
			((
				 x << shift) / y)
			<<
			(6 - shift)
		);

		if (sign != 0)
		{
			return -quotient;
		}
		return quotient;
	}

	private static int arcTan (int ratio)
	{
		int value = 0;
		// |ratio| up to 1.0 uses x/(1 + 0.27x²); larger ratios use ±PI/2 minus x/(x² + 0.27).
		if (Math.abs (ratio) <= 64)
		{
			value = divide
			(
				ratio,
				64 +
				multiply
				(
					FixedMath.angleBias,
					square (ratio)
				)
			);
		}
		else
		{
			value = divide
			(
				-ratio,
				square (ratio) + FixedMath.angleBias
			);
			if (ratio < -1)
			{
				value -= PI / 2;
			}
			else
			{
				value += PI / 2;
			}
		}
		return value;
	}

	private static int square (int n)
	{
		return multiply (n, n);
	}
	private static int atan2 (int delta_y, int delta_x)
	{
		/* Find the angle of the hypotenuse.
				 • point
			  •
		  ----|
			  |90°
			  |
		*/
		if (delta_y == 0 && delta_x == 0)
		{
			// A zero vector yields angle 0.
			return 0;
		}
		else if (delta_x > 0)
		{
			// Right side.
			return arcTan (divide (delta_y, delta_x));
		}
		else if (delta_x < 0)
		{
			// Left side.
			if (delta_y < 0)
			{
				return -(PI - arcTan (divide (delta_y, delta_x)));
			}
			else
			{
				return  PI - arcTan (divide (-delta_y, delta_x));
			}
		}
		else
		{
			// Vertical line.
			if (delta_y >= 0)
			{
				return PI / 2;
			}
			else
			{
				return -PI / 2;
			}
		}
	}

	public static int toDegrees (int dy, int dx)
	{
		// dy is passed as atan2's vertical argument and dx as its horizontal one. Degrees = radians
		// * 180 / PI, e.g. PI/2 = 100 gives 90.
		int radians = atan2 (dy, dx);
		return radians * 180 / PI;
	}
}
