package unnamed;

/**
 * Notified when the state of an item changes.
 */
public interface ItemStateListener {

	/**
	 * Called with the component whose state changed.
	 */
	public abstract void itemStateChanged(Component item);
}
