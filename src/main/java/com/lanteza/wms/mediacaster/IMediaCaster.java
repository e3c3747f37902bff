/*
 * Defines what every media caster provides: it is set up through init with its stream item,
 * definition, application instance, id and stream extension, and then exposes the stream it feeds,
 * the network sessions it holds, and the timing, timeout and reconnect values used to watch the
 * stream. The int constants encode why a stream timed out and which kind of caster an instance is.
 * getLock returns the object that implementations synchronize on.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IMediaCaster
{
	/**
	 * Reason codes reported through getStreamTimeoutReason; the values are not contiguous (0 to 6,
	 * then 100 and 101), so compare against the named constants rather than ranges.
	 */
	public final int STREAMTIMEOUTREASON_UNKNOWN = 0;
	public final int STREAMTIMEOUTREASON_NOTIMEOUT = 1;
	public final int STREAMTIMEOUTREASON_NOSESSION = 2;
	public final int STREAMTIMEOUTREASON_NOURL = 3;
	public final int STREAMTIMEOUTREASON_NOSTREAM = 4;
	public final int STREAMTIMEOUTREASON_RECONNECTRUNNING = 5;
	public final int STREAMTIMEOUTREASON_NORTSPSESSION = 6;
	public final int STREAMTIMEOUTREASON_GOOD = 100;
	public final int STREAMTIMEOUTREASON_MISSING = 101;

	/**
	 * Type codes returned by getMediaCasterType; MediaCaster starts every instance at
	 * MEDIACASTERTYPE_UNKNOWN until setMediaCasterType is called.
	 */
	public final int MEDIACASTERTYPE_UNKNOWN = 0;
	public final int MEDIACASTERTYPE_LIVEREPEATER = 1;
	public final int MEDIACASTERTYPE_SHOUTCAST = 2;
	public final int MEDIACASTERTYPE_RTPLIVE = 3;

	/**
	 * MediaCasterFactory calls this right after creating the instance reflectively; in MediaCaster
	 * it also merges properties and reads the reconnect wait time from them.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt);
	
	public IVHost getVHost();
	public String getMediaCasterId();
	public void setMediaCasterId(String mediaCasterId);
	public IMediaStream getStream();
	public void setStream(IMediaStream stream);
	public IApplicationInstance getAppInstance();
	public void setAppInstance(IApplicationInstance appInstance);
	public MediaCasterItem getMediaCasterDef();
	public void setMediaCasterDef(MediaCasterItem mediaCasterDef);
	public void shutdown(boolean deleteStream);
	public void registerPlayer(IMediaStreamPlay stream);
	public void unregisterPlayer(IMediaStreamPlay stream);
	public int getIdleTimeout();
	public void sessionOpened(IoSession session);
	public void sessionClosed(IoSession session);
	public MediaCasterStreamItem getMediaCasterStreamItem();
	public void forceReset();
	public boolean doWatchdog();
	public void setStreamTimeout(int streamTimeout);
	public int getStreamTimeout();
	public long getStreamMissingTime();
	public long getStreamLastSeq();
	public int getStreamTimeoutReason();
	public long getStreamTimeoutLastTime();
	public long getStreamTimeoutLastReset();
	public boolean isSession();
	public boolean isStream();
	public long getConnectLastAttempt();
	public long getConnectLastSuccess();
	public long getConnectLastForceReset();
	public boolean isStreamIsRunning();
	public int getReconnectWaitTime();
	public void setReconnectWaitTime(int reconnectWaitTime);
	public int getMediaCasterType();
	public void setMediaCasterType(int mediaCasterType);
	public Object getLock();
	/**
	 * In MediaCaster, only a change of state takes effect, and each change from stopped to running
	 * increments the value returned by getStreamRunningIndex.
	 */
	public void setStreamRunning(boolean streamIsRunning);
	/**
	 * Because the index counts starts, two reads that both see a running stream but different
	 * indexes show that the stream stopped and started again in between.
	 */
	public long getStreamRunningIndex();
}
