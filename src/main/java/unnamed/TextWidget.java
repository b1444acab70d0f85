/*
 * Text element that wraps lazily. Setting "data" stores the translated text and clears lines. The
 * first paint wraps the text to the width and then drops the text, and readAttribute("data")
 * rebuilds it from the lines. The font is either a MIDP font built from face, style and size, or a
 * BitmapFont loaded through ImageCache. Paint skips layout until that font has loaded, so wrapping
 * uses its metrics. A font change turns lines back into text so the next paint wraps again.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Shows text in a chosen font, size and style, wrapped to the width */
public class TextWidget extends UiElement {
	public BitmapFont customFont = null;
	public String[] lines = null;
	public String text = null;
	public Font font;
	/**
	 * As an int this is −1, the value drawLines treats as no shadow.
	 */
	public int shadowColor = 0xFFFFFFFF;
	public int size = Font.SIZE_SMALL;
	public int face = Font.FACE_PROPORTIONAL;
	public boolean italic = false,
	underline = false,
	bold = false;
	public int align = Graphics.TOP | Graphics.LEFT;
	public int offset = 0;
	public TextWidget() {
		// −1 means the width is taken from the parent at the first layout.
		width = height = -1;
		updateFont();
	}
	public int getTextHeight() {
		return (customFont != null && customFont.isLoaded()) ? customFont.getHeight() : font.getHeight();
	}
	public int getBaseline() {
		return (customFont != null && customFont.isLoaded()) ? customFont.getBaseline() : font.getBaselinePosition();
	}
	public int measureWidth(String s) {
		return (customFont != null && customFont.isLoaded()) ? customFont.getStringWidth(s) : font.stringWidth(s);
	}
	//  Builds the MIDP font from the current face, style and size.
	private void updateFont() {
		int mods = 0;
		if (italic)
			mods |= Font.STYLE_ITALIC;
		if (underline)
			mods |= Font.STYLE_UNDERLINED;
		if (bold)
			mods |= Font.STYLE_BOLD;
		font = Font.getFont(face, mods, size);
		
		// When lines are already built, they are joined back into text so the next paint wraps
		// with the new font.
		if (text == null && lines != null) {
			text = (String) readAttribute("data");
			lines = null;
		}
	}
	/**
	 * Picks the size whose proportional font height is closest to h. Ties keep the smaller size
	 * because the test is strict: with heights 12, 16 and 22 and h = 14, SMALL wins.
	 */
	private static final int fontSizeFor(int style, int h) {
		int bestDiff = Integer.MAX_VALUE, best = Font.SIZE_SMALL;
		int[] sizes = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };
		for (int i = 0; i < sizes.length; i += 1) {
			int diff = Math.abs(h - Font.getFont(Font.FACE_PROPORTIONAL, style, sizes[i]).getHeight());
			if (diff < bestDiff) {
				bestDiff = diff;
				best = sizes[i];
			}
		}
		return best;
	}
	/** Maps small|medium|large, or a pixel height, to a MIDP font size */
	public static final int sizeCode(int style, Object value) {
		if (value instanceof String) {
			String s = ((String) value).toLowerCase();
			if ("small".equals(s))
				return Font.SIZE_SMALL;
			if ("medium".equals(s))
				return Font.SIZE_MEDIUM;
			if ("large".equals(s))
				return Font.SIZE_LARGE;
		}
		// Anything other than the three names goes through toInt and is taken as a pixel height.
		int n = toInt(value);
		return fontSizeFor(style, n);
	}
	/** Splits text into lines that fit the given width. */
	public static final String[] wrapText(String text, int width, int height, Object font) {
		String[] r = null;
		Vector lines = null;
		int h = Math.max(UiHelper.getLineHeight(font), height);
		// One-line fast path when the text measures narrower than the width and has no newline;
		// otherwise UiHelper wraps it into a height of at least one line.
		if (UiHelper.measureText(text, 0, text.length(), font) < width && text.indexOf('\n') == -1) {
			r = new String[1];
			r[0] = text;
		}
		else {
			lines = UiHelper.wrapText(text, width, h, font);
			r = new String[lines.size()];
			lines.copyInto(r);
			lines = null;
		}
		return r;
	}
	/** <font>: may be <BitmapFont> or <Font> */
	public static final void drawLines(Graphics g, Object font, String[] lines, int x, int y, int color, int shadow, int align) {
		int n = lines.length, h = UiHelper.getLineHeight(font), i;
		g.setColor(color);
		if (font instanceof Font) {
			g.setFont((Font) font);
			for (i = 0; i < n; i += 1) {
				// The shadow is drawn first, offset 1 px right and down, so the text lands on top
				// of it.
				if (shadow != -1) {
					g.setColor(shadow);
					g.drawString(lines[i], x + 1, y + 1, align);
					g.setColor(color);
				}
				g.drawString(lines[i], x, y, align);
				y += h;
			}
		}
		else {
			g.fillRoundRect(-1, -1, 1, 1, 1, 1);
			for (i = 0; i < n; i += 1) {
				if (shadow != -1) {
					g.setColor(shadow);
					((BitmapFont)font).drawText(g, lines[i], x + 1, y + 1, align);
					g.setColor(color);
				}
				((BitmapFont)font).drawText(g, lines[i], x, y, align);
				y += h;
			}
		}
	}
	//  Wraps the text to the width, taking the parent's width if unset.
	// Synchronized with the data setter: a paint on another thread must not drop new text.
	private synchronized void layoutLines() {
		// The parent's width is copied into width at the first layout and kept afterwards.
		if (width == -1 && parent != null)
			width = parent.width;
		Object f = null;
		if (customFont != null && customFont.isLoaded())
			f = customFont;
		else
			f = font;
		lines = wrapText(text, width, height, f);
		// From here on readAttribute("data") rebuilds the text from lines.
		text = null;					// Free up some memory.
	}
	public void paint(Graphics g, int origX, int origY) {
		super.paint(g, origX, origY);
		if (lines == null) {
			// Layout waits while there is no text, or while the bitmap font is still loading.
			if (text == null)
				return;
			else if (customFont != null && !customFont.isLoaded())
				return;
			else
				layoutLines();
		}
		if (lines != null)
			drawLines(g, (customFont != null) ? customFont : font, lines,
origX + left, origY + top, color, shadowColor, align);
	}
	public Object readAttribute(String name) {
		if (name.equals("data")) {
			if (text != null)
				return text;
			else if (lines != null) {
				// Lines are concatenated with no separator added between them.
				StringBuffer out = new StringBuffer();
				for (int i = 0; i < lines.length; i += 1) {
					if (lines[i] != null)
						out.append(lines[i]);
				}
				return new String(out);
			}
		}
		return super.readAttribute(name);
	}
	public boolean applyAttribute(String name, Object value) {
		// A rejected attribute returns false before any state change, repaint or call to super.
		if (!checkAttribute(name, value)) return false;
		if (name.equals("data")) {
			synchronized (this) {
				// The text is translated once at assignment; clearing lines forces a new wrap on
				// the next paint.
				text = Localizer.translate(value.toString());
				lines = null;
			}
		}
		else if (name.equals("shadowColor"))
			shadowColor = UiHelper.parseColor((String) (value));
		else if (name.equals("size")) {
			// Uses the current font's style, so a style set earlier affects pixel-height matching.
			size = sizeCode(font.getStyle(), value);
			updateFont();
		}
		else if (name.equals("align")) {
			align = parseAlignment((String) value);
			// The XOR only runs when VCENTER is set, so VCENTER|HCENTER becomes HCENTER.
			if ((align & Graphics.VCENTER) != 0) align ^= Graphics.VCENTER;
		}
		else if (name.equals("font")) {
			String path = (String)(value);
			boolean needsNewLines = false;
			// An empty path returns to the MIDP font.
			if (path.equals("")) {
				customFont = null;
				needsNewLines = true;
			}
			else {
				final BitmapFont existing = customFont;
				customFont = BitmapFont.getFont(resolveUrl(path));
				// Re-wrap whenever the font changes, also from the MIDP font.
				if (customFont != existing)
					needsNewLines = true;
				// A bitmap font that is not loaded yet listens on the cache entry for the same
				// resolved URL.
				if (!customFont.isLoaded())
					ImageCache.getCached(resolveUrl(path)).addListener(customFont);
			}
			if (needsNewLines && text == null && lines != null) {
				text = (String) readAttribute("data");
				lines = null;
			}
		}
		else if (name.equals("style")) {
			// Styles only turn flags on; repeated style attributes add to the earlier ones and
			// never clear them.
			Enumeration lst = UiHelper.split((String)(value), ",").elements();
			while (lst.hasMoreElements()) {
				String style = (String)(lst.nextElement());
				if (style.equals("bold"))
					bold = true;
				else if (style.equals("italic"))
					italic = true;
				else if (style.equals("underline"))
					underline = true;
			}
			updateFont();
		}
		// Every attribute accepted here, known or not, requests a repaint.
		requestRepaint();
		return super.applyAttribute(name, value);
	}
	public String toString() {
		// Goes through readAttribute so the data appears whether it is held as text or as lines.
		return super.toString() + " data:" + (String) readAttribute("data");
	}
}
