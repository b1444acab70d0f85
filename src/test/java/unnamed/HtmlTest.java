/*
 * Tests the html element by building a one-off widget whose script fills and shows a page, then
 * pressing keys on the running dashboard canvas and reading back what the page or the widget's log
 * element recorded. Each test starts from show, which waits for the shared emulator, records the
 * soft keys and the selected widget, parses the widget and calls its show function. The page
 * returned is the dashboard's single shared overlay, so closeAndForget closes it after each test
 * and restores the previously selected widget. A local HTTP echo server, started once per class,
 * lets form submissions be checked end to end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Scanner;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The html element of a widget document: its page in the dashboard's shared BrowserPage, driven
 * by the phone's keys, with links, forms and soft keys going back to the widget's script.
 */
public class HtmlTest {

	/**
	 * Base URL of the echo server, set once by serveEcho before any test runs; tests append a path
	 * to it as a form action.
	 */
	static String echo;
	private DashboardCanvas app;
	/**
	 * w is the widget built by the current test; previous is the widget that was selected before
	 * show replaced it, put back after the test.
	 */
	private Widget w, previous;
	/**
	 * Soft keys the canvas had before the page opened, so tests can check that the page swapped
	 * them and that closing put the same object back.
	 */
	private CommandBar keysBefore;

	/** Answers "METHOD path query-or-body", the way a form's action gets it. */
	@BeforeClass
	public static void serveEcho() throws Exception {
		// Port 0 lets the system choose a free port, read back below into echo.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", (HttpExchange ex) -> {
			Scanner in = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
			// A GET sends its fields in the raw query and anything else in the body; the \A
			// delimiter makes one next() read the whole body, and an empty body gives an empty
			// string. A GET to /get with k=v is answered "GET /get k=v".
			String sent = "GET".equals(ex.getRequestMethod()) ? ex.getRequestURI().getRawQuery() : in.hasNext() ? in.next() : "";
			byte[] body = (ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + sent).getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		echo = "http://localhost:" + server.getAddress().getPort();
	}

	@After
	public void closeAndForget() {
		// The overlay is shared by all tests, so a page still open when a test ends is closed here
		// before the next test shows its own.
		if (DashboardCanvas.overlay.canvas != null)
			DashboardCanvas.overlay.close();
		// Relies on app and w having been set by show.
		app.selectedWidget = previous;
		w.onInit();
	}

	/** A widget whose script shows the page as a widget script does: data, then visible. */
	private BrowserPage show(String html, String script) throws Exception {
		// Emulator.start launches the program only on its first call and otherwise just waits
		// until the dashboard is idle and current again.
		app = Emulator.start();
		workerParked();
		keysBefore = app.softKeys;
		w = new Widget(app);
		// The script logs any link's href into the log element and shows a page by setting data
		// before visible; the test's own script is appended so it can add handlers or run
		// statements of its own.
		String xml = "<widget name=\"h\"><html name=\"page\" title=\"Page\"/><elem name=\"log\"/><script><![CDATA[\n"
				+ "function onLinkPressed(href)\n  log.href = href\nendfunction\n"
				+ "function show(doc)\n  page.data = doc\n  page.visible = \"true\"\nendfunction\n" + script
				+ "]]></script></widget>";
		w.parseWidget("h/main.xml", new ByteArrayInputStream(xml.getBytes("UTF-8")), false);
		previous = app.selectedWidget;
		// The widget is selected before show runs, so the page belongs to it; closing the page
		// then closes this widget, as the first test checks.
		app.selectedWidget = w;
		call("show", html);
		// Every widget's page uses the one overlay, so this is the same object in every test.
		return DashboardCanvas.overlay;
	}

	/** ImageCache's worker misses a request queued while it goes idle: wait until it has parked. */
	private static void workerParked() throws Exception {
		Emulator.waitFor(() -> ImageCache.gcPending);
	}

	private void call(String function, String arg) {
		// The script engine takes its arguments as a Vector, here holding a single string.
		Vector args = new Vector();
		args.addElement(arg);
		w.scripts.callFunction(function, args);
	}

	private Object log(String name) {
		// Reads what the script wrote on log, such as href or body; null until the script sets it.
		return w.getChildByName("log").readAttribute(name);
	}

	private void key(int gameAction) {
		// Game actions are mapped to the device's key codes first, so the test presses whichever
		// key the emulated device binds to DOWN, FIRE and so on.
		app.keyPressed(app.getKeyCode(gameAction));
	}

	@Test
	public void scriptShowsThePageAndBackBringsTheDashboardKeysBack() throws Exception {
		BrowserPage p = show("<p>Hello <b>world</b></p>", "");
		assertSame(app, p.canvas);
		assertEquals("Page", p.pageTitle);
		assertTrue(w.getChildByName("page").visible);
		assertNotSame(keysBefore, app.softKeys);
		assertEquals(Localizer.getLine(2), app.softKeys.leftCommand.getLabel());
		// A short page has nothing to scroll, so DOWN leaves the offset at 0.
		key(Canvas.DOWN);
		assertEquals(0, p.htmlRender.scrollOffset);
		// Calling show again while the page is open re-renders it in place, now with a single
		// link.
		call("show", "<p><a href=\"x\">new</a></p>");
		assertEquals(1, p.htmlRender.selectables.size());
		Vector opened = new Vector();
		opened.addElement(w);
		// The header's title follows onWidgetOpening, which lets the test see below that closing
		// the page also closed the widget.
		DashboardCanvas.headerWidget.scripts.callFunction("onWidgetOpening", opened);
		UiElement title = DashboardCanvas.headerWidget.getChildByName("title");
		assertEquals(w.name, title.readAttribute("data"));
		// On a page without its own commands, key code -7 closes it: the canvas detaches, the
		// dashboard's soft keys return and the element reports not visible.
		app.keyPressed(-7);
		assertNull(p.canvas);
		// closing the page closes the widget: the header hears onWidgetClosing
		assertFalse(w.name.equals(title.readAttribute("data")));
		assertSame(keysBefore, app.softKeys);
		assertFalse(w.getChildByName("page").visible);
		call("show", "<p>again</p>");
		assertSame(app, p.canvas);
		// KEY_POUND closes a reopened page as well.
		app.keyPressed(Canvas.KEY_POUND);
		assertNull(p.canvas);
	}

	/**
	 * Paints the page off screen and reads the pixel three columns right of the render area, the
	 * column the test treats as the scrollbar; the mask drops the alpha byte getRGB includes.
	 */
	private static int scrollbarPixel(BrowserPage p, int y) {
		Image img = Image.createImage(DashboardCanvas.screenWidth, DashboardCanvas.screenHeight);
		p.paint(img.getGraphics());
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, p.htmlRender.x + p.htmlRender.width + 3, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void arrowsMoveBetweenLinksAndInputsAndScrollALongPageWithinItsBounds() throws Exception {
		// Sixty plain lines make the content taller than the render area, so scrolling is needed.
		StringBuffer lines = new StringBuffer();
		for (int i = 0; i < 60; i++)
			lines.append("<p>line " + i + "</p>");
		BrowserPage p = show("<p><a href=\"a\">A</a> <input type=\"text\" name=\"t\"/></p>" + lines
				+ "<p><a href=\"z\">Z</a></p>", "");
		HtmlRenderer r = p.htmlRender;
		assertEquals(DashboardCanvas.screenHeight - DashboardCanvas.footerHeight, r.y + r.height);
		// The first DOWN only focuses the first link without scrolling.
		key(Canvas.DOWN);
		assertEquals(0, r.focusIndex);
		key(Canvas.DOWN);
		assertEquals(1, r.focusIndex);
		assertEquals(0, r.scrollOffset);
		assertEquals(0x0066FF, scrollbarPixel(p, r.y + 2));
		int last = 0;
		// Moving toward the last link scrolls down, so the offset can only fall; the 100-press cap
		// ends the loop if focus never reaches the link.
		for (int i = 0; i < 100 && r.focusIndex != 2; i++) {
			key(Canvas.DOWN);
			assertTrue(r.scrollOffset <= last);
			last = r.scrollOffset;
		}
		assertEquals(2, r.focusIndex);
		key(Canvas.DOWN);
		key(Canvas.DOWN);
		// Past the last selectable, DOWN scrolls to the end, where the offset is height -
		// contentHeight: a 200-pixel area over 1000 pixels of content stops at -800.
		assertEquals(r.height - r.contentHeight, r.scrollOffset);
		assertEquals(0x0066FF, scrollbarPixel(p, r.y + r.height - 5));
		for (int i = 0; i < 100 && r.focusIndex != 0; i++)
			key(Canvas.UP);
		assertEquals(0, r.focusIndex);
		// UP from the first link scrolls back to the top, where the offset stops at 0.
		key(Canvas.UP);
		assertEquals(0, r.scrollOffset);
	}

	@Test
	public void linkCallsOnLinkPressedWithARootRelativeHrefJoinedToTheBase() throws Exception {
		// The anchor without href is not selectable, so two selectables are counted; initUrl sets
		// the base that links are joined to.
		BrowserPage p = show("<p><a>no href</a> <a href=\"/p/q\">rel</a> <a href=\"http://o/x\" type=\"PlatformRequest\">out</a></p>",
				"function base()\n  page.initUrl(\"http://h/x/\")\nendfunction\nbase()\n");
		assertEquals(2, p.htmlRender.selectables.size());
		assertEquals(13, ((Request) p.htmlRender.selectables.elementAt(1)).getKind());
		key(Canvas.DOWN);
		key(Canvas.FIRE);
		assertEquals("http://h/x/p/q", log("href"));
	}

	private void typeInto(String text) throws Exception {
		// FIRE on a text input opens a TextBox on the display asynchronously, hence the wait.
		Emulator.waitFor(() -> UiHelper.display.getCurrent() instanceof TextBox);
		TextBox box = (TextBox) UiHelper.display.getCurrent();
		box.setString(text);
		// The box's commands are read through reflection, and its OK command is handed to the
		// renderer as if it had been pressed.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Vector all = (Vector) commands.invoke(box);
		for (int i = 0; i < all.size(); i++)
			if (((Command) all.elementAt(i)).getCommandType() == Command.OK)
				DashboardCanvas.overlay.htmlRender.commandAction((Command) all.elementAt(i), box);
		Emulator.waitFor(() -> UiHelper.display.getCurrent() == app);
	}

	@Test
	public void filledFormIsCollectedOnSubmitAndGivenToOnSubmit() throws Exception {
		show("<form action=\"/send\"><input type=\"text\" name=\"who\" value=\"x\"/>"
				+ "<input type=\"radio\" name=\"c\" value=\"red\"/><input type=\"radio\" name=\"c\" value=\"green\"/>"
				+ "<input type=\"checkbox\" name=\"news\" value=\"yes\"/><input type=\"checkbox\" name=\"ads\"/>"
				+ "<input type=\"hidden\" name=\"h\" value=\"1\"/><input type=\"submit\" name=\"go\" value=\"Send\"/>"
				+ "<select name=\"size\"><option value=\"S\">S</option><option value=\"L\" selected=\"selected\">L</option></select></form>",
				"function onSubmit(body)\n  log.body = body\n  log.c = page.getSelectedValueByName(\"c\")\n"
						+ "  log.news = page.isCheckedByName(\"news\")\n  log.who = page.getValueByName(\"who\")\nendfunction\n");
		// With none marked checked, the first radio of a group starts checked.
		assertEquals("red", DashboardCanvas.overlay.getCheckedValueByName("c"));
		// Focus follows the source order: text, two radios, two checkboxes, submit, select, with
		// the hidden input skipped; these presses type the name, check green, tick news and press
		// submit.
		key(Canvas.DOWN);
		key(Canvas.FIRE);
		typeInto("Ann B");
		key(Canvas.DOWN);
		key(Canvas.DOWN);
		key(Canvas.FIRE);
		key(Canvas.DOWN);
		key(Canvas.FIRE);
		key(Canvas.DOWN);
		key(Canvas.DOWN);
		key(Canvas.FIRE);
		// Fields are joined as action?name=value&..., with the space percent-encoded, the unticked
		// ads left out, hidden h included, and the pressed submit's go=Send last after the select.
		assertEquals("/send?who=Ann%20B&c=green&news=yes&h=1&size=L&go=Send", log("body"));
		assertEquals("green", log("c"));
		// Values reach the script as strings, so the ticked checkbox reads "true".
		assertEquals("true", log("news"));
		assertEquals("Ann B", log("who"));
	}

	@Test
	public void formWithoutOnSubmitGoesThroughXMLHttpRequestToOnUrlFetched() throws Exception {
		show("<form action=\"" + echo + "/post\" method=\"post\"><input type=\"text\" name=\"q\" value=\"a\"/>"
				+ "<input type=\"submit\" value=\"P\"/></form><form action=\"" + echo + "/get\">"
				+ "<input type=\"hidden\" name=\"k\" value=\"v\"/><input type=\"submit\" value=\"G\"/></form>",
				"function onUrlFetched(id, content, code)\n  if id == page.submitId() then\n"
						+ "    log.got = content + \" \" + code\n  endif\nendfunction\n");
		// Two DOWNs reach the first form's submit button after its text input.
		key(Canvas.DOWN);
		key(Canvas.DOWN);
		key(Canvas.FIRE);
		Emulator.waitFor(() -> log("got") != null);
		// The echo reply shows the POST body q=a, followed by the status code the script appends.
		assertEquals("POST /post q=a 200", log("got"));
		// Clearing got lets the second reply be told apart from the first.
		w.getChildByName("log").applyAttribute("got", "");
		workerParked();
		// One more DOWN reaches the second form's submit, since its hidden field takes no focus.
		key(Canvas.DOWN);
		key(Canvas.FIRE);
		Emulator.waitFor(() -> !"".equals(log("got")));
		// Without a method the form is sent as a GET with its fields in the query.
		assertEquals("GET /get k=v 200", log("got"));
	}

	@Test
	public void runsAreSpacedOnlyWhereTheSourceHasWhiteSpace() throws Exception {
		BrowserPage p = show("<p>Prices in <b>EUR</b>.<b>x</b> <i>y</i></p>", "");
		// The laid-out text boxes are private, so reflection reads them.
		java.lang.reflect.Field f = HtmlRenderer.class.getDeclaredField("boxes");
		f.setAccessible(true);
		Vector boxes = (Vector) f.get(p.htmlRender);
		String[] texts = { "Prices in", "EUR", ".", "x", "y" };
		// spaced[i] says whether a gap separates box i from box i+1: "in <b>EUR" has one,
		// "EUR</b>." and ".<b>x" have none, "</b> <i>" has one.
		boolean[] spaced = { true, false, false, true };
		assertEquals(texts.length, boxes.size());
		for (int i = 0; i < texts.length; i++)
			assertEquals(texts[i], ((HtmlRenderer.Box) boxes.elementAt(i)).text);
		for (int i = 0; i < spaced.length; i++) {
			HtmlRenderer.Box a = (HtmlRenderer.Box) boxes.elementAt(i), b = (HtmlRenderer.Box) boxes.elementAt(i + 1);
			// A gap means the next box starts to the right of where the previous one ends.
			assertEquals(texts[i + 1], spaced[i], b.x > a.x + a.w);
		}
	}

	@Test
	public void pageSoftKeysGoToTheScriptAndAnExitKeyCloses() throws Exception {
		// A div with id command supplies the soft keys instead of selectable links, so the body
		// has no selectables.
		BrowserPage p = show("<div id=\"command\"><a type=\"OK\" href=\"ok\">Go</a><a type=\"BACK\" href=\"exit\">Close</a></div>"
				+ "<p>text</p>", "");
		assertEquals(0, p.htmlRender.selectables.size());
		assertEquals("Go", app.softKeys.leftCommand.getLabel());
		// -7 runs the OK link and logs its href, while -6 runs the BACK link, whose href exit
		// closes the page.
		app.keyPressed(-7);
		assertEquals("ok", log("href"));
		app.keyPressed(-6);
		assertNull(p.canvas);
	}

	@Test
	public void aPageWithoutCommandsAfterOneWhoseOkKeyExitsGetsTheExitKey() throws Exception {
		BrowserPage p = show("<div id=\"command\"><a type=\"OK\" href=\"exit\">Done</a></div><p>a</p>", "");
		// A single OK command leaves the right command empty.
		assertNull(p.rightCommand);
		// The next page has no command div; after the earlier OK link exited, -7 on it closes the
		// page.
		call("show", "<p>b</p>");
		app.keyPressed(-7);
		assertNull(p.canvas);
	}

	@Test
	public void scriptClearsTheIconWithNull() throws Exception {
		// A declared but unassigned var passes null into the ico attribute.
		show("<p>a</p>", "function clearIcon()\n  var none\n  page.ico = none\nendfunction\n");
		HtmlElement page = (HtmlElement) w.getChildByName("page");
		page.icon = DashboardCanvas.rssImage;
		w.scripts.callFunction("clearIcon", new Vector());
		assertNull(page.icon);
	}

	@Test
	public void imagesLoadThroughTheImageProxyAndAFailedOneShowsTheUnavailableImage() throws Exception {
		// One image is served by the emulator's own server; the other points at port 1 on
		// localhost, where the fetch is expected to fail.
		String logo = Emulator.server + "/php/widgets/w/web/logo.png", none = "http://localhost:1/none.png";
		final BrowserPage p = show("<p><img src=\"" + logo + "\"/><img src=\"" + none + "\"/></p>", "");
		// Images are keyed by their URL prefixed with the image proxy address.
		final String k1 = DashboardCanvas.imageProxyUrl + logo, k2 = DashboardCanvas.imageProxyUrl + none;
		assertEquals(2, p.imageMap.size());
		// Each entry holds the wait image until its fetch finishes.
		Emulator.waitFor(() -> p.imageMap.get(k1) != BrowserPage.waitImage && p.imageMap.get(k2) != BrowserPage.waitImage);
		assertEquals(64, ((Image) p.imageMap.get(k1)).getWidth());
		assertSame(DashboardCanvas.unavailableImage, p.imageMap.get(k2));
	}

	@Test
	public void radioGroupsKeepOneCheckedOutsideAFormToo() throws Exception {
		BrowserPage p = show("<input type=\"radio\" name=\"a\" value=\"1\"/><input type=\"radio\" name=\"a\" value=\"2\" checked=\"checked\"/>"
				+ "<input type=\"radio\" name=\"a\" value=\"3\" checked=\"checked\"/><input type=\"radio\" name=\"b\" value=\"x\"/>", "");
		// Radios outside a form are still selectable, one each.
		assertEquals(4, p.htmlRender.selectables.size());
		// When several radios in a group are marked checked, the last one wins, 3 rather than 2;
		// group b has a single radio with none marked, so it gets x.
		assertEquals("3", p.getCheckedValueByName("a"));
		assertEquals("x", p.getCheckedValueByName("b"));
		// isCheckedByName answers for the first input named a, which is not checked.
		assertEquals("false", p.isCheckedByName("a"));
		// DOWN focuses radio 1 and FIRE checks it, unchecking 3; the second FIRE leaves it
		// checked.
		key(Canvas.DOWN);
		key(Canvas.FIRE);
		key(Canvas.FIRE);
		assertEquals("1", p.getCheckedValueByName("a"));
		assertEquals("true", p.isCheckedByName("a"));
		// An unknown id gives the string "null", not a null value.
		assertEquals("null", p.isCheckedById("none"));
	}
}
