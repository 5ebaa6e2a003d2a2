package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.torsatix.main.PushEmail;

/**
 * J2: sign in with an existing SID on a new phone, restore its accounts and get their mail of the last three days.
 * Its own JVM (one phone), since J1 registers the phone of RegistrationJobsTest.
 */
public class SignInJobsTest extends JobTestBase
{
	@Test
	public void j02_signsInWithSidAndRestoresAccounts() throws Exception
	{
		// The SID and both accounts are created from another phone first, so this phone starts
		// with nothing stored.
		int sid = otherPhoneSid("bob", "pass1", "bob@home.example", "bob@work.example");
		// The mail waits before sign-in and must reach this phone once its accounts are restored.
		backend().receiveExternalMail("carol@example.org", "bob@home.example", "Recent", "From the last three days");
		startApp();
		waitScreen(WelcomeForm.class);
		command("Continue");
		waitScreen(SplashForm.class);
		command("LogIn");
		waitScreen(SidLoginForm.class);
		// A wrong password first: the alert must lead back to the same form, with nothing signed
		// in.
		fill("bob", "wrong");
		command("Send");
		waitAlert("Wrong SID or password");
		command("Accept");
		waitScreen(SidLoginForm.class);
		fill("bob", "pass1");
		command("Send");
		MidletHarness.waitUntil("accounts downloaded, connection asked for", () -> PushEmail.accounts.size() == 2 && PushEmail.started, 20000);
		tick();
		waitScreen(MessageListScreen.class);
		// SID is set only after moveMails, so it is awaited separately, after the list screen.
		MidletHarness.waitUntil("SID set after moveMails", () -> PushEmail.SID == sid, 20000);
		assertTrue(PushEmail.APP_ID != 0);
		assertTrue(server.isPushConnected(PushEmail.APP_ID));
		Set<String> names = new HashSet<String>();
		for (int i = 0; i < PushEmail.accounts.size(); i++)
		{
			names.add(((Account) PushEmail.accounts.elementAt(i)).getName());
		}
		assertEquals(new HashSet<String>(Arrays.asList("bob@home.example", "bob@work.example")), names);
		assertEquals(PushEmail.APP_ID, backend().getMailbox("bob@home.example").getAppId());
		assertEquals(PushEmail.APP_ID, backend().getMailbox("bob@work.example").getAppId());
		syncNow();
		NamedList inbox = (NamedList) PushEmail.getAccount("bob@home.example").getFolders().elementAt(Account.INBOX);
		assertEquals(1, inbox.getItems().size());
		assertEquals("Recent", ((MailMessage) inbox.getItems().elementAt(0)).getAttachmentName().trim());
		// An empty waiting queue shows the mail was fetched, not only listed.
		assertTrue(backend().getMailbox("bob@home.example").getWaiting().isEmpty());
	}
}
