/*
 * Asks for an email address and, on send, checks it with the server, then turns a progress alert
 * into the result dialog. commandAction starts a NamedActionTask named rememberSid for a non-empty
 * address, and sendSid sets the sent field from isAccountValid. The alert's accept command reads
 * sent to return to the login form on success or to this form otherwise.
 */
package unnamed;

import org.torsatix.main.PushEmail;

public class SidForm extends BaseForm implements CommandListener {

	LabelItem emailField;
	TextField addressField;
	Alert progress;
	boolean sent;
	
	public SidForm(String title) {
		this(title, Resources.defaultFormStyle);
	}

	public SidForm(String title, FormStyle defaultStyle) {
		super(title, defaultStyle);
		buildScreen();
	}

	private void buildScreen() {
		emailField = new LabelItem("", " Enter an email address registered in SmartMail\nto send your SID data:", Resources.labelStyle);
		addressField = new TextField("", "", 30, 1, Resources.textFieldStyle);

		addCommands();
	
		this.append(emailField);
		this.append(addressField);

		setCommandListener(this);
	}

	private void addCommands() {
		addCommand(MenuCommands.sendAltCommand);
		addCommand(MenuCommands.cancelDialogCommand);
		addCommand(MenuCommands.helpItem);
	}
	
	public void sendSid() {
		String recipient = addressField.getString();
		// The same Alert later shows the outcome, so commandAction receives its accept command
		// through this form.
		progress = new Alert(" Remember Password", " Processing, please wait...", null, AlertType.PROGRESS, Resources.alertStyle);
		Gauge gauge = new Gauge("", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING, Resources.gaugeStyle);
		progress.setIndicator(gauge);
		PushEmail.display.setCurrent(progress);
		
		// Reset before the call so a PushException leaves the failure path, with its own message.
		sent = false;
		String failure = null;
		try {
			sent = PushEmail.pushEmail.server.isAccountValid(recipient);
		} catch (PushException pe) {
			pe.printStackTrace();
			failure = " Could not perform the operation, try again later.";
		}

		// Dropping the gauge and adding accept turns the progress alert into a dismissable result.
		progress.setIndicator(null);
		progress.addCommand(MenuCommands.acceptCommand);
		progress.setCommandListener(this);

		String message;
		if (sent) {
			message = new StringBuffer().append(" A message containing you SID has been sent to:  '").append(recipient).append("'.").toString();
		} else {
			message = new StringBuffer().append(" The account '").append(recipient).append("' was not found registered in SID.").toString();
		}
		// A caught PushException wins over the account text; otherwise false from isAccountValid
		// gives the not-found message. Other exceptions are not caught here.
		progress.setString(failure != null ? failure : message);
	}
	
	public void commandAction(AppCommand c, DisplayableView d) {
		if (c == MenuCommands.sendAltCommand) {
			// An empty address starts no task, so nothing changes on screen.
			if (!addressField.getString().equals("")) {
				new NamedActionTask("rememberSid", this).start();
			}
		}
		else if (c == MenuCommands.cancelDialogCommand) {
			PushEmail.display.setCurrent(PushEmail.pushEmail.logInForm);
		}
		else if (c == MenuCommands.acceptCommand) {
			if (sent) {
				PushEmail.display.setCurrent(PushEmail.pushEmail.logInForm);
			}
			else {
				PushEmail.display.setCurrent(this);
			}
		}
		else if (c == MenuCommands.helpItem) {
			MessageListScreen.openHelp();
		}
	}
}
