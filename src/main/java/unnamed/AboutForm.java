package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.torsatix.main.PushEmail;

/**
 * Form to display the application name, version, website and copyright.
 * 
 */
public class AboutForm extends BaseForm implements CommandListener {

	/* UI items */
	private LabelItem appNameItem;

	LabelItem websiteItem;

	private LabelItem copyrightItem;

	/* Build properties */
	private String appName;

	private String copyrightText;

	private String version;

	private String websiteUrl;

	/**
	 * Main constructor
	 * 
	 * @param title
	 *            String representing screen title
	 */
	public AboutForm(String title) {
		this(title, Resources.defaultFormStyle);
	}

	/**
	 * Main constructor
	 * 
	 * @param fStyle
	 *            FormStyle to associate with the HeaderForm
	 */
	public AboutForm(String title, FormStyle fStyle) {
		super(title, fStyle);

		// Initialize the screen
		initialize();
	}

	/**
	 * Initializes the UI
	 */
	public void initialize() {

		appName = "SmartMail";
		copyrightText = "Copyright 2009 Acme Labs\nAll rights reserved";
		version = "2.1.30";
		websiteUrl = "http://www.acme.example";

		// Build the website label
		websiteItem = new LabelItem("", websiteUrl, Resources.linkLabelStyle);

		// Build the app name label
		appNameItem = new LabelItem("", appName + " " + version, Resources.titleLabelStyle);

		// Build copyright text
		copyrightItem = new LabelItem("", copyrightText, Resources.copyrightLabelStyle);

		Image ownLogoImage;

		// Get the icon images for the app
		try {
			// A missing image is skipped and the rest of the form is still built.
			ownLogoImage = Image.createImage("/iconPushEmailForms.png");

			appendItem(new ImageItem(null, ownLogoImage,
					16,
					" SmatMailIcon", 0, Resources.imageItemStyle));
		} catch (IOException ioe) {

		}

		appendItem(appNameItem);

		appendItem(websiteItem);

		// Get the logo image
		try {
			// Same as above: if the second image fails to load, the form is built without it.
			ownLogoImage = Image.createImage("/A2Logo.png");

			appendItem(new ImageItem(null, ownLogoImage,
					16,
					" SmatMailIcon", 0, Resources.imageItemStyle));
		} catch (IOException ioe) {

		}

		appendItem(copyrightItem);

		// Menu Items
		addCommand(MenuCommands.backToMenuCommand);
		
		// Add Help command
		addCommand(MenuCommands.helpItem);

		// Set listeners
		setCommandListener(this);
	}

	/**
	 * @see CommandListener.commandAction(AppCommand, DisplayableView)
	 */
	public void commandAction(AppCommand command, DisplayableView displayable) {

		if (command == MenuCommands.backToMenuCommand) {
			PushEmail.display.setCurrent(PushEmail.mainForm);
		} else if (command == MenuCommands.helpItem) { // Help system pressed
			MessageListScreen.openHelp();
		}

	}

}
