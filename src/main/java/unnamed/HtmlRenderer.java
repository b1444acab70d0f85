/*
 * Turns the nodes in page.items into positioned boxes, paints them under a header, and moves focus
 * between the selectables. BrowserPage first fills the nodes through addNode, setText, setValue,
 * bindSelect and bindSubmit. Then render() walks them with a style stack and a one-line buffer,
 * replaces boxes and placed, and sets the bounds of each selectable. paint() and the navigation
 * methods read that layout, shifted by scrollOffset. FIRE on a text field or SELECT hands the
 * screen to a TextBox or List, and commandAction stores the edit and shows the page canvas again.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Lays out, paints and navigates the nodes that BrowserPage parses.
 * 
 * The nodes live in page.items, one per parse event: 100 + i for the start tag and 200 + i for
 * the end tag of BrowserPage's known tag i, 199 for text outside any known tag. The text inside a
 * known tag is held by that tag's start node. The selectables (links and form inputs) are the
 * Request items BrowserPage adds to selectables; their nodeIndex is the index of their start node.
 * render() gives each placed selectable its bounds (left, top, right, bottom) in screen
 * coordinates for scrollOffset 0.
 * 
 * Page settings read from BrowserPage: bgColor and bgGradient are the default page background and
 * its gradient, titleBgColor and titleBgGradient the header background and its gradient,
 * titleColor the title colour, titleAlign the title alignment (0 left, 1 centre, 2 right),
 * statusBgColor and statusTextColor the status badge background and text colours. The BODY attributes
 * BGCOLOR, BGGRADIENT, TEXT, LINK, ALINK and BACKGROUND override the page colours.
 */
public class HtmlRenderer implements CommandListener
{
    /**
     * One parse event of the page.
     */
    static class Node
    {
        /**
         * Start nodes have codes below 199, so render and findInput treat code < 199 as a start
         * tag.
         */
        int code;
        /**
         * For end nodes render drops the first character of tag to get the name, so an end node's
         * tag carries one character in front of the name.
         */
        String tag;
        Hashtable attrs;
        String text = null;
        // text inputs: the current text; checkbox and radio: "checked" or ""
        String value = null;
        // SELECT: its OPTION nodes and the selected index
        Vector options = null;
        int selected = 0;
        // submit: the inputs of its form and the FORM node
        Vector inputs = null;
        Node form = null;
        // no white space stands before the text in the source
        boolean joined = false;

        Node (int code, String tag, Hashtable attrs, String text)
        {
            this.code = code;
            this.tag = tag;
            this.attrs = attrs;
            this.text = text;
        }

        String attr (String key)
        {
            return attrs == null ? null : (String)(attrs.get (key));
        }

        boolean isInput (String type)
        {
            // TYPE is compared case-sensitively, so only the lower-case spellings used in this
            // class count.
            return "INPUT".equals(tag) && type.equals(attr("TYPE"));
        }

        boolean isCheckable ()
        {
            return isInput("checkbox") || isInput("radio");
        }

        boolean isChecked ()
        {
            // addNode starts checkboxes and radios unchecked; only setValue and activate put
            // "checked" here.
            return "checked".equals(value);
        }

        /**
         * The value a script reads or a form submits: VALUE (or "on") for checkbox and radio, the
         * selected option's value for a SELECT, the current text for other inputs.
         */
        String currentValue ()
        {
            if (isCheckable()) 
            {
                String v = attr("VALUE");
                return v == null ? "on" : v;
            }
            if ("SELECT".equals(tag)) 
            {
                // A SELECT with no options or an out-of-range selected index submits an empty
                // value.
                if (options == null || selected < 0 || selected >= options.size()) {
                    return "";
                }
                Node option = (Node)(options.elementAt (selected));
                String v = option.attr("VALUE");
                // An OPTION without VALUE submits its text, as HTML does.
                if (v == null) {
                    v = option.text == null ? "" : option.text;
                }
                return v;
            }
            return value == null ? "" : value;
        }
    }

    /**
     * One laid-out piece of the page, in content coordinates.
     */
    static class Box
    {
        static final int TEXT = 0, IMAGE = 1, INPUT = 2, RULE = 3, BULLET = 4;
        int type;
        /**
         * x and y are content coordinates from the top of the layout; breakLine sets y when the
         * line is closed.
         */
        int x, y, w, h;
        String text = null;
        Font font = null;
        int color = 0;
        boolean underline = false;
        Image image = null;
        Node node = null;
        // index into selectables, -1 for none
        int sel = -1;
    }

    /**
     * Text style in force, stacked by the start tags and dropped by the matching end tags.
     */
    static class Style
    {
        /**
         * popStyle matches on this name; the base style pushed by render has "" and is never
         * popped.
         */
        String tag;
        Font font;
        int color;
        boolean underline;
        int align;

        Style (String tag, Font font, int color, boolean underline, int align)
        {
            this.tag = tag;
            this.font = font;
            this.color = color;
            this.underline = underline;
            this.align = align;
        }
    }

    /**
     * Gap kept on the left and right of the content area.
     */
    private static final int MARGIN = 3;
    /**
     * Extra left indent for each open UL or OL.
     */
    private static final int INDENT = 12;
    /**
     * Default highlight colour; the BODY ALINK attribute replaces it in render.
     */
    private static final int FOCUS_COLOR = 0x316AC5;

    /**
     * Screen area of the whole view; the header takes the top getHeaderHeight() pixels of it.
     */
    public int x, y, width, height;
    /**
     * Index into selectables of the focused item, -1 when nothing has focus.
     */
    public int focusIndex = -1;
    /**
     * Always zero or negative: it is added to content y, and updateScroll keeps it between min(0,
     * height - contentHeight) and 0.
     */
    public int scrollOffset = 0;
    /**
     * Includes the header height, so it compares directly with height in updateScroll.
     */
    public int contentHeight = 0;
    public boolean scrolling = false;
    /**
     * Filled by BrowserPage; render matches each entry to its start node through nodeIndex.
     */
    public Vector selectables = new Vector (1);

    private BrowserPage page = null;
    private Vector boxes = new Vector (1);
    /**
     * placed[i] tells whether the last render gave selectable i a box; navigation skips
     * selectables without one.
     */
    private boolean[] placed = new boolean[0];
    /**
     * Keyed by "src#WxH"; each value holds the source Image and its scaled copy.
     */
    private Hashtable scaledImages = new Hashtable ();
    private int bgColor = 0xFFFFFF, bgGradient = 0xFFFFFF;
    private int textColor = 0, linkColor = 0x0000FF, focusColor = FOCUS_COLOR;
    private Image bgImage = null;

    // layout state, used only inside render()
    private Vector line = null;
    private Vector layoutBoxes = null;
    /**
     * cx is the next free x on the current line and cy the top of that line; lineHeight is the
     * tallest box on it so far; indent and right are the current left and right edges.
     */
    private int cx = 0, cy = 0, lineHeight = 0, indent = 0, right = 0;
    /**
     * Stack of Style; its top is the style for text being laid out.
     */
    private Vector styles = null;
    /**
     * One int[] per open UL or OL: { 1 for ordered, items counted so far }.
     */
    private Vector lists = null;
    // the node laid out has its text joined to the previous run
    private boolean joined = false;

    // the node edited in a TextBox or chosen from a List
    private Node editing = null;
    /**
     * The screen to show again, and the display to show it on, once the TextBox or List is closed.
     */
    private Displayable returnTo = null;
    private Display returnDisplay = null;
    /**
     * Kept so commandAction can tell which command was chosen.
     */
    private Command okCommand = null, backCommand = null;

    public HtmlRenderer (BrowserPage page, int x, int y, int w, int h)
    {
        this.page = page;
        setBounds (x, y, w, h);
    }

    private Node node (int index)
    {
        // Out-of-range indexes give null, so bindSubmit, bindSelect and activate do nothing for
        // them.
        if (index < 0 || index >= page.items.size()) return null;
        return (Node)(page.items.elementAt (index));
    }

    private Request selectable (int index)
    {
        return (Request)(selectables.elementAt (index));
    }

    /**
     * Appends one node to page.items, so that items.size() stays equal to BrowserPage.itemCount.
     */
    public void addNode (int code, String tag, Hashtable attrs, String text)
    {
        // Nodes are only appended, so a node's index equals its parse position, which nodeIndex
        // and the bind methods rely on.
        Node n = new Node (code, tag, attrs, text);
        if ("INPUT".equals(tag)) 
        {
            // Text-like inputs start with their VALUE attribute and checkables start unchecked;
            // the empty-string default keeps paint and submit from meeting null.
            n.value = n.isCheckable() ? "" : n.attr("VALUE");
            if (n.value == null) n.value = "";
        }
        page.items.addElement (n);
    }

    public void setText (int index, String text)
    {
        Node n = node (index);
        if (n != null) n.text = text;
    }

    public void setValue (int index, String value)
    {
        Node n = node (index);
        if (n != null) n.value = value;
    }

    public void uncheckGroup (String name)
    {
        if (name == null) return;
        int size = page.items.size();
        // Every radio with that NAME on the page is cleared, not just those in the same form.
        for (int i = 0; i < size; i++) 
        {
            Node n = (Node)(page.items.elementAt (i));
            if (n.isInput("radio") && name.equals(n.attr("NAME"))) {
                n.value = "";
            }
        }
    }

    public void bindSubmit (int submitNode, Vector inputNodes, int formStartNode)
    {
        Node n = node (submitNode);
        if (n == null) return;
        // The Vector is kept as given, so inputs added to it later are still submitted.
        n.inputs = inputNodes;
        n.form = node (formStartNode);
    }

    public void bindSelect (int selectNode, Vector optionNodes, Vector formInputs)
    {
        Node n = node (selectNode);
        if (n == null) return;
        n.options = optionNodes;
        // The first OPTION carrying SELECTED wins; with none, the first option is selected.
        n.selected = 0;
        if (optionNodes != null) 
        {
            for (int i = 0; i < optionNodes.size(); i++) 
            {
                if (((Node)(optionNodes.elementAt (i))).attr("SELECTED") != null) 
                {
                    n.selected = i;
                    break;
                }
            }
        }
        // Adds the SELECT to its form's inputs once, so submit sends its value.
        if (formInputs != null && !formInputs.contains(n)) {
            formInputs.addElement (n);
        }
    }

    public void setBounds (int x, int y, int w, int h)
    {
        // Only stores the bounds; call relayout() to lay the page out for them.
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
    }

    /**
     * Lays out again after a bounds change: scaled images are made again for the new width.
     */
    public void relayout ()
    {
        // Scaled sizes depend on the available width, so the old copies are dropped before laying
        // out again.
        scaledImages.clear();
        render();
    }

    // ------------------------------------------------------------------
    // Layout
    // ------------------------------------------------------------------

    private static Font baseFont ()
    {
        // Plain style at BrowserPage.font's face and size; every text style starts from it.
        return Font.getFont (BrowserPage.font.getFace(), Font.STYLE_PLAIN, 
            BrowserPage.font.getSize());
    }

    private static Font deriveFont (Font f, int addStyle, int size)
    {
        return Font.getFont (f.getFace(), f.getStyle() | addStyle, size);
    }

    /**
     * Accepts a trailing "px": "12px" gives 12, while "1.5" or "abc" give dflt.
     */
    private static int toInt (String s, int dflt)
    {
        if (s == null) return dflt;
        try 
        {
            s = s.trim();
            if (s.endsWith("px")) s = s.substring(0, s.length() - 2);
            return Integer.parseInt(s);
        }
        catch (NumberFormatException e) 
        {
            return dflt;
        }
    }

    private static int parseAlign (String align, int dflt)
    {
        // Returns 0 left, 1 centre or 2 right, ignoring case; anything else keeps dflt.
        if (align == null) return dflt;
        align = align.toLowerCase();
        if (align.equals("center") || align.equals("middle")) return 1;
        if (align.equals("right")) return 2;
        if (align.equals("left")) return 0;
        return dflt;
    }

    /**
     * HTML font sizes 1..7 (3 is the base size, "+n"/"-n" are relative to it) on the three
     * device sizes.
     */
    private static int fontSize (String size, int dflt)
    {
        // dflt is used only when there is no SIZE; an unreadable number counts as 3.
        if (size == null) return dflt;
        int n;
        // "+2" gives 5, which is MEDIUM; "-1" gives 2, which is SMALL; "6" gives LARGE.
        if (size.startsWith("+")) n = 3 + toInt(size.substring(1), 0);
        else if (size.startsWith("-")) n = 3 - toInt(size.substring(1), 0);
        else n = toInt(size, 3);
        if (n <= 3) return Font.SIZE_SMALL;
        if (n <= 5) return Font.SIZE_MEDIUM;
        return Font.SIZE_LARGE;
    }

    private Style style ()
    {
        // Never empty during render, because render pushes the base style first.
        return (Style)(styles.lastElement());
    }

    private void pushStyle (String tag, Font font, int color, boolean underline, int align)
    {
        styles.addElement (new Style (tag, font, color, underline, align));
    }

    /**
     * Drops the style pushed by the nearest open tag of that name, and every style above it. An
     * end tag without an open tag of its name changes nothing.
     */
    private void popStyle (String tag)
    {
        // Stops above index 0, so the base style survives any end tag. With [base, B, I], </B>
        // removes both B and I, and the later </I> then finds nothing.
        for (int i = styles.size() - 1; i > 0; i--) 
        {
            if (tag.equals(((Style)(styles.elementAt (i))).tag)) 
            {
                while (styles.size() > i) {
                    styles.removeElementAt (styles.size() - 1);
                }
                return;
            }
        }
    }

    private int availWidth ()
    {
        return right - indent;
    }

    /**
     * Ends the current line: aligns its boxes, puts them on a common bottom line and moves down.
     * An empty line is skipped unless forced (BR), which adds one blank line.
     */
    private void breakLine (boolean forced)
    {
        // An empty line only moves down when forced, by one line of the current font plus 1 pixel,
        // so BR BR leaves a blank line.
        if (line.isEmpty()) 
        {
            if (forced) {
                cy += style().font.getHeight() + 1;
            }
            cx = indent;
            return;
        }
        int used = cx - indent;
        int shift = 0;
        int align = style().align;
        // Centring example: 100 pixels available and 60 used gives a shift of 20. An overfull line
        // gets shift 0.
        if (align == 1) shift = (availWidth() - used) / 2;
        else if (align == 2) shift = availWidth() - used;
        if (shift < 0) shift = 0;
        for (int i = 0; i < line.size(); i++) 
        {
            Box b = (Box)(line.elementAt (i));
            b.x += shift;
            // Boxes sit on a common bottom edge, so a small word next to a tall image lines up
            // with the image's bottom.
            b.y = cy + lineHeight - b.h;
            layoutBoxes.addElement (b);
        }
        // One pixel of spacing between lines.
        cy += lineHeight + 1;
        line.removeAllElements();
        lineHeight = 0;
        cx = indent;
    }

    private void gap (int pixels)
    {
        breakLine (false);
        // No gap before the first laid-out line, so a page does not start with blank space.
        if (!layoutBoxes.isEmpty()) cy += pixels;
    }

    private void addBox (Box b)
    {
        // Only wraps when the line already holds a box, so a box wider than the line still goes on
        // its own line.
        if (!line.isEmpty() && cx + b.w > right) {
            breakLine (false);
        }
        b.x = cx;
        cx += b.w;
        if (b.h > lineHeight) lineHeight = b.h;
        line.addElement (b);
    }

    private void addTextBox (String word, Style s, int link, boolean space)
    {
        Font f = s.font;
        // a word continues the previous box when it has the same look
        if (space && !line.isEmpty()) 
        {
            // Merging words into one box keeps the box count low; sel must match so a link's words
            // never join plain text.
            Box last = (Box)(line.lastElement());
            int w = f.stringWidth(" " + word);
            if (last.type == Box.TEXT && last.font == f && last.color == s.color 
              && last.underline == s.underline && last.sel == link
              && last.x + last.w == cx && cx + w <= right) 
            {
                last.text = last.text + " " + word;
                last.w += w;
                cx += w;
                return;
            }
        }
        Box b = new Box ();
        b.type = Box.TEXT;
        b.text = word;
        b.font = f;
        b.color = s.color;
        b.underline = s.underline;
        b.sel = link;
        b.w = f.stringWidth(word);
        b.h = f.getHeight();
        if (space && !line.isEmpty()) 
        {
            int sw = f.charWidth(' ');
            // The space is added only when the word still fits after it; otherwise addBox wraps
            // and the word starts the next line.
            if (cx + sw + b.w <= right) {
                cx += sw;
            }
        }
        addBox (b);
    }

    /**
     * Adds the words of a text at the current position, wrapping at the right edge. A word wider
     * than the view is cut where it reaches the edge.
     */
    private void addText (String text, int link)
    {
        if (text == null) return;
        Style s = style();
        Font f = s.font;
        int len = text.length();
        int start = 0;
        // A node marked joined continues the previous word with no space, for example "<B>a</B>b".
        boolean space = !joined;
        while (start < len) 
        {
            while (start < len && isSpace(text.charAt(start))) start++;
            if (start >= len) break;
            int end = start;
            while (end < len && !isSpace(text.charAt(end))) end++;
            String word = text.substring(start, end);
            start = end;
            int sw = line.isEmpty() ? 0 : f.charWidth(' ');
            // Moves to a new line before placing a word that would overflow, so long words start
            // at the left edge.
            if (cx + sw + f.stringWidth(word) > right && !line.isEmpty()) {
                breakLine (false);
            }
            // cut words wider than the whole line
            while (f.stringWidth(word) > availWidth() && word.length() > 1) 
            {
                int cut = 1;
                while (cut < word.length() 
                  && f.substringWidth(word, 0, cut + 1) <= right - cx) cut++;
                // Even the shortest prefix does not fit after the words already on the line, so
                // start a new line and measure again.
                if (!line.isEmpty() && f.substringWidth(word, 0, cut) > right - cx) 
                {
                    breakLine (false);
                    continue;
                }
                // Added without a space, because it continues the word the previous piece ended.
                addTextBox (word.substring(0, cut), s, link, false);
                breakLine (false);
                word = word.substring(cut);
            }
            addTextBox (word, s, link, space);
            space = true;
        }
    }

    private static boolean isSpace (char c)
    {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n';
    }

    private void addImage (Node n, int link)
    {
        String src = n.attr("SRC");
        // Images come only from page.imageMap; a SRC not in the map counts as missing.
        Image img = src == null ? null : (Image)(page.imageMap.get (src));
        int w = toInt(n.attr("WIDTH"), -1);
        int h = toInt(n.attr("HEIGHT"), -1);
        if (img == null) 
        {
            // no image at all: its ALT text stands in
            String alt = n.attr("ALT");
            // Without ALT a missing image leaves nothing on the page.
            if (alt != null) addText ("[" + alt + "]", link);
            return;
        }
        Box b = new Box ();
        b.type = Box.IMAGE;
        b.node = n;
        b.sel = link;
        // Placeholders keep their own pixels; when the box has a declared size, paint centres them
        // in it.
        if (img == BrowserPage.waitImage || img == DashboardCanvas.unavailableImage) 
        {
            // placeholder: takes the declared size when there is one
            b.image = img;
            b.w = w > 0 ? w : img.getWidth();
            b.h = h > 0 ? h : img.getHeight();
        } 
        else 
        {
            int iw = img.getWidth(), ih = img.getHeight();
            // A missing dimension keeps the aspect ratio: a 200x100 image with WIDTH 50 gets
            // height 100 * 50 / 200 = 25.
            if (w <= 0 && h <= 0) { w = iw; h = ih; }
            else if (w <= 0) w = iw * h / ih;
            else if (h <= 0) h = ih * w / iw;
            int max = right - indent;
            // Too wide images shrink to the available width: 300x150 with 120 available becomes
            // 120x60.
            if (w > max && max > 0) 
            {
                h = h * max / w;
                w = max;
            }
            if (w <= 0) w = 1;
            if (h <= 0) h = 1;
            // Scaling happens only when the size differs from the image's own size.
            b.image = (w == iw && h == ih) ? img : scaled (src, img, w, h);
            b.w = w;
            b.h = h;
        }
        // Also clips a placeholder whose declared width is wider than the line.
        if (b.w > right - indent) b.w = right - indent;
        addBox (b);
    }

    /**
     * Nearest-neighbour copy of an image at another size, kept until the next relayout.
     */
    private Image scaled (String src, Image img, int w, int h)
    {
        String key = src + "#" + w + "x" + h;
        Object[] cached = (Object[])(scaledImages.get (key));
        // The cache hit also requires the same Image object, so a new image loaded under the same
        // SRC is scaled again.
        if (cached != null && cached[0] == img) {
            return (Image)(cached[1]);
        }
        Image result = img;
        try 
        {
            int iw = img.getWidth(), ih = img.getHeight();
            int[] row = new int[iw];
            int[] pixels = new int[w * h];
            for (int j = 0; j < h; j++) 
            {
                // Nearest neighbour: output row j reads source row j * ih / h, and column i reads
                // source column i * iw / w.
                img.getRGB (row, 0, iw, 0, j * ih / h, iw, 1);
                for (int i = 0; i < w; i++) {
                    pixels[j * w + i] = row[i * iw / w];
                }
            }
            // Alpha is kept, so transparent pixels stay transparent.
            result = Image.createRGBImage (pixels, w, h, true);
        }
        catch (Throwable t) 
        {
            // On any failure, such as running out of memory, the unscaled image is used; its size
            // then differs from the box, so paint centres it.
            result = img;
        }
        scaledImages.put (key, new Object[] { img, result });
        return result;
    }

    private void addInput (Node n, int sel)
    {
        Font f = baseFont();
        int fh = f.getHeight();
        Box b = new Box ();
        b.type = Box.INPUT;
        b.node = n;
        b.sel = sel;
        b.font = f;
        if (n.isCheckable()) 
        {
            // Checkboxes and radios are squares a little smaller than the base font's line height.
            b.w = fh - 2;
            b.h = fh - 2;
        } 
        else if ("SELECT".equals(n.tag)) 
        {
            int w = f.stringWidth("W");
            if (n.options != null) 
            {
                for (int i = 0; i < n.options.size(); i++) 
                {
                    String t = optionLabel ((Node)(n.options.elementAt (i)));
                    if (f.stringWidth(t) > w) w = f.stringWidth(t);
                }
            }
            // Room for the widest option label, the arrow (about a line height wide) and the
            // borders.
            b.w = w + fh + 8;
            b.h = fh + 4;
        } 
        else if (n.isInput("submit")) 
        {
            b.w = f.stringWidth(submitLabel (n)) + 10;
            b.h = fh + 4;
        } 
        else 
        {
            // text, password and phoneNumber
            int size = toInt(n.attr("SIZE"), 0);
            // SIZE counts characters at the width of '0' plus 6 for the border; without SIZE the
            // field takes half the line. The result is never below 40 pixels.
            int w = size > 0 ? size * f.charWidth('0') + 6 : availWidth() / 2;
            if (w < 40) w = 40;
            b.w = w;
            b.h = fh + 4;
        }
        if (b.w > availWidth()) b.w = availWidth();
        // A 2-pixel gap separates an input from the box before it on the line.
        if (!line.isEmpty()) cx += 2;
        addBox (b);
    }

    private static String optionLabel (Node option)
    {
        if (option.text != null) return option.text;
        String v = option.attr("VALUE");
        return v == null ? "" : v;
    }

    private static String submitLabel (Node n)
    {
        String v = n.attr("VALUE");
        return v == null ? "Submit" : v;
    }

    private void addRule (Node n)
    {
        breakLine (false);
        Box b = new Box ();
        b.type = Box.RULE;
        b.w = availWidth();
        int size = toInt(n.attr("SIZE"), 1);
        if (size < 1) size = 1;
        // SIZE is the thickness of the bar; paint leaves 3 pixels above and below it.
        b.h = size + 6;
        b.color = style().color;
        addBox (b);
        breakLine (false);
    }

    private void addBullet (int number)
    {
        Style s = style();
        if (number > 0) 
        {
            // Ordered items show "n." followed by one space; unordered items get an 8-pixel box
            // that paint draws as a small square.
            addTextBox (number + ".", s, -1, false);
            cx += s.font.charWidth(' ');
        } 
        else 
        {
            Box b = new Box ();
            b.type = Box.BULLET;
            b.color = s.color;
            b.w = 8;
            b.h = s.font.getHeight();
            addBox (b);
        }
    }

    private int color (String value, int dflt)
    {
        // A missing attribute keeps dflt; any present value goes to UiHelper.parseColor.
        return value == null ? dflt : UiHelper.parseColor(value);
    }

    /**
     * Lays out every node: sets the boxes, contentHeight and the bounds of each selectable.
     */
    public synchronized void render ()
    {
        int headerHeight = page.getHeaderHeight();
        int size = page.items.size();

        // page colours
        bgColor = page.bgColor;
        bgGradient = page.bgGradient;
        textColor = 0x000000;
        linkColor = 0x0000FF;
        focusColor = FOCUS_COLOR;
        bgImage = null;
        for (int i = 0; i < size; i++) 
        {
            Node n = (Node)(page.items.elementAt (i));
            if ("BODY".equals(n.tag)) 
            {
                if (n.attr("BGCOLOR") != null) 
                {
                    // BGCOLOR also resets the gradient end, so the background is flat unless
                    // BGGRADIENT is given too.
                    bgColor = color(n.attr("BGCOLOR"), bgColor);
                    bgGradient = bgColor;
                }
                bgGradient = color(n.attr("BGGRADIENT"), bgGradient);
                textColor = color(n.attr("TEXT"), textColor);
                linkColor = color(n.attr("LINK"), linkColor);
                focusColor = color(n.attr("ALINK"), focusColor);
                String bg = n.attr("BACKGROUND");
                if (bg != null) 
                {
                    Object img = page.imageMap.get (bg);
                    // A background still loading is not drawn; a SRC missing from imageMap leaves
                    // bgImage null.
                    if (img != BrowserPage.waitImage) bgImage = (Image)img;
                }
                break;
            }
        }

        // selectables by start node
        Hashtable selByNode = new Hashtable ();
        int count = selectables.size();
        for (int i = 0; i < count; i++) {
            selByNode.put (new Integer(selectable(i).nodeIndex), new Integer(i));
        }

        line = new Vector ();
        layoutBoxes = new Vector ();
        styles = new Vector ();
        lists = new Vector ();
        indent = MARGIN;
        right = width - MARGIN;
        // Keeps at least one pixel of line so layout still works in a very narrow view.
        if (right <= indent) right = indent + 1;
        cx = indent;
        // Two pixels of padding above the first line.
        cy = 2;
        lineHeight = 0;
        pushStyle ("", baseFont(), textColor, false, 0);
        // Selectable index of the open A, or -1; text and images inside a link get it so they take
        // focus with it.
        int link = -1;
        // Between SELECT and its end tag, the OPTION text is not laid out, since the SELECT box
        // shows it.
        boolean inSelect = false;
        // the soft keys block <div id="command"> is not shown; any </DIV> ends it, as in parse()
        boolean inCommand = false;

        for (int i = 0; i < size; i++) 
        {
            Node n = (Node)(page.items.elementAt (i));
            Integer selIndex = (Integer)(selByNode.get (new Integer(i)));
            int sel = selIndex == null ? -1 : selIndex.intValue();
            String text = n.text;
            // Read per node so addText knows whether its first word joins the previous run.
            joined = n.joined;
            if (n.code == 199) 
            {
                if (!inSelect && !inCommand) addText (text, link);
                continue;
            }
            boolean start = n.code < 199;
            String tag = start ? n.tag : n.tag.substring(1);
            if (inCommand) 
            {
                // Everything up to the next end DIV is skipped, even after a nested DIV start.
                if (!start && tag.equals("DIV")) inCommand = false;
                continue;
            }
            if (start && tag.equals("DIV") && "command".equals(n.attr("ID"))) 
            {
                inCommand = true;
                continue;
            }
            Style s = style();
            Font f = s.font;
            if (start) 
            {
                if (tag.equals("A")) 
                {
                    // An A that is not a selectable gives -1, so its text is styled as a link but
                    // cannot be focused.
                    link = sel;
                    pushStyle (tag, f, linkColor, true, s.align);
                } 
                else if (tag.equals("B") || tag.equals("STRONG")) 
                {
                    pushStyle (tag, deriveFont(f, Font.STYLE_BOLD, f.getSize()), s.color, s.underline, s.align);
                } 
                else if (tag.equals("I")) 
                {
                    pushStyle (tag, deriveFont(f, Font.STYLE_ITALIC, f.getSize()), s.color, s.underline, s.align);
                } 
                else if (tag.equals("U")) 
                {
                    pushStyle (tag, f, s.color, true, s.align);
                } 
                else if (tag.equals("FONT")) 
                {
                    pushStyle (tag, deriveFont(f, 0, fontSize(n.attr("SIZE"), f.getSize())), 
                        color(n.attr("COLOR"), s.color), s.underline, s.align);
                } 
                else if (tag.equals("BASEFONT")) 
                {
                    // BASEFONT changes the current style in place instead of pushing, so it lasts
                    // until that style is popped.
                    s.color = color(n.attr("COLOR"), s.color);
                    s.font = deriveFont(f, 0, fontSize(n.attr("SIZE"), f.getSize()));
                } 
                else if (tag.length() == 2 && tag.charAt(0) == 'H' 
                  && tag.charAt(1) >= '1' && tag.charAt(1) <= '6') 
                {
                    // Headings get a gap of a third of a line before them and a bold font by
                    // level: H1 and H2 large, H3 and H4 medium, H5 and H6 small.
                    gap (f.getHeight() / 3);
                    int level = tag.charAt(1) - '0';
                    int fs = level <= 2 ? Font.SIZE_LARGE 
                        : level <= 4 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL;
                    pushStyle (tag, Font.getFont(f.getFace(), Font.STYLE_BOLD, fs), 
                        s.color, s.underline, parseAlign(n.attr("ALIGN"), s.align));
                } 
                else if (tag.equals("P")) 
                {
                    // Paragraphs start after half a line of space and may set their own alignment
                    // until the end tag.
                    gap (f.getHeight() / 2);
                    pushStyle (tag, f, s.color, s.underline, parseAlign(n.attr("ALIGN"), s.align));
                } 
                else if (tag.equals("DIV") || tag.equals("TABLE")) 
                {
                    breakLine (false);
                    pushStyle (tag, f, s.color, s.underline, parseAlign(n.attr("ALIGN"), s.align));
                } 
                else if (tag.equals("TR") || tag.equals("FORM")) 
                {
                    breakLine (false);
                } 
                else if (tag.equals("TD")) 
                {
                    // Cells of a row flow on one line, two spaces apart; TR and its end tag break
                    // the line.
                    if (!line.isEmpty()) cx += f.charWidth(' ') * 2;
                } 
                else if (tag.equals("BR")) 
                {
                    breakLine (true);
                } 
                else if (tag.equals("HR")) 
                {
                    addRule (n);
                } 
                else if (tag.equals("UL") || tag.equals("OL")) 
                {
                    breakLine (false);
                    // A new list indents one step and starts its item count at 0.
                    lists.addElement (new int[] { tag.equals("OL") ? 1 : 0, 0 });
                    indent += INDENT;
                    cx = indent;
                } 
                else if (tag.equals("LI")) 
                {
                    breakLine (false);
                    // LI counts up in the innermost list; an LI outside any list gets an
                    // unnumbered bullet.
                    int number = 0;
                    if (!lists.isEmpty()) 
                    {
                        int[] list = (int[])(lists.lastElement());
                        list[1]++;
                        if (list[0] == 1) number = list[1];
                    }
                    addBullet (number);
                } 
                else if (tag.equals("IMG")) 
                {
                    addImage (n, link);
                } 
                else if (tag.equals("INPUT")) 
                {
                    // Other INPUT types get no box.
                    if (n.isCheckable() || n.isInput("text") || n.isInput("password") 
                      || n.isInput("phoneNumber") || n.isInput("submit")) {
                        addInput (n, sel);
                    }
                } 
                else if (tag.equals("SELECT")) 
                {
                    addInput (n, sel);
                    inSelect = true;
                }
                // the text inside the tag; TITLE is shown in the header, OPTION in its SELECT
                if (!tag.equals("TITLE") && !tag.equals("OPTION") && !tag.equals("SELECT") 
                  && !inSelect) {
                    addText (text, link);
                }
            } 
            else 
            {
                if (tag.equals("A")) 
                {
                    // Text after the end of the link no longer takes its focus.
                    link = -1;
                    popStyle (tag);
                } 
                else if (tag.equals("B") || tag.equals("STRONG") || tag.equals("I") 
                  || tag.equals("U") || tag.equals("FONT")) 
                {
                    popStyle (tag);
                } 
                else if (tag.length() == 2 && tag.charAt(0) == 'H' 
                  && tag.charAt(1) >= '1' && tag.charAt(1) <= '6') 
                {
                    breakLine (false);
                    popStyle (tag);
                    // f is the heading's font, read before the pop, so the space after a heading
                    // is a third of its own line height.
                    cy += f.getHeight() / 3;
                } 
                else if (tag.equals("P") || tag.equals("DIV") || tag.equals("TABLE")) 
                {
                    breakLine (false);
                    popStyle (tag);
                } 
                else if (tag.equals("TR") || tag.equals("LI") || tag.equals("FORM")) 
                {
                    breakLine (false);
                } 
                else if (tag.equals("UL") || tag.equals("OL")) 
                {
                    breakLine (false);
                    // An end tag without an open list leaves the indent unchanged.
                    if (!lists.isEmpty()) 
                    {
                        lists.removeElementAt (lists.size() - 1);
                        indent -= INDENT;
                        cx = indent;
                    }
                } 
                else if (tag.equals("SELECT")) 
                {
                    inSelect = false;
                }
            }
        }
        // Flushes the last line so its boxes reach layoutBoxes and cy.
        breakLine (false);

        // bounds of the selectables, in screen coordinates for scrollOffset 0
        boolean[] done = new boolean[count];
        // Bounds are in screen coordinates for scrollOffset 0: content y plus the view top below
        // the header.
        int top = y + headerHeight;
        int left = x;
        for (int i = 0; i < layoutBoxes.size(); i++) 
        {
            Box b = (Box)(layoutBoxes.elementAt (i));
            if (b.sel < 0 || b.sel >= count) continue;
            Request r = selectable (b.sel);
            int bl = left + b.x, bt = top + b.y;
            // A selectable made of several boxes, such as a link wrapped over two lines, gets the
            // rectangle holding all of them.
            if (!done[b.sel]) 
            {
                done[b.sel] = true;
                r.left = bl;
                r.top = bt;
                r.right = bl + b.w;
                r.bottom = bt + b.h;
            } 
            else 
            {
                if (bl < r.left) r.left = bl;
                if (bt < r.top) r.top = bt;
                if (bl + b.w > r.right) r.right = bl + b.w;
                if (bt + b.h > r.bottom) r.bottom = bt + b.h;
            }
        }
        for (int i = 0; i < count; i++) 
        {
            if (!done[i]) 
            {
                Request r = selectable (i);
                // Selectables with no box get -1 bounds and a false placed flag.
                r.left = r.top = r.right = r.bottom = -1;
            }
        }

        // The new layout replaces the old one only here, so paint and navigation keep the previous
        // complete layout until render ends.
        boxes = layoutBoxes;
        placed = done;
        // Content height is the header plus the laid-out lines plus 2 pixels of padding below.
        contentHeight = headerHeight + cy + 2;
        line = null;
        layoutBoxes = null;
        styles = null;
        lists = null;
        // A focus index beyond the new selectables is dropped.
        if (focusIndex >= count) focusIndex = -1;
        updateScroll();
    }

    // ------------------------------------------------------------------
    // Painting
    // ------------------------------------------------------------------

    public void paint (Graphics g)
    {
        int headerHeight = page.getHeaderHeight();
        int top = y + headerHeight;
        int viewHeight = height - headerHeight;
        // Local copy, so a render that replaces boxes during painting cannot mix two layouts.
        Vector list = boxes;

        // background
        g.setClip (x, top, width, viewHeight);
        if (bgGradient != bgColor) 
        {
            UiHelper.fillVerticalGradient (g, bgColor, bgGradient, x, top, width, viewHeight);
        } 
        else 
        {
            g.setColor (bgColor);
            g.fillRect (x, top, width, viewHeight);
        }
        if (bgImage != null) 
        {
            int iw = bgImage.getWidth(), ih = bgImage.getHeight();
            // scrollOffset is zero or negative, so tiling starts above the view and moves with the
            // page: with ih 20 and offset -45, the first row starts 5 pixels above the top.
            for (int by = top + (scrollOffset % ih); by < top + viewHeight; by += ih) 
            {
                for (int bx = x; bx < x + width; bx += iw) {
                    g.drawImage (bgImage, bx, by, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // content
        int size = list.size();
        for (int i = 0; i < size; i++) 
        {
            Box b = (Box)(list.elementAt (i));
            int bx = x + b.x;
            int by = top + b.y + scrollOffset;
            // Boxes wholly above or below the view are not drawn.
            if (by + b.h < top || by > top + viewHeight) continue;
            boolean focused = b.sel >= 0 && b.sel == focusIndex;
            switch (b.type) 
            {
                case Box.TEXT:
                {
                    int color = b.color;
                    // Focused text is drawn white on a block of the focus colour.
                    if (focused) 
                    {
                        g.setColor (focusColor);
                        g.fillRect (bx - 1, by, b.w + 2, b.h);
                        color = 0xFFFFFF;
                    }
                    g.setFont (b.font);
                    g.setColor (color);
                    g.drawString (b.text, bx, by, Graphics.TOP | Graphics.LEFT);
                    if (b.underline) 
                    {
                        // The underline sits one pixel below the font's baseline.
                        int base = by + b.font.getBaselinePosition() + 1;
                        g.drawLine (bx, base, bx + b.w - 1, base);
                    }
                    break;
                }
                case Box.IMAGE:
                {
                    // Images at their own size are drawn at the box corner; others (placeholders
                    // and failed scalings) are centred in the box.
                    if (b.image.getWidth() == b.w && b.image.getHeight() == b.h) 
                    {
                        g.drawImage (b.image, bx, by, Graphics.TOP | Graphics.LEFT);
                    } 
                    else 
                    {
                        // placeholder centred in the declared size
                        g.drawImage (b.image, bx + b.w / 2, by + b.h / 2, 
                            Graphics.HCENTER | Graphics.VCENTER);
                    }
                    if (focused) 
                    {
                        g.setColor (focusColor);
                        g.drawRect (bx - 1, by - 1, b.w + 1, b.h + 1);
                        g.drawRect (bx - 2, by - 2, b.w + 3, b.h + 3);
                    }
                    break;
                }
                case Box.INPUT:
                    paintInput (g, b, bx, by, focused);
                    break;
                case Box.RULE:
                {
                    g.setColor (0x808080);
                    g.fillRect (bx, by + 3, b.w, b.h - 6);
                    break;
                }
                case Box.BULLET:
                {
                    g.setColor (b.color);
                    g.fillRect (bx + 1, by + b.h / 2 - 2, 4, 4);
                    break;
                }
            }
        }

        // The header is painted last, over any content scrolled beneath it.
        if (headerHeight > 0) 
        {
            g.setClip (x, y, width, headerHeight);
            paintHeader (g, headerHeight);
        }
        g.setClip (x, y, width + 6, height);
    }

    private void paintInput (Graphics g, Box b, int bx, int by, boolean focused)
    {
        Node n = b.node;
        Font f = b.font;
        g.setFont (f);
        int border = focused ? focusColor : 0x606060;
        if (n.isCheckable()) 
        {
            boolean radio = n.isInput("radio");
            g.setColor (0xFFFFFF);
            // Radios are drawn round and checkboxes square, with a second inner border when
            // focused.
            if (radio) g.fillArc (bx, by, b.w, b.h, 0, 360);
            else g.fillRect (bx, by, b.w, b.h);
            g.setColor (border);
            if (radio) 
            {
                g.drawArc (bx, by, b.w - 1, b.h - 1, 0, 360);
                if (focused) g.drawArc (bx + 1, by + 1, b.w - 3, b.h - 3, 0, 360);
            } 
            else 
            {
                g.drawRect (bx, by, b.w - 1, b.h - 1);
                if (focused) g.drawRect (bx + 1, by + 1, b.w - 3, b.h - 3);
            }
            if (n.isChecked()) 
            {
                g.setColor (0x000000);
                if (radio) 
                {
                    g.fillArc (bx + 3, by + 3, b.w - 6, b.h - 6, 0, 360);
                } 
                else 
                {
                    int w = b.w, h = b.h;
                    // The tick is two strokes, each two pixels thick.
                    g.drawLine (bx + 2, by + h / 2, bx + w / 2 - 1, by + h - 3);
                    g.drawLine (bx + 2, by + h / 2 + 1, bx + w / 2 - 1, by + h - 2);
                    g.drawLine (bx + w / 2 - 1, by + h - 3, bx + w - 3, by + 2);
                    g.drawLine (bx + w / 2 - 1, by + h - 2, bx + w - 3, by + 3);
                }
            }
            return;
        }
        if (n.isInput("submit")) 
        {
            g.setColor (focused ? focusColor : 0xDDDDDD);
            g.fillRoundRect (bx, by, b.w - 1, b.h - 1, 6, 6);
            g.setColor (focused ? focusColor : 0x808080);
            g.drawRoundRect (bx, by, b.w - 1, b.h - 1, 6, 6);
            g.setColor (focused ? 0xFFFFFF : 0x000000);
            g.drawString (submitLabel (n), bx + b.w / 2, by + 2, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        // text fields and SELECT
        boolean select = "SELECT".equals(n.tag);
        g.setColor (0xFFFFFF);
        g.fillRect (bx, by, b.w, b.h);
        g.setColor (border);
        g.drawRect (bx, by, b.w - 1, b.h - 1);
        if (focused) g.drawRect (bx + 1, by + 1, b.w - 3, b.h - 3);
        String shown;
        int textWidth = b.w - 6;
        if (select) 
        {
            // The arrow is a downward triangle 8 pixels shorter than the box, at its right end;
            // the text width shrinks to leave room for it.
            int a = b.h - 8;
            int ax = bx + b.w - a - 4, ay = by + (b.h - a / 2) / 2;
            g.setColor (0x404040);
            g.fillTriangle (ax, ay, ax + a, ay, ax + a / 2, ay + a / 2);
            textWidth -= a + 4;
            shown = "";
            if (n.options != null && n.selected >= 0 && n.selected < n.options.size()) {
                shown = optionLabel ((Node)(n.options.elementAt (n.selected)));
            }
        } 
        else 
        {
            shown = n.value == null ? "" : n.value;
            if (n.isInput("password")) 
            {
                StringBuffer sb = new StringBuffer ();
                // Passwords show one '*' per character.
                for (int i = 0; i < shown.length(); i++) sb.append('*');
                shown = sb.toString();
            }
        }
        if (shown.length() > 0 && textWidth > 0) 
        {
            g.setColor (0x000000);
            // The text is cut to fit inside the borders.
            g.drawString (UiHelper.truncateText(shown, textWidth, f), bx + 3, by + 2, 
                Graphics.TOP | Graphics.LEFT);
        }
    }

    private void paintHeader (Graphics g, int headerHeight)
    {
        UiHelper.fillVerticalGradient (g, page.titleBgColor, page.titleBgGradient, 
            x, y, width, headerHeight);
        int left = x + 2;
        int rightEdge = x + width - 2;
        Image icon = page.headerImage;
        if (icon != null) 
        {
            // The optional icon sits at the left and pushes the title's left edge right.
            g.drawImage (icon, left, y + headerHeight / 2, Graphics.LEFT | Graphics.VCENTER);
            left += icon.getWidth() + 2;
        }
        Font f = BrowserPage.font;
        g.setFont (f);
        // The status badge is right-aligned, at most the header height minus 2 pixels tall, and
        // the title must end before it.
        if (page.statusText != null) 
        {
            int w = page.measureStatus();
            int h = f.getHeight();
            if (h > headerHeight - 2) h = headerHeight - 2;
            int bx = rightEdge - w;
            int by = y + (headerHeight - h) / 2;
            g.setColor (page.statusBgColor);
            g.fillRoundRect (bx, by, w, h, 8, 8);
            g.setColor (page.statusTextColor);
            g.drawString (page.statusText, bx + w / 2, y + (headerHeight - f.getHeight()) / 2, 
                Graphics.TOP | Graphics.HCENTER);
            rightEdge = bx - 2;
        }
        if (page.showTitle && page.pageTitle != null && rightEdge > left) 
        {
            String title = UiHelper.truncateText(page.pageTitle, rightEdge - left, f);
            int w = f.stringWidth(title);
            int tx = left;
            // A centred title is centred on the full width, but never starts left of the icon;
            // right alignment ends at the badge.
            if (page.titleAlign == 1) tx = x + (width - w) / 2;
            else if (page.titleAlign == 2) tx = rightEdge - w;
            if (tx < left) tx = left;
            g.setColor (page.titleColor);
            g.drawString (title, tx, y + (headerHeight - f.getHeight()) / 2, 
                Graphics.TOP | Graphics.LEFT);
        }
    }

    // ------------------------------------------------------------------
    // Navigation
    // ------------------------------------------------------------------

    private int viewTop ()
    {
        // Top of the content area on screen, just below the header.
        return y + page.getHeaderHeight();
    }

    private int viewBottom ()
    {
        return y + height;
    }

    private boolean isPlaced (int index)
    {
        // Also checks both arrays' lengths, so indexes left from an earlier layout give false.
        return index >= 0 && index < placed.length && index < selectables.size() && placed[index];
    }

    /**
     * True when some part of the selectable is on screen.
     */
    private boolean isShown (int index)
    {
        if (!isPlaced(index)) return false;
        Request r = selectable (index);
        // Adding scrollOffset turns the stored bounds into current screen positions.
        return r.bottom + scrollOffset > viewTop() && r.top + scrollOffset < viewBottom();
    }

    private int scrollStep ()
    {
        // Three lines, but at most the view height minus one line, and at least 1: with 15-pixel
        // lines and a 40-pixel view the step is 25.
        int step = BrowserPage.font.getHeight() * 3;
        int view = height - page.getHeaderHeight();
        if (step > view - BrowserPage.font.getHeight()) step = view - BrowserPage.font.getHeight();
        return step > 0 ? step : 1;
    }

    private void scrollBy (int delta)
    {
        // The result is clamped by updateScroll.
        scrollOffset += delta;
        updateScroll();
    }

    private void moveDown ()
    {
        int vt = viewTop(), vb = viewBottom();
        boolean current = isShown(focusIndex);
        if (current) 
        {
            // a tall item is shown to its end first
            Request r = selectable (focusIndex);
            // A focused item that runs past the bottom is scrolled to its end, at most one step
            // per key press, before focus moves on.
            if (r.bottom + scrollOffset > vb) 
            {
                int rest = r.bottom + scrollOffset - vb;
                scrollBy (-(rest < scrollStep() ? rest : scrollStep()));
                return;
            }
        }
        int next = -1;
        // With no shown focus, the search starts from the first selectable.
        for (int i = current ? focusIndex + 1 : 0; i < selectables.size(); i++) 
        {
            if (isPlaced(i) && selectable(i).bottom + scrollOffset > vt) 
            {
                next = i;
                break;
            }
        }
        // The next item takes focus only when it starts above the view bottom; otherwise the page
        // scrolls a step.
        if (next != -1 && selectable(next).top + scrollOffset < vb) 
        {
            focusIndex = next;
            Request r = selectable (next);
            int below = r.bottom + scrollOffset - vb;
            int above = r.top + scrollOffset - vt;
            // Scrolls just enough to show the item's bottom, but never so far that its top leaves
            // the view. With below 30 and above 240 it scrolls 30; with below 100 and above 10 it
            // scrolls 10.
            if (below > 0) scrollBy (-(below < above ? below : above));
        } 
        else 
        {
            scrollBy (-scrollStep());
            // Focus is dropped once the focused item has scrolled out of view.
            if (!isShown(focusIndex)) focusIndex = -1;
        }
    }

    private void moveUp ()
    {
        int vt = viewTop(), vb = viewBottom();
        boolean current = isShown(focusIndex);
        if (current) 
        {
            Request r = selectable (focusIndex);
            // A focused item that starts above the view is scrolled back to its top, at most one
            // step per key press.
            if (r.top + scrollOffset < vt) 
            {
                int rest = vt - (r.top + scrollOffset);
                scrollBy (rest < scrollStep() ? rest : scrollStep());
                return;
            }
        }
        int prev = -1;
        for (int i = current ? focusIndex - 1 : selectables.size() - 1; i >= 0; i--) 
        {
            if (isPlaced(i) && selectable(i).top + scrollOffset < vb) 
            {
                prev = i;
                break;
            }
        }
        if (prev != -1 && selectable(prev).bottom + scrollOffset > vt) 
        {
            focusIndex = prev;
            int above = vt - (selectable(prev).top + scrollOffset);
            // Scrolls so the new item's top sits at the view top when it starts above it.
            if (above > 0) scrollBy (above);
        } 
        else 
        {
            scrollBy (scrollStep());
            if (!isShown(focusIndex)) focusIndex = -1;
        }
    }

    /**
     * Scrolls by one view height (less one line) and focuses the first selectable then on
     * screen, if any.
     */
    private void movePage (int direction)
    {
        // One view height less one line, so a line of the old view stays visible; RIGHT (direction
        // 1) moves down the page.
        int view = height - page.getHeaderHeight() - BrowserPage.font.getHeight();
        if (view < 1) view = 1;
        scrollBy (-direction * view);
        // Focus stays when its item still starts inside the view; otherwise the first placed item
        // starting in view takes it, or none does.
        if (isShown(focusIndex) 
          && selectable(focusIndex).top + scrollOffset >= viewTop()) return;
        focusIndex = -1;
        for (int i = 0; i < selectables.size(); i++) 
        {
            if (isPlaced(i) && selectable(i).top + scrollOffset >= viewTop() 
              && selectable(i).top + scrollOffset < viewBottom()) 
            {
                focusIndex = i;
                break;
            }
        }
    }

    public void handleAction (int gameAction)
    {
        switch (gameAction) 
        {
            case Canvas.DOWN:
                moveDown();
                break;
            case Canvas.UP:
                moveUp();
                break;
            case Canvas.RIGHT:
                movePage (1);
                break;
            case Canvas.LEFT:
                movePage (-1);
                break;
            case Canvas.FIRE:
                activate();
                break;
        }
        // Repaints after every key, including keys that are ignored.
        page.repaintCanvas();
    }

    private void activate ()
    {
        if (focusIndex < 0 || focusIndex >= selectables.size()) return;
        Request r = selectable (focusIndex);
        Node n = node (r.nodeIndex);
        switch (r.kind) 
        {
            case 10:
            case 13:
                // Kinds 10 and 13 are dispatched only when they carry a body.
                if (r.getBody() != null) {
                    page.dispatch (r);
                }
                break;
            case 14:
                // Kind 14 toggles checked on and off.
                if (n != null) n.value = n.isChecked() ? "" : "checked";
                break;
            case 15:
                // Kind 15 clears its NAME group and checks itself; choosing a radio that is
                // already checked does nothing.
                if (n != null && !n.isChecked()) 
                {
                    uncheckGroup (n.attr("NAME"));
                    n.value = "checked";
                }
                break;
            case 16:
            case 18:
            case 20:
                // The kind picks the TextBox constraints in editText: 18 for a password, 20 for a
                // phone number.
                if (n != null) editText (n, r.kind);
                break;
            case 19:
                if (n != null) chooseOption (n);
                break;
            case 17:
                if (n != null) submit (n);
                break;
            default:
                page.dispatch (r);
        }
    }

    /**
     * Sends the form of a submit button: "ACTION?name=value&..." with every named input of the
     * form (checkboxes and radios only when checked) and the button itself when it has a NAME.
     * The flag is true for METHOD="post".
     */
    private void submit (Node button)
    {
        Node form = button.form;
        String action = form == null ? null : form.attr("ACTION");
        if (action == null) action = "";
        // Only actions starting with "/" get BrowserPage.baseUrl put in front, and only when it is
        // not empty.
        if (action.startsWith("/") && !BrowserPage.baseUrl.equals("")) {
            action = BrowserPage.baseUrl + action;
        }
        boolean post = form != null && "post".equalsIgnoreCase(form.attr("METHOD"));
        StringBuffer query = new StringBuffer ();
        if (button.inputs != null) 
        {
            for (int i = 0; i < button.inputs.size(); i++) 
            {
                Node input = (Node)(button.inputs.elementAt (i));
                // Unchecked checkboxes and radios are left out, as in HTML.
                if (input.isCheckable() && !input.isChecked()) continue;
                appendParam (query, input.attr("NAME"), input.currentValue());
            }
        }
        // The button itself goes last: with input q = "x" and a button NAME "go" VALUE "Go", the
        // query is "q=x&go=Go".
        appendParam (query, button.attr("NAME"), submitLabel (button));
        // The URL is ACTION, "?" and the query, so a form with no named fields ends in "?".
        page.dispatch (new Request (17, submitLabel (button), 
            action + "?" + query.toString()), post);
    }

    private static void appendParam (StringBuffer query, String name, String value)
    {
        // Inputs without NAME are not sent.
        if (name == null) return;
        if (query.length() > 0) query.append('&');
        query.append(UiHelper.urlEncode(name)).append('=').append(UiHelper.urlEncode(value));
    }

    private static String label (int line, String dflt)
    {
        // Localized text of that line, or dflt when there is none or it is empty.
        String s = Localizer.getLine(line);
        return (s == null || s.length() == 0) ? dflt : s;
    }

    private Display display ()
    {
        // With no canvas there is no Display, so editText and chooseOption do nothing.
        return page.canvas == null ? null : page.canvas.getDisplay();
    }

    private void editText (Node n, int kind)
    {
        Display display = display();
        if (display == null) return;
        String value = n.value == null ? "" : n.value;
        // MAXLENGTH defaults to 256 and is raised to the current text's length, and to at least 1,
        // so the TextBox can hold the value.
        int max = toInt(n.attr("MAXLENGTH"), 256);
        if (max < value.length()) max = value.length();
        if (max < 1) max = 1;
        int constraints = kind == 18 ? TextField.ANY | TextField.PASSWORD 
            : kind == 20 ? TextField.PHONENUMBER : TextField.ANY;
        String title = n.attr("NAME");
        TextBox box;
        try 
        {
            box = new TextBox (title == null ? "" : title, value, max, constraints);
        }
        catch (IllegalArgumentException e) 
        {
            // a value the constraints refuse (e.g. letters in a phone number) is dropped
            box = new TextBox (title == null ? "" : title, "", max, constraints);
        }
        okCommand = new Command (label(0, "OK"), Command.OK, 1);
        backCommand = new Command (label(1, "Cancel"), Command.BACK, 1);
        box.addCommand (okCommand);
        box.addCommand (backCommand);
        box.setCommandListener (this);
        // commandAction reads editing, returnTo and returnDisplay to store the result and go back.
        editing = n;
        returnTo = page.canvas;
        returnDisplay = display;
        display.setCurrent (box);
    }

    private void chooseOption (Node n)
    {
        Display display = display();
        if (display == null || n.options == null || n.options.isEmpty()) return;
        String title = n.attr("NAME");
        // In an IMPLICIT list, picking an item fires List.SELECT_COMMAND, which commandAction
        // treats as a choice because it is not backCommand.
        List list = new List (title == null ? "" : title, List.IMPLICIT);
        for (int i = 0; i < n.options.size(); i++) {
            list.append (optionLabel ((Node)(n.options.elementAt (i))), null);
        }
        if (n.selected >= 0 && n.selected < n.options.size()) {
            list.setSelectedIndex (n.selected, true);
        }
        // Cleared so an OK left from an earlier TextBox cannot match for this List.
        okCommand = null;
        backCommand = new Command (label(1, "Cancel"), Command.BACK, 1);
        list.addCommand (backCommand);
        list.setCommandListener (this);
        editing = n;
        returnTo = page.canvas;
        returnDisplay = display;
        display.setCurrent (list);
    }

    /**
     * Commands of the TextBox and option List: OK or a list choice stores the value, any
     * command goes back to the page.
     */
    public void commandAction (Command c, Displayable d)
    {
        Node n = editing;
        if (n != null) 
        {
            if (d instanceof TextBox && c == okCommand) 
            {
                // Only OK stores the text; Cancel keeps the old value.
                n.value = ((TextBox)d).getString();
            } 
            else if (d instanceof List && c != backCommand) 
            {
                // Any command on the List except Cancel stores the highlighted index.
                n.selected = ((List)d).getSelectedIndex();
            }
        }
        // Edit state is cleared before the canvas comes back, so a later command cannot write to
        // the same node.
        editing = null;
        okCommand = backCommand = null;
        if (returnTo != null && returnDisplay != null) {
            returnDisplay.setCurrent (returnTo);
        }
        returnTo = null;
        returnDisplay = null;
        page.repaintCanvas();
    }

    public void updateScroll ()
    {
        // With height 300 and contentHeight 500 the offset stays within -200..0; content shorter
        // than the view always gives 0.
        int min = height - contentHeight;
        if (min > 0) min = 0;
        if (scrollOffset < min) scrollOffset = min;
        if (scrollOffset > 0) scrollOffset = 0;
    }

    public synchronized void destroy ()
    {
        // Empties the layout and selectables but leaves page.items as they are.
        boxes = new Vector (1);
        placed = new boolean[0];
        selectables.removeAllElements();
        scaledImages.clear();
        bgImage = null;
        editing = null;
        focusIndex = -1;
        scrollOffset = 0;
        contentHeight = 0;
    }

    // ------------------------------------------------------------------
    // Form values for scripts
    // ------------------------------------------------------------------

    private Node findInput (String key, String attr)
    {
        if (key == null) return null;
        int size = page.items.size();
        for (int i = 0; i < size; i++) 
        {
            Node n = (Node)(page.items.elementAt (i));
            // Returns the first INPUT or SELECT start node whose attr equals key.
            if (n.code < 199 && ("INPUT".equals(n.tag) || "SELECT".equals(n.tag)) 
              && key.equals(n.attr(attr))) {
                return n;
            }
        }
        return null;
    }

    public String getValueById (String id)
    {
        Node n = findInput (id, "ID");
        return n == null ? null : n.currentValue();
    }

    public String getValueByName (String name)
    {
        Node n = findInput (name, "NAME");
        return n == null ? null : n.currentValue();
    }

    public String getCheckedValueByName (String name)
    {
        if (name == null) return null;
        int size = page.items.size();
        for (int i = 0; i < size; i++) 
        {
            Node n = (Node)(page.items.elementAt (i));
            // Returns the first checked radio of the group, or null when none is checked.
            if (n.isInput("radio") && n.isChecked() && name.equals(n.attr("NAME"))) {
                return n.currentValue();
            }
        }
        return null;
    }

    /**
     * Checked state ("true" or "false") of the first checkbox or radio whose ID or NAME (attr)
     * equals key, null when there is none.
     */
    public String getCheckedState (String key, String attr)
    {
        if (key == null) return null;
        int size = page.items.size();
        for (int i = 0; i < size; i++) 
        {
            Node n = (Node)(page.items.elementAt (i));
            // Stops at the first match, even if a later checkable with the same key is checked.
            if (n.isCheckable() && key.equals(n.attr(attr))) {
                return n.isChecked() ? "true" : "false";
            }
        }
        return null;
    }
}
