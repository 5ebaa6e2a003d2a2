/*
 * Shows a form for entering an SID and password, either to log in or, in create mode, to send a
 * newly created SID. The constructor builds the fields, adds a recent-emails checkbox and one menu
 * in login mode (another menu in create mode), and then listens for commands. The send command
 * validates the fields, shows a connecting alert with an indefinite gauge and starts a
 * NamedActionTask named "logInSid". logIn calls the server and, on success, stores the SID and
 * starts "getAccounts" or "activateAccounts". loadAccounts rebuilds PushEmail.accounts from the
 * server's id-to-name table.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Choice;

import org.torsatix.main.PushEmail;

public class SidLoginForm 
extends BaseForm
implements CommandListener 
{

	private TextField sidField;
	private TextField passwordField;
	private LabelItem passwordLabel;
	private LabelItem sidLabel;

	private boolean createMode;
	Alert alert;
	/**
	 * Stays -1 until logIn gets an accepted SID; -1 from the server means a wrong SID or password.
	 */
	int sid=-1;
	/**
	 * While true, commandAction handles only the accept and go-to commands of the help alert.
	 */
	private boolean helpVisible=false;
	private ChoiceGroup recentEmailsChoice;
	
	public SidLoginForm(String title) {
		this(title,false);
	} //SidLoginForm
	
	public SidLoginForm(String title, boolean createSidMode) {
		this(title,createSidMode,null);
	} //SidLoginForm
	
	/**
	 * createMode must be set before initForm. recentEmailsChoice exists only in login mode, which
	 * loadAccounts relies on.
	 */
	public SidLoginForm(String title, boolean createSidMode, FormStyle style) {
		super(title,style);
		this.createMode=createSidMode;
		initForm();
		if (!createMode) {
			initRecentEmails();
			MenuCommands.buildSidMenu(this);
		} else {
			MenuCommands.buildSidSendMenu(this);
		} //if
		show(this);
		setCommandListener(this);
		
	} //SidLoginForm
	
	private void initForm() {
		sidLabel = new LabelItem(" SID","(?)",Resources.sidLabelStyle);
		sidLabel.setMaxLines(2);
		sidLabel.setCommand(MenuCommands.whatIsSidItem);
		
		passwordLabel= new LabelItem(" Password:","",Resources.passwordLabelStyle);
				
		sidField = new TextField("","", 20, 0,Resources.textFieldStyle);
		if (createMode) {
			// In create mode the SID field starts with PushEmail.SID_str.
			sidField.setText(PushEmail.SID_str);
			sidField.setConstraints(131072);
		} //if

		passwordField = new TextField("","", 20, 65540, Resources.textFieldStyle);
		
		append(sidLabel);
		append(sidField);
		append(passwordLabel);
		append(passwordField);

		if (createMode) {
			setLayout(3);
		} else {
			setLayout(1);				
		} //if
		
		PushEmail.display.setCurrent(this);
		
	} //initForm
	
	public void commandAction(AppCommand command, DisplayableView displayable) {
		if (this.helpVisible) {
			if (command==MenuCommands.acceptCommand) {
				this.helpVisible=false;
				PushEmail.display.setCurrent(this);
			}else if (command==MenuCommands.goToItem) {
				// Makes the platform request, saves with true, clears PushEmail.started and exits;
				// any exception is swallowed, so the help alert stays.
				try {
					PushEmail.pushEmail.platformRequest("http://www.postbox.example");
					PushEmail.pushEmail.saveTask.save(true);
					PushEmail.started=false;
					PushEmail.pushEmail.exitPushEmail();
				} catch (Exception e) {
				}
			}
		} else {
			if (command == MenuCommands.exitCommand) {
				// Exit while the connecting alert is current ends the app at once; otherwise it
				// asks for confirmation. If send was never pressed, alert is null, equals is
				// false, and the confirmation path runs.
				if(PushEmail.display.getCurrent().equals(alert))
					PushEmail.pushEmail.notifyDestroyed();
				else 
					PushEmail.setConfirmationAlert(true);						
			}else if (command == MenuCommands.createSidCommand) {
				PushEmail.display.setCurrent(new CreateSidForm(" Registration"));
			}else if (command == MenuCommands.rememberSidItem) {
				PushEmail.display.setCurrent(new SidForm(" Remember Password"));
			}else if (command == MenuCommands.sendAltCommand) {
				// The connecting alert built here is stored in alert, and logIn later reuses it to
				// show its error text.
				if(validateFields()){
					alert = new Alert(" Connecting"," Processing, please wait...",null,AlertType.INFO,Resources.connectingAlertStyle);
					Gauge g1 = new Gauge("",false,Gauge.INDEFINITE,Gauge.CONTINUOUS_RUNNING,Resources.gaugeStyle);
					alert.setIndicator(g1);
					alert.showMenuCommand(MenuCommands.exitCommand);
					alert.setListener(this);
					PushEmail.display.setCurrent(alert);
					new NamedActionTask("logInSid",this).start();
				} //if
			}else if(command == MenuCommands.acceptCommand) {
				PushEmail.display.setCurrent(this);				
			}else if(command == MenuCommands.whatIsSidItem){
				showHelp();
			}else if(command == MenuCommands.backToMenuCommand){
				// Back goes to the main form in create mode and to the splash form in login mode.
				if (createMode) {
					PushEmail.display.setCurrent(PushEmail.mainForm);
				} else { 
					PushEmail.display.setCurrent(PushEmail.pushEmail.splashForm);
				} //if else
			} else if(command == MenuCommands.helpItem) {
				MessageListScreen.openHelp();
			} //if else
		} // if else
	} //commandAction
	
	/**
	 * Reports failures through this.alert, so it needs the connecting alert created by the send
	 * command.
	 */
	public void logIn() {
		try {
			this.sid=PushEmail.pushEmail.server.logIn(this.sidField.getText(), this.passwordField.getText(),PushEmail.serial);
			// Login mode keeps the SID in the _TEMP fields, while create mode sets PushEmail.SID
			// and SID_str directly.
			if (this.sid!=-1) {
				if(!createMode) {
					PushEmail.SID_TEMP = this.sid;
					PushEmail.SID_str_TEMP = this.sidField.getText();
					new NamedActionTask("getAccounts",this).start();
				} else {
					PushEmail.SID = this.sid;
					PushEmail.SID_str=this.sidField.getText();
					new NamedActionTask("activateAccounts",this).start();
				}
			} else {
				this.alert.setIndicator(null);
				this.alert.setText(" Wrong SID or password, check and try again");
				this.alert.showMenuCommand(MenuCommands.acceptCommand);
				this.alert.setListener(this);
				PushEmail.display.setCurrent(this.alert);
			} //if
		} catch (Exception ex) {
			//show exception   
			this.alert.setIndicator(null);
			this.alert.setText(" Could not perform the operation, try again later.");
			this.alert.showMenuCommand(MenuCommands.acceptCommand);
			this.alert.setListener(this);
			PushEmail.display.setCurrent(this.alert);
		}				
	} //logIn
	
	/**
	 * Uses recentEmailsChoice, so it only works in login mode; the state of its first element is
	 * passed to getAccounts. A PushException shows the login error instead.
	 */
	public void loadAccounts() {
		boolean loaded=true;
		Hashtable drafts= new Hashtable();
		try {
			drafts = PushEmail.pushEmail.server.getAccounts(this.sid,recentEmailsChoice.isSelected(0));
		} catch (PushException e) {
			loaded=false;
		} //try
		if (loaded) {
			// Each Integer key becomes an Account with that id and its mapped name; for example
			// {3:"Work"} gives one Account with id 3 named "Work". An empty table leaves
			// PushEmail.accounts as it was, but still saves and logs in.
			if (drafts.size()>0) {
				PushEmail.pushEmail.downloadedAccounts=true;
				Enumeration dr= drafts.keys();						
				PushEmail.accounts=new Vector();
				while (dr.hasMoreElements()) {
					Integer draftId = (Integer) dr.nextElement();
					Account accToLoad=new Account();
					accToLoad.setId(draftId.intValue());
					accToLoad.setName((String)drafts.get(draftId));
					PushEmail.accounts.addElement(accToLoad);
				} //while
			} //if	
			PushEmail.pushEmail.saveTask.save(true);
			PushEmail.pushEmail.logInApp();
		} else {
			PushEmail.pushEmail.showLoginErrorAlert();
		} //if
		
	} //loadAccounts
	
	private boolean validateFields() {
		// Text is compared with the empty string only, so a field holding spaces counts as filled.
		if (this.sidField.getText().equals("") || this.passwordField.getText().equals("")) {
			this.alert = new Alert(" Error creating SID", " You must fill every field.", null, AlertType.INFO, Resources.errorAlertStyle);
			PushEmail.display.setCurrent(this.alert);
			return(false);
		} //if
		return(true);
	} //validateFields
	
		
	private void showHelp() {
		// Setting helpVisible first makes the help alert's commands reach the help branch of
		// commandAction.
		this.helpVisible=true;
		String helpMsg = "";
		if (!PushEmail.oviStore) {
			helpMsg = "To download an appropiate version of the application, according to your language and model go to: http://m.postbox.example\n\nThe SID in a unique identification name used by Postbox to allow you to sign into the aplication," +
			" manage and recover you registered accounts' information in a fast and easy way. Click on Create SID to begin enjoying Postbox.";
		} else {
			helpMsg = "The SID in a unique identification name used by Postbox to allow you to sign into the aplication," +
			" manage and recover you registered accounts' information in a fast and easy way. Click on Create SID to begin enjoying Postbox.";
		}
		Alert helpAlert = new Alert(" SID Help", helpMsg, null, AlertType.INFO, Resources.helpAlertStyle);
		helpAlert.showMenuCommand(MenuCommands.acceptCommand);
		// The go-to command is offered only when PushEmail.oviStore is false, matching the longer
		// help text.
		if (!PushEmail.oviStore) {
			helpAlert.showMenuCommand(MenuCommands.goToItem);	
		}
		helpAlert.setListener(this);
		PushEmail.display.setCurrent(helpAlert);
	}
	
	private void initRecentEmails() {
		recentEmailsChoice = new ChoiceGroup("",Choice.MULTIPLE, Resources.choiceGroupStyle);
		ChoiceElement ce = new ChoiceElement(" Get emails from the last three days.", null, Choice.MULTIPLE, Resources.choiceElementStyle);
		// The checkbox starts selected, so getAccounts gets true unless the user clears it.
		ce.setSelected(true);
		recentEmailsChoice.append(ce);
		append(recentEmailsChoice);
	}

}
