/*
 * Runs the background thread that decides when to synchronize mail and then performs the sync call
 * against the server. The loop wakes about every 30 seconds and adds the time it slept to
 * elapsedSinceSync; once that reaches syncIntervalMs, a sync is attempted. A sync happens only
 * inside the configured time window; outside it, the thread sets up a disconnect and sleeps until
 * the next window start. synchronize checks the version with the server, parses licence and quota
 * fields from the reply, then runs MailSynchronizer.syncAccounts. Other classes steer the loop
 * through the pending, wake, suspended and in-progress flags.
 */
package unnamed;

import java.util.Calendar;

import org.torsatix.main.PushEmail;

public class SyncTask extends Thread {
    long startTime = 0;
    long endTime = 0;
    /**
     * Counts only the time slept, not the time spent syncing, and is compared with syncIntervalMs
     * to decide when a sync is due.
     */
    long elapsedSinceSync = 0;
    /**
     * Target length of one loop turn; time spent working in a turn is subtracted from it.
     */
    long defaultDelay = 30000;
    long lastDuration = 0;
    private long syncIntervalMs;
    long sleepTime = 0;
    private int failureCount = 0;
    private boolean syncPending = false;
    private boolean wakeRequested = false;
    private boolean retryDelayOnError = false;
    private boolean running = false;
    private boolean syncInProgress = false;
    private boolean shortInterval = false;
    private boolean suspended = false;
    /**
     * The loop stops trying to sync only after more than this many failures, so with 2 the third
     * failure is the one that stops it.
     */
    public static int maxFailures = 2;
    /**
     * Start and end of a 24-hour window, set on the first quota-carrying reply and moved forward
     * once it has passed.
     */
    private long windowStart = 0;
    private long windowEnd = 0;
    private int dailyQuota = 0;
    /**
     * Stays -1 until a reply supplies a value; -1 or lower resets the remaining-days timer and
     * does not restart it.
     */
    public static int serverPollHours = -1;
    private int dailySyncCount = 0;
    private boolean quotaAvailable = false;

    public SyncTask() {
        this.syncIntervalMs = PushEmail.calculateMiliSeconds();
        this.syncPending = true;
    }

    /**
     * Exceptions are printed and the loop continues; only stopRunning ends it. res keeps its last
     * value through turns that make no sync attempt.
     */
    public void run() {
        this.running = true;
        SaveTask.setRefreshEnabled(true);
        boolean res = true;
        while (this.running) {
            try {
                this.startTime = System.currentTimeMillis();
                // Once enough sleep has built up, any in-progress mark is cleared so that the
                // attempt below can run.
                if (this.elapsedSinceSync >= this.syncIntervalMs) {
                    this.syncPending = true;
                    this.syncInProgress = false;
                }
                if (this.syncPending && !this.syncInProgress) {
                    // Set after too many failures: the interval becomes 300000 ms (five minutes)
                    // and the elapsed count starts again from zero.
                    if (this.shortInterval) {
                        this.syncIntervalMs = 300000L;
                        this.syncInProgress = true;
                        this.elapsedSinceSync = 0L;
                    }
                    if (getFailureCount() <= maxFailures) {
                        // No attempt is made while connectionStatus is 3.
                        if (PushEmail.connectionStatus != 3) {
                            res = disconnectAndWait();
                        }
                    } else {
                        this.syncPending = false;
                        this.elapsedSinceSync = 0L;
                        PushEmail.manualSyncronization = false;
                        res = false;
                    }
                }
                this.endTime = System.currentTimeMillis();
                // On success, the next sleep fills out the 30-second turn: a 4000 ms sync leaves
                // 26000 ms. The interval is also read again from settings.
                if (res) {
                    this.lastDuration = this.endTime - this.startTime;
                    this.sleepTime = this.defaultDelay - this.lastDuration;
                    this.syncInProgress = false;
                    this.syncIntervalMs = PushEmail.calculateMiliSeconds();
                    this.shortInterval = false;
                } else if (getFailureCount() > maxFailures || isSyncInProgress()) {
                    // After too many failures, the count is reset and the short five-minute
                    // interval is armed for the next try.
                    resetFailureCount();
                    this.syncInProgress = true;
                    this.shortInterval = true;
                    this.sleepTime = this.defaultDelay;
                } else {
                    this.sleepTime = this.defaultDelay;
                }
                // A wake request or a turn that has already used up 30 seconds skips the sleep; in
                // that case elapsedSinceSync does not grow.
                if (!this.wakeRequested && this.sleepTime > 0) {
                    try {
                        Thread.sleep(this.sleepTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    this.elapsedSinceSync += this.sleepTime;
                } else if (this.wakeRequested) {
                    // The wake request is used up here and turns into a pending sync, which is
                    // handled at the top of the next turn.
                    this.wakeRequested = false;
                    this.syncPending = true;
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Clears the pending flag before either branch, so a sync that fails is retried only when
     * synchronize sets it again. Outside the window, this restores the connection status, starts
     * the disconnect timer, schedules the next connection and blocks this thread until the window
     * start; that branch always returns true.
     */
    private boolean disconnectAndWait() {
        boolean result = true;
        this.syncPending = false;
        if (PushEmailHelper.isWithinSyncWindow()) {
            result = syncWithServerDeletes();
        } else {
            MailSynchronizer.restoreConnectionStatus();
            PushEmail.mainForm.refreshScreen();
            PushEmail.manualDisconnection = true;
            PushEmail.globalTask.startTimer(TimeoutMonitor.disconnectTimerKey, 0L, 0L);
            PushEmail.scheduleNextConnection();
            try {
                Thread.sleep(millisUntilNextSync());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns false when the reply is empty or an exception is thrown. A reply with status 0 or 2
     * shows an update prompt and leaves the result true without syncing.
     */
    public boolean synchronize() {
        boolean result = true;
        String licenseDaysRemaining = "";
        try {
            if (!PushEmail.manualSyncronization) {
                MailSynchronizer.setConnectionLost();
                PushEmail.mainForm.refreshScreen();
            }
            String version = PushEmail.pushEmail.server.checkVersion(PushEmail.APP_VERSION, PushEmail.APP_ID, PushEmail.serial, true, PushEmail.pushEmail.licenseInfo.isBuildChanged(PushEmail.jadBuildId));
            // Fields are split at single spaces: for "1 abc 5 30 0", code 1, "abc" is skipped,
            // dailyQuota 5, serverPollHours 30, and the last field "0" makes inviteFriendsEnabled
            // true. Without that last field, the flag is left as it was.
            if (!version.equals("")) {
                // reply starts with a status code followed by space-separated fields
                int comando = version.indexOf(" ");
                int code = Integer.parseInt(version.substring(0, comando));
                if (code != 0 && code != 2) {
                    String mensagem = version.substring(comando + 1);
                    int pos = mensagem.indexOf(" ");
                    String parametros = mensagem.substring(0, pos);
                    String numdownloads = mensagem.substring(pos + 1).trim();
                    int pos2 = numdownloads.indexOf(" ");
                    this.dailyQuota = Integer.parseInt(numdownloads.substring(0, pos2));
                    String daysRemaining = numdownloads.substring(pos2 + 1);
                    if (daysRemaining.indexOf(" ") != -1) {
                        serverPollHours = Integer.parseInt(daysRemaining.substring(0, daysRemaining.indexOf(" ")));
                        PushEmail.inviteFriendsEnabled = daysRemaining.substring(daysRemaining.indexOf(" ") + 1).equals("0");
                    } else {
                        serverPollHours = Integer.parseInt(daysRemaining);
                    }
                    if (serverPollHours <= -1 || PushEmail.oviStore) {
                        PushEmail.globalTask.resetTimer(TimeoutMonitor.remainingDaysKey);
                    } else {
                        // Starts the remaining-days timer with a period of 3600000 ms (one hour).
                        PushEmail.globalTask.startTimer(TimeoutMonitor.remainingDaysKey, 0L, 3600000L);
                    }
                    // A positive quota marks the licence as not full and lowers the new-mail alert
                    // settings 1 and 2 to 3 and the visual alert 1 to 0; a zero or negative quota
                    // marks it full.
                    if (this.dailyQuota > 0) {
                        PushEmail.pushEmail.licenseInfo.setFullVersion(false);
                        PushEmailHelper.saveSettings();
                        PushEmail.mainForm.refreshScreen();
                        if (PushEmail.defaultNewMailAlert == 1 || PushEmail.defaultNewMailAlert == 2) {
                            PushEmail.defaultNewMailAlert = 3;
                        }
                        if (PushEmail.defaultVisualAlert == 1) {
                            PushEmail.defaultVisualAlert = 0;
                        }
                    } else {
                        PushEmail.pushEmail.licenseInfo.setFullVersion(true);
                        PushEmailHelper.saveSettings();
                        PushEmail.mainForm.refreshScreen();
                    }
                    // Both ends being zero means no window exists yet, so the first 24-hour window
                    // starts now.
                    if (this.windowStart == 0 && this.windowEnd == 0) {
                        this.windowStart = System.currentTimeMillis();
                        this.windowEnd = this.windowStart + 86400000;
                    }
                    if (System.currentTimeMillis() > this.windowEnd) {
                        resetDailyWindow();
                    }
                    // A quota of 0 or less always leaves quotaAvailable false.
                    if (this.dailySyncCount < this.dailyQuota) {
                        this.quotaAvailable = true;
                    } else {
                        this.quotaAvailable = false;
                    }
                    if (PushEmail.pushEmail.licenseInfo.isBuildChanged(PushEmail.jadBuildId)) {
                        PushEmail.pushEmail.licenseInfo.saveBuildId(PushEmail.jadBuildId);
                        PushEmailHelper.saveSettings();
                    }
                    // With an interval of 0 and the socket down, the connect timer is started
                    // unless the user disconnected by hand.
                    if (PushEmail.synchInterval == 0 && PushEmail.socketStatus == 0 && !PushEmail.manualDisconnection) {
                        PushEmail.globalTask.startTimer(TimeoutMonitor.connectTimerKey, 0L, 0L);
                    }
                    result = MailSynchronizer.syncAccounts(PushEmail.pushEmail);
                } else {
                    // Code 0 shows the update prompt with type 2; code 2 also marks the licence
                    // expired and saves that, then prompts with type 4.
                    String mensagem = version.substring(comando + 1);
                    PushEmail.UPDATE_APP_SYN_BOOL = true;
                    PushEmail.inviteFriendsEnabled = PushEmail.pushEmail.server.isInviteFriendsEnabled(PushEmail.APP_ID);
                    if (code == 2) {
                        PushEmail.pushEmail.licenseInfo.setFullVersion(false);
                        PushEmail.expired = true;
                        PushEmailHelper.saveSettings();
                        PushEmail.pushEmail.showUpdate(mensagem, 4, 0, "updateAppSyn");
                    } else {
                        PushEmail.pushEmail.showUpdate(mensagem, 2, 0, "updateAppSyn");
                    }
                }
            } else {
                // An empty reply counts as a failed sync, but no failure is recorded.
                result = false;
            }
        } catch (Throwable t) {
            // Reports the failure through PushEmail.synchTask rather than this, marking a sync
            // pending again and adding to the failure count. Once that count passes maxFailures,
            // any new mail already counted is announced and the counter is zeroed.
            MailSynchronizer.restoreConnectionStatus();
            result = false;
            t.printStackTrace();
            PushEmail.mainForm.refreshScreen();
            PushEmail.synchTask.setSyncPending(true);
            PushEmail.synchTask.recordFailure();
            if (PushEmail.synchTask.getFailureCount() > maxFailures && MailSynchronizer.getNewMailCount() > 0) {
                PushEmail.mainForm.notifyNewMail(MailSynchronizer.getNewMailCount());
                MailSynchronizer.setNewMailCount(0);
            }
            if (this.retryDelayOnError) {
                try {
                    Thread.sleep(10000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Finds the next sync start on an enabled weekday and returns the milliseconds from now until
     * then. For a start of 08:30 at 07:10 on an enabled day, no day is added and the result is
     * about 4800000. When today is disabled and getNextSynchDay returns 0, the result is 0.
     */
    public long millisUntilNextSync() {
        int synchInt;
        boolean enf = false;
        int addDays = 0;
        Calendar currentTime = Calendar.getInstance();
        // daysOfWeek is indexed from 0, so Sunday, which Calendar numbers 1, is index 0.
        if (!PushEmail.daysOfWeek[currentTime.get(Calendar.DAY_OF_WEEK) - 1]) {
            addDays = PushEmail.getNextSynchDay(currentTime, false);
            if (addDays != 0) {
                enf = true;
            }
        } else if (currentTime.get(Calendar.HOUR_OF_DAY) > PushEmail.synchHourStart) {
            // Today's start hour has already passed, so the target moves to the next sync day.
            addDays = PushEmail.getNextSynchDay(currentTime, false);
            enf = true;
        } else if (currentTime.get(Calendar.HOUR_OF_DAY) != PushEmail.synchHourStart || currentTime.get(Calendar.MINUTE) <= PushEmail.synchMinutesStart) {
            // Today is used when the current hour is before the start hour, or when it is the
            // start hour and the minute has not yet passed the start minute.
            enf = true;
        } else {
            // Same hour but past the start minute, so the next sync day is used.
            addDays = PushEmail.getNextSynchDay(currentTime, false);
            enf = true;
        }
        if (enf) {
            if (PushEmail.synchInterval == 5 || PushEmail.synchInterval == 0) {
                synchInt = 300000;
            } else if (PushEmail.synchInterval == 15) {
                synchInt = 900000;
            } else if (PushEmail.synchInterval == 30) {
                synchInt = 1800000;
            } else {
                synchInt = PushEmail.synchInterval * 3600 * 1000;
            }
            // The target keeps the seconds of the current time; only the day, hour and minute are
            // replaced.
            Calendar hourStart = PushEmailHelper.addDaysToCalendar(currentTime, addDays);
            hourStart.set(Calendar.HOUR_OF_DAY, PushEmail.synchHourStart);
            hourStart.set(Calendar.MINUTE, PushEmail.synchMinutesStart);
            long end = hourStart.getTime().getTime();
            return end - Calendar.getInstance().getTime().getTime();
        }
        return 0L;
    }

    public void stopRunning() {
        this.running = false;
    }

    public void setSyncPending(boolean pending) {
        this.syncPending = pending;
    }

    public void setWakeRequested(boolean wakeRequested) {
        this.wakeRequested = wakeRequested;
    }

    /**
     * Turns the int setting into its boolean flag (only 1 gives true), then does the same for
     * phone deletes through syncWithPhoneDeletes, which runs synchronize.
     */
    public boolean syncWithServerDeletes() {
        if (PushEmail.synchronizeDeletedOnServer == 1) {
            PushEmail.booleanSynchronizeDeletedOnServer = true;
        } else {
            PushEmail.booleanSynchronizeDeletedOnServer = false;
        }
        return syncWithPhoneDeletes();
    }

    /**
     * Only 1 sets the flag; any other value clears it before synchronize runs.
     */
    public boolean syncWithPhoneDeletes() {
        if (PushEmail.synchronizeDeletedOnPhone == 1) {
            PushEmail.booleanSynchronizeDeletedOnPhone = true;
        } else {
            PushEmail.booleanSynchronizeDeletedOnPhone = false;
        }
        return synchronize();
    }

    public void setSyncInterval(long interval) {
        this.syncIntervalMs = interval;
    }

    /**
     * Besides run, the error path in synchronize calls this; run's recovery path resets the count
     * to zero.
     */
    public void recordFailure() {
        this.failureCount++;
    }

    public void resetFailureCount() {
        this.failureCount = 0;
    }

    public int getFailureCount() {
        return this.failureCount;
    }

    public void setElapsed(long elapsed) {
        this.elapsedSinceSync = elapsed;
    }

    public boolean isSyncInProgress() {
        return this.syncInProgress;
    }

    public void setSyncInProgress(boolean syncInProgress) {
        this.syncInProgress = syncInProgress;
    }

    public boolean isSuspended() {
        return this.suspended;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public boolean isQuotaAvailable() {
        return this.quotaAvailable;
    }

    public int getDailyQuota() {
        return this.dailyQuota;
    }

    /**
     * Starts a new 24-hour window from now and zeroes the count that is compared with dailyQuota.
     */
    private void resetDailyWindow() {
        this.dailySyncCount = 0;
        this.windowStart = System.currentTimeMillis();
        this.windowEnd = this.windowStart + 86400000;
    }
}
