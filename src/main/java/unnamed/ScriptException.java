package unnamed;

/**
 * A script error: a faulty statement, or an unknown name or function.
 */
public class ScriptException extends Exception {

	public ScriptException() {
	}

	public ScriptException(String message) {
		super(message);
	}
}
