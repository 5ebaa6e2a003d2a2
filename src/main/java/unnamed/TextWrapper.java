/*
 * Splits and wraps text into display lines measured with a MIDP Font. wrap returns text that fits
 * and has no newline as one line; otherwise it breaks at newlines and passes each too-wide segment
 * to wrapLine, which breaks at the last space or tab before the width limit or mid-word when there
 * is none. The first line is measured against containerWidth and later ones against
 * nextLineContainerWidth. Once maxLines lines exist, the last visible one is shortened by
 * truncate, trimming from the end in mode 0 or the start in mode 1, and extra lines are dropped.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class TextWrapper {

    /**
     * Example: "a,b," split on ',' gives "a", "b" and "", since a trailing separator leaves an
     * empty last piece; text without the separator comes back alone in a one-element array, with
     * no list allocated.
     */
    public static String[] split(String text, char split) {
        char[] chars = text.toCharArray();
        int start = 0;
        UpdatableList lines = null;
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c == split) {
                if (lines == null) {
                    lines = new UpdatableList();
                }
                lines.add(new String(chars, start, i - start));
                start = i + 1;
            }
        }
        if (lines == null) {
            return new String[]{text};
        } else {
            lines.add(new String(chars, start, chars.length - start));
            String[] array = new String[lines.size()];
            return (String[]) lines.toArray(array);
        }
    }

    public static String[] wrap(String text, Font font, int containerWidth, int nextLineContainerWidth, int maxLines, String truncationSuffix, int truncationMode) {    	

        // Non-positive widths leave nothing to fit against, so the text is returned unwrapped.
        if (containerWidth <= 0 || nextLineContainerWidth <= 0) {
            return new String[]{text};
        }

        // Only '\n' selects the line-by-line path; a lone '\r' is not treated as a break.
        boolean complexLineBreaking = text.indexOf('\n') != -1;
        
        int textWidth = font.stringWidth(text);
        if (textWidth <= containerWidth && !complexLineBreaking) {

            return new String[]{text};
        }

        // The last visible line is the first line when only one is shown, else a continuation line.
        int lastLineWidth = maxLines == 1 ? containerWidth : nextLineContainerWidth;
        UpdatableList lines = new UpdatableList();
        if (complexLineBreaking) {
            char[] chars = text.toCharArray();
            int startLine = 0;
            int nlcount = 0;
            int ch = 0x20;
            for (int i = 0; i < chars.length; i++) {
                ch = chars[i];
                // For "\r\n" the line ends at the '\r' and the '\n' is stepped over further down,
                // so the pair counts as one break.
                boolean isCRLF = ch == '\r' && i < chars.length - 1 && chars[i + 1] == '\n';
                if (ch == '\n' || i == chars.length - 1 || isCRLF) {
                    nlcount++;
                    String theLine = null;
                    // The final char is kept in the last line, since no break char follows it, unless
                    // it is the newline itself.
                    if (i == chars.length - 1 && ch != '\n') {
                        theLine = new String(chars, startLine, i + 1 - startLine);
                    } else {
                        theLine = new String(chars, startLine, i - startLine);
                    }
                    int lineWidth = font.stringWidth(theLine);
                    if (lineWidth <= containerWidth) {
                        lines.add(theLine);
                        // Stops as soon as maxLines whole lines are collected; segments handed to
                        // wrapLine can push the list past maxLines, and the surplus is removed
                        // below.
                        if (lines.size() == maxLines) {
                            break;
                        }
                    } else {
                        wrapLine(theLine, font, lineWidth, containerWidth, nextLineContainerWidth, lines, maxLines, truncationMode);
                    }

                    if (isCRLF) {
                        ch = chars[++i];
                    }
                    startLine = i + 1;
                    // After the first segment every later one is measured against the continuation
                    // width.
                    containerWidth = nextLineContainerWidth;
                }
            }
            //last line is empty eg. text ends with \n. (or \r\n...)
            if ((nlcount > 1 && ch == '\n' || ch == '\n') && lines.size() != maxLines) {
                lines.add("");
            }
        } else {
            wrapLine(text, font, textWidth, containerWidth, nextLineContainerWidth, lines, maxLines, truncationMode);
        }
        // maxLines counts lines, so the last visible line sits at index maxLines - 1.
        if (lines.size() >= maxLines) {
            String lastVisibleLine = (String) lines.get(maxLines - 1);
            if (truncationSuffix == null) {
                truncationSuffix = "...";
            }
            // Truncation uses the width of the last visible line.
            String truncated = truncate(lastVisibleLine, font, lastLineWidth, truncationSuffix, truncationMode);

            lines.set(maxLines - 1, truncated);
            // Drops every line past the last visible one once it has been truncated.
            while (lines.size() > maxLines) {
                lines.remove(lines.size() - 1);
            }
        }
        String[] linesArray = new String[lines.size()];
        return (String[]) lines.toArray(linesArray);
    }

    /**
     * Appends to the shared list rather than returning lines. Widths are summed char by char;
     * lastStopper is the index of the latest space or tab and lastStopperWidth the width up to and
     * including it. Mode 1 with a single line adds the whole text as it is, leaving truncate to
     * cut it from the front.
     */
    public static void wrapLine(String text, Font font, int textWidth, int containerWidth, int nextLineContainerWidth, UpdatableList lines, int maxLines, int truncationMode) {
        if (truncationMode == 1 && maxLines == 1) {
            lines.add(text);
            return;
        }
        int lastVisibleLine = maxLines - 1;
        char[] chars = text.toCharArray();
        int lineWidth = 0;
        int startLine = 0;

		int lastStopper = -1;
		int lastStopperWidth = 0;
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            lineWidth += font.charWidth(ch);
    		// A newline ends the line here without the newline char, and the next line is measured
    		// against the continuation width.
    		if (ch == '\n') {
    			lines.add(new String(chars, startLine, i - startLine));

				lastStopper = -1;
	    		startLine = i + 1;
    			lineWidth = 0;
    			containerWidth = nextLineContainerWidth;
    			i = startLine;
			}
            else if (lineWidth >= containerWidth && i > 0) {
    			// On the last visible line the whole remainder is kept in one line, which wrap
    			// then truncates.
    			if (lines.size() == lastVisibleLine) {
					lines.add(new String(chars, startLine, chars.length - startLine));
					break;
				}

    			if (ch == ' ' || ch == '\t') {
    				String temp = new String(chars, startLine, i - startLine);
    				if (lastStopper != -1 && font.stringWidth(temp) > lineWidth) {
    					if (i > startLine + 1) {
    						i--;
						}
						lines.add(new String(chars, startLine, lastStopper - startLine));
						startLine = lastStopper;
						lineWidth -= lastStopperWidth;
						lastStopper = i;
						lastStopperWidth = lineWidth;
					}
                    else {
						// The break falls on this space or tab, which is dropped, and the next
						// line starts with empty width.
						lines.add(temp);
						startLine = i + 1;
						lineWidth = 0;
						lastStopper = -1;
					}
    			}
                else if (lastStopper == -1) {
    				// With no space seen on this line the word is cut before the current char,
    				// which starts the next line and carries its width.
    				lines.add(new String(chars, startLine, i - startLine));
					startLine = i;
					lineWidth = font.charWidth(chars[i]);
				}
                else {
					// Example: "ab cd" overflowing at 'd' has its stopper at 2, so "ab" is added,
					// the next line starts at 'c' and the width kept is that of "cd".
					lineWidth -= lastStopperWidth;
					lines.add(new String(chars, startLine, lastStopper - startLine));
					startLine = lastStopper + 1;
					lastStopper = -1;
				}
				containerWidth = nextLineContainerWidth;
			}
            else if (ch == ' ' || ch == '\t') {
				lastStopper = i;
				lastStopperWidth = lineWidth;
			}
        }
        
        // After the break at the last visible line the list already holds maxLines lines, so the
        // remainder is not added a second time.
        if (lines.size() != maxLines) {
			lines.add(new String(chars, startLine, chars.length - startLine));
		}
    }

    /**
     * A container narrower than the suffix gets the suffix itself, trimmed until it fits; text
     * that already fits is returned unchanged; otherwise chars are trimmed from the end in mode 0
     * or the start in mode 1 until text plus suffix fits, and the suffix is appended or prepended
     * to match.
     */
    private static String truncate(String text, Font font, int containerWidth, String truncationSuffix, int truncationMode) {
    	try {
    		int width = font.stringWidth(truncationSuffix);
    		int firstLineSize = font.stringWidth(text);
    		int totalWidth = firstLineSize + width;

    		if (containerWidth < width) {
    			String truncated = truncationSuffix;
    		    int firstLineSuffixWidth = font.stringWidth(truncated);
    		    while (firstLineSuffixWidth > containerWidth) {
    		        if (truncationMode == 0) {
    		            truncated = truncated.substring(0, truncated.length() - 1);
    		        } else if (truncationMode == 1) {
    		            truncated = truncated.substring(1);
    		        }
    		        firstLineSuffixWidth = font.stringWidth(truncated);
    		    }
    		    return truncated;
    		} else if (firstLineSize <= containerWidth) {
    			return text;
    		} else {
    			while (totalWidth > containerWidth) {
    		        if (truncationMode == 0) {
    		            text = text.substring(0, text.length() - 1);
    		        } else if (truncationMode == 1) {
    		            text = text.substring(1);
    		        }
    		        totalWidth = font.stringWidth(text) + width;
    		    }
    			if (truncationMode == 0) {
    				return text + truncationSuffix;
    			} else {
    				return truncationSuffix + text;
    			}
    		}
    	} catch (ArrayIndexOutOfBoundsException ex){
    		// An ArrayIndexOutOfBoundsException while measuring or trimming yields an empty line.
    		return "";
    	}
    }
}
