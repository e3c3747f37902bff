/*
 * Pulls a live stream from a remote server over a NetConnection and republishes it locally as a
 * clientless stream. init loads settings, creates the local stream and calls connect, which
 * decodes the list of source URLs and queues a Reconnector on the vhost thread pool. The
 * Reconnector opens a session to the URL at the current index and moves on to the next URL when an
 * attempt fails. Once the handshake completes, HandshakeResult sends the connect call,
 * ConnectResult requests a stream, and StreamCreateResult makes the calls on that stream with the
 * play path. Status callbacks send publish and unpublish notices to the stream map, while idle
 * pings and doWatchdog detect stalls and call resetConnection to move to another URL; URL state is
 * guarded by lock, the reconnector flags by lockReconnector.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.util.List;

import org.apache.mina.common.IoSession;

public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection
{
	public static final String CLASSNAME = "";
	public static final Class<LiveMediaStreamReceiver> CLASS = LiveMediaStreamReceiver.class;
	
	public static final boolean DEFAULT_RESETONSTREAMNOTFOUND = false;
	public static final boolean DEFAULT_CALLFCSUBSCRIBE = false;
	public static final boolean DEFAULT_REMOVEDEFAULTAPPINSTANCE = false;
	
	/**
	 * While true, sessionClosed and resetConnection restart the Reconnector and its loop keeps
	 * going; disconnect and a failed URL decode in connect clear it.
	 */
	protected boolean tryConnect = false;
	/**
	 * URL index where the next Reconnector run begins. It is set by connect, resetConnection and
	 * advanceConnectStart, and reduced modulo the array length when a run starts.
	 */
	protected int tryConnectStart = 0;
	/**
	 * Guarded by lockReconnector; it keeps at most one Reconnector task queued or running.
	 * startReconnector sets it, and run clears it on each of its exits.
	 */
	protected boolean isReconnectorRunning = false;
	/**
	 * True while doWatchdog is checking; during that time the Reconnector loop skips its attempt
	 * and goes back to sleeping, so a connect attempt never overlaps a watchdog pass.
	 */
	protected boolean isReconnectorWatchdog = false;
	protected Object lockReconnector = new Object();
	/**
	 * Source URLs tried in turn. Null stops the reconnect loop and makes doWatchdogInternal report
	 * error 3; connect and resolveURL replace it under lock, disconnect sets it to null.
	 */
	protected LiveMediaStreamURL[] liveMediaStreamURL = null;
	protected int liveMediaStreamURLIndex = 0;
	protected NetConnection netConnection = null;
	/**
	 * Installed on each NetConnection the Reconnector creates; openSession also passes its own
	 * fresh HandshakeResult to connect.
	 */
	protected HandshakeResult handshakeResult = new HandshakeResult(this);
	/**
	 * Attached to the connection only in HandshakeResult, so idle pings start only after a
	 * handshake has finished.
	 */
	protected IdleHandler idleHandler = new IdleHandler(this);
	/**
	 * Parsed from the publish status message and reset to 0 by resetStream; callers read it
	 * through getStreamTimecodeOffset.
	 */
	protected long streamTimecodeOffset = 0;
	/**
	 * True after a publish notice was sent, so that exactly one unpublish notice follows;
	 * whichever path sends the unpublish clears it, and resetStream clears it without sending.
	 */
	protected boolean notifyUnpublish = false;
	protected String setStreamType = null;
	protected boolean callFCSubscribe = false;
	protected boolean removeDefaultAppInstance = false;
	/**
	 * Logging context; the Reconnector rebuilds it from the application, instance and stream name
	 * of the current URL.
	 */
	protected String contextStr = JSON.regionMatches("", 48 - 30);
	protected boolean resetOnStreamNotFound = false;
	protected String originSharedSecret = null;
	
	/**
	 * Handles onStatus messages of the remote stream, turning selected status codes into
	 * reconnects or publish and unpublish notices on the local stream map.
	 */
	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback {
		
		LiveMediaStreamReceiver receiver = null;
		
		public StreamOnStatus(LiveMediaStreamReceiver receiver) {
			this.receiver = receiver;
		}
		
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)	{

			// The info object sits at position 3, so lists with fewer than four entries are
			// ignored entirely.
			if (3 < params.size())
			{
				AMFDataObj infoObj = params.getObject(3);
				String code = infoObj.getString(Base64.lastIndexOf(-61 - -62, ""));
				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(-40 - -54, "") + contextStr + Base64.lastIndexOf(9+11, "") + code);
				// Only when resetOnStreamNotFound is set does this code drop the connection and
				// start the next attempt at the following URL; with three URLs and index 2,
				// newStart is (2+1)%3 = 0, wrapping back to the first.
				if (code.equals(Base64.lastIndexOf(-9 - 2, "")) && resetOnStreamNotFound) {
					String url = liveMediaStreamURL[liveMediaStreamURLIndex].toLogString();
					
					checkSslFailure();
					
					int newStart = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
					WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("", 45 - -34) + contextStr + Base64.lastIndexOf(288/88, "") + url);
					resetConnection(newStart);
				}
				// Start of publishing on the source: any publish notice still outstanding is first
				// closed with an unpublish, then the timecode offset is read and a fresh publish
				// notice is sent.
				if (code.equals(JSON.regionMatches("", 115 + 11))) {
					
					if (notifyUnpublish) {
						resetStreamTimecodes();
						
						IApplicationInstance appInstance = receiver.getAppInstance();
						MediaStreamMap streamMap = appInstance.getStreams();
						streamMap.notifyPlayUnpublish(receiver.getStream());
						notifyUnpublish = false;
					}

					// sto stays 0 when the key is absent or parsing fails; the exception is only
					// logged, so the publish notice below is still sent.
					long sto = 0;
					if (infoObj.containsKey(Base64.lastIndexOf(43*61, ""))) {
						try {
							String stoStr = infoObj.getString(Base64.lastIndexOf(5*7, ""));
							if (stoStr != null) {
								if (stoStr.endsWith("")) {
									stoStr = stoStr.substring(0,stoStr.length()-1);
								}							
								sto = Long.parseLong(stoStr);
							}
							WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf(-27 - 33, "") + sto);
						}
						catch (Exception e) {
							WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.regionMatches("", 43*29), JSON.regionMatches("", 253/37),getContextStr(),e.toString()),e);
						}
					}
					
					// The offset is stored before notifyPlayPublish so that it is already set when
					// the publish notice goes out.
					streamTimecodeOffset = sto;
					IApplicationInstance appInstance = receiver.getAppInstance();
					MediaStreamMap streamMap = appInstance.getStreams();
					streamMap.notifyPlayPublish(receiver.getStream());
					notifyUnpublish = true;
				}
				// End of publishing: timecodes are reset, and an unpublish notice is sent only if
				// a publish notice is outstanding.
				if (code.equals(Base64.lastIndexOf(776/201, ""))) {
					
					resetStreamTimecodes();
					
					IApplicationInstance appInstance = receiver.getAppInstance();
					MediaStreamMap streamMap = appInstance.getStreams();

					if (notifyUnpublish) {
						streamMap.notifyPlayUnpublish(receiver.getStream());
						notifyUnpublish = false;
					}
					notifyUnpublish = false;
					
				}
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf(61 - 31, "") + code);
			}
		}
	}

	/**
	 * Only logs the status code, taken from the info object at position 1, when debug logging is
	 * on; it changes no state.
	 */
	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback {
		
		LiveMediaStreamReceiver receiver = null;
		
		public StreamOnPlayStatus(LiveMediaStreamReceiver receiver) {
			this.receiver = receiver;
		}

		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)	{
			AMFDataObj infoObj = params.getObject(1);
			String code = infoObj.getString(Base64.lastIndexOf(499 / 128, ""));
			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(-51 - -57, "") + contextStr + Base64.lastIndexOf(347/52, "") + code);
		}
	}
		
	/**
	 * Handles the reply to the stream-creation call made by ConnectResult; position 3 of the reply
	 * holds the stream id on this connection.
	 */
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult {
		
		LiveMediaStreamReceiver receiver = null;
		
		public StreamCreateResult(LiveMediaStreamReceiver receiver) {
			this.receiver = receiver;
		}

		public void onResult(INetConnection conn, RequestFunction function, AMFDataList params) {

			IMediaStream netStream = null;
			int index = params.getInt(3);
			netStream = conn.getStreams().getStream(conn,index,true);
			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(671/158, "") + contextStr + JSON.regionMatches("", 23 * 47) + netStream);
			
			// A null lookup result ends the chain here, with no further calls on the connection.
			if (netStream != null) {
				netStream.setNetConnection(conn);
                
                // Status handlers are registered before the calls below are sent, so replies to
                // those calls find the handlers in place.
                netStream.registerOnStatus(new StreamOnStatus(receiver));
                netStream.registerOnPlayStatus(new StreamOnPlayStatus(receiver));

                String playPath = null;
				// The index is read under lock because the Reconnector and resetConnection change
				// it from other threads.
				synchronized(lock)	{
					playPath = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
				}

				// Optional call, made only when callFCSubscribe is set, with the play path as its
				// argument and no result handler.
				if (callFCSubscribe) {
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf(58+11, ""));
					conn.call(Base64.lastIndexOf(411/73, ""), null, playPath);
				}

				
				String liveStreamPacketizer = mediaCasterStreamItem.getLiveStreamPacketizer();
				String liveStreamRepeater = mediaCasterStreamItem.getLiveStreamRepeater();
				// Made only when the caster item names a live stream packetizer; the repeater name
				// is passed along and may be null.
				if (liveStreamPacketizer != null) {
					conn.call(Base64.lastIndexOf(-68 + 86, ""), netStream, null, liveStreamPacketizer, liveStreamRepeater);
				}
				
				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("", 61 * 7) + contextStr + JSON.regionMatches("", 63 * 57) + playPath);
				
				// Last call of the chain, made on the new stream with the play path taken from the
				// current URL.
				conn.call(JSON.regionMatches("", 1217 / 182), netStream, null, playPath);
			}
		}
	}
	
	/**
	 * Handles the reply to callConnect. On the success code it answers an optional handshake
	 * token, sets the client id, optionally sets the stream type and requests a stream; any other
	 * reply moves the start index on and closes the session.
	 */
	class ConnectResult extends ModuleBase implements INetConnectionCallResult {
		
		LiveMediaStreamReceiver receiver = null;
		
		public ConnectResult(LiveMediaStreamReceiver receiver) {
			this.receiver = receiver;
		}

		public void onResult(INetConnection conn, RequestFunction function, AMFDataList params) {				
			AMFDataObj props = getParamObj(params, 3);
			if (props != null)
			{
				int liveRepeaterCapabilities = 0;
				// Capabilities default to 0 when the key is absent; the value arrives as an AMF
				// number (Double) and is truncated to int, and it is stored on the connection in
				// either case.
				if (props.containsKey(JSON.regionMatches("", 45 * 11))) {
					liveRepeaterCapabilities = ((Double) props.get(JSON.regionMatches("", 458 / 111)).getValue()).intValue();
				}
				netConnection.setLiveRepeaterCapabilities(liveRepeaterCapabilities);
								
				@SuppressWarnings("unused")
				String fmsVersion = props.getString(JSON.regionMatches("", 117 + 83));
				String code = props.getString(JSON.regionMatches("", -29 - 17));
				
				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(-61 - 60, "") + contextStr + JSON.regionMatches("", -23 - 41) + code);
				
				if (code.equals(Base64.lastIndexOf(587/144, "")))
				{
					// A handshake string from the origin is decrypted with TEA using the shared
					// secret and sent back in a call; a missing secret or a failed decrypt is only
					// logged and the connect still goes on.
					String handshake = props.getString(Base64.lastIndexOf(29*35, ""));
					if (handshake != null) {
						if (originSharedSecret == null) {
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(912/229, ""));
						} else {
							String encData = null;
							try {
								encData = TEA.decrypt(handshake, originSharedSecret);
							} catch (Exception e) {
							}
							if (encData == null) {
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(41*63, ""));
							} else {
								WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(57 - 32, "") + encData);
								conn.call(JSON.regionMatches("", 45 * 5), null, new AMFDataItem(encData));
							}
						}
					}

					// The integer from the reply becomes this connection's client id.
					int status = props.getInt(JSON.regionMatches("", -36 - 48));
					conn.setClientId(status);
					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(39*27, "") + contextStr + Base64.lastIndexOf(45*61, "") + status);
					// Sent only when a stream type was configured; there is no result handler.
					if (setStreamType != null) {
						WMSLoggerFactory.getLogger(CLASS).debug(JSON.regionMatches("", 751/156) + setStreamType);
						conn.call(JSON.regionMatches("", -40 - 22),null,new AMFDataItem(setStreamType));
					}
					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("", 41*61) + contextStr + JSON.regionMatches("", 1188/175) + status);
					// Continues the chain: the reply is handled by StreamCreateResult.
					conn.call(Base64.lastIndexOf(21*51, ""), new StreamCreateResult(receiver));
				}
				else
				{
					// Rejected connect: advanceConnectStart makes the next attempt use the
					// following URL, and closing the session reaches sessionClosed, which restarts
					// the Reconnector if tryConnect is still set.
					WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("", -33 - -10) + code);
					advanceConnectStart();
					IoSession curSession = getLastSession();
					if (curSession != null)
						curSession.close();
				}
			}
			else
			{
				// A reply without an info object is treated like a rejection.
				WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("", 6+14));
				advanceConnectStart();
				IoSession curSession = getLastSession();
				if (curSession != null)
					curSession.close();
			}
			
		}		
	}

	/**
	 * Runs after the handshake: installs the idle handler and builds the connect arguments from
	 * the current URL, then sends callConnect with ConnectResult as the handler.
	 */
	class HandshakeResult implements INetConnectionCallResult {

		LiveMediaStreamReceiver receiver = null;

		public HandshakeResult(LiveMediaStreamReceiver receiver) {
			this.receiver = receiver;
		}

		public void onResult(INetConnection conn, RequestFunction function, AMFDataList params) {

			AMFDataObj connArgs = new AMFDataObj();
			netConnection.setIdleHandler(idleHandler);
			
			String playPath = null;
			String appName = null;
			String application = null;
			String appInstance = null;
			String queryStr = "";
			String flashVer = "";
			String swfUrl = "";
			synchronized(lock)	{
				application = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
				appInstance = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
				
				// An empty or unset app instance is replaced with a default instance name.
				if (appInstance.length() == 0 || !liveMediaStreamURL[liveMediaStreamURLIndex].isAppInstanceSet()) {
					appInstance = JSON.regionMatches("", -45 - -20);
				}
				
				// The instance is joined to the application unless removeDefaultAppInstance is set
				// and the instance equals the default name, in which case the application name is
				// used alone.
				if (!removeDefaultAppInstance || !JSON.regionMatches("", 51 * 37).equals(appInstance))
				{
					application = application + "" + appInstance;
				}

				// The application's repeater query string is trimmed, has leading characters
				// stripped, and is appended only when something is left.
				String notesStr = LiveMediaStreamReceiver.this.appInstance.getRepeaterQueryString();
				if (notesStr != null) {
					notesStr = notesStr.trim();
					if (notesStr.startsWith("")) {
						notesStr = notesStr.substring(1);
					}
					if (notesStr.startsWith("")) {
						notesStr = notesStr.substring(1);
					}
					if (notesStr.length() > 0) {
						queryStr = queryStr + "" + notesStr;
					}
				}
				// Full address built from domain, port, application and query string; it goes into
				// the connect arguments below.
				playPath = Base64.lastIndexOf(40 - 14, "") + liveMediaStreamURL[liveMediaStreamURLIndex].getDomain() + "" + liveMediaStreamURL[liveMediaStreamURLIndex].getPort() + "" + application + queryStr;

				appName = application;
			}

			// appName is recomputed outside the lock as application plus query string, replacing
			// the value assigned inside.
			appName = application + queryStr;
			
			// Besides appName and the address, the connect arguments are fixed constants.
			connArgs.put(Base64.lastIndexOf(1448 / 235, ""), new AMFDataItem(appName));
			connArgs.put(Base64.lastIndexOf(39*17, ""), new AMFDataItem(Base64.lastIndexOf(-57 - -3, "")));
			connArgs.put(JSON.regionMatches("", 39 - -20), new AMFDataItem(JSON.regionMatches("", 15 * 61)));
			connArgs.put(Base64.lastIndexOf(7 - -48, ""), new AMFDataItem(playPath));
			connArgs.put(Base64.lastIndexOf(59 * 49, ""), new AMFDataItem(false));
			connArgs.put(Base64.lastIndexOf(-59 - 7, ""), new AMFDataItem(3191.0));
			connArgs.put(JSON.regionMatches("", 843 / 224), new AMFDataItem(252.0));
			connArgs.put(JSON.regionMatches("", 118 + 62), new AMFDataItem());
			connArgs.put(JSON.regionMatches("", 27 - 5), new AMFDataItem(4096.0));
			connArgs.put(Base64.lastIndexOf(82 + 66, ""), new AMFDataItem(1));
			
			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("", 31 * 35) + contextStr + JSON.regionMatches("", 19 * 27) + appName);
			
			conn.callConnect(new ConnectResult(receiver), connArgs);
			
            WMSLoggerFactory.getLogger(CLASS).debug(JSON.regionMatches("", -47 - -19));
		}
	}

	/**
	 * Connects in a loop on a pool thread until a session opens, the target goes away or an
	 * exception occurs; startReconnector ensures only one runs at a time.
	 */
	class Reconnector implements Runnable {

		private LiveMediaStreamReceiver receiver = null;
		
		public Reconnector(LiveMediaStreamReceiver receiver) {
			this.receiver = receiver;
		}
		
		public void run() {
			
			try {
				
				// The local stream is closed and reopened and the offset and stall trackers are
				// cleared before a new connection is built.
				resetStream();
				
				IApplicationInstance appInstance = getAppInstance();
				IMediaStream netStream = getStream();

				// A new NetConnection is created on each run, with an id from the vhost; the
				// handshake handler and target stream are attached before any connect.
				netConnection = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
				netConnection.setHandshakeResult(handshakeResult);
				netConnection.setTargetStream(netStream);
				
				synchronized(lock)	{
					// The starting index wraps modulo the array length; for example
					// tryConnectStart 4 with 3 URLs gives index 1.
					liveMediaStreamURLIndex = tryConnectStart;
					
					if (liveMediaStreamURL != null)
					{
						liveMediaStreamURLIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;
						String application = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
						String appInstanceName = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
						String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
						contextStr = application + "" + appInstanceName + "" + streamName;
					}
				}
				
				while(true)
				{
					long attemptTime = System.currentTimeMillis();

					// The wait is at least 100 ms on each pass, so the loop never spins even when
					// getReconnectDelay returns 0 or less.
					int reconnectDelayWaitTime = Math.max(getReconnectDelay(attemptTime),100);
					
					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(20 + 59, "") + reconnectDelayWaitTime);
					if (reconnectDelayWaitTime > 0)
						Thread.sleep(reconnectDelayWaitTime);
					
					// While a watchdog pass is running the attempt is skipped and the loop goes
					// back to sleeping.
					synchronized(lockReconnector)
					{
						if (isReconnectorWatchdog)
							continue;
					}
					
					boolean valid = getMediaCasterStreamItem().isValid();
					attemptTime = System.currentTimeMillis();
					setConnectLastAttempt(attemptTime);
					resetStreamTimeout();
					
					synchronized(lock)	{
						
						// The task ends and clears its running flag when the URLs are gone,
						// tryConnect is off or the caster item is no longer valid.
						if (liveMediaStreamURL == null || !tryConnect || !valid)
						{
							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}
							return;
						}
						
						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(receiver);
						
						// Opened while holding lock; a non-null session counts as success and is
						// added to the caster's sessions before the task exits.
						IoSession sess = openSession();
						
						if (sess != null)
						{
							setConnectLastSuccess(attemptTime);
							addSession(sess);
							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(receiver);
							return;
						}
						((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(receiver);
						
						// After a failure the next URL is chosen, wrapping to the first, and
						// contextStr is refreshed; the loop then sleeps before trying again.
						liveMediaStreamURLIndex++;					
						liveMediaStreamURLIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;
						
						String application = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
	                    String appInstanceName = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
	                    String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
	                	contextStr = application + "" + appInstanceName + "" + streamName;
					}
				}
			} catch (Exception e) {
				// Any exception ends the task and clears the running flag, so a later
				// startReconnector can queue a new one.
				WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.regionMatches("", -1 - -2),JSON.regionMatches("", 785/195),getContextStr(),e.toString()),e);
				synchronized(lockReconnector)
				{
					isReconnectorRunning = false;
				}
			}

		}
	}

	
	/**
	 * Keeps the connection checked: when the connection is idle and has not been validated for
	 * over 10 s and no ping is pending, it sends a ping that PingResult judges.
	 */
	class IdleHandler implements INetConnectionIdle {
		
		private LiveMediaStreamReceiver receiver = null;
		public long lastPing = -1;
		public boolean inPing = false;
		
		public IdleHandler(LiveMediaStreamReceiver receiver) {
			this.receiver = receiver;
		}

		public void onIdle(INetConnection conn, IoSession session) {
			
			long curTime = System.currentTimeMillis();
			
			long lastTime = conn.getLastValidateTime();
			int checktimeout = 10000;
			// The first idle call only records the time; pinging can start from the next call.
			if (lastTime == 0)
			{
				conn.setLastValidateTime(curTime);
			}
			else if (conn.isValidatingConnection())
			{
				// a validation ping is already pending
			}
			else if (checktimeout > 0 && (curTime - lastTime) > checktimeout)
			{
				// The validating flag and send time are set before the ping, and PingResult
				// compares that time with the connection's last validate time.
				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(1716/254, "") + contextStr + Base64.lastIndexOf(7+113, ""));
				conn.setValidatingConnection(true);
				curTime = System.currentTimeMillis();
				conn.setLastValidateTime(curTime);
				conn.ping(new PingResult(conn,curTime));
			}
		}

		/**
		 * Session open and close events are forwarded to the receiver.
		 */
		public void onSessionOpened(INetConnection conn, IoSession session)
	    {
	    	sessionOpened(session);
	    }
		
	    public void onSessionClosed(INetConnection conn, IoSession session)
	    {
	    	sessionClosed(session);
	    }
	}

	/**
	 * Records the session's written-byte count and first write request id when the ping is sent,
	 * so a failed reply can be checked against later values.
	 */
	class PingResult implements INetConnectionPingResult {
		private long startTime = 0;
		private long writtenBytes = 0;
		private long firstWriteId = -1;

		public PingResult(INetConnection conn, long startTime) {
			this.startTime = startTime;
			NetConnection netConn = (NetConnection)conn;
			IoSession session = netConn.getSession();
			if (session != null)
			{
				writtenBytes = session.getWrittenBytes();
				firstWriteId = session.getFirstWriteRequestId();
			}
		}

		/**
		 * A failed ping is reset at once when the first pending write request is the one recorded
		 * at the previous ping; otherwise the fallback checks below may still count the connection
		 * as alive.
		 */
		public void onResult(INetConnection conn, long sendId, int interval, boolean success) {
			NetConnection netConn = (NetConnection)conn;
			IoSession session = netConn.getSession();
			long writtenBytes1 = 0;
			long firstWriteId1 = -1;
			long lastWriteId2 = netConn.getLastPingWriteId();
			if (session != null)
			{
				writtenBytes1 = session.getWrittenBytes();
				firstWriteId1 = session.getFirstWriteRequestId();
			}
			
			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(41*47, "") + contextStr + Base64.lastIndexOf(-28-51, "") + success);
			if (success)
			{
			}
			else if (lastWriteId2 != -1 && lastWriteId2 == firstWriteId1)
			{
			}
			else
			{
				// the connection still counts as alive if data was written or it was validated meanwhile
				if (writtenBytes > 0 && writtenBytes1 > 0 && writtenBytes != writtenBytes1)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(JSON.regionMatches("", 37 * 57) + conn.getClientId() + Base64.lastIndexOf(35*63, "") + writtenBytes + "" + writtenBytes1);
					success = true;
				}
				// The last validate time changing after this ping was sent means another
				// validation happened meanwhile, so this result is treated as success.
				if (startTime != conn.getLastValidateTime())
				{
					WMSLoggerFactory.getLogger(CLASS).debug(JSON.regionMatches("", 277/78) + conn.getClientId() + Base64.lastIndexOf(1033/166, "") + startTime + "" + conn.getLastValidateTime());
					success = true;
				}
			}
			
			// Stored for the next ping's comparison with its first pending write request.
			netConn.setLastPingWriteId(firstWriteId1);
			// On failure the SSL state is logged and the connection is restarted from the first
			// URL.
			if (!success)
			{
				checkSslFailure();
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("", 23 * 7) + contextStr + Base64.lastIndexOf(31*55, ""));
				resetConnection(0);
			}
			else
			{
				// On success the pending flag is cleared and the time restamped, so the next ping
				// waits another 10 s.
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf(23*13, ""));
				conn.setValidatingConnection(false);
				conn.setLastValidateTime(System.currentTimeMillis());
			}
		}
	}

	public LiveMediaStreamReceiver()
	{
		mediaCasterType = 1;
        WMSLoggerFactory.getLogger(CLASS).debug(JSON.regionMatches("", 30 - -20));
	}
	
	/**
	 * Loads settings, creates the local clientless stream and then connects. The stream is marked
	 * open, not playing and not recording, keeps its existing append flag, and gets its name,
	 * extension and repeating setup before setStream registers it and a publish action is
	 * announced.
	 */
	public void init(MediaCasterStreamItem msi, MediaCasterItem mci, IApplicationInstance appInstance, String id, String ext) {
		
		super.init(msi,mci,appInstance,id,ext);
		
		// load context
		
		LiveMediaStreamContext context = new LiveMediaStreamContext();
		// App-level properties are loaded before the caster's own properties, and applySettings is
		// applied once to the combined context.
		context.loadAppSettings(appInstance.getProperties());
		context.loadSettings(getProperties());
		applySettings(context);
		
		// init stream

		MediaStreamMap streamMap = appInstance.getStreams();
		String streamType = mci.getStreamType();

		IMediaStream playStream = streamMap.getStreamClientless(streamMap.getNextStreamIndex(),streamType);
		WMSLoggerFactory.getLogger(null).info(null, playStream, JSON.regionMatches("", 78 + 14), "", 200, null);

		boolean isRecord = false;
		boolean isAppend = playStream.isAppend();

		playStream.setOpen(true);
		playStream.setPlay(false);
		playStream.setRecord(isRecord);
		playStream.setAppend(isAppend);
		
		playStream.setName(id);
		playStream.setExt(ext);
		playStream.setQueryStr("");
		playStream.initLiveStreamRepeating(msi.getLiveStreamPacketizer(), msi.getLiveStreamRepeater());

		setStream(playStream);
		
        WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf(110/32, "") + id + Base64.lastIndexOf(11*23, "") + playStream.getName());
		
		String lext = id.toLowerCase();
		// An id starting with one of four prefixes only produces a warning; init carries on.
		if (lext.startsWith(Base64.lastIndexOf(326/107, "")) || lext.startsWith(JSON.regionMatches("", 926/182)) || lext.startsWith(Base64.lastIndexOf(65 + 23, "")) || lext.startsWith(Base64.lastIndexOf(92 - 47, "")))
		{
	        WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("", -36 - 49) + id + JSON.regionMatches("", 43 * 31));
		}
		
		playStream.notifyActionPublish(id,isRecord,isAppend);
		
		// The source stream name is derived from the id through the caster definition before
		// connect resolves it.
		String streamName = MediaCasterItem.parseIdString(mci.idStringToName(id)).getName();
		connect(streamName);
	}

	/**
	 * Each setting keeps its current value when the context holds no value for it; a null context
	 * changes nothing.
	 */
	private final void applySettings(LiveMediaStreamContext ctx) {
		
		if (ctx == null)
			return;
		
    	setStreamTimeout(ctx.streamTimeout.get(getStreamTimeout()));
    	setReconnectWaitTime(ctx.reconectWaitTime.get(getReconnectWaitTime()));
        setStreamType = ctx.setStreamType.get(setStreamType);
        callFCSubscribe = ctx.callFCSubscribe.get(callFCSubscribe);
        removeDefaultAppInstance = ctx.removeDefaultAppInstance.get(removeDefaultAppInstance);
        resetOnStreamNotFound = ctx.resetOnStreamNotFound.get(resetOnStreamNotFound);
        originSharedSecret = ctx.secureTokenOriginSharedSecret.get(originSharedSecret);
    }
	
	/**
	 * Sets the next start to the URL after the current one, wrapping; the URL array must be
	 * non-null.
	 */
	private final void advanceConnectStart() {
		synchronized(lock)	{
			tryConnectStart = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
		}
	}
	
	/**
	 * Resolves the stream name through the application's alias lookup. A JSON result supplies both
	 * the URI and extra settings; a parse failure or a missing URI leaves settingsStr null for
	 * decodeURL. On success it enables tryConnect, starts at index 0 and queues the Reconnector.
	 */
	public boolean connect(String streamName) {

		String settingsStr = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName, this);
		if (settingsStr != null && settingsStr.trim().startsWith(""))
		{
			try {
				String origSettingsStr = settingsStr;
				JSON settings = new JSON(settingsStr);
		    	settingsStr = LiveMediaStreamContext.getURI(settings);
                if (settingsStr == null) {
                    WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.regionMatches("", 42 - -17),Base64.lastIndexOf(50 - -30, ""),contextStr,origSettingsStr));
                }
	            else
	            {
	            	LiveMediaStreamContext ctx = new LiveMediaStreamContext();
	        		ctx.loadSettings(settings);
	        		applySettings(ctx);
	            }
	        }
	        catch (Exception e) {
                WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.regionMatches("", -39 - 13),Base64.lastIndexOf(20 - 61, ""),contextStr,e.toString()),e);
	    		settingsStr = null;
			}
		}
		
		synchronized(lock)	{
			// A non-null decode result starts connecting; a null one clears tryConnect and returns
			// false.
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(settingsStr);
			if (liveMediaStreamURL != null)
			{
				WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("", -14 - -25) + liveMediaStreamURL[liveMediaStreamURLIndex].isSSL() + Base64.lastIndexOf(-65-42, "") + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
				tryConnect = true;
				tryConnectStart = 0;
				startReconnector();
				return true;
			}
			else
			{
                WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(-29 - -19, "") + settingsStr);
				tryConnect = false;
				return false;
			}
		}
	}

    /**
     * Same alias resolution as connect, but it only replaces the URL array: settings are not
     * applied and tryConnect and the Reconnector are left alone.
     */
    public void resolveURL()
    {
		String streamName = MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(mediaCasterId)).getName();
		
		String settingsStr = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName, this);
		if (settingsStr != null && settingsStr.trim().startsWith(""))
		{
			try {
				String origSettingsStr = settingsStr;
				JSON settings = new JSON(settingsStr);
		    	settingsStr = LiveMediaStreamContext.getURI(settings);
                if (settingsStr == null) {
                    WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.regionMatches("", 116 - 1),Base64.lastIndexOf(12 + 14, ""),contextStr,origSettingsStr));
                }
	        }
	        catch (Exception e) {
                WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.lastIndexOf(-54-1, ""),JSON.regionMatches("", 11 + 83),contextStr,e.toString()),e);
	    		settingsStr = null;
			}
		}
		
		synchronized(lock)	{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(settingsStr);
		}
    }

	
	/**
	 * The flag is tested and set under lockReconnector while the task is submitted outside it; a
	 * call while a task is running does nothing.
	 */
	private final void startReconnector() {
		boolean doStart = false;
		synchronized(lockReconnector)
		{
			if (!isReconnectorRunning)
			{
				doStart = true;
				isReconnectorRunning = true;
			}
		}
		
		if (doStart)
		{
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}
	
	/**
	 * Connects the current NetConnection to the host, port and SSL mode of the current URL under
	 * lock, using the caster definition's connection timeout. It returns the connection's session,
	 * or null when no URLs are set or an exception is logged.
	 */
	private final IoSession openSession() {
		
		if (liveMediaStreamURL == null)
			return null;
        WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf(506/168, "") + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
		
		int connectionTimeout = getMediaCasterDef().getConnectionTimeout();
		String host = null;
		int port = -1;
		try {
			IoSession session = null;

			synchronized(lock)	{
				host = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
				port = liveMediaStreamURL[liveMediaStreamURLIndex].getPort();
				boolean ssl = liveMediaStreamURL[liveMediaStreamURLIndex].isSSL();
				netConnection.setSSL(ssl);
				netConnection.connect(host, port, ssl, null, connectionTimeout, new HandshakeResult(this));
				session = netConnection.getSession();
			}
	
			return session;
		}
        catch(Exception e) {
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(203/36, "") + contextStr + "" + host + "" + port + JSON.regionMatches("", -62 - 48), e);
			return null;
		}
	}
	
	/**
	 * Sets the next start index, marks the stream not running, removes and closes the current
	 * session, resets timecodes, sends any outstanding unpublish notice and restarts the
	 * Reconnector if tryConnect is set, all under lock.
	 */
	public void resetConnection(int newStart)
	{
		synchronized(lock)
		{
			tryConnectStart = newStart;
			
			setStreamRunning(false);
			
			IoSession sess = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("", 1257 / 234) + liveMediaStreamURL[liveMediaStreamURLIndex].isSSL() + Base64.lastIndexOf(75 + 37, "") + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
			if (sess != null) {
				removeSession(sess);
				sess.close();
			}
			
			resetStreamTimecodes();
			IApplicationInstance appInstance = getAppInstance();
			MediaStreamMap streamMap = appInstance.getStreams();
	
			if (notifyUnpublish) {
				streamMap.notifyPlayUnpublish(getStream());
				notifyUnpublish = false;
			}

			if (tryConnect)
				startReconnector();
		}
	}
	
	/**
	 * Logs any SSL failure on the last session, then restarts from the first URL.
	 */
	public void forceReset()
	{
		checkSslFailure();
		resetConnection(0);
	}
    
    /**
     * Only streams implementing IMediaStreamTimecodeControl are reset; any other stream only gets
     * a warning.
     */
    public void resetStreamTimecodes() {
		
		IMediaStream stream = getStream();
		if (stream != null) {		
			if (stream instanceof IMediaStreamTimecodeControl)
			{
                WMSLoggerFactory.getLogger(CLASS).debug(Base64.lastIndexOf(11-6, "") + contextStr + "");
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(28 - -38, ""));
			}
		}
    }
	
	/**
	 * Clears the offset, the outstanding unpublish flag and the stall trackers used by
	 * doWatchdogInternal, then closes and reopens the stream while holding the stream's monitor.
	 */
	public void resetStream()
	{
		IMediaStream stream = getStream();

		streamTimecodeOffset = 0;
		notifyUnpublish = false;
		streamMissingTime = -1;
		streamLastSeq = -1;
		
		synchronized(lock)
		{
			setStreamRunning(false);
		}
		
		if (stream != null)
		{
			synchronized(stream)
			{
				stream.close();
				stream.setOpen(true);
				WMSLoggerFactory.getLogger(CLASS).debug(JSON.regionMatches("", 23 + 17) + contextStr + Base64.lastIndexOf(25*3, "") + stream.getName());
			}
		}
	}
	
	/**
	 * The URL array and tryConnect are cleared first, so neither sessionClosed nor the Reconnector
	 * starts another attempt. The stream is then closed, published and stopped with an unpublish
	 * action, removed from the map by its source index, and detached; errors in the teardown are
	 * only logged.
	 */
	public void disconnect()	{
		
		synchronized(lock)	{
			
			IoSession sess = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("", 49 - -51) + contextStr + Base64.lastIndexOf(131/41, "") + sess);
			liveMediaStreamURL = null;
			tryConnect = false;
			setStreamRunning(false);
			if (sess != null) {
				removeSession(sess);
				sess.close();
			}
			
			// stop and destroy the stream
			IMediaStream stream = getStream();
			if (stream != null) {
				IApplicationInstance appInstance = getAppInstance();
				MediaStreamMap streamMap = appInstance.getStreams();
				int index = getStream().getSrc();
				try {
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
		        catch (Exception e) {
                    WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.lastIndexOf(3 - -55, ""),JSON.regionMatches("", -39 - -61),contextStr,e.toString()),e);
				}
				streamMap.removeStream(index);
				setStream(null);
			}
		}
	}

	public void registerPlayer(IMediaStreamPlay mediaStreamPlay) {}

	public void unregisterPlayer(IMediaStreamPlay mediaStreamPlay) {}

	public void sessionOpened(IoSession session) {
        WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("", 1175 / 197) + contextStr + "");
	}
	
	/**
	 * Only the closing of the current session restarts the Reconnector, and only while tryConnect
	 * is set; the session is removed in either case.
	 */
	public void sessionClosed(IoSession session) {
        WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("", 47 + 122) + contextStr + "");
		synchronized(lock)
		{
			// see if we are closing the current session
			boolean isCurrentSession = isCurrentSession(session);
			
			removeSession(session);
            WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(21 * 55, "") + contextStr + JSON.regionMatches("", 41 * 25) + isCurrentSession + Base64.lastIndexOf(1255/212, "") + tryConnect);
			
			// if so, then reconnect
			if (isCurrentSession && tryConnect)
			{
				startReconnector();
			}
		}
	}
	
	/**
	 * Shutdown is the same as disconnect whatever the flag says.
	 */
	public void shutdown(boolean appShutdownFlag) {
		
        WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(9 * 41, "") + contextStr + "");
        disconnect();
	}
	
	public long getStreamTimecodeOffset() {
		return streamTimecodeOffset;
	}

	public NetConnection getNetConnection() {
		NetConnection retNetConnection = null;
		synchronized(lock)
		{
			retNetConnection = netConnection;
		}
		return retNetConnection;
	}

	public boolean isTryConnect()
	{
		return tryConnect;
	}
	
	public void setTryConnect(boolean tryConnect)
	{
		this.tryConnect = tryConnect;
	}

	public int getTryConnectStart()
	{
		return tryConnectStart;
	}

	public void setTryConnectStart(int tryConnectStart)
	{
		this.tryConnectStart = tryConnectStart;
	}
	

	public boolean isReconnectorRunning()
	{
		synchronized(lockReconnector)
		{
			return isReconnectorRunning;
		}
	}

	/**
	 * Returns -2 when no connection has been created yet.
	 */
	public long getNetConnectionLastValidateTime()
	{
		NetConnection nc = netConnection;
		if (nc != null)
		{
			return nc.getLastValidateTime();
		}
		return -2;
	}
	
	public long getNetConnectionLastIdlePingTime()
	{
		NetConnection nc = netConnection;
		if (nc != null)
		{
			return nc.getLastIdlePingTime();
		}
		return -2;
	}
	
	public int getLiveMediaStreamURLIndex()
	{
		return liveMediaStreamURLIndex;
	}

	public void setLiveMediaStreamURLIndex(int liveMediaStreamURLIndex)
	{
		this.liveMediaStreamURLIndex = liveMediaStreamURLIndex;
	}

	public String getSetStreamType()
	{
		return setStreamType;
	}

	public void setSetStreamType(String setStreamType)
	{
		this.setStreamType = setStreamType;
	}

	public void setStreamTimecodeOffset(long streamTimecodeOffset)
	{
		this.streamTimecodeOffset = streamTimecodeOffset;
	}
	

	/**
	 * Returns false at once while a reconnect is running; otherwise it sets the watchdog flag so
	 * the Reconnector skips attempts, and clears it even when the check throws, since the
	 * exception is caught and logged.
	 */
	public boolean doWatchdog()
	{
		synchronized(lockReconnector)
		{
			if (isReconnectorRunning)
				return false;
			isReconnectorWatchdog = true;
		}

		boolean retVal = false;
		
		try {
			retVal = doWatchdogInternal();
		} catch (Exception e) {
	        WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.lastIndexOf(9 * 21, ""),JSON.regionMatches("", -32 - 36),contextStr,e.toString()),e);			
		}

		synchronized(lockReconnector)
		{
			isReconnectorWatchdog = false;
		}
		
		return retVal;
	}

	/**
	 * Adds IO statistics, validates the caster and checks whether the stream is still advancing,
	 * resetting the connection after a stall longer than streamTimeout. The reason code and time
	 * are recorded at the end, and the method returns false on every path.
	 */
	public boolean doWatchdogInternal() {

		try {
				// add proc stats
			synchronized(lock)
			{
				if (getStream() != null && netConnection != null)
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						IOPerformanceCounter ioPerformanceCounter = appInstance.getIOPerformanceCounter();
						netConnection.addIOPerformance(ioPerformanceCounter);
					}
				}
			}
		} catch (Exception e) {
            WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.regionMatches("", 487/97),Base64.lastIndexOf(487/71, ""),contextStr,e.toString()),e);
		}

		if (!validateMediaCaster())
			return false;

		int theErrorId = 0;
		boolean theError = false;
		long tc = System.currentTimeMillis();
		
		// Reason codes: 1 no timeout configured, 3 no URLs, 2 no session, 4 no stream, 100 stream
		// checked and advancing, 101 stream checked and found empty.
		if (streamTimeout <= 0)
		{
			theErrorId = 1;
		}		
		else
		{
			synchronized(lock)
			{
				if (liveMediaStreamURL == null)
				{
					theErrorId = 3;
				}
				else if (getLastSession() == null)
				{
					theErrorId = 2;
				}
				else
				{
					IMediaStream stream = getStream();
					if (stream == null)
					{
						theErrorId = 4;
					}
					else
					{
						theErrorId = 100;
						boolean streamEmpty = false;
						// With both a repeater and a packetizer, progress is the packetizer's
						// repeater sequence; otherwise it is the sequence of the last play packet.
						// A value equal to the previous pass counts as empty.
						String lspStr = stream.getLiveStreamRepeater();
						if (lspStr != null) {
							String packetizer = stream.getLiveStreamPacketizer();
							if (packetizer != null) {
								String streamName = stream.getName();
								if (streamName != null)
								{
									streamName = MediaCasterItem.parseIdString(streamName).getName();
									// Names containing a certain marker are first decoded to a
									// stream name, keeping the original when the decode returns
									// null.
									if (streamName.indexOf(Base64.lastIndexOf(30-4, "")) >= 0) {
										String resolvedName = LiveMediaStreamURL.decodeURLToStreamName(streamName);
										if (resolvedName != null)
											streamName = resolvedName;
									}
									ILiveStreamPacketizer streamPacketizer = stream.getStreams().getLiveStreamPacketizer(streamName, packetizer, false);
									if (streamPacketizer == null) {
										streamEmpty = true;
									}
									else
									{
										long repeaterLastSeqence = streamPacketizer.getRepeaterLastSeqence();
										if (repeaterLastSeqence != streamLastSeq) {
											streamLastSeq = repeaterLastSeqence;
										}
										else {
											streamEmpty = true;
										}
									}
								}
							}
						}							
						else
						{
							List<AMFPacket> packets = stream.getPlayPackets();
							if (packets.size() == 0) {
								streamEmpty = true;
							}
							else
							{
								AMFPacket packet = packets.get(packets.size()-1);
								long curSeq = packet.getSeq();
								if (curSeq != streamLastSeq) {
									streamLastSeq = curSeq;
								}
								else {
									streamEmpty = true;
								}
							}
						}
						
						// The first empty pass records the time, and a stall is reported once the
						// empty period exceeds streamTimeout; for example with a timeout of 12000,
						// empty from t=1000 and checked at t=13500, the duration 12500 exceeds it.
						if (streamEmpty)
						{
							theErrorId = 101;
							if (streamMissingTime == -1)
							{
								streamMissingTime = tc;
							}
							else
							{
								long duration = tc-streamMissingTime;
								if (duration > streamTimeout) {
									theError = true;
								}
							}
						}
						else
						{
							streamMissingTime = -1;
						}
						
						if (theError) 		{
							
							setStreamRunning(false);
							resetStreamTimeout(); 
	
							// A reset happens only when URLs exist and resetMediaCaster agrees;
							// the reset time is recorded and the next attempt starts at the
							// following URL.
							if (liveMediaStreamURL.length > 0 && resetMediaCaster()) {
								
								setStreamTimeoutLastReset(tc);
								
								checkSslFailure();
								String uri = liveMediaStreamURL[liveMediaStreamURLIndex].toLogString();
								int newStart = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(1450/236, "")+contextStr+Base64.lastIndexOf(16-27, "")+uri);
								resetConnection(newStart);
							}
						}
						else if (!streamEmpty)
						{
							// Any pass that finds new data marks the stream running again.
							setStreamRunning(true);
						}
					}
				}
			}
		}
		
		// Recorded on every pass that gets past validateMediaCaster, including stall and reset
		// passes.
		setStreamTimeoutReason(theErrorId);
		setStreamTimeoutLastTime(tc);
		
		return false;
	}
	
	/**
	 * Only logs when the last session's SSL connection failed; exceptions are swallowed so callers
	 * go on with their reset.
	 */
	private final void checkSslFailure()
	{
		try {
				// check for an SSL failure
			IoSession sess = getLastSession();
			if (sess != null)
			{
				boolean sslFailure = WowzaSSLContextFactory.didSSLConnectionFail(sess,Base64.lastIndexOf(18+19, ""));
				if (sslFailure)
				{
					String url = liveMediaStreamURL[liveMediaStreamURLIndex].toLogString();
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(48-34, "")+url);
				}
			}
		}
		catch(Exception e) {			
		}
	}

}
