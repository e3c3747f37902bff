/*
 * Serves HTTP streaming requests over the RTMP connection layer. service either replays a queued
 * request or checks the connection for stalled writes and idle time; otherwise it passes the
 * request to serviceMsg, which routes by path to onPlaylist, onMediaFile or onCrossdomain. The
 * playlist and fragment handlers decode the URL, find the application context, and get or create a
 * streamer session. They then validate that session and read manifest, bootstrap or fragment data
 * from DVR stores, live packetizers or a VOD index. When a live or DVR source is not ready,
 * onPlaylist parks the request on the RtmpSessionInfo, and later type 3 calls to service replay it
 * until requestTimeout runs out.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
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
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

/**
 * Adapter that answers playlist, bootstrap, fragment and crossdomain requests. It also acts as the
 * session factory handed to getOrCreateSession, so the sessions it creates are
 * HTTPStreamerSessionSanJose instances, which the handlers below cast to.
 */
public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Logger key for every log call in this class, except one fragment-error message logged under
	 * ModuleCore.
	 */
	private final static Class<HTTPStreamerAdapterSanJoseStreamer> logClass = HTTPStreamerAdapterSanJoseStreamer.class;

	/**
	 * Verbose request logging. init can switch it on from adapter or vhost properties, and it is
	 * forced on whenever the class logger has debug enabled.
	 */
	protected boolean debugLog = false;
	/**
	 * Logging flag for getDvrChunk; init never reads a property into it, so it stays at this
	 * initial value unless set elsewhere.
	 */
	protected boolean dvrLog = false;

	/**
	 * Minimum age in milliseconds of the cached crossdomain text before onCrossdomain reads the
	 * file again.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;	// 5 seconds
	/**
	 * Maximum age in milliseconds of a parked request. service measures it from the request's
	 * create time and answers 404 once it is exceeded.
	 */
	protected int requestTimeout = 8000;						// 8 seconds
	/**
	 * Idle limit in milliseconds for connections flagged close-on-idle, measured from the last I/O
	 * on the socket.
	 */
	protected int tcpTimeToLive = 500;							// 500 ms
	/**
	 * Idle limit in milliseconds for other connections. It is also the longest time a non-zero
	 * scheduled-write byte count may stay unchanged before service closes the connection.
	 */
	protected int tcpKeepAliveTimeout = 5000;					// 5 seconds
	/**
	 * Default value; init replaces it with the adapter property of the same role when that
	 * property is present.
	 */
	protected String playlistMimeType = Base64.lastIndexOf(-32 + 119, "");
	protected String videoMimeType = JSON.regionMatches("", 57 * 49);
	protected String audioAACMimeType = Base64.lastIndexOf(-61 - 29, "");
	protected String audioMP3MimeType = JSON.regionMatches("", -50 - 15);
	protected String keyMimeType = JSON.regionMatches("", 42 - -51);
	/**
	 * Path template for the crossdomain file. getCrossdomainFile expands variables in it once and
	 * then keeps the expanded form here.
	 */
	protected String crossdomainPath = JSON.regionMatches("", -66 - 29);
	/**
	 * Set once the template in crossdomainPath has been expanded, so that expansion runs only
	 * once.
	 */
	protected boolean crossdomainResolved = false;
	/**
	 * Time of the last successful read of the crossdomain file; -1 means it has never been read.
	 */
	protected long lastCrossdomainRead = -1;
	/**
	 * Cached crossdomain file contents. A null or empty value makes onCrossdomain answer 404.
	 */
	protected String crossdomainStr = null;

	/**
	 * Query-string key whose value, if it parses as a long, overrides the session's play start in
	 * onPlaylist. The next three fields do the same for duration, seek and the transcode group.
	 */
	protected String playStartQueryParameter = Base64.lastIndexOf(246 / 53, "");
	protected String playDurationQueryParameter = JSON.regionMatches("", -16 - -41);
	protected String playSeekQueryParameter = JSON.regionMatches("", 1117 / 165);
	protected String ngrpQueryParameter = JSON.regionMatches("", 3 + 17);
	/**
	 * Query-string keys read by createTimedTextRequest for the caption language list and the
	 * caption file name.
	 */
	protected String captionLanguageQueryParameter = Base64.lastIndexOf(59 - -20, "");
	protected String captionFilenameQueryParameter = Base64.lastIndexOf(346 / 63, "");

	/**
	 * Initializes this adapter and reads its settings from the properties.
	 */
	@Override
	public void init()
	{
		// The base class must initialize first: this method reads super.properties and
		// super.vhost, which are assumed to be set up by then.
		super.init();
		setSessionProtocol(2);
		
		/* DVR */
		super.dvrPlayerAdapter = new DvrPlayerAdapterSanJose();

		// Each lookup passes the current field value as its default, so a missing property keeps
		// the initial value set in the declaration.
		crossdomainPath = super.properties.getPropertyStr(JSON.regionMatches("", 31 * 23), crossdomainPath);		
		playlistMimeType = getProperties().getPropertyStr(JSON.regionMatches("", 14 + 59), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(Base64.lastIndexOf(259 / 74, ""), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(Base64.lastIndexOf(29 * 63, ""), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(Base64.lastIndexOf(78 + 89, ""), audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr(Base64.lastIndexOf(964 / 208, ""), keyMimeType);
		// Integer timeouts in milliseconds that service uses; a missing property keeps 8000, 500
		// and 5000.
		requestTimeout = getProperties().getPropertyInt(JSON.regionMatches("", 814 / 195), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.lastIndexOf(455 / 147, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(JSON.regionMatches("", 109 + 114), tcpKeepAliveTimeout); 

		playStartQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf(53 * 31, ""), playStartQueryParameter); 
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf(2 - -32, ""), playDurationQueryParameter); 
		playSeekQueryParameter = getProperties().getPropertyStr(JSON.regionMatches("", 27 * 7), playSeekQueryParameter); 
		ngrpQueryParameter = getProperties().getPropertyStr(JSON.regionMatches("", 23 - 52), ngrpQueryParameter); 
		captionLanguageQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf(682 / 119, ""), captionLanguageQueryParameter);
		captionFilenameQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf(121 + 32, ""), captionFilenameQueryParameter);
				
		// Three lookups in a row, each defaulting to the result of the one before. A vhost
		// property therefore overrides the adapter property only when it is present, and the last
		// one found wins. For example, adapter true and neither vhost key set gives true.
		debugLog = getProperties().getPropertyBoolean(Base64.lastIndexOf(592 / 104, ""), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.regionMatches("", 33 - -1), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.lastIndexOf(50 - 11, ""), debugLog);
		// The logger's own debug level always wins over the properties, but it can only turn the
		// flag on, never off.
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			debugLog = true;
	}
	
	@Override
	public boolean canHandle(String url)
	{
		// Cuts the URL down to the text before the index that indexOf finds, so only that part is
		// matched.
		int queryIdx = url.indexOf("");
		if (queryIdx >= 0)
			url = url.substring(0, queryIdx);
				
		// The base class check runs first; the substring test below is a fallback used only when
		// it rejects the URL.
		boolean canHandle = super.canHandle(url);
		if (!canHandle)
			canHandle = url.indexOf(Base64.lastIndexOf(58 - 33, "")) >= 0;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(72 + 13, "") + url + JSON.regionMatches("", 51 * 21) + canHandle);
		
		return canHandle;
	}
	
	/**
	 * Entry point for every message on the connection. A type 3 message carries no HTTP request of
	 * its own and serves as a periodic tick; all other types go straight to serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long now = System.currentTimeMillis();

		// type 3: retry a pending request or check the connection for idle timeouts
		if (request.getType() == 3)
		{
			// Per-connection state stored on the MINA session. It holds the parked request,
			// write-stall tracking and the HTTP sessions to keep alive.
			RtmpSessionInfo rtmpSession = (RtmpSessionInfo)session.getAttribute(JSON.regionMatches("", 21 * 49));
			
			// The request is taken off the connection before it is replayed. If it is still not
			// ready, serviceMsg puts it back, and isPendingRequest below detects that.
			RtmpRequestMessage pendingRequest = rtmpSession.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(now, session, pendingRequest, response);
				if (rtmpSession.isPendingRequest())
				{
					// Age is measured from the original request's create time, not from this
					// retry. For example, created at 1000 ms and retried at 9500 ms gives 8500,
					// which is over the default 8000, so the request is dropped and answered 404.
					long delta = now - pendingRequest.getCreateTime();
					if (delta > requestTimeout)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(-51 - 39, "") + requestTimeout);
						// Clearing again removes the copy serviceMsg just stored, so the request
						// is not replayed after the 404.
						rtmpSession.getAndClearPendingRequest();
						response.setResponseCode(404);
					}						
				}
			}
			else
			{				
				// Idle time is measured from the last I/O on the socket in either direction, as
				// MINA reports it.
				long msSinceLastRead = now - session.getLastIoTime();
				
				boolean closedOnLastBytesToWrite = false;
				// A non-zero count means output is still queued. The branch below closes the
				// connection if that count stays the same for too long, meaning the client is not
				// reading.
				long bytesToWrite = session.getScheduledWriteBytes();
				if (bytesToWrite > 0)
				{
					long lastBytesToWriteBytes = rtmpSession.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSession.getLastBytesToWriteTimecode();
					// -1 marks that no stall is being tracked yet; the first sighting only records
					// the count and the time.
					if (lastBytesToWriteBytes == -1)
					{
						rtmpSession.setLastBytesToWriteBytes(bytesToWrite);
						rtmpSession.setLastBytesToWriteTimecode(now);
					}
					else
					{
						// The timer runs only while the queued byte count stays exactly the same.
						// For example, 4096 bytes at 0 ms and still 4096 at 5001 ms exceeds 5000
						// and closes the connection; any change in the count restarts the timer
						// below.
						if (lastBytesToWriteBytes == bytesToWrite)
						{
							long delta = now - lastBytesToWriteTimecode;
							if (delta > tcpKeepAliveTimeout)
							{
								session.close();
								closedOnLastBytesToWrite = true;
							}
						}
						else
						{
							rtmpSession.setLastBytesToWriteBytes(bytesToWrite);
							rtmpSession.setLastBytesToWriteTimecode(now);
						}
					}
				}
				else
				{
					// With nothing queued the stall tracker is reset, so a later backlog starts a
					// fresh measurement.
					rtmpSession.setLastBytesToWriteBytes(-1);
					if (rtmpSession.isCloseOnIdle())
					{	
						// Connections flagged close-on-idle, set in serviceMsg from the request's
						// connection header, get the short tcpTimeToLive limit instead of the
						// keep-alive limit.
						if (msSinceLastRead >= tcpTimeToLive)
							session.close();
					}
					else
					{	
						if (msSinceLastRead >= tcpKeepAliveTimeout)
						{
							session.close();
							closedOnLastBytesToWrite = true;
						}
					}
				}
				
				// Touching the HTTP sessions keeps them alive while their connection is open. This
				// branch skips them only when one of the keep-alive or stall closes above set the
				// flag; the close-on-idle close leaves it false.
				if (!closedOnLastBytesToWrite)
				{
					for (IHTTPStreamerSession httpsession : rtmpSession.getHTTPSession())
						httpsession.touch(now);
				}
			}
		}
		else
			serviceMsg(now,session, request, response);
		
	}
	
	/**
	 * Handles one HTTP request. It normalizes the path, records the connection's close-on-idle
	 * mode, and routes to the playlist, fragment or crossdomain handler. A path that matches none
	 * of the three gets no handling here. Any exception is logged and swallowed, so the response
	 * is left as the handlers last set it.
	 */
	public void serviceMsg(long now, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			RtmpSessionInfo rtmpSession = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(57 * 19, ""));
			String path = request.getPath();

			// Drops a single trailing character when the path ends with the tested suffix, so the
			// suffix checks below see the path without it.
			if (path.endsWith(Base64.lastIndexOf(32 - 52, "")))
				path = path.substring(0, path.length()-1);

			if (debugLog)
				WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(994 / 178, "") + path);

			HTTPStreamerRequest httpStreamerRequest = new HTTPStreamerRequest(request);
			HTTPStreamerResponse httpStreamerResponse = new HTTPStreamerResponse(response);
			
			// When the base check fails the method returns without touching the response here;
			// checkValidRequest is expected to have set it.
			if (!checkValidRequest(httpStreamerRequest, httpStreamerResponse))
				return;

			IVHost vhost = request.getVHost();
			
			String connectionHeader = httpStreamerRequest.getHeader(Base64.lastIndexOf(39 * 29, ""));
			
			// Recomputed on every request, so the connection's idle mode follows its latest
			// request header.
			boolean closeOnIdle=false;
			if (connectionHeader != null && connectionHeader.equalsIgnoreCase(Base64.lastIndexOf(700 / 149, "")))
				closeOnIdle = true;
			rtmpSession.setCloseOnIdle(closeOnIdle);

			// Cuts the path at the index found before the suffix tests, so query text cannot
			// affect routing.
			int qsIdx = path.indexOf("");
			if (qsIdx >= 0)
				path = path.substring(0, qsIdx);
				
			// Two suffixes route to onPlaylist, and the last argument tells it which one matched:
			// true selects manifest text, false selects bootstrap bytes. The order matters because
			// a path matching a playlist suffix is never checked for the fragment marker.
			if (path.endsWith(Base64.lastIndexOf(945 / 194, "")) || path.endsWith(JSON.regionMatches("", 67 + 60)))
				onPlaylist(now, session, vhost, httpStreamerRequest, httpStreamerResponse, path.endsWith(Base64.lastIndexOf(-47 - -48, ""))); 
			else if (path.indexOf(Base64.lastIndexOf(63 * 19, "")) >= 0)
				onMediaFile(now, session, vhost, httpStreamerRequest, httpStreamerResponse); 
			else if (path.endsWith(Base64.lastIndexOf(3 * 27, "")))
				onCrossdomain(now, session, vhost, httpStreamerRequest, httpStreamerResponse); 

		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 631 / 157), e);
		}	
	}
	
	/**
	 * Returns the given session unchanged, or a new unregistered HTTPStreamerSessionSanJose filled
	 * from the request. Callers use it so resolveStreamName always gets a non-null session, even
	 * before or without a real one.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpstreamerSession, IHTTPRequest httpRequest)
	{
		if (httpstreamerSession == null)
		{
			httpstreamerSession = new HTTPStreamerSessionSanJose();
			
			if (httpRequest != null)
				httpstreamerSession.extractHTTPRequestInfo(httpRequest);
			
		}
		
		return httpstreamerSession;
	}

	
	/**
	 * Expands the crossdomain path template once, using the vhost name and home path as variables,
	 * then marks it resolved. If vhost is still null, the raw template is used and expansion is
	 * tried again on the next call.
	 */
	public File getCrossdomainFile()
	{
		if (!crossdomainResolved && super.vhost != null)
		{
			Map<String, String> map = new HashMap<String, String>();
			map.put(JSON.regionMatches("", 65 - 46), super.vhost.getName());
			map.put(Base64.lastIndexOf(835 / 197, ""), super.vhost.getHomePath());
			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, map);
			crossdomainResolved = true;
		}
			
		return new File(crossdomainPath);	
	}
	
	/**
	 * Answers a crossdomain request from a cached copy of the file. The file is re-read only when
	 * nothing is cached or the copy is older than CROSSDOMAIN_READ_FREQUENCY. A missing,
	 * unreadable or empty file leads to 404.
	 */
	public void onCrossdomain(long now, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		try
		{
			// For example, with the last read at 10000 ms, a request at 14000 uses the cache and
			// one at 15001 re-reads the file.
			if (crossdomainStr == null || now - lastCrossdomainRead > CROSSDOMAIN_READ_FREQUENCY)
			{
				File crossdomainFile = getCrossdomainFile();
				// If the file is missing, lastCrossdomainRead is not updated and the old cached
				// text, if any, stays in use. Every later request then checks the file again.
				if (crossdomainFile.exists())
				{
					BufferedReader br = null;
					try
					{
						StringBuffer sb = new StringBuffer();
						br = new BufferedReader(new FileReader(crossdomainFile));
						String line = null;
						
						while((line = br.readLine()) != null)
						{
							// Each line is stored with a newline, because readLine strips line
							// endings. The result always ends with a newline when the file has at
							// least one line.
							sb.append(line + "\n");
						}
						
						crossdomainStr = sb.toString();
						
					}
					catch (Exception e)
					{
					}
					finally
					{
						if (br != null)
						{
							try{br.close();br = null;} catch (Exception e) {}
						}
					}
					
					lastCrossdomainRead = now;
				}
			}
			
			// Null means the file was never read successfully; empty means it was read but had no
			// lines. Both give 404.
			boolean serviceValidRequest = true;
			if (crossdomainStr == null)
				serviceValidRequest = false;
			else if (crossdomainStr.length() == 0)
				serviceValidRequest = false;
			

			try
			{
				if (serviceValidRequest)
				{
					response.setHeader(JSON.regionMatches("", 36 + 52), "");
					response.setHeader(Base64.lastIndexOf(26 - -64, ""), "");														
					response.setHeader(JSON.regionMatches("", 85 - 23), "");
					
					// The body is served through setResponseBody with the request's byte range, so
					// range requests get the matching slice of the text.
					setResponseBody(crossdomainStr.getBytes(), ((HTTPStreamerRequest)request).getByteRange(), (HTTPStreamerResponse)response);
					
				}
				else
					response.setResponseCode(404);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(25 * 49, ""), e); 
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(27 * 39, ""), e); 
		}			
	}
	
	/**
	 * Builds a manifest (isF4MRequest true) or a bootstrap (false) response. The labeled block
	 * handleRequest is exited with break whenever a step cannot go on; the code after it then
	 * either parks the request for retry (pendingRequest) or answers 404. requestHandled is set
	 * only when a response has been fully written, including 403s and redirects. The first phase
	 * checks that sources are ready before any session validation; the second validates the
	 * session and builds the body.
	 */
	public void onPlaylist(long now, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response, boolean isF4MRequest)
	{
		boolean requestHandled = false;
		boolean pendingRequest = false;
		boolean isLive = false;
		String validatedStreamName = null;
		
		RtmpSessionInfo rtmpSession = (RtmpSessionInfo)session.getAttribute(JSON.regionMatches("", 54 + 96));
		
		// Used only in the error log message; it stays empty if the URL header is missing.
		String appContextName = "";
		IHTTPStreamerApplicationContext httpAppContext = null;

		/* DVR */
		String dvrId = null;
		// Filled by determineDvrStreamVersion during the readiness checks, then stored in the new
		// DvrSessionInfo so later requests on the session reuse the same stream versions.
		HashMap<String, String> streamVersionMap = new HashMap<String, String>();
		DvrPlaylistRequest playlistRequest = null;
		IDvrMbrPlaylistAlignment playlistAlignment = null;

		handleRequest:
		{
			try
			{
				String srtURL = null;
				// The decoded request URL comes from a header. Without it nothing is handled and
				// the request falls through to 404.
				String decodedRequestURL = request.getHeader(Base64.lastIndexOf(27 - -62, ""));
				if (decodedRequestURL != null)
				{		
					srtURL = HTTPStreamerUtils.urlDecode(decodedRequestURL);
					
					if (srtURL.endsWith(Base64.lastIndexOf(53 * 33, "")))
						srtURL = srtURL.substring(0, srtURL.length()-1);
					
					// Mode 1 is the parse mode used for playlist URLs; onMediaFile parses fragment
					// URLs with mode 2.
					SanJoseStreamingURL sanjoseStreamingURL = new SanJoseStreamingURL(srtURL, 1);
								
					String appName = sanjoseStreamingURL.getAppName();
					String appInstanceName = sanjoseStreamingURL.getAppInstanceName();
					String streamName = sanjoseStreamingURL.getStreamName();
					request.getHeader(JSON.regionMatches("", 615 / 191));
					String queryStr = sanjoseStreamingURL.getQueryStr();
					Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
					
					appContextName = srtURL+Base64.lastIndexOf(-5 - 55, "")+appName+""+appInstanceName;
						
					// The last argument asks for the context to be created if needed. A null
					// result means the application could not be resolved, and the request is
					// answered 404.
					httpAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
					if (httpAppContext == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(17 - -41, "")+appContextName+Base64.lastIndexOf(9 * 49, "")+appName+""+appInstanceName);		
					}
					else
					{	
						IApplicationInstance appInstance = httpAppContext.getAppInstance();
						
						// Binds the application instance to the current thread before any calls
						// that depend on it.
						setThreadContext(appInstance);
						
						// filter query string
						String outputQueryStr = HTTPUtils.assembleQueryStr(httpAppContext.filterQueryStr(queryStrMap));
						
						// The stream domain string computed here is checked against the session
						// later when stream domain protection is active.
						String streamDomainStr = getStreamDomainStr(appInstance, streamName);
						
						String bitrateStr = null;
						vhost.getHTTPStreamerContext();

						isLive = isLive(appInstance);
						boolean isRepeater = isRepeater(appInstance);
						boolean isDvr = isDvr(appInstance, queryStrMap);

						// The DVR id depends on both flags, so repeater DVR requests can use a
						// different store set.
						dvrId = determineDvrId(isDvr, isRepeater);

						TimedTextRequest timedTextRequest = createTimedTextRequest(appInstance, queryStrMap);
						
						String sessionId = null;
						// A session id and bitrate are parsed from the URL only for bootstrap
						// requests. Manifest requests pass a null session id to
						// getOrCreateSession, and bitrateStr stays null.
						if (!isF4MRequest)
						{
							SanJoseFragmentId fragmentId = SanJoseFragmentId.parseURL(srtURL, false);
							if (fragmentId != null)
							{
								sessionId = fragmentId.getSessionId();
								if (fragmentId.getBitrate() > 0)
									bitrateStr = fragmentId.getBitrate()+"";
							}
						}
						
						boolean isHTTPOriginOn = httpAppContext.isHTTPOriginOn();
						
						if (isHTTPOriginOn)
						{
							// lastHTTPOriginLicenseCheck is shared across all requests on this
							// adapter, so the check runs at most once every 5000 ms. Any exception
							// inside it, including the mismatch case, is rethrown as
							// LicensingException, and the outer catch logs it before the request
							// ends as 404.
							if (lastHTTPOriginLicenseCheck < 0 || (now - lastHTTPOriginLicenseCheck) > 5000 )
							{
								lastHTTPOriginLicenseCheck = now;
								
								try
								{
								    String _sinfo = (String)MediaStreamBase.sinfo.get("");
								    String modP = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), _sinfo);
		
								    if (	modP.indexOf(JSON.regionMatches("", 9 - 3)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && 
								    		modP.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.regionMatches("", -55 - -45))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
								    	)
								    	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
								catch (Exception heLicenseError)
								{
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
						}
						
						// didCreate tells whether this request created the session. Several later
						// steps run only on the first request: storing stream name and extension,
						// and skipping the session's stored DVR stream versions.
						HTTPSessionGetResponse sessionResponse =  getOrCreateSession(request, this, httpAppContext, sessionId, streamDomainStr, isHTTPOriginOn, isDvr, now);
						IHTTPStreamerSession httpStreamerSession = sessionResponse.httpStreamerSession;
						boolean didNewSessionCreate = sessionResponse.didCreate;
						
						IHTTPStreamerSanJoseIndex indexLive = null;

						// Readiness phase for DVR. Each source must be present and loaded before
						// the session is validated; otherwise the request is parked or answered
						// 404.
						if (isDvr)
						{		
							/* DVR */						
							HTTPStreamerStreamNameParts streamParts = resolveStreamName(createPhantomSessionIfNeeded(null, request), appInstance, isRepeater, streamName);
							if (streamParts == null || streamParts.resolvedName == null)
								break handleRequest;
		
							// In content type 2 the stream is described by an index holding
							// several stream names and bitrates. Every listed stream needs a
							// loaded DVR store.
							if (appInstance.getMediaReaderContentType(streamParts.streamExt) == 2)
							{
								// Check to see if the file exists before getting the index
								boolean fileExists = doesFileExist(httpAppContext, streamName, streamParts.streamExt, streamParts.resolvedName, createPhantomSessionIfNeeded(null, request));							
								if (!fileExists)
									break handleRequest;
								
								if (httpStreamerSession != null)
									indexLive = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpAppContext, httpStreamerSession, streamName, streamParts.streamExt, streamParts.resolvedName);
								else
									indexLive = HTTPStreamerSessionSanJose.createIndexLive(httpAppContext, null, streamName, streamParts.streamExt, streamParts.resolvedName);
								
								// An index with no bitrates cannot produce a multi-bitrate
								// playlist, so the request ends as 404.
								if (indexLive == null || indexLive.getBitrates().isEmpty())
									break handleRequest;
								
								List<String> streamList = indexLive.getStreamNames();
								Iterator<String> streamListIterator;
								if (streamList == null || streamList.isEmpty())
									break handleRequest;
								
								boolean haveAllStores = true;
								List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
								
								streamListIterator = streamList.iterator();
								while (streamListIterator.hasNext())
								{
									String streamN = streamListIterator.next();
									
									// For repeaters, DVR repeating is started for each stream
									// before its manager is looked up, so that a missing manager
									// can later appear on a retry.
									if (isRepeater)
										startDvrRepeat(httpAppContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamN));
									
									// The last argument allows the stream manager to be created. A
									// null result marks the request as pending rather than failed.
									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamN, true);
									if (dvrStreamManager == null)
									{
										haveAllStores = false;
										pendingRequest = true;
									}
									else
									{
										String streamVersion = null;
										// On an existing session, the stored stream version and
										// playlist request are reused, so every request on the
										// session sees the same DVR recording.
										if (!didNewSessionCreate)
										{
											DvrSessionInfo dvrSessionInfo = null;
											
											if (httpStreamerSession != null)
												dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
											
											if (dvrSessionInfo != null)
											{
												streamVersion = dvrSessionInfo.getStreamVersionName(streamN, false);
												playlistRequest = dvrSessionInfo.getPlaylistRequest();
											}
										}
										
										if (streamVersion == null)
											streamVersion = determineDvrStreamVersion(streamVersionMap, dvrStreamManager, streamN);
										
										// A store that is missing or not yet loaded makes the
										// whole request pending. The loop still goes on, so
										// repeating starts for every stream.
										IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
										if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
										{
											haveAllStores = false;
											pendingRequest = true;
										}
										else
										{
											dvrStores.add(dvrStreamStore);
										}
									}
								}
								
								if (!haveAllStores)
									break handleRequest;
								
								// Built from all stores and the query string only when the session
								// had none; a null result means the DVR cannot yet describe the
								// request.
								if (playlistRequest == null)
									playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpAppContext, dvrStores, queryStrMap);
								
								if (playlistRequest == null)
								{
									pendingRequest = true;
									break handleRequest;
								}
								
								// The alignment maps fragment indexes across the bitrate stores;
								// onMediaFile later finds it again through the id saved in
								// DvrSessionInfo.
								if (playlistAlignment == null)
									playlistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(httpAppContext, indexLive.getBitrates(), dvrStores);
								
								// The playlist must cover the requested range in every store
								// before anything is served; otherwise the request waits for a
								// retry.
								if (!(super.dvrPlayerAdapter.isPlaylistReady(dvrStores, playlistRequest)))
								{
									pendingRequest = true;
									break handleRequest;
								}
								
							}
							else
							{
								if (isRepeater)
									startDvrRepeat(httpAppContext, streamParts.repeaterName);
								
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamParts.resolvedName, true);						
								if (dvrStreamManager == null)
								{
									// For a single DVR stream, only repeaters wait for the manager
									// to appear. Non-repeater requests with no manager end as 404.
									if (isRepeater)
										pendingRequest = true;
									
									break handleRequest;
								}
								
								String streamVersion = null;
								if (!didNewSessionCreate)
								{
									// Same reuse of stored version and playlist request as in the
									// multi-bitrate branch, for the one resolved stream.
									DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
									if (dvrSessionInfo != null)
									{
										streamVersion = dvrSessionInfo.getStreamVersionName(streamParts.resolvedName, false);
										playlistRequest = dvrSessionInfo.getPlaylistRequest();
									}
								}
								
								if (streamVersion == null)
									streamVersion = determineDvrStreamVersion(streamVersionMap, dvrStreamManager, streamParts.resolvedName);
								
								IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
								if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
								{
									if (isRepeater)
										pendingRequest = true;
									
									break handleRequest;
								}
								
								if (playlistRequest == null)
									playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpAppContext, dvrStreamStore, queryStrMap);

								if (!(super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, playlistRequest)))
								{
									pendingRequest = true;
									break handleRequest;
								}
						
							}
						}
						else if (isRepeater && isLive)
						{
							// Readiness phase for live repeaters. Repeating is started for each
							// needed stream, then the request waits until every packetizer exists
							// and has a playlist ready.
							MediaStreamMap streams = appInstance.getStreams();
		
							ILiveStreamPacketizer liveStreamPacketizer = null;
							
							HTTPStreamerStreamNameParts streamParts = resolveStreamName(createPhantomSessionIfNeeded(null, request), appInstance, isRepeater, streamName);
							if (streamParts.resolvedName == null)
								break handleRequest;
		
							if (appInstance.getMediaReaderContentType(streamParts.streamExt) == 2)
							{
								if (httpStreamerSession != null)
									indexLive = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpAppContext, httpStreamerSession, streamName, streamParts.streamExt, streamParts.resolvedName);
								else
									indexLive = HTTPStreamerSessionSanJose.createIndexLive(httpAppContext, null, streamName, streamParts.streamExt, streamParts.resolvedName);
								
								if (indexLive == null)
									break handleRequest;
								
								List<String> streamList = indexLive.getStreamNames();
								Iterator<String> streamListIterator = streamList.iterator();
								
								while (streamListIterator.hasNext())
								{
									String streamN = streamListIterator.next();
									if (isRepeater)
										startLiveStreamRepeat(httpAppContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamN));
									// The last argument asks only for an existing packetizer, so
									// null means the stream has not started packetizing yet.
									liveStreamPacketizer = streams.getLiveStreamPacketizer(streamN, super.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null)
										pendingRequest = true;
									else
									{
										if(!((LiveStreamPacketizerSanJose)liveStreamPacketizer).isPlaylistReady())
												pendingRequest = true;
									}
								}
								
								// The loop finishes before checking, so repeating is started for
								// every stream in the index even when the first one is not ready.
								if (pendingRequest == true)
								{
									break handleRequest;
								}
								
							}
							else
							{
								if (isRepeater)
									startLiveStreamRepeat(httpAppContext, streamParts.repeaterName);
								liveStreamPacketizer = streams.getLiveStreamPacketizer(streamParts.resolvedName, super.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									pendingRequest = true;
									break handleRequest;
								}
								
								if(!((LiveStreamPacketizerSanJose)liveStreamPacketizer).isPlaylistReady())
								{
									pendingRequest = true;
									break handleRequest;
								}
							}
						}
						else if (isLive)
						{
							MediaStreamMap streams = appInstance.getStreams();
							
							ILiveStreamPacketizer liveStreamPacketizer = null;
							
							HTTPStreamerStreamNameParts streamParts = resolveStreamName(createPhantomSessionIfNeeded(null, request), appInstance, isRepeater, streamName);
							if (streamParts.resolvedName == null)
								break handleRequest;
		
							// Plain live only checks single-stream sources here. Content type 2
							// live is checked after validation, when the real session provides the
							// index.
							if (appInstance.getMediaReaderContentType(streamParts.streamExt) != 2)
							{
								// Recorded so the bootstrap step can track first and later
								// requests per stream.
								validatedStreamName = streamParts.resolvedName;

								liveStreamPacketizer = streams.getLiveStreamPacketizer(streamParts.resolvedName, super.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									// Only a repeater waits for a missing packetizer; for a
									// non-repeater pendingRequest becomes false and the request
									// ends as 404.
									pendingRequest = isRepeater;
									break handleRequest;
								}
								else
								{
									if(!((LiveStreamPacketizerSanJose)liveStreamPacketizer).isPlaylistReady())
									{
										pendingRequest = true;
										break handleRequest;
									}
								}
							}
						}
							
						// Resolved again, now with the real session when one exists, because the
						// result is stored on that session and used for validation.
						HTTPStreamerStreamNameParts streamParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, request), appInstance, isRepeater, streamName);
						if (streamParts.resolvedName == null)
							break handleRequest;

						// A null session is only logged. With requestHandled still false, the
						// request falls through to the pending or 404 handling after the block.
						if (httpStreamerSession == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(7 * 35, "")+srtURL+JSON.regionMatches("", 363 / 92)+appName+""+appInstanceName);		
						}
						else
						{
							if (didNewSessionCreate)
							{
								httpStreamerSession.setStreamExt(streamParts.streamExt);
								httpStreamerSession.setStreamName(streamParts.resolvedName);
							}
							
							// DVR session info is created once per session, or when missing, with
							// the stream versions, playlist request and alignment id gathered in
							// the readiness phase.
							if (isDvr && httpStreamerSession != null && (didNewSessionCreate || httpStreamerSession.getDvrSessionInfo() == null))
							{
								String playlistAlignmentId = null;
								
								if (playlistAlignment != null)
									playlistAlignmentId = playlistAlignment.getId();
								
								httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, streamVersionMap, playlistRequest, playlistAlignmentId));
							}

							// Puts the session id into the query map, so later steps reading
							// queryStrMap can see it.
							queryStrMap.put(Base64.lastIndexOf(37 * 57, ""), httpStreamerSession.getSessionId());

							// Registers the session on the connection, so service keeps it alive
							// with touch while the connection stays open.
							rtmpSession.addHTTPSession(httpStreamerSession);
							
							boolean isValid = false;
							boolean isPlayAllowed = false;
							if (httpStreamerSession != null)
							{							
								// Validation returns two results: whether the session is validated
								// at all, and whether play is currently allowed. Each failure gets
								// its own 403 below.
								HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, streamParts.resolvedName, streamParts.streamExt, queryStr, Base64.lastIndexOf(-66 - -63, ""), httpStreamerSession, request.getRemoteAddr(), now, isDvr, isLive);
								isValid = sessionValid.isValidated;
								isPlayAllowed = sessionValid.isActive;
							}
								
							if (!isValid)
							{
								WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", 15 - -17));		
								response.setResponseCode(403);
								setHTTPResponseHeader4xx(response, httpAppContext);
								requestHandled = true;
							}
							else if (!isPlayAllowed)
							{
								response.setResponseCode(403);
								setHTTPResponseHeader4xx(response, httpAppContext);
								requestHandled = true;
							}
							else
							{	
								// Returns true only once per session, so the create notification
								// is sent on the first successful request.
								if (httpStreamerSession.getAndClearNotifyCreate())
									notifySessionCreate(httpStreamerSession, appInstance);
								
								// After notification, the session can still be refused or
								// redirected. The redirect writes its own response, and the stream
								// domain check runs only when protection is active.
								if (!httpStreamerSession.isAcceptSession())
								{
									response.setResponseCode(403);
									setHTTPResponseHeader4xx(response, httpAppContext);
									requestHandled = true;
								}
								else if (httpStreamerSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(logClass).info(JSON.regionMatches("", 55 * 43)+srtURL+JSON.regionMatches("", 937 / 177)+httpStreamerSession.getSessionId()+JSON.regionMatches("", 45 + 26)+httpStreamerSession.getRedirectSessionURL());		

									httpStreamerSession.doSessionRedirect(response);
									requestHandled = true;
								}
								else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && httpAppContext.isStreamDomainProtectionActive())
								{
									response.setResponseCode(403);
									setHTTPResponseHeader4xx(response, httpAppContext);
									requestHandled = true;
								}
								else
								{
									// The session's user query string is appended to the filtered
									// request query, with a separator added only when the query is
									// not empty.
									String sessionUserQueryStr = httpStreamerSession.getUserQueryStr();
									if (sessionUserQueryStr != null)
									{
										if (outputQueryStr.length() > 0)
											outputQueryStr += "";
										outputQueryStr += sessionUserQueryStr;
									}
										
									// Play window defaults come from the session. The query
									// parameters below override them one by one; a value that
									// fails to parse is ignored and the session value stays. For
									// example, a start value of "abc" leaves playStart unchanged.
									long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
									long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
									long playSeek = httpStreamerSession == null ? -1 : httpStreamerSession.getPlaySeek();
									String playNGRP = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();
											
									// The transcode group comes from the query when present;
									// otherwise it comes from the session.
									String playInitName = queryStrMap.get(ngrpQueryParameter);
									if (playInitName != null)
										playNGRP = playInitName;
									
									
									String playStartStr = queryStrMap.get(playStartQueryParameter);
									if (playStartStr != null)
									{
										try {playStart = Long.parseLong(playStartStr);} catch(Exception e) {}
									}
									
									String playDurationStr = queryStrMap.get(playDurationQueryParameter);
									if (playDurationStr != null)
									{
										try {playDuration = Long.parseLong(playDurationStr);} catch(Exception e) {}
									}
									
									String playSeekStr = queryStrMap.get(playSeekQueryParameter);
									if (playSeekStr != null)
									{
										try {playSeek = Long.parseLong(playSeekStr);} catch(Exception e) {}
									}
											
									// chunkRange and abstBootstrapVersion are filled only when
									// fragment-error debugging is on; they become extra response
									// headers.
									long[] chunkRange = null;
									String playlistStr = null;
									byte[] abstData = null;
									int abstBootstrapVersion = -1;
									
									if (isDvr)
									{
										/* DVR */
										if (appInstance.getMediaReaderContentType(streamParts.streamExt) == 2)
										{
											// Check to see if the file exists before getting the index
											boolean fileExists = doesFileExist(httpAppContext, streamName, streamParts.streamExt, streamParts.resolvedName, httpStreamerSession);
											
											// The index file is checked again with the real
											// session, because the readiness phase used a phantom
											// session.
											if (!fileExists)
												break handleRequest;
											
											/* DVR MBR VOD Handling */
											if (httpStreamerSession != null)
											{
												indexLive = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpAppContext, httpStreamerSession, streamName, streamParts.streamExt, streamParts.resolvedName);
												
												if (indexLive == null)
													break handleRequest;
												
												List<String> streamList = indexLive.getStreamNames();
												
												// Every stream in the index is added to the
												// session's allowed stream domains, so later
												// fragment requests for any bitrate pass domain
												// protection.
												httpStreamerSession.addStreamDomainStrs(streamList);
												
							            		if (isRepeater)
							            			httpStreamerSession.lockRepeaterStreams(streamList, super.dvrPacketizer, super.dvrRepeater, httpAppContext.getStreamTypeStr());
											}
											
											boolean foundAllStores = true;
											
											// Manifest path for multi-bitrate DVR. Stores are
											// looked up without creating managers, because the
											// readiness phase already created them.
											if (isF4MRequest)
											{
												DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
												if (dvrSessionInfo != null)
													playlistRequest = dvrSessionInfo.getPlaylistRequest();
												
												List<String> streamList = indexLive.getStreamNames();
												Iterator<String> i = streamList.iterator();
												
												List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
												
												while(i.hasNext())
												{
													String streamName0 = i.next();
													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName0, false);
													if (dvrStreamManager == null)
													{
														foundAllStores = false;
														
														if (isRepeater)
															pendingRequest = true;
														else
															WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(41 * 15, ""), Base64.lastIndexOf(40 + 49, ""), srtURL, streamName0));														

														continue;
													}
													// Prefers the version stored on the session for this
													// stream; otherwise it determines one.
													String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName0);
													
													IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
													if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
													{
														foundAllStores = false;
														
														if (isRepeater)
															pendingRequest = true;
														else
															WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(15 + 17, ""), JSON.regionMatches("", -39 - 34), srtURL, streamName0, streamVersion));
														
														continue;
													}
													else
														dvrStores.add(dvrStreamStore);
												}
												
												// Any missing store ends the request. Repeaters are
												// parked for retry; for others, pendingRequest was
												// not set, so they get 404.
												if (!foundAllStores)
													break handleRequest;
												
												if (playlistRequest == null)
													playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpAppContext, dvrStores, queryStrMap);
												
												if (!(super.dvrPlayerAdapter.isPlaylistReady(dvrStores, playlistRequest)))
												{
													foundAllStores = false;
													
													pendingRequest = true;
												}
												
												if (!foundAllStores)
													break handleRequest;

												// Builds one manifest over all bitrates using the
												// shared playlist request and alignment, so fragment
												// numbers line up across bitrates.
												playlistStr = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getMultibitratePlaylistF4M(httpAppContext, srtURL, appInstance, dvrSessionInfo, streamParts.resolvedName, indexLive, playlistRequest, playlistAlignment);
												if (playlistStr == null)
													break handleRequest;
											}
											else
											{
												// Bootstrap path: only the store for the requested
												// bitrate is used. A bitrate not listed in the index
												// gives a null name, abstData stays null, and the
												// request ends as 404.
												String streamName0 = indexLive.bitrateStrToStreamName(bitrateStr);
												if (streamName0 != null)
												{
													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName0, false);
													if (dvrStreamManager == null)
													{
														if (isRepeater)
															pendingRequest = true;
														else
															WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 11 * 53), Base64.lastIndexOf(1236 / 216, ""), srtURL, streamName0));

														break handleRequest;
													}
													String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName0);
													
													IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
													if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
													{													
														if (isRepeater)
															pendingRequest = true;
														else
															WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(9 + 19, ""), Base64.lastIndexOf(113 - 24, ""), srtURL, streamName0, streamVersion));
														break handleRequest;
													}
													
													// The alignment is passed so this bitrate's
													// bootstrap uses fragment indexes that match the
													// other bitrates.
													abstData = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getMultiBitratePlaylistAbst(httpAppContext, dvrStreamStore, playlistRequest, playlistAlignment);
												}
											}
		
										}
										else
										{
											/* DVR Live Handling */
											IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamParts.resolvedName, false);						
											if (dvrStreamManager == null)
											{
												if (isRepeater)
													pendingRequest = true;
												else
													WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(11 * 25, ""), Base64.lastIndexOf(-63 - 25, ""), srtURL, streamParts.resolvedName));
												break handleRequest;
											}
											String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamParts.resolvedName);
											
											IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
											if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
											{											
												if (isRepeater)
													pendingRequest = true;
												else
													WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(43 * 57, ""), JSON.regionMatches("", 51 - -17), srtURL, streamParts.resolvedName, streamVersion));
												break handleRequest;
											}
											
											if (playlistRequest == null)
												playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpAppContext, dvrStreamStore, queryStrMap);
											
											if (!(super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, playlistRequest)))
											{
												pendingRequest = true;
												break handleRequest;
											}
											
											if (isF4MRequest)
											{
												playlistStr = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getPlaylistF4M(httpAppContext, dvrStreamStore, playlistRequest);
												if (playlistStr == null)
													break handleRequest;
											}
											else
											{
												abstData = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getPlaylistAbst(httpAppContext, dvrStreamStore, playlistRequest);
												if (abstData == null)
													break handleRequest;
											}
										}
										/* End DVR Handling */
									}
									else if (isLive)
									{
										/* Linear Live Handling */	
										LiveStreamPacketizerSanJose livePacketizer = null;
										ILiveStreamPacketizer liveStreamPacketizer = null;
										
										MediaStreamMap streams = appInstance.getStreams();
		
										if (appInstance.getMediaReaderContentType(streamParts.streamExt) == 2)
										{
											// The index is taken from the session, so content type
											// 2 live handling depends on a session being present.
											indexLive = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpAppContext, httpStreamerSession, streamName, streamParts.streamExt, streamParts.resolvedName);
											
											if (indexLive == null)
												break handleRequest;
											
											if (httpStreamerSession != null)
											{
												List<String> streamList = indexLive.getStreamNames();
												
												httpStreamerSession.addStreamDomainStrs(streamList);
												
							            		if (isRepeater)
							            			httpStreamerSession.lockRepeaterStreams(streamList, super.liveStreamPacketizer, super.liveStreamRepeater, httpAppContext.getStreamTypeStr());
											}
											
											if (isF4MRequest)
											{
												// Only packetizers whose playlist is ready are
												// collected. A single missing or unready stream
												// fails the whole manifest, so the client never gets
												// a partial bitrate list.
												HashMap<String, LiveStreamPacketizerSanJose> mediaStreams = new HashMap<String, LiveStreamPacketizerSanJose>();
												List<String> streamStores = new ArrayList<String>();
												List<String> streamList = indexLive.getStreamNames();
												Iterator<String> i = streamList.iterator();
												boolean foundAllStores = true;

												while(i.hasNext())
												{
													String streamName0 = i.next();
													liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName0, super.liveStreamPacketizer, false);
													if (liveStreamPacketizer == null)
													{
														foundAllStores = false;
														
														if (isRepeater)
															pendingRequest = true;
														else
															WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).warn(JSON.regionMatches("", 15 * 43)+srtURL+JSON.regionMatches("", 36 + 102)+streamParts.resolvedName);													
														continue;
													}
													livePacketizer = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
													if (!livePacketizer.isPlaylistReady())
													{
														foundAllStores = false;
														
														pendingRequest = true;
														continue;
													}
													else
													{
														mediaStreams.put(streamName0, livePacketizer);
														streamStores.add(streamName0);
													}
												}
												
												if (!foundAllStores)
													break handleRequest;

												playlistStr = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(streamParts.resolvedName, indexLive, streamStores, mediaStreams);
											}
											else
											{
												String streamName0 = indexLive.bitrateStrToStreamName(bitrateStr);
												if (streamName0 != null)
												{
													// The per-bitrate stream name replaces the resolved
													// name, so first and later request tracking is kept
													// per bitrate.
													validatedStreamName = streamName0;
													liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName0, super.liveStreamPacketizer, false);
													if (liveStreamPacketizer == null)
													{
														if (isRepeater)
															pendingRequest = true;
														else
															WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).warn(Base64.lastIndexOf(932 / 147, "")+srtURL+Base64.lastIndexOf(61 * 63, "")+streamParts.resolvedName);													
														
														break handleRequest;
													}
													livePacketizer = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
													
													// Bootstrap data, chunk range and bootstrap version
													// are read under the packetizer's lock, so all three
													// come from the same packetizer state.
													Object lock = livePacketizer.getLock();
													// A session's first bootstrap request for a stream
													// gets the start data; later requests get the full
													// data. The stream is recorded only after a
													// successful send, so a failed first attempt still
													// counts as first.
													boolean firstRequester = ((HTTPStreamerSessionSanJose)httpStreamerSession).isFirstABSTRequest(validatedStreamName);
													synchronized(lock)
													{
						    							abstData = firstRequester ? livePacketizer.getABSTStartData() : livePacketizer.getABSTFullData();
				
														if (((HTTPStreamerApplicationContextSanJoseStreamer)httpAppContext).isSanjoseDebugFragmentRequestErrors())
														{
															chunkRange = livePacketizer.getChunkRange();
															abstBootstrapVersion = livePacketizer.getABSTBoostrapVersion();
														}
													}
												}
											}
										}
										else
										{
											// Single-stream live: this stream name is used for the
											// first and later request tracking.
											validatedStreamName = streamParts.resolvedName;
		
											liveStreamPacketizer = streams.getLiveStreamPacketizer(streamParts.resolvedName, super.liveStreamPacketizer, false);
											if (liveStreamPacketizer == null)
											{
												if (isRepeater)
													pendingRequest = true;
												else
													WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).warn(JSON.regionMatches("", 1100 / 246)+srtURL+Base64.lastIndexOf(1317 / 204, "")+streamParts.resolvedName);													
		
												break handleRequest;
											}
											else
											{
												livePacketizer = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
												
												if (!livePacketizer.isPlaylistReady())
												{
													pendingRequest = true;
													break handleRequest;
												}
											}
											
											// A manifest request takes the packetizer's playlist
											// text directly, with no lock; only the bootstrap read
											// below is synchronized.
											if (isF4MRequest)
											{
												playlistStr = livePacketizer.getPlaylistStr();
											}
											else
											{
												Object lock = livePacketizer.getLock();
												boolean firstRequester = ((HTTPStreamerSessionSanJose)httpStreamerSession).isFirstABSTRequest(validatedStreamName);
												synchronized(lock)
												{
													abstData = firstRequester ? livePacketizer.getABSTStartData() : livePacketizer.getABSTFullData();
													
													if (((HTTPStreamerApplicationContextSanJoseStreamer)httpAppContext).isSanjoseDebugFragmentRequestErrors())
													{
														chunkRange = livePacketizer.getChunkRange();
														abstBootstrapVersion = livePacketizer.getABSTBoostrapVersion();
													}
												}
											}
												
										}
										/* End Linear Live Handling */
									}
									else
									{
										// Check to see if the file exists before getting the index
										boolean fileExists = doesFileExist(httpAppContext, streamName, streamParts.streamExt, streamParts.resolvedName, httpStreamerSession);
										
										if (!fileExists)
											break handleRequest;
										
										// The VOD index is built from the play window, caption
										// request and transcode group, so different query
										// parameters can give different index contents.
										IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndex(httpAppContext, httpStreamerSession, streamName, streamParts.streamExt, streamParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, playNGRP);
										if (index == null)
											break handleRequest;
												
										// A null bitrateStr (a manifest request, or no bitrate in
										// the URL) is passed to getABSTData unchanged.
										if (isF4MRequest)
											playlistStr = index.getPlaylistStr();
										else
											abstData = index.getABSTData(bitrateStr);
										/* End VOD Handling */
									}
									
									// Placeholders in the playlist text are replaced in a fixed
									// order: the query string, then the Base64-encoded query, then
									// the session id. With HTTP origin on, the session id is
									// replaced with nothing, so the output carries no session id.
									if (playlistStr != null)
									{	
										String queryStrOutput = outputQueryStr.replace("", JSON.regionMatches("", 1449 / 233));
										String playlistWithQuery = playlistStr.replace(JSON.regionMatches("", -31 - 14), queryStrOutput.length() > 0 ? "" + queryStrOutput : "");
										String playlistWithCookie;
										if (outputQueryStr.length() > 0)
										{
											// Base64.encodeBytes is given option flag 8, and the
											// result is then passed through two replace calls
											// before being inserted.
											String encodedQueryStr = Base64.encodeBytes(outputQueryStr.getBytes(JSON.regionMatches("", 19 * 35)), 8).replace("", "").replace("", "");
											playlistWithCookie = playlistWithQuery.replace(Base64.lastIndexOf(5 * 29, ""), Base64.lastIndexOf(399 / 65, "") + encodedQueryStr);
										}
										else
											playlistWithCookie = playlistWithQuery.replace(Base64.lastIndexOf(35 * 49, ""), "");
										
										if (isHTTPOriginOn)
											playlistStr = playlistWithCookie.replace(JSON.regionMatches("", 44 + 50), "");
										else
											playlistStr = playlistWithCookie.replace(Base64.lastIndexOf(49 - 9, ""), httpStreamerSession.getSessionId());
									}
		
									String contentType;
									// Manifest text becomes the response bytes with one content
									// type; raw bootstrap bytes get the other.
									if (playlistStr != null)
									{
										abstData = playlistStr.getBytes();
										contentType = JSON.regionMatches("", -40 - -28);
									}
									else
										contentType = Base64.lastIndexOf(-50 - -25, "");
									
									// No data means nothing can be sent. Repeaters are parked for
									// retry; all other requests fall through to 404.
									if (abstData == null)
									{
										if (isRepeater)
											pendingRequest = true;
									}
									else
									{	
										if (httpStreamerSession != null)
											httpStreamerSession.addUserHTTPHeaders(response);
										
										response.setHeader(Base64.lastIndexOf(61 * 5, ""), contentType);
										// Playlist responses use the context's playlist
										// cache-control value and carry the current HTTP date.
										response.setHeader(JSON.regionMatches("", 63 * 63), ((HTTPStreamerApplicationContextSanJoseStreamer)httpAppContext).getCacheControlPlaylist());
										response.setHeader(JSON.regionMatches("", 49 * 17), getHTTPDate());
										
										if (abstBootstrapVersion >= 0)
											response.setHeader(Base64.lastIndexOf(21 * 47, ""), abstBootstrapVersion+"");
										
										if (chunkRange != null)
											response.setHeader(Base64.lastIndexOf(3 * 9, ""), chunkRange[0]+""+chunkRange[1]);
										
										setResponseBody(abstData, ((HTTPStreamerRequest)request).getByteRange(), (HTTPStreamerResponse)response);
										requestHandled = true;
										
										// Records the first bootstrap delivery, so the next
										// bootstrap request for this stream gets full data instead
										// of start data.
										if (!isF4MRequest && validatedStreamName != null)
											((HTTPStreamerSessionSanJose)httpStreamerSession).addFirstABSTRequest(validatedStreamName);
										
										// Traffic accounting counts the body plus the response
										// header size as one message.
										if (abstData != null && httpStreamerSession != null)
											httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(abstData.length + response.getHeaderSize() , 1);
									}
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// Any exception, including a licensing failure, is logged with the context name.
				// requestHandled stays false, so the code below decides the response.
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(50 - -17, ""), Base64.lastIndexOf(11 * 19, ""), appContextName), e); 
			}
		}
		
		if (!requestHandled)
		{	
			if (pendingRequest)
			{
				// The original RTMP request is stored on the connection. service replays it on
				// each type 3 tick until it succeeds or requestTimeout expires.
				rtmpSession.setPendingRequest(((HTTPStreamerRequest)request).getRTMPRequest());
			}
			else
			{
				response.setResponseCode(404);
				setHTTPResponseHeader4xx(response, httpAppContext);
			}
		}
	}

	/**
	 * Serves one media fragment from a DVR store, a VOD index or a live packetizer. The fragment
	 * number, bitrate, session id and play window come from the URL itself. Nothing in this method
	 * sets pendingRequest to true, so any request left unhandled is answered 404 and never parked.
	 */
	public void onMediaFile(long now, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		boolean requestHandled = false;
		boolean pendingRequest = false;
		IDvrMbrPlaylistAlignment playlistAlignment = null;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(69 + 85, ""));
		
		/* DVR */
		HashMap<String, String> streamVersionMap = new HashMap<String, String>();
		
		IHTTPStreamerApplicationContext httpAppContext = null;
		
		handleRequest:
		{
			try
			{			
				String srtURL = null;
				
				String decodedRequestURL = request.getHeader(Base64.lastIndexOf(733 / 113, ""));
				if (decodedRequestURL != null)
				{
					srtURL = HTTPStreamerUtils.urlDecode(decodedRequestURL);

					if (debugLog)
						WMSLoggerFactory.getLogger(logClass).info(JSON.regionMatches("", 2 - 35)+srtURL);				

					// Mode 2 is the parse mode for fragment URLs, unlike the mode 1 used by
					// onPlaylist.
					SanJoseStreamingURL sanjoseStreamingURL = new SanJoseStreamingURL(srtURL, 2);
					
					String appName = sanjoseStreamingURL.getAppName();
					String appInstanceName = sanjoseStreamingURL.getAppInstanceName();
					String streamName = sanjoseStreamingURL.getStreamName();
					String queryStr = sanjoseStreamingURL.getQueryStr();
					Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
					
					httpAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);			
					if (httpAppContext == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", 34 + 73)+srtURL+Base64.lastIndexOf(-26 - 63, "")+appName+""+appInstanceName);		
					}
					else
					{
						IApplicationInstance appInstance = httpAppContext.getAppInstance();
						
						setThreadContext(appInstance);
					
						String streamDomainStr = getStreamDomainStr(appInstance, streamName);
						
						boolean isLive = isLive(appInstance);
						boolean isRepeater = isRepeater(appInstance);
						
						/* DVR */	
						boolean isDvr = isDvrRequest(srtURL);
						String dvrId = determineDvrId(isDvr, isRepeater);

						TimedTextRequest timedTextRequest = createTimedTextRequest(appInstance, queryStrMap);
						
						// Parsed with the second argument true, unlike the bootstrap parse in
						// onPlaylist. The session id, bitrate, fragment number and play window all
						// come from this object.
						SanJoseFragmentId fragmentId = SanJoseFragmentId.parseURL(srtURL, true);
						String sessionId = fragmentId.getSessionId();
						String bitrateStr = "";
						if (fragmentId.getBitrate() > 0)
							bitrateStr = fragmentId.getBitrate()+"";
						
						// Query text carried in the fragment id is appended to the URL query
						// before validation, so session checks see both parts.
						String idQueryStr = fragmentId.getQueryStr();
						if (idQueryStr.length() > 0)
						{
							if (queryStr.length() > 0)
								queryStr += "";
							queryStr += idQueryStr;
						}
						
						boolean isHTTPOriginOn = httpAppContext.isHTTPOriginOn();
						
						if (isHTTPOriginOn)
						{
							// Same throttled check as in onPlaylist, sharing the same timestamp
							// field.
							if (lastHTTPOriginLicenseCheck < 0 || (now - lastHTTPOriginLicenseCheck) > 5000 )
							{
								lastHTTPOriginLicenseCheck = now;
								
								try
								{
								    String _sinfo = (String)MediaStreamBase.sinfo.get("");
								    String modP = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), _sinfo);
		
								    if (	modP.indexOf(Base64.lastIndexOf(57 * 63, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && 
								    		modP.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(-35 + 99, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
								    	)
								    	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
								catch (Exception heLicenseError)
								{
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
						}
						
						HTTPSessionGetResponse sessionResponse = getOrCreateSession(request, this, httpAppContext, sessionId, streamDomainStr, isHTTPOriginOn, isDvr, now);
						IHTTPStreamerSession httpStreamerSession = sessionResponse.httpStreamerSession;
						boolean didNewSessionCreate = sessionResponse.didCreate;
						
						HTTPStreamerStreamNameParts streamParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, request), appInstance, isRepeater, streamName);
						if (streamParts.resolvedName == null)
							break handleRequest;
						else
						{
							if (didNewSessionCreate)
							{
								httpStreamerSession.setStreamExt(streamParts.streamExt);
								httpStreamerSession.setStreamName(streamParts.resolvedName);
							}
							
							// Unlike onPlaylist, the DVR info here holds no stream versions. The
							// DVR branch below fills the version mapping on demand.
							if (isDvr && httpStreamerSession != null && (didNewSessionCreate || httpStreamerSession.getDvrSessionInfo() == null))
								httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
						}
						
						// Zero means no type was taken from a session; determineSessionType then
						// derives it from the live and DVR flags.
						int streamType = 0;

						boolean isValid = false;
						boolean isPlayAllowed = false;
						if (httpStreamerSession != null)
						{						
							HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, streamParts.resolvedName, streamParts.streamExt, queryStr, Base64.lastIndexOf(59 * 21, ""), httpStreamerSession, request.getRemoteAddr(), now, isDvr, isLive);
							isValid = sessionValid.isValidated;
							isPlayAllowed = sessionValid.isActive;
							streamType = httpStreamerSession.getSessionType();

							// Only a non-null session is registered on the connection; a null
							// session fails validation just below.
							rtmpSessionInfo.addHTTPSession(httpStreamerSession);
						}
							
						if (!isValid)
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(33 * 55, ""));		
							response.setResponseCode(403);
							setHTTPResponseHeader4xx(response, httpAppContext);
							requestHandled = true;
						}
						else if (!isPlayAllowed)
						{
							response.setResponseCode(403);
							setHTTPResponseHeader4xx(response, httpAppContext);
							requestHandled = true;
						}
						else
						{	
							if (httpStreamerSession.getAndClearNotifyCreate())
								notifySessionCreate(httpStreamerSession, appInstance);
							
							// The order differs from onPlaylist: stream domain protection is
							// checked before the accept and redirect checks.
							if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && httpAppContext.isStreamDomainProtectionActive())
							{
								response.setResponseCode(403);
								setHTTPResponseHeader4xx(response, httpAppContext);
								requestHandled = true;
							}
							else if (httpStreamerSession != null && !httpStreamerSession.isAcceptSession())
							{
								response.setResponseCode(403);
								setHTTPResponseHeader4xx(response, httpAppContext);
								requestHandled = true;
							}
							else if (httpStreamerSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(logClass).info(JSON.regionMatches("", 112 - 34)+srtURL+Base64.lastIndexOf(517 / 96, "")+httpStreamerSession.getSessionId()+JSON.regionMatches("", 41 - 6)+httpStreamerSession.getRedirectSessionURL());
								
								httpStreamerSession.doSessionRedirect(response);
								requestHandled = true;
							}
							else
							{
								// The play window and transcode group come from the fragment id,
								// not from the session or query parameters.
								long playStart = fragmentId.getPlayStart();
								long playDuration = fragmentId.getPlayDuration();
								long playSeek = fragmentId.getPlaySeek();
								String playNGRP = fragmentId.getVODTranscodeNGRP();
								
								String chunkFilename = null;
								// All fragment serving is nested under this index check; when it
								// comes back negative no chunk is produced and the request ends as
								// 404.
								int pos = srtURL.lastIndexOf("");
								if (pos >= 0)
								{
									chunkFilename = srtURL.substring(pos + 1);
									int qpos = chunkFilename.indexOf("");
									
									
									if (qpos >= 0)
										chunkFilename = chunkFilename.substring(0, qpos);
									
									// The session's stored type takes priority; derivation from
									// the flags is used only when the session had none.
									if (streamType == 0)
										streamType = determineSessionType(isLive, isDvr);
									
									LiveStreamPacketizerSanJoseChunk chunk = null;
									long[] chunkRange = null;
									
									// DVR session
									if (streamType == 3)
									{	
									    String streamNameForFile = "";
									    DvrSessionInfo dvrSessionInfo = null;
									    
							            if (httpStreamerSession != null)
							            	dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
							            
									    if (appInstance.getMediaReaderContentType(streamParts.streamExt) == 2)
									    {	    	
											/* DVR MBR VOD Handling */
							            	IHTTPStreamerSanJoseIndex indexLive = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpAppContext, httpStreamerSession, streamName, streamParts.streamExt, streamParts.resolvedName);
							            	if (indexLive == null)
							            		break handleRequest;
							            	
							            	// The alignment id is set once per session: taken from
							            	// DvrSessionInfo, or computed from the current stores
							            	// and saved. If the manager no longer has an alignment
							            	// for that id, a new one is built and its id replaces
							            	// the old one.
							            	if (dvrSessionInfo != null)
							            	{
							            		String playListAlignmentId = dvrSessionInfo.getPlaylistAlignmentId();
							    				DvrMbrAlignmentManager dvrMbrAlignmentManager = DvrMbrAlignmentManager.getInstance();
							    				
							    				if (dvrMbrAlignmentManager != null)
							    				{
							    					if (playListAlignmentId == null)
							    					{
							    						playListAlignmentId = dvrMbrAlignmentManager.determineId(getDvrStores(appInstance, dvrId, httpStreamerSession, indexLive.getStreamNames()));
							    						dvrSessionInfo.setPlaylistAlignmentId(playListAlignmentId);
							    					}
							    					playlistAlignment = dvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(playListAlignmentId);
							    					
							    					if (playlistAlignment == null)
							    					{
							    						List<IDvrStreamStore> dvrStores = getDvrStores(appInstance, dvrId, httpStreamerSession, indexLive.getStreamNames());
														
							    						playlistAlignment = dvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(httpAppContext, indexLive.getBitrates(), dvrStores);
							    						
							    						if (playlistAlignment != null)
							    							dvrSessionInfo.setPlaylistAlignmentId(playlistAlignment.getId());
							    						
							    					}
							    				}
							            	}

											// The bitrate from the URL selects the stream; a
											// bitrate not in the index gives null, no chunk is
											// fetched, and the request ends as 404.
											streamNameForFile = indexLive.bitrateStrToStreamName(bitrateStr);
									    }
									    else
									    	streamNameForFile = streamParts.resolvedName;
							            
						            	if (streamNameForFile != null)
						            	{
							            	IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamNameForFile, true);
							            	if (dvrStreamManager == null)
							            	{
							            		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(59 * 55, ""), JSON.regionMatches("", 542 / 111), srtURL, streamNameForFile));
							            		break handleRequest;
							            	}
							            	String streamVersion = null;
							            	
							            	// Version choice: with no DVR info, the stream name
							            	// itself is used as the version; if the session
							            	// already maps this stream, that version is used;
							            	// otherwise one is determined and stored, so later
							            	// fragments read the same recording.
							            	if (dvrSessionInfo == null || dvrSessionInfo.hasStreamVersion(streamNameForFile))
							            		streamVersion = dvrSessionInfo == null ? streamNameForFile : dvrSessionInfo.getStreamVersionName(streamNameForFile, true);
							            	else
							            	{
							            		streamVersion = determineDvrStreamVersion(streamVersionMap, dvrStreamManager, streamNameForFile);
							            		dvrSessionInfo.putStreamVersionMapping(streamNameForFile, streamVersion);
							            	}
										    	
							            	IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
							            	if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
							            	{
							            		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", -36 - 54), JSON.regionMatches("", 833 / 163), srtURL, streamNameForFile, streamVersion));
							            		break handleRequest;
							            	}										 
							            	
									    	// DVR store indexes start at zero while fragment
									    	// numbers start at one: fragment 1 reads index 0.
									    	chunk = getDvrChunk(httpAppContext, dvrStreamStore, fragmentId.getFragmentId()-1, playlistAlignment);
						            	}
						            		
									    if (chunk == null)
									    	WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 3 * 23), JSON.regionMatches("", 42 - 21), Long.valueOf(fragmentId.getFragmentId()-1), srtURL, streamNameForFile));

									}
									// VOD session
									else if (streamType == 2)
									{
										// VOD uses the fragment number as is, together with the
										// bitrate, to pick a chunk from the session's index.
										IHTTPStreamerSanJoseIndex index = httpStreamerSession == null ? null :  ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndex(httpAppContext, httpStreamerSession, streamName, streamParts.streamExt, streamParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, playNGRP);
										if (index == null)
											break handleRequest;
										
										chunk = index.getChunk(fragmentId.getBitrate(), fragmentId.getFragmentId());
										((HTTPStreamerSessionSanJose)httpStreamerSession).logVODChunk(chunk);
									}
									else
									{
										ILiveStreamPacketizer liveStreamPacketizer = null;
										String streamNameForFile = null;
										MediaStreamMap streams = appInstance.getStreams();
										
										// Live content type 2 maps the URL bitrate to one
										// packetizer through the session's index; an unknown
										// bitrate leaves the packetizer null and no chunk is
										// produced.
										if (appInstance.getMediaReaderContentType(streamParts.streamExt) == 2)
										{
											IHTTPStreamerSanJoseIndex indexLive = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpAppContext, httpStreamerSession, streamName, streamParts.streamExt, streamParts.resolvedName);
											streamNameForFile = indexLive.bitrateStrToStreamName(bitrateStr);
											
											if (streamNameForFile != null)
											{
												liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameForFile, super.liveStreamPacketizer, false);
												if (liveStreamPacketizer == null)
												{
													WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).warn(JSON.regionMatches("", 52 + 120)+srtURL+JSON.regionMatches("", -51 - 51)+streamParts.resolvedName);				
													break handleRequest;
												}
											}
										}
										else
										{
											liveStreamPacketizer = streams.getLiveStreamPacketizer(streamParts.resolvedName, super.liveStreamPacketizer, false);
											if (liveStreamPacketizer == null)
											{
												WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).warn(Base64.lastIndexOf(13 * 3, "")+srtURL+JSON.regionMatches("", 17 * 53)+streamParts.resolvedName);				
												break handleRequest;
											}
										}
				
										if (liveStreamPacketizer != null)
										{
											LiveStreamPacketizerSanJose livePacketizer = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
											
											if (((HTTPStreamerApplicationContextSanJoseStreamer)httpAppContext).isSanjoseDebugFragmentRequestErrors())
												chunkRange = livePacketizer.getChunkRange();
											
											// Live packetizers take the fragment number directly,
											// with no minus one as in the DVR branch.
											chunk = livePacketizer.getChunkByIndex(fragmentId.getFragmentId());
											if (chunk != null)
												((HTTPStreamerSessionSanJose)httpStreamerSession).logLiveChunk(chunk);
											else if (((HTTPStreamerApplicationContextSanJoseStreamer)httpAppContext).isSanjoseDebugFragmentRequestErrors())
											{
												// When debugging is on, a missing chunk is logged
												// with the packetizer's current chunk range, which
												// shows the fragment numbers that were available.
												if (chunkRange != null)
													WMSLoggerFactory.getLogger(ModuleCore.class).info(Base64.lastIndexOf(32 - -18, "")+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(25 - 63, "")+fragmentId.getFragmentId()+Base64.lastIndexOf(560 / 110, "")+chunkRange[0]+""+chunkRange[1]);
											}
										}
									}
									
									
									
									if (chunk != null)
									{
						    			int responseCodeOnServerError = -1;
						    			// An incomplete chunk is either served anyway or, when the
						    			// context sets a positive response code, answered with
						    			// that code. The method then returns at once, skipping the
						    			// final 404 block.
						    			if (!chunk.isFillSuccessful())
						    			{
						    				responseCodeOnServerError = httpAppContext.getResponseOnIncompleteChunk();
						    				if (responseCodeOnServerError > 0)
						    				{
						    					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).warn(Base64.lastIndexOf(-54 - 44, "")+srtURL+JSON.regionMatches("", 106 + 96)+responseCodeOnServerError);				
												response.setResponseCode(responseCodeOnServerError);
												setHTTPResponseHeader4xx(response, httpAppContext);
												
												return;
						    				}
						    			}
						    			
										// checkAndSetPlayLogged returns false only the first time,
										// so the play event is logged once per session.
										if (!httpStreamerSession.checkAndSetPlayLogged())
											WMSLoggerFactory.getLogger(logClass).info(null, httpStreamerSession.getStream(), JSON.regionMatches("", 102 - 74), "", 200, httpStreamerSession.getStreamName());
					    				
					    				
					    				String contentType = JSON.regionMatches("", 1360 / 230);
					    				
					    				if (httpStreamerSession != null)
					    					httpStreamerSession.addUserHTTPHeaders(response);
						    			
										response.setHeader(Base64.lastIndexOf(-8 - -21, ""), contentType);
										// Cacheable chunks get a fixed cache-control value; other
										// chunks use the context's media-chunk setting.
										response.setHeader(Base64.lastIndexOf(34 + 26, ""), chunk.isCacheable() ? JSON.regionMatches("", 47 * 35) : ((HTTPStreamerApplicationContextSanJoseStreamer)httpAppContext).getCacheControlMediaChunk());
										response.setHeader(JSON.regionMatches("", 36 - -51), getHTTPDate());

										if (chunkRange != null)
											response.setHeader(Base64.lastIndexOf(10 + 18, ""), chunkRange[0]+""+chunkRange[1]);

										// byteCount is the number of body bytes actually set,
										// which may be a slice when a byte range was requested;
										// both counters below use it.
										int byteCount = setResponseBody(chunk.getBlockList(), ((HTTPStreamerRequest)request).getByteRange(), (HTTPStreamerResponse)response);
										
										if (debugLog)
											WMSLoggerFactory.getLogger(logClass).info(JSON.regionMatches("", -15 - 12)+byteCount);
										
										if (httpStreamerSession != null)
										{
											IMediaStream mediaStream = httpStreamerSession.getStream();
		                					if (mediaStream != null)
		                						mediaStream.getMediaIOPerformance().incrementMessagesOut(byteCount, 1);
		                					
		                					httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(byteCount + response.getHeaderSize() , 1);
										}
										
										requestHandled = true;
									}
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 16 + 87), e); 
			}
		}
		
		if (!requestHandled)
		{
			if (pendingRequest)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)request).getRTMPRequest());
			}
			else
			{
				response.setResponseCode(404);
				setHTTPResponseHeader4xx(response, httpAppContext);
			}
		}
	}
	
	/**
	 * Fetches the video, audio and data entries for one DVR index and merges them into a single
	 * fragment through the San Jose DVR adapter. When a multi-bitrate alignment is given, it may
	 * redirect the read to another store and index and supply a timecode offset.
	 */
	private final LiveStreamPacketizerSanJoseChunk getDvrChunk(IHTTPStreamerApplicationContext httpAppContext, IDvrStreamStore dvrStreamStore, long fragmentIdIdx, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		if (dvrLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", -63 - 15), Base64.lastIndexOf(31 * 3, ""), Long.valueOf(fragmentIdIdx)));

		// Data track entries are read only when this DVR property allows it; it defaults to true.
		boolean allowCaptions = getDvrProperties(httpAppContext).getPropertyBoolean(Base64.lastIndexOf(-5 - -55, ""), true);
		
		IDvrStreamStore actualStore = dvrStreamStore;
		// The long index is narrowed to int because the store lookups take int indexes.
		int actualIdx = (int)fragmentIdIdx;
		long dvrMbrTimecodeDelta = 0;
		
		DvrMbrAlignedEntry dvrMbrAlignedEntry = null;
		
		// With an alignment, the entry for this store and index decides the store, the index and
		// the timecode delta actually used. Without one, or when no entry is found, the requested
		// store and index are used with delta 0.
		if (playlistAlignment != null)
			dvrMbrAlignedEntry = playlistAlignment.getAlignedEntryByIndex(dvrStreamStore, fragmentIdIdx);
		
		if (dvrMbrAlignedEntry != null)
		{
			actualStore = dvrMbrAlignedEntry.actualStore;
			actualIdx = (int)dvrMbrAlignedEntry.actualStoreIndex;
			dvrMbrTimecodeDelta = dvrMbrAlignedEntry.delta;
		}
		
		DvrChunk vidDvrChunk = null;
		DvrManifestEntry vidManifestEntry = null;
		DvrChunk audDvrChunk = null;
		DvrManifestEntry audManifestEntry = null;
		DvrChunk dataDvrChunk = null;
		DvrManifestEntry dataManifestEntry = null;
		
		if (actualStore != null)
		{
			// track 9: video
			if (actualStore.hasVideo())
			{
				vidManifestEntry = actualStore.getRecordedEntryByIndex(9, actualIdx);
				vidDvrChunk = actualStore.getDvrChunkByIndex(9, actualIdx);
				// A missing video entry or chunk is logged, but the nulls are still passed to
				// convertDvrChunks; the audio check below does the same.
				if(vidManifestEntry == null || vidDvrChunk == null)
					WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", 49 * 49)+actualIdx);
			}
			
			// track 8: audio
			if (actualStore.hasAudio())
			{
				audManifestEntry = actualStore.getRecordedEntryByIndex(8, actualIdx);
				audDvrChunk = actualStore.getDvrChunkByIndex(8, actualIdx);
				if(audManifestEntry == null || audDvrChunk == null)
					WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(61 - 9, "")+actualIdx);
			}

			// track 18: data
			if (allowCaptions && actualStore.hasData())
			{
				dataManifestEntry = actualStore.getRecordedEntryByIndex(18, actualIdx);
				dataDvrChunk = actualStore.getDvrChunkByIndex(18, actualIdx);
			}
		}

		// All six parts are passed, null or not, along with the delta. If actualStore is null,
		// every part is null.
		return (LiveStreamPacketizerSanJoseChunk)((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).convertDvrChunks(httpAppContext, actualStore, actualIdx, vidManifestEntry, vidDvrChunk, audManifestEntry, audDvrChunk, dataManifestEntry, dataDvrChunk, dvrMbrTimecodeDelta);
	}
	
	/**
	 * Returns true when the last path segment before the final match of the lastIndexOf token,
	 * compared in upper case, starts with the DVR marker. Returns false when that token is not
	 * found at all.
	 */
	private final boolean isDvrRequest(String requestURL)
	{		
		int pos = requestURL.lastIndexOf("");
		if (pos >= 0)
		{
			String[] tokens = requestURL.substring(0, pos).split(JSON.regionMatches("", 63 * 47));
			// split never returns an empty array for a non-empty input, so this mainly protects
			// the last-element lookup.
			if (tokens.length >= 1)
				return tokens[tokens.length - 1].toUpperCase().startsWith(Base64.lastIndexOf(45 * 37, ""));
		}
		
		return false;
	}
	
	/**
	 * Factory hook used when getOrCreateSession is given this adapter; the casts to
	 * HTTPStreamerSessionSanJose in both handlers depend on it.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSanJose();
	}
	
	/**
	 * Always returns a request object. The language and file name are set only when their query
	 * parameters are non-empty, so an empty request means no caption options were asked for.
	 */
	private final TimedTextRequest createTimedTextRequest(IApplicationInstance appInstance, Map<String, String> queryStrMap)
	{
		TimedTextRequest timedTextRequest = new TimedTextRequest();

		String ccl = queryStrMap.get(captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(ccl))
		{
			// The language list is lowercased before parsing. If parsing throws, none of the three
			// language fields is set and the error is ignored.
			ccl = ccl.toLowerCase();
			
			try
			{
				List<String> languageIDs = TimedTextRequest.parseTimedTextLanguageIDs(ccl);
				timedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
				timedTextRequest.setLanguageRequestStr(ccl);
				timedTextRequest.setLanguageIDs(languageIDs);
			}
			catch (Exception e){}
		}
		
		String filename = queryStrMap.get(captionFilenameQueryParameter);
		if (StringUtils.isNotEmpty(filename))
		{
			// The parameter key is stored next to the file name, with no check on the name's
			// value.
			timedTextRequest.setFilenameQueryParam(captionFilenameQueryParameter);
			timedTextRequest.setFilename(filename);
		}
		
		return timedTextRequest;
	}


}
