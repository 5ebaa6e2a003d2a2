package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A layout view for a Wrapper: it stacks the items top to bottom, remembers the focused one and
 * paints them. Subclasses (ClippedItemContainer) lay them out differently. Its state can be
 * stored (Persistable).
 */
public class VerticalContainer implements Persistable {

	/** Whether focus may move into the items by itself. */
	protected boolean allowsAutoTraversal = true;
	protected boolean isHorizontal;
	protected boolean isVertical = true;
	/** Pixels between two items side by side. */
	protected int paddingHorizontal = 2;
	/** Pixels between two items one above the other. */
	protected int paddingVertical = 1;
	protected int contentWidth;
	protected int contentHeight;
	/** 3 when an item can be interacted with, 0 for plain content. */
	protected int appearanceMode;
	protected Component focusedItem;

	private int scrollXOffset;
	private int scrollTargetXOffset;

	public VerticalContainer() {
	}

	/**
	 * Stacks the items of the container (a Wrapper) and sets contentWidth and contentHeight.
	 */
	protected void layoutItems(Component c, int firstLineWidth, int availWidth, int availHeight) {
		// The component must be a Wrapper, or the cast throws ClassCastException.
		Wrapper tray = (Wrapper) c;
		Component[] contents = tray.getItems();
		int focus = tray.getFocusedIndex();
		int y = 0;
		int maxWidth = 0;
		for (int i = 0; i < contents.length; i++) {
			Component item = contents[i];
			// Each item is measured with availWidth for both its first and its other lines.
			int h = item.getItemHeight(availWidth, availWidth, availHeight);
			item.relativeX = 0;
			item.relativeY = y;
			if (item.itemWidth > maxWidth) {
				maxWidth = item.itemWidth;
			}
			// Padding goes only between items: three items of height 10 with padding 1 give 32.
			y += h + (i == contents.length - 1 ? 0 : paddingVertical);
			// With focus index -1, focusedItem keeps its earlier value.
			if (i == focus) {
				focusedItem = item;
			}
			// Set to 3 if any item is interactive, and never reset to 0 here.
			if (item.appearanceMode != 0) {
				appearanceMode = 3;
			}
		}
		contentWidth = maxWidth;
		contentHeight = y;
	}

	/**
	 * Notes the newly focused item and returns the style it had before.
	 */
	public FormStyle focusItem(int axis, Component item, int layoutScrollOffset, FormStyle layoutStyle) {
		focusedItem = item;
		if (item == null) {
			return null;
		}
		return item.style;
	}

	/**
	 * Takes the spacing from the style (attribute 412 as the gap between items, when set).
	 */
	protected void setStyle(FormStyle layoutStyle) {
		if (layoutStyle == null) {
			return;
		}
		// Attribute 412 sets both the horizontal and the vertical gap to one value.
		Integer gap = layoutStyle.getInteger(412);
		if (gap != null) {
			paddingHorizontal = gap.intValue();
			paddingVertical = gap.intValue();
		}
	}

	/**
	 * Paints the items at their places relative to (x, y); rightBorder is the right edge of the
	 * area. The clip arguments are not changed here.
	 */
	protected void paintContent(Wrapper tray, Component[] contents, int x, int y, int viewportY,
			int rightBorder, int clipX, int clipY, int clipWidth, int clipHeight, Graphics g) {
		for (int i = 0; i < contents.length; i++) {
			Component item = contents[i];
			int itemX = x + item.relativeX;
			int itemY = y + item.relativeY;
			// Each item's own x is passed as its left border.
			item.paint(itemX, itemY, itemX, rightBorder, g);
		}
	}

	public int getScrollXOffset() {
		return scrollXOffset;
	}

	/** Scrolls sideways; the offset is applied at once either way. */
	public void setScrollXOffset(int offset, boolean smooth) {
		scrollTargetXOffset = offset;
		scrollXOffset = offset;
	}

	public int getScrollTargetXOffset() {
		return scrollTargetXOffset;
	}

	/**
	 * Fields are read in exactly the order persist writes them: three booleans, then three ints.
	 * Both methods must change together. Focus, sizes and scroll offsets are not stored.
	 */
	public void restore(DataInputStream input) throws IOException {
		allowsAutoTraversal = input.readBoolean();
		isHorizontal = input.readBoolean();
		isVertical = input.readBoolean();
		paddingHorizontal = input.readInt();
		paddingVertical = input.readInt();
		appearanceMode = input.readInt();
	}

	public void persist(DataOutputStream output) throws IOException {
		output.writeBoolean(allowsAutoTraversal);
		output.writeBoolean(isHorizontal);
		output.writeBoolean(isVertical);
		output.writeInt(paddingHorizontal);
		output.writeInt(paddingVertical);
		output.writeInt(appearanceMode);
	}

	/**
	 * readFrom and writeTo are aliases of restore and persist.
	 */
	public void readFrom(DataInputStream in) throws IOException {
		restore(in);
	}

	public void writeTo(DataOutputStream out) throws IOException {
		persist(out);
	}
}
