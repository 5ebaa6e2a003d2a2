package unnamed;

/**
 * Background thread (PushEmail.saveTask) that writes the settings, accounts and mail to RMS
 * through PushEmailHelper.saveSettings() whenever a save has been requested. Callers ask for a
 * save after account, mail, contact and option changes; several requests made before the thread
 * wakes up give one save. halt() ends the thread after a last save of any pending request.
 */
public class SaveTask extends Thread
{
	/** When false, requests are kept but not written until it is set true again. */
	private static boolean refreshEnabled = true;

	/**
	 * Guards saveRequested and running. refreshEnabled is read under it but set without it.
	 */
	private final Object lock = new Object();
	private boolean saveRequested;
	private boolean running = true;
	private boolean started;

	public SaveTask()
	{
	}

	public static void setRefreshEnabled(boolean enabled)
	{
		refreshEnabled = enabled;
	}

	public static boolean isRefreshEnabled()
	{
		return refreshEnabled;
	}

	/**
	 * Starts the thread once; a later call (initApp can run twice) is ignored instead of throwing
	 * IllegalThreadStateException.
	 */
	public synchronized void start()
	{
		// The synchronized start means two racing calls still start the thread only once.
		if (!started)
		{
			started = true;
			super.start();
		}
	}

	/** Asks for a save when requested is true. */
	public void requestSave(boolean requested)
	{
		// A false argument does nothing; a request is never withdrawn this way.
		if (requested)
		{
			synchronized (lock)
			{
				// This is a flag, not a count, so any number of requests made during one wait give
				// a single save.
				saveRequested = true;
				lock.notify();
			}
		}
	}

	/** Same as requestSave. */
	public void setRefreshRequested(boolean requested)
	{
		requestSave(requested);
	}

	/** Same as requestSave. */
	public void save(boolean requested)
	{
		requestSave(requested);
	}

	/** Same as requestSave. */
	public void setSaved(boolean requested)
	{
		requestSave(requested);
	}

	/** Same as requestSave. */
	public void setPending(boolean requested)
	{
		requestSave(requested);
	}

	/** Same as requestSave. */
	public void setSyncPending(boolean requested)
	{
		requestSave(requested);
	}

	/** Same as requestSave. */
	public void setRunning(boolean requested)
	{
		requestSave(requested);
	}

	/** Same as requestSave. */
	public void schedule(boolean requested)
	{
		requestSave(requested);
	}

	/** Same as requestSave. */
	public void setDirty(boolean requested)
	{
		requestSave(requested);
	}

	public boolean isSaveRequested()
	{
		synchronized (lock)
		{
			return saveRequested;
		}
	}

	/** Ends the thread; a pending save request is written first, on the calling thread. */
	public void halt()
	{
		boolean pending;
		synchronized (lock)
		{
			// Clearing the request under the lock keeps the thread from writing the same request a
			// second time.
			running = false;
			pending = saveRequested;
			saveRequested = false;
			lock.notify();
		}
		if (pending)
		{
			// This last save runs even while refreshEnabled is false.
			PushEmailHelper.saveSettings();
		}
	}

	public void run()
	{
		while (true)
		{
			synchronized (lock)
			{
				while (running && !(saveRequested && refreshEnabled))
				{
					try
					{
						// setRefreshEnabled does not notify, so this timed wait is what lets held
						// requests go out within about a second of it turning true.
						lock.wait(1000);
					}
					catch (InterruptedException e)
					{
					}
				}
				if (!running)
				{
					return;
				}
				// The flag is cleared before saving, so a request made during the save leads to
				// another save.
				saveRequested = false;
			}
			try
			{
				// Any failure is swallowed so the thread keeps running. The failed request is not
				// retried.
				PushEmailHelper.saveSettings();
			}
			catch (Throwable t)
			{
			}
		}
	}
}
