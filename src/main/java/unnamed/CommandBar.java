package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/* Draws soft key labels and a pop-up command menu on a Canvas.
   While the menu is open, key and pointer events passed to
   handleKey and handlePointer are used to navigate it; otherwise
   the listener set via setCommandListener receives the commands. */
public class CommandBar {
    /* Key codes used to open the menu and fire the left command. */
    private static int leftKey = -6;
    private static int rightKey = -7;
    private static int fireKey = -8;
    private static int cancelKey = -11;

    /* define how to draw soft keys */
    public static int padding = 5; // around softkey
    public static int spacing = 2; // extra height added to rows
    public static int leftMargin = 2;
    public static int rightMargin = 5;
    public static int maxBarHeight = 40;

    public int bottomInset = -1; // computed from the font height when left at -1

    private static boolean menuOnLeft = true;
    private static boolean enabled = true;

    public static boolean useImages = true;
    public static String cancelLabel = "Cancel";
    public String menuLabel = "Menu";
    public boolean showSoftKeys = true;
    public boolean menuOpen = false;

    /* semi-private variables used for drawing */
    public Vector items = new Vector(1); // of CommandItem

    public Canvas canvas = null;

    public CommandListener listener;

    // colors used in the software render
    public int backgroundColor = 0x646464;
    public int itemTextColor = 0xFFFFFF;
    public int itemHighlightColor = 0x000000;
    public int itemArrowColor = 0xFFFFFF;

    // alpha value, not a colour
    public int shadowAlpha = 0xE5;

    public int softKeyWidth = 0;
    public int barHeight = 0;
    public Image background = null;
    public String currentLabel = null;
    public int selectedIndex = 0;
    public Font font = null;
    public int rowHeight = 0;
    public CommandBar openSubMenu = null;
    public CommandItem parentItem = null;
    public CommandItem leftCommand = null;
    public int menuWidth, menuHeight, menuX, menuTop, rightLabelX, rightLabelY, rightLabelWidth;
    public int shownTop; // top of this menu as last drawn, a sub menu included
    public String hintText = null;
    public Image menuBackground = null;

    public CommandBar(Canvas canvas) {
	this.canvas = canvas;

	font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	rowHeight = font.getHeight() + spacing;
	barHeight = font.getHeight() + padding + spacing;
	if (barHeight > maxBarHeight) barHeight = maxBarHeight;

	if (hintText != null) {
	    rightLabelWidth = font.stringWidth(hintText) + 10;
	    rightLabelX = this.canvas.getWidth() - 10 - rightLabelWidth;
	}
	rightLabelY = this.canvas.getHeight() - rowHeight - 4;
    }

    public void dispose() {
	items.removeAllElements();
	canvas = null;
	listener = null;
	background = null;
    }

    /** Duplicates the method Canvas.addCommand()
	@see javax.microedition.lcdui.Canvas#addCommand
    */
    public void addCommand(CommandItem item) {
	item.textColor = itemTextColor;
	item.highlightColor = itemHighlightColor;
	item.arrowColor = itemArrowColor;

	// Only the first priority-1 item becomes the soft key command. Later ones go into the menu.
	if (leftCommand == null && item.getPriority() == 1) {
	    setLeftCommand(item);
	} else {
	    items.addElement(item);
	}
    }

    /** Duplicates the method Canvas.removeCommand()
	@see javax.microedition.lcdui.Canvas#removeCommand
    */
    public void removeCommand(CommandItem item) {
	if (item == leftCommand) {
	    leftCommand = null;
	    // Clearing the label leaves the opposite soft key blank.
	    currentLabel = null;
	} else {
	    items.removeElement(item);
	}
    }

    /** Sets the command shown on the soft key opposite the menu.
	A previously set command is moved into the menu items.
    */
    public void setLeftCommand(CommandItem item_) {
	 if (leftCommand != null) {
	     // The previous command is appended to the end of the menu.
	     items.addElement(leftCommand); // add old one back into list regular items
	 }
	 leftCommand = item_;
	 currentLabel = leftCommand.getLabel();
    }

    /** Duplicates the method Canvas.setCommandListener()
	@see javax.microedition.lcdui.Canvas#setCommandListener
    */
    public void setCommandListener(CommandListener listener_) {
	// When disabled, the listener goes to the canvas's native command handling.
	if (enabled) {
	    listener = listener_;
	} else {
	    canvas.setCommandListener(listener_);
	}
    }

    /** Call this in the Canvas's paint(Graphics) with the canvas's Graphics
	object argument.
	@see javax.microedition.lcdui.Canvas#paint
    */
    public void paint(Graphics g) {
	if (enabled) {
            drawMenu(g, 0, 0, -1);
	}
    }

    public void drawSoftKey(Graphics g, String label, int color, int style) {
	if (label == null) return;
	if (label.equals("")) return;

	// On a 240 pixel wide canvas this is 120 - 19 - 2 - 5 - 5 = 89 pixels.
	int maxWidth = (canvas.getWidth() >> 1) - 19 - leftMargin - rightMargin - padding;
	int labelWidth = font.stringWidth(label);
	int textAnchor;
	int region_x = 0;
	int x = 0, y = canvas.getHeight() - barHeight;

	if (labelWidth > maxWidth) {
	    String tmp = label;
	    int strIdx = label.length() - 1;
	    // Each pass drops the last character until the text fits, and the "." is appended
	    // afterwards.
	    while (font.stringWidth(tmp) > maxWidth) {
		tmp = label.substring(0, strIdx--);
	    }
	    label = tmp + "."; // to indicate overflow
	    labelWidth = font.stringWidth(label);
	}

	// This is overwritten on every call, so after drawMenu it holds the width of the right soft
	// key, which is drawn last. handlePointer uses it as the tap width for both sides.
	softKeyWidth = labelWidth + padding + rightMargin;
	int backgroundWidth = labelWidth + padding + rightMargin;
	
	if ((style & Graphics.RIGHT) != 0) {
	    textAnchor = Graphics.TOP | Graphics.RIGHT;
	    region_x = canvas.getWidth() - softKeyWidth;
	    // This relies on background having been created by drawMenu, so drawSoftKey must not run
	    // before the first drawMenu.
	    g.drawRegion(background, 0, 0, backgroundWidth, barHeight, Sprite.TRANS_NONE, region_x, y, Graphics.TOP | Graphics.LEFT);
	    x = canvas.getWidth() - padding;
	} else {
	    textAnchor = Graphics.TOP | Graphics.LEFT;
	    // The left key takes the right end of the half-width background, so its rounded corners
	    // face the screen centre. The right key takes the left end.
	    region_x = background.getWidth() - backgroundWidth;
	    x = padding;
	    g.drawRegion(background, region_x, 0, backgroundWidth, barHeight, Sprite.TRANS_NONE, 0, y, Graphics.TOP | Graphics.LEFT);
	}

	g.setColor(color);
	g.drawString(label, x, y + padding, textAnchor);
    }

    public void drawMenu(Graphics g, int depth /* of the menu */, int offset, int top) {
	if (background == null) background = createRoundedImage(canvas.getWidth() >> 1, barHeight + padding);

	menuX = offset;

	g.setFont(font);

	// For a 14 pixel font this is 14 + 5 + 2 = 21.
	if (bottomInset == -1) bottomInset = font.getHeight() + padding + spacing;

	// get labels
	String leftLabel = (items.size() == 0) ? null
	    : (items.size() == 1 && parentItem == null) ? ((CommandItem)items.elementAt(0)).getLabel() : menuLabel;
	if (leftLabel == null) menuOpen = false; // no items
	String rightLabel = (menuOpen) ? cancelLabel : currentLabel;
	// The labels are swapped when the menu key is on the right.
	if (!menuOnLeft) {
	    String tmp = leftLabel;
	    leftLabel = rightLabel;
	    rightLabel = tmp;
	}

	if (showSoftKeys) {
	    drawSoftKey(g, leftLabel, itemTextColor, Graphics.TOP | Graphics.LEFT);
	    drawSoftKey(g, rightLabel, itemTextColor, Graphics.TOP | Graphics.RIGHT);
	}

	if (menuOpen) {
	    // Adds 2 pixels above and below the rows. For example, 3 rows of 16 pixels give 52.
	    menuHeight = items.size() * rowHeight + 4;

	    //see if we can use existing
	    if (useImages && (menuBackground == null || menuBackground.getHeight() != menuHeight)) {
		menuBackground = createRoundedImage(menuWidth, menuHeight);
	    }

	    // Each nested level sits 4 pixels higher than its parent.
	    int y = canvas.getHeight() - 1 - menuHeight - depth * 4 - bottomInset;
	    if (menuOnLeft) {
		offset = menuX;
		if (offset + menuWidth > canvas.getWidth()) {
		    offset = canvas.getWidth() - menuWidth;
		    menuX = offset; // update the member value
		}
	    } else {
		offset = canvas.getWidth() - 1 - menuWidth - (depth * 3) - menuX;
		if (offset < 0) offset = 0;
	    }
	    // A sub menu moves up to line up with the row that opened it.
	    if (top != -1 && top < y) y = top;
	    top -= 20;
	    if (depth == 0) menuTop = y; // used to dismiss menu if the user clicks below
	    shownTop = y;

	    //paint everything
	    int margin = 0;

	    g.setColor(backgroundColor);

	    if (useImages) {
		g.drawImage(menuBackground, offset, y, Graphics.TOP|Graphics.LEFT);
	    } else {
		g.fillRoundRect(offset, y, menuWidth, menuHeight, 2, 2);
	    }

	    g.setColor(0xFFFFFF);

	    y += 2;
	    int topParent = -1;
	    for (int i = 0; i < items.size(); i++) {
		CommandItem item = (CommandItem)items.elementAt(i);
		item.paint(g, selectedIndex == i, offset, y, menuWidth);
		// This records the y of the row whose subMenu is the open sub menu, for use as that sub
		// menu's top.
		if (openSubMenu == item.subMenu) topParent = y;
		y += rowHeight;
	    }

	    if (openSubMenu != null) {
		// The sub menu is offset by this menu's width, so it sits beside it.
		openSubMenu.drawMenu(g, depth + 1, menuWidth, topParent);
	    }
	} else if (hintText != null) {
	    // hintText is set after construction, so its box is measured here
	    rightLabelWidth = font.stringWidth(hintText) + 10;
	    rightLabelX = canvas.getWidth() - 10 - rightLabelWidth;
	    g.setColor(0xF0F0F0);
	    g.fillRoundRect(rightLabelX, rightLabelY, rightLabelWidth, rowHeight, 4, 4);
	    g.setColor(0);
	    g.drawString(hintText, rightLabelX + 4, rightLabelY + 1, Graphics.TOP|Graphics.LEFT);
	    g.setColor(0x808080);
	    g.drawRoundRect(rightLabelX, rightLabelY, rightLabelWidth, rowHeight, 4, 4);
 	}
 	
    }

    private void openMenu() {
	if (items.size() == 0) return;

	// A single item with no parentItem is fired directly rather than shown in a menu. This only
	// happens when the item has no subMenu.
	if (items.size() == 1 && parentItem == null) {
            CommandItem item = (CommandItem)items.elementAt(0);
    	    // activate option straight away
	    if (listener != null && item.subMenu == null) {
		listener.commandAction((Command)items.elementAt(0), canvas);
	    }
    	} else {
	    menuOpen = true;
	    // Commands removed while the menu was closed may leave the last selection past the end.
	    if (selectedIndex >= items.size()) selectedIndex = items.size() - 1;

	    // menuWidth only grows. Each item gets 8 pixels of extra width, capped at the canvas
	    // width.
	    for (int i = 0; i < items.size(); i++) {
		int width = ((CommandItem)items.elementAt(i)).measureWidth() + 8;
		if (width > canvas.getWidth()) width = canvas.getWidth();
		if (menuWidth < width) menuWidth = width;
	    }

	    canvas.repaint();
	}
    }

    public boolean handlePointer(int x, int y) {
	if (!enabled) return false;

	if (menuOpen) {
	    // This local menuTop is where the menu was drawn (a sub menu sits by the row that opened
	    // it) and shadows the field. this.menuTop, set while drawing, is read further down.
	    int menuBottom = shownTop + menuHeight;
	    int menuTop = shownTop;

	    // The open sub menu sees the event first. If it consumes the event, this menu closes as
	    // well.
	    if (openSubMenu != null && openSubMenu.handlePointer(x, y)) {
		menuOpen = false;
		openSubMenu = null;
		return true;
	    }

	    // Mirrors x so the same bounds test works when the menu is drawn from the right edge.
	    if (!menuOnLeft) x = canvas.getWidth() - x;

	    if (x <= menuX || x >= menuX + menuWidth || y <= menuTop || y >= menuBottom) {
		menuOpen = false;
		openSubMenu = null;
		canvas.repaint(); // removed part or all of the menu
		// A tap that closes the menu but lands left of it and below its top is passed back to the
		// caller.
		if (x > 0 && x < menuX && y > this.menuTop) {
		    // let the caller handle the press
		    return false;
		}
		return true;
	    }

	    for (int i = 0; i < items.size(); i++) {
		CommandItem item = (CommandItem)items.elementAt(i);
		// Row i is hit when y is at or above menuTop + (i + 1) * rowHeight.
		menuTop += rowHeight;
		if (menuTop >= y) {
		    // activate item:
		    selectedIndex = i;
		    activateSelected(true);
		    return true;
		}
	    }

	} else {
	    // Presses below rightLabelY count as soft key presses.
	    if (y > rightLabelY) {
		if (x < softKeyWidth) {
		    if (menuOnLeft) {
			openMenu();
			return menuOpen;

		    } else if (leftCommand != null && listener != null) {
			listener.commandAction(leftCommand, canvas);
			return true;
		    }
		    
		} else if (x > canvas.getWidth() - softKeyWidth) {
		    if (!menuOnLeft) {
			openMenu();
			return menuOpen;

		    } else if (leftCommand != null && listener != null) {
			listener.commandAction(leftCommand, canvas);
			return true;
		    }
		}
	    }
	}

	return false;
    }

    private void activateSelected(boolean close) {
	CommandItem item = (CommandItem)items.elementAt(selectedIndex);
	if (item.subMenu != null) {
	    // An item with a subMenu opens that sub menu and never fires its own command. The listener
	    // is handed down so the sub menu can fire.
	    close = false;
	    openSubMenu = item.subMenu;
	    openSubMenu.listener = listener;
	    openSubMenu.openMenu();
	    //and don't close this one
    	}
        if (close) {
            if (listener != null) listener.commandAction(item, canvas);
	    menuOpen = false;
	}
    }

    /**
     * These fields are static, so the new codes apply to every CommandBar.
     */
    public static final void setKeyCodes(int left, int right, int cancel, int fire) {
	leftKey = left;
	rightKey = right;
	cancelKey = cancel;
	fireKey = fire;
    }

    public boolean handleKey(int key, int game) {
	if (!enabled) return false;
	if (menuOpen) {
	    if (openSubMenu != null) {
		openSubMenu.handleKey(key, game);

		// A FIRE that closed the sub menu has fired its command, so this menu closes too.
		if (openSubMenu != null && !openSubMenu.menuOpen) {
		    openSubMenu = null;
		    if (game == Canvas.FIRE) menuOpen = false;
		}
		return true;
	    }

	    switch (game) {
	    case Canvas.UP:
		// Adding size keeps the left operand non-negative, because Java's % keeps the sign. With 3
		// items, index 0 wraps to 2. The menu only opens with at least one item.
		selectedIndex = (selectedIndex - 1 + items.size()) % items.size();
		canvas.repaint();
		break;

	    case Canvas.DOWN:
		// With 3 items, index 2 wraps to 0.
		selectedIndex = (selectedIndex + 1 + items.size()) % items.size();
		canvas.repaint();
		break;

	    case Canvas.FIRE:
		activateSelected(true);
		canvas.repaint();
		break;

	    case Canvas.RIGHT:
		activateSelected(false); // opens a sub menu without firing the command
		canvas.repaint();
		break;

	    case Canvas.LEFT: // cancel
		menuOpen = false;
		canvas.repaint();
		break;
	    }
	    if (game == fireKey || game == leftKey || game == rightKey || game == cancelKey) {
		menuOpen = false;
		canvas.repaint();
	    }
	    return true;
	} else {
	    if (game == leftKey) {
		if (menuOnLeft) {
		    openMenu(); //onscreen menu
		} else {
		    if (leftCommand != null && listener != null) listener.commandAction(leftCommand, canvas);
		}
	    } else if (game == rightKey) {
		if (!menuOnLeft) {
		    openMenu(); //onscreen menu
		} else {
		    if (leftCommand != null && listener != null) listener.commandAction(leftCommand, canvas);
		}
		return true;
	    }
	}
	return false;
    }

    public Image createRoundedImage(int width, int height) {
	// The image is filled black first so the corners outside the rounded rectangle turn fully
	// transparent in applyAlphaMask. A backgroundColor of 0x000000 would therefore make the whole
	// image transparent.
	Image img = Image.createImage(width, height);
	Graphics g = img.getGraphics();
	g.setColor(0x000000);
	g.fillRect(0, 0, width, height);

	g.setColor(backgroundColor);
	g.fillRoundRect(0, 0, width, height, 4, 4);
	int[] mask = new int[width * height];
	img.getRGB(mask, 0, width, 0, 0, width, height);
	applyAlphaMask(mask, shadowAlpha, 0, 0xFFFFFF);
	img = Image.createRGBImage(mask, width, height, true);
	return img;
    }

    public void applyAlphaMask(int[] colorArray, int alpha, int rejectColor, int fullColor) {
        final int size = colorArray.length;
        int color = 0;
        for (int i = 0; i< size; i++) {
            color = colorArray[i] & 0x00FFFFFF;
            int pixelAlpha = 0;
            if (color == rejectColor) {
                pixelAlpha = 0;
            } else if (color == fullColor) {
                pixelAlpha = 255;
            } else if (alpha > 0) {
		// other colours take the given alpha, or stay transparent if none is given
		pixelAlpha = alpha;
            }
            // The colour was masked to 24 bits, so adding the shifted alpha fills only the top
            // byte. For example, 0x646464 with alpha 0xE5 gives 0xE5646464.
            colorArray[i] = color + (pixelAlpha << 24);
        }
    }
}
