/*
 * Serves Smooth Streaming over HTTP for live, DVR and VOD content, plus a client access policy
 * file and a minimal publish endpoint. `service` receives every message on the connection;
 * messages of type 3 take a housekeeping path that replays a parked request or closes idle and
 * stalled connections, and all others go through `serviceMsg`, which picks a handler from the end
 * of the path. The manifest, media-fragment and data-fragment handlers follow one pattern: decode
 * the URL, find the application context, run a rate-limited licensing check, get or create an HTTP
 * session, validate it, then build the response. When content is not ready, a handler parks the
 * request on the connection's `RtmpSessionInfo` so the next housekeeping message replays it;
 * otherwise an unanswered request gets a 404. `init` loads the timeouts, query parameter names and
 * DVR player adapter that the handlers read.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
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
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.SmoothStreamerFileFragmentList;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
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
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Extends the shared HTTP streamer base and reads several of its fields: properties, vhost,
 * liveStreamPacketizer, dvrPlayerAdapter and lastHTTPOriginLicenseCheck. It is also the session
 * factory that the handlers pass to getOrCreateSession, so sessions created there are
 * HTTPStreamerSessionSmoothStreamer instances. The handlers cast sessions to that type for
 * livePlaylist and index access.
 */
public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Logger key for every WMSLoggerFactory call in this class.
	 */
	private static final Class<HTTPStreamerAdapterSmoothStreamer> selfClass = HTTPStreamerAdapterSmoothStreamer.class;

	/**
	 * Static, so it is shared by all adapter instances. When true, request paths, manifest bodies
	 * and fragment sizes are printed straight to standard output. This is separate from the
	 * logger-based debugLog.
	 */
	public static boolean doDebug = false;
	
	/**
	 * Worked out in init from three property sources in turn, each read taking the current value
	 * as its default. It is forced true when the class logger has debug enabled. When true,
	 * canHandle results and fragment write lengths are logged.
	 */
	protected boolean debugLog = false;

	/**
	 * Minimum age, in milliseconds, of the cached policy text before onClientAccessPolicy checks
	 * the file again.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;
	
	/**
	 * Debug bookkeeping for one client session id. The fragment handlers add one DebugRequest per
	 * fragment they start and remove it once the fragment is sent, so dumpDebugRequests shows
	 * fragments still outstanding.
	 */
	class DebugSession
	{
		/**
		 * Keyed by the fragment start timecode rendered as a string, the same key that is used
		 * when the entry is removed after a successful send.
		 */
		Map<String, DebugRequest> requests = new HashMap<String, DebugRequest>();
		String sessionId = null;
		
	}
	
	/**
	 * One tracked fragment. It holds the type and start timecode taken from the parsed
	 * SmoothStreamerFragmentId.
	 */
	class DebugRequest
	{
		int fragmentType = 0;
		String startTimecode = null;
	}
	
	/**
	 * Background dumper. It calls dumpDebugRequests on owner once per second in an endless loop.
	 * Every exception is printed and the loop carries on, so an interrupt during the sleep does
	 * not end the thread.
	 */
	class DebugThread extends Thread
	{
		/**
		 * The adapter whose debugSessions are dumped. It must be assigned before the thread
		 * starts, because run dereferences it on every pass.
		 */
		HTTPStreamerAdapterSmoothStreamer owner;
		@Override
		public void run()
		{
			System.out.println(JSON.regionMatches("", 23 * 21));
			while(true)
			{
				try
				{
					owner.dumpDebugRequests();
					// One-second gap between dumps. The sleep sits inside the same try as the
					// dump, so an interrupt is caught, printed, and the loop continues.
					Thread.sleep(1000);
				}
				catch (Exception e)
				{
					// Any failure, such as an interrupt or an error while dumping, is reported on
					// standard output, and the while loop goes on to the next pass.
					System.out.println(JSON.regionMatches("", -62 - 11)+e.toString());
				}
			}
		}
	}
	
	/**
	 * Default location of the policy file. It may contain environment-style variables, which
	 * getClientAccessPolicyFile expands once the vhost is known. init can replace it from adapter
	 * properties before that happens.
	 */
	protected String clientAccessPolicyPath = JSON.regionMatches("", 115 + 17);
	/**
	 * Set once the path has been expanded, so expansion is not repeated and the already expanded
	 * path is not expanded a second time.
	 */
	protected boolean clientAccessPolicyResolved = false;
	/**
	 * Time of the last read attempt on an existing policy file, in milliseconds. The value -1
	 * means no read has been made yet. The cache check relies on clientAccessPolicyStr being null
	 * until the first read succeeds.
	 */
	protected long lastClientAccessPolicyRead = -1;
	/**
	 * Cached policy file content, with every line ended by a newline. A null or empty value makes
	 * onClientAccessPolicy answer 404.
	 */
	protected String clientAccessPolicyStr = null;
	
	/**
	 * Maximum age, in milliseconds, of a parked request, measured from its create time. service
	 * answers 404 and drops a replayed request that is still pending past this age.
	 */
	protected int requestTimeout = 12000;
	
	/**
	 * Idle time, in milliseconds, after which service closes a connection whose last request asked
	 * to close on idle. It applies only when nothing is queued for writing.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle time, in milliseconds, after which service closes a persistent connection with nothing
	 * queued. It is also how long a non-empty write queue may stay the same size before the
	 * connection is treated as stalled and closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Debug fragment tracking. While this is null, the handlers skip all tracking and the
	 * constructor does not start debugThread. Every read and write of the map is synchronized on
	 * the map itself.
	 */
	private Map<String, DebugSession> debugSessions = null;
	
	private DebugThread debugThread = null;

	
	/**
	 * Names of the query parameters for play start, duration and seek. onManifest reads them from
	 * the request query and writes them into the generated manifest. onISMVData reads them again
	 * from the fragment query. init can override each name from adapter properties.
	 */
	protected String playStartQueryParameter = Base64.lastIndexOf(451 / 129, "");
	protected String playDurationQueryParameter = Base64.lastIndexOf(994 / 212, "");
	protected String playSeekQueryParameter = Base64.lastIndexOf(11 - 1, "");

	/**
	 * Name of the query parameter that overrides the session's VOD transcode NGRP value. The value
	 * is read in both manifest and fragment requests and is written into manifests the same way as
	 * the play parameters.
	 */
	protected String ngrpQueryParameter = JSON.regionMatches("", 21 * 55);

	
	/**
	 * Runs the base constructor and starts debugThread only when debugSessions has been set up.
	 * Otherwise no background work begins here.
	 */
	public HTTPStreamerAdapterSmoothStreamer()
	{
		super();
		
		if(debugSessions!=null)
		{
			debugThread.start();
		}		
	}
	
	/**
	 * Must run before requests are handled. It sets the DVR player adapter and replaces
	 * configurable fields with property values, keeping the current field value whenever a
	 * property is absent.
	 */
	@Override
	public void init()
	{
		// The base init comes first because properties and vhost, which are read below, belong to
		// the base.
		super.init();
		
		setSessionProtocol(0);
		// The manifest and fragment handlers cast dvrPlayerAdapter to
		// DvrPlayerAdapterSmoothStreaming to call the Smooth Streaming specific playlist and
		// fragment methods, so the adapter must stay of this type.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();
		
		clientAccessPolicyPath = super.properties.getPropertyStr(JSON.regionMatches("", 1049 / 185), clientAccessPolicyPath);
		
		// Timeouts are read as integers from adapter properties. With no property set, the
		// defaults stay in place: 12000 for requests, 500 for time to live and 5000 for
		// keep-alive.
		requestTimeout = getProperties().getPropertyInt(Base64.lastIndexOf(9 * 55, ""), requestTimeout);
		
		tcpTimeToLive = getProperties().getPropertyInt(Base64.lastIndexOf(552 / 167, ""), tcpTimeToLive);	
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.lastIndexOf(44 - 43, ""), tcpKeepAliveTimeout);	
		
		// The query parameter names can be renamed per adapter. The same names are used both to
		// parse incoming queries and to fill in the manifest templates, so a client following the
		// manifest URLs sends back the parameter names it was given.
		playStartQueryParameter  = getProperties().getPropertyStr(JSON.regionMatches("", 9 * 47), playStartQueryParameter);
		playDurationQueryParameter  = getProperties().getPropertyStr(JSON.regionMatches("", 1137 / 189), playDurationQueryParameter);
		playSeekQueryParameter  = getProperties().getPropertyStr(JSON.regionMatches("", 740 / 131), playSeekQueryParameter);
		
		ngrpQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf(10 + 116, ""), ngrpQueryParameter);
		
		// determine debug level
		debugLog = getProperties().getPropertyBoolean(Base64.lastIndexOf(-33 + 45, ""), debugLog);
		// Both vhost-level properties are read after the adapter property, and each read uses the
		// current value as its default. The last property present therefore decides debugLog.
		debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.regionMatches("", -59 - -20), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.regionMatches("", 21 * 5), debugLog);
		// Debug logging on the class logger forces debugLog on, whatever the properties say.
		if (WMSLoggerFactory.getLogger(selfClass).isDebugEnabled())
			debugLog = true;
	}
	
	
	/**
	 * Cuts the path at the marker position if the marker is present, so anything after it does not
	 * affect matching. It then leaves the decision to the base implementation and, when debugLog
	 * is set, logs the path and the result.
	 */
	@Override
	public boolean canHandle(String path)
	{
		int opt = path.indexOf("");
		if (opt>=0)
			path = path.substring(0,opt);

		boolean res = super.canHandle(path);
		
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(selfClass).info(JSON.regionMatches("", 15 * 55)+path+Base64.lastIndexOf(1309 / 214, "")+res);
		}
		return res;
	}

	
	/**
	 * Builds one text block listing every outstanding debug request, one line per session id and
	 * request key with the fragment type, and prints it when the buffer is non-empty. Sessions
	 * whose map entry is null are skipped.
	 */
	public void dumpDebugRequests()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.lastIndexOf(23 * 23, ""));
		// The handlers add and remove entries while holding this same lock. Iterating inside it
		// keeps the key sets from changing during the walk.
		synchronized(debugSessions)
		{
			for(String sessionId:debugSessions.keySet())
			{
				DebugSession debugSession = debugSessions.get(sessionId);
				if (debugSession==null)
					continue;
				
				for(String requestId:debugSession.requests.keySet())
				{
					DebugRequest debugRequest = debugSession.requests.get(requestId);
					sb.append(Base64.lastIndexOf(28 + 78, "")+sessionId+""+requestId+""+debugRequest.fragmentType+"\n");
				}
			}
		}
		
		if (sb.length()>0)
			System.out.println(sb.toString());
		
	}
	
	/**
	 * Entry point for each message on a connection. Type 3 messages do housekeeping and return;
	 * every other message is handled by serviceMsg at once. The housekeeping path either replays a
	 * parked request or checks idle and stall timers and touches the connection's HTTP sessions.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void service(final IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		
		// A single timestamp is taken per call and passed down, so every timeout comparison and
		// session touch in this call uses the same clock value.
		long now = System.currentTimeMillis();
		
		if (request.getType()==3)
		{
			// The connection-level RtmpSessionInfo carries the pending-request slot, the
			// close-on-idle flag, the write-backlog tracking values and the set of HTTP sessions
			// seen on this connection.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.regionMatches("", -11 - 4));
			
			// Getting clears the slot before the replay. If the handler still cannot answer, it
			// parks the request again, and that is what isPendingRequest shows below.
			Object obj = sessionInfo.getAndClearPendingRequest();
			if (obj != null)		// this is a pending request, and we're back to process it
			{
				RtmpRequestMessage reqMsg = (RtmpRequestMessage)obj;

				serviceMsg(now, session, reqMsg, response);
				
				// The request was parked again during the replay. It is given up only when its age
				// exceeds requestTimeout. For example, created at 1000 and replayed at 13500 with
				// a timeout of 12000 gives an age of 12500, so the slot is cleared and a 404 is
				// set.
				if (sessionInfo.isPendingRequest())
				{
					if (now-reqMsg.getCreateTime()>requestTimeout)
					{
						WMSLoggerFactory.getLogger(selfClass).warn(JSON.regionMatches("", 99 + 121)+requestTimeout);
						sessionInfo.getAndClearPendingRequest();
						response.setResponseCode(404);
					}
				}
			}
			else
			{
				// Time since the last read or write on the socket, compared below with
				// tcpTimeToLive or tcpKeepAliveTimeout.
				long idleTime = now - session.getLastIoTime();
				long bytesToWriteBytes =  session.getScheduledWriteBytes();
				// client either killed connection, or is idle, or graceful close
				boolean didClose = false;
				// Nothing queued: the backlog tracker is reset to -1, and the connection is closed
				// once it has been idle past the threshold for its mode. For example, a
				// close-on-idle connection idle for 600 ms with tcpTimeToLive at 500 is closed.
				if (bytesToWriteBytes<=0)
				{
					sessionInfo.setLastBytesToWriteBytes(-1);
					if (sessionInfo.isCloseOnIdle())
					{
						// This branch leaves didClose false, so the HTTP sessions below are still
						// touched after the close.
						if (idleTime>=tcpTimeToLive)
			        	{
							session.close();
			        	}
						
					}
					else
					{
						if (idleTime>=tcpKeepAliveTimeout)
						{
							session.close();
							didClose = true;
						}
					}
				}
				else
				{
					// Bytes are queued: the connection counts as stalled when the queued count has
					// not changed since it was last recorded. For example, 4096 bytes recorded at
					// t=0 and still 4096 at t=5001 with a keep-alive of 5000 gives 5001 > 5000, so
					// the connection is closed.
					long lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteBytesTimecode = sessionInfo.getLastBytesToWriteTimecode();
					
					if (lastBytesToWriteBytes!=-1 && lastBytesToWriteBytes==bytesToWriteBytes)	
					{
						long idleTime1 = now - lastBytesToWriteBytesTimecode;
						if (idleTime1>tcpKeepAliveTimeout)
						{
							session.close();
							didClose = true;
						}
					}
					else
					{
						// The backlog size changed, or this is the first sample after the reset.
						// The new size and time are recorded, which restarts the stall timer.
						sessionInfo.setLastBytesToWriteBytes(bytesToWriteBytes);
						sessionInfo.setLastBytesToWriteTimecode(now);
					}
				}

				// Touching keeps every HTTP session seen on this connection alive for as long as
				// the connection stays open.
				if (!didClose)
				{
					// getHTTPSession returns a raw collection, so a double cast through the raw
					// Set gives it the element type. This is why the method suppresses unchecked
					// and rawtypes warnings.
					Set<IHTTPStreamerSession> set = (Set<IHTTPStreamerSession>)(Set)sessionInfo.getHTTPSession();
					for(IHTTPStreamerSession httpSession: set)
					{
						httpSession.touch(now);
					}
				}
			}
			return;
		}
		
		serviceMsg(now, session, request, response);
	}
	
	/**
	 * Wraps the raw message in HTTP request and response views and sends it to a handler chosen
	 * from the end of the path. Chunked uploads skip the wrapping and validation and go straight
	 * to onPublishChunked. Any exception is logged, and the response is left as far as it was
	 * built.
	 */
	public void serviceMsg(long now, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.regionMatches("", 21 * 47));
			
			// A chunked message may be a later body chunk without headers, which is why it is
			// handled on the raw message instead of through HTTPStreamerRequest.
			if (request.isChunkedMsg())
			{
				onPublishChunked(now, session, request.getVHost(), request, response);
			}
			else
			{
				String path = request.getPath();

				if (debugLog)
					WMSLoggerFactory.getLogger(selfClass).debug(JSON.regionMatches("", 68 + 91)+path);

				int opt = path.indexOf("");
				if (opt>=0)
					path = path.substring(0,opt);

				HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
				HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);

				// The base validation decides first. When it fails, no handler runs and the
				// response is left however checkValidRequest set it.
				if (checkValidRequest(httpRequest, httpResponse))
				{
					IVHost vhost = request.getVHost();

					// The close-on-idle flag is rewritten on every request from the
					// Connection-style header. A missing header or a non-matching value clears it,
					// and service then uses the keep-alive timeout instead of the time to live.
					String connectionType = httpRequest.getHeader(JSON.regionMatches("", 76 + 33));
					boolean closeOnIdle = false;
					if (connectionType!=null)
					{
						if (connectionType.equalsIgnoreCase(Base64.lastIndexOf(22 - -33, "")))
							closeOnIdle = true;
					}
					sessionInfo.setCloseOnIdle(closeOnIdle);

					// The first matching suffix wins, in this order: manifest, two media fragment
					// forms, data fragment, access policy, publish. A path that matches none of
					// them leaves the response untouched.
					if (path.endsWith(JSON.regionMatches("", 125 - 113)))
					{
						onManifest(now, session, vhost, httpRequest, httpResponse);
					}
					else if (path.endsWith(JSON.regionMatches("", 271 / 55)) || path.endsWith(JSON.regionMatches("", 12 + 101)))
					{
						onISMVData(now, session, vhost, httpRequest, httpResponse);
					}
					else if (path.endsWith(JSON.regionMatches("", 61 * 15)))
					{
						onISMDData(now, session, vhost, httpRequest, httpResponse);
					}
					else if (path.endsWith(Base64.lastIndexOf(1585 / 233, "")))
					{
						onClientAccessPolicy(now, session, vhost, httpRequest, httpResponse);
					}
					else if (path.endsWith(JSON.regionMatches("", -19 - 21)) || path.indexOf(Base64.lastIndexOf(-52 - -34, ""))>=0)
					{
						onPublish(now, session, vhost, httpRequest, httpResponse);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(JSON.regionMatches("", 89 - 24), e);
		}
		return;
	}
	
	
	/**
	 * Expands variables in the configured path on the first call made once the base vhost is set,
	 * using the vhost name and home path as extra values. Later calls reuse the expanded path.
	 * Calls made while vhost is still null return a File for the unexpanded path, and expansion is
	 * tried again next time.
	 */
	public File getClientAccessPolicyFile()
	{
		if (!clientAccessPolicyResolved && super.vhost != null)
		{
			Map<String, String> extraMap = new HashMap<String, String>();
			extraMap.put(Base64.lastIndexOf(63 + 67, ""), super.vhost.getName());
			extraMap.put(Base64.lastIndexOf(817 / 224, ""), super.vhost.getHomePath());
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, extraMap);
			clientAccessPolicyResolved = true;
		}

		return new File(clientAccessPolicyPath);
	}
	
	/**
	 * Serves the policy file from a cache that is refreshed at most once per
	 * CLIENTACCESSPOLICY_READ_FREQUENCY. An existing non-empty cache is served with fixed headers
	 * and byte-range support. With no content, the answer is 404.
	 */
	public void onClientAccessPolicy(long now, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		try
		{
			
			// The file is read again when nothing is cached yet or the last read attempt is more
			// than 5000 ms old. For example, a read at 10000 and a request at 14000 gives 4000, so
			// the cached text is used; a request at 15001 triggers a new read.
			if (clientAccessPolicyStr==null || ((now-lastClientAccessPolicyRead)>CLIENTACCESSPOLICY_READ_FREQUENCY))
			{
				File cap = getClientAccessPolicyFile();
				
				// A missing file leaves both the cache and the timestamp unchanged, so the
				// previously cached text, if any, goes on being served and the existence check
				// repeats on every later request.
				if (cap.exists())
				{
					BufferedReader br = null;
					try
					{	
						StringBuffer sb = new StringBuffer();
						br = new BufferedReader(new FileReader(cap));
						String line = null;
						while((line = br.readLine())!=null)
							sb.append(line+"\n");
						
						// The cache is replaced only when the whole file has been read. A read
						// failure is swallowed and keeps the old text, but the timestamp below is
						// still updated, so the next attempt waits another 5000 ms.
						clientAccessPolicyStr = sb.toString();
					}
					catch(Exception e)
					{
						
					}
					finally
					{
						if (br != null)
						{
							try
							{
								br.close();
							}
							catch(Exception e1){}
						}
					}
					
					// The timestamp is set only when the file exists, whether or not the read
					// succeeded.
					lastClientAccessPolicyRead = now;
				}
				
			}
			
			boolean haveAccessPolicy = true;
			
			if (clientAccessPolicyStr == null)
				haveAccessPolicy = false;
			else
			if (clientAccessPolicyStr.length() == 0)
				haveAccessPolicy = false;
			try
			{

				if (haveAccessPolicy)
				{
					httpResponse.setHeader(JSON.regionMatches("", 653 / 95), "");
					httpResponse.setHeader(JSON.regionMatches("", 128 / 31), "");
					httpResponse.setHeader(Base64.lastIndexOf(57 * 13, ""), "");

					// The body goes through setResponseBody with the request's byte range, so a
					// ranged request gets only the requested slice of the policy text.
					setResponseBody(clientAccessPolicyStr.getBytes(), ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
					
				}
				else
					httpResponse.setResponseCode(404);
			}
			catch (Exception e2)
			{
				WMSLoggerFactory.getLogger(selfClass).error(JSON.regionMatches("", 87 - 78),e2);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(JSON.regionMatches("", 23 * 9), e);
		}
		
	}
	
	/**
	 * Returns the given session, or, when it is null, a new HTTPStreamerSessionSmoothStreamer that
	 * is not registered anywhere. The new session is filled from the request when there is one.
	 * This lets resolveStreamName always receive a session, even before a real one exists.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest)
	{
		IHTTPStreamerSession result = httpSession;
		if (result == null)
		{
			result = new HTTPStreamerSessionSmoothStreamer();
			if (httpRequest!=null)
				result.extractHTTPRequestInfo(httpRequest);
		}
		return result;
	}
	
	
	/**
	 * Builds and returns the client manifest. It first confirms the content can be served: DVR
	 * stores loaded and playlist ready, or live packetizers present with enough buffered duration,
	 * for one stream or for each entry of a multi-bitrate playlist file. It then validates the
	 * session, builds the manifest text for the DVR, live or VOD case, fills in placeholders and
	 * writes it. Content that is not ready parks the request for replay; other failures end in 404
	 * or 403.
	 */
	@SuppressWarnings("unchecked")
	public void onManifest(long now, IoSession session, IVHost vhost, IHTTPRequest _httpRequest, IHTTPResponse _httpResponse)
	{
		// These two flags decide what happens after the labeled block. A handled request is left
		// as is. An unhandled request with wasPending set is parked on the connection for replay.
		// Anything else gets a 404.
		boolean wasRequestHandled = false;
		boolean wasPending = false;
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(37 * 55, ""));

		IHTTPStreamerApplicationContext httpAppCtx = null;

		// Each break process jumps straight to the outcome logic at the end, skipping the rest of
		// the manifest work.
		process:
		try
		{
			// The path is read from a request header and URL-decoded before parsing. A missing
			// header skips everything and ends in a 404.
			String path = _httpRequest.getHeader(Base64.lastIndexOf(57 * 47, ""));
			if (path!=null)
			{
				path = HTTPStreamerUtils.urlDecode(path);

				if (doDebug)
					System.out.println(Base64.lastIndexOf(96 - 87, "")+path);

				SmoothStreamingURL urlP = new SmoothStreamingURL(path, true);

				String appName = urlP.getAppName();
				String appInstName = urlP.getAppInstanceName();
				String streamName = urlP.getStreamName();
				String queryStr = urlP.getQueryStr();
				Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);
				
				// A null context means no matching application or instance for this adapter. The
				// path is logged and the request falls through to 404.
				httpAppCtx = getHTTPStreamerAppContext(vhost, appName, appInstName, getAdapterName(), true);

				if (httpAppCtx == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.lastIndexOf(19 * 3, "")+path+JSON.regionMatches("", 43 * 17)+appName+""+appInstName);
				}
				else
				{
					// This is null when the context is not the Smooth Streaming subtype. The live
					// branch then falls back to a 20000 ms minimum playlist duration.
					HTTPStreamerApplicationContextSmoothStreamer httpSmStrmAppCtx = (httpAppCtx instanceof HTTPStreamerApplicationContextSmoothStreamer) ? (HTTPStreamerApplicationContextSmoothStreamer)httpAppCtx : null;

					IApplicationInstance appInstance = httpAppCtx.getAppInstance();
					// Sets the application instance as the thread context before any stream, DVR
					// or session work.
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, streamName);

					boolean isLiveStream = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					// DVR mode depends on the request query as well as the application, so the
					// same application can serve both DVR and non-DVR manifests.
					boolean isDvr = isDvr(appInstance, queryMap);

					// Collects the DVR store version chosen for each stream while checking
					// readiness. The map is later stored in the session's DvrSessionInfo, so
					// fragment requests use the same versions.
					HashMap<String, String> versions = new HashMap<>();
					DvrPlaylistRequest playlistRequest = null;
					IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;
					
					String dvrId = determineDvrId(isDvr, isRepeater);
					
					// Manifest requests pass no session id to getOrCreateSession. The fragment
					// handlers pass the id parsed from the fragment URL.
					String sessionId = null;

					// HTTP origin mode turns on the periodic licensing check below and, at the
					// end, blanks the session id placeholder in the manifest instead of filling in
					// the id.
					boolean restrictSession = httpAppCtx.isHTTPOriginOn();

					// The check runs at most once per 5000 ms, using the timestamp field shared
					// through the base. For example, a last check at 2000 and a request at 6500
					// gives 4500, so the check is skipped. Any failure, including an exception
					// inside the check, is turned into a LicensingException, which the outer catch
					// logs before the request ends in 404.
					if (restrictSession && (lastHTTPOriginLicenseCheck<0 || (now - lastHTTPOriginLicenseCheck > 5000)))
					{
						lastHTTPOriginLicenseCheck = now;
						try
						{
							String sinfoStr = (String)MediaStreamBase.sinfo.get("");
							String computedSinfoStr;
							computedSinfoStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sinfoStr);
							if (computedSinfoStr.indexOf(JSON.regionMatches("", 7 * 27)+RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0 &&
									computedSinfoStr.indexOf(((String)MediaStreamBase.sinfo.get(JSON.regionMatches("", 32 + 2)))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0)
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
						catch(Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}


					// Returns the session and whether it was made by this call. createdSession
					// later decides whether the stream name, extension and DVR info are written
					// onto it.
					HTTPSessionGetResponse getResponse = getOrCreateSession(_httpRequest, this,
							httpAppCtx, sessionId, streamDomainStr, restrictSession, isDvr, now);
					IHTTPStreamerSession httpSession = getResponse.httpStreamerSession;
					boolean createdSession = getResponse.didCreate;

					// The name is resolved against a new phantom session built from the request,
					// not against httpSession. An unresolved name skips all remaining work and
					// ends in 404.
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, _httpRequest), appInstance, isRepeater, streamName);
					if (streamNameParts.resolvedName != null)
					{
						ILiveStreamPacketizer liveStreamPacketizer = null;
						SmoothStreamingLivePlaylist livePlaylist = null;
						
						boolean useFilePacketizer = false;

						// For DVR, a media reader content type of 2 for the extension selects the
						// file-packetizer path. There, the stream name is a playlist file whose
						// entries are separate renditions, each needing its own loaded DVR store.
						if (isDvr)
						{
							useFilePacketizer = (appInstance.getMediaReaderContentType(streamNameParts.streamExt)==2);
							
							if (useFilePacketizer)
							{
								// A missing playlist file ends the request without setting
								// pending, so the client gets a 404.
								if (!doesFileExist(httpSmStrmAppCtx, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, _httpRequest)))
									break process;
								
								livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(httpAppCtx, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null, _httpRequest));
								if (livePlaylist==null)
								{
									WMSLoggerFactory.getLogger(selfClass).warn(JSON.regionMatches("", 206 / 56)+path);
									break process;
								}
								
								boolean isMissingVersion = false;

								// Each rendition is checked in turn. A missing stream manager or
								// unloaded store sets isMissingVersion and moves on, so every
								// entry is visited and every repeater pull is started before the
								// request gives up. Repeater applications mark the request
								// pending, since the content may still arrive; others log a
								// warning. An entry whose name cannot be resolved ends the loop
								// without setting the flag.
								List<String> bitrates = livePlaylist.getBitrates();
								List<Long> mbrBitrates = bitratesToLongs(bitrates);

								List<IDvrStreamStore> storeList = new ArrayList<IDvrStreamStore>();

								for(String bitrate: bitrates)
								{
									SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(bitrate);
									
									HTTPStreamerStreamNameParts streamNamePartsTmp = resolveStreamName(createPhantomSessionIfNeeded(null, _httpRequest), appInstance, isRepeater, entry.getStreamName());
									if (streamNamePartsTmp.resolvedName == null)
										break;
									
									// For a repeater, the DVR pull for this rendition is started
									// before its store is looked up, so a later replay of the
									// parked request can find it loaded.
									if (isRepeater)
										startDvrRepeat(httpAppCtx, streamNamePartsTmp.repeaterName);

									String streamNameLocal = streamNamePartsTmp.resolvedName;
									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamNameLocal, true);
									if (dvrStreamManager == null)
									{
										isMissingVersion = true;
										
										if (isRepeater)
											wasPending = true;
										else
											WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.regionMatches("", 120 + 30),
													Base64.lastIndexOf(10 - 16, ""), path, streamNameLocal));

										continue;
									}

									// Picks the store version for this stream and records it in
									// versions for the session's DvrSessionInfo.
									String version = determineDvrStreamVersion(versions, dvrStreamManager, streamNameLocal);
									IDvrStreamStore store = dvrStreamManager.getStreamStore(version);

									if (store == null || !store.isLoaded())
									{
										if (isRepeater)
											wasPending = true;
										else
											WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.regionMatches("", 916 / 210),
													Base64.lastIndexOf(-66 - -56, ""), path, streamNameLocal, version));
										
										isMissingVersion = true;
										continue;
									}

									storeList.add(store);
								}
								
								// Any missing rendition ends the request here. It is replayed
								// later if a repeater set wasPending, and otherwise gets a 404.
								if (isMissingVersion)
									break process;

								// The playlist request is built once, from the query map and every
								// gathered store, and is then used for the readiness check and the
								// session info.
								if (playlistRequest == null)
									playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpAppCtx, storeList, queryMap);
								
								// Stores that are loaded but whose playlist is not ready yet park
								// the request instead of failing it.
								if (!dvrPlayerAdapter.isPlaylistReady(storeList, playlistRequest))
								{
									wasPending = true;
									isMissingVersion = true;
								}
								
								if (isMissingVersion)
									break process;
								
								// Works out an alignment over the rendition bitrates and stores.
								// Its id goes into DvrSessionInfo so fragment requests can map
								// times to aligned indexes.
								if (dvrPlaylistAlignment == null)
									dvrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(httpAppCtx, mbrBitrates, storeList);
							}
							else
							{
							    // Single-stream DVR: the same readiness steps on one stream. Here
							    // a repeater is parked at the first missing piece, and a
							    // non-repeater logs the problem and ends in 404.
							    if (streamNameParts.resolvedName == null)
							        break process;
							    
								if (isRepeater)
									startDvrRepeat(httpAppCtx, streamNameParts.repeaterName);

								String streamNameLocal = streamNameParts.resolvedName;
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamNameLocal, true);
								if (dvrStreamManager == null)
								{
									if (isRepeater)
									{
										wasPending = true;
										break process;
									}
									WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.regionMatches("", 37 + 122),
											Base64.lastIndexOf(72 - 56, ""), path, streamNameLocal));

									break process;
								}

								String version = determineDvrStreamVersion(versions, dvrStreamManager, streamNameLocal);
								IDvrStreamStore store = dvrStreamManager.getStreamStore(version);

								if (store == null || !store.isLoaded())
								{
									if (isRepeater)
									{
										wasPending = true;
										break process;
									}
									WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.lastIndexOf(39 + 58, ""),
											JSON.regionMatches("", -65 - 56), path, version));

									break process;
								}
								
								if (playlistRequest == null)
									playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpAppCtx, store, queryMap);
								
								if (!dvrPlayerAdapter.isPlaylistReady(store, playlistRequest))
								{
									wasPending = true;
									break process;
								}
							}
						}
						else if (isLiveStream)
						{
							MediaStreamMap streamMap = appInstance.getStreams();
							useFilePacketizer = (appInstance.getMediaReaderContentType(streamNameParts.streamExt)==2);

							// The minimum comes from the Smooth Streaming context, or is 20000 ms
							// when that context is absent.
							int valminPlaylistStartDuration = (httpSmStrmAppCtx != null) ? httpSmStrmAppCtx.getMinPlaylistStartDuration() : 20000;
							
							if (useFilePacketizer)
							{
								livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(httpAppCtx, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null, _httpRequest));
								if (livePlaylist==null)
								{
									WMSLoggerFactory.getLogger(selfClass).warn(Base64.lastIndexOf(9 * 37, "")+path);
									break process;
								}
								
								boolean isMissingPacketizer = false;
								
								// Checks every rendition's packetizer. A missing packetizer or too
								// short a buffered duration sets isMissingPacketizer. Short
								// durations always mark pending; missing packetizers mark pending
								// only for repeaters. After the loop, liveStreamPacketizer holds
								// the last packetizer found.
								Iterator<String> bitratesList = livePlaylist.getBitrates().iterator();
								while(bitratesList.hasNext())
								{
									String bitrate = bitratesList.next();
									SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(bitrate);
									
									HTTPStreamerStreamNameParts streamNamePartsTmp = resolveStreamName(createPhantomSessionIfNeeded(null, _httpRequest), appInstance, isRepeater, entry.getStreamName());
									if (streamNamePartsTmp.resolvedName == null)
										break;
										
									if (isRepeater)
										startLiveStreamRepeat(httpAppCtx, streamNamePartsTmp.repeaterName);

									// The lookup passes the base adapter's packetizer name, so
									// only a packetizer of that type is returned, and false as its
									// last argument.
									liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNamePartsTmp.resolvedName, super.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null)
									{
										isMissingPacketizer = true;
										
										if (isRepeater)
											wasPending = true;
										else
											WMSLoggerFactory.getLogger(selfClass).warn(JSON.regionMatches("", 191 / 45) + streamNamePartsTmp.resolvedName+JSON.regionMatches("", 1305 / 208)+super.liveStreamPacketizer);
										
										continue;
									}
									if (!((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).testPlaylistDuration(valminPlaylistStartDuration))
									{
										wasPending = true;
										isMissingPacketizer = true;
									}
									
								}

								if (isMissingPacketizer)
									break process;
								
							}
							else
							{
							    // Single live stream: a missing packetizer parks a repeater
							    // request and otherwise logs and ends in 404. Too short a buffered
							    // duration parks the request.
							    if (streamNameParts.resolvedName == null)
							        break process;
							    
								if (isRepeater)
									startLiveStreamRepeat(httpAppCtx, streamNameParts.repeaterName);
								
								liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									if (isRepeater)
									{
										wasPending = true;
										break process;
									}
									WMSLoggerFactory.getLogger(selfClass).warn(JSON.regionMatches("", 126 + 41) + path+JSON.regionMatches("", 108 - 11)+super.liveStreamPacketizer);
									break process;
								}
								
								if (!((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).testPlaylistDuration(valminPlaylistStartDuration))
								{
									wasPending = true;
									break process;
								}
							}

						}
						
						
						// Only a session made by this request takes on the resolved stream name
						// and extension, so an existing session keeps the stream it started with.
						if (createdSession)
						{
							httpSession.setStreamExt(streamNameParts.streamExt);
							httpSession.setStreamName(streamNameParts.resolvedName);
						}
						
						// DVR sessions get their DvrSessionInfo when new or when it is missing. It
						// captures the DVR id, chosen versions, playlist request and alignment id,
						// which later manifest and fragment requests read back.
						if (isDvr)
						{
							if (httpSession != null && (createdSession || httpSession.getDvrSessionInfo()==null))
							{
								String playlistAlignmentId = null;
								if (dvrPlaylistAlignment != null)
									playlistAlignmentId = dvrPlaylistAlignment.getId();
								
								httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, versions, playlistRequest, playlistAlignmentId));
							}
						}
						
						// No session could be got or created. The request is logged and falls
						// through to 404.
						if (httpSession == null)
						{
							WMSLoggerFactory.getLogger(selfClass).warn(JSON.regionMatches("", 579 / 99)+path+Base64.lastIndexOf(375 / 81, "")+appName+""+appInstName);
						}
						else
						{
							boolean validateSession = false;
							boolean validateRequest = false;
							if (httpSession != null)
							{
								// markSessionValid returns whether the session passed validation
								// and whether this request may proceed. The session is also added
								// to the connection, so housekeeping messages touch it.
								HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, JSON.regionMatches("", 893 / 133), httpSession, _httpRequest.getRemoteAddr(), now, isDvr, isLiveStream);
								validateSession = sessionValid.isValidated;
								validateRequest = sessionValid.isActive;
								sessionInfo.addHTTPSession(httpSession);
							}


							// Checks run in a fixed order: not validated gives 403 with a warning,
							// not active gives 403, then the create notification, then refusal
							// gives 403, redirect, stream domain protection gives 403, and only
							// then the manifest.
							if (!validateSession)
							{
								WMSLoggerFactory.getLogger(selfClass).warn(Base64.lastIndexOf(91 - 46, "")+path+Base64.lastIndexOf(21 + 36, ""));
								_httpResponse.setResponseCode(403);
								setHTTPResponseHeader4xx(_httpResponse, httpAppCtx);
								wasRequestHandled = true;
							}
							else
							{
								if (!validateRequest)
								{
									_httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(_httpResponse, httpAppCtx);
									wasRequestHandled = true;
								}
								else
								{
									// The flag is cleared as it is read, so the create
									// notification fires at most once per session. It happens
									// before the accept, redirect and stream domain checks below.
									if (httpSession.getAndClearNotifyCreate())
									{
										notifySessionCreate(httpSession, appInstance);
									}

									if (!httpSession.isAcceptSession())
									{
										_httpResponse.setResponseCode(403);
										setHTTPResponseHeader4xx(_httpResponse, httpAppCtx);
										wasRequestHandled = true;
									}
									else if (httpSession.isRedirectSession())
									{
										WMSLoggerFactory.getLogger(selfClass).info(Base64.lastIndexOf(115 - 110, "")+path+Base64.lastIndexOf(98 - 49, "")+httpSession.getSessionId()+Base64.lastIndexOf(655 / 103, "")+httpSession.getRedirectSessionURL());
										httpSession.doSessionRedirect(_httpResponse);
										wasRequestHandled = true;
									}
									else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && httpAppCtx.isStreamDomainProtectionActive())
									{
										_httpResponse.setResponseCode(403);
										setHTTPResponseHeader4xx(_httpResponse, httpAppCtx);
										wasRequestHandled = true;
									}
									else
									{
										httpSession.touch(now);

										// The parsed multi-bitrate playlist is kept on the
										// session. Fragment requests in onISMVData read it back
										// with getLivePlaylist to map a requested bitrate to a
										// rendition.
										if (useFilePacketizer)
											((HTTPStreamerSessionSmoothStreamer)httpSession).setLivePlaylist(livePlaylist);
										
										String resultStr = "";

										if (validateRequest)
										{
											// Play window values start from the session and are
											// overridden by any query parameters present. A value
											// that does not parse, such as a play start of "abc",
											// is ignored and the session value stays.
											long playStart = httpSession==null?0L:httpSession.getPlayStart();
											long playDuration = httpSession==null?-1L:httpSession.getPlayDuration();
											long playSeek = httpSession==null?-1L:httpSession.getPlaySeek();
											String ngrp = httpSession==null?null:httpSession.getVODTranscodeNGRP(); 

											String tmpNgrp = queryMap.get(this.ngrpQueryParameter);
											if (tmpNgrp != null)
												ngrp = tmpNgrp;

											// These parameters are removed from queryMap rather
											// than only read, so they are not carried into the
											// query string written into the manifest. The NGRP
											// parameter is read with get and so stays.
											String tmpStr = queryMap.remove(this.playStartQueryParameter);
											if (tmpStr != null)
												try {playStart = Long.parseLong(tmpStr);} catch(Exception e1) {}

											tmpStr = queryMap.remove(this.playDurationQueryParameter);
											if (tmpStr != null)
												try {playDuration = Long.parseLong(tmpStr);} catch(Exception e1) {}

											tmpStr = queryMap.remove(this.playSeekQueryParameter);
											if (tmpStr != null)
												try {playSeek = Long.parseLong(tmpStr);} catch(Exception e1) {}

											// The application's filter decides which remaining
											// parameters are kept. The session's own user query
											// string is appended to the rebuilt string.
											queryStr = HTTPUtils.assembleQueryStr(httpAppCtx.filterQueryStr(queryMap));
											
											String userQueryStr = httpSession.getUserQueryStr();
											if (userQueryStr != null)
											{
												if (queryStr.length() > 0)
													queryStr += "";

												queryStr += userQueryStr;
											}
											
											boolean lastPlaylist = true;
											
											if (isLiveStream || isDvr)	// live
											{
												if (isDvr)
												{
													// DVR single stream: the version comes from the
													// session, or is worked out now, and the absolute
													// playlist is produced from that store. An empty
													// playlist ends in 404.
													if (!useFilePacketizer)
													{
														String streamNameLocal = streamNameParts.resolvedName;
														IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamNameLocal, true);
														if (dvrStreamManager == null)
															break process;

														String version = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamNameLocal);
														IDvrStreamStore store = dvrStreamManager.getStreamStore(version);
														if (store == null)
															break process;

														if (playlistRequest == null)
															playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpAppCtx, store, queryMap);
														
														byte playlistData[] = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getAbsolutePlaylist(httpAppCtx, store, playlistRequest);

														if (ArrayUtils.isEmpty(playlistData))
															break process;

														resultStr = new String(playlistData);
													}
													else
													{
														// DVR multi-bitrate: the session's stored playlist
														// request takes priority. The loop then works out an
														// advertised video bitrate per rendition, either the
														// SMIL entry value or one calculated from the store
														// at the playlist start, and the playlist labels are
														// remapped only while allUnique holds.
														if (livePlaylist != null)
														{
															DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
															if (dvrSessionInfo != null)
																playlistRequest = dvrSessionInfo.getPlaylistRequest();

															long timeshift = 0L;

															Iterator<String> bitratesList = null;

															Map<String, String> bitrateMap = new HashMap<String, String>();
															boolean allUnique = true;

															boolean  useSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)httpAppCtx).isSmoothStreamingUseSMILBitrates();

															bitratesList = livePlaylist.getBitrates().iterator();
															while(bitratesList.hasNext())
															{
																String bitrate = bitratesList.next();
																SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(bitrate);
																
																HTTPStreamerStreamNameParts streamNamePartsTmp = resolveStreamName(createPhantomSessionIfNeeded(httpSession, _httpRequest), appInstance, isRepeater, entry.getStreamName());
																if (streamNamePartsTmp.resolvedName == null)
																	break;

																String streamNameLocal = streamNamePartsTmp.resolvedName;
																IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamNameLocal, true);
																// Renditions without a manager or loaded store are
																// skipped here instead of failing the manifest.
																// Readiness was already checked in the first pass.
																if (dvrStreamManager == null)
																	continue;

																String version = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamNameLocal);
																IDvrStreamStore store = dvrStreamManager.getStreamStore(version);

																if (store == null || !store.isLoaded())
																	continue;

																// The SMIL video bitrate is used when the entry
																// gives a positive value; otherwise the playlist
																// label itself is used.
																String streamVideoBitrate = bitrate;
																if (entry.getEntryBitrateVideo()>0)
																	streamVideoBitrate = entry.getEntryBitrateVideo()+"";

																if (playlistRequest == null)
																	playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpAppCtx, store, queryMap);
																
																if (playlistRequest != null)
																{
																	// The playlist start, converted to the store's time
																	// scale, is the point at which calcBitrate samples
																	// the stream.
																	DvrPlaylistRequest _playlistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(store, playlistRequest);
																	if (_playlistRequest != null)
																		timeshift = _playlistRequest.getPlaylistStart();
																}
																
																String videoBitrate = useSMILBitrates ? streamVideoBitrate : dvrPlayerAdapter.calcBitrate(store, 9, timeshift)+"";

																if (!bitrateMap.containsKey(videoBitrate))
																	bitrateMap.put(bitrate, videoBitrate);
																else
																	allUnique = false;
															}

															// Remapping renames the playlist's bitrate keys to
															// the advertised values. If the check above found a
															// clash, the original labels are kept.
															if (allUnique)
																livePlaylist.remapBitrates(bitrateMap);

															resultStr = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getMultibitratePlaylist(httpAppCtx, queryMap, appInstance, dvrSessionInfo, streamNameParts.resolvedName, !useSMILBitrates, livePlaylist, playlistRequest, dvrPlaylistAlignment);
															
															// Every rendition name is added to the session's
															// allowed stream domains, so fragment requests for
															// any rendition pass the domain check. Repeater
															// streams are also locked to this session.
															if (httpSession != null)
															{
																List<String> vodStreamnameList = livePlaylist.getStreamNames();
																httpSession.addStreamDomainStrs(vodStreamnameList);
																if (isRepeater)
																	httpSession.lockRepeaterStreams(vodStreamnameList, super.dvrPacketizer, super.dvrRepeater, httpAppCtx.getStreamTypeStr());
															}
														}
													}
												}
												// Live without DVR. With a playlist file, the
												// manifest is put together from pieces supplied by
												// each rendition's packetizer. With a single stream,
												// the packetizer's complete ISMC template is used.
												if (!isDvr && isLiveStream)
												{
													if (useFilePacketizer)
													{
														if (livePlaylist != null)
														{
															// Section buffers for the assembled manifest. The
															// first loop picks a main stream and works out
															// bitrate labels. The second loop collects a video
															// QualityLevel for each rendition, while the
															// container, audio, data and protection sections
															// come only from the main stream.
															String playlistDataXMLSmoothStreamingMedia = "";
															boolean isxmlIsVideo = false;
															String playlistDataXMLStreamIndexVideo = "";
															String playlistDataXMLQualityLevelVideo = "";
															String playlistDataXMLSamplesVideo = "";
															boolean isxmlIsAudio = false;
															boolean isxmlIsData = false;
															boolean isxmlIsProtection = false;
															String playlistDataXMLStreamIndexAudio = "";
															String playlistDataXMLQualityLevelAudio = "";
															String playlistDataXMLSamplesAudio = "";
															String playlistDataXMLData = "";
															String protectionStr = "";

															MediaStreamMap streamMap = appInstance.getStreams();

															Iterator<String> bitratesList = null;

															Map<String, String> bitrateMap = new HashMap<String, String>();
															boolean allUnique = true;

															boolean  useSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)httpAppCtx).isSmoothStreamingUseSMILBitrates();

															// use the audio stream as main if it is in the list, else the first available stream
															int videoNum = 0;
															String videoTrackStreamNameAudio = null;
															// The playlist's audio stream becomes the main
															// stream if a rendition with a packetizer has that
															// name.
															String videoTrackStreamName = livePlaylist.getAudioStreamName();
															String lastStream = null;

															bitratesList = livePlaylist.getBitrates().iterator();
															while(bitratesList.hasNext())
															{
																String bitrate = bitratesList.next();
																
																SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(bitrate);
																
																HTTPStreamerStreamNameParts streamNamePartsTmp = resolveStreamName(createPhantomSessionIfNeeded(httpSession, _httpRequest), appInstance, isRepeater, entry.getStreamName());
                                                                if (streamNamePartsTmp.resolvedName == null)
                                                                    break;
																
																liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNamePartsTmp.resolvedName, super.liveStreamPacketizer, false);
																if (liveStreamPacketizer==null)
																	continue;

																// Despite its name, lastStream ends up holding the
																// first rendition with a packetizer. That rendition
																// becomes the main stream when no audio stream
																// matches.
																if (lastStream==null)
																	lastStream = streamNamePartsTmp.resolvedName;

																if (streamNamePartsTmp.resolvedName.equals(videoTrackStreamName))
																{
																	videoTrackStreamNameAudio = streamNamePartsTmp.resolvedName;
																}
																	
																String videoBitrate = bitrate;
																if (entry.getEntryBitrateVideo()>0)
																	videoBitrate = entry.getEntryBitrateVideo()+"";
																
																// The advertised bitrate is the SMIL value when SMIL
																// bitrates are enabled, and otherwise the
																// packetizer's current video bitrate.
																String tmpStr2 = (useSMILBitrates) ? videoBitrate : ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoBitrate()+"";
																if (!bitrateMap.containsKey(tmpStr2))
																	bitrateMap.put(bitrate, tmpStr2);
																else
																	allUnique = false;
															}

															if (allUnique)
																livePlaylist.remapBitrates(bitrateMap);

															if (videoTrackStreamNameAudio==null)
																videoTrackStreamNameAudio = lastStream;

															bitratesList = livePlaylist.getBitrates().iterator();
															while(bitratesList.hasNext())
															{
																String bitrate = bitratesList.next();
																
																SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(bitrate);
																HTTPStreamerStreamNameParts streamNamePartsTmp = resolveStreamName(createPhantomSessionIfNeeded(httpSession, _httpRequest), appInstance, isRepeater, entry.getStreamName());
                                                                if (streamNamePartsTmp.resolvedName == null)
                                                                    break;
																
																liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNamePartsTmp.resolvedName, super.liveStreamPacketizer, false);
																if (liveStreamPacketizer==null)
																	continue;

																String tmpPlaylistDataXMLQualityLevelVideo = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getXMLQualityLevelVideo();
																// Each rendition's QualityLevel template has its
																// placeholders filled with the (possibly remapped)
																// bitrate label and the running index. videoNum
																// counts only renditions that have a packetizer, so
																// for three live renditions the indexes are 0, 1 and
																// 2.
																tmpPlaylistDataXMLQualityLevelVideo = tmpPlaylistDataXMLQualityLevelVideo.replace(Base64.lastIndexOf(20 - 12, ""), bitrate);
																tmpPlaylistDataXMLQualityLevelVideo = tmpPlaylistDataXMLQualityLevelVideo.replace(JSON.regionMatches("", 45 - -36), Base64.lastIndexOf(9 - 3, "")+videoNum+"");
																videoNum++;

																// The main stream supplies the section flags and the
																// shared sections. Its QualityLevel is appended to
																// the video list like any other.
																if (streamNamePartsTmp.resolvedName.equals(videoTrackStreamNameAudio))
																{
																	isxmlIsVideo = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).isXMLIsVideo();
																	isxmlIsAudio = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).isXMLIsAudio();
																	isxmlIsData = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).isXMLIsData();
																	isxmlIsProtection = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).isXMLIsProtection();

																	String tmpPlaylistDataXMLQualityLevelAudio = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getXMLQualityLevelAudio();
																	int audioBitrate = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioBitrate();
																	String audioBitrateStr = audioBitrate+"";
																	String audioBitrateStr2 = null;
																	// The audio bitrate from the playlist comes from the
																	// entry value if positive, else from the playlist's
																	// audio bitrate string. It replaces the packetizer's
																	// measured audio bitrate only when SMIL bitrates are
																	// enabled.
																	if (livePlaylist.getEntryBitrateAudio()>0)
																		audioBitrateStr2 = livePlaylist.getEntryBitrateAudio()+"";
																	else
																	if (livePlaylist.getAudioBitrate()!=null)
																		audioBitrateStr2 = livePlaylist.getAudioBitrate();
																	
																	if (useSMILBitrates && audioBitrateStr2!=null)
																		audioBitrateStr = audioBitrateStr2;
																	
																	tmpPlaylistDataXMLQualityLevelAudio = tmpPlaylistDataXMLQualityLevelAudio.replace(Base64.lastIndexOf(66 + 101, ""), audioBitrateStr);

																	playlistDataXMLSmoothStreamingMedia = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getXMLSmoothStreamingMedia();
																	playlistDataXMLStreamIndexVideo = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getXMLStreamIndexVideo();
																	playlistDataXMLQualityLevelVideo += tmpPlaylistDataXMLQualityLevelVideo;
																	playlistDataXMLSamplesVideo = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getXMLSamplesVideo();
																	playlistDataXMLStreamIndexAudio = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getXMLStreamIndexAudio();
																	playlistDataXMLQualityLevelAudio = tmpPlaylistDataXMLQualityLevelAudio;
																	playlistDataXMLSamplesAudio = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getXMLSamplesAudio();
																	playlistDataXMLData = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getXMLData();
																	protectionStr = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getXMLProtection();

																}
																else
																{
																	playlistDataXMLQualityLevelVideo += tmpPlaylistDataXMLQualityLevelVideo;
																}
															}
															
															// Sections are written in this order: header,
															// container, audio, video, data, protection, footer.
															// Each optional section depends on the main stream's
															// flags. With no main stream found, every flag stays
															// false and only the header, an empty container and
															// the footer are written.
															StringBuffer sb = new StringBuffer();

															sb.append(Base64.lastIndexOf(585 / 151, ""));
															sb.append(playlistDataXMLSmoothStreamingMedia);
															if (isxmlIsAudio)
															{
																sb.append(playlistDataXMLStreamIndexAudio);
																sb.append(playlistDataXMLQualityLevelAudio);
																sb.append(playlistDataXMLSamplesAudio);
																sb.append(JSON.regionMatches("", 18 + 113));
															}
															if (isxmlIsVideo)
															{
																// The video StreamIndex gets the number of
																// QualityLevels written. For example, three
																// renditions with packetizers give 3.
																sb.append(playlistDataXMLStreamIndexVideo.replace(Base64.lastIndexOf(1454 / 223, ""), videoNum+""));
																sb.append(playlistDataXMLQualityLevelVideo);
																sb.append(playlistDataXMLSamplesVideo);
																sb.append(JSON.regionMatches("", 393 / 57));
															}
															if (isxmlIsData)
															{
																sb.append(playlistDataXMLData);
															}
															if (isxmlIsProtection)
															{
																sb.append(protectionStr);
															}
															sb.append(Base64.lastIndexOf(36 - -60, ""));

															resultStr = sb.toString();
														}

														// Rendition names are added to the session's domain
														// list, and repeater streams are locked, as in the
														// DVR branch, but against the live packetizer and
														// repeater.
														if (httpSession != null)
														{
															List<String> vodStreamnameList = livePlaylist.getStreamNames();
															httpSession.addStreamDomainStrs(vodStreamnameList);
															if (isRepeater)
																httpSession.lockRepeaterStreams(vodStreamnameList, super.liveStreamPacketizer, super.liveStreamRepeater, httpAppCtx.getStreamTypeStr());
														}
													}
													else
													{
														// Single live stream: the packetizer checked earlier
														// supplies a complete ISMC manifest, and only its
														// video and audio bitrate placeholders are filled in
														// here.
														if (liveStreamPacketizer==null)
															break process;

														String tmpXmlIsmc = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getXMLISMC();
														int videoBitrate = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoBitrate();
														int audioBitrate = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioBitrate();

														tmpXmlIsmc = tmpXmlIsmc.replace(Base64.lastIndexOf(55 * 39, ""), videoBitrate+"");
														tmpXmlIsmc = tmpXmlIsmc.replace(JSON.regionMatches("", 95 + 23), audioBitrate+"");

														resultStr = tmpXmlIsmc;
													}
												}
											}
											else		// vod
											{
												// VOD: the file must exist. The session builds or
												// supplies an index for the requested play window
												// and NGRP, and that index provides both the
												// manifest text and the stream names allowed for
												// fragment requests.
												if (!doesFileExist(httpAppCtx, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpSession))
													break process;

												IHTTPStreamerSmoothStreamerIndex vodIndex = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession, httpAppCtx, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, ngrp);
												if (vodIndex == null)
													break process;
												
												httpSession.addStreamDomainStrs(vodIndex.getStreamNames());

												resultStr = vodIndex.getPlaylistStr();
											}
											
											httpSession.touch(now);
											
											// lastPlaylist is fixed true, so these substitutions
											// run for every manifest. Template placeholders are
											// replaced with the configured parameter names and
											// with the filtered query string, so the fragment URLs
											// the client builds carry them back.
											if (lastPlaylist)
											{
												String urlQueryStr = queryStr.replace("", Base64.lastIndexOf(33 * 15, ""));
												resultStr = resultStr.replace(Base64.lastIndexOf(507 / 117, ""), this.playStartQueryParameter);
												resultStr = resultStr.replace(Base64.lastIndexOf(50 - 19, ""), this.playDurationQueryParameter);
												resultStr = resultStr.replace(JSON.regionMatches("", 64 + 52), this.playSeekQueryParameter);
												resultStr = resultStr.replace(Base64.lastIndexOf(4 + 3, ""), this.ngrpQueryParameter);
												resultStr = resultStr.replace(Base64.lastIndexOf(-49 - -46, ""), urlQueryStr.length()>0?""+urlQueryStr:"");
												resultStr = resultStr.replace(Base64.lastIndexOf(89 + 41, ""), urlQueryStr.length()>0?""+urlQueryStr+Base64.lastIndexOf(471 / 155, ""):"");

												// In HTTP origin mode the session id placeholder is
												// blanked. Otherwise the real session id is filled
												// in, which is how fragment requests find this
												// session through SmoothStreamerFragmentId.
												if (restrictSession)
													resultStr = resultStr.replace(Base64.lastIndexOf(39 + 15, ""), "");
												else
												{
													resultStr = resultStr.replace(JSON.regionMatches("", 53 * 59), httpSession.getSessionId());
												}
											}
										}
										
										if (doDebug)
											System.out.println(JSON.regionMatches("", 57 * 49)+resultStr);
										
										// The session's user headers are added before the fixed
										// content, cache-control and date headers that follow.
										if (httpSession != null) 
											httpSession.addUserHTTPHeaders(_httpResponse);

										_httpResponse.setHeader(JSON.regionMatches("", 77 + 57), "");
										// Playlists use the Smooth Streaming context's playlist
										// cache-control value, set on two headers.
										_httpResponse.setHeader(JSON.regionMatches("", 955 / 162), ((HTTPStreamerApplicationContextSmoothStreamer)httpAppCtx).getCacheControlPlaylist());
										_httpResponse.setHeader(Base64.lastIndexOf(-62 - -48, ""), ((HTTPStreamerApplicationContextSmoothStreamer)httpAppCtx).getCacheControlPlaylist());
										_httpResponse.setHeader(Base64.lastIndexOf(7 + 15, ""), getHTTPDate());
										
										// setResponseBody applies any byte range and returns the
										// bytes written. That count, plus the header size, is
										// added to the session's IO counter when positive.
										int writeLen = setResponseBody(resultStr.getBytes(), ((HTTPStreamerRequest)_httpRequest).getByteRange(), (HTTPStreamerResponse)_httpResponse);

										wasRequestHandled = true;
										
										httpSession.touch(now);

										if (writeLen>0 && httpSession!=null)
										{
											httpSession.getIOPerformanceCounter().incrementMessagesOut(writeLen+_httpResponse.getHeaderSize(), 1);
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
			WMSLoggerFactory.getLogger(selfClass).error(JSON.regionMatches("", 36 - 2), e);
		}
		
		// Shared outcome: a request nobody answered is either parked for replay by the next
		// housekeeping message or answered with 404 and the application's 4xx headers.
		if (!wasRequestHandled)
		{
			if (wasPending)
			{
				HTTPStreamerRequest req = (HTTPStreamerRequest)_httpRequest;
				sessionInfo.setPendingRequest(req.getRTMPRequest());
			}
			else
			{
				_httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(_httpResponse, httpAppCtx);
			}
		}
	}
	
	/**
	 * Serves one media fragment. It parses the fragment id from the path, ties the request to the
	 * session named there, validates it, and fetches the fragment bytes from a DVR store, a VOD
	 * index or a live packetizer. A fragment that is not available yet parks the request for
	 * replay until requestTimeout passes.
	 */
	public void onISMVData(long now, IoSession session, IVHost vhost, IHTTPRequest _httpRequest, IHTTPResponse _httpResponse)
	{
		boolean wasRequestHandled = false;
		boolean wasPending = false;


		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.regionMatches("", 63 - 13));
		IHTTPStreamerApplicationContext httpAppCtx = null;
		

		process:
		try
		{

			String path = _httpRequest.getHeader(Base64.lastIndexOf(51 - 10, ""));
			if (path!=null)
			{
				path = HTTPStreamerUtils.urlDecode(path);

				SmoothStreamingURL urlP = new SmoothStreamingURL(path, true);

				String appName = urlP.getAppName();
				String appInstName = urlP.getAppInstanceName();
				String streamName = urlP.getStreamName();
				String queryStr = urlP.getQueryStr();
				Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);
				
				
				httpAppCtx = getHTTPStreamerAppContext(vhost, appName, appInstName, getAdapterName(), true);

				if (httpAppCtx == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(JSON.regionMatches("", 518 / 136)+path+JSON.regionMatches("", 101 + 21)+appName+""+appInstName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer httpSmStrmAppCtx = (httpAppCtx instanceof HTTPStreamerApplicationContextSmoothStreamer) ? (HTTPStreamerApplicationContextSmoothStreamer)httpAppCtx : null;

					IApplicationInstance appInstance = httpAppCtx.getAppInstance();
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, streamName);

					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvr = isDvr(appInstance, queryMap);

					String dvrId = determineDvrId(isDvr, isRepeater);

					// The fragment URL carries the session id, chunk id, fragment type, start
					// timecode, bitrate and an info flag. A path that cannot be parsed is logged
					// and ends in 404.
					SmoothStreamerFragmentId fragmentID = SmoothStreamerFragmentId.parseURL(path);
					if (fragmentID == null)
					{
						WMSLoggerFactory.getLogger(selfClass).warn(JSON.regionMatches("", 35 + 85)+path+"");
						break process;
					}
					
					DebugSession debugSession = null;
					
					DebugRequest debugRequest = null;
					
					// While debug tracking is on, the fragment is recorded under its session so
					// dumpDebugRequests lists it until it is sent. Access is synchronized on the
					// shared map.
					if (debugSessions != null)
					{
						synchronized(debugSessions)
						{
							debugSession = debugSessions.get(fragmentID.getSessionId());
							if (debugSession == null)
							{
								debugSession = new DebugSession();
								debugSession.sessionId = fragmentID.getSessionId();
								debugSessions.put(debugSession.sessionId, debugSession);
							}
							
							debugRequest = debugSession.requests.get(fragmentID.getChunkId()+"");
							if (debugRequest == null)
							{
								debugRequest = new DebugRequest();
								debugRequest.fragmentType = fragmentID.getFragmentType();
								debugRequest.startTimecode = fragmentID.getStartTimecode()+"";
								
								debugSession.requests.put(debugRequest.startTimecode, debugRequest);
							}
						}
					}
					
					// Fragment requests use the session id embedded in their URL, which links them
					// to the session set up by the manifest request.
					String sessionId = fragmentID.getSessionId();
					boolean restrictSession = httpAppCtx.isHTTPOriginOn();

					if (restrictSession && (lastHTTPOriginLicenseCheck<0 || (now - lastHTTPOriginLicenseCheck > 5000)))
					{
						lastHTTPOriginLicenseCheck = now;
						try
						{
							String sinfoStr = (String)MediaStreamBase.sinfo.get("");
							String computedSinfoStr;
							computedSinfoStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sinfoStr);
							if (computedSinfoStr.indexOf(JSON.regionMatches("", 254 / 56)+RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0 &&
									computedSinfoStr.indexOf(((String)MediaStreamBase.sinfo.get(JSON.regionMatches("", 1719 / 253)))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0)
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
						catch(Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}


					HTTPSessionGetResponse getResponse = getOrCreateSession(_httpRequest, this,
							httpAppCtx, sessionId, streamDomainStr, restrictSession, isDvr, now);
					IHTTPStreamerSession httpSession = getResponse.httpStreamerSession;
					boolean createdSession = getResponse.didCreate;

					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, _httpRequest), appInstance, isRepeater, streamName);
					if (streamNameParts.resolvedName != null)
					{
						if (createdSession)
						{
							httpSession.setStreamExt(streamNameParts.streamExt);
							httpSession.setStreamName(streamNameParts.resolvedName);
						}

						// A DVR session that has no info yet gets a minimal one with only the
						// application and DVR id, with no versions or playlist request.
						if (isDvr && httpSession!=null && (createdSession || httpSession.getDvrSessionInfo()==null))
						{
							httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
						}

						PacketFragmentList fragmentList = null;
						boolean fillSuccess = true;

						if (httpSession != null)
						{
							// lastResponsePass marks that an error response for an incomplete
							// chunk has already been written. wasRequestHandled1 marks that the
							// validation chain below has already answered.
							boolean lastResponsePass = false;
							boolean wasRequestHandled1 = false;

							boolean validHTTPSession = false;
							boolean validHTTPRequest = false;
							if (httpSession != null)
							{
								HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.lastIndexOf(43 * 49, ""), httpSession, _httpRequest.getRemoteAddr(), now, isDvr, isLive);
								validHTTPSession = sessionValid.isValidated;
								validHTTPRequest = sessionValid.isActive;

								int currentSessionType = httpSession.getSessionType();
								sessionInfo.addHTTPSession(httpSession);
							}
							

							// The same validation order as manifests: not validated, not active,
							// create notification, refusal, redirect and stream domain protection.
							// Each failure writes the response and stops fragment lookup.
							if (!validHTTPSession)
							{
								WMSLoggerFactory.getLogger(selfClass).warn(JSON.regionMatches("", 57 * 29)+path+JSON.regionMatches("", 1012 / 210));
								_httpResponse.setResponseCode(403);
								setHTTPResponseHeader4xx(_httpResponse, httpAppCtx);
								wasRequestHandled = true;
								wasRequestHandled1 = true;
							}
							else if (!validHTTPRequest)
							{
								// 403
								_httpResponse.setResponseCode(403);
								setHTTPResponseHeader4xx(_httpResponse, httpAppCtx);
								wasRequestHandled = true;
								wasRequestHandled1 = true;
							}		
							else
							{
								if (httpSession.getAndClearNotifyCreate())
								{
									notifySessionCreate(httpSession, appInstance);
								}

								if (!httpSession.isAcceptSession())
								{
									// 403
									_httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(_httpResponse, httpAppCtx);
									wasRequestHandled = true;
									wasRequestHandled1 = true;
								}
								else
								if (httpSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(selfClass).info(Base64.lastIndexOf(43 * 41, "")+path+JSON.regionMatches("", 69 + 23)+httpSession.getSessionId()+Base64.lastIndexOf(25 + 58, "")+httpSession.getRedirectSessionURL());
									httpSession.doSessionRedirect(_httpResponse);
									wasRequestHandled = true;
									wasRequestHandled1 = true;
								}
								else
								if (!httpSession.isValidStreamDomainStr(streamDomainStr) && httpAppCtx.isStreamDomainProtectionActive())
								{
									// 403
									_httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(_httpResponse, httpAppCtx);
									wasRequestHandled = true;
									wasRequestHandled1 = true;
								}
							}
							
							

							if (validHTTPSession && validHTTPRequest && !wasRequestHandled1)
							{
								long playStart = httpSession==null?0:httpSession.getPlayStart();
								long playDuration = httpSession==null?-1:httpSession.getPlayDuration();
								long playSeek = httpSession==null?-1:httpSession.getPlaySeek();
								String ngrp = httpSession==null?null:httpSession.getVODTranscodeNGRP(); 

								String tmpNgrp = queryMap.get(this.ngrpQueryParameter);
								if (tmpNgrp != null)
									ngrp = tmpNgrp;

								// Here the play parameters are only read, not removed, because no
								// query string is rebuilt for fragment responses.
								String tmpStr = queryMap.get(this.playStartQueryParameter);
								if (tmpStr != null)
									try {playStart = Long.parseLong(tmpStr);} catch(Exception e1) {}

								tmpStr = queryMap.get(this.playDurationQueryParameter);
								if (tmpStr != null)
									try {playDuration = Long.parseLong(tmpStr);} catch(Exception e1) {}

								tmpStr = queryMap.get(this.playSeekQueryParameter);
								if (tmpStr != null)
									try {playSeek = Long.parseLong(tmpStr);} catch(Exception e1) {}

								// DVR fragments: only types 8 and 9 are served, and any other type
								// ends in 404. The live branch below fetches type 8 with
								// getAudioPacket and type 9 with getVideoPacket.
								if (isDvr)
								{
									int mediaReaderContentType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
									boolean useFilePacketizer = (mediaReaderContentType==2);

									int fragmentType = fragmentID.getFragmentType();
									long startTimecode = fragmentID.getStartTimecode();

									IDvrStreamStore streamStore = null;
									if (fragmentType==8 || fragmentType==9)
									{
										// The fragment start timecode is divided by 10000 for the
										// millisecond lookups. For example, 20000000 becomes 2000.
										long startTimecodeMilli = startTimecode/10000;

										// Single-stream DVR looks the fragment up by time in the
										// session's chosen store version, starting the repeater
										// pull first when needed.
										if (!useFilePacketizer)
										{
											if (isRepeater)
												startDvrRepeat(httpSmStrmAppCtx, streamNameParts.repeaterName);

											String streamNameLocal = streamNameParts.resolvedName;
											IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamNameLocal, true);
											if (dvrStreamManager == null)
											{
												WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.regionMatches("", 541 / 155),
														Base64.lastIndexOf(-40 - 54, ""), path, streamNameLocal));
												break process;
											}

											String orDetermineDvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamNameLocal);
											streamStore = dvrStreamManager.getStreamStore(orDetermineDvrStreamVersion);

											if (streamStore == null || !streamStore.isLoaded())
											{
												WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.regionMatches("", 58 - 8),
														Base64.lastIndexOf(-35 - -56, ""), path, streamNameLocal, orDetermineDvrStreamVersion));
												break process;
											}

											fragmentList = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpAppCtx, streamStore, fragmentType, startTimecodeMilli, fragmentID.isInfo());
										}
										else
										{
											// Multi-bitrate DVR depends on the playlist stored on
											// the session by onManifest. Without it the request
											// ends in 404.
											SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
											if (livePlaylist == null)
												break process;

											if (fragmentType==8)
											{
												// Type 8 fragments are taken from the playlist's
												// first entry.
												SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(0);

												// resolve stream name
												HTTPStreamerStreamNameParts streamNamePartsTmp = resolveStreamName(createPhantomSessionIfNeeded(httpSession, _httpRequest), appInstance, isRepeater, entry.getStreamName());
												if (streamNamePartsTmp.resolvedName == null)
													break process;
												
												if (isRepeater)
													startDvrRepeat(httpSmStrmAppCtx, streamNamePartsTmp.repeaterName);

												// check if stream manager is available for this stream/version
												String streamNameLocal = streamNamePartsTmp.resolvedName;
												IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamNameLocal, true);
												if (dvrStreamManager == null)
													break process;

												String version = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamNameLocal);
												IDvrStreamStore store = dvrStreamManager.getStreamStore(version);
												if (store == null || !store.isLoaded())
													break process;

												// With a stored alignment, the time is first turned
												// into an aligned playlist index and the fragment is
												// fetched by index. Without one, it is fetched by
												// time.
												IDvrMbrPlaylistAlignment dvrPlaylistAlignment = this.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
												if (dvrPlaylistAlignment != null)
												{
													long index = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).timeToPlaylistIndex(httpAppCtx, store, fragmentType, startTimecodeMilli, dvrPlaylistAlignment);
													fragmentList = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(httpAppCtx, store, fragmentType, index, dvrPlaylistAlignment, fragmentID.isInfo());
												}
												else
													fragmentList = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpAppCtx, store, fragmentType, startTimecodeMilli, fragmentID.isInfo());
											}
											else if (fragmentType==9)
											{
												// get quality level
												String bitrate = fragmentID.getBitrate()+"";
												// The rendition is found by the requested bitrate
												// label, falling back to the first entry when no
												// label matches.
												SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(bitrate);
												if (entry == null)
													entry = livePlaylist.get(0);	

												// resolve stream name
												HTTPStreamerStreamNameParts streamNamePartsTmp = resolveStreamName(createPhantomSessionIfNeeded(httpSession, _httpRequest), appInstance, isRepeater, entry.getStreamName());
												if (streamNamePartsTmp.resolvedName == null)
													break process;
												
												if (isRepeater)
													startDvrRepeat(httpSmStrmAppCtx, streamNamePartsTmp.repeaterName);
												
												// check if stream manager is available for this stream/version
												String streamNameLocal = streamNamePartsTmp.resolvedName;
												IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamNameLocal, true);
												if (dvrStreamManager == null)
													break process;

												String version = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamNameLocal);
												IDvrStreamStore store = dvrStreamManager.getStreamStore(version);
												if (store == null || !store.isLoaded())
													break process;
												
												IDvrMbrPlaylistAlignment dvrPlaylistAlignment = this.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
												if (dvrPlaylistAlignment != null)
												{
													long index = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).timeToPlaylistIndex(httpAppCtx, store, fragmentType, startTimecodeMilli, dvrPlaylistAlignment);
													fragmentList = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(httpAppCtx, store, fragmentType, index, dvrPlaylistAlignment, fragmentID.isInfo());
												}
												else
													fragmentList = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpAppCtx, store, fragmentType, startTimecodeMilli, fragmentID.isInfo());

												// not found: try getting the fragment from the first playlist entry
												if (fragmentList == null && entry.getIndex()>0)
												{
													entry = livePlaylist.get(0);

													// resolve stream name
													streamNamePartsTmp = resolveStreamName(createPhantomSessionIfNeeded(httpSession, _httpRequest), appInstance, isRepeater, entry.getStreamName());
													if (streamNamePartsTmp.resolvedName == null)
														break process;
													
													// check if stream manager is available for this stream/version
													streamNameLocal = streamNamePartsTmp.resolvedName;
													dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamNameLocal, true);
													if (dvrStreamManager == null)
														break process;

													version = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamNameLocal);
													store = dvrStreamManager.getStreamStore(version);
													if (store == null)
														break process;
													
													dvrPlaylistAlignment = this.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
													if (dvrPlaylistAlignment != null)
													{
														long index = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).timeToPlaylistIndex(httpAppCtx, store, fragmentType, startTimecodeMilli, dvrPlaylistAlignment);
														fragmentList = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(httpAppCtx, store, fragmentType, index, dvrPlaylistAlignment, fragmentID.isInfo());
													}
													else
														fragmentList = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpAppCtx, store, fragmentType, startTimecodeMilli, fragmentID.isInfo());



												}
											}
										}
									}
									else
										break process;

								}
								else if (isLive==false) // if VOD
								{
									// VOD fragments come from the session's index for the same
									// play window and NGRP as the manifest. getFragment also
									// reports whether the fragment data was filled completely.
									HTTPStreamerSessionSmoothStreamer httpSessionSmoothStreamer = (HTTPStreamerSessionSmoothStreamer)httpSession;

									IHTTPStreamerSmoothStreamerIndex vodIndex = httpSessionSmoothStreamer.getIndex(httpSession, httpAppCtx, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, ngrp);
									if (vodIndex == null)
										break process;

									SmoothStreamerFileFragmentList vodFragment = vodIndex.getFragment(fragmentID.getFragmentType(), fragmentID.getBitrate(), fragmentID.getStartTimecode(), fragmentID.isInfo());
									if (vodFragment!=null)
									{
										fragmentList = vodFragment.fragmentList;
										fillSuccess = vodFragment.fillSuccessful;

										if (fragmentList != null)
											httpSessionSmoothStreamer.logVODFragment(fragmentID, fragmentList);
									}


								}
								else	// live stream
								{
									int mediaReaderContentType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
									boolean useFilePacketizer = (mediaReaderContentType==2);
	
									MediaStreamMap streamMap = appInstance.getStreams();
									// Live fragments read the key frame alignment tolerance from
									// the Smooth Streaming context, so this path needs that
									// context to be present.
									int keyFrameAlignmentTolerance = httpSmStrmAppCtx.getKeyFrameAlignmentTolerance();
									
									if (useFilePacketizer)
									{
										SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
										if (livePlaylist == null)
											break process;
	
										// File-packetizer live: type 8 uses the first playlist
										// entry's packetizer, and type 9 uses the rendition
										// matching the requested bitrate, retrying on the first
										// entry if nothing is found.
										if (fragmentID.getFragmentType()==8)
										{
											// get inner stream name
											SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(0);

											// resolve stream name
											HTTPStreamerStreamNameParts streamNamePartsTmp = resolveStreamName(createPhantomSessionIfNeeded(httpSession, _httpRequest), appInstance, isRepeater, entry.getStreamName());
											if (streamNamePartsTmp.resolvedName == null)
												break process;

											// get stream
											ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNamePartsTmp.resolvedName, super.liveStreamPacketizer, false);
											if (liveStreamPacketizer==null)
												break process;

											fragmentList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioPacket(fragmentID.getStartTimecode(), fragmentID.isInfo());
										}
										else if (fragmentID.getFragmentType()==9)
										{
											// get quality level
											String bitrate = fragmentID.getBitrate()+"";
											SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(bitrate);
											if (entry == null)
												entry = livePlaylist.get(0);

											// resolve stream name
											HTTPStreamerStreamNameParts streamNamePartsTmp = resolveStreamName(createPhantomSessionIfNeeded(httpSession, _httpRequest), appInstance, isRepeater, entry.getStreamName());
											if (streamNamePartsTmp.resolvedName == null)
												break process;
											
											// get stream
											ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNamePartsTmp.resolvedName, super.liveStreamPacketizer, false);
											if (liveStreamPacketizer==null)
												break process;

											fragmentList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(fragmentID.getStartTimecode(), fragmentID.isInfo(), keyFrameAlignmentTolerance);

											// not found: try getting the fragment from the first playlist entry
											if (fragmentList == null && entry.getIndex()>0)
											{
												entry = livePlaylist.get(0);

												// resolve stream name
												streamNamePartsTmp = resolveStreamName(createPhantomSessionIfNeeded(httpSession, _httpRequest), appInstance, isRepeater, entry.getStreamName());
												if (streamNamePartsTmp.resolvedName == null)
													break process;
												
												// get stream
												liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNamePartsTmp.resolvedName, super.liveStreamPacketizer, false);
												if (liveStreamPacketizer==null)
													break process;

												fragmentList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(fragmentID.getStartTimecode(), fragmentID.isInfo(), keyFrameAlignmentTolerance);
											}

										}
	
										
									}
									else	// regular live stream
									{
										// Single live stream: the packetizer for the resolved name
										// serves type 9 as video and type 8 as audio. Other types
										// leave fragmentList null, which parks the request.
										ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
										if (liveStreamPacketizer==null)
										{
											WMSLoggerFactory.getLogger(selfClass).warn(Base64.lastIndexOf(41 * 35, "") + path+Base64.lastIndexOf(54 - 62, "")+super.liveStreamPacketizer);
											break process;
										}

										if (fragmentID.getFragmentType()==9)
										{
											fragmentList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(fragmentID.getStartTimecode(), fragmentID.isInfo(), keyFrameAlignmentTolerance);
										}
										else if (fragmentID.getFragmentType()==8)
										{
											fragmentList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioPacket(fragmentID.getStartTimecode(), fragmentID.isInfo());
										}
										
									}

									// Every live attempt is logged on the session, including ones
									// that found no fragment.
									HTTPStreamerSessionSmoothStreamer httpSessionSmoothStreamer = (HTTPStreamerSessionSmoothStreamer)httpSession;
									httpSessionSmoothStreamer.logLiveFragment(fragmentID, fragmentList);
								}

								// A fragment that is not available yet is not an error. The
								// request is parked and replayed on later housekeeping messages
								// until requestTimeout passes.
								if (fragmentList == null)
								{
									wasPending = true;

									// put back in queue
									if (doDebug)
										System.out.println(JSON.regionMatches("", 809 / 117)+path+"");

								}
								else
								{
									// Partially filled VOD data is answered with the application's
									// configured status code when that code is positive. Otherwise
									// the partial fragment is sent as normal.
									if (!fillSuccess)
									{
										int responseOnIncompleteChunk = httpAppCtx.getResponseOnIncompleteChunk();
										if (responseOnIncompleteChunk > 0)
										{
											WMSLoggerFactory.getLogger(selfClass).warn(Base64.lastIndexOf(225 / 35, "") + path+JSON.regionMatches("", 120 + 11)+responseOnIncompleteChunk);
											_httpResponse.setResponseCode(responseOnIncompleteChunk);
											setHTTPResponseHeader4xx(_httpResponse, httpAppCtx);
											wasRequestHandled = true;
											lastResponsePass = true;
										}
									}
									
									if (!lastResponsePass)
									{
										// The play event is logged once per session, with the flag
										// set as it is checked.
										if (!httpSession.checkAndSetPlayLogged())
											WMSLoggerFactory.getLogger(selfClass).info(null, httpSession .getStream(), Base64.lastIndexOf(2 + 39, ""), "", 200, httpSession.getStreamName());

										// add custom headers
										if (httpSession != null)
											httpSession.addUserHTTPHeaders(_httpResponse);
										
										_httpResponse.setHeader(JSON.regionMatches("", 3 * 37), "");
										// Media fragments use the media-chunk cache-control value,
										// set on two headers.
										_httpResponse.setHeader(Base64.lastIndexOf(57 * 5, ""), ((HTTPStreamerApplicationContextSmoothStreamer)httpAppCtx).getCacheControlMediaChunk());
										_httpResponse.setHeader(Base64.lastIndexOf(-44 - 52, ""), ((HTTPStreamerApplicationContextSmoothStreamer)httpAppCtx).getCacheControlMediaChunk());
										_httpResponse.setHeader(Base64.lastIndexOf(13 * 31, ""), getHTTPDate());
										
										int writeLen = setResponseBody(fragmentList.getFragments(), ((HTTPStreamerRequest)_httpRequest).getByteRange(), (HTTPStreamerResponse)_httpResponse);

										if (debugLog)
											WMSLoggerFactory.getLogger(selfClass).info(Base64.lastIndexOf(95 - 37, "")+writeLen);

										// Bytes written are counted on the session's stream,
										// without headers, and on the session counter, with
										// headers.
										if (httpSession != null)
										{
											IMediaStream stream = httpSession.getStream();
											if (stream!=null)
												stream.getMediaIOPerformance().incrementMessagesOut(writeLen, 1);
											
											httpSession.getIOPerformanceCounter().incrementMessagesOut(writeLen+_httpResponse.getHeaderSize(), 1);
										}
										
										if (doDebug)
											System.out.println(JSON.regionMatches("", 116 + 85)+path+Base64.lastIndexOf(39 - 6, "")+writeLen);
				
										wasRequestHandled = true;
										
										// The tracked debug entry is removed once the fragment is
										// sent, using the start timecode key it was stored under.
										if (debugSessions != null)
										{
											synchronized(debugSessions)
											{
												if (debugRequest != null)
												{
													debugSession.requests.remove(fragmentID.getStartTimecode()+"");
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
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(JSON.regionMatches("", -57 - -55), e);
		}

		if (!wasRequestHandled)
		{
			if (wasPending)
			{
				HTTPStreamerRequest req = (HTTPStreamerRequest)_httpRequest;
				sessionInfo.setPendingRequest(req.getRTMPRequest());
			}	
			else
			{
				_httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(_httpResponse, httpAppCtx);
			}
		}
		
	}

	/**
	 * Serves one data-track fragment. Validation matches onISMVData, but data is only fetched for
	 * live streams without DVR; DVR or VOD requests find nothing and end in 404. Live data that is
	 * not ready yet parks the request for replay.
	 */
	public void onISMDData(long now, IoSession session, IVHost vhost, IHTTPRequest _httpRequest, IHTTPResponse _httpResponse)
	{
		boolean wasRequestHandled = false;
		boolean wasPending = false;


		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.regionMatches("", -11 - -42));
		IHTTPStreamerApplicationContext httpAppCtx = null;

		process:
		try
		{
			String path = _httpRequest.getHeader(Base64.lastIndexOf(33 * 57, ""));
			if (path!=null)
			{
				path = HTTPStreamerUtils.urlDecode(path);

				SmoothStreamingURL urlP = new SmoothStreamingURL(path, true);

				String appName = urlP.getAppName();
				String appInstName = urlP.getAppInstanceName();
				String streamName = urlP.getStreamName();
				String queryStr = urlP.getQueryStr();
				Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);
				
				
				httpAppCtx = getHTTPStreamerAppContext(vhost, appName, appInstName, getAdapterName(), true);

				if (httpAppCtx == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.lastIndexOf(-36 - 56, "")+path+Base64.lastIndexOf(36 - -24, "")+appName+""+appInstName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer httpSmStrmAppCtx = (httpAppCtx instanceof HTTPStreamerApplicationContextSmoothStreamer) ? (HTTPStreamerApplicationContextSmoothStreamer)httpAppCtx : null;
					
					IApplicationInstance appInstance = httpAppCtx.getAppInstance();
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvr = isDvr(appInstance, queryMap);

					String dvrId = determineDvrId(isDvr, isRepeater);
					
					// Data fragment URLs carry the same fields as media fragments. A path that
					// cannot be parsed ends in 404.
					SmoothStreamerFragmentId fragmentID = SmoothStreamerFragmentId.parseURL(path);
					if (fragmentID == null)
					{
						WMSLoggerFactory.getLogger(selfClass).warn(Base64.lastIndexOf(18 + 34, "")+path+"");
						break process;
					}

					DebugSession debugSession = null;
					
					DebugRequest debugRequest = null;
					
					if (debugSessions != null)
					{
						synchronized(debugSessions)
						{
							debugSession = debugSessions.get(fragmentID.getSessionId());
							if (debugSession == null)
							{
								debugSession = new DebugSession();
								debugSession.sessionId = fragmentID.getSessionId();
								debugSessions.put(debugSession.sessionId, debugSession);
							}
							
							debugRequest = debugSession.requests.get(fragmentID.getChunkId()+"");
							if (debugRequest == null)
							{
								debugRequest = new DebugRequest();
								debugRequest.fragmentType = fragmentID.getFragmentType();
								debugRequest.startTimecode = fragmentID.getStartTimecode()+"";
								
								debugSession.requests.put(debugRequest.startTimecode, debugRequest);
							}
						}
					}
					
					String sessionId = fragmentID.getSessionId();
					boolean restrictSession = httpAppCtx.isHTTPOriginOn();

					if (restrictSession && (lastHTTPOriginLicenseCheck<0 || (now - lastHTTPOriginLicenseCheck > 5000)))
					{
						lastHTTPOriginLicenseCheck = now;
						try
						{
							String sinfoStr = (String)MediaStreamBase.sinfo.get("");
							String computedSinfoStr;
							computedSinfoStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sinfoStr);
							if (computedSinfoStr.indexOf(Base64.lastIndexOf(-31 - -38, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0 &&
									computedSinfoStr.indexOf(((String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(31 - -15, "")))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0)
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
						catch(Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}

					HTTPSessionGetResponse getResponse = getOrCreateSession(_httpRequest, this,
							httpAppCtx, sessionId, streamDomainStr, restrictSession, isDvr, now);
					IHTTPStreamerSession httpSession = getResponse.httpStreamerSession;
					boolean createdSession = getResponse.didCreate;

					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, _httpRequest), appInstance, isRepeater, streamName);
					if (streamNameParts.resolvedName != null)
					{
						if (createdSession)
						{
							httpSession.setStreamExt(streamNameParts.streamExt);
							httpSession.setStreamName(streamNameParts.resolvedName);
						}

						if (isDvr && httpSession!=null && (createdSession || httpSession.getDvrSessionInfo()==null))
						{
							httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
						}

						byte[] dataPacket = null;

						if (httpSession != null)
						{
							// validate session and request
							boolean validHTTPSession = false;
							boolean validHTTPRequest = false;
							if (httpSession != null)
							{
								HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.lastIndexOf(13 * 61, ""), httpSession, _httpRequest.getRemoteAddr(), now, isDvr, isLive);
								validHTTPSession = sessionValid.isValidated;
								validHTTPRequest = sessionValid.isActive;

								int currentSessionType = httpSession.getSessionType();
								sessionInfo.addHTTPSession(httpSession);
							}
							

							if (!validHTTPSession)
							{
								WMSLoggerFactory.getLogger(selfClass).warn(JSON.regionMatches("", 1249 / 189)+path+Base64.lastIndexOf(-38 - -61, ""));
								_httpResponse.setResponseCode(403);
								setHTTPResponseHeader4xx(_httpResponse, httpAppCtx);
								wasRequestHandled = true;
							}
							else if (!validHTTPRequest)
							{
								// 403
								_httpResponse.setResponseCode(403);
								setHTTPResponseHeader4xx(_httpResponse, httpAppCtx);
								wasRequestHandled = true;
							}		
							else
							{
								if (httpSession.getAndClearNotifyCreate())
								{
									notifySessionCreate(httpSession, appInstance);
								}

								if (!httpSession.isAcceptSession())
								{
									// 403
									_httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(_httpResponse, httpAppCtx);
									wasRequestHandled = true;
								}
								else
								if (httpSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(selfClass).info(JSON.regionMatches("", 35 * 49)+path+JSON.regionMatches("", 970 / 169)+httpSession.getSessionId()+Base64.lastIndexOf(113 + 53, "")+httpSession.getRedirectSessionURL());
									httpSession.doSessionRedirect(_httpResponse);
									wasRequestHandled = true;
								}
								else
								if (!httpSession.isValidStreamDomainStr(streamDomainStr) && httpAppCtx.isStreamDomainProtectionActive())
								{
									// 403
									_httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(_httpResponse, httpAppCtx);
									wasRequestHandled = true;
								}
								else
								{
									LiveStreamPacketizerSmoothStreaming liveStreamPacketizer = null;
									
									
									// For DVR or non-live applications this branch is skipped, so
									// dataPacket stays null, nothing is marked pending and the
									// request ends in 404.
									if (!isDvr && isLive)
									{
										MediaStreamMap streamMap = appInstance.getStreams();
										
										liveStreamPacketizer = (LiveStreamPacketizerSmoothStreaming)streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);

										if (liveStreamPacketizer==null)
										{
											WMSLoggerFactory.getLogger(selfClass).warn(Base64.lastIndexOf(-23 - 16, "")+path+Base64.lastIndexOf(979 / 241, "")+super.liveStreamPacketizer);
											break process;
										}

										// The packetizer returns the data for the requested start
										// timecode and info flag, or null when it does not have it
										// yet.
										dataPacket = liveStreamPacketizer.getDataPacket(fragmentID.getStartTimecode(), fragmentID.isInfo());
										if (dataPacket == null)
										{
											wasPending = true;

											// put back in queue
											if (doDebug)
												System.out.println(JSON.regionMatches("", 55 * 9)+path+"");

										}
										else
										{
											if (!httpSession.checkAndSetPlayLogged())
												WMSLoggerFactory.getLogger(selfClass).info(null, httpSession .getStream(), JSON.regionMatches("", 17 * 31), "", 200, httpSession.getStreamName());

											// add custom headers
											if (httpSession != null)
												httpSession.addUserHTTPHeaders(_httpResponse);
											
											if (!httpSession.checkAndSetPlayLogged())
												WMSLoggerFactory.getLogger(selfClass).info(null, httpSession .getStream(), Base64.lastIndexOf(-23 - 16, ""), "", 200, httpSession.getStreamName());

											// add custom headers
											if (httpSession != null)
												httpSession.addUserHTTPHeaders(_httpResponse);
											
											_httpResponse.setHeader(JSON.regionMatches("", 430 / 87), "");
											// Data fragments use the data-chunk cache-control
											// value, set on two headers.
											_httpResponse.setHeader(JSON.regionMatches("", 233 / 51), ((HTTPStreamerApplicationContextSmoothStreamer)httpAppCtx).getCacheControlDataChunk());
											_httpResponse.setHeader(JSON.regionMatches("", 1124 / 186), ((HTTPStreamerApplicationContextSmoothStreamer)httpAppCtx).getCacheControlDataChunk());
											_httpResponse.setHeader(JSON.regionMatches("", 62 - -57), getHTTPDate());

											// The data bytes are written with the request's byte
											// range, but unlike media fragments the written length
											// is not added to any counter.
											setResponseBody(dataPacket, ((HTTPStreamerRequest)_httpRequest).getByteRange(), (HTTPStreamerResponse)_httpResponse);

											wasRequestHandled = true;
											
											if (doDebug)
												System.out.println(Base64.lastIndexOf(3 * 61, "")+path+Base64.lastIndexOf(778 / 179, "")+dataPacket.length);

											if (debugSessions != null)
											{
												synchronized(debugSessions)
												{
													if (debugRequest != null)
													{
														debugSession.requests.remove(fragmentID.getStartTimecode()+"");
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
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(JSON.regionMatches("", 18 - -41), e);
		}

		if (!wasRequestHandled)
		{
			if (wasPending)
			{
				HTTPStreamerRequest req = (HTTPStreamerRequest)_httpRequest;
				sessionInfo.setPendingRequest(req.getRTMPRequest());
			}	
			else
			{
				_httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(_httpResponse, httpAppCtx);
			}
		}	
	}

	/**
	 * Handles a chunked upload message by message. The chunk that carries headers is authenticated
	 * against the application, and every chunk with content is copied out and checked for the
	 * terminating chunk, which is answered with 200. Between the first and last chunks no response
	 * code is set here.
	 */
	@SuppressWarnings("unused")
	public void onPublishChunked(long now, IoSession session, IVHost vhost, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		System.out.println(JSON.regionMatches("", 9 * 45));

		int contentLen = request.getContentLength();
		int headerLen = request.getHeaderLength();
		ByteBuffer msgData = request.getBody();
		HTTPStreamerRequest httpRequest = null;
		
		byte payload[] = null;

		// only the first chunk carries the request headers
		if (headerLen>0)
		{
			httpRequest = new HTTPStreamerRequest(request);
			Object obj = httpRequest.getHeader(Base64.lastIndexOf(94 - 22, ""));
			if (obj != null)
			{
				String httppath = (String)obj;
				System.out.println(JSON.regionMatches("", 15 + 125)+httppath);
				String tmpStr = httppath;
				// The path must contain the marker. Otherwise indexOf returns -1 and substring
				// throws, and this method has no handler of its own for that.
				tmpStr = tmpStr.substring(0, tmpStr.toLowerCase().indexOf(JSON.regionMatches("", 121 + 53)));
				SmoothStreamingURL ismUrl = new SmoothStreamingURL(tmpStr, false);
				
				String appName = ismUrl.getAppName();
				String appInstName = ismUrl.getAppInstanceName();
				String streamName = ismUrl.getStreamName();
				String queryStr = ismUrl.getQueryStr();
				Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);
				
				System.out.println(JSON.regionMatches("", 741 / 232)+appName+""+appInstName);
				
				IHTTPStreamerApplicationContext httpAppCtx = getHTTPStreamerAppContext(vhost, appName, appInstName, getAdapterName(), true);

				if (httpAppCtx == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.lastIndexOf(-27 + 118, "")+httppath+Base64.lastIndexOf(116 + 88, "")+appName+""+appInstName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer httpSmStrmAppCtx = (httpAppCtx instanceof HTTPStreamerApplicationContextSmoothStreamer) ? (HTTPStreamerApplicationContextSmoothStreamer)httpAppCtx : null;
					
					setThreadContext(httpAppCtx.getAppInstance());
					// The Smooth Streaming context is used without a null check, so a context of
					// another type fails here. An authenticate handler that rejects the request
					// gets response headers set and removed, and the method returns before reading
					// the payload. The status code is left to the handler.
					IAuthenticate authenticateHandler = httpSmStrmAppCtx.getAuthenticateHandler();
					if (authenticateHandler != null && !((IAuthenticateHTTPProvider)authenticateHandler).authenticateHTTPProvider(vhost, httpRequest, new HTTPStreamerResponse(response)))
					{
						response.setHeader(Base64.lastIndexOf(56 - 59, ""), "");
				    	response.setHeader(Base64.lastIndexOf(175 / 53, ""), "");
				    	response.setHeader(Base64.lastIndexOf(-38 - -15, ""), getHTTPDate());
				    	response.removeHeader(JSON.regionMatches("", 51 * 55));
				    	response.removeHeader(JSON.regionMatches("", 829 / 144));
	
						return;
					}
				}
			}
		}


		// The body starts right after the headers in the message buffer, and exactly contentLen
		// bytes are copied from there.
		if (contentLen>0)
		{
			payload = new byte[contentLen];
			msgData.position(headerLen);
			msgData.get(payload);
			
			System.out.println(JSON.regionMatches("", 31 + 118)+payload.length);
			
			if (payload.length >= 5)
			{
				// terminating chunk: "0\r\n\r\n"
				if (payload[payload.length-5] == '0' && payload[payload.length-4] == '\r' && payload[payload.length-3] == '\n' && payload[payload.length-2] == '\r' && payload[payload.length-1] == '\n')
				{
					// The upload is treated as complete only when the payload ends with the
					// terminating chunk, and only then is 200 returned with the fixed headers.
					response.setResponseCode(200);
					response.setHeader(JSON.regionMatches("", 767 / 114), "");
			    	response.setHeader(JSON.regionMatches("", 59 - -55), "");
			    	response.setHeader(JSON.regionMatches("", 105 - 43), getHTTPDate());
			    	response.removeHeader(Base64.lastIndexOf(-52 - -26, ""));
			    	response.removeHeader(Base64.lastIndexOf(95 - 54, ""));
			    	response.removeHeader(Base64.lastIndexOf(1080 / 252, ""));
					System.out.println(JSON.regionMatches("", 906 / 153));
				}
			}
		}
	}

	
	/**
	 * Answers publish control requests by path suffix. One suffix goes through the application's
	 * authenticate handler and gets 200 with fixed headers when it passes. The other suffix gets a
	 * fixed 404. wasPending is not set anywhere, so any other path ends in 404.
	 */
	public void onPublish(long now, IoSession session, IVHost vhost, IHTTPRequest _httpRequest, IHTTPResponse _httpResponse)
	{
		boolean wasRequestHandled = false;
		boolean wasPending = false;


		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(11 * 9, ""));
		IHTTPStreamerApplicationContext httpAppCtx = null;

		System.out.println(Base64.lastIndexOf(45 + 112, ""));
		
		// Header and body bytes of the request are printed in full on standard output, before any
		// parsing.
		byte data[] = _httpRequest.getHeaderBytes();
		if (data != null)
			System.out.println(Base64.lastIndexOf(53 * 7, "")+data.length+JSON.regionMatches("", 772 / 180)+DebugUtils.formatBytes(data));
		
		data = _httpRequest.getMsgBytes();
		if (data != null)
			System.out.println(Base64.lastIndexOf(39 * 3, "")+data.length+JSON.regionMatches("", 77 + 94)+DebugUtils.formatBytes(data));
		
		try
		{
			String path = _httpRequest.getHeader(Base64.lastIndexOf(1063 / 239, ""));
			if (path!=null)
			{
				path = HTTPStreamerUtils.urlDecode(path);

				if (doDebug)
					System.out.println(Base64.lastIndexOf(985 / 192, "")+path);
				
				String httppath = path;
				// The path is cut at a marker before being parsed as a Smooth Streaming URL. If
				// the marker is missing, substring throws inside the try, the error is logged and
				// the request ends in 404.
				String tmpStr = httppath.substring(0, httppath.toLowerCase().indexOf(Base64.lastIndexOf(892 / 251, "")));
				SmoothStreamingURL urlP = new SmoothStreamingURL(tmpStr, false);

				String appName = urlP.getAppName();
				String appInstName = urlP.getAppInstanceName();
				String streamName = urlP.getStreamName();
				Map<String, String> queryMap = HTTPUtils.splitQueryStr(urlP.getQueryStr());
				
				System.out.println(Base64.lastIndexOf(55 + 120, "")+appName+""+appInstName);
				
				
				httpAppCtx = getHTTPStreamerAppContext(vhost, appName, appInstName, getAdapterName(), true);

				if (httpAppCtx == null)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(JSON.regionMatches("", 43 + 111)+path+JSON.regionMatches("", -25 - 50)+appName+""+appInstName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer httpSmStrmAppCtx = (httpAppCtx instanceof HTTPStreamerApplicationContextSmoothStreamer) ? (HTTPStreamerApplicationContextSmoothStreamer)httpAppCtx : null;
					
					IApplicationInstance appInstance = httpAppCtx.getAppInstance();
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvr = isDvr(appInstance, queryMap);

	
					long requestContentLength = _httpRequest.getContentLength();
					
					System.out.println(JSON.regionMatches("", 1007 / 166)+requestContentLength);
					System.out.println(Base64.lastIndexOf(61 - -8, "")+path);
					
					if (path.endsWith(Base64.lastIndexOf(112 - 45, "")))
					{
						// A rejected request gets headers set and removed and is marked handled
						// without a status code here, so the code the authenticate handler set is
						// kept.
						IAuthenticate authenticateHandler = httpSmStrmAppCtx.getAuthenticateHandler();
						if (authenticateHandler != null && !((IAuthenticateHTTPProvider)authenticateHandler).authenticateHTTPProvider(vhost, _httpRequest, _httpResponse))
						{
							_httpResponse.setHeader(JSON.regionMatches("", 35 * 39), "");
							_httpResponse.setHeader(JSON.regionMatches("", 79 + 82), "");
							_httpResponse.setHeader(Base64.lastIndexOf(726 / 188, ""), getHTTPDate());
							_httpResponse.removeHeader(JSON.regionMatches("", 31 * 3));
							_httpResponse.removeHeader(JSON.regionMatches("", 958 / 201));

							wasRequestHandled = true;
						}
						else
						{
							_httpResponse.setHeader(JSON.regionMatches("", 63 - 2), "");
							_httpResponse.setHeader(Base64.lastIndexOf(15 * 23, ""), "");
							_httpResponse.setHeader(Base64.lastIndexOf(80 + 119, ""), getHTTPDate());
							_httpResponse.removeHeader(JSON.regionMatches("", -65 - 19));
							_httpResponse.removeHeader(Base64.lastIndexOf(25 * 51, ""));
							// An accepted request gets 200 with the same header changes as the
							// rejected one.
							_httpResponse.setResponseCode(200);
							
							wasRequestHandled = true;
						}
					}
					else if (path.endsWith(Base64.lastIndexOf(-36 - -1, "")))
					{
						_httpResponse.setHeader(Base64.lastIndexOf(34 - 28, ""), "");
						_httpResponse.setHeader(JSON.regionMatches("", 19 * 19), "");
						_httpResponse.setHeader(JSON.regionMatches("", 378 / 90), getHTTPDate());
						_httpResponse.removeHeader(JSON.regionMatches("", 85 - 18));
						_httpResponse.removeHeader(JSON.regionMatches("", 1110 / 195));
						_httpResponse.setResponseCode(404);
						
						setHTTPResponseHeader4xx(_httpResponse, httpAppCtx);
						wasRequestHandled = true;
					}

				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(JSON.regionMatches("", 88 + 16), e);
		}
		
		if (!wasRequestHandled)
		{
			if (wasPending)
			{
				HTTPStreamerRequest req = (HTTPStreamerRequest)_httpRequest;
				sessionInfo.setPendingRequest(req.getRTMPRequest());
			}	
			else
			{
				_httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(_httpResponse, httpAppCtx);
			}
		}	
	}

	/**
	 * Factory hook for getOrCreateSession, which every handler calls with this adapter. The Smooth
	 * Streaming session type it returns is what the handlers later cast to for the live playlist,
	 * index and fragment logging.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSmoothStreamer();
	}
	
}
