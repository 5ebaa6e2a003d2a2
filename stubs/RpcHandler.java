/*
 * Server stand-in (not part of the app): the remote-call channel. Reads one "@@SM" request from a
 * connection, calls the StubBackend method of that name with the decoded arguments, writes one
 * "@@SM" reply and closes. Uses the app's own unnamed.Serializer for arguments and results.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import org.torsatix.model.MailNotFoundException;
import org.torsatix.model.MailPackage;

import unnamed.Serializer;

/**
 * Request: "@@SM", int L, L bytes = writeUTF(method), writeLong(flags), Serializer value Object[] args.
 * Reply: "@@SM", int 4+n, int status (0 result, 1 exception object, 2 uncaught), n bytes = one
 * Serializer value (the result, the MailNotFoundException, or for status 2 the error text).
 */
public class RpcHandler implements Runnable
{
	static final byte[] HEADER = {'@', '@', 'S', 'M'};
	public static final int STATUS_OK = 0;
	public static final int STATUS_EXCEPTION = 1;
	public static final int STATUS_UNCAUGHT = 2;

	private final Socket socket;
	private final StubBackend backend;

	RpcHandler(Socket socket, StubBackend backend)
	{
		this.socket = socket;
		this.backend = backend;
	}

	public void run()
	{
		try
		{
			socket.setSoTimeout(60000);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] header = new byte[4];
			in.readFully(header);
			if (header[0] != '@' || header[1] != '@' || header[2] != 'S' || header[3] != 'M')
			{
				return;
			}
			int length = in.readInt();
			byte[] payload = new byte[length];
			in.readFully(payload);
			DataInputStream request = new DataInputStream(new ByteArrayInputStream(payload));
			String method = request.readUTF();
			request.readLong();
			Object decoded = Serializer.readObject(request);
			Object[] args = decoded instanceof Object[] ? (Object[]) decoded : new Object[0];

			int status;
			byte[] body;
			try
			{
				Object result = call(method, args);
				status = STATUS_OK;
				body = encode(result);
			}
			catch (MailNotFoundException e)
			{
				status = STATUS_EXCEPTION;
				body = encode(e);
			}
			catch (Throwable t)
			{
				status = STATUS_UNCAUGHT;
				body = encode(method + ": " + t);
			}
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.write(HEADER);
			out.writeInt(4 + body.length);
			out.writeInt(status);
			out.write(body);
			out.flush();
		}
		catch (IOException e)
		{
			// the caller went away or sent a broken frame; nothing to answer
		}
		finally
		{
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	private static byte[] encode(Object value) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		Serializer.writeObject(value, out);
		out.flush();
		return bytes.toByteArray();
	}

	/** Dispatches on the method name; int results as Integer, boolean as Boolean, void as null. */
	Object call(String method, Object[] a) throws MailNotFoundException
	{
		StubBackend b = backend;
		switch (method)
		{
		case "checkVersion":
			return b.checkVersion(str(a, 0), i(a, 1), str(a, 2), bool(a, 3), bool(a, 4));
		case "isInviteFriendsEnabled":
			return b.isInviteFriendsEnabled(i(a, 0));
		case "getNextMail":
			return b.getNextMail(str(a, 0), i(a, 1), i(a, 2));
		case "deleteMail":
			return b.deleteMail(i(a, 0), i(a, 1));
		case "getMailIds":
			return b.getMailIds(str(a, 0));
		case "sendMail":
			return b.sendMail((MailPackage) arg(a, 0));
		case "deleteMails":
			b.deleteMails((int[]) arg(a, 0));
			return null;
		case "downloadMail":
			return b.downloadMail(i(a, 0), i(a, 1), i(a, 2));
		case "createAccount":
			return b.createAccount(str(a, 0), str(a, 1), str(a, 2), bool(a, 3));
		case "registerAccount":
			b.registerAccount(i(a, 0), i(a, 1), str(a, 2));
			return null;
		case "createAccountWithSettings":
			return b.createAccountWithSettings(str(a, 0), str(a, 1), str(a, 2), str(a, 3), str(a, 4), i(a, 5), i(a, 6), i(a, 7), i(a, 8));
		case "changePassword":
			return b.changePassword(str(a, 0), str(a, 1), str(a, 2), str(a, 3));
		case "deleteAccount":
			return b.deleteAccount(str(a, 0), str(a, 1));
		case "reactivateAccount":
			return b.reactivateAccount(str(a, 0), str(a, 1));
		case "sendLog":
			b.sendLog(str(a, 0));
			return null;
		case "createSid":
			return b.createSid(str(a, 0), str(a, 1));
		case "logIn":
			return b.logIn(str(a, 0), str(a, 1), str(a, 2));
		case "getAccounts":
			return b.getAccounts(i(a, 0), bool(a, 1));
		case "moveMails":
			return b.moveMails(i(a, 0), (Vector<?>) arg(a, 1));
		case "isFolderEmpty":
			return b.isFolderEmpty(i(a, 0), i(a, 1));
		case "storeMailSettings":
			b.storeMailSettings(i(a, 0), bool(a, 1), i(a, 2), i(a, 3), i(a, 4), str(a, 5), bool(a, 6), bool(a, 7), i(a, 8), i(a, 9), i(a, 10), str(a, 11), str(a, 12));
			return null;
		case "isAccountValid":
			return b.isAccountValid(str(a, 0));
		case "listmailIds":
			return b.listmailIds(str(a, 0), i(a, 1));
		case "unlinkAccount":
			b.unlinkAccount(arg(a, 0), i(a, 1));
			return null;
		case "mergeMailHeaders":
			return b.mergeMailHeaders((Hashtable<?, ?>) arg(a, 0), i(a, 1));
		case "getMailProperties":
			return b.getMailProperties(i(a, 0), str(a, 1));
		case "getMailHeaders":
			return b.getMailHeaders(i(a, 0), i(a, 1));
		case "callServer":
			return b.callServer(i(a, 0), str(a, 1), bool(a, 2));
		case "checkPaymentCode":
			return b.checkPaymentCode(i(a, 0), str(a, 1));
		case "registerDevice":
			return b.registerDevice(i(a, 0), str(a, 1), str(a, 2), i(a, 3));
		case "getStatCount":
			return b.getStatCount();
		case "isNameAvailable":
			return b.isNameAvailable(str(a, 0));
		default:
			throw new IllegalArgumentException("unknown method " + method);
		}
	}

	private static Object arg(Object[] a, int index)
	{
		if (index >= a.length)
		{
			throw new IllegalArgumentException("missing argument " + index);
		}
		return a[index];
	}

	private static String str(Object[] a, int index)
	{
		Object o = arg(a, index);
		return o == null ? null : o.toString();
	}

	private static int i(Object[] a, int index)
	{
		Object o = arg(a, index);
		if (o instanceof Number)
		{
			return ((Number) o).intValue();
		}
		return Integer.parseInt(String.valueOf(o).trim());
	}

	private static boolean bool(Object[] a, int index)
	{
		Object o = arg(a, index);
		if (o instanceof Boolean)
		{
			return ((Boolean) o).booleanValue();
		}
		return Boolean.valueOf(String.valueOf(o).trim()).booleanValue();
	}
}
