/*
 * Shows a small HTML page inside the dashboard canvas. Markup is completed into a full document if
 * needed, read by a relaxed kXML pull parser, and turned into renderer nodes, selectable links,
 * form controls and soft-key commands. open() installs the soft keys and the HtmlRenderer, then
 * calls setContent(), which parses, renders and repaints, and only then requests the page's
 * images. loadFinished() swaps each placeholder for the loaded image and flags a re-render that
 * paint() carries out. Key and pointer events move focus, scroll, fire items or flip pages, and
 * presses and submits go out through the ScriptListener, which must be set before open() because
 * close() clears it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Receives image callbacks through loadFinished(); close() puts every per-page field back to its
 * initial value, so the same instance can be opened again with open().
 */
public class BrowserPage implements StatsListener 
{
    /**
     * Shared by all pages; getHeaderHeight() and measureStatus() size the header and the status
     * text with it.
     */
    public static Font font = Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Placeholder stored as the imageMap value of every image not yet loaded; loadPendingImages()
     * and loadFinished() compare against it by reference, not by content.
     */
    public static Image waitImage = null;
    /**
     * Image the navigation arrows are drawn from, in 7 by 9 pieces at four x offsets; loaded once
     * for all pages.
     */
    public static Image arrowsImage = null;
    /**
     * Static, so one command bar exists at a time: open() builds a new one when not on RIM, and
     * close() disposes it and sets it back to null.
     */
    public static CommandBar commandBar = null;  
    public DashboardCanvas canvas = null;
    public HtmlRenderer htmlRender = null;
    public Widget widget = null;
    /**
     * Static prefix joined to root-relative HREF and SRC values; setBaseUrl() stores it without a
     * trailing slash and close() empties it.
     */
    public static String baseUrl = "";
    /**
     * Body of the last Request handed to the listener, recorded by both dispatch() methods before
     * the call.
     */
    public static String lastBody = "";
    // 1 : pages can be flipped with the 1/3 keys
    public int navMode = 0;
    public boolean active = false;
    /**
     * Soft-key commands from a custom command block or the added exit item, each paired with the
     * URL that commandAction() sends or tests for the value exit.
     */
    public CommandItem leftCommand = null, rightCommand = null;
    public String leftUrl = null, rightUrl = null;
    /**
     * One colour per pixel column of the 6-pixel strip that open() and setBounds() keep free to
     * the right of the renderer.
     */
    private static int[] shadeColors = 
    {
        0x000000, 0x404040, 0x8C8C8C, 0xCCCCCC, 0xE5E5E5, 0x000000
    };
    /**
     * Colours of the four inner columns of the scrollbar thumb; drawScrollbar() also reuses
     * entries 0, 2 and 3 for its top and bottom marks.
     */
    private static int[] scrollColors = 
    { 
        0xEEFAFF, 0x99FFFF, 0x0066FF, 0x3399
    };
    /**
     * Rounded background behind the page arrows, built lazily by drawNavButtons() and dropped by
     * close().
     */
    public Image scrollBox = null;
    /**
     * Bit 0x10 means a previous page exists and bit 0x20 a next one; drawNavButtons() recomputes
     * it on every paint.
     */
    public int scrollFlags = 0;
    /**
     * loading blocks paint() and a second setContent() while a parse is in progress.
     */
    public boolean dragging = false, 
        loading = false;
    /**
     * During a parse itemCount is the index the next renderer node will get; pendingImages counts
     * image callbacks still expected.
     */
    public int itemCount = 0, pendingImages = 0;
    /**
     * Order matters: a known tag's start node has type 100 plus its index here and its end node
     * 200 plus its index.
     */
    public Vector knownTags = new Vector (1);
    public Vector items = new Vector (1); 
    /**
     * Maps each image URL, as rewritten for the proxy, to waitImage until loaded, then to the
     * image or to DashboardCanvas.unavailableImage.
     */
    public Hashtable imageMap = new Hashtable ();
    /**
     * repaintNeeded is set by loadFinished() once no images are pending, and paint() consumes it
     * by rendering again.
     */
    public boolean fitsScreen = false,
        repaintNeeded = false, 
        showScrollbar = true;
    public boolean exitAdded = false;
    public Image headerImage = null;
    public String pageTitle = null;
    public int titleAlign = 0;
    /**
     * Default colours; close() writes the same values back, so both places must change together.
     */
    public int statusTextColor = 0, bgColor = 2522319; 
    public int bgGradient = 2522319, statusBgColor = 16777215;
    public int titleBgGradient = 16777215;
    public String statusText = null;
    public boolean showTitle = true, showHeader = true;
    public boolean proxied = false;
    /**
     * Set at the end of open() and cleared by close(); while false, the added exit command cancels
     * instead of closing.
     */
    public boolean loaded = false;
    public int titleColor = 2522319, titleBgColor = 16777215;
    private ScriptListener listener = null;
    /**
     * True after FIRE in page-flip mode; keys 1 and 3 then send prev and next regardless of canvas
     * focus, and the back game action sends exit instead of closing.
     */
    public boolean inSubPage = false;
    /**
     * The saved fields hold focus, scroll and item at the moment FIRE entered a sub-page, for
     * setContent() to restore on return; pageIndex and pageCount, or savedIndex and savedCount
     * inside a sub-page, decide which arrows drawNavButtons() shows.
     */
    private int savedScrollOffset = 0;
    private Request savedItem = null;
    private int pageIndex = 0, savedIndex = 0;
    private int pageCount = 0, savedCount = 0;
    
    /**
     * Fixed requests sent by keys 1 and 3 in page-flip mode; static, so every page sends the same
     * two objects.
     */
    private static Request prevItem = new Request(
        10, null, "prev");
    private static Request nextItem = new Request(
        10, null, "next");
    
    /**
     * Pointer gesture state: startX -1 marks a press on the right-edge strip, and moveCount counts
     * drag events that left the start point.
     */
    private int moveCount = 0, 
        startX = 0, startY = 0, lastY = 0;

    /**
     * Fills knownTags and loads the two shared images only while they are still null, so later
     * instances reuse them.
     */
    public BrowserPage () 
    {
        String[] known = {
          "A", "B", "BASE", "BASEFONT", "BODY", "BR",
          "COL", "COLGROUP", "DIV", "FONT", "FORM", "HR", "HTML",
          "I", "IMG", "OL", "P", "STRONG", "TABLE", "TD",
          "TR", "TITLE", "U", "UL", "LI", "H1", "H2", "H3", "H4", "H5", "H6",
          "INPUT", "SELECT", "OPTION" };
        for (int i = 0; i < known.length; i++) {
            knownTags.addElement(known[i]);
        }
        
        if (waitImage == null) {
            waitImage = UiHelper.loadImage ("/wait.png");
        }
        if (arrowsImage == null) {
            arrowsImage = UiHelper.loadImage ("/arrows.png");
        }
    }
    
    // wraps a fragment into HTML/BODY/TITLE tags where they are missing
    private byte[] wrapHtml(String html) 
    {
        byte[] content = null;
        // A text that already contains an html tag in all lower or all upper case is passed on
        // unchanged; mixed case such as <Html is not recognised.
        if ((html.indexOf("<html") != -1) ||
          (html.indexOf("<HTML") != -1)) 
        {
            // getBytes() and the InputStreamReader built from these bytes both use the platform
            // default encoding, so the text reads back as it was.
            content = html.getBytes();
        }
        else 
        {
            // Each missing tag is added on its own. For the fragment <p>Hi</p> with pageTitle News
            // the result is <HTML><BODY><TITLE>News</TITLE><p>Hi</p></BODY></HTML>.
            StringBuffer sb = new StringBuffer();
            sb.append("<HTML>");
            if ((html.indexOf("<body") == -1) && 
              (html.indexOf("<BODY") == -1)) {
                sb.append("<BODY>");
            }
            if ((html.indexOf("<title") == -1) && 
              (html.indexOf("<TITLE") == -1)) {
                // The title lands inside BODY when BODY is added too; a null pageTitle is appended
                // by StringBuffer as the four letters null.
                sb.append("<TITLE>").
                  append(pageTitle).append("</TITLE>");
            }
            sb.append(html);
            if ((html.indexOf("</body>") == -1) && 
              (html.indexOf("</BODY>") == -1)) {
                sb.append("</BODY>");
            }
            if ((html.indexOf("</html>") == -1) && 
              (html.indexOf("</HTML>") == -1)) {
                sb.append("</HTML>");
            }
            content = sb.toString().getBytes();
            sb = null;
        }
        return content;
    }
    
    /**
     * Same as open() for a markup string, which wrapHtml() completes into a document first.
     */
    public void openHtml (
        DashboardCanvas canvas, Widget widget,         
        int x, int y, int w, int h, String html) 
    {
        ByteArrayInputStream bais = new ByteArrayInputStream (
            wrapHtml (html));
        open (canvas, widget, x, y, w, h, new 
            InputStreamReader (bais));
        bais = null;   
        html = null;
    }

    /**
     * setListener() must come first, since onStart() is called on the listener before anything
     * else. Sets up the soft keys and the renderer, then parses, renders and repaints through
     * setContent() before marking the page loaded.
     */
    public void open (
        DashboardCanvas canvas, Widget widget, 
        int x, int y, int w, int h, 
        InputStreamReader isr) 
    {
        listener.onStart();
        this.canvas = canvas;
        this.widget = widget;

        // Negative bounds select defaults: x 0, full canvas width, y below the bar, and the height
        // left once the visible info-bar and footer are subtracted.
        if (x < 0) x = 0;
        if (w < 0) w = this.canvas.getWidth();

        // Example: a 320-pixel screen with a visible 20-pixel header and 30-pixel footer leaves
        // 270 pixels for a default height.
        int availHeight = DashboardCanvas.screenHeight;

        // take into account the info-bar
        if ((DashboardCanvas.headerWidget != null)
          && "true".equals(DashboardCanvas.headerWidget.get("visible"))) {
            availHeight -= DashboardCanvas.headerHeight;
        }
        // and the footer bar, painted over the bottom of the canvas
        if ((DashboardCanvas.footerWidget != null)
          && "true".equals(DashboardCanvas.footerWidget.get("visible"))) {
            availHeight -= DashboardCanvas.footerHeight;
        }

        // A default y is the header height even when the header widget is hidden.
        if (y < 0) y = DashboardCanvas.headerHeight;
        if (h < 0) h = availHeight;

        // True only when the page starts at the left edge, no lower than the header, and spans at
        // least the full screen width and full screen height; refreshLayout() then lays it out
        // over the whole screen.
        fitsScreen = (x <= 0) && (y <= DashboardCanvas.headerHeight) && 
          (w >= DashboardCanvas.screenWidth) && (h >= DashboardCanvas.screenHeight);

        // Without native commands a shared CommandBar is installed. Otherwise the canvas commands
        // are removed here, and close() must add the same set back.
        if (!UiHelper.isRim()) 
        {
            // A fresh bar for each open(), styled here and installed as the canvas soft keys;
            // close() disposes it.
            commandBar = new CommandBar (this.canvas);
            commandBar.itemHighlightColor = 0x0;
            commandBar.itemArrowColor = 0xa0a0a0;
            commandBar.backgroundColor = 0xffffff;
            commandBar.itemTextColor = 0xa0a0a0;
            commandBar.shadowAlpha = 0xff;
            this.canvas.softKeys = commandBar;
        } 
        else 
        {    
            // With a focused element the global commands are removed, otherwise the snacCommands;
            // close() repeats the same activeElement test to add a set back.
            if (this.canvas.activeElement != null) 
            {
                this.canvas.removeSoftCommand (DashboardCanvas.midlet.exitItem);
                this.canvas.removeSoftCommand (DashboardCanvas.closeSnacCommand);
                this.canvas.removeSoftCommand (DashboardCanvas.midlet.cmdRefresh);
                this.canvas.removeSoftCommand (DashboardCanvas.midlet.cmdCfg);
                this.canvas.removeSoftCommand (DashboardCanvas.contentProviderCommand);
                this.canvas.removeSoftCommand (DashboardCanvas.closeMenuCommand);
            } 
            else 
            {    
                int size = this.canvas.snacCommands.size();
                for (int i = 0; i < size; i++) 
                {
                    this.canvas.removeSoftCommand ((CommandItem)(
                      this.canvas.snacCommands.elementAt (i)));
                }
            }
        }
        // The canvas itself receives commands while the page is open; on RIM, close() hands them
        // back to the midlet.
        this.canvas.setCommandListener (this.canvas);

        // The renderer must exist before setContent(), which parses straight into it.
        htmlRender = new HtmlRenderer (
            this, x, y, w - 6, h); // -6 because of scrollbar
        setContent (widget, isr);     
        isr = null;

        loaded = true;       
    }

    /**
     * Reapplies bounds after the screen or bars change: a full-screen page takes the whole screen,
     * otherwise the current renderer box is passed back with the 6 scrollbar pixels added, because
     * setBounds() subtracts them again.
     */
    public void refreshLayout() 
    {
        if (fitsScreen) 
        {
            setBounds (0, 0, DashboardCanvas.screenWidth, DashboardCanvas.screenHeight);
        } 
        else 
        {    
            setBounds (htmlRender.x, htmlRender.y, 
              htmlRender.width + 6, htmlRender.height);
        }
        htmlRender.relayout(); // resync to new container shape
        htmlRender.render();
    }
    
    /**
     * Uses the same defaults as open() for negative values, but fitsScreen here compares the
     * height with the space left by the visible bars rather than with the full screen height.
     */
    public void setBounds (int x, int y, int w, int h) 
    {
        if (x < 0) x = 0;
        if (w < 0) w = DashboardCanvas.screenWidth;

        int availHeight = DashboardCanvas.screenHeight;

        // take into account the info-bar
        if ((DashboardCanvas.headerWidget != null) 
          && "true".equals(DashboardCanvas.headerWidget.get("visible"))) {
            availHeight -= DashboardCanvas.headerHeight;
        }
        // and the footer bar, painted over the bottom of the canvas
        if ((DashboardCanvas.footerWidget != null) 
          && "true".equals(DashboardCanvas.footerWidget.get("visible"))) {
            availHeight -= DashboardCanvas.footerHeight;
        }

        if (y < 0) y = DashboardCanvas.headerHeight;
        if (h < 0) h = availHeight;
        
        fitsScreen = (x <= 0) && (y <= DashboardCanvas.headerHeight) && 
          (w >= DashboardCanvas.screenWidth) && (h >= availHeight);

        // -6 because of scrollbar
        htmlRender.setBounds (x, y, w - 6, h); 
    }
    
    /**
     * A second call returns at once because htmlRender is already null. The renderer is destroyed
     * first, page state and images are cleared, commands and soft keys are restored, and only then
     * is the listener told onStop() and dropped.
     */
    public synchronized void close() 
    {        
        if (htmlRender == null) return;
        
        htmlRender.destroy();
        htmlRender = null;
        
        // forget about stuff currently on the page
        
        baseUrl = "";
        widget = null;
        headerImage = null;
        pageTitle = null;
        titleAlign = 0;
        statusTextColor = 0;
        bgColor = 2522319;
        bgGradient = 2522319; 
        statusBgColor = 16777215;
        titleBgGradient = 16777215;
        statusText = null;
        showTitle = true;
        showHeader = true;
        proxied = false;
        loaded = false;
        itemCount = 0;
        pendingImages = 0;
        showScrollbar = true;
        titleColor = 2522319;
        titleBgColor = 16777215;
        inSubPage = false;
        savedScrollOffset = 0;
        savedItem = null;
        loading = false;
        pageIndex = savedIndex = 0;
        pageCount = savedCount = 0;
        items.removeAllElements();
        // After this, late loadFinished callbacks find no waitImage entry and do not refill the
        // map.
        imageMap.clear();
        canvas.removeSoftCommand (leftCommand);
        canvas.removeSoftCommand (rightCommand);
        if (!UiHelper.isRim()) 
        {
            // exit : destroy command bar            
            commandBar.dispose();    
            commandBar = null;

            // Soft keys go back to the canvas default set when an element is focused, else to its
            // menu set.
            canvas.softKeys = 
              canvas.activeElement != null 
                ? canvas.defaultSoftKeys 
                : canvas.menuSoftKeys;
        } 
        else 
        {    
            if (canvas.activeElement != null) 
            {               
                // re-activate normal behaviour

                canvas.addSoftCommand (DashboardCanvas.midlet.exitItem);
                if (UiHelper.isRim()) 
                {
                    canvas.addSoftCommand (DashboardCanvas.closeSnacCommand);
                    canvas.addSoftCommand (DashboardCanvas.midlet.cmdRefresh);
                    canvas.addSoftCommand (DashboardCanvas.midlet.cmdCfg);
                    canvas.addSoftCommand (DashboardCanvas.contentProviderCommand);
                    canvas.addSoftCommand (DashboardCanvas.closeMenuCommand);
                }
             } 
             else 
             {    
                int size = canvas.snacCommands.size();
                for (int i = 0; i < size; i++) 
                {
                    canvas.addSoftCommand ((CommandItem)
                      (canvas.snacCommands.elementAt (i)));
                }
             }
             canvas.setCommandListener (DashboardCanvas.midlet);
        }
        scrollBox = null;
        leftUrl = null;
        leftCommand = null;
        rightCommand = null;
        rightUrl = null;
        canvas = null;

        // From here listener is null, so dispatch() drops requests and loadFinished() no longer
        // repaints.
        listener.onStop();
        
        listener = null;
        System.gc();
    }
    
    public void setListener (ScriptListener listener)
    {
        this.listener = listener;
    }
    
    /**
     * Sets the renderer focus directly; setContent() uses -1 for no focus at the top of the page.
     */
    public void setFocusIndex (int index) 
    {
        htmlRender.focusIndex = index;
    }
    
    /**
     * Feeds drawNavButtons(): pageCount is checked outside a sub-page and savedCount inside one.
     */
    public void setPageCounts (int pages, int subPages) 
    {
       pageCount = pages;
       savedCount = subPages;
    }
    
    /**
     * saved is the focus setContent() restores after a sub-page and the sub-page position
     * drawNavButtons() checks; page is the top-level position.
     */
    public void setSavedPage (int saved, int page) 
    {
        savedIndex = saved;
        pageIndex = page;
    }
    
    /**
     * Replaces the left soft key rather than adding another: the previous command is removed
     * before the new OK command is built.
     */
    private void setLeftItem (String action, int priority, String url) 
    {
        canvas.removeSoftCommand (leftCommand);
        leftCommand = new CommandItem(action, CommandItem.OK, priority);
        leftUrl = url;
        canvas.addSoftCommand (leftCommand);
    }

    /**
     * Right-hand counterpart built as a BACK command; setContent() also uses it for the added exit
     * item.
     */
    private void setRightItem (String action, int priority, String url) 
    {
        canvas.removeSoftCommand (rightCommand);
        rightCommand = new CommandItem(action, CommandItem.BACK, priority);
        rightUrl = url;
        canvas.addSoftCommand (rightCommand);
    }

    /**
     * Three outcomes: outside a sub-page, a command whose URL is exit closes the page; the added
     * exit item closes or cancels; anything else goes to the listener as a request labelled with
     * the command, where any command other than leftCommand carries rightUrl.
     */
    public void commandAction (Command c, Displayable d)
    {
        if (!inSubPage && 
           ((c == leftCommand && leftUrl.equals("exit")) 
          || (c == rightCommand && rightUrl.equals("exit")))) 
        {
            close();
        }        
        else if (c == rightCommand && exitAdded && !inSubPage) 
        {
            // exit, or cancel if still loading
            if (loaded) 
            {
                close();
            } 
            else 
            {
                // Still loading: the exit item acts as cancel, resetting focus and scroll, marking
                // the page loaded so a second press closes it, and asking the listener to clear.
                htmlRender.focusIndex = -1;
                htmlRender.scrollOffset = 0;
                loaded = true;
                listener.onClear();
            }
            return;
        }            
        else 
        {    
            // callback for any other command : transmit to
            // the client 
            
            dispatch (new Request(12, c.getLabel(), 
              (c == leftCommand) ? leftUrl : rightUrl));
        }
    }
    
    /**
     * Sends a pressed link; nothing happens once close() has cleared the listener. lastBody is
     * recorded first so it already holds this body during the call.
     */
    public void dispatch (Request item) 
    {
        if (listener != null) 
        {
           lastBody = item.getBody();
           listener.onLinkPressed (item);
        }
    }
    
    /**
     * Form-submission counterpart; post is passed through unchanged to onSubmit().
     */
    public void dispatch (Request item, boolean post) 
    {
        if (listener != null) 
        {
            lastBody = item.getBody();
            listener.onSubmit (item, post);
        }
    }
    
    public void repaintCanvas () 
    {
        if (canvas != null) {
            canvas.repaint();
        }
    }
    
    /**
     * Ignored when widget is not the one the page currently shows, so a late answer for another
     * widget cannot replace the page.
     */
    public void setContent (Widget widget, String html) 
    {        
        if (widget != this.widget) {
            return; // widget already navigated away
        }
        ByteArrayInputStream bais = new ByteArrayInputStream (
            wrapHtml (html));
        setContent (widget, new InputStreamReader (bais));        

        bais = null;
        html = null;
    }

    /**
     * Rebuilds the page in place: commands and focus are reset, the markup is parsed, an exit
     * command is added if the content defined none, focus returns to its saved place after a
     * sub-page, then the page is rendered and repainted before images are requested. A call made
     * while loading is true is dropped.
     */
    public void setContent (
        Widget widget, InputStreamReader isr) 
    {
        if (widget != this.widget) {
            return; // widget already navigated away
        }
        if (loading) {
            return;
        }
        // 1. parse html
        loading = true;
        // Each parse starts with no soft keys of its own; a custom command block in the content
        // adds them back during parse().
        showScrollbar = true;
        
        canvas.removeSoftCommand (leftCommand);
        canvas.removeSoftCommand (rightCommand);
        leftCommand = rightCommand = null;
        leftUrl = null;
        exitAdded = false;
        itemCount = 0;
        
        htmlRender.focusIndex = -1; // start at top of the page 
        htmlRender.scrollOffset = 0;

        // empty content
        items.removeAllElements();
        
        // let's parse !
        parse (isr); 

        // An exit item goes on the right only when the content set no right command and the left
        // one does not already exit; exitAdded marks it for commandAction().
        if (rightCommand == null
           && !"exit".equals(leftUrl)) {
            // add 'exit' if no 'back' nor 'cancel' was specified
            exitAdded = true;
            setRightItem(Localizer.getLine(2), 
              1, "exit");
        }
        // Returning from a sub-page restores the focus and scroll position saved when FIRE entered
        // it.
        if (!inSubPage && savedItem != null) 
        {
            htmlRender.focusIndex = savedIndex;
            htmlRender.scrollOffset = savedScrollOffset;
            savedItem = null;
        } 
            
        // 2. render html
        htmlRender.render();        
        
        // 3. draw text        
        repaintCanvas();   
        
        // Images are requested only after the first render. Their arrival triggers the re-render
        // via loadFinished and repaintNeeded.
        loadPendingImages();
        loading = false;
    }
    
    /**
     * Walks the pull-parser events once, adding renderer nodes in document order while local state
     * tracks links, forms, selects, custom commands and text spacing. An exception stops the walk
     * but keeps the nodes added so far, and the reader is closed on every path.
     */
    private synchronized void parse (
        InputStreamReader isr) 
    {
        try 
        {
            if (isr == null) {
                return;
            }
            KXmlParser parser = new KXmlParser();
            // Namespace processing is on, and relaxed mode lets kXML read markup that is not
            // well-formed XML.
            parser.setFeature (
                "http://xmlpull.org/v1/doc/features.html#process-namespaces", true);
            parser.setFeature (
                "http://xmlpull.org/v1/doc/features.html#relaxed", true);

            parser.setInput (isr);

            int eventType = parser.next();
            // currTag is the known tag whose following text is stored on its node, or SCRIPT or
            // STYLE whose text is dropped; every start and end tag resets it.
            String currTag = null;
            // insideLink stays true only while no other start tag has followed the A tag, which
            // the A end tag uses to spot an empty link.
            boolean insideLink = false;
            Request link = null;
            // linkItem is itemCount at the A start tag, the index where the link's nodes begin.
            int linkItem = -1;
            // custom is set inside a DIV with ID command; an A within it sets isAnchor and
            // describes a soft-key command instead of a link.
            boolean custom = false, 
              isAnchor = false;
            // white space ended the last text, so the next run is spaced from it
            boolean spaced = true;
            String k = null, v = null;
            
            // custom commands
            String commandUrl = null;
            String commandType = null;
            int commandPriority = -1;

            // form information
            Vector inputs = null;
            // submits holds node indexes of submit buttons in the open form and inputs its other
            // fields; inputStart -1 means no form is open.
            Vector submits = new Vector (1);
            int inputStart = -1;
            // options collects the OPTION nodes of the current SELECT, whose node index is
            // optionStart.
            Vector options = null;
            int optionStart = -1;
            // Selectables of the previous content are cleared so focus indexes refer to this page
            // only.
            htmlRender.selectables.removeAllElements();
            // Events other than a start tag, an end tag or text are skipped.
            while (eventType != XmlPullParser.END_DOCUMENT) 
            {
                switch (eventType) 
                {                
                    case XmlPullParser.START_TAG:
                    {                        
                        // Tag and attribute names are uppercased, so tag matching and the
                        // attribute tests ignore case.
                        String element = parser.getName().toUpperCase();
                        currTag = null;
                        insideLink = false;
                        // Unknown tags add no node; only SCRIPT and STYLE are remembered, to blank
                        // their text.
                        if (knownTags.contains(element)) 
                        {
                            currTag = element;
                            String initialValue = null;
                            boolean addToForm = false;
                            boolean isOption = false;
                            if (element.equals("A")) 
                            {
                                if (custom) {
                                    isAnchor = true;
                                } 
                                else 
                                {    
                                    // The link becomes selectable before its node exists, with
                                    // nodeIndex set to the index that node is about to take.
                                    link = new Request(10);
                                    linkItem = itemCount;
                                    insideLink = true;
                                    link.nodeIndex = items.size();
                                    htmlRender.selectables.addElement (link);
                                }
                            } 
                            else 
                            {
                                if (element.equals("FORM")) 
                                {    
                                    inputs = new Vector (1);
                                    inputStart = itemCount;
                                } 
                                else if (element.equals("INPUT")) 
                                {    
                                    // inputs
                                    String type = parser.
                                        getAttributeValue (null, "type");
                                    // An INPUT without a type gets no selectable control, only a
                                    // plain node.
                                    if (type != null) 
                                    { 
                                        // Fields join the open form's inputs only after a FORM
                                        // start tag.
                                        if (inputStart != -1) {
                                            addToForm = true;
                                        }
                                        if (type.equals("checkbox")) 
                                        {    
                                            // initial value
                                            initialValue = "checked".equals(
                                                parser.getAttributeValue(
                                                  null, "checked")
                                              ) ? "checked" : "";
                                            // createBrowserItem() runs before addNode(), so the
                                            // selectable's nodeIndex points at this INPUT's node.
                                            createBrowserItem(14);
                                        } 
                                        else if (type.equals("radio")) 
                                        {   
                                            // initial value
                                            initialValue = "checked".equals(
                                                parser.getAttributeValue(
                                                  null, "checked")
                                              ) ? "checked" : "";
                                            // A checked radio whose group already has a checked
                                            // value takes over the group: the older one is
                                            // unchecked. getCheckedValueByName returns the string
                                            // "null" for "nothing checked", never null.
                                            if ("checked".equals(initialValue)) 
                                            {    
                                                String groupName =  
                                                    getCheckedValueByName(parser.
                                                      getAttributeValue (
                                                        null, "name")                                                       
                                                  );
                                                if (!groupName.equals("null")) 
                                                {    
                                                    // implicitly reset 
                                                    // previous checked field
                                                    htmlRender.uncheckGroup(parser.
                                                      getAttributeValue (null, "name"));
                                                }
                                            } 
                                            // group check validation
                                            else  
                                            {
                                                String groupName = getCheckedValueByName(
                                                    parser.
                                                      getAttributeValue(
                                                        null, "name")
                                                  );
                                                // The first radio of a group with nothing checked
                                                // becomes checked by default. Later radios of that
                                                // group start unchecked.
                                                if (groupName.equals("null")) 
                                                {    
                                                    // mark radio button as 
                                                    // current selected one
                                                    initialValue = "checked";
                                                } 
                                                else 
                                                {
                                                    initialValue = null;
                                                }
                                            }
                                            createBrowserItem(15);
                                        }  
                                        else if (type.equals("text") ||
                                          type.equals("password")) 
                                        {
                                            createBrowserItem(type.equals("password") 
                                                ? 18 : 16);
                                        }  
                                        // phone number
                                        else if (type.equals("phoneNumber")) { 
                                            createBrowserItem(20);
                                        } 
                                        else if (type.equals("submit")) 
                                        {
                                            // Submit buttons stay out of inputs and are bound to
                                            // the form at its end tag instead.
                                            addToForm = false;
                                            createBrowserItem(17);
                                            if (inputStart != -1) {
                                                // itemCount here is the index the submit's own node
                                                // will get.
                                                submits.addElement (
                                                    new Integer(itemCount));
                                            }
                                        }
                                    }
                                } 
                                else if (element.equals("SELECT")) 
                                {
                                    // Each SELECT starts a fresh options list; OPTION tags count
                                    // only while optionStart is set.
                                    options = new Vector (1);
                                    optionStart = itemCount;
                                    createBrowserItem(19);
                                } 
                                else if (element.equals("OPTION") && 
                                  optionStart != -1) {
                                    isOption = true;
                                }
                            }
                            
                            // attrs receives attribute values after the rewriting below, so a
                            // node's SRC equals its imageMap key.
                            Hashtable attrs = 
                                new Hashtable();
                            k = v = null;
                            for (int i = 0; 
                              i < parser.getAttributeCount(); i++) 
                            {
                                k = parser.getAttributeName(i).
                                    toUpperCase();
                                v = parser.getAttributeValue(i);
                                
                                // custom command block
                                if (element.equals("DIV")) 
                                {
                                    // Any DIV with ID command opens a custom command block, which
                                    // stays open until the next DIV end tag.
                                    if (("ID".equals(k)) && 
                                      ("command".equals(v))) {
                                        custom = true;
                                    }
                                } 
                                else 
                                {                                       
                                    if (k.equals("HREF")) 
                                    {
                                        if (link != null) 
                                        {
                                            // Only root-relative hrefs are joined to baseUrl: with
                                            // base B and href /a.html the body becomes B/a.html;
                                            // other values stay as written.
                                            if (!v.startsWith("http://") &&
                                               v.startsWith("/") ) 
                                            {
                                                v = baseUrl + v;
                                            }
                                            link.setBody (v);
                                        }
                                    }
                                    else if (k.equals("TYPE")) 
                                    {    
                                        // Either spelling of this TYPE value switches the current
                                        // link to kind 13.
                                        if (link != null && 
                                          (v.equals("PlateformRequest") 
                                           || v.equals("PlatformRequest"))) 
                                        {
                                            link.setKind (13);
                                        }
                                    } 
                                    else if (k.equals("BACKGROUND") ||
                                      k.equals("SRC")) 
                                    {
                                        // Absolute image URLs are routed through imageProxyUrl unless
                                        // they already contain the proxy path. Root-relative ones
                                        // are routed only when a base URL is known.
                                        if (v.startsWith("http")) 
                                        {
                                            if (v.indexOf("/php/proxy" +
                                              "/img.php?url=") == -1) 
                                            {
                                                v = DashboardCanvas.imageProxyUrl + v;
                                            }
                                        } 
                                        else if (v.startsWith("/") && 
                                          !baseUrl.equals("")) 
                                        {
                                            v = DashboardCanvas.imageProxyUrl + baseUrl + v;
                                         }
                                        // When proxied, proxy URLs also carry the renderer width
                                        // as maxWidth, which becomes part of the imageMap key.
                                        if (proxied && v.indexOf("/php/proxy" +
                                          "/img.php?url=") != -1) v += 
                                            "&maxWidth=" + htmlRender.width;
                                        // An image used twice shares one map entry and is
                                        // requested once.
                                        if (imageMap.get (v) == null) 
                                        {
                                            imageMap.put (v, waitImage);
                                        }                                           
                                    }
                                }
                                attrs.put (k, v);
                            }                            
                            if (isAnchor) 
                            {    
                                // an A inside the custom block
                                // describes a command
                                Object url = attrs.get("HREF");
                                Object type = attrs.get("TYPE");                                
                                Object priority = attrs.get("PRIORITY");
                                // HREF defaults to an empty string and PRIORITY to 1; a
                                // non-numeric PRIORITY makes parseInt throw, and the generic catch
                                // below logs it and ends the parse.
                                commandUrl = url != null 
                                    ? (String)(url) : "";
                                commandType = type != null 
                                    ? ((String)(type)) : null;
                                commandPriority = priority != null 
                                    ? Integer.parseInt(
                                        (String)(priority)
                                      ) : 1;
                            }                                                     

                            // Example: A has index 0 in knownTags, so its start node has type 100
                            // and its end node 200; BR, index 5, gives 105 and 205.
                            htmlRender.addNode (100 + 
                              knownTags.indexOf(currTag), currTag, attrs, null);
                            // Reading items.elementAt(itemCount) right after addNode() relies on
                            // itemCount equalling the index of the node just added.
                            if (addToForm) {
                                inputs.addElement (items.elementAt(itemCount));
                            }
                            // Checkbox and radio start values go on the node just added; a null
                            // value leaves it unset.
                            if (initialValue != null) {
                                htmlRender.setValue (itemCount, initialValue);
                            }                            
                            if (isOption) {
                                options.addElement (items.elementAt(itemCount));
                            }
                            itemCount++;
                        } 
                        else if ("SCRIPT".equals(element)
                          || "STYLE".equals(element)) {
                            currTag = element;
                        }
                        break;
                    }
                    case XmlPullParser.END_TAG:
                    {
                        String element = parser.getName().toUpperCase();
                        if (element.equals("DIV")) 
                        {
                            // Any DIV end tag closes the custom block, including a DIV nested
                            // inside it.
                            custom = false;                                
                            isAnchor = false;
                            commandUrl = null;
                            commandType = null;
                            commandPriority = -1;
                        } 
                        else if (element.equals("A") && link != null) 
                        {
                            // drop a link which got no href 
                            // and contains no other tag
                            if (link.body == null
                              && insideLink) {
                                // A link with no HREF and no nested tag is taken back out: it
                                // leaves selectables, its nodes are removed from items, and
                                // itemCount returns to linkItem.
                                htmlRender.selectables.removeElement (link);
                                for (
                                    int pos = linkItem; pos < items.size(); pos++
                                  ) 
                                {
                                    items.removeElementAt (pos);
                                }
                                itemCount = linkItem;
                            }
                            link = null;
                        } 
                        currTag = null;

                        // Unknown end tags add no node, though they still reset currTag above.
                        if (knownTags.contains(element)) 
                        {
                            htmlRender.addNode (200 + knownTags.indexOf(element), 
                                "/" + element, new Hashtable(), null);
                            itemCount++;                            
                            // At a FORM end tag each recorded submit is bound to the form's
                            // inputs; inputStart and inputs are reset here only when the form had
                            // a submit.
                            if (!submits.isEmpty()) 
                            {
                                if (element.equals("FORM")) 
                                {    
                                    Enumeration e = submits.elements();
                                    while (e.hasMoreElements()) 
                                    {    
                                        htmlRender.bindSubmit (((Integer)(
                                            e.nextElement())).intValue(), inputs, inputStart);
                                    }
                                    inputStart = -1;
                                    inputs = null;
                                    submits.removeAllElements();                                        
                                }
                            } 
                            if (element.equals("SELECT")) 
                            {    
                                // Binds the collected options to the SELECT node at optionStart,
                                // together with the open form's inputs.
                                htmlRender.bindSelect (optionStart, options, inputs);
                            }
                        }
                        break;
                    }
                    case XmlPullParser.TEXT:
                    {
                        String raw = parser.getText(), text = raw.trim();
                        // The substring lengths equal the prefix lengths, 35 and 34 characters, so
                        // only the text after each prefix is kept; any other text starting with
                        // ERR: is dropped.
                        if (text.startsWith("ERR: Attr.value missing " +
                            "f. selected")) {
                            text = text.substring(35);
                        } 
                        else if (text.startsWith(
                            "ERR: attr value delimiter missing!")) 
                        {
                            text = text.substring(34);
                        } 
                        else if (text.startsWith("ERR:")) text = "";
                        
                        // don't not bother about 
                        // "javascript"/"style" code            
                        if ("SCRIPT".equals(currTag) ||
                            "STYLE".equals(currTag)) 
                        {
                            text = "";
                        }
                        // The node that took the text is marked joined when the previous run ended
                        // without white space and this one starts without it: in <b>bold</b>ly the
                        // node for ly is joined.
                        if (!text.equals("")) 
                        {
                            // Newlines and &nbsp; both become plain spaces before the text is
                            // stored.
                            text = UiHelper.replaceAll(UiHelper.replaceAll(text, "\n", " "),
                               "&nbsp;", " ");
                            // pageTitle then feeds wrapHtml() for later fragments until close()
                            // clears it.
                            if ("TITLE".equals(currTag)) {
                                pageTitle = text;
                            }
                            // Text outside any known tag, which includes all text after an end
                            // tag, becomes its own node of type 199; text right after a known
                            // start tag is stored on that tag's node.
                            if (currTag == null) 
                            {
                                htmlRender.addNode (199, "", null, text);
                                itemCount++;
                            } 
                            else 
                            {                                
                                // Inside a link the text goes to link.setUrl(); inside a command
                                // anchor it becomes the translated soft-key label, on the left for
                                // TYPE OK and on the right for BACK.
                                if (link != null) link.setUrl(text);
                                if (isAnchor) 
                                {
                                    if ("OK".equals(commandType)) {
                                        setLeftItem (Localizer.translate(text), 
                                            commandPriority, commandUrl);
                                    } 
                                    else if ("BACK".equals(commandType)) {
                                        setRightItem (Localizer.translate(text), 
                                            commandPriority, commandUrl);
                                    }
                                }
                                htmlRender.setText (itemCount-1, text);
                            }
                            ((HtmlRenderer.Node) items.lastElement()).joined = !spaced && raw.charAt(0) > ' ';
                        }
                        // spaced follows every text event, including text blanked above, so the
                        // next run's joined flag depends on the last raw character seen.
                        if (raw.length() > 0) spaced = raw.charAt(raw.length() - 1) <= ' ';
                        break;
                    }
                }
                eventType = parser.next();
            }
            parser = null;
            k = v = null;
        } 
        catch (XmlPullParserException e) 
        {            
            // Parse errors are only printed; the nodes added before the error stay on the page.
            System.err.println ("XmlPullParserException" + 
              " in HtmlBrowser.parseHTML\nCause : " + e.getMessage());
        } 
        catch (OutOfMemoryError m) {
            // Running out of memory ends the application through UiHelper.shutDown().
            UiHelper.shutDown();
        } 
        catch (Exception e) 
        {
            UiHelper.logError ("Exception in HtmlBrowser.parseHTML\n" + 
              "Cause : " + e.getMessage());
            e.printStackTrace();
        } 
        catch (Throwable t) 
        {
            // Other errors are swallowed unless they are OutOfMemoryError.
            if (t instanceof OutOfMemoryError) {
                UiHelper.shutDown();
            }
        } 
        finally 
        {
            try 
            {
                // Closed whether the parse finished or failed.
                if (isr != null) {
                    isr.close();
                }
            }
            catch (IOException ie) 
            {
                System.err.println ("IOException in HtmlBrowser.parseHTML\n" + 
                    "Cause : " + ie.getMessage());
            }
            isr = null;
        }           
    }
    
    /**
     * Only one trailing slash is removed, so base B/ and src /img.png join as B/img.png.
     */
    public void setBaseUrl (String url) 
    {
        if (url.endsWith ("/")) 
        {    
            // don't take trailing slash
            url = url.substring (0, url.length()-1);
        }
        baseUrl = url;
    }

    /**
     * Registers a selectable form control of the given kind; it must run just before the matching
     * addNode() so nodeIndex, the current items size, is that node's index.
     */
    private void createBrowserItem (int type) 
    {
        Request item = new Request(type);
        item.nodeIndex = items.size();
        htmlRender.selectables.addElement (item);
    }
    
    /**
     * At least 16 pixels when shown: a 13-pixel font gives 16, an 18-pixel font gives 18; 0 when
     * showHeader is false.
     */
    public int getHeaderHeight() 
    {
       return showHeader ? (font.getHeight() > 
         16 ? font.getHeight() : 16) : 0;
    }
    
    /**
     * Width of the status text plus 8 pixels, or 0 when there is no status.
     */
    public int measureStatus() 
    {
        if (statusText == null) return 0;
        return UiHelper.measureText (statusText, 0, statusText.length(), font) + 8;
    }
    
    /**
     * pendingImages is counted up before each request and back down when addListener() refuses it
     * without having answered at once. That keeps the count equal to the callbacks still expected.
     */
    private synchronized void loadPendingImages() 
    {
        Enumeration e = null;
        ImageCache entry = null;
        e = imageMap.keys();
        while (e.hasMoreElements())
        {
            String k = (String)(e.nextElement());
            if (imageMap.
              get (k) == waitImage) 
            {
                // Only URLs still mapped to waitImage are requested, so an image that already
                // arrived is not fetched again by a later setContent().
                entry = ImageCache.get (k, false);
                pendingImages++;
                if (!entry.addListener (this) && imageMap.get (k) == waitImage) {
                    pendingImages--;
                }
            }
        }
    }
    
    /**
     * Runs once per requested image: the entry is released right after its image is read, a
     * placeholder is replaced, and the pending count drops. On RIM the canvas repaints only after
     * the last image, elsewhere after every image, and neither happens once close() has cleared
     * the listener.
     */
    public void loadFinished (ImageCache entry)
    {        
        Image image = entry.getImage();
        ImageCache.releaseEntry(entry);        
        if (image == null) {
            image = DashboardCanvas.unavailableImage;
        }        
        // Only a placeholder is replaced. A URL that already has an image keeps it, and a failed
        // load shows unavailableImage.
        if (imageMap.get (entry.url) == waitImage) 
        {
            imageMap.put (entry.url, image);
        }
        pendingImages--;
        if (listener != null)
        {
            // once the last image is available, 
            // the page gets rendered again
            if (pendingImages <= 0) 
            {    
                // paint() sees this flag and runs render() again before one more repaint.
                repaintNeeded = true;
                if (UiHelper.isRim()) {
                    repaintCanvas();
                }
            }
            if (!UiHelper.isRim()) {
                repaintCanvas();
            }
        }
    }

    /**
     * Order of checks: page-flip keys when navMode is 1, then 0 for preferences, arrows and FIRE
     * for the renderer, star to refresh, and pound or the two negative game-action codes to close;
     * every key that does not return ends in a repaint.
     */
    public void handleKey (int key, int gameAction) 
    {
        // Keys after close() or during a drag are ignored.
        if (htmlRender == null) return;
        
        // ignore keys when scrolling (dragging)
        if (htmlRender.scrolling) return;

        if (navMode == 1) 
        {
            if (key == Canvas.KEY_NUM1) 
            {    
                // Keys 1 and 3 send prev and next only inside a sub-page or with no focused canvas
                // element; otherwise they do nothing.
                if (inSubPage || canvas.activeElement == null) {
                    dispatch (prevItem);
                }
                return;
            } 
            else if (key == Canvas.KEY_NUM3) 
            {
                if (inSubPage || canvas.activeElement == null) {
                    dispatch (nextItem);
                }
                return;
            }
            else if (gameAction == Canvas.FIRE && !inSubPage
              && htmlRender.focusIndex >= 0) 
            {          
                // FIRE on a focused item in page-flip mode enters a sub-page, saving focus, scroll
                // and item for setContent() to restore on return.
                inSubPage = true;
                savedIndex = htmlRender.focusIndex;
                // save current focus, to restore it 
                // once back on this page
                savedScrollOffset = htmlRender.scrollOffset;
                // save current item
                savedItem = (Request)htmlRender.selectables.elementAt (
                    htmlRender.focusIndex);
                htmlRender.handleAction (gameAction);
                return;
            } 
            else if (gameAction == -2004318077) 
            {                
                // This code steps out of a sub-page by sending an exit request, or closes the page
                // at top level.
                if (inSubPage) 
                {
                    dispatch (new Request(
                        10, null, "exit")
                      ); // step back 
                }
                else 
                {
                    close();
                }                
                return;
            }
        } 
        // Reached for every key in navMode 0, and in navMode 1 for keys not handled above.
        if (key == Canvas.KEY_NUM0) 
        {
            canvas.runAction("prefs");
            return;
        }
        if (gameAction == Canvas.UP || 
          gameAction == Canvas.LEFT ||
            gameAction == Canvas.DOWN || 
              gameAction == Canvas.RIGHT) 
        {
            htmlRender.handleAction (gameAction);
        }        
        else if (gameAction == Canvas.FIRE) 
        {
            htmlRender.handleAction (gameAction);
        }        
        else if (key == Canvas.KEY_STAR) 
        {
            canvas.refreshSelected();
        }        
        else if (key == Canvas.KEY_POUND || 
          gameAction == -2004318076 ||
            gameAction == -2004318077) 
        { 
            // close page
            close();
            return;
        }
        repaintCanvas();
    }

    /**
     * Nothing is drawn before the first open() or while a parse runs. The clip covers the page
     * plus its scrollbar strip and is reset to the full screen afterwards.
     */
    public void paint (Graphics g)
    {
        if (htmlRender == null) return;

        // don't draw while loading !
        if (loading) return;

        // else draw page
        g.setClip (htmlRender.x, htmlRender.y, 
          htmlRender.width + 6, htmlRender.height);
        htmlRender.paint (g);
        drawScrollbar (g);
        drawNavButtons (g);
        g.setClip (0, 0, DashboardCanvas.screenWidth, DashboardCanvas.screenHeight);
        // The re-render asked for by loadFinished() happens here, followed by one more repaint to
        // show it.
        if (repaintNeeded) 
        {    
            repaintNeeded = false;    
            htmlRender.render();
            repaintCanvas();
        }     
    }
    
    /**
     * Draws the 6-pixel track whenever there is content, and a thumb only when the content is
     * taller than the view.
     */
    private void drawScrollbar (Graphics g) 
    {
        if (htmlRender != null && 
          htmlRender.contentHeight <= 0) return;
        if (!showScrollbar) return;

        // x starts at the renderer's right edge, which is the reserved strip.
        int x = htmlRender.x + 
            htmlRender.width, viewHeight = htmlRender.height;
        for (int i = 0; i < shadeColors.length; i++, x++) 
        {
            g.setColor (shadeColors[i]);
            g.fillRect (x, htmlRender.y, 1, htmlRender.height);
        }
        if (htmlRender.contentHeight <= htmlRender.height) 
        {
            return;
        }
        // The track loop moved x 6 pixels right; this brings it back to the strip's left edge for
        // the thumb.
        x -= 6;
        // Thumb size and position scale with viewHeight. For a view at y 20, height 200,
        // and content 800, the thumb height is 200*200/800 = 50. scrollOffset is 0 or negative,
        // so an offset of -400 puts the top at 20 + 400*200/800 = 120.
        int height = (htmlRender.height * viewHeight / htmlRender.contentHeight);
        int top = htmlRender.y + (htmlRender.scrollOffset * -1 * viewHeight) / htmlRender.contentHeight;
        int bottom = top + height;

        // scrollbar color shade
        g.setColor (0x66);
        // An outline, then four columns of scrollColors, then small marks at the thumb's top and
        // bottom.
        g.drawRect (x, top, 5, height);
        x++;
        top++;
        bottom--;
        for (int i = 0; i < scrollColors.length; i++, x++) 
        {
            g.setColor (scrollColors[i]);
            g.fillRect (x, top, 1, height);
        }
        x -= 4;
        g.setColor (scrollColors[0]);
        g.fillRect (x, top, 3, 1);
        g.setColor (scrollColors[3]);
        g.fillRect (x, bottom, 2, 1);
        x++;
        bottom--;
        g.setColor (scrollColors[2]);
        g.fillRect (x, bottom, 1, 1);
    }

    /**
     * Shows arrows in page-flip mode: inside a sub-page from savedIndex and savedCount, at top
     * level from pageIndex and pageCount, and none when a canvas element is focused at top level
     * or neither side exists. Example: pageIndex 0 of pageCount 3 sets only 0x20, the right arrow.
     */
    private void drawNavButtons (Graphics g)
    {
        scrollFlags = 0;
        if (navMode == 1) 
        {
            if (inSubPage) 
            {
                if (savedIndex > 0) {
                    scrollFlags |= 0x10;
                }
                if (savedIndex < savedCount - 1) {
                    scrollFlags |= 0x20;
                }
            } 
            else 
            {
                if (canvas.activeElement != null) return;
                if (pageIndex > 0) {
                    scrollFlags |= 0x10;
                }
                if (pageIndex < pageCount - 1) {
                    scrollFlags |= 0x20;
                }
            }
            if (scrollFlags == 0) return;
            
            if (scrollBox == null) 
            {
                // The box takes the command bar's colours when one exists; on RIM fixed values are
                // used.
                if (!UiHelper.isRim()) 
                {
                    scrollBox = UiHelper.createRoundedImage (26, 19, 
                        commandBar.backgroundColor, 
                          commandBar.shadowAlpha);
                } 
                else 
                {
                    scrollBox = UiHelper.createRoundedImage (26, 19, 0x3B3B3B, 0xE5);
                }
            }
            // Centres the 26-pixel box at the bottom of the page, so a 240-pixel-wide screen
            // puts it at x 107.
            int x = (DashboardCanvas.screenWidth - 26) >> 1;
            // The box sits 17 pixels above the bottom of the page area, centred across the screen;
            // the arrows go 4 pixels lower.
            int y = htmlRender.y + htmlRender.height - 17;
            UiHelper.drawImageAnchored (g, scrollBox, 
              0, 0, 26, 17, x, y, Graphics.TOP | Graphics.LEFT);
            y += 4;

            // The left arrow uses offset 0 when a previous page exists and 14 otherwise; the right
            // arrow uses 7 or 21.
            UiHelper.drawImageAnchored (g, arrowsImage, ((scrollFlags & 
              0x10) != 0) ? 0 : 14, 0, 7, 9, 
                x + 4, y, Graphics.TOP | Graphics.LEFT);
            UiHelper.drawImageAnchored (g, arrowsImage, ((scrollFlags & 
              0x20) != 0) ? 7 : 21, 0, 7, 9, 
                x + 15, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Starts a gesture; moveCount resets so the release can tell a tap from a drag.
     */
    public void pointerPressed (int x, int y)
    {
        moveCount = 0;
        // A press on the rightmost 15 pixels records no start point: startX -1 makes its drag and
        // release do nothing.
        if (x < DashboardCanvas.screenWidth - 15) 
        {
            startX = x;
            startY = lastY = y;
        }
        else startX = -1;
    }

    public void pointerDragged (int x, int y)
    {
        if (startX != -1) 
        {    
            // The content follows the finger: moving from y 100 to y 90 lowers scrollOffset by 10.
            htmlRender.scrollOffset -= (lastY - y);
            lastY = y;
            if (x != startX || startY != y) 
            {
                moveCount++;
            }
        }
        // dragging is set and updateScroll() runs even for gestures that began on the right-edge
        // strip.
        dragging = true;
        htmlRender.updateScroll();
        repaintCanvas();
    }

    public void pointerReleased (int x, int y) 
    {
        dragging = false;
        if (startX != -1) 
        {  
            // Three or fewer moved drag events count as a tap: the first selectable whose box,
            // shifted by scrollOffset, contains the point gets focus and a FIRE.
            if (moveCount <= 3) 
            {
                int size = htmlRender.selectables.size();
                for (int i = 0; i < size; i++) 
                {
                    Request each = (Request)(
                        htmlRender.selectables.elementAt (i));
                    if (x >= each.left 
                      && x <= each.right
                      && y >= each.top + htmlRender.scrollOffset
                      && y <= each.bottom + htmlRender.scrollOffset) 
                    {
                        htmlRender.focusIndex = i;
                        handleKey (0, Canvas.FIRE);
                        break;
                    }
                }
                repaintCanvas();
                return;
            } 
            if (navMode == 1) 
            {    
                // In page-flip mode a longer horizontal drag flips pages: more than 30 pixels left
                // acts as key 1, more than 30 right as key 3.
                int offsetX = x - startX;
                if (offsetX < -30) 
                {    
                    // > 30 pixels drag
                    handleKey (Canvas.KEY_NUM1, 0);
                } 
                else if (offsetX > 30) 
                {    
                    // > 30 pixels drag
                    handleKey (Canvas.KEY_NUM3, 0);
                }
            }
        }
        repaintCanvas();
    }
    
    /**
     * These lookups turn a missing value into the string null, so callers always get a String.
     */
    public String getValueById (String id)
    {
        String value = htmlRender.getValueById(id);
        return value == null ? "null" : value;
    }
    
    public String getValueByName (String name)
    {
        String value = htmlRender.getValueByName(name);
        return value == null ? "null" : value;
    }
    
    public String getCheckedValueByName (String name)
    {
        String value = htmlRender.getCheckedValueByName(name);
        return value == null ? "null" : value;
    }
    
    /**
     * Checked state looked up by the NAME or the ID attribute, with the same null-string rule.
     */
    public String isCheckedByName (String name)
    {
        String value = htmlRender.getCheckedState(name, "NAME");
        return value == null ? "null" : value;
    }
    
    public String isCheckedById (String id)
    {
        String value = htmlRender.getCheckedState(id, "ID");
        return value == null ? "null" : value;
    }
}
