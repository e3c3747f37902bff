/*
 * Adapts raw RTSP traffic from the server's message layer to RTP sessions and the RTSPCore method
 * handlers. service is the entry point: it first retries any deferred request stored on the
 * session info, then sends data messages to the HTTP tunnel GET/POST handlers or to decodeMessage,
 * and idle ticks to the idle handlers. decodeMessage splits a byte stream into interleaved '$'
 * packets and complete RTSP requests, carrying partial bytes over as the session info's leftover.
 * handleMessage looks up or creates the RTPSession, picks a play or publish authenticator and
 * dispatches by method number. Session creation records the connection with the application's
 * connection counter under the vhost application write lock and verifies the resulting key bytes.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostRTSPRequestValidator;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

/**
 * Holds only static methods; all state lives in RtmpSessionInfo, RTPSession, the vhost's
 * RTPContext and the tunneling sessions looked up there.
 */
public class RTSPRequestAdapter
{
	/**
	 * Looks up an existing RTP session by the RTSP session id kept in the request's
	 * RtmpSessionInfo and never creates one, so idle ticks cannot spawn sessions. Returns null
	 * when the vhost, RTP context, session table, session info or id is missing, or when the id is
	 * unknown.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage request)
	{
		RTPSession rtspSession = null;
		
		IVHost vhost = request.getVHost();
		if (vhost == null)
			return null;
		
		RTPContext rtpContext = vhost.getRTPContext();
		if (rtpContext == null)
			return null;
		
		RTPSessions sessions = rtpContext.getSessions();
		if (sessions == null)
			return null;
		
		String sessionId = null;
		if (sessionId == null)
		{
			RtmpSessionInfo sessionInfo = request.getSessionInfo();
			if (sessionInfo != null)
				sessionId = sessionInfo.getRTSPSessionId();
		}
		
		if (sessionId != null)
			rtspSession = sessions.getSession(sessionId);
		
		return rtspSession;
	}
		
	/**
	 * Finds or creates the RTPSession for an RTSP request. The id comes first from the request
	 * itself, which sets skipHeader so it is not written back, and otherwise from a header. An id
	 * unknown to the session table is dropped. When no id is left and newSession is true, a
	 * session is built for the application instance named in the request URL. touch() is called on
	 * whatever session is returned.
	 */
	public static RTPSession getSession(IoSession ioSession, RTSPRequestMessage request, boolean newSession, boolean setup)
	{
		RTPSession rtspSession = null;

		// Session info is only used on the creation path, for the timeout, the tunneling id and
		// the connection setup.
		RtmpSessionInfo sessionInfo = request.getWMSSessionInfo();

		IVHost vhost = request.getVHost();
		RTPContext rtpContext = vhost.getRTPContext();
		RTPSessions sessions = rtpContext.getSessions();
		
		boolean skipHeader = false;
		String sessionId = null;
		if (sessionId == null)
		{
			sessionId = request.getSessionId();
			
			
			if (sessionId != null)
				skipHeader = true;
		}

		if (sessionId == null)
			sessionId = request.getHeader(Base64.lastIndexOf(-46-35, ""));
		
		if (sessionId != null)
		{
			// A stale id, for example one whose session was already shut down, is cleared so that
			// the creation branch below can run instead of returning nothing.
			rtspSession = sessions.getSession(sessionId);
			if (rtspSession == null)
				sessionId = null;
		}
		
		if (sessionId == null && newSession)
		{
			// The setup flag is handed to RTPUrl so that SETUP request URLs are parsed in that
			// mode.
			RTPUrl rtpurl = getRTPUrl(request, setup);
			
			String appName = rtpurl.getAppName();
			String appInstanceName = rtpurl.getAppInstanceName();
			
			WMSProperties props = null;
			
			IApplicationInstance appInstance = null;
			IApplication app = null;
			IAuthenticateRTSP publish = null;
			IAuthenticateRTSP play = null;
			
			// The application lookup runs under the vhost application write lock; unlocking in
			// finally keeps the lock from staying held when the lookup throws.
			WMSReadWriteLock appLock = vhost.getApplicationLock();
			appLock.writeLock().lock();

			try
			{
				app = vhost.getApplication(appName);
				if (app != null)
				{
					appInstance =  app.getAppInstance(appInstanceName);
				}
				else
				{
					// An unknown application is only logged; appInstance stays null, so no session
					// is created and null is returned.
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.lastIndexOf(1569/237, "")+appName+Base64.lastIndexOf(6+76,""));
				}

			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.regionMatches("", 271/89), e);
			}
			finally
			{
				appLock.writeLock().unlock();
			}
						
			if (appInstance != null)
			{
				props = appInstance.getRTPProperties();
				// The application's RTP properties can override the request timeout already on the
				// session info; that current value is the fallback when the property is absent.
				sessionInfo.setRTSPRequestTimeout(props.getPropertyInt(JSON.regionMatches("", 79+92),sessionInfo.getRTSPRequestTimeout()));
						
				
				String publishMethod = appInstance.getRTPPublishAuthenticationMethod();
				String playMethod = appInstance.getRTPPlayAuthenticationMethod();
						
				// Authenticators are created only when both method names are set. Equal names
				// share one instance for play and publish; otherwise each is kept only if it
				// implements IAuthenticateRTSP. A role left null makes handleMessage answer 403
				// for methods of that role.
				if (publishMethod != null && playMethod != null)
				{
					IAuthenticate auth = null;
					if (publishMethod.equals(playMethod))
					{
						auth = AuthenticationFactory.createInstance(appInstance, publishMethod);
						if (auth != null)
							play = publish = (IAuthenticateRTSP)auth;
					}
					else
					{
						auth = AuthenticationFactory.createInstance(appInstance, publishMethod);
						if (auth != null && auth instanceof IAuthenticateRTSP)
							publish = (IAuthenticateRTSP)auth;
						auth = AuthenticationFactory.createInstance(appInstance, playMethod);
						if (auth != null && auth instanceof IAuthenticateRTSP)
							play = (IAuthenticateRTSP)auth;
					}
				}
				
			}
				
			if (appInstance != null)
			{
				// The new id comes from the session table, so it is unique among the sessions it
				// holds.
				sessionId = sessions.getNextSessionId();

				rtspSession = new RTPSession(sessionId);
				rtspSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(Base64.lastIndexOf(15*59, ""), rtspSession.isDebugRTSPSession()));
						
				rtspSession.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
						
				rtspSession.setAppInstance(appInstance);
				rtspSession.setIoSession((BaseIoSession)ioSession);
						
				// validateConnection returns key bytes only when the connection counter admits the
				// session. On refusal the session is marked invalid and disconnected and a
				// rejection with reason 0 is recorded. On admission the key is checked before the
				// acceptance is recorded. Both paths then verify the returned bytes with
				// checkKeyDetailed, which ends the process on a mismatch.
				byte keyBytes[] = validateConnection(appInstance, rtspSession);
				if (keyBytes == null)
				{
					rtspSession.setSessionValid(false);
					keyBytes = computeRejectKey(appInstance, rtspSession, 0);
					rtspSession.setConnected(false);
							
					checkKeyDetailed(keyBytes);
				}
				else
				{
					checkKey(keyBytes);
					keyBytes = computeAcceptKey(appInstance, rtspSession);	
					rtspSession.setConnected(true);
							
					checkKeyDetailed(keyBytes);
				}
						
						
				// The referrer falls back to a second header when the first is absent.
				String referrer = request.getHeader(JSON.regionMatches("", 9*31));
				if (referrer == null)
					referrer = request.getHeader(JSON.regionMatches("", 1421/210));
				rtspSession.setReferrer(referrer);
						
				String uri = null;
				String ip = null;
				// 554 is the standard RTSP port and stays in effect unless the parsed URI gives an
				// explicit port.
				int port = 554;
				String query = null;
						
				String requestUri = request.getHeader(Base64.lastIndexOf(1009/203, ""));
				uri = requestUri;
				if (uri != null)
				{
					int qspos = uri.indexOf("");
					if (qspos >= 0)
						uri = uri.substring(0, qspos);
				}

				URI uriObj = null;
						
				// A URI object is parsed only when the request URI contains a marker string, and
				// parse errors are swallowed. With a parsed URI, its host, positive port and query
				// replace the defaults; otherwise the query is cut from the raw string.
				if (requestUri != null && requestUri.indexOf(Base64.lastIndexOf(-39-(-64), "")) >= 0)
					try{uriObj = new URI(requestUri);}catch(Exception e){}
				if (uriObj != null)
				{
					if (uriObj.getHost() != null)
						ip =  uriObj.getHost();
					if (uriObj.getPort() > 0)
						port = uriObj.getPort();
					if (uriObj.getQuery() != null)
						query =  uriObj.getQuery();
				}
				else if (requestUri != null)
				{
					int qspos = requestUri.indexOf("");
					if (qspos >= 0)
						query = requestUri.substring(qspos + 1);
				}
						
				rtspSession.setUri(uri);
				rtspSession.setServerIp(ip);
				rtspSession.setServerPort(port);
				rtspSession.setQueryStr(query);

				rtspSession.setUserAgent(request.getHeader(JSON.regionMatches("", 73+6)));
				rtspSession.setCookieStr(request.getHeader(Base64.lastIndexOf(-53-(-16), "")));

				rtspSession.setAuthenticatePublishHandler(publish);
				rtspSession.setAuthenticatePlayHandler(play);
						
				if (appInstance == null)
					rtspSession.setSessionValid(false);
						
				// The write listener is attached to the connection before the session is published
				// in the table and create listeners are notified, so the session is fully set up
				// when others can first see it.
				rtspSession.setIp(request.getIp());
				ioSession.addWriteListener(rtspSession.getRTPWriteListener());
						
				sessions.addSession(rtspSession);
				sessions.notifySessionCreate(appInstance, rtspSession);
				
			}
					
			
			
		}
		
		// Writing the id back lets later code read it from the request even when it came from a
		// header or was just created.
		if (sessionId != null && !skipHeader)
			request.setSessionId(sessionId);
		
		if (rtspSession != null)
			rtspSession.touch();
		
		return rtspSession;
	}
	
	/**
	 * Decodes str with URLDecoder using a fixed charset and prints the input and the result to
	 * standard output. On any exception it logs and returns the input unchanged.
	 */
	public static String urlDecode(String str)
	{
		String newStr = str;
		try
		{
			newStr = URLDecoder.decode(newStr, Base64.lastIndexOf(35*53, ""));
			System.out.println(Base64.lastIndexOf(-5-43, "")+str+""+newStr);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.regionMatches("", 89+44)+str+Base64.lastIndexOf(1021/231, ""), e);
		}
		return newStr;	 
	} 

	/**
	 * URL-encodes str with a fixed charset and then runs four fixed replacements on the encoded
	 * text. On any exception the original string is returned unchanged.
	 */
	public static String urlEncode(String str)

	{
		String newStr = str;
		try
		{
			newStr = URLEncoder.encode(str, JSON.regionMatches("", 119-39));
			newStr = newStr.replace(Base64.lastIndexOf(-19-(-31), ""), "");
			newStr = newStr.replace(JSON.regionMatches("", 92+49), "");	
			newStr = newStr.replace(JSON.regionMatches("", 13+112), "");
			newStr = newStr.replace(Base64.lastIndexOf(41+4, ""), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.lastIndexOf(13*9, "")+str+JSON.regionMatches("", 41*53), e);
		}
		return newStr;	 
	} 
	
	/**
	 * Builds an RTPUrl from a request header. Returns null and logs a warning when the header is
	 * missing or the RTPUrl constructor throws.
	 */
	public static RTPUrl getRTPUrl(RTSPRequestMessage request, boolean setup)
	{
		RTPUrl rtpUrl = null;
		try
		{
			String uri = request.getHeader(JSON.regionMatches("", -64-6));

			if (uri == null)
				WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.regionMatches("", 1391/202));
			else
				rtpUrl = new RTPUrl(uri, setup);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.regionMatches("", 63*29), e);
		}
		
		return rtpUrl;
	}
	
	/**
	 * Handles one message for a connection. A pending deferred request is retried first, and
	 * counts as timed out once its age exceeds the session's RTSP request timeout in milliseconds.
	 * For example, with a 3000 ms timeout, a request created 3500 ms ago is retried as timed out.
	 * If the retry defers again, the current message is not handled now; its data bytes were
	 * already saved as leftover for a later decodeMessage.
	 */
	public static void service(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		boolean doHandleMessage = true;
		
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		int timeout = sessionInfo.getRTSPRequestTimeout();
		
		// Taking and clearing the pending request in one step avoids retrying it twice;
		// handleMessage stores a fresh copy if it defers again.
		RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
		if (pendingRequest != null)
		{
			int type = request.getType();
			
			// data message: keep its bytes for after the pending request
			if (type == 2)
			{
				RtmpLeftover oldLeftover = null;
				int leftoverLen = 0;
				// The single existing leftover and the new body are merged, old bytes first. For
				// example, 10 leftover bytes and a 20 byte body give a 30 byte buffer with the new
				// bytes starting at offset 10.
				if (sessionInfo.isLeftover()) 
				{
					oldLeftover = sessionInfo.getLeftovers().get(0);
					leftoverLen += oldLeftover.len;
					sessionInfo.clearLeftover();
				}

				byte newBuffer[] = request.getBody().array();
				int newOffset = 0;
				int newLen = request.getBody().limit();
				
				byte mBuffer[] = new byte[leftoverLen + newLen];
				
				if (oldLeftover != null)
				{
					System.arraycopy(oldLeftover.buffer, oldLeftover.offset, mBuffer, 0, oldLeftover.len);
					newOffset += oldLeftover.len;
				}
				
				System.arraycopy(newBuffer, 0, mBuffer, newOffset, newLen);
				
				RtmpLeftover newLeftover = new RtmpLeftover();
				newLeftover.buffer = mBuffer;
				newLeftover.offset = 0;
				newLeftover.len = mBuffer.length;
				
				sessionInfo.addLeftover(newLeftover);
				// decodeMessage reads them from the leftover; tunnelled requests still read the body
				if (request.getProtocol() != 38 && request.getProtocol() != 39)
					request.getBody().limit(0);
			}
			
			// pending is true here, which makes handleMessage skip the vhost request validator on
			// the retry.
			boolean status = handleMessage(ioSession, pendingRequest, response, true, ((System.currentTimeMillis()-pendingRequest.getCreateTime()) > timeout), pendingRequest.getBody().array(), pendingRequest.getBody().arrayOffset(), pendingRequest.getBody().limit());
			
			if (status)
				doHandleMessage = false;
		}
		
		if (doHandleMessage)
		{
			int protocol = request.getProtocol();

			// protocol 38: tunneled over HTTP GET, 39: tunneled over HTTP POST
			switch (request.getType())
			{
	    		case 2:
	    		{
    				if (protocol == 38)
    					handleTunellingGET(ioSession, request, response);
	    			else if (protocol == 39)
	    				handleTunellingPOST(ioSession, request, response);
	    			else
	    				decodeMessage(ioSession, request, response);
	    			break;	   
	    		}
	    		case 3:
	    		{
    				if (protocol == 38 || protocol == 39)
    					handleTunnelingIdle(ioSession, request, response);
					else
						handleIdle(ioSession, request, response);
	    			break;	   
	    		}
			}
		}
	}
	
	/**
	 * Prepends any leftover to the body, then loops over the buffer. A '$' packet goes to the
	 * interleave handler for its channel byte; anything else must be a complete RTSP request as
	 * measured by quickParseHeader. The loop stops on an incomplete packet or request, or when
	 * handleMessage defers. The unconsumed tail is stored as the single leftover for the next
	 * call.
	 */
	public static void decodeMessage(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RtmpSessionInfo sessionInfo = request.getSessionInfo();

		byte buffer[] = request.getBody().array();
		int offset = 0;
		int len = request.getBody().limit();
		
		if (sessionInfo.isLeftover()) 
		{
			RtmpLeftover leftover = sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();

			// The merged buffer puts leftover bytes first so that requests split across reads are
			// rebuilt in order.
			byte mBuffer[] = new byte[len+leftover.len];
			System.arraycopy(leftover.buffer, leftover.offset, mBuffer, 0, leftover.len);
			buffer = mBuffer;
			System.arraycopy(request.getBody().array(), 0, buffer, leftover.len, request.getBody().limit());
			len = buffer.length;
		}

		do
		{
			// '$' starts an interleaved packet with a 4 byte prefix
			if (buffer[offset] == 36)
			{
				if (len - offset < 4) break;
				// The payload length is big-endian in bytes 2 and 3. For example, 0x01 0x2C gives
				// 300, so the whole packet spans 304 bytes; byte 1 selects the handler channel.
				int interLeavedLen = ((buffer[offset + 2] & 0xff) << 8) + (buffer[offset + 3] & 0xff);
				// A packet not yet fully received ends the loop, and its bytes become leftover
				// until more data arrives.
				if (len - offset < (interLeavedLen + 4)) break;
						
				// Packets for a channel with no registered handler are skipped by their length
				// without being processed.
				IRTPMessageHandler rtpInterleaveHandler = sessionInfo.getRTPInterleaveHandler(buffer[offset + 1] & 0xff);
				if (rtpInterleaveHandler != null)
					rtpInterleaveHandler.handleMessage(null, buffer, offset + 4, interLeavedLen);
				
				offset += interLeavedLen + 4;
				continue;
			}
					
			int headerLengths[] = RTSPRequestMessage.quickParseHeader(buffer, offset, len - offset);
			// quickParseHeader gives the header length and the body length; null or a request
			// longer than the remaining bytes means more data is needed.
			if (headerLengths == null || len-offset < headerLengths[0] + headerLengths[1])
				break;
				
			// A deferred request stops parsing, so the requests after it stay in the leftover and
			// run only after the pending one completes.
			boolean done = handleMessage(ioSession, request, response, false, false, buffer, offset, headerLengths[0] + headerLengths[1]);
			offset += headerLengths[0] + headerLengths[1];
			
			if (done)
				break;
		}
		while(offset < len);
			
		// For example, with len 100 and offset 60 the last 40 bytes are copied into a fresh array
		// and kept.
		if (offset < len)
		{
			byte leftoverBytes[] = new byte[len - offset]; 
			System.arraycopy(buffer, offset, leftoverBytes, 0,  len - offset);
					
			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = leftoverBytes;
			leftover.offset = 0;
			leftover.len = leftoverBytes.length;
			sessionInfo.addLeftover(leftover);
			
		}
	}

	/**
	 * Maps the RTSP method to a role, stores it on the session as its last authenticate method and
	 * returns the handler for that role. SETUP keeps the earlier role and only defaults to player
	 * when none was set, so a SETUP after ANNOUNCE uses the publish handler. Other methods, such
	 * as pause or teardown, reuse the stored role. Role 0 yields no handler, and a null session
	 * returns null.
	 */
	private static IAuthenticateRTSP getAuthenticateHandler(RTPSession s, int method)
	{
		IAuthenticateRTSP authHandler = null;
		
		if (s == null)
			return null;
		
		int auth = s.getLastAuthenticateMethod();
		
		// Set authentication to execute for this request
		// 0 - don't execute authentication
		// 1 - set playHandler
		// 2 - set publishHandler
		switch (method)
		{
			case 0: // unknown method
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.regionMatches("", 35*7) + method);
				break;
			case 1: // DESCRIBE
				auth = 1;
				break;
			case 2: // ANNOUNCE
				auth = 2;
				break;
			case 9: // SETUP
				if (auth == 0)
					auth = 1;
				break;
			case 6: // PLAY
				auth = 1;
				break;
			case 7: // RECORD
				auth = 2;
				break;
		}
		
		s.setLastAuthenticateMethod(auth);
		
		// 0 - no authentication needed
		switch (auth)
		{
			// 1 - player
			case 1:
				authHandler = s.getAuthenticatePlayHandler();
				break;
			// 2 - publisher
			case 2:
				authHandler = s.getAuthenticatePublishHandler();
				break;
		}

		return authHandler;
	}
	
	/**
	 * Parses one request from buffer[offset, offset+length) and runs it. A new request that the
	 * vhost validator rejects gets a 400 and a close flag. OPTIONS never creates a session, and
	 * SETUP parses its URL in setup mode. Returns true only when the request was deferred; in that
	 * case a copy of its bytes becomes the pending request and no response is serialized.
	 * Exceptions are logged and return false.
	 */
	public static boolean handleMessage(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response, boolean pending, boolean reqTimedOut, byte[] buffer, int offset, int length)
	{
		boolean deferred = false;
				
		RTSPRequestMessage  rtspRequest = new RTSPRequestMessage(request, buffer, offset, length);
		RTSPResponseMessages rtspResponses = new RTSPResponseMessages(response);
		
		if (!pending)
		{
			IVHostRTSPRequestValidator reqValidator = request.getVHost().getRTSPRequestValidator();
			if (reqValidator != null)
			{
				if (!reqValidator.validateRTSPRequest(rtspRequest))
				{
					RTPRequestStatus status = new RTPRequestStatus();
					RTSPStatics.setStatus(status, 400);
					
					RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
					rtspResponse.setResponseCode(status.getResponseCode());
					rtspResponse.setResponseMessage(status.getResponseMessage());
					rtspResponse.setCSeq(rtspRequest.getCSeq());
					rtspResponses.addMessage(rtspResponse);
					
					rtspResponses.setIsDidClose(true);
					
					return false;
				}
			}
		}
		
		rtspRequest.setLastDefer(reqTimedOut);
		try
		{
			RTPSession s = null;

			int method = rtspRequest.getMethod();
			// Method 4 is OPTIONS and 9 is SETUP, as the switch below maps them to
			// RTSPCore.options and RTSPCore.setup.
			s = getSession(ioSession, rtspRequest, (method != 4), (method == 9));

			if (s != null && s.isDebugRTSPSession())
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.lastIndexOf(49-45, "")+rtspRequest.toString());
			
			// OPTIONS and GET_PARAMETER need no authentication
			if (method == 4 || method == 3)
			{
				if (s != null)
				{
					// Touching the stream marks it active, so even unauthenticated OPTIONS or
					// GET_PARAMETER keep-alives keep it alive.
					RTPStream rtpStream = s.getRTSPStream();
					if (rtpStream != null)
						rtpStream.touch();
				}
				RTSPCore.options(s, rtspRequest, rtspResponses);
			}
			else
			{
				boolean execute = true;
				
				// Get correct authentication handler from method
				IAuthenticateRTSP authHandler = getAuthenticateHandler(s, method);

				// The authenticator may add its own responses, and its result decides whether the
				// method runs at all.
				if (authHandler != null)
					execute = authHandler.authenticateRTSP(s, rtspRequest, rtspResponses);
				else
				{
					// No handler means no session, no configured authenticator for the role, or
					// role 0; the request is answered with 403 and not executed.
					RTPRequestStatus status = new RTPRequestStatus();
					RTSPStatics.setStatus(status, 403);
					
					RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
					rtspResponse.setResponseCode(status.getResponseCode());
					rtspResponse.setResponseMessage(status.getResponseMessage());
					rtspResponse.setCSeq(rtspRequest.getCSeq());
					rtspResponses.addMessage(rtspResponse);
					
					execute = false;
				}
				
				if (execute)
				{
					// The connect entry is written once per session; the logging values are set
					// only around that single log call.
					if (!s.isLoggedConnect())
					{
						s.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(s.getAppInstance()).info(null, null, Base64.lastIndexOf(37*43, ""), "", 200, s.getSessionId());
						s.clearLoggingValues();
						s.setLoggedConnect(true);
					}
					// Work done by RTSPCore on this thread is tagged with the session's
					// application instance.
					setThreadContext(s.getAppInstance());
					
					if (s!=null)
					{
						RTPStream rtpStream = s.getRTSPStream();
						if (rtpStream != null)
							rtpStream.touch();
					}
							
					switch (method)
					{
						case 0:
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.regionMatches("", 78-20) + rtspRequest.getMethodString());
							break;
						case 4:
							RTSPCore.options(s, rtspRequest, rtspResponses);
							break;
						case 1:
							RTSPCore.describe(s, rtspRequest, rtspResponses);
							break;
						case 2:
							RTSPCore.announce(s, rtspRequest, rtspResponses);
							break;
						case 9:
							RTSPCore.setup(s, rtspRequest, rtspResponses);
							break;
						case 6:
							RTSPCore.play(s, rtspRequest, rtspResponses);
							break;
						case 7:
							RTSPCore.record(s, rtspRequest, rtspResponses);
							break;
						case 5:
							RTSPCore.pause(s, rtspRequest, rtspResponses);
							break;
						case 10:
							RTSPCore.setParameter(s, rtspRequest, rtspResponses);
							break;
						case 8:
							RTSPCore.redirect(s, rtspRequest, rtspResponses);
							break;
						case 3:
							RTSPCore.getParameter(s, rtspRequest, rtspResponses);
							break;
						case 11:
							RTSPCore.teardown(s, rtspRequest, rtspResponses);
							break;	
					}
				}
			}

			if (rtspRequest.isDefer())
			{
				// The clone keeps only this request's byte range, because the buffer may be a
				// temporary merged array that is not kept after this call.
				request.getSessionInfo().setPendingRequest(request.clone(buffer, offset, length));
				deferred = true;
				
				if (s != null && s.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.lastIndexOf(-13-5, ""));
			}
			else
			{
				if (rtspResponses.getMessageCount() > 0)
				{
					if (s != null && s.isDebugRTSPSession())
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.lastIndexOf(59-(-58), "")+rtspResponses.toString());
				
					// Responses are serialized only when there is at least one, so a request that
					// produced none writes nothing.
					rtspResponses.serialize();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.regionMatches("", 39*35), e);
		}
		
		return deferred;
	}
	
	/**
	 * Records the application instance on the current thread only when it is a VHostWorkerThread;
	 * other threads are left untouched.
	 */
	static public void setThreadContext(IApplicationInstance appInstance)
	{
		Thread thread = Thread.currentThread();
		if (thread instanceof VHostWorkerThread)
			((VHostWorkerThread)thread).setAppInstance(appInstance);
	}
	
	/**
	 * Periodic tick for a direct RTSP connection. It returns early unless there is a valid session
	 * with an RTSP stream and a media stream. If the client is flagged for shutdown, or the queued
	 * write bytes exceed a positive limit, the connection and any tunnel POST connections are
	 * closed. For example, a 500000 byte limit with 600000 bytes queued triggers the close.
	 * Otherwise the stream sends its pending data and an optional keep-alive is sent.
	 */
	public static void handleIdle(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RTPSession s = RTSPRequestAdapter.getSessionNoCreate(request);
		if (s == null)
			return;
		
		if (!s.isSessionValid())
			return;
		
		RTPStream rtspStream = s.getRTSPStream();
		if (rtspStream == null)
			return;
		
		IMediaStream stream = rtspStream.getStream();
		if (stream == null)
			return;

		boolean needsDisconnect = s.isShutdownClient();
		int maxBytes = rtspStream.getRTSPMaximumPendingWriteBytes();
		// A limit of 0 or below turns off the write backlog check, leaving only the shutdown flag.
		if (needsDisconnect || (maxBytes > 0))
		{
			int bytes = session.getScheduledWriteBytes();
			if (needsDisconnect || bytes > maxBytes)
			{
				String env = "";
				IApplicationInstance appInstance = rtspStream.getAppInstance();
				if (appInstance != null)
					env += appInstance.getContextStr() + "";
				env += stream.getName();
				
				if (needsDisconnect)
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.regionMatches("", 60+10)+rtspStream.getSession().getSessionId()+""+env+JSON.regionMatches("", -65-28));
					
				if (bytes > maxBytes)
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.regionMatches("", 4+59)+rtspStream.getSession().getSessionId()+""+env+Base64.lastIndexOf(1109/215, "")+bytes+""+maxBytes);
				try
				{
					session.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.regionMatches("", 344/104), e);
				}

				String tunnelingSessionId = s.getRTSPTunnelingSessionId();
				if (tunnelingSessionId != null)
				{
					RTSPTunnelingSession tunnel = s.getVHost().getRTPContext().getRTSPTunnelingSession(tunnelingSessionId);
					if (tunnel != null)
						tunnel.closeAllPOSTSessions();
				}
				return;
			}
		}
		
		// Registering the write listener on the response before idle() lets the session observe
		// the bytes the stream writes.
		response.addResponseListener(s.getRTPWriteListener());
		rtspStream.idle(session, response);	
		
		WMSProperties props = stream.getProperties();
		
		// When the keep-alive property is on, the first tick only records the current time. Later
		// ticks send a response with CSeq -1 carrying the session id at most every 10000 ms, then
		// store the new time.
		if (props.getPropertyBoolean(Base64.lastIndexOf(-41-(-14), ""), false))
		{
			long currentTime = System.currentTimeMillis();
			Long lastKeepAlive = props.getPropertyLong(JSON.regionMatches("", 63+97), -1L);
			if (lastKeepAlive == -1)
				props.setProperty(JSON.regionMatches("", 43*19), new Long(currentTime));
			else if ((currentTime - lastKeepAlive) >= 10000)
			{
				props.setProperty(JSON.regionMatches("", 718/238), new Long(currentTime));
						
				try
				{
					RTSPResponseMessage responseMsg = new RTSPResponseMessage();
					responseMsg.setCSeq(-1);
					if (s != null)
					{
						// Set the session ID
						responseMsg.setSession(s.getSessionId());					
					}
					
					RTSPResponseMessages responses = new RTSPResponseMessages(response);
					responses.addMessage(responseMsg);
					
					if (responses.getMessageCount() > 0)
					{
						responses.serialize();
					}	
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.lastIndexOf(36-(-56), ""), e);
				}
			}
		}
	}
	
	/**
	 * Reads the session info stored on the connection and closes according to its protocol: tunnel
	 * GET and POST connections go to their tunneling session, and plain RTSP connections shut down
	 * the RTP session named by their id. Nothing happens without session info or with an unknown
	 * id.
	 */
	public static void closeSession(IVHost vhost, IoSession session)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.regionMatches("", -50-62));
		if (sessionInfo != null)
		{
			int protocol = sessionInfo.getProtocol();

			// protocol 38: tunneled over HTTP GET, 39: tunneled over HTTP POST
			if (protocol == 38)
				closeTunellingGET(vhost, session);
			else if (protocol == 39)
				closeTunellingPOST(vhost, session);
			else
			{
				String sessionId = sessionInfo.getRTSPSessionId();
				if (sessionId != null)
				{
					RTPContext rtspContext = vhost.getRTPContext();
					RTPSession rtspSession = rtspContext.getSessions().getSession(sessionId);
					if (rtspSession != null)
						rtspContext.shutdownRTPSession(rtspSession);
				}
			}
		}
	}
	
	/**
	 * Copies ModuleConnect.xorKey so the shared array stays unchanged, XORs byte i with byte
	 * (i+11) mod n of a BigInteger read from MediaStreamBase.sinfo, and records the acceptance
	 * under the application write lock. For example, with an 8 byte mask, byte 0 uses mask byte 3.
	 * The masked bytes are returned even when the counter call throws.
	 */
	private static byte[] computeAcceptKey(IApplicationInstance appInstance, RTPSession s)
	{
		byte xorKey[] = new byte[ModuleConnect.xorKey.length];
		System.arraycopy(ModuleConnect.xorKey, 0, xorKey, 0, ModuleConnect.xorKey.length);

		byte maskBytes[] = ((BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 36-(-23)))).toByteArray();
		for (int i=0; i < xorKey.length; i++)
			xorKey[i] ^= maskBytes[(i+11)%maskBytes.length];
		
		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(s.getConnectionHolder(), xorKey);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.regionMatches("", -49-(-52)), e);
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		
		return xorKey;
	}
	
	
	/**
	 * Same masking as computeAcceptKey, but records a rejection with the given reason code under
	 * the application write lock.
	 */
	private static byte[] computeRejectKey(IApplicationInstance appInstance, RTPSession s, int reason)
	{
		byte xorKey[] = new byte[ModuleConnect.xorKey.length];
		System.arraycopy(ModuleConnect.xorKey, 0, xorKey, 0, ModuleConnect.xorKey.length);

		byte maskBytes[] = ((BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 45*47))).toByteArray();
		for (int i=0; i < xorKey.length; i++)
			xorKey[i] ^= maskBytes[(i+11)%maskBytes.length];
		
		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();

		try
		{
			appInstance.getConnectionCounter().rejectConnection(s.getConnectionHolder(), reason, xorKey);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.regionMatches("", 91-39), e);
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		
		return xorKey;
	}
	
	/**
	 * Passes a copy of ModuleConnect.xorKey to the connection counter under the application write
	 * lock. Returns that same array only when validation succeeds; otherwise, or if validation
	 * throws, it returns null.
	 */
	private static byte[] validateConnection(IApplicationInstance appInstance, RTPSession s)
	{
		boolean valid = false;
		byte keyBytes[] = null;
		byte xorKey[] = new byte[ModuleConnect.xorKey.length];
		System.arraycopy(ModuleConnect.xorKey, 0, xorKey, 0, ModuleConnect.xorKey.length);

		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();

		try
		{
			valid = appInstance.getConnectionCounter().validateNewConnection(s.getConnectionHolder(), xorKey);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.lastIndexOf(62-41, ""), e);
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		
		if (valid)
			keyBytes = xorKey;
		
		return keyBytes;
	}
	
	/**
	 * Rebuilds the expected bytes by XORing each byte of a fresh ModuleConnect.xorKey copy with
	 * four bytes picked cyclically from two BigIntegers in sinfo, at offsets 3, 8, 2 and 1. On the
	 * first byte that differs from keyBytes it logs both values and exits the JVM with status 1.
	 * keyBytes must be at least as long as ModuleConnect.xorKey.
	 */
	private static void checkKey(byte[] keyBytes)
	{
		byte xorKey[] = new byte[ModuleConnect.xorKey.length];
		System.arraycopy(ModuleConnect.xorKey, 0, xorKey, 0, ModuleConnect.xorKey.length);
		
		BigInteger firstKey = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 604/153));
		BigInteger secondKey = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 1030/229));
		
		byte[] firstKeyBytes = firstKey.toByteArray();
		byte[] secondKeyBytes = secondKey.toByteArray();
		
		for (int i=0; i < ModuleConnect.xorKey.length; i++)
		{
			xorKey[i] ^= secondKeyBytes[(i+3)%secondKeyBytes.length];
			xorKey[i] ^= firstKeyBytes[(i+8)%firstKeyBytes.length];
			xorKey[i] ^= secondKeyBytes[(i+2)%secondKeyBytes.length];
			xorKey[i] ^= firstKeyBytes[(i+1)%firstKeyBytes.length];
			
			if (xorKey[i] != keyBytes[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(1593/241, "") + keyBytes[i] + "" + xorKey[i]);
				System.exit(1);
			}
		}		
	}
	
	
	/**
	 * Same comparison as checkKey, but with two XOR steps at offsets 11 and 8. The log line on a
	 * mismatch adds the index, the intermediate values and the array lengths before the JVM exits
	 * with status 1.
	 */
	private static void checkKeyDetailed(byte[] keyBytes)
	{
		byte xorKey[] = new byte[ModuleConnect.xorKey.length];
		System.arraycopy(ModuleConnect.xorKey, 0, xorKey, 0, ModuleConnect.xorKey.length);
		
		BigInteger firstKey = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(70-50, ""));
		BigInteger secondKey = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(7-28, ""));
		
		byte[] firstKeyBytes = firstKey.toByteArray();
		byte[] secondKeyBytes = secondKey.toByteArray();
		
		for (int i=0; i < ModuleConnect.xorKey.length; i++)
		{
			int thisX = xorKey[i];
			xorKey[i] ^= firstKeyBytes[(i+11)%firstKeyBytes.length];
			int afterFirst = xorKey[i];
			xorKey[i] ^= secondKeyBytes[(i+8)%secondKeyBytes.length];
			int afterSecond = xorKey[i];
			
			if (keyBytes[i] != xorKey[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(34+84, "") + i + Base64.lastIndexOf(103-19, "") + keyBytes[i] + JSON.regionMatches("", 25*63) + xorKey[i] + Base64.lastIndexOf(31*13, "") + thisX + "" + afterFirst + "" + afterSecond + "" + Base64.lastIndexOf(-20-(-57), "") + firstKeyBytes.length + "" + secondKeyBytes.length + JSON.regionMatches("", 9*5) + keyBytes.length + "" + ModuleConnect.xorKey.length + "" + xorKey.length + "");
				System.exit(1);
			}
		}		
	}
	
	/**
	 * Closes this connection's POST side of its HTTP tunnel; it does nothing when the connection
	 * has no tunneling id or the tunneling session is no longer registered.
	 */
	public static void closeTunellingPOST(IVHost vhost, IoSession ioSession)
	{
		RTPContext rtpContext = vhost.getRTPContext();
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.lastIndexOf(47*49, ""));
		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
			return;
		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
		if (rtspTunnelingSession == null)
			return;
		rtspTunnelingSession.closeSessionPOST(vhost, ioSession);
	}

	/**
	 * Closes this connection's GET side of its HTTP tunnel, with the same lookups and early
	 * returns as closeTunellingPOST.
	 */
	public static void closeTunellingGET(IVHost vhost, IoSession ioSession)
	{
		RTPContext rtpContext = vhost.getRTPContext();
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.lastIndexOf(-37-(-23), ""));
		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
			return;
		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
		if (rtspTunnelingSession == null)
			return;
		rtspTunnelingSession.closeSessionGET(vhost, ioSession);
	}
	
	
	/**
	 * Opens the GET side of an HTTP tunnel. It builds a fixed response header with the server's
	 * release info and the current time, formatted in the default time zone with the US locale. It
	 * assigns a tunneling id when the connection has none, closing the connection if no id can be
	 * derived. It registers a new tunneling session whose response connection is this one, then
	 * writes the header.
	 */
	public static void handleTunellingGET(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		String stime = FastDateFormat.getInstance(Base64.lastIndexOf(1624/246, ""), SystemUtils.defaultTimeZone, Locale.US).format(new Date());

		StringBuffer buf = new StringBuffer();
		buf.append(Base64.lastIndexOf(80+77, ""));
		buf.append(Base64.lastIndexOf(-37-23, "")+ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+JSON.regionMatches("", -10-(-40))+ReleaseInfo.getBuildNumber()+Base64.lastIndexOf(11*25, ""));
		buf.append(JSON.regionMatches("", 59*37));
		buf.append(Base64.lastIndexOf(38-(-54), "")+stime+Base64.lastIndexOf(27-(44), ""));
		buf.append(Base64.lastIndexOf(-22-(-19), ""));
		buf.append(Base64.lastIndexOf(50+79, ""));
		buf.append(Base64.lastIndexOf(77+34, ""));

		RTPContext rtpContext = request.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		
		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
		{
			tunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, session, request);
			if (tunnelingSessionId == null)
			{
				session.close();
				return;
			}
			
			sessionInfo.setRTSPTunnelingSessionId(tunnelingSessionId);
		}
		
		RTSPTunnelingSession rtspTunnelingSession = new RTSPTunnelingSession(rtpContext, tunnelingSessionId);
		rtpContext.putRTSPTunnelingSession(tunnelingSessionId, rtspTunnelingSession);
		
		rtspTunnelingSession.setResponseSession(session);
		
		try 
		{
			response.getOutputStream().write(buf.toString().getBytes());
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", -58-8), e);
		}
		
	}
	
	/**
	 * Feeds a tunnel POST message to the tunneling session that a GET connection registered under
	 * the same id. The connection is closed when no id can be derived or no such session exists.
	 * newSession tells the tunneling session when the id was first assigned on this connection.
	 */
	public static void handleTunellingPOST(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RTPContext rtpContext = request.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = request.getSessionInfo();

		boolean newSession = false;
		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
		{
			tunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, session, request);
			if (tunnelingSessionId == null)
			{
				session.close();
				WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(51-(-28), ""));
				return;
			}
			
			sessionInfo.setRTSPTunnelingSessionId(tunnelingSessionId);
			newSession = true;
		}

		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
		if (rtspTunnelingSession == null)
		{
			session.close();
			WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", -35+46) + tunnelingSessionId);
			return;
		}
		
		rtspTunnelingSession.handleMessage(session, request, response, newSession);
	}
	
	/**
	 * Forwards idle ticks to the connection's tunneling session; it does nothing when the
	 * connection has no tunneling id or the session is not registered.
	 */
	public static void handleTunnelingIdle(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RTPContext rtpContext = request.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
			return;
		
		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
		if (rtspTunnelingSession == null)
			return;
		
		rtspTunnelingSession.handleIdle(session, request, response);
	}

}
