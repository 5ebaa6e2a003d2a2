/*
 * Keeps recent addresses as EmailEntry objects, newest first, with each address appearing once.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class RecentList implements Persistable {
	
	private Vector recent;
	/**
	 * Persisted with the list; add trims at the literal ten, not at this field.
	 */
	public int capacity;

	public RecentList() {
		super();
		recent = new Vector();
		capacity = 10;
	}

	/**
	 * With [a, b], adding b gives [b, a]: a known address is removed and its new entry is put
	 * first, so its name updates. A new address goes first, and an eleventh entry is dropped.
	 */
	public void add(String string) {
		EmailEntry entry = new EmailEntry(string);
		int i = recent.indexOf(entry);
		if (i == -1) {
			recent.insertElementAt(entry, 0);
			if (recent.size() > 10) {
				recent.removeElementAt(10);
			}
		}
		else {
			recent.removeElementAt(i);
			recent.insertElementAt(entry, 0);
		}
	}
	
	/** Same as add. */
	public void addContact(String contact) {
		add(contact);
	}

	public EmailEntry get(int i) {
		return (EmailEntry) recent.elementAt(i);
	}
	
	public int size() {
		return recent.size();
	}

	public void readFrom(DataInputStream in) throws IOException {
		capacity = in.readInt();
		recent = (Vector)Serializer.readObject(in);
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(capacity);
		Serializer.writeObject(recent, out);
	}
}
