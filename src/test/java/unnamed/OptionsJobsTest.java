package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.torsatix.main.PushEmail;

import stubs.StubBackend;

/**
 * J26..J28: the options a user edits, kept in RMS and sent to the stand-in (storeMailSettings, per SID); J33 (help,
 * contact, about); then the rules they rest on: checkVersion's licence answers, the settings round trip, time zones.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsJobsTest extends JobTestBase
{
	/**
	 * The same address is the account's name, so the settings round trip can check that the
	 * account came back from RMS.
	 */
	private static final String OLGA = "olga@example.com";

	/** A returning user with seven mails in the Inbox, after the first sync (which gives the free quota). */
	@BeforeClass
	public static void registered() throws Exception
	{
		registerWithAccount("olga", OLGA, "pw1");
		// Seven mails are needed because j28 ages the ones at positions 4 to 6 and expects exactly
		// one of them to go.
		for (int i = 1; i <= 7; i++)
		{
			backend().receiveExternalMail("news@example.org", OLGA, "News " + i, "Body " + i);
		}
		// This first sync grants the free daily quota. The licence rules below rely on that state.
		syncNow();
		waitAlert("7 messages have been received");
		command("OK");
		waitScreen(MessageListScreen.class);
	}

	private static Vector inbox()
	{
		// The Inbox is taken as the first folder of the first account, and this phone has just
		// that one account.
		return ((NamedList) ((Account) PushEmail.accounts.elementAt(0)).getFolders().elementAt(0)).getItems();
	}

	/** Opens entry n of More > Options. */
	private static void openOptions(int entry)
	{
		// The menu is opened only when Options is not already on screen. A test that ends on
		// OptionsForm leaves the next test starting from it.
		if (!(screen() instanceof OptionsForm))
		{
			command("More...", "Options");
			waitScreen(OptionsForm.class);
		}
		// Each down press moves one entry from the top: 0 is General, 1 is Mail, 2 is Settings.
		for (int i = 0; i < entry; i++)
		{
			MidletHarness.down();
		}
		MidletHarness.fire();
	}

	/** The options the stand-in keeps for this phone's SID. */
	private static Hashtable stored()
	{
		return backend().getSid(PushEmail.SID).getSettings();
	}

	/** The settings record in RMS, as the app reads it back at start. */
	private static Schedule rms()
	{
		return (Schedule) PushEmailHelper.readStoredData().elementAt(0);
	}

	@Test
	public void j26_setsSyncSchedule() throws Exception
	{
		openOptions(2);
		waitScreen(SettingsForm.class);
		choose(0, 1); // interval: personalised,
		choose(1, 3); // every hour
		choose(2, 2); // days: personalised,
		choose(3, 1, 3); // Monday and Wednesday
		choose(4, 2); // hours: personalised, from 6:00 PM (hour, minute, AM/PM) through 8:15 AM: start after end
		choose(5, 5);
		choose(7, 1);
		choose(8, 7);
		choose(9, 1);
		choose(10, 0);
		command("Save");
		// The first save is refused because the start (6:00 PM) is after the end (8:15 AM). Back
		// returns to the same form for correction.
		waitAlert("must not be greater");
		command("Back");
		waitScreen(SettingsForm.class);
		choose(5, 8); // from 9:30 AM through 5:45 PM
		choose(6, 2);
		choose(7, 0);
		choose(8, 4);
		choose(9, 3);
		choose(10, 1);
		command("Save");
		waitAlert("saved successfully");
		assertEquals(1, PushEmail.synchInterval);
		assertEquals(2, PushEmail.synchDays);
		assertArrayEquals(new boolean[] {false, true, false, true, false, false, false}, PushEmail.daysOfWeek);
		// Sending to the server is asynchronous, so wait for the last field before reading the
		// others.
		MidletHarness.waitUntil("sent to the stand-in", () -> stored() != null && "17:45".equals(stored().get("endTime")), 10000);
		assertEquals(1, stored().get("syncInterval"));
		// The days go as one bit per active day: index 1 (Monday) gives 2 and index 3 (Wednesday)
		// gives 8, so 10.
		assertEquals(2 + 8, stored().get("syncDays"));
		// Times are sent in 24-hour form with no leading zero on the hour: "9:30", but "17:45".
		assertEquals("9:30", stored().get("startTime"));
		// The Schedule record holds the interval in repeatMode, the days mode in version, the
		// start in hourOffset/minuteOffset and the end in maxHour/maxMinute.
		MidletHarness.waitUntil("kept in RMS", () -> rms().getMaxHour() == 17, 10000);
		assertEquals(1, rms().getRepeatMode());
		assertEquals(2, rms().getVersion());
		assertEquals(9, rms().getHourOffset());
		assertEquals(30, rms().getMinuteOffset());
		assertEquals(45, rms().getMaxMinute());
		assertArrayEquals(PushEmail.daysOfWeek, rms().getActiveDays());
		command("OK");
		waitScreen(OptionsForm.class);
	}

	@Test
	public void j27_editsGeneralOptions() throws Exception
	{
		openOptions(0);
		waitScreen(GeneralOptionsForm.class);
		choose(0, 1); // no alert before deleting
		choose(1, 1); // default mailbox: the account
		choose(2, 3); // default folder: Sent
		choose(3, 3); // new-mail alert: visual
		// +25:00 is out of range. After OK the app returns to the message list, not to the form,
		// so the options are opened again from the menu.
		fill("+25:00");
		command("Save");
		waitAlert("valid range goes from -11hrs through +14hrs");
		command("OK");
		waitScreen(MessageListScreen.class);
		openOptions(0);
		waitScreen(GeneralOptionsForm.class);
		fill("-05:30");
		command("Save");
		waitAlert("saved successfully");
		assertEquals(false, PushEmail.enableAlertOnDelete);
		assertEquals(1, PushEmail.defaultAccountIndex);
		assertEquals(3, PushEmail.defaultFolderIndex);
		assertEquals(3, PushEmail.defaultNewMailAlert);
		// The minutes take the sign of the hours: -05:30 is -(18000 + 1800) s, which is
		// -19,800,000 ms.
		assertEquals(-(5 * 3600 + 30 * 60) * 1000, PushEmail.mobileRawOffset);
		MidletHarness.waitUntil("sent to the stand-in", () -> stored() != null && "-05:30".equals(stored().get("timezone")), 10000);
		assertEquals(Boolean.FALSE, stored().get("alertOnDelete"));
		assertEquals(1, stored().get("defaultAccount"));
		assertEquals(3, stored().get("defaultFolder"));
		assertEquals(3, stored().get("newMailAlert"));
		// In RMS, isEnabled holds alert-on-delete, startHour the default account, endMinute the
		// default folder and startMinute the new-mail alert.
		MidletHarness.waitUntil("kept in RMS", () -> rms().getRawOffset() == PushEmail.mobileRawOffset, 10000);
		assertEquals(false, rms().isEnabled());
		assertEquals(1, rms().getStartHour());
		assertEquals(3, rms().getEndMinute());
		assertEquals(3, rms().getStartMinute());
		command("OK");
		waitScreen(OptionsForm.class);
	}

	@Test
	public void j28_editsMailOptionsAndCleansOldMail() throws Exception
	{
		openOptions(1);
		waitScreen(MailOptionsForm.class);
		choose(0, 0); // delete on the server too
		choose(1, 0); // sync deletions made on the server
		choose(2, 1); // keep 5 days
		command("Save");
		waitAlert("saved successfully");
		// Choice 0 in each list means yes and is stored as 1.
		assertEquals(1, PushEmail.synchronizeDeletedOnPhone);
		assertEquals(1, PushEmail.synchronizeDeletedOnServer);
		assertEquals(5, PushEmail.keepMailsForXDays);
		MidletHarness.waitUntil("sent to the stand-in", () -> stored() != null && stored().get("keepDays").equals(5), 10000);
		assertEquals(Boolean.TRUE, stored().get("syncDeletedOnPhone"));
		assertEquals(Boolean.TRUE, stored().get("syncDeletedOnServer"));
		// The keep days (5) go in the record's mode field.
		MidletHarness.waitUntil("kept in RMS", () -> rms().getMode() == 5, 10000);
		assertEquals(1, rms().getSynchronizeDeletedOnPhone());
		assertEquals(1, rms().getSynchronizeDeletedOnServer());
		command("OK");
		waitScreen(OptionsForm.class);
		command("Back");
		waitScreen(MessageListScreen.class);

		// days pass: the oldest mail is 6 days old, the next 4; one of the newest five is 10 days old
		long day = 24L * 3600 * 1000, now = System.currentTimeMillis();
		final Vector inbox = inbox();
		MailMessage oldest = (MailMessage) inbox.elementAt(6);
		oldest.setTimestamp(now - 6 * day);
		((MailMessage) inbox.elementAt(5)).setTimestamp(now - 4 * day);
		((MailMessage) inbox.elementAt(4)).setTimestamp(now - 10 * day);
		// The clean-up walks from the oldest end and stops at the first mail inside the limit. The
		// 10-day mail at index 4 therefore stays, and the count drops only to 6.
		tickUntil("clean-up timer (5 min)", () -> inbox.size() < 7);
		assertEquals(6, inbox.size());
		assertEquals(-1, inbox.indexOf(oldest));
	}

	@Test
	public void j33_opensHelpContactAndAbout() throws Exception
	{
		waitScreen(MessageListScreen.class);
		// Help leaves the app through platformRequest, which the harness prints, so standard
		// output is captured. It is restored in finally so a failing command cannot swallow later
		// output.
		java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
		java.io.PrintStream out = System.out;
		System.setOut(new java.io.PrintStream(log, true));
		try
		{
			command("More...", "Help");
		}
		finally
		{
			System.setOut(out);
		}
		assertTrue(log.toString(), log.toString().indexOf("platformRequest: http://m.vendor.example/help") >= 0);
		waitScreen(MessageListScreen.class);

		command("Contact Us");
		ComposeScreen compose = waitScreen(ComposeScreen.class);
		assertEquals("support@vendor.example", ((TextField) MidletHarness.field(compose, "toField")).getString());
		command("Discard");
		// Discard asks for confirmation before it leaves the compose screen.
		waitAlert("without sending");
		command("Yes");
		waitScreen(MessageListScreen.class);

		command("More...", "About");
		waitScreen(AboutForm.class);
		assertShows("SmartMail 2.1.30");
		command("Back");
		waitScreen(MessageListScreen.class);
	}

	// ------------------------------------------------------------------ rules the options rest on

	/** checkVersion's reply sets the licence: free (a daily quota) overrides Sound to Visual; paid (quota 0) is the full version; days left start the reminder. */
	@Test
	public void rules_checkVersionReplySetsLicence() throws Exception
	{
		// Sound (2) is set first so that the free licence's switch to Visual (3) shows.
		PushEmail.defaultNewMailAlert = 2;
		PushEmail.synchTask.synchronize();
		assertEquals(StubBackend.FREE_DAILY_QUOTA, PushEmail.synchTask.getDailyQuota());
		assertFalse(PushEmail.pushEmail.licenseInfo.isValid());
		assertEquals(3, PushEmail.defaultNewMailAlert);
		assertFalse(PushEmail.globalTask.isTimerActive(TimeoutMonitor.remainingDaysKey));

		server.markPaid(PushEmail.SID);
		// The 20 days left appear in SyncTask.serverPollHours and start the reminder timer.
		backend().setLicenceDaysLeft(PushEmail.SID, 20);
		// Sound is set again so the test shows the paid licence keeps it.
		PushEmail.defaultNewMailAlert = 2;
		PushEmail.synchTask.synchronize();
		assertEquals(0, PushEmail.synchTask.getDailyQuota());
		assertTrue(PushEmail.pushEmail.licenseInfo.isValid());
		assertEquals(2, PushEmail.defaultNewMailAlert);
		assertEquals(20, SyncTask.serverPollHours);
		assertTrue(PushEmail.globalTask.isTimerActive(TimeoutMonitor.remainingDaysKey));

		// with no daily quota the General options offer no new-mail alert, and still save
		PushEmail.display.show(PushEmail.mainForm);
		openOptions(0);
		waitScreen(GeneralOptionsForm.class);
		assertEquals(-1, text(active()).indexOf("New mail alert"));
		command("Save");
		waitAlert("saved successfully");
		command("OK");
	}

	/** What saveSettings writes to RMS, loadSettings reads back; a stored default folder (one-based) selects that folder. */
	@Test
	public void rules_settingsSaveLoadRoundTrip() throws Exception
	{
		// Every field is given a distinct value, saved, and then overwritten. Only loadSettings
		// can bring the saved values back.
		PushEmail.keepMailsForXDays = 15;
		PushEmail.synchInterval = 48;
		PushEmail.synchHourStart = 7;
		PushEmail.synchMinutesEnd = 15;
		PushEmail.daysOfWeek = new boolean[] {true, false, false, false, false, false, true};
		// 19,800,000 ms is +05:30.
		PushEmail.mobileRawOffset = 19800000;
		PushEmail.defaultFolderIndex = 3;
		PushEmail.enableAlertOnDelete = true;
		int sid = PushEmail.SID;
		assertTrue(PushEmailHelper.saveSettings());
		PushEmail.keepMailsForXDays = 3;
		PushEmail.synchInterval = 0;
		PushEmail.synchHourStart = 0;
		PushEmail.synchMinutesEnd = 59;
		PushEmail.daysOfWeek = new boolean[7];
		PushEmail.mobileRawOffset = 0;
		PushEmail.enableAlertOnDelete = false;
		PushEmail.selectedFolderIndex = 0;
		// The SID too must come back from RMS.
		PushEmail.SID = -1;
		PushEmailHelper.loadSettings();
		assertEquals(15, PushEmail.keepMailsForXDays);
		assertEquals(48, PushEmail.synchInterval);
		assertEquals(7, PushEmail.synchHourStart);
		assertEquals(15, PushEmail.synchMinutesEnd);
		assertArrayEquals(new boolean[] {true, false, false, false, false, false, true}, PushEmail.daysOfWeek);
		assertEquals(19800000, PushEmail.mobileRawOffset);
		assertTrue(PushEmail.enableAlertOnDelete);
		// The stored default folder 3 is one-based, so it selects folder index 2.
		assertEquals(2, PushEmail.selectedFolderIndex);
		assertEquals(sid, PushEmail.SID);
		assertEquals(1, PushEmail.accounts.size());
		assertEquals(OLGA, ((Account) PushEmail.accounts.elementAt(0)).getName());
	}

	/** Time zones are "(+/-)HH:MM" strictly between -11 and +14 hours; the minutes take the sign of the hours. */
	@Test
	public void rules_timezoneFormatAndRange() throws Exception
	{
		assertEquals(19800000, PushEmailHelper.parseTimezoneOffset("+05:30"));
		assertEquals("+05:30", PushEmailHelper.formatTimezoneOffset(19800000));
		assertEquals(-12600000, PushEmailHelper.parseTimezoneOffset("-03:30"));
		assertEquals("-03:30", PushEmailHelper.formatTimezoneOffset(-12600000));
		assertEquals("00:00", PushEmailHelper.formatTimezoneOffset(0));
		// No sign means positive: 13 h 45 min is 49,500,000 ms.
		assertEquals(49500000, PushEmailHelper.parseTimezoneOffset("13:45"));
		// Both ends, -11:00 and +14:00, parse. +14:30 does not.
		assertEquals(50400000, PushEmailHelper.parseTimezoneOffset("+14:00"));
		assertEquals(-39600000, PushEmailHelper.parseTimezoneOffset("-11:00"));
		// A rejected offset comes back as -86,400,000 (minus one day).
		assertEquals(-86400000, PushEmailHelper.parseTimezoneOffset("+14:30"));
		assertEquals(-86400000, PushEmailHelper.parseTimezoneOffset("5h"));
		// Malformed text also raises the format alert.
		waitAlert("the correct format is (+/-)HH:MM");
	}
}
