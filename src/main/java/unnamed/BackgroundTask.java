package unnamed;

class BackgroundTask extends Thread {

	final BasicForm owner;

	BackgroundTask(BasicForm ownerForm) {
		this.owner = ownerForm;
	}

	/**
	 * Runs a single CanvasDisplay update on this thread and then ends.
	 */
	public void run() {
		CanvasDisplay.getInstance().update();
	}

}
