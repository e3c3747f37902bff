/*
 * Loops waiting on a private lock for the GC frequency, then runs one housekeeping pass outside
 * the lock. quit clears the flag and wakes the wait, so the thread ends without sleeping out the
 * rest of the period.
 */
package com.lanteza.wms.mediacache.worker;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCache;

/**
 * Background thread that runs the cache housekeeping (MediaCache.doWork) every GC period (milliseconds).
 */
public class MediaCacheWorker extends Thread
{
	private MediaCache mediaCache = null;
	private boolean running = true;
	private Object lock = new Object();

	public MediaCacheWorker(MediaCache mediaCache)
	{
		this.mediaCache = mediaCache;
	}

	public void quit()
	{
		synchronized (lock)
		{
			running = false;
			lock.notifyAll();
		}
	}

	public void run()
	{
		while (true)
		{
			// Read on every pass, so a changed frequency applies to the next cycle; any value
			// under 100, including 0, which would make wait block forever, becomes 100.
			long waitTime = Math.max(mediaCache.getGCFrequency(), 100);
			synchronized (lock)
			{
				if (!running)
					break;
				try
				{
					lock.wait(waitTime);
				}
				catch (InterruptedException e)
				{
					break;
				}
				// Checked again after waking, so a quit during the wait skips the last pass.
				if (!running)
					break;
			}
			try
			{
				// A failed pass is logged and the loop goes on; only quit or an interrupt ends the
				// thread.
				mediaCache.doWork();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheWorker.class).error("MediaCacheWorker.run: ", e);
			}
		}
	}
}
