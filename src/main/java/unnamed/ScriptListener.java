package unnamed;

/**
 * Callbacks for a script's lifecycle: started, stopped, updates and finished.
 */
public interface ScriptListener {
	void started();

	void stopped();

	void scriptUpdated(Script script, boolean done);

	void scriptUpdated(Script script);

	void finished();
}
