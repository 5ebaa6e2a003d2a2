package unnamed;

/**
 * Second listener of a form (BaseForm.setCommandListener2): told when the focused item of the
 * form changes, so the screen can rebuild its menu for that item.
 */
public interface CommandListener2 {
	void onItemChanged(ActiveScreen screen);
}
