package unnamed;

import org.torsatix.main.PushEmail;

/**
 * File-name form of "Save File": shows the folder chosen in the FileBrowser and the name
 * to save under; Save File hands the name to AttachmentScreen.saveAs, Back returns to the browser.
 */
public class SaveFileForm extends BaseForm implements CommandListener
{
	private TextField nameField;

	private FileBrowser browser;

	public SaveFileForm(String path, String fileName, FileBrowser browser)
	{
		this(path, fileName, browser, Resources.defaultFormStyle);
	}

	public SaveFileForm(String path, String fileName, FileBrowser browser, FormStyle style)
	{
		super(" Save File", style);
		this.browser = browser;
		append(new LabelItem(" Folder:", path, Resources.labelStyle));
		nameField = new TextField(" File name:", fileName, 128, TextField.ANY, Resources.textFieldStyle);
		append(nameField);
		MenuCommands.buildSaveFileMenu(this);
		setCommandListener(this);
	}

	public void commandAction(AppCommand command, DisplayableView source)
	{
		if (command == MenuCommands.saveFileCommand)
		{
			// Surrounding spaces are dropped. A blank name does nothing and the form stays open.
			String fileName = nameField.getString().trim();
			// FileBrowser.parentScreen must be an AttachmentScreen here, or the cast throws
			// ClassCastException.
			if (fileName.length() > 0)
			{
				((AttachmentScreen) FileBrowser.parentScreen).saveAs(fileName);
			}
		}
		else if (command == MenuCommands.backToMenuCommand)
		{
			// Back shows the browser this form was built with, whatever parentScreen holds.
			PushEmail.display.setCurrent(browser);
		}
	}
}
