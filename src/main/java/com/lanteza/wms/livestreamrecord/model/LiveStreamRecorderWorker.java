/*
 * Drives a recorder from its own thread. Between work() calls it waits up to 50 ms, and it stops
 * when quit() is called or work() throws. workStop() then runs exactly once in the finally block,
 * and only after that does running() turn false.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Background thread that keeps calling the recorder's work() until told to quit, then calls workStop()
 */
public class LiveStreamRecorderWorker extends Thread
{
	public static final int SLEEP_TIME = 50;

	private LiveStreamRecorderBase recorder = null;
	private boolean quit = false;
	/**
	 * running is true from construction, not from start(), until run() has returned from
	 * workStop().
	 */
	private boolean running = true;

	public LiveStreamRecorderWorker(LiveStreamRecorderBase recorder)
	{
		super();
		this.recorder = recorder;
	}

	public synchronized void quit()
	{
		quit = true;
		notifyAll();
	}

	public synchronized boolean running()
	{
		return running;
	}

	private synchronized boolean isQuit()
	{
		return quit;
	}

	public void run()
	{
		try
		{
			while (!isQuit())
			{
				recorder.work();

				// quit is rechecked under the same monitor that quit() notifies. A quit set
				// between isQuit() and wait() therefore skips the wait instead of being missed,
				// and otherwise notifyAll ends the wait early.
				synchronized(this)
				{
					if (!quit)
						wait(SLEEP_TIME);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamRecorderWorker.class).error("LiveStreamRecorderWorker.run", e);
		}
		finally
		{
			try
			{
				recorder.workStop();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamRecorderWorker.class).error("LiveStreamRecorderWorker.workStop", e);
			}

			synchronized(this)
			{
				running = false;
			}
		}
	}
}
