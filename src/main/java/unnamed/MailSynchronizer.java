/*
 * Runs the device side of mail synchronization against pushEmail.server, plus the account
 * management requests. syncAccounts drives a pass: when pendingMailIds holds ids it only retries
 * their server status calls, otherwise for each active account it calls fetchNewMails,
 * sendOutgoingMails, syncMailIds and then deleteMailsOnServer, stopping at the first step that
 * returns 0. These helpers share newMailCount, the count of stored mails not yet announced, and
 * report failures through PushEmail.synchTask. The five account methods retry a server request,
 * parse its space-separated reply and return a Vector of code and message strings.
 */
package unnamed;

import java.util.Vector;

import org.torsatix.main.PushEmail;
import org.torsatix.model.MailNotFoundException;
import org.torsatix.model.MailPackage;

/**
 * All fields and methods are static, so every caller shares one set of state; the methods also
 * read and write PushEmail's static fields directly rather than taking them as parameters.
 */
public class MailSynchronizer {

    /**
     * Mails stored by fetchNewMails and not yet announced. It is cleared wherever notifyNewMail is
     * called here: at the end of a sync pass, or inside a failing step once the sync task's
     * failure count passes SyncTask.maxFailures.
     */
    private static int newMailCount = 0;
    /**
     * 30000 ms is 30 seconds. Public and not final, so other code may change it at run time.
     */
    public static int retryDelayMillis = 30000;
    /**
     * 5 * 60000 ms is 300000 ms, that is 5 minutes. Public and not final, like the retry delay.
     */
    public static int syncIntervalMillis = 5 * 60000;
    // Mail ids whose status could not be updated on the server yet
    static Vector pendingMailIds;

    static {
        // Created once when the class loads, so queued ids outlive a single sync pass. Entries are
        // Integer ids added at the tail by fetchNewMails and removed from the head by
        // syncAccounts, keeping first-in first-out order.
        pendingMailIds = new Vector();
    }

    /**
     * Returns false only when a step for some account reports 0, which also skips every later
     * account. A -1 from fetchNewMails marks that account with status -1 and moves on without
     * failing the pass. When pendingMailIds is not empty, the pass only drains that queue and
     * returns true without visiting any account. The alert, connection status, screen refresh and
     * garbage collection at the end run in every case.
     */
    public static boolean syncAccounts(PushEmail pushEmail) { // Synchronizing accounts
        boolean syncSuccessful = true;
        // Collects the addresses of accounts the server reported as gone, so they can be listed
        // together in one confirmation alert after the loop.
        Vector vs = new Vector();
        Vector accounts = PushEmail.accounts;
        // Holds the result of the latest step of the latest account visited; the new-mail
        // notification after the loop reads it, so only the last processed account decides whether
        // the notification fires.
        int nAccountResponse = 0; // Account response
        // Taken before the loop, so accounts appended to PushEmail.accounts during the pass are
        // not visited until the next pass.
        int nAccounts = accounts.size(); // Number of accounts

        // Resetting the received mails counter
        if ((PushEmail.defaultNewMailAlert == 0)
                || (PushEmail.defaultNewMailAlert == 3)) {
            // With alert setting 0 or 3 the counter is kept while the received-mails alert is the
            // current screen, so mails keep adding up under a visible alert; with any other
            // setting it is cleared at the start of every pass.
            if ((PushEmail.totalMailsReceived > 0) // Only while the received mails alert is not shown
                    && ((PushEmailHelper.receivedAlert == null)
                    || (PushEmail.display.getCurrent() != PushEmailHelper.receivedAlert))) {
                PushEmail.totalMailsReceived = 0;
            }
        } else {
            PushEmail.totalMailsReceived = 0;
        }
        // Queued ids are retried with status 1, the same value fetchNewMails used when the call
        // first failed and the id was queued.
        if (pendingMailIds.size() > 0) {	// Retrying the pending mails first
            boolean newMails = false;

            // The head is removed only after its call succeeds, and the loop stops at the first id
            // that still fails after three attempts, so that id and all later ones keep their
            // order for the next pass.
            while (pendingMailIds.size() > 0) {
                newMails = deleteMailsOnServerWithRetry(((Integer) pendingMailIds
                        .elementAt(0)).intValue(), pushEmail, 1);
                if (newMails) {
                    pendingMailIds.removeElementAt(0);
                } else {
                    break;
                }

            }
            // newMails is true here only if the last call succeeded, which means the queue was
            // emptied. The account walk was skipped in this pass, so a sync is flagged as pending.
            if (newMails) {
                PushEmail.synchTask.setSyncPending(true);
            }

        } else {
            for (int i = 0; i < nAccounts; i++) {
                // Only status 1, enabled, sync-enabled accounts run the steps below; the rest fall
                // straight through to the sync task reset at the end of the iteration.
                Account activeAccount = (Account) accounts.elementAt(i);
                int idAccount = activeAccount.getId();

                // Syncronizing if active
                if ((activeAccount.getStatus() == 1) && activeAccount.isEnabled()
                        && activeAccount.isSyncEnabled()) {
                    // Receiving new mails
                    nAccountResponse = fetchNewMails(i, Integer.toString(idAccount),
                            pushEmail);
                    // fetchNewMails returns -1 only when the server package carried both
                    // validAccount -1 and mail id -1. Status -1 keeps the account out of later
                    // walks, because only status 1 is synced.
                    if (nAccountResponse == -1) // Account has been disabled
                    {
                        activeAccount.setStatus(-1);
                        vs.addElement(activeAccount.getAddress());
                        // Cleared so that, if this is the last account, the notification check
                        // after the loop does not fire on a stale value; the continue also skips
                        // the sync task reset below for this account.
                        nAccountResponse = 0;
                        continue;

                    } else if (nAccountResponse == 0) // There is no connection
                    {
                        // The break leaves the sync task's pending flag and failure count as
                        // fetchNewMails set them, because the reset at the end of the iteration is
                        // skipped.
                        syncSuccessful = false;
                        break;
                    } else {
                        // Sending outgoing mails
                        int numOutgoingMails = ((NamedList) ((Account) accounts
                                .elementAt(i)).getFolders().elementAt(Account.OUTBOX))
                                .getItems().size();
                        // With an empty outbox nAccountResponse keeps the 1 returned by
                        // fetchNewMails, so the connection check below passes without a send.
                        if (numOutgoingMails != 0) {
                            // Returns 0 only when a send throws something other than
                            // MailNotFoundException; an empty server reply or a missing mail still
                            // yields 1.
                            nAccountResponse = sendOutgoingMails(pushEmail, i);
                        }
                        if (nAccountResponse == 0) {
                            syncSuccessful = false;
                            break;

                        } else {
                            // Handles at most 50 server ids per call; any it did not reach are
                            // left for a later call.
                            nAccountResponse = syncMailIds(i, Integer.toString(idAccount),
                                    pushEmail);

                            // Deleting mails
                            if (nAccountResponse == 0) {
                                syncSuccessful = false;
                                break;
                            } else {
                                int numMailsToDelete = ((NamedList) ((Account) accounts
                                        .elementAt(i)).getFolders().elementAt(Account.DELETED))
                                        .getItems().size();
                                // When deleted-mail sync is on, the unread run at the head of the
                                // DELETED folder is sent to the server. Otherwise every mail there
                                // is marked read, and deleteMailsOnServer stops at the first read
                                // mail, so those mails are not sent later even if the setting is
                                // switched on.
                                if ((numMailsToDelete != 0) && PushEmail.booleanSynchronizeDeletedOnPhone) {
                                    nAccountResponse = deleteMailsOnServer(pushEmail, i);
                                    // A failure here does not break at once; it leaves
                                    // nAccountResponse at 0, which the check just below turns into
                                    // a break.
                                    if (nAccountResponse == 0) {
                                        syncSuccessful = false;
                                    }
                                } else if (numMailsToDelete != 0) {
                                    for (int idMail = 0; idMail < numMailsToDelete; ++idMail) {
                                        ((MailMessage) ((NamedList) ((Account) accounts
                                                .elementAt(i)).getFolders().elementAt(Account.DELETED))
                                                .getItems().elementAt(idMail)).setRead(true);
                                    }
                                }
                            }

                            // Every failing step leaves nAccountResponse at 0, so this single
                            // check covers the delete step as well as the earlier ones.
                            if (nAccountResponse == 0) {
                                break;
                            }
                        }
                    }
                }
                // Reached only for accounts that were skipped as inactive or that finished every
                // step. It clears the sync task's failure count, pending, in-progress and elapsed
                // state and the manual sync flag. An account that hit break or continue leaves
                // that state as the failing step set it.
                PushEmail.synchTask.resetFailureCount();
                PushEmail.synchTask.setSyncPending(false);
                PushEmail.synchTask.setSyncInProgress(false);
                PushEmail.synchTask.setElapsed(0);
                PushEmail.manualSyncronization = false;
            }
        }
        // Example: two accounts, the first stores 3 mails and the second fails its fetch.
        // nAccountResponse ends at 0, so no notification is shown and the count of 3 is kept,
        // unless the failure count had passed maxFailures and the failing step already announced
        // it. In the pending-queue branch nAccountResponse stays 0, so no notification is shown
        // there either.
        if ((newMailCount > 0) && (nAccountResponse > 0)) {
            PushEmail.mainForm.notifyNewMail(newMailCount);
            newMailCount = 0;
        }

        // Joins the collected addresses with ", ", for example two addresses a and b give "a, b",
        // and embeds the result in the confirmation text.
        if (vs.size() > 0) {
            Alert alert;
            String inactiveAccountsMessage = "";
            for (int i = 0; i < vs.size(); i++) {
                if (i > 0) {
                    inactiveAccountsMessage = inactiveAccountsMessage + ", ";
                }
                inactiveAccountsMessage = inactiveAccountsMessage + vs.elementAt(i);
            }
            inactiveAccountsMessage = " The accounts  " + inactiveAccountsMessage + " have been registered in another device,\ntherefore will not synchronize in this device.\nDo you wish to reactivate them in the device?.";
            new Alert("", "", null, AlertType.CONFIRMATION);
            // The alert has yes and no commands, and PushEmail.pushEmail receives them as the
            // command listener.
            alert = new Alert(" Account desactivated in the device", inactiveAccountsMessage, null, AlertType.CONFIRMATION, Resources.questionIcon);
            alert.addCommand(MenuCommands.yesAltCommand);
            alert.addCommand(MenuCommands.noAltCommand);
            alert.setCommandListener(PushEmail.pushEmail);
            // Tags the alert in PushEmail.object2flag under "notActiveAccounts" before it is
            // shown, so the listener can look up which alert a command came from.
            PushEmail.object2flag.put(alert, "notActiveAccounts");
            PushEmail.display.setCurrent(alert);

        }
        // Copies PushEmail.socketStatus back into connectionStatus, replacing the value 2 that
        // setConnectionLost writes.
        restoreConnectionStatus();

        // The screen is refreshed after every pass, whether it succeeded or not, and even when
        // only the pending queue was drained.
        PushEmail.mainForm.refreshScreen();
        // Performing the garbage collector
        System.gc();

        // true in the pending-queue branch; otherwise false only when an account step reported 0.
        return syncSuccessful;
    }

    /**
     * Downloads the mails of one account one package at a time. It returns 1 when the account
     * answered as valid and the loop ended normally, 0 when a server call threw, a status call
     * failed, or the account was reported invalid, and -1 only for the validAccount -1 and mail id
     * -1 case. Mails stored before an early return stay stored and counted in newMailCount.
     */
    public static int fetchNewMails(int accountIndex, String idAccount, PushEmail pushEmail) {
        // Downloading new mails
        int nResponse = 0; // Response from the download
        int continueDownloading = 1; // Downloading next mail
        MailPackage nextMail = new MailPackage();

        // Each pass takes one mail. A stored mail sets continueDownloading from getType(), so
        // a server value other than 1 ends the loop.
        while ((continueDownloading == 1)) {
            // Receiving next mail to download
            try {
                // Each call asks for the next mail of this account, passing the device time offset
                // and application id; the server decides which mail comes next.
                nextMail = pushEmail.server.getNextMail(idAccount,
                        PushEmail.mobileRawOffset,
                        PushEmail.APP_ID);

            } catch (Throwable e) {
                // Any Throwable, not only an I/O error, counts as a lost connection: sync is
                // flagged pending and a failure is recorded before returning 0.
                PushEmail.synchTask.setSyncPending(true);
                PushEmail.synchTask.recordFailure();

                // Once failures exceed SyncTask.maxFailures, mails stored so far are announced
                // here, because a failing pass never reaches the notification at the end of
                // syncAccounts.
                if ((PushEmail.synchTask.getFailureCount() > SyncTask.maxFailures)
                        && (newMailCount > 0)) {
                    PushEmail.mainForm.notifyNewMail(newMailCount);
                    newMailCount = 0;
                }

                nResponse = 0; // Can't connect
                nextMail = null;
                return nResponse;

            }
            //Verifica si la cuenta está activa
            if (nextMail.getValidAccount() == 1) {

                // 1 is the result for a reachable, valid account; it stays 1 even when no mail is
                // found or storage runs out.
                nResponse = 1; // Connected
                if (nextMail.isFound()) {
                    // Obtaining mails
                    MailMessage mailDownloaded = new MailMessage(
                            nextMail.getMailId(),
                            nextMail.getFrom(),
                            nextMail.getTo(),
                            nextMail.getCc(),
                            nextMail.getBcc(),
                            nextMail.getSubject(),
                            nextMail.isRead(),
                            nextMail.getPriority(),
                            System.currentTimeMillis(),
                            nextMail.getCurrentPage(),
                            nextMail.getTotalPages(),
                            nextMail.getDateString().substring(0, nextMail.getDateString().indexOf("&*&")),
                            nextMail.getDateString().substring(nextMail.getDateString().indexOf("&*&") + 3),
                            nextMail.getAttachments());
                    // The package text is kept through setReplyTo. The date string passed to the
                    // constructor was split at the three-character marker "&*&", for example
                    // "X&*&Y" gives "X" and "Y" as the two date arguments.
                    mailDownloaded.setReplyTo(nextMail.getText());
                    // The package type drives the loop: only a value of 1 asks for another mail
                    // after this one.
                    continueDownloading = nextMail.getType();

                    // Checking if there is memory space
                    if (PushEmailHelper.hasStorageAbove(mailDownloaded.getByteSize())) {

                        // The status 0 call must succeed before the mail is stored. If all three
                        // attempts fail, nothing is stored, the pass is flagged pending with a
                        // failure recorded, and the whole fetch returns 0.
                        if (!deleteMailsOnServerWithRetry(nextMail.getMailId(), pushEmail,
                                0)) {
                            PushEmail.synchTask.setSyncPending(true);
                            PushEmail.synchTask.recordFailure();
                            return 0;
                        }
                        // Adding mail to list

                        if (PushEmail.mainForm.addMessage(mailDownloaded,
                                0, accountIndex)) {
                            // Rebuilds the list title only when an account exists to index with
                            // selectedAccountIndex.
                            String currentList = "";

                            if (PushEmail.accounts.size() > 0) {
                                currentList = ((NamedList) ((Account) PushEmail.accounts
                                        .elementAt(PushEmail.selectedAccountIndex))
                                        .getFolders()
                                        .elementAt(PushEmail.selectedFolderIndex))
                                        .getName();
                                // The title gains an unread count only while the selected
                                // account's inbox is on screen and it has unread mail; for example
                                // a folder named "X" with 4 unread gives "X(4)".
                                if ((((Account) PushEmail.accounts
                                        .elementAt(PushEmail.selectedAccountIndex))
                                        .getUnreadCount() > 0)
                                        && (PushEmail.selectedFolderIndex == Account.INBOX)) {
                                    PushEmail.mainForm.setTitle(currentList
                                            + "("
                                            + ((Account) PushEmail.accounts
                                            .elementAt(PushEmail.selectedAccountIndex))
                                            .getUnreadCount() + ")");
                                }
                            }
                            // Only mails that addMessage accepted are counted toward the next
                            // notification.
                            newMailCount++;
                        } // Not enough memory
                        else {

                            // addMessage refused the mail, so a second status call with status 1
                            // is made. If it fails after three attempts, the id is queued in
                            // pendingMailIds so the next syncAccounts pass retries it before
                            // visiting any account, and the fetch returns 0.
                            if (!deleteMailsOnServerWithRetry(nextMail.getMailId(), pushEmail,
                                    1)) {

                                pendingMailIds.addElement(new Integer(nextMail
                                        .getMailId()));
                                PushEmail.synchTask.setSyncPending(true);
                                PushEmail.synchTask.recordFailure();

                                return 0;
                            }
                            // The storage error is shown only after the status 1 call succeeded;
                            // the loop then stops even if the package type asked for more.
                            PushEmailHelper.showStorageError();

                            continueDownloading = 0;

                        }

                        // Status 5 in the package turns off sync for this account. The current
                        // mail has already been handled, and the loop ends only if getType()
                        // said so.
                        if (nextMail.getStatus() == 5) {
                            ((Account) PushEmail.accounts.elementAt(accountIndex))
                                    .setSyncEnabled(false);

                        }
                    } else {
                        // The storage check failed before any status call, so no status call is
                        // made for this mail and downloading stops.
                        continueDownloading = 0;
                        // When both free space and storage size report -1, the case is passed to
                        // handleStorageError as a full record store; any other result shows the
                        // generic storage error.
                        if ((PushEmailHelper.getFreeSpace() == -1)
                                && (PushEmailHelper.getStorageSize() == -1)) {
                            PushEmailHelper
                                    .handleStorageError(new Exception(
                                    "recordstorefullexception"));
                        } else {
                            PushEmailHelper.showStorageError();
                        }
                    }
                } else {
                    // No mail was found, which ends the loop with nResponse still 1.
                    continueDownloading = 0;
                }

            } else {

                // Reports the invalid account reply to the server log. A PushException from this
                // call is only printed, so logging never changes the result.
                try {
                    PushEmail.pushEmail.server.sendLog("J2ME+++Cuenta no activa en mailPackage, validAccount: " + nextMail.getValidAccount() + ", y obj_correo: " + nextMail.getMailId() + "obj_cuenta enviado: " + idAccount + ", obj_cuenta obtenido en el pack: " + nextMail.getAccountId() + "");
                } catch (PushException e1) {
                    e1.printStackTrace();
                }
                // Checking if the account no more exists on the server
                continueDownloading = 0;
                // Any invalid-account reply other than the -1 and -1 pair returns 0, which
                // syncAccounts treats as no connection and uses to stop the whole walk.
                nResponse = 0;
                if ((nextMail.getValidAccount() == -1) && (nextMail.getMailId() == -1)) {
                    nResponse = -1;
                }
                nextMail = null;
                return nResponse;
            }
            // Yield
            Thread.yield();
            continue;

        }
        // Returning what happened while downloading mails
        nextMail = null;
        // Indicating that the mails were received successfully
        return nResponse;
    }

    /**
     * Fills mailDownloaded with the rest of its body from downloadMail, passing the size hint as
     * the page argument and storing the returned current page back as the new hint.
     * MailNotFoundException is rethrown at once. Other failures are retried after a 5 s sleep; the
     * fourth failure shows an error alert and gives up. Returns true whenever it does not throw,
     * even after giving up.
     */
    public static boolean loadMailPackage(PushEmail pushEmail, MailMessage mailDownloaded, short folder) throws MailNotFoundException {
        MailPackage mailPackage = null;
        boolean continueDownloading = true;
        int numberOfTries = 0;
        // The text is cleared before the first attempt, so if every attempt fails the mail is left
        // with an empty text rather than the previous page.
        mailDownloaded.setReplyTo("");
        while (continueDownloading) {
            try {
                // Downloading the rest of the mail
                mailPackage = pushEmail.server.downloadMail(mailDownloaded
                        .getMessageId(), folder, mailDownloaded.getSizeHint());

                continueDownloading = false;
            } catch (org.torsatix.model.MailNotFoundException mailNotFoundException) {
                continueDownloading = false;
                numberOfTries = 0;
                System.gc();
                throw mailNotFoundException;
            } catch (Throwable e) {
                // If the number of tries to charge the mail 
                // was greater than 3, shows an error
                if (++numberOfTries > 3) {
                    Alert noPaginationAlert = new Alert(" Error",
                            " Could not process pagination.\n"
                            + "Please try again.",
                            null,
                            AlertType.ERROR, Resources.errorIcon);
                    PushEmail.display
                            .setCurrent(noPaginationAlert);
                    continueDownloading = false;
                } else {

                    // Goes to sleep
                    try {
                        Thread.sleep(5 * 1000);
                        // An interrupted sleep is ignored and the loop still retries, because
                        // continueDownloading is already true.
                        continueDownloading = true;
                    } catch (InterruptedException ie) {
                    }
                }
            }
            // Yield
            Thread.yield();
            continue;
        }
        // numberOfTries of 3 or less means a download succeeded; for example two failures then a
        // success leave it at 2, and the page text and page number are copied.
        if (numberOfTries <= 3) {
            mailDownloaded.setReplyTo(mailPackage.getText());
            mailDownloaded.setSizeHint(mailPackage.getCurrentPage());
        }
        folder = 0;
        mailPackage = null;
        pushEmail = null;
        System.gc();
        return true;
    }

    /**
     * One attempt at the server status call. It returns the server's boolean. A
     * MailNotFoundException shows the mail-not-found alert in mode 0 and returns false, and any
     * other Throwable returns false as well, so both count as failed attempts for the retry
     * wrapper.
     */
    private static boolean deleteMailsOnServerOnce(int mailId, PushEmail pushEmail, int status) {
        boolean mailDeleted = false;
        try {
            mailDeleted = pushEmail.server.deleteMail(mailId, status);
        } catch (MailNotFoundException ex) {

            PushEmail.pushEmail.showMailNotFoundErrorAlert(0, ex.getMailId());

        } catch (Throwable e) {

            mailDeleted = false;

        }

        return mailDeleted;
    }

    /**
     * accountID is used as an index into PushEmail.accounts when local mail is updated, while
     * idAccount is the server id string. Returns 0 when fetching ids or a status call fails, and 1
     * otherwise.
     */
    public static int syncMailIds(int accountID, String idAccount, PushEmail pushEmail) {

        int[] mailsId = new int[0];
        try {
            // Any Throwable from fetching the ids is treated as a lost connection, with the same
            // failure recording and late notification as in fetchNewMails.
            mailsId = pushEmail.server.getMailIds(idAccount);
            Thread.yield();
        } catch (Throwable e) {
            PushEmail.synchTask.setSyncPending(true);
            PushEmail.synchTask.recordFailure();

            if ((PushEmail.synchTask.getFailureCount() > SyncTask.maxFailures)
                    && (newMailCount > 0)) {
                PushEmail.mainForm.notifyNewMail(newMailCount);
                newMailCount = 0;
            }
            mailsId = null;
            return 0;
        }

        // Example: 120 ids from the server means only the first 50 are handled in this call.
        int moreMails = mailsId.length;
        if (moreMails > 50) {
            moreMails = 50;	// Limit the number of mails handled per pass
        }
        for (int idMail = 0; idMail < moreMails; idMail++) {
            // A failed status call stops the loop at once; ids before it have already been handled
            // and stay handled.
            if (!deleteMailsOnServerWithRetry(mailsId[idMail], pushEmail, 0)) {
                PushEmail.synchTask.setSyncPending(true);
                PushEmail.synchTask.recordFailure();
                mailsId = null;
                return 0;
            }
            if (PushEmail.booleanSynchronizeDeletedOnServer) {
                // The mail is looked for in folder 0 first, where it is removed. Only if it is not
                // found there is folder 3 searched, where it is marked read instead.
                if (!updateMailLocation(pushEmail, accountID, mailsId[idMail], 0)) {
                    updateMailLocation(pushEmail, accountID, mailsId[idMail], 3);
                }
            }
            // The save task is flagged after each handled id, whether or not a local mail matched.
            PushEmail.pushEmail.saveTask.setSyncPending(true);
        }
        mailsId = null;
        return 1;
    }

    /**
     * Tries up to three times with a 2 s sleep between attempts, so a total failure costs about 4
     * s of sleep.
     */
    public static boolean deleteMailsOnServerWithRetry(int mailId, PushEmail pushEmail, int status) {
        boolean isComplete = false;
        int numberofAttempts = 0;

        while (!isComplete) {
            // Each attempt is a new server call; the loop ends either on the first success or on
            // the third failure.
            isComplete = deleteMailsOnServerOnce(mailId, pushEmail, status);
            Thread.yield();
            if (!isComplete) {
                numberofAttempts++;
                if (numberofAttempts >= 3) {
                    return false;
                } else {
                    try {
                        Thread.sleep(2 * 1000);
                    } catch (Exception e) {
                    }
                }
            }
        }
        // Reached only after a successful attempt, so this is true.
        return isComplete;
    }

    /**
     * Sends the mail at the head of the account's OUTBOX until the folder is empty. Each sent mail
     * gets the server reply stored in its cc and bcc fields and is added to folder 2. Returns 0
     * only when a send throws something other than MailNotFoundException. A missing mail or an
     * empty reply stops sending and still returns 1, leaving the rest of the outbox for a later
     * pass.
     */
    public static int sendOutgoingMails(PushEmail pushEmail, int accountIndex) {

        String response = "";
        MailMessage mail = null;
        // This is the folder's live item Vector, so the size check in the loop sees removals made
        // by removeMessage or removeMail.
        Vector vs = ((NamedList) ((Account) PushEmail.accounts
                .elementAt(accountIndex)).getFolders().elementAt(Account.OUTBOX))
                .getItems();
        Account account = (Account) PushEmail.accounts
                .elementAt(accountIndex);
        int nResponse = -1;
        // The loop relies on each sent mail leaving the head of this Vector through removeMessage
        // or removeMail; the empty-reply break and the return statements are its other exits.
        while (vs.size() != 0) {
            // The lock is held only while the head is read, not during the send.
            synchronized (vs) {
                mail = (MailMessage) vs.elementAt(0);
            }
            // Set timestamp to current date

            mail.setTimestamp(PushEmailHelper.applyTimezoneOffset(
                    System.currentTimeMillis(), true));

            // Strip the links section from the body
            nResponse = -1;
            // Everything from the marker "***&&Links&&***" on is cut from the stored text itself;
            // for example "Hi***&&Links&&***more" becomes "Hi".
            int index = mail.getReplyTo().indexOf("***&&Links&&***");
            if (index >= 0) {
                mail.setReplyTo(mail.getReplyTo().substring(0, index));

            }

            // The kind argument is 7 for archived mails and 4 otherwise. A fixed HTML footer is
            // appended only to the text sent in the package; the stored mail text does not get it.
            MailPackage mailPackage = new MailPackage(
                    account.getAddress(),
                    mail.isArchived() ? 7 : 4,
                    " ",
                    mail.getSubject(), " ", mail.getRecipient(),
                    mail.getSender(), mail.getBody(),
                    mail.getAttachmentName(),
                    mail.getReplyTo() + "\n\n<b>Sent from my mobile using Pocket Courier!</b> <a href='http://www.pocketcourier.example/'>http://www.pocketcourier.example/</a>",
                    false, mail.getPriority(), 255, false,
                    mail.getMessageId(), true,
                    PushEmail.mobileRawOffset,
                    mail.getSizeHint(), mail.getEncoding(), "", account.getId());

            // Only mails with a positive message id set the forward flag, and it takes the value
            // of isDeleted.
            if (mail.getMessageId() > 0) {
                mailPackage.setForward(mail.isDeleted());

            }

            if (mail.getAttachments().size() > 0) {
                mailPackage.setAttachments(mail.getAttachments());

            }

            try {
                response = pushEmail.server.sendMail(mailPackage);
            } catch (org.torsatix.model.MailNotFoundException mailNotFoundException) {
                // The alert uses mode 2. Returning 1 lets syncAccounts go on to the next step,
                // while the head mail stays in the outbox.
                PushEmail.pushEmail.showMailNotFoundErrorAlert(2, mailNotFoundException.getMailId());
                return 1;

            } catch (Throwable e) {

                PushEmail.synchTask.setSyncPending(true);
                PushEmail.synchTask.recordFailure();
                if ((PushEmail.synchTask.getFailureCount() > SyncTask.maxFailures)
                        && (newMailCount > 0)) {
                    PushEmail.mainForm.notifyNewMail(newMailCount);
                    newMailCount = 0;
                }
                mailPackage = null;
                return 0;	// couldn't send the mail
            }

            mailPackage = null;
            // An empty reply stops sending but still flags the save task and returns 1, so
            // syncAccounts treats it as success.
            if (response.equals("")) {
                break;

            }
            // The reply is split at "&*&": for example "p&*&l" stores "p" through setCc and "l"
            // through setBcc.
            String page = response.substring(0, response.indexOf("&*&"));
            String location = response.substring(response.indexOf("&*&") + 3);
            // Update the mail with the data returned by the server and move it
            mail.setCc(page);
            mail.setBcc(location);
            account.addMail(mail, 2);
            // If this account's SENT folder is on screen, the sent mail is also inserted into the
            // visible list.
            if ((PushEmail.selectedAccountIndex == accountIndex)
                    && (PushEmail.selectedFolderIndex == Account.SENT)) {
                PushEmail.mainForm.insertMessage(mail);
            }
            // With this account's OUTBOX on screen, removal goes through mainForm.removeMessage;
            // otherwise the mail is removed from folder 1 on the account directly.
            if ((PushEmail.selectedAccountIndex == accountIndex)
                    && (PushEmail.selectedFolderIndex == Account.OUTBOX)) {
                PushEmail.mainForm.removeMessage(mail);
            } else {
                account.removeMail(mail, 1);

            }
            // Yield
            Thread.yield();
            continue;
        }

        PushEmail.pushEmail.saveTask.setSyncPending(true);

        mail = null;
        account = null;
        vs = null;
        return 1;	// everything went right and continues to the next operation
    }

    /**
     * Collects the unread mails at the head of the account's DELETED folder, stopping at the first
     * read one, sends their ids in a single deleteMails call, and on success marks that same run
     * read. The read flag in this folder marks a mail as already handled. Returns 0 when the call
     * throws and 1 otherwise, including when nothing was unread.
     */
    public static int deleteMailsOnServer(PushEmail pushEmail, int accountIndex) {
        Vector vs = ((NamedList) ((Account) PushEmail.accounts
                .elementAt(accountIndex)).getFolders().elementAt(Account.DELETED))
                .getItems();
        // The Vector's lock is held across the network call, so other code that synchronizes on
        // this folder's items waits until the call ends.
        synchronized (vs) {
            Vector vs2 = new Vector();
            int nAux = 0;
            // Example: [unread A, unread B, read C, unread D] collects only A and B; D is not sent
            // until the mails ahead of it are handled.
            while (nAux < vs.size()) {
                MailMessage mail = (MailMessage) vs.elementAt(nAux);
                if (mail.isRead()) {
                    break;

                }
                vs2.addElement(mail);
                ++nAux;
            }
            if (vs2.size() > 0) {
                int[] mailIds = new int[vs2.size()];
                for (int i = 0; i < vs2.size(); ++i) {
                    mailIds[i] = ((MailMessage) vs2.elementAt(i)).getMessageId();

                }
                try {
                    pushEmail.server.deleteMails(mailIds);
                    // Marks the same head run read, stopping at the first mail that is already
                    // read.
                    for (nAux = 0; nAux < vs.size(); nAux++) {
                        MailMessage mail = (MailMessage) vs.elementAt(nAux);
                        if (!mail.isRead()) {
                            mail.setRead(true);

                        } else {
                            break;

                        }
                    }
                    Thread.yield();
                } catch (Throwable e) {
                    mailIds = null;

                    PushEmail.synchTask.setSyncPending(true);
                    PushEmail.synchTask.recordFailure();

                    if ((PushEmail.synchTask.getFailureCount() > SyncTask.maxFailures)
                            && (newMailCount > 0)) {
                        PushEmail.mainForm.notifyNewMail(newMailCount);
                        newMailCount = 0;
                    }
                    return 0;
                }
            }

        }
        PushEmail.pushEmail.saveTask.setSyncPending(true);
        return 1;
    }

    /**
     * On success the Vector holds "100", a message and the new account id, and a new Account with
     * status 1 is appended to PushEmail.accounts and registered with the server. Otherwise it
     * holds code and message pairs. An address already in PushEmail.accounts yields "600" with no
     * server call.
     */
    public static Vector createAccount(PushEmail pushEmail, String address, String password, boolean forceUpdate) {

        Vector vs = new Vector();
        String response = "";
        boolean requestFailed = false;
        boolean keepTrying = true;

        int numberOfTries = 0;
        // The duplicate check is an exact equals on the address string, so it is case-sensitive.
        for (int i = 0; i < PushEmail.accounts.size(); ++i) {
            if ((address.equals(((Account) PushEmail.accounts.elementAt(i)).getAddress()))) {
                keepTrying = false;
                vs.addElement("600");
                vs.addElement(" Account already Exists");
                break;

            }
        }
        // A connection failure at this level adds its code and message but leaves keepTrying
        // true, so the loop repeats and the Vector can gain several pairs.
        while (keepTrying) {
            // With too little storage a "606" pair is added and the loop ends; code 606 is also
            // used further down for a wrong-password reply, so only the message tells them apart.
            if (PushEmailHelper.hasEnoughStorage()) {
                try {
                    try {
                        // A throwing call is retried after 5 s. The fourth failure ends the loop,
                        // so at most four calls and 15 s of sleep. numberOfTries is shared with
                        // reply-parse failures, so both kinds of failure count toward the same
                        // limit.
                        response = pushEmail.server.createAccount(address, password,
                                Integer.toString(PushEmail.APP_ID), forceUpdate);
                    } catch (Throwable e) {
                        if (++numberOfTries > 3) {
                            requestFailed = true;
                            keepTrying = false;
                        } else {
                            sleepMillis(5 * 1000);
                            continue;
                        }
                    }
                    if (!requestFailed) {

                        String accountId = "";
                        String status = "";
                        String code = "";
                        String detail = "";
                        try {
                            // The reply layout is the id up to the first space, then a 3-character
                            // status, a separator, a 3-character code, a separator and detail
                            // text. For example "42 +OK 000 done" gives id "42", status "+OK",
                            // code "000" and detail "done".
                            int nAux = response.indexOf(" ");
                            accountId = response.substring(0, nAux);
                            status = response.substring(nAux + 1, nAux + 4);
                            code = response.substring(nAux + 5, nAux + 8);
                            detail = response.substring(nAux + 9);
                        } // Error in response structure
                        catch (Throwable e) {
                            // After the fourth failure the code is forced to "000" and execution
                            // falls through to the status check below with whatever fields had
                            // been parsed before the exception.
                            if (++numberOfTries > 3) {
                                code = "000";
                                detail = " Could not perform the operation, try again later.";
                                requestFailed = true;
                                keepTrying = false;
                            } else {
                                // continue goes back to the top of the loop, so a malformed reply
                                // costs a whole new server call, not just a new parse.
                                response = "";
                                requestFailed = false;
                                continue;
                            }
                        }
                        int nAux;
                        if (status.equals("+OK")) {
                            vs.addElement(Integer.toString(100));
                            vs.addElement(" Account created succesfully");
                            vs.addElement(accountId);
                            Account newAccount = new Account();
                            newAccount.setAddress(address);
                            // The id text is converted with Integer.parseInt; a
                            // NumberFormatException or a failing registerAccount lands in the
                            // outer catch, which adds a "607" pair.
                            newAccount.setId(Integer.parseInt(accountId));
                            newAccount.setStatus(1);
                            PushEmail.accounts.addElement(newAccount);
                            PushEmail.pushEmail.server.registerAccount(PushEmail.SID, newAccount.getId(), newAccount.getAddress());
                            PushEmail.pushEmail.saveTask.setSyncPending(true);
                            newAccount = null;
                        } else {
                            vs.addElement(code);
                            nAux = 0;
                            String message = "";
                            if (code.equals("601")) {
                                // Account error
                                message = " Account error";
                            } else if (code.equals("602")) {
                                // Wrong account or password
                                message = " Wrong account";
                            } else if (code.equals("603")) {
                                // User already exists
                                message = " Could not perform the operation, try again later.";
                                // A 603 reply gives "already exists" only when the address is now
                                // in PushEmail.accounts; otherwise it gives the generic try-again
                                // message.
                                for (nAux = 0; nAux < PushEmail.accounts.size(); ++nAux) {
                                    if (address.equals(((Account) PushEmail.accounts.elementAt(nAux)).getAddress())) {
                                        message = " Account already Exists";
                                        break;
                                    }
                                }
                            } else if (code.equals("605")) {
                                // Missing server information
                                message = " Please, complete server information " + "For more information click on the Help option of the Menu.";
                            } else if (code.equals("606")) {
                                // Incorrect password / account
                                message = " Wrong password, check it and  try again";
                            } else if (code.equals("604")) {
                                message = " Account already exists on other device, if you update it, it will stop working there.\nDo you wish to update it anyways?";
                            } else if (code.equals("700")) {
                                /* Could not perform the operation, try again later. */
                                message = " Could not perform the operation, try again later.";
                            } else if (code.equals("701")) {
                                /* Could not perform the operation, try again later. */
                                message = " Could not perform the operation, try again later.";
                            } else {
                                message = " Error creating account";
                            }
                            vs.addElement(message);
                        }

                        // The tries counter is reset and the loop ends after any parsed reply,
                        // whether it was a success or an error code.
                        numberOfTries = 0;
                        keepTrying = false;
                    } else {
                        // All four calls threw, so a single "000" pair is added; keepTrying is
                        // already false, so the loop ends.
                        requestFailed = false;
                        vs.addElement("000");
                        vs.addElement(" Could not perform the operation, try again later.");
                    }

                } catch (Throwable e) {
                    vs.addElement("607");
                    vs.addElement(" The connection has been interrupted unexpectedly, please check the device's connection and try again");
                }
            } else {
                vs.addElement("606");
                vs.addElement(" The operation has been interrupted. The device does not have enough memory.\nPlease free some space and try again.");
                keepTrying = false;
            }
        }
        return vs;
    }

    /**
     * On success the Vector holds "100", " Password changed" and the account id from the reply,
     * and the save task is flagged; no local Account is changed. Failures give a code and message
     * pair, with 600, 601, 602, 700 and 701 mapped and any other code falling back to the
     * unable-to-change message.
     */
    public static Vector changePassword(PushEmail pushEmail, String address, String currentPassword, String newPassword) {
        Vector vs = new Vector();
        String response = "";
        int numberOfTries = 0;
        boolean keepTrying = true;
        boolean requestFailed = false;
        while (keepTrying) {
            if (PushEmailHelper.hasEnoughStorage()) {
                try {
                    try {
                        // Same retry scheme as createAccount: at most four calls, 5 s apart,
                        // sharing numberOfTries with parse failures.
                        response = pushEmail.server.changePassword(address, currentPassword,
                                newPassword,
                                Integer.toString(PushEmail.APP_ID));
                    } catch (Throwable e) {
                        if (++numberOfTries > 3) {
                            requestFailed = true;
                            keepTrying = false;
                        } else {
                            sleepMillis(5 * 1000);
                            continue;
                        }
                    }
                    if (!requestFailed) {
                        String accountId = "";
                        String status = "";
                        String code = "";
                        String message = "";
                        try {
                            // Parses the same reply layout as createAccount.
                            int nAux = response.indexOf(" ");
                            accountId = response.substring(0, nAux);
                            status = response.substring(nAux + 1, nAux + 4);
                            code = response.substring(nAux + 5, nAux + 8);
                            message = response.substring(nAux + 9);
                        } catch (Throwable e) {
                            if (++numberOfTries > 3) {
                                code = "000";
                                message = " Could not perform the operation, try again later.";
                                requestFailed = true;
                                keepTrying = false;
                            } else {
                                response = "";
                                requestFailed = false;
                                continue;
                            }
                        }

                        if (status.equals("+OK")) {
                            vs.addElement(Integer.toString(100));
                            vs.addElement(" Password changed");
                            vs.addElement(accountId);
                            PushEmail.pushEmail.saveTask.setSyncPending(true);
                        } else {
                            vs.addElement(code);
                            message = "";
                            if (code.equals("600")) {
                                // Password not changed
                                message = " Unable to change password";
                            } else if (code.equals("602")) {
                                // Wrong account or password
                                message = " Wrong account or password";
                            } else if (code.equals("601")) {
                                // Verify account's data
                                message = " Check the account data";
                            } else if (code.equals("700")) {
                                /* Could not perform the operation, try again later. */
                                message = " Could not perform the operation, try again later.";
                            } else if (code.equals("701")) {
                                /* Could not perform the operation, try again later. */
                                message = " Could not perform the operation, try again later.";
                            } else {
                                message = " Unable to change password";
                            }
                            vs.addElement(message);
                        }
                        numberOfTries = 0;
                        keepTrying = false;
                    } else {
                        // Here a call that failed four times reports "607", where createAccount
                        // reports "000".
                        vs.addElement("607");
                        vs.addElement(" The connection has been interrupted unexpectedly, please check the device's connection and try again");
                    }
                } catch (Throwable e) {
                    vs.addElement("607");
                    vs.addElement(" The connection has been interrupted unexpectedly, please check the device's connection and try again");
                }
            } else {
                vs.addElement("606");
                vs.addElement(" The operation has been interrupted. The device does not have enough memory.\nPlease free some space and try again.");
                keepTrying = false;
            }
        }
        return vs;
    }

    /**
     * Sends the delete request with the same retry and parsing as the other account methods. On
     * success the Vector holds "100", " Account deleted" and the id, and the save task is flagged;
     * PushEmail.accounts itself is not changed here. Code 601 is reported as deleted on the
     * device.
     */
    public static Vector deleteAccount(PushEmail pushEmail, String address) {
        Vector vs = new Vector();
        String response = "";
        int numberOfTries = 0;

        // If needs to be executed
        boolean keepTrying = true;
        boolean requestFailed = false;

        // Deleting account while there are still iterations
        while (keepTrying) {
            // Validating if there is memory
            if (PushEmailHelper.hasEnoughStorage()) {
                try {
                    try {
                        response = pushEmail.server.deleteAccount(address, Integer.toString(PushEmail.APP_ID));
                    } // Trying to reconnect
                    catch (Throwable e) {
                        if (++numberOfTries > 3) {
                            requestFailed = true;
                            keepTrying = false;
                        } else {
                            try {
                                // Sleeps directly rather than through sleepMillis, so an interrupt
                                // ends the sleep early without printing anything.
                                Thread.sleep(5 * 1000);
                            } // Going to sleep
                            catch (InterruptedException ie) {
                            }
                            continue;
                        }
                    }
                    if (!requestFailed) {
                        String accountId = "";
                        String status = "";
                        String code = "";
                        String detail = "";
                        try {
                            // Same reply layout as in createAccount; the detail field is parsed
                            // but not used in the result.
                            int nAux = response.indexOf(" ");
                            accountId = response.substring(0, nAux);
                            status = response.substring(nAux + 1, nAux + 4);
                            code = response.substring(nAux + 5, nAux + 8);
                            detail = response.substring(nAux + 9);

                        } // Error in the response structure
                        catch (Throwable e) {
                            if (++numberOfTries > 3) {
                                code = "000";
                                detail = " Could not perform the operation, try again later.";
                                requestFailed = true;
                                keepTrying = false;
                            } else {
                                response = "";
                                requestFailed = false;
                                continue;
                            }
                        }
                        if (status.equals("+OK")) {
                            vs.addElement(Integer.toString(100));
                            vs.addElement(" Account deleted");
                            vs.addElement(accountId);
                            PushEmail.pushEmail.saveTask.setSyncPending(true);
                        } else {
                            vs.addElement(code);
                            String message = "";
                            if (code.equals("601")) {
                                // Account not found on server

                                message = " Account deleted on device";
                            } else if (code.equals("700")) {

                                /* Could not perform the operation, try again later. */
                                message = " Could not perform the operation, try again later.";
                            } else if (code.equals("701")) {

                                /* Could not perform the operation, try again later. */
                                message = " Could not perform the operation, try again later.";
                            } else {
                                // General Error

                                message = " Unable to delete the account";
                            }
                            vs.addElement(message);

                        }

                        numberOfTries = 0;
                        keepTrying = false;
                    } else {
                        vs.addElement("607");
                        vs.addElement(" The connection has been interrupted unexpectedly, please check the device's connection and try again");
                    }
                } catch (Throwable e) {
                    vs.addElement("607");
                    vs.addElement(" The connection has been interrupted unexpectedly, please check the device's connection and try again");
                }
            } else {
                vs.addElement("606");
                vs.addElement(" The operation has been interrupted. The device does not have enough memory.\nPlease free some space and try again.");
                keepTrying = false;
            }
        }
        return vs;
    }

    /**
     * Same flow as deleteAccount for a reactivate request. On success the Vector holds "100", a
     * message and the id, and the save task is flagged. Codes 600 and any unlisted code share the
     * same message. The thread yields at the end of every loop pass.
     */
    public static Vector reactivateAccount(PushEmail pushEmail, String address) {
        Vector vs = new Vector();
        String response = "";
        int numberOfTries = 0;

        // Reactivating the account
        boolean keepTrying = true;
        boolean requestFailed = false;

        // Reactivating the account while there are still iterations
        while (keepTrying) {
            // Validating if there is memory space
            if (PushEmailHelper.hasEnoughStorage()) {
                try {
                    try {
                        response = pushEmail.server.reactivateAccount(address, Integer.toString(PushEmail.APP_ID));
                    } // Trying to execute operation
                    catch (Throwable e) {
                        // Four failed calls end the loop, with 5 s sleeps between them; an
                        // interrupted sleep is ignored and the call is retried.
                        if (++numberOfTries > 3) // 3 tries
                        {
                            keepTrying = false;
                            requestFailed = true;
                        } else {
                            try {
                                Thread.sleep(5 * 1000);
                            } // Going to sleep 5 seconds
                            catch (InterruptedException ie) {
                            }
                            continue;
                        }
                    }
                    if (!requestFailed) {
                        String accountId = "";
                        String status = "";
                        String code = "";
                        String detail = "";
                        try {
                            int nAux = response.indexOf(" ");
                            accountId = response.substring(0, nAux);
                            status = response.substring(nAux + 1, nAux + 4);
                            code = response.substring(nAux + 5, nAux + 8);
                            detail = response.substring(nAux + 9);

                        } // Error in response structure
                        catch (Throwable e) {
                            if (++numberOfTries > 3) {
                                code = "000";
                                detail = " Could not perform the operation, try again later.";
                                requestFailed = true;
                                keepTrying = false;
                            } else {
                                response = "";
                                requestFailed = false;
                                continue;
                            }
                        }
                        if (status.equals("+OK")) {
                            vs.addElement(Integer.toString(100));
                            vs.addElement(" Account reactivated succesfully");
                            vs.addElement(accountId);
                            PushEmail.pushEmail.saveTask.setSyncPending(true);
                        } else {
                            vs.addElement(code);
                            String message = "";
                            if (code.equals("600")) {
                                message = " Unable to reactivate account, check the information and try again ";
                            } else if (code.equals("700")) {
                                /* Could not perform the operation, try again later. */
                                message = " Could not perform the operation, try again later.";
                            } else if (code.equals("701")) {
                                /* Could not perform the operation, try again later. */
                                message = " Could not perform the operation, try again later.";
                            } else {
                                message = " Unable to reactivate account, check the information and try again ";
                            }
                            vs.addElement(message);

                        }

                        numberOfTries = 0;
                        keepTrying = false;
                    } else {
                        vs.addElement("607");
                        vs.addElement(" The connection has been interrupted unexpectedly, please check the device's connection and try again");
                    }
                } catch (Throwable e) {
                    vs.addElement("607");
                    vs.addElement(" The connection has been interrupted unexpectedly, please check the device's connection and try again");
                }
            } else {
                vs.addElement("606");
                vs.addElement(" The operation has been interrupted. The device does not have enough memory.\nPlease free some space and try again.");
                keepTrying = false;
            }

            Thread.yield();
        }

        // Returning response vector
        pushEmail = null;
        return vs;
    }

    /**
     * Works like createAccount but sends explicit incoming and outgoing server names, ports and
     * security values. Unlike createAccount it does not check PushEmail.accounts for the address
     * first, so the duplicate case is only detected through a 603 reply. Code 605 is reported as
     * an account creation error here.
     */
    public static Vector createAccountWithSettings(PushEmail pushEmail, String address, String password, String incomingServer, String outgoingServer, int incomingPort, int outgoingPort, int incomingSecurity, int outgoingSecurity) {

        String response = "";
        Vector vs = new Vector();
        boolean requestFailed = false;
        int numberOfTries = 0;
        boolean keepTrying = true;
        while (keepTrying) {

            if (PushEmailHelper.hasEnoughStorage()) {
                try {
                    try {
                        // Same retry rule as the other account methods: at most four calls, 5 s
                        // apart, sharing the tries counter with parse failures.
                        response = pushEmail.server.createAccountWithSettings(address,
                                password,
                                Integer.toString(PushEmail.APP_ID),
                                incomingServer,
                                outgoingServer,
                                incomingPort, outgoingPort, incomingSecurity, outgoingSecurity);
                    } catch (Throwable e) {
                        if (++numberOfTries > 3) {
                            requestFailed = true;
                            keepTrying = false;
                        } else {
                            sleepMillis(5 * 1000);
                            continue;
                        }
                    }
                    if (!requestFailed) {
                        String accountId = "";
                        String status = "";
                        String code = "";
                        String detail = "";
                        try {
                            int nAux = response.indexOf(" ");
                            accountId = response.substring(0, nAux);
                            status = response.substring(nAux + 1, nAux + 4);
                            code = response.substring(nAux + 5, nAux + 8);
                            detail = response.substring(nAux + 9);
                        } catch (Throwable e) {
                            if (++numberOfTries > 3) {
                                code = "000";
                                detail = " Could not perform the operation, try again later.";
                                requestFailed = true;
                                keepTrying = false;
                            } else {
                                response = "";
                                requestFailed = false;
                                continue;
                            }
                        }
                        if (status.equals("+OK")) {
                            vs.addElement(Integer.toString(100));
                            vs.addElement(" Account created succesfully");
                            vs.addElement(accountId);
                            Account newAccount = new Account();
                            newAccount.setAddress(address);
                            newAccount.setStatus(1);
                            // The new account is built and registered as in createAccount, with
                            // the id taken from the reply.
                            newAccount.setId(Integer.parseInt(accountId));
                            PushEmail.accounts.addElement(newAccount);
                            PushEmail.pushEmail.server.registerAccount(PushEmail.SID, newAccount.getId(), newAccount.getAddress());
                            PushEmail.pushEmail.saveTask.setSyncPending(true);
                            newAccount = null;

                        } else {

                            vs.addElement(code);
                            String message = "";
                            if (code.equals("601")) {
                                message = " Account error";
                            } else if (code.equals("602")) {
                                message = " Wrong account";
                            } else if (code.equals("603")) {
                                message = " Could not perform the operation, try again later.";
                                for (int nAux = 0; nAux < PushEmail.accounts.size(); ++nAux) {
                                    if (address.equals(((Account) PushEmail.accounts.elementAt(nAux)).getAddress())) {
                                        message = " Account already Exists";
                                        break;
                                    }
                                }
                            } else if (code.equals("605")) {
                                message = " Error creating account";
                            } else if (code.equals("606")) {
                                message = " Wrong password, check it and  try again";
                            } else if (code.equals("700")) {
                                // Could not perform the operation, try again later.
                                message = " Could not perform the operation, try again later.";
                            } else if (code.equals("701")) {
                                // Could not perform the operation, try again later.
                                message = " Could not perform the operation, try again later.";
                            } else {
                                message = " Error creating account";

                            }
                            vs.addElement(message);
                        }
                        numberOfTries = 0;

                        keepTrying = false;
                    } else {
                        // Four failed calls report "607" here, not the "000" used by
                        // createAccount.
                        vs.addElement("607");
                        vs.addElement(" The connection has been interrupted unexpectedly, please check the device's connection and try again");
                    }
                } catch (Throwable e) {
                    vs.addElement("607");
                    vs.addElement(" The connection has been interrupted unexpectedly, please check the device's connection and try again");
                }

            } else {
                vs.addElement("606");
                vs.addElement(" The operation has been interrupted. The device does not have enough memory.\nPlease free some space and try again.");
                keepTrying = false;

            }

        }

        pushEmail = null;
        return vs;
    }

    /**
     * Looks in one folder of the account for the first mail with the given id. In folder 3 the
     * mail is only marked read. Elsewhere it is removed through mainForm when that folder of this
     * account is on screen, or through account.deleteMail otherwise. Returns whether a match was
     * found, which syncMailIds uses to decide whether to try folder 3.
     */
    private static boolean updateMailLocation(PushEmail pushEmail, int accountIndex, int mailId, int folder) {

        Vector vs = null;
        Account account = (Account) PushEmail.accounts.elementAt(accountIndex);
        vs = ((NamedList) ((Account) PushEmail.accounts.elementAt(accountIndex)).getFolders().elementAt(folder)).getItems();
        boolean found = false;
        // The folder's item Vector stays locked for the whole search and update.
        synchronized (vs) {
            int idMail = 0;

            while (idMail < vs.size()) {
                MailMessage mail = (MailMessage) vs.elementAt(idMail);
                if (mail.getMessageId() == mailId) {
                    found = true;
                    mail = (MailMessage) vs.elementAt(idMail);
                    if (folder == 3) {
                        mail.setRead(true);
                    } else if ((accountIndex == PushEmail.selectedAccountIndex)
                            && (folder == PushEmail.selectedFolderIndex)) {
                        PushEmail.mainForm.removeMessage(mail);
                    } else {
                        account.deleteMail(mail, folder, false);

                    }
                    break;
                }

                ++idMail;
            }

        }
        account = null;
        vs = null;
        return found;
    }

    /**
     * An interrupt prints its stack trace and ends the sleep early; the wait is not resumed.
     */
    public static void sleepMillis(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }

    }

    /**
     * Sets connectionStatus to 2, which restoreConnectionStatus overwrites at the end of each sync
     * pass.
     */
    public static synchronized void setConnectionLost() {
        PushEmail.connectionStatus = 2;

    }

    /**
     * Both connection status setters are static synchronized, so they lock the class and never run
     * at the same time.
     */
    public static synchronized void restoreConnectionStatus() {
        PushEmail.connectionStatus = PushEmail.socketStatus;

    }

    /**
     * Reads the shared counter without locking.
     */
    public static int getNewMailCount() {
        return newMailCount;
    }

    /**
     * Lets other code set or clear the count that the next notification in this class will
     * announce.
     */
    public static void setNewMailCount(int newMails) {
        newMailCount = newMails;

    }

}
