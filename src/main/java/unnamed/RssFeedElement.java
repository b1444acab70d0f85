/*
 * Fetches an RSS or Atom feed, parses it into StoredRecord topics, keeps them in a per-feed record
 * store and renders them as HTML pages in the shared overlay. loadFeed requests the feed, either
 * directly or through a proxy that is sent login data and per-item seen status as JSON. parseFeed
 * builds the topic list, merges seen flags and descriptions from the stored copy, and saveStore
 * writes it back; loadStore is the fallback when a fetch fails. All instances sit in a static
 * list, so the overlay can step between feeds and a proxy response can fill another instance
 * chosen by its link hash. Script functions onRssFeedLoaded and onIconLoaded are called when a
 * feed or an icon finishes loading.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * User-defined page widget for RSS feeds, with saving to record store.
 */
public class RssFeedElement extends HtmlElement {

  /**
   * Localized error texts become errorMessage; parseFeed uses ERR_PARSE, and the load listener
   * uses the forbidden, not-found, unavailable and generic texts.
   */
  public final String ERR_NOT_FOUND = Localizer.getLine(49);
  public final String ERR_SERVER_UNAVAILABLE = Localizer.getLine(50);
  public final String ERR_FORBIDDEN = Localizer.getLine(51);
  public final String ERR_GENERIC = Localizer.getLine(52);
  public final String ERR_PARSE = Localizer.getLine(53);
  public final String ERR_TIMEOUT = Localizer.getLine(54);
  public final String ERR_NETWORK = Localizer.getLine(55);
  public final String ERR_REDIRECT = Localizer.getLine(56);
  public final String ERR_UNKNOWN_HOST = Localizer.getLine(57);
  /**
   * Proxy endpoint base; loadFeed appends userId and widgetId query parameters to it when both
   * useProxy and loggedIn are set.
   */
  public static String feedBaseUrl = null;

  /**
   * Registry of live feed elements, filled by the constructor and pruned by onInit; its order
   * defines the prev/next sequence that currentIndex walks.
   */
  private static Vector instances = new Vector(1);
  /**
   * Position in instances of the feed shown in the overlay; set when the element becomes visible
   * and moved by prev/next links.
   */
  private static int currentIndex = 0;
  public boolean loggedIn = false;
  public boolean useProxy = true;
  public Image icon2 = null;
  /**
   * Cap on topics kept by parseFeed; entries beyond it are dropped while parsing.
   */
  public int maxTopics = 20;
  public String feedUrl = "";
  public String errorMessage = null;
  public String iconUrl = "";
  public boolean navLeftRight = true;
  public boolean showDescription = false;
  /**
   * Index into items of the topic whose description is shown; onLinkPressed sets it from a numeric
   * link or moves it with prev/next.
   */
  public int selectedIndex = 0;
  /**
   * Colors are 0xRRGGBB ints written with Integer.toHexString, so there is no zero padding:
   * topicColor 0 is emitted as "#0".
   */
  public int unreadFontColor = 0xFFFFFF, unreadBgColor = 0xFF7700;
  public int topicColor = 0, topicVisitedColor = 0x888888;
  public int descriptionFontColor = 0, descriptionBgColor = 0xFFFFFF;
  public int descriptionBgGradient = 0xFFFFFF;
  /**
   * StoredRecord topics in feed order; each record's index equals its position, and descriptions
   * are nulled after saving, so the text lives in the record store.
   */
  public Vector items = new Vector(1);
  /**
   * Set by onStart; onStop adds the elapsed whole seconds to the time statistic.
   */
  public long lastUpdateMillis = 0;

  /**
   * New elements start hidden with the default RSS icon and join the registry at once, so
   * navigation can reach them before any feed is loaded.
   */
  public RssFeedElement() {
    super();
    visible = false;
    icon = DashboardCanvas.rssImage;
    instances.addElement(this);
  }

  /**
   * Drops this element from navigation and deletes the record store of the current feedUrl, so
   * cached topics are discarded before base initialization.
   */
  public void onInit() {
    instances.removeElement(this);
    deleteStore();
    super.onInit();
  }

  /**
   * Empties the registry and resets the navigation position.
   */
  public static void clearAll() {
    instances.removeAllElements();
    currentIndex = 0;
  }

  /**
   * Expects an already hashed URL and compares it with the hash of each instance's feedUrl,
   * returning the first match or null.
   */
  private RssFeedElement findByFeedUrl(String url) {
    for (Enumeration enu = instances.elements(); enu.hasMoreElements(); ) {
      RssFeedElement rss = (RssFeedElement) enu.nextElement();
      if (Escaper.md5Hex(rss.feedUrl).equals(url)) return rss;
    }
    return null;
  }

  /**
   * Builds the "channel" JSON fragment the proxy receives: the feed hash, the first item's uri
   * hash as last_seen_id, and each item's uri hash, marked "status":"seen" when seen is 1. Two
   * items with the second seen give
   * "channel":[{"id":H,"last_seen_id":H0,"item":[{"id":H0},{"id":H1,"status":"seen"}]}]. With no
   * items only the id is sent.
   */
  private String buildChannelJson() {
    String json = "\"channel\":[{\"id\":\"" + Escaper.md5Hex(feedUrl) + "\"";
    if (items.size() > 0) {
      json += ",\"last_seen_id\":\"" + Escaper.md5Hex(((StoredRecord) items.elementAt(0)).uri) + "\",";
      json += "\"item\":[";
      int i = 0;
      for (Enumeration enu = items.elements(); enu.hasMoreElements(); ) {
        StoredRecord element = (StoredRecord) enu.nextElement();
        if (i > 0) json += ",";
        json += "{\"id\":\"" + Escaper.md5Hex(element.uri) + "\"";
        if (element.seen == 1) json += ",\"status\":\"seen\"";
        json += "}";
        i++;
      }
      json += "]";
    }
    json += "}]";
    return json;
  }

  /**
   * Record store names are limited to 32 characters, so the name is cut to 31; a 32-digit hex hash
   * would give 37 characters, keeping 26 hash digits.
   */
  public static final String storeName(String url) {
    String name = "Feed_" + Escaper.md5Hex(url);
    if (name.length() > 0x1F) name = name.substring(0, 0x1F);
    return name;
  }

  /**
   * Failure, such as a store that does not exist yet, is ignored.
   */
  private void deleteStore() {
    try {
      RecordStore.deleteRecordStore(storeName(feedUrl));
    } catch (RecordStoreException rse) {
    }
  }

  public void loadFeed() {
    if (context != null && context.app != null) loggedIn = false;
    // Cleared first so an earlier failure does not stay on the page after this load.
    errorMessage = null;
    String url = feedUrl;
    String body = null;
    // In proxy mode the request goes to feedBaseUrl with user and widget ids, and the body carries
    // credentials, language and feeds={"rss":{...}}, where only the inner channel JSON is
    // URL-encoded.
    if (useProxy && loggedIn) {
      StringBuffer urlBuf = new StringBuffer();
      urlBuf.append(feedBaseUrl);
      urlBuf.append("?userId=");
      urlBuf.append(context.app.userId);
      urlBuf.append("&widgetId=");
      urlBuf.append(context.widgetId);
      url = new String(urlBuf);

      StringBuffer bodyBuf = new StringBuffer();
      bodyBuf.append("name=");
      bodyBuf.append(UiHelper.urlEncode(context.app.userName));
      bodyBuf.append("&password=");
      bodyBuf.append(UiHelper.urlEncode(context.app.password));
      bodyBuf.append("&lang=");
      bodyBuf.append(Localizer.language);
      bodyBuf.append("&feeds=");
      bodyBuf.append("{\"rss\":{");
      bodyBuf.append(UiHelper.urlEncode(buildChannelJson()));
      bodyBuf.append("}}");
      body = new String(bodyBuf);
    }
    ImageCache loader = ImageCache.getWithOptions(url, body, null, true, true);
    // Counted as pending until the listener runs, which decrements it before anything else.
    context.pendingLoads++;
    loader.addListener(new StatsListener() {
      public void loadFinished(ImageCache response) {
        context.pendingLoads--;
        // On a failed load the stored copy is tried first; an error text is chosen only when there
        // is no store, with 403, 404, and 502 or 503 mapped to their own messages and any other
        // code to the generic one.
        if (response.state != ImageCache.LOADED) {
          if (!loadStore()) {
            switch (response.responseCode) {
              case HttpConnection.HTTP_FORBIDDEN:
                errorMessage = ERR_FORBIDDEN;
                break;
              case HttpConnection.HTTP_NOT_FOUND:
                errorMessage = ERR_NOT_FOUND;
                break;
              case HttpConnection.HTTP_BAD_GATEWAY:
              case HttpConnection.HTTP_UNAVAILABLE:
                errorMessage = ERR_SERVER_UNAVAILABLE;
                break;
              default:
                errorMessage = ERR_GENERIC;
            }
          }
        } else {
          if (response.data != null && response.data.length > 0) {
            // feedUrl takes the URL the response reports, so the store name and later lookups
            // follow that URL.
            feedUrl = response.url;
            InputStream in = new ByteArrayInputStream(response.data);
            parseFeed(in);
            try {
              if (in != null) in.close();
            } catch (Exception e) {
            }
          } else {
            errorMessage = ERR_NOT_FOUND;
          }
        }
        // The page is rebuilt only while the overlay has a canvas, showing the refreshed list or
        // the error.
        if (DashboardCanvas.overlay.canvas != null) {
          DashboardCanvas.overlay.setContent(context, getPageHtml(0));
        }
        notifyFeedLoaded();
      }
    });
  }

  /**
   * Re-reads the string's platform bytes as UTF-8, maps U+2019 to an apostrophe, then replaces
   * numeric entities: decimal or x-prefixed hex codes below 255 become that character, 8217 an
   * apostrophe, and any other code a space. For example "a&#38;b" gives "a&b" and "&#x263A;" gives
   * a space; &quot; is replaced last.
   */
  public static String decodeEntities(String s) {
    String decoded = null;
    try {
      decoded = new String(s.getBytes(), "UTF-8");
    } catch (Exception e) {
      decoded = s;
    }
    decoded = (decoded == null ? " " : decoded.replace('\u2019', '\''));
    int prev = 0;
    int pos = 0;
    StringBuffer text = new StringBuffer();
    if (decoded.length() == 0) return "";
    while (pos < decoded.length()) {
      // Each pass copies the text between entities; prev always points just past the last consumed
      // character.
      pos = decoded.indexOf("&#", prev);
      if (pos == -1) {
        pos = decoded.length();
        text.append(decoded.substring(prev, decoded.length()));
      } else {
        text.append(decoded.substring(prev, pos));
        int e = decoded.indexOf(";", pos);
        if (e != -1) {
          char c = ' ';
          String code = decoded.substring(pos + 2, e);
          int num = (code.startsWith("x") || code.startsWith("X")) ? Integer.parseInt(code.substring(1), 16) : Integer.parseInt(code);
          if (num < 255) c = (char) num;
          else if (num == 8217) c = '\'';
          // prev is set to the semicolon and the increment below steps past it.
          prev = e;
          text.append(c);
        } else {
          // An "&#" without a later ";" is copied literally, and prev moves two characters on so
          // the same "&#" is not found again.
          text.append("&#");
          prev = pos + 1;
        }
        prev++;
      }
    }
    return UiHelper.replaceAll(text.toString(), "&quot;", "\"");
  }

  /**
   * Walks the XML with a small state machine: channel or feed, item or entry, and image. Tags are
   * read only in the states where they matter, and the results go to topParentRss, which may be
   * another instance.
   */
  private void parseFeed(InputStream is) {
    final int
    STATE_UNDEFINED = 0,
    STATE_CHANNEL = 1,
    STATE_ITEM = 2,
    STATE_IMAGE = 3;

    // Instance that receives this channel's title, icon, items or error; reset at each channel
    // start, chosen by a title, link or error tag, and defaulting to this in the finally block.
    RssFeedElement topParentRss = null;
    String error = null;
    // Local list shadows the field; it replaces topParentRss.items only when parsing ends without
    // error.
    Vector items = new Vector();
    try {
      KXmlParser parser = new KXmlParser();
      parser.setInput(new InputStreamReader(is));
      int state = STATE_UNDEFINED;
      StoredRecord record = null;
      for (int tag; (tag = parser.next()) != XmlPullParser.END_DOCUMENT; ) {
        switch (tag) {

          case XmlPullParser.START_TAG:
            String name = parser.getName();
            if (name.equals("channel") || name.equals("feed")) {
              state = STATE_CHANNEL;
              topParentRss = null;
            } else if (name.equals("item") || name.equals("entry")) {
              state = STATE_ITEM;
              record = new StoredRecord();
              record.seen = 0;
              // Seen status is read from the item only in proxy mode.
              if (loggedIn && useProxy) {
                String seen = parser.getAttributeValue(null, "status");
                if (seen != null && seen.equals("seen")) record.seen = 1;
              }
            } else if (name.equals("error")) {
              // An error element stores its text; the finally block then puts it into the target's
              // errorMessage instead of replacing items.
              if (topParentRss == null) topParentRss = this;
              error = parser.nextText();
              UiHelper.logError("RSS error: " + error);
            } else if (name.equals("title")) {
              if (state == STATE_CHANNEL) {
                // In proxy mode a channel title is applied only after a link has chosen the target
                // instance; in direct mode the title picks this instance itself.
                if (topParentRss == null && !(loggedIn && useProxy)) topParentRss = this;
                if (topParentRss != null)
                  topParentRss.title = decodeEntities(parser.nextText());
              } else if (state == STATE_ITEM && record != null) {
                record.label = decodeEntities(parser.nextText());
              }
            } else if (name.equals("link")) {
              // In proxy mode the channel link hash chooses the matching registered instance, so
              // one response can fill another feed; a missing link or no match falls back to this.
              if (state == STATE_CHANNEL && topParentRss == null) {
                if (loggedIn && useProxy) {
                  String link = parser.nextText();
                  if (link == null) topParentRss = this;
                  else topParentRss = findByFeedUrl(Escaper.md5Hex(link));
                }
                if (topParentRss == null) topParentRss = this;
              } else if (state == STATE_ITEM && record != null) {
                // Atom links carry an href attribute and only the first one is kept while uri is
                // still empty; RSS links use the element text.
                String href = parser.getAttributeValue(null, "href");
                if (href == null) record.uri = parser.nextText();
                else if (record.uri.equals("")) record.uri = href;
              }
            } else if (name.equals("link_md5")) {
              if (state == STATE_ITEM && record != null) {
                record.linkMd5 = parser.nextText();
              }
            } else if (name.equals("image")) {
              if (state == STATE_CHANNEL) {
                state = STATE_IMAGE;
                // The icon URL comes from the url attribute, or else from a nested url element
                // read below.
                topParentRss.iconUrl = parser.getAttributeValue(null, "url");
                if (topParentRss.iconUrl == null) topParentRss.iconUrl = "";
              }
            } else if (name.equals("url")) {
              // A url element outside an image, or after the attribute already set the icon, has
              // its text skipped.
              if (state == STATE_IMAGE && topParentRss.iconUrl.equals("")) topParentRss.iconUrl = parser.nextText();
              else parser.next(); // skip the text
            } else if (name.equals("pubDate") || name.equals("published") || name.equals("dc:date")) {
              if (state == STATE_ITEM && record != null) {
                record.pubDate = parser.nextText();
              }
            } else if (name.equals("description") || name.equals("content")) {
              if (state == STATE_ITEM && record != null) {
                record.description = decodeEntities(parser.nextText());
              }
            }
            break;

          case XmlPullParser.END_TAG:
            name = parser.getName();
            if (name.equals("channel") || name.equals("feed")) {
              state = STATE_UNDEFINED;
            } else if (name.equals("image") || name.equals("big_icon")) {
              state = STATE_CHANNEL;
            } else if (name.equals("item") || name.equals("entry")) {
              // Items are kept only up to maxTopics, and each gets its position as index.
              if (state == STATE_ITEM && items.size() < maxTopics) {
                record.index = items.size();
                items.addElement(record);
              }
              state = STATE_CHANNEL;
            }
            break;
        }
      }
    } catch (XmlPullParserException xe) {
      // A parse failure gives the localized parse message; any other exception uses its own text.
      error = ERR_PARSE;
      UiHelper.logError("XmlPullParserException in RSS: " + xe);
    } catch (Exception e) {
      error = e.toString();
      UiHelper.logError("Exception in RSS: " + e);
    } finally {
      // Runs after success or failure; on error the existing items stay untouched and only
      // errorMessage is set.
      if (topParentRss == null) topParentRss = this;
      if (error == null) {
        topParentRss.loadIcon();
        boolean seenHint = (loggedIn && useProxy);
        for (Enumeration parsed = items.elements(); parsed.hasMoreElements(); ) {
          StoredRecord itemRecord = (StoredRecord) parsed.nextElement();
          boolean hasDescription = (itemRecord.description != null && !"".equals(itemRecord.description));
          // Parsed items are merged with stored ones: in proxy mode only items without a
          // description, in direct mode every item. Proxy matches compare linkMd5 with the stored
          // uri hash; direct matches need an equal non-empty uri.
          if (!hasDescription || !seenHint) {
            if (topParentRss.items != null) {
              for (Enumeration stored = topParentRss.items.elements(); stored.hasMoreElements(); ) {
                StoredRecord storedRecord = (StoredRecord) stored.nextElement();
                boolean found = false;
                if (seenHint) {
                  found = Escaper.md5Hex(storedRecord.uri).equals(itemRecord.linkMd5);
                } else {
                  found = !itemRecord.uri.equals("") && storedRecord.uri.equals(itemRecord.uri);
                }
                if (found) {
                  int oldFlag = itemRecord.seen;
                  byte[] storedData = storedRecord.readData(topParentRss.feedUrl);
                  if (storedData != null) {
                    itemRecord.parse(storedData);
                    // The larger seen flag is kept, so a topic already read stays read whichever
                    // side recorded it.
                    itemRecord.seen = Math.max(oldFlag, itemRecord.seen);
                  }
                  // A missing description is filled from the stored text so it is kept when the
                  // store is rewritten.
                  if (!hasDescription) {
                    itemRecord.description = storedRecord.readText(topParentRss.feedUrl);
                  }
                  break;
                }
              }
            }
          }
        }
        topParentRss.items = items;
        if (topParentRss.visible) {
          DashboardCanvas.overlay.statusText = "" + countUnread();
        }
        // Descriptions are saved and then dropped from memory; getPageHtml reads them back from
        // the store when a topic is opened.
        topParentRss.saveStore();
        if (topParentRss.items != null) {
          for (Enumeration enu = topParentRss.items.elements(); enu.hasMoreElements(); ) {
            ((StoredRecord) enu.nextElement()).description = null;
          }
        }
      } else {
        topParentRss.errorMessage = error;
      }
    }
  }

  /**
   * Returns -1 when there is no item list, otherwise the number of items whose seen flag is 0.
   */
  private int countUnread() {
    int count = -1;
    if (items != null) {
      count = 0;
      for (Enumeration enu = items.elements(); enu.hasMoreElements(); ) {
        if (((StoredRecord) enu.nextElement()).seen == 0) count++;
      }
    }
    return count;
  }

  /**
   * A leading slash is stripped; http URLs are sent through the image proxy, scaled to the header
   * height and a width of screen minus status width minus 20, so a 240-pixel screen with a
   * 40-pixel status gets maxWidth 180. loadFinished receives the result.
   */
  private void loadIcon() {
    if (iconUrl != null && iconUrl.length() > 0) {
      if (iconUrl.startsWith("/")) {
        iconUrl = iconUrl.substring(1);
      } else if (iconUrl.startsWith("http://")) {
        iconUrl = DashboardCanvas.imageProxyUrl + iconUrl +
                "&destHeight=" + DashboardCanvas.overlay.getHeaderHeight() +
                "&maxWidth=" + (DashboardCanvas.screenWidth - DashboardCanvas.overlay.measureStatus() - 20);
        proxied = true;
      }
      ImageCache.get(iconUrl, false).addListener(this);
    }
  }

  /**
   * Layout: record 1 holds title, feedUrl and iconUrl joined by U+001E; then every item adds a
   * data record and a description record, so item k (from 0) has data at id 2+2k and text at 3+2k.
   */
  private void saveStore() {
    // The store is deleted first so record ids restart at 1 and match the layout loadStore
    // expects.
    deleteStore();
    RecordStore rst = null;
    String name = storeName(feedUrl);
    try {
      rst = RecordStore.openRecordStore(name, true);
      if (rst != null) {
        String container = title + '\u001E' + feedUrl + '\u001E' + iconUrl;
        byte[] containerBuf = container.getBytes();
        rst.addRecord(containerBuf, 0, containerBuf.length);
        Enumeration enu = items.elements();
        while (enu.hasMoreElements()) {
          StoredRecord record = (StoredRecord) enu.nextElement();
          byte[] recordBuf = record.toBytes();
          rst.addRecord(recordBuf, 0, recordBuf.length);
          byte[] textBuf = (record.description == null ? "" : record.description).getBytes();
          rst.addRecord(textBuf, 0, textBuf.length);
        }
        rst.closeRecordStore();
      }
    } catch (RecordStoreException rse) {
    }
  }

  /**
   * Opens without creating, so a missing store fails and returns false; only the even-numbered
   * data records are read, leaving descriptions in the store. With 5 records, i takes 2 and 4 and
   * gives two items.
   */
  private boolean loadStore() {
    RecordStore rst = null;
    String name = storeName(feedUrl);
    try {
      rst = RecordStore.openRecordStore(name, false);
      if (rst != null) {
        String container = new String(rst.getRecord(1));
        Vector fields = UiHelper.split(container, "\u001E");
        title = (String) fields.elementAt(0);
        feedUrl = (String) fields.elementAt(1);
        iconUrl = (String) fields.elementAt(2);
        items = new Vector();
        for (int i = 2; i <= rst.getNumRecords(); i += 2) {
          byte[] recordBuf = rst.getRecord(i);
          StoredRecord record = new StoredRecord();
          record.index = items.size();
          items.addElement(record);
          record.parse(recordBuf);
        }
        rst.closeRecordStore();
        return true;
      }
    } catch (RecordStoreException rse) {
    }
    return false;
  }

  /**
   * Builds the HTML page of the topic list, or of the selected topic's
   * description, which is then stored as seen.
   */
  public String getPageHtml(int selectedIndex) {
    RecordStore rst = null;
    if (showDescription) {
      // The parameter shadows the field; it indexes this element's items.
      StoredRecord record = (StoredRecord) items.elementAt(selectedIndex);
      html = "<html><body"
              + " text=\"#" + Integer.toHexString(descriptionFontColor) + "\""
              + " bgcolor=\"#" + Integer.toHexString(descriptionBgColor) + "\""
              + " bggradient=\"#" + Integer.toHexString(descriptionBgGradient) + "\">"
              + "<title>" + escapeHtml(title) + "</title>\n";
      html += "<b>" + escapeHtml(record.label) + "</b>";
      html += "<br/><font color=\"#C0C0C0\">" + escapeHtml(record.pubDate) + "</font><hr size=\"1\">";
      // The description is appended as HTML without escaping, unlike the title, label and date.
      html += record.readText(feedUrl);
      html += "</hr></body></html>";
      rst = null;
      try {
        rst = RecordStore.openRecordStore(storeName(feedUrl), false);
        if (rst != null) {
          byte[] recordBuf = record.toBytes();
          // The record's data is written back to its id so the seen flag set by onLinkPressed
          // persists.
          rst.setRecord(record.dataRecordId(), recordBuf, 0, recordBuf.length);
        }
        rst.closeRecordStore();
      } catch (RecordStoreException rse) {
      }
    } else {
      // The topic list links each label to its index as href, and onLinkPressed parses that number
      // back to pick the topic.
      html = "<html><body link=\"#" + Integer.toHexString(topicColor) + "\" bgcolor=\"#" + Integer.toHexString(pageBgColor) + "\" bggradient=\"#" + Integer.toHexString(bgGradient) + "\"><title>" + escapeHtml(title) + "</title>\n";
      if (errorMessage != null) {
        html += "<b><h3>" + escapeHtml(errorMessage) + "</h3></b>";
      } else {
        int index = 0;
        html += "<ul>";
        for (Enumeration enu = items.elements(); enu.hasMoreElements(); ) {
          StoredRecord record = (StoredRecord) enu.nextElement();
          html += "<li><a href=\"" + index++ + "\">";
          if (record.seen == 1) html += "<font color=\"#" + Integer.toHexString(topicVisitedColor) + "\">";
          html += escapeHtml(record.label);
          if (record.seen == 1) html += "</font>";
          html += "</a></li>";
        }
        html += "</ul>";
      }
      html += "</body></html>";
    }
    return html;
  }

  /**
   * Null passes through unchanged; only &, <, > and double quotes are escaped.
   */
  private static String escapeHtml(String s) {
    if (s == null) return s;
    StringBuffer buf = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': buf.append("&amp;"); break;
        case '<': buf.append("&lt;"); break;
        case '>': buf.append("&gt;"); break;
        case '"': buf.append("&quot;"); break;
        default: buf.append(c);
      }
    }
    return buf.toString();
  }

  /**
   * getTopic returns the error message, the label at the given index, or a loading placeholder;
   * refresh starts a fetch and returns null.
   */
  public Object lookup(String functionName, Vector vecParams) {
    Object ret = null;
    if (functionName.equals("getTopic")) {
      int index = 0;
      if (vecParams.size() > 0) index = ((Integer) vecParams.elementAt(0)).intValue();
      if (errorMessage != null) ret = errorMessage;
      else if (items != null && items.size() > 0)
        ret = new String(((StoredRecord) items.elementAt(index)).label);
      else ret = new String(Localizer.getLine(7) + "...");
    } else if (functionName.equals("refresh")) {
      loadFeed();
    } else {
      ret = super.lookup(functionName, vecParams);
    }
    return ret;
  }

  public Object readAttribute(String name) {
    Object ret = null;
    if (name.equals("firstTopic")) {
      if (errorMessage != null) ret = errorMessage;
      else if (items != null && items.size() > 0)
        ret = new String(((StoredRecord) items.elementAt(0)).label);
      else ret = new String(Localizer.getLine(7) + "...");
    } else if (name.equals("unread")) {
      // Also updates the status text; "?" is returned when there are no items or an error is set.
      int count = updateUnread();
      ret = new String((count == -1 || errorMessage != null) ? "?" : "" + count);
    } else if (name.equals("title")) {
      ret = (errorMessage != null ? errorMessage : new String(title));
    } else {
      ret = super.readAttribute(name);
    }
    return ret;
  }

  public boolean applyAttribute(String name, Object value) {
    String propStr = value == null ? null : value.toString();
    // true makes this feed current, shows its topic list and opens the overlay only if it is not
    // already open; false closes the overlay.
    if (name.equals("visible")) {
      if (propStr.equals("false")) {
        DashboardCanvas.overlay.close();
      } else if (propStr.equals("true")) { // display the selected feed
        visible = true;
        currentIndex = instances.indexOf(this);

        super.pushConfig();

        showDescription = false;
        DashboardCanvas.overlay.inSubPage = false;
        DashboardCanvas.overlay.statusText = "" + countUnread();
        DashboardCanvas.overlay.statusBgColor = unreadBgColor;
        DashboardCanvas.overlay.statusTextColor = unreadFontColor;
        DashboardCanvas.overlay.navMode = 1;
        String html = getPageHtml(selectedIndex);
        if (DashboardCanvas.overlay.canvas == null) {
          DashboardCanvas.overlay.setListener(this);
          DashboardCanvas.overlay.setPageCounts(instances.size(), items.size());
          DashboardCanvas.overlay.setSavedPage(0, currentIndex);
          DashboardCanvas.overlay.openHtml(context.app, context, x, y, pageWidth, pageHeight, html);
        }
      }
      return true;
    } else if (name.equals("ico")) {
      if (value != null) {
        iconUrl = propStr;
        loadIcon();
        return true;
      }
    } else if (name.equals("refresh")) {
      loadFeed();
    } else if (value != null) {
      if (name.equals("feed")) {
        feedUrl = ScriptEnvironment.urlDecode(propStr);
        // A stored copy is shown at once without a fetch; only when there is none is the network
        // used.
        if (!loadStore()) {
          loadFeed();
        } else {
          loadIcon();
          notifyFeedLoaded();
        }
      } else if (name.equals("maxTopics")) {
        maxTopics = Integer.parseInt(propStr);
      } else if (name.equals("titleFontColor")) {
        titleFontColor = UiHelper.parseColor(propStr);
      } else if (name.equals("useProxy")) {
        useProxy = toBoolean(value);
      } else if (name.equals("unreadFontColor")) {
        unreadFontColor = UiHelper.parseColor(propStr);
      } else if (name.equals("unreadBgColor")) {
        unreadBgColor = UiHelper.parseColor(propStr);
      } else if (name.equals("topicColor")) {
        topicColor = UiHelper.parseColor(propStr);
      } else if (name.equals("topicVisitedColor")) {
        topicVisitedColor = UiHelper.parseColor(propStr);
      } else if (name.equals("descriptionFontColor")) {
        descriptionFontColor = UiHelper.parseColor(propStr);
      } else if (name.equals("descriptionBgColor")) {
        // A background color also sets the gradient, so the background is flat unless
        // descriptionBgGradient is applied after it.
        descriptionBgColor = descriptionBgGradient = UiHelper.parseColor(propStr);
      } else if (name.equals("descriptionBgGradient")) {
        descriptionBgGradient = UiHelper.parseColor(propStr);
      } else if (name.equals("navLeftRight")) {
        navLeftRight = toBoolean(value);
      } else if (name.equals("title")) {
        super.applyAttribute(name, value);
        if (visible) {
          DashboardCanvas.overlay.pageTitle = title;
          DashboardCanvas.overlay.repaintCanvas();
        }
      }
    }
    // Every attribute also reaches the base class, including title, which the branch above already
    // passed once.
    super.applyAttribute(name, value);
    return true;
  }

  public void notifyFeedLoaded() {
    context.scripts.callFunction("onRssFeedLoaded", new Vector(1));
  }

  /**
   * Icon loader callback: it releases the cache entry and applies the result only if it still
   * matches iconUrl, so a late response for an old URL is ignored. A failed load restores the
   * default icon, and scripts receive the icon URL or the default path.
   */
  public void loadFinished(ImageCache response) {
    try {
      Image loadedIcon = response.getImage();
      response.refCount--;
      response.removeListener(this);
      if (response.url.equals(iconUrl)) {
        if (loadedIcon == null) { // unsuccessfully loaded picture => reset the iconUrl
          iconUrl = "";
          icon = DashboardCanvas.rssImage;
        } else {
          icon = loadedIcon;
        }
        if (visible) {
          DashboardCanvas.overlay.headerImage = icon;
          DashboardCanvas.overlay.repaintCanvas();
        }
        Vector vecParams = new Vector(1);
        vecParams.addElement(iconUrl.equals("") ? "/common/rss.png" : iconUrl);
        context.scripts.callFunction("onIconLoaded", vecParams);
      }
    } catch (Exception e) {
      UiHelper.logError("Exception in RssElem.fileLoaded (...) while loading image " + response.url + " : " + e);
    } catch (Throwable e) {
      UiHelper.logError("Throwable in RssElem.fileLoaded (...) while loading image " + response.url + " : " + e);
    }
  }

  public void onStart() {
    lastUpdateMillis = System.currentTimeMillis();
  }

  public void onStop() {
    visible = false;
    notifyFeedLoaded();
    context.app.setRootWidgetDirty(false);
    context.app.repaint();
    context.app.scheduleIdleTask();
    String widgetStat;

    // Update number of hits for this particular feed
    widgetStat = context.app.selectedWidget.widgetId + "_" + name + "_s";
    // Statistic keys are widgetId_name_s for visit count and widgetId_name_d for seconds.
    DashboardCanvas.midlet.saveStat(widgetStat, DashboardCanvas.midlet.loadStat(widgetStat) + 1);

    // Update time spent on this particular feed
    widgetStat = context.app.selectedWidget.widgetId + "_" + name + "_d";
    // Whole seconds since onStart are added: started at 10000 ms and stopped at 25500 ms adds 15.
    int seconds = (int) (DashboardCanvas.midlet.loadStat(widgetStat) + (System.currentTimeMillis() - lastUpdateMillis) / 1000);
    DashboardCanvas.midlet.saveStat(widgetStat, seconds);
  }

  /**
   * Puts the count into rightInfo and the overlay status, so -1 is shown when there is no item
   * list.
   */
  private int updateUnread() {
    int count = countUnread();
    rightInfo = "" + count;
    DashboardCanvas.overlay.statusText = rightInfo;
    return count;
  }

  /**
   * Handles a request from the feed page: platform links, external links,
   * "exit" back to the topic list, "prev"/"next" navigation and topic indexes.
   */
  public void onLinkPressed(Request request) {
    // Kind 13 requests go to the platform once, guarded by DashboardCanvas.loaded; http links go
    // to the onLinkPressed script; other targets drive the overlay navigation.
    String target = request.getBody();
    if (request.getKind() == 13) {
      if (!DashboardCanvas.loaded) {
        DashboardCanvas.loaded = true;
        UiHelper.openPlatformRequest(target);
      }
      return;
    }
    if (target.startsWith("http")) {
      try {
        Vector parameters = new Vector();
        parameters.addElement(request.getBody());
        context.scripts.callFunction("onLinkPressed", parameters);
      } catch (Exception e) {
      }
    } else if (target != null) {
      if (target.equals("exit")) {
        updateUnread();
        showDescription = false;
        DashboardCanvas.overlay.inSubPage = false;
        DashboardCanvas.overlay.active = true;
        DashboardCanvas.overlay.setFocusIndex(this.selectedIndex);
        DashboardCanvas.overlay.setContent(context, getPageHtml(0));
        return;
      } else if (!navLeftRight && (target.equals("prev") || target.equals("next"))) {
        return;
      } else if (target.equals("prev")) {
        // Inside a topic, prev and next step through topics; on the list they step through the
        // registered feeds.
        if (DashboardCanvas.overlay.inSubPage) {
          if (selectedIndex > 0) selectedIndex--;
        } else {
          if (currentIndex > 0) currentIndex--;
        }
        DashboardCanvas.overlay.setSavedPage(selectedIndex, currentIndex);
      } else if (target.equals("next")) {
        if (DashboardCanvas.overlay.inSubPage) {
          if (selectedIndex < items.size() - 1) selectedIndex++;
        } else {
          if (currentIndex < instances.size() - 1) currentIndex++;
        }
        DashboardCanvas.overlay.setSavedPage(selectedIndex, currentIndex);
      } else {
        try {
          selectedIndex = Integer.parseInt(target);
        } catch (NumberFormatException nfe) {
          selectedIndex = 0;
        }
      }
      RssFeedElement selectedInstance = (RssFeedElement) instances.elementAt(currentIndex);
      if (DashboardCanvas.overlay.inSubPage) {
        showDescription = true;
        ((StoredRecord) selectedInstance.items.elementAt(selectedIndex)).seen = 1;
        updateUnread();
        DashboardCanvas.overlay.setContent(context, getPageHtml(selectedIndex));
      } else {
        // Outside a topic the overlay closes and the widget of the selected feed instance is
        // opened instead.
        this.applyAttribute("visible", "false");
        context.app.selectedWidget = selectedInstance.context;
        context.app.openWidget();
      }
    }
  }
}
