/*
 * Holds the state of one outgoing RTMP connection owned by an application instance and builds the
 * messages sent on it. connect opens the session through the virtual host's connector and keeps
 * the handshake callback. call, callConnect and ping each build a ResponseFunction and append it
 * to respFunctions, first registering any given callback with callResults or pingResults. Incoming
 * named calls go through handleCallback to callbacks registered by name. Each stream lazily gets
 * three consecutive response channels starting at FIRST_STREAM_CHANNEL, and the byte counters,
 * ping times and confirm threshold are kept here for the reading side to update and query.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * Outgoing RTMP connection of an application instance (used by live repeaters and push publishing).
 */
public class NetConnection implements INetConnection
{
	public static final int CHUNKSIZE_DEFAULT = 128;
	public static final int SENDCHUNKSIZE_DEFAULT = 4096;
	/**
	 * Step by which nextConfirmBytesReceived advances; the first threshold is one window.
	 */
	public static final long CONFIRM_BYTES_WINDOW = 2500000;
	public static final long IDLE_PING_INTERVAL = 10000;
	/**
	 * Channels below this are never given to streams: the constructor pads reqAMFObjs with this
	 * many nulls, and nextStreamChannel starts here.
	 */
	public static final int FIRST_STREAM_CHANNEL = 5;
	public static final String CONNECT = "connect";

	private IApplicationInstance appInstance = null;
	private int netConnectionId = 0;
	/**
	 * Stays -1 until setClientId assigns a value.
	 */
	private int clientId = -1;
	private int protocol = 1;
	private boolean ssl = false;
	private String streamType = null;
	private int objectEncoding = AMFData.OBJECT_ENCODING_AMF0;
	private WOWZSession wowzSession = null;
	private int liveRepeaterCapabilities = 0;

	private IoSession session = null;
	private int handshake = 0;
	private INetConnectionCallResult handshakeResult = null;
	private INetConnectionIdle idleHandler = null;
	private INetConnectionPublisher publishHandler = null;
	private boolean validatingConnection = false;
	/**
	 * Both timers start at construction; packetComplete refreshes lastValidateTime.
	 */
	private long lastValidateTime = System.currentTimeMillis();
	private long lastIdlePingTime = System.currentTimeMillis();
	private long lastPingWriteId = -1;
	/**
	 * Origin for ping times. connect resets it, so ping and checkPingTimeout measure from the
	 * latest connect.
	 */
	private long connectTime = System.currentTimeMillis();

	private int receiveChunkSize = CHUNKSIZE_DEFAULT;
	private int sendChunkSize = SENDCHUNKSIZE_DEFAULT;
	private List reqAMFObjs = new ArrayList();
	/**
	 * Per stream, index 0 is the data channel object, 1 audio and 2 video. Guarded by this
	 * object's monitor.
	 */
	private Map<IMediaStream, AMFObj[]> respAMFObjs = new HashMap<IMediaStream, AMFObj[]>();
	/**
	 * Only grows, by 3 for each new stream; channels of unregistered streams are not reused.
	 */
	private int nextStreamChannel = FIRST_STREAM_CHANNEL;
	private ResponseFunctions respFunctions = new ResponseFunctions();
	private NetConnectionCallResults callResults = new NetConnectionCallResults(NetConnectionCallResults.RESULTINDEX_CLIENT2SERVER);
	private NetConnectionPingResult pingResults = new NetConnectionPingResult();
	private Map<String, INetConnectionCallback> callbacks = new HashMap<String, INetConnectionCallback>();

	/**
	 * Copy of unconsumed input bytes. leftOverCID is -1 when there is no leftover data or no
	 * channel was given.
	 */
	private byte[] leftOverData = null;
	private int leftOverCID = -1;
	private Map partialFunctions = new HashMap();

	private long totalInBytes = 0;
	private long totalOutBytes = 0;
	private long mediaInBytes = 0;
	private long mediaOutBytes = 0;
	/**
	 * Received-byte count at which the next confirmation falls due, first after one window of
	 * input.
	 */
	private long nextConfirmBytesReceived = CONFIRM_BYTES_WINDOW;
	/**
	 * Guarded by its own monitor, not by this object.
	 */
	private List<IOPerformanceCounter> ioPerformanceCounters = new ArrayList<IOPerformanceCounter>();

	private IMediaStream targetStream = null;
	/**
	 * Both stream lists are guarded by their own monitors. add allows the same stream twice, and
	 * remove drops one occurrence.
	 */
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();
	private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();

	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;
		this.netConnectionId = netConnectionId;
		// Pads the list so its first FIRST_STREAM_CHANNEL entries exist and are null.
		for(int i=0;i<FIRST_STREAM_CHANNEL;i++)
			reqAMFObjs.add(null);
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Opens the connection; the handshake result is called once the RTMP handshake is done.
	 */
	public IoSession connect(String host, int port, boolean secure, HostPortSSLConfig sslConfig, int connectTimeout, INetConnectionCallResult handshakeResult)
	{
		this.ssl = secure;
		this.handshakeResult = handshakeResult;
		// Handshake state restarts at 0, and ping times are measured from this attempt.
		this.handshake = 0;
		this.connectTime = System.currentTimeMillis();
		VHost vhost = (VHost)appInstance.getVHost();
		// The cast requires the application instance's vhost to be a VHost. Its net connection
		// connector opens the session with the given timeout and SSL settings.
		IoSession ioSession = vhost.getNetConnectionConnection().connect(this, host, port, secure, sslConfig, connectTimeout);
		// A null session leaves any earlier session stored, and the caller gets null.
		if (ioSession != null)
			this.session = ioSession;
		return ioSession;
	}

	public IoSession getSession()
	{
		return session;
	}

	public void setSession(IoSession session)
	{
		this.session = session;
	}

	public void close()
	{
		// Reads the field once, so a concurrent setSession(null) between the check and close
		// cannot cause a null call. An instance that never connected does nothing.
		IoSession ioSession = session;
		if (ioSession != null)
			ioSession.close();
	}

	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public String getStreamType()
	{
		// While unset, the application instance's stream type is reported; setStreamType(null)
		// restores this fallback.
		if (streamType == null && appInstance != null)
			return appInstance.getStreamType();
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public WOWZSession getWowzSession()
	{
		return wowzSession;
	}

	public void setWowzSession(WOWZSession wowzSession)
	{
		this.wowzSession = wowzSession;
	}

	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	//
	// handshake and validation
	//

	public int getHandshake()
	{
		return handshake;
	}

	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	public INetConnectionCallResult getHandshakeResult()
	{
		return handshakeResult;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	public INetConnectionIdle getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public INetConnectionPublisher getPublishHandler()
	{
		return publishHandler;
	}

	public void setPublishHandler(INetConnectionPublisher publishHandler)
	{
		this.publishHandler = publishHandler;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public long getLastIdlePingTime()
	{
		return lastIdlePingTime;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	//
	// chunking and message state
	//

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	private synchronized AMFObj[] getRespAMFObjs(IMediaStream stream)
	{
		// Allocation happens under this monitor, so two threads asking for the same new stream get
		// one set of channels. The first stream gets channels 5, 6 and 7 for data, audio and
		// video; the next gets 8, 9 and 10. Each object takes objectEncoding at creation, so a
		// later setObjectEncoding leaves existing channels unchanged.
		AMFObj[] objs = respAMFObjs.get(stream);
		if (objs == null)
		{
			objs = new AMFObj[3];
			for(int i=0;i<3;i++)
				objs[i] = new AMFObj(nextStreamChannel + i, objectEncoding);
			nextStreamChannel += 3;
			respAMFObjs.put(stream, objs);
		}
		return objs;
	}

	public AMFObj getRespAMFDataObj(IMediaStream stream)
	{
		return getRespAMFObjs(stream)[0];
	}

	public AMFObj getRespAMFAudioObj(IMediaStream stream)
	{
		return getRespAMFObjs(stream)[1];
	}

	public AMFObj getRespAMFVideoObj(IMediaStream stream)
	{
		return getRespAMFObjs(stream)[2];
	}

	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	public NetConnectionCallResults getCallResults()
	{
		return callResults;
	}

	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	public int getLeftOverCID()
	{
		return leftOverCID;
	}

	public void setLeftOverData(byte[] data, int offset, int len)
	{
		setLeftOverData(data, offset, len, -1);
	}

	public void setLeftOverData(byte[] data, int offset, int len, int leftOverCID)
	{
		// The range is copied, so the caller may reuse its buffer. For example, 100 bytes of data
		// with offset 90 and len 10 keeps the last 10. Null data clears the buffer but still
		// records leftOverCID.
		if (data != null)
		{
			this.leftOverData = new byte[len];
			System.arraycopy(data, offset, this.leftOverData, 0, len);
		}
		else
			this.leftOverData = null;
		this.leftOverCID = leftOverCID;
	}

	public void clearLeftOverData()
	{
		leftOverData = null;
		leftOverCID = -1;
	}

	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	public void addPartialFunction(Integer key, RequestFunction function)
	{
		partialFunctions.put(key, function);
	}

	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	//
	// byte counters
	//

	public void addIOPerformance(IOPerformanceCounter ioPerformanceCounter)
	{
		synchronized(ioPerformanceCounters)
		{
			ioPerformanceCounters.add(ioPerformanceCounter);
		}
	}

	/**
	 * Counters are read and changed under this object's monitor, the same lock that getRespAMFObjs
	 * and unregisterStream use.
	 */
	public synchronized long getTotalInBytes()
	{
		return totalInBytes;
	}

	public synchronized long getTotalOutBytes()
	{
		return totalOutBytes;
	}

	public synchronized void incrementTotalInBytes(int bytes)
	{
		totalInBytes += bytes;
	}

	public synchronized void incrementTotalOutBytes(int bytes)
	{
		totalOutBytes += bytes;
	}

	public synchronized void incrementMediaInBytes(int bytes)
	{
		mediaInBytes += bytes;
	}

	public synchronized void incrementMediaOutBytes(int bytes, long count)
	{
		mediaOutBytes += bytes;
	}

	public synchronized long getMediaInBytes()
	{
		return mediaInBytes;
	}

	public synchronized long getMediaOutBytes()
	{
		return mediaOutBytes;
	}

	public synchronized long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	public synchronized void incrementNextConfirmBytesReceived()
	{
		// Advances in whole windows until the threshold exceeds the bytes received. With 6,000,000
		// bytes in and a threshold of 2,500,000, it moves to 5,000,000 and then 7,500,000. Does
		// nothing while totalInBytes is below the threshold.
		while (nextConfirmBytesReceived <= totalInBytes)
			nextConfirmBytesReceived += CONFIRM_BYTES_WINDOW;
	}

	public void packetComplete()
	{
		// Shares lastValidateTime with setLastValidateTime; each completed packet moves it to the
		// current time.
		lastValidateTime = System.currentTimeMillis();
	}

	//
	// ping
	//

	public int ping(INetConnectionPingResult pingResult)
	{
		long diffTime = System.currentTimeMillis() - connectTime;
		// Milliseconds since connectTime, cut to the low 32 bits. Past 2^31 ms, about 24.8 days,
		// the int value is negative.
		int pingTime = (int)(diffTime & 0xffffffffL);

		// user control message: ping request (event 6) with the time
		byte[] data = new byte[6];
		// Bytes 0-1 hold the event type big-endian (0, 6) and bytes 2-5 the time, so a pingTime of
		// 1000 gives 00 06 00 00 03 E8.
		data[1] = 6;
		data[2] = (byte)((pingTime >> 24) & 0xFF);
		data[3] = (byte)((pingTime >> 16) & 0xFF);
		data[4] = (byte)((pingTime >> 8) & 0xFF);
		data[5] = (byte)(pingTime & 0xFF);
		ResponseFunction pingFunction = new ResponseFunction(this);
		pingFunction.createBroadcastMessage(java.nio.ByteBuffer.wrap(data));
		// Message type 4 is the RTMP user control type; the message is sent with return channel 2.
		pingFunction.setType(4);
		pingFunction.setRetAMFNumber(2);
		respFunctions.add(pingFunction);

		// The callback is registered with both the full elapsed time and the 32-bit value that was
		// sent.
		pingResults.add(diffTime, pingTime, pingResult);
		return pingTime;
	}

	public void handlePingResult(int pingId, boolean isValid)
	{
		pingResults.handleResult(this, pingId, isValid);
	}

	public void checkPingTimeout()
	{
		// Uses the same clock origin as ping, so the elapsed time is comparable with the
		// registered ping times.
		pingResults.checkPingTimeout(this, System.currentTimeMillis() - connectTime);
	}

	public void checkLastIdlePing()
	{
		long now = System.currentTimeMillis();
		// Only restarts the idle interval once more than IDLE_PING_INTERVAL (10 s) has passed;
		// nothing is queued here.
		if (now - lastIdlePingTime > IDLE_PING_INTERVAL)
			lastIdlePingTime = now;
	}

	//
	// calls
	//

	private static AMFData toAMFData(Object param)
	{
		// Checks are ordered. An AMFData passes through unchanged, strings and booleans map
		// directly, any Number becomes a double (5 gives 5.0), and other objects are sent as their
		// toString text. Null becomes a default-constructed item.
		if (param == null)
			return new AMFDataItem();
		if (param instanceof AMFData)
			return (AMFData)param;
		if (param instanceof String)
			return new AMFDataItem((String)param);
		if (param instanceof Boolean)
			return new AMFDataItem(((Boolean)param).booleanValue());
		if (param instanceof Number)
			return new AMFDataItem(((Number)param).doubleValue());
		return new AMFDataItem(param.toString());
	}

	public void call(String method, INetConnectionCallResult result, Object... params)
	{
		call(method, null, result, params);
	}

	public void call(String method, IMediaStream stream, INetConnectionCallResult result, Object... params)
	{
		double callId = 0.0;
		// Without a result callback the transaction id stays 0.
		if (result != null)
			callId = callResults.add(result);

		ResponseFunction resp = new ResponseFunction(this);
		resp.createDefaultMessage(method, callId);
		// A stream call goes to the stream's src on that stream's data channel, which is allocated
		// here if the stream has none yet. Without a stream, src is 0.
		resp.setSrc(stream == null ? 0 : stream.getSrc());
		if (stream != null)
			resp.setRetAMFNumber(getRespAMFDataObj(stream).getId());
		if (params != null)
		{
			for(Object param : params)
				resp.addBody(toAMFData(param));
		}
		respFunctions.add(resp);
	}

	public void callConnect(INetConnectionCallResult result, AMFDataObj connectObj, Object... params)
	{
		double callId = 0.0;
		if (result != null)
			callId = callResults.add(result);
		ResponseFunction resp = new ResponseFunction(this);
		resp.createDefaultMessage(CONNECT, callId);
		// the connect command object takes the place of the null command object
		resp.getBody().set(2, connectObj);
		if (params != null)
		{
			for(Object param : params)
				resp.addBody(toAMFData(param));
		}
		resp.setSrc(0);
		respFunctions.add(resp);
	}

	public void registerCallback(String name, INetConnectionCallback callback)
	{
		synchronized(callbacks)
		{
			// Registering again under the same name replaces the earlier callback.
			callbacks.put(name, callback);
		}
	}

	public void handleCallback(RequestFunction function)
	{
		AMFDataList msg = function.getMessage();
		if (msg == null || msg.size() == 0)
			return;
		// The message's first entry names the callback; an empty or missing message was already
		// ignored above.
		String name = msg.getString(0);
		INetConnectionCallback callback = null;
		synchronized(callbacks)
		{
			callback = callbacks.get(name);
		}
		// Invoked after the lock is released, so the map is not locked while callback code runs.
		// An unknown name is only logged at debug level.
		if (callback != null)
			callback.onCallback(this, function, msg);
		else
			WMSLoggerFactory.getLogger(NetConnection.class).debug("NetConnection " + netConnectionId + ": no callback: " + name);
	}

	//
	// streams
	//

	public MediaStreamMap getStreams()
	{
		// Returns the application instance's shared stream map, not only this connection's
		// streams; null without an instance.
		return appInstance == null ? null : appInstance.getStreams();
	}

	public IMediaStream getTargetStream()
	{
		return targetStream;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	public void registerStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.add(stream);
		}
	}

	public void unregisterStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.remove(stream);
		}
		// Drops the stream's channel objects under the same monitor as getRespAMFObjs. Registering
		// the stream again later allocates new channel numbers.
		synchronized(this)
		{
			respAMFObjs.remove(stream);
		}
	}

	public void addPublishStreams(IMediaStream stream)
	{
		synchronized(publishStreams)
		{
			publishStreams.add(stream);
		}
	}

	public void removePublishStreams(IMediaStream stream)
	{
		synchronized(publishStreams)
		{
			publishStreams.remove(stream);
		}
	}
}
