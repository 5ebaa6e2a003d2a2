/*
 * Runs the MIDlet's lifecycle for a push mail client and acts as the shared hub for its screens
 * and background threads. Startup reads descriptor properties, reconciles the stored license
 * serial, then either logs in with a saved identity or shows a welcome screen. Much shared state
 * lives in static fields, and the single instance is kept in pushEmail so static methods can reach
 * instance members. Alerts are tagged with a string flag in object2flag, and commandAction looks
 * up the flag of the current screen to decide how each command is handled. The TimeoutMonitor
 * thread must exist before any timer is started, which initApp ensures before logInApp runs.
 */
package org.torsatix.main;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import unnamed.SidLoginForm;
import unnamed.Account;
import unnamed.AlertType;
import unnamed.Alert;
import unnamed.AppCommand;
import unnamed.ApnSettingsForm;
import unnamed.CommandListener;
import unnamed.DisplayableView;
import unnamed.CanvasDisplay;
import unnamed.LoadingForm;
import unnamed.MailMessage;
import unnamed.SaveTask;
import unnamed.MailServerProxy;
import unnamed.MailService;
import unnamed.MailSynchronizer;
import unnamed.MenuCommands;
import unnamed.MessageListScreen;
import unnamed.NamedActionTask;
import unnamed.NamedList;
import unnamed.OptionsForm;
import unnamed.PushException;
import unnamed.PushEmailHelper;
import unnamed.PushReceiver;
import unnamed.RecentList;
import unnamed.RecordEntry;
import unnamed.RequestQueue;
import unnamed.Resources;
import unnamed.ServerConnection;
import unnamed.SplashForm;
import unnamed.SubscriptionActivation;
import unnamed.SyncTask;
import unnamed.TimeoutMonitor;
import unnamed.WelcomeForm;
import unnamed.AddAccountForm;
import unnamed.LicenseInfo;

/**
 * Is its own command listener, so every alert built here with setCommandListener(pushEmail) or
 * setCommandListener(this) routes its commands back through commandAction.
 */
public class PushEmail extends MIDlet implements CommandListener {
	public static boolean inviteFriendsEnabled=false;
	public static boolean firstTime = false;
	public static boolean exitPushEmail = false;

	// Day Of Week Configuration
	public static boolean[] daysOfWeek = new boolean[7];
	public static CanvasDisplay display;

	/**
	 * Guards startApp so that resuming after a pause does not rerun startup; set by logInApp and
	 * setMainForm, and cleared before each exit.
	 */
	public static boolean started;
	public static boolean connecting = false;
	public MailService server;
	public static MessageListScreen mainForm;
	public static Vector accounts = new Vector();
	public static RecentList contactList = new RecentList();
	public static int defaultAccountIndex = 0;
	public static int defaultNewMailAlert = 0;
	public static int defaultVisualAlert = 0;
	public static int defaultFolderIndex = 0;
	public static int selectedAccountIndex = 0;
	public static int selectedFolderIndex = 0;
	public static String selectedAccountNameToSearch = "";
	public static String selectedFolderNameToSearch = "";
	public static String SearchStringPattern = "";
	public static int totalMailsReceived = 0;
	
	// Connection Status Flags
	public static int connectionStatus = 0;
	public static SyncTask synchTask = null;
	public static int socketStatus = 0;

	// Options Flags
	public static int keepMailsForXDays = 3;
	public static boolean enableAlertOnDelete = true;
	/**
	 * Selects the sync period in calculateMiliSeconds: 0 or 5 give 5 minutes, 15 and 30 give
	 * minutes, and any other value is read as hours. In logInApp and scheduleNextConnection, 0
	 * also means the connect timer is driven here.
	 */
	public static int synchInterval = 0;
	public static int synchDays = 1;
	
	public static int synchTime = 1;
	public static int synchHourStart = 0;
	public static int synchMinutesStart = 0;
	public static int synchHourEnd = 23;
	public static int synchMinutesEnd = 59;
	

	public static int reconnectionTime = 1;
	public static final String RECONNECT="reconect";
	public static int mobileRawOffset = 0; // Offset from local (mobile) to GMT time.
	public LoadingForm loadingForm;
	public SidLoginForm logInForm;
	
	public SplashForm splashForm;
	/**
	 * Zero means no registration yet; finishInitApp fills it from PushReceiver, and several exit
	 * paths reset it to zero through resetToDefaultValues.
	 */
	public static int APP_ID;
	public static String APP_VERSION = "";
	public static RequestQueue sender;
	public static PushReceiver receiver;

	public ServerConnection connection;
	private String urlUpdate = "";
	public String serverUrl = "socket://203.0.113.10:7996";
	public static String URL_SERVER = "203.0.113.10";
	/**
	 * The push channel port sits one above the RPC port; startApp recomputes both from the
	 * Server-Host property when it is present.
	 */
	public static int PORT = 7997;
	public static PushEmail pushEmail;
	

	public static boolean received = false;
	public static TimeoutMonitor globalTask;
	public InputStream mediaStream = null;

	public static String identifier;
	public static boolean genericApp = false;
	public static boolean oviStore = false;

	public static boolean expired = false;

	static final String CHECK_DELETE_MAILS_ON_PHONE = "checkDeletedOnPhone";
	static final String CHECK_DELETE_MAILS_ON_SERVER = "checkDeletedOnServer";
	static final String CONNECTION_ALERT = "connectionAlert";
	public static final String SYNCHRONIZE = "synchronize";
	public static final String CHECK_TIMEOUT = "checktimeout";
	public static final String PING = "ping";
	public static final String TASK = "task";
	public static final String SYNCH = "synch";
	public static final String RETRY = "retry";
	public static final String RETRYSEND = "retrysend";
	public static final String OPTIONS_ALERT = "optionsAlert";
	public static final String NOT_ACTIVE_ACCOUNTS = "notActiveAccounts";
	public static final String UPDATE_APP_INI = "updateAppIni";
	public static final String UPDATE_APP_SYN = "updateAppSyn";
	public static final String SYNCH_ERROR = "synchError";
	public static final String MAIL_ALERT = "mailAlert";
	public static final String REACTIVATE_DOWNLOADED_ACCOUNTS = "reactivateDownloadedAccounts";
	public static final String SAVE_OPTIONS = "saveOptions";
	public static final String REMAINING_DAYS_ALERT = "remainingDaysAlert";
	static final String LEAVE_SCREEN = "leaveScreen";
	

	public static boolean UPDATE_APP_INI_BOOL = false;
	public static boolean UPDATE_APP_SYN_BOOL = false;
	public static final String IMAGE_FORMAT = "png";

	public static boolean manualDisconnection = false;
	public static boolean manualSyncronization = false;
	/**
	 * Minus one means no session identifier; logInApp, activateAccounts and finishInitApp copy
	 * SID_TEMP into it only in that case, so an existing value is never overwritten.
	 */
	public static int SID = -1;
	public static String SID_str = "";
	public static int SID_TEMP = -1;
	public static String SID_str_TEMP = "";

	public boolean downloadedAccounts = false;
	public static boolean storageSpaceLimited = false;
	public static int synchronizeDeletedOnPhone = 0;
	public static int synchronizeDeletedOnServer = 0;
	public static boolean booleanSynchronizeDeletedOnServer = false;
	public static boolean booleanSynchronizeDeletedOnPhone = false;
	public SaveTask saveTask;
	public boolean updatedOptions = false;
	/**
	 * When true, the next command is taken as the answer to that alert: dismiss opens
	 * ApnSettingsForm and any command clears the flag.
	 */
	boolean apnAlert = false;
	public RecordEntry apnData = new RecordEntry();

	
	public static String serial="";
	public static String jadBuildId=null;
	public static int obj_download=0;
	public static String keepSerial="false";
	public static int obj_modelo=-1;
	/**
	 * Set by showMailNotFoundErrorAlert so the next command is taken as the answer to that alert,
	 * ahead of the flag lookup.
	 */
	boolean mailNotFoundAlert = false;
	public int objMailToDelete=-1;
	public LicenseInfo licenseInfo= new LicenseInfo();
	/**
	 * Makes the next dismiss reopen OptionsForm instead of the main list; set by
	 * showOptionsSavedAlert and cleared once used.
	 */
	private static boolean savedOptionsAlert=false;
	
	//Flags payment Wizard open
	public static boolean paymentWizardActive=false;
	
	//Match the alert object with the flag present when it was created
	public static Hashtable object2flag = new Hashtable();
	
	/**
	 * Everything after the started check sits in one try block, so a missing or non-numeric
	 * descriptor property throws here and initApp is not reached.
	 */
	protected void startApp() {
		if(!started){
			
			int A=0;
		try {
			
			//Edition;
			identifier="Generic/AnyPhone2";
			// Version;
			APP_VERSION="2.1.30";
			
			//Store;
			oviStore="false".equals("true");
			
			// The store check below reads this value, so it must be read first.
			serial=this.getAppProperty("Serial");
			
			if(!oviStore && serial.equals("6765-5345"))
				oviStore=true;
			// Integer.parseInt throws NumberFormatException on null or non-numeric text, so both
			// properties are effectively required.
			obj_modelo=Integer.parseInt(this.getAppProperty("Mobile-Data-Id"));
			obj_download=Integer.parseInt(this.getAppProperty("Download-Id"));
			jadBuildId=getAppProperty("Build-Id");
			// Server-Host: "host" or "host:rpcPort"; the push channel uses rpcPort + 1
			String serverHost=getAppProperty("Server-Host");
			if(serverHost!=null){
				int colon=serverHost.indexOf(':');
				int rpcPort=colon==-1?7996:Integer.parseInt(serverHost.substring(colon+1).trim());
				URL_SERVER=(colon==-1?serverHost:serverHost.substring(0,colon)).trim();
				PORT=rpcPort+1;
				serverUrl="socket://"+URL_SERVER+":"+rpcPort;
			}
			// A tracks whether Keep-Serial was present at all; its value is checked separately
			// below.
			if(this.getAppProperty("Keep-Serial")!=null){
				A=1;
				keepSerial=this.getAppProperty("Keep-Serial");
			}
			saveTask = new SaveTask();
			if (identifier.equals("Generic/AnyPhone")||identifier.equals("Generic/AnyPhone2")) {
				genericApp = true;
			}
		
			display = CanvasDisplay.getDisplay(this);
			pushEmail = this;
		
			//save installer masterdata
			String serial2=serial;
			
			PushEmailHelper.loadSettings();
			
			//protect licenseInfo with installer serial
			if(!licenseInfo.getSerial().equals("")){
				serial=licenseInfo.getSerial();
			}
			
			// Present Keep-Serial equal to "true" forces the descriptor serial and marks the
			// license valid; present with any other value leaves the license untouched. Without
			// it, a matching serial or an already valid license keeps the current serial,
			// otherwise the descriptor serial is restored and the license is marked invalid.
			if(A!=0){
				if(keepSerial.equals("true")){
					licenseInfo.setSerial(serial2);
					licenseInfo.setValid(true);
				}
					
			} else if(serial.equals(serial2)||licenseInfo.isValid()){
				licenseInfo.setSerial(serial);
			} else {
				serial=serial2;
				licenseInfo.setSerial(serial);
				licenseInfo.setValid(false);	
			}
			
			// Persists the reconciled license before initApp starts any threads.
			PushEmailHelper.saveSettings();
			initApp();

		} catch (Exception error) {

		}
		}

	}

	/**
	 * Puts up the loading screen, then builds the main list behind it. With synchInterval 0 the
	 * connect timer fires at once; otherwise the temporary session id is adopted if none is set.
	 */
	public void logInApp() {
	
		loadingForm = new LoadingForm(" Loading SmartMail");
		display.setCurrent(loadingForm);
		initMainForm();
		if (synchInterval == 0) {
			globalTask.startTimer(TimeoutMonitor.connectTimerKey , 0, 0);
		} else {
			if (SID == -1) { // Connect if it is never used this session
				SID = SID_TEMP;
				SID_str = SID_str_TEMP;
			}
		}
		
		// Starts a synchronizer only for a registered client and only when none is running, so
		// repeated logins do not start a second SyncTask thread.
		if(APP_ID!=0 && (synchTask==null || !synchTask.isAlive())){
			// Create synchronizer
			synchTask = new SyncTask();
			synchTask.start();
		}
	
		scheduleTask();
		
		started = true;

	}

	protected void pauseApp() {
		
	}

	/**
	 * Halts the save thread first and skips stopping the connection when connectionStatus is 3.
	 */
	protected void destroyApp(boolean unconditional) {
		pushEmail.saveTask.halt();
		if (connectionStatus != 3) {
			ServerConnection.stopConnection();
		}
	}

	public static void schedulePingTask() {
		// Passes 0 and 120,000 ms, two minutes, for the ping timer key.
		globalTask.startTimer("sendPing", 0, 2 * 60 * 1000);
	}

	public void scheduleGlobalTimerTask() {
		// Replaces the timer thread when it was never created or has ended, since a finished
		// thread cannot be restarted.
		if ((globalTask == null) || ((globalTask != null) && (!globalTask.isAlive()))) {
			globalTask = new TimeoutMonitor();
			globalTask.start();
		}
	}

	public static void scheduleTask() {
		// Passes 5 minutes and one hour, in milliseconds, for the old-mail cleanup key.
		globalTask.startTimer("delOldMails", 5 * 60 * 1000, 60 * 60 * 1000);
		
	}

	/**
	 * Converts synchInterval into a period; for example 30 gives 1,800,000 ms and 2 gives
	 * 7,200,000 ms. The hour branch multiplies in int, so it stays exact only while synchInterval
	 * is at most 596.
	 */
	public static int calculateMiliSeconds() {
		int miliSeconds = 0;
		
		if((synchInterval == 5) || (synchInterval == 0)){
			miliSeconds = 5 * 60 * 1000;
		} else if (synchInterval == 15){
			miliSeconds = 15 * 60 * 1000;
		} else if(synchInterval == 30) {
			miliSeconds = 30 * 60 * 1000;
		} else  {
			miliSeconds = synchInterval * 3600 * 1000;
		}
		return miliSeconds;
	}

	public static void scheduleSynch() {
		// Requires synchTask to be non-null, so it can only be used after logInApp or
		// finishInitApp created it.
		synchTask.setSyncInterval(calculateMiliSeconds());
	}

	protected void initRmiServer() {
		// The selector is the constant 3, so the outer default and then the inner default run,
		// building the proxy on serverUrl with no suffix.
		switch (3) {
		case 0:
			
			break;
		default:
			
			
			switch (3) {
			case 1:
				server = new MailServerProxy(new StringBuffer().append(serverUrl).append(";deviceside=true").toString());
				break;
			case 2:
				server = new MailServerProxy(new StringBuffer().append(serverUrl).append(PushEmailHelper.getBlankText()).toString());
				break;
			case 4:
				// Wi-Fi
				server = new MailServerProxy(new StringBuffer().append(serverUrl).append(";deviceside=true;interface=wifi").toString());
				break;
			default:
				server = new MailServerProxy(serverUrl);
				break;
			}
		}
		
		this.apnData.setNetworkType(3);
	}

	/**
	 * The CONNECTION_ALERT tag routes the alert's exit and retry commands to their branch in
	 * commandAction; retry restarts the connect timer behind a new loading form.
	 */
	public static void setConnectionAlert(boolean connLostDuringInit) {
		
			Alert alert;
			String msg1="";
			if (connLostDuringInit) {
				msg1 =" There's been an error connecting to the application.\n Please try again, and if the error persist, reinstall\nthe application";
			} else {
				msg1= " Could not connect to the server.\nPlease try again. For more information click on the Help option of the Menu.";
			}
			alert = new Alert(" Error connecting",msg1 , null, AlertType.ERROR, Resources.TIMEOUT_FOREVER);
			alert.addCommand(MenuCommands.exitCommand);
			alert.addCommand(MenuCommands.retryCommand);
			alert.setCommandListener(pushEmail);
			object2flag.put(alert,CONNECTION_ALERT);
			
			display.setCurrent(alert);
	
	}

	public static void setConfirmationAlert(boolean exitPushEmail) {

		setConfirmationAlert(exitPushEmail,false);
	}
	
	/**
	 * The exit variant is not tagged, so its yes falls through to the generic exit branch of
	 * commandAction. The leave-screen variant is tagged LEAVE_SCREEN, and that check sits before
	 * the generic exit, so yes only returns to the main list.
	 */
	public static void setConfirmationAlert(boolean exitPushEmail, boolean installUpdate) {

		String msg="";
		Alert alert = null;

		if (exitPushEmail) {
			
			if(!installUpdate)
				msg =" Are you sure you want to exit SmartMail?";
			else
				msg = "SmartMail will be closed before process the requested operation.\nContinue anyway?";
				
			alert = new Alert(" Confirm operation", msg, null,AlertType.CONFIRMATION, Resources.TIMEOUT_FOREVER);
			alert.addCommand(MenuCommands.yesAltCommand);
			alert.addCommand(MenuCommands.noAltCommand);
			alert.setCommandListener(pushEmail);
		} else {
			msg =" Are you sure you want to leave this screen without sending the message?";
			alert = new Alert(" Confirm operation", msg, null,AlertType.CONFIRMATION, Resources.TIMEOUT_DEFAULT);
			alert.addCommand(MenuCommands.yesAltCommand);
			alert.addCommand(MenuCommands.noAltCommand);
			alert.setCommandListener(pushEmail);
			object2flag.put(alert, LEAVE_SCREEN);
		}
		display.setCurrent(alert);
	}

	/**
	 * Scans the whole vector and returns the index of the last account with the given name, or -1
	 * when none matches or the vector is empty.
	 */
	public static int getAccountNumber(String name) {
		int accountNumber = -1;
		for (int i = 0; i < accounts.size(); i++) {
			if (((Account) accounts.elementAt(i)).getName().equals(name))
				accountNumber = i;
		}
		return accountNumber;
	}

	/**
	 * Returns the first account with a matching name; with no match it returns the last account
	 * scanned, and with no accounts a new blank Account.
	 */
	public static Account getAccount(String name) {
		Account account = new Account();
		for (int i = 0; i < accounts.size(); i++) {
			account = (Account) accounts.elementAt(i);
			if (account.getName().equals(name))
				return account;
		}
		// return the last one
		return account;
	}
	
	// Gets folder number
	public static int getFolderNumber(Account account, String folderName) {
		// Like getAccountNumber, the last matching title wins and -1 means not found.
		int folderNumber = -1;
		Vector folders = account.getFolders();
		for (int i = 0; i < folders.size(); i++) {
			if (((NamedList) folders.elementAt(i)).getTitle().equals(folderName)) {
				folderNumber = i;
			}
		}
		return folderNumber;
	}
	
	// Get folder by name
	public static NamedList getFolder(Account account, String folderName) {
		Vector folders = account.getFolders();
		// The fallback is a new NamedList with an empty title, so callers never get null here.
		NamedList folder = new NamedList("");
		for (int i = 0; i < folders.size(); i++) {
			if (((NamedList) folders.elementAt(i)).getTitle().equals(folderName)) {
				folder = ((NamedList) folders.elementAt(i));
			}
		}
		return folder;
	}

	public void newAccountForm() {
		if(isFeatureAvailable(1)){
			 new AddAccountForm(" Add Account");
		}
	}
	
	/**
	 * Feature 1 is allowed with a valid license or while no account exists yet, so an unlicensed
	 * client gets exactly one account; any other feature id needs a valid license. A refusal also
	 * puts up an alert, so callers only need to check the result.
	 */
	public static boolean isFeatureAvailable(int featureId){
		
		boolean validFeature = pushEmail.licenseInfo.isValid();
		String msg="";
		
		if(featureId==1){
			validFeature = pushEmail.licenseInfo.isValid() || !pushEmail.licenseInfo.isValid() && accounts.size()<1;
			msg=" You can only have 1 email account on the Free version of SmartMail. If you want to add unlimited accounts you have to subscribe to the Premium version.";
		} else {
			msg=" You cannot handle attachments on the Free version of SmartMail. If you want to handle attachments you have to subscribe to the Premium version.";
		}
		
		if(!validFeature){
			Alert alert = new Alert(" Limited Version",msg, null, AlertType.ERROR,Resources.TIMEOUT_DEFAULT);
			display.setCurrent(alert);
		}
		
		return validFeature;
		
	}
	
	public void initMainForm() {
		String title = " SmartMail";
		if (accounts.size() > 0) {
			// Both selected indexes must be in range for the selected account. An inbox with, say,
			// 3 unread mails gets its folder title followed by "(3)".
			if ((selectedFolderIndex == Account.INBOX) && (((Account) accounts.elementAt(selectedAccountIndex)).getUnreadCount() > 0)) {
				title = (((NamedList) ((Account) accounts.elementAt(selectedAccountIndex)).getFolders().elementAt(
						selectedFolderIndex)).getTitle() + "(" + ((Account) accounts.elementAt(selectedAccountIndex)).getUnreadCount() + ")");
			} else {
				title = ((NamedList) ((Account) accounts.elementAt(selectedAccountIndex)).getFolders().elementAt(
						selectedFolderIndex)).getTitle();
			}
		}
	
		mainForm = new MessageListScreen(title);
		
		// The list screen is built even when unregistered, but it is shown only for a registered
		// client with accounts; a registered client without accounts goes to the add-account form.
		if(APP_ID!=0){
		if(accounts.size()>0){
		setMainForm();
		}else {
			// User exists, but does not have accounts
			pushEmail.newAccountForm();
		}
		}
	}

	public static void setMainForm() {
		display.setCurrent(mainForm);
		started=true;
	}
		
	public static long calculateDateLimitInMillis(int daysLimit) {
		// Uses long literals so the day arithmetic does not overflow; for example 3 days subtracts
		// 259,200,000 ms from now plus the GMT offset.
		return System.currentTimeMillis() + mobileRawOffset - (daysLimit * 24L * 3600L * 1000L);
	}
	
	public void openMediaStream() {
		mediaStream = this.getClass().getResourceAsStream("/mail.mid");
	}
	
	public void closeMediaStream() {
		if (mediaStream != null) {
			try {
				mediaStream.close();
			} catch (IOException ioex) {
			}
			mediaStream = null;
		}
	}
	
	/**
	 * The flag is read once, before any branch changes the screen. Checks run in a fixed priority:
	 * help first, then the APN, update and mail-not-found booleans, then the flag of the current
	 * alert, and finally generic commands. Reordering them changes which handler wins for shared
	 * commands such as yesAltCommand.
	 */
	public void commandAction(AppCommand c, DisplayableView d) {
		String flag=getFlagFromDisplay();
	
		if(c==MenuCommands.helpItem){
			MessageListScreen.openHelp();
		} else	if(apnAlert) {
			if (c == Alert.dismissCommand) {
				display.setCurrent(new ApnSettingsForm());
			}
			apnAlert=false;
		} else	if(UPDATE_APP_INI_BOOL || UPDATE_APP_SYN_BOOL) {
			if (c == MenuCommands.updateItem) {
			
				try {
					pushEmail.platformRequest(urlUpdate);
					pushEmail.saveTask.setRefreshRequested(true);
					
					started = false;
					pushEmail.exitPushEmail();
				} catch (Exception e) {
					Alert inviAlert = new Alert(" Invalid version", " unable to understand the url", null, AlertType.ERROR, Resources.TIMEOUT_FOREVER);
					inviAlert.addCommand(MenuCommands.exitCommand);
					inviAlert.setCommandListener(this);
					display.setCurrent(inviAlert);
				}
			} else if (c == MenuCommands.laterCommand) { // Later
	
				setMainForm();
				if (connectionStatus != 2) {
					manualSyncronization = true;
					MailSynchronizer.setConnectionLost();
					mainForm.refreshScreen();
				} 
				synchTask.setSyncPending(true);
			} else if (c == MenuCommands.exitCommand) {
				started = false;
				if (APP_ID == 0) {
					resetToDefaultValues();
					if (pushEmail.saveTask != null) {
						pushEmail.saveTask.setRefreshRequested(true);
					}
				}
				pushEmail.exitPushEmail();
			} else if (c == MenuCommands.subscribeItem) {
				MessageListScreen.startPaymentFlow();
			} else if (c == MenuCommands.activateSubscriptionCommand) {
				display.setCurrent(new SubscriptionActivation(false,false,null));
			} else if (c == MenuCommands.inviteFriendsItem) {
				MessageListScreen.startInvite();
			}
	
			// Only one update boolean is cleared per command, the INI one first when both are set.
			if (UPDATE_APP_INI_BOOL) {
				UPDATE_APP_INI_BOOL = false;
			} else if (UPDATE_APP_SYN_BOOL) {
				UPDATE_APP_SYN_BOOL = false;
			}
		} else if (mailNotFoundAlert) {
			if (c == Alert.dismissCommand) {
				display.setCurrent(mainForm);
			} else if (c == MenuCommands.yesAltCommand) {
				pushEmail.removeMailFromFolder(objMailToDelete, 1);
				display.setCurrent(mainForm);
			} else if (c == MenuCommands.noAltCommand) {
				display.setCurrent(mainForm);
			}
			mailNotFoundAlert = false;
		} else if(flag.equals(CHECK_DELETE_MAILS_ON_PHONE)){
			if (c == MenuCommands.acceptCommand) {
				booleanSynchronizeDeletedOnPhone=true;
			} else if (c == MenuCommands.noCommand) {
				 booleanSynchronizeDeletedOnPhone=false;
			}
			display.setCurrent(mainForm);
			synchTask.synchronize();
		}else if(flag.equals(CHECK_DELETE_MAILS_ON_SERVER)){
			if (c == MenuCommands.acceptCommand) {
				booleanSynchronizeDeletedOnServer=true;
			} else if (c == MenuCommands.noCommand) {
				 booleanSynchronizeDeletedOnServer=false;
			}
			display.setCurrent(mainForm);
			synchTask.syncWithPhoneDeletes();
		} else if(flag.equals(CONNECTION_ALERT)) {
			if (c == MenuCommands.exitCommand) {
				started = false;
				pushEmail.exitPushEmail();
			} else if (c == MenuCommands.retryCommand) {

				loadingForm = new LoadingForm(" Loading SmartMail");
				display.setCurrent(loadingForm);
				globalTask.startTimer(TimeoutMonitor.connectTimerKey, 0, 0);
			}

		} else if(flag.equals(NOT_ACTIVE_ACCOUNTS)){
			if(c==MenuCommands.yesAltCommand){
				logInForm = new SidLoginForm(" Reactivate Accounts",true);
				display.setCurrent(logInForm);
			} else{ 
				display.setCurrent(mainForm);
			}
		} else if (flag.equals(UPDATE_APP_INI)) {
			if (c == MenuCommands.updateItem) {
				// initState and downloadedAccounts are reset before leaving, so a later startup
				// does not reuse this registration attempt.
				PushReceiver.initState = 0;
				pushEmail.downloadedAccounts = false;
				
				try {
					pushEmail.platformRequest(urlUpdate);
					if (APP_ID == 0) {
						resetToDefaultValues();
					}
				
					pushEmail.saveTask.setRefreshRequested(true);
					started = false;
					pushEmail.exitPushEmail();
				} catch (Exception e) {
					Alert inviAlert = new Alert(" Invalid version", " unable to understand the url",
							null, AlertType.ERROR, Resources.TIMEOUT_FOREVER);
					inviAlert.addCommand(MenuCommands.exitCommand);
					inviAlert.setCommandListener(this);
					display.setCurrent(inviAlert);
				}
			} else if (c == MenuCommands.laterCommand) {
				// finishInitApp reads PushReceiver.initState, so it must run before the reset
				// below.
				finishInitApp();
				PushReceiver.initState = 0;
				pushEmail.downloadedAccounts = false;
			} else if (c == MenuCommands.exitCommand) {
				PushReceiver.initState = 0;
				pushEmail.downloadedAccounts = false;
				started = false;
				if (APP_ID == 0) {
					resetToDefaultValues();
					if (pushEmail.saveTask != null) {
						pushEmail.saveTask.setRefreshRequested(true);
					}
				}
				pushEmail.exitPushEmail();
			}
		} else if (flag.equals(UPDATE_APP_SYN)) {
			if (c == MenuCommands.updateItem) {
				
				try {
					pushEmail.platformRequest(urlUpdate);
					pushEmail.saveTask.setRefreshRequested(true);
					
					started = false;
					pushEmail.exitPushEmail();
				} catch (Exception e) {
					Alert inviAlert = new Alert(" Invalid version", " unable to understand the url", null, AlertType.ERROR, Resources.TIMEOUT_FOREVER);
					inviAlert.addCommand(MenuCommands.exitCommand);
					inviAlert.setCommandListener(this);
					display.setCurrent(inviAlert);
				}
			} else if (c == MenuCommands.laterCommand) { // Later

				setMainForm();
				if (connectionStatus != 2) {
					manualSyncronization = true;
					MailSynchronizer.setConnectionLost();
					mainForm.refreshScreen();
				} 
				synchTask.setSyncPending(true);
			} else if (c == MenuCommands.exitCommand) {
				started = false;
				if (APP_ID == 0) {
					resetToDefaultValues();
					if (pushEmail.saveTask != null) {
						pushEmail.saveTask.setRefreshRequested(true);
					}
				}
				pushEmail.exitPushEmail();
			} else if (c == MenuCommands.inviteFriendsItem) {
				MessageListScreen.startInvite();
			}
		}  else if (flag.equals(SYNCH_ERROR)) {
			// exitPushEmail here is the static flag, not the method; when it is set, dismissing
			// the sync error ends the application.
			if (c == Alert.dismissCommand && exitPushEmail == false) {
				display.setCurrent(mainForm);
			} else if (c == Alert.dismissCommand && exitPushEmail == true) {
				started = false;
				pushEmail.exitPushEmail();
			}
		} else if (c == MenuCommands.exitCommand) {
			started = false;
			pushEmail.exitPushEmail();
		} else if (c == Alert.dismissCommand) {
			// We've seen the new mails
			totalMailsReceived = 0;
			display.setCurrent(mainForm);
		} else if (c == MenuCommands.cancelDialogCommand) {
			display.setCurrent(mainForm);
		} else if (c == MenuCommands.yesAltCommand && flag.equals(LEAVE_SCREEN)) { // leave the compose screen
			display.setCurrent(mainForm);
		} else if (c == MenuCommands.yesAltCommand) { // Exit
			started = false;
			if (synchTask != null) {
				synchTask.stopRunning();
				synchTask = null;
			}
			pushEmail.exitPushEmail();
		} else if (c == MenuCommands.noAltCommand) {
			// While the payment wizard owns the screen, no rewinds the current alert to step 1
			// instead of leaving it.
			if(display.getCurrent() instanceof Alert&&paymentWizardActive)
				((Alert)display.getCurrent()).setStep(1);
			else if(mainForm!=null)
				display.setCurrent(mainForm);
			else if(display.getCurrent() instanceof Alert)
				((Alert)display.getCurrent()).setStep(1);
				
		} else if (flag.equals(REMAINING_DAYS_ALERT)) {
			if (c == MenuCommands.laterCommand) {
				// Iniciar Aplicacion
				if(expired){
					started = false;
					pushEmail.exitPushEmail();
				} else
					display.setCurrent(mainForm);
			}else if(c==MenuCommands.subscribeItem){
				//Auto-registration Payment Wizard
				MessageListScreen.startPaymentFlow();
			}	else if (c == MenuCommands.activateSubscriptionAltItem) {
				// Introducir suscripcion.
				display.setCurrent(new SubscriptionActivation(false,false,null));
			} else if (c == MenuCommands.inviteFriendsItem) {
				MessageListScreen.startInvite();
			}
		}
		// Runs after every branch above, so any dismiss finally lands on the main list, or on the
		// options form when the saved-options alert was showing.
		if(c==Alert.dismissCommand&&!savedOptionsAlert){
			display.setCurrent(mainForm);
		} else if(c==Alert.dismissCommand&&savedOptionsAlert){
			display.setCurrent(new OptionsForm(" Options"));
			savedOptionsAlert=false;
		}
		
		
		//Remove this alert-flag match
		object2flag.remove(display.getCurrent());
		flag="";
	
	}
		
		
		
	

	/**
	 * Does nothing for version 4 while the payment wizard is active, except in a store build.
	 * Version 2 means out of date, 3 a newer version with a Later choice, and 4 an expired
	 * license. UPDATE_MODE is stored as the alert's flag, so commandAction later routes its
	 * commands by that value.
	 */
	public void showUpdate(String updateUrl, int version,int expireTime, String UPDATE_MODE) {
		if(version!=4||!paymentWizardActive||oviStore){
		
			// The serial and Keep-Serial parameters are added only when the license is valid and
			// the version is not 4; otherwise the URL is used as given.
			if(licenseInfo.isValid() && version!=4)
			urlUpdate = updateUrl+"?Serial="+licenseInfo.getSerial()+"&Keep-Serial="+licenseInfo.isValid()+"&cv=1";
		else{
			
			urlUpdate = updateUrl;
			
		}
		Alert inviAlert = new Alert(" Invalid version", "", null, AlertType.ERROR, Resources.TIMEOUT_FOREVER);
		
		
		
		// Store builds get no update or subscribe commands, since their message tells the user to
		// act in the store.
		if(!oviStore){
			if(version==4){
				inviAlert.addCommand(MenuCommands.subscribeItem);//buy
				inviAlert.addCommand(MenuCommands.activateSubscriptionCommand);//subscribe
			} else {
				inviAlert.addCommand(MenuCommands.updateItem);//Update
			}
		}
		
		if(version==4&&inviteFriendsEnabled&&accounts.size()>0){
			inviAlert.addCommand(MenuCommands.inviteFriendsItem);
		}
		
		inviAlert.addCommand(MenuCommands.exitCommand);
		inviAlert.setCommandListener(this);
		if(oviStore) {
			if (version == 2){
				inviAlert
					.setText(" The version you own of the application is out of date.\nYou must download the new one going to the section \"My Stuff\" in Ovi Store.");
			}else if(version==4){
				//Validity expired.
				inviAlert.setTitle("License Expiration ");
				String msg=" Your registration has expired, please go to Ovi Store and buy a new license.";
				if(inviteFriendsEnabled&&accounts.size()>0){
					msg+="\n\n To get 30 extra days for License click \"Invite Friends\"";
					}
				inviAlert.setText(msg);
			}
		} else {
			if (version == 2){
				
				inviAlert
					.setText(" The version you own of the application is out of date.\nYou must doownload the new one clicking on Update");
			} else if (version == 3) {
				inviAlert.setText(" There's a new version for this application.\nYou can download it clicking on Update");
				inviAlert.addCommand(MenuCommands.laterCommand);
			}else if(version==4){
				//Validity expired.
				inviAlert.setTitle("License Expiration ");
				String msg=" Your registration has expired, to get a new license click \"Subscribe\".";
				if(inviteFriendsEnabled&&accounts.size()>0){
					msg+="\n\n To get 30 extra days for License click \"Invite Friends\"";
					}
				
				inviAlert.setText(msg);
			}
		}
		
		
		object2flag.put(inviAlert,UPDATE_MODE);
		
		
		display.setCurrent(inviAlert);
		}
	}

	/**
	 * daysOfWeek index 0 is Sunday, matching DAY_OF_WEEK minus one, so with today's DAY_OF_WEEK d
	 * the first loop checks indexes d to 6, tomorrow onward, and returns i plus 1. When that
	 * fails, i has reached 7 minus d and the wrap loop checks indexes 0 to d minus 1, today
	 * included. For example, on Friday (d 6) with only Sunday set it returns 7 minus 6 plus 0 plus
	 * 1, which is 2. With no day set it returns 0. The boolean argument is a copy, so callers go
	 * by a nonzero result.
	 */
	public static int getNextSynchDay(Calendar today, boolean nextDayScheduled){
		
		int days=0;
		int i = 0;
		int j = 0;
		for(i = 0; i< daysOfWeek.length - today.get(Calendar.DAY_OF_WEEK); i++){
			if(daysOfWeek[i + today.get(Calendar.DAY_OF_WEEK)]){
				nextDayScheduled = true;
				days += (i + 1);
				break;
			}
		}
		
		if(!nextDayScheduled){
			for(j = 0; j< today.get(Calendar.DAY_OF_WEEK); j++){
				if(daysOfWeek[j]){
					days += (i + j + 1);
					break;
				}
			}
		}
		
		return days;
		
	}
	
	public static void scheduleNextConnection() {
		
		Calendar today = Calendar.getInstance();
		
		boolean nextDayScheduled = false;
		int days = 0;
		
		// Turns DAY_OF_WEEK, 1 to 7, into the 0 to 6 index used by daysOfWeek.
		int currentDay = today.get(Calendar.DAY_OF_WEEK) - 1;
	  
		if(!daysOfWeek[currentDay]){
			days = getNextSynchDay(today, nextDayScheduled);
			if(days != 0){
				nextDayScheduled = true;
			}
		} else {
			// On a sync day whose start time has already passed, the next sync day is looked for;
			// otherwise days stays 0 and the connection is set for today. For example, with only
			// Wednesday set, 08:00 start and now Wednesday 09:15, days becomes 7.
			if(today.get(Calendar.HOUR_OF_DAY) > synchHourStart){
				days = getNextSynchDay(today, nextDayScheduled);
				
			} else if(today.get(Calendar.HOUR_OF_DAY) == synchHourStart && today.get(Calendar.MINUTE) > synchMinutesStart){
				days = getNextSynchDay(today, nextDayScheduled);
				
			}
			nextDayScheduled = true;
		}
		
			
		if(nextDayScheduled){
			
			Calendar nextDate = PushEmailHelper.addDaysToCalendar(today, days);
			nextDate.set(Calendar.HOUR_OF_DAY, synchHourStart);
			nextDate.set(Calendar.MINUTE, synchMinutesStart);
			
			// The timer delay is the time from now until the next start; timers are only set here
			// when synchInterval is 0.
			if (synchInterval == 0) {
				long nextConn = nextDate.getTime().getTime() - System.currentTimeMillis();
				globalTask.startTimer(TimeoutMonitor.connectTimerKey, nextConn, 30 * 1000);
			} 
		}
	}
	
	/**
	 * Settings are saved before the MIDlet is destroyed. destroyApp is called directly because
	 * notifyDestroyed does not call it.
	 */
	public void exitPushEmail() {
		
		PushEmailHelper.saveSettings();
		exitPushEmail = true;
		pushEmail.notifyDestroyed();
		pushEmail.destroyApp(true);
	}
	
	/**
	 * Sends every account id to moveMails in one call; success adopts the temporary session id if
	 * none is set and marks a sync pending, while a PushException or false result shows the login
	 * error.
	 */
	public void activateAccounts() {

		boolean success = true;
		pushEmail.loadingForm.setMessage(" Downloading Account information");

		Vector ids= new Vector();
		 for(int i=0;i<accounts.size();i++){
			 ids.addElement(new Integer(((Account)accounts.elementAt(i)).getId()));
		 }
		
		try {
			success = pushEmail.server.moveMails(APP_ID,ids);
		} catch (PushException error) {
			success = false;
		}
		if (success) {
			if (SID == -1) {
				SID = SID_TEMP;
				SID_str = SID_str_TEMP;
			}
			logInForm=null;
			initMainForm();
			if (synchTask != null) {
				synchTask.setSyncPending(true);
			}
		} else {
			showLoginErrorAlert();
		}
	}
	
	/**
	 * Each account is checked on its own and a failure does not stop the loop; an account whose
	 * folder the server reports empty is marked status 1, enabled and synced. One failure is
	 * enough to show the login error instead of the list.
	 */
	public void reactivateAccounts() {

		boolean success = true;
		pushEmail.loadingForm.setMessage(" Downloading Account information");
		for (int i = 0; i < accounts.size(); i++) {
			try {
				if (pushEmail.server.isFolderEmpty(APP_ID, ((Account) (accounts.elementAt(i))).getId())) {
					((Account) (accounts.elementAt(i))).setStatus(1);
					((Account) (accounts.elementAt(i))).setEnabled(true);
					((Account) (accounts.elementAt(i))).setSynced(true);
				}
			} catch (PushException error) {
				success = false;
			}
		}
		if (success) {
			pushEmail.saveTask.setRefreshRequested(true);
			setMainForm();
		} else {
			showLoginErrorAlert();
		}
	}

	/**
	 * Packs the week into a bit mask with bit i for daysOfWeek index i; Sunday and Monday give 1 +
	 * 2, which is 3.
	 */
	public int calculateSynchDaysInt() {

		int synchDaysInt = 0;
		
		for (int i = 0; i < daysOfWeek.length; i++) {
			if(daysOfWeek[i]){
				synchDaysInt += pow(2, i);
			}
		}
		return synchDaysInt;
	}
	
	/**
	 * Multiplies a by itself b times, so pow(2, 3) gives 8 and pow(x, 0) gives 1; negative b
	 * throws.
	 */
	int pow(int a, int b) {
		if ( b < 0 ) {
			throw new IllegalArgumentException("negative powers not supported");
		}
		int result = 1;
	    while (b > 0) {
	        result *= a;
	        b--;
	    }
	    return result;
	} 

	/**
	 * Dismiss leads back to logInForm. The account vector is replaced with an empty one, so the
	 * accounts must be downloaded again on the next login.
	 */
	public void showLoginErrorAlert() {
		
		String errorMsg = " Could not connect to the server.\nPlease try again. For more information click on the Help option of the Menu.";
		Alert loginErrorAlert = new Alert(" Connecting", errorMsg, null, AlertType.ERROR, Resources.TIMEOUT_FOREVER);
		loginErrorAlert.setGauge(null);
		loginErrorAlert.setText(" Could not connect to the server.\nPlease try again. For more information click on the Help option of the Menu.");
		loginErrorAlert.addCommand(Alert.dismissCommand);
		loginErrorAlert.setNextScreen(pushEmail.logInForm);
		accounts = new Vector(); // Clean account vector
		display.setCurrent(loginErrorAlert);
	}
	
	/**
	 * Method 1 is a save, 2 a forward or reply, and anything else a plain access. Only method 2
	 * records objID and asks yes or no; yes in commandAction removes that message from folder
	 * index 1.
	 */
	public void showMailNotFoundErrorAlert(int method, int objID) {
		
		
		Alert notFoundAlert;
		mailNotFoundAlert=true;
		if (method==1) {
			notFoundAlert = new Alert(" Connecting", " The message you're trying to save is too old and its information is no longer available. Will be deleted from the Saved Mails Folder.", null, AlertType.ERROR, Resources.TIMEOUT_FOREVER);
			notFoundAlert.addCommand(Alert.dismissCommand);
		} else if (method==2) {
			objMailToDelete=objID;
			notFoundAlert = new Alert(" Connecting", " The message you're trying to forward or reply is too old and its information is no longer available. You must delete it from the Outbox Folder. Delete the message now?", null, AlertType.ERROR, Resources.TIMEOUT_FOREVER);
			notFoundAlert.addCommand(MenuCommands.yesAltCommand);
			notFoundAlert.addCommand(MenuCommands.noAltCommand);
		} else {
			notFoundAlert = new Alert(" Connecting", " The message you're trying to access is too old and its information is no longer available.", null, AlertType.ERROR, Resources.TIMEOUT_FOREVER);
			notFoundAlert.addCommand(Alert.dismissCommand);
		}
		notFoundAlert.setCommandListener(this);
		
		display.setCurrent(notFoundAlert);
	}
	
	public void initApp() {
	
		// The timer thread must exist before logInApp or the welcome path start timers.
		scheduleGlobalTimerTask();
		
		// A login is attempted only when both a session id and a registration exist; otherwise the
		// identity is cleared and the welcome screen is shown.
		if((SID != -1)&&(APP_ID!=0)){
			initRmiServer();
			logInApp();
		} else {
			
			accounts = new Vector();
			APP_ID = 0;
			SID = -1;
			display.setCurrent(new WelcomeForm(" Welcome!"));
			initRmiServer();
		}
		saveTask.start();
		
	}
	
	/**
	 * Finishes a registration or connection once PushReceiver has set initState. For states 2 and
	 * 3 the registration id comes from updateProgress, and for any other state initState itself is
	 * the id.
	 */
	public static void finishInitApp() {
	
		String flag=getFlagFromDisplay();
		
		// Captured before APP_ID is overwritten, so a synchronizer is created only on the first
		// registration.
		boolean firstRegistration = APP_ID == 0;
			
		if ((PushReceiver.initState == 2) || (PushReceiver.initState == 3)) {
			APP_ID = PushReceiver.updateProgress;
		} else {
			APP_ID = PushReceiver.initState;
		} 
		
		
		if (pushEmail.downloadedAccounts) {
			new NamedActionTask(REACTIVATE_DOWNLOADED_ACCOUNTS).start();
		} else {
			if(SID == -1){
				SID = SID_TEMP;
				SID_str = SID_str_TEMP;
			}
		}
		// Status 2 is left as is; any other status is moved to 1 and the list is refreshed unless
		// downloaded accounts are being reactivated.
		if(connectionStatus != 2) {
			connectionStatus = 1;
			socketStatus = 1;
			if(!pushEmail.downloadedAccounts){
				mainForm.refreshScreen();
			}
		} else {
			socketStatus = 1;
		}
		
		TimeoutMonitor.connectRequested = false;
		schedulePingTask();

		if (firstRegistration) {
			// Create synchronizer
			synchTask = new SyncTask();
			synchTask.start();
		} 
		
		
		boolean mainFormLoaded=false;
		
		// The update alert's tag and boolean are cleared so the main screen can replace the alert
		// below.
		if(flag.equals(UPDATE_APP_INI) || UPDATE_APP_INI_BOOL) {
			mainFormLoaded=true;
			object2flag.remove(display.getCurrent());
			flag="";
			UPDATE_APP_INI_BOOL = false;
		}
			
		if ((display.getCurrent() instanceof LoadingForm && !pushEmail.downloadedAccounts) || mainFormLoaded) {
		
			if (APP_ID != 0) {
				if (accounts.size() > 0) {
					setMainForm();
				} else {
					pushEmail.newAccountForm();
				}
			}
		
		}
		// Outside the sync window the client disconnects at once and schedules the next
		// connection.
		if (!PushEmailHelper.isWithinSyncWindow()) {
			manualDisconnection = true;
			globalTask.startTimer(TimeoutMonitor.disconnectTimerKey, 0, 0);
			scheduleNextConnection();
		}
	}
	
	// ClearData
	public static void resetToDefaultValues() {	
		// Clears the registration, accounts and session, so the next initApp shows the welcome
		// screen.
		APP_ID = 0;
		accounts = new Vector();
		SID = -1;
		SID_str = "";
	}
	
	// Remove message object from Mail screen.
	public void removeMailFromFolder(int objId,int folderID) {
		// folderID must be a valid folder index in every account. Only the first message with a
		// matching id is removed before returning.
		for (int i = 0; i < accounts.size(); i++) {
			Account account = (Account) accounts.elementAt(i);
			Vector vector = ((NamedList) account.getFolders().elementAt(folderID)).getItems();
			for (int j = 0; j < vector.size(); j++) {
				MailMessage message = (MailMessage) vector.elementAt(j);
		
				if (message.getMessageId() == objId) {
					// When the message sits in the saved folder of the selected account, the list
					// title is also refreshed.
					if(((Account)accounts.elementAt(selectedAccountIndex)).equals(account)&&selectedFolderIndex==Account.SAVED){
						account.removeMessage(message,folderID);
						mainForm.updateTitle();
						
					}else{
						account.removeMessage(message,folderID);
						
					}
					return;
					
				}
			}
		}
		
	}


	public static void saveOptions() {
		
		// Up to 3 attempts while the server call fails
		int attempts = 0;
		// Tries at most three times; break ends the loop on the first success, and after three
		// PushExceptions it gives up without reporting.
		while (attempts < 3) {
			try {

				int synchDay = pushEmail.calculateSynchDaysInt();
				// Times are sent as hour:minute without zero padding, so 8 and 5 become "8:5"; the
				// day set goes as the bit mask from calculateSynchDaysInt.
				pushEmail.server.storeMailSettings(SID, enableAlertOnDelete, defaultAccountIndex, defaultFolderIndex, defaultNewMailAlert, PushEmailHelper.formatTimezoneOffset(mobileRawOffset), synchronizeDeletedOnPhone == 1, synchronizeDeletedOnServer == 1, keepMailsForXDays, synchInterval, synchDay, synchHourStart + ":" + synchMinutesStart, synchHourEnd + ":" + synchMinutesEnd);
			} catch (PushException error) {
				attempts++;
				continue;
			}
			break;
		}
	}
	
	public static void showOptionsSavedAlert() {
		// Routes dismiss through commandAction, where savedOptionsAlert makes it reopen the
		// options form.
		Alert alert = new Alert("Save Options", "Your SmartMail options have been saved successfully!", null, AlertType.ERROR, Resources.TIMEOUT_FOREVER);
		alert.addCommand(Alert.dismissCommand);
		alert.setCommandListener(pushEmail);
		savedOptionsAlert=true;
		display.setCurrent(alert);
	}
	/**
	 * Returns an empty string for untagged screens, so callers can call equals on the result
	 * without a null check.
	 */
	public static String getFlagFromDisplay(){
		DisplayableView displ =display.getCurrent();
		String flag=(String)object2flag.get(displ);
		if(flag!=null)
		return flag;
		return "";
	}

}
