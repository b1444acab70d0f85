/*
 * Paints a menu command as one row: a rounded highlight when focused, the label (shortened with
 * "..." when too wide), an optional boxed mnemonic character at the right edge and, when a
 * sub-menu bar is attached, a right-pointing triangle. measureWidth stores labelWidth, which paint
 * compares against the row width, so it must run before paint for truncation to apply. Until then
 * labelWidth is 0 and the full label is drawn. All text uses the one shared small proportional
 * font.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class CommandItem 
	extends Command
{
	public CommandBar subMenu;
	
	public static Font labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Pixel width of the label alone, set only by measureWidth.
	 */
	public int labelWidth;
	public char mnemonic;
	
	public int textColor;
	public int highlightColor;
	public int arrowColor;
	
	public CommandItem(String label, int type, int priority) {
		
		super(label, type, priority);
		
		subMenu = null;
		
		labelWidth = 0;
		mnemonic = 0;
		
		textColor = 0xffffff;
		highlightColor = 0;
		arrowColor = 0xffffff;
	}
	
	public void setMnemonic(char ch) 
	{
		mnemonic = ch;
	}
	
	/**
	 * Registers this item as the bar's parentItem. A non-null subMenu also makes paint draw the
	 * sub-menu arrow.
	 */
	public void setSubMenu(CommandBar commandBar) 
	{
		subMenu = commandBar;
		
		commandBar.parentItem = this;
	}
	
	public void paint(Graphics graphics, boolean focused, int xOffset, int yOffset, int width) 
	{
		graphics.setFont(labelFont);
		// The highlight is two pixels taller than the font, so text drawn at yOffset+1 sits inside
		// it.
		final int lineHeight = labelFont.getHeight()+2;
		
		// Draw highlight (when item is focused)
		if (focused) 
		{
			graphics.setColor(highlightColor);
			graphics.fillRoundRect(xOffset+3, yOffset, width-5, lineHeight, 4, 4);
		}
		
		// Draw commandName
		graphics.setColor(textColor);
		if (labelWidth > width) 
		{
			graphics.drawString(truncateLabel(this.getLabel(), width), xOffset + 4, yOffset + 1, Graphics.LEFT | Graphics.TOP);
		}
		else
		{
			graphics.drawString(this.getLabel(), xOffset + 4, yOffset + 1, Graphics.LEFT | Graphics.TOP);
		}
		
		// Draw key mnemonic
		if (mnemonic != 0) 
		{
			// The box is sized from "#" plus 4 pixels of padding, so it has the same width
			// whatever the mnemonic character is.
			final int boxW = labelFont.stringWidth("#") + 4, boxH = labelFont.getHeight();
			
			graphics.setColor(0xffffff);
			graphics.fillRoundRect(xOffset + width - boxW - 4, 
				yOffset+1, boxW, boxH, 4, 4);
			
			graphics.setColor(focused ? 0x000000 : 0x979797);
			graphics.drawRoundRect(xOffset + width - boxW - 4, 
				yOffset+1, boxW, boxH-1, 4, 4);
			
			graphics.setColor(0xb5b5b5);
			graphics.drawLine(
				xOffset + width - boxW - 3, yOffset + labelFont.getHeight() - 1, 
				xOffset + width - 5, yOffset + labelFont.getHeight() - 1);
			
			graphics.setColor(0xd7d7d7);
			graphics.drawLine(
				xOffset + width - boxW - 3, yOffset + labelFont.getHeight() - 2, 
				xOffset + width - 5, yOffset + labelFont.getHeight() - 2);
			
			graphics.setColor(0x000000);
			graphics.drawChar(mnemonic, 
				xOffset + width - boxW - 1, 
				yOffset + 2, 
				Graphics.LEFT | Graphics.TOP);
		}
		
		// Draw sub-menu triangle
		if (subMenu != null) 
		{
			graphics.setColor(this.arrowColor);
			
			// Centers the 8-pixel-tall arrow on the font height; for example, a 14-pixel font
			// gives arrowY = yOffset + 3.
			final int arrowY = yOffset + ((labelFont.getHeight() - 8) >> 1);
			
			graphics.fillTriangle(xOffset + width - 8, arrowY, 
				xOffset + width - 2, arrowY + 4, 
				xOffset + width - 8, arrowY + 8);
		}
	}
	
	public int measureWidth() 
	{
		labelWidth = labelFont.stringWidth(this.getLabel());
		
		int width = labelWidth;
		
		// Reserves room for the mnemonic box: 6 pixels plus the character's own width.
		if (mnemonic != 0)
			width += 6 + labelFont.charWidth(mnemonic);
		
		return width;
	}
	
	/**
	 * Returns the label unchanged when it is narrower than maxwidth. Otherwise it drops characters
	 * from the end, subtracting each one's width, until the rest fits in maxwidth minus the width
	 * of "...", and then appends "...". For example, a 50-pixel label, maxwidth 40 and a 9-pixel
	 * ellipsis trims the label to at most 31 pixels.
	 */
	public static String truncateLabel(final String label, final int maxwidth) 
	{
		final int len = label.length();
		int textWidth = measureText(label, 0, len);
		
		if (textWidth < maxwidth)
			return label;
		
		// A label no wider than 3 pixels that still does not fit is replaced by the ellipsis
		// alone.
		if (textWidth <= 3) 
			return "...";
		
		int newWidth = maxwidth - measureText("...", 0, 3);
		
		// Attempt to crop the label
		int newLength = len - 1;
		while (textWidth > newWidth) 
		{
			textWidth -= labelFont.charWidth(label.charAt(newLength));
			newLength--;
		}
		
		// Create the new label
		// newLength is the index of the last character kept.
		return new StringBuffer().append(label.substring(0, newLength + 1)).append("...").toString();
	}
	
	public static int measureText(String text, int start, int stop) 
	{
		// stop is passed to charsWidth as the character count, so with start 0 this measures the
		// first stop characters.
		return labelFont.charsWidth(text.toCharArray(), start, stop);
	}
}
