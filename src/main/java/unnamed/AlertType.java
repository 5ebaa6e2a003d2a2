package unnamed;

/**
 * The kind of an Alert (information, error, confirmation, ...). The toolkit's Alert draws all
 * kinds alike; the constants only tell the callers' alerts apart.
 */
public class AlertType {

	/**
	 * The constructor is private, so these are the only instances and can be compared with ==. The
	 * aliases below are the same objects.
	 */
	public static final AlertType INFO = new AlertType(1);
	public static final AlertType DEFAULT = new AlertType(0);
	public static final AlertType ERROR = new AlertType(3);
	public static final AlertType CONFIRMATION = new AlertType(4);
	public static final AlertType NOTICE = new AlertType(5);
	public static final AlertType PROGRESS = new AlertType(6);

	/** Same as INFO. */
	public static final AlertType alertInfo = INFO;
	/** Same as ERROR. */
	public static final AlertType alertError = ERROR;
	/** Same as DEFAULT. */
	public static final AlertType standard = DEFAULT;
	/** Same as DEFAULT. */
	public static final AlertType standardType = DEFAULT;

	/**
	 * The kind only tells the constants apart.
	 */
	private final int kind;

	private AlertType(int kind) {
		this.kind = kind;
	}

	public int getKind() {
		return kind;
	}
}
