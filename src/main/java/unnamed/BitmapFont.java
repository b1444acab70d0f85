package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Bitmap font renderer. Loads glyph atlases as a single image plus a
 * width/offset metadata block, then draws characters using
 * {@link Graphics#drawRegion} when the color is black or a tinted
 * copy-via-{@code drawRGB} for any other color.
 *
 * <p>The font file format is:
 * <ul>
 *   <li>2-byte big-endian length prefix</li>
 *   <li>{@code imageLen} bytes of image data</li>
 *   <li>metadata text block: cellHeight + spacing + glyphCount +
 *       one line per row of glyphs, each glyph char followed by its
 *       two-digit width</li>
 * </ul>
 * The metadata block is parsed by {@link #parseMetrics} when the data
 * is loaded.
 */
public class BitmapFont implements StatsListener {

  /**
   * Fonts are shared by key. getFont always returns the same instance, created unloaded and filled
   * in later through loadFinished.
   */
  private static final Hashtable cache = new Hashtable();

  public static final BitmapFont getFont(String key) {
    BitmapFont font = (BitmapFont) cache.get(key);
    if (font == null) {
      font = new BitmapFont();
      cache.put(key, font);
    }
    return font;
  }

  /** Glyph atlas image. */
  public Image image = null;
  public int offset = 0;

  private int[] rgbPixels = null;
  private int imageWidth = 0;
  private int imageHeight = 0;
  private int cellHeight = 0;
  private int glyphCount = 0;
  private int letterSpacing = 0;
  private byte[][] glyphWidths = null;
  private int[][] glyphColors = null;
  private short[][] glyphOffsets = null;
  private String[] glyphRows = null;
  private byte[] rowLengths = null;
  private boolean loaded = false;

  @Override
  public void loadFinished(ImageCache cache) {
    // Loading happens once, on the first non-empty data.
    if (!loaded && cache.data != null && cache.data.length > 0) {
      load(cache.data);
    }
  }

  private void load(byte[] data) {
    // The length is a big-endian 16-bit value, e.g. bytes 0x01 0x2C give 300. Because data[0] is
    // sign-extended, only lengths up to 32767 come out positive.
    int imageLen = data[0] << 8 | (data[1] & 0xFF);
    createImage(data, 2, imageLen);
    int metricsStart = 2 + imageLen;
    parseMetrics(data, metricsStart);
    System.gc();
    loaded = true;
  }

  private BitmapFont() {
    loaded = false;
  }

  public boolean isLoaded() {
    return loaded;
  }

  public int getHeight() {
    return cellHeight;
  }

  /** Glyphs are drawn top-anchored in cells of cellHeight, so the baseline is the cell bottom. */
  public int getBaseline() {
    return cellHeight;
  }

  public int getGlyphCount() {
    return glyphCount;
  }

  public int getCharWidth(char c) {
    if (!loaded) {
      return 0;
    }
    for (int row = 0; row < glyphRows.length; row++) {
      // lastIndexOf means that a character listed twice in a row uses its last entry.
      int idx = glyphRows[row].lastIndexOf(c);
      if (idx != -1) {
        return glyphWidths[row][idx];
      }
    }
    // A character found in no row is measured with the first glyph's width.
    return glyphWidths[0][0];
  }

  public int getStringWidth(String s) {
    return measureString(s, 0, s.length());
  }

  public int measureString(String s, int offset, int length) {
    int total = 0;
    int width = 0;
    for (int i = 0; i < length; i++) {
      width = getCharWidth(s.charAt(i + offset));
      // Spacing is added after every character, including the last. For example, widths 5 and 6
      // with spacing 1 give 13.
      total += width + letterSpacing;
    }
    return total;
  }

  public void drawChar(Graphics g, char c, int x, int y) {
    if (!loaded) {
      return;
    }

    int row = 0;
    int col = -1;
    byte width = -1;

    for (int r = 0; r < glyphRows.length; r++) {
      col = glyphRows[r].lastIndexOf(c);
      if (col != -1) {
        width = glyphWidths[r][col];
        row = r;
        break;
      }
    }

    // An unknown character is drawn as the glyph at row 0, column 0.
    if (col < 0) {
      col = 0;
      width = glyphWidths[0][0];
    }

    int glyphX = glyphOffsets[row][col];
    int glyphY = row * cellHeight;

    // Anchored at TOP | LEFT, so (x, y) is the glyph's top-left corner.
    if (g.getColor() == 0) {
      // Black: use the fast drawRegion path (no pixel copying required)
      g.drawRegion(image, glyphX, glyphY, width, cellHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    } else {
      // The RGB copy is decoded lazily, on the first non-black draw only.
      if (rgbPixels == null) {
        decodeImage();
      }
      int idx = glyphY * imageWidth + glyphX;
      // Tinting rewrites this glyph's pixels in the shared buffer before they are drawn from it.
      tint(rgbPixels, g.getColor(), row, col);
      g.drawRGB(rgbPixels, idx, imageWidth, x, y, width, cellHeight, true);
    }
  }

  public void drawText(Graphics g, String s, int x, int y, int anchor) {
    if (s == null || "".equals(s)) {
      return;
    }
    drawAligned(g, s, 0, s.length(), x, y, anchor);
  }

  public void drawAligned(Graphics g, String s, int offset, int length, int x, int y, int anchor) {
    if (s == null || "".equals(s)) {
      return;
    }

    // Anchor bits follow Graphics: 32 BOTTOM, 8 RIGHT, 1 HCENTER. For example, a 40-pixel string
    // with HCENTER starts 20 pixels left of x.
    if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
      y -= cellHeight;
    }

    if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
      x -= measureString(s, offset, length);
    }

    if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
      x -= measureString(s, offset, length) >> 1;
    }

    int cx = 0;
    for (int i = 0; i < length; i++) {
      char c = s.charAt(i + offset);
      drawChar(g, c, x, y);
      cx = getCharWidth(c) + letterSpacing;
      x += cx;
    }
  }

  private void createImage(byte[] data, int offset, int length) {
    try {
      image = Image.createImage(data, offset, length);
    } catch (Exception e) {
      // Image is expected to be null on failure to load
    }
  }

  private void decodeImage() {
    if (image != null) {
      imageWidth = image.getWidth();
      imageHeight = image.getHeight();
      rgbPixels = new int[imageWidth * imageHeight];
      image.getRGB(rgbPixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
    }
    // Pixels equal to the top-left pixel (the background) become 0 and all others 1. With
    // processAlpha, 0 draws fully transparent.
    binarize(rgbPixels);
  }

  private void parseMetrics(byte[] data, int offset) {
    InputStreamReader reader = null;
    try {
      reader = new InputStreamReader(new ByteArrayInputStream(data, offset, data.length - offset), "UTF-8");
      StringBuffer sb = new StringBuffer();
      char ch;
      int next = 0;

      // The header is a two-digit cell height, a one-digit spacing and a two-digit glyph count.
      // Each field is followed by a line end, with an optional CR before the LF.
      ch = (char) reader.read();
      sb.append(ch);
      ch = (char) reader.read();
      sb.append(ch);
      cellHeight = Integer.parseInt(sb.toString());

      ch = (char) reader.read();
      if (ch == 13) {
        ch = (char) reader.read();
      }
      sb.setLength(0);
      ch = (char) reader.read();
      sb.append(ch);
      letterSpacing = Integer.parseInt(sb.toString());

      ch = (char) reader.read();
      if (ch == 13) {
        ch = (char) reader.read();
      }
      sb.setLength(0);
      ch = (char) reader.read();
      sb.append(ch);
      ch = (char) reader.read();
      sb.append(ch);
      glyphCount = Integer.parseInt(sb.toString());

      ch = (char) reader.read();
      if (ch == 13) {
        ch = (char) reader.read();
      }
      sb.setLength(0);

      StringBuffer currentRow = new StringBuffer();
      Vector glyphRowVec = new Vector();
      Vector glyphWidthVec = new Vector();
      int currentRowLength = 0;

      // Each glyph is its character followed by a two-digit width, e.g. "A05B06" gives A width 5
      // and B width 6. An LF ends the row.
      while ((next = reader.read()) != -1) {
        ch = (char) next;
        if (ch == 13) {
          ch = (char) reader.read();
        }
        if (ch == 10) {
          // A row is stored only when a line feed ends it, so the last row needs a trailing
          // newline.
          glyphRowVec.addElement(new String(currentRow));
          currentRow.setLength(0);
          next = reader.read();
          if (next == -1) {
            break;
          }
          ch = (char) next;
        }
        currentRow.append(ch);
        sb.append((char) reader.read());
        sb.append((char) reader.read());
        glyphWidthVec.addElement(new Integer(Integer.parseInt(sb.toString())));
        sb.setLength(0);
      }

      glyphRows = new String[glyphRowVec.size()];
      glyphRowVec.copyInto(glyphRows);

      rowLengths = new byte[glyphRows.length];
      for (int i = 0; i < rowLengths.length; i++) {
        // Row lengths are kept in a byte, so only rows of up to 127 glyphs keep a positive length.
        rowLengths[i] = (byte) glyphRows[i].length();
      }

      glyphWidths = new byte[glyphRowVec.size()][];
      glyphOffsets = new short[glyphRowVec.size()][];
      glyphColors = new int[glyphRowVec.size()][];

      int widthIdx = 0;
      int idx = 0;
      int row = 0;

      for (row = 0; row < rowLengths.length; row++) {
        glyphWidths[row] = new byte[rowLengths[row]];
        glyphOffsets[row] = new short[rowLengths[row]];
        glyphColors[row] = new int[rowLengths[row]];

        int col = 0;
        int x = 0;
        int currentWidth = 0;

        for (col = 0; col < rowLengths[row]; col++) {
          currentWidth = ((Integer) glyphWidthVec.elementAt(widthIdx)).intValue();
          glyphWidths[row][col] = (byte) currentWidth;
          // Offsets are the running sum of widths in the row, e.g. widths 5, 6, 4 give 0, 5, 11.
          // Row r starts at y = r * cellHeight.
          glyphOffsets[row][col] = (short) x;
          // 0 marks the glyph as untinted. Black draws never reach tint because they take the
          // drawRegion path.
          glyphColors[row][col] = 0;
          x += currentWidth;
          widthIdx++;
        }
      }
    } catch (Exception e) {
      // Malformed metrics leave the font partially parsed
    } finally {
      try {
        reader.close();
      } catch (Exception ioe) {
        // Close failures are ignored
      }
    }
  }

  private static final void binarize(int[] data) {
    int bg = data[0];
    int i = 0;
    while (i < data.length) {
      if (data[i] == bg) {
        data[i] = 0;
      } else {
        data[i] = 1;
      }
      i++;
    }
  }

  private void tint(int[] pixels, int color, int row, int col) {
    // The last colour applied is remembered, so repeated draws in the same colour skip the pixel
    // loop.
    if (glyphColors[row][col] == color) {
      return;
    }
    glyphColors[row][col] = color;

    // The alpha is forced to 0xFF so the tinted pixels draw opaque. Tinted pixels stay non-zero,
    // so a later tint in another colour still finds them.
    int tint = color | -16777216;
    int width = glyphWidths[row][col];
    int height = cellHeight;
    int idx = row * cellHeight * imageWidth + glyphOffsets[row][col];

    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        if (pixels[idx] != 0) {
          pixels[idx] = tint;
        }
        idx++;
      }

      // Skip to next line
      idx += imageWidth - width;
    }
  }
}
