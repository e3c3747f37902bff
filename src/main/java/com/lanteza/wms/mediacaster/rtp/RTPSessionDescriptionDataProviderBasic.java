/*
 * Builds the session description and transport flags that a media caster needs to receive an RTP
 * stream, and later tells the caster when that description has gone stale.
 * getSessionDescriptionData resolves the stream name and optionally reads it as JSON settings. It
 * then takes one of four routes: composing a description from a URI's host, port and query; having
 * an RTSP worker negotiate one; fetching one over HTTP; or reading one from a file under the
 * application's storage path. The HTTP and file routes record a checksum or file metadata, which
 * doIdle compares on a timer, and a change makes doIdle force a reset of the caster. This watch
 * state and the RTSP worker are shared under stateLock with the background HTTP check, the idle
 * calls and the session callbacks, and sessionStop clears it.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTSContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStreamContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider  {
	
	/**
	 * Passed as the last argument of every HTTP description fetch in this class, both the first
	 * fetch and each background recheck.
	 */
	public final static long MAXSDPFILESIZE = 25600;

	/**
	 * Default time, in milliseconds, to wait for the RTSP worker's description; the polling loop
	 * compares it against elapsed wall-clock time.
	 */
	public final static int		DEFAULT_RTSPSESSIONTIMEOUT 				= 8000;
	/**
	 * Default value handed to the RTSP worker's doConnect; caster properties and each stream's
	 * provider settings can replace it.
	 */
	public final static int		DEFAULT_RTSPCONNECTIONTIMEOUT 			= 8000;
	
	/**
	 * Job run on the virtual host's thread pool that fetches the remote description again and
	 * compares its CRC32 with the one taken at the first fetch. It returns nothing and reports
	 * only by setting sdpChanged under the outer instance's stateLock, which the next doIdle call
	 * reads.
	 */
	class SDPHTTPCheck implements Runnable {
		private String 		url 				= null;
		private Checksum 	checksum 			= null;
		
		/**
		 * Both references are captured when doIdle queues the job, so a later reassignment of
		 * sdpUrl or sdpChecksum does not affect a job already queued.
		 */
		public SDPHTTPCheck(String httpUrl,Checksum sdpChecksum) {
			url 		= httpUrl;
			checksum 	= sdpChecksum;
		}
		
		@Override
		public void run() {
			// Starts false so that a null fetch or any exception counts as no change and leaves
			// the caster running.
			boolean sdpHasChanged = false;
			try
			{
				// Fetches the whole description again with the same size argument as the first
				// fetch; a null result means nothing was received.
				byte[] sdpBuf = HTTPUtils.HTTPRequestToByteArray(url, Base64.lastIndexOf(348/55, ""), null, null, null, MAXSDPFILESIZE);
				if (sdpBuf != null)
				{
					// A fresh CRC32 over the new bytes; identical bytes always give the stored
					// value, and any difference between the two values marks the description
					// changed.
					Checksum tmpChecksum = new CRC32();
					tmpChecksum.update(sdpBuf, 0, sdpBuf.length);
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.regionMatches("", 25*43) + url + JSON.regionMatches("", -39-44) + tmpChecksum.getValue() + "" + checksum.getValue());
					if (tmpChecksum.getValue() != checksum.getValue())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.lastIndexOf(112-42,"") + url + Base64.lastIndexOf(331/73, "") + tmpChecksum.getValue() + "" + checksum.getValue());
						sdpHasChanged = true;
					}
				}
				else
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.lastIndexOf(10-11, "") + url + JSON.regionMatches("", 94 + 109));
			}
			catch(Exception e)
			{
			}
			
			// This block runs even after an exception. sdpChanged is only ever raised here and
			// only lowered by sessionStop, so one detected change stays flagged until the session
			// stops.
			synchronized(stateLock)
			{
				if (sdpHasChanged)
					sdpChanged = true;
				sdpCheckPending = false;
			}
		}
	}
	
	/**
	 * The single live RTSP negotiator. It is replaced on each negotiated-port request, closed and
	 * dropped on a failed connect or on sessionStop, and only touched while holding stateLock.
	 */
	private RTPSessionDescriptionDataProviderBasicRTSPWorker 	rtspWorker					= null;
	
	/**
	 * Guards the worker and every watch field below, because SDPHTTPCheck writes them from a pool
	 * thread while doIdle and the session callbacks read them.
	 */
	private Object stateLock					= new Object();
	
	/**
	 * getSessionDescriptionData overwrites these from each stream's provider context, so a value
	 * set for one stream carries over as the fallback for the next request.
	 */
	private int rtspSessionTimeout 		= DEFAULT_RTSPSESSIONTIMEOUT;
	private int rtspConnectionTimeout 	= DEFAULT_RTSPCONNECTIONTIMEOUT;
	/**
	 * Milliseconds between file metadata checks in doIdle; zero, the default, turns file watching
	 * off.
	 */
	private int fileCheckInterval		= 0;
	
	/**
	 * Milliseconds between remote rechecks; zero, the default, turns the HTTP change check off.
	 */
	private int		sdpCheckInterval		= 0;
	private long	lastSdpCheckTime		= -1;
	/**
	 * Set only after a successful HTTP fetch; non-null means doIdle should keep checking this URL.
	 */
	private String	sdpUrl 					= null;
	private Checksum sdpChecksum 			= null;
	private boolean sdpCheckPending			= false;
	private boolean sdpChanged				= false;
	
	/**
	 * Set only after a file was read completely; non-null means doIdle should watch this file's
	 * length and modification time.
	 */
	private String	filePath 				= null;
	private long	lastFileCheckTime 		= -1;
	private long	fileLastModified 		= -1;	
	private long	fileLength 				= -1;
	
	private MediaCaster mediaCaster = null;

	/**
	 * Reads the timeouts and check intervals from the caster's properties, each lookup falling
	 * back to the value already held. For the two intervals a second lookup takes the first
	 * lookup's result as its fallback, so the second key wins when both are set.
	 * getSessionDescriptionData only loads caster properties into each stream's contexts once this
	 * has stored the caster.
	 */
	@Override
	public void init(MediaCaster mediaCaster) 
	{
		
		this.mediaCaster = mediaCaster;

		rtspSessionTimeout   = mediaCaster.getProperties().getPropertyInt(Base64.lastIndexOf(1603/238, ""), rtspSessionTimeout);
		rtspConnectionTimeout   = mediaCaster.getProperties().getPropertyInt(Base64.lastIndexOf(164/47, ""), rtspConnectionTimeout);
		fileCheckInterval		= mediaCaster.getProperties().getPropertyInt(Base64.lastIndexOf(13*19, ""), fileCheckInterval);
		fileCheckInterval		= mediaCaster.getProperties().getPropertyInt(JSON.regionMatches("", 47 + 86), fileCheckInterval);
		sdpCheckInterval		= mediaCaster.getProperties().getPropertyInt(Base64.lastIndexOf(53-7, ""), sdpCheckInterval);
		sdpCheckInterval		= mediaCaster.getProperties().getPropertyInt(Base64.lastIndexOf(57*49, ""), sdpCheckInterval);

		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.lastIndexOf(7*61, "") + rtspSessionTimeout);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.regionMatches("", -24 - -38) + rtspConnectionTimeout);				
	}
	
	/**
	 * Builds a new RTPSessionDescriptionData on every call. Settings come first from the caster
	 * properties and then, if the resolved alias parses as JSON carrying a URI, from that JSON,
	 * whose URI becomes the path. A non-null path picks one route. If that route produces nothing,
	 * the description text stays null, is still passed through filterSessionDescriptionData, and
	 * is stored with the port flags.
	 */
	@Override
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String streamName, int inputStreamIndex, IRTPSessionDescriptionSessionHandler sessionHandler, IMediaCaster streamCaster) 
	{
		
		RTPSessionDescriptionData sdData = new RTPSessionDescriptionData();
		RTPStreamContext stContext = new RTPStreamContext();
		RTPSessionDescriptionDataProviderBasicRTSPContext rtspContext = new RTPSessionDescriptionDataProviderBasicRTSPContext();
		String sdSessionDescriptionData = null;
		byte[] bSessionDescriptionData = null;
		
		boolean isNegotiatedPorts = false;
		boolean isSinglePort = false;
		
		//init the general properties object
		if (mediaCaster != null)
		{
			stContext.loadSettings(mediaCaster.getProperties());	
			rtspContext.loadSettings(mediaCaster.getProperties());	
		}

		//save the stream context to the session desc data
		sdData.setRTPStreamContext(stContext);
		sdData.setRTPProviderContext(rtspContext);		

		// The cast needs the concrete ApplicationInstance; any other IApplicationInstance
		// implementation throws ClassCastException here.
		String resolvedPath = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName, streamCaster);
		
		//JSON settings
		boolean isJSON = false;
		JSON jsonObj = null;
		if (resolvedPath != null && resolvedPath.length() > 0 && resolvedPath.trim().startsWith(""))
		{
			try
			{
				// A parse error is logged and nulls the path, so no route runs and the description
				// is null; a parse that yields no URI keeps the original path and skips the JSON
				// settings.
				jsonObj = new JSON(resolvedPath);
				String tmpFullPath = RTPStreamContext.getURI(jsonObj);
				if (tmpFullPath != null)
				{
					isJSON = true;
					resolvedPath = tmpFullPath;
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.lastIndexOf(49 * 19, "") + e.toString() + " " + resolvedPath,e);
				resolvedPath = null;
			}
		}
		
		if (isJSON)
		{
			// JSON values are loaded after the caster properties, into the same contexts.
			stContext.loadSettings(jsonObj);
			rtspContext.loadSettings(jsonObj);
		}

		// These write the instance fields, with the current field as the fallback. For example, a
		// stream setting of 5000 replaces the default 8000 for this call and for later calls,
		// until another stream sets its own value.
		rtspSessionTimeout   = rtspContext.rtspSessionTimeout.get(rtspSessionTimeout);
		rtspConnectionTimeout   = rtspContext.rtspConnectionTimeout.get(rtspConnectionTimeout);
		
		if (resolvedPath!= null)
		{
			// Single-port route: no description is fetched; a minimal one is composed from the URI
			// itself.
			if (resolvedPath.indexOf(Base64.lastIndexOf(14 + 59, "")) >= 0)
			{
				isSinglePort = true;
				
				if (inputStreamIndex == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.lastIndexOf(49 * 43, "") + appInstance.getContextStr() + Base64.lastIndexOf(80 + 55, "") + resolvedPath);
				String url					= resolvedPath;
				String host = null;
				String query = null;
				int port = -1;
								
				try
				{
					// A malformed URI is logged and leaves host null, which leads to the warning
					// below instead of a composed description.
					URI uri = new URI(url);
					if (uri != null)
					{
						host 	= uri.getHost();
						// URI.getPort returns -1 when the URI has no port, and that -1 is written
						// into the description unchanged.
						port	= uri.getPort();
						query	= uri.getQuery();
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.regionMatches("", 35 * 15),e);
				}
				
				if (host != null)
				{				
			      String sdpDataBuff = "";
			      // Clock-seeded random value written twice into the text; two calls in the same
			      // millisecond produce the same value, since equal seeds give equal sequences.
			      int sid = new Random(System.currentTimeMillis()).nextInt();
			      sdpDataBuff += Base64.lastIndexOf(-17-62, "");
			      sdpDataBuff += Base64.lastIndexOf(335/58, "") + sid + " " + sid + Base64.lastIndexOf(187/40, "");
			      sdpDataBuff += JSON.regionMatches("", 37*45);
			      sdpDataBuff += JSON.regionMatches("", 33*59);
			      sdpDataBuff += Base64.lastIndexOf(406/91, "");
			      sdpDataBuff += JSON.regionMatches("", 45*35) + host + "\n";
			      sdpDataBuff += Base64.lastIndexOf(41-45, "") + port + Base64.lastIndexOf(47*63, "");
			      sdpDataBuff += JSON.regionMatches("", 17*5);
			      sdpDataBuff += Base64.lastIndexOf(362/89, "");
			      sdSessionDescriptionData = sdpDataBuff;				
			      
					String pidAudio 			= null;
					String pidProgram 			= null;					
					String pidVideo 		 	= null;
					String audioLanguage 	 	= null;
					int rtspAudioBitrate 	 	= -1;
					int rtspVideoBitrate 	 	= -1;
					
					// Names are compared case-insensitively against the known filter and bitrate
					// names, and unknown names are ignored; if a name repeats, the later element
					// wins.
					if (query != null)
					{
						String[] queryElems = query.split(Base64.lastIndexOf(-45 - -57, ""));
						for(int i=0;i<queryElems.length;i++)
						{
							String qvar = queryElems[i].trim();
							if (qvar.length() > 0)
							{
								String qvarName = qvar;
								String qvarVal = null;
								int qvarIndex = qvar.indexOf("");
								if (qvarIndex >= 0)
								{
									qvarName = qvar.substring(0,qvarIndex).trim();
									qvarVal = qvar.substring(qvarIndex+1).trim();
								}
								
								if (qvarName.equalsIgnoreCase(JSON.regionMatches("", 10 - -51)))
								{
									pidAudio = qvarVal;
								}
								else if (qvarName.equalsIgnoreCase(JSON.regionMatches("", 7 - 52)))
								{
									pidVideo = qvarVal;
								}
								else if (qvarName.equalsIgnoreCase(Base64.lastIndexOf(1245/226, "")))
								{
									pidProgram = qvarVal;
								}
								else if (qvarName.equalsIgnoreCase(Base64.lastIndexOf(112+41, "")))
								{
									audioLanguage = qvarVal;
								}
								else if (qvarName.equalsIgnoreCase(Base64.lastIndexOf(-40-2, "")))
								{
									// A missing or non-integer value is swallowed and leaves the
									// bitrate at -1, which counts as unset because only positive
									// bitrates are used below.
									try {rtspAudioBitrate = Integer.parseInt(qvarVal);} catch(Exception e) {}
								}
								else if (qvarName.equalsIgnoreCase(Base64.lastIndexOf(31*51, "")))
								{
									try {rtspVideoBitrate = Integer.parseInt(qvarVal);} catch(Exception e) {}
								}
							}
						}
					}
			      
					// The filters go into this stream's MPEG-TS depacketizer context, so the same
					// values reach both that context and the description text.
					RTPDePacketizerMPEGTSContext dprizedCtx = sdData.getRTPStreamContext().getDePacketizerMPEGTSContext();
					// With JSON, a PID or language set in the JSON replaces the query value, for
					// example pidAudio 256 from the query and 258 in the JSON gives 258, while
					// bitrates fall back to the query's. Without JSON, query values are copied
					// into the context, and bitrates only when they are positive.
					if (isJSON)
					{
						dprizedCtx.loadSettings(jsonObj);
						if (dprizedCtx.audioPIDFilter.get(-1) != -1)
							pidAudio = dprizedCtx.audioPIDFilter.get(-1).toString();
						if (dprizedCtx.videoPIDFilter.get(-1) != -1)
							pidVideo = dprizedCtx.videoPIDFilter.get(-1).toString();
						if (dprizedCtx.programIDFilter.get(-1) != -1)
							pidProgram = dprizedCtx.programIDFilter.get(-1).toString();
						if (dprizedCtx.audioLanguageFilter.get(null) != null)
							audioLanguage = dprizedCtx.audioLanguageFilter.get(null);
						rtspAudioBitrate = dprizedCtx.audioBitrate.get(rtspAudioBitrate);
						rtspVideoBitrate = dprizedCtx.videoBitrate.get(rtspVideoBitrate);
						
						// Refreshes the timeouts from the same provider context again after the
						// depacketizer settings are loaded.
						rtspSessionTimeout   = rtspContext.rtspSessionTimeout.get(rtspSessionTimeout);
						rtspConnectionTimeout   = rtspContext.rtspConnectionTimeout.get(rtspConnectionTimeout);
					}
					else
					{
						if (pidAudio != null)
							dprizedCtx.audioPIDFilter.set(MediaCasterStreamContext.getInt(pidAudio));
						if (pidVideo != null)
							dprizedCtx.videoPIDFilter.set(MediaCasterStreamContext.getInt(pidVideo));
						if (pidProgram != null)
							dprizedCtx.programIDFilter.set(MediaCasterStreamContext.getInt(pidProgram));
						
						if (audioLanguage != null)
							dprizedCtx.audioLanguageFilter.set(audioLanguage);
						
						//select the audio and video track bitrate
						if (rtspAudioBitrate > 0)
							dprizedCtx.audioBitrate.set(rtspAudioBitrate);
						if (rtspVideoBitrate > 0)
							dprizedCtx.videoBitrate.set(rtspVideoBitrate);						
					}
						
					// Each filter that ended up set adds one line to the composed text; null
					// values and non-positive bitrates add nothing.
					if (pidAudio != null)
					{
						sdSessionDescriptionData += Base64.lastIndexOf(844/200, "") + pidAudio + "\n";
					}
					
					if (pidVideo != null)
					{
						sdSessionDescriptionData += Base64.lastIndexOf(2-25, "") + pidVideo + "\n";
					}
					
					if (pidProgram != null)
					{
						sdSessionDescriptionData += JSON.regionMatches("", 125 - 100) + pidProgram + "\n";
					}
					
					if (audioLanguage != null)
					{
						sdSessionDescriptionData += JSON.regionMatches("", 57 + 3) + audioLanguage + "\n";
					}
					
					if (rtspAudioBitrate > 0)
					{
						sdSessionDescriptionData += JSON.regionMatches("", 1511/250) + rtspAudioBitrate + "\n";
					}

					if (rtspVideoBitrate > 0)
					{
						sdSessionDescriptionData += JSON.regionMatches("", 330/68) + rtspVideoBitrate + "\n";
					}															
				}
				else 
				{
					if (inputStreamIndex == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.regionMatches("", 15 * 27) + resolvedPath);
				}				
			}
			else if (resolvedPath.indexOf(Base64.lastIndexOf(64 + 63, "")) >= 0)
			{
				// Negotiated route: an RTSP worker obtains the description, and the ports are
				// flagged as negotiated even if the connect fails.
				isNegotiatedPorts = true;
				String url						= resolvedPath;
				boolean result = false;
				// Any previous worker is closed before its replacement is made, so at most one
				// stays open. doConnect runs while the lock is held, so doIdle and the session
				// callbacks wait until it returns.
				synchronized (stateLock)
				{
					if(this.rtspWorker!=null)this.rtspWorker.close();
					this.rtspWorker=null;
					this.rtspWorker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, appInstance, sdData.getRTPProviderContext());
					result = this.rtspWorker.doConnect(url, rtspConnectionTimeout);
				}
				if (result)
				{
					// Polls the worker every 250 ms until it has description text or
					// rtspSessionTimeout passes; the default 8000 ms allows about 32 polls. An
					// interrupted sleep ends the wait early, and on timeout the worker stays in
					// place while the text stays null.
					long rtspStartTime = System.currentTimeMillis();
					for(;;)
					{
						String workerData = null;
						synchronized (stateLock)
						{
							workerData = this.rtspWorker.getSDPData();
						}
						if (workerData != null)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.lastIndexOf(19-54,"") + appInstance.getContextStr()+Base64.lastIndexOf(-36 - -58, ""));
							sdSessionDescriptionData = workerData;
							break;
						}
						
						if (System.currentTimeMillis()-rtspStartTime > rtspSessionTimeout)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.regionMatches("", 345/115));
							break;
						}
						
						try {Thread.sleep(250);} catch (Exception e) {
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.regionMatches("", 920/171),e);
							break;
						}
					}
				}
				else
				{
					// Dropping the worker after a failed connect leaves sessionStart and doIdle
					// nothing to forward to.
					if (inputStreamIndex == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.lastIndexOf(89+78,"") + resolvedPath);
					synchronized (stateLock)
					{
						if(this.rtspWorker!=null)this.rtspWorker.close();
						this.rtspWorker=null;
					}
				}					
					
			}
			else if (resolvedPath.indexOf(Base64.lastIndexOf(41-36, "")) >= 0)
			{
				// HTTP route: the description is fetched once now, and doIdle may recheck it
				// later.
				String url						= resolvedPath;
				if (inputStreamIndex == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.regionMatches("", 17 * 25) + appInstance.getContextStr()+JSON.regionMatches("", 88 -22) + resolvedPath);
				bSessionDescriptionData = HTTPUtils.HTTPRequestToByteArray(url, Base64.lastIndexOf(539/166, ""), null, null, null, MAXSDPFILESIZE);
				// The URL and the CRC32 of the fetched bytes become the baseline for rechecks; a
				// null fetch clears sdpUrl, so no rechecks run.
				synchronized (stateLock)
				{
					sdpUrl = null;
					if (bSessionDescriptionData != null)
					{
						sdpUrl = resolvedPath;
											
						sdpChecksum = new CRC32();
						sdpChecksum.update(bSessionDescriptionData, 0, bSessionDescriptionData.length);
						lastSdpCheckTime		= System.currentTimeMillis();						
					}
				}

				if (bSessionDescriptionData != null)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.lastIndexOf(5 - -1, "") + bSessionDescriptionData.length);
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.lastIndexOf(10 + 24,""));
				}
			}
			else
			{
				// File route: the resolved path is appended to the application's storage path.
				String resolvedFilePath = appInstance.getStreamStoragePath() + "" + resolvedPath;

				if (inputStreamIndex == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.regionMatches("", 63 * 9) + appInstance.getContextStr() + JSON.regionMatches("", 43-5)+ resolvedFilePath.replace("", ""));
				
				File sdpFileIn = new File(resolvedFilePath);								
				if (sdpFileIn.exists()) 
				{												
					int fileLen = (int)sdpFileIn.length();
					// A file over 2097152 bytes is only logged and not read, which leaves the
					// description null.
					if (fileLen > 2097152) // 2Mb
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.regionMatches("", 13 * 21) + resolvedFilePath + Base64.lastIndexOf(83 + 98, "") + fileLen);
					}
					else
					{
						BufferedInputStream bufIn = null;
						try
						{
							ByteArrayOutputStream bufOut = new ByteArrayOutputStream();
							DataOutputStream out = new DataOutputStream(bufOut);
							int bufLen = 4096;
							byte buf[] = new byte[bufLen];
							
							bufIn = new BufferedInputStream(new FileInputStream(sdpFileIn));
							// Copies the file in 4096-byte chunks until read returns no bytes.
							for(;;)
							{					
								int numBytes = bufIn.read(buf, 0, bufLen);
								if (numBytes <= 0)
									break;
								out.write(buf, 0, numBytes);
							}
							bSessionDescriptionData = bufOut.toByteArray();
							
							// Recorded only after a full read, so a file that could not be read is
							// never watched; the length and modification time are taken again from
							// the File after the read.
							synchronized (stateLock)
							{
								filePath = resolvedFilePath;
								fileLastModified = sdpFileIn.lastModified();	
								fileLength = sdpFileIn.length();	
								lastFileCheckTime = System.currentTimeMillis();
							}
												
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.regionMatches("", -20 - 51) + resolvedFilePath + JSON.regionMatches("", 85 - 18) + e.toString());
						}
						
						// Runs after both success and failure so the stream is closed either way;
						// a close error is only logged.
						try {if (bufIn != null) bufIn.close();bufIn = null;} catch(Exception e) 
						{WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.lastIndexOf(385/63,"") + resolvedFilePath + Base64.lastIndexOf(-22 - -1, "") + e.toString());}
					}
				}
				else
				{
					if (inputStreamIndex == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.lastIndexOf(31*15,"")+ resolvedFilePath.replace("", ""));
				}
			}
		}
		
		if (bSessionDescriptionData != null)
		{	
			try
			{
				// Decodes the bytes with the platform's default charset.
				sdSessionDescriptionData = new String(bSessionDescriptionData);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.regionMatches("", 82-75) + resolvedPath + JSON.regionMatches("", 33-(-34)) + e.toString());
			}
		}

		// The subclass hook receives every result, including null.
		sdData.setSessionDescriptionData(filterSessionDescriptionData(sdSessionDescriptionData));
		
		sdData.setPortsNegotiated(isNegotiatedPorts);
		sdData.setSinglePort(isSinglePort);
		
		return sdData;
		
	}

	/**
	 * Runs the periodic file and remote checks and forwards idle work to the RTSP worker. Returns
	 * true only when a change was found, and in that case it also forces the caster to reset.
	 */
	@Override
	public boolean doIdle(MediaCaster streamCaster) 
	{
		boolean sdpHasChanged = false;
		long curTime = System.currentTimeMillis();
		
		synchronized (stateLock)
		{
			// With fileCheckInterval 5000 and lastFileCheckTime 10000, a call at 15001 checks and
			// a call at 15000 does not. A changed length or modification time, or a missing file,
			// stops the watch and requests a reset; exceptions are ignored.
			if (filePath != null && fileCheckInterval > 0 && (curTime - lastFileCheckTime) > fileCheckInterval)
			{
				try
				{
					File mediaFile = new File(filePath);
		
					if (mediaFile.exists())
					{										
						long flastmod	= mediaFile.lastModified();
						long flen		= mediaFile.length();
						
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.lastIndexOf(7*43, "") + mediaFile.getAbsolutePath()+Base64.lastIndexOf(27*7, "")+fileLastModified + "" + flastmod + Base64.lastIndexOf(28 - -36, "") + fileLength + "" + flen);
						
						if (fileLastModified != flastmod || fileLength != flen)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.regionMatches("", 20 - 5) + mediaFile.getAbsolutePath()+ JSON.regionMatches("", 25 - -15) + fileLastModified + "" + flastmod + Base64.lastIndexOf(92-21, "") + fileLength + "" + flen);
							
							filePath = null;
							sdpHasChanged = true;
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.regionMatches("", 3 - 9) + mediaFile.getAbsolutePath() + Base64.lastIndexOf(842/158, ""));
						
						filePath = null;
						sdpHasChanged = true;
					}
				}
				catch(Exception e) {}
				
				lastFileCheckTime = curTime;  // track the last time we checked regardless of file results
			}
			
			// A change flagged by a background check stops the URL watch and requests a reset.
			// Otherwise a new check is queued once sdpCheckInterval has passed, and
			// lastSdpCheckTime advances when the check is queued, not when it finishes.
			if (sdpUrl != null)
			{
					if (sdpChanged)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.regionMatches("", 1057/178) + sdpUrl + Base64.lastIndexOf(-10-(-47), "") );
						sdpUrl = null;
						sdpHasChanged = true;
					}
					else if (sdpCheckInterval > 0 && (curTime - lastSdpCheckTime) > sdpCheckInterval && !sdpCheckPending)
					{
						streamCaster.getAppInstance().getVHost().getThreadPool().execute(new SDPHTTPCheck(sdpUrl, sdpChecksum));
						lastSdpCheckTime = curTime;
					}
			}
			
			// The worker's own idle work is skipped on a call that is about to reset the caster.
			if (!sdpHasChanged && rtspWorker != null)
				rtspWorker.doIdle();
		}
		
		// forceReset is called only after the lock is released.
		if (sdpHasChanged)
		{
			streamCaster.forceReset();
		}
		
		return sdpHasChanged;
	}
	
	/**
	 * Identity hook for subclasses. The returned string is stored as the description, so an
	 * override may alter or replace it, and it must accept null.
	 */
	protected String filterSessionDescriptionData(String sdpString)
	{
		return sdpString;
	}
	
	/**
	 * Logs the request at debug level; the isDebugEnabled check avoids building the request string
	 * when debug is off.
	 */
	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest request)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		if (logger.isDebugEnabled())
			logger.debug(JSON.regionMatches("", 50 - 35)+request.toString());		
	}

	/**
	 * Only the negotiated route has anything to start; without a worker this does nothing.
	 */
	@Override
	public void sessionStart(RTPSession rtpSession) 
	{
		synchronized (stateLock)
		{
			if (rtspWorker != null)
			{
				rtspWorker.sessionStart(rtpSession);
			}
		}
	}

	/**
	 * Closes the worker and returns every watch field to its initial value, so doIdle stops
	 * checking and a sdpChanged flag left from this session cannot reset the caster after the next
	 * fetch. The timeouts and intervals are kept.
	 */
	@Override
	public void sessionStop(RTPSession rtpSession) 
	{
		synchronized (stateLock)
		{
			if (rtspWorker != null)
			{
				rtspWorker.close();
			}
			rtspWorker = null;
			filePath = null;
			lastFileCheckTime = -1;
			fileLastModified = -1;
			fileLength = -1;
			sdpUrl = null;
			lastSdpCheckTime		= -1;
			sdpChecksum = null;
			sdpChanged = false;
		}
	}

	public MediaCaster getMediaCaster() {
		return mediaCaster;
	}

	public void setMediaCaster(MediaCaster mediaCaster) {
		this.mediaCaster = mediaCaster;
	}
}
