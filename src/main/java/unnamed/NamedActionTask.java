/*
 * Runs one named operation on a background thread, choosing by actionName a method on the screen
 * object given to the constructor, or a static helper. Each constructor stores the name and at
 * most one target, leaving the other targets null. The name must therefore match the target
 * passed: "serverform" needs the AccountSetupForm constructor, and "country" needs
 * setCountryChooser before start. Any RuntimeException from the action starts
 * PushEmail.globalTask's disconnect timer with 0 and 30000 ms.
 */
package unnamed;

import org.torsatix.main.PushEmail;

public class NamedActionTask extends Thread {
	/**
	 * Compared with equals in run, so case matters: "inviteAFriend" and "inviteafriend" reach
	 * different actions.
	 */
	String actionName;
	AddAccountForm emailForm;
	AccountSetupForm accountForm;
	MessageScreen messageScreen;
	ChangePasswordForm passwordForm;
	AccountsForm accountManager;
	AttachmentScreen attachmentView;
	ComposeScreen mailView;
	AddressSearchForm addressesLoader;
	CreateSidForm sidForm;
	/**
	 * Used by two names: "logInSid" calls logIn and "getAccounts" calls loadAccounts.
	 */
	private SidLoginForm accountsLoader;
	SidForm sidRemember;
	FileBrowser folderBrowser;
	PaymentTypeScreen countryChooser;

	public void setCountryChooser(PaymentTypeScreen chooser) {
		this.countryChooser = chooser;
	}

	public NamedActionTask(String actionName) {
		this.actionName = actionName;
	}

	public NamedActionTask(String actionName, AddAccountForm emailForm) {
		this.actionName = actionName;
		this.emailForm = emailForm;

	}

	public NamedActionTask(String actionName, AttachmentScreen attachmentView) {
		this.actionName = actionName;
		this.attachmentView = attachmentView;
	}

	public NamedActionTask(String actionName, ComposeScreen mailView) {
		this.actionName = actionName;
		this.mailView = mailView;
	}

	public NamedActionTask(String actionName, AccountSetupForm accountForm) {
		this.actionName = actionName;
		this.accountForm = accountForm;
	}

	public NamedActionTask(String actionName, MessageScreen messageScreen) {
		this.actionName = actionName;
		this.messageScreen = messageScreen;
	}

	public NamedActionTask(String actionName, ChangePasswordForm passwordForm) {
		this.actionName = actionName;
		this.passwordForm = passwordForm;
	}

	public NamedActionTask(String actionName, AccountsForm accountManager) {
		this.actionName = actionName;
		this.accountManager = accountManager;
	}

	public NamedActionTask(String actionName, AddressSearchForm addressesLoader) {
		this.actionName = actionName;
		this.addressesLoader = addressesLoader;
	}

	public NamedActionTask(String actionName, CreateSidForm sidForm) {
		this.actionName = actionName;
		this.sidForm = sidForm;
	}

	public NamedActionTask(String actionName, SidLoginForm accountsLoader) {
		this.actionName = actionName;
		this.accountsLoader = accountsLoader;
	}

	public NamedActionTask(String actionName, SidForm sidRemember) {
		this.actionName = actionName;
		this.sidRemember = sidRemember;
	}

	public NamedActionTask(String actionName, FileBrowser folderBrowser) {
		this.actionName = actionName;
		this.folderBrowser = folderBrowser;
	}

	/**
	 * The names are tested in two separate if chains. No name appears in both, so at most one
	 * action runs per thread.
	 */
	public void run() {
		try {
			if (this.actionName.equals("createaccount")) {
				this.emailForm.submitAccount(false);
			} else if (this.actionName.equals("updateaccount")) {
				this.emailForm.submitAccount(true);
			} else if (this.actionName.equals("changePassword")) {
				this.passwordForm.requestPasswordChange();
			} else if (this.actionName.equals("removeAccount")) {
				this.accountManager.deleteAccount();
			} else if (this.actionName.equals("serverform")) {
				this.accountForm.registerServer();
			} else if (this.actionName.equals("nextpage")) {
				// The page number passed is getSizeHint() + 1 narrowed to short; "previouspage"
				// below uses - 1. The name is then cleared.
				this.messageScreen.reloadMessage((short) (this.messageScreen.message.getSizeHint() + 1));
				this.actionName = "";
			} else if (this.actionName.equals("previouspage")) {
				this.messageScreen.reloadMessage((short) (this.messageScreen.message
						.getSizeHint() - 1));
				this.actionName = "";
			} else if (this.actionName.equals("getattachment")) {
				this.attachmentView.openAttachment();
			}
			// This chain is reached after the first one for every name, including names already
			// handled above.
			if (this.actionName.equals("viewattachment")) {
				this.attachmentView.showAttachment();
			} else if (this.actionName.equals("getAttachmentFromViewMail")) {
				this.mailView.openAttachment();
			} else if (this.actionName.equals("viewattachmentFromMail")) {
				this.mailView.fetchAttachment();
			} else if (this.actionName.equals("getadresses")) {
				this.addressesLoader.startSearch();

			} else if (this.actionName.equals("reactivateAccount")) {
				this.accountManager.reactivateAccount();
			} else if (this.actionName.equals("createSid")) {
				this.sidForm.createSid();
			} else if (this.actionName.equals("logInSid")) {
				this.accountsLoader.logIn();
			} else if (this.actionName.equals("getAccounts")) {
				this.accountsLoader.loadAccounts();
			} else if (this.actionName.equals("activateAccounts")) {
				// This name calls reactivateAccounts, while "reactivateDownloadedAccounts" below
				// calls activateAccounts.
				PushEmail.pushEmail.reactivateAccounts();
			} else if (this.actionName.equals("reactivateDownloadedAccounts")) {
				PushEmail.pushEmail.activateAccounts();
			} else if (this.actionName.equals("rememberSid")) {
				this.sidRemember.sendSid();
			} else if (this.actionName.equals("inviteAFriend")) {
				MessageListScreen.showServerStats();
			} else if (this.actionName.equals("payment")) {
				MessageListScreen.requestLicenseInfo(null);
			} else if (this.actionName.equals("smspayment")) {
				OrderSummary.finishSmsSend();
			} else if (this.actionName.equals("country")) {
				// Requires countryChooser set through setCountryChooser; it sends
				// PaymentTypeScreen.selectedCountry, whereas "payment" requests license info with
				// null.
				this.countryChooser.showConnecting();
				MessageListScreen.requestLicenseInfo(PaymentTypeScreen.selectedCountry);
			} else if (this.actionName.equals("paycode")) {
				SubscriptionActivation.checkPaymentStatus();
			} else if (this.actionName.equals("smsconfirmation")) {
				OrderSummary.confirmSmsDelivery();
			} else if (this.actionName.equals("inviteafriend")) {
				PaymentStep2.runInvite();
			} else if (this.actionName.equals("saveOptions")) {
				PushEmail.saveOptions();
			} else if (this.actionName.equals("root directory")) {
				FileAccess.loadRoots(folderBrowser);
			} else if (this.actionName.equals("change directory")) {
				FileAccess.openSelected(folderBrowser);
			} else if (this.actionName.equals("open file")) {
				FileAccess.attachFile();
			}
		} catch (RuntimeException e) {
			// Caught here so the thread ends quietly; the disconnect timer starts instead of any
			// screen update.
			PushEmail.globalTask.startTimer(TimeoutMonitor.disconnectTimerKey, 0L,
					30000L);
		}
	}
}
