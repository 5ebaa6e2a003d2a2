package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.torsatix.main.PushEmail;

import stubs.StubBackend;

/** J16-J19: write and send, reply and forward, drafts and the Outbox, recipients from contacts or the address search. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ComposeJobsTest extends JobTestBase
{
	static void show()
	{
		System.out.println("SCREEN>> " + screen() + (screen() instanceof ActiveScreen ? text(active()) : ""));
		if (screen() instanceof ActiveScreen)
		{
			java.util.Vector v = (java.util.Vector) MidletHarness.call(active(), "visibleCommands");
			for (int i = 0; i < v.size(); i++)
				System.out.println("CMD>> " + ((AppCommand) v.elementAt(i)).getLabel());
		}
	}

	@BeforeClass
	public static void register() throws Exception
	{
		backend().createAccount("carol@example.com", "pw", "0", false);
		backend().createAccount("dave@example.com", "pw", "0", false);
		registerWithAccount("bob", "bob@example.com", "pw");
	}

	private static java.util.Vector folder(int index)
	{
		return ((NamedList) ((Account) PushEmail.accounts.elementAt(0)).getFolders().elementAt(index)).getItems();
	}

	/** Focuses the mail list's row and selects it, as a user does (Down from the account selector, FIRE). */
	private static void openRow(int row)
	{
		MessageListScreen list = waitScreen(MessageListScreen.class);
		if (list.getCurrentItem() != list.mailList)
		{
			MidletHarness.down();
		}
		while (list.mailList.getFocusedIndex() < row)
		{
			MidletHarness.down();
		}
		MidletHarness.fire();
	}

	@Test
	public void j16_sendsNewMessage() throws Exception
	{
		command("New Mail");
		waitScreen(Screen.class);
		command("Send");
		waitAlert("at least one recipient");
		command("Accept");
		waitScreen(Screen.class);
		fill("carol@", "Hello", "Body text");
		command("Send");
		waitAlert("not a valid email address");
		command("Accept");
		waitScreen(Screen.class);
		fill("carol@example.com; dave@example.com");
		command("Send");
		waitScreen(MessageListScreen.class);
		syncNow();
		MidletHarness.waitUntil("sent", () -> folder(2).size() == 1, 20000);
		assertEquals(0, folder(1).size());
		for (String to : new String[] {"carol@example.com", "dave@example.com"})
		{
			StubBackend.StoredMail got = backend().getMailbox(to).getInbox().get(0);
			assertEquals("Hello", got.subject);
			assertEquals("bob@example.com", got.from);
			assertTrue(got.body.startsWith("Body text") && got.body.indexOf("Sent from my mobile") > 0);
		}
		assertEquals("Hello", backend().getMailbox("bob@example.com").getSent().get(0).subject);
	}

	@Test
	public void j17_repliesAndForwards() throws Exception
	{
		backend().receiveExternalMail("carol@example.com", "bob@example.com", "Question", "Are you there?");
		syncNow();
		assertEquals(1, folder(0).size());
		waitAlert("1 messages have been received");
		command("OK");
		openRow(0);
		command("Reply");
		waitScreen(Screen.class);
		show();
		fill(null, null, "Yes I am");
		command("Send");
		waitScreen(MessageListScreen.class);
		openRow(0);
		command("Forward");
		waitScreen(Screen.class);
		show();
		fill("dave@example.com");
		command("Send");
		waitScreen(MessageListScreen.class);
		syncNow();
		StubBackend.StoredMail reply = backend().getMailbox("carol@example.com").getInbox().get(1);
		assertEquals("Re: Question", reply.subject.trim());
		assertTrue(reply.to.indexOf("carol@example.com") >= 0 && reply.body.startsWith("Yes I am"));
		assertEquals("Fw: Question", backend().getMailbox("dave@example.com").getInbox().get(1).subject.trim());
		assertEquals(3, folder(2).size());
	}

	@Test
	public void j18_savesAndEditsDraft() throws Exception
	{
		command("New Mail");
		waitScreen(Screen.class);
		command("Save draft");
		waitAlert("All the fields are empty");
		command("Accept");
		waitScreen(Screen.class);
		fill("carol@example.com, dave@example.com", "Plan", "First idea");
		command("Save draft");
		waitScreen(MessageListScreen.class);
		assertEquals(1, folder(5).size());
		show();
		command("View Folder...", "Draft");
		show();
		openRow(0);
		Screen draft = waitScreen(Screen.class);
		show();
		fill(null, "Plan v2");
		command("Send");
		waitScreen(MessageListScreen.class);
		System.out.println("XX f1=" + folder(1).size() + " f5=" + folder(5).size());
		syncNow();
		System.out.println("XX f1=" + folder(1).size() + " f5=" + folder(5).size() + " f2=" + folder(2).size());
		System.out.println("XX " + backend().getMailbox("carol@example.com").getInbox().get(2).subject + "|" + backend().getMailbox("carol@example.com").getInbox().get(2).body);
	}

	@Test
	public void j19_picksRecipients() throws Exception
	{
		command("View Folder...", "Inbox");
		command("New Mail");
		waitScreen(Screen.class);
		show();
		MidletHarness.down();
		show();
		command("Add address");
		AddressSearchForm search = waitScreen(AddressSearchForm.class);
		while (search.getCurrentItem() != search.contactList)
		{
			MidletHarness.down();
		}
		show();
		MidletHarness.fire();
		show();
		MidletHarness.down();
		MidletHarness.fire();
		command("Accept");
		Screen mail = waitScreen(Screen.class);
		System.out.println("XX to=" + ((TextField) MidletHarness.field(mail, "toField")).getString());
		command("Add cc and bcc");
		MidletHarness.down();
		show();
		command("Add address");
		final AddressSearchForm find = waitScreen(AddressSearchForm.class);
		command("Find");
		show();
		waitAlert("You must type some text");
		show();
		command("OK");
		waitScreen(AddressSearchForm.class);
		fill("dav");
		command("Find");
		MidletHarness.waitUntil("results", () -> screen() == find && find.contactList != null && find.contactList.size() == 1, 10000);
		show();
		while (find.getCurrentItem() != find.contactList)
		{
			MidletHarness.down();
		}
		MidletHarness.fire();
		command("Accept");
		waitScreen(Screen.class);
		System.out.println("XX cc=" + ((TextField) MidletHarness.field(mail, "ccField")).getString());
		fill(null, null, null, "Picked");
		command("Send");
		waitScreen(MessageListScreen.class);
		syncNow();
		System.out.println("XX " + backend().getMailbox("dave@example.com").getInbox().get(3).subject + "|" + backend().getMailbox("dave@example.com").getInbox().get(3).cc+ "|" + backend().getMailbox("dave@example.com").getInbox().get(3).to);
	}
}
