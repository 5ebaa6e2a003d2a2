package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.torsatix.main.PushEmail;
import org.torsatix.model.MailNotFoundException;
import org.torsatix.model.MailPackage;

/** Remote calls of the running app (MailServerProxy over RemoteCall's "@@SM" frames): against the stand-in, and against broken answers. */
public class RemoteCallTest extends JobTestBase
{
	static MailService proxy;

	@BeforeClass
	public static void start() throws Exception
	{
		startApp();
		waitScreen(WelcomeForm.class);
		proxy = PushEmail.pushEmail.server;
		if (PushEmail.globalTask == null)
		{
			// the app makes its timer thread at sign-in; a call only registers its watchdog on it
			PushEmail.globalTask = new TimeoutMonitor();
		}
	}

	@Test
	public void callsCarryEveryArgumentAndResultType() throws Exception
	{
		int sid = proxy.createSid("zoe", "pw1");
		assertTrue(sid > 0);
		// A taken name gives -1, as a wrong password does below.
		assertEquals(-1, proxy.createSid("zoe", "other"));
		assertEquals(-1, proxy.logIn("zoe", "wrong", "1000-0001"));
		assertEquals(sid, proxy.logIn("zoe", "pw1", "1000-0001"));
		String reply = proxy.createAccount("zoe@example.com", "pw", "0", false);
		// The check is > 0 because the reply has text before "+OK 100".
		assertTrue(reply, reply.indexOf("+OK 100") > 0);
		int box = backend().getMailbox("zoe@example.com").id;
		proxy.registerAccount(sid, box, "zoe@example.com");
		assertTrue(proxy.getAccounts(sid, false) instanceof Hashtable);
		MailPackage mail = new MailPackage("zoe@example.com", 4, " ", "zoe@example.com", " ", "zoe@example.com", "", "", "Ping", "Body", false, 1, 255, false, 0, true, 0, 0, 0, "", box);
		Hashtable files = new Hashtable();
		Hashtable file = new Hashtable();
		file.put("name", "a.txt");
		file.put("data", new byte[] {65, 66});
		files.put("a.txt", file);
		mail.setAttachments(files);
		assertTrue(proxy.sendMail(mail).indexOf("&*&") > 0);
		MailPackage got = proxy.getNextMail(String.valueOf(box), 0, 1);
		assertEquals("Ping", got.getSubject());
		assertEquals(1, got.getAttachments().size());
		Vector found = proxy.listmailIds("zoe", 1);
		assertEquals("zoe zoe@example.com", found.elementAt(0));
		assertEquals(0, proxy.getMailIds(String.valueOf(box)).length);
	}

	@Test
	public void mailNotFoundReachesTheCaller() throws Exception
	{
		try
		{
			proxy.downloadMail(9999, (short) 1, 1);
			fail("a missing mail was downloaded");
		}
		catch (MailNotFoundException e)
		{
			// The exception carries the id that was asked for.
			assertEquals(9999, e.getMailId());
		}
		try
		{
			proxy.getMailProperties(new Integer(8888), "id");
			fail("a missing attachment was served");
		}
		catch (MailNotFoundException e)
		{
			assertEquals(8888, e.getMailId());
		}
	}

	@Test
	public void aBrokenAnswerReachesTheCallerAsItsOwnPushException() throws Exception
	{
		try
		{
			fake(frame("@@SX", 0, "x")).getStatCount();
			fail("a wrong header was taken");
		}
		catch (PushException e)
		{
			assertEquals("Invalid package. Header is wrong!", e.getMessage());
		}
	}

	/** Answers each call with the given raw reply bytes, one connection each. */
	static MailService fake(final byte[]... replies) throws Exception
	{
		// Port 0 picks a free port, bound to loopback only.
		final ServerSocket socket = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			try
			{
				for (byte[] reply : replies)
				{
					Socket s = socket.accept();
					DataInputStream in = new DataInputStream(s.getInputStream());
					// The request is drained (an int, then a length and that many bytes) before
					// the reply is written.
					in.readInt();
					in.readFully(new byte[in.readInt()]);
					s.getOutputStream().write(reply);
					s.getOutputStream().flush();
					// There is one connection per reply. After the last reply the socket is
					// closed, so any further call is refused.
					s.close();
				}
				socket.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		});
		// As a daemon, a thread left blocked in accept cannot keep the JVM running.
		t.setDaemon(true);
		t.start();
		return new MailServerProxy("socket://127.0.0.1:" + socket.getLocalPort());
	}

	static byte[] frame(String header, int flag, Object value) throws Exception
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		Serializer.writeObject(value, new DataOutputStream(body));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		data.writeBytes(header);
		// The length counts the 4-byte flag plus the body. For flag 9 with null it counts only the
		// flag, although the serialized null still follows.
		data.writeInt(value == null && flag == 9 ? 4 : body.size() + 4);
		data.writeInt(flag);
		data.write(body.toByteArray());
		return out.toByteArray();
	}

	@Test
	public void brokenAnswersBecomePushExceptions() throws Exception
	{
		// Bytes ahead of "@@SM" are skipped, so the first reply still gives 5. The rest fail in
		// the order of the expected messages.
		MailService broken = fake(frame("xx@@SM", 0, new Integer(5)), frame("@@SX", 0, "x"), frame("@@SM", 2, "boom"), frame("@@SM", 9, null), frame("@@SM", 7, "x"), frame("@@SM", 0, "not a number"));
		assertEquals(5, broken.getStatCount());
		String[] expected = {"Header is wrong", "Uncaught exception on server", "corrupted", "unknown RMI status: 7", "Unexpected result"};
		for (int i = 0; i < expected.length; i++)
		{
			try
			{
				broken.getStatCount();
				fail("answer " + i + " was taken");
			}
			catch (PushException e)
			{
				assertTrue(e.getMessage(), e.getMessage().indexOf(expected[i]) >= 0);
			}
		}
		// The port is taken and released at once, so connecting to it is refused. That refusal
		// must come out as a PushException.
		ServerSocket closed = new ServerSocket(0);
		int port = closed.getLocalPort();
		closed.close();
		try
		{
			new MailServerProxy("socket://127.0.0.1:" + port).getStatCount();
			fail("a closed port answered");
		}
		catch (PushException expectedRefusal)
		{
		}
	}
}
