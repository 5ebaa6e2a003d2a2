package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.torsatix.main.PushEmail;

/** J9..J15 and J25, the mail jobs of a registered phone, then the sync window and the fetch loop they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MailJobsTest extends JobTestBase
{
	private static final String BOB = "bob@example.com";

	@Before
	public void registered() throws Exception
	{
		if (PushEmail.SID <= 0)
		{
			startApp();
			registerNewSid("bob");
			addAccount(BOB, "pw");
		}
		if (!(screen() instanceof MessageListScreen))
		{
			PushEmail.display.show(PushEmail.mainForm);
		}
	}

	@Test
	public void j25_receivesPushedAndRequestedMailWithAlert() throws Exception
	{
		int syn = pushed("SYN 1"), before = inbox(0).size();
		backend().receiveExternalMail("carol@example.org", BOB, "Hello Bob", "First body");
		backend().receiveExternalMail("dave@example.org", BOB, "Lunch", "Second body");
		MidletHarness.waitUntil("SYN answered", () -> pushed("SYN 1") > syn, 20000);
		syncPass();
		waitAlert("2 messages have been received");
		assertEquals(before + 2, inbox(0).size());
		assertEquals("Lunch", ((MailMessage) inbox(0).elementAt(0)).getAttachmentName().trim());
		assertTrue(backend().getMailbox(BOB).getWaiting().isEmpty());
		command("OK");
		waitScreen(MessageListScreen.class);
		assertShows("Inbox(2)");

		backend().receiveExternalMail("erin@example.org", BOB, "Later", "Third body");
		command("More...", "Send and Receive");
		syncPass();
		waitAlert("1 messages have been received");
		command("OK");
		assertEquals(before + 3, inbox(0).size());
		assertShows("Inbox(3)");
	}

	@Test
	public void j09_browsesAccountsAndFolders() throws Exception
	{
		server.markPaid(PushEmail.SID);
		command("More...", "Send and Receive");
		syncPass();
		assertTrue(PushEmail.pushEmail.licenseInfo.isValid());
		command("Add Account");
		addAccount(WORK, "pw2");
		backend().receiveExternalMail("carol@example.org", BOB, "Home news", "At home");
		backend().receiveExternalMail("frank@example.org", WORK, "Work plan", "At work");
		receive(2);
		assertTrue(rows(), rows().indexOf("Home news") >= 0);
		MidletHarness.fire();
		MidletHarness.down();
		MidletHarness.fire();
		MidletHarness.idle();
		assertEquals(1, PushEmail.selectedAccountIndex);
		assertEquals("[Work plan]", rows());
		command("View Folder...", "Sent");
		assertEquals(2, PushEmail.selectedFolderIndex);
		assertShows("Sent There are no messages in this folder");
		command("View Folder...", "Inbox");
		assertEquals("[Work plan]", rows());
		MidletHarness.fire();
		MidletHarness.up();
		MidletHarness.fire();
		MidletHarness.idle();
		assertEquals(0, PushEmail.selectedAccountIndex);
		assertTrue(rows(), rows().startsWith("[Home news]"));
	}

	@Test
	public void j10_readsLongMessageByPagesAndSteps() throws Exception
	{
		String body = page("Page one.") + page("Page two.") + "Page three.";
		backend().receiveExternalMail("carol@example.org", BOB, "Short", "Just this");
		backend().receiveExternalMail("dave@example.org", BOB, "Long story", body);
		receive(2);
		focusList(0);
		MidletHarness.fire();
		MessageScreen read = waitScreen(MessageScreen.class);
		assertShows("Long story (1/3)");
		assertShows("Page one.");
		assertTrue(read.message.isFlagged());
		command("View ...", "Next Page");
		MidletHarness.waitUntil("page 2", () -> text(read).indexOf("(2/3)") >= 0, 20000);
		assertShows("Page two.");
		command("Next Page");
		MidletHarness.waitUntil("page 3", () -> text(read).indexOf("(3/3)") >= 0, 20000);
		assertShows("Page three.");
		command("Previous Page");
		MidletHarness.waitUntil("page 2 again", () -> text(read).indexOf("(2/3)") >= 0, 20000);
		command("View ...", "Previous");
		MidletHarness.screenshot(new java.io.File("/tmp/mj/scratch/j10.png"));
		System.out.println("XX " + text(active()));
		assertShows("Just this");
		assertTrue(read.message.isFlagged());
		command("Back");
		waitScreen(MessageListScreen.class);
	}

	@Test
	public void j11_marksReadAndUnreadWithBulkSelection() throws Exception
	{
		for (int i = 1; i <= 3; i++)
		{
			backend().receiveExternalMail("carol@example.org", BOB, "Bulk " + i, "Body " + i);
		}
		receive(3);
		focusList(0);
		command("Mail Options", "Select", "All");
		command("Mail Options", "Mark as ...", "Read");
		assertEquals(0, account(0).getUnreadCount());
		for (int i = 0; i < inbox(0).size(); i++)
		{
			assertTrue(((MailMessage) inbox(0).elementAt(i)).isFlagged());
		}
		assertEquals(" Inbox", active().getTitle());
		command("Mail Options", "Unselect", "All");
		focusList(1);
		command("Mail Options", "Mark as ...", "Not read");
		assertFalse(((MailMessage) inbox(0).elementAt(1)).isFlagged());
		assertEquals(1, account(0).getUnreadCount());
		assertShows("Inbox(1)");
	}

	// ------------------------------------------------------------------ helpers

	private static final String WORK = "bob@example.net";

	/** A page of the stand-in's body paging: the words, padded to PAGE_SIZE characters. */
	private static String page(String words)
	{
		StringBuffer b = new StringBuffer(words);
		while (b.length() < stubs.StubBackend.PAGE_SIZE)
		{
			b.append(' ');
		}
		return b.toString();
	}

	/** The pushed mail arrives: the app answers SYN, syncs, and its new-mail alert says how many; OK closes it. */
	private static void receive(int count)
	{
		MidletHarness.waitUntil("pushed SYN", () -> Boolean.TRUE.equals(MidletHarness.field(PushEmail.synchTask, "syncPending")), 20000);
		syncPass();
		waitAlert(count + " messages have been received");
		command("OK");
		waitScreen(MessageListScreen.class);
	}

	/** Moves the focus down to the mail list and to its row. */
	private static void focusList(int row)
	{
		MessageListScreen list = (MessageListScreen) screen();
		for (int i = 0; i < 6 && list.getCurrentItem() != list.mailList; i++)
		{
			MidletHarness.down();
		}
		while (list.mailList.getFocusedIndex() < row)
		{
			MidletHarness.down();
		}
		while (list.mailList.getFocusedIndex() > row)
		{
			MidletHarness.up();
		}
	}

	/** The subjects in the rows of the mail list shown. */
	private static String rows()
	{
		ChoiceGroup list = ((MessageListScreen) screen()).mailList;
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < list.size(); i++)
		{
			b.append('[').append(list.getItem(i).getSecondaryText().trim()).append(']');
		}
		return b.toString();
	}

	private static Account account(int index)
	{
		return (Account) PushEmail.accounts.elementAt(index);
	}

	// ------------------------------------------------------------------ helpers

	/** How many push texts the stand-in got from this app that start with the words. */
	private static int pushed(String words)
	{
		int n = 0;
		for (String s : server.getPushReceived())
		{
			n += s.startsWith(PushEmail.APP_ID + " " + words) ? 1 : 0;
		}
		return n;
	}

	/** The folder of the first account. */
	private static Vector inbox(int folder)
	{
		return ((NamedList) ((Account) PushEmail.accounts.elementAt(0)).getFolders().elementAt(folder)).getItems();
	}

	/** Ends the sync thread's 30-second wait at once and waits for its pass (a sync when one is pending). */
	private static void syncPass()
	{
		final long t = System.currentTimeMillis();
		PushEmail.synchTask.interrupt();
		MidletHarness.waitUntil("a sync pass", () -> PushEmail.synchTask.endTime >= t, 20000);
	}

	/** J1's path: Welcome, Create SID, the push INI, up to the Add Account form. */
	protected static void registerNewSid(String name)
	{
		waitScreen(WelcomeForm.class);
		command("Continue");
		waitScreen(SplashForm.class);
		command("Create SID");
		waitScreen(CreateSidForm.class);
		fill(name, "secret1", "secret1");
		command("Send");
		MidletHarness.waitUntil("SID created", () -> PushEmail.SID > 0, 20000);
		final int[] polls = { 0 };
		MidletHarness.waitUntil("app id from INI", () -> {
			if (PushEmail.APP_ID == 0 && polls[0]++ % 50 == 0)
			{
				PushEmail.globalTask.interrupt();
			}
			return PushEmail.APP_ID != 0;
		}, 20000);
		waitAlert("Congratulations");
		command("Yes");
		waitScreen(AddAccountForm.class);
	}

	/** J5's path from the Add Account form to the main form. */
	protected static void addAccount(String address, String password)
	{
		waitScreen(AddAccountForm.class);
		fill(address, password);
		command("Send");
		waitAlert("succes");
		command("Accept");
		if (!(screen() instanceof MessageListScreen))
		{
			command("Yes");
		}
		waitScreen(MessageListScreen.class);
	}
}
