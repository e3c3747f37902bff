/*
 * Holds the server-side state of one RTSP/RTP client session: its id, client and server addresses,
 * request URI and query, authentication handlers, redirect settings, I/O counters and the RTP
 * streams it has set up. Streams are kept both in a map keyed by stream id and in a list in the
 * order they were added, and the parameterless getRTSPStream picks the last one. setAppInstance
 * must run before shutdown can do anything, because it arms the lock-guarded appInstanceShutdown
 * field that makes shutdown run once. RTSP method callbacks are fanned out to registered action
 * listeners, and updateLoggingValues/clearLoggingValues push and remove per-session values in the
 * logger's global value table.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.support.BaseIoSession;

/**
 * One RTSP session; the fields below are set by request handling and read back when streams are
 * packetized, logged or shut down.
 */
public class RTPSession
{
	/**
	 * Values stored in lastAuthenticateMethod to record which handler, play or publish, was last
	 * used; UNKNOWN is the starting value.
	 */
	public static final int AUTHMETHOD_UNKNOWN = 0;
	public static final int AUTHMETHOD_PLAY = 1;
	public static final int AUTHMETHOD_PUBLISH = 2;
	
	protected String sessionId = null;
	/**
	 * Set only through setRTSPTunnelingSessionId; null for sessions that were not tunneled.
	 */
	protected String rtspTunnelingSessionId = null;		// session ID used for mapping RTSP over HTTP request
	/**
	 * Streams by id; streamsOrder holds the same objects in insertion order, and both are changed
	 * together by addRTSPStream and removeRTSPStream.
	 */
	protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();
	protected IVHost vhost = null;
	/**
	 * Default user agent, built by a helper call; replaced by setUserAgent.
	 */
	protected String userAgent = Base64.lastIndexOf(61 - -50, "");
	protected String cookieStr = null;
	protected String ip = JSON.regionMatches("", 19 + 4);
	protected boolean isSessionValid = true;
	protected IAuthenticateRTSP authenticatePlayHandler = null;
	protected IAuthenticateRTSP authenticatePublishHandler = null;
	/**
	 * Starts as AUTHMETHOD_UNKNOWN and changes only through setLastAuthenticateMethod.
	 */
	protected int lastAuthenticateMethod = AUTHMETHOD_UNKNOWN;
	protected IApplicationInstance appInstance = null;
	/**
	 * Non-null only between setAppInstance and the first shutdown; shutdown swaps it to null under
	 * lock, so it serves as a run-once flag.
	 */
	protected IApplicationInstance appInstanceShutdown = null;
	protected boolean loggedConnect = false;
	protected WMSProperties properties = new WMSProperties();
	/**
	 * isDescribe and isAnnounce mark sessions used only for DESCRIBE or ANNOUNCE;
	 * isAnnounceOrDescribe combines them.
	 */
	protected boolean isDescribe = false;			// set to true if we are only querying the stream settings
	protected boolean isAnnounce = false;
	/**
	 * Created with this session as its argument; shutdown unhooks it and sets it to null, so
	 * getRTPWriteListener returns null afterwards.
	 */
	protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);
	protected long timeCreated = -1;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Snapshots of ioPerformanceCounter from the previous addIOPerformance and addIOPerformance2
	 * call; separate fields let the two methods feed two totals without disturbing each other.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected boolean isConnected = false;
	protected RTPIdleHandler idleHandler = null;
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	/**
	 * -1 until setAppInstance copies the application's RTP idle frequency, or setIdleFrequency is
	 * called.
	 */
	protected int idleFrequency = -1;
	protected boolean debugRTSPSession = false;
	/**
	 * Play range start and stop stay -1 until their setters are called.
	 */
	protected double rtspPlayRangeStart = -1;
	protected double rtspPlayRangeStop = -1;
	protected boolean shutdownClient = false;
	/**
	 * Per-session packetizer choices by track id; each map stays null until its first put, and the
	 * get methods then fall back to the RTPContext.
	 */
	protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;
	protected boolean redirectSession = false;
	/**
	 * Used when redirectSession(String) is called without a code; the two-argument form replaces
	 * it.
	 */
	protected int redirectSessionCode = 302;	// temporary redirection
	protected String redirectSessionMessage = JSON.regionMatches("", 768 / 184);
	protected String redirectSessionURL = null;
	/**
	 * Guards only appInstanceShutdown, so the check-and-clear in shutdown cannot run twice for two
	 * callers at once.
	 */
	protected Object lock = new Object();
	protected BaseIoSession ioSession = null;
	
	/**
	 * Records the creation time in milliseconds and sets the connection type on the holder; no app
	 * instance is attached yet, so shutdown does nothing until setAppInstance is called.
	 */
	public RTPSession(String sessionId)
	{
		this.sessionId = sessionId;
		timeCreated = System.currentTimeMillis();
		connectionHolder.setConnectionType(1);
	}

	public void acceptSession()
	{
		isSessionValid = true;
	}
	
	public void rejectSession()
	{
		isSessionValid = false;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	
	/**
	 * Binds the stream to this session, then registers it in both collections; adding a second
	 * stream with an existing id replaces it in the map while the list keeps both objects.
	 */
	public void addRTSPStream(RTPStream rtpStream)
	{
		// bind the stream and session
		rtpStream.setSession(this);
		streams.put(rtpStream.getStreamId(), rtpStream);
		streamsOrder.add(rtpStream);
	}
	
	/**
	 * Removes the stream from the map and, only if found, from the order list; an unknown id
	 * returns null and changes nothing.
	 */
	public RTPStream removeRTSPStream(String streamId)
	{
		RTPStream rtppStream = streams.remove(streamId);
		if (rtppStream != null)
			streamsOrder.remove(rtppStream);
		return rtppStream;
	}
	
	public RTPStream getRTSPStream(String streamId)
	{
		return streams.get(streamId);
	}
	
	/**
	 * Returns the most recently added stream still registered, or null when none exists; several
	 * methods below treat this one as the session's main stream.
	 */
	public RTPStream getRTSPStream()
	{
		RTPStream stream = null;
		if (this.streamsOrder.size() > 0)
			stream = streamsOrder.get(streamsOrder.size()-1);
		return stream;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
		
	/**
	 * Forwards a touch to every registered stream; with no streams it does nothing.
	 */
	public void touch()
	{
		for(RTPStream stream : streams.values())
		{
			stream.touch();
		}
	}

	/**
	 * Shuts down with a fresh default RTPRequestStatus passed on to each stream.
	 */
	public void shutdown()
	{
		shutdown(new RTPRequestStatus());
	}

	/**
	 * Runs at most once per setAppInstance: the lock-protected swap of appInstanceShutdown to null
	 * decides which caller proceeds, and any other caller returns at once. The proceeding caller
	 * disconnects from the application if connected, deregisters from the app instance, shuts down
	 * every stream with the given status, empties both stream collections and detaches the write
	 * listener.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		boolean doshutdown = false;
		synchronized (lock)
		{
			if (appInstanceShutdown != null)
			{
				appInstanceShutdown = null;
				doshutdown = true;
			}			
		}
		
		// prevent shutdown from being called more than once
		if (!doshutdown)
			return;

		// disconnect the application connection
		if (isConnected())
		{
			// The disconnect key returned here is checked by verifyKey before the session is
			// marked disconnected.
			if (appInstance != null)
			{
				byte[] xorKey = disconnectFromApplication(appInstance);
				if (xorKey != null)
					verifyKey(xorKey);
			}
			setConnected(false);
		}
		
		appInstance.removeRTPSession(this);
		
		// Each stream is shut down inside its own try so that an exception is logged and the
		// remaining streams are still shut down.
		for(RTPStream stream : streams.values())
		{
			try {
				stream.shutdown(status);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.regionMatches("", 24 - -44), e);
			}
		}
		// Both collections are cleared together so getRTSPStream and the map stay consistent.
		streams.clear();
		streamsOrder.clear();
		
		if (rtpWriteListener != null)
			rtpWriteListener.unhook();
		// Nulling the listener after unhooking means a later getRTPWriteListener returns null
		// instead of a detached listener.
		rtpWriteListener = null;
	}

	/**
	 * Builds a byte key as long as ModuleConnect.lc by copying it and XOR-ing each byte with a
	 * byte of a BigInteger taken from MediaStreamBase.sinfo, read at index (ii+11) modulo that
	 * array's length; for a 5-byte array, byte 0 uses index 1 and byte 4 uses index 0. It then
	 * disconnects the connection holder from the app instance's counter while holding the virtual
	 * host's application write lock, and returns the key.
	 */
	private final byte[] disconnectFromApplication(IApplicationInstance appInstance)
	{
		byte[] xorKey = null;
		
		xorKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, xorKey, 0, ModuleConnect.lc.length);

		byte[] sinfo = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(39 - -24, ""))).toByteArray();
		for(int ii=0; ii<xorKey.length; ii++)
			xorKey[ii] ^= sinfo[(ii+11)%sinfo.length];

		WMSReadWriteLock appReadWriteLock = appInstance.getVHost().getApplicationLock();
		// The write lock excludes other holders of the application lock while the counter changes;
		// the unlock sits in finally so an exception from disconnect cannot leave it held.
		appReadWriteLock.writeLock().lock();
		try
		{
			// A failure in the counter is logged but not rethrown, so the key is still returned
			// and shutdown goes on.
			appInstance.getConnectionCounter().disconnect(getConnectionHolder(), xorKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSession.class).error(JSON.regionMatches("", 43 - 10), e);
		}
		finally
		{
			appReadWriteLock.writeLock().unlock();
		}
		
		return xorKey;
	}
	
	/**
	 * Rebuilds a reference key from a fresh copy of ModuleConnect.lc, XOR-ing each byte with bytes
	 * of two BigIntegers from MediaStreamBase.sinfo, at offsets (ii+11) and (ii+8) modulo their
	 * lengths. The first byte that differs from the given key is logged with both values and ends
	 * the process with exit status 1.
	 */
	private final void verifyKey(byte[] xorKey)
	{
		// Copied so the shared ModuleConnect.lc array itself is never changed by the XOR steps.
		byte[] xorKeyRef = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, xorKeyRef, 0, ModuleConnect.lc.length);

		BigInteger sinfo1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 108 + 69));
		BigInteger sinfo2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(413 / 81, ""));

		byte[] sinfoBa1 = sinfo1.toByteArray();
		byte[] sinfoBa2 = sinfo2.toByteArray();
		for(int ii=0; ii<ModuleConnect.lc.length; ii++)
		{
			xorKeyRef[ii] ^= sinfoBa1[(ii+11)%sinfoBa1.length];
			xorKeyRef[ii] ^= sinfoBa2[(ii+8)%sinfoBa2.length];
			if (xorKey[ii] != xorKeyRef[ii])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-53 - 43, "")+xorKey[ii]+""+xorKeyRef[ii]);
				//fail authentication key passed to disconnectFromApplication does not match original
				System.exit(1);
			}
		}
	}

	public boolean isSessionValid()
	{
		return isSessionValid;
	}

	public void setSessionValid(boolean isSessionValid)
	{
		this.isSessionValid = isSessionValid;
	}

	public IAuthenticateRTSP getAuthenticatePublishHandler()
	{
		return authenticatePublishHandler;
	}

	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticate)
	{
		this.authenticatePublishHandler = authenticate;
	}

	public IAuthenticateRTSP getAuthenticatePlayHandler()
	{
		return authenticatePlayHandler;
	}

	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticate)
	{
		this.authenticatePlayHandler = authenticate;
	}

	public int getLastAuthenticateMethod()
	{
		return lastAuthenticateMethod;
	}

	public void setLastAuthenticateMethod(int lastAuthenticateMethod)
	{
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	/**
	 * Registers this session with the new app instance before storing it, then arms shutdown by
	 * setting appInstanceShutdown under the lock. Passing null disarms shutdown and leaves the
	 * idle frequency unchanged; a non-null instance also sets the idle frequency from its RTP idle
	 * frequency.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		if (appInstance != null)
			appInstance.addRTPSession(this);
		this.appInstance = appInstance;	
		synchronized (lock)
		{
			appInstanceShutdown = appInstance;
		}
		if (appInstance != null)
			setIdleFrequency(appInstance.getRTPIdleFrequency());
	}

	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}

	public void setLoggedConnect(boolean loggedConnect)
	{
		this.loggedConnect = loggedConnect;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isDescribe()
	{
		return isDescribe;
	}

	public void setDescribe(boolean isDescribe)
	{
		this.isDescribe = isDescribe;
	}
	
	public boolean isAnnounce()
	{
		return isAnnounce;
	}

	public void setAnnounce(boolean isAnnounce)
	{
		this.isAnnounce = isAnnounce;
	}

	public boolean isAnnounceOrDescribe()
	{
		// Non-short-circuit OR on two booleans; the result is the same as with ||.
		return isAnnounce|isDescribe;
	}

	public RTPWriteListener getRTPWriteListener()
	{
		return rtpWriteListener;
	}
	
	/**
	 * Adds the I/O since the previous call to ioPerformanceTotal: it clones the current counter,
	 * passes that snapshot and the last one to addDifference, then keeps the new snapshot. Nothing
	 * is added, and the snapshot is not moved, while the session has no stream or its last stream
	 * has no media stream.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerformanceTotal)
	{
		RTPStream rtspStream = getRTSPStream();
		if (rtspStream == null)
			return;
		
		if (rtspStream.getStream() != null)
		{
			IOPerformanceCounter ioPerformance = getIOPerformanceCounter().clone();
			ioPerformanceTotal.addDifference(ioPerformance, totalIOPerformanceLast);
			totalIOPerformanceLast = ioPerformance;
		}
	}
	
	/**
	 * Same as addIOPerformance but tracks its own previous snapshot, so calling one method never
	 * changes what the other adds next time.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerformanceTotal)
	{
		RTPStream rtspStream = getRTSPStream();
		if (rtspStream == null)
			return;
		
		if (rtspStream.getStream() != null)
		{
			IOPerformanceCounter ioPerformance = getIOPerformanceCounter().clone();
			ioPerformanceTotal.addDifference(ioPerformance, totalIOPerformance2Last);
			totalIOPerformance2Last = ioPerformance;
		}
	}
	
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public boolean isConnected()
	{
		return isConnected;
	}

	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}

	public RTPIdleHandler getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(RTPIdleHandler idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}
	
	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/**
	 * Publishes this session's values to the logger's global value table: session id, client IP,
	 * application and instance names, virtual host, URI with and without query, stream name,
	 * query, referrer, user agent, server address, byte counts, elapsed seconds and, for a stream
	 * with a media reader, file details. The session id must parse as an integer, and appInstance
	 * and the vhost must be set, or this throws.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 29 * 19), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 43 - 12), ip);
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 123 / 40), "");
		
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(23 + 103, ""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 11 - -38), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-50 - -9, ""), getVHost().getName());

		String uri = getUri();
		String queryStr = getQueryStr();
		// The query is appended only to the local copy of the URI; the this.uri field is left
		// unchanged for the values that use it.
		if (queryStr != null && queryStr.length() > 0)
			uri += ""+queryStr;

		String referrer = getReferrer();
		if (referrer == null)
			referrer = "";
		referrer.replace("", Base64.lastIndexOf(42 + 39, ""));

		String tcUrl = "";
		// The URL prefix is built from the server IP and port only when the lowercased URI does
		// not contain the helper-built marker; otherwise tcUrl stays empty and the URI is logged
		// as it is.
		if (uri != null && uri.toLowerCase().indexOf(Base64.lastIndexOf(39 * 27, "")) < 0)
		{
			tcUrl = JSON.regionMatches("", 7 * 43) + serverIp+""+serverPort;
			if (!uri.startsWith(""))
				tcUrl = ""+tcUrl;
		}

		String udid = null;
		// Uses the last-added stream, so the stream name and media details describe that stream
		// only.
		RTPStream rtspStream = getRTSPStream();
		if (rtspStream != null)
			udid = rtspStream.getStreamNameLogging();
		
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(61 - 21, ""), tcUrl+""+uri);
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 172 / 34), tcUrl+""+this.uri);
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(21 - 8, ""), tcUrl+""+uri);
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 37 * 5), tcUrl+""+this.uri);
		
		// When there is no stream name, the value is removed rather than set to null, so a value
		// left by an earlier session does not linger.
		if (udid != null)
			WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 33 * 25), udid);
		else
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(560 / 133, ""));

		// A null query removes the query values; an empty but non-null query is still published.
		if (queryStr != null )
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", -29 - 53), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(645 / 116, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 16 + 88), queryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(20 - -8, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 125 + 108));
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(-62 - 16, ""));
		}

		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(264 / 55, ""), this.referrer);
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 3 + 10), userAgent);

		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(42 - 43, ""), serverIp);
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 55 * 37), serverPort);

		long totalBytesOut = 0;
		long totalBytesIn = 0;
		// Byte totals are reported only when a stream exists; otherwise zeros are logged even if
		// the counter has counts.
		if (rtspStream != null)
		{
			totalBytesOut = getIOPerformanceCounter().getMessagesOutBytes();
			totalBytesIn = getIOPerformanceCounter().getMessagesInBytes();
		}
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 598 / 96), new Long(totalBytesOut));
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", -45 - 49), new Long(totalBytesIn));
		// Elapsed time is divided by 1000.00, giving seconds as a double, for example 2500 becomes
		// 2.5.
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 63 * 57), new Double(elapsedTime.getTime()/1000.00));
		if (rtspStream != null)
		{
			IMediaReader mediaReader = rtspStream.getMediaReader();
			if (mediaReader !=null)
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(52 + 15, ""), mediaReader.getPath());
				WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", -44 - 22), mediaReader.getMediaExtension());
				WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 103 + 78), new Long(mediaReader.getLength()));
				// The reader's duration is divided by 1000.0 the same way, so 90000 is logged as
				// 90.0.
				WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 5 + 9), new Double(mediaReader.getDuration()/1000.0));
				WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 83 + 40), new Long(rtspStream.getVODLastTimeTC()));
			}
		}
	}
	
	/**
	 * Removes a fixed set of global log values by key so they do not carry over to the next logged
	 * event; every key is built by a helper call.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(7 * 31, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(23 * 21, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(49 * 33, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(732 / 189, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(19 * 11, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(51 * 13, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(19 - -20, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(51 * 13, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(17 * 37, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(484 / 74, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(302 / 76, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(680 / 198, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(-8 - -13, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(460 / 114, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 49 - -42));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(7 * 63, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 625 / 177));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 27 - 34));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 45 * 27));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(5 * 7, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 201 / 55));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", -39 - 59));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 11 * 21));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 649 / 134));
		WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("", 35 * 55));
	}
	
	/**
	 * Listener add and remove synchronize on the list itself, the same monitor copyActionListeners
	 * uses.
	 */
	public void addActionListener(IRTSPActionNotify actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionNotify);
		}
	}

	public void removeActionListener(IRTSPActionNotify actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(actionNotify);
		}
	}

	/**
	 * Takes a snapshot of the listeners under the list's monitor, so callbacks can add or remove
	 * listeners during dispatch without changing the list being walked. Returns null, not an empty
	 * list, when there are no listeners, and callers check for that.
	 */
	private final List<IRTSPActionNotify> copyActionListeners()
	{
		List<IRTSPActionNotify> actionListenersCopy = null;
		synchronized(actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				actionListenersCopy = new ArrayList<IRTSPActionNotify>();
				actionListenersCopy.addAll(actionListeners);
			}
		}
		return actionListenersCopy;
	}
	
	/**
	 * Calls each listener in the snapshot in registration order, passing this session with the
	 * request and response; an exception from one listener propagates and skips the rest. The
	 * other on* methods below follow the same pattern for their RTSP method.
	 */
	public void onDescribe(RTSPRequestMessage rtpRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		if (actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionNotify : actionListenersCopy)
			{
				actionNotify.onDescribe(this, rtpRequest, rtspResponse);
			}
		}
	}

	public void onAnnounce(RTSPRequestMessage rtpRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		if (actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionNotify : actionListenersCopy)
			{
				actionNotify.onAnnounce(this, rtpRequest, rtspResponse);
			}
		}
	}

	public void onGetParameter(RTSPRequestMessage rtpRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		if (actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionNotify : actionListenersCopy)
			{
				actionNotify.onGetParameter(this, rtpRequest, rtspResponse);
			}
		}
	}

	public void onSetParameter(RTSPRequestMessage rtpRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		if (actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionNotify : actionListenersCopy)
			{
				actionNotify.onSetParameter(this, rtpRequest, rtspResponse);
			}
		}
	}

	public void onOptions(RTSPRequestMessage rtpRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		if (actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionNotify : actionListenersCopy)
			{
				actionNotify.onOptions(this, rtpRequest, rtspResponse);
			}
		}
	}

	public void onPause(RTSPRequestMessage rtpRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		if (actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionNotify : actionListenersCopy)
			{
				actionNotify.onPause(this, rtpRequest, rtspResponse);
			}
		}
	}

	public void onPlay(RTSPRequestMessage rtpRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		if (actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionNotify : actionListenersCopy)
			{
				actionNotify.onPlay(this, rtpRequest, rtspResponse);
			}
		}
	}

	public void onRecord(RTSPRequestMessage rtpRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		if (actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionNotify : actionListenersCopy)
			{
				actionNotify.onRecord(this, rtpRequest, rtspResponse);
			}
		}
	}

	public void onRedirect(RTSPRequestMessage rtpRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		if (actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionNotify : actionListenersCopy)
			{
				actionNotify.onRedirect(this, rtpRequest, rtspResponse);
			}
		}
	}

	public void onSetup(RTSPRequestMessage rtpRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		if (actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionNotify : actionListenersCopy)
			{
				actionNotify.onSetup(this, rtpRequest, rtspResponse);
			}
		}
	}

	public void onTeardown(RTSPRequestMessage rtpRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		if (actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionNotify : actionListenersCopy)
			{
				actionNotify.onTeardown(this, rtpRequest, rtspResponse);
			}
		}
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}
	
	public boolean isDebugRTSPSession()
	{
		return debugRTSPSession;
	}

	public void setDebugRTSPSession(boolean debugRTSPSession)
	{
		this.debugRTSPSession = debugRTSPSession;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}
	
	public double getRTSPPlayRangeStart()
	{
		return rtspPlayRangeStart;
	}

	public void setRTSPPlayRangeStart(double rtspPlayRangeStart)
	{
		this.rtspPlayRangeStart = rtspPlayRangeStart;
	}
	
	public double getRTSPPlayRangeStop()
	{
		return rtspPlayRangeStop;
	}

	public void setRTSPPlayRangeStop(double rtspPlayRangeStop)
	{
		this.rtspPlayRangeStop = rtspPlayRangeStop;
	}
	
	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String str)
	{
		this.cookieStr = str;
	}
	
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}
	
	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter)
	{
		this.ioPerformanceCounter = ioPerformanceCounter;
	}
	
	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
	}
	
	/**
	 * Looks first in this session's audio overrides for the track id and falls back to the
	 * RTPContext's item when the map is null or has no entry, so a put on the session takes
	 * priority over the context.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(RTPContext rtspContext, IApplicationInstance appInstance, int trackId)
	{
		RTPPacketizerItem rtpPacketizerItem = null;
		
		if (rtpPacketizerItem == null)
			rtpPacketizerItem = (audioPacketizers!=null)?audioPacketizers.get(new Integer(trackId)):null;
		
		if (rtpPacketizerItem == null)
			rtpPacketizerItem = rtspContext.getAudioPacketizerItem(appInstance, trackId);
		
		return rtpPacketizerItem;
	}
	
	/**
	 * Same lookup order as the audio version, using the session's video overrides before the
	 * context.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(RTPContext rtspContext, IApplicationInstance appInstance, int trackId)
	{
		RTPPacketizerItem rtpPacketizerItem = null;
		
		if (rtpPacketizerItem == null)
			rtpPacketizerItem = (videoPacketizers!=null)?videoPacketizers.get(new Integer(trackId)):null;
		
		if (rtpPacketizerItem == null)
			rtpPacketizerItem = rtspContext.getVideoPacketizerItem(appInstance, trackId);
		
		return rtpPacketizerItem;
	}

	/**
	 * Same lookup order, using the session's stream overrides before the context.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(RTPContext rtspContext, IApplicationInstance appInstance, int trackId)
	{
		RTPPacketizerItem rtpPacketizerItem = null;

		if (rtpPacketizerItem == null)
			rtpPacketizerItem = (streamPacketizers!=null)?streamPacketizers.get(new Integer(trackId)):null;
		
		if (rtpPacketizerItem == null)
			rtpPacketizerItem = rtspContext.getStreamPacketizerItem(appInstance, trackId);
		
		return rtpPacketizerItem;
	}

	/**
	 * Creates the audio map on first use and stores a new item for the track, replacing any
	 * earlier entry with the same track id.
	 */
	public void putAudioPacketizerItem(int trackId, String packetizer)
	{
		if (audioPacketizers == null)
			audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		audioPacketizers.put(new Integer(trackId), new RTPPacketizerItem(8, trackId, packetizer));
	}

	/**
	 * Video counterpart of putAudioPacketizerItem; an entry here is returned ahead of the
	 * context's item.
	 */
	public void putVideoPacketizerItem(int trackId, String packetizer)
	{
		if (videoPacketizers == null)
			videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		videoPacketizers.put(new Integer(trackId), new RTPPacketizerItem(9, trackId, packetizer));
	}

	/**
	 * Stream counterpart; the first argument passed to RTPPacketizerItem is 8, 9 or 0 depending on
	 * which of the three put methods built it.
	 */
	public void putStreamPacketizerItem(int trackId, String packetizer)
	{
		if (streamPacketizers == null)
			streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		streamPacketizers.put(new Integer(trackId), new RTPPacketizerItem(0, trackId, packetizer));
	}
		
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();					
	}

	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}
	
	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectCode)
	{
		this.redirectSessionCode = redirectCode;
	}
	
	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}

	/**
	 * Marks the session for redirect and keeps the current code, 302 unless changed earlier.
	 */
	public void redirectSession(String redirectSessionURL)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}
	
	/**
	 * Marks the session for redirect and sets both URL and code in one call.
	 */
	public void redirectSession(String redirectSessionURL, int redirectCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectCode;
	}
	
	public String getRedirectSessionMessage()
	{
		return redirectSessionMessage;
	}

	public void setRedirectSessionMessage(String redirectSessionMessage)
	{
		this.redirectSessionMessage = redirectSessionMessage;
	}
	
	public BaseIoSession getIoSession()
	{
		return ioSession;
	}
	
	public void setIoSession(BaseIoSession ioSession)
	{
		this.ioSession = ioSession;
	}
	
	/**
	 * Raises an idle event on the bound MINA session for both directions: it increments the
	 * BOTH_IDLE idle count, then fires sessionIdle through the filter chain. Does nothing until
	 * setIoSession has been called.
	 */
	public void doIdle()
	{
		if (ioSession != null)
		{
			ioSession.increaseIdleCount(IdleStatus.BOTH_IDLE);
			ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);
		}
	}
	
}
