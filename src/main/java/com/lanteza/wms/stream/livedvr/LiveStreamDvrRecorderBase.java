/*
 * Base for a per-stream DVR recorder that queues incoming packets and stream start/reset notices,
 * then replays them on the virtual host's handler thread pool into abstract hooks that subclasses
 * implement, with one runner active at a time. init merges recorder and application DVR
 * properties, reads timeouts and queue limits, can start recording, and registers for idle
 * callbacks. Recording is delegated to a DVR stream manager found among the application's live
 * stream packetizers for the recording name. Throttled idle callbacks remove the recorder once no
 * touch arrives within the startup or stream timeout. runnerLock guards the queue, timeoutLock
 * guards liveness and timeouts, and lock guards manager creation.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IIdleNotify;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, IIdleNotify, Runnable
{

	public final static boolean DEFAULT_CANRECORDAUDIO = true;
	public final static boolean DEFAULT_CANRECORDVIDEO = true;
	public final static boolean DEFAULT_CANRECORDDATA = true;

	protected DvrRecorderItem dvrRecorderItem = null;
	protected IApplicationInstance appInstance = null;
	/**
	 * Milliseconds since the last touch before the recorder is removed; 300000 by default, and
	 * init can override it from properties.
	 */
	protected int streamTimeout = 1000 * 60 * 5;						// 5 minutes
	/**
	 * Milliseconds allowed, counted from the first timeout check, for a first touch to arrive;
	 * 60000 by default.
	 */
	protected int streamStartupTimeout = 1000 * 60 * 1;			// 1 minute
	protected int maxEventsPerRun = 20;

	/**
	 * -1 means touch has never been called, which makes checkTimeout apply the startup timeout
	 * instead of streamTimeout.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;

	protected long lastCheckTime = -1;
	/**
	 * Minimum milliseconds between two checkTimeout runs driven by onIdle.
	 */
	protected int checkTimeoutInterval = 250; 

	protected Object timeoutLock = new Object();
	protected String recordingStreamName = null;
	protected String streamName = null;
	protected String recorderName = null;
	protected boolean isActive = true;

	protected WMSProperties properties = new WMSProperties();
	protected List<DvrRecorderEventHolder> events = new ArrayList<DvrRecorderEventHolder>();
	/**
	 * Queue limit checked in addRecorderEvent; zero or a negative value turns the limit off.
	 */
	protected int maxEventCount = 10000;
	protected int maxEventCountErrors = 0;
	protected long lastEventProcessTC = -1;
	protected long eventProcessCount = 0;
	/**
	 * These counters and the flag are written by the runner and only read when building the
	 * overflow warning.
	 */
	protected boolean inProcessEvent = false;

	/**
	 * True while a runner is queued or active; guarded by runnerLock so addRecorderEvent submits
	 * at most one runner.
	 */
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();

	public final static int EVENT_PACKET = 0;
	public final static int EVENT_STARTSTREAM = 1;
	public final static int EVENT_RESETSTREAM = 2;

	public final static int MAXEVENTSPERRUN = 20;
	
	protected int id = 0;

	protected boolean canRecordAudio = DEFAULT_CANRECORDAUDIO;
	protected boolean canRecordVideo = DEFAULT_CANRECORDVIDEO;
	protected boolean canRecordData = DEFAULT_CANRECORDDATA;

	protected boolean shouldStartRecordingOnStartup = true;
	
	protected IMediaStream stream = null;
	protected IDvrStreamManager dvrManager;
	/**
	 * Guards only the manager search in createDvrManager.
	 */
	protected Object lock = new Object();

	private static final Class<LiveStreamDvrRecorderBase> logClass = LiveStreamDvrRecorderBase.class;

	/**
	 * One queued unit of work; amfPacket stays null for start and reset events.
	 */
	class DvrRecorderEventHolder
	{
		int eventType = EVENT_PACKET;
		IMediaStream mediaStream = null;
		DvrAMFPacket amfPacket = null;

		public DvrRecorderEventHolder(int eventType, IMediaStream mediaStream, DvrAMFPacket amfPacket)
		{
			this.eventType = eventType;
			this.mediaStream = mediaStream;
			this.amfPacket = amfPacket;
		}
		public DvrRecorderEventHolder(int eventType, IMediaStream mediaStream)
		{
			this.eventType = eventType;
			this.mediaStream = mediaStream;
		}
	}

	/**
	 * Every failure inside the check, including an exception from a lookup, becomes
	 * LicensingException, so no instance is created unless both indexOf searches succeed.
	 */
	public LiveStreamDvrRecorderBase() throws LicensingException
	{
		try
		{
			String a = (String) MediaStreamBase.sinfo.get("");
			String fp = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), a);
			int ai = 0;
			String k = ""
					+ (String) MediaStreamBase.sinfo.get(JSON.regionMatches("", 27))
					+ "" + RTMPRequestAdapter.fN(ModuleConnect.getN(135));
			ai = fp.indexOf(k);
			if (ai < 0)
				throw (new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
			k = ""
					+ (String) MediaStreamBase.sinfo.get(Base64.lastIndexOf(71, ""))
					+ "" + RTMPRequestAdapter.fN(ModuleConnect.getN(141));
			ai = fp.indexOf(k);
			if (ai < 0)
				throw (new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
		}
		catch (Exception e)
		{
			throw (new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
		}

	}

	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

		this.streamName = streamName;
		// A name set through setRecordingName before init is kept; otherwise recording uses the
		// stream's own name.
		if (recordingStreamName == null)
			recordingStreamName = streamName;
		this.recorderName = recorderName;
		this.appInstance = appInstance;
		this.dvrRecorderItem = dvrRecorderItem;

		validateDvrConfig();

		// Application DVR properties are merged after the recorder item's, so a key present in
		// both takes the application value.
		properties.putAll(dvrRecorderItem.getProperties());
		properties.putAll(appInstance.getDvrProperties());

		logger.info(String.format(JSON.regionMatches("", 64), JSON.regionMatches("", -62), getContextStr(), properties));

		// Each read passes the current field value as its default, so an absent property leaves
		// the built-in value unchanged.
		streamTimeout = properties.getPropertyInt(Base64.lastIndexOf(5, ""), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(JSON.regionMatches("", 377), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(JSON.regionMatches("", 113), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(Base64.lastIndexOf(120, ""), maxEventsPerRun);
		maxEventCount = properties.getPropertyInt(JSON.regionMatches("", 3), maxEventCount);
		shouldStartRecordingOnStartup = properties.getPropertyBoolean(JSON.regionMatches("", 4), shouldStartRecordingOnStartup);

		if (shouldStartRecordingOnStartup())
			startRecording();

		// Registered last, so the first onIdle sees the configured timeouts.
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	public IDvrStreamManager startRecording()
	{
		// A manager found for an older recording name is dropped, so a rename through
		// setRecordingName gets a fresh lookup.
		if (dvrManager != null && !recordingStreamName.equals(dvrManager.getStreamBaseName()))
			dvrManager = null;
		if (dvrManager == null)
		{
			createDvrManager();
		}

		if (dvrManager != null)
		{
			// Calling this while already recording only logs a warning; the existing manager is
			// returned unchanged.
			if (dvrManager.isRecording())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 6), JSON.regionMatches("", -55), getContextStr()));
			}
			else
				dvrManager.startRecording();
		} else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 1323), JSON.regionMatches("", 265), getContextStr()));
		}

		return dvrManager;
	}
	
	/**
	 * Problems found here are only logged as errors; init continues regardless.
	 */
	private final void validateDvrConfig()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

		DvrApplicationContext dvrApplicationContext = appInstance.getDvrApplicationContext();		
		String storeName = dvrApplicationContext.getStoreName();
		if (StringUtils.isEmpty(storeName))
			logger.error(String.format(JSON.regionMatches("", 24), JSON.regionMatches("", 6), getContextStr()));
		else
		{
			if (!appInstance.getVHost().getDvrStoreList().containsDvrStoreDef(storeName))
				logger.error(String.format(Base64.lastIndexOf(24, ""), Base64.lastIndexOf(69, ""), getContextStr(), storeName));
		}

		if (StringUtils.isEmpty(dvrApplicationContext.getStorageDir()))
			logger.error(String.format(Base64.lastIndexOf(37, ""), Base64.lastIndexOf(143, ""), getContextStr()));
	}

	/**
	 * Splits the application's packetizer list on a separator, trims each entry and drops empty
	 * ones; a null list gives an empty result.
	 */
	private final ArrayList<String> getLiveStreamPacketizerNames()
	{
		ArrayList<String> names = new ArrayList<String>();

		String lspList = appInstance.getLiveStreamPacketizerList();
		if (lspList != null)
		{
			lspList = lspList.replace("", "").replace("", "");
			String[] lspNames = lspList.split(Base64.lastIndexOf(169, ""));
			for (int i = 0; i < lspNames.length; i++)
			{
				String lspName = lspNames[i].trim();
				if (lspName.length() > 0)
					names.add(lspName);
			}
		}

		return names;
	}
	
	protected void createDvrManager()
	{
		// Without an application or both names there is nothing to look up, and dvrManager stays
		// null.
		if (appInstance == null || streamName == null || recordingStreamName == null)
			return;

		if (dvrManager != null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(98, ""), JSON.regionMatches("", 3), getContextStr()));
			return;
		}

		synchronized (lock)
		{
			try
			{
				MediaStreamMap streams = appInstance.getStreams();
				LiveStreamPacketizerList lspRegList = appInstance.getVHost().getLiveStreamPacketizerList();
				ArrayList<String> lspNames = getLiveStreamPacketizerNames();

				// The loop does not stop at the first match, so when several registered
				// packetizers are DVR managers the last one in list order wins.
				for (String lspName : lspNames)
				{
					// Names missing from the host's packetizer registry are skipped.
					if (lspRegList.getLiveStreamPacketizerDef(lspName) == null)
						continue;

					IDvrStreamManager dvrStreamManager = null;

					ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(recordingStreamName, lspName, true);
					if (liveStreamPacketizer instanceof IDvrStreamManager)
						dvrStreamManager = (IDvrStreamManager)liveStreamPacketizer;

					if (dvrStreamManager == null)
						continue;

					dvrManager = dvrStreamManager;

				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 1517), ex);
			}
		}
		if (dvrManager == null)
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(78, ""), Base64.lastIndexOf(315, ""), getContextStr()));
	}

	/**
	 * Drains the queue on a pool thread and runs each event through its abstract handler. The
	 * first pass has no event and only takes one from the queue. An exception from a handler is
	 * logged and the loop continues.
	 */
	public void run()
	{
		boolean scheduleAgain = false;

		DvrRecorderEventHolder rep = null;

		int eventsRun = 0;

		boolean morePackets = false;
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
							this.internalHandlePacket(rep.mediaStream, rep.amfPacket);
							break;
						case EVENT_STARTSTREAM:
							this.internalStartStream(rep.mediaStream);
							break;
						case EVENT_RESETSTREAM:
							this.internalResetStream(rep.mediaStream);
							break;
						default:
							break;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error(JSON.regionMatches("", 101), e);
				}
				inProcessEvent = false;
				eventsRun++;
			}

			long currTime = System.currentTimeMillis();
			synchronized (runnerLock)
			{
				scheduleAgain = false;
				if (events.size() > 0)
				{
					// eventsRun counts events already handled, so with the default 20 a pass takes
					// its 21st event when eventsRun is 20 and stops once eventsRun reaches 21.
					if (eventsRun <= maxEventsPerRun)
					{
						morePackets = true;
						lastEventProcessTC = currTime;
						rep = events.remove(0);
					} else
					{
						// isRunning stays true here, so a concurrent addRecorderEvent does not
						// submit a second runner while this one resubmits itself below.
						morePackets = false;
						scheduleAgain = true;
					}
				} else
				{
					morePackets = false;
					// Clearing the flag under the same lock that adds events means an event added
					// after this point starts a new runner.
					isRunning = false;
				}
			}
		} while (morePackets);

		if (scheduleAgain)
			appInstance.getVHost().getHandlerThreadPool().execute(this);
	}

	/**
	 * Queues an event and, if no runner is active, marks one active and submits it after the lock
	 * is released.
	 */
	protected void addRecorderEvent(DvrRecorderEventHolder rep)
	{
		int qSize = 0;
		boolean overflow = false;
		boolean execute = false;
		synchronized (runnerLock)
		{
			qSize = events.size();
			// The size is checked before adding, so the queue can reach maxEventCount plus one;
			// for example, with a limit of 10000, a queue of 10000 still accepts one more event.
			if (maxEventCount > 0 && qSize > maxEventCount)
			{
				overflow = true;
			} else
			{
				events.add(rep);
				// Any successful add resets the drop counter, so the next overflow logs a warning
				// right away.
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
			// queue is full: the event is dropped, warn every 250 drops
			if ((maxEventCountErrors % 250) == 0)
			{
				WMSLoggerFactory.getLogger(LiveStreamDvrRecorderBase.class).warn(JSON.regionMatches("", 70) + maxEventCountErrors + Base64.lastIndexOf(5, "") + qSize
								+ Base64.lastIndexOf(3, "") + lastEventProcessTC
								+ Base64.lastIndexOf(2597, "") + eventProcessCount
								+ Base64.lastIndexOf(13, "") + inProcessEvent);
			}
			maxEventCountErrors++;
		}

	}

	// called on the handler thread for each queued packet
	public abstract void internalHandlePacket(IMediaStream stream, DvrAMFPacket amfPacket);

	/**
	 * The wall-clock time is taken here, on the caller's thread, so the subclass sees when the
	 * packet arrived rather than when it is processed.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_PACKET, stream, new DvrAMFPacket(amfPacket, System.currentTimeMillis())));
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public abstract void internalStartStream(IMediaStream stream);

	public void startStream(IMediaStream stream)
	{
		// The field is set at once on the caller's thread, while internalStartStream runs later on
		// a pool thread.
		this.stream = stream;
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_STARTSTREAM, stream));
	}

	public abstract void internalResetStream(IMediaStream stream);

	public void resetStream(IMediaStream stream)
	{
		this.stream = stream;
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_RESETSTREAM, stream));
	}

	/**
	 * Any exception, for example when recordingStreamName is null, is swallowed and the text built
	 * so far is returned.
	 */
	public String getContextStr()
	{
		String ret = "";
		try
		{
			if (appInstance != null)
				ret = appInstance.getApplication().getName() + "" + appInstance.getName();
			ret += "" + streamName;
			if (!recordingStreamName.equals(streamName))
				ret += "" + recordingStreamName;
		}
		catch (Exception e)
		{
		}

		return ret;
	}

	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * The first call only records the time and then checks at once; later calls check only when at
	 * least checkTimeoutInterval has passed.
	 */
	public void onIdle(long currentTimeMillis)
	{
		if (lastCheckTime == -1)
		{
			lastCheckTime = currentTimeMillis;
		} else
		{
			long timeSinceLastCheck = currentTimeMillis - lastCheckTime;
			if (timeSinceLastCheck < checkTimeoutInterval)
				return;
			lastCheckTime = currentTimeMillis;
		}

		checkTimeout(currentTimeMillis);
	}

	/**
	 * isActive is cleared first so isActive() reports false while recording stops and idle
	 * callbacks are removed.
	 */
	public void shutdown()
	{
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(51, ""), Base64.lastIndexOf(33, ""), getContextStr()));

		synchronized(timeoutLock)
		{
			isActive = false;
		}
		if (dvrManager != null)
			dvrManager.stopRecording();

		if (appInstance != null)
			appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	public boolean isActive()
	{
		boolean ret = false;
		synchronized (timeoutLock)
		{
			ret = isActive;
		}
		return ret;
	}

	public void touch(long currentTimeMillis)
	{
		synchronized (timeoutLock)
		{
			lastStreamUpdate = currentTimeMillis;
		}
	}

	/**
	 * For example, with the defaults, if the last touch was at 1000 and the check runs at 301001,
	 * the gap of 300001 exceeds 300000 and the recorder is removed. With no touch yet, the first
	 * check starts the startup clock.
	 */
	protected void checkTimeout(long currentTimeMillis)
	{
		boolean shutdown = false;
		synchronized (timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
				{
					lastStreamStartTime = currentTimeMillis;
				} else
				{
					if (currentTimeMillis - lastStreamStartTime > streamStartupTimeout)
						shutdown = true;
				}
			} else
			{
				if (currentTimeMillis - lastStreamUpdate > streamTimeout)
					shutdown = true;
			}
		}

		if (shutdown)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 37), Base64.lastIndexOf(91, ""), getContextStr()));

			// Removal runs outside timeoutLock and only when the timeout was reached.
			appInstance.getStreams().removeDvrRecorder(streamName, recorderName);
		}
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

	public int getDvrRecorderId()
	{
		return id;
	}
	
	public void setDvrRecorderId(int id)
	{
		this.id = id;
	}
	
	public boolean canRecordAudio()
	{
		return canRecordAudio;
	}

	public void setRecordAudio(boolean val)
	{
		canRecordAudio = val;
	}

	public boolean canRecordVideo()
	{
		return canRecordVideo;
	}

	public void setRecordVideo(boolean val)
	{
		canRecordVideo = val;
	}

	public boolean canRecordData()
	{
		return canRecordData;
	}

	public void setRecordData(boolean val)
	{
		canRecordData = val;
	}

	public boolean shouldStartRecordingOnStartup()
	{
		return shouldStartRecordingOnStartup;
	}
	public void setStartRecordingOnStartup(boolean shouldStartRecordingOnStartup)
	{
		this.shouldStartRecordingOnStartup = shouldStartRecordingOnStartup;
	}
	public void setRecordingName(String recordingStreamName)
	{
		this.recordingStreamName = recordingStreamName;
	}

	public String getRecordingName()
	{
		return recordingStreamName;
	}

	public boolean isRecording()
	{
		if (dvrManager == null)
			return false;
		return dvrManager.isRecording();
	}

	public boolean isRecordingPaused()
	{
		if (dvrManager == null)
			return false;
		return dvrManager.isRecordingPaused();
	}

	/**
	 * Returns true only when a manager exists and returns a store from stopping; the pause and
	 * resume methods below follow the same rule.
	 */
	public boolean stopRecording()
	{
		IDvrStreamStore dvrStream = null;
		if (dvrManager != null)
			dvrStream = dvrManager.stopRecording();
		return dvrStream != null;
	}

	public boolean pauseRecording()
	{
		IDvrStreamStore dvrStream = null;
		if (dvrManager != null)
			dvrStream = dvrManager.pauseRecording();
		return dvrStream != null;
	}

	public boolean resumeRecording()
	{
		IDvrStreamStore dvrStream = null;
		if (dvrManager != null)
			dvrStream = dvrManager.resumeRecording();
		return dvrStream != null;
	}

	@Override
	public LicenseHolder getLicenseHolder()
	{
		// No license holder is provided at this level.
		return null;
	}
}
