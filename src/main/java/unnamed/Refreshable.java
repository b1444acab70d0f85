package unnamed;

/** Something that is refreshed periodically */
public interface Refreshable {
	/** Queues a refresh */
	void requestRefresh();
	/** Whether this is visible to the user */
	boolean isVisible();
	/** Some refreshers need to handle timed events */
	void tick();
	/**
	 * Paired calls that switch the implementation's periodic refresh source.
	 */
	void start();
	void stop();
}
