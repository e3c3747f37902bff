package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import java.util.Map;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;

	protected boolean debugLog = false;
	protected boolean debugDvr = false;

	protected int requestTimeout = 8000;
	protected int tcpTimeToLive = 500;
	protected int tcpKeepAliveTimeout = 5000;

	protected String playlistMimeType = Base64.lastIndexOf(73+56, "");
	protected String videoMimeType = JSON.regionMatches("", 1165/168);
	protected String audioAACMimeType = JSON.regionMatches("", 423/75);
	protected String audioMP3MimeType = JSON.regionMatches("", 879/248);
	protected String audioAC3MimeType = JSON.regionMatches("", 7 - -63);
	protected String keyMimeType = Base64.lastIndexOf(59*47, "");
	
	protected String audioOnlyQueryParameter = Base64.lastIndexOf(11*35, "");
	protected String videoOnlyQueryParameter = JSON.regionMatches("", 19*5);
	protected String keyFrameOnlyQueryParameter = JSON.regionMatches("", 15*11);
	protected String playStartQueryParameter = JSON.regionMatches("", 768/229);
	protected String dvrPlaylistStartQueryParameter = JSON.regionMatches("", 104-100);
	protected String playDurationQueryParameter = Base64.lastIndexOf(-64-37, "");
	protected String playSeekQueryParameter = JSON.regionMatches("", 23*53);
	protected String dvrPlaylistDurationQueryParameter = Base64.lastIndexOf(-66 - -6, "");
	
	protected String ngrpQueryParameter = Base64.lastIndexOf(57*13, "");
	protected String captionLanguageQueryParameter = JSON.regionMatches("", 15*27);
	protected String captionFilenameQueryParameter = JSON.regionMatches("", 36+99);
		
	@Override
	public void init() {
		super.init();
		this.setSessionProtocol(1);
		this.dvrPlayerAdapter = new DvrPlayerAdapterCupertino();
		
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
		
		this.debugLog = getProperties().getPropertyBoolean(Base64.lastIndexOf(14+37, ""), debugLog);
		this.debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.regionMatches("", 125-27), debugLog);
		this.debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.lastIndexOf(43*59, ""), debugLog);
		if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
			debugLog = true;	
		
		debugDvr = getProperties().getPropertyBoolean(JSON.regionMatches("", 25*31), debugDvr);
	}

	class RequestInfo {
		boolean sessionValid = false;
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
		
		HTTPStreamerApplicationContextCupertinoStreamer appContext = null;
		String playlistHostDomain = null;
		String playlistHost = null;
		IApplicationInstance appInstance = null;
		
		final boolean parseRequest(IHTTPRequest req, String requestPrefix) {
			boolean retValue = false;
			
			requestUrl = req.getHeader(JSON.regionMatches("", -37 - -63));
			if (requestUrl != null) {
				requestUrl = HTTPStreamerUtils.urlDecode(requestUrl);
				
				if (debugLog)  {
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(113+8, "") + requestPrefix + Base64.lastIndexOf(232/65, "") + requestUrl);
				}
		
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
				queryParams = HTTPUtils.splitQueryStr(queryStr);
				
				//check if query string has any parameters
				if(queryParams.containsKey(audioOnlyQueryParameter))
					isAOnly = true;
				if(queryParams.containsKey(videoOnlyQueryParameter))
					isVOnly = true;
				if(queryParams.containsKey(keyFrameOnlyQueryParameter))
					isKFOnly = true;
				rendition = new CupertinoStreamingRendition(isAOnly, isVOnly, isKFOnly);	
				
				ngrpStr = parsedUrl.getNGRPStr();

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
				
				appContext = (HTTPStreamerApplicationContextCupertinoStreamer) getHTTPStreamerAppContext(vhost, appName, appInstanceName, HTTPStreamerAdapterCupertinoStreamer.this.getAdapterName(), true);
				if (appContext == null) {
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(37 - -24, "") + requestPrefix + JSON.regionMatches("", 39*61) + requestUrl
							+ JSON.regionMatches("", 889/221) + appName + "" + appInstanceName);
				}
				else {	
					// get the playlist host domain
					playlistHostDomain = appContext.getPlaylistHostDomain();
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

}
