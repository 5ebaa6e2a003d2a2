package unnamed;

import java.util.Vector;

public class AppLog {
	
	public static BaseForm logForm = new BaseForm("Logs", Resources.logFormStyle);
	private static int maxLogSize = 99;
	public static Vector logEntries = new Vector();
	public static Vector logFilters = new Vector();
	static {
		logFilters.addElement("4");
	}
	public static boolean enabled = false;
	/** Set while the push connection is being opened or closed (ServerConnection); write-only. */
	public static boolean busy = false;
	/** Set when the push receiver stops on an error (PushReceiver); write-only. */
	public static boolean fatalError = false;
	/** Set when saving settings fails with a non-IO error (PushEmailHelper); write-only. */
	public static boolean storageFailure = false;
	
	/**
	 * Both methods have empty bodies, so logging and showing logs have no effect.
	 */
	public static void log(String t, String m, String i) {
	}
	
	public static void show(BaseForm owner) {
	}
	
}
