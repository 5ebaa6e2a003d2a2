package unnamed;

import org.torsatix.main.PushEmail;

/**
 * Form shown after a purchase. Lets the user enter and activate a
 * subscription code.
 */
public class SubscriptionActivation extends WizardForm implements CommandListener {

	/* Current screen to return to */
	private DisplayableView returnScreen = null;

	/* Whether the app is paid */
	public boolean paid;

	
	/* Whether the license was extended with extra days */
	public boolean extended;
	
	/* Text field to store the activation code */
	private static TextField codeField;

	
	/* Check if the code is connecting */
	static boolean connecting = false;

	/* Current alert */
	static Alert currentAlert = null;

	/* Extra days of license */
	private String extraDays = "0";

	/**
	 * Main constructor. Builds the activation form.
	 */
	public SubscriptionActivation(boolean paid, boolean extended, DisplayableView returnScreen) {
		this(paid, extended, returnScreen, Resources.defaultFormStyle);
	}

	/**
	 * Main constructor. Builds the activation form.
	 * 
	 * @param style
	 *            FormStyle to associate with the HeaderForm
	 */
	public SubscriptionActivation(boolean paid, boolean extended, DisplayableView returnScreen,
			FormStyle style) {
		super("Subscription Activation", style);
		// Set the Activation or purchase wizard started
		PushEmail.paymentWizardActive = true;
		this.extended = extended;
		// The extended (invite) case continues to Invite Friends; the others finish here.
		this.onLastStep = !extended;
		// Store return screen
		this.returnScreen = returnScreen;
		this.paid = paid;
		buildScreen();
	}

	private void buildScreen() {

		// The text depends on two flags: paid and extended shows the extra-days notice, paid only
		// shows where the code arrives (SMS after OrderSummary, otherwise checkout page or email),
		// and unpaid shows the combined instructions plus a prompt.
		if (paid) {

			if (extended) {
				// The step header is left out when the form is rebuilt for an invite retry, since
				// setExtraDays renames the form to Invite Friends instead.
				if (!PaymentStep2.inviteRetry) {
					String[] args = { "3", "3" };
					appendItem(new LabelItem(null, MessageFormatter
							.format(2, args),
							Resources.stepLabelStyle));
				}
				// extraDays starts as "0" and is only given its real value through setExtraDays,
				// which rebuilds the screen to show it.
				appendText( " Congratulations!\n\n You just get "+
						 extraDays+" extra days of license for" +
						" using SmartMail");
			} else {

				if (returnScreen instanceof OrderSummary) {
					String[] args = { "4", "4" };
					appendItem(new LabelItem(null, MessageFormatter
							.format(2, args),
							Resources.stepLabelStyle));
					appendStyledText(				
							" Thank you for your purchase!\n\n"
									+ " Check your SMS inbox for getting your activation code."
									+"\n\n To check the SMS Inbox at this time press hide."
									+ "\n\n If you do not receive the activation code, please contact support@acme.example",
							Resources.messageTextStyle);

				} else {
					String[] args = { "3", "3" };
					appendItem(new LabelItem(null, MessageFormatter
							.format(2, args),
							Resources.stepLabelStyle));
					appendText(" Thank you for your purchase!\n\n"
							+ " Please use the activation code provided at the end of the checkout process"
							+ " or check your email inbox."
							+ "\n\n If you do not receive the activation code, please contact support@acme.example");
				}
			}
		} else {
			appendStyledText(				"   Thank you for your purchase!\n\n"
							+ "   If you paid with an SMS, check your SMS inbox to get your activation code."
							+ " If you paid using your credit card, please use the activation code provided"
							+ " at the end of the payment process or check you email inbox.",
							Resources.messageTextStyle);

			appendStyledText("\nEnter your activation code below:", Resources.promptTextStyle);
		}

		// No code field exists in the extended case, so codeField keeps whatever an earlier
		// instance stored, because the field is static.
		if (!extended) {
			// Build the code field
			codeField = new TextField("", "", 20, 0,
					Resources.textFieldStyle);

			appendItem(codeField);
		}
		// Set the menu commands
		MenuCommands.buildWizardMenu(this);

		// Add form's Command listener
		setCommandListener(this);

	}

	/**
	 * @see CommandListener.commandAction(AppCommand, DisplayableView)
	 */
	public void commandAction(AppCommand command, DisplayableView displayable) {
		// Alert buttons are only handled while the alert is the one this form created; commands
		// from other screens go to the branches below.
		if (displayable == currentAlert) {
			if (command == MenuCommands.retryCommand) { // Re-try button pressed
				startActivation();
			} else if (command == MenuCommands.cancelDialogCommand) { // Dialog
				// Cancel button pressed.
				connecting = false;
				PushEmail.paymentWizardActive = false;
				PushEmail.display.setCurrent((DisplayableView) this);
				
			} else if (command == MenuCommands.acceptCommand) { // Dialog Accept
																// button
																// pressed.

				connecting = false;
				PushEmail.paymentWizardActive = false;
				PushEmail.display.setCurrent((DisplayableView) PushEmail.mainForm);

			}
		}
		// Back command pressed
		else if (command == MenuCommands.backItem) {
			PushEmail.display.setCurrent(returnScreen);
		} else if (command == MenuCommands.finishCommand
				|| command == MenuCommands.continueAltCommand) {

			// In the extended case Continue skips activation and opens invite friends on the main
			// form, clearing the wizard flags first.
			if (!extended) {
				startActivation();
			} else {
				connecting = false;
				PushEmail.paymentWizardActive = false;
				PushEmail.mainForm
						.executeCommand(MenuCommands.inviteFriendsItem);
				PushEmail.display.setCurrent((DisplayableView) PushEmail.mainForm);
			}

		} else if (command == MenuCommands.exitCommand) {

			PushEmail.paymentWizardActive = false;

			// Exit closes the application only when the license has expired; otherwise the user
			// goes back to the main form.
			if (PushEmail.expired) {
				PushEmail.started = false;
				PushEmail.pushEmail.exitPushEmail();
			} else {
				PushEmail.display.setCurrent((DisplayableView) PushEmail.mainForm);
			}
		} else if (command == MenuCommands.hideItem
				|| command == MenuCommands.hideFolderItem
				|| command == MenuCommands.hideCommand) { // Hide pressed
			PushEmail.pushEmail.notifyPaused();
		}

	}

	private void startActivation() {
		// An empty code never reaches the server. The error alert gets no listener or commands
		// here.
		if (codeField.getText().equals("")) {
			currentAlert = new Alert(" Error", "Please enter a valid code.",
					null, AlertType.INFO, Resources.errorAlertStyle);
			PushEmail.display.setCurrent((DisplayableView) currentAlert);

		} else if (!connecting) {

			connecting = true;

			// Create the connecting alert
			currentAlert = new Alert("", "", null, AlertType.INFO);
			// The first Alert above is replaced straight away by this one, so only this one is
			// shown.
			currentAlert = new Alert(" Connecting",
					" Processing, please wait...", null, AlertType.INFO,
					Resources.alertStyle);

			Gauge progressGauge = new Gauge("", false,
					-1, 2,
					Resources.gaugeStyle);

			// Show the progress gauge in the alert
			currentAlert.setIndicator(progressGauge);

			currentAlert.setCommandListener(this);

			PushEmail.display.setCurrent((DisplayableView) currentAlert);

			// The server check runs on a worker task that ends up in checkPaymentStatus, so the UI
			// is not blocked.
			new NamedActionTask("paycode").start();
		}
	}

	/**
	 * Static because the worker task calls it. It updates the shared alert in place: result 0
	 * offers retry or cancel, 1 marks the license paid, saves and retitles the main form, and any
	 * other value leaves the spinner with no commands. connecting is cleared on every path.
	 */
	public static void checkPaymentStatus() {
		try {
			int result = PushEmail.pushEmail.server.checkPaymentCode(PushEmail.SID,
					codeField.getText());

			if (result == 0) {

				currentAlert.setIndicator((Gauge) null);
				currentAlert
						.setString("It could not be found a payment for your code, try again.");
				currentAlert.addCommand(MenuCommands.retryCommand);
				currentAlert.addCommand(MenuCommands.cancelDialogCommand);
			} else if (result == 1) {

				// Set the payment data
				PushEmail.pushEmail.licenseInfo.setPaid(true);

				// Save settings
				PushEmailHelper.saveSettings();

				// Update the main form title
				PushEmail.mainForm.updateTitle();

				currentAlert.setIndicator((Gauge) null);
				currentAlert.setString("Your code has been successfully activated.");
				currentAlert.addCommand(MenuCommands.acceptCommand);

			}

		} catch (PushException pe) {
			currentAlert.setIndicator((Gauge) null);
			currentAlert
					.setString(" Could not perform the operation, "
							+ "try again later.");
			currentAlert.addCommand(MenuCommands.retryCommand);
			currentAlert.addCommand(MenuCommands.cancelDialogCommand);
		}
		
		connecting = false;

	}

	public TextField getCodeField() {
		return codeField;
	}

	/**
	 * Rebuilds the whole form with the new day count, then clears inviteRetry so later rebuilds
	 * show the step header again.
	 */
	public void setExtraDays(String extraDays) {
		this.extraDays = extraDays;
		deleteAll();
		buildScreen();
		if (PaymentStep2.inviteRetry) {
				setTitle(" Invite Friends...");
		}
		PaymentStep2.inviteRetry = false;
	}

}
