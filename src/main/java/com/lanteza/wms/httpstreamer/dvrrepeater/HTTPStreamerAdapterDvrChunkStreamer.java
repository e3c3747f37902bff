/*
 * Serves HTTP requests for raw DVR chunks: it checks whether a URI is handled, validates the
 * request and its session, then gathers the stored chunks for the requested tracks and fragment
 * range and writes them, serialized, as the response body. service is the entry point. Type 3
 * requests retry a parked request or check the health of the TCP connection. Other requests go to
 * serviceMsg, which routes matching paths to onDvrChunk. onDvrChunk uses findStreamManager,
 * canRepeat and collectChunks, and shares sessionIdMap across requests so later requests for the
 * same application instance reuse one session.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * Acts as its own session factory: onDvrChunk passes this to getOrCreateSession, which can then
 * call createHTTPSessionInstance.
 */
public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Logger key used by canHandle; the other methods pass the class literal directly.
	 */
	private static final Class<HTTPStreamerAdapterDvrChunkStreamer> ownClass = HTTPStreamerAdapterDvrChunkStreamer.class;
	
	/**
	 * Guards the verbose info logging. init turns it on from adapter properties, vhost properties
	 * or a debug-enabled logger.
	 */
	protected boolean debugLog = false;
	
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;
	
	/**
	 * Milliseconds a parked request may stay pending before service answers it with 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds after which a close-on-idle connection with nothing queued to write is
	 * closed.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle limit for keep-alive connections, and also how long the queued byte count may stay
	 * unchanged before the connection is treated as stalled.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Content type sent with every chunk body; init may replace it from a property.
	 */
	protected String chunkMimeType =  Base64.lastIndexOf(49*15, "");

	/**
	 * Maps an application instance context string to the session id last created for it. A newly
	 * created session overwrites the entry.
	 */
	protected Map <String, String> sessionIdMap = new HashMap<String, String>();

	public HTTPStreamerAdapterDvrChunkStreamer()
	{
		super();
	}
	
	/**
	 * super.init must run first so the properties are ready. Each read passes the current value as
	 * its default, so a later source overrides an earlier one only when it sets the property.
	 */
	public void init()
	{
		super.init();
		
		setSessionProtocol(5);
		
		chunkMimeType = getProperties().getPropertyStr(JSON.regionMatches("", 1 - -6), chunkMimeType);
	    
		requestTimeout  = getProperties().getPropertyInt(Base64.lastIndexOf(-56 - -61, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(JSON.regionMatches("", 38- -25), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(JSON.regionMatches("", 59*33), tcpKeepAliveTimeout);
        debugLog = getProperties().getPropertyBoolean(JSON.regionMatches("", 37 -25), debugLog);

     	// The vhost settings are read after the adapter's own, so they win for debugLog. A
     	// debug-enabled logger then forces it on whatever the properties say.
     	debugLog = vhost.getProperties().getPropertyBoolean(Base64.lastIndexOf(283/45, ""), debugLog);
     	debugLog = vhost.getProperties().getPropertyBoolean(Base64.lastIndexOf(912/210, ""), debugLog);
		if (WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.class).isDebugEnabled())
			debugLog = true;
	}
	
	
	/**
	 * Removes any query part, accepts what the base class accepts, and otherwise accepts URIs that
	 * contain one fixed marker substring.
	 */
	public boolean canHandle(String uri)
	{
		int queryStart = uri.indexOf("");
		if (queryStart >= 0)
			uri = uri.substring(0,queryStart);

		boolean handle = super.canHandle(uri);
		
		if (!handle)
			handle = uri.indexOf(JSON.regionMatches("", 69 + 81)) >= 0;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(ownClass).info(Base64.lastIndexOf(-10 - 38, "") + uri + Base64.lastIndexOf(19 - 36, "") + handle);
		
		return handle;
	}
	
	/**
	 * curTime is taken once and used for every timeout check in this call. It is also passed on as
	 * the request time.
	 */
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
        long curTime = System.currentTimeMillis();
        
		// In the type 3 branch the incoming message is not served itself: either the session's
		// parked request is retried, or the connection is checked for idleness and stalls.
		if (rtmpRequest.getType() == 3)
		{
	        RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(29 * 43, ""));
	        
			// Getting the request also clears it, so serviceMsg must park it again to keep it
			// waiting. Example: a request created at 1000 and still parked at 9500 has waited 8500
			// ms, which is more than 8000, so it is dropped and answered with 404.
			RtmpRequestMessage rtmpReq = rtmpSessionInfo.getAndClearPendingRequest();
			
			if (rtmpReq != null)
			{
				serviceMsg(curTime,session, rtmpReq, rtmpResponse);
				if (rtmpSessionInfo.isPendingRequest())
				{
					if ((curTime - rtmpReq.getCreateTime()) > requestTimeout)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.class).warn(JSON.regionMatches("", -43 + 83) + requestTimeout); 
						rtmpReq = rtmpSessionInfo.getAndClearPendingRequest();
						
						rtmpResponse.setResponseCode(404);
					}
				}
			}
			else
			{
				// Time since the last read or write, and bytes still queued to be sent.
				long lastIo = curTime - session.getLastIoTime();
				long b2w = session.getScheduledWriteBytes();

				boolean sessionClosed = false;
				
				// Nothing is queued, so the stall marker is reset to -1 and a new stall check
				// starts fresh. Close-on-idle connections use the short tcpTimeToLive. In that
				// branch sessionClosed stays false, so their HTTP sessions are still touched
				// below.
				if (b2w <=0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (lastIo >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else
					{
						if (lastIo >= tcpKeepAliveTimeout)
						{
							session.close();
							sessionClosed = true;
						}
					}
				}
				else
				{
					// Detects a stalled write: the same queued byte count seen again more than
					// tcpKeepAliveTimeout after it was first recorded closes the connection.
					// Example: 2000 bytes queued at t=0 and still 2000 at t=5100 gives a close.
					// Any change in the count records the new count and time instead.
					long lb2w = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lb2wt = rtmpSessionInfo.getLastBytesToWriteTimecode();
					if (lb2w != -1 && lb2w == b2w)
					{
						if ((curTime - lb2wt) > tcpKeepAliveTimeout)
						{
							session.close();
							sessionClosed = true;
						}
					}
					else
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(b2w);
						rtmpSessionInfo.setLastBytesToWriteTimecode(curTime);
					}
				}
				
				// Touching keeps each HTTP session on this connection alive while the connection
				// stays open.
				if (!sessionClosed)
				{
					for(IHTTPStreamerSession httpSession : rtmpSessionInfo.getHTTPSession())
		        		httpSession.touch(curTime);
				}
			}			
		}
		else
		{
			serviceMsg(curTime,session, rtmpRequest, rtmpResponse);
		}
	}
	
	/**
	 * The first parameter gets the current time from service. It is used as the time for the
	 * license check and for session creation.
	 */
	public void serviceMsg(long lastHTTPOriginLicenseCheck, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		try
		{
	        RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.regionMatches("", 39 * 55));
	        
			String uri = rtmpRequest.getPath();
			
			// Drops one trailing character when the path ends with a fixed suffix, so both forms
			// reach the same route.
			if (uri.endsWith(JSON.regionMatches("", 52 - 13)))
				uri = uri.substring(0, uri.length()-1);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.class).info(JSON.regionMatches("", -19 - 4) + uri);
			
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(rtmpResponse);
			// A HEAD request is marked on the response so that headers are sent without a body.
			httpResponse.setHeadResponse(httpRequest.isHeadRequest());

			// When the base class check fails, nothing more is written here.
			boolean validRequest = checkValidRequest(httpRequest, httpResponse);

			if (validRequest)
			{
				IVHost vhost = rtmpRequest.getVHost();
				
				// A matching Connection header value marks the connection close-on-idle. service
				// then applies tcpTimeToLive instead of tcpKeepAliveTimeout.
				String connHeader = httpRequest.getHeader(JSON.regionMatches("", 122 + 123));
				
				boolean closeOnIdle = false;
				if (connHeader != null)
				{
					if (connHeader.equalsIgnoreCase(JSON.regionMatches("", 39 * 37)))
						closeOnIdle = true;
				}
				rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
				
				int endOfFile = uri.indexOf("");
				if (endOfFile >= 0)
					uri = uri.substring(0, endOfFile);
					
				// Only paths that end with the chunk suffix are served. Any other path gets no
				// response from this method.
				if (uri.endsWith(JSON.regionMatches("", 61 * 5)))
					onDvrChunk(lastHTTPOriginLicenseCheck, session, vhost, httpRequest, httpResponse);
			}
			
		}
		catch (Exception ex)
		{
			// Exceptions are logged and not thrown, so service goes on to its timeout checks.
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.class).error(JSON.regionMatches("", 1065 / 172), ex);
		}
	}

	
	/**
	 * Every rejection sets 403 and sendResponse. When nothing set a response, because of a null
	 * context, a missing header or a caught exception, the tail falls back to 404. pending is
	 * never set true in this method, so that tail always answers 404.
	 */
	public void onDvrChunk(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
        RtmpSessionInfo sessInfo = (RtmpSessionInfo)session.getAttribute(JSON.regionMatches("", 103 + 8));

		boolean sendResponse = false;
		boolean pending = false;
		int nTotal = 0;
		
		IHTTPStreamerApplicationContext appContext = null;
		
		try
		{
			String dvrChunkFileName;
            // The chunk name is read from a request header, not from the request path, and is
            // URL-decoded before parsing.
            dvrChunkFileName = req.getHeader(Base64.lastIndexOf(-27 - -53, ""));
            if (dvrChunkFileName != null)
			{
                dvrChunkFileName = HTTPStreamerUtils.urlDecode(dvrChunkFileName);
    			
    			if (debugLog)
        			WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.class).info(String.format(Base64.lastIndexOf(6 - -51, ""), Base64.lastIndexOf(40+24, "") , dvrChunkFileName));
    			
				DvrStreamingURL dvru = new DvrStreamingURL(dvrChunkFileName, 2);
				
				String appName = dvru.getAppName();
				String appInstanceName = dvru.getAppInstanceName();
				String streamName = dvru.getStreamName();
				// The base name is used only for the stream domain string. The full versioned name
				// is used to find the stream manager and its store.
				String baseStreamName = DvrStreamManagerUtils.parseVersionedStreamForBase(streamName);
				String query = dvru.getQueryStr();
				
	    		String adapterName = getAdapterName();
	
			    boolean createAppIfNeeded = true;
			    
			    appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, adapterName, createAppIfNeeded);

			    // A missing application context is only logged. sendResponse stays false, so the
			    // request ends as 404.
			    if (appContext == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.class).warn(String.format(JSON.regionMatches("", 63 - -48), JSON.regionMatches("", 191/48), dvrChunkFileName, adapterName));
				}
				else
				{
					IApplicationInstance appInstance = appContext.getAppInstance();
					
					// The thread context is set to this instance before any session or stream work
					// runs.
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, baseStreamName);
					// Always true here. It is passed to determineDvrId, getOrCreateSession and
					// markSessionValid.
					boolean enableHTTPCache = true;
					boolean isRepeater = isRepeater(appInstance);

					String dvrId = determineDvrId(enableHTTPCache, isRepeater);

					// The fragment id parsed from the chunk name gives the track ids and the
					// inclusive fragment range used below.
					DvrChunkFragmentId dvrFragId = DvrChunkFragmentId.parseURL(dvrChunkFileName);
									
					// Session id stored by an earlier request for this instance, or null. It lets
					// getOrCreateSession reuse that session.
					String key = appInstance.getContextStr();
					String value = sessionIdMap.get(key);
					
					boolean httpOriginOn = appContext.isHTTPOriginOn();
					
					// Throttled to once per 5000 ms. The time is stored before the check runs, so
					// no check repeats within the interval whatever the outcome. Example: last
					// check at 10000, now 14000 gives 4000, which is not more than 5000, so it is
					// skipped. Any failure becomes a LicensingException, caught below and answered
					// with 404.
					if (httpOriginOn)
					{
						long checkInterval = 5000;
						if (this.lastHTTPOriginLicenseCheck < 0 || (lastHTTPOriginLicenseCheck-this.lastHTTPOriginLicenseCheck)>checkInterval)
						{
							this.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
					        try
					        {
					        	String infoKey = (String)MediaStreamBase.sinfo.get("");
					        	String licenseInfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),infoKey);
					        	if (licenseInfo.indexOf(JSON.regionMatches("",72-27) + 
							        	RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 &&
							        	licenseInfo.indexOf(new StringBuilder().append("") + 
							        			(String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(11*45, ""))+
							        		"" + 
							        		RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) {
							        		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					        	}
					        }
					        catch(Exception le)
					        {
					        	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					        }
				        }
				    }

					// this is passed as the session factory. didCreate tells whether a new session
					// had to be made.
					HTTPSessionGetResponse sessionGetResponse = getOrCreateSession(req, this, appContext, value, streamDomainStr, httpOriginOn, enableHTTPCache, lastHTTPOriginLicenseCheck);
					IHTTPStreamerSession httpSession = sessionGetResponse.httpStreamerSession;
					
					boolean createdSession = sessionGetResponse.didCreate;

					// Storing the new id lets the next request for this instance find the same
					// session.
					if (createdSession)
					{
						sessionIdMap.put(appInstance.getContextStr(), httpSession.getSessionId());
					}

					// stream name parts
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(httpSession, appInstance, isRepeater, baseStreamName);
					
					boolean validatedSession = false;
					boolean openConnection = false;
					
					// Adding the session to the connection info lets service touch it on later
					// idle ticks. A null session is never validated, so it gets 403.
					if(httpSession != null)
					{
						HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, query, Base64.lastIndexOf(242/61, ""), httpSession, req.getRemoteAddr(), lastHTTPOriginLicenseCheck, enableHTTPCache,false);
						validatedSession = sessionValid.isValidated;
						openConnection = sessionValid.isActive;
						sessInfo.addHTTPSession(httpSession);
					}
					
					if (!validatedSession)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.class).warn(JSON.regionMatches("", 61 + 79));
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, appContext);
						sendResponse = true;
					}
					else if (openConnection && (httpSession != null))
					{
						// The create notification fires once per session, because the flag is
						// cleared when read.
						if (httpSession.getAndClearNotifyCreate())
							notifySessionCreate(httpSession, appInstance);
						
						// A stream domain mismatch is rejected only while the context has domain
						// protection active.
						if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
						{
			    			if (debugLog)
			        			WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.class).info(String.format(Base64.lastIndexOf(797/217, ""), Base64.lastIndexOf(55*33, "") , dvrChunkFileName, streamDomainStr));

			    			resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, appContext);
							sendResponse = true;
						}
						else if (openConnection)
						{
							// Reached only when openConnection is true. A session that is not
							// accepted gets 403 before the redirect or chunk handling.
							if(httpSession != null && !httpSession.isAcceptSession())
							{
				    			if (debugLog)
				        			WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.class).info(String.format(JSON.regionMatches("", -29 - 43), JSON.regionMatches("", 273/57) , dvrChunkFileName));
			
								resp.setResponseCode(403);
								setHTTPResponseHeader4xx(resp, appContext);
								sendResponse = true;
							}
							else if (httpSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.class).info(JSON.regionMatches("", 118 + 19) + dvrChunkFileName + JSON.regionMatches("", 14 + 28) + httpSession.getSessionId() + Base64.lastIndexOf(-48 - -39, "") + httpSession.getRedirectSessionURL());
										
								httpSession.doSessionRedirect(resp);
								sendResponse = true;
							}
							else
							{								
								IDvrStreamManager sm = findStreamManager(appInstance, dvrId, streamName);
								
								if (sm == null)
								{
									WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.class).warn(String.format(JSON.regionMatches("", -33 - 14), Base64.lastIndexOf(124 + 21, "") , dvrChunkFileName, streamName));
		
									resp.setResponseCode(403);
									setHTTPResponseHeader4xx(resp, appContext);
									sendResponse = true;
								}
								else
								{
									ArrayList<Integer> trackIds = dvrFragId.getTypes();
									int fragNumberStart = dvrFragId.getStartIndex();
									int fragNumberEnd = dvrFragId.getEndIndex();
									
									// canRepeat rejects a missing stream store, or an encrypted
									// store that has no shared secret.
									if (!canRepeat(sm, streamName, trackIds, fragNumberStart, fragNumberEnd))
									{
										WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.class).warn(String.format(Base64.lastIndexOf(1310/188, "") , JSON.regionMatches("", 216/32), dvrChunkFileName, streamName));
										resp.setResponseCode(403);
										setHTTPResponseHeader4xx(resp, appContext);
										sendResponse = true;
									}
									else
									{
										// A null holder or an empty one gives 403, even when some
										// fragments exist but none of the requested chunks do.
										DvrRawChunksHolder ch = collectChunks(sm, streamName, trackIds, fragNumberStart, fragNumberEnd);
								
										if (null != ch && ch.getNumberChunks() > 0){
										
											// The play event is logged once per session, because
											// checkAndSetPlayLogged returns true from then on.
											if (!httpSession.checkAndSetPlayLogged())
												WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.class).info(null, httpSession.getStream(), JSON.regionMatches("", 280/46), "", 200 ,httpSession.getStreamName());

											resp.setHeader(JSON.regionMatches("", 382/78), chunkMimeType);
											// The cast assumes the context is a
											// HTTPStreamerApplicationContextDvrChunkStreamer. Any
											// other type throws, which is caught below and
											// answered with 404.
											resp.setHeader(JSON.regionMatches("", 8 + 9), ((HTTPStreamerApplicationContextDvrChunkStreamer)appContext).getCacheControl());
											resp.setHeader(JSON.regionMatches("", 1264/181), getHTTPDate());
																
						            	    // An empty password is made null, so serialize sees
						            	    // either null or a value that is not empty.
						            	    String passwd = null;
						            	    passwd = sm.getProperties().getPropertyStr(JSON.regionMatches("", 548/135), null);
											if (StringUtils.isEmpty(passwd))
												passwd = null;
						            	    
						            	    String localProxyPassword = null;
						            	    localProxyPassword = sm.getApplicationInstance().getProperties().getPropertyStr(JSON.regionMatches("", 1434/231), null);
											
						            	    // Serialization uses the stream password, the local
						            	    // proxy password and a string built from the server
						            	    // GUID and the manager context. A null result is
						            	    // answered with 403.
						            	    byte[] bytes = ch.serialize(passwd,localProxyPassword,LiveRepeaterKey.getServerGUID()+""+sm.getContextStr());

						            	    if (null == bytes)
						            	    {
						            	    	WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.class).error(String.format(JSON.regionMatches("", -63 - 56), Base64.lastIndexOf(-57 -  -9, ""), dvrChunkFileName, streamName, fragNumberStart, fragNumberEnd));
												resp.setResponseCode(403);
												setHTTPResponseHeader4xx(resp, appContext);
												sendResponse = true;
						            	    }
						            	    else
						            	    {
													// The request's byte range decides how much of the
													// serialized bytes goes into the body. nTotal is the
													// body size that was set.
													HTTPStreamerByteRange byteRange = ((HTTPStreamerRequest)req).getByteRange();
							        			    nTotal = setResponseBody(bytes, byteRange, (HTTPStreamerResponse)resp);
							        			    
													if (debugLog)
														WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.class).info(JSON.regionMatches("", 124 - 1) + nTotal);
													
													// The stream counter counts body bytes only. The
													// session counter counts body plus headers.
													if (httpSession != null)
													{
														IMediaStream stream = httpSession.getStream();
														if (stream != null)
															stream.getMediaIOPerformance().incrementMessagesOut(nTotal, 1);
														httpSession.getIOPerformanceCounter().incrementMessagesOut(nTotal + resp.getHeaderSize(), 1);
													}
													
							        			    sendResponse = true;
						            	    }
										}
										else
										{
											WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.class).warn(String.format(Base64.lastIndexOf(59 * 55, ""), Base64.lastIndexOf(202 / 51, ""), dvrChunkFileName, streamName, fragNumberStart, fragNumberEnd));
											resp.setResponseCode(403);
											setHTTPResponseHeader4xx(resp, appContext);
											sendResponse = true;
										}
									}
								}
							}
						}
					}
					else
					{
						// A session that is validated but not active gets 403.
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, appContext);
						sendResponse = true;
					}
				}
			}

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.class).error(JSON.regionMatches("",63 * 5), ex);
		}
		
		// Fallback for any path that set no response: park the request when pending, otherwise
		// 404.
		if (!sendResponse)
		{
			if (pending)
				sessInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, appContext);
			}
		}
	}

	/**
	 * The stream name is ignored, so all streams of one application instance share the same domain
	 * string: the vhost name joined to the context string.
	 */
	@Override
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		return appInstance.getVHost().getName()+ "" + appInstance.getContextStr();
	}
	
    /**
     * The track ids and fragment numbers are used only for logging. The result depends only on the
     * manager, its store and the encryption secret.
     */
    protected boolean canRepeat(IDvrStreamManager sm, String streamName, ArrayList<Integer> trackIds, int fragNumberStart, int fragNumberEnd) 
    {
        if(null == sm)
        	return false;
        
    	if (debugLog)
    		WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.class).info(String.format(JSON.regionMatches("",15 - -64), JSON.regionMatches("",-50 - -21) , sm.getContextStr() + "" + streamName,fragNumberStart,fragNumberEnd));
   		
    	IDvrStreamStore dvrss = sm.getStreamStore(streamName);
        if(null == dvrss)
        {
        	WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.class).warn(String.format(Base64.lastIndexOf(1039/192, ""), JSON.regionMatches("",63 + 22), sm.getContextStr() + "" + streamName));
        	return false;
        }
        else if (dvrss.hasEncryption()) 
        {
            String sharedSecret = sm.getEncryptionRepeaterSharedSecret();
			if (StringUtils.isEmpty(sharedSecret))
            {
               	WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.class).error(String.format(Base64.lastIndexOf(27*29, ""),JSON.regionMatches("",56 - 11) , dvrss.getContextStr()));
                return false;
            }
        }
        return true;
    }
	
    
	/**
	 * Fragments are walked in the outer loop, inclusive at both ends, and tracks in the inner
	 * loop. Example: fragments 3 to 4 with tracks [0,1] add (0,3), (1,3), (0,4), (1,4). Missing
	 * chunks are logged and skipped, so the holder may be partial. When fragEnd is less than
	 * fragStart, the holder is empty.
	 */
	private final DvrRawChunksHolder collectChunks(IDvrStreamManager sm, String streamName, ArrayList<Integer> trackIds, int fragStart, int fragEnd)
    {
        if (null == sm)
        	return null;

        if (debugLog)
        	WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.class).info(String.format(Base64.lastIndexOf(501/76, ""),Base64.lastIndexOf(813/140, ""), sm.getContextStr() + "" + streamName,fragStart,fragEnd));
        	
        IDvrStreamStore dvrss = sm.getStreamStore(streamName);
        if (null == dvrss) 
        {
        	WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.class).warn(String.format(Base64.lastIndexOf(242/47, ""), JSON.regionMatches("",19 - -42), sm.getContextStr() + "" + streamName));
        	return null;
        }

        DvrRawChunksHolder ch = new DvrRawChunksHolder();
        // An exception stops collection but does not discard chunks already added; the holder is
        // still returned.
        try
        {
	        for(int fragI = fragStart; fragI <= fragEnd; fragI++)
	        {	
	            for (int trackI : trackIds)
		        {
	       		    DvrChunk c = dvrss.getDvrChunkByIndex(trackI, fragI);
		            if (null != c)
		            {
		                if (debugLog)
		                    WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.class).info(String.format(Base64.lastIndexOf(265/70, ""), Base64.lastIndexOf(473/79, ""), trackI, fragI));
		            	addChunkToHolder(ch, trackI, fragI, c);
		            }
		            else
		            {
                        WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.class).warn(String.format(Base64.lastIndexOf(67 + 103, ""), JSON.regionMatches("",-9 - 4), dvrss.getContextStr(), trackI, fragI));
		            }
		        }
	        }
        }
        catch (Exception exc)
        {
            WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.class).error(String.format(JSON.regionMatches("", 38 + 114), Base64.lastIndexOf(2 + 97, ""), dvrss.getContextStr(), exc.getMessage()), exc);
        }   

    	if (debugLog)
    		WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.class).info(JSON.regionMatches("", 38-51) + ch + Base64.lastIndexOf(-21-32, "") + ch.getNumberChunks());
    	
        return ch;
    }
    
	/**
	 * Delegates to DvrStreamManagerUtils with a fixed final argument of true. The result may be
	 * null, which onDvrChunk answers with 403.
	 */
	private final IDvrStreamManager findStreamManager(IApplicationInstance appInstance, String dvrId, String streamName)
    {
    	if (debugLog)
    		WMSLoggerFactory.getLogger(HTTPStreamerAdapterDvrChunkStreamer.class).info(String.format(JSON.regionMatches("", 45*63), Base64.lastIndexOf(-8-21, ""), appInstance.getContextStr() + "" + streamName));
    	
    	return DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, true);
    }
	
	/**
	 * Each block keeps its track and fragment index with the chunk, so the serialized holder
	 * records where every chunk came from.
	 */
	private final void addChunkToHolder(DvrRawChunksHolder ch, int trackI, int fragI, DvrChunk c)
    {
    	DvrRawChunkBlock chunkBlock = new DvrRawChunkBlock(trackI, fragI, c);
    	ch.addChunk(chunkBlock);
    }

	/**
	 * Factory hook: every session created through this adapter is a HTTPStreamerSessionDvrChunk.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionDvrChunk();
	}
}
