/*
 * A list screen for walking the device's file system to pick a file to attach, or, in directory
 * mode, a folder to save into. The current directory, chosen entry, mode and parent screen are
 * static, so every constructor resets them and all instances share them. Listing the root,
 * changing directory and opening a file each start a NamedActionTask with a task name and this
 * screen. commandAction maps menu commands to these tasks or to screen changes, and focus changes
 * rebuild the menu depending on whether the entry is a directory.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Image;

import org.torsatix.main.PushEmail;

//This class displays a file browser screen.
public class FileBrowser extends ListScreen implements CommandListener,
		FocusChangeListener {

	/**
	 * Trimmed text of the last chosen entry; ".." is set to move up a level.
	 */
	public static String selectedEntry = "";

	/**
	 * Set while an attachment is processing; the cancel command clears it and attachBusy.
	 */
	public static boolean attaching = false;

	public static boolean attachBusy = false;

	/**
	 * Screen shown before the progress alert, restored and cleared on cancel.
	 */
	private DisplayableView previousScreen = null;

	private Alert attachAlert;

	/**
	 * Starts at the separator alone; a length above 1 means the browser is below the root.
	 */
	public static String currentDirectory = FileAccess.separator;

	Image fileIcon = null;

	Image dirIcon = null;

	public static boolean directoryMode = false;

	/**
	 * Shown on exit, and by back at the root; the save command casts it to AttachmentScreen.
	 */
	public static ActiveScreen parentScreen;

	public FileBrowser(String aTitle, ActiveScreen parent) {
		this(aTitle, parent, Resources.DEFAULT_STYLE);
	}

	public FileBrowser(String aTitle, ActiveScreen parent, boolean aDirMode) {
		this(aTitle, parent, aDirMode, Resources.DEFAULT_STYLE);
	}

	/**
	 * Resets the shared statics, then loadIcons registers listeners and starts the root listing.
	 */
	public FileBrowser(String aTitle, ActiveScreen parent, FormStyle aStyle) {
		super(aTitle, Choice.IMPLICIT, aStyle);
		parentScreen = parent;
		directoryMode = false;
		selectedEntry = "";
		currentDirectory = FileAccess.separator;
		loadIcons();
	}

	public FileBrowser(String aTitle, ActiveScreen parent, boolean aDirMode,
			FormStyle aStyle) {
		this(aTitle, parent, aStyle);
		directoryMode = aDirMode;
		// The menu was built before the mode was known; directory mode adds Save File.
		MenuCommands.buildFileBrowserMenu(this);
	}

	/**
	 * A failure to load either icon is ignored, leaving it null. Menu, listeners and the root task
	 * are set up regardless.
	 */
	private void loadIcons() {
		try {
			dirIcon = Image.createImage("/directory.png");
			fileIcon = Image.createImage("/file.png");

		} catch (IOException icoError) {
		}
		MenuCommands.buildFileBrowserMenu(this);
		setCommandListener(this);
		setFocusChangeListener(this);

		// Now go to root folder
		new NamedActionTask("root directory", this).start();
	}

	public void commandAction(AppCommand command, DisplayableView displayable) {
		if (command == MenuCommands.openItem) {
			AppLog.log("FileSystemBrowser.commandAction",
					"Selected index ...  " + getSelectedIndex(), "4");
			// The trimmed text of the selected entry becomes the target; an empty entry starts no
			// task.
			selectedEntry = (this.getItemText(getSelectedIndex())).trim();

			AppLog.log("FileSystemBrowser.commandAction", "Go to folder "
					+ selectedEntry, "4");

			if ((selectedEntry != null) && (selectedEntry.length() != 0)) {
				new NamedActionTask("change directory", this).start();
			}

		} else if (command == MenuCommands.backToMenuCommand) {
			// At the root the browser returns to parentScreen; elsewhere it moves up through "..".
			if (currentDirectory.length() > 1) {
				selectedEntry = "..";
				new NamedActionTask("change directory", this).start();
			} else {
				PushEmail.display.show(parentScreen);
			}
		} else if (command == MenuCommands.attachItem) {
			attachSelectedFile();
		} else if (command == MenuCommands.saveFileCommand) {
			// Valid only when parentScreen is an AttachmentScreen; its display name seeds the save
			// form.
			String fileName = ((AttachmentScreen) parentScreen)
					.getDisplayName();
			PushEmail.display.show(new SaveFileForm(currentDirectory, fileName, this));
		} else if (command == MenuCommands.exitCommand) {
			PushEmail.display.show(parentScreen);
		}
		// Checked separately from the chain above: cancel on the progress alert resets both flags
		// and returns to the earlier screen.
		if (command == MenuCommands.cancelDialogCommand) {
			attaching = false;
			attachBusy = false;
			PushEmail.display.show(previousScreen);
			previousScreen = null;
		}

	}

	private void attachSelectedFile() {
		attaching = true;
		// Captured before the alert is shown, so cancel returns to the screen that was current
		// before it.
		previousScreen = PushEmail.display.getCurrent();
		attachAlert = new Alert(" Attaching",
				" Processing, please wait...", null, AlertType.PROGRESS,
				Resources.ALERT_STYLE);
		attachAlert.addCommand(MenuCommands.cancelDialogCommand);
		Gauge gauge = new Gauge("", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING,
			Resources.GAUGE_STYLE);
		attachAlert.setIndicator(gauge);
		attachAlert.setCommandListener(this);
		PushEmail.display.show(attachAlert);
		AppLog.log("FileSystemBrowser.commandAction",
				"Selected index ...  " + getSelectedIndex(), "4");
		selectedEntry = (this.getItemText(getSelectedIndex())).trim();

		AppLog.log("FileSystemBrowser.commandAction", "Go to folder "
				+ selectedEntry, "4");

		if ((selectedEntry != null) && (selectedEntry.length() != 0)) {
			// The progress alert is already on screen when the open task starts.
			new NamedActionTask("open file", this).start();
		}
	}

	public void onItemChanged(ActiveScreen parentScreen) {
		// An entry ending in the separator, or "..", is a directory, and the menu is rebuilt with
		// that flag.
		String path = this.getItemText(getSelectedIndex()).trim();
		MenuCommands
				.buildFileBrowserMenu(this, (path.endsWith(FileAccess.separator) || path
						.equals("..")));

	}


}
