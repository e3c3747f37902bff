/*
 * Keeps a static, synchronized list of cron events and a single-threaded scheduler that runs one
 * CrontabRunnable over that list. The first successful add starts the scheduler with a 1 ms delay,
 * and each run then queues the next one through reschedule. Removing the last event shuts the
 * scheduler down with shutdownNow and clears the field, so a later add creates a fresh one.
 */
package com.lanteza.wms.util.crontab;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CrontabTimer
{
	private static List<CrontabEvent> events = Collections.synchronizedList(new LinkedList<CrontabEvent>());
	private static ScheduledExecutorService executor = null;
	private static CrontabRunnable runnable = new CrontabRunnable(events);

	public CrontabTimer()
	{
	}

	public static void reschedule(long delay)
	{
		executor.schedule(runnable, delay, TimeUnit.MILLISECONDS);
	}

	public static boolean add(CrontabEvent event)
	{
		// An equal event is removed before adding. Re-adding therefore replaces it and moves it to
		// the end of the list instead of creating a duplicate.
		if (events.contains(event))
			events.remove(event);
			
		boolean op = events.add(event);
		if (op && !isExecutorRunning())
		{
			startExecutor();
		}
		return op;
	}

	public static void remove(CrontabEvent event) {	
		events.remove(event);
		if (events.isEmpty())
		{
			stopExecutor();
		}
	}

	private static boolean isExecutorRunning()
	{
		if (executor == null)
			return false;
		return true;
	}

	private static void startExecutor()
	{
		if (executor == null)
		{
			executor = Executors.newSingleThreadScheduledExecutor();
			executor.schedule(runnable, 1, TimeUnit.MILLISECONDS);
		}
	}

	private static void stopExecutor()
	{
		if (executor != null)
		{
			executor.shutdownNow();
			executor = null;
		}
	}

}
