package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.List;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private final static Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;
	
	protected String keyMimeType = Base64.lastIndexOf(59 * 47, "");
	
	protected String playStartQueryParameter = JSON.regionMatches("", 768 / 229);
	protected String dvrPlaylistStartQueryParameter = JSON.regionMatches("", 104 - 100);
	protected String playDurationQueryParameter = Base64.lastIndexOf(-64 - 37, "");
	protected String playSeekQueryParameter = JSON.regionMatches("", 23 * 53);
	protected String dvrPlaylistDurationQueryParameter = Base64.lastIndexOf(-66 - -6, "");
	protected String ngrpQueryParameter = Base64.lastIndexOf(57 * 13, "");
	
	public void onEncKey(long timerTickerStartTime, IoSession ioSession, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpResp)
	{
		RequestInfo requestInfo = new RequestInfo();
		
		requestInfo.sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.lastIndexOf(21 * 45, ""));
		
		try
		{
			// every path that leaves this block without a response falls through to the 404 handling below
			handleRequest:
			{
				if (requestInfo.parseRequest(httpReq, Base64.lastIndexOf(-9 - 53, "")) == false)
					break handleRequest;
	 
				setThreadContext(requestInfo.appInstance);
				
				if (!requestInfo.appContext.isEnableOnEncKey())
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(97 - 54, "") + requestInfo.requestUrl + Base64.lastIndexOf(192 / 57, ""));
					httpResp.setResponseCode(403);
					setHTTPResponseHeader4xx(httpResp, requestInfo.appContext);
					requestInfo.sessionValid = true;
					break handleRequest;
				}
				String streamDomain = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);

				boolean isLive = isLive(requestInfo.appInstance);
				boolean isRepeater = isRepeater(requestInfo.appInstance);
				boolean isDvrPlaylistRequested = isDvrPlaylistRequested(requestInfo.appInstance,requestInfo.queryParams,requestInfo);
				String dvrId = determineDvrId(isDvrPlaylistRequested, isRepeater);
				
				TimedTextRequest timedTextRequest = buildTimedTextRequest(requestInfo);

				String sessionId = parseSessionId(requestInfo.requestUrl);

				boolean tuHttpOriginMode = requestInfo.appContext.isHTTPOriginOn();

				if (tuHttpOriginMode)
				{
					if (lastHTTPOriginLicenseCheck < 0 || timerTickerStartTime - lastHTTPOriginLicenseCheck > 5000)
					{
						lastHTTPOriginLicenseCheck = timerTickerStartTime;

						try
						{
							String securityHash = (String) MediaStreamBase.sinfo.get("");
							String sInfoStr = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), securityHash);
							if (!(sInfoStr.indexOf(Base64.lastIndexOf(909 / 228, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) >=0 || sInfoStr.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.lastIndexOf(28 + 31, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) >=0))
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
						catch (Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
				}

				HTTPSessionGetResponse sessionResponse = getOrCreateSession(httpReq, this, requestInfo.appContext, sessionId, streamDomain, tuHttpOriginMode, isDvrPlaylistRequested, timerTickerStartTime);
				IHTTPStreamerSession httpSession = sessionResponse.httpStreamerSession;
				boolean createdNewSession = sessionResponse.didCreate;
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpReq), requestInfo.appInstance, isRepeater, requestInfo.streamName);
		
				if (streamNameParts.resolvedName == null)
					break handleRequest;

				// store the resolved stream name on a newly created session
				if (createdNewSession)
				{
					httpSession.setStreamExt(streamNameParts.streamExt);
					httpSession.setStreamName(streamNameParts.resolvedName);
				}

				boolean isSessionValid = false;
				boolean isSessionActive = false;

				if (httpSession != null)
				{
					HTTPStreamerSessionValid sessionValidateResp = markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestInfo.queryStr, Base64.lastIndexOf(-6 - -59, ""), httpSession, httpReq.getRemoteAddr(), timerTickerStartTime, isDvrPlaylistRequested, isLive);
					isSessionValid = sessionValidateResp.isValidated;
					isSessionActive = sessionValidateResp.isActive;
					requestInfo.sessionInfo.addHTTPSession(httpSession);
				}

				if (httpSession != null)
				{
					if (!isSessionValid)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.regionMatches("", 11 * 7) + requestInfo.requestUrl + Base64.lastIndexOf(49 * 15, ""));
						httpResp.setResponseCode(403);
						setHTTPResponseHeader4xx(httpResp, requestInfo.appContext);
						requestInfo.sessionValid = true;
						break handleRequest;
					}
					else if (!isSessionActive)
					{
						httpResp.setResponseCode(403);
						setHTTPResponseHeader4xx(httpResp, requestInfo.appContext);
						requestInfo.sessionValid = true;
						break handleRequest;
					}
				}

				if (httpSession == null)
					break handleRequest;

				long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
				long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
				long playSeek = httpSession == null ? 0 : httpSession.getPlaySeek();
				String ngrpString = httpSession == null ? null : httpSession.getVODTranscodeNGRP();

				String val = requestInfo.queryParams.get(ngrpQueryParameter);
				if (val != null)
					ngrpString = val;

				val = requestInfo.queryParams.get(playStartQueryParameter);
				if (val == null && isDvrPlaylistRequested)
					val = requestInfo.queryParams.get(dvrPlaylistStartQueryParameter);
				if (val != null)
				{
					try
					{
						playStart = Long.parseLong(val);
					}
					catch (Exception e)
					{
					}
				}

				val = requestInfo.queryParams.get(playDurationQueryParameter);
				if (val == null && isDvrPlaylistRequested)
					val = requestInfo.queryParams.get(dvrPlaylistDurationQueryParameter);
				if (val != null)
				{
					try
					{
						playDuration = Long.parseLong(val);
					}
					catch (Exception e)
					{
					}
				}

				val = requestInfo.queryParams.get(playSeekQueryParameter);
				if (val != null)
				{
					try
					{
						playSeek = Long.parseLong(val);
					}
					catch (Exception e)
					{
					}
				}

				String streamNameTuple = requestInfo.streamName;
				if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
				{
					// lookup the real stream name
					IHTTPStreamerCupertinoIndex cupertinoIndex = ((HTTPStreamerSessionCupertino) httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpString);

					if (cupertinoIndex != null)
					{
						if (httpSession != null)
						{
							httpSession.addStreamDomainStrs(cupertinoIndex.getStreamNamesRaw());
							if (isRepeater && !isDvrPlaylistRequested)
							{
								httpSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
							}
							else{
								if(isDvrPlaylistRequested && isRepeater)
									httpSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), dvrPacketizer, dvrRepeater, requestInfo.appContext.getStreamTypeStr());
							}
						}
					}
					String rawStreamName = cupertinoIndex == null ? null : cupertinoIndex.getStreamNameByBitrate(requestInfo.bitrate, requestInfo.languageStr, requestInfo.titleStr);
					if (rawStreamName != null)
					{
						streamNameTuple = rawStreamName;
						streamNameParts = resolveStreamName(httpSession, requestInfo.appInstance, isRepeater, streamNameTuple);
					}
				}

				CupertinoEncInfo encInfo = null;
				
				String streamName = streamNameParts.resolvedName;
				if(isDvrPlaylistRequested)
				{
					IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamName, true);

					if (dvrStreamManager == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(9 * 5, "") + requestInfo.requestUrl + Base64.lastIndexOf(-36 - -27, "") + streamName);
						break handleRequest;
					}

					String dvrVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName);
					
					if (dvrStreamManager.getStreamStore(dvrVersion) == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.regionMatches("", -66 - -27) + requestInfo.requestUrl + JSON.regionMatches("", 37 + 30) + streamName + "" + dvrVersion);
						break handleRequest;
					}
					
					if (dvrStreamManager instanceof DvrStreamManagerBase) 
					{
						List<IDvrEncryptionInfo> encList = ((DvrStreamManagerBase)dvrStreamManager).getCurrentEncryptions();
						if(encList.isEmpty())
							break handleRequest;
						
						for (IDvrEncryptionInfo iDvrEncryptionInfo : encList)
							if(iDvrEncryptionInfo instanceof CupertinoEncInfo)
							{
								encInfo = (CupertinoEncInfo)iDvrEncryptionInfo;
								break;
							}
					}

					if(encInfo == null)
						break handleRequest;
					
				}
				else if (isLive)
				{
					ILiveStreamPacketizer mediaStream = requestInfo.appInstance.getStreams().getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
					if (mediaStream == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.regionMatches("", 46 - 29) + requestInfo.requestUrl + JSON.regionMatches("", 110 + 78) + liveStreamPacketizer);
						break handleRequest;
					}

					encInfo = ((LiveStreamPacketizerCupertino) mediaStream).getEncryptionInfo();
				}
				else
				{
					IHTTPStreamerCupertinoIndex cupertinoIndex = httpSession == null ? null : ((HTTPStreamerSessionCupertino) httpSession).getIndex(requestInfo.appContext, httpSession, streamNameTuple, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpString);

					if (cupertinoIndex == null)
						break handleRequest;

					encInfo = cupertinoIndex.getEncInfo();
				}

				if (encInfo == null || !encInfo.isInternal())
					break handleRequest;
				
				requestInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino) httpSession, httpReq, httpResp);
				
				if (!httpSession.isAcceptSession())
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(70 + 39, "") + requestInfo.requestUrl + JSON.regionMatches("", 72 - 47));
					httpResp.setResponseCode(403);
					setHTTPResponseHeader4xx(httpResp, requestInfo.appContext);
					requestInfo.sessionValid = true;
					break handleRequest;
				}
				
				if (httpSession.isRedirectSession())
				{
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.regionMatches("", 2 - 41) + requestInfo.requestUrl + Base64.lastIndexOf(-9 - -40, "") + httpSession.getSessionId() + JSON.regionMatches("", 43 * 25) + httpSession.getRedirectSessionURL());
					httpSession.doSessionRedirect(httpResp);
					requestInfo.sessionValid = true;
					break handleRequest;
				}
				
				byte[] keyData = encInfo.getEncKeyBytes();
				if (keyData == null)
					break handleRequest;
				
				requestInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino) httpSession, httpReq, httpResp, keyData);

				// add user specified headers
				if (httpSession != null)
					httpSession.addUserHTTPHeaders(httpResp);

				httpResp.setHeader(JSON.regionMatches("", 782 / 117), keyMimeType);
				httpResp.setHeader(Base64.lastIndexOf(1373 / 247, ""), requestInfo.appContext.getCacheControlEncKey());
				httpResp.setHeader(JSON.regionMatches("", 19 * 29), getHTTPDate());
				httpResp.getOutputStream().write(keyData);
				
				if (keyData != null && httpSession != null)
				{
					httpSession.getIOPerformanceCounter().incrementMessagesOut(keyData.length + httpResp.getHeaderSize(), 1);
				}
				
				requestInfo.sessionValid = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", -39 - 52), e);
		}
		
		if (!requestInfo.sessionValid)
		{
			if (requestInfo.debugRequest)
			{
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest) httpReq).getRTMPRequest());
			}
			else
			{
				httpResp.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResp, requestInfo.appContext);
			}
		}
	}
}
