package unnamed;

/**
 * Told when a task it gave the player is done.
 */
public interface Callback {
	void onComplete();
}
