/*
 * Ticks every 45 seconds over a fixed table of named timers and a list of per-command timeouts.
 * Each named timer has an active flag, elapsed time, a soft limit honoured only while its
 * soft-limit flag is set and a hard limit; when a limit is reached the loop runs that timer's
 * action and zeroes elapsed. Other code arms timers with startTimer and stops them with
 * resetTimer. Command timeouts are queued by addTimeout and cancelled by removeTimeout, as
 * PushReceiver does on INI and PNG replies; checkTimeouts, run by the "checkTimeOuts" timer, ages
 * them and disconnects when a PNG or INI reply is overdue.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import org.torsatix.main.PushEmail;

public class TimeoutMonitor extends Thread {

    /**
     * Keys passed to startTimer, resetTimer and isTimerActive must be among timerNames; any other
     * key gets null from the table and a NullPointerException.
     */
    public static String connectTimerKey = "connect";
    public static int initRetries = 0;
    public static boolean connectRequested = false;
    public static String remainingDaysKey = "remaining_days";
    /**
     * Kept so that a repeat alert while one is on screen only updates its text instead of opening
     * a second one.
     */
    private Alert expirationAlert = null;
    public static String disconnectTimerKey = "disconnect";
    /**
     * True only while requestDisconnect is stopping the connection.
     */
    public static boolean disconnectRequested = false;
    /**
     * Every method that touches this list synchronizes on it, since the receiver thread removes
     * entries while this thread ages them.
     */
    private Vector timeouts = new Vector();
    private TaskEntry listener; //only allow a single listener
    //timerKey, timerEntry hashtable
    private Hashtable timerTable;
    //keep the possible timerKeys
    private String[] timerNames = {"watchDog", disconnectTimerKey, connectTimerKey, remainingDaysKey, "checkTimeOuts", "sendPing", "delOldMails"};
    private boolean running = false;
    
    /**
     * One TimerEntry is created per name, so lookups for those names never return null.
     */
    public TimeoutMonitor() {
        super();
        //create a new Hashtable for the timerTable
        timerTable = new Hashtable();
        running = true;

        TimerEntry timerEntry;
        //setup all the timerEntries
        for (int i = 0; i < timerNames.length; i++) {
            timerEntry = new TimerEntry();
            timerTable.put(timerNames[i], timerEntry);
        }
    }

    /**
     * Limits are in milliseconds and compared with elapsed, which grows in steps of 45000, so
     * limits of 0 fire on the next cycle. Elapsed is not zeroed here, so time kept from before
     * still counts.
     */
    public void startTimer(String key, long time, long deltaTime) {
        TimerEntry te = (TimerEntry) timerTable.get(key);
        te.setSoftLimit(time);
        te.setHardLimit(deltaTime);
        te.setActive(true);  //make sure it's active for the next cycle
    }

    public void setListener(TaskEntry listener) {
        this.listener = listener;
        // Replaces any previous listener.
        startTimer("watchDog", 45000, 45000); //call the watchDog after 45 seconds
    }

    /**
     * Because checkTimeouts adds 45000 before comparing, a PNG timeout of 30000 expires on the
     * first check, while others need two checks to reach 90000 and pass 80000.
     */
    public void addTimeout(String command) {
        TimerEntry timer = new TimerEntry();
        timer.setName(command);
        if (command.equals("PNG")) {
            timer.setSoftLimit(30000); //30 seconds
        } else {
            timer.setSoftLimit(80000);  //80 seconds for the other commands
        }
        synchronized (timeouts) {
            timeouts.addElement(timer);
        }
    }

    public void halt() {
        running = false;
    }

    /**
     * Deactivates the timer and zeroes its elapsed time; for "checkTimeOuts" all queued command
     * timeouts are dropped as well.
     */
    public void resetTimer(String key) {
        TimerEntry te = (TimerEntry) timerTable.get(key);
        te.setActive(false);
        te.setSoftLimitSet(true);
        te.setElapsed(0);
        if (key.equals("checkTimeOuts")) {
            clearTimeouts(); //remove all previously set timeouts
        }
    }

    public void clearListener() {
        listener = null;
        resetTimer("watchDog"); //reset the watchDog
    }

    /**
     * Removes only the first entry with that name, so a duplicate stays queued.
     */
    public void removeTimeout(String name) {
        synchronized (timeouts) {
            for (int i = 0; i < timeouts.size(); i++) {
                if (((TimerEntry) timeouts.elementAt(i)).getName().equals(name)) {
                    timeouts.removeElementAt(i);
                    break; //we're done searching -- break out
                }
            }
        }
    }

    public void run() {
        //always running, unless flag destroyed
        TimerEntry te = null;
        while (running) {
            try {
                //run through the checks for each key
                for (int i = 0; i < timerNames.length; i++) {
                    te = (TimerEntry) timerTable.get(timerNames[i]);
                    if (te.isActive()) {
                        if (timerNames[i].equals("watchDog")) {
                            // After firing the watchDog stays active with its soft flag cleared,
                            // so with a hard limit of 45000 it fires again on every later cycle.
                            if ((te.isSoftLimitSet() && te.getElapsed() >= te.getSoftLimit()) || te.getElapsed() >= te.getHardLimit()) {
                                listener.close();
                                //reset timer
                                te.setElapsed(0);
                                te.setSoftLimitSet(false);
                            }
                        }
                        if (timerNames[i].equals(connectTimerKey)) {
                            // The soft limit is ignored while connectionStatus is 2; the hard
                            // limit fires regardless.
                            if ((PushEmail.connectionStatus!=2&&te.isSoftLimitSet() && te.getElapsed() >= te.getSoftLimit()) || te.getElapsed() >= te.getHardLimit()) {
                                //reset timer
                                te.setElapsed(0);
                                te.setSoftLimitSet(false);
                                requestConnect();
                            }else if(PushEmail.connectionStatus==2){
                            }
                        }
                        if (timerNames[i].equals(disconnectTimerKey)) {
                            if ((te.isSoftLimitSet() && te.getElapsed() >= te.getSoftLimit()) || te.getElapsed() >= te.getHardLimit()) {
                                //reset timer
                                te.setElapsed(0);
                                te.setSoftLimitSet(false);
                                requestDisconnect();
                            }
                        }
                        if (timerNames[i].equals("sendPing")) {
                            if ((te.isSoftLimitSet() && te.getElapsed() >= te.getSoftLimit()) || te.getElapsed() >= te.getHardLimit()) {
                                sendPing();
                                //reset timer
                                te.setElapsed(0);
                                te.setSoftLimitSet(false);
                            }
                        }
                        if (timerNames[i].equals("checkTimeOuts")) {
                            if ((te.isSoftLimitSet() && te.getElapsed() >= te.getSoftLimit()) || te.getElapsed() >= te.getHardLimit()) {
                                checkTimeouts();
                                //reset timer
                                te.setElapsed(0);
                                te.setSoftLimitSet(false);
                            }
                        }
                        if (timerNames[i].equals("delOldMails")) {
                            // Skipped while connectionStatus is 2 or 3, even once the hard limit
                            // has passed.
                            if ((PushEmail.connectionStatus != 2 && PushEmail.connectionStatus != 3) && ((te.isSoftLimitSet() && te.getElapsed() >= te.getSoftLimit()) || te.getElapsed() >= te.getHardLimit())) {
                                deleteOldMails();
                                //reset timer
                                te.setElapsed(0);
                                te.setSoftLimitSet(false);
                            }
                        }
                        if (timerNames[i].equals(remainingDaysKey)) {
                            // The soft limit is held back while the payment wizard is active; the
                            // hard limit still shows the alert.
                            if ((!PushEmail.paymentWizardActive
                                    && (te.isSoftLimitSet() && te.getElapsed() >= te.getSoftLimit())) || te.getElapsed() >= te.getHardLimit()) {
                                showLicenseExpiryAlert();
                                //reset timer
                                te.setElapsed(0);
                                te.setSoftLimitSet(false);
                            }
                        }

                        // Time is added after the checks, so a newly started timer with limit
                        // 45000 fires on the second cycle; a timer its action has just reset gets none.
                        if (te.isActive()) {
                            te.setElapsed(te.getElapsed() + 45000);  //the thread sleep is at the end            
                        }
                    }
                    Thread.yield();
                }
                // Timing precision is the 45-second sleep, so every limit is effectively rounded
                // up to a whole cycle.
                System.gc();
                //don't consume all the CPU time.
                Thread.sleep(45000);
            } catch (Exception ex) {
                // An exception from any action is printed and the loop goes on; the timers after
                // it in this cycle are neither checked nor aged.
                ex.printStackTrace();
            }
        }
    }

    // Shows the license expiration alert with the remaining days
    private void showLicenseExpiryAlert() {
        String licenseExpiryText = "";
        // serverPollHours is used as the day count in the text; 0 gives the last-day wording.
        if (SyncTask.serverPollHours == 0) {
            licenseExpiryText = "Your SmartMail Premium License is about to expire.\n\n"
                    + " This is your last day to continue using your Premium version.\n\n"
                    + " To get a new license click \"Subscribe\".";
        } else {
            String daysText = SyncTask.serverPollHours + "";
            licenseExpiryText = "Your SmartMail Premium License is about to expire.\n\n"
                    + " You only have " + daysText + " day(s) to continue using your Premium version.\n\n"
                    + " To get a new license click \"Subscribe\". ";
        }
        // The invite offer is added only when invites are enabled and at least one account exists.
        if (PushEmail.inviteFriendsEnabled && PushEmail.accounts.size() > 0) {
            licenseExpiryText += "\n\n To get 30 extra days for License click \"Invite Friends\"";
        }

        // A new alert is built, registered in object2flag under "remainingDaysAlert", given the
        // subscription menu and shown, unless it is already on screen.
        if (PushEmail.display.getCurrent() != expirationAlert) {
            expirationAlert = new Alert("License Expiration ",
                    licenseExpiryText, null, AlertType.NOTICE, Resources.alertStyle);
            expirationAlert.setListener(PushEmail.pushEmail);
            PushEmail.object2flag.put(expirationAlert, "remainingDaysAlert");
            MenuCommands.buildSubscriptionMenu(expirationAlert, PushEmail.oviStore);
            PushEmail.display.setCurrent((DisplayableView) expirationAlert);
        } else {
            expirationAlert.setText(licenseExpiryText);
        }
    }


    private void checkTimeouts() {
        TimerEntry timer;
        synchronized (timeouts) {
            for (int i = 0; i < timeouts.size(); i++) {
                timer = (TimerEntry) timeouts.elementAt(i);
                timer.setElapsed(timer.getElapsed() + 45000);
                // An expired PNG or INI entry starts the disconnect timer; an expired entry with
                // another name only triggers the clearing below.
                if (timer.getElapsed() >= timer.getSoftLimit()) { //time to check
                    if (timer.getName().equals("PNG")) {
                        PushEmail.globalTask.startTimer(disconnectTimerKey, 0, 0); //disconnect immediately
                    } else if (timer.getName().equals("INI")) {
                        PushEmail.globalTask.startTimer(disconnectTimerKey, 0, 0); //disconnect immediately
                        PushEmail.connectionStatus = 0;
                        PushEmail.mainForm.refreshScreen();
                        if (PushEmail.APP_ID == 0)
                            PushEmail.setConnectionAlert(false);
                    }
                    // Every queued timeout is dropped, including unexpired ones, and with the list
                    // empty the loop ends.
                    timeouts.removeAllElements();
                }
            }
        }
    }

    public void clearTimeouts() {
        synchronized (timeouts) {
            timeouts.removeAllElements();
        }
    }

    private void requestConnect() {
        connectRequested = true;
        // The timer is reset once it connects or finds the connection already up; after a failure
        // the connect timer stays active and retries on later cycles.
        boolean connected = ServerConnection.connectIfAllowed();
        if (connected || ServerConnection.isConnected()){
            //resets the timer
            resetTimer(connectTimerKey);
        }
    }

    /**
     * Resetting deactivates the disconnect timer, so each startTimer call leads to one disconnect.
     */
    private void requestDisconnect() {
        disconnectRequested = true;
        ServerConnection.stopConnection();
        resetTimer(disconnectTimerKey);
        disconnectRequested = false;
    }

    private void deleteOldMails() {
        for (int i = 0; i < PushEmail.accounts.size(); i++) {
            Account act = (Account) PushEmail.accounts.elementAt(i);
            NamedList folder = (NamedList) act.getFolders().elementAt(Account.INBOX);
            Vector msgVector = folder.getItems();
            synchronized (msgVector) {
                int maxMsg = 20; // 20 msgs from each account;
                int count = 0;
                int subLinkIndex;
                // Walks from the last index downward over at most 20 entries and never below index
                // 5, so the first five are never pruned; with 30 entries indices 29 to 10 are
                // checked, with 12 entries indices 11 to 5.
                for (int j = msgVector.size() - 1; j >= 5 && count < maxMsg; j--, count++) {
                    subLinkIndex = j; // 5 sub mails in main mail id view.
                    MailMessage mail = (MailMessage) folder.getItems().elementAt(subLinkIndex);
                    // Mail older than the keepMailsForXDays limit is removed; a timestamp of -1 is
                    // never removed.
                    if (mail.getTimestamp() < PushEmail.calculateDateLimitInMillis(PushEmail.keepMailsForXDays) &&
                            ( mail.getTimestamp() != -1) ) {
                        // Mail in the inbox currently on screen goes through the main form;
                        // otherwise it is removed from the account and the new-mail indicator
                        // refreshed for unflagged mail.
                        if (PushEmail.selectedAccountIndex == i && PushEmail.selectedFolderIndex == Account.INBOX) {
                            PushEmail.mainForm.removeMessage(mail);                         
                        } else {
                            act.removeMessage(mail,0,false);
                            if (!mail.isFlagged()) {
                                PushEmail.mainForm.setNewMailIndicator(PushEmail.mainForm.hasNewMail());
                            }
                        }
                    }
                    mail = null;
                    Thread.yield();
                }
                subLinkIndex=0;
                count=0;
                maxMsg=0;
            }
        }
        if (PushEmail.mainForm.mailList != null) {
            int focusedIndex = PushEmail.mainForm.mailList.getFocusedIndex();
            // Refreshes the screen and title only when focus is at index 0 and accounts exist,
            // restoring focus to 0 afterwards.
            if (focusedIndex == 0 && PushEmail.accounts.size() > 0) {
                synchronized (PushEmail.mainForm) {
                    PushEmail.mainForm.refreshScreen();
                    PushEmail.mainForm.updateTitle();
                    PushEmail.mainForm.mailList.setFocusedIndex(focusedIndex);
                }
            }
        }
    }

    private void sendPing() {
        if (PushEmail.socketStatus != 0) {
            RequestQueue.sendPing();
        }
    }

    public boolean isTimerActive(String key) {
        return ((TimerEntry) timerTable.get(key)).isActive();
    }
}
