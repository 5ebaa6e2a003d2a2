package unnamed;

/**
 * Second listener of a form (BaseForm.setFocusChangeListener): told when the focused item of the
 * form changes, so the screen can rebuild its menu for that item.
 */
public interface FocusChangeListener {
	/**
	 * Receives the screen whose focused item changed, not the item itself.
	 */
	void onItemChanged(ActiveScreen screen);
}
