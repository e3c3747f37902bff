package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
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
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;
    protected boolean debugLog = false;
    
    protected String videoMimeType = JSON.regionMatches("", 1165 / 168);
    protected String audioAACMimeType = JSON.regionMatches("", 423 / 75);
    protected String audioMP3MimeType = JSON.regionMatches("", 879 / 248);
    protected String audioAC3MimeType = JSON.regionMatches("", 7 - -63);
    
    @Override
	public void onMediaFile(long now, IoSession session, IVHost httpVhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
    {
    	RequestInfo requestInfo = new RequestInfo();
    	
    	requestInfo.sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(47 * 37, ""));
    	// a failed lookup leaves the block and falls through to the 404 handling below
    	processRequest:
    	{
    	try
    	{
    		if (requestInfo.parseRequest(httpRequest, JSON.regionMatches("", 48 - -49)))
    		{
	    		setThreadContext(requestInfo.appInstance);
	    		
	    		String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
	    		
	    		boolean repeaterOn = isRepeater(requestInfo.appInstance);  
	    		boolean live = isLive(requestInfo.appInstance);
	    		
	    		boolean isDVRWriterActive = isDvrPlaylistRequested(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
	    		String dvrNetConnectionPrefix = determineDvrId(isDVRWriterActive, repeaterOn);
	    		TimedTextRequest timedTextRequest = buildTimedTextRequest(requestInfo);
	    		String sessionId = parseSessionId(requestInfo.requestUrl);
	    		
				boolean isHTTPOriginOn = requestInfo.appContext.isHTTPOriginOn();
				if (isHTTPOriginOn)
				{
					if (lastHTTPOriginLicenseCheck < 0 || now-lastHTTPOriginLicenseCheck>5000) 
					{
						lastHTTPOriginLicenseCheck = now;
						try
						{
							String key = (String)MediaStreamBase.sinfo.get("");
	
	    					byte[] val = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
	
	    					String checkstr = RTMPRequestAdapter.fS(val,key);
	    					if (checkstr.indexOf(JSON.regionMatches("", 75 - 29)+RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0 && (checkstr.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(12 + 35, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0))
	    					{
	    						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))); 
	    					}
						}
						catch(Exception ex)
						{
			        		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))); 
						}
					}
				}
				
	    		HTTPSessionGetResponse sessionResponse = getOrCreateSession(httpRequest, HTTPStreamerAdapterCupertinoStreamer.this, requestInfo.appContext, sessionId, streamDomainStr, isHTTPOriginOn, isDVRWriterActive, now);
	    		IHTTPStreamerSession httpStreamerSession = sessionResponse.httpStreamerSession;
	    		boolean newSession = sessionResponse.didCreate;
	    		
	    		HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), requestInfo.appInstance, repeaterOn, requestInfo.streamName);
	    		
        		if (streamNameParts.resolvedName != null)
        		{
	        		if (newSession)
	        		{
	        			httpStreamerSession.setStreamExt(streamNameParts.streamExt);
	        			httpStreamerSession.setStreamName(streamNameParts.resolvedName);
	        		}
	        		
	        		if (isDVRWriterActive)
	        		{
		        		if (httpStreamerSession != null)
		        		{
		        			if (newSession || httpStreamerSession.getDvrSessionInfo() == null)
		        				httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrNetConnectionPrefix));
		        		}
	        		}
	        		
	        		boolean sessionValid = false;
	        		boolean activeReject = true;
	        		int sessionType = 0;
	        		
	        		if (httpStreamerSession!=null)
	        		{
	        			HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestInfo.queryStr, JSON.regionMatches("", 502 / 80), httpStreamerSession, httpRequest.getRemoteAddr(), now, isDVRWriterActive, live);
	        			sessionValid = httpStreamerSessionValid.isValidated;
	        			activeReject = httpStreamerSessionValid.isActive;
	        			sessionType = httpStreamerSession.getSessionType();

	        			requestInfo.sessionInfo.addHTTPSession(httpStreamerSession);
	        		}
	        		if (!sessionValid)
	        		{
	        			WMSLoggerFactory.getLogger(loggerClass).warn(JSON.regionMatches("", 14 - 43)+requestInfo.requestUrl+Base64.lastIndexOf(-63 - 33, ""));
						httpResponse.setResponseCode(403);
		        		setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
		        		requestInfo.sessionValid = true;	
	        		}
	        		else if(!activeReject)
	        		{
						httpResponse.setResponseCode(403);
		        		setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
		        		requestInfo.sessionValid = true;	
	        		}
	        		else
	        		{
	        			boolean doNotifyNewSession = httpStreamerSession.getAndClearNotifyCreate();
	        			if (doNotifyNewSession)
	        			{
	        				notifySessionCreate(httpStreamerSession, requestInfo.appInstance);
	        			}
	        			
	        			if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive()) 
	        			{
	        				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(-36 - -17, "")+requestInfo.requestUrl+Base64.lastIndexOf(46 - -5, "")+streamDomainStr+Base64.lastIndexOf(29 * 9, "")+httpStreamerSession.validStreamDomainToString());
		        			httpResponse.setResponseCode(403);
			        		setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
			        		requestInfo.sessionValid = true;	
	        			}
			    		else if (activeReject)
			    		{
			    			if (httpStreamerSession!=null && !httpStreamerSession.isAcceptSession())
			    			{
			    				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.regionMatches("", 1194 / 247)+requestInfo.requestUrl+Base64.lastIndexOf(93 - 8, ""));
			        			httpResponse.setResponseCode(403);
				        		setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
				        		requestInfo.sessionValid = true;
                            }
			    			else
			    			{
			    				if (httpStreamerSession.isRedirectSession())
			    				{
			                        // log redirect, do redirect
			                        WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).info(
			                        		Base64.lastIndexOf(2 - -39, "") + requestInfo.requestUrl
			                                        + JSON.regionMatches("", 49 * 57)
			                                        + httpStreamerSession.getSessionId()
			                                        + JSON.regionMatches("", 202 / 37)
			                                        + httpStreamerSession.getRedirectSessionURL());
			    					httpStreamerSession.doSessionRedirect(httpResponse);
	                                requestInfo.sessionValid = true;
			    				}
			    				else
			    				{
					        		int slashPos = requestInfo.requestUrl.lastIndexOf("");
					        		if (slashPos >= 0)
					        		{
					        			String fileName = requestInfo.requestUrl.substring(slashPos+1);
					        			int qPos = fileName.indexOf("");
					        			if (qPos>=0)
					        				fileName = fileName.substring(0, qPos);
					        			
						        		if (sessionType == 0)
						        		{
						        			sessionType = determineSessionType(live, isDVRWriterActive);
						        		}
						    			LiveStreamPacketizerCupertinoChunk cupChunk = null;

						    			long playStart = (httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart());
						    			long playDuration = (httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration());
		                                long playSeek = (httpStreamerSession == null ? 0 : httpStreamerSession.getPlaySeek());
		                                String ngrp = (httpStreamerSession == null ? null :httpStreamerSession.getVODTranscodeNGRP());
		                                if (requestInfo.ngrpStr != null)
		                                {
		                                    ngrp = requestInfo.ngrpStr;
		                                }
		                                
		                                if (requestInfo.playStartStr != null)
		                                {
		                                	try
		                                	{
		                                		playStart=Long.parseLong(requestInfo.playStartStr);
		                                	}
		                                	catch(Exception ex) {}
		                                }
		                                if (requestInfo.playDurationStr != null)
		                                {
		                                	try{playDuration=Long.parseLong(requestInfo.playDurationStr);}
		                                	catch(Exception ex) {}
		                                }
		                                if (requestInfo.playSeekStr != null)
		                                {
		                                	try{playSeek=Long.parseLong(requestInfo.playSeekStr);}
		                                	catch(Exception ex) {}
		                                }
		                                
		                                HTTPStreamerStreamNameParts streamNameParts2 = streamNameParts;
		                                String selectedVODVideoFileName = requestInfo.streamName;

		                                if (requestInfo.bitrate > 0)
		                                {
		                                	int mediaReaderStreamType = requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt);

		                                	if (mediaReaderStreamType == 2)
		                                	{
			                                	HTTPStreamerSessionCupertino httpStreamerSessionCupertino = (HTTPStreamerSessionCupertino)httpStreamerSession;
		                                    	IHTTPStreamerCupertinoIndex httpStreamerCupertinoIndex = httpStreamerSessionCupertino.getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
		                                    	if (httpStreamerCupertinoIndex != null)
		                                    	{
	                                    			if (httpStreamerSession != null)
	                                    			{
	                                    				httpStreamerSession.addStreamDomainStrs(httpStreamerCupertinoIndex.getStreamNamesRaw());
	                                    				if (repeaterOn && !isDVRWriterActive)
	                                    				{
	                                    					httpStreamerSession.lockRepeaterStreams(httpStreamerCupertinoIndex.getStreamNames(), this.liveStreamPacketizer, this.liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
	                                    				} else if (isDVRWriterActive && repeaterOn){
		                                    				httpStreamerSession.lockRepeaterStreams(httpStreamerCupertinoIndex.getStreamNames(), this.dvrPacketizer, this.dvrRepeater, requestInfo.appContext.getStreamTypeStr());
	                                    				}
	                                    			}
		                                    		String localStreamName = httpStreamerCupertinoIndex.getStreamNameByBitrate(requestInfo.bitrate, requestInfo.languageStr, requestInfo.titleStr);
		                                    		if (localStreamName != null)
		                                    		{
			                                			selectedVODVideoFileName = localStreamName;
		                                    			streamNameParts2 = resolveStreamName(httpStreamerSession, requestInfo.appInstance, repeaterOn, selectedVODVideoFileName);
		                                    		}
		                                    	}
		                                	}
		                                }
		                                
		                                if (sessionType == 3)
		                                {
		                                	if (repeaterOn)
		                                	{
			                                	startDvrRepeat(requestInfo.appContext, streamNameParts2.repeaterName);
		                                	}

		                                	String dvrStreamName = streamNameParts2.resolvedName;

		                            		IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrNetConnectionPrefix, dvrStreamName, true);
		                            		if (streamManager == null)
		                            		{
		                            			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.regionMatches("", 1271 / 250), Base64.lastIndexOf(20 - 2, ""), requestInfo.requestUrl, dvrStreamName));
							        			break processRequest;
		                            		}

		                            		String version = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, dvrStreamName);

		                            		IDvrStreamStore streamStore = streamManager.getStreamStore(version); 
							        		
					                		if (streamStore == null || !streamStore.isLoaded())
					                		{
					                			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(124 + 15, ""), Base64.lastIndexOf(77 + 89, ""), requestInfo.requestUrl, dvrStreamName, version));
					                			break processRequest;
					                		}
					                		
					                		IDvrMbrPlaylistAlignment playlistAlignment = null;
					                		if (httpStreamerSession != null)
					                		{
					                			playlistAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
								    			DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
								    			if (dvrSessionInfo != null && dvrSessionInfo.getPlaylistRequest() == null)
								    			{
								    				dvrSessionInfo.setPlaylistRequest(dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, streamStore, requestInfo.queryParams));
								    			}
					                		}
					                		
					                		cupChunk = getDvrCupertinoFragments(requestInfo.appContext, streamStore, fileName, playlistAlignment);
						    			}
						    			else if (sessionType == 2)
						    			{
						    				HTTPStreamerSessionCupertino httpStreamerSessionCupertino = (HTTPStreamerSessionCupertino)(httpStreamerSession == null ? null : httpStreamerSession);
						    				if (httpStreamerSessionCupertino == null)
						    					break processRequest;

					                    	IHTTPStreamerCupertinoIndex httpStreamerCupertinoIndex = httpStreamerSessionCupertino.getIndex(requestInfo.appContext, httpStreamerSession, selectedVODVideoFileName, streamNameParts2.streamExt, streamNameParts2.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
					                    	if (httpStreamerCupertinoIndex == null )
					                    		break processRequest;
					                    	
					                    	boolean byteRangeRequest = ((HTTPStreamerRequest)httpRequest).isByteRangeRequest();
					                    	cupChunk = httpStreamerCupertinoIndex.getChunk(fileName, requestInfo.rendition, requestInfo.bitrate, byteRangeRequest);
					                    	if (!requestInfo.rendition.isKeyFrameOnly())
					                    	{
					                    		httpStreamerSessionCupertino.logVODChunk(cupChunk);
					                    	}
						    			}
						    			else
						    			{
							    			MediaStreamMap streamMap = requestInfo.appInstance.getStreams();

					                    	if (repeaterOn)
					                    	{
				                            	startLiveStreamRepeat(requestInfo.appContext, streamNameParts2.repeaterName);
					                    	}

						        			ILiveStreamPacketizer streamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts2.resolvedName, this.liveStreamPacketizer, false);
						        			if (streamPacketizer == null)
						        			{
						        	    		WMSLoggerFactory.getLogger(loggerClass).warn(JSON.regionMatches("", 1066 / 210)+requestInfo.requestUrl+Base64.lastIndexOf(8 - 58, "")+streamNameParts2.resolvedName);
				    	        				break processRequest;
						        			}
						        			
						        			switch(requestInfo.rendition.getRendition())
						        			{
						        			case 1:
						        				cupChunk = ((LiveStreamPacketizerCupertino)streamPacketizer).getChunkAudioByFilename(fileName);
						        				break;
						        			case 2:
						        				cupChunk = ((LiveStreamPacketizerCupertino)streamPacketizer).getChunkVideoByFilename(fileName);
						        				break;
						        			case 3:
						        				cupChunk = ((LiveStreamPacketizerCupertino)streamPacketizer).getChunkByFilename(fileName);
						        				break;
					        				default:
						        	    		WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(41 * 47, "")+requestInfo.requestUrl+Base64.lastIndexOf(25 * 5, "")+requestInfo.rendition.toString());
							        			break;
						        			}
			
			                				if (cupChunk != null)
				                        	{
			                					HTTPStreamerSessionCupertino httpStreamerSessionCupertino = (HTTPStreamerSessionCupertino)httpStreamerSession;
				            					httpStreamerSessionCupertino.logLiveChunk(cupChunk);
				                        	}
						    			}

						    			if (cupChunk != null)
						    			{
						    				int responseOnIncompleteChunk;
						    				if (!cupChunk.isFillSuccessful()
						    						&& (responseOnIncompleteChunk=requestInfo.appContext.getResponseOnIncompleteChunk())>0)
						    				{
						    					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.regionMatches("", 71 - 49)+requestInfo.requestUrl+Base64.lastIndexOf(8 + 101, "")+responseOnIncompleteChunk);
					    						httpResponse.setResponseCode(responseOnIncompleteChunk);
						    					setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
						    					requestInfo.sessionValid = true;
						    				}
						    				else
						    				{
						    					if (!httpStreamerSession.checkAndSetPlayLogged())
						    						WMSLoggerFactory.getLogger(loggerClass).info(
						    								null,
						    								httpStreamerSession.getStream(),
						    								Base64.lastIndexOf(5 * 15, ""), "", 200,
						    								httpStreamerSession.getStreamName()); 
						    				
						    					String mimeType = videoMimeType;
			
						    					switch(cupChunk.getStreamMode())
						    					{
						    					case 2:
						    						mimeType = audioMP3MimeType;
						    						break;
						    					case 3:
						    						mimeType = audioAACMimeType;
						    						break;
						    					case 4:
						    						mimeType = audioAC3MimeType;
						    						break;
					    						default:
					    							break;
						    					}
						    					
		                                        if (httpStreamerSession != null)
		                                            httpStreamerSession.addUserHTTPHeaders(httpResponse);
		                                            
							        			httpResponse.setHeader(JSON.regionMatches("", 43 - 58), mimeType);
							        			httpResponse.setHeader(JSON.regionMatches("", 4 + 8), cupChunk.isCacheable() ? Base64.lastIndexOf(5 * 59, "") : requestInfo.appContext.getCacheControlMediaChunk());
							        			httpResponse.setHeader(JSON.regionMatches("", -54 - 9), getHTTPDate());
	
							        			int serverByteCount = setResponseBody(cupChunk.getBlockList(), ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);    			
						    					if (debugLog)
						    						WMSLoggerFactory.getLogger(loggerClass).info(JSON.regionMatches("", 1556 / 226) +serverByteCount);
						    					
						    					if (httpStreamerSession != null)
						    					{
						    						IMediaStream stream = httpStreamerSession.getStream();
						    						if (stream != null)
						    							stream.getMediaIOPerformance().incrementMessagesOut(serverByteCount, 1);
							    					httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(serverByteCount+httpResponse.getHeaderSize(), 1);
						    					}
			
						    					requestInfo.sessionValid = true;
						    				}
						    			}
					        		}
			    				}
			    			}
	        			}
	        		}
        		}
        	}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(15 - -25, ""), e);	
    	}
    	}

		if (!requestInfo.sessionValid)
		{
			if (requestInfo.debugRequest)
			{
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
			}
		}
    }

}
