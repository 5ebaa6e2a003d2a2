/*
 * A thread that shuts down its CanvasDisplay, then marks its worker state 0 and inactive.
 */
package unnamed;

class WorkerThread extends Thread {
	
	final CanvasDisplay owner;

	WorkerThread(CanvasDisplay display) {
		super();
		owner = display;
	}

	public void run() {
		owner.shutdown();
		CanvasDisplay.setWorkerState(owner, 0);
		CanvasDisplay.setWorkerActive(owner, false);
	}

}
