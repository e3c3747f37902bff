/*
 * Runs a background loop that calls ping on the assigned module, if one is set, and then sleeps
 * interval milliseconds (4000 by default). It repeats until doStop clears the running flag under
 * the shared lock. Exceptions from ping or the sleep are logged, and the loop goes on.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VerimatrixPinger extends Thread
{
	protected boolean running = true;
	protected Object lock = new Object();
	protected ModuleDRMVerimatrix module = null;
	protected int interval = 4000;
	
	/**
	 * @param interval the interval to set
	 */
	public void setInterval(int interval)
	{
		this.interval = interval;
	}

	/**
	 * @param module the module to set
	 */
	public void setModule(ModuleDRMVerimatrix module)
	{
		this.module = module;
	}

	public void doStop()
	{
		synchronized (lock)
		{
			running = false;
		}
	}
	
	@Override
	public void run()
	{
		do
		{
			try
			{
				if (module != null)
					module.ping();
				Thread.sleep(interval);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPinger.class).error(JSON.regionMatches("", 12 + 41), e);
			}
			
			// The flag is read only after ping and the sleep have finished, so a stop can take up
			// to one full interval to end the loop.
			synchronized (lock)
			{
				if (!running)
					break;
			}
		}
		while (true);
	}
}
