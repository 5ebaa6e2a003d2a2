/*
 * Sends one request over a new socket connection and turns the framed reply into a return value or
 * an exception. invokeRemote serializes the method name, flags and parameters into memory first,
 * then writes them to the socket behind the fixed header and a length. It then scans the reply for
 * the same header, reads a length and a status word, and deserializes the payload. While the
 * connection is opened and the socket is used, a TaskEntry is registered with
 * PushEmail.globalTask. The finally block always clears that listener and closes each stream and
 * the connection.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import org.torsatix.main.PushEmail;
import org.torsatix.model.MailNotFoundException;

public class RemoteCall {
    protected String url;
    /**
     * Written in front of every request; a reply is accepted only if these same four bytes appear
     * in it before the length field.
     */
    private byte[] header = {64, 64, 83, 77};

    protected RemoteCall(String url) {
        this.url = url;
    }

    /**
     * Loops because a single read may return fewer bytes than asked; each read is capped at both
     * the remaining count and the 8192-byte buffer. For length 20000 that is reads of up to 8192,
     * 8192 and 3616 bytes. A stream that ends early raises EOFException rather than returning a
     * short array.
     */
    private static byte[] readBytes(DataInputStream in, int length) throws IOException {
        byte[] buf = new byte[8192];
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, buf.length));
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(buf, 0, Math.min(remaining, buf.length));
            if (n == -1) {
                throw new EOFException();
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Each call opens, uses and closes its own connection to url, so calls share no socket state;
     * every failure reaches the caller as an exception.
     */
    protected Object invokeRemote(String methodName, long flags, Object[] parameters) throws PushException {
        DataOutputStream dataOutputStream = null;
        DataInputStream dataInputStream = null;
        SocketConnection connection = null;
        try {
            try {
                // The first TaskEntry is registered only around the blocking Connector.open and is
                // cleared as soon as the connection exists.
                TaskEntry conn = new TaskEntry(true);
                PushEmail.globalTask.setListener(conn);
                connection = (SocketConnection) Connector.open(this.url);
                PushEmail.globalTask.clearListener();
                // A suspended sync task is resumed once a connection succeeds; when the main form
                // also exists, the connection is first marked lost and the screen refreshed.
                if (PushEmail.synchTask != null && PushEmail.mainForm != null && PushEmail.synchTask.isSuspended()) {
                    MailSynchronizer.setConnectionLost();
                    PushEmail.mainForm.refreshScreen();
                    PushEmail.synchTask.setSuspended(false);
                } else if (PushEmail.synchTask != null && PushEmail.synchTask.isSuspended()) {
                    PushEmail.synchTask.setSuspended(false);
                }
                // The body is built in a byte buffer first because its length has to be written
                // before it: header, 4-byte length, then the UTF method name, 8-byte flags and
                // serialized parameters.
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                dataOutputStream.writeUTF(methodName);
                dataOutputStream.writeLong(flags);
                Serializer.writeObjects(parameters, dataOutputStream);
                dataOutputStream.close();
                byte[] dataBuf = byteArrayOutputStream.toByteArray();
                int dataLen = byteArrayOutputStream.size();
                // This listener is given the connection, and setOutput and setInput update it as
                // each socket stream is opened.
                TaskEntry conn2 = new TaskEntry(connection, dataInputStream, dataOutputStream);
                PushEmail.globalTask.setListener(conn2);
                DataOutputStream socketOutput = connection.openDataOutputStream();
                // Reassigned so that the finally block closes the socket stream rather than the
                // in-memory stream already closed above.
                dataOutputStream = socketOutput;
                conn2.setOutput(dataOutputStream);
                socketOutput.write(this.header);
                socketOutput.writeInt(dataLen);
                socketOutput.write(dataBuf);
                socketOutput.flush();
                dataInputStream = connection.openDataInputStream();
                conn2.setInput(dataInputStream);
                // skip input up to the first '@' of the reply header
                int ch = 0;
                // Stops at the first 64 byte or at end of stream; at end of stream the read below
                // returns -1 and fails the header check.
                while (ch != 64 && ch != -1) {
                    ch = dataInputStream != null ? dataInputStream.read() : -1;
                }
                if (dataInputStream.read() != 64 || dataInputStream.read() != 83 || dataInputStream.read() != 77) {
                    PushEmail.globalTask.clearListener();
                    throw new PushException("Invalid package. Header is wrong!");
                }
                // The reply length counts the 4-byte status word read next, so the payload is
                // dataLen2 - 4 bytes; for example, 20 gives a 16-byte payload, while 4 or less
                // leaves no payload and is rejected.
                int dataLen2 = dataInputStream.readInt();
                int flag = dataInputStream.readInt();
                PushEmail.globalTask.clearListener();
                if (dataLen2 - 4 <= 0) {
                    PushEmail.globalTask.clearListener();
                    throw new PushException("Invalid package. Package is corrupted!");
                }
                TaskEntry conn3 = new TaskEntry(connection, dataInputStream, dataOutputStream);
                PushEmail.globalTask.setListener(conn3);
                byte[] data = readBytes(dataInputStream, dataLen2 - 4);
                PushEmail.globalTask.clearListener();
                ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
                DataInputStream resultStream = new DataInputStream(inputStream);
                // Status 0 returns the deserialized result, 1 carries a serialized Throwable from
                // the server, 2 has no usable body, and any other value is reported with its
                // number.
                switch (flag) {
                    case 0:
                        return Serializer.readObject(resultStream);
                    case 1:
                        Throwable remoteException = (Throwable) Serializer.readObject(resultStream);
                        if (remoteException instanceof MailNotFoundException) {
                            throw remoteException;
                        }
                        throw new PushException(remoteException);
                    case 2:
                        throw new PushException(" Uncaught exception on server.");
                    default:
                        throw new PushException(new StringBuffer().append("unknown RMI status: ").append(flag).toString());
                }
            } catch (PushException e) {
                // A PushException passes through unchanged, an IOException is wrapped, and any
                // other Throwable is printed and wrapped.
                throw e;
            } catch (IOException e) {
                throw new PushException(e);
            } catch (Throwable e2) {
                e2.printStackTrace();
                throw new PushException(e2);
            }
        } finally {
            // Each close has its own try so that a failing close does not skip the ones after it;
            // close errors are ignored.
            PushEmail.globalTask.clearListener();
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                    dataInputStream = null;
                }
            } catch (IOException e3) {
            }
            try {
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                    dataOutputStream = null;
                }
            } catch (IOException e4) {
            }
            try {
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
            } catch (IOException e5) {
            }
        }
    }
}
