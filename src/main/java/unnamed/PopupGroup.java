package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The collapsed row of a popup ChoiceGroup: a box with the selected element's text (or the
 * popup label when nothing is selected) and the popup mark image at its right end. The group
 * that owns it is its listener; it reads the elements from it.
 */
public class PopupGroup extends Component {

	/**
	 * Space in pixels between the border and the text or mark. layout and paint must both use it
	 * so the box and its contents line up.
	 */
	private static final int BOX_PADDING = 2;

	/** The owning choice group. */
	public CommandHandler listener;
	/** The mark drawn at the right end of the row (the group sets it). */
	public Image markImage;

	private String popupLabel;
	private int selectedIndex = -1;
	private int maxRows;
	private int columns;
	private FormStyle popupStyle;

	public PopupGroup(String label, Image image, FormStyle style) {
		super(null, 0, 0, style);
		this.popupLabel = label;
		this.markImage = image;
		this.popupStyle = style;
	}

	public void setMaxRows(int rows) {
		this.maxRows = rows;
	}

	public void setColumns(int columns) {
		this.columns = columns;
	}

	public int getMaxRows() {
		return maxRows;
	}

	public int getColumns() {
		return columns;
	}

	public void setImage(Image image) {
		this.markImage = image;
	}

	/** The text shown while no element is selected. */
	public void setLabel(String label) {
		this.popupLabel = label;
	}

	/** Shows the element at this position of the group. */
	public void select(int index) {
		this.selectedIndex = index;
	}

	/** The selected element of the group, or null when there is none. */
	public Component getSelectedItem() {
		// select() does not check the index. A negative or stale index, or an owner that is not a
		// ChoiceGroup, gives null here.
		if (listener instanceof ChoiceGroup && selectedIndex >= 0) {
			ChoiceGroup group = (ChoiceGroup) listener;
			if (group.items != null && selectedIndex < group.items.size()) {
				return (Component) group.items.get(selectedIndex);
			}
		}
		return null;
	}

	private String shownText() {
		Component item = getSelectedItem();
		if (item instanceof LabelItem) {
			String text = ((LabelItem) item).getText();
			if (text != null) {
				return text.trim();
			}
		}
		// The popup label shows when nothing is selected, or when the selected element is not a
		// LabelItem or has no text. A null label shows as empty.
		return popupLabel == null ? "" : popupLabel;
	}

	/**
	 * The row's own style comes first, then the style given to the constructor, then the shared
	 * choice group style.
	 */
	private FormStyle currentStyle() {
		if (style != null) {
			return style;
		}
		if (popupStyle != null) {
			return popupStyle;
		}
		return Resources.choiceGroupStyle;
	}

	protected void layout(int firstLineWidth, int lineWidth, int justify) {
		// The width is the smaller of the two line widths. When that is zero or less, lineWidth
		// stands in, then justify. For example, 120 and 176 give 120, and 0 and 176 give 176.
		int w = firstLineWidth > lineWidth ? lineWidth : firstLineWidth;
		if (w <= 0) {
			w = lineWidth > 0 ? lineWidth : justify;
		}
		Font font = currentStyle().getFont();
		int h = font.getHeight();
		if (markImage != null && markImage.getHeight() > h) {
			h = markImage.getHeight();
		}
		this.width = w;
		// The height is the taller of font and mark, plus padding above and below, plus one border
		// pixel on each side. A 16-pixel font with a 12-pixel mark gives 16 + 4 + 2 = 22.
		this.height = h + 2 * BOX_PADDING + 2;
		this.contentWidth = this.width;
		this.contentHeight = this.height;
	}

	public void paint(int x, int y, int leftBorder, int rightBorder, Graphics g) {
		FormStyle st = currentStyle();
		Font font = st.getFont();
		int w = this.width;
		// The box is narrowed to end at rightBorder when its laid-out width is unset or would
		// cross it.
		if (rightBorder > x && (w <= 0 || rightBorder - x < w)) {
			w = rightBorder - x;
		}
		int h = this.height;
		g.setColor(0xFFFFFF);
		g.fillRect(x, y, w - 1, h - 1);
		// The border shows focus when either this row or its owning group has it.
		boolean hasFocus = focused || (listener instanceof Component && ((Component) listener).focused);
		g.setColor(hasFocus ? 0x003399 : 0x808080);
		g.drawRect(x, y, w - 1, h - 1);
		int markWidth = 0;
		if (markImage != null) {
			markWidth = markImage.getWidth() + BOX_PADDING;
			g.drawImage(markImage, x + w - 1 - BOX_PADDING - markImage.getWidth(), y + (h - markImage.getHeight()) / 2,
					Graphics.TOP | Graphics.LEFT);
		}
		// clipRect only narrows the clip, so the old clip is saved here and restored after the
		// text for whatever is painted next.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// The text clip stops short of the mark, so a long text is cut off rather than drawn under
		// the mark.
		g.clipRect(x + 1, y + 1, w - 2 - markWidth, h - 2);
		g.setFont(font);
		g.setColor(st.getColor());
		g.drawString(shownText(), x + 1 + BOX_PADDING, y + 1 + BOX_PADDING, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	protected String getTypeName() {
		return "popup";
	}
}
