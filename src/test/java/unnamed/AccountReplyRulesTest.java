package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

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
		Vector reply = MailSynchronizer.createAccount(PushEmail.pushEmail, "ok@example.com", "pw", false);
		int id = backend().getMailbox("ok@example.com").id;
		assertReply(reply, "100", "created");
		assertEquals(String.valueOf(id), reply.elementAt(2));
		Account added = (Account) PushEmail.accounts.lastElement();
		assertEquals(id, added.getId());
		assertEquals(1, added.getStatus());
		assertEquals(PushEmail.SID, backend().getMailbox("ok@example.com").getSid());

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
		backend().createAccount("taken@example.com", "pw", "77", false);
		assertReply(create("taken@example.com", "wrong"), "606", "Wrong password");
		assertReply(create("taken@example.com", "pw"), "604", "other device");
		assertEquals(before, PushEmail.accounts.size());
		assertReply(MailSynchronizer.createAccount(PushEmail.pushEmail, "taken@example.com", "pw", true), "100", "created");
		assertEquals(PushEmail.APP_ID, backend().getMailbox("taken@example.com").getAppId());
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

	private static Vector create(String address, String password)
	{
		return MailSynchronizer.createAccount(PushEmail.pushEmail, address, password, false);
	}

	private static void assertReply(Vector reply, String code, String words)
	{
		assertEquals(reply.toString(), code, reply.elementAt(0));
		assertTrue(reply.toString(), ((String) reply.elementAt(1)).indexOf(words) >= 0);
	}
}
