/*
 * A form component that holds ChoiceElement children and tracks which of them are chosen, in a
 * mode fixed by the constructor. In exclusive mode one selectedIndex is kept. In multiple mode
 * each element keeps its own flag and swaps its Select/Unselect commands. In popup mode a
 * PopupGroup draws one collapsed row; fire or a tap expands the full list with OK/Cancel, and
 * collapsing restores the parent's scroll. In implicit mode the focused element counts as the
 * selection. Key and pointer handlers feed setSelectedIndex, fireChange and
 * expandPopup/collapsePopup, while insert and delete shift selectedIndex so it still names the
 * same element.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChoiceGroup extends Wrapper implements CommandHandler {

	/**
	 * Shared by every instance: setElementSelected swaps which of these two an element offers, and
	 * onCommand maps them to setSelectedIndex(focusedIndex, true) or (focusedIndex, false).
	 */
	public static final AppCommand SELECT_COMMAND = new AppCommand(
			" Select", 8, 9);

	public static final AppCommand UNSELECT_COMMAND = new AppCommand(
			" Unselect", 8, 10);

	/**
	 * Index of the single selection, or -1 for none; multiple mode leaves it alone and reports -1
	 * from getSelectedIndex.
	 */
	private int selectedIndex = -1;

	private boolean multipleSelect;

	protected int choiceType;

	/**
	 * True only for Choice.IMPLICIT built with autonomousChoice; then getSelectedIndex and
	 * getSelectedFlags follow focusedIndex.
	 */
	private boolean implicitSelect;

	/**
	 * Command put on the screen after an implicit choice; when null, ListScreen.DEFAULT_COMMAND is
	 * used instead.
	 */
	private AppCommand selectCommand;

	/**
	 * Static, so the first instance to call createCheckImage draws it with its colors and every
	 * later instance reuses it.
	 */
	private static Image checkImage;

	private boolean popupMode;

	private int foregroundColor = 0x00;

	private int backgroundColor = 0x00FFFFFF;

	/**
	 * Draws the single collapsed row of a popup group; its listener is this group, so its commands
	 * come back through handleCommand.
	 */
	private PopupGroup popupGroup;

	/**
	 * Starts true for a popup; expandPopup clears it and collapsePopup sets it again.
	 */
	private boolean popupCollapsed;

	/**
	 * Parent scroll offset saved by expandPopup and put back by collapsePopup.
	 */
	private int parentScrollY;

	/**
	 * Position recorded by layout while expanded; adjustLayout, contains and containsPoint use its
	 * distance from the current x and y.
	 */
	private int savedX;

	private int savedY;

	/**
	 * Top of the list content below the gaps and a side label; expandPopup scrolls offsetY to it.
	 */
	private int baseY;

	/**
	 * Receives commands that onCommand does not handle itself.
	 */
	private CommandHandler listener;

	/**
	 * Set once the popup branch of setStyle(FormStyle, boolean) has installed a select command, so
	 * that branch runs only once.
	 */
	private boolean selectCommandSet;

	/**
	 * Set by handlePress when a press counted as a tap; handlePointerUp consumes it and clears it.
	 */
	private boolean pendingKeyCheck;

	public ChoiceGroup(String text, int choiceType, FormStyle style) {
		this(text, choiceType, new String[0], null, style, false);
	}

	public ChoiceGroup(String text, int choiceType, String[] stringElements,
			Image[] imageElements, FormStyle style, boolean autonomousChoice) {
		this(text, choiceType, createElements(stringElements, imageElements,
				choiceType, style), style, autonomousChoice);
	}

	public ChoiceGroup(String text, int choiceType, ChoiceElement[] elements,
			FormStyle style, boolean autonomousChoice) {
		super(text, false, style, -1);
		if (choiceType == Choice.EXCLUSIVE) {
			// EXCLUSIVE needs no extra flag: selectedIndex alone tracks its choice.
			;
		} else if (choiceType == Choice.MULTIPLE) {
			multipleSelect = true;
		} else if (choiceType == Choice.POPUP) {
			popupMode = true;
			popupCollapsed = true;
			popupGroup = new PopupGroup(null, null, style);
			// The popup list shows at most 8 rows in 2 columns.
			popupGroup.setMaxRows(8);
			popupGroup.setColumns(2);
			popupGroup.listener = this;			
		} else if (choiceType == Choice.IMPLICIT && autonomousChoice) {
			implicitSelect = true;
			hasPendingSelection = true;
			selectedIndex = 0; // an implicit list starts on its first entry until focus moves
		} else {
			// IMPLICIT without autonomousChoice and any unknown type are rejected.
			throw new IllegalArgumentException();
		}
		// Stored before the elements are appended, because append reads choiceType.
		this.choiceType = choiceType;
		if (elements != null) {
			for (int i = 0; i < elements.length; i++) {
				append(elements[i]);
			}
		}
	}

	/**
	 * A null images array means no icons; otherwise it must be exactly as long as strings, or
	 * IllegalArgumentException is thrown.
	 */
	protected static ChoiceElement[] createElements(String[] strings,
			Image[] images, int type, FormStyle style) {

		if ((images == null) || (images.length == strings.length)) {
			ChoiceElement[] elements = new ChoiceElement[strings.length];
			for (int i = 0; i < strings.length; ++i) {
				Image image = null;
				if (images != null) {
					image = images[i];
				}
				elements[i] = new ChoiceElement(strings[i], image, type,
						style);
			}
			return elements;
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Draws a 9x12 mark once, filling it with the background color and drawing the mark's lines in
	 * the foreground color.
	 */
	protected Image createCheckImage() {
		if (checkImage == null) {

			checkImage = Image.createImage(9, 12);
			Graphics g1 = checkImage.getGraphics();

			g1.setColor(backgroundColor);
			g1.fillRect(0, 0, 10, 13);

			g1.setColor(foregroundColor);

			g1.drawLine(0, 0, 9, 0);
			g1.drawLine(3, 3, 3, 9);
			g1.drawLine(4, 3, 4, 10);
			g1.drawLine(5, 3, 5, 9);
			g1.drawLine(2, 8, 6, 8);
			g1.drawLine(1, 7, 7, 7);
		}
		return checkImage;
	}

	public ChoiceElement getItem(int index) {
		return (ChoiceElement) items.get(index);
	}

	/**
	 * Same as getItem(int).
	 */
	public ChoiceElement getElement(int index) {
		return getItem(index);
	}

	public int append(String text, Image image, FormStyle style) {
		return append(new ChoiceElement(text, image, choiceType, style), style);
	}

	public int append(ChoiceElement element) {
		return append(element, null);
	}

	/**
	 * Returns the new element's position, which is the last one. For example, if selectedIndex is
	 * 1 and a pre-selected element lands at 3 in an exclusive group, element 1 is unticked and
	 * selectedIndex becomes 3.
	 */
	public int append(ChoiceElement element, FormStyle style) {
		addItem(element);
		if (style != null) {
			element.applyStyle(style);
		}
		int index = items.size() - 1;
		if (this.choiceType == Choice.EXCLUSIVE && element.selected) {
			if (selectedIndex != -1) {
				ChoiceElement prev = (ChoiceElement) getItemAt(selectedIndex);
				prev.setSelected(false);
			}
			selectedIndex = index;
		}
		if (multipleSelect) {
			// Re-applies the element's own flag so that its Select/Unselect commands match it.
			setElementSelected(element, element.selected);
			element.setGroup(this);
		}
		// The first element appended to a collapsed popup with no selection becomes the shown row.
		if (popupMode && popupCollapsed && selectedIndex == -1) {
			popupGroup.select(element.index);
			selectedIndex = 0;
		}
		return index;
	}

	public void insert(int index, ChoiceElement element) {
		insertItem(index, element);
		// The stored selection follows the element it names, as in delete.
		if (selectedIndex != -1 && index <= selectedIndex) {
			selectedIndex++;
		}
	}

	/**
	 * Keeps selectedIndex on the same element. For example, with selectedIndex 3, deleting 1 gives
	 * 2 and deleting 3 gives -1.
	 */
	public void delete(int index) {
		removeItem(index);
		if (popupMode) {
			if (selectedIndex == index) {
				if (items.size() > 0) {
					// Reset before setSelectedIndex so that it does not untick the element that
					// now sits in the deleted slot; a collapsed popup then shows element 0.
					selectedIndex = -1;
					if (popupCollapsed) {
						setSelectedIndex(0, true);
					}
				} else {
					selectedIndex = -1;
				}
			} else if (index < selectedIndex) {
				selectedIndex--;
			}
		} else if (selectedIndex == index) {
			selectedIndex = -1;
		} else if (index < selectedIndex) {
			selectedIndex--;
		}
	}

	public void deleteAll() {
		clear();
	}

	public void clear() {
		// Cleared before the list empties so no stale index outlives its element.
		selectedIndex = -1;
		super.clear();
	}

	/**
	 * Reads the element's flag directly, so an implicit group's focused element is not reported
	 * here, unlike in getSelectedFlags.
	 */
	public boolean isSelected(int index) {
		ChoiceElement item = (ChoiceElement) items.get(index);
		return item.selected;
	}

	/**
	 * Returns -1 for multiple mode or an empty group; an implicit group with focus returns
	 * focusedIndex, otherwise the stored selectedIndex.
	 */
	public int getSelectedIndex() {
		if (!multipleSelect && items.size() != 0) {
			if (implicitSelect && focusedIndex != -1) {
				return focusedIndex;
			}
			return selectedIndex;
		}
		return -1;
	}

	/**
	 * flags must hold at least one slot per element; slots past the element count are left
	 * untouched. Example: an exclusive group of three with selectedIndex 1 gives {false, true,
	 * false} and returns 1.
	 */
	public int getSelectedFlags(boolean[] flags) {
		if (flags.length < items.size()) {
			throw new IllegalArgumentException();
		}
		ChoiceElement[] elements = (ChoiceElement[]) items
				.toArray(new ChoiceElement[items.size()]);
		int count = 0;
		for (int i = 0; i < elements.length; i++) {
			// An element counts as selected when it is flagged (outside an implicit group, whose
			// selection is the focused element), or is the single selection getSelectedIndex gives.
			if ((elements[i].selected && !implicitSelect)
					|| (implicitSelect && i == focusedIndex)
					|| (!multipleSelect && i == getSelectedIndex())) {
				flags[i] = true;
				count++;
			} else {
				flags[i] = false;
			}
		}
		return count;
	}

	/**
	 * In multiple mode this sets the one element's flag. In the single modes a false value is
	 * ignored; otherwise the old element is unticked and the new one ticked.
	 */
	public void setSelectedIndex(int index, boolean selected) {
		if (multipleSelect) {
			ChoiceElement element = (ChoiceElement) items.get(index);
			setElementSelected(element, selected);
		} else {
			if (!selected) {
				return;
			}
			if (selectedIndex != -1) {
				ChoiceElement oldElement = (ChoiceElement) items
						.get(selectedIndex);
				oldElement.setSelected(false);
			}
			if (index != -1) {
				selectedIndex = index;
				ChoiceElement newElement = (ChoiceElement) items.get(index);
				newElement.setSelected(true);
				// Once styled, a visible group refreshes the element now; a hidden one records it
				// in hasPendingSelection and pendingIndex for later.
				if (styleApplied) {
					if (isVisible()) {
						refreshItem(index, newElement, 0, true);
					} else {
						hasPendingSelection = true;
						pendingIndex = index;
					}
				}
				if (popupMode) {
					// Mirrors the choice into popupGroup so the collapsed row shows it.
					popupGroup.select(newElement.getPopupItem());
				}
			}
		}
		if (isVisible()) {
			relayout(false);
			requestRepaint();
		}
	}

	/**
	 * Moves the list's focus to the element at index (setFocusedIndex); ticks nothing.
	 */
	public void setSelectedIndex(int index) {
		setFocusedIndex(index);
	}

	/**
	 * A null or empty array is ignored, and one shorter than the element count is rejected.
	 */
	public void setSelectedFlags(boolean[] flags) {
		if (flags == null || flags.length == 0) {
			return;
		}
		if (flags.length < items.size()) {
			throw new IllegalArgumentException();
		}
		if (!multipleSelect) {
			// In single modes the first true flag wins. For example, {false, true, true} selects
			// 1, and an array with no true flag selects 0.
			int index = 0;
			for (int i = 0; i < flags.length; i++) {
				if (flags[i]) {
					index = i;
					break;
				}
			}
			// With two elements and flags {false, false, true}, the first true index 2 lies past
			// the list, so it falls back to 0.
			if (index >= items.size()) {
				index = 0;
			}
			setSelectedIndex(index, true);
		} else {
			ChoiceElement[] elements = (ChoiceElement[]) items
					.toArray(new ChoiceElement[items.size()]);
			for (int i = 0; i < elements.length; i++) {
				setElementSelected(elements[i], flags[i]);
			}
		}
		if (isVisible()) {
			relayout(false);
			requestRepaint();
		}
	}

	/**
	 * A popup left expanded collapses when the screen is shown again.
	 */
	protected void onShow() {
		if (popupMode && !popupCollapsed) {
			collapsePopup();
		}
	}

	/**
	 * A collapsed popup is drawn by popupGroup as its one row; a nested item or the expanded list
	 * uses the normal painting.
	 */
	public void paint(int px, int py, int left, int right,
			Graphics g) {
		if (nestedItem != null) {
			super.paint(px, py, left, right, g);
		} else if (popupMode && popupCollapsed) {
			popupGroup.paint(px, py, left, right, g);
		} else {
			super.paint(px, py, left, right, g);
		}
	}

	protected void adjustLayout(int offsetX, int offsetY, int valueX) {
		super.adjustLayout(offsetX, offsetY, valueX);
		if (nestedItem != null) {
			return;
		}
		// While expanded, the offsets shift by the gap between the position saved at the start of
		// layout and the position taken from popupGroup.
		if (popupMode && !popupCollapsed) {
			this.offsetX += savedX - x;
			this.offsetY += savedY - y;
		}
	}

	protected void layout(int viewY, int viewX, int viewWidth) {
		super.layout(viewY, viewX, viewWidth);
		if (nestedItem != null) {
			return;
		}
		if (popupMode) {
			// The check image goes into popupGroup on the first layout that finds none.
			if (popupGroup.markImage == null) {
				popupGroup.setImage(createCheckImage());
			}
			if (popupCollapsed) {
				// A collapsed popup with elements but no shown row defaults to element 0.
				if (popupGroup.getSelectedItem() == null && items.size() > 0) {
					ChoiceElement choiceItem = (ChoiceElement) items.get(0);
					popupGroup.select(choiceItem.getPopupItem());
				}
				focusY = -9999;
			} else {
				savedX = x;
				savedY = y;
			}
			int testY = viewX + topPad
					+headHeight() + innerGap + bottomPad + tailHeight()
					+tailGap;
			popupGroup.layout(testY, testY, viewWidth);
			// Example: y 10, lowerGap 2, upperGap 3 and a side label 14 high with labelGap 4 give
			// baseY 33.
			baseY = y + lowerGap + upperGap;
			if (!labelAbove && labelItem != null) {
				baseY += ((LabelItem) labelItem).height + labelGap;
			}
			if (popupGroup.x > x) {
				x = popupGroup.x;
			}
			y = popupGroup.y;
			// A collapsed popup takes only the height of its one row.
			if (popupCollapsed) {
				contentHeight = popupGroup.height;
			}
		}
	}

	protected void notifyParent(Component item) {
		// A collapsed popup reports straight to a parent Wrapper through childChanged instead of
		// the normal propagation.
		if (popupMode && popupCollapsed) {
			if (parent instanceof Wrapper) {
				focusY = -9999;
				((Wrapper) parent).childChanged(this);
			}
		} else {
			super.notifyParent(item);
		}
	}

	protected String getTypeName() {
		return "choicegroup";
	}

	/**
	 * Collapses the popup back to one row and restores the parent scroll
	 * position saved on expansion.
	 */
	private void collapsePopup() {
		// Does nothing if already collapsed; the scroll is restored before relayout.
		if (popupCollapsed) {
			return;
		}
		getScreen().refresh();
		popupCollapsed = true;
		focusY = -9999;
		if (parent instanceof Wrapper) {
			((Wrapper) parent).setScrollY(parentScrollY, false);
		}
		relayout(false);
	}

	/**
	 * Expands the popup: it swaps in OK/Cancel, remembers the parent scroll
	 * position and focuses the selected element.
	 */
	private void expandPopup() {
		// Does nothing if already expanded. The scroll is saved before the flag flips, and the
		// focus rectangle is copied from the selected child so the highlight starts there.
		if (!popupCollapsed) {
			return;
		}
		getScreen().setCommands(
				new AppCommand[] { Resources.OK_COMMAND,
						Resources.CANCEL_COMMAND });
		if (parent instanceof Wrapper) {
			parentScrollY = ((Wrapper) parent).getScrollY();
		}
		popupCollapsed = false;
		setFocusedIndex(selectedIndex);
		if (selectedIndex != -1) {
			Component item = (Component)items.get(selectedIndex);
			focusX = item.childX;
			focusY = item.childY;
			focusWidth = item.width;
			focusHeight = item.height;
		}
		relayout(false);
		// Set last, after relayout, so the list opens scrolled to where its content starts.
		offsetY = baseY;
	}

	protected boolean handleKeyPress(int keyCode, int gameAction) {
		if (items.size() == 0) {
			return super.handleKeyPress(keyCode, gameAction);
		}
		boolean pointer = getScreen().isFireKey(keyCode, gameAction);
		boolean handled = false;
		// A collapsed popup skips the list's own key handling, so focus does not move inside the
		// hidden list.
		if (!(popupMode && popupCollapsed)) {
			handled = super.handleKeyPress(keyCode, gameAction);
		}
		if (!handled) {
			ChoiceElement select = (ChoiceElement) focusedItem;
			// Fire on a collapsed popup activates it; fire on a focused element toggles that
			// element.
			if (popupMode && popupCollapsed && pointer) {
				activate();
				return true;
			}
			if (pointer && select != null) {
				select.toggle();
				return true;
			} else if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
				// digit keys 1-9 pick the element with that position
				int index = keyCode - 1 - Canvas.KEY_NUM0;
				if (index < items.size()) {
					ChoiceElement item = getItem(index);
					// Acts only outside a collapsed popup and when the element's state is
					// non-zero.
					if ((!(popupMode && popupCollapsed) && item.state != 0)) {
						setSelectedIndex(index, true);
						if (popupMode) {
							collapsePopup();
						}
						// An implicit group puts its select command on the screen, and the other
						// modes fire a change event instead.
						if (implicitSelect) {
							ActiveScreen canvas = getScreen();
							if (canvas != null) {
								AppCommand sc = (selectCommand != null ? selectCommand
										: ListScreen.DEFAULT_COMMAND);
								canvas.setCommand(sc);
							}
						} else {
							fireChange();
						}
						activate();
						return true;
					}
				}
			}
		}
		return handled;
	}

	protected boolean handleHold(int keyCode, int gameAction) {
		// A collapsed popup ignores held keys.
		if (popupMode && popupCollapsed) {
			return false;
		}
		return super.handleHold(keyCode, gameAction);
	}

	/**
	 * In multiple mode a ticked element is given SELECT_COMMAND as its select command and
	 * UNSELECT_COMMAND as its unselect command; an unticked element gets them the other way round.
	 */
	protected void setElementSelected(ChoiceElement item, boolean value) {
		item.setSelected(value);
		if (multipleSelect) {
			if (value) {
				item.setSelectCommand(SELECT_COMMAND);
				item.setUnselectCommand(UNSELECT_COMMAND);
			} else {
				item.setSelectCommand(UNSELECT_COMMAND);
				item.setUnselectCommand(SELECT_COMMAND);
			}
		}
	}

	protected boolean handleRelease(int keyCode, int gameAction) {
		// Captured first because collapsePopup and expandPopup flip the flag during this call.
		boolean popupStartCollapsed = popupCollapsed;
		// Only the fire key is handled here; other keys go to the superclass.
		if (getScreen().isFireKey(keyCode, gameAction)) {
			ChoiceElement select = (ChoiceElement) focusedItem;
			boolean start = false;
			if (!(popupMode && popupStartCollapsed) && select != null) {
				if (multipleSelect) {
					setElementSelected(select, !select.selected);
					start = true;
				} else if (selectedIndex != focusedIndex) {
					setSelectedIndex(focusedIndex, true);
					start = true;
				}
				// Non-implicit groups always fire a change event; implicit groups fire only when
				// the selection actually moved.
				if (this.choiceType != Choice.IMPLICIT || start) {
					fireChange();
				}
				if (select.needsCommit) {
					select.commit();
					if (implicitSelect) {
						ActiveScreen canvas = getScreen();
						if (canvas != null) {
							AppCommand sc = selectCommand;
							if (sc == null) {
								sc = ListScreen.DEFAULT_COMMAND;
							}
							canvas.setCommand(sc);
						}
					}
				}
			}
			// Fire on a collapsed popup commits and expands it, fire on an expanded one collapses
			// it, and either way the release counts as handled.
			if (popupMode) {
				if (popupStartCollapsed) {
					commit();
					expandPopup();
				} else {
					collapsePopup();
				}
				start = true;
			}
			return start;
		}
		return super.handleRelease(keyCode, gameAction);
	}

	protected boolean handlePress(int px, int py) {
		// Captured so the check below can tell whether this press moved the focus.
		int oldFocusIndex = focusedIndex;
		boolean handled = super.handlePress(px, py);
		int ry = py - originY;
		int rx = px - originX;
		// a press that hit the focused element is replayed as a fire key
		boolean check = handled || isInside(rx, ry, focusedItem);
		// Skipped when the press moved focus onto a nested item whose style is not yet applied.
		if (check && !(oldFocusIndex != focusedIndex && nestedItem != null && !nestedItem.styleApplied)) {
			pendingKeyCheck = true;
			// Key code 0 with game action FIRE is passed on as a synthetic fire key, and the flag
			// lets the following pointer release treat this press as a tap.
			handled |= handleKeyPress(0, Canvas.FIRE);
		}
		return handled;
	}

	protected boolean handlePointerUp(int px, int py) {
		// A drag that scrolled more than 20 pixels, for example from 100 to 125, is handled as a
		// scroll and not as a tap.
		if (dragging && Math.abs(getScrollY() - scrollStartY) > 20) {
			return super.handlePointerUp(px, py);
		}
		boolean popupStartCollapsed = popupCollapsed;
		// A styled, collapsed popup expands on a tap inside it and ignores taps outside.
		if (styleApplied && popupMode && popupStartCollapsed) {
			if (containsPoint(px, py)) {
				expandPopup();
				return true;
			}
			return false;
		}
		if (pendingKeyCheck) {
			pendingKeyCheck = false;
			// A pending tap tries handlePointer first, then the nested item with y shifted by
			// nestedOffsetY, then a synthetic fire release if it landed on the focused element.
			boolean handled = handlePointer(px, py);
			if (!handled) {
				if (nestedItem != null) {
					handled = nestedItem
							.handlePointerUp(px, py - nestedOffsetY);
				}
				if (!handled) {
					int ry = py - originY;
					int rx = px - originX;
					if (isInside(rx, ry, focusedItem)) {
						handled = handleRelease(0, Canvas.FIRE);
					}
				}
			}
			if (handled) {
				return true;
			}
		}

		boolean handled = super.handlePointerUp(px, py);

		// An unhandled tap on an expanded popup collapses it.
		if (!handled && popupMode && (!popupStartCollapsed)) {
			collapsePopup();
			handled = true;
		}
		return handled;
	}

	/**
	 * Takes screen coordinates, measured from originX and originY. Example: height 40 and savedY -
	 * y of 15 accept py - originY up to 55.
	 */
	public boolean contains(int px, int py) {
		if ((popupMode && (!popupCollapsed))) {
			// While expanded, hits are tested against the size grown by the distance moved since
			// expansion, as in containsPoint.
			if (py - originY < 0 || py - originY > height + (savedY - y)
					|| px - originX < 0
					|| px - originX > width + (savedX - x)) {
				return false;
			}
			return true;
		}
		return super.contains(px, py);
	}

	/**
	 * Same test in local coordinates, with no origin subtracted.
	 */
	public boolean containsPoint(int px, int py) {
		if ((popupMode && (!popupCollapsed))) {
			if (py < 0 || py > height + (savedY - y)
					|| px < 0 || px > width + (savedX - x)) {
				return false;
			}
			return true;
		}
		return super.containsPoint(px, py);
	}

	/**
	 * Stores the command without adding it to or removing it from the screen.
	 */
	protected void setCommandField(AppCommand command) {
		selectCommand = command;
	}

	/**
	 * The previous select commands are removed first: SELECT_COMMAND in multiple mode, otherwise
	 * the default and any earlier selectCommand.
	 */
	public void setSelectCommand(AppCommand command) {
		if (choiceType == Choice.MULTIPLE) {
			removeCommand(SELECT_COMMAND);
		} else {
			removeCommand(ListScreen.DEFAULT_COMMAND);
			if (selectCommand != null) {
				removeCommand(selectCommand);
			}
		}
		setDefaultCommand(command);
		selectCommand = command;
		defaultCommand = command;
		owner = this;
	}

	public void setStyle(FormStyle style) {
		// A collapsed popup restyles popupGroup; an expanded one is collapsed first, and that path
		// does not restyle popupGroup.
		if (popupMode) {
			if (popupCollapsed) {
				popupGroup.applyStyle(style);
			} else {
				collapsePopup();
			}
			applyStyle(style);
			ActiveScreen screen = getScreen();
			if (screen != null) {
				screen.notifyChange(this);
			}
			FormStyle labelStyle = null;
			// The label's style comes from object slot 3 of the style, or Resources.FALLBACK_STYLE
			// when that slot or the style is null.
			if (style != null) {
				labelStyle = (FormStyle) style
						.getObject(3);
			}
			if (labelStyle == null) {
				labelStyle = Resources.FALLBACK_STYLE;
			}
			if (labelItem != null && labelStyle != null
					&& labelItem.style != labelStyle) {
				labelItem.applyStyle(labelStyle);
			}
			// Left false; resolveStyle sets it again when it restyles a collapsed popup.
			styleApplied = false;
		} else {
			super.setStyle(style);
		}
	}

	protected FormStyle resolveStyle(FormStyle style, int direction) {
		// For a collapsed popup, overrideStyle wins when set; the popup row, the group and the
		// label are restyled, and the previous style is returned.
		if (popupMode && popupCollapsed) {
			if (overrideStyle != null) {
				style = overrideStyle;
			}
			FormStyle oldStyle = this.style;
			popupGroup.applyStyle(style);
			applyStyle(style);
			updateStyle();
			if (labelItem != null) {
				FormStyle labelStyle = (FormStyle) style
						.getObject(3);
				if (labelStyle != null) {
					// The label's old style is kept in savedLabelStyle before the new one is
					// applied.
					savedLabelStyle = labelItem.style;
					labelItem.applyStyle(labelStyle);
				}
			}
			styleApplied = true;
			return oldStyle;
		}
		return super.resolveStyle(style, direction);
	}

	public void setStyle(FormStyle aStyle, boolean hard) {
		super.setStyle(aStyle, hard);
		String popupLabel;
		if (popupMode && popupGroup != null) {
			popupGroup.applyStyle(aStyle);
		}
		if (popupMode && popupGroup.markImage == null) {
			// String slot 13 of the style, when present, becomes the popup's label.
			popupLabel = aStyle.getString(13);
			if (popupLabel != null) {
				popupGroup.setLabel(popupLabel);
			}
			if (!selectCommandSet && choiceType == Choice.EXCLUSIVE
					&& nestedItem == null) {
				if (selectCommand != null) {
					setSelectCommand(selectCommand);
				} else {
					setSelectCommand(ListScreen.DEFAULT_COMMAND);
				}
				selectCommandSet = true;
			}
		}

		// An exclusive group without a nested item gets ListScreen.DEFAULT_COMMAND as its select
		// command on every call.
		if (choiceType != Choice.MULTIPLE && choiceType == Choice.EXCLUSIVE
				&& nestedItem == null) {
			setSelectCommand(ListScreen.DEFAULT_COMMAND);
		}

		owner = this;
		applyStyle(aStyle, true);
	}

	public void applyStyle(FormStyle aStyle, boolean current) {
		super.applyStyle(aStyle, current);
		// popupGroup is restyled only when current is false.
		if (!current) {
			if (popupMode && popupGroup != null) {
				popupGroup.applyStyle(aStyle, current);
			}
		}
		if (popupMode && popupGroup.markImage == null) {

		}
	}

	public void handleCommand(AppCommand command, Component component) {
		// Commands from components other than this group or its own elements are dropped.
		if (component == this || items.contains(component)) {
			onCommand(command);
		}
	}

	protected boolean onCommand(AppCommand command) {
		// While expanded, OK selects the focused element, fires a change event and collapses;
		// Cancel only collapses.
		if (popupMode && !popupCollapsed) {
			if (command == Resources.OK_COMMAND) {
				if (focusedItem != null) {
					setSelectedIndex(focusedIndex, true);
					fireChange();
				}
				collapsePopup();
				return true;
			} else if (command == Resources.CANCEL_COMMAND) {
				collapsePopup();
				return true;
			}
		}
		// A select command chooses the focused element. An expanded popup collapses and a
		// collapsed one expands. An implicit group returns false.
		if (command == ListScreen.DEFAULT_COMMAND || command == SELECT_COMMAND || command == selectCommand) {
			if (focusedIndex != -1) {
				setSelectedIndex(focusedIndex, true);
				if (choiceType != Choice.IMPLICIT && !(popupMode && !popupCollapsed)) {
					fireChange();
				}
				if (popupMode) {
					if (popupCollapsed) {
						expandPopup();
					} else {
						collapsePopup();
					}
					requestRepaint();
				}
				return !implicitSelect;
			}
			// With nothing focused, a collapsed popup just expands.
			if (popupMode && popupCollapsed) {
				expandPopup();
				return true;
			}
		} else if (command == UNSELECT_COMMAND) {
			if (focusedIndex != -1) {
				// In single modes setSelectedIndex ignores false, so only multiple mode unticks
				// here.
				setSelectedIndex(focusedIndex, false);
				if (choiceType != Choice.IMPLICIT && !(popupMode && !popupCollapsed)) {
					fireChange();
				}
				return true;
			}
		} else {
			// Remaining commands go to the listener unless the listener is this group.
			if (listener != null && listener != this) {
				listener.handleCommand(command, this);
				return true;
			}
		}
		return super.onCommand(command);
	}

	public void setListener(CommandHandler listener) {
		this.listener = listener;
	}

	public void setItems(UpdatableList list) {
		// Reset before the new list arrives, since the old index would name an element of the old
		// list.
		selectedIndex = -1;
		super.setItems(list);
	}

}
