package unnamed;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * JUnit helper: runs a MIDlet inside MicroEmulator (headless, default device: 176x220 full screen) in this JVM and
 * drives it the way a user does. {@link #start} loads the MIDlet with the system class loader (--appclassloader
 * system), so a test sees the very classes and static fields the MIDlet uses (PushEmail.pushEmail etc.).
 * {@link #startIsolated} gives it a fresh copy of its classes instead. RMS lives in memory and is kept between starts
 * in one JVM (a second start is a returning user) until {@link #clearRms()}. One emulated phone per JVM; all static.
 * Findings, key codes and pitfalls: /work/notes/harness.md.
 */
public final class MidletHarness
{
	/** MicroEmulator default device key codes (ButtonDetaultDeviceKeyCodes). */
	public static final int SOFT_LEFT = -6;
	public static final int SOFT_RIGHT = -7;
	public static final int FIRE = -5;
	public static final int UP = -1;
	public static final int DOWN = -2;
	public static final int LEFT = -3;
	public static final int RIGHT = -4;
	public static final int CLEAR = -8;
	/**
	 * Key codes of '*' (42) and '#' (35). typeKeys sends every character as its code, so '1' is
	 * 49.
	 */
	public static final int STAR = 42;
	public static final int POUND = 35;

	public static final long DEFAULT_TIMEOUT = 10000;

	/** The app's MIDlet class. */
	public static final String PUSH_EMAIL = "org.torsatix.main.PushEmail";

	/**
	 * Shared by every start; screenshot reads its image.
	 */
	private static final NoUiDisplayComponent displayComponent = new NoUiDisplayComponent();
	private static EmulatorContext context;
	/**
	 * Static, so record stores outlive stop and a later start, as on a phone.
	 */
	private static RecordStoreManager rms = new MemoryRecordStoreManager();
	private static MIDlet midlet;
	private static File fileRoot;

	private MidletHarness()
	{
	}

	/** Starts the MIDlet named by MIDlet-1 of the JAD file, with some of its properties replaced or added (may be null). */
	public static MIDlet start(File jad, Map<String, String> overrides) throws IOException
	{
		return start(merge(jad, overrides), false);
	}

	/** Starts the MIDlet named by MIDlet-1 ("name,icon,class") with these JAD properties; returns it after startApp. */
	public static MIDlet start(Map<String, String> jadProperties) throws IOException
	{
		return start(jadProperties, false);
	}

	/**
	 * Like {@link #start(File, Map)}, but the MIDlet runs on its own copy of its classes (MicroEmulator's
	 * MIDletClassLoader; it also rewrites Thread/Timer so that about 5 s after {@link #stop()} the MIDlet's threads
	 * are interrupted and its timers cancelled): static fields start fresh, as on a real second start. A test then reads the app's state only through {@link #staticField(String, String)}
	 * and {@link #field(Object, String)}, never through the class names it was compiled against.
	 */
	public static MIDlet startIsolated(File jad, Map<String, String> overrides) throws IOException
	{
		return start(merge(jad, overrides), true);
	}

	/** {@link #startIsolated(File, Map)} with JAD properties only. */
	public static MIDlet startIsolated(Map<String, String> jadProperties) throws IOException
	{
		return start(jadProperties, true);
	}

	private static MIDlet start(Map<String, String> jadProperties, boolean isolated) throws IOException
	{
		String entry = jadProperties.get("MIDlet-1");
		// "name,icon,class" needs three parts; the class is the third, trimmed.
		if (entry == null || entry.split(",").length < 3)
		{
			throw new IllegalArgumentException("JAD has no MIDlet-1 entry: " + jadProperties);
		}
		return start(entry.split(",")[2].trim(), jadProperties, isolated);
	}

	/** Starts midletClass (on the test class path) with these JAD properties; startApp has run when this returns. */
	public static synchronized MIDlet start(String midletClass, Map<String, String> jadProperties, boolean isolated) throws IOException
	{
		// Only one MIDlet may run, so a running one is destroyed first.
		stop();
		// The emulator reads JAD properties only from a file (--propertiesjad), so the map is
		// written to a temporary one.
		File jad = File.createTempFile("harness", ".jad");
		jad.deleteOnExit();
		writeJad(jad, jadProperties);
		// Set before the emulator is built, so no window is opened.
		System.setProperty("java.awt.headless", "true");
		Common emulator = new Common(context());
		emulator.setRecordStoreManager(rms);
		List<String> args = new ArrayList<String>();
		args.add("--appclassloader");
		// relaxed gives the MIDlet its own class loader; system shares the test's classes and
		// statics.
		args.add(isolated ? "relaxed" : "system");
		// The file system is registered only when the JSR-75 implementation is on the class path.
		if (exists("org.microemu.cldc.file.FileSystem"))
		{
			Map<String, String> fs = new HashMap<String, String>();
			fs.put("fsRoot", fileRoot().getAbsolutePath());
			emulator.registerImplementation("org.microemu.cldc.file.FileSystem", fs, false);
		}
		args.add(midletClass);
		args.add("--propertiesjad");
		args.add(jad.getAbsolutePath());
		emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		emulator.initMIDlet(true);
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		// initMIDlet reports failure only in the log, so the current MIDlet is checked by class
		// name.
		if (m == null || !m.getClass().getName().equals(midletClass))
		{
			throw new IllegalStateException("MIDlet " + midletClass + " did not start (see the log above); current: " + m);
		}
		midlet = m;
		// Returns only after the UI thread has handled startApp's first screen.
		idle();
		return m;
	}

	/** Destroys the running MIDlet (destroyApp(true)), as the phone does on exit. After {@link #start} its threads keep running. */
	public static synchronized void stop()
	{
		// Cleared before destroyApp, so isRunning is false even when destroyApp throws.
		MIDlet m = midlet;
		midlet = null;
		if (m == null)
		{
			return;
		}
		MIDletAccess access = access(m);
		if (access != null)
		{
			try
			{
				access.destroyApp(true);
			}
			catch (Throwable e)
			{
				// Printed, not thrown, so a failing destroyApp does not block the next start.
				e.printStackTrace();
			}
		}
	}

	/**
	 * The folder that stands for the phone's file system (JSR-75 FileConnection): each subfolder is a root
	 * ("file:///c/" is fileRoot()/c). One temporary folder per JVM, made with roots c and e.
	 */
	public static synchronized File fileRoot()
	{
		if (fileRoot == null)
		{
			try
			{
				fileRoot = Files.createTempDirectory("harness-fs").toFile();
			}
			catch (IOException e)
			{
				throw new RuntimeException(e);
			}
			new File(fileRoot, "c").mkdirs();
			new File(fileRoot, "e").mkdirs();
		}
		return fileRoot;
	}

	/** Forgets all record stores: the next start is a first start. */
	public static void clearRms()
	{
		// Takes effect at the next start, which hands rms to the emulator.
		rms = new MemoryRecordStoreManager();
	}

	/** True while the MIDlet started last has not been destroyed (by notifyDestroyed, e.g. the app's Exit, or stop()). */
	public static boolean isRunning()
	{
		MIDlet m = midlet;
		return m != null && access(m) != null;
	}

	/** The running MIDlet (null when none). */
	public static MIDlet midlet()
	{
		return midlet;
	}

	/** The lcdui Displayable shown now (for PushEmail: the CanvasDisplay canvas). */
	public static Displayable current()
	{
		DisplayAccess da = displayAccess();
		return da == null ? null : da.getCurrent();
	}

	/**
	 * Presses and releases a phone key the way the emulator's keypad does (J2SEInputMethod.buttonPressed/Released):
	 * on a Canvas the key code reaches keyPressed/keyReleased; a soft key on a non-full-screen Displayable whose soft
	 * button holds an lcdui Command fires that Command instead. Waits until the UI thread has handled the press, and
	 * then the release, which the input method sends from its timer 50 ms after the key comes up.
	 */
	public static void press(int keyCode)
	{
		DisplayAccess da = displayAccess();
		if (da == null)
		{
			throw new IllegalStateException("no MIDlet is running");
		}
		J2SEButton button = button(keyCode);
		InputMethod im = DeviceFactory.getDevice().getInputMethod();
		// The input method maps soft keys to Commands. Keys with no device button (e.g. typed
		// characters) go straight to the Displayable.
		if (button != null && im instanceof J2SEInputMethod)
		{
			((J2SEInputMethod) im).buttonPressed(button, '\0');
			// The press is handled before the release is queued, as with a real key.
			idle();
			((J2SEInputMethod) im).buttonReleased(button, '\0');
			// The release is sent from a timer 50 ms later; return only after it.
			releaseSent((J2SEInputMethod) im);
		}
		else
		{
			da.keyPressed(keyCode);
			da.keyReleased(keyCode);
		}
		idle();
	}

	/** Waits until the input method's timer has run the release it was given last (its tasks run in time order). */
	private static void releaseSent(J2SEInputMethod im)
	{
		// Scheduled 51 ms ahead on the same timer, this task runs after the release queued 50 ms
		// ahead.
		final CountDownLatch sent = new CountDownLatch(1);
		((Timer) field(im, "keyReleasedDelayTimer")).schedule(new TimerTask()
		{
			public void run()
			{
				sent.countDown();
			}
		}, 51);
		await(sent, "key release not sent");
	}

	private static J2SEButton button(int keyCode)
	{
		Vector<?> buttons = DeviceFactory.getDevice().getButtons();
		for (int i = 0; i < buttons.size(); i++)
		{
			Object b = buttons.elementAt(i);
			if (b instanceof J2SEButton && ((J2SEButton) b).getKeyCode() == keyCode)
			{
				return (J2SEButton) b;
			}
		}
		return null;
	}

	/**
	 * PushEmail's own current screen, PushEmail.display.getCurrent() (a unnamed.DisplayableView), or null; read
	 * reflectively so this helper compiles before the app does and also works for {@link #startIsolated}.
	 */
	public static Object appScreen()
	{
		Object display = staticField(PUSH_EMAIL, "display");
		return display == null ? null : call(display, "getCurrent");
	}

	/** Calls a method, public or not, by name and argument count (for app classes a test cannot name at compile time). */
	public static Object call(Object target, String method, Object... args)
	{
		// Walks up the superclasses. The first method with that name and argument count wins, and
		// argument types are not checked.
		for (Class<?> k = target.getClass(); k != null; k = k.getSuperclass())
		{
			Method[] methods = k.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++)
			{
				if (methods[i].getName().equals(method) && methods[i].getParameterTypes().length == args.length)
				{
					try
					{
						methods[i].setAccessible(true);
						return methods[i].invoke(target, args);
					}
					catch (InvocationTargetException e)
					{
						Throwable t = e.getCause();
						// Unwraps the invoked method's exception so the test sees the real one.
						throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
					}
					catch (IllegalAccessException e)
					{
						throw new RuntimeException(e);
					}
				}
			}
		}
		throw new IllegalArgumentException("no method " + method + " with " + args.length + " argument(s) in " + target.getClass().getName());
	}

	/** Presses several keys one after another. */
	public static void press(int... keyCodes)
	{
		for (int i = 0; i < keyCodes.length; i++)
		{
			press(keyCodes[i]);
		}
	}

	public static void softLeft()
	{
		press(SOFT_LEFT);
	}

	public static void softRight()
	{
		press(SOFT_RIGHT);
	}

	public static void fire()
	{
		press(FIRE);
	}

	public static void up()
	{
		press(UP);
	}

	public static void down()
	{
		press(DOWN);
	}

	/** Types digits, star and pound as key codes (the app's own text input decides what they mean). */
	public static void typeKeys(String keys)
	{
		for (int i = 0; i < keys.length(); i++)
		{
			// Each character is sent as its code, e.g. '*' 42 equals STAR.
			press((int) keys.charAt(i));
		}
	}

	/** A tap at (x, y) in Canvas coordinates. */
	public static void tap(int x, int y)
	{
		DisplayAccess da = displayAccess();
		da.pointerPressed(x, y);
		da.pointerReleased(x, y);
		idle();
	}

	/** Runs r on the MIDlet's UI (event) thread and waits for it: use it to read or change UI state without races. */
	public static void onUiThread(final Runnable r)
	{
		final Throwable[] failure = new Throwable[1];
		runSerially(new Runnable()
		{
			public void run()
			{
				try
				{
					r.run();
				}
				catch (Throwable e)
				{
					failure[0] = e;
				}
			}
		});
		if (failure[0] instanceof RuntimeException)
		{
			throw (RuntimeException) failure[0];
		}
		if (failure[0] != null)
		{
			throw new RuntimeException(failure[0]);
		}
	}

	/** Waits until the UI thread has handled every event queued so far, and the repaints those events asked for. */
	public static void idle()
	{
		Runnable nothing = new Runnable()
		{
			public void run()
			{
			}
		};
		// The first round drains the events queued so far. The repaints they request queue behind
		// it, and the second round waits for those.
		runSerially(nothing);
		runSerially(nothing);
	}

	/** Polls condition (every 20 ms, after the UI thread is idle) until it holds; fails with message after timeoutMs. */
	public static void waitUntil(String message, BooleanSupplier condition, long timeoutMs)
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (true)
		{
			// With no MIDlet, only the condition is polled.
			if (midlet != null)
			{
				idle();
			}
			// Checked before the deadline test, so a condition that holds at the deadline still
			// passes.
			if (condition.getAsBoolean())
			{
				return;
			}
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out after " + timeoutMs + " ms waiting for: " + message + " (current: " + current() + ")");
			}
			sleep(20);
		}
	}

	public static void waitUntil(BooleanSupplier condition, long timeoutMs)
	{
		waitUntil("condition", condition, timeoutMs);
	}

	public static void waitUntil(BooleanSupplier condition)
	{
		waitUntil("condition", condition, DEFAULT_TIMEOUT);
	}

	/** Paints the current screen (as the phone shows it, soft key bar included) and returns a copy. */
	public static BufferedImage screenshot()
	{
		idle();
		DisplayAccess da = displayAccess();
		final DeviceDisplay dd = DeviceFactory.getDevice().getDeviceDisplay();
		onUiThread(new Runnable()
		{
			public void run()
			{
				// Repaints on the UI thread so the display image shows the current screen.
				displayComponent.repaintRequest(0, 0, dd.getFullWidth(), dd.getFullHeight());
			}
		});
		J2SEMutableImage img = (J2SEMutableImage) displayComponent.getDisplayImage();
		if (da == null || img == null)
		{
			return null;
		}
		// A copy, since the display image is drawn over on the next paint.
		BufferedImage copy = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics g = copy.getGraphics();
		g.drawImage(img.getImage(), 0, 0, null);
		g.dispose();
		return copy;
	}

	/** Writes {@link #screenshot()} as a PNG file. */
	public static void screenshot(File png) throws IOException
	{
		ImageIO.write(screenshot(), "png", png);
	}

	/** Reads a static field, public or not, of the class as the running MIDlet sees it (its own copy when isolated). */
	public static Object staticField(String className, String field)
	{
		return field(appClass(className), null, field);
	}

	/** The class of that name as the running MIDlet sees it (the test's own when not isolated). */
	public static Class<?> appClass(String className)
	{
		MIDlet m = midlet;
		try
		{
			// Uses the running MIDlet's loader, which is its own copy when isolated. With no
			// MIDlet it uses the harness's loader.
			return Class.forName(className, true, m == null ? MidletHarness.class.getClassLoader() : m.getClass().getClassLoader());
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	/** Reads a field of obj, public or not, declared in its class or a superclass. */
	public static Object field(Object obj, String field)
	{
		return field(obj.getClass(), obj, field);
	}

	private static Map<String, String> merge(File jad, Map<String, String> overrides) throws IOException
	{
		Map<String, String> props = readJad(jad);
		if (overrides != null)
		{
			props.putAll(overrides);
		}
		return props;
	}

	/** Reads the JAD file into an ordered map ("Name: value" lines). */
	public static Map<String, String> readJad(File jad) throws IOException
	{
		Map<String, String> props = new LinkedHashMap<String, String>();
		InputStream in = new FileInputStream(jad);
		try
		{
			BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = r.readLine()) != null)
			{
				int colon = line.indexOf(':');
				// Lines without a name before the colon are skipped. Only the first colon splits,
				// so values keep any later colons.
				if (colon > 0)
				{
					props.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
				}
			}
		}
		finally
		{
			in.close();
		}
		return props;
	}

	private static void writeJad(File jad, Map<String, String> props) throws IOException
	{
		Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
		try
		{
			for (Iterator<Map.Entry<String, String>> i = props.entrySet().iterator(); i.hasNext();)
			{
				Map.Entry<String, String> e = i.next();
				w.write(e.getKey() + ": " + e.getValue() + "\n");
			}
		}
		finally
		{
			w.close();
		}
	}

	private static Object field(Class<?> c, Object obj, String name)
	{
		// A field in a subclass hides one of that name further up.
		for (Class<?> k = c; k != null; k = k.getSuperclass())
		{
			try
			{
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(obj);
			}
			catch (NoSuchFieldException e)
			{
				// try the superclass
			}
			catch (IllegalAccessException e)
			{
				throw new RuntimeException(e);
			}
		}
		throw new IllegalArgumentException("no field " + name + " in " + c.getName());
	}

	private static DisplayAccess displayAccess()
	{
		MIDlet m = midlet;
		if (m == null)
		{
			return null;
		}
		MIDletAccess access = access(m);
		return access == null ? null : access.getDisplayAccess();
	}

	/** The emulator's handle on m, or null once m is destroyed (notifyDestroyed or stop). */
	private static MIDletAccess access(MIDlet m)
	{
		MIDletContext c = MIDletBridge.getMIDletContext(m);
		return c == null ? null : c.getMIDletAccess();
	}

	private static void runSerially(Runnable r)
	{
		MIDlet m = midlet;
		if (m == null)
		{
			throw new IllegalStateException("no MIDlet is running");
		}
		DisplayAccess da = displayAccess(); // (taken once: the MIDlet may end meanwhile)
		if (da == null)
		{
			return; // the MIDlet ended itself (notifyDestroyed): no UI queue left
		}
		final CountDownLatch done = new CountDownLatch(1);
		final Runnable task = r;
		// Runs after every event already queued. The latch counts down in finally, even when the
		// task throws.
		da.getDisplay().callSerially(new Runnable()
		{
			public void run()
			{
				try
				{
					task.run();
				}
				finally
				{
					done.countDown();
				}
			}
		});
		await(done, "UI thread busy");
	}

	/** Waits for the latch, at most DEFAULT_TIMEOUT ms; stops waiting when the MIDlet has ended meanwhile (its queue stops). */
	private static void await(CountDownLatch done, String failure)
	{
		MIDlet m = midlet;
		long end = System.currentTimeMillis() + DEFAULT_TIMEOUT;
		try
		{
			// m is taken once. Once that MIDlet is destroyed its queue stops, so the wait ends
			// without failing.
			while (!done.await(20, TimeUnit.MILLISECONDS) && m != null && access(m) != null)
			{
				if (System.currentTimeMillis() > end)
				{
					throw new AssertionError(failure + " for more than " + DEFAULT_TIMEOUT + " ms");
				}
			}
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	private static synchronized EmulatorContext context()
	{
		if (context == null)
		{
			// Made once, so the input method, display and fonts serve every start in the JVM.
			context = new EmulatorContext()
			{
				private final InputMethod inputMethod = new J2SEInputMethod();
				private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
				private final FontManager fontManager = new J2SEFontManager();

				public DisplayComponent getDisplayComponent()
				{
					return displayComponent;
				}

				public InputMethod getDeviceInputMethod()
				{
					return inputMethod;
				}

				public DeviceDisplay getDeviceDisplay()
				{
					return deviceDisplay;
				}

				public FontManager getDeviceFontManager()
				{
					return fontManager;
				}

				public InputStream getResourceAsStream(String name)
				{
					// Resources come from the current MIDlet's class, so an isolated start reads
					// them through its own loader.
					return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
				}

				public boolean platformRequest(String url)
				{
					// Platform requests are logged and refused.
					System.out.println("platformRequest: " + url);
					return false;
				}
			};
		}
		return context;
	}

	private static boolean exists(String className)
	{
		try
		{
			Class.forName(className);
			return true;
		}
		catch (Throwable e)
		{
			return false;
		}
	}

	private static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			// Keeps the interrupt flag set for the caller.
			Thread.currentThread().interrupt();
		}
	}
}
