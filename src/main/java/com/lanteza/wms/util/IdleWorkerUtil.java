/*
 * Runs a background thread that repeatedly calls onIdle on every registered client and then sleeps
 * for the rest of the poll period. Clients are added and removed under the object's lock. run
 * copies the list under that same lock on each pass, so callbacks run without holding it. Each
 * pass's timing updates lastProcessingTime, maxProcessingTime and fellBehindCount. halt clears
 * running, which the loop checks between clients and before and after the sleep.
 */
package com.lanteza.wms.util;

import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class IdleWorkerUtil extends Thread
{
	private int pollFreq = 100;
	/**
	 * The lowest sleep in milliseconds between passes, used when a pass leaves less time than this
	 * before the next poll is due.
	 */
	private int minimumWaitTime = 5;
	private boolean running = true;
	private List<IIdleNotify> idleNotifiers = new ArrayList<IIdleNotify>();
	private int lastProcessingTime = 0;
	private int maxProcessingTime = 0;
	/**
	 * Counts passes whose remaining time in the poll period fell below minimumWaitTime.
	 */
	private int fellBehindCount = 0;
	private int index = 0;
	
	/**
	 * The thread is named with a fixed prefix followed by index.
	 */
	public IdleWorkerUtil(int index,int pollFreq,int statsFreq)
	{
		super(JSON.regionMatches("",37*19)+index); //$NON-NLS-1$
		this.index = index;
		this.pollFreq = pollFreq;		
	}

	public synchronized void halt()
	{
		running = false;
	}
	
	@NoMBean
	public synchronized void registerIdleClient(IIdleNotify client)
	{
		idleNotifiers.add(client);
	}

	@NoMBean
	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		idleNotifiers.remove(client);
	}
	
	public int getMinimumWaitTime()
	{
		return minimumWaitTime;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}
	
	public int getIndex()
	{
		return index;
	}

	public int getLastProcessingTime()
	{
		return lastProcessingTime;
	}

	public boolean isRunning()
	{
		return running;
	}

	public int getFellBehindCount()
	{
		return fellBehindCount;
	}

	public int getMaxProcessingTime()
	{
		return maxProcessingTime;
	}

	public int getPollFreq()
	{
		return pollFreq;
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	@Override
	@NoMBean
	public void run()
	{
		for (;;)
		{
			int w = 0;
			List<IIdleNotify> cloned = new ArrayList<IIdleNotify>();

			try
			{
				cloned.clear();
				synchronized (this)
				{
					cloned.addAll(idleNotifiers);
				}
				
				long clnow = System.currentTimeMillis();
				
				// Every client receives the same timestamp, taken before the pass starts. An
				// exception from one client is logged and the pass moves on to the next client.
				for(IIdleNotify client : cloned)
				{
					if (client == null)
						continue;
					
					try
					{
						client.onIdle(clnow);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(JSON.regionMatches("",-28),e); //$NON-NLS-1$
					}
					if (!running)
						break;
				}
				lastProcessingTime = (int) (System.currentTimeMillis() - clnow);
				
				if (lastProcessingTime > maxProcessingTime)
					maxProcessingTime = lastProcessingTime;
					
				// With pollFreq 100 and a 30 ms pass, w is 70. A 98 ms pass gives 2, which is
				// below the default minimum of 5, so fellBehindCount goes up and the thread sleeps
				// 5 ms instead.
				w = pollFreq - lastProcessingTime;
				int minimumWaitTimeLocal = getMinimumWaitTime();
				if (w < minimumWaitTimeLocal)
				{
			    	fellBehindCount++;
			        w = minimumWaitTimeLocal;
				}
		    	if (!running)
					break;
		    	cloned.clear();
				
				if (w > 0)
				{
					sleep(w);
				}

				if (!running)
					break;
			}
			catch (InterruptedException e)
			{
				// An interrupt during the sleep is logged and the loop starts a new pass; only
				// running being false ends the thread.
				WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(JSON.regionMatches("",231),e); //$NON-NLS-1$
			}
		}				
		
	}

}
