/*
 * Top-level options menu with four sections. Choosing one opens a new sub-form for it. Back
 * rebuilds the main message list, titled from the selected account's current folder.
 */
package unnamed;

import javax.microedition.lcdui.Choice;

import org.torsatix.main.PushEmail;

public class OptionsForm extends ListScreen implements CommandListener {
	
	public OptionsForm(String title) {
		this(title, Resources.defaultFormStyle);
	}
	
	public OptionsForm(String title, FormStyle formStyle) {
		super(title, Choice.IMPLICIT, formStyle);
		
		buildMenu();
		
		MenuCommands.buildBackHelpMenu(this);
		
		setCommandListener(this);
	}
	
	private void buildMenu() {
		addListItem(" General", null, Resources.listStyle);
		addListItem(" Mails", null, Resources.listStyle);
		addListItem(" Synchronization frequency" , null, Resources.listStyle);
		addListItem(" Accounts", null, Resources.listStyle);
	}
	
	public void commandAction(AppCommand command, DisplayableView screen) {
		
		if(command == ListScreen.selectCommand) {
			// Indices follow the order items are added in buildMenu, so reordering there changes
			// which form each case opens. Any other index does nothing.
			switch(getSelectedIndex()) {
				case 0:
					PushEmail.display.setCurrent(new GeneralOptionsForm(" General Options"));
					
					break;
				case 1:
					PushEmail.display.setCurrent(new MailOptionsForm(" Mail options"));
					
					break;
				case 2:
					PushEmail.display.setCurrent(new SettingsForm(" Synchronization frequency"));
					
					break;
					
				case 3:
					PushEmail.display.setCurrent(new AccountsForm(" Manage accounts", this));
					
					break;
			}
		}
		else if(command == MenuCommands.backToMenuCommand) {
			// This title is used when there are no accounts. Otherwise the selected folder's title
			// is used, and the inbox appends its unread count, for example "(3)".
			String headerTitle = " Swiftpost";
			
			if(PushEmail.accounts.size() > 0) {
				headerTitle = ((NamedList)((Account)PushEmail.accounts.elementAt(PushEmail.selectedAccountIndex)).getFolders().elementAt(PushEmail.selectedFolderIndex)).getTitle();
				
				if(((Account)PushEmail.accounts.elementAt(PushEmail.selectedAccountIndex)).getUnreadCount() > 0 && PushEmail.selectedFolderIndex == Account.INBOX) {
					headerTitle += "(" + ((Account)PushEmail.accounts.elementAt(PushEmail.selectedAccountIndex)).getUnreadCount() + ")";
				}
			}
				
			// The old screen's animation is restarted before a new message list replaces it, and
			// the new list is refreshed before it is shown.
			PushEmail.mainForm.restartAnimation();
			PushEmail.mainForm = new MessageListScreen(headerTitle);
			PushEmail.mainForm.refreshScreen();
			PushEmail.display.setCurrent(PushEmail.mainForm);
		}
		else if(command == MenuCommands.helpItem) {
			MessageListScreen.openHelp();
		}
	}
}
