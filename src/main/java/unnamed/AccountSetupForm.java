/*
 * Collects the mail server settings for a new account (user name, server address, protocol, SSL
 * flag and port) after the email and password have been gathered, and registers the account
 * through MailSynchronizer. The send command validates the fields and hands registerServer to a
 * NamedActionTask thread. registerServer shows a progress alert, stores the server's result code
 * in pendingAction, and turns the alert into a result alert whose accept command comes back to
 * commandAction. pendingAction links these calls: on "100" accept opens the main message list and
 * requests a sync, and on any other value it returns to this form.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Choice;

import org.torsatix.main.PushEmail;

public class AccountSetupForm extends BaseForm implements CommandListener, ItemStateListener {
	/**
	 * Prefills the user name field when it is not empty; it starts empty.
	 */
	private String userName = "";

	private TextField userNameField;
	private TextField serverAddressField;
	private TextField portField;
	private ChoiceGroup protocolChoice;
	private ChoiceGroup sslChoice;
	private Vector protocolNames;
	private Alert alert;
	private Gauge progressGauge;
	private TextField emailField;
	/**
	 * Set by the caller through setPassword before sending; registerServer and showEmailPrompt
	 * read it back through getPassword.
	 */
	private String password;
	/**
	 * Holds "createserver" while registration runs, then one of "100", "700", "701" or "600".
	 * commandAction treats only "100" as success, and both success paths reset it to empty.
	 */
	private String pendingAction = "";

	public AccountSetupForm(String title) {
		this(title, Resources.defaultFormStyle);
	}

	public AccountSetupForm(String title, FormStyle style) {
		super(title, style);

		initComponents();
	}

	/**
	 * Order matters: protocolNames must exist before buildProtocolChoice iterates it, and
	 * protocolChoice must exist before buildPortField reads its selection. Items appear on screen
	 * in call order: email, user name, server, type, SSL, port.
	 */
	public void initComponents() {
		buildEmailField();
		initProtocols();

		buildUserNameField();
		buildServerAddressField();
		buildProtocolChoice();
		buildSslField();
		buildPortField();
		MenuCommands.buildSendCancelMenu(this);
		this.setCommandListener(this);

	}

	public void commandAction(AppCommand c, DisplayableView d) {
		if (c == MenuCommands.sendReplyCommand) {
			if (this.validateFields()) {
				this.pendingAction = "createserver";

				// The network call in registerServer runs on this thread under the name
				// "serverform", not in the command callback.
				new NamedActionTask("serverform", this).start();
			}
		} else if (c == MenuCommands.cancelCommand) {
			showMainForm();

		} else if (c == MenuCommands.backAltCommand) {
			showEmailPrompt();

		} else if (c == MenuCommands.acceptCommand) {
			// Accept arrives from the result alert built in registerServer; "100" marks a created
			// account, and any other value returns to this form so the settings can be changed.
			if (this.pendingAction.equals("100")) {
				// The first account shows a help alert instead, and that alert's yes command
				// finishes through the yesAltCommand branch with the same steps as the else
				// branch.
				if (PushEmail.firstTime) {
					PushEmail.firstTime = false;
					showFirstAccountHelp();
				} else {
					showMainForm();
					// Unless connectionStatus is 2, the connection is marked lost, a manual sync
					// is flagged and the new main screen is redrawn; a pending sync is requested
					// in both cases.
					if (PushEmail.connectionStatus != 2) {
						PushEmail.manualSyncronization = true;
						MailSynchronizer.setConnectionLost();
						PushEmail.mainForm.refreshScreen();
					}

					PushEmail.synchTask.setSyncPending(true);

					this.pendingAction = "";
				}
			} else {
				PushEmail.display.setCurrent(this);
			}
		} else if (c == MenuCommands.yesAltCommand) {
			showMainForm();
			if (PushEmail.connectionStatus != 2) {
				PushEmail.manualSyncronization = true;
				MailSynchronizer.setConnectionLost();
				PushEmail.mainForm.refreshScreen();
			}

			PushEmail.synchTask.setSyncPending(true);

			this.pendingAction = "";
		} else if (c == MenuCommands.helpItem) {
			MessageListScreen.openHelp();
		}

	}

	/**
	 * The list order fixes the protocol number sent to the server: registerServer sends index + 1,
	 * so Pop3 is 1, IMAP 2 and HTTPMAIL 3.
	 */
	public void initProtocols() {
		this.protocolNames = new Vector();
		this.protocolNames.addElement("Pop3");
		this.protocolNames.addElement("IMAP");
		this.protocolNames.addElement("HTTPMAIL");

	}

	public void buildProtocolChoice() {

		this.append(new LabelItem("", " Type:", Resources.labelStyle));
		this.protocolChoice = new ChoiceGroup("", Choice.POPUP,
				Resources.choiceGroupStyle);

		for (int i = 0; i < this.protocolNames.size(); i++) {
			this.protocolChoice.append(this.protocolNames.elementAt(i)
					.toString(), null, Resources.choiceItemStyle);
		}

		// Pop3 is preselected, so buildPortField starts the port field at "110".
		this.protocolChoice.setSelectedIndex(0, true);
		// Protocol changes reach itemStateChanged, which writes into portField; that field is only
		// built later in initComponents.
		this.protocolChoice.setItemStateListener(this);
		this.append(protocolChoice);

	}

	private void buildUserNameField() {

		this.append(new LabelItem("", " User name:", Resources.labelStyle));

		this.userNameField = new TextField("", "", 255, 0,
				Resources.textFieldStyle);
		this.append(this.userNameField);

		if (!this.userName.equals(""))
			this.userNameField.setString(this.userName);

	}

	private void buildServerAddressField() {

		this.append(new LabelItem("", " Server address:", Resources.labelStyle));

		this.serverAddressField = new TextField("", "", 255, 0,
				Resources.textFieldStyle);
		this.append(serverAddressField);

	}

	private void buildPortField() {
		this.append(new LabelItem("", " Server port:", Resources.labelStyle));

		// Default port of the selected protocol
		String port = "";
		// Maps the selected protocol text to a default port: Pop3 gives "110", IMAP "143",
		// HTTPMAIL "8080". Unmatched text or no selection (-1) falls back to "110".
		if (this.protocolChoice.getSelectedIndex() != -1) {
			if (((ChoiceElement) this.protocolChoice
					.getItem(this.protocolChoice.getSelectedIndex())).getText()
					.equals("Pop3")) {
				port = "110";
			} else if (((ChoiceElement) this.protocolChoice
					.getItem(this.protocolChoice.getSelectedIndex())).getText()
					.equals("IMAP")) {
				port = "143";
			} else if (((ChoiceElement) this.protocolChoice
					.getItem(this.protocolChoice.getSelectedIndex())).getText()
					.equals("HTTPMAIL")) {
				port = "8080";
			} else {
				port = "110";
			}

		} else {
			port = "110";
		}

		this.portField = new TextField("", port, 255, 2,
				Resources.textFieldStyle);
		this.append(portField);

	}

	private void buildSslField() {
		this.sslChoice = new ChoiceGroup("", Choice.MULTIPLE,
				Resources.checkboxGroupStyle);
		ChoiceElement ce = new ChoiceElement(" Ssl", null,
				Choice.MULTIPLE, Resources.checkboxItemStyle);
		// This is the only element, and registerServer reads isSelected(0) as the SSL flag.
		this.sslChoice.append(ce);

		this.append(sslChoice);

	}

	/**
	 * Only user name, server address and port are checked; when any is empty, an alert with the
	 * accept command is shown and false stops the send.
	 */
	private boolean validateFields() {

		if (this.userNameField.getString().equals("")
				|| this.serverAddressField.getString().equals("")
				|| this.portField.getString().equals("")) {

			this.alert = new Alert(" Add Account",
					" You must fill all the fields to register the server.",
					null, AlertType.DEFAULT, Resources.alertStyle);
			this.alert.addCommand(MenuCommands.acceptCommand);
			PushEmail.display.setCurrent(alert);

			return false;
		} else {
			return true;
		}

	}

	/**
	 * Runs on the NamedActionTask thread. Integer.valueOf throws NumberFormatException for a
	 * non-integer port, which NamedActionTask.run catches. Protocol is sent as index + 1, SSL as 1
	 * or 0, and the timeout as 2.
	 */
	public void registerServer() {
		this.alert = new Alert(" Add Account",
				" Processing, please wait...", null, AlertType.DEFAULT,
				Resources.alertStyle);

		this.progressGauge = new Gauge("", false, Gauge.INDEFINITE,
				Gauge.CONTINUOUS_RUNNING, Resources.gaugeStyle);
		this.alert.setIndicator(progressGauge);

		PushEmail.display.setCurrent(alert);

		String userName = this.userNameField.getString();
		String emailAddress = this.emailField.getString();
		String serverAddress = this.serverAddressField.getString();
		int port = Integer.valueOf(this.portField.getString()).intValue();
		int protocol = this.protocolChoice.getSelectedIndex() + 1;

		int ssl = this.sslChoice.isSelected(0) ? 1 : 0;
		int timeout = 2;

		// Element 0 is the result code string and element 1 an optional message; a null message
		// leaves the alert text empty.
		Vector result = MailSynchronizer.createAccountWithSettings(
				PushEmail.pushEmail, emailAddress, this.getPassword(), userName,
				serverAddress, port, protocol, ssl, timeout);
		String message = "";
		if (result.elementAt(1) != null)
			message = result.elementAt(1).toString();

		// Removing the gauge turns the same progress alert into the result alert.
		this.alert.setIndicator(null);

		this.alert.setString(message);
		this.alert.addCommand(MenuCommands.acceptCommand);
		// Routes the alert's accept back to commandAction. Codes other than 100, 700 and 701 are
		// stored as 600, so commandAction only sees these four values.
		this.alert.setCommandListener(this);

		// Keep the result code for the accept command
		if (((String) result.elementAt(0)).equals("100"))
			this.pendingAction = "100";
		else if (result.elementAt(0).equals("700"))
			this.pendingAction = "700";
		else if (result.elementAt(0).equals("701"))
			this.pendingAction = "701";
		else
			this.pendingAction = "600";

	}

	/**
	 * Builds a fresh MessageListScreen and stores it in PushEmail.mainForm, which the sync steps
	 * then refresh. The title is the selected folder of the selected account when any account
	 * exists, otherwise " SmartMail".
	 */
	private void showMainForm() {
		String title = " SmartMail";
		if (PushEmail.accounts.size() > 0)
			title = ((NamedList) ((Account) PushEmail.accounts
					.elementAt(PushEmail.selectedAccountIndex)).getFolders()
					.elementAt(PushEmail.selectedFolderIndex)).getTitle();

		MessageListScreen mls = new MessageListScreen(title);
		PushEmail.mainForm = mls;
		PushEmail.display.setCurrent(mls);

	}

	/**
	 * Back returns to a new AddAccountForm prefilled with the entered email and the stored
	 * password.
	 */
	private void showEmailPrompt() {
		AddAccountForm form = new AddAccountForm(" Email:");
		form.setEmail(this.emailField.getString());
		// The stored password is passed back to the returned form.
		form.setPassword(this.getPassword());
		PushEmail.display.setCurrent(form);

	}

	private void buildEmailField() {
		this.append(new LabelItem("", " Email:", Resources.labelStyle));
		this.emailField = new TextField("", "", 255, 131072,
				Resources.textFieldStyle);
		this.append(this.emailField);

	}

	/**
	 * The email must contain '@'; otherwise indexOf returns -1 and substring throws. The part
	 * before the first '@' becomes the user name.
	 */
	public void fillEmailFields(String email) {
		emailField.setString(email);
		userNameField.setString(email.substring(0, email.indexOf('@')));
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;

	}

	/**
	 * Shown once, on the first successful account; its yes command is handled by the yesAltCommand
	 * branch.
	 */
	private void showFirstAccountHelp() {
		Alert helpAlert = new Alert(
				" SID Help",
				" Congratulations!\nYou have just added your first email account. You may add more accounts clicking on Add Account.",
				null, AlertType.DEFAULT, Resources.alertStyle);
		helpAlert.addCommand(MenuCommands.yesAltCommand);
		helpAlert.setCommandListener(this);
		PushEmail.display.setCurrent(helpAlert);

	}

	/**
	 * Overwrites the port field even if the user typed a custom port. It uses the same mapping as
	 * buildPortField, so choosing IMAP sets "143".
	 */
	public void itemStateChanged(Component item) {
		// Suggest the default port of the newly selected protocol
		String port;
		if (this.protocolChoice.getSelectedIndex() != -1) {
			if (((ChoiceElement) this.protocolChoice
					.getItem(this.protocolChoice.getSelectedIndex())).getText()
					.equals("Pop3")) {
				port = "110";
			} else if (((ChoiceElement) this.protocolChoice
					.getItem(this.protocolChoice.getSelectedIndex())).getText()
					.equals("IMAP")) {
				port = "143";
			} else if (((ChoiceElement) this.protocolChoice
					.getItem(this.protocolChoice.getSelectedIndex())).getText()
					.equals("HTTPMAIL")) {
				port = "8080";
			} else {
				port = "110";
			}

		} else {
			port = "110";
		}
		this.portField.setString(port);

	}
}
