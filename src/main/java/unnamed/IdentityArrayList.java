package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Simple array implementation that compares elements by identity.
 */
public class IdentityArrayList implements Persistable {
	/**
	 * Slots from count onward are null; remove clears the freed slot.
	 */
	private Object[] elements;

	private int growthPercent;

	private int count;

	/**
	 * Creates a list with capacity 10 that grows by 75 percent.
	 */
	public IdentityArrayList() {
		// Capacity 10 grows to 17, then 29, using integer arithmetic.
		this(10, 75);
	}

	/**
	 * Creates a list with the given capacity and growth percentage.
	 */
	public IdentityArrayList(int initialCapacity, int growthPercent) {
		// An initial capacity of zero is allowed; grow then raises the size by at least one.
		this.elements = new Object[initialCapacity];
		this.growthPercent = growthPercent;
	}

	/**
	 * Checks if this list contains an element.
	 * 
	 * @param element
	 *            Element to be tested. Cannot be null.
	 */
	public boolean contains(Object element) {
		if (element == null) {
			throw new IllegalArgumentException("IdentityArrayList cannot contain a null element.");
		}

		for (int i = 0; i < count; ++i) {
			if (elements[i] == element) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes an element from the list.
	 * 
	 * @return {@code true} if the element was succesfully removed,
	 *         {@code false} if element wasn't in the list.
	 */
	public boolean remove(Object elem) {
		if (elem == null) {
			throw new IllegalArgumentException("IdentityArrayList cannot contain null.");
		}

		// search
		int index = -1;
		for (int i = 0; i < count; ++i) {
			if (elements[i] == elem) {
				index = i;
				break;
			}
		}

		if (index == -1) {
			return false;
		}

		// remove
		for (int i = index + 1; i < count; ++i) {
			elements[i - 1] = elements[i];
		}
		--count;
		elements[count] = null;

		return true;
	}

	/**
	 * Adds another element at the end of the list.
	 */
	public void add(Object element) {
		if (element == null) {
			throw new IllegalArgumentException("ArrayList cannot contain null.");
		}

		if (count >= elements.length) {
			grow();
		}

		elements[count++] = element;
	}

	/**
	 * Describes the elements held by the IdentityArrayList.
	 * 
	 * @return describes the elements held by the IdentityArrayList.
	 */
	public String toString() {
		// 23 characters per element is only a starting buffer size; the StringBuffer grows as
		// needed.
		final StringBuffer sb = new StringBuffer(count * 23);
		sb.append(super.toString()).append("{\n");

		for (int i = 0; i < count; i++) {
			sb.append(elements[i]).append('\n');
		}

		sb.append('}');

		return sb.toString();
	}

	/**
	 * Grows the internal buffer.
	 */
	private void grow() {
		// find new buffer size
		final int oldSize = elements.length;
		// Growth is truncated, so small arrays or small percentages could stay the same size; the
		// check below forces at least one extra slot, e.g. size 1 at 75 percent gives 1 + 0 = 1,
		// raised to 2.
		int newSize = oldSize + (oldSize * growthPercent / 100);
		if (newSize == oldSize) {
			++newSize;
		}

		// allocate grown buffer & copy content
		Object[] tmp = new Object[newSize];
		System.arraycopy(elements, 0, tmp, 0, count);
		elements = tmp;
	}

	/**
	 * @return the elements.
	 */
	public Object[] getElements() {
		return elements;
	}

	/**
	 * The array is sized exactly to count, so the next add calls grow.
	 */
	public void readFrom(DataInputStream in) throws IOException {
		int count1 = in.readInt();
		int growthPercent1 = in.readInt();
		Object[] elements1 = new Object[count1];
		for (int i = 0; i < elements1.length; i++) {
			elements1[i] = Serializer.readObject(in);
		}
		elements = elements1;
		count = count1;
		growthPercent = growthPercent1;
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(count);
		out.writeInt(growthPercent);
		for (int i = 0; i < count; i++) {
			Serializer.writeObject(elements[i], out);
		}
	}
}
