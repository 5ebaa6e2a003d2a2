package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A progress bar with an optional label. With maximum -1 (indefinite) and value 2 (continuous
 * running) it shows a block that keeps moving along the bar, as the busy indicator of alerts;
 * with a maximum it fills in proportion to its value.
 */
public class Gauge extends Component {

	public static final int INDEFINITE = -1;
	public static final int CONTINUOUS_IDLE = 0;
	public static final int INCREMENTAL_IDLE = 1;
	public static final int CONTINUOUS_RUNNING = 2;
	public static final int INCREMENTAL_UPDATING = 3;

	/** Milliseconds between two steps of the running block. */
	private static final long STEP_MILLIS = 100;
	/**
	 * Phases per cycle: 20 steps of 100 ms, so one forward-and-back run takes 2 seconds.
	 */
	private static final int STEPS = 20;
	private static final int BAR_HEIGHT = 10;

	private String gaugeLabel;
	private boolean interactive;
	private int maxValue;
	private int value;
	private int phase;
	private int labelHeight;
	private FormStyle gaugeStyle;

	public Gauge(String label, boolean interactive, int maxValue, int initialValue, FormStyle style) {
		super(null, 0, 0, style);
		this.gaugeLabel = label;
		this.interactive = interactive;
		this.maxValue = maxValue;
		this.value = initialValue;
		this.gaugeStyle = style;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
		requestRepaint();
	}

	public int getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
		requestRepaint();
	}

	public boolean isInteractive() {
		return interactive;
	}

	/**
	 * Only an indefinite gauge in a running mode animates; any other value leaves an indefinite
	 * bar empty.
	 */
	private boolean isRunning() {
		return maxValue == INDEFINITE
				&& (value == CONTINUOUS_RUNNING || value == INCREMENTAL_UPDATING);
	}

	private FormStyle currentStyle() {
		// Order of precedence: the component style, then the construction style, then the shared
		// gauge style.
		if (style != null) {
			return style;
		}
		if (gaugeStyle != null) {
			return gaugeStyle;
		}
		return Resources.gaugeStyle;
	}

	/**
	 * Moves the running block by the time: the step is taken from the clock, so calling this more
	 * than once in a tick does no harm.
	 */
	public void update(long time, DirtyRegion dirty) {
		if (!isRunning()) {
			return;
		}
		// Example: time 12345 ms gives 123 % 20 = phase 3.
		int newPhase = (int) ((time / STEP_MILLIS) % STEPS);
		if (newPhase != phase) {
			phase = newPhase;
			if (dirty != null) {
				// Repaints only on a phase change, so extra calls within the same 100 ms cost
				// nothing.
				invalidate(dirty, 0, 0, this.width, this.height);
			}
		}
	}

	public void animate(long time, DirtyRegion dirty) {
		super.animate(time, dirty);
		update(time, dirty);
	}

	protected void layout(int firstLineWidth, int lineWidth, int justify) {
		// A line width of zero or less falls back to the first line width.
		if (lineWidth <= 0) {
			lineWidth = firstLineWidth;
		}
		Font font = currentStyle().getFont();
		labelHeight = 0;
		if (gaugeLabel != null && gaugeLabel.trim().length() > 0) {
			// A blank or whitespace-only label takes no room; a shown label adds 2 pixels of gap.
			labelHeight = font.getHeight() + 2;
		}
		this.width = lineWidth;
		this.height = labelHeight + BAR_HEIGHT + 2;
		this.contentWidth = this.width;
		this.contentHeight = this.height;
	}

	public void paint(int x, int y, int leftBorder, int rightBorder, Graphics g) {
		FormStyle st = currentStyle();
		int color = st.getColor();
		if (labelHeight > 0) {
			g.setFont(st.getFont());
			g.setColor(color);
			g.drawString(gaugeLabel, x, y, Graphics.TOP | Graphics.LEFT);
		}
		int barWidth = this.width;
		// Clipped to the right border only when that border lies past x and inside the row.
		if (rightBorder > x && rightBorder - x < barWidth) {
			barWidth = rightBorder - x;
		}
		// A bar of at most 3/4 of the row, centred.
		int w = barWidth * 3 / 4;
		// Under 20 pixels the bar takes the full width; a 24-pixel row gives 18, so all 24 are
		// used.
		if (w < 20) {
			w = barWidth;
		}
		int bx = x + (barWidth - w) / 2;
		int by = y + labelHeight + 1;
		g.setColor(0xFFFFFF);
		g.fillRect(bx, by, w, BAR_HEIGHT);
		g.setColor(color);
		g.drawRect(bx, by, w - 1, BAR_HEIGHT - 1);
		// Leaves 2 pixels inside the frame on each side; a bar too narrow for that gets no fill.
		int inner = w - 4;
		if (inner <= 0) {
			return;
		}
		if (maxValue == INDEFINITE) {
			if (isRunning()) {
				int block = inner / 4;
				// The block runs forward for STEPS/2 steps and back for the rest.
				int half = STEPS / 2;
				// Phases 0 to 9 move forward; 10 to 19 map to 10 down to 1, moving back. Phase 13
				// gives 7.
				int pos = phase < half ? phase : STEPS - phase;
				// Example: inner 100, block 25, pos 5 gives an offset of 75 * 5 / 10 = 37.
				int bxPos = bx + 2 + (inner - block) * pos / half;
				g.fillRect(bxPos, by + 2, block, BAR_HEIGHT - 4);
			}
		} else if (maxValue > 0) {
			// Clamped to 0..maxValue; maxValue > 0 guards the division. Inner 100 at 3 of 4 fills
			// 75.
			int v = value < 0 ? 0 : (value > maxValue ? maxValue : value);
			g.fillRect(bx + 2, by + 2, inner * v / maxValue, BAR_HEIGHT - 4);
		}
	}

	protected String getTypeName() {
		return "gauge";
	}
}
