package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An object that Serializer can store and re-create. Implementers need a public no-argument
 * constructor; readFrom must read exactly what writeTo wrote, in the same order.
 */
public interface Persistable
{
	/**
	 * Restores the fields of this object from the stream.
	 */
	public void readFrom(DataInputStream in) throws IOException;

	/**
	 * Writes the fields of this object to the stream.
	 */
	public void writeTo(DataOutputStream out) throws IOException;
}
