package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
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
	private static final String BOB = "bob@example.com", WORK = "bob@example.net";

	@Before
	public void registered() throws Exception
	{
		// The emulated phone and its static state outlive each test in this JVM, so only the first
		// test registers and later ones reuse that SID.
		if (PushEmail.SID <= 0)
		{
			registerWithAccount("bob", BOB, "pw");
		}
		waitScreen(MessageListScreen.class);
		// folder(), rows() and the row numbers below assume the Inbox (index 0), but an earlier
		// test may have left another folder shown.
		if (PushEmail.selectedFolderIndex != 0)
		{
			command("View Folder...", "Inbox");
		}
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
		// The two mails go to different accounts, yet one pass fetches both and the alert counts
		// 2.
		receive(2);
		assertTrue(rows(), rows().indexOf("Home news") >= 0);
		// From the focus that receive leaves, FIRE, DOWN, FIRE switches to the second account
		// (index 1), whose Inbox holds only its own mail.
		MidletHarness.fire();
		MidletHarness.down();
		MidletHarness.fire();
		MidletHarness.idle();
		assertEquals(1, PushEmail.selectedAccountIndex);
		assertEquals("[Work plan]", rows());
		command("View Folder...", "Sent");
		// Sent is folder index 2, and the title starts with a space.
		assertEquals(2, PushEmail.selectedFolderIndex);
		assertEquals(" Sent", active().getTitle());
		assertShows("There are no messages in this folder");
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
		// The first two pages are padded to PAGE_SIZE, so the body splits into exactly three pages
		// and the title counter reads (1/3).
		String body = page("Page one.") + page("Page two.") + "Page three.";
		backend().receiveExternalMail("carol@example.org", BOB, "Short", "Just this");
		backend().receiveExternalMail("dave@example.org", BOB, "Long story", body);
		backend().receiveExternalMail("erin@example.org", BOB, "Newest", "Latest news");
		receive(3);
		for (int i = 0; i < 3; i++)
		{
			// the stand-in's date lines are to the minute: give each its own
			((MailMessage) folder(0).elementAt(i)).setCc("Date line " + i);
		}
		// Rows run newest first: row 0 Newest, row 1 Long story, row 2 Short.
		focusList(1);
		MidletHarness.fire();
		MessageScreen read = waitScreen(MessageScreen.class);
		assertShows("Long story (1/3)");
		assertShows("Page one.");
		// Opening a mail flags it, which is what Mark as Read sets too.
		assertTrue(read.message.isFlagged());
		command("View ...", "Next Page");
		// The new page shows only after the command returns, so poll for the counter instead of
		// asserting at once.
		MidletHarness.waitUntil("page 2", () -> text(read).indexOf("(2/3)") >= 0, 20000);
		assertShows("Page two.");
		command("Next Page");
		MidletHarness.waitUntil("page 3", () -> text(read).indexOf("(3/3)") >= 0, 20000);
		assertShows("Page three.");
		command("Previous Page");
		MidletHarness.waitUntil("page 2 again", () -> text(read).indexOf("(2/3)") >= 0, 20000);
		// Paging inside a mail leaves the list focus where it was and ticks no row.
		assertListOn(1);
		command("View ...", "Next");
		assertShows("Latest news");
		assertShows("Date line 0");
		command("View ...", "Previous");
		command("View ...", "Previous");
		assertShows("Just this");
		assertShows("Date line 2");
		assertTrue(read.message.isFlagged());
		command("Back");
		waitScreen(MessageListScreen.class);
		assertListOn(2);
	}

	/** The mail list's focus is on the row, and no row is ticked. */
	private static void assertListOn(int row)
	{
		ChoiceGroup list = PushEmail.mainForm.mailList;
		assertEquals(row, list.getFocusedIndex());
		for (int i = 0; i < list.size(); i++)
		{
			assertFalse("row " + i + " ticked", list.isSelected(i));
		}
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
		// Select All ticks every row, and Mark as Read acts on the ticked rows.
		command("Mail Options", "Select", "All");
		command("Mail Options", "Mark as ...", "Read");
		assertEquals(0, account(0).getUnreadCount());
		for (int i = 0; i < folder(0).size(); i++)
		{
			assertTrue(((MailMessage) folder(0).elementAt(i)).isFlagged());
		}
		// Clear the ticks first, so that Not read acts on the focused row alone.
		command("Mail Options", "Unselect", "All");
		focusList(1);
		command("Mail Options", "Mark as ...", "Not read");
		assertFalse(((MailMessage) folder(0).elementAt(1)).isFlagged());
		assertEquals(1, account(0).getUnreadCount());
		assertShows("Inbox(1)");
	}

	@Test
	public void j12_deletesMessagesAndOnServerWhenSet() throws Exception
	{
		int first = backend().receiveExternalMail("carol@example.org", BOB, "Delete me", "One");
		int second = backend().receiveExternalMail("dave@example.org", BOB, "Delete me too", "Two");
		receive(2);
		command("More...", "Options");
		waitScreen(OptionsForm.class);
		// The second entry of Options opens the mail options form. Its first choice is what makes
		// the phone's deletes reach the backend, as the isDeletedByPhone checks below show.
		MidletHarness.down();
		MidletHarness.fire();
		waitScreen(MailOptionsForm.class);
		choose(0, 0);
		command("Save");
		waitAlert("saved");
		command("OK");
		waitScreen(OptionsForm.class);
		command("Back");
		waitScreen(MessageListScreen.class);
		focusList(0);
		// Ticks rows 0 and 1, so Delete asks about 2 selected messages.
		command("Mail Options", "Select", "This");
		MidletHarness.down();
		command("Mail Options", "Select", "This");
		command("Delete");
		waitAlert("delete these 2 selected messages");
		// No leaves both rows in place.
		command("No");
		assertTrue(rows().startsWith("[Delete me too][Delete me]"));
		command("Delete");
		waitAlert("delete these 2 selected messages");
		command("Yes");
		// The deletion reaches the backend only with a sync pass.
		syncPass();
		assertFalse(rows(), rows().indexOf("Delete me") >= 0);
		// Nothing was deleted before this test, so the Deleted folder (3) holds exactly these two.
		assertEquals(2, folder(3).size());
		assertTrue(backend().getMail(first).isDeletedByPhone());
		assertTrue(backend().getMail(second).isDeletedByPhone());
	}

	@Test
	public void j13_emptiesDeletedFolder() throws Exception
	{
		backend().receiveExternalMail("carol@example.org", BOB, "Old news", "Gone");
		receive(1);
		focusList(0);
		command("Delete");
		waitAlert("delete this message");
		command("Yes");
		syncPass();
		command("View Folder...", "Deleted");
		assertTrue(rows(), rows().indexOf("Old news") >= 0);
		command("Empty folder");
		waitAlert("empty the Deleted Mails Folder");
		// No leaves the folder as it was.
		command("No");
		assertTrue(folder(3).size() > 0);
		command("Empty folder");
		waitAlert("empty the Deleted Mails Folder");
		command("Yes");
		assertEquals(0, folder(3).size());
		assertShows("There are no messages in this folder");
		command("View Folder...", "Inbox");
	}

	@Test
	public void j14_savesMessagesToSavedFolder() throws Exception
	{
		backend().receiveExternalMail("carol@example.org", BOB, "Keep one", "First");
		backend().receiveExternalMail("dave@example.org", BOB, "Keep two", "Second");
		receive(2);
		focusList(0);
		command("Mail Options", "Select", "This");
		MidletHarness.down();
		command("Mail Options", "Select", "This");
		command("Mail Options", "Save");
		waitAlert("2 messages have been successfully saved");
		command("OK");
		waitScreen(MessageListScreen.class);
		// After a save the menu is rebuilt without Save, and a saved mail offers no Save even when
		// it is focused alone.
		assertFalse("the menu follows the save", offers("Save"));
		command("Mail Options", "Unselect", "All");
		focusList(0);
		assertFalse("no Save for saved mail", offers("Save"));
		command("View Folder...", "Saved");
		assertEquals(" Saved", active().getTitle());
		assertEquals("[Keep two][Keep one]", rows());
		command("View Folder...", "Inbox");
	}

	@Test
	public void j15_searchesMail() throws Exception
	{
		backend().receiveExternalMail("carol@example.org", BOB, "Concert tickets", "Row 5");
		backend().receiveExternalMail("dave@example.org", BOB, "Invoice", "About the concert");
		backend().receiveExternalMail("erin@example.org", BOB, "Other", "Nothing");
		receive(3);
		focusList(0);
		command("Mail Options", "Find");
		SearchScreen search = waitScreen(SearchScreen.class);
		// Find with an empty field stays on the search screen.
		command("Find");
		assertSame(search, screen());
		fill("concert");
		command("Find");
		MessageListScreen found = waitScreen(MessageListScreen.class);
		assertTrue(found.inSearch);
		assertEquals(" Search ( Inbox)", found.getTitle());
		// The match covers body and subject in any case ("Concert", "concert"), newest first.
		// "Other" has neither.
		assertEquals("[Invoice][Concert tickets]", rows());
		command("Back");
		// Back returns to the very main form, not a new list.
		assertSame(PushEmail.mainForm, waitScreen(MessageListScreen.class));
	}

	@Test
	public void j25_receivesPushedAndRequestedMailWithAlert() throws Exception
	{
		// Counts are taken first because earlier tests leave mail in the Inbox.
		int before = folder(0).size(), unread = account(0).getUnreadCount();
		backend().receiveExternalMail("carol@example.org", BOB, "Hello Bob", "First body");
		backend().receiveExternalMail("dave@example.org", BOB, "Lunch", "Second body");
		receive(2);
		assertEquals(before + 2, folder(0).size());
		assertTrue(rows(), rows().startsWith("[Lunch][Hello Bob]"));
		assertTrue(backend().getMailbox(BOB).getWaiting().isEmpty());
		assertShows("Inbox(" + (unread + 2) + ")");

		backend().receiveExternalMail("erin@example.org", BOB, "Later", "Third body");
		// The third mail's SYN is answered without fetching it; only Send and Receive brings it
		// in.
		MidletHarness.waitUntil("SYN answered", () -> pushed("SYN 1") == synAnswered + 1, 20000);
		synAnswered++;
		command("More...", "Send and Receive");
		syncPass();
		waitAlert("1 messages have been received");
		command("OK");
		assertEquals(before + 3, folder(0).size());
		assertShows("Inbox(" + (unread + 3) + ")");
	}

	// ------------------------------------------------------------------ rules the jobs rest on

	@Test
	public void keys_aKeyHeldFromTheMenuActsNotOnTheList() throws Exception
	{
		backend().receiveExternalMail("carol@example.org", BOB, "Held one", "First");
		backend().receiveExternalMail("dave@example.org", BOB, "Held two", "Second");
		receive(2);
		focusList(0);
		MessageListScreen list = (MessageListScreen) screen();
		command("Mail Options", "Select");
		// One DOWN for each entry above This in the Select submenu.
		for (int i = 0; i < ((Vector) list.children.get(MenuCommands.selectItem)).indexOf(MenuCommands.thisMailItem); i++)
		{
			MidletHarness.down();
		}
		CanvasDisplay keys = CanvasDisplay.getDisplay();
		MidletHarness.onUiThread(() -> { // FIRE picks This; DOWN goes down before FIRE comes up
			keys.keyPressed(MidletHarness.FIRE);
			keys.keyPressed(MidletHarness.DOWN);
			keys.keyReleased(MidletHarness.FIRE);
			keys.keyReleased(MidletHarness.DOWN);
		});
		// The press that picked This from the menu ticks row 0 and opens nothing. The DOWN held
		// over it moves the list focus to row 1.
		assertSame("no mail opened", list, screen());
		assertTrue(list.mailList.isSelected(0));
		assertEquals(1, list.mailList.getFocusedIndex());
		command("Mail Options", "Unselect", "All");
	}

	@Test
	public void syncWindow_connectAndPushedSyncOnlyOnSyncDaysAndHours() throws Exception
	{
		// DAY_OF_WEEK runs 1 (Sunday) to 7, so minus 1 indexes daysOfWeek 0..6.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1, hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		PushEmail.daysOfWeek[today] = false;
		assertFalse(PushEmailHelper.isWithinSyncWindow());
		command("More...", "Disconnect");
		tick();
		MidletHarness.waitUntil("push closed", () -> !server.isPushConnected(PushEmail.APP_ID), 20000);
		command("More...", "Connect");
		tick();
		// Gives the app time to connect if it wrongly would; the next line checks it did not.
		Thread.sleep(500);
		assertFalse("no connection on a day off", server.isPushConnected(PushEmail.APP_ID));
		PushEmail.daysOfWeek[today] = true;
		tick();
		MidletHarness.waitUntil("connected on a sync day", () -> server.isPushConnected(PushEmail.APP_ID) && PushEmail.socketStatus == 1, 20000);

		// synchTime is set back to 1 at the end for later tests. Start and end are two hours
		// ahead, e.g. at 23h both are 1h, so now is outside.
		PushEmail.synchTime = 2;
		PushEmail.synchHourStart = PushEmail.synchHourEnd = (hour + 2) % 24;
		assertFalse(PushEmailHelper.isWithinSyncWindow());
		PushReceiver.handleSync(null);
		assertFalse("no sync outside the hours", pending());
		PushEmail.daysOfWeek[today] = false;
		PushEmail.synchHourStart = 0; // the whole day: a window that crosses midnight never matches
		PushEmail.synchHourEnd = 23;
		PushEmail.synchMinutesStart = 0;
		PushEmail.synchMinutesEnd = 59;
		PushReceiver.handleSync(null);
		assertFalse("no sync on a day off", pending());
		PushEmail.daysOfWeek[today] = true;
		assertTrue(PushEmailHelper.isWithinSyncWindow());
		PushReceiver.handleSync(null);
		assertTrue(pending());
		MidletHarness.waitUntil("SYN answered", () -> pushed("SYN 1") == synAnswered + 1, 20000);
		synAnswered++;
		syncPass();
		PushEmail.synchTime = 1;
	}

	@Test
	public void syncFetch_acknowledgesPendingFirstThenLoopsWhileMoreMails() throws Exception
	{
		int discarded = backend().receiveExternalMail("carol@example.org", BOB, "Too big", "One");
		int second = backend().receiveExternalMail("dave@example.org", BOB, "Second", "Two");
		int third = backend().receiveExternalMail("erin@example.org", BOB, "Third", "Three");
		MidletHarness.waitUntil("SYNs answered", () -> pushed("SYN 1") == synAnswered + 3, 20000);
		synAnswered += 3;
		// A pending id is acknowledged (status 1) in a pass of its own. That pass syncs no account
		// and asks for another pass.
		MailSynchronizer.pendingMailIds.addElement(new Integer(discarded));
		syncPass();
		assertEquals(1, backend().getMail(discarded).getAckStatus());
		assertEquals(0, MailSynchronizer.pendingMailIds.size());
		assertEquals("no account synced in that pass", 2, backend().getMailbox(BOB).getWaiting().size());
		assertTrue("another pass asked for", pending());
		syncPass();
		waitAlert("2 messages have been received");
		command("OK");
		waitScreen(MessageListScreen.class);
		// Mails fetched the usual way keep ack status 0.
		assertEquals(0, backend().getMail(second).getAckStatus());
		assertEquals(0, backend().getMail(third).getAckStatus());
		assertTrue(backend().getMailbox(BOB).getWaiting().isEmpty());
		assertTrue(rows(), rows().startsWith("[Third][Second]"));
		assertFalse(rows().indexOf("Too big") >= 0);
	}

	// ------------------------------------------------------------------ helpers

	/** A page of the stand-in's body paging: the words, padded to PAGE_SIZE characters. */
	private static String page(String words)
	{
		StringBuffer b = new StringBuffer(words);
		// Words already PAGE_SIZE long or more get no padding.
		while (b.length() < stubs.StubBackend.PAGE_SIZE)
		{
			b.append(' ');
		}
		return b.toString();
	}

	/** The pushed mail arrives: the app answers each SYN, syncs, and its new-mail alert says how many; OK closes it. */
	private static void receive(final int count)
	{
		// At least count SYNs must be answered. The tally then grows by count only, so later waits
		// count from here.
		MidletHarness.waitUntil("pushed SYNs answered", () -> pushed("SYN 1") >= synAnswered + count, 20000);
		synAnswered += count;
		syncPass();
		waitAlert(count + " messages have been received");
		command("OK");
		waitScreen(MessageListScreen.class);
	}

	/** Whether the app's sync thread has a sync pending. */
	private static boolean pending()
	{
		// syncPending is private to the sync task, so it is read reflectively.
		return Boolean.TRUE.equals(MidletHarness.field(PushEmail.synchTask, "syncPending"));
	}

	/** SYN answers the tests have waited for. */
	private static int synAnswered;

	/** Moves the focus down to the mail list and to its row. */
	private static void focusList(int row)
	{
		MessageListScreen list = (MessageListScreen) screen();
		// At most 6 DOWN presses to reach the list from another item, then one press per row.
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
			// An empty list gives "". Subjects are trimmed, so padding does not matter.
			b.append('[').append(list.getItem(i).getSecondaryText().trim()).append(']');
		}
		return b.toString();
	}

	/** Whether the current screen's menu offers the command, at any level. */
	private static boolean offers(String label)
	{
		// Top-level commands plus every submenu in children, so nested entries count too.
		Vector all = new Vector((Vector) MidletHarness.call(active(), "visibleCommands"));
		for (java.util.Enumeration e = ((java.util.Hashtable) MidletHarness.field(active(), "children")).elements(); e.hasMoreElements();)
		{
			all.addAll((Vector) e.nextElement());
		}
		for (int i = 0; i < all.size(); i++)
		{
			if (((AppCommand) all.elementAt(i)).getLabel().trim().equals(label))
			{
				return true;
			}
		}
		return false;
	}

	private static Account account(int index)
	{
		return (Account) PushEmail.accounts.elementAt(index);
	}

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

	/** A folder of the first account (0 Inbox, 3 Deleted). */
	private static Vector folder(int folder)
	{
		return ((NamedList) ((Account) PushEmail.accounts.elementAt(0)).getFolders().elementAt(folder)).getItems();
	}

	/** Ends the sync thread's 30-second wait at once and waits for its pass (a sync when one is pending). */
	private static void syncPass()
	{
		final long t = System.currentTimeMillis();
		PushEmail.synchTask.interrupt();
		// endTime at or after t proves a pass ended after the interrupt, not an earlier one.
		MidletHarness.waitUntil("a sync pass", () -> PushEmail.synchTask.endTime >= t, 20000);
	}

	/** J5's path for a further account, from the Add Account form to the main form. */
	private static void addAccount(String address, String password)
	{
		waitScreen(AddAccountForm.class);
		fill(address, password);
		command("Send");
		waitAlert("Account created");
		command("Accept");
		waitScreen(MessageListScreen.class);
	}
}
