package unnamed;

/**
 * Callbacks from a BrowserPage: opened, closed, cleared, and each request it dispatches.
 */
public interface ScriptListener {
	void onStart();

	void onStop();

	void onSubmit(Request rq, boolean post);

	void onLinkPressed(Request rq);

	void onClear();
}
