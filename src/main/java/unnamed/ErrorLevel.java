package unnamed;

/**
 * Severity levels of an alert (PushEmailHelper.showSyncError sets ERROR).
 */
public class ErrorLevel
{
	/**
	 * A constant expression, so referencing classes compile in 2 and need recompiling if it
	 * changes.
	 */
	public static final int ERROR = 2;
}
