/*
 * Builds a search form with an account choice, a folder choice and a text field, and hands the
 * search to a MessageListScreen in search mode. The chosen account and folder are not kept here.
 * Their names are copied into static fields on PushEmail when the form is built and on each
 * selection change. The find command reads those fields along with the entered pattern.
 */
package unnamed;

import org.torsatix.main.PushEmail;

public class SearchScreen extends BaseForm
        implements CommandListener, ItemStateListener {

    /**
     * The folder choices are filled once, from the account selected when the form is built;
     * itemStateChanged does not refill them.
     */
    private ChoiceGroup accountList;
    private ChoiceGroup folderList;
    private TextField searchField;

    public SearchScreen(String title) {

        this(title,
                Resources.screenStyle);
    }

    public SearchScreen(String title, FormStyle style) {
        super(title, style);

        // Account loading must come first, because loadFolders reads accountList's selection.
        initComponents();

        MenuCommands.buildFindMenu(this);
        this.setCommandListener(this);
        this.setItemStateListener(this);
    }

    private void initComponents() {

        loadAccounts();

        loadFolders();

        addSearchControls();
    }

    /**
     * Adds one choice per account, in the order of PushEmail.accounts.
     */
    private void loadAccounts() {

        Account acc;

        accountList = new ChoiceGroup(
                " Account:",
                4,
                Resources.choiceGroupStyle);

        for (int i = 0; i < PushEmail.accounts.size(); ++i) {
            acc = (Account) PushEmail.accounts.elementAt(i);
            accountList.append(acc.getName(), null, Resources.choiceItemStyle);
        }

        // PushEmail.selectedAccountIndex must be a valid index into the list just built.
        accountList.setSelectedIndex(PushEmail.selectedAccountIndex, true);
        this.append(accountList);

        // Published now so a search without any selection change still has an account name.
        PushEmail.selectedAccountNameToSearch =
                accountList.getElement(accountList.getSelectedIndex()).getText();

    }

    /**
     * Lists the folders of the account selected in accountList, by their titles.
     */
    private void loadFolders() {

        NamedList folder;
        int size = (((Account) PushEmail.accounts.elementAt(
                accountList.getSelectedIndex())).getFolders()).size();

        folderList = new ChoiceGroup(
                " Search Mail",
                4, Resources.choiceGroupStyle);

        for (int i = 0; i < size; ++i) {
            folder = (NamedList) ((Account) PushEmail.accounts.elementAt(accountList.getSelectedIndex())).getFolders().elementAt(i);
            folderList.append(folder.getTitle(), null, Resources.choiceItemStyle);

        }

        // PushEmail.selectedFolderIndex must be within that account's folder count.
        folderList.setSelectedIndex(PushEmail.selectedFolderIndex, true);
        this.append(folderList);

        PushEmail.selectedFolderNameToSearch = folderList.getElement(folderList.getSelectedIndex()).getText();

    }

    private void addSearchControls() {

        append(new LabelItem("", " Search Mail", Resources.labelStyle));

        searchField = new TextField(
                "",
                "",
                255,
                0,
                Resources.textFieldStyle);

        this.append(searchField);

    }

    /**
     * On any change to either choice group, both names are published again from the current
     * selections.
     */
    public void itemStateChanged(Component c) {

        if (c instanceof ChoiceGroup) {
            if (c == accountList) {

                PushEmail.selectedAccountNameToSearch = accountList.getElement(accountList.getSelectedIndex()).getText();
                PushEmail.selectedFolderNameToSearch = folderList.getElement(folderList.getSelectedIndex()).getText();

            } else if (c == folderList) {

                PushEmail.selectedAccountNameToSearch = accountList.getElement(accountList.getSelectedIndex()).getText();
                PushEmail.selectedFolderNameToSearch = folderList.getElement(folderList.getSelectedIndex()).getText();

            }
        }
    }

    /**
     * Find starts a search; accept and back both return to the main form.
     */
    public void commandAction(AppCommand c, DisplayableView d) {

        if (c == MenuCommands.findCommand) {
            // An empty pattern does nothing and the form stays on screen.
            if (!searchField.getText().equals("")) {
                PushEmail.SearchStringPattern = searchField.getText();

                Alert progressAlert = new Alert(
                        " Search Mail",
                        " Processing, please wait...",
                        null,
                        AlertType.DEFAULT,
                        Resources.alertStyle);

                progressAlert.setText(" Processing, please wait...");

                // The progress alert is current while the MessageListScreen constructor runs, and
                // is replaced once it returns.
                PushEmail.display.setCurrent(progressAlert);

                // The title embeds the published folder name, e.g. " Search (Inbox)".
                MessageListScreen messageList =
                        new MessageListScreen(" Search (" + PushEmail.selectedFolderNameToSearch + ")", true);

                PushEmail.display.setCurrent(messageList);
            }
        } else {
            if (c == MenuCommands.acceptCommand) {
                PushEmail.display.setCurrent(PushEmail.mainForm);

            } else if (c == MenuCommands.backFindCommand) {
                PushEmail.display.setCurrent(PushEmail.mainForm);
            } else if (c == MenuCommands.helpItem) {
                MessageListScreen.openHelp();

            }
        }

    }
}
