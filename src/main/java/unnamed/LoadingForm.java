package unnamed;

/**
 * Start-up screen (PushEmail.loadingForm) shown while the app loads, connects and downloads the
 * account data: one status line that the start-up and connection code updates.
 */
public class LoadingForm extends BaseForm
{
	private LabelItem statusItem;

	public LoadingForm(String title)
	{
		this(title, Resources.defaultFormStyle);
	}

	public LoadingForm(String title, FormStyle style)
	{
		super(title, style);
		// This text stays until the first setMessage call.
		statusItem = new LabelItem(null, " Please wait...", Resources.textStyle);
		append(statusItem);
	}

	/**
	 * Replaces the status line.
	 */
	public void setMessage(String message)
	{
		// Changes the one item in place rather than appending, so repeated calls add no lines.
		statusItem.setText(message);
	}
}
