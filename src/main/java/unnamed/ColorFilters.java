package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Colour helpers for the background painters: drawing an ARGB pixel block and computing a
 * colour gradient.
 */
public final class ColorFilters {

	private ColorFilters() {
	}

	/**
	 * Draws width x height ARGB pixels at x, y. A block of width x height pixels is drawn row by
	 * row; a single row (fewer pixels) is repeated on every line (scan length 0).
	 */
	public static void drawRgb(int[] pixels, int x, int y, int width, int height, boolean alpha, Graphics g) {
		// An empty area, or fewer pixels than one row, draws nothing.
		if (pixels == null || width <= 0 || height <= 0 || pixels.length < width) {
			return;
		}
		// Example: a width of 4 and height of 3 need 12 pixels for a block. With 4 to 11 pixels,
		// the first row is repeated on all 3 lines.
		int scanLength = pixels.length >= width * height ? width : 0;
		g.drawRGB(pixels, 0, scanLength, x, y, width, height, alpha);
	}

	/**
	 * Returns length colours going evenly from startColor to endColor (alpha included).
	 */
	public static int[] gradientColors(int startColor, int endColor, int length) {
		if (length <= 0) {
			return new int[0];
		}
		int[] colors = new int[length];
		int sa = (startColor >>> 24) & 0xFF, sr = (startColor >> 16) & 0xFF, sg = (startColor >> 8) & 0xFF, sb = startColor & 0xFF;
		int ea = (endColor >>> 24) & 0xFF, er = (endColor >> 16) & 0xFF, eg = (endColor >> 8) & 0xFF, eb = endColor & 0xFF;
		// A single colour uses steps 1 with i = 0, so it is just startColor.
		int steps = length > 1 ? length - 1 : 1;
		for (int i = 0; i < length; i++) {
			// Example: length 3 from 0 to 255 gives 0, 127 and 255 by integer division.
			int a = sa + (ea - sa) * i / steps;
			int r = sr + (er - sr) * i / steps;
			int gr = sg + (eg - sg) * i / steps;
			int b = sb + (eb - sb) * i / steps;
			colors[i] = (a << 24) | (r << 16) | (gr << 8) | b;
		}
		return colors;
	}
}
