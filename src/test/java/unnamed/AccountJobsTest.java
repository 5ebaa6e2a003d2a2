package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.torsatix.main.PushEmail;

import stubs.StubBackend.Mailbox;

/** J5..J8: add, change the password of, remove, and disable / enable / reactivate e-mail accounts; one phone, in job order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountJobsTest extends JobTestBase
{
	/**
	 * All four jobs share this one phone, and NAME_ASCENDING runs j5 first, so j6..j8 find the
	 * accounts it creates.
	 */
	@BeforeClass
	public static void registerPhone() throws Exception
	{
		registerNewSid("carla", "sidpass");
	}

	@Test
	public void j5_addsAccountAutomaticallyThenOneWithServerSettings()
	{
		// The empty form is sent first, to check the missing-address alert before a real address
		// is entered.
		command("Send");
		waitAlert("must introduce the email");
		command("Accept");
		waitScreen(AddAccountForm.class);
		// The address is typed in mixed case but looked up below in lower case.
		fill("Ann@Example.com", "pw-ann");
		command("Send");
		waitAlert("Account created");
		command("Accept");
		waitAlert("first email account");
		command("Yes");
		waitScreen(MessageListScreen.class);
		Mailbox ann = backend().getMailbox("ann@example.com");
		assertEquals(PushEmail.APP_ID, ann.getAppId());
		assertEquals(PushEmail.SID, ann.getSid());
		assertEquals(ann.id, account(0).getId());

		// On the free licence a second account is refused, and the list stays at one.
		command("Add Account");
		waitAlert("Limited Version");
		assertEquals(1, PushEmail.accounts.size());
		command("OK");
		waitScreen(MessageListScreen.class);
		// Marking the SID paid reaches the phone only through a sync, which is awaited until the
		// licence is valid and connectionStatus has left 2.
		server.markPaid(PushEmail.SID);
		command("More...", "Send and Receive");
		syncNow();
		MidletHarness.waitUntil("paid licence after sync", () -> PushEmail.pushEmail.licenseInfo.isValid() && PushEmail.connectionStatus != 2, 20000);

		// From here on, corp.example addresses need server settings, so the form asks for them.
		backend().requireServerSettings("corp.example");
		command("Add Account");
		waitScreen(AddAccountForm.class);
		fill("bob@corp.example", "pw-bob");
		command("Send");
		waitAlert("complete server information");
		command("Accept");
		waitScreen(AccountSetupForm.class);
		// The settings are sent empty once, to reach the missing-fields alert.
		command("Send");
		waitAlert("fill all the fields");
		command("Accept");
		waitScreen(AccountSetupForm.class);
		fill(null, null, "mail.corp.example");
		command("Send");
		waitAlert("Account created");
		command("Accept");
		waitScreen(MessageListScreen.class);
		Mailbox bob = backend().getMailbox("bob@corp.example");
		assertEquals(PushEmail.APP_ID, bob.getAppId());
		assertEquals(PushEmail.SID, bob.getSid());
		assertTrue(bob.getServerSettings().containsValue("mail.corp.example"));
		assertEquals("bob@corp.example", account(1).getAddress());
	}

	@Test
	public void j6_changesPasswordAfterMismatchAndWrongOldPassword()
	{
		openAccounts(0);
		command("Edit password");
		waitScreen(ChangePasswordForm.class);
		// The confirmation is mismatched first, then the old password is wrong, and the backend
		// password must stay unchanged until the third try.
		fill("pw-ann", "new-ann", "new-anm");
		command("Save");
		waitAlert("doesn't match");
		command("OK");
		waitScreen(ChangePasswordForm.class);
		fill("pw-bad", "new-ann", "new-ann");
		command("Save");
		waitAlert("Wrong account or password");
		command("Accept");
		waitScreen(ChangePasswordForm.class);
		assertEquals("pw-ann", backend().getMailbox("ann@example.com").getPassword());
		fill("pw-ann", "new-ann", "new-ann");
		command("Save");
		waitAlert("Password changed");
		command("Accept");
		waitScreen(MessageListScreen.class);
		assertEquals("new-ann", backend().getMailbox("ann@example.com").getPassword());
		assertTrue(account(0).isPasswordChanged());
	}

	@Test
	public void j7_removesAccountAndUnlinksItFromSid()
	{
		// The id is read before removal, because the mailbox is gone afterwards.
		int bob = backend().getMailbox("bob@corp.example").id;
		// A sync is allowed to finish first, so the removal does not overlap it.
		syncNow();
		MidletHarness.waitUntil("sync after J5/J6 done", () -> PushEmail.connectionStatus != 2, 20000);
		openAccounts(1);
		command("Remove account");
		waitAlert("remove this account from your SID");
		command("Yes");
		waitAlert("Account deleted");
		command("Accept");
		waitScreen(MessageListScreen.class);
		assertEquals(1, PushEmail.accounts.size());
		assertEquals("ann@example.com", account(0).getAddress());
		assertNull(backend().getMailbox("bob@corp.example"));
		assertFalse(backend().getSid(PushEmail.SID).getAccountIds().contains(bob));
	}

	@Test
	public void j8_disablesEnablesValidatesAndReactivatesAccount()
	{
		openAccounts(0);
		command("Disable account");
		assertFalse(account(0).isEnabled());
		command("Activate account");
		assertTrue(account(0).isEnabled());
		command("Validate account");
		waitAlert("reactivated");
		command("Accept");
		waitScreen(MessageListScreen.class);
		assertTrue(account(0).isRegistered());

		// Giving ann the app id 77 makes the next sync report her as taken on another device,
		// which sets status -1.
		backend().reactivateAccount("ann@example.com", "77");
		syncNow();
		waitAlert("registered in another device");
		assertEquals(-1, account(0).getStatus());
		command("Yes");
		waitScreen(SidLoginForm.class);
		// The SID password is wrong first, then right, and only the right one brings back the
		// message list.
		fill(null, "wrong");
		command("Send");
		waitAlert("Wrong SID or password");
		command("Accept");
		waitScreen(SidLoginForm.class);
		fill(null, "sidpass");
		command("Send");
		waitScreen(MessageListScreen.class);
		MidletHarness.waitUntil("account active again", () -> account(0).getStatus() == 1, 20000);
		assertEquals(PushEmail.APP_ID, backend().getMailbox("ann@example.com").getAppId());
	}

	/** More... > Options > Accounts, with the focus on that account's row. */
	private static void openAccounts(int row)
	{
		command("More...", "Options");
		waitScreen(OptionsForm.class);
		// Accounts is three Downs below the first Options item.
		for (int i = 0; i < 3; i++)
		{
			MidletHarness.down();
		}
		MidletHarness.fire();
		waitScreen(AccountsForm.class);
		// One Down per row, and row 0 is the first account.
		for (int i = 0; i < row; i++)
		{
			MidletHarness.down();
		}
	}

	private static Account account(int i)
	{
		return (Account) PushEmail.accounts.elementAt(i);
	}
}
