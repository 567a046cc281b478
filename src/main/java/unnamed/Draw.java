package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing and text helpers. The game is laid out on a 256x320 screen, so scaling between its
 * coordinates and the device's is the identity.
 */
public final class Draw {
	/**
	 * sin(0..90 degrees) times 100.
	 */
	private static final byte[] SIN = {0, 2, 3, 5, 7, 9, 10, 12, 14, 16, 17, 19, 21, 22, 24, 26, 28,
		29, 31, 33, 34, 36, 37, 39, 41, 42, 44, 45, 47, 48, 50, 52, 53, 54, 56, 57, 59, 60, 62, 63,
		64, 66, 67, 68, 69, 71, 72, 73, 74, 75, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 87, 88,
		89, 90, 91, 91, 92, 93, 93, 94, 95, 95, 96, 96, 97, 97, 97, 98, 98, 98, 99, 99, 99, 99, 100,
		100, 100, 100, 100, 100};

	/**
	 * Scrolling text box state: whether lines are hidden above or below, the scroll offset in
	 * pixels and how far it may go.
	 */
	public static boolean upVisible, downVisible;
	private static int offset, maxOffset;

	/**
	 * Screen coordinates to device pixels.
	 */
	public static int scale(int v) {
		return v;
	}

	/**
	 * Device pixels to screen coordinates.
	 */
	public static int unscale(int v) {
		return v;
	}

	/**
	 * Moves cur toward target by a 1/2^shift part of the distance, at least minStep, and lands
	 * exactly on the target.
	 */
	public static int approach(int cur, int target, int shift, int minStep) {
		int d = target - cur;
		int step = d >> shift;
		if (d > 0) {
			if (step < minStep) step = minStep;
			return (step >= d) ? target : cur + step;
		} else if (d < 0) {
			if (-step < minStep) step = -minStep;
			return (step <= d) ? target : cur + step;
		}
		return cur;
	}

	/**
	 * Sine of an angle in degrees, times 100.
	 */
	public static int sin(int deg) {
		deg %= 360;
		if (deg < 0) deg += 360;
		if (deg <= 90) return SIN[deg];
		if (deg <= 180) return SIN[180 - deg];
		if (deg <= 270) return -SIN[deg - 180];
		return -SIN[360 - deg];
	}

	public static int cos(int deg) {
		return sin(deg + 90);
	}

	public static void fillRect(Graphics g, int x, int y, int w, int h) {
		g.fillRect(scale(x), scale(y), scale(w), scale(h));
	}

	public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		g.drawLine(scale(x1), scale(y1), scale(x2), scale(y2));
	}

	public static void setClip(Graphics g, int x, int y, int w, int h) {
		g.setClip(scale(x), scale(y), scale(w), scale(h));
	}

	/**
	 * Draws a region of an image; all values are device pixels. Anchor 0 means top left.
	 */
	public static void drawRegion(Graphics g, Image img, int sx, int sy, int sw, int sh, int transform,
			int x, int y, int anchor) {
		if (img == null || sw <= 0 || sh <= 0) return;
		g.drawRegion(img, sx, sy, sw, sh, transform, x, y, (anchor == 0) ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
		if (img != null) g.drawImage(img, scale(x), scale(y), anchor);
	}

	/**
	 * Draws text in the given colour, in a bitmap font or, when the font is null, the system font.
	 */
	public static void drawText(Graphics g, String s, int x, int y, int anchor, int rgb, BitmapFont font) {
		g.setColor(rgb);
		drawString(g, s, x, y, anchor, (font != null) ? font.tinted(rgb) : null);
	}

	/**
	 * Draws text in a bitmap font, or with the system font in the current colour when the font is
	 * null.
	 */
	public static void drawString(Graphics g, String s, int x, int y, int anchor, BitmapFont font) {
		if (s == null) return;
		if (font != null) {
			font.draw(g, s, scale(x), scale(y), anchor);
		} else {
			g.setFont(UiConstants.font);
			g.drawString(s, scale(x), scale(y), anchor);
		}
	}

	public static void drawPanel(Graphics g, int x, int y, int w, int h, int fillRgb, int borderRgb) {
		g.setColor(fillRgb);
		fillRect(g, x, y, w, h);
		g.setColor(borderRgb);
		g.drawRect(scale(x), scale(y), scale(w) - 1, scale(h) - 1);
	}

	/**
	 * Reads a UTF-8 text resource, one entry a line; null when it is missing.
	 */
	public static String[] loadLines(String res) {
		InputStream is = Draw.class.getResourceAsStream(res);
		if (is == null) return null;
		try {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
			is.close();
			String text = new String(out.toByteArray(), "UTF-8");
			Vector lines = new Vector();
			int start = 0;
			for (int i = 0; i <= text.length(); i++) {
				if (i == text.length() || text.charAt(i) == '\n') {
					String line = text.substring(start, i);
					if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
					if (i < text.length() || line.length() > 0) lines.addElement(line);
					start = i + 1;
				}
			}
			String[] result = new String[lines.size()];
			lines.copyInto(result);
			return result;
		} catch (java.io.IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static int width(String s, BitmapFont font) {
		return (font != null) ? font.width(s) : unscale(UiConstants.font.stringWidth(s));
	}

	/**
	 * Wraps text to a width: '|' breaks a line, "<H>" at a line's start marks a heading and is
	 * kept, lines break at spaces, and a word too long for a line breaks between characters.
	 */
	public static String[] wrapText(String text, int widthPx, BitmapFont font) {
		Vector out = new Vector();
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			if (i == text.length() || text.charAt(i) == '|') {
				wrapLine(text.substring(start, i), widthPx, font, out);
				start = i + 1;
			}
		}
		String[] result = new String[out.size()];
		out.copyInto(result);
		return result;
	}

	private static void wrapLine(String line, int widthPx, BitmapFont font, Vector out) {
		String prefix = "";
		if (line.startsWith("<H>")) {
			prefix = "<H>";
			line = line.substring(3);
		}
		do {
			int end = line.length();
			while (end > 1 && width(line.substring(0, end), font) > widthPx) {
				int space = line.lastIndexOf(' ', end - 1);
				end = (space > 0) ? space : end - 1;
			}
			out.addElement(prefix + line.substring(0, end));
			prefix = "";
			line = line.substring(end);
			if (line.startsWith(" ")) line = line.substring(1);
		} while (line.length() > 0);
	}

	/**
	 * A wrapped line without its heading mark.
	 */
	public static String firstLine(String line) {
		return line.startsWith("<H>") ? line.substring(3) : line;
	}

	/**
	 * Scrolls the text box back to its top.
	 */
	public static void reset() {
		offset = 0;
	}

	/**
	 * Scrolls the text box while down or up is held.
	 */
	public static void setOffset(boolean down, boolean up) {
		if (down) offset += 4;
		if (up) offset -= 4;
		if (offset > maxOffset) offset = maxOffset;
		if (offset < 0) offset = 0;
	}

	public static void drawLines(Graphics g, String[] lines, int x, int y, int w, int h, BitmapFont font) {
		drawLines(g, lines, x, y, w, h, 0, font);
	}

	/**
	 * Draws lines from index first in a box, scrolled by the text box offset, and sets
	 * upVisible/downVisible.
	 */
	public static void drawLines(Graphics g, String[] lines, int x, int y, int w, int h, int first, BitmapFont font) {
		if (lines == null) return;
		int rows = lines.length - first;
		maxOffset = rows * UiConstants.largeSize - h;
		if (maxOffset < 0) maxOffset = 0;
		if (offset > maxOffset) offset = maxOffset;
		upVisible = offset > 0;
		downVisible = offset < maxOffset;

		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(scale(x), scale(y), scale(w), scale(h));
		for (int i = first; i < lines.length; i++) {
			int ly = y + (i - first) * UiConstants.largeSize - offset;
			if (ly + UiConstants.largeSize < y || ly > y + h) continue;
			drawString(g, firstLine(lines[i]), x, ly, Graphics.TOP | Graphics.LEFT, font);
		}
		g.setClip(cx, cy, cw, ch);
	}
}
