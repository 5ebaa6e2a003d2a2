/*
 * Holds a parsed name and address, equal by address alone, persisted address first and then name.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class EmailEntry implements Persistable {

	private String name;
	private String address;

	public EmailEntry(String string) {
		int i = string.indexOf("<");
		if (i != -1) {
			name = string.substring(0, i).trim();
			address = string.substring(i + 1, string.length()-1);
		}
		else {
			name = address = string.trim();
		}	
	}
	
	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}
	
	public boolean equals(Object obj) {
		if (obj instanceof EmailEntry && address.equals(((EmailEntry)obj).getAddress())) {
			return true;
		}
		return false;
	}
	
	public int hashCode() {
		return address.hashCode();
	}

	public EmailEntry() {
	}

	public void readFrom(DataInputStream in) throws IOException {
		address = (String)Serializer.readObject(in);
		name = (String)Serializer.readObject(in);
	}

	public void writeTo(DataOutputStream out) throws IOException {
		Serializer.writeObject(address, out);
		Serializer.writeObject(name, out);
	}
}
