/*
 * Serializes the events of one live stream onto a thread pool. Callers add events under
 * runnerLock, and at most one run() drains the queue at a time, so a subclass gets processEvent
 * calls in arrival order, one at a time. The first addEvent that finds the runner idle sets
 * isRunning and submits it. run() clears isRunning only when it finds the queue empty, so later
 * events just join the queue.
 */
package com.lanteza.wms.stream.live;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.ThreadPool;

/**
 * Hands the packets and events of a live stream, in order, to its workers (packetizers, transcoders,
 * DVR recorders) on the handler thread pool.
 */
public abstract class LiveStreamRunnerBase implements Runnable
{
	public static final int EVENT_PACKET = 1;
	public static final int EVENT_RESETTIMECODES = 2;
	public static final int EVENT_ONMETADATA = 3;
	public static final int EVENT_CLOSE = 4;
	public static final int EVENT_SHUTDOWN = 5;

	/**
	 * After this many events a pooled run gives its thread back and resubmits itself; without a
	 * pool, the caller's thread drains the whole queue in one run() call.
	 */
	public static final int MAXEVENTSPERRUN = 50;

	class RunnerEvent
	{
		int type = EVENT_PACKET;
		AMFPacket packet = null;
		long timecode = 0;
		boolean flag = false;

		RunnerEvent(int type, AMFPacket packet, long timecode, boolean flag)
		{
			this.type = type;
			this.packet = packet;
			this.timecode = timecode;
			this.flag = flag;
		}
	}

	protected IMediaStream mediaStream = null;
	protected ThreadPool threadPool = null;
	protected List<RunnerEvent> events = new ArrayList<RunnerEvent>();
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();

	public LiveStreamRunnerBase(IMediaStream mediaStream, ThreadPool threadPool)
	{
		this.mediaStream = mediaStream;
		this.threadPool = threadPool;
	}

	protected void addEvent(RunnerEvent event)
	{
		boolean execute = false;
		synchronized (runnerLock)
		{
			events.add(event);
			if (!isRunning)
			{
				isRunning = true;
				execute = true;
			}
		}

		if (execute)
		{
			if (threadPool != null)
				threadPool.execute(this);
			else
				run();
		}
	}

	public void run()
	{
		int eventsRun = 0;
		boolean scheduleAgain = false;
		while (true)
		{
			RunnerEvent event = null;
			synchronized (runnerLock)
			{
				if (events.size() <= 0)
				{
					isRunning = false;
					break;
				}
				if (eventsRun >= MAXEVENTSPERRUN && threadPool != null)
				{
					// isRunning stays true here, so no addEvent submits a second runner while this
					// one waits to be rescheduled.
					scheduleAgain = true;
					break;
				}
				event = events.remove(0);
			}

			try
			{
				processEvent(event.type, event.packet, event.timecode, event.flag);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamRunnerBase.class).error("LiveStreamRunnerBase.run[" + mediaStream.getContextStr() + "]: ", e);
			}
			eventsRun++;
		}

		if (scheduleAgain)
			threadPool.execute(this);
	}

	protected abstract void processEvent(int type, AMFPacket packet, long timecode, boolean flag);

	public void handlePacket(AMFPacket packet)
	{
		addEvent(new RunnerEvent(EVENT_PACKET, packet, 0, false));
	}

	public void resetTimecodes()
	{
		addEvent(new RunnerEvent(EVENT_RESETTIMECODES, null, 0, false));
	}

	public IMediaStream getMediaStream()
	{
		return mediaStream;
	}
}
