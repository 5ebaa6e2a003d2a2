/*
 * Server stand-in (not part of the app): entry point. Listens on the loopback host for the
 * remote-call channel (RpcHandler, one call per connection) and the push channel ("PM" frames:
 * INI, PNG, SYN, BYE), keeps each app id's push socket and sends it a bare SYN when new mail
 * waits for an account that app holds. The server's state lives in StubBackend.
 */
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The server stand-in: start(host, rpcPort, pushPort), the two listeners, the push connections,
 * and the test hooks (markPaid, publishUpdate, read access to the backend).
 */
public class MailServerStub implements StubBackend.Notifier
{
	private final StubBackend backend = new StubBackend(this);
	private final ServerSocket rpcServer;
	private final ServerSocket pushServer;
	private final Map<Integer, PushConnection> pushByApp = new HashMap<Integer, PushConnection>();
	private final List<PushConnection> connections = new ArrayList<PushConnection>();
	private final List<String> pushReceived = Collections.synchronizedList(new ArrayList<String>());
	private volatile boolean running = true;
	private volatile String updateUrl;
	private volatile boolean updateMandatory;

	private MailServerStub(ServerSocket rpcServer, ServerSocket pushServer)
	{
		this.rpcServer = rpcServer;
		this.pushServer = pushServer;
	}

	/**
	 * Starts both listeners bound to host only. A port of 0 takes any free port; when both are 0
	 * the push port is the RPC port + 1 (as the app derives it), found by trying free pairs.
	 */
	public static MailServerStub start(String host, int rpcPort, int pushPort) throws IOException
	{
		InetAddress address = InetAddress.getByName(host);
		ServerSocket rpc = null;
		ServerSocket push = null;
		if (rpcPort == 0 && pushPort == 0)
		{
			for (int attempt = 0; push == null && attempt < 50; attempt++)
			{
				rpc = bind(address, 0);
				try
				{
					if (rpc.getLocalPort() < 65535)
					{
						push = bind(address, rpc.getLocalPort() + 1);
					}
				}
				catch (IOException e)
				{
					// that neighbour port is taken: try another pair
				}
				if (push == null)
				{
					rpc.close();
				}
			}
			if (push == null)
			{
				throw new IOException("no free pair of neighbouring ports on " + host);
			}
		}
		else
		{
			rpc = bind(address, rpcPort);
			try
			{
				push = bind(address, pushPort);
			}
			catch (IOException e)
			{
				rpc.close();
				throw e;
			}
		}
		final MailServerStub stub = new MailServerStub(rpc, push);
		stub.startThread("stub-rpc-accept", new Runnable()
		{
			public void run()
			{
				stub.acceptRpc();
			}
		});
		stub.startThread("stub-push-accept", new Runnable()
		{
			public void run()
			{
				stub.acceptPush();
			}
		});
		return stub;
	}

	private static ServerSocket bind(InetAddress address, int port) throws IOException
	{
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		try
		{
			server.bind(new InetSocketAddress(address, port));
		}
		catch (IOException e)
		{
			server.close();
			throw e;
		}
		return server;
	}

	private void startThread(String name, Runnable body)
	{
		Thread t = new Thread(body, name);
		t.setDaemon(true);
		t.start();
	}

	public int getRpcPort()
	{
		return rpcServer.getLocalPort();
	}

	public int getPushPort()
	{
		return pushServer.getLocalPort();
	}

	/** Closes the listeners and every push connection. */
	public void stop()
	{
		running = false;
		closeQuietly(rpcServer);
		closeQuietly(pushServer);
		List<PushConnection> open;
		synchronized (this)
		{
			open = new ArrayList<PushConnection>(connections);
			connections.clear();
			pushByApp.clear();
		}
		for (PushConnection c : open)
		{
			c.close();
		}
	}

	/** Test hook: the only way to make a SID paid (checkVersion then answers quota 0 for its apps). */
	public void markPaid(int sid)
	{
		backend.markPaid(sid);
	}

	/** Test hook: INI replies announce a new version at url, mandatory ("INI 2 <url>") or optional ("INI 3 <appId> <url>"); null withdraws it. */
	public void publishUpdate(String url, boolean mandatory)
	{
		updateMandatory = mandatory;
		updateUrl = url;
	}

	/** Read access to the server's state for tests (SIDs, mailboxes, mails, settings, logs, apps). */
	public StubBackend getBackend()
	{
		return backend;
	}

	/** Whether the app id has a push connection open now. */
	public synchronized boolean isPushConnected(int appId)
	{
		return pushByApp.containsKey(appId);
	}

	/** Every push text received from the apps, in order, as "<appId or ?> <text>". */
	public List<String> getPushReceived()
	{
		synchronized (pushReceived)
		{
			return new ArrayList<String>(pushReceived);
		}
	}

	// ------------------------------------------------------------------ RPC channel

	private void acceptRpc()
	{
		while (running)
		{
			try
			{
				Socket s = rpcServer.accept();
				startThread("stub-rpc", new RpcHandler(s, backend));
			}
			catch (IOException e)
			{
				if (!running || rpcServer.isClosed())
				{
					return;
				}
			}
		}
	}

	// ------------------------------------------------------------------ push channel

	private void acceptPush()
	{
		while (running)
		{
			try
			{
				final PushConnection c = new PushConnection(pushServer.accept());
				synchronized (this)
				{
					connections.add(c);
				}
				startThread("stub-push", new Runnable()
				{
					public void run()
					{
						serve(c);
					}
				});
			}
			catch (IOException e)
			{
				if (!running || pushServer.isClosed())
				{
					return;
				}
			}
		}
	}

	/** Reads frames until BYE or end of stream; answers INI and PNG 1; ignores SYN 1, CHL and the rest. */
	private void serve(PushConnection c)
	{
		try
		{
			String text;
			while ((text = c.read()) != null)
			{
				pushReceived.add((c.appId == 0 ? "?" : String.valueOf(c.appId)) + " " + text);
				String[] t = text.trim().split(" +");
				if (t.length == 0)
				{
					continue;
				}
				if (t[0].equals("INI") && t.length >= 2)
				{
					int appId;
					if (t[1].equals("0"))
					{
						// INI 0 <version> <model> <sid> <serial> <download>
						appId = backend.registerNewApp(intAt(t, 4), at(t, 5));
					}
					else
					{
						// INI 1 <version> <appId> <sid> <serial> <model> <download>
						appId = backend.registerKnownApp(intAt(t, 3), intAt(t, 4), at(t, 5));
					}
					bind(c, appId);
					String update = updateUrl;
					c.send(update == null ? "INI " + appId : updateMandatory ? "INI 2 " + update : "INI 3 " + appId + " " + update);
					if (backend.hasWaitingMail(appId))
					{
						c.send("SYN");
					}
				}
				else if (t[0].equals("PNG") && t.length >= 2 && t[1].equals("1"))
				{
					c.send("PNG 2");
				}
				else if (t[0].equals("BYE"))
				{
					break;
				}
			}
		}
		catch (IOException e)
		{
			// connection lost
		}
		finally
		{
			synchronized (this)
			{
				connections.remove(c);
				if (c.appId != 0 && pushByApp.get(c.appId) == c)
				{
					pushByApp.remove(c.appId);
				}
			}
			c.close();
		}
	}

	private synchronized void bind(PushConnection c, int appId)
	{
		if (c.appId != 0 && pushByApp.get(c.appId) == c)
		{
			pushByApp.remove(c.appId);
		}
		c.appId = appId;
		PushConnection old = pushByApp.put(appId, c);
		if (old != null && old != c)
		{
			// only its sending side: frames the app sent on it before it reconnected (a BYE) are still read
			try
			{
				old.socket.shutdownOutput();
			}
			catch (IOException e)
			{
				old.close();
			}
		}
	}

	/** New mail for an account the app holds: a bare SYN on its push socket, if it has one open. */
	public void newMail(int appId)
	{
		PushConnection c;
		synchronized (this)
		{
			c = pushByApp.get(appId);
		}
		if (c != null)
		{
			try
			{
				c.send("SYN");
			}
			catch (IOException e)
			{
				c.close();
			}
		}
	}

	private static String at(String[] t, int i)
	{
		return i < t.length ? t[i] : "";
	}

	private static int intAt(String[] t, int i)
	{
		return StubBackend.parseInt(at(t, i));
	}

	private static void closeQuietly(ServerSocket s)
	{
		try
		{
			s.close();
		}
		catch (IOException e)
		{
		}
	}

	/** One push socket: 'P' 'M', big-endian short length, ISO-8859-1 text, both ways. */
	static class PushConnection
	{
		final Socket socket;
		final DataInputStream in;
		final OutputStream out;
		volatile int appId;

		PushConnection(Socket socket) throws IOException
		{
			this.socket = socket;
			this.in = new DataInputStream(socket.getInputStream());
			this.out = socket.getOutputStream();
		}

		/** The next frame's text, or null at end of stream. Bytes before a "PM" marker are skipped. */
		String read() throws IOException
		{
			int b = in.read();
			while (b != -1)
			{
				if (b == 'P')
				{
					int m = in.read();
					if (m == 'M')
					{
						int length = in.readUnsignedShort();
						byte[] data = new byte[length];
						in.readFully(data);
						return new String(data, "ISO-8859-1");
					}
					b = m;
					continue;
				}
				b = in.read();
			}
			return null;
		}

		synchronized void send(String text) throws IOException
		{
			byte[] data = text.getBytes("ISO-8859-1");
			DataOutputStream frame = new DataOutputStream(out);
			frame.writeByte('P');
			frame.writeByte('M');
			frame.writeShort(data.length);
			frame.write(data);
			frame.flush();
		}

		void close()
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

	/** Runs the stand-in until killed: arguments [host [rpcPort [pushPort]]], default 127.0.0.1 7996 7997. */
	public static void main(String[] args) throws Exception
	{
		String host = args.length > 0 ? args[0] : "127.0.0.1";
		int rpcPort = args.length > 1 ? Integer.parseInt(args[1]) : 7996;
		int pushPort = args.length > 2 ? Integer.parseInt(args[2]) : 7997;
		MailServerStub stub = start(host, rpcPort, pushPort);
		System.out.println("Mail server stand-in on " + host + ": rpc port " + stub.getRpcPort() + ", push port " + stub.getPushPort());
		System.out.flush();
		Object forever = new Object();
		synchronized (forever)
		{
			while (true)
			{
				forever.wait();
			}
		}
	}
}
