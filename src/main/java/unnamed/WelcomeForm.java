/*
 * First-run welcome screen whose text depends on two flags in PushEmail. With genericApp set and
 * oviStore clear, it adds an explanation and a selectable homepage link; otherwise it shows only a
 * heading. Continue replaces the app's splash form with a new one and shows it. Selecting the link
 * asks the platform to open the homepage and then exits the app.
 */
package unnamed;

import org.torsatix.main.PushEmail;

public class WelcomeForm extends BaseForm implements CommandListener {
	
	private LabelItem linkField;
	
	String homepageUrl = "";
	
	public WelcomeForm(String title) {
		this(title, Resources.welcomeStyle);
	}
	
	public WelcomeForm(String title, FormStyle formStyle) {
		super(title, formStyle);
		
		this.homepageUrl = "http://www.swiftpost.example";
		
		if(PushEmail.genericApp && !PushEmail.oviStore) {
			
			this.addText("Welcome to\nSwiftpost!", Resources.emphasisStyle);
			this.addText("\nThis is a Generic Application version.\nTo download an appropriate version according to your language and cellphone go to", Resources.bodyStyle);
			
			linkField = new LabelItem("", homepageUrl, Resources.linkStyle);
			linkField.setAlignment(2);
			linkField.setCommand(MenuCommands.goToDoveItem);
			this.addItem(linkField);
			
			this.addText("\nYou may also continue using this version and download the other at any time.", Resources.bodyStyle);
			
		}
		else {
			this.addText("Welcome to\nSwiftpost!", Resources.headingStyle);
		}
		
		this.addText("\nFor more information please contact Swiftpost Support Team:", Resources.bodyStyle);
		this.addText("support@swiftpost.example", Resources.emphasisStyle);
		
		this.addCommand(MenuCommands.continueCommand);
		this.addCommand(MenuCommands.helpItem);
		
		this.setCommandListener(this);
	}
	
	public void commandAction(AppCommand command, DisplayableView screen) {
		
		if(command == MenuCommands.goToDoveItem) {
			try {
				// When the license keeps its serial, the serial and that flag are appended to the
				// homepage address as query parameters.
				String param = "";
				
				if(PushEmail.pushEmail.licenseInfo.isKeepSerial()) {
					param = "?Serial=" + PushEmail.pushEmail.licenseInfo.getSerial() + "&Keep-Serial=" + PushEmail.pushEmail.licenseInfo.isKeepSerial() + "&cv=1";
				}
				
				// Settings are saved and the started flag is cleared before exit. Any exception
				// from the platform request, the save or the exit is caught and ignored.
				PushEmail.pushEmail.platformRequest(homepageUrl + param);
				PushEmail.pushEmail.saveTask.requestSave(true);
				PushEmail.started = false;
				PushEmail.pushEmail.exitPushEmail();
			}
			catch(Exception e) {
				
			}
		}
		else if(command == MenuCommands.continueCommand) {
			PushEmail.pushEmail.splashForm = new SplashForm(" Welcome!");
			PushEmail.display.setCurrent(PushEmail.pushEmail.splashForm);
		}
		else if(command == MenuCommands.helpItem) {
			MessageListScreen.openHelp();
		}
	}
}
