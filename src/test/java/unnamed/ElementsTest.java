/*
 * JUnit tests for the kinds of element a widget document can hold. Each test parses XML into a
 * Widget and checks the result through fields, painted pixels or script calls. parse wraps a body
 * in a 48x48 root, sets the w/planner/ base path so relative sources resolve there, parses it and
 * calls onReady; it also stores the emulated canvas in the shared static app. paint draws an
 * element at 0,0 on a new image and masks off alpha, so pixels compare as 0xRRGGBB, and count
 * tallies one colour. Some tests instead start the full dashboard and drive its real widgets by
 * keys.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The widget element kinds (Widget.createElement) from their tags to what they draw and do. */
public class ElementsTest {

	/**
	 * Set by each parse call and read by tests that need the canvas, such as its settings store or
	 * key codes.
	 */
	static DashboardCanvas app;

	/** A widget document parsed as Widget.loadFinished does, with its files under w/planner/. */
	static Widget parse(String body) throws Exception {
		app = Emulator.start();
		Widget w = new Widget(app);
		w.basePath = "w/planner/";
		// The body goes inside a root element named t with a fixed size of 48 by 48.
		String doc = "<widget name=\"t\" width=\"48\" height=\"48\">" + body + "</widget>";
		w.parseWidget("w/planner/t.xml", new ByteArrayInputStream(doc.getBytes("UTF-8")), false);
		w.onReady();
		return w;
	}

	static UiElement child(FocusGroup g, String name) {
		return g.getChildByName(name);
	}

	/** Paints an element on a white image and returns its pixels as 0xRRGGBB. */
	static int[] paint(UiElement e, int w, int h) {
		Image img = Image.createImage(w, h);
		// A new mutable image starts white, so untouched pixels read 0xffffff.
		e.paint(img.getGraphics(), 0, 0);
		int[] px = new int[w * h];
		img.getRGB(px, 0, w, 0, 0, w, h);
		for (int i = 0; i < px.length; i++)
			px[i] &= 0xffffff;
		return px;
	}

	static int count(int[] px, int rgb) {
		int n = 0;
		for (int i = 0; i < px.length; i++)
			if (px[i] == rgb)
				n++;
		return n;
	}

	static void waitLoaded(final ImageElement e) throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return e.image != null && e.context.pendingLoads == 0;
			}
		});
	}

	/**
	 * Builds the argument vector for a script-callable function, two integers plus an optional
	 * third value, and runs f on the element through lookup. For example, call(grid, "getCell", 1,
	 * 1, null) passes [1, 1].
	 */
	static Object call(UiElement e, String f, int a, int b, Object c) throws Exception {
		Vector v = new Vector();
		v.addElement(new Integer(a));
		v.addElement(new Integer(b));
		if (c != null)
			v.addElement(c);
		return e.lookup(f, v);
	}

	@Test
	public void textIsTranslatedSizedStyledWrappedAndShadowed() throws Exception {
		Widget w = parse("<text name=\"a\" x=\"80\" width=\"60\" height=\"90\" size=\"large\" style=\"bold,underline\""
				+ " align=\"right,vcenter\" color=\"#0000ff\" shadowColor=\"#ff0000\" data=\"planner_hint\"/>");
		TextWidget a = (TextWidget) child(w, "a");
		// data names a localisation key, and readAttribute returns its translated text.
		assertEquals("Select a day to change its note", a.readAttribute("data"));
		assertEquals(Font.SIZE_LARGE, a.font.getSize());
		assertEquals(Font.STYLE_BOLD | Font.STYLE_UNDERLINED, a.font.getStyle());
		assertEquals(Graphics.RIGHT, a.align & (Graphics.RIGHT | Graphics.VCENTER)); // no VCENTER for text
		// At 60 pixels wide the text needs more than two lines, and each line must be narrower
		// than 60.
		int[] px = paint(a, 90, 120);
		assertTrue(a.lines.length > 2);
		for (int i = 0; i < a.lines.length; i++)
			assertTrue(a.lines[i], a.font.stringWidth(a.lines[i]) < 60);
		assertTrue(count(px, 0x0000ff) > 0 && count(px, 0xff0000) > 0);
		assertEquals(0, count(new int[] { px[85] }, 0x0000ff)); // right-aligned at x 80
	}

	@Test
	public void textWithAFontAttributeIsDrawnWithTheBitmapFontInAnyColour() throws Exception {
		Widget w = parse("<text name=\"b\" color=\"#000000\" data=\"Hi\"/>");
		final TextWidget b = (TextWidget) child(w, "b");
		paint(b, 40, 20);
		b.applyAttribute("font", "font.bin"); // as a script sets it: found beside the widget, re-wrapped
		// Setting a font clears the wrapped lines, so they are rebuilt with it.
		assertNull(b.lines);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return b.customFont.isLoaded();
			}
		});
		// The relative font name resolves against the widget's base path, and getFont returns the
		// very same object the element holds.
		assertSame(BitmapFont.getFont("w/planner/font.bin"), b.customFont);
		int black = count(paint(b, 40, 20), 0);
		assertEquals(13, b.getTextHeight());
		assertTrue(black > 10);
		// Other colours are tinted glyph by glyph: the glyph pixels take the colour, not the cell.
		b.applyAttribute("color", "#ff0000");
		// Red must cover exactly as many pixels as black did, so only glyph pixels are recoloured.
		assertEquals(black, count(paint(b, 40, 20), 0xff0000));
	}

	@Test
	public void imagesLoadThroughTheCacheInTheirModesReloadAndSlideIn() throws Exception {
		Widget w = parse("<img name=\"p\" src=\"anim.png\" align=\"hcenter\"/><img name=\"r\" mode=\"resize\" width=\"16\""
				+ " height=\"8\" src=\"anim.png\"/><img name=\"t\" mode=\"repeat\" width=\"200\" height=\"40\" src=\"anim.png\"/>");
		ImageElement p = (ImageElement) child(w, "p"), r = (ImageElement) child(w, "r"), t = (ImageElement) child(w, "t");
		waitLoaded(p);
		waitLoaded(r);
		waitLoaded(t);
		// p gives no width, so it takes the width of its image, 128.
		assertEquals(128, p.width);
		assertEquals(Graphics.HCENTER | Graphics.TOP, p.align);
		// Mode resize scales the image to its 16 by 8 size when painted.
		paint(r, 20, 10);
		assertEquals(16, r.cachedImage.getWidth());
		int[] px = paint(t, 200, 40);
		// At least 1000 of the 8000 pixels must be drawn, not left white.
		assertTrue(count(px, 0xffffff) < 200 * 40 - 1000);
		// Tiles are 128 wide and 32 high, so pixel (x+128, y) equals pixel (x, y mod 32). For
		// example, y 35 and x 10 compare index 35*200+138 with index 3*200+10.
		for (int y = 0; y < 40; y++)
			for (int x = 0; x < 72; x++) // tiles repeat to the right and below
				assertEquals(px[y % 32 * 200 + x], px[y * 200 + x + 128]);

		// reload makes the image load again rather than share the cached one. transition makes it
		// slide in, and a leading slash loads from the jar.
		Widget w2 = parse("<img name=\"p\" reload=\"true\" src=\"anim.png\"/><img name=\"s\" transition=\"left\" src=\"anim.png\"/>"
				+ "<image name=\"j\" src=\"/wait.png\"/>");
		ImageElement q = (ImageElement) child(w2, "p");
		waitLoaded((ImageElement) child(w2, "j")); // from the jar
		final ImageElement s = (ImageElement) child(w2, "s");
		waitLoaded(q);
		assertNotSame(p.image, q.image); // downloaded again
		assertNull(s.image); // slides in over 2.5 s
		assertNotNull(s.nextImage);
		assertTrue(s.fadeAlpha > 0);
		// The slide has ended when the image is set, nextImage is cleared and the fade thread is
		// gone.
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return s.image != null && s.nextImage == null && s.fadeThread == null;
			}
		});
	}

	@Test
	public void animationsAdvanceTheirFramesOnTheirTimer() throws Exception {
		// listenerCount is static; its starting value lets the test check that m adds one listener
		// and that onInit removes it.
		int listeners = RefreshThread.listenerCount;
		// a has a 1 ms timer and starts at frame 1; m has a 1200 timer and no numAnim.
		Widget w = parse("<anim name=\"a\" nbAnim=\"4\" numAnim=\"1\" timer=\"1\" visible=\"true\" src=\"anim.png\"/>"
				+ "<anim name=\"m\" nbAnim=\"4\" timer=\"1200\" visible=\"true\" src=\"anim.png\"/>");
		final AnimatedElement a = (AnimatedElement) child(w, "a"), m = (AnimatedElement) child(w, "m");
		waitLoaded(a);
		int[] px = paint(a, 40, 40), src = new int[32 * 32];
		// Frame n is the 32x32 region at x 32*(n mod 4) of the strip, and its centre colour must
		// appear in the painted element.
		a.image.getRGB(src, 0, 32, 32 * (a.frameIndex % 4), 0, 32, 32);
		assertTrue(count(px, src[16 * 32 + 16] & 0xffffff) > 0);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return a.frameIndex > 3;
			}
		});
		assertEquals(listeners + 1, RefreshThread.listenerCount); // the minute ticks drive m
		// The first tick shows frame 0 on m, and the next tick moves it to 1.
		m.tick();
		assertEquals(0, m.frameIndex);
		m.tick();
		assertEquals(1, m.frameIndex);
		w.onInit();
		assertEquals(listeners, RefreshThread.listenerCount);
	}

	@Test
	public void polygonsAreRotatedClockwiseAboutTheirCentre() throws Exception {
		// Points -3,0 3,0 0,14 about the centre 20,20 form a thin red triangle with a blue border.
		// Positive y offsets point up, so the tip is at y 6 and row 10, column 20 lies inside it.
		Widget w = parse("<poly name=\"h\" cx=\"20\" cy=\"20\" color=\"#ff0000\" borderColor=\"0x0000ff\" poly=\"-3,0,3,0,0,14\"/>");
		UiElement h = child(w, "h");
		int[] up = paint(h, 40, 40);
		// At angle 270 the triangle points right: column 30 on the centre row is red, and the
		// pixel above the centre turns white.
		h.applyAttribute("angle", new Integer(270));
		int[] right = paint(h, 40, 40);
		assertEquals(0xff0000, up[10 * 40 + 20]);
		assertEquals(0xffffff, right[10 * 40 + 20]);
		assertEquals(0xff0000, right[20 * 40 + 30]);
		assertTrue(count(right, 0x0000ff) > 0);
	}

	@Test
	public void adSlotsShowTheirImageOrAPlaceholder() throws Exception {
		Widget w = parse("<adElem name=\"e\" width=\"40\" height=\"20\"/><adElem name=\"f\" src=\"/w/news/ad.png\"/>");
		// e has no source, so its placeholder is drawn: red at the corner and black at x 3, y 10.
		int[] px = paint(child(w, "e"), 40, 20);
		assertEquals(0xff0000, px[0]);
		assertEquals(0, px[10 * 40 + 3]);
		ImageElement f = (ImageElement) child(w, "f");
		waitLoaded(f);
		int[] src = new int[48 * 10];
		f.image.getRGB(src, 0, 48, 0, 0, 48, 10);
		// The painted pixel must match the loaded image's pixel at the same place.
		assertEquals(src[5 * 48 + 3] & 0xffffff, paint(f, 48, 10)[5 * 48 + 3]);
	}

	@Test
	public void plannerViewOpensWithTheWidgetNavigatesCellsAndEditsANote() throws Exception {
		// Uses the full dashboard and its planner widget, not a parsed document.
		final DashboardCanvas app = Emulator.start();
		final Widget planner = app.findWidgetByName("planner");
		app.selectWidget(planner);
		app.handleKey(app.getKeyCode(Canvas.FIRE));
		FullScreenPanel week = planner.activeView;
		assertSame(week, app.activeElement);
		assertTrue(week.visible);
		// The 170-pixel-wide week view is centred horizontally.
		assertEquals((DashboardCanvas.screenWidth - 170) / 2, week.left);
		assertTrue(((String) week.readAttribute("heading.data")).startsWith("This week "));
		final TableView grid = (TableView) child(week, "grid");
		assertSame(grid, week.activeChild);
		// DOWN and RIGHT move the grid cursor to column 1, row 1.
		app.handleKey(app.getKeyCode(Canvas.DOWN));
		app.handleKey(app.getKeyCode(Canvas.RIGHT));
		assertEquals("Gym", call(grid, "getCell", 1, 1, null));
		app.handleKey(app.getKeyCode(Canvas.FIRE)); // onCellSelected(1, 1) opens the note's text box
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return UiHelper.display.getCurrent() instanceof TextBox;
			}
		});
		TextBox box = (TextBox) UiHelper.display.getCurrent();
		assertEquals("Note", box.getTitle());
		// The note box accepts at most 40 characters.
		assertEquals(40, box.getMaxSize());
		box.setString("Swim");
		// OK on the text box writes its text into the cell.
		app.commandAction(new Command("OK", Command.OK, 1), box);
		assertEquals("Swim", call(grid, "getCell", 1, 1, null));
		app.handleKey(Canvas.KEY_POUND); // Back
		assertNull(app.activeElement);
		assertFalse(week.visible);
		// The cell is put back to Gym, so the shared planner starts the same in every test.
		call(grid, "setCell", 1, 1, "Gym");
	}

	@Test
	public void viewsAreCentredByTheirSizeOrCoverTheScreen() throws Exception {
		// A width of 50% is half the screen, and the view is centred in the grid area's height.
		// Mode full covers the whole grid area from 0,0.
		Widget w = parse("<view name=\"c\" width=\"50%\" height=\"40\"/><view name=\"f\" mode=\"full\"/>");
		UiElement c = child(w, "c"), f = child(w, "f");
		// The first view becomes the widget's active view, and it starts hidden.
		assertSame(c, w.activeView);
		assertEquals(DashboardCanvas.screenWidth / 2, c.width);
		assertEquals((DashboardCanvas.screenWidth - c.width) / 2, c.left);
		assertEquals((DashboardCanvas.gridHeight - 40) / 2, c.top);
		assertFalse(c.visible);
		assertEquals(0, f.left + f.top);
		assertEquals(DashboardCanvas.screenWidth, f.width);
		assertEquals(DashboardCanvas.gridHeight, f.height);
	}

	@Test
	public void tableCellsTakeTextImagesColoursAlignmentFontsAndKeys() throws Exception {
		Widget w = parse("<table name=\"g\" width=\"80\" height=\"80\" cols=\"2\" rows=\"2\" selectableCells=\"true\"/>"
				+ "<text name=\"out\" data=\"\"/><script><![CDATA[\nfunction onCellSelected(c, r)\n  out.data = c + \",\" + r\n"
				+ "endfunction\ng.setCell(0, 0, \"one two three four\")\ng.setCellColor(0, 0, \"#ff0000\")\n"
				+ "g.setCellFontSize(0, 0, \"large\")\ng.setCellAlign(1, 0, \"right\")\ng.setCellFontStyle(1, 0, \"bold\")\ng.setCellImage(1, 1, \"anim.png\")\n"
				+ "g.setRowProperties(1, 25, \"#00ff00\", \"hcenter\", \"italic\", \"large\")\n]]></script>");
		final TableView g = (TableView) child(w, "g");
		assertEquals("one two three four", call(g, "getCell", 0, 0, null));
		// cells holds wrapped line arrays for text and Image objects for images, indexed
		// [column][row], as the other arrays are.
		String[] lines = (String[]) g.cells[0][0];
		assertTrue(lines.length > 1);
		for (int i = 0; i < lines.length; i++) // re-wrapped for its new font
			assertTrue(lines[i], g.cellFonts[0][0].stringWidth(lines[i]) <= 40);
		assertEquals(0xff0000, g.cellColors[0][0]);
		assertEquals(Graphics.RIGHT | Graphics.TOP, g.cellAligns[1][0]);
		assertTrue(g.cellFonts[1][0].isBold());
		// setRowProperties(1, 25, ...) sets the height, colour, alignment, style and size for the
		// cells of row 1.
		assertEquals(25, g.rowHeights[1]);
		assertEquals(0x00ff00, g.cellColors[0][1]);
		assertEquals(Graphics.HCENTER | Graphics.TOP, g.cellAligns[1][1]);
		assertEquals(Font.SIZE_LARGE, g.cellFonts[0][1].getSize());
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return g.cells[1][1] instanceof Image && g.context.pendingLoads == 0;
			}
		});
		assertTrue(count(paint(g, 80, 80), 0xff0000) > 0);
		// focusIndex -1 followed by moveFocus(1, true) restarts the search for the first focusable
		// child.
		w.focusIndex = -1;
		w.moveFocus(1, true);
		assertFalse(w.activeChild == g); // a table takes keys only when selectable
		g.selectable = true;
		w.focusIndex = -1;
		w.moveFocus(1, true);
		assertSame(g, w.activeChild);
		// Starting at 0,0: DOWN goes to row 1 and RIGHT to column 1. A second RIGHT wraps to
		// column 0, and LEFT wraps back to 1. FIRE then selects 1,1, and onCellSelected writes
		// "1,1" into out.
		g.onKey(app.getKeyCode(Canvas.DOWN));
		g.onKey(app.getKeyCode(Canvas.RIGHT));
		g.onKey(app.getKeyCode(Canvas.RIGHT)); // wraps to column 0
		g.onKey(app.getKeyCode(Canvas.LEFT));
		g.onKey(app.getKeyCode(Canvas.FIRE));
		assertEquals("1,1", child(w, "out").readAttribute("data"));
	}

	@Test
	public void tablesWaitingOnOneImageEachFillTheirOwnCells() throws Exception {
		final Widget w = parse("<table name=\"a\" width=\"40\" height=\"40\" cols=\"2\" rows=\"2\"/>"
				+ "<table name=\"b\" width=\"40\" height=\"40\" cols=\"2\" rows=\"2\"/>");
		TableView a = (TableView) child(w, "a"), b = (TableView) child(w, "b");
		synchronized (ImageCache.class) { // the load ends after both tables wait on it
			// The image is requested first, so both tables then wait on the same cache entry.
			ImageCache.get("w/planner/anim.png", true);
			call(a, "setCellImage", 0, 0, "anim.png");
			call(b, "setCellImage", 1, 1, "anim.png");
		}
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return w.pendingLoads == 0;
			}
		});
		assertTrue(a.cells[0][0] instanceof Image);
		assertTrue(b.cells[1][1] instanceof Image);
		// Only the requested cells receive the image.
		assertNull(a.cells[1][1]);
	}

	/**
	 * Reads the choice type from the ChoiceGroup's declared field by reflection.
	 */
	static int choiceType(ChoiceGroup c) throws Exception {
		java.lang.reflect.Field f = ChoiceGroup.class.getDeclaredField("choiceType");
		f.setAccessible(true);
		return f.getInt(c);
	}

	@Test
	public void formFieldsBecomeTheirLcduiItemsAndReportChanges() throws Exception {
		Widget w = parse("<text name=\"out\" data=\"\"/><form name=\"f\" title=\"planner_title\"><text name=\"t\" data=\"t\"/>"
				+ "<input name=\"pw\" type=\"password\" value=\"x\"/><input name=\"ph\" type=\"phoneNumber\"/>"
				+ "<input name=\"n\" type=\"text\" param=\"int\"/><input name=\"l\" type=\"list\" elems=\"a,b\""
				+ " elemsLabel=\"planner_d1,planner_d2\" value=\"b\"/><input name=\"r\" type=\"radio\" elems=\"a,b\" elemsLabel=\"Redder,Red\"/>"
				+ "<input name=\"c\" type=\"checkbox\" elems=\"a,b,c\" value=\"a,c\" help=\"planner_hint\"/>"
				+ "<input name=\"bt\" type=\"button\" value=\"Go\" onClick=\"out.data = &quot;clicked&quot;\"/>"
				+ "<input name=\"lk\" type=\"link\" value=\"Open\"/><input name=\"i\" type=\"info\" value=\"Info\"/>"
				+ "<input name=\"h\" type=\"hidden\" value=\"s\"/><input name=\"s\" type=\"stat\" value=\"3\"/><input name=\"o\"/>"
				+ "</form><script><![CDATA[\nfunction onChanged(n, v)\n  out.data = n + \"=\" + v\nendfunction\n"
				+ "function onPropertyChanged(n, v)\n  log.data = log.data + n + \"=\" + v + \",\"\nendfunction\n]]></script>"
				+ "<text name=\"log\" data=\"\"/>");
		TextBoxField f = (TextBoxField) child(w, "f");
		// PageForm builds an LCDUI form from the form field, with a localised title.
		PageForm form = new PageForm(f);
		assertEquals("This week", form.getTitle());
		assertEquals(11, form.size()); // hidden and stat fields are left out, the help line is added
		assertEquals(TextField.PASSWORD, ((TextField) form.get(0)).getConstraints());
		assertEquals("x", ((TextField) form.get(0)).getString());
		assertEquals(TextField.PHONENUMBER, ((TextField) form.get(1)).getConstraints());
		// param int gives a text input decimal constraints.
		assertEquals(TextField.DECIMAL, ((TextField) form.get(2)).getConstraints());
		ChoiceGroup l = (ChoiceGroup) form.get(3), c = (ChoiceGroup) form.get(5);
		assertEquals(ChoiceGroup.POPUP, choiceType(l));
		// List labels are localised from elemsLabel, and the value b selects the second entry.
		assertEquals("Tuesday", l.getString(l.getSelectedIndex()));
		assertEquals(ChoiceGroup.EXCLUSIVE, choiceType((ChoiceGroup) form.get(4)));
		assertEquals(ChoiceGroup.MULTIPLE, choiceType(c));
		assertTrue(c.isSelected(0) && !c.isSelected(1) && c.isSelected(2));
		assertEquals("Select a day to change its note", ((StringItem) form.get(6)).getText());
		assertEquals("Go\n", ((StringItem) form.get(7)).getText()); // button and link end their line
		assertEquals("Open\n", ((StringItem) form.get(8)).getText());
		assertEquals("Info", ((StringItem) form.get(9)).getText());
		assertEquals(TextField.ANY, ((TextField) form.get(10)).getConstraints());
		UiElement out = child(w, "out");
		l.setSelectedIndex(0, true);
		// itemStateChanged calls onChanged with the field name and the chosen element's value, not
		// its label.
		form.itemStateChanged(l);
		assertEquals("l=a", out.readAttribute("data"));
		ChoiceGroup r = (ChoiceGroup) form.get(4);
		r.setSelectedIndex(1, true);
		form.itemStateChanged(r);
		assertEquals("r=b", out.readAttribute("data")); // "Red", not the "Redder" before it
		assertEquals("Red", w.scripts.machine.evaluateScript("return getListLabel(\"f.r\", \"b\")"));
		// A command named like the button runs the button's onClick code.
		form.commandAction(new Command("bt", Command.ITEM, 1), form.get(7));
		assertEquals("clicked", out.readAttribute("data"));
		form.updateItems(); // OK commits the changed values
		String log = (String) child(w, "log").readAttribute("data");
		// onPropertyChanged fired for l but neither for pw, whose value did not change, nor for
		// the info field.
		assertTrue(log, log.indexOf("l=a,") >= 0 && log.indexOf("pw=") < 0 && log.indexOf("i=") < 0);
		child(f, "o").applyAttribute("visible", "false");
		form.itemStateChanged(r); // hiding a field rebuilds the form without it
		assertEquals(10, form.size());
		form.close();
		assertFalse(f.visible);
	}

	@Test
	public void prefsArePersistedPerWidgetUnlessSaveIsNo() throws Exception {
		Widget w = parse("<prefs><pref name=\"k\" save=\"no\" value=\"1\"/><pref name=\"q\" value=\"2\"/>"
				+ "<pref name=\"s\" type=\"stat\" value=\"3\"/></prefs>");
		FocusGroup prefs = (FocusGroup) child(w, "prefs");
		// Per-widget keys are "#", the widget id and "."; the key for k or s must not exist after
		// parsing.
		String key = "#" + w.widgetId + ".";
		assertNull(app.settingsStore.getString(key + "k", null));
		assertNull(app.settingsStore.getString(key + "s", null));
		// put stores q's value, but k has save="no" and is never stored.
		child(prefs, "q").put("value", "5");
		child(prefs, "k").put("value", "6");
		assertEquals("5", app.settingsStore.getString(key + "q", null));
		assertNull(app.settingsStore.getString(key + "k", null));
		assertTrue(((FormField) child(prefs, "s")).isType("stat"));
		app.clearSettingsFor(w.widgetId);
	}

	@Test
	public void clockPrefsOpenOnKeyZeroAndKeepTheChoice() throws Exception {
		// Uses the full dashboard and its clock widget.
		final DashboardCanvas app = Emulator.start();
		Widget clock = app.findWidgetByName("clock");
		app.selectWidget(clock);
		app.handleKey(Canvas.KEY_NUM0);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return UiHelper.display.getCurrent() instanceof PageForm;
			}
		});
		PageForm form = (PageForm) UiHelper.display.getCurrent();
		ChoiceGroup format = (ChoiceGroup) form.get(0);
		assertEquals("Time format", format.getLabel());
		// The help line appears right after the choice it explains.
		assertEquals("How the digits show the hour", ((StringItem) form.get(1)).getText());
		format.setSelectedIndex(1, true);
		form.itemStateChanged(format);
		// OK commits the choice to the settings store and to the prefs field.
		app.commandAction(new Command("OK", Command.OK, 1), form);
		String key = "#" + clock.widgetId + ".format";
		assertEquals("12", app.settingsStore.getString(key, null));
		assertEquals("12", clock.readAttribute("prefs.format.value"));
		String digits = (String) clock.readAttribute("digits.data");
		// In 12-hour format the hour shown is at most 12.
		assertTrue(digits, Integer.parseInt(digits.substring(0, digits.indexOf(':'))) <= 12);
		((FormField) clock.readAttribute("prefs.format")).put("value", "24");
		// A direct put through the field is stored as well.
		assertEquals("24", app.settingsStore.getString(key, null));
	}

	@Test
	public void styleClassesAndFocusHighlightsInAView() throws Exception {
		// The style named big gives text of class big a large size and right alignment.
		Widget w = parse("<style name=\"big\" size=\"large\" align=\"right\"/><view name=\"v\" width=\"60\" height=\"40\">"
				+ "<elem name=\"e\" x=\"4\" y=\"4\" width=\"10\" height=\"6\" bgColor=\"#00ff00\" selectable=\"true\"/>"
				+ "<text name=\"x\" x=\"50\" y=\"4\" class=\"big\" data=\"x\" selectable=\"true\"/>"
				+ "<text name=\"n\" x=\"4\" y=\"14\" data=\"n\"/><elem name=\"d\" x=\"4\" y=\"24\" selectable=\"true\"/></view>");
		FocusGroup v = w.activeView;
		try {
			TextWidget x = (TextWidget) child(v, "x");
			assertEquals(Font.SIZE_LARGE, x.font.getSize());
			assertEquals(Graphics.RIGHT | Graphics.TOP, x.align);
			v.visible = true;
			v.focusIndex = -1;
			v.moveFocus(1, true); // the first selectable child takes the focus
			assertEquals(0, v.focusIndex);
			v.left = v.top = 0;
			int[] px = paint(v, 60, 40);
			// e's green fill is at x 8, y 6. The 2-pixel focus frame lies at x 2 and 3, just left
			// of e's x of 4.
			assertEquals(0x00ff00, px[6 * 60 + 8]);
			assertEquals(0xff0000, px[6 * 60 + 3]); // 2-px frame in hilightColor
			assertEquals(0xff0000, px[6 * 60 + 2]);
			v.moveFocus(1, true); // down skips x on the same row and n, which is not selectable
			assertEquals(3, v.focusIndex);
			v.moveFocus(1, false);
			assertEquals(0, v.focusIndex); // and wraps around
			v.moveFocus(1, false);
			assertEquals(1, v.focusIndex);
			// A highlight background colour replaces both the focused child's background and its
			// frame colour.
			w.applyAttribute("hilightBgColor", "#0000ff");
			v.moveFocus(-1, false);
			px = paint(v, 60, 40);
			assertEquals(0x0000ff, px[6 * 60 + 8]);
			assertEquals(0x0000ff, px[6 * 60 + 3]);
			v.focusIndex = 2; // a child that is not selectable shows no focus
			assertEquals(0, count(paint(v, 60, 40), 0x0000ff));
			v.onInit(); // emptied as by a reload: a key moves nothing
			assertFalse(v.moveFocus(-1, false));
		} finally {
			// The style element sits in the canvas's shared element list, so it is removed to keep
			// later parses from finding it.
			app.allElements.removeElement(app.findElementByName("big"));
		}
	}

	/**
	 * Builds the argument vector for one or two script arguments.
	 */
	static Vector vec(Object a, Object b) {
		Vector v = new Vector();
		v.addElement(a);
		if (b != null)
			v.addElement(b);
		return v;
	}

	@Test
	public void attributesTakePercentagesColoursAndScriptValues() throws Exception {
		Widget w = parse("<elem name=\"e\" x=\"50%\" y=\"10%\" width=\"25%\" height=\"20\" color=\"#ff0000\""
				+ " bgcolor=\"#00ff00\" borderColor=\"0x0000ff\" visible=\"false\" custom=\"v\" onselected=\"e.height = 7\"/>");
		UiElement e = child(w, "e");
		// Percent x and width scale with the screen width, and percent y with the screen height.
		// For example, on a 240-wide screen x 50% is 120.
		assertEquals(DashboardCanvas.screenWidth / 2, e.left);
		assertEquals(DashboardCanvas.screenHeight / 10, e.top);
		assertEquals(DashboardCanvas.screenWidth / 4, e.width);
		assertEquals(0xff0000, e.color);
		assertEquals(0x00ff00, e.bgColor);
		assertEquals(0x0000ff, e.borderColor);
		// readAttribute returns a colour as "#rrggbb" text, which applyAttribute parses back.
		e.applyAttribute("borderColor", e.readAttribute("color"));
		assertEquals(0xff0000, e.borderColor);
		// An absolute URL is returned unchanged.
		assertEquals("https://h/a.png", e.resolveUrl("https://h/a.png"));
		assertEquals("#ff0000", e.readAttribute("color"));
		assertFalse(e.visible);
		// An unknown attribute is kept, and getAttrValue returns it.
		assertEquals("v", e.lookup("getAttrValue", vec("custom", null)));
		// setAttrValue with 1 makes the element visible.
		e.lookup("setAttrValue", vec("visible", new Integer(1)));
		assertTrue(e.visible);
		e.onSelected(true); // FIRE on a focused element runs its onselected code
		assertEquals(7, e.height);
	}

	@Test
	public void textWrapsAtSpacesAndLineEndsWithinItsHeight() throws Exception {
		Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// The width fits "aaaa bbbb" plus one pixel. With room for three lines, the words and the
		// newline split the text into three lines. With room for one, the rest is cut and the line
		// ends in "...".
		int w = f.stringWidth("aaaa bbbb") + 1, h = f.getHeight();
		assertArrayEquals(new String[] { "aaaa bbbb", "cccc", "dd" }, TextWidget.wrapText("aaaa bbbb cccc\ndd", w, 3 * h, f));
		String[] cut = TextWidget.wrapText("aaaa bbbb cccc dddd", w, h, f);
		assertEquals(1, cut.length);
		assertTrue(cut[0], cut[0].endsWith("..."));
		// sizeCode maps a pixel height equal to the large font's to SIZE_LARGE, and the name
		// Medium to SIZE_MEDIUM.
		assertEquals(Font.SIZE_LARGE, TextWidget.sizeCode(0, new Integer(Font.getFont(0, 0, Font.SIZE_LARGE).getHeight())));
		assertEquals(Font.SIZE_MEDIUM, TextWidget.sizeCode(0, "Medium"));
	}

	@Test
	public void selectingAWidgetShakesItAndLoadsShowTheBusySprite() throws Exception {
		final DashboardCanvas app = Emulator.start();
		Widget clock = app.findWidgetByName("clock"), news = app.findWidgetByName("news");
		app.selectWidget(clock);
		app.paintDashboard(Image.createImage(DashboardCanvas.screenWidth, DashboardCanvas.screenHeight).getGraphics());
		app.handleKey(app.getKeyCode(Canvas.RIGHT)); // laid out already, so only the shake moves it
		assertSame(news, app.selectedWidget);
		int min = news.left, max = news.left;
		// Samples news.left every millisecond or so for 300 ms, keeping its lowest and highest
		// values.
		for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end; Thread.sleep(1)) {
			min = Math.min(min, news.left);
			max = Math.max(max, news.left);
		}
		assertEquals(news.left - 2, min); // -2, +4, -3, +2, -1: back where it started
		assertEquals(news.left + 2, max);

		// busy[0] records whether the busy sprite and the loader thread were up when the load
		// ended; busy[1] records that it ended.
		final boolean[] busy = new boolean[2];
		// the worker's processPending holds this lock: the load cannot end before the listener is added
		synchronized (ImageCache.class) {
			ImageCache.get("w/planner/anim.png", true).addListener(new StatsListener() {
				public void loadFinished(ImageCache c) {
					// The listener removes itself, so it runs only once.
					c.removeListener(this);
					busy[0] = DashboardCanvas.spriteVisible && DashboardCanvas.getLoaderThread() != null;
					busy[1] = true;
				}
			});
		}
		// Once the load is over, the sprite must be hidden and the loader thread gone.
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return busy[1] && !DashboardCanvas.spriteVisible && DashboardCanvas.getLoaderThread() == null;
			}
		});
		assertTrue(busy[0]);
		// The sprite's frame index returns to 0.
		assertEquals(0, DashboardCanvas.activityIndex);
	}
}
