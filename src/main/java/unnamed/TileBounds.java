package unnamed;

/**
 * Tile position of an object.
 */
public interface TileBounds {
    int getFocusX();

    int getFocusY();
}
