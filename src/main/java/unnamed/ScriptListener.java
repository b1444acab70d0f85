package unnamed;

/**
 * Callbacks from a BrowserPage: opened, closed, cleared, and each request it dispatches.
 */
public interface ScriptListener {
	void onStart();

	void onStop();

	void onUpdate(Request rq, boolean internal);

	void onRemove(Request rq);

	void onClear();
}
