/*
 * Runs a loop on its own thread that calls the host's watchdog routine and then sleeps for the
 * configured interval, repeating until halt is called. runCount counts the passes, and the
 * debugLogging flag gates all trace output.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VHostWatchdog extends VHostWorkerThread
{
	private VHost vHost = null;
	private int sleepInterval = 1000;
	private boolean running = true;
	private boolean debugLogging = false;
	private long runCount = 0;
	
	public VHostWatchdog(VHost vHost, int sleepInterval)
	{
		super(vHost);
		this.vHost = vHost;
		this.sleepInterval = sleepInterval;
	}

	/**
	 * Only clears the flag. The loop sees it after its current sleep ends, so stopping can take up
	 * to one full interval.
	 */
	public synchronized void halt()
	{
		if(debugLogging)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf(169, ""));
		running = false;
	}
	
	public long getRunCount()
	{
		return runCount;
	}
	
	@Override
	public void run()
	{
		if(debugLogging)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf(47, ""));

		while (true) 
		{
			try 
			{
				if(debugLogging)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf(1575, "")+vHost);
				
				// Incremented before the host call, so it also counts passes whose call threw.
				runCount++;
				
				if(vHost != null)
					vHost.doWatchdog();

				if(debugLogging)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.regionMatches("", 230)+sleepInterval); 
				
				Thread.sleep(sleepInterval);
             	
				if(debugLogging)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf(153, "")+running);
				
				synchronized (this) 
				{
				     if (!running) 
				     {
				          break;
				     }
				}
			} 
			catch (Exception e) 
			{
				if(debugLogging)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.lastIndexOf(-114, ""), e);
			}
			
		}
		
		if(debugLogging)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf(6, ""));
	}

}
