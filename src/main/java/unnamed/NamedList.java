/*
 * Keeps a title with a Vector of items and persists the items first and then the title through
 * Serializer.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class NamedList implements Persistable {

	private String title;
	private Vector items;

	public NamedList(String title) {
		super();
		items = new Vector();
		this.title = title;
	}
	
	public String getTitle() {
		return title;
	}
	
	/** Same as getTitle. */
	public String getName() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Returns the live Vector, so items that callers add are persisted by the next writeTo.
	 */
	public Vector getItems() {
		return items;
	}

	/**
	 * Leaves items and title null until readFrom fills them.
	 */
	public NamedList() {
	}

	public void readFrom(DataInputStream in) throws IOException {
		items = (Vector)Serializer.readObject(in);
		title = (String)Serializer.readObject(in);
	}

	public void writeTo(DataOutputStream out) throws IOException {
		Serializer.writeObject(items, out);
		Serializer.writeObject(title, out);
	}
}
