package unnamed;

/**
 * The point of an object that the camera follows, in pixels.
 */
public interface TileBounds {
    int getFocusX();

    int getFocusY();
}
