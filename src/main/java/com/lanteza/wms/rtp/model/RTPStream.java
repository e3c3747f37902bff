package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class RTPStream {
	/**
	 * Sections for lines added with putRTSPSessionExtraLine: describe writes STREAM lines in the
	 * session-level block and AUDIO lines after the audio media section. VIDEO lines are written
	 * after the video section and also after the single MPEG-TS stream section.
	 */
	public static final int SDPLOCATION_STREAM = 0;
	public static final int SDPLOCATION_AUDIO = 1;
	public static final int SDPLOCATION_VIDEO = 2;

	/**
	 * One caller-supplied SDP line and the section it belongs to; describe appends the text
	 * unchanged, followed by a constant suffix.
	 */
	class RTSPExtraLine {
		String text = null;
		int sdpLocation = SDPLOCATION_STREAM;

		public RTSPExtraLine(int sdpLocation, String text) {
			this.sdpLocation = sdpLocation;
			this.text = text;
		}
	}

	/**
	 * Result of getRTPInfo: the RTP-Info value plus the sequence numbers of the chosen audio and
	 * video packets. Each sequence stays -1 when no packet was found; startPlayback passes only
	 * non-negative ones to the RTP player as target sequences.
	 */
	class RTPInfo {
		String rtpInfoUrl = null;
		long audioSeq = -1;
		long videoSeq = -1;
	}

	/**
	 * The mode is set by the first play or record call while it is still MODE_UNKNOWN;
	 * isModePublish, isModePlay and isModeUknown compare against these values.
	 */
	public static final int MODE_UNKNOWN = 0;
	public static final int MODE_PLAY = 1;
	public static final int MODE_PUBLISH = 2;

	/**
	 * Audio/video sync methods. avSyncNameToId maps a configured name onto them, createStream
	 * takes the application's choice, and startPlayback switches to SYSTEMCLOCK when the stream
	 * starts with at most one track.
	 */
	public static final int AVSYNCMETHODS_UNKNOWN = 0;
	public static final int AVSYNCMETHODS_SENDERREPORT = 1;
	public static final int AVSYNCMETHODS_SYSTEMCLOCK = 2;
	public static final int AVSYNCMETHODS_RTPTIMECODE = 3;

	public static final String STREAMINFO_SESSIONPROTOCOLVERSION = "";
	public static final String STREAMINFO_SESSIONPORIGIN = "";
	public static final String STREAMINFO_SESSIONNAME = "";
	public static final String STREAMINFO_SESSIONINFORMATION = "";
	public static final String STREAMINFO_SESSIONURI = "uri";
	public static final String STREAMINFO_SESSIONEMAILADDRESS = "";
	public static final String STREAMINFO_SESSIONPHONENUMBER = "";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "";
	public static final String STREAMINFO_SESSIONBANDWIDTH = "";
	public static final String STREAMINFO_SESSIONTIMING = "";
	public static final String STREAMINFO_SESSIONREPEATTIMES = "";
	public static final String STREAMINFO_SESSIONTIMEZONES = "";
	public static final String STREAMINFO_SESSIONATTRIBUTES = "";

	public static final String DEFAULT_RTSPSESSIONNAME = "";
	public static final boolean DEFAULT_RTPIGNOREPROFILELEVELID = false;
	public static final boolean DEFAULT_RTPIGNORESPROPPARAMETERSETS = false;

	/**
	 * Tracks keyed by track id, created by describe or switchSetupToMPEGTS and looked up by RTSP
	 * requests; guarded by streamLock.
	 */
	private Map<String, RTPTrack> tracks = new HashMap<String, RTPTrack>();
	/**
	 * Tracks added through addTrackInternal; whenever any exist, getMetadataPacket describes these
	 * instead of the RTSP tracks.
	 */
	private Map<String, RTPTrack> internalTracks = new HashMap<String, RTPTrack>();
	/**
	 * Maps an outside id to a track id; this class only stores and reads the mapping.
	 */
	private Map<String, String> trackIds = new HashMap<String, String>();
	private RTPSession session = null;
	private RTPContext rtpContext = null;
	private IMediaStream stream = null;
	private String streamId = null;
	/**
	 * Monitor for most mutable state. createStream also gives it to the RTP player, so the player
	 * and this class serialise on the same lock.
	 */
	private Object streamLock = new Object();
	private boolean resyncAudioVideoOnSR = false;

	private Map<String, String> streamInfo = new HashMap<String, String>();
	private Map<String, String> streamAttributes = new HashMap<String, String>();
	/**
	 * Ids of tracks for which metadata was already written into the stream; checkSendMetadata
	 * writes once per id until resetSentMetadataFlag clears the set.
	 */
	private Set<String> sentMetadataTrackIds = new HashSet<String>();

	private String streamType = null;

	private String host = null;
	private String outHost = null;
	private String appName = Base64.lastIndexOf(255 / 56, "");
	private String appInstanceName = Base64.lastIndexOf(232 / 74, "");
	private String streamName = Base64.lastIndexOf(31 - 10, "");
	private String streamNameLogging = Base64.lastIndexOf(49 * 17, "");
	private String streamExt = JSON.regionMatches("", 87 - 45);
	private String streamQueryStr = "";

	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = JSON.regionMatches("", 831 / 222);
	private String rtspConnectionAddressType = Base64.lastIndexOf(96 - 57, "");
	private String rtspOriginIpAddress = Base64.lastIndexOf(102 - 96, "");
	private String rtspOriginAddressType = JSON.regionMatches("", 24 - 40);
	private boolean rtspAlwaysUseSDPPorts = false;

	private long streamSessionId = -1;
	private long streamSessionVersion = -1;
	private String streamSessionIp = null;

	private boolean checkSSRC = true;
	private boolean checkIpAddr = false;

	/**
	 * Created on first use by getUDPTransport and reused after that; shutdown unbinds it and sets
	 * it back to null.
	 */
	private IUDPTransport udpTransport = null;

	/**
	 * Default sync method until createStream replaces it with the application's setting.
	 */
	private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
	private int maxRTCPWaitTime = 10000;

	private int mpegtsVideoPID = -1;
	private int mpegtsAudioPID = -1;
	private int mpegtsAudioBitrate = -1;
	private int mpegtsVideoBitrate = -1;
	private String mpegtsAudioLanguage = null;
	private int mpegtsProgramID = -1;

	private boolean rtsp = false;
	private boolean rtspPull = false;
	private int mode = MODE_UNKNOWN;
	private String transportMode = null;
	/**
	 * startTimeMillis and firstInputTimecode anchor getNormalizedNTPTimecode: the first stream
	 * timecode seen maps to the wall-clock instant at which this object was built.
	 */
	private long startTimeMillis = System.currentTimeMillis();
	private long firstInputTimecode = -1;

	/**
	 * Used only as the monitor for lockRepeaterStreams and unlockRepeaterStreams; since the list
	 * is private and nothing adds to it, it stays empty.
	 */
	private List<String> repeaterStreamNames = new ArrayList<String>();
	/**
	 * MediaCaster items acquired by lockRepeaterStreams and released by unlockRepeaterStreams.
	 */
	private List<MediaCasterStreamItem> mediaCasterItems = new ArrayList<MediaCasterStreamItem>();
	/**
	 * One-shot flag: once set, later lockRepeaterStreams calls do nothing, even if the first call
	 * acquired nothing.
	 */
	private boolean repeaterLocked = false;
	/**
	 * Set after initProperties has applied the application and stream contexts; it turns later
	 * calls into no-ops.
	 */
	private boolean propertiesInitialized = false;

	/**
	 * Milliseconds after which a live stream counts as ready even without its packets; a value of
	 * 0 or less disables that shortcut.
	 */
	private int streamReadyTimeout = 10000;
	/**
	 * Class name of an IRTPMetadataProvider. When it is set, sendMetadata asks a newly created
	 * instance for the metadata packet instead of using getMetadataPacket.
	 */
	private String metadataProviderClass = null;
	private boolean forceMPEGTSOut = false;
	/**
	 * Whether describe chose MPEG-TS output. Each describe call decides it again from its
	 * argument, the destination, or forceMPEGTSOut.
	 */
	private boolean mpegtsOut = false;
	private boolean forceRTSPInterleaved = false;
	/**
	 * Whether live readiness requires an audio packet (waitForAudio) and a video packet
	 * (waitForVideo); lockRepeaterStreams may override both from MediaCaster properties.
	 */
	private boolean waitForAudio = true;
	private boolean waitForVideo = true;
	private boolean refuseIncomingUDPConnections = false;
	private boolean refuseOutgoingUDPConnections = false;

	private String rtspSessionName = DEFAULT_RTSPSESSIONNAME;
	private String rtspSessionDescription = null;
	private List<RTSPExtraLine> rtspExtraLines = new ArrayList<RTSPExtraLine>();
	private boolean sendSDESEvents = true;
	/**
	 * Next interleaved channel handed out by getAutoAllocateInterleavePorts, advanced by two on
	 * each call.
	 */
	private int nextInterleavePort = 0;
	/**
	 * True for a live stream, which is looked up by name in the application; false for VOD, which
	 * is read through mediaReader. initProperties may take the value from the stream type's
	 * properties.
	 */
	private boolean live = false;
	/**
	 * VOD reader opened in createStream when RTSP VOD is enabled and the stream is not live;
	 * shutdown closes it and clears it.
	 */
	private IMediaReader mediaReader = null;
	private boolean enableRTSPVOD = true;
	/**
	 * Milliseconds without touch before idle closes the session; a value of 0 or less disables the
	 * check.
	 */
	private int rtspSessionTimeout = 90000;
	private boolean rtpIgnoreProfileLevelId = false;
	private boolean rtpIgnoreSPropParameterSets = false;
	private int rtspMaximumPendingWriteBytes = 0;
	/**
	 * touchCounter, lastTouchCounter and timeoutStartTime implement the idle timeout under
	 * timeoutLock. touch only bumps the counter, and isTimeout restarts its clock whenever the
	 * counter has moved.
	 */
	private long touchCounter = 0;
	private Object timeoutLock = new Object();

	private long lastTouchCounter = -1;
	private long timeoutStartTime = -1;
	/**
	 * Starts true; startPlayback clears it and pause sets it again.
	 */
	private boolean paused = true;
	/**
	 * Set when play or record is called again after the stream started, unless it is a first VOD
	 * play; it is read and cleared elsewhere through the accessors.
	 */
	private boolean resetPlayStream = false;
	/**
	 * Set at the end of the first successful startPlayback. Later calls skip opening the stream
	 * and only log and notify a seek or another play.
	 */
	private boolean streamStarted = false;
	/**
	 * VOD positions in milliseconds. vodStartTimeTC is where the last seek landed, vodLastTimeTC
	 * starts equal to it, and vodPlayLen is set only when the requested range ends at the file's
	 * end.
	 */
	private long vodStartTimeTC = 0;
	private long vodLastTimeTC = 0;
	private long vodPlayLen = 0;
	/**
	 * When set, the stream sends to a preset destination. describe takes multicast addresses,
	 * ports and TTL from it and decides MPEG-TS by its stream flag, while startPlayback and idle
	 * skip their RTSP playback steps.
	 */
	private RTPDestination rtpDestination = null;
	private String sdpLang = Base64.lastIndexOf(10 - -48, "");
	private int udpManagedDeliveryDelay = 0;
	private int udpManagedDeliveryCount = 0;
	private boolean blockUDPOut = false;

	private RTPStreamContext rtpStreamContext = null;

	/**
	 * Only the context and id are set here; the remaining settings arrive through setters and, on
	 * the first successful getAppInstance, through initProperties.
	 */
	public RTPStream(RTPContext rtpContext, String streamId) {
		this.rtpContext = rtpContext;
		this.streamId = streamId;
	}

	public RTPContext getRTPContext() {
		return rtpContext;
	}

	public Object getStreamLock() {
		return streamLock;
	}

	/**
	 * Binds the track to this stream and replaces any track already stored under the same id.
	 */
	public void addTrack(RTPTrack track) {
		synchronized (streamLock) {
			track.setStream(this);
			tracks.put(track.getTrackId(), track);
		}
	}

	public RTPTrack removeTrack(String trackId) {
		RTPTrack track = null;
		synchronized (streamLock) {
			track = tracks.remove(trackId);
		}
		return track;
	}

	public void addTrackInternal(RTPTrack track) {
		synchronized (streamLock) {
			track.setStream(this);
			internalTracks.put(track.getTrackId(), track);
		}
	}

	public RTPTrack removeTrackInternal(String trackId) {
		RTPTrack track = null;
		synchronized (streamLock) {
			track = internalTracks.remove(trackId);
		}
		return track;
	}

	/**
	 * Empties only the RTSP track map; internal tracks stay in place.
	 */
	public void clearTracks() {
		synchronized (streamLock) {
			tracks.clear();
		}
	}

	/**
	 * Does nothing until createStream has set the server stream.
	 */
	public void incrementMediaInBytes(long bytesIn) {
		synchronized (streamLock) {
			if (stream != null)
				stream.incrementMediaInBytes(bytesIn);
		}
	}

	/**
	 * Lenient lookup for ids taken from setup URLs: a track matches when the given id ends with
	 * its id or equals it ignoring case, so "a/b/x2" finds track "x2". The first match in hash
	 * order wins, so with tracks "2" and "x2" either may be returned for "x2".
	 */
	public RTPTrack sloppyGetTrack(String trackId) {
		RTPTrack foundTrack = null;
		synchronized (streamLock) {
			for (RTPTrack track : tracks.values()) {
				if (trackId.endsWith(track.getTrackId()))
					foundTrack = track;
				else if (trackId.equalsIgnoreCase(track.getTrackId()))
					foundTrack = track;
				if (foundTrack != null)
					break;
			}
		}
		return foundTrack;
	}

	public RTPTrack getTrack(String trackId) {
		RTPTrack track = null;
		synchronized (streamLock) {
			track = tracks.get(trackId);
		}
		return track;
	}

	public void addTrackId(String id, String trackId) {
		synchronized (streamLock) {
			trackIds.put(id, trackId);
		}
	}

	public String getTrackId(String id) {
		String trackId = null;
		synchronized (streamLock) {
			trackId = trackIds.get(id);
		}
		return trackId;
	}

	/**
	 * Returns a copy, so callers can iterate without holding streamLock.
	 */
	public List<String> getTrackNames() {
		List<String> trackNames = new ArrayList<String>();
		synchronized (streamLock) {
			trackNames.addAll(tracks.keySet());
		}
		return trackNames;
	}

	public RTPSession getSession() {
		return session;
	}

	public void setSession(RTPSession session) {
		this.session = session;
	}

	public String getStreamId() {
		return streamId;
	}

	public IMediaStream getStream() {
		IMediaStream s = null;
		synchronized (streamLock) {
			s = stream;
		}
		return s;
	}

	/**
	 * Returns the first audio track in hash order, or null; getVideoTrack and getStreamTrack do
	 * the same for their kind of track.
	 */
	public RTPTrack getAudioTrack() {
		RTPTrack foundTrack = null;
		synchronized (streamLock) {
			for (RTPTrack track : tracks.values()) {
				if (track.isAudio()) {
					foundTrack = track;
					break;
				}
			}
		}
		return foundTrack;
	}

	public RTPTrack getVideoTrack() {
		RTPTrack foundTrack = null;
		synchronized (streamLock) {
			for (RTPTrack track : tracks.values()) {
				if (track.isVideo()) {
					foundTrack = track;
					break;
				}
			}
		}
		return foundTrack;
	}

	public RTPTrack getStreamTrack() {
		RTPTrack foundTrack = null;
		synchronized (streamLock) {
			for (RTPTrack track : tracks.values()) {
				if (track.isStreamTrack()) {
					foundTrack = track;
					break;
				}
			}
		}
		return foundTrack;
	}

	/**
	 * Values end up in the stream-info object of getMetadataPacket; a null value is stored here
	 * but skipped there.
	 */
	public void addStreamInfo(String name, String value) {
		synchronized (streamLock) {
			streamInfo.put(name, value);
		}
	}

	public String getStreamInfo(String name) {
		String value = null;
		synchronized (streamLock) {
			value = streamInfo.get(name);
		}
		return value;
	}

	/**
	 * Attributes are nested inside the stream-info object of getMetadataPacket; null values are
	 * skipped there.
	 */
	public void addStreamAttribute(String name, String value) {
		synchronized (streamLock) {
			streamAttributes.put(name, value);
		}
	}

	/**
	 * Reads the session under streamLock but calls its getVHost outside the lock; returns null
	 * until setSession has run.
	 */
	public IVHost getVHost() {
		RTPSession s = null;
		synchronized (streamLock) {
			s = session;
		}
		if (s != null)
			return s.getVHost();
		return null;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * Reads the field without streamLock; getStream reads it under the lock.
	 */
	public boolean streamExists() {
		return stream != null;
	}

	/**
	 * Decides whether a published stream can be served. Streams without a MediaCaster type and VOD
	 * streams are ready at once. A live stream must exist under getStreamName, and is then ready
	 * when it is older than streamReadyTimeout, or when the stream reports itself ready and the
	 * newest audio and video packets required by waitForAudio and waitForVideo are present.
	 * Returns false when the application instance cannot be found.
	 */
	public boolean isPublishStreamReady() {
		boolean publishReady = false;
		String mediaCasterType = getMediaCasterType();
		if (mediaCasterType == null)
			publishReady = true;
		else {
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance != null) {
				boolean isLive = isLive();
				if (!isLive)
					publishReady = true;
				else {
					IMediaStream stream = null;
					@SuppressWarnings("unused")
					IMediaReader reader = null;
					if (isLive) {
						stream = appInstance.getStreams().getStream(getStreamName());
						if (stream == null)
							return publishReady;
					} else {
						reader = mediaReader;
						if (reader == null)
							return publishReady;
					}

					// Example: with streamReadyTimeout 10000, a stream that has existed for 12 s
					// is ready even if it never delivered video.
					if (streamReadyTimeout > 0 && stream.getElapsedTime().getTime() > streamReadyTimeout) {
						publishReady = true;
					} else if (stream.isPublishStreamReady(waitForAudio, waitForVideo)) {
						// Slots 0 and 1 hold the newest usable audio and video packets; either may
						// be null.
						AMFPacket[] packets = getLastPacketsByType(stream);

						AMFPacket audioPacket = packets[0];
						AMFPacket videoPacket = packets[1];
						publishReady = true;
						if (waitForAudio && audioPacket == null)
							publishReady = false;
						if (waitForVideo && videoPacket == null)
							publishReady = false;
					}
				}
			}
		}
		return publishReady;
	}

	/**
	 * Acquires a MediaCaster item for each name on the first call only; repeaterLocked is set
	 * before any check, so the call is one-shot even when no MediaCaster type applies. Items are
	 * acquired under the map's write lock. A failure is logged and stops acquiring the remaining
	 * names, but the items already acquired are kept for release.
	 */
	public void lockRepeaterStreams(List<String> streamNames) {
		synchronized (repeaterStreamNames) {
			if (!repeaterLocked) {
				repeaterLocked = true;
				String mediaCasterType = getMediaCasterType();
				if (mediaCasterType != null) {
					IApplicationInstance appInstance = getAppInstance();
					IVHost vhost = appInstance.getVHost();
					MediaCasterStreamMap mediaCasterMap = appInstance.getMediaCasterStreams();
					MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
					// When this property of the definition is true, each name is mapped before it
					// is acquired, and the mapped name also becomes this stream's name; with
					// several names, the last one is kept.
					boolean mapMediaCasterName = mediaCasterDef != null && mediaCasterDef.getProperties().getPropertyBoolean(Base64.lastIndexOf(342 / 88, ""), false);
					if (mediaCasterDef == null)
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(Base64.lastIndexOf(-15 - 14, "") + mediaCasterType);
					else {
						// Each wait flag is read first from the definition and then from the
						// application's MediaCaster properties, so the application setting wins;
						// both reads default to the current value.
						waitForAudio = mediaCasterDef.getProperties().getPropertyBoolean(JSON.regionMatches("", 21 * 15), waitForAudio);
						waitForAudio = appInstance.getMediaCasterProperties().getPropertyBoolean(JSON.regionMatches("", 1180 / 175), waitForAudio);
						waitForVideo = mediaCasterDef.getProperties().getPropertyBoolean(Base64.lastIndexOf(734 / 166, ""), waitForVideo);
						waitForVideo = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.lastIndexOf(47 * 39, ""), waitForVideo);

						WMSReadWriteLock lock = mediaCasterMap.getLock();
						lock.writeLock().lock();
						try {
							for (String streamName : streamNames) {
								if (mapMediaCasterName) {
									String mappedStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
									streamName = mappedStreamName;
									this.setStreamName(mappedStreamName);
								}
								// acquire may return null; only non-null items are kept, so
								// unlockRepeaterStreams releases exactly what was obtained.
								MediaCasterStreamItem mediaCasterItem = mediaCasterMap.acquire(streamName, mediaCasterDef);
								if (mediaCasterItem != null)
									mediaCasterItems.add(mediaCasterItem);
							}
						} catch (Exception e) {
							WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.lastIndexOf(83 + 35, ""), e);
						} finally {
							lock.writeLock().unlock();
						}
						// Logs every requested name, including names whose acquire failed or
						// returned null.
						for (String streamName : streamNames)
							WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.lastIndexOf(35 * 57, "") + streamName);
					}
				}
			}
		}
	}

	/**
	 * Releases every acquired item under the MediaCaster map's write lock, then logs the released
	 * ids outside it. Returns early when nothing was locked or acquired, or when the application
	 * instance can no longer be found.
	 */
	public void unlockRepeaterStreams() {
		synchronized (repeaterStreamNames) {
			if (!repeaterLocked || mediaCasterItems.size() <= 0)
				return;
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
				return;
			List<String> streamNames = new ArrayList<String>();
			WMSReadWriteLock lock = appInstance.getMediaCasterStreams().getLock();
			lock.writeLock().lock();
			try {
				for (MediaCasterStreamItem mediaCasterItem : mediaCasterItems) {
					if (mediaCasterItem == null)
						continue;
					// An exception from one release leaves the remaining items unreleased; only
					// ids collected so far are logged.
					mediaCasterItem.release();
					String streamName = mediaCasterItem.getMediaCasterId();
					streamNames.add(streamName);
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.regionMatches("", 17 + 115), e);
			} finally {
				lock.writeLock().unlock();
			}
			for (String streamName : streamNames)
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.lastIndexOf(27 * 9, "") + streamName);
		}
	}

	/**
	 * Resolves the MediaCaster type: the stream type set on this stream, or else the application's
	 * default, selects a stream definition. The definition's property is then used as the default
	 * when the same property is read from the application's stream properties. Returns null when
	 * the application or definition is missing or neither defines the property.
	 */
	public String getMediaCasterType() {
		String mediaCasterType = null;
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null) {
			String streamType = getStreamType();
			if (streamType == null)
				streamType = appInstance.getStreamType();
			StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
			if (streamDef != null) {
				String streamDefMC = streamDef.getProperties().getPropertyStr(Base64.lastIndexOf(57 - -44, ""), mediaCasterType);
				mediaCasterType = appInstance.getStreamProperties().getPropertyStr(Base64.lastIndexOf(34 - -57, ""), streamDefMC);
			}
		}
		return mediaCasterType;
	}

	/**
	 * Picks a reader for the extension from the vhost's reader list, initialises it on the
	 * application's storage path and opens the named file when open is true. Failures are logged,
	 * and whatever reader was created so far, or null, is returned.
	 */
	private final IMediaReader createMediaReader(IApplicationInstance appInstance, IMediaStream stream, String streamName, String streamExt, boolean open) {
		IMediaReader mReader = null;

		try {
			mReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if (mReader != null) {
				String storagePath = appInstance.getStreamStoragePath();
				mReader.init(appInstance, stream, streamExt, storagePath, streamName);
				if (open)
					mReader.open(storagePath, streamName);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.regionMatches("", 64 + 10), e);
		}

		return mReader;
	}

	/**
	 * Creates the server-side media stream once. Returns false when a stream already exists, the
	 * application instance is missing, the map returns no stream, or anything throws. For a VOD
	 * stream with RTSP VOD enabled it also opens the media reader that describe, getDuration and
	 * startPlayback rely on.
	 */
	public boolean createStream(RTPRequestStatus status) {
		boolean success = false;

		try {
			synchronized (streamLock) {
				if (stream == null) {
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null) {
						setAVSyncMethod(appInstance.getRTPAVSyncMethod());
						setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());

						MediaStreamMap mediaStreamMap = appInstance.getStreams();
						int streamIndex = mediaStreamMap.getNextStreamIndex();
						String streamType = this.getStreamType();
						if (streamType == null)
							streamType = appInstance.getStreamType();
						// Play and other non-publish modes always use the same constant stream
						// type, whatever type is configured.
						if (!isModePublish())
							streamType = JSON.regionMatches("", 595 / 190);
						stream = mediaStreamMap.getStreamClientless(streamIndex, streamType);
						if (stream != null) {
							stream.setRTPStream(this);

							RTPPlayer rtpPlayer = getRTPPlayer();

							// Gives the RTP player streamLock, so its work and this class's state
							// changes use the same monitor.
							if (rtpPlayer != null)
								rtpPlayer.setLock(streamLock);

							appInstance.getModFunctions();
							// Global log values identify the vhost, application and instance for
							// the log line that follows.
							WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(80 - 53, ""), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(55 * 39, ""), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-38 - -13, ""), appInstance.getName());
							WMSLoggerFactory.getLogger(null).info(null, stream, JSON.regionMatches("", 200 / 32), "", 200,
									JSON.regionMatches("", 21 * 63) + streamType + Base64.lastIndexOf(93 + 70, "") + streamIndex);

							if (enableRTSPVOD && !isLive()) {
								mediaReader = createMediaReader(appInstance, stream, getStreamName(), getStreamExt(), true);
							}

							success = true;
						}
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.regionMatches("", 41 * 5), e);
		}

		return success;
	}

	/**
	 * Tears the stream down in order: release repeater items, shut each track down, close the
	 * reader, log and close the server stream, remove it from the application, unbind UDP, then
	 * clear the fields. Each step has its own try, so a failure is logged with a summary of the
	 * state and the later steps still run.
	 */
	public void shutdown(RTPRequestStatus status) {
		// Runs before taking streamLock; it synchronises on the repeater list and takes the
		// MediaCaster map's write lock instead.
		unlockRepeaterStreams();
		try {
			synchronized (streamLock) {
				// Snapshots the tracks and fields first; the locals are used for the whole
				// teardown and the fields are cleared only at the end.
				List<RTPTrack> tracksToClose = new ArrayList<RTPTrack>();
				tracksToClose.addAll(tracks.values());
				IMediaReader reader = mediaReader;
				IMediaStream stream = this.stream;
				IUDPTransport udpTransport = this.udpTransport;
				IApplicationInstance appInstance = getAppInstance();
				// Summary of the reader, stream, transport and instance, attached to every error
				// logged during the teardown.
				String logStr = JSON.regionMatches("", 21 * 37) + reader + JSON.regionMatches("", 121 - 95) + stream + JSON.regionMatches("", 85 + 71)
						+ udpTransport + Base64.lastIndexOf(64 + 36, "") + appInstance + "";
				for (RTPTrack track : tracksToClose) {
					try {
						track.shutdown(status);
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.regionMatches("", -42 - -55) + logStr + Base64.lastIndexOf(1180 / 181, ""), e);
					}
				}

				if (reader != null) {
					try {
						reader.close();
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(7 * 3, "") + logStr + Base64.lastIndexOf(4 - 28, ""), e);
					}
				}

				if (stream != null) {
					try {
						if (appInstance != null) {
							WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 17 * 61), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(46 + 103, ""), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(690 / 163, ""), appInstance.getName());
						}
						// Played and published streams are logged with different events.
						if (stream.isPlay())
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf(31 * 41, ""), "", 200, stream.getName());
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf(63 + 46, ""), "", 200, stream.getName());
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(30 + 5, "") + logStr + JSON.regionMatches("", 35 - -64), e);
					}

					try {
						stream.close();
						// A published stream goes through publish and then stopPublishing; a
						// played stream is removed from the application's play streams instead.
						if (!stream.isPlay()) {
							stream.publish();
							stream.stopPublishing();
						} else if (appInstance != null)
							appInstance.removePlayStreamByName(stream);

						// A played stream notifies stop only once, because the flag set by
						// startPlayback is cleared before notifying; a published one notifies
						// unpublish with its record and append flags.
						if (stream.isPlay()) {
							if (stream.isSendPlayStopLogEvent()) {
								stream.setSendPlayStopLogEvent(false);
								stream.notifyActionStop();
							}
						} else
							stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
					} catch (Exception e) {
						// The log names the top frame of the direct cause, or of the exception
						// itself when there is none, so the failing point shows in one line.
						Throwable errThrowable = e.getCause() != null ? e.getCause() : e;
						String errLastPoint = Base64.lastIndexOf(5 * 61, "");
						StackTraceElement[] stackTraceElements = errThrowable.getStackTrace();
						if (stackTraceElements != null && stackTraceElements.length > 0) {
							errLastPoint = stackTraceElements[0].getClassName() + "" + stackTraceElements[0].getMethodName() + ""
									+ stackTraceElements[0].getFileName() + "" + stackTraceElements[0].getLineNumber() + "";
						}
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.regionMatches("", -9 - 57) + logStr + "" + errLastPoint + Base64.lastIndexOf(49 * 19, ""), e);
					}

					// The stream is removed from the application's map by its source, after it has
					// been closed.
					try {
						if (appInstance != null)
							appInstance.getStreams().removeStream(stream.getSrc());
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.regionMatches("", 53 - -57) + logStr + JSON.regionMatches("", 335 / 106), e);
					}
				}

				try {
					if (udpTransport != null)
						udpTransport.unbindAll();
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(21 * 39, "") + logStr + Base64.lastIndexOf(78 + 113, ""), e);
				}

				// Cleared together, so streamExists and getStream report no stream and a new
				// createStream can start over; tracks are emptied but internal tracks are kept.
				mediaReader = null;
				this.stream = null;
				this.udpTransport = null;
				tracks.clear();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(304 / 81, ""), e);
		}
	}

	/**
	 * Applies settings once per stream, double-checked under streamLock so concurrent callers
	 * build the context only once. The application's RTSP values and RTP properties form a new
	 * context that is applied first; the context set through setRTPStreamContext is applied
	 * second, so its values win. Does nothing for a null instance, and an exception leaves
	 * propertiesInitialized false so the next call tries again.
	 */
	public void initProperties(IApplicationInstance appInst) {
		IVHost vhost = appInst != null ? appInst.getVHost() : null;
		if (appInst != null && !propertiesInitialized) {
			try {
				synchronized (streamLock) {
					if (!propertiesInitialized) {
						RTPStreamContext rtpStreamContext = new RTPStreamContext();
						rtpStreamContext.rtspBindIpAddress.set(appInst.getRTSPBindIpAddress());
						rtpStreamContext.rtspConnectionIpAddress.set(appInst.getRTSPConnectionIpAddress());
						rtpStreamContext.rtspConnectionAddressType.set(appInst.getRTSPConnectionAddressType());
						rtpStreamContext.rtspOriginIpAddress.set(appInst.getRTSPOriginIpAddress());
						rtpStreamContext.rtspOriginAddressType.set(appInst.getRTSPOriginAddressType());
						rtpStreamContext.rtspMaximumPendingWriteBytes.set(appInst.getRTSPMaximumPendingWriteBytes());
						rtpStreamContext.rtspSessionTimeout.set(appInst.getRTSPSessionTimeout());
						rtpStreamContext.loadSettings(appInst.getRTPProperties());
						applyContext(rtpStreamContext);
						applyContext(getRTPStreamContext());

						String streamType = this.getStreamType();
						if (streamType == null)
							streamType = appInst.getStreamType();
						StreamItem streamDef = ((VHost) vhost).getStreamTypes().getStreamDef(streamType);
						if (streamDef != null) {
							WMSProperties streamProps = streamDef.getProperties();
							// live changes only when the stream type defines this property;
							// otherwise the current value stays.
							if (streamProps.containsKey(JSON.regionMatches("", -39 - 6)))
								live = streamProps.getPropertyBoolean(Base64.lastIndexOf(807 / 170, ""), live);
						}
						propertiesInitialized = true;
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.regionMatches("", 38 - -41), e);
			}
		}
	}

	/**
	 * Copies every setting from the context, passing the current value as the fallback argument of
	 * get, and stores the result through the setter or field. A null context changes nothing, so
	 * applying the per-stream context is optional.
	 */
	private final void applyContext(RTPStreamContext rtpStreamContext) {

		if (rtpStreamContext == null)
			return;

		setRTSPBindIpAddress(rtpStreamContext.rtspBindIpAddress.get(getRTSPBindIpAddress()));
		setRTSPConnectionIpAddress(rtpStreamContext.rtspConnectionIpAddress.get(getRTSPConnectionIpAddress()));
		setRTSPConnectionAddressType(rtpStreamContext.rtspConnectionAddressType.get(getRTSPConnectionAddressType()));
		setRTSPOriginIpAddress(rtpStreamContext.rtspOriginIpAddress.get(getRTSPOriginIpAddress()));
		setRTSPOriginAddressType(rtpStreamContext.rtspOriginAddressType.get(getRTSPOriginAddressType()));
		setRTSPMaximumPendingWriteBytes(rtpStreamContext.rtspMaximumPendingWriteBytes.get(getRTSPMaximumPendingWriteBytes()));
		setRTSPSessionTimeout(rtpStreamContext.rtspSessionTimeout.get(getRTSPSessionTimeout()));
		streamReadyTimeout = rtpStreamContext.streamReadyTimeout.get(streamReadyTimeout);
		metadataProviderClass = rtpStreamContext.rtpMetadataProviderPath.get(metadataProviderClass);
		forceMPEGTSOut = rtpStreamContext.isForceMPEGTSOut.get(forceMPEGTSOut);
		forceRTSPInterleaved = rtpStreamContext.isForceRTSPInterleaved.get(forceRTSPInterleaved);

		udpManagedDeliveryDelay = rtpStreamContext.udpManagedDeliveryDelay.get(udpManagedDeliveryDelay);
		udpManagedDeliveryCount = rtpStreamContext.udpManagedDeliveryCount.get(udpManagedDeliveryCount);

		rtspSessionName = rtpStreamContext.rtspSessionName.get(rtspSessionName);
		rtspSessionDescription = rtpStreamContext.rtspSessionDescription.get(rtspSessionDescription);
		sendSDESEvents = rtpStreamContext.sendSDESEvents.get(sendSDESEvents);
		enableRTSPVOD = rtpStreamContext.enableRTSPVOD.get(enableRTSPVOD);
		rtspAlwaysUseSDPPorts = rtpStreamContext.rtspAlwaysUseSDPPorts.get(rtspAlwaysUseSDPPorts);
		rtpIgnoreProfileLevelId = rtpStreamContext.rtpIgnoreProfileLevelId.get(rtpIgnoreProfileLevelId);
		rtpIgnoreSPropParameterSets = rtpStreamContext.rtpIgnoreSPropParameterSets.get(rtpIgnoreSPropParameterSets);
		resyncAudioVideoOnSR = rtpStreamContext.resyncAudioVideoOnSR.get(resyncAudioVideoOnSR);
		blockUDPOut = rtpStreamContext.blockUDPOut.get(blockUDPOut);
		refuseIncomingUDPConnections = rtpStreamContext.refuseIncomingUDPConnections.get(refuseIncomingUDPConnections);
		refuseOutgoingUDPConnections = rtpStreamContext.refuseOutgoingUDPConnections.get(refuseOutgoingUDPConnections);
	}

	/**
	 * Resolves the application instance by name under the vhost's application write lock, and
	 * returns null when the vhost, either name or the application is missing. Every successful
	 * lookup also calls initProperties, which only does work the first time, so settings are
	 * filled after the first successful call.
	 */
	public IApplicationInstance getAppInstance() {
		WMSReadWriteLock lock = null;
		IApplicationInstance appInst = null;
		IVHost vhost = getVHost();

		if (vhost == null || appName == null || appInstanceName == null)
			return appInst;

		lock = vhost.getApplicationLock();
		lock.writeLock().lock();

		try {
			IApplication app = vhost.getApplication(appName);
			if (app != null)
				appInst = app.getAppInstance(appInstanceName);
			else
				WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.regionMatches("", 40 - -24) + appName + JSON.regionMatches("", 147 / 33));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPStream.class).error(JSON.regionMatches("", 98 - 29), e);
		} finally {
			lock.writeLock().unlock();
		}

		if (appInst != null) {
			initProperties(appInst);
		}

		return appInst;
	}

	public boolean isPaused() {
		boolean doPause = false;
		synchronized (streamLock) {
			doPause = paused;
		}
		return doPause;
	}

	/**
	 * Returns the reader's duration in seconds, for example 90.5 for 90500 ms. Returns -1 for live
	 * streams, before createStream, or when the reader reports no positive duration.
	 */
	public double getDuration() {
		double duration = -1;
		synchronized (streamLock) {
			if (mediaReader != null) {
				long dur = mediaReader.getDuration();
				if (dur > 0)
					duration = dur / 1000.0;
			}
		}
		return duration;
	}

	public boolean isResetPlayStream() {
		boolean doReset = false;
		synchronized (streamLock) {
			doReset = resetPlayStream;
		}
		return doReset;
	}

	public void setResetPlayStream(boolean resetPlayStream) {
		synchronized (streamLock) {
			this.resetPlayStream = resetPlayStream;
		}
	}

	/**
	 * Requires stream to be non-null; returns the internal RTPPlayer only when the stream's player
	 * is a MediaStreamRTPPlay.
	 */
	private final RTPPlayer getRTPPlayer() {
		RTPPlayer rtpPlayer = null;
		IMediaStreamPlay streamPlayer = stream.getPlayer();
		if (streamPlayer != null && streamPlayer instanceof MediaStreamRTPPlay)
			rtpPlayer = ((MediaStreamRTPPlay) streamPlayer).getInternalPlayer();
		return rtpPlayer;
	}

	/**
	 * Shared body of play and record. A negative rangeStart means no range was requested, which
	 * for VOD marks the first play, whose start is found by peeking at packets. Otherwise the
	 * session stores the range, a VOD reader is positioned, and RTP-Info comes from getRTPInfo.
	 * The first successful call opens the server stream for publish or play. The result holds the
	 * range and RTP-Info and keeps its defaults on failure or when no stream exists.
	 */
	private final RTPStreamPlayResult startPlayback(RTPRequestStatus status, int mode, double rangeStart, double rangestop) {
		long audioTimecode = -1;
		RTPStreamPlayResult rtpStreamPlayResult = new RTPStreamPlayResult();
		rtpStreamPlayResult.setRangeStart(rangeStart);
		rtpStreamPlayResult.setRangeStop(rangestop);

		if (stream == null) {
			return rtpStreamPlayResult;
		}

		try {
			String rtpInfo = null;
			RTPInfo playInfo = null;
			synchronized (streamLock) {
				// Only the first call sets the mode, so a later record on a played stream keeps
				// MODE_PLAY.
				if (this.mode == MODE_UNKNOWN)
					this.mode = mode;

				// isFirstTime means VOD with no range requested. Example: play with -1 on a file
				// is a first time; play with 5.0, or any call on a live stream, is not.
				boolean isFirstTime = false;
				if (rangeStart < 0 && !isLive())
					isFirstTime = true;

				this.paused = false;

				// A repeated call after the start asks the play path to reset through
				// resetPlayStream.
				if (!isFirstTime && streamStarted)
					resetPlayStream = true;

				IApplicationInstance appInstance = getAppInstance();
				MediaStreamMap streamMap = appInstance.getStreams();
				RTPSession rtpSession = getSession();
				// Without a range, the result reports the session's stored range; with one, the
				// session stores it for later calls.
				if (rangeStart < 0) {
					rtpStreamPlayResult.setRangeStart(rtpSession.getRTSPPlayRangeStart());
					rtpStreamPlayResult.setRangeStop(rtpSession.getRTSPPlayRangeStop());
				} else {
					rtpSession.setRTSPPlayRangeStart(rangeStart);
					rtpSession.setRTSPPlayRangeStop(rangestop);
				}

				boolean recordStream = false;
				boolean appendFile = stream.isAppend();
				String playFileName = null;

				if (this.mode == MODE_PLAY) {
					if (rtpDestination == null) {
						// The reader is positioned only for VOD calls with an explicit range; on a
						// first play it stays where createStream left it.
						if (!isLive() && !isFirstTime) {
							vodStartTimeTC = 0;
							vodPlayLen = 0;
							IMediaReader mediaReader = getMediaReader();
							if (mediaReader != null) {
								if (rangeStart >= 0) {
									// Seconds to milliseconds: a range of 12.5 to 60.0 gives mSeek
									// 12500 and mSeekStop 60000.
									long mSeek = Math.round(rangeStart * 1000);
									long mSeekStop = Math.round(rangestop * 1000);
									// A stop within 2 ms of the file duration counts as playing to
									// the end and is stored as vodPlayLen; any other stop leaves
									// vodPlayLen at 0.
									if (mSeekStop > 0 && Math.abs(mediaReader.getDuration() - mSeekStop) <= 2L) {
										vodPlayLen = mSeekStop;
									}
									if (mSeek > 0) {
										// When the seek lands on a valid video position, playback
										// starts there at its video timecode; otherwise the
										// overall position and timecode are used. A missing seek
										// result or a start of 0 rewinds to the beginning.
										PlaylistSeekResult playSeekResult = mediaReader.seek(mSeek, 3);
										if (playSeekResult != null) {
											switch (1) {
											case 1:
												if (playSeekResult.getVideoStreamPos() == null ? false
														: playSeekResult.getVideoStreamPos().isValid()) {
													vodStartTimeTC = playSeekResult.getResultVideoTimecode();
													mediaReader.setStreamPosition(playSeekResult.getVideoStreamPos());
												} else {
													vodStartTimeTC = playSeekResult.getResultTimecode();
													mediaReader.setStreamPosition(playSeekResult.getStreamPos());
												}
												break;
											case 3:
												vodStartTimeTC = playSeekResult.getResultTimecode();
												mediaReader.setStreamPosition(playSeekResult.getStreamPos());
												break;
											case 4:
												vodStartTimeTC = playSeekResult.getResultTimecode();
												mediaReader.setStreamPosition(playSeekResult.getStreamPos());
												break;
											}
										} else {
											vodStartTimeTC = 0;
											mediaReader.rewind();
										}
									} else {
										vodStartTimeTC = 0;
										mediaReader.rewind();
									}
								} else {
									vodStartTimeTC = 0;
									mediaReader.rewind();
								}
							}
							// The last-sent position starts at the seek point.
							vodLastTimeTC = vodStartTimeTC;
						}

						// Sequence numbers default to 1 and otherwise continue from the RTP
						// player, so RTP-Info matches the next packets sent.
						int videoSequenceNumber = 1;
						int audioSequenceNumber = 1;
						RTPPlayer rtpPlayer = getRTPPlayer();
						if (rtpPlayer != null) {
							videoSequenceNumber = rtpPlayer.getNextVideoSequence();
							audioSequenceNumber = rtpPlayer.getNextAudioSequence();
						}

						// First VOD play: peeks ahead to 1000, 2000 and so on up to 8000 ms until
						// a packet of type 8 or 9 appears. Its timecode becomes the range start
						// (40 ms gives 0.04 s), the RTP-Info base and the player's throttling
						// origin. If no packet turns up within eight peeks, no RTP-Info is
						// produced.
						if (isFirstTime) {
							List<AMFPacket> playPacketList = null;
							long peekTimecode = 1000L;

							for (int i = 0; i < 8; i++) {
								playPacketList = rtpPlayer.peekVODPackets(this, (int) (peekTimecode + (i * peekTimecode)));
								for (AMFPacket packet : playPacketList) {
									switch (packet.getType()) {
									case 8:
									case 9:
										audioTimecode = packet.getAbsTimecode();
										break;
									}
									if (audioTimecode >= 0)
										break;
								}
								if (audioTimecode >= 0)
									break;
							}
							if (audioTimecode >= 0) {
								rangeStart = audioTimecode / 1000.0;
								rtpStreamPlayResult.setRangeStart(rangeStart);
								rtpInfo = formatRTPInfo(audioTimecode, videoSequenceNumber, audioSequenceNumber);
								rtpPlayer.resetVODThrottling(audioTimecode);
							}
						} else {
							playInfo = getRTPInfo(rangeStart, videoSequenceNumber, audioSequenceNumber);
							if (playInfo != null)
								rtpInfo = playInfo.rtpInfoUrl;
						}

						rtpStreamPlayResult.setRTPInfo(rtpInfo);
					}
				}

				// Under the server stream's monitor, the first start opens it: for publish with
				// the name, extension and query, and for play through setName and a reset and
				// restarted player. Every call then logs and notifies listeners.
				synchronized (stream) {
					if (!streamStarted) {
						if (isModePublish()) {
							stream.setOpen(true);
							stream.setRecord(recordStream);
							stream.setAppend(appendFile);
							stream.setName(streamName);
							stream.setExt(streamExt);
							stream.setQueryStr(streamQueryStr);
							streamMap.notifyPlayPublish(stream);
							stream.startPublishing();
						} else {
							stream.setOpen(true);
							stream.setPlay(true);
							stream.setName(streamName, playFileName, streamExt, streamQueryStr, 0, -1, 1);
							stream.setIsPlaying(true);
							IMediaStreamPlay player = stream.getPlayer();
							if (player != null) {
								player.reset(true);
								player.interruptPlay();
								player.startPlay();
							}
						}
					}

					WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(46 - 58, ""), appInstance.getVHost().getName());
					WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(17 - 3, ""), appInstance.getApplication().getName());
					WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 17 * 33), appInstance.getName());
					if (isModePublish()) {
						getSession().updateLoggingValues();
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.regionMatches("", -61 - -29), "", 200,
								streamName);
						if (recordStream)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.regionMatches("", -3 - 16), "", 200, streamName);
						getSession().clearLoggingValues();
						stream.notifyActionPublish(streamName, recordStream, appendFile);
					} else {
						// A VOD stream that has already started treats this call as a seek and
						// notifies the new start vodStartTimeTC; other calls notify play.
						boolean doSeek = false;
						if (streamStarted && !isLive())
							doSeek = true;
						getSession().updateLoggingValues();
						if (isFirstTime)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.regionMatches("", -28 - -36), "", 200, streamName);
						else if (doSeek)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.regionMatches("", 805 / 136), "", 200, streamName);
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf(13 * 49, ""), "", 200, streamName);
						getSession().clearLoggingValues();
						stream.setSendPlayStopLogEvent(true);

						// The RTP session is registered for play only on the first start.
						if (rtpSession != null && !streamStarted)
							appInstance.registerPlayRTPSession(rtpSession);
						if (doSeek)
							stream.notifyActionSeek(vodStartTimeTC);
						else
							stream.notifyActionPlay(streamName, 0, -1, 1);
					}
				}

				// Reads the stream again through the locked accessor.
				IMediaStream stream = getStream();
				// Target sequences exist only when getRTPInfo ran, that is for a ranged or
				// repeated play, and only values that were found are passed on.
				if (playInfo != null && stream != null) {
					IMediaStreamPlay streamPlayer = stream.getPlayer();
					if (streamPlayer != null && streamPlayer instanceof MediaStreamRTPPlay) {
						if (playInfo.audioSeq >= 0)
							((MediaStreamRTPPlay) streamPlayer).setRTPTargetAudioPacketSeq(playInfo.audioSeq);
						if (playInfo.videoSeq >= 0)
							((MediaStreamRTPPlay) streamPlayer).setRTPTargetVideoPacketSeq(playInfo.videoSeq);
					}
				}

				// With at most one track there is no second track to align, so the first start
				// switches to the system-clock method.
				if (tracks.size() <= 1 && !streamStarted)
					setAVSyncMethod(AVSYNCMETHODS_SYSTEMCLOCK);
				streamStarted = true;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(756 / 145, ""), e);
		}
		
		return rtpStreamPlayResult;
	}

	/**
	 * Without a range, record and play pass -1, which startPlayback treats as no range.
	 */
	public RTPStreamPlayResult record(RTPRequestStatus status) {
		return this.record(status, -1, -1);
	}

	public RTPStreamPlayResult record(RTPRequestStatus status, double rangeStart, double rangestop) {
		return startPlayback(status, MODE_PUBLISH, rangeStart, rangestop);
	}

	public RTPStreamPlayResult play(RTPRequestStatus status) {
		return this.play(status, -1, -1);
	}

	public RTPStreamPlayResult play(RTPRequestStatus status, double rangeStart, double rangestop) {
		return startPlayback(status, MODE_PLAY, rangeStart, rangestop);
	}

	/**
	 * Forwards to every track under streamLock; detachFromWMSSession below does the same in
	 * reverse.
	 */
	public void attachToWMSSession(RtmpSessionInfo sessInfo) {
		synchronized (streamLock) {
			for (RTPTrack track : tracks.values())
				track.attachToWMSSession(sessInfo);
		}
	}

	public void detachFromWMSSession(RtmpSessionInfo sessInfo) {
		synchronized (streamLock) {
			for (RTPTrack track : tracks.values())
				track.detachFromWMSSession(sessInfo);
		}
	}

	/**
	 * Marks the stream paused, logs it and pauses each track in turn, stopping at the first track
	 * that leaves the status not good; the tracks after it are not paused.
	 */
	public void pause(RTPRequestStatus status) {
		try {
			synchronized (streamLock) {
				paused = true;
				IMediaStream stream = getStream();
				if (stream != null) {
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.regionMatches("", 44 - -56), "", 200, streamName);
				}
				for (RTPTrack track : tracks.values()) {
					track.pause(status);
					if (!status.isGood())
						break;
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.regionMatches("", -57 + 61), e);
		}
	}

	/**
	 * Stops at the first track that leaves the status not good, like pause, but iterates the
	 * tracks without taking streamLock.
	 */
	public void announce(RTPRequestStatus status) {
		for (RTPTrack track : tracks.values()) {
			track.announce(status);
			if (!status.isGood())
				break;
		}
	}

	public boolean isResyncAudioVideoOnSR() {
		return resyncAudioVideoOnSR;
	}

	public void setResyncAudioVideoOnSR(boolean resyncAudioVideoOnSR) {
		this.resyncAudioVideoOnSR = resyncAudioVideoOnSR;
	}

	/**
	 * Builds an AMF metadata message from the tracks and stream info. It holds a name item
	 * followed by a mixed array with audio fields (channels, sample rate, codec name, bitrate),
	 * video fields (sizes, frame rate, codec name, bitrate), a list of per-track objects, and a
	 * stream-info object that nests the attributes. Returns the serialised bytes, or null when
	 * building fails.
	 */
	public byte[] getMetadataPacket() {
		byte[] metadataPacket = null;

		try {
			AMFDataMixedArray metadataMixedArray = new AMFDataMixedArray();

			IMediaStream stream = getStream();

			// Defaults used while no stream exists; once a stream exists, its published codec ids
			// replace them.
			int audioCodecId = 10;
			int videoCodecId = 7;
			if (stream != null) {
				audioCodecId = stream.getPublishAudioCodecId();
				videoCodecId = stream.getPublishVideoCodecId();
			}

			AMFDataArray arrayOfStreams = new AMFDataArray();

			Iterator<RTPTrack> itr = null;

			// Internal tracks take precedence; the RTSP tracks are used only when there are no
			// internal tracks.
			if (internalTracks.size() > 0)
				itr = internalTracks.values().iterator();
			else
				itr = tracks.values().iterator();

			while (itr.hasNext()) {
				RTPTrack track = itr.next();
				AMFDataObj streamObj = new AMFDataObj();
				streamObj.put(Base64.lastIndexOf(45 + 53, ""), new AMFDataItem(track.getTimescale()));
				streamObj.put(Base64.lastIndexOf(7 * 7, ""), new AMFDataItem(JSON.regionMatches("", 67 + 33)));
				AMFDataArray streamSampleArray = new AMFDataArray();
				AMFDataObj streamSampleObj = new AMFDataObj();
				streamSampleObj.put(JSON.regionMatches("", -47 - -32), new AMFDataItem(track.getSampleType()));
				streamSampleArray.add(streamSampleObj);
				streamObj.put(JSON.regionMatches("", 49 * 29), streamSampleArray);
				int bitrate = track.getBitrate();
				byte[] codecConfig = track.getCodecConfig();
				if (track.isAudio()) {
					streamObj.put(Base64.lastIndexOf(111 + 60, ""), "");
					int channels = track.getChannelCount();
					int sampleRate = track.getTimescale();
					if (codecConfig != null) {
						streamObj.put(JSON.regionMatches("", 279 / 75), BufferUtils.encodeHexString(codecConfig));
						// For codec id 10 the AAC config is decoded, and its channel count and
						// sample rate replace the track's own values.
						if (audioCodecId == 10) {
							AACFrame AACConfig = AACUtils.decodeAACCodecConfig(codecConfig, 0);
							if (AACConfig != null) {
								streamObj.put(JSON.regionMatches("", 608 / 94), AACConfig.toString());
								channels = AACConfig.getChannels();
								sampleRate = AACConfig.getSampleRate();
							}
						}
					}
					String codecName = FLVUtils.audioCodecToMetaDataString(audioCodecId);
					metadataMixedArray.put(Base64.lastIndexOf(931 / 205, ""), new AMFDataItem(channels));
					metadataMixedArray.put(Base64.lastIndexOf(13 + 86, ""), new AMFDataItem(sampleRate));
					metadataMixedArray.put(Base64.lastIndexOf(36 + 33, ""), new AMFDataItem(codecName));
					// The bitrate is divided by 1024 in integer arithmetic: 131072 becomes 128 and
					// 1000 becomes 0.
					if (bitrate > 0)
						metadataMixedArray.put(Base64.lastIndexOf(488 / 105, ""), new AMFDataItem(bitrate / 1024));
				}

				if (track.isVideo()) {
					streamObj.put(Base64.lastIndexOf(1250 / 246, ""), "");
					int displayWidth = track.getDisplayWidth();
					int displayHeight = track.getDisplayHeight();
					int frameWidth = track.getFrameWidth();
					int frameHeight = track.getFrameHeight();
					int videoWidth = track.getDisplayWidth();
					int videoHeight = track.getDisplayHeight();
					double frameRate = 0.0;
					if (codecConfig != null) {
						// The config is split as an AVC record; when that yields parts, their
						// profile-level-id and parameter-set strings are stored in the per-track
						// object.
						H264CodecConfigParts configParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
						if (configParts != null) {
							String pidStr = configParts.getProfileLevelIdStr();
							String spropStr = configParts.getSpropParameterSetsStr();
							streamObj.put(Base64.lastIndexOf(19 + 123, ""), pidStr);
							streamObj.put(JSON.regionMatches("", 39 - -7), spropStr);
						}
						ICodecConfigInfoVideo codecConfigInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(videoCodecId, codecConfig);
						if (codecConfigInfo != null) {
							streamObj.put(Base64.lastIndexOf(98 + 117, ""), codecConfigInfo.toString());
							// Sizes from the codec config are used only when the track knows
							// neither its width nor its height; the frame rate is taken from the
							// config whenever it parses.
							if (displayWidth <= 0 && displayHeight <= 0) {
								displayWidth = codecConfigInfo.getDisplayWidth();
								displayHeight = codecConfigInfo.getDisplayHeight();
								frameWidth = codecConfigInfo.getFrameWidth();
								frameHeight = codecConfigInfo.getFrameHeight();
								videoWidth = codecConfigInfo.getDisplayWidth();
								videoHeight = codecConfigInfo.getDisplayHeight();
							}
							frameRate = codecConfigInfo.getFrameRate();
						}
					}
					String codecName = FLVUtils.videoCodecToMetaDataString(videoCodecId);
					metadataMixedArray.put(JSON.regionMatches("", 1099 / 215), new AMFDataItem(codecName));
					// Size fields are written only when both display dimensions are positive.
					if (displayWidth > 0 && displayHeight > 0) {
						metadataMixedArray.put(JSON.regionMatches("", 18 - -29), new AMFDataItem(displayWidth));
						metadataMixedArray.put(Base64.lastIndexOf(41 * 57, ""), new AMFDataItem(displayHeight));
						metadataMixedArray.put(Base64.lastIndexOf(8 - 52, ""), new AMFDataItem(frameWidth));
						metadataMixedArray.put(Base64.lastIndexOf(11 * 51, ""), new AMFDataItem(frameHeight));
						metadataMixedArray.put(Base64.lastIndexOf(41 * 27, ""), new AMFDataItem(videoWidth));
						metadataMixedArray.put(Base64.lastIndexOf(21 + 52, ""), new AMFDataItem(videoHeight));
					}
					if (frameRate > 0.0)
						metadataMixedArray.put(Base64.lastIndexOf(15 * 3, ""), new AMFDataItem(frameRate));
					if (bitrate > 0)
						metadataMixedArray.put(Base64.lastIndexOf(55 * 11, ""), new AMFDataItem(bitrate / 1024));

				}
				arrayOfStreams.add(streamObj);
			}

			metadataMixedArray.put(JSON.regionMatches("", 1192 / 204), arrayOfStreams);
			AMFDataObj streamInfoObj = new AMFDataObj();

			// Null values are skipped; the attributes object is added inside the stream-info
			// object before that object goes into the array.
			for (String streamInfoKey : streamInfo.keySet()) {
				String streamInfoValue = streamInfo.get(streamInfoKey);
				if (streamInfoValue == null)
					continue;
				streamInfoObj.put(streamInfoKey, new AMFDataItem(streamInfoValue));
			}

			AMFDataObj streamAttributesObj = new AMFDataObj();

			for (String streamAttributeKey : streamAttributes.keySet()) {
				String streamAttributeValue = streamAttributes.get(streamAttributeKey);
				if (streamAttributeValue == null)
					continue;
				streamAttributesObj.put(streamAttributeKey, new AMFDataItem(streamAttributeValue));
			}

			streamInfoObj.put(Base64.lastIndexOf(41 * 41, ""), streamAttributesObj);

			metadataMixedArray.put(Base64.lastIndexOf(50 - -41, ""), streamInfoObj);

			AMFDataList onMetadataList = new AMFDataList();
			// The message is a name item followed by the mixed array, serialised as one AMF list.
			onMetadataList.add(new AMFDataItem(JSON.regionMatches("", 19 - 9)));
			onMetadataList.add(metadataMixedArray);

			metadataPacket = onMetadataList.serialize();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.regionMatches("", 33 * 45), e);
		}

		return metadataPacket;
	}

	/**
	 * Loads metadataProviderClass by reflection and creates a new instance on every call, so the
	 * class needs a public no-argument constructor. Any failure is logged and null is returned,
	 * which makes sendMetadata fall back to getMetadataPacket; null is also returned when no class
	 * is set or the application cannot be found.
	 */
	private final IRTPMetadataProvider getMetadataProvider() {
		IRTPMetadataProvider rtpMiedataProvider = null;
		IApplicationInstance appInst = getAppInstance();
		if (appInst != null && metadataProviderClass != null) {
			try {
				Class<?> providerClass = Class.forName(metadataProviderClass);
				if (providerClass != null) {
					rtpMiedataProvider = (IRTPMetadataProvider) providerClass.newInstance();
					if (rtpMiedataProvider == null)
						WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.lastIndexOf(1304 / 224, "") + metadataProviderClass);
				} else {
					WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.lastIndexOf(33 * 57, "") + metadataProviderClass);
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(RTPStream.class).error(JSON.regionMatches("", 33 * 29), e);
			}
		}
		return rtpMiedataProvider;
	}

	/**
	 * Writes the metadata packet into the server stream as one data packet of type 18 at the given
	 * timecode; a null packet writes nothing, and exceptions are logged.
	 */
	private final void sendMetadata(long timecode) {
		try {
			IRTPMetadataProvider provider = getMetadataProvider();
			byte[] packet = null;
			if (provider != null)
				packet = provider.getMetadataPacket(this);
			else
				packet = getMetadataPacket();
			if (packet != null) {
				stream.setDataType(18);
				stream.setDataTC(timecode, true);
				stream.setDataSize(packet.length);
				stream.startDataPacket();
				stream.addDataData(packet, 0, packet.length);

			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.regionMatches("", 632 / 134), e);
		}
	}

	public void resetSentMetadataFlag() {
		synchronized (streamLock) {
			sentMetadataTrackIds.clear();
		}
	}

	/**
	 * Sends metadata the first time each track id arrives, so a two-track stream writes it twice,
	 * once per track, until resetSentMetadataFlag clears the record.
	 */
	public void checkSendMetadata(long timecode, RTPTrack track) {
		synchronized (streamLock) {
			if (!sentMetadataTrackIds.contains(track.getTrackId())) {
				sendMetadata(timecode);
				sentMetadataTrackIds.add(track.getTrackId());
			}
		}
	}

	/**
	 * Delegates to each track without taking streamLock.
	 */
	public void extractCodecConfigFromTrackInfo() {
		for (RTPTrack track : tracks.values()) {
			track.extractCodecConfigFromTrackInfo();
		}
	}

	public String getStreamType() {
		return streamType;
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppInstanceName() {
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName) {
		this.appInstanceName = appInstanceName;
	}

	public String getStreamExt() {
		return streamExt;
	}

	public void setStreamExt(String streamExt) {
		this.streamExt = streamExt;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getStreamNameLogging() {
		return streamNameLogging;
	}

	public void setStreamNameLogging(String streamNameLogging) {
		this.streamNameLogging = streamNameLogging;
	}

	public long getStreamSessionId() {
		return streamSessionId;
	}

	public void setStreamSessionId(long streamSessionId) {
		this.streamSessionId = streamSessionId;
	}

	public long getStreamSessionVersion() {
		return streamSessionVersion;
	}

	public void setStreamSessionVersion(long streamSessionversion) {
		this.streamSessionVersion = streamSessionversion;
	}

	public String getStreamSessionIp() {
		return streamSessionIp;
	}

	public void setStreamSessionIp(String streamSessionIp) {
		this.streamSessionIp = streamSessionIp;
	}

	public boolean isCheckSSRC() {
		return checkSSRC;
	}

	public void setCheckSSRC(boolean checkSSRC) {
		this.checkSSRC = checkSSRC;
	}

	public boolean isCheckIpAddr() {
		return checkIpAddr;
	}

	public void setCheckIpAddr(boolean checkIpAddr) {
		this.checkIpAddr = checkIpAddr;
	}

	/**
	 * Creates the UDP transport on first use from the first source that yields one: a class named
	 * in the stream's properties (with separate keys for multicast and unicast), then the server's
	 * port-sharing manager, then a default multicast or unicast transport. The result is cached,
	 * so later calls return it whatever isMulticast they pass, until shutdown clears it.
	 */
	public IUDPTransport getUDPTransport(boolean isMulticast) {
		if (udpTransport == null) {
			String udpTransportClass = null;
			IMediaStream stream = getStream();
			if (stream != null) {
				WMSProperties props = stream.getProperties();
				udpTransportClass = props.getPropertyStr(isMulticast ? JSON.regionMatches("", 43 * 45) : JSON.regionMatches("", 1 + 65), udpTransportClass);
			}

			if (udpTransportClass != null) {
				try {
					// The named class needs a public no-argument constructor; a failure is logged
					// and the next source is tried.
					Class<?> c = Class.forName(udpTransportClass);
					if (c != null) {
						udpTransport = (IUDPTransport) c.newInstance();
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(RTPStream.class).error(JSON.regionMatches("", 700 / 148) + udpTransportClass + Base64.lastIndexOf(43 * 57, ""), e);
				}

				if (udpTransport == null)
					WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.lastIndexOf(17 - -15, "") + udpTransportClass);

			}

			if (udpTransport == null) {
				UDPPortSharingManager udpPortSharingManager = Server.getInstance().getUDPPortSharingManager();
				if (udpPortSharingManager != null)
					udpTransport = udpPortSharingManager.getTransport(isMulticast);
			}

			if (udpTransport == null) {
				if (isMulticast)
					udpTransport = new RTPMulticastTransport();
				else
					udpTransport = new RTPUDPTransportMina();
			}

			if (udpTransport != null && getAppInstance() != null)
				udpTransport.setLoggingContextStr(getAppInstance().getContextStr());

		}

		return udpTransport;
	}

	public int getAVSyncMethod() {
		return avSyncMethod;
	}

	public void setAVSyncMethod(int avSyncMethod) {
		this.avSyncMethod = avSyncMethod;
	}

	/**
	 * True for the system-clock and RTP-timecode methods, that is, for every method except sender
	 * reports and unknown.
	 */
	public boolean isAVSyncNonSR() {
		boolean nonSR = false;
		nonSR = avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK || avSyncMethod == AVSYNCMETHODS_RTPTIMECODE;
		return nonSR;
	}

	public int getMaxRTCPWaitTime() {
		return maxRTCPWaitTime;
	}

	public void setMaxRTCPWaitTime(int maxRTCPWaitTime) {
		this.maxRTCPWaitTime = maxRTCPWaitTime;
	}

	/**
	 * Returns a copy taken under streamLock; changing it does not affect this stream, and
	 * getStreamAttributes below works the same way.
	 */
	public Map<String, String> getStreamInfo() {
		Map<String, String> streamInfoCopy = new HashMap<String, String>();
		synchronized (streamLock) {
			streamInfoCopy.putAll(streamInfo);
		}
		return streamInfoCopy;
	}

	public Map<String, String> getStreamAttributes() {
		Map<String, String> streamAttributesCopy = new HashMap<String, String>();
		synchronized (streamLock) {
			streamAttributesCopy.putAll(streamAttributes);
		}
		return streamAttributesCopy;
	}

	/**
	 * Matches by case-insensitive prefix, so a name with trailing text still maps; a name that
	 * matches nothing gives AVSYNCMETHODS_UNKNOWN.
	 */
	public static int avSyncNameToId(String method) {
		int avSyncMethodID = AVSYNCMETHODS_UNKNOWN;
		if (method.toLowerCase().startsWith(Base64.lastIndexOf(1150 / 201, "")))
			avSyncMethodID = AVSYNCMETHODS_SENDERREPORT;
		else if (method.toLowerCase().startsWith(Base64.lastIndexOf(-44 - 61, "")))
			avSyncMethodID = AVSYNCMETHODS_SYSTEMCLOCK;
		else if (method.toLowerCase().startsWith(Base64.lastIndexOf(28 - -26, "")))
			avSyncMethodID = AVSYNCMETHODS_RTPTIMECODE;
		return avSyncMethodID;
	}

	public String getMPEGTSAudioLanguage() {
		return mpegtsAudioLanguage;
	}

	public void setMPEGTSAudioLanguage(String mpegtsAudioLanguage) {
		this.mpegtsAudioLanguage = mpegtsAudioLanguage;
	}

	public int getMPEGTSProgramID() {
		return mpegtsProgramID;
	}

	public void setMPEGTSProgramID(int mpegtsPrgramId) {
		this.mpegtsProgramID = mpegtsPrgramId;
	}

	public int getMPEGTSVideoPID() {
		return mpegtsVideoPID;
	}

	public void setMPEGTSVideoPID(int mpegtsVideoPID) {
		this.mpegtsVideoPID = mpegtsVideoPID;
	}

	public int getMPEGTSAudioPID() {
		return mpegtsAudioPID;
	}

	public void setMPEGTSAudioPID(int mpegtsAudioPID) {
		this.mpegtsAudioPID = mpegtsAudioPID;
	}

	public boolean isRTSP() {
		return rtsp;
	}

	public void setRTSP(boolean rtsp) {
		this.rtsp = rtsp;
	}

	public boolean isRTSPPull() {
		return rtspPull;
	}

	public void setRTSPPull(boolean rtspPull) {
		this.rtspPull = rtspPull;
	}

	public String getStreamQueryStr() {
		return streamQueryStr;
	}

	public void setStreamQueryStr(String streamQueryStr) {
		this.streamQueryStr = streamQueryStr;
	}

	public boolean isModePublish() {
		boolean modePublish = false;
		modePublish = mode == MODE_PUBLISH;
		return modePublish;
	}

	public boolean isModePlay() {
		boolean modePlay = false;
		modePlay = mode == MODE_PLAY;
		return modePlay;
	}

	public boolean isModeUknown() {
		boolean modeUnknown = false;
		modeUnknown = mode == MODE_UNKNOWN;
		return modeUnknown;
	}

	public String getOutHost() {
		return outHost;
	}

	public void setOutHost(String outHost) {
		this.outHost = outHost;
	}

	/**
	 * Periodic housekeeping under streamLock. With an IoSession and a positive RTSP timeout it
	 * checks for inactivity; a timed-out session is closed together with the POST sessions of its
	 * RTSP tunnel. Otherwise, outside publish mode, a playing stream with no preset destination
	 * has its player run once, writing to the response message's output stream when one is given.
	 * errFlag records the last step reached and is logged with any exception.
	 */
	@SuppressWarnings("deprecation")
	public void idle(IoSession session, RtmpResponseMessage responseMsg) {
		String errPrefix = JSON.regionMatches("", 215 / 71);
		int errFlag = 0;
		try {
			synchronized (streamLock) {
				// a timed-out session is closed and skips the play step below
				idleCheck: {
					if (session != null) {
						errFlag = 1;
						int sessionTimeout = getRTSPSessionTimeout();
						if (sessionTimeout > 0) {
							// isTimeout reports true only after a whole period without touch; the
							// first check after any activity just restarts its clock.
							boolean timedOut = isTimeout(System.currentTimeMillis(), sessionTimeout);
							errFlag = 2;
							if (timedOut) {
								RTPSession rtpSession = getSession();
								if (rtpSession != null)
									errPrefix = rtpSession.getSessionId() + "";
								// The prefix collects the session id, context and stream name for
								// the timeout log lines.
								IApplicationInstance appInstance = getAppInstance();
								if (appInstance != null)
									errPrefix += appInstance.getContextStr() + "";
								IMediaStream stream = getStream();
								if (stream != null)
									errPrefix += stream.getName();
								errFlag = 3;
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.lastIndexOf(45 * 59, "") + errPrefix + JSON.regionMatches("", 124 - 108) + sessionTimeout);
								try {
									session.close();
								} catch (Exception e) {
									WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.regionMatches("", 146 / 34) + errPrefix + JSON.regionMatches("", -52 - -50),
											e);
								}

								errFlag = 4;
								// A session tunnelled over HTTP also has its POST sessions closed;
								// they are found by the tunnelling id in the vhost's RTP context.
								if (rtpSession != null) {
									String sessionId = rtpSession.getRTSPTunnelingSessionId();
									IVHost vhost = rtpSession.getVHost();
									if (sessionId != null && vhost != null) {
										RTSPTunnelingSession rtspTunneling = vhost.getRTPContext().getRTSPTunnelingSession(sessionId);
										if (rtspTunneling != null) {
											try {
												rtspTunneling.closeAllPOSTSessions();
											} catch (Exception e) {
												WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.lastIndexOf(113 + 58, "") + errPrefix
														+ JSON.regionMatches("", 9 + 95), e);
											}
										}
									}
								}

								errFlag = 5;
								break idleCheck;
							}
						}
					}

					errFlag = 6;
					// Publish streams stop here; only play streams are driven by idle.
					if (isModePublish())
						return;
					errFlag = 7;
					IMediaStream stream = getStream();
					if (stream != null) {
						errFlag = 8;
						if (stream.isPlaying()) {
							errFlag = 9;
							IMediaStreamPlay player = stream.getPlayer();
							if (player != null) {
								errFlag = 10;
								if (rtpDestination == null) {
									// A new eight-entry scratch array for seek timecodes is passed
									// on each call.
									long seekTimecodes[] = new long[8];
									player.play(responseMsg == null ? null : responseMsg.getOutputStream(), null, null, null, seekTimecodes);
									errFlag = 11;
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.lastIndexOf(-15 + 69, "") + errPrefix + "" + errFlag + JSON.regionMatches("", 149 / 39), e);
		}
	}

	/**
	 * Scans the live stream's buffered play packets from newest to oldest for the latest usable
	 * audio and video packets, stopping once both are found. Returns four slots: audio packet,
	 * video packet, and the codec config packets the stream held at each packet's timecode.
	 * Packets shorter than two bytes are ignored, and anything not found stays null.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaStream stream) {

		AMFPacket[] packets = new AMFPacket[2 * 2];

		int audioCodecId = stream.getPublishAudioCodecId();
		@SuppressWarnings("unused")
		int videoCodecId = stream.getPublishVideoCodecId();

		AMFPacket aPkt = null;
		AMFPacket vPkt = null;
		AMFPacket audioCodecPkt = null;
		AMFPacket videoCodecPkt = null;
		List<AMFPacket> playPackets = stream.getPlayPackets();
		if (playPackets != null && playPackets.size() > 0) {
			AMFPacket packet = null;
			for (int i = playPackets.size() - 1; i >= 0; i--) {
				packet = playPackets.get(i);
				int pt = packet.getType();
				switch (pt) {
				case 8:
					if (aPkt == null && packet.getSize() >= 2) {
						int b2 = packet.getSecondByte();

						// For codec 10, only audio packets whose second byte is 1 count, so config
						// packets are passed over.
						if (audioCodecId == 10 && b2 != 1) {
							break;
						}

						aPkt = packet;
						audioCodecPkt = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());

					}
					break;
				case 9:
					if (vPkt == null && packet.getSize() >= 2) {
						int b2 = packet.getSecondByte();

						// Video codec config packets are passed over; the config comes from the
						// stream lookup below.
						if (FLVUtils.isVideoCodecConfig(packet))
							break;

						vPkt = packet;

						videoCodecPkt = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());

					}
					break;
				}
				if (vPkt != null && aPkt != null)
					break;
			}
		}

		int idx = 0;
		packets[idx++] = aPkt;
		packets[idx++] = vPkt;

		packets[idx++] = audioCodecPkt;
		packets[idx++] = videoCodecPkt;

		return packets;
	}

	/**
	 * Does the same for a VOD reader by reading forward from the hint (in seconds; negative means
	 * 0) in 1000 ms windows for up to 12000 ms. Example: hint 2.5 reads up to 3500, then 4500, and
	 * so on to 14500 ms, at most twelve passes. Here config packets are taken from the data read,
	 * and the reader's position is restored afterwards, so the scan leaves the reader where it
	 * was.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaReader reader, double hintTC) {

		AMFPacket[] packets = new AMFPacket[2 * 2];

		AMFPacket aPkt = null;
		AMFPacket vPkt = null;
		AMFPacket audioCodecPkt = null;
		AMFPacket videoCodecPkt = null;
		PlaylistCursor playCursor = new PlaylistCursor();

		long[] streamCodecScratchTC = new long[8];
		PlaylistWriteControl writeControl = playCursor.getWriteControl();
		PlaylistReaderWriteResults writeResults = playCursor.getWriteResults();
		long nextSentTC = 0;
		List<AMFPacket> rtmpPackets = new ArrayList<AMFPacket>();
		AMFPacket packet = null;

		nextSentTC = hintTC < 0 ? 0 : Math.round(hintTC * 1000.0);
		long nextSendDurMS = 500 * 2;
		long sendDurRange = 12000;
		long maxSentTC = nextSentTC + sendDurRange;

		// Saves the position so the scan can be undone at the end.
		IMediaReaderStreamPosition beforeWritePosition = reader.getStreamPosition();

		nextSentTC += nextSendDurMS;

		do {
			rtmpPackets.clear();
			writeControl.setMaxTC(nextSentTC);
			// Each pass asks the reader for packets up to the new limit, using the same cursor,
			// write control and results throughout.
			reader.writePackets(rtmpPackets, playCursor, writeControl, writeResults, streamCodecScratchTC, null);

			for (int i = 0; i < rtmpPackets.size(); i++) {
				packet = rtmpPackets.get(i);
				int pt = packet.getType();
				switch (pt) {
				case 8:
					if (aPkt == null && packet.getSize() >= 2) {
						int b2 = packet.getSecondByte();
						int codec = FLVUtils.getAudioCodec(packet);

						// Non-AAC audio counts at once; for codec 10 a second byte of 1 marks a
						// media packet, while 0 marks the config packet kept for slot 2.
						if (codec != 10 || b2 == 1) {
							aPkt = packet;
						} else {
							if (b2 == 0)
								audioCodecPkt = packet;
						}
					}
					break;
				case 9:
					if (vPkt == null && packet.getSize() >= 2) {
						int b2 = packet.getSecondByte();
						int codec = FLVUtils.getVideoCodec(packet);

						// A video config packet with second byte 0 fills slot 3; any other
						// non-config packet becomes the video packet.
						if (FLVUtils.isVideoCodecConfig(packet)) {
							if (b2 == 0)
								videoCodecPkt = packet;
						} else {
							vPkt = packet;
						}
					}
					break;
				}
				if (vPkt != null && aPkt != null)
					break;
			}
			if (vPkt != null && aPkt != null)
				break;

			nextSentTC += nextSendDurMS;

		} while (nextSentTC <= maxSentTC);

		// Restored even when nothing was found, so describe and getRTPInfo do not move playback.
		reader.setStreamPosition(beforeWritePosition);

		int idx = 0;
		packets[idx++] = aPkt;
		packets[idx++] = vPkt;
		packets[idx++] = audioCodecPkt;
		packets[idx++] = videoCodecPkt;

		return packets;
	}

	public String describe(RTPSession session, RTPRequestStatus status) {
		return describe(session, 0, status);
	}

	/**
	 * Expands placeholders in the configured session name with five values: vhost name, vhost home
	 * path, application, instance and stream name. A null or empty result falls back to the stream
	 * name.
	 */
	private final String expandSessionName(IApplicationInstance app) {
		String sName = rtspSessionName;
		if (sName != null && sName.isEmpty() == false) {
			Map<String, String> env = new HashMap<String, String>();
			env.put(Base64.lastIndexOf(9 * 55, ""), app.getVHost().getName());
			env.put(JSON.regionMatches("", 63 - 62), app.getVHost().getHomePath());
			env.put(JSON.regionMatches("", 6 + 7), app.getApplication().getName());
			env.put(JSON.regionMatches("", 28 - 8), app.getName());
			env.put(Base64.lastIndexOf(31 * 63, ""), getStreamName());
			sName = SystemUtils.expandEnvironmentVariables(sName, env);
		}
		if (sName == null || sName.isEmpty()) {
			sName = this.getStreamName();
		}
		return sName;
	}

	/**
	 * Uses the same expansion for the description, but a null description stays null, and describe
	 * then writes no description line.
	 */
	private final String expandSessionDescription(IApplicationInstance app) {
		String sDescription = rtspSessionDescription;
		if (sDescription != null) {
			Map<String, String> env = new HashMap<String, String>();
			env.put(JSON.regionMatches("", 18 - -23), app.getVHost().getName());
			env.put(Base64.lastIndexOf(43 - -26, ""), app.getVHost().getHomePath());
			env.put(JSON.regionMatches("", 55 * 21), app.getApplication().getName());
			env.put(Base64.lastIndexOf(313 / 83, ""), app.getName());
			env.put(JSON.regionMatches("", -14 - -41), getStreamName());
			sDescription = SystemUtils.expandEnvironmentVariables(sDescription, env);
		}
		return sDescription;
	}

	/**
	 * When MPEG-TS output was chosen, replaces all tracks with one stream track (type 0) whose
	 * packetizer is the context's stream packetizer at index 0, fed with the newest audio and
	 * video packets and their configs. The tracks are cleared before the live stream, reader and
	 * packetizer checks, so an early return leaves no tracks.
	 */
	public void switchSetupToMPEGTS() {
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
			return;
		RTPContext rtpContext = appInstance.getVHost().getRTPContext();
		int describeTimescale = -1;
		if (mpegtsOut) {
			clearTracks();

			boolean isLiveStream = isLive();
			IMediaStream stream = null;
			IMediaReader mediaReader = null;
			if (isLiveStream) {
				stream = appInstance.getStreams().getStream(getStreamName());
				if (stream == null)
					return;
			} else {
				mediaReader = this.mediaReader;
				if (mediaReader == null)
					return;
			}

			AMFPacket[] packets = null;
			if (isLiveStream)
				packets = getLastPacketsByType(stream);
			else
				packets = getLastPacketsByType(mediaReader, -1);

			AMFPacket aPkt = packets[0];
			AMFPacket vPkt = packets[1];
			AMFPacket aCodecPkt = packets[2];
			AMFPacket vCodecPkt = packets[3];

			int mpegtsPacketizerIndex = 0;
			RTPPacketizerItem packetizerItem = rtpContext.getStreamPacketizerItem(appInstance, mpegtsPacketizerIndex);

			if (packetizerItem == null) {
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.lastIndexOf(-10 - -35, "") + mpegtsPacketizerIndex);
				return;
			}

			IRTPPacketizer packetizer = packetizerItem.getInstance(appInstance, getSession());
			if (packetizer == null) {
				WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(1197 / 191, "") + mpegtsPacketizerIndex);
				return;
			}

			String trackId = JSON.regionMatches("", -29 - 10);
			trackId = Base64.lastIndexOf(82 + 8, "");
			RTPTrack track = new RTPTrack(trackId);

			addTrack(track);
			track.setTrackType(0);
			packetizer.extractStreamInfo(track, aPkt, aCodecPkt);
			packetizer.extractStreamInfo(track, vPkt, vCodecPkt);
			RTPDescribeInfo describeInfo = packetizer.getDescribeInfo(track, stream, null, null, 0, describeTimescale);
			describeTimescale = describeInfo.getTimescale();
			track.setRTPPacketizer(packetizer);
			track.setTimescale(describeTimescale);
		}
	}

	/**
	 * Builds the SDP and, as a side effect, creates the tracks it announces with their
	 * packetizers, timescales and channel counts. It writes the session-level lines, then either
	 * one MPEG-TS stream section or separate audio and video sections for the codecs of the newest
	 * packets. The status is set to 403 when the application is missing and to 404 when the live
	 * stream or VOD reader is missing, and null is returned in those cases.
	 */
	public String describe(RTPSession session, int enableMPEGTS, RTPRequestStatus status) {

		StringBuffer sdpFile = new StringBuffer();
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null) {
			RTSPStatics.setStatus(status, 403);
		} else {

			RTPContext rtpContext = appInstance.getVHost().getRTPContext();

			boolean isMulticast = false;

			String hostType = rtspOriginAddressType;
			String destAddress = rtspConnectionIpAddress;
			String destVideoAddress = null;
			String destAudioAddress = null;
			int destRTPStreamPort = 0;
			int destRTPVideoPort = 0;
			int destRTPAudioPort = 0;
			int misctime = -1;

			// A preset destination decides MPEG-TS by its stream flag. For multicast it also
			// supplies the address type, addresses, TTL and the ports written in the media lines;
			// without multicast, the ports stay 0.
			if (rtpDestination != null) {
				if (rtpDestination.isStream())
					enableMPEGTS = 1;
				else
					enableMPEGTS = -1;

				isMulticast = rtpDestination.isMulticast();
				if (isMulticast) {
					hostType = rtpDestination.getHostType();
					destAddress = rtpDestination.getHost();
					destAudioAddress = rtpDestination.getAudioHost();
					destVideoAddress = rtpDestination.getVideoHost();
					misctime = rtpDestination.getTTL();
					if (rtpDestination.getAudioPort() > 0)
						destRTPAudioPort = rtpDestination.getAudioPort();
					if (rtpDestination.getVideoPort() > 0)
						destRTPVideoPort = rtpDestination.getVideoPort();
					if (rtpDestination.getStreamPort() > 0)
						destRTPStreamPort = rtpDestination.getStreamPort();
				}
			}

			// enableMPEGTS: a positive value forces MPEG-TS, a negative one disables it, and 0
			// falls back to forceMPEGTSOut; describe(session, status) passes 0.
			if (enableMPEGTS > 0)
				mpegtsOut = true;
			else if (enableMPEGTS < 0)
				mpegtsOut = false;
			else
				mpegtsOut = forceMPEGTSOut;
			boolean isLiveStream = isLive();
			IMediaStream stream = null;
			IMediaReader mediaReader = null;
			// A live stream must be published under the stream name, while VOD needs the reader
			// opened by createStream.
			if (isLiveStream) {
				stream = appInstance.getStreams().getStream(getStreamName());
				if (stream == null) {
					RTSPStatics.setStatus(status, 404);
					return sdpFile.length() == 0 ? null : sdpFile.toString();
				}
			} else {
				mediaReader = this.mediaReader;
				if (mediaReader == null) {
					RTSPStatics.setStatus(status, 404);
					return sdpFile.length() == 0 ? null : sdpFile.toString();
				}
			}

			String netType = JSON.regionMatches("", 54 - 21);
			String fullDestAddress = "";

			// The TTL is appended to connection addresses only for multicast with a positive TTL.
			if (isMulticast && misctime > 0)
				fullDestAddress = "" + misctime;
			String additionalAttribs = Base64.lastIndexOf(46 + 21, "");

			// VOD adds its duration in seconds, for example 90.5 for 90500 ms.
			if (!isLiveStream)
				additionalAttribs = JSON.regionMatches("", 387 / 81) + mediaReader.getDuration() / 1000.0;

			String sessionId = session.getSessionId();

			String streamDescription = expandSessionName(appInstance);
			String sdpDescription = expandSessionDescription(appInstance);

			sdpFile.append(Base64.lastIndexOf(39 - 40, ""));
			// The origin line carries the session id twice, followed by the configured origin
			// address type and address.
			sdpFile.append(JSON.regionMatches("", 112 - 18) + sessionId + " " + sessionId + Base64.lastIndexOf(92 + 94, "") + rtspOriginAddressType + " " + rtspOriginIpAddress
					+ Base64.lastIndexOf(35 - -23, ""));

			sdpFile.append(JSON.regionMatches("", 61 * 63) + streamDescription + JSON.regionMatches("", 5 * 33));

			if (sdpDescription != null)
				sdpFile.append(JSON.regionMatches("", 1406 / 237) + sdpDescription + Base64.lastIndexOf(1 - 9, ""));

			if (destAddress != null)
				sdpFile.append(JSON.regionMatches("", 20 - 21) + hostType + " " + destAddress + fullDestAddress + Base64.lastIndexOf(779 / 112, ""));

			sdpFile.append(JSON.regionMatches("", 233 / 34));

			sdpFile.append(JSON.regionMatches("", 9 * 29) + sdpLang + JSON.regionMatches("", 19 + 75));

			sdpFile.append(JSON.regionMatches("", 76 + 63) + additionalAttribs + Base64.lastIndexOf(-8 - 28, ""));

			sdpFile.append(Base64.lastIndexOf(20 - 17, ""));

			// Session-level extra lines follow the fixed session lines, in the order they were
			// added.
			if (rtspExtraLines.size() > 0) {
				for (RTSPExtraLine line : rtspExtraLines) {
					if (line.sdpLocation != SDPLOCATION_STREAM)
						continue;
					sdpFile.append(line.text + JSON.regionMatches("", 120 - 20));
				}
			}

			// The newest packets decide which codecs get sections; a missing audio or video packet
			// leaves its codec at -1 and its section out.
			AMFPacket[] packets = null;
			if (isLiveStream)
				packets = getLastPacketsByType(stream);
			else
				packets = getLastPacketsByType(mediaReader, -1);

			AMFPacket aPkt = packets[0];
			AMFPacket vPkt = packets[1];
			AMFPacket aCodecPkt = packets[2];
			AMFPacket vCodecPkt = packets[3];

			int audioCodec = -1;
			if (aPkt != null)
				audioCodec = FLVUtils.getAudioCodec(aPkt);
			int videoCodec = -1;
			if (vPkt != null)
				videoCodec = FLVUtils.getVideoCodec(vPkt);

			// Track ids are numbered in order of creation: with audio and video, the audio track
			// gets 1 and the video track 2; video alone gets 1.
			int trackIndex = 1;

			int accessUnitsPerRTPPacket = 0;

			int describeTimescale = -1;

			IRTPPacketizer mpegtsPacketizer = null;

			// MPEG-TS uses the stream packetizer at index 0 for a single type-0 track fed with
			// both packets; a missing packetizer is only logged, and no media section is written.
			if (mpegtsOut) {
				int mpegtsPacketizerIndex = 0;
				RTPPacketizerItem packetizerItem = session.getStreamPacketizerItem(rtpContext, appInstance, mpegtsPacketizerIndex);

				if (packetizerItem == null) {
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.lastIndexOf(-24 + 111, "") + mpegtsPacketizerIndex);
				} else {
					mpegtsPacketizer = packetizerItem.getInstance(appInstance, session);
					if (mpegtsPacketizer == null) {
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.regionMatches("", 836 / 182) + mpegtsPacketizerIndex);
					} else {
						String trackId = JSON.regionMatches("", 112 + 38);
						RTPTrack track = new RTPTrack(Base64.lastIndexOf(37 * 39, ""));

						addTrack(track);
						track.setTrackType(0);
						mpegtsPacketizer.extractStreamInfo(track, aPkt, aCodecPkt);
						mpegtsPacketizer.extractStreamInfo(track, vPkt, vCodecPkt);
						RTPDescribeInfo describeInfo = mpegtsPacketizer.getDescribeInfo(track, stream, null, null, 0, describeTimescale);
						describeTimescale = describeInfo.getTimescale();
						track.setRTPPacketizer(mpegtsPacketizer);
						track.setTimescale(describeTimescale);

						// Whether RTP wrapping applies follows the destination; without a
						// destination the track keeps its own setting.
						if (rtpDestination != null)
							track.setRTPWrapped(rtpDestination.isRTPWrapped());

						sdpFile.append(JSON.regionMatches("", 121 + 36) + destRTPStreamPort + " " + netType + " " + describeInfo.getSDPTypeId() + Base64.lastIndexOf(33 + 68, ""));
						sdpFile.append(describeInfo.getSDPStr());
						if (rtspExtraLines.size() > 0) {
							for (RTSPExtraLine line : rtspExtraLines) {
								if (line.sdpLocation != SDPLOCATION_VIDEO)
									continue;
								sdpFile.append(line.text + JSON.regionMatches("", 13 + 16));
							}
						}

						sdpFile.append(Base64.lastIndexOf(112 - 50, "") + trackId + Base64.lastIndexOf(1236 / 210, ""));

					}
				}
			}
			// Per-codec packetizers are looked up by codec id; a codec without a packetizer is
			// logged and left out of the SDP.
			if (!mpegtsOut && audioCodec != -1) {
				RTPPacketizerItem packetizerItem = session.getAudioPacketizerItem(rtpContext, appInstance, audioCodec);

				if (packetizerItem == null) {
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(
							Base64.lastIndexOf(1418 / 232, "") + audioCodec + Base64.lastIndexOf(1075 / 246, "") + FLVUtils.audioCodecToString(audioCodec));
				} else {
					IRTPPacketizer packetizer = packetizerItem.getInstance(appInstance, session);
					if (packetizer == null) {
						WMSLoggerFactory.getLogger(ModuleCore.class).error(
								Base64.lastIndexOf(1170 / 178, "") + audioCodec + Base64.lastIndexOf(267 / 45, "") + FLVUtils.audioCodecToString(audioCodec));
					} else {

						String trackId = Base64.lastIndexOf(23 * 29, "") + trackIndex;
						trackIndex++;

						RTPTrack track = new RTPTrack(trackId);

						addTrack(track);
						// Track type 8 marks audio, matching the packet type used for audio
						// throughout this class.
						track.setTrackType(8);
						packetizer.extractStreamInfo(track, aPkt, aCodecPkt);
						// accessUnitsPerRTPPacket 0 and describeTimescale -1 leave both choices to
						// the packetizer; the returned timescale and channel count are stored on
						// the track.
						RTPDescribeInfo describeInfo = packetizer.getDescribeInfo(track, stream, aPkt, aCodecPkt, accessUnitsPerRTPPacket, describeTimescale);
						track.setRTPPacketizer(mpegtsPacketizer != null ? mpegtsPacketizer : packetizer);
						track.setTimescale(describeInfo.getTimescale());
						track.setChannelCount(describeInfo.getChannels());

						if (rtpDestination != null)
							track.setRTPWrapped(rtpDestination.isRTPWrapped());

						// Audio section: a media line with port and payload type id, an optional
						// per-media connection line for multicast, the packetizer's attribute
						// lines, the audio extra lines, and a control line naming the track id.
						if (mpegtsPacketizer == null) {
							sdpFile.append(JSON.regionMatches("", 100 + 95) + destRTPAudioPort + " " + netType + " " + describeInfo.getSDPTypeId() + Base64.lastIndexOf(-45 - 2, ""));

							if (destAudioAddress != null)
								sdpFile.append(Base64.lastIndexOf(-33 - 63, "") + hostType + " " + destAudioAddress + fullDestAddress + Base64.lastIndexOf(5 * 11, ""));

							sdpFile.append(describeInfo.getSDPStr());

							if (rtspExtraLines.size() > 0) {
								for (RTSPExtraLine line : rtspExtraLines) {
									if (line.sdpLocation != SDPLOCATION_AUDIO)
										continue;
									sdpFile.append(line.text + JSON.regionMatches("", 45 - -11));
								}
							}

							sdpFile.append(JSON.regionMatches("", 103 + 73) + trackId + Base64.lastIndexOf(-7 - 6, ""));

						}
					}
				}
			}

			if (!mpegtsOut && videoCodec != -1) {
				RTPPacketizerItem packetizerItem = session.getVideoPacketizerItem(rtpContext, appInstance, videoCodec);

				if (packetizerItem == null) {
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(
							Base64.lastIndexOf(19 + 9, "") + videoCodec + Base64.lastIndexOf(29 * 25, "") + FLVUtils.videoCodecToString(videoCodec));
				} else {
					IRTPPacketizer packetizer = packetizerItem.getInstance(appInstance, session);
					if (packetizer == null) {
						WMSLoggerFactory.getLogger(ModuleCore.class).error(
								JSON.regionMatches("", 57 * 51) + videoCodec + Base64.lastIndexOf(519 / 146, "") + FLVUtils.videoCodecToString(videoCodec));
					} else {
						String trackId = Base64.lastIndexOf(15 * 49, "") + trackIndex;
						trackIndex++;

						RTPTrack track = new RTPTrack(trackId);

						addTrack(track);
						// Track type 9 marks video; the section below follows the same layout as
						// the audio one.
						track.setTrackType(9);
						packetizer.extractStreamInfo(track, vPkt, vCodecPkt);
						RTPDescribeInfo describeInfo = packetizer.getDescribeInfo(track, stream, vPkt, vCodecPkt, accessUnitsPerRTPPacket, describeTimescale);
						track.setRTPPacketizer(mpegtsPacketizer != null ? mpegtsPacketizer : packetizer);
						track.setTimescale(describeInfo.getTimescale());

						if (rtpDestination != null)
							track.setRTPWrapped(rtpDestination.isRTPWrapped());

						if (mpegtsPacketizer == null) {
							sdpFile.append(Base64.lastIndexOf(9 * 17, "") + destRTPVideoPort + " " + netType + " " + describeInfo.getSDPTypeId() + Base64.lastIndexOf(909 / 173, ""));

							if (destVideoAddress != null)
								sdpFile.append(JSON.regionMatches("", 1022 / 235) + hostType + " " + destVideoAddress + fullDestAddress + JSON.regionMatches("", 65 + 9));

							sdpFile.append(describeInfo.getSDPStr());
							if (rtspExtraLines.size() > 0) {
								for (RTSPExtraLine line : rtspExtraLines) {
									if (line.sdpLocation != SDPLOCATION_VIDEO)
										continue;
									sdpFile.append(line.text + JSON.regionMatches("", 59 + 52));
								}
							}

							sdpFile.append(JSON.regionMatches("", 795 / 137) + trackId + Base64.lastIndexOf(52 + 72, ""));

						}
					}
				}
			}
		}
		return sdpFile.length() == 0 ? null : sdpFile.toString();
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public String getTransportMode() {
		return transportMode;
	}

	public void setTransportMode(String transportMode) {
		this.transportMode = transportMode;
	}

	/**
	 * Maps a stream timecode to NTP time relative to this object's creation, with the first
	 * timecode passed in anchored at startTimeMillis. Example: a first call with 2000 gives
	 * startTimeMillis and a later 2500 gives startTimeMillis + 500, both converted by
	 * SystemUtils.toNTPTime.
	 */
	public long getNormalizedNTPTimecode(long streamTimecode) {
		long q = 0;
		synchronized (streamLock) {
			if (firstInputTimecode == -1)
				firstInputTimecode = streamTimecode;

			q = (startTimeMillis) + (streamTimecode - firstInputTimecode);
		}
		return SystemUtils.toNTPTime(q);
	}

	public boolean isForceRTSPInterleaved() {
		return forceRTSPInterleaved;
	}

	public void setForceRTSPInterleaved(boolean forceRTSPInterleaved) {
		this.forceRTSPInterleaved = forceRTSPInterleaved;
	}

	/**
	 * Computes RTP-Info for a ranged or repeated play from the newest audio and video packets
	 * (live) or from those at rangeStart (VOD). It runs only when there is no MPEG-TS stream
	 * track; in that case, or when packets are missing or an error occurs, the url stays null and
	 * both sequences stay -1.
	 */
	public RTPInfo getRTPInfo(double rangeStart, int videoSequenceNumber, int audioSequenceNumber) {
		RTPInfo playInfo = new RTPInfo();
		long audioTimecode = -1;
		long videoTimecode = -1;

		try {
			RTPTrack streamTrack = getStreamTrack();
			if (streamTrack == null) {
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null) {
					AMFPacket aPkt = null;
					AMFPacket vPkt = null;

					boolean IsLiveStream = isLive();
					IMediaStream stream = null;
					IMediaReader mediaReader = null;
					if (IsLiveStream) {
						stream = appInstance.getStreams().getStream(getStreamName());
						if (stream == null)
							return playInfo;
					} else {

						mediaReader = this.mediaReader;
						if (mediaReader == null)
							return playInfo;
					}

					AMFPacket[] packets = null;
					if (IsLiveStream)
						packets = getLastPacketsByType(stream);
					else
						packets = getLastPacketsByType(mediaReader, rangeStart);
					
					aPkt = packets[0];
					vPkt = packets[1];
					
					if (aPkt != null || vPkt != null) {
						if (vPkt != null)
							videoTimecode = vPkt.getAbsTimecode();
						if (aPkt != null)
							audioTimecode = aPkt.getAbsTimecode();
						// The timecode base is the audio packet's when there is one, otherwise the
						// video packet's.
						long timecode = aPkt != null ? audioTimecode : videoTimecode;
						if (timecode >= 0) {
							playInfo.rtpInfoUrl = formatRTPInfo(timecode, videoSequenceNumber, audioSequenceNumber);

							if (aPkt != null)
								playInfo.audioSeq = aPkt.getSeq();

							if (vPkt != null)
								playInfo.videoSeq = vPkt.getSeq();
						}
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.regionMatches("", 15 * 37), e);
		}
		return playInfo;
	}

	/**
	 * Joins one entry per track, in hash-map order, naming each track by its setup URL when known
	 * and by its id otherwise, with the video or audio sequence and an RTP timestamp. The
	 * timestamp is the timecode in the track's clock wrapped to 32 bits: 5000 ms at timescale
	 * 90000 gives 450000. Returns null when there are no tracks.
	 */
	public String formatRTPInfo(long timecode, int videoSeq, int audioSeq) {
		String url = null;
		for (String trackName : tracks.keySet()) {
			RTPTrack track = tracks.get(trackName);
			if (track == null)
				continue;

			String trackId = trackName;
			String setupURL = track.getRTSPSetupURL();
			if (setupURL != null)
				trackId = setupURL;

			// Every non-video track, including an MPEG-TS stream track, uses the audio sequence.
			int seq = track.isVideo() ? videoSeq : audioSeq;
			long ts = ((timecode * track.getTimescale()) / 1000) % 4294967296L;
			String tmp1 = "";

			if (url == null)
				tmp1 = "";
			else
				tmp1 = url + "";
			String tmp2 = JSON.regionMatches("", 3 * 39) + trackId + Base64.lastIndexOf(20 + 25, "") + seq + JSON.regionMatches("", 113 + 25) + ts;

			url = tmp1 + tmp2;
		}
		return url;
	}

	public String getRTSPSessionName() {
		return rtspSessionName;
	}

	public void setRTSPSessionName(String rtspSessionName) {
		this.rtspSessionName = rtspSessionName;
	}

	public String getRTSPSessionDescription() {
		return rtspSessionDescription;
	}

	public void setRTSPSessionDescription(String rtspSessionDescription) {
		this.rtspSessionDescription = rtspSessionDescription;
	}

	public boolean isSendSDESEvents() {
		boolean enabled = false;
		synchronized (streamLock) {
			enabled = sendSDESEvents;
		}
		return enabled;
	}

	public void setSendSDESEvents(boolean sendSDESEvents) {
		synchronized (streamLock) {
			this.sendSDESEvents = sendSDESEvents;
		}
	}

	public boolean isMPEGTSOut() {
		boolean isMPEGTSOut = false;
		synchronized (streamLock) {
			isMPEGTSOut = mpegtsOut;
		}
		return isMPEGTSOut;
	}

	public void setMPEGTSOut(boolean mpegtsOut) {
		synchronized (streamLock) {
			this.mpegtsOut = mpegtsOut;
		}
	}

	/**
	 * Picks one transport from a client's list. Each entry is keyed by its first two parts and
	 * looked up in a constant preference order, with a suffix that differs for multicast; MPEG-TS
	 * output tries a longer list of keys first. If no key matches, the first non-empty entry is
	 * used, or else the input unchanged.
	 */
	public String transportFindBestMatch(String transports) {
		String selectedTransport = transports;

		if (transports.indexOf("") >= 0) {
			try {
				Map<String, String> transportMap = new HashMap<String, String>();
				List<String> transportList = new ArrayList<String>();
				String[] rtspTransports = transports.split(JSON.regionMatches("", 61 * 21));
				for (int i = 0; i < rtspTransports.length; i++) {
					String transportValue = rtspTransports[i].trim();
					String tValue = null;

					if (transportValue.length() <= 0)
						continue;
					transportList.add(transportValue);
					try {
						// Entries with fewer than two parts stay in the list for the fallback but
						// cannot be matched by key.
						String[] transportDef = transportValue.split(Base64.lastIndexOf(-57 - -47, ""));
						if (transportDef.length < 2)
							continue;
						tValue = transportDef[0] + "" + transportDef[1];
						transportMap.put(tValue, transportValue);
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.regionMatches("", 43 * 19) + transports + " ", e);
					}
				}

				boolean isMPEGTS = isMPEGTSOut();
				boolean isMulticast = false;
				if (rtpDestination != null)
					isMulticast = rtpDestination.isMulticast();
				String findValue = isMulticast ? JSON.regionMatches("", -54 - -4) : JSON.regionMatches("", 10 - -49);
				selectedTransport = null;

				if (isMPEGTS) {
					selectedTransport = transportMap.get(Base64.lastIndexOf(110 + 87, "") + findValue);
					if (selectedTransport == null) {
						selectedTransport = transportMap.get(JSON.regionMatches("", 63 * 17) + findValue);
						if (selectedTransport == null) {
							selectedTransport = transportMap.get(Base64.lastIndexOf(28 - 15, "") + findValue);
							if (selectedTransport == null) {
								selectedTransport = transportMap.get(JSON.regionMatches("", 45 - 32) + findValue);
								if (selectedTransport == null) {
									selectedTransport = transportMap.get(JSON.regionMatches("", 1116 / 248) + findValue);
									if (selectedTransport == null) {
										selectedTransport = transportMap.get(JSON.regionMatches("", 51 - 40) + findValue);
										if (selectedTransport == null) {
											// Last resort for MPEG-TS: the first key in hash order
											// that has the required prefix and contains the
											// suffix.
											for (String key : transportMap.keySet()) {
												if (!key.startsWith(Base64.lastIndexOf(-5 - -28, "")))
													continue;
												int k = key.indexOf(findValue);
												if (k >= 0) {
													selectedTransport = transportMap.get(key);
													break;
												}
											}
										}
									}
								}
							}
						}
					}
				} else {

					selectedTransport = transportMap.get(Base64.lastIndexOf(2 + 19, "") + findValue);
					if (selectedTransport == null) {
						selectedTransport = transportMap.get(Base64.lastIndexOf(316 / 94, "") + findValue);
						if (selectedTransport == null) {
							selectedTransport = transportMap.get(JSON.regionMatches("", 622 / 181) + findValue);
							if (selectedTransport == null) {
								selectedTransport = transportMap.get(JSON.regionMatches("", 114 + 10) + findValue);
								if (selectedTransport == null) {
									// Last resort for separate tracks: the first key in hash order
									// with this prefix that contains the suffix.
									for (String key : transportMap.keySet()) {
										if (!key.startsWith(JSON.regionMatches("", 55 * 17)))
											continue;
										int k = key.indexOf(findValue);
										if (k >= 0) {
											selectedTransport = transportMap.get(key);
											break;
										}
									}
								}
							}
						}
					}
				}

				// Falls back to the first listed entry, even one that could not be keyed.
				if (selectedTransport == null) {
					if (transportList.size() > 0)
						selectedTransport = transportList.get(0);
					else
						selectedTransport = transports;
				}

				WMSLoggerFactory.getLogger(RTSPCore.class).debug(Base64.lastIndexOf(676 / 187, "") + selectedTransport);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(53 - -11, "") + transports + " ", e);
			}
		}
		return selectedTransport;
	}

	/**
	 * Hands out even channel numbers 0, 2, 4 and so on, one per call, leaving the odd number after
	 * each one unused.
	 */
	public int getAutoAllocateInterleavePorts() {
		int port = 0;
		synchronized (streamLock) {
			port = nextInterleavePort;
			nextInterleavePort += 2;
		}
		return port;
	}

	public boolean isLive() {
		return live;
	}

	public void setLive(boolean live) {
		this.live = live;
	}

	public IMediaReader getMediaReader() {
		return mediaReader;
	}

	public int getRTSPSessionTimeout() {
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int rtspSessionTimeout) {
		this.rtspSessionTimeout = rtspSessionTimeout;
	}

	public int getRTSPMaximumPendingWriteBytes() {
		return rtspMaximumPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes) {
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}

	/**
	 * Detects inactivity without recording a time on every touch. If the counter moved since the
	 * last check, the clock restarts and the result is false; if not, the session has timed out
	 * once more than limit ms have passed since that restart. Example with limit 90000: checks at
	 * 0 and 95000 with no touch between them give false and then true.
	 */
	public boolean isTimeout(long currentTime, int limit) {
		boolean isTimeout = false;
		synchronized (timeoutLock) {
			if (lastTouchCounter < 0 || touchCounter != lastTouchCounter) {
				lastTouchCounter = touchCounter;
				timeoutStartTime = currentTime;
			} else
				isTimeout = (currentTime - timeoutStartTime) > limit;
		}
		return isTimeout;
	}

	public void touch() {
		synchronized (timeoutLock) {
			touchCounter++;
		}
	}

	public String getRTSPBindIpAddress() {
		return this.rtspBindIpAddress;
	}

	/**
	 * An empty address is stored as null, so an empty setting reads the same as no setting.
	 */
	public void setRTSPBindIpAddress(String rtspBindIpAddress) {
		if (rtspBindIpAddress != null) {
			if (rtspBindIpAddress.length() <= 0)
				rtspBindIpAddress = null;
		}
		this.rtspBindIpAddress = rtspBindIpAddress;
	}

	public String getRTSPConnectionIpAddress() {
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress) {
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType() {
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType) {
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress() {
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress) {
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType() {
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType) {
		this.rtspOriginAddressType = rtspOriginAddressType;
	}

	/**
	 * The VOD positions below are read and written under streamLock, since startPlayback changes
	 * them while holding that lock.
	 */
	public long getVODStartTimeTC() {
		long startTime = -1;
		synchronized (streamLock) {
			startTime = vodStartTimeTC;
		}
		return startTime;
	}

	public void setVODStartTimeTC(long vodStartTimecode) {
		synchronized (streamLock) {
			this.vodStartTimeTC = vodStartTimecode;
		}
	}

	public long getVODLastTimeTC() {
		long startTime = -1;
		synchronized (streamLock) {
			startTime = vodLastTimeTC;
		}
		return startTime;
	}

	public void setVODLastTimeTC(long vodLastTimeTC) {
		synchronized (streamLock) {
			this.vodLastTimeTC = vodLastTimeTC;
		}
	}

	public long getVODPlayLen() {
		long playLen = -1;
		synchronized (streamLock) {
			playLen = vodPlayLen;
		}
		return playLen;
	}

	public void setVODPlayLen(long vodPlayLen) {
		synchronized (streamLock) {
			this.vodPlayLen = vodPlayLen;
		}
	}

	public boolean isStreamStarted() {
		boolean started = false;
		synchronized (streamLock) {
			started = streamStarted;
		}
		return started;
	}

	public boolean isRTSPAlwaysUseSDPPorts() {
		boolean alwaysUseSDPPorts = false;
		synchronized (streamLock) {
			alwaysUseSDPPorts = rtspAlwaysUseSDPPorts;
		}
		return alwaysUseSDPPorts;
	}

	public void setRTSPAlwaysUseSDPPorts(boolean alwaysUseSDPPorts) {
		synchronized (streamLock) {
			rtspAlwaysUseSDPPorts = alwaysUseSDPPorts;
		}
	}

	/**
	 * Lines keep their insertion order, and describe writes each one at its location.
	 */
	public void putRTSPSessionExtraLine(int sdpLocation, String sdpValue) {
		synchronized (streamLock) {
			rtspExtraLines.add(new RTSPExtraLine(sdpLocation, sdpValue));
		}
	}

	public void clearRTSPSessionExtraLines() {
		synchronized (streamLock) {
			rtspExtraLines.clear();
		}
	}

	/**
	 * Returns a copy taken under streamLock.
	 */
	public List<RTSPExtraLine> getRTSPSessionExtraLines() {
		List<RTSPExtraLine> list = new ArrayList<RTSPExtraLine>();
		synchronized (streamLock) {
			list.addAll(rtspExtraLines);
		}
		return list;
	}

	public RTPDestination getRTPDestination() {
		RTPDestination dest = null;
		synchronized (streamLock) {
			dest = rtpDestination;
		}
		return dest;
	}

	public void setRTPDestination(RTPDestination rtpDestination) {
		synchronized (streamLock) {
			this.rtpDestination = rtpDestination;
		}
	}

	public String getSDPLang() {
		String lang = null;
		synchronized (streamLock) {
			lang = sdpLang;
		}
		return lang;
	}

	public void setSDPLang(String sdpLang) {
		synchronized (streamLock) {
			this.sdpLang = sdpLang;
		}
	}

	public boolean isRTPIgnoreProfileLevelId() {
		return rtpIgnoreProfileLevelId;
	}

	public void setRTPIgnoreProfileLevelId(boolean rtpIgnoreProfileLevelId) {
		this.rtpIgnoreProfileLevelId = rtpIgnoreProfileLevelId;
	}

	public int getUDPManagedDeliveryDelay() {
		return udpManagedDeliveryDelay;
	}

	public void setUDPManagedDeliveryDelay(int udpManagedDeliveryDelay) {
		this.udpManagedDeliveryDelay = udpManagedDeliveryDelay;
	}

	public int getUDPManagedDeliveryCount() {
		return udpManagedDeliveryCount;
	}

	public void setUDPManagedDeliveryCount(int udpManagedDeliveryCount) {
		this.udpManagedDeliveryCount = udpManagedDeliveryCount;
	}

	public boolean isForceMPEGTSOut() {
		return forceMPEGTSOut;
	}

	public void setForceMPEGTSOut(boolean forceMPEGTSOut) {
		this.forceMPEGTSOut = forceMPEGTSOut;
	}

	public boolean isBlockUDPOut() {
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut) {
		this.blockUDPOut = blockUDPOut;
	}

	public int getMPEGTSAudioBitrate() {
		return mpegtsAudioBitrate;
	}

	public void setMPEGTSAudioBitrate(int mpegtsAudioBitrate) {
		this.mpegtsAudioBitrate = mpegtsAudioBitrate;
	}

	public int getMPEGTSVideoBitrate() {
		return mpegtsVideoBitrate;
	}

	public void setMPEGTSVideoBitrate(int mpegtsVideoBitrate) {
		this.mpegtsVideoBitrate = mpegtsVideoBitrate;
	}

	public boolean isRTPIgnoreSPropParameterSets() {
		return rtpIgnoreSPropParameterSets;
	}

	public void setRTPIgnoreSPropParameterSets(boolean rtpIgnoreSPropParameterSets) {
		this.rtpIgnoreSPropParameterSets = rtpIgnoreSPropParameterSets;
	}

	public RTPStreamContext getRTPStreamContext() {
		RTPStreamContext streamContext = null;
		synchronized (streamLock) {
			streamContext = rtpStreamContext;
		}
		return streamContext;
	}

	public void setRTPStreamContext(RTPStreamContext rtpStreamContext) {
		synchronized (streamLock) {
			this.rtpStreamContext = rtpStreamContext;
		}
	}

	public boolean isRefuseIncomingUDPConnections() {
		return refuseIncomingUDPConnections;
	}

	public void setRefuseIncomingUDPConnections(boolean refuseIncomingUDPConnections) {
		this.refuseIncomingUDPConnections = refuseIncomingUDPConnections;
	}

	public boolean isRefuseOutgoingUDPConnections() {
		return refuseOutgoingUDPConnections;
	}

	public void setRefuseOutgoingUDPConnections(boolean refuseOutgoingUDPConnections) {
		this.refuseOutgoingUDPConnections = refuseOutgoingUDPConnections;
	}
}
