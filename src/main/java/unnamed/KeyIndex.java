package unnamed;

/**
 * Small hash map with chained HashNode buckets. Keys are compared with equals; keys() returns a
 * snapshot array of the keys. Not synchronized.
 */
public class KeyIndex
{
	private HashNode[] buckets;
	private int count;

	public KeyIndex()
	{
		buckets = new HashNode[16];
		count = 0;
	}

	private int indexFor(int hash, int length)
	{
		// Clearing the sign bit keeps negative hash codes in range: hash -1 gives 0x7FFFFFFF % 16
		// = 15.
		return (hash & 0x7FFFFFFF) % length;
	}

	/**
	 * Stores the value under the key and returns the value it replaces, or null.
	 */
	public Object put(Object key, Object value)
	{
		// The key must not be null, since hashCode is called on it. Null values are stored, so get
		// cannot tell them from an absent key.
		int hash = key.hashCode();
		int index = indexFor(hash, buckets.length);
		for (HashNode node = buckets[index]; node != null; node = node.next)
		{
			if (node.hash == hash && node.key.equals(key))
			{
				Object old = node.value;
				node.value = value;
				return old;
			}
		}
		HashNode node = new HashNode(hash, key, value);
		node.next = buckets[index];
		buckets[index] = node;
		count++;
		// Grows once more than three quarters full: with 16 buckets, the 13th entry doubles the
		// table to 32.
		if (count > buckets.length * 3 / 4)
		{
			grow();
		}
		return null;
	}

	private void grow()
	{
		HashNode[] old = buckets;
		buckets = new HashNode[old.length * 2];
		for (int i = 0; i < old.length; i++)
		{
			HashNode node = old[i];
			while (node != null)
			{
				HashNode next = node.next;
				// Uses the stored hash, so hashCode is not called on the keys again.
				int index = indexFor(node.hash, buckets.length);
				node.next = buckets[index];
				buckets[index] = node;
				node = next;
			}
		}
	}

	public Object get(Object key)
	{
		if (key == null)
		{
			return null;
		}
		int hash = key.hashCode();
		for (HashNode node = buckets[indexFor(hash, buckets.length)]; node != null; node = node.next)
		{
			if (node.hash == hash && node.key.equals(key))
			{
				return node.value;
			}
		}
		return null;
	}

	/**
	 * Removes the key and returns its value, or null when it was not present.
	 */
	public Object remove(Object key)
	{
		if (key == null)
		{
			return null;
		}
		int hash = key.hashCode();
		int index = indexFor(hash, buckets.length);
		HashNode previous = null;
		for (HashNode node = buckets[index]; node != null; node = node.next)
		{
			if (node.hash == hash && node.key.equals(key))
			{
				if (previous == null)
				{
					buckets[index] = node.next;
				}
				else
				{
					previous.next = node.next;
				}
				count--;
				return node.value;
			}
			previous = node;
		}
		return null;
	}

	public Object[] keys()
	{
		// Key order follows the buckets, not insertion.
		Object[] keys = new Object[count];
		int k = 0;
		for (int i = 0; i < buckets.length; i++)
		{
			for (HashNode node = buckets[i]; node != null; node = node.next)
			{
				keys[k++] = node.key;
			}
		}
		return keys;
	}

	public int size()
	{
		return count;
	}

	public boolean isEmpty()
	{
		return count == 0;
	}

	public void clear()
	{
		for (int i = 0; i < buckets.length; i++)
		{
			buckets[i] = null;
		}
		count = 0;
	}
}
