package unnamed;

/**
 * Shared random number generator, seeded from the current time.
 */
public interface RandomSource extends UiConstants {
	/**
	 * A convenience for pseudorandom sources.
	 */
	public final static SafeRandom random = new SafeRandom(System.currentTimeMillis());
}
