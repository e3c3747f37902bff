/*
 * Serves MPEG-DASH manifests and media chunks over HTTP requests that arrive through the server's
 * RTMP request pipeline. service() receives each message; idle ticks retry a parked request or
 * expire idle TCP connections, and other messages go to serviceMsg(), which picks onManifest() or
 * onMediaFile() from the path suffix. Both handlers parse the URL and chunk id, find the
 * application context, get or create an HTTP streamer session, check readiness, authorization and
 * session state, and then write the playlist or chunk. When a handler writes no response, its
 * finally block either stores the request on the connection's RtmpSessionInfo as pending, so a
 * later idle tick replays it, or answers 404.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterMPEGDashStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterMPEGDashStreamer> LOG_CLASS = HTTPStreamerAdapterMPEGDashStreamer.class;
	
	/**
	 * Set from adapter properties and then from two vhost properties in init(), with each later
	 * source overriding the one before. It is also forced on whenever the class logger has debug
	 * enabled.
	 */
	protected boolean debugLog = false;

	protected boolean httpRedirectEnabled = false;
	/**
	 * Used only when HTTP redirect is enabled and HTTP origin mode is off; onManifest may replace
	 * it with 302 for one request.
	 */
	protected int httpRedirectDefaultStatusCode = 307;
	protected boolean httpRedirectDisableStatusCode302Override = false;

	/**
	 * Milliseconds a parked manifest request may wait for its stream before an idle tick drops it
	 * and answers 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds after which a connection whose request asked to close on idle is closed
	 * once nothing is left to write.
	 */
	protected int tcpTimeToLive = 500;	
	/**
	 * Idle milliseconds before a kept-alive connection is closed. It is also how long a non-zero
	 * scheduled-write byte count may stay unchanged before the connection is treated as stalled
	 * and closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	/**
	 * Names of the query parameters read for play start, duration, seek, ngrp and caption
	 * language; init() can override all but the caption one from properties.
	 */
	protected String playStartQueryParameter = JSON.regionMatches("", 529 / 108);
	protected String playDurationQueryParameter = JSON.regionMatches("", 53 * 9);
	protected String playSeekQueryParameter = JSON.regionMatches("", 630 / 131);
	protected String ngrpQueryParameter = JSON.regionMatches("", 19 - 13);
	/**
	 * Content-Type value sent with every manifest response.
	 */
	protected String playlistMimeType = Base64.lastIndexOf(35 * 63, "");
	protected String captionLanguageQueryParameter = JSON.regionMatches("", 30 + 59);

	/**
	 * Reads adapter settings, keeping each field's declared default when its property is absent.
	 * It must run after super.init(), which sets up the property source and vhost that these reads
	 * use.
	 */
	public void init()
	{
		super.init();
		
		// Marks sessions created through this adapter with protocol id 4.
		setSessionProtocol(4);

		playlistMimeType = getProperties().getPropertyStr(JSON.regionMatches("", 10 - 43), playlistMimeType);
		
		requestTimeout = getProperties().getPropertyInt(Base64.lastIndexOf(75 + 23, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(JSON.regionMatches("", 45 + 76), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(JSON.regionMatches("", 41 * 35), tcpKeepAliveTimeout);

		playStartQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf(70 - 14, ""), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf(43 * 59, ""), playDurationQueryParameter);
		playSeekQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf(338 / 56, ""), playSeekQueryParameter);
		ngrpQueryParameter = getProperties().getPropertyStr(JSON.regionMatches("", 35 - 15), ngrpQueryParameter);

		httpRedirectEnabled = getProperties().getPropertyBoolean(Base64.lastIndexOf(30 - -54, ""), httpRedirectEnabled);
		httpRedirectDefaultStatusCode = getProperties().getPropertyInt(JSON.regionMatches("", 34 - -25), httpRedirectDefaultStatusCode);
		httpRedirectDisableStatusCode302Override = getProperties().getPropertyBoolean(JSON.regionMatches("", -46 - 18), httpRedirectDisableStatusCode302Override);

		// Three debug sources are read in sequence, each passing the previous result as its
		// default, so the last one present wins; logger debug level then forces true regardless.
		debugLog = getProperties().getPropertyBoolean(JSON.regionMatches("", 889 / 192), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.regionMatches("", 118 + 77), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.lastIndexOf(19 + 39, ""), debugLog);
		
		if (WMSLoggerFactory.getLogger(LOG_CLASS).isDebugEnabled())
		{
			debugLog = true;
		}
	}

	/**
	 * Returns the target chunk duration from the application's HTTP streamer properties. The first
	 * property defaults to 10000, and the second property defaults to whatever the first gave, so
	 * the second wins when both are set. With neither set the result is 10000.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties properties = appInstance.getHTTPStreamerProperties();
		
		int chunkDurationTarget = properties.getPropertyInt(JSON.regionMatches("", -23 - 16), 10000);
		chunkDurationTarget = properties.getPropertyInt(Base64.lastIndexOf(565 / 188, ""), chunkDurationTarget);
		
		return chunkDurationTarget;
	}

	/**
	 * Trims the path at a marker, if present, before delegating to the base class match, and logs
	 * the decision when debug logging is on.
	 */
	public boolean canHandle(String path)
	{
		int paramsPos = path.indexOf("");
		if (paramsPos >= 0)
		{
			path = path.substring(0, paramsPos);
		}
		
		boolean canHandle = super.canHandle(path);

		if (debugLog)
			WMSLoggerFactory.getLogger(LOG_CLASS).debug(Base64.lastIndexOf(5 - -46, "") + path + JSON.regionMatches("", 917 / 242) + canHandle);

		return canHandle;
	}
	
	/**
	 * Entry point for every message on the connection. Type 3 messages are idle ticks: they either
	 * replay a parked request or manage the TCP connection's idle lifetime. Any other type is a
	 * new request and goes straight to serviceMsg.
	 */
	@SuppressWarnings("unchecked")
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		long timeNow = System.currentTimeMillis();

		// handle idle requests
		if (rtmpRequest.getType() == 3)
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(51 * 11, ""));
			// Taking the pending request clears it first. If the replayed request is still not
			// ready, onManifest or onMediaFile parks it again through its finally block, which
			// makes isPendingRequest true once more.
			RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(timeNow, session, pendingRequest, rtmpResponse);
				
				// look for request timeout
				if (sessionInfo.isPendingRequest() && ((timeNow - pendingRequest.getCreateTime()) > requestTimeout))
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.lastIndexOf(1377 / 203, "") + requestTimeout);
					sessionInfo.getAndClearPendingRequest();
					rtmpResponse.setResponseCode(404);
				}
			}
			else
			{
				boolean tcpClosed = false;
				
				// look for chunk request TCP timeout
				long diffTimeNow = timeNow - session.getLastIoTime();
				long bytesToWrite = session.getScheduledWriteBytes();
				// Nothing is queued to write, so the stall tracker is reset to -1. The connection
				// then closes after tcpTimeToLive (default 500 ms) if the request asked to close
				// on idle, or after tcpKeepAliveTimeout (default 5000 ms) otherwise.
				if (bytesToWrite <= 0)
				{
					sessionInfo.setLastBytesToWriteBytes(-1);
					if (sessionInfo.isCloseOnIdle())
					{
						if (diffTimeNow >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else if (diffTimeNow >= tcpKeepAliveTimeout)
					{
						session.close();
						tcpClosed = true;
					}
				}
				else
				{
					// Bytes are still queued. The connection is closed only when the queued count
					// has stayed exactly the same for longer than tcpKeepAliveTimeout.
					long prevBytesToWrite = sessionInfo.getLastBytesToWriteBytes();
					long prevBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();
					// A first observation (-1) or a changed count restarts the stall clock.
					// Example: 40000 bytes seen at t=0, still 40000 at t=5200 with a 5000 limit,
					// closes the connection; 38000 at t=3000 would restart the clock instead.
					if (prevBytesToWrite == -1 || prevBytesToWrite != bytesToWrite)
					{
						sessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						sessionInfo.setLastBytesToWriteTimecode(timeNow);
					}
					else if ((timeNow - prevBytesToWriteTimecode) > tcpKeepAliveTimeout)
					{
						session.close();
						tcpClosed = true;
					}
				}

				// Touching each HTTP session registered on this connection keeps those sessions
				// alive while the connection is open. A connection closed above is skipped.
				if (!tcpClosed)
				{
					// touch the HTTP sessions on this connection
					for (IHTTPStreamerSession httpSession : (Set<IHTTPStreamerSession>)(Set)sessionInfo.getHTTPSession())
					{
						httpSession.touch(timeNow);
					}
				}
			}
		}
		else
		{
			serviceMsg(timeNow, session, rtmpRequest, rtmpResponse);
		}
	}

	/**
	 * Wraps the RTMP messages in HTTP request and response views, records whether the connection
	 * should close when idle, and dispatches by path suffix. A path matching none of the suffixes
	 * gets no response from this method. Exceptions are logged and not rethrown, so one bad
	 * request does not break the connection loop.
	 */
	public void serviceMsg(long timeNow, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.regionMatches("", 1086 / 160));

			String path = rtmpRequest.getPath();
			
			if (debugLog)
				WMSLoggerFactory.getLogger(LOG_CLASS).debug(Base64.lastIndexOf(-85 + 109, "") + path);

			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(rtmpResponse);
			// When checkValidRequest rejects the request, it returns here without dispatching and
			// without parking anything.
			if (!checkValidRequest(httpRequest, httpResponse))
				return;
			
			IVHost vhost = rtmpRequest.getVHost();

			String connection = httpRequest.getHeader(JSON.regionMatches("", 57 * 25));
			// Close-on-idle is recomputed on every request, so the latest request on a kept-alive
			// connection decides the idle policy that service() applies.
			boolean closeOnIdle = false;
			if (connection != null && connection.equalsIgnoreCase(JSON.regionMatches("", -25 - -19)))
				closeOnIdle = true;
			sessionInfo.setCloseOnIdle(closeOnIdle);
			
			int paramsPos = path.indexOf("");
			if (paramsPos >= 0)
				path = path.substring(0, paramsPos);
			
			// Three suffixes select media chunk handling and one selects manifest handling.
			if (path.endsWith(JSON.regionMatches("", 19 * 15)) || path.endsWith(Base64.lastIndexOf(26 - -51, "")) || path.endsWith(Base64.lastIndexOf(-10 - 47, "")))
			{
				onMediaFile(timeNow, session, vhost, httpRequest, httpResponse);
			}
			else if (path.endsWith(JSON.regionMatches("", 292 / 87)))
			{
				onManifest(timeNow, session, vhost, httpRequest, httpResponse);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.lastIndexOf(36 - -62, ""), e);
		}
	}
	
	/**
	 * Returns the given session unchanged, or a new unregistered HTTPStreamerSessionMPEGDash
	 * filled from the request. This lets resolveStreamName run before a real session exists; the
	 * new object is not stored anywhere, so state set on it is lost after the call.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest)
	{
		if (httpSession == null)
		{
			httpSession = new HTTPStreamerSessionMPEGDash();
			if (httpRequest != null)
				httpSession.extractHTTPRequestInfo(httpRequest);
		}
		return httpSession;
	}

	/**
	 * Builds and returns one MPEG-DASH manifest. The path is URL parse, then app context, session
	 * get-or-create, then a readiness check per mode (DVR, live repeater, live). After that come
	 * session validation, redirects, and finally template substitution on the manifest text.
	 * isNotReady makes the finally block park the request for a retry. isErrorResponseSent records
	 * that some response, including a successful one, was written, so that finally adds nothing.
	 */
	public void onManifest(long timeNow, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean isNotReady = false;
		boolean isErrorResponseSent = false;
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(63 * 43, ""));
		IDvrStreamManager dvrStreamManager = null;
		
		long dvrInPoint = 0;
		long dvrOutPoint = 0;

		// Filled by determineDvrStreamVersion with one entry per DVR stream whose version was
		// chosen here, and then stored into a new DvrSessionInfo so later requests reuse the same
		// versions.
		Map<String, String> dvrStreamNameVersions = new HashMap<String, String>();
		DvrPlaylistRequest dvrPR = null;
		IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = null;	

		IHTTPStreamerApplicationContext appContext = null;
		
		try
		{
			// The full request URL comes from a request header, not from the RTMP path. Without
			// that header nothing is processed and the finally block answers 404.
			String playlistUrl = httpRequest.getHeader(Base64.lastIndexOf(62 - -42, ""));
			if (playlistUrl != null)
			{
				playlistUrl = HTTPStreamerUtils.urlDecode(playlistUrl);
	
				if (debugLog)
					WMSLoggerFactory.getLogger(LOG_CLASS).info(Base64.lastIndexOf(787 / 156, "") + playlistUrl);

				String httpProtocol = httpRequest.getProtocol();
				
				MPEGDashStreamingURL url = new MPEGDashStreamingURL(playlistUrl, true);
				String appName = url.getAppName();
				String appInstanceName = url.getAppInstanceName();
				String streamName = url.getStreamName();
				String queryStr = url.getQueryStr();
				String filename = extractFileName(playlistUrl);
				Map<String, String> httpQueryParams = HTTPUtils.splitQueryStr(queryStr);
				// The manifest file name carries the manifest profile and id, and may also carry a
				// session id and play window values, all parsed by MPEGDashChunkId.
				MPEGDashChunkId chunkId = MPEGDashChunkId.parseFilename(filename);
				int manifestProfile = chunkId.getManifestProfile();
				int liveRTPMPV = chunkId.getManifestId();
				
				if (debugLog)
					WMSLoggerFactory.getLogger(LOG_CLASS).info(Base64.lastIndexOf(20 - 60, "") + chunkId.toManifestString());

				String logStr = "" + playlistUrl + JSON.regionMatches("", 664 / 164) + appName + "" + appInstanceName;

				appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				// With no matching application context, only a warning is logged; the finally
				// block then sends 404 with a null context.
				if (appContext == null)
				{
					// HTTP 404
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.lastIndexOf(33 * 33, "") + logStr + Base64.lastIndexOf(41 * 21, ""));
				}
				else
				{
					HTTPStreamerApplicationContextMPEGDashStreamer httpAppContext = (HTTPStreamerApplicationContextMPEGDashStreamer)appContext;

					// HTTP 200
					String httpHostPrefix = "";
					String playlistHostDomain = httpAppContext.getPlaylistHostDomain();
					String httpHostHeader = httpRequest.getHeader(JSON.regionMatches("", -61 - 50));
					if (playlistHostDomain != null)
						httpHostPrefix = httpAppContext.getPlaylistHostProtocol() + playlistHostDomain;
					else if (httpHostHeader != null)
						httpHostPrefix = httpAppContext.getPlaylistHostProtocol() + httpHostHeader;

					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, streamName);

					MediaStreamMap mediaStreamMap = null;
							
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvr = isDvr(appInstance, httpQueryParams);
					String DvrStreamName = determineDvrId(isDvr, isRepeater);
					TimedTextRequest timedTextRequest = parseCaptionRequest(appInstance, httpQueryParams);
				
					String sessionId = chunkId.getSessionId();
					// A session id embedded in the file name wins. Only when that is empty is the
					// query string parsed, and a null parse result keeps the empty id.
					if (sessionId.length() <= 0)
					{
						String parsedId = parseSessionId(queryStr);
						if (parsedId != null)
							sessionId = parsedId;
					}
					// The session id parameter is removed so that it is not copied into the
					// rewritten query string that the manifest embeds.
					httpQueryParams.remove(JSON.regionMatches("", 47 * 47));
					
					boolean isHTTPOriginOn = appContext.isHTTPOriginOn();
					if (isHTTPOriginOn)
					{
						// The check runs at most once per 5000 ms per adapter, because
						// lastHTTPOriginLicenseCheck is a field shared by all requests; a negative
						// value also triggers a check. Any failure, including an exception inside
						// the check, becomes a LicensingException that the outer catch logs, so
						// the finally block answers 404.
						if (lastHTTPOriginLicenseCheck<0 || timeNow-lastHTTPOriginLicenseCheck>5000)
						{
							lastHTTPOriginLicenseCheck = timeNow;

							try { 
								String k = (String)MediaStreamBase.sinfo.get(""); 
								String sinfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),k); 
								if (sinfo.indexOf(JSON.regionMatches("", -43 - 27)+RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0 && sinfo.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(541 / 98, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0) 
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))); 
							}
							catch (Exception e) 
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}

					// didCreate distinguishes a session created by this request from one found by
					// id. Only a new session gets its stream name, extension and DVR info set
					// below, and existing sessions supply their stored DVR versions instead.
					HTTPSessionGetResponse getResponse = getOrCreateSession(httpRequest, this, appContext, sessionId, streamDomainStr, isHTTPOriginOn, isDvr, timeNow);
					IHTTPStreamerSession httpSession = getResponse.httpStreamerSession;
					boolean didCreate = getResponse.didCreate;
					
					// These locals shadow the fields of the same names. In HTTP origin mode they
					// stay at disabled and 307; otherwise the adapter values are taken and then
					// overridden per application.
					Boolean httpRedirectEnabled = false;
					Boolean httpRedirectDisableStatusCode302Override = false;
					int httpRedirectDefaultStatusCode = 307;
					if (!isHTTPOriginOn)
					{
						httpRedirectEnabled = this.httpRedirectEnabled;
						httpRedirectDisableStatusCode302Override = this.httpRedirectDisableStatusCode302Override;
						httpRedirectDefaultStatusCode = this.httpRedirectDefaultStatusCode;
						
						httpRedirectEnabled = httpAppContext.getProperties().getPropertyBoolean(Base64.lastIndexOf(51 * 17, ""), httpRedirectEnabled);
						httpRedirectDisableStatusCode302Override = httpAppContext.getProperties().getPropertyBoolean(Base64.lastIndexOf(51 * 9, ""), httpRedirectDisableStatusCode302Override);
						httpRedirectDefaultStatusCode = httpAppContext.getProperties().getPropertyInt(JSON.regionMatches("", 53 * 27), httpRedirectDefaultStatusCode);
					}

					HTTPStreamerStreamNameParts resolvedNameParts = null;

					if (isDvr)
					{
						// Resolved against a throwaway session because the real one may not exist
						// yet; a null resolved name ends the request with 404.
						resolvedNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, streamName);
						
						if (resolvedNameParts.resolvedName == null)
							return;
						
						// Content type 2 means a multi-bitrate set: every rendition listed by the
						// live index must have a loaded DVR store before the playlist is ready.
						// Any missing manager or store marks the request not ready, but the loop
						// continues so that repeats are started for all renditions.
						if (appInstance.getMediaReaderContentType(resolvedNameParts.streamExt) == 2)
						{
							IHTTPStreamerMPEGDashIndex indexLive = null;
							if (httpSession != null)
								indexLive = ((HTTPStreamerSessionMPEGDash)httpSession).getIndexLive(appContext, httpSession, streamName, resolvedNameParts.streamExt, resolvedNameParts.resolvedName);
							else
								indexLive = HTTPStreamerSessionMPEGDash.createIndexLive(appContext, null, streamName, resolvedNameParts.streamExt, resolvedNameParts.resolvedName);
								
							if (indexLive == null)
								return;

							List<String> bitrates = indexLive.getBitratesStrings();
							if (bitrates.isEmpty())
								return;
							
							Iterator<String> streamNameIter = indexLive.getStreamNames().iterator();
							List<IDvrStreamStore> streams = new ArrayList<IDvrStreamStore>();
							while (streamNameIter.hasNext()) 
							{
								String streamNameBWStr = streamNameIter.next();
								if (isRepeater)
								{
									String mappedBWStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamNameBWStr);
									startDvrRepeat(appContext, mappedBWStreamName);
								}
								
								IDvrStreamManager dvrBWStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, DvrStreamName, streamNameBWStr, true);
								if (dvrBWStreamManager == null)
								{
									isNotReady = true;
									continue;
								}
								
								String streamVersion = null;
								DvrSessionInfo dvrSessionInfo = null;

								// A session found by id reuses the stream version and playlist
								// request it stored earlier, so playback stays on the same
								// recording and window across manifest reloads.
								if (!didCreate)
								{
									if (httpSession != null)
										dvrSessionInfo = httpSession.getDvrSessionInfo();

									if (dvrSessionInfo != null)
									{
										streamVersion = dvrSessionInfo.getStreamVersionName(streamNameBWStr, false);
										dvrPR = dvrSessionInfo.getPlaylistRequest();                                    
									}
								}

								if (streamVersion == null)
									streamVersion = determineDvrStreamVersion(dvrStreamNameVersions, dvrBWStreamManager, streamNameBWStr);

								IDvrStreamStore streamNameBWstore = dvrBWStreamManager.getStreamStore(streamVersion);
								if (streamNameBWstore == null || !streamNameBWstore.isLoaded())
								{
									isNotReady = true;
									continue;
								}
								
								streams.add(streamNameBWstore);
							}
							
							if (isNotReady)
								return;

							// dvrPR may already come from the stored session info; only when it
							// does not is a new one derived from the stores and query parameters.
							// A null result parks the request.
							if (dvrPR == null)
							{
								dvrPR = this.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, streams, httpQueryParams);
							}

							if (dvrPR == null)
							{
								isNotReady = true;
								return;
							}
							
							// mbr switch alignment
							if (dvrMbrPlaylistAlignment == null)
								dvrMbrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(appContext, indexLive.getBitratesLongs(), streams);

							if (!this.dvrPlayerAdapter.isPlaylistReady(streams, dvrPR))
							{
								isNotReady = true;
								return;
							}
						}
						else
						{
							// Single-rendition DVR: same steps as the multi-bitrate loop but for
							// one stream, and any missing piece parks the request at once.
							if (isRepeater)
								startDvrRepeat(appContext, resolvedNameParts.repeaterName);

							String resolvedName = resolvedNameParts.resolvedName;
							dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, DvrStreamName, resolvedName, true);
							if (dvrStreamManager == null)
							{
								isNotReady = true;
								return;
							}

							String streamVersion = null;
							if (!didCreate)
							{
								// No null check on httpSession here, unlike the multi-bitrate
								// path, since an existing session is expected when didCreate is
								// false.
								DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
								if (dvrSessionInfo != null)
								{
									streamVersion = dvrSessionInfo.getStreamVersionName(resolvedName, false);
									dvrPR = dvrSessionInfo.getPlaylistRequest();
								}
							}

							if (streamVersion == null)
								streamVersion = determineDvrStreamVersion(dvrStreamNameVersions, dvrStreamManager, resolvedName);

							IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
							if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
							{
								isNotReady = true;
								return;
							}

							if (dvrPR == null)
								dvrPR = this.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, httpQueryParams);

							if (!this.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPR))
							{
								isNotReady = true;
								return;
							}
						}
					}
					else if (isRepeater && isLive)
					{
						// Live repeater readiness: starts pulling each rendition, or the single
						// stream, from its source, then requires that stream's MPEG-DASH
						// packetizer to exist and report a ready playlist. Otherwise the request
						// is parked until the packetizer catches up.
						mediaStreamMap = appInstance.getStreams();

						resolvedNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, streamName);
						
						if (resolvedNameParts.resolvedName == null)
							return;
						
						if (appInstance.getMediaReaderContentType(resolvedNameParts.streamExt) == 2)
						{
							// For a multi-bitrate set, the set file must exist before its index is
							// read; if it does not, the request ends with 404 instead of being
							// parked.
							if (!doesFileExist(httpAppContext, streamName, resolvedNameParts.streamExt, resolvedNameParts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
								return;

							IHTTPStreamerMPEGDashIndex indexLive = null;
							if (httpSession != null)
								indexLive = ((HTTPStreamerSessionMPEGDash)httpSession).getIndexLive(appContext, httpSession, streamName, resolvedNameParts.streamExt, resolvedNameParts.resolvedName);
							else
								indexLive = HTTPStreamerSessionMPEGDash.createIndexLive(appContext, null, streamName, resolvedNameParts.streamExt, resolvedNameParts.resolvedName);
	
							if (indexLive == null)
								return;

							List<String> streamNames = indexLive.getStreamNames();
							for (String streamNameBWStr : streamNames)
							{
								if (isRepeater)
								{
									String mappedBWStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamNameBWStr);
									startLiveStreamRepeat(appContext, mappedBWStreamName);
								}
	
								ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameBWStr, this.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									isNotReady = true;
									continue;
								}
									
								if (!((LiveStreamPacketizerMPEGDash)liveStreamPacketizer).isPlaylistReady())
									isNotReady = true;
							}
							if (isNotReady)
								return;
						}
						else
						{
							if (isRepeater)
								startLiveStreamRepeat(appContext, resolvedNameParts.repeaterName);
							
							ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(resolvedNameParts.resolvedName, this.liveStreamPacketizer, false);
							if (liveStreamPacketizer == null)
							{
								isNotReady = true;
								return;
							}
							if (!((LiveStreamPacketizerMPEGDash)liveStreamPacketizer).isPlaylistReady())
							{
								isNotReady = true;
								return;
							}
						}
					}
					else if (isLive)
					{
						// has the live stream packetizer for the stream started?
						mediaStreamMap = appInstance.getStreams();
						
						resolvedNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, streamName);
						
						if (resolvedNameParts.resolvedName == null)
							return;

						// Plain live: only single streams are checked here. A missing packetizer
						// on a non-repeater is logged and answered 404, since no pull will ever
						// create it, while a packetizer that is not ready yet parks the request.
						if (appInstance.getMediaReaderContentType(resolvedNameParts.streamExt) != 2)
						{
							ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(resolvedNameParts.resolvedName, this.liveStreamPacketizer, false);
							if (liveStreamPacketizer == null)
							{
								if (!isRepeater)
									WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.regionMatches("", 13 * 29) + playlistUrl + JSON.regionMatches("", 317 / 103) + resolvedNameParts.resolvedName);
								return;
							}
								
							if (!((LiveStreamPacketizerMPEGDash)liveStreamPacketizer).isPlaylistReady())
							{
								isNotReady = true;
								return;
							}
						}
					}

					if (debugLog)
						WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.regionMatches("", 36 - 24) + sessionId);

					// Resolves again with the real session when there is one, so session-specific
					// name mapping applies to everything that follows.
					resolvedNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, streamName);

					if (resolvedNameParts.resolvedName != null)	
					{
						// A null session here means getOrCreateSession refused or failed, so the
						// request is logged and answered 404 through the finally block.
						if (httpSession == null)
						{
							// HTTP 404
							WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.regionMatches("", 3 * 33) + playlistUrl + JSON.regionMatches("", -61 - -57) + appName + "" + appInstanceName);
							return;
						}
						
						if (didCreate)
						{
							httpSession.setStreamExt(resolvedNameParts.streamExt);
							httpSession.setStreamName(resolvedNameParts.resolvedName);
						}

						// DVR info is attached only to a new session or one that lacks it, using
						// the versions, playlist request and alignment id gathered during the
						// readiness checks.
						if (isDvr && httpSession != null && (didCreate || httpSession.getDvrSessionInfo() == null))
						{
							String dvrMbrAlignmentName = null;
							if (dvrMbrPlaylistAlignment != null) {
								dvrMbrAlignmentName = dvrMbrPlaylistAlignment.getId();
							}
							httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, DvrStreamName, dvrStreamNameVersions,dvrPR, dvrMbrAlignmentName));
						}

						// Registering the session on the connection lets idle ticks in service()
						// touch it while the connection lives.
						sessionInfo.addHTTPSession(httpSession);

						// make sure the repeated stream is available before answering
						if (isDvr && isRepeater && appInstance.getMediaReaderContentType(resolvedNameParts.streamExt) != 2)
						{
							if (isRepeater)
								startDvrRepeat(appContext, resolvedNameParts.repeaterName);

							String resolvedName = resolvedNameParts.resolvedName;
							dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, DvrStreamName, resolvedName, true);
							if (dvrStreamManager == null)
							{
								if (isRepeater)
								{
									isNotReady = true;
									return;
								}
								WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.lastIndexOf(17 + 2, ""), JSON.regionMatches("", 894 / 235), playlistUrl, resolvedName));
								return;
							}

							String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, resolvedName);
							IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
							if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
							{
								if (isRepeater)
								{
									isNotReady = true;
									return;
								}
								WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(JSON.regionMatches("", 35 + 94), JSON.regionMatches("", 46 - 63), playlistUrl, resolvedName, streamVersion));
								return;
							}
						}
						else if (isLive && (isRepeater && appInstance.getMediaReaderContentType(resolvedNameParts.streamExt) != 2))
						{
							mediaStreamMap = appInstance.getStreams();
							if (isRepeater)
								startLiveStreamRepeat(appContext, resolvedNameParts.repeaterName);

							if (mediaStreamMap.getLiveStreamPacketizer(resolvedNameParts.resolvedName, this.liveStreamPacketizer, false) == null)
							{
								if (isRepeater)
								{
									isNotReady = true;
									return;
								}
								WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.lastIndexOf(636 / 153, "") + playlistUrl + JSON.regionMatches("", 38 - 56) + resolvedNameParts.resolvedName);
								return;
							}
						}

						boolean isAuthorized = false;
						boolean isSessionAccepted = false;
		
						if (httpSession != null)
						{
							// Validation returns two flags: isValidated (authorized) and isActive
							// (accepted). Either one being false ends the request with 403, and
							// only the first case is logged.
							HTTPStreamerSessionValid isSessionValid = markSessionValid(appInstance, resolvedNameParts.resolvedName, resolvedNameParts.streamExt, queryStr, Base64.lastIndexOf(95 - 1, ""), httpSession, httpRequest.getRemoteAddr(), timeNow, isDvr, isLive);
							isAuthorized = isSessionValid.isValidated;
							isSessionAccepted = isSessionValid.isActive;
						}
		
						if (!isAuthorized)
						{
							// HTTP 403
							WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.regionMatches("", 8 - -26) + playlistUrl + JSON.regionMatches("", 106 - 56));
							sendErrorResponse(httpResponse, 403, appContext);
							isErrorResponseSent = true;
							return;
						}
		
						if (!isSessionAccepted)
						{
							// HTTP 403
							sendErrorResponse(httpResponse, 403, appContext);
							isErrorResponseSent = true;
							return;
						}
		
						// The create notification fires once per session, because the getter
						// clears the flag as it reads it.
						if (httpSession.getAndClearNotifyCreate())
							notifySessionCreate(httpSession, appInstance);

				
						// determine the ngrp parameter
						String ngrp = null;
						if(httpSession != null)
							ngrp = httpSession.getVODTranscodeNGRP();
		
						String urlNgrp = httpQueryParams.get(ngrpQueryParameter);
						if (urlNgrp != null)
							ngrp = urlNgrp;

						// determine the playStart, playDuration, and playSeek parameters
						long playStart = 0;
						long playDuration = -1;
						long playSeek = -1;
						if(httpSession != null)
						{
							playStart = httpSession.getPlayStart();
							playDuration = httpSession.getPlayDuration();
							playSeek = httpSession.getPlaySeek();
						}

						if (chunkId.getPlayStart() > 0)
							playStart = chunkId.getPlayStart();
						if (chunkId.getPlayDuration() > 0)
							playDuration = chunkId.getPlayDuration();
						if (chunkId.getPlaySeek() > 0)
							playSeek = chunkId.getPlaySeek();

						String urlPlayStart = httpQueryParams.get(playStartQueryParameter);
						if(urlPlayStart != null)
						{
							try
							{
								playStart = Long.parseLong(urlPlayStart);
								// Parsed play parameters are removed so that newQueryStr does not
								// carry them; they are written back through their own manifest
								// placeholders instead.
								httpQueryParams.remove(playStartQueryParameter);
							}
							catch(Exception e)
							{}
						}
						String urlPlayDuration = httpQueryParams.get(playDurationQueryParameter);
						if(urlPlayDuration != null)
						{
							try
							{
								playDuration = Long.parseLong(urlPlayDuration);
								httpQueryParams.remove(playDurationQueryParameter);
							}
							catch(Exception e)
							{}
						}
						String urlPlaySeek = httpQueryParams.get(playSeekQueryParameter);
						if(urlPlaySeek != null)
						{
							try
							{
								playSeek = Long.parseLong(urlPlaySeek);
								httpQueryParams.remove(playSeekQueryParameter);
							}
							catch(Exception e)
							{}
						}
		
		
						// The remaining query parameters are filtered by the application context
						// and reassembled; this string is embedded into chunk URLs below.
						String newQueryStr = HTTPUtils.assembleQueryStr(appContext.filterQueryStr(httpQueryParams));
		
						if (!httpSession.isAcceptSession())
						{
							// HTTP 403
							WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.regionMatches("", 41 * 51) + playlistUrl + Base64.lastIndexOf(37 + 62, "") + httpSession.getSessionId() + "");
							sendErrorResponse(httpResponse, 403, appContext);
							isErrorResponseSent = true;
							return;
						}
		
						// A redirect session is answered with the session's own redirect instead
						// of a manifest.
						if (httpSession.isRedirectSession())
						{
							// HTTP 200 - redirect
							WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.regionMatches("", 73 + 37) + playlistUrl + JSON.regionMatches("", 1343 / 235) + httpSession.getSessionId() + JSON.regionMatches("", 47 * 31) + httpSession.getRedirectSessionURL());
							sendSessionRedirect(httpSession, httpResponse);
							isErrorResponseSent = true;
							return;
						}
						else
						{
							// Stream domain protection only applies when the application enables
							// it; then a session that is not bound to this stream's domain gets
							// 403.
							if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
							{
								// HTTP 403
								WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.regionMatches("", 349 / 112) + playlistUrl + JSON.regionMatches("", 1213 / 180) + httpSession.getSessionId() + JSON.regionMatches("", 59 * 37) + streamDomainStr + Base64.lastIndexOf(39 * 45, "") + httpSession.validStreamDomainToString());
								sendErrorResponse(httpResponse, 403, appContext);
								isErrorResponseSent = true;
								return;
							}
		
							if (httpRedirectEnabled)
							{
								// Redirects only when the file name does not already carry the
								// marker, so the redirected request, whose name now contains the
								// session id, is served instead of redirected again.
								if (!filename.contains(Base64.lastIndexOf(41 - 32, "")))
								{
									//Properly form a new URI for HTTP redirect
									int segmentExtIndex = filename.lastIndexOf("");
									filename = filename.substring(0, segmentExtIndex) + JSON.regionMatches("", 583 / 96) + httpSession.getSessionId() + filename.substring(segmentExtIndex, filename.length());
									
									String newUri = httpHostPrefix + "" + HTTPStreamerUtils.urlEncode(appName) + "" + HTTPStreamerUtils.urlEncode(appInstanceName) + "" + HTTPStreamerUtils.urlEncode(streamName) + "" + filename;
		
									//Use status code 302 for matching protocols unless the override is disabled
									if (!httpRedirectDisableStatusCode302Override && httpProtocol.contains(Base64.lastIndexOf(11 * 7, "")))
										httpRedirectDefaultStatusCode = 302;
									
									if (debugLog)
										WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.regionMatches("", 81 + 110) + playlistUrl + Base64.lastIndexOf(-9 - -56, "") + httpSession.getSessionId() + JSON.regionMatches("", 56 - -56) + newUri + Base64.lastIndexOf(31 * 23, "") + httpRedirectDefaultStatusCode);
									
									sendSessionRedirectTo(httpSession, httpResponse, newUri, null, httpRedirectDefaultStatusCode);
									isErrorResponseSent = true;
									return;
								}
							}
		
							// Stays empty for DVR requests and whenever the index has no manifest
							// for the requested profile and id; an empty result falls through to
							// parking for repeaters or 404 otherwise.
							String playlistStr = "";
		
							// build the playlist
							boolean buildPlaylist = true;
							if (!isDvr)
							{
								if (isLive) 
								{
									HTTPStreamerSessionMPEGDash httpStreamerSessionMPEGDash = (HTTPStreamerSessionMPEGDash)httpSession;
									IHTTPStreamerMPEGDashIndex indexLive = httpStreamerSessionMPEGDash.getIndexLive(appContext, httpSession, streamName, resolvedNameParts.streamExt, resolvedNameParts.resolvedName);
									if (indexLive == null)
									{
										isNotReady = true;
										return;
									}
									
									MPEGDashProfileManifest manifest = indexLive.getManifest(manifestProfile, liveRTPMPV);
									if (manifest != null)
										playlistStr = manifest.getManifest();
								}
								else
								{
									// VOD: the file must exist, and its index is built for this
									// session's play window, caption request and ngrp.
									if (!doesFileExist(httpAppContext, streamName, resolvedNameParts.streamExt, resolvedNameParts.resolvedName, httpSession))
										return;

									HTTPStreamerSessionMPEGDash httpStreamerSessionMPEGDash = (HTTPStreamerSessionMPEGDash)httpSession;
									IHTTPStreamerMPEGDashIndex index = httpStreamerSessionMPEGDash.getIndex(appContext, httpSession, streamName, resolvedNameParts.streamExt, resolvedNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
									if (index == null)
										return;
									
									MPEGDashProfileManifest manifest = index.getManifest(manifestProfile, liveRTPMPV);
									if (manifest != null)
										playlistStr = manifest.getManifest();
								}
							}
		
							if (playlistStr != null && playlistStr.length() > 0)
							{
								if (buildPlaylist)
								{
									// Placeholders in the manifest template are replaced with the
									// host prefix and URL-encoded app, instance and stream names.
									// Every occurrence of each placeholder is replaced.
									playlistStr = playlistStr.replace(Base64.lastIndexOf(1096 / 239, ""), "");
									playlistStr = playlistStr.replace(Base64.lastIndexOf(26 - 9, ""), "");
									playlistStr = playlistStr.replace(Base64.lastIndexOf(5 * 49, ""), httpHostPrefix);
									
									playlistStr = playlistStr.replace(JSON.regionMatches("", 55 * 33), HTTPStreamerUtils.urlEncode(appName));
									playlistStr = playlistStr.replace(JSON.regionMatches("", -53 - 52), HTTPStreamerUtils.urlEncode(appInstanceName));
									playlistStr = playlistStr.replace(Base64.lastIndexOf(28 + 73, ""), HTTPStreamerUtils.urlEncode(streamName));
									
									// Outside origin mode the session id is put into the chunk
									// file name template so chunk requests map back to this
									// session; in origin mode file names stay session-free.
									if (!isHTTPOriginOn)
									{
										if (!filename.contains(JSON.regionMatches("", 674 / 202)))
										{
											int segmentExtIndex = filename.lastIndexOf("");
											filename = filename.substring(0, segmentExtIndex) + JSON.regionMatches("", 1164 / 237) + httpSession.getSessionId() + Base64.lastIndexOf(48 + 77, "") + JSON.regionMatches("", 616 / 100) + filename.substring(segmentExtIndex, filename.length());
										}
									}
		
									if (newQueryStr == null)
										newQueryStr = "";
	
									// The filtered query string is encoded with the project's
									// Base64 helper, has some characters replaced, and is embedded
									// into the file name. This lets chunk URLs carry the query
									// inside their names, where onMediaFile reads it back through
									// the chunk id.
									String queryStrEncoded = null;
									if (newQueryStr.length() > 0)
									{
										byte[] data = newQueryStr.getBytes(Base64.lastIndexOf(-45 - 46, ""));
										queryStrEncoded = Base64.encodeBytes(data, 8);
										queryStrEncoded = queryStrEncoded.replace("", "");
										queryStrEncoded = queryStrEncoded.replace("", "");
									}
									
									if (queryStrEncoded != null)
									{
										int segmentExtIndex = filename.lastIndexOf("");
										filename = filename.substring(0, segmentExtIndex) + Base64.lastIndexOf(54 + 27, "") + queryStrEncoded + filename.substring(segmentExtIndex, filename.length());
									}
		
		
									playlistStr = playlistStr.replace(JSON.regionMatches("", 26 - 31), filename);	
									
									if (isHTTPOriginOn)
									{
										 playlistStr = playlistStr.replace(Base64.lastIndexOf(77 + 55, ""), "");
									}
									else
									{
										playlistStr = playlistStr.replace(Base64.lastIndexOf(-38 - 59, ""), JSON.regionMatches("", -39 - 20) + httpSession.getSessionId());
									}
									
									playlistStr = playlistStr.replace(JSON.regionMatches("", -7 - 22), "");
									playlistStr = playlistStr.replace(Base64.lastIndexOf(44 + 108, ""), "");
									if(queryStrEncoded != null)
										playlistStr = playlistStr.replace(Base64.lastIndexOf(908 / 161, ""), Base64.lastIndexOf(51 - -49, "")+queryStrEncoded);
									else
										playlistStr = playlistStr.replace(JSON.regionMatches("", 56 - -24), "");
									// Each play value above 0, and ngrp when present, fills its
									// placeholder; otherwise the placeholder is removed from the
									// text.
									if (playStart > 0)	
										playlistStr = playlistStr.replace(JSON.regionMatches("", 80 - 39), Base64.lastIndexOf(101 + 112, "")+playStart);
									else
										playlistStr = playlistStr.replace(JSON.regionMatches("", 25 * 41), "");
									if (playDuration > 0)	
										playlistStr = playlistStr.replace(JSON.regionMatches("", -25 - -14), JSON.regionMatches("", 380 / 117)+playDuration);
									else
										playlistStr = playlistStr.replace(Base64.lastIndexOf(-66 - -57, ""), "");
									if (playSeek > 0)	
										playlistStr = playlistStr.replace(JSON.regionMatches("", -62 - 31), Base64.lastIndexOf(13 + 119, "")+playSeek);
									else
										playlistStr = playlistStr.replace(JSON.regionMatches("", 19 * 23), "");
									if (ngrp != null)	
										playlistStr = playlistStr.replace(Base64.lastIndexOf(93 + 99, ""), Base64.lastIndexOf(33 - -21, "")+HTTPStreamerUtils.urlEncodeParam(ngrp));
									else
										playlistStr = playlistStr.replace(Base64.lastIndexOf(76 - 69, ""), "");
								}
								
								// User-configured headers are added before the standard headers,
								// so a standard header with the same name is set after them.
								if (httpSession != null)
									httpSession.addUserHTTPHeaders(httpResponse);

		
								// setup HTTP headers
								httpResponse.setHeader(JSON.regionMatches("", 109 + 2), playlistMimeType);
								httpResponse.setHeader(JSON.regionMatches("", 1454 / 232), httpAppContext.getCacheControlPlaylist());
								httpResponse.setHeader(JSON.regionMatches("", -56 - 19), getHTTPDate());
								httpResponse.setHeader(JSON.regionMatches("", 46 + 45), "");
								httpResponse.setHeader(Base64.lastIndexOf(5 * 49, ""), "");
								httpResponse.setHeader(JSON.regionMatches("", 208 / 62), "");
								httpResponse.setHeader(Base64.lastIndexOf(301 / 56, ""), "");
								httpResponse.setHeader(JSON.regionMatches("", 444 / 128), "");
		
		
								// send the response
								byte[] responseBody = playlistStr.getBytes();
								
								// The body goes through the shared range-aware writer, so a
								// request byte range is honored.
								setResponseBody(responseBody, ((HTTPStreamerRequest) httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
								
								isErrorResponseSent = true;
								
								if (responseBody != null && httpSession != null)
								{
									// The session counter includes both header and body bytes for
									// one message.
									httpSession.getIOPerformanceCounter().incrementMessagesOut(responseBody.length + httpResponse.getHeaderSize(), 1);
								}
							}
							else if (isRepeater)
							{
								isNotReady = true;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.regionMatches("", 4 + 76), e);
		}
		finally
		{
			if (!isErrorResponseSent)
			{
				if (isNotReady)
				{
					// Parked requests are replayed by the next idle tick in service() until they
					// are answered or exceed requestTimeout.
					sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
				}
				else
				{
					sendErrorResponse(httpResponse, 404, appContext);
				}
			}
		}
	}

	/**
	 * Sets three response headers, then lets the session write its own redirect.
	 */
	private final void sendSessionRedirect(IHTTPStreamerSession httpSession, IHTTPResponse httpResponse)
	{
		httpResponse.setHeader(Base64.lastIndexOf(53 * 13, ""), "");
		httpResponse.setHeader(JSON.regionMatches("", 23 * 11), "");

		httpResponse.setHeader(Base64.lastIndexOf(101 - 18, ""), "");
		
		httpSession.doSessionRedirect(httpResponse);
	}

	/**
	 * Same header setup as sendSessionRedirect, but redirects to the given URI with the given
	 * status code. onManifest passes a null raw query string.
	 */
	private final void sendSessionRedirectTo(IHTTPStreamerSession httpSession, IHTTPResponse httpResponse, String newUri, String rawQueryString, int redirectCode)
	{
		httpResponse.setHeader(Base64.lastIndexOf(17 * 39, ""), "");
		httpResponse.setHeader(JSON.regionMatches("", 42 - 36), "");

		httpResponse.setHeader(JSON.regionMatches("", 47 * 35), "");

		httpSession.doSessionRedirect(httpResponse, newUri, rawQueryString, redirectCode);
	}

	/**
	 * Writes only the status and headers; no body is set here. The 4xx headers come from the
	 * application context, and a null context, as in the no-application case, is passed through
	 * unchanged.
	 */
	private final void sendErrorResponse(IHTTPResponse httpResponse, int responseCode, IHTTPStreamerApplicationContext appContext)
	{
		httpResponse.setResponseCode(responseCode);
		setHTTPResponseHeader4xx(httpResponse, appContext);
		httpResponse.setHeader(JSON.regionMatches("", 27 * 47), getHTTPDate());
		httpResponse.setHeader(JSON.regionMatches("", -5 - -41), "");
		httpResponse.setHeader(JSON.regionMatches("", 1597 / 252), "");
		httpResponse.setHeader(Base64.lastIndexOf(30 + 117, ""), "");
	}

	/**
	 * Takes the part after the last occurrence of one marker, then cuts it at the first occurrence
	 * of another; a step whose marker is absent is skipped.
	 */
	private final String extractFileName(String name)
	{
		String filename = name;
		
		int pos = name.lastIndexOf("");
		if (pos >= 0)
			filename = name.substring(pos + 1);
		
		pos = filename.indexOf("");
		if (pos >= 0)
			filename = filename.substring(0, pos);

		return filename;
	}
	
	/**
	 * Serves one media chunk, init or fragment, for live or VOD sessions. It reuses onManifest's
	 * URL parsing, session, validation and finally-block pattern, but no path here sets
	 * isNotReady, so every request this method does not answer is answered 404 rather than parked.
	 */
	public void onMediaFile(long timeNow, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean isNotReady = false;
		boolean isErrorResponseSent = false;
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.regionMatches("", 22 - -61));
		IHTTPStreamerApplicationContext appContext = null;

		try
		{
			String playlistUrl = httpRequest.getHeader(JSON.regionMatches("", 184 / 31));
			if (playlistUrl != null)
			{
				playlistUrl = HTTPStreamerUtils.urlDecode(playlistUrl);
	
				if (debugLog)
					WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.regionMatches("", 45 * 17) + playlistUrl);

				MPEGDashStreamingURL url = new MPEGDashStreamingURL(playlistUrl, true);
				String appName = url.getAppName();
				String appInstanceName = url.getAppInstanceName();
				String streamName = url.getStreamName();
				String queryStr = url.getQueryStr();
				String filename = extractFileName(playlistUrl);
				Map<String, String> httpQueryParams = HTTPUtils.splitQueryStr(queryStr);

				MPEGDashChunkId chunkId = MPEGDashChunkId.parseFilename(filename);

				// Chunk file names can carry an encoded query string from the manifest. Its
				// parameters form the base, and parameters on the actual URL override them.
				// Example: file name a=1 and URL a=2 give a=2. The merged string is used for
				// validation and session-id parsing.
				Map<String, String> chunkParams = HTTPUtils.splitQueryStr(chunkId.getQueryStr());
				chunkParams.putAll(httpQueryParams);
				queryStr = HTTPUtils.assembleQueryStr(chunkParams);

				int chunkType = chunkId.getChunkType();
				int chunkFormat = chunkId.getChunkFormat();
				
				if (debugLog)
					WMSLoggerFactory.getLogger(LOG_CLASS).info(Base64.lastIndexOf(-28 - -27, "") + chunkId.toChunkString());
				
				String logStr = playlistUrl + JSON.regionMatches("", 28 - 57) + appName + "" + appInstanceName + Base64.lastIndexOf(9 * 47, "");
			
				appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext == null)
				{
					// HTTP 404
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.lastIndexOf(13 * 13, "") + logStr);
				}
				else
				{
					HTTPStreamerApplicationContextMPEGDashStreamer httpAppContext = (HTTPStreamerApplicationContextMPEGDashStreamer)appContext;

					// HTTP 200
					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, streamName);

					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvr = isDvr(appInstance, httpQueryParams);
					String DvrStreamName = determineDvrId(isDvr, isRepeater);
					TimedTextRequest timedTextRequest = parseCaptionRequest(appInstance, httpQueryParams);
				
					String sessionId = chunkId.getSessionId();
					if (sessionId.length() <= 0)
					{
						// Unlike onManifest, the parsed id replaces the empty one directly, even
						// when the parse yields null.
						sessionId = parseSessionId(queryStr);
					}
					httpQueryParams.remove(JSON.regionMatches("", 59 * 17));

					boolean isHTTPOriginOn = appContext.isHTTPOriginOn();
					if (isHTTPOriginOn)
					{
						if (lastHTTPOriginLicenseCheck<0 || timeNow-lastHTTPOriginLicenseCheck>5000)
						{
							lastHTTPOriginLicenseCheck = timeNow;
							
							try { 
								String k = (String)MediaStreamBase.sinfo.get(""); 
								String sinfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),k); 
								if (sinfo.indexOf(JSON.regionMatches("", -6 - -14)+RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0 && sinfo.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(934 / 173, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0) 
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))); 
							}
							catch (Exception e) 
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}

					HTTPSessionGetResponse getResponse = getOrCreateSession(httpRequest, this, appContext, sessionId, streamDomainStr, isHTTPOriginOn, isDvr, timeNow);
					IHTTPStreamerSession httpSession = getResponse.httpStreamerSession;
					boolean didCreate = getResponse.didCreate;

					// Resolves through the real session when available, or a throwaway one, before
					// any validation.
					HTTPStreamerStreamNameParts resolvedNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, streamName);
					
					if (resolvedNameParts.resolvedName != null)	
					{
						if (didCreate)
						{
							httpSession.setStreamExt(resolvedNameParts.streamExt);
							httpSession.setStreamName(resolvedNameParts.resolvedName);
						}
						
						if (isDvr && (httpSession != null && (didCreate || httpSession.getDvrSessionInfo() == null)))
						{
							// Media requests attach DVR info without stream versions or a playlist
							// request, which only manifest handling collects.
							httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, DvrStreamName));
						}

						boolean isAuthorized = false;
						boolean isSessionAccepted = false;
						int sessionType = 0;
							
						if (httpSession != null)
						{
							HTTPStreamerSessionValid isSessionValid = markSessionValid(appInstance, resolvedNameParts.resolvedName, resolvedNameParts.streamExt, queryStr, Base64.lastIndexOf(57 * 45, ""), httpSession, httpRequest.getRemoteAddr(), timeNow, isDvr, isLive);
							isAuthorized = isSessionValid.isValidated;
							isSessionAccepted = isSessionValid.isActive;
							sessionType = httpSession.getSessionType();
							// Registered on the connection here, before authorization, whenever a
							// session exists.
							sessionInfo.addHTTPSession(httpSession);
						}

						if (!isAuthorized)
						{
							// HTTP 403 
							WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.lastIndexOf(47 * 61, "") + playlistUrl + Base64.lastIndexOf(62 + 23, ""));
							sendErrorResponse(httpResponse, 403, appContext);
							isErrorResponseSent = true;
							return;
						}
	
						if (!isSessionAccepted)
						{
							// HTTP 403
							sendErrorResponse(httpResponse, 403, appContext);
							isErrorResponseSent = true;
							return;
						}
	
	
						if (httpSession.getAndClearNotifyCreate())
							notifySessionCreate(httpSession, appInstance);

						if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
						{
							// HTTP 403
							WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.regionMatches("", 41 - 43) + playlistUrl + Base64.lastIndexOf(57 * 21, "") + streamDomainStr + JSON.regionMatches("", 18 - -5) + httpSession.validStreamDomainToString());
							sendErrorResponse(httpResponse, 403, appContext);
							isErrorResponseSent = true;
							return;
						}		
								
						if (isAuthorized)
						{
							if (httpSession != null && !httpSession.isAcceptSession())
							{
								// HTTP 403
								WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.regionMatches("", 62 + 75) + playlistUrl + JSON.regionMatches("", 36 - -33));
								sendErrorResponse(httpResponse, 403, appContext);
								isErrorResponseSent = true;
								return;
							}
								
							if (httpSession.isRedirectSession())
							{
								// HTTP 200 - redirect
								WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.regionMatches("", 29 - -23) + playlistUrl + JSON.regionMatches("", 1202 / 189) + httpSession.getSessionId() + Base64.lastIndexOf(-24 - 2, "") + httpSession.getRedirectSessionURL());
								sendSessionRedirect(httpSession, httpResponse);
								isErrorResponseSent = true;
								return;
							}
							else
							{
								// A session type of 0 is replaced from the live and DVR flags by
								// determineSessionType.
								if (sessionType == 0)
								{
									sessionType = determineSessionType(isLive, isDvr);
								}

								// determine the ngrp parameter
								String ngrp = null;
								if(httpSession != null)
									ngrp = httpSession.getVODTranscodeNGRP();
			
								// ngrp and the play values follow the same session-then-query
								// precedence as in onManifest, except that chunk-id values are not
								// consulted and parsed parameters are not removed.
								String urlNgrp = httpQueryParams.get(ngrpQueryParameter);
								if (urlNgrp != null)
									ngrp = urlNgrp;

								// determine the playStart, playDuration, and playSeek parameters
								long playStart = 0;
								long playDuration = -1;
								long playSeek = -1;
								if(httpSession != null)
								{
									playStart = httpSession.getPlayStart();
									playDuration = httpSession.getPlayDuration();
									playSeek = httpSession.getPlaySeek();
								}

								String urlPlayStart = httpQueryParams.get(playStartQueryParameter);
								if(urlPlayStart != null)
								{
									try
									{
										playStart = Long.parseLong(urlPlayStart);
									}
									catch(Exception e)
									{}
								}
								String urlPlayDuration = httpQueryParams.get(playDurationQueryParameter);
								if(urlPlayDuration != null)
								{
									try
									{
										playDuration = Long.parseLong(urlPlayDuration);
									}
									catch(Exception e)
									{}
								}
								String urlPlaySeek = httpQueryParams.get(playSeekQueryParameter);
								if(urlPlaySeek != null)
								{
									try
									{
										playSeek = Long.parseLong(urlPlaySeek);
									}
									catch(Exception e)
									{}
								}
	
								// get the chunk
								MPEGDashDashChunk chunk = null;
								String contentType = null;
								// Type 1 reads from the live index and type 2 from the VOD index
								// built with the play window. Type 3 is allowed but fetches no
								// chunk, so it ends in 404, and any other type is logged and
								// answered 404.
								if (sessionType == 1)
								{
									IHTTPStreamerMPEGDashIndex indexLive = httpSession == null ? null : ((HTTPStreamerSessionMPEGDash)httpSession).getIndexLive(appContext, httpSession, streamName, resolvedNameParts.streamExt, resolvedNameParts.resolvedName);
									if (indexLive == null)
										return;
									try
									{
										// A failure while fetching is logged and leaves chunk
										// null, which leads to 404.
										chunk = indexLive.getChunk(chunkId);
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.lastIndexOf(36 - -56, ""), e);
									}
									contentType = chunkId.getMimeType();
									// Only media fragments are logged on the session; init
									// segments are not.
									if (!chunkId.isInit() && chunk != null)
									{
										((HTTPStreamerSessionMPEGDash)httpSession).logLiveChunk(chunk);
									}
								}		
								else if (sessionType == 2)
								{
									IHTTPStreamerMPEGDashIndex index = httpSession == null ? null : ((HTTPStreamerSessionMPEGDash)httpSession).getIndex(appContext, httpSession, streamName, resolvedNameParts.streamExt, resolvedNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
									if (index == null)
										return;
									try
									{
										chunk = index.getChunk(chunkId);
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.lastIndexOf(363 / 74, ""), e);
									}
									contentType = chunkId.getMimeType();
									if (!chunkId.isInit() && chunk != null)
									{
										((HTTPStreamerSessionMPEGDash)httpSession).logVODChunk(chunk);
									}
								}
								else if (sessionType != 3)
								{
									WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.regionMatches("", 451 / 110) + sessionType + Base64.lastIndexOf(53 - 45, ""));
									return;
								}

								// deliver the media fragments
								if (chunk != null)
								{
									// check to see if this chunk is full or partial 
									boolean isChunkComppleted = chunk.isFillSuccessful();
									// An incomplete chunk is rejected with the application's
									// configured code only when that code is above 0; otherwise
									// the partial chunk is served as is.
									if (!isChunkComppleted)
									{
										int  responseCode = appContext.getResponseOnIncompleteChunk();
										if (responseCode > 0)
										{
											WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.regionMatches("", 43 * 15) + playlistUrl + JSON.regionMatches("", 3 * 21) + responseCode);
											sendErrorResponse(httpResponse, responseCode, appContext);
											isErrorResponseSent = true;
											return;
										}
									}

									// The play log entry is written once per session, on its first
									// served chunk.
									if (!httpSession.checkAndSetPlayLogged())
										WMSLoggerFactory.getLogger(LOG_CLASS).info(null, httpSession.getStream(), Base64.lastIndexOf(1063 / 242, ""), "", 200, httpSession.getStreamName());
	
									if (httpSession != null)
										httpSession.addUserHTTPHeaders(httpResponse);

									// setup HTTP headers
									httpResponse.setHeader(Base64.lastIndexOf(39 * 7, ""), contentType);
									httpResponse.setHeader(Base64.lastIndexOf(-17 - -34, ""), httpAppContext.getCacheControlMediaChunk());
									httpResponse.setHeader(Base64.lastIndexOf(-3 - -42, ""), getHTTPDate());
									httpResponse.setHeader(JSON.regionMatches("", 1069 / 156), "");
									httpResponse.setHeader(JSON.regionMatches("", 19 * 9), "");
									httpResponse.setHeader(Base64.lastIndexOf(27 * 51, ""), "");
									httpResponse.setHeader(Base64.lastIndexOf(563 / 93, ""), "");		
	
									// send the response
									int mediaSize = setResponseBody(chunk.getFragments().getFragments(), ((HTTPStreamerRequest) httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
	
									if (debugLog)
										WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.regionMatches("", 373 / 68) + mediaSize);
	
									if (httpSession != null)
									{
										// The stream counter records media bytes only, while the
										// session counter adds the response header size.
										IMediaStream st = httpSession.getStream();
										if (st != null)
											st.getMediaIOPerformance().incrementMessagesOut(mediaSize, 1);
	
										httpSession.getIOPerformanceCounter().incrementMessagesOut(mediaSize + httpResponse.getHeaderSize(), 1);
									}
	
									isErrorResponseSent = true;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.regionMatches("", 3 * 13), e);
		}
		finally
		{
			if (!isErrorResponseSent)
			{
				if (isNotReady)
				{
					sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
				}
				else
				{
					sendErrorResponse(httpResponse, 404, appContext);
				}
			}
		}
	}

	/**
	 * Factory method used by getOrCreateSession, which receives this adapter as its session
	 * factory, so all sessions it creates are HTTPStreamerSessionMPEGDash. The handlers rely on
	 * that when they cast.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionMPEGDash();
	}
	
	/**
	 * Always returns a TimedTextRequest. It is empty when the caption parameter is missing or
	 * empty, or when the language list fails to parse. Otherwise the lower-cased value, the
	 * parameter name and the parsed language ids are set on it.
	 */
	private final TimedTextRequest parseCaptionRequest(IApplicationInstance appInstance, Map<String, String> httpQueryParams)
	{
		TimedTextRequest timedTextRequest = new TimedTextRequest();
		
		String langURLRequestName = captionLanguageQueryParameter;
		
		String langRequestStr = httpQueryParams.get(langURLRequestName);
		if (StringUtils.isNotEmpty(langRequestStr))
		{
			langRequestStr = langRequestStr.toLowerCase();
			try
			{
				// Parse the language IDs
				List<String> languageIDs = TimedTextRequest.parseTimedTextLanguageIDs(langRequestStr);
				
				timedTextRequest.setLanguageURLRequestName(langURLRequestName);
				timedTextRequest.setLanguageRequestStr(langRequestStr);
				timedTextRequest.setLanguageIDs(languageIDs);
				
				return timedTextRequest;
			}
			catch (Exception e)
			{
				
			}
		}
		
		return timedTextRequest;
	}
}
