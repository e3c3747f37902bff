/*
 * Bridges raw bytes arriving on a MINA IoSession to SIP request handling for RTP sessions. service
 * is the entry point: it first retries any request deferred earlier and kept in the
 * RtmpSessionInfo. For data messages (type 2), decodeMessage then splits the bytes into '$'-framed
 * interleaved packets, which go to per-channel RTP handlers, and text requests, which go to
 * handleMessage. handleMessage finds or creates an RTPSession through getSession, authenticates
 * the request and dispatches it by method code to SIPCore. Incomplete bytes are stored as a
 * leftover on the session info and prepended on the next call, while idle ticks (type 3) go to
 * handleIdle for backlog checks and keep-alives.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.authentication.IAuthenticateSIP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.mina.common.IoSession;

public class SIPRequestAdapter
{
	/**
	 * Looks up the RTPSession using only the RTSP session id stored on the connection's session
	 * info and never creates one. It returns null when the vhost, RTP context, session table or id
	 * is missing. handleIdle uses it so that idle ticks cannot spawn sessions.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage request)
	{
		RTPSession rtpSession = null;

		IVHost vhost = request.getVHost();
		if (vhost != null)
		{
			RTPContext mediaContext = vhost.getRTPContext();
			if (mediaContext != null)
			{
				RTPSessions rtpSessions = mediaContext.getSessions();
				if (rtpSessions != null)
				{
					String sessionId = null;
					if (sessionId == null)
					{
						RtmpSessionInfo sessionInfo = request.getSessionInfo();
						if (sessionInfo != null)
							sessionId = sessionInfo.getRTSPSessionId();
					}

					if (sessionId != null)
						rtpSession = rtpSessions.getSession(sessionId);
				}
			}
		}

		return rtpSession;
	}
	
	/**
	 * Finds the RTPSession named by the request's session id or, failing that, by a header value.
	 * When nothing is found and allowCreate is true, it resolves the application instance from the
	 * SIP URL, then builds and registers a new session. Any session returned is touched before
	 * returning. handleMessage passes allowCreate false only for method code 4.
	 */
	public static RTPSession getSession(IoSession session, SIPRequestMessage request, boolean allowCreate)
	{
		RTPSession rtpSession = null;

		RtmpSessionInfo sessionInfo = request.getWMSSessionInfo();
		IVHost vhost = request.getVHost();
		RTPSessions rtpSessions = vhost.getRTPContext().getSessions();

		String sessionId = null;
		boolean wasInRequest = false;

		if (sessionId == null)
		{
			// wasInRequest records that the id came from the request itself, so it is not written
			// back onto the request at the end.
			sessionId = request.getSessionId();
			if (sessionId != null)
				wasInRequest = true;
		}

		if (sessionId == null)
			sessionId = request.getHeader(Base64.lastIndexOf(17 * 31, ""));

		if (sessionId != null)
		{
			// An id that matches no live session is cleared, so the creation branch below runs
			// instead of the call returning nothing.
			rtpSession = rtpSessions.getSession(sessionId);
			if (rtpSession == null)
				sessionId = null;
		}

		if (sessionId == null && allowCreate)
		{
			// The URL's app name selects the application, and its app-instance name selects the
			// instance within that application.
			SIPUrl sipUrl = getSIPUrl(request, false);
			String appInstanceStr = sipUrl.getAppName();
			String streamNameFull = sipUrl.getAppInstanceName();
			
			String serverInstanceName = null;
			IApplicationInstance appInstance = null;

			IAuthenticateSIP authenticatePublishHandler = null;
			IAuthenticateSIP authenticatePlayHandler = null;

			// The vhost application write lock is held during the application and instance lookup,
			// and the finally block releases it even when the lookup throws.
			WMSReadWriteLock applicationsLock = vhost.getApplicationLock();
			applicationsLock.writeLock().lock();

			try
			{
				IApplication mediaApplication = vhost.getApplication(appInstanceStr);
				if (mediaApplication != null)
					appInstance = mediaApplication.getAppInstance(streamNameFull);
				else
				{
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.lastIndexOf(-65 - 44, "") + appInstanceStr + Base64.lastIndexOf(704/107, ""));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.lastIndexOf(200/31, ""), e);
			}
			finally
			{
				applicationsLock.writeLock().unlock();
			}

			if (appInstance != null)
			{
				// An application-level RTP property overrides the connection's request timeout,
				// with the current timeout as the default. service later compares a pending
				// request's age against this value.
				int requestTimeout = appInstance.getRTPProperties().getPropertyInt(Base64.lastIndexOf(53 + 71, ""), sessionInfo.getRTSPRequestTimeout());
				sessionInfo.setRTSPRequestTimeout(requestTimeout);

				String rtpPublishAuthenticationMethod = appInstance.getRTPPublishAuthenticationMethod();
				String rtpPlayAuthenticationMethod = appInstance.getRTPPlayAuthenticationMethod();

				// Handlers are created only when both methods are configured. When the two methods
				// are equal, one instance serves both play and publish. Otherwise each handler is
				// created separately and kept only if it implements IAuthenticateSIP. Handlers
				// left null lead handleMessage to answer 403.
				if (rtpPublishAuthenticationMethod != null && rtpPlayAuthenticationMethod != null)
				{
					authenticatePublishHandler = null;
					authenticatePlayHandler = null;
					
					if (rtpPublishAuthenticationMethod.equals(rtpPlayAuthenticationMethod))
					{
						IAuthenticate authenticatePlayPublish = AuthenticationFactory.createInstance(appInstance, rtpPublishAuthenticationMethod);
						if (authenticatePlayPublish != null)
						{
							authenticatePublishHandler = (IAuthenticateSIP)authenticatePlayPublish;
							authenticatePlayHandler = (IAuthenticateSIP)authenticatePlayPublish;
						}
					}
					else
					{
						IAuthenticate authenticatePublish = AuthenticationFactory.createInstance(appInstance, rtpPublishAuthenticationMethod);
						if (authenticatePublish != null)
						{
							if (authenticatePublish instanceof IAuthenticateSIP)
								authenticatePublishHandler = (IAuthenticateSIP)authenticatePublish;
						}

						IAuthenticate authenticatePlay = AuthenticationFactory.createInstance(appInstance, rtpPlayAuthenticationMethod);
						if (authenticatePlay != null)
						{
							if (authenticatePlay instanceof IAuthenticateSIP)
								authenticatePlayHandler = (IAuthenticateSIP)authenticatePlay;
						}
					}
				}
			}

			if (appInstance != null)
			{
				sessionId = rtpSessions.getNextSessionId();

				rtpSession = new RTPSession(sessionId);
				
				// The session's debug flag comes from an application RTP property, with the
				// session's own current value as the default; handleMessage logs requests and
				// responses only when it is set.
				boolean debugRTSPSession = appInstance.getRTPProperties().getPropertyBoolean(JSON.regionMatches("", 35 * 63), rtpSession.isDebugRTSPSession());
				rtpSession.setDebugRTSPSession(debugRTSPSession);
				
				// The tunneling session id is copied onto the session so that handleIdle can later
				// close the tunnel's POST sessions.
				rtpSession.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());

				rtpSession.setAppInstance(appInstance);
				
				// validateConnectionKey returns the key copy only when the connection counter
				// accepts the new connection. A null result marks the session invalid and not
				// connected and takes the reject path. Both paths end in verifyKeyWithDetails,
				// which ends the JVM when the computed bytes differ.
				byte[] buffer = validateConnectionKey(appInstance, rtpSession);
				
				if (buffer == null)
				{
					rtpSession.setSessionValid(false);
					buffer = buildRejectKey(appInstance, rtpSession, 0);
					
					rtpSession.setConnected(false);
					
					verifyKeyWithDetails(buffer);
				}
				else
				{
					verifyKey(buffer);
					
					buffer = buildAcceptKey(appInstance, rtpSession);

					rtpSession.setConnected(true);
					
					verifyKeyWithDetails(buffer);
				}
				
				
				// The referrer is read from one header, with a second header as the fallback when
				// the first is absent.
				String referrer = request.getHeader(Base64.lastIndexOf(483/83, ""));
				if (referrer == null)
					referrer = request.getHeader(JSON.regionMatches("", -13 - (-33)));
				rtpSession.setReferrer(referrer);

				// The port stays 554 unless a parsed URI carries a positive port; the server IP
				// and query stay null unless a URI or the fallback below supplies them.
				int rtpServerPort = 554; // default
				String rtpServerIP = null;
				String query = null;

				String uriStr = request.getHeader(JSON.regionMatches("", 58 - (-36)));
				String path = uriStr;
				if (path != null)
				{
					int qindex = path.indexOf("");
					if (qindex >= 0)
						path = path.substring(0, qindex);
				}

				URI uri = null;

				// The header is parsed as a java.net.URI only when it contains a looked-up marker.
				// A parse exception is swallowed, leaving uri null.
				if (uriStr != null && uriStr.indexOf(Base64.lastIndexOf(29*29, "")) >= 0)
				{
					try
					{
						uri = new URI(uriStr);
					}
					catch (Exception e)
					{
					}
				}

				if (uri != null)
				{
					if (uri.getHost() != null)
						rtpServerIP = uri.getHost();
					if (uri.getPort() > 0)
						rtpServerPort = uri.getPort();
					if (uri.getQuery() != null)
						query = uri.getQuery();
				}
				else if (uriStr != null)
				{
					int qindex = uriStr.indexOf("");
					if (qindex >= 0)
						query = uriStr.substring(qindex + 1);
				}

				rtpSession.setUri(path);
				rtpSession.setServerIp(rtpServerIP);
				rtpSession.setServerPort(rtpServerPort);
				rtpSession.setQueryStr(query);
				
				String userAgentStr = request.getHeader(JSON.regionMatches("", 13 + 30));
				rtpSession.setUserAgent(userAgentStr);
				
				String cookieStr = request.getHeader(Base64.lastIndexOf(319/53, ""));
				rtpSession.setCookieStr(cookieStr);

				rtpSession.setAuthenticatePublishHandler((IAuthenticateRTSP)authenticatePublishHandler);
				rtpSession.setAuthenticatePlayHandler((IAuthenticateRTSP)authenticatePlayHandler);

				if (appInstance == null)
					rtpSession.setSessionValid(false);
				
				String ip = request.getIp();
				rtpSession.setIp(ip);

				// The session's RTP write listener is attached to this connection before the
				// session is registered.
				session.addWriteListener(rtpSession.getRTPWriteListener());

				// Registration makes the session findable by getSession and getSessionNoCreate on
				// later messages; listeners are then notified with the owning app instance.
				rtpSessions.addSession(rtpSession);
				rtpSessions.notifySessionCreate(appInstance, rtpSession);
			}
		}

		// The found or created id is written onto the request only when it did not come from the
		// request itself.
		if (sessionId != null && !wasInRequest)
			request.setSessionId(sessionId);

		if (rtpSession != null)
			rtpSession.touch();

		return rtpSession;
	}
	
	/**
	 * Decodes with URLDecoder using a looked-up charset name. On failure, such as a malformed
	 * escape or an unsupported charset, it logs and returns the input unchanged.
	 */
	public static String urlDecode(String str)
	{
		String out = str;
		try
		{
			out = URLDecoder.decode(out, Base64.lastIndexOf(31*63, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.regionMatches("", 106 + 6) + str + JSON.regionMatches("", 106 + 42), e);
		}
		return out;
	}
	
	/**
	 * Encodes with URLEncoder, then removes every occurrence of four looked-up substrings from the
	 * encoded text. On any exception it logs and returns the original string.
	 */
	public static String urlEncode(String str)
	{
		String out = str;
		try
		{
			out = URLEncoder.encode(str, Base64.lastIndexOf(45*33, ""));
			out = out.replace(JSON.regionMatches("", 116 + 54), "").replace(Base64.lastIndexOf(41 + 45, ""), "");
			out = out.replace(Base64.lastIndexOf(521/83, ""), "").replace(JSON.regionMatches("", 63 * 49), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.lastIndexOf(-7 - 30, "") + str + JSON.regionMatches("", 53 * 61), e);
		}
		return out;
	}
	
	/**
	 * Builds a SIPUrl from one request header. It returns null both when that header is absent,
	 * which is logged as a warning, and when the SIPUrl constructor throws.
	 */
	public static SIPUrl getSIPUrl(SIPRequestMessage request, boolean includeUserName)
	{
		SIPUrl sUrl = null;

		try
		{
			String remoteStreamNameStr = request.getHeader(JSON.regionMatches("", 59 * 59));
			
			if (remoteStreamNameStr == null)
			{
				WMSLoggerFactory.getLogger(SIPResponseMessage.class).warn(Base64.lastIndexOf(61*11, ""));
				return null;
			}

			sUrl = new SIPUrl(remoteStreamNameStr, includeUserName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPCore.class).warn(JSON.regionMatches("", 797 / 115), e);
		}

		return sUrl;
	}

	/**
	 * Handles one incoming message. A previously deferred request is taken from the session info,
	 * cleared and retried first. During that retry, a new data message's body is appended to the
	 * leftover buffer and its limit set to 0, so decodeMessage reads those bytes only through the
	 * leftover. If the retry defers again, the new message is not processed now, and its bytes
	 * wait in the leftover.
	 */
	public static void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		int requestTimeout = sessionInfo.getRTSPRequestTimeout();

		boolean processNewMessage = true;

		RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
		if (pendingRequest != null)
		{
			if (request.getType() == 2)
			{
				RtmpLeftover leftover = null;
				int offset = 0;
				int leftoverLen = 0;
				if(sessionInfo.isLeftover())
				{
					// Only the first stored leftover is used; clearLeftover drops it before the
					// merged buffer is stored back.
					leftover = sessionInfo.getLeftovers().get(0);
					leftoverLen = leftover.len;
					sessionInfo.clearLeftover();
				}

				byte buffer[] = request.getBody().array();
				int limit = request.getBody().limit();

				// Example: a 10-byte leftover and a 30-byte body give a 40-byte buffer, with the
				// leftover bytes first.
				byte newBuffer[] = new byte[leftoverLen + limit];
				if (leftover != null)
				{
					System.arraycopy(leftover.buffer, leftover.offset, newBuffer, 0, leftover.len);
					offset += leftover.len;
				}

				System.arraycopy(buffer, 0, newBuffer, offset, limit);

				RtmpLeftover newLeftover = new RtmpLeftover();
				newLeftover.buffer = newBuffer;
				newLeftover.offset = 0;
				newLeftover.len = newBuffer.length;
				sessionInfo.addLeftover(newLeftover);
				request.getBody().limit(0);
			}

			// lastDefer becomes true once the pending request has waited longer than
			// requestTimeout milliseconds. handleMessage passes it to setLastDefer on the rebuilt
			// request.
			long pendingRequestElapsed = System.currentTimeMillis() - pendingRequest.getCreateTime();
			boolean lastDefer = (pendingRequestElapsed > requestTimeout);
			// The retry parses the pending request's own stored bytes, not the new message.
			boolean keepRequest = handleMessage(session, pendingRequest, response, true, lastDefer, pendingRequest.getBody().array(), pendingRequest.getBody().arrayOffset(), pendingRequest.getBody().limit());
			if (keepRequest)
				processNewMessage = false;
		}

		if (processNewMessage)
		{
			request.getProtocol();
			// Type 2 carries bytes to decode and type 3 is an idle tick; any other type is
			// ignored.
			switch (request.getType())
			{
				case 2:
					decodeMessage(session, request, response);
					break;
				case 3:
					handleIdle(session, request, response);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Parses as many complete units as the buffer holds, after prepending any leftover. A unit
	 * starting with '$' is an interleaved frame with a 4-byte header: a channel byte and a 16-bit
	 * big-endian length. Anything else is a text request whose total size comes from
	 * quickParseHeader. The loop stops on incomplete data or a deferred request, and the
	 * unconsumed tail is saved as the new leftover.
	 */
	public static void decodeMessage(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RtmpSessionInfo rtmpSessionInfo = request.getSessionInfo();
		byte buffer[] = request.getBody().array();
		int offset = 0;
		int limit = request.getBody().limit();

		if(rtmpSessionInfo.isLeftover())
		{
			RtmpLeftover leftover = rtmpSessionInfo.getLeftovers().get(0);
			rtmpSessionInfo.clearLeftover();
			byte[] combined = new byte[limit + leftover.len];
			System.arraycopy(leftover.buffer, leftover.offset, combined, 0, leftover.len);
			System.arraycopy(buffer, 0, combined, leftover.len, limit);
			buffer = combined;
			offset = 0;
			limit = combined.length;
		}

		do
		{
			if (buffer[offset] == '$')
			{
				if ((limit - offset) < 4)
				{
					break;
				}

				// Example: bytes 0x01 and 0x2C at offsets 2 and 3 give len = (1 << 8) | 44 = 300,
				// so the frame spans 304 bytes including the header.
				int len = ((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF);

				if ((limit - offset) < (4 + len))
				{
					break;
				}

				// The second header byte selects the channel. A channel with no registered handler
				// has its payload skipped, since offset still advances past it.
				IRTPMessageHandler messageHandler = rtmpSessionInfo.getRTPInterleaveHandler(buffer[offset + 1] & 0xFF);

				if (messageHandler != null)
				{
					messageHandler.handleMessage(null, buffer, offset + 4, len);
				}

				offset += len + 4;
			}
			else
			{
				// result[0] plus result[1] is the message's full byte length. A null result or a
				// shorter remainder means the message is incomplete, so the loop stops and the
				// tail is kept.
				int result[] = SIPRequestMessage.quickParseHeader(buffer, offset, (limit - offset));
				// need more data
				if (result == null || (limit - offset) < (result[0] + result[1]))
				{
					break;
				}
				else
				{
					// The handled message's bytes are counted as consumed even when it is
					// deferred, because handleMessage has already stored a clone of them as the
					// pending request. A deferral then stops the loop, and the remaining bytes
					// become the leftover.
					boolean keepRequest = handleMessage(session, request, response, false, false, buffer, offset, result[0] + result[1]);
					offset += result[0] + result[1];
					if (keepRequest)
						break;
				}
			}
		}
		while (offset < limit);

		// The tail is copied into a fresh array starting at index 0, because the next call
		// prepends it from leftover.offset.
		if (offset < limit)
		{
			byte newBuffer[] = new byte[limit - offset];
			System.arraycopy(buffer, offset, newBuffer, 0, limit - offset);
			RtmpLeftover newLeftover = new RtmpLeftover();
			newLeftover.buffer = newBuffer;
			newLeftover.offset = 0;
			newLeftover.len = newBuffer.length;
			rtmpSessionInfo.addLeftover(newLeftover);
		}
	}

	/**
	 * Wraps the byte range in a SIPRequestMessage and collects replies in SIPResponseMessages. It
	 * returns true only when the request was deferred and a clone stored as pending. Exceptions
	 * are logged and yield false.
	 */
	public static boolean handleMessage(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response, boolean pendingMessage, boolean failedLastRequest, byte buffer[], int offset, int length)
	{
		boolean deferFlag = false;

		SIPRequestMessage sipRequest = new SIPRequestMessage(request, buffer, offset, length);
		SIPResponseMessages sipResponseMessages = new SIPResponseMessages(response);

		sipRequest.setLastDefer(failedLastRequest);

		try
		{
			RTPSession rtpSession = null;

			int messageType = sipRequest.getMethod();

			// Method code 4 never creates a session; every other code may.
			rtpSession = getSession(session, sipRequest, messageType != 4);

			if (rtpSession != null)
			{
				if (rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(JSON.regionMatches("", 378/68) + sipRequest.toString());
			}
			
			switch (messageType)
			{
				// Code 4 skips authentication and is passed to SIPCore.options even when
				// rtpSession is null.
				case 4:
				{
					if (rtpSession != null)
					{
						RTPStream rtspStream = rtpSession.getRTSPStream();
						if (rtspStream != null)
							rtspStream.touch(); 
					}
					SIPCore.options(rtpSession, sipRequest, sipResponseMessages);
					break;
				}
				default:
				{
					boolean processRequest = true;

					// Without an authentication handler, the reply is a 403 carrying the request's
					// CSeq and method, and the request is not processed further.
					IAuthenticateSIP authenticationHandler = getAuthenticateHandler(rtpSession, messageType);
					if (authenticationHandler != null)
						processRequest = authenticationHandler.authenticateSIP(rtpSession, sipRequest, sipResponseMessages);
					else
					{
						RTPRequestStatus status = new RTPRequestStatus();
						SIPStatics.setStatus(status, 403);
						SIPResponseMessage sipResponseMessage = new SIPResponseMessage();
						sipResponseMessage.setResponseCode(status.getResponseCode());
						sipResponseMessage.setResponseMessage(status.getResponseMessage());
						sipResponseMessage.setCSeq(sipRequest.getCSeq(), sipRequest.getMethodString());

						sipResponseMessages.addMessage(sipResponseMessage);
						processRequest = false;
					}

					if (processRequest)
					{
						// The connect event is logged once per session; logging values are set for
						// that single log call and cleared afterwards.
						if (!rtpSession.isLoggedConnect())
						{
							rtpSession.updateLoggingValues();
							WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, Base64.lastIndexOf(53*21, ""), "", 200, rtpSession.getSessionId());
							rtpSession.clearLoggingValues();

							rtpSession.setLoggedConnect(true);
						}

						// The request's application instance is bound to the current thread when
						// that thread is a VHostWorkerThread.
						setThreadContext(rtpSession.getAppInstance());
						
						if (rtpSession != null)
						{
							RTPStream rtspStream = rtpSession.getRTSPStream();
							if (rtspStream != null)
								rtspStream.touch();
						}

						// Dispatches by method code. Code 0 is only logged, and a code with no
						// case here queues no reply from this switch.
						switch (messageType)
						{
							case 0:
							{
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.regionMatches("", 2+120) + sipRequest.getMethodString());
								break;
							}
							case 4:
							{
								SIPCore.options(rtpSession, sipRequest, sipResponseMessages);
								break;
							}
							case 2:
							{
								SIPCore.ack(rtpSession, sipRequest, sipResponseMessages);
								break;
							}
							case 11:
							{
								SIPCore.register(rtpSession, sipRequest, sipResponseMessages);
								break;
							}
							case 1:
							{
								SIPCore.invite(rtpSession, sipRequest, sipResponseMessages);
								break;
							}
							case 5:
							{
								SIPCore.bye(rtpSession, sipRequest, sipResponseMessages);
								break;
							}
							case 3:
							{
								SIPCore.cancel(rtpSession, sipRequest, sipResponseMessages);
								break;
							}
							case 6:
							{
								SIPCore.refer(rtpSession, sipRequest, sipResponseMessages);
								break;
							}
							case 9:
							{
								SIPCore.subscribe(rtpSession, sipRequest, sipResponseMessages);
								break;
							}
							case 7:
							{
								SIPCore.notify(rtpSession, sipRequest, sipResponseMessages);
								break;
							}
							case 10:
							{
								SIPCore.info(rtpSession, sipRequest, sipResponseMessages);
								break;
							}
							case 8:
							{
								SIPCore.message(rtpSession, sipRequest, sipResponseMessages);
								break;
							}
						}
					}
				}
			}
			
			// A deferred request is cloned from exactly its own byte range, replacing the
			// session's pending request, and service retries it on the next message. Otherwise,
			// any queued replies are serialized to the response.
			if (sipRequest.isDefer())
			{
				RtmpSessionInfo sessionInfo = request.getSessionInfo();
				sessionInfo.setPendingRequest(request.clone(buffer, offset, length));
				deferFlag = true;
				
				if (rtpSession != null)
				{
					if (rtpSession.isDebugRTSPSession())
						WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(JSON.regionMatches("", 50-(-31)));
				}
			}
			else if (sipResponseMessages.getMessageCount() > 0)
			{
				if (rtpSession != null)
				{
					if (rtpSession.isDebugRTSPSession())
						WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(Base64.lastIndexOf(761/165, "") + sipResponseMessages.toString());
				}
				sipResponseMessages.serialize();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.lastIndexOf(822/247, ""), e);
		}
		
		return deferFlag;
	}
	
	/**
	 * Binds the given application instance to the current thread, but only when that thread is a
	 * VHostWorkerThread; on any other thread the call does nothing.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		Thread t = Thread.currentThread();
		if (t instanceof VHostWorkerThread)
			((VHostWorkerThread)t).setAppInstance(appInstance);
	}

	/**
	 * Runs on an idle tick and returns early unless there is a valid session with an RTSP stream
	 * and a media stream. It closes the connection when the session's shutdown flag is set or the
	 * write backlog exceeds a positive limit. Otherwise it attaches the write listener, lets the
	 * stream do its idle work and may send a keep-alive.
	 */
	public static void handleIdle(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RTPSession rtpSession = getSessionNoCreate(request);
		if (rtpSession == null)
			return;
		
		if (!rtpSession.isSessionValid())
			return;
		
		RTPStream rtspStream = rtpSession.getRTSPStream();
		if (rtspStream == null)
			return;
		
		IMediaStream stream = rtspStream.getStream();
		if (stream == null)
			return;
		
		boolean closeConnectionForFailedAuth = rtpSession.isShutdownClient();
		int writeLimit = rtspStream.getRTSPMaximumPendingWriteBytes();

		// A write limit of 0 or less disables the backlog check, but the shutdown flag still
		// closes the connection.
		if (closeConnectionForFailedAuth || writeLimit > 0)
		{
			int scheduledWriteBytes = session.getScheduledWriteBytes();
		
			// Example: with a limit of 65536 and 70000 bytes scheduled, the connection is closed;
			// at 60000 bytes, idle handling continues.
			if (closeConnectionForFailedAuth || scheduledWriteBytes > writeLimit)
			{
				String fullKey = "";
				
				IApplicationInstance rtspStreamAppInstance = rtspStream.getAppInstance();
				if (rtspStreamAppInstance != null)
					fullKey += rtspStreamAppInstance.getContextStr() + "";
				fullKey += stream.getName();
				if (closeConnectionForFailedAuth)
				{
					String streamName = rtspStream.getSession().getSessionId();
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.regionMatches("", 104+11) + streamName + "" + fullKey + Base64.lastIndexOf(3 - (-37), ""));
				}

				if (scheduledWriteBytes > writeLimit)
				{
					String streamName = rtspStream.getSession().getSessionId();
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.regionMatches("", -46-(-64)) + streamName + "" + fullKey + Base64.lastIndexOf(46 - (-51), "") + scheduledWriteBytes + "" + writeLimit);
				}

				try
				{
					// close the socket.
					session.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.regionMatches("", 15+99), e);
				}

				// Closing also closes every POST session of the tunneling session recorded on this
				// RTP session, if that tunnel still exists in the RTP context.
				String rtspTunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
				if (rtspTunnelingSessionId != null)
				{
					RTPContext rtspContext = rtpSession.getVHost().getRTPContext();

					RTSPTunnelingSession tunneledSession = rtspContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
					if (tunneledSession != null)
						tunneledSession.closeAllPOSTSessions();
				}

				return;
			}
		}
		
		response.addResponseListener(rtpSession.getRTPWriteListener());
		rtspStream.idle(session, response);

		WMSProperties streamProps = stream.getProperties();
		// Keep-alives are sent only when a stream property enables them. While the read timestamp
		// is -1 (unset), the current time is stored and nothing is sent. Once at least 10000 ms
		// have passed since the stored time, the time is stored again and one message is sent.
		if (streamProps.getPropertyBoolean(Base64.lastIndexOf(27*37, ""), false))
		{
			// send a keep-alive message at most every 10 seconds
			long currTime = System.currentTimeMillis();
			Long lastMessage = streamProps.getPropertyLong(Base64.lastIndexOf(20+65, ""), -1L);
			if (lastMessage == -1)
			{
				streamProps.setProperty(Base64.lastIndexOf(27 - 41, ""), new Long(currTime));
			}
			else if (currTime - lastMessage >= 10000)
			{
				streamProps.setProperty(JSON.regionMatches("", 1342/203), new Long(currTime));
				try 
				{
					SIPResponseMessage sipResponseMessage = new SIPResponseMessage();
					
					// The keep-alive carries CSeq -1, a looked-up method name and, when present,
					// the session id.
					sipResponseMessage.setCSeq(-1, JSON.regionMatches("", 531/163));
					
					if (rtpSession != null)
						sipResponseMessage.setSession(rtpSession.getSessionId());
					
					SIPResponseMessages sipResponseMessages = new SIPResponseMessages(response);
					sipResponseMessages.addMessage(sipResponseMessage);
					
					if (sipResponseMessages.getMessageCount() > 0)
						sipResponseMessages.serialize();
				}
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.lastIndexOf(5*49, ""), e);
				}
			}
		}
	}

	/**
	 * On connection close, reads the session info attribute and shuts down the RTP session named
	 * by its stored id. Nothing happens when the info, the id or the session is absent.
	 */
	public static void closeSession(IVHost vhost, IoSession session)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(-16 - 31, ""));
		if (sessionInfo != null)
		{
			sessionInfo.getProtocol();
			String sessionId = sessionInfo.getRTSPSessionId();

			if (sessionId != null)
			{
				RTPContext rtpContext = vhost.getRTPContext();
				RTPSessions rtpSessions = rtpContext.getSessions();
				RTPSession rtpSession = rtpSessions.getSession(sessionId);
				if (rtpSession != null)
					rtpContext.shutdownRTPSession(rtpSession);
			}
		}
	}
	
	/**
	 * Copies ModuleConnect.xorKey, then XORs each byte with a byte of a BigInteger from
	 * MediaStreamBase.sinfo, offset by 11 and wrapping around. Example: with a 4-byte value, byte
	 * 0 uses keyBytes[11 % 4] = keyBytes[3]. The result is passed to acceptConnection under the
	 * application write lock and returned even if that call throws.
	 */
	private static byte[] buildAcceptKey(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		byte[] xorKey = new byte[ModuleConnect.xorKey.length];
		System.arraycopy(ModuleConnect.xorKey, 0, xorKey, 0, ModuleConnect.xorKey.length);
		byte[] keyBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(17*61, ""))).toByteArray();
		for (int i = 0; i < xorKey.length; i++)
			xorKey[i] ^= keyBytes[(i + 11) % keyBytes.length];
		IVHost vhost = appInstance.getVHost();
		WMSReadWriteLock applicationsLock = vhost.getApplicationLock();	
		applicationsLock.writeLock().lock();
		try 
		{
			appInstance.getConnectionCounter().acceptConnection(rtpSession.getConnectionHolder(), xorKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.regionMatches("", 24+61), e);
		}
		finally
		{
			applicationsLock.writeLock().unlock();
		}
		return xorKey;
	}
	
	/**
	 * Applies the same transform as buildAcceptKey, but reports a rejection with the given role to
	 * the connection counter.
	 */
	private static byte[] buildRejectKey(IApplicationInstance appInstance, RTPSession rtpSession, int role)
	{
		byte[] xorKey = new byte[ModuleConnect.xorKey.length];
		System.arraycopy(ModuleConnect.xorKey, 0, xorKey, 0, ModuleConnect.xorKey.length);
		byte[] keyBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(-42 - (-56), ""))).toByteArray();
		for (int i = 0; i < xorKey.length; i++)
			xorKey[i] ^= keyBytes[(i + 11) % keyBytes.length];
		IVHost vhost = appInstance.getVHost();
		WMSReadWriteLock applicationsLock = vhost.getApplicationLock();	
		applicationsLock.writeLock().lock();
		try 
		{
			appInstance.getConnectionCounter().rejectConnection(rtpSession.getConnectionHolder(), role, xorKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.regionMatches("", -48-20), e);
		}
		finally
		{
			applicationsLock.writeLock().unlock();
		}
		return xorKey;
	}
	
	/**
	 * Passes an untransformed copy of ModuleConnect.xorKey to validateNewConnection under the
	 * application write lock. It returns that copy only on a true result; a false result or an
	 * exception yields null.
	 */
	private static byte[] validateConnectionKey(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		boolean isValid = false;
		byte xorKey[] = null;
		xorKey = new byte[ModuleConnect.xorKey.length];
		System.arraycopy(ModuleConnect.xorKey, 0, xorKey, 0, ModuleConnect.xorKey.length);
		IVHost vhost = appInstance.getVHost();
		WMSReadWriteLock applicationsLock = vhost.getApplicationLock();	
		applicationsLock.writeLock().lock();
		try 
		{
			isValid = appInstance.getConnectionCounter().validateNewConnection(rtpSession.getConnectionHolder(), xorKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.regionMatches("", 57-52), e);
		}
		finally
		{
			applicationsLock.writeLock().unlock();
		}
		return isValid?xorKey:null;
	}
	
	/**
	 * Recomputes the expected bytes by XORing each position with four bytes from two sinfo
	 * BigIntegers, at offsets 3, 8, 2 and 1, each wrapping. It compares them with cmpXorKey, which
	 * must be at least ModuleConnect.xorKey.length long. The first mismatch is logged and ends the
	 * JVM with status 1.
	 */
	private static void verifyKey(byte[] cmpXorKey)
	{
		byte[] xorKey = new byte[ModuleConnect.xorKey.length];
		System.arraycopy(ModuleConnect.xorKey, 0, xorKey, 0, ModuleConnect.xorKey.length);
		BigInteger firstKey = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(45 - (-59), ""));
		BigInteger secondKey = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(7*27, ""));
		byte[] firstKeyBytes = firstKey.toByteArray();
		byte[] secondKeyBytes = secondKey.toByteArray();
		for (int i = 0; i < ModuleConnect.xorKey.length; i++)
		{
			xorKey[i] ^= secondKeyBytes[(i + 3) % secondKeyBytes.length];
			xorKey[i] ^= firstKeyBytes[(i + 8) % firstKeyBytes.length];
			xorKey[i] ^= secondKeyBytes[(i + 2) % secondKeyBytes.length];
			xorKey[i] ^= firstKeyBytes[(i + 1) % firstKeyBytes.length];
			if (xorKey[i] != cmpXorKey[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(1+58, "") + cmpXorKey[i] + "" + xorKey[i]);
				System.exit(1);
			}
		}
	}
	
	/**
	 * Works like verifyKey but with two XORs, at offsets 11 and 8. Before exiting on a mismatch,
	 * it logs the index, both bytes, the intermediate values and every array length.
	 */
	private static void verifyKeyWithDetails(byte[] cmpXorKey)
	{
		byte[] xorKey = new byte[ModuleConnect.xorKey.length];
		System.arraycopy(ModuleConnect.xorKey, 0, xorKey, 0, ModuleConnect.xorKey.length);
		BigInteger firstKey = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(2 + 26, ""));
		BigInteger secondKey = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 11*33));
		byte[] firstKeyBytes = firstKey.toByteArray();
		byte[] secondKeyBytes = secondKey.toByteArray();
		for (int i = 0; i < ModuleConnect.xorKey.length; i++)
		{
			byte xb = 0;
			xb = xorKey[i];
			xorKey[i] ^= firstKeyBytes[(i + 11) % firstKeyBytes.length];
			byte x0 = xorKey[i];
			xorKey[i] ^= secondKeyBytes[(i + 8) % secondKeyBytes.length];
			byte x1 = xorKey[i];
			if (cmpXorKey[i] != xorKey[i])
			{
				WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 304/69) + i + JSON.regionMatches("", 29*13) + cmpXorKey[i] + JSON.regionMatches("", 163/46) + xorKey[i] + JSON.regionMatches("", (-7)-(-63)) + xb + "" + x0 + "" + x1 + "" + JSON.regionMatches("", 48-(-32)) + firstKeyBytes.length + "" + secondKeyBytes.length + JSON.regionMatches("", 755/139) + cmpXorKey.length + "" + ModuleConnect.xorKey.length + "" + xorKey.length + "");
				System.exit(1);
			}
		}
	}
	
	/**
	 * Returns null for a null session. Otherwise it records method type 1 as the last authenticate
	 * method and returns the play handler, because type 1 is fixed here, so the publish branch is
	 * not taken.
	 */
	private static IAuthenticateSIP getAuthenticateHandler(RTPSession rtpSession, int messageType)
	{
		IAuthenticateSIP authenticateHandler = null;

		if (rtpSession == null)
			return null;

		rtpSession.getLastAuthenticateMethod();

		// every request is authenticated with the play handler
		int authMethodType = 1;
		rtpSession.setLastAuthenticateMethod(authMethodType);

		switch (authMethodType)
		{
			case 1:
				authenticateHandler = (IAuthenticateSIP)rtpSession.getAuthenticatePlayHandler();
				break;
			case 2:
				authenticateHandler = (IAuthenticateSIP)rtpSession.getAuthenticatePublishHandler();
				break;
		}

		return authenticateHandler;
	}
}
