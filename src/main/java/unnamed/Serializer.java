package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Writes and reads self-describing values: a tag byte, then the body. Used for RMS records and
 * for both ends of the remote calls, so the server mirrors this format:
 * <pre>
 * 0 NULL        -
 * 1 PERSISTABLE writeUTF(fully-qualified class name) + writeTo
 * 2 STRING      writeInt(n) + n bytes UTF-8
 * 3 INTEGER     writeInt         4 LONG    writeLong     5 SHORT writeShort
 * 6 BYTE        writeByte        7 BOOLEAN writeBoolean  8 CHAR  writeChar
 * 9 BYTE_ARRAY  writeInt(n) + n bytes
 * 10 INT_ARRAY  writeInt(n) + n x writeInt
 * 11 OBJ_ARRAY  writeInt(n) + n x value
 * 12 VECTOR     writeInt(n) + n x value
 * 13 HASHTABLE  writeInt(n) + n x (key value)
 * </pre>
 * A Persistable is re-created through its public no-argument constructor, then readFrom.
 */
public final class Serializer
{
	/**
	 * The tag values are the format shared with RMS records and the server. Renumbering one makes
	 * stored data and remote calls unreadable.
	 */
	public static final byte TYPE_NULL = 0;
	public static final byte TYPE_PERSISTABLE = 1;
	public static final byte TYPE_STRING = 2;
	public static final byte TYPE_INTEGER = 3;
	public static final byte TYPE_LONG = 4;
	public static final byte TYPE_SHORT = 5;
	public static final byte TYPE_BYTE = 6;
	public static final byte TYPE_BOOLEAN = 7;
	public static final byte TYPE_CHAR = 8;
	public static final byte TYPE_BYTE_ARRAY = 9;
	public static final byte TYPE_INT_ARRAY = 10;
	public static final byte TYPE_OBJECT_ARRAY = 11;
	public static final byte TYPE_VECTOR = 12;
	public static final byte TYPE_HASHTABLE = 13;

	private Serializer()
	{
	}

	/**
	 * Writes one value with its type tag. Throws IOException for a type it cannot write.
	 */
	public static void writeObject(Object object, DataOutputStream out) throws IOException
	{
		// Persistable is tested before the library types. A Persistable that is also a Vector or
		// Hashtable is written with tag 1 and its own writeTo.
		if (object == null)
		{
			out.writeByte(TYPE_NULL);
		}
		else if (object instanceof Persistable)
		{
			out.writeByte(TYPE_PERSISTABLE);
			// The fully-qualified class name is stored, so renaming or moving a Persistable class
			// makes older records and server data unreadable.
			out.writeUTF(object.getClass().getName());
			((Persistable) object).writeTo(out);
		}
		else if (object instanceof String)
		{
			out.writeByte(TYPE_STRING);
			// A length prefix is used instead of writeUTF, so strings whose UTF-8 form exceeds
			// 65535 bytes can be written. For example, "é" is written as length 2 followed by two
			// bytes.
			byte[] data = ((String) object).getBytes("UTF-8");
			out.writeInt(data.length);
			out.write(data, 0, data.length);
		}
		else if (object instanceof Integer)
		{
			out.writeByte(TYPE_INTEGER);
			out.writeInt(((Integer) object).intValue());
		}
		else if (object instanceof Long)
		{
			out.writeByte(TYPE_LONG);
			out.writeLong(((Long) object).longValue());
		}
		else if (object instanceof Short)
		{
			out.writeByte(TYPE_SHORT);
			out.writeShort(((Short) object).shortValue());
		}
		else if (object instanceof Byte)
		{
			out.writeByte(TYPE_BYTE);
			out.writeByte(((Byte) object).byteValue());
		}
		else if (object instanceof Boolean)
		{
			out.writeByte(TYPE_BOOLEAN);
			out.writeBoolean(((Boolean) object).booleanValue());
		}
		else if (object instanceof Character)
		{
			out.writeByte(TYPE_CHAR);
			// Written as two bytes holding the UTF-16 code unit.
			out.writeChar(((Character) object).charValue());
		}
		else if (object instanceof byte[])
		{
			out.writeByte(TYPE_BYTE_ARRAY);
			byte[] data = (byte[]) object;
			out.writeInt(data.length);
			out.write(data, 0, data.length);
		}
		else if (object instanceof int[])
		{
			out.writeByte(TYPE_INT_ARRAY);
			int[] data = (int[]) object;
			out.writeInt(data.length);
			for (int i = 0; i < data.length; i++)
			{
				out.writeInt(data[i]);
			}
		}
		else if (object instanceof Object[])
		{
			// Any array of references, such as String[], is written with tag 11 and read back as
			// Object[].
			out.writeByte(TYPE_OBJECT_ARRAY);
			Object[] data = (Object[]) object;
			out.writeInt(data.length);
			for (int i = 0; i < data.length; i++)
			{
				writeObject(data[i], out);
			}
		}
		else if (object instanceof Vector)
		{
			out.writeByte(TYPE_VECTOR);
			Vector vector = (Vector) object;
			int size = vector.size();
			out.writeInt(size);
			for (int i = 0; i < size; i++)
			{
				writeObject(vector.elementAt(i), out);
			}
		}
		else if (object instanceof Hashtable)
		{
			out.writeByte(TYPE_HASHTABLE);
			Hashtable table = (Hashtable) object;
			// Keys and values are taken in one pass so the count matches what is written.
			Vector keys = new Vector();
			Vector values = new Vector();
			Enumeration e = table.keys();
			while (e.hasMoreElements())
			{
				Object key = e.nextElement();
				keys.addElement(key);
				values.addElement(table.get(key));
			}
			// Hashtable holds no null keys or values, so every counted pair is written in full.
			out.writeInt(keys.size());
			for (int i = 0; i < keys.size(); i++)
			{
				writeObject(keys.elementAt(i), out);
				writeObject(values.elementAt(i), out);
			}
		}
		else
		{
			throw new IOException("cannot serialize " + object.getClass().getName());
		}
	}

	/**
	 * Reads one value written by writeObject and returns it as the same runtime class.
	 */
	public static Object readObject(DataInputStream in) throws IOException
	{
		byte type = in.readByte();
		switch (type)
		{
		case TYPE_NULL:
			return null;
		case TYPE_PERSISTABLE:
		{
			String className = in.readUTF();
			Persistable object;
			try
			{
				// The class needs a public no-argument constructor. The three reflection failures
				// below are turned into IOException.
				object = (Persistable) Class.forName(className).newInstance();
			}
			catch (ClassNotFoundException e)
			{
				throw new IOException("unknown class " + className);
			}
			catch (InstantiationException e)
			{
				throw new IOException("cannot create " + className);
			}
			catch (IllegalAccessException e)
			{
				throw new IOException("cannot access " + className);
			}
			object.readFrom(in);
			return object;
		}
		case TYPE_STRING:
		{
			// A negative length throws NegativeArraySizeException, not IOException. The same holds
			// for the three array tags.
			int length = in.readInt();
			byte[] data = new byte[length];
			in.readFully(data);
			// Decoded with the same length prefix the writer uses, not readUTF.
			return new String(data, "UTF-8");
		}
		case TYPE_INTEGER:
			return new Integer(in.readInt());
		case TYPE_LONG:
			return new Long(in.readLong());
		case TYPE_SHORT:
			return new Short(in.readShort());
		case TYPE_BYTE:
			return new Byte(in.readByte());
		case TYPE_BOOLEAN:
			return new Boolean(in.readBoolean());
		case TYPE_CHAR:
			return new Character(in.readChar());
		case TYPE_BYTE_ARRAY:
		{
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			return data;
		}
		case TYPE_INT_ARRAY:
		{
			int[] data = new int[in.readInt()];
			for (int i = 0; i < data.length; i++)
			{
				data[i] = in.readInt();
			}
			return data;
		}
		case TYPE_OBJECT_ARRAY:
		{
			Object[] data = new Object[in.readInt()];
			for (int i = 0; i < data.length; i++)
			{
				data[i] = readObject(in);
			}
			return data;
		}
		case TYPE_VECTOR:
		{
			int size = in.readInt();
			// The capacity is at least 1. A zero or negative count gives an empty Vector and reads
			// no elements; the Hashtable case below does the same.
			Vector vector = new Vector(size > 0 ? size : 1);
			for (int i = 0; i < size; i++)
			{
				vector.addElement(readObject(in));
			}
			return vector;
		}
		case TYPE_HASHTABLE:
		{
			int size = in.readInt();
			Hashtable table = new Hashtable(size > 0 ? size : 1);
			for (int i = 0; i < size; i++)
			{
				// Both are read even when one is null, so the stream stays aligned. The table can
				// therefore hold fewer pairs than the count.
				Object key = readObject(in);
				Object value = readObject(in);
				// Hashtable refuses null keys and values; such pairs are dropped.
				if (key != null && value != null)
				{
					table.put(key, value);
				}
			}
			return table;
		}
		default:
			// Any tag outside 0 to 13 ends the read, with the stream already past that tag.
			throw new IOException("unknown type " + type);
		}
	}

	/**
	 * Writes the array as one OBJ_ARRAY value; null is written as an empty array.
	 */
	public static void writeObjects(Object[] objects, DataOutputStream out) throws IOException
	{
		// A null array reads back as an empty Object[], not as null.
		writeObject(objects == null ? new Object[0] : objects, out);
	}

	/** Same as writeObject. */
	public static void serialize(Object object, DataOutputStream out) throws IOException
	{
		writeObject(object, out);
	}

	/** Same as writeObject. */
	public static void write(Object object, DataOutputStream out) throws IOException
	{
		writeObject(object, out);
	}

	/** Same as readObject. */
	public static Object deserialize(DataInputStream in) throws IOException
	{
		return readObject(in);
	}

	/** Same as readObject. */
	public static Object read(DataInputStream in) throws IOException
	{
		return readObject(in);
	}
}
