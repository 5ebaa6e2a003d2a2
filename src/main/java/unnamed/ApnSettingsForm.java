package unnamed;

import org.torsatix.main.PushEmail;

/**
 * APN settings form: one field for the access point name, kept in PushEmail.apnData. Save stores
 * it and starts the app through InitTask. (Nothing opens it today: PushEmail.apnAlert is never
 * set.)
 */
public class ApnSettingsForm extends BaseForm implements CommandListener
{
	private TextField apnField;

	public ApnSettingsForm()
	{
		this(" APN Settings", Resources.optionsFormStyle);
	}

	public ApnSettingsForm(String title, FormStyle style)
	{
		super(title, style);
		// The 64 is the size passed to the field, which starts empty.
		apnField = new TextField(" APN:", "", 64, 0, Resources.textFieldStyle);
		append(apnField);
		addCommand(MenuCommands.saveCommand);
		addCommand(MenuCommands.exitCommand);
		setCommandListener(this);
	}

	/**
	 * Stores the typed APN in PushEmail.apnData and saves the settings.
	 */
	public void saveApnData()
	{
		// The APN is stored as the title of apnData, and the settings are written only after it is
		// set.
		PushEmail.pushEmail.apnData.setTitle(apnField.getString());
		PushEmailHelper.saveSettings();
	}

	public void commandAction(AppCommand command, DisplayableView source)
	{
		if (command == MenuCommands.saveCommand)
		{
			// InitTask runs on its own thread, so the command handler returns at once.
			new Thread(new InitTask(this)).start();
		}
		else if (command == MenuCommands.exitCommand)
		{
			// Exit does not quit directly; it raises the confirmation alert.
			PushEmail.setConfirmationAlert(true);
		}
	}
}
