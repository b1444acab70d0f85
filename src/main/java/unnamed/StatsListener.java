package unnamed;

/** Listener registered with ImageCache for its statistics */
public interface StatsListener {
	/**
	 * Receives the reporting cache; WidgetScriptThread tolerates a null argument.
	 */
	void reportStats(ImageCache stats);
}
