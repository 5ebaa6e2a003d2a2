/*
 * Shows the mail rows of the selected account and folder, or of a search result, together with an
 * account selector, a new-mail icon and a connection animation, and turns menu commands into
 * changes on those messages. loadFolderState refills currentAccount, currentFolder and
 * currentMessages from PushEmail's shared selection before list operations, and each row of
 * mailList stays index-aligned with currentMessages. Commands reach commandAction and
 * itemStateChanged, which change messages through Account, rebuild the menu through updateCommands
 * or MenuCommands.buildMainMenu, and ask the save task to run. Static members hold the icons, one
 * connection sprite shared by every instance, and the dialog that the payment and invite server
 * flows share across threads through waitingForServer.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.torsatix.main.PushEmail;

/**
 * The class registers itself as its own item-state, command and focus-change listener at the end
 * of initializeView, so every event from its own items comes back to the methods below.
 */
public class MessageListScreen extends BaseForm implements CommandListener,
        FocusChangeListener, ItemStateListener {
    /**
     * One sprite for all instances, cut into 14x14 frames from connectionStatusImage; changing its
     * frame sequence in refreshScreen or updateConnectionAnimation changes the animation on every
     * screen that shows connectionAnimation.
     */
    private static Sprite spinnerSprite;
    /**
     * Each non-search screen adds this same static item in updateConnectionAnimation;
     * restartAnimation replaces it with a new one.
     */
    private static AnimationItem connectionAnimation;
    private static Image connectionStatusImage;
    private static Image newAvailableImage;
    /**
     * createMessageItem uses the mailR icons for flagged messages and the mailNr icons for the
     * rest; the variants with "a" are chosen only for priority 1 with at least one attachment.
     */
    private static Image mailNr0Icon;
    private static Image mailNr1Icon;
    private static Image mailNr1aIcon;
    private static Image mailNr2Icon;
    private static Image mailR0Icon;
    private static Image mailR1Icon;
    private static Image mailR1aIcon;
    private static Image mailR2Icon;
    private static Image mailItemIcon;
    /**
     * Stays null on search screens and when no account exists, because updateNewMailIndicator is
     * then never called; setNewMailIndicator checks for that.
     */
    private ImageItem newAvailableItem;
    public ChoiceGroup accountList;
    public ChoiceGroup mailList;
    /**
     * Id returned by addNotice for the "no messages" notice, or -1 when no notice is on screen;
     * each path that adds rows removes the notice first and puts -1 back.
     */
    private int noticeId=-1;
    /**
     * Tag set just before an alert is shown; the Alert.dismissCommand branch of commandAction
     * reads it to choose the follow-up and then clears it.
     */
    private String pendingAction = "";
    /**
     * Static counter reset by deleteSelectedMessages and raised by moveToTrash for each message
     * that has to stay in the deleted folder; a nonzero value after the loop triggers the refusal
     * alert.
     */
    private static int undeletableCount;
    /**
     * Frame index sequences passed to spinnerSprite.setFrameSequence; each number indexes a 14x14
     * frame of connectionStatusImage.
     */
    private int[] idleFrames = new int[] { 0, 1 };
    private int[] connectedFrames = new int[] { 2, 3 };
    private int[] connectingFrames = new int[] { 1 };
    private int[] offlineFrames = new int[] { 4 };
    /**
     * When true the screen lists search results: no selector, icon or animation is built, account
     * and folder come from PushEmail's search fields, and account or folder choices are passed on
     * to the main form.
     */
    public boolean inSearch =false;
    /**
     * Set around calls that mark a row from code, so the itemStateChanged that may follow does not
     * open the message; itemStateChanged consumes it by setting it back to false.
     */
    private static boolean ignoreSelection;
    /**
     * Cached by loadFolderState and only as fresh as its last call, so methods reload it before
     * they read these three fields.
     */
    private Account currentAccount;
    private NamedList currentFolder;
    public Vector currentMessages;
    
    static {
        // Icons must load before the sprite is built, because the Sprite constructor takes
        // connectionStatusImage.
        loadIcons();
        spinnerSprite = new Sprite(connectionStatusImage, 14, 14);
        // The animation style depends on whether any account exists at class load time, so
        // PushEmail.accounts has to be filled before this class is first used; restartAnimation
        // repeats the same choice later.
        if (PushEmail.accounts.size() == 0) {
            connectionAnimation = new AnimationItem(null, spinnerSprite, 300,
                    0, true, Resources.emptyAnimationStyle);
        } else {
            connectionAnimation = new AnimationItem(null, spinnerSprite, 300,
                    0, true);
        }
        connectionAnimation.setFrame(0);
        // The animation is registered with UpdateThread before a new thread is started, so the
        // thread has the item to drive from its first run.
        UpdateThread updateThread = new UpdateThread();
        UpdateThread.register(connectionAnimation);
        updateThread.start();
        undeletableCount=0;
        ignoreSelection=false;
        waitingForServer=false;
        licenseSerial="";
    }
    /**
     * Created by startPaymentFlow and startInvite, filled in by requestLicenseInfo and
     * showServerStats, and compared with the view in commandAction to tell dialog commands apart
     * from list commands.
     */
    static  Alert dialog;
    /**
     * Guard for the server flows: set when a request starts, cleared when it ends or when the
     * dialog is cancelled or dismissed, so only one request runs at a time.
     */
    static  boolean waitingForServer ;
    static String licenseSerial;

    public MessageListScreen(String title) {
        this(title, false);
    }

    public MessageListScreen(String title, boolean inSearch) {
        this(title, inSearch, Resources.formStyle);
    }

    /**
     * inSearch has to be stored before initializeView, which decides from it which items to build;
     * focus then starts at the first form item.
     */
    public MessageListScreen(String title, boolean inSearch, FormStyle style) {
        super(title, style);
        this.inSearch = inSearch;
        initializeView();
        this.setCurrentIndex(0);
    }

    /**
     * Items are added in a fixed order (selector, new-mail icon, animation, then the list), which
     * gives their order on the form; listeners are attached only after the items and the menu
     * exist.
     */
    private void initializeView() {
        if (!inSearch) {
            if (PushEmail.accounts.size() > 0) {
                buildAccountSelector();
                updateNewMailIndicator();
            }
            updateConnectionAnimation();
        }
        buildMailList();
        refreshState();
        this.setItemStateListener(this);
        this.setCommandListener(this);
        this.setFocusChangeListener(this);
    }

    /**
     * With no account, mailList stays null and only a notice is added, so later code that touches
     * mailList, such as updateTitle, must check for null first.
     */
    private void buildMailList() {
        if (PushEmail.accounts.size() > 0) {
            mailList = new ChoiceGroup("", 2, Resources.mailListStyle);
            refreshMessageItems();
            this.addItem(mailList);
        } else {
            String message = " You have no account registered. To register one go to Menu -> Create account";
            this.addNotice(message, Resources.noticeStyle);
        }
    }

    /**
     * Appends rows without clearing the group first, so callers start from an empty mailList (new
     * in buildMailList, or after deleteAll in updateTitle). Rows are appended in currentMessages
     * order, so row i shows element i, which the index lookups elsewhere depend on.
     */
    private synchronized void refreshMessageItems() {
        loadFolderState();
        if (noticeId != -1) {
            this.removeNotice(noticeId);
            noticeId = -1;
        }
        if (currentMessages.size() > 0) {
            for (int i = 0; i < this.currentMessages.size(); i++) {
                ChoiceElement item = createMessageItem((MailMessage) this.currentMessages
                        .elementAt(i));
                mailList.append(item);
            }
        } else {
            showEmptyMessage();
        }
    }

    /**
     * The icon and style come from the flagged state and the priority, and the attachment check
     * only matters for priority 1. For example an unflagged message of priority 1 with two
     * attachments gets mailNr1aIcon with unreadItemStyle; an unknown priority such as 7 falls to
     * mailR2Icon when flagged and to mailNr0Icon when not.
     */
    public ChoiceElement createMessageItem(MailMessage message) {
        ChoiceElement item = null;
        {
            String attachmentName = "";
            // Here the string only records whether the attachment list is non-empty; the name
            // shown on the row is read again in fillMessageItem.
            if (message.getAttachments().size() >= 1) {
                attachmentName = "a";
            }

            if (message.isFlagged()) {
                switch (message.getPriority()) {
                case 0:
                    item = new ChoiceElement(null, mailR0Icon,
                            2, Resources.readItemStyle);
                    break;
                case 1:
                    if (attachmentName.equals("a")) {
                        item = new ChoiceElement(null, mailR1aIcon,
                                2, Resources.readItemStyle);
                    } else {
                        item = new ChoiceElement(null, mailR1Icon,
                                2, Resources.readItemStyle);
                    }
                    break;
                case 2:
                    item = new ChoiceElement(null, mailR2Icon,
                            2, Resources.readItemStyle);
                    break;
                default:
                    item = new ChoiceElement(null, mailR2Icon,
                            2, Resources.readItemStyle);
                }
            } else {
                switch (message.getPriority()) {
                case 0:
                    item = new ChoiceElement(null, mailNr0Icon,
                            2, Resources.unreadItemStyle);
                    break;
                case 1:
                    if (attachmentName.equals("a")) {
                        item = new ChoiceElement(null, mailNr1aIcon,
                                2, Resources.unreadItemStyle);
                    } else {
                        item = new ChoiceElement(null, mailNr1Icon,
                                2, Resources.unreadItemStyle);
                    }
                    break;
                case 2:
                    item = new ChoiceElement(null, mailNr2Icon,
                            2, Resources.unreadItemStyle);
                    break;
                default:
                    item = new ChoiceElement(null, mailNr0Icon,
                            2, Resources.unreadItemStyle);
                }
            }
        }
        // Text is filled after the icon is chosen, so both the initial list and the row rebuilds
        // in setMessageRead and openMessage go through the same text rules.
        fillMessageItem(item, message);
        return item;
    }

    
    /**
     * Builds the row's main text from an optional bcc prefix plus a name taken from the subject or
     * the addresses, and puts getAttachmentName into the secondary text.
     */
    private void fillMessageItem(ChoiceElement item, MailMessage message) {
        String attachmentName = message.getAttachmentName();
        String fsubjectText = "";
        String head;
        String bcc = message.getBcc();
        // A non-blank bcc becomes a prefix in parentheses with two trailing spaces, for example
        // "x@y" gives " (x@y)  "; a null or blank bcc adds nothing.
        if (bcc != null && !bcc.trim().equals("")) {
            bcc = " (" + bcc + ")  ";
        } else {
            bcc = "";
        }

        // fsubjectText is still empty at this point, so head holds only the bcc prefix.
        head = fsubjectText + bcc;
        // In folders 1, 2 and 5, and in folder 3 when isSaved is true, rows show recipient, then
        // sender, then body, whichever is first non-empty. All other folders show the subject.
        if (PushEmail.selectedFolderIndex != Account.OUTBOX
                && PushEmail.selectedFolderIndex != Account.SENT
                && PushEmail.selectedFolderIndex != Account.DRAFT
                && (PushEmail.selectedFolderIndex != Account.DELETED || !message.isSaved())) {
            int openIndex = message.getSubject().indexOf("<");
            int closeIndex = message.getSubject().lastIndexOf('>');
            int atIndex = message.getSubject().indexOf('@');
            if (openIndex != -1 && closeIndex != -1
                    && atIndex != -1) {
                String s = null;
                if (atIndex < openIndex) {
                    s = message.getSubject().substring(0, openIndex);
                } else {
                    s = message.getSubject().substring(0, openIndex);
                    if (s.trim().equals("")) {
                        s = message.getSubject().substring(openIndex + 1,
                                closeIndex);
                    }
                }
                fsubjectText = head + s;
            } else {
                fsubjectText = head + message.getSubject();
            }
        } else {
            // The first non-empty of recipient, sender and body is shown; these getters are
            // compared with equals, so a null value would throw here.
            if (!message.getRecipient().equals("")) {
                fsubjectText = head + message.getRecipient();
            } else if (!message.getSender().equals("")) {
                fsubjectText = head + message.getSender();
            } else {
                fsubjectText = head + message.getBody();
            }
        }

        item.setText(fsubjectText);
        item.setSecondaryText(attachmentName);
    }

    /**
     * Stops at the first account with a positive unread count; with no accounts it returns false.
     */
    public boolean hasNewMail() {
        boolean isNewMailAvailable = false;
        for (int i = 0; i < PushEmail.accounts.size(); i++) {
            if (((Account) PushEmail.accounts.elementAt(i)).getUnreadCount() > 0) {
                isNewMailAvailable = true;
                break;
            }
        }
        return isNewMailAvailable;
    }

    /**
     * Status 2 or any value of 4 or more selects connectedFrames, 1 selects connectingFrames, 0
     * selects offlineFrames, and anything else (3 or a negative value) selects idleFrames. The
     * shared item is then added to this form, which happens once, from initializeView.
     */
    private void updateConnectionAnimation() {
        if ((PushEmail.connectionStatus >= 4)
                || (PushEmail.connectionStatus == 2)) {
            spinnerSprite.setFrameSequence(connectedFrames);
        } else if (PushEmail.connectionStatus == 1) {
            spinnerSprite.setFrameSequence(connectingFrames);
        } else if (PushEmail.connectionStatus == 0) {
            spinnerSprite.setFrameSequence(offlineFrames);
        } else {
            spinnerSprite.setFrameSequence(idleFrames);
        }
        addItem(connectionAnimation);
    }

    /**
     * Creates the icon item once and adds it to the form; later changes go through
     * setNewMailIndicator, which only swaps the image.
     */
    private void updateNewMailIndicator() {
        if (hasNewMail()) {
            newAvailableItem = new ImageItem(null, newAvailableImage,
                    16, "", 0);
        } else {
            newAvailableItem = new ImageItem(null, mailItemIcon,
                    16, "", 0);
        }
        this.addItem(newAvailableItem);
    }

    /**
     * Entries are appended in PushEmail.accounts order, so a selector index equals an account
     * index; loadFolderState relies on this when it reads accountList.getSelectedIndex().
     * PushEmail.selectedAccountIndex has to be a valid entry when this runs.
     */
    private void buildAccountSelector() {
        accountList = new ChoiceGroup("", 4, Resources.accountListStyle);
        for (int i = 0; i < PushEmail.accounts.size(); i++) {
            Account account = (Account) PushEmail.accounts.elementAt(i);
            accountList.append(account.getName(), null, Resources.accountItemStyle);
        }
        accountList.setSelectedIndex(PushEmail.selectedAccountIndex, true);
        this.addItem(accountList);
    }

    /**
     * On a search screen the choice is handed to the main form, which is then shown. Otherwise
     * work is done only when the index changes, so picking the current account again leaves rows
     * and menu untouched.
     */
    private void selectAccount(int accIndex) {
        if (inSearch) {
            PushEmail.mainForm.selectAccount(accIndex);
            PushEmail.display.show(PushEmail.mainForm);
        } else {
            if (PushEmail.selectedAccountIndex != accIndex) {
                PushEmail.selectedAccountIndex = accIndex;
                // The folder index is reset because the previous one referred to the old account's
                // folders, and updateTitle looks up the folder title with it.
                PushEmail.selectedFolderIndex = 0;
                accountList.setSelectedIndex(accIndex, true);
                // updateTitle also clears and reloads the rows for the new account, so it has to
                // run after both shared indices are set.
                updateTitle();
                synchronized (this) {
                    this.clearMenu();
                    MenuCommands.buildMainMenu(this);
                }
            }
        }
        System.gc();
    }

    /**
     * Same pattern as selectAccount: a search screen defers to the main form, and otherwise only a
     * real change of folder rebuilds the title, rows and menu.
     */
    private void selectFolder(int folderIndex) {
        if (inSearch) {
            PushEmail.mainForm.selectFolder(folderIndex);
            PushEmail.display.show(PushEmail.mainForm);
        } else {
            if (PushEmail.selectedFolderIndex != folderIndex) {
                PushEmail.selectedFolderIndex = folderIndex;
                updateTitle();
                synchronized (this) {
                    this.clearMenu();
                    MenuCommands.buildMainMenu(this);
                }
            }
        }
    }

    /**
     * True only when the focused row is among the selected flags; with no focus (-1) no index
     * matches, so the result is false.
     */
    private boolean isCurrentSelected() {
        boolean[] selectionFlags = new boolean[mailList.size()];
        mailList.getSelectedFlags(selectionFlags);
        boolean isSelected = false;
        for (int i = 0; i < selectionFlags.length; i++) {
            if(selectionFlags[i] && (i== mailList.getFocusedIndex())){
                isSelected = true;
                break;
            }
        }
        return isSelected;
    }

    /**
     * Computes the state the menu builder needs. allSelected is -1 for no selected rows, 1 when
     * every row is selected and 0 otherwise; firstMessage is -1 when focus is on the first row, 1
     * on the last row and 0 between. With 5 rows, 3 selected and focus on row 4, that gives 0 and
     * 1. A one-row list gives -1, because row 0 is tested first.
     */
    private synchronized void updateCommands() {
        loadFolderState();
        if (mailList.size() > 0) {
            // A search screen may have no focused row yet; focus is moved to row 0 through both
            // the setter and the public field, so the elementAt below gets a valid index.
            if ((mailList.getFocusedIndex() == -1) && inSearch) {
                mailList.setFocusedIndex(0);
                mailList.focusedIndex =0;
                this.clearMenu();
            }
            // The focused row index is used directly in currentMessages, which holds only while
            // rows and messages stay aligned.
            MailMessage message = (MailMessage) currentMessages
                    .elementAt(mailList.getFocusedIndex());
            boolean[] selectionFlags = new boolean[mailList.size()];
            int numSelected = mailList.getSelectedFlags(selectionFlags);
            int allSelected;
            if (numSelected == 0) {
                allSelected = -1;
            } else if (numSelected == mailList.size()) {
                allSelected = 1;
            } else {
                allSelected = 0;
            }
            int firstMessage;
            if (mailList.getFocusedIndex() == 0) {
                firstMessage = -1;
            } else if (mailList.getFocusedIndex() == this.currentMessages.size() - 1) {
                firstMessage = 1;
            } else {
                firstMessage = 0;
            }
            MenuCommands.buildMailListMenu(this, message.isFlagged(), message
                    .isSent(), inSearch, isCurrentSelected(), firstMessage,
                    allSelected);
        } else if (inSearch) {
            MenuCommands.buildFindMenu(this);
        }
    }

    /**
     * Unlike updateConnectionAnimation, only status 2 selects connectedFrames here; 3 and values
     * of 4 or more fall to idleFrames. The menu is then rebuilt for whichever item has focus.
     */
    public void refreshScreen() {
        if (!inSearch) {
            if (PushEmail.connectionStatus == 2) {
                spinnerSprite.setFrameSequence(connectedFrames);
            } else if (PushEmail.connectionStatus == 1) {
                spinnerSprite.setFrameSequence(connectingFrames);
            } else if (PushEmail.connectionStatus == 0) {
                spinnerSprite.setFrameSequence(offlineFrames);
            } else {
                spinnerSprite.setFrameSequence(idleFrames);
            }
            synchronized (this) {
                this.clearMenu();
                // The null test comes first so isEmpty is never called on a null vector; without
                // accounts, or with focus off the list, the main menu is shown.
                if (PushEmail.accounts == null
                        || PushEmail.accounts.isEmpty()
                        || PushEmail.accounts.size() == 0
                        || this.getCurrentItem() != mailList) {
                    MenuCommands.buildMainMenu(this);
                } else {
                    updateCommands();
                }
            }
        }
    }

    /**
     * Nothing happens when the state already matches, so the unread count is not
     * adjusted twice.
     */
    public synchronized void setMessageRead(int index, boolean read) {
        loadFolderState();
        MailMessage message = (MailMessage) currentMessages.elementAt(index);
        if (message.isFlagged() == read) {
            return;
        }
        // The row is deleted and re-created at the same index so its icon and style follow the new
        // flag, and row i still matches message i.
        message.setFlagged(read);
        mailList.delete(index);
        ChoiceElement item = createMessageItem(message);
        mailList.insert(index, item);
        // Unread counts are kept only for the INBOX folder, so flag changes in other folders leave
        // the count and the title alone.
        if (PushEmail.selectedFolderIndex == Account.INBOX) {
            if (message.isFlagged()) {
                currentAccount.decrementUnreadCount();
                // The main form title follows the count down, to the plain title at zero.
                Account shown = (Account) PushEmail.accounts.elementAt(PushEmail.selectedAccountIndex);
                // The main form title gets "(n)" while n is positive; for a title T and 2 unread
                // left it reads "T(2)".
                PushEmail.mainForm.setTitle(((NamedList) shown.getFolders().elementAt(Account.INBOX)).getTitle()
                        + (shown.getUnreadCount() > 0 ? "(" + shown.getUnreadCount() + ")" : ""));
            } else {
                // After an increment the count is at least 1, so the main form title gains the
                // "(n)" suffix when the selected account is the one shown.
                currentAccount.incrementUnreadCount();
                String folderTitle = "";
                if (PushEmail.accounts.size() > 0) {
                    folderTitle = ((NamedList) ((Account) PushEmail.accounts.elementAt(PushEmail.selectedAccountIndex)).getFolders()
                                    .elementAt(PushEmail.selectedFolderIndex))
                            .getTitle();

                    if (((Account) PushEmail.accounts
                            .elementAt(PushEmail.selectedAccountIndex))
                            .getUnreadCount() > 0
                            && PushEmail.selectedFolderIndex == Account.INBOX) {
                        PushEmail.mainForm
                                .setTitle(folderTitle
                                        + "("
                                        + ((Account) PushEmail.accounts
                                                .elementAt(PushEmail.selectedAccountIndex))
                                                .getUnreadCount() + ")");
                    }
                }
            }
            // Search screens have no new-mail icon, so only the list screen refreshes it from
            // every account's unread count.
            if (!inSearch) {
                setNewMailIndicator(hasNewMail());
            }
        }
    }

    /**
     * With nothing selected only the focused row changes; otherwise every selected row changes,
     * from the last to the first. Since each row is re-created, focus and selection marks are put
     * back afterwards from the values taken before the loop.
     */
    private void markSelected(boolean read) {
        boolean[] selectedMessages = new boolean[mailList.size()];
        int numSelected = mailList.getSelectedFlags(selectedMessages);
        int currIndex = mailList.getFocusedIndex();
        if (numSelected < 1) {
            setMessageRead(currIndex, read);
        } else {
            for (int i = selectedMessages.length - 1; i >= 0; --i) {
                if (selectedMessages[i])
                    setMessageRead(i, read);
            }
        }
        mailList.setFocusedIndex(currIndex);
        mailList.focusedIndex = currIndex;
        // The flag array was read before any row was re-created, so the same selection is shown
        // again after the changes.
        mailList.setSelectedFlags(selectedMessages);
        // The save task is started so the changed flags and counts get written out.
        PushEmail.pushEmail.saveTask.setRunning(true);
        refreshDisplay();
    }

    /**
     * Refuses to empty the deleted folder when PushEmail.synchronizeDeletedOnPhone is nonzero and
     * at least one message there is not isRead; then an info alert asks for a synchronization
     * first. An empty folder just shows this screen again.
     */
    public void emptyTrash() {
        Account account = (Account) PushEmail.accounts
                .elementAt(PushEmail.selectedAccountIndex);
        NamedList trashFolder = (NamedList) account.getFolders().elementAt(Account.DELETED);
        Vector deletedMails = trashFolder.getItems();
        boolean undeleted = false;
        // The folder's vector stays locked while it is checked and cleared, so code that locks the
        // same vector cannot change it in between.
        synchronized (deletedMails) {
            if (deletedMails.size() > 0) {
                for (int i = 0; i < deletedMails.size(); ++i) {
                    if (!((MailMessage) deletedMails.elementAt(i)).isRead()
                            && PushEmail.synchronizeDeletedOnPhone != 0) {
                        undeleted = true;
                    }
                }
                if (!undeleted) {
                    account.clearMails(3);
                    updateTitle();
                    refreshAfterChange();
                } else {
                    Alert dialog = new Alert(
                            " Delete mails",
                            " Unable to perform the operation. You have unsynchronized messages. "
                                    + "Synchronize and try again.", null,
                            AlertType.INFO, Resources.alertStyle);
                    dialog.addCommand(Alert.dismissCommand);
                    dialog.setCommandListener(this);
                    PushEmail.display.show(dialog);
                }
            } else {
                PushEmail.display.show(this);
            }
        }
        // Runs on every path, including a refused or empty folder.
        PushEmail.pushEmail.saveTask.setRunning(true);
    }

    /**
     * Sets the title and then rebuilds rows, focus and menu from scratch. The title is the search
     * folder name on a search screen; otherwise the selected folder's title, with "(n)" appended
     * in INBOX while n is positive, for example "T(3)" for 3 unread.
     */
    public synchronized void updateTitle() {
        String folderTitle;
        if (inSearch) {
            folderTitle = PushEmail.selectedFolderNameToSearch;
        } else {
            // With no account the current title is kept, because no folder exists to name.
            folderTitle = getTitle();
            if (PushEmail.accounts.size() > 0) {
                folderTitle = ((NamedList) ((Account) PushEmail.accounts
                        .elementAt(PushEmail.selectedAccountIndex)).getFolders()
                        .elementAt(PushEmail.selectedFolderIndex)).getTitle();
                if (((Account) PushEmail.accounts
                        .elementAt(PushEmail.selectedAccountIndex))
                        .getUnreadCount() > 0
                        && PushEmail.selectedFolderIndex == Account.INBOX) {
                    folderTitle = folderTitle
                            + "("
                            + ((Account) PushEmail.accounts
                                    .elementAt(PushEmail.selectedAccountIndex))
                                    .getUnreadCount() + ")";
                }
            }
        }
        setTitle(folderTitle);
        // With no account the form has no list (buildMailList), and the title stays.
        if (mailList != null) {
            // deleteAll comes before refreshMessageItems because that method only appends.
            mailList.deleteAll();
            refreshMessageItems();
        }
        this.setCurrentIndex(0);
        this.clearMenu();
        this.refreshState();
    }

    /**
     * Removes one message from both the row list and its folder. The row index is found through
     * indexOf before removeMail runs, while the message is still in currentMessages. On a search
     * screen the folder number comes from the folder title.
     */
    public synchronized void removeMessage(MailMessage message) {
        loadFolderState();
        int currentFolderIndex;
        if (inSearch) {
            currentFolderIndex = PushEmail.getFolderNumber(currentAccount,
                    currentFolder.getTitle());
        } else {
            currentFolderIndex = PushEmail.selectedFolderIndex;
        }
        int msgIndex = currentMessages.indexOf(message);
        mailList.delete(msgIndex);
        currentAccount.removeMail(message, currentFolderIndex);
        // The list screen shows the empty notice once the folder has no items; a search screen
        // runs the search again to decide whether any match is left.
        if ((currentFolder.getItems().size() == 0) && !inSearch) {
            noticeId = this.addNotice(" There are no messages in this folder", Resources.noticeStyle);
        } else if (inSearch
                && (PushEmailHelper
                        .searchMessages(
                                PushEmail.SearchStringPattern,
                                PushEmail.getAccountNumber(PushEmail.selectedAccountNameToSearch),
                                PushEmail.getFolderNumber(
                                        currentAccount,
                                        PushEmail.selectedFolderNameToSearch))
                        .size() == 0)) {
            noticeId = this.addNotice(" There are no messeges that match this search in the folder.", Resources.noticeStyle);
        }
        // A search screen hands control back to the main form after the removal.
        if (inSearch) {
            PushEmail.setMainForm();
        }
    }

    /**
     * Moves the message at the given row into folder 3 and takes it off the current folder, except
     * for messages that must stay in the deleted folder until synchronized; those only raise
     * undeletableCount.
     */
    private synchronized void moveToTrash(int index) {
        loadFolderState();
        int currentFolderIndex;
        if (inSearch) {
            currentFolderIndex = PushEmail.getFolderNumber(currentAccount,
                    currentFolder.getTitle());
        } else {
            currentFolderIndex = PushEmail.selectedFolderIndex;
        }
        MailMessage message = (MailMessage) currentMessages.elementAt(index);
        // The INBOX copy loses its saved flag and the SAVED copy its sent flag; saveMessage sets
        // that same sent flag when it copies a message into folder 4.
        if (currentFolderIndex == Account.INBOX) {
            message.setSaved(false);
        } else if (currentFolderIndex == Account.SAVED) {
            message.setSent(false);
        }
        // A copy goes into folder 3 only from another folder and only when no message with the
        // same id is there yet, so deleting twice does not duplicate it. hasMessageInFolder checks
        // the selected account.
        if ((currentFolderIndex != Account.DELETED)// diferent deletedMail folder
                && !hasMessageInFolder(message.getMessageId(), 3)) {
            currentAccount.addMail(message, 3);
        }
        // unsynchronized messages stay in the deleted mail folder
        if ((currentFolderIndex != Account.DELETED)
                || message.isRead() || PushEmail.synchronizeDeletedOnPhone == 0) {
            mailList.delete(index);
            currentAccount.removeMail(message, currentFolderIndex);
            if ((currentFolder.getItems().size() == 0) && !inSearch) {
                noticeId = this.addNotice(" There are no messages in this folder", Resources.noticeStyle);
            } else if (inSearch && mailList.size() == 0) {
                noticeId = this.addNotice(" There are no messeges that match this search in the folder.", Resources.noticeStyle);
            }
        } else {
            if ((currentFolderIndex == Account.DELETED) && !message.isRead()
                    && PushEmail.synchronizeDeletedOnPhone != 0) {
                undeletableCount++;
            }
        }
    }

    /**
     * Rows are processed from the highest index down because moveToTrash deletes rows. With rows 1
     * and 3 selected, row 3 goes first and row 1 keeps its index; going upward, old row 3 would
     * shift to 2 after row 1 was removed.
     */
    private synchronized void deleteSelectedMessages() {
        boolean[] selectedMessages = new boolean[mailList.size()];
        int numSelected = mailList.getSelectedFlags(selectedMessages);
        undeletableCount = 0;
        if (numSelected < 1) {
            moveToTrash(mailList.getFocusedIndex());
        } else {
            for (int i = selectedMessages.length - 1; i >= 0; --i) {
                if (selectedMessages[i])
                    moveToTrash(i);
            }
        }
        // If any message had to stay, one alert reports it and the dismiss is tagged for
        // commandAction; otherwise the screen refreshes.
        if (undeletableCount != 0) {
            Alert dialog = new Alert(
                    " Delete mails",
                    " Unable to perform the operation. You have unsynchronized messages. "
                            + "Synchronize and try again.", null,
                    AlertType.CONFIRMATION, Resources.alertStyle);
            dialog.addCommand(Alert.dismissCommand);
            dialog.setCommandListener(this);
            pendingAction = "notdeletedmailsbysynchfault";
            PushEmail.display.show(dialog);
        } else {
            refreshAfterChange();
            // When deleted-mail sync is 1, a sync is queued; without a live connection (status
            // other than 2) the same reconnect steps as the Synchronize command run first.
            if (PushEmail.synchronizeDeletedOnPhone == 1) {
                if (PushEmail.connectionStatus != 2) {
                    PushEmail.manualSyncronization = true;
                    MailSynchronizer.setConnectionLost();
                    PushEmail.mainForm.refreshScreen();
                }
                PushEmail.synchTask.setSyncPending(true);
            }
        }
    }

    /**
     * Focus goes back to the first form item before the menu is rebuilt, so refreshDisplay picks
     * the menu for that item.
     */
    private void refreshAfterChange() {
        this.setCurrentIndex(0);
        refreshDisplay();
    }

    /**
     * The list menu is built when the list has focus and the main menu otherwise; the screen is
     * then shown again, which also replaces any progress alert on display.
     */
    private void refreshDisplay() {
        synchronized (this) {
            this.clearMenu();
            if (this.getCurrentItem() == mailList) {
                this.clearMenu();
                updateCommands();
            } else {
                MenuCommands.buildMainMenu(this);
            }
        }
        PushEmail.display.show(this);
    }

    /**
     * No selected row and one selected row both give the singular question; more give the count,
     * for example 4 gives "these 4 selected messages". Yes and No come back to commandAction as
     * yesDelete and noDelete.
     */
    private void confirmDelete() {
        boolean[] selectedMessages = new boolean[mailList.size()];
        int selected = mailList.getSelectedFlags(selectedMessages);
        String selectedAmountStr = "";
        String msg;
        if (selected == 0) {
            msg = " Are you sure you want to delete this message?";
        } else if (selected == 1) {
            msg = " Are you sure you want to delete this message?";
        } else {
            selectedAmountStr = selected + "";
            msg = " Are you sure you want to delete these "
                    + selectedAmountStr + " selected messages?";
        }
        Alert dialog = new Alert(" Delete mails", msg, null, AlertType.CONFIRMATION,
                Resources.alertStyle);
        dialog.addCommand(MenuCommands.yesDelete);
        dialog.addCommand(MenuCommands.noDelete);
        dialog.setCommandListener(this);
        PushEmail.display.show(dialog);
    }

    /**
     * Returns false only when the storage check fails. A message already flagged by isSent counts
     * as saved without a second copy, so saving twice does not duplicate it in folder 4.
     */
    private boolean saveMessage(int index) {
        loadFolderState();
        MailMessage message = null;
        synchronized (currentMessages) {
            message = (MailMessage) currentMessages.elementAt(index);
        }
        if (PushEmailHelper.hasStorageAbove(message.getByteSize())) {
            if (!message.isSent()) {
                message.setSent(true);
                currentAccount.addMail(message, 4);
                SaveTask.setRefreshEnabled(true);
                PushEmail.pushEmail.saveTask.setRunning(true);
                return true;
            }
            return true;
        }
        return false;
    }

    private void saveSelectedMessages() {
        boolean[] selectedMessages = new boolean[mailList.size()];
        int selected = mailList.getSelectedFlags(selectedMessages);
        String docNumberStr = "";
        String msg = "";
        int notSaved = 0;
        // With nothing selected the focused row is saved and counted as one, so the result text
        // says 1.
        if (selected < 1) {
            selected = 1;
            if (!saveMessage(mailList.getFocusedIndex())) {
                notSaved++;
            }
        } else {
            for (int i = selectedMessages.length - 1; i >= 0; --i) {
                if (selectedMessages[i]) {
                    if (!saveMessage(i)) {
                        notSaved++;
                    }
                }
            }
        }
        if (notSaved != 0) {
            // no se pudieron salvar uno o varios correos
            docNumberStr = notSaved + "/" + selected;
            msg = " Unable to save " + docNumberStr
                    + " messages , check the devices' memory status and try again.";
        } else {
            docNumberStr = selected + "";
            msg = " " + docNumberStr + " messages have been successfully saved. ";
        }
        Alert dialog = new Alert(" Save messages", msg, null, AlertType.CONFIRMATION,
                Resources.alertStyle);
        dialog.addCommand(Alert.dismissCommand);
        dialog.setCommandListener(this);
        // This tag makes the dismiss branch of commandAction call refreshDisplay instead of only
        // showing the screen.
        pendingAction = "savemailsalert";
        PushEmail.display.show(dialog);
    }

    /**
     * Marks rows in the half-open range from min up to but not including sup; when min is not
     * below sup nothing changes, for example "select above" with focus on row 0 gives 0 to 0. The
     * menu is rebuilt afterwards to match the new selection.
     */
    private void setRangeSelected(int min, int sup, boolean selected) {
        for (int i = min; i < sup; ++i) {
            mailList.getItem(i).setSelected(selected);
        }
        synchronized (this) {
            this.clearMenu();
            this.updateCommands();
        }
    }

    /**
     * Commands from the shared server dialog are handled in the first branch; every other command
     * goes through the long chain and then through the label matching for accounts and folders
     * below it.
     */
    public void commandAction(AppCommand c, DisplayableView v ) {
       
        if(v ==  this.dialog ){
            if (c == MenuCommands.cancelDialogCommand ) {
                // Cancel and dismiss both clear waitingForServer so another server flow can start,
                // return to the main form and drop the shared dialog.
                this.waitingForServer =false;
                PushEmail.display.show( PushEmail.mainForm);
                dialog =null;
            }else if (c == MenuCommands.retryCommand) {
                startPaymentFlow();
            } else if (c == MenuCommands.continueItem) {
                // Continue only forgets the serial stored by requestLicenseInfo; the dialog itself
                // is not closed here.
                licenseSerial="";
            }else if (c == Alert.dismissCommand) {
                this.waitingForServer =false;
                PushEmail.display.show( PushEmail.mainForm);
                dialog =null;
            }else if (c == MenuCommands.retryAltCommand) {
                this.startInvite();
            }
        } else {
            if (c == MenuCommands.hideItem || c == MenuCommands.hideFolderItem) {
                // Hiding depends on PushEmailHelper's device check: one case shows no displayable,
                // the other pauses the application.
                if (PushEmailHelper.isNokiaDevice()) {
                    PushEmail.display.show(null);
                } else {
                    PushEmail.pushEmail.notifyPaused();
                }
            } else if (c == MenuCommands.exitCommand) { // NO
                PushEmail.setConfirmationAlert(true);
            } else if (c == MenuCommands.backSimpleCommand) { // CANCEL &  BACK
                PushEmail.mainForm.updateTitle();
                PushEmail.mainForm.setNewMailIndicator(PushEmail.mainForm.hasNewMail());
                PushEmail.display.show(PushEmail.mainForm);
            } else if (c == MenuCommands.connectItem) { // Connect
                // The requested flag keeps a second Connect from starting another timer. Status
                // becomes 3, which refreshScreen shows with idleFrames until the connection code
                // changes it.
                if (!TimeoutMonitor.connectRequested) {
                    PushEmail.globalTask.startTimer(TimeoutMonitor.connectTimerKey, 0, 0);
                    PushEmail.connectionStatus = 3;
                    PushEmail.manualDisconnection = false;
                    PushEmail.mainForm.refreshScreen();
                }
            } else if (c == MenuCommands.disconnectItem) { // Disconnect
                // The manual flag is set before the timer starts, and status 0 makes refreshScreen
                // show offlineFrames at once.
                if (!TimeoutMonitor.disconnectRequested) {
                    PushEmail.manualDisconnection = true;
                    PushEmail.globalTask.startTimer(TimeoutMonitor.disconnectTimerKey, 0, 0);
                    PushEmail.connectionStatus = 0;
                    PushEmail.mainForm.refreshScreen();
                }
            } else if (c == MenuCommands.notReadItem) { // Mark as
                // unRead
                Alert dialog = new Alert(" Mark as Not Read", " Processing, please wait...",
                        null, AlertType.INFO, Resources.alertStyle);
                // A progress alert is shown, the marking runs on this same thread, and then the
                // list replaces the alert.
                dialog.setIndicator(new Gauge("", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING, Resources.gaugeStyle));
                PushEmail.display.show(dialog);
                markSelected(false);
                PushEmail.display.show(this);
            } else if (c == MenuCommands.readItem) { // Mark as
                // Read
                Alert dialog = new Alert(" Mark as read", " Processing, please wait...", null,
                        AlertType.INFO, Resources.alertStyle);
                dialog.setIndicator(new Gauge("", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING, Resources.gaugeStyle));
                PushEmail.display.show(dialog);
                markSelected(true);
                PushEmail.display.show(this);
            } else if (c == MenuCommands.saveMailItem) { // Save
                saveSelectedMessages();
            } else if (c == MenuCommands.thisMailItem) { // Select one
                // ignoreSelection keeps the event from setSelected from opening the message; it is
                // cleared again afterwards so it cannot stay set and swallow the next real
                // selection.
                ignoreSelection = true;
                ((ChoiceElement) mailList.getFocusedItem()).setSelected(true);
                synchronized (this) {
                    this.clearMenu();
                    updateCommands();
                }
                ignoreSelection = false;
            } else if (c == MenuCommands.allMailItem) { // Select
                // All
                this.setRangeSelected(0, mailList.size(), true);
            } else if (c == MenuCommands.previousMailItem) { // Select All
                // above
                this.setRangeSelected(0, mailList.getFocusedIndex(), true);
            } else if (c == MenuCommands.nextMailItem) { // Select
                // below
                this.setRangeSelected(mailList.getFocusedIndex() + 1, mailList.size(), true);
            } else if (c == MenuCommands.thisItem) { // Unselect
                // one
                ignoreSelection = true;
                ((ChoiceElement) mailList.getFocusedItem()).setSelected(false);
                synchronized (this) {
                    this.clearMenu();
                    updateCommands();
                }
                ignoreSelection = false;
            } else if (c == MenuCommands.allItem) { // Unselect all
                this.setRangeSelected(0, mailList.size(), false);
            } else if (c == MenuCommands.previousItem) { // Unselect
                // all above
                this.setRangeSelected(0, mailList.getFocusedIndex(), false);
            } else if (c == MenuCommands.nextItem) { // Unselect
                // all
                // below
                this.setRangeSelected(mailList.getFocusedIndex() + 1, mailList.size(), false);
            } else if (c == MenuCommands.deleteItem) { // Delete
                // With confirmation on, the dialog's Yes leads to the yesDelete branch below;
                // otherwise deletion runs at once.
                if (PushEmail.enableAlertOnDelete) {
                    confirmDelete();
                } else {
                    deleteSelectedMessages();
                }
            } else if (c ==MenuCommands.yesDelete) { // YES
                deleteSelectedMessages();
            } else if (c == MenuCommands.noDelete) { // NO

                PushEmail.display.show(this);
            } else if (c == MenuCommands.newMailItem) {
                composeNewMail();
            } else if (c == MenuCommands.openMailItem) { // (Open)
                // Drafts and outbox messages open in the compose view for editing; other folders
                // open the reading view, which also marks the message read.
                if (PushEmail.selectedFolderIndex == Account.DRAFT
                        || PushEmail.selectedFolderIndex == Account.OUTBOX) {
                    openMessageView(false);
                } else {
                    openMessage();
                }
            } else if (c == MenuCommands.forwardItem) { // Forward
                // Forward passes false and Reply passes true to openMessageView, which hands the
                // flag to ComposeScreen.
                openMessageView(false);
            } else if (c == MenuCommands.replyItem) { // Reply
                openMessageView(true);
            } else if (c ==MenuCommands.emptyFolderItem) { //  EMPTY
                // Same pattern as delete: with confirmation on, yesConfirm and noConfirm come back
                // here from confirmEmptyTrash's dialog.
                if (PushEmail.enableAlertOnDelete) {
                    confirmEmptyTrash();
                } else {
                    emptyTrash();
                }
            } else if (c == MenuCommands.yesConfirm) { // YES
                emptyTrash();
            } else if (c == MenuCommands.noConfirm) { // NO
                PushEmail.display.show(this);
            } else if (c == Alert.dismissCommand) { // OK
                // Only the "savemailsalert" tag leads to refreshDisplay; any other tag just shows
                // the list again. The tag is cleared on every path so the next alert starts clean.
                if (pendingAction.equals("notsaved")) {
                    refreshDisplay();
                    pendingAction = "";
                }
                if (pendingAction.equals("notsaved")) {
                    refreshDisplay();
                    pendingAction = "";
                }
                if (pendingAction.equals("savemailsalert")) {
                    refreshDisplay();
                    pendingAction = "";

                } else {
                    PushEmail.display.show(this);
                    pendingAction = "";
                }
            } else if (c == MenuCommands.addAccountItem) {
                PushEmail.pushEmail.newAccountForm();
            } else if (c == MenuCommands.sendReceiveItem) { // Synchronize
                // Without a live connection (status other than 2) the manual sync is flagged and
                // the connection marked lost before the sync request is queued.
                if (PushEmail.connectionStatus != 2) {
                    PushEmail.manualSyncronization = true;
                    MailSynchronizer.setConnectionLost();
                    PushEmail.mainForm.refreshScreen();
                }
                PushEmail.synchTask.setSyncPending(true);
            } else if (c == MenuCommands.aboutItem) {
                PushEmail.display.show(new AboutForm(" About " + "SmartMail"));
            } else if (c == MenuCommands.findMailItem) { // Search
                PushEmail.display.show(new SearchScreen(" Search Mail"));
            } else if (c == MenuCommands.optionsItem) { // Options
                PushEmail.display.show(new OptionsForm(" Options"));
            } else if (c == MenuCommands.viewLogsItem) {
                // display log
                AppLog.show(this);
            } else if (c == MenuCommands.cancelDialogCommand) { // CANCEL
                PushEmail.display.show(this);
            } else if (c == MenuCommands.contactUsItem) { // contact support
                contactSupport();
            } else if (c == MenuCommands.helpItem) { // help
                openHelp();
            } else if (c == MenuCommands.subscribeItem) { // buy
                startPaymentFlow();
            } else if (c == MenuCommands.activateSubscriptionItem) { // "Activate subscription"
                PushEmail.display.show(new SubscriptionActivation(false, false, null));
            } else if (c == MenuCommands.inviteFriendsItem) { // invite a friend
                startInvite();
            }

            // For account selection
            for (int i = 0; i < PushEmail.accounts.size(); i++) {
                Account account = (Account) PushEmail.accounts.elementAt(i);
                if (c.getLabel().equals(account.getName())) {
                    selectAccount(i);
                }
            }
            if (PushEmail.accounts.size() > 0) {
                Account account = (Account) PushEmail.accounts
                        .elementAt(PushEmail.selectedAccountIndex);
                // The folder search uses the selected account, which the loop above may have just
                // changed.
                for (int i = 0; i < account.getFolders().size(); i++) {
                    NamedList folder = (NamedList) account.getFolders().elementAt(i);
                    if (c.getLabel().equals(folder.getTitle())) {
                        selectFolder(i);
                    }
                }
            }
        }
        // Every command, dialog commands included, ends by asking the save task to run.
        PushEmail.pushEmail.saveTask.setRunning(true);        
    }

    private void confirmEmptyTrash() {
        Alert dialog = new Alert(" Delete mails",
                "Are you sure you want to empty the Deleted Mails Folder?",
                null, AlertType.CONFIRMATION, Resources.alertStyle);
        MenuCommands.buildConfirmMenu(dialog);
        dialog.setCommandListener(this);
        PushEmail.display.show(dialog);
    }

    /**
     * Opening an unread message flags it, lowers the unread count in INBOX, and rebuilds its row
     * at the same index with focus kept there. The reading view returns to this screen on a
     * search, and to the main form otherwise.
     */
    private void openMessage() {
        loadFolderState();
        MailMessage message = null;
        synchronized (currentMessages) {
            int index = mailList.getFocusedIndex();
            message = (MailMessage) currentMessages.elementAt(index);
            if (!message.isFlagged()) {
                message.setFlagged(true);
                if (PushEmail.selectedFolderIndex == Account.INBOX) {
                    ((Account) PushEmail.accounts
                            .elementAt(PushEmail.selectedAccountIndex))
                            .decrementUnreadCount();
                    setNewMailIndicator(hasNewMail());
                }
                ChoiceElement item = createMessageItem(message);
                mailList.clearItem(index);
                mailList.insert(index, item);
                mailList.setFocusedIndex(index);
            }
        }
        MessageScreen form;
        if (inSearch) {
            form = new MessageScreen(message, this);
        } else {
            form = new MessageScreen(message, PushEmail.mainForm);
        }
        PushEmail.display.show(form);
    }

    /**
     * Folders 1 and 5 open a plain view. Other folders open a forward (forward true) or reply view.
     */
    public synchronized void openMessageView(boolean forward) {
        loadFolderState();
        int currentFolderIndex;
        if (inSearch) {
            currentFolderIndex = PushEmail.getFolderNumber(currentAccount,
                    currentFolder.getTitle());
        } else {
            currentFolderIndex = PushEmail.selectedFolderIndex;
        }
        int index = mailList.getFocusedIndex();
        MailMessage message = null;
        synchronized (currentMessages) {
            message = (MailMessage) currentMessages.elementAt(index);
        }
        // Anything from the marker onward is cut off the stored reply-to, so "a@b***&&Links&&***x"
        // becomes "a@b"; the change stays on the message.
        int linksIndex = -1;
        linksIndex = message.getReplyTo().indexOf("***&&Links&&***");
        if (linksIndex >= 0) {
            message.setReplyTo(message.getReplyTo().substring(0, linksIndex));
        }
        ComposeScreen screen;
        // Drafts and outbox messages use the two-argument constructor for editing; other folders
        // pass the forward flag.
        if ((currentFolderIndex == Account.DRAFT) || (currentFolderIndex == Account.OUTBOX)) {
            screen = new ComposeScreen(message, this);
        } else {
            screen = new ComposeScreen(message, forward, this);
        }
        PushEmail.display.show(screen);
    }

    public void composeNewMail() {
        ComposeScreen screen = new ComposeScreen(this);
        PushEmail.display.show(screen);
    }

    public void contactSupport() {
        // Opens the compose view with the fixed support recipient and this screen as the one to
        // return to.
        ComposeScreen screen = new ComposeScreen(this, "support@vendor.example");
        PushEmail.display.show(screen);
    }

    /**
     * Called when focus moves between form items: the selector gets the main menu and the list
     * gets the list menu; other items keep the current menu.
     */
    public void onItemChanged(ActiveScreen screen) {
        if (getCurrentItem() == accountList) {
            synchronized (this) {
                this.clearMenu();
                MenuCommands.buildMainMenu(this);
            }
        } else if (getCurrentItem() == mailList) {
            synchronized (this) {
                this.clearMenu();
                updateCommands();
            }
        }
    }

    /**
     * A selector change picks the account. A list change first rebuilds the menu, then opens the
     * focused message unless the change came from code and ignoreSelection was set.
     */
    public void itemStateChanged(Component component) {
        if (component instanceof ChoiceGroup) {
            int index = ((ChoiceGroup) component).getSelectedIndex();
            if (component == accountList) {
                selectAccount(index);
            } else if (component == mailList) {
                synchronized (this) {
                    this.clearMenu();
                    updateCommands();
                }
            }
        }

        // ignoreSelection is consumed here, so it suppresses exactly one list event.
        if (component.equals(mailList)) {
            if (ignoreSelection) {
                ignoreSelection = false;
            } else {
                if ((PushEmail.selectedFolderIndex == Account.DRAFT)
                        || (PushEmail.selectedFolderIndex == Account.OUTBOX)) {
                    openMessageView(false);
                } else {
                    openMessage();
                }
            }
        }
        PushEmail.pushEmail.saveTask.setRunning(true);
    }

    /**
     * Counts received mail for the notification only when defaultNewMailAlert is 0 or 3. The first
     * batch starts the count unless the current screen is shown with visual alerts on. Later
     * batches add to it only while the received alert is on display; otherwise the count goes back
     * to 0. Two mails and then three while the alert is visible show 5.
     */
    public void notifyNewMail(int newMailCount) {
        setNewMailIndicator(true);
        PushEmailHelper.alertNewMail();
        String msg;
        if ((PushEmail.defaultNewMailAlert == 0)
                || (PushEmail.defaultNewMailAlert == 3)) {
            if (!(PushEmail.display.getCurrent() != null
                    && PushEmail.display.getCurrent().isShown() && PushEmail.defaultVisualAlert != 0)
                    && PushEmail.totalMailsReceived == 0) {
                msg = "";
                PushEmail.totalMailsReceived += newMailCount;
                PushEmailHelper.showReceivedNotification(PushEmail.totalMailsReceived);
            } else if (PushEmail.totalMailsReceived > 0) {
                if ((PushEmailHelper.receivedAlert == null)
                        || (PushEmail.display.getCurrent() != PushEmailHelper.receivedAlert)) {
                    PushEmail.totalMailsReceived = 0;
                } else {
                    msg = "";
                    PushEmail.totalMailsReceived += newMailCount;
                    // The notification is not shown again while a sync is in progress, though the
                    // count still grows.
                    if (!PushEmail.synchTask.isSyncInProgress()) {
                        PushEmailHelper
                                .showReceivedNotification(PushEmail.totalMailsReceived);
                    }
                }
            }
        } else {
            PushEmail.totalMailsReceived = 0;
        }
    }

    /**
     * Only swaps the image of the existing icon; screens without the icon ignore the call.
     */
    public void setNewMailIndicator(boolean newMail) {
        if (newAvailableItem != null) {
            if (newMail) {
                newAvailableItem.setImage(newAvailableImage);
            } else {
                newAvailableItem.setImage(mailItemIcon);
            }
        }
    }

    /**
     * New messages go in as row 0; search screens keep their result rows as they are.
     */
    public synchronized void insertMessage(MailMessage message) {
        if (!inSearch) {
            if (noticeId != -1) {
                this.removeNotice(noticeId);
                noticeId = -1;
            }
            mailList.insert(0, createMessageItem(message));
        }
    }

    /**
     * Looks in the given folder of the selected account for a message with the same id, while
     * holding that folder's vector lock.
     */
    public static boolean hasMessageInFolder(int num, int folder) {
        Vector folderItems = ((NamedList) ((Account) PushEmail.accounts
                .elementAt(PushEmail.selectedAccountIndex)).getFolders()
                .elementAt(folder)).getItems();
        synchronized (folderItems) {
            for (int i = 0; i < folderItems.size(); i++) {
                MailMessage message = (MailMessage) folderItems.elementAt(i);
                if (message.getMessageId() == num) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A search screen runs the search again on every call, so currentMessages is a new result each
     * time; the list screen takes the account at the selector's index. accountList is built only
     * when accounts exist, so with none the list branch cannot run.
     */
    public void loadFolderState() {
        if (inSearch) {
            currentAccount = PushEmail.getAccount(PushEmail.selectedAccountNameToSearch);
            currentFolder = PushEmail.getFolder(currentAccount,
                    PushEmail.selectedFolderNameToSearch);
            currentMessages = PushEmailHelper.searchMessages(
                    PushEmail.SearchStringPattern,PushEmail.getAccount(PushEmail.selectedAccountNameToSearch).getId(),
                    PushEmail.getFolderNumber(currentAccount,
                            PushEmail.selectedFolderNameToSearch));
        } else {
            currentAccount = (Account) PushEmail.accounts
                    .elementAt(accountList.getSelectedIndex());
            currentFolder = (NamedList) currentAccount.getFolders()
                    .elementAt(PushEmail.selectedFolderIndex);
            currentMessages = currentFolder.getItems();
        }
    }

    /**
     * The notice id is kept so refreshMessageItems and insertMessage can remove it when rows
     * arrive.
     */
    public void showEmptyMessage() {
        if (inSearch) {
            noticeId = this.addNotice(" There are no messeges that match this search in the folder.", Resources.noticeStyle);
        } else {
            noticeId = this.addNotice(" There are no messages in this folder", Resources.noticeStyle);
        }
    }

    /**
     * A list screen starts with the main menu; a search screen builds the list or find menu at
     * once.
     */
    public void refreshState() {
        if (!inSearch) {
            MenuCommands.buildMainMenu(this);
        } else {
            updateCommands();
        }
    }

    /**
     * Rebuilds the static sprite and item the same way the static block does and starts one more
     * UpdateThread; the new item is not added to any form here.
     */
    public void restartAnimation() {
        spinnerSprite = new Sprite(connectionStatusImage, 14, 14);
        if (PushEmail.accounts.size() == 0) {
            connectionAnimation = new AnimationItem(null, spinnerSprite, 300,
                    0, true, Resources.emptyAnimationStyle);
        } else {
            connectionAnimation = new AnimationItem(null, spinnerSprite, 300,
                    0, true);
        }
        connectionAnimation.setFrame(0);
        UpdateThread updateThread = new UpdateThread();
        UpdateThread.register(connectionAnimation);
        updateThread.start();
    }

    /**
     * The message is added and the settings saved; if the save fails it is taken back out and
     * false is returned. A row is added only when the selected account and INBOX are on screen.
     * accountId is used both as an index into PushEmail.accounts and as a selection index.
     */
    public synchronized boolean addMessage(MailMessage message, int folderId,
            int accountId) {
        Account messageAccount = (Account) PushEmail.accounts.elementAt(accountId);
        messageAccount.addMail(message, folderId);
        // the message is taken back out when the data could not be saved
        if (PushEmailHelper.saveSettings()) {
            if ((PushEmail.selectedAccountIndex == accountId) && (PushEmail.selectedFolderIndex == Account.INBOX)) {
                if (noticeId != -1) {
                    this.removeNotice(noticeId);
                    noticeId = -1;
                }
                mailList.insert(0, createMessageItem(message));
            }
            return true;
        }
        messageAccount.removeMail(message, folderId);
        return false;
    }

    private static void loadIcons() {
        // Icons load in order, so an IOException leaves the image that failed and every later one
        // null, while the earlier ones stay loaded.
        try {
            connectionStatusImage = Image.createImage("/connectionStatus.png");
            newAvailableImage = Image.createImage("/new_available.png");
            mailNr0Icon = Image.createImage("/mail_nr0.png");
            mailNr1Icon = Image.createImage("/mail_nr1.png");
            mailNr1aIcon = Image.createImage("/mail_nr1a.png");
            mailNr2Icon = Image.createImage("/mail_nr2.png");
            mailR0Icon = Image.createImage("/mail_r0.png");
            mailR1Icon = Image.createImage("/mail_r1.png");
            mailR1aIcon = Image.createImage("/mail_r1a.png");
            mailR2Icon = Image.createImage("/mail_r2.png");
            mailItemIcon = Image.createImage("/mail_item.png");
        } catch (IOException e) {
        }
    }

    public int getNoticeId() {
        return noticeId;
    }

    public void setNoticeId(int noticeId) {
        this.noticeId = noticeId;
    }
    /**
     * Hands the help address to platformRequest; only a true result leads to the confirmation
     * alert.
     */
    public static void openHelp() {
        boolean hasOpened = false;
        String url = "http://m.vendor.example/help";
        try {
            hasOpened = PushEmail.pushEmail.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
        if (hasOpened) {
            PushEmail.setConfirmationAlert(true, true);
        }
    }

    /**
     * Turns the server's answer into the next step. With allowPayment true the payment choice
     * opens; with it false, an expiry value marks the license active and a serial is stored with a
     * Continue command. Without allowPayment, an obj other than -1 opens payment, and -1 or a
     * PushException shows a retry text.
     */
    public static void requestLicenseInfo(String serial) {
        // This request's own dialog: Cancel clears the shared field while the server is awaited.
        Alert dialog = MessageListScreen.dialog;
        Hashtable licenseData = new Hashtable();
       
        try {
            // The third argument is true when no serial is given.
            licenseData= PushEmail.pushEmail.server.callServer(
                    PushEmail.SID, serial, serial == null);
            if (licenseData.containsKey("allowPayment")) {
                if (((Boolean) licenseData.get("allowPayment")).booleanValue()) {
                    PushEmail.display.show(new PaymentTypeScreen(licenseData));
                } else if (licenseData.containsKey("vencimiento")) {
                    PushEmail.pushEmail.licenseInfo.setActive(true);
                    PushEmailHelper.saveSettings();
                    PushEmail.mainForm.updateTitle();
                    String expiryDate = (String) licenseData.get("vencimiento");
                    dialog.setCancelCommand(MenuCommands.cancelDialogCommand);
                    dialog.setIndicator(null);
                    dialog.setText("You don't need to purchase a license. "
                            + "You have an active license that is valid until: "
                            + expiryDate + "");
                    dialog.addCommand(Alert.dismissCommand);
                }else if (licenseData.containsKey("serial")) {
                    licenseSerial = (String) licenseData.get("serial");
                    String arguments[] = { licenseSerial, " Continue" };
                    dialog.setIndicator(null);
                    dialog.setText(MessageFormatter.format(
                            1, arguments));
                    dialog.addCommand(MenuCommands.continueItem);
                }
            } else if (((Integer) licenseData.get("obj")).intValue() != -1) {
                PushEmail.display.show(new PaymentTypeScreen(licenseData));
            } else {
                dialog.setIndicator(null);
                dialog.setText(" Could not perform the operation, try again later.");
                dialog.addCommand(MenuCommands.retryCommand);
            }
        } catch (PushException e) {
            dialog.setIndicator(null);
            dialog.setText(" Could not perform the operation, try again later.");
            dialog.addCommand(MenuCommands.retryCommand);
        }
        // Cleared after both the normal path and a PushException, so the next payment or invite
        // request can start.
        waitingForServer =false;
    }
    

    /**
     * Does nothing while a request is running. The progress dialog's commands go to the main form,
     * whose commandAction matches them against the shared dialog; the server call then runs in a
     * task named "payment".
     */
    public static void startPaymentFlow() {
        if (!waitingForServer) {
            waitingForServer = true;
            dialog = new Alert(" Connecting",
                    " Processing, please wait...", null,
                    AlertType.INFO, Resources.alertStyle);
            Gauge custIndGauge = new Gauge("", false, Gauge.INDEFINITE,
                    Gauge.CONTINUOUS_RUNNING, Resources.gaugeStyle);
            dialog.setIndicator(custIndGauge);
            dialog.addCommand(MenuCommands.cancelDialogCommand);
            dialog.setCommandListener(PushEmail.mainForm);
            PushEmail.display.show(dialog);
            new NamedActionTask("payment").start();
        }
    }

    /**
     * A successful count opens the invite form; a failure offers retryAltCommand, which
     * commandAction maps to startInvite.
     */
    public static void showServerStats(){
        Alert dialog = MessageListScreen.dialog; // as in requestLicenseInfo
        int statCount=0;
        try {
            statCount=PushEmail.pushEmail.server.getStatCount();
            PushEmail.display.show(new InviteFriendsForm(String.valueOf(statCount),PushEmail.mainForm));
        } catch (PushException e) {
            dialog.setIndicator(null);
            dialog.setText(" Could not perform the operation, try again later.");
            dialog.addCommand(MenuCommands.retryAltCommand);
        }
        waitingForServer =false;
    }
    /**
     * Same guard and dialog as startPaymentFlow, but the task is named "inviteAFriend".
     */
    public static void startInvite() {
        if (!waitingForServer) {
            waitingForServer = true;
            dialog = new Alert(" Connecting",
                    " Processing, please wait...", null,
                    AlertType.INFO, Resources.alertStyle);
            Gauge custIndGauge = new Gauge("", false, Gauge.INDEFINITE,
                    Gauge.CONTINUOUS_RUNNING, Resources.gaugeStyle);
            dialog.setIndicator(custIndGauge);
            dialog.addCommand(MenuCommands.cancelDialogCommand);
            dialog.setCommandListener(PushEmail.mainForm);
            PushEmail.display.show(dialog);
            new NamedActionTask("inviteAFriend").start();
        }
    }

    /**
     * Any exception while dispatching a command ends with a fresh menu for the screen's mode, so a
     * failed command leaves a usable menu.
     */
    public void executeCommand(AppCommand c) {
        try{
        dispatchCommand(c);
        }catch (Exception e){
            this.clearMenu();
            this.refreshState();
        }
        
    }
 
 
    
}
