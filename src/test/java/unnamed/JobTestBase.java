package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.torsatix.main.PushEmail;

import stubs.MailServerStub;
import stubs.StubBackend;

/**
 * Base of the job tests: the server stand-in in-process on free loopback ports, the MIDlet run by MicroEmulator
 * with the shipped JAD pointed at it, and a user's ways in: soft keys, the command menu, FIRE, and the text
 * fields' input.
 */
public abstract class JobTestBase
{
	protected static MailServerStub server;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Each class starts with empty RMS, so no SID or licence stored by an earlier class
		// carries over.
		MidletHarness.clearRms();
		// Port 0 lets the system choose free ports; getRpcPort() gives the one actually bound.
		server = MailServerStub.start("127.0.0.1", 0, 0);
	}

	@AfterClass
	public static void stopAll()
	{
		MidletHarness.stop();
		if (server != null)
		{
			server.stop();
		}
	}

	protected static StubBackend backend()
	{
		return server.getBackend();
	}

	/** Starts the MIDlet with the shipped JAD, its server setting pointed at the stand-in, and extra properties. */
	protected static void startApp(String... properties) throws Exception
	{
		MidletHarness.start(JAD, jadOverrides(properties));
		MidletHarness.idle();
	}

	protected static final File JAD = new File("src/main/resources/PushEmail.jad");

	/** The server setting pointed at the stand-in, and the extra properties (name, value, ...). */
	protected static Map<String, String> jadOverrides(String... properties)
	{
		Map<String, String> overrides = new HashMap<String, String>();
		// Properties come in name, value pairs; a trailing name without a value is ignored.
		overrides.put("Server-Host", "127.0.0.1:" + server.getRpcPort());
		for (int i = 0; i + 1 < properties.length; i += 2)
		{
			overrides.put(properties[i], properties[i + 1]);
		}
		return overrides;
	}

	/** The screen the app shows now. */
	protected static DisplayableView screen()
	{
		// Lets pending UI events run before the current screen is read.
		MidletHarness.idle();
		return PushEmail.display.getCurrent();
	}

	protected static ActiveScreen active()
	{
		return (ActiveScreen) screen();
	}

	/** Waits until the app shows a screen of that class, and returns it. */
	@SuppressWarnings("unchecked")
	protected static <T> T waitScreen(final Class<T> type)
	{
		// The message holds the screen at the start of the wait, to show where the app stood if it
		// times out.
		MidletHarness.waitUntil("screen " + type.getSimpleName() + " (now " + name(screen()) + ")", () -> type.isInstance(screen()), 20000);
		return (T) screen();
	}

	/** Waits until an alert whose title or text holds the words shows, and returns it. */
	protected static Alert waitAlert(final String words)
	{
		MidletHarness.waitUntil("alert '" + words + "' (now " + name(screen()) + ")", () -> showing(words), 20000);
		return (Alert) screen();
	}

	/** Whether the app shows an alert whose title or text holds the words; the screen is read once. */
	protected static boolean showing(String words)
	{
		DisplayableView s = screen();
		// Only alerts count; another screen with the same words does not.
		return s instanceof Alert && text((Alert) s).indexOf(words) >= 0;
	}

	/** Title and text of a screen. */
	protected static String text(ActiveScreen s)
	{
		// String.valueOf turns a null title into "null" instead of throwing.
		StringBuffer b = new StringBuffer(String.valueOf(s.getTitle()));
		for (int i = 0; i < s.content.size(); i++)
		{
			Component c = s.content.getItemAt(i);
			if (c instanceof LabelItem)
			{
				b.append(' ').append(((LabelItem) c).getText());
			}
		}
		return b.toString();
	}

	private static String name(Object s)
	{
		return s == null ? "nothing" : s.getClass().getSimpleName() + (s instanceof ActiveScreen ? " '" + text((ActiveScreen) s) + "'" : "");
	}

	/** One 45-second tick of the app's timer thread, without the wait. */
	protected static void tick()
	{
		// The interrupt wakes the timer thread from its sleep, so it runs its pass at once.
		PushEmail.globalTask.interrupt();
		MidletHarness.idle();
	}

	/** Runs a command of the current screen the way a user does: the left soft key, or the menu (a path of labels). */
	protected static void command(String... labels)
	{
		ActiveScreen s = active();
		Vector cmds = (Vector) MidletHarness.call(s, "visibleCommands");
		AppCommand left = (AppCommand) MidletHarness.call(s, "leftCommand", cmds);
		// A single label that matches the left soft key is pressed directly. Any other label goes
		// through the menu behind the right soft key.
		if (labels.length == 1 && left != null && left.getLabel().trim().equals(labels[0]))
		{
			MidletHarness.softLeft();
			return;
		}
		MidletHarness.softRight();
		Vector entries = cmds;
		for (int k = 0; k < labels.length; k++)
		{
			int index = indexOf(entries, labels[k]);
			if (index < 0)
			{
				// Closes the open menu first, so the failure does not leave it over the next
				// test's screen.
				MidletHarness.softRight();
				fail("no command '" + labels[k] + "' on " + name(s) + " in " + labels(entries));
			}
			// Counts Down presses from the first entry, where the menu's focus starts.
			for (int i = 0; i < index; i++)
			{
				MidletHarness.down();
			}
			MidletHarness.fire();
			// A submenu's entries are keyed by its parent command. A leaf gives null, which
			// indexOf and labels treat as an empty list.
			entries = (Vector) ((java.util.Hashtable) MidletHarness.field(s, "children")).get(entries.elementAt(index));
		}
	}

	private static int indexOf(Vector commands, String label)
	{
		for (int i = 0; commands != null && i < commands.size(); i++)
		{
			if (((AppCommand) commands.elementAt(i)).getLabel().trim().equals(label))
			{
				return i;
			}
		}
		return -1;
	}

	private static String labels(Vector commands)
	{
		StringBuffer b = new StringBuffer();
		for (int i = 0; commands != null && i < commands.size(); i++)
		{
			b.append('[').append(((AppCommand) commands.elementAt(i)).getLabel().trim()).append(']');
		}
		return b.toString();
	}

	/** Types the values into the text fields of the current screen, in their order (null skips a field). */
	protected static void fill(String... values)
	{
		final ActiveScreen s = active();
		final Vector fields = new Vector();
		collectFields(s.content, fields);
		// Fewer values than fields is fine; more values than fields fails.
		if (fields.size() < values.length)
		{
			fail(values.length + " values for " + fields.size() + " text fields on " + name(s));
		}
		// setString runs on the UI thread, as a user's input would.
		MidletHarness.onUiThread(() -> {
			for (int i = 0; i < values.length; i++)
			{
				if (values[i] != null)
				{
					((TextField) fields.elementAt(i)).setString(values[i]);
				}
			}
		});
	}

	private static void collectFields(Wrapper w, Vector out)
	{
		for (int i = 0; i < w.size(); i++)
		{
			Component c = w.getItemAt(i);
			// Hidden text fields are skipped, so indexes into values count only the shown fields.
			if (c instanceof TextField && c.isVisible())
			{
				out.addElement(c);
			}
			else if (c instanceof Wrapper)
			{
				collectFields((Wrapper) c, out);
			}
		}
	}

	/** Moves the focus to the first item of that class at or after the top and returns it. */
	protected static <T> T item(Class<T> type, int nth)
	{
		ActiveScreen s = active();
		for (int i = 0, n = 0; i < s.content.size(); i++)
		{
			// nth counts from 0 among the items of that class, in content order. Nested wrappers
			// are not searched.
			if (type.isInstance(s.content.getItemAt(i)) && n++ == nth)
			{
				return type.cast(s.content.getItemAt(i));
			}
		}
		fail("no " + type.getSimpleName() + " #" + nth + " on " + name(s));
		return null;
	}

	protected static void assertShows(String words)
	{
		// The words serve as the failure message.
		assertNotNull(words, text(active()).indexOf(words) >= 0 ? "" : null);
	}

	/** J1's path: a new SID from the first start, ending on the Add Account form. */
	protected static void registerNewSid(String sid, String password) throws Exception
	{
		startApp();
		waitScreen(WelcomeForm.class);
		command("Continue");
		waitScreen(SplashForm.class);
		command("Create SID");
		waitScreen(CreateSidForm.class);
		fill(sid, password, password);
		command("Send");
		MidletHarness.waitUntil("SID created", () -> PushEmail.SID > 0 && PushEmail.started, 20000);
		connectAndAwait("app id from INI", () -> PushEmail.APP_ID != 0);
		waitAlert("Congratulations");
		command("Yes");
		waitScreen(AddAccountForm.class);
	}

	/** J1's path (new SID) and J5's (first account), ending on the mail list. */
	protected static void registerWithAccount(String sid, String address, String password) throws Exception
	{
		registerNewSid(sid, "secret1");
		fill(address, password);
		command("Send");
		waitAlert("Account created");
		command("Accept");
		waitAlert("first email account");
		command("Yes");
		waitScreen(MessageListScreen.class);
	}

	/** Asks for a sync, wakes the app's sync thread at once instead of after its 30-second sleep, and waits until that sync is over. */
	protected static void syncNow()
	{
		final SyncTask task = PushEmail.synchTask;
		// The pending flag is set only between passes, never during one.
		MidletHarness.waitUntil("sync thread between syncs", () -> asleepInRun(task), 30000);
		task.setSyncPending(true);
		MidletHarness.waitUntil("sync over", () -> {
			boolean pending = ((Boolean) MidletHarness.field(task, "syncPending")).booleanValue();
			if (pending && asleepInRun(task))
			{
				task.interrupt();
			}
			// Over when the flag is cleared and the thread is back asleep in run, meaning the
			// requested pass has finished.
			return !pending && asleepInRun(task);
		}, 30000);
	}

	/** The thread sleeps in its own run loop, between two passes (not in a wait inside a pass). */
	protected static boolean asleepInRun(Thread task)
	{
		StackTraceElement[] stack = task.getStackTrace();
		// Frame 1 is the caller of the sleep, so run there means the sleep was called straight
		// from the loop.
		return task.getState() == Thread.State.TIMED_WAITING && stack.length > 1 && stack[1].getMethodName().equals("run");
	}

	/** Picks entries of the current screen's nth choice group (hidden ones counted), as the group's Select does: the entry, or for a multiple group exactly those entries; then tells the form. */
	protected static void choose(int nth, final int... indexes)
	{
		final Vector groups = new Vector();
		collectChoices(active().content, groups);
		if (groups.size() <= nth)
		{
			fail("no choice group #" + nth + " on " + name(screen()));
		}
		final ChoiceGroup g = (ChoiceGroup) groups.elementAt(nth);
		MidletHarness.onUiThread(() -> {
			for (int i = 0; i < g.size(); i++)
			{
				boolean on = false;
				for (int k = 0; k < indexes.length; k++)
				{
					on |= indexes[k] == i;
				}
				// For choiceType 2, every entry is set, which clears the ones not listed.
				// Otherwise only the listed entries are selected.
				if (on || g.choiceType == 2)
				{
					g.setSelectedIndex(i, on);
				}
			}
			// Tells the form, as the group's own Select would.
			g.fireChange();
		});
	}

	private static void collectChoices(Wrapper w, Vector out)
	{
		for (int i = 0; i < w.size(); i++)
		{
			Component c = w.getItemAt(i);
			if (c instanceof ChoiceGroup)
			{
				out.addElement(c);
			}
			else if (c instanceof Wrapper)
			{
				collectChoices((Wrapper) c, out);
			}
		}
	}

	/** Another phone registered a SID with the accounts, through the server's own calls. */
	protected static int otherPhoneSid(String name, String password, String... addresses)
	{
		int sid = backend().createSid(name, password);
		int app = backend().registerNewApp(sid, "1111-2222");
		for (int i = 0; i < addresses.length; i++)
		{
			String reply = backend().createAccount(addresses[i], "mailpw", String.valueOf(app), false);
			// The reply begins with the account id, followed by a space.
			backend().registerAccount(sid, Integer.parseInt(reply.substring(0, reply.indexOf(' '))), addresses[i]);
		}
		return sid;
	}

	/** Ticks the app's timer thread every 300 ms, while it sleeps (so each tick gets its own pass), until the condition holds (at most 20 s). */
	protected static void tickUntil(String what, final java.util.function.BooleanSupplier condition)
	{
		// An array, so the lambda can update the time of the last tick.
		final long[] last = {0};
		MidletHarness.waitUntil(what, () -> {
			if (condition.getAsBoolean())
			{
				return true;
			}
			if (System.currentTimeMillis() - last[0] >= 300 && asleepInRun(PushEmail.globalTask)) // (a tick during a pass would add a second pass)
			{
				last[0] = System.currentTimeMillis();
				tick();
			}
			return false;
		}, 20000);
	}

	/**
	 * Ticks until the app opens its push connection, then waits for the answer to its INI with no tick: each timer pass
	 * ages that awaited answer by 45 s, and two passes count it as lost, which a server slower than 600 ms would meet.
	 */
	protected static void connectAndAwait(String what, java.util.function.BooleanSupplier answered)
	{
		// Ticks are needed only until socketStatus leaves 0; see the method doc for why they stop
		// there.
		tickUntil("connecting", () -> PushEmail.socketStatus != 0);
		MidletHarness.waitUntil(what, answered, 20000);
	}
}
