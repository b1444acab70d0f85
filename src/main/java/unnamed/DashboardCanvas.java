/*
 * Runs the dashboard screen: a full-screen canvas that lays the user's widgets out in a scrolling
 * grid between a header widget and a footer widget, paints them, and turns keys and touches into
 * selecting, opening, moving and scrolling. The constructor restores credentials and settings from
 * a record store, builds the root, header and footer widgets and may start a sync. startSync posts
 * the root's XML through ImageCache; loadFinished parses the answer with parseSyncResponse and
 * then swaps in new root children. Most state lives in shared fields: `mode` (changed by the
 * instance setPanelMode) picks how input is handled, visibleWidgets holds paint order, gridCells
 * maps grid cells to widgets, and layoutGrid picks which range is painted. Timers and short-lived
 * threads (touch panel, slide, fade, dialog, key repeat) change the same fields and call repaint,
 * and the static busy flag makes paint and the input handlers return early while the root's
 * children are being replaced.
 */
package unnamed;

import com.flurry.agent.Agent;
import com.brimelia.engine.MobidgetsMain;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.xmlpull.v1.XmlPullParser;

/**
 * The canvas receives sync results through loadFinished (StatsListener) and commands from its own
 * alerts, text box and settings form through commandAction (CommandListener). The static instance
 * field points at the most recently constructed canvas, and static helpers such as translateKey
 * read it.
 */
public class DashboardCanvas extends Canvas implements StatsListener, CommandListener {

    /**
     * Both images are loaded in the constructor through UiHelper.loadImage.
     */
    public static Image unavailableImage = null;
    public static Image rssImage = null;
    /**
     * Which of these commands exist depends on UiHelper.isRim(): otherwise only openCommand and
     * backCommand are created and the other three stay null, which addSoftCommand and
     * removeSoftCommand quietly ignore.
     */
    public static CommandItem backCommand = null,
            openCommand = null,
            closeMenuCommand = null,
            closeSnacCommand = null,
            contentProviderCommand = null;

    /**
     * Replaced by the MIDlet-Version application property in the constructor; startSync sends it
     * as the curVer query parameter.
     */
    private static String version = "0.1";
    /**
     * Both sizes stay -1 until the constructor reads the canvas size after switching to full
     * screen; sizeChanged keeps them current afterwards.
     */
    public static int screenWidth = -1;
    public static int screenHeight = -1;
    /**
     * The constructor sets headerHeight from the screen width (36, 44 or 58), footerHeight to 22,
     * and gridHeight to the screen height minus the header only.
     */
    public static int headerHeight = 0,
            footerHeight = 0,
            gridHeight = 0;
    /**
     * Whenever overlay.canvas is non-null, painting, pointer events, keys and unmatched commands
     * go to the overlay instead of the dashboard.
     */
    public static BrowserPage overlay = null;
    /**
     * The five offsets add up to zero (-2 + 4 - 3 + 2 - 1), so applying them one after another
     * ends where it started; they are handed out by getShakeOffsets.
     */
    private static int shakeOffsets[] = new int[]{-2, 4, -3, 2, -1};
    public static boolean loaded = false;
    /**
     * Set true in the constructor so that the first sizeChanged call is handled even though the
     * canvas isn't shown yet; sizeChanged clears it.
     */
    public static boolean firstSizeChange = false;
    public static boolean flagC = false;

    /**
     * Selects how keys and touches are handled: 0 nothing selected, 1 browsing the grid, 2 moving
     * the selected widget, 3 an element of the selected widget is open, 4 scrolling the grid by
     * drag, 5 a swipe inside an open element. The instance setPanelMode is what changes it.
     */
    public int mode = 1;

    public String userName = "";
    public String password = "";
    /**
     * Negative values mean no registered user; the constructor then sets needsLogin and starts a
     * sync, and parseSyncResponse stores the id the server returns.
     */
    public int userId = -1;
    public String userInfo;

    /**
     * The constructor always overrides this with 1440, which startRefreshTimer turns into a period
     * of 1440 * 60 * 1000 = 86,400,000 ms.
     */
    public int refreshMinutes = 60;
    public boolean suppressInfo = false;
    /**
     * Raised on selection and key activity; refreshSelection lowers it again once the idle delay
     * has passed in browse mode.
     */
    public boolean refreshRequested = true;
    public int sizeLimit = 200;
    /**
     * Reset to -1 before each sync answer is parsed; a positive value makes loadFinished replace
     * the root widget's children with the downloaded ones.
     */
    private int statusCode; //Returned by server

    /**
     * Created on first use by scheduleIdleTask, which puts pendingTask on it with a 4000 ms delay.
     */
    private Timer menuTimer; //runs the idle task
    private TimerTask pendingTask;
    /**
     * showMessage schedules messageTask on this timer every 100 ms; paintMessage draws the banner
     * only while messageTask is non-null.
     */
    private Timer messageTimer = new Timer();
    public TimerTask messageTask;
    private int fontHeight;
    private Font font = null;
    private Display display;

    //Form for settings
    private PageForm settingsForm;
    /**
     * textBox and settingsForm are the displayables that openSettings shows; commandAction tells
     * them apart by comparing the Displayable it receives.
     */
    private TextBox textBox;
    /**
     * Created by setupSoftKeys for whichever form or text box is showing and cleared by
     * commandAction once that screen is handled.
     */
    private Command okCommand = null,
            cancelCommand = null;
    /**
     * The field element whose form or text box is currently showing; commandAction reads its
     * parentGroup to restore the active element and then sets it to null.
     */
    private TextBoxField preferences;

    /**
     * Replaced by startRefreshTimer, which cancels the old timer before scheduling a new one.
     */
    private Timer refreshTimer = null;
    private String updateUrl = null;
    private String registerInfo = null;
    private String registerUrl = null;
    /**
     * Set from the forceUpdate attribute of the updateUrl tag; when true, loadFinished leaves the
     * cancel command off the update alert.
     */
    private boolean forceUpdate = false;
    private Alert alert = null;
    private Alert registerAlert = null;
    /**
     * Holds the running slide animation so layoutWidgets can stop it before starting another.
     */
    private SlideThread slideThread = null;
    public boolean needsLogin = false;
    /**
     * softKeys is the command bar that is painted and receives soft key presses and taps; it is
     * switched between defaultSoftKeys and menuSoftKeys. None of the three is created when
     * UiHelper.isRim() is true, and native commands are used instead.
     */
    public CommandBar softKeys = null,
            menuSoftKeys = null,
            defaultSoftKeys = null;
    /**
     * Created only when UiHelper.isRim() is true; addSoftCommand records the commands added while
     * browsing so handleKey can put them back when an element closes.
     */
    public Vector snacCommands = null; //list of softKeys commands
    public int selectHighlightColor = -1;

    public int moveHighlightColor = -1,
            innerHighlightColor = -1,
            elementHighlightColor = -1;
    /**
     * The grid widgets are the root's children; their left and top are relative to the root, whose
     * own top is the vertical scroll offset.
     */
    public Widget rootWidget;
    /**
     * previousWidget is written by selectWidget on every call, and handleKey compares it with the
     * new selection to detect that a move reached the edge of the grid.
     */
    public Widget selectedWidget = null, previousWidget = null;
    public int backgroundColor = 0;
    /**
     * The grid widget that was selected before the focus jumped to the header or footer, so that
     * moving back returns to it.
     */
    public Widget lastFocusedWidget = null;
    /**
     * Static, and never part of the grid: loadFinished removes them from the root's children after
     * each sync, and paint draws them separately on top of the grid.
     */
    public static Widget headerWidget = null,
            footerWidget = null;
    /**
     * startSync saves the selected widget's id here before a sync; handleKey reselects that widget
     * afterwards and resets the field to -32896.
     */
    public int focusWidgetId = -32896;
    public int columns = 4; //number of columns of the grid
    /**
     * A double-wide widget appears in two consecutive cells, and a null entry marks the empty last
     * cell left in front of a double-wide widget that didn't fit on its row.
     */
    public Vector gridCells = new Vector(1); //index of the widgets inside the grid
    /**
     * cellHeight is the vertical gap around the 50 px widget rows, so one row of the grid takes 50
     * + cellHeight pixels, and gridFirstWidgetToPaint and gridLastWidgetToPaint are indexes into
     * visibleWidgets.
     */
    public int rows = 3, //Number of rows of the grid that fit on screen
            cellHeight = 0, //Height of a cell
            firstVisibleRow = 0, //first and visible line of the grid
            gridFirstWidgetToPaint = 0, //first and last visible widget
            gridLastWidgetToPaint = -1;
    public boolean dirty = false;
    public boolean locked = false;
    public int spareX = 0, spareY = 0;
    /**
     * Checked by commandAction after the prefs page is validated; when set, it is cleared and the
     * selection is dropped with setPanelMode(0).
     */
    public boolean needsReset = false;
    /**
     * The settings store opened in the constructor; it holds credentials, traffic counters, the
     * background colour, an optional root server and per-widget keys that contain "#<widgetId>.".
     */
    public PersistentSettings settingsStore = null;
    public static MobidgetsMain midlet;
    public FocusGroup activeElement = null;
    /**
     * Created in the constructor.
     */
    public static RefreshThread minuteRefresher = null;
    /**
     * Searched by findElementByName.
     */
    public Vector allElements = new Vector(1);
    /**
     * The grid widgets in paint order, without duplicates or nulls. Emptying it makes the next
     * paintDashboard rebuild the order with fillPositions and lay the grid out again.
     */
    public Vector visibleWidgets = new Vector(1);
    /**
     * Maps an Integer widget id to an int pair {left, top} recorded before a relayout;
     * layoutWidgets compares these with the new positions to decide which widgets slide.
     */
    public Hashtable positionMap = new Hashtable();
    /**
     * pointerX and pointerY change meaning with the mode: the press point in modes 0, 1 and 3, the
     * picked widget's column and row in mode 2, and in mode 4 pointerX holds the last drag
     * distance. minScrollY and maxScrollY bound rootWidget.top while scrolling.
     */
    public int pointerX = 0,
            pointerY = 0,
            dragOffsetX = 0,
            dragOffsetY = 0,
            dragStartY = 0,
            minScrollY = 0,
            maxScrollY = 0;
    /**
     * pressedButton is -1 for none, 0 to 2 for the touch panel buttons and 6 or 7 for the header
     * or footer. panelButtonState is 2 when the touch panel is closed, 0 while PanelThread
     * animates it and 1 when it is open; buttonX and buttonY place its image.
     */
    public int pressedButton = -1,
            panelButtonState = 2,
            buttonX = 0,
            buttonY = 0;
    /**
     * The PanelThread currently sliding the touch panel; it sets this back to null when it
     * finishes.
     */
    public PanelThread animThread = null;
    /**
     * Set by the 1000 ms long-press task, and read by pointerReleased to switch to move mode
     * instead of treating the release as a tap.
     */
    public boolean longPressed = false;
    public Timer selectTimer = new Timer();
    public TimerTask selectTask = null;
    public Timer closeTimer = new Timer();
    public TimerTask closeTask = null;
    /**
     * pendingSelect holds whether the soft key bar took the last press, in which case the drag and
     * release are ignored; suppressRelease is cleared on every press.
     */
    public boolean pendingSelect = false,
            suppressRelease = false,
            syncing = false;
    public Image touchButtonsImage = null,
            softkeyMenuImage = null,
            softkeyBackImage = null;
    /**
     * Drives the info dialog: showInfo and closeDialog animate panelWidth by panelStep, and
     * panelHeight, versionText and panelLines give its size and text.
     */
    private int panelMode = 2; //2 = no dialog, 0 = dialog animating, 1 = dialog shown
    public String versionText = null;
    public Vector panelLines = null;
    public int panelWidth = 0,
            panelStep = 0,
            panelHeight = 0;
    /**
     * Set when a widget is opened; setRootWidgetDirty uses it to add the seconds spent in the
     * widget to a stat.
     */
    public long pressTime = 0;
    /**
     * serverUrl and the proxy URLs are all set together by setServerUrl.
     */
    public static String serverUrl = null;
    public static String chunkedProxyUrl = null;
    public static String proxyUrl = null;
    public static String widgetSrcUrl = null;
    public static String imageProxyUrl = null;
    public static String widgetBaseUrl = null;
    public static DashboardCanvas instance = null;
    public static boolean debug = false;
    /**
     * startSync stores its reload argument here; loadFinished refreshes widgets marked
     * needsRefresh only when it is true, and sets it back to true afterwards.
     */
    private static boolean reloadOnSync = true;
    /**
     * True only while loadFinished swaps the root's children; paint, paintDashboard, startSync and
     * the key and pointer handlers return at once while it is set.
     */
    private static boolean busy = false;
    /**
     * True from startSync until the finally block of loadFinished, so only one sync runs at a
     * time; layoutWidgets also skips the slide animation while it is set.
     */
    private static boolean syncingFlag = false;
    public Vector previousWidgets = null;
    public Widget draggedWidget = null;
    /**
     * A strip screenWidth wide and 10 px high built by fillBackground; paintFade tiles it down the
     * whole screen.
     */
    private static Image shadowImage = null;
    /**
     * Counts down from 5 to -1 during startFadeIn; each step sets the alpha of the shadow strip.
     */
    private static int fadeSteps = 5;
    /**
     * spriteFrame picks which slice of spriteSheet paintSprite shows; nothing is drawn unless
     * spriteVisible is true and a sheet has been set.
     */
    public static boolean spriteVisible = false;
    public static int spriteFrame = 0;
    private static int spriteFrameCount = 12;
    private static int spriteFrameWidth = 20;
    private static Image spriteSheet = null;
    private static Thread loaderThread = null;
    public static final Callback defaultCallback = new AnimationController();

    //-------------------------------------------------------
    public static final void setServerUrl(String serverUrl) {
        // Every service URL is derived by appending a fixed path to serverUrl, so this also
        // overwrites widgetBaseUrl; callers that want another widget base must set it after this
        // call, as the constructor does.
        System.err.println("URL SERVER : " + serverUrl);
        DashboardCanvas.serverUrl = serverUrl;
        proxyUrl = DashboardCanvas.serverUrl + "/http/proxy.php";
        RssFeedElement.feedBaseUrl = DashboardCanvas.serverUrl + "/php/proxy/rss.php";
        widgetSrcUrl = DashboardCanvas.serverUrl + "/proxy/widget_src";
        chunkedProxyUrl = DashboardCanvas.serverUrl + "/proxy/chunked.php";
        imageProxyUrl = DashboardCanvas.serverUrl + "/php/proxy/img.php?url=";
        widgetBaseUrl = DashboardCanvas.serverUrl + "/php/widgets/";
    }

    /**
     * Gives the game action for a raw key code, or 0 when no canvas has been constructed yet or
     * the platform rejects the code.
     */
    public static final int translateKey(int key) {
        try {
            return DashboardCanvas.instance.getGameAction(key);
        } catch (Exception ex) {
            return 0;
        } catch (Throwable th) {
            return 0;
        }
    }

    /**
     * The sheet holds the frames side by side, so the frame width is the sheet width divided by
     * the count, rounded down: a 240 px wide sheet with 12 frames gives 20 px frames.
     */
    public static final void setSpriteSheet(final Image spriteSheet, final int frameCount) {
        DashboardCanvas.spriteSheet = spriteSheet;
        DashboardCanvas.spriteFrameCount = frameCount;
        DashboardCanvas.spriteFrameWidth = DashboardCanvas.spriteSheet.getWidth() / DashboardCanvas.spriteFrameCount;
    }

    public static final void paintSprite(final Graphics g, int x, int y, final int anchor) {
        // Shows one frame by clipping to a frame-sized rectangle and drawing the whole sheet
        // shifted left by spriteFrame frame widths; with 20 px frames, frame 3 is drawn 60 px to
        // the left. The clip is left narrowed afterwards, so anything drawn later must reset it.
        if (DashboardCanvas.spriteVisible
                && DashboardCanvas.spriteSheet != null) {
            int deltaX = 0,
                    deltaY = 0;

            // Only RIGHT and HCENTER move the sprite horizontally; with LEFT the point is already
            // the left edge.
            if ((anchor & Graphics.RIGHT) != 0) {
                deltaX -= DashboardCanvas.spriteFrameWidth;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                deltaX -= DashboardCanvas.spriteFrameWidth >> 1;
            }
            // The vertical shift uses the full sheet height because the frames sit in one
            // horizontal row.
            if ((anchor & Graphics.BOTTOM) != 0) {
                deltaY -= DashboardCanvas.spriteSheet.getHeight();
            } else if ((anchor & Graphics.VCENTER) != 0) {
                deltaY -= DashboardCanvas.spriteSheet.getHeight() >> 1;
            }
            g.setClip(x + deltaX, y + deltaY, DashboardCanvas.spriteFrameWidth, DashboardCanvas.spriteSheet.getHeight());
            g.drawImage(DashboardCanvas.spriteSheet, x - DashboardCanvas.spriteFrameWidth * DashboardCanvas.spriteFrame + deltaX, y + deltaY, Graphics.LEFT | Graphics.TOP);
        }
    }

    //-------------------------------------------------------
    public static Image activityImage = null;
    public static int activityIndex = 0;

    static {
        // Loaded once when the class is initialised; if the resource fails to load, activityImage
        // stays null and nothing is reported.
        try {
            activityImage = Image.createImage("/wactivity.png");
        } catch (Exception ex1) {
        }
    }

    //-------------------------------------------------------
    public DashboardCanvas(final MobidgetsMain midlet, final String src) {
        super();

        // Set before anything else so that static helpers reading instance, such as translateKey,
        // work while the rest of the constructor runs.
        DashboardCanvas.instance = this;
        DashboardCanvas.midlet = midlet;

        //Setup default server url
        if (DashboardCanvas.serverUrl == null) {
            // setServerUrl overwrites widgetBaseUrl, so a value set before construction is saved
            // here and put back afterwards.
            final String widgetsServer = DashboardCanvas.widgetBaseUrl;
            DashboardCanvas.setServerUrl("http://snacs.example");
            if (widgetsServer != null) DashboardCanvas.widgetBaseUrl = widgetsServer;
        }

        // Any value of the debug property turns debug on, which also keeps the constructor from
        // starting the first sync for an unregistered user.
        if (DashboardCanvas.midlet.getAppProperty("debug") != null) {
            DashboardCanvas.debug = true;
        }

        this.display = Display.getDisplay(midlet);
        DashboardCanvas.overlay = new BrowserPage();
        DashboardCanvas.unavailableImage = UiHelper.loadImage("/unavailable.png");
        DashboardCanvas.rssImage = UiHelper.loadImage("/common/rss.png");

        // Without UiHelper.isRim(), soft keys are painted by CommandBar objects; with it, native
        // commands are used and snacCommands tracks them.
        if (!UiHelper.isRim()) {
            DashboardCanvas.openCommand = new CommandItem("", Command.CANCEL, 1);
            DashboardCanvas.backCommand = new CommandItem(Localizer.getLine(4), Command.CANCEL, 1);

            // The back command and the command listener go to defaultSoftKeys because softKeys
            // points to it at that moment; softKeys then moves to menuSoftKeys, which stays the
            // active bar, and its soft keys are hidden.
            this.defaultSoftKeys = new CommandBar(this);
            this.softKeys = this.defaultSoftKeys;
            this.addSoftCommand(DashboardCanvas.backCommand);
            this.setCommandListener(DashboardCanvas.midlet);
            this.menuSoftKeys = new CommandBar(this);
            this.softKeys = this.menuSoftKeys;
            this.softKeys.showSoftKeys = false;
            CommandBar.useImages = false;
            this.softkeyMenuImage = UiHelper.loadImage("/common/softkey_menu.png");
            this.softkeyBackImage = UiHelper.loadImage("/common/softkey_back.png");

            this.menuSoftKeys.backgroundColor = 0;
            this.menuSoftKeys.itemHighlightColor = 0xA0A0A0;
            this.menuSoftKeys.itemTextColor = 0xFFFFFF;
            this.menuSoftKeys.itemArrowColor = 0x000000;
            this.menuSoftKeys.shadowAlpha = 0xFF;
        } else {
            DashboardCanvas.openCommand = new CommandItem("Open Snac", Command.CANCEL, 1);
            DashboardCanvas.backCommand = new CommandItem("", Command.BACK, 1);
            DashboardCanvas.closeSnacCommand = new CommandItem("Close Snac", Command.BACK, 2);
            DashboardCanvas.closeMenuCommand = new CommandItem("Close Menu", Command.ITEM, 2);
            DashboardCanvas.contentProviderCommand = new CommandItem("Content Provider", Command.ITEM, 2);
            this.snacCommands = new Vector(1);
        }

        // The touch panel image is loaded only on devices that report pointer events, which are
        // the only ones where paintTouchButtons draws it.
        if (this.hasPointerEvents()) {
            this.touchButtonsImage = UiHelper.loadImage("/touchButtons.png");
        }

        try {
            // If opening the store throws, the record store "Store_Mobidgets" is deleted and
            // opened again empty; a failure of the second attempt is swallowed.
            this.settingsStore = PersistentSettings.init(midlet, "Mobidgets");
        } catch (final Exception exc) {
            //The store is unreadable: recreate it
            try {
                RecordStore.deleteRecordStore("Store_Mobidgets");
                this.settingsStore = PersistentSettings.init(midlet, "Mobidgets");
            } catch (final Exception exc2) {
            }
        }
        // The traffic counters persist across runs; resetBandwidth zeroes them and saves them back
        // under the same keys.
        ImageCache.bytesSent = this.settingsStore.getInt("bytesSent", 0);
        ImageCache.bytesReceived = this.settingsStore.getInt("bytesReceived", 0);
        this.font = Font.getFont(Font.FACE_PROPORTIONAL,
                Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        this.fontHeight = this.font.getHeight();

        DashboardCanvas.version = midlet.getAppProperty("MIDlet-Version");

        this.userId = this.settingsStore.getInt("userId", -1);
        this.userName = this.settingsStore.getString("userName", "");
        this.password = this.settingsStore.getString("password", "");
        // Replaces any stored refresh interval with one day, so startRefreshTimer always runs on a
        // 24-hour period.
        this.refreshMinutes = 1440;

        // 0x2A5675 is used when no colour has been stored.
        this.backgroundColor = this.settingsStore.getInt("backgroundColor", 0x2A5675);

        System.err.println("userId = " + this.userId);
        System.err.println("userName = " + this.userName);

        // A stored rootServer takes priority over the widget base URL derived from the server URL.
        String rootServer = this.settingsStore.getString("rootServer", null);

        if (rootServer != null) {
            DashboardCanvas.widgetBaseUrl = rootServer;
        }
        // Switching to full screen may report a size change; this flag makes sizeChanged accept
        // that first call even though the canvas isn't shown.
        DashboardCanvas.firstSizeChange = true;
        DashboardCanvas.minuteRefresher = new RefreshThread();
        this.setFullScreenMode(true);
        // Read after switching to full screen so the sizes include the area the system bars gave
        // up.
        DashboardCanvas.screenWidth = this.getWidth();
        DashboardCanvas.screenHeight = this.getHeight();
        // A user id of -2 counts only when both a name and a password are stored; otherwise it is
        // treated as -1, which forces a login.
        if (this.userId == -2
                && ("".equals(this.userName) || "".equals(this.password))) {
            this.userId = -1;
        }

        // Unregistered users start with an empty root widget and a sync that asks for the widget
        // list instead of posting the local layout.
        if (this.userId < 0) {
            this.needsLogin = true;

            this.rootWidget = new Widget(null, this);
            if (!DashboardCanvas.debug) {
                this.sync(true, false);
            }
        } else {
            this.rootWidget = new Widget(src, this);
        }

        //Create the supplemental widgets
        DashboardCanvas.headerWidget = new Widget(this);
        // Header and footer are fixed widgets with ids 1 and 2 that can't be removed or moved;
        // they load their own sources like other widgets.
        DashboardCanvas.headerWidget.applyAttribute("id", "1");
        DashboardCanvas.headerWidget.applyAttribute("src", "header/mob/header.xml");
        DashboardCanvas.headerWidget.removable = false;
        DashboardCanvas.headerWidget.isStatic = true;
        DashboardCanvas.footerWidget = new Widget(this);
        DashboardCanvas.footerWidget.applyAttribute("id", "2");
        DashboardCanvas.footerWidget.applyAttribute("src", "footer/mob/footer.xml");
        DashboardCanvas.footerWidget.removable = false;
        DashboardCanvas.footerWidget.isStatic = true;

        // Header height follows the screen width: 176 px wide gives 36, 240 gives 44 and 360 gives
        // 58.
        if (DashboardCanvas.screenWidth < 240) {
            DashboardCanvas.headerHeight = 36;
        } else {
            if (DashboardCanvas.screenWidth < 320) {
                DashboardCanvas.headerHeight = 44;
            } else {
                DashboardCanvas.headerHeight = 58;
            }
        }
        DashboardCanvas.footerHeight = 22;
        DashboardCanvas.gridHeight = DashboardCanvas.screenHeight - DashboardCanvas.headerHeight;

        // The root's top is the scroll offset of the grid; starting at headerHeight puts the first
        // row just under the header.
        this.rootWidget.top = DashboardCanvas.headerHeight;

        this.updateLayoutMetrics();

        // ImageCache requests carry the user id; parseSyncResponse updates this prefix when the
        // server assigns a new id.
        ImageCache.requestPrefix = "userId=" + this.userId;

        this.startRefreshTimer();
    }

    /**
     * Pauses or resumes only the direct children that implement Refreshable and whose parent is
     * the widget itself (parent equals context); nested elements are left alone.
     */
    private void applyChildState(Widget widget, boolean resume) {
        Enumeration children = widget.children.elements();
        while (children.hasMoreElements()) {
            Object obj = children.nextElement();
            if (obj instanceof Refreshable) {
                UiElement elem = (UiElement) obj;
                if (elem.parent == elem.context) {
                    if (resume) {
                        ((Refreshable) obj).resume();
                    } else {
                        ((Refreshable) obj).pause();
                    }
                }
            }
        }
    }

    /**
     * Either widget may still be null, in which case it is skipped.
     */
    public void setHeaderFooterState(boolean resume) {
        if (DashboardCanvas.headerWidget != null) {
            applyChildState(DashboardCanvas.headerWidget, resume);
        }
        if (DashboardCanvas.footerWidget != null) {
            applyChildState(DashboardCanvas.footerWidget, resume);
        }
    }

    /**
     * Columns follow the width (3 below 200 px, 4 below 300 px, else 5) and rows = height / 69.
     * cellHeight then spreads what is left after the header, the footer and the 50 px rows over
     * rows + 1 gaps: at 240x320, rows = 4 and (320 - 44 - 22 - 200) / 5 = 10, so each row takes 60
     * px.
     */
    public void updateLayoutMetrics() {
        if (DashboardCanvas.screenWidth < 200) {
            this.columns = 3;
        } else if (DashboardCanvas.screenWidth < 300) {
            this.columns = 4;
        } else {
            this.columns = 5;
        }

        this.rows = DashboardCanvas.screenHeight / 69;

        this.cellHeight = DashboardCanvas.screenHeight;
        this.cellHeight = DashboardCanvas.screenHeight - DashboardCanvas.headerHeight - DashboardCanvas.footerHeight;
        this.cellHeight -= this.rows * 50;
        this.cellHeight = this.cellHeight / (this.rows + 1);
    }

    public void showNotify() {
        try {
            return;
        } catch (Throwable th) {
            Agent.doLogException(th, 163);
        }
    }

    //-------------------------------------------------------
    /**
     * Called when the screen rotates.
     */
    public void sizeChanged(final int w, final int h) {
        // Work is done only when the canvas is shown or on the first call, and only when the size
        // really changes.
        if (this.isShown() || DashboardCanvas.firstSizeChange) {
            if (DashboardCanvas.firstSizeChange) {
                DashboardCanvas.firstSizeChange = false;
            }
            if (DashboardCanvas.screenWidth != w
                    || DashboardCanvas.screenHeight != h) {
                DashboardCanvas.screenWidth = w;
                DashboardCanvas.screenHeight = h;

                this.updateLayoutMetrics();

                // Emptying the paint order makes the next paintDashboard rebuild it with
                // fillPositions and layoutWidgets for the new column count.
                this.visibleWidgets.removeAllElements();

                // The background widget is stretched to the new screen, and if it has scripts,
                // onPropertyChanged is called with two empty strings to let it react.
                final Widget background = this.findBackgroundWidget();

                if (background != null) {
                    background.width = w;
                    background.height = h;
                    if (background.scripts != null) {
                        final Vector myparam = new Vector();

                        myparam.addElement("");
                        myparam.addElement("");
                        background.scripts.callFunction("onPropertyChanged", myparam);
                    }
                }
                if (DashboardCanvas.overlay.canvas != null) {
                    DashboardCanvas.overlay.refreshLayout();
                }
                // The shadow strip depends on screenWidth, so it is rebuilt at the default colour
                // for the new width.
                this.fillBackground(0xA0000000);

                this.repaint();
            }
        }
    }

    //-------------------------------------------------------
    public Display getDisplay() {
        return this.display;
    }

    /**
     * Linear search through allElements; the first element with an equal name wins, and null comes
     * back when none matches.
     */
    public UiElement findElementByName(String name) {
        Enumeration elements = allElements.elements();
        while (elements.hasMoreElements()) {
            UiElement element = (UiElement) elements.nextElement();
            if (element.name.equals(name)) {
                return element;
            }
        }
        return null;
    }

    //-------------------------------------------------------
    public void startRefreshTimer() {
        // Any earlier timer is cancelled first so that only one periodic refresh runs at a time.
        try {
            if (this.refreshTimer != null) {
                this.refreshTimer.cancel();
                this.refreshTimer = null;
            }
        } catch (final Exception exc) {
        }

        this.refreshTimer = new Timer();

        // The interval doubles as first delay and period; with 1440 minutes it is 86,400,000 ms.
        final long delay = this.refreshMinutes * 1000 * 60;

        this.refreshTimer.schedule(new TimerTask() {
            public void run() {
                // Throwables are caught and logged so that a failing widget refresh doesn't end
                // the timer's thread and stop later refreshes.
                try {
                    DashboardCanvas.this.refreshAllWidgets();
                } catch (Throwable th) {
                    Agent.doLogException(th, 71);
                }
            }
        }, delay, delay);
    }

    //-------------------------------------------------------
    /**
     * Saves the credentials into the settings, if they have changed.
     * 
     * @return true if the credentials are new.
     */
    public boolean saveCredentials(String name, String pass) {
        // The stored credentials are compared with the arguments as given; a change wipes the
        // store and saves the name and Escaper.md5Hex of the password, and matching values leave
        // everything untouched and return false.
        final String storedName = settingsStore.getString("userName", "");
        final String storedPass = settingsStore.getString("password", "");

        if (!name.equals(storedName) || !pass.equals(storedPass)) {
            // clearStore removes every key, including per-widget settings and the traffic
            // counters, before the new credentials are written.
            this.settingsStore.clearStore();
            this.userName = name;
            this.password = Escaper.md5Hex(pass);
            this.settingsStore.putString("userName", this.userName);
            this.settingsStore.putString("password", this.password);
            this.settingsStore.save(true);
        } else {
            return false;
        }
        return true;
    }
    //-------------------------------------------------------

    public void resetSession() {
        // Called by parseSyncResponse when the server returns a different user id than the one in
        // use.
        RssFeedElement.clearAll();
    }

    //-------------------------------------------------------
    public void sync(final boolean loadWidgets,
            final boolean showAlert) {
        // A plain sync reloads flagged widgets after the answer arrives and isn't marked silent.
        startSync(loadWidgets, showAlert, true, false);
    }

    public void startSync(final boolean loadWidgets,
            final boolean showAlert,
            final boolean reload,
            final boolean silent) {
        // Returns without doing anything while the root is being swapped or another sync is still
        // waiting for its answer.
        if (DashboardCanvas.busy || DashboardCanvas.syncingFlag) {
            return;
        }
        // The selected widget's id is remembered so handleKey can select the same widget again
        // after the root's children are replaced.
        if (this.selectedWidget != null) {
            this.focusWidgetId = this.selectedWidget.widgetId;
        }

        DashboardCanvas.syncingFlag = true;
        DashboardCanvas.reloadOnSync = reload;
        this.activeElement = null;

        // Drops the selection and active element, since the widgets they point to may be replaced
        // by the answer.
        this.setPanelMode(0);
        String xml = "";

        // The local layout is serialized only for a registered user (id above 0) with a root
        // widget; otherwise the XML stays empty.
        if (this.userId > 0 && this.rootWidget != null) {
            xml = rootWidget.appendXml(new StringBuffer()).toString();
        }

        String postData = null;
        String url = DashboardCanvas.chunkedProxyUrl;
        url += "?userId=" + this.userId + "&curVer=" + DashboardCanvas.version + "&registerUser=" + showAlert;
        // postData is the whole request URL with its query: user id, version, registerUser flag,
        // URL-encoded user name, the stored password value and the language, plus type=silent for
        // a silent sync.
        postData = url + "&userName=" + UiHelper.urlEncode(this.userName) + "&password=" + this.password + "&lang=" + Localizer.language;
        if (silent) {
            postData += "&type=silent";
        }
        //Store the credentials locally, for a future use.
        if (showAlert) {
            this.saveCredentials(this.userName, this.password);
        }

        // With loadWidgets true no body is posted; otherwise the body is the URL-encoded root XML.
        ImageCache sync = ImageCache.getWithOptions(postData,
                loadWidgets ? null : UiHelper.urlEncode(xml),
                null, true, true);

        // The answer comes back through loadFinished, which removes this listener again.
        sync.addListener(this);

        if (UiHelper.debugEnabled) {
            UiHelper.lastOutput = "Sent:" + xml;
        }
    }

    public void loadFinished(final ImageCache cache) {
        try {
            // The listener is removed first so a later change of the same cache doesn't call back
            // here again.
            cache.removeListener(this);

            // A failed or empty download is ignored; the finally block still clears syncingFlag so
            // the next sync can start.
            if (cache.state != ImageCache.LOADED
                    || cache.data == null) {
                return;
            }

            // The fields filled by parseSyncResponse are cleared so that values from an earlier
            // answer can't leak into this one.
            this.userInfo = null;
            this.statusCode = -1;
            this.updateUrl = null;
            this.forceUpdate = false;
            this.registerInfo = null;
            this.registerUrl = null;

            //Parse synchro answer
            ByteArrayInputStream b = new ByteArrayInputStream(cache.data);

            this.parseSyncResponse(b);

            // userInfo takes priority: without updateUrl it is a plain alert; with updateUrl it is
            // a confirmation whose OK (added only when UiHelper.allowBackCommand is set) starts
            // the update and whose cancel is left off when the update is forced.
            if (this.userInfo != null && !"".equals(this.userInfo)) {
                if (this.updateUrl == null) {
                    UiHelper.showAlert(this.userInfo, this);
                    this.setFullScreenMode(true);
                } else {
                    this.alert = new Alert(Localizer.getLine(70), this.userInfo, null, AlertType.CONFIRMATION);
                    this.alert.setTimeout(Alert.FOREVER);

                    if (UiHelper.allowBackCommand) {
                        this.alert.addCommand(new Command(Localizer.getLine(0), Command.OK, 1));
                    }
                    if (!this.forceUpdate) {
                        this.alert.addCommand(new Command(Localizer.getLine(1), Command.CANCEL, 1));
                    }

                    // commandAction recognises this alert by identity and handles its commands.
                    UiHelper.showScreen(this.alert);
                    this.alert.setCommandListener(this);
                }
            } else if (this.registerInfo != null
                    && !"".equals(this.registerInfo)
                    && this.registerUrl != null
                    && !"".equals(this.registerUrl)) {
                this.registerAlert = UiHelper.showTitledOptionsAlert("Snac",
                        this.registerInfo,
                        this);
                this.registerAlert.setCommandListener(this);
            }
            // A positive status code means the answer carries a new root layout.
            if (this.statusCode > 0) {
                DashboardCanvas.midlet.resetAllStats();
                // The cache entry is renamed ROOTXML, the record name saveRootCache also writes
                // the root to.
                cache.setFileName("ROOTXML");
                if (UiHelper.debugEnabled) {
                    UiHelper.lastOutput += "\n\nReceived:"
                            + cache.bytesAsString();
                }
                // busy stays set while the children are swapped so that paint and input handlers
                // don't see a half-built root; the finally block clears it even if the swap
                // throws.
                DashboardCanvas.busy = true;
                this.draggedWidget = null;
                try {
                    // The old children are kept for onInit below, and the root gets a fresh vector
                    // that it fills as the cache's listener.
                    this.previousWidgets = this.rootWidget.children;
                    this.rootWidget.children = new Vector();
                    cache.addListener(this.rootWidget);
                } finally {
                    DashboardCanvas.busy = false;
                }
                ImageCache.removeEntry(cache);

                // Each replaced widget except the header and footer gets onInit.
                Enumeration elt = this.previousWidgets.elements();

                while (elt.hasMoreElements()) {
                    final Widget w = (Widget) elt.nextElement();

                    if (w != null
                            && w != DashboardCanvas.headerWidget
                            && w != DashboardCanvas.footerWidget) {
                        w.onInit();
                    }
                }
                // Clearing the paint order makes the next paint lay the new widgets out.
                this.clearVisibleWidgets();
                elt = this.rootWidget.children.elements();
                // Widgets flagged needsRefresh="true" refresh only when reloadOnSync is set; the
                // flag attribute is removed from every widget either way.
                while (elt.hasMoreElements()) {
                    final Widget w = (Widget) elt.nextElement();
                    final String needs = (String) w.readAttribute("needsRefresh");

                    if (DashboardCanvas.reloadOnSync
                            && "true".equals(needs)) {
                        w.refresh();
                    }
                    w.attributes.remove("needsRefresh");
                }
                // The header and footer are kept out of the root's children so they never take a
                // grid cell.
                this.rootWidget.children.removeElement(DashboardCanvas.headerWidget);
                this.rootWidget.children.removeElement(DashboardCanvas.footerWidget);
                DashboardCanvas.reloadOnSync = true;
                this.previousWidgets = null;
            } else {
                ImageCache.removeEntry(cache);
            }
        } catch (final Exception e) {
            // A failure while handling the answer is logged with the cache URL and user name, and
            // the cache entry is dropped.
            UiHelper.logError("WidgetException " + e + " in fileLoaded."
                    + "\nContexte:" + cache.url + " " + this.userName);
            ImageCache.removeEntry(cache);
        } finally {
            // Runs on every path, including the early return, so a failed or empty answer never
            // blocks later syncs.
            DashboardCanvas.syncingFlag = false;
        }
    }

    //-------------------------------------------------------
    public void saveRootCache() {
        // Serializes the root widget to UTF-8 and saves it in the ROOTXML record, the same name
        // loadFinished gives the downloaded root; an encoding failure or empty result saves
        // nothing.
        byte data[] = null;
        String text = this.rootWidget.appendXml(new StringBuffer()).toString();

        try {
            data = text.getBytes("UTF-8");
        } catch (final Exception ex) {
            UiHelper.logError("Unable to save root in cache : " + ex);
            data = null;
        }
        if (data != null
                && data.length > 0) {
            UiHelper.saveRecord("ROOTXML", data);
        }
    }

    public void parseSyncResponse(final InputStream b) {
        // Reads the sync answer as XML with a pull parser and copies known tags into fields and
        // the settings store; unknown tags are skipped.
        if (b == null) {
            UiHelper.logError("Failed to read synchro answer");
            return;
        }

        String tagName;
        final org.kxml2.io.KXmlParser parser = new org.kxml2.io.KXmlParser();

        try {
            parser.setInput(b, null);
            while (true) {
                final int state = parser.next();

                switch (state) {
                    // The store is saved once more at the end of the document; if parsing throws
                    // first, only the saves already made by the userName, userId and password tags
                    // have happened.
                    case XmlPullParser.END_DOCUMENT:
                        //End of the document
                        this.settingsStore.save(false);
                        return;
                    case XmlPullParser.START_TAG:
                        tagName = parser.getName();
                        if (tagName.equals("userInfo")) {
                            this.userInfo = parser.nextText();
                        } else if (tagName.equals("widget")) {
                            if ("true".equals(parser.getAttributeValue(null, "forceDownload"))) {
                                final String src = parser.getAttributeValue(null, "src");
                                if (src != null) {
                                    String languagesFile;
                                    String folder;
                                    ImageCache.discardByKey(src);
                                    if (src.lastIndexOf('/') != -1) {
                                        folder = src.substring(0, src.lastIndexOf('/'));
                                    } else {
                                        folder = "";
                                    }
                                    languagesFile = folder + "/languages.xml";
                                    ImageCache.discardByKey(languagesFile);
                                }
                            }
                        } else if (tagName.equals("updateUrl")) {
                            // The forceUpdate attribute has to be read before nextText, which
                            // moves the parser past the start tag.
                            final String forceUpdate = parser.getAttributeValue(null, "forceUpdate");
                            if (forceUpdate != null
                                    && "true".equals(forceUpdate)) {
                                this.forceUpdate = true;
                            }
                            this.updateUrl = parser.nextText();
                        } else if (tagName.equals("registerInfo")) {
                            this.registerInfo = parser.nextText();
                        } else if (tagName.equals("registerUrl")) {
                            this.registerUrl = parser.nextText();
                        } else if (tagName.equals("userName")) {
                            final String name = parser.nextText();

                            // An empty or missing user name in the answer leaves the current name
                            // as it is.
                            if (name == null
                                    || "".equals(name)) {
                            } else {
                                this.userName = name;
                                this.settingsStore.putString("userName", this.userName);
                                this.settingsStore.save(true);
                            }
                        } else if (tagName.equals("userId")) {
                            // An unparsable id becomes -1. A changed id clears the RSS session,
                            // and the new id is stored and used as the request prefix at once.
                            final String value = parser.nextText();
                            int idNumber = -1;

                            try {
                                idNumber = Integer.parseInt(value);
                            } catch (final Exception exc) {
                                UiHelper.logError("ERROR while parsing:" + idNumber + ", " + exc);
                            }
                            if (this.userId != idNumber) {
                                this.resetSession();
                            }
                            this.userId = idNumber;
                            this.settingsStore.putInt("userId", this.userId);
                            this.settingsStore.save(false);
                            ImageCache.requestPrefix = "userId=" + this.userId;
                        } else if (tagName.equals("password")) {
                            // A non-empty password is stored as received; an empty one leaves the
                            // current value.
                            final String pass = parser.nextText();
                            if (pass == null
                                    || "".equals(pass)) {
                            } else {
                                this.password = pass;
                                this.settingsStore.putString("password", this.password);
                                this.settingsStore.save(true);
                            }
                        } else if (tagName.equals("statusCode")) {
                            // An unparsable status code leaves the -1 set before parsing, so the
                            // root isn't replaced.
                            try {
                                this.statusCode = Integer.parseInt(parser.nextText());
                            } catch (final Exception exc) {
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (final Exception exc) {
            UiHelper.logError("Error while parsing synchro answer " + exc);
        }
    }

    //-------------------------------------------------------
    public void clearSettingsFor(final int widgetId) {
        // Removes every stored key containing "#<id>.": for id 12 that matches "#12.color" but not
        // "#120.color", since the dot must follow the id. The store is saved once after the loop.
        final String widgetKey = "#" + widgetId + ".";
        final Enumeration elt = this.settingsStore.getValues().keys();

        while (elt.hasMoreElements()) {
            final String key = (String) elt.nextElement();

            if (key.indexOf(widgetKey) != -1) {
                this.settingsStore.remove(key);
            }
        }
        this.settingsStore.save(false);
    }

    public void setRootWidget(final Widget rootWidget) {
        // Gives the root a back-reference to this canvas before it becomes the current root.
        rootWidget.app = this;
        //Taps find the widgets through the root (findItemAt)
        rootWidget.selectable = true;
        this.rootWidget = rootWidget;
    }

    public Widget findWidgetById(int id) {
        // Only the root's direct children are searched, so the header and footer, which
        // loadFinished removes from them, aren't found here.
        if (this.rootWidget == null) {
            return null;
        }

        Enumeration enm = this.rootWidget.children.elements();

        while (enm.hasMoreElements()) {
            final Widget w = (Widget) enm.nextElement();
            if (w.widgetId == id) {
                return w;
            }
        }
        return null;
    }

    public Widget findWidgetByName(final String name) {
        if (this.rootWidget == null
                || name == null) {
            return null;
        }
        Widget result = (Widget) this.rootWidget.getChildByName(name);

        // "background" falls back to findBackgroundWidget, which also gives that widget the name
        // so later lookups by name find it directly.
        if (result == null && "background".equals(name)) {
            result = this.findBackgroundWidget();
        }
        return result;
    }

    public Widget findBackgroundWidget() {
        // Returns the first root child whose isBackground() is true, or null; as a side effect it
        // renames that widget "background".
        Widget result = null;
        Enumeration enm = this.rootWidget.children.elements();

        while (enm.hasMoreElements()) {
            final Widget w = (Widget) enm.nextElement();
            if (w.isBackground()) {
                result = w;
                result.name = "background";
                break;
            }
        }
        return result;
    }

    public void resetBandwidth() {
        // Zeroes both traffic counters and saves them under the keys the constructor reads them
        // from.
        ImageCache.bytesSent = 0;
        ImageCache.bytesReceived = 0;
        this.settingsStore.putInt("bytesSent", ImageCache.bytesSent);
        this.settingsStore.putInt("bytesReceived", ImageCache.bytesReceived);
        this.settingsStore.save(false);
    }

    private void fillBackground(int color) {
        // Builds an ARGB strip screenWidth wide and 10 px high filled with one colour; 0xA0000000,
        // for example, is black at alpha 160 of 255.
        final int tab[] = new int[DashboardCanvas.screenWidth * 10];

        for (int i = 0; i < tab.length; i++) {
            tab[i] = color;
        }
        shadowImage = Image.createRGBImage(tab, DashboardCanvas.screenWidth, 10, true);
    }

    public void startFadeIn() {
        // The strip starts fully transparent, then the thread darkens it in six frames 80 ms
        // apart: alpha 160 * (5 - steps) / 5 gives 0, 32, 64, 96, 128 and 160.
        DashboardCanvas.fadeSteps = 5;
        this.fillBackground(0);
        new Thread(new Runnable() {

            public void run() {
                try {
                    while (DashboardCanvas.fadeSteps >= 0) {
                        final int alpha = 160 * (5 - DashboardCanvas.fadeSteps) / 5;
                        DashboardCanvas.this.fillBackground(alpha << 24);
                        DashboardCanvas.fadeSteps--;
                        DashboardCanvas.this.repaint();
                        try {
                            Thread.sleep(80);
                        } catch (Exception ex) {
                            Thread.yield();
                        }
                    }
                } catch (Throwable th) {
                    Agent.doLogException(th, 157);
                }
            }
        }).start();
    }
    //-------------------------------------------------------

    public void paintFade(Graphics g) {
        // Uses the default translucent strip if none was built yet, then tiles it every 10 px from
        // 0 up to and including screenHeight, so 320 px takes 33 strips.
        if (DashboardCanvas.shadowImage == null) {
            this.fillBackground(0xA0000000);
        }
        for (int i = 0; i <= DashboardCanvas.screenHeight; i += 10) {
            g.drawImage(DashboardCanvas.shadowImage, 0, i, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void paint(final Graphics g) {
        // The inner try shuts the application down on OutOfMemoryError and swallows other
        // exceptions; the outer one logs anything that escapes.
        try {
            try {
                g.setFont(this.font);
                // While loadFinished swaps the root, nothing is drawn at all.
                if (DashboardCanvas.busy) {
                    return;
                }

                //First, repaint the dashboard
                try {
                    // The overlay replaces the dashboard completely when it has a canvas; the
                    // sliding message is drawn over either.
                    if (DashboardCanvas.overlay.canvas == null) {
                        this.paintDashboard(g);
                    } else {
                        DashboardCanvas.overlay.paint(g);
                    }
                    this.paintMessage(g);
                } catch (final Exception exc) {
                }
                // The touch panel is drawn before the header and footer, so those bands cover it
                // where they overlap.
                this.paintTouchButtons(g);
                //We have to paint the header
                if (DashboardCanvas.headerWidget != null
                        && DashboardCanvas.headerWidget.visible) {
                    // The header band is filled first, then the header widget is drawn 4 px down,
                    // the same offset pointerPressed uses when hit-testing it.
                    g.setColor(0x3B3B3B);
                    g.fillRect(0, 0, DashboardCanvas.screenWidth, DashboardCanvas.headerHeight);
                    DashboardCanvas.headerWidget.paint(g, 0, 4);
                }
                // The footer band takes the bottom footerHeight pixels of the screen.
                if (DashboardCanvas.footerWidget != null
                        && DashboardCanvas.footerWidget.visible) {
                    g.setColor(0x3B3B3B);
                    g.fillRect(0, DashboardCanvas.screenHeight - DashboardCanvas.footerHeight, DashboardCanvas.screenWidth, DashboardCanvas.footerHeight);
                    DashboardCanvas.footerWidget.paint(g, 0, DashboardCanvas.screenHeight - DashboardCanvas.footerHeight);
                }
                //Paint the soft keys
                if (!UiHelper.isRim()) {
                    if (DashboardCanvas.overlay.canvas != null
                            || this.activeElement == null) {
                        this.softKeys.paint(g);
                    } else {
                        g.drawImage(this.softkeyBackImage, DashboardCanvas.screenWidth - this.softkeyBackImage.getWidth(),
                                DashboardCanvas.screenHeight - this.softkeyBackImage.getHeight(),
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
                // The sprite is centred 12 px from the right edge and 20 px down, after everything
                // else so it stays on top.
                DashboardCanvas.paintSprite(g,
                        DashboardCanvas.screenWidth - 12,
                        20,
                        Graphics.HCENTER);
                if (UiHelper.overlayVisible) {
                    UiHelper.drawMemoryUsage(g);
                }
            } catch (OutOfMemoryError e) {
                UiHelper.shutDown();
            } catch (final Exception exc) {
            } catch (Throwable th) {
                if (th instanceof OutOfMemoryError) {
                    UiHelper.shutDown();
                }
            }
        } catch (Throwable th) {
            Agent.doLogException(th, 161);
        }
    }

    public void refresh() {
        // Forces a full relayout and a new visible range at the next paint.
        this.clearVisibleWidgets();
    }

    public void paintDashboard(Graphics g) {
        // Paints the background, the visible slice of the grid, the open element in modes 3 and 5,
        // and the info dialog last so it stays on top.
        if (DashboardCanvas.busy) {
            return;
        }

        int i = 0;

        if (this.rootWidget != null) {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, DashboardCanvas.screenWidth, DashboardCanvas.screenHeight);
            // An empty paint order is rebuilt from the widgets' stored positions and laid out; a
            // reset range only needs layoutGrid.
            if (this.visibleWidgets.isEmpty()) {
                this.fillPositions();
                this.layoutWidgets();
            } else if (this.gridLastWidgetToPaint == -1) {
                DashboardCanvas.layoutGridOf(this);
            }

            // Only the slice chosen by layoutGrid is painted, each widget offset by the root's
            // position; a widget that throws is logged and the rest still paint.
            for (i = this.gridFirstWidgetToPaint; i < this.gridLastWidgetToPaint; i++) {
                try {
                    ((Widget) this.visibleWidgets.elementAt(i)).paint(g, this.rootWidget.left, this.rootWidget.top);
                } catch (final Exception exc) {
                    UiHelper.logError("paintDashboard Exception : " + exc.getMessage());
                    UiHelper.logError("gridFirstWidgetToPaint : "
                            + this.gridFirstWidgetToPaint
                            + " gridLastWidgetToPaint = "
                            + this.gridLastWidgetToPaint);
                }
            }
        }

        // The open element is drawn just below the header, covering the grid.
        if (this.activeElement != null) {
            if (this.mode == 3 || this.mode == 5) {
                this.activeElement.paint(g, 0, DashboardCanvas.headerHeight);
            }
        }

        this.paintDialog(g);
    }

    private void paintDialog(Graphics g) {
        // Nothing is drawn while no dialog exists (panelMode 2).
        if (this.panelMode == 2) {
            return;
        }
        //We have to paint a dialog rectangle
        final int x = (DashboardCanvas.screenWidth - this.panelWidth) >> 1;
        // The dialog is centred from its current width, so it grows from the middle while
        // animating: with a 240 px screen and a 160 px dialog, x is 40.
        final int y = (DashboardCanvas.screenHeight - this.panelHeight) >> 1;
        final int roundness = 8;

        //Make a drop shadow
        g.setColor(0xB1AAB1);
        // Three rounded rectangles give a shadow offset by 2 px, a grey border and a light face 1
        // px inside.
        g.fillRoundRect(x + 2, y + 2, this.panelWidth, this.panelHeight, roundness, roundness);
        g.setColor(0x666666);
        g.fillRoundRect(x, y, this.panelWidth, this.panelHeight, roundness, roundness);
        g.setColor(0xFAFFEE);
        g.fillRoundRect(x + 1, y + 1, this.panelWidth - 2, this.panelHeight - 2, roundness, roundness);
        g.setColor(0x000000);
        // The clip keeps the text inside the dialog while it is still narrow, and is reset to the
        // full screen at the end.
        g.setClip(x, y, this.panelWidth, this.panelHeight + 12);
        g.drawString(this.versionText, DashboardCanvas.this.getWidth() >> 1, y + 5, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0x666666);
        g.drawLine(x, y + 7 + this.fontHeight, x + this.panelWidth - 1, y + 7 + this.fontHeight);
        //paint the remaining lines
        g.setColor(0);
        // The body lines start 5 px below the divider drawn under the version title.
        int myY = y + 7 + this.fontHeight + 5;

        for (int i = 0; i < this.panelLines.size(); i++) {
            g.drawString((String) this.panelLines.elementAt(i), DashboardCanvas.this.getWidth() >> 1, myY, Graphics.HCENTER | Graphics.TOP);
            myY += this.fontHeight;
        }
        g.setClip(0, 0, DashboardCanvas.screenWidth, DashboardCanvas.screenHeight);
    }

    //-------------------------------------------------------
    /**
     * Paints the touch panel.
     */
    private void paintTouchButtons(Graphics g) {
        // Only drawn with no dialog, on pointer devices, with no overlay and outside the open
        // element modes 3 and 5.
        if (this.panelMode != 2
                || !this.hasPointerEvents()
                || DashboardCanvas.overlay.canvas != null
                || this.mode == 3
                || this.mode == 5) {
            return;
        }
        // Drawn while open or sliding (states 1 and 0); hidden once closed.
        if (this.panelButtonState != 2) {
            g.drawImage(this.touchButtonsImage, this.buttonX, this.buttonY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void showMessage(final String msg) {
        // A banner already running is cancelled, so only one message slides at a time.
        if (this.messageTask != null) {
            this.messageTask.cancel();
            this.messageTask = null;
        }
        // The banner is the text width plus 8 px wide and one font line plus 4 px high.
        this.messageWidth = this.font.stringWidth(msg) + 8;
        this.messageHeight = this.fontHeight + 4;
        this.messageTicks = 0;
        this.messageScroll = 0;
        this.messageText = msg;
        // The banner slides in by width / 9 per 100 ms tick during ticks 1 to 9, holds during
        // ticks 10 to 20, and slides back out from tick 21; at tick 30, about 3 seconds in, the
        // task ends and the idle task is scheduled.
        final int step = this.messageWidth / 9;
        if (this.messageTask == null) {
            this.messageTask = new TimerTask() {
                public void run() {
                    try {
                        DashboardCanvas.this.repaint();
                        DashboardCanvas.this.messageTicks++;
                        if (DashboardCanvas.this.messageTicks < 10) {
                            DashboardCanvas.this.messageScroll += step;
                        } else if (DashboardCanvas.this.messageTicks > 20) {
                            DashboardCanvas.this.messageScroll -= step;
                        }
                        if (DashboardCanvas.this.messageTicks == 30) {
                            DashboardCanvas.this.messageTask.cancel();
                            DashboardCanvas.this.messageTask = null;
                            DashboardCanvas.this.scheduleIdleTask();
                        }
                    } catch (Throwable th) {
                        Agent.doLogException(th, 531);
                    }
                }
            };
        }
        // Ticks every 100 ms after a first 100 ms delay.
        this.messageTimer.schedule(this.messageTask, 100, 100);
    }

    public void paintMessage(final Graphics g) {
        if (this.messageTask == null) {
            return;
        }
        // messageScroll is how far the banner has slid in from the right edge; it is drawn at a
        // fixed height of 44 px.
        final int x = DashboardCanvas.screenWidth - this.messageScroll;

        g.setColor(0xFFFFFF);
        g.fillRoundRect(x, 44, this.messageWidth, this.messageHeight, 10, 10);
        g.setColor(0);
        UiHelper.drawRoundBorder(g, x, 44, this.messageWidth, this.messageHeight, 10, 10, 1);
        g.drawString(this.messageText, x + 2, 48, Graphics.TOP | Graphics.LEFT);
    }
    /**
     * Banner state shared between showMessage's timer task and paintMessage.
     */
    public int messageScroll = 0, messageWidth, messageHeight, messageTicks = 0;
    public String messageText = null;

    //-------------------------------------------------------
    public void pointerPressed(final int x, final int y) {
        try {
            // Ignored while the root is being swapped; with an overlay shown, all pointer events
            // go to it.
            if (DashboardCanvas.busy) {
                return;
            }
            if (DashboardCanvas.overlay.canvas != null) {
                DashboardCanvas.overlay.pointerPressed(x, y);
                return;
            }
            // Every new press clears suppressRelease, so only the current press can stop its own
            // release from being handled.
            this.suppressRelease = false;

            if (this.panelButtonState == 1) {
                //The mode buttons are displayed
                this.pressedButton = -1;
                // When the touch panel is open, its 80x31 image is hit-tested as three buttons: x
                // offsets 0-26 refresh, 27-52 prefs, 53-79 delete, matching the pressedButton
                // cases in pointerReleased.
                if (y >= this.buttonY && y <= this.buttonY + 31) {
                    if (x >= this.buttonX && x < this.buttonX + 27) {
                        this.pressedButton = 0;
                    } else if (x >= this.buttonX + 27 && x < this.buttonX + 53) {
                        this.pressedButton = 1;
                    } else if (x >= this.buttonX + 53 && x < this.buttonX + 80) {
                        this.pressedButton = 2;
                    }
                }
                // A hit on a panel button consumes the press; pointerReleased then acts on it.
                if (this.pressedButton != -1) {
                    return;
                }
            }
            // The soft key bar gets the press first; its answer decides below whether the grid
            // handles the press.
            if (!UiHelper.isRim()) {
                this.pendingSelect = this.softKeys.handlePointer(x, y);
            }
            // The header is hit-tested 4 px lower than its stored bounds, matching where paint
            // draws it; a hit selects it and marks pressedButton 6 for the release.
            if (x >= DashboardCanvas.headerWidget.left
                    && x <= DashboardCanvas.headerWidget.getRight()
                    && y >= DashboardCanvas.headerWidget.top + 4
                    && y <= DashboardCanvas.headerWidget.getBottom() + 4) {
                this.selectWidget(DashboardCanvas.headerWidget);
                this.pressedButton = 6;
                return;
            }
            // The footer's stored bounds are relative to its own band, so the band's screen
            // position is added before testing.
            if (x >= DashboardCanvas.footerWidget.left
                    && x <= DashboardCanvas.footerWidget.getRight()
                    && y >= DashboardCanvas.footerWidget.top + DashboardCanvas.screenHeight - DashboardCanvas.footerHeight
                    && y <= DashboardCanvas.footerWidget.getBottom() + DashboardCanvas.screenHeight - DashboardCanvas.footerHeight) {
                this.selectWidget(DashboardCanvas.footerWidget);
                this.pressedButton = 7;
                return;
            }
            if (this.pendingSelect) {
                //The soft keys handled the event
            } else {
                if (this.rootWidget == null) {
                    return;
                }
                // Grid coordinates are relative to the root widget, so every hit test subtracts
                // the root's left and top.
                switch (this.mode) {
                    case 0:
                    case 1:
                        // In modes 0 and 1, a press on a widget starts a 1000 ms long-press timer;
                        // a release before it fires is a tap.
                        this.pointerX = x;
                        this.pointerY = y;
                        final Widget hit = this.rootWidget.findItemAt(x - this.rootWidget.left,
                                y - this.rootWidget.top);
                        if (hit != null) {
                            // setPanelMode(1) sets mode 1 (browse) here; it doesn't touch the
                            // dialog state.
                            this.setPanelMode(1);
                            this.cancelTask(this.selectTask);
                            //A long press opens the touch panel
                            this.selectTask = new TimerTask() {
                                // When the long press completes, the idle task is cancelled, the
                                // widget is selected if needed, the panel is placed at the
                                // widget's bottom edge (bottom + 2 - 31 plus the root offset, so
                                // PanelThread can slide it out) and opened, and longPressed tells
                                // the release to switch to move mode.
                                public void run() {
                                    try {
                                        DashboardCanvas.this.cancelTask(DashboardCanvas.this.pendingTask);
                                        DashboardCanvas.this.refreshRequested = true;
                                        if (DashboardCanvas.this.selectedWidget != hit) {
                                            DashboardCanvas.this.selectWidget(hit);
                                            DashboardCanvas.this.buttonY =
                                                    DashboardCanvas.this.selectedWidget.getBottom() + 2 - 31 + DashboardCanvas.this.rootWidget.top;
                                        }
                                        DashboardCanvas.this.setWidgetSelected(true);
                                        DashboardCanvas.this.selectTask.cancel();
                                        DashboardCanvas.this.selectTask = null;
                                        DashboardCanvas.this.longPressed = true;

                                    } catch (Throwable th) {
                                        Agent.doLogException(th, 127);
                                    }
                                }
                            };
                            // Runs once after 1000 ms unless pointerDragged or pointerReleased
                            // cancels it.
                            this.selectTimer.schedule(this.selectTask, 1000);
                        }
                        break;
                    case 2:
                        // In move mode, a new press closes the touch panel and stops the close
                        // timer before picking a widget to drag.
                        this.setWidgetSelected(false);
                        this.cancelTask(this.closeTask);
                        final Widget hit2 = this.rootWidget.findItemAt(x - this.rootWidget.left,
                                y - this.rootWidget.top);

                        if (hit2 != null) {
                            if (this.selectedWidget != hit2) {
                                this.selectWidget(hit2);
                            }
                            // The picked widget's column and row are saved so the release can tell
                            // a drop on the same cell: cell index 6 with 4 columns is column 2,
                            // row 1.
                            final int index = this.gridCells.indexOf(this.selectedWidget);
                            this.pointerX = index % this.columns;
                            this.pointerY = index / this.columns;
                            // The offsets keep the grab point under the finger while dragging.
                            this.dragOffsetX = this.selectedWidget.left + this.rootWidget.left - x;
                            this.dragOffsetY = this.selectedWidget.top + this.rootWidget.top - y;
                        } else {
                            // Pressing an empty area in move mode drops the selection, which also
                            // puts the mode back to 0.
                            this.deselectWidget();
                        }
                        break;
                    // The press point is saved so pointerDragged can tell a swipe from a tap.
                    case 3:
                        this.pointerX = x;
                        this.pointerY = y;
                        break;
                }
            }
            this.repaint();
        } catch (Throwable th) {
            Agent.doLogException(th, 162);
        }
    }

    //-------------------------------------------------------
    public void pointerDragged(final int x, final int y) {
        try {
            // Ignored while busy or while the overlay takes input; a drag that began on a panel
            // button, the soft keys, or after suppressRelease was set does nothing.
            if (DashboardCanvas.busy) {
                return;
            }
            if (DashboardCanvas.overlay.canvas != null) {
                DashboardCanvas.overlay.pointerDragged(x, y);
                return;
            }
            if (this.pressedButton != -1
                    || this.pendingSelect
                    || this.suppressRelease) {
                return;
            }
            switch (this.mode) {
                case 0:
                case 1:
                    // In modes 0 and 1, a vertical move of more than 8 px from the press turns
                    // into scrolling: the long press is cancelled, the selection dropped and every
                    // widget made paintable.
                    final int diff = this.pointerY - y;

                    if (Math.abs(diff) > 8) {
                        this.cancelTask(this.selectTask);
                        this.deselectWidget();
                        //We have to scroll the grid
                        this.pointerX = 0;
                        // pointerY + diff - diff leaves the anchor at the original press point;
                        // dragStartY starts there too.
                        this.pointerY = y + diff;
                        this.dragStartY = this.pointerY;
                        this.gridFirstWidgetToPaint = 0;
                        this.gridLastWidgetToPaint = this.visibleWidgets.size();
                        //We have to calculate minScrollY and maxScrollY.
                        final int minBottom = DashboardCanvas.screenHeight
                                - (!UiHelper.isRim() ? this.softKeys.barHeight : 0)
                                - this.cellHeight;
                        // maxScrollY lets the first row come down no further than where it rests,
                        // and minScrollY lets the last row go up only until it clears the soft key
                        // bar. For example, with header 44 and gap 10, a first widget at top 10
                        // gives maxScrollY 44; a last bottom of 300 against a limit of 290 gives
                        // minScrollY -10.
                        int minTop = this.cellHeight + DashboardCanvas.headerHeight;
                        final int topVal = ((Widget) this.visibleWidgets.elementAt(0)).top;

                        this.maxScrollY = (topVal < minTop) ? -(topVal - minTop) : minTop;
                        minTop = ((Widget) this.visibleWidgets.lastElement()).getBottom();
                        this.minScrollY = (minTop > minBottom) ? -(minTop - minBottom) : minBottom;
                        // setPanelMode(4) switches to mode 4, where further drags move the root.
                        this.setPanelMode(4);
                    }
                    break;
                case 2:
                    //We have to move the selected widget
                    this.setWidgetSelected(false);
                    // In move mode the widget follows the finger freely; the drop is handled in
                    // pointerReleased.
                    if (this.selectedWidget != null) {
                        this.selectedWidget.left = x - this.rootWidget.left + this.dragOffsetX;
                        this.selectedWidget.top = y - this.rootWidget.top + this.dragOffsetY;
                        this.repaint();
                    }
                    break;
                case 3:
                    // Movement of 3 px or less in both directions is still a tap; more turns into
                    // a swipe (mode 5), which pointerReleased turns into a direction key.
                    if (Math.abs(this.pointerX - x) <= 3
                            && Math.abs(this.pointerY - y) <= 3) {
                        return;
                    }
                    this.setPanelMode(5);
                    break;
                case 4:
                    //We have to scroll the grid
                    final int deltaY = this.dragStartY - y;

                    if ((this.pointerX < 0 && deltaY > 0)
                            || (this.pointerX > 0 && deltaY < 0)) {
                        this.pointerY = y;
                    }
                    // The root moves by half the distance from the anchor on each event, so a long
                    // steady drag speeds up; the result is clamped to the scroll limits.
                    final int diffY = (this.pointerY - y);

                    this.dragStartY = y;
                    this.pointerX = diffY;
                    this.rootWidget.top -= diffY >> 1;
                    if (this.rootWidget.top < this.minScrollY) {
                        this.rootWidget.top = this.minScrollY;
                    } else if (this.rootWidget.top > this.maxScrollY) {
                        this.rootWidget.top = this.maxScrollY;
                    }
                    this.repaint();
                    break;
            }
        } catch (Throwable th) {
            Agent.doLogException(th, 1263);
        }
    }

    //-------------------------------------------------------
    public void pointerReleased(final int x, final int y) {
        try {
            // Ignored while busy; with an overlay shown, the release goes to it, and a release
            // that ended on the soft keys does nothing more here.
            if (DashboardCanvas.busy) {
                return;
            }
            if (DashboardCanvas.overlay.canvas != null) {
                DashboardCanvas.overlay.pointerReleased(x, y);
                return;
            }
            if (this.pendingSelect) {
                return;
            }
            // Releasing a press on a panel button, the header or the footer first closes the
            // panel, stops the close timer, returns to browse mode and restarts the idle
            // countdown, then performs the button's action.
            if (this.pressedButton != -1) {
                this.setWidgetSelected(false);
                this.cancelTask(this.closeTask);
                this.setPanelMode(1);
                this.scheduleIdleTask();
                switch (this.pressedButton) {
                    case 0://REFRESH
                        if (this.selectedWidget == null) {
                            UiHelper.showAlert(Localizer.getLine(31), this);
                            break;
                        }
                        this.refreshSelected();
                        break;
                    case 1://PREFS
                        this.runAction("prefs");
                        break;
                    case 2://DELETE
                        if (this.selectedWidget == null) {
                            UiHelper.showAlert(Localizer.getLine(31), this);
                            break;
                        }
                        // Widgets marked not removable only get a message; others get a
                        // confirmation alert whose commands go to the midlet.
                        if (!this.selectedWidget.removable) {
                            this.showMessage(Localizer.getLine(32));
                            break;
                        }
                        midlet.deleteAlert = UiHelper.showOptionsAlert(Localizer.getLine(33) + " : " + this.selectedWidget.name + " ?",
                                this);
                        midlet.deleteAlert.setCommandListener(midlet);
                        break;
                    // A tap on an already selected header or footer opens it; the first tap only
                    // selects it.
                    case 6://HEADER
                        if (this.selectedWidget == DashboardCanvas.headerWidget) {
                            this.openWidget();
                        } else {
                            this.selectWidget(DashboardCanvas.headerWidget);
                        }
                        break;
                    case 7://FOOTER
                        if (this.selectedWidget == DashboardCanvas.footerWidget) {
                            this.openWidget();
                        } else {
                            this.selectWidget(DashboardCanvas.footerWidget);
                        }
                        break;
                }
                // Cleared so the next drag or release isn't taken for a button press.
                this.pressedButton = -1;
                return;
            } else if (this.suppressRelease) {
                return;
            }
            switch (this.mode) {
                case 0:
                case 1:
                    // A tap while the info dialog is shown closes it first.
                    if (this.panelMode == 1) {
                        this.closeDialog();
                    }
                    // After a long press the release switches to move mode and starts the 4 second
                    // timer that closes the panel again.
                    if (this.longPressed) {
                        this.setPanelMode(2);
                        this.longPressed = false;
                        this.startCloseTimer();
                    } else {
                        // A plain tap cancels the long-press timer; a tap on a new widget selects
                        // it and scrolls it into view, a tap on the selected widget opens it, and
                        // a tap on empty space drops the selection.
                        this.cancelTask(this.selectTask);
                        final Widget hit = this.rootWidget.findItemAt(x - this.rootWidget.left,
                                y - this.rootWidget.top);

                        if (hit != null) {
                            if (this.selectedWidget != hit) {
                                this.scheduleIdleTask();
                                this.refreshRequested = true;
                                this.selectWidget(hit);
                                DashboardCanvas.layoutGridOf(this);
                                if (!UiHelper.isRim()) {
                                    // The animation thread isn't started when UiHelper.isRim() is
                                    // true.
                                    new AnimationThread(this, this.selectedWidget);
                                }
                            } else {
                                //We have to open the widget.
                                this.openWidget();
                            }
                        } else {
                            //Probably an empty area was clicked. We close
                            this.setPanelMode(0);
                        }
                    }
                    break;
                case 2:
                    // The drop point is the only entry in the position map, so layoutWidgets
                    // slides the dropped widget from where it was released.
                    this.positionMap.clear();
                    if (this.selectedWidget != null) {
                        //We put the selected widget into the map
                        final int pos[] = new int[]{x, y - this.rootWidget.top};

                        this.positionMap.put(new Integer(this.selectedWidget.widgetId), pos);
                        // The drop cell comes from the root-relative y divided by the row height
                        // and x divided by the column width: at 240 px wide with 4 columns, x 130
                        // is column 2; y 200 with the root at 44 and 60 px rows is row 2; the cell
                        // index is 2 * 4 + 2 = 10.
                        final int gridY = (y - this.rootWidget.top) / (50 + this.cellHeight);
                        final int gridX = x / (DashboardCanvas.screenWidth / this.columns);

                        // Dropping on the picked cell changes no order, but layoutWidgets still
                        // slides the widget back into its cell.
                        if (gridY == this.pointerY
                                && gridX == this.pointerX) {
                            //We stay on the same spot
                        } else {
                            //We have to find the drop target
                            final Widget target;
                            final int cellIndex = gridY * this.columns + gridX;

                            // Cells past the end of the grid have no target.
                            if (cellIndex < this.gridCells.size()) {
                                target = (Widget) this.gridCells.elementAt(cellIndex);
                            } else {
                                target = null;
                            }
                            // An occupied cell exchanges the two widgets; the target's current
                            // position is recorded so it slides too.
                            if (target != null) {
                                //We found the target, we have to permute the source and target
                                final int targetPos[] = new int[]{target.left, target.top};

                                this.positionMap.put(new Integer(target.widgetId), targetPos);
                                this.swapWidgets(this.gridCells.indexOf(target));
                            } else {
                                // A drop past the last cell moves the widget to the end of the
                                // paint order.
                                if (cellIndex >= this.gridCells.size()) {
                                    //We have to move at the end
                                    this.visibleWidgets.removeElement(this.selectedWidget);
                                    this.visibleWidgets.addElement(this.selectedWidget);
                                } else {
                                    // A drop on the empty filler cell puts a normal widget in
                                    // front of the widget in the next cell; a double-wide widget
                                    // keeps its place.
                                    if (!this.selectedWidget.largeWidth) {
                                        this.visibleWidgets.removeElement(this.selectedWidget);
                                        final Widget aft = (Widget) this.gridCells.elementAt(cellIndex + 1);
                                        this.visibleWidgets.insertElementAt(this.selectedWidget, this.visibleWidgets.indexOf(aft));
                                    }
                                }
                            }
                        }
                        // Relayout from the new order, then the close timer leaves move mode after
                        // 4 seconds without another press.
                        this.layoutWidgets();
                    }
                    this.startCloseTimer();
                    break;
                case 3:
                    //In browse mode, this sets the focus on the clicked element if any
                    final UiElement focus = this.selectedWidget.findComponentAt(this.activeElement,
                            x, y);

                    // A tap on a child of the open element moves the focus to it: the old focused
                    // child is unselected, focusIndex is updated and the new child gets
                    // onSelected(true).
                    if (focus != null) {
                        ((UiElement) this.activeElement.children.elementAt(this.activeElement.focusIndex)).selected = false;
                        this.activeElement.focusIndex = this.activeElement.children.indexOf(focus);
                        focus.selected = true;
                        focus.onSelected(true);
                    }
                    break;
                case 4:
                    // The end of a scroll recomputes the visible range from the root's new offset
                    // and leaves scroll mode.
                    DashboardCanvas.layoutGridOf(this);
                    this.setPanelMode(this.selectedWidget == null ? 0 : 1);
                    break;
                case 5:
                    //A swipe is translated into a direction key
                    int cmd = -1;
                    // The larger of the two distances decides the axis, and a finger moving left
                    // or up sends LEFT or UP: from (100,100) to (40,110), deltaX 60 beats deltaY
                    // -10, giving LEFT.
                    final int deltaX = this.pointerX - x;
                    final int deltaY = this.pointerY - y;

                    if (Math.abs(deltaX) > Math.abs(deltaY)) {
                        cmd = (deltaX > 0) ? LEFT : RIGHT;
                    } else {
                        cmd = (deltaY > 0) ? UP : DOWN;
                    }
                    // The game action is turned back into a key code so the element sees the same
                    // input as a key press; afterwards the mode returns to 3.
                    if (cmd != -1) {
                        this.activeElement.onKey(
                                this.getKeyCode(cmd));
                    }
                    this.setPanelMode(3);
                    break;
            }
            this.pressedButton = -1;
            this.repaint();
        } catch (Throwable th) {
            Agent.doLogException(th, 1264);
        }
    }

    private void startCloseTimer() {
        // Any pending close task is cancelled first, so the 4 seconds always count from the latest
        // call.
        this.cancelTask(this.closeTask);

        // When it fires, the panel closes, the mode goes back to browse and the idle countdown
        // starts again.
        this.closeTask = new TimerTask() {
            public void run() {
                try {
                    DashboardCanvas.this.setWidgetSelected(false);
                    DashboardCanvas.this.setPanelMode(1);
                    DashboardCanvas.this.scheduleIdleTask();
                    DashboardCanvas.this.closeTask.cancel();
                    DashboardCanvas.this.closeTask = null;
                } catch (Throwable th) {
                    Agent.doLogException(th, 493);
                }
            }
        };
        this.closeTimer.schedule(this.closeTask, 4000);
    }

    //-------------------------------------------------------
    public void setWidgetSelected(final boolean open) {
        //Launch an animation thread
        if (this.panelButtonState == 0) {
            // While the panel is sliding, a request in the same direction is ignored and one in
            // the other direction stops the slide and starts a reverse one; when the panel is
            // already settled open or closed as requested, nothing happens. PanelThread reads
            // selectedWidget, so a widget must be selected.
            if ((this.animThread.open && open)
                    || (!this.animThread.open && !open)) {
                return;
            }
            this.animThread.requestStop();
        } else if ((this.panelButtonState == 1 && open)
                || (this.panelButtonState == 2 && !open)) {
            //The panel is already in the requested state
            return;
        }
        this.animThread = null;
        this.animThread = new PanelThread(this, open);
        this.animThread.start();
    }
    //-------------------------------------------------------

    public void selectWidget(final Widget widget) {
        // previousWidget always records the old selection. A null argument deactivates the current
        // widget but leaves it in selectedWidget; setPanelMode(1) relies on passing the current
        // widget to reactivate it.
        this.previousWidget = this.selectedWidget;
        if (this.selectedWidget != null) {
            this.selectedWidget.setActive(false);
        }
        if (widget != null) {
            this.selectedWidget = widget;
            this.selectedWidget.setActive(true);
        }
    }
    //-------------------------------------------------------

    public void deselectWidget() {
        // Only acts when something is selected: the mode goes to 0, the overlay closes, the widget
        // is told it is no longer selected, the active element is detached, the open command is
        // removed and the widget is deactivated.
        if (this.selectedWidget != null) {
            this.mode = 0;

            if (DashboardCanvas.overlay.canvas != null) {
                DashboardCanvas.overlay.close();
            }

            this.selectedWidget.onSelected(false);

            if (this.activeElement != null) {
                this.activeElement.parentGroup = null;
                this.activeElement = null;
            }
            if (!UiHelper.isRim()) {
                this.removeSoftCommand(DashboardCanvas.openCommand);
            }
            this.selectedWidget.setActive(false);
            this.selectedWidget = null;
        }
    }

    //-------------------------------------------------------
    private Widget findNeighbourWidget(final int keyCode) {
        // Returns null for an empty root, the current widget when the grid has no cells, and the
        // first cell when nothing is selected.
        if (this.rootWidget.children.isEmpty()) {
            return null;
        } else if (this.gridCells.isEmpty()) {
            return this.selectedWidget;
        } else if (this.selectedWidget == null) {
            if (this.gridCells.isEmpty()) {
                return null;
            } else {
                return (Widget) this.gridCells.elementAt(0);
            }
        }
        //Calculates the position in the grid
        int currentPosition = this.gridCells.indexOf(this.selectedWidget);

        // Positions are cell indexes in gridCells; indexOf finds the first cell of a double-wide
        // widget.
        if (currentPosition == -1) {
            currentPosition = 0;
        }
        // With 4 columns, index 9 is column 1 of row 2, and maxY is the last row index, (size - 1)
        // / columns.
        int y = currentPosition / this.columns;
        int x = currentPosition % this.columns;
        int maxY = (this.gridCells.size() - 1) / this.columns;
        int targetPosition = currentPosition;

        switch (keyCode) {
            case DashboardCanvas.UP:
                //Go up = decrease y
                y = (y > 0) ? y - 1 : y;
                // Up moves one row in the same column, and if that cell is the empty filler one it
                // steps back to the cell before; on the top row it stays put.
                targetPosition = y * this.columns + x;
                if (this.gridCells.elementAt(targetPosition) == null) {
                    targetPosition--;
                }
                break;
            case DashboardCanvas.LEFT:
                //Go left = decrease x
                if (x > 0) {
                    x--;
                    targetPosition = y * this.columns + x;
                }
                break;
            case DashboardCanvas.DOWN:
                //Go down = increase y
                if (y < maxY) {
                    // Down moves one row in the same column, clamped to the last cell, and steps
                    // back one if it lands on the filler cell.
                    targetPosition = (y + 1) * this.columns + x;
                    if (targetPosition >= this.gridCells.size()) {
                        targetPosition = this.gridCells.size() - 1;
                    }
                    if (this.gridCells.elementAt(targetPosition) == null) {
                        targetPosition--;
                    }
                }
                break;
            // A double-wide widget covers two cells, so right moves two cells from it and one from
            // a normal widget; a target past the end of the grid keeps the current position.
            case DashboardCanvas.RIGHT:
                //Go right = increase x, staying inside the grid
                if ((this.selectedWidget.largeWidth && x < this.columns - 2)
                        || (!this.selectedWidget.largeWidth && x < this.columns - 1)) {
                    x = this.selectedWidget.largeWidth ? x + 2 : x + 1;
                    targetPosition = y * this.columns + x;
                    if (targetPosition >= this.gridCells.size()) {
                        targetPosition = currentPosition;
                    }
                }
                break;
        }

        final Object o = this.gridCells.elementAt(targetPosition);

        // A null cell keeps the current selection, so the caller sees that the move hit an edge.
        return ((o != null) ? (Widget) o : this.selectedWidget);
    }

    //-------------------------------------------------------
    /**
     * Stores the position of a moved widget, and remembers the focused widget
     * in browse mode.
     */
    public void refreshSelection() {
        // In move mode the widget's position is stored; in browse mode its id becomes the focus id
        // and the refresh request is lowered. Runs from the idle task 4 seconds after the last
        // activity.
        if (this.selectedWidget != null) {
            if (this.mode == 2) {
                //Store the widget's new position
                this.selectedWidget.storeLayout();
            }
        }
        if (this.mode != 3
                && this.mode == 1
                && this.selectedWidget != null) {
            this.focusWidgetId = this.selectedWidget.widgetId;
            this.refreshRequested = false;
            this.repaint();
        }
    }

    //-------------------------------------------------------
    public void cancelTask(final TimerTask task) {
        // Cancels a task that may be null or already cancelled, swallowing any exception.
        if (task != null) {
            try {
                task.cancel();
            } catch (Exception exc) {
            }
        }
    }
    //-------------------------------------------------------    
    /**
     * Runs refreshSelection after a few seconds of inaction.
     */
    public void scheduleIdleTask() {
        // Never scheduled when UiHelper.isRim() is true. Each call replaces the pending task, so
        // refreshSelection runs 4000 ms after the latest call only.
        if (UiHelper.isRim()) {
            return;
        }
        //Relaunch the countdown
        this.cancelTask(this.pendingTask);
        this.pendingTask = new TimerTask() {
            public void run() {
                try {
                    DashboardCanvas.this.refreshSelection();
                    //Reset the alarm
                    DashboardCanvas.this.cancelTask(DashboardCanvas.this.pendingTask);
                } catch (Throwable th) {
                    Agent.doLogException(th, 1993);
                }
            }
        };
        if (this.menuTimer == null) {
            this.menuTimer = new Timer();
        }
        this.menuTimer.schedule(this.pendingTask, 4000);
    }
    //-------------------------------------------------------

    public void setPanelMode(final int mode) {
        // Sets `mode`, not the dialog state (the static setPanelMode(DashboardCanvas, int) sets
        // panelMode). Mode 0 drops the selection, 1 reactivates the current widget, 2 removes the
        // open command, and 3 swaps in the element's soft keys.
        switch (mode) {
            case 0:
                this.deselectWidget();
                break;
            case 1:
                this.selectWidget(this.selectedWidget);
                break;
            case 2:
                if (!UiHelper.isRim()) {
                    this.removeSoftCommand(DashboardCanvas.openCommand);
                }
                break;
            case 3:
                // With a soft key bar, mode 3 switches to defaultSoftKeys; without one
                // (UiHelper.isRim()), the browse commands are removed and, when no overlay is
                // shown, the element's menu commands are added instead of back.
                if (this.softKeys != null) {
                    this.softKeys = this.defaultSoftKeys;
                } else {
                    //Remove the underlying commands
                    final int size = this.snacCommands.size();
                    for (int i = 0; i < size; i++) {
                        this.removeSoftCommand((CommandItem) this.snacCommands.elementAt(i));
                    }
                    if (UiHelper.isRim()
                            && DashboardCanvas.overlay.canvas == null) {
                        this.addSoftCommand(DashboardCanvas.contentProviderCommand);
                        this.addSoftCommand(midlet.cmdRefresh);
                        this.addSoftCommand(midlet.cmdCfg);
                        this.addSoftCommand(DashboardCanvas.closeSnacCommand);
                        this.addSoftCommand(DashboardCanvas.closeMenuCommand);
                        this.addSoftCommand(midlet.exitItem);
                    } else {
                        this.addSoftCommand(DashboardCanvas.backCommand);
                    }
                }
                break;
        }
        // The mode is set after the cases above, so those run while the old mode is still in
        // place.
        this.mode = mode;
        this.repaint();
    }

    //-------------------------------------------------------
    public void setRootWidgetDirty(final boolean b) {
        // false tells the selected widget's scripts it is no longer selected and notifies the
        // header and footer; true goes back through keyPressed with the pound key and then, if no
        // element stays active, records usage stats.
        if (!b) {
            final Vector myparam = new Vector();

            myparam.addElement("false");
            this.selectedWidget.scripts.callFunction("onSelected", myparam);
            this.notifyWidgetClosing();
        } else {
            this.keyPressed(DashboardCanvas.KEY_POUND);
            if (this.activeElement == null) {
                String statKey = null;

                // The stat "<id>_s" counts openings and "<id>_d" adds whole seconds since
                // pressTime: widget 12 open for 95 seconds adds 1 to "12_s" and 95 to "12_d".
                statKey = this.selectedWidget.widgetId + "_s";

                midlet.saveStat(statKey, midlet.loadStat(statKey) + 1);

                statKey = this.selectedWidget.widgetId + "_d";

                final int duration = (int) (midlet.loadStat(statKey) + (System.currentTimeMillis() - this.pressTime) / 1000L);

                midlet.saveStat(statKey, duration);

                //Store the values of the preferences marked for statistics
                final TextBoxField p = (TextBoxField) this.selectedWidget.getChildByName("prefs");

                // Each field of the "prefs" group flagged isStatic is also recorded as
                // "<id>_<field name>", parsed as an integer, with 0 for a missing value.
                if (p != null) {
                    final Enumeration enm = p.children.elements();

                    while (enm.hasMoreElements()) {
                        final FormField f = (FormField) enm.nextElement();

                        if (f.isStatic) {
                            final Object v = f.readAttribute("value");
                            String prefStatKey = null;

                            prefStatKey = this.selectedWidget.widgetId + "_" + f.name;
                            midlet.saveStat(prefStatKey, v == null ? 0 : Integer.parseInt((String) v));
                        }
                    }
                }
            }
        }
    }

    private void notifyWidgetClosing() {
        // Skipped while an element is open or the overlay is shown. Otherwise the header and
        // footer are deactivated unless one of them is the widget closing, their views lose their
        // parent group, and their scripts get onWidgetClosing with the selected widget.
        if (this.mode == 3 || DashboardCanvas.overlay.canvas != null) {
            return;
        }
        final Vector param = new Vector();
        param.addElement(this.selectedWidget);
        if (DashboardCanvas.headerWidget != null) {
            if (this.selectedWidget != DashboardCanvas.headerWidget) {
                DashboardCanvas.headerWidget.setActive(false);
            }
            if (DashboardCanvas.headerWidget.activeView != null) {
                ((FullScreenPanel) DashboardCanvas.headerWidget.activeView).parentGroup = null;
            }
            DashboardCanvas.headerWidget.scripts.callFunction("onWidgetClosing", param);
        }
        if (DashboardCanvas.footerWidget != null) {
            if (this.selectedWidget != DashboardCanvas.footerWidget) {
                DashboardCanvas.footerWidget.setActive(false);
            }
            if (DashboardCanvas.footerWidget.activeView != null) {
                ((FullScreenPanel) DashboardCanvas.footerWidget.activeView).parentGroup = null;
            }
            DashboardCanvas.footerWidget.scripts.callFunction("onWidgetClosing", param);
        }
    }

    public void refreshAllWidgets() {
        // Runs on the refresh timer's thread and refreshes every child of the root.
        final Enumeration widgets = this.rootWidget.children.elements();
        while (widgets.hasMoreElements()) {
            ((Widget) widgets.nextElement()).refresh();
        }
    }
    //-------------------------------------------------------

    public void refreshSelected() {
        this.refreshWidget(this.selectedWidget);
    }
    //-------------------------------------------------------

    public void refreshWidget(final Widget w) {
        if (w != null) {
            if (w.scripts.hasFunction("onRefresh")) {
                this.showMessage(Localizer.getLine(24) + "...");
                w.refresh();
            } else {
                this.showMessage(Localizer.getLine(104) + "...");
            }
        }
    }

    //-------------------------------------------------------
    public void addSoftCommand(final CommandItem cmd) {
        // Null commands (those not created on this platform) are ignored. With UiHelper.isRim(),
        // commands added while browsing with no overlay are also recorded in snacCommands so they
        // can be restored later.
        if (cmd == null) {
            return;
        }
        if (!UiHelper.isRim()) {
            this.softKeys.addCommand(cmd);
        } else {
            super.addCommand(cmd);
            if (DashboardCanvas.overlay.canvas == null
                    && this.activeElement == null) {
                this.snacCommands.addElement(cmd);
            }
        }
    }

    //-------------------------------------------------------
    public void removeSoftCommand(final CommandItem cmd) {
        // The mirror of addSoftCommand; snacCommands loses the command only under the same
        // browsing condition.
        if (cmd == null) {
            return;
        }
        if (!UiHelper.isRim()) {
            this.softKeys.removeCommand(cmd);
        } else {
            super.removeCommand(cmd);
            if (DashboardCanvas.overlay.canvas == null
                    && this.activeElement == null) {
                this.snacCommands.removeElement(cmd);
            }
        }
    }

    //-------------------------------------------------------
    public void setCommandListener(final CommandListener listener) {
        // Without UiHelper.isRim(), the listener goes to whichever bar softKeys points to at the
        // time of the call.
        if (!UiHelper.isRim()) {
            this.softKeys.setCommandListener(listener);
        } else {
            super.setCommandListener(listener);
        }
    }

    //-------------------------------------------------------
    private void setupSoftKeys(final int kind) {
        String okString = Localizer.getLine(0);
        String cancelString = Localizer.getLine(1);

        final Object ok = this.preferences.readAttribute("softKeyOk");
        final Object cancel = this.preferences.readAttribute("softKeyCancel");

        if (ok != null) {
            okString = Localizer.translate((String) ok);
        }
        if (cancel != null) {
            cancelString = Localizer.translate((String) cancel);
        }
        // Kind 0 puts the commands on the settings form and kind 1 on the text box; an empty
        // cancel label means no cancel command is added.
        if (kind == 0) {
            if (this.settingsForm.getPageName().equals("prefs")) {
                okString = Localizer.getLine(0);
                cancelString = Localizer.getLine(1);
            }
            if (UiHelper.isRim()) {
                this.settingsForm.addCommand(midlet.exitItem);
            }
            this.okCommand = new Command(okString, Command.OK, 1);
            this.settingsForm.addCommand(this.okCommand);

            if (!cancelString.equals("")) {
                this.cancelCommand = new Command(cancelString, Command.CANCEL, 1);
                this.settingsForm.addCommand(this.cancelCommand);
            }
            this.settingsForm.setCommandListener(this);
        } else if (kind == 1) {
            if (UiHelper.isRim()) {
                this.textBox.addCommand(midlet.exitItem);
            }
            this.okCommand = new Command(okString, Command.OK, 1);
            this.textBox.addCommand(this.okCommand);

            if (!cancelString.equals("")) {
                this.cancelCommand = new Command(cancelString, Command.CANCEL, 1);
                this.textBox.addCommand(this.cancelCommand);
            }
            this.textBox.setCommandListener(this);
        }
    }

    //-------------------------------------------------------
    /**
    Called when an action implies the display of the form fields.
     */
    private void openSettings(final TextBoxField prefs) {
        this.preferences = prefs;

        // Kind 1 shows a plain text box. Other kinds build a PageForm, and an empty form is closed
        // and replaced by a message.
        if (prefs.kind == 1) {
            this.textBox = prefs.createTextBox();
            this.preferences.visible = true;
            this.setupSoftKeys(prefs.kind);
            UiHelper.showScreen(this.textBox);
        } else {
            // An earlier settings form is closed first so only one form is alive at a time.
            if (this.settingsForm != null) {
                this.settingsForm.close();
                this.settingsForm = null;
            }
            if (prefs != null) {
                this.settingsForm = new PageForm(prefs);
                if (this.settingsForm.empty) {
                    this.settingsForm.close();
                    this.settingsForm = null;
                }
                if (this.settingsForm != null) {
                    // The idle task is cancelled so refreshSelection doesn't run while the form is
                    // showing.
                    this.cancelTask(this.pendingTask);
                    this.setupSoftKeys(prefs.kind);
                }
            }

            //Handle the reference to the active element
            if (prefs.parentGroup != null) {
                // The field's parent group becomes the active element again, and the field is
                // detached from it.
                this.activeElement = prefs.parentGroup;
                prefs.parentGroup = null;
            }

            if (this.settingsForm == null) {
                this.showMessage(Localizer.getLine(85));
            } else {
                UiHelper.showScreen(this.settingsForm);
            }
        }
    }

    //-----------------------------------------------------------------------
    public void runAction(final String action) {
        if (this.selectedWidget == null) {
            UiHelper.showAlert(Localizer.getLine(31), this);
            return;
        }
        //We find the destination widget
        if (action.startsWith("global.")) {
            // "global.<widget>" selects and opens another widget by name, and
            // "global.<widget>.<element>" opens that element of it: "global.weather.prefs" targets
            // widget "weather", element "prefs". An unknown widget name does nothing.
            final String wActionName = action.substring(7);
            final int dotIndex = wActionName.indexOf('.');
            final String widgetName = (dotIndex == -1) ? wActionName : wActionName.substring(0, dotIndex);
            final Widget targetWidget = this.findWidgetByName(widgetName);

            if (targetWidget != null) {
                if (dotIndex == -1) {
                    //There is a single global. that targets the widget
                    this.selectWidget(targetWidget);
                    targetWidget.onSelected(true);
                } else {
                    final FocusGroup target = (FocusGroup) targetWidget.getChildByName(wActionName.substring(dotIndex + 1));

                    this.openElement(target, false);
                }
            } else {
                return;
            }
        } else {
            // Without the global prefix the action names a child of the selected widget; a missing
            // "prefs" shows a message, and any other missing name clears the active element.
            final FocusGroup target = (FocusGroup) this.selectedWidget.getChildByName(action);

            if (target == null && action.equals("prefs")) {
                this.showMessage(Localizer.getLine(85));
            } else {
                this.openElement(target, false);
            }
        }
    }

    //-------------------------------------------------------
    /**
     * Makes the given element the active one.
     *
     * @param element which was clicked
     * @param isBack if false, the current active element becomes the parent
     * group of the new one
     */
    public void openElement(FocusGroup element, final boolean isBack) {
        // The previous element's widget is told it is deselected; if the new element belongs to
        // another widget, the selection moves there; exceptions are swallowed.
        try {
            if (this.activeElement != null) {
                this.activeElement.context.onSelected(false);
            }

            if (element != null) {
                if (element.context != this.selectedWidget) {
                    this.selectedWidget.setActive(false);
                    this.selectedWidget = element.context;
                    this.selectedWidget.setActive(true);
                }
                // Opening forward makes the current element the parent, so the pound key in mode 3
                // walks back up the chain; going back keeps the parent link unchanged.
                if (!isBack) {
                    element.parentGroup = this.activeElement;
                }
                //Text boxes pop up another form
                if (element instanceof TextBoxField) {
                    // A text box becomes the active element only if one was already active;
                    // openSettings then shows it as a separate screen.
                    if (this.activeElement != null) {
                        element.parentGroup = this.activeElement;
                        this.activeElement = element;
                    }
                    this.openSettings((TextBoxField) element);
                } else {
                    this.activeElement = element;
                    this.activeElement.context.onSelected(true);
                }
            } else {
                this.activeElement = element;
            }
        } catch (final Exception exc) {
        }
    }
    /**
     * repeatCode is non-zero only while a software repeat runs; keyReleased sets it to 0 to stop
     * the thread. repeatCount grows with each repeat up to 6.
     */
    public int repeatCode = 0, repeatCount = 1;

    private void startRepeat(final int keyCode) {
        // handleKey is called straight away, then again after 300 ms and every 100 ms after that,
        // until keyReleased clears repeatCode.
        this.repeatCode = keyCode;
        this.repeatCount = 1;
        new Thread(new Runnable() {
            public void run() {
                try {
                    boolean first = true;
                    while (DashboardCanvas.this.repeatCode != 0) {
                        DashboardCanvas.this.handleKey(DashboardCanvas.this.repeatCode);

                        if (DashboardCanvas.this.repeatCount < 6) {
                            DashboardCanvas.this.repeatCount++;
                        }
                        try {
                            Thread.sleep(first ? 300 : 100);
                            first = false;
                        } catch (final Exception exc) {
                            Thread.yield();
                        }
                    }
                } catch (Throwable th) {
                    Agent.doLogException(th, 49);
                }
            }
        }).start();
    }

    //-------------------------------------------------------
    public void keyReleased(final int keyCode) {
        // Clearing repeatCode ends any software key repeat thread.
        try {
            if (DashboardCanvas.busy) {
                return;
            }
            this.repeatCode = 0;
        } catch (Throwable th) {
            Agent.doLogException(th, 1266);
        }
    }

    public void keyRepeated(final int keyCode) {
        try {
            if (DashboardCanvas.busy) {
                return;
            }
            // In move mode, held keys raise repeatCount up to 6 before the key is handled again.
            if (this.mode == 2) {
                //We accelerate while the key is held
                if (this.repeatCount < 6) {
                    this.repeatCount++;
                }
            }
            this.handleKey(keyCode);
        } catch (Throwable th) {
            Agent.doLogException(th, 1265);
        }
    }

    public void keyPressed(final int keyCode) {
        try {
            if (DashboardCanvas.busy) {
                return;
            }
            //Check for debug keys
            if (keyCode == KEY_NUM9) {
                // Two presses of 9 arm the debug keys: after 9, 9, 5 the count reaches 3 and
                // UiHelper.handleDebugKey gets 5. Any other key before the second 9 resets the
                // count.
                UiHelper.debugCount++;
            } else {
                if (UiHelper.debugCount < 2) {
                    UiHelper.debugCount = 0;
                } else {
                    UiHelper.debugCount++;
                }
            }

            if (UiHelper.debugCount >= 3) {
                //Check for a number
                UiHelper.handleDebugKey(keyCode - KEY_NUM0, this);
                // The count is reset after the debug key is handled, so the next press is ordinary
                // again.
                UiHelper.debugCount = 0;
                return;
            }
            final int myKey = UiHelper.mapKeyCode(keyCode);

            // While the info dialog is shown, FIRE, pound and three specific mapped codes close
            // it; every other key is swallowed.
            if (this.panelMode == 1) {
                if ((myKey == FIRE)
                        || (keyCode == KEY_POUND)
                        || (myKey == -2004318076)
                        || (myKey == -2004318077)
                        || (myKey == -2004318078)) {
                    this.closeDialog();
                }
                return;
            }
            //If the keyCode corresponds to a softkey, return.
            if (!UiHelper.isRim()) {
                // Keys the soft key bar claims go no further.
                if (this.softKeys.handleKey(keyCode, myKey)) {
                    return;
                }
            }
            this.repeatCount = 1;

            // Taken together, this holds only for LEFT or RIGHT in move mode on devices without
            // key repeat events. Otherwise a repeat thread starts; with UiHelper.isRim(), only
            // keys 4 and 6 start it, and other keys are handled once with repeatCount 4.
            if ((myKey == UP
                    || myKey == DOWN
                    || myKey == LEFT
                    || myKey == RIGHT)
                    && !this.hasRepeatEvents()
                    && this.mode != 1
                    && this.mode == 2
                    && myKey != UP
                    && myKey != DOWN) {
                if (!UiHelper.isRim()) {
                    this.startRepeat(keyCode);
                    return;
                }
                if (keyCode == KEY_NUM4
                        || keyCode == KEY_NUM6) {
                    this.startRepeat(keyCode);
                    return;
                }
                this.repeatCount = 4;
            }
            this.handleKey(keyCode);
        } catch (Throwable th) {
            Agent.doLogException(th, 160);
        }
    }

    //-------------------------------------------------------
    public void handleKey(final int keyCode) {
        // Keys are ignored while the soft key menu is open or the info dialog is anything but
        // closed.
        if (!UiHelper.isRim() && this.softKeys.menuOpen) {
            //i.e : ignore remaining keys
            return;
        }

        if (this.panelMode != 2) {
            //Ignore key events
            return;
        }

        final int myKey = UiHelper.mapKeyCode(keyCode);

        if (this.rootWidget == null) {
            return;
        }
        // Key 0 opens the selected widget's preferences, and star refreshes the selected header,
        // footer or grid widget; both work in any mode and stop there.
        if (keyCode == KEY_NUM0) {
            if (this.selectedWidget != null) {
                this.runAction("prefs");
            }
            return;
        } else if (keyCode == KEY_STAR) {
            if (DashboardCanvas.headerWidget.selected) {
                this.refreshWidget(DashboardCanvas.headerWidget);
            } else if (DashboardCanvas.footerWidget.selected) {
                this.refreshWidget(DashboardCanvas.footerWidget);
            } else if (this.selectedWidget != null) {
                this.selectedWidget.refresh();
            }
            return;
        }
        // With an overlay shown, all other keys go to it.
        if (DashboardCanvas.overlay.canvas != null) {
            DashboardCanvas.overlay.handleKey(keyCode, myKey);
            return;
        }
        // The first key with nothing selected moves to browse mode before being handled.
        if (this.mode == 0) {
            this.setPanelMode(1);
        }
        if (this.mode == 1) {//Browse mode
            //Check if the grid is empty, and if the user scrolls to the header/footer
            if (this.rootWidget.children.size() == 0) {
                // With an empty grid, up and down only move between the header and the footer.
                if (DashboardCanvas.headerWidget != null
                        && this.selectedWidget == DashboardCanvas.headerWidget) {
                    if (myKey == DOWN) {
                        this.selectWidget(DashboardCanvas.footerWidget);
                    }
                } else {
                    if (DashboardCanvas.footerWidget != null
                            && this.selectedWidget == DashboardCanvas.footerWidget) {
                        if (myKey == UP) {
                            this.selectWidget(DashboardCanvas.headerWidget);
                        }
                    }
                }
            }
            // With nothing selected, the widget remembered before the last sync gets the focus, or
            // else the first selectable child that isn't the background.
            if (this.selectedWidget == null) {
                final Widget focusedWidget = this.findWidgetById(this.focusWidgetId);

                if (focusedWidget == null) {
                    Enumeration enm = this.rootWidget.children.elements();

                    while (enm.hasMoreElements()) {
                        final Widget w = (Widget) enm.nextElement();

                        if (w.selectable
                                && !w.isBackground()) {
                            this.selectWidget(w);
                            break;
                        }
                    }
                } else {
                    this.selectWidget(focusedWidget);
                }
            }
            this.refreshRequested = true;
            this.scheduleIdleTask();
            // Key 7 enters move mode for the selected widget.
            if (keyCode == KEY_NUM7) {
                this.activateWidget();
                return;
            }
            // Right after a sync, the first key only shows the restored focus and clears
            // focusWidgetId, without moving.
            if (this.findWidgetById(this.focusWidgetId) != null) {
                this.focusWidgetId = -32896; //special value indicating no focus
                this.selectedWidget.setActive(true);
                this.repaint();
                return;
            }
            if (myKey == UP
                    || myKey == DOWN
                    || myKey == LEFT
                    || myKey == RIGHT) {
                if (DashboardCanvas.headerWidget != null
                        && this.selectedWidget == DashboardCanvas.headerWidget) {
                    // Down from the header returns to the last grid widget that had focus, or the
                    // first in paint order.
                    if (myKey == DOWN) {
                        if (this.lastFocusedWidget == null) {
                            this.selectWidget((Widget) this.visibleWidgets.elementAt(0));
                        } else {
                            this.selectWidget(this.lastFocusedWidget);
                        }
                    }
                } else if (DashboardCanvas.footerWidget != null
                        && this.selectedWidget == DashboardCanvas.footerWidget) {
                    // Up from the footer returns to the last grid widget that had focus, or the
                    // last in paint order.
                    if (myKey == UP) {
                        if (this.lastFocusedWidget == null) {
                            this.selectWidget((Widget) this.visibleWidgets.lastElement());
                        } else {
                            this.selectWidget(this.lastFocusedWidget);
                        }
                    }
                } else {
                    // The open command is added the first time a direction key moves the selection
                    // inside the grid.
                    if (this.previousWidget == null
                            && this.selectedWidget != null
                            && !UiHelper.isRim()) {
                        this.addSoftCommand(DashboardCanvas.openCommand);
                    }
                    this.previousWidget = this.selectedWidget;
                    this.selectWidget(this.findNeighbourWidget(myKey));
                    // An unchanged selection means the move hit an edge of the grid: up on the top
                    // row goes to the header, and down on the last row to the footer, when they
                    // are visible.
                    if (this.previousWidget == this.selectedWidget) {
                        //Reached an edge of the grid
                        this.lastFocusedWidget = this.selectedWidget;
                        final int currentRow = this.gridCells.indexOf(this.selectedWidget) / this.columns;
                        final int maxRow = (this.gridCells.size() - 1) / this.columns;

                        if (currentRow == 0
                                && myKey == UP
                                && DashboardCanvas.headerWidget != null
                                && DashboardCanvas.headerWidget.visible) {
                            this.selectWidget(DashboardCanvas.headerWidget);
                        }
                        if (currentRow == maxRow
                                && myKey == DOWN
                                && DashboardCanvas.footerWidget != null
                                && DashboardCanvas.footerWidget.visible) {
                            this.selectWidget(DashboardCanvas.footerWidget);
                        }
                    }
                }
                // layoutGrid scrolls the grid by one row when the selection leaves the visible
                // rows; the header and footer need no scrolling.
                if (this.selectedWidget != DashboardCanvas.headerWidget
                        && this.selectedWidget != DashboardCanvas.footerWidget) {
                    this.layoutGrid();
                }
                if (this.selectedWidget != DashboardCanvas.headerWidget
                        && this.selectedWidget != DashboardCanvas.footerWidget
                        && !UiHelper.isRim()) {
                    //We don't launch a thread on Blackberry
                    new AnimationThread(this, this.selectedWidget);
                }
            } else if (myKey == FIRE) {
                this.openWidget();
            }
            // Pound leaves browse mode and drops the selection.
            if (keyCode == KEY_POUND) {
                this.setPanelMode(0);
            }
        } else if (this.mode == 2) {
            //Widget move mode
            if (this.selectedWidget != null) {
                // Current positions are recorded first so that layoutWidgets can slide every
                // widget whose cell changes.
                this.fillPositions();
                switch (myKey) {
                    case UP:
                    case DOWN:
                        this.moveWidget(myKey);
                        break;
                    case LEFT:
                    case RIGHT:
                        this.shiftWidget(myKey);
                        break;
                    case FIRE:
                        // FIRE stores the new position and returns to browse mode with the open
                        // command back.
                        this.selectedWidget.storeLayout();
                        this.setPanelMode(1);
                        if (!UiHelper.isRim()) {
                            this.addSoftCommand(DashboardCanvas.openCommand);
                        }
                        this.scheduleIdleTask();
                        break;
                    default:
                }
                if (keyCode == KEY_NUM0) {
                    this.selectedWidget.visible = !this.selectedWidget.visible;
                }
            }
        } else if (this.mode == 3) {
            // In an open element, keys go to the element except pound and two mapped back codes,
            // which close it.
            if (keyCode != KEY_POUND
                    && myKey != -2004318076
                    && myKey != -2004318077) {
                if (this.activeElement != null) {
                    this.activeElement.onKey(keyCode);
                }
            } else {
                // Closing the top element tells the widget it is deselected; closing a nested one
                // reopens its parent without making it its child again.
                if (this.activeElement == null || this.activeElement.parentGroup == null) {
                    this.selectedWidget.onSelected(false);
                }
                if (this.activeElement != null
                        && this.activeElement.parentGroup != null) {
                    this.openElement(this.activeElement.parentGroup, true);
                } else {
                    //back to browse mode.
                    this.setPanelMode(1);
                    // Back in browse mode, the menu soft keys replace the element's keys; without
                    // a bar, the back and menu commands are removed and the recorded browse
                    // commands are added again.
                    this.selectedWidget.setActive(true);
                    if (this.softKeys != null) {
                        this.softKeys = this.menuSoftKeys;
                    } else {
                        this.removeSoftCommand(DashboardCanvas.backCommand);
                        if (UiHelper.isRim()) {
                            //Remove the sub commands
                            this.removeSoftCommand(DashboardCanvas.contentProviderCommand);
                            this.removeSoftCommand(midlet.cmdRefresh);
                            this.removeSoftCommand(midlet.cmdCfg);
                            this.removeSoftCommand(DashboardCanvas.closeSnacCommand);
                            this.removeSoftCommand(DashboardCanvas.closeMenuCommand);
                        }
                        //Re-add the commands
                        final int size = this.snacCommands.size();
                        for (int i = 0; i < size; i++) {
                            this.addSoftCommand((CommandItem) this.snacCommands.elementAt(i));
                        }
                    }
                    this.activeElement = null;
                }
                // The header and footer are notified after the mode has changed, so the mode-3
                // guard in notifyWidgetClosing doesn't stop the call.
                this.notifyWidgetClosing();
            }
        }
        this.repaint();
    }

    //-------------------------------------------------------
    public void clearVisibleWidgets() {
        // Resets the visible range to "needs recalculation" and empties the paint order, so the
        // next paint rebuilds both.
        this.gridFirstWidgetToPaint = 0;
        this.gridLastWidgetToPaint = -1;
        this.visibleWidgets.removeAllElements();
    }

    //-------------------------------------------------------
    private void layoutGrid() {
        // Works out which widgets to paint, moving the visible window by at most one row per call,
        // and sets the root's top to match.
        if (this.gridCells.isEmpty()) {
            return;
        }
        //Set the start and stop indexes of the visible widgets in the grid, i.e.
        //the index in the visibleWidgets vector to make paintable.
        int selectedY = 0;

        if (this.selectedWidget == null) {
            //We have to adjust the grid
            final int top = DashboardCanvas.headerHeight + this.cellHeight;

            // With nothing selected, the first visible row comes from the current scroll offset,
            // converted with UiHelper.scale against the row height and reduced by the row count,
            // never below 0.
            if (this.rootWidget.top <= top) {
                int topVal = Math.abs(top - this.rootWidget.top);

                topVal += this.rows * (50 + this.cellHeight);
                topVal = UiHelper.scale(topVal, 50 + this.cellHeight);
                topVal -= this.rows;
                if (topVal < 0) {
                    topVal = 0;
                }
                selectedY = topVal;
                this.firstVisibleRow = topVal;
            }
            this.gridLastWidgetToPaint = -1;
        } else {
            // With a selection, the window follows the selected widget's row.
            selectedY = this.gridCells.indexOf(this.selectedWidget) / this.columns;
            if (this.gridLastWidgetToPaint == 0) {
                this.gridLastWidgetToPaint = -1;
            }
        }
        // A selection above or below the window moves it by one row and forces the range to be
        // recalculated.
        if (selectedY < this.firstVisibleRow) {
            this.firstVisibleRow--;
            this.gridLastWidgetToPaint = -1;
        } else if (selectedY >= this.firstVisibleRow + this.rows) {
            this.firstVisibleRow++;
            this.gridLastWidgetToPaint = -1;
        }
        if (this.gridLastWidgetToPaint == -1) {
            // The first widget to paint is the one in the first cell of the first visible row,
            // looked up in the paint order; if it isn't found, painting starts at 0.
            this.gridFirstWidgetToPaint = this.firstVisibleRow * this.columns;
            this.gridFirstWidgetToPaint = this.visibleWidgets.indexOf(this.gridCells.elementAt(this.gridFirstWidgetToPaint));
            if (this.gridFirstWidgetToPaint == -1) {
                this.gridFirstWidgetToPaint = 0;
            }
            //Number of cells where widgets will be painted
            int temp = this.gridFirstWidgetToPaint
                    + this.rows * this.columns;

            // The count starts at rows * columns cells, capped at the number of cells.
            if (temp > this.gridCells.size()) {
                temp = this.gridCells.size();
            }
            this.gridLastWidgetToPaint = temp;
            //Empty cells and double wide widgets take cells without adding a widget to paint
            for (int i = this.gridFirstWidgetToPaint; i < temp; i++) {
                try {
                    final Widget cell = (Widget) this.gridCells.elementAt(i);

                    // Every filler cell and every double-wide widget takes a cell without adding a
                    // widget, so each lowers the count by one: 16 cells with one of each leave 14
                    // widgets.
                    if (cell == null) {
                        this.gridLastWidgetToPaint--;
                    } else if (cell.largeWidth) {
                        this.gridLastWidgetToPaint--;
                        i++;
                    }
                } catch (final Exception exc) {
                }
            }
            // The end index is capped at the number of widgets.
            if (this.gridLastWidgetToPaint > this.visibleWidgets.size()) {
                this.gridLastWidgetToPaint = this.visibleWidgets.size();
            }

            //Recalculate the top offset.
            this.rootWidget.top = -(this.firstVisibleRow * (50 + this.cellHeight));
            // The root's top puts the first visible row right under the header: row 2 with 60 px
            // rows and a 44 px header gives 44 - 120 = -76.
            this.rootWidget.top += DashboardCanvas.headerHeight;
        }

        // Repaints even when the range is unchanged.
        this.repaint();
    }

    //-------------------------------------------------------
    private void moveWidget(final int direction) {
        //We will permute the selected with another
        int currentPosition = this.gridCells.indexOf(this.selectedWidget);
        // maxY is the last row index, rounded up for a partial last row: 10 cells in 4 columns
        // give rows 0 to 2.
        int y = currentPosition / this.columns;
        int x = currentPosition % this.columns;
        int maxY = this.gridCells.size() / this.columns - 1;

        if (this.gridCells.size() % this.columns != 0) {
            maxY++;
        }
        switch (direction) {
            case DashboardCanvas.UP:
                // Up targets the cell one row higher. A static target blocks the move with a
                // message; widgets of the same width swap; otherwise the selected widget is
                // inserted in front of the target and its old entry, shifted one place by the
                // insert, is removed.
                if (y > 0) {
                    y--;
                    int targetPosition = y * this.columns + x;
                    Widget target = (Widget) this.gridCells.elementAt(targetPosition);
                    boolean swap = false;

                    if (target != null) {
                        if (target.isStatic) {
                            this.showMessage(Localizer.getLine(92));
                            return;
                        }
                        targetPosition = this.gridCells.indexOf(target);
                        if ((!this.selectedWidget.largeWidth && !target.largeWidth)
                                || (this.selectedWidget.largeWidth && target.largeWidth)) {
                            swap = true;
                        }
                    }
                    if (swap) {
                        this.swapWidgets(targetPosition);
                    } else {
                        this.gridCells.insertElementAt(this.selectedWidget, targetPosition);
                        this.gridCells.removeElementAt(currentPosition + 1);
                        this.rebuildVisible();
                    }
                }
                break;
            case DashboardCanvas.DOWN:
                // Down targets the cell one row lower, or the last cell when that row is short;
                // static targets block and equal widths swap as for up.
                if (y < maxY) {
                    y++;
                    int targetPosition = y * this.columns + x;
                    Widget target;

                    if (targetPosition < this.gridCells.size()) {
                        target = (Widget) this.gridCells.elementAt(targetPosition);
                    } else {
                        target = null;
                    }
                    boolean swap = false;

                    if (target != null) {
                        if (target.isStatic) {
                            this.showMessage(Localizer.getLine(92));
                            return;
                        }
                        targetPosition = this.gridCells.indexOf(target);
                        if ((!this.selectedWidget.largeWidth && !target.largeWidth)
                                || (this.selectedWidget.largeWidth && target.largeWidth)) {
                            swap = true;
                        }
                    }
                    if (targetPosition >= this.gridCells.size()) {
                        targetPosition = this.gridCells.size() - 1;
                    }
                    if (swap) {
                        this.swapWidgets(targetPosition);
                    } else if (this.selectedWidget.largeWidth) {
                        // A double-wide widget is inserted twice after the target and both of its
                        // old cells are removed, so it keeps its two cells.
                        this.gridCells.insertElementAt(this.selectedWidget, targetPosition + 1);
                        this.gridCells.insertElementAt(this.selectedWidget, targetPosition + 1);
                        this.gridCells.removeElementAt(currentPosition);
                        this.gridCells.removeElementAt(currentPosition);
                        this.rebuildVisible();
                    } else {
                        // A normal widget is inserted after the target and its old cell removed;
                        // the paint order is then rebuilt from the new cell order.
                        this.gridCells.insertElementAt(this.selectedWidget, targetPosition + 1);
                        this.gridCells.removeElementAt(currentPosition);
                        this.rebuildVisible();
                    }
                }
                break;
        }
        // Relayout applies the new order and slides the widgets that moved.
        this.layoutWidgets();
    }

    private void rebuildVisible() {
        // Rebuilds the paint order from the cell order, skipping filler cells and the second cell
        // of each double-wide widget.
        this.clearVisibleWidgets();
        Enumeration enm = this.gridCells.elements();

        while (enm.hasMoreElements()) {
            final Widget w = (Widget) enm.nextElement();

            if (!this.visibleWidgets.contains(w) && w != null) {
                this.visibleWidgets.addElement(w);
            }
        }
    }
    //-------------------------------------------------------
    private void swapWidgets(int targetPosition) {
        // Rebuilds the paint order in cell order with the selected widget and the target
        // exchanged: cells [A, B, C, D] with B selected and D as target give [A, D, C, B].
        // gridCells itself is left as it was.
        int currentPosition = this.gridCells.indexOf(this.selectedWidget);
        Widget target = (Widget) this.gridCells.elementAt(targetPosition);
        this.clearVisibleWidgets();
        Widget w;

        for (int i = 0; i < this.gridCells.size(); i++) {
            if (i == targetPosition) {
                this.visibleWidgets.addElement(this.selectedWidget);
            } else if (i == currentPosition) {
                this.visibleWidgets.addElement(target);
            } else {
                w = (Widget) this.gridCells.elementAt(i);
                // Repeated cells of double-wide widgets and filler cells are skipped.
                if (w != this.selectedWidget
                        && w != target
                        && !this.visibleWidgets.contains(w)
                        && w != null) {
                    this.visibleWidgets.addElement(w);
                }
            }
        }
    }
    //------------------------------------------------------- 

    private void shiftWidget(final int direction) {
        // Moves the selected widget one place in paint order, which layoutWidgets turns into one
        // cell left or right.
        int currentPosition = this.visibleWidgets.indexOf(this.selectedWidget);
        int gridPosition = this.gridCells.indexOf(this.selectedWidget);
        int x = gridPosition % this.columns;

        Widget target = null;

        switch (direction) {
            case DashboardCanvas.LEFT:
                // Left swaps with the previous widget unless the selected one is in the first
                // column; a static neighbour blocks the move with a message.
                if (x > 0) {
                    target = (Widget) this.visibleWidgets.elementAt(currentPosition - 1);
                    if (target.isStatic) {
                        this.showMessage(Localizer.getLine(92));
                    } else {
                        this.visibleWidgets.removeElementAt(currentPosition);
                        this.visibleWidgets.insertElementAt(this.selectedWidget, currentPosition - 1);
                    }
                }
                break;
            case DashboardCanvas.RIGHT: {
                // Right stops at the last column the widget fits in, earlier at the end of the
                // grid, and one column earlier when the next cell is the filler: with 4 columns, a
                // normal widget at column 2 followed by a filler cell can't move.
                final int span = this.selectedWidget.largeWidth ? 2 : 1;
                int maxX = this.columns - span;
                final int nextCell = gridPosition + span;

                if (nextCell >= this.gridCells.size()) {
                    maxX = x;
                } else if (nextCell < this.gridCells.size()
                        && this.gridCells.elementAt(nextCell) == null) {
                    maxX--;
                }
                if (x < maxX) {
                    target = (Widget) this.visibleWidgets.elementAt(currentPosition + 1);
                    if (target.isStatic) {
                        this.showMessage(Localizer.getLine(92));
                    } else {
                        this.visibleWidgets.removeElementAt(currentPosition);
                        this.visibleWidgets.insertElementAt(this.selectedWidget, currentPosition + 1);
                    }
                }
                break;
            }
        }
        this.layoutWidgets();
    }
    //-------------------------------------------------------    

    public void fillPositions() {
        // With an empty paint order, rebuilds it from the stored positions. Each round picks the
        // unplaced widget with the smallest top; when a full row's worth of cells is picked
        // (double-wide counts two) or none are left, that batch is sorted by left and appended.
        // The background widget is never placed, and each placed widget's position is recorded.
        this.positionMap.clear();
        if (this.visibleWidgets.isEmpty()) {
            //Order the widgets by rows (y axis), then inside each row by the x axis
            Widget w = null;
            // Each round starts from the largest int so the first candidate always wins the
            // comparison.
            int val = Integer.MAX_VALUE;
            Widget selected = null;
            int total = this.rootWidget.children.size();
            final Vector widgets = new Vector(this.columns);
            int currentX = 0;

            if (this.findBackgroundWidget() != null) {
                --total;
            }
            while (total > 0) {
                val = Integer.MAX_VALUE;
                //Selects the smallest y
                final Enumeration enm = this.rootWidget.children.elements();

                selected = null;
                while (enm.hasMoreElements()) {
                    w = (Widget) enm.nextElement();
                    if (w.isBackground() || widgets.contains(w)) {
                    } else if (w.top < val) {
                        val = w.top;
                        selected = w;
                    }
                }
                if (selected != null) {
                    widgets.addElement(selected);
                    --total;
                    currentX += selected.largeWidth ? 2 : 1;
                    selected = null;
                    if (currentX == this.columns || total == 0) {
                        //Order these widgets in the row using the X axis
                        int currentSize = this.visibleWidgets.size();
                        // currentIndex is the number of widgets picked for the row that aren't in
                        // the paint order yet; each pass of the loop moves the leftmost of them.
                        int currentIndex = widgets.size() - currentSize;

                        while (currentIndex > 0) {
                            val = Integer.MAX_VALUE;
                            for (int i = currentSize; i < widgets.size(); i++) {
                                w = (Widget) widgets.elementAt(i);
                                if (this.visibleWidgets.contains(w)) {
                                    continue;
                                }
                                if (w.left < val) {
                                    val = w.left;
                                    selected = w;
                                }
                            }
                            this.visibleWidgets.addElement(selected);
                            --currentIndex;
                            final int pos[] = new int[]{selected.left, selected.top};

                            this.positionMap.put(new Integer(selected.widgetId), pos);
                        }
                        // Column counting restarts for the next row.
                        currentX = 0;
                    }
                }
            }
        } else {
            // With a paint order already present, only the current positions are recorded for the
            // slide animation.
            final Enumeration enm = this.visibleWidgets.elements();

            while (enm.hasMoreElements()) {
                final Widget w = (Widget) enm.nextElement();
                final int pos[] = new int[]{w.left, w.top};

                this.positionMap.put(new Integer(w.widgetId), pos);
            }
        }
    }
    //---------------------------------------------------------------------------
    public void layoutWidgets() {
        /* Places the visible widgets in the grid cells, row by row. A double wide
         * widget takes two cells and never starts in the last column. */

        if (this.visibleWidgets.isEmpty()) {
            return;
        }

        // Each cell is screenWidth / columns wide and 50 + cellHeight high.
        final int w = DashboardCanvas.screenWidth / this.columns;
        final int h = 50 + this.cellHeight;
        int row = 0;
        int column = 0;

        // The cell list is rebuilt from scratch on every layout.
        this.gridCells.removeAllElements();

        final Enumeration enm = this.visibleWidgets.elements();

        while (enm.hasMoreElements()) {
            final Widget w2 = (Widget) enm.nextElement();

            // A double-wide widget that would start in the last column leaves that cell empty
            // (null) and starts the next row.
            if (w2.largeWidth
                    && column == this.columns - 1) {
                column = 0;
                row++;
                //The last cell of the row stays empty.
                this.gridCells.addElement(null);
            }
            // In move mode static widgets keep their coordinates but still take a cell.
            if (this.mode != 2
                    || !w2.isStatic) {
                // Centres the widget in its one or two cells; because minus binds tighter than the
                // shift, ((cell span) - width) >> 1 is the margin: a 48 px widget in a 60 px cell
                // at column 1 gets left 60 + 6, and a 100 px double-wide in 120 px gets a margin
                // of 10.
                w2.left = column * w + ((w2.largeWidth ? (w << 1) : w) - w2.width >> 1);
                w2.top = this.cellHeight + row * h;
                w2.storeLayout();
            }
            this.gridCells.addElement(w2);
            column++;

            // The second cell of a double-wide widget holds the same widget.
            if (w2.largeWidth) {
                column++;
                this.gridCells.addElement(w2);
            }
            //Go to the next row if needed
            if (column == this.columns) {
                column = 0;
                row++;
            }
        }
        // With UiHelper.isRim() or during a sync, widgets jump straight to their cells and the
        // range is recalculated at once.
        if (UiHelper.isRim()
                || DashboardCanvas.syncingFlag) {
            this.layoutGrid();
        } else {
            //Make the widgets slide to their new location
            final Vector data = new Vector(1);

            for (int i = 0; i < this.visibleWidgets.size(); i++) {
                final Widget w2 = (Widget) this.visibleWidgets.elementAt(i);
                // A widget slides only if its position was recorded and it moves by 4 px or more
                // on either axis.
                final int pos[] = (int[]) this.positionMap.get(new Integer(w2.widgetId));

                if (pos != null
                        && (Math.abs(pos[1] - w2.top) >= 4
                        || Math.abs(pos[0] - w2.left) >= 4)) {
                    //We have to slide the widget
                    data.addElement(w2);
                    data.addElement(new Integer(pos[1]));
                    data.addElement(new Integer(w2.top));
                    // Each slide is seven entries: widget, start y, end y, y step, start x, end x,
                    // x step. A step is a quarter of the distance, so the move takes about four
                    // frames; a zero step becomes 1, and SlideThread's clamp stops it at the
                    // destination.
                    final int stepY = (w2.top - pos[1]) / 4;
                    data.addElement(new Integer(stepY == 0 ? 1 : stepY));
                    data.addElement(new Integer(pos[0]));
                    data.addElement(new Integer(w2.left));
                    final int stepX = (w2.left - pos[0]) / 4;
                    data.addElement(new Integer(stepX == 0 ? 1 : stepX));
                    //Restore the widget position
                    w2.left = pos[0];
                    // The widget is put back at its old position so the slide starts from there.
                    w2.top = pos[1];
                }
            }
            //If data isn't empty, we make them slide to their new position
            if (!data.isEmpty()) {
                // A slide still running is stopped and replaced; the SlideThread constructor
                // starts the new thread itself.
                if (this.slideThread != null) {
                    if (this.slideThread.isAlive()) {
                        this.slideThread.requestStop();
                    }
                    this.slideThread = null;
                }
                //Create and start the slide thread
                this.slideThread = new SlideThread(data);
            } else {
                // Nothing to animate, so the visible range is recalculated at once.
                this.layoutGrid();
            }
        }
    }

    public void openWidget() {
        // Opening a widget stops the idle countdown and records pressTime for the duration stat.
        if (this.selectedWidget == null) {
            return;
        }
        this.cancelTask(this.pendingTask);
        this.pressTime = System.currentTimeMillis();
        this.selectedWidget.onSelected(true);

        // A widget with no active element shows its info dialog unless suppressInfo is set; one
        // with an element fades the grid and switches to mode 3.
        if (this.activeElement == null) {
            if (this.suppressInfo == false) {
                this.showInfo();
            }
        } else if (this.mode != 3) {
            //Display a fade in animation
            this.startFadeIn();
            this.setPanelMode(3);
        }

        // The header and footer scripts get onWidgetOpening with the opened widget whenever an
        // element or the overlay ends up open.
        if (this.mode == 3
                || DashboardCanvas.overlay.canvas != null) {
            final Vector param = new Vector(1);

            param.addElement(this.selectedWidget);
            if (DashboardCanvas.headerWidget != null) {
                DashboardCanvas.headerWidget.scripts.callFunction("onWidgetOpening", param);
            }
            if (DashboardCanvas.footerWidget != null) {
                DashboardCanvas.footerWidget.scripts.callFunction("onWidgetOpening", param);
            }
        }

    }

    public void showInfo() {
        // Only starts when no dialog exists; panelMode 0 marks it as animating until the thread
        // sets 1.
        if (this.panelMode != 2) {
            return;
        }
        this.panelMode = 0;
        this.panelWidth = 0;
        this.panelStep = 20;

        final Object ver = this.selectedWidget.readAttribute("version");

        // A missing version attribute shows "1.0".
        this.versionText = "Version " + (ver == null ? "1.0" : ver);
        final Object provider = this.selectedWidget.readAttribute("contentProvider");
        String str = Localizer.translate((String) provider);

        // The translated contentProvider text is wrapped to 158 px and a fixed default is used
        // when there is none; the height is one font line per text line plus two for the title and
        // spacing, so 3 lines at 14 px give 70.
        this.panelLines = UiHelper.wrapText(str == null ? "Snac \u00A9 2009" : str + " \u00A9 2009", 158, Integer.MAX_VALUE, this.font);
        this.panelHeight = this.panelLines.size() * this.fontHeight + (this.fontHeight << 1);
        // With no active element, the back command replaces the open command while the dialog is
        // shown.
        if (this.activeElement == null) {
            if (!UiHelper.isRim()) {
                this.removeSoftCommand(DashboardCanvas.openCommand);
            }
            this.addSoftCommand(DashboardCanvas.backCommand);
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The dialog grows by 20 px every 60 ms up to 160 px, about eight frames, and
                    // then counts as shown.
                    while (DashboardCanvas.this.panelWidth < 160) {
                        DashboardCanvas.this.panelWidth += DashboardCanvas.this.panelStep;
                        if (DashboardCanvas.this.panelWidth > 160) {
                            DashboardCanvas.this.panelWidth = 160;
                        }
                        DashboardCanvas.this.repaint();
                        try {
                            Thread.sleep(60);
                        } catch (Exception ex) {
                        }
                    }
                    DashboardCanvas.this.panelMode = 1;
                } catch (Throwable th) {
                    Agent.doLogException(th, 544);
                }
            }
        }).start();
    }

    public void closeDialog() {
        // Only a fully shown dialog can close. It shrinks from 160 px by 40 every 60 ms, four
        // frames, then panelMode goes back to 2 so input works again.
        if (this.panelMode != 1) {
            return;
        }

        // With no active element, the back and open commands that showInfo set up are removed.
        if (this.activeElement == null) {
            this.removeSoftCommand(DashboardCanvas.backCommand);
            if (!UiHelper.isRim()) {
                this.removeSoftCommand(DashboardCanvas.openCommand);
            }
        }
        this.panelMode = 0;
        this.panelWidth = 160;
        this.panelStep = 40;
        new Thread(new Runnable() {
            public void run() {
                try {
                    while (DashboardCanvas.this.panelWidth > 0) {
                        DashboardCanvas.this.panelWidth -= DashboardCanvas.this.panelStep;
                        if (DashboardCanvas.this.panelWidth < 0) {
                            DashboardCanvas.this.panelWidth = 0;
                        }
                        DashboardCanvas.this.repaint();
                        try {
                            Thread.sleep(60);
                        } catch (Exception ex) {
                        }
                    }
                    DashboardCanvas.this.panelMode = 2;
                    DashboardCanvas.this.panelWidth = 0;
                    DashboardCanvas.this.repaint();
                } catch (Throwable th) {
                    Agent.doLogException(th, 77);
                }
            }
        }).start();
    }

    //-------------------------------------------------------
    public boolean deleteSelected(final Widget widget) {
        // Removes the widget from the root and resets it with onInit, then returns whether it was
        // among the root's children. The caller passes the widget before setPanelMode(0) drops the
        // selection.
        boolean result = false;

        if (widget != null) {
            this.setPanelMode(0);
            result = this.rootWidget.children.removeElement(widget);
            widget.onInit();
            // When a widget sits one row below the removed one (and isn't the last in paint
            // order), its x attribute is set to the screen width and its y to one pixel above its
            // top.
            final int next = this.visibleWidgets.indexOf(widget) + this.columns;

            if (next < this.visibleWidgets.size() - 1) {
                //Move the widget below
                final Widget adjWidget = (Widget) this.visibleWidgets.elementAt(next);
                adjWidget.applyAttribute("x", Integer.toString(DashboardCanvas.screenWidth));
                adjWidget.applyAttribute("y", Integer.toString(adjWidget.top - 1));
            }
            // Clearing the paint order makes the next paint lay the grid out without the removed
            // widget.
            this.clearVisibleWidgets();
        }
        return result;
    }
    //-------------------------------------------------------    

    public void deleteSelectedWidget() {
        if (this.deleteSelected(this.selectedWidget)) {
            // The root is saved only when a widget was actually removed.
            this.saveRootCache();

            this.showMessage(Localizer.getLine(60));
        }
        this.repaint();
    }

    //------------------------------------------------------
    public void activateWidget() {
        this.cancelTask(this.pendingTask);
        if (this.selectedWidget != null && this.selectedWidget.isStatic) {
            this.showMessage(Localizer.getLine(90));
            return;
        }
        this.refreshRequested = true;
        if (this.selectedWidget != null) {
            if (!this.selectedWidget.isStatic) {
                this.setPanelMode(2);
                this.selectedWidget.setActive(true);
            }
        }
    }

    //-------------------------------------------------------
    public void commandAction(final Command comm, final Displayable display) {
        try {
        // Sorts commands by the displayable they come from: the text box, the settings form, the
        // update alert, the registration alert, and otherwise the overlay if it is shown.
        final int type = comm.getCommandType();
        //CommandListener for the textboxes
        if (display == this.textBox) {
            // The field's parent group becomes the active element again before the canvas is
            // shown, so keys reach it right away.
            if (this.preferences.parentGroup != null) {
                this.activeElement = this.preferences.parentGroup;
            }
            //Re-set the activeElement selected
            if (this.activeElement != null) {
                this.activeElement.context.onSelected(true);
            }

            UiHelper.showScreen(this);
            //Fire an event
            final Vector param = new Vector(1);

            // onFormValidated receives the field name and the label of the pressed command; only
            // OK copies the text box value into the field.
            param.addElement(this.preferences.name);
            if (type == Command.OK) {
                param.addElement(this.okCommand.getLabel());
                this.preferences.syncValue();
            } else {
                param.addElement(this.cancelCommand != null ? this.cancelCommand.getLabel() : "Cancel");
            }
            //Now fire the event to warn of the validation finish
            try {
                this.selectedWidget.scripts.callFunction("onFormValidated", param);
            } catch (Exception ex) {
            }
            // The commands are removed and the references cleared so the next openSettings starts
            // clean.
            display.removeCommand(this.okCommand);
            display.removeCommand(this.cancelCommand);
            this.preferences.visible = false;
            this.preferences = null;
            this.okCommand = null;
            this.cancelCommand = null;
            this.scheduleIdleTask();
        } else if (display == this.settingsForm) {
            if (type == Command.OK) {
                // OK copies the form items back before anything else runs.
                this.settingsForm.updateItems();
            }
            if (this.preferences.parentGroup != null) {
                this.activeElement = this.preferences.parentGroup;
            }
            //Re-set the activeElement selected
            if (this.activeElement != null) {
                this.activeElement.context.onSelected(true);
            }
            UiHelper.showScreen(this);
            try {
                final Vector param = new Vector();

                // The "prefs" page reports "Ok" or "Cancel" through onSettingsValidated; other
                // pages report the page name and the pressed label through onFormValidated. Script
                // exceptions are swallowed.
                if (this.settingsForm.getPageName().equals("prefs")) {
                    param.addElement(type == Command.OK ? "Ok" : "Cancel");
                    this.selectedWidget.scripts.callFunction("onSettingsValidated", param);
                    //Now if reset is needed...
                    if (this.needsReset) {
                        // A reset requested while the form was open happens only once validation
                        // is done.
                        this.needsReset = false;
                        this.setPanelMode(0);
                    }
                } else {
                    //Fire an event
                    param.addElement(this.settingsForm.getPageName());
                    param.addElement(type == Command.OK ? this.okCommand.getLabel() : this.cancelCommand != null ? this.cancelCommand.getLabel() : "Cancel");
                    //Now fire the event to warn of the validation finish
                    this.selectedWidget.scripts.callFunction("onFormValidated", param);
                }
            } catch (Exception ex) {
            }
            this.settingsForm.removeCommand(this.okCommand);
            this.settingsForm.removeCommand(this.cancelCommand);
            this.settingsForm.close();
            this.settingsForm = null;
            this.preferences = null;
            this.okCommand = null;
            this.cancelCommand = null;
            this.scheduleIdleTask();
        } else if (display == this.alert) {
            try {
                // OK on the update alert starts the platform request and exits the application
                // when the platform says it must close first.
                if (type == Command.OK
                        && midlet.platformRequest(this.updateUrl)) {
                    midlet.exit();
                }
            } catch (final Exception exc) {
                exc.printStackTrace();
            }
            this.alert = null;
            UiHelper.showScreen(this);
        } else if (display == this.registerAlert) {
            if (type == Command.OK) {
                // OK on the registration alert opens the registration URL through the midlet.
                midlet.displayUrl(this.registerUrl);
            }
            this.registerAlert = null;
            UiHelper.showScreen(this);
        } else if (DashboardCanvas.overlay.canvas != null) {
            //The command is sent to the overlay
            DashboardCanvas.overlay.commandAction(comm, display);
        }
        // Commands can leave full-screen mode, so every path turns it back on.
        this.setFullScreenMode(true);
        } catch (Throwable th) {
            Agent.doLogException(th, 1115);
        }
    }

    //-------------------------------------------------------
    public void dumpSettings(final StringBuffer sb) {
        // Writes each stored key as "+<widget name><key>=<value>"; for keys holding "#<id>." the
        // widget name is looked up, so "#12.color" for a widget named news gives
        // "+news#12.color=…".
        sb.append("Settings:\n");
        final Enumeration enm = this.settingsStore.getValues().keys();

        while (enm.hasMoreElements()) {
            final String str = (String) enm.nextElement();
            final int index = str.indexOf('#');
            final int index2 = str.indexOf('.');
            String widgetName = "";

            // The name is looked up only when a '#' comes before the first '.', and stays empty
            // when no widget has that id.
            if (index != -1 && index2 > index) {
                final Widget widget = this.findWidgetById(Widget.toInt(str.substring(index + 1, index2)));
                widgetName = widget != null ? widget.name : "";
            }

            sb.append("+");
            sb.append(widgetName);
            sb.append(str);
            sb.append("=");
            sb.append(this.settingsStore.getValues().get(str));
            sb.append("\n");
        }
        sb.append("\n");
    }

    /**
     * Writes the element, and for a focus group its children recursively between start and end
     * markers.
     */
    private static final void dumpElement(final UiElement element, final StringBuffer sb) {
        sb.append("+");
        sb.append(element);
        if (element instanceof FocusGroup) {
            sb.append("- sub elements\n");
            final Enumeration enm = ((FocusGroup) element).children.elements();
            while (enm.hasMoreElements()) {
                dumpElement((UiElement) enm.nextElement(), sb);
            }
            sb.append("- end of sub elements\n");
        }
        sb.append("\n");
    }

    public void dumpSelectedWidget(final StringBuffer sb) {
        // Writes the selected widget's name, its element tree and its attributes, one per line.
        sb.append("Selected widget: ");
        sb.append(this.selectedWidget.name);
        sb.append("\nElements:");
        dumpElement(this.selectedWidget, sb);
        sb.append("\nValues:");
        final Enumeration enm = this.selectedWidget.attributes.keys();

        while (enm.hasMoreElements()) {
            final String str = (String) enm.nextElement();

            sb.append("+");
            sb.append(str);
            sb.append("=");
            sb.append(this.selectedWidget.attributes.get(str));
            sb.append("\n");
        }
    }

    //-------------------------------------------------------
    public void reloadWidget() {
        // Drops every cached copy of the selected widget and builds a fresh widget with the same
        // id, source and position; nothing happens when nothing is selected.
        if (this.selectedWidget == null) {
            return;
        }
        String src = this.selectedWidget.readAttribute("src").toString();
        if (src.startsWith("http://")) {
            ImageCache.discardByKey(DashboardCanvas.widgetSrcUrl + "?url=" + src + "&lang=" + Localizer.language);
        } else if (src.startsWith("/")) {
            ImageCache.discardByKey(src.substring(1));
        }
        final Enumeration elt = this.selectedWidget.children.elements();
        while (elt.hasMoreElements()) {
            final Object obj = elt.nextElement();
            // Image children reload their sources before the widget is thrown away.
            if (obj instanceof ImageElement) {
                final ImageElement image = (ImageElement) obj;
                image.reloadSource();
            }
        }
        final int widgetId = this.selectedWidget.widgetId;
        final int widgetX = this.selectedWidget.left;
        final int widgetY = this.selectedWidget.top;
        // The old widget is taken out of the root's children and reset.
        this.rootWidget.children.removeElement(this.selectedWidget);
        //Free the widget and create another one.
        this.selectedWidget.reset();
        this.selectedWidget = null;
        ImageCache.discardByKey(src);
        // The replacement is built from the same id and src attributes and keeps the old
        // coordinates.
        this.selectedWidget = new Widget(null,
                DashboardCanvas.this);
        this.selectedWidget.applyAttribute("id", Integer.toString(widgetId));
        this.selectedWidget.applyAttribute("src", src);
        this.selectedWidget.left = widgetX;
        this.selectedWidget.top = widgetY;
        // Clearing the paint order makes the next paint lay the grid out again.
        this.clearVisibleWidgets();
    }

    //------------------------------------------------------
    public static final int[] getShakeOffsets() {
        return shakeOffsets;
    }

    //-----------------------------------------------------
    public static int getFadeSteps() {
        return fadeSteps;
    }

    public static void fillBackgroundOf(DashboardCanvas dashboardcanvas, int i) {
        dashboardcanvas.fillBackground(i);
    }

    /**
     * Returns the value before the decrement.
     */
    public static int decrementFade() {
        return fadeSteps--;
    }

    public static Thread getLoaderThread() {
        return loaderThread;
    }

    public static Thread setLoaderThread(Thread loaderthread) {
        return loaderThread = loaderthread;
    }

    public static int getSpriteFrameCount() {
        return spriteFrameCount;
    }

    public static TimerTask getMenuTask(DashboardCanvas dashboardcanvas) {
        return dashboardcanvas.pendingTask;
    }

    public static int getRepeatCode(DashboardCanvas dashboardcanvas) {
        return dashboardcanvas.repeatCode;
    }

    public static int getRepeatCount(DashboardCanvas dashboardcanvas) {
        return dashboardcanvas.repeatCount;
    }

    /**
     * Returns the value before the increment.
     */
    public static int incrementRepeatCount(DashboardCanvas dashboardcanvas) {
        return dashboardcanvas.repeatCount++;
    }

    /**
     * Unlike the instance setPanelMode, which changes `mode`, this sets the dialog state panelMode
     * directly.
     */
    public static int setPanelMode(DashboardCanvas dashboardcanvas, int i) {
        return dashboardcanvas.panelMode = i;
    }

    public static void layoutGridOf(DashboardCanvas dashboardcanvas) {
        dashboardcanvas.layoutGrid();
    }

    //--------------
    private static class PanelThread extends Thread {
        /**
         * open is the direction of this slide; stopRequested makes the loop end early, and the
         * panel still snaps to the target.
         */
        public boolean open,
                stopRequested;
        public int startY,
                endY;
        private final DashboardCanvas canvas;

        PanelThread(final DashboardCanvas canvas, final boolean open) {
            this.open = false;
            this.stopRequested = false;
            this.canvas = canvas;
            this.open = open;
            // startY is the widget's top on screen and endY the pixel row just below its bottom,
            // both including the root's scroll offset.
            this.startY = this.canvas.selectedWidget.top
                    + this.canvas.rootWidget.top;
            this.endY = this.canvas.selectedWidget.getBottom() + 2
                    + this.canvas.rootWidget.top;
        }

        /**
         * Called by setWidgetSelected when a slide in the other direction replaces this one.
         */
        public void requestStop() {
            this.stopRequested = true;
        }

        public void run() {
            try {
                // By default the panel slides back under the widget's bottom edge (endY - 31);
                // when it sits above the widget (buttonY is startY - 31), the target is startY
                // instead.
                int bottom = this.endY - 31,
                        step = this.open ? -31 : 31;

                if (this.canvas.buttonY == this.startY - 31) {
                    bottom = this.startY;
                    step = -31;
                } else if (this.canvas.panelButtonState == 2) {
                    //Place the panel below the widget, or above it when there is no room
                    if (this.endY + 31 > DashboardCanvas.screenHeight - (this.canvas.softKeys != null ? this.canvas.softKeys.barHeight : 0)) {
                        // When opening from closed and a 31 px panel wouldn't fit between the
                        // widget and the soft key bar, it starts under the widget's top and slides
                        // up above it.
                        this.canvas.buttonY = this.startY;
                        bottom = this.startY - 31;
                        step = 31;
                    } else {
                        // Otherwise it starts just inside the widget's bottom and slides down to
                        // endY.
                        this.canvas.buttonY = bottom;
                        bottom += 31;
                    }
                    // A widget within 80 px of the right edge gets the panel aligned with its
                    // right side, otherwise with its left side.
                    this.canvas.buttonX = (this.canvas.selectedWidget.left > DashboardCanvas.screenWidth - 80)
                            ? this.canvas.selectedWidget.getRight() - 80 + 2 : this.canvas.selectedWidget.left;
                }
                // State 0 marks the panel as moving, which setWidgetSelected checks before
                // starting another slide.
                this.canvas.panelButtonState = 0;
                this.stopRequested = false;
                while (this.canvas.buttonY != bottom) {
                    // Each 10 ms frame moves a quarter of the remaining distance, at least 1 px:
                    // from 31 px away the moves are 8, 6, 5, 3, 3, 2 and then single pixels.
                    step = this.canvas.buttonY - bottom;
                    int step2 = step >> 2;

                    if (step2 == 0) {
                        step2 = step < 0 ? -1 : 1;
                    }
                    step -= step2;
                    this.canvas.buttonY -= step2;
                    this.canvas.repaint();
                    if (this.stopRequested) {
                        break;
                    }
                    try {
                        sleep(10);
                    } catch (final Exception exc) {
                        Thread.yield();
                    }
                }
                // The panel snaps to the target even after a stop, then the state becomes 1 or 2
                // and the thread releases its slot.
                this.canvas.buttonY = bottom;
                this.canvas.panelButtonState = this.open ? 1 : 2;
                this.canvas.animThread = null;
                this.canvas.repaint();
            } catch (Throwable th) {
                Agent.doLogException(th, 27);
            }
        }
    }

    //-----------------------------------------------------------------------
    private class SlideThread extends Thread {
        /**
         * Seven entries per sliding widget, in the layout built by layoutWidgets.
         */
        public Vector vector;
        public boolean stopRequested;
        private final DashboardCanvas canvas;

        /**
         * The thread starts itself, so building one is enough to run the slide.
         */
        SlideThread(final Vector vector) {
            this.canvas = DashboardCanvas.this;
            this.stopRequested = false;
            this.vector = vector;
            this.start();
        }

        public void requestStop() {
            // Emptying the list ends the run loop after the current pass.
            this.vector.removeAllElements();
            this.stopRequested = true;
        }

        public void run() {
            try {
                // Each pass steps every widget toward its destination; a widget that has arrived
                // is removed and the pass restarts, and the loop ends when the list is empty.
                while (!this.vector.isEmpty()) {
                    //scan and Update the elements to slide
                    int stepY,
                            destinationY;
                    int stepX,
                            destinationX;

                    int i = 0;
                    Widget l;

                    while (i < this.vector.size()) {
                        l = (Widget) this.vector.elementAt(i);
                        // Only the destinations and steps at offsets 2, 3, 5 and 6 are read; the
                        // start values at 1 and 4 aren't used here.
                        destinationY = ((Integer) this.vector.elementAt(i + 2)).intValue();
                        stepY = ((Integer) this.vector.elementAt(i + 3)).intValue();
                        destinationX = ((Integer) this.vector.elementAt(i + 5)).intValue();
                        stepX = ((Integer) this.vector.elementAt(i + 6)).intValue();
                        if (l.top == destinationY
                                && l.left == destinationX) {
                            //The widget has arrived
                            for (int j = 0; j < 7; j++) {
                                // Removing seven times at the same index drops the whole record.
                                this.vector.removeElementAt(i);
                            }
                            break;
                        } else {
                            l.top += stepY;
                            // Overshoot is clamped, so a step larger than the remaining distance
                            // still lands exactly on the destination.
                            if (stepY < 0 && l.top < destinationY
                                    || stepY > 0 && l.top > destinationY) {
                                l.top = destinationY;
                            }
                            l.left += stepX;
                            if (stepX < 0 && l.left < destinationX
                                    || stepX > 0 && l.left > destinationX) {
                                l.left = destinationX;
                            }
                            i += 7;
                        }
                    }
                    // Frames are 20 ms apart unless a stop was requested.
                    if (!this.stopRequested) {
                        try {
                            sleep(20);
                        } catch (final InterruptedException exc) {
                            Thread.yield();
                        }
                    }
                    this.canvas.repaint();
                }
                // When all slides end, the visible range is recalculated for the new layout.
                DashboardCanvas.layoutGridOf(this.canvas);
            } catch (Throwable th) {
                Agent.doLogException(th, 1090);
            }
        }
    }
}
