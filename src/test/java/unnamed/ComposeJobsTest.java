package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.torsatix.main.PushEmail;

import stubs.StubBackend;

/** J16-J19 on a registered phone with one account: write and send, reply and forward, drafts, picking recipients. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ComposeJobsTest extends JobTestBase
{
	@BeforeClass
	public static void register() throws Exception
	{
		backend().createAccount("carol@example.com", "pw", "0", false);
		backend().createAccount("dave@example.com", "pw", "0", false);
		registerWithAccount("bob", "bob@example.com", "pw");
	}

	/** The mails of a folder of the account (0 Inbox, 1 Outbox, 2 Sent, 5 Draft). */
	static Vector folder(int index)
	{
		// Only the first account is read; the class registers exactly one.
		return ((NamedList) ((Account) PushEmail.accounts.elementAt(0)).getFolders().elementAt(index)).getItems();
	}

	static StubBackend.StoredMail last(String address)
	{
		java.util.List<StubBackend.StoredMail> inbox = backend().getMailbox(address).getInbox();
		// The newest stored mail. An empty inbox makes get(-1) throw IndexOutOfBoundsException.
		return inbox.get(inbox.size() - 1);
	}

	/** Selects a row of the mail list as a user does: Down from the account selector to the list, then FIRE. */
	static void openRow(int row)
	{
		MessageListScreen list = waitScreen(MessageListScreen.class);
		// Focus starts on the account selector, and one Down reaches the list. The row must exist
		// in the list, or the loop below keeps pressing Down.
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
		waitScreen(ComposeScreen.class);
		command("Send");
		waitAlert("at least one recipient");
		command("Accept");
		waitScreen(ComposeScreen.class);
		fill("carol@", "Hello", "Body text");
		command("Send");
		waitAlert("not a valid email address");
		command("Accept");
		waitScreen(ComposeScreen.class);
		fill("carol@example.com; dave@example.com");
		command("Send");
		waitScreen(MessageListScreen.class);
		// A sent mail waits in the Outbox until a sync, which moves it to Sent.
		assertEquals(1, folder(1).size());
		syncNow();
		assertEquals(0, folder(1).size());
		assertEquals(1, folder(2).size());
		for (String to : new String[] {"carol@example.com", "dave@example.com"})
		{
			StubBackend.StoredMail got = last(to);
			assertEquals("Hello", got.subject);
			assertEquals("bob@example.com", got.from);
			// The typed body comes first and the signature follows it, so indexOf must be greater
			// than 0.
			assertTrue(got.body, got.body.startsWith("Body text") && got.body.indexOf("Sent from my mobile") > 0);
		}
		assertEquals("Hello", backend().getMailbox("bob@example.com").getSent().get(0).subject);
	}

	@Test
	public void j17_repliesAndForwards() throws Exception
	{
		backend().receiveExternalMail("carol@example.com", "bob@example.com", "Question", "Are you there?");
		syncNow();
		waitAlert("1 messages have been received");
		command("OK");
		// Row 0 is the mail just received.
		openRow(0);
		waitScreen(MessageScreen.class);
		command("Reply");
		waitScreen(ComposeScreen.class);
		fill(null, null, "Yes I am");
		command("Send");
		// Row 0 is still the received "Question" mail, because the forward below expects "Fw:
		// Question".
		openRow(0);
		waitScreen(MessageScreen.class);
		command("Forward");
		waitScreen(ComposeScreen.class);
		fill("dave@example.com");
		command("Send");
		waitScreen(MessageListScreen.class);
		syncNow();
		StubBackend.StoredMail reply = last("carol@example.com");
		assertEquals("Re: Question", reply.subject.trim());
		assertTrue(reply.to, reply.to.indexOf("carol@example.com") >= 0 && reply.body.startsWith("Yes I am"));
		assertEquals("Fw: Question", last("dave@example.com").subject.trim());
		// Three mails: j16's mail, this reply and this forward. Methods run in name order and
		// share the app's state.
		assertEquals(3, folder(2).size());
	}

	@Test
	public void j17b_stepsThroughSentMailShowingRecipients() throws Exception
	{
		command("View Folder...", "Sent");
		openRow(0);
		MessageScreen read = waitScreen(MessageScreen.class);
		// On a sent mail, the from item shows the recipient.
		command("View ...", "Next");
		assertEquals(read.message.getRecipient(), ((LabelItem) MidletHarness.field(read, "fromItem")).getText());
		command("Back");
		waitScreen(MessageListScreen.class);
		// Back to the Inbox, so the later tests' folder() and openRow() start from it.
		command("View Folder...", "Inbox");
	}

	@Test
	public void j18_savesAndEditsDraft() throws Exception
	{
		// The count before, so the check can prove that exactly one mail arrives.
		int carolHad = backend().getMailbox("carol@example.com").getInbox().size();
		command("New Mail");
		waitScreen(ComposeScreen.class);
		command("Save draft");
		waitAlert("All the fields are empty");
		command("Accept");
		waitScreen(ComposeScreen.class);
		// Recipients separated by commas here; j16 used semicolons.
		fill("carol@example.com, dave@example.com", "Plan", "First idea");
		command("Save draft");
		waitScreen(MessageListScreen.class);
		assertEquals(1, folder(5).size());
		assertEquals(0, folder(1).size());
		command("View Folder...", "Draft");
		openRow(0);
		ComposeScreen draft = waitScreen(ComposeScreen.class);
		assertEquals("carol@example.com, dave@example.com", ((TextField) MidletHarness.field(draft, "toField")).getString());
		// The null keeps the To field; only the subject changes.
		fill(null, "Plan v2");
		command("Send");
		waitScreen(MessageListScreen.class);
		// Sending a draft takes it out of Draft and queues it in the Outbox.
		assertEquals(0, folder(5).size());
		assertEquals(1, folder(1).size());
		syncNow();
		assertEquals(carolHad + 1, backend().getMailbox("carol@example.com").getInbox().size());
		assertEquals("Plan v2", last("carol@example.com").subject);
		assertTrue(last("dave@example.com").body.startsWith("First idea"));
		command("View Folder...", "Inbox");
	}

	@Test
	public void j19_picksRecipients() throws Exception
	{
		command("New Mail");
		ComposeScreen mail = waitScreen(ComposeScreen.class);
		MidletHarness.down();
		command("Add address");
		AddressSearchForm recent = waitScreen(AddressSearchForm.class);
		// The recent addresses here are the two entries the earlier sends left.
		assertEquals(2, recent.contactList.size());
		while (recent.getCurrentItem() != recent.contactList)
		{
			MidletHarness.down();
		}
		MidletHarness.fire();
		MidletHarness.down();
		MidletHarness.fire();
		command("Accept");
		waitScreen(ComposeScreen.class);
		assertEquals("dave@example.com,carol@example.com,", ((TextField) MidletHarness.field(mail, "toField")).getString());
		// Cc and bcc become visible now. fill() counts only visible fields, so the subject moves
		// to the fourth value below.
		command("Add cc and bcc");
		// Add address fills the focused field; this Down moves the focus to Cc.
		MidletHarness.down();
		command("Add address");
		final AddressSearchForm find = waitScreen(AddressSearchForm.class);
		command("Find");
		waitAlert("You must type some text");
		command("OK");
		waitScreen(AddressSearchForm.class);
		fill("bo");
		command("Find");
		// The search answers asynchronously. Wait for a one-entry result while this form is still
		// shown.
		MidletHarness.waitUntil("results", () -> screen() == find && find.contactList != null && find.contactList.size() == 1, 10000);
		while (find.getCurrentItem() != find.contactList)
		{
			MidletHarness.down();
		}
		MidletHarness.fire();
		command("Accept");
		waitScreen(ComposeScreen.class);
		// A search result is entered as "name <address>,".
		assertEquals("bob <bob@example.com>,", ((TextField) MidletHarness.field(mail, "ccField")).getString());
		fill(null, null, null, "Picked");
		command("Send");
		waitScreen(MessageListScreen.class);
		syncNow();
		assertEquals("Picked", last("carol@example.com").subject);
		assertEquals("Picked", last("dave@example.com").subject);
		assertEquals("Picked", last("bob@example.com").subject);
		syncNow();
		waitAlert("1 messages have been received"); // the mail to bob, taken in here so its pushed sync cannot land in j19b
		command("OK");
	}

	@Test
	public void j19b_picksNamedRecentContact() throws Exception
	{
		command("New Mail");
		ComposeScreen mail = waitScreen(ComposeScreen.class);
		MidletHarness.down();
		command("Add address");
		AddressSearchForm recent = waitScreen(AddressSearchForm.class);
		while (recent.getCurrentItem() != recent.contactList)
		{
			MidletHarness.down();
		}
		// Relies on the bob entry that j19 left among the recent addresses.
		while (recent.contactList.getItem(recent.contactList.getFocusedIndex()).getLabel().indexOf("bob") < 0) // j19's "bob <bob@example.com>"
		{
			MidletHarness.down();
		}
		MidletHarness.fire();
		command("Accept");
		waitScreen(ComposeScreen.class);
		assertEquals("bob <bob@example.com>,", ((TextField) MidletHarness.field(mail, "toField")).getString());
		command("Discard");
		command("Yes");
		waitScreen(MessageListScreen.class);
	}

	@Test
	public void j22_opensAttachmentAgainAfterRefusal() throws Exception
	{
		// A 3-byte file under the harness file root, for the file picker to find.
		java.nio.file.Files.write(new java.io.File(MidletHarness.fileRoot(), "c/data.bin").toPath(), new byte[] {1, 2, 3});
		// The app learns of the paid state only through a sync.
		server.markPaid(PushEmail.SID);
		syncNow();
		command("New Mail");
		waitScreen(ComposeScreen.class);
		command("Attach File");
		AttachmentJobsTest.pickFile("data.bin");
		waitScreen(ComposeScreen.class);
		AttachmentJobsTest.focusOn("data.bin");
		command("View attachment");
		waitAlert("Unable to open this attachment");
		command("OK");
		command("Back");
		waitScreen(ComposeScreen.class);
		// A second attempt after the refusal must give the same alert.
		command("View attachment");
		waitAlert("Unable to open this attachment");
		command("OK");
		command("Back");
		waitScreen(ComposeScreen.class);
		command("Discard");
		command("Yes");
		waitScreen(MessageListScreen.class);
	}

	/** Runs last (the names sort so): it stops the stand-in. */
	@Test
	public void serverDown_j19_addressSearchShowsFailure() throws Exception
	{
		command("New Mail");
		waitScreen(ComposeScreen.class);
		MidletHarness.down();
		command("Add address");
		AddressSearchForm find = waitScreen(AddressSearchForm.class);
		fill("bo");
		// Stopped after typing but before Find, so the search itself meets the dead server.
		server.stop();
		command("Find");
		waitAlert("internet connection is nor available");
		// The alert must still be showing after half a second, not replaced by another screen.
		Thread.sleep(500);
		assertTrue(showing("internet connection is nor available"));
		assertEquals("Recent Addresses:", find.recentLabel.getText());
	}
}
