package unnamed;

/**
 * The bat boss. Nothing in this version creates it or loads a sheet for it, so there is nothing
 * for reset to drop between stages.
 */
public final class BossBat {
	public static void reset() {
	}
}
