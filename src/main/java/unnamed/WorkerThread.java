package unnamed;

class WorkerThread extends Thread {
	
	final Display2 owner;

	WorkerThread(Display2 wr) {
		super();
		owner = wr;
	}

	/**
	 * Shutdown runs first, and the worker state is cleared only after it returns.
	 */
	public void run() {
		owner.shutdown();
		Display2.setWorkerState(owner, 0);
		Display2.setWorkerActive(owner, false);
	}

}
