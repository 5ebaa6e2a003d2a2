package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;
import org.torsatix.model.MailNotFoundException;
import org.torsatix.model.MailPackage;

/** The one format of RMS records and remote calls: every type the Serializer knows, there and back, and what it refuses. */
public class SerializerTest
{
	static byte[] bytes(Object value) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Serializer.writeObject(value, new DataOutputStream(out));
		return out.toByteArray();
	}

	/**
	 * Besides equality, asserts the reader consumed exactly the bytes the writer produced, so a
	 * length written one way and read another fails even when the value compares equal.
	 */
	static Object roundTrip(Object value) throws IOException
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes(value)));
		Object back = Serializer.readObject(in);
		assertEquals("bytes left over", 0, in.available());
		return back;
	}

	@Test
	public void everyTypeComesBack() throws IOException
	{
		assertNull(roundTrip(null));
		// Covers non-ASCII text, the empty string, negatives, a long needing more than 32 bits and
		// a char above 127.
		Object[] plain = {"Grüße ✓", "", new Integer(-7), new Long(1L << 40), new Short((short) -2), new Byte((byte) 0x7f), Boolean.TRUE, new Character('é')};
		for (int i = 0; i < plain.length; i++)
		{
			assertEquals(plain[i], roundTrip(plain[i]));
		}
		assertArrayEquals(new byte[] {1, 0, -1}, (byte[]) roundTrip(new byte[] {1, 0, -1}));
		assertArrayEquals(new int[] {3, Integer.MIN_VALUE}, (int[]) roundTrip(new int[] {3, Integer.MIN_VALUE}));
		// Null elements inside arrays and Vectors must come back as null, not be dropped.
		assertArrayEquals(new Object[] {"a", null, new Integer(2)}, (Object[]) roundTrip(new Object[] {"a", null, new Integer(2)}));
		Vector nested = new Vector();
		nested.addElement("x");
		nested.addElement(null);
		Hashtable table = new Hashtable();
		table.put("list", nested);
		// Keys of mixed types; the byte[] value is checked by content, since arrays compare by
		// identity.
		table.put(new Integer(5), new byte[] {9});
		Hashtable back = (Hashtable) roundTrip(table);
		assertEquals(nested, back.get("list"));
		assertArrayEquals(new byte[] {9}, (byte[]) back.get(new Integer(5)));
		// An empty Vector comes back as an empty Vector, not as null.
		assertEquals(0, ((Vector) roundTrip(new Vector())).size());
	}

	@Test
	public void persistablesComeBackAsTheirOwnClass() throws IOException
	{
		Hashtable attachments = new Hashtable();
		Hashtable info = new Hashtable();
		info.put("name", "report.txt");
		info.put("size", "3 KB");
		attachments.put("12", info);
		MailPackage mail = new MailPackage("bob@example.com", 4, "u1", "bob@example.com", " ", "carol@example.com", "dave@example.com", "", "Hello", "Body\nline 2", true, 1, 255, true, 42, true, -3600000L, 2, 3, "Sat&*&17:00", 7);
		mail.setAttachments(attachments);
		mail.setForward(true);
		MailPackage back = (MailPackage) roundTrip(mail);
		assertEquals(mail, back);
		assertEquals(42, back.getMailId());
		assertEquals("report.txt", ((Hashtable) back.getAttachments().get("12")).get("name"));
		// A MailPackage built with no arguments must survive the trip as well.
		assertEquals(new MailPackage(), roundTrip(new MailPackage()));
		assertEquals(-1, ((MailNotFoundException) roundTrip(new MailNotFoundException("no id"))).getMailId());
	}

	@Test
	public void refusesWhatItDoesNotKnow() throws IOException
	{
		try
		{
			bytes(new StringBuffer("no"));
			fail("a StringBuffer was written");
		}
		catch (IOException expected)
		{
		}
		// Each record must raise IOException rather than return a partial value: an unknown type
		// tag, a persistable whose class name does not resolve, and a string whose bytes end
		// early.
		byte[][] broken = {{99}, {Serializer.TYPE_PERSISTABLE, 0, 3, 'x', '.', 'Y'}, {Serializer.TYPE_STRING, 0, 0, 0, 5, 'a'}};
		for (int i = 0; i < broken.length; i++)
		{
			try
			{
				Serializer.readObject(new DataInputStream(new ByteArrayInputStream(broken[i])));
				fail("record " + i + " was read");
			}
			catch (IOException expected)
			{
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A null array is written so that it reads back as an empty Object[], not as null.
		Serializer.writeObjects(null, new DataOutputStream(out));
		assertEquals(0, ((Object[]) Serializer.readObject(new DataInputStream(new ByteArrayInputStream(out.toByteArray())))).length);
		// Hashtable cannot hold null values, so an entry whose value is null is dropped on read
		// instead of failing the whole table.
		Hashtable withNull = (Hashtable) Serializer.readObject(new DataInputStream(new ByteArrayInputStream(new byte[] {Serializer.TYPE_HASHTABLE, 0, 0, 0, 1, Serializer.TYPE_INTEGER, 0, 0, 0, 1, Serializer.TYPE_NULL})));
		assertTrue(withNull.isEmpty());
	}
}
