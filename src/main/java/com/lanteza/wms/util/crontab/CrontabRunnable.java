/*
 * Performs one tick of the cron loop: it checks every event in the shared list against the current
 * time, fires the handler of each match, and then asks CrontabTimer to run it again at the start
 * of the next minute. The list is the one owned by CrontabTimer, so events added or removed there
 * are seen on the next tick.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;

import org.joda.time.MutableDateTime;

public class CrontabRunnable implements Runnable
{
	
	private static final Class<CrontabRunnable> loggerClass = CrontabRunnable.class;
	protected List<CrontabEvent>		list = null;

	public CrontabRunnable(List<CrontabEvent> list)
	{
		this.list = list;
	}

	@Override
	public void run()
	{
		boolean debugLog = false;
		MutableDateTime now = MutableDateTime.now();
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.regionMatches("", 336/74) + now.toString(CrontabEvent.DT_FORMAT));
		}
		for (CrontabEvent event : list)
		{
			// After the loop, debugLog holds the flag of the last event in the list, and that flag
			// controls the delay log below.
			debugLog = event.isDebugOn();
			if (event.isMatch(now))
			{
				ICrontabEventHandler evh = event.getEventHandler();
				if (evh != null)
				{
					evh.onCronEvent(event);
				}
			}
		}
		
		long delay = 0;
		MutableDateTime nextRun = MutableDateTime.now();
		long curTimeMillis = nextRun.getMillis();
		// Flooring to the whole minute and adding one gives the next minute boundary. For example,
		// at 10:15:42.300 the next run is 10:16:00.000, so the delay is 17,700 ms.
		nextRun.minuteOfDay().roundFloor().addMinutes(1);
		delay = nextRun.getMillis() - curTimeMillis;
		if (delay < 0)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(JSON.regionMatches("", 3*51));
			delay = 1;
		}
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(-23 - -54, "") + delay + Base64.lastIndexOf(-5 - -58, ""));
		}
		CrontabTimer.reschedule(delay);
		
	}

}
