package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A pluggable way of drawing a LabelItem's text, kept in style attribute 88. This base class
 * draws plain text in the style's font; a subclass may add an effect (and set instancePerItem
 * when it keeps per-item state, so each label gets its own copy).
 */
public class TextRenderer {

	/** When true, each label gets its own instance (created with newInstance). */
	public boolean instancePerItem;

	protected Font font;
	protected boolean running;

	public TextRenderer() {
	}

	public void applyStyle(FormStyle style) {
		applyStyle(style, true);
	}

	public void applyStyle(FormStyle style, boolean full) {
		if (style != null) {
			// A null style keeps the previous font.
			font = style.getFont();
		}
	}

	protected Font getFont() {
		// The default font is taken lazily on first use.
		if (font == null) {
			font = Font.getDefaultFont();
		}
		return font;
	}

	public String[] wrap(LabelItem item, String text, int color, Font itemFont, int firstLineWidth,
			int lineWidth, int maxLines, String ellipsis, int indent) {
		if (itemFont != null) {
			// A given item font replaces the stored one, so later drawing and measuring use it
			// too.
			font = itemFont;
		}
		return TextWrapper.wrap(text, getFont(), firstLineWidth, lineWidth, maxLines, ellipsis, indent);
	}

	/**
	 * Draws the lines from (x, y) downwards, y being the bottom of the first line (the anchor
	 * always holds Graphics.BOTTOM). Bits 0-1 of the anchor give the alignment within width.
	 */
	public void drawLines(LabelItem item, String[] lines, int color, int x, int y, int leftBorder,
			int rightBorder, int lineAdvance, int width, int anchor, Graphics g) {
		g.setColor(color);
		g.setFont(getFont());
		int align = anchor & 0x3;
		for (int i = 0; i < lines.length; i++) {
			int drawX = x;
			int horizontal = Graphics.LEFT;
			// 3 centres on x + width / 2 (width 100 gives x + 50). 2 right-aligns at x + width. 0
			// and 1 draw left at x.
			if (align == 3) {
				drawX = x + width / 2;
				horizontal = Graphics.HCENTER;
			} else if (align == 2) {
				drawX = x + width;
				horizontal = Graphics.RIGHT;
			}
			g.drawString(lines[i], drawX, y, Graphics.BOTTOM | horizontal);
			// Every line moves down by lineAdvance, not by the font height.
			y += lineAdvance;
		}
	}

	/** The width of the widest line. */
	public int measureLines(LabelItem item, String[] lines) {
		// An empty array measures 0.
		int max = 0;
		for (int i = 0; i < lines.length; i++) {
			int w = stringWidth(lines[i]);
			if (w > max) {
				max = w;
			}
		}
		return max;
	}

	public int stringWidth(String text) {
		return getFont().stringWidth(text);
	}

	public int getLineHeight() {
		return getFont().getHeight();
	}

	/** Advances an effect; the plain renderer has none. */
	public void animate(LabelItem item, long time, DirtyRegion dirty) {
	}

	public void attach(LabelItem item) {
	}

	public void detach(LabelItem item) {
	}

	public void start() {
		// Only start() and stop() change running.
		running = true;
	}

	public void stop() {
		running = false;
	}
}
