/*
 * Holds the RTP state for one virtual host: the session registry, a cache of RTP streams by stream
 * id, the depacketizer list, default packetizer items for audio, video and stream codecs, and RTSP
 * tunneling sessions by session id. Every UDP port and socket-address call passes straight to the
 * server-wide UDPPortManager fetched in the constructor, so all contexts draw from one port pool.
 * Packetizer lookups first check the application instance's RTP properties for a per-codec
 * override and fall back to the maps filled in the constructor. Each call to doWatchdog shuts down
 * and drops tunneling sessions that have been closed for more than ten seconds.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPContext
{
	
	private RTPSessions sessions = null;
	private IVHost vhost = null;
	/**
	 * Guarded by synchronizing on the map itself, in cacheRTPStream and uncacheRTPStream.
	 */
	private Map<String, RTPStream> cachedStreams = new HashMap<String, RTPStream>();
	private RTPDePacketizerList dePacketizerList = new RTPDePacketizerList();
	private UDPPortManager udpPortManager = null;
	/**
	 * Each of these three maps is keyed by codec id; a put for an id already present replaces the
	 * earlier item.
	 */
	private Map<Integer, RTPPacketizerItem> audioPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> videoPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> streamPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	/**
	 * Guarded by synchronizing on the map itself; getRTSPTunnelingLock returns this same object,
	 * so a caller can hold it across several calls.
	 */
	private Map<String, RTSPTunnelingSession> rtspTunnelingSessions = new HashMap<String, RTSPTunnelingSession>();
	
	public RTPContext(IVHost vhost)
	{
		this.vhost = vhost;
		this.sessions = new RTPSessions(this.vhost);
		
		// Taken from the Server singleton rather than created here, so port acquisitions from
		// every context share one allocation table.
		this.udpPortManager = Server.getInstance().getUDPPortManager();
		
		// put the default packetizer classes
		putAudioPacketizerItem(10, new RTPPacketizerItem(8, 10, JSON.regionMatches("", 53 * 37)));
		// Audio items use type 8, video items 9 and the stream item 0; the get methods build
		// override items with the same type values, so a custom item and a default item for one
		// codec differ only in the third argument.
		putAudioPacketizerItem(2, new RTPPacketizerItem(8, 2, Base64.lastIndexOf(-54 - 7, "")));
		putAudioPacketizerItem(11, new RTPPacketizerItem(8, 11, Base64.lastIndexOf(825 / 119, "")));
		
		putVideoPacketizerItem(7, new RTPPacketizerItem(9, 7, JSON.regionMatches("", 33 + 124)));
		putVideoPacketizerItem(9, new RTPPacketizerItem(9, 9, Base64.lastIndexOf(125 - 37, "")));

		putStreamPacketizerItem(0, new RTPPacketizerItem(0, 0, Base64.lastIndexOf(91 + 34, "")));
	}
	
	/**
	 * Copies the sessions under the lock, then checks them without it, so shutdown() never runs
	 * while the map is held. A negative close time means the session is still open and it is
	 * skipped. Example: a session closed at 1,000 ms and checked at 11,500 ms gives 10,500 >
	 * 10,000, so it is shut down and removed; checked at 11,000 ms the gap is exactly 10,000 and
	 * it waits for a later pass.
	 */
	public void doWatchdog()
	{
		List<RTSPTunnelingSession> list = null;
		
		synchronized (rtspTunnelingSessions)
		{
			// With no sessions the list stays null and the whole check below is skipped.
			if (rtspTunnelingSessions.size() > 0)
			{
				list = new ArrayList<RTSPTunnelingSession>();
				list.addAll(rtspTunnelingSessions.values());	
			}
		}

		if (list != null)
		{
			long timePassed = System.currentTimeMillis();
			
			for(RTSPTunnelingSession rtspTunnelingSession : list)
			{
				long closeTime = rtspTunnelingSession.getCloseTime();
				if (closeTime < 0)
					continue;
				
				if (timePassed-closeTime > 1000*10)
				{
					String rtspTunnelingSessionId = rtspTunnelingSession.getRTSPTunnelingSessionId();
					rtspTunnelingSession.shutdown();
					synchronized (rtspTunnelingSessions)
					{
						rtspTunnelingSessions.remove(rtspTunnelingSessionId);
					}						
				}
			}
		}
	}
	
	
	public void init()
	{
	}
	
	public void shutdown()
	{
	}
		
	/**
	 * The property name is a fixed prefix plus FLVUtils' name for the codec. If the application's
	 * RTP properties set it, a fresh type-8 item for that class is returned; otherwise the shared
	 * default from the map, or null when the codec has none. A property override wins even over an
	 * item added by putAudioPacketizerItem.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		RTPPacketizerItem packetizerItem = null;

		String customPacketizerClassName = appInstance.getRTPProperties().getPropertyStr(JSON.regionMatches("", 59 * 23) + FLVUtils.audioCodecToString(codecId), null);
		if (customPacketizerClassName != null)
		{
			packetizerItem = new RTPPacketizerItem(8, codecId, customPacketizerClassName);
		}
		else
		{
			packetizerItem = audioPacketizerItems.get(new Integer(codecId));
		}

		return packetizerItem;
	}
	public void putAudioPacketizerItem(int codecId, RTPPacketizerItem packetizerItem)
	{
		audioPacketizerItems.put(new Integer(codecId), packetizerItem);
	}
	
	/**
	 * Same lookup as getAudioPacketizerItem, using the video codec name, the video map and type 9.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		RTPPacketizerItem packetizerItem = null;

		String customPacketizerClassName = appInstance.getRTPProperties().getPropertyStr(JSON.regionMatches("", 33 * 31) + FLVUtils.videoCodecToString(codecId), null);
		if (customPacketizerClassName != null)
		{
			packetizerItem = new RTPPacketizerItem(9, codecId, customPacketizerClassName);
		}
		else
		{
			packetizerItem = videoPacketizerItems.get(new Integer(codecId));
		}

		return packetizerItem;
	}
	public void putVideoPacketizerItem(int codecId, RTPPacketizerItem packetizerItem)
	{
		videoPacketizerItems.put(new Integer(codecId), packetizerItem);
	}

	/**
	 * Same lookup as getAudioPacketizerItem, using the stream codec name, the stream map and type
	 * 0.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		RTPPacketizerItem packetizerItem = null;

		String customPacketizerClassName = appInstance.getRTPProperties().getPropertyStr(JSON.regionMatches("", 77 + 95) + FLVUtils.streamCodecToString(codecId), null);
		if (customPacketizerClassName != null)
		{
			packetizerItem = new RTPPacketizerItem(0, codecId, customPacketizerClassName);
		}
		else
		{
			packetizerItem = streamPacketizerItems.get(new Integer(codecId));
		}

		return packetizerItem;
	}
	public void putStreamPacketizerItem(int codecId, RTPPacketizerItem packetizerItem)
	{
		streamPacketizerItems.put(new Integer(codecId), packetizerItem);
	}
	
	public RTPSessions getSessions()
	{
		return sessions;
	}

	public IVHost getVHost()
	{
		return vhost;
	}
	
	/**
	 * Read from the vhost on each call rather than stored in this context.
	 */
	public UDPTransportManager getUDPTransportManager()
	{
		return vhost.getUDPTransportManager();
	}

	/**
	 * Returns the port manager's lock, so a caller can hold it to make several of the port calls
	 * below one step for anyone else using that lock.
	 */
	public Object getLock()
	{
		return udpPortManager.getLock();
	}
	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		return udpPortManager.acquireSocketAddress(socketAddress);
	}
	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		return udpPortManager.releaseSocketAddress(socketAddress);
	}
	/**
	 * These port methods add no state or checks of their own; results and failures come straight
	 * from the shared UDPPortManager.
	 */
	public int acquireUDPPortPair(int destPort)
	{
		return udpPortManager.acquireUDPPortPair(destPort);
	}
	public int[] expandToPortPair(int port)
	{
		return udpPortManager.expandToPortPair(port);
	}
	public int acquireUDPPortPair()
	{
		return udpPortManager.acquireUDPPortPair();
	}
	public void releaseUDPPortPair(int udpPort)
	{
		udpPortManager.releaseUDPPortPair(udpPort);
	}
	
	/**
	 * Keyed by getStreamId; caching a second stream with the same id replaces the first.
	 */
	public void cacheRTPStream(RTPStream stream)
	{
		synchronized (cachedStreams)
		{
			cachedStreams.put(stream.getStreamId(), stream);
		}
	}
	
	/**
	 * Removes as it returns, so each cached stream can be claimed only once; null means nothing is
	 * cached under the id.
	 */
	public RTPStream uncacheRTPStream(String streamId)
	{
		RTPStream stream = null;
		synchronized (cachedStreams)
		{
			stream = cachedStreams.remove(streamId);
		}
		
		return stream;
	}
	
	public RTPDePacketizerList getDePacketizerList()
	{
		return dePacketizerList;
	}

	/**
	 * Asks each registered depacketizer, in the order getDePacketizerItemNames gives, whether it
	 * can handle the track, and returns the first matching name. Items whose getInstance returns
	 * null are skipped, and null comes back when none match.
	 */
	public String getDePacketizerName(RTPTrack track)
	{
		String result = null;

		for(String key : dePacketizerList.getDePacketizerItemNames())
		{
			IRTPDePacketizer dp = dePacketizerList.getDePacketizerItem(key).getInstance();
			if (dp != null)
			{
				boolean isPacketizer = dp.canHandle(track);
				if (isPacketizer)
				{
					result = key;
					break;
				}					
			}						
		}
		
		return result;
	}
	
	public Object getRTSPTunnelingLock()
	{
		return rtspTunnelingSessions;
	}
	
	/**
	 * Only takes the session out of the map and returns it, or null if absent; it is not shut down
	 * here.
	 */
	public RTSPTunnelingSession removeRTSPTunnelingSession(String sessionId)
	{
		synchronized (rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.remove(sessionId);
		}		
	}

	public RTSPTunnelingSession getRTSPTunnelingSession(String sessionId)
	{
		synchronized (rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.get(sessionId);
		}		
	}

	public boolean existsRTSPTunnelingSession(String sessionId)
	{
		synchronized (rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.containsKey(sessionId);
		}
	}

	public void putRTSPTunnelingSession(String sessionId, RTSPTunnelingSession rtspTunnelingSession)
	{
		synchronized (rtspTunnelingSessions)
		{
			rtspTunnelingSessions.put(sessionId, rtspTunnelingSession);		
		}
	}
	
	/**
	 * Order matters: listeners hear of the destroy while the session is still registered, then it
	 * shuts down and leaves RTPSessions. If a connect was logged, the logging values are
	 * refreshed, one info entry with status 200 and the session id is written, and the flag is
	 * cleared so a repeat call logs nothing. Any exception is caught and logged with the session
	 * id, skipping the remaining steps, and never reaches the caller.
	 */
	public void shutdownRTPSession(RTPSession rtpSession) 
	{
		String sessionId = rtpSession.getSessionId();
		try
		{
			RTPSessions rtpSessions = getSessions();
			
			rtpSessions.notifySessionDestroy(rtpSession.getAppInstance(), rtpSession);
			rtpSession.shutdown();
			rtpSessions.removeSession(rtpSession);
			
			if (rtpSession.isLoggedConnect())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, Base64.lastIndexOf(398 / 132, ""), "", 200, sessionId);
				rtpSession.clearLoggingValues();
				rtpSession.setLoggedConnect(false);
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(21 + 6, "") 
					+ sessionId + JSON.regionMatches("", 1148 / 171), e);
		}
	}	

}
