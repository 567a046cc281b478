package unnamed;

/**
 * Told how a quick-time prompt ended.
 */
public interface QteListener {
	void onQteSuccess();

	void onQteFailure();
}
