/*
 * Loads a dashboard widget from an XML description and turns it into a tree of UI elements with
 * attached scripts, settings and a paint routine. A load begins in load() or in
 * applyAttribute("src"), which register this object as a listener on an ImageCache entry and count
 * the load in pendingLoads. loadFinished() then either hands language strings to Localizer or
 * passes the bytes to parseWidget(), which builds child elements through createElement(), collects
 * script blocks and runs them, and at the root level reuses or replaces widgets from
 * app.previousWidgets. Positions and preference values are shared with app.settingsStore under
 * keys of the form "#<widgetId>.<attribute>": storeX/storeY/storeLayout write them, and
 * applyStoredValues and the attribute loop in parseWidget read them. appendXml writes the layout
 * back out, and paint draws the selection highlight, background, border, children and a busy
 * indicator while loads are pending.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.xmlpull.v1.XmlPullParser;

public class Widget extends FocusGroup implements StatsListener {
    /**
     * Incremented each time this widget registers on an ImageCache entry (load, a src attribute,
     * or a languages.xml file) and decremented in loadFinished; while it is above zero, paint
     * draws the activity indicator over the widget.
     */
    public int pendingLoads = 0;

    /** The ScriptEnvironment used for this Widget. */
    public ScriptEnvironment scripts;

    /**
     * Owning canvas; supplies the root widget, the settings store, the interaction mode and the
     * highlight colours read by paint and onSelected.
     */
    public DashboardCanvas app;

    /**
     * Directory of the last source, up to and including the final slash, or "/" when the source
     * has no slash; for example "w/clock/main.xml" gives "w/clock/".
     */
    public String basePath = "";

    /**
     * Panel shown when the widget is selected; set to the first FullScreenPanel met during
     * parsing, or by the "view" attribute.
     */
    public FullScreenPanel activeView = null;

    /**
     * Set by a "mode" value containing "absolute"; paint then ignores the parent's offset and
     * draws relative to 0,0.
     */
    public boolean absolute = false;

    /**
     * Set by a "mode" value containing "static", or by a header or footer type.
     */
    public boolean isStatic = false;

    /**
     * Cleared for header and footer widgets and otherwise taken from the "removable" attribute.
     */
    public boolean removable = true;

    /** The key to be used in the global settings store. */
    public int widgetId;

    /**
     * Shared counter for widgets with no explicit id; it is pre-decremented, so they get -1, -2
     * and so on, and it restarts at 0 when a widget becomes the root.
     */
    public static int idCounter = 0;

    /**
     * One-shot flag consumed by the next "src" attribute; applyAttribute resets it to false after
     * each src, so it must be applied before src to take effect.
     */
    private boolean forceDownload = false;

    /**
     * Parsed with UiHelper.parseColor from the "hilightColor" attribute.
     */
    public int hilightColor = 16711680;

    /**
     * -1 marks the background highlight as unset, the same convention paint uses for color and
     * bgColor.
     */
    public int hilightBgColor = -1;

    /**
     * True when the resolved width is greater than 50 pixels; see the "width" branch of
     * applyAttribute.
     */
    public boolean largeWidth = false;

    /**
     * Create an as-yet uninitialized Widget - basically, a generic grouping structure.
     */
    public Widget(DashboardCanvas ca) {
        app = ca;

        color = -1;
        bgColor = -1;
        scripts = new ScriptEnvironment(this);
        // Going through applyAttribute stores the fresh negative id in widgetId; no source is
        // loaded, so this widget starts as an empty group.
        applyAttribute("id", Integer.toString(--idCounter));
    }

    public Widget(String src, DashboardCanvas ca) {
        app = ca;

        scripts = new ScriptEnvironment(this);
        color = -1;
        bgColor = -1;

        // When a root already exists, the new widget joins the root's children with a negative id
        // and a 48 by 48 default size; otherwise it becomes the root itself and the id counter
        // restarts.
        if (app.rootWidget != null) {
            ca.rootWidget.children.addElement(this);
            applyAttribute("id", Integer.toString(--idCounter));
            applyAttribute("width", Integer.toString(48));
            applyAttribute("height", Integer.toString(48));
        } else {
            idCounter = 0;
            ca.setRootWidget(this);
        }

        // parseWidget passes null here for child widgets, so nothing loads until their src
        // attribute is applied later.
        load(src);
    }

    public void load(String src) {
        if (src != null) {
            ImageCache ic;
            int p = src.lastIndexOf('/');
            // Same derivation as the src branch of applyAttribute; a source with no slash, such as
            // "root.xml", gives "/".
            basePath = p != -1 ? src.substring(0, p + 1) : "/";

            // A root.xml source is fetched through getWithOptions with the "ROOTXML" key; every
            // other source uses the shared cached entry.
            if (src != null && src.endsWith("root.xml")) {
                ic = ImageCache.getWithOptions(src, null, "ROOTXML", false, false);
            } else {
                ic = ImageCache.getCached(src);
            }

            // Paired with the decrement in loadFinished; the count keeps the busy indicator
            // visible until this entry reports back.
            pendingLoads++;
            ic.addListener(this);
        }
    }

    public void runScripts() {
        try {
            // Evaluates all script blocks appended during parsing as one unit; a ScriptException
            // is dropped, so a bad script leaves the widget usable without its behaviour.
            scripts.evaluate();
        } catch (ScriptException se) {
        }
    }

    public void loadFinished(ImageCache cache) {
        // The count is lowered before the try block, so a parse failure still clears this load
        // from the busy indicator.
        pendingLoads--;

        try {
            // Detaching first means this widget receives only one notification per registration.
            cache.removeListener(this);
            ByteArrayInputStream bais = new ByteArrayInputStream(cache.data);

            // Language files requested by applyAttribute("src") come back through this same
            // callback; they are told apart by their cache key and only feed Localizer.
            if (cache.cacheKey.endsWith("languages.xml")) {
                Localizer.loadXmlStrings(bais);
            } else {
                // Regular widget XML is parsed into this widget, then onReady is passed down to
                // the direct children.
                parseWidget(cache.url, bais, false);
                onReady();
            }
        } catch (Exception ex) {
            // Any exception is logged with the source url and widget name and is otherwise
            // ignored.
            UiHelper.logError(new StringBuffer().append("Exception ").append(ex)
                    .append(" in fileLoaded.\nContext: ")
                    .append(cache.url).append(" ").append(name).toString());
        }
    }

    private void applyStoredValues() {
        // Matching keys look like "#7.x" for widgetId 7; the attribute name is the text after the
        // last dot, so "#7.visible" is applied as "visible". A key matches if it contains the
        // prefix anywhere.
        String prefix = new StringBuffer().append("#").append(widgetId).append(".").toString();
        Enumeration keys = app.settingsStore.getValues().keys();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();

            if (key.indexOf(prefix) != -1) {
                String val = app.settingsStore.getString(key, null);
                applyAttribute(key.substring(key.lastIndexOf('.') + 1), val);
            }
        }
    }

    public boolean isBackground() {
        // Case-insensitive test: a widget counts as a background if either its name or its src
        // contains "background".
        if (name != null && name.toLowerCase().indexOf("background") != -1) {
            return true;
        }

        String src = (String) readAttribute("src");

        if (src != null && src.toLowerCase().indexOf("background") != -1) {
            return true;
        }

        return false;
    }

    /**
     * Given a tag name, create a corresponding UIElement.
     * @param tagName the tag to create
     * @return the created UIElement, or null if unknown
     */
    public UiElement createElement(String tagName) {
        // Maps a tag to an element class; the result is null when the tag matches no class, and
        // parseWidget then skips that tag and its attributes.
        UiElement obj = null;

        try {
            if (tagName.equals("image") || tagName.equals("img")) {
                obj = new ImageElement();
            } else if (tagName.equals("elem")) {
                obj = new UiElement();
            } else if (tagName.equals("anim")) {
                obj = new AnimatedElement();
            } else if (tagName.equals("text")) {
                obj = new TextWidget();
            } else if (tagName.equals("poly")) {
                obj = new RotatedTriangle();
            } else if (tagName.equals("html")) {
                obj = new HtmlElement();
            } else if (tagName.equals("rssReader")) {
                obj = new RssFeedElement();
            } else if (tagName.equals("adElem")) {
                obj = new AdBanner();
            } else if (tagName.equals("view")) {
                obj = new FullScreenPanel();
            } else if (tagName.equals("style")) {
                obj = new UiElement();
                // Style elements are also registered in app.allElements, and parseWidget does not
                // add them to any group.
                app.allElements.addElement(obj);
            } else if (tagName.equals("form")) {
                // "form" and "prefs" both build a TextBoxField with argument 0, while "textbox"
                // uses 1.
                obj = new TextBoxField(0);
            } else if (tagName.equals("prefs")) {
                obj = new TextBoxField(0);
            } else if (tagName.equals("textbox"))
                obj = new TextBoxField(1);
            else if (tagName.equals("pref") || tagName.equals("input"))
                obj = new FormField();
            else if (tagName.equals("timer")) {
                obj = new IntervalRefresher();
            } else if (tagName.equals("animator")) {
                obj = new ForLoop();
            } else if (tagName.equals("table")) {
                obj = new TableView();
            } else {
                try {
                    // Any other tag is tried as a plugin class named after the tag and created
                    // with its no-argument constructor; a missing class quietly returns null.
                    obj = (UiElement) Class.forName("com.brimelia.plugins." + tagName).newInstance();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                }
            }
        } catch (OutOfMemoryError oome) {
            // Running out of memory while creating an element shuts the application down; other
            // throwables just leave the result null.
            UiHelper.shutDown();
        } catch (Throwable t) {
            if (t instanceof OutOfMemoryError) {
                UiHelper.shutDown();
            }
        }

        return obj;
    }

    /**
     * Streams the XML and builds elements in document order. currentGroup follows the nesting of
     * group tags, insideWidget gates ordinary element tags, and rootLevel is switched on by a
     * "widgets" tag. Returns the last root-level widget handled, or null.
     */
    public UiElement parseWidget(String widgetSrc, InputStream in, boolean rootLevel) {
        int event, id;
        String tag = null;
        org.kxml2.io.KXmlParser parser;
        String srcVal;
        UiElement obj, uiElem;
        UiElement result = null;
        FocusGroup currentGroup = this;
        boolean insideWidget = false;

        if (name == null) {
            // Until a name attribute arrives, the source path doubles as the name used in child
            // element names and in log messages.
            name = widgetSrc;
        }

        if (in == null) {
            UiHelper.logError(new StringBuffer().append("Can not open ").append(widgetSrc).toString());

            return null;
        }

        parser = new org.kxml2.io.KXmlParser();

        try {
            parser.setInput(in, null);

            // Only start and end tags change state; text and other events are passed over.
            for (event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                switch (event) {
                    case XmlPullParser.END_TAG:
                        tag = parser.getName();

                        if (tag.equals("script")) {
                            continue;
                        }

                        if (tag.equals("view") || tag.equals("form") || tag.equals("prefs")
                                || tag.equals("textbox")) {
                            // Closing a view/form/prefs/textbox returns to this widget's own parent
                            // group, not to the enclosing group's parent.
                            currentGroup = parent;
                        } else if (tag.equals("table")) {
                            // A table is a group only one level deep, so its end tag returns to
                            // the group that held it.
                            currentGroup = currentGroup.parent;
                        } else if (tag.equals("widget")) {
                            insideWidget = false;
                        } else if (tag.equals("widgets")) {
                            // After the closing "widgets" tag, later widget tags are treated as
                            // this widget's own, and the canvas is asked to find the background
                            // among the widgets just built.
                            rootLevel = false;
                            app.findBackgroundWidget();
                        }

                        break;

                    case XmlPullParser.START_TAG:
                        tag = parser.getName();

                        if (tag.equals("script")) {
                            String blk = parser.nextText();
                            // Only appended here; the whole script runs once the widget is parsed.
                            scripts.appendScript(blk);
                            continue;
                        } // end script

                        uiElem = null;

                        if (tag.equals("widget")) {
                            // Element tags are accepted only between a widget start and end tag.
                            insideWidget = true;

                            if (rootLevel) {
                                // At root level each "widget" tag describes a separate dashboard
                                // widget, and one from the previous layout with the same id is
                                // reused where possible.
                                String previousId = parser.getAttributeValue(null, "id");
                                boolean forceRefresh = "true".equals(parser.getAttributeValue(null, "forceDownload"));
                                String newSrc = parser.getAttributeValue(null, "src");

                                obj = null;

                                if (previousId != null && app.previousWidgets != null) {
                                    id = toInt(previousId);

                                    int pcLen = app.previousWidgets.size();
                                    Widget prev;

                                    for (int i = 0; i < pcLen; i++) {
                                        prev = (Widget) app.previousWidgets.elementAt(i);

                                        // A matching previous widget is reused unless
                                        // forceDownload is "true" or its src differs from the new
                                        // one; in that case it is reinitialised, which also clears
                                        // its stored settings, and a new widget is built.
                                        if (prev != null && id == prev.widgetId) {
                                            String src = (String) prev.readAttribute("src");
                                            boolean srcChanged = src != null && !src.equals(newSrc);

                                            if (forceRefresh || srcChanged) {
                                                obj = null;
                                                prev.onInit();
                                            } else {
                                                obj = prev;
                                                // A reused widget keeps its loaded content; only x
                                                // and y from the XML are taken, and they are saved
                                                // to the settings store at once.
                                                obj.applyAttribute("needsRefresh", "true");

                                                String x = parser.getAttributeValue(null, "x");

                                                if (x != null) {
                                                    obj.left = toInt(x);
                                                }

                                                String y = parser.getAttributeValue(null, "y");

                                                if (y != null) {
                                                    obj.top = toInt(y);
                                                }

                                                ((Widget) obj).storeLayout();
                                                app.rootWidget.children.addElement(obj);
                                            }

                                            // Clearing the slot stops the same previous widget
                                            // being matched twice.
                                            app.previousWidgets.setElementAt(null, i);

                                            break;
                                        }
                                    }
                                }

                                if (obj == null) {
                                    // With a root present, this constructor adds the new widget to
                                    // the root's children with a negative id; the XML id then
                                    // replaces it.
                                    obj = new Widget(null, app);

                                    if (previousId != null) {
                                        obj.applyAttribute("id", previousId);
                                    }
                                }

                                uiElem = obj;
                                result = uiElem;

                                uiElem.applyAttribute("name", parser.getAttributeValue(null, "name"));

                                // && binds tighter than ||, so this reads as "src mentions
                                // background, or the widget already counts as a background".
                                if (newSrc != null && newSrc.toLowerCase().indexOf("background") != -1 || ((Widget) uiElem).isBackground()) {
                                    uiElem.name = "background";

                                    // only modify background if we've got a new one in the panel
                                    app.rootWidget.children.removeElement(uiElem);

                                    Widget child;

                                    for (Enumeration e = app.rootWidget.children.elements(); e.hasMoreElements();) {
                                        child = (Widget) e.nextElement();

                                        if (child.isBackground()) {
                                            app.deleteSelected(child);
                                        }
                                    }

                                    // Index 0 puts the background first in the child list, so it
                                    // is painted underneath every other widget.
                                    app.rootWidget.children.insertElementAt(uiElem, 0);
                                }
                            } else {
                                // A widget tag below root level describes this widget itself, so
                                // its attributes apply here.
                                uiElem = this;
                            }
                        } // widget tag start
                        else if (tag.equals("widgets")) {
                            // A "widgets" tag makes this widget a full-screen container and starts
                            // root-level handling.
                            uiElem = this;
                            rootLevel = true;
                            width = DashboardCanvas.screenWidth;
                            height = DashboardCanvas.screenHeight;
                        } else if (insideWidget) {
                            // Outside a widget, unknown or ordinary tags create nothing.
                            uiElem = createElement(tag);
                        }

                        // We attempted to create a new element..
                        if (uiElem != null) {
                            if (uiElem instanceof FullScreenPanel && this.activeView == null) {
                                this.activeView = (FullScreenPanel) uiElem;
                            }

                            // Widgets are already held in the root's child list and styles in
                            // app.allElements, so only other elements join the current group.
                            // Names combine the widget name and the tag; widget "clock" with a
                            // text tag gives "clock_text".
                            if (!(uiElem instanceof Widget) && !tag.equals("style")) {
                                currentGroup.children.addElement(uiElem);

                                uiElem.name = new StringBuffer().append(name).append("_").append(tag).toString();

                                // A field is persisted only inside a group named "prefs"; a prefs
                                // TextBoxField is named "<widget>_prefs" at first and renamed
                                // "prefs" after its attributes, so fields nested in it see that
                                // name.
                                if (uiElem instanceof FormField) {
                                    ((FormField) uiElem).persisted = currentGroup.name.equals("prefs");
                                }
                            }

                            uiElem.parent = currentGroup;
                            uiElem.context = this;

                            // Groups become the target for nested tags until their end tag moves
                            // currentGroup back out.
                            if (uiElem instanceof FocusGroup) {
                                currentGroup = (FocusGroup) uiElem;
                            }

                            srcVal = null;

                            // Stored settings are applied before the XML attributes; the loop
                            // below skips any attribute that already has a stored value, so saved
                            // user settings win over defaults in the XML.
                            if (uiElem instanceof Widget) {
                                ((Widget) uiElem).applyStoredValues();
                            }

                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                String an = parser.getAttributeName(i);
                                String av = parser.getAttributeValue(i);
                                boolean entered = false;
                                boolean hasStoredValue = false;

                                // For a widget, an attribute whose name matches a persisted field
                                // in an existing prefs panel goes into that field's value instead
                                // of the widget.
                                if (uiElem instanceof Widget) {
                                    // global settings have greater priority
                                    String prefix = new StringBuffer().append("#").append(((Widget) uiElem).widgetId).append(".").toString();
                                    String generatedKey = new StringBuffer().append(prefix).append(an).toString();
                                    TextBoxField textField = (TextBoxField) ((Widget) uiElem).getChildByName("prefs");

                                    if (textField != null) {
                                        for (Enumeration e = textField.children.elements(); e.hasMoreElements();) {
                                            FormField field = (FormField) e.nextElement();

                                            if (field.persisted && field.name.equals(an)) {
                                                field.applyAttribute("value", av);
                                                entered = true;

                                                break;
                                            }
                                        }
                                    }

                                    hasStoredValue = app.settingsStore.getString(generatedKey, null) != null;
                                } else if (uiElem instanceof FormField && "value".equals(an) && ((FormField) uiElem).persisted) {
                                    // A persisted field takes any value held on the owning widget
                                    // under the field's name and then clears that entry, so the
                                    // value is moved across only once.
                                    String val = (String) context.readAttribute(uiElem.name);

                                    if (val != null) {
                                        uiElem.applyAttribute("value", val);
                                        context.applyAttribute(uiElem.name, null);
                                        entered = true;
                                    }
                                }

                                if (!hasStoredValue && !entered) {
                                    // src is held back in srcVal and applied after every other
                                    // attribute, so id, forceDownload and stored settings are in
                                    // place before loading starts.
                                    if (an.equals("src")) {
                                        if (uiElem instanceof Widget) {
                                            // apply src only after initializing all settings for the widget
                                            String src = (String) uiElem.readAttribute("src");

                                            // A reused widget whose src is unchanged is not
                                            // fetched again.
                                            if (src == null || !src.equals(av)) {
                                                srcVal = av;

                                                // derive the name from the src if no name is specified
                                                if (uiElem.name == null || "".equals(uiElem.name)) {
                                                    int m = srcVal.lastIndexOf('/');

                                                    if (m == -1) {
                                                        uiElem.name = srcVal;
                                                    } else if (srcVal.startsWith("http://")) {
                                                        uiElem.name = srcVal.substring(m);
                                                        uiElem.name = uiElem.name.substring(0, uiElem.name.length() - 4);
                                                    } else {
                                                        uiElem.name = srcVal.substring(0, m);
                                                    }
                                                }
                                            }
                                        } else {
                                            srcVal = av;
                                        }
                                    } else {
                                        uiElem.applyAttribute(an, av);

                                        // At root level, x and y from the XML are saved to the
                                        // settings store right after they are applied.
                                        if (rootLevel && uiElem instanceof Widget) {
                                            if ("x".equals(an)) {
                                                ((Widget) uiElem).storeX();
                                            } else if ("y".equals(an)) {
                                                ((Widget) uiElem).storeY();
                                            }
                                        }
                                    }
                                }
                            }

                            if (uiElem instanceof TextBoxField) {
                                // The prefs panel gets the fixed name "prefs", which
                                // getChildByName("prefs") and the persisted flag above depend on.
                                if (uiElem.name.endsWith("prefs")) {
                                    uiElem.name = "prefs";
                                }
                            } else if (uiElem instanceof FormField) {
                                ((FormField) uiElem).buildElements();
                            }

                            if (srcVal != null) {
                                uiElem.applyAttribute("src", srcVal);
                            }

                            // Elements are enabled only after all attributes, including src, have
                            // been applied.
                            uiElem.enabled = true;

                        }
                }
            }

            // Header and footer scripts always run. Other widgets run theirs only when
            // WidgetScriptThread.running is off.
            if (!WidgetScriptThread.running || this == DashboardCanvas.headerWidget || this == DashboardCanvas.footerWidget) {
                runScripts();
            }

            // Returns the last root-level widget found, or null when the XML described only this
            // widget.
            return result;
        } catch (OutOfMemoryError oome) {
            // Running out of memory shuts the application down; other exceptions are logged with
            // the widget, path and last tag, and the partial result is returned.
            UiHelper.shutDown();
        } catch (Exception e) {
            UiHelper.logError(new StringBuffer().append("Widget : ").append(name)
                    .append("\n    Method : initWidgetXML\n")
                    .append("Path : ").append(widgetSrc)
                    .append("\n   Tag : ").append(tag)
                    .append("\n Error : ").append(
                    e).toString());
        } catch (Throwable t) {
            if (t instanceof OutOfMemoryError) {
                UiHelper.shutDown();
            }
        }

        return result;
    }

    /**
     * Does nothing while the widget's parent group is hidden. The timer's own onTimer script takes
     * precedence over the onTimerFired function. Script errors are swallowed so the timer keeps
     * firing.
     */
    public void onTimer(IntervalRefresher irf) {
        try {
            if (parent.visible) {
                // The onTimerFired function is called with an empty parameter list.
                Vector paramList = new Vector(1);
                String src = (String) irf.readAttribute("onTimer");

                if (src != null) {
                    scripts.machine.evaluateScript(src);
                } else {
                    scripts.callFunction("onTimerFired", paramList);
                }

                // A repaint is requested after either kind of script so any changes it made
                // appear.
                requestRepaint();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Time the active panel was last shown, in milliseconds; onSelected subtracts it on hide to
     * add whole seconds to the display-time statistic.
     */
    private long shownAt = 0L;

    public StringBuffer appendXml(StringBuffer sb) {
        // The root writes a "widgets" element wrapping every child, then the header and footer
        // widgets, and resets the statistics start time. Every child is cast to Widget.
        if (this == app.rootWidget) {
            Widget c;
            sb.append("root=<widgets");
            sb.append(DashboardCanvas.midlet.getStatEngine()).append(">\n");

            for (Enumeration it = children.elements(); it.hasMoreElements();) {
                c = (Widget) it.nextElement();
                c.appendXml(sb);
            }

            DashboardCanvas.headerWidget.appendXml(sb);
            DashboardCanvas.footerWidget.appendXml(sb);
            sb.append("</widgets>\n");
            DashboardCanvas.midlet.resetStartTime();
        } else if (name == null || name.equals("sys")) {
        } else {
            String src = (String) readAttribute("src");
            // Each quoted value is closed by the next append, giving for example name="clock"
            // src="w/c.xml" x="10" y="20".
            sb.append(new StringBuffer().append("<widget").append(" name=\"").append(name).toString());

            if (src != null && !"".equals(src)) {
                sb.append(new StringBuffer().append("\" src=\"").append(src).toString());
            }
            sb.append(new StringBuffer().append("\" x=\"").append(left).append("\"")
                    .append(" y=\"").append(top).append("\"").toString());

            Object elemId = readAttribute("id");

            if (elemId != null) {
                int id = toInt(elemId);
                sb.append(new StringBuffer().append(" id=\"").append(id).append("\"").toString());
            }

            Object ver = readAttribute("version");

            if (ver != null) {
                sb.append(new StringBuffer().append(" version=\"").append(ver).append("\"").toString());
            }

            Object type = readAttribute("type");

            if (type != null) {
                sb.append(new StringBuffer().append(" type=\"").append(type).append("\"").toString());
            }

            // Header and footer widgets are marked offline.
            if (this == DashboardCanvas.headerWidget || this == DashboardCanvas.footerWidget) {
                sb.append(" mode=\"offline\"");
            }

            if (context == null) {
                context = this;
            }

            TextBoxField ff = (TextBoxField) getChildByName("prefs");

            if (ff != null) {
                FormField pref;

                // Only persisted, non-static preference values are written, each as an extra
                // attribute named after its field.
                for (Enumeration e = ff.children.elements(); e.hasMoreElements();) {
                    pref = (FormField) e.nextElement();

                    if (pref.persisted && !pref.isStatic) {
                        sb.append(new StringBuffer().append(" ").append(pref.name).append("=\"")
                                .append(pref.readAttribute("value")).append("\"").toString());
                    }
                }
            }

            // Per-widget statistics text from the midlet is appended just before the element
            // closes.
            sb.append(DashboardCanvas.midlet.getStatWidget(toInt(elemId)));
            sb.append(" />\n");
        }

        return sb;
    }

    /**
     * Serialize the x position of this widget to the settings store.
     */
    public void storeX() {
        // For widgetId 7 and left 12, this stores "12" under "#7.x", the key applyStoredValues
        // reads back as attribute "x".
        final String k = new StringBuffer().append("#").append(widgetId).append(".").append("x").toString();
        final String val = Integer.toString(left);
        app.settingsStore.putString(k, val);
    }

    /**
     * Serialize the y position of this widget to the settings store.
     */
    public void storeY() {
        final String k = new StringBuffer().append("#").append(widgetId).append(".").append("y").toString();
        final String val = Integer.toString(top);
        app.settingsStore.putString(k, val);
    }

    /**
     * Serialize the position and visibility of this widget to the settings store.
     */
    public void storeLayout() {
        String k = new StringBuffer().append("#").append(widgetId).append(".x").toString();
        String val = Integer.toString(left);
        app.settingsStore.putString(k, val);

        k = new StringBuffer().append("#").append(widgetId).append(".y").toString();
        val = Integer.toString(top);
        app.settingsStore.putString(k, val);

        k = new StringBuffer().append("#").append(widgetId).append(".visible").toString();
        // Visibility is stored as the text "true" or "false" and comes back through
        // applyStoredValues as the "visible" attribute.
        val = new StringBuffer().append("").append(visible).toString();
        app.settingsStore.putString(k, val);
    }

    public Object readAttribute(String s) {
        // The name is served from the name field rather than the attribute table used by the
        // superclass.
        if (s.equals("name")) {
            return name;
        }

        return super.readAttribute(s);
    }

    /**
     * Handles widget-specific keys and then, except for the two highlight colours, passes every
     * key on to the superclass as well.
     */
    public boolean applyAttribute(String key, Object val) {
        if (key.equals("mode")) {
            String s;

            // Mode is a comma-separated list; flags are only switched on here, never off.
            for (Enumeration e = UiHelper.split((String) val, ",").elements(); e.hasMoreElements();) {
                s = (String) e.nextElement();

                if (s.equals("static")) {
                    isStatic = true;
                } else if (s.equals("absolute")) {
                    absolute = true;
                }
            }
        } else if (key.equals("removable")) {
            removable = toBoolean(val);
        } else if (key.equals("id")) {
            widgetId = toInt(val);
        } else if (key.equals("src")) {
            String src = (String) val;
            int m = src.lastIndexOf('/');
            basePath = m != -1 ? src.substring(0, m + 1) : "/";

            if (name == null) {
                name = src;
            }

            String cacheKey = null;

            // A forced download of a relative source strips a leading slash and prefixes
            // widgetBaseUrl, while the cache key keeps the short path; "/w/c.xml" becomes key
            // "w/c.xml".
            if (forceDownload && !src.startsWith("http://") && !src.startsWith("https://")) {
                if (src.startsWith("/")) {
                    src = src.substring(1);
                }

                cacheKey = src;
                src = new StringBuffer().append(DashboardCanvas.widgetBaseUrl).append(src).toString();
            }

            forceDownload = false;

            if (!src.equals("root.xml")) {
                if (src.startsWith("http://")) {
                    src = new StringBuffer().append(DashboardCanvas.widgetSrcUrl).append("?url=").append(src).append("&lang=").append(Localizer.language).toString();
                } else {
                    // Other sources also request the languages.xml file in the same directory;
                    // "w/clock/main.xml" asks for "w/clock/languages.xml", and a source with no
                    // slash asks for "/languages.xml".
                    int i = src.lastIndexOf('/');

                    String dir = (i != -1 ? src.substring(0, i) : "");
                    ImageCache strings = ImageCache.getCached(new StringBuffer().append(dir).append("/languages.xml").toString());
                    pendingLoads++;
                    strings.addListener(this);
                }
            }

            ImageCache ic = ImageCache.getCached(src);

            if (cacheKey != null) {
                ic.cacheKey = cacheKey;
            }

            // Each registration here is one more pending load, matched by one call to
            // loadFinished.
            pendingLoads++;
            ic.addListener(this);
        } else if (key.equals("type")) {
            String type = (String) val;

            // Header and footer types register this widget in the canvas's static slots and make
            // it fixed and not removable.
            if ("header".equals(type)) {
                DashboardCanvas.headerWidget = this;
                DashboardCanvas.headerWidget.removable = false;
                DashboardCanvas.headerWidget.isStatic = true;
            }

            if ("footer".equals(type)) {
                DashboardCanvas.footerWidget = this;
                DashboardCanvas.footerWidget.removable = false;
                DashboardCanvas.footerWidget.isStatic = true;
            }
        } else if (key.equals("forceDownload")) {
            forceDownload = toBoolean(val);
        } else if (key.equals("view")) {
            try {
                // A missing or non-panel child is ignored, leaving activeView unchanged.
                activeView = (FullScreenPanel) getChildByName((String) val);
            } catch (Exception e) {
            }
        } else if (key.equals("hilightColor")) {
            hilightColor = UiHelper.parseColor((String) val);

            return true;
        } else if (key.equals("hilightBgColor")) {
            hilightBgColor = UiHelper.parseColor((String) val);

            return true;
        } else if (key.equals("width")) {
            // The width is resolved against the screen width before the superclass sees it; 48 is
            // not large, 60 is, and a large width makes the canvas clear its visible widgets.
            val = toInteger(resolvePercent(val, DashboardCanvas.screenWidth));
            largeWidth = toInt(val) > 50;

            if (largeWidth) {
                context.app.clearVisibleWidgets();
            }
        }

        return super.applyAttribute(key, val);
    }

    public void paint(Graphics g, int x, int y) {
        int innerColor, outerColor;

        if (!visible) {
            return;
        }

        if (absolute) {
            x = 0;
            y = 0;
        }

        // A selection ring is drawn only while the canvas has refreshRequested set: mode 2 uses
        // the move colour, while modes 1 and 4 and the header or footer use the select colour.
        // Each falls back to a default when the canvas value is -1.
        if (selected) {
            outerColor = -1;
            innerColor = -1;

            if (app.mode == 2) {
                outerColor = app.moveHighlightColor != -1 ? app.moveHighlightColor : 10485760;
                innerColor = app.innerHighlightColor != -1 ? app.innerHighlightColor : 14737632;
            } else if (app.mode == 1 || app.mode == 4 || this == DashboardCanvas.headerWidget || this == DashboardCanvas.footerWidget) {
                outerColor = app.selectHighlightColor != -1 ? app.selectHighlightColor : 128;
                innerColor = app.innerHighlightColor != -1 ? app.innerHighlightColor : 14737632;
            }

            if (app.refreshRequested && outerColor != -1 && innerColor != -1) {
                g.setColor(outerColor);
                // The outer ring extends 4 pixels beyond the widget and the inner one 2 pixels, so
                // a 2 pixel band of the outer colour shows around the inner fill.
                g.fillRoundRect(x + left - 4, y + top - 4, width + 8, height + 8, 10, 10);
                g.setColor(innerColor);
                g.fillRoundRect(x + left - 2, y + top - 2, width + 4, height + 4, 10, 10);
            }
        }

        String shape = (String) readAttribute("type");
        // A "round" type draws the fill and border with rounded corners.
        boolean round = shape != null && shape.equals("round");

        // -1 means no fill, and -1 in color below means no border.
        if (bgColor != -1) {
            g.setColor(bgColor);

            if (!round) {
                g.fillRect(x + left, y + top, width, height);
            } else {
                g.fillRoundRect(x + left, y + top, width, height, 10, 10);
            }
        }

        if (color != -1) {
            g.setColor(color);

            if (!round) {
                g.drawRect(x + left, y + top, width, height);
            } else {
                UiHelper.drawRoundBorder(g, x + left, y + top, width, height, 10, 10, 1);
            }
        }

        // Children are drawn relative to this widget's position; panels are left out here, and one
        // child's exception does not stop the rest.
        for (Enumeration e = children.elements(); e.hasMoreElements();) {
            try {
                UiElement o = (UiElement) e.nextElement();

                if (o.visible && !(o instanceof FullScreenPanel)) {
                    o.paint(g, x + left, y + top);
                }
            } catch (Exception ex) {
            }
        }

        if (pendingLoads > 0) {
            // Centres a 12 by 12 frame of the activity strip; for a width of 48 the left offset is
            // (48 - 12) >> 1 = 18. The frame is picked by activityIndex times 12.
            int top = y + this.top + (height - 12 >> 1);
            int left = x + this.left + (width - 12 >> 1);
            UiHelper.drawImageAnchored(g, DashboardCanvas.activityImage, DashboardCanvas.activityIndex * 12, 0, 12, 12, left, top, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void setActive(boolean b) {
        selected = b;
    }

    public void refresh() {
        // Forwards a refresh request to the widget script's onRefresh function with no arguments.
        scripts.callFunction("onRefresh", new Vector(1));
    }

    public void onSelected(boolean b) {
        selected = b;
        app.suppressInfo = false;

        // On first selection the widget's own view becomes the canvas's active element when none
        // is set.
        if (b && app.activeElement == null) {
            app.activeElement = activeView;
        }

        if (app.activeElement != null) {
            context.app.suppressInfo = true;

            app.activeElement.visible = b;

            // A panel still at focus index 0 is reset to -1 and moved forward one step.
            if (b && app.activeElement.focusIndex == 0) {
                app.activeElement.focusIndex = -1;
                app.activeElement.moveFocus(1, true);
            }

            // Scripts get onStateChange with the panel name and "true" or "false" for its
            // visibility.
            Vector paramList = new Vector();
            paramList.addElement(app.activeElement.name);
            paramList.addElement(new StringBuffer().append("").append(app.activeElement.visible).toString());
            scripts.callFunction("onStateChange", paramList);

            // Refreshable children of a hidden panel are paused, and resumed when it shows again.
            setChildrenPaused(app.activeElement, !app.activeElement.visible);

            if (b) {
                shownAt = System.currentTimeMillis();
            } else {
                int act;
                String id;

                // On hide, the counter "<id>_<panel>_s" goes up by one and "<id>_<panel>_d" gains
                // the seconds shown; shown for 90500 ms adds 90. The id is taken from
                // app.selectedWidget.
                id = new StringBuffer().append(app.selectedWidget.widgetId).append("_").append(app.activeElement.name).append("_s").toString();
                act = DashboardCanvas.midlet.loadStat(id);
                DashboardCanvas.midlet.saveStat(id, act + 1);

                id = new StringBuffer().append(app.selectedWidget.widgetId).append("_").append(app.activeElement.name).append("_d").toString();
                act = DashboardCanvas.midlet.loadStat(id);
                long delta = (System.currentTimeMillis() - shownAt) / 1000L;
                DashboardCanvas.midlet.saveStat(id, (int) (act + delta));
            }

            // A panel's "onselected" attribute holds a script run on both show and hide; its
            // errors are ignored.
            String code = (String) app.activeElement.readAttribute("onselected");

            if (code != null) {
                try {
                    scripts.machine.evaluateScript(code);
                } catch (ScriptException e) {
                }
            }
        } else {
            // Without an active panel, the script's onSelected function is told "true" or "false"
            // instead.
            Vector paramList = new Vector(1);
            paramList.addElement(b ? "true" : "false");
            scripts.callFunction("onSelected", paramList);
        }

        app.repaint();
    }

    public void reset() {
        // Reinitialises like onInit but keeps this widget's stored settings.
        super.onInit();
    }

    public void onInit() {
        super.onInit();
        // Also deletes this widget's entries from the settings store, so stored values do not come
        // back on the next parse.
        app.clearSettingsFor(widgetId);
    }

    public void onReady() {
        // Passes the ready signal only to direct children; each child's onReady decides what
        // happens below it.
        for (Enumeration e = children.elements(); e.hasMoreElements();) {
            ((UiElement) e.nextElement()).onReady();
        }
    }

    /**
     * Pauses every Refreshable direct child when paused is true and resumes it otherwise. Deeper
     * descendants are not visited.
     */
    public void setChildrenPaused(FocusGroup target, boolean paused) {
        UiElement child;

        for (Enumeration e = target.children.elements(); e.hasMoreElements();) {
            child = (UiElement) e.nextElement();

            if (child instanceof Refreshable) {
                if (paused) {
                    ((Refreshable) child).pause();
                } else {
                    ((Refreshable) child).resume();
                }
            }
        }
    }
}
