/*
 * Edits three global mail settings held in static fields of PushEmail: whether deleting also
 * deletes on the server, whether mails deleted on the server are synchronized, and how many days
 * mail is kept. Each choice is preselected from the current value when the form is built. Values
 * are written back only on the save command, which then shows an options-saved alert and starts a
 * background "saveOptions" task. The Yes/No choices list Yes at index 0, so a stored flag of 1
 * selects index 0 and 0 selects index 1.
 */
package unnamed;

import javax.microedition.lcdui.Choice;

import org.torsatix.main.PushEmail;

public class MailOptionsForm extends BaseForm implements CommandListener {
	ChoiceGroup syncDeletedChoice;
	ChoiceGroup deleteOnServerChoice;
	ChoiceGroup keepDaysChoice;

	public MailOptionsForm(String title) {
		this(title, Resources.defaultFormStyle);
	}

	public MailOptionsForm(String title, FormStyle style) {
		super(title, style);

		this.buildFields();
		MenuCommands.buildEditMenu(this);
		this.setCommandListener(this);
	}

	private void buildFields() {
		this.buildDeleteOnServerChoice();
		this.buildSyncDeletedChoice();
		this.buildKeepDaysChoice();

	}

	/**
	 * Maps days to index: 3→0, 5→1, 7→2, 15→3, 30→4. Any other value selects index 0, so a stored
	 * 10 shows " 3 days" and saving then stores 3.
	 */
	private void buildKeepDaysChoice() {
		this.append(new LabelItem("", " Keep messages for:", Resources.labelStyle));
		this.keepDaysChoice = new ChoiceGroup("", Choice.POPUP,
				Resources.choiceGroupStyle);
		this.keepDaysChoice.append(" 3 days", null, Resources.choiceItemStyle);
		this.keepDaysChoice.append(" 5 days", null, Resources.choiceItemStyle);
		this.keepDaysChoice.append(" 1 week", null, Resources.choiceItemStyle);
		this.keepDaysChoice.append(" 2 weeks", null, Resources.choiceItemStyle);
		this.keepDaysChoice.append(" 1 Month", null, Resources.choiceItemStyle);

		int selected;
		switch (PushEmail.keepMailsForXDays) {
		case 3: {
			selected = 0;
			break;
		}

		case 5: {
			selected = 1;
			break;
		}

		case 7: {
			selected = 2;
			break;
		}

		case 15: {
			selected = 3;
			break;
		}

		case 30: {
			selected = 4;
			break;
		}

		default: {
			selected = 0;
		}
		}

		this.keepDaysChoice.setSelectedIndex(selected, true);
		this.append(this.keepDaysChoice);

	}

	private void buildDeleteOnServerChoice() {
		this.append(new LabelItem("", " On delete, also delete mails on server?", Resources.labelStyle));
		this.deleteOnServerChoice = new ChoiceGroup("", Choice.POPUP,
				Resources.choiceGroupStyle);
		this.deleteOnServerChoice.append("Yes", null, Resources.choiceItemStyle);
		this.deleteOnServerChoice.append(" No", null, Resources.choiceItemStyle);

		int selected;
		// This choice reads synchronizeDeletedOnPhone: 0 selects " No", 1 and any other value
		// select "Yes".
		switch (PushEmail.synchronizeDeletedOnPhone) {
		case 0: {
			selected = 1;
			break;
		}

		case 1: {
			selected = 0;
			break;
		}

		default: {
			selected = 0;
		}
		}

		this.deleteOnServerChoice.setSelectedIndex(selected, true);
		this.append(this.deleteOnServerChoice);
	}

	private void buildSyncDeletedChoice() {
		this.append(new LabelItem("", " Synchronize mails deleted on server?", Resources.labelStyle));
		this.syncDeletedChoice = new ChoiceGroup("", Choice.POPUP,
				Resources.choiceGroupStyle);
		this.syncDeletedChoice.append("Yes", null, Resources.choiceItemStyle);
		this.syncDeletedChoice.append(" No", null, Resources.choiceItemStyle);

		int selected;
		// This choice reads synchronizeDeletedOnServer, with the same mapping as the choice above.
		switch (PushEmail.synchronizeDeletedOnServer) {
		case 0: {
			selected = 1;
			break;
		}

		case 1: {
			selected = 0;
			break;
		}

		default: {
			selected = 0;
		}
		}

		this.syncDeletedChoice.setSelectedIndex(selected, true);
		this.append(this.syncDeletedChoice);
	}

	/**
	 * Cancel opens a new OptionsForm rather than reusing an existing one. Save writes the fields
	 * through saveOptions, and saveTask is marked pending both there and here.
	 */
	public void commandAction(AppCommand c, DisplayableView d) {
		if (c == MenuCommands.cancelNavCommand) {
			PushEmail.display
					.setCurrent(new OptionsForm(" Options"));
		} else if (c == MenuCommands.saveCommand ) {
			this.getDeleteOnPhoneFlag();
			this.getSyncDeletedFlag();
			this.saveOptions();
			PushEmail.showOptionsSavedAlert();
			PushEmail.pushEmail.saveTask.setPending(true);
		} else if (c == MenuCommands.backToMenuCommand) {
			PushEmail.display.setCurrent(this);
		} else if (c == MenuCommands.helpItem) {
			MessageListScreen.openHelp();
		}

	}

	/**
	 * Index 0 (Yes) gives 1; No, or no selection (-1), gives 0.
	 */
	private int getDeleteOnPhoneFlag() {
		int deleteOnPhone = 0;
		int selected = this.deleteOnServerChoice.getSelectedIndex();

		switch (selected) {

		case 0: {
			deleteOnPhone = 1;
			break;
		}

		default: {
			deleteOnPhone = 0;
		}
		}

		return deleteOnPhone;
	}

	private int getSyncDeletedFlag() {
		int synchronizeDeleted = 0;
		int selected = this.syncDeletedChoice.getSelectedIndex();

		switch (selected) {

		case 0: {
			synchronizeDeleted = 1;
			break;
		}

		default: {
			synchronizeDeleted = 0;
		}
		}

		return synchronizeDeleted;
	}

	/**
	 * Each flag is written as 1 or 0 from its choice. The keep-days index maps back to 3, 5, 7, 15
	 * or 30, and an unexpected index stores 3. Persisting happens on a separate thread through
	 * NamedActionTask("saveOptions"), which calls PushEmail.saveOptions.
	 */
	private void saveOptions() {
		PushEmail.synchronizeDeletedOnPhone = this.getDeleteOnPhoneFlag();
		PushEmail.synchronizeDeletedOnServer = this.getSyncDeletedFlag();

		switch (this.keepDaysChoice.getSelectedIndex()) {
		case 0: {
			PushEmail.keepMailsForXDays = 3;
			break;
		}
		case 1: {
			PushEmail.keepMailsForXDays = 5;
			break;
		}
		case 2: {
			PushEmail.keepMailsForXDays = 7;
			break;
		}

		case 3: {
			PushEmail.keepMailsForXDays = 15;
			break;
		}

		case 4: {
			PushEmail.keepMailsForXDays = 30;
			break;
		}

		default: {
			PushEmail.keepMailsForXDays = 3;
			break;
		}
		}

		PushEmail.pushEmail.saveTask.setPending(true);
		new NamedActionTask("saveOptions").start();

	}
}
