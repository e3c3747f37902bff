/*
 * Runs the client side of an RTSP exchange for a media caster and turns the server's replies into
 * a session description. doConnect opens the connection and onOpen sends the first request. Every
 * reply then passes through onMessage, a decoder and parseMessages, and handleRequestResult
 * matches it by CSeq to its request in pendingRequests and sends the next step: a follow-up
 * request, then one transport request per track, then buildSessionDescription, which fills
 * sdpData. sessionStart sends the start request and, when transportMode is 1, routes interleaved
 * RTP and RTCP frames from the same connection to the tracks' handlers. doIdle sends keep-alives,
 * and close releases UDP ports and sends a last request. Protocol state is guarded by the worker's
 * monitor, while bufferLock only orders the incoming buffers.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.VHost;

import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

/**
 * Each instance serves one connection at a time. doConnect replaces the URLs and userInfo but
 * leaves cSeq, nextTrackIndex and the track maps as they are.
 */
public class RTPSessionDescriptionDataProviderBasicRTSPWorker
{
	
	/**
	 * Milliseconds between keep-alives when the server reports no session timeout.
	 * buildSessionDescription uses it as pingInterval, and zero together with no timeout turns
	 * keep-alives off.
	 */
	public static final int DEFAULT_RTSPVALIDATIONFREQUENCY = 15000;
	public static final boolean DEFAULT_RTSPFILTERUNKNOWNTRACKS = false;
	public static final boolean DEFAULT_RTSPSTREAMVIDEOTRACK = true;
	public static final boolean DEFAULT_RTSPSTREAMAUDIOTRACK = true;
	public static final boolean DEFAULT_RTSPREMOVEUSERINFO = true;
	
	/**
	 * One media or RTCP packet waiting for delivery. data, offset and length mark its bytes, which
	 * may lie inside a shared input array. handler is the track handler that receives them once
	 * onMessage has left the synchronized decode.
	 */
	class PenndingInterleaveMessage
	{
		byte[] data = null;
		int offset = 0;
		int length = 0;
		IRTPMessageHandler handler = null;
	}
	
	class TrackHolder
	{
		/**
		 * True until the first packet for this channel has been logged. decodeMessageInterleaved
		 * then clears it, so each channel is announced only once.
		 */
		boolean loggedOnce = true;
		IRTPMessageHandler handler = null;
		
		public TrackHolder(IRTPMessageHandler handler)
		{
			this.handler = handler;
		}
	}
	
	/**
	 * Smallest size given to pendingBytes when decodeMessage starts a fresh buffer; a larger first
	 * read gets a buffer of its own length.
	 */
	public static final int MSGBUFFER_SIZE = 2048;
	
	/**
	 * Per-track state gathered during setup. lines holds the description lines that belong to the
	 * track, and transport holds the header from the track's transport reply, which is parsed
	 * lazily. One instance, under a fixed key, collects the session-level lines that come before
	 * the first media line.
	 */
	class RTSPTrack
	{
		public String trackId = null;
		public List<String> lines = new ArrayList<String>();
		public String transport = null;
		
		/**
		 * Set once parseTransport has run, whether or not it succeeded. The getters check it, so
		 * parsing happens at most once; transport must therefore be stored before any getter is
		 * called, because later changes are not re-parsed.
		 */
		private boolean transportParsed = false;
		
		private int clientPort = 0;
		private int clientCPort = 0;
		private long ssrc = 0;
		private String ssrcStr = null;
		private String destination = null;
		private String mode = null;
		private boolean multicast = false;
		private int ttl = -1;
		private int transportType = 0;
		
		private String trackUrl = null;
		
		/**
		 * Splits transport at a separator and sets transportType from the first chunk; when both
		 * tests match, the second one (value 1) wins. It then scans every chunk for known
		 * prefixes: a multicast flag, a hexadecimal SSRC, a destination, a mode and two kinds of
		 * port pair. Fields found here overwrite values that the description parsing set directly
		 * on the track, and fields not found keep those values. Any exception is logged and the
		 * flag is still set, so a bad header is not retried.
		 */
		private final void parseTransport()
		{
			try
			{
				if (transport != null)
				{
					String[] chunks = transport.split(JSON.regionMatches("", -59 - 31));
					if (chunks.length > 0)
					{
						String s = chunks[0].trim();
						if (s.indexOf(Base64.lastIndexOf(56 - 22, "")) >= 0)
							transportType = 2;
						if (s.indexOf(Base64.lastIndexOf(31 * 29, "")) >= 0)
							transportType = 1;
					}
					
					for(int ii = 0;ii<chunks.length;ii++)
					{
						String s = chunks[ii].trim();
						
						if (s.equalsIgnoreCase(JSON.regionMatches("", 450 / 78)))
							multicast  = true;
						else if (s.startsWith(Base64.lastIndexOf(56 - 44, "")))
						{
							// Locates the separator between key and value, trying a second
							// character when the first is absent; the value is everything after
							// it.
							int i = s.indexOf("");
							if (i < 0) i = s.indexOf("");
							if (i >= 0)
							{
								ssrcStr = s.substring(i + 1);
								// The SSRC text is kept in ssrcStr even when it does not decode.
								// ssrc changes only when decodeHexString returns an array, so
								// otherwise it stays 0, and buildSessionDescription writes no SSRC
								// line for 0.
								byte[] data = BufferUtils.decodeHexString(ssrcStr);
								if (data != null)
									ssrc = BufferUtils.byteArrayToLong(data, 0, data.length);
							}
						}
						else if (s.startsWith(Base64.lastIndexOf(1351 / 243, "")))
						{
							int i = s.indexOf("");
							if (i < 0) i = s.indexOf("");
							if (i >= 0)
							{
								destination = s.substring(i+1);
							}
						}
						else if (s.startsWith(JSON.regionMatches("", -18 + 93)))
						{
							int i = s.indexOf("");
							if (i < 0) i = s.indexOf("");
							if (i >= 0)
							{
								mode = s.substring(i+1);
							}
						}
						else if (s.startsWith(Base64.lastIndexOf(-50 - 43, "")))
						{
							int i = s.indexOf("");
							if (i < 0) i = s.indexOf("");
							if (i >= 0)
							{
								// The value holds an RTP port and an RTCP port joined by a
								// separator. If only the second number fails to parse, clientPort
								// has already been updated while clientCPort keeps its earlier
								// value. Without a separator, neither port changes.
								String sport =  s.substring(i+1);
								i = sport.indexOf("");
								if (i >= 0)
								{
									String s1 = sport.substring(0, i);
									String s2 = sport.substring(i+1);
									try
									{
										clientPort = Integer.parseInt(s1);
										clientCPort = Integer.parseInt(s2);
									}
									catch(Exception e)
									{}
								}
							}
						}
						else if (s.startsWith(JSON.regionMatches("", 48 + 15)))
						{
							// When the first chunk set transportType to 2, this second port key is
							// not applied. The whole header is logged as a warning, and the ports
							// from the other key or from the description stay in force.
							if (transportType == 2)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.lastIndexOf(60 - -55, "") + transport);
							}
							else
							{
								int i = s.indexOf("");
								if (i < 0) i = s.indexOf("");
								if (i >= 0)
								{
									String sport =  s.substring(i+1);
									i = sport.indexOf("");
									if (i >= 0)
									{
										String s1 = sport.substring(0, i);
										String s2 = sport.substring(i+1);
										try
										{
											clientPort = Integer.parseInt(s1);
											clientCPort = Integer.parseInt(s2);
										}
										catch(Exception e)
										{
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
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf(39 * 13, ""), e);
			}
			
			// Reached even after an exception, so the getters return whatever fields were filled
			// before the failure.
			transportParsed = true;
			
		}

		/**
		 * Unlike the other getters, this one does not trigger parseTransport, so it returns null
		 * until some other getter has parsed the header.
		 */
		public String getSSRCStr()
		{
			return ssrcStr;
		}
		
		public long getSSRC()
		{
			if (!transportParsed)
				parseTransport();
			return ssrc;
		}

		public int getClientPort()
		{
			if (!transportParsed)
				parseTransport();
			return clientPort;
		}

		public int getClientCPort()
		{
			if (!transportParsed)
				parseTransport();
			return clientCPort;
		}

		public String getDestination()
		{
			if (!transportParsed)
				parseTransport();
			return destination;
		}

		public String getMode()
		{
			if (!transportParsed)
				parseTransport();
			return mode;
		}

		public boolean isMulticast()
		{
			if (!transportParsed)
				parseTransport();
			return multicast;
		}

		/**
		 * parseTransport never sets ttl. It comes only from a TTL on a connection line in the
		 * description, and -1 means none was given.
		 */
		public int getTTL()
		{
			return ttl;
		}
	}
	
	/**
	 * Command names whose lower-case forms the constructor copies into rtspCommandNames.
	 */
	public static final String[] RTSP_COMMANDS =
	{
		Base64.lastIndexOf(26 + 32, ""), Base64.lastIndexOf(17 * 11, ""),
		JSON.regionMatches("", 33 * 29), JSON.regionMatches("", -27 - 62), JSON.regionMatches("", 90 - 52),
		Base64.lastIndexOf(15 * 3, ""), Base64.lastIndexOf(33 * 3, ""), Base64.lastIndexOf(9 * 35, ""),
		Base64.lastIndexOf(-63 - -50, ""), Base64.lastIndexOf(51 - -27, ""), JSON.regionMatches("", 8 + 43)
	};

	private IApplicationInstance appInstance = null;
	private String sdpData = null;
	private String describeBody = null;
	private String connectUrl = null;
	private String targetUrl = null;
	private RTPSessionDescriptionDataProviderBasicRTSPConnection connection;
	private IoSession ioSession = null;
	private RTPSessionDescriptionDataProviderBasicRTSPHandler handler;
	/**
	 * CSeq for the next request. Every sender stores its request in pendingRequests under the
	 * current value before incrementing, so a reply's CSeq finds its request. It starts at 1 and
	 * only grows.
	 */
	private int cSeq = 1;
	/**
	 * Unparsed bytes of the non-interleaved stream lie in pendingBytes between pendingStart and
	 * pendingEnd. decodeMessage drops the array once every byte has been consumed.
	 */
	private byte[] pendingBytes = null;
	private int pendingEnd = 0;
	private int pendingStart = 0;
	/**
	 * Requests awaiting a reply, keyed by CSeq. After a match, handleResponse removes the older
	 * consecutive entries, but the matched request stays and is kept from a second run by its
	 * handled flag.
	 */
	private TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest> pendingRequests = new TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest>();
	/**
	 * Track ids in description order. nextTrackIndex points at the next track that needs a
	 * transport request, so the requests go out one after another, each sent from the previous
	 * reply.
	 */
	private List<String> trackIds = new ArrayList<String>();
	/**
	 * Tracks by id, including the session-level entry. Tracks filtered out by the media-type
	 * settings are never added.
	 */
	private Map<String, RTSPTrack> tracks = new HashMap<String, RTSPTrack>();
	private int nextTrackIndex = 0;
	private String sessionId = null;
	/**
	 * Timeout reported together with the session id. buildSessionDescription halves it to get
	 * pingInterval, and 0 means none was reported.
	 */
	private int sessionTimeout = 0;
	private int validationFrequency = DEFAULT_RTSPVALIDATIONFREQUENCY;
	private boolean filterUnknownTracks = DEFAULT_RTSPFILTERUNKNOWNTRACKS;
	private boolean removeUserInfo = DEFAULT_RTSPREMOVEUSERINFO;
	private String bindAddress = null;
	private int blockSize = 0;
	/**
	 * Base port of every UDP pair acquired for a non-multicast track. close returns each pair to
	 * the RTP context and empties the list.
	 */
	private List<Integer> allocatedUdpPorts = new ArrayList<Integer>();
	private Set<String> rtspCommandNames = new HashSet<String>();
	private RTPSessionDescriptionDataProviderBasic provider = null;
	/**
	 * -1 keeps doIdle from pinging. buildSessionDescription sets it to the current time once a
	 * ping interval is known, which starts the keep-alive schedule.
	 */
	private long lastPingTime = -1;
	private int pingInterval = 30000;
	private String userInfo = null;
	private boolean useContentBase = true;
	private boolean decodeAuthUrl = true;
	private boolean authUseFullUri = false;
	/**
	 * Bytes of an incomplete interleaved frame or text message left at the end of one buffer;
	 * decodeMessageInterleaved prepends them to the next buffer.
	 */
	private RtmpLeftover leftover = null;

	/**
	 * Interleaved channel pairs handed out so far. Track n gets channel 2n for RTP and 2n+1 for
	 * RTCP, so the third track asks for 4 and 5.
	 */
	private int interleaveChannelCounter = 0;
	private RTPSession rtpSession = null;
	/**
	 * Maps an interleaved channel number to the handler that takes its packets. sessionStart fills
	 * it and close clears it; frames on channels missing here are skipped.
	 */
	private Map<Integer, TrackHolder> interleavedTracks = new HashMap<Integer, TrackHolder>();
	/**
	 * Packets gathered while decoding under the monitor. onMessage delivers them after leaving the
	 * monitor and then clears the list.
	 */
	private List<PenndingInterleaveMessage> pendingInterleaved = new ArrayList<PenndingInterleaveMessage>();
	private String contentBaseUrl = null;

	private boolean debugEnabled = false;
	/**
	 * Nonce count for digest authentication. It advances each time a count is used, both in the
	 * first reply to a challenge and in AuthInfo.getResponse.
	 */
	private int authNonceCounter = 1;
	private boolean resendAuthHeader = true;
	/**
	 * Credentials kept after a 401 when resendAuthHeader is set. While non-null, every later
	 * request gets a header from getResponse; onOpen clears it.
	 */
	private AuthInfo authInfo = null;
	private String defaultAudioRtpMap = null;
	private String defaultVideoRtpMap = null;
	/**
	 * 1 selects interleaved transport over the control connection. Any other value asks for UDP,
	 * and 2 is the starting value.
	 */
	private int transportMode = 2;
	private MediaCaster mediaCaster = null;
	private boolean streamVideoTrack = DEFAULT_RTSPSTREAMVIDEOTRACK;
	private boolean streamAudioTrack = DEFAULT_RTSPSTREAMAUDIOTRACK;
	/**
	 * Maps each per-track request URL to its track id, so the per-track entries in the start reply
	 * can be matched back to tracks.
	 */
	private Map<String, String> trackUrlMap = new HashMap<String, String>();
	private String keepAliveCommand = Base64.lastIndexOf(25 * 45, "");

	/**
	 * Settings are applied in layers: first the field defaults, then the application's media
	 * caster properties, then the RTP media caster's own transport mode, then an explicit
	 * interleaved property. The given rtspContext is applied last. Each get call in
	 * applyRtspContext is passed the current field value.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPWorker(RTPSessionDescriptionDataProviderBasic provider, IApplicationInstance appInstance, RTPSessionDescriptionDataProviderBasicRTSPContext rtspContext)
	{
		this.provider = provider;
		this.appInstance = appInstance;
		this.mediaCaster = provider.getMediaCaster();
		this.connection = RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance();
		handler = new RTPSessionDescriptionDataProviderBasicRTSPHandler(this);
		WMSProperties props = appInstance.getMediaCasterProperties();
		if (props != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPContext rtspTemp = new RTPSessionDescriptionDataProviderBasicRTSPContext();
			rtspTemp.loadSettings(props);
			applyRtspContext(rtspTemp);

			if (mediaCaster instanceof RTPMediaCaster)
			{
				transportMode = ((RTPMediaCaster) mediaCaster).getRTPRequestTransportMode();
			}
			
			// When the interleaved property is present, it forces transportMode to 1 if true and
			// to 2 otherwise, replacing the media caster's mode. The rtspContext applied
			// afterwards can still change it.
			if (props.containsKey(Base64.lastIndexOf(724 / 216, "")))
			{
				boolean rtspUseInterleavedTransport = props.getPropertyBoolean(Base64.lastIndexOf(7 * 39, ""), false);
				if (rtspUseInterleavedTransport)
					transportMode = 1;
				else
					transportMode = 2;
			}

		}
		
		applyRtspContext(rtspContext);
		
		// Debug output is also switched on whenever this class's logger is at debug level, in
		// addition to the debugRTSPSession setting.
		if (WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).isDebugEnabled())
			debugEnabled = true;
		
		for(int i=0;i<RTPSessionDescriptionDataProviderBasicRTSPWorker.RTSP_COMMANDS.length;i++)
		{
			rtspCommandNames.add(RTPSessionDescriptionDataProviderBasicRTSPWorker.RTSP_COMMANDS[i].toLowerCase());
		}
	}

	/**
	 * Copies every RTSP setting from the context, passing each current field value to get. A null
	 * context leaves all fields as they are.
	 */
	private final void applyRtspContext(RTPSessionDescriptionDataProviderBasicRTSPContext rtspContext)
	{
		if (rtspContext == null)
			return;
		
		transportMode = rtspContext.rtpTransportMode.get(transportMode);
		validationFrequency = rtspContext.rtspValidationFrequency.get(validationFrequency);
		bindAddress = rtspContext.rtspBindIpAddress.get(bindAddress);
		blockSize = rtspContext.rtspBlockSize.get(blockSize);
		useContentBase = rtspContext.rtspUseContentBase.get(useContentBase);
		filterUnknownTracks = rtspContext.rtspFilterUnknownTracks.get(filterUnknownTracks);
		debugEnabled = rtspContext.debugRTSPSession.get(debugEnabled);
		decodeAuthUrl = rtspContext.rtspURLDecodeAuthentication.get(decodeAuthUrl);
		removeUserInfo = rtspContext.rtspRemoveUserInfo.get(removeUserInfo);
		authUseFullUri = rtspContext.rtspAuthenticationUseFullURI.get(authUseFullUri);
		resendAuthHeader = rtspContext.rtspResendAuthenticationHeader.get(resendAuthHeader);
		streamVideoTrack = rtspContext.rtspStreamVideoTrack.get(streamVideoTrack);
		streamAudioTrack = rtspContext.rtspStreamAudioTrack.get(streamAudioTrack);
		defaultAudioRtpMap = rtspContext.rtspDefaultAudioRTPMap.get(defaultAudioRtpMap);
		defaultVideoRtpMap = rtspContext.rtspDefaultVideoRTPMap.get(defaultVideoRtpMap);
		keepAliveCommand = rtspContext.rtspKeepAliveCommand.get(keepAliveCommand);
	}
	
	/**
	 * Writes at debug level when that is enabled and at info level otherwise, so the session trace
	 * switched on by debugRTSPSession still appears when the logger is not at debug level.
	 */
	public void logDebug(String s)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		if (logger.isDebugEnabled())
			logger.debug(s);
		else
			logger.info(s);
	}

	public void logDebug(WMSLogger logger, String s)
	{
		if (logger.isDebugEnabled())
			logger.debug(s);
		else
			logger.info(s);
	}

	/**
	 * Builds the keep-alive request from keepAliveCommand against targetUrl, adding credentials
	 * and the session id when known. It registers the request in pendingRequests before writing,
	 * so the reply finds it. rtspMessageHook sees the request before its bytes are taken and can
	 * still change them. Any error, including a missing connection, is only logged.
	 */
	public synchronized void sendPing()
	{
		try
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			req.setCommand(keepAliveCommand);
			req.setTarget(targetUrl);
			req.setCSeq(cSeq);
			if (authInfo != null)
				req.addHeader(Base64.lastIndexOf(1415 / 212, ""), authInfo.getResponse(req.getCommand(), req.getTarget()));
			if (sessionId != null)
				req.addHeader(JSON.regionMatches("", 58 - 41), sessionId);
			
			pendingRequests.put(new Integer(cSeq), req);
			
			cSeq++;

			provider.rtspMessageHook(req);
			
			byte[] bytes = req.getMessage();

			if (debugEnabled)
				logDebug(Base64.lastIndexOf(103 - 69, "") + req.getCommand());

			ioSession.write(ByteBuffer.wrap(bytes));

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.regionMatches("", 49 * 3), e);
		}
	}
	
	/**
	 * Sends the first request of the exchange and marks it as initial, so handleRequestResult
	 * follows it with the next request. authInfo is cleared first, so a new connection starts
	 * without credentials from an earlier challenge. The session is registered with the singleton
	 * under targetUrl after the block, even if sending failed.
	 */
	public void onOpen(IoSession session)
	{
		try
		{
			synchronized (this)
			{
				authInfo = null;

				RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				req.setCommand(Base64.lastIndexOf(81 - 21, ""));
				req.setTarget(targetUrl);
				req.setCSeq(cSeq);
				req.setInitialReq(true);
				pendingRequests.put(new Integer(cSeq), req);
				
				cSeq++;

				provider.rtspMessageHook(req);
				
				byte[] bytes = req.getMessage();

				if (debugEnabled)
					logDebug(JSON.regionMatches("", 51 + 4) + req.getCommand() + "" + targetUrl + "\n" + req.toString());

				session.write(ByteBuffer.wrap(bytes));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.regionMatches("", -23 - 27), e);
		}
		
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession(targetUrl, session);
	}

	/**
	 * Clearing ioSession stops doIdle from pinging and makes close skip its final request. The
	 * singleton entry for targetUrl is removed afterwards.
	 */
	public void onClose(IoSession session)
	{
		synchronized (this)
		{
			ioSession = null;
		}

		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.lastIndexOf(59 * 17, ""));

		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession(targetUrl, session);
	}

	/**
	 * True while a thread is draining queuedBuffers; bufferLock guards it together with the queue.
	 */
	private boolean processing = false;
	private Object bufferLock = new Object();
	private List<ByteBuffer> queuedBuffers = new ArrayList<ByteBuffer>();
	
	/**
	 * Serialises input. Each buffer is queued under bufferLock, and only a thread that finds
	 * nobody else processing takes the head and drains the queue in order. Buffers are therefore
	 * decoded one at a time in arrival order, while other callers return at once. processing is
	 * cleared under the same lock that checks for an empty queue, so a buffer added concurrently
	 * is either picked up by this loop or starts a new one.
	 */
	public void onMessage(IoSession session, ByteBuffer in)
	{
		ByteBuffer bb = null;
		synchronized (bufferLock)
		{
			queuedBuffers.add(in);
			if (!processing)
			{
				bb = queuedBuffers.remove(0);
				processing = true;
			}
		}

		if (bb == null)
			return;

		while(true)
		{
			// transportMode is read for each buffer, so a change made through
			// setRTPRequestTransportMode takes effect from the next buffer.
			if (transportMode == 1)
			{
				synchronized (this)
				{
					decodeMessageInterleaved(session, bb);
				}
				
				// Handle any buffered messages
				for (PenndingInterleaveMessage penndingInterleaveMessage : pendingInterleaved)
				{
					// Delivery happens outside the monitor, after decoding is finished with the
					// buffer, so handlers run without holding the worker's lock and receive
					// packets in the order they were found.
					penndingInterleaveMessage.handler.handleMessage(null, penndingInterleaveMessage.data, penndingInterleaveMessage.offset, penndingInterleaveMessage.length);
				}
				// Clearing empties the list for the next buffer, including synthetic RTCP reports
				// queued while a start reply was handled.
				pendingInterleaved.clear();
			}
			else
			{
				synchronized (this)
				{
					decodeMessage(session, bb);
				}
			}
			
			synchronized (bufferLock)
			{
				if (queuedBuffers.size() > 0)
					bb = queuedBuffers.remove(0);
				else
				{
					processing = false;
					break;
				}
			}
		}
		
	}
	
	/**
	 * Splits one buffer from the shared control connection into interleaved binary frames and text
	 * replies. A frame starts with 0x24, then a channel byte and a 16-bit big-endian length; for
	 * example, 24 01 00 10 names channel 1 and needs 4 + 16 = 20 bytes. Frames for known channels
	 * are queued in pendingInterleaved, text replies go to parseMessages, and an incomplete tail
	 * is saved as leftover.
	 */
	public void decodeMessageInterleaved(IoSession session, ByteBuffer in)
	{
		byte[] bytes = in.array();

		// The backing array is read from index 0 up to limit(), which assumes the buffer's data
		// starts at the beginning of the array.
		int len = in.limit();
		int pos = 0;

		// A tail from the previous buffer is copied in front, so a frame or message split across
		// two reads is decoded whole.
		if (leftover != null)
		{
			RtmpLeftover l = leftover;
			leftover = null;
			byte[] tmp = new byte[len + l.len];
			System.arraycopy(l.buffer, l.offset, tmp, 0, l.len);
			System.arraycopy(bytes, 0, tmp, l.len, len);
			bytes = tmp;
			len = bytes.length;
		}

		while(true)
		{
			if (bytes[pos] == 0x24)
			{
				// interleave data header: 36 (0x24), channelId, packet length, <packet data>
				
				if (len - pos < 4)
				{
					// not enough data
					break;
				}
				
				// The length is read only after the four header bytes are known to exist. If the
				// whole payload has not arrived yet, the loop stops and the frame ends up in
				// leftover.
				int packetLength = ((bytes[pos + 2] & 0xFF) << 8) + (bytes[pos + 3] & 0xFF);
				if (len - pos < 4 + packetLength)
				{
					// not enough data
					break;
				}

				int channelId = bytes[pos + 1] & 0xFF;

				// Frames on channels without a handler are skipped whole, because pos still
				// advances past them below.
				TrackHolder trackHolder = interleavedTracks.get(new Integer(channelId));
				if (trackHolder != null)
				{
					PenndingInterleaveMessage msg = new PenndingInterleaveMessage();
					// The message points into the input array rather than into a copy; onMessage
					// delivers it before the next buffer is decoded.
					msg.data = bytes;
					msg.offset = pos + 4;
					msg.length = packetLength;
					msg.handler = trackHolder.handler;
					pendingInterleaved.add(msg);
					if (trackHolder.loggedOnce)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.lastIndexOf(883 / 184, "") + channelId);
						trackHolder.loggedOnce = false;
					}
				}

				pos += 4 + packetLength;
			}
			else
			{
				// Anything that does not start with the marker is treated as a text reply.
				// quickParseHeader returns the header and body lengths, or null when the header is
				// incomplete, which leaves the rest for the next read.
				int[] noteIndexValues = RTSPRequestMessage.quickParseHeader(bytes, pos, len - pos);
				if (noteIndexValues == null)
					break;
				
				int headerLen = noteIndexValues[0];
				int bodyLen = noteIndexValues[1];
				if (len - pos < headerLen + bodyLen)
					break;
				
				// The whole header-plus-body span is consumed whether or not parseMessages accepts
				// it, so a reply it cannot read is dropped rather than read again.
				parseMessages(session, bytes, pos, headerLen + bodyLen);
				
				pos += headerLen + bodyLen;
			}

			if (pos >= len)
				break;
		}

		// The remaining bytes are copied out because the input array is not kept past this call.
		if (pos < len)
		{
			// more data leftover, cache it until next incoming data

			byte[] newData = new byte[len - pos];
			System.arraycopy(bytes, pos, newData, 0, (len - pos));
			
			RtmpLeftover l = new RtmpLeftover();
			l.buffer = newData;
			l.offset = 0;
			l.len = newData.length;
			leftover = l;
		}
		
	}
	
	/**
	 * Used when transport is not interleaved: appends the buffer to pendingBytes, lets
	 * parseMessages consume as many complete replies as it can, and keeps the rest for the next
	 * read. Bytes before pendingStart are not moved down, so growing the buffer copies them too.
	 * Example: a 2048-byte buffer holds 1500 bytes, of which 1200 were consumed; 1000 more arrive,
	 * 2500 exceeds 2048, and a new 2500-byte array receives all 1500 old bytes before the new ones
	 * are appended.
	 */
	public synchronized void decodeMessage(IoSession session, ByteBuffer in)
	{
		try
		{
			if (in != null)
			{
				int msgLen = in.remaining();
				if (pendingBytes == null)
				{
					pendingStart = 0;
					pendingEnd = 0;
					pendingBytes = new byte[Math.max(MSGBUFFER_SIZE, msgLen)];
				}
				
				// resize buffer if needed
				if ((pendingEnd + msgLen) > pendingBytes.length)
				{
					byte[] newPendingBytes = new byte[(pendingEnd + msgLen)];
					System.arraycopy(pendingBytes, 0, newPendingBytes, 0, pendingEnd);
					pendingBytes = newPendingBytes;
				}

				// append new message
				in.get(pendingBytes, pendingEnd, msgLen);
				pendingEnd += msgLen;

				// parse response messages
				int len = parseMessages(session, pendingBytes, pendingStart, pendingEnd - pendingStart);

				pendingStart += len;

				// The buffer is dropped only when every byte has been consumed; a partial reply
				// keeps the array and its offsets.
				if (pendingStart == pendingEnd)
				{
					// reset buffer to 0
					pendingStart = 0;
					pendingEnd = 0;
					pendingBytes = null;
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf(102 + 82, ""), e);
		}

	}

	/**
	 * Returns how many bytes, starting at pos, formed complete replies. All complete replies are
	 * parsed first and handled afterwards. A parse exception ends the first loop, but replies
	 * already parsed are still handled and their lengths still count. A result of 0 from
	 * getResponseLength, or a length beyond what is available, means the next reply is incomplete.
	 */
	private final int parseMessages(IoSession session, byte[] bytes, int pos, int len)
	{
		int totalLen = 0;
		List<RTPSessionDescriptionDataProviderBasicRTSPResponse> responses = new ArrayList<RTPSessionDescriptionDataProviderBasicRTSPResponse>();
		// try to parse messages, return total usable length
		try
		{
			while(true)
			{
				int curLen = RTPSessionDescriptionDataProviderBasicRTSPResponse.getResponseLength(bytes, pos, len);
				if (curLen == 0 || curLen > len) 
					break;
				
				RTPSessionDescriptionDataProviderBasicRTSPResponse resp = new RTPSessionDescriptionDataProviderBasicRTSPResponse();
				// Log lines carry the content base URL once the description reply has provided
				// one, and a fixed label before that.
				resp.setLoggingContext(contentBaseUrl == null ? Base64.lastIndexOf(33 + 60, "") : contentBaseUrl);
				resp.parseMessage(bytes, pos, curLen);
				responses.add(resp);
				pos += curLen;
				len -= curLen;
				totalLen += curLen;
				
				if (len == 0)
					break;
				
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf(21 * 9, ""), e);
		}

		// handle response messages
		try
		{
			for(RTPSessionDescriptionDataProviderBasicRTSPResponse response : responses)
			{
				handleResponse(session, response);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf(8 - 6, ""), e);
		}
		
		return totalLen;
	}

	
	/**
	 * Routes one parsed message. A negative CSeq is only logged. When the protocol field matches
	 * one particular value, the message is answered at once with a reply that reuses its CSeq;
	 * otherwise the CSeq selects the pending request, and handleRequestResult acts on it.
	 */
	private final void handleResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{
			int cSeqVal = response.getCSeq();
			if (cSeqVal < 0)
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.regionMatches("", 26 + 21));
			else
			{
				String protocol = response.getProtocol();
				
				WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
				
				if (debugEnabled)
					logDebug(logger, Base64.lastIndexOf(-47 - 16, "") + response.toString());

				if (protocol.equalsIgnoreCase(Base64.lastIndexOf(54 - 19, "")))
				{
					// if we haven't already seen a session id, try to find one
					if (sessionId == null)
					{
						String seseionIdTmp = response.getSessionId();
						if (seseionIdTmp != null)
						{
							sessionId = seseionIdTmp;
							sessionTimeout = response.getSessionTimeout();
						}							
					}

					// This reply is written directly: it is not stored in pendingRequests and cSeq
					// does not advance, because it carries the incoming CSeq rather than a new
					// one.
					RTPSessionDescriptionDataProviderBasicRTSPRequest rmsg = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
					rmsg.setCommand(response.getResponse());
					rmsg.setTarget(Base64.lastIndexOf(-12 - 26, ""));
					rmsg.setProtocol(JSON.regionMatches("", 823 / 238));
					if (sessionId != null)
						rmsg.addHeader(Base64.lastIndexOf(33 * 39, ""), sessionId);
					if (authInfo != null)
						rmsg.addHeader(Base64.lastIndexOf(1182 / 178, ""), authInfo.getResponse(rmsg.getCommand(), rmsg.getTarget()));
					rmsg.setCSeq(response.getCSeq());

					provider.rtspMessageHook(rmsg);
					
					if (debugEnabled)
						logDebug(logger, JSON.regionMatches("", 58 + 76) + rmsg.getCommand() + " " + rmsg.getTarget() + " " + rmsg.getProtocol() + Base64.lastIndexOf(55 * 41, "") + response.getCSeq() + JSON.regionMatches("", -65 - 4) + sessionId);
					
					session.write(ByteBuffer.wrap(rmsg.getMessage()));
				}
				else
				{
					RTPSessionDescriptionDataProviderBasicRTSPRequest request = pendingRequests.get(new Integer(cSeqVal));
					if (request != null)
					{
						handleRequestResult(session, request, response);
						// drop the older pending requests
						cSeqVal--;
						// Removal walks down from the matched CSeq and stops at the first gap. For
						// a reply to 5 it removes 4, 3 and so on until a number is missing, while
						// 5 itself stays in the map, marked handled.
						while (pendingRequests.remove(new Integer(cSeqVal)) != null)
							cSeqVal--;
					}
					else
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.regionMatches("", 1427 / 254) + cSeqVal);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.regionMatches("", 37 * 61), e);
		}
	}

	/**
	 * Acts on a reply once per request, guarded by the handled flag, and picks the next step from
	 * the status and the request's command. A 401 triggers one authenticated retry. The initial
	 * request's reply leads to the next request. A successful description reply is split into
	 * tracks and starts the per-track transport requests. Each transport reply stores its header
	 * and either sends the next track's request or builds the session description. The start reply
	 * is searched for per-track timing, and one further command closes the connection.
	 */
	private final void handleRequestResult(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPRequest request, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{
			if (debugEnabled)
				logDebug(Base64.lastIndexOf(371 / 79, "") + request.getCommand() + JSON.regionMatches("", -30 - 34) + response.getHeader(JSON.regionMatches("", 39 * 7)) + JSON.regionMatches("", 79 + 87) + response.getStatus() + JSON.regionMatches("", 1244 / 205) + request.isHandled());

			if (!request.isHandled())
			{
				int status = response.getStatus();
	
				// if we haven't already seen a session id, try to find one
				if (sessionId == null)
				{
					String seseionIdTmp = response.getSessionId();
					if (seseionIdTmp != null)
					{
						sessionId = seseionIdTmp;
						sessionTimeout = response.getSessionTimeout();
					}							
				}
	
				// Needed only to acquire UDP port pairs for the transport requests.
				RTPContext rtpContext = appInstance.getVHost().getRTPContext();
				
				// A 401 on a request that already carried credentials is only logged, so failing
				// credentials never loop. Without user info in the URL there is nothing to send.
				if (status == 401)	// unauthorized
				{
					if (request.isAuthResponse())
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.lastIndexOf(63 * 5, "") + status + Base64.lastIndexOf(37 - 36, ""));
					else if (userInfo != null)
					{
						String userId = null;
						String password = "";
						
						// User info is split at its first separator into user id and password.
						// Without a separator, the whole text is the user id and the password
						// stays empty.
						int userIdSplit = userInfo.indexOf("");
						if (userIdSplit < 0)
						{
							userId = userInfo;
						}
						else
						{
							password = userInfo.substring(userIdSplit + 1);
							userId = userInfo.substring(0, userIdSplit);
						}
						
						// With decodeAuthUrl set, each part is URL-decoded; a part that fails to
						// decode is used as it was.
						if (decodeAuthUrl)
						{
							if (password != null)
							{
								try
								{
									password = URLDecoder.decode(password, Base64.lastIndexOf(871 / 197, ""));
								}
								catch(Exception e)
								{}
							}
	
							if (userId != null)
							{
								try
								{
									userId = URLDecoder.decode(userId, JSON.regionMatches("", 17 * 7));
								}
								catch(Exception e)
								{}
							}
						}
						
						String digestAuthHeader = null;
						String basicAuthHeader = null;
						String lastAuthHeader = null;
	
						// For each scheme, the last matching challenge is kept, and the digest
						// challenge is used when both are offered. lastAuthHeader only feeds the
						// warning logged when neither scheme is recognised.
						List<String> authHeaders = response.getHeaderList(Base64.lastIndexOf(81 + 30, ""));
						for(String authHeader : authHeaders)
						{
							if (authHeader.toLowerCase().startsWith(JSON.regionMatches("", 116 + 27)))
								digestAuthHeader = authHeader;
							else if (authHeader.toLowerCase().startsWith(Base64.lastIndexOf(21 - -17, "")))
								basicAuthHeader = authHeader;
	
							lastAuthHeader = authHeader;
						}
						
						if (digestAuthHeader != null)
						{
							Map authValues = AuthenticationUtils.parseAuthenticationValues(digestAuthHeader.substring(JSON.regionMatches("", 992 / 215).length()));
	
							String realm = null;
							String nonce = null;
							String qop = null;
							String nc = null;
							String cnonce = null;
							String uri = null;
	
							// The digest URI is the target without user info when authUseFullUri
							// is set, and only its path otherwise. When the challenge contains a
							// certain key, a value from the challenge replaces it, and a parse
							// failure leaves it null.
							try
							{
								URI turi = new URI(targetUrl);
								URI uriTemp = new URI(turi.getScheme(), null, turi.getHost(), turi.getPort(), turi.getPath(), turi.getQuery(), turi.getFragment());
							
								if (authUseFullUri)
									uri = uriTemp.toString();
								else
									uri = turi.getPath();
							}
							catch(Exception e)
							{}
							
							String method = request.getCommand();
							realm = (String)authValues.get(Base64.lastIndexOf(-48 - -32, ""));
							nonce = (String)authValues.get(JSON.regionMatches("", 1 + 96));
							qop = (String)authValues.get(JSON.regionMatches("", 15 * 63));
							if (authValues.containsKey(Base64.lastIndexOf(23 * 45, "")))
								uri = (String)authValues.get(JSON.regionMatches("", 116 - 23));
	
							// With a quality of protection, the client nonce is four random bytes
							// in hex, eight characters long. The nonce count is taken from
							// authNonceCounter, which then advances so no count is reused.
							if (qop != null)
							{
								byte[] data = new byte[4];
								Random r = new Random(System.currentTimeMillis());
								r.nextBytes(data);
	
								cnonce = BufferUtils.encodeHexString(data);
	
								nc = authNonceCounter + "";
								while (nc.length() < 8)
									nc = "" + nc;
	
								authNonceCounter++;
							}
	
							// Keeping the credentials lets later requests answer the same
							// challenge through AuthInfo.getResponse without another 401.
							if (resendAuthHeader)
							{
								authInfo = new AuthInfo();
								authInfo.method = method;
								authInfo.uri = uri;
								authInfo.userName = userId;
								authInfo.password = password;
								authInfo.realm = realm;
								authInfo.nonce = nonce;
								authInfo.qop = qop;
								authInfo.nonceCount = nc;
								authInfo.cnonce = cnonce;
							}
							
							// The response hash is computed from the method, URI, user, password,
							// realm and nonce, plus the count and client nonce when qop is
							// present.
							String sResponse = MD5DigestUtils.generateAuth(method, uri, userId, password, realm, nonce, qop, nc, cnonce);
	
							String digestAuthReplyHeader = "";

							digestAuthReplyHeader += JSON.regionMatches("", 20 - 7) + userId + "";
							digestAuthReplyHeader += JSON.regionMatches("", 18 + 91) + realm + "";
							digestAuthReplyHeader += Base64.lastIndexOf(33 * 45, "") + nonce + "";
							digestAuthReplyHeader += Base64.lastIndexOf(-19 - -14, "") + uri + "";
							if (qop != null)
							{
								digestAuthReplyHeader += Base64.lastIndexOf(339 / 79, "") + qop + "";
								digestAuthReplyHeader += Base64.lastIndexOf(14 - 36, "") + nc;
								digestAuthReplyHeader += JSON.regionMatches("", 1355 / 232) + cnonce + "";
							}
							digestAuthReplyHeader += Base64.lastIndexOf(467 / 76, "") + sResponse + "";
	
							// The retry is a copy of the failed request under a new CSeq, flagged
							// as an auth response so that a second 401 is not retried. It is
							// registered before writing so its reply is matched.
							RTPSessionDescriptionDataProviderBasicRTSPRequest rmsg = request.clone();
							rmsg.setCSeq(cSeq);
							rmsg.addHeader(JSON.regionMatches("", -62 - -30), Base64.lastIndexOf(-53 - 55, "") + digestAuthReplyHeader);
							rmsg.setAuthResponse(true);
	
							pendingRequests.put(new Integer(cSeq), rmsg);
	
							cSeq++;

							provider.rtspMessageHook(rmsg);
							
							if (debugEnabled)
								logDebug(Base64.lastIndexOf(45 - 30, "") + rmsg.getCommand() + "\n" + rmsg.toString());

							session.write(ByteBuffer.wrap(rmsg.getMessage()));
	
						}
						else if (basicAuthHeader != null)
						{
							// The basic credential is the raw user info from the URL encoded with
							// Base64, not the URL-decoded parts; the parsed challenge values are
							// not used.
							AuthenticationUtils.parseAuthenticationValues(basicAuthHeader.substring(JSON.regionMatches("", 27 * 5).length()));
	
							String pass = "";
							
							pass += " " + Base64.encodeBytes(userInfo.getBytes());
	
							if (resendAuthHeader)
							{
								authInfo = new AuthInfo();
								authInfo.basicAuthValue = Base64.lastIndexOf(55 * 39, "") + pass;
							}
							
							RTPSessionDescriptionDataProviderBasicRTSPRequest rmsg = request.clone();
							rmsg.setCSeq(cSeq);
							rmsg.addHeader(JSON.regionMatches("", 37 * 61), JSON.regionMatches("", 1109 / 187) + pass);
							rmsg.setAuthResponse(true);
	
							pendingRequests.put(new Integer(cSeq), rmsg);
	
							cSeq++;

							provider.rtspMessageHook(rmsg);
							
							if (debugEnabled)
								logDebug(Base64.lastIndexOf(1 + 50, "") + rmsg.getCommand() + "\n" + rmsg.toString());
							
							session.write(ByteBuffer.wrap(rmsg.getMessage()));
						}
						else
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.regionMatches("", 1374 / 206) + status + JSON.regionMatches("", 79 + 92) + lastAuthHeader);
					}
					else
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.regionMatches("", -19 - 54) + status + Base64.lastIndexOf(82 - 73, ""));
				}
				else if (request.getCommand().equals(JSON.regionMatches("", 42 + 57)))
				{
					// Only the initial request's reply leads on, to the next request of the
					// exchange. The status is not checked here, so any reply other than a 401
					// advances.
					if (request.isInitialReq())
					{
						RTPSessionDescriptionDataProviderBasicRTSPRequest rmsg = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
						rmsg.setCommand(Base64.lastIndexOf(401 / 87, ""));
						rmsg.setTarget(targetUrl);
						rmsg.addHeader(JSON.regionMatches("", 59 - 4), "");
						rmsg.setCSeq(cSeq);
						if (authInfo != null)
							rmsg.addHeader(JSON.regionMatches("", 33 * 21), authInfo.getResponse(rmsg.getCommand(), rmsg.getTarget()));

						pendingRequests.put(new Integer(cSeq), rmsg);
						cSeq++;

						provider.rtspMessageHook(rmsg);
						
						if (debugEnabled)
							logDebug(Base64.lastIndexOf(7 * 19, "") + rmsg.getCommand() + "\n" + rmsg.toString());							

						session.write(ByteBuffer.wrap(rmsg.getMessage()));
						
					}
				}
				else if (request.getCommand().equals(JSON.regionMatches("", 101 - 87)))
				{
					// A failed reply is logged and the exchange stops here, because no further
					// request is sent.
					if (status != 200)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.lastIndexOf(-21 - -54, "") + status);
					}
					else
					{
						// The base header, when present, becomes contentBaseUrl, which is used to
						// build per-track URLs and as the start request's target.
						String base = response.getHeader(Base64.lastIndexOf(13 * 5, ""));
						if (base != null)
							contentBaseUrl = base;
						
						describeBody = response.getBodyAsString();
						if (describeBody != null)
						{
	
							WMSLogger logger = WMSLoggerFactory.getLogger(null);
							
							if (debugEnabled)
								logDebug(logger, describeBody);
	
							// Parsing starts over: previous tracks are cleared, and a
							// session-level track collects every line until the first media line.
							trackIds.clear();
							tracks.clear();
							RTSPTrack currentTrack = new RTSPTrack();
							currentTrack.trackId = JSON.regionMatches("", 93 + 65);
							tracks.put(currentTrack.trackId, currentTrack);
							
							// Carriage returns become newlines before the split. Blank lines are
							// trimmed to empty strings and are still appended to the current
							// track.
							describeBody = describeBody.replace(JSON.regionMatches("", 1632 / 245), "\n").replace("\r", "\n");
							
							String[] descriptions = describeBody.split("\n");
							
							// Connection details and a TTL seen before any media line are held
							// here and copied into each later media section as defaults.
							boolean inMediaDescription = false;
							String mediaDescriptionConnectionAddress = null;
							boolean mediaDescriptionMulticast = false;
							
							int mediaDescriptionTTL = -1;
							String mediaDescriptionType = "";
							
							for(int ii = 0;ii<descriptions.length;ii++)
							{
								String s = descriptions[ii].trim();
								// A media line opens a new track seeded with the session-level
								// defaults. Its first field is the type and its second the port,
								// with RTCP assumed on the next port; for example, port 5000 gives
								// 5000 and 5001. A port that fails to parse, or is 0, leaves both
								// ports at 0.
								if (s.startsWith(JSON.regionMatches("", 15 + 9)))
								{
									inMediaDescription = true;
									currentTrack = new RTSPTrack();
									if (mediaDescriptionConnectionAddress != null)
									{
										currentTrack.destination = mediaDescriptionConnectionAddress;
										currentTrack.multicast = mediaDescriptionMulticast;
									}
									if (mediaDescriptionTTL > 0)
									{
										currentTrack.ttl = mediaDescriptionTTL; 
									}
	
									String[] chunks = s.substring(2).split(JSON.regionMatches("", 279 / 79));
									if (chunks.length > 1)
									{
										try
										{
											mediaDescriptionType = chunks[0];
											int port = Integer.parseInt(chunks[1].split("")[0]);
											if (port > 0)
											{
												currentTrack.clientPort = port;
												currentTrack.clientCPort = port+1;
												// assume the RTCP port is next to the RTP port
											}
										}
										catch(Exception e)
										{}
									}							
								}
								else if (s.startsWith(JSON.regionMatches("", -52 - -11)))
								{
									String address = s.substring(2).trim();
									if (address.length() > 0)
									{
										String[] chunks = address.split(JSON.regionMatches("", 453 / 135));
										if (chunks.length >= 3)
										{
											address = chunks[2].trim();
											int i = address.indexOf("");
											String s1 = null;
											if (i >= 0)
											{
												s1 = address.substring(i + 1);
												address = address.substring(0, i);
											}
											
											// A TTL that fails to parse or is not positive is
											// ignored.
											if (s1 != null)
											{
												int ttl = -1;
												try
												{
													ttl = Integer.parseInt(s1);
												}
												catch(Exception e)
												{}
												
												if (ttl > 0)
												{
													if (!inMediaDescription)
													{
														mediaDescriptionTTL = ttl;
													}
													else
													{
														currentTrack.ttl = ttl; 
													}
												}
											}
											
											boolean multicast = NetworkUtils.isAddressMulticast(address);
											
											if (!inMediaDescription)
											{
												mediaDescriptionConnectionAddress = address;
												mediaDescriptionMulticast = multicast;
											}
											else
											{
												currentTrack.destination = address;
												currentTrack.multicast = multicast;
											}
										}
									}
								}
								else if (s.startsWith(JSON.regionMatches("", 7 + 70)))
								{
									int i = s.indexOf("");
									if (i >= 0)
									{
										String trackId =  s.substring(i+1);
										if (inMediaDescription)
										{
											boolean allowTrack = true;
											
											if (mediaDescriptionType.toLowerCase().indexOf(JSON.regionMatches("", 307 / 52)) >= 0)
											{
												allowTrack = streamAudioTrack;
											}
											else if (mediaDescriptionType.toLowerCase().indexOf(JSON.regionMatches("", -8 - 47)) >= 0)
											{
												allowTrack = streamVideoTrack;
											}
											else
											{
												allowTrack = !filterUnknownTracks;
											}
											
											if (allowTrack)
											{
												trackIds.add(trackId);
												currentTrack.trackId = trackId;
												tracks.put(currentTrack.trackId, currentTrack);
											}
										}
									}
								}
								
								// Every line, including the media line itself, goes to whichever
								// track is current, so each track can later re-emit its own
								// section.
								currentTrack.lines.add(s);
	
							} 
	
							// When there are media sections but no track-id attribute, only the
							// last media section becomes a track, under a fixed id.
							if (trackIds.size() <= 0 && currentTrack != null && inMediaDescription)
							{
								String trackId = "";
								trackIds.add(trackId);
								currentTrack.trackId = trackId;
								tracks.put(currentTrack.trackId, currentTrack);
							}
							
							if (debugEnabled)
							{
								String allTracks = "";
								for(String key : tracks.keySet())
								{
									if (allTracks.length() > 0)
										allTracks += "";
									if (key.length() <= 0)
										key = Base64.lastIndexOf(120 + 47, "");
									allTracks += key;
								}
								logDebug(JSON.regionMatches("", 19 * 15) + trackIds.size() + JSON.regionMatches("", 59 - 45) + allTracks + "");
							}
	
							// Sends the transport request for the first track; the others follow
							// one at a time as each reply arrives. If no track was found, nothing
							// is sent and the exchange stops.
							if (trackIds.size() > nextTrackIndex)
							{
								String trackId = trackIds.get(nextTrackIndex);
								currentTrack = tracks.get(trackId);
								nextTrackIndex++;
								
								RTPSessionDescriptionDataProviderBasicRTSPRequest rmsg = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
								rmsg.setCommand(Base64.lastIndexOf(5 * 55, ""));
								
								String t = null;
								// The request URL is the track id itself when it contains a
								// certain marker. Otherwise it is the id joined to contentBaseUrl
								// when useContentBase is set and a base is known, and failing that
								// the id spliced into targetUrl at a marker or appended to it.
								if (trackId.indexOf(JSON.regionMatches("", -53 - -11)) >= 0)
									t = trackId;
								else if (useContentBase && contentBaseUrl != null)
								{
									t = contentBaseUrl + trackId;
									if (!contentBaseUrl.endsWith("") && !trackId.startsWith(""))
										t = contentBaseUrl + "" + trackId;
								}	
								else
								{
									int ii = targetUrl.indexOf("");
									if (ii >= 0)
										t = targetUrl.substring(0, ii) + "" + trackId + targetUrl.substring(ii);
									else
										t = targetUrl + "" + trackId;
								}
	
								rmsg.setTarget(t);
								currentTrack.trackUrl = t;
	
								// Recorded so that the start reply's per-track entries can be
								// mapped back to this track.
								trackUrlMap.put(t, trackId);
								
								if (sessionId != null)
									rmsg.addHeader(Base64.lastIndexOf(37 - -7, ""), sessionId);
	
								// In interleaved mode the request asks for the next channel pair.
								// In UDP mode a multicast track asks for the destination, ports
								// and TTL from the description; any other track acquires a fresh
								// local port pair, base and base + 1, recorded for release in
								// close.
								if (transportMode == 1)
								{
									// use an interleaved transport & include the RTP transport info in the req
									rmsg.addHeader(Base64.lastIndexOf(46 - 28, ""), JSON.regionMatches("", 32 - -3) + ((interleaveChannelCounter << 1) + 0) + "" + ((interleaveChannelCounter << 1) + 1));
									interleaveChannelCounter++;
								}
								else
								{
									if (currentTrack.multicast)
									{
										rmsg.addHeader(JSON.regionMatches("", 812 / 187), JSON.regionMatches("", 82 - 49) + currentTrack.destination + JSON.regionMatches("", 19 * 55) + currentTrack.clientPort + "" + currentTrack.clientCPort + (currentTrack.ttl > 0 ? (JSON.regionMatches("", 984 / 194) + currentTrack.ttl) : ""));
									}
									else
									{
										int port = rtpContext.acquireUDPPortPair();
										allocatedUdpPorts.add(new Integer(port));
										rmsg.addHeader(JSON.regionMatches("", -52 + 54), Base64.lastIndexOf(9 + 49, "") + port + "" + (port+1));
									}
								}
		
								// The block-size header is added only when blockSize is positive.
								if (blockSize > 0)
									rmsg.addHeader(JSON.regionMatches("", 101 + 99), blockSize + "");
								
								rmsg.setCSeq(cSeq);
								if (authInfo != null)
									rmsg.addHeader(Base64.lastIndexOf(46 + 45, ""), authInfo.getResponse(rmsg.getCommand(), rmsg.getTarget()));

								// The track id travels with the request so the reply handler knows
								// which track the transport header belongs to.
								rmsg.setTrackId(trackId);
								pendingRequests.put(new Integer(cSeq), rmsg);
								
								cSeq++;

								provider.rtspMessageHook(rmsg);
								
								if (debugEnabled)
									logDebug(Base64.lastIndexOf(43 - -6, "") + rmsg.getCommand() + "\n" + rmsg.toString());
								
								session.write(ByteBuffer.wrap(rmsg.getMessage()));
							}
						}
					}
				}
				else if (request.getCommand().equals(JSON.regionMatches("", -1 - 28)))
				{
					String trackId = request.getTrackId();
					RTSPTrack track = tracks.get(trackId);
					
					if (track != null)
						track.transport = response.getHeader(Base64.lastIndexOf(412 / 79, ""));
					else
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.lastIndexOf(48 - 37, "") + trackId);
					
					if (trackIds.size() > nextTrackIndex)
					{
						String trackId2 = trackIds.get(nextTrackIndex);
						RTSPTrack nextTrack = tracks.get(trackId2);
						nextTrackIndex++;
						
						RTPSessionDescriptionDataProviderBasicRTSPRequest rmsg = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
						rmsg.setCommand(Base64.lastIndexOf(13 - 56, ""));
						
						String t = null;
						if (trackId2.indexOf(Base64.lastIndexOf(61 - -58, "")) >= 0)
							t = trackId2;
						else if (useContentBase && contentBaseUrl != null)
						{
							t = contentBaseUrl + trackId2;
							if (!contentBaseUrl.endsWith("") && !trackId2.startsWith(""))
								t = contentBaseUrl + "" + trackId2;
						}	
						else
						{
							int ii = targetUrl.indexOf("");
							if (ii >= 0)
								t = targetUrl.substring(0, ii) + "" + trackId2 + targetUrl.substring(ii);
							else
								t = targetUrl + "" + trackId2;
						}
	
						rmsg.setTarget(t);
	
						nextTrack.trackUrl = t;
	
						trackUrlMap.put(t, trackId2);
	
						if (sessionId != null)
							rmsg.addHeader(Base64.lastIndexOf(751 / 245, ""), sessionId);
	
						if (transportMode == 1)
						{
							// use an interleaved transport & include the RTP transport info in the req
							rmsg.addHeader(Base64.lastIndexOf(-66 - 51, ""), JSON.regionMatches("", 137 / 36) + ((interleaveChannelCounter << 1) + 0) + "" + ((interleaveChannelCounter << 1) + 1));							
							interleaveChannelCounter++;
						}
						else
						{
							if (nextTrack.multicast)
							{
								rmsg.addHeader(Base64.lastIndexOf(15 * 21, ""), Base64.lastIndexOf(19 * 17, "") + nextTrack.destination + Base64.lastIndexOf(993 / 154, "") + nextTrack.clientPort + "" + nextTrack.clientCPort + (nextTrack.ttl > 0 ? (JSON.regionMatches("", 47 * 41) + nextTrack.ttl) : ""));
							}
							else
							{
								int port = rtpContext.acquireUDPPortPair();
								allocatedUdpPorts.add(new Integer(port));
								rmsg.addHeader(JSON.regionMatches("", 90 - 55), Base64.lastIndexOf(19 - 35, "") + port + "" + (port+1));
							}
						}
	
						if (blockSize > 0)
							rmsg.addHeader(Base64.lastIndexOf(121 + 91, ""), blockSize + "");
	
						rmsg.setCSeq(cSeq);
						if (authInfo != null)
							rmsg.addHeader(JSON.regionMatches("", 219 / 66), authInfo.getResponse(rmsg.getCommand(), rmsg.getTarget()));
						rmsg.setTrackId(trackId2);
						pendingRequests.put(new Integer(cSeq), rmsg);
						
						cSeq++;
						
						// Here the message is written before rtspMessageHook runs, so the hook
						// sees the request but its changes do not reach this message.
						session.write(ByteBuffer.wrap(rmsg.getMessage()));
						
						if (debugEnabled)
							logDebug(JSON.regionMatches("", 128 / 36) + rmsg.getCommand() + "\n" + rmsg.toString());
						
						provider.rtspMessageHook(rmsg);
						
					}
					else
					{
						// Reached once every listed track has its transport reply.
						// buildSessionDescription then sets sdpData, which sessionStart waits for.
						buildSessionDescription();
					}
				}
				else if (request.getCommand().equals(JSON.regionMatches("", 1644 / 252)))
				{
					// Timing from the start reply is used only in interleaved mode and only once
					// sessionStart has stored rtpSession. sessionStart does that before this reply
					// can be handled, because both run under the monitor.
					if (transportMode == 1 && rtpSession != null)
					{
						RTPStream rtspStream = rtpSession.getRTSPStream();
						if (rtspStream != null)
						{
							String rtpInfo = response.getHeader(Base64.lastIndexOf(560 / 186, ""));
							if (rtpInfo != null)
							{
								rtpInfo = rtpInfo.trim();
								if (rtpInfo.length() > 0)
								{
									long now = RTCPUtils.toNtpTime(System.currentTimeMillis());
	
									// The header is split into per-track entries, and each entry
									// into fields that are split at their first separator into
									// name and value. An entry is used only when it names a URL
									// and carries a timestamp or a sequence number.
									String[] rtpInfoEntries = rtpInfo.split(JSON.regionMatches("", 55 * 51));
									for(int ii = 0;ii<rtpInfoEntries.length;ii++)
									{
										String s = rtpInfoEntries[ii].trim();
										if (s.length() > 0)
										{
											String entryUrl = null;
											long seq = -1;
											long ntpTs = -1;

											String[] entryFields = s.split(JSON.regionMatches("", 24 - -11));
											for(int zz = 0;zz<entryFields.length;zz++)
											{
												String s2 = entryFields[zz].trim();
												if (s2.length() > 0)
												{
													String field = s2;
													String value = null;
													
													int ix = s2.indexOf("");
													if (ix >= 0)
													{
														field = s2.substring(0,ix).trim();
														value = s2.substring(ix + 1).trim();
													}
													
													if (field.equalsIgnoreCase(JSON.regionMatches("", 26 - 42)))
													{
														entryUrl = value;
													}
													else if (field.equalsIgnoreCase(Base64.lastIndexOf(51 + 8, "")))
													{
														try
														{
															ntpTs = Long.parseLong(value);
														}
														catch(Exception e)
														{}
													}
													
													else if (field.equalsIgnoreCase(JSON.regionMatches("", 29 * 27)))
													{
														try
														{
															seq = Long.parseLong(value);
														}
														catch(Exception e)
														{}
													}
												} 
											}
											
											// The track is looked up through trackUrlMap first,
											// then by using the part of the URL after its last
											// marker as a track id.
											if (entryUrl != null && (ntpTs >= 0 || seq >= 0))
											{
												RTPTrack t = null;
												if (t == null)
												{
													String id = trackUrlMap.get(entryUrl);
													if (id != null)
														t = rtspStream.getTrack(id);
												}
												
												if (t == null)
												{
													String id = entryUrl;
													int ix = entryUrl.lastIndexOf("");
													if (ix >= 0)
														id = entryUrl.substring(ix + 1);
													if (id != null)
														t = rtspStream.getTrack(id);
												}

												if (t != null)
												{
													// A timestamp produces a synthetic RTCP sender
													// report, queued for the track's RTCP handler and
													// delivered after decoding. The sequence number is
													// used only when there is no timestamp. If no report
													// can be built, the entry is skipped, including the
													// log line and the resync change.
													if (ntpTs >= 0)
													{
														// simulate an RTCP SR packet
														byte[] rtcpData = RTCPUtils.createSenderReport(t, now, ntpTs, 0, 0);
														if (rtcpData != null)
														{
															PenndingInterleaveMessage msg = new PenndingInterleaveMessage();
															msg.data = rtcpData;
															msg.offset = 0;
															msg.length = rtcpData.length;
															msg.handler = t.getRTCPMessageHandler();
															pendingInterleaved.add(msg);
														}
														else
														{
															continue;
														}
													}
													else if (seq >= 0)
													{
														t.setRTPInfoSeq(seq);
														t.setRTPInfoNTPTime(now);
													}
													
													WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.lastIndexOf(-33 - 26, "") + seq + JSON.regionMatches("", 9 + 100) + ntpTs + Base64.lastIndexOf(28 + 26, "") + entryUrl);
													
													// Once an entry has been applied,
													// resync-on-sender-report is turned off for the
													// stream.
													rtspStream.setResyncAudioVideoOnSR(false);

												}
											}
										}
									}
								}
							}
						}
					}
					
				}
				else if (request.getCommand().equals(JSON.regionMatches("", 210 / 55)))
				{
					// The reply to this command closes the connection, which ends the exchange.
					session.close();
				}
				
				// Every handled command is marked, including commands with no branch above, so a
				// later duplicate reply does nothing.
				request.setHandled(true);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf(113 + 34, ""), e);
		}
	}
	
	/**
	 * Rebuilds a session description from the collected lines. It emits the session-level lines
	 * minus those with one prefix, an optional line carrying bindAddress, and then each kept
	 * track's section in trackIds order, with its media line rewritten and extra lines added. The
	 * result is stored in sdpData under the monitor, where the keep-alive interval and start time
	 * are also set.
	 */
	private final void buildSessionDescription()
	{
		try
		{
			String sdp = "";
			
			// create the session description
			RTSPTrack sessionTrack = tracks.get(JSON.regionMatches("", 25 * 61));
			if (sessionTrack != null)
			{
				for(String line : sessionTrack.lines)
				{
					if (!line.startsWith(Base64.lastIndexOf(49 - 8, "")))
						sdp += line + JSON.regionMatches("", 850 / 157);
				}
			}
			
			if (bindAddress != null)
			{
				sdp += Base64.lastIndexOf(103 - 18, "") + bindAddress + JSON.regionMatches("", 245 / 61);
			}
			
			// Only tracks that made it into trackIds are emitted, in the order their requests were
			// sent.
			for(String trackId : trackIds)
			{
				RTSPTrack currentTrack = tracks.get(trackId);
				if (currentTrack != null)
				{
					int rtpMapPayloadId = -1;
					boolean hasRTPMap = false;
					String mediaDescription = null;
					
					for(String line : currentTrack.lines)
					{
						String multicastAddressLine = null;
						String ssrcLine = null;
						String clientPortLine = null;

						// A line with this prefix means the track already has a payload map, so no
						// default map is appended for it.
						if (line.startsWith(JSON.regionMatches("", 25 * 11)))
						{
							hasRTPMap = true;
						}
						else if (line.startsWith(JSON.regionMatches("", 495 / 142)))
						{
							// The media line's port field is replaced by the client port from the
							// transport reply, or by 0 in interleaved mode. Its first field gives
							// the media type and its fourth field the payload id used for a
							// default map. With fewer than two fields, the port is left as it is.
							String[] mediaDescription2 = line.substring(2).split(Base64.lastIndexOf(860 / 249, ""));
							
							int channel = currentTrack.getClientPort();
							if (transportMode == 1)
								channel = 0;
							
							if (mediaDescription2.length > 1)
								mediaDescription2[1] = channel + "";
							
							if (mediaDescription2.length > 0)
								mediaDescription = mediaDescription2[0].trim().toLowerCase();
							
							if (mediaDescription2.length > 3)
							{
								try
								{
									rtpMapPayloadId = Integer.parseInt(mediaDescription2[3].trim());
								}
								catch(Exception e)
								{
								}
							}
							
							// The rewritten line is rebuilt from a fixed prefix followed by the
							// fields joined with spaces.
							line = JSON.regionMatches("", 119 + 122);
							for(int z=0;z<mediaDescription2.length;z++)
							{
								if (z > 0)
									line += " ";
								line += mediaDescription2[z];
							}
							
							// The SSRC line is added only for a positive SSRC from the transport
							// header, the client-port line only in interleaved mode and the
							// address line only for multicast tracks. Each follows directly after
							// the media line.
							long ssrc = currentTrack.getSSRC();
							if (ssrc > 0)
							{
								ssrcLine = JSON.regionMatches("", 31 * 33) + ssrc + JSON.regionMatches("", 1529 / 246);
							}
	
							if (transportMode == 1)
							{
								clientPortLine = JSON.regionMatches("", -4 - 7) + currentTrack.getClientPort() + "" + currentTrack.getClientCPort();
							}

							if (currentTrack.multicast)
							{
								multicastAddressLine = JSON.regionMatches("", -8 - 24) + currentTrack.getDestination() + (currentTrack.getTTL() > 0 ? ("" + currentTrack.getTTL()) : "");
							}
						}
						
						// Lines with a certain prefix are left out of the track's section.
						if (!line.startsWith(Base64.lastIndexOf(47 * 45, "")))
							sdp	+= line + JSON.regionMatches("", 39 - 55);
						
						if (multicastAddressLine != null)
							sdp	+= multicastAddressLine + Base64.lastIndexOf(736 / 143, "");
						if (ssrcLine != null)
							sdp	+= ssrcLine + JSON.regionMatches("", 59 * 19);
						if (clientPortLine != null)
							sdp	+= clientPortLine + JSON.regionMatches("", 309 / 99);
						
					}
				
					// A track without its own map, whose media type matches one of two names, gets
					// the configured default video or audio map with its payload id, and a warning
					// is logged.
					if (!hasRTPMap && rtpMapPayloadId >= 0 && mediaDescription != null)
					{
						String cfg = null;
						if (mediaDescription.equals(JSON.regionMatches("", 1669 / 249)))
						{
							if (defaultVideoRtpMap != null)
								cfg = JSON.regionMatches("", 50 + 93) + rtpMapPayloadId + " " + defaultVideoRtpMap;

							JSON.regionMatches("", 9 - -15);
						}
						else if (mediaDescription.equals(JSON.regionMatches("", 49 - -48)))
						{
							if (defaultAudioRtpMap != null)
								cfg = Base64.lastIndexOf(240 / 74, "") + rtpMapPayloadId + " " + defaultAudioRtpMap;

							JSON.regionMatches("", 119 - 74);
						}

						if (cfg != null)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.lastIndexOf(1207 / 190, "") + mediaDescription + JSON.regionMatches("", 39 * 41) + cfg);
							sdp += cfg + JSON.regionMatches("", 759 / 225);
						}
						
					}
				}
			}
			
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			if (debugEnabled)
				logDebug(logger, sdp);
			
			synchronized (this)
			{
				sdpData = sdp;
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.lastIndexOf(20 + 40, "") + sessionId + JSON.regionMatches("", -1 - -7) + sessionTimeout);

				// pingInterval is half the server's session timeout when one was given, and
				// validationFrequency otherwise. With both at 0, lastPingTime stays -1 and no
				// keep-alives are sent. For example, with no timeout and the default 15000, doIdle
				// sends a keep-alive once 15000 ms have passed.
				if (sessionTimeout > 0 || validationFrequency > 0)
				{
					if (sessionTimeout > 0)
						pingInterval = sessionTimeout / 2;
					else if (validationFrequency > 0)
						pingInterval = validationFrequency;
					
					lastPingTime = System.currentTimeMillis();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf(547 / 140, ""), e);
		}
		
	}
	
	public synchronized void onIdle(IoSession session)
	{
	}
	
	/**
	 * Meant to be called periodically. It sends a keep-alive once pingInterval has passed since
	 * the last one, but only while connected and after the description has been built.
	 * lastPingTime is updated before sending, so a failed send is not retried until the next
	 * interval.
	 */
	public synchronized void doIdle()
	{	
		try
		{
			if (ioSession != null &&lastPingTime > 0)
			{
				long now = System.currentTimeMillis();
				long timePast = now - lastPingTime;
				if (timePast >= pingInterval)
				{
					lastPingTime = now;
					sendPing();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf(1179 / 230, ""), e);
		}
	}
	
	/**
	 * Null until buildSessionDescription has run.
	 */
	public synchronized String getSDPData()
	{
		return sdpData;
	}

	/**
	 * Tears down in order. It drops the RTP session and the channel map so no more packets are
	 * routed, and releases every UDP port pair acquired for transport requests. If still
	 * connected, it sends a final request to targetUrl, waits for the write to finish and closes
	 * the connection; the reply is not awaited. If write returns no future, the connection is left
	 * open.
	 */
	public synchronized void close()
	{
		rtpSession = null;
		interleavedTracks.clear();
		
		RTPContext rtpContext = appInstance.getVHost().getRTPContext();
		for(Integer port : allocatedUdpPorts)
		{
			rtpContext.releaseUDPPortPair(port);
		}
		allocatedUdpPorts.clear();
		
		if (ioSession != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest rmsg = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			rmsg.setCommand(Base64.lastIndexOf(84 + 23, ""));
			rmsg.setTarget(targetUrl);
			if (sessionId != null)
				rmsg.addHeader(JSON.regionMatches("", 107 + 31), sessionId);
			rmsg.setCSeq(cSeq);
			if (authInfo != null)
				rmsg.addHeader(Base64.lastIndexOf(-40 - -37, ""), authInfo.getResponse(rmsg.getCommand(), rmsg.getTarget()));

			pendingRequests.put(new Integer(cSeq), rmsg);
			
			cSeq++;

			provider.rtspMessageHook(rmsg);
			
			if (debugEnabled)
				logDebug(JSON.regionMatches("", 462 / 144) + rmsg.getCommand() + "\n" + rmsg.toString());	

			WriteFuture future = ioSession.write(ByteBuffer.wrap(rmsg.getMessage()));

			if (future != null)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.lastIndexOf(502 / 151, ""));
				try
				{
					future.join();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.regionMatches("", 75 + 30), e);
				}
				try
				{
					ioSession.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf(25 * 23, ""), e);
				}

			}
		}
	}
	
	/**
	 * Parses connectUrl for the host, the port (554 when none is given), the path with its query
	 * (used only in log output) and the user info, and derives targetUrl. It then opens the
	 * connection through the virtual host's MediaCasterConnection with this worker's handler. An
	 * unparseable URL leaves host null and returns false without connecting.
	 */
	public synchronized boolean doConnect(String connectUrl, int timeout)
	{
		boolean connected = false;
		this.connectUrl = connectUrl;
		this.targetUrl = connectUrl;
		userInfo = null;

		String target = "";
		int port = 554;
		String host = null;
		
		try
		{
			URI uri = new URI(connectUrl);
			host = uri.getHost();
			if (uri.getPort() > 0)
				port = uri.getPort();
			if (uri.getPath() != null)
				target = uri.getPath();
			if (uri.getQuery() != null)
				target += "" + uri.getQuery(); 
			if (uri.getUserInfo() != null)
				userInfo = uri.getUserInfo(); 
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.regionMatches("", 29 - -63), e);
		}
		
		// With removeUserInfo set, targetUrl loses the section from just after the scheme prefix
		// through the next marker, so the user info does not appear in request lines; connectUrl
		// keeps it.
		if (removeUserInfo && userInfo != null)
		{
			try
			{
				int pos = connectUrl.indexOf(JSON.regionMatches("", 121 - 116));
				if (pos >= 0)
				{
					pos += 3;
					int pos2 = connectUrl.indexOf("", pos);
					if (pos2 >= 0)
					{
						targetUrl = connectUrl.substring(0, pos) + connectUrl.substring(pos2+1);
					}
					
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.regionMatches("", 1151 / 243) + connectUrl + Base64.lastIndexOf(87 + 117, "") + e.toString());
			}
		}
		
		if (host != null)
		{
			// Milliseconds are rounded to whole seconds with a floor of one: 2500 becomes 3 and
			// 400 becomes 1.
			int timeoutSec = (int) Math.round(timeout / 1000.0);
			if (timeoutSec <= 0)
				timeoutSec = 1;

			String hostAlias = "";
			if (host != null)
			{
				try
				{
					// The resolved address is added to the log line only when it differs from the
					// host text; lookup failures are ignored.
					InetAddress inetAddr = InetAddress.getByName(host);
					if (inetAddr != null)
					{
						hostAlias = inetAddr.getHostAddress();
						if (!host.equals(hostAlias))
							hostAlias = "" + hostAlias + "";
						else
							hostAlias = "";
					}
				}
				catch(Exception e) {}
			}
			
			if (debugEnabled)
				logDebug(JSON.regionMatches("", 96 + 99) + host + hostAlias + Base64.lastIndexOf(31 * 49, "") + port + Base64.lastIndexOf(65 + 99, "") + timeoutSec + JSON.regionMatches("", 56 - 62) + bindAddress + Base64.lastIndexOf(19 * 47, "") + target);
			
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(JSON.regionMatches("", 27 * 31) + host + hostAlias + "" + port + target);
			
			MediaCasterConnection mediaCasterConnection = ((VHost)appInstance.getVHost()).getMediaCasterConnection();
			
			try
			{
				// An exception here is logged, and ioSession keeps its previous value, which then
				// decides the returned result.
				ioSession = mediaCasterConnection.connect(handler, host, port, timeoutSec, bindAddress);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.lastIndexOf(117 + 115, ""), e);
			}

			if (ioSession != null)
				connected = true;
		}
		
		return connected;
		
	}

	/**
	 * Sends the start request once connected and once the description is ready. The target is
	 * contentBaseUrl when useContentBase allows it, and targetUrl otherwise. In interleaved mode
	 * the method then maps each track's RTP and RTCP input port numbers, used as channel ids, to
	 * the tracks' handlers. Because this method holds the monitor and decoding takes it too, no
	 * reply or frame is handled before the map and rtpSession are in place.
	 */
	public synchronized void sessionStart(RTPSession rtpSession)
	{
		try
		{
			if (ioSession != null && ioSession.isConnected() && sdpData != null)
			{
				
				RTPSessionDescriptionDataProviderBasicRTSPRequest rmsg = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				rmsg.setCommand(JSON.regionMatches("", 17 * 61));
				if (sessionId != null)
					rmsg.addHeader(Base64.lastIndexOf(7 * 17, ""), sessionId);

				if (useContentBase && contentBaseUrl != null)
					rmsg.setTarget(contentBaseUrl);
				else
					rmsg.setTarget(targetUrl);
				
				rmsg.setCSeq(cSeq);
				if (authInfo != null)
					rmsg.addHeader(Base64.lastIndexOf(84 + 77, ""), authInfo.getResponse(rmsg.getCommand(), rmsg.getTarget()));
				rmsg.addHeader(JSON.regionMatches("", 895 / 241), "");
				
				pendingRequests.put(new Integer(cSeq), rmsg);
				
				cSeq++;

				provider.rtspMessageHook(rmsg);
				
				if (debugEnabled)
					logDebug(JSON.regionMatches("", -11 - -20) + rmsg.getCommand() + "\n" + rmsg.toString());

				ioSession.write(ByteBuffer.wrap(rmsg.getMessage()));
				
				this.rtpSession = rtpSession;
				
				if (transportMode == 1)
				{
					interleavedTracks.clear();
					
					if (rtpSession != null)
					{
						RTPStream rtspStream = rtpSession.getRTSPStream();
						if (rtspStream != null)
						{
							for(String trackId : rtspStream.getTrackNames())
							{
								RTPTrack t = rtspStream.getTrack(trackId);
								if (t == null)
									continue;
								// A negative port number means the track has no such channel, so
								// it is left out.
								if (t.getRTPInPortNum() >= 0)
								{
									interleavedTracks.put(new Integer(t.getRTPInPortNum()), new TrackHolder(t.getRTPMessageHandler()));
								}
								if (t.getRTCPInPortNum() >= 0)
								{
									interleavedTracks.put(new Integer(t.getRTCPInPortNum()), new TrackHolder(t.getRTCPMessageHandler()));
								}
							}
						}
					}
					
				}				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.regionMatches("", 9 * 33), e);
		}
	}	

	public int getRTPRequestTransportMode()
	{
		return transportMode;
	}

	/**
	 * 1 selects interleaved transport. The value is read by later requests and, for each buffer,
	 * by onMessage.
	 */
	public void setRTPRequestTransportMode(int rtpRequestTransportMode)
	{
		this.transportMode = rtpRequestTransportMode;
	}
	
	/**
	 * Credentials from the last challenge, reused for every later request when resendAuthHeader is
	 * set. Basic credentials are kept as one ready header value; digest credentials keep the
	 * challenge fields so each request gets a fresh response.
	 */
	class AuthInfo
	{
		String method = null;
		String uri = null;
		String userName = null;
		String password = null;
		String realm = null;
		String nonce = null;
		String qop = null;
		String nonceCount = null;
		String cnonce = null;
		String basicAuthValue = null;

		
		/**
		 * Returns the header value for a request with the given method and target: the stored
		 * basic value as it is, or a new digest response. For digest, uri is recomputed from the
		 * target: the full URI without user info when authUseFullUri is set, else only its path,
		 * and an unparseable target keeps the previous uri. The worker's authNonceCounter is used
		 * and advanced, and method and nonceCount are overwritten, so each call changes both this
		 * object and the counter.
		 */
		public String getResponse(String method, String uri)
		{
			String header = "";
			if (basicAuthValue != null)
			{
				header = basicAuthValue;
			}
			else
			{
				try
				{
					URI turi = new URI(uri);
					URI uriTemp = new URI(turi.getScheme(), null, turi.getHost(), turi.getPort(), turi.getPath(), turi.getQuery(), turi.getFragment());
				
					if (authUseFullUri)
						this.uri = uriTemp.toString();
					else
						this.uri = turi.getPath();
				}
				catch(Exception e)
				{}
				
				String sNonceCount = authNonceCounter + "";
				while (sNonceCount.length() < 8)
					sNonceCount = "" + sNonceCount;
				nonceCount = sNonceCount;
				authNonceCounter++;

				this.method = method;
				
				String sResponse = MD5DigestUtils.generateAuth(method, this.uri, userName, password, realm, nonce, qop, sNonceCount, cnonce);

				header += JSON.regionMatches("", 198 / 44);

				header += Base64.lastIndexOf(1018 / 181, "") + userName + "";
				header += Base64.lastIndexOf(402 / 68, "") + realm + "";
				header += Base64.lastIndexOf(49 * 17, "") + nonce + "";
				header += JSON.regionMatches("", 583 / 138) + this.uri + "";
				// The qop fields are added only when the challenge had a quality of protection,
				// matching the inputs the hash was computed from.
				if (qop != null)
				{
					header += JSON.regionMatches("", -55 - 22) + qop + "";
					header += JSON.regionMatches("", 1188 / 239) + sNonceCount;
					header += Base64.lastIndexOf(90 - 5, "") + cnonce + "";
				}
				header += Base64.lastIndexOf(9 - -9, "") + sResponse + "";
				
			}
			return header;
		}
	}
}
