/*
 * Lets the user pick recipient addresses for a compose screen, either from the recent contacts in
 * PushEmail.contactList or from a server search, and passes the chosen ones to that screen. The
 * form has a fixed header (search field, Find button, spacer, section label) and a fifth item that
 * is swapped between a contact list and an explanatory label. The search command starts a
 * NamedActionTask that is given this form. startSearch queries the server under the static
 * searching flag, and showSearchResults replaces the fifth item with the results. The accept
 * command joins the checked entries into one comma-terminated string, hands it to
 * resultListener.appendText and shows the compose screen again.
 */
package unnamed;

import java.util.Vector;

import org.torsatix.main.PushEmail;

public class AddressSearchForm extends BaseForm implements CommandListener {
    ComposeScreen resultListener;
    ChoiceGroup contactList;
    LabelItem recentLabel;
    LabelItem findLabel;
    LabelItem emptyLabel;
    TextField searchField;
    String initialText = "";
    /**
     * Shared by every instance and set while a server search is running, so a second request is
     * ignored. It is cleared on empty input, on a failed call, on cancel, and after the results
     * are shown.
     */
    private static boolean searching = false;

    public AddressSearchForm(String title, ComposeScreen resultListener2, String initial) {
        this(title, resultListener2, initial, Resources.addressFormStyle);
    }

    public AddressSearchForm(String title, ComposeScreen resultListener2, String initial, FormStyle formStyle) {
        super(title, formStyle);
        this.resultListener = resultListener2;
        // The trimmed initial text later decides whether addSeparator is true; a null initial
        // throws NullPointerException here.
        this.initialText = initial.trim();
        buildSearchForm();
        MenuCommands.buildAddressMenu(this);
        setCommandListener(this);
    }

    private void buildSearchForm() {
        this.searchField = new TextField(" Find:", this.initialText, 255, 0, Resources.searchFieldStyle);
        this.searchField.setSelectCommand(MenuCommands.searchCommand);
        append(this.searchField);
        this.findLabel = new LabelItem("", " Find", Resources.buttonStyle);
        this.findLabel.setLayout(2);
        this.findLabel.setSelectCommand(MenuCommands.searchCommand);
        setCommandListener(this);
        append(this.findLabel);
        // The spacer is an item of its own, so the list or empty label always ends up at index 4:
        // field 0, button 1, spacer 2, section label 3.
        append(" ");
        this.recentLabel = new LabelItem("", "Recent Addresses:", Resources.sectionLabelStyle);
        append(this.recentLabel);
        refreshRecentContacts();
    }

    private void refreshRecentContacts() {
        // On the first call from buildSearchForm both fields are null and nothing is deleted.
        // Later calls remove the current fifth item and restore the heading that a search may have
        // changed.
        if (!(this.contactList == null && this.emptyLabel == null)) {
            this.recentLabel.setText("Recent Addresses:", Resources.sectionLabelStyle);
            delete(4);
            this.contactList = null;
            this.emptyLabel = null;
        }
        // Each recent entry becomes a choice labelled with a leading space and the name, and its
        // address is stored as the value that addSelectedAddresses reads back.
        if (PushEmail.contactList.size() > 0) {
            this.contactList = new ChoiceGroup("", 2, Resources.contactListStyle);
            for (int i = 0; i < PushEmail.contactList.size(); i++) {
                EmailEntry emailEntry = PushEmail.contactList.get(i);
                ChoiceElement choiceElement = new ChoiceElement(new StringBuffer().append(" ").append(emailEntry.getName()).toString(), null, 2, Resources.contactEntryStyle);
                choiceElement.setValue(emailEntry.getAddress());
                this.contactList.append(choiceElement);
            }
            append(this.contactList);
            // Returning here keeps the empty label off the form whenever at least one contact
            // exists.
            return;
        }
        this.emptyLabel = new LabelItem("", "No address has been used recently.", Resources.infoLabelStyle);
        append(this.emptyLabel);
    }

    public void commandAction(AppCommand appCommand, DisplayableView displayableView) {
        if (appCommand == MenuCommands.backToMenuCommand) {
            PushEmail.display.setDisplayable(this.resultListener);
        } else if (appCommand == MenuCommands.acceptCommand) {
            addSelectedAddresses();
        } else if (appCommand == MenuCommands.searchCommand) {
            // The search runs on its own task instead of inside this callback, so the progress
            // alert and its cancel command can be shown while the server call blocks.
            NamedActionTask namedActionTask = new NamedActionTask("getadresses", this);
            namedActionTask.start();
        } else if (appCommand == MenuCommands.cancelDialogCommand) {
            // Cancelling does not interrupt a server call that is already running; startSearch
            // sees the cleared flag once the call returns and drops the results.
            searching = false;
            PushEmail.display.setDisplayable(this);
        } else if (appCommand == MenuCommands.recentContactsItem) {
            // Replaces search results with the recent list again through the same
            // delete-and-rebuild path.
            refreshRecentContacts();
        } else if (appCommand == MenuCommands.helpItem) {
            MessageListScreen.openHelp();
        }
    }

    public void startSearch() {
        if (!searching) {
            searching = true;
            // Whitespace-only text counts as empty; the warning replaces the form and the flag is
            // released at once.
            if (searchField.getString().trim().equals("")) {
                Alert alert = new Alert("Add addresses", "You must type some text in the search field.", null, AlertType.DEFAULT, Resources.warningAlertStyle);
                PushEmail.display.setDisplayable(alert);
                searching = false;
            } else {
                Alert alert2 = new Alert("Add addresses", " Processing, please wait...", null, AlertType.DEFAULT, Resources.statusAlertStyle);
                // The alert's listener is this form, so its cancel command reaches commandAction
                // and clears searching.
                alert2.addCommand(MenuCommands.cancelDialogCommand);
                alert2.setIndicator(new Gauge("", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING, Resources.gaugeStyle));
                alert2.setCommandListener(this);
                PushEmail.display.setDisplayable(alert2);
                Vector listMailIds = new Vector();
                try {
                    // The call is given the trimmed text and the app id and returns a Vector of
                    // strings; on an exception listMailIds stays the empty Vector and only the
                    // failure alert remains on screen.
                    listMailIds = PushEmail.pushEmail.server.listmailIds(searchField.getString().trim(), PushEmail.APP_ID);
                } catch (Exception e) {
                    Alert alert3 = new Alert("Failed Operation", " Your internet connection is nor available right now,\nplease try again later.", null, AlertType.DEFAULT, Resources.statusAlertStyle);
                    alert3.addCommand(MenuCommands.cancelDialogCommand);
                    alert3.setCommandListener(this);
                    PushEmail.display.setDisplayable(alert3);
                    searching = false;
                }
                // The flag is still set only when the call succeeded and no cancel arrived while
                // it ran.
                if (searching) {
                    showSearchResults(listMailIds);
                }
            }
        }
    }

    private void showSearchResults(Vector mailIds) {
        this.recentLabel.setText("Search results:", Resources.sectionLabelStyle);
        // Item 4 always exists at this point, because refreshRecentContacts appends either the
        // list or the label.
        delete(4);
        this.contactList = null;
        this.emptyLabel = null;
        if (mailIds.size() > 0) {
            this.contactList = new ChoiceGroup("", 2, Resources.contactListStyle);
            for (int i = 0; i < mailIds.size(); i++) {
                String entry = (String) mailIds.elementAt(i);
                int space = entry.indexOf(32);
                String name = entry.substring(0, space);
                String address = entry.substring(space + 1);
                ChoiceElement choiceElement = new ChoiceElement(new StringBuffer().append(" ").append(name).toString(), null, 2, Resources.contactEntryStyle);
                choiceElement.setValue(address);
                this.contactList.append(choiceElement);
            }
            append(this.contactList);
        } else {
            this.emptyLabel = new LabelItem("", new StringBuffer().append("No result have been found for current search '").append(this.searchField.getString().trim()).append("'").toString(), Resources.infoLabelStyle);
            append(this.emptyLabel);
        }
        searching = false;
        PushEmail.display.setDisplayable(this);
    }

    private void addSelectedAddresses() {
        boolean addSeparator;
        // Also covers the case where only the empty label is shown, because contactList is null
        // then.
        if (this.contactList == null || this.contactList.size() <= 0) {
            PushEmail.display.setDisplayable(new Alert("Add addresses", "No contacts in the list. Please perform a search or check the recent contacts list", null, AlertType.DEFAULT, Resources.warningAlertStyle));
            return;
        }
        String toAdd = "";
        boolean[] selectedFlags = new boolean[this.contactList.size()];
        // getSelectedFlags returns the number of checked entries; with none checked the code falls
        // through to the warning at the end.
        if (this.contactList.getSelectedFlags(selectedFlags) > 0) {
            for (int i = 0; i < selectedFlags.length; i++) {
                if (selectedFlags[i]) {
                    ChoiceElement choiceElement = this.contactList.getItem(i);
                    if (choiceElement.getLabel().trim().equals(choiceElement.getValue().trim())) {
                        toAdd = new StringBuffer().append(toAdd).append(choiceElement.getValue()).append(",").toString();
                    } else {
                        toAdd = new StringBuffer().append(toAdd).append(choiceElement.getLabel()).append(" <").append(choiceElement.getValue().trim()).append(">,").toString();
                    }
                }
            }
            // The separator is requested only when the form was opened with existing text, so the
            // new addresses are not glued to it.
            if (!this.initialText.equals("")) {
                addSeparator = true;
            } else {
                addSeparator = false;
            }
            this.resultListener.appendText(toAdd, addSeparator);
            PushEmail.display.setDisplayable(this.resultListener);
            return;
        }
        PushEmail.display.setDisplayable(new Alert("Add addresses", "You must select at least one address to add.", null, AlertType.DEFAULT, Resources.warningAlertStyle));
    }
}
