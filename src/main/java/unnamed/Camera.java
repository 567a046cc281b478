package unnamed;

/**
 * A point: the view's top left corner in pixels, or a waypoint of a path.
 */
public final class Camera {
	public int x, y;

	public Camera() {
	}

	public Camera(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
