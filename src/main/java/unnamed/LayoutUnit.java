/*
 * Stores one length as a number that is either pixels or a percentage divided by a scale, and
 * resolves it against the available space when asked. Pending raw text is parsed lazily by
 * resolve, isPercent or writeTo before its fields are used. The parsed fields go through the
 * Persistable streams behind a leading int marker.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Holds a rendering measure, so it does not need to be reparsed.
 */
public class LayoutUnit implements Persistable {
    /**
     * The value.
     */
    private int value;
    /**
     * Determine if the value is percent. If false is px.
     */
    private boolean percent;
    /**
     * Divisor applied to the value of a decimal percentage.
     */
    private int scale;    

    private String rawText;

    public LayoutUnit(int value) {
        this(value, false);
    }

    public LayoutUnit(int value, boolean percent) {
        this.value = value;
        this.percent = percent;
        // A scale of 1 makes value a whole percentage: value 25 with percent set resolves to a
        // quarter of the space.
        this.scale = 1;
    }

    /**
     * Retrive exact position for this units.
     * @param space the available space
     * @return the resolved size
     */
    public int resolve(int space) {
        // Pending raw text is parsed first and then cleared. The exception is em text, which stays
        // and is tried again on each call.
        if (rawText != null) {
            parseRaw();
        }
        if (percent) {
            // Integer arithmetic truncates: 50% of 333 gives 16650/100 = 166.
            return (space * value) / (scale * 100);
        } else {
            return value;
        }
    }

    /**
     * Same as resolve(int).
     */
    public int measure(int space) {
        return resolve(space);
    }

    public boolean isPercent() {
        if (rawText != null) {
            parseRaw();
        }
        return percent;
    }

    public void readFrom(DataInputStream in) throws IOException {
        // Reads and discards the marker int that writeTo writes as 100; the value is not checked.
        in.readInt();
        value = in.readInt();
        scale = in.readInt();
        percent = in.readBoolean();
    }

    public void writeTo(DataOutputStream out) throws IOException {
        if (rawText != null) {
            parseRaw();
        }
        // The leading 100 is a marker that readFrom reads and ignores.
        out.writeInt(100);
        out.writeInt(value);
        out.writeInt(scale);
        out.writeBoolean(percent);
    }

    private void parseRaw() {
        String text = this.rawText;
        int l = text.length();
        // Percent text: digits up to the first other character or a second dot form the value.
        // "50%" gives value 50 with scale 1, while "%" alone leaves no digits, so parseInt throws
        // NumberFormatException.
        if (text.charAt(l - 1) == '%') {
            int tscale = 1;
            int dotIndex = 0;
            StringBuffer buf = new StringBuffer(l);
            for (int i = 0; i < l - 1; i++) {
                char chh = text.charAt(i);

                if (chh == '.') {
                    if (dotIndex != 0) {
                        break;
                    } else {
                        dotIndex = 1;
                    }
                } else if (Character.isDigit(chh)) {
                    buf.append(chh);
                } else {
                    break;
                }

                if (dotIndex != 0) {
                    tscale *= 10;
                }
            }
            this.percent = true;
            this.scale = tscale;
            this.value = Integer.parseInt(buf.toString());
            this.rawText = null;
        } else if (text.endsWith("em")) {
            // em values are left unparsed
        } else {
            // Plain pixel text: a "px" suffix is cut and the rest trimmed, so "12px" and "12 px"
            // both give 12.
            if (text.endsWith("px")) {
                // just drop it.
                text = text.substring(0, l - 2).trim();
            }
            try {
                this.value = Integer.parseInt(text);
            } catch (NumberFormatException e) {
                // When the text is not a whole number, only its leading digits count, so "12abc"
                // gives 12. Text with no leading digit makes parseInt throw.
                StringBuffer buf = new StringBuffer(l);
                for (int i = 0; i < l - 1; i++) {
                    char chh = text.charAt(i);
                    if (Character.isDigit(chh)) {
                        buf.append(chh);
                    } else {
                        break;
                    }
                }
                this.value = Integer.parseInt(buf.toString());
            }
            this.percent = false;
            this.scale = 1;
            this.rawText = null;
        }
    }
}
