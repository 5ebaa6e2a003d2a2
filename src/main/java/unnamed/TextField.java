package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import org.torsatix.main.PushEmail;

/**
 * A text entry item: it shows its label and, in a box below it, its text (asterisks for a
 * password). FIRE, a typing key or activate() opens the phone's native TextBox with the label,
 * text, size and constraints; OK puts the edited text back and returns to the form, Cancel just
 * returns. Constraints are the lcdui TextField ones (ANY, EMAILADDR, NUMERIC, ..., PASSWORD,
 * UNEDITABLE); an UNEDITABLE field does not open the editor.
 */
public class TextField extends Component {

	public static final int ANY = javax.microedition.lcdui.TextField.ANY;
	public static final int PASSWORD = javax.microedition.lcdui.TextField.PASSWORD;
	public static final int UNEDITABLE = javax.microedition.lcdui.TextField.UNEDITABLE;
	private static final int CONSTRAINT_MASK = javax.microedition.lcdui.TextField.CONSTRAINT_MASK;

	/** Pixels between the box border and the text. */
	private static final int BOX_PADDING = 2;
	/** At most this many lines of the text are shown in the box. */
	private static final int MAX_SHOWN_LINES = 40;

	private String fieldLabel;
	private String fieldText;
	private int maxSize;
	private int constraints;
	private int inputMode;
	private FormStyle fieldStyle;
	private AppCommand selectCommand;

	private String[] labelLines;
	private String[] valueLines;
	private int labelHeight;
	private int boxHeight;

	public TextField(String label, String text, int maxSize, int constraints, FormStyle style) {
		super(null, 0, 0, style);
		this.fieldLabel = label;
		this.fieldText = text == null ? "" : text;
		// A size of zero or less becomes 255.
		this.maxSize = maxSize > 0 ? maxSize : 255;
		this.constraints = constraints;
		this.fieldStyle = style;
		// Over-long initial text is cut to maxSize, e.g. "abcdefg" with maxSize 5 becomes "abcde".
		if (this.fieldText.length() > this.maxSize) {
			this.fieldText = this.fieldText.substring(0, this.maxSize);
		}
	}

	// ---- text (four names for reading, two for writing)

	public String getString() {
		return fieldText;
	}

	/** Same as getString(). */
	public String getText() {
		return fieldText;
	}

	/** Same as getString(). */
	public String getValue() {
		return fieldText;
	}

	/** Same as getString(). */
	public String getContent() {
		return fieldText;
	}

	public void setString(String text) {
		if (text == null) {
			text = "";
		}
		// Like the constructor, this stores null as "" and cuts to maxSize. changed() follows
		// because the line count, and so the box height, may change.
		if (text.length() > maxSize) {
			text = text.substring(0, maxSize);
		}
		this.fieldText = text;
		changed();
	}

	/** Same as setString(String). */
	public void setText(String text) {
		setString(text);
	}

	/** The label shown above the box. */
	public String getLabel() {
		return fieldLabel;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public int getConstraints() {
		return constraints;
	}

	public void setConstraints(int constraints) {
		this.constraints = constraints;
		changed();
	}

	/** Same as setConstraints(int). */
	public void setInputConstraints(int constraints) {
		setConstraints(constraints);
	}

	/** Keeps the preferred input mode (a hint only; the native editor chooses its own). */
	public void setInputMode(int mode) {
		this.inputMode = mode;
	}

	public int getInputMode() {
		return inputMode;
	}

	/**
	 * A command offered while the field has the focus (added as an item command); FIRE still
	 * opens the editor.
	 */
	public void setSelectCommand(AppCommand command) {
		// The old command is removed first, so at most one select command is on the field.
		if (selectCommand != null) {
			removeCommand(selectCommand);
		}
		this.selectCommand = command;
		if (command != null) {
			addCommand(command);
		}
	}

	private void changed() {
		requestLayout();
		requestRepaint();
	}

	private boolean isPassword() {
		return (constraints & PASSWORD) != 0;
	}

	private boolean isEditable() {
		return (constraints & UNEDITABLE) == 0;
	}

	/**
	 * Order of preference: the style now set on the component, then the constructor's style, then
	 * Resources.textFieldStyle.
	 */
	private FormStyle currentStyle() {
		if (style != null) {
			return style;
		}
		if (fieldStyle != null) {
			return fieldStyle;
		}
		return Resources.textFieldStyle;
	}

	private Font fieldFont() {
		return currentStyle().getFont();
	}

	private String shownText() {
		if (!isPassword()) {
			return fieldText;
		}
		// One asterisk per character, so the length stays visible: "abc" is shown as "***".
		StringBuffer stars = new StringBuffer(fieldText.length());
		for (int i = 0; i < fieldText.length(); i++) {
			stars.append('*');
		}
		return stars.toString();
	}

	// ---- layout and paint

	protected void layout(int firstLineWidth, int lineWidth, int justify) {
		// A non-positive lineWidth falls back to firstLineWidth. Label and box both use one width.
		if (lineWidth <= 0) {
			lineWidth = firstLineWidth;
		}
		Font font = fieldFont();
		int lineHeight = font.getHeight();
		if (fieldLabel != null && fieldLabel.trim().length() > 0) {
			// The label is cut to at most 3 lines ending in "...".
			labelLines = TextWrapper.wrap(fieldLabel, font, lineWidth, lineWidth, 3, "...", 0);
		} else {
			labelLines = new String[0];
		}
		labelHeight = labelLines.length * lineHeight;
		// Padding on both sides plus a 1 px border on each: lineWidth 100 gives 100 - 4 - 2 = 94,
		// never below 10.
		int innerWidth = lineWidth - 2 * BOX_PADDING - 2;
		if (innerWidth < 10) {
			innerWidth = 10;
		}
		String shown = shownText();
		if (shown.length() == 0) {
			valueLines = new String[0];
		} else {
			valueLines = TextWrapper.wrap(shown, font, innerWidth, innerWidth, MAX_SHOWN_LINES, "...", 0);
		}
		// Empty text still reserves one line, so the box keeps its height: with lineHeight 12 it
		// is 12 + 4 + 2 = 18.
		int shownLines = valueLines.length == 0 ? 1 : valueLines.length;
		boxHeight = shownLines * lineHeight + 2 * BOX_PADDING + 2;
		this.width = lineWidth;
		this.height = labelHeight + boxHeight;
		this.contentWidth = this.width;
		this.contentHeight = this.height;
	}

	public void paint(int x, int y, int leftBorder, int rightBorder, Graphics g) {
		// Nothing is drawn before the first layout().
		if (valueLines == null) {
			return;
		}
		FormStyle st = currentStyle();
		Font font = st.getFont();
		int lineHeight = font.getHeight();
		g.setFont(font);
		g.setColor(st.getColor());
		for (int i = 0; i < labelLines.length; i++) {
			g.drawString(labelLines[i], x, y + i * lineHeight, Graphics.TOP | Graphics.LEFT);
		}
		int boxY = y + labelHeight;
		int boxWidth = this.width;
		// The box is narrowed to rightBorder only when that edge lies inside the laid-out width.
		if (rightBorder > x && rightBorder - x < boxWidth) {
			boxWidth = rightBorder - x;
		}
		// A grey background marks an UNEDITABLE field.
		g.setColor(isEditable() ? 0xFFFFFF : 0xEEEEEE);
		g.fillRect(x, boxY, boxWidth - 1, boxHeight - 1);
		g.setColor(focused ? 0x003399 : 0x808080);
		g.drawRect(x, boxY, boxWidth - 1, boxHeight - 1);
		// The focused box gets a second, inner rectangle, making a 2 px border.
		if (focused) {
			g.drawRect(x + 1, boxY + 1, boxWidth - 3, boxHeight - 3);
		}
		g.setColor(st.getColor());
		// Text starts after the 1 px border and the padding.
		int textY = boxY + 1 + BOX_PADDING;
		for (int i = 0; i < valueLines.length; i++) {
			g.drawString(valueLines[i], x + 1 + BOX_PADDING, textY, Graphics.TOP | Graphics.LEFT);
			textY += lineHeight;
		}
	}

	protected String getTypeName() {
		return "textfield";
	}

	// ---- input

	protected boolean handleKeyPress(int keyCode, int gameAction) {
		// Typing keys are digits, '*', '#' and printable ASCII codes 33 to 126.
		boolean typing = (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
				|| keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND
				|| (keyCode > 32 && keyCode < 127);
		// A key the device maps to UP or DOWN keeps moving the focus instead of opening the
		// editor.
		if (gameAction == Canvas.FIRE || (typing && gameAction != Canvas.UP && gameAction != Canvas.DOWN)) {
			if (isEditable()) {
				openEditor();
				return true;
			}
		}
		return super.handleKeyPress(keyCode, gameAction);
	}

	/** Opens the native editor (nothing happens for an UNEDITABLE field). */
	public void activate() {
		if (isEditable()) {
			openEditor();
		}
	}

	/**
	 * Shows a native TextBox with this field's label, text, size and constraints. OK stores the
	 * text, tells the form's item listener and returns to the form; Cancel only returns.
	 */
	public void openEditor() {
		// The screen to return to is chosen now: Resources.display if set, else PushEmail.display.
		final Display lcd = Display.getDisplay(PushEmail.pushEmail);
		final Displayable back = Resources.display != null ? (Displayable) Resources.display
				: (Displayable) PushEmail.display;
		// The editor title is the label without a trailing colon ("Name:" gives "Name"), or "Edit"
		// when nothing is left.
		String title = fieldLabel == null ? "" : fieldLabel.trim();
		if (title.endsWith(":")) {
			title = title.substring(0, title.length() - 1).trim();
		}
		if (title.length() == 0) {
			title = "Edit";
		}
		int lcduiConstraints = toLcduiConstraints(constraints);
		// The size is raised to the text length because TextBox rejects text longer than its
		// maximum size.
		int size = maxSize;
		if (fieldText.length() > size) {
			size = fieldText.length();
		}
		TextBox box;
		try {
			box = new TextBox(title, fieldText, size, lcduiConstraints);
		} catch (IllegalArgumentException e) {
			// The text does not fit the constraints (for example letters in a numeric field).
			box = new TextBox(title, "", size, lcduiConstraints);
		}
		final TextBox editor = box;
		final Command ok = new Command("OK", Command.OK, 1);
		final Command cancel = new Command("Cancel", Command.CANCEL, 1);
		editor.addCommand(ok);
		editor.addCommand(cancel);
		editor.setCommandListener(new javax.microedition.lcdui.CommandListener() {
			public void commandAction(Command c, Displayable d) {
				if (c == ok) {
					// setString cuts to maxSize again. The item listener is told only on OK.
					setString(editor.getString());
					fireChange();
				}
				if (back != null) {
					lcd.setCurrent(back);
				}
				// Repaints after both OK and Cancel.
				requestRepaint();
			}
		});
		lcd.setCurrent(editor);
	}

	/**
	 * Maps this field's constraints to lcdui TextField constraints: the input kind (ANY to
	 * DECIMAL; anything else becomes ANY) and the modifier flags except UNEDITABLE.
	 */
	static int toLcduiConstraints(int constraints) {
		int kind = constraints & CONSTRAINT_MASK;
		// Input kinds above DECIMAL are replaced with ANY.
		if (kind > javax.microedition.lcdui.TextField.DECIMAL) {
			kind = javax.microedition.lcdui.TextField.ANY;
		}
		// UNEDITABLE is dropped and only the listed modifier flags are kept; any other bits are
		// cleared.
		int flags = constraints & ~CONSTRAINT_MASK & ~UNEDITABLE;
		flags &= javax.microedition.lcdui.TextField.PASSWORD
				| javax.microedition.lcdui.TextField.SENSITIVE
				| javax.microedition.lcdui.TextField.NON_PREDICTIVE
				| javax.microedition.lcdui.TextField.INITIAL_CAPS_WORD
				| javax.microedition.lcdui.TextField.INITIAL_CAPS_SENTENCE;
		return kind | flags;
	}
}
