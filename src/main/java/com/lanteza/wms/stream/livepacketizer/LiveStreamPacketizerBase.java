/*
 * Turns the packet, stream-start and stream-reset entry points into queued events. run() hands
 * these to the subclass's internal methods on the virtual host's handler thread pool, one at a
 * time and in arrival order. The queue is bounded and drained in slices, so a busy packetizer
 * gives its pool thread back and resubmits itself. Separately, onIdle compares the last touch time
 * against the stream timeouts and removes the packetizer from the stream map once its source goes
 * quiet. shutdown marks it inactive and unregisters it from the idle workers.
 */
package com.lanteza.wms.stream.livepacketizer;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;
import com.lanteza.wms.timedtext.live.model.TimedTextLiveContext;
import com.lanteza.wms.util.IIdleNotify;

/**
 * Base of the live stream packetizers: queues the packets and stream events of the source stream and
 * hands them to the packetizer on the handler thread pool; shuts the packetizer down when the source
 * stream stays idle.
 */
public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify, Runnable
{
	/**
	 * These codes are used only in this class's own queue; they differ from the event codes of
	 * LiveStreamRunnerBase.
	 */
	public final static int EVENT_PACKET = 0;
	public final static int EVENT_STARTSTREAM = 1;
	public final static int EVENT_RESETSTREAM = 2;

	protected LiveStreamPacketizerItem liveStreamPacketizerItem = null;
	protected IApplicationInstance appInstance = null;
	protected String streamName = null;
	protected String packetizerName = null;
	protected WMSProperties properties = new WMSProperties();
	protected int id = 0;

	/**
	 * Milliseconds: after the first touch, 300000 (five minutes) without a further touch; with no
	 * touch at all, 60000 (one minute). When either passes, checkTimeout removes the packetizer.
	 */
	protected int streamTimeout = 1000 * 60 * 5;
	protected int streamStartupTimeout = 1000 * 60 * 1;
	/**
	 * Both stay -1 until set: lastStreamUpdate by touch, and lastStreamStartTime by the first
	 * timeout check that finds no touch yet.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	/**
	 * Minimum gap in milliseconds between timeout checks made from onIdle.
	 */
	protected int checkTimeoutInterval = 250;
	/**
	 * Guards isActive, the two timeout values and the two stream timestamps, which both the idle
	 * callback and the packet path use.
	 */
	protected Object timeoutLock = new Object();
	protected boolean isActive = true;

	protected boolean isRepeater = false;
	protected boolean isRepeaterEdge = false;

	/**
	 * Because run() compares with <=, a run processes up to 21 events (counts 0 through 20) before
	 * it resubmits itself.
	 */
	protected int maxEventsPerRun = 20;
	/**
	 * A value of 0 or less turns the queue limit off; otherwise adds are dropped once the queue
	 * already holds more than this many events.
	 */
	protected int maxEventCount = 10000;
	/**
	 * Counts the events dropped since the last accepted one, and sets how often the overflow
	 * warning is logged.
	 */
	protected int maxEventCountErrors = 0;
	protected long lastEventProcessTC = -1;
	protected long eventProcessCount = 0;
	protected boolean inProcessEvent = false;
	/**
	 * True from the submit in addPacketizerEvent until run() finds the queue empty, so at most one
	 * run is queued or running at a time.
	 */
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	protected List<PacketizerEventHolder> events = new ArrayList<PacketizerEventHolder>();

	// live captions
	protected boolean captionUseStreamNameGroups = false;
	protected String captionDefaultLanguages = null;
	protected String captionIngestType = null;
	protected ILiveTimedTextProvider liveTimedTextProvider = null;

	class PacketizerEventHolder
	{
		int eventType = EVENT_PACKET;
		IMediaStream mediaStream = null;
		AMFPacket amfPacket = null;

		public PacketizerEventHolder(int eventType, IMediaStream mediaStream, AMFPacket amfPacket)
		{
			this.eventType = eventType;
			this.mediaStream = mediaStream;
			this.amfPacket = amfPacket;
		}
	}

	public LiveStreamPacketizerBase()
	{
	}

	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		this.liveStreamPacketizerItem = liveStreamPacketizerItem;

		// Properties are merged from the item first, then from the application instance, so an
		// application-level value replaces an item value with the same key.
		if (liveStreamPacketizerItem != null)
		{
			properties.putAll(liveStreamPacketizerItem.getProperties());
			isRepeater = liveStreamPacketizerItem.isRepeater();
		}
		if (appInstance != null)
			properties.putAll(appInstance.getLiveStreamPacketizerProperties());


		// Registers this as an idle client with the virtual host's idle workers; shutdown
		// unregisters it.
		if (appInstance != null)
			appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	public void run()
	{
		boolean scheduleAgain = false;
		PacketizerEventHolder rep = null;
		int eventsRun = 0;
		boolean morePackets = false;
		// The first pass has no event yet and only takes one from the queue; each later pass
		// processes the event taken on the previous pass, then takes the next.
		do
		{
			if (rep != null)
			{
				inProcessEvent = true;
				eventProcessCount++;
				try
				{
					switch (rep.eventType)
					{
						case EVENT_PACKET:
							internalHandlePacket(rep.mediaStream, rep.amfPacket);
							break;
						case EVENT_STARTSTREAM:
							internalStartStream(rep.mediaStream);
							break;
						case EVENT_RESETSTREAM:
							internalResetStream(rep.mediaStream);
							break;
						default:
							break;
					}
				}
				catch (Exception e)
				{
					// A failing event is logged and still counted, and draining continues.
					WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error("LiveStreamPacketizerBase.run[" + getContextStr() + "]: ", e);
				}
				inProcessEvent = false;
				eventsRun++;
			}

			synchronized (runnerLock)
			{
				scheduleAgain = false;
				if (events.size() > 0)
				{
					if (eventsRun <= maxEventsPerRun)
					{
						morePackets = true;
						lastEventProcessTC = System.currentTimeMillis();
						rep = events.remove(0);
					}
					else
					{
						morePackets = false;
						// isRunning stays true while the run is rescheduled, so addPacketizerEvent
						// does not submit a second copy.
						scheduleAgain = true;
					}
				}
				else
				{
					morePackets = false;
					isRunning = false;
				}
			}
		}
		while (morePackets);

		if (scheduleAgain)
			appInstance.getVHost().getHandlerThreadPool().execute(this);
	}

	protected void addPacketizerEvent(PacketizerEventHolder rep)
	{
		int qSize = 0;
		boolean overflow = false;
		boolean execute = false;
		synchronized (runnerLock)
		{
			qSize = events.size();
			// With the default of 10000, an add is accepted while the queue holds up to 10000
			// events, so the queue can reach 10001 and the next add is dropped. A dropped event is
			// not queued, but it can still start a run if none is active.
			if (maxEventCount > 0 && qSize > maxEventCount)
				overflow = true;
			else
			{
				events.add(rep);
				maxEventCountErrors = 0;
			}

			if (!isRunning)
			{
				isRunning = true;
				execute = true;
			}
		}
		if (execute)
			appInstance.getVHost().getHandlerThreadPool().execute(this);

		if (overflow)
		{
			// Warns on the first drop and on every 250th after it (counts 0, 250, 500 and so on);
			// the count shown is the number dropped before this one.
			if ((maxEventCountErrors % 250) == 0)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).warn("LiveStreamPacketizerBase.addPacketizerEvent[" + getContextStr() + "]: queue full, dropped:" + maxEventCountErrors + " size:" + qSize);
			maxEventCountErrors++;
		}
	}

	// called on the handler thread for each queued packet
	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket packet);

	public void internalStartStream(IMediaStream stream)
	{
	}

	/**
	 * Runs in queue order on the handler thread and hands off to the no-argument resetStream that
	 * subclasses override.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		resetStream();
	}

	/**
	 * Reset the packetizing state (the source stream timecodes start over).
	 */
	public void resetStream()
	{
	}

	/**
	 * These three public entry points only queue an event; the work happens later in run().
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		addPacketizerEvent(new PacketizerEventHolder(EVENT_PACKET, stream, packet));
	}

	public void startStream(IMediaStream stream)
	{
		addPacketizerEvent(new PacketizerEventHolder(EVENT_STARTSTREAM, stream, null));
	}

	public void resetStream(IMediaStream stream)
	{
		addPacketizerEvent(new PacketizerEventHolder(EVENT_RESETSTREAM, stream, null));
	}

	public void onIdle(long currentTimeMillis)
	{
		// The first call only records the time and then still checks; later calls return early
		// until 250 ms have passed since the last check.
		if (lastCheckTime == -1)
			lastCheckTime = currentTimeMillis;
		else
		{
			if (currentTimeMillis - lastCheckTime < checkTimeoutInterval)
				return;
			lastCheckTime = currentTimeMillis;
		}

		checkTimeout(currentTimeMillis);
	}

	public void touch(long currentTimeMillis)
	{
		synchronized (timeoutLock)
		{
			lastStreamUpdate = currentTimeMillis;
		}
	}

	protected void checkTimeout(long currentTimeMillis)
	{
		boolean shutdown = false;
		synchronized (timeoutLock)
		{
			if (!isActive)
				return;
			// Example with the defaults: with no touch yet, the first check at time T records T,
			// and a check after T+60000 shuts down; once touched at U, a check after U+300000
			// shuts down.
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
					lastStreamStartTime = currentTimeMillis;
				else if (currentTimeMillis - lastStreamStartTime > streamStartupTimeout)
					shutdown = true;
			}
			else if (currentTimeMillis - lastStreamUpdate > streamTimeout)
				shutdown = true;
		}

		if (shutdown)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).info("LiveStreamPacketizerBase.checkTimeout[" + getContextStr() + "]: stream idle, shutdown");
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}

	public void shutdown()
	{
		synchronized (timeoutLock)
		{
			// After this, checkTimeout returns at once, and LiveStreamPacketizerRunner fetches a
			// replacement from the stream map.
			isActive = false;
		}
		if (appInstance != null)
			appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	public boolean isActive()
	{
		synchronized (timeoutLock)
		{
			return isActive;
		}
	}

	public String getContextStr()
	{
		String ret = "";
		// Builds context/stream[packetizer]; any exception is swallowed and the part built so far
		// is returned.
		try
		{
			if (appInstance != null)
				ret = appInstance.getContextStr() + "/";
			ret += streamName;
			if (packetizerName != null)
				ret += "[" + packetizerName + "]";
		}
		catch (Exception e)
		{
		}
		return ret;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getPacketizerName()
	{
		return packetizerName;
	}

	public LiveStreamPacketizerItem getLiveStreamPacketizerItem()
	{
		return liveStreamPacketizerItem;
	}

	public int getLiveStreamPacketizerId()
	{
		return id;
	}

	public void setLiveStreamPacketizerId(int id)
	{
		this.id = id;
	}

	public boolean isRepeater()
	{
		return isRepeater;
	}

	public boolean isRepeaterEdge()
	{
		return isRepeaterEdge;
	}

	public void setRepeaterEdge(boolean isRepeaterEdge)
	{
		this.isRepeaterEdge = isRepeaterEdge;
	}

	public long getRepeaterLastSeqence()
	{
		// The base keeps no repeater sequence and reports -1.
		return -1;
	}

	public int getStreamTimeout()
	{
		synchronized (timeoutLock)
		{
			return streamTimeout;
		}
	}

	public void setStreamTimeout(int streamTimeout)
	{
		synchronized (timeoutLock)
		{
			this.streamTimeout = streamTimeout;
		}
	}

	public int getStreamStartupTimeout()
	{
		synchronized (timeoutLock)
		{
			return streamStartupTimeout;
		}
	}

	public void setStreamStartupTimeout(int streamStartupTimeout)
	{
		synchronized (timeoutLock)
		{
			this.streamStartupTimeout = streamStartupTimeout;
		}
	}

	/**
	 * Start the live caption provider named by the caption ingest type (from the live timed text
	 * provider list of the virtual host).
	 */
	protected void initLiveCaptionIngestor(String streamName, IApplicationInstance appInstance)
	{
		if (captionIngestType == null || captionIngestType.length() == 0)
			return;

		try
		{
			// The caption ingest type is a key into the virtual host's live timed text provider
			// definitions; a missing key logs a warning and leaves no provider.
			LiveTimedTextProviderItem providerItem = appInstance.getVHost().getTimedTextProviderConfig().getLiveTimedTextProviderDefs().get(captionIngestType);
			if (providerItem == null)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).warn("LiveStreamPacketizerBase.initLiveCaptionIngestor[" + getContextStr() + "]: caption provider not found: " + captionIngestType);
				return;
			}

			TimedTextLiveContext ctx = new TimedTextLiveContext();
			ctx.appInstance = appInstance;
			ctx.streamName = streamName;

			// The provider class is loaded by name and initialized with a context holding the
			// application instance and stream name; any failure is logged and
			// liveTimedTextProvider is left as it was, since it is assigned last.
			ILiveTimedTextProvider provider = (ILiveTimedTextProvider)Class.forName(providerItem.getBaseClass()).newInstance();
			provider.init(captionIngestType, providerItem, ctx);
			liveTimedTextProvider = provider;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error("LiveStreamPacketizerBase.initLiveCaptionIngestor[" + getContextStr() + "]: ", e);
		}
	}

	public ILiveTimedTextProvider getCaptionProvider()
	{
		return liveTimedTextProvider;
	}

	public boolean isPacketizeAudio()
	{
		// The base packetizes audio, video and data alike; each of the three flags returns a
		// constant true here.
		return true;
	}

	public boolean isPacketizeVideo()
	{
		return true;
	}

	public boolean isPacketizeData()
	{
		return true;
	}

	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}
}
