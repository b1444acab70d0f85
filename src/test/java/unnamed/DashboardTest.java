/*
 * JUnit tests that drive a running emulated dashboard the way a user would: menu commands go
 * through the midlet's commandAction, and keys and touches go through the canvas's key and pointer
 * handlers. Results are read back from public fields, the settings store, record stores, alerts
 * and a page on the local test server. Before each test a wait holds until every visible widget
 * has a grid cell and no slide thread is running. After each test, spied widgets get their real
 * script environments back, the dashboard is shown again and the panel mode is reset. A spy wraps
 * a widget's ScriptEnvironment and logs each call into a shared vector, so a test can assert which
 * script functions ran and in what order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.brimelia.engine.MobidgetsMain;

/**
 * Every menu command, key and touch action of the dashboard, driven through
 * MobidgetsMain.commandAction and the DashboardCanvas key and pointer handlers.
 */
public class DashboardTest {

	/**
	 * Key codes sent for the soft keys: the left one opens the soft-key menu, and the right one
	 * acts as Back in these tests.
	 */
	private static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
	private DashboardCanvas app;
	private MobidgetsMain midlet;
	/** Script calls seen by the spies: "widget.function[args]". */
	private final Vector calls = new Vector();
	/**
	 * Maps each spied widget to the ScriptEnvironment it had before spying; restore reads it after
	 * each test.
	 */
	private final Hashtable spied = new Hashtable();

	@Before
	public void start() throws Exception {
		// The canvas comes from Emulator.start, and the midlet is then read from the canvas's
		// static field.
		app = Emulator.start();
		midlet = DashboardCanvas.midlet;
		// Waits for the first layout to settle, asking for a repaint on each poll. Tests read grid
		// positions, so these must be stable before any test starts.
		Emulator.waitFor(() -> {
			app.repaint();
			Thread slide = (Thread) field(app, "slideThread");
			return !app.visibleWidgets.isEmpty() && app.gridCells.size() >= app.visibleWidgets.size()
					&& (slide == null || !slide.isAlive());
		});
	}

	@After
	public void restore() throws Exception {
		// Puts each spied widget's real environment back, so spies never leak into the next test.
		for (Enumeration e = spied.keys(); e.hasMoreElements();) {
			Widget w = (Widget) e.nextElement();
			w.scripts = (ScriptEnvironment) spied.get(w);
		}
		home();
		// select and the touch tests change the panel mode, so it is reset here.
		app.setPanelMode(0);
	}

	/** Back to the dashboard. setCurrent(Displayable) takes effect later, so it is not posted when
	 * the dashboard is already shown: it would hide an alert shown meanwhile (alerts show at once). */
	private void home() throws Exception {
		if (current() != app)
			UiHelper.display.setCurrent(app);
		shown(DashboardCanvas.class);
	}

	// ---------------------------------------------------------------- helpers

	private void key(int code) {
		// Sends a press and then a release, so each key is a complete stroke for the canvas.
		app.keyPressed(code);
		app.keyReleased(code);
	}

	private void game(int action) {
		// Maps a game action such as FIRE to the key code this canvas reports for it, then presses
		// that key.
		key(app.getKeyCode(action));
	}

	private void command(Command c) {
		// Every command is sent with the dashboard canvas as its source screen.
		midlet.commandAction(c, app);
	}

	/** Selects w as a key press does, with no idle wake-up pending. */
	private void select(Widget w) {
		app.setPanelMode(1);
		app.selectWidget(w);
		app.focusWidgetId = -32896;
	}

	private void tap(int x, int y) {
		app.pointerPressed(x, y);
		app.pointerReleased(x, y);
	}

	/** Holds the pointer until the touch panel is out, then lets go: move mode with the panel. */
	private void longPress(int[] p) throws Exception {
		// The press starts only when the panel button state is 2. The release waits for
		// longPressed with state 1, so the pointer is held long enough for the panel to come out.
		// A short tap would select or open the widget instead.
		Emulator.waitFor(() -> app.panelButtonState == 2);
		app.pointerPressed(p[0], p[1]);
		Emulator.waitFor(() -> app.longPressed && app.panelButtonState == 1);
		app.pointerReleased(p[0], p[1]);
		assertEquals(2, app.mode);
	}

	private int[] centre(Widget w) {
		// Widget coordinates are relative to the root widget, so the root's offset is added. For
		// example, a widget at left 10 with width 40 under a root at left 0 gives x 30.
		return new int[] { app.rootWidget.left + w.left + w.width / 2, app.rootWidget.top + w.top + w.height / 2 };
	}

	private static Displayable current() {
		return UiHelper.display.getCurrent();
	}

	/** Waits until the display shows a screen of the given type (setCurrent takes effect later). */
	private static Displayable shown(final Class type) throws Exception {
		Emulator.waitFor(() -> type.isInstance(current()));
		return current();
	}

	/** Presses the command of the given type on the screen shown, through its own listener. */
	private static void press(Displayable d, int type) throws Exception {
		// getCommands and getCommandListener are reached by reflection with setAccessible. The
		// first command of the requested type is the one run, through the screen's own listener.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		commands.setAccessible(true);
		listener.setAccessible(true);
		Vector v = (Vector) commands.invoke(d);
		for (int i = 0; i < v.size(); i++)
			if (((Command) v.elementAt(i)).getCommandType() == type) {
				((CommandListener) listener.invoke(d)).commandAction((Command) v.elementAt(i), d);
				return;
			}
		// Fails the test when the screen has no command of that type.
		throw new AssertionError("no command of type " + type);
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField finds only fields declared on the object's own class, not inherited
		// ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private void waitPanel(final int panelMode) throws Exception {
		// panelMode is read by reflection on each poll. The panel tests wait for 1 while the panel
		// opens and for 2 after FIRE closes it.
		Emulator.waitFor(() -> ((Integer) field(app, "panelMode")).intValue() == panelMode);
	}

	/** Records the script functions the dashboard calls on w. */
	private void spy(final Widget w) {
		final ScriptEnvironment real = w.scripts;
		// The spy forwards both methods to the real environment. Each callFunction is logged as
		// the widget name, a dot, the function and the argument vector's toString, for example
		// clock.onRefresh[].
		ScriptEnvironment spy = new ScriptEnvironment(w) {
			public Object callFunction(String name, Vector args) {
				calls.addElement(w.name + "." + name + args);
				return real.callFunction(name, args);
			}

			public boolean hasFunction(String name) {
				return real.hasFunction(name);
			}
		};
		// The spy shares the real environment's machine, so code that reads scripts.machine still
		// reaches the running interpreter.
		spy.machine = real.machine;
		// The real environment is recorded before the swap, so restore can undo the spy even when
		// the test fails.
		spied.put(w, real);
		w.scripts = spy;
	}

	/**
	 * Matches on a prefix so an assertion can ignore the arguments: "footer.onWidgetOpening"
	 * matches that call with any arguments.
	 */
	private boolean called(String prefix) {
		for (int i = 0; i < calls.size(); i++)
			if (((String) calls.elementAt(i)).startsWith(prefix))
				return true;
		return false;
	}

	private Widget viewWidget() {
		for (int i = 0; i < app.rootWidget.children.size(); i++) {
			Widget w = (Widget) app.rootWidget.children.elementAt(i);
			// Returns the first root child that has an active view; the tests that open a widget
			// need one.
			if (w.activeView != null)
				return w;
		}
		throw new AssertionError("no widget with a view");
	}

	private Widget grid(int i) {
		// Grid cells are in layout order: cell 0 holds the first widget and cell 1 its right-hand
		// neighbour, as the move tests use them.
		return (Widget) app.gridCells.elementAt(i);
	}

	// ---------------------------------------------------------------- menu commands

	@Test
	public void syncPostsTheLayoutWithItsStatsAndTakesTheAnswer() throws Exception {
		final Widget w = viewWidget();
		// The stat key is unique per run, built from the widget id, "_dash" and the last five
		// digits of the clock, so values left by earlier runs cannot match.
		final String stat = w.widgetId + "_dash" + System.currentTimeMillis() % 100000;
		midlet.saveStat(stat, 7);
		final Vector before = app.rootWidget.children;
		final int size = before.size();
		command(midlet.syncAccount);
		// Sync swaps in a new children vector of the same size once it takes the answer. The test
		// therefore waits on the vector's identity rather than its contents.
		Emulator.waitFor(() -> app.rootWidget.children != before && app.rootWidget.children.size() == size);
		assertTrue(app.rootWidget.children.contains(w));
		// Once the stats have been posted, they are reset to 0.
		assertEquals(0, midlet.loadStat(stat));
		// The test server's account page lists what was posted: one "name#stat: value" line per
		// widget stat, plus an engine "_d" entry.
		InputStream in = new URL(Emulator.server + "/wap/my_account?userId=" + app.userId).openStream();
		StringBuffer page = new StringBuffer();
		for (int c = in.read(); c != -1; c = in.read())
			page.append((char) c);
		in.close();
		assertTrue(page.toString(), page.toString().indexOf("<li>" + w.name + "#" + stat + ": 7</li>") != -1);
		assertTrue(page.toString().indexOf("<li>_d: ") != -1);
	}

	@Test
	public void refreshRunsOnRefreshOfEveryOrOfTheSelectedWidget() throws Exception {
		app.setPanelMode(0);
		command(midlet.cmdRefresh);
		// With no widget selected, the refresh command shows this alert instead of refreshing.
		assertEquals("Select a Snac first!", ((Alert) shown(Alert.class)).getString());
		for (int i = 0; i < app.rootWidget.children.size(); i++)
			spy((Widget) app.rootWidget.children.elementAt(i));
		command(midlet.refreshAll);
		// refreshAll must call onRefresh on every root child.
		for (int i = 0; i < app.rootWidget.children.size(); i++)
			assertTrue(called(((Widget) app.rootWidget.children.elementAt(i)).name + ".onRefresh"));
		Widget w = grid(0);
		select(w);
		calls.removeAllElements();
		// The star key refreshes only the selected widget, so exactly one call with empty
		// arguments is logged.
		key(Canvas.KEY_STAR);
		assertEquals("[" + w.name + ".onRefresh[]]", calls.toString());
		command(midlet.cmdRefresh);
		// The menu refresh adds a second onRefresh call for the same widget.
		assertEquals(2, calls.size());
		assertEquals(Localizer.getLine(w.scripts.hasFunction("onRefresh") ? 24 : 104) + "...", app.messageText);
	}

	@Test
	public void settingsFormStoresOnOkAndTellsTheWidget() throws Exception {
		Widget w = app.findWidgetByName("clock");
		FormField f = (FormField) ((FocusGroup) w.getChildByName("prefs")).children.elementAt(0);
		// Preferences are stored under "#", the widget id, "." and the field name.
		String key = "#" + w.widgetId + "." + f.name;
		String before = (String) f.readAttribute("value");
		spy(w);
		select(w);
		int original = -1;
		// Three passes. Pass 0 changes the choice and cancels, pass 1 changes it and presses OK,
		// and pass 2 selects the original again and presses OK. Only after pass 1 does the stored
		// value differ from the starting one. For example, with 3 choices starting at index 2, the
		// passes select 0, 0 and 2.
		for (int pass = 0; pass < 3; pass++) {
			// Key 0 opens the selected widget's settings form.
			key(Canvas.KEY_NUM0);
			shown(PageForm.class);
			ChoiceGroup g = (ChoiceGroup) f.item;
			if (original == -1)
				original = g.getSelectedIndex();
			g.setSelectedIndex(pass == 2 ? original : (original + 1) % g.size(), true);
			press(current(), pass == 0 ? Command.CANCEL : Command.OK);
			shown(DashboardCanvas.class);
			assertTrue(called(w.name + ".onSettingsValidated[" + (pass == 0 ? "Cancel" : "Ok") + "]"));
			calls.removeAllElements();
			String stored = app.settingsStore.getString(key, null);
			// The stored value differs from the starting one only after the OK of pass 1.
			assertEquals(pass == 1, !before.equals(stored));
			assertEquals(f.readAttribute("value"), stored);
		}
		select(DashboardCanvas.headerWidget);
		key(Canvas.KEY_NUM0);
		assertEquals(Localizer.getLine(85), app.messageText);
	}

	@Test
	public void moveModeMovesWithArrowsAndStoresOnFireButNotAFixedWidget() throws Exception {
		final Widget w = grid(0);
		final Widget next = grid(1);
		final int left = next.left;
		select(w);
		// Key 7 enters move mode 2. RIGHT puts the widget into cell 1 at once, while its left
		// coordinate slides to the neighbour's old x over time.
		key(Canvas.KEY_NUM7);
		assertEquals(2, app.mode);
		game(Canvas.RIGHT);
		assertSame(w, grid(1));
		Emulator.waitFor(() -> w.left == left);
		// FIRE leaves move mode and stores the new x under the widget's "#id.x" key.
		game(Canvas.FIRE);
		assertEquals(1, app.mode);
		assertEquals(String.valueOf(left), app.settingsStore.getString("#" + w.widgetId + ".x", null));
		// The menu's move command also enters move mode. LEFT and FIRE put the widget back in cell
		// 0, so later tests see the original layout.
		command(midlet.move);
		game(Canvas.LEFT);
		game(Canvas.FIRE);
		assertSame(w, grid(0));
		select(DashboardCanvas.headerWidget);
		key(Canvas.KEY_NUM7);
		assertEquals(1, app.mode);
		assertEquals(Localizer.getLine(90), app.messageText);
	}

	@Test
	public void deleteAsksThenRemovesAndSavesTheLayout() throws Exception {
		select(DashboardCanvas.headerWidget);
		command(midlet.delete);
		assertEquals(Localizer.getLine(32), app.messageText);
		// A throwaway widget with id 77 is used, so deleting it leaves the real widgets alone.
		Widget t = new Widget(null, app);
		t.applyAttribute("id", "77");
		t.applyAttribute("name", "temp");
		select(t);
		command(midlet.delete);
		// Delete asks first through the midlet's delete alert; OK on that alert performs the
		// removal.
		assertSame(midlet.deleteAlert, shown(Alert.class));
		press(current(), Command.OK);
		assertFalse(app.rootWidget.children.contains(t));
		assertEquals(Localizer.getLine(60), app.messageText);
		// The saved layout record ROOTXML, decoded as UTF-8, must no longer mention id 77 but must
		// still hold the first remaining widget.
		String saved = new String(UiHelper.loadRecord("ROOTXML"), "UTF-8");
		assertTrue(saved.indexOf(" id=\"77\"") == -1);
		assertTrue(saved.indexOf(" id=\"" + ((Widget) app.rootWidget.children.elementAt(0)).widgetId + "\"") != -1);
	}

	@Test
	public void infoPanelShowsVersionAndProviderAndCloses() throws Exception {
		Widget w = grid(0);
		select(w);
		command(midlet.info);
		// The info command opens the panel (state 1), showing the selected widget's version
		// attribute and the provider lines. FIRE closes it (state 2) and leaves mode 1.
		waitPanel(1);
		assertEquals("Version " + w.readAttribute("version"), app.versionText);
		assertTrue(app.panelLines.toString().indexOf("\u00a9 2009") != -1);
		game(Canvas.FIRE);
		waitPanel(2);
		assertEquals(1, app.mode);
	}

	@Test
	public void accountMenuItemsOpenTheirPageThroughTheFooter() throws Exception {
		spy(DashboardCanvas.footerWidget);
		command(midlet.myAccount);
		command(midlet.mySnacs);
		command(midlet.inviteFriend);
		// Each account item becomes one footer.openUrl call with its server path, in menu order.
		assertEquals("[footer.openUrl[/wap/my_account], footer.openUrl[/wap/my_snacs], footer.openUrl[/wap/refer_friend]]",
				calls.toString());
		assertNull(midlet.createAccount); // no createAccount property in the test JAD
	}

	@Test
	public void backgroundColourIsAppliedAndStored() throws Exception {
		int before = app.backgroundColor;
		for (int pass = 0; pass < 2; pass++) {
			command(midlet.background);
			assertSame(midlet.backgroundForm, shown(javax.microedition.lcdui.Form.class));
			ChoiceGroup g = (ChoiceGroup) midlet.backgroundForm.get(0);
			// Pass 0 picks colour index 6. Pass 1 looks up the index of the colour the test began
			// with and selects it, putting the original background back.
			int index = pass == 0 ? 6 : 0;
			for (int i = 0; pass == 1 && i < midlet.colorValues.length; i++)
				if (midlet.colorValues[i] == before)
					index = i;
			g.setSelectedIndex(index, true);
			press(current(), Command.OK);
			shown(DashboardCanvas.class);
			assertEquals(midlet.colorValues[index], app.backgroundColor);
			// Record 1 of the Store_Mobidgets store holds an int count followed by that many UTF
			// key and value pairs. The loop rebuilds them into a table to read backgroundColor.
			RecordStore rs = RecordStore.openRecordStore("Store_Mobidgets", false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
			rs.closeRecordStore();
			Hashtable stored = new Hashtable();
			for (int n = in.readInt(); n > 0; n--)
				stored.put(in.readUTF(), in.readUTF());
			assertEquals(String.valueOf(midlet.colorValues[index]), stored.get("backgroundColor"));
		}
	}

	@Test
	public void myDataShowsTrafficInKilobytesAndResets() throws Exception {
		int received = ImageCache.bytesReceived, sent = ImageCache.bytesSent;
		// Traffic is shown in kilobytes, truncated to one decimal: 3584 received is 3.5, 1000 sent
		// is 0.9 (0.97 cut), and the total of 4584 is 4.4 (4.47 cut).
		ImageCache.bytesReceived = 3584;
		ImageCache.bytesSent = 1000;
		command(midlet.myData);
		Alert alert = (Alert) shown(Alert.class);
		assertTrue(alert.getString(), alert.getString().endsWith(" : 3.5\n" + Localizer.getLine(36) + " : 0.9\n"
				+ Localizer.getLine(37) + " : 4.4\n\n"));
		press(alert, Command.OK); // Reset
		assertTrue(alert.getString().endsWith(" : 0.0\n" + Localizer.getLine(36) + " : 0.0\n" + Localizer.getLine(37)
				+ " : 0.0\n\n"));
		// The reset is stored as well, not just shown.
		assertEquals("0", app.settingsStore.getString("bytesSent", null));
		press(alert, Command.BACK);
		shown(DashboardCanvas.class);
		// The counters are static and shared by all tests, so they are put back.
		ImageCache.bytesReceived = received;
		ImageCache.bytesSent = sent;
	}

	@Test
	public void helpAboutExitAndCloseMenu() throws Exception {
		command(midlet.help);
		assertEquals("Help", shown(Alert.class).getTitle());
		home();
		command(midlet.about);
		// The about text includes the MIDlet-Version application property.
		assertEquals("Snac v" + midlet.getAppProperty("MIDlet-Version") + " by Example Labs", ((Alert) shown(Alert.class)).getString());
		home();
		command(midlet.exitItem);
		assertEquals("Confirm", shown(Alert.class).getTitle());
		press(current(), Command.BACK); // OK would end the program the other tests share
		shown(DashboardCanvas.class);
		CommandBar bar = app.softKeys;
		key(LEFT_SOFT);
		assertTrue(bar.menuOpen);
		// Walks down the open menu until the close-menu item is selected; FIRE on that item closes
		// the menu.
		while (bar.items.elementAt(bar.selectedIndex) != midlet.closeMenu)
			game(Canvas.DOWN);
		game(Canvas.FIRE);
		assertFalse(bar.menuOpen);

		// the last item selected, then removed while the menu is closed
		CommandItem t1 = new CommandItem("t1", Command.ITEM, 2), t2 = new CommandItem("t2", Command.ITEM, 2);
		app.addSoftCommand(t1);
		app.addSoftCommand(t2);
		key(LEFT_SOFT);
		while (bar.items.elementAt(bar.selectedIndex) != t2)
			game(Canvas.DOWN);
		// The second left soft key closes the menu with t2, the last item, still selected.
		// Removing t2 leaves that index past the end, so reopening the menu must fall back to t1.
		key(LEFT_SOFT);
		app.removeSoftCommand(t2);
		key(LEFT_SOFT);
		assertSame(t1, bar.items.elementAt(bar.selectedIndex));
		game(Canvas.FIRE);
		assertFalse(bar.menuOpen);
		app.removeSoftCommand(t1);

		// a label too wide for the menu keeps every character that fits before "..."
		int w = CommandItem.measureText("abcde", 0, 5) + CommandItem.measureText("...", 0, 3) + 1;
		assertEquals("abcde...", CommandItem.truncateLabel("abcdefghij", w));
	}

	// ---------------------------------------------------------------- keys and touch

	@Test
	public void openWithFireAndCloseWithBackTellsHeaderAndFooterAndCountsTheVisit() throws Exception {
		Widget w = viewWidget();
		spy(DashboardCanvas.headerWidget);
		spy(DashboardCanvas.footerWidget);
		// The visit stat key is the widget id followed by "_s"; opening and closing the widget
		// must add one.
		int visits = midlet.loadStat(w.widgetId + "_s");
		select(w);
		game(Canvas.FIRE);
		// FIRE opens the selected widget: the canvas enters mode 3 with the widget as the active
		// element's context.
		assertEquals(3, app.mode);
		assertSame(w, app.activeElement.context);
		assertTrue(called("header.onWidgetOpening") && called("footer.onWidgetOpening"));
		key(RIGHT_SOFT); // Back
		assertEquals(1, app.mode);
		assertNull(app.activeElement);
		assertTrue(called("header.onWidgetClosing") && called("footer.onWidgetClosing"));
		assertEquals(visits + 1, midlet.loadStat(w.widgetId + "_s"));
		select(DashboardCanvas.headerWidget);
		// The header can be opened too, and key # closes it as Back does.
		game(Canvas.FIRE);
		assertSame(DashboardCanvas.headerWidget, app.activeElement.context);
		key(Canvas.KEY_POUND);
		assertNull(app.activeElement);
		select(w);
		game(Canvas.FIRE);
		app.runAction("none"); // names no element: the widget stays open with none active
		key(Canvas.KEY_POUND);
		assertEquals(1, app.mode);
	}

	@Test
	public void aPageOpenedByAWidgetShowsItsOwnSoftKeysAndBackClosesIt() throws Exception {
		spy(DashboardCanvas.headerWidget);
		select(app.findWidgetByName("news"));
		game(Canvas.FIRE);
		// Waits until the page overlay is attached to this canvas and has finished loading.
		Emulator.waitFor(() -> DashboardCanvas.overlay.canvas == app && DashboardCanvas.overlay.loaded);
		int w = DashboardCanvas.screenWidth, h = DashboardCanvas.screenHeight;
		javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(w, h);
		app.paint(shot.getGraphics());
		int[] pixel = new int[1];
		// Reads one pixel 2 pixels from the right edge and 2 pixels into the soft-key bar. That
		// pixel must be drawn by the page's own command bar, not by the dashboard's.
		shot.getRGB(pixel, 0, 1, w - 2, h - app.softKeys.barHeight + 2, 1, 1);
		assertEquals(BrowserPage.commandBar.backgroundColor, pixel[0] & 0xFFFFFF); // the page's right soft key
		// The right soft key closes the page overlay and tells the header that the widget is
		// closing.
		key(RIGHT_SOFT);
		assertNull(DashboardCanvas.overlay.canvas);
		assertTrue(called("header.onWidgetClosing"));
	}

	@Test
	public void arrowsWalkGridHeaderAndFooterAndSoftKeysDriveTheMenus() throws Exception {
		Widget first = grid(0);
		select(first);
		game(Canvas.RIGHT);
		assertSame(grid(1), app.selectedWidget);
		game(Canvas.LEFT);
		// LEFT returns to cell 0. From the top row, UP reaches the header, and DOWN comes back to
		// the same widget.
		game(Canvas.UP);
		assertSame(DashboardCanvas.headerWidget, app.selectedWidget);
		game(Canvas.DOWN);
		assertSame(first, app.selectedWidget);
		// At most five DOWN presses must reach the footer from the first grid row.
		for (int i = 0; i < 5 && app.selectedWidget != DashboardCanvas.footerWidget; i++)
			game(Canvas.DOWN);
		assertSame(DashboardCanvas.footerWidget, app.selectedWidget);

		final CommandBar bar = app.softKeys;
		key(LEFT_SOFT);
		while (bar.items.elementAt(bar.selectedIndex) != midlet.selectedSnac)
			game(Canvas.DOWN);
		// RIGHT on an item with a submenu opens it. LEFT closes only the submenu and leaves the
		// main menu open.
		game(Canvas.RIGHT);
		assertNotNull(bar.openSubMenu);
		game(Canvas.LEFT);
		assertNull(bar.openSubMenu);
		assertTrue(bar.menuOpen);
		key(LEFT_SOFT);
		assertFalse(bar.menuOpen);

		// by pointer, on the rows where they are drawn: Selected Snac, then its Info row
		select(first);
		key(LEFT_SOFT);
		// shownTop becomes positive once the menu is painted in place; the tap positions are
		// computed from it.
		Emulator.waitFor(() -> bar.shownTop > 0);
		app.repaint();
		// Rows start 2 pixels below shownTop and are rowHeight apart, and the tap hits the middle
		// of a row. For example, with shownTop 100, rowHeight 20 and index 3, the tap is at y
		// 100+2+60+10 = 172.
		tap(5, bar.shownTop + 2 + bar.items.indexOf(midlet.selectedSnac) * bar.rowHeight + bar.rowHeight / 2);
		final CommandBar sub = bar.openSubMenu;
		Emulator.waitFor(() -> sub.shownTop > 0 && sub.menuWidth > 0);
		// The submenu's Info row is found the same way, offset by the submenu's own x. The tap
		// closes every menu and opens the info panel.
		tap(sub.menuX + 5, sub.shownTop + 2 + sub.items.indexOf(midlet.info) * sub.rowHeight + sub.rowHeight / 2);
		assertFalse(bar.menuOpen);
		waitPanel(1);
		game(Canvas.FIRE);
		waitPanel(2);
	}

	@Test
	public void touchSelectsOpensShowsThePanelDragsAndHitsHeaderAndFooter() throws Exception {
		final Widget w = viewWidget();
		app.setPanelMode(0);
		int[] p = centre(w);
		// The first tap selects the widget; a second tap on the selected widget opens it (mode 3).
		tap(p[0], p[1]);
		assertSame(w, app.selectedWidget);
		tap(p[0], p[1]);
		assertEquals(3, app.mode);
		key(RIGHT_SOFT);
		assertEquals(1, app.mode);

		// long press: the touch panel, whose first button refreshes
		spy(w);
		longPress(p);
		// The tap lands 13 and 15 pixels inside the panel's button origin, on the first button,
		// which refreshes the widget.
		tap(app.buttonX + 13, app.buttonY + 15);
		assertTrue(called(w.name + ".onRefresh"));

		// long press, then a drag moves the widget onto its neighbour's cell (keys move it back)
		Widget moved = grid(0);
		int[] from = centre(moved), to = centre(grid(1));
		longPress(from);
		// In move mode, a press followed by two drags carries the widget to its neighbour's
		// centre. The middle drag point already sits on the target row.
		app.pointerPressed(from[0], from[1]);
		app.pointerDragged((from[0] + to[0]) / 2, to[1]);
		app.pointerDragged(to[0], to[1]);
		app.pointerReleased(to[0], to[1]);
		assertSame(moved, grid(1));
		Emulator.waitFor(() -> app.panelButtonState == 2);
		// Key 7, LEFT and FIRE move the widget back to cell 0 for later tests.
		select(moved);
		key(Canvas.KEY_NUM7);
		game(Canvas.LEFT);
		game(Canvas.FIRE);

		// a vertical drag on the grid scrolls it, and the grid settles back on release
		app.setPanelMode(0);
		// A point 10 pixels above the footer lies on the grid. Dragging it 30 pixels up enters
		// scroll mode 4, and the release snaps the root back to just below the header.
		int y = DashboardCanvas.screenHeight - DashboardCanvas.footerHeight - 10;
		app.pointerPressed(10, y);
		app.pointerDragged(10, y - 30);
		assertEquals(4, app.mode);
		app.pointerReleased(10, y - 30);
		assertEquals(DashboardCanvas.headerHeight, app.rootWidget.top);

		// header and footer, where they are painted
		tap(20, 4 + DashboardCanvas.headerWidget.height / 2);
		assertSame(DashboardCanvas.headerWidget, app.activeElement.context);
		key(Canvas.KEY_POUND);
		tap(20, DashboardCanvas.screenHeight - DashboardCanvas.footerHeight / 2);
		assertSame(DashboardCanvas.footerWidget, app.selectedWidget);
		waitPanel(1);
		game(Canvas.FIRE);
		waitPanel(2);
	}

	@Test
	public void rotationLaysTheGridOutForTheNewSize() throws Exception {
		final int w = DashboardCanvas.screenWidth, h = DashboardCanvas.screenHeight, columns = app.columns;
		final Vector widgets = app.rootWidget.children;
		int[][] places = new int[widgets.size()][];
		for (int i = 0; i < places.length; i++)
			places[i] = new int[] { ((Widget) widgets.elementAt(i)).left, ((Widget) widgets.elementAt(i)).top };
		// Swapping width and height simulates a turn of the screen, so more columns must fit. The
		// wait holds until the widget in cell "columns" sits on the first row, meaning the first
		// row has widened.
		app.sizeChanged(h, w);
		assertTrue(app.columns > columns);
		Emulator.waitFor(() -> app.gridCells.size() == widgets.size() && grid(columns).top == grid(0).top);
		// Turning back restores the column count. The saved widget positions are then put back,
		// and the visible list is cleared, so later tests lay out from the original places.
		app.sizeChanged(w, h);
		assertEquals(columns, app.columns);
		for (int i = 0; i < places.length; i++) {
			((Widget) widgets.elementAt(i)).left = places[i][0];
			((Widget) widgets.elementAt(i)).top = places[i][1];
		}
		app.clearVisibleWidgets();
	}

	@Test
	public void debugKeysShowTheirDumpsAndReloadAWidget() throws Exception {
		boolean debug = UiHelper.debugEnabled;
		Widget last = (Widget) app.rootWidget.children.lastElement();
		select(last);
		// Each step presses 9, 9 and then a digit. dumps holds the expected start of the text box
		// each digit shows: "" accepts any text, and null means no box is shown. For digit 5 the
		// overlay flag must flip, and digit 7 at the end reloads the selected widget.
		int[] digits = { 9, 0, 1, 2, 3, 4, 5, 5, 7 };
		String[] dumps = { "", "Settings:", "Selected widget: " + last.name, "", "", "", null, null, null };
		for (int i = 0; i < digits.length; i++) {
			// The overlay flag is read before the keys, so the digit 5 steps can check that it
			// flipped.
			boolean overlay = UiHelper.overlayVisible;
			key(Canvas.KEY_NUM9);
			key(Canvas.KEY_NUM9);
			key(Canvas.KEY_NUM0 + digits[i]);
			if (dumps[i] != null) {
				assertTrue(((TextBox) shown(TextBox.class)).getString().startsWith(dumps[i]));
				home();
			} else if (digits[i] == 5)
				assertTrue(overlay != UiHelper.overlayVisible);
		}
		// The reload creates a new Widget object in the same place in the root. The wait holds
		// until its name is back and it has no loads pending.
		final Widget reloaded = app.findWidgetById(last.widgetId);
		assertTrue(reloaded != last);
		assertSame(reloaded, app.rootWidget.children.lastElement());
		final String name = last.name;
		Emulator.waitFor(() -> name.equals(reloaded.name) && reloaded.pendingLoads == 0);
		// The debug flag is static, so it is put back to the value the test started with.
		UiHelper.debugEnabled = debug;
	}

	// ---------------------------------------------------------------- rules

	@Test
	public void aRegionOfAnImageIsDrawnWhereItsAnchorPutsIt() throws Exception {
		// A 4x1 strip of red, green, blue and white; the region at x 2 with width 2 is its blue
		// and white pixels. Anchored TOP|RIGHT at x 10, the region's right edge sits at 10, so it
		// covers pixels 8 and 9.
		javax.microedition.lcdui.Image strip = javax.microedition.lcdui.Image
				.createRGBImage(new int[] { 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF }, 4, 1, false);
		javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(20, 1);
		UiHelper.drawImageAnchored(shot.getGraphics(), strip, 2, 0, 2, 1, 10, 0,
				javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.RIGHT);
		int[] pixels = new int[2];
		shot.getRGB(pixels, 0, 2, 8, 0, 2, 1);
		assertEquals(0x0000FF, pixels[0] & 0xFFFFFF);
		assertEquals(0xFFFFFF, pixels[1] & 0xFFFFFF);
	}

	@Test
	public void aTimerPausedTwiceFiresAgainOnceResumed() throws Exception {
		final int[] refreshes = new int[1];
		PeriodicFlusher timer = new PeriodicFlusher(new Refreshable() {
			public void requestRefresh() {
				refreshes[0]++;
			}

			public boolean isBusy() {
				return false;
			}

			public void tick() {
			}

			public void pause() {
			}

			public void resume() {
			}
		});
		// 50 ms interval. Two pauses followed by a single resume must leave the timer running,
		// which at least two further refreshes prove.
		timer.setInterval(50);
		timer.start();
		timer.pause();
		timer.pause();
		timer.resume();
		final int before = refreshes[0];
		Emulator.waitFor(() -> refreshes[0] > before + 1);
		timer.stop();
	}

	@Test
	public void statsBecomeXmlAttributesOfTheEngineOrOfTheirWidget() throws Exception {
		// 4242_s and 4242_feed_d belong to widget 4242. 42420_s belongs to a widget whose id only
		// starts with 4242, and zz has no widget id.
		String[] keys = { "4242_s", "4242_feed_d", "42420_s", "zz" };
		int[] values = { 3, 0, 5, 2 };
		for (int i = 0; i < keys.length; i++)
			midlet.saveStat(keys[i], values[i]);
		try {
			// The widget string holds only _s="3": neither the 4242_feed_d stat, whose value is 0,
			// nor the 42420 stat appears.
			assertEquals(" _s=\"3\"", midlet.getStatWidget(4242));
			String engine = midlet.getStatEngine();
			// A stat with no widget id goes into the engine string, prefixed with "_"; no 4242 key
			// shows there.
			assertTrue(engine, engine.indexOf(" _zz=\"2\"") != -1 && engine.indexOf(" _d=\"") != -1);
			assertTrue(engine, engine.indexOf("4242") == -1);
		} finally {
			// Removes the test stats from both the key list and the settings store, where they are
			// kept under "_" and the key.
			for (int i = 0; i < keys.length; i++) {
				midlet.statKeys.removeElement(keys[i]);
				app.settingsStore.remove("_" + keys[i]);
			}
		}
	}

	@Test
	public void storedLayoutWinsOverTheXmlWhenALayoutIsRead() throws Exception {
		Field busy = DashboardCanvas.class.getDeclaredField("busy"); // no layout by paint meanwhile
		busy.setAccessible(true);
		// busy is static, so it is set on the class with a null target.
		busy.set(null, Boolean.TRUE);
		// The stored x of 7 for widget 78 must beat the XML's x of 1. The y of 2, not stored
		// beforehand, comes from the XML and is then stored.
		app.settingsStore.putString("#78.x", "7");
		app.rootWidget.parseWidget("layout", new ByteArrayInputStream(
				"<widgets><widget id=\"78\" name=\"t78\" x=\"1\" y=\"2\"/></widgets>".getBytes("UTF-8")), false);
		Widget t = app.findWidgetById(78);
		try {
			assertEquals(7, t.left);
			assertEquals(2, t.top);
			assertEquals("2", app.settingsStore.getString("#78.y", null));
		} finally {
			// Clears busy and removes the temporary widget, its settings and the visible list,
			// even when an assertion fails.
			busy.set(null, Boolean.FALSE);
			app.rootWidget.children.removeElement(t);
			app.clearSettingsFor(78);
			app.clearVisibleWidgets();
		}
	}
}
