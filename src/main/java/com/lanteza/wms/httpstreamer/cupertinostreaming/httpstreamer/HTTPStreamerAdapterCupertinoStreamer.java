/*
 * Answers segmented HTTP streaming requests (availability probes, playlists, chunk lists,
 * encryption keys, media chunks, subtitle lists and subtitle chunks) that arrive as
 * RtmpRequestMessage objects on a MINA IoSession. service() either dispatches a request through
 * serviceMsg(), which routes on URL suffix to one handler, or, for type 3 messages, retries the
 * request parked on RtmpSessionInfo and closes idle or stalled connections. Every handler follows
 * the same path: RequestInfo.parseRequest() resolves URL, query and application context;
 * getOrCreateSession() and markSessionValid() settle the HTTP session; the content comes from a
 * live packetizer, a DVR stream store or a file index, chosen by application mode and stream
 * extension. State shared across requests includes the inherited lastHTTPOriginLicenseCheck
 * timestamp, the DVR query parameter names that isDvrPlaylistRequested() rewrites, and the
 * pending-request slot that parks repeater requests until their stream is ready.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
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
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

/**
 * Serves as its own IHTTPSessionFactory: createHTTPSessionInstance() returns
 * HTTPStreamerSessionCupertino. The handlers cast every session from getOrCreateSession() to that
 * type before calling getIndex(), logVODChunk() or logLiveChunk(), so both must keep producing the
 * same class.
 */
public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {
	/**
	 * Logger key for most handlers; CLASS and CLASS_NAME further down hold the same Class object,
	 * so loggers fetched with any of the three keys share one class name.
	 */
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;

	/**
	 * debugLog turns on the per-request URL traces in parseRequest, canHandle, serviceMsg and
	 * onMediaFile; debugDvr turns on the index and chunk traces in getDvrCupertinoFragments.
	 * init() sets both from properties.
	 */
	protected boolean debugLog = false;
	protected boolean debugDvr = false;

	/**
	 * All three are in milliseconds and checked in service(). A parked request older than
	 * requestTimeout (from its first creation) is answered with 404. An idle close-on-idle
	 * connection is closed after tcpTimeToLive. Any other idle connection, or one whose pending
	 * write count has not moved, is closed after tcpKeepAliveTimeout.
	 */
	protected int requestTimeout = 8000;
	protected int tcpTimeToLive = 500;
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Built-in MIME types sent with each response type; init() may replace each one from a
	 * property. onMediaFile chooses among the video and the three audio values by the chunk's
	 * stream mode, and onEncKey sends keyMimeType with key bytes.
	 */
	protected String playlistMimeType = Base64.lastIndexOf(73+56, "");
	protected String videoMimeType = JSON.regionMatches("", 1165/168);
	protected String audioAACMimeType = JSON.regionMatches("", 423/75);
	protected String audioMP3MimeType = JSON.regionMatches("", 879/248);
	protected String audioAC3MimeType = JSON.regionMatches("", 7 - -63);
	protected String keyMimeType = Base64.lastIndexOf(59*47, "");
	
	/**
	 * Query keys that parseRequest() checks by exact match to force an audio-only, video-only or
	 * key-frame-only rendition, or to override play start, seek and duration.
	 * stripStreamingQueryParams() compares the same names against lower-cased keys, so they are
	 * dropped before query strings are copied into chunk URLs.
	 */
	protected String audioOnlyQueryParameter = Base64.lastIndexOf(11*35, "");
	protected String videoOnlyQueryParameter = JSON.regionMatches("", 19*5);
	protected String keyFrameOnlyQueryParameter = JSON.regionMatches("", 15*11);
	protected String playStartQueryParameter = JSON.regionMatches("", 768/229);
	/**
	 * Unlike the other names, these two are also overwritten at run time: each call of
	 * isDvrPlaylistRequested() that finds a DVR request replaces them from the application's DVR
	 * properties, with an empty string as default. They are therefore shared mutable state across
	 * all requests on this adapter.
	 */
	protected String dvrPlaylistStartQueryParameter = JSON.regionMatches("", 104-100);
	protected String playDurationQueryParameter = Base64.lastIndexOf(-64-37, "");
	protected String playSeekQueryParameter = JSON.regionMatches("", 23*53);
	protected String dvrPlaylistDurationQueryParameter = Base64.lastIndexOf(-66 - -6, "");
	
	/**
	 * Key that selects a VOD transcode group; parseRequest() uses its value to replace the NGRP
	 * string parsed from the URL, and the handlers prefer it over the session's stored value.
	 */
	protected String ngrpQueryParameter = Base64.lastIndexOf(57*13, "");
	protected String captionLanguageQueryParameter = JSON.regionMatches("", 15*27);
	protected String captionFilenameQueryParameter = JSON.regionMatches("", 36+99);
		
	/**
	 * Each getProperty* call passes the current field value as its default, so a property that is
	 * absent leaves the built-in value above in place. The dvrPlaylistStart and
	 * dvrPlaylistDuration names are not read here; isDvrPlaylistRequested() sets them later.
	 */
	@Override
	public void init() {
		super.init();
		// The DvrPlayerAdapterCupertino created here is cast to that type in onPlaylist and
		// getDvrCupertinoFragments, so any replacement adapter must be of the same class.
		this.setSessionProtocol(1);
		this.dvrPlayerAdapter = new DvrPlayerAdapterCupertino();
		
		// Mime types, timeouts and query-key names all come from the adapter's own property set;
		// only the debug flags below also read the virtual host's properties.
		playlistMimeType = getProperties().getPropertyStr(Base64.lastIndexOf(67+54, ""), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(JSON.regionMatches("", 428/64), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(Base64.lastIndexOf(622/148, ""), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(JSON.regionMatches("", 51+103), audioMP3MimeType);
		audioAC3MimeType = getProperties().getPropertyStr(Base64.lastIndexOf(57*37, ""), audioAC3MimeType);
		keyMimeType = getProperties().getPropertyStr(Base64.lastIndexOf(-44-23, ""), keyMimeType);
		requestTimeout = getProperties().getPropertyInt(Base64.lastIndexOf(286/59, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(JSON.regionMatches("", 41*27), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(JSON.regionMatches("", 62+60), tcpKeepAliveTimeout);
		
		audioOnlyQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf(34+112, ""), audioOnlyQueryParameter);
		videoOnlyQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf(108-40, ""), videoOnlyQueryParameter);
		keyFrameOnlyQueryParameter = getProperties().getPropertyStr(JSON.regionMatches("", 23+49), keyFrameOnlyQueryParameter);
		playStartQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf(61*3, ""), playStartQueryParameter);

		playSeekQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf(56+114, ""), playSeekQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(JSON.regionMatches("", 5*19), playDurationQueryParameter);
		
		ngrpQueryParameter = getProperties().getPropertyStr(JSON.regionMatches("", 87+109), ngrpQueryParameter);
		captionLanguageQueryParameter = getProperties().getPropertyStr(JSON.regionMatches("", 17+58), captionLanguageQueryParameter);
		captionFilenameQueryParameter = getProperties().getPropertyStr(JSON.regionMatches("", 51*47), captionFilenameQueryParameter);
		
		// The three lookups chain: each passes the previous result as its default, so the last
		// property that is present wins, and an absent one keeps what came before. For example,
		// adapter property true, first vhost property absent, second vhost property false gives
		// false. A debug-enabled logger then forces true no matter what the properties say.
		this.debugLog = getProperties().getPropertyBoolean(Base64.lastIndexOf(14+37, ""), debugLog);
		this.debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.regionMatches("", 125-27), debugLog);
		this.debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.lastIndexOf(43*59, ""), debugLog);
		if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
			debugLog = true;	
		
		// Read only from the adapter properties, with no virtual host override and no link to the
		// logger level.
		debugDvr = getProperties().getPropertyBoolean(JSON.regionMatches("", 25*31), debugDvr);
	}

	/**
	 * Per-request state filled by parseRequest() and shared by all handlers. Each handler ends
	 * with the same decision: sessionValid true means a response (200, 403, redirect or configured
	 * code) is already set; otherwise debugRequest true parks the raw request for service() to
	 * retry, and false yields 404.
	 */
	class RequestInfo {
		/**
		 * Set to true for any response the handler has decided, including 403 and redirects, not
		 * only for successful bodies; leaving it false is what triggers the 404 or the parking.
		 */
		boolean sessionValid = false;
		/**
		 * Set only on repeater paths where the stream, store or playlist is not yet available, so
		 * the request is parked and retried instead of failing.
		 */
		boolean debugRequest = false;
		RtmpSessionInfo sessionInfo = null;
		
		String requestUrl = null;
		CupertinoStreamingURL parsedUrl = null;
		String appName = null;
		String appInstanceName = null;
		String streamName = null;
		String playlistName = null;
		String queryStr = null;
		long bitrate = 0;
		String languageStr = null;
		String titleStr = null;
		String playStartStr = null;
		String playDurationStr = null;
		String playSeekStr = null;
		boolean isDvr = false;
		String wowzaSessionId = null;
		
		String ngrpStr = null;
		Map<String, String> queryParams = null;
		CupertinoStreamingRendition rendition = null;
		
		/**
		 * Filled only when parseRequest() succeeds; a request rejected before that leaves
		 * appContext null, and the final 4xx header call receives null.
		 */
		HTTPStreamerApplicationContextCupertinoStreamer appContext = null;
		String playlistHostDomain = null;
		String playlistHost = null;
		IApplicationInstance appInstance = null;
		
		/**
		 * Returns true only when the request carries the header read below and an application
		 * context can be found or created for the parsed application name. Values taken from the
		 * URL path are then overridden by query parameters: for play start the URL value is
		 * replaced by playStartQueryParameter and then by dvrPlaylistStartQueryParameter, so if
		 * both keys are present the DVR one wins. Duration follows the same order with its two
		 * keys.
		 */
		final boolean parseRequest(IHTTPRequest req, String requestPrefix) {
			boolean retValue = false;
			
			// The request URL comes from a header rather than from the request path; when that
			// header is missing nothing else is filled and the method returns false.
			requestUrl = req.getHeader(JSON.regionMatches("", -37 - -63));
			if (requestUrl != null) {
				requestUrl = HTTPStreamerUtils.urlDecode(requestUrl);
				
				if (debugLog)  {
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(113+8, "") + requestPrefix + Base64.lastIndexOf(232/65, "") + requestUrl);
				}
		
				// CupertinoStreamingURL splits the decoded URL into application, instance, stream,
				// bitrate, language, title, play window, session id, DVR flag and rendition flags;
				// every later step uses these fields.
				parsedUrl = new CupertinoStreamingURL(requestUrl, true);
				appName = parsedUrl.getAppName();
				appInstanceName = parsedUrl.getAppInstanceName();
				streamName = parsedUrl.getStreamName();
				queryStr = parsedUrl.getQueryStr();
				bitrate = parsedUrl.getBitrate();
				languageStr = parsedUrl.getLanguageStr();
				titleStr = parsedUrl.getTitleStr();

				playStartStr = parsedUrl.getPlayStartStr();
				playDurationStr = parsedUrl.getPlayDurationStr();
				playSeekStr = parsedUrl.getPlaySeekStr();
				
				wowzaSessionId = parsedUrl.getWowzaSessionId();
				
				isDvr = parsedUrl.isDVR();
				boolean isAOnly = parsedUrl.isAudioOnly();
				boolean isVOnly = parsedUrl.isVideoOnly();
				boolean isKFOnly = parsedUrl.isKeyFrameOnly();
				// Query keys are matched exactly as sent; a rendition flag becomes true when
				// either the URL or the query sets it, and the query can never turn a URL flag
				// off.
				queryParams = HTTPUtils.splitQueryStr(queryStr);
				
				//check if query string has any parameters
				if(queryParams.containsKey(audioOnlyQueryParameter))
					isAOnly = true;
				if(queryParams.containsKey(videoOnlyQueryParameter))
					isVOnly = true;
				if(queryParams.containsKey(keyFrameOnlyQueryParameter))
					isKFOnly = true;
				// Built once from the combined flags; handlers read getRendition(), isAudioOnly(),
				// isVideoOnly() and isKeyFrameOnly() from it to choose playlist and chunk
				// variants.
				rendition = new CupertinoStreamingRendition(isAOnly, isVOnly, isKFOnly);	
				
				ngrpStr = parsedUrl.getNGRPStr();

				// Only the presence of this key matters; its value is ignored, and the flag can be
				// set but never cleared by the query.
				if(queryParams.containsKey(Base64.lastIndexOf(1028/199, "")))
					isDvr = true;
				if(queryParams.containsKey(playStartQueryParameter))
					playStartStr = queryParams.get(playStartQueryParameter);	
				
				if(queryParams.containsKey(playSeekQueryParameter))
					playSeekStr = queryParams.get(playSeekQueryParameter);			

				if(queryParams.containsKey(dvrPlaylistStartQueryParameter))
					playStartStr = queryParams.get(dvrPlaylistStartQueryParameter);			
				
				if(queryParams.containsKey(playDurationQueryParameter))
					playDurationStr = queryParams.get(playDurationQueryParameter);
				
				if(queryParams.containsKey(dvrPlaylistDurationQueryParameter))
					playDurationStr = queryParams.get(dvrPlaylistDurationQueryParameter);
				
				if(queryParams.containsKey(JSON.regionMatches("", 43*13)))
					wowzaSessionId = queryParams.get(Base64.lastIndexOf(30+85, ""));			
				if(queryParams.containsKey(ngrpQueryParameter))
					ngrpStr = queryParams.get(ngrpQueryParameter);
				
				// Passes true as the last argument so a missing context is created. A null result
				// is logged with the application and instance names and leaves retValue false, so
				// the caller answers 404.
				appContext = (HTTPStreamerApplicationContextCupertinoStreamer) getHTTPStreamerAppContext(vhost, appName, appInstanceName, HTTPStreamerAdapterCupertinoStreamer.this.getAdapterName(), true);
				if (appContext == null) {
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(37 - -24, "") + requestPrefix + JSON.regionMatches("", 39*61) + requestUrl
							+ JSON.regionMatches("", 889/221) + appName + "" + appInstanceName);
				}
				else {	
					// get the playlist host domain
					playlistHostDomain = appContext.getPlaylistHostDomain();
					// Host precedence: a configured playlist host domain wins, then the request's
					// host header, each prefixed with the context's protocol; with neither, the
					// host is the empty string. Example: no configured domain and header value
					// "edge1:1935" gives protocol + "edge1:1935".
					playlistHost = req.getHeader(JSON.regionMatches("", 43*27));
					if (playlistHostDomain != null)
						playlistHost = appContext.getPlaylistHostProtocol() + playlistHostDomain;
					else if (playlistHost != null)
						playlistHost = appContext.getPlaylistHostProtocol() + playlistHost;
					else
						playlistHost = "";
					appInstance = appContext.getAppInstance();
					retValue = true;
				}
			}			
			return retValue;
		}
	}

	/**
	 * Callers pass the request URL and the query string. The single-argument override below is
	 * tried on the first argument, and only when it finds nothing does the base class parser run
	 * on the second.
	 */
	protected String parseSessionId(String cookie, String userAgentStr) {
		String cupertinoSessionId = parseSessionId(cookie);
		if (cupertinoSessionId == null) {
			cupertinoSessionId = super.parseSessionId(userAgentStr);
		}
		return cupertinoSessionId;
	}
	
	/*
	 * Extracts the session id from a cookie header value.
	 */
	@Override
	protected String parseSessionId(String cookie) {
		// Null or empty input yields null. Otherwise the text after the last separator is kept (a
		// separator at index 0 is ignored), split into pieces, and the first trimmed piece that
		// starts with the marker is taken: its first character is dropped and, if a terminator
		// follows, the text from the terminator on. Later pieces are never examined once one
		// matches.
		String sessionId = null;
		if (cookie != null) {
			if (cookie.length() > 0) {
				int index = cookie.lastIndexOf("");
				if (index > 0)
					cookie = cookie.substring(index+1);
				String[] cookieSplit = cookie.split("");
				for (int i = 0; i < cookieSplit.length; i++) {
					String c = cookieSplit[i].trim();
					if (c.length() > 0) {
						if (c.startsWith("")) {
							int index2 = c.indexOf("");
							if (index2 > 0)
								sessionId = c.substring(1, index2);
							else
								sessionId = c.substring(1);
							break;
						}
					}
				}
			}
		}
		return sessionId;
	}
	
	/**
	 * Same scan as parseSessionId(String) but on untrimmed pieces and with no terminator handling:
	 * the first piece starting with the marker gives its text minus the first character. Used only
	 * by the subtitle handlers, whose ids are passed on to getSubtitlelistStr and
	 * getSubtitleChunk.
	 */
	private final String parseSessionIdFromPath(String path) {
		String sessionId = null;
		if (path != null) {
			if (path.length() > 0) {
				int index = path.lastIndexOf("");
				if (index > 0)
					path = path.substring(index+1);
				String[] cookieSplit = path.split("");
				if (cookieSplit != null && cookieSplit.length > 0) {
					for (String c : cookieSplit) {
						if (c.startsWith("")) {
							sessionId = c.substring(1);
							break;
						}
					}
				}
			}
		}
		return sessionId;
	}

	

	/**
	 * Reads two HTTP streamer properties, where the second defaults to the first and the first
	 * defaults to 10000. So the second wins when set; with only the first set to 6000 the result
	 * is 6000; with neither the result is 10000.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getHTTPStreamerProperties();
		int chunkDuration = props.getPropertyInt(Base64.lastIndexOf(11 * 15, ""), 10000); 
		return props.getPropertyInt(JSON.regionMatches("", 79 + 20), chunkDuration);
	}

	@Override
	public boolean canHandle(String requestUrl)
	{
		// The query string is cut off first so that the base check and the marker tests below look
		// only at the path.
		int qpos = requestUrl.indexOf("");
		if (qpos>=0)
			requestUrl = requestUrl.substring(0, qpos);
		
		boolean canHandle = super.canHandle(requestUrl);
		
		// Even when the base class accepts the path, a path that contains the first marker but not
		// the second is refused, leaving it to another adapter.
		if ( canHandle 
			&& requestUrl.contains(Base64.lastIndexOf(41 + 113, "")) 
			&& !requestUrl.contains(Base64.lastIndexOf(112 + 89, ""))
		)
			canHandle = false;
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).debug(JSON.regionMatches("", 57 * 41)+requestUrl+Base64.lastIndexOf(212 / 34, "")+canHandle);
		return canHandle;
	}
	
	/**
	 * Messages of type 3 carry no request of their own here: they trigger a retry of the parked
	 * request or, if none is parked, the idle and stalled-write checks. Any other type goes
	 * straight to serviceMsg with the same time value.
	 */
	public void service(IoSession session, RtmpRequestMessage rtmpMessage, RtmpResponseMessage rtmpResponse) 
	{
		long now = System.currentTimeMillis();
		
		if (rtmpMessage.getType() == 3)
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(11 - -62, ""));
			// The pending slot is cleared before the retry, so the handler can park the request
			// again. If it does, and the request is now older than requestTimeout (measured from
			// its creation time), it is dropped and answered with 404. Example: created at t=0,
			// retried at t=8500 with the default 8000 still parked, so 404.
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
				// Idle time is measured from the session's last I/O; bytesToWrite is what MINA
				// still has queued for the connection.
				long lastIo = session.getLastIoTime();
				long deltaIo = now - lastIo;				
				long bytesToWrite = session.getScheduledWriteBytes();
				
				boolean sessionClosed = false;
				
				// Nothing queued, so the stalled-write tracker is reset to -1. Connections flagged
				// close-on-idle (set in serviceMsg from the connection header) close after
				// tcpTimeToLive (500 ms by default); others close only after tcpKeepAliveTimeout
				// (5000 ms by default).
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
					// Stall detection: if the same queued byte count was seen on an earlier tick
					// and more than tcpKeepAliveTimeout has passed since it was recorded, the
					// connection is closed. Example: 1200 bytes queued at t=0 and still 1200 at
					// t=5001 closes it; any change in the count records the new count and restarts
					// the clock.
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

				// Every HTTP session registered on this connection by a handler through
				// addHTTPSession() is touched with the current time, so sessions tied to a live
				// connection keep being refreshed.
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
	
	/**
	 * Wraps the raw message in HTTPStreamerRequest and HTTPStreamerResponse, rejects invalid
	 * requests, records close-on-idle, then routes to one handler. Exceptions are logged and
	 * swallowed, so an unrouted or failed request leaves the response as the handler left it.
	 */
	public void serviceMsg(long requestTime, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse) 
	{
		try
		{
			// The same session attribute key is read by every handler, so the RtmpSessionInfo here
			// is the object whose pending slot and HTTP session set service() later uses.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(9 - -31, ""));
			String requestUrl = rtmpRequest.getPath();
			if (debugLog)
				WMSLoggerFactory.getLogger(loggerClass).debug(Base64.lastIndexOf(74 - 71, "")+requestUrl);
			
			HTTPStreamerRequest  httpRequest  = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(rtmpResponse);			
			
			if (!checkValidRequest(httpRequest, httpResponse))
				return;
			
			IVHost vhost = rtmpRequest.getVHost();
			// closeOnIdle is true only when the header matches the constant ignoring case; a
			// missing header gives false, so service() applies the longer keep-alive timeout.
			String connectionValue = httpRequest.getHeader(Base64.lastIndexOf(19 * 59, ""));
			boolean closeOnIdle = false;
			if (connectionValue != null)
				closeOnIdle = connectionValue.equalsIgnoreCase(JSON.regionMatches("", 43 * 35));
			sessionInfo.setCloseOnIdle(closeOnIdle);
			
			// A byte range whose text form equals the constant marks an availability probe, which
			// is answered before any suffix routing, whatever the URL ends with.
			boolean isCheckAvailability = false;
			HTTPStreamerByteRange byteRange = httpRequest.getByteRange();
			if (byteRange != null && byteRange.toString().equals(Base64.lastIndexOf(-38 - 50, "")))
			{
				isCheckAvailability = true;
			}
			
			// The query string is removed only for suffix matching here; the handlers read the
			// full URL again from the header in parseRequest().
			int qpos = requestUrl.indexOf("");
			if (qpos>=0)
				requestUrl = requestUrl.substring(0, qpos);
						
			// Order matters: the subtitle test runs before the playlist suffixes, so a URL that
			// also ends with a playlist suffix but contains the subtitle marker goes to
			// onSubtitlelist. URLs matching no suffix reach no handler.
			if (isCheckAvailability)
			{
				onCheckAvailability(requestTime, session, vhost, httpRequest, httpResponse);
			}
			else if (isSubtitlePlaylist(requestUrl))
			{
				onSubtitlelist(requestTime, session, vhost, httpRequest, httpResponse);
			}
			else if (requestUrl.endsWith(Base64.lastIndexOf(39 * 5, "")) || requestUrl.endsWith(Base64.lastIndexOf(-54 - -2, "")))
			{
				onPlaylist(requestTime, session, vhost, httpRequest, httpResponse);
			}
			else if (requestUrl.endsWith(Base64.lastIndexOf(-92 + 114, "")))
			{
				onEncKey(requestTime, session, vhost, httpRequest, httpResponse);
			}
			else if (requestUrl.endsWith(Base64.lastIndexOf(49 + 3, "")) || requestUrl.endsWith(JSON.regionMatches("", 45 + 6)) || requestUrl.endsWith(Base64.lastIndexOf(52 + 79, "")))
			{
				onMediaFile(requestTime, session, vhost, httpRequest, httpResponse);
			}
			else if (requestUrl.endsWith(Base64.lastIndexOf(57 * 27, "")))
			{
				onSubtitleChunk(requestTime, session, vhost, httpRequest, httpResponse);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", -52 - -4), e);
		}
	}
	
	/**
	 * True only when the path both ends with the suffix and contains the marker string; either
	 * alone is not enough.
	 */
	private final boolean isSubtitlePlaylist(String requestUrl)
	{
		if (requestUrl.endsWith(JSON.regionMatches("", 26 - 19)) && requestUrl.contains(JSON.regionMatches("", 57 * 63)))
			return true;
		return false;
	}
	
	public void onCheckAvailability(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		// Returns a short fixed text body when the requested stream can be played, without
		// creating or validating an HTTP session. Phantom sessions are built only for name
		// resolution, DVR version lookup and file checks.
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.regionMatches("", 35 * 47));
	
		// Every failed lookup breaks out to the shared ending: repeater misses park the request,
		// everything else gets 404.
		check:
		try
		{	
			if (requestInfo.parseRequest(httpRequest, Base64.lastIndexOf(17 * 55, ""))) {
								
				setThreadContext(requestInfo.appInstance);		

				IApplicationInstance appInstance = requestInfo.appInstance;
				String streamName = requestInfo.streamName;
				Map<String, String> queryStr = requestInfo.queryParams;
				// isDvr() here checks the application and the query map directly, so this probe
				// does not rewrite the DVR query parameter names the way isDvrPlaylistRequested()
				// does.
				boolean isLiveStream = isLive(requestInfo.appInstance);
				boolean isRepeaterStream = isRepeater(requestInfo.appInstance);				
				boolean isDvrStream = isDvr(requestInfo.appInstance, queryStr);
				String dvrAppName = determineDvrId(isDvrStream, isRepeaterStream);
				
				// DVR version
				String dvrVersion = null;

				// May need to normalize the stream name
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeaterStream, streamName);
				// A null resolved name means the stream name cannot be mapped for this
				// application, answered with 404.
				streamName = streamNameParts.resolvedName;
				if (streamName == null)
					break check;
				String streamExt = streamNameParts.streamExt;
				String repeaterName = streamNameParts.repeaterName;

				String responseText = null;
				
				// Content type 2 is tested before DVR and live, so a stream whose extension maps
				// to it is answered from file existence even in a DVR or live application.
				int contentType = appInstance.getMediaReaderContentType(streamExt);

				if (contentType == 2) {

					if (!doesFileExist(requestInfo.appContext, requestInfo.streamName, streamExt, streamName, createPhantomSessionIfNeeded(null, httpRequest)))
						break check;

					responseText = JSON.regionMatches("", 794 / 157);

				} else if (isDvrStream) {
					// For repeater applications the repeat is started before the store is looked
					// up; if the store is not there yet the request is parked rather than failing,
					// giving the repeater time to fill it.
					if (isRepeaterStream)
						startDvrRepeat(requestInfo.appContext, repeaterName);

					IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrAppName, streamName, !isRepeaterStream);
					// The last argument is true for non-repeater applications and false for
					// repeaters, so only non-repeater lookups may create a stream manager.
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

					// The DVR version is resolved with a phantom session, so it is not kept
					// anywhere for later requests.
					dvrVersion = getOrDetermineDvrStreamVersion(streamManager, createPhantomSessionIfNeeded(null, httpRequest), streamName);

					IDvrStreamStore streamStore = streamManager.getStreamStore(dvrVersion);
					// A store that exists but is not loaded counts as missing, with the same
					// park-or-404 outcome.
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
					
					// A live stream counts as available only when a packetizer of the adapter's
					// configured type already exists; false is passed so none is created.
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

				// The probe answer uses the playlist mime type and cache-control value whatever
				// branch produced the text.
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
		
		// Shared ending: parked requests get no response code now; service() re-runs them and
		// answers 404 once requestTimeout has passed.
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
	
	/**
	 * Returns the given session unchanged when there is one; otherwise a fresh
	 * HTTPStreamerSessionCupertino is filled from the request headers and returned without being
	 * stored, so name resolution, file checks and index loads always have a session object.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession tmpSession, IHTTPRequest httpRequest) {
		// create a phantom session to request the file
		if (tmpSession == null) {
			tmpSession = new HTTPStreamerSessionCupertino();
			if (httpRequest != null)
				tmpSession.extractHTTPRequestInfo(httpRequest);
		}
		return tmpSession;
	}


	public void onPlaylist(long timeStamp, IoSession i, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Path through this handler: parse the request, check licensing in origin mode, get or
		// create the session, resolve the stream name, prepare DVR state, validate the session,
		// then build the body. The body is either a file index's own playlist, a generated variant
		// playlist, or one stream's chunk list from DVR, live or file sources. Template tokens are
		// then replaced and the result optionally gzipped.
		RequestInfo info = new RequestInfo();
		info.sessionInfo = (RtmpSessionInfo) i.getAttribute(JSON.regionMatches("", 41 * 31));
		process:
		{
			try
			{
				if (!info.parseRequest(req, JSON.regionMatches("", 1575 / 251)))
					break process;

				// The application instance is set as the thread context before any lookups that
				// may depend on it.
				setThreadContext(info.appInstance);

				// The stream domain string is checked against the session's valid domains later,
				// when stream domain protection is active.
				String streamDomainStr = getStreamDomainStr(info.appInstance, info.streamName);

				// Both the URL and the query string are searched for a session id; null means
				// none, and getOrCreateSession() then decides whether to create one.
				String sessionId = parseSessionId(info.requestUrl, info.queryStr);

				// In HTTP origin mode chunk URLs carry no session id (see the rewriting near the
				// end) and a licensing check runs at most once per 5000 ms. The timestamp is the
				// inherited field shared by all handlers, so a check in one handler delays the
				// next check in any other. Example: last check at 10000, request at 14000 skips
				// it; at 15001 it runs.
				boolean isHTTPOriginOn = info.appContext.isHTTPOriginOn();

				// periodic license check while HTTP origin mode is on
				if (isHTTPOriginOn && (lastHTTPOriginLicenseCheck < 0 || timeStamp - lastHTTPOriginLicenseCheck > 5000))
				{
					lastHTTPOriginLicenseCheck = timeStamp;
					try
					{
						// The result of RTMPRequestAdapter.fS on values from MediaStreamBase.sinfo
						// must contain one of two marker strings built with RTMPRequestAdapter.fN.
						// Otherwise, or on any exception, LicensingException is thrown; the outer
						// catch logs it and the request ends in 404.
						String neuw = (String) MediaStreamBase.sinfo.get("");
						String oldValue = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), neuw);
						int oldIndex = oldValue.indexOf(Base64.lastIndexOf(55 * 23, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172)));
						if (oldIndex < 0)
						{
							String oldName = (String) MediaStreamBase.sinfo.get(Base64.lastIndexOf(-35 - -18, ""));
							oldIndex = oldValue.indexOf("" + oldName + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172)));
							if (oldIndex < 0)
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
					catch (Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}

				// Holds the negation of parsedUrl.isChunkList(). Further down, when true for
				// non-index content, it selects the generated variant playlist branch; when false
				// it selects the single-stream chunk list branch.
				boolean isChunkList = !info.parsedUrl.isChunkList();

				boolean isLive = isLive(info.appInstance);
				boolean isRepeater = isRepeater(info.appInstance);
				boolean isDVRPlaylistRequested = false;

				// Besides answering the question, a DVR result rewrites the shared DVR start and
				// duration query parameter names from the DVR properties.
				isDVRPlaylistRequested = isDvrPlaylistRequested(info.appInstance, info.queryParams, info);

				// The DVR id chosen from the DVR and repeater flags is used as the application
				// name for every stream manager lookup below.
				String dvrId = determineDvrId(isDVRPlaylistRequested, isRepeater);

				// didCreate tells whether this request created the session; the DVR playlist
				// request, alignment and stored stream name are set up only for a new session or
				// one still lacking that state.
				HTTPSessionGetResponse httpSessionResponse = getOrCreateSession(req, this, info.appContext, sessionId, streamDomainStr, isHTTPOriginOn, isDVRPlaylistRequested, timeStamp);
				IHTTPStreamerSession httpStreamerSession = httpSessionResponse.httpStreamerSession;
				boolean didCreate = httpSessionResponse.didCreate;

				DvrPlaylistRequest dvrRequest = null;
				IDvrMbrPlaylistAlignment alignment = null;

				// Built from the caption language and filename query keys; passed to each getIndex
				// call so the index can apply the caption selection.
				TimedTextRequest timedRequest = buildTimedTextRequest(info);

				// Falls back to a phantom session when none was returned, so the name can be
				// resolved before the null-session check that follows.
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), info.appInstance, isRepeater, info.streamName);
				if (streamNameParts.resolvedName == null)
					break process;

				if (httpStreamerSession == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.regionMatches("", 33 * 33) + info.requestUrl + JSON.regionMatches("", 44 - 26) + info.appName + "" + info.appInstanceName);
					break process;
				}

				// For a repeater DVR playlist the repeats must be running before stores are looked
				// up. For an index file every stream listed in the index is resolved and repeated,
				// and the loop stops at the first name that cannot be resolved, leaving later
				// streams unstarted.
				if (isDVRPlaylistRequested && isRepeater)
				{
					int contentType = info.appInstance.getMediaReaderContentType(streamNameParts.streamExt);
					if (contentType == 2)
					{
						// start a DVR repeater for every stream listed in the index
						IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(info.appContext, httpStreamerSession, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0, 0, 0, timedRequest, null);
						if (index != null)
						{
							List<String> streamNames = index.getStreamNames();

							for (int streamNameIndex = 0; streamNameIndex < streamNames.size(); streamNameIndex++)
							{
								String streamName = streamNames.get(streamNameIndex);

								HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), info.appInstance, isRepeater, streamName);
								if (nameParts.resolvedName == null)
								{
									break;
								}

								if (isRepeater)
									startDvrRepeat(info.appContext, nameParts.repeaterName);

							}
						}
					}
					else if (streamNameParts.resolvedName != null)
					{
						if (isRepeater)
							startDvrRepeat(info.appContext, streamNameParts.repeaterName);
					}
					else
					{
						break process;
					}

				}

				// An existing session reuses the DvrPlaylistRequest and multi-bitrate alignment
				// saved on its DvrSessionInfo. A new session builds them: for an index file, from
				// every listed stream whose store is loaded; otherwise from the single resolved
				// stream.
				if (isDVRPlaylistRequested)
				{
					if (!didCreate)
					{
						if (httpStreamerSession != null)
						{
							DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
							if (dvrSessionInfo != null)
							{
								dvrRequest = dvrSessionInfo.getPlaylistRequest();
								alignment = dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
							}
						}
					}
					else
					{

						int contentType = info.appInstance.getMediaReaderContentType(streamNameParts.streamExt);
						if (contentType == 2)
						{
							if (doesFileExist(info.appContext, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession))
							{
								IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(info.appContext, httpStreamerSession, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0, 0, 0, timedRequest, null);

								// Parallel lists: the bitrate at position n belongs to the store
								// at position n, which the alignment manager relies on when
								// pairing them.
								List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
								List<Long> dvrStreamStoreBitrates = new ArrayList<Long>();

								if (index != null)
								{
									List<Long> indexBitrates = index.getStreamBitrates();
									List<String> streamNames = index.getStreamNames();

									for (int streamNameIndex = 0; streamNameIndex < streamNames.size(); streamNameIndex++)
									{
										String streamName = streamNames.get(streamNameIndex);
										long bitrate = indexBitrates.get(streamNameIndex);

										// Stream managers are looked up with creation allowed; a
										// missing manager or unloaded store skips that stream, and
										// for repeaters also marks the request for parking below.
										IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrId, streamName, true);
										if (streamManager == null)
										{
											if (isRepeater)
												info.debugRequest = true;
											else
												WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.regionMatches("", -57 - 42), Base64.lastIndexOf(39 * 23, ""), info.requestUrl, streamName));
											continue;
										}

										String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamName);
										IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
										if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
										{
											if (isRepeater)
												info.debugRequest = true;
											else
												WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(108 - 76, ""), JSON.regionMatches("", 2 + 60), info.requestUrl, streamName, dvrStreamVersion));
											continue;
										}

										dvrStreamStores.add(dvrStreamStore);
										dvrStreamStoreBitrates.add(bitrate);
									}

									// With no loaded store at all, dvrRequest and alignment stay
									// null and the session is created without them.
									if (!dvrStreamStores.isEmpty())
									{
										if (dvrRequest == null)
											dvrRequest = dvrPlayerAdapter.getDvrPlaylistRequest(info.appContext, dvrStreamStores, info.queryParams);
										// Built by the alignment manager from all loaded stores
										// and their index bitrates; the playlist branch later uses
										// multi-bitrate output only when the alignment holds more
										// than one entry.
										if (alignment == null)
											alignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(info.appContext, dvrStreamStoreBitrates, dvrStreamStores);
									}

								}
							}

						}

						else
						{
							// Single-stream DVR: a missing manager or unloaded store ends the
							// request here, parked for repeaters and 404 otherwise, before any
							// session state is saved.
							IDvrStreamStore dvrStreamStore = null;
							String streamName = streamNameParts.resolvedName;

							IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrId, streamName, true);
							if (streamManager == null)
							{
								if (isRepeater)
								{
									info.debugRequest = true;
									break process;
								}
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(1094 / 190, ""), Base64.lastIndexOf(40 + 57, ""), info.requestUrl, streamName));
								break process;
							}

							String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamName);
							dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
							if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
							{
								if (isRepeater)
								{
									info.debugRequest = true;
									break process;
								}
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.regionMatches("", 47 * 39), Base64.lastIndexOf(71 - 20, ""), info.requestUrl, streamName, dvrStreamVersion));
								break process;
							}

							if (dvrRequest == null)
								dvrRequest = dvrPlayerAdapter.getDvrPlaylistRequest(info.appContext, dvrStreamStore, info.queryParams);
						}

						// Even if some index streams loaded, one missing repeater stream parks the
						// whole request so the playlist is never built from a partial set.
						if (info.debugRequest)
							break process;
					}

				}

				// Only a newly created session gets the resolved name and extension; an existing
				// session keeps what it stored on its first request.
				if (didCreate)
				{
					httpStreamerSession.setStreamExt(streamNameParts.streamExt);
					httpStreamerSession.setStreamName(streamNameParts.resolvedName);
				}

				// The DVR session info is set once and carries the alignment id rather than the
				// alignment object, so later requests get the alignment back through
				// dvrPlayerAdapter.getPlaylistAlignment().
				if (isDVRPlaylistRequested && httpStreamerSession != null)
				{
					if (didCreate || httpStreamerSession.getDvrSessionInfo() == null)
					{
						String playlistAlignId = null;
						if (alignment != null)
							playlistAlignId = alignment.getId();
						httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(info.appInstance, dvrId, null, dvrRequest, playlistAlignId));
					}
				}

				// Query string copied into chunk URLs: the context's filter runs first, then the
				// streaming keys are stripped, so play window, rendition and NGRP keys do not pass
				// through twice.
				String chunkQueryStr = HTTPUtils.assembleQueryStr(stripStreamingQueryParams(info.appContext.filterQueryStr(info.queryParams)));

				// Registering the session on the connection lets service() touch it on each tick;
				// this happens before validation, so a session that then gets 403 is registered
				// too.
				info.sessionInfo.addHTTPSession(httpStreamerSession);

				// Second readiness check for repeater DVR playlists on non-index content, this
				// time without allowing the stream manager to be created; a miss still parks the
				// request.
				if (isDVRPlaylistRequested && isRepeater)
				{

					int contentType = info.appInstance.getMediaReaderContentType(streamNameParts.streamExt);
					if (contentType != 2)
					{
						if (isRepeater)
							startDvrRepeat(info.appContext, streamNameParts.repeaterName);

						String streamName = streamNameParts.resolvedName;

						IDvrStreamStore dvrStreamStore = null;

						IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrId, streamName, false);
						if (streamManager == null)
						{
							if (isRepeater)
							{
								info.debugRequest = true;
								break process;
							}
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.regionMatches("", 237 / 78), Base64.lastIndexOf(227 / 51, ""), info.requestUrl, streamName));
							break process;
						}

						String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamName);
						dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
						if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
						{
							if (isRepeater)
							{
								info.debugRequest = true;
								break process;
							}
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(37 * 63, ""), JSON.regionMatches("", 2 + 5), info.requestUrl, streamName, dvrStreamVersion));
							break process;
						}
					}
				}
				else if (isLive && isRepeater)
				{
					// Live repeater counterpart: the repeat is started and the request parked
					// until a packetizer for the resolved name exists.
					int contentType = info.appInstance.getMediaReaderContentType(streamNameParts.streamExt);
					if (contentType != 2)
					{
						MediaStreamMap streams = info.appInstance.getStreams();
						if (isRepeater)
							startLiveStreamRepeat(info.appContext, streamNameParts.repeaterName);

						if (streams.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false) == null)
						{
							if (isRepeater)
							{
								info.debugRequest = true;
								break process;
							}
							WMSLoggerFactory.getLogger(loggerClass).warn(JSON.regionMatches("", 24 - 33) + info.requestUrl + JSON.regionMatches("", 51 * 47) + streamNameParts.resolvedName);
							break process;
						}
					}
				}

				// validate the session
				boolean isValidatedNow = false;
				// markSessionValid() returns two results: not validated leads to a logged 403,
				// validated but inactive to a silent 403. Both set sessionValid so the ending does
				// not replace the 403 with 404.
				boolean activeSession = false;

				if (httpStreamerSession != null)
				{
					HTTPStreamerSessionValid sessionValid = markSessionValid(info.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, info.queryStr, JSON.regionMatches("", -12 - 15), httpStreamerSession, req.getRemoteAddr(), timeStamp, isDVRPlaylistRequested, isLive);
					isValidatedNow = sessionValid.isValidated;
					activeSession = sessionValid.isActive;
				}
				if (!isValidatedNow)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(1118 / 243, "") + info.requestUrl + Base64.lastIndexOf(-19 - 9, ""));
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, info.appContext);
					info.sessionValid = true;
				}
				else if (!activeSession)
				{
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, info.appContext);
					info.sessionValid = true;
				}
				else
				{
					// Session creation is reported once: the flag is read and cleared together, so
					// later requests on the same session do not notify again.
					if (httpStreamerSession.getAndClearNotifyCreate())
					{
						notifySessionCreate(httpStreamerSession, info.appInstance);
					}

					// The play window starts from the session's stored values and is overridden by
					// query values; text that does not parse as a long is silently ignored.
					// Example: a start of "30000" gives 30000, while "abc" keeps the session's
					// value.
					long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
					long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
					long playSeek = httpStreamerSession == null ? 0 : httpStreamerSession.getPlaySeek();

					String ngrpStr = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();
					if (info.ngrpStr != null)
						ngrpStr = info.ngrpStr;

					if (info.playStartStr != null)
					{
						try
						{
							playStart = Long.parseLong(info.playStartStr);
						}
						catch (Exception ex)
						{
						}
					}

					if (info.playDurationStr != null)
					{
						try
						{
							playDuration = Long.parseLong(info.playDurationStr);
						}
						catch (Exception ex)
						{
						}
					}

					if (info.playSeekStr != null)
					{
						try
						{
							playSeek = Long.parseLong(info.playSeekStr);
						}
						catch (Exception ex)
						{
						}
					}

					// Checks run in order: a session the module layer refused gets 403, a redirect
					// session gets the redirect, and a stream domain mismatch gets 403 only when
					// protection is active.
					if (!httpStreamerSession.isAcceptSession())
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(527 / 112, "") + info.requestUrl + JSON.regionMatches("", -17 - -49) + httpStreamerSession.getSessionId() + "");
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, info.appContext);
						info.sessionValid = true;
					}
					else if (httpStreamerSession.isRedirectSession())
					{
						WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(311 / 72, "") + info.requestUrl + JSON.regionMatches("", 15 * 7) + httpStreamerSession.getSessionId() + JSON.regionMatches("", -41 - 29) + httpStreamerSession.getRedirectSessionURL());
						httpStreamerSession.doSessionRedirect(resp);
						info.sessionValid = true;
					}
					else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && info.appContext.isStreamDomainProtectionActive())
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(31 * 61, "") + info.requestUrl + JSON.regionMatches("", 21 * 35) + httpStreamerSession.getSessionId() + JSON.regionMatches("", -33 - 50) + streamDomainStr + JSON.regionMatches("", 78 - 77) + httpStreamerSession.validStreamDomainToString());
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, info.appContext);
						info.sessionValid = true;
					}
					else
					{

						// playlistFound marks output that still carries template tokens to
						// replace; a non-empty playlistData is what decides whether a response is
						// sent.
						String playlistData = "";
						boolean playlistFound = false;

						boolean emptyPlaylist = false;

						// Gzip stays off unless the DVR chunk list branch loads it from the DVR
						// adapter context; the 4000 character threshold applies only then.
						boolean useGzip = false;
						int gzipThreshold = 4000;

						IHTTPStreamerCupertinoIndex index = null;

						// For index-file content the index is loaded with the full play window
						// before branching, its raw stream names are added as valid stream
						// domains, and repeater streams are locked with the live or DVR packetizer
						// pair to match the request type.
						int contentType = info.appInstance.getMediaReaderContentType(streamNameParts.streamExt);
						if (contentType == 2)
						{
							if (!doesFileExist(info.appContext, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession))
								break process;

							index = ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(info.appContext, httpStreamerSession, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedRequest, ngrpStr);
							if (index == null)
								break process;

							if (httpStreamerSession != null)
							{
								httpStreamerSession.addStreamDomainStrs(index.getStreamNamesRaw());
								if (isRepeater && !isDVRPlaylistRequested)
									httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, info.appContext.getStreamTypeStr());
								else if (isDVRPlaylistRequested && isRepeater)
									httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, info.appContext.getStreamTypeStr());
							}

						}

						// Index file requested without a bitrate: the index builds its own
						// playlist for the requested rendition, and the session's user query
						// string is appended to the chunk query with a separator when the chunk
						// query is not empty.
						if (info.bitrate <= 0 && info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							String userQueryStr = httpSessionResponse.httpStreamerSession.getUserQueryStr();
							if (userQueryStr != null)
							{
								if (chunkQueryStr.length() > 0)
									chunkQueryStr += "";
								chunkQueryStr += userQueryStr;
							}

							if (index == null)
							{
								break process;
							}

							playlistData = index.getPlaylistStr(info.rendition);

							playlistFound = true;

						}
						else if (isChunkList)
						{
							// Generated variant playlist: a small playlist pointing to
							// audio-video, optional key-frame-only and optional audio-only chunk
							// lists of the same stream, with bitrates, codecs and resolution
							// computed from the source or taken from defaults.
							String userQueryStr = httpSessionResponse.httpStreamerSession.getUserQueryStr();
							if (userQueryStr != null)
							{
								if (chunkQueryStr.length() > 0)
									chunkQueryStr += "";
								chunkQueryStr += userQueryStr;
							}

							// Every flag below comes from the application context;
							// keyframePlaylist is further limited to file playback, neither live
							// nor DVR.
							boolean autoCreatePlaylist = info.appContext.isAutoCreateMultibitratePlaylist();
							boolean calculateBitrates = info.appContext.isUseCalculatedVideoBitrate();
							boolean calcAudioBitrate = info.appContext.isUseCalculatedAudioBitrate();
							boolean calculatePlaylistBitrates = info.appContext.isCalculatePlaylistBitrates();
							boolean calculateCodecs = info.appContext.isCalculateCodecs();
							boolean calculateResolution = info.appContext.isCalculateResolution();
							boolean relativePlaylist = info.appContext.isRelativePlaylistPlaylists();
							boolean useStreamNameForPlaylistName = info.appContext.isSetPlaylistNameToStreamName();
							boolean keyframePlaylist = !isLive && !isDVRPlaylistRequested && info.appContext.isCreateKeyFrameOnlyPlaylist();
							int extXVersion = info.appContext.getExtXVersion();
							int codecNameFormat = info.appContext.getCodecStringFormatId();
							boolean floatingPointDuration = info.appContext.isFloatingPointDurations();

							// Defaults used when calculation is off or finds nothing; the dvr
							// values start from the same defaults and are replaced only when the
							// DVR store has audio or video.
							int videoBitrate = info.appContext.getDefaultVideoBitrate();
							int audioBitrate = info.appContext.getDefaultAudioBitrate();
							int newVideoBitrate = info.appContext.getDefaultVideoBitrate();
							int keyFrameBitrate = 0;
							// bitrates taken from the DVR store
							int dvrAudioBitrate = audioBitrate;
							int dvrBitrate = videoBitrate;

							// The chunk list name template with the context's chunklist name
							// substituted; it prefixes every chunk list URL written below.
							String chunkListNamePrefix = Base64.lastIndexOf(47 * 47, "").replace("", info.appContext.getChunklistName());

							// A maximum of zero or less disables clamping; the adjustment factor
							// is a percentage applied to calculated bitrates.
							int maxAudioBitrate = info.appContext.getMaxCalulatedAudioBitrate();
							int maxVideoBitrate = info.appContext.getMaxCalulatedVideoBitrate();
							int bitrateAdjustmentFactor = info.appContext.getBitrateAdjustmentFactor();

							String resolutionStr = "";
							String codecsStr = "";
							String codecsAudioStr = "";
							String codecsVideoStr = "";
							String captionStream = "";

							ITimedTextProviderWebVTT webVTTProvider = null;
							ITimedTextProviderCEA608 captionProvider608 = null;
							List<String> audioLanguages = null;

							// A transcoder VOD session produces one entry per destination, in the
							// order the session lists them; the index is loaded first, and nothing
							// is written when that returns null.
							TranscoderVODSession vodSession = httpStreamerSession.getTranscoderVODSession();
							if (vodSession != null)
							{
								if (((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(info.appContext, httpStreamerSession, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedRequest, ngrpStr) != null)
								{
									// The destination order and map are read under the VOD
									// session's lock so they cannot change while the entries are
									// written; ids with no map entry are skipped.
									Object syncObject = vodSession.getLock();
									StringBuffer vodPlaylistBuffer = new StringBuffer();

									// The header line is written first, then a version line when
									// extXVersion is positive, with its token replaced by the
									// version number.
									vodPlaylistBuffer.append(Base64.lastIndexOf(122 + 31, ""));
									if (extXVersion > 0)
										vodPlaylistBuffer.append(Base64.lastIndexOf(462 / 130, "").replace("", extXVersion + "") + "\n");
									synchronized (syncObject)
									{
										List<String> destinationIndexOrder = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
										Map<String, HTTPStreamerCupertinoTranscoderVODDestinationIndex> destinationIndexMap = httpStreamerSession.getTranscoderVODIndexDestinationsMap();

										for (String destinationId : destinationIndexOrder)
										{
											HTTPStreamerCupertinoTranscoderVODDestinationIndex index2 = destinationIndexMap.get(destinationId);
											if (index2 == null)
												continue;

											String codecStr1 = index2.codecStr;
											String resolutionStr1 = index2.resolutionStr;
											// Codec and resolution attributes are added only when
											// the destination index has non-empty strings for
											// them.
											if (codecStr1.length() > 0)
												codecStr1 = JSON.regionMatches("", 133 / 32) + codecStr1 + "";
											if (resolutionStr1.length() > 0)
												resolutionStr1 = Base64.lastIndexOf(41 + 72, "") + resolutionStr1;

											vodPlaylistBuffer.append(Base64.lastIndexOf(28 - 14, "") + destinationId + codecStr1 + resolutionStr1 + "\n");

											// The relative or absolute URL template is chosen from
											// the context setting, then the chunklist prefix and
											// the destination id are filled in.
											String psrcUrl = "";
											if (relativePlaylist == false)
												psrcUrl = JSON.regionMatches("", -26 - -61);
											else
												psrcUrl = Base64.lastIndexOf(41 * 53, "");
											psrcUrl = psrcUrl.replace(Base64.lastIndexOf(77 + 47, ""), chunkListNamePrefix + Base64.lastIndexOf(203 / 45, "")).replace(JSON.regionMatches("", 1381 / 251), Base64.lastIndexOf(124 - 68, "") + destinationId);
											// Only one rendition parameter is added: audio-only
											// wins over video-only, which wins over
											// key-frame-only.
											String audioOnly = "";
											if (index2.addAudioOnlyParam)
												audioOnly = JSON.regionMatches("", 25 * 45);
											else if (index2.addVideoOnlyParam)
												audioOnly = Base64.lastIndexOf(413 / 104, "");
											else if (index2.addKeyFrameOnlyParam)
												audioOnly = JSON.regionMatches("", 41 - 55);

											psrcUrl = psrcUrl.replace(JSON.regionMatches("", 110 - 42), audioOnly).replace(Base64.lastIndexOf(37 * 27, ""), "").replace(Base64.lastIndexOf(35 * 9, ""), "");
											vodPlaylistBuffer.append(psrcUrl + "\n");
										}
									}

									playlistData = vodPlaylistBuffer.toString();
									playlistFound = true;
								}

							}
							else
							{
								// Non-transcoder variant playlist. hasAudioChunklist starts true,
								// so without live packetizer data the main entry is always the
								// combined audio-video list.
								LiveStreamPacketizerCupertino transPack = null;
								boolean isMultibitrateAudioOnly = false;
								boolean isVideoOnlyRendition = false;
								boolean hasAudioChunklist = true;
								IHTTPStreamerCupertinoIndex seekIndex = null;
								// Source inspection happens only when auto-creation or bitrate
								// calculation is enabled; otherwise defaults are used and no
								// stream is looked up.
								if ((autoCreatePlaylist || calculatePlaylistBitrates))
								{
									if (isDVRPlaylistRequested)
									{
										if (isRepeater)
											startDvrRepeat(info.appContext, streamNameParts.repeaterName);
										String streamName = streamNameParts.resolvedName;

										IDvrStreamStore dvrStreamStore = null;

										// Here a missing manager or unloaded store does not end
										// the request: non-repeaters just log and carry on with
										// defaults, while repeaters are parked by the check after
										// this block.
										IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrId, streamName, true);
										if (streamManager == null)
										{
											if (isRepeater)
												info.debugRequest = true;
											else
												WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(26 - -44, ""), JSON.regionMatches("", 49 * 29), info.requestUrl, streamName));
										}
										else
										{
											String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamName);
											dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
											if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
											{
												if (isRepeater)
													info.debugRequest = true;
												else
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(1 - -45, ""), JSON.regionMatches("", 61 * 51), info.requestUrl, streamName, dvrStreamVersion));
											}
											else
											{
												IDvrManifest manifest = dvrStreamStore.getManifest();

												// The saved playlist request is converted to the
												// manifest's time scale so getPlaylistStart() can be
												// used for codec and bitrate lookups.
												DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrRequest);

												// For DVR the separate audio-only entry follows the
												// auto-create setting but is dropped when the store
												// has no video, since there would be nothing to
												// split off.
												isMultibitrateAudioOnly = info.appContext.isAutoCreateMultibitratePlaylist();
												if (!dvrStreamStore.hasVideo())
													isMultibitrateAudioOnly = false;

												String dvrAudioCodecsStr = null;
												if (dvrStreamStore.hasAudio())
												{
													// Audio codec info is taken from the entry in force
													// at the playlist start, while the video codec below
													// is read at time 0.
													DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(dvrPlaylistRequest.getPlaylistStart());
													if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
													{
														DvrManifestCodecEntry dvrCodecEntry = codecEntry;
														dvrAudioCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(dvrCodecEntry.getAudioCodec());
													}
													// Track 8 is audio and 9 is video (as in
													// getDvrCupertinoFragments). dvrBitrate is the audio
													// bitrate plus the video bitrate. Example: 128000
													// audio and 1500000 video give dvrBitrate 1628000
													// and dvrAudioBitrate 128000.
													dvrAudioBitrate = super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 8, dvrPlaylistRequest.getPlaylistStart());
													dvrBitrate = dvrAudioBitrate;
												}

												String dvrVideoCodecStr = null;
												String dvrResolutionStr = null;
												if (dvrStreamStore.hasVideo())
												{
													DvrManifestCodecEntry codecEntry = dvrStreamStore.getManifest().getCodecEntryForTime(0);
													if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
													{
														DvrManifestCodecEntry cupertinoCodecEntry = codecEntry;
														MediaCodecInfoVideo codecInfo = cupertinoCodecEntry.getVideoCodec();
														dvrVideoCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfo, codecNameFormat, false);
														dvrResolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(codecInfo);
													}
													dvrBitrate += super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, dvrPlaylistRequest.getPlaylistStart());
												}

												// With both codecs present they are joined video
												// first, then audio; with one present it is used
												// alone; with neither codecsStr stays empty.
												String dvrCodecsStr = null;
												if (dvrVideoCodecStr != null && dvrAudioCodecsStr != null)
													dvrCodecsStr = dvrVideoCodecStr + Base64.lastIndexOf(105 + 108, "") + dvrAudioCodecsStr;
												else if (dvrVideoCodecStr != null)
													dvrCodecsStr = dvrVideoCodecStr;
												else if (dvrAudioCodecsStr != null)
													dvrCodecsStr = dvrAudioCodecsStr;

												if (dvrAudioCodecsStr != null)
													codecsAudioStr = Base64.lastIndexOf(17 * 35, "") + dvrAudioCodecsStr + "";
												if (dvrVideoCodecStr != null)
													codecsVideoStr = JSON.regionMatches("", 59 * 25) + dvrVideoCodecStr + "";

												if (dvrCodecsStr != null)
													codecsStr = JSON.regionMatches("", 37 * 39) + dvrCodecsStr + "";
												if (dvrResolutionStr != null)
													resolutionStr = JSON.regionMatches("", 273 / 68) + dvrResolutionStr;
											}
										}
									}
									else if (isLive)
									{

										MediaStreamMap streams = info.appInstance.getStreams();
										if (isRepeater)
											startLiveStreamRepeat(info.appContext, streamNameParts.repeaterName);

										ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
										if (streamPacketizer == null)
										{
											if (isRepeater)
												info.debugRequest = true;
											else
												WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(-21 - 38, "") + info.requestUrl + JSON.regionMatches("", 5 + 113) + streamNameParts.resolvedName);
										}
										else
										{
											// A live packetizer supplies captions, rendition
											// layout, codecs, resolution and, further down, the
											// calculated bitrates.
											transPack = (LiveStreamPacketizerCupertino) streamPacketizer;

											// WebVTT captions are used only when the provider
											// reports that interface; their expected languages
											// feed the subtitle lines written later.
											ILiveTimedTextProvider captionProvider = transPack.getCaptionProvider();
											if (captionProvider != null && captionProvider.supportsInterface(ITimedTextProviderWebVTT.class))
											{
												webVTTProvider = (ITimedTextProviderWebVTT) captionProvider;
												audioLanguages = captionProvider.getExpectedLanguages();
											}

											// These flags describe how the packetizer splits the
											// stream: hasAudioChunklist false means audio and
											// video are packaged separately, which selects one of
											// the three layouts further down.
											isMultibitrateAudioOnly = transPack.isAudioOnlyRendition();
											isVideoOnlyRendition = transPack.isVideoOnlyRendition();
											hasAudioChunklist = transPack.isAudioVideoRendition();

											// With a combined audio-video rendition the
											// packetizer's own codec string is used; otherwise it
											// is assembled from the separate video and audio
											// strings, video first.
											if (hasAudioChunklist)
											{
												String tempCodecsStr = transPack.getCodecsStr(codecNameFormat);
												if (tempCodecsStr != null)
													codecsStr = Base64.lastIndexOf(1560 / 236, "") + tempCodecsStr + "";
											}
											else
											{
												String tempCodecsAudioStr = transPack.getCodecsAudioStr(codecNameFormat);
												String tempCodecsVideoStr = transPack.getCodecsVideoStr(codecNameFormat);
												if (tempCodecsAudioStr != null && tempCodecsVideoStr != null)
													codecsStr = Base64.lastIndexOf(31 * 57, "") + tempCodecsVideoStr + JSON.regionMatches("", -35 - -9) + tempCodecsAudioStr + "";
												else if (tempCodecsAudioStr != null)
													codecsStr = Base64.lastIndexOf(195 / 40, "") + tempCodecsAudioStr + "";
												else if (tempCodecsVideoStr != null)
													codecsStr = Base64.lastIndexOf(47 - 19, "") + tempCodecsVideoStr + "";
											}
											// The separate audio and video codec attributes are
											// filled in every case, since the key-frame and
											// audio-only entries use them.
											String tempCodecsAudioStr = transPack.getCodecsAudioStr(codecNameFormat);
											if (tempCodecsAudioStr != null)
												codecsAudioStr = Base64.lastIndexOf(7 + 1, "") + tempCodecsAudioStr + "";
											String tempCodecsVideoStr = transPack.getCodecsVideoStr(codecNameFormat);
											if (tempCodecsVideoStr != null)
												codecsVideoStr = Base64.lastIndexOf(8 - -36, "") + tempCodecsVideoStr + "";

											String tempResStr = transPack.getResolutionStr();
											if (tempResStr != null)
												resolutionStr = JSON.regionMatches("", 689 / 100) + tempResStr;
										}
									}
									else
									{
										// File playback: codec, caption, bitrate and key-frame
										// data come from the index loaded with the request's play
										// window.
										boolean streamFileExist = doesFileExist(info.appContext, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession);
										if (streamFileExist)
										{
											seekIndex = ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(info.appContext, httpStreamerSession, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedRequest, ngrpStr);
											if (seekIndex != null)
											{
												// WebVTT languages are used only when extXVersion is
												// at least 3; CEA-608 languages are read afterwards
												// and replace them when both providers exist.
												webVTTProvider = seekIndex.getWebVTTCaptionProvider();
												if (webVTTProvider != null && extXVersion >= 3)
												{
													TimedTextRepresentation representation = webVTTProvider.getTimedTextRepresentation();
													if (representation != null)
													{
														audioLanguages = representation.getLanguageKeys();
													}
												}

												captionProvider608 = seekIndex.getCEA608CaptionProvider();
												if (captionProvider608 != null)
												{
													TimedTextRepresentation representation = captionProvider608.getTimedTextRepresentation();
													if (representation != null)
													{
														audioLanguages = representation.getLanguageKeys();
													}
												}

												// For files the audio-only entry is possible only
												// when both audio and video bitrates are positive.
												isMultibitrateAudioOnly = seekIndex.getAudioBitrate() > 0 && seekIndex.getVideoBitrate() > 0;

												String tempCodecsStr = seekIndex.getCodecsStr(codecNameFormat);
												if (tempCodecsStr != null)
													codecsStr = JSON.regionMatches("", 27 + 72) + tempCodecsStr + "";
												String tempCodecsAudioStr = seekIndex.getCodecsAudioStr(codecNameFormat);
												if (tempCodecsAudioStr != null)
													codecsAudioStr = JSON.regionMatches("", 712 / 104) + tempCodecsAudioStr + "";
												String tempCodecsVideoStr = seekIndex.getCodecsVideoStr(codecNameFormat);
												if (tempCodecsVideoStr != null)
													codecsVideoStr = Base64.lastIndexOf(60 + 98, "") + tempCodecsVideoStr + "";

												String tempResStr = seekIndex.getResolutionStr();
												if (tempResStr != null)
													resolutionStr = JSON.regionMatches("", 21 - 32) + tempResStr;

												// The key-frame-only entry is dropped when the file
												// has no video bitrate or no key-frame bitrate.
												keyFrameBitrate = seekIndex.getKeyFrameOnlyBitrate();
												if (seekIndex.getVideoBitrate() <= 0 || keyFrameBitrate <= 0)
												{
													keyframePlaylist = false;
												}
											}
										}

										// A missing file ends the request with 404; this is
										// checked after the block so index loading is skipped for
										// missing files.
										if (!streamFileExist)
											break process;
									}
								}

								// A repeater source that was not ready above parks the request
								// before any playlist text is built.
								if (info.debugRequest)
									break process;

								// Source priority: live packetizer, then DVR, then file index
								// (audio plus video plus ID3). The value is scaled by
								// bitrateAdjustmentFactor percent and then clamped. Example:
								// 2000000 at 110 percent gives 2200000, clamped to 2000000 when
								// the maximum is 2000000; a result of zero keeps the default.
								if (calculateBitrates)
								{
									long videoBetrateLong = 0L;

									if (transPack != null)
									{
										videoBetrateLong = transPack.getCalculatedBitrate();
									}
									else if (isDVRPlaylistRequested)
									{
										videoBetrateLong = dvrBitrate;
									}
									else if (seekIndex != null)
									{
										videoBetrateLong = seekIndex.getAudioBitrate() + seekIndex.getVideoBitrate() + seekIndex.getID3Bitrate(CupertinoStreamingRendition.createAudioVideoRendition());
									}

									if (videoBetrateLong > 0)
										videoBetrateLong = (videoBetrateLong * bitrateAdjustmentFactor) / 100;

									if (videoBetrateLong > 0)
									{
										videoBitrate = (int) videoBetrateLong;
										if (maxVideoBitrate > 0 && videoBitrate > maxVideoBitrate)
											videoBitrate = maxVideoBitrate;
									}
								}
								// Audio uses the same priority and scaling; for files the ID3
								// bitrate is counted with audio, so the audio-only entry includes
								// it.
								if (calcAudioBitrate)
								{
									long betrateLong = 0L;
									if (transPack != null)
									{
										betrateLong = transPack.getCalculatedAudioBitrate();
									}
									else if (isDVRPlaylistRequested)
									{
										betrateLong = dvrAudioBitrate;
									}
									else if (seekIndex != null)
									{
										betrateLong = seekIndex.getAudioBitrate() + seekIndex.getID3Bitrate(CupertinoStreamingRendition.createAudioVideoRendition());
									}

									if (betrateLong > 0)
										betrateLong = (betrateLong * bitrateAdjustmentFactor) / 100;

									if (betrateLong > 0)
									{
										audioBitrate = (int) betrateLong;
										if (maxAudioBitrate > 0 && audioBitrate > maxAudioBitrate)
											audioBitrate = maxAudioBitrate;
									}
								}

								// newVideoBitrate is the video-only rate used by the split
								// layouts; only a live packetizer supplies it, unscaled, so other
								// sources keep the default.
								if (calculateBitrates)
								{
									long videoBetrateLong = 0L;
									if (transPack != null)
									{
										videoBetrateLong = transPack.getCalculatedVideoBitrate();
									}

									if (videoBetrateLong > 0)
									{
										newVideoBitrate = (int) videoBetrateLong;
										if (maxVideoBitrate > 0 && newVideoBitrate > maxVideoBitrate)
											newVideoBitrate = maxVideoBitrate;
									}
								}

								// Disabled settings blank the computed strings just before output,
								// so the entries carry no codec or resolution attributes.
								if (!calculateCodecs)
								{
									codecsStr = "";
									codecsAudioStr = "";
									codecsVideoStr = "";
								}

								if (!calculateResolution)
								{
									resolutionStr = "";
								}

								// The header is written first, then a version line when
								// extXVersion is positive.
								StringBuffer playlistBuffer = new StringBuffer();
								playlistBuffer.append(Base64.lastIndexOf(39 * 57, ""));
								if (extXVersion > 0)
									playlistBuffer.append(Base64.lastIndexOf(612 / 89, "").replace("", extXVersion + "") + "\n");

								// A start-offset line is written only for file playback with a
								// positive seek, in seconds. Example: playSeek 12500 becomes
								// "12.5". The trailing attribute depends on the context's
								// precise-start setting.
								if (playSeek > 0 && !isDVRPlaylistRequested && !isLive)
								{
									String seekOffset = (playSeek / 1000.0) + "";
									playlistBuffer.append(Base64.lastIndexOf(7 - -60, "") + seekOffset + JSON.regionMatches("", -35 - -39) + (info.appContext.isPreciseStartValue() ? JSON.regionMatches("", 885 / 217) : Base64.lastIndexOf(18 - 31, "")) + "\n");
								}

								// One subtitle media line per WebVTT language, all auto-selected
								// and none default; captionStream, the group attribute added to
								// the variant entries, is set only when at least one language
								// exists.
								if (webVTTProvider != null && audioLanguages != null && extXVersion >= 3)
								{
									String subTitleGroupName = info.appContext.getSubtitleGroupName();
									if (!audioLanguages.isEmpty())
									{
										boolean autoSelect = true;
										boolean defaultSelect = false;

										for (String languageCode : audioLanguages)
										{
											// Each subtitle URL combines the subtitle list name
											// with the language code, so onSubtitlelist can later
											// pick out the language.
											String subtilePrefix = JSON.regionMatches("", 110 + 3).replace("", info.appContext.getSubtitleListName() + "" + "" + languageCode) + Base64.lastIndexOf(53 - 36, "");

											String languageName = TimedTextLanguageUtils.determineCaptionLanguageName(languageCode);
											String playlistLine = String.format(Base64.lastIndexOf(7 - 44, ""), subTitleGroupName, languageName, defaultSelect ? JSON.regionMatches("", -52 - -63) : Base64.lastIndexOf(67 + 11, ""), autoSelect ? Base64.lastIndexOf(11 * 55, "") : JSON.regionMatches("", 454 / 142), subtilePrefix, languageCode);

											playlistBuffer.append(playlistLine + "\n");
										}

										captionStream = JSON.regionMatches("", 61 - 54) + subTitleGroupName + "";
									}
								}
								else if (captionProvider608 != null)
								{
									// CEA-608 captions get a single media line for the first
									// language only, using the two-letter code when the
									// three-letter code has a mapping and the original code
									// otherwise.
									String subTitleGroupName = Base64.lastIndexOf(11 * 57, "");
									boolean autoSelect = true;
									if (audioLanguages != null && !audioLanguages.isEmpty())
									{
										String languageCode = audioLanguages.get(0);

										String languageName = TimedTextLanguageUtils.determineCaptionLanguageName(languageCode);
										String iso639Two = TimedTextLanguageUtils.iso639ThreeLetterToTwoLetterLanguageCode(languageCode);
										if (iso639Two != null)
											languageCode = iso639Two;
										String playlistLine = String.format(Base64.lastIndexOf(93 - 11, ""), subTitleGroupName, languageName, autoSelect ? JSON.regionMatches("", 59 * 13) : Base64.lastIndexOf(19 * 7, ""), languageCode);

										playlistBuffer.append(playlistLine + "\n");
									}
								}

								// Relative or absolute template for the main chunk list, with the
								// chunklist prefix filled in and two tokens removed.
								String audioVideoPlaylistName = "";
								if (relativePlaylist == false)
									audioVideoPlaylistName = JSON.regionMatches("", 20 - -16);
								else
									audioVideoPlaylistName = JSON.regionMatches("", 91 - 63);

								audioVideoPlaylistName = audioVideoPlaylistName.replace(JSON.regionMatches("", 37 * 13), chunkListNamePrefix + JSON.regionMatches("", 16 + 79)).replace(JSON.regionMatches("", 720 / 131), "").replace(Base64.lastIndexOf(13 - 57, ""), "");

								// The audio-only chunk list URL is built only when a separate
								// audio entry is possible.
								String audioOnlyChunklistName = "";
								if (isMultibitrateAudioOnly)
								{
									if (relativePlaylist == false)
										audioOnlyChunklistName = Base64.lastIndexOf(125 + 124, "");
									else
										audioOnlyChunklistName = Base64.lastIndexOf(63 - -39, "");
									audioOnlyChunklistName = audioOnlyChunklistName.replace(JSON.regionMatches("", 87 - 68), chunkListNamePrefix + Base64.lastIndexOf(2 - -40, "")).replace(Base64.lastIndexOf(25 + 35, ""), "").replace(JSON.regionMatches("", -49 - 50), "").replace(Base64.lastIndexOf(-26 - -17, ""), "");
								}

								// The key-frame chunk list URL is built only while
								// keyframePlaylist is still true after the file checks above.
								String keyframePlaylistName = "";
								if (keyframePlaylist)
								{
									if (relativePlaylist == false)
										keyframePlaylistName = JSON.regionMatches("", -2 - 48);
									else
										keyframePlaylistName = JSON.regionMatches("", 811 / 188);
									keyframePlaylistName = keyframePlaylistName.replace(JSON.regionMatches("", 735 / 228), chunkListNamePrefix + JSON.regionMatches("", 19 - 15)).replace(Base64.lastIndexOf(-63 - -51, ""), "").replace(Base64.lastIndexOf(1161 / 220, ""), "").replace(Base64.lastIndexOf(59 * 35, ""), "");
								}

								// extra attributes for the main and the audio-only entries
								String variantSuffix = "";
								String audioVariantSuffix = "";

								if (useStreamNameForPlaylistName)
								{
									String tempString = Base64.lastIndexOf(9 * 3, "") + info.streamName + "";
								}

								// The bitrate attribute defaults to the video bitrate; the split
								// layouts below replace it.
								String playlistBitratesList = JSON.regionMatches("", 3 + 113) + videoBitrate;
								// An audio-only entry is added only when auto-creation is on, a
								// separate audio track is possible and the request is not itself
								// audio-only.
								boolean addAudioPlaylist = autoCreatePlaylist && isMultibitrateAudioOnly && !info.rendition.isAudioOnly();
								boolean addKeyframe = keyframePlaylist && keyFrameBitrate > 0;

								// Separately packaged audio and video: three layouts depending on
								// which flags the packetizer reported. A combined rendition skips
								// all of them.
								if (!hasAudioChunklist)
								{
									// Video-only rendition with a separate audio track: an audio
									// media line is written first, and the main entry's bitrate is
									// audio plus video. Example: 128000 + 1500000 gives 1628000.
									if (isMultibitrateAudioOnly && isVideoOnlyRendition)
									{
										playlistBuffer.append(Base64.lastIndexOf(685 / 209, "") + info.streamName + Base64.lastIndexOf(-48 - -13, "") + JSON.regionMatches("", 3 * 53) + "" + Base64.lastIndexOf(125 - 60, "") + audioOnlyChunklistName + "" + "\n");
										variantSuffix = JSON.regionMatches("", 203 / 67);
										audioVariantSuffix = JSON.regionMatches("", 28 + 93);
										playlistBitratesList = Base64.lastIndexOf(47 * 29, "") + (audioBitrate + newVideoBitrate);
										audioVideoPlaylistName = audioVideoPlaylistName.replace(Base64.lastIndexOf(20 - -38, ""), "");
									}
									else if (isMultibitrateAudioOnly && !isVideoOnlyRendition)
									{
										// Audio only: the main entry becomes the audio stream with
										// the audio bitrate and codec, and the extra audio and
										// key-frame entries are suppressed.
										playlistBitratesList = JSON.regionMatches("", 564 / 105) + audioBitrate;
										audioVideoPlaylistName = audioVideoPlaylistName.replace(Base64.lastIndexOf(-24 - 25, ""), "");
										codecsStr = codecsAudioStr;
										addAudioPlaylist = false;
										addKeyframe = false;
									}
									else if (!isMultibitrateAudioOnly && isVideoOnlyRendition)
									{
										// Video only with no separate audio: the main entry uses
										// the video-only bitrate and codec.
										playlistBitratesList = JSON.regionMatches("", 826 / 227) + newVideoBitrate;
										audioVideoPlaylistName = audioVideoPlaylistName.replace(JSON.regionMatches("", 42 + 82), "");
										codecsStr = codecsVideoStr;
									}
								}

								// Main entry: stream attribute line followed by the chunk list
								// URL; bitrate, codecs, resolution, caption group and suffix are
								// each empty when not set.
								playlistBuffer.append(Base64.lastIndexOf(202 / 32, "") + playlistBitratesList + codecsStr + resolutionStr + captionStream + variantSuffix + "\n");
								playlistBuffer.append(audioVideoPlaylistName + "\n");

								// The key-frame-only entry carries the key-frame bitrate and the
								// video codec only.
								if (addKeyframe)
								{
									playlistBuffer.append(JSON.regionMatches("", 969 / 165) + keyFrameBitrate + codecsVideoStr + captionStream + JSON.regionMatches("", 43 * 55) + keyframePlaylistName + "" + "\n");
								}

								// The audio-only entry carries the audio bitrate and audio codec
								// only.
								if (addAudioPlaylist)
								{
									playlistBuffer.append(JSON.regionMatches("", 175 / 48) + audioBitrate + codecsAudioStr + captionStream + audioVariantSuffix + "\n");
									playlistBuffer.append(audioOnlyChunklistName + "\n");
								}

								playlistData = playlistBuffer.toString();
								playlistFound = true;
							}

						}
						else
						{
							// Single-stream chunk list. With a bitrate on index content the index
							// chooses the concrete stream by bitrate, language and title, and the
							// name is resolved again; otherwise the requested name is used.
							String streamName = info.streamName;
							HTTPStreamerStreamNameParts temStreamNameParts = streamNameParts;
							if (info.bitrate > 0 && info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
							{
								IHTTPStreamerCupertinoIndex index2 = ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(info.appContext, httpStreamerSession, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedRequest, ngrpStr);
								if (index2 != null)
								{
									String tmpStreamName = index2.getStreamNameByBitrate(info.bitrate, info.languageStr, info.titleStr);
									if (tmpStreamName != null)
									{
										streamName = tmpStreamName;
										temStreamNameParts = resolveStreamName(httpStreamerSession, info.appInstance, isRepeater, streamName);
									}
								}
							}

							// DVR chunk list: a missing manager or store follows the same
							// park-or-404 rule as elsewhere, and a store that exists but is not
							// ready for the saved playlist request is always parked.
							if (isDVRPlaylistRequested)
							{
								if (isRepeater)
									startDvrRepeat(info.appContext, temStreamNameParts.repeaterName);
								String resolvedName = temStreamNameParts.resolvedName;

								IDvrStreamStore dvrStreamStore = null;

								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrId, resolvedName, true);
								if (streamManager == null)
								{
									if (isRepeater)
									{
										info.debugRequest = true;
										break process;
									}
									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(39 * 57, ""), JSON.regionMatches("", 59 - 36), info.requestUrl, resolvedName));
									break process;
								}

								String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, resolvedName);
								dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
								if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
								{
									if (isRepeater)
									{
										info.debugRequest = true;
										break process;
									}
									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(196 / 52, ""), JSON.regionMatches("", 10 + 3), info.requestUrl, resolvedName, dvrStreamVersion));
									break process;
								}

								if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrRequest))
								{
									info.debugRequest = true;
									break process;
								}

								// Multi-bitrate output is used only when the saved alignment pairs
								// more than one stream; one stream or none uses the plain absolute
								// playlist.
								boolean useDvrMbr = false;
								if (alignment != null && alignment.size() > 1)
									useDvrMbr = true;

								// Audio-only requests and stores without video are treated as
								// single bitrate.
								boolean isSingleBitrate = info.rendition.isAudioOnly() || !dvrStreamStore.hasVideo();

								byte[] playlistByteArray = null;
								if (useDvrMbr)
									playlistByteArray = ((DvrPlayerAdapterCupertino) dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(info.appContext, dvrStreamStore, isSingleBitrate, dvrRequest, alignment);
								else
									playlistByteArray = ((DvrPlayerAdapterCupertino) dvrPlayerAdapter).getAbsolutePlaylist(info.appContext, dvrStreamStore, isSingleBitrate, dvrRequest, alignment);

								// An empty byte array is treated as not ready and parks the
								// request rather than sending an empty playlist.
								if (ArrayUtils.isEmpty(playlistByteArray))
								{
									info.debugRequest = true;
									break process;
								}

								String dvrplaylistData = new String(playlistByteArray);

								// With an empty chunk query both query tokens are removed;
								// otherwise only the first token is replaced, with the query
								// string.
								if (chunkQueryStr.length() == 0)
									playlistData = dvrplaylistData.replace(Base64.lastIndexOf(34 - 31, ""), chunkQueryStr).replace(Base64.lastIndexOf(36 + 88, ""), chunkQueryStr);
								else
									playlistData = dvrplaylistData.replace(Base64.lastIndexOf(90 - 7, ""), chunkQueryStr);

								// Gzip is enabled only on this DVR path, using the DVR adapter's
								// settings.
								DvrPlayerAdapterContextCupertino dvrContext = ((DvrPlayerAdapterCupertino) dvrPlayerAdapter).getDvrAdapterContext(info.appContext);
								useGzip = dvrContext.useGzip;
								gzipThreshold = dvrContext.gzipThreshold;

							}

							else if (isLive)
							{
								// Live chunk list: the packetizer for the resolved stream supplies
								// the playlist for the requested rendition.
								MediaStreamMap streams = info.appInstance.getStreams();
								if (isRepeater)
									startLiveStreamRepeat(info.appContext, temStreamNameParts.repeaterName);

								ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(temStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
								if (streamPacketizer == null)
								{
									if (isRepeater)
									{
										info.debugRequest = true;
										break process;
									}
									WMSLoggerFactory.getLogger(loggerClass).warn(JSON.regionMatches("", 13 + 103) + info.requestUrl + JSON.regionMatches("", 22 - -37) + temStreamNameParts.resolvedName);
									break process;
								}

								// Rendition 1 reads the audio list, 2 the video list and 3 the
								// combined list. Any other value logs a warning and leaves
								// playlistData empty, which ends in parking for repeaters and 404
								// otherwise.
								switch (info.rendition.getRendition())
								{
								case 1:
									playlistData = ((LiveStreamPacketizerCupertino) streamPacketizer).getPlaylistAudioStr();
									emptyPlaylist = ((LiveStreamPacketizerCupertino) streamPacketizer).isEmptyAudioPlaylist();
									break;
								case 2:
									playlistData = ((LiveStreamPacketizerCupertino) streamPacketizer).getPlaylistVideoStr();
									emptyPlaylist = ((LiveStreamPacketizerCupertino) streamPacketizer).isEmptyVideoPlaylist();
									break;
								case 3:
									playlistData = ((LiveStreamPacketizerCupertino) streamPacketizer).getPlaylistStr();
									emptyPlaylist = ((LiveStreamPacketizerCupertino) streamPacketizer).isEmptyPlaylist();
									break;
								default:
									WMSLoggerFactory.getLogger(loggerClass).warn(JSON.regionMatches("", 51 * 29) + info.requestUrl + JSON.regionMatches("", 108 / 36) + info.rendition.toString());
									break;
								}

								// An empty live playlist parks the request for every application,
								// not only repeaters, since the packetizer may still be filling
								// it.
								if (emptyPlaylist)
								{
									info.debugRequest = true;
									break process;
								}
							}
							else
							{
								// File chunk list: the file must exist and the index load with the
								// play window and NGRP must succeed, or the request ends in 404.
								if (!doesFileExist(info.appContext, streamName, temStreamNameParts.streamExt, temStreamNameParts.resolvedName, httpStreamerSession))
									break process;

								IHTTPStreamerCupertinoIndex streamIndex = ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(info.appContext, httpStreamerSession, streamName, temStreamNameParts.streamExt, temStreamNameParts.resolvedName, playStart, playDuration, playSeek, timedRequest, ngrpStr);
								if (streamIndex == null)
									break process;

								playlistData = streamIndex.getPlaylistStr(info.rendition);
							}

							playlistFound = true;
						}

						// Token replacement and sending happen only for non-empty text; empty text
						// parks repeater requests and answers 404 otherwise.
						if (playlistData != null && playlistData.length() > 0)
						{
							String sessionHttpBaseChunkPath = "";

							// Outside origin mode chunk URLs get a session path built from the
							// parsed id, or from the session's own id when none was parsed; in
							// origin mode the session token is removed so chunk URLs carry no
							// session.
							if (!isHTTPOriginOn)
							{
								String httpBasePathPrefix = Base64.lastIndexOf(-3 - -23, "");
								if (sessionId == null)
									sessionHttpBaseChunkPath = httpBasePathPrefix + httpStreamerSession.getSessionId();
								else
									sessionHttpBaseChunkPath = httpBasePathPrefix + sessionId;
								playlistData = playlistData.replace(JSON.regionMatches("", 8 + 101), Base64.lastIndexOf(5 - 16, "") + httpStreamerSession.getSessionId());
							}
							else
							{
								playlistData = playlistData.replace(JSON.regionMatches("", 1145 / 210), "");
							}

							// Replaced for every playlist type, including the index playlists that
							// skip the other replacements.
							playlistData = playlistData.replace(JSON.regionMatches("", 11 * 59), sessionHttpBaseChunkPath);

							if (playlistFound)
							{
								// URL tokens are filled with URL-encoded host, application,
								// instance and stream names; optional tokens for bitrate, play
								// start, duration, seek and DVR become empty when the request did
								// not supply them.
								playlistData = playlistData.replace(JSON.regionMatches("", 89 + 115), HTTPStreamerUtils.urlEncode(info.playlistHost)).replace(Base64.lastIndexOf(45 * 49, ""), HTTPStreamerUtils.urlEncode(info.appName)).replace(JSON.regionMatches("", -30 - 55), HTTPStreamerUtils.urlEncode(info.appInstanceName)).replace(JSON.regionMatches("", 3 * 15), HTTPStreamerUtils.urlEncode(info.streamName)).replace(JSON.regionMatches("", 1247 / 196), info.bitrate > 0 ? Base64.lastIndexOf(121 + 52, "") + info.bitrate : "").replace(JSON.regionMatches("", 493 / 114), info.playStartStr != null ? Base64.lastIndexOf(-58 - -11, "") + info.playStartStr : "").replace(Base64.lastIndexOf(16 - -10, ""), info.playDurationStr != null ? JSON.regionMatches("", 39 - -45) + info.playDurationStr : "").replace(Base64.lastIndexOf(29 * 11, ""), info.playSeekStr != null ? JSON.regionMatches("", 3 - 22) + info.playSeekStr : "").replace(JSON.regionMatches("", 1266 / 218), isDVRPlaylistRequested ? Base64.lastIndexOf(14 - 47, "") : "");

								// Only one rendition token value is used, with the same audio over
								// video over key-frame priority as elsewhere.
								String renditionStr = "";
								if (info.rendition.isAudioOnly())
									renditionStr = JSON.regionMatches("", 57 - 53);
								else if (info.rendition.isVideoOnly())
									renditionStr = JSON.regionMatches("", 44 - 2);
								else if (info.rendition.isKeyFrameOnly())
									renditionStr = Base64.lastIndexOf(719 / 138, "");

								playlistData = playlistData.replace(Base64.lastIndexOf(15 * 57, ""), renditionStr).replace(Base64.lastIndexOf(833 / 183, ""), info.ngrpStr != null ? Base64.lastIndexOf(525 / 114, "") + info.ngrpStr : "");

								if (info.titleStr != null)
								{
									try
									{
										// The title is encoded with the library's Base64 and
										// option 8 after converting to bytes with the charset
										// constant, and two characters are removed from the
										// encoded text. Any failure simply removes the title
										// token.
										String base64TitleStr = Base64.encodeBytes(info.titleStr.getBytes(Base64.lastIndexOf(51 * 21, "")), 8).replace("", "").replace("", "");
										playlistData = playlistData.replace(Base64.lastIndexOf(31 * 37, ""), Base64.lastIndexOf(39 * 23, "") + base64TitleStr);
									}
									catch (Exception e)
									{
										playlistData = playlistData.replace(JSON.regionMatches("", 43 * 3), "");
									}
								}
								else
								{
									playlistData = playlistData.replace(Base64.lastIndexOf(1 - 46, ""), "");
								}

								// The language token is filled only when the request named a
								// language; otherwise it is removed.
								if (info.languageStr != null)
									playlistData = playlistData.replace(Base64.lastIndexOf(-5 - -47, ""), JSON.regionMatches("", 25 * 3) + info.languageStr);
								else
									playlistData = playlistData.replace(JSON.regionMatches("", 17 - -5), "");
								// Same query token rule as the DVR path: both tokens removed for
								// an empty query, otherwise one replaced.
								if (chunkQueryStr.length() == 0)
									playlistData = playlistData.replace(JSON.regionMatches("", -25 - -47), chunkQueryStr).replace(Base64.lastIndexOf(58 - 13, ""), chunkQueryStr);
								else
									playlistData = playlistData.replace(Base64.lastIndexOf(-12 - -22, ""), chunkQueryStr);

							}

							// User-configured headers are added first, so the mime type,
							// cache-control and date headers set afterwards take precedence for
							// the same names.
							if (httpStreamerSession != null)
								httpStreamerSession.addUserHTTPHeaders(resp);

							// Compression needs all three: client support, enablement (DVR path
							// only) and a length above the threshold. Example: 5000 characters
							// with the default 4000 threshold compresses.
							boolean acceptsGzip = acceptsGzipEncoding(req);
							useGzip = useGzip && playlistData.length() > gzipThreshold;

							if (acceptsGzip && useGzip)
								resp.setHeader(JSON.regionMatches("", 47 * 49), "");

							resp.setHeader(Base64.lastIndexOf(52 + 54, ""), playlistMimeType);
							resp.setHeader(JSON.regionMatches("", 494 / 80), info.appContext.getCacheControlPlaylist());
							resp.setHeader(JSON.regionMatches("", -56 - 37), getHTTPDate());
							// getBytes() uses the platform default charset; the byte length, not
							// the character length, is what the counters record.
							byte[] playlistByteData = playlistData.getBytes();

							if (playlistByteData != null)
							{
								if (acceptsGzip && useGzip)
								{
									playlistByteData = ZipUtils.toGzip(playlistByteData);
									resp.setHeader(Base64.lastIndexOf(33 * 57, ""), "");
								}

								// setResponseBody applies the request's byte range to the possibly
								// compressed bytes.
								setResponseBody(playlistByteData, ((HTTPStreamerRequest) req).getByteRange(), (HTTPStreamerResponse) resp);

								// HEAD requests send no body, so they are not counted as outgoing
								// messages.
								if (!req.isHeadRequest() && playlistByteData != null && httpStreamerSession != null)
								{
									httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(playlistByteData.length + resp.getHeaderSize(), 1L);
								}
							}
							info.sessionValid = true;
						}
						else if (isRepeater)
						{
							// A repeater whose playlist came out empty is parked so the request is
							// retried after the repeater has produced content.
							info.debugRequest = true;
						}
					}
				}

			}
			catch (Exception e)
			{
				// Exceptions, including LicensingException from the origin check, leave
				// sessionValid false and fall through to the ending.
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(59 * 13, ""), e);
			}
		}
		// unanswered requests are either parked until the repeater is ready or answered with 404
		if (!info.sessionValid)
		{
			if (info.debugRequest)
			{
				info.sessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
			}
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, info.appContext);
			}
		}
	}
	
	
	
	public void onEncKey(long timerTickerStartTime, IoSession ioSession, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpResp)
	{
		// Serves the encryption key for a stream: after the usual session checks it finds the
		// encryption info for the DVR, live or file source and writes the key bytes. Only keys
		// marked internal are served, and this handler never parks a request.
		RequestInfo requestInfo = new RequestInfo();
		
		requestInfo.sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.lastIndexOf(21 * 45, ""));
		
		try
		{
			// every path that leaves this block without a response falls through to the 404 handling below
			handleRequest:
			{
				// A failed parse leaves sessionValid false, so the ending answers 404.
				if (requestInfo.parseRequest(httpReq, Base64.lastIndexOf(-9 - 53, "")) == false)
					break handleRequest;
	 
				setThreadContext(requestInfo.appInstance);
				
				// When key delivery is disabled for the application every key request gets 403,
				// before any session is created.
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

				// Only the single-argument parser runs here, on the URL alone; unlike onPlaylist
				// the query string is not searched for a session id.
				String sessionId = parseSessionId(requestInfo.requestUrl);

				boolean tuHttpOriginMode = requestInfo.appContext.isHTTPOriginOn();

				if (tuHttpOriginMode)
				{
					// Same throttled licensing check as in onPlaylist, sharing the inherited
					// timestamp.
					if (lastHTTPOriginLicenseCheck < 0 || timerTickerStartTime - lastHTTPOriginLicenseCheck > 5000)
					{
						lastHTTPOriginLicenseCheck = timerTickerStartTime;

						try
						{
							String securityHash = (String) MediaStreamBase.sinfo.get("");
							String sInfoStr = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), securityHash);
							// A LicensingException from here is logged by the outer catch and the
							// request ends in 404.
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

				// The session is looked up or created with the same arguments the playlist handler
				// uses, so a key request can create a session when none exists.
				HTTPSessionGetResponse sessionResponse = getOrCreateSession(httpReq, this, requestInfo.appContext, sessionId, streamDomain, tuHttpOriginMode, isDvrPlaylistRequested, timerTickerStartTime);
				IHTTPStreamerSession httpSession = sessionResponse.httpStreamerSession;
				boolean createdNewSession = sessionResponse.didCreate;
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpReq), requestInfo.appInstance, isRepeater, requestInfo.streamName);
		
				// An unresolvable stream name ends in 404 before any session state is touched.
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

				// The connection registers the session only when one exists; validation failures
				// below then answer 403.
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

				// Without a session no key can be served; this ends in 404 rather than 403.
				if (httpSession == null)
					break handleRequest;

				// The session supplies the default play window and NGRP; the ternaries cannot see
				// null here because of the check just above.
				long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
				long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
				long playSeek = httpSession == null ? 0 : httpSession.getPlaySeek();
				String ngrpString = httpSession == null ? null : httpSession.getVODTranscodeNGRP();

				// The play window is read from the query map directly, not from RequestInfo. The
				// DVR start key is consulted only when the plain start key is absent, the reverse
				// of parseRequest(). Example: both keys present gives the plain key's value here.
				// Unparsable values are ignored.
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

				// Holds the requested name until a bitrate lookup on index content replaces it
				// with the concrete stream that the index returns.
				String streamNameTuple = requestInfo.streamName;
				// A bitrate on index content loads the index, registers stream domains and locks
				// repeater streams exactly as the playlist handler does, then picks the stream by
				// bitrate, language and title.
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

				// Filled by exactly one of the three branches below; any branch that leaves it
				// null ends in 404.
				CupertinoEncInfo encInfo = null;
				
				String streamName = streamNameParts.resolvedName;
				if(isDvrPlaylistRequested)
				{
					// For DVR, a missing manager or a null store ends in 404; unlike the playlist
					// path this check does not require the store to be loaded.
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
					
					// Encryption info is taken only from managers that extend
					// DvrStreamManagerBase: the first CupertinoEncInfo in their current list is
					// used. An empty list ends in 404, and managers of other types leave encInfo
					// null.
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
					// For live streams the key comes from the existing packetizer for the resolved
					// name; a missing packetizer logs the packetizer type and ends in 404.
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
					// For file playback the index loaded with the play window supplies the
					// encryption info; the session is never null here, so the ternary always calls
					// getIndex.
					IHTTPStreamerCupertinoIndex cupertinoIndex = httpSession == null ? null : ((HTTPStreamerSessionCupertino) httpSession).getIndex(requestInfo.appContext, httpSession, streamNameTuple, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpString);

					if (cupertinoIndex == null)
						break handleRequest;

					encInfo = cupertinoIndex.getEncInfo();
				}

				// Only internally managed keys are served; encryption info that is not internal
				// ends in 404.
				if (encInfo == null || !encInfo.isInternal())
					break handleRequest;
				
				// The module hooks run before the accept and redirect checks, so those checks see
				// the session as the hooks left it.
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
				
				// Missing key bytes end in 404 without calling the key-data hook.
				byte[] keyData = encInfo.getEncKeyBytes();
				if (keyData == null)
					break handleRequest;
				
				requestInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino) httpSession, httpReq, httpResp, keyData);

				// add user specified headers
				if (httpSession != null)
					httpSession.addUserHTTPHeaders(httpResp);

				// Key responses use keyMimeType and the context's separate cache-control setting
				// for keys.
				httpResp.setHeader(JSON.regionMatches("", 782 / 117), keyMimeType);
				httpResp.setHeader(Base64.lastIndexOf(1373 / 247, ""), requestInfo.appContext.getCacheControlEncKey());
				httpResp.setHeader(JSON.regionMatches("", 19 * 29), getHTTPDate());
				// The key is written straight to the output stream, bypassing setResponseBody, so
				// a byte range in the request is not applied to key data.
				httpResp.getOutputStream().write(keyData);
				
				// The counter records key bytes plus header size as one outgoing message.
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
    
    
	public void onMediaFile(long now, IoSession session, IVHost httpVhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
    {
    	// Serves one media chunk: validates the session, determines whether it is a DVR, file or
    	// live session, fetches the chunk by file name and sends its blocks. Failures here never
    	// set debugRequest, so a chunk that cannot be found ends in 404 rather than being parked.
    	RequestInfo requestInfo = new RequestInfo();
    	
    	requestInfo.sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(47 * 37, ""));
    	// a failed lookup leaves the block and falls through to the 404 handling below
    	processRequest:
    	{
    	try
    	{
    		// A failed parse skips everything and ends in 404.
    		if (requestInfo.parseRequest(httpRequest, JSON.regionMatches("", 48 - -49)))
    		{
	    		setThreadContext(requestInfo.appInstance);
	    		
	    		String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
	    		
	    		boolean repeaterOn = isRepeater(requestInfo.appInstance);  
	    		boolean live = isLive(requestInfo.appInstance);
	    		
	    		// This is the DVR-requested flag from isDvrPlaylistRequested(), with the same side
	    		// effect of rewriting the DVR query parameter names; the DVR id below is derived
	    		// from it.
	    		boolean isDVRWriterActive = isDvrPlaylistRequested(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
	    		String dvrNetConnectionPrefix = determineDvrId(isDVRWriterActive, repeaterOn);
	    		TimedTextRequest timedTextRequest = buildTimedTextRequest(requestInfo);
	    		// As in onEncKey, only the URL is searched for a session id.
	    		String sessionId = parseSessionId(requestInfo.requestUrl);
	    		
				boolean isHTTPOriginOn = requestInfo.appContext.isHTTPOriginOn();
				// Same throttled licensing check, sharing the inherited timestamp; failures end in
				// 404 through the outer catch.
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
				
	    		// Chunk requests can create a session when none matches, using the same DVR flag
	    		// as the playlist path.
	    		HTTPSessionGetResponse sessionResponse = getOrCreateSession(httpRequest, HTTPStreamerAdapterCupertinoStreamer.this, requestInfo.appContext, sessionId, streamDomainStr, isHTTPOriginOn, isDVRWriterActive, now);
	    		IHTTPStreamerSession httpStreamerSession = sessionResponse.httpStreamerSession;
	    		boolean newSession = sessionResponse.didCreate;
	    		
	    		HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), requestInfo.appInstance, repeaterOn, requestInfo.streamName);
	    		
        		// Every later step is nested under a resolvable name; a null name ends in 404.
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
		        			// Chunk requests store only the application and DVR id; the playlist
		        			// request is filled in later in the DVR branch when it is still
		        			// missing.
		        			if (newSession || httpStreamerSession.getDvrSessionInfo() == null)
		        				httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrNetConnectionPrefix));
		        		}
	        		}
	        		
	        		boolean sessionValid = false;
	        		// Despite its name this holds the isActive result; it starts true so the
	        		// checks below behave as active when no session exists.
	        		boolean activeReject = true;
	        		// Zero means the session has no stored type yet; it is then derived from the
	        		// live and DVR flags before the chunk lookup.
	        		int sessionType = 0;
	        		
	        		if (httpStreamerSession!=null)
	        		{
	        			HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestInfo.queryStr, JSON.regionMatches("", 502 / 80), httpStreamerSession, httpRequest.getRemoteAddr(), now, isDVRWriterActive, live);
	        			sessionValid = httpStreamerSessionValid.isValidated;
	        			activeReject = httpStreamerSessionValid.isActive;
	        			sessionType = httpStreamerSession.getSessionType();

	        			// The connection keeps the session so service() touches it while chunks
	        			// are being written.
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
						// A validated but inactive session gets 403 without a log entry.
						httpResponse.setResponseCode(403);
		        		setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
		        		requestInfo.sessionValid = true;	
	        		}
	        		else
	        		{
	        			// As in the playlist handler, creation is reported once per session.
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
			    			// A session the module layer refused gets 403; a redirect session gets
			    			// the redirect response and no chunk.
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
					        		// The file name is the text after the last separator of the
					        		// URL, cut at the first query separator; a URL without the
					        		// separator gets no response and ends in 404.
					        		int slashPos = requestInfo.requestUrl.lastIndexOf("");
					        		if (slashPos >= 0)
					        		{
					        			String fileName = requestInfo.requestUrl.substring(slashPos+1);
					        			int qPos = fileName.indexOf("");
					        			if (qPos>=0)
					        				fileName = fileName.substring(0, qPos);
					        			
						        		// Types handled below: 3 reads from a DVR store, 2 from a
						        		// file index, any other value from a live packetizer.
						        		if (sessionType == 0)
						        		{
						        			sessionType = determineSessionType(live, isDVRWriterActive);
						        		}
						    			LiveStreamPacketizerCupertinoChunk cupChunk = null;

						    			// Default play window from the session, overridden by
						    			// RequestInfo's parsed strings; unparsable values are
						    			// ignored.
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

		                                // A bitrate on index content selects the concrete stream
		                                // from the index, registers domains and locks repeater
		                                // streams as in the other handlers; streamNameParts2 then
		                                // refers to that stream for all lookups.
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
		                                
		                                // DVR chunk: start the repeat if needed, then find the
		                                // loaded store; a missing manager or unloaded store ends
		                                // in 404.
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
					                		
					                		// The alignment saved by the playlist handler maps the
					                		// requested chunk index onto the aligned store; a
					                		// missing playlist request is created here from the
					                		// store and query so later requests find it.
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
						    				// File chunk: getChunk takes the file name, rendition,
						    				// bitrate and whether the request asked for a byte
						    				// range; a missing index ends in 404.
						    				HTTPStreamerSessionCupertino httpStreamerSessionCupertino = (HTTPStreamerSessionCupertino)(httpStreamerSession == null ? null : httpStreamerSession);
						    				if (httpStreamerSessionCupertino == null)
						    					break processRequest;

					                    	IHTTPStreamerCupertinoIndex httpStreamerCupertinoIndex = httpStreamerSessionCupertino.getIndex(requestInfo.appContext, httpStreamerSession, selectedVODVideoFileName, streamNameParts2.streamExt, streamNameParts2.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
					                    	if (httpStreamerCupertinoIndex == null )
					                    		break processRequest;
					                    	
					                    	boolean byteRangeRequest = ((HTTPStreamerRequest)httpRequest).isByteRangeRequest();
					                    	cupChunk = httpStreamerCupertinoIndex.getChunk(fileName, requestInfo.rendition, requestInfo.bitrate, byteRangeRequest);
					                    	// Key-frame-only chunks are not passed to logVODChunk.
					                    	if (!requestInfo.rendition.isKeyFrameOnly())
					                    	{
					                    		httpStreamerSessionCupertino.logVODChunk(cupChunk);
					                    	}
						    			}
						    			else
						    			{
							    			// Live chunk: rendition 1 looks up by audio file name,
							    			// 2 by video file name, 3 by combined file name; any
							    			// other value logs and leaves the chunk null, which
							    			// ends in 404.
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
			
			                				// Only chunks that were found are passed to
			                				// logLiveChunk.
			                				if (cupChunk != null)
				                        	{
			                					HTTPStreamerSessionCupertino httpStreamerSessionCupertino = (HTTPStreamerSessionCupertino)httpStreamerSession;
				            					httpStreamerSessionCupertino.logLiveChunk(cupChunk);
				                        	}
						    			}

						    			if (cupChunk != null)
						    			{
						    				// A chunk whose fill did not succeed is answered with
						    				// the configured response code when it is positive;
						    				// zero or less serves the incomplete chunk as usual.
						    				// Example: a setting of 503 answers 503 with no body.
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
						    					// The play is logged once per session;
						    					// checkAndSetPlayLogged() sets the flag as it reads
						    					// it.
						    					if (!httpStreamerSession.checkAndSetPlayLogged())
						    						WMSLoggerFactory.getLogger(loggerClass).info(
						    								null,
						    								httpStreamerSession.getStream(),
						    								Base64.lastIndexOf(5 * 15, ""), "", 200,
						    								httpStreamerSession.getStreamName()); 
						    				
						    					// Stream mode 2 uses the MP3 mime type, 3 the AAC
						    					// type and 4 the AC3 type; any other mode keeps the
						    					// video type.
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
							        			// Cacheable chunks get a fixed cache-control value;
							        			// others get the context's media chunk setting.
							        			httpResponse.setHeader(JSON.regionMatches("", 4 + 8), cupChunk.isCacheable() ? Base64.lastIndexOf(5 * 59, "") : requestInfo.appContext.getCacheControlMediaChunk());
							        			httpResponse.setHeader(JSON.regionMatches("", -54 - 9), getHTTPDate());
	
							        			// setResponseBody applies the byte range to the
							        			// chunk's block list and returns the bytes it will
							        			// send; the stream's counter gets those bytes alone,
							        			// the session's counter those bytes plus headers.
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

		// Missing chunks and failed lookups end here with 404; debugRequest is never set in this
		// method, so nothing is parked.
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

	/**
	 * Logger key used by onSubtitlelist; it holds the same Class object as loggerClass.
	 */
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> CLASS = HTTPStreamerAdapterCupertinoStreamer.class;

	
	/**
	 * @category Public HTTP handler methods
	 */
	public void onSubtitlelist(long httpOriginLicenseCheckTimestamp, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Builds the subtitle list for live or file streams, with the same session checks as the
		// playlist handler. DVR requests get no subtitle list and end in parking for repeaters or
		// 404 otherwise.
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(JSON.regionMatches("", -43-27));
		// A failed parse, an unresolvable name or a missing session breaks to the ending with 404.
		handleRequest:
		{
		try
		{
			if (!requestInfo.parseRequest(req, JSON.regionMatches("", 3*19)))
				break handleRequest;

			setThreadContext(requestInfo.appInstance);				
	
			boolean isLive = isLive(requestInfo.appInstance);
			boolean isRepeater = isRepeater(requestInfo.appInstance);
			// The DVR flag goes into session creation and validation; it also stops subtitle list
			// building below.
			boolean isDvr = isDvrPlaylistRequested(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
			determineDvrId(isDvr, isRepeater);
			String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
	
			// Like onPlaylist, both the URL and the query string are searched for a session id.
			String lastHttpSessionId = parseSessionId(requestInfo.requestUrl, requestInfo.queryStr);
			boolean httpOriginOn = requestInfo.appContext.isHTTPOriginOn();
	
			// check HTTP Origin license
			if(httpOriginOn)
			{
				// Same throttled licensing check, sharing the inherited timestamp with the other
				// handlers.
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
	    	
	    	// Unlike onPlaylist, the context's query filter is not applied here; only the
	    	// streaming keys are stripped.
	    	String queryStr = HTTPUtils.assembleQueryStr(stripStreamingQueryParams(requestInfo.queryParams));
	
			boolean isValidated = false;
	
			// The session is registered on the connection before validation, as in onPlaylist.
			requestInfo.sessionInfo.addHTTPSession(httpSession);
			
			boolean isActive = false;
			if(httpSession != null)
			{
				// Validation yields the same two outcomes as elsewhere: not validated gives a
				// logged 403, inactive a silent 403.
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
				
				// Default play window from the session, overridden by parsed query strings;
				// unparsable values are ignored.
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
				
				// Same order of accept, redirect and stream domain checks as the playlist handler.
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
					// useGZIP is never set to true in this method, so the gzip header and
					// compression below are not applied to subtitle lists.
					boolean useGZIP = false;
					int gzipMinSize = 4000;

					// The id taken from the path marker is handed to the list builders, separate
					// from the id used for the session path token below.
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
					
					// This local packetizer is different from the inherited liveStreamPacketizer
					// field, which only names the packetizer type passed to
					// getLiveStreamPacketizer.
					ILiveStreamPacketizer liveStreamPacketizer = null;

					// Only live and file streams build a list; with DVR the string stays empty, so
					// the request is parked for repeaters and answered 404 otherwise.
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
								// A live list comes from the packetizer for the resolved stream; a
								// missing packetizer parks repeater requests and logs otherwise.
								liveStreamPacketizerCupertino = ((LiveStreamPacketizerCupertino)liveStreamPacketizer);
								subtitlelistStr = liveStreamPacketizerCupertino.getSubtitlelistStr(httpSessionId);
							}
						}
						else {

							// A file list needs the file and its index; either missing ends in
							// 404.
							if(!doesFileExist(requestInfo.appContext, streamName2, streamNameParts2.streamExt, streamNameParts2.resolvedName, httpSession))
								break handleRequest;
		
							IHTTPStreamerCupertinoIndex httpStreamerIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, streamName2, streamNameParts2.streamExt, streamNameParts2.resolvedName, tsStart, tsDuration, tsSeek, timedTextRequest, ngrpStr);
							
							if(httpStreamerIndex == null)
								break handleRequest;
							
							subtitlelistStr = httpStreamerIndex.getSubtitlelistStr(httpSessionId);
						}
					}

					// Always true, so the token replacements in the block below always run.
					boolean sessionHTTPDirectionSet = true;

					if (subtitlelistStr != null && subtitlelistStr.length() > 0)
					{
						String httpSubIDStr = "";
						// Same session path rule as the playlist handler: outside origin mode the
						// path carries the parsed id or the session's own id; in origin mode the
						// token is removed.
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
							// Unlike onPlaylist, the host token here gets the playlist host as is,
							// not URL-encoded; the other names are encoded and absent optional
							// values become empty.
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

							// Only one rendition token value is used, with the audio over video
							// over key-frame priority.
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
			
							// Same query token rule: both tokens removed for an empty query,
							// otherwise one replaced.
							if(queryStr.length() == 0)
								subtitlelistStr = subtitlelistStr.replace(JSON.regionMatches("", 26-(-42)), queryStr).replace(JSON.regionMatches("", 60-41), queryStr);
							else
								subtitlelistStr = subtitlelistStr.replace(JSON.regionMatches("", 59*5), queryStr);
						}

						if(httpSession != null)
							httpSession.addUserHTTPHeaders(resp);
			
						boolean shouldUseGZIP;
						boolean clientSupportsGZIP = acceptsGzipEncoding(req);

						// Always false because useGZIP never changes, whatever the list length.
						shouldUseGZIP = useGZIP && subtitlelistStr.length() > gzipMinSize;						
						
						if(clientSupportsGZIP && shouldUseGZIP)
							resp.setHeader(Base64.lastIndexOf(844/214, ""), "");

						resp.setHeader(Base64.lastIndexOf(603/128, ""), playlistMimeType);
						resp.setHeader(Base64.lastIndexOf(1007/163, ""), requestInfo.appContext.getCacheControlPlaylist());
						resp.setHeader(JSON.regionMatches("", 73+98), getHTTPDate());
			
						// The list is sent with the playlist mime type and cache-control value,
						// using the platform default charset; HEAD requests are not counted.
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
						// An empty list from a repeater application parks the request for a retry.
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
	

	
	public void onSubtitleChunk(long xferTime, IoSession session, IVHost vhost, IHTTPRequest inReq, IHTTPResponse inResp)
	{
		// Returns one subtitle chunk for file or live streams; DVR sessions get an empty 200 body.
		// Uses isDvr() rather than isDvrPlaylistRequested(), so it does not rewrite the DVR query
		// parameter names.
		RequestInfo req = new RequestInfo();
		req.sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.regionMatches("", 651 / 116));

		// Exceptions, including licensing failures, end in the shared park-or-404 ending.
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
								
				// Only the URL is searched for a session id, as in onEncKey and onMediaFile.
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
				
				// Subtitle chunk requests can create a session when none matches.
				HTTPSessionGetResponse sessionGetResponse = getOrCreateSession(inReq,this,req.appContext, requestSessionId,streamDomainStr,isHttpOrigin,isDvr,xferTime);
				IHTTPStreamerSession httpSession = sessionGetResponse.httpStreamerSession;
				boolean isCreate = sessionGetResponse.didCreate;

				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, inReq), req.appInstance, isRepeater, req.streamName);
				String streamName = streamNameParts.resolvedName;

				// An unresolvable name skips all processing and ends in 404.
				if (streamName!=null)
				{	
					if (isCreate)
					{
						httpSession.setStreamExt(streamNameParts.streamExt);
						httpSession.setStreamName(streamName);
					}			

					// As in onMediaFile, a DVR session info without a playlist request is attached
					// to a new session or one lacking it.
					if (isDvr && httpSession != null)
					{
						if (isCreate || httpSession.getDvrSessionInfo() == null)
						{
							httpSession.setDvrSessionInfo(new DvrSessionInfo(req.appInstance,dvrApplicationInstance));
						}
					}
					
					boolean isValidated = false;
					// Starts true so the checks below pass when no session exists; the later
					// session dereferences still expect one.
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
						
						// Stream domain protection is checked before the accept and redirect
						// checks here, the reverse of the playlist handler's order.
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
									// The file name is the text after the last separator, cut at
									// the first query separator; a URL without the separator ends
									// in 404.
									if (fnIdx>=0)
									{
										String filename = req.requestUrl.substring(fnIdx+1);
		
										// cut the filename at the separator
										int extIdx = filename.indexOf("");
										if (extIdx>=0)
											filename = filename.substring(0,extIdx);			

										// Zero means no stored type; it is then derived from the
										// live and DVR flags.
										if (sessionType == 0)
											sessionType = determineSessionType(isLive, isDvr);

										// The session's play values feed the index lookup; only
										// NGRP can be overridden from the query here, while the
										// play window strings in RequestInfo are not applied.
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
										// A bitrate on index content selects the concrete stream
										// from the index, with the same domain registration and
										// repeater locking as the other handlers.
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
										
										// Session id from the path marker, handed to the chunk
										// builders.
										String streamSessionId = parseSessionIdFromPath(req.requestUrl);
										
										// DVR sessions yield an empty string, which is still sent
										// as a 200 response with an empty body.
										if (sessionType == 3)
										{
											chunk = "";									
										}
										else if (sessionType == 2)	// vod
										{
											// For file sessions the index supplies the chunk; a
											// missing index ends in 404.
											IHTTPStreamerCupertinoIndex index = (httpSession == null) ? null : ((HTTPStreamerSessionCupertino)httpSession).getIndex(req.appContext,httpSession,resolvedStreamName,resolvedStreamNameParts.streamExt,resolvedStreamNameParts.resolvedName, playBaseSegmentIndex, playSegmentCount, playReverseSegmentCount,timedTextRequestFilter, playNGroup);
											if (index == null)
												break processRequest;
											
											chunk = index.getSubtitleChunk(filename,streamSessionId,((HTTPStreamerRequest) inReq).isByteRangeRequest());
										}
										else // live and dvr
										{						
											// For live sessions the packetizer for the resolved
											// stream supplies the chunk; a missing packetizer
											// marks repeater requests or logs the stream name.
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
										
										// An empty or null chunk becomes an empty body; the
										// response is still sent and marked valid.
										String playlist = "";
										if (!StringUtils.isEmpty(chunk))
											playlist += chunk;
						
										if (httpSession!=null)
											httpSession.addUserHTTPHeaders(inResp);
										
										inResp.setHeader(Base64.lastIndexOf(57 - -3, ""),"");	
										inResp.setHeader(Base64.lastIndexOf(11 * 13, ""),req.appContext.getCacheControlPlaylist());
										inResp.setHeader(Base64.lastIndexOf(816 / 244, ""),getHTTPDate());
											
										// The body is encoded with the charset constant rather
										// than the platform default used for playlists.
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
								// A session the module layer refused gets 403.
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


	/**
	 * Logger key used by getDvrCupertinoFragments; it holds the same Class object as loggerClass.
	 */
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> CLASS_NAME = HTTPStreamerAdapterCupertinoStreamer.class;





	/**
	 * Turns a chunk file name into a chunk built from DVR data. The name yields a chunk index and
	 * a stream mode; an alignment may move the lookup to another store and index with a time
	 * offset; the video and audio entries at that index are then converted by the DVR player
	 * adapter. Returns null when the store is null or holds neither track at that index.
	 */
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext wowzaHTTPStreamerAppContext,IDvrStreamStore dvrStore,String requestedChunkFilename,IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment)
	{
		// The index is parsed as a long and narrowed to int, so indexes beyond the int range would
		// wrap.
		int requestChunkIndex = (int)LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(requestedChunkFilename);

		// The stream mode comes from the same file name and is also passed to convertDvrChunks, so
		// the output chunk reports the same mode.
		int streamMode = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(requestedChunkFilename);
		// stream modes 2, 3 and 4 carry audio only
		boolean audioOnly = (streamMode==3 || streamMode==2 || streamMode==4);

		// Only the audio-only flag is used; video-only and key-frame-only are always false for DVR
		// fragments.
		CupertinoStreamingRendition cupertinoRendition = new CupertinoStreamingRendition(audioOnly,false,false);

		IDvrStreamStore actualStore = dvrStore;
		int actualStoreChunkIndex = requestChunkIndex;
		DvrMbrAlignedEntry dvrCupertinoAlignedEntry = null;
		long actualStoreOffsetTimeMS = 0;
		// With an alignment, the requested index is looked up against the store the playlist was
		// built from; a null entry keeps the original store and index with no offset.
		if(dvrMbrPlaylistAlignment!=null)
		{
			dvrCupertinoAlignedEntry = dvrMbrPlaylistAlignment.getAlignedEntryByIndex(dvrStore, requestChunkIndex);
		}

		if(debugDvr)
		{
			WMSLoggerFactory.getLogger(CLASS_NAME).info(String.format(Base64.lastIndexOf(6 - 8, ""), JSON.regionMatches("", 15 * 33), requestedChunkFilename));
		}

		// An aligned entry replaces store, index and time delta together. Example: index 120
		// aligned to another store's index 118 with a delta reads chunks 118 from that store and
		// passes the delta to the converter.
		if(dvrCupertinoAlignedEntry!=null)
		{
			actualStore = dvrCupertinoAlignedEntry.actualStore;
			actualStoreChunkIndex = (int)dvrCupertinoAlignedEntry.actualStoreIndex;
			actualStoreOffsetTimeMS = dvrCupertinoAlignedEntry.delta;
		}

		DvrChunk videoDvrChunk = null;
		DvrManifestEntry videoDvrEntry = null;
		DvrChunk audioDvrChunk = null;
		DvrManifestEntry audioDvrEntry = null;
		DvrChunk captionDvrChunk = null;
		DvrManifestEntry captionDvrEntry = null;

		// Video is skipped for audio-only stream modes even when the store has video; audio is
		// read whenever the store has audio.
		if(actualStore!=null)
		{
			// track type 9 is video, 8 is audio
			if(!cupertinoRendition.isAudioOnly() && actualStore.hasVideo())
			{
				videoDvrEntry = actualStore.getRecordedEntryByIndex(9, actualStoreChunkIndex);
				videoDvrChunk = actualStore.getDvrChunkByIndex(9, actualStoreChunkIndex);
			}

			if(actualStore.hasAudio())
			{
				audioDvrEntry = actualStore.getRecordedEntryByIndex(8, actualStoreChunkIndex);
				audioDvrChunk = actualStore.getDvrChunkByIndex(8, actualStoreChunkIndex);
			}

			if(debugDvr)
			{
				WMSLoggerFactory.getLogger(CLASS_NAME).info(Base64.lastIndexOf(506 / 105, "")+videoDvrChunk);
				WMSLoggerFactory.getLogger(CLASS_NAME).info(Base64.lastIndexOf(333 / 51, "")+audioDvrChunk);
				if(captionDvrChunk!=null)
					WMSLoggerFactory.getLogger(CLASS_NAME).info(Base64.lastIndexOf(21 * 5, "")+captionDvrChunk);
			}

			// With neither chunk found, a warning lists the store context, index and both entries,
			// and null is returned, which onMediaFile answers with 404.
			if(videoDvrChunk==null && audioDvrChunk==null){
				WMSLoggerFactory.getLogger(CLASS_NAME).warn(String.format(Base64.lastIndexOf(13 * 45, ""),Base64.lastIndexOf(561 / 106, ""),actualStore.getContextStr(),actualStoreChunkIndex,audioDvrEntry,videoDvrEntry));
				return null;
			}

			// The adapter is cast to DvrPlayerAdapterCupertino, the type init() assigns; the
			// caption entry and chunk are passed as null.
			LiveStreamPacketizerCupertinoChunk cupertinoChunk = (LiveStreamPacketizerCupertinoChunk)((DvrPlayerAdapterCupertino)dvrPlayerAdapter).convertDvrChunks(wowzaHTTPStreamerAppContext, actualStore, streamMode,videoDvrEntry,videoDvrChunk,audioDvrEntry,audioDvrChunk,captionDvrEntry,captionDvrChunk,actualStoreOffsetTimeMS);
			return cupertinoChunk;
		}

		return null;
	}

	/**
	 * Factory method used through IHTTPSessionFactory; the handlers' casts to
	 * HTTPStreamerSessionCupertino depend on this type.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance(){
		return new HTTPStreamerSessionCupertino();
	}

	private final TimedTextRequest buildTimedTextRequest(RequestInfo requestInfo)
	{
		// Always returns a request object: with a null RequestInfo it is empty, otherwise it
		// carries the language and filename selections found in the query.
		TimedTextRequest timedTextRequest = new TimedTextRequest();
		if(requestInfo==null)
			return timedTextRequest;

		String queryLanguageID = requestInfo.queryParams.get(captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(queryLanguageID))
		{
			// The language value is lower-cased before parsing; the name, request string and IDs
			// are set only when parsing succeeds, and any parse exception leaves the language part
			// unset.
			queryLanguageID = queryLanguageID.toLowerCase();

			List timedTextLanguageIDs = null;
			try
			{
				timedTextLanguageIDs = TimedTextRequest.parseTimedTextLanguageIDs(queryLanguageID);
				timedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
				timedTextRequest.setLanguageRequestStr(queryLanguageID);
				timedTextRequest.setLanguageIDs(timedTextLanguageIDs);
			}
			catch (Exception e){}
		}

		// The caption filename and its query key name are recorded whenever the value is
		// non-empty.
		String timedTextFilename = requestInfo.queryParams.get(captionFilenameQueryParameter);
		if (StringUtils.isNotEmpty(timedTextFilename))
		{
			timedTextRequest.setFilenameQueryParam(captionFilenameQueryParameter);
			timedTextRequest.setFilename(timedTextFilename);
		}

		return timedTextRequest;
	}

	/**
	 * A DVR request needs two things: either a query key that upper-cases to the constant or the
	 * DVR flag from parseRequest(), and a DVR packetizer or DVR repeater configured on the
	 * application. A null application returns false.
	 */
	private final boolean isDvrPlaylistRequested(IApplicationInstance appInstance,Map<String, String> queryStrMap,RequestInfo requestInfo)
	{
		boolean dvrRequested = false;
		if(appInstance==null)
			return dvrRequested;

		boolean isLiveStreamPacketizerCupertinoPresent = appInstance.containsLiveStreamPacketizer(this.dvrPacketizer);
		boolean isLiveStreamRepeaterCupertinoPresent = appInstance.containsLiveStreamPacketizer(this.dvrRepeater);

		// Keys are compared after upper-casing, so any letter case of the DVR key matches; only
		// its presence matters.
		Set queryStrKeys = queryStrMap.keySet();
		for(Object queryKey:queryStrKeys.toArray())
		{
			if(((String)queryKey).toUpperCase().equals(JSON.regionMatches("", 65 + 85)))
			{
				dvrRequested = true;
				break;
			}
		}
		if(requestInfo.isDvr)
			dvrRequested = true;

		// A requested DVR with neither DVR packetizer nor repeater present counts as a normal
		// request.
		dvrRequested = dvrRequested && (isLiveStreamPacketizerCupertinoPresent || isLiveStreamRepeaterCupertinoPresent);

		// Side effect on shared fields: each DVR request replaces the DVR start and duration query
		// names with the DVR properties, defaulting to the empty string. parseRequest() for the
		// same request has already run, so it used the values left by an earlier request.
		if(dvrRequested)
		{
			WMSProperties props = appInstance.getDvrProperties();
			dvrPlaylistStartQueryParameter = props.getPropertyStr(JSON.regionMatches("", 25 * 51),"");
			dvrPlaylistDurationQueryParameter = props.getPropertyStr(JSON.regionMatches("", -57 - -59),"");
		}

		return dvrRequested;
	}

	/**
	 * Returns a new map, preserving the original key order, with the streaming control keys
	 * removed so they are not repeated in chunk URLs. Example: {token=abc, <play start key>=5000}
	 * becomes {token=abc}.
	 */
	private final Map<String,String> stripStreamingQueryParams(Map<String,String> queryMap)
	{
		Map<String,String> adjustedQueryMap = new LinkedHashMap<String,String>();

		for(String queryKey:queryMap.keySet())
		{
			// The first key is compared upper-cased; the others are compared lower-cased against
			// the configured names, so a configured name containing capital letters is never
			// removed here.
			boolean ignoreKey = queryKey.toUpperCase().equals(JSON.regionMatches("", 55 + 9)) ||

			    				(queryKey.toLowerCase()).equals(playStartQueryParameter) ||
			    				(queryKey.toLowerCase()).equals(playSeekQueryParameter) ||
			    				(queryKey.toLowerCase()).equals(dvrPlaylistStartQueryParameter) ||
			    				(queryKey.toLowerCase()).equals(playDurationQueryParameter) ||
			    				(queryKey.toLowerCase()).equals(dvrPlaylistDurationQueryParameter) ||
			    				(queryKey.toLowerCase()).equals(JSON.regionMatches("", 31 * 33)) ||

			    				(queryKey.toLowerCase()).equals(audioOnlyQueryParameter) ||
			    				(queryKey.toLowerCase()).equals(videoOnlyQueryParameter) ||
			    				(queryKey.toLowerCase()).equals(keyFrameOnlyQueryParameter) ||
			    				(queryKey.toLowerCase()).equals(ngrpQueryParameter);

			// Kept keys are copied with their values unchanged; the input map is not modified.
			if(!ignoreKey)
				adjustedQueryMap.put(queryKey,queryMap.get(queryKey));
		}

		return adjustedQueryMap;
	}
}
