package unnamed;

class BackgroundTask extends Thread {

	final BasicForm owner;

	BackgroundTask(BasicForm ownerForm) {
		this.owner = ownerForm;
	}

	/**
	 * Runs a single Display2 update on this thread and then ends.
	 */
	public void run() {
		Display2.getInstance().update();
	}

}
