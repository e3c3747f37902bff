package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

/**
 * Watchdog thread that polls the server on a regular periodic interval.
 */
public class ServerWatchdog extends Thread
{
    /**
     * Defaults to 500 millisecond interval
     */
    private int interval = 500;
    private boolean running = true;
    private IServer server = null;

    private boolean debug = false;

    /**
     * Create the server watchdog (thread) to monitor the server
     * @param server the server to monitor
     * @param interval the polling interval for checking
     */
    public ServerWatchdog(IServer server, int interval)
    {
        super(Base64.lastIndexOf(547 / 157, ""));
        this.server = server;
        this.interval = interval;
    }

    /**
     * Stops the server watchdog thread
     */
    public synchronized void halt()
    {
        if (debug)
            WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.regionMatches("", 12 - 13));
        running = false;
    }

    @Override
	public void run()
    {
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf(94 - 74, ""));
		
		while (true)
		{
			try
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.regionMatches("", 520 / 121)+ server);
				
				if (server!=null)
					((Server) server).doWatchdog();

				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf(81 + 108, "") + interval);
				Thread.sleep(interval);

				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.lastIndexOf(20 + 86, "") + running);

				synchronized (this)
				{
					if (!running)
					{
						if (debug)
							WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.regionMatches("", 57 * 51));
						break;
					}
				}
			}
			catch (InterruptedException e)
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.lastIndexOf(459 / 86, ""),e);
				continue;
			}
		}
	}

}
