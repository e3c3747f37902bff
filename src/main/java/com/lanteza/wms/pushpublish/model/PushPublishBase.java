/*
 * Holds the state that every push publisher shares and implements the IPushPublish accessors on
 * it, leaving connect, disconnect and createPushPublishSession to subclasses. init records the
 * application instance, source stream, property maps and debug flag, and falls back to the source
 * name for the destination stream. resetConnection is just disconnect followed by connect, so it
 * depends on the subclass pair. Subclass constructors set pushPublishType; otherwise it stays
 * unknown.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;

/**
 * Common state of a push publisher: source stream, destination host/port/stream, reconnect and debug settings
 */
public abstract class PushPublishBase implements IPushPublish
{
	/**
	 * Starting value of reconnectWaitTime; this class only stores and returns it and never waits
	 * on it itself.
	 */
	public static final int DEFAULT_RECONNECTWAITTIME = 3000;

	protected IApplicationInstance appInstance = null;
	protected String srcStreamName = null;
	protected IMediaStream srcStream = null;
	protected String dstStreamName = null;
	protected String hostname = null;
	/**
	 * Stays -1 until setPort is called, and getContextStr prints it unchanged.
	 */
	protected int port = -1;
	protected int pushPublishType = PUSHPUBLISHTYPE_UNKNOWN;
	protected int reconnectWaitTime = DEFAULT_RECONNECTWAITTIME;
	/**
	 * originalTimecodeThreshold and sendOriginalTimecodes are settings this class only stores and
	 * returns through accessors; nothing here acts on them.
	 */
	protected long originalTimecodeThreshold = 0;
	protected boolean pushPublishStreamDebug = false;
	protected HashMap<String, String> profileProps = null;
	protected HashMap<String, String> streamProps = null;
	/**
	 * Created together with the publisher and handed out by getSendingPerformance; this class
	 * never updates the counter itself.
	 */
	protected IOPerformanceCounter sendingPerfomance = new IOPerformanceCounter();

	private boolean sendOriginalTimecodes = false;

	public PushPublishBase()
	{
	}

	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream srcStream, HashMap<String, String> profileProps, HashMap<String, String> streamProps, boolean debugLog)
	{
		this.appInstance = appInstance;
		this.srcStreamName = srcStreamName;
		this.srcStream = srcStream;
		this.profileProps = profileProps;
		this.streamProps = streamProps;
		this.pushPublishStreamDebug = debugLog;
		// Fills in the destination name only when none was set before init, so an earlier
		// setDstStreamName call wins; if the source name is null, the destination stays null.
		if (this.dstStreamName == null)
			this.dstStreamName = srcStreamName;
		// Goes through setDebugLog so that a subclass overriding it also sees the initial flag.
		setDebugLog(debugLog);
	}

	public int getPushPublishType()
	{
		return pushPublishType;
	}

	public String getContextStr()
	{
		// Example: host "h", port 1935 and stream "s" give "h:1935/s"; unset fields print as
		// "null" and -1.
		return hostname + ":" + port + "/" + dstStreamName;
	}

	public void resetConnection()
	{
		// Disconnects first so the subclass releases its current link before connect opens a new
		// one.
		disconnect();
		connect();
	}

	public int getReconnectWaitTime()
	{
		return reconnectWaitTime;
	}

	public void setReconnectWaitTime(int reconnectWaitTime)
	{
		this.reconnectWaitTime = reconnectWaitTime;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public String getSrcStreamName()
	{
		return srcStreamName;
	}

	public void setSrcStreamName(String srcStreamName)
	{
		this.srcStreamName = srcStreamName;
	}

	public IMediaStream getSrcStream()
	{
		return srcStream;
	}

	public void setSrcStream(IMediaStream srcStream)
	{
		this.srcStream = srcStream;
	}

	public String getDstStreamName()
	{
		return dstStreamName;
	}

	public void setDstStreamName(String dstStreamName)
	{
		this.dstStreamName = dstStreamName;
	}

	public String getHostname()
	{
		return hostname;
	}

	public void setHostname(String hostname)
	{
		this.hostname = hostname;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public boolean isSendOriginalTimecodes()
	{
		return sendOriginalTimecodes;
	}

	public void setSendOriginalTimecodes(boolean sendOriginalTimecodes)
	{
		this.sendOriginalTimecodes = sendOriginalTimecodes;
	}

	public long getOriginalTimecodeThreshold()
	{
		return originalTimecodeThreshold;
	}

	public void setOriginalTimecodeThreshold(long originalTimecodeThreshold)
	{
		this.originalTimecodeThreshold = originalTimecodeThreshold;
	}

	public boolean isDebugLog()
	{
		return pushPublishStreamDebug;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.pushPublishStreamDebug = debugLog;
	}

	public IOPerformanceCounter getSendingPerformance()
	{
		return sendingPerfomance;
	}
}
