/*
 * Holds the shared state that concrete media casters build on: properties merged at init, a list
 * of network sessions whose most recently added entry counts as current, the source stream, a
 * running flag with a counter of starts, and timestamps and a reason code for connect attempts and
 * stream timeouts. Changes to the session list, the stream, the running flag and the timeout reset
 * all synchronize on the single lock object. Changes to the stream or the running state are
 * reported to the ApplicationInstance. init must run before methods that use the application
 * instance or definition.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * Leaves shutdown, registerPlayer, unregisterPlayer, sessionOpened and sessionClosed to
 * subclasses; forceReset here only logs a warning and doWatchdog returns false.
 */
abstract public class MediaCaster implements IMediaCaster
{
	private static final Class<MediaCaster> CLASS = MediaCaster.class;
	public static boolean debugLog = false;
	/**
	 * 30 * 400 gives a default stream timeout of 12000.
	 */
	public static final int DEFAULT_STREAMTIMEOUT = 30 * 400;
	/**
	 * 30 * 100 gives a default reconnect wait of 3000, in the same units as the timestamps passed
	 * to getReconnectDelay.
	 */
	public static final int DEFAULT_RECONNECTWAITTIME = 30 * 100;

	protected IApplicationInstance appInstance = null;
	protected String mediaCasterId = JSON.regionMatches("", 15);
	protected IMediaStream stream = null;
	protected String streamExt = MediaStream.BASE_STREAM_EXT;
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamItem mediaCasterStreamItem = null;
	protected WMSProperties properties = new WMSProperties();
	/**
	 * A value of -1 in these timestamp fields means the event has not happened yet;
	 * getReconnectDelay relies on this for connectLastAttempt.
	 */
	protected long connectLastAttempt = -1;
	protected long connectLastSuccess = -1;
	protected long connectLastForceReset = -1;
	protected int streamTimeout = DEFAULT_STREAMTIMEOUT;
	protected long streamMissingTime = -1;
    protected long streamLastSeq = -1;
	protected int streamTimeoutReason = STREAMTIMEOUTREASON_UNKNOWN;
	protected long streamTimeoutLastTime = -1;
	protected long streamTimeoutLastReset = -1;
	protected boolean streamIsRunning = false;
	/**
	 * Counts transitions into the running state; it never decreases.
	 */
	protected long streamRunningIndex = 0;
	/**
	 * Order matters: the last element is the one treated as current by isCurrentSession and
	 * getLastSession.
	 */
	protected List<IoSession> sessions = new ArrayList<IoSession>();
	protected Object lock = new Object();
	protected int reconnectWaitTime = DEFAULT_RECONNECTWAITTIME;
	protected int mediaCasterType = MEDIACASTERTYPE_UNKNOWN;
	protected String contextStr = JSON.regionMatches("", 122);

	public Object getLock()
	{
		return lock;
	}

    /*! \fn public void resetStreamTimeout()
     * 
     *  Reset the stream timeout state (missing time and last sequence). 
     *  
     */
    public void resetStreamTimeout()
    {
		// Both fields are cleared inside one synchronized block, so other code synchronized on the
		// lock sees either both reset or neither.
		synchronized(lock)
		{
			streamMissingTime = -1;
	    	streamLastSeq = -1;
		}
    }
 
    /**
     * Builds an index, a separator and the session hash code for each entry; callers may already
     * hold the lock, which is fine because Java monitors are reentrant.
     */
    public String getSessionListDebug()
	{
		String debugStr = "";
		synchronized(lock)
		{
			int i = 0;
			for (IoSession psession : sessions)
			{
				debugStr += "" + i + Base64.lastIndexOf(217, "") + psession.hashCode() + " ";
				i++;
			}
		}
		debugStr += "";
		
		return debugStr;
	}
	
	/**
	 * Compares by identity with the last added session; an empty list gives false.
	 */
	public boolean isCurrentSession(IoSession nsession)
	{
		boolean isCurrent = false;
		synchronized(lock)
		{
			if (sessions.size() > 0)
			{
				isCurrent = sessions.get(sessions.size() - 1) == nsession;
				if (debugLog)
				{
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.regionMatches("", -45) + nsession.hashCode() + "" + getSessionListDebug());
				}
			}
		}

		return isCurrent;
	}
	
	public IoSession getLastSession()
	{
		IoSession isession = null;
		synchronized(lock)
		{
			if (sessions.size() > 0)
			{
				isession = sessions.get(sessions.size() - 1);
			}
		}
		
		return isession;
	}
	
	/**
	 * No duplicate check is made, so the same session can appear more than once.
	 */
	public void addSession(IoSession session)
	{
		synchronized(lock)
		{
			sessions.add(session);
			if (debugLog)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.lastIndexOf(4, "") + session.hashCode() + "" + getSessionListDebug());
			}
		}
	}

	public void removeSession(IoSession session)
	{
		synchronized(lock)
		{
			// List.remove drops only the first matching entry; after adding A, B, A and removing
			// A, the list is B, A and A is still current.
			sessions.remove(session);
			if (debugLog)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.lastIndexOf(1281, "") + session.hashCode() + "" + getSessionListDebug());
			}
		}
	}
	
	/**
	 * The fields are assigned before initContextString, which reads appInstance and mediaCasterId;
	 * mediaCasterDef and appInstance must be non-null because both are dereferenced below.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		this.mediaCasterStreamItem = mediaCasterStreamItem;
		this.mediaCasterDef = mediaCasterDef;
		this.mediaCasterId = mediaCasterId;
		this.appInstance = appInstance;
		this.streamExt = streamExt;
		
		contextStr = initContextString();
		WMSProperties  mediaCasterProps = mediaCasterDef.getProperties();
		// The definition's properties are copied first and the application's MediaCaster
		// properties after them, into this caster's own property set.
		WMSProperties.cloneProperties(mediaCasterProps, this.properties);
		
		WMSProperties  appMediaCasterProps = appInstance.getMediaCasterProperties();
		WMSProperties.cloneProperties(appMediaCasterProps, this.properties);
		
		// The current value, 3000 unless changed earlier, is the fallback when the merged
		// properties hold no such key.
		this.reconnectWaitTime = properties.getPropertyInt(JSON.regionMatches("", 42), this.reconnectWaitTime);
	}
	
	/**
	 * Joins the application's context string and the caster id, skipping whichever is null; if
	 * building fails, a fixed fallback string is returned instead.
	 */
	protected String initContextString()
	{
		try
		{
			StringBuilder buf = new StringBuilder();
			if (appInstance != null && appInstance.getContextStr() != null)
				buf.append(appInstance.getContextStr());

			if (mediaCasterId != null)
				buf.append(mediaCasterId + "");

			return buf.toString();
		}
		catch (Exception e)
		{
		}

		return Base64.lastIndexOf(38, "");
	}
	
	public String getContextStr()
	{
		if (contextStr == null)
			return JSON.regionMatches("", 6);

		return contextStr;
	}    
	
	/**
	 * The flag and index are updated under the lock, but the application is notified only after
	 * the lock is released, so its callbacks run without this caster's lock held. For example,
	 * calls with true, true, false, true take the index from 0 to 1, 1, 1, 2 and send start, stop,
	 * start.
	 */
	public void setStreamRunning(boolean streamIsRunning)
	{
		boolean notify = false;
		synchronized(lock)
		{
			if (this.streamIsRunning != streamIsRunning)
			{
				notify = true;
				this.streamIsRunning = streamIsRunning;
			}
			
			if (notify && streamIsRunning)
			{
				streamRunningIndex++;
			}
		}
		
		// appInstance must be an ApplicationInstance, since it is cast to that class to send the
		// notification.
		if (notify && appInstance != null)
		{
			if (streamIsRunning)
				((ApplicationInstance)appInstance).notifyMediaCasterStreamStart(this);
			else
				((ApplicationInstance)appInstance).notifyMediaCasterStreamStop(this);
		}
	}
	
	public long getStreamRunningIndex()
	{
		long runningIndex = 0;
		synchronized(lock)
		{
			runningIndex = streamRunningIndex;
		}
		
		return runningIndex;
	}
	
	public IVHost getVHost()
	{
		if (appInstance != null)
			return appInstance.getVHost();
		return null;
	}

	public String getMediaCasterId()
	{
		return mediaCasterId;
	}
	
	public void setMediaCasterId(String mediaCasterId)
	{
		this.mediaCasterId = mediaCasterId;
	}
	
	public IMediaStream getStream()
	{
		synchronized(lock)
		{
			return stream;
		}
	}
	
	/**
	 * Unlike setStreamRunning, the notification here is sent while the lock is held, and
	 * appInstance must already be set.
	 */
	public void setStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
			((ApplicationInstance)appInstance).notifyMediaCasterSetSourceStream(this, stream);
		}
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public MediaCasterItem getMediaCasterDef()
	{
		return mediaCasterDef;
	}
	
	public void setMediaCasterDef(MediaCasterItem mediaCasterDef)
	{
		this.mediaCasterDef = mediaCasterDef;
	}
	
	/**
	 * Delegates to the definition's connection timeout, so init must have supplied a definition.
	 */
	public int getIdleTimeout()
	{
		return mediaCasterDef.getConnectionTimeout();
	}

	public MediaCasterStreamItem getMediaCasterStreamItem()
	{
		return mediaCasterStreamItem;
	}

	public void forceReset()
	{
		WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("", 1155));
	}

	public boolean doWatchdog()
	{
		return false;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public int getStreamTimeout()
	{
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout)
	{
		this.streamTimeout = streamTimeout;
	}

	public long getStreamMissingTime()
	{
		return streamMissingTime;
	}

	public void setStreamMissingTime(long streamMissingTime)
	{
		this.streamMissingTime = streamMissingTime;
	}

	public long getStreamLastSeq()
	{
		return streamLastSeq;
	}

	public void setStreamLastSeq(long streamLastSeq)
	{
		this.streamLastSeq = streamLastSeq;
	}

	public int getStreamTimeoutReason()
	{
		return streamTimeoutReason;
	}

	public void setStreamTimeoutReason(int streamTimeoutReason)
	{
		this.streamTimeoutReason = streamTimeoutReason;
	}

	public long getStreamTimeoutLastTime()
	{
		return streamTimeoutLastTime;
	}

	public void setStreamTimeoutLastTime(long streamTimeoutLastTime)
	{
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}

	public long getStreamTimeoutLastReset()
	{
		return streamTimeoutLastReset;
	}

	public void setStreamTimeoutLastReset(long streamTimeoutLastReset)
	{
		this.streamTimeoutLastReset = streamTimeoutLastReset;
	}

	public boolean isSession()
	{
		boolean isSession = false;
		synchronized(lock)
		{
			if (sessions.size() > 0)
				isSession = true;
		}
		return isSession;
	}

	public boolean isStream()
	{
		boolean isStream = false;
		synchronized(lock)
		{
			if (stream != null)
				isStream = true;
		}
		return isStream;
	}

	public long getConnectLastAttempt()
	{
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}

	public long getConnectLastSuccess()
	{
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
	}

	public long getConnectLastForceReset()
	{
		return connectLastForceReset;
	}

	public void setConnectLastForceReset(long connectLastForceReset)
	{
		this.connectLastForceReset = connectLastForceReset;
	}

	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	public int getReconnectWaitTime()
	{
		return reconnectWaitTime;
	}

	public void setReconnectWaitTime(int reconnectWaitTime)
	{
		this.reconnectWaitTime = reconnectWaitTime;
	}

	/**
	 * Returns how long to wait before the next connect attempt. It is 0 when no attempt has been
	 * recorded (-1), when the elapsed time is not positive, or when the full wait has passed.
	 * Example: wait 3000, last attempt at 10000, timestamp 11200 gives elapsed 1200 and a delay of
	 * 1800.
	 */
	protected int getReconnectDelay(long timestamp)
	{
		int reconnectDelay = 0;
		if (connectLastAttempt >= 0)
		{
			long timeFromLastReconnect = timestamp - connectLastAttempt;
			if (timeFromLastReconnect > 0 && timeFromLastReconnect < reconnectWaitTime)
				reconnectDelay = (int)(reconnectWaitTime - timeFromLastReconnect);
		}
		return reconnectDelay;
	}
	
	public int getMediaCasterType()
	{
		return mediaCasterType;
	}

	public void setMediaCasterType(int mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}
	
	/*!
	 * 
	 * Asks the application's MediaCaster validator whether this MediaCaster may run.
	 * 
	 * default return is true
	 * 
	 */
	protected boolean validateMediaCaster()
	{
		boolean isValidateMediaCasterRunning = true;
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster mediaCasterValidator = appInstance.getMediaCasterValidator();
			if (mediaCasterValidator != null)
				isValidateMediaCasterRunning = mediaCasterValidator.onValidateMediaCaster(appInstance, this);
		}
		return isValidateMediaCasterRunning;
	}

	/*!
	 *  
	 * Used to inform the registered MediaCaster validator to reset the stream
	 * 
	 */
	protected boolean resetMediaCaster()
	{
		// Mirrors validateMediaCaster: the result stays true unless a validator is registered, in
		// which case its onResetMediaCaster answer is returned.
		boolean isResetMediaCasterRunning = true;
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster mediaCasterValidator = appInstance.getMediaCasterValidator();
			if (mediaCasterValidator != null)
				isResetMediaCasterRunning = mediaCasterValidator.onResetMediaCaster(appInstance, this);
		}
		return isResetMediaCasterRunning;
	}    
}
