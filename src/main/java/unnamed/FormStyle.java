package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;

/**
 * A style: a font, a colour, an alignment and a table of further attributes keyed by int ids.
 * Ids the toolkit reads: 3 label style (FormStyle), 9-12 checkbox/radio image names (String),
 * 13 popup label (String), 88 TextRenderer, 112 alert auto-dismiss (Boolean), 119 LayoutUnit,
 * 120 bar colour (Integer), 150 text wraps (Boolean), 253 visible (Boolean), 328 scroll mode,
 * 369 max lines, 388 alignment, 412 indent (Integer), 389 selected style (FormStyle),
 * -17 text colour (PersistedIndex).
 */
public class FormStyle {

	/** Text alignment: 0 left, 2 right, 3 centre (LabelItem reads the two low bits). */
	public int alignment;

	private String name;
	private Font font;
	/**
	 * Used only to create the font on first use when none was given.
	 */
	private int fontStyle = Font.STYLE_PLAIN;
	private int fontSize = Font.SIZE_MEDIUM;
	private int color;
	private final Hashtable attributes = new Hashtable();

	public FormStyle() {
		// Black, left-aligned, plain medium system font.
		this(null, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 0x000000, 0);
	}

	public FormStyle(String name, Font font, int color) {
		this(name, font, color, 0);
	}

	public FormStyle(String name, Font font, int color, int alignment) {
		this.name = name;
		this.font = font;
		this.color = color;
		this.alignment = alignment;
	}

	/**
	 * A style with a system font of the given Font style and size, created when first asked for.
	 */
	public FormStyle(String name, int fontStyle, int fontSize, int color, int alignment) {
		// The font stays null here; getFont builds it from fontStyle and fontSize.
		this(name, null, color, alignment);
		this.fontStyle = fontStyle;
		this.fontSize = fontSize;
	}

	/**
	 * Returns a copy with the same font, colour, alignment and attributes, under a new name.
	 */
	public FormStyle copy(String newName) {
		FormStyle copy = new FormStyle(newName, fontStyle, fontSize, color, alignment);
		// The font object is shared, not rebuilt; the table is new, but its values are the same
		// objects.
		copy.font = font;
		java.util.Enumeration keys = attributes.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			copy.attributes.put(key, attributes.get(key));
		}
		return copy;
	}

	/**
	 * Sets an attribute (null removes it) and returns this style, so calls can be chained.
	 */
	public FormStyle set(int id, Object value) {
		if (value == null) {
			// Hashtable rejects null values, so null means removal; ids are boxed as Integer keys.
			attributes.remove(new Integer(id));
		} else {
			attributes.put(new Integer(id), value);
		}
		return this;
	}

	public FormStyle set(int id, int value) {
		return set(id, new Integer(value));
	}

	public FormStyle set(int id, boolean value) {
		return set(id, value ? Boolean.TRUE : Boolean.FALSE);
	}

	public Object getObject(int id) {
		return attributes.get(new Integer(id));
	}

	public Integer getInteger(int id) {
		Object value = getObject(id);
		// A value of another type reads as null, not as an error; the other typed getters do the
		// same.
		return value instanceof Integer ? (Integer) value : null;
	}

	public Boolean getBoolean(int id) {
		Object value = getObject(id);
		return value instanceof Boolean ? (Boolean) value : null;
	}

	/** Same as getBoolean(int). */
	public Boolean getBooleanProperty(int id) {
		return getBoolean(id);
	}

	public String getProperty(int id) {
		Object value = getObject(id);
		return value instanceof String ? (String) value : null;
	}

	/** Same as getProperty(int). */
	public String getString(int id) {
		return getProperty(id);
	}

	public PersistedIndex getColorAttribute(int id) {
		Object value = getObject(id);
		return value instanceof PersistedIndex ? (PersistedIndex) value : null;
	}

	/** The text colour, 0xRRGGBB. */
	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	/** The font; never null (the platform default when none is set). */
	public Font getFont() {
		if (font == null) {
			// Built once and cached; setFont(null) makes the next call build it again.
			font = Font.getFont(Font.FACE_SYSTEM, fontStyle, fontSize);
		}
		return font;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		// Unnamed styles fall back to Object's identity string.
		return name == null ? super.toString() : name;
	}
}
