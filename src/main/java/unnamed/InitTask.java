/*
 * Runnable that saves the form's APN data, then starts app initialisation.
 */
package unnamed;

import org.torsatix.main.PushEmail;

class InitTask implements Runnable {
	
	final ApnSettingsForm form;
	
	InitTask(ApnSettingsForm form) {
		this.form = form;
	}
	
	public void run() {
		form.saveApnData();
		PushEmail.pushEmail.initApp();
	}
}
