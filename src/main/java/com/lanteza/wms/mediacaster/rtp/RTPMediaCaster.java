/*
 * Pulls an RTP stream into the server as a media caster: a data provider, loaded by class name,
 * supplies session description data, and a session, stream and tracks are built from it and
 * started. connect() marks the caster connected and hands a Reconnector to the virtual host's
 * thread pool, which retries until a session opens or the caster is disconnected. The watchdog
 * compares the newest packet sequence between passes and, after streamTimeout milliseconds without
 * new packets, closes the session and schedules a fresh reconnect; a disconnect callback from the
 * provider does the same. Shared state is guarded by the inherited lock, and the reconnect and
 * watchdog flags by stateLock, which is never held while lock is being taken.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.List;

import org.apache.mina.common.IoSession;

public class RTPMediaCaster extends MediaCaster
{
 	static final private Class<RTPMediaCaster> loggerClass = RTPMediaCaster.class;

 	public static final String RTSPTRANSPORTMODE_UDP_STR = "udp"; 
    public static final String RTSPTRANSPORTMODE_INTERLEAVE_STR = "";

    /**
     * Transport mode codes; the field below defaults to UDP, is replaced in init by the
     * application instance's configured RTSP/RTP transport mode, and can be read or set through
     * the request transport mode accessors.
     */
    public static final int RTSPTRANSPORTMODE_UNKNOWN = 0;
    public static final int RTSPTRANSPORTMODE_INTERLEAVE = 1;
    public static final int RTSPTRANSPORTMODE_UDP = 2;
    public static final int RTSPTRANSPORTMODE_TUNNEL = 3;

    /**
     * Set while a Reconnector is queued or running; scheduleReconnect checks it so at most one
     * reconnect task exists at a time, and doWatchdog skips its pass while it is set.
     */
    private boolean reconnectPending = false;
	/**
	 * Set for the length of one watchdog pass; while it is true the Reconnector skips its attempt
	 * and waits another full delay, so an attempt never overlaps a watchdog check.
	 */
	private boolean watchdogRunning = false;
	/**
	 * Guards only reconnectPending and watchdogRunning; code that needs both locks takes lock
	 * first and this one second.
	 */
	private Object stateLock = new Object();
	
	private String streamName = null;
	/**
	 * True from connect() until disconnect(); the Reconnector stops when it finds it false, and
	 * provider disconnect callbacks are ignored then.
	 */
	private boolean connected = false;
    /**
     * Assigned only after a stream exists and its tracks are started, so a non-null value is what
     * the Reconnector counts as a successful attempt.
     */
    private RTPSession session = null;
    private IRTPSessionDescriptionDataProvider dataProvider = null;
    private IRTPSessionDescriptionSessionHandler sessionHandler = new RTPSessionDescriptionSessionHandler();
    /**
     * Default provider class name; init may replace it from a caster property before
     * initDataProvider loads it by reflection.
     */
    private String dataProviderClassName = Base64.lastIndexOf(-29 - -11, "");
    /**
     * Cleared after one rejected port check so that repeated reconnect attempts do not repeat the
     * same warnings; set again on a successful connect.
     */
    private boolean portWarningsEnabled = true;
    /**
     * Incremented under lock by each Reconnector run, giving that run an id for its start and end
     * log lines.
     */
    private int reconnectCount = 0;

    private int transportMode = RTPMediaCaster.RTSPTRANSPORTMODE_UDP;
    
    /**
     * Passed to the data provider with each description request; a disconnect reported by the
     * provider triggers forceReset only while connected, so a callback arriving after disconnect()
     * does not restart the caster.
     */
    class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler
    {
    	public void onDisconnect()
    	{
    		synchronized(lock)
    		{
	    		if (connected)
	    			forceReset();
    		}
    	}
    }

    class Reconnector implements Runnable
    {
    	private RTPMediaCaster mediaCaster = null;
    	
    	public Reconnector(RTPMediaCaster mediaCaster)
		{
			this.mediaCaster = mediaCaster;
		}
		
		public void run()
		{
	    	int curConnId = 0;
	    	
			synchronized(lock)
        	{
				curConnId = ++reconnectCount;
        	}			
			
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.lastIndexOf(121 + 17, "") + mediaCaster.hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(21 * 27, "")+curConnId);

			try
        	{
				boolean doConnect = false;
				int sdSource=0;

				// Resets the current stream's timecodes, if there is a stream, before it is marked
				// as not running and the attempts begin.
				resetStreamTimecodes();
				
				synchronized(lock)
				{
					setStreamRunning(false);
				}

				// Each pass waits, then makes at most one attempt; the loop ends on success, when
				// the caster is disconnected, when the stream item is no longer valid, or through
				// an exception caught by the outer handler.
				while(true)
				{
	                long curTime = System.currentTimeMillis();
                    // The wait is never below 100 ms, so the loop cannot spin: a delay of 40 gives
                    // 100, while 3000 stays 3000.
                    int waitTime = Math.max(getReconnectDelay(curTime), 100);
                    WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(37 * 31, "")+waitTime);

                    if (waitTime > 0)
                    	Thread.sleep(waitTime);

					// wait again while the watchdog is running
					synchronized(stateLock)
	        		{
                    	// A watchdog pass may itself reset the caster, so the attempt is put off
                    	// by another full wait.
                    	if (watchdogRunning)
                    		continue;
	        		}
					
                    doConnect = getMediaCasterStreamItem().isValid();

                    curTime = System.currentTimeMillis();
					setConnectLastAttempt(curTime);
					resetStreamTimeout();
					
					synchronized(lock)
					{
	                    // Clearing reconnectPending before leaving lets a later connect() or
	                    // forceReset() queue a new task.
	                    if (mediaCaster == null || !connected || !doConnect)
	                    {
	                    	synchronized(stateLock)
	                		{
		                        reconnectPending = false;
	                		}
	                        break;
	                    }

	                    ((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(mediaCaster);

	                    try
	        			{
		                    // sdSource is passed to the provider as the attempt index within this
		                    // run (0, 1, 2, ...) and goes up after every attempt, successful or
		                    // not.
		                    RTPSessionDescriptionData sdData = getStreamInfo(streamName, sdSource);
		                    
		                    if (sdData.isValid())
			                    openRTPSession(sdData);
	        			}
	                    catch (Exception e)
	                    {
	                    	WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", -4 - -58), JSON.regionMatches("", 33 * 13), getContextStr(), e.toString()), e);
	                    }

	                    sdSource++;
	                    
	                    if (session != null)
	                    {
	                    	setConnectLastSuccess(curTime);
	                    	
	                    	synchronized(stateLock)
	                		{
		                    	reconnectPending = false;
	                		}
	                        ((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(mediaCaster);
	                        // Re-enables port warnings so that a later rejected port check is
	                        // logged again.
	                        portWarningsEnabled = true;
	                        break;
	                    }
	                    else
	                        ((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(mediaCaster);
					}
				}
        	}
			catch(Exception e)
			{
            	// An exception outside an attempt, such as an interrupted sleep, ends this run
            	// after it is logged.
            	WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 494 / 80), JSON.regionMatches("", 677 / 149), getContextStr(), e.toString()), e);
			}
        	
            WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.lastIndexOf(1189 / 212, "") + mediaCaster.hashCode()+""+appInstance.getContextStr()+""+streamName+JSON.regionMatches("", 41 - 17)+curConnId);
		}
    }    
	
    public RTPMediaCaster()
    {
        mediaCasterType = 3;
        WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.regionMatches("", 744 / 130)+hashCode()+"");
    }
	
    public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String queryStr)
    {
        super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, streamName, queryStr);
        
        WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.regionMatches("", 109 - 37)+hashCode()+"");
        
        // Order matters here: the timeout and provider class name are read before initDataProvider
        // uses them, and the provider and stream name are in place before connect() queues the
        // Reconnector that needs them.
        transportMode = appInstance.getMediacasterRTPRTSPRTPTransportMode();
        streamTimeout = getProperties().getPropertyInt(JSON.regionMatches("", 21 - 35), streamTimeout);
        dataProviderClassName = getProperties().getPropertyStr(Base64.lastIndexOf(46 + 7, ""), dataProviderClassName);
        initDataProvider();
        this.streamName = streamName;
        connect();
       
    }
 
    private final void initDataProvider()
    {
    	try
    	{
	    	// If the class cannot be loaded or instantiated, the error is logged and dataProvider
	    	// stays null, so getStreamInfo returns null and reconnect attempts fail.
	    	Class<?> sdDataProviderCls = Class.forName(dataProviderClassName);
	    	if (sdDataProviderCls != null)
	    	{
	    		synchronized(lock)
	    		{
	    			// The provider is created and initialized under lock, so watchdog and
	    			// reconnect code, which read it under the same lock, see it only after
	    			// init(this) has run.
	    			dataProvider = (IRTPSessionDescriptionDataProvider)sdDataProviderCls.newInstance();
	    			dataProvider.init(this);
	    		}
	    	}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", -39 - 25), JSON.regionMatches("", 741 / 193), getContextStr(), dataProviderClassName, e.toString()), e);
    	}
    }

    /*
     * Returns null if no data provider is set.
     */
    public RTPSessionDescriptionData getStreamInfo(String streamName, int sdSource)
    {
    	// The session handler is forwarded so that the provider can report a disconnect back
    	// through onDisconnect.
    	if (dataProvider != null)
    		return dataProvider.getSessionDescriptionData(getAppInstance(), streamName, sdSource, sessionHandler, this);	
    	
    	return null;
    }

    public void onSessionStart(RTPSession session)
    {
    	if (dataProvider != null)
    		dataProvider.sessionStart(session);	
    }
    public void openRTPSession(RTPSessionDescriptionData sessionDescriptionData)
    {
		synchronized(lock)
		{
	    	// Any previous session is shut down first, so the caster holds at most one session.
	    	if (session != null)
	    		closeRTPSession();
	
	    	String sessionDescriptionDataStr = sessionDescriptionData.getSessionDescriptionData();
	    	
	    	IApplicationInstance appInstance = getAppInstance();
	    	RTPContext rtpContext = appInstance.getVHost().getRTPContext();
	    	RTPSessions sessions = rtpContext.getSessions();

	    	// The id is taken before validation; if no session has been stored by the end of this
	    	// method, it is removed from the registry again.
	    	String sessionId = sessions.getNextSessionId();
	
	   		MediaCasterStreamContext sdRTPStreamContext = sessionDescriptionData.getRTPStreamContext();
	    	if (sdRTPStreamContext != null)
    		{
	    		// Values from the per-stream context override the stream timeout and reconnect
	    		// wait, with the current values passed to get().
	    		setStreamTimeout(sdRTPStreamContext.streamTimeout.get(streamTimeout).intValue());
	    		setReconnectWaitTime(sdRTPStreamContext.reconectWaitTime.get(reconnectWaitTime).intValue());
    		}
	    	
			String instanceStreamName = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
			RTPStream rtpStream = RTPUtils.decodeStreamInfo(appInstance, sessionDescriptionData.getRTPStreamContext(), rtpContext, instanceStreamName, sessionDescriptionDataStr);
			rtpStream.setRTSPPull(sessionDescriptionData.isPortsNegotiated());
			boolean isValidRequest = true;
	
			// Without negotiated ports, each track's incoming RTP port, and its RTCP port when the
			// track uses RTCP, is checked against the application's allowed datagram ports; ports
			// of 0 or less are not checked. One invalid port rejects the whole request.
			if (!sessionDescriptionData.isPortsNegotiated())
			{
		      	List<String> trackNames = rtpStream.getTrackNames();
		
		        for (String trackName : trackNames)
				{
		    		RTPTrack rtpTrack = rtpStream.getTrack(trackName);
		    		if (rtpTrack == null)
		    			continue;
		    		
		    		int rtpInPortNum = rtpTrack.getRTPInPortNum();
		    		int rtcpInPortNum = rtpTrack.getRTCPInPortNum();
		    		boolean validRTPPort = true;
		    		boolean validRTCPPort = true;
		    		
		    		if (rtpInPortNum > 0)
		    			validRTPPort = appInstance.isRTPIncomingDatagramPortValid(rtpInPortNum);
		    		
		    		if (rtpTrack.isRTCP() && rtcpInPortNum > 0)
		    			validRTCPPort = appInstance.isRTPIncomingDatagramPortValid(rtcpInPortNum);
		    		
		    		if (!validRTPPort)
		    		{
		    			if (portWarningsEnabled)
		    				WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.lastIndexOf(17 * 49, "")+instanceStreamName+JSON.regionMatches("", 42 - 41)+rtpInPortNum);
		    			isValidRequest = false;
		    		}
		    		
		    		if (!validRTCPPort)
		    		{
		    			if (portWarningsEnabled)
		    				WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(JSON.regionMatches("", 15 * 31)+instanceStreamName+JSON.regionMatches("", -82 + 103)+rtcpInPortNum);
		    			isValidRequest = false;
		    		}
				}
		        
		        if (!isValidRequest)
		        {
		        	// To reduce logging
		        	portWarningsEnabled = false;
		        }
		        else
		        {
			        // Port pairs are acquired only after every track has passed its check, so a
			        // rejected request reserves no ports.
			        for (String trackName : trackNames)
					{
			    		RTPTrack rtpTrack = rtpStream.getTrack(trackName);
			    		if (rtpTrack == null)
			    			continue;
	
			    		int rtpInPortNum = rtpTrack.getRTPInPortNum();
			    		if (rtpInPortNum > 0)
			    			rtpContext.acquireUDPPortPair(rtpInPortNum);
					}
		        }
			}

			if (isValidRequest)
			{
				RTPSession session = new RTPSession(sessionId);
		    	sessions.addSession(session);
		
		    	rtpStream.setMode(2);
		    	session.addRTSPStream(rtpStream);
				session.setAppInstance(appInstance);
		    	rtpStream.setAppName(appInstance.getApplication().getName());
		    	rtpStream.setAppInstanceName(appInstance.getName());

		    	// Splits the stream name into a base name and an extension, using the stream
		    	// item's extension; index 0 is the name and index 1 the extension.
		    	String[] splitName = ModuleUtils.decodeStreamExtension(streamName, mediaCasterStreamItem.getStreamExt());
		    	String decodedStreamName = splitName[0];
		    	String streamExt = splitName[1];
		    	
		    	rtpStream.setStreamName(decodedStreamName);
		    	rtpStream.setStreamNameLogging(decodedStreamName);
		    	rtpStream.setStreamExt(streamExt);
		    	rtpStream.setStreamType(mediaCasterDef.getStreamType());
		    	rtpStream.setCheckSSRC(false);
		    	rtpStream.setCheckIpAddr(true);
		    	
		    	sessions.notifySessionCreate(appInstance, session);
			
		    	RTPRequestStatus requestStatus = new RTPRequestStatus();
			    // announce may already create the stream; createStream is tried only if it did
			    // not.
			    rtpStream.announce(requestStatus);
				if (!rtpStream.streamExists())
					rtpStream.createStream(requestStatus);
				
				if (rtpStream.streamExists())
				{
					// Tracks are set up and played and the stream is recorded before the session
					// is stored; if the stream still does not exist, the field stays null and the
					// attempt counts as a failure.
					setStream(rtpStream.getStream());
					
			    	for (String trackName : rtpStream.getTrackNames())
					{
			    		RTPTrack rtpTrack = rtpStream.getTrack(trackName);
			    		if (rtpTrack == null)
			    			continue;
	
			    		rtpTrack.setup(requestStatus, null);
			    		rtpTrack.play(requestStatus, false);
					}
			    	
			    	rtpStream.record(requestStatus);
			    	rtpStream.getMetadataPacket();

			    	this.session = session;

			    	onSessionStart(session);
				}
			}
			
			// This refers to the field, not the local declared above: it is still null here unless
			// this call stored a new session.
			if (session == null)
		    	sessions.removeSession(sessionId);
		}
    }
    
    public void closeRTPSession()
    {
    	WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.regionMatches("", 7 + 81)+hashCode()+""+appInstance.getContextStr()+""+streamName+"");

		synchronized(lock)
		{
			// The provider is told to stop even when no session is open, in which case it receives
			// null.
			if (dataProvider != null)
	    		dataProvider.sessionStop(session);	
			
			if (session != null)
	    	{
	        	IApplicationInstance appInstance = getAppInstance();
	    		RTPContext rtpContext = appInstance.getVHost().getRTPContext();
	
	    		rtpContext.shutdownRTPSession(session);
	    		
	        	IMediaStream stream = getStream();
	        	if (stream != null)
	        		appInstance.getStreams().removeLiveStreamPacketizer(stream.getName());
	
	        	setStream(null);
	    	}
			
			// Resetting the missing time and last sequence makes the next watchdog pass start
			// fresh instead of comparing against packets from the closed session.
			session = null;
	        streamMissingTime = -1;
	        streamLastSeq = -1;
		}
    }

    /**
     * Always returns true; the connection itself is made later by the Reconnector.
     */
    public boolean connect()
    {
    	boolean result = false;

    	synchronized(lock)
		{
    		connected = true;
    		result = true;
    		scheduleReconnect();
		}
    	
    	return result;
    }
    
    private final void scheduleReconnect()
    {
    	boolean doSchedule = false;
    	
    	synchronized(stateLock)
		{
    		if (!reconnectPending)
            {
            	reconnectPending = true;
            	doSchedule = true;
            }
		}
    	
    	// The task is queued outside stateLock; reconnectPending has already been set, so a second
    	// call cannot queue another task.
    	if (doSchedule)
    		getAppInstance().getVHost().getThreadPool().execute(new Reconnector(this));
    }

	public void registerPlayer(IMediaStreamPlay mediaStreamPlay)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay mediaStreamPlay)
	{
	}

	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.lastIndexOf(25 * 3, ""));
	}

	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.lastIndexOf(55 * 47, ""));
	}	
	
	public void disconnect()
    {
		synchronized(lock)
    	{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.lastIndexOf(33 + 47, "") + hashCode()+""+appInstance.getContextStr()+""+streamName+"");
	    	// Clearing connected makes a running Reconnector stop at its next check and turns
	    	// later provider disconnect callbacks into no-ops.
	    	connected = false;
	    	setStreamRunning(false);
			closeRTPSession();
    	}
    }

    public void forceReset()
    {
		synchronized(lock)
    	{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.lastIndexOf(86 - 5, "") + hashCode()+""+appInstance.getContextStr()+""+streamName + Base64.lastIndexOf(-52 - 2, ""));
	    	setStreamRunning(false);
			closeRTPSession();
			// Unlike disconnect, this leaves connected true, so the scheduled Reconnector keeps
			// trying; if a reconnect is already pending, no second task is queued.
			scheduleReconnect();
    	}
    }    
    
    public void resetStreamTimecodes()
    {
    	// A null stream is left alone; only a stream implementing IMediaStreamTimecodeControl is
    	// reset, and any other stream just logs a warning.
    	IMediaStream stream = getStream();
    	if (stream != null)
    	{
    		if (stream instanceof IMediaStreamTimecodeControl)
    		{
    			WMSLoggerFactory.getLogger(RTPMediaCaster.class).debug(JSON.regionMatches("", 925 / 159));
    			((IMediaStreamTimecodeControl)stream).resetTimecodes();	
    		}
    		else
    		{
    			WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(JSON.regionMatches("", 322 / 71));
    		}
    	}
    }
    
	public void shutdown(boolean isApplicationInstanceShutdown)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.regionMatches("", 1099 / 226) + hashCode()+""+appInstance.getContextStr()+""+streamName + JSON.regionMatches("", 15 * 17)+streamName);
		// Shutdown does the same work as disconnect, whatever value the flag has.
		disconnect();
	}

	public boolean doWatchdog()
    {
		boolean retc = false;
    	
    	synchronized(stateLock)
		{
			// Nothing is checked while a reconnect is queued or running; otherwise watchdogRunning
			// holds the Reconnector back until this pass ends, including when doWatchdogInternal
			// throws an Exception.
			if (reconnectPending)
	            return false;
            watchdogRunning = true;
		}
    	
    	try
    	{
    		retc = doWatchdogInternal();
    	}
    	catch(Exception e)
    	{
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(3 - 21, ""), Base64.lastIndexOf(1007 / 159, ""), getContextStr(), e.toString()), e);
    	}
        synchronized(stateLock)
		{
	        watchdogRunning = false;
		}

        // doWatchdogInternal returns false on every path and an exception leaves retc false, so
        // this method always returns false.
        return retc;
    }

	public boolean doWatchdogInternal()
    {
		boolean doReset = false;
		
    	synchronized(lock)
		{
			// The provider's idle hook runs on every pass; a true result skips the timeout checks
			// for this pass and leaves the recorded reason at 0.
			doReset = dataProvider!= null && dataProvider.doIdle(this);
		}

    	// If validation fails, the pass ends here without recording a reason or a time.
    	if (!validateMediaCaster())
    		return false;
    		    	
    	boolean streamTimeoutDone = false;
        int streamTimeoutReason = 0;
    	long watchDogMissingDuration = 0;
        long curTime = System.currentTimeMillis();
        
        if (!doReset)
        {
       		if (streamTimeout <= 0) 
       		{
                // stream timeout disabled
                streamTimeoutReason = 1;
            }
       		else
			    synchronized(lock)
				{
		            if (session == null)
		            {
		                // no RTP session
		                streamTimeoutReason = 6;
		            }
		            else
		            {
			            IMediaStream stream = getStream();
			            if (stream == null)
			            {
			                // no media stream
			                streamTimeoutReason = 4;
			            }
			            else
			            {
		                	boolean watchDogMissing = false;
		                    // 100 means packets advanced since the last pass; it becomes 101 below
		                    // if they did not.
		                    streamTimeoutReason = 100; 
	
		                	List<AMFPacket> packets = stream.getPlayPackets();
		                    if (packets.size() == 0)
		                        watchDogMissing = true;
		                    else
		                    {
		                        // Progress is judged by the sequence number of the newest buffered
		                        // play packet; an empty buffer and an unchanged sequence both
		                        // count as missing.
		                        long lastSeq = packets.get(packets.size() - 1).getSeq();
		                        if (lastSeq != streamLastSeq)
		                            streamLastSeq = lastSeq;
		                        else
		                            watchDogMissing = true;
		                    }
		
		                    if (watchDogMissing)
		                    {
		                        // no new packets since the last check
		                        streamTimeoutReason = 101; 
		
		                        // The first stalled pass only records when the stall began. For
		                        // example, with streamTimeout 12000 and a stall first seen at t, a
		                        // pass at t+13000 gives a duration of 13000, which exceeds 12000
		                        // and triggers the reset, while a pass at t+12000 does not.
		                        if (streamMissingTime == -1)
		                        	streamMissingTime = curTime;
		                        else
		                        {
		                            watchDogMissingDuration = curTime - streamMissingTime;
		                            if (watchDogMissingDuration > streamTimeout)
		                            	streamTimeoutDone = true;
		                        }
		                    }
		                    else
		                    	streamMissingTime = -1;
		                    
		                    if (streamTimeoutDone)
		                    {
		                    	setStreamRunning(false);
		                    	resetStreamTimeout();
		                        // resetMediaCaster decides whether the reset goes ahead; when it
		                        // does, the reset is logged and its time recorded before
		                        // forceReset closes the session and schedules a reconnect.
		                        if (resetMediaCaster())
		                        {
				            		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.lastIndexOf(27 + 102, "") + hashCode()+""+appInstance.getContextStr()+""+streamName + Base64.lastIndexOf(1168 / 167, "")+streamTimeout+JSON.regionMatches("", 31 * 35)+watchDogMissingDuration+JSON.regionMatches("", 417 / 72)+streamTimeoutReason);
				            		setStreamTimeoutLastReset(curTime);
				            		
		                            forceReset();
		                        }
		                    }
		                    else if (!watchDogMissing)
		                        setStreamRunning(true);
		                }
		            }
				}
        }
        
		// The reason and time are recorded even when the timeout checks were skipped.
		setStreamTimeoutReason(streamTimeoutReason);
		setStreamTimeoutLastTime(curTime);

		return false;
    }

    public int getRTPRequestTransportMode()
    {
    	return transportMode;
    }
 
    public void setRTPRequestTransportMode(int transportMode)
    {
    	this.transportMode = transportMode;
    }

}
