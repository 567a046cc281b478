package unnamed;

/**
 * Something that holds a running resource and gives it up on release.
 */
public interface Destroyable {
	void release();
}
