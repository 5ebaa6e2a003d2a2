package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A text item with an optional icon left of the text and an optional secondary text on a line
 * below it. It is the row of choice groups (ChoiceElement) and the message of an Alert; in a
 * choice group it carries its value, its group and the select/unselect commands.
 */
public class FormItem extends LabelItem {

	/** Gap in pixels between the icon and the text. */
	private static final int ICON_GAP = 2;

	/** Placement hint set by the owner (Alert sets 0). */
	public int anchor;
	/** Position of this item in its choice group, when it is in one. */
	public int index;
	/** Non-zero while the item can be picked with the digit keys. */
	public int state = 1;
	/** When set, a pointer release on the item commits it (and fires an implicit list). */
	public boolean needsCommit = true;

	protected Image image;
	protected String value;
	protected String secondaryText;
	protected ChoiceGroup group;
	protected AppCommand selectCommand;
	protected AppCommand unselectCommand;

	private int imageOffset;
	private int textHeight;

	public FormItem(String text, Image image, FormStyle style) {
		super(null, text, 0, style);
		this.image = image;
	}

	/** The text shown, without the padding spaces its callers put around it. */
	public String getLabel() {
		// Trims both ends, so an entry built as " Inbox" reads "Inbox"; getText() keeps the
		// spaces.
		return getText() == null ? null : getText().trim();
	}

	/** The value kept with the item (the text when none was set). */
	public String getValue() {
		// Falls back to the untrimmed text, so an item without a value returns its padding spaces
		// too.
		if (value == null) {
			return getText();
		}
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
		this.needsLayout = true;
		requestLayout();
	}

	/** A second, smaller line under the text (for example an attachment name); null for none. */
	public void setSecondaryText(String text) {
		// An empty string counts as none, so layout adds no empty second line.
		if (text != null && text.length() == 0) {
			text = null;
		}
		this.secondaryText = text;
		requestLayout();
	}

	public String getSecondaryText() {
		return secondaryText;
	}

	public void setSelectCommand(AppCommand command) {
		this.selectCommand = command;
	}

	public AppCommand getSelectCommand() {
		return selectCommand;
	}

	public void setUnselectCommand(AppCommand command) {
		this.unselectCommand = command;
	}

	public AppCommand getUnselectCommand() {
		return unselectCommand;
	}

	public void setGroup(ChoiceGroup group) {
		this.group = group;
	}

	/**
	 * An explicit group wins; the parent counts only when it is a ChoiceGroup.
	 */
	private ChoiceGroup getGroup() {
		if (group != null) {
			return group;
		}
		if (parent instanceof ChoiceGroup) {
			return (ChoiceGroup) parent;
		}
		return null;
	}

	/**
	 * The position of this item in its choice group (also kept in index); the last known index
	 * when it is in none.
	 */
	public int getPopupItem() {
		ChoiceGroup g = getGroup();
		if (g != null && g.items != null) {
			int i = g.items.indexOf(this);
			// When the item is no longer in the group, index keeps its last value rather than -1.
			if (i != -1) {
				index = i;
			}
		}
		return index;
	}

	/**
	 * The press half of FIRE on the item: it only repaints the item. The choice group acts on the
	 * release of the key (ChoiceGroup.handleRelease selects, flips or commits the item), so the
	 * selection must not change here as well.
	 */
	public void toggle() {
		requestRepaint();
	}

	protected void layout(int firstLineWidth, int lineWidth, int justify) {
		int iconWidth = 0;
		int iconHeight = 0;
		if (image != null) {
			iconWidth = image.getWidth() + ICON_GAP;
			iconHeight = image.getHeight();
		}
		// The text gets the width left after the icon; a 16-pixel icon takes 18 pixels from each
		// line.
		super.layout(firstLineWidth - iconWidth, lineWidth - iconWidth, justify);
		int w = this.width;
		int h = this.height;
		// Height of the main text alone; paint draws the secondary line at this offset.
		textHeight = h;
		if (secondaryText != null) {
			Font f = getFont();
			int sw = f.stringWidth(secondaryText);
			// The row is as wide as the wider of the two lines.
			if (sw > w) {
				w = sw;
			}
			h += f.getHeight();
		}
		// The icon is centred against the text, or the text against a taller icon.
		if (iconHeight > h) {
			imageOffset = 0;
			h = iconHeight;
		} else {
			// Example: text 30 high and icon 16 high gives an offset of 7.
			imageOffset = (h - iconHeight) / 2;
		}
		w += iconWidth;
		this.width = w;
		this.height = h;
		this.contentWidth = w;
		this.contentHeight = h;
	}

	public void paint(int x, int y, int leftBorder, int rightBorder, Graphics g) {
		if (image != null) {
			g.drawImage(image, x, y + imageOffset, Graphics.TOP | Graphics.LEFT);
			int iconWidth = image.getWidth() + ICON_GAP;
			x += iconWidth;
			// Moves the text area right of the icon, matching the width layout used.
			leftBorder += iconWidth;
		}
		super.paint(x, y, leftBorder, rightBorder, g);
		if (secondaryText != null) {
			Font f = getFont();
			g.setFont(f);
			g.setColor(this.textColor);
			// Drawn at the shifted x, so it lines up with the main text, one text height lower.
			g.drawString(secondaryText, x, y + textHeight, Graphics.TOP | Graphics.LEFT);
		}
	}

	protected String getTypeName() {
		return "item";
	}
}
