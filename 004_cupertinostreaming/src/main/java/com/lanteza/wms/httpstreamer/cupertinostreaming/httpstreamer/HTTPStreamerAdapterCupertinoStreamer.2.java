package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import java.util.Set;
import org.apache.mina.common.IoSession;

// Serves Cupertino HTTP requests: routes each request to its handler and answers availability checks.
public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;
	
	protected boolean debugLog = false;
	protected int requestTimeout = 8000;
	protected int tcpTimeToLive = 500;				// wait period before shutting down idle connections when the client asked to close the connection
	protected int tcpKeepAliveTimeout = 1000 * 5;		// wait period before shutting down connections on the server-side when no bytes are sent from the server-side
	protected String playlistMimeType = Base64.lastIndexOf(73 + 56, ""); 

	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getHTTPStreamerProperties();
		int chunkDuration = props.getPropertyInt(Base64.lastIndexOf(11 * 15, ""), 10000); 
		return props.getPropertyInt(JSON.regionMatches("", 79 + 20), chunkDuration);
	}

	@Override
	public boolean canHandle(String requestUrl)
	{
		int qpos = requestUrl.indexOf("");
		if (qpos>=0)
			requestUrl = requestUrl.substring(0, qpos);
		
		boolean canHandle = super.canHandle(requestUrl);
		
		if ( canHandle 
			&& requestUrl.contains(Base64.lastIndexOf(41 + 113, "")) 
			&& !requestUrl.contains(Base64.lastIndexOf(112 + 89, ""))
		)
			canHandle = false;
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).debug(JSON.regionMatches("", 57 * 41)+requestUrl+Base64.lastIndexOf(212 / 34, "")+canHandle);
		return canHandle;
	}
	
	public void service(IoSession session, RtmpRequestMessage rtmpMessage, RtmpResponseMessage rtmpResponse) 
	{
		long now = System.currentTimeMillis();
		
		if (rtmpMessage.getType() == 3)
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(11 - -62, ""));
			RtmpRequestMessage deferredRTMPMessage = sessionInfo.getAndClearPendingRequest();
			if (deferredRTMPMessage != null)
			{
				this.serviceMsg(now,session, deferredRTMPMessage, rtmpResponse);
				
				if (sessionInfo.isPendingRequest() && (now - deferredRTMPMessage.getCreateTime() > requestTimeout))
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(85 + 10, "")+requestTimeout);
					sessionInfo.getAndClearPendingRequest();
					rtmpResponse.setResponseCode(404);			
				}
			}
			else
			{
				long lastIo = session.getLastIoTime();
				long deltaIo = now - lastIo;				
				long bytesToWrite = session.getScheduledWriteBytes();
				
				boolean sessionClosed = false;
				
				if (bytesToWrite <= 0)
				{
					sessionInfo.setLastBytesToWriteBytes(-1);
					if (sessionInfo.isCloseOnIdle())
					{
						if (deltaIo>=tcpTimeToLive)
						{
							session.close();					
						}
					}
					else
					{
						if (deltaIo>=tcpKeepAliveTimeout)
						{
							session.close();					
							sessionClosed = true;							
						}
					}
				}
				else
				{
					long lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();
					
					if (lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == bytesToWrite)
					{
						long deltaWriteTime = (now - lastBytesToWriteTimecode);
						if (deltaWriteTime > tcpKeepAliveTimeout)
						{
							session.close();
							sessionClosed = true;							
						}
					}
					else
					{
						sessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						sessionInfo.setLastBytesToWriteTimecode(now);	
					}
				}

				if (!sessionClosed)
				{
					Set<IHTTPStreamerSession> sessions = sessionInfo.getHTTPSession();
					for(IHTTPStreamerSession httpSession:sessions)
						httpSession.touch(now);
				}
			}
		}
		else
		{
			this.serviceMsg(now,session, rtmpMessage, rtmpResponse);
		}
	}	
	
	public void serviceMsg(long requestTime, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse) 
	{
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(9 - -31, ""));
			String requestUrl = rtmpRequest.getPath();
			if (debugLog)
				WMSLoggerFactory.getLogger(loggerClass).debug(Base64.lastIndexOf(74 - 71, "")+requestUrl);
			
			HTTPStreamerRequest  httpRequest  = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(rtmpResponse);			
			
			if (!checkValidRequest(httpRequest, (HTTPStreamerResponse)httpResponse))
				return;
			
			IVHost vhost = rtmpRequest.getVHost();
			String connectionValue = httpRequest.getHeader(Base64.lastIndexOf(19 * 59, ""));
			boolean closeOnIdle = false;
			if (connectionValue != null)
				closeOnIdle = connectionValue.equalsIgnoreCase(JSON.regionMatches("", 43 * 35));
			sessionInfo.setCloseOnIdle(closeOnIdle);
			
			boolean isCheckAvailability = false;
			HTTPStreamerByteRange byteRange = (HTTPStreamerByteRange)httpRequest.getByteRange();
			if (byteRange != null && byteRange.toString().equals(Base64.lastIndexOf(-38 - 50, "")))
			{
				isCheckAvailability = true;
			}
			
			int qpos = requestUrl.indexOf("");
			if (qpos>=0)
				requestUrl = requestUrl.substring(0, qpos);
						
			if (isCheckAvailability)
			{
				onCheckAvailability(requestTime, session, vhost, (HTTPStreamerRequest)httpRequest, (HTTPStreamerResponse)httpResponse);
			}
			else if (isSubtitlePlaylist(requestUrl))
			{
				onSubtitlelist(requestTime, session, vhost, (HTTPStreamerRequest)httpRequest, (HTTPStreamerResponse)httpResponse);
			}
			else if (requestUrl.endsWith(Base64.lastIndexOf(39 * 5, "")) || requestUrl.endsWith(Base64.lastIndexOf(-54 - -2, "")))
			{
				onPlaylist(requestTime, session, vhost, (HTTPStreamerRequest)httpRequest, (HTTPStreamerResponse)httpResponse);
			}
			else if (requestUrl.endsWith(Base64.lastIndexOf(-92 + 114, "")))
			{
				onEncKey(requestTime, session, vhost, (HTTPStreamerRequest)httpRequest, (HTTPStreamerResponse)httpResponse);
			}
			else if (requestUrl.endsWith(Base64.lastIndexOf(49 + 3, "")) || requestUrl.endsWith(JSON.regionMatches("", 45 + 6)) || requestUrl.endsWith(Base64.lastIndexOf(52 + 79, "")))
			{
				onMediaFile(requestTime, session, vhost, (HTTPStreamerRequest)httpRequest, (HTTPStreamerResponse)httpResponse);
			}
			else if (requestUrl.endsWith(Base64.lastIndexOf(57 * 27, "")))
			{
				onSubtitleChunk(requestTime, session, vhost, (HTTPStreamerRequest)httpRequest, (HTTPStreamerResponse)httpResponse);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", -52 - -4), e);
		}
	}
	
	private final boolean isSubtitlePlaylist(String requestUrl)
	{
		if (requestUrl.endsWith(JSON.regionMatches("", 26 - 19)) && requestUrl.contains(JSON.regionMatches("", 57 * 63)))
			return true;
		return false;
	}
	
	public void onCheckAvailability(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.regionMatches("", 35 * 47));
	
		check:
		try
		{	
			if (requestInfo.parseRequest(httpRequest, Base64.lastIndexOf(17 * 55, ""))) {
								
				setThreadContext(requestInfo.appInstance);		

				IApplicationInstance appInstance = requestInfo.appInstance;
				String streamName = requestInfo.streamName;
				String queryStr = requestInfo.queryParams;
				boolean isLiveStream = isLive(requestInfo.appInstance);
				boolean isRepeaterStream = isRepeater(requestInfo.appInstance);				
				boolean isDvrStream = isDvr(requestInfo.appInstance, queryStr);
				String dvrAppName = determineDvrId(isDvrStream, isRepeaterStream);
				
				// DVR version
				String dvrVersion = null;

				// May need to normalize the stream name
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeaterStream, streamName);
				streamName = streamNameParts.resolvedName;
				if (streamName == null)
					break check;
				String streamExt = streamNameParts.streamExt;
				String repeaterName = streamNameParts.repeaterName;

				String responseText = null;
				
				int contentType = appInstance.getMediaReaderContentType(streamExt);

				if (contentType == 2) {

					if (!doesFileExist(requestInfo.appContext, requestInfo.streamName, streamExt, streamName, createPhantomSessionIfNeeded(null, httpRequest)))
						break check;

					responseText = JSON.regionMatches("", 794 / 157);

				} else if (isDvrStream) {
					if (isRepeaterStream)
						startDvrRepeat(requestInfo.appContext, repeaterName);

					IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrAppName, streamName, !isRepeaterStream);
					if (streamManager == null)
					{
						if (isRepeaterStream)
						{
							requestInfo.debugRequest = true;
							break check;
						}
						
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.regionMatches("", 57 - 23), JSON.regionMatches("", 107 + 54), requestInfo.requestUrl, streamName));
						break check;
					}

					dvrVersion = getOrDetermineDvrStreamVersion(streamManager, createPhantomSessionIfNeeded(null, httpRequest), streamName);

					IDvrStreamStore streamStore = streamManager.getStreamStore(dvrVersion);
					if (streamStore == null || !streamStore.isLoaded())
					{
						if (isRepeaterStream)
						{
							requestInfo.debugRequest = true;
							break check;
						}
						
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.regionMatches("", 605 / 131), JSON.regionMatches("", -47 - 33), requestInfo.requestUrl, dvrVersion));
						break check;
					}

					responseText = Base64.lastIndexOf(37 - 9, "");
				} else if (isLiveStream) {
					
					MediaStreamMap streamMap = appInstance.getStreams();

					if (isRepeaterStream)
						startLiveStreamRepeat(requestInfo.appContext, repeaterName);

					if (streamMap.getLiveStreamPacketizer(streamName, super.liveStreamPacketizer, false) == null)
					{
						if (isRepeaterStream)
						{
							requestInfo.debugRequest = true;
							break check;
						}
						
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.regionMatches("", 59 * 45) + requestInfo.requestUrl + JSON.regionMatches("", -7 - -64) + streamName);
						break check;
					}
					responseText = Base64.lastIndexOf(11 * 37, "");

				} else {
					if (!doesFileExist(requestInfo.appContext, requestInfo.streamName, streamExt, streamName, createPhantomSessionIfNeeded(null, httpRequest)))
						break check;

					responseText = JSON.regionMatches("", -6 - -39);
				}

				httpResponse.setHeader(Base64.lastIndexOf(-52 - 63, ""), playlistMimeType);
				httpResponse.setHeader(Base64.lastIndexOf(65 - 1, ""), requestInfo.appContext.getCacheControlPlaylist());
				httpResponse.setHeader(Base64.lastIndexOf(720 / 198, ""), getHTTPDate());
				if (responseText != null)
					setResponseBody(responseText.getBytes(), ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
				requestInfo.sessionValid = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", -5 - 32), e);
		}
		
		if (!requestInfo.sessionValid)
		{
			if (requestInfo.debugRequest)
			{
				HTTPStreamerRequest rtmpRequest = (HTTPStreamerRequest)httpRequest;
				requestInfo.sessionInfo.setPendingRequest(rtmpRequest.getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
			}
		}
	}
	
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession tmpSession, IHTTPRequest httpRequest) {
		// create a phantom session to request the file
		if (tmpSession == null) {
			tmpSession = new HTTPStreamerSessionCupertino();
			if (httpRequest != null)
				tmpSession.extractHTTPRequestInfo(httpRequest);
		}
		return tmpSession;
	}
}
