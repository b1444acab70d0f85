/*
 * Scripted HTML page element that drives DashboardCanvas.overlay. applyAttribute stores layout,
 * colour and title settings, and pushConfig copies them onto the overlay. Setting visible to true
 * opens the page, and data replaces its content. Scripts read page form values through lookup,
 * which forwards to the overlay. As a listener it takes the header icon from ImageCache and routes
 * page submissions and link presses to script functions or an XMLHttpRequest call. onStop records
 * view count and duration statistics.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Shows its html through the single shared DashboardCanvas.overlay, so only the element that last pushed
 * its config is reflected there.
 */
public class HtmlElement extends UiElement implements StatsListener, ScriptListener {

	public int x = -1;

	public int y = -1;

	public int pageWidth = -1;

	public int pageHeight = -1;

	public Image icon = null;

	public String title = null;

	public String html = "<html><body>Need a text!</body></html>";

	public String rightInfo = null;

	public int pageBgColor = -1;

	public int bgGradient = -1;

	/**
	 * Result of the last XMLHttpRequest submission, read by scripts through submitId; it starts as
	 * -1 and onStop sets it to null.
	 */
	public Object submitResult = new Integer(-1);

	public int titleAlign = 0;

	public int titleFontColor = 0;

	public int titleBgColor = 0xFF;

	public int titleBgGradient = 0xFF;

	public boolean displayHeader = true;

	public boolean displayTitle = true;

	public boolean proxied = false;

	/**
	 * Set by onStart; onStop subtracts it to get the seconds the page was shown.
	 */
	public long startTime = 0;

	public HtmlElement() {
		visible = false;
		// Both page colours default to white, 0xFFFFFF.
		pageBgColor = bgGradient = 0x00FFFFFF;
	}

	public Object lookup(String name, Vector params) {
		// Stays the string "null" only for initUrl, which returns nothing else.
		Object value = "null";
		if (name.equals("getValueById")) {
			value = DashboardCanvas.overlay.getValueById((String) params.elementAt(0));
		} else if (name.equals("getValueByName")) {
			value = DashboardCanvas.overlay.getValueByName((String) params.elementAt(0));
		} else if (name.equals("getSelectedValueByName")) {
			value = DashboardCanvas.overlay.getCheckedValueByName((String) params.elementAt(0));
		} else if (name.equals("isCheckedById")) {
			value = DashboardCanvas.overlay.isCheckedById((String) params.elementAt(0));
		} else if (name.equals("isCheckedByName")) {
			value = DashboardCanvas.overlay.isCheckedByName((String) params.elementAt(0));
		} else if (name.equals("submitId")) {
			value = submitResult;
		} else if (name.equals("initUrl")) {
			DashboardCanvas.overlay.setBaseUrl((String) params.elementAt(0));
		} else if (name.equals("getRoot")) {
			value = ScriptEnvironment.sysObject;
		} else {
			value = super.lookup(name, params);
		}
		return value;
	}

	public void pushConfig() {
		DashboardCanvas.overlay.showHeader = displayHeader;
		DashboardCanvas.overlay.showTitle = displayTitle;
		DashboardCanvas.overlay.headerImage = icon;
		DashboardCanvas.overlay.pageTitle = title;
		DashboardCanvas.overlay.statusText = rightInfo;
		DashboardCanvas.overlay.bgColor = pageBgColor;
		DashboardCanvas.overlay.bgGradient = bgGradient;
		DashboardCanvas.overlay.titleBgColor = titleBgColor;
		DashboardCanvas.overlay.titleBgGradient = titleBgGradient;
		DashboardCanvas.overlay.titleColor = titleFontColor;
		DashboardCanvas.overlay.titleAlign = titleAlign;
		DashboardCanvas.overlay.proxied = proxied;
	}

	public boolean applyAttribute(String name, Object value) {
		String val = value == null ? null : value.toString();
		if (name.equals("visible")) {
			// Other values change nothing here but are still passed to super. visible is not
			// cleared on close; onStop does that.
			if (val.equals("false")) {
				DashboardCanvas.overlay.close();
			} else if (val.equals("true")) {
				visible = true;
				// The page opens only when the overlay has no canvas, so an open page is neither
				// reopened nor reconfigured.
				if (DashboardCanvas.overlay.canvas == null) {
					pushConfig();
					DashboardCanvas.overlay.navMode = 0;
					DashboardCanvas.overlay.setListener(this);
					DashboardCanvas.overlay.openHtml(context.app, context, x, y, pageWidth, pageHeight, html);
				}
			}
		} else if (name.equals("data")) {
			html = (String) value;
			html = ScriptEnvironment.decodeEntities(html);
			StringBuffer newHtml = new StringBuffer();
			// A fragment not starting with <html> (case-insensitive) is wrapped in a page using
			// the current colours as hex and the title. For example, 0xFFFFFF becomes
			// bgcolor="#ffffff", and a null title becomes "<title>null</title>". Colours and title
			// therefore only reach the HTML if set before data.
			if (!html.toLowerCase().startsWith("<html>")) {
				newHtml.append("<html><body bgcolor=\"#" + Integer.toHexString(pageBgColor) + "\" bggradient=\"#" + Integer.toHexString(bgGradient) + "\">");
				newHtml.append("<title>" + title + "</title>");
				newHtml.append(html);
				newHtml.append("</body></html>");
			} else {
				newHtml.append(html);
			}
			html = newHtml.toString();
			// Content is pushed only while visible; otherwise it waits in html for the next open.
			if (html != null && !"".equals(html) && visible) {
				pushConfig();
				DashboardCanvas.overlay.setBounds(x, y, pageWidth, pageHeight);
				DashboardCanvas.overlay.setContent(context, html);
			}
		} else if (name.equals("ico")) {
			if (value == null) {
				icon = null;
			} else {
				String url = resolveUrl(val);
				// Remote icons are fetched through the image proxy and scaled to the header
				// height, e.g. height 20 appends "&destWidth=20&destHeight=20". pushConfig then
				// copies proxied onto the overlay.
				if (url.startsWith("http://")) {
					int size = DashboardCanvas.overlay.getHeaderHeight();
					url = DashboardCanvas.imageProxyUrl + url + "&destWidth=" + size + "&destHeight=" + size;
					proxied = true;
				}
				// The image arrives later through loadFinished.
				ImageCache.get(url, false).addListener(this);
			}
			// ico and bgcolor return here without calling super.applyAttribute.
			return true;
		} else if (name.equals("bgcolor") || name.equals("bgColor")) {
			pageBgColor = UiHelper.parseColor(val);
			return true;
		} else if (name.equals("x")) {
			x = toInt(val);
		} else if (name.equals("y")) {
			y = toInt(val);
		} else if (name.equals("width")) {
			pageWidth = toInt(val);
		} else if (name.equals("height")) {
			pageHeight = toInt(val);
		} else if (name.equals("title")) {
			title = val;
		} else if (name.equals("rightInfo")) {
			rightInfo = val;
		} else if (name.equals("titleAlign")) {
			// Any value other than center or right gives 0.
			titleAlign = val.equals("center") ? 1 : val.equals("right") ? 2 : 0;
		} else if (name.equals("titleBgColor")) {
			titleBgColor = UiHelper.parseColor(val);
		} else if (name.equals("titleBgGradient")) {
			titleBgGradient = UiHelper.parseColor(val);
		} else if (name.equals("titleFontColor")) {
			titleFontColor = UiHelper.parseColor(val);
		} else if (name.equals("bggradient") || name.equals("bgGradient")) {
			bgGradient = UiHelper.parseColor(val);
		} else if (name.equals("displayTitle")) {
			displayTitle = toBoolean(val);
		} else if (name.equals("displayHeader")) {
			displayHeader = toBoolean(val);
		}
		return super.applyAttribute(name, value);
	}

	/**
	 * Detaches itself, takes the image and drops one reference on the cache entry. The overlay
	 * header is updated at once only while visible; otherwise pushConfig applies the icon later.
	 */
	public void loadFinished(ImageCache entry) {
		try {
			entry.removeListener(this);
			icon = entry.getImage();
			entry.refCount--;
			if (visible) {
				DashboardCanvas.overlay.headerImage = icon;
				DashboardCanvas.overlay.repaintCanvas();
			}
		} catch (Exception ex) {
			UiHelper.logError("Exception in HtmlElem.fileLoaded (...) while loading image "
					+ entry.url + " : " + ex);
		} catch (Throwable t) {
			UiHelper.logError("Throwable in HtmlElem.fileLoaded (...) while loading image "
					+ entry.url + " : " + t);
		}
	}

	/**
	 * Reports a cleared page to scripts as onLinkPressed with "firstPage"; errors are ignored.
	 */
	public void onClear() {
		try {
			Vector params = new Vector(1);
			params.addElement("firstPage");
			context.scripts.callFunction("onLinkPressed", params);
		} catch (Exception ex) {
			// ignore
		}
	}

	public void onStart() {
		startTime = System.currentTimeMillis();
	}

	/**
	 * Counts views under selectedWidget.widgetId_name_s by adding 1, and accumulates whole seconds
	 * under _d. For example, 90500 ms on screen adds 90.
	 */
	public void onStop() {
		visible = false;
		submitResult = null;
		context.app.setRootWidgetDirty(false);
		context.app.repaint();
		context.app.scheduleIdleTask();
		String key = context.app.selectedWidget.widgetId + "_" + name + "_s";
		DashboardCanvas.midlet.saveStat(key, DashboardCanvas.midlet.loadStat(key) + 1);
		key = context.app.selectedWidget.widgetId + "_" + name + "_d";
		long delta = (System.currentTimeMillis() - startTime) / 1000;
		int seconds = (int) (DashboardCanvas.midlet.loadStat(key) + delta);
		DashboardCanvas.midlet.saveStat(key, seconds);
	}

	/**
	 * If scripts define onSubmit, it receives the raw body. Otherwise the body goes to
	 * XMLHttpRequest and the result is kept in submitResult; all errors are ignored.
	 */
	public void onSubmit(Request rq, boolean post) {
		try {
			String body = rq.getBody();
			if (context.scripts.hasFunction("onSubmit")) {
				Vector params = new Vector(1);
				params.addElement(body);
				context.scripts.callFunction("onSubmit", params);
			} else {
				if (post) {
					// For POST the body is split at "?" and two empty strings are inserted after
					// the first part before the call.
					Vector params = UiHelper.split(body, "?");
					params.insertElementAt("", 1);
					params.insertElementAt("", 1);
					submitResult = context.scripts.callExternal("XMLHttpRequest", params);
				} else {
					Vector params = new Vector(1);
					params.addElement(body);
					submitResult = context.scripts.callExternal("XMLHttpRequest", params);
				}
			}
		} catch (Exception ex) {
			// ignore
		}
	}

	public void onLinkPressed(Request rq) {
		try {
			Vector params = new Vector(1);
			params.addElement(rq.getBody());
			context.scripts.callFunction("onLinkPressed", params);
		} catch (Exception ex) {
			// ignore
		}
	}
}
