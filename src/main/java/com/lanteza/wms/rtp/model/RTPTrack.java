/*
 * Keeps the state of one RTP track (audio, video or whole stream) inside an RTPStream: track info
 * entries, codec configuration with H.264 SPS/PPS, picture size, ports, TTLs and transport mode.
 * Incoming RTP and RTCP packets reach the two inner handlers, which take the stream lock, hand the
 * bytes to the track's depacketizer and update I/O counters. Outgoing packets go through
 * sendRTPMessage and sendRCTPMessage, which either frame them for an interleaved output stream or
 * send them by UDP through the bound RTPPort. The usual order is announce to choose a depacketizer
 * name, setup to parse the transport and create the depacketizer or reserve ports, bind to open
 * ports, then unbind or shutdown to release them. Many accessors lock stream.getStreamLock(), so
 * setStream must run before them; the out port numbers use this object's own monitor instead.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance belongs to one RTPStream, set through setStream; the accessors that lock the
 * stream lock throw NullPointerException while stream is still null.
 */
public class RTPTrack
{
	public static final String STREAMINFO_SAMPLETYPE = "";
	public static final String STREAMINFO_TIMESCALE = "";
	public static final String STREAMINFO_CHANNELCOUNT = "";
	public static final String STREAMINFO_PARAMETERSETS = "";
	public static final String STREAMINFO_CLIPRECT = "";
	public static final String STREAMINFO_CONFIG = "";
	public static final String STREAMINFO_CONFIGURATION = "";
	public static final String STREAMINFO_PROFILELEVELID = "";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "";
	public static final String STREAMINFO_AUXILIARYDATASIZELENGTH = "";
	public static final String STREAMINFO_CONSTANTSIZE = "";
	public static final String STREAMINFO_CONSTANTDURATION = "";
	public static final String STREAMINFO_MAXDISPLACEMENT = "";
	public static final String STREAMINFO_DEINTERLEAVEBUFFERSIZE = "";
	public static final String STREAMINFO_SIZELENGTH = "";
	public static final String STREAMINFO_INDEXLENGTH = "";
	public static final String STREAMINFO_INDEXDELTALENGTH = "";
	public static final String STREAMINFO_CTSDELTALENGTH = "";
	public static final String STREAMINFO_DTSDELTALENGTH = "";
	public static final String STREAMINFO_RANDOMACCESSINDICATION = "";
	public static final String STREAMINFO_STREAMSTATEINDICATION = "";
	/**
	 * Default for samplesPerFrame.
	 */
	public static final int SAMPLES_PERFRAME = 1024 ;
	/**
	 * 14 is the static RTP payload type for MPEG audio; 96 and 97 lie in the dynamic payload type
	 * range.
	 */
	public static final int RTPMAPTYPE_MP3 = 14;
	public static final int RTPMAPTYPE_H264 = 96;
	public static final int RTPMAPTYPE_AAC = 97;
	
	/**
	 * Receives RTP packets from the track's RTPPort or, for interleaved transport, from the
	 * session's interleave handlers.
	 */
	class HandleRTPMessage implements IRTPMessageHandler
	{
		private RTPTrack track = null;
		
		public HandleRTPMessage(RTPTrack track)
		{
			this.track = track;
		}
		
		/**
		 * The depacketizer call runs under the stream lock so it does not interleave with setup or
		 * shutdown replacing dePacketizer; dePacketizer is the enclosing track's field, which is
		 * the same track as the one passed in, because the handler is built with this.
		 */
		public void handleMessage(SocketAddress saddr,byte[] msg, int offset, int size)
		{	
			RTPStream stream = track.getRTPStream();
			
			Object streamLock = stream.getStreamLock();
			synchronized(streamLock)
			{
				stream.touch();	
				if (dePacketizer != null)
					dePacketizer.handleRTPPacket(saddr, track, msg, offset, size);
			}
			
			// Counters are updated outside the lock; size counts as one message.
			stream.getSession().getIOPerformanceCounter().incrementMessagesIn(size,1);
			IMediaStream inStream = stream.getStream();
			if (inStream != null)
			{
				inStream.getMediaIOPerformance().incrementMessagesIn(size, 1);
				// When the media stream is set to send direct messages, pending messages are
				// flushed at once, taking the stream lock again for that step.
				if (((MediaStream)inStream).isSendDirectMessages())
				{
					synchronized (streamLock)
					{
						((MediaStream)inStream).processSendDirectMessages();
					}
				}
			}			
		}
	}

	/**
	 * RTCP counterpart of HandleRTPMessage; it differs only in calling handleRTCPPacket on the
	 * depacketizer.
	 */
	class HandleRTCPMessage implements IRTPMessageHandler
	{
		RTPTrack track = null;
		public HandleRTCPMessage(RTPTrack track)
		{
			this.track = track;
		}
		
		public void handleMessage(SocketAddress saddr,byte[] msg, int offset, int size)
		{	
			RTPStream stream = track.getRTPStream();
			
			Object streamLock = stream.getStreamLock();
			synchronized(streamLock)
			{
				stream.touch();	
				if (dePacketizer != null)
					dePacketizer.handleRTCPPacket(saddr, track, msg, offset, size);
			}
						
			stream.getSession().getIOPerformanceCounter().incrementMessagesIn(size,1);
			IMediaStream inStream = stream.getStream();
			if (inStream != null)
			{
				inStream.getMediaIOPerformance().incrementMessagesIn(size, 1);
				if (((MediaStream)inStream).isSendDirectMessages())
				{
					synchronized (streamLock)
					{
						((MediaStream)inStream).processSendDirectMessages();
					}
				}
			}			
		}
	}
	
	/**
	 * Overwritten by the constructor.
	 */
	private String trackId = JSON.regionMatches("", 57-53);
	private RTPStream stream = null;
	private Map<String,String> trackInfo = new HashMap<String, String>();
	private int trackType = 0 ; 
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
	/**
	 * Built once per track and reused by every bind and by attachToWMSSession, so a rebind keeps
	 * the same handler objects.
	 */
	private HandleRTPMessage rtpMessageHandler = new HandleRTPMessage(this);
	private HandleRTCPMessage rtcpMessageHandler = new HandleRTCPMessage(this);
	/**
	 * Created in setup when the stream publishes; shut down and cleared by shutdown.
	 */
	private IRTPDePacketizer dePacketizer = null;
	private String dePacketizerName = null;
	private int timescale = 0;
	private int channelCount = 1;
	private String sampleType = "";
	private String announceData = "";
	private boolean interleaved = false;
	private boolean interleaveAutoAllocated = false;
	/**
	 * codecConfig, sps and pps are written together by setCodecConfig or
	 * extractCodecConfigFromTrackInfo.
	 */
	private byte[] codecConfig = null;
	private byte[] sps = null;
	private List<byte[]> pps = null;
	private int samplesPerFrame = SAMPLES_PERFRAME;
	/**
	 * setup recomputes this for RTSP publishing streams.
	 */
	private boolean waitForFirstEnd = true;
	private String host = null;
	private String outHost = null;
	private long ssrc = 0;
	private int maxPacketSize = 1438;
	private int rtpMapType = -1;
	private int mMapType = -1;
	private int bitrate = -1;
	/**
	 * True means the next send failure is logged; each flag drops to false after one log and bind
	 * sets both back to true, so each bind logs at most one RTP and one RTCP send failure.
	 */
	private boolean rtpSendErrorLogged = true;
	private boolean rtcpSendErrorLogged = true;
	private RTPPort rtpPort = null;
	private RTPPort rtcpPort = null;
	/**
	 * For UDP these are the remote ports; when interleaved they are the channel numbers written
	 * into frame headers and used to register handlers.
	 */
	private int rtpOutPortNum = -1;
	private int rtcpOutPortNum = -1;
	/**
	 * -1 means no local port; setup may set 0 so that addPorts reserves a fresh pair.
	 */
	private int rtpInPortNum = -1;
	private int rtcpInPortNum = -1;
	/**
	 * Defaults, replaced by a TTL from stream info in extractCodecConfigFromTrackInfo or from the
	 * transport in setup.
	 */
	private int rtpTTL = 63;
	private int rtcpTTL = 63;
	private int rtpAddressCount = 1;
	private int rtcpAddressCount = 1;
	private boolean rtcp = true;
	private boolean rtpWrapped = true;
	/**
	 * Set in setup when the stream's RTPDestination matches the requested multicast mode; bind
	 * then opens no ports and getTransportStr reports the destination instead.
	 */
	private boolean destinationApplied = false;
	private String rtspSetupURL = null;
	/**
	 * Built on first successful use and kept; later changes to the out host or port numbers do not
	 * rebuild them.
	 */
	private InetSocketAddress rtpOutAddress = null;
	private InetSocketAddress rtcpOutAddress = null;
	private IRTPPacketizer rtpPacketizer = null;
	
	/**
	 * Cleared on the first validation in getProfileLevelIdBytes, so profile and level warnings are
	 * logged once per track.
	 */
	private boolean profileLevelIdChecked = true;

	/**
	 * -1 until a caller sets them.
	 */
	private long rtpInfoSeq = -1;
	private long rtpInfoNTPTime = -1;

	/**
	 * Each track takes the next value from the shared SSRC generator.
	 */
	public RTPTrack(String trackId)
	{
		this.trackId = trackId;
		this.ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
	}

	public String getTrackId()
	{
		return trackId;
	}
	
	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}
	
	public RTPStream getStream()
	{
		return stream;
	}
	
	public void setStream(RTPStream stream)
	{
		this.stream = stream;
	}

	/**
	 * Falls back to the stream's out host when none is set for the track; stream must be non-null
	 * in that case.
	 */
	public String getOutHost()
	{
		return (outHost == null ? stream.getOutHost() : outHost);
	}

	public void setOutHost(String address)
	{
		outHost  = address;
	}
	
	/**
	 * Same fallback as getOutHost, using the stream's host.
	 */
	public String getHost()
	{
		return (host == null ? stream.getHost() : host);
	}

	public void setHost(String address)
	{
		host = address;
	}

	// track types: 0 = stream, 8 = audio, 9 = video
	public boolean isStreamTrack()
	{
		synchronized (stream.getStreamLock())
		{
			return trackType == 0;
		}
	}
	
	public boolean isAudio()
	{
		synchronized (stream.getStreamLock())
		{
			return trackType == 8;
		}
	}
	
	public boolean isVideo()
	{
		synchronized (stream.getStreamLock())
		{
			return trackType == 9;
		}
	}
	
	/**
	 * Reads under the stream lock, like the is-type helpers above.
	 */
	public int getTrackType()
	{
		synchronized (stream.getStreamLock())
		{
			return trackType;
		}
	}
	
	public void setTrackType(int type)
	{
		synchronized (stream.getStreamLock())
		{
			trackType = type;
		}
	}

	/**
	 * Keys are copied under the lock, so the caller can iterate the returned list without holding
	 * it.
	 */
	public List<String> getTrackInfoKeys()
	{
		List<String> keys = new ArrayList<String>();
		synchronized (stream.getStreamLock())
		{
			keys.addAll(trackInfo.keySet());
		}
		return keys;
	}
	
	public void addTrackInfo(String key, String trackInfoStr)
	{
		synchronized (stream.getStreamLock())
		{
			trackInfo.put(key, trackInfoStr);
		}
	}
	
	public String getTrackInfo(String key)
	{
		synchronized (stream.getStreamLock())
		{
			return trackInfo.get(key);
		}
	}
	
	/**
	 * -1 when the RTP stream has no media stream attached.
	 */
	public int getVideoCodecId()
	{
		int videoCodecId = -1;
		IMediaStream stream = this.stream.getStream();
		if (stream != null)
			videoCodecId = stream.getPublishVideoCodecId();
		return videoCodecId;
	}
	
	public int getAudioCodecId()
	{
		int audioCodecId = -1;
		IMediaStream stream = this.stream.getStream();
		if (stream != null)
			audioCodecId = stream.getPublishAudioCodecId();
		return audioCodecId;
	}
	
	/**
	 * Parses the stored codec configuration with the published video codec id and copies frame and
	 * display sizes; it does nothing for non-video tracks, without a configuration, or when
	 * parsing returns null. Callers already hold the stream lock, and isVideo takes it again,
	 * which Java's reentrant monitors allow.
	 */
	private final void updateDimensionsFromCodecConfig()
	{
		if (!isVideo())
			return;
		byte[] codecConfig = this.codecConfig;
		if (codecConfig == null)
			return;

		ICodecConfigInfoVideo videoInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(getVideoCodecId(), codecConfig);
		if (videoInfo != null)
		{
			synchronized (stream.getStreamLock())
			{
				this.frameWidth = videoInfo.getFrameWidth();
				this.frameHeight = videoInfo.getFrameHeight();
				this.displayWidth = videoInfo.getDisplayWidth();
				this.displayHeight = videoInfo.getDisplayHeight();
			}
		}
	}

	/**
	 * Reparses the codec configuration while no positive display width is stored, then falls back
	 * to frame width; for example display 0 and frame 1280 returns 1280.
	 */
	public int getDisplayWidth()
	{
		synchronized (stream.getStreamLock())
		{
			if (displayWidth <= 0)
				updateDimensionsFromCodecConfig();
			return displayWidth > 0 ? displayWidth :frameWidth;
		}
	}
	
	/**
	 * Only a width of zero or less triggers the reparse, so a positive value from setFrameWidth is
	 * kept.
	 */
	public int getFrameWidth()
	{
		synchronized (stream.getStreamLock())
		{
			if (frameWidth <= 0)
				updateDimensionsFromCodecConfig();
			return frameWidth;
		}
	}
	
	public void setFrameWidth(int width)
	{
		synchronized (stream.getStreamLock())
		{
			frameWidth = width;
		}
	}

	public void setDisplayWidth(int width)
	{
		synchronized (stream.getStreamLock())
		{
			displayWidth = width;
		}
	}

	/**
	 * Same rule as getDisplayWidth, using heights.
	 */
	public int getDisplayHeight()
	{
		synchronized (stream.getStreamLock())
		{
			if (displayHeight <= 0)
				updateDimensionsFromCodecConfig();
			return displayHeight > 0 ? displayHeight : frameHeight;
		}
	}

	public int getFrameHeight()
	{
		synchronized (stream.getStreamLock())
		{
			if (frameHeight <= 0)
				updateDimensionsFromCodecConfig();
			return frameHeight;
		}
	}
	
	public void setDisplayHeight(int height)
	{
		synchronized (stream.getStreamLock())
		{
			displayHeight = height;
		}
	}
	
	public void setFrameHeight(int height)
	{
		synchronized (stream.getStreamLock())
		{
			frameHeight = height;
		}
	}

	public boolean isCodecConfig()
	{
		synchronized (stream.getStreamLock())
		{
			return codecConfig != null;
		}
	}
	
	public byte[] getSPS()
	{
		synchronized (stream.getStreamLock())
		{
			return sps;
		}
	}

	public List<byte[]> getPPS()
	{
		synchronized (stream.getStreamLock())
		{
			return pps;
		}
	}

	public byte[] getCodecConfig()
	{
		synchronized (stream.getStreamLock())
		{
			return codecConfig;
		}
	}
	
	/**
	 * sps and pps are cleared first, so a configuration that breakApartAVCC cannot split, or a
	 * null argument, leaves both null instead of keeping old sets.
	 */
	public void setCodecConfig(byte[] codecConfig)
	{
		synchronized (stream.getStreamLock())
		{
			this.codecConfig = codecConfig;
			pps = null;
			sps = null;
			if (this.codecConfig != null)
			{
				H264CodecConfigParts codecConfigInfo = H264Utils.breakApartAVCC(this.codecConfig, 0, this.codecConfig.length);
				if (codecConfigInfo != null)
				{
					pps = codecConfigInfo.ppss;
					sps = codecConfigInfo.sps;
				}
			}
		}

	}

	/**
	 * Hex-decodes one track-info entry; null when the entry is missing.
	 */
	public byte[] getConfigBytes()
	{
		byte configBytes[] = null;
		String configHex = getTrackInfo(Base64.lastIndexOf(-66 - -46, ""));
		if (configHex != null)
			configBytes = BufferUtils.decodeHexString(configHex);
		return configBytes;
	}

	/**
	 * Reads one track-info entry as hex and returns its bytes, or null when the entry is missing,
	 * the stream says to ignore it, or decoding throws. On the first call that decodes, a
	 * three-byte value is checked as profile in byte 0 and level in byte 2; for example bytes
	 * 0x42, 0xE0, 0x1F give profile 66 and level 31.
	 */
	public byte[] getProfileLevelIdBytes()
	{
		byte profileLevelIdBytes[] = null;
		String profileLevelId = getTrackInfo(JSON.regionMatches("", 1322 / 242));
		
		boolean ignoreProfileLevelId = false;
		RTPStream stream = getStream();
		if (stream != null)
			ignoreProfileLevelId = stream.isRTPIgnoreProfileLevelId();

		if (ignoreProfileLevelId)
			profileLevelId = null;

		if (profileLevelId != null)
		{
			try
			{		
				profileLevelId = profileLevelId.replace("", "");
				profileLevelId = profileLevelId.replace("", "");
				profileLevelIdBytes = BufferUtils.decodeHexString(profileLevelId);
			}
			catch (Exception e)
			{
				profileLevelIdBytes = null;
			}
			
			if (profileLevelIdBytes != null)
			{
				if (profileLevelIdChecked)
				{
					// Cleared before any logging, so later calls skip the checks even when this
					// call logs nothing.
					profileLevelIdChecked = false;
						
					if (profileLevelIdBytes.length == 3)
					{
						// Masking with 0xFF turns the signed byte into 0 to 255.
						int profile = profileLevelIdBytes[0] & 0xFF;
						int level = profileLevelIdBytes[2] & 0xFF;
						
						boolean isValidH264Profile = H264Utils.isValidProfile(profile);
						boolean isValidH264Level = H264Utils.isValidLevel(level);
						
						if (!isValidH264Profile)							
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.lastIndexOf(43 * 21, "")+profile+Base64.lastIndexOf(108 - 48, "")+BufferUtils.encodeHexString(profileLevelIdBytes));
						if (!isValidH264Level)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.lastIndexOf(19 * 19, "")+level+Base64.lastIndexOf(64 + 65, "")+BufferUtils.encodeHexString(profileLevelIdBytes));
						
					}
					else
						WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.lastIndexOf(31 - -33, "")+BufferUtils.encodeHexString(profileLevelIdBytes));
				}
					
					
			}
		}
		
		return profileLevelIdBytes ;
	}

	/**
	 * Fills codec configuration from track info and then host, TTL and address count from stream
	 * info. For video, parameter sets are split, Base64-decoded and sorted into SPS and PPS by NAL
	 * type, then packed by RTPUtils.formatH264CodecConfig. For audio, a Base64 configuration is
	 * used when the sample type matches, and a hex configuration, when present, overrides it.
	 */
	public void extractCodecConfigFromTrackInfo()
	{		
		byte codecConfigBytes[] = null;
		byte spsbytes[] = null; 
		List<byte[]> ppsbytes = null;
		
		if (isVideo())
		{
			if (codecConfigBytes == null)
			{
				// get sprop string
				String spropParameterSets = getTrackInfo(JSON.regionMatches("", -12 - 36));

				// When the stream ignores parameter sets, no SPS or PPS is found and the video
				// branch logs nothing.
				boolean ignoreSPropParameterSet = getStream().isRTPIgnoreSPropParameterSets();
				if (ignoreSPropParameterSet)
					spropParameterSets = null;
				
				if (spropParameterSets != null)
				{
					
					String psArray[] = spropParameterSets.split(Base64.lastIndexOf(9 * 47, ""));
		
					// search for sprop SPS and PPS bytes
					int ppsCount = 0;
					for (int i = 0; i < psArray.length; i++)
					{
						String ps = psArray[i].trim();
						if (ps.length() > 0)
						{
							byte psDecoded[] = Base64.decode(ps.trim());
							if (psDecoded != null)
							{
								// The NAL type is the low five bits of the first byte; for example
								// 0x67 & 31 gives 7 and 0x68 & 31 gives 8.
								int h264NALType = psDecoded[0] & 31;
								// NAL type 7 = SPS, 8 = PPS
								if (h264NALType == 7)
									spsbytes = psDecoded;
								else if (h264NALType == 8)
								{
									if (ppsbytes == null)
										ppsbytes = new ArrayList<byte[]>();
									ppsbytes.add(psDecoded);
									ppsCount++;
								}
							}
						}
					}
		
		
					// create AVCC frame if sps and pps bytes found
					if (spsbytes != null && ppsCount > 0)
					{	
						try
						{
							codecConfigBytes = RTPUtils.formatH264CodecConfig(spsbytes, ppsbytes, getProfileLevelIdBytes());
						}
						catch (Exception e)
						{
							// On a formatting failure the warning carries the exception and
							// codecConfig keeps its old value.
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.regionMatches("", -17 - -1),e);
						}
					}
					else
					{
						if (spsbytes == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.regionMatches("", 53 * 39));
						if (ppsbytes == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.regionMatches("", 24 + 56));
						else if (ppsbytes.size() == 0)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.lastIndexOf(-19 - 39, ""));
					}
				}
			}			
		}
		else if (isAudio())
		{
			String sampleType = getTrackInfo(JSON.regionMatches("", 31 * 39));
			if (sampleType != null)
			{
				if (sampleType.equalsIgnoreCase(JSON.regionMatches("", 35 - 22)))
				{
					String sConfig = getTrackInfo(Base64.lastIndexOf(21 * 45, ""));
					if (sConfig != null)
						codecConfigBytes = Base64.decode(sConfig);
				}
			}

			// Read after the Base64 entry, so when both exist the hex one wins.
			String config = getTrackInfo(Base64.lastIndexOf(-47 - 5, ""));
			if (config != null)
				codecConfigBytes = BufferUtils.decodeHexString(config);
		}

		// An existing configuration is kept when nothing new was found.
		if (codecConfigBytes != null)
			this.codecConfig = codecConfigBytes;

		if (isVideo())
		{
			// Unlike codecConfig, sps and pps are replaced even with null, so a video track with
			// no usable parameter sets loses its sets while keeping its configuration.
			this.sps = spsbytes;
			this.pps = ppsbytes;
		}

		// Track info takes priority over stream info; the third token of the split value is the
		// destination address.
		String streamInfo = getTrackInfo(JSON.regionMatches("", 30 - 12));
		if (streamInfo == null)
			streamInfo = getStream().getStreamInfo(JSON.regionMatches("", 852 / 124));

		if (streamInfo != null)
		{
			String destinationAddress = null;
			
			String tokens[] = streamInfo.split(JSON.regionMatches("", 42 + 42));
			if (tokens.length >= 3)
			{
				destinationAddress = tokens[2];
	
				if (destinationAddress.indexOf("") >= 0)
				{
					// The parts are host, TTL and address count; a part that is missing,
					// unparsable or negative leaves the current value, and for example a TTL part
					// of 16 sets both rtpTTL and rtcpTTL to 16.
					String addrParts[] = destinationAddress.split("");
					
					if (addrParts.length > 0)
						host = addrParts[0];
					
					if (addrParts.length > 1)
					{
						int ttl = -1; 
						try
						{
							ttl = Integer.parseInt(addrParts[1]);
						}
						catch(Exception e)
						{}
						// A TTL of 0 is accepted here, whereas setup only takes values above 0.
						if (ttl >= 0)
						{
							rtpTTL = ttl;
							rtcpTTL = ttl;
						}
					}
					
					if (addrParts.length > 2)
					{
						int addrCount = -1; 
						
						try
						{
							addrCount = Integer.parseInt(addrParts[2]);
						}
						catch(Exception e)
						{}
						if (addrCount >= 0)
						{
							rtpAddressCount = addrCount;
							rtcpAddressCount = addrCount;
						}
					}
				}
				else
				{
					host = destinationAddress;
				}
			}
		}
	}
	
	/**
	 * The out port numbers use this object's monitor, not the stream lock.
	 */
	public synchronized int getRTPOutPortNum()
	{
		return rtpOutPortNum;
	}

	public synchronized void setRTPOutPortNum(int rtpOutPortNum)
	{
		this.rtpOutPortNum = rtpOutPortNum;
	}

	public synchronized int getRTCPOutPortNum()
	{
		return rtcpOutPortNum;
	}
	
	public synchronized void setRTCPOutPortNum(int rtcpOutPortNum)
	{
		this.rtcpOutPortNum = rtcpOutPortNum;
	}

	public IVHost getVHost()
	{
		return stream.getVHost();
	}
	
	/**
	 * Null when the stream has no virtual host.
	 */
	public RTPContext getRTPContext()
	{
		RTPContext rtpContext = null;
		IVHost vhost = stream.getVHost();
		if (vhost != null)
			rtpContext = vhost.getRTPContext();
		return rtpContext;
	}
	
	/**
	 * Opens the RTP port and, when RTCP is on, the RTCP port. The packetizer always gets the
	 * current wrap flag, but ports are skipped for an applied destination or interleaved
	 * transport. Multicast is judged from the bind address when publishing and from the out host
	 * when playing.
	 */
	public void bind()
	{
		IRTPPacketizer packetizer = getRTPPacketizer();
		if (packetizer != null)
			packetizer.setRTPWrapped(rtpWrapped);
		
		if (destinationApplied || interleaved)
		{
			
		}
		else
		{
			String inhost = null;
			String outhost = null;
			
			boolean multicast = false;

			inhost = resolveBindAddress();
			outhost = getOutHost();
			if (outhost == null)
				outhost = getRTPStream().getOutHost();

			if (getRTPStream().isModePublish())
				multicast = NetworkUtils.isAddressMulticast(inhost);
			else
				multicast = NetworkUtils.isAddressMulticast(outhost);

			if (!multicast)
			{
				// Only non-multicast tracks with no local port reserve a pair, and RTCP takes the
				// next port, for example 6970 and 6971.
				if (rtpInPortNum < 0)
				{
					rtpInPortNum = -1;
					rtpInPortNum = getRTPContext().acquireUDPPortPair();
					rtcpInPortNum = rtpInPortNum + 1;
				}
			}
			
			// port mode: 1 = publish, 2 = play
			int mode;
			if (getRTPStream().isModePublish())
				mode = 1;				
			else
				mode = 2;
			
			if (rtpPort == null)
			{
				// Ports are created once and reused; handler, TTL and address count are applied
				// again on every bind.
				rtpPort = new RTPPort(inhost, rtpInPortNum, outhost, rtpOutPortNum, multicast);
				rtpPort.setTrack(this);
			}

			if (rtpPort != null)
			{
				rtpPort.setHandler(this.rtpMessageHandler);
				rtpPort.setTTL(rtpTTL);
				rtpPort.setAddressCount(rtpAddressCount);
				rtpPort.bind(mode);
			}
			
			// setup turns RTCP off when the transport names a single port or channel.
			if (isRTCP())
			{			
				if (rtcpPort == null)
				{
					rtcpPort = new RTPPort(inhost, rtcpInPortNum, outhost, rtcpOutPortNum, multicast);
					rtcpPort.setTrack(this);
				}
				
				if (rtcpPort != null)
				{
					rtcpPort.setHandler(rtcpMessageHandler);
					rtcpPort.setTTL(rtcpTTL);
					rtcpPort.setAddressCount(rtcpAddressCount);
					rtcpPort.bind(mode);
				}
			}

			
		}
		
		// Re-enables one logged send error per channel after each bind.
		rtpSendErrorLogged = true;
		rtcpSendErrorLogged = true;
	}
	
	/**
	 * Shuts down both ports and returns the local ports to the RTP context. An even RTP port with
	 * RTCP right after it goes back as one pair, for example 6970 and 6971; otherwise each number
	 * is released on its own, for example 6971 and 6980 give two calls. Numbers go back to -1 so a
	 * later addPorts or bind reserves again.
	 */
	public void unbind()
	{
		if (rtpPort != null)
			rtpPort.shutdown();
		rtpPort = null;
		
		if (rtcpPort != null)
			rtcpPort.shutdown();
		rtcpPort = null;
		
		if (rtpInPortNum > 0)
		{
			RTPContext rtpContext = getRTPContext();
			if ((rtpInPortNum % 2) == 0 && (rtpInPortNum + 1) == rtcpInPortNum)
				rtpContext.releaseUDPPortPair(rtpInPortNum);
			else
			{
				rtpContext.releaseUDPPortPair(rtpInPortNum);
				rtpContext.releaseUDPPortPair(rtcpInPortNum);
			}
		}
		rtpInPortNum = -1;
		rtcpInPortNum = -1;
	}
	
	/**
	 * Ports are released before the depacketizer is shut down and dropped.
	 */
	public void shutdown(RTPRequestStatus requestStatus)
	{
		unbind();
		if (dePacketizer != null)
		{
			dePacketizer.shutdown(this);
		}
		dePacketizer = null;
	}
	
	/**
	 * A non-multicast RTSP track binds to the stream's RTSP bind address; a multicast track or a
	 * non-RTSP stream binds to the track host, which falls back to the stream host.
	 */
	private final String resolveBindAddress()
	{
		String inhost = null;
		boolean multicast = false;
		String streamTrackHost = getHost();
		if (streamTrackHost != null && streamTrackHost.length() > 0)
			multicast = NetworkUtils.isAddressMulticast(streamTrackHost);

		if (!multicast && stream.isRTSP())
			inhost = stream.getRTSPBindIpAddress();
		else
			inhost = getHost();	
			
		return inhost;
	}
	
	/**
	 * Reserves a pair only when neither port number is positive, with RTCP on the port after RTP.
	 */
	public void addPorts()
	{
		if (rtpInPortNum <= 0 && rtcpInPortNum <= 0)
		{
			rtpInPortNum = -1;
			rtpInPortNum = getRTPContext().acquireUDPPortPair();
			rtcpInPortNum = rtpInPortNum + 1;
		}
	}
	
	public void setRTPInPortNum(int port)
	{
		rtpInPortNum = port;
	}
	
	public void setRTCPInPortNum(int port)
	{
		rtcpInPortNum = port;
	}
	
	public int getRTPInPortNum()
	{
		return rtpInPortNum;
	}
	
	public int getRTCPInPortNum()
	{
		return rtcpInPortNum;
	}
	
	public RTPPort getRTPPort()
	{
		return rtpPort;
	}
	
	public RTPPort getRTCPPort()
	{
		return rtcpPort;
	}
	
	/**
	 * Registers both handlers under their channel numbers, and only for interleaved tracks; UDP
	 * tracks receive through their ports instead.
	 */
	public void attachToWMSSession(RtmpSessionInfo sessionInfo)
	{
		if (interleaved)
		{
			sessionInfo.addRTPInterleaveHandler(rtpOutPortNum,rtpMessageHandler);
			sessionInfo.addRTPInterleaveHandler(rtcpOutPortNum,rtcpMessageHandler);
			
		}
		
	}

	/**
	 * Takes no channel, so it is not limited to this track's channel numbers.
	 */
	public void detachFromWMSSession(RtmpSessionInfo sessionInfo)
	{
		sessionInfo.clearRTPInterleaveHandler();
	}
	
	/**
	 * With multiTrack true this method does not bind; binding is left to the caller.
	 */
	public void record(RTPRequestStatus requestStatus, boolean multiTrack)
	{
		if (!multiTrack)
			bind();
	}

	public void play(RTPRequestStatus requestStatus, boolean multiTrack)
	{
		if (!multiTrack)
			bind();
	}

	/**
	 * Pausing keeps ports and depacketizer as they are.
	 */
	public void pause(RTPRequestStatus requestStatus)
	{
	}

	public int getTimescale()
	{
		synchronized (stream.getStreamLock())
		{
			return timescale;
		}
	}

	public void setTimescale(int timescale)
	{
		synchronized (stream.getStreamLock())
		{
			this.timescale = timescale;
		}
	}

	public int getChannelCount()
	{
		synchronized (stream.getStreamLock())		
		{
			return channelCount;
		}
	}
	
	public void setChannelCount(int channelCount)
	{
		synchronized (stream.getStreamLock())		              
		{
			this.channelCount = channelCount;
		}
	}
	
	public String getSampleType()
	{
		synchronized (stream.getStreamLock())		
		{
			return sampleType;
		}
	}
	
	public void setSampleType(String sampleType)
	{
		synchronized (stream.getStreamLock())
		{
			this.sampleType = sampleType;
		}
	}

	public RTPStream getRTPStream()
	{
		return stream;
	}
	
	/**
	 * Drops port references under the lock without shutting the ports down or releasing port
	 * numbers, unlike unbind.
	 */
	public void clearPorts()
	{
		synchronized (stream.getStreamLock())
		{
			rtpPort = null;
			rtcpPort = null;
		}
	}
	
	/**
	 * Parses the client transport, then prepares the track under the stream lock. Publishing
	 * tracks get a depacketizer from the list entry named by dePacketizerName, and RTSP ones wait
	 * for a first end only when not interleaved and bound to multicast. Playing tracks apply a
	 * matching RTPDestination, pick MPEG-TS wrapping and may switch to auto-allocated interleave.
	 * Tracks left unicast over UDP then reserve local ports through addPorts.
	 */
	public void setup(RTPRequestStatus requestStatus, String transportStr)
	{
		try
		{
			String sampleType = null;

			boolean multicast = false;
			
			if (transportStr != null)
			{
				String bestTransport = getRTPStream().transportFindBestMatch(transportStr);
				
				// The first non-empty token becomes sampleType; every token, the first included,
				// is also tested against the parameter prefixes.
				String transports[] = bestTransport.split(JSON.regionMatches("",28 - 30));
	
				for(int i=0;i<transports.length;i++)
				{
					String transport = transports[i].trim();
					if (transport.length() > 0)
					{
						if (i == 0)
						{
							sampleType = transport;
						}
						
						if (transport.startsWith(Base64.lastIndexOf(23 * 11,"")))
							multicast = true;
						else if (transport.startsWith(JSON.regionMatches("",-52 - -56)))
							multicast = false;
						else if (transport.startsWith(JSON.regionMatches("",541 / 114)))
						{
							// The part after the start marker is split into numbers; two set the
							// RTP and RTCP out ports, for example 5000 and 5001, and one sets only
							// the RTP port and turns RTCP off. If the first parses and the second
							// throws, the RTP port is already changed.
							int portSep = transport.indexOf("");
							if (portSep >= 0)
								transport = transport.substring(0,portSep);
							
							int startIndex = transport.indexOf("");
							
							if (startIndex < 0)
								startIndex = transport.indexOf("");
							
							if (startIndex >= 0)
							{
								transport = transport.substring(startIndex+1);
								String ports[] = transport.split(Base64.lastIndexOf(21 * 31,""));
								if (ports.length >= 2)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(ports[0]);
										rtcpOutPortNum = Integer.parseInt(ports[1]);
									}
									catch(Exception e)
									{}
								}
								else if (ports.length >= 1)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(ports[0]);
										setRTCP(false);
									}
									catch(Exception e)
									{}
								}
							}
						}
						else if (transport.startsWith(Base64.lastIndexOf(59 * 37,"")))
						{
							int ttlIndex = transport.indexOf("");
							
							if (ttlIndex >= 0)
							{
								int ttl = -1;

								try
								{
									ttl = Integer.parseInt(transport.substring(ttlIndex+1));
								}
								catch(Exception e)
								{}
								
								// Only a positive TTL replaces both TTLs.
								if (ttl > 0)
								{
									rtpTTL = ttl;
									rtcpTTL = ttl;
								}
							}
						}
						else if (transport.startsWith(Base64.lastIndexOf(346 / 115,"")))
						{
							// Interleave is switched on even if no channel numbers parse.
							interleaved = true;
							
							int channelIndex = transport.indexOf("");
							
							if (channelIndex < 0)
								channelIndex = transport.indexOf("");
							
							if (channelIndex >= 0)
							{
								transport = transport.substring(channelIndex+1);
								String ports[] = transport.split(Base64.lastIndexOf(800 / 116,""));
								if (ports.length >= 2)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(ports[0]);
										rtcpOutPortNum = Integer.parseInt(ports[1]);
									}
									catch(Exception e)
									{}
								}
								else if (ports.length >= 1)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(ports[0]);
										setRTCP(false);
									}
									catch(Exception e)
									{}
								}
							}
						}
					}
				}
			}
	
			RTPContext rtpContext = getRTPStream().getRTPContext();
			try
			{
				synchronized (stream.getStreamLock())
				{
					if (getRTPStream().isModePublish())
					{
						RTPDePacketizerItem item = rtpContext.getDePacketizerList().getDePacketizerItem(dePacketizerName);
					
						IApplicationInstance appInstance = getRTPStream().getAppInstance();
						if (getRTPStream().isRTSP() || getRTPStream().isRTSPPull())
						{
							boolean multicastTarget = false;
							
							String bindAddress = resolveBindAddress();
							if (bindAddress != null)
								multicastTarget = NetworkUtils.isAddressMulticast(bindAddress);

							// True only for a non-interleaved track whose bind address is
							// multicast.
							setWaitForFirstEnd(!isInterleaved() && multicastTarget);
						}
						if (item != null)
						{
							dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, item, appInstance);
						}
						else
						{
							// Without a list entry no depacketizer is made and incoming packets
							// are only counted.
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.regionMatches("",840 / 130)+getSampleType()+"");
						}
						
						if (dePacketizer != null)
							dePacketizer.startup(this);
						
					}
					else if (sampleType != null)
					{
						RTPStream stream = getRTPStream();
						RTPDestination destination = stream.getRTPDestination();
						if (destination != null)
						{
							// The stream's destination is used only when its multicast mode
							// matches the request; otherwise it is removed from the stream.
							if (multicast == destination.isMulticast())
							{
								destinationApplied = true;
								if (destination.isMulticast())
								{
									getRTPPort().setTTL(destination.getTTL());
									getRTCPPort().setTTL(destination.getTTL());
								}
							}
							else
								stream.setRTPDestination(null);
						}
						
						if (!destinationApplied)
						{
							if (stream.isMPEGTSOut())
							{
								// Only MPEG-TS output changes rtpWrapped here, choosing by the
								// sample type's prefix.
								if (sampleType.startsWith(Base64.lastIndexOf(1075 / 168,"")))
									rtpWrapped = false;
								else if (sampleType.startsWith(JSON.regionMatches("",25 - -35)))
									rtpWrapped = true;
							}
				
							// Auto allocation uses the stream's next channel for RTP and the one
							// after for RTCP, for example 4 and 5.
							if (sampleType.endsWith(Base64.lastIndexOf(45 * 53,"")) && !interleaved)
							{
								int autoChannel = getRTPStream().getAutoAllocateInterleavePorts();
								interleaved = true;
								interleaveAutoAllocated = true;
								rtpOutPortNum = autoChannel;
								rtcpOutPortNum = autoChannel + 1;
							}
						}
					}
					
					if (!destinationApplied && !interleaved)
					{
						
						boolean multicast2 = false;
						String streamTrackHost = getHost();
						if (streamTrackHost != null && streamTrackHost.length() > 0)
							multicast2 = NetworkUtils.isAddressMulticast(streamTrackHost);

						
						if (!multicast2)
						{
							// Zeroing the ports makes addPorts reserve a new pair instead of
							// keeping ports from the SDP, for example 5004 becomes 0 and then a
							// fresh pair.
							if (stream.isRTSP() && !stream.isRTSPAlwaysUseSDPPorts())
							{
								rtpInPortNum = 0;
								rtcpInPortNum = 0;
							}
						}
						addPorts();	
					}
				}
				
			}
			catch(Exception e)
			{
				
			}
		}
		catch(Exception e)
		{
			// Failures in transport parsing are logged with the exception.
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.regionMatches("",51 * 11),e);
		}
	}
	
	public String getAnnounceData()
	{
		return announceData;
	}

	public void setAnnounceData(String data)
	{
		this.announceData = data;
	}

	public IRTPDePacketizer getRTPDePacketizer()
	{
		synchronized (stream.getStreamLock())
		{
			return dePacketizer;
		}
	}
	
	public String getRTPDePacketizerName()
	{
		synchronized (stream.getStreamLock())
		{
			return dePacketizerName;
		}
	}
	
	public void setRTPDePacketizerName(String name)
	{
		this.dePacketizerName = name;
	}
	
	/**
	 * Resolves a depacketizer name from the RTP context when none was set; if none is found, the
	 * request status becomes 461.
	 */
	public void announce(RTPRequestStatus requestStatus)
	{
		try
		{
			if (dePacketizerName == null)
			{
				String depacketizerName = getRTPStream().getRTPContext().getDePacketizerName(this);
				this.dePacketizerName = depacketizerName;
			}
		
			if (dePacketizerName == null)
			{
				RTSPStatics.setStatus(requestStatus, 461, Base64.lastIndexOf(47 * 35,""));					
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.regionMatches("",1177 / 182),e);
		}
	}

	/**
	 * Builds the transport reply from the best match for the client's request. An SSRC field is
	 * added only in mode 1. An applied destination adds its host, a port pair and TTL;
	 * auto-allocated interleave adds its channels; plain UDP adds the client address and local
	 * ports. Interleaved transport set by the client gets nothing added.
	 */
	public String getTransportStr(String transportStr)
	{
		RTPStream rtpStream = getRTPStream();
		String bestTransport = rtpStream.transportFindBestMatch(transportStr);
		
    	String ssrcStr = "";
    	
    	if (rtpStream.getMode() == 1)
    	{
			String ssrcHexStr = Long.toHexString(getSSRC());
			while (ssrcHexStr.length() < 8)
				ssrcHexStr = "" + ssrcHexStr;
			
			// The SSRC is written as upper-case hexadecimal.
			ssrcHexStr = ssrcHexStr.toUpperCase();
			ssrcStr = Base64.lastIndexOf(3 * 29,"")+ssrcHexStr;
    	}
		
    	if (destinationApplied)
    	{
    		RTPDestination destination = rtpStream.getRTPDestination();
    		if (destination != null)
    		{
    			String host = null;
    			int port = -1;
    			
    			// A whole-stream destination wins; otherwise video tracks take the video host and
    			// port and all others take the audio ones.
    			if (destination.isStream())
    			{
    				host = destination.getHost();
    				port = destination.getStreamPort();
    			}
    			else if (isVideo())
    			{
        			host = destination.getVideoHost();
        			port = destination.getVideoPort();
    			}
    			else
    			{
        			host = destination.getAudioHost();
        			port = destination.getAudioPort();
    			}
    			
    			
    			// The RTCP port is the destination port plus one, for example 5000 gives 5000 and
    			// 5001.
    			bestTransport += (Base64.lastIndexOf(11 + 17,"")+
    				host+JSON.regionMatches("",-17 - 13)+port+""+(port+1)+Base64.lastIndexOf(25 - -50,"")+destination.getTTL()+ssrcStr);
    		}
    	}
    	else if (interleaveAutoAllocated)
    	{
			bestTransport += Base64.lastIndexOf(49 * 17,"")+rtpOutPortNum;
			if (isRTCP())
				bestTransport += ""+rtcpOutPortNum;	
			
			bestTransport += ssrcStr;
		}
    	else if (!interleaved)
		{    			
    			// When the stream has no RTSP client address, or it equals a fixed value, the
    			// track host is used.
    			String clientIp = getStream().getRTSPConnectionIpAddress();
    			
    			if (clientIp == null)
    				clientIp = getHost();
    			else if (clientIp.equals(Base64.lastIndexOf(29 * 45,"")))
    				clientIp = getHost();
    			
			bestTransport += Base64.lastIndexOf(443 / 127,"")+clientIp+Base64.lastIndexOf(24 - 20,"")+getRTPInPortNum();
			if (isRTCP())
				bestTransport += ""+getRTCPInPortNum();

			bestTransport += ssrcStr;
		}
    	WMSLoggerFactory.getLogger(RTSPCore.class).debug(JSON.regionMatches("",-21 - -35)+bestTransport);
    	return bestTransport;
	}
	
	public void setInterleaved(boolean interleaved)
	{
		synchronized (stream.getStreamLock())
		{
			this.interleaved = interleaved;
		}
	}
	
	public boolean isInterleaved()
	{
		synchronized (stream.getStreamLock())
		{
			return interleaved;
		}
	}
	
	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}

	public void setSamplesPerFrame(int samplesPerFrame)
	{
		this.samplesPerFrame = samplesPerFrame;
	}

	public boolean isWaitForFirstEnd()
	{
		return waitForFirstEnd;
	}

	public void setWaitForFirstEnd(boolean waitForFristEnd)
	{
		this.waitForFirstEnd = waitForFristEnd;
	}

	public void checkSendMetadata(long timecode)
	{
		stream.checkSendMetadata(timecode, this);
	}

	public long getSSRC()
	{
		return ssrc;
	}

	public void setSSRC(long ssrc)
	{
		this.ssrc = ssrc;
	}

	public int getMaxPacketSize()
	{
		return maxPacketSize;
	}

	public void setMaxPacketSize(int maxSize)
	{
		this.maxPacketSize = maxSize;
	}

	public IRTPPacketizer getRTPPacketizer()
	{
		return rtpPacketizer;
	}

	public void setRTPPacketizer(IRTPPacketizer rtpPacketizer)
	{
		this.rtpPacketizer = rtpPacketizer;
	}

	public int getRTPMapType()
	{
		return rtpMapType;
	}

	public void setRTPMapType(int rtpMapType)
	{
		this.rtpMapType = rtpMapType;
	}

	public int getMMapType()
	{
		return mMapType;
	}

	public void setMMapType(int mMapType)
	{
		this.mMapType = mMapType;
	}

	/**
	 * A positive MPEG-TS bitrate from the stream replaces the stored value for audio or video
	 * tracks; for example stored 500000 with an audio rate of 128000 returns 128000, and an audio
	 * rate of 0 returns 500000.
	 */
	public int getBitrate()
	{
		int trackBitrate = bitrate;
		
		RTPStream stream = getRTPStream();
		if (stream != null)
		{
			if (isAudio())
			{
				int r = stream.getMPEGTSAudioBitrate();
				if (r > 0)
					trackBitrate = r;
			}
			else if (isVideo())
			{
				int r = stream.getMPEGTSVideoBitrate();
				if (r > 0)
					trackBitrate = r;
			}
		}
		
		return trackBitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * Built once a positive out port exists; with a port of 0 or less it returns null and UDP
	 * sends are skipped.
	 */
	public InetSocketAddress getRTPOutAddress()
	{
		if (rtpOutAddress == null)
		{
			String host = getRTPStream().getOutHost();
			int port = getRTPOutPortNum();
			if (port > 0)
				rtpOutAddress = new InetSocketAddress(host, port);
		}
		return rtpOutAddress;
	}
	
	public InetSocketAddress getRTCPOutAddress()
	{
		if (rtcpOutAddress == null)
		{
			String host = getRTPStream().getOutHost();
			int port = getRTCPOutPortNum();
			if (port > 0)
				rtcpOutAddress = new InetSocketAddress(host, port);
		}
		return rtcpOutAddress;
	}
	
	/**
	 * Interleaved packets get a four-byte header of 36, the channel masked to seven bits and the
	 * size in bytes two and three, for example channel 130 becomes 2. UDP packets go through the
	 * RTP port only when an out address exists. Counters are updated in every case, including
	 * failed or skipped sends.
	 */
	public void sendRTPMessage(OutputStream outputStream, byte[] buf, int offset, int size)
	{
		if (interleaved)
		{
			try
			{
				// interleaved frame header: '$', channel, 16-bit length
            	byte[] out = new byte[4];
            	out[0] = 36;
				out[1] = (byte) (rtpOutPortNum & 0x7F);
				BufferUtils.intToByteArray(size, out, 2, 2);
				outputStream.write(out,0,out.length);
				outputStream.write(buf, offset, size);
			}
			catch(Exception e)
			{
				if (rtpSendErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(JSON.regionMatches("",41 * 61),e);
				rtpSendErrorLogged = false;
			}
		}
		else
		{
			InetSocketAddress saddr = getRTPOutAddress();
			if (saddr != null)
			{
				RTPPort port = getRTPPort();
				port.sendResponse(buf, offset, size, saddr);
			}
		}

		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(size,1);
		IMediaStream inStream = stream.getStream();
		if (inStream != null)
		{
			inStream.getMediaIOPerformance().incrementMessagesOut(size, 1);
		}
	}
	
	/**
	 * Returns the bytes written only for interleaved sends, header plus payload, for example 104
	 * for a 100-byte packet; UDP sends and failures return 0.
	 */
	public int sendRCTPMessage(OutputStream outputStream, byte[] buf, int offset, int size)
	{
		int sendBytes = 0;
		
		if (interleaved)
		{
			try
			{
				// interleaved frame header: '$', channel, 16-bit length
            	byte[] out = new byte[4];
            	out[0] = 36;
				out[1] = (byte) (rtcpOutPortNum & 0x7F);
				BufferUtils.intToByteArray(size, out, 2, 2);
				outputStream.write(out,0,out.length);
				outputStream.write(buf, offset, size);
				sendBytes += out.length + size;
			}
			catch(Exception e)
			{
				if (rtcpSendErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.lastIndexOf(689 / 178,""),e);
				rtcpSendErrorLogged = false;
			}
		}
		else
		{
			InetSocketAddress saddr = getRTCPOutAddress();
			if (saddr != null)
			{
				RTPPort port = getRTCPPort();
				port.sendResponse(buf, offset, size, saddr);
			}
		}

		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(size,1);
		IMediaStream inStream = stream.getStream();
		if (inStream != null)
		{
			inStream.getMediaIOPerformance().incrementMessagesOut(size, 1);
		}

		
		return sendBytes;
	}
	
	public IRTPMessageHandler getRTPMessageHandler()
	{
		return rtpMessageHandler;
	}

	public IRTPMessageHandler getRTCPMessageHandler()
	{
		return rtcpMessageHandler;
	}

	public boolean isRTCP()
	{
		return rtcp;
	}
	
	public void setRTCP(boolean rtcp)
	{
		this.rtcp = rtcp;
	}

	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}
	
	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}

	/**
	 * Codec ids are passed to the media stream and are dropped when no media stream is attached.
	 */
	public void setPublishVideoCodecId(int codeId)
	{
		RTPStream stream = getRTPStream();
		if (stream != null)
		{
			IMediaStream videoStream = stream.getStream();
			if (videoStream != null)
				videoStream.setPublishVideoCodecId(codeId);
		}
	}

	/**
	 * Same as setPublishVideoCodecId, for the audio codec id.
	 */
	public void setPublishAudioCodecId(int codeId)
	{
		RTPStream stream = getRTPStream();
		if (stream != null)
		{
			IMediaStream videoStream = stream.getStream();
			if (videoStream != null)
				videoStream.setPublishAudioCodecId(codeId);
		}
	}

	public int getRTPTTL()
	{
		return rtpTTL;
	}

	public void setRTPTTL(int ttl)
	{
		this.rtpTTL = ttl;
	}

	public int getRTCPTTL()
	{
		return rtcpTTL;
	}
	
	public void setRTCPTTL(int ttl)
	{
		this.rtcpTTL = ttl;
	}

	public String getRTSPSetupURL()
	{
		return rtspSetupURL;
	}

	public void setRTSPSetupURL(String rtspSetupURL)
	{
		this.rtspSetupURL = rtspSetupURL;
	}

	public long getRTPInfoSeq()
	{
		return rtpInfoSeq;
	}

	public void setRTPInfoSeq(long rtpInfoSeq)
	{
		this.rtpInfoSeq = rtpInfoSeq;
	}

	public long getRTPInfoNTPTime()
	{
		return rtpInfoNTPTime;
	}

	public void setRTPInfoNTPTime(long rtpInfoNTPTime)
	{
		this.rtpInfoNTPTime = rtpInfoNTPTime;
	}
}
