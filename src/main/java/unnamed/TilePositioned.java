package unnamed;

/**
 * Implementors report their position as integer tile coordinates on each axis.
 */
public interface TilePositioned {
	int getFocusX();

	int getFocusY();
}
