package unnamed;

import com.flurry.agent.Agent;
import com.brimelia.engine.MobidgetsMain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class UiHelper {

	// Display of the MIDlet.
	public static Display display = null;
	public static int displayMode = 3;

	// false on the Sony Ericsson JP-7.3 platform
	public static boolean allowBackCommand = true;

	private static Hashtable cache = new Hashtable();

	/** Alert displayed when a fatal error occured. */
	private static Alert errorAlert = null;

	/**
	 * 75 * 100 = 7500 ints, about 30 KB, released in shutDown.
	 */
	private static int[] pixelBuffer = new int[75 * 100];

	/** Identifier for the platform Snac is running on. */
	public static int platform = -1;

	private static final String[][] platformNames = {
			new String[] { "sony" },
			new String[] { "nokia" },
			new String[0],
			new String[0],
			new String[0],
			new String[0] };

			private static final String[][] platformClasses = {
		new String[0],
			new String[0],
			new String[0],
			new String[] { "com.motorola.extensions.ScalableJPGImage", "com.motorola.extensions.ScalableImage", "com.motorola.game.GameScreen" },
			new String[0],
			new String[0] };

	static {
		// detectPlatform reads platformNames, platformClasses and allowBackCommand, so their
		// initializers must stay above this block. The "= -1" initializer of platform is above it
		// too; placed below, it would run afterwards and overwrite the detected value.
		platform = detectPlatform();
		// Registers the key codes used for the special keys.
		CommandBar.setKeyCodes(-2004318079, -2004318078, -2004318077, -2004318076);
	}


	/**
	 * Initializes the display instances.
	 * 
	 * @param midlet MIDlet whose display is used.
	 */
	public static void initDisplay(MIDlet midlet) {
		display = Display.getDisplay(midlet);
	}
	/** Multiplies and divides, rounding the result */
	public static int scale(int x, int y) { return ((x << 8) / y + 128) >> 8; }

	/**
	 * Requires initDisplay first. On BlackBerry a screen change is dropped while the current
	 * screen isn't shown, and getCurrent() must not be null there.
	 */
	public static void showScreen(Displayable screen) {
		// On BlackBerry the screen is only changed while the current one is shown.
		if (!UiHelper.isRim() || UiHelper.display.getCurrent().isShown()) {
			display.setCurrent(Agent.doScreenChanged(screen));
		}
	}

	/**
	 * Shows an alert screen before the screen specified.
	 * 
	 * @param message text to display.
	 * @param from screen to go back to after the alert screen is hidden.
	 * @return reference to the alert instance displayed.
	 */
	public static Alert showAlert(String message, Displayable from) {
		return showTitledAlert("Snac....", message, from);
	}

	/**
	 * Shows an alert screen before the screen specified.
	 * 
	 * @param title alert title.
	 * @param message text to display.
	 * @param from screen to go back to after the alert screen is hidden.
	 * @return reference to the alert instance displayed.
	 */
	public static Alert showTitledAlert(String title, String message, Displayable from) {

		Alert alert = new Alert(title, message, null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		// The two-argument setCurrent shows the alert, then the given screen once it is dismissed;
		// with a FOREVER timeout that needs a user command.
		display.setCurrent(alert, Agent.doScreenChanged(from));
		return alert;
	}

	/**
	 * Shows an alert screen with options before the screen specified.
	 * 
	 * @param message text to display.
	 * @param from screen to go back to after the alert screen is hidden.
	 * @return reference to the alert instance displayed.
	 */
	public static Alert showOptionsAlert(String message, Displayable from) {
		return showTitledOptionsAlert("Snac....", message, from);
	}

	/**
	 * Shows an alert screen with options before the screen specified.
	 * The commands added depend on the platform.
	 * 
	 * @param title alert title.
	 * @param message text to display.
	 * @param from screen to go back to after the alert screen is hidden.
	 * @return reference to the alert instance displayed.
	 */
	public static Alert showTitledOptionsAlert(String title, String message, Displayable from) {
		Alert alert = showTitledAlert(title, message, from);

		// Commands are added after the alert is already current. Listeners tell the choices apart
		// by type: on BlackBerry both are SCREEN commands; elsewhere line 1 is CANCEL, and line 0
		// is OK only when allowBackCommand is set.
		if (isRim()) {
			alert.addCommand(new Command(Localizer.getLine(1), Command.SCREEN, 1));
			alert.addCommand(new Command(Localizer.getLine(0), Command.SCREEN, 2));
		} else {
			if (allowBackCommand) {
				alert.addCommand(new Command(Localizer.getLine(0), Command.OK, 1));
			}
			alert.addCommand(new Command(Localizer.getLine(1), Command.CANCEL, 1));
		}
		return alert;
	}

	/**
	 * Shows the toast type alerts if there is no active alert screen.
	 * 
	 * @param title alert title.
	 * @param message message to display
	 * @param alertType the alert type. See {@link AlertType}
	 * @param durationMillis how long the alert would take. Use Alert.FOREVER if it
	 *            should remain indefinitely on screen.
	 */
	public static void showTimedAlert(String title, String message, AlertType alertType, int durationMillis) {
		if (!MobidgetsMain.isAppPaused) {
			Alert alert = new Alert(title, message, null, alertType);
			alert.setTimeout(durationMillis);
			Displayable current = UiHelper.display.getCurrent();
			// An alert already on screen is never replaced, and nothing is shown while the app is
			// paused.
			if (!(current instanceof Alert)) {
				showScreen(alert);
			}
		}
	}

	/**
	 * Opens the web browser to the url specified.
	 * 
	 * @param url address to open.
	 */
	public static final void openPlatformRequest(String url) {
		try {
			// Try to open an external browser.
			if (DashboardCanvas.midlet.platformRequest(url)) {
				final Displayable current = Display.getDisplay(DashboardCanvas.midlet).getCurrent();

				// Ask whether to return to the app or to quit.
				Alert alert = UiHelper.showOptionsAlert(
						Localizer.getLine(62) + 
						" Snac " + Localizer.getLine(63), 
						current);

				// A listener replaces the alert's default dismissal, so the cancel branch has to
				// show the previous screen itself.
				alert.setCommandListener(new CommandListener() {
					private final Displayable screen = current;

					public void commandAction(Command command, Displayable displayable) {
						try {
							if (command.getCommandType() != Command.CANCEL) {
								DashboardCanvas.midlet.exit();
							} else {
								UiHelper.showScreen(screen);
							}
						} catch (Throwable e) {
							Agent.doLogException(e, 454l);
						}
					}
				});
			}
		} catch (ConnectionNotFoundException cnf) {
			logError("Could not perform platform request " + cnf);
		} finally {
			// Runs after a true or false result and after a failure alike.
			DashboardCanvas.loaded = false;
		}
	}

	/**
	 * Called when a fatal error occurs to show an alert before exiting.
	 */
	public static final void prepareErrorAlert() {
		errorAlert = new Alert(Localizer.getLine(88), Localizer.getLine(89), null, AlertType.ERROR);
		errorAlert.setTimeout(Alert.FOREVER);
	}

	/**
	 * Shuts down the app and displays error alert.
	 */
	public static final void shutDown() {
		// Release some resources
		pixelBuffer = null;

		// Display the error screen.
		System.gc(); // leave some room to display the alert.
		// errorAlert is null unless prepareErrorAlert ran earlier.
		showScreen(errorAlert);

		// Give the alert time to be displayed before exiting.
		try {
			// Blocks the calling thread for 15 seconds before exiting.
			Thread.sleep(15000);
		} catch (Exception e) {
		}

		DashboardCanvas.midlet.exit();
	}

	/**
	 * Returns true if the platform is RIM
	 * @see UiHelper#detectPlatform()
	 * @return true if the platform is a BlackBerry
	 */
	public static final boolean isRim() {
		return platform == -2;
	}

	/**
	 * Detects the platform on which the MIDlet is running.
	 * 
	 * @return -2 for BlackBerry, the index of the matching platform, or -1 if unknown.
	 */
	private static final int detectPlatform() {

		// Returns -2 when microedition.platform starts with "RIM". Otherwise it returns the index
		// of the first platformNames row with an entry found in the lowercased property, then the
		// index of the first platformClasses row whose class or property exists, else -1. Rows
		// with no entries never match. The indices must stay aligned with mapKeyCode and
		// isLimitedPlatform.
		int p = -1;

		// The back command is not offered on the Sony Ericsson JP-7.3 platform.
		String version = System.getProperty("com.sonyericsson.java.platform");
		if (version != null) {
			if (version.equals("JP-7.3")) {
				allowBackCommand = false;
			}
		}

		String platformStr = System.getProperty("microedition.platform");
		if (platformStr != null) {
			// BlackBerry
			if (platformStr.startsWith("RIM")) {
				p = -2;
			} else {
				// Check the platform against known devices.
				String platformLc = platformStr.toLowerCase();

				for (int i = 0;
				i < platformNames.length;
				i++) {
					for (int j = 0;
					j < platformNames[i].length;
					j++) {
						if (platformLc.indexOf(platformNames[i][j]) != -1) {
							p = i;
							break;
						}
					}
					if (p != -1) {
						break;
					}
				}
			}
		}

		// If still not found, try to find special properties or classes
		// that might indicate a specific platform
		if (p == -1) {
			// The class probe runs only when no name matched, so a name match takes precedence.
			for (int i = 0;
			i < platformClasses.length;
			i++) {
				for (int j = 0;
				j < platformClasses[i].length;
				j++) {
					if (classOrPropertyExists(platformClasses[i][j])) {
						p = i;
						break;
					}
				}
				if (p != -1) {
					break;
				}
			}
		}

		return p;
	}

	/**
	 * Checks if a class or a system property exists.
	 * 
	 * @param classOrPropertyStr class name to look for.
	 * @return true if the class or property specified was found.
	 */
	private static final boolean classOrPropertyExists(String classOrPropertyStr) {
		// A system property with that name counts as a match before any class loading is tried.
		// Any Throwable from Class.forName, errors included, means not found.
		if (System.getProperty(classOrPropertyStr) != null) {
			return true;
		}
		try {
			Class.forName(classOrPropertyStr);
			return true;
		} catch (ClassNotFoundException cnfe) {
		} catch (Exception e) {
		} catch (Throwable th) {
		}
		return false;
	}

	/**
	 * Returns true on the platforms where the -6 and -7 key codes are not
	 * mapped to the soft keys (BlackBerry and Motorola).
	 * @return true for the BlackBerry and Motorola platforms.
	 */
	private static final boolean isLimitedPlatform() {
		// These values must match detectPlatform: -2 for BlackBerry and index 3 from the
		// platformClasses probe.
		return platform == -2 ||
		platform == 3;
	}

	/**
	 * Translates raw key codes so that they can be used on all platforms the same way.
	 * Direction keys keep their translated game action, soft keys and some
	 * platform specific keys are mapped to the app's own codes.
	 * @param keyCode to translate
	 * @return the mapped key code, or the translated key code otherwise
	 */
	public static int mapKeyCode(int keyCode) {
		// Direction keys are checked first, so a code the device reports as UP, DOWN, LEFT or
		// RIGHT never reaches the soft key or platform tables below.
		int translatedKey = DashboardCanvas.translateKey(keyCode);

		// keep the translated code for the direction keys
		if (translatedKey != 0 &&
			(translatedKey == Canvas.DOWN ||
					translatedKey == Canvas.UP ||
					translatedKey == Canvas.LEFT ||
					translatedKey == Canvas.RIGHT
					)) {
			return translatedKey;
		}

		// -6 and -7 are the usual left and right soft key codes
		if (keyCode == -6 && !UiHelper.isLimitedPlatform()) {
			return -2004318079;
		} else if (keyCode == -7 && !UiHelper.isLimitedPlatform()) {
			return -2004318078;
		}

		// Codes not matched below fall back to the translated game action, which can be 0.
		switch (UiHelper.platform) {
			// Unknown platform
		case -1:
			if (keyCode == -21) {
				return -2004318079;
			} else if (keyCode == -22) {
				return -2004318078;
			}
			break;

			// BlackBerry
		case -2:
			// Both -8 and KEY_NUM5 become FIRE (8), while a raw 8 is mapped to a special code, so a
			// result of 8 never means the raw code 8.
			if (keyCode == -8) {
				return Canvas.FIRE;
			} else if (keyCode == Canvas.KEY_NUM5) {
				return Canvas.FIRE;
			} else if (keyCode == 8) {
				return -2004318079;
			} else if (keyCode == 10) {
				return -2004318078;
			}
			break;

			// Sony Ericsson
		case 0:
			if (keyCode == -8) {
				return -2004318076;
			} else if (keyCode == -11) {
				return -2004318077;
			}
			break;

			// Motorola
		case 3:
			if (keyCode == -21 || keyCode == 21) {
				return -2004318079;
			} else if (keyCode == -22 || keyCode == 22) {
				return -2004318078;
			}
			break;

		}
		return translatedKey;
	}

	// ************************************************************************
	// Debugging/profiling
	// ************************************************************************

	/** Debug console content. */
	public static StringBuffer debugConsole = null;

	/** Log content. */
	public static StringBuffer outputLog = null;

	/** Error console content. */
	public static StringBuffer errorLog = null;

	public static int debugCount = 0;

	/** Debugging enable/disable */
	public static boolean debugEnabled = false;

	/** Details of the last synchronization. */
	public static String lastOutput = "";

	/** Display memory usage onscreen. */
	public static boolean overlayVisible = false;

	/**
	 * Enables debugging.
	 */
	public static final void enableDebug(boolean showHelp) {
		debugEnabled = true;
		debugConsole = new StringBuffer();
		outputLog = new StringBuffer();
		errorLog = new StringBuffer();

		if (showHelp) {
			debugConsole.append("Debug console is now activated. \n" +
					"Type '999' to display pending errors.\n" +
					"Type '990' to display current settings.\n" +
					"Type '991' to display current widget.\n" +
					"Type '992' to display widgets'scripts outputs.\n" +
					"Type '993' to display last synchro details.\n" +
					"Type '994' to display network requests.\n" +
					"Type '995' to display memory usage.\n" +
					"Type '996' to force a garbage collection\n" +
					"Type '997' to force reloading script");
		}
	}

	/**
	 * Handles a debugging key press.
	 * 
	 * @param number number of the option or function to execute.
	 * @param dashboard reference to the Canvas on which to display information.
	 */
	public static final void handleDebugKey(int number, DashboardCanvas dashboard) {
		// Key 9 turns debugging on and then also reaches case 9 below, which at once shows the
		// help text just written to the console and empties it.
		if (!debugEnabled && number == 9) {
			enableDebug(true);
		}

		if (!debugEnabled) {
			return;
		}
		StringBuffer buff = null;
		String temp = null;

		switch (number) {
		case 0: // settings
			buff = new StringBuffer();
			dashboard.dumpSettings(buff);
			showDebugOutput(buff.toString(), dashboard);
			break;

		case 1: // selected widget
			buff = new StringBuffer();
			dashboard.dumpSelectedWidget(buff);
			showDebugOutput(buff.toString(), dashboard);
			break;

		case 3: // last synchronization
			showDebugOutput(lastOutput, dashboard);
			break;

		case 5: // memory overlay
			overlayVisible = !overlayVisible;
			dashboard.repaint();
			break;

		case 2: // scripts output
			// Cases 2, 4 and 9 copy the text, swap in a new buffer and request a collection, so
			// the old buffer can be reclaimed while only the copy is displayed.
			temp = outputLog.toString();
			outputLog = new StringBuffer();
			System.gc();
			showDebugOutput(temp, dashboard);
			break;

		case 6: // garbage collection
			System.gc();
			dashboard.repaint();
			break;

		case 4: // network requests
			temp = errorLog.toString();
			errorLog = new StringBuffer();
			System.gc();
			showDebugOutput(temp, dashboard);
			break;

		case 9: // pending errors
			temp = debugConsole.toString();
			debugConsole = new StringBuffer();
			System.gc();  // release the old buffer
			showDebugOutput(temp, dashboard);
			return;

		case 7: // reload widget
			dashboard.reloadWidget();
			break;

		}
	}

	/**
	 * Appends output to {@link UiHelper#outputLog}.
	 * 
	 * @param str message to log.
	 */
	public static final void appendLog(String str) {
		appendCapped(str, outputLog);
	}

	/**
	 * Appends an error to {@link UiHelper#errorLog}.
	 * 
	 * @param error message to log.
	 */
	public static final void appendError(String error) {
		appendCapped("+", errorLog);
		appendCapped(error, errorLog);
		appendCapped("\n", errorLog);
	}

	/**
	 * Appends a message to {@link #debugConsole}.
	 * 
	 * @param msg message to log.
	 */
	public static final void appendDebug(String msg) {
		appendCapped("+", debugConsole);
		appendCapped(msg, debugConsole);
		appendCapped("\n", debugConsole);
	}

	/**
	 * Appends data to the stringBuffer specified.
	 * Clears the logger if it contains too much data to conserve memory.
	 * 
	 * @param obj object to log.
	 * @param sb string destination.
	 */
	public static void appendCapped(Object obj, StringBuffer sb) {
		if (UiHelper.debugEnabled) {
			// A buffer over 10000 characters is emptied completely, not trimmed, so all older
			// entries are lost. While debugging is off the buffers may be null and nothing is
			// appended.
			if (sb.length() > 10000) {
				sb.setLength(0);
				System.gc();
			}
			sb.append(obj);
		}
	}

	/**
	 * Shows the diagnostic output.
	 * 
	 * @param str text to output.
	 * @param returnScreen reference to the screen to display once the results
	 *            were checked.
	 */
	private static void showDebugOutput(String str, Displayable returnScreen) {
		// Kept statically because the listener below reads it through getDebugReturnScreen; a
		// later call replaces it.
		UiHelper.debugReturnScreen = returnScreen;
		// TextBox rejects a maximum size of 0, so empty text is replaced. The size equals the text
		// length, leaving no room to type more.
		if (str == null || str.equals("")) {
			str = "No pending output.";
		}

		Displayable output = new TextBox("Debug", str, str.length(), TextField.ANY);
		UiHelper.showScreen(output);
		output.addCommand(new Command("Ok", Command.OK, 1));
		output.setCommandListener(new CommandListener() {
			public void commandAction(Command command, Displayable screen) {
				try {
					UiHelper.showScreen(getDebugReturnScreen());
				} catch (Throwable th) {
					Agent.doLogException(th, 2264l);
				}
			}
		});
	}

	/**
	 * Draws the amount of memory used (not allocated) in the heap.
	 */
	public static final void drawMemoryUsage(Graphics graphics) {
		// Digits are drawn from the least significant one, each right-aligned left of the
		// previous, ending at x = 100. For 4096 bytes used, '6' is drawn first, then '9', '0',
		// '4'. A value of 0 draws no digit.
		int value = (int) (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 100, 20);
		graphics.setColor(0xFFFFFF);
		int x = 0;
		int tens = value / 10;
		while (value > 0) {
			char digit = (char) ('0' + (value - 10 * tens));
			graphics.drawChar(digit, 100 - x, 0, Graphics.TOP | Graphics.RIGHT);
			x += graphics.getFont().charWidth(digit);
			value = tens;
			tens = value / 10;
		}
	}

	// **********************************************************************
	// Utility methods
	// **********************************************************************

	/**
	 * Logs an error to {@link UiHelper#debugConsole} and the {@link System#err}.
	 * 
	 * @param msg message to log, a String.
	 */
	public static void logError(Object msg) {
		// msg must be a String or null; any other object throws ClassCastException.
		appendDebug((String) msg);
		System.err.println((String) msg);
	}

	/**
	 * Splits a string into substrings and stores them in a vector. Use to avoid
	 * calls to the regular expression class unsupported by MIDP.
	 * 
	 * @param str String to split.
	 * @param chr separator on which to split the String.
	 * @return a new vector containing the substrings found.
	 */
	public static Vector split(String str, String chr) {
		// At least one element is always returned. "a,,b" gives "a", "", "b"; "a," gives "a", "";
		// "" gives one empty string. Each next piece starts one character past the match.
		Vector result = new Vector();
		int beg = 0;
		int end;
		do {
			end = str.indexOf(chr, beg);
			if (end == -1) {
				end = str.length();
			}
			result.addElement(str.substring(beg, end));
			beg = end + 1;

		} while (end < str.length());
		return result;
	}

	/**
	 * Decodes the common HTML entities; unknown entities are removed.
	 * 
	 * @param in text to decode.
	 * @return the decoded text.
	 */
	public static String decodeEntities(String in) {
		// Text without '&' comes back as the same instance.
		if (in.indexOf('&') != -1) {
			String result = null,
			amp = "&";

			int nextIndex = 0,
			nextSemi = 0;
			StringBuffer buffer = new StringBuffer();

			do {
				nextIndex = in.indexOf('&', nextSemi);
				if (nextIndex == -1) {
					buffer.append(in.substring(nextSemi));
				} else {
					buffer.append(in.substring(nextSemi, nextIndex));

					nextSemi = in.indexOf(';', nextIndex);

					// An entity is decoded only when its ';' lies fewer than 10 characters after
					// the '&'; "a &lt; b" becomes "a < b". The prefix decides the text and an
					// unknown entity is dropped. An '&' without a close enough ';' is kept and
					// scanning restarts right after it.
					if (nextSemi != -1 && nextSemi - nextIndex < 10) {
						String sub = in.substring(nextIndex, nextSemi);
						String decoded = "";
						if (sub.startsWith("&amp")) {
							decoded = "&";
						} if (sub.startsWith("&#39")) {
							decoded = "'";
						} if (sub.startsWith("&lt")) {
							decoded = "<";
						} if (sub.startsWith("&quot")) {
							decoded = "\"";
						} if (sub.startsWith("&gt")) {
							decoded = ">";
						} if (sub.startsWith("&hellip")) {
							decoded = "...";
						}

						buffer.append(decoded);
						nextSemi++;
					} else {
						buffer.append(amp);
						nextSemi = nextIndex + 1;
					}
				}
			} while (nextIndex != -1);
			result = buffer.toString();
			return result;
		} else {
			return in;
		}
	}

	/**
	 * Encodes spaces by replacing them with "%20".
	 * 
	 * @param str string to encode.
	 * @return a new string with all spaces encoded.
	 */
	public static String encodeSpaces(String str) {
		// Text without a space comes back as the same instance.
		if (str.indexOf(' ') != -1) {
			StringBuffer encoded = new StringBuffer();
			int length = str.length();
			for (int i = 0; i < length; i++) {
				char ch = str.charAt(i);
				if (ch == ' ') {
					encoded.append("%20");
				} else {
					encoded.append(ch);
				}
			}
			return encoded.toString();
		}
		return str;
	}

	/**
	 * URL-encodes a string.
	 * 
	 * @param str string to encode.
	 * @return a new string with the reserved characters encoded.
	 */
	public static String urlEncode(String str) {
		StringBuffer encoded = new StringBuffer();
		int length = str.length();
		for (int i = 0; i < length; i++) {
			char ch = str.charAt(i);
			switch (ch) {
			case '@':
			case ' ':
			case '+':
			case ':':
			case '?':
			case '&':
			case '%':
			case ';':
			case '[':
			case '(':
			case ')':
			case ']':
				// toHexString gives lowercase digits without padding; every listed character is at
				// least 0x20, so each becomes two digits: ' ' gives "%20", '[' gives "%5b". All
				// other characters, non-ASCII included, pass unchanged.
				encoded.append("%" + Integer.toHexString(ch));
				break;
			default:
				encoded.append(ch);
			}
		}
		return encoded.toString();
	}

	/**
	 * Replaces simultaneously all the instances of a string.
	 * 
	 * @param str string in which to replace the instances.
	 * @param replaced text to replace.
	 * @param replacement replacement text.
	 * @return a new string with the replacements done.
	 */
	public static String replaceAll(String str, String replaced, String replacement) {

		StringBuffer result = new StringBuffer();
		int end;
		// The first parameter is the case-sensitive string to find.
		int beg = 0;

		// Matches are found left to right without overlap: replacing "aa" in "aaa" with "b" gives
		// "ba". replaced must not be empty, since beg advances by its length after each match.
		end = str.indexOf(replaced);
		while (end != -1) {
			result.append(str.substring(beg, end));
			result.append(replacement);
			beg = end + replaced.length();

			end = str.indexOf(replaced, beg);
		}
		result.append(str.substring(beg));
		return result.toString();
	}

	// **********************************************************************
	// Text wrapping methods
	// **********************************************************************

	/**
	 * Wraps text into rows. The last row that fits the height is truncated
	 * if text remains.
	 * 
	 * @param text text to format.
	 * @param maxWidth maximum row width
	 * @param maxHeight height available for the text
	 * @param font font used to draw text
	 * @return a vector of Strings corresponding to the rows of text.
	 */
	public static Vector wrapText(String text, int maxWidth, int maxHeight, Object font) {
		// First pass: each space and each newline is its own token, any other run of characters is
		// one word. "ab  c\nd" gives "ab", " ", " ", "c", "\n", "d".
		Vector tokens = new Vector();
		StringBuffer sb = new StringBuffer();
		int start = 0;
		int length = text.length();
		while (start < length) {
			char c = text.charAt(start);
			switch (c) {
			case ' ':
				tokens.addElement(" ");
				start++;
				break;

			case '\n':
				tokens.addElement("\n");
				start++;
				break;

			default:
				sb.append(c);
				start++;
				while (start < length) {
					c = text.charAt(start);
					if (c == '\n' || c == ' ') {
						break;
					}
					sb.append(c);
					start++;
				}
				tokens.addElement(new String(sb));
				sb.setLength(0);
				break;
			}
		}

		Vector vector = new Vector();
		int lineHeight = font instanceof BitmapFont ? ((BitmapFont) font).getHeight() : ((Font) font).getHeight();
		// Make sure at least one line of text is analyzed, even if more are not displayed.
		int heightLimit = Math.max(maxHeight, lineHeight);
		// Height used so far; the process stops once it exceeds the available height.
		int textHeight = lineHeight;
		int total = 0;
		int tokenWidth = 0;
		StringBuffer lineBuffer = new StringBuffer();

		String token = null;
		boolean firstToken = true;

		Enumeration enumeration = tokens.elements();
		while (enumeration.hasMoreElements()) {
			token = (String) enumeration.nextElement();
			boolean isLineBreak = "\n".equals(token);

			if (!isLineBreak) {
				tokenWidth = measureText(token, 0, token.length(), font);
			}

			// A token stays on the row only while the row remains strictly narrower than maxWidth;
			// a newline token always closes the row. Newline tokens are not measured, so
			// tokenWidth keeps the previous token's width.
			if (total + tokenWidth < maxWidth && !isLineBreak) {
				total += tokenWidth;
				lineBuffer.append(token);
			} else {

				String line = new String(lineBuffer);

				// textHeight counts the opened rows in pixels against max(maxHeight, lineHeight).
				// With lineHeight 10 and maxHeight 25 the limit is 25: the first row break reaches
				// 20 and continues, the second reaches 30 and ends the wrap, so at most two rows
				// come back.
				textHeight += lineHeight;
				if (textHeight > heightLimit) {
					// if this is the last token to be appended it fits the line
					if (!enumeration.hasMoreElements() && total + tokenWidth < maxWidth) {
						// add directly
						vector.addElement(line.trim());
					} else {
						// The overflowing token is added to the last visible row so truncateText
						// cuts it and ends it with "...", showing that text was left out.
						vector.addElement(truncateText(line + token, maxWidth, font).trim());
					}
					return vector;
				}

				// only add line if not the first
				if (!firstToken) {
					vector.addElement(line.trim());
				}
				lineBuffer.setLength(0);
				if (isLineBreak) {
					total = 0;
				} else {
					lineBuffer.append(token);
					total = tokenWidth;
				}
			}
			firstToken = false;
		}

		// Reached only when all text fits; the row still being built is added unless empty.
		if (lineBuffer.length() > 0) {
			vector.addElement(new String(lineBuffer).trim());
		}
		lineBuffer = null;
		token = null;
		enumeration = null;

		return vector;
	}

	/**
	 * Truncates the text at its end and appends "..." so that it fits the width.
	 * 
	 * @param text text to truncate.
	 * @param maxWidth maximum width.
	 * @param font font used to draw text.
	 * @return the text, truncated if needed.
	 */
	public static String truncateText(String text, int maxWidth, Object font) {
		final String THREE_DOTS = "...";

		// Widths are in pixels. Text strictly narrower than maxWidth is returned as the same
		// instance.
		int end = text.length();
		int processedWidth = measureText(text, 0, end, font);

		if (processedWidth < maxWidth) {
			return text;
		}

		// This compares the pixel width with the character count 3, so only text at most 3 pixels
		// wide is replaced by "..." outright.
		if (processedWidth <= THREE_DOTS.length()) {
			return THREE_DOTS;
		}

		int effectiveWidth = maxWidth - measureText(THREE_DOTS, 0, THREE_DOTS.length(), font);

		// optimization - start at the end to use the actual length of the remaining
		// substring to subtract from the processedWidth

		end--; // index starts at 0, length at 1
		// Characters are removed from the end, subtracting each one's width, until the rest is no
		// wider than maxWidth minus the width of "...". The prefix is never measured again.
		if (font instanceof Font) {
			while (processedWidth > effectiveWidth) {
				processedWidth -= ((Font) font).charWidth(text.charAt(end));
				end--;
			}
		} else {
			while (processedWidth > effectiveWidth) {
				processedWidth -= ((BitmapFont) font).getCharWidth(text.charAt(end));
				end--;
			}
		}

		// end is the index of the last character kept
		return text.substring(0, end + 1) + THREE_DOTS;
	}

	/**
	 * Returns the width of the text specified.
	 * 
	 * @param string text to measure.
	 * @return the text total width.
	 */
	public static int measureText(String string, int start, int end, Object font) {
		// For a Font, end is passed to charsWidth as a length, so it equals an end index only when
		// start is 0, as in every call in this class.
		if (font instanceof BitmapFont) {
			return ((BitmapFont) font).measureString(string, start, end);
		} else {
			return ((Font) font).charsWidth(string.toCharArray(), start, end);
		}
	}

	/**
	 * Returns the standard line height.
	 * 
	 * @return the line height.
	 */
	public static final int getLineHeight(Object font) {
		if (font instanceof BitmapFont) {
			return ((BitmapFont) font).getHeight();
		} else {
			return ((Font) font).getHeight();
		}
	}

	// **********************************************************************
	// Graphics methods
	// **********************************************************************

	/**
	 * Loads an image from the MIDlet's resources.
	 * 
	 * @param path path and filename of the image to load.
	 * @return a reference to the Image loaded, or null if not found.
	 */
	public static Image loadImage(String path) {
		Image image = null;

		try {
			image = Image.createImage(path);
		} catch (IOException ioe) {
			System.err.println("IOException in UtilMidp/loadImage for image : " + path + "\nCause : " + ioe.getMessage());
		}

		return image;
	}

	/**
	 * Draws the border of a rectangle with round corners.
	 * 
	 * @param graphics Graphics to draw with.
	 * @param x1 upper left X coordinate.
	 * @param y1 upper left Y coordinate.
	 * @param width rectangle width to draw.
	 * @param height rectangle height to draw.
	 * @param arcWidth arc width.
	 * @param arcHeight arc height.
	 * @param stroke border width.
	 */
	public static void drawRoundBorder(Graphics graphics, int x1, int y1, int width, int height, // these are the regular parameters
			int arcWidth, int arcHeight, int stroke) {

		if (stroke <= 0) {
			stroke = 1;
		}

		if (width < arcWidth) {
			arcWidth = width;
		}
		if (height < arcHeight) {
			arcHeight = height;
		}
		// After the arcs are clamped to the size, a zero or negative width, height or arc draws
		// nothing.
		if (width <= 0 || height <= 0 || arcWidth <= 0 || arcHeight <= 0) {
			return;
		}

		int innerW = width - arcWidth;
		int innerH = height - arcHeight;

		// Each extra pass s moves the arcs out by s pixels on every side, so the border grows
		// outward from the rectangle.
		for (int s = 0; s < stroke; s++) {

			// top left
			graphics.drawArc(x1 - s, y1 - s, arcWidth + (s << 1), arcHeight + (s << 1), 90, 90);

			// bottom left
			graphics.drawArc(x1 - s, y1 + innerH - s, arcWidth + (s << 1), arcHeight + (s << 1), 180, 90);

			// top right
			graphics.drawArc(x1 + innerW - s, y1 - s, arcWidth + (s << 1), arcHeight + (s << 1), 0, 90);

			// bottom right
			graphics.drawArc(x1 + innerW - s, y1 + innerH - s, arcWidth + (s << 1), arcHeight + (s << 1), 270, 90);

		}
		// top line
		if (innerW > 0) {
			// The straight edges also lie outside: top and left grow up and left from y1 and x1,
			// bottom and right start at y1 + height and x1 + width.
			graphics.fillRect(x1 + (arcWidth >> 1), y1 - stroke + 1, innerW, stroke);
		}
		// bottom line
		if (innerW > 0) {
			graphics.fillRect(x1 + (arcWidth >> 1), y1 + height, innerW, stroke);
		}
		// left line
		if (innerH > 0) {
			graphics.fillRect(x1 - stroke + 1, y1 + (arcHeight >> 1), stroke, innerH + 1);
		}
		// right line
		if (innerH > 0) {
			graphics.fillRect(x1 + width, y1 + (arcHeight >> 1), stroke, innerH + 1);
		}

	}

	/**
	 * Draws the image scaled to the size given.
	 * 
	 * @param graphics graphics to draw into.
	 * @param x x coordinate of the drawn image.
	 * @param y y coordinate of the drawn image.
	 * @param icon image to draw.
	 * @param desiredWidth width to draw the image at.
	 * @param desiredHeight height to draw the image at.
	 *            -1 keeps the image's aspect ratio.
	 */
	public static void drawScaledImage(Graphics graphics, int x, int y, Image icon, int desiredWidth, int desiredHeight) {

		int iconWidth = icon.getWidth();
		int iconHeight = icon.getHeight();

		// Keep the aspect ratio when no height is given.
		if (desiredHeight == -1) {
			// The height follows the width's ratio: a 40x20 icon drawn 80 wide becomes 80x40.
			desiredHeight = icon.getHeight() * desiredWidth / icon.getWidth();
		}

		int[] line = new int[iconWidth];
		int[] scaledLine = new int[desiredWidth];

		int zoomY = desiredHeight;
		int origY = iconHeight;

		int newX = 0;

		int newY = 0;
		// source row currently held in line
		int oldY = -1;

		int[] arrayNewX = new int[desiredWidth];

		for (newX = 0;
		newX < desiredWidth;
		newX++) {
			// Nearest-neighbour column lookup computed once: scaling 40 to 80 maps output column 5
			// to source column 2.
			arrayNewX[newX] = (int) (newX * iconWidth / desiredWidth);
		}

		for (newY = 0;
		newY < zoomY;
		newY++) {
			int srcY = (int) (newY * origY / zoomY);

			// A source row is read only when it differs from the last one, so upscaling redraws
			// the cached scaled row without calling getRGB again.
			if (srcY != oldY) {
				icon.getRGB(line, 0, iconWidth, 0, srcY, iconWidth, 1);
				oldY = srcY;

				for (newX = 0;
				newX < desiredWidth;
				newX++) {
					scaledLine[newX] = line[arrayNewX[newX]];
				}
			}
			try {
				// Drawn with alpha processing; a failure on one row is ignored and the next row is
				// still drawn.
				graphics.drawRGB(scaledLine, 0, desiredWidth, x, y + newY, desiredWidth, 1, true);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Draws a region of an image anchored at the given point using the given anchor.
	 * Anchor horizontal positions are: LEFT, HCENTER, RIGHT
	 * Anchor vertical positions are: TOP, VCENTER, BOTTOM
	 * 
	 * @param graphics graphics to draw into.
	 * @param image image to draw.
	 * @param imgX x coordinates of the image drawn.
	 * @param imgY y coordinates of the image drawn.
	 * @param imgWidth image width.
	 * @param imgHeight image height.
	 * @param x anchor x coordinate.
	 * @param y anchor y coordinate.
	 * @param anchor position of the anchoring point.
	 * @throws NullPointerException if image is null.
	 * @see Graphics#drawImage
	 */
	public static void drawImageAnchored(Graphics graphics, Image image, int imgX, int imgY, int imgWidth, int imgHeight, int x, int y, int anchor) {

		int actualX = x;
		int actualY = y;
		if ((anchor & Graphics.TOP) == 0) {
			if ((anchor & Graphics.BOTTOM) != 0) {
				actualY -= imgHeight;
			}
			if ((anchor & Graphics.VCENTER) != 0) {
				actualY -= imgHeight >> 1;
			}
		}

		if ((anchor & Graphics.LEFT) == 0) {
			if ((anchor & Graphics.RIGHT) != 0) {
				actualX -= imgWidth;
			}
			if ((anchor & Graphics.HCENTER) != 0) {
				actualX -= imgWidth >> 1;
			}
		}

		// The clip covers the region at its anchored position, and the whole image is drawn
		// shifted by (imgX, imgY) from there so only that region shows. BOTTOM|RIGHT with a 16x16
		// region at (50, 50) clips (34, 34, 16, 16). Afterwards the clip is set to the full
		// screen, not to the caller's clip.
		graphics.setClip(actualX, actualY, imgWidth, imgHeight);
		graphics.drawImage(image, actualX - imgX, actualY - imgY, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, DashboardCanvas.screenWidth, DashboardCanvas.screenHeight);
	}

	/**
	 * Fills a square with a vertical gradient.
	 * 
	 * @param graphics graphics context to paint on.
	 * @param startColor color for the top line.
	 * @param endColor color foe the last line.
	 * @param x1 x coordinate of the top left corner.
	 * @param y1 y coordinate of the top left corner.
	 * @param width rectangle width.
	 * @param height rectangle height.
	 */
	public static void fillVerticalGradient(Graphics graphics, int startColor, int endColor, int x1, int y1, int width, int height) {
		int r1 = ((startColor >> 16) & 0xFF);
		int g1 = ((startColor >> 8) & 0xFF);
		int b1 = ((startColor) & 0xFF);

		int r2 = (endColor >> 16) & 0xFF;
		int g2 = (endColor >> 8) & 0xFF;
		int b2 = endColor & 0xFF;

		// One row per pixel; row j takes j/height of the difference, so the end color is only
		// approached: red from 0 to 255 over 4 rows gives 0, 63, 127, 191. A height of 0 draws
		// nothing.
		for (int j = 0; j < height; j++) {
			graphics.setColor(
				r1 + j * (r2 - r1) / (height),	// red
				g1 + j * (g2 - g1) / (height),	// green
				b1 + j * (b2 - b1) / (height)	// blue
			);
			graphics.fillRect(x1, y1 + j, width, 1);
		}
	}

	/**
	 * Parses a hexadecimal color string ("#RRGGBB" or "0xRRGGBB").
	 * 
	 * @param colorStr string.
	 * @return the integer value, -1 for "-1", or 0 if it cannot be parsed.
	 */
	public static int parseColor(String colorStr) {
		if ("-1".equals(colorStr)) {
			return -1;
		}
		int colorInt = 0x000000;
		try {
			int rgbMarkerIndex = colorStr.indexOf('#');
			if (rgbMarkerIndex == -1) {
				rgbMarkerIndex = colorStr.indexOf('x');
			}
			// The hex digits after the first '#', or else the first 'x', are parsed; without
			// either, the whole string is. "#FF0000" gives 0xFF0000; unparsable text gives 0,
			// black.
			colorInt = Integer.parseInt(colorStr.substring(rgbMarkerIndex + 1), 16);
		} catch (Exception e) {
		}
		return colorInt;
	}

	/**
	 * Creates a RoundRect background image. Doesn't cache it.
	 * 
	 * @param imgWidth image width.
	 * @param imgHeight image height.
	 * @param color image color.
	 * @param alpha alpha transparency level. 0 to 255.
	 * @return a new roundRect image.
	 */
	public static Image createRoundedImage(int imgWidth, int imgHeight, int color, int alpha) {
		Image bgImage = null;
		Image temp = Image.createImage(imgWidth, imgHeight);

		Graphics tempGraphics = temp.getGraphics();
		// Black is filled first so applyAlphaMask makes the corners outside the round rect
		// transparent. A color of exactly 0x000000 therefore also turns fully transparent, and
		// 0xFFFFFF fully opaque whatever alpha is.
		tempGraphics.setColor(0x000000);
		tempGraphics.fillRect(0, 0, imgWidth, imgHeight);
		tempGraphics.setColor(color);

		tempGraphics.fillRoundRect(0, 0, imgWidth, imgHeight, 4, 4);
		int[] pixels = new int[imgWidth * imgHeight];
		temp.getRGB(pixels, 0, imgWidth, 0, 0, imgWidth, imgHeight);
		applyAlphaMask(pixels, alpha, 0x000000, 0xFFFFFF);

		bgImage = Image.createRGBImage(pixels, imgWidth, imgHeight, true);
		return bgImage;
	}

	/**
	 * Sets the alpha of each pixel: transparent for the background color,
	 * opaque for the foreground color, the given level otherwise.
	 * 
	 * @param pixels pixel array to alter.
	 * @param alpha alpha transparency level. 0 to 255.
	 * @param bgColor color made transparent.
	 * @param fgColor color made opaque.
	 */
	public static void applyAlphaMask(int[] pixels, int alpha, int bgColor, int fgColor) {
		int length = pixels.length;

		int color;
		int a;
		for (int i = 0; i < length; i++) {
			// The incoming alpha byte is discarded and only RGB is compared, so bgColor and
			// fgColor must be given without alpha. An alpha of 0 or less leaves all other colors
			// transparent too.
			color = pixels[i] & 0x00FFFFFF;
			a = 0;
			if (color == bgColor) {
				a = 0;
			} else if (color == fgColor) {
				a = 255;
			} else if (alpha > 0) {
				a = alpha;
			}
			pixels[i] = (a << 24) + color;
		}
	}

	// **********************************************************************
	// Memory methods
	// **********************************************************************

	/**
	 * Saves the data as the record with id 1 of the record store specified.
	 * 
	 * @param recordName record store name.
	 * @param dataArray data to save.
	 */
	public static final void saveRecord(String recordName, byte[] dataArray) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(recordName, true);
			// The data always lives in record 1: the first addRecord into a newly created store
			// gets id 1, and later saves overwrite it.
			if (store.getNumRecords() == 0) {
				store.addRecord(dataArray, 0, dataArray.length);
			} else {
				store.setRecord(1, dataArray, 0, dataArray.length);
			}
			store.closeRecordStore();
			store = null;
			dataArray = null;
		} catch (Exception e) {
			logError("Error while saving " + recordName + " to RMS:" + e);
			try { if (store != null) store.closeRecordStore(); } catch (Exception ex) { }
		}
	}

	/**
	 * Loads the record with id 1 of the record store specified.
	 * 
	 * @param recordName record store name.
	 * @return the record data, or null if it cannot be read.
	 */
	public static final byte[] loadRecord(String recordName) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(recordName, false);
			// Any failure, a missing store included, yields null instead of an exception.
			byte[] dataArray = store.getRecord(1);
			store.closeRecordStore();
			store = null;
			return dataArray;
		} catch (RecordStoreNotFoundException e) {
		} catch (Exception e) {
			try { if (store != null) store.closeRecordStore(); } catch (Exception ex) { }
		}
		return null;
	}

	// **********************************************************************
	// Byte manipulation methods
	// **********************************************************************
	/**
	 * Writes an int to a byte array output stream, most significant byte first.
	 * 
	 * @param baos stream.
	 * @param number to write.
	 * @param packetCount number of bytes used to write the number.
	 */
	public static void writeInt(ByteArrayOutputStream baos, int number, int packetCount) {
		while (packetCount-- > 0) {
			// Most significant byte first: writeInt(baos, 0x1234, 2) writes 0x12 then 0x34. With
			// fewer than 4 bytes the high bytes are dropped.
			baos.write((number >> (packetCount << 3)) & 0xFF);
		}
	}

	/**
	 * Converts a section of a byte array into an integer.
	 * 
	 * @param buff byte array to convert.
	 * @param offset offset of the first byte to read.
	 * @param packetCount number of bytes to read.
	 * @return the integer corresponding to the bytes read.
	 */
	public static int readInt(byte[] buff, int offset, int packetCount) {
		int intval = 0;

		while (packetCount-- > 0) {
			// Bytes are read as unsigned: 0x12, 0x34 with count 2 give 0x1234. A count of 4 can
			// give a negative int; a count of 0 gives 0.
			int b = buff[offset++];
			if (b < 0) {
				b += 256;
			}
			intval = (intval << 8) + b;
		}
		return intval;
	}

	/** Gets the Displayable to return to when closing the debug screen. */
	public static Displayable getDebugReturnScreen() {
		return debugReturnScreen;
	}

	/** Reference to the previous screen to return to after closing the debug screen. */
	private static Displayable debugReturnScreen = null;

	/** Base64 alphabet. */
	public static final char[] base64Alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

}
