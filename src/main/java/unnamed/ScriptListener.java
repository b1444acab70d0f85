package unnamed;

/**
 * Callbacks for a script's lifecycle: started, stopped, updates and finished.
 */
public interface ScriptListener {
	void onStart();

	void onStop();

	void onUpdate(Request rq, boolean internal);

	void onRemove(Request rq);

	void onClear();
}
