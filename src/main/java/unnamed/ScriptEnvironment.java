/*
 * Connects a widget's scripts to the host app. It turns dotted variable paths into reads and
 * writes on element attributes, runs built-in functions by name, and feeds asynchronous results
 * back into script functions. getValue and setValue route a path through "global" (widgets found
 * by name), "sys" (the shared sysObject) and script objects, then through the owner widget and its
 * direct children, and finally fall back to stored variables or script globals. callExternal
 * starts URL fetches and returns a numeric ticket to the script. loadFinished later calls the
 * script's onUrlFetched with that ticket, the body and the response code. Per-widget state lives
 * in owner and variables, while sysObject is static and built by the first instance constructed.
 */
package unnamed;

import com.flurry.agent.Agent;
import com.flurry.agent.WrappedHttpConnection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.xmlpull.v1.XmlPullParser;

/**
 * Serves as the script engine's host for one widget: ScriptRunner supplies the machine,
 * StatsListener receives fetch completions, and CommandListener receives the answer to a confirm
 * dialog.
 */
public class ScriptEnvironment extends ScriptRunner implements StatsListener, CommandListener
{
    /**
     * Source of fetch tickets for this environment. It starts at 0 and is incremented after each
     * use, so the first new fetch gets ticket 0, the next gets 1, and so on.
     */
    private int requestCounter;
    /**
     * Widget whose attributes are reached through "this", "document" or its own name, and whose
     * direct children are reached by their names.
     */
    public Widget owner;
    /**
     * Values keyed by the full path string. assignValue puts Vector values here, and getValue and
     * externalValue look here before searching elements.
     */
    public Hashtable variables;
    public int pendingRequests;
    /**
     * Static and shared by every environment. Writes made through one widget's scripts are seen by
     * all the others.
     */
    public static UiElement sysObject = null;

    public ScriptEnvironment(Widget elem)
    {
        variables = new Hashtable();
        pendingRequests = 0;
        requestCounter = 0;
        owner = elem;
        // Only the first environment constructed builds sysObject and seeds its defaults. Later
        // instances reuse it with whatever values it holds by then.
        if(sysObject == null)
        {
            sysObject = new UiElement() {

                // The two traffic counters are read live from ImageCache's static fields instead
                // of from stored attributes. Every other name is looked up in this object's own
                // attributes table.
                public Object readAttribute(String name)
                {
                    if(name.equals("bytesSent"))
                        return new Integer(ImageCache.bytesSent);
                    if(name.equals("bytesReceived"))
                        return new Integer(ImageCache.bytesReceived);
                    else
                        return ScriptEnvironment.sysObject.attributes.get(name);
                }

                // The four highlight names are parsed as colours and written straight onto the
                // shared DashboardCanvas instance, so the value must be a String. Those names
                // return true without being stored. Any other name goes to the base UiElement
                // storage.
                public boolean applyAttribute(String name, Object value) {
                    if(name.equals("widgetsHilightSelectColor"))
                        DashboardCanvas.instance.selectHighlightColor = UiHelper.parseColor((String)value);
                    else
                    if(name.equals("widgetsHilightMoveColor"))
                        DashboardCanvas.instance.moveHighlightColor = UiHelper.parseColor((String)value);
                    else
                    if(name.equals("widgetsInnerHilightColor"))
                        DashboardCanvas.instance.innerHighlightColor = UiHelper.parseColor((String)value);
                    else
                    if(name.equals("elementsHilightColor"))
                        DashboardCanvas.instance.elementHighlightColor = UiHelper.parseColor((String)value);
                    else
                        return super.applyAttribute(name, value);
                    return true;
                }

            };
            // Defaults are stored through applyAttribute so that readAttribute finds them later.
            // "server" copies DashboardCanvas.serverUrl as it is at construction time.
            sysObject.applyAttribute("strength", new Integer(4));
            sysObject.applyAttribute("networkAvail", new Integer(1));
            sysObject.applyAttribute("battery", new Integer(100));
            sysObject.applyAttribute("network", new String("Operator "));
            sysObject.applyAttribute("imei", new String("unknow"));
            sysObject.applyAttribute("imsi", new String("unknow"));
            sysObject.applyAttribute("mcc", new Integer(0));
            sysObject.applyAttribute("nmc", new Integer(0));
            sysObject.applyAttribute("avail", new Integer(0));
            sysObject.applyAttribute("server", new String(DashboardCanvas.serverUrl));
        }
    }

    /**
     * Resolves a script path to a value. Only the first dot splits the path, so "a.b.c" gives
     * prefix "a" and passes "b.c" whole to readAttribute. Example: "label1.text" first asks the
     * machine for an object named "label1". If that gives no UiElement, it tries variables under
     * "label1.text", then the owner, then a direct child named "label1". Returns null when nothing
     * matches.
     */
    public Object getValue(String path)
    {
        String part = path;
        String sub = null;
        int dotPos = path.indexOf('.');
        if(dotPos != -1)
        {
            part = path.substring(0, dotPos);
            sub = path.substring(dotPos + 1);
            if(!part.equals("global"))
            {
                if(part.equals("sys"))
                {
                    if(sub.equals("bytesSent"))
                    {
                        // Reading sys.bytesSent or sys.bytesReceived also saves the current
                        // counter into the settings store under the same name, so each read
                        // persists the value.
                        owner.app.settingsStore.putInt(sub, ImageCache.bytesSent);
                        return new Integer(ImageCache.bytesSent);
                    } else
                    if(sub.equals("bytesReceived"))
                    {
                        owner.app.settingsStore.putInt(sub, ImageCache.bytesReceived);
                        return new Integer(ImageCache.bytesReceived);
                    } else
                    {
                        return sysObject.readAttribute(sub);
                    }
                }
                // Failures from the machine lookup are swallowed on purpose, so the path still
                // falls through to the variable and element search below.
                try
                {
                    Object obj = machine.findObject(part);
                    if(obj != null && (obj instanceof UiElement))
                    {
                        UiElement elem = (UiElement)obj;
                        return elem.readAttribute(sub);
                    }
                }
                catch(Exception ex)
                {
                }
            } else
            {
                // After "global." a second dot splits off the widget name. Example:
                // "global.clock.text" reads "text" from the widget named "clock". With
                // "global.clock" there is no second dot, so part stays "global" and "clock" is
                // read from a widget named "global".
                dotPos = sub.indexOf('.');
                if(dotPos != -1)
                {
                    part = sub.substring(0, dotPos);
                    sub = sub.substring(dotPos + 1);
                }
                Widget wg = owner.app.findWidgetByName(part);
                if(wg != null)
                    return wg.readAttribute(sub);
            }
        }
        // Reached for paths without a dot and for prefixed paths whose branch found nothing. The
        // key is always the full original path.
        Object obj = variables.get(path);
        if(obj != null)
            return obj;
        // A bare "this", "document" or owner name returns the owner itself. With a suffix, it
        // returns that attribute of the owner.
        if(part.equals("this") || part.equals("document") || owner.name != null && owner.name.equals(part))
            return sub != null ? owner.readAttribute(sub) : owner;
        // Scans only the owner's direct children, and the first child whose name equals the prefix
        // wins.
        Enumeration en = owner.children.elements();
        do
        {
            if(!en.hasMoreElements())
                break;
            UiElement elem = (UiElement)en.nextElement();
            if(elem.name != null && elem.name.equals(part))
                return sub != null ? elem.readAttribute(sub) : elem;
        } while(true);
        return null;
    }

    /**
     * Writes a value to the element or variable a path names, following a shorter route than
     * getValue. "global." paths write to a widget by name. "sys.dbg" is the only sys name with its
     * own handling. Other "sys." names, and paths that match nothing, fall through to the owner,
     * its children and finally a script global.
     */
    public void setValue(String path, Object data)
    {
        try {
            Object obj = null;
            String part = path;
            String sub = null;
            int dotPos = path.indexOf('.');
            if(dotPos != -1)
            {
                part = path.substring(0, dotPos);
                sub = path.substring(dotPos + 1);
                // The "global" branch always returns, even when no widget is found, so in that
                // case the value is not stored anywhere.
                if(part.equals("global"))
                {
                    dotPos = sub.indexOf('.');
                    if(dotPos != -1)
                    {
                        part = sub.substring(0, dotPos);
                        sub = sub.substring(dotPos + 1);
                    }
                    Widget wg = owner.app.findWidgetByName(part);
                    if(wg != null)
                        wg.applyAttribute(sub, data);
                    return;
                }
                if(part.equals("sys"))
                {
                    if(sub.equals("dbg"))
                    {
                        // sys.dbg both switches UiHelper.displayMode to the integer form of the
                        // value and records the value on sysObject, so later reads of sys.dbg see
                        // it.
                        UiHelper.displayMode = UiElement.toInt(data);
                        sysObject.applyAttribute(sub, data);
                        return;
                    }
                } else
                {
                    // A prefix naming a script-visible UiElement takes the whole rest of the path
                    // as an attribute name.
                    Object ref = machine.findObject(part);
                    if(ref != null && (ref instanceof UiElement))
                    {
                        ((UiElement)ref).applyAttribute(sub, data);
                        return;
                    }
                }
            }
            // Needs a suffix. A bare "this" or owner name with no attribute falls through and ends
            // up as a script global. Unlike getValue, "document" is not matched here.
            if((part.equals("this") || owner.name != null && owner.name.equals(part)) && sub != null)
            {
                owner.applyAttribute(sub, data);
                return;
            }
            Enumeration en = owner.children.elements();
            do
            {
                if(!en.hasMoreElements())
                    break;
                UiElement elem = (UiElement)en.nextElement();
                // A child matched by a bare name with no suffix makes the method return without
                // storing anything.
                if(elem.name != null && elem.name.equals(part))
                {
                    if(sub != null)
                    {
                        elem.applyAttribute(sub, data);
                        return;
                    }
                    return;
                }
            } while(true);
            // Last resort: the full path becomes a global in the script machine. A ScriptException
            // from that is ignored.
            try
            {
                machine.setGlobal(path, data);
            }
            catch(ScriptException ex1) { }
        }
        catch(OutOfMemoryError err)
        {
            UiHelper.shutDown();
        }
        catch(Throwable err)
        {
        	if( err instanceof OutOfMemoryError )
                UiHelper.shutDown();
        }

    }

    public Object xmlQuery(String xml, String selector)
    {
        Vector result = new Vector(1);
        if(xml == null || "".equals(xml))
            return result;
        org.kxml2.io.KXmlParser parser = new org.kxml2.io.KXmlParser();
        String topPath = "";
        UiElement current = null;
        String value = "";
        int level = 0;
        // topPath is the matched prefix of the selector. level counts how deep the parser is
        // inside tags that are off that prefix. active marks that text is being collected for
        // current.
        boolean active = false;
        int siblingIndex = 0;
        try
        {
            // Relaxed mode lets kXML accept markup that is not strictly well-formed, which lets
            // HTML-like feeds parse.
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
            InputStream stream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
            parser.setInput(stream, null);
            do
            {
                int type = parser.next();
                String name = parser.getName();
                switch(type)
                {
                case XmlPullParser.END_DOCUMENT:
                    return result;

                case XmlPullParser.START_TAG:
                    String childPath = topPath + "/" + name;
                    // A selector with an index after this tag name numbers every such tag at this
                    // point. siblingIndex is never reset, so it counts across the whole document
                    // in order. For "/a/b[2]" the first b becomes "/a/b[1]", misses and is
                    // skipped, and the second b matches.
                    if(level == 0 && selector.startsWith(childPath + "["))
                    {
                        siblingIndex++;
                        childPath = childPath + "[" + siblingIndex + "]";
                    }
                    if(level == 0 && selector.startsWith(childPath))
                    {
                        topPath = childPath;
                        if(selector.equals(childPath))
                        {
                            active = true;
                            current = new UiElement();
                            for(int n = 0; n < parser.getAttributeCount(); n++)
                                current.applyAttribute(parser.getAttributeName(n), parser.getAttributeValue(n));

                            value = "";
                            result.addElement(current);
                        } else
                        if(selector.charAt(childPath.length() + 1) == '@')
                        {
                            for(int n = 0; n < parser.getAttributeCount(); n++)
                            {
                                String attrName = parser.getAttributeName(n);
                                String attrValue = parser.getAttributeValue(n);
                                if(selector.equals(childPath + "/@" + attrName))
                                    result.addElement(attrValue);
                            }

                        }
                    } else
                    {
                        // A tag off the selector's path, or any tag inside a matched one, only
                        // raises the depth. Text inside nested tags of an active element is still
                        // appended to its value.
                        level++;
                    }
                    break;

                case XmlPullParser.END_TAG:
                    // Closing a nested tag only lowers the depth. Closing a tag on the path
                    // removes its last segment from topPath.
                    if(level > 0)
                        level--;
                    else
                        topPath = topPath.substring(0, topPath.lastIndexOf('/'));
                    // Once topPath no longer equals the selector, the matched tag has closed, so
                    // the collected text is stored as its "data" attribute.
                    if(active && !selector.equals(topPath))
                    {
                        current.applyAttribute("data", value);
                        active = false;
                    }
                    break;

                case XmlPullParser.TEXT:
                    if(active)
                        value = value + parser.getText();
                    break;
                }
            } while(true);
        }
        catch(Exception ex)
        {
            return result;
        }
    }

    /**
     * Replaces each "%XX" with the single char of that hex value. Bytes are not combined into
     * multi-byte characters. Example: "a%20b" gives "a b". A '%' not followed by two hex digits
     * makes substring or parseInt throw out of this method.
     */
    public static String urlDecode(String value)
    {
        if(value.indexOf('%') != -1)
        {
            int pos = 0;
            int percentage = 0;
            StringBuffer result = new StringBuffer();
            do
            {
                percentage = value.indexOf('%', pos);
                if(percentage == -1)
                {
                    result.append(value.substring(pos));
                } else
                {
                    result.append(value.substring(pos, percentage));
                    result.append((char)Integer.parseInt(value.substring(percentage + 1, percentage + 3), 16));
                    pos = percentage + 3;
                }
            } while(percentage != -1);
            return result.toString();
        } else
        {
            return value;
        }
    }

    /**
     * Replaces a few named entities between '&' and the next ';'. Example: "a &lt; b &amp; c"
     * gives "a < b & c". An '&' with no ';' within the next nine characters is kept as a literal
     * '&', and scanning resumes just after it.
     */
    public static String decodeEntities(String value)
    {
        if(value.indexOf('&') != -1)
        {
            int pos = 0;
            int percentage = 0;
            StringBuffer result = new StringBuffer();
            do
            {
                percentage = value.indexOf('&', pos);
                if(percentage == -1)
                {
                    result.append(value.substring(pos));
                } else
                {
                    result.append(value.substring(pos, percentage));
                    int endPos = value.indexOf(';', percentage);
                    if(endPos == -1 || endPos - percentage >= 10)
                    {
                        result.append("&");
                        pos = percentage + 1;
                    } else
                    {
                        // The entity is matched by prefix, and any other entity, such as "&nbsp;"
                        // or a numeric one other than "&#39", is replaced with nothing and so
                        // dropped.
                        String entityChar = value.substring(percentage, endPos);
                        String replacedEntity = "";
                        if(entityChar.startsWith("&amp"))
                            replacedEntity = "&";
                        if(entityChar.startsWith("&#39"))
                            replacedEntity = "'";
                        if(entityChar.startsWith("&lt"))
                            replacedEntity = "<";
                        if(entityChar.startsWith("&quot"))
                            replacedEntity = "\"";
                        if(entityChar.startsWith("&gt"))
                            replacedEntity = ">";
                        if(entityChar.startsWith("&hellip"))
                            replacedEntity = "...";
                        result.append(replacedEntity);
                        pos = endPos + 1;
                    }
                }
            } while(percentage != -1);
            return result.toString();
        } else
        {
            return value;
        }
    }

    /**
     * Runs a built-in function by name and passes unknown names to ScriptRunner. Arguments are
     * cast to the expected types without checks. A wrong type, a missing argument or an
     * out-of-range index throws, the Throwable handler catches it, and the script gets Integer 0.
     * Built-ins that produce no value also return Integer 0.
     */
    public Object callExternal(String name, Vector args)
        throws ScriptException
        {
        	try
        	{
	            String text = "";
	            if(name.equals("platformRequest"))
	            {
	                String url = (String)args.elementAt(0);
	                // Opens the platform URL only while DashboardCanvas.loaded is false, and then
	                // sets it. Before that it bumps a usage stat keyed by widget id plus "_tel"
	                // for tel: URLs or "_web" otherwise. Example: widget 12 with "tel:123"
	                // increments "12_tel".
	                if(!DashboardCanvas.loaded)
	                {
	                    String key = owner.app.selectedWidget.widgetId + (url.startsWith("tel") ? "_tel" : "_web");
	                    DashboardCanvas.midlet.saveStat(key, DashboardCanvas.midlet.loadStat(key) + 1);
	                    DashboardCanvas.loaded = true;
	                    UiHelper.openPlatformRequest(url);
	                }
	            } else
	            if(name.equals("strlen"))
	            {
	                return new Integer(((String)args.elementAt(0)).length());
	            } else
	            if(name.equals("refresh"))
	            {
	                owner.app.refreshSelected();
	            } else
	            if(name.equals("close"))
	            {
	                owner.app.setRootWidgetDirty(true);
	            } else
	            if(name.equals("showInfo"))
	            {
	                owner.app.runAction("prefs");
	            } else
	            if(name.equals("synchronize"))
	            {
	                // silent defaults to false and debug to true. Each is overridden only when its
	                // argument is present.
	                boolean silent = false;
	                boolean debug = true;
	                if(args.size() > 0)
	                    silent = owner.toBoolean(args.elementAt(0));
	                if(args.size() > 1)
	                    debug = owner.toBoolean(args.elementAt(1));
	                owner.app.startSync(false, false, silent, debug);
	            } else
	            if(name.equals("getexp"))
	            {
	                // getexp(text, "left*right"[, index]) returns every piece between the markers
	                // as a Vector, or just the piece at the given index.
	                Object obj = splitByMarker((String)args.elementAt(0), (String)args.elementAt(1));
	                if(args.size() > 2)
	                {
	                    Integer index = (Integer)args.elementAt(2);
	                    obj = ((Vector)obj).elementAt(index.intValue());
	                }
	                return obj;
	            } else
	            if(name.equals("elemAt"))
	            {
	                return ((Vector)args.elementAt(0)).elementAt(((Integer)args.elementAt(1)).intValue());
	            } else
	            if(name.equals("arrayLen"))
	            {
	                Vector array = (Vector)args.elementAt(0);
	                return new Integer(array.size());
	            } else
	            if(name.equals("evaluate"))
	            {
	                // evaluate(path, value) assigns through assignValue, so Vectors go to
	                // variables and anything else goes through setValue.
	                assignValue((String)args.elementAt(0), args.elementAt(1));
	            } else
	            if(name.equals("evaluate2") || name.equals("eval"))
	            {
	                String code = (String)args.elementAt(0);
	                // Runs a string of script source in this environment's machine.
	                machine.evaluateScript(code);
	            } else
	            if(name.equals("mod"))
	                return new Integer(UiElement.toInt(args.elementAt(0)) % UiElement.toInt(args.elementAt(1)));
	            else
	            if(name.equals("typeof"))
	            {
	                // A null argument matches none of the instanceof tests and is reported as
	                // "object".
	                Object obj = args.elementAt(0);
	                if(obj instanceof String)
	                    return "string";
	                if(obj instanceof DecimalNumber)
	                    return "float";
	                if(obj instanceof Integer)
	                    return "integer";
	                if(obj instanceof Vector)
	                    return "array";
	                else
	                    return "object";
	            } else
	            if(name.equals("toint"))
	                return UiElement.toInteger(args.elementAt(0));
	            else
	            if(name.equals("tostring"))
	                return args.elementAt(0).toString();
	            else
	            if(name.equals("tofloat"))
	            {
	                // The argument is turned into its string form and parsed as a base-10
	                // DecimalNumber.
	                Object value = args.elementAt(0).toString();
	                if(value instanceof String)
	                    return DecimalNumber.parse((String)value, 10);
	                if(value instanceof Integer)
	                    return new DecimalNumber(((Integer)value).intValue());
	            } else
	            if(name.equals("createArray") || name.equals("Array"))
	            {
	                return new Vector();
	            } else
	            if(name.equals("showTips"))
	            {
	                String message = (String)args.elementAt(0);
	                owner.app.showMessage(Localizer.translate(message));
	            } else
	            if(name.equals("count"))
	                return new Integer(((Vector)args.elementAt(0)).size());
	            else
	            if(name.equals("isnull"))
	            {
	                // Returns 1 for a null argument and 0 otherwise. With no arguments it falls
	                // through to the shared return of 0.
	                if(args.size() >= 1)
	                {
	                    return new Integer(args.elementAt(0) == null ? 1 : 0);
	                }
	            } else
	            if(name.equals("dump"))
	            {
	                // Prints the machine's last result to standard error, if there is one.
	                if(machine.lastResult != null)
	                    System.err.println(machine.lastResult.toString());
	            } else
	            if(name.equals("indexof"))
	            {
	                int start = 0;
	                if(args.size() > 2)
	                    start = ((Integer)args.elementAt(2)).intValue();
	                // Optional third argument is the start position. Returns -1 when the substring
	                // is not found.
	                return new Integer(((String)args.elementAt(0)).indexOf((String)args.elementAt(1), start));
	            } else
	            if(name.equals("substr"))
	            {
	                // Uses Java substring bounds, so the third argument is an exclusive end index,
	                // not a length. Example: substr("hello", 1, 3) returns "el".
	                if(args.size() >= 3)
	                    return ((String)args.elementAt(0)).substring(((Integer)args.elementAt(1)).intValue(), ((Integer)args.elementAt(2)).intValue());
	                else
	                    return ((String)args.elementAt(0)).substring(((Integer)args.elementAt(1)).intValue());
	            } else
	            if(name.equals("lowerCase"))
	                return ((String)args.elementAt(0)).toLowerCase();
	            else
	            if(name.equals("upperCase"))
	                return ((String)args.elementAt(0)).toUpperCase();
	            else
	            if(name.equals("trim"))
	                return ((String)args.elementAt(0)).trim();
	            else
	            if(name.equals("displayAbout"))
	            {
	                owner.app.showInfo();
	            } else
	            if(name.equals("resetDataCounter"))
	            {
	                owner.app.resetBandwidth();
	            } else
	            if(name.equals("startWith"))
	            {
	                // Returns the strings "true" or "false", not a boolean. With fewer than two
	                // arguments it tests "" against "" and returns "true".
	                String value = "";
	                String prefix = "";
	                if(args.size() >= 2)
	                {
	                    value = (String)args.elementAt(0);
	                    prefix = (String)args.elementAt(1);
	                }
	                return (value.startsWith(prefix) ? "true" : "false");
	            } else
	            if(name.equals("strWidth"))
	            {
	                // The first argument must be a TextWidget object itself, not a name, because
	                // it is cast directly.
	                TextWidget tw = (TextWidget)args.elementAt(0);
	                String value = (String)args.elementAt(1);
	                return new Integer(tw.measureWidth(value));
	            } else
	            if(name.equals("getFontHeight"))
	            {
	                String labelVal = (String)args.elementAt(0);
	                // Looks up a direct child of the owner by name. An unknown name gives null,
	                // which throws and makes the call return 0.
	                TextWidget tw = (TextWidget)owner.getChildByName(labelVal);
	                return new Integer(tw.getTextHeight());
	            } else
	            if(name.equals("getBaseLine"))
	            {
	                String labelVal = (String)args.elementAt(0);
	                TextWidget tw = (TextWidget)owner.getChildByName(labelVal);
	                return new Integer(tw.getBaseline());
	            } else
	            if(name.equals("getListLabel"))
	            {
	                // getListLabel("list.field", value) maps a stored value back to its display
	                // label. List items are strings whose part after the first comma is the value.
	                // Example: with item "Paris,75" and value "75", the label comes from
	                // ff.getLabelPart("Paris,75"). Any missing piece returns the value unchanged.
	                if(args.size() < 2)
	                    return "";
	                String path = (String)args.elementAt(0);
	                int dotPos = path.indexOf(".");
	                if(dotPos == -1)
	                    return "";
	                String value = (String)args.elementAt(1);
	                String listName = path.substring(0, dotPos);
	                path = path.substring(dotPos + 1);
	                TextBoxField tbf = (TextBoxField)owner.getChildByName(listName);
	                if(tbf != null)
	                {
	                    FormField ff = (FormField)tbf.getChildByName(path);
	                    if(ff != null && ff.elements != null)
	                    {
	                        Enumeration en = ff.elements.elements();
	                        String label = null;
	                        do
	                        {
	                            if(!en.hasMoreElements())
	                                break;
	                            String item = (String)en.nextElement();
	                            if(item.substring(item.indexOf(",") + 1).equals(value))
	                            {
	                                label = ff.getLabelPart(item);
	                                break;
	                            }
	                        } while(true);
	                        if(label != null)
	                            return label;
	                        else
	                            return value;
	                    }
	                }
	                return value;
	            } else
	            if(name.equals("explode"))
	            {
	                // The delimiter defaults to a comma when no second argument is given.
	                String delim = ",";
	                if(args.size() > 1)
	                    delim = (String)args.elementAt(1);
	                return UiHelper.split((String)args.elementAt(0), delim);
	            } else
	            if(name.equals("fetchURL") || name.equals("XMLHttpRequest"))
	            {
	                // Argument order is url, then postData and headers only when both are present,
	                // then an optional etag. A two-argument call sends no post data.
	                String url = (String)args.elementAt(0);
	                String postData = null;
	                String htmlHeaders = null;
	                String etag = null;
	                if(args.size() >= 3)
	                {
	                    postData = (String)args.elementAt(1);
	                    htmlHeaders = (String)args.elementAt(2);
	                }
	                if(args.size() >= 4)
	                    etag = (String)args.elementAt(3);
	                ImageCache ic = ImageCache.getFull(url, etag, postData, htmlHeaders, null, false, true, false);
	                // useCount of 1 or less means this call created the cache entry, so it gets a
	                // fresh ticket. A repeated URL keeps its earlier ticket, and a finished entry
	                // is reset to PENDING_DOWNLOAD so it downloads again. Example: fetching A,
	                // then B, then A returns 0, 1, 0.
	                if(ic.useCount <= 1)
	                    ic.attachment = new Integer(requestCounter++);
	                else
	                if(ic.state == ImageCache.LOADED || ic.state == ImageCache.FAILED || ic.state == ImageCache.ERROR_LOADING || ic.state == ImageCache.INVALID)
	                    ic.state = ImageCache.PENDING_DOWNLOAD;
	                // A load is counted on the owner only when this listener was newly added.
	                // loadFinished takes it off again.
	                if(ic.addListener(this))
	                    owner.pendingLoads++;
	                // The script keeps this ticket and compares it with the first argument of
	                // onUrlFetched.
	                return ic.attachment;
	            } else
	            if(name.equals("fetchURLSecure"))
	            {
	                String url = (String)args.elementAt(0);
	                // The password goes only to the account server: a url under sys.server, or a
	                // relative one, which is read from the widgets folder.
	                boolean own = !url.startsWith("http://") && !url.startsWith("https://") || url.startsWith(DashboardCanvas.serverUrl + "/");
	                // userId, username and wid are always appended after a '?' added here, and the
	                // password only when own is true. Values are URL-encoded.
	                url = url + "?userId=" + owner.app.userId + "&username=" + UiHelper.urlEncode(owner.app.userName) + (own ? "&password=" + UiHelper.urlEncode(owner.app.password) : "") + "&wid=" + owner.widgetId;
	                ImageCache ic = ImageCache.getCached(url);
	                // getCached takes no etag or post data. Unlike fetchURL, a reused entry is
	                // reset to PENDING_DOWNLOAD whatever its current state.
	                if(ic.useCount <= 1)
	                    ic.attachment = new Integer(requestCounter++);
	                else
	                    ic.state = ImageCache.PENDING_DOWNLOAD;
	                if(ic.addListener(this))
	                    owner.pendingLoads++;
	                return ic.attachment;
	            } else
	            if(name.equals("getHeight"))
	                return new Integer(DashboardCanvas.screenHeight);
	            else
	            if(name.equals("getWidth"))
	                return new Integer(DashboardCanvas.screenWidth);
	            else
	            if(name.equals("time"))
	                return Calendar.getInstance().getTime().toString();
	            else
	            if(name.equals("urlchange"))
	            {
	                String url = (String)args.elementAt(0);
	                return UiHelper.urlEncode(url);
	            } else
	            if(name.equals("smsSend"))
	            {
	                // Sends only with exactly two arguments, destination and text. Any other count
	                // does nothing and returns 0.
	                if(args.size() == 2)
	                {
	                    final String dest = (String)args.elementAt(0);
	                    final String msg = (String)args.elementAt(1);
	                    // Sending runs on its own thread so the script and UI do not wait on the
	                    // messaging connection. The script always gets 0 back at once.
	                    Thread smsThread = new Thread(new Runnable() {

	                        public MessageConnection connection;

	                        public void run()
	                        {
	                        	try
                              	{
	                        		sendMessage();
	                        	}
	                        	catch( Throwable th )
	                        	{
	                        		// Anything thrown outside the inner handlers is reported
	                        		// through the Flurry agent instead of ending the thread with
	                        		// an exception.
	                        		Agent.doLogException(th,57L);
	                        	}
	                        }

	                        public void sendMessage()
	                        {
	                        	try {
	                        		connection = (MessageConnection)WrappedHttpConnection.open("sms://" + dest);
	                                TextMessage message = (TextMessage)connection.newMessage("text");
	                                message.setPayloadText(msg);
	                                connection.send(message);
	                                com.brimelia.engine.MobidgetsMain midlet = DashboardCanvas.midlet;
	                                // The "_sms" usage stat is bumped only after send returns
	                                // without throwing.
	                                String key = owner.app.selectedWidget.widgetId + "_sms";
	                                midlet.saveStat(key, DashboardCanvas.midlet.loadStat(key) + 1);
	                            } catch(InterruptedIOException ex) {
	                            } catch(IOException ex) {
	                            } catch(SecurityException sex) {
	                            } finally {
	                                // The connection is closed on every path, including after an
	                                // I/O or security failure.
	                                if(connection != null)
	                                    try {
	                                        connection.close();
	                                    } catch(IOException ex) { }
	                            }
	                        }

	                    });
	                    smsThread.start();
	                }
	            } else
	            if(name.equals("repaint"))
	            {
	                owner.requestRepaint();
	            } else
	            if(name.equals("repaintFull"))
	            {
	                owner.app.repaint();
	            } else
	            if(name.equals("xml_evaluate"))
	            {
	                // xml_evaluate(xml, selector[, index]) returns the whole result Vector, or
	                // with an index one item. An index past the end gives an empty UiElement
	                // rather than a Vector.
	                String path = (String)args.elementAt(1);
	                Object obj = xmlQuery((String)args.elementAt(0), path);
	                if(args.size() > 2)
	                {
	                    int index = ((Integer)args.elementAt(2)).intValue();
	                    if(((Vector)obj).size() > index)
	                        return ((Vector)obj).elementAt(index);
	                    obj = new UiElement();
	                }
	                return obj;
	            } else
	            if(name.equals("decode_entities"))
	                return decodeEntities((String)args.elementAt(0));
	            else
	            if(name.equals("replaceAll"))
	            {
	                // Needs text, search and replacement. With fewer arguments the text is
	                // returned unchanged.
	                if(args.size() > 2)
	                    return UiHelper.replaceAll((String)args.elementAt(0), (String)args.elementAt(1), (String)args.elementAt(2));
	                else
	                    return (String)args.elementAt(0);
	            } else
	            if(name.equals("println"))
	            {
	                // Arguments are joined with no separator. The line also goes to the in-app log
	                // when debugging is on.
	                for(int n = 0; n < args.size(); n++)
	                    text = text + args.elementAt(n);

	                System.out.println(text);
	                if(UiHelper.debugEnabled)
	                {
	                    UiHelper.appendLog(text);
	                    UiHelper.appendLog("\n");
	                }
	            } else
	            if(name.equals("print"))
	            {
	                for(int n = 0; n < args.size(); n++)
	                    text = text + args.elementAt(n);

	                System.out.print(text);
	                if(UiHelper.debugEnabled)
	                    UiHelper.appendLog(text);
	            } else
	            if(name.equals("vibrate"))
	                owner.app.getDisplay().vibrate(UiElement.toInt(args.elementAt(0)));
	            else
	            if(name.equals("flashBacklight"))
	            {
	                int duration = UiElement.toInt(args.elementAt(0));
	                owner.app.getDisplay().flashBacklight(duration);
	            } else
	            if(name.equals("showView"))
	            {
	                if(args.size() > 0)
	                {
	                    String view = (String)args.elementAt(0);
	                    owner.app.runAction(view);
	                }
	            } else
	            if(name.equals("createWidget"))
	            {
	                // Entities are decoded, and the markup is parsed as a new widget under the
	                // root using the platform's default byte encoding.
	                String strWidget = UiHelper.decodeEntities((String)args.elementAt(0));
	                UiElement newWidget = owner.app.rootWidget.parseWidget(null, new ByteArrayInputStream(strWidget.trim().getBytes()), true);
	                if(newWidget != null)
	                {
	                    Widget wg = (Widget)newWidget;
	                    // A widget whose markup lacks the word "background" gets x and y of -1.
	                    // The first two visible widgets get y of 0 and 1, and the visible list is
	                    // cleared. The root cache is saved whenever parsing returns a widget.
	                    if(strWidget.indexOf("background") == -1)
	                    {
	                        wg.applyAttribute("x", Integer.toString(-1));
	                        wg.applyAttribute("y", Integer.toString(-1));
	                        if(owner.app.visibleWidgets.size() > 0)
	                            ((Widget)owner.app.visibleWidgets.elementAt(0)).applyAttribute("y", Integer.toString(0));
	                        if(owner.app.visibleWidgets.size() > 1)
	                            ((Widget)owner.app.visibleWidgets.elementAt(1)).applyAttribute("y", Integer.toString(1));
	                        owner.app.clearVisibleWidgets();
	                    }
	                    owner.app.saveRootCache();
	                }
	            } else
	            if(name.equals("deleteWidget"))
	            {
	                String id = (String)args.elementAt(0);
	                // The id arrives as text and is trimmed before conversion. The root cache is
	                // saved only when deleteSelected reports true.
	                int widgetId = UiElement.toInt(id.trim());
	                if(owner.app.deleteSelected(owner.app.findWidgetById(widgetId)))
	                    owner.app.saveRootCache();
	            } else
	            if(name.equals("alert"))
	                UiHelper.showAlert((String)args.elementAt(0), owner.app);
	            else
	            if(name.equals("confirm"))
	                UiHelper.showOptionsAlert(Localizer.translate((String)args.elementAt(0)), owner.app).setCommandListener(this);
	            else
	            if(name.equals("getPersonalValue"))
	            {
	                // Returns the value as a string for userId, userName and widgetId. Any other
	                // key falls through to 0.
	                String key = args.elementAt(0).toString();
	                if(key.equals("userId"))
	                    return "" + owner.app.userId;
	                if(key.equals("userName"))
	                    return "" + owner.app.userName;
	                // The account password is not handed to scripts; fetchURLSecure sends it.
	                if(key.equals("password"))
	                    return "";
	                if(key.equals("widgetId"))
	                    return "" + owner.widgetId;
	            } else
	            if(name.equals("getLanguage"))
	                return Localizer.language;
	            else
	            if(name.equals("getTranslation"))
	                return Localizer.translate(args.elementAt(0).toString());
	            else
	            if(name.equals("createObject"))
	            {
	                try
	                {
	                    // Needs a fully qualified class name with a public no-argument
	                    // constructor. On failure it prints a message and returns 0.
	                    Class cls = Class.forName((String)args.elementAt(0));
	                    return cls.newInstance();
	                }
	                catch(Exception ex)
	                {
	                    System.out.println("Cannot find class: " + args.elementAt(0));
	                }
	            } else
	            if(name.equals("widgetExist"))
	                return owner.app.findWidgetByName((String)args.elementAt(0)) == null ? "false" : "true";
	            else
	            if(name.equals("loadInCache"))
	            {
	                // Relative URLs are resolved against the owner. No ticket is set here, so if
	                // the entry has none, loadFinished invalidates it instead of calling
	                // onUrlFetched.
	                ImageCache ic = ImageCache.getCached(owner.resolveUrl((String)args.elementAt(0)));
	                if(ic.addListener(this))
	                    owner.pendingLoads++;
	            } else
	            if(name.equals("gc"))
	            {
	                System.gc();
	            } else
	            {
	                // Names not handled above go to ScriptRunner.
	                super.callExternal(name, args);
	            }
	        }
	        catch(OutOfMemoryError err)
	        {
	            UiHelper.shutDown();
	        }
	        catch(Throwable err)
	        {
	        	if( err instanceof OutOfMemoryError )
	                UiHelper.shutDown();
	        }
            // Common result for built-ins with no value of their own and for any call that threw.
            return new Integer(0);
        }

    /**
     * Gives the script its top-level names. "sys" is the shared system object and "global" is the
     * app's root widget. Other names come from stored variables first, then from the element
     * search in getValue.
     */
    public Object externalValue(String varname)
        throws ScriptException
    {
        if(varname.equals("sys"))
            return sysObject;
        if(varname.equals("global"))
            return owner.app.rootWidget;
        Object obj = variables.get(varname);
        if(obj == null)
            obj = getValue(varname);
        return obj;
    }

    /**
     * Collects every piece of value that lies between the text before and after the '*' in tag.
     * Example: value "<b>1</b><b>2</b>" with tag "<b>*</b>" gives ["1", "2"]. A tag without '*', a
     * tag of just "*", or no matches gives a one-element Vector holding "".
     */
    public Object splitByMarker(String value, String tag)
    {
        Vector output = new Vector();
        int index = tag.indexOf('*');
        if(index != -1 && tag.length() > 1)
        {
            String left = tag.substring(0, index);
            String right = tag.substring(index + 1);
            // The next search for the left part starts at the right marker just found, so pieces
            // never overlap.
            for(index = value.indexOf(left); index != -1; index = value.indexOf(left, index))
            {
                int p = value.indexOf(right, index + left.length());
                // An opening marker with no closing marker after it ends the scan.
                if(p == -1)
                    break;
                output.addElement(value.substring(index + left.length(), p));
                // With no left part, the next piece starts after this right part.
                index = left.length() == 0 ? p + right.length() : p;
            }

        }
        if(output.size() == 0)
            output.addElement(new String(""));
        return output;
    }

    /**
     * Returns the display to the app screen and passes "cancel" to the script's onConfirmation for
     * a CANCEL command, or "ok" for any other. Anything thrown is logged through the Flurry agent.
     */
    public void commandAction(Command cmd, Displayable d)
    {
    	try
    	{
        UiHelper.showScreen(owner.app);
        String res = "ok";
        Vector args = new Vector(1);
        if(cmd.getCommandType() == Command.CANCEL)
            res = "cancel";
        args.addElement(res);
        callFunction("onConfirmation", args);
    	}
    	catch( Throwable e )
    	{
       		Agent.doLogException(e, 2265 );
    	}
    }

    /**
     * "Date" gives a CalendarValue built from the arguments. Other names turn '_' into '.', and a
     * name with no dot is placed in the plugins package. Example: "Foo" loads
     * com.brimelia.plugins.Foo, and "my_pkg_Foo" loads my.pkg.Foo. Returns null when the class
     * cannot be loaded or created.
     */
    public Object createObject(String className, Vector args)
    {
        Object result = null;
        if(className.equals("Date"))
            return new CalendarValue(args);
        String realName = className.replace('_', '.');
        if(realName.indexOf('.') == -1)
            realName = "com.brimelia.plugins." + realName;
        try
        {
            Class cls = Class.forName(realName);
            result = cls.newInstance();
        }
        catch(Exception ex)
        {
            System.out.println("Cannot find class:" + realName);
        }
        return result;
    }

    /**
     * Vectors are kept under the full path in variables, so arrays are read back from there. Every
     * other value goes through the element routing in setValue.
     */
    public void assignValue(String varpath, Object value)
    {
        if(value instanceof Vector)
            variables.put(varpath, value);
        else
            setValue(varpath, value);
    }

    /**
     * Called when a cache entry finishes loading. It undoes the pending count and the listener
     * added when the fetch started. An entry without a ticket is invalidated and not reported.
     * Otherwise onUrlFetched gets (ticket, body or "" when absent, response code). Exceptions are
     * swallowed.
     */
    public void loadFinished(ImageCache ic)
    {
    	try {
            owner.pendingLoads--;
    
            ic.removeListener(this);
            if(ic.attachment == null)
            {
                ic.invalidate();
                return;
            }
            Vector args = new Vector();
            args.addElement(ic.attachment);
            String cnt = ic.asString();
            if(cnt == null)
                cnt = "";
            args.addElement(cnt);
            args.addElement(new Integer(ic.responseCode));
            callFunction("onUrlFetched", args);
        }
        catch(Exception ex) { }
    }

    /**
     * True for any named object the machine finds, not only functions. A lookup error counts as
     * absent.
     */
    public boolean hasFunction(String funcName)
    {
        try
        {
            return machine.findObject(funcName) != null;
        }
        catch(ScriptException ex)
        {
            return false;
        }
    }

    /**
     * Calls the named script function only if the machine finds it, and returns null otherwise or
     * on error. suppressInfo is set before the call. machine.inUse is cleared in finally on every
     * path, including when the function does not exist.
     */
    public Object callFunction(String funcName, Vector args)
    {
        Object obj = null;
        try
        {
            obj = machine.findObject(funcName);
            if(obj != null)
            {
                owner.app.suppressInfo = true;
                return invokeFunction(funcName, args);
            }
        }
        catch(NullPointerException ex) { }
        catch(ScriptException ex)
        {
            ex.printStackTrace();
        }
        catch(Exception ex)
        {
            UiHelper.logError("callScriptFunctionNoThrow EXCEPTION***********");
            ex.printStackTrace();
        }
        finally
        {
            machine.inUse = false;
        }
        return null;
    }

}
