/* Stand-in for the JSR-75 PIM exception (see PIM). Not part of the MIDlet jar. */
package javax.microedition.pim;

public class PIMException extends Exception {

	public static final int GENERAL_ERROR = 2;

	public PIMException(String message) {
		super(message);
	}

	public int getReason() {
		return GENERAL_ERROR;
	}
}
