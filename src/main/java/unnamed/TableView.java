/*
 * A grid widget inside a focus group whose cells hold wrapped text, images or child elements.
 * Columns, rows and single cells can override size, color, alignment and font. Scripts drive it
 * through lookup commands such as setCell and setCellImage. The cell arrays are created lazily on
 * the first lookup, key press or paint from the cols, rows and size attributes applied so far, so
 * those attributes must come first. Image cells load through ImageCache: the table listens on each
 * entry, records the waiting coordinates in imageCells and fills them in loadFinished.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TableView 
	extends FocusGroup 
	implements StatsListener 
{
	public int columns, rows;
	/**
	 * Default column width and row height in pixels; -1 until they are set or derived from the
	 * table size in resetCells.
	 */
	public int colWidth, rowHeight;
	public boolean selectableCells;
	
	/**
	 * A -1 entry means the column or row uses colWidth or rowHeight.
	 */
	public int[] colWidths;
	public int[] rowHeights;
	
	/**
	 * Indexed [col][row]; each entry is null, a String[] of wrapped lines, an Image or a
	 * UiElement, and paint draws each kind differently.
	 */
	public Object[][] cells;
	// Text as set, before wrapping, returned by getCell
	public String[][] cellTexts;
	
	// Personal alignment
	public int[][] cellAligns;
	
	// Personal colors
	public int[][] cellColors;
	
	// Personal fonts
	public Font[][] cellFonts;
	
	public Image[][] cellImages;
	
	// Cells waiting for an image, by cache entry: a flat "col,row,..." list. Kept per table, as
	// another table may wait on the same entry.
	public Hashtable imageCells = new Hashtable();
	
	/**
	 * Default alignment for cells whose cellAligns entry is -1.
	 */
	public int align;
	public Font font;
	
	/**
	 * Cell moved by the arrow keys and reported by FIRE.
	 */
	public int selectedCol, selectedRow;
	
	public TableView() 
	{
		columns = 1;
		rows = 1;
		
		colWidth = -1;
		rowHeight = -1;
		width = -1;
		height = -1;
		
		color = 0xe0e0e0;
		
		selectableCells = false;
		
		colWidths = null;
		rowHeights = null;
		
		cells = null;
		cellAligns = null;
		cellColors = null;
		cellFonts = null;
		cellImages = null;
		
		align = Graphics.LEFT | Graphics.TOP;
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		
		selectedCol = 0;
		selectedRow = 0;
	}
	
	/**
	 * Allocates every cell array at [columns][rows], sets all per-column, per-row and per-cell
	 * overrides to -1 or null, and derives any missing table or cell size from the other. For
	 * example, cols 3 with colsWidth 40 and no width gives width 120, and width 120 with no
	 * colsWidth gives colWidth 40.
	 */
	public void resetCells() 
	{
		cells = new Object[columns][rows];
		cellTexts = new String[columns][rows];
		cellAligns = new int[columns][rows];
		cellColors = new int[columns][rows];
		cellFonts = new Font[columns][rows];
		
		colWidths = new int[columns];
		rowHeights = new int[rows];
		
		for (int row = 0; row < rows; row++) 
		{
			rowHeights[row] = -1;
			
			for (int col = 0; col < columns; col++) 
			{
				if (row == 0)
					colWidths[col] = -1;
				
				cells[col][row] = null;
				
				cellAligns[col][row] = -1;
				cellColors[col][row] = -1;
				cellFonts[col][row] = null;
			}
		}
		
		// Resize the table if width or height were not specified
		if (width == -1)
			applyAttribute("width", new Integer(colWidth * columns));
		
		if (height == -1)
			applyAttribute("height", new Integer(rowHeight * rows));
		
		// This runs after the width step, so an explicit width splits evenly; integer division
		// drops the remainder, so 100 over 3 columns gives 33.
		if (colWidth == -1)
			colWidth = width / columns;
		
		if (rowHeight == -1)
			rowHeight = height / rows;
	}
	
	/**
	 * Matches words by substring search, so "bold italic" sets both flags, and text that contains
	 * none of the words gives plain.
	 */
	private static final int parseFontStyle(final String styleName) 
	{
		int style = Font.STYLE_PLAIN;
		
		if (styleName.indexOf("italic") != -1)
			style |= Font.STYLE_ITALIC;
		
		if (styleName.indexOf("underline") != -1)
			style |= Font.STYLE_UNDERLINED;
		
		if (styleName.indexOf("bold") != -1)
			style |= Font.STYLE_BOLD;
		
		return style;
	}
	
	/**
	 * Keeps the base font's style and size unless a non-empty replacement is given, and the face
	 * is always proportional. Any new style is worked out first and passed to TextWidget.sizeCode.
	 */
	private static Font deriveFont(Font font, final Object styleValue, final Object sizeValue) 
	{
		int style = font.getStyle();
		int size = font.getSize();
		
		if (styleValue != null && !"".equals(styleValue)) 
		{
			style = parseFontStyle((String)styleValue);
		}
		
		if (sizeValue != null && !"".equals(sizeValue)) 
		{
			size = TextWidget.sizeCode(style, sizeValue);
		}
		
		return Font.getFont(Font.FACE_PROPORTIONAL, style, size);
	}
	
	/**
	 * Derives from the cell's own font, or from the table font when the cell has none, so separate
	 * calls add up: a size change after a style change keeps the style. A text cell is re-wrapped
	 * from its original text in cellTexts, using the cell's effective width and height.
	 */
	private void setCellFont(final int col, final int row, final Object styleValue, final Object sizeValue)
	{
		// Change font
		final Font cellFont = cellFonts[col][row];
		cellFonts[col][row] = deriveFont(cellFont != null ? cellFont : font, styleValue, sizeValue);
		
		// Recompute cell text wrapping
		final Font resolved = cellFonts[col][row];
		final Object cell = cells[col][row];
		if (cell != null && (cell instanceof String[])) 
		{
			cells[col][row] = TextWidget.wrapText(cellTexts[col][row], 
				(colWidths[col] == -1) ? colWidth : colWidths[col], 
				(rowHeights[row] == -1) ? rowHeight : rowHeights[row], 
				resolved != null ? resolved : font);
		}
	}
	
	/**
	 * lookup, onKey and paint all call this first. Once the arrays exist, later cols or rows
	 * attributes do not resize them.
	 */
	private void ensureCells() 
	{
		if (cells == null)
			resetCells();
	}
	
	// StatsListener implementation (for cell image loading)
	public void loadFinished(ImageCache stats) 
	{
		// Undoes the pendingLoads increment from setCellImage and stops listening, so a later
		// setCellImage for the same entry registers and counts again.
		context.pendingLoads--;
		stats.removeListener(this);
		Image image = stats.getImage();
		
		// When no image was loaded, the waiting coordinates stay in imageCells.
		if (image != null) 
		{
			Vector vector = null;
			synchronized (imageCells) 
			{
				// The list is flat col,row pairs, e.g. "0,1,2,3" fills cells (0,1) and (2,3) with
				// the same image.
				vector = UiHelper.split((String)imageCells.get(stats), ",");
				// Removed so that later setCellImage calls start a new coordinate list.
				imageCells.remove(stats);
			}
			
			final int size = vector.size();
			
			for (int index = 0; index < size; index += 2) 
			{
				int col = Integer.parseInt((String)vector.elementAt(index));
				int row = Integer.parseInt((String)vector.elementAt(index + 1));
				
				Image oldImage = null;
				if (cells[col][row] != null && (cells[col][row] instanceof Image))
					oldImage = (Image)cells[col][row];
				
				cells[col][row] = image;
				
				// The replaced image is released only after the new one is stored, and oldImage is
				// null when the cell held no image.
				ImageCache.releaseImage(oldImage);
			}
		}
	}
	
	/**
	 * Records grid and font settings, then passes every attribute on to the superclass, recognized
	 * or not. cols, rows, colsWidth and rowsHeight take effect only if applied before the cell
	 * arrays are first allocated.
	 */
	public boolean applyAttribute(final String name, final Object value) 
	{
		if (name.equals("cols")) 
		{
			columns = toInt(value);
		} 
		else if (name.equals("rows")) 
		{
			rows = toInt(value);
		} 
		else if (name.equals("colsWidth"))
		{
			colWidth = toInt(value);
		}
		else if (name.equals("rowsHeight"))
		{
			rowHeight = toInt(value);
		}
		else if (name.equals("selectableCells"))
		{
			selectableCells = toBoolean(value);
		}
		else if (name.equals("align")) 
		{
			align = parseAlignment((String)value);
		} 
		else if (name.equals("size")) 
		{
			// size and style each re-derive the table font, combining the new value with the other
			// attribute read back through readAttribute.
			font = deriveFont(font, readAttribute("style"), value);
		} 
		else if (name.equals("style")) 
		{
			font = deriveFont(font, value, readAttribute("size"));
		}
		
		return super.applyAttribute(name, value);
	}
	
	public Object lookup(final String name, final Vector vector) 
	{
		// Make sure cell array is initialized
		ensureCells();
		
		// Arguments: col, row, value. A string is wrapped here using the cell's current size and
		// font, and again by setCellFont (also from the column and row properties). setColWidth and
		// setRowHeight do not re-wrap it.
		if (name.equals("setCell")) 
		{
			// Arguments come as Integer objects. col and row are not range-checked, so an index
			// outside the grid throws ArrayIndexOutOfBoundsException.
			final int col = ((Integer)vector.elementAt(0)).intValue();
			final int row = ((Integer)vector.elementAt(1)).intValue();
			
			// Deallocate previous cell object
			if (cells[col][row] != null && (cells[col][row] instanceof Image))
				ImageCache.releaseImage((Image)cells[col][row]);			
			
			Object value = vector.elementAt(2);
			
			if (value instanceof String) 
			{
				// An empty string clears the cell instead of storing empty text; cellTexts keeps
				// whatever text it held before.
				if ("".equals(value)) 
				{
					value = null;
				} 
				else 
				{
					cellTexts[col][row] = (String)value;
					value = TextWidget.wrapText((String)value, 
						(colWidths[col] == -1) ? colWidth : colWidths[col], 
						(rowHeights[row] == -1) ? rowHeight : rowHeights[row], 
						(cellFonts[col][row] != null) ? cellFonts[col][row] : font);
				}
			}
			else if (value instanceof UiElement)
			{
				// Child elements are painted by the cell loop, at the cell position.
				((UiElement)value).parent = this;
				((UiElement)value).context = context;
			}
			
			// A non-string value, including null, is stored as it is.
			cells[col][row] = value;
			return null;
		} 
		else if (name.equals("setCellImage")) 
		{
			final int col = ((Integer)vector.elementAt(0)).intValue();
			final int row = ((Integer)vector.elementAt(1)).intValue();
			
			String url = (String)vector.elementAt(2);
			
			if (url != null && !"".equals(url)) 
			{
				// Record the cell coordinates for the image entry so they get filled once it is loaded
				final ImageCache entry = ImageCache.get(resolveUrl(url), false);
				synchronized (imageCells) 
				{
					// When other cells already wait on this entry, the coordinates are appended to
					// its list.
					if (imageCells.get(entry) != null) 
						imageCells.put(entry, (String)imageCells.get(entry) + "," + col + "," + row);
					else
						imageCells.put(entry, col + "," + row);
				}
				
				// Counted only when the table is not yet listening, matching the single decrement in
				// loadFinished, which also comes at once for an entry that is already loaded.
				if (!entry.listeners.contains(this))
					context.pendingLoads++;
				entry.addListener(this);
			} 
			else 
			{
				// A null or empty URL clears the cell and releases any image it held.
				if (cells[col][row] != null && (cells[col][row] instanceof Image)) 
				{
					ImageCache.releaseImage((Image)cells[col][row]);
				}
				cells[col][row] = null;
			}
			return null;
		} 
		else if (name.equals("getCell")) 
		{
			int col = ((Integer)vector.elementAt(0)).intValue();
			int row = ((Integer)vector.elementAt(1)).intValue();
			
			// A text cell returns its original unwrapped text, an empty cell returns an empty
			// string, and an image or element is returned as stored.
			final Object cell = cells[col][row];
			
			return (cell instanceof String[]) ? cellTexts[col][row] : ((cell != null) ? cell: "");
		} 
		else if (name.equals("setCellColor")) 
		{
			int col = ((Integer)vector.elementAt(0)).intValue();
			int row = ((Integer)vector.elementAt(1)).intValue();
			String colorName = (String)vector.elementAt(2);
			// paint falls back to the table color when a cell color is -1.
			cellColors[col][row] = UiHelper.parseColor(colorName);
			return null;
		} 
		else if (name.equals("setCellAlign")) 
		{
			int col = ((Integer)vector.elementAt(0)).intValue();
			int row = ((Integer)vector.elementAt(1)).intValue();
			String alignName = (String)vector.elementAt(2);
			// The string "-1" returns the cell to the table's default alignment.
			cellAligns[col][row] = "-1".equals(alignName) ? -1 : parseAlignment(alignName);
			return null;
		}
		else if (name.equals("setCellFontSize")) 
		{
			setCellFont(
				((Integer)vector.elementAt(0)).intValue(), 
				((Integer)vector.elementAt(1)).intValue(), 
				null, vector.elementAt(2));
			return null;
		}
		else if (name.equals("setCellFontStyle")) 
		{
			setCellFont(
				((Integer)vector.elementAt(0)).intValue(), 
				((Integer)vector.elementAt(1)).intValue(), 
				vector.elementAt(2), null);
			return null;
		}
		else if (name.equals("setColProperties")) 
		{
			// Arguments: col, width, color, align, font style and font size. A width of -1 fixes
			// the column at the current colWidth value rather than leaving it to follow colWidth.
			// Color and alignment overwrite every cell in the column, per-cell settings included.
			// Each cell's font is re-derived, which re-wraps text cells.
			int col = ((Integer)vector.elementAt(0)).intValue();
			int widthValue = ((Integer)vector.elementAt(1)).intValue();
			colWidths[col] = (widthValue == -1) ? colWidth : widthValue;
			int color = UiHelper.parseColor((String)vector.elementAt(2));
			String alignName = (String)vector.elementAt(3);
			int alignValue = "-1".equals(alignName) ? -1 : parseAlignment(alignName);
			
			for (int row = 0; row < rows; row++) 
			{
				cellColors[col][row] = color;
				cellAligns[col][row] = alignValue;
				
				setCellFont(col, row, vector.elementAt(4), vector.elementAt(5));
			}
			return null;
		}
		else if (name.equals("setRowProperties")) 
		{
			// Works like setColProperties, but for one row: the arguments are row, height, color,
			// align, font style and font size.
			int row = ((Integer)vector.elementAt(0)).intValue();
			int heightValue = ((Integer)vector.elementAt(1)).intValue();
			rowHeights[row] = (heightValue == -1) ? rowHeight : heightValue;
			int color = UiHelper.parseColor((String)vector.elementAt(2));
			String alignName = (String)vector.elementAt(3);
			int alignValue = "-1".equals(alignName) ? -1 : parseAlignment(alignName);
			
			for (int col = 0; col < columns; col++) 
			{
				cellColors[col][row] = color;
				cellAligns[col][row] = alignValue;
				
				setCellFont(col, row, vector.elementAt(4), vector.elementAt(5));
			}
			return null;
		}
		else if (name.equals("setColContent")) 
		{
			return null;
		}
		else if (name.equals("setRowContent")) 
		{
			return null;
		}
		else if (name.equals("setColImage")) 
		{
			return null;
		}
		else if (name.equals("setRowImage")) 
		{
			return null;
		}
		
		else if (name.equals("setRowHeight")) 
		{
			// Stores the height as given, so -1 makes the row follow rowHeight again.
			int row = ((Integer)vector.elementAt(0)).intValue();
			int heightValue = ((Integer)vector.elementAt(1)).intValue();
			rowHeights[row] = heightValue;
			return null;
		}
		else if (name.equals("setColWidth")) 
		{
			int col = ((Integer)vector.elementAt(0)).intValue();
			int widthValue = ((Integer)vector.elementAt(1)).intValue();
			colWidths[col] = widthValue;
			return null;
		}
		// Names not handled here go to the superclass.
		return super.lookup(name, vector);
	}
	
	public void onKey(int key) 
	{
		Vector vector;
		
		// Make sure cell array is initialized
		ensureCells();
		
		// The arrow keys move the selection. Past an edge, it wraps to the opposite side and hands
		// focus to the parent, passing true for vertical moves and false for horizontal ones. For
		// example, moving down from the last row resets to row 0 and calls moveFocus(+1, true).
		int action = UiHelper.mapKeyCode(key);
		
		switch (action) 
		{
			case Canvas.DOWN: 
			{
				selectedRow++;
				
				if (selectedRow >= rows)  
				{
					selectedRow = 0;
					parent.moveFocus(+1, true);
				}
			} 
			break;
			
			case Canvas.UP: 
			{
				selectedRow--;
				
				if (selectedRow < 0) 
				{
					selectedRow = rows - 1;
					parent.moveFocus(-1, true);
				}
			} 
			break;
			
			case Canvas.RIGHT: 
			{
				selectedCol++;
				
				if (selectedCol >= columns) 
				{
					selectedCol = 0;
					parent.moveFocus(+1, false);
				}
			} 
			break;
			
			case Canvas.LEFT: 
			{
				selectedCol--;
				
				if (selectedCol < 0) 
				{
					selectedCol = columns - 1;
					parent.moveFocus(-1, false);
				}
			} 
			break;
			
			case Canvas.FIRE: 
			{
				// Passes the selected column and row to the script function onCellSelected; any
				// failure is only logged.
				vector = new Vector();
				vector.addElement(new Integer(selectedCol));
				vector.addElement(new Integer(selectedRow));
				
				try 
				{
					context.scripts.callFunction("onCellSelected", vector);
				} 
				catch (Exception e) 
				{
					UiHelper.logError("Could not launch onCellSelected: " + e);
				}
			} 
			break;
		}
	}
	
	/**
	 * Called when focus enters the table. direction == -1 enters from the far end (last row or
	 * column), anything else from the first. proportional (a vertical move) chooses whether the row
	 * or the column is reset.
	 */
	public boolean handlesKey(int direction, boolean proportional) 
	{
		// Without selectableCells, this returns false and leaves the selection unchanged.
		if (!selectableCells)
			return false;
		
		if (proportional) 
		{
			if (direction == -1)
				selectedRow = rows - 1;
			else
				selectedRow = 0;
		} 
		else 
		{
			if (direction == -1)
				selectedCol = columns - 1;
			else
				selectedCol = 0;
		}
		
		selected = false;
		
		return true;
	}
	
	public void paint(Graphics graphics, int xOffset, int yOffset) 
	{
		if (!visible) 
			return;
		
		// Make sure cell array is initialized
		ensureCells();
		
		// The superclass paints first, so the cells are drawn over it.
		super.paint(graphics, xOffset, yOffset);
		
		// cellX and cellY add up the effective column widths and row heights as offsets from the
		// table's top-left corner.
		int cellY = 0;
		
		for (int row = 0; row < rows; row++) 
		{
			final int rowH = (rowHeights[row] == -1) ? rowHeight : rowHeights[row];
			
			int cellX = 0;
			
			for (int col = 0; col < columns; col++) 
			{
				final int colW = (colWidths[col] == -1) ? colWidth : colWidths[col];
				
				final Object cell = cells[col][row];
				
				// Focused cell
				if (parent.activeChild == this && col == selectedCol && row == selectedRow) 
				{
					// With a highlight background color, the selected cell is filled one pixel
					// beyond each edge. Otherwise a two-pixel outline is drawn in the
					// application's element color, or in the context highlight color when that is
					// -1.
					if (context.hilightBgColor != -1) 
					{
						graphics.setColor(context.hilightBgColor);
						
						graphics.fillRect(left + xOffset + cellX - 1, top + yOffset + cellY, colW + 2, rowH);
						graphics.fillRect(left + xOffset + cellX, top + yOffset + cellY - 1, colW, 1);
						graphics.fillRect(left + xOffset + cellX, top + yOffset + cellY + rowH, colW, 1);
					} 
					else 
					{
						graphics.setColor((context.app.elementHighlightColor != -1) ? context.app.elementHighlightColor : context.hilightColor);
						
						graphics.drawRect(left + xOffset + cellX - 1, top + yOffset + cellY - 1, colW + 1, rowH + 1);
						graphics.drawRect(left + xOffset + cellX - 2, top + yOffset + cellY - 2, colW + 3, rowH + 3);
					}
				}
				
				if (cell != null) 
				{
					int drawX = left + xOffset + cellX;
					int drawY = top + yOffset + cellY;
					
					int cellAlign = cellAligns[col][row];
					final int alignment = cellAlign != -1 ? cellAlign : align;
					
					// The anchor point moves with the alignment, so text and images anchored with
					// the same flags stay inside the cell; for example, HCENTER in a 60-pixel
					// column adds 30 to drawX. Child elements ignore the alignment and paint at
					// the cell's top-left.
					if ((alignment & Graphics.HCENTER) != 0) 
					{
						drawX += colW >> 1;
					} 
					else if ((alignment & Graphics.RIGHT) != 0) 
					{
						drawX += colW;
					}
					
					if ((alignment & Graphics.VCENTER) != 0) 
					{
						drawY += rowH >> 1;
					} 
					else if ((alignment & Graphics.BOTTOM) != 0) 
					{
						drawY += rowH;
					}
					
					if (cell instanceof String[]) 
					{
						// Text uses the cell color, or the table color when the cell color is -1.
						int cellColor = cellColors[col][row];
						int color = cellColor == -1 ? this.color : cellColor;
						
						Font cellFont = cellFonts[col][row];
						
						TextWidget.drawLines(
							graphics, cellFont == null ? font : cellFont, 
							(String[])cell, 
							drawX, drawY, color, -1, alignment
							);
					} 
					else if (cell instanceof Image) 
					{
						// The alignment flags are used directly as the drawImage anchor.
						graphics.drawImage((Image)cell, drawX, drawY, alignment);
					} 
					else if (cell instanceof UiElement) 
					{
						((UiElement)cells[col][row]).paint(graphics, left + xOffset + cellX, top + yOffset + cellY);
					}
				}
				
				cellX += colW;
			}
			
			cellY += rowH;
		}
	}
}
