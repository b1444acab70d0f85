package unnamed;

/** Listener registered with ImageCache, told when an entry has finished loading or failed */
public interface StatsListener {
	/**
	 * Receives the finished entry; WidgetScriptThread tolerates a null argument.
	 */
	void loadFinished(ImageCache entry);
}
