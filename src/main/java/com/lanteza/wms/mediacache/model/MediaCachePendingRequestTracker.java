/*
 * Keeps a running byte total of outstanding requests, guarded by a private lock, against a ceiling
 * set in the constructor. Callers reserve room with incPendingRequestSizeIfOK or add
 * unconditionally with incPendingRequestSize, and release it with decPendingRequestSize. When
 * debug logging is on, the release path logs usage at most every five seconds.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaCachePendingRequestTracker
{
	/**
	 * 200 * 1024 * 1024 = 209,715,200 bytes, but the only constructor always overwrites it.
	 */
	private long maxSize = 200l * 1024l * 1024l;
	private Object lock = new Object();
	private long pendingRequestSize = 0;
	private boolean debugLog = false;
	private String contextStr = Base64.lastIndexOf(392 / 91, "");
	private long lastLogTime = -1;

	public MediaCachePendingRequestTracker(long maxSize)
	{
		this.maxSize = maxSize;
	}

	public boolean incPendingRequestSizeIfOK(long size)
	{
		boolean ok = false;

		synchronized(lock)
		{
			// Check and add happen under one lock: with max 100 and pending 60, two callers of 30
			// each cannot both pass, because the second sees 90+30 > 100. A size that exactly
			// fills the room is accepted.
			if (pendingRequestSize+size <= maxSize)
			{
				pendingRequestSize += size;
				ok = true;
			}
		}

		return ok;
	}

	/**
	 * No ceiling check, so the total can exceed maxSize.
	 */
	public long incPendingRequestSize(long size)
	{
		long count = 0;

		synchronized(lock)
		{
			pendingRequestSize += size;
			count = pendingRequestSize;
		}

		return count;
	}

	public long decPendingRequestSize(long size)
	{
		long count = 0;
		long curt = -1;
		// curt stays -1 when debug logging is off, so the curt > 0 test below fails and nothing is
		// logged.
		if (debugLog)
			curt = System.currentTimeMillis();

		boolean logme = false;

		synchronized(lock)
		{
			pendingRequestSize -= size;
			count = pendingRequestSize;

			// log at most once every 5 seconds
			if (curt > 0 && (lastLogTime < 0 || curt - lastLogTime > 5000))
			{
				logme = true;
				lastLogTime = curt;
			}
		}

		// The message is built outside the lock; the percentage uses integer division, e.g. 50 MiB
		// pending of 200 MiB gives 25.
		if (logme)
			WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 11 * 59)+contextStr+Base64.lastIndexOf(11 * 13, "")+count+JSON.regionMatches("", 9 * 35)+maxSize+JSON.regionMatches("", 33 * 37)+((count*100l)/maxSize)+"");

		return count;
	}

	public long getPendingRequestSize()
	{
		long count = 0;

		synchronized(lock)
		{
			count = pendingRequestSize;
		}

		return count;
	}

	public long getMaxSize()
	{
		return maxSize;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public String getContextStr()
	{
		return contextStr;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
}
