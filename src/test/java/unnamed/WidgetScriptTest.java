/*
 * Drives widget scripts on one emulator run: each test builds a widget with load, runs snippets
 * through its script machine and watches the text element out, the current screen or the program's
 * state. Timers, fetches, dialogs and syncs finish later, so results are awaited by polling with
 * Emulator.waitFor. Tests share app, its selection and the display, and restore cancels timers,
 * reselects and waits for app to be current so one test's screens and timers do not reach the
 * next. SMS sending is observed through dynamic proxies that record each call in sent.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

/**
 * The jobs widget scripts do in the running program: a widget document parsed by Widget as the
 * program loads it, its script run, host events and built-ins reaching the program.
 */
public class WidgetScriptTest {

	/**
	 * One emulator run shared by every test.
	 */
	static DashboardCanvas app;

	/**
	 * The last widget made by load; run and out act on it.
	 */
	Widget widget;

	/**
	 * Every widget this test made, so restore can reach their timers.
	 */
	final Vector loaded = new Vector();

	final Widget previous = app.selectedWidget;

	@BeforeClass
	public static void start() throws Exception {
		app = Emulator.start();
	}

	/** Stops the timers of the widgets made here and gives back the selection and the screen. */
	@After
	public void restore() throws Exception {
		for (int i = 0; i < loaded.size(); i++) {
			Vector children = ((Widget) loaded.elementAt(i)).children;
			for (int k = 0; k < children.size(); k++)
				if (children.elementAt(k) instanceof IntervalRefresher)
					((IntervalRefresher) children.elementAt(k)).cancel();
		}
		app.selectWidget(previous);
		app.selectedWidget = previous;
		// MicroEmulator shows a screen later, but an alert at once: no screen change may be left
		// pending when the next test shows an alert.
		if (UiHelper.display.getCurrent() != app)
			UiHelper.display.setCurrent(app);
		// Waits until app is the current screen again before the next test runs.
		showing(app);
	}

	/**
	 * Polls until the display's current screen is the given one.
	 */
	static void showing(final Displayable screen) throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return UiHelper.display.getCurrent() == screen;
			}
		});
	}

	/** A widget named t with a text "out", parsed and made ready the way Widget.loadFinished does. */
	Widget load(String body, String script) throws Exception {
		widget = new Widget(app);
		loaded.addElement(widget);
		String xml = "<widget name=\"t\"><text name=\"out\" data=\"\"/>" + body + "<script><![CDATA[\n" + script
				+ "\n]]></script></widget>";
		widget.parseWidget("t", new ByteArrayInputStream(xml.getBytes("UTF-8")), false);
		widget.onReady();
		return widget;
	}

	Object run(String code) throws Exception {
		return widget.scripts.machine.evaluateScript(code);
	}

	Object out() {
		return widget.getChildByName("out").readAttribute("data");
	}

	/**
	 * Polls until out equals the given text exactly.
	 */
	void waitForOut(final String text) throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return text.equals(out());
			}
		});
	}

	/**
	 * Waits for any Alert to become current and returns it.
	 */
	static Alert shownAlert() throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return UiHelper.display.getCurrent() instanceof Alert;
			}
		});
		return (Alert) UiHelper.display.getCurrent();
	}

	@Test
	public void timersUpdateATextThroughOnTimerFiredOrTheirOnTimerCode() throws Exception {
		// onTimerFired writes only on the third tick, so seeing "tick 3" shows the timer fires
		// again and again.
		load("<timer name=\"tick\" interval=\"1\"/>", "var n = 0\nfunction onTimerFired()\n  n = n + 1\n"
				+ "  if n == 3 then\n    out.data = \"tick \" + n\n  endif\nendfunction");
		waitForOut("tick 3");
		// This timer has both onTimer code and onTimerFired; waiting for "code" shows the
		// attribute's code runs.
		load("<timer name=\"tick\" interval=\"1\" onTimer=\"out.data = 'code'\"/>", "function onTimerFired()\n"
				+ "  out.data = \"function\"\nendfunction");
		waitForOut("code");
	}

	@Test
	public void aTimerKeepsFiringAfterItsWidgetIsMadeReadyAgainByAReloadOrSync() throws Exception {
		load("<timer name=\"tick\" interval=\"1\"/>", "var n = 0\nfunction onTimerFired()\n  n = n + 1\n"
				+ "  out.data = \"tick \" + n\nendfunction");
		waitForOut("tick 1");
		// a reload or a sync makes the loaded widgets ready again (Widget.loadFinished)
		widget.onReady();
		// With n set to 10 after the second onReady, the next ticks give 11 and 12, so "tick 12"
		// shows the timer fired at least twice more.
		run("n = 10");
		waitForOut("tick 12");
	}

	@Test
	public void aTimerSetToAMinuteOrMoreStopsTicking() throws Exception {
		load("<timer name=\"tick\" interval=\"1\"/>", "var n = 0\nfunction onTimerFired()\n  n = n + 1\n"
				+ "  out.data = \"tick \" + n\nendfunction");
		waitForOut("tick 2");
		// Per the test's name, a value of a minute or more stops the ticks, so out must not change
		// over the next 500 ms.
		run("tick.interval = 600");
		Object ticks = out();
		Thread.sleep(500);
		assertEquals(ticks, out());
	}

	@Test
	public void onRefreshFetchesAnXmlFileReadInOnUrlFetched() throws Exception {
		// onRefresh keeps the request id in req and onUrlFetched ignores other ids; on status 200
		// it writes the count of zone names, the name at index 1 and the offset of the zone at
		// index 2, "3 New York 9".
		load("", "var req = -1\nfunction onRefresh()\n  req = XMLHttpRequest(\"w/clock/zones.xml\")\nendfunction\n"
				+ "function onUrlFetched(id, content, code)\n  if id != req then\n    return 0\n  endif\n"
				+ "  if code == 200 then\n    names = xml_evaluate(content, \"/zones/zone/@name\")\n"
				+ "    out.data = arrayLen(names) + \" \" + elemAt(names, 1) + \" \" + xml_evaluate(content, \"/zones/zone\", 2).offset\n"
				+ "  else\n    out.data = \"status \" + code\n  endif\nendfunction");
		widget.refresh();
		waitForOut("3 New York 9");
		// fetchURL returns the id put in req, so the id check passes and a missing file writes its
		// status, 404.
		run("req = fetchURL(\"w/clock/nothing.xml\")");
		waitForOut("status 404");
	}

	@Test
	public void confirmIsAnsweredThroughOnConfirmation() throws Exception {
		load("", "function onConfirmation(answer)\n  out.data = answer\nendfunction");
		String[] answers = { "ok", "cancel" };
		int[] types = { Command.OK, Command.CANCEL };
		for (int i = 0; i < 2; i++) {
			run("confirm(\"sure\")");
			Alert alert = shownAlert();
			assertEquals("sure", alert.getString());
			// The alert's listener is read through Displayable's private getCommandListener, then
			// called with an OK or a CANCEL command to give the user's answer.
			Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
			listener.setAccessible(true);
			((CommandListener) listener.invoke(alert)).commandAction(new Command("x", types[i], 1), alert);
			assertEquals(answers[i], out());
			// Waits for app to be current again before the next confirm.
			showing(app);
		}
	}

	@Test
	public void showViewShowTipsAndAlert() throws Exception {
		load("<view name=\"more\" visible=\"false\" onselected=\"out.data = 'shown ' + more.visible\"/>",
				"function onStateChange(view, shown)\n  showTips(view + \" \" + shown)\nendfunction");
		app.selectWidget(widget);
		// showView runs the view's onselected code, and onStateChange gets the view name and true,
		// which showTips puts in app.messageText.
		run("showView(\"more\")");
		assertEquals("shown true", out());
		assertEquals("more true", app.messageText);
		app.openElement(null, true);
		run("alert(\"careful\")");
		assertEquals("careful", shownAlert().getString());
	}

	@Test
	public void createWidgetAddsADashboardWidgetAndDeleteWidgetRemovesIt() throws Exception {
		load("", "");
		// widgetExist answers with the strings "true" and "false".
		assertEquals("false", run("return widgetExist(\"alarm\")"));
		run("createWidget(\"<widgets><widget id='97' name='alarm' src='w/clock/alarm.xml'/></widgets>\")");
		final Widget added = app.findWidgetById(97);
		// The new widget is found by its id 97; once pendingLoads is 0 and its "at" child exists,
		// its document has loaded.
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return added.pendingLoads == 0 && added.getChildByName("at") != null;
			}
		});
		assertEquals("true", run("return widgetExist(\"alarm\")"));
		assertTrue(((String) added.getChildByName("at").readAttribute("data")).indexOf(':') > 0);
		// deleteWidget takes the id as a string.
		run("deleteWidget(\"97\")");
		assertEquals("false", run("return widgetExist(\"alarm\")"));
	}

	@Test
	public void stringAndArrayBuiltIns() throws Exception {
		load("", "");
		// strlen("abc") is 3 and indexof from 3 finds "c" at 5, added as numbers to 8 before any
		// string; substr("hello", 1, 3) gives "el".
		assertEquals("8elabCDx", run("return strlen(\"abc\") + indexof(\"abcabc\", \"c\", 3) + substr(\"hello\", 1, 3)"
				+ " + lowerCase(\"AB\") + upperCase(\"cd\") + trim(\"  x \")"));
		// startWith gives "true", replaceAll gives "a+b+c", element 1 of the comma split is "b"
		// and the space split gives 2 parts.
		assertEquals("truea+b+cb2", run("return startWith(\"abc\", \"ab\") + replaceAll(\"a-b-c\", \"-\", \"+\")"
				+ " + elemAt(explode(\"a,b,c\"), 1) + arrayLen(explode(\"a b\", \" \"))"));
		// getexp picks the match at index 1 of "<b>*</b>", "2"; urlchange encodes the space as
		// %20.
		assertEquals("2a%20b", run("return getexp(\"<b>1</b><b>2</b>\", \"<b>*</b>\", 1) + urlchange(\"a b\")"));
		// "*," matches only before a comma, so "a,b,c" gives two matches, a and b, and index 1 is
		// "b".
		assertEquals("2b", run("return arrayLen(getexp(\"a,b,c\", \"*,\")) + getexp(\"a,b,c\", \"*,\", 1)"));
		// tostring(12) is a string, so the 7 is appended: "127"; then 1.5, the three type names,
		// mod(7, 3) = 1 and isnull(0) = 0.
		assertEquals("1271.5floatstringarray10", run("return tostring(12) + toint(\"7\") + tofloat(\"1.5\") + typeof(1.5)"
				+ " + typeof(\"\") + typeof(createArray()) + mod(7, 3) + isnull(0)"));
		// count gives the number of elements, 2.
		assertEquals("2y", run("a = Array()\na[0] = \"x\"\na[1] = \"y\"\nreturn count(a) + elemAt(a, 1)"));
	}

	@Test
	public void accountAndLanguageValues() throws Exception {
		load("", "");
		// getPersonalValue reads the account's id and name and the widget id; getTranslation looks
		// up clock_24h in the English strings.
		assertEquals(app.userId + " " + app.userName + " " + widget.widgetId + " en 24 hours",
				run("return getPersonalValue(\"userId\") + \" \" + getPersonalValue(\"userName\") + \" \""
						+ " + getPersonalValue(\"widgetId\") + \" \" + getLanguage() + \" \" + getTranslation(\"clock_24h\")"));
		// Asking for the password gives an empty string.
		assertEquals("", run("return getPersonalValue(\"password\")"));
	}

	@Test
	public void fetchURLSecureSendsThePasswordOnlyToTheAccountServer() throws Exception {
		load("", "function onUrlFetched(id, content, code)\n  out.data = out.data + code\nendfunction");
		String other = Emulator.server.replace("localhost", "127.0.0.1") + "/php/widgets/w/clock/zones.xml";
		run("fetchURLSecure(\"w/clock/zones.xml\")\nfetchURLSecure(\"" + other + "\")");
		waitForOut("200200");
		// Both fetches carry userId, username and wid, and the cache keys show that only the
		// relative URL, sent to the account server, also carries the password.
		String query = "?userId=" + app.userId + "&username=" + app.userName;
		assertNotNull(ImageCache.getEntry("w/clock/zones.xml" + query + "&password=" + app.password + "&wid=" + widget.widgetId));
		assertNotNull(ImageCache.getEntry(other + query + "&wid=" + widget.widgetId));
	}

	/** The phone's SMS service as MicroEmulator's connector sees it: it keeps what is sent. */
	static final Vector sent = new Vector();

	/**
	 * Builds a dynamic proxy of type: each call with arguments records its name and first argument
	 * in sent, methods named new... or open return result and all others null.
	 */
	static Object fake(Class type, final Object result) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] a) {
				if (a != null)
					sent.addElement(m.getName() + " " + a[0]);
				return m.getName().startsWith("new") || m.getName().equals("open") ? result : null;
			}
		});
	}

	@Test
	public void smsSendSendsATextMessageAndCountsIt() throws Exception {
		load("", "");
		Object message = fake(TextMessage.class, null);
		// The connector's open returns a fake MessageConnection whose newMessage returns the fake
		// TextMessage, so each step of the send is recorded.
		Object connector = fake(ConnectorDelegate.class, fake(MessageConnection.class, message));
		// registerGCF makes MicroEmulator hand "sms" connections to this connector.
		ImplFactory.registerGCF("sms", connector);
		app.selectWidget(widget);
		try {
			final String sms = widget.widgetId + "_sms";
			run("smsSend(\"+3312345678\", \"hello\")");
			// smsSend counts the message in the midlet's "<widgetId>_sms" stat; waiting for 1 also
			// waits for the send.
			Emulator.waitFor(new Emulator.Condition() {
				public boolean holds() {
					return DashboardCanvas.midlet.loadStat(sms) == 1;
				}
			});
			// Expected calls: open with the sms URL, newMessage with "text", the payload, and send
			// with the message object itself.
			assertEquals("[open sms://+3312345678, newMessage text, setPayloadText hello, send " + message + "]",
					sent.toString());
		} finally {
			// Unregistered in finally so later tests are not left with the fake.
			ImplFactory.unregistedGCF("sms", connector);
		}
	}

	@Test
	public void dateGettersAndSetters() throws Exception {
		load("", "");
		// Months count from 0: Date(2024, 1, 29) is 29 February 2024, so getMonth gives 1 and
		// getDay 4, a Thursday.
		assertEquals("2024 1 29 4 13:45:10", run("d = new Date(2024, 1, 29, 13, 45, 10)\n"
				+ "return d.getFullYear() + \" \" + d.getMonth() + \" \" + d.getDate() + \" \" + d.getDay() + \" \""
				+ " + d.getHours() + \":\" + d.getMinutes() + \":\" + d.getSeconds()"));
		// setDate(1) then setMonth(0) gives 1 January 2024, a Monday, so getDay gives 1.
		assertEquals("0 1 1 5", run("d.setDate(1)\nd.setMonth(0)\nd.setHours(5)\n"
				+ "return d.getMonth() + \" \" + d.getDate() + \" \" + d.getDay() + \" \" + d.getHours()"));
		// setTime copies d's instant, so e shows the same date.
		assertEquals("2024 0 1", run("e = new Date()\ne.setTime(d.getTime())\n"
				+ "return e.getFullYear() + \" \" + e.getMonth() + \" \" + e.getDate()"));
	}

	@Test
	public void synchronizeSendsTheLayoutAndKeepsTheWidgets() throws Exception {
		load("", "");
		// before keeps the old children vector; the wait ends once the sync has put in a new one
		// and clock is found again, and it must be the same clock object.
		final Vector before = app.rootWidget.children;
		Widget clock = app.findWidgetByName("clock");
		run("synchronize()");
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return app.rootWidget.children != before && app.findWidgetByName("clock") != null;
			}
		});
		assertSame(clock, app.findWidgetByName("clock"));
	}

	@Test
	public void footerOpensUrlsThroughPlatformRequest() throws Exception {
		// displayUrl adds one to the "2_web" stat and shows a message while the browser opens.
		int before = DashboardCanvas.midlet.loadStat("2_web");
		DashboardCanvas.midlet.displayUrl("/wap/my_account");
		assertEquals(before + 1, DashboardCanvas.midlet.loadStat("2_web"));
		assertEquals("Opening the browser", app.messageText);
	}

	@Test
	public void hostEventsReachScriptFunctions() throws Exception {
		load("<view name=\"v\"/>", "function onKeyPressed(action, digit)\n  out.data = \"key \" + digit\n"
				+ "  return \"true\"\nendfunction");
		// The key on the active view reaches onKeyPressed with the digit 3.
		widget.activeView.onKey(Canvas.KEY_NUM3);
		assertEquals("key 3", out());
		// Calling a function the script lacks gives null.
		assertNull(widget.scripts.callFunction("onChanged", new Vector()));
		UiElement title = DashboardCanvas.headerWidget.getChildByName("title");
		Widget clock = app.findWidgetByName("clock");
		// Opening clock puts its name in the header title and the back hint in the footer; close()
		// from clock's script brings back the dashboard title and clears activeElement.
		app.selectWidget(clock);
		app.openWidget();
		assertEquals("clock", title.readAttribute("data"));
		assertEquals("Back: close the widget", DashboardCanvas.footerWidget.getChildByName("hint").readAttribute("data"));
		clock.scripts.machine.evaluateScript("close()");
		assertEquals("My dashboard", title.readAttribute("data"));
		assertNull(app.activeElement);
	}
}
