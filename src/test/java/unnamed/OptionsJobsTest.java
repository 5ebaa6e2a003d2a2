package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.torsatix.main.PushEmail;

/** J26..J28: the options a user edits, kept in RMS and sent to the stand-in (storeMailSettings, per SID). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsJobsTest extends JobTestBase
{
	private static final String OLGA = "olga@example.com";

	/** A returning user with seven mails in the Inbox, after the first sync (which gives the free quota). */
	@BeforeClass
	public static void registered() throws Exception
	{
		registerWithAccount("olga", OLGA, "pw1");
		for (int i = 1; i <= 7; i++)
		{
			backend().receiveExternalMail("news@example.org", OLGA, "News " + i, "Body " + i);
		}
		syncNow();
		waitAlert("7 messages have been received");
		command("OK");
		waitScreen(MessageListScreen.class);
	}

	private static Vector inbox()
	{
		return ((NamedList) ((Account) PushEmail.accounts.elementAt(0)).getFolders().elementAt(0)).getItems();
	}

	/** Opens entry n of More > Options. */
	private static void openOptions(int entry)
	{
		if (!(screen() instanceof OptionsForm))
		{
			command("More...", "Options");
			waitScreen(OptionsForm.class);
		}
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
		choose(0, 1);
		choose(1, 3);
		choose(2, 2);
		choose(3, 1, 3);
		choose(4, 2);
		choose(5, 5);
		choose(7, 1);
		choose(8, 7);
		choose(9, 1);
		choose(10, 0);
		command("Save");
		waitAlert("must not be greater");
		command("Back");
		waitScreen(SettingsForm.class);
		choose(5, 8);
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
		MidletHarness.waitUntil("sent to the stand-in", () -> stored() != null && "17:45".equals(stored().get("endTime")), 10000);
		assertEquals(1, stored().get("syncInterval"));
		assertEquals(2 + 8, stored().get("syncDays"));
		assertEquals("9:30", stored().get("startTime"));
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
		waitScreen(OptionsForm2.class);
		choose(0, 1);
		choose(1, 1);
		choose(2, 3);
		choose(3, 3);
		fill("+25:00");
		command("Save");
		waitAlert("valid range goes from -11hrs through +14hrs");
		command("OK");
		waitScreen(MessageListScreen.class);
		openOptions(0);
		waitScreen(OptionsForm2.class);
		fill("-05:30");
		command("Save");
		waitAlert("saved successfully");
		assertEquals(false, PushEmail.enableAlertOnDelete);
		assertEquals(1, PushEmail.defaultAccountIndex);
		assertEquals(3, PushEmail.defaultFolderIndex);
		assertEquals(3, PushEmail.defaultNewMailAlert);
		assertEquals(-(5 * 3600 + 30 * 60) * 1000, PushEmail.mobileRawOffset);
		MidletHarness.waitUntil("sent to the stand-in", () -> stored() != null && "-05:30".equals(stored().get("timezone")), 10000);
		assertEquals(Boolean.FALSE, stored().get("alertOnDelete"));
		assertEquals(1, stored().get("defaultAccount"));
		assertEquals(3, stored().get("defaultFolder"));
		assertEquals(3, stored().get("newMailAlert"));
		MidletHarness.waitUntil("kept in RMS", () -> rms().getRawOffset2() == PushEmail.mobileRawOffset, 10000);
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
		waitScreen(OptionsForm3.class);
		choose(0, 0);
		choose(1, 0);
		choose(2, 1);
		command("Save");
		waitAlert("saved successfully");
		assertEquals(1, PushEmail.synchronizeDeletedOnPhone);
		assertEquals(1, PushEmail.synchronizeDeletedOnServer);
		assertEquals(5, PushEmail.keepMailsForXDays);
		MidletHarness.waitUntil("sent to the stand-in", () -> stored() != null && stored().get("keepDays").equals(5), 10000);
		assertEquals(Boolean.TRUE, stored().get("syncDeletedOnPhone"));
		assertEquals(Boolean.TRUE, stored().get("syncDeletedOnServer"));
		MidletHarness.waitUntil("kept in RMS", () -> rms().getMode() == 5, 10000);
		assertEquals(1, rms().getOffsetA());
		assertEquals(1, rms().getOffsetB());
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
		MidletHarness.waitUntil("clean-up timer (5 min)", () -> {
			tick();
			return inbox.size() < 7;
		}, 30000);
		assertEquals(6, inbox.size());
		assertEquals(-1, inbox.indexOf(oldest));
	}
}
