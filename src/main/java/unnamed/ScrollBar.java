/*
 * Vertical scroll indicator that sizes its bar from the ratio of visible to total content and
 * turns pointer presses and drags into scrolling of its scroll pane. updateScroll must run first
 * to record the view and content sizes, because pressBar, pageScroll and dragBar all return false
 * unless the content is larger than the view. A press decides whether the pointer is on the bar. A
 * drag then jumps to an absolute position, and once a drag has happened, pageScroll no longer
 * pages.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ScrollBar extends Component {

	protected int barColor;
	protected LayoutUnit scrollModel;
	protected boolean keepVisible = true;
	
	protected int barTop;
	protected int barHeight;
	protected int minBarHeight = 1;
	
	protected int viewHeight;
	
	protected boolean scrollable;
	protected boolean pressed;
	
	private int viewSize;
	private int contentSize;
	
	private boolean draggingContent;
	protected boolean pointerOnBar;
	
	public ScrollBar() {
	}
	
	public ScrollBar(FormStyle style) {
		super(style);
	}
	
	public int updateScroll(int paneHeight, int viewSize, int contentSize, int trackHeight, int x, int y, int width, int height) {
		this.contentSize = contentSize;
		this.viewSize = viewSize;
		
		// Content that fits the view, or empty content, hides the bar and returns offset 0. The
		// zero check also prevents division by zero below.
		if(viewSize >= contentSize || contentSize == 0) {
			scrollable = false;
			return 0;
		}
		
		int previousBarTop = barTop;
		int previousBarHeight = barHeight;
		
		scrollable = true;
		viewHeight = viewSize;
		// Example: trackHeight 100, viewSize 200 and contentSize 800 give barTop = -100*200/800 =
		// -25 and barHeight = 200*200/800 = 50. The negative top then trims the height to 25 and
		// pins the top at 0.
		int barTop = ((-trackHeight) * viewSize) / contentSize;
		int barHeight = (viewSize * viewSize) / contentSize;
		
		if(barTop < 0) {
			barHeight += barTop;
			barTop = 0;
		}
		
		this.barTop = barTop;
		
		// notifyScroll runs only when sizeKnown is false or the view height differs from
		// lastViewSize, which is updated right after.
		if(!sizeKnown || viewHeight != lastViewSize) {
			notifyScroll(paneHeight, paneHeight, viewSize);
		}
		
		lastViewSize = viewHeight;
		
		// Heights below minBarHeight (1 by default) are raised to it. The negative check is
		// reached only if minBarHeight is itself negative.
		if(barHeight < minBarHeight)
			barHeight = minBarHeight;
		else if(barHeight < 0)
			barHeight = 0;
		
		this.barHeight = barHeight;

		return this.scrollOffset;
	}
	
	public void reset() {
		
	}
	
	protected void layout(int firstLineWidth, int availWidth, int availHeight) {
		if(scrollModel != null) {
			// The bar width comes from the style's layout unit when one is set, otherwise 2
			// pixels. The track height is the view height minus margins, padding, header and
			// border.
			barWidth = scrollModel.measure(availWidth);
		}
		else {
			barWidth = 2;
		}
		
		trackHeight = viewHeight - (topMargin + bottomMargin + topPadding + bottomPadding + getHeaderHeight() + getBorderHeight());
	}
	
	public void paint(int px, int py, int left, int right, Graphics g) {
		if(!scrollable) {
			return;
		}
		
		super.paint(px, py, left, right, g);
	}
	
	protected void paintBar(int px, int py, int left, int right, Graphics g) {
		boolean barReachesBottom = false;
		
		int cx = 0;
		int cy = 0;
		int cw = 0;
		int ch = 0;
		
		// When the bar would extend past the track, drawing is clipped to the track height, and
		// the previous clip is restored after the fill.
		if((barTop + barHeight) > trackHeight) {
			barReachesBottom = true;
			
			cx = g.getClipX();
			cy = g.getClipY();
			cw = g.getClipWidth();
			ch = g.getClipHeight();
			
			g.clipRect(cx, py, cw, trackHeight);
		}
		
		g.setColor(barColor);
		g.fillRect(px, py + barTop, barWidth, barHeight);
		
		if(barReachesBottom) {
			g.setClip(cx, cy, cw, ch);
		}
	}
	
	protected String getStyleName() {
		return "scrollbar";
	}
	
	public void applyStyle(FormStyle style) {
		super.applyStyle(style);
		
		// Each style value replaces the current one only when present, so a style without these
		// keys keeps the earlier bar model and colour.
		LayoutUnit scrollBarModel = (LayoutUnit)style.getObject(119);
		if(scrollBarModel != null) {
			this.scrollModel = scrollBarModel;
		}
		
		Integer barColor = style.getInteger(120);
		if(barColor != null) {
			this.barColor = barColor.intValue();
		}
	}
	
	/**
	 * Clears the pointer state, then accepts presses within the view height. A press left of the
	 * bar counts only within scrollOffset pixels, and only while the bar is kept visible or not
	 * scrollable.
	 */
	protected boolean pressBar(int offsetX, int offsetY) {
		pointerOnBar = false;
		draggingContent = false;
		
		if(!(contentSize > viewSize)) {
			return false;
		}
		
		if(offsetY < 0 || offsetY > viewSize) {
			return false;
		}
		
		if(offsetX < 0) {
			if((keepVisible || !scrollable) && offsetX >= -scrollOffset) {
				pointerOnBar = true;
				return true;
			}
			else {
				return false;
			}
		}
		
		pointerOnBar = true;
		
		return true;
	}
	
	protected boolean pageScroll(int offsetX, int offsetY) {
		if(!(contentSize > viewSize)) {
			return false;
		}
		
		if(pointerOnBar) {
			if(draggingContent) {
				return true;
			}
			
			int moveY = 0;
			
			// A press above the bar moves half a page toward the top, and a press below it moves
			// half a page the other way. A press on the bar itself moves nothing and returns
			// false.
			if(offsetY < barTop) {
				moveY = scrollPane.pageHeight / 2;
			}
			else if(offsetY > (barTop + barHeight)) {
				moveY = -(scrollPane.pageHeight / 2);
			}
			
			if(moveY != 0) {
				scrollPane.scrollBy(moveY);
				return true;
			}
		}
		
		return false;
	}
	
	protected boolean dragBar(int offsetX, int offsetY) {
		draggingContent = false;
		
		if(!(contentSize > viewSize)) {
			return false;
		}
		
		if(pointerOnBar) {
			// Maps the pointer's y to a content position in proportion. For example, y 50 in a 200
			// view over 800 content gives 200. The result is clamped to 0..contentSize-viewSize
			// and passed negated to scrollTo.
			int contentPos = (offsetY * contentSize) / viewSize;
			
			if(contentPos < 0) {
				contentPos = 0;
			}
			else if(contentPos > (contentSize - viewSize)) {
				contentPos = contentSize - viewSize;
			}
			
			scrollPane.scrollTo(-contentPos, false);
			
			draggingContent = true;
			return true;
		}
		
		return false;
	}
}
