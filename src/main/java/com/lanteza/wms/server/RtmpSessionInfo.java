/*
 * Keeps per-connection state for one server session: identity (SSL, protocol, client id),
 * lifecycle flags, a message queue, the server, host port and virtual host, fields of the HTTP
 * request being parsed with chunked-body tracking, HTTP streamer sessions, a pending request and
 * leftover bytes, RTSP ids and timeout, and RTP handlers by interleave channel. Only the RTP
 * handler map locks itself. Every other member is plain, unsynchronized state, so concurrent use
 * needs an outer lock.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RtmpSessionInfo
{
	public static final int RTSP_REQUEST_TIMEOUT_DEFAULT = 12000;

	private boolean ssl = false;
	private String protocolStr = null;
	/**
	 * Starts at 0, while protocolStr comes from the constructor. The two setters are independent,
	 * so nothing keeps the two values matching.
	 */
	private int protocol = 0;
	/**
	 * Stays -1 until a client id is assigned.
	 */
	private int clientId = -1;
	private boolean open = false;
	private boolean closed = false;
	private boolean idleRunning = false;
	private boolean closeOnIdle = false;
	/**
	 * Counts handler entries; each incInHandler must be paired with a decInHandler so that the
	 * count returns to 0.
	 */
	private int inHandler = 0;
	/**
	 * A FIFO queue: addMessageQueue appends at the back and getFirstMessageQueue takes from the
	 * front.
	 */
	private LinkedList<Object> messageQueue = new LinkedList<Object>();

	private IServer server = null;
	private HostPort hostPort = null;
	private VHost vhost = null;
	private String ipAddress = null;
	private String localIpAddress = null;

	/**
	 * Zero means no header has been parsed for the current request, which is exactly what
	 * gotHeader tests.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String path = null;
	private String userAgent = null;
	private String contentType = null;
	private String accept = null;
	private String method = null;
	private RtmpChunkedInfo chunkedInfo = null;
	/**
	 * Marks that the chunked body tracked by chunkedInfo is complete. resetHeader reads this flag
	 * before it drops the tracker.
	 */
	private boolean chunkedMsgDone = false;

	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	/**
	 * Because this is a set, adding the same session twice keeps a single entry.
	 */
	private Set<IHTTPStreamerSession> httpSession = new HashSet<IHTTPStreamerSession>();
	/**
	 * Both of these stay -1 until they are first set.
	 */
	private long lastBytesToWriteBytes = -1;
	private long lastBytesToWriteTimecode = -1;

	private RtmpRequestMessage pendingRequest = null;
	private List<RtmpLeftover> leftovers = new ArrayList<RtmpLeftover>();
	private String rtspSessionId = null;
	private String rtspTunnelingSessionId = null;
	private int rtspRequestTimeout = RTSP_REQUEST_TIMEOUT_DEFAULT;
	private Map<Integer, IRTPMessageHandler> rtpInterleaveHandlers = new HashMap<Integer, IRTPMessageHandler>();

	public RtmpSessionInfo(boolean ssl, String protocolStr)
	{
		this.ssl = ssl;
		this.protocolStr = protocolStr;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void setOpen(boolean open)
	{
		this.open = open;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public void setClosed(boolean closed)
	{
		this.closed = closed;
	}

	public boolean isIdleRunning()
	{
		return idleRunning;
	}

	public void setIdleRunning(boolean idleRunning)
	{
		this.idleRunning = idleRunning;
	}

	public boolean isCloseOnIdle()
	{
		return closeOnIdle;
	}

	public void setCloseOnIdle(boolean closeOnIdle)
	{
		this.closeOnIdle = closeOnIdle;
	}

	// callers synchronize on the IoSession
	public int getInHandler()
	{
		return inHandler;
	}

	public void incInHandler()
	{
		inHandler++;
	}

	public void decInHandler()
	{
		inHandler--;
	}

	public void addMessageQueue(Object message)
	{
		messageQueue.add(message);
	}

	public boolean isMessageQueueEmpty()
	{
		return messageQueue.isEmpty();
	}

	/**
	 * Removes the message as well as returning it. On an empty queue it returns null, so a queued
	 * null cannot be told apart from an empty queue.
	 */
	public Object getFirstMessageQueue()
	{
		if (messageQueue.isEmpty())
			return null;
		return messageQueue.removeFirst();
	}

	public IServer getServer()
	{
		return server;
	}

	public void setServer(IServer server)
	{
		this.server = server;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public VHost getVHost()
	{
		return vhost;
	}

	public void setVHost(VHost vhost)
	{
		this.vhost = vhost;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public String getLocalIpAddress()
	{
		return localIpAddress;
	}

	public void setLocalIpAddress(String localIpAddress)
	{
		this.localIpAddress = localIpAddress;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public boolean gotHeader()
	{
		return headerLength > 0;
	}

	/**
	 * The full size of the current request, header plus declared body: 120 + 30 = 150. Before a
	 * header is parsed it is just contentLength.
	 */
	public int getReqSize()
	{
		return headerLength + contentLength;
	}

	/**
	 * Clears both lengths for the next request. The chunked tracker is dropped only if
	 * setChunkedMsgDone(true) has marked its body finished, so an unfinished chunked body keeps
	 * its RtmpChunkedInfo across this reset.
	 */
	public void resetHeader()
	{
		headerLength = 0;
		contentLength = 0;
		if (chunkedMsgDone)
		{
			chunkedInfo = null;
			chunkedMsgDone = false;
		}
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	/**
	 * True from the moment setChunkedInfo is given a tracker until a resetHeader call that follows
	 * the body being marked done.
	 */
	public boolean inChunkedMessage()
	{
		return chunkedInfo != null;
	}

	public RtmpChunkedInfo getChunkedInfo()
	{
		return chunkedInfo;
	}

	/**
	 * Setting any tracker, or null, also clears the done flag, so the next resetHeader cannot
	 * discard the new tracker early.
	 */
	public void setChunkedInfo(RtmpChunkedInfo chunkedInfo)
	{
		this.chunkedInfo = chunkedInfo;
		this.chunkedMsgDone = false;
	}

	public boolean isChunkedMsgDone()
	{
		return chunkedMsgDone;
	}

	public void setChunkedMsgDone(boolean chunkedMsgDone)
	{
		this.chunkedMsgDone = chunkedMsgDone;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public Set<IHTTPStreamerSession> getHTTPSession()
	{
		return httpSession;
	}

	public void addHTTPSession(IHTTPStreamerSession session)
	{
		httpSession.add(session);
	}

	public void removeHTTPSession(IHTTPStreamerSession session)
	{
		httpSession.remove(session);
	}

	public long getLastBytesToWriteBytes()
	{
		return lastBytesToWriteBytes;
	}

	public void setLastBytesToWriteBytes(long lastBytesToWriteBytes)
	{
		this.lastBytesToWriteBytes = lastBytesToWriteBytes;
	}

	public long getLastBytesToWriteTimecode()
	{
		return lastBytesToWriteTimecode;
	}

	public void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode)
	{
		this.lastBytesToWriteTimecode = lastBytesToWriteTimecode;
	}

	public boolean isPendingRequest()
	{
		return pendingRequest != null;
	}

	public void setPendingRequest(RtmpRequestMessage pendingRequest)
	{
		this.pendingRequest = pendingRequest;
	}

	/**
	 * Hands the request to exactly one caller, because a second call returns null.
	 */
	public RtmpRequestMessage getAndClearPendingRequest()
	{
		RtmpRequestMessage ret = pendingRequest;
		pendingRequest = null;
		return ret;
	}

	public boolean isLeftover()
	{
		return !leftovers.isEmpty();
	}

	/**
	 * Returns the live list rather than a copy, so changes made through it show up in isLeftover.
	 */
	public List<RtmpLeftover> getLeftovers()
	{
		return leftovers;
	}

	public void addLeftover(RtmpLeftover leftover)
	{
		leftovers.add(leftover);
	}

	public void clearLeftover()
	{
		leftovers.clear();
	}

	public String getRTSPSessionId()
	{
		return rtspSessionId;
	}

	public void setRTSPSessionId(String rtspSessionId)
	{
		this.rtspSessionId = rtspSessionId;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public int getRTSPRequestTimeout()
	{
		return rtspRequestTimeout;
	}

	public void setRTSPRequestTimeout(int rtspRequestTimeout)
	{
		this.rtspRequestTimeout = rtspRequestTimeout;
	}

	public void addRTPInterleaveHandler(int channel, IRTPMessageHandler handler)
	{
		// Locks the map itself, so these three methods need no outer lock.
		synchronized(rtpInterleaveHandlers)
		{
			// A later handler for the same channel replaces the earlier one.
			rtpInterleaveHandlers.put(Integer.valueOf(channel), handler);
		}
	}

	public IRTPMessageHandler getRTPInterleaveHandler(int channel)
	{
		synchronized(rtpInterleaveHandlers)
		{
			// Returns null when no handler is registered for the channel.
			return rtpInterleaveHandlers.get(Integer.valueOf(channel));
		}
	}

	public void clearRTPInterleaveHandler()
	{
		synchronized(rtpInterleaveHandlers)
		{
			rtpInterleaveHandlers.clear();
		}
	}
}
