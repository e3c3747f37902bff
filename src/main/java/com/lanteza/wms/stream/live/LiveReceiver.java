/*
 * Assembles a publisher's audio, video and data chunks into whole AMFPackets and timestamps them.
 * It keeps the codec-config packets keyed by timecode and publishes batches of packets that player
 * streams read through playPackets. Each add*Data call appends bytes until the packet is complete,
 * then inspects its FLV-style header and records any config packet. It sets relative and absolute
 * timecodes, queues the packet in pendingPackets or in the sorter, passes it to the packetizer,
 * transcoder and DVR runners through newPacket, and calls checkFlush. checkFlush builds a new play
 * list once media time or wall-clock time has moved flushDelta past the last flush, and trims that
 * list to maxLiveLatency. The runners are built lazily, and while the stream has no name their
 * events are held in delayedHolders and later replayed in order.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * The lists and in-progress packets used on the publishing side are changed without locks. Values
 * that readers on other threads use go through AtomicReference and AtomicLong fields, through the
 * monitors of the two codec-config maps, or through flushLock.
 */
public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver
{
	/**
	 * The default number passed to LiveReceiverPacketSorter.getPackets on each flush. init may
	 * replace it from the stream properties.
	 */
	public static final int DEFAULT_SORTBUFFERSIZE = 250;
	public static final boolean DEFAULT_SORTPACKETS = false;

	/**
	 * Records one runner event that arrived before the stream had a name, so flushDelayedHolders
	 * can replay it later. type picks the action: 1 is metadata, 2 is a packet, 3 is a timecode
	 * reset, 4 is close and 5 is shutdown. timecode and flag are read only for type 1.
	 */
	private class PacketizerDelayHolder
	{
		private int type = -1;
		private AMFPacket packet = null;
		private long timecode = -1;
		private boolean flag = false;

		private PacketizerDelayHolder(int type)
		{
			this.type = type;
		}

		private PacketizerDelayHolder(int type, AMFPacket packet)
		{
			this.type = type;
			this.packet = packet;
		}

		private PacketizerDelayHolder(int type, AMFPacket packet, long timecode, boolean flag)
		{
			this.type = type;
			this.packet = packet;
			this.timecode = timecode;
			this.flag = flag;
		}
	}

	/**
	 * The stream that owns this receiver, set by init. Every other method assumes init has already
	 * run.
	 */
	private IMediaStream mediaStream = null;
	/**
	 * Completed packets that have not yet been flushed, used when the sorter is off. Each packet's
	 * seq is taken from packetCount when it is added.
	 */
	private List pendingPackets = new ArrayList();
	/**
	 * The newest keyframe queued since the last flush. sendPackets moves it into lastKeyFrameRef
	 * and clears it.
	 */
	private AMFPacket latestKeyFrame = null;
	/**
	 * The video packet being assembled, or null between packets. The same holds for audioPacket
	 * and dataPacket. Each is set back to null once a complete packet has been processed.
	 */
	private AMFPacket videoPacket = null;
	private AMFPacket audioPacket = null;
	private AMFPacket dataPacket = null;
	/**
	 * Counts completed audio, video and delivered data packets together. It supplies the seq
	 * numbers and the 10-packet window for maxTimecodeSeq.
	 */
	private long packetCount = 0;
	/**
	 * Seq numbers handed to packets as they come out of the sorter. They are separate from
	 * packetCount, because the sorter may release packets in a different order.
	 */
	private long sorterSeq = 0;
	/**
	 * How far, in milliseconds, the oldest kept packet may lag the newest one in trim.
	 */
	private int maxLiveLatency = 8000;
	/**
	 * Together with maxLiveLatency this caps the queue length in trim's second pass: 200 * 8000 /
	 * 1000 = 1600 packets. A value of 0 or less turns the cap off.
	 */
	private int maxPacketsPerSecond = 200;
	/**
	 * Passed as the source id to each new AMFPacket.
	 */
	private int src = 0;
	/**
	 * Milliseconds added to every incoming audio or video timecode before any other use. Data
	 * timecodes are never offset.
	 */
	private int audioTimecodeOffset = 0;
	private int videoTimecodeOffset = 0;

	/**
	 * Absolute timecodes of the last accepted packet of each type. A value of -1 means none yet,
	 * which gives the next packet a relative timecode of 0.
	 */
	private long lastReceivedAudioTC = -1;
	private long lastReceivedVideoTC = -1;
	private long lastReceivedDataTC = -1;

	/**
	 * Copied from the lastFlush values each time getPlayPackets is called, so they show what a
	 * reader last picked up.
	 */
	private long lastSentAudioTC = -1;
	private long lastSentVideoTC = -1;
	private long lastSentDataTC = -1;

	/**
	 * Snapshots of the lastReceived values taken in sendPackets at each flush.
	 */
	private long lastFlushAudioTC = -1;
	private long lastFlushVideoTC = -1;
	private long lastFlushDataTC = -1;
	private ThreadPool threadPool = null;
	/**
	 * When true, every flush schedules ThreadedNotify to wake the players on the thread pool.
	 */
	private boolean useThreadedNotify = false;
	private boolean useSorter = false;
	private int sorterBufferSize = DEFAULT_SORTBUFFERSIZE;
	private LiveReceiverPacketSorter packetSorter = null;
	/**
	 * Threshold in milliseconds used by checkFlush for both media time and wall-clock time.
	 */
	private int flushDelta = 50;
	/**
	 * The highest timecode checkFlush has seen from audio or video. Forced flushes do not update
	 * it.
	 */
	private long lastTimecode = -1;
	private long lastFlushTimecode = -1;
	/**
	 * The wall-clock time of the latest non-forced checkFlush call, and of the latest flush.
	 */
	private long lastWallClock = -1;
	private long lastFlushWallClock = -1;
	private boolean debugEnabled = false;
	/**
	 * The first flush records lastTimecode and the wall clock here. Later flushes measure
	 * timecodeOffset against them.
	 */
	private long baseTimecode = -1;
	private long firstFlushTimecode = -1;
	private long lastFlushTime = -1;
	private long lastNotifyTime = -1;
	private boolean timecodeDebugEnabled = false;
	/**
	 * Wall-clock time elapsed since the first flush minus media time elapsed since then,
	 * recomputed at each flush.
	 */
	private long timecodeOffset = 0;
	/**
	 * Counts consecutive flushes in which trim's first pass removed nothing. At 3, the harder
	 * second pass runs.
	 */
	private int trimCount = 0;
	private boolean trimmed = false;
	/**
	 * The largest recent timecode and the packetCount when it was set. Both are atomics, so
	 * getMaxTimecode can read them from other threads.
	 */
	private AtomicLong maxTimecode = new AtomicLong(-1L);
	private AtomicLong maxTimecodeSeq = new AtomicLong(-1L);
	/**
	 * The list that readers get. sendPackets builds a new list and swaps it in, rather than
	 * changing the one readers already hold.
	 */
	private AtomicReference<List> playPackets = new AtomicReference<List>(new ArrayList());
	private AtomicReference<List> spareList = new AtomicReference<List>(new ArrayList());
	/**
	 * The newest keyframe published by a flush, as returned by getLastKeyFrame.
	 */
	private AtomicReference<AMFPacket> lastKeyFrameRef = new AtomicReference<AMFPacket>(null);
	/**
	 * The last merged onMetaData packet, given to new players by onStreamStart.
	 */
	private AtomicReference<AMFPacket> metadataPacket = new AtomicReference<AMFPacket>(null);
	
	/**
	 * Enhanced-header state. A sequence-start marker sets suppressVideoTimecode, which keeps
	 * packets from being timestamped or queued until a coded-frames marker arrives.
	 */
	private boolean suppressVideoTimecode = false;
	private boolean videoTimecodeResumed = false;
	
	/**
	 * Audio config packets keyed by absolute timecode. A null value marks that no config applies
	 * from that time on. Access is synchronized on the map itself.
	 */
	private SortedMap<Long, AMFPacket> audioCodecConfigs = new TreeMap<Long, AMFPacket>();
	/**
	 * Mirrors the map size, so trim can test it without taking the lock.
	 */
	private int audioCodecConfigCount = 0;
	/**
	 * True until the first codec-info notification for that media type. After that, codecs without
	 * config packets are not reported again.
	 */
	private boolean audioCodecInfoPending = true;
	private boolean videoCodecInfoPending = true;
	/**
	 * The most recent audio config, or null after a codec without config has been seen.
	 */
	private AtomicReference<AMFPacket> lastAudioCodecConfig = new AtomicReference<AMFPacket>(null);
	private SortedMap<Long, AMFPacket> videoCodecConfigs = new TreeMap<Long, AMFPacket>();
	private int videoCodecConfigCount = 0;
	private AtomicReference<AMFPacket> lastVideoCodecConfig = new AtomicReference<AMFPacket>(null);

	/**
	 * These stay null when no runner of that kind is configured or accepted. Every caller checks
	 * for null.
	 */
	private LiveStreamPacketizerRunner packetizerRunner = null;
	private LiveStreamTranscoderRunner transcoderRunner = null;
	private LiveStreamDvrRunner dvrRunner = null;
	/**
	 * One-shot guards for initPacketizers, so each runner list is built at most once.
	 */
	private boolean packetizersNotInitialized = true;
	private boolean dvrNotInitialized = true;
	private boolean transcodersNotInitialized = true;
	/**
	 * Events waiting for the stream name. They are cleared after replay.
	 */
	private List<PacketizerDelayHolder> delayedHolders = new ArrayList<PacketizerDelayHolder>();
	/**
	 * Set to false for good once the name is present or the backlog grows past 100. After that,
	 * events go straight to the runners.
	 */
	private boolean delayPackets = true;
	/**
	 * The last codec id seen for each type, or -1. They are read under the monitor of the matching
	 * config map.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private boolean logKeyFrameTimecode = false;
	private ThreadedNotify threadedNotify = null;
	private boolean fixFrameType = false;
	private boolean fixNalStartcodes = false;
	/**
	 * The mode passed to H264Utils.fixH264VideoNALLenStartcodeMix when fixNalStartcodes is on.
	 */
	private int nalFixMode = 3;
	private boolean injectVideoConfig = false;
	/**
	 * Filled by the first add*Data call. Once it is non-null and not valid, all later data is
	 * dropped.
	 */
	private LicenseHolder licenseHolder = null;
	/**
	 * Guarded by licenseLock, so only the first of the three add*Data calls to arrive performs the
	 * license step.
	 */
	private boolean firstLicenseCheck = true;
	private Object licenseLock = new Object();
	/**
	 * Serializes checkFlush and the sendPackets call it makes.
	 */
	private Object flushLock = new Object();
	/**
	 * Non-null only when timecode debugging is on. timecodeDebugName, if set, limits the logging
	 * to one stream name.
	 */
	private PacketTimecodeDebug timecodeDebug = null;
	private String timecodeDebugName = null;
	private boolean keepMetadataName = false;
	private boolean replaceMetadataPayload = false;
	private boolean logDataPackets = false;

	/**
	 * Extra data waiting for the next packet of that type. The create*Packet methods attach it to
	 * the new packet and then drop the map.
	 */
	private Map<String, IAMFPacketExtraData> audioExtraData = null;
	private Map<String, IAMFPacketExtraData> videoExtraData = null;
	private Map<String, IAMFPacketExtraData> dataExtraData = null;

	/**
	 * Points at one length-prefixed NAL unit inside some byte array. length includes the prefix,
	 * so the units can be copied back to back when a video packet is rebuilt.
	 */
	private static class TmpNalPtr
	{
		byte[] data = null;
		int offset = 0;
		int length = 0;

		public TmpNalPtr(byte[] data, int offset, int length)
		{
			this.data = data;
			this.offset = offset;
			this.length = length;
		}
	}

	/**
	 * For each type, the first 30 packets only refresh the reference wall time and timecode. Later
	 * packets log how far the wall clock has drifted from the time their timecode predicts.
	 */
	private class PacketTimecodeDebug
	{
		long videoWallTime = -1;
		long videoTimecode = -1;
		int videoCount = 0;

		long audioWallTime = -1;
		long audioTimecode = -1;
		int audioCount = 0;

		long dataWallTime = -1;
		long dataTimecode = -1;
		int dataCount = 0;

		long lastTimecode = -1;
	}

	/**
	 * Drains notifyQueue on a pool thread. For each entry it calls doIdle on every client playing
	 * this stream name and on each RTP session in play mode for it. processingCompleted is true
	 * when no run is scheduled, and both it and the queue are guarded by the queue's monitor.
	 */
	class ThreadedNotify implements Runnable
	{
		private IMediaStream mediaStream = null;
		private IApplicationInstance appInstance = null;
		public List notifyQueue = new ArrayList();
		public boolean processingCompleted = true;

		ThreadedNotify(IMediaStream mediaStream)
		{
			this.mediaStream = mediaStream;
			appInstance = this.mediaStream.getStreams().getAppInstance();
		}

		@SuppressWarnings("unchecked")
		public void run()
		{
			// Each pass removes one entry, which carries no data and only counts as a wake-up.
			// Setting processingCompleted and leaving happen inside the lock, so an entry added at
			// the same moment either is seen by this loop or makes queueThreadedNotify schedule a
			// new run.
			while (true)
			{
				synchronized (notifyQueue)
				{
					if (notifyQueue.size() == 0)
					{
						processingCompleted = true;
						break;
					}

					notifyQueue.remove(0);
				}

				// Play streams are found by this stream's name at every pass, so players that
				// joined since the last pass are included.
				List playStreams = appInstance.getPlayStreamsByName(mediaStream.getName());

				if (playStreams != null)
				{
					for (IMediaStream stream : (List<IMediaStream>) playStreams)
					{
						Client client = (Client) stream.getClient();
						client.doIdle();
					}
				}

				// Only sessions whose RTSP stream is in play mode and bound to exactly this name
				// are woken. A session with a null stream name is skipped.
				List rtpSessions = appInstance.getRTPSessions();

				if (rtpSessions.size() > 0)
				{
					String streamName = mediaStream.getName();

					for (RTPSession session : (List<RTPSession>) rtpSessions)
					{
						RTPStream rtpStream = session.getRTSPStream();

						if (rtpStream != null && rtpStream.isModePlay())
						{
							String sessionStreamName = rtpStream.getStreamName();

							if (sessionStreamName == null || !sessionStreamName.equals(streamName))
								continue;

							session.doIdle();
						}
					}
				}
			}
		}
	}

	/**
	 * Builds transcoder runners from the stream's transcoder list property. Each name must be
	 * non-blank, pass the application's transcoder control, have a vhost definition, and be
	 * created by the factory while transcoding is available. A transcoder with a license holder
	 * then goes through license counting, and is shut down and reported destroyed when it is not
	 * accepted. The runner is created only when count is above zero, which also means vhost was
	 * assigned.
	 */
	private final void initTranscoderRunner()
	{
		IVHost vhost = null;
		int count = 0;
		Map transcoders = new HashMap();

		String liveStreamTranscoderListDef = mediaStream.getLiveStreamTranscoderList();

		if (liveStreamTranscoderListDef != null && liveStreamTranscoderListDef.length() > 0)
		{
			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();

			if (appInstance != null)
			{
				appInstance.getStreams();
				mediaStream.getName();

				vhost = appInstance.getVHost();
				LiveStreamTranscoderList liveStreamTranscoderList = vhost.getLiveStreamTranscoderList();

				liveStreamTranscoderListDef = liveStreamTranscoderListDef.replace("", "");
				liveStreamTranscoderListDef = liveStreamTranscoderListDef.replace("", "");
				String[] transcoderNames = liveStreamTranscoderListDef.split(Base64.lastIndexOf(57 * 49, ""));

				// Names are trimmed, and empty entries such as those made by doubled separators
				// are skipped.
				for (int i = 0; i < transcoderNames.length; i++)
				{
					String transcoderName = transcoderNames[i].trim();
					if (transcoderName.length() <= 0)
						continue;

					if (!appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(transcoderName, mediaStream))
						continue;
					
					LiveStreamTranscoderItem liveStreamTranscoderDef = liveStreamTranscoderList.getLiveStreamTranscoderDef(transcoderName);
					if (liveStreamTranscoderDef == null)
						continue;

					// Checked for each name before the factory is called. When it is false, no
					// transcoder is created for any name.
					boolean bTranscoderAvailable = LiveStreamTranscoder.isTranscoderAvailable();

					if (bTranscoderAvailable)
					{
						ILiveStreamTranscoder liveTranscoder = LiveStreamTranscoderFactory.createInstance(mediaStream, liveStreamTranscoderDef, 1);

						if (liveTranscoder != null)
						{
							LicenseHolder lh = liveTranscoder.getLicenseHolder();
							
							if (lh != null)
							{
								boolean accepted = false;
								
								// license validation of the transcoder
								if (liveTranscoder.isTemplateLoaded())
								{
									// The license step runs only when the transcoder reports a
									// loaded template. tid selects the LicenseCounter from both
									// the server and the application. The counter works on copies
									// of ModuleConnect.lc, one XORed with bytes of a value from
									// MediaStreamBase.sinfo. Any exception in this block is
									// swallowed and leaves accepted false.
									try
									{
										int tid = 1;
										BigInteger ceas = (BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf(34 + 121, ""));
										BigInteger ceas2 = (BigInteger) MediaStreamBase.sinfo.get(JSON.regionMatches("", -5 - 12));
										
										byte[] ba = ceas.toByteArray();
										byte[] ba2 = ceas2.toByteArray();
										byte[] ba3 = new byte[ModuleConnect.lc.length];
										byte[] ba4 = new byte[ModuleConnect.lc.length];
										
										System.arraycopy(ModuleConnect.lc, 0, ba3, 0, ModuleConnect.lc.length);
										System.arraycopy(ModuleConnect.lc, 0, ba4, 0, ModuleConnect.lc.length);
										
										for (int xx = 0; xx < ba4.length; xx++)
										{
											ba4[xx] = (byte)(ba4[xx] ^ ba[(xx + 11) % ba.length]);
										}
										
										boolean validConnection = false;
										LicenseCounter counter = Server.getInstance().getLicenseCounter(tid);
										LicenseCounter counter2 = ((ApplicationInstance) appInstance).getLicenseCounter(tid);
										
										// The server-wide counter's monitor is held while the
										// application counter validates and then accepts or
										// rejects, so checks from different applications do not
										// interleave.
										synchronized (counter)
										{
											validConnection = counter2.validateNewConnection(lh, ba3);
											
											if (validConnection)
											{
												counter2.acceptConnection(lh, ba4);
												accepted = true;
											}
											else
												counter2.rejectConnection(lh, 0, ba4);
										}
										
										// The byte arrays given to the counter are checked one
										// byte at a time against values recomputed from the same
										// inputs. A mismatch logs the bytes and ends the JVM with
										// System.exit(1).
										if (ba3 != null)
										{
											byte[] ba5 = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, ba5, 0, ModuleConnect.lc.length);
											
											for (int xx = 0; xx < ModuleConnect.lc.length; xx++)
											{
												ba5[xx] = (byte)(ba5[xx] ^ ba2[(xx + 3) % ba2.length]);
												ba5[xx] = (byte)(ba5[xx] ^ ba[(xx + 8) % ba.length]);
												ba5[xx] = (byte)(ba5[xx] ^ ba2[(xx + 2) % ba2.length]);
												ba5[xx] = (byte)(ba5[xx] ^ ba[(xx + 1) % ba.length]);
												
												if (ba5[xx] != ba3[xx])
												{
													WMSLoggerFactory.getLogger(LiveReceiver.class).error(JSON.regionMatches("", -58 - 22) + ba3[xx] + "" + ba5[xx]);
													System.exit(1);
												}
											}
										}
										
										if (ba4 != null)
										{
											byte[] ba5 = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, ba5, 0, ModuleConnect.lc.length);
											
											for (int xx = 0; xx < ModuleConnect.lc.length; xx++)
											{
												byte origByte = ba5[xx];
												byte xorByte1 = ba5[xx] = (byte)(ba5[xx] ^ ba[(xx + 11) % ba.length]);
												byte xorByte2 = ba5[xx] = (byte)(ba5[xx] ^ ba2[(xx + 8) % ba2.length]);
												
												if (ba4[xx] != ba5[xx])
												{
													WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 23 + 47) + xx + JSON.regionMatches("", 7 + 32) + ba4[xx] + Base64.lastIndexOf(26 - 46, "") + ba5[xx] + JSON.regionMatches("", -7 - -29) + origByte + "" + xorByte1 + "" + xorByte2 + "" + Base64.lastIndexOf(982 / 248, "") + ba.length + "" + ba2.length + Base64.lastIndexOf(-46 - 30, "") + ba4.length + "" + ModuleConnect.lc.length + "" + ba5.length + "");
													System.exit(1);
												}
											}
										}
										
										// A rejected connection only logs a warning with the
										// application context and stream name. The shutdown
										// happens below, through accepted.
										if (!validConnection)
											WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(Base64.lastIndexOf(35 * 63, ""), appInstance.getContextStr() + "" + mediaStream.getName()));
									}
									catch (Exception e)
									{
									}
								}
								
								// accepted is set only on the validated path, so a transcoder
								// without a loaded template also reaches this shutdown.
								if (!accepted)
								{
									try
									{
										liveTranscoder.shutdown(mediaStream);
										mediaStream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(liveTranscoder, mediaStream);
									}
									catch (Exception e)
									{
									}
								}
								
								// Derives a byte array from ModuleConnect.lc and a sinfo value,
								// passes it to Server.registerLiveStreamTranscoder, and checks it
								// afterwards the same way as above. Exceptions here are swallowed
								// too.
								try
								{
									BigInteger ceas = (BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf(361 / 54, ""));
									BigInteger ceas2 = (BigInteger) MediaStreamBase.sinfo.get(JSON.regionMatches("", 41 * 7));
									
									byte[] ba = ceas.toByteArray();
									byte[] ba2 = ceas2.toByteArray();
									byte[] ba3 = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, ba3, 0, ModuleConnect.lc.length);
									
									for (int xx = 0; xx < ba3.length; xx++)
									{
										ba3[xx] = (byte)(ba3[xx] ^ ba[(xx + 11) % ba.length]);
									}
									
									Server.getInstance().registerLiveStreamTranscoder(liveTranscoder, ba3);
									
									if (ba3 != null)
									{
										byte[] ba5 = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, ba5, 0, ModuleConnect.lc.length);
										
										for (int xx = 0; xx < ModuleConnect.lc.length; xx++)
										{
											ba5[xx] = (byte)(ba5[xx] ^ ba[(xx + 11) % ba.length]);
											ba5[xx] = (byte)(ba5[xx] ^ ba2[(xx + 13) % ba2.length]);
											
											if (ba5[xx] != ba3[xx])
											{
												WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.lastIndexOf(20 - 3, "") + ba3[xx] + "" + ba5[xx]);
												System.exit(1);
											}
										}
									}
								}
								catch (Exception e)
								{
								}
								
								// The stream keeps the transcoder by name, and the runner gets the
								// same name-to-transcoder map once the loop ends.
								mediaStream.putLiveStreamTranscoder(transcoderName, liveTranscoder);
								transcoders.put(transcoderName, liveTranscoder);
								count += 1;
							}
						}
					}
				}
			}
		}

		if (count > 0)
		{
			transcoderRunner = new LiveStreamTranscoderRunner(mediaStream, vhost.getHandlerThreadPool());
			transcoderRunner.setLiveStreamTranscoders(transcoders);
		}
	}

	/**
	 * Builds the packetizer runner from the stream's packetizer list property. A name is kept when
	 * it is non-blank, passes the application's packetizer control and has a vhost definition.
	 * Definitions that are repeaters, or whose properties set a certain boolean, are left out. The
	 * map holds names mapped to null, so the runner receives only the names.
	 */
	private final void initPacketizerRunner()
	{
		IVHost vhost = null;
		int count = 0;
		Map packetizers = new HashMap();

		String liveStreamPacketizerListDef = mediaStream.getLiveStreamPacketizerList();

		if (liveStreamPacketizerListDef != null && liveStreamPacketizerListDef.length() > 0)
		{
			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();

			if (appInstance != null)
			{
				appInstance.getStreams();
				mediaStream.getName();

				vhost = appInstance.getVHost();
				LiveStreamPacketizerList liveStreamPacketizerList = vhost.getLiveStreamPacketizerList();

				liveStreamPacketizerListDef = liveStreamPacketizerListDef.replace("", "");
				liveStreamPacketizerListDef = liveStreamPacketizerListDef.replace("", "");
				// The list is split on a separator string and each part is trimmed. An empty or
				// missing property leaves count at 0, and no runner is made.
				String[] packetizerNames = liveStreamPacketizerListDef.split(JSON.regionMatches("", 95 - 16));

				for (int i = 0; i < packetizerNames.length; i++)
				{
					String packetizerName = packetizerNames[i].trim();
					
					if (packetizerName.length() <= 0)
						continue;

					if (!appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(packetizerName, mediaStream))
						continue;
					
					LiveStreamPacketizerItem liveStreamPacketizerDef = liveStreamPacketizerList.getLiveStreamPacketizerDef(packetizerName);
					
					if (liveStreamPacketizerDef == null)
						continue;
					
					if (liveStreamPacketizerDef.isRepeater() || liveStreamPacketizerDef.getProperties().getPropertyBoolean(JSON.regionMatches("", 475 / 121), false))
					{
						continue;
					}

					packetizers.put(packetizerName, null);
					count += 1;
				}
			}
		}

		// count above zero is reached only inside the branch that assigns vhost, so
		// getHandlerThreadPool is never called on null here.
		if (count > 0)
		{
			packetizerRunner = new LiveStreamPacketizerRunner(mediaStream, vhost.getHandlerThreadPool());
			packetizerRunner.setLiveStreamPacketizers(packetizers);
		}
	}

	/**
	 * Builds the DVR runner. It returns at once when a class looked up by name cannot be loaded,
	 * when the DVR list property is empty, or when there is no application instance. Each name
	 * must pass the DVR control, have a vhost definition, and yield a recorder that has a license
	 * holder. The recorder then goes through the same license counting as transcoders. A failed
	 * validation only logs, and the recorder is still stored on the stream and in the runner's
	 * map.
	 */
	private final void initDvrRunner()
	{
		try
		{
			Class.forName(JSON.regionMatches("", 285 / 53));
		}
		catch (ClassNotFoundException e)
		{
			// DVR support not installed
			return;
		}

		IVHost vhost = null;
		int count = 0;
		Map dvrs = new HashMap();

		String dvrRecorderListDef = mediaStream.getDvrRecorderList();
		if (dvrRecorderListDef == null || dvrRecorderListDef.length() <= 0)
			return;

		IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
		if (appInstance == null)
			return;

		vhost = appInstance.getVHost();
		DvrRecorderList dvrRecorderList = vhost.getDvrRecorderList();

		dvrRecorderListDef = dvrRecorderListDef.replace("", "");
		dvrRecorderListDef = dvrRecorderListDef.replace("", "");
		// Split and trim match the packetizer and transcoder lists, and blank names are skipped.
		String[] dvrNames = dvrRecorderListDef.split(JSON.regionMatches("", 60 + 114));

		for (int i = 0; i < dvrNames.length; i++)
		{
			String dvrName = dvrNames[i].trim();
			if (dvrName.length() <= 0)
				continue;

			if (!appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(dvrName, mediaStream))
				continue;

			if (dvrRecorderList.getDvrRecorderDef(dvrName) == null)
				continue;

			// The final true argument is passed through to the streams' getDvrRecorder lookup for
			// this stream name and DVR name.
			ILiveStreamDvrRecorder recorder = mediaStream.getStreams().getDvrRecorder(mediaStream.getName(), dvrName, true);
			if (recorder == null)
				continue;

			LicenseHolder lh = recorder.getLicenseHolder();
			if (lh == null)
				continue;

			// license validation of the recorder
			int tid = 152 - 149;
			BigInteger ceas = (BigInteger) MediaStreamBase.sinfo.get(JSON.regionMatches("", 681 / 186));
			BigInteger ceas2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.lastIndexOf(40 - 4, ""));
			
			byte[] ba = ceas.toByteArray();
			byte[] ba2 = ceas2.toByteArray();
			byte[] ba3 = new byte[ModuleConnect.lc.length];
			byte[] ba4 = new byte[ModuleConnect.lc.length];
			
			System.arraycopy(ModuleConnect.lc, 0, ba3, 0, ModuleConnect.lc.length);
			System.arraycopy(ModuleConnect.lc, 0, ba4, 0, ModuleConnect.lc.length);
			
			for (int xx = 0; xx < ba4.length; xx++)
			{
				ba4[xx] = (byte)(ba4[xx] ^ ba[(xx + 11) % ba.length]);
			}
			
			boolean validConnection = false;
			LicenseCounter counter = Server.getInstance().getLicenseCounter(tid);
			LicenseCounter counter2 = ((ApplicationInstance) appInstance).getLicenseCounter(tid);
			
			// Unlike the transcoder path, this block has no try, so an exception from the counters
			// or from the sinfo lookups reaches the caller of initDvrRunner.
			synchronized (counter)
			{
				validConnection = counter2.validateNewConnection(lh, ba3);
				
				if (validConnection)
				{
					counter2.acceptConnection(lh, ba4);
				}
				else
					counter2.rejectConnection(lh, 0, ba4);
			}
			
			// The arrays given to the counter are checked against values recomputed from
			// ModuleConnect.lc and the sinfo values, and the process exits with status 1 on the
			// first byte that differs.
			if (ba3 != null)
			{
				byte[] ba5 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, ba5, 0, ModuleConnect.lc.length);
				
				for (int xx = 0; xx < ModuleConnect.lc.length; xx++)
				{
					ba5[xx] = (byte)(ba5[xx] ^ ba2[(xx + 3) % ba2.length]);
					ba5[xx] = (byte)(ba5[xx] ^ ba[(xx + 8) % ba.length]);
					ba5[xx] = (byte)(ba5[xx] ^ ba2[(xx + 2) % ba2.length]);
					ba5[xx] = (byte)(ba5[xx] ^ ba[(xx + 1) % ba.length]);
					
					if (ba5[xx] != ba3[xx])
					{
						WMSLoggerFactory.getLogger(LiveReceiver.class).error(JSON.regionMatches("", 918 / 169) + ba3[xx] + "" + ba5[xx]);
						System.exit(1);
					}
				}
			}
			
			if (ba4 != null)
			{
				byte[] ba5 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, ba5, 0, ModuleConnect.lc.length);
				
				for (int xx = 0; xx < ModuleConnect.lc.length; xx++)
				{
					byte origByte = ba5[xx];
					byte xorByte1 = ba5[xx] = (byte)(ba5[xx] ^ ba[(xx + 11) % ba.length]);
					byte xorByte2 = ba5[xx] = (byte)(ba5[xx] ^ ba2[(xx + 8) % ba2.length]);
					
					if (ba4[xx] != ba5[xx])
					{
						WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 673 / 138) + xx + Base64.lastIndexOf(383 / 123, "") + ba4[xx] + Base64.lastIndexOf(55 * 3, "") + ba5[xx] + JSON.regionMatches("", 112 + 88) + origByte + "" + xorByte1 + "" + xorByte2 + "" + Base64.lastIndexOf(45 * 11, "") + ba.length + "" + ba2.length + JSON.regionMatches("", 13 * 53) + ba4.length + "" + ModuleConnect.lc.length + "" + ba5.length + "");
						System.exit(1);
					}
				}
			}
			
			if (!validConnection)
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(Base64.lastIndexOf(94 - 30, ""), appInstance.getContextStr() + "" + mediaStream.getName()));

			mediaStream.putDvrRecorder(dvrName, recorder);
			dvrs.put(dvrName, recorder);

			count += 1;
		}

		// Only recorders that got this far are in dvrs, and without any of them no runner is
		// created.
		if (count > 0)
		{
			dvrRunner = new LiveStreamDvrRunner(mediaStream, vhost.getHandlerThreadPool());
			dvrRunner.setLiveStreamDvrs(dvrs);
		}
	}

	/**
	 * Adds one wake-up entry and submits ThreadedNotify to the pool only if no run is pending.
	 * Many flushes in a row therefore share one running task, which keeps looping until the queue
	 * is empty. With debug logging on, it also logs the play list size and the milliseconds since
	 * the previous notify.
	 */
	@SuppressWarnings("unchecked")
	private final void queueThreadedNotify()
	{
		boolean bQueueThreadPool = false;

		synchronized (threadedNotify.notifyQueue)
		{
			threadedNotify.notifyQueue.add(null);
			if (threadedNotify.processingCompleted)
			{
				threadedNotify.processingCompleted = false;
				bQueueThreadPool = true;
			}
		}

		if (bQueueThreadPool)
		{
			threadPool.execute(threadedNotify);
		}

		if (debugEnabled)
		{
			long wallClock = System.currentTimeMillis();

			long wait = 0;
			if (lastNotifyTime != -1)
			{
				wait = wallClock - lastNotifyTime;
			}
			lastNotifyTime = wallClock;
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(270 / 88, "") + mediaStream.getContextStr() + JSON.regionMatches("", 699 / 150) + playPackets.get().size() + Base64.lastIndexOf(572 / 82, "") + wait);
		}
	}

	/**
	 * Must run before any other call, because it binds the stream, the notify task and the thread
	 * pool. It then reads each option from the stream properties, using the field's current value
	 * as the default. Timecode debugging is created when a dedicated property is set, or when
	 * debug logging and timecodeDebugEnabled are both on. The sorter is created only when
	 * useSorter is read as true.
	 */
	public void init(IMediaStream stream)
	{
		mediaStream = stream;
		threadedNotify = new ThreadedNotify(mediaStream);
		threadPool = mediaStream.getStreams().getVHost().getThreadPool();
		debugEnabled = (WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled());

		WMSProperties mediaStreamProperties = mediaStream.getProperties();

		if (mediaStreamProperties != null)
		{
			useThreadedNotify = mediaStreamProperties.getPropertyBoolean(JSON.regionMatches("", 18 + 24), useThreadedNotify);
			flushDelta = mediaStreamProperties.getPropertyInt(JSON.regionMatches("", 35 * 37), flushDelta);
			timecodeDebugEnabled = mediaStreamProperties.getPropertyBoolean(Base64.lastIndexOf(31 * 61, ""), timecodeDebugEnabled);
			useSorter = mediaStreamProperties.getPropertyBoolean(JSON.regionMatches("", -25 - -22), useSorter);
			sorterBufferSize = mediaStreamProperties.getPropertyInt(JSON.regionMatches("", 71 + 126), sorterBufferSize);
			audioTimecodeOffset = mediaStreamProperties.getPropertyInt(JSON.regionMatches("", 15 - -61), audioTimecodeOffset);
			videoTimecodeOffset = mediaStreamProperties.getPropertyInt(JSON.regionMatches("", 15 * 45), videoTimecodeOffset);
			logKeyFrameTimecode = mediaStreamProperties.getPropertyBoolean(Base64.lastIndexOf(49 * 29, ""), logKeyFrameTimecode);
			fixFrameType = mediaStreamProperties.getPropertyBoolean(JSON.regionMatches("", 47 - 2), fixFrameType);
			fixNalStartcodes = mediaStreamProperties.getPropertyBoolean(JSON.regionMatches("", 15 + 3), fixNalStartcodes);
			nalFixMode = mediaStreamProperties.getPropertyInt(Base64.lastIndexOf(700 / 111, ""), nalFixMode);
			injectVideoConfig = mediaStreamProperties.getPropertyBoolean(Base64.lastIndexOf(27 * 55, ""), injectVideoConfig);
			keepMetadataName = mediaStreamProperties.getPropertyBoolean(Base64.lastIndexOf(1001 / 207, ""), keepMetadataName);
			replaceMetadataPayload = mediaStreamProperties.getPropertyBoolean(Base64.lastIndexOf(992 / 151, ""), replaceMetadataPayload);
			logDataPackets = mediaStreamProperties.getPropertyBoolean(JSON.regionMatches("", 690 / 188), logDataPackets);

			if (mediaStreamProperties.getPropertyBoolean(Base64.lastIndexOf(48 + 115, ""), false) || (debugEnabled && timecodeDebugEnabled))
			{
				timecodeDebug = new PacketTimecodeDebug();
				timecodeDebugName = mediaStreamProperties.getPropertyStr(Base64.lastIndexOf(2 - -34, ""), null);
			}

			// Non-zero offsets are logged at info level with the stream source, because they shift
			// every later timecode.
			if (audioTimecodeOffset != 0)
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(JSON.regionMatches("", 54 - 51) + mediaStream.getSrc() + JSON.regionMatches("", 45 * 47) + audioTimecodeOffset);
			}

			if (videoTimecodeOffset != 0)
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(JSON.regionMatches("", 13 - -15) + mediaStream.getSrc() + JSON.regionMatches("", 114 - 77) + videoTimecodeOffset);
			}
			
			if (useSorter)
			{
				packetSorter = new LiveReceiverPacketSorter();
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.lastIndexOf(33 - -47, "") + mediaStream.getSrc() + Base64.lastIndexOf(14 + 41, "") + sorterBufferSize);
			}
		}

		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(JSON.regionMatches("", 13 - -26) + mediaStream.getContextStr() + JSON.regionMatches("", 59 * 17) + useThreadedNotify);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(JSON.regionMatches("", 4 - 1) + mediaStream.getContextStr() + JSON.regionMatches("", 3 * 27) + flushDelta);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.lastIndexOf(31 * 37, "") + mediaStream.getContextStr() + Base64.lastIndexOf(-33 - -9, "") + timecodeDebugEnabled);
		}
	}

	/**
	 * Called before every direct delivery to the runners. Each runner kind is built at most once,
	 * in this order: packetizers, DVR, transcoders. A kind that found nothing stays null for the
	 * rest of the receiver's life.
	 */
	protected void initPacketizers()
	{
		if (packetizersNotInitialized)
		{
			initPacketizerRunner();
			packetizersNotInitialized = false;
		}

		if (dvrNotInitialized)
		{
			initDvrRunner();
			dvrNotInitialized = false;
		}
		
		if (transcodersNotInitialized)
		{
			initTranscoderRunner();
			transcodersNotInitialized = false;
		}
	}

	private final void addDelayedHolder(PacketizerDelayHolder holder)
	{
		delayedHolders.add(holder);
	}

	/**
	 * Replays the held events in arrival order against whichever runners exist now. An exception
	 * from one event is logged with its type and does not stop the rest. The list is then cleared,
	 * so nothing is replayed twice.
	 */
	private final void flushDelayedHolders()
	{
		if (delayedHolders.size() > 0)
		{
			for (PacketizerDelayHolder holder : delayedHolders)
			{
				try
				{
					switch (holder.type)
					{
						// Held metadata goes only to the transcoder runner, the same as in direct
						// delivery.
						case 1:
							if (transcoderRunner != null)
							{
								transcoderRunner.handleOnMetadata(holder.packet, holder.timecode, holder.flag);
							}
							break;
						case 2:
							if (packetizerRunner != null)
							{
								packetizerRunner.handlePacket(holder.packet);
							}

							if (transcoderRunner != null)
							{
								transcoderRunner.handlePacket(holder.packet);
							}

							if (dvrRunner != null)
							{
								dvrRunner.handlePacket(holder.packet);
							}
							break;
						case 3:
							if (packetizerRunner != null)
							{
								packetizerRunner.resetTimecodes();
							}

							if (transcoderRunner != null)
							{
								transcoderRunner.resetTimecodes();
							}

							if (dvrRunner != null)
							{
								dvrRunner.resetTimecodes();
							}
							break;
						case 4:
							if (transcoderRunner != null)
							{
								transcoderRunner.close();
							}
							break;
						case 5:
							if (transcoderRunner != null)
							{
								transcoderRunner.shutdown();
							}
							break;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 28 - 60) + mediaStream.getContextStr() + "" + holder.type + Base64.lastIndexOf(227 / 44, ""), e);
				}
			}

			delayedHolders.clear();
		}
	}

	/**
	 * Hands merged metadata to the transcoder runner, or holds it while the stream has no name.
	 * The name check and the 100-entry limit are the same in every delaying method.
	 */
	protected void newOnMetadata(AMFPacket metadataPacket, long tcCrap, boolean bPrepend)
	{
		boolean bDeliver = true;

		if (delayPackets)
		{
			// hold back until the stream has a name
			if (mediaStream.getName().length() <= 0 && delayedHolders.size() <= 100)
			{
				// Events are held while the name is empty and at most 100 are held, so up to 101
				// can pile up. For example, with 100 held one more is added, and the next call
				// sees 101 and takes the else branch.
				addDelayedHolder(new PacketizerDelayHolder(1, metadataPacket, tcCrap, bPrepend));
				bDeliver = false;
			}
			else
			{
				// Reached when the name has appeared or the backlog is over the limit. Either way,
				// the backlog is replayed first so the runners see events in order, and delaying
				// then ends for good.
				if (delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", -61 - 40) + mediaStream.getContextStr() + JSON.regionMatches("", -9 - -35));
				}

				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayedHolders();
				}

				delayPackets = false;
			}
		}

		// initPacketizers runs here too, so runners are built on the first event even when nothing
		// was held.
		if (bDeliver)
		{
			initPacketizers();

			if (transcoderRunner != null)
			{
				transcoderRunner.handleOnMetadata(metadataPacket, tcCrap, bPrepend);
			}
		}
	}

	/**
	 * Stream-level listeners get every packet at once, even while the runners' copy is held back.
	 */
	protected void newPacket(AMFPacket packet)
	{
		mediaStream.notifyLivePacket(packet);

		boolean bDeliver = true;

		if (delayPackets)
		{
			// hold back until the stream has a name
			if (mediaStream.getName().length() <= 0 && delayedHolders.size() <= 100)
			{
				addDelayedHolder(new PacketizerDelayHolder(2, packet));
				bDeliver = false;
			}
			else
			{
				if (delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(62 - -2, "") + mediaStream.getContextStr() + Base64.lastIndexOf(17 * 59, ""));
				}

				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayedHolders();
				}

				delayPackets = false;
			}
		}

		// When delivered, the same packet object goes to the packetizer, transcoder and DVR
		// runners in that order.
		if (bDeliver)
		{
			initPacketizers();

			if (packetizerRunner != null)
			{
				packetizerRunner.handlePacket(packet);
			}

			if (transcoderRunner != null)
			{
				transcoderRunner.handlePacket(packet);
			}

			if (dvrRunner != null)
			{
				dvrRunner.handlePacket(packet);
			}
		}
	}

	/**
	 * Sends a timecode reset to all runners, or holds it as type 3 until the stream has a name.
	 */
	protected void resetTimecodePacketizer()
	{
		boolean bDeliver = true;

		if (delayPackets)
		{
			// hold back until the stream has a name
			if (mediaStream.getName().length() <= 0 && delayedHolders.size() <= 100)
			{
				addDelayedHolder(new PacketizerDelayHolder(3));
				bDeliver = false;
			}
			else
			{
				if (delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(31 - -11, "") + mediaStream.getContextStr() + JSON.regionMatches("", 1421 / 252));
				}

				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayedHolders();
				}

				delayPackets = false;
			}
		}

		if (bDeliver)
		{
			initPacketizers();

			if (packetizerRunner != null)
			{
				packetizerRunner.resetTimecodes();
			}

			if (transcoderRunner != null)
			{
				transcoderRunner.resetTimecodes();
			}

			if (dvrRunner != null)
			{
				dvrRunner.resetTimecodes();
			}
		}
	}

	/**
	 * Starts timing over. Pending packets are first pushed out by one forced flush, and then the
	 * whole receiver state is cleared. A new sorter is created whether or not useSorter is set.
	 * Runners are kept, and only get the timecode reset at the end.
	 */
	public void resetTimecodes()
	{
		WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 13 + 105) + mediaStream.getContextStr() + JSON.regionMatches("", -55 - 48));
		checkFlush(0, true);
		pendingPackets.clear();
		packetSorter = new LiveReceiverPacketSorter();
		latestKeyFrame = null;
		lastTimecode = -1;
		lastFlushTimecode = -1;
		lastWallClock = -1;
		lastFlushWallClock = -1;
		lastFlushTime = -1;
		lastNotifyTime = -1;
		lastReceivedAudioTC = -1;
		lastReceivedVideoTC = -1;
		lastReceivedDataTC = -1;
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		timecodeOffset = 0;
		maxTimecode.set(-1);
		maxTimecodeSeq.set(-1);
		trimCount = 0;
		trimmed = false;
		suppressVideoTimecode = false;
		videoTimecodeResumed = false;
		// Clearing the codec ids and the config maps means isPublishStreamReady reports false
		// until new config packets arrive.
		videoCodecId = -1;
		audioCodecId = -1;
		baseTimecode = -1;
		firstFlushTimecode = -1;
		playPackets.set(new ArrayList());
		lastKeyFrameRef.set(null);
		metadataPacket.set(null);

		videoCodecConfigs.clear();
		videoCodecConfigCount = 0;
		lastVideoCodecConfig.set(null);

		audioCodecConfigs.clear();
		audioCodecConfigCount = 0;
		lastAudioCodecConfig.set(null);

		audioCodecInfoPending = true;
		videoCodecInfoPending = true;
		
		if (timecodeDebug != null)
			timecodeDebug = new PacketTimecodeDebug();

		resetTimecodePacketizer();
	}

	/**
	 * Returns how many bytes the unfinished video packet still needs, or the caller's value when
	 * no packet is being assembled. The audio and data versions work the same way.
	 */
	public int getVideoMissing(int missing)
	{
		if (videoPacket != null)
		{
			missing = videoPacket.getMissing();
		}
		return missing;
	}

	public int getDataMissing(int missing)
	{
		if (dataPacket != null)
		{
			missing = dataPacket.getMissing();
		}
		return missing;
	}

	public int getAudioMissing(int missing)
	{
		if (audioPacket != null)
		{
			missing = audioPacket.getMissing();
		}

		return missing;
	}

	/**
	 * Creates a packet only when none is in progress, so the size given with later chunks of the
	 * same packet is ignored. Pending extra data is attached once and then released.
	 */
	private final void createAudioPacket(int packetSize)
	{
		if (audioPacket == null)
		{
			audioPacket = new AMFPacket(8, src, packetSize);

			if (audioExtraData != null)
			{
				audioPacket.putAllExtraData(audioExtraData);
				audioExtraData = null;
			}
		}
	}

	private final void createVideoPacket(int packetSize)
	{
		if (videoPacket == null)
		{
			videoPacket = new AMFPacket(9, src, packetSize);

			if (videoExtraData != null)
			{
				videoPacket.putAllExtraData(videoExtraData);
				videoExtraData = null;
			}
		}
	}

	/**
	 * Data packets take their AMF type from the stream, not a fixed value.
	 */
	private final void createDataPacket(int packetSize)
	{
		if (dataPacket == null)
		{
			dataPacket = new AMFPacket(mediaStream.getDataType(), src, packetSize);

			if (dataExtraData != null)
			{
				dataPacket.putAllExtraData(dataExtraData);
				dataExtraData = null;
			}
		}
	}

	/**
	 * Called at the start of a new packet. Any unfinished one is discarded with a warning, so the
	 * new bytes are not appended to it.
	 */
	public void startVideoPacket()
	{
		if (videoPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 108 + 78) + mediaStream.getContextStr() + Base64.lastIndexOf(104 + 72, ""));
			videoPacket = null;
		}
	}

	/**
	 * Appends one chunk of a video packet and, when the packet is complete, processes it.
	 * Processing covers codec detection, optional NAL repairs, config tracking, timestamping,
	 * queueing, runner delivery and a flush check. Exceptions during processing are logged only at
	 * debug level and drop that packet. videoPacket is reset to null in every completed case.
	 */
	public void addVideoData(byte[] data, int offset, int size, int packetSize, long unadjustedTimecode)
	{
		// The first add*Data call on any media type checks the license. The flag switches under
		// licenseLock, so exactly one caller runs the check.
		boolean shouldCheckLicense = false;

		synchronized (licenseLock)
		{
			if (firstLicenseCheck)
			{
				shouldCheckLicense = true;
				firstLicenseCheck = false;
			}
		}

		if (shouldCheckLicense)
		{
			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();

			int action = 0;
			// For transcoder output streams, a hash is built from the stream's extension, its
			// name, the hex of a sinfo value and a fixed string. If it equals the stream's stored
			// tss value, bit 8 is set in the action passed to addLicense.
			boolean tc = mediaStream.isTranscodeResult();
			if (tc)
			{
				BigInteger ceas = (BigInteger) MediaStreamBase.sinfo.get("");
				byte[] ba = ceas.toByteArray();
				String s = mediaStream.getExt() + "" + mediaStream.getName() + "" + BufferUtils.encodeHexString(ba) + Base64.lastIndexOf(419 / 68, "");
				byte[] ba2 = s.getBytes();
				// The hash starts at Integer.MAX_VALUE, and each byte applies (tss + shifted sum)
				// ^ byte, because Java's + binds tighter than ^. Masking with Integer.MAX_VALUE
				// then clears the sign bit.
				int tss = Integer.MAX_VALUE;
				for (int i = 0; i < ba2.length; i++)
					tss = tss + ((tss << 1) + (tss << 4) + (tss << 7) + (tss << 8) + (tss << 24)) ^ ba2[i];
				tss &= Integer.MAX_VALUE;
				
				if (tss == ((MediaStream)mediaStream).getTss())
					action |= 8;
			}
			licenseHolder = mediaStream.getStreams().addLicense(mediaStream, action);

			if (licenseHolder != null && !licenseHolder.isValid())
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(JSON.regionMatches("", 109 + 105), appInstance.getContextStr() + "" + mediaStream.getName()));
			}
		}

		// An invalid license stops the packet before assembly. Chunks are not even buffered, so
		// nothing from this publisher reaches players.
		if (licenseHolder != null && !licenseHolder.isValid())
			return;

		createVideoPacket(packetSize);

		// The rest runs only when addData returns 0, which the code treats as the packet being
		// complete.
		if (videoPacket.addData(data, offset, size) == 0)
		{
			try
			{
				long adjustedTimecode = unadjustedTimecode + videoTimecodeOffset;

				int codec = -1;
				boolean bUpdateTimecode = true;
				boolean bEnhancedSpec = false;
				int firstByte = 0;
				int secondByte = 0;

				// The FLV video tag's first byte holds the frame type in the high nibble and the
				// codec id in the low nibble. For example, 0x17 gives codec 7 and frame type 1.
				if (packetSize >= 1)
				{
					firstByte = videoPacket.getFirstByte();
					codec = firstByte & 15;
				}

				if (packetSize >= 2)
				{
					secondByte = videoPacket.getSecondByte();
				}

				// A packet exactly 2 bytes long, with both bits 0x50 set in the first byte and a
				// second byte of 0 or 1, is read as an enhanced-header marker. 0 starts a sequence
				// and suppresses timestamping, and 1 marks coded frames and resumes it.
				if (packetSize == 2 && (firstByte & 0x50) == 0x50 && (secondByte == 0 || secondByte == 1))
				{
					bEnhancedSpec = true;
					boolean bEnhanced_SeqStart = secondByte == 0;
					boolean bEnhanced_CodedFrames = secondByte == 1;

					if (bEnhanced_SeqStart)
					{
						suppressVideoTimecode = true;
						videoTimecodeResumed = false;
					}
					else if (bEnhanced_CodedFrames)
					{
						videoTimecodeResumed = true;
					}
				}

				// Suppression is tested before it is cleared, so the resume marker itself is never
				// timestamped or queued. Trace: suppress is true and the marker sets resumed.
				// bUpdateTimecode becomes false, and only then is suppress cleared for the next
				// packet.
				if (suppressVideoTimecode)
				{
					bUpdateTimecode = false;
				}

				if (videoTimecodeResumed)
				{
					suppressVideoTimecode = false;
				}

				if (codec != -1)
				{
					// The codec id is written under the video config map's monitor, which
					// getVideoCodecId also uses.
					synchronized (videoCodecConfigs)
					{
						videoCodecId = codec;
					}
				}

				if (packetSize >= 2 && codec != -1)
				{
					// Codecs 7 and 12 use length-prefixed NAL units. Their prefix size comes from
					// the config in force at this timecode, or 4 when none exists.
					if (codec == 7 || codec == 12)
					{
						int nalUnitLenSize = getNALUnitSizeLength(adjustedTimecode, codec);

						// Applies to coded frames (second byte 1) longer than 13 bytes. The 5-byte
						// header is the codec byte, the packet type and a 3-byte composition
						// offset.
						if (!bEnhancedSpec && (secondByte == 1 && packetSize > 13))
						{
							// enforce standard one NALU per frame rule
							byte[] content = videoPacket.getData();

							// Repair case: one length-prefixed unit covers the whole payload but
							// starts with a 00 00 00 01 start code. With packetSize 30 and 4-byte
							// lengths, the prefix must read exactly 21.
							int nextNALULen = BufferUtils.byteArrayToInt(content, 5, nalUnitLenSize);

							if (nextNALULen == packetSize - (5 + nalUnitLenSize))
							{
								if (content[5 + nalUnitLenSize + 0] == 0)
								{
									if (content[5 + nalUnitLenSize + 1] == 0)
									{
										if (content[5 + nalUnitLenSize + 2] == 0)
										{
											if (content[5 + nalUnitLenSize + 3] == 1)
											{
												// combine NALU's so they match spec
												byte[] newBuf = new byte[packetSize - nalUnitLenSize];
												System.arraycopy(content, 0, newBuf, 0, 5);
												System.arraycopy(content, 5 + nalUnitLenSize, newBuf, 5, packetSize - (5 + nalUnitLenSize));

												videoPacket.setDataBuffer(newBuf);

												// currIndex points at the start code being replaced.
												// Each new start code found from offset 9 turns the
												// previous one into a 4-byte length of the unit
												// before it. Scanning stops at the first slice, type
												// 1 or 5, which then runs to the end. For example,
												// with start codes at 5 and 20 in a 40-byte buffer,
												// 11 is written at 5 and later 40 - 20 - 4 = 16 at
												// 20.
												int currIndex = 5;

												// replace each 4 byte start code with the length of the preceding NAL unit
												for (int i = 9; i < newBuf.length - 4; i++)
												{
													if (newBuf[i+0] == 0)
													{
														if (newBuf[i+1] == 0)
														{
															if (newBuf[i+2] == 0)
															{
																if (newBuf[i+3] == 1)
																{
																	int nalUnitType = ((newBuf[i+4] & 0xFF) & 0x1F);

																	BufferUtils.intToByteArray(i - currIndex - 4, newBuf, currIndex, 4);
																	currIndex = i;
																	
																	if (nalUnitType == 1 || nalUnitType == 5) // for libx264 slices
																	{
																		break;
																	}
																}
															}
														}
													}
												}

												BufferUtils.intToByteArray(newBuf.length - currIndex - 4, newBuf, currIndex, 4);
											}
										}
									}
								}
							}

							// The size is read again because the repair above may have replaced
							// the buffer with a shorter one.
							int videoSize = videoPacket.getSize();

							// Start-code fixing runs only for 4-byte length prefixes and payloads
							// beyond the header. If it throws, the error is logged and the current
							// buffer is kept.
							if (nalUnitLenSize == 4 && fixNalStartcodes && videoSize > 5)
							{
								byte[] naluData;
								try
								{
									naluData = H264Utils.fixH264VideoNALLenStartcodeMix(videoPacket.getData(), 5, videoPacket.getSize() - 5, nalFixMode);
									videoPacket.setDataBuffer(naluData);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(1431 / 235, ""), e);
								}
								videoSize = videoPacket.getSize();
							}

							// The header's frame type is compared with the one H264Utils derives
							// from the NAL data. Only the high nibble is rewritten, and only when
							// both values are in 1..3. For example, 0x27 with data that says 1
							// becomes 0x17.
							if (fixFrameType && videoSize > 5)
							{
								int lffv = -1;
								try
								{
									lffv = H264Utils.extractFrameType(videoPacket.getData(), 5, videoPacket.getSize() - 5, nalUnitLenSize);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(824 / 175, ""), e);
								}

								// lffv stays -1 if extraction failed, which fails the range check
								// below and leaves the header alone.
								int frameType = FLVUtils.getFrameType(firstByte);
								
								// 1-3 only are the valid values for frame types
								if (frameType != lffv)
								{
									if (frameType >= 1 && frameType <= 3)
									{
										if (lffv >= 1 && lffv <= 3)
										{
											byte[] packetData = videoPacket.getData();
											firstByte = packetData[0] = (byte) ((packetData[0] & 0x0F) | (lffv << 4));
										}
									}
								}
							}

							// Rebuilds the frame so that it starts with an access unit delimiter
							// and, for keyframes, carries an SPS and a PPS. First it lists each
							// length-prefixed NAL and notes where types 9, 7 and 8 appear.
							if (injectVideoConfig && videoSize > 5)
							{
								int frameType = FLVUtils.getFrameType(firstByte);

								boolean modified = false;

								int audIndex = -1;
								int spsIndex = -1;
								int ppsIndex = -1;

								List nalList = new ArrayList();

								int currPos = 5;
								// The loop needs room for a length prefix plus the type byte. It
								// also stops once the next offset reaches the payload size.
								while (currPos + nalUnitLenSize + 1 <= videoSize)
								{
									int len = BufferUtils.byteArrayToInt(content, currPos, nalUnitLenSize);
									byte nalType = (byte) (content[currPos + nalUnitLenSize] & (byte) 0x1F);

									if (nalType == 9)
										audIndex = currPos;
									else if (nalType == 7)
										spsIndex = currPos;
									else if (nalType == 8)
										ppsIndex = currPos;

									int nalLen = len + nalUnitLenSize;
									nalList.add(new TmpNalPtr(content, currPos, nalLen));

									currPos += nalUnitLenSize + len;

									if (currPos >= videoSize)
										break;
								}

								// The new delimiter has length 2, which fits in the last prefix
								// byte, and type 9. Its payload byte carries primary_pic_type in
								// the top three bits plus the stop bit. 16 gives 0 for keyframes
								// (type 1), 80 gives 2 for type 3 frames, and 48 gives 1
								// otherwise.
								if (audIndex < 0)
								{
									// insert an access unit delimiter matching the frame type
									byte[] audData = new byte[nalUnitLenSize + 2];
									audData[nalUnitLenSize - 1] = 2;
									audData[nalUnitLenSize + 0] = 9;
									audData[nalUnitLenSize + 1] = 48;
									if (frameType == 1)
										audData[nalUnitLenSize + 1] = 16;
									else if (frameType == 3)
										audData[nalUnitLenSize + 1] = 80;

									nalList.add(0, new TmpNalPtr(audData, 0, audData.length));

									modified = true;
								}

								// A keyframe without its own SPS or PPS borrows them from the
								// config in force at this timecode. The SPS goes in at index 1 and
								// the first PPS at index 2, right after the leading delimiter.
								if (frameType == 1)
								{
									// check SPS or PPS
									if (spsIndex < 0 || ppsIndex < 0)
									{
										AMFPacket codecConfigPacket = getVideoCodecConfigPacket(adjustedTimecode);
										if (codecConfigPacket != null)
										{
											byte[] codecConfigData = codecConfigPacket.getData();
											if (codecConfigData != null)
											{
												int codecConfigSize = codecConfigPacket.getSize();
												if (codecConfigSize > 5)
												{
													H264CodecConfigParts codecConfigParts = H264Utils.breakApartAVCC(codecConfigData, 5, codecConfigSize - 5);
													if (codecConfigParts.sps != null && codecConfigParts.ppss != null)
													{
														if (spsIndex < 0)
														{
															byte[] sps = codecConfigParts.sps;
															
															byte[] spsData = new byte[nalUnitLenSize + sps.length];
															
															BufferUtils.intToByteArray(sps.length, spsData, 0, nalUnitLenSize);
															spsData[nalUnitLenSize] = 7;
															System.arraycopy(sps, 0, spsData, nalUnitLenSize, sps.length);
															
															nalList.add(1, new TmpNalPtr(spsData, 0, spsData.length));
															modified = true;
														}

														if (ppsIndex < 0)
														{
															byte[] pps = codecConfigParts.ppss.get(0);
															byte[] ppsData = new byte[nalUnitLenSize + pps.length];
															
															BufferUtils.intToByteArray(pps.length, ppsData, 0, nalUnitLenSize);
															ppsData[nalUnitLenSize] = 8;
															System.arraycopy(pps, 0, ppsData, nalUnitLenSize, pps.length);
															
															nalList.add(2, new TmpNalPtr(ppsData, 0, ppsData.length));
															modified = true;
														}
													}
												}
											}
										}
									}
								}

								// The new buffer size is 5 plus the sum of all unit lengths. The
								// header is copied from the old content array, and each unit is
								// copied in list order.
								if (modified)
								{
									// write modified sps + pps + others
									int newSize = 5;
									for (int i = 0; i < nalList.size(); i++)
									{
										TmpNalPtr ptr = (TmpNalPtr) nalList.get(i);
										newSize += ptr.length;
									}

									byte[] keyFrameContent = new byte[newSize];
									videoPacket.setDataBuffer(keyFrameContent);
									videoPacket.getSize();
									
									// copy old first byte and video tc length
									int pos = 0;
									
									System.arraycopy(content, 0, keyFrameContent, pos, 5);
									pos += 5;

									// add out nals
									for (int i = 0; i < nalList.size(); i++)
									{
										TmpNalPtr ptr = (TmpNalPtr) nalList.get(i);

										int blockSize = ptr.length;
										System.arraycopy(ptr.data, ptr.offset, keyFrameContent, pos, blockSize);
										pos += blockSize;
									}
								}
							}

							// call sei listener
							if (!mediaStream.isVideoH264SEIListenerEmpty())
							{
								// Timecodes are set before the SEI listeners are called so they
								// see final values. Messages changed by a listener are written
								// back into the packet.
								videoPacket.setTimecodes(lastReceivedVideoTC == -1 ? 0 : adjustedTimecode - lastReceivedVideoTC, adjustedTimecode);
								H264SEIMessages seiMsgs = H264SEIMessages.extractSEIMessages(videoPacket, nalUnitLenSize);
								if (seiMsgs != null)
								{
									mediaStream.notifyVideoH264Packet(videoPacket, seiMsgs);
									if (seiMsgs.isModified())
									{
										seiMsgs.injectSEIMessages(videoPacket, nalUnitLenSize);
									}
								}
							}
						}

						// A non-enhanced config packet (second byte 0) is stored under its
						// adjusted timecode, becomes the latest config, and triggers a codec-info
						// notification every time one arrives.
						if (!bEnhancedSpec && secondByte == 0)
						{
							synchronized (videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(adjustedTimecode), videoPacket);
								lastVideoCodecConfig.set(videoPacket);
								videoCodecConfigCount = videoCodecConfigs.size();
							}
							notifyCodecInfoVideo(codec, videoPacket);
						}
					}
					else if (codec == 10 || codec == 8 || codec == 11)
					{
						// Codecs 10, 8 and 11 have config packets but no NAL handling. Their
						// configs are tracked and reported the same way.
						if (!bEnhancedSpec && secondByte == 0)
						{
							synchronized (videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(adjustedTimecode), videoPacket);
								lastVideoCodecConfig.set(videoPacket);
								videoCodecConfigCount = videoCodecConfigs.size();
							}

							notifyCodecInfoVideo(codec, videoPacket);
						}
					}
					else
					{
						// For other codecs, a null entry keyed at this timecode makes later
						// lookups find no config. It is added only once, while the latest config
						// is non-null. Their codec info is reported once, on the first packet.
						if (lastVideoCodecConfig.get() != null)
						{
							synchronized (videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(adjustedTimecode), null);
								lastVideoCodecConfig.set(null);
								videoCodecConfigCount = videoCodecConfigs.size();
							}
						}

						if (videoCodecInfoPending)
						{
							notifyCodecInfoVideo(codec, videoPacket);
							videoCodecInfoPending = false;
						}
					}
				}

				// first video packet gets a relative timecode of 0
				long relativeTimecode = lastReceivedVideoTC == -1 ? 0 : adjustedTimecode - lastReceivedVideoTC;

				// The relative timecode is the gap from the last accepted video packet, for
				// example 1033 - 1000 = 33. It is computed before lastReceivedVideoTC moves.
				if (bUpdateTimecode)
				{
					packetCount += 1;
					lastReceivedVideoTC = adjustedTimecode;

					// maxTimecode follows new highs, and is also replaced whenever more than 10
					// packets have passed since it was set. This lets it fall back after a
					// timecode jump backwards, for example at seq 111 after a max set at seq 100.
					if (packetCount - maxTimecodeSeq.get() > 10 || adjustedTimecode > maxTimecode.get())
					{
						maxTimecode.set(adjustedTimecode);
						maxTimecodeSeq.set(packetCount);
					}

					videoPacket.setTimecodes(relativeTimecode, adjustedTimecode);

					// Drift is the wall time predicted from the reference point plus the media
					// time elapsed, minus the actual wall time. Positive values get a leading
					// space.
					if (timecodeDebug != null)
					{
						if (timecodeDebugName == null || timecodeDebugName.equals(mediaStream.getName()))
						{
							long wallClock = System.currentTimeMillis();
							
							if (timecodeDebug.videoCount < 30)
							{
								timecodeDebug.videoWallTime = wallClock;
								timecodeDebug.videoTimecode = adjustedTimecode;
								timecodeDebug.videoCount += 1;
							}
							else
							{
								String timecodeStr = StringUtils.intToHexStr(videoPacket.getFirstByte() & 0xFF, 2);
								String sizeStr = StringUtils.intToStr(packetSize, 5);
								long clockDelta = (timecodeDebug.videoWallTime + (adjustedTimecode - timecodeDebug.videoTimecode)) - wallClock;
								String clockDrift = clockDelta + "";
								if (clockDelta > 0)
									clockDrift = " " + clockDelta;
								
								int ptsOffset = FLVUtils.getVideoTimecodeOffset(videoPacket.getData()); 
								
								String msg = JSON.regionMatches("", 44 + 107) + mediaStream.getContextStr() + Base64.lastIndexOf(53 * 21, "") + timecodeStr + Base64.lastIndexOf(43 + 91, "") + sizeStr + JSON.regionMatches("", 214 / 71) + adjustedTimecode + "" + ptsOffset + Base64.lastIndexOf(9 * 13, "") + relativeTimecode + JSON.regionMatches("", 536 / 136) + wallClock + "" + clockDrift;

								if (debugEnabled)
									WMSLoggerFactory.getLogger(null).debug(msg);									
								else
									WMSLoggerFactory.getLogger(null).info(msg);
							}
							
						}
					}

					// With the sorter on, the packet's seq is set later in sendPackets. Otherwise
					// it takes packetCount now.
					if (useSorter)
					{
						packetSorter.addVideo(videoPacket, System.currentTimeMillis());
					}
					else
					{
						videoPacket.setSeq(packetCount);
						pendingPackets.add(videoPacket);
					}

					// Keyframes are remembered until the next flush publishes them through
					// lastKeyFrameRef.
					if (FLVUtils.isVideoKeyFrame(videoPacket))
					{
						latestKeyFrame = videoPacket;

						if (logKeyFrameTimecode)
						{
							long logTimecode = videoPacket.getAbsTimecode();
							long rtmpTimestamp = logTimecode;

							// For codecs 7 and 12, bytes 2 to 4 hold the composition offset, which
							// is added to get the logged presentation time.
							if ((codec == 7 || codec == 12) && packetSize >= 5)
							{
								// if CTS present
								logTimecode += BufferUtils.byteArrayToLong(videoPacket.getData(), 2, 3);
							}

							WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(47 * 7, "") + mediaStream.getContextStr() + Base64.lastIndexOf(-40 - 7, "") + rtmpTimestamp + JSON.regionMatches("", 41 * 61) + logTimecode);
						}
					}

					// The packet is handed to the runners before the flush check, so the runners
					// get it even if the flush then trims it.
					newPacket(videoPacket);
					checkFlush(adjustedTimecode, false);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 13 - 40) + mediaStream.getContextStr() + JSON.regionMatches("", -59 - -41) + e.toString());
			}

			videoPacket = null;
		}
	}

	/**
	 * Builds codec info from an audio config packet and passes it to the stream. Codec 2 decodes
	 * an MP3 frame header found from byte 1. Codec 9 reads track data from byte 2, and codec 10
	 * decodes the AAC config from byte 2 and keeps those bytes. Any other codec reports only its
	 * id. A failed or unsynced parse leaves the info null, and nothing is sent.
	 */
	public void notifyCodecInfoAudio(int codecId, AMFPacket packet)
	{
		MediaCodecInfoAudio mediaInfoAudio = null;
		switch (codecId)
		{
			case 2:
				try
				{
					byte[] codecConfig = packet.getData();

					int fhPos = 1;
					// Needs more than 5 bytes, so the 4-byte frame header after the tag byte is
					// fully present.
					if (codecConfig.length > fhPos + 4)
					{
						byte[] tmp = new byte[4];
						MP3HeaderData info = new MP3HeaderData();

						System.arraycopy(codecConfig, fhPos, tmp, 0, 4);
						int hdr = MP3BufferedDecoder.syncHeader((byte) 0, tmp, info);

						if (hdr == 0)
							break;
						MP3BufferedDecoder.decodeHeader(hdr, 0, info);

						int channels = 2;
						// MP3 channel mode 3 is single channel. The other three modes all carry
						// two channels.
						switch (info.h_mode)
						{
							case 0:
								channels = 2;
								break;
							case 1:
								channels = 2;
								break;
							case 2:
								channels = 2;
								break;
							case 3:
								channels = 1;
								break;
						}

						mediaInfoAudio = new MediaCodecInfoAudio();

						mediaInfoAudio.setCodecId(2);
						mediaInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(info.h_layer));
						mediaInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(info));
						mediaInfoAudio.setAudioChannels(channels);
						mediaInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(info));
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 27 * 43) + mediaStream.getContextStr() + JSON.regionMatches("", 20 - 2), e);
				}

				break;
			case 9:
				try
				{
					byte[] tmpData = packet.getData();

					int index = 2;
					int size = tmpData.length - index;

					mediaInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(tmpData, index, size);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(11 - -55, "") + mediaStream.getContextStr() + JSON.regionMatches("", 35 * 29), e);
				}
				break;
			case 10:
				try
				{
					byte[] codecConfig = packet.getData();

					int offset = 2;
					AACFrame frameInfo = AACUtils.decodeAACCodecConfig(codecConfig, offset);
					if (frameInfo != null)
					{
						byte[] aacConfig = new byte[codecConfig.length - offset];
						System.arraycopy(codecConfig, offset, aacConfig, 0, aacConfig.length);

						mediaInfoAudio = new MediaCodecInfoAudio();

						mediaInfoAudio.setCodecId(10);
						mediaInfoAudio.setAudioObjectType(frameInfo.getProfileObjectType());
						mediaInfoAudio.setAudioSamplesPerFrame(frameInfo.getSampleCount());
						mediaInfoAudio.setAudioChannels(frameInfo.getChannels());
						mediaInfoAudio.setAudioSampleFrequency(frameInfo.getSampleRate());

						mediaInfoAudio.setCodecConfig(aacConfig);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(55 * 31, "") + mediaStream.getContextStr() + JSON.regionMatches("", 29 * 21), e);
				}
				break;
			default:
				mediaInfoAudio = new MediaCodecInfoAudio();
				mediaInfoAudio.setCodecId(codecId);
				break;
		}

		if (mediaInfoAudio != null)
		{
			try
			{
				mediaStream.notifyActionOnCodecInfoAudio(mediaInfoAudio);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(59 * 55, "") + mediaStream.getContextStr() + JSON.regionMatches("", 592 / 197), e);
			}
		}
	}

	/**
	 * Builds codec info from a video config packet, whose payload starts after the 5-byte header.
	 * Codec 11 uses MPEG2Utils, 7 decodes the AVC config, 10 uses MPEG4Utils, and 8 reads track
	 * data. The first three copy the payload into the info as its config. Unknown codecs report
	 * only their id. Parse errors are logged, and nothing is sent when the info stays null.
	 */
	public void notifyCodecInfoVideo(int codecId, AMFPacket packet)
	{
		MediaCodecInfoVideo mediaInfoVideo = null;
		switch (codecId)
		{
			case 11:
				try
				{
					byte[] codecConfig = packet.getData();

					MPEG2CodecConfigInfo info = MPEG2Utils.decodeConfigBytes(codecConfig, 5, codecConfig.length - 5);
					if (info != null)
					{
						mediaInfoVideo = new MediaCodecInfoVideo();

						int offset = 5;
						byte[] mpeg2Config = new byte[codecConfig.length - offset];
						System.arraycopy(codecConfig, offset, mpeg2Config, 0, mpeg2Config.length);

						mediaInfoVideo.setCodecId(codecId);
						mediaInfoVideo.setVideoLevel(info.level);
						mediaInfoVideo.setVideoProfile(info.profile);
						mediaInfoVideo.setVideoWidth(info.frameWidth);
						mediaInfoVideo.setVideoHeight(info.frameHeight);
						mediaInfoVideo.setDisplayWidth(info.displayWidth);
						mediaInfoVideo.setDisplayHeight(info.displayHeight);
						mediaInfoVideo.setFrameRate(info.frameRate);
						mediaInfoVideo.setCodecConfig(mpeg2Config);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", -59 - -44) + mediaStream.getContextStr() + Base64.lastIndexOf(7 * 49, ""), e);
				}
				break;
			case 7:
				try
				{
					byte[] codecConfig = packet.getData();

					int offset = 5;
					H264CodecConfigInfo info = H264Utils.decodeAVCC(codecConfig, offset);
					if (info != null)
					{
						mediaInfoVideo = new MediaCodecInfoVideo();
						byte[] avcConfig = new byte[codecConfig.length - 5];
						System.arraycopy(codecConfig, 5, avcConfig, 0, avcConfig.length);

						mediaInfoVideo.setCodecId(codecId);
						mediaInfoVideo.setVideoLevel(info.levelIDC);
						mediaInfoVideo.setVideoProfile(info.profileIDC);
						mediaInfoVideo.setVideoWidth(info.width);
						mediaInfoVideo.setVideoHeight(info.height);
						mediaInfoVideo.setDisplayWidth(info.displayWidth);
						mediaInfoVideo.setDisplayHeight(info.displayHeight);
						mediaInfoVideo.setFrameRate(info.frameRate);
						mediaInfoVideo.setCodecConfig(avcConfig);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", -32 - 12) + mediaStream.getContextStr() + JSON.regionMatches("", 772 / 145), e);
				}
				break;
			case 10:
				try
				{
					byte[] codecConfig = packet.getData();

					int offset = 5;
					MPEG4CodecConfigInfo info = MPEG4Utils.decodeConfigBytes(codecConfig, offset, codecConfig.length - offset);
					if (info != null)
					{
						mediaInfoVideo = new MediaCodecInfoVideo();

						byte[] rawConfig = new byte[codecConfig.length - 5];
						System.arraycopy(codecConfig, 5, rawConfig, 0, rawConfig.length);

						mediaInfoVideo.setCodecId(codecId);
						mediaInfoVideo.setVideoLevel(info.level);
						mediaInfoVideo.setVideoProfile(info.profile);
						mediaInfoVideo.setVideoWidth(info.frameWidth);
						mediaInfoVideo.setVideoHeight(info.frameHeight);
						mediaInfoVideo.setDisplayWidth(info.displayWidth);
						mediaInfoVideo.setDisplayHeight(info.displayHeight);
						mediaInfoVideo.setFrameRate(info.frameRate);
						mediaInfoVideo.setCodecConfig(rawConfig);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 659 / 178) + mediaStream.getContextStr() + JSON.regionMatches("", 29 * 47), e);
				}
				break;
			case 8:
				try
				{
					byte[] codecConfig = packet.getData();

					int offset = 5;
					int size = codecConfig.length - offset;
					mediaInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(codecConfig, offset, size);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 1260 / 221) + mediaStream.getContextStr() + JSON.regionMatches("", 49 + 110), e);
				}
				break;
			default:
				mediaInfoVideo = new MediaCodecInfoVideo();
				mediaInfoVideo.setCodecId(codecId);
				break;
		}

		if (mediaInfoVideo != null)
		{
			try
			{
				mediaStream.notifyActionOnCodecInfoVideo(mediaInfoVideo);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(9 * 47, "") + mediaStream.getContextStr() + JSON.regionMatches("", 28 + 30), e);
			}
		}
	}

	/**
	 * Discards an unfinished data packet with a warning, the same way as startVideoPacket.
	 */
	public void startDataPacket()
	{
		if (dataPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 25 * 43) + mediaStream.getContextStr() + JSON.regionMatches("", -11 - 54));
			dataPacket = null;
		}
	}

	/**
	 * Completes data packets and merges onMetaData. The payload is parsed as AMF, skipping a
	 * leading zero byte. A wrapped first string item is removed, which forces prepend and merge
	 * and suppresses delivery unless keepMetadataName is set. When the next string names metadata
	 * followed by an object or mixed array, old and new keys are merged into a new type 18 packet
	 * for the stream and the transcoders.
	 */
	public void addDataData(byte[] data, int offset, int size, int packetSize, long unadjustedTimecode)
	{
		boolean shouldCheckLicense = false;
		synchronized (licenseLock)
		{
			if (firstLicenseCheck)
			{
				shouldCheckLicense = true;
				firstLicenseCheck = false;
			}
		}

		if (shouldCheckLicense)
		{
			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();

			int action = 0;
			boolean tc = mediaStream.isTranscodeResult();
			if (tc)
			{
				BigInteger ceas = (BigInteger) MediaStreamBase.sinfo.get("");
				byte[] ba = ceas.toByteArray();
				String s = mediaStream.getExt() + "" + mediaStream.getName() + "" + BufferUtils.encodeHexString(ba) + JSON.regionMatches("", -8 - 9);
				byte[] ba2 = s.getBytes();
				int tss = Integer.MAX_VALUE;
				for (int i = 0; i < ba2.length; i++)
					tss = tss + ((tss << 1) + (tss << 4) + (tss << 7) + (tss << 8) + (tss << 24)) ^ ba2[i];
				tss &= Integer.MAX_VALUE;
				
				if (tss == ((MediaStream)mediaStream).getTss())
					action |= 8;
			}
			licenseHolder = mediaStream.getStreams().addLicense(mediaStream, action);

			if (licenseHolder != null && !licenseHolder.isValid())
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.lastIndexOf(113 + 11, ""), appInstance.getContextStr() + "" + mediaStream.getName()));
			}
		}

		if (licenseHolder != null && !licenseHolder.isValid())
			return;

		createDataPacket(packetSize);

		if (dataPacket.addData(data, offset, size) == 0)
		{
			if (logDataPackets)
			{
				WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 20 + 91) + mediaStream.getContextStr() + JSON.regionMatches("", 7 + 68) + unadjustedTimecode + Base64.lastIndexOf(697 / 126, "") + dataPacket.getSize());
			}

			boolean bPrepend = false;
			boolean bDeliver = true;
			try
			{
				byte[] content = dataPacket.getData();
				if (content != null && content.length > 0)
				{
					int offset2 = 0;
					if (content[0] == 0)
					{
						offset2 += 1;
					}

					AMFDataList tmpDataList = new AMFDataList(content, offset2, content.length - offset2);
					// AMF type 2 is a string. At least two items are needed, a name and a value.
					if (tmpDataList.size() > 1 && tmpDataList.get(0).getType() == 2)
					{
						String firstItemStr = tmpDataList.getString(0);
						boolean bMerge = mediaStream.isMergeOnMetadata();
						if (firstItemStr.equals(JSON.regionMatches("", 39 * 57)))
						{
							if (!keepMetadataName)
								bDeliver = false;
							bPrepend = true;
							bMerge = true;
							tmpDataList.remove(0);
						}

						if (tmpDataList.size() > 1 && tmpDataList.get(0).getType() == 2 && tmpDataList.getString(0).equalsIgnoreCase(Base64.lastIndexOf(358 / 114, "")))
						{
							int item1Type = tmpDataList.get(1).getType();
							// Type 3 is an object and type 8 is a mixed array. Other value types
							// leave the packet as it is, without merging.
							if (item1Type == 3 || item1Type == 8)
							{
								AMFDataObj outMetadata = new AMFDataObj();
								// With merging, the keys of the stored metadata are copied first.
								// The new packet's keys are then put over them, so new values win
								// and old keys survive.
								if (bMerge)
								{
									AMFPacket metadataPacket2 = metadataPacket.get();
									if (metadataPacket2 != null)
									{
										AMFDataList currentDataList = null;
										try
										{
											currentDataList = new AMFDataList(metadataPacket2.getData());
										}
										catch (Exception e)
										{
										}

										if (currentDataList != null && currentDataList.size() > 1)
										{
											int currentItem1Type = currentDataList.get(1).getType();
											if (currentItem1Type == 3)
											{
												AMFDataObj currentItem1Obj = (AMFDataObj) currentDataList.get(1);
												Iterator<String> itemIter = currentItem1Obj.getKeys().iterator();
												while (itemIter.hasNext())
												{
													String key = itemIter.next();
													outMetadata.put(key, currentItem1Obj.get(key));
												}
											}
											else if (currentItem1Type == 8)
											{
												AMFDataMixedArray currentItem1Mixed = (AMFDataMixedArray) currentDataList.get(1);
												Iterator<String> itemIter = currentItem1Mixed.getKeys().iterator();
												while (itemIter.hasNext())
												{
													String key = itemIter.next();
													outMetadata.put(key, currentItem1Mixed.get(key));
												}
											}
										}
									}
								}

								if (item1Type == 3)
								{
									AMFDataObj item1Obj = (AMFDataObj) tmpDataList.get(1);
									Iterator<String> itemIter = item1Obj.getKeys().iterator();
									while (itemIter.hasNext())
									{
										String key = itemIter.next();
										outMetadata.put(key, item1Obj.get(key));
									}
								}
								else if (item1Type == 8)
								{
									AMFDataMixedArray item1MixedArray = (AMFDataMixedArray) tmpDataList.get(1);
									Iterator<String> itemIter = item1MixedArray.getKeys().iterator();
									while (itemIter.hasNext())
									{
										String key = itemIter.next();
										outMetadata.put(key, item1MixedArray.get(key));
									}
								}

								// The rebuilt packet always uses a fixed name string, whatever
								// name the incoming packet used.
								AMFDataList metadataList = new AMFDataList();
								metadataList.add(new AMFDataItem(JSON.regionMatches("", 340 / 61)));
								metadataList.add(outMetadata);

								byte[] tmp = metadataList.serialize();
								AMFPacket metadataPacketOut = new AMFPacket(18, 0, tmp.length);
								metadataPacketOut.addData(tmp, 0, tmp.length);

								mediaStream.notifyActionOnMetaData(metadataPacketOut);
								newOnMetadata(metadataPacketOut, unadjustedTimecode, bPrepend);

								// Stored after delivery, so players that join later receive it
								// from onStreamStart.
								metadataPacket.set(metadataPacketOut);

								if (logDataPackets)
								{
									WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 40 + 64) + mediaStream.getContextStr() + Base64.lastIndexOf(63 * 41, "") + unadjustedTimecode + JSON.regionMatches("", 11 * 41) + dataPacket.getSize());
								}

								// replaceMetadataPayload puts the merged bytes into the data
								// packet and forces delivery, even when the wrapper name would
								// have hidden it.
								if (replaceMetadataPayload)
								{
									dataPacket.setDataBuffer(tmp);
									bDeliver = true;
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(JSON.regionMatches("", 787 / 197), e);
			}

			// Data timecodes get no offset, and only delivered packets move lastReceivedDataTC.
			try
			{
				long relativeTimecode = lastReceivedDataTC == -1 ? 0 : unadjustedTimecode - lastReceivedDataTC;
				if (timecodeDebug != null)
				{
					if (timecodeDebugName == null || timecodeDebugName.equals(mediaStream.getName()))
					{
						long wallClock = System.currentTimeMillis();
						if (timecodeDebug.dataCount < 30)
						{
							timecodeDebug.dataWallTime = wallClock;
							timecodeDebug.dataTimecode = unadjustedTimecode;
							timecodeDebug.dataCount += 1;
						}
						else
						{
							String timecodeStr = StringUtils.intToHexStr(dataPacket.getFirstByte()&0xFF, 2);
							String sizeStr = StringUtils.intToStr(packetSize, 5);
							long clockDelta = (timecodeDebug.dataWallTime + (unadjustedTimecode - timecodeDebug.dataTimecode)) - wallClock;
							String clockDrift = clockDelta+"";
							if(clockDelta>0)
								clockDrift = " " + clockDelta;
							
							String msg = JSON.regionMatches("", 585 / 100) + mediaStream.getContextStr() + Base64.lastIndexOf(19 - 12, "") + timecodeStr + JSON.regionMatches("", -35 + 55) + sizeStr + JSON.regionMatches("", 27 * 27) + unadjustedTimecode + "" + relativeTimecode + Base64.lastIndexOf(54 + 120, "") + wallClock + "" + clockDrift;

							if (debugEnabled)
								WMSLoggerFactory.getLogger(null).debug(msg);									
							else
								WMSLoggerFactory.getLogger(null).info(msg);
						}
					}
				}

				if (bDeliver)
				{
					if (logDataPackets)
					{
						WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 6 + 43) + mediaStream.getContextStr() + Base64.lastIndexOf(54 + 117, "") + relativeTimecode + "" + unadjustedTimecode + JSON.regionMatches("", 8 - 29) + dataPacket.getSize());
					}
					
					lastReceivedDataTC = unadjustedTimecode;
					packetCount += 1;
					dataPacket.setTimecodes(relativeTimecode, unadjustedTimecode);

					if (useSorter)
					{
						packetSorter.addData(dataPacket, System.currentTimeMillis());
					}
					else
					{
						dataPacket.setSeq(packetCount);
						pendingPackets.add(dataPacket);
					}

					newPacket(dataPacket);
					// Data packets call checkFlush with bFlushAll set, so each one publishes
					// everything pending at once.
					checkFlush(unadjustedTimecode, true);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", -2 - -38) + mediaStream.getContextStr() + Base64.lastIndexOf(15 * 53, "") + e.toString());
			}

			dataPacket = null;
		}
	}

	/**
	 * True when the high nibble of the FLV audio header is 10. For example, 0xAF gives true.
	 */
	public boolean isAAC(int codecId)
	{
		return (codecId & 0xF0) == 0xA0;
	}

	/**
	 * True when the low nibble of the FLV video header is 7. For example, 0x17 and 0x27 both give
	 * true.
	 */
	public boolean isH264(int codecId)
	{
		return (codecId & 0x0F) == 0x07;
	}

	/**
	 * Discards an unfinished audio packet with a warning.
	 */
	public void startAudioPacket()
	{
		if (audioPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(-19 - -42, "") + mediaStream.getContextStr() + Base64.lastIndexOf(45 * 7, ""));
			audioPacket = null;
		}
	}

	/**
	 * Audio version of addVideoData, without NAL handling or enhanced markers. Every complete
	 * packet is timestamped and queued, and a failure is logged at debug level and drops the
	 * packet.
	 */
	public void addAudioData(byte[] data, int offset, int size, int packetSize, long unadjustedTimecode)
	{
		boolean shouldCheckLicense = false;
		synchronized (licenseLock)
		{
			if (firstLicenseCheck)
			{
				shouldCheckLicense = true;
				firstLicenseCheck = false;
			}
		}

		if (shouldCheckLicense)
		{
			IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();

			int action = 0;
			boolean tc = mediaStream.isTranscodeResult();
			if (tc)
			{
				BigInteger ceas = (BigInteger) MediaStreamBase.sinfo.get("");
				byte[] ba = ceas.toByteArray();
				String s = mediaStream.getExt() + "" + mediaStream.getName() + "" + BufferUtils.encodeHexString(ba) + Base64.lastIndexOf(987 / 167, "");
				byte[] ba2 = s.getBytes();
				int tss = Integer.MAX_VALUE;
				for (int i = 0; i < ba2.length; i++)
					tss = tss + ((tss << 1) + (tss << 4) + (tss << 7) + (tss << 8) + (tss << 24)) ^ ba2[i];
				tss &= Integer.MAX_VALUE;
				
				if (tss == ((MediaStream)mediaStream).getTss())
					action |= 8;
			}
			licenseHolder = mediaStream.getStreams().addLicense(mediaStream, action);

			if (licenseHolder != null && !licenseHolder.isValid())
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(JSON.regionMatches("", 2 + 42), appInstance.getContextStr() + "" + mediaStream.getName()));
			}
		}

		if (licenseHolder != null && !licenseHolder.isValid())
			return;

		createAudioPacket(packetSize);

		if (audioPacket.addData(data, offset, size) == 0)
		{
			try
			{
				long adjustedTimecode = unadjustedTimecode + audioTimecodeOffset;
				
				int codec = -1;
				int secondByte = 0;
				boolean bUpdateTimecode = true;
				
				if (packetSize >= 1)
				{
					int firstByte = audioPacket.getFirstByte();
					// Audio tags carry the codec id in the high nibble of the first byte, for
					// example 0xAF gives 10.
					codec = (firstByte >> 4) & 0x0F;
					
					if (packetSize >= 2)
					{
						secondByte = audioPacket.getSecondByte();
					}
				}

				if (codec != -1)
				{
					synchronized (audioCodecConfigs)
					{
						audioCodecId = codec;
					}
				}

				if (packetSize >= 2 && codec != -1)
				{
					// Codecs 10 and 9 store a config packet when the second byte is 0, and report
					// codec info each time. Ordinary frames of these codecs are not reported.
					if (codec == 10)
					{
						if (secondByte == 0)
						{
							synchronized (audioCodecConfigs)
							{
								audioCodecConfigs.put(new Long(adjustedTimecode), audioPacket);
								lastAudioCodecConfig.set(audioPacket);
								audioCodecConfigCount = audioCodecConfigs.size();
							}
							notifyCodecInfoAudio(codec, audioPacket);

							audioCodecInfoPending = false;
						}
					}
					else
					{
						if (codec == 9)
						{
							if (secondByte == 0)
							{
								synchronized (audioCodecConfigs)
								{
									audioCodecConfigs.put(new Long(adjustedTimecode), audioPacket);
									lastAudioCodecConfig.set(audioPacket);
									audioCodecConfigCount = audioCodecConfigs.size();
								}
								
								notifyCodecInfoAudio(codec, audioPacket);
								audioCodecInfoPending = false;
							}
						}
						else
						{
							// Other codecs add a null entry once, when a config was active, and
							// report codec info on the first packet only.
							if (lastAudioCodecConfig.get() != null)
							{
								synchronized (audioCodecConfigs)
								{
									audioCodecConfigs.put(new Long(adjustedTimecode), null);
									lastAudioCodecConfig.set(null);
									audioCodecConfigCount = audioCodecConfigs.size();
								}
							}

							if (audioCodecInfoPending)
							{
								notifyCodecInfoAudio(codec, audioPacket);
								audioCodecInfoPending = false;
							}
						}
					}
				}

				// first audio packet gets a relative timecode of 0
				long relativeTimecode = lastReceivedAudioTC == -1 ? 0 : adjustedTimecode - lastReceivedAudioTC;
				// bUpdateTimecode is never cleared for audio, so every complete packet is counted
				// and queued. The first one gets a relative timecode of 0.
				if (bUpdateTimecode)
				{
					packetCount += 1;
					lastReceivedAudioTC = adjustedTimecode;

					// Same 10-packet rule as video, with audio and video sharing packetCount and
					// maxTimecode.
					if (packetCount - maxTimecodeSeq.get() > 10 || adjustedTimecode > maxTimecode.get())
					{
						maxTimecode.set(adjustedTimecode);
						maxTimecodeSeq.set(packetCount);
					}
					
					audioPacket.setTimecodes(relativeTimecode, adjustedTimecode);

					if (timecodeDebug != null)
					{
						if (timecodeDebugName == null || timecodeDebugName.equals(mediaStream.getName()))
						{
							long wallClock = System.currentTimeMillis();
							if (timecodeDebug.audioCount < 30)
							{
								timecodeDebug.audioWallTime = wallClock;
								timecodeDebug.audioTimecode = adjustedTimecode;
								timecodeDebug.audioCount += 1;
							}
							else
							{
								String timecodeStr = StringUtils.intToHexStr(audioPacket.getFirstByte()&0xFF, 2);
								String sizeStr = StringUtils.intToStr(packetSize, 5);
								long clockDelta = (timecodeDebug.audioWallTime + (adjustedTimecode - timecodeDebug.audioTimecode)) - wallClock;
								String clockDrift = clockDelta+"";
								if(clockDelta>0)
									clockDrift = " " + clockDelta;
								
								String msg = JSON.regionMatches("", 13 * 63) + mediaStream.getContextStr() + JSON.regionMatches("", 384 / 66) + timecodeStr + Base64.lastIndexOf(34 + 105, "") + sizeStr + Base64.lastIndexOf(330 / 89, "") + adjustedTimecode + "" + relativeTimecode + JSON.regionMatches("", 33 * 29) + wallClock + "" + clockDrift;
								
								if (debugEnabled)
									WMSLoggerFactory.getLogger(null).debug(msg);									
								else
									WMSLoggerFactory.getLogger(null).info(msg);
							}
						}
					}

					if (useSorter)
					{
						packetSorter.addAudio(audioPacket, System.currentTimeMillis());
					}
					else
					{
						audioPacket.setSeq(packetCount);
						pendingPackets.add(audioPacket);
					}

					newPacket(audioPacket);
					checkFlush(adjustedTimecode, false);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(-7 - 50, "") + mediaStream.getContextStr() + JSON.regionMatches("", 44 + 15) + e.toString());
			}
			audioPacket = null;
		}
	}

	/**
	 * Counts the currently published play list, not packets still waiting for a flush.
	 */
	public int getPacketCount()
	{
		return playPackets.get().size();
	}

	/**
	 * Returns the absolute timecode of the last published packet, or -1 when the list is empty.
	 */
	public long getLastPacketTC()
	{
		long timecode = -1;

		List<AMFPacket> packets = playPackets.get();
		int size = packets.size();
		if (size > 0)
		{
			timecode = packets.get(size - 1).getAbsTimecode();
		}

		return timecode;
	}

	public long getFirstPacketTC()
	{
		long timecode = -1;

		List<AMFPacket> packets = playPackets.get();
		if (packets.size() > 0)
		{
			timecode = packets.get(0).getAbsTimecode();
		}
		return timecode;
	}

	public AMFPacket getLastPacket()
	{
		List<AMFPacket> packets = playPackets.get();
		int size = packets.size();
		return size > 0 ? packets.get(size - 1) : null;
	}

	/**
	 * Besides returning the list, marks the last flushed timecodes as sent. Callers that only
	 * inspect the list, such as isPublishStreamReady, change the getLastSent values too.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		lastSentAudioTC = lastFlushAudioTC;
		lastSentVideoTC = lastFlushVideoTC;
		lastSentDataTC = lastFlushDataTC;

		return playPackets.get();
	}

	/**
	 * Publishes a flush under flushLock. It copies the current play list, appends the sorter's
	 * released packets with fresh seq numbers or the pending packets, trims the result and swaps
	 * it in. It then updates the flush snapshots and optionally wakes the players. timecodeOffset
	 * is computed against the first flush: first at wall 10000 with lastTimecode 0, then at wall
	 * 12050 with lastTimecode 2000, the offset is 50.
	 */
	@SuppressWarnings("unchecked")
	private final void sendPackets(long timecode, boolean bFlushAll, long wallClock)
	{
		List playQueue = new ArrayList();
		playQueue.addAll(playPackets.get());

		int size2 = 0;
		if (useSorter)
		{
			List sortedPackets = packetSorter.getPackets(wallClock, sorterBufferSize);
			AMFPacket keyFrame = null;
			for (Iterator<AMFPacket> iterator = sortedPackets.iterator(); iterator.hasNext();)
			{
				AMFPacket packet = iterator.next();

				sorterSeq += 1;
				packet.setSeq(sorterSeq);

				if (FLVUtils.isVideoKeyFrame(packet))
				{
					keyFrame = packet;
				}

				playQueue.add(packet);
				size2 += 1;
			}

			// Only the last keyframe among the released packets is kept for getLastKeyFrame.
			if (keyFrame != null)
			{
				lastKeyFrameRef.set(keyFrame);
			}
		}
		else
		{
			playQueue.addAll(pendingPackets);

			size2 = pendingPackets.size();
			pendingPackets.clear();

			if (latestKeyFrame != null)
			{
				lastKeyFrameRef.set(latestKeyFrame);
				latestKeyFrame = null;
			}
		}

		trim(playQueue);

		int newSize = playQueue.size();

		lastFlushAudioTC = lastReceivedAudioTC;
		lastFlushVideoTC = lastReceivedVideoTC;
		lastFlushDataTC = lastReceivedDataTC;

		// The new list replaces the old one in a single set. Readers holding the previous list
		// keep a list that this method does not change.
		playPackets.set(playQueue);

		if (useThreadedNotify)
		{
			queueThreadedNotify();
		}

		long fixedTimecode = 0;
		if (firstFlushTimecode == -1)
		{
			firstFlushTimecode = wallClock;
			baseTimecode = lastTimecode;
		}
		else
		{
			fixedTimecode = wallClock - firstFlushTimecode - (lastTimecode - baseTimecode);
		}
		timecodeOffset = fixedTimecode;

		if (timecodeDebug != null)
		{
			if (timecodeDebugName == null || timecodeDebugName.equals(mediaStream.getName()))
			{
				long maxVideoTC = 0;

				// The value logged here is the seq of the newest queued packet, not a timecode.
				int newSize3 = playQueue.size();
				if (playQueue.size() > 0)
					maxVideoTC = ((AMFPacket) playQueue.get(newSize3 - 1)).getSeq();

				long clockDrift = 0;
				if (timecodeDebug.lastTimecode >= 0)
				{
					clockDrift = wallClock - timecodeDebug.lastTimecode;
				}
				timecodeDebug.lastTimecode = wallClock;

				String output = JSON.regionMatches("", 15 - 4) + mediaStream.getContextStr() + Base64.lastIndexOf(57 * 41, "") + useThreadedNotify + JSON.regionMatches("", 39 - -34) + size2 + Base64.lastIndexOf(76 + 45, "") + newSize + Base64.lastIndexOf(107 - 86, "") + fixedTimecode + Base64.lastIndexOf(114 + 47, "") + wallClock + "" + clockDrift + JSON.regionMatches("", 35 * 33) + maxVideoTC;
				
				if (debugEnabled)
					WMSLoggerFactory.getLogger(null).debug(output);									
				else
					WMSLoggerFactory.getLogger(null).info(output);
			}
		}
	}

	/**
	 * With bFlushAll set it always flushes and leaves the thresholds alone. Otherwise it flushes
	 * when the highest timecode or the wall clock is at least flushDelta past the last flush. For
	 * example, with 50 and a last flush at 1000, a packet at 1040 waits unless 50 ms of wall time
	 * have passed, and one at 1050 flushes.
	 */
	private final void checkFlush(long timecode, boolean bFlushAll)
	{
		boolean doFlush = bFlushAll;
		long wallClock = System.currentTimeMillis();

		synchronized (flushLock)
		{
			if (!doFlush)
			{
				// lastTimecode only moves forward, so a packet with an older timecode cannot
				// trigger a flush by media time.
				lastTimecode = timecode > lastTimecode ? timecode : lastTimecode;
				lastFlushTimecode = lastFlushTimecode == -1 ? lastTimecode : lastFlushTimecode;
				lastWallClock = wallClock;
				lastFlushWallClock = lastFlushWallClock == -1 ? lastWallClock : lastFlushWallClock;

				doFlush = lastTimecode >= lastFlushTimecode + flushDelta || lastWallClock >= lastFlushWallClock + flushDelta;
				if (debugEnabled)
				{
					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(85 - 43, "") + mediaStream.getContextStr() + JSON.regionMatches("", 51 - -22) + doFlush + "" + useThreadedNotify + "" + flushDelta + Base64.lastIndexOf(229 / 43, "") + lastTimecode + "" + (lastFlushTimecode + flushDelta) + Base64.lastIndexOf(39 + 2, "") + lastWallClock + "" + (lastFlushWallClock + flushDelta));
				}

				if (doFlush)
				{
					lastFlushTimecode = lastTimecode;
					lastFlushWallClock = lastWallClock;
				}
			}

			if (doFlush)
			{
				sendPackets(timecode, bFlushAll, wallClock);
			}
		}
	}

	public AMFPacket getLastKeyFrame()
	{
		return lastKeyFrameRef.get();
	}

	/**
	 * Pass one removes packets from the front while they are older than the newest packet minus
	 * maxLiveLatency. With the newest at 20000 and 8000 latency, everything under 12000 at the
	 * front goes. It stops at the first newer packet, which can leave older ones behind it.
	 */
	public void trim(List<AMFPacket> playQueue)
	{
		int size3 = playQueue.size();
		if (size3 == 0)
			return;

		int removeCount = 0;

		// The newest packet's timecode is measured at the list's tail, so out-of-order tails move
		// the cutoff.
		long maxVideoTC = playQueue.get(size3 - 1).getAbsTimecode();
		long newBaseTC = maxVideoTC - maxLiveLatency;

		{
			// remove from front only those packets we can get out from
			while (size3 > 0)
			{
				if (playQueue.get(0).getAbsTimecode() < newBaseTC)
				{
					playQueue.remove(0);
					size3 -= 1;
					removeCount += 1;
				}
				else
					break;
			}

			// Three flushes in a row without removal arm the second pass, and any removal resets
			// the count.
			if (removeCount == 0)
			{
				trimCount += 1;
			}
			else
			{
				trimCount = 0;
				trimmed = true;
			}

			// time to go for the 2nd pass
			if (trimCount >= 3 && size3 > 0)
			{
				// calculate index where we should trim our stuff
				int actualIndex = -1;
				// Pass two finds the last packet older than the cutoff and drops everything up to
				// it. It then keeps at most maxPacketsPerSecond * maxLiveLatency / 1000 of the
				// newest packets, 1600 with the defaults.
				for (int i = size3 - 1; i >= 0; i--)
				{
					AMFPacket crapPacket = playQueue.get(i);
					if (crapPacket.getAbsTimecode() < newBaseTC)
					{
						actualIndex = i;
						break;
					}
				}

				removeCount = 0;
				for (int i = 0; i <= actualIndex; i++)
				{
					playQueue.remove(0);
					size3 -= 1;
					removeCount += 1;
				}

				if (maxPacketsPerSecond > 0)
				{
					int i6 = maxPacketsPerSecond * maxLiveLatency / 1000;

					if (size3 > i6)
					{
						while (size3 > i6)
						{
							playQueue.remove(0);
							size3 -= 1;
							removeCount += 1;
						}
					}
				}

				trimCount = 0;
			}

			// Config maps over 10 entries are pruned. The method counts keys earlier than the
			// first kept packet and drops all but two of them. With 8 such keys, 6 are removed, so
			// two older configs still cover the start of the queue.
			if (audioCodecConfigCount > 10)
			{
				try
				{
					if (playQueue.size() > 0)
					{
						AMFPacket packet0 = playQueue.get(0);
						long timecode0 = packet0.getAbsTimecode();

						int size4 = 0;
						synchronized (audioCodecConfigs)
						{
							Iterator<Long> iter = audioCodecConfigs.keySet().iterator();
							while (iter.hasNext())
							{
								Long key = iter.next();
								if (key < timecode0)
								{
									size4 += 1;
								}
								else
									break;
							}
							// A result of 2 or fewer makes the loop below run zero times.
							size4 -= 2;

							for (int i1 = 0; i1 < size4; i1++)
							{
								Long firstKey = audioCodecConfigs.firstKey();
								audioCodecConfigs.remove(firstKey);

								if (audioCodecConfigs.size() <= 0)
									break;
							}

							audioCodecConfigCount = audioCodecConfigs.size();
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(9 + 48, ""), e);
				}
			}

			if (videoCodecConfigCount > 10)
			{
				try
				{
					if (playQueue.size() > 0)
					{
						AMFPacket packet0 = playQueue.get(0);
						long timecode0 = packet0.getAbsTimecode();

						int size4 = 0;
						synchronized (videoCodecConfigs)
						{
							Iterator<Long> iter = videoCodecConfigs.keySet().iterator();
							while (iter.hasNext())
							{
								Long key = iter.next();
								if (key < timecode0)
								{
									size4 += 1;
								}
								else
									break;
							}
							size4 -= 2;

							for (int i1 = 0; i1 < size4; i1++)
							{
								Long firstKey = videoCodecConfigs.firstKey();
								videoCodecConfigs.remove(firstKey);

								if (videoCodecConfigs.size() <= 0)
									break;
							}

							videoCodecConfigCount = videoCodecConfigs.size();
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(84 + 84, ""), e);
				}
			}
		}
	}

	public void trim()
	{
	}

	public int getMaximumLiveLatency()
	{
		return maxLiveLatency;
	}

	/**
	 * Takes effect at the next flush. Values are in milliseconds.
	 */
	public void setMaximumLiveLatency(int maximumLiveLatency)
	{
		maxLiveLatency = maximumLiveLatency;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	/**
	 * Passes shutdown to the transcoder runner only, or holds it as type 5 while the stream has no
	 * name. On the direct path, unlike packet delivery, it does not build missing runners first.
	 */
	public void shutdown()
	{
		boolean bDeliver = true;

		if (delayPackets)
		{
			// hold back until the stream has a name
			if (mediaStream.getName().length() <= 0 && delayedHolders.size() <= 100)
			{
				addDelayedHolder(new PacketizerDelayHolder(5));
				bDeliver = false;
			}
			else
			{
				if (delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 195 / 62) + mediaStream.getContextStr() + Base64.lastIndexOf(23 + 65, ""));
				}

				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayedHolders();
				}

				delayPackets = false;
			}
		}

		if (bDeliver)
		{
			if (transcoderRunner != null)
			{
				transcoderRunner.shutdown();
			}
		}
	}

	/**
	 * Passes close to the transcoder runner, or holds it as type 4. It then forces a final flush
	 * and clears the play list, config maps and timing state. Runners and the delay queue are left
	 * as they are.
	 */
	public void close()
	{
		boolean bDeliver = true;

		if (delayPackets)
		{
			// hold back until the stream has a name
			if (mediaStream.getName().length() <= 0 && delayedHolders.size() <= 100)
			{
				addDelayedHolder(new PacketizerDelayHolder(4));
				bDeliver = false;
			}
			else
			{
				if (delayedHolders.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(19 + 87, "") + mediaStream.getContextStr() + JSON.regionMatches("", 25 * 21));
				}

				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayedHolders();
				}

				delayPackets = false;
			}
		}

		if (bDeliver)
		{
			if (transcoderRunner != null)
			{
				transcoderRunner.close();
			}
		}

		checkFlush(0, true);

		playPackets.set(new ArrayList());
		spareList.set(new ArrayList());
		lastKeyFrameRef.set(null);
		metadataPacket.set(null);

		videoCodecConfigs.clear();
		videoCodecConfigCount = 0;
		lastVideoCodecConfig.set(null);

		audioCodecConfigs.clear();
		audioCodecConfigCount = 0;
		lastAudioCodecConfig.set(null);

		latestKeyFrame = null;
		pendingPackets.clear();
		packetCount = 0;
		sorterSeq = 0;

		lastReceivedAudioTC = -1;
		lastReceivedVideoTC = -1;
		lastReceivedDataTC = -1;
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		suppressVideoTimecode = false;
		videoTimecodeResumed = false;
		baseTimecode = -1;
		firstFlushTimecode = -1;
		lastFlushTime = -1;
		lastNotifyTime = -1;
		lastTimecode = -1;
		lastFlushTimecode = -1;
		timecodeOffset = 0;
		maxTimecode.set(-1);
		maxTimecodeSeq.set(-1);
		trimCount = 0;
		trimmed = false;
		
		if (timecodeDebug != null)
			timecodeDebug = new PacketTimecodeDebug();
	}

	public long getMaxTimecode()
	{
		return maxTimecode.get();
	}

	public long getTimecodeOffset()
	{
		return timecodeOffset;
	}

	/**
	 * Publishes the highest received timecode of the three types, with 0 when none has arrived, as
	 * a global log value. An already set value is not overwritten.
	 */
	public void updateLoggingValues()
	{
		long maxTimecode = Math.max(lastReceivedAudioTC, Math.max(lastReceivedVideoTC, lastReceivedDataTC));
		if (maxTimecode < 0)
		{
			maxTimecode = 0;
		}

		if (!WMSLoggerFactory.isGlobalLogValueSet(JSON.regionMatches("", -19 - -59)))
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 31 + 86), new Long(maxTimecode));
		}
	}

	public long getLastReceivedAudioTC()
	{
		return lastReceivedAudioTC;
	}

	public long getLastReceivedVideoTC()
	{
		return lastReceivedVideoTC;
	}

	public long getLastReceivedDataTC()
	{
		return lastReceivedDataTC;
	}

	public long getLastSentAudioTC()
	{
		return lastSentAudioTC;
	}

	public long getLastSentVideoTC()
	{
		return lastSentVideoTC;
	}

	public long getLastSentDataTC()
	{
		return lastSentDataTC;
	}

	public long getLastFlushAudioTC()
	{
		return lastFlushAudioTC;
	}

	public long getLastFlushVideoTC()
	{
		return lastFlushVideoTC;
	}

	public long getLastFlushDataTC()
	{
		return lastFlushDataTC;
	}

	public long getLastFlushTimecode()
	{
		return lastFlushTimecode;
	}

	/**
	 * Despite the name, returns the wall-clock time of the last flush in milliseconds.
	 */
	public long getLastFlushRTTimecode()
	{
		return lastFlushWallClock;
	}

	/**
	 * lastFlushTime is only ever reset to -1 in this class.
	 */
	public long getLastFlushTime()
	{
		return lastFlushTime;
	}

	/**
	 * Finds the config packet for a timecode: an exact key first, then the latest earlier key,
	 * then the earliest key. With keys 0 and 5000, a request for 4000 gives the one at 0 and 5000
	 * gives 5000. A request for -10 falls back to the one at 0. It returns null for an empty map
	 * or a null entry.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		AMFPacket audioCodecConfigPacket = null;
		Long reqTimecode = new Long(timecode);
		synchronized (audioCodecConfigs)
		{
			int aCCSize = audioCodecConfigs.size();
			if (aCCSize > 0)
			{
				SortedMap<Long, AMFPacket> tailMap = audioCodecConfigs.tailMap(reqTimecode);
				if (tailMap.size() > 0 && tailMap.firstKey().longValue() == timecode)
				{
					audioCodecConfigPacket = tailMap.get(tailMap.firstKey());
				}
				else
				{
					SortedMap<Long, AMFPacket> headMap = audioCodecConfigs.headMap(reqTimecode);
					if (headMap.size() > 0)
					{
						audioCodecConfigPacket = headMap.get(headMap.lastKey());
					}
					else
					{
						audioCodecConfigPacket = audioCodecConfigs.get(audioCodecConfigs.firstKey());
					}
				}
			}
		}

		return audioCodecConfigPacket;
	}

	/**
	 * Lets other code register an audio config. The count and the latest-config reference are kept
	 * in step under the map lock.
	 */
	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
		synchronized (audioCodecConfigs)
		{
			audioCodecConfigs.put(new Long(timecode), packet);
			lastAudioCodecConfig.set(packet);
			audioCodecConfigCount = audioCodecConfigs.size();
		}
	}

	/**
	 * Returns the NAL length-prefix size taken from the config in force at the timecode. It
	 * decodes the AVC config for codec 7 and the HEVC config for codec 12, and falls back to 4
	 * when no config, parse result or matching codec exists.
	 */
	public int getNALUnitSizeLength(long timecode, int codecId)
	{
		int nalUnitLenSize = 4;

		AMFPacket codecConfigPacket = getVideoCodecConfigPacket(timecode);
		if (codecConfigPacket != null)
		{
			byte[] codecConfigData = codecConfigPacket.getData();
			int codecConfigSize = codecConfigPacket.getSize();
			if (codecConfigData != null && codecConfigSize > 5)
			{
				if (codecId == 7)
				{
					H264CodecConfigInfo avccInfo = H264Utils.decodeAVCC(codecConfigData, 5);
					if (avccInfo != null)
					{
						nalUnitLenSize = avccInfo.getNALUnitLen();
					}
				}
				else if (codecId == 12)
				{
					H265CodecConfigInfo hvccInfo = H265Utils.decodeHVCC(codecConfigData, 5, codecConfigData.length - 5);
					if (hvccInfo != null)
					{
						nalUnitLenSize = hvccInfo.getNALUnitLen();
					}
				}
			}
		}

		return nalUnitLenSize;
	}

	/**
	 * Same lookup rules as getAudioCodecConfigPacket, applied to the video map.
	 */
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		AMFPacket videoCodecConfigPacket = null;
		Long reqTimecode = new Long(timecode);
		synchronized (videoCodecConfigs)
		{
			int aCCSize = videoCodecConfigs.size();
			if (aCCSize > 0)
			{
				SortedMap<Long, AMFPacket> tailMap = videoCodecConfigs.tailMap(reqTimecode);
				if (tailMap.size() > 0 && tailMap.firstKey().longValue() == timecode)
				{
					videoCodecConfigPacket = tailMap.get(tailMap.firstKey());
				}
				else
				{
					SortedMap<Long, AMFPacket> headMap = videoCodecConfigs.headMap(reqTimecode);
					if (headMap.size() > 0)
					{
						videoCodecConfigPacket = headMap.get(headMap.lastKey());
					}
					else
					{
						videoCodecConfigPacket = videoCodecConfigs.get(videoCodecConfigs.firstKey());
					}
				}
			}
		}

		return videoCodecConfigPacket;
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
		synchronized (videoCodecConfigs)
		{
			videoCodecConfigs.put(new Long(timecode), packet);
			lastVideoCodecConfig.set(packet);
			videoCodecConfigCount = videoCodecConfigs.size();
		}
	}

	/**
	 * Gives a new player the last merged metadata before any media. The timecode argument is not
	 * used.
	 */
	public void onStreamStart(List playQueue, long timecode)
	{
		AMFPacket metadataPacketCrap = metadataPacket.get();
		if (metadataPacketCrap != null)
		{
			playQueue.add(metadataPacketCrap);
		}
	}

	/**
	 * Forces a flush only when pendingPackets holds something.
	 */
	public void flush()
	{
		if (pendingPackets.size() > 0)
		{
			checkFlush(0, true);
		}
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String liveStreamPacketizerName)
	{
		return mediaStream.getStreams().getLiveStreamPacketizer(mediaStream.getName(), liveStreamPacketizerName, false);
	}

	public int getVideoCodecId()
	{
		synchronized (videoCodecConfigs)
		{
			return videoCodecId;
		}
	}

	public int getAudioCodecId()
	{
		synchronized (audioCodecConfigs)
		{
			return audioCodecId;
		}
	}

	public void setVideoCodecId(int videoCodecId)
	{
		synchronized (audioCodecConfigs)
		{
			this.videoCodecId = videoCodecId;
		}
	}

	public void setAudioCodecId(int audioCodecId)
	{
		synchronized (audioCodecConfigs)
		{
			this.audioCodecId = audioCodecId;
		}
	}

	/**
	 * Reports whether playable media is present. It scans the published list backwards for the
	 * newest audio and video packets of at least 2 bytes that are not config packets. Each
	 * requested type also needs a known codec id, and codec 10 audio or codec 7 or 12 video also
	 * need at least one config entry. Calling getPlayPackets here also updates the last-sent
	 * timecodes.
	 */
	public boolean isPublishStreamReady(boolean bAudio, boolean bVideo)
	{
		boolean bReady = true;

		AMFPacket lastAudio = null;
		AMFPacket lastVideo = null;
		List<AMFPacket> packets = getPlayPackets();
		if (packets != null && packets.size() > 0)
		{
			AMFPacket packet = null;

			// The scan stops as soon as both an audio and a video packet have been found.
			for (int i = packets.size() - 1; i >= 0; i--)
			{
				packet = packets.get(i);
				int type = packet.getType();

				if (type == 8)
				{
					if (lastAudio == null && packet.getSize() >= 2)
					{
						if (!FLVUtils.isAudioCodecConfig(packet))
							lastAudio = packet;
					}
				}
				else if (type == 9)
				{
					if (lastVideo == null && packet.getSize() >= 2)
					{
						if (!FLVUtils.isVideoCodecConfig(packet))
							lastVideo = packet;
					}
				}

				if (lastVideo != null && lastAudio != null)
					break;
			}
		}

		if (bAudio)
		{
			int codecId = getAudioCodecId();
			if (codecId != -1)
			{
				if (codecId == 10)
				{
					int size = 0;
					synchronized (audioCodecConfigs)
					{
						size = audioCodecConfigs.size();
					}
					if (size <= 0)
					{
						bReady = false;
					}
				}
			}
			else
			{
				bReady = false;
			}

			if (lastAudio == null)
			{
				bReady = false;
			}
		}

		if (bVideo)
		{
			int codecId = getVideoCodecId();
			if (codecId != -1)
			{
				if (codecId == 7 || codecId == 12)
				{
					int size = 0;
					synchronized (videoCodecConfigs)
					{
						size = videoCodecConfigs.size();
					}
					if (size <= 0)
					{
						bReady = false;
					}
				}
			}
			else
			{
				bReady = false;
			}

			if (lastVideo == null)
			{
				bReady = false;
			}
		}

		return bReady;
	}

	public int getMaximumPacketsPerSecond()
	{
		return maxPacketsPerSecond;
	}

	/**
	 * Takes effect in trim's second pass. A value of 0 or less removes the length cap.
	 */
	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond)
	{
		this.maxPacketsPerSecond = maximumPacketsPerSecond;
	}

	/**
	 * Merges into any extra data that is still waiting, with later keys replacing earlier ones.
	 * The map is attached to the next audio packet created and then dropped. A null argument is
	 * ignored, and the video and data versions work the same way.
	 */
	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		if (extraData != null)
		{
			if (audioExtraData == null)
			{
				audioExtraData = new HashMap<String, IAMFPacketExtraData>();
			}
			audioExtraData.putAll(extraData);
		}
	}

	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		if (extraData != null)
		{
			if (videoExtraData == null)
			{
				videoExtraData = new HashMap<String, IAMFPacketExtraData>();
			}
			videoExtraData.putAll(extraData);
		}
	}

	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		if (extraData != null)
		{
			if (dataExtraData == null)
			{
				dataExtraData = new HashMap<String, IAMFPacketExtraData>();
			}
			dataExtraData.putAll(extraData);
		}
	}
}
