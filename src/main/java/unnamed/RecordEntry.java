/*
 * Holds a title, author, body and network type, and saves and loads them through Serializer for
 * the Persistable contract.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Persisted record; readFrom must read fields in the same order writeTo writes them: title,
 * author, body, then networkType.
 */
public class RecordEntry implements Persistable {

	/**
	 * Fields start as empty strings and 0, so a new entry writes three empty strings and a zero
	 * int.
	 */
	private String title = "";
	private String body = "";
	private String author = "";
	private int networkType = 0;

	public RecordEntry() {
		this.title = "";
		this.body = "";
		this.author = "";
		this.networkType = 0;
	}

	public int getNetworkType() {
		return this.networkType;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setNetworkType(int networkType) {
		this.networkType = networkType;
	}

	/**
	 * The strings are cast from Serializer.readObject results, while networkType is read as the
	 * raw int that writeInt writes.
	 */
	public void readFrom(DataInputStream dis) throws IOException {
		this.title = (String) Serializer.readObject(dis);
		this.author = (String) Serializer.readObject(dis);
		this.body = (String) Serializer.readObject(dis);

		this.networkType = dis.readInt();
	}

	public void writeTo(DataOutputStream dos) throws IOException {
		Serializer.writeObject(this.title, dos);
		Serializer.writeObject(this.author, dos);
		Serializer.writeObject(this.body, dos);

		dos.writeInt(this.networkType);

	}
}
