package unnamed;

import javax.microedition.lcdui.Display;

import org.torsatix.main.PushEmail;

/**
 * Vibrates the phone for the new-mail alert through the lcdui Display of the running MIDlet.
 */
public final class Vibration
{
	private Vibration()
	{
	}

	/**
	 * True when the MIDlet runs and its Display can control the vibrator (vibrate(0) answers
	 * whether it can, and stops nothing that is not running).
	 */
	public static boolean isSupported()
	{
		// Before the MIDlet exists there is no Display to ask.
		if (PushEmail.pushEmail == null)
		{
			return false;
		}
		try
		{
			return Display.getDisplay(PushEmail.pushEmail).vibrate(0);
		}
		catch (RuntimeException e)
		{
			return false;
		}
	}

	/** Vibrates for ms milliseconds; returns false when that is not possible. */
	public static boolean vibrate(int ms)
	{
		if (PushEmail.pushEmail == null)
		{
			return false;
		}
		try
		{
			// A negative ms makes Display.vibrate throw IllegalArgumentException, which ends up as
			// false.
			return Display.getDisplay(PushEmail.pushEmail).vibrate(ms);
		}
		catch (RuntimeException e)
		{
			return false;
		}
	}
}
