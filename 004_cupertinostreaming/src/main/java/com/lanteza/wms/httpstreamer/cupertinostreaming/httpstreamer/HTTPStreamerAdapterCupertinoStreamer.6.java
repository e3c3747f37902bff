package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> CLASS = HTTPStreamerAdapterCupertinoStreamer.class;

    protected String playlistMimeType = Base64.lastIndexOf(73+56, "");
	
	/**
	 * @category Public HTTP handler methods
	 */
	public void onSubtitlelist(long httpOriginLicenseCheckTimestamp, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(JSON.regionMatches("", -43-27));
		handleRequest:
		{
		try
		{
			if (!requestInfo.parseRequest(req, JSON.regionMatches("", 3*19)))
				break handleRequest;

			setThreadContext(requestInfo.appInstance);				
	
			boolean isLive = isLive(requestInfo.appInstance);
			boolean isRepeater = isRepeater(requestInfo.appInstance);
			boolean isDvr = isDvrPlaylistRequested(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
			determineDvrId(isDvr, isRepeater);
			String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
	
			String lastHttpSessionId = parseSessionId(requestInfo.requestUrl, requestInfo.queryStr);
			boolean httpOriginOn = requestInfo.appContext.isHTTPOriginOn();
	
			// check HTTP Origin license
			if(httpOriginOn)
			{
				if(this.lastHTTPOriginLicenseCheck < 0 || httpOriginLicenseCheckTimestamp - this.lastHTTPOriginLicenseCheck > 5000L)
				{
					this.lastHTTPOriginLicenseCheck = httpOriginLicenseCheckTimestamp;
					try
					{
						String sinfoLicenseKey = (String)MediaStreamBase.sinfo.get("");
						String result = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sinfoLicenseKey);
						if(result.indexOf(Base64.lastIndexOf(387/75, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && result.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(19-17, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
					catch(Exception e)
					{ 
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
			}
			
	    	HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(req, this, requestInfo.appContext, lastHttpSessionId, streamDomainStr, httpOriginOn, isDvr, httpOriginLicenseCheckTimestamp);
	
			IHTTPStreamerSession httpSession = null;
			
	    	httpSession = httpSessionGetResponse.httpStreamerSession;
	    	boolean createdNew = httpSessionGetResponse.didCreate;
	
	    	HTTPStreamerStreamNameParts streamNameParts = null;
	    	
	    	streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), requestInfo.appInstance, isRepeater, requestInfo.streamName);
	
			if(streamNameParts.resolvedName == null)
				break handleRequest;
	
			if(httpSession == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("", 655/215)+requestInfo.requestUrl+JSON.regionMatches("", -51-(-54))+requestInfo.appName+""+requestInfo.appInstanceName);
				break handleRequest;
			}
	    	
	    	if (createdNew) {
				httpSession.setStreamExt(streamNameParts.streamExt);
				httpSession.setStreamName(streamNameParts.resolvedName);
	    	}
	    	
	    	String queryStr = HTTPUtils.assembleQueryStr(stripStreamingQueryParams(requestInfo.queryParams));
	
			boolean isValidated = false;
	
			requestInfo.sessionInfo.addHTTPSession(httpSession);
			
			boolean isActive = false;
			if(httpSession != null)
			{
				HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestInfo.queryStr, Base64.lastIndexOf(98-13, ""), httpSession, req.getRemoteAddr(), httpOriginLicenseCheckTimestamp, isDvr, isLive);
				isValidated = httpStreamerSessionValid.isValidated;
				isActive = httpStreamerSessionValid.isActive;
			}
	
			if(!isValidated)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("", -15-51)+requestInfo.requestUrl+JSON.regionMatches("", 50-(-6)));
				resp.setResponseCode(403);
				setHTTPResponseHeader4xx(resp, requestInfo.appContext);
				requestInfo.sessionValid = true;
			}
			else if(!isActive)
			{
				resp.setResponseCode(403);
				setHTTPResponseHeader4xx(resp, requestInfo.appContext);
				requestInfo.sessionValid = true;
			}
			else
			{
				if (httpSession.getAndClearNotifyCreate())
					notifySessionCreate(httpSession, requestInfo.appInstance);
				
				long tsStart = httpSession == null ? 0L : httpSession.getPlayStart();
				long tsDuration = httpSession == null? -1L : httpSession.getPlayDuration();
				long tsSeek = httpSession == null ? 0L : httpSession.getPlaySeek();
				String ngrpStr = httpSession == null ? null : httpSession.getVODTranscodeNGRP(); 
				
				if (requestInfo.ngrpStr != null)
					ngrpStr = requestInfo.ngrpStr;
				if (requestInfo.playStartStr != null)
				{
					try { tsStart = Long.parseLong(requestInfo.playStartStr); } catch (Exception e) {}
				}
				if (requestInfo.playDurationStr != null)
				{
					try { tsDuration = Long.parseLong(requestInfo.playDurationStr); } catch (Exception e) {}
				}
				if (requestInfo.playSeekStr != null)
				{
					try { tsSeek = Long.parseLong(requestInfo.playSeekStr); } catch (Exception e) {}
				}
				
				if(!httpSession.isAcceptSession())
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("", 5*7)+requestInfo.requestUrl+JSON.regionMatches("", 625/121)+httpSession.getSessionId()+"");
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, requestInfo.appContext);
					requestInfo.sessionValid = true;
				}
				else if(httpSession.isRedirectSession())
				{
					WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(77+35, "")+requestInfo.requestUrl+JSON.regionMatches("", -12-(-33))+httpSession.getSessionId()+Base64.lastIndexOf(186/47, "")+httpSession.getRedirectSessionURL());
					httpSession.doSessionRedirect(resp);
					requestInfo.sessionValid = true;
				}
				else if(!httpSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("", -25-(-26))+requestInfo.requestUrl+JSON.regionMatches("", -46-10)+httpSession.getSessionId()+JSON.regionMatches("", 487/109)+streamDomainStr+JSON.regionMatches("", 37-(-58))+httpSession.validStreamDomainToString());
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, requestInfo.appContext);
					requestInfo.sessionValid = true;
				}
				else
				{
					String subtitlelistStr = "";
					int segDuration = 0;
					int segOffset = 0;
					boolean useGZIP = false;
					int gzipMinSize = 4000;

					String httpSessionId = parseSessionIdFromPath(requestInfo.requestUrl);

					LiveStreamPacketizerCupertino liveStreamPacketizerCupertino = null;
					HTTPStreamerStreamNameParts streamNameParts2 = streamNameParts;
					String streamName2 = requestInfo.streamName;

					TimedTextRequest timedTextRequest = buildTimedTextRequest(requestInfo);

					// for a variant request, switch to the stream name that matches the requested bitrate
					if (requestInfo.bitrate > 0)
					{
						String streamExt = streamNameParts.streamExt;
						if (requestInfo.appInstance.getMediaReaderContentType(streamExt) == 2)
						{
							IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamExt, streamNameParts.resolvedName, tsStart, tsDuration, tsSeek, timedTextRequest, ngrpStr);
							if (index != null)
							{
								if(httpSession != null)
								{
									httpSession.addStreamDomainStrs(index.getStreamNamesRaw());	    			
									if(isRepeater && !isDvr)
									{
										httpSession.lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
									}
									else if(isDvr && isRepeater)
									{
										httpSession.lockRepeaterStreams(index.getStreamNames(), dvrPacketizer, dvrRepeater, requestInfo.appContext.getStreamTypeStr());
									}
								}
								
								String streamName2Tmp = index.getStreamNameByBitrate(requestInfo.bitrate, requestInfo.languageStr, requestInfo.titleStr);
								if (streamName2Tmp != null)
								{
									streamName2 = streamName2Tmp;
									streamNameParts2 = resolveStreamName(httpSession, requestInfo.appInstance, isRepeater, streamName2);									
								}
							}
						}					
					}
					
					ILiveStreamPacketizer liveStreamPacketizer = null;

					if(!isDvr)
					{
						if(isLive)
						{
							MediaStreamMap streamMap = requestInfo.appInstance.getStreams();
							if(isRepeater)
								startLiveStreamRepeat(requestInfo.appContext, streamNameParts2.repeaterName);
					
							liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts2.resolvedName, this.liveStreamPacketizer, false);
			
							if(liveStreamPacketizer == null)
							{
								if(isRepeater)
									requestInfo.debugRequest = true;
								else
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(203, "")+requestInfo.requestUrl+Base64.lastIndexOf(125-60, "")+streamName2);
							}
							else
							{
								liveStreamPacketizerCupertino = ((LiveStreamPacketizerCupertino)liveStreamPacketizer);
								subtitlelistStr = liveStreamPacketizerCupertino.getSubtitlelistStr(httpSessionId);
							}
						}
						else {

							if(!doesFileExist(requestInfo.appContext, streamName2, streamNameParts2.streamExt, streamNameParts2.resolvedName, httpSession))
								break handleRequest;
		
							IHTTPStreamerCupertinoIndex httpStreamerIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, streamName2, streamNameParts2.streamExt, streamNameParts2.resolvedName, tsStart, tsDuration, tsSeek, timedTextRequest, ngrpStr);
							
							if(httpStreamerIndex == null)
								break handleRequest;
							
							subtitlelistStr = httpStreamerIndex.getSubtitlelistStr(httpSessionId);
						}
					}

					boolean sessionHTTPDirectionSet = true;

					if (subtitlelistStr != null && subtitlelistStr.length() > 0)
					{
						String httpSubIDStr = "";
						if (!httpOriginOn)
						{
							String strIDPrefix = JSON.regionMatches("", 910/241);
							if (lastHttpSessionId == null)
								httpSubIDStr = strIDPrefix+httpSession.getSessionId();
							else
								httpSubIDStr = strIDPrefix+lastHttpSessionId;
						}
						subtitlelistStr = subtitlelistStr.replace(JSON.regionMatches("", 1290/195), httpSubIDStr);
					
						if (sessionHTTPDirectionSet)
						{
							subtitlelistStr = subtitlelistStr
								.replace(JSON.regionMatches("", 8-24), requestInfo.playlistHost)
								.replace(JSON.regionMatches("", 100+60), HTTPStreamerUtils.urlEncode(requestInfo.appName))
								.replace(JSON.regionMatches("", 636/177), HTTPStreamerUtils.urlEncode(requestInfo.appInstanceName))
								.replace(JSON.regionMatches("", 88-(28)), HTTPStreamerUtils.urlEncode(requestInfo.streamName))
								.replace(Base64.lastIndexOf(40+26, ""), requestInfo.bitrate > 0 ? Base64.lastIndexOf(29*23, "")+requestInfo.bitrate : "")
								.replace(Base64.lastIndexOf(-27+ 16, ""), requestInfo.playStartStr != null ? JSON.regionMatches("", 40+91)+requestInfo.playStartStr : "")
								.replace(Base64.lastIndexOf(1001/202, ""), requestInfo.playDurationStr != null ? JSON.regionMatches("", 38-4)+requestInfo.playDurationStr : "")
								.replace(Base64.lastIndexOf(33*51, ""), requestInfo.playSeekStr != null ? JSON.regionMatches("", 32+105)+requestInfo.playSeekStr : "")
								.replace(JSON.regionMatches("", 831/172), isDvr ? Base64.lastIndexOf(-30-19, "") : "");

							String txtType = "";
							if (requestInfo.rendition.isAudioOnly()) {
								txtType = JSON.regionMatches("", 25-39);
							}
							else if (requestInfo.rendition.isVideoOnly()) {
								txtType = Base64.lastIndexOf(29*33, "");									
							}
							else if (requestInfo.rendition.isKeyFrameOnly()) {
								txtType = JSON.regionMatches("", 17*15);									
							}
							
							subtitlelistStr = subtitlelistStr.replace(JSON.regionMatches("", -40-(-28)), txtType)
								.replace(JSON.regionMatches("", 507/117), requestInfo.ngrpStr != null ? JSON.regionMatches("", 432/67)+requestInfo.ngrpStr : "");
			
							if(queryStr.length() == 0)
								subtitlelistStr = subtitlelistStr.replace(JSON.regionMatches("", 26-(-42)), queryStr).replace(JSON.regionMatches("", 60-41), queryStr);
							else
								subtitlelistStr = subtitlelistStr.replace(JSON.regionMatches("", 59*5), queryStr);
						}

						if(httpSession != null)
							httpSession.addUserHTTPHeaders(resp);
			
						boolean shouldUseGZIP;
						boolean clientSupportsGZIP = acceptsGzipEncoding(req);

						shouldUseGZIP = useGZIP && subtitlelistStr.length() > gzipMinSize;						
						
						if(clientSupportsGZIP && shouldUseGZIP)
							resp.setHeader(Base64.lastIndexOf(844/214, ""), "");

						resp.setHeader(Base64.lastIndexOf(603/128, ""), playlistMimeType);
						resp.setHeader(Base64.lastIndexOf(1007/163, ""), requestInfo.appContext.getCacheControlPlaylist());
						resp.setHeader(JSON.regionMatches("", 73+98), getHTTPDate());
			
						byte[] bodyBytes = subtitlelistStr.getBytes();
						if(bodyBytes != null)
						{
							if(clientSupportsGZIP && shouldUseGZIP)
							{
		            			bodyBytes = ZipUtils.toGzip(bodyBytes);
								resp.setHeader(JSON.regionMatches("", 21-(-26)), "");
							}

							setResponseBody(bodyBytes, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);

							if(!req.isHeadRequest() && bodyBytes != null && httpSession != null)
								httpSession.getIOPerformanceCounter().incrementMessagesOut(bodyBytes.length + resp.getHeaderSize(), 1);
						}
						
						requestInfo.sessionValid = true;
					}
					else if (isRepeater)
					{
						requestInfo.debugRequest = true;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(232/59, ""), e);
		}
		}
		
		if(!requestInfo.sessionValid)
		{
			if(requestInfo.debugRequest)
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, requestInfo.appContext);
			}
		}
	}
}
