package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A class that lays out items side-by-side without wrapping, aligning the
 * items vertically according to their layout and clipping the content when it
 * does not fit.
 * 
 */
public class ClippedItemContainer extends VerticalContainer {

	/**
	 * Flag stored and restored with the container state.
	 */
	private boolean selectable;

	/**
	 * Flag indicating whether the content is wider than the available width.
	 */
	private boolean overflowing;

	/**
	 * Flag indicating whether the content is right aligned.
	 */
	private boolean rightAligned;

	/**
	 * The visible width of the row at the last layout.
	 */
	private int visibleWidth;

	/**
	 * Creates a new ClippedItemContainer instance.
	 */
	public ClippedItemContainer() {

		allowsAutoTraversal = false;
		isHorizontal = true;
		isVertical = false;

	}

	/**
	 * @see VerticalContainer.layoutItems(Component, int, int, int)
	 */
	protected void layoutItems(Component c, int firstLineWidth, int availWidth,
			int availHeight) {

		// Items go left to right with paddingHorizontal between them. Row height is the tallest
		// child. The focused child is scrolled into view while the row is laid out.
		Wrapper tray = (Wrapper) c;
		int focus = tray.getFocusedIndex();
		int h = 0;
		int currX = 0;
		Component subItem = null;
		Component[] contents = tray.getItems();

		for (int i = 0; i < contents.length; i++) {
			subItem = contents[i];
			int subItemH = subItem.getItemHeight(availWidth,
					availWidth, availHeight);
			int subItemW = subItem.itemWidth;

			if (subItemH > h) {
				h = subItemH;
			}

			boolean last = (i == contents.length - 1);

			// Only the last item may move right, and only when it fits: width 200, currX 50, item
			// 40 gives x = 160.
			if (last && subItem.isRightAligned()) {
				// the last item in a container doesn't have to be left
				// aligned
				if (currX + subItem.itemWidth < availWidth)
					currX = availWidth - subItem.itemWidth;
			}

			int itemX = currX;
			subItem.relativeX = currX;
			subItem.relativeY = 0;
			currX += subItemW + (last ? 0 : paddingHorizontal);
			if (i == focus) {
				// keep the focused item inside the visible area
				if (itemX + getScrollXOffset() < 0) {
					// scroll view to the right
					setScrollXOffset(-itemX, true);
				} else if (currX + getScrollTargetXOffset() > availWidth) {
					// scroll view to the left
					setScrollXOffset(availWidth - currX, true);
				}
				focusedItem = subItem;
			}
			// a non-plain sub-item makes the container interactive
			if (subItem.appearanceMode != 0) {
				// Any child with appearanceMode other than 0 makes the whole container
				// interactive.
				appearanceMode = 3;
			}
		}

		// align sub-items vertically
		for (int i = 0; i < contents.length; i++) {
			subItem = contents[i];

			if (subItem.isVerticalCenter()) {
				// center align
				subItem.relativeY += ((h - subItem.itemHeight) >> 1);
			} else if (subItem.isBottomAligned()) {
				// bottom align
				subItem.relativeY += h - subItem.itemHeight;
			}

		}

		contentHeight = h;
		// Overflow means the total width, with padding, is wider than the space available. It
		// turns on clipping and focus scrolling.
		if (currX > availWidth) {
			overflowing = true;
		} else {
			overflowing = false;
		}
		contentWidth = currX;
		visibleWidth = availWidth;

		// Right alignment needs both layout bits 2 and 0x800 to be set.
		if (((tray.getLayout() & 2) == 2)
				&& ((tray.getLayout() & 0x800) == 2048)) {
			rightAligned = true;
		} else {
			rightAligned = false;
		}

	}

	/**
	 * @see VerticalContainer.focusItem(int, Component, int, FormStyle)
	 */
	public FormStyle focusItem(int axis, Component item,
			int layoutScrollOffset, FormStyle layoutStyle) {

		if (item == null) {
			return null;
		}

		// Only overflowing rows scroll on focus. Offsets come from the scroll target, so they stay
		// correct during an animated scroll.
		if (overflowing && item != null) {

			// calculate using currently visible borders
			if (getScrollTargetXOffset() + item.relativeX < 0) {
				// scroll view to the right
				setScrollXOffset(-item.relativeX, true);
			} else if (getScrollTargetXOffset() + item.relativeX + item.itemWidth > visibleWidth) {
				// scroll view to the left
				setScrollXOffset(visibleWidth - item.relativeX
						- item.itemWidth, true);
			}

		}

		return super.focusItem(axis, item, layoutScrollOffset, layoutStyle);
	}

	/**
	 * @see VerticalContainer.setStyle(FormStyle)
	 */
	protected void setStyle(FormStyle layoutStyle) {
		super.setStyle(layoutStyle);
	}

	/**
	 * @see VerticalContainer.paintContent(Wrapper, Component[], int,
	 *      int, int, int, int, int, int, int, Graphics)
	 */
	protected void paintContent(Wrapper tray,
			Component[] contents, int relativeX, int relativeY, int viewportY,
			int rightBorder, int clipX, int clipY, int clipWidth,
			int clipHeight, Graphics g) {

		if (rightAligned) {
			// When right aligned, the content's right edge lines up with rightBorder.
			relativeX = rightBorder - contentWidth;
		}

		if (overflowing) {
			g.clipRect(relativeX, relativeY, rightBorder - relativeX + 1,
					(contentHeight + 1));
		}

		super.paintContent(tray, contents, relativeX + getScrollXOffset(), relativeY,
				viewportY, rightBorder, clipX, clipY, clipWidth,
				clipHeight, g);

		if (overflowing) {
			// Puts back the clip from before clipRect.
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	/**
	 * @see VerticalContainer.restore(DataInputStream)
	 */
	public void restore(DataInputStream input) throws IOException {
		// Must read fields in the same order persist writes them.
		super.restore(input);
		selectable = input.readBoolean();
		overflowing = input.readBoolean();
		rightAligned = input.readBoolean();
	}

	/**
	 * @see VerticalContainer.persist(DataOutputStream)
	 */
	public void persist(DataOutputStream output) throws IOException {
		super.persist(output);
		output.writeBoolean(selectable);
		output.writeBoolean(overflowing);
		output.writeBoolean(rightAligned);
	}

}
