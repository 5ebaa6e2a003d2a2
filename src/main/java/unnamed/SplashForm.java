package unnamed;

import org.torsatix.main.PushEmail;

/**
 * Second first-run screen (PushEmail.splashForm, " Welcome!"), reached by Continue on
 * WelcomeForm and the Back target of SidLoginForm and CreateSidForm. It offers the two ways
 * in: Create SID opens CreateSidForm, LogIn opens SidLoginForm to sign in with an existing
 * SID.
 */
public class SplashForm extends BaseForm implements CommandListener
{
	public SplashForm(String title)
	{
		this(title, Resources.welcomeStyle);
	}

	public SplashForm(String title, FormStyle style)
	{
		super(title, style);
		appendText(" If you already have a SID, choose LogIn to sign in and restore your accounts.", Resources.bodyStyle);
		appendText("\n If you are new, choose Create SID to register.", Resources.bodyStyle);
		addCommand(MenuCommands.logInCommand);
		addCommand(MenuCommands.createSidCommand);
		addCommand(MenuCommands.helpItem);
		addCommand(MenuCommands.exitCommand);
		setCommandListener(this);
	}

	/**
	 * Commands are matched by identity against the shared MenuCommands instances. Any other
	 * command is ignored.
	 */
	public void commandAction(AppCommand command, DisplayableView source)
	{
		if (command == MenuCommands.logInCommand)
		{
			// Only the login form is kept in PushEmail.pushEmail.logInForm, and each LogIn
			// replaces it with a new form. The registration form is only shown.
			PushEmail.pushEmail.logInForm = new SidLoginForm(" LogIn");
			PushEmail.display.setCurrent(PushEmail.pushEmail.logInForm);
		}
		else if (command == MenuCommands.createSidCommand)
		{
			PushEmail.display.setCurrent(new CreateSidForm(" Registration"));
		}
		else if (command == MenuCommands.helpItem)
		{
			MessageListScreen.openHelp();
		}
		else if (command == MenuCommands.exitCommand)
		{
			// Exit does not end the MIDlet here; it goes through
			// PushEmail.setConfirmationAlert(true).
			PushEmail.setConfirmationAlert(true);
		}
	}
}
