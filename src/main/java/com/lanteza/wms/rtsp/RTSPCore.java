/*
 * Handles each RTSP method for a session: it builds or reuses an RTPStream, drives it through
 * describe, announce, setup, play, record or pause, and appends one RTSPResponseMessage carrying
 * the request's CSeq to the response list. describe, announce and setup create streams through
 * openStream, which resolves the URL, play alias and file extension and registers the stream on
 * the session; play, pause, record and teardown act on the stream the session already holds. Most
 * handlers first call the session's matching on-callback and treat an invalid session afterwards
 * as a 403. A fresh RTPRequestStatus per request carries the response code, and on failure
 * describe, announce and setup invalidate and shut down the session and mark the response list
 * closed. Each handler catches its own exceptions and logs them as warnings.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Only static methods and constants, with no instance state, so handlers share data only through
 * the session, request, stream and context objects passed to them.
 */
public class RTSPCore
{	
	public static final String HEADER_SESSION = "";
	public static final String HEADER_CONTEXT = "";
	public static final String HEADER_PUBLIC = "";
	public static final String HEADER_USERAGENT = "";
	public static final String HEADER_TRANSPORT = "";

	/**
	 * Creates the stream for the request URL: a bare RTPStream when sdp is null (describe and
	 * setup), or one decoded from the announced SDP. mode is stored as given; describe uses 1,
	 * announce 2, setup whatever parseStreamMode returns. The stream is returned even when the
	 * alias lookup fails or an exception is thrown after construction, so callers may get a partly
	 * configured stream; it is null only if the failure happens before construction.
	 */
	private static RTPStream openStream(RTPRequestStatus status, RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages, int mode, String sdp, boolean fromSetup)
	{
		RTPStream stream = null;

		try
		{
			RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(requestMessage, fromSetup);
			
			String urlId = rtpUrl.getUrlId();
			
			RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
			
			// Only announce passes a non-null SDP here; the decoded stream may already carry a
			// host, which the fallback below keeps.
			if (sdp == null)
				stream = new RTPStream(rtpContext, urlId);
			else
				stream = RTPUtils.decodeStreamInfo(rtpSession.getAppInstance(), rtpContext, urlId, sdp);			
			
			String ipAddress = requestMessage.getWMSSessionInfo().getIpAddress();
			
			stream.setRTSP(true);
			stream.setMode(mode);
			// The outgoing host is the client's IP from the WMS session info, not the host named
			// in the URL.
			stream.setOutHost(ipAddress);
			
			// The stream is added to the session before its name is resolved, so a stream rejected
			// with 404 below is still attached to the session.
			rtpSession.addRTSPStream(stream);

			// A host from the decoded SDP wins; the URL host is used only when none was set.
			if (stream.getHost() == null)
				stream.setHost(rtpUrl.getHost());
			
			stream.setAppName(rtpUrl.getAppName());
			stream.setAppInstanceName(rtpUrl.getAppInstanceName());
			
			String queryStr = rtpUrl.getQueryStr();
			String streamName = rtpUrl.getStreamName();
			// Looked-up delimiter handed to decodeStreamExtension to split the resolved name from
			// its extension.
			String fileExtensionDelimiter = Base64.lastIndexOf(977/225, "");
			// The application instance may rewrite or reject the requested name; a null result
			// means the play is refused.
			String aliasStreamName = ((ApplicationInstance)rtpSession.getAppInstance()).internalResolvePlayAlias(streamName, rtpSession);
			if (aliasStreamName == null)
			{
				// Rejection leaves the stream without a name and invalidates the session; the 404
				// in status is what the caller's failure check acts on.
				RTSPStatics.setStatus(status, 404);
				rtpSession.setSessionValid(false);
			}
			else
			{
				// Element 0 is the bare stream name and element 1 the extension, which may be
				// absent depending on decodeStreamExtension.
				String[] decodedStreamName = ModuleUtils.decodeStreamExtension(aliasStreamName, fileExtensionDelimiter);
				streamName = decodedStreamName[0];
				String streamExt = decodedStreamName[1];
				
				stream.setStreamName(streamName);
				// The logging name is the resolved alias, not the name the client sent.
				stream.setStreamNameLogging(streamName);
				stream.setStreamExt(streamExt);
				stream.setStreamQueryStr(queryStr);

				// createStream reports its outcome through status rather than by throwing, so
				// callers must check status afterwards.
				stream.createStream(status);
			}
		}
		catch (Exception e)
		{
			// The exception is swallowed; the caller receives whatever stream was built so far,
			// possibly null.
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.regionMatches("", 121-33), e); 
		}

		return stream;
	}
	
	/**
	 * Wraps the single stream name in a list for the stream's repeater lock; used before
	 * describing, both in describe and in the mode 1 setup path.
	 */
	private static void lockRepeaterStreams(RTPStream stream)
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(stream.getStreamName());
		stream.lockRepeaterStreams(streamNames);
	}

	/**
	 * Answers DESCRIBE with the stream's SDP as body. The session's stream is reused, or a mode 1
	 * stream is opened before onDescribe runs, so one exists even when the callback then
	 * invalidates the session. Three outcomes: a redirect response built inside the block,
	 * deferral with no response at all, or the normal response built after the block. Deferral
	 * happens when the request is not yet its last deferral and the published stream is not ready;
	 * once isLastDefer is true, describe runs regardless of readiness.
	 */
	public static void describe(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			String sdp = null;
			RTPTrack track1 = null;
			boolean isLastDefer = false;
			boolean isRedirect = false;
			IApplicationInstance appInstance = null;
			// Captured up front because both the redirect log line and the control-path header
			// below need it.
			String requestURI = requestMessage.getHeader(JSON.regionMatches("", 51 + 61));
			
			RTPStream stream = rtpSession.getRTSPStream();		
			if (stream == null)
				stream = openStream(status, rtpSession, requestMessage, responseMessages, 1, null, false);
			
			// Any break leaves the block and goes straight to the failure check and response
			// building below.
			describeRequest:
			{
				if (rtpSession != null)
				{
					rtpSession.onDescribe(requestMessage, responseMessages);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break describeRequest;
					}
					
					if (rtpSession.isRedirectSession())
					{
						// The redirect response uses the session's own code, optional message and
						// optional URL header; isRedirect keeps the normal response from also
						// being sent.
						RTSPStatics.setStatus(status, rtpSession.getRedirectSessionCode());
						RTSPResponseMessage redirectMessage = new RTSPResponseMessage();
						redirectMessage.setResponseCode(status.getResponseCode());
						String redirectSessionMessage = rtpSession.getRedirectSessionMessage();
						if (redirectSessionMessage != null)
							redirectMessage.setResponseMessage(redirectSessionMessage);
						redirectMessage.setCSeq(requestMessage.getCSeq());
						redirectMessage.setHeader(Base64.lastIndexOf(55 - -6, ""), "");
						String redirectSessionURL = rtpSession.getRedirectSessionURL();
						if (redirectSessionURL != null)
							redirectMessage.setHeader(Base64.lastIndexOf(43 - -9, ""), redirectSessionURL);
						if (rtpSession != null)
							redirectMessage.setSession(rtpSession.getSessionId());
						responseMessages.addMessage(redirectMessage);
						isRedirect = true;
						WMSLoggerFactory.getLogger(RTSPCore.class).info(Base64.lastIndexOf(-31 + 49, "") + requestURI + JSON.regionMatches("", 127 + 79) + redirectSessionMessage + "" + rtpSession.getRedirectSessionCode() + Base64.lastIndexOf(1177 / 212, "") + redirectSessionURL);
						break describeRequest;
					}
				}
				
				// Repeater streams are locked before the application instance is checked, so this
				// happens even when the request is then refused.
				lockRepeaterStreams(stream);

				appInstance = stream.getAppInstance();
	
				// A stream whose application could not be resolved is refused with 403 and the
				// session is invalidated.
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.lastIndexOf(9 + 75, "") + stream.getAppName() + JSON.regionMatches("", 126+119)); 
					RTSPStatics.setStatus(status, 403);
					rtpSession.setSessionValid(false);
				}
				else
				{
					if (rtpSession != null)
						rtpSession.setDescribe(true);
					
					// Deferral sets only a flag here; the request itself is marked deferred after
					// the block.
					if (!requestMessage.isLastDefer() && !stream.isPublishStreamReady())
					{
						isLastDefer = true;
					}
					else
					{
						// describe returns null on failure; the status it fills decides whether
						// the session is shut down below.
						sdp = stream.describe(rtpSession, status);
						if(sdp != null)
						{
							if (rtpSession.isDebugRTSPSession())
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(JSON.regionMatches("", -1-(-20)) + sdp);
								
						}
					}
				}
			}
	
			// On failure the SDP is cleared so the error response carries no body, and the
			// response list is flagged as closing.
			if (!status.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				responseMessages.setIsDidClose(true);
				sdp = null;
			}
			
			// A deferred request adds no response here; only the deferred flag on the request is
			// set.
			if (isLastDefer)
			{
				requestMessage.setDefer(true);
			}
			else if (!isRedirect)
			{
				RTSPResponseMessage responseMessage = new RTSPResponseMessage();
				responseMessage.setResponseCode(status.getResponseCode());
				responseMessage.setResponseMessage(status.getResponseMessage());
				responseMessage.setCSeq(requestMessage.getCSeq());
				responseMessage.setHeader(JSON.regionMatches("", 123-18), "");
				
				Date localTime = new Date();
				// FastDateFormat is thread-safe and getInstance reuses cached formatters, so
				// fetching it per response is cheap; one formatted time string goes into two
				// headers.
				FastDateFormat sdf = FastDateFormat.getInstance(JSON.regionMatches("", 96+57), SystemUtils.defaultTimeZone, Locale.US);
				String dateStr = sdf.format(localTime);
				
				responseMessage.setHeader(Base64.lastIndexOf(70+89, ""), dateStr);
				responseMessage.setHeader(Base64.lastIndexOf(26-(-48), ""), dateStr);
				responseMessage.setHeader(Base64.lastIndexOf(27*23, ""), "");
				
				String controlPath = null;
				// A control-path header is derived from the request URI only when the URI contains
				// a certain token: it is trimmed, cut before its query separator and given a
				// trailing suffix when it lacks one.
				if (requestURI != null && requestURI.indexOf(Base64.lastIndexOf(624+141, "")) >= 0)
				{
					controlPath = requestURI.trim();
					
					int indexQuestMark = controlPath.indexOf("");
					if (indexQuestMark >= 0)
						controlPath = controlPath.substring(0, indexQuestMark);

					if (!controlPath.endsWith(""))
						controlPath += "";
				}

				if (controlPath != null)
					responseMessage.setHeader(Base64.lastIndexOf(1221/200, ""), controlPath);
				
				if (rtpSession != null)
					responseMessage.setSession(rtpSession.getSessionId());
				
				if (sdp != null)
				{
					try
					{
						// String.getBytes() uses the platform default charset; a write failure is
						// logged and the response is still queued, with the body possibly
						// incomplete.
						responseMessage.getOutputStream().write(sdp.getBytes());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(39+77, ""), e); 
					}
				}
	
				responseMessages.addMessage(responseMessage);
				
	            // Access logging happens only while the session is still valid; logging values are
	            // refreshed just before the log call and cleared right after it.
	            if (rtpSession.isSessionValid())
	            {
	            	rtpSession.updateLoggingValues();
	        		WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.lastIndexOf(30+38, ""), "", 200, rtpSession.getSessionId());
	        		rtpSession.clearLoggingValues();
	            }
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.regionMatches("", 39*17), e); 
		}
	}
	
	/**
	 * Handles ANNOUNCE, where the request body is the SDP describing the incoming stream; it opens
	 * a mode 2 stream decoded from that body. With no session, the stream is cached in the RTP
	 * context, where a later setup finds it by URL id through uncacheRTPStream. A response is
	 * queued on every path that gets past the callback, including a refusal.
	 */
	public static void announce(RTPSession rtpsession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPTrack closedTrack = null;
			RTPRequestStatus status = new RTPRequestStatus();
			
			announceRequest:
			{
				if (rtpsession != null)
				{
					rtpsession.onAnnounce(requestMessage, responseMessages);
					if (!rtpsession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break announceRequest;
					}
				}
				
				RTPContext rtpContext = requestMessage.getVHost().getRTPContext();

				// The body may be null; openStream then builds a bare stream instead of decoding
				// one.
				String sdp = requestMessage.getBodyAsString();
				if(sdp != null && rtpsession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.lastIndexOf(27*13, "")+sdp);
				
				RTPStream stream = openStream(status, rtpsession, requestMessage, responseMessages, 2, sdp, false);
				
				if (rtpsession == null)
				{
					rtpContext.cacheRTPStream(stream);
				}
				else
				{
					rtpsession.addRTSPStream(stream);
				}
				
				// A null application instance means the stream's application was not found; the
				// announce is refused with 403.
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.lastIndexOf(-36-49, "") + stream.getAppName() + Base64.lastIndexOf(330/92, "")); 
					RTSPStatics.setStatus(status, 403);
					rtpsession.setSessionValid(false);
				}
				else
				{
					if (rtpsession != null)
						rtpsession.setAnnounce(true);
					
					// stream.announce reports through status; a failure there falls through to the
					// shutdown below.
					stream.announce(status);
					
		            if (rtpsession.isSessionValid())
		            {
	            		rtpsession.updateLoggingValues();
		                WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.lastIndexOf(49-(-17), ""), "", 200, rtpsession.getSessionId());
		                rtpsession.clearLoggingValues();
		            }
				}
			}

			// Failure invalidates and shuts down the session before the response is built, so the
			// client receives the error code together with the close.
			if (!status.isGood())
			{
				rtpsession.setSessionValid(false);
				rtpsession.shutdown(status);
				responseMessages.setIsDidClose(true);
			}
			
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(Base64.lastIndexOf(26-(-60), ""), "");
			
			if (rtpsession != null)
				responseMessage.setSession(rtpsession.getSessionId());
	
			responseMessages.addMessage(responseMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.regionMatches("", 255/44), e); 
		}
	}
	
	/**
	 * Replies to GET_PARAMETER with CSeq, one fixed header and the session id; no response code is
	 * set, so the message keeps its default. If the callback invalidates the session the method
	 * returns before any response is queued.
	 */
	public static void getParameter(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();

			if (rtpSession != null)
			{
				rtpSession.onGetParameter(requestMessage, responseMessages);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(JSON.regionMatches("", 872/240), "");
			
			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());
			
			responseMessages.addMessage(responseMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.regionMatches("", 31*53), e); 
		}
	}

	/**
	 * Same shape as getParameter, with the SET_PARAMETER callback: no response code is set and an
	 * invalidated session returns before anything is queued.
	 */
	public static void setParameter(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();

			if (rtpSession != null)
			{
				rtpSession.onSetParameter(requestMessage, responseMessages);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(JSON.regionMatches("", 17*59), "");
			
			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());
			
			responseMessages.addMessage(responseMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(614/108, ""), e); 
		}
	}

	/**
	 * Replies to OPTIONS with CSeq, the session id when present and three fixed headers; an
	 * invalidated session returns before anything is queued.
	 */
	public static void options(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();

			if (rtpSession != null)
			{
				rtpSession.onOptions(requestMessage, responseMessages);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(Base64.lastIndexOf(49*33, ""), "");
			
			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());
			
			responseMessage.setHeader(Base64.lastIndexOf(515/95, ""), "");
			responseMessage.setHeader(JSON.regionMatches("", 1-(-39)), "");
			responseMessages.addMessage(responseMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(62+92, ""), e); 
		}
	}
	
	/**
	 * Pauses the session's existing stream. With no stream the request URI is logged and a
	 * response is still sent with the status left at its default code. appInstance stays null in
	 * that case and is still passed to the access logger.
	 */
	public static void pause(RTPSession rtpsession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			requestMessage.getTrackId();
            RTPTrack track1 = null;
            boolean flag = false;
            
			RTPRequestStatus status = new RTPRequestStatus();
			IApplicationInstance appInstance = null;

			pauseRequest:
			{
				if (rtpsession != null)
				{
					rtpsession.onPause(requestMessage, responseMessages);
					if (!rtpsession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break pauseRequest;
					}
				}
				
				RTPStream stream = rtpsession.getRTSPStream();
				if (stream == null)
				{
					String requestURI = requestMessage.getHeader(Base64.lastIndexOf(27-(-12), ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(21*35, "") + requestURI); 
				}
				else
				{
					appInstance = stream.getAppInstance();
					stream.pause(status);
				}
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(Base64.lastIndexOf(47*3, ""), "");
			responseMessage.setSession(rtpsession.getSessionId());
			
			responseMessages.addMessage(responseMessage);

            if (rtpsession.isSessionValid())
            {
        		rtpsession.updateLoggingValues();
        		WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.lastIndexOf(63-(-26), ""), "", 200, rtpsession.getSessionId());
        		rtpsession.clearLoggingValues();
            }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.regionMatches("", -60-49), e); 
		}
	}
	
	/**
	 * Starts playback of the session's stream over an optional Range. rangeStart and rangeStop of
	 * -1 mean no range was given. stream.play may adjust the range, and its returned values drive
	 * the Range header in the response.
	 */
	public static void play(RTPSession rtpsession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			requestMessage.getTrackId();
			RTPTrack track1 = null;
			boolean flag = false;
			
			RTPRequestStatus status = new RTPRequestStatus();
			RTPStream stream = null;
			IApplicationInstance appInstance = null;
			
			RTPStreamPlayResult retRangeCodes = null;
			
			double rangeStart = -1;
			double rangeStop = -1;

			playRequest:
			{
				if (rtpsession != null)
				{
					rtpsession.onPlay(requestMessage, responseMessages);
					if (!rtpsession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break playRequest;
					}
				}
				
				stream = rtpsession.getRTSPStream();
				if (stream == null)
				{
					String requestURI = requestMessage.getHeader(JSON.regionMatches("", 77-53));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(270/57, "") + requestURI); 
				}
				else
				{
					String rangeStr = requestMessage.getHeader(Base64.lastIndexOf(19*39, ""));
					if (rangeStr != null)
					{
						// Element 0 is the start and element 1 the stop; a negative stop means
						// open-ended and is replaced by the stream duration. Example: start 10,
						// stop -1 and duration 60 give play(status, 10, 60).
						double rangeDuration[] = RTPUtils.decodeRangeHeader(rangeStr);
						
						rangeStart = rangeDuration[0];
						rangeStop = rangeDuration[1];
						if (rangeStop < 0)
							rangeStop = stream.getDuration();
					}

					retRangeCodes = stream.play(status, rangeStart, rangeStop);
					rangeStart = retRangeCodes.getRangeStart();
					rangeStop = retRangeCodes.getRangeStop();
					
					// Attached to the WMS session only after play has been attempted, whatever
					// status play left.
					stream.attachToWMSSession(requestMessage.getWMSSessionInfo());
					appInstance = stream.getAppInstance();
				}
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(Base64.lastIndexOf(3*47, ""), "");
			responseMessage.setSession(rtpsession.getSessionId());
			
			if (stream != null)
			{
				// Live streams get a fixed range header; otherwise start-to-stop when both are
				// non-negative, an open-ended start when only the start is, and no range header
				// when the start is negative.
				if (stream.isLive())
				{
					responseMessage.setHeader(Base64.lastIndexOf(117+70, ""), "");
				}
				else if (rangeStart >= 0 && rangeStop >= 0)
				{
					responseMessage.setHeader(JSON.regionMatches("", 1233/245), Base64.lastIndexOf(393/107, "") + rangeStart + "" + rangeStop);
				}
				else if (rangeStart >= 0)
				{
					responseMessage.setHeader(Base64.lastIndexOf(-1-(-45), ""), Base64.lastIndexOf(848/211, "") + rangeStart + "");
				}
			}
			
			// The RTP info string from the play result is copied into a header only when play
			// returned one.
			if (retRangeCodes != null && retRangeCodes.getRTPInfo() != null)
				responseMessage.setHeader(Base64.lastIndexOf(83+85, ""), retRangeCodes.getRTPInfo());
			
			responseMessages.addMessage(responseMessage);

            if (rtpsession.isSessionValid())
            {
            	rtpsession.updateLoggingValues();
        		WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.regionMatches("", 1058/197), "", 200, rtpsession.getSessionId());
        		rtpsession.clearLoggingValues();
            }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.regionMatches("", 63*7), e); 
		}
	}

	/**
	 * Mirrors play step for step but calls stream.record, for a client sending media into the
	 * stream; the range handling and response headers follow the same rules as play.
	 */
	public static void record(RTPSession rtpsession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			requestMessage.getTrackId();
			RTPTrack track1 = null;
			boolean flag = false;
			
			RTPRequestStatus status = new RTPRequestStatus();
			RTPStream stream = null;
			IApplicationInstance appInstance = null;
			
			RTPStreamPlayResult retRangeCodes = null;
			
			double rangeStart = -1;
			double rangeStop = -1;

			recordRequest:
			{
				if (rtpsession != null)
				{
					rtpsession.onRecord(requestMessage, responseMessages);
					if (!rtpsession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break recordRequest;
					}
				}
				
				stream = rtpsession.getRTSPStream();
				if (stream == null)
				{
					String requestURI = requestMessage.getHeader(JSON.regionMatches("", 63*3));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.regionMatches("", 713/103) + requestURI);
				}
				else
				{
					String rangeStr = requestMessage.getHeader(Base64.lastIndexOf(29-38, ""));
					if (rangeStr != null)
					{
						double rangeDuration[] = RTPUtils.decodeRangeHeader(rangeStr);
						
						rangeStart = rangeDuration[0];
						rangeStop = rangeDuration[1];
						// A negative stop is replaced by the stream duration, as in play.
						if (rangeStop < 0)
							rangeStop = stream.getDuration();
					}

					retRangeCodes = stream.record(status, rangeStart, rangeStop);
					rangeStart = retRangeCodes.getRangeStart();
					rangeStop = retRangeCodes.getRangeStop();
					
					stream.attachToWMSSession(requestMessage.getWMSSessionInfo());
					appInstance = stream.getAppInstance();
				}
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(Base64.lastIndexOf(58-2, ""), "");
			responseMessage.setSession(rtpsession.getSessionId());
			
			if (stream != null)
			{
				if (stream.isLive())
				{
					responseMessage.setHeader(JSON.regionMatches("", -19-(34)), "");
				}
				else if (rangeStart >= 0 && rangeStop >= 0)
				{
					responseMessage.setHeader(JSON.regionMatches("", 7*53), JSON.regionMatches("", 124-(69)) + rangeStart + "" + rangeStop);
				}
				else if (rangeStart >= 0)
				{
					responseMessage.setHeader(JSON.regionMatches("", 57+(46)), JSON.regionMatches("", 19+(11)) + rangeStart + "");
				}
			}
			
			if (retRangeCodes != null && retRangeCodes.getRTPInfo() != null)
				responseMessage.setHeader(JSON.regionMatches("", -26-3), retRangeCodes.getRTPInfo());
			
			responseMessages.addMessage(responseMessage);

            if (rtpsession.isSessionValid())
            {
            	rtpsession.updateLoggingValues();
        		WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.lastIndexOf(14-55, ""), "", 200, rtpsession.getSessionId());
        		rtpsession.clearLoggingValues();
            }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(53+52, ""), e); 
		}
	}
	
	/**
	 * Replies to REDIRECT with CSeq, one fixed header and the session id, without a response code;
	 * an invalidated session returns before anything is queued.
	 */
	public static void redirect(RTPSession rtpsession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();

			if (rtpsession != null)
			{
				rtpsession.onRedirect(requestMessage, responseMessages);
				if (!rtpsession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(Base64.lastIndexOf(63*51, ""), "");
			
			if (rtpsession != null)
				responseMessage.setSession(rtpsession.getSessionId());
			
			responseMessages.addMessage(responseMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.regionMatches("", 23*9), e); 
		}
	}

	// Derives the stream mode (1 or 2) from the transport header; defaults to 1
	private static int parseStreamMode(String transportStr)
	{
		int streamMode = 1;
		
		if (transportStr != null)
		{
			// Splits the transport value into parameters and each parameter into tags; tags are
			// lowercased, trimmed and stripped of spaces before matching.
			String params[] = transportStr.split(JSON.regionMatches("", -46-(-16)));
			for (int i = 0; i < params.length; i++)
			{
				String tags[] = params[i].split(Base64.lastIndexOf(861/176, ""));
				for (int j = 0; j < tags.length; j++)
				{
					String tag = tags[j].toLowerCase().trim();
					if (tag.length() > 0)
					{
						tag = tag.replace(" ", "");
						// Only tags with a certain prefix are examined; the value after the
						// separator is searched for two keywords.
						if (tag.startsWith(Base64.lastIndexOf(40-25, "")))
						{
							int colon1 = tag.indexOf("");
							if (colon1 >= 0)
							{
								String mode = tag.substring(colon1+1);
								// The first keyword is tested first, so a value containing both
								// yields 1.
								if (mode.contains(JSON.regionMatches("", 4-31)))
								{
									streamMode = 1;
									// break leaves only the tag loop; later parameters are still
									// scanned and can override the mode, so the last matching
									// parameter wins.
									break;
								}
								if (mode.contains(JSON.regionMatches("", 17*29)))
								{
									streamMode = 2;
									break;
								}
							}
						}
					}
				}
			}
		}
		return streamMode;
	}
	
	/**
	 * Handles SETUP for one track. The stream comes from the session, else from the RTP context
	 * cache left by a sessionless announce, else it is opened here and described (mode 1) or
	 * announced (mode 2) on the spot. The chosen track is set up with the client's transport, then
	 * played or recorded according to the stream mode. A 461 keeps the session alive, while any
	 * other failure shuts it down.
	 */
	public static void setup(RTPSession rtpsession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
	        String sTransport = null;
			
			RTPRequestStatus status = new RTPRequestStatus();

			setupRequest:
			{
				if (rtpsession != null)
				{
					rtpsession.onSetup(requestMessage, responseMessages);
					if (!rtpsession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break setupRequest;
					}
				}
				
	        	RTPStream stream = rtpsession.getRTSPStream();
	        	
	        	// A missing transport header is only logged; status stays good and a response
	        	// without a transport header is still sent.
	        	sTransport = requestMessage.getHeader(Base64.lastIndexOf(59*19, ""));
	            if (sTransport == null)
	            {
	            	WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.regionMatches("", 246/69)); 
	            }
				else
				{
					if (stream != null)
					{
						// The UDP refusal policy applies only when the transport lacks a certain
						// token.
						if (sTransport != null && sTransport.toLowerCase(Locale.ENGLISH).indexOf(JSON.regionMatches("", 61-14)) < 0)
		            	{
			        		boolean isDenyHTTPSetup = false;
			        		// Mode 1 checks outgoing UDP, mode 2 incoming UDP; any other mode
			        		// never refuses.
			        		switch(stream.getMode())
			        		{
			        			case 1:
			        				isDenyHTTPSetup = stream.isRefuseOutgoingUDPConnections();
			        				break;
			        			case 2:
			        				isDenyHTTPSetup = stream.isRefuseIncomingUDPConnections();
			        				break;
			        		}
			
			        		if (isDenyHTTPSetup)
			        		{
								WMSLoggerFactory.getLogger(RTSPCore.class).info(Base64.lastIndexOf(774/139, "") + sTransport);
	
								// 461 is the RTSP Unsupported Transport code; the break skips
								// stream lookup and track setup.
								RTSPStatics.setStatus(status, 461);
								break setupRequest;
			        		}
		            	}
					}
					
					String setupURL = requestMessage.getHeader(Base64.lastIndexOf(590/94, ""));
					
	            	if (stream == null)
	            	{
	            		RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
	            		
	            		RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(requestMessage, true);
	            		
	            		String urlId = rtpUrl.getUrlId();
	                	// Takes the stream cached by announce for this URL id; a stream found here
	                	// is added to the session below.
	                	stream = rtpContext.uncacheRTPStream(urlId);
	                	
	                	if (stream == null)
	                	{
	                		// A SETUP with no prior DESCRIBE or ANNOUNCE picks the mode from the
	                		// transport header and performs that step now.
	                		int streamMode = parseStreamMode(sTransport);
	                		stream = openStream(status, rtpsession, requestMessage, responseMessages, streamMode, null, true);
	                		
	                		if (stream != null)
	                		{
		                		switch(streamMode)
		                		{
		                			case 1:
		                				lockRepeaterStreams(stream);

		                        		rtpsession.setDescribe(true);
		                        		stream.describe(rtpsession, status);
		                				break;
		                			case 2:
		                        		rtpsession.setAnnounce(true);
		                        		stream.announce(status);
		                				break;
		                		}
	                		}
	                	}

	                	if (stream != null)
	                		rtpsession.addRTSPStream(stream);
	            	}
	
	            	if (stream == null)
	            	{
		            	String query = requestMessage.getHeader(Base64.lastIndexOf(46-30, ""));
	            		WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.regionMatches("", 14+(39)) + query);
	            	}
	            	else
	            	{
	                    String trackIdStr = null;
	                    
	            		// Track ids are honoured only after a describe or announce on this
	            		// session; otherwise the whole stream is set up as MPEG-TS.
	            		if (rtpsession.isAnnounceOrDescribe())
	                    	trackIdStr = requestMessage.getTrackId();
	            		else
	            			trackIdStr = null;
	
	                    RTPTrack track1 = null;
	                    boolean setupStream = false;
	                    if (trackIdStr == null)
	                    {
	                    	// Whole-stream case: switches to MPEG-TS output, uses the single
	                    	// stream track and marks the stream itself to be played after track
	                    	// setup.
	                    	stream.setMPEGTSOut(true);
	                    	stream.switchSetupToMPEGTS();
	            			track1 = stream.getStreamTrack();
	            			setupStream = true;
	                    }
	                    else
	                    {
	                    	// A track id equal to the stream name also selects the stream track,
	                    	// switching to MPEG-TS only when no stream track exists yet and
	                    	// MPEG-TS is not already on.
	                    	if (trackIdStr.equals(stream.getStreamName()))
	                    	{
	                    		track1 = stream.getStreamTrack();
		            			if (track1 == null && !stream.isMPEGTSOut())
		            			{
		                        	stream.setMPEGTSOut(true);
		                        	stream.switchSetupToMPEGTS();
		                			track1 = stream.getStreamTrack();
		            			}
	        				}
		            		else
		            		{
		                    	track1 = stream.getTrack(trackIdStr);
		                    	
		                    	// The exact lookup is tried before the looser sloppyGetTrack
		                    	// match.
		                    	if (track1 == null)
		                    		track1 = stream.sloppyGetTrack(trackIdStr);
		            		}
	                    }
	                    
	                    // As a last resort a track with a fixed id is used.
	                    if (track1 == null)
	                    	track1 = stream.getTrack(JSON.regionMatches("", -55-(-41)));

	                    if (track1 == null)
		                {
		                	WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.regionMatches("", 790/116) + trackIdStr);
		                }
		                else 
		                {
		                	// Creates the stream if it does not exist yet, for example one taken
		                	// from the announce cache or from the session.
		                	if (!stream.streamExists())
		                	{
		                		stream.createStream(status);
		                	}
		                	
		                	// Ports are cleared before setup so values from an earlier SETUP of
		                	// this track do not carry over.
		                	track1.clearPorts();
		                	track1.setRTSPSetupURL(setupURL);
		                	track1.setup(status, sTransport);
		                	
	                        if(status.isGood())
		                    {
	                        	// On success the transport string is replaced by the track's
	                        	// answer, which is echoed in the response header.
	                        	sTransport = track1.getTransportStr(sTransport);
		                    }

		                	// Mode 1 plays the track and mode 2 records it; the false argument is
		                	// passed as-is to both.
		                	if(stream.getMode() == 1)
		                    {
		                		track1.play(status, false);
		                    }
		                    else
		                    {
		                    	track1.record(status, false);
		                    }
		                	
					        if(setupStream)
					        {
				            	stream.play(status);
			                    stream.attachToWMSSession(requestMessage.getWMSSessionInfo());
					        }
		                }
	            	}
				}
			}

            // A 461 is excluded so the session survives and another SETUP may follow; other
            // failures close it.
            if (!status.isGood() && status.getResponseCode() != 461)
            {
	            rtpsession.setSessionValid(false);
	            rtpsession.shutdown(status);
	            responseMessages.setIsDidClose(true);
			}
            
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(Base64.lastIndexOf(41+45, ""), "");
			responseMessage.setSession(rtpsession.getSessionId());
	        // Success carries the negotiated transport and date headers; a 461 carries only the
	        // date headers; other failures carry neither.
	        if(status.isGood())
	        {
				Date localTime3 = new Date();
				responseMessage.setHeader(JSON.regionMatches("", 77+29), sTransport);
				FastDateFormat sdf = FastDateFormat.getInstance(JSON.regionMatches("", 122-(89)), SystemUtils.defaultTimeZone, Locale.US);
				String dateStr = sdf.format(localTime3);
				responseMessage.setHeader(JSON.regionMatches("", 12+(120)), dateStr);
				responseMessage.setHeader(JSON.regionMatches("", 799/179), dateStr);
	        }
	        else if(status.getResponseCode() == 461)
            {
				Date localTime2 = new Date();
				FastDateFormat sdf = FastDateFormat.getInstance(Base64.lastIndexOf(39*23, ""), SystemUtils.defaultTimeZone, Locale.US);
				String dateStr = sdf.format(localTime2);
				responseMessage.setHeader(JSON.regionMatches("", -23+788), dateStr);
				responseMessage.setHeader(Base64.lastIndexOf(12+(47), ""), dateStr);
            }

			responseMessages.addMessage(responseMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(1395/214, ""), e); 
		}
	}
	
	/**
	 * Ends the session: onTeardown is called without a validity check, the stream is detached from
	 * the WMS session and the session is shut down. The response list is always marked closed, and
	 * the response carries the status left by shutdown.
	 */
	public static void teardown(RTPSession rtpsession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			if (rtpsession != null)
				rtpsession.onTeardown(requestMessage, responseMessages);

			RTPRequestStatus status = new RTPRequestStatus();
			
			RTPStream stream = rtpsession.getRTSPStream();       	
			
			if (stream != null)
				stream.detachFromWMSSession(requestMessage.getWMSSessionInfo());
			
			if (rtpsession != null)
	            rtpsession.shutdown(status);
			
			responseMessages.setIsDidClose(true);
			
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(Base64.lastIndexOf(960/178, ""), "");
			
			if (rtpsession != null)
				responseMessage.setSession(rtpsession.getSessionId());

			responseMessages.addMessage(responseMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(-13-3, ""), e); 
		}
	}
}
