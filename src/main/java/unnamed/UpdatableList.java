package unnamed;

import java.util.Vector;

/**
 * Growable list (Vector based) used for the items of a Wrapper, the registered Updatables and
 * the lines of wrapped text. Elements are found and removed with equals(); null is not allowed.
 * toArray() returns a copy, so a caller may iterate while the list changes.
 */
public class UpdatableList {

	/**
	 * The Vector is only touched inside this object's synchronized methods.
	 */
	private final Vector elements = new Vector();

	public UpdatableList() {
	}

	public synchronized void add(Object element) {
		if (element == null) {
			throw new IllegalArgumentException("UpdatableList cannot contain null.");
		}
		elements.addElement(element);
	}

	public synchronized void add(int index, Object element) {
		if (element == null) {
			throw new IllegalArgumentException("UpdatableList cannot contain null.");
		}
		// index equal to size() appends. A larger index throws ArrayIndexOutOfBoundsException.
		elements.insertElementAt(element, index);
	}

	public synchronized Object get(int index) {
		return elements.elementAt(index);
	}

	/**
	 * Replaces the element at index and returns the one it held.
	 */
	public synchronized Object set(int index, Object element) {
		if (element == null) {
			throw new IllegalArgumentException("UpdatableList cannot contain null.");
		}
		// The old element is read first, so a bad index throws before anything changes.
		Object old = elements.elementAt(index);
		elements.setElementAt(element, index);
		return old;
	}

	/**
	 * Removes the element at index and returns it.
	 */
	public synchronized Object remove(int index) {
		Object old = elements.elementAt(index);
		elements.removeElementAt(index);
		return old;
	}

	/**
	 * Removes the first element equal to the given one.
	 * @return true when one was removed
	 */
	public synchronized boolean remove(Object element) {
		// Uses equals(); only the first match is removed.
		return elements.removeElement(element);
	}

	public synchronized boolean contains(Object element) {
		return elements.contains(element);
	}

	public synchronized int indexOf(Object element) {
		return elements.indexOf(element);
	}

	public synchronized int size() {
		return elements.size();
	}

	public synchronized void clear() {
		elements.removeAllElements();
	}

	public synchronized Object[] toArray() {
		Object[] copy = new Object[elements.size()];
		elements.copyInto(copy);
		return copy;
	}

	/**
	 * Fills the given array when it is large enough (a slot after the last element is set to
	 * null), otherwise returns a new array of the same component type as far as CLDC allows:
	 * callers pass an array of the right size.
	 */
	public synchronized Object[] toArray(Object[] target) {
		int n = elements.size();
		if (target.length < n) {
			// The new array is always Object[], whatever the type of target.
			target = new Object[n];
		}
		elements.copyInto(target);
		// Size 3 with a length-5 target sets target[3] to null and leaves target[4] as it was.
		if (target.length > n) {
			target[n] = null;
		}
		return target;
	}
}
