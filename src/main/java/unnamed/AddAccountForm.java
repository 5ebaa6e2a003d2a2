package unnamed;

import java.util.Vector;

import org.torsatix.main.PushEmail;

/**
 * AddAccount screen allows a user to provide the email address and password
 * for a new account. Sets up the UI components (TextFields, menu items, etc.),
 * and handles all events.
 * 
 */
public class AddAccountForm extends BaseForm implements CommandListener {

	/* Email text field content */
	private String email = "";

	/* Password text field content */
	private String password = "";

	/* UI elements: Text fields for email/password */
	private TextField emailField;

	private TextField passwordField;

	/* Maximum email length */
	private final int maxEmailLength = 50;

	/* Used to indicate progress while creating email accounts */
	private Alert alert;

	/* Keeps the last result */
	private String lastResult = "";

	/* Gauge that shows the process in animation */
	private Gauge progressGauge;

	/**
	 * True while the first-run welcome alert is up, so yesAltCommand logs in rather than opening
	 * the main form.
	 */
	boolean showingWelcome = true;

	/**
	 * Static, so the first-run help shows once per run, even when the form is built again.
	 */
	static boolean helpShown = false;

	/**
	 * Main constructor
	 * 
	 * @param title
	 *            String representing screen title
	 */
	public AddAccountForm(String title) {
		this(title, Resources.defaultFormStyle);
	}

	/**
	 * Main constructor
	 * 
	 * @param fStyle
	 *            FormStyle to associate with the HeaderForm
	 */
	public AddAccountForm(String title, FormStyle fStyle) {
		super(title, fStyle);

		// Initialize the screen
		initialize();
	}

	/**
	 * Initializes the UI
	 */
	public void initialize() {

		// BUILD EMAIL ADDRESS FIELD
		buildEmailField();

		// BUILD PASSWORD FIELD
		buildPasswordField();

		// MENU ITEMS
		MenuCommands.buildSendMenu(this);

		// Add form's Command listener
		setCommandListener(this);

		showingWelcome = true;

		// When help is shown, the form itself is not made current here; the alert is displayed
		// instead.
		if (PushEmail.firstTime && !helpShown) {
			// Set before the alert shows: its Yes makes the next form, which must not show it again.
			helpShown = true;
			showHelpAlert();
		} else {
			showingWelcome = false;
			PushEmail.display.setCurrent(this);
		}

		helpShown = true;
	}

	/**
	 * Builds the email text field
	 */
	private void buildEmailField() {
		emailField = new TextField(" Email:", "", maxEmailLength,
				0, Resources.textFieldStyle);

		if (!email.equals(""))
			emailField.setString(email);

		appendItem(emailField);
	}

	/**
	 * Builds the password fields
	 */
	private void buildPasswordField() {
		// The constraint 65540 is passed as given. An existing password is applied after the field
		// is added.
		passwordField = new TextField(" Password:", "",
				255,
				65540, Resources.textFieldStyle);

		appendItem(passwordField);

		if (!password.equals(""))
			passwordField.setString(password);
	}

	/**
	 * @see CommandListener.commandAction(AppCommand, DisplayableView)
	 */
	public void commandAction(AppCommand command, DisplayableView displayable) {

		// Check if SEND button was pressed
		if (command == MenuCommands.sendCommand) {

			if (validateInput()) {
				lastResult = "createaccount";
				new NamedActionTask(lastResult, this).start();
			}

		} else if (command == MenuCommands.backCommand) { // Back button pressed
			openMainForm();
		} else if (command == MenuCommands.configureServerItem) { // Config
																	// server
																	// button
																	// pressed

			if (validateInput()) {

				showServerInfo();
			}

		} else if (command == MenuCommands.acceptCommand) { // Alert Accept
															// button

			if (lastResult.equals("100")) {

				// If the first in logging in PushEmail App is time to open the
				// main form
				if (PushEmail.firstTime) {
					// On first use, success shows the follow-up help (showingWelcome false), and
					// Yes on it then opens the main form.
					showingWelcome = false;
					PushEmail.firstTime = false;
					showHelpAlert();
				} else {
					openMainForm();

					// If not connected (status other than 2), a manual sync is flagged and the
					// screen refreshed before accelerated sync starts.
					if (PushEmail.connectionStatus != 2) {
						PushEmail.manualSyncronization = true;
						MailSynchronizer.setConnectionLost();
						PushEmail.mainForm.refreshScreen();
					}

					PushEmail.synchTask.setSyncPending(true);

					lastResult = "";
				}

			} else if (lastResult.equals("604")) {

				lastResult = "updateaccount";
				new NamedActionTask(lastResult, this).start();
				lastResult = "";

			} else if (lastResult.equals("605")) {
				showServerInfo();
				lastResult = "";
			} else
				PushEmail.display.setCurrent(this);
		} else if (command == MenuCommands.backToMenuCommand) {

			if (lastResult.equals("604")) {
				PushEmail.display.setCurrent(this);
				lastResult = "";
			}

		} else if (command == MenuCommands.yesAltCommand) {
			if (showingWelcome) {
				showingWelcome = false;
				PushEmail.pushEmail.logInApp();
			} else {
				openMainForm();

				if (PushEmail.connectionStatus != 2) {
					PushEmail.manualSyncronization = true;
					MailSynchronizer.setConnectionLost();
					PushEmail.mainForm.refreshScreen();
				}

				PushEmail.synchTask.setSyncPending(true);
			}

			lastResult = "";
		} else if (command == MenuCommands.helpItem) {
			MessageListScreen.openHelp();
		}

	}

	/**
	 * Open the main form
	 */
	private void openMainForm() {

		String title = " SmartMail";

		// With no accounts the default title is used; otherwise the title of the selected
		// account's selected folder. The main form is then replaced by a new instance.
		if (PushEmail.accounts.size() > 0) {
			title = ((NamedList) ((Account) PushEmail.accounts
					.elementAt(PushEmail.selectedAccountIndex)).getFolders()
					.elementAt(PushEmail.selectedFolderIndex)).getTitle();
		}

		PushEmail.mainForm.restartAnimation();

		PushEmail.mainForm = new MessageListScreen(title);

		PushEmail.mainForm.refreshScreen();

		PushEmail.display.setCurrent(PushEmail.mainForm);
	}

	/**
	 * Validates the user fields for the create new account
	 *
	 * @return true for all valid fields, false with error dialog for any invalid
	 *         fields.
	 */
	private boolean validateInput() {

		// The email is checked after trimming and the password as typed, so a password of spaces
		// is accepted.
		if (emailField.getString().trim().equals("")
				|| passwordField.getString().equals("")) {

			alert = new Alert(" Add Account",
					" You must introduce the email "
							+ "address and password in order to create you account.",
					null, AlertType.INFO, Resources.alertStyle);
			alert.addCommand(MenuCommands.acceptCommand);
			PushEmail.display.setCurrent(alert);
			return false;
		}

		if (validateEmailAddress()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Verifies the email address
	 * 
	 * @return boolean
	 */
	private boolean validateEmailAddress() {

		// Convert to lowercase
		emailField.setString(emailField.getString().toLowerCase());

		String accountAddress = emailField.getString().trim();
		Vector response = PushEmailHelper.validateEmailList(accountAddress);

		if (((String) response.elementAt(0)).equals("true")) {
			return true;
		}

		String address = emailField.getString();

		String message = " The address '"
				+ address
				+ "' is not a valid address. "
				+ "You must introduce an address acording to the format: "
				+ "'user@server.com' (i.e.: xxx@gmail.com)";
		alert = new Alert(" Add Account", message, null, AlertType.INFO,
				Resources.alertStyle);
		alert.addCommand(MenuCommands.acceptCommand);

		PushEmail.display.setCurrent(alert);

		return false;
	}

	/* Sends the account data and shows the result */
	public void submitAccount(boolean createAccount) {
		removeCommand(MenuCommands.configureServerItem);

		// Create alert indicating search
		alert = new Alert(" Add Account", " Processing, please wait...", null,
				AlertType.INFO, Resources.alertStyle);

		progressGauge = new Gauge("",
				false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING, Resources.gaugeStyle);

		alert.setIndicator(progressGauge);
		PushEmail.display.setCurrent(alert);

		// Runs on the caller's thread, so it blocks until the server responds. Element 0 is the
		// status code and element 1 the optional message.
		Vector response = MailSynchronizer.createAccount(PushEmail.pushEmail,
				emailField.getString().toLowerCase().trim(), passwordField.getString(),
				createAccount);
		String message = "";

		if (response.elementAt(1) != null) {
			message = response.elementAt(1).toString();
		}

		alert.setIndicator(null);
		alert.setString(message);

		alert.addCommand(MenuCommands.acceptCommand);

		alert.setCommandListener(this);

		if (((String) response.elementAt(0)).equals("100")) {
			lastResult = "100";
		} else if (response.elementAt(0).equals("601")) {
			lastResult = "601";
		} else if (response.elementAt(0).equals("602")) {
			lastResult = "602";
			// Status 602 brings back the server settings menu item removed at the start of this
			// method.
			addCommand(MenuCommands.configureServerItem);

		} else if (response.elementAt(0).equals("603")) {
			lastResult = "603";

		} else if (response.elementAt(0).equals("604")) {
			alert.addCommand(MenuCommands.backToMenuCommand);

			lastResult = "604";

		} else if (response.elementAt(0).equals("605")) {
			lastResult = "605";

		} else if (response.elementAt(0).equals("606")) {
			lastResult = "606";

		} else if (response.elementAt(0).equals("700")) {
			lastResult = "700";
		} else if (response.elementAt(0).equals("701")) {
			lastResult = "701";
		}

	}

	/**
	 * Opens the server information form
	 */
	private void showServerInfo() {
		AccountSetupForm accountSetup = new AccountSetupForm(
				" Server information");

		accountSetup.fillEmailFields(emailField.getString().toLowerCase());

		// The password is passed on as written.
		accountSetup.setPassword(passwordField.getString());

		PushEmail.display.setCurrent(accountSetup);
	}

	/**
	 * Used for auto-filling the email address text field
	 * 
	 * @param email
	 *            String containing the fill
	 */
	public void setEmail(String email) {
		emailField.setString(email);

	}

	/**
	 * Used for auto-filling the password text field
	 * 
	 * @param password
	 *            String containing the fill
	 */
	public void setPassword(String password) {
		passwordField.setString(password);

	}

	/* Shows the first help message */
	private void showHelpAlert() {
		Alert helpAlert;

		if (showingWelcome) {
			helpAlert = new Alert(" SID Help",
					" Congratulations!\n"
							+ "You may now associate your email accounts to "
							+ " your SID, and start enjoying Acme Mail.",
					null, AlertType.INFO, Resources.alertStyle);

			helpAlert.addCommand(MenuCommands.yesAltCommand);
			helpAlert.setCommandListener(this);
		} else {
			helpAlert = new Alert(
					" SID Help",
					" Congratulations!\n"
							+ "You have just added your first email account. You "
							+ "may add more accounts clicking on Add Account.",
					null, AlertType.INFO, Resources.alertStyle);

			helpAlert.addCommand(MenuCommands.yesAltCommand);
			helpAlert.setCommandListener(this);
		}

		PushEmail.display.setCurrent(helpAlert);

	}

}
