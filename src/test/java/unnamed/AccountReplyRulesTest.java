package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.torsatix.main.PushEmail;

/**
 * The account replies the jobs J5..J8 rest on: MailSynchronizer's parsing of "<id> +OK 100 ..." and
 * "<id> -ER <code> ..." from the stand-in, and the code and message each error gives, through the app's own calls.
 */
public class AccountReplyRulesTest extends JobTestBase
{
	@BeforeClass
	public static void registerPhone() throws Exception
	{
		registerNewSid("rules", "sidpass");
	}

	@Test
	public void okReplyAddsTheAccountUnderTheServersIdAndADuplicateNeverReachesTheServer()
	{
		// The reply holds the code, the message and, on success, the server's id for the mailbox.
		Vector reply = MailSynchronizer.createAccount(PushEmail.pushEmail, "ok@example.com", "pw", false);
		int id = backend().getMailbox("ok@example.com").id;
		assertReply(reply, "100", "created");
		assertEquals(String.valueOf(id), reply.elementAt(2));
		Account added = (Account) PushEmail.accounts.lastElement();
		assertEquals(id, added.getId());
		assertEquals(1, added.getStatus());
		assertEquals(PushEmail.SID, backend().getMailbox("ok@example.com").getSid());

		// The same address again answers 600, and the server keeps the first password, so the
		// request never got there.
		assertReply(MailSynchronizer.createAccount(PushEmail.pushEmail, "ok@example.com", "other", false), "600", "already Exists");
		assertEquals("pw", backend().getMailbox("ok@example.com").getPassword());
	}

	@Test
	public void createAccountErrorCodesGiveTheirMessagesAndAddNothing()
	{
		int before = PushEmail.accounts.size();
		assertReply(create("bad name@example.com", "pw"), "602", "Wrong account");
		backend().requireServerSettings("manual.example");
		assertReply(create("x@manual.example", "pw"), "605", "complete server information");
		// taken@ belongs to app id 77: a wrong password gives 606, the right one 604, and neither
		// adds an account.
		backend().createAccount("taken@example.com", "pw", "77", false);
		assertReply(create("taken@example.com", "wrong"), "606", "Wrong password");
		assertReply(create("taken@example.com", "pw"), "604", "other device");
		assertEquals(before, PushEmail.accounts.size());
		// With true the same create succeeds and moves the mailbox to this app.
		assertReply(MailSynchronizer.createAccount(PushEmail.pushEmail, "taken@example.com", "pw", true), "100", "created");
		assertEquals(PushEmail.APP_ID, backend().getMailbox("taken@example.com").getAppId());
		// The local copy is dropped so the next create reaches the server, which now holds the
		// account for this app and answers 603.
		PushEmail.accounts.removeElementAt(PushEmail.accounts.size() - 1);
		assertReply(create("taken@example.com", "pw"), "603", "try again later");
	}

	@Test
	public void otherAccountCallsParseTheirErrorCodes()
	{
		assertReply(MailSynchronizer.changePassword(PushEmail.pushEmail, "nobody@example.com", "a", "b"), "601", "Check the account data");
		backend().createAccount("held@example.com", "pw", "77", false);
		assertReply(MailSynchronizer.changePassword(PushEmail.pushEmail, "held@example.com", "bad", "b"), "602", "Wrong account or password");
		assertReply(MailSynchronizer.deleteAccount(PushEmail.pushEmail, "held@example.com"), "601", "deleted on device");
		assertEquals(77, backend().getMailbox("held@example.com").getAppId());
		assertReply(MailSynchronizer.createAccountWithSettings(PushEmail.pushEmail, "s@example.com", "pw", "s", "mail.example.com", 0, 1, 0, 2), "605", "Error creating account");
	}

	@Test(timeout = 20000)
	public void eachAccountCallEndsOnOneStorageErrorWhenTheDeviceLacksSpace() throws Exception
	{
		Vector[] replies;
		synchronized (PushEmailHelper.class) // (no settings save meanwhile: it would reopen the store)
		{
			// the app's record store closed: the free space it reports is -1, under the app's limit
			((RecordStore) MidletHarness.field(PushEmailHelper.storage, "store")).closeRecordStore();
			try
			{
				// All five calls run while the store is closed, and each must answer 606.
				replies = new Vector[] {create("full@example.com", "pw"),
					MailSynchronizer.changePassword(PushEmail.pushEmail, "full@example.com", "pw", "new"),
					MailSynchronizer.deleteAccount(PushEmail.pushEmail, "full@example.com"),
					MailSynchronizer.reactivateAccount(PushEmail.pushEmail, "full@example.com"),
					MailSynchronizer.createAccountWithSettings(PushEmail.pushEmail, "full@example.com", "pw", "s", "mail.example.com", 993, 1, 0, 2)};
			}
			finally
			{
				// The store is reopened even if a call throws, so later tests still have storage.
				PushEmailHelper.ensureStoreOpen();
			}
		}
		for (int i = 0; i < replies.length; i++)
		{
			// Exactly two elements, a code and a message, with no id.
			assertEquals(replies[i].toString(), 2, replies[i].size());
			assertReply(replies[i], "606", "not have enough memory");
		}
	}

	@Test
	public void accountCallsWithNoConnectionReportTheConnection() throws Exception
	{
		MailService live = PushEmail.pushEmail.server;
		// A port that is bound and then closed leaves nothing listening there, so every connect
		// fails.
		ServerSocket closed = new ServerSocket(0);
		PushEmail.pushEmail.server = new MailServerProxy("socket://127.0.0.1:" + closed.getLocalPort());
		closed.close();
		final Vector[] replies = new Vector[4];
		// each call tries four times, 5 s apart: the four run side by side
		Thread[] calls = {new Thread(() -> replies[0] = MailSynchronizer.changePassword(PushEmail.pushEmail, "off@example.com", "pw", "new")),
			new Thread(() -> replies[1] = MailSynchronizer.deleteAccount(PushEmail.pushEmail, "off@example.com")),
			new Thread(() -> replies[2] = MailSynchronizer.reactivateAccount(PushEmail.pushEmail, "off@example.com")),
			new Thread(() -> replies[3] = MailSynchronizer.createAccountWithSettings(PushEmail.pushEmail, "off@example.com", "pw", "s", "mail.example.com", 993, 1, 0, 2))};
		try
		{
			for (int i = 0; i < calls.length; i++)
			{
				calls[i].start();
			}
			for (int i = 0; i < calls.length; i++)
			{
				// 40 s covers four tries 5 s apart, and a call still running leaves its reply
				// null, failing the assert below.
				calls[i].join(40000);
			}
		}
		finally
		{
			// The live server is restored even on failure, so later tests reach it.
			PushEmail.pushEmail.server = live;
		}
		for (int i = 0; i < replies.length; i++)
		{
			assertReply(replies[i], "607", "check the device's connection");
		}
	}

	private static Vector create(String address, String password)
	{
		return MailSynchronizer.createAccount(PushEmail.pushEmail, address, password, false);
	}

	private static void assertReply(Vector reply, String code, String words)
	{
		// The whole reply is the failure message, so a wrong code shows what came back.
		assertEquals(reply.toString(), code, reply.elementAt(0));
		assertTrue(reply.toString(), ((String) reply.elementAt(1)).indexOf(words) >= 0);
	}
}
