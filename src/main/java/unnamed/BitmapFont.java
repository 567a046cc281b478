package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A fixed-width font whose glyphs are cells of an image in three palette colours.
 * The .bmf file has three lines: the glyph image, then "cellWidth cellHeight firstChar columns",
 * then the image's three palette colours in hex. Characters the image does not hold are drawn
 * with the system font in palette colour 0.
 */
public final class BitmapFont {
	private final Image image;

	/**
	 * Palette index of each pixel of the glyph image, -1 where it is transparent.
	 */
	private final byte[] indices;

	private final int imageWidth, imageHeight, cellWidth, cellHeight, firstChar, columns, glyphCount;

	private final int[] colors;

	/**
	 * Copies of this font in one body colour, by colour.
	 */
	private java.util.Hashtable tints;

	public BitmapFont(String res) throws IOException {
		String[] lines = Draw.loadLines(res);
		if (lines == null || lines.length < 3) throw new IOException(res);
		int[] v = numbers(lines[1], 10);
		cellWidth = v[0];
		cellHeight = v[1];
		firstChar = v[2];
		columns = v[3];
		colors = numbers(lines[2], 16);

		Image glyphs = Image.createImage(lines[0].trim());
		imageWidth = glyphs.getWidth();
		imageHeight = glyphs.getHeight();
		glyphCount = columns * (imageHeight / cellHeight);
		int[] argb = new int[imageWidth * imageHeight];
		glyphs.getRGB(argb, 0, imageWidth, 0, 0, imageWidth, imageHeight);
		indices = new byte[argb.length];
		for (int i = 0; i < argb.length; i++) {
			indices[i] = -1;
			for (int c = 0; c < colors.length; c++) {
				if ((argb[i] >>> 24) != 0 && (argb[i] & 0xffffff) == colors[c]) indices[i] = (byte)c;
			}
		}
		image = glyphs;
	}

	private BitmapFont(BitmapFont base, int[] colors) {
		indices = base.indices;
		imageWidth = base.imageWidth;
		imageHeight = base.imageHeight;
		cellWidth = base.cellWidth;
		cellHeight = base.cellHeight;
		firstChar = base.firstChar;
		columns = base.columns;
		glyphCount = base.glyphCount;
		this.colors = colors;
		int[] argb = new int[indices.length];
		for (int i = 0; i < argb.length; i++) {
			argb[i] = (indices[i] < 0) ? 0 : 0xff000000 | colors[indices[i]];
		}
		image = Image.createRGBImage(argb, imageWidth, imageHeight, true);
	}

	private static int[] numbers(String line, int radix) {
		java.util.Vector parts = new java.util.Vector();
		int start = 0;
		line = line.trim() + " ";
		for (int i = 0; i < line.length(); i++) {
			if (line.charAt(i) == ' ') {
				if (i > start) parts.addElement(line.substring(start, i));
				start = i + 1;
			}
		}
		int[] result = new int[parts.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = Integer.parseInt((String)parts.elementAt(i), radix);
		}
		return result;
	}

	/**
	 * A copy of this font in the colours of the map, matched by palette index.
	 */
	public BitmapFont recolor(ColorMap map) {
		return new BitmapFont(this, map.colors);
	}

	/**
	 * This font with its body in the given colour and its outline kept.
	 */
	BitmapFont tinted(int rgb) {
		if (tints == null) tints = new java.util.Hashtable();
		Integer key = new Integer(rgb);
		BitmapFont font = (BitmapFont)tints.get(key);
		if (font == null) {
			font = new BitmapFont(this, new int[] {rgb, colors[1], rgb});
			tints.put(key, font);
		}
		return font;
	}

	private boolean hasGlyph(char c) {
		return c >= firstChar && c < firstChar + glyphCount;
	}

	public int width(String s) {
		int w = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			w += hasGlyph(c) ? cellWidth : UiConstants.font.charWidth(c);
		}
		return w;
	}

	public void draw(Graphics g, String s, int x, int y, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) x -= width(s) >> 1;
		else if ((anchor & Graphics.RIGHT) != 0) x -= width(s);
		if ((anchor & Graphics.VCENTER) != 0) y -= cellHeight >> 1;
		else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) y -= cellHeight;

		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (hasGlyph(c)) {
				int n = c - firstChar;
				g.drawRegion(image, (n % columns) * cellWidth, (n / columns) * cellHeight, cellWidth, cellHeight,
						0, x, y, Graphics.TOP | Graphics.LEFT);
				x += cellWidth;
			} else {
				g.setFont(UiConstants.font);
				g.setColor(colors[0]);
				g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
				x += UiConstants.font.charWidth(c);
			}
		}
	}
}
