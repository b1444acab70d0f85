/*
 * Serves feed documents from an in-process HTTP server and drives the rssReader element of widgets
 * parsed on the emulator, checking what reaches the script, the shared page and the record store.
 * Each test puts its feed under its own path in feeds, builds a widget with widget(), waits with
 * loaded() for the script's onRssFeedLoaded, and then reads the element, the page or the store
 * named after the feed URL's hash. Keys go to the shared DashboardCanvas, so closeAndDelete closes
 * the page and puts the selection back after each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The rssReader element of a widget document: a feed served by this test and fetched through the
 * program's proxy, its topics in the shared page, its copy in the record store.
 */
public class RssTest {

	/**
	 * Maps a request path to the feed document served for it; a test may replace an entry to
	 * change what the next fetch gets.
	 */
	static final Hashtable feeds = new Hashtable();
	/**
	 * Counts every request the server answers, so a test can tell whether a start went to the
	 * network.
	 */
	static int requests;
	/**
	 * Set once in serveFeeds to the server's URL with the port it was given.
	 */
	static String base;
	/**
	 * Every widget made by widget() in the current test, so closeAndDelete can call onInit on
	 * each.
	 */
	private final Vector widgets = new Vector();
	private DashboardCanvas app;
	/**
	 * Taken only for the first widget of a test, so later widgets do not overwrite the selection
	 * to restore.
	 */
	private Widget previous;

	@BeforeClass
	public static void serveFeeds() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", (HttpExchange ex) -> {
			requests++;
			// A path not in feeds answers 404 with a short text body; feedThatAnswers404 relies on
			// this.
			String doc = (String) feeds.get(ex.getRequestURI().getPath());
			byte[] body = (doc == null ? "not found" : doc).getBytes("UTF-8");
			ex.sendResponseHeaders(doc == null ? 404 : 200, body.length);
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	@After
	public void closeAndDelete() {
		// Closes the shared page only while it is shown on a canvas.
		if (DashboardCanvas.overlay.canvas != null)
			DashboardCanvas.overlay.close();
		app.selectedWidget = previous;
		for (int i = 0; i < widgets.size(); i++)
			((Widget) widgets.elementAt(i)).onInit();
	}

	/**
	 * Wraps items in an RSS 2.0 channel titled "Test news" whose link is the server root.
	 */
	static String rss(String channel) {
		return "<rss version=\"2.0\"><channel><title>Test news</title><link>" + base + "/</link>" + channel
				+ "</channel></rss>";
	}

	/**
	 * A null link or text leaves out that element, which gives items without a link or
	 * description; each item carries the same pubDate.
	 */
	static String item(String title, String link, String text) {
		return "<item><title>" + title + "</title>" + (link == null ? "" : "<link>" + base + link + "</link>")
				+ "<pubDate>Mon, 06 Jan 2025</pubDate>" + (text == null ? "" : "<description>" + text + "</description>")
				+ "</item>";
	}

	/** A widget document as w/news has it: the script sets the feed last and logs the callbacks. */
	private Widget widget(String path) throws Exception {
		// The rssReader keeps at most three topics, and the script's callbacks write what they get
		// into attributes of the log element.
		app = Emulator.start();
		Widget w = new Widget(app);
		String xml = "<widget name=\"t\"><rssReader name=\"feed\" maxTopics=\"3\"/><elem name=\"log\"/><script><![CDATA[\n"
				+ "function onRssFeedLoaded()\n  log.loaded = feed.unread\n  log.second = feed.getTopic(1)\nendfunction\n"
				+ "function onIconLoaded(url)\n  log.icon = url\nendfunction\n"
				+ "function show()\n  feed.visible = \"true\"\nendfunction\n"
				+ "function reload()\n  log.loaded = \"\"\n  feed.refresh()\nendfunction\n"
				+ "feed.feed = \"" + base + path + "\"\n]]></script></widget>";
		// the worker's processPending holds this lock: no load ends before the script's listener is added
		synchronized (ImageCache.class) {
			w.parseWidget("t/main.xml", new ByteArrayInputStream(xml.getBytes("UTF-8")), false);
		}
		widgets.addElement(w);
		// previous is null only before the first widget of this test instance.
		if (previous == null)
			previous = app.selectedWidget;
		app.selectedWidget = w;
		return w;
	}

	private static RssFeedElement feed(Widget w) {
		return (RssFeedElement) w.getChildByName("feed");
	}

	private static Object log(Widget w, String name) {
		return w.getChildByName("log").readAttribute(name);
	}

	/**
	 * Waits for a non-empty loaded value; reload() blanks it first, so the same wait also serves a
	 * refresh.
	 */
	private static Widget loaded(final Widget w) throws Exception {
		Emulator.waitFor(() -> log(w, "loaded") != null && !"".equals(log(w, "loaded")));
		return w;
	}

	/**
	 * Maps a game action to the canvas key code and presses it.
	 */
	private void key(int gameAction) {
		app.keyPressed(app.getKeyCode(gameAction));
	}

	/**
	 * Topic i is read from record 2 + 2 * i, so topic 0 is record 2 and topic 1 record 4; record 1
	 * holds the feed header and the asserts on record 5 show the record after a topic holds its
	 * text.
	 */
	private static StoredRecord stored(RecordStore store, int i) throws Exception {
		StoredRecord record = new StoredRecord();
		record.parse(store.getRecord(2 + 2 * i));
		return record;
	}

	/**
	 * BigInteger.toString drops leading zeros, so the hex is left-padded to 32 digits: a 30-digit
	 * hex joined after 32 zeros gives 62 characters and substring(30) keeps the last 32.
	 */
	private static String md5(String s) throws Exception {
		String hex = new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))).toString(16);
		return ("00000000000000000000000000000000" + hex).substring(hex.length());
	}

	@Test
	public void feedLoadsIntoItsStoreAndTheScriptGetsTheUnreadCount() throws Exception {
		feeds.put("/load.xml", rss(item("One", "/1", "First") + item("Two", "/2", "Second")));
		Widget w = loaded(widget("/load.xml"));
		assertEquals("2", log(w, "loaded"));
		assertEquals("Test news", feed(w).readAttribute("title"));
		// The store name is "Feed_" plus the 32-digit MD5 of the feed URL, 37 characters cut to
		// the first 31.
		RecordStore store = RecordStore.openRecordStore(("Feed_" + md5(feed(w).feedUrl)).substring(0, 31), false);
		assertEquals("Test news\u001E" + feed(w).feedUrl + "\u001E", new String(store.getRecord(1)));
		assertEquals(base + "/2", stored(store, 1).uri);
		assertEquals("Second", new String(store.getRecord(5)));
		store.closeRecordStore();
	}

	@Test
	public void listOpensInTheSharedPageWithTheUnreadBadge() throws Exception {
		feeds.put("/list.xml", rss(item("One", "/1", "First") + item("Two", "/2", "Second")));
		Widget w = loaded(widget("/list.xml"));
		// show() makes the feed visible, which opens the shared overlay page on app with the feed
		// title, the unread count as status and one selectable link per topic.
		w.scripts.callFunction("show", new Vector());
		BrowserPage page = DashboardCanvas.overlay;
		assertSame(app, page.canvas);
		assertEquals("Test news", page.pageTitle);
		assertEquals("2", page.statusText);
		assertEquals(2, page.htmlRender.selectables.size());
		assertTrue(feed(w).html.indexOf(">One</a>") > 0 && feed(w).html.indexOf(">Two</a>") > 0);
	}

	/**
	 * One DOWN then FIRE on the list opens topic One, as the following tests check.
	 */
	private Widget topicOne(String path) throws Exception {
		Widget w = loaded(widget(path));
		w.scripts.callFunction("show", new Vector());
		key(Canvas.DOWN);
		key(Canvas.FIRE);
		return w;
	}

	@Test
	public void topicOpensWithTitleDateAndTextAndIsStoredAsRead() throws Exception {
		feeds.put("/topic.xml", rss(item("One", "/1", "First text") + item("Two", "/2", "Second")));
		Widget w = topicOne("/topic.xml");
		String html = feed(w).html;
		assertTrue(html, html.indexOf("<b>One</b>") > 0 && html.indexOf("Mon, 06 Jan 2025") > 0 && html.indexOf("First text") > 0);
		assertTrue(DashboardCanvas.overlay.inSubPage);
		// Opening One marks only it seen in the store and lowers the unread count from 2 to 1.
		assertEquals("1", DashboardCanvas.overlay.statusText);
		RecordStore store = RecordStore.openRecordStore(RssFeedElement.storeName(feed(w).feedUrl), false);
		assertEquals(1, stored(store, 0).seen);
		assertEquals(0, stored(store, 1).seen);
		store.closeRecordStore();
	}

	@Test
	public void keysThreeAndOneGoToTheNextAndPreviousTopic() throws Exception {
		feeds.put("/flip.xml", rss(item("One", "/1", "A") + item("Two", "/2", "B")));
		Widget w = topicOne("/flip.xml");
		// KEY_NUM3 moves to the next topic and reading Two drops the unread count to 0; at the
		// last topic a second KEY_NUM3 stays on Two, and KEY_NUM1 goes back to One.
		app.keyPressed(Canvas.KEY_NUM3);
		assertTrue(feed(w).html.indexOf("<b>Two</b>") > 0);
		assertEquals("0", DashboardCanvas.overlay.statusText);
		app.keyPressed(Canvas.KEY_NUM3);
		assertTrue(feed(w).html.indexOf("<b>Two</b>") > 0);
		app.keyPressed(Canvas.KEY_NUM1);
		assertTrue(feed(w).html.indexOf("<b>One</b>") > 0);
	}

	@Test
	public void backReturnsToTheListWithTheTopicShownAsRead() throws Exception {
		feeds.put("/back.xml", rss(item("One", "/1", "A") + item("Two", "/2", "B")));
		Widget w = topicOne("/back.xml");
		// The key code -7 takes the page back to the list, where One is greyed as read, Two is
		// still a link and focus is on the first entry.
		app.keyPressed(-7);
		assertTrue(!DashboardCanvas.overlay.inSubPage && DashboardCanvas.overlay.canvas == app);
		String html = feed(w).html;
		assertTrue(html, html.indexOf("<font color=\"#888888\">One</font>") > 0 && html.indexOf("\">Two</a>") > 0);
		assertEquals(0, DashboardCanvas.overlay.htmlRender.focusIndex);
	}

	@Test
	public void nextStartShowsTheStoredCopyWithoutWaitingForTheNetwork() throws Exception {
		feeds.put("/again.xml", rss(item("Kept", "/k", "Old") + item("Too", "/t", "Old too")));
		loaded(widget("/again.xml"));
		// The feed is replaced after the first widget has stored two topics.
		feeds.put("/again.xml", rss(item("Newer", "/n", "New")));
		int before = requests;
		Widget next = widget("/again.xml");
		// Read without waiting: the second widget reports the stored two topics at once and the
		// request count is unchanged, so the start came from the store and not from the server.
		assertEquals("2", log(next, "loaded"));
		assertEquals("Too", log(next, "second"));
		assertEquals("Old", ((StoredRecord) feed(next).items.elementAt(0)).readText(feed(next).feedUrl));
		assertEquals(before, requests);
	}

	@Test
	public void feedThatAnswers404ShowsTheErrorPage() throws Exception {
		// /missing.xml is never put in feeds, so the server answers 404; the unread count reads
		// "?" and the element keeps the message for its error page.
		Widget w = loaded(widget("/missing.xml"));
		assertEquals("?", log(w, "loaded"));
		assertEquals("Feed not found", feed(w).errorMessage);
		w.scripts.callFunction("show", new Vector());
		assertTrue(feed(w).html.indexOf("<h3>Feed not found</h3>") > 0);
	}

	@Test
	public void scriptGetsTheIconAndTopicsAndRefreshMergesByLinkKeepingReadTopics() throws Exception {
		feeds.put("/merge.xml", rss("<image><url>/w/news/feedicon.png</url></image>" + item("One", "/1", "Kept text")
				+ item("Two", "/2", "B") + item("Bare", null, "C")));
		Widget w = topicOne("/merge.xml");
		Emulator.waitFor(() -> log(w, "icon") != null);
		// The channel image URL is relative, and onIconLoaded receives it without its leading
		// slash.
		assertEquals("w/news/feedicon.png", log(w, "icon"));
		// Once loaded, the element holds an image of its own rather than the shared rssImage;
		// putting null under "ico" clears it.
		assertNotSame(DashboardCanvas.rssImage, feed(w).icon);
		feed(w).put("ico", null);
		assertNull(feed(w).icon);
		assertEquals("Two", log(w, "second"));
		app.keyPressed(-7);
		// The refreshed feed keeps One, drops Two and Bare, and adds New and Other.
		feeds.put("/merge.xml", rss(item("New", "/3", "D") + item("One", "/1", null) + item("Other", null, "E")));
		w.scripts.callFunction("reload", new Vector());
		loaded(w);
		// One keeps its read mark and its stored text even though the new item has no description,
		// so only New and Other are unread: 2.
		assertEquals("2", log(w, "loaded"));
		RecordStore store = RecordStore.openRecordStore(RssFeedElement.storeName(feed(w).feedUrl), false);
		assertEquals("New/0 One/1 Other/0", stored(store, 0).label + "/" + stored(store, 0).seen + " " + stored(store, 1).label
				+ "/" + stored(store, 1).seen + " " + stored(store, 2).label + "/" + stored(store, 2).seen);
		assertEquals("Kept text", new String(store.getRecord(5)));
		store.closeRecordStore();
	}

	@Test
	public void rss2TakesChannelTitleImageUrlAndMaxTopicsAndDecodesEscapedEntities() throws Exception {
		// The entities are escaped twice, so after XML parsing the text still holds &#233;,
		// &#x41;, &#8217; and &quot;, which the feed decodes as the expected label shows; the
		// trailing "&#" stays as it is.
		feeds.put("/rss2.xml", rss("<image><url>/w/news/feedicon.png</url></image>"
				+ item("Caf&amp;#233; &amp;#x41;&amp;#8217;s &amp;quot;q&amp;quot; AT&amp;#", "/1", "&lt;i&gt;x&lt;/i&gt;")
				+ item("B", "/2", null) + item("C", "/3", null) + item("D", "/4", null)));
		RssFeedElement feed = feed(loaded(widget("/rss2.xml")));
		assertEquals("Test news", feed.title);
		assertEquals("w/news/feedicon.png", feed.iconUrl);
		// maxTopics="3" keeps three of the four items.
		assertEquals(3, feed.items.size());
		assertEquals("Caf\u00e9 A's \"q\" AT&#", ((StoredRecord) feed.items.elementAt(0)).label);
		assertEquals("<i>x</i>", ((StoredRecord) feed.items.elementAt(0)).readText(feed.feedUrl));
	}

	@Test
	public void atomEntriesTakeLinkHrefPublishedAndContent() throws Exception {
		// In Atom the link with rel alternate gives the uri, published the date and content the
		// text; the second entry has none of these.
		feeds.put("/atom.xml", "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Atom news</title><link href=\"" + base
				+ "/\"/><entry><title>E1</title><link rel=\"alternate\" href=\"" + base + "/e1\"/>"
				+ "<published>2025-01-06T09:00:00Z</published><content>Body</content></entry><entry><title>E2</title></entry></feed>");
		RssFeedElement feed = feed(loaded(widget("/atom.xml")));
		StoredRecord entry = (StoredRecord) feed.items.elementAt(0);
		assertEquals("Atom news|E1|" + base + "/e1|2025-01-06T09:00:00Z|Body", feed.title + "|" + entry.label + "|"
				+ entry.uri + "|" + entry.pubDate + "|" + entry.readText(feed.feedUrl));
	}
}
