/*
 * Options screen that edits global PushEmail settings: confirmation before deleting, default
 * mailbox, default folder, new-mail alert mode with its visual-alert setting, and the timezone
 * offset. The items are filled from the current static values. Saving writes the selections back,
 * marks saveTask dirty and starts a "saveOptions" task; cancel opens a new OptionsForm.
 * itemStateChanged shows or hides the visual-alert pair to follow the alert mode. onItemChanged
 * notes focus on the timezone field so the edit menu is rebuilt after focus leaves it.
 */
package unnamed;

import javax.microedition.lcdui.Choice;

import org.torsatix.main.PushEmail;

public class GeneralOptionsForm extends BaseForm implements CommandListener, FocusChangeListener, ItemStateListener {
    ChoiceGroup deleteAlertChoice;
    ChoiceGroup accountChoice;
    ChoiceGroup folderChoice;
    ChoiceGroup newMailAlertChoice;
    ChoiceGroup visualAlertChoice;
    TextField timezoneField;
    LabelItem visualAlertLabel;
    /**
     * Set while focus is on the timezone field and cleared once the edit menu has been rebuilt.
     */
    boolean timezoneEdited = false;

    public GeneralOptionsForm(String title) {
        this(title, Resources.optionsFormStyle);
    }

    public GeneralOptionsForm(String title, FormStyle formStyle) {
        super(title, formStyle);
        buildItems();
        MenuCommands.buildEditMenu(this);
        setCommandListener(this);
        setItemStateListener(this);
        setFocusChangeListener(this);
    }

    private void buildItems() {
        addDeleteAlertItems();
        addDefaultMailboxItems();
        addDefaultFolderItems();
        // With a daily quota of zero or less, the alert fields stay null, and saveOptions skips
        // them.
        if (PushEmail.synchTask.getDailyQuota() > 0) {
            addNewMailAlertItems();
        }
        addTimezoneItem();
    }

    private void addDeleteAlertItems() {
        append(new LabelItem("", " Alert before deleting?", Resources.headingStyle));
        this.deleteAlertChoice = new ChoiceGroup("", Choice.POPUP, Resources.choiceGroupStyle);
        this.deleteAlertChoice.append("Yes", null, Resources.choiceEntryStyle);
        // Index 0 means alert on delete and index 1 means no alert; saveOptions reads the indexes
        // in the same order.
        this.deleteAlertChoice.append(" No", null, Resources.choiceEntryStyle);
        if (PushEmail.enableAlertOnDelete) {
            this.deleteAlertChoice.setSelectedIndex(0, true);
        } else {
            this.deleteAlertChoice.setSelectedIndex(1, true);
        }
        append(this.deleteAlertChoice);
    }

    private void addDefaultMailboxItems() {
        int defaultIndex;
        append(new LabelItem("", " Default mailbox:", Resources.headingStyle));
        this.accountChoice = new ChoiceGroup("", Choice.POPUP, Resources.choiceGroupStyle);
        // Index 0 is "Last selected" and account i is shown at index i + 1. With two accounts A
        // and B, a stored index of 2 selects B.
        this.accountChoice.append(" Last selected", null, Resources.choiceEntryStyle);
        for (int i = 0; i < PushEmail.accounts.size(); i++) {
            this.accountChoice.append(((Account) PushEmail.accounts.elementAt(i)).getName(), null, Resources.choiceEntryStyle);
        }
        // With no accounts only entry 0 exists, so the stored index is ignored.
        if (PushEmail.accounts.size() == 0) {
            defaultIndex = 0;
        } else {
            defaultIndex = PushEmail.defaultAccountIndex;
        }
        this.accountChoice.setSelectedIndex(defaultIndex, true);
        append(this.accountChoice);
    }

    private void addDefaultFolderItems() {
        append(new LabelItem("", " Default folder:", Resources.headingStyle));
        this.folderChoice = new ChoiceGroup("", Choice.POPUP, Resources.choiceGroupStyle);
        // The positions 0 to 6 (Last selected, Inbox, Outbox, Sent, Deleted, Saved, Draft) are the
        // values stored in defaultFolderIndex.
        this.folderChoice.append(" Last selected", null, Resources.choiceEntryStyle);
        this.folderChoice.append(" Inbox", null, Resources.choiceEntryStyle);
        this.folderChoice.append(" Outbox", null, Resources.choiceEntryStyle);
        this.folderChoice.append(" Sent", null, Resources.choiceEntryStyle);
        this.folderChoice.append(" Deleted", null, Resources.choiceEntryStyle);
        this.folderChoice.append(" Saved", null, Resources.choiceEntryStyle);
        this.folderChoice.append(" Draft", null, Resources.choiceEntryStyle);
        this.folderChoice.setSelectedIndex(PushEmail.defaultFolderIndex, true);
        append(this.folderChoice);
    }

    private void addNewMailAlertItems() {
        append(new LabelItem("", " New mail alert", Resources.headingStyle));
        this.newMailAlertChoice = new ChoiceGroup("", Choice.POPUP, Resources.choiceGroupStyle);
        this.newMailAlertChoice.append(" All", null, Resources.choiceEntryStyle);
        this.newMailAlertChoice.append(" Vibrate", null, Resources.choiceEntryStyle);
        this.newMailAlertChoice.append(" Sound", null, Resources.choiceEntryStyle);
        this.newMailAlertChoice.append(" Visual alert", null, Resources.choiceEntryStyle);
        // Stored values 1 to 3 select the same index; any other value falls back to "All" at index
        // 0.
        switch (PushEmail.defaultNewMailAlert) {
            case 1:
                this.newMailAlertChoice.setSelectedIndex(1, true);
                break;
            case 2:
                this.newMailAlertChoice.setSelectedIndex(2, true);
                break;
            case 3:
                this.newMailAlertChoice.setSelectedIndex(3, true);
                break;
            default:
                this.newMailAlertChoice.setSelectedIndex(0, true);
                break;
        }
        append(this.newMailAlertChoice);
        this.visualAlertLabel = new LabelItem("", " Show visual alert:", Resources.headingStyle);
        append(this.visualAlertLabel);
        this.visualAlertChoice = new ChoiceGroup("", Choice.POPUP, Resources.choiceGroupStyle);
        this.visualAlertChoice.append(" Always", null, Resources.choiceEntryStyle);
        this.visualAlertChoice.append(" Only in background", null, Resources.choiceEntryStyle);
        // 0 means Always and 1 means Only in background; an unknown stored value shows Always.
        switch (PushEmail.defaultVisualAlert) {
            case 0:
                this.visualAlertChoice.setSelectedIndex(0, true);
                break;
            case 1:
                this.visualAlertChoice.setSelectedIndex(1, true);
                break;
            default:
                this.visualAlertChoice.setSelectedIndex(0, true);
                break;
        }
        append(this.visualAlertChoice);
        // The visual-alert setting matters only for the modes All (0) and Visual alert (3), so it
        // is hidden for Vibrate and Sound.
        if (this.newMailAlertChoice.getSelectedIndex() == 0 || this.newMailAlertChoice.getSelectedIndex() == 3) {
            this.visualAlertLabel.setVisible(true);
            this.visualAlertChoice.setVisible(true);
            return;
        }
        this.visualAlertLabel.setVisible(false);
        this.visualAlertChoice.setVisible(false);
    }

    private void addTimezoneItem() {
        append(new LabelItem("", " Timzone (Format '+-00:00'):", Resources.headingStyle));
        this.timezoneField = new TextField("", PushEmailHelper.formatTimezoneOffset(PushEmail.mobileRawOffset), 255, 0, Resources.textFieldStyle);
        this.timezoneField.setInputMode(6);
        append(this.timezoneField);
    }

    public void commandAction(AppCommand appCommand, DisplayableView displayableView) {
        if (appCommand == MenuCommands.cancelNavCommand) {
            PushEmail.display.setDisplayable(new OptionsForm(" Options"));
        } else if (appCommand == MenuCommands.saveCommand) {
            saveOptions();
        } else if (appCommand == MenuCommands.helpItem) {
            MessageListScreen.openHelp();
        }
    }

    public void itemStateChanged(Component component) {
        if (component == this.newMailAlertChoice) {
            // The visibility checks make each toggle happen only on a real change between the two
            // groups of modes.
            if ((this.newMailAlertChoice.getSelectedIndex() == 0 || this.newMailAlertChoice.getSelectedIndex() == 3) && !this.visualAlertChoice.isVisible() && !this.visualAlertLabel.isVisible()) {
                this.visualAlertLabel.setVisible(true);
                this.visualAlertChoice.setVisible(true);
            } else if ((this.newMailAlertChoice.getSelectedIndex() == 1 || this.newMailAlertChoice.getSelectedIndex() == 2) && this.visualAlertChoice.isVisible() && this.visualAlertLabel.isVisible()) {
                this.visualAlertChoice.setVisible(false);
                this.visualAlertLabel.setVisible(false);
            }
        }
    }

    private void saveOptions() {
        // Only index 1 ("No") turns the alert off; any other index, including -1 for no selection,
        // turns it on.
        switch (this.deleteAlertChoice.getSelectedIndex()) {
            case 1:
                PushEmail.enableAlertOnDelete = false;
                break;
            default:
                PushEmail.enableAlertOnDelete = true;
                break;
        }
        // No selection (-1) falls back to index 0, "Last selected".
        if (this.accountChoice.getSelectedIndex() == -1) {
            PushEmail.defaultAccountIndex = 0;
        } else {
            PushEmail.defaultAccountIndex = this.accountChoice.getSelectedIndex();
        }
        if (this.folderChoice.getSelectedIndex() == -1) {
            PushEmail.defaultFolderIndex = 0;
        } else {
            PushEmail.defaultFolderIndex = this.folderChoice.getSelectedIndex();
        }
        if (this.newMailAlertChoice != null)
        switch (this.newMailAlertChoice.getSelectedIndex()) {
            case 1:
                PushEmail.defaultNewMailAlert = 1;
                break;
            case 2:
                PushEmail.defaultNewMailAlert = 2;
                break;
            case 3:
                PushEmail.defaultNewMailAlert = 3;
                break;
            default:
                PushEmail.defaultNewMailAlert = 0;
                break;
        }
        // The alert choices exist only when they were offered (see buildItems).
        if (this.visualAlertChoice != null)
        switch (this.visualAlertChoice.getSelectedIndex()) {
            case 0:
                PushEmail.defaultVisualAlert = 0;
                break;
            case 1:
                PushEmail.defaultVisualAlert = 1;
                break;
        }
        // -86400000 is returned for an offset that could not be parsed
        int timezoneOffset = PushEmailHelper.parseTimezoneOffset(this.timezoneField.getString());
        // An invalid offset leaves the stored offset unchanged and no saved alert is shown, but
        // the other settings are still marked dirty and saved.
        if (timezoneOffset != -86400000) {
            PushEmail.mobileRawOffset = timezoneOffset;
            PushEmail.showOptionsSavedAlert();
        }
        // The dirty flag is set before the save task starts.
        PushEmail.pushEmail.saveTask.setDirty(true);
        new NamedActionTask("saveOptions").start();
    }

    public void onItemChanged(ActiveScreen activeScreen) {
        // Moving between text fields keeps the flag. The menu is rebuilt only when focus moves
        // from the timezone field to an item that is not a text field.
        if (getCurrentItem() instanceof TextField) {
            if (getCurrentItem() == this.timezoneField) {
                this.timezoneEdited = true;
                return;
            }
            return;
        }
        if (this.timezoneEdited) {
            clearMenu();
            MenuCommands.buildEditMenu(this);
            this.timezoneEdited = false;
        }
    }
}
