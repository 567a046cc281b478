package unnamed;

/**
 * The three colours a bitmap font is drawn in, by palette index.
 */
public final class ColorMap {
	public final int[] colors;

	public ColorMap(int[] rgb) {
		colors = rgb;
	}
}
