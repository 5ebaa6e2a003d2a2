/*
 * Form for changing an account's password. It shows the address and three password fields, checks
 * that the new password matches its confirmation, then starts a task named "changePassword" on
 * this form. requestPasswordChange shows a progress alert, sends the request, and turns that alert
 * into a result message whose accept command comes back to commandAction. The result code kept in
 * resultCode between these steps decides where accept leads.
 */
package unnamed;

import java.util.Vector;

import org.torsatix.main.PushEmail;

public class ChangePasswordForm extends BaseForm implements CommandListener {
	
	Account account;
	
	LabelItem emailField;
	private TextField currentPasswordField;
	private TextField newPasswordField;
	private TextField confirmPasswordField;
	
	private ListScreen previousScreen;
	
	/**
	 * Holds the server result code from requestPasswordChange until the user accepts the result
	 * alert. Empty means no pending result, and it is cleared again after accept.
	 */
	private String resultCode = "";
	
	private Alert progressForm;
	private Gauge progressGauge;
	
	
	public ChangePasswordForm(Account account, ListScreen previousScreen) {
		this(account, previousScreen, Resources.defaultFormStyle);
	}
	
	public ChangePasswordForm(Account account, ListScreen previousScreen, FormStyle formStyle) {
		super("Editando: " + account.getEmail(), formStyle);
		
		this.account = account;
		this.previousScreen = previousScreen;
		
		initFields();
		
		MenuCommands.buildSaveMenu(this);
		
		this.setCommandListener(this);
	}
	
	private void initFields() {
		this.emailField = new LabelItem(" Email:", account.getEmail(), Resources.fieldStyle);
		this.currentPasswordField = new TextField(" Enter the current password: ", "", 20, 65540, Resources.fieldStyle);
		this.newPasswordField = new TextField(" Enter the new password: ", "", 20, 65540, Resources.fieldStyle);
		this.confirmPasswordField = new TextField(" Confirm the new password: ", "", 20, 65540, Resources.fieldStyle);
		
		this.addItem(emailField);
		this.addItem(currentPasswordField);
		this.addItem(newPasswordField);
		this.addItem(confirmPasswordField);
	}
	
	public void requestPasswordChange() {
		String result = "";
		progressForm = new Alert(" Edit Password", " Processing, please wait...", null, AlertType.standard, Resources.progressStyle);
		progressGauge = new Gauge("", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING, Resources.gaugeStyle);
		progressForm.setIndicator(progressGauge);
		PushEmail.display.setCurrent(progressForm);
		
		// Element 0 of the returned vector is read as the status code string. Element 1, when
		// non-null, is the message shown to the user, so a null message leaves the alert text
		// empty.
		Vector changePassResult = MailSynchronizer.changePassword(PushEmail.pushEmail, account.getEmail(), currentPasswordField.getText(), newPasswordField.getText());
		
		if(changePassResult.elementAt(1) != null) {
			result = changePassResult.elementAt(1).toString();
		}
		
		// Removing the gauge and adding the accept command turns the progress alert already on
		// screen into the result dialog, with no new screen.
		progressForm.setIndicator(null);
		progressForm.setText(result);
		progressForm.addCommand(MenuCommands.acceptCommand);
		progressForm.setCommandListener(this);
		
		// Only "100" counts as success and marks the account's password as changed. The other
		// listed codes are kept as they are, and any other value becomes "600".
		if(((String)changePassResult.elementAt(0)).equals("100")) {
			resultCode = "100";
			account.setPasswordChanged(true);
		}
		else if(changePassResult.elementAt(0).equals("601"))
			resultCode = "601";
		else if(changePassResult.elementAt(0).equals("602"))
			resultCode = "602";
		else if(changePassResult.elementAt(0).equals("603"))
			resultCode = "603";
		else if(changePassResult.elementAt(0).equals("604"))
			resultCode = "604";
		else if(changePassResult.elementAt(0).equals("605"))
			resultCode = "605";
		else if(changePassResult.elementAt(0).equals("700"))
			resultCode = "700";
		else if(changePassResult.elementAt(0).equals("701"))
			resultCode = "701";
		else
			resultCode = "600";
	}
	
	public void commandAction(AppCommand command, DisplayableView screen) {
		
		if(command == MenuCommands.backToMenuCommand) {
			PushEmail.display.setCurrent(previousScreen);
		}
		else if(command == MenuCommands.saveMailItem) {
			// A mismatch is reported locally and the server is never contacted.
			if(newPasswordField.getText().equals(confirmPasswordField.getText())) {
				new NamedActionTask("changePassword", this).start();
			}
			else {
				progressForm = new Alert(" Edit Password", " The password doesn't match the confirmation password.", null, AlertType.standard, Resources.errorStyle);
				PushEmail.display.setCurrent(progressForm);
			}
			// A save is requested on both paths, right after the task is started rather than after
			// its result arrives.
			PushEmail.pushEmail.saveTask.requestSave(true);
		}
		else if(command == MenuCommands.acceptCommand) {
			// Success returns to the main list. Every other code, including an empty one, returns
			// to this form so the user can try again, and the code is cleared in every case.
			if(resultCode.equals("100")) {
				PushEmail.display.setCurrent(PushEmail.mainForm);
				resultCode = "";
			} else if(resultCode.equals("604")) {
				PushEmail.display.setCurrent(this);
				resultCode = "";
			} else if(resultCode.equals("605")) {
				PushEmail.display.setCurrent(this);
				resultCode = "";
			} else {
				PushEmail.display.setCurrent(this);
				resultCode = "";
			}
		}
		else if(command == MenuCommands.helpItem) {
			MessageListScreen.openHelp();
		}
	}
}
