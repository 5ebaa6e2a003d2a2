package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.torsatix.main.PushEmail;

/**
 * J34: hide, then exit (settings saved, BYE sent). J4: start again as a returning user and keep the push
 * connection up; before that, in the session that registered, Disconnect holds. One JVM is one phone, registered
 * once (J1's and J5's path); J34 exits it, so the registering session's J4 runs first, then J34.
 * The second start is isolated: a fresh copy of the app's classes (static fields survive a restart in the
 * test's own loader), reading the RMS the first run left; it is driven through reflection.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartJobsTest extends JobTestBase
{
	/**
	 * Shared by the test methods, which run in name order; appId 0 means the phone is not
	 * registered yet.
	 */
	static int appId;
	static int sid;

	/** The phone registered once, on the mail list. */
	private static void registered() throws Exception
	{
		if (appId == 0)
		{
			registerWithAccount("dave", "dave@home.example", "mailpw");
			appId = PushEmail.APP_ID;
			sid = PushEmail.SID;
		}
	}

	/** Exits through the main menu: Exit, then No (stays), Exit again, Yes. */
	private static void exitApp()
	{
		// The first No checks that refusing leaves the app on the main screen.
		command("Exit");
		waitAlert("Are you sure");
		command("No");
		waitScreen(MessageListScreen.class);
		command("Exit");
		waitAlert("Are you sure");
		command("Yes");
		MidletHarness.waitUntil("app ended", () -> !MidletHarness.isRunning(), 20000);
	}

	/** Whether the app sent this push text, from the nth text the server received on. */
	private static boolean pushed(int from, String text)
	{
		List<String> received = server.getPushReceived();
		// Texts are recorded as "<appId> <text>"; from skips those of earlier steps.
		return received.subList(from, received.size()).contains(appId + " " + text);
	}

	/** The registration asked for the connection twice (the SID created, then the welcome's Yes); the first Disconnect holds. */
	@Test
	public void j04_disconnectHoldsInTheSessionThatRegistered() throws Exception
	{
		registered();
		appTick(PushEmail.globalTask); // (on the phone 45 s pass before a user gets to the menu)
		command("More...", "Disconnect");
		tickUntil("disconnected", () -> !server.isPushConnected(appId) && PushEmail.socketStatus == 0);
		// Three more timer cycles give the app its chance to reconnect; none of them may send an
		// INI.
		int from = server.getPushReceived().size();
		for (int i = 0; i < 3; i++)
		{
			appTick(PushEmail.globalTask);
		}
		assertFalse("no new INI", server.getPushReceived().subList(from, server.getPushReceived().size()).stream().anyMatch(t -> t.contains(" INI ")));
		assertFalse(server.isPushConnected(appId));
		command("More...", "Connect");
		connectAndAwait("connected again", () -> server.isPushConnected(appId) && PushEmail.socketStatus == 1);
	}

	@Test
	public void j34_hidesThenExitsSavingSettingsAndSendingBye() throws Exception
	{
		registered();
		command("View Folder...", "Sent");
		assertEquals(2, PushEmail.selectedFolderIndex);
		command("Hide");
		// Hide must neither end the app nor drop its push connection.
		assertTrue(MidletHarness.isRunning());
		assertTrue(server.isPushConnected(appId));
		exitApp();
		MidletHarness.waitUntil("BYE", () -> pushed(0, "BYE"), 20000);
		MidletHarness.waitUntil("push closed", () -> !server.isPushConnected(appId), 20000);
		// The stored Schedule holds the app id in getLastIndex, the SID in getSelectedIndex and
		// the folder chosen above, 2, in getSnoozeCount.
		Schedule saved = (Schedule) PushEmailHelper.readStoredData().elementAt(0);
		assertEquals(appId, saved.getLastIndex());
		assertEquals(sid, saved.getSelectedIndex());
		assertEquals(2, saved.getSnoozeCount());
		assertEquals("dave@home.example", ((Account) saved.getEntries().elementAt(0)).getName());
	}

	@Test
	public void j4_returningUserStartsAndKeepsPushConnectionUp() throws Exception
	{
		registered();
		// Name order runs j04, j34, then j4, so the app has normally exited already; run alone,
		// this exits first so the RMS holds the saved settings.
		if (MidletHarness.isRunning())
		{
			exitApp();
		}
		int from = server.getPushReceived().size();
		// A fresh copy of the app's classes: this loader's PushEmail still holds the first run's
		// values, so the app is read only through app().
		MidletHarness.startIsolated(JAD, jadOverrides());
		MidletHarness.waitUntil("main screen", () -> "MessageListScreen".equals(appScreen().getClass().getSimpleName()), 20000);
		assertEquals(appId, app("APP_ID"));
		assertEquals(sid, app("SID"));
		assertEquals("dave@home.example", MidletHarness.call(((Vector) app("accounts")).elementAt(0), "getName"));
		appTick();
		// INI 1 with the stored app id and SID marks a returning app, not a new one; it carries
		// "?" because the server learns the id only from this frame.
		MidletHarness.waitUntil("INI 1 with the app id", () -> server.getPushReceived().subList(from, server.getPushReceived().size()).stream().anyMatch(t -> t.startsWith("? INI 1 2.1.30 " + appId + " " + sid + " ")), 20000);
		MidletHarness.waitUntil("connected", () -> server.isPushConnected(appId) && timerOn("sendPing"), 20000);
		appTick();
		MidletHarness.waitUntil("ping", () -> pushed(from, "PNG 1"), 20000);
		serverSends("CHL 4711");
		MidletHarness.waitUntil("challenge answered", () -> pushed(from, "CHL 4711"), 20000);
		serverSends("PNG 1");
		MidletHarness.waitUntil("pong", () -> pushed(from, "PNG 2"), 20000);
		appTick();
		appTick();
		// Two more cycles after the answered ping must leave socketStatus at 1.
		assertEquals("answered pings keep the connection", 1, app("socketStatus"));
		appCommand("More...", "Disconnect");
		appTick();
		MidletHarness.waitUntil("BYE", () -> pushed(from, "BYE"), 20000);
		MidletHarness.waitUntil("disconnected", () -> !server.isPushConnected(appId) && app("socketStatus").equals(0), 20000);
		// Index of the first text after Connect; it must be an INI 1 with the same app id.
		int again = server.getPushReceived().size();
		appCommand("More...", "Connect");
		MidletHarness.waitUntil("connect asked for", () -> timerOn("connect"), 20000);
		appTick();
		MidletHarness.waitUntil("connected again with the same id", () -> server.isPushConnected(appId) && app("socketStatus").equals(1), 20000);
		assertTrue(server.getPushReceived().get(again).startsWith("? INI 1 2.1.30 " + appId + " "));
	}

	private static Object app(String field)
	{
		return MidletHarness.staticField(MidletHarness.PUSH_EMAIL, field);
	}

	/** The isolated app's screen, read as a field: a reflective call repeated 15 times would fail in its loader. */
	private static Object appScreen()
	{
		return MidletHarness.field(app("display"), "current");
	}

	/**
	 * tick() for the isolated copy of the app: one whole cycle of its timer thread, from sleep to sleep, once the
	 * server has answered what the app sent (on the phone 45 s pass between cycles).
	 */
	private static void appTick()
	{
		appTick((Thread) app("globalTask"));
	}

	private static void appTick(Thread monitor)
	{
		// Waits until the thread sleeps in run with no answer pending, cuts the sleep short, then
		// waits until it sleeps again with the interrupt flag cleared, which means one whole cycle
		// ran.
		MidletHarness.waitUntil("timer thread asleep, no answer awaited", () -> asleep(monitor) && ((Vector) MidletHarness.field(monitor, "timeouts")).isEmpty(), 20000);
		monitor.interrupt();
		MidletHarness.waitUntil("timer cycle over", () -> asleep(monitor) && !monitor.isInterrupted(), 20000);
	}

	private static boolean asleep(Thread t)
	{
		StackTraceElement[] stack = t.getStackTrace();
		// Only a sleep called directly from run counts, so a sleep inside a nested call is not
		// taken for the idle point between cycles.
		return t.getState() == Thread.State.TIMED_WAITING && stack.length > 1 && stack[0].getMethodName().equals("sleep") && stack[1].getMethodName().equals("run");
	}

	private static boolean timerOn(String key)
	{
		return (Boolean) MidletHarness.field(((Hashtable<?, ?>) MidletHarness.field(app("globalTask"), "timerTable")).get(key), "active");
	}

	/** The server's own move on the app's push socket (the stand-in never challenges or pings by itself). */
	private static void serverSends(String text)
	{
		Object connection = ((Map<?, ?>) MidletHarness.field(server, "pushByApp")).get(appId);
		MidletHarness.call(connection, "send", text);
	}

	/** command() for the isolated copy of the app: the menu of the screen shown, through a path of labels. */
	private static void appCommand(String... labels)
	{
		Object s = appScreen();
		Vector entries = (Vector) MidletHarness.call(s, "visibleCommands");
		MidletHarness.softRight();
		for (int k = 0; k < labels.length; k++)
		{
			int index = -1;
			for (int i = 0; i < entries.size() && index < 0; i++)
			{
				// The loop stops at the first match, since a found index ends it.
				index = labels[k].equals(((String) MidletHarness.field(entries.elementAt(i), "label")).trim()) ? i : -1;
			}
			// The full list of labels serves only the failure message.
			StringBuffer all = new StringBuffer();
			for (int i = 0; i < entries.size(); i++)
			{
				all.append('[').append(((String) MidletHarness.field(entries.elementAt(i), "label")).trim()).append(']');
			}
			assertTrue("no command " + labels[k] + " in " + all, index >= 0);
			for (int i = 0; i < index; i++)
			{
				MidletHarness.down();
			}
			MidletHarness.fire();
			// The fired entry's children become the entries searched for the next label.
			entries = (Vector) ((Hashtable<?, ?>) MidletHarness.field(s, "children")).get(entries.elementAt(index));
		}
	}
}
