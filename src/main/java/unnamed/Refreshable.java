package unnamed;

/** Something that is refreshed periodically */
public interface Refreshable {
	/** Queues a refresh */
	void requestRefresh();
	/** Whether scripts are running, in which case a timed refresh is skipped */
	boolean isBusy();
	/** Some refreshers need to handle timed events */
	void tick();
	/**
	 * Paired calls that pause and resume the implementation's periodic refresh.
	 */
	void pause();
	void resume();
}
