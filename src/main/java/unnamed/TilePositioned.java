package unnamed;

/**
 * Implementors report the point that the camera follows, in pixels on each axis.
 */
public interface TilePositioned {
	int getFocusX();

	int getFocusY();
}
