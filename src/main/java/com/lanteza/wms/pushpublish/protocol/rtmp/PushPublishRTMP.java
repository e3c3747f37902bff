/*
 * Pushes a local source stream to a remote RTMP server over an outgoing NetConnection and
 * reconnects when the link drops. tryToConnect hands the work to a Reconnector on the vhost thread
 * pool. The Reconnector builds a NetConnection with an IdleHandler and a PublishHandler and
 * connects. Chained callback classes then answer the handshake, the connect, an optional login and
 * the stream-creation reply, and the chain ends in a publish call on the new stream. Once the
 * remote stream reports the awaited status code, each PublishHandler.play pass copies packets from
 * the source stream's play list to the socket. Session bookkeeping, counters and reconnect state
 * share the single lock object, and listeners hear of each step through the notify methods.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionCallback;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.INetConnectionPublisher;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishBase;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class PushPublishRTMP extends PushPublishBase
{
	public static final Class<PushPublishRTMP> CLASS = PushPublishRTMP.class;
	public static final String CLASSNAME = "";
	
	public static final String CURRENTFMLEVERSION = "";
	public static final String CURRENTFLASHVERSION = "";
	
	/**
	 * Turns on connection-level info logging. setDebugLog forces it on whenever
	 * pushPublishStreamDebug is set, so the base debug flag cannot be combined with quiet RTMP
	 * logs.
	 */
	protected boolean rtmpDebugLog = false;			
	/**
	 * Holds the time in milliseconds of the last periodic summary log written by sendPackets, not
	 * a packet count. It is -1 until the first pass, and the Reconnector resets it to -1 for each
	 * new session.
	 */
	protected long debugLogLastPacketCount = -1;
	/**
	 * When true, sendPackets logs every skipped, negative-timecode, metadata, codec-config and
	 * regular packet it handles.
	 */
	protected boolean debugPackets = false;
	
	/**
	 * These three collections describe the same set of sessions and are only changed together, by
	 * addSession and removeSession under lock. The last entry of sessionOrder is treated as the
	 * current session everywhere else in the class.
	 */
	protected Map<INetConnection, PushPublishRTMPNetConnectionSession> netconnectToSessionHolder = new HashMap<INetConnection, PushPublishRTMPNetConnectionSession>();
	protected Map<IoSession, PushPublishRTMPNetConnectionSession> ioSessionToSessionHolder = new HashMap<IoSession, PushPublishRTMPNetConnectionSession>();
	protected List<PushPublishRTMPNetConnectionSession> sessionOrder = new ArrayList<PushPublishRTMPNetConnectionSession>();
	
	/**
	 * This list is guarded by its own monitor rather than lock, so listeners can be added or
	 * removed while a lock-holding path is notifying.
	 */
	protected List<IPushPublishRTMPNotify> listeners = new ArrayList<IPushPublishRTMPNotify>();			// listeners notified of connection and publishing events

	protected String dstStreamName = null;					// the stream name to be used on reciever server
	protected String dstApplicationName = Base64.lastIndexOf(854/223,"");		// the application name of the reciever/dst server
	protected String dstAppInstanceName = JSON.regionMatches("",988/161);		// the application instance name of the reciever/dst server
	/**
	 * Single monitor shared by the callbacks, the reconnect thread and the publish handler. Java
	 * monitors are reentrant, so methods such as getLastSession can be called from code that
	 * already holds it.
	 */
	protected Object lock = new Object();

	protected String howToPublish = null;					// determines how stream will be published; null uses the default
	/**
	 * These three flags pick which extra calls go out between a successful connect and stream
	 * creation, in ConnectResult or, on the login path, in ClientLoginResult.
	 */
	protected boolean sendFCPublish = false;
	protected boolean sendFCAnnounce = false;
	protected boolean sendReleaseStream = true;
	
	/**
	 * Chooses how disconnect works: either close commands are sent and the stop happens later, or
	 * the session is dropped at once.
	 */
	protected boolean sendStreamCloseCommands = false;
	protected boolean sendOnMetadata = true;
	/**
	 * When true, each type 15 or 18 packet, whether metadata or ordinary data, goes through
	 * convertOnMetadataToSetDataFrame before it is sent.
	 */
	protected boolean onMetadataToSetDataFrame = true;
	
	protected boolean sendOriginalTimecodes = true;			// send original timecodes
	/**
	 * Count of consecutive packets with a negative adjusted timecode that sendPackets tolerates
	 * before it warns and, if resetOnTimecodeOutOfOrder is set, resets the connection.
	 */
	protected int timecodesOutOfOrderThreshold = 30;
	
	/**
	 * Only stopConnecting clears this. While it is true, a closed current session, resetConnection
	 * and a failed ping all lead to a new connect attempt.
	 */
	protected boolean tryConnect = true;
	/**
	 * Set under lock by tryToConnect and cleared by the Reconnector when it succeeds or sees
	 * tryConnect false. It keeps at most one Reconnector queued or running.
	 */
	protected boolean isReconnectorRunning = false;
	protected String connectionQueryStr = "";
	protected String connectionFlashVersion = JSON.regionMatches("",95-15);
	protected String connectionSwfURL = JSON.regionMatches("",8-31);
	protected String connectionPageURL = "";
	protected String secureTokenSharedSecret = "";

	// Akamai Publishing specific attributes
	protected String akamaiUserName = null;
	protected String akamaiPassword = null;
	protected String akamaiOriginIp = null;
	protected Integer akamaiOriginPort = null;
	/**
	 * Minimum milliseconds between idle-time liveness checks in IdleHandler.onIdle. A value of
	 * zero or less turns the checks off.
	 */
	protected long validationFrequency = 25000;
	
	/**
	 * Passed as the timeout to NetConnection.connect in internalConnect.
	 */
	protected int connectionTimeout = 4000;
	
	/**
	 * Time of the latest connect attempt, or -1 for no wait. getReconnectDelay measures the
	 * backoff from it.
	 */
	protected long connectLastAttempt = -1;
	protected long connectLastSuccess = -1;

	/**
	 * Reset to true by the Reconnector for each new session. sendPackets clears it only after at
	 * least one metadata packet has actually been written.
	 */
	protected boolean doSendOnMetaData = true;
	/**
	 * When set and dstAppInstanceName equals a fixed value, the instance name is left out of both
	 * the connect URL and the context string.
	 */
	protected boolean removeDefaultAppInstance = false;
	
	protected boolean resetOnTimecodeOutOfOrder = true;
	/**
	 * Time when disconnect began sending close commands, or -1. While it is set, play sends
	 * nothing, onIdle skips validation, and both onIdle and StreamOnStatus may end the session.
	 */
	protected long sendStreamCloseCommandsSendTime = -1;
	protected int streamCloseWaitTime = 5000;
	
	/**
	 * Read and write times of the IoSession as seen at the last successful idle check. onIdle
	 * needs both to advance before it skips the ping.
	 */
	protected long lastIdleReadTime = -1;
	protected long lastIdleWriteTime = -1;

	/**
	 * Cumulative counters and last timecodes for the current session. They are written under lock
	 * by sendPackets and zeroed by the Reconnector.
	 */
	protected long totalPacketsSent = 0;
	protected long lastVideoTC = -1;
	protected long lastAudioTC = -1;
	protected long lastDataTC = -1;

	protected long packetsSentAudio = 0;
	protected long packetsSentVideo = 0;
	protected long packetsSentData = 0;

	/**
	 * Gates for waitForMetadata. Sending is held back until the source metadata has the required
	 * video and audio entries, and optionally the datarate entries, or until waitOnMetadataTimeout
	 * milliseconds pass.
	 */
	protected boolean waitOnMetadataAvailable = true;
	protected boolean waitOnMetadataVideo = true;
	protected boolean waitOnMetadataVideoDatarate = false;
	protected boolean waitOnMetadataAudio = true;
	protected boolean waitOnMetadataAudioDatarate = false;
	protected long waitOnMetadataTimeout = 6000;

	/**
	 * Latches true once waitForMetadata is satisfied or times out, so later passes skip the check.
	 * resetMetadataWait clears it per session.
	 */
	protected boolean waitOnMetadataReady = false;
	protected long waitOnMetadataStartime = -1;
	/**
	 * Milliseconds of already buffered media to include when publishing starts. At 0, sending
	 * begins at the newest media packet.
	 */
	protected long srcStreamBufferSize = 0;

	protected IPushPublishRTMPAuthProvider rtmpAuthProvider = null;
	/**
	 * Extra connect properties. callConnect copies them in after the built-in ones, so an entry
	 * with the same key replaces the default.
	 */
	protected Map<String, AMFData> connectMetaData = new HashMap<String, AMFData>();	
	
	/**
	 * play uses offlineTime and onlineTime to find a session that has had no publishable stream
	 * for more than 10000 ms. onlineTime of -1 means no reference time is set yet.
	 */
	public long offlineTime;
	public long onlineTime=-1;
	public int outprint=0;
	public float bytesAvg[]=new float[12];
	
	protected boolean isSSL = false;

	/**
	 * Construction fails with LicensingException unless the licence check below passes.
	 */
	public PushPublishRTMP() throws LicensingException
	{
		pushPublishType = 1;
		// Stamping the attempt time now means the first Reconnector pass waits out any positive
		// reconnectWaitTime before its first connect.
		connectLastAttempt = System.currentTimeMillis();
		onlineTime=-1;
        try {
        	// Reads two entries from MediaStreamBase.sinfo and derives a string with
        	// RTMPRequestAdapter.fS. It then requires that string to contain one of two suffixed
        	// values. A missing entry, a bad cast or any other exception is also turned into
        	// LicensingException.
        	String pa = (String)MediaStreamBase.sinfo.get("");
        	String co = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),pa);
        	if(co.indexOf(Base64.lastIndexOf(67+102,"")+RTMPRequestAdapter.fN(ModuleConnect.getN(131)))<0)
    	        if(co.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.regionMatches("",7*29))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(131)))<0)
    	        	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
        } catch(Exception ne) {
        	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
        }
	}

	/**
	 * Returns the NetConnection of the current, most recently added session, or null when no
	 * session is registered.
	 */
	public INetConnection getNetConnection()
	{
		PushPublishRTMPNetConnectionSession sessionHolder = null;
		synchronized(lock)
		{
			sessionHolder = getLastSession();
			if (sessionHolder != null)
				return sessionHolder.netConnection;
		}
		return null;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int val)
	{
		this.connectionTimeout = val;
	}
	
	public String getHowToPublish()
	{
		return howToPublish;
	}

	public void setHowToPublish(String howToPublish)
	{
		this.howToPublish = howToPublish;
	}

	public boolean isSendFCPublish()
	{
		return sendFCPublish;
	}

	public void setSendFCPublish(boolean sendFCPublish)
	{
		this.sendFCPublish = sendFCPublish;
	}
	
	public boolean isSendReleaseStream()
	{
		return sendReleaseStream;
	}

	public void setSendReleaseStream(boolean sendReleaseStream)
	{
		this.sendReleaseStream = sendReleaseStream;
	}
	
	/**
	 * Builds a debug line listing each session in order with its index and the hash code of its
	 * IoSession. It takes the lock so the list cannot change while it is read.
	 */
	public String getSessionListDebug()
	{
		String s = "";
		synchronized(lock)
		{
			int sessionCount = 0;
			Iterator<PushPublishRTMPNetConnectionSession> iterator = sessionOrder.iterator();
			while(iterator.hasNext())
			{
				PushPublishRTMPNetConnectionSession netConnectionSessionHolder = iterator.next();
				s+= ""+sessionCount+Base64.lastIndexOf(55+28,"")+netConnectionSessionHolder.session.hashCode()+" ";
				sessionCount++;
			}
		}
		return s+"";
	}
	
	/**
	 * Compares by identity against the IoSession of the last registered session. It returns false
	 * when there are no sessions.
	 */
	public boolean isCurrentSession(IoSession currentSession)
	{
		boolean isCurrentSession = false;
		synchronized(lock)
		{
			PushPublishRTMPNetConnectionSession sessionHolder = getLastSession();
			if (sessionHolder != null)
				isCurrentSession = sessionHolder.session == currentSession;
		}
		
		return isCurrentSession;
	}
	
	/**
	 * The current session is always the last one added. It returns null on an empty list.
	 */
	public PushPublishRTMPNetConnectionSession getLastSession()
	{
		PushPublishRTMPNetConnectionSession s = null;
		synchronized(lock)
		{
			if (sessionOrder.size() > 0)
				s = sessionOrder.get(sessionOrder.size()-1);
		}
		return s;
	}
	
	/**
	 * Registers the holder in all three collections. Its netConnection and session must already be
	 * set, because they become the map keys.
	 */
	public void addSession(PushPublishRTMPNetConnectionSession sessionHolder)
	{
		synchronized(lock)
		{
			sessionOrder.add(sessionHolder);
			netconnectToSessionHolder.put(sessionHolder.netConnection, sessionHolder);
			ioSessionToSessionHolder.put(sessionHolder.session, sessionHolder);
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("",45 - -56)+getContextStr()+Base64.lastIndexOf(59*43,"")+getSessionListDebug());
		}
	}
	
	/**
	 * Undoes addSession. If the holder was the last entry, the previous session, if any, becomes
	 * current.
	 */
	public void removeSession(PushPublishRTMPNetConnectionSession sessionHolder)
	{
		synchronized(lock)
		{
			sessionOrder.remove(sessionHolder);
			netconnectToSessionHolder.remove(sessionHolder.netConnection);
			ioSessionToSessionHolder.remove(sessionHolder.session);
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("",1092/177)+getContextStr()+JSON.regionMatches("",29-44)+getSessionListDebug());
		}
	}
	
	public PushPublishRTMPNetConnectionSession getSessionHolderBySession(IoSession ioSession)
	{
		PushPublishRTMPNetConnectionSession sessionHolder = null;
		synchronized(lock)
		{
			sessionHolder = ioSessionToSessionHolder.get(ioSession);
		}
		return sessionHolder;
	}
	
	public PushPublishRTMPNetConnectionSession getSessionHolderByNetConnection(INetConnection netConnection)
	{
		PushPublishRTMPNetConnectionSession sessionHolder = null;
		synchronized(lock)
		{
			sessionHolder = netconnectToSessionHolder.get(netConnection);
		}
		return sessionHolder;
	}
	
	/**
	 * Only logs. Registration happens in the Reconnector after internalConnect returns a session.
	 */
	public void sessionOpened(IoSession ioSession)
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(532/115,"")+getContextStr()+JSON.regionMatches("",100+97));
	}
	
	/**
	 * Cleans up a closed IoSession: it stops and unregisters its streams, closes its
	 * NetConnection, unregisters it and tells listeners. If it was the current session, a
	 * reconnect is started.
	 */
	public void sessionClosed(IoSession ioSession)
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("",549/163)+getContextStr()+"");
		synchronized(lock)
		{
			PushPublishRTMPNetConnectionSession sessionHolder = getSessionHolderBySession(ioSession);
			// This must be computed before removeSession runs below. Afterwards the closed session
			// is no longer last, and the reconnect decision would always be false.
			boolean isCurrentSession = isCurrentSession(ioSession);

			// close connection; reset associated streams
			if (sessionHolder != null)
			{
				try 
				{
					INetConnection netConnection = sessionHolder.netConnection;
					Iterator<IMediaStream> iterator = sessionHolder.streamsToPublish.iterator();
					while(iterator.hasNext())
					{
						IMediaStream stream = iterator.next();
						// Each stream stops publishing and is detached from the connection before
						// the list is cleared. A later play pass then finds no streams for this
						// holder.
						stream.stopPublishing();
						if(netConnection!=null) { netConnection.removePublishStreams(stream); }
					}
					sessionHolder.streamsToPublish.clear();
					
					if(netConnection!=null) { netConnection.close(); }
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(566/143,"")+getContextStr()+JSON.regionMatches("",42+108),e);
					if (pushPublishStreamDebug)
						e.printStackTrace();
				}
				
				// Each step has its own try block, so a failure while closing streams or the
				// connection still lets the session be unregistered and listeners be notified.
				try 
				{
					removeSession(sessionHolder);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(23*47,"")+getContextStr()+JSON.regionMatches("",5*25),e);
				}
				
				try 
				{
					notifyPushPublisherSessionDestroy(sessionHolder);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(CLASS).error(JSON.regionMatches("",5*55)+getContextStr()+Base64.lastIndexOf(41*31,""),e);
				}
			}
			
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(652/156,"")+getContextStr()+JSON.regionMatches("",59-37)+isCurrentSession+JSON.regionMatches("",86+29)+tryConnect);
			// Closing a session that is no longer current does not trigger a reconnect. Only
			// losing the live session does.
			if (isCurrentSession)
			{
				if (tryConnect)
					tryToConnect();
			}
		}
	}
	
	/**
	 * Queues one Reconnector on the vhost thread pool. It does nothing while one is already
	 * running, after stopConnecting, or while the vhost is shutting down.
	 */
	protected void tryToConnect()
	{
		synchronized(lock)
		{
			IVHost vhost = appInstance.getVHost();
			if (isReconnectorRunning)
				return;
			if (tryConnect && !vhost.isShuttingDown())
			{
				isReconnectorRunning = true;
				vhost.getThreadPool().execute(new Reconnector());
			}
		}
	}
	
	/**
	 * Same as resetConnection(false): the reconnect still honours the backoff delay.
	 */
	@Override
	public void resetConnection()
	{
		resetConnection(false);
	}

	/**
	 * Drops the current session and closes its IoSession. Then, unless stopping, it schedules a
	 * reconnect. Passing true clears connectLastAttempt, so getReconnectDelay returns 0 and the
	 * new attempt starts at once.
	 */
	public void resetConnection(boolean resetConnectionTimer)
	{
		synchronized(lock)
		{
			PushPublishRTMPNetConnectionSession sessionHolder = getLastSession();
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(950/142,"")+getContextStr()+JSON.regionMatches("",3*61)+sessionHolder);
	
			if (sessionHolder != null)
			{
				removeSession(sessionHolder);
				// The holder is unregistered before the close. If sessionClosed later runs for
				// this IoSession it finds no holder and a different current session, so it neither
				// cleans up twice nor starts a second reconnect.
				if (sessionHolder.session != null)
					sessionHolder.session.close();
			}
			if (tryConnect)
			{
				if (resetConnectionTimer)
					connectLastAttempt = -1;
				tryToConnect();
			}
		}
	}
	
	/**
	 * Builds the log prefix from host, port, application, instance and destination stream. The
	 * instance is left out under the same rule callConnect uses for the connect URL.
	 */
	@Override
	public String getContextStr()
	{
		if (removeDefaultAppInstance && dstAppInstanceName.equals(Base64.lastIndexOf(11-8,"")))
			return JSON.regionMatches("",51*21)+hostname+""+port+""+dstApplicationName+""+dstStreamName;

		return Base64.lastIndexOf(27*43,"")+hostname+""+port+""+dstApplicationName+""+dstAppInstanceName+""+dstStreamName;
	}
	
	/**
	 * Starts the TCP or SSL connect with the configured timeout and registers HandshakeResult,
	 * which begins the RTMP command chain. It returns the new IoSession, or null when connect
	 * throws, and the Reconnector treats null as a failed attempt.
	 */
	protected IoSession internalConnect(PushPublishRTMPNetConnectionSession sessionHolder)
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("",34+77)+getContextStr());

		IoSession ioSession = null;
		try 
		{
			NetConnection netConnection = (NetConnection)sessionHolder.getNetConnection();
			synchronized(lock)
			{
				netConnection.setSSL(isSSL);
				netConnection.connect(hostname, port, isSSL, null, connectionTimeout, new HandshakeResult(sessionHolder));
				ioSession = netConnection.getSession();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(14+69,"")+getContextStr()+Base64.lastIndexOf(-17-8,""), e);
		}
		return ioSession;
	}
	
	public String getConnectionQueryStr()
	{
		return connectionQueryStr;
	}

	public void setConnectionQueryStr(String val)
	{
		connectionQueryStr = val;
	}

	/**
	 * Only logs and hands off to tryToConnect. The connection itself is made asynchronously on the
	 * thread pool.
	 */
	@Override
	public void connect()
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(61-54,"")+getContextStr()+"");

		tryToConnect();
	}

	/**
	 * Sends the RTMP connect command. The application path and the connect URL both carry a query
	 * string built from connectionQueryStr and extraConnectionQueryStr and then passed through the
	 * auth provider, if one is set. ConnectResult handles the reply.
	 */
	protected void callConnect(PushPublishRTMPNetConnectionSession sessionHolder, String extraConnectionQueryStr)
	{
		AMFDataObj props = new AMFDataObj();

		// The application path combines the application and instance names. The full URL is built
		// from it together with hostname and port.
		String urlappi = dstApplicationName+""+dstAppInstanceName;
		if (removeDefaultAppInstance && JSON.regionMatches("",43+24).equals(dstAppInstanceName))
			urlappi = dstApplicationName;
		
		if(extraConnectionQueryStr==null)
			extraConnectionQueryStr = "";
		
		String authQueryStr = "";

		// Fixed query text comes first and per-call extra text second. The auth provider sees the
		// combined string last and may rewrite it, for example to add credentials.
		if (connectionQueryStr.length() > 0)
		{
			if (authQueryStr.length() > 0)
				authQueryStr += "";
		    authQueryStr += connectionQueryStr;
		}

		if (extraConnectionQueryStr.length() > 0)
		{
			if (authQueryStr.length() > 0)
				authQueryStr += "";
			authQueryStr += extraConnectionQueryStr;
		}
		
		if (rtmpAuthProvider != null)
			authQueryStr = rtmpAuthProvider.addAuthQueryString(authQueryStr);
		
		if (authQueryStr.length() > 0)
			authQueryStr = "" + authQueryStr;
		
		props.put(JSON.regionMatches("",108+100), new AMFDataItem(urlappi+authQueryStr));
		props.put(JSON.regionMatches("",487/101), new AMFDataItem(connectionFlashVersion));
		props.put(Base64.lastIndexOf(51*9,""), new AMFDataItem(connectionSwfURL));
		props.put(Base64.lastIndexOf(26-34,""), new AMFDataItem(JSON.regionMatches("",87+75)+hostname+""+port+""+urlappi+authQueryStr));

		// Fixed capability values are sent with every connect. They are put before the
		// connectMetaData loop, so a custom entry with the same key overrides them.
		props.put(Base64.lastIndexOf(52+12,""), new AMFDataItem(false));
		props.put(Base64.lastIndexOf(-42 - -3,""), new AMFDataItem(3191.0));
		props.put(Base64.lastIndexOf(114+100,""), new AMFDataItem(252.0));
		props.put(JSON.regionMatches("",27+36), new AMFDataItem(connectionPageURL));
		props.put(JSON.regionMatches("",18-12), new AMFDataItem(4096.0));
		
		for (String key: connectMetaData.keySet())
			props.put(key, connectMetaData.get(key));
		
		if (rtmpDebugLog)
			WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(273/49,"")+getContextStr()+Base64.lastIndexOf(36-9,"")+urlappi+authQueryStr+"\n"+props.toString());

		// When akamaiUserName is set, the connect carries four extra arguments: a session key
		// without suffix, the application name, and the origin address and port. The port is null
		// when not yet known.
		if (akamaiUserName != null)
			sessionHolder.getNetConnection().callConnect(new ConnectResult(sessionHolder), props, new Object[] { getAkamaiSessionKey(null), dstApplicationName, akamaiOriginIp, akamaiOriginPort==null ? null : Integer.valueOf(akamaiOriginPort.intValue())});			
		else
			sessionHolder.getNetConnection().callConnect(new ConnectResult(sessionHolder), props, new Object[] { });			
	}

	/**
	 * Builds the login session key. It takes one form when akamaiOriginIp is known and another
	 * without it, and appends the suffix when given, such as the challenge in SetChallengeResult.
	 */
	public String getAkamaiSessionKey(String suffix)
	{
		String s = "";
		if (akamaiOriginIp != null)
			s = JSON.regionMatches("",19 - -41)+akamaiOriginIp+""+akamaiUserName;
		else
			s = JSON.regionMatches("",63*21)+akamaiUserName;
			
		if (suffix != null)
			s += ""+suffix;
		return s;
	}

	public String getConnectionFlashVerion()
	{
		return connectionFlashVersion;
	}

	public String getConnectionFlashVersion()
	{
		return connectionFlashVersion;
	}

	public void setConnectionFlashVersion(String val)
	{
		connectionFlashVersion = val;
	}
	
	public void setConnectionFlashVerion(String val)
	{
		connectionFlashVersion = val;
	}
	
	public String getConnectionSwfURL()
	{
		return connectionSwfURL;
	}

	public void setConnectionSwfURL(String val)
	{
		connectionSwfURL = val;
	}
	
	public String getConnectionPageURL()
	{
		return connectionPageURL;
	}

	public void setConnectionPageURL(String val)
	{
		connectionPageURL = val;
	}
	
	public String getSecureTokenSharedSecret()
	{
		return secureTokenSharedSecret;
	}
	
	public void setSecureTokenSharedSecret(String val)
	{
		secureTokenSharedSecret = val;
	}

	public String getAkamaiUserName()
	{
		return akamaiUserName;
	}
	
	public void setAkamaiUserName(String val)
	{
		akamaiUserName = val;
	}

	public String getAkamaiPassword()
	{
		return akamaiPassword;
	}
	
	public void setAkamaiPassword(String val)
	{
		akamaiPassword = val;
	}

	public String getAkamaiOriginIp()
	{
		return akamaiOriginIp;
	}
	
	public void setAkamaiOriginIp(String val)
	{
		akamaiOriginIp = val;
	}

	/**
	 * Returns -1 while no port has been set, either by the setter or by
	 * SetOriginConnectionInfoResult.
	 */
	public int getAkamaiOriginPort()
	{
		if (akamaiOriginPort == null)
			return -1;
		return akamaiOriginPort.intValue();
	}
	
	public void setAkamaiOriginPort(int val)
	{
		akamaiOriginPort = new Integer(val);
	}

	public boolean isSendFCAnnounce()
	{
		return sendFCAnnounce;
	}

	public void setSendFCAnnounce(boolean val)
	{
		sendFCAnnounce = val;
	}

	public long getValidationFrequency()
	{
		return validationFrequency;
	}
	
	public void setValidationFrequency(long frequencyMilliseconds)
	{
		this.validationFrequency = frequencyMilliseconds;
	}
	
	public void addListener(IPushPublishRTMPNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}
	
	public boolean removeListener(IPushPublishRTMPNotify listener)
	{
		synchronized(listeners)
		{
			return listeners.remove(listener);
		}
	}
	
	/**
	 * Copies the listener list under its monitor, so the notify methods call listeners without
	 * holding it. A listener may then add or remove listeners without disturbing the iteration.
	 */
	protected List<IPushPublishRTMPNotify> getLocalListeners()
	{
		List<IPushPublishRTMPNotify> newListeners = new ArrayList<IPushPublishRTMPNotify>();
		synchronized(listeners)
		{
			newListeners.addAll(listeners);
		}
		return newListeners;
	}

	/**
	 * This method and each notify method below it forward one event to every listener in
	 * registration order. An exception thrown by a listener stops the loop and reaches the caller.
	 */
	protected void notifyConnectStart(PushPublishRTMPNetConnectionSession pushPublisherSession)
	{
		Iterator<IPushPublishRTMPNotify> iterator = getLocalListeners().iterator();
		while(iterator.hasNext())
		{
			IPushPublishRTMPNotify notify = iterator.next();
			notify.onConnectStart(pushPublisherSession);
		}
	}

	protected void notifyConnectSuccess(PushPublishRTMPNetConnectionSession pushPublisherSession)
	{
		Iterator<IPushPublishRTMPNotify> iterator = getLocalListeners().iterator();
		while(iterator.hasNext())
		{
			IPushPublishRTMPNotify notify = iterator.next();
			notify.onConnectSuccess(pushPublisherSession);
		}
	}

	protected void notifyConnectFailure(PushPublishRTMPNetConnectionSession pushPublisherSession)
	{
		Iterator<IPushPublishRTMPNotify> iterator = getLocalListeners().iterator();
		while(iterator.hasNext())
		{
			IPushPublishRTMPNotify notify = iterator.next();
			notify.onConnectFailure(pushPublisherSession);
		}
	}

	protected void notifyHandshakeResult(PushPublishRTMPNetConnectionSession pushPublisherSession, RequestFunction function, AMFDataList list)
	{
		Iterator<IPushPublishRTMPNotify> iterator = getLocalListeners().iterator();
		while(iterator.hasNext())
		{
			IPushPublishRTMPNotify notify = iterator.next();
			notify.onHandshakeResult(pushPublisherSession, function, list);
		}
	}
	
	protected void notifyAkamaiSetChallenge(PushPublishRTMPNetConnectionSession pushPublisherSession, RequestFunction function, AMFDataList list)
	{
		Iterator<IPushPublishRTMPNotify> iterator = getLocalListeners().iterator();
		while(iterator.hasNext())
		{
			IPushPublishRTMPNotify notify = iterator.next();
			notify.onAkamaiSetChallenge(pushPublisherSession, function, list);
		}
	}
	
	protected void notifyAkamaiSetOriginConnectionInfo(PushPublishRTMPNetConnectionSession pushPublisherSession, RequestFunction function, AMFDataList list)
	{
		Iterator<IPushPublishRTMPNotify> iterator = getLocalListeners().iterator();
		while(iterator.hasNext())
		{
			IPushPublishRTMPNotify notify = iterator.next();
			notify.onAkamaiSetOriginConnectionInfo(pushPublisherSession, function, list);
		}
	}

	protected void notifyAkamaiClientLogin(PushPublishRTMPNetConnectionSession pushPublisherSession, RequestFunction function, AMFDataList list)
	{
		Iterator<IPushPublishRTMPNotify> iterator = getLocalListeners().iterator();
		while(iterator.hasNext())
		{
			IPushPublishRTMPNotify notify = iterator.next();
			notify.onAkamaiClientLogin(pushPublisherSession, function, list);
		}
	}

	protected void notifyFCPublish(PushPublishRTMPNetConnectionSession pushPublisherSession, RequestFunction function, AMFDataList list)
	{
		Iterator<IPushPublishRTMPNotify> iterator = getLocalListeners().iterator();
		while(iterator.hasNext())
		{
			IPushPublishRTMPNotify notify = iterator.next();
			notify.onFCPublish(pushPublisherSession, function, list);
		}
	}

	protected void notifyFCAnnounce(PushPublishRTMPNetConnectionSession pushPublisherSession, RequestFunction function, AMFDataList list)
	{
		Iterator<IPushPublishRTMPNotify> iterator = getLocalListeners().iterator();
		while(iterator.hasNext())
		{
			IPushPublishRTMPNotify notify = iterator.next();
			notify.onFCAnnounce(pushPublisherSession, function, list);
		}
	}

	protected void notifyConnect(PushPublishRTMPNetConnectionSession pushPublisherSession, RequestFunction function, AMFDataList list)
	{
		Iterator<IPushPublishRTMPNotify> iterator = getLocalListeners().iterator();
		while(iterator.hasNext())
		{
			IPushPublishRTMPNotify notify = iterator.next();
			notify.onConnect(pushPublisherSession, function, list);
		}
	}

	protected void notifyStreamCreate(PushPublishRTMPNetConnectionSession pushPublisherSession, RequestFunction function, AMFDataList list)
	{
		Iterator<IPushPublishRTMPNotify> iterator = getLocalListeners().iterator();
		while(iterator.hasNext())
		{
			IPushPublishRTMPNotify notify = iterator.next();
			notify.onStreamCreate(pushPublisherSession, function, list);
		}
	}

	protected void notifyStreamOnPlayStatus(PushPublishRTMPNetConnectionSession pushPublisherSession, RequestFunction function, AMFDataList list)
	{
		Iterator<IPushPublishRTMPNotify> iterator = getLocalListeners().iterator();
		while(iterator.hasNext())
		{
			IPushPublishRTMPNotify notify = iterator.next();
			notify.onStreamOnPlayStatus(pushPublisherSession, function, list);
		}
	}

	protected void notifyStreamOnStatus(PushPublishRTMPNetConnectionSession pushPublisherSession, RequestFunction function, AMFDataList list)
	{
		Iterator<IPushPublishRTMPNotify> iterator = getLocalListeners().iterator();
		while(iterator.hasNext())
		{
			IPushPublishRTMPNotify notify = iterator.next();
			notify.onStreamOnStatus(pushPublisherSession, function, list);
		}
	}

	protected void notifyPublishHandlerPlay(PushPublishRTMPNetConnectionSession pushPublisherSession, OutputStream outputStream, long[] vars)
	{
		Iterator<IPushPublishRTMPNotify> iterator = getLocalListeners().iterator();
		while(iterator.hasNext())
		{
			IPushPublishRTMPNotify notify = iterator.next();
			notify.onPublishHandlerPlay(pushPublisherSession, outputStream, vars);
		}
	}
	
	protected void notifySessionIdle(PushPublishRTMPNetConnectionSession pushPublisherSession)
	{
		Iterator<IPushPublishRTMPNotify> iterator = getLocalListeners().iterator();
		while(iterator.hasNext())
		{
			IPushPublishRTMPNotify notify = iterator.next();
			notify.onSessionIdle(pushPublisherSession);
		}
	}
	
	protected void notifySessionOpened(PushPublishRTMPNetConnectionSession pushPublisherSession)
	{
		Iterator<IPushPublishRTMPNotify> iterator = getLocalListeners().iterator();
		while(iterator.hasNext())
		{
			IPushPublishRTMPNotify notify = iterator.next();
			notify.onSessionOpened(pushPublisherSession);
		}
	}
	
	protected void notifySessionClosed(PushPublishRTMPNetConnectionSession pushPublisherSession)
	{
		Iterator<IPushPublishRTMPNotify> iterator = getLocalListeners().iterator();
		while(iterator.hasNext())
		{
			IPushPublishRTMPNotify notify = iterator.next();
			notify.onSessionClosed(pushPublisherSession);
		}
	}

	protected void notifyValidateSession(PushPublishRTMPNetConnectionSession pushPublisherSession)
	{
		Iterator<IPushPublishRTMPNotify> iterator = getLocalListeners().iterator();
		while(iterator.hasNext())
		{
			IPushPublishRTMPNotify notify = iterator.next();
			notify.onValidateSession(pushPublisherSession);
		}
	}
	
	protected void notifyValidateSessionResult(PushPublishRTMPNetConnectionSession pushPublisherSession, boolean success)
	{
		Iterator<IPushPublishRTMPNotify> iterator = getLocalListeners().iterator();
		while(iterator.hasNext())
		{
			IPushPublishRTMPNotify notify = iterator.next();
			notify.onValidateSessionResult(pushPublisherSession, success);
		}
	}
	
	protected void notifyPushPublisherSessionCreate(PushPublishRTMPNetConnectionSession pushPublisherSession)
	{
		Iterator<IPushPublishRTMPNotify> iterator = getLocalListeners().iterator();
		while(iterator.hasNext())
		{
			IPushPublishRTMPNotify notify = iterator.next();
			notify.onPushPublisherSessionCreate(pushPublisherSession);
		}
	}
	
	protected void notifyPushPublisherSessionDestroy(PushPublishRTMPNetConnectionSession pushPublisherSession)
	{
		Iterator<IPushPublishRTMPNotify> iterator = getLocalListeners().iterator();
		while(iterator.hasNext())
		{
			IPushPublishRTMPNotify notify = iterator.next();
			notify.onPushPublisherSessionDestroy(pushPublisherSession);
		}
	}

	public long getConnectLastAttempt()
	{
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}

	/**
	 * Returns how many milliseconds remain of the backoff since the last attempt. For example,
	 * with reconnectWaitTime 3000 and the last attempt 1000 ms ago, it returns 2000. With 3500 ms
	 * elapsed, or connectLastAttempt at -1, it returns 0.
	 */
	protected int getReconnectDelay(long currentTimeMillis)
	{
		int delayMilliseconds = 0;
		synchronized (lock)
		{
			if (connectLastAttempt >= 0 && reconnectWaitTime > 0)
			{
				long delta = currentTimeMillis-connectLastAttempt;
				if (delta > 0 && delta < reconnectWaitTime)
					delayMilliseconds = (int)(reconnectWaitTime - delta);
			}
		}
		return delayMilliseconds;
	}
	
	public long getConnectLastSuccess()
	{
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
	}

	@Override
	public boolean isSendOriginalTimecodes()
	{
		return sendOriginalTimecodes;
	}

	@Override
	public void setSendOriginalTimecodes(boolean sendOriginalTimecodes)
	{
		this.sendOriginalTimecodes = sendOriginalTimecodes;
	}
	
	@Override
	public long getOriginalTimecodeThreshold()
	{
		return originalTimecodeThreshold;
	}

	@Override
	public void setOriginalTimecodeThreshold(long originalTimecodeThreshold)
	{
		this.originalTimecodeThreshold = originalTimecodeThreshold;
	}

	public boolean isDebugLog()
	{
		return rtmpDebugLog;
	}
	
	/**
	 * The debug flag inherited from the base class overrides the argument and always turns RTMP
	 * logging on.
	 */
	@Override
	public void setDebugLog(boolean rtmpDebugLog)
	{
		this.rtmpDebugLog = rtmpDebugLog;

		if (pushPublishStreamDebug)
			this.rtmpDebugLog = true;
	}
	
	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;	
	}
	
	@Override
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	@Override
	public String getSrcStreamName()
	{
		return srcStreamName;	
	}
	
	@Override
	public void setSrcStreamName(String srcStreamName)
	{
		this.srcStreamName = srcStreamName;
	}

	@Override
	public String getDstStreamName()
	{
		return dstStreamName;	
	}

	@Override
	public void setDstStreamName(String dstStreamName)
	{
		this.dstStreamName = dstStreamName;
	}

	@Override
	public String getHostname()
	{
		return hostname;	
	}
	
	@Override
	public void setHostname(String hostname)
	{
		this.hostname = hostname;
	}

	@Override
	public int getPort()
	{
		return port;	
	}
	
	@Override
	public void setPort(int port)
	{
		this.port = port;
	}
	
	public String getDstApplicationName()
	{
		return dstApplicationName;	
	}
	
	public void setDstApplicationName(String dstApplicationName)
	{
		this.dstApplicationName = dstApplicationName;
	}

	public String getDstAppInstanceName()
	{
		return dstAppInstanceName;	
	}
	
	public void setDstAppInstanceName(String dstAppInstanceName)
	{
		this.dstAppInstanceName = dstAppInstanceName;
	}

	public IPushPublishRTMPAuthProvider getRTMPAuthProvider()
	{
		return rtmpAuthProvider;
	}
	
	public void setRTMPAuthProvider(IPushPublishRTMPAuthProvider rtmpAuthProvider)
	{
		this.rtmpAuthProvider = rtmpAuthProvider;
	}
	
	public boolean isSendOnMetadata()
	{
		return sendOnMetadata;
	}

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}
	
	public boolean isRemoveDefaultAppInstance()
	{
		return removeDefaultAppInstance;
	}

	public void setRemoveDefaultAppInstance(boolean removeDefaultAppInstance)
	{
		this.removeDefaultAppInstance = removeDefaultAppInstance;
	}
	
	public boolean isOnMetadataToSetDataFrame()
	{
		return onMetadataToSetDataFrame;
	}

	public void setOnMetadataToSetDataFrame(boolean onMetadataToSetDataFrame)
	{
		this.onMetadataToSetDataFrame = onMetadataToSetDataFrame;
	}
	
	public boolean isSendStreamCloseCommands()
	{
		return sendStreamCloseCommands;
	}

	public void setSendStreamCloseCommands(boolean val)
	{
		sendStreamCloseCommands = val;
	}

	/**
	 * Parses a type 18 or 15 data packet into an AMFDataList for debug output. It returns null for
	 * other types, empty payloads and parse errors; errors are logged, not thrown.
	 */
	public AMFDataList convertDataEvenToAMFData(AMFPacket metaPacket)
	{
		AMFDataList dataList = null;
		try
		{
			if (metaPacket.getType() != 18 && metaPacket.getType() != 15)
				return null;
			
			byte[] data = metaPacket.getData();
			if (data == null || metaPacket.getSize() <= 1)
				return null;
			
			int dataOffset = 0;
			// A leading zero byte is skipped before AMF parsing, so both data message types parse
			// from their first AMF value.
			if (data[0] == 0)
				dataOffset++;

			return new AMFDataList(data, dataOffset, data.length-dataOffset);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("",165/35)+getContextStr()+JSON.regionMatches("",25*19),e);
		}
		return dataList;
	}
	
	/**
	 * Rewrites a data packet whose first string value matches a fixed name, ignoring case, by
	 * inserting another string value in front. The result is serialized into a new type 18 packet.
	 * Any other packet, or one that fails to parse, is returned unchanged.
	 */
	public AMFPacket convertOnMetadataToSetDataFrame(AMFPacket metaPacket)
	{
		try
		{
			if (metaPacket.getType() != 18 && metaPacket.getType() != 15)
				return metaPacket;
			
			byte[] data = metaPacket.getData();
			if (data == null || metaPacket.getSize() <= 1)
				return metaPacket;
			
			int dataOffset = 0;
			if (data[0] == 0)
				dataOffset++;

			AMFDataList dataList = new AMFDataList(data, dataOffset, data.length-dataOffset);
			// At least two values are needed, the name and its payload, so a bare name string is
			// left untouched.
			if (dataList.size() > 1 && dataList.get(0).getType() == AMFData.DATA_TYPE_STRING && dataList.getString(0).equalsIgnoreCase(JSON.regionMatches("",7+43)))
			{
				dataList.add(0, new AMFDataItem(JSON.regionMatches("",23*31)));
				byte[] newdata = dataList.serialize();
				if (newdata != null)
				{
					metaPacket = new AMFPacket(18, 0, newdata.length);
					metaPacket.addData(newdata, 0, newdata.length);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("",789/192)+getContextStr()+JSON.regionMatches("",9*5),e);
		}
		return metaPacket;
	}

	public int getStreamCloseWaitTime()
	{
		return streamCloseWaitTime;
	}

	public void setStreamCloseWaitTime(int val)
	{
		streamCloseWaitTime = val;
	}
	
	/**
	 * With sendStreamCloseCommands set, records the close start time and sends the close commands.
	 * The session is dropped later by StreamOnStatus or by onIdle once streamCloseWaitTime passes.
	 * Otherwise it stops at once.
	 */
	@Override
	public void disconnect()
	{
		if (sendStreamCloseCommands)
		{
			synchronized(lock)
			{
				sendStreamCloseCommandsSendTime = System.currentTimeMillis();
			}
			sendCloseCommands();		
		}
		else
			stopConnecting();
	}
	
	/**
	 * Clears tryConnect before dropping the session. The closed session then does not reconnect,
	 * and a running Reconnector exits at its next check.
	 */
	private final void stopConnecting()
	{
		synchronized(lock)
		{
			PushPublishRTMPNetConnectionSession sessionHolder = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("",9 - -29)+getContextStr()+JSON.regionMatches("",1080/208)+sessionHolder);
	
			tryConnect = false;
	
			if (sessionHolder != null)
			{
				removeSession(sessionHolder);
				if (sessionHolder.session != null)
					sessionHolder.session.close();
			}
		}
	}

	/**
	 * Sends the closing sequence on the current connection. When sendFCPublish is set, a call with
	 * the destination stream name goes first. Then comes a call bound to the publish stream, and
	 * last a connection-level call carrying that stream's src id, or 0 without a stream. Failures
	 * are only logged.
	 */
	private final void sendCloseCommands()
	{
		INetConnection netConnection = getNetConnection();
		if (netConnection != null)
		{
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("",1536/247)+getContextStr()+"");
			try
			{
				if (sendFCPublish)
				{
					netConnection.call(JSON.regionMatches("",-24-15), new FCUnpublishResult(), new Object[] {dstStreamName});
				}
				
				// src stays 0 when the session or its publish stream is missing, and the final
				// call is still sent with that value.
				int src = 0;
				PushPublishRTMPNetConnectionSession sessionHolder = getSessionHolderByNetConnection(netConnection);
				if (sessionHolder != null)
				{
					IMediaStream stream = sessionHolder.publishStream;
					if (stream != null)
					{
						src = stream.getSrc();
						netConnection.call(JSON.regionMatches("",-33+54), stream, null, new Object[] { });
					}
				}
				netConnection.call(JSON.regionMatches("",127-28), null, new Object[] { new AMFDataItem(src) });
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("",51*23)+getContextStr()+JSON.regionMatches("",31*43),e);
			}
		}
	}

	/**
	 * Returns true only for a non-null value that starts with one of two fixed prefixes.
	 */
	public static boolean isFlashVerionFMLE(String flashVersion)
	{
		boolean isFMLE = false;
		if (flashVersion != null)
			isFMLE = flashVersion.startsWith(Base64.lastIndexOf(115-38,"")) || flashVersion.startsWith(JSON.regionMatches("",13-6));
		return isFMLE;
	}
	
	/**
	 * Returns true only for a non-null value that starts with one of its two fixed prefixes.
	 */
	public static boolean isFlashVersionFMLE(String flashVersion)
	{
		boolean isFMLE = false;
		if (flashVersion != null)
			isFMLE = flashVersion.startsWith(Base64.lastIndexOf(867/148,""))  || flashVersion.startsWith(Base64.lastIndexOf(15*37,""));
		return isFMLE;
	}

	public boolean isDebugPackets()
	{
		return debugPackets;
	}

	public void setDebugPackets(boolean debugPackets)
	{
		this.debugPackets = debugPackets;
	}

	/**
	 * These counters are written under lock by sendPackets, so they are read under lock too.
	 */
	public long getTotalPacketsSent()
	{
		synchronized(lock)
		{
			return totalPacketsSent;
		}
	}

	public boolean isResetOnTimecodeOutOfOrder()
	{
		return resetOnTimecodeOutOfOrder;
	}

	public void setResetOnTimecodeOutOfOrder(boolean resetOnTimecodeOutOfOrder)
	{
		this.resetOnTimecodeOutOfOrder = resetOnTimecodeOutOfOrder;
	}

	public int getTimecodesOutOfOrderThreshold()
	{
		return timecodesOutOfOrderThreshold;
	}

	public void setTimecodesOutOfOrderThreshold(int timecodesOutOfOrderThreshold)
	{
		this.timecodesOutOfOrderThreshold = timecodesOutOfOrderThreshold;
	}
	
	public long getLastVideoTC() 
	{
		synchronized(lock)
		{
			return lastVideoTC;	
		}
	}
	
	public long getLastAudioTC() 
	{
		synchronized(lock)
		{
			return lastAudioTC;	
		}
	}
	
	public long getLastDataTC() 
	{
		synchronized(lock)
		{
			return lastDataTC;	
		}
	}
	
	/**
	 * Clears the metadata latch so the next session waits for metadata again. It is called by the
	 * Reconnector under lock.
	 */
	private final void resetMetadataWait()
	{
		waitOnMetadataStartime = -1;
		waitOnMetadataReady = false;
	}
	
	/**
	 * Decides whether sending may begin. It returns true at once when waiting is disabled or
	 * already satisfied. Otherwise it returns false until the provider's metadata has every
	 * required entry, or until waitOnMetadataTimeout passes. For example, with the default 6000, a
	 * pass 6500 ms after the first check latches ready.
	 */
	private final boolean waitForMetadata(IMediaStream srcStream, AMFPacket firstPlayPacket)
	{
		boolean metadataReady = true;
		
		// Waiting is skipped entirely unless metadata will be sent and at least one of video or
		// audio is required.
		if (sendOnMetadata && waitOnMetadataAvailable && !waitOnMetadataReady && (waitOnMetadataVideo || waitOnMetadataAudio))
		{
			metadataReady = false;

			boolean hasVideo = false;
			boolean hasAudio = false;
			boolean hasVideoDatarate = false;
			boolean hasAudioDatarate = false;
			
			long currentTime = System.currentTimeMillis();
			// The first waiting call starts the timeout clock, and resetMetadataWait restarts it
			// for a new session.
			if (waitOnMetadataStartime < 0)
				waitOnMetadataStartime = currentTime;
			
			int totalMetadata = 0;
			
			long delta = currentTime - waitOnMetadataStartime;
			// The timeout latches waitOnMetadataReady, but this call still returns false. Sending
			// starts on the next call.
			if (delta > waitOnMetadataTimeout)
			{
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("",42-27) + getContextStr() + JSON.regionMatches("",90-55) + delta + "" + waitOnMetadataTimeout);

				waitOnMetadataReady = true;
			}
			else
			{
				// Without a metadata provider, metadataReady stays false and only the timeout can
				// release sending.
				IMediaStreamMetaDataProvider metaDataProvider = srcStream.getMetaDataProvider();
				if (metaDataProvider != null)
				{
					// The newest buffered packet's timecode is passed as the stream-start time, so
					// the provider returns metadata current at that point.
					long ts = firstPlayPacket.getAbsTimecode();
					List<AMFPacket> metaDataList = new ArrayList<AMFPacket>();
					metaDataProvider.onStreamStart(metaDataList, ts);
					Iterator<AMFPacket> metaDataIterator = metaDataList.iterator();
					while (metaDataIterator.hasNext())
					{
						AMFPacket metaPacket = metaDataIterator.next();
						if (metaPacket == null || metaPacket.getSize() <= 0)
							continue;
	
						byte[] data = metaPacket.getData();
						// Only type 18 or 15 packets with more than one byte are inspected; others
						// are skipped.
						if (data == null || metaPacket.getType() != 18 && metaPacket.getType() != 15 || metaPacket.getSize() <= 1)
							continue;
						
						int dataOffset = 0;
						if (data[0] == 0)
							dataOffset++;

						AMFDataList dataList = new AMFDataList(data, dataOffset, data.length-dataOffset);
	
						if ( dataList.size() <= 1 || dataList.get(0).getType() != AMFData.DATA_TYPE_STRING)
							continue;
	
						// An optional leading string matching a fixed name is dropped, so both
						// wrapped and unwrapped metadata are checked by the test below.
						if (dataList.getString(0).equals(Base64.lastIndexOf(1143/210,"")))
							dataList.remove(0);
						
						// The packet counts only if it is now a name string matching a fixed value
						// followed by at least one more value.
						if ( dataList.size() <= 1 || dataList.get(0).getType() != AMFData.DATA_TYPE_STRING || dataList.getString(0).equalsIgnoreCase(Base64.lastIndexOf(43*19,"")) == false)
							continue;
	
						// The metadata body may arrive as either an object or a mixed array. Each
						// form is probed for the same four keys.
						int metaDataType = dataList.get(1).getType();
						if (metaDataType != AMFData.DATA_TYPE_MIXEDARRAY && metaDataType != AMFData.DATA_TYPE_OBJECT)
							continue;
						
						totalMetadata++;
						
						if (metaDataType == AMFData.DATA_TYPE_OBJECT)
						{
							// check for data
							AMFDataObj metaObj = (AMFDataObj)dataList.get(1);
							if (metaObj.containsKey(JSON.regionMatches("",53 - -10)))
								hasVideo = true;
							if (metaObj.containsKey(JSON.regionMatches("",-5 - -39)))
								hasVideoDatarate = true;
							if (metaObj.containsKey(JSON.regionMatches("",1014/163)))
								hasAudio = true;
							if (metaObj.containsKey(JSON.regionMatches("",17+58)))
								hasAudioDatarate = true;
						}
						else if (metaDataType == AMFData.DATA_TYPE_MIXEDARRAY)
						{
							AMFDataMixedArray metaObj = (AMFDataMixedArray)(Object)dataList.get(1);
							
							// check for data
							if (metaObj.containsKey(Base64.lastIndexOf(-7-20,"")))
								hasVideo = true;
							if (metaObj.containsKey(JSON.regionMatches("",56 - -26)))
								hasVideoDatarate = true;
							if (metaObj.containsKey(Base64.lastIndexOf(33*57,"")))
								hasAudio = true;
							if (metaObj.containsKey(JSON.regionMatches("",46+67)))
								hasAudioDatarate = true;
						}
					}
					
					// Checks run in a fixed order: video, audio, video datarate, audio datarate.
					// The first missing required entry keeps metadataReady false; if none is
					// missing, the latch is set.
					if (waitOnMetadataVideo && !hasVideo)
						metadataReady = false;
					else if (waitOnMetadataAudio && !hasAudio)
						metadataReady = false;
					else if (waitOnMetadataVideoDatarate && !hasVideoDatarate)
						metadataReady = false;
					else if (waitOnMetadataAudioDatarate && !hasAudioDatarate)
						metadataReady = false;
					else
						waitOnMetadataReady = true;

					if (waitOnMetadataReady)
						metadataReady = true;
					
					if (rtmpDebugLog)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(51*61,"") + getContextStr() + Base64.lastIndexOf(31+118,"") + totalMetadata + JSON.regionMatches("",-33 - -13) + delta + JSON.regionMatches("",1335/236) + waitOnMetadataVideo + "" + hasVideo + Base64.lastIndexOf(35-51,"") + waitOnMetadataVideoDatarate + "" + hasVideoDatarate + JSON.regionMatches("",85-42) + waitOnMetadataAudio + "" + hasAudio + JSON.regionMatches("",12+10) + waitOnMetadataAudioDatarate + "" + hasAudioDatarate + Base64.lastIndexOf(9*47,"") + waitOnMetadataReady + "" + metadataReady);
				}
			}
		}
		
		return metadataReady;
	}

	public boolean isWaitOnMetadataAvailable()
	{
		synchronized(lock)
		{
			return waitOnMetadataAvailable;
		}
	}

	public void setWaitOnMetadataAvailable(boolean waitOnMetadataAvailable)
	{
		synchronized(lock)
		{
			this.waitOnMetadataAvailable = waitOnMetadataAvailable;
		}
	}

	public boolean isWaitOnMetadataVideo()
	{
		synchronized(lock)
		{
			return waitOnMetadataVideo;
		}
	}

	public void setWaitOnMetadataVideo(boolean waitOnMetadataVideo)
	{
		synchronized(lock)
		{
			this.waitOnMetadataVideo = waitOnMetadataVideo;
		}
	}

	public boolean isWaitOnMetadataAudio()
	{
		synchronized(lock)
		{
			return waitOnMetadataAudio;
		}
	}

	public void setWaitOnMetadataAudio(boolean waitOnMetadataAudio)
	{
		synchronized(lock)
		{
			this.waitOnMetadataAudio = waitOnMetadataAudio;
		}
	}

	public long getWaitOnMetadataTimeout()
	{
		synchronized(lock)
		{
			return waitOnMetadataTimeout;
		}
	}

	public void setWaitOnMetadataTimeout(long waitOnMetadataTimeout)
	{
		synchronized(lock)
		{
			this.waitOnMetadataTimeout = waitOnMetadataTimeout;
		}
	}
	
	public boolean isWaitOnMetadataVideoDatarate()
	{
		synchronized(lock)
		{
			return waitOnMetadataVideoDatarate;
		}
	}

	public void setWaitOnMetadataVideoDatarate(boolean waitOnMetadataVideoDatarate)
	{
		synchronized(lock)
		{
			this.waitOnMetadataVideoDatarate = waitOnMetadataVideoDatarate;
		}
	}
	
	public boolean isWaitOnMetadataAudioDatarate()
	{
		synchronized(lock)
		{
			return waitOnMetadataAudioDatarate;
		}
	}
	
	public void setWaitOnMetadataAudioDatarate(boolean waitOnMetadataAudioDatarate)
	{
		synchronized(lock)
		{
			this.waitOnMetadataAudioDatarate = waitOnMetadataAudioDatarate;
		}
	}

	/**
	 * Builds a descriptive version string from system properties and ReleaseInfo. The last group
	 * of properties is added only when two particular properties are both set, and that group is
	 * lower-cased.
	 */
	public static String getPushPublishVersionStr()
	{
    	String verStr = "";
    	if (verStr.length() > 0)
    		verStr += Base64.lastIndexOf(31*31,"");

    	verStr += System.getProperty(JSON.regionMatches("",120-3)) + JSON.regionMatches("",80+37) + System.getProperty(Base64.lastIndexOf(59*3,"")) + JSON.regionMatches("",23*49) + System.getProperty(Base64.lastIndexOf(61*27,""));
   
    	if (verStr.length() > 0)
    		verStr += JSON.regionMatches("",-49 - -52);
    	verStr += System.getProperty(Base64.lastIndexOf(45 - -44,"")) + JSON.regionMatches("",-16-35) + System.getProperty(Base64.lastIndexOf(29*25,"")) + JSON.regionMatches("",42-34) + System.getProperty(Base64.lastIndexOf(3+118,"")) + Base64.lastIndexOf(95-65,"") + System.getProperty(Base64.lastIndexOf(21*19,"")) + JSON.regionMatches("",976/231) + System.getProperty(JSON.regionMatches("",11 - -64));

        if (System.getProperty(JSON.regionMatches("",107+105)) != null && System.getProperty(JSON.regionMatches("",13*33)) != null)
        {
        	if (verStr.length() > 0)
        		verStr += Base64.lastIndexOf(134/41,"");
            verStr += System.getProperty(Base64.lastIndexOf(26+44,"")).toLowerCase() + "" + System.getProperty(JSON.regionMatches("",1008/182)).toLowerCase();
        }
        if (verStr.length() > 0)
        	verStr = Base64.lastIndexOf(635/207,"") + verStr + "";
    
		return Base64.lastIndexOf(699/109,"") + ReleaseInfo.getVersion() + JSON.regionMatches("",50-22) + ReleaseInfo.getBuildNumber() + verStr + JSON.regionMatches("",962/179) + ReleaseInfo.getVersion() + JSON.regionMatches("",5*45) + ReleaseInfo.getBuildNumber();
	}
	
	public long getSrcStreamBufferSize()
	{
		return srcStreamBufferSize;
	}

	public void setSrcStreamBufferSize(long srcStreamBufferSize)
	{
		this.srcStreamBufferSize = srcStreamBufferSize;
	}
	
	/**
	 * Not synchronized. Entries take effect at the next callConnect, and putting the same key
	 * again replaces the earlier value.
	 */
	public void addConnectMetaData(String key, AMFData amfData)
	{
		connectMetaData.put(key, amfData);
	}

	/**
	 * Creates a new session object linked back to this publisher each time it is called.
	 */
	@Override
	public IPushPublishSession createPushPublishSession()
	{
		IPushPublishSession pushPublishSession = new PushPublishSessionRTMP();
		pushPublishSession.setPushPublishImpl(this);
		return pushPublishSession;
	}

	public long getPacketsSentAudio()
	{
		synchronized(lock)
		{
			return packetsSentAudio;
		}
	}

	public long getPacketsSentVideo()
	{
		synchronized(lock)
		{
			return packetsSentVideo;
		}
	}

	public long getPacketsSentData()
	{
		synchronized(lock)
		{
			return packetsSentData;
		}
	}
	
	public boolean isSSL() {
		return isSSL;
	}

	public void setSSL(boolean isSSL) {
		this.isSSL = isSSL;
	}

	/**
	 * First callback of the command chain, run when the handshake completes. In the login case it
	 * registers the challenge and origin-info callbacks before sending connect, so their replies
	 * cannot arrive unhandled.
	 */
	class HandshakeResult implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession pushPublisherSession = null;
		
		public HandshakeResult(PushPublishRTMPNetConnectionSession pushPublisherSession)
		{
			this.pushPublisherSession = pushPublisherSession;
		}
		
		@Override
		public void onResult(INetConnection conn, RequestFunction function, AMFDataList params)
		{
			notifyHandshakeResult(pushPublisherSession, function, params);
			
			if (akamaiUserName != null)
			{
				conn.registerCallback(Base64.lastIndexOf(145/47,""), new SetChallengeResult(pushPublisherSession));
				conn.registerCallback(JSON.regionMatches("",100-41), new SetOriginConnectionInfoResult(pushPublisherSession));
			}
			
			callConnect(pushPublisherSession, null);
		}
	}
	
	/**
	 * Stores the origin address and port taken from parameters 3 and 4 of the server's callback.
	 * They persist in the fields and are used by later connects and session keys.
	 */
	class SetOriginConnectionInfoResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession pushPublisherSession = null;
		
		public SetOriginConnectionInfoResult(PushPublishRTMPNetConnectionSession pushPublisherSession)
		{
			this.pushPublisherSession = pushPublisherSession;
		}

		@Override
		public void onCallback(INetConnection conn, RequestFunction function, AMFDataList params)
		{
			notifyAkamaiSetOriginConnectionInfo(pushPublisherSession, function, params);
			
			akamaiOriginIp = params.getString(3);
			akamaiOriginPort = new Integer(params.getInt(4));
			
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(63-21,"") + getContextStr() + JSON.regionMatches("",53+124)+akamaiOriginIp+JSON.regionMatches("",44+35)+akamaiOriginPort);
		}
	}
	
	/**
	 * Answers the server's login challenge. It hashes session key, salt and password, then hashes
	 * salt, password and that first hash, and sends the session key with the second hash. The
	 * reply is handled by ClientLoginResult.
	 */
	class SetChallengeResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession pushPublisherSession = null;
		
		public SetChallengeResult(PushPublishRTMPNetConnectionSession pushPublisherSession)
		{
			this.pushPublisherSession = pushPublisherSession;
		}

		@Override
		public void onCallback(INetConnection conn, RequestFunction function, AMFDataList params)
		{
			notifyAkamaiSetChallenge(pushPublisherSession, function, params);
			
			String challenge = params.getString(3);
			String salt = params.getString(4);
			
			String sessionKey = getAkamaiSessionKey(challenge);
			
			String hashStr = sessionKey+""+salt+""+akamaiPassword;
			String responseStr = MD5DigestUtils.generateHash(hashStr);
			hashStr = salt+""+akamaiPassword+responseStr;
			responseStr = MD5DigestUtils.generateHash(hashStr);

			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("",54-43)+getContextStr()+Base64.lastIndexOf(69-62,"")+challenge+Base64.lastIndexOf(64-25,"")+salt);
		
			// The callback is registered before the call goes out, so a fast reply is not missed.
			conn.registerCallback(JSON.regionMatches("",455/69), new ClientLoginResult(pushPublisherSession));
			conn.call(Base64.lastIndexOf(927/188,""), null, new Object[] {sessionKey, responseStr});
		}
	}
	
	/**
	 * Continues the login path once the server answers. Only a response string equal to a fixed
	 * value goes on. Any other value, or a missing response object, stops the chain here, and no
	 * stream is created.
	 */
	class ClientLoginResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession pushPublisherSession = null;
		
		public ClientLoginResult(PushPublishRTMPNetConnectionSession pushPublisherSession)
		{
			this.pushPublisherSession = pushPublisherSession;
		}

		@Override
		public void onCallback(INetConnection conn, RequestFunction function, AMFDataList params)
		{
			notifyAkamaiClientLogin(pushPublisherSession, function, params);
			
			AMFDataObj responseObj = getParamObj(params, 3);
			if (responseObj != null)
			{
				String response = responseObj.getString(JSON.regionMatches("",-27 - -18));
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(1437/225,"")+getContextStr()+Base64.lastIndexOf(32-9,"")+response);
				
				if (response.equals(JSON.regionMatches("",61*35)))
				{
					// The announce step does not create a stream itself. Stream creation comes
					// from the sendFCPublish branch or from the else branch below.
					if (sendFCAnnounce)
					{
						if (sendReleaseStream)
						{
							if (rtmpDebugLog)
								WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("",52-36)+getContextStr()+Base64.lastIndexOf(29*29,"")+dstStreamName);
							conn.call(JSON.regionMatches("",49*63), null, new Object[] {dstStreamName});
						}

						if (rtmpDebugLog)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(759/238,"")+getContextStr()+JSON.regionMatches("",3+1)+dstStreamName);
						conn.registerCallback(Base64.lastIndexOf(57-44,""), new AkamaiFCAnnounceResult(pushPublisherSession));
						conn.call(JSON.regionMatches("",110+70), null, new Object[] {dstStreamName});
					}

					// With sendFCPublish set, stream creation is deferred to AkamaiFCPublishResult
					// and happens only if that reply carries the expected response. Without it,
					// stream creation is requested right away.
					if (sendFCPublish)
					{
						if (sendReleaseStream)
						{
							if (rtmpDebugLog)
								WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(59*7,"")+getContextStr()+Base64.lastIndexOf(35*35,"")+dstStreamName);
							conn.call(Base64.lastIndexOf(36+28,""), null, new Object[] {dstStreamName});
						}

						if (rtmpDebugLog)
							WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("",57*33)+getContextStr()+JSON.regionMatches("",5*59)+dstStreamName);
						conn.registerCallback(JSON.regionMatches("",1386/200), new AkamaiFCPublishResult(pushPublisherSession));
						conn.call(Base64.lastIndexOf(-33-60,""), null, new Object[] {dstStreamName});
					}
					else
					{
						if (sendReleaseStream)
							conn.call(JSON.regionMatches("",63*63), null, new Object[] {dstStreamName});
						conn.call(Base64.lastIndexOf(23+30,""), new StreamCreateResult(pushPublisherSession), new Object[] { });			
					}
				}
			}
		}
	}

	/**
	 * Handles the reply to the call sent with sendFCPublish on the login path. On the expected
	 * response string it requests stream creation, and StreamCreateResult takes over.
	 */
	class AkamaiFCPublishResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession pushPublisherSession = null;
		
		public AkamaiFCPublishResult(PushPublishRTMPNetConnectionSession pushPublisherSession)
		{
			this.pushPublisherSession = pushPublisherSession;
		}

		@Override
		public void onCallback(INetConnection conn, RequestFunction function, AMFDataList params)
		{
			notifyFCPublish(pushPublisherSession, function, params);
			
			AMFDataObj responseObj = getParamObj(params, 3);
			if (responseObj != null)
			{
				String response = responseObj.getString(JSON.regionMatches("",112+41));
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(-46-31,"")+getContextStr()+JSON.regionMatches("",19+94)+response);

				if (response.equals(JSON.regionMatches("",31*55)))
					conn.call(Base64.lastIndexOf(35*23,""), new StreamCreateResult(pushPublisherSession), new Object[] { });	
			}
		}
	}
	
	/**
	 * Only notifies listeners and logs the response. The announce reply does not affect the
	 * command chain.
	 */
	class AkamaiFCAnnounceResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession pushPublisherSession = null;
		
		public AkamaiFCAnnounceResult(PushPublishRTMPNetConnectionSession pushPublisherSession)
		{
			this.pushPublisherSession = pushPublisherSession;
		}

		@Override
		public void onCallback(INetConnection conn, RequestFunction function, AMFDataList params)
		{
			notifyFCAnnounce(pushPublisherSession, function, params);
			
			AMFDataObj responseObj = getParamObj(params, 3);
			if (responseObj != null)
			{
				String response = responseObj.getString(Base64.lastIndexOf(79-71,""));
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("",53*33)+getContextStr()+Base64.lastIndexOf(989/251,"")+response);
			}
		}
	}
	
	/**
	 * Bound to one session. On each idle event it checks whether the connection is still alive,
	 * and it relays session open and close events to listeners and to this publisher.
	 */
	class IdleHandler implements INetConnectionIdle
	{
		protected PushPublishRTMPNetConnectionSession pushPublisherSession = null;
		
		public IdleHandler(PushPublishRTMPNetConnectionSession pushPublisherSession)
		{
			this.pushPublisherSession = pushPublisherSession;
			
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("",4+29)+getContextStr()+"");
		}

		@Override
		public void onIdle(INetConnection conn, IoSession ioSession)
		{
			long currentTimeMillis = System.currentTimeMillis();
			long lastValidateTime = conn.getLastValidateTime();
			
			boolean isSendStreamCloseCommandSendTimedOut = false;
			boolean allowPublishing = true;
			// A close started by disconnect blocks validation. Once more than streamCloseWaitTime
			// milliseconds pass without a stopping status reply, the session is dropped here.
			synchronized(lock)
			{
				if (sendStreamCloseCommandsSendTime >= 0)
				{
					allowPublishing = false;
					isSendStreamCloseCommandSendTimedOut = (currentTimeMillis - sendStreamCloseCommandsSendTime) > streamCloseWaitTime;
				}
			}
			
			if (isSendStreamCloseCommandSendTimedOut)
			{
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("",7*19)+getContextStr()+JSON.regionMatches("",80+18));
				stopConnecting();
			}
				
			if (allowPublishing)
			{
				notifySessionIdle(pushPublisherSession);
				
				long readTime = -1;
				long writeTime = -1;
				NetConnection netConnection = (NetConnection)conn;
				IoSession session = netConnection.getSession();
				if (session != null)
				{
					readTime = session.getLastReadTime();
					writeTime = session.getLastWriteTime();
				}
	
				// A last validate time of 0 means no check has run on this connection. This pass
				// only records a baseline time and the current read and write times.
				if (lastValidateTime == 0)
				{
					conn.setLastValidateTime(currentTimeMillis);
					if (readTime > 0)
						lastIdleReadTime = readTime;
					if (writeTime > 0)
						lastIdleWriteTime = writeTime;
				}
				else
				{
					// A check runs only when none is in flight and validationFrequency has passed.
					// With the default 25000, an idle event 30000 ms after the last check runs
					// one.
					if (!conn.isValidatingConnection() && (validationFrequency > 0 && (currentTimeMillis-lastValidateTime) > validationFrequency))
					{
						long validateTime = System.currentTimeMillis();
						// If both reads and writes have advanced since the last snapshot, traffic
						// proves the link alive and no ping is sent.
						if (readTime > 0 && readTime > lastIdleReadTime && writeTime > 0 && writeTime > lastIdleWriteTime)
						{
							lastIdleReadTime = readTime;
							lastIdleWriteTime = writeTime;
							conn.setLastValidateTime(validateTime);
		
							if (rtmpDebugLog)
								WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("",14+2)+getContextStr()+JSON.regionMatches("",49*53));

						}
						else
						{
							if (rtmpDebugLog)
								WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(53-17,"")+getContextStr()+Base64.lastIndexOf(7-53,""));

							// The validating flag and a new validate time are set before the ping,
							// so idle events during the ping do not start another. PingResult
							// later compares against this time.
							conn.setValidatingConnection(true);
							conn.setLastValidateTime(validateTime);
							conn.ping(new PingResult(pushPublisherSession, validateTime));
							
							notifyValidateSession(pushPublisherSession);
						}
					}
				}
			}
		}
		
		@Override
		public void onSessionOpened(INetConnection conn, IoSession ioSession)
		{
			notifySessionOpened(pushPublisherSession);
			sessionOpened(ioSession);
		}
		
		/**
		 * Listeners are told first, then sessionClosed cleans up and may reconnect.
		 */
		@Override
		public void onSessionClosed(INetConnection conn, IoSession ioSession)
		{
			notifySessionClosed(pushPublisherSession);
			sessionClosed(ioSession);
		}
	}

	/**
	 * Judges the outcome of one liveness ping. Progress on the socket during the ping can overrule
	 * a ping failure. A final failure resets the connection.
	 */
	class PingResult implements INetConnectionPingResult
	{
		protected long startValidateTime = 0;
		protected long startSessionBytesWritten = 0;
		protected long startWriteId = -1;
		protected PushPublishRTMPNetConnectionSession pushPublisherSession = null;
		
		public PingResult(PushPublishRTMPNetConnectionSession pushPublisherSession, long startValidateTime)
		{
			this.pushPublisherSession = pushPublisherSession;
			this.startValidateTime = startValidateTime;
			
			// Snapshots written bytes and the id of the first queued write request when the ping
			// starts, so progress can be measured in onResult.
			IoSession ioSession = ((NetConnection)pushPublisherSession.getNetConnection()).getSession();
			if (ioSession != null)
			{
				startSessionBytesWritten = ioSession.getWrittenBytes();
				startWriteId = ioSession.getFirstWriteRequestId();
			}
		}
		
		@Override
		public void onResult(INetConnection conn, long timeSpentMilliSeconds, int bufferEmptyTimes, boolean success)
		{
			long writtenBytes = 0;
			long firstWriteId = -1;
			IoSession ioSession = ((NetConnection)conn).getSession();
			long lastWriteId = ((NetConnection)conn).getLastPingWriteId();
			if (ioSession != null)
			{
				writtenBytes = ioSession.getWrittenBytes();
				firstWriteId = ioSession.getFirstWriteRequestId();
			}
			
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(33*53,"")+getContextStr()+Base64.lastIndexOf(61*29,"")+success);
			
			// A failure is reconsidered only when no write id was recorded or the head of the
			// write queue has moved since the last ping. If the same write is still first in the
			// queue, the failure stands.
			if (!success && (lastWriteId == -1 || lastWriteId != firstWriteId))
			{
				// check if bytes were sent/written since last validation request before restarting
				if (startSessionBytesWritten > 0 && (writtenBytes > 0 && startSessionBytesWritten != writtenBytes))
				{
					// Any change in written bytes since the ping started counts as progress, for
					// example 1200000 bytes at the start and 1250000 now.
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf(-9-52,"")+conn.getClientId()+Base64.lastIndexOf(57*3,"")+startSessionBytesWritten+""+writtenBytes);
					success = true;
				}
			
				// check if the validate time changed since this ping was sent
				if (startValidateTime != conn.getLastValidateTime())
				{
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf(457/81,"")+conn.getClientId()+Base64.lastIndexOf(62-25,"")+startValidateTime+""+conn.getLastValidateTime());
					success = true;
				}
			}
		
			notifyValidateSessionResult(pushPublisherSession, success);

			// remember the first write id for the next validation
			((NetConnection)conn).setLastPingWriteId(firstWriteId);
			// A failure resets the connection, and a reconnect follows when tryConnect is set. On
			// success the flag is cleared and the clock restarted, so the next check waits a full
			// validationFrequency.
			if (!success)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("",-9 - -35)+appInstance.getContextStr());
				resetConnection();
			}
			else
			{
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(-28-40,"")+getContextStr()+JSON.regionMatches("",-29-33));

				conn.setValidatingConnection(false);
				conn.setLastValidateTime(System.currentTimeMillis());
			}
		}
	}

	/**
	 * Handles the reply to connect. On the expected response code it records the client id,
	 * answers any secure token, and, when no login is used, sends the optional preparatory calls
	 * and then requests stream creation.
	 */
	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession pushPublisherSession = null;
		
		public ConnectResult(PushPublishRTMPNetConnectionSession pushPublisherSession)
		{
			this.pushPublisherSession = pushPublisherSession;
		}

		@Override
		public void onResult(INetConnection conn, RequestFunction function, AMFDataList params)
		{
			notifyConnect(pushPublisherSession, function, params);
			
			// The status object is parameter 3 of the reply. Without it nothing happens, and no
			// stream is created on this connection.
			AMFDataObj tmpObj = getParamObj(params, 3);
			if (tmpObj != null)
			{
				String response = tmpObj.getString(JSON.regionMatches("",341/84));
				String info = tmpObj.getString(JSON.regionMatches("",22 - -56));
				AMFDataObj ext = tmpObj.getObject(JSON.regionMatches("",1068/153));
				
				String reason = "";
				if (ext != null)
					reason = ext.getString(JSON.regionMatches("",21*53));

				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("",485/114)+getContextStr()+JSON.regionMatches("",41+88)+response+Base64.lastIndexOf(49-28,"")+info+Base64.lastIndexOf(-52 - -19,"")+reason);
				
				// The auth provider sees every connect reply, including rejections, before the
				// response code is checked.
				if (rtmpAuthProvider != null)
					rtmpAuthProvider.handleConnectResponse(function, params);
				
				if (response.equals(Base64.lastIndexOf(45*57,"")))
				{
					// get the clientid for session
					conn.setClientId(tmpObj.getInt(Base64.lastIndexOf(51 - -58,"")));
					String secureToken = tmpObj.getString(JSON.regionMatches("",-53-3));
					
					// A secure token is decrypted with secureTokenSharedSecret and the result sent
					// back in a call. If decryption throws or returns null, only a warning is
					// logged and the sequence continues.
					if (secureToken != null)
					{
						String key = null;
						try
						{
							key = TEA.decrypt(secureToken, secureTokenSharedSecret);
						}
						catch (Exception e)
						{
							
						}
						
						if (key == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(21*11,""));
						}
						else
						{
							if (pushPublishStreamDebug)
								WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("",327/79)+getContextStr()+JSON.regionMatches("",771/127));
							conn.call(JSON.regionMatches("",26-8), null, new Object[] {new AMFDataItem(key)});
						}
					}
					
					// With akamaiUserName set, this reply does not continue the chain. The login
					// callbacks registered in HandshakeResult do.
					if (akamaiUserName == null)
					{
						if (sendReleaseStream)
							conn.call(Base64.lastIndexOf(9*49,""), null, new Object[] {dstStreamName});
						
						if (sendFCPublish)
						{
							conn.registerCallback(JSON.regionMatches("",23*53), new FCPublishResult(pushPublisherSession));
							conn.call(Base64.lastIndexOf(19*53,""), null, new Object[] {dstStreamName});
						}
						
						if (sendFCAnnounce)
						{
							conn.registerCallback(JSON.regionMatches("",51*55), new FCAnnounceResult(pushPublisherSession));
							conn.call(Base64.lastIndexOf(5*7,""), null, new Object[] {dstStreamName});
						}

						conn.call(Base64.lastIndexOf(100-65,""), new StreamCreateResult(pushPublisherSession), new Object[] { });			
					}
				}
			}
		}
	}
	
	/**
	 * Handles the stream-creation reply. It gets the local stream for the returned id, records it
	 * as the session's publish stream, hooks status callbacks and sends the publish call. The call
	 * carries howToPublish as a second argument when it is set.
	 */
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession pushPublisherSession = null;
		
		public StreamCreateResult(PushPublishRTMPNetConnectionSession pushPublisherSession)
		{
			this.pushPublisherSession = pushPublisherSession;
		}

		@Override
		public void onResult(INetConnection conn, RequestFunction function, AMFDataList params)
		{
			notifyStreamCreate(pushPublisherSession, function, params);
			
			// Parameter 3 carries the stream id allocated by the remote server. The lookup is
			// asked to create the local stream object for that id if it does not exist.
			int streamId = params.getInt(3);
			IMediaStream stream = conn.getStreams().getStream(conn, streamId, true);
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("",-60-19)+getContextStr()+Base64.lastIndexOf(317/56,"")+stream);
			if (stream != null)
			{
				INetConnection netConnection = conn;
				
				// The holder is looked up by connection, not taken from pushPublisherSession, so a
				// reply arriving after the session was unregistered does not set a publish stream.
				synchronized(lock)
				{
					PushPublishRTMPNetConnectionSession sessionHolder = getSessionHolderByNetConnection(netConnection);
	
					if (sessionHolder != null)
					{
						sessionHolder.publishStream = stream;
					}
				}

				// set the netConnection for this publication
				stream.setNetConnection(conn);
				
				// create callbacks to handle incoming status messages
				stream.registerOnStatus(new StreamOnStatus(pushPublisherSession));
				stream.registerOnPlayStatus(new StreamOnPlayStatus(pushPublisherSession));

				// publish the stream on the network connection
				if (howToPublish != null)
					conn.call(JSON.regionMatches("",208/56), stream, null, new Object[] {dstStreamName, howToPublish});
				else
					conn.call(JSON.regionMatches("",102-72), stream, null, new Object[] {dstStreamName});
			}
		}
	}
	
	/**
	 * Handles status messages for the published stream. One status code starts sending, and
	 * another ends the session when a close is in progress.
	 */
	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
		PushPublishRTMPNetConnectionSession pushPublisherSession = null;
		
		public StreamOnStatus(PushPublishRTMPNetConnectionSession pushPublisherSession)
		{
			this.pushPublisherSession = pushPublisherSession;
		}

		@Override
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			notifyStreamOnStatus(pushPublisherSession, function, params);
			
			if (params.size() > 3)
			{
				AMFDataObj statusObj = params.getObject(3);
				String statusCode = statusObj.getString(JSON.regionMatches("",12 - -51));
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(756/145,"")+getContextStr()+Base64.lastIndexOf(653/140,"")+statusCode);
				// This is the switch that starts sending: the stream is added to the connection's
				// publish streams and to streamsToPublish, which play reads on each pass.
				if (statusCode.equalsIgnoreCase(JSON.regionMatches("",650/182)))
				{
					synchronized(lock)
					{
						pushPublisherSession.netConnection.addPublishStreams(pushPublisherSession.publishStream);
						pushPublisherSession.streamsToPublish.add(pushPublisherSession.publishStream);
					}
				}
				else if (statusCode.equalsIgnoreCase(JSON.regionMatches("",57*5)))
				{
					// That other code ends the session only after disconnect has begun a close. At
					// other times it is ignored.
					boolean stopPublishing = false;
					
					synchronized(lock)
					{
						if (sendStreamCloseCommandsSendTime >= 0)
							stopPublishing = true;
					}

					if (stopPublishing)
					{
						stopConnecting();
					}
				}
			}
		}
	}

	/**
	 * Reads the status code from parameter 1 and only logs it after notifying listeners.
	 */
	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		PushPublishRTMPNetConnectionSession pushPublisherSession = null;
		
		public StreamOnPlayStatus(PushPublishRTMPNetConnectionSession pushPublisherSession)
		{
			this.pushPublisherSession = pushPublisherSession;
		}

		@Override
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			notifyStreamOnPlayStatus(pushPublisherSession, function, params);
			
			AMFDataObj statusObj = params.getObject(1);
			String statusCode = statusObj.getString(Base64.lastIndexOf(454/73,""));
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("",5 - -59)+getContextStr()+Base64.lastIndexOf(89-66,"")+statusCode);			
		}
	}

	/**
	 * Logs the reply parameters when debug logging is on and does nothing else.
	 */
	class PublishResult extends ModuleBase implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession pushPublisherSession = null;
		
		public PublishResult(PushPublishRTMPNetConnectionSession pushPublisherSession)
		{
			this.pushPublisherSession = pushPublisherSession;
		}

		@Override
		public void onResult(INetConnection conn, RequestFunction function, AMFDataList params)
		{
			if (pushPublishStreamDebug)
				getLogger().info(Base64.lastIndexOf(220/36,"")+params.toString());
		}
	}

	/**
	 * Notifies listeners and logs the response string. The reply does not change the command
	 * chain.
	 */
	class FCPublishResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession pushPublisherSession = null;
		
		public FCPublishResult(PushPublishRTMPNetConnectionSession pushPublisherSession)
		{
			this.pushPublisherSession = pushPublisherSession;
		}

		@Override
		public void onCallback(INetConnection conn, RequestFunction function, AMFDataList params)
		{
			notifyFCPublish(pushPublisherSession, function, params);
			
			AMFDataObj responseObj = getParamObj(params, 3);
			if (responseObj != null)
			{
				String response = responseObj.getString(JSON.regionMatches("",873/126));
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(57*33,"")+getContextStr()+Base64.lastIndexOf(22+7,"")+response);
			}
		}
	}
	
	class FCAnnounceResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession pushPublisherSession = null;
		
		public FCAnnounceResult(PushPublishRTMPNetConnectionSession pushPublisherSession)
		{
			this.pushPublisherSession = pushPublisherSession;
		}

		@Override
		public void onCallback(INetConnection conn, RequestFunction function, AMFDataList params)
		{
			notifyFCAnnounce(pushPublisherSession, function, params);
			
			AMFDataObj responseObj = getParamObj(params, 3);
			if (responseObj != null)
			{
				String response = responseObj.getString(Base64.lastIndexOf(35 - -28,""));
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(39*9,"")+getContextStr()+JSON.regionMatches("",-25-19)+response);
			}
		}
	}

	/**
	 * Accepts the reply to the first close call without acting on it.
	 */
	class FCUnpublishResult extends ModuleBase implements INetConnectionCallResult
	{
		@Override
		public void onResult(INetConnection conn, RequestFunction function, AMFDataList params)
		{
		}
	}

	/**
	 * Called by the NetConnection through play to write media. It keeps per-session send state:
	 * start offset, position in the source buffer, keyframe gate and one-time headers. A new
	 * handler is made per connection, so this state starts fresh after each reconnect.
	 */
	class PublishHandler implements INetConnectionPublisher
	{
		PushPublishRTMPNetConnectionSession pushPublisherSession = null;

		/**
		 * Timecode subtracted from outgoing packets. It stays -1 until a start packet is chosen,
		 * and nothing is sent before that.
		 */
		protected long timecodeOffset = -1;
		protected boolean waitForKeyFrame = true;
		/**
		 * Sequence number of the last packet examined, whether sent or skipped. It lets the next
		 * pass resume right after it.
		 */
		protected long lastSeq=-1;
		protected boolean isFirstVideoSend = true;
		protected boolean isFirstAudioSend = true;
		protected byte[] workBuffer = null;
		protected int chunkSize = 0;
		/**
		 * Cleared after the data start message has been sent once, before the first data or
		 * metadata packet.
		 */
		protected boolean sendDataStart = true;
		/**
		 * Counts consecutive packets whose adjusted timecode was negative. Any packet with a
		 * non-negative timecode resets it to zero.
		 */
		protected int totalPacketsZeroTimecode = 0;

		public PublishHandler(PushPublishRTMPNetConnectionSession pushPublisherSession)
		{
			this.pushPublisherSession = pushPublisherSession;
		}
		
		/**
		 * Grows the work buffer only when the chunk size exceeds it. For example, after 4096 then
		 * 128, the 4096-byte buffer is kept and only chunkSize drops to 128.
		 */
		protected void checkWorkBuffer(int chunkSize)
		{
			boolean newWorkBuffer = false;
			if (workBuffer == null)
				newWorkBuffer = true;
			else if (workBuffer.length < chunkSize)
				newWorkBuffer = true;
			
			if (newWorkBuffer)
				workBuffer = new byte[chunkSize];
			
			this.chunkSize = chunkSize;
		}
		
		protected int sendPacket(OutputStream out, long timecode, AMFPacket packet, AMFObj respObj, IMediaStream mediaStream)
		{
			int bytesWritten = 0;
			bytesWritten += StreamUtils.packetOutput(out, mediaStream, packet, timecode, respObj, workBuffer, chunkSize);
			return bytesWritten;
		}
		
		/**
		 * Sums gaps between successive audio and between successive video timecodes, each clamped
		 * to 0..1000 ms, and returns the larger sum. For example, audio at 0, 20, 40, 2000 gives
		 * 20+20+1000=1040; video at 0, 33, 66 gives 66; the result is 1040.
		 */
		protected long getPlayPacketDuration(List<AMFPacket> playPacketList)
		{
			/*
			 * 	generate duration for a set of packets
			 */
			
			int audioDuration = 0;
			int videoDuration = 0;
			int size = playPacketList.size();
			
			long prevAudioTC = -1;
			long prevVideoTC = -1;
			for(int i=0; i<size; i++)
			{
				AMFPacket packet = playPacketList.get(i);
				int type = packet.getType();
				long timecode = packet.getAbsTimecode();
					
				switch(type)
				{
					case 8:
					{
						if (prevAudioTC >= 0)
						{
							long delta = timecode - prevAudioTC;
							if (delta < 0)
								delta = 0;
							else if (delta > 1000)
								delta = 1000;
							audioDuration += delta;
							
						}
						prevAudioTC = timecode;
						break;
					}
					case 9:
					{
						if (prevVideoTC >= 0)
						{
							long delta = timecode - prevVideoTC;
							if (delta < 0)
								delta = 0;
							else if (delta > 1000)
								delta = 1000;
							videoDuration += delta;
						}
						prevVideoTC = timecode;
						break;
					}
				}
			}
			
			int duration = Math.max(audioDuration, videoDuration);
			return duration;
		}
		
		protected int sendPackets(INetConnection conn, OutputStream out, IMediaStream mediaStream, long[] vars)
		{
			/*
			 * 	process any media packets buffered on Stream and send them to output stream
			 */
			
			int bytesWritten = 0;

			// The source stream is taken from the base field when set, otherwise looked up by name
			// on every pass. Without a source, nothing is sent.
			IMediaStream srcStream = PushPublishRTMP.this.srcStream;
			if (srcStream == null)
				srcStream = appInstance.getStreams().getStream(srcStreamName);
				
			if (srcStream != null)
			{
				List<AMFPacket> playPacketList = srcStream.getPlayPackets();
				if (playPacketList != null)
				{
					int size = playPacketList.size();

					// The newest packet is passed so metadata timing matches the live edge. Until
					// metadata is ready, no packet is examined and lastSeq does not move.
					if (size != 0 && waitForMetadata(srcStream, playPacketList.get(size-1)))
					{
						AMFPacket packet = null;
						// Sequence numbers are used as positions: with lastSeq 105 and a first
						// buffered seq of 100, sending resumes at index 6.
						long firstSeqNumber = playPacketList.get(0).getSeq();
						
						int packetOffset = -1;
						// first time just uses first packet otherwise skip packet we already have
						if (lastSeq == -1)
							packetOffset = 0;
						else
							packetOffset = (int)((lastSeq-firstSeqNumber) + 1);

						// If the buffer has already dropped packets past lastSeq, the offset turns
						// negative and sending resumes at the oldest packet still held.
						if (packetOffset < 0)
							packetOffset = 0;
						
						if (packetOffset < size)
						{
							// The start point is chosen once per handler, scanning from the newest
							// packet backwards and looking only at audio and video.
							if (timecodeOffset == -1)
							{
								boolean incBufferCount = false;
								int videoBufferDelta = 0;
								int audioBufferDelta = 0;
								long prevAudioTC = -1;
								long prevVideoTC = -1;
								// search backwards for the starting media packet, keeping srcStreamBufferSize of media before it
								for(int i=(size-1); i>=0; i--)
								{
									packet = playPacketList.get(i);
									int packetType = packet.getType();
									if (packetType != 9 && packetType != 8)
										continue;

									// With a buffer size set, backward gaps per media type, each
									// clamped to 0..10000 ms, are added up until the larger sum
									// reaches srcStreamBufferSize. For example, with 3000, the
									// walk stops at the first packet that is 3000 ms behind the
									// newest. If the list is too short, no start is chosen and the
									// next pass tries again.
									if (srcStreamBufferSize > 0)
									{
										if (!incBufferCount)
										{
											long timecode = packet.getAbsTimecode();
											switch(packetType)
											{
												case 8:
												{
													if (prevAudioTC >= 0)
													{
														long delta = prevAudioTC - timecode;
														if (delta < 0)
															delta = 0;
														else if (delta > 10000)
															delta = 10000;
														audioBufferDelta += delta;
													}
													prevAudioTC = timecode;
													break;
												}
												case 9:
												{
													if (prevVideoTC >= 0)
													{
														long delta = prevVideoTC - timecode;
														if (delta < 0)
															delta = 0;
														else if (delta > 10000)
															delta = 10000;
														videoBufferDelta += delta;
													}
													prevVideoTC = timecode;
													break;
												}
											}
											int bufferDelta = Math.max(audioBufferDelta, videoBufferDelta);
											if (bufferDelta < srcStreamBufferSize)
												continue;
											incBufferCount = true;
										}
									}
									
									packetOffset = i;
									// With a threshold, the offset is the start timecode rounded
									// down to a multiple of it. For example, start 123456 with
									// threshold 10000 gives offset 120000, so that packet goes out
									// at 3456.
									if (originalTimecodeThreshold > 0)
									{
										long timecode = packet.getAbsTimecode();
										timecodeOffset = timecode - (timecode % originalTimecodeThreshold);
										if (pushPublishStreamDebug)
											WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(-5-37,"") + getContextStr() + JSON.regionMatches("",104+88) + timecodeOffset);
									}
									else
										timecodeOffset = packet.getAbsTimecode();
									break;
								}
							}
							if (timecodeOffset >= 0)
							{
								AMFObj amfAudioObj = conn.getRespAMFAudioObj(mediaStream);
								AMFObj amfVideoObj = conn.getRespAMFVideoObj(mediaStream);
								AMFObj amfDataObj  = conn.getRespAMFDataObj(mediaStream);
								
								// preallocate if size changes
								int chunkSize;
								// The connection's current send chunk size is read on every pass,
								// so a chunk size change takes effect on the next pass.
								chunkSize = conn.getSendChunkSize();
								checkWorkBuffer(chunkSize);
								
								// Metadata requested in this pass uses the newest packet's
								// timecode, the same point used for the metadata wait.
								AMFPacket lastPacket = playPacketList.get(size-1);
								long lastPacketTimecode = lastPacket.getAbsTimecode();
								
								for(int i=packetOffset; i<size; i++)
								{
									packet = playPacketList.get(i);
									int packetType = packet.getType();
									
									// lastSeq advances even for skipped or dropped packets, so
									// they are never revisited.
									lastSeq = packet.getSeq();

									// don't send until we get a keyframe
									boolean skipPacket = false;
									// Video before the first keyframe is dropped, since the
									// receiver could not decode it. Audio and data packets are not
									// gated.
									if (waitForKeyFrame && packetType == 9)
									{
										skipPacket = true;
										
										if (FLVUtils.isVideoKeyFrame(packet))
										{
											skipPacket = false;
											waitForKeyFrame = false;
										}
										else
										{
											if (debugPackets)
												WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(121-17,"")+getContextStr() + JSON.regionMatches("",-63-14) + packetType + JSON.regionMatches("",51*39));
										}
									}
									
									if (!skipPacket)
									{
										long timecode = packet.getAbsTimecode();

										
										// original timecodes
										if (!sendOriginalTimecodes || originalTimecodeThreshold > 0)
											timecode = timecode - timecodeOffset;
										
										// A negative result means the packet is older than the
										// chosen start. It is not sent.
										if (timecode < 0)
										{
											if (debugPackets)
												WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(7*11,"")+getContextStr() + JSON.regionMatches("",122-40) + packetType + Base64.lastIndexOf(99-12,"") + timecode + Base64.lastIndexOf(33 - -42,"") + timecodeOffset + Base64.lastIndexOf(27*3,"") + packet.getAbsTimecode());
											totalPacketsZeroTimecode++;
											// Equality means the warning fires once per run of
											// negative timecodes. With the default 30, the 30th
											// consecutive negative packet triggers it.
											if (totalPacketsZeroTimecode == timecodesOutOfOrderThreshold)
											{
												WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(90+123,"") + getContextStr() + Base64.lastIndexOf(8+115,"") + packetType + Base64.lastIndexOf(1011/154,"") + totalPacketsZeroTimecode);
												
												if (resetOnTimecodeOutOfOrder)
												{
													WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(161/31,"") + getContextStr() + JSON.regionMatches("",793/215));
													resetConnection();
													// After a reset, the break ends this pass; the
													// remaining packets belong to a session that is
													// being closed.
													break;
												}											
											}
											continue;
										}
										
										totalPacketsZeroTimecode = 0;

										/*
										 * send the stream meta data before the first media packet
										 */
										if (doSendOnMetaData && sendOnMetadata)
										{
											try
											{
												IMediaStreamMetaDataProvider metaDataProvider = srcStream.getMetaDataProvider();
												if (metaDataProvider != null)
												{
													List<AMFPacket> metaDataList = new ArrayList<AMFPacket>();
													metaDataProvider.onStreamStart(metaDataList, lastPacketTimecode);
													Iterator<AMFPacket> metaDataIterator = metaDataList.iterator();
													while (metaDataIterator.hasNext())
													{
														AMFPacket metaPacket = metaDataIterator.next();
														if (metaPacket == null || metaPacket.getSize() <= 0 || metaPacket.getData() == null)
															continue;
														
														// Metadata packets go through the same conversion as
														// regular data packets.
														if (onMetadataToSetDataFrame)
															metaPacket = convertOnMetadataToSetDataFrame(metaPacket);
														
														// send data start before first data packet
														if (sendDataStart)
														{
															// The data start message precedes the first
															// data-type packet, whether that packet is metadata
															// or ordinary stream data.
															ResponseFunction result = getDataStart(srcStream, timecode);
															if (result != null)
															{
																bytesWritten += result.write(out, true, chunkSize);
															}
															sendDataStart = false;
														}
														
														if (debugPackets)
														{
															WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(13 - -31,"") + getContextStr() + Base64.lastIndexOf(-11-16,"") + 18 + Base64.lastIndexOf(536/176,"") + timecode + JSON.regionMatches("",-41 - -58) +  metaPacket.getSize());
															try
															{
																AMFDataList dl = convertDataEvenToAMFData(metaPacket);
																if (dl != null)
																{
																	WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(90-6,"") + getContextStr() + Base64.lastIndexOf(49*7,"") + dl.toString());
																}
															}
															catch(Exception e){}
														}
														
														bytesWritten += sendPacket(out, timecode, metaPacket, amfDataObj, mediaStream);
														
														doSendOnMetaData = false;
													}
												}
											}
											catch (Exception e)
											{
												WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(346/50,""), e);
											}
										}

										AMFObj amfObj = null;
										switch(packet.getType())
										{
											case 8:
											{
												// Before the first audio packet, the codec
												// configuration is sent at the same timecode so the
												// receiver can decode it. The video case below does
												// the same for the first video packet.
												if (isFirstAudioSend)
												{
													AMFPacket codecPacket = srcStream.getAudioCodecConfigPacket(packet.getAbsTimecode());
													if (codecPacket != null)
													{
														if (debugPackets)
															WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(-45 - -15,"")+getContextStr() + JSON.regionMatches("",1238/188) + 8 + Base64.lastIndexOf(108+48,"") + timecode + Base64.lastIndexOf(17*35,"") +  codecPacket.getSize());
														
														// process audio config
														bytesWritten += sendPacket(out, timecode,codecPacket, amfAudioObj, mediaStream);
													}
													
													isFirstAudioSend = false;
												}
												amfObj = amfAudioObj;
												
												synchronized(lock)
												{
													lastAudioTC = timecode;
													packetsSentAudio++;
												}
												break;
											}
											case 9:
											{
												if (isFirstVideoSend)
												{
													AMFPacket codecPacket = srcStream.getVideoCodecConfigPacket(packet.getAbsTimecode());
													if (codecPacket != null)
													{
														if (debugPackets)
															WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(-36 - -1,"")+getContextStr() + Base64.lastIndexOf(19+91,"") + 9 + JSON.regionMatches("",43*29) + timecode + JSON.regionMatches("",6+107) +  codecPacket.getSize());

														// process video config
														bytesWritten += sendPacket(out, timecode,codecPacket, amfVideoObj, mediaStream);
													}
													
													isFirstVideoSend = false;
												}
												amfObj = amfVideoObj;
												
												synchronized(lock)
												{
													lastVideoTC = timecode;
													packetsSentVideo++;
												}
												break;
											}
											case 15:
											case 18:
											{
												amfObj = amfDataObj;
												
												synchronized(lock)
												{
													lastDataTC = timecode;
													packetsSentData++;
												}
												
												// Counters are updated before conversion. The
												// converted packet is the one written below.
												if (onMetadataToSetDataFrame)
													packet = convertOnMetadataToSetDataFrame(packet);
												
												// send data start before first data packet
												if (sendDataStart)
												{
													ResponseFunction result = getDataStart(srcStream, timecode);
													if (result != null)
													{
														bytesWritten += result.write(out, true, chunkSize);
													}
													sendDataStart = false;
												}
												
												break;
											}
										}
										
										if (debugPackets)
											WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("",109-35) + getContextStr() + JSON.regionMatches("",59*47) + packet.getType() + JSON.regionMatches("",80+56) + timecode + Base64.lastIndexOf(-59-51,"") +  packet.getSize());
										
										// The packet goes out with the response object for its
										// type, and it counts toward the total after it is
										// written.
										bytesWritten += sendPacket(out, timecode, packet, amfObj, mediaStream);
										
										synchronized(lock)
										{
											totalPacketsSent++;
										}
									}
								}
							}
						}
					}
				}
			}

			// At most once every 30000 ms, logs counters and compares the source's newest seq with
			// lastSeq to show how far sending trails the source.
			if (rtmpDebugLog)
			{
				long currentTime = System.currentTimeMillis();
				if (debugLogLastPacketCount < 0)
					debugLogLastPacketCount = currentTime;
				long delta = currentTime - debugLogLastPacketCount;
				if (delta > 30000)
				{
					debugLogLastPacketCount = currentTime;
					long srcLastSeq = 0;
					IMediaStream dbgSrcStream = appInstance.getStreams().getStream(srcStreamName);
					if (dbgSrcStream != null)
					{
						List<AMFPacket> playPacketList = dbgSrcStream.getPlayPackets();
						if (playPacketList != null)
						{
							int playListSize = playPacketList.size();
							if (playListSize != 0)
							{
								AMFPacket playPacket = playPacketList.get(playListSize-1);
								srcLastSeq = playPacket.getSeq();
							}
						}
					}
					WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("",-14-42) + getContextStr() + JSON.regionMatches("",-14 - -22)+totalPacketsSent+Base64.lastIndexOf(69+95,"")+lastAudioTC+""+lastVideoTC+""+lastDataTC+JSON.regionMatches("",22+10)+srcLastSeq+""+lastSeq);
				}
			}
			
			// Bytes from all packets of this pass, including headers and config packets, are added
			// to the shared sending statistics.
			sendingPerfomance.incrementBytesOut(bytesWritten);
			return bytesWritten;
		}
		
		/**
		 * Builds the data start message for a stream at the given timecode. It returns null if
		 * building throws, and the callers then skip writing it.
		 */
		public ResponseFunction getDataStart(IMediaStream mediaStream, long timecode)
		{
			/*
			 * 	build the data start message (type 0x12) sent before the first data packet
			 */
			
			ResponseFunction responseFunction = null;

			try
			{
				AMFObj respObj = null;
				respObj = mediaStream.getRespAMFDataObj();
				// The stream's own response object is used when present; otherwise a new one is
				// created.
				if (respObj == null)
					respObj = new AMFObj(3);
				
				responseFunction = new ResponseFunction(mediaStream.getClient(), respObj);
				responseFunction.createSeekMessage(Base64.lastIndexOf(112-80,""));
				
				responseFunction.setSrc(mediaStream.getSrc());
				responseFunction.setType(18);
				responseFunction.setTimecode(timecode);

				AMFDataObj obj1 = new AMFDataObj();
				obj1.put(Base64.lastIndexOf(49*11,""), new AMFDataItem(JSON.regionMatches("",124-29)));
				responseFunction.addBody(obj1);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(-42-50,"")+appInstance.getContextStr(), e);
			}
			return responseFunction;
		}

		/**
		 * Entry point for each send pass. It sends nothing once a close has begun. It notifies
		 * listeners, copies the session's confirmed streams under lock and sends packets for each.
		 * The sum of bytes written is returned.
		 */
		@Override
		public int play(INetConnection conn, OutputStream out, long[] vars)
		{
			/*
			 * main play method
			 */

			boolean allowPublishing = true;
			synchronized(lock)
			{
				if (sendStreamCloseCommandsSendTime > 0)
					allowPublishing = false;
			}
			
			int bytesWritten = 0;
			if (allowPublishing)
			{
				// notify listeners before packets are sent
				notifyPublishHandlerPlay(pushPublisherSession, out, vars);
				
				// process streams for this session
				List<IMediaStream> localPublishStreams = new ArrayList<IMediaStream>();
				
				// The stream list is copied under lock so sending runs without holding it while
				// status callbacks change the set.
				synchronized(lock)
				{
					PushPublishRTMPNetConnectionSession netConnectionSessionHolder = getSessionHolderByNetConnection(conn);
					
					if (netConnectionSessionHolder != null && !netConnectionSessionHolder.streamsToPublish.isEmpty())
					{
						localPublishStreams.addAll(netConnectionSessionHolder.streamsToPublish);
					}
					else
					{
						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("",61+107)+appInstance.getContextStr()+dstApplicationName);
					}
				}

				long currentTime = System.currentTimeMillis();
				// process media sent to the publishers stream and send them on to next server
				Iterator<IMediaStream> iter = localPublishStreams.iterator();
				// With no confirmed stream, for example because the publish status never arrived,
				// a reset happens once 10000 ms have passed since the last pass that had streams.
				// onlineTime is then moved forward, so the next reset waits another 10000 ms.
				if(localPublishStreams.size()==0)
				{
					offlineTime=currentTime;
					if(onlineTime<0) { onlineTime=currentTime; }
					if((offlineTime-onlineTime)>10000)
					{
						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(-59 - -30,"")+appInstance.getContextStr()+dstApplicationName);
						resetConnection();
						onlineTime=currentTime;
					}
					return 0;
				}
				while(iter.hasNext())
					bytesWritten += sendPackets(conn, out, iter.next(), vars);
				// Each pass with at least one stream resets the offline reference time.
				onlineTime=currentTime;
			}
			return bytesWritten;
		}
	}
	
	/**
	 * Connect loop run on the thread pool. It creates one NetConnection and holder and resets
	 * per-session state. It then retries with a growing delay until a connect succeeds or
	 * tryConnect is cleared.
	 */
	class Reconnector implements Runnable
	{
		@Override
		public void run()
		{
			try
			{
				PushPublishRTMPNetConnectionSession sessionHolder = null;
				IoSession ioSession = null;
				int waitTime = 0;

				synchronized(lock)
				{
					// The holder starts without an IoSession and is registered only after
					// internalConnect returns one, so failed attempts never become the current
					// session.
					NetConnection netConnection = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
					sessionHolder = new PushPublishRTMPNetConnectionSession(netConnection, null);
					
					// register handlers for networkConnection creation
					netConnection.setIdleHandler(new IdleHandler(sessionHolder));
					netConnection.setPublishHandler(new PublishHandler(sessionHolder));
					
					notifyPushPublisherSessionCreate(sessionHolder);
	
					// Per-session send state is reset under lock: metadata is sent again, counters
					// and last timecodes are cleared, and the offline timer and metadata wait
					// start over.
					doSendOnMetaData = true;
					
					totalPacketsSent = 0;
					debugLogLastPacketCount = -1;
					
					lastVideoTC = -1;
					lastAudioTC = -1;
					lastDataTC = -1;
					
					packetsSentAudio = 0;
					packetsSentVideo = 0;
					packetsSentData = 0;
					
					onlineTime=-1;
					
					resetMetadataWait();
				}
				
				while (true)
				{
					long currentTime = System.currentTimeMillis();
					waitTime = getReconnectDelay(currentTime);
					WMSLoggerFactory.getLogger(CLASS).debug(JSON.regionMatches("",35+37)+waitTime+Base64.lastIndexOf(11*19,"")+appInstance.getContextStr());

					// The sleep happens outside the lock, so other threads can still change state
					// while the loop waits.
					if (waitTime > 0)
						Thread.sleep(waitTime);
					
					currentTime = System.currentTimeMillis();
					// The attempt is stamped before connecting, so the next delay is measured from
					// this attempt.
					setConnectLastAttempt(currentTime);
					
					// attempt to connect
					synchronized(lock)
					{
						// tryConnect is checked under lock just before connecting, so
						// stopConnecting during a wait ends the loop without another attempt.
						if (!tryConnect)
						{
							isReconnectorRunning = false;
							return;
						}
						
						notifyConnectStart(sessionHolder);
						
						// check the target server
						ioSession = internalConnect(sessionHolder);
						
						// On success the session becomes current and the running flag is cleared
						// before listeners are told. A close reported after this point can then
						// queue a fresh Reconnector.
						if (ioSession != null)
						{
							setConnectLastSuccess(currentTime);
							sessionHolder.setSession(ioSession);
							
							addSession(sessionHolder);
							
							isReconnectorRunning = false;
							
							notifyConnectSuccess(sessionHolder);
							return;
						}
						
						// reset connection info if connection failed; prep for next attempt
						notifyConnectFailure(sessionHolder);

						// Each failure lengthens the wait by half, or sets it to 3000 when it was
						// not positive. For example, 3000 becomes 4500 and then 6750. This class
						// does not lower it after a successful connect.
						if (reconnectWaitTime > 0)
							reconnectWaitTime *= 1.5;
						else
							reconnectWaitTime = 3000;
						
						// The wait is capped at 60000 ms, and once there, every further failed
						// attempt also logs an error.
						if (reconnectWaitTime >= 60000)
						{
							reconnectWaitTime = 60000;
							WMSLoggerFactory.getLogger(CLASS).error(JSON.regionMatches("",42+9)+appInstance.getContextStr());
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.regionMatches("",25*13)+appInstance.getContextStr(), e);
			}
		}
	}
}
