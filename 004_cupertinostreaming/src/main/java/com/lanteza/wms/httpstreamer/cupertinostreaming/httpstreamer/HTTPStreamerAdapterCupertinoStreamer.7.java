package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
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
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;

	protected String ngrpQueryParameter = Base64.lastIndexOf(57 * 13, "");
	
	public void onSubtitleChunk(long xferTime, IoSession session, IVHost vhost, IHTTPRequest inReq, IHTTPResponse inResp)
	{
		RequestInfo req = new RequestInfo();
		req.sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.regionMatches("", 651 / 116));

		processRequest:
		try
		{
			if (req.parseRequest(inReq,JSON.regionMatches("", 56 + 17)))
			{
				setThreadContext(req.appInstance);
				
				String streamDomainStr = getStreamDomainStr(req.appInstance,req.streamName);			
				boolean isLive = isLive(req.appInstance);			
				boolean isRepeater = isRepeater(req.appInstance);
				boolean isDvr = isDvr(req.appInstance,req.queryParams);

				String dvrApplicationInstance = determineDvrId(isDvr, isRepeater);
				
				TimedTextRequest timedTextRequestFilter = buildTimedTextRequest(req);
								
				String requestSessionId = parseSessionId(req.requestUrl);
			
				boolean isHttpOrigin = req.appContext.isHTTPOriginOn();
				if (isHttpOrigin)
				{
					if (super.lastHTTPOriginLicenseCheck < 0 || xferTime - super.lastHTTPOriginLicenseCheck > 5000L)
					{
						super.lastHTTPOriginLicenseCheck = xferTime;
						
						try
						{
							String privateKey = (String)MediaStreamBase.sinfo.get("");
							BigInteger lic = (BigInteger)MediaStreamBase.sinfo.get("");
							String strLic = RTMPRequestAdapter.fS(lic.toByteArray(), privateKey);
							if (strLic.indexOf(JSON.regionMatches("", 1444 / 231)+RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0 && strLic.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.regionMatches("", 5 * 39))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0)
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
						catch(Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
				}
				
				HTTPSessionGetResponse sessionGetResponse = getOrCreateSession(inReq,this,req.appContext, requestSessionId,streamDomainStr,isHttpOrigin,isDvr,xferTime);
				IHTTPStreamerSession httpSession = sessionGetResponse.httpStreamerSession;
				boolean isCreate = sessionGetResponse.didCreate;

				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, inReq), req.appInstance, isRepeater, req.streamName);
				String streamName = streamNameParts.resolvedName;

				if (streamName!=null)
				{	
					if (isCreate)
					{
						httpSession.setStreamExt(streamNameParts.streamExt);
						httpSession.setStreamName(streamName);
					}			

					if (isDvr && httpSession != null)
					{
						if (isCreate || httpSession.getDvrSessionInfo() == null)
						{
							httpSession.setDvrSessionInfo(new DvrSessionInfo(req.appInstance,dvrApplicationInstance));
						}
					}
					
					boolean isValidated = false;
					boolean isActive = true;
					int sessionType = 0;
			
					if (httpSession != null)
					{
						HTTPStreamerSessionValid sessionValid = markSessionValid(req.appInstance,streamName,streamNameParts.streamExt,req.queryStr,JSON.regionMatches("", -22 - 25),httpSession,inReq.getRemoteAddr(), xferTime, isDvr, isLive);

						isValidated = sessionValid.isValidated;
						isActive = sessionValid.isActive;		
						sessionType = httpSession.getSessionType();	
					
						req.sessionInfo.addHTTPSession(httpSession);
					}
				
					// check verification
					if (!isValidated)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(55 * 53, "")+req.requestUrl+Base64.lastIndexOf(846 / 209, ""));
						inResp.setResponseCode(403);
						setHTTPResponseHeader4xx(inResp,req.appContext);
						req.sessionValid = true;
					}
					else if (!isActive)
					{
						inResp.setResponseCode(403);
						setHTTPResponseHeader4xx(inResp,req.appContext);
						req.sessionValid = true;
					}
					else
					{	
						if (httpSession.getAndClearNotifyCreate())
							notifySessionCreate(httpSession, req.appInstance);
						
						if (!httpSession.isValidStreamDomainStr(streamDomainStr) && req.appContext.isStreamDomainProtectionActive())
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(JSON.regionMatches("", 8 + 33)+req.requestUrl+Base64.lastIndexOf(613 / 102, "")+streamDomainStr+Base64.lastIndexOf(117 - 60, "")+httpSession.validStreamDomainToString());
							inResp.setResponseCode(403);
							setHTTPResponseHeader4xx(inResp,req.appContext);
							req.sessionValid = true;
						}
						else if (isActive)
						{
							if (httpSession == null || httpSession.isAcceptSession())
							{
								if (httpSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(loggerClass).info(JSON.regionMatches("", -60 - -22)+req.requestUrl+JSON.regionMatches("", 1216 / 235)+httpSession.getSessionId()+JSON.regionMatches("", 26 - 8)+httpSession.getRedirectSessionURL());
									
									httpSession.doSessionRedirect(inResp);
									req.sessionValid = true;
								}
								else
								{
									// get the filename
									int fnIdx = req.requestUrl.lastIndexOf("");
									if (fnIdx>=0)
									{
										String filename = req.requestUrl.substring(fnIdx+1);
		
										// cut the filename at the separator
										int extIdx = filename.indexOf("");
										if (extIdx>=0)
											filename = filename.substring(0,extIdx);			

										if (sessionType == 0)
											sessionType = determineSessionType(isLive, isDvr);

										long playBaseSegmentIndex = 0;
										long playSegmentCount = -1;
										long playReverseSegmentCount = 0;
										String playNGroup = null;
										if (httpSession != null)
										{	
											playBaseSegmentIndex = httpSession.getPlayStart();
											playSegmentCount = httpSession.getPlayDuration();
											playReverseSegmentCount = httpSession.getPlaySeek();
											playNGroup = httpSession.getVODTranscodeNGRP();
										}
										
										String ngrp = req.queryParams.get(this.ngrpQueryParameter);
										if (ngrp!=null)
											playNGroup = ngrp;
					
										// handle multistream mapping
										HTTPStreamerStreamNameParts resolvedStreamNameParts = streamNameParts; 
										String resolvedStreamName = req.streamName;
										if (req.bitrate > 0)
										{
											int playerType = req.appInstance.getMediaReaderContentType(streamNameParts.streamExt);
											if (playerType == 2)
											{	
												IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(req.appContext,httpSession, req.streamName,streamNameParts.streamExt,streamNameParts.resolvedName, playBaseSegmentIndex, playSegmentCount, playReverseSegmentCount,timedTextRequestFilter, playNGroup);
												if (index != null)
												{
													if (httpSession != null)
													{
														httpSession.addStreamDomainStrs(index.getStreamNamesRaw());
														if (isRepeater && !isDvr)
															httpSession.lockRepeaterStreams(index.getStreamNames(),super.liveStreamPacketizer,super.liveStreamRepeater,req.appContext.getStreamTypeStr());
														else if (isDvr && isRepeater)
															httpSession.lockRepeaterStreams(index.getStreamNames(),super.dvrPacketizer,super.dvrRepeater,req.appContext.getStreamTypeStr());
													}
													
													String resolvedStream = index.getStreamNameByBitrate(req.bitrate, req.languageStr, req.titleStr);
													if (resolvedStream != null)
													{
														resolvedStreamName = resolvedStream;
														resolvedStreamNameParts = resolveStreamName(httpSession,req.appInstance,isRepeater,resolvedStreamName);
													}
												}
											}
										}
										
										String chunk = "";
										
										String streamSessionId = parseSessionIdFromPath(req.requestUrl);
										
										if (sessionType == 3)
										{
											chunk = "";									
										}
										else if (sessionType == 2)	// vod
										{
											IHTTPStreamerCupertinoIndex index = (httpSession == null) ? null : ((HTTPStreamerSessionCupertino)httpSession).getIndex(req.appContext,httpSession,resolvedStreamName,resolvedStreamNameParts.streamExt,resolvedStreamNameParts.resolvedName, playBaseSegmentIndex, playSegmentCount, playReverseSegmentCount,timedTextRequestFilter, playNGroup);
											if (index == null)
												break processRequest;
											
											chunk = index.getSubtitleChunk(filename,streamSessionId,((HTTPStreamerRequest) inReq).isByteRangeRequest());
										}
										else // live and dvr
										{						
											MediaStreamMap streams = req.appInstance.getStreams();
											
											if (isRepeater)
												startLiveStreamRepeat(req.appContext, resolvedStreamNameParts.repeaterName);
																				
											ILiveStreamPacketizer livePacketizer = streams.getLiveStreamPacketizer(resolvedStreamNameParts.resolvedName,super.liveStreamPacketizer,false);
											if (livePacketizer == null)
											{
												if(isRepeater)
													req.debugRequest = true;
												else
													WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(379 / 67, "")+req.requestUrl+JSON.regionMatches("", -51 - 41)+streamNameParts.resolvedName);
											}						
											else
											{
												chunk = ((LiveStreamPacketizerCupertino)livePacketizer).getSubtitleChunk(filename,streamSessionId,((HTTPStreamerRequest) inReq).isByteRangeRequest());
											}
										}
										
										String playlist = "";
										if (!StringUtils.isEmpty(chunk))
											playlist += chunk;
						
										if (httpSession!=null)
											httpSession.addUserHTTPHeaders(inResp);
										
										inResp.setHeader(Base64.lastIndexOf(57 - -3, ""),"");	
										inResp.setHeader(Base64.lastIndexOf(11 * 13, ""),req.appContext.getCacheControlPlaylist());
										inResp.setHeader(Base64.lastIndexOf(816 / 244, ""),getHTTPDate());
											
										byte[] b = playlist.getBytes(Base64.lastIndexOf(3 * 33, ""));
										if (b!=null)
										{
											setResponseBody(b,((HTTPStreamerRequest) inReq).getByteRange(),(HTTPStreamerResponse) inResp);
	
											if (!inReq.isHeadRequest() && b!=null && httpSession!=null)
												httpSession.getIOPerformanceCounter().incrementMessagesOut(inResp.getHeaderSize() + b.length, 1);
										}					
						
										req.sessionValid = true;
									}
								}
							}
							else
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(47 * 61, "")+req.requestUrl+Base64.lastIndexOf(57 + 110, ""));
								inResp.setResponseCode(403);
								setHTTPResponseHeader4xx(inResp,req.appContext);
								req.sessionValid = true;
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", 569 / 147),e);
		}

		if (!req.sessionValid)
		{
			if (req.debugRequest)
				req.sessionInfo.setPendingRequest(((HTTPStreamerRequest) inReq).getRTMPRequest());
			else
			{
				inResp.setResponseCode(404);
				setHTTPResponseHeader4xx(inResp,req.appContext);
			}
		}
	}

}
