/*
 * Runs a thread loop that reads one line at a time from ServerConnection, parses it through
 * PushEmailHelper and dispatches on the command (INI, PNG, SYN, BYE, CHL) to a handler. Handlers
 * update static state on PushEmail, cancel pending command timeouts through PushEmail.globalTask
 * and reply through RequestQueue. stopReceiving only sets a flag, so the loop ends once the
 * current readMessage returns. Any Throwable ends the loop, sets AppLog.fatalError and starts the
 * disconnect timer.
 */
package unnamed;

import java.util.Calendar;

import org.torsatix.main.PushEmail;

public class PushReceiver extends Thread {
    /**
     * Volatile so that a stopReceiving call from another thread is seen by the loop in run.
     */
    private volatile boolean stopRequested = false;
    public static boolean finished = false;
    PushMessage currentMessage;
    String currentLine;
    private static String tempValue;
    /**
     * Last INI state from the server; kept while it is 2 or 3, otherwise reset to 0 once
     * handleInit finishes.
     */
    public static int initState;
    public static int updateProgress = 0;

    //monitoring...
    static int activeCount = 0;
    /**
     * Incremented in the constructor and decremented when run ends, so it counts receivers created
     * whose run has not finished.
     */
    static int instanceCount = 0;

    public PushReceiver() {
        super();

        instanceCount++;
    }

    public void run() {
        // Stays false for the whole read loop and is set true only after the loop exits.
        finished = false;
        try {
            currentLine = null;
            while (!stopRequested) {
                //get next message from server
                currentLine = ServerConnection.readMessage();

                if (!stopRequested && currentLine != null) { //if thread should be stopped, don't process data
                    currentMessage = PushEmailHelper.parseMessage(currentLine);
                    // A line that parses to null is dropped, and a command not listed below is
                    // ignored.
                    if (currentMessage != null) {
                        if (currentMessage.getCommand().equals("INI")) {
                            handleInit(currentMessage);
                        } else if (currentMessage.getCommand().equals("PNG")) {
                            handlePing(currentMessage);
                        } else if (currentMessage.getCommand().equals("SYN")) {
                            handleSync(currentMessage);
                        } else if (currentMessage.getCommand().equals("BYE")) {
                            handleBye(currentMessage);
                        } else if (currentMessage.getCommand().equals("CHL")) {
                            handleChallenge(currentMessage);
                        }
                        currentLine = null;
                    }
                }
                currentMessage = null;
                currentLine = null;
            }
        } catch (Throwable ex) {
            AppLog.fatalError = true;
            // Zero limits make the disconnect check in TimeoutMonitor.run pass on its next cycle.
            PushEmail.globalTask.startTimer(TimeoutMonitor.disconnectTimerKey, 0, 0); //disconnect
        } finally {
            instanceCount--;
        }
        finished = true;
    }

    public boolean stopReceiving() {
        stopRequested = true;
        return true;
    }

    /**
     * The first parameter is the state. State 2 shows the text in parameter 1 as an update screen;
     * state 3 shows parameter 2 with the progress parsed from parameter 1; any other state
     * finishes app initialization and clears downloadedAccounts.
     */
    public void handleInit(PushMessage msg) {
        PushReceiver.updateProgress = 0;
        PushEmail.received = true;
        // The command is "INI" here, so the pending INI timeout is cancelled and checkTimeouts
        // will not disconnect for it.
        PushEmail.globalTask.removeTimeout(msg.getCommand());
        tempValue = (String) msg.getParameters().elementAt(0);
        // A non-numeric parameter throws NumberFormatException, which run catches as fatal and
        // then disconnects.
        initState = Integer.parseInt(tempValue);
        
        TimeoutMonitor.initRetries = 0;
        
        if (initState == 2 || initState == 3) {
            if (initState == 2) {
            	PushEmail.started = false;
                PushEmail.UPDATE_APP_INI_BOOL = true;
                PushEmail.pushEmail.showUpdate((String) msg.getParameters().elementAt(1), 2, 0, "updateAppIni");
            } else if (initState == 3) {
                updateProgress = Integer.parseInt(((String) msg.getParameters().elementAt(1)));
                PushEmail.pushEmail.showUpdate((String) msg.getParameters().elementAt(2), 3, updateProgress, "updateAppIni");
            }                    	
                    	
        } else {
            PushEmail.finishInitApp();
        }
        
        tempValue = null;
        
        if (initState != 2 && initState != 3) {
        	initState = 0;
        	PushEmail.pushEmail.downloadedAccounts = false;
        }
    }

    /**
     * State 2 is taken as an answer to our ping and cancels the PNG timeout; state 1 is answered
     * with a pong of "2"; other states do nothing.
     */
    public void handlePing(PushMessage msg) {
        tempValue = (String) msg.getParameters().elementAt(0);
        int state = Integer.parseInt(tempValue);
        if (state == 2) {
            PushEmail.globalTask.removeTimeout(msg.getCommand());
        } else if (state == 1) {
            RequestQueue.sendPong("2");
        }
        tempValue = null;
        state = 0;
    }

    /**
     * Acts only on days flagged in daysOfWeek, indexed by DAY_OF_WEEK minus 1 so Sunday is index
     * 0. With synchTime 0 any time passes; otherwise the time must lie in the window with both
     * ends inclusive, e.g. start 8:30 and end 17:15 pass at 8:30 and 17:15 but not at 17:16.
     */
    public static void handleSync(PushMessage msg) {
        //check to see if synchPending
        Calendar today = Calendar.getInstance();
        if (!PushEmail.daysOfWeek[today.get(Calendar.DAY_OF_WEEK) - 1]) {
            return;
        } else {
            if (PushEmail.synchTime == 0 ||
                    ((today.get(Calendar.HOUR_OF_DAY) > PushEmail.synchHourStart || (today.get(Calendar.HOUR_OF_DAY) == PushEmail.synchHourStart && today.get(Calendar.MINUTE) >= PushEmail.synchMinutesStart)) && (today.get(Calendar.HOUR_OF_DAY) < PushEmail.synchHourEnd || (today.get(Calendar.HOUR_OF_DAY) == PushEmail.synchHourEnd && today.get(Calendar.MINUTE) <= PushEmail.synchMinutesEnd)))) {
                PushEmail.synchTask.setSyncPending(true);
                PushEmail.synchTask.setSyncInProgress(false);
                RequestQueue.sendSync("1");
            }
        }
    }

    /**
     * Parses the challenge as an int and sends it back through RequestQueue, first updating the
     * loading form's message.
     */
    public static void handleChallenge(PushMessage msg) {
        tempValue = (String) msg.getParameters().elementAt(0);
        int challenge = Integer.parseInt(tempValue);
        PushEmail.pushEmail.loadingForm.setMessage(" Verifying connection ...");
        RequestQueue.sendChallenge(challenge);
    }

    /**
     * With connectionStatus 3 the checkTimeOuts timer is reset, which also drops every queued
     * command timeout, and an alert is shown when APP_ID is 0; in any other status the disconnect
     * timer is started with zero limits.
     */
    public static void handleBye(PushMessage msg) {
        if (PushEmail.connectionStatus == 3) {
            PushEmail.globalTask.resetTimer("checkTimeOuts");

            if (PushEmail.APP_ID == 0)
                PushEmail.setConnectionAlert(true);
        } else {
            PushEmail.globalTask.startTimer(TimeoutMonitor.disconnectTimerKey, 0, 0); //disconnect
        }

    }

}
