/*
 * Turns a live stream's audio, video and data packets into DvrPacketHolder objects, groups them
 * into chunks, and drives an IDvrPacketWriter through startChunk, addToChunk and endChunk calls.
 * handlePacket can reorder packets through a LiveReceiverPacketSorter before handlePacketSorted
 * filters them by allowed media type. handlePacketSorted captures codec configuration (H.264 AVCC,
 * AAC config, MP3 frame header), drops out-of-order packets, derives 90 kHz timecodes from audio
 * sample counts, and bundles audio packets into groups. handleHolder keeps held-back holders in
 * pendingHolders and replays them whenever handleHolderInternal asks for a flush;
 * handleHolderInternal is where chunk breaks are decided. setChunkWriter and initCapabilities
 * should be called before packets arrive, because resolving the codecs calls into the writer.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.apache.log4j.Level;

/**
 * Helper class that analyzes stream packets, groups the packets into DvrPacketHolders, and forwards the packet holders to the DvrPacketWriter
 * once a GOP of media is ready to save.
 */
public class DvrPacketHandler
{

	/**
	 * Class handed to WMSLoggerFactory.getLogger for every log call in this handler.
	 */
	private static final Class<DvrPacketHandler> logClass = DvrPacketHandler.class;
	
	//
	// Packet ordering
	private boolean forceChunkBreak = false;
	/**
	 * While true, video packets are not written until the first keyframe arrives. It starts from
	 * canRecordVideo(), so audio-only recording never waits for a key.
	 */
	private boolean waitingForVideoKey = true;

	//
	// Audio/video/data ordering
	private long lastAudioTimecode = -1l;
	/**
	 * Last accepted timecode per packet type, in milliseconds; -1 means none yet. A packet older
	 * than the value for its type counts as out of order.
	 */
	private long lastVideoTimecode = -1l;
	private long lastDataTimecode = -1l;
	/**
	 * These two are not updated by codec config packets, so they track only real media frames.
	 */
	private long lastAudioFrameTimecode = -1l; // excludes codec config packets
	private long lastVideoFrameTimecode = -1l; // excludes codec config packets

	//
	// Audio sample rate
	private AACFrame aacFrame = null;
	/**
	 * Sample rate from the last decoded AAC config. It is compared on each AAC frame to detect a
	 * rate change, which restarts the sample position.
	 */
	private int aacSampleRate = -1;
	/**
	 * Running AAC sample count since the stream start, in samples; it is used to rebuild an exact
	 * 90 kHz timecode when the packet timecode agrees with it.
	 */
	private long audioSamplePosition = -1l;

	//
	// MP3 sample rate
	private int mp3SampleRate = -1;
	/**
	 * MP3 counterpart of audioSamplePosition, which is kept separately so that AAC and MP3 state
	 * never mix.
	 */
	private long mp3SamplePosition = -1l;
	/**
	 * Audio group under construction: a holder with no packet of its own that collects
	 * audioGroupSize audio holders before being passed to handleHolder as one unit.
	 */
	private DvrPacketHolder audioHolder = null;

	//
	// Codecs
	private int videoCodecId = -1;
	/**
	 * Codec ids come from the stream's publish info and are each latched the first time they are
	 * not -1.
	 */
	private int audioCodecId = -1;
	/**
	 * Latched true once handleHolderInternal decides it knows enough codecs (or has waited long
	 * enough). Before that, media holders are only queued.
	 */
	private boolean codecsResolved = false;
	/**
	 * Timecode of the first audio or video holder seen while the codecs were unresolved;
	 * waitForCodecTime is measured from here.
	 */
	private long firstTimecode = -1;

	//
	// Chunking settings
	private int chunkMode = 1;
	/**
	 * Holders held back by handleHolderInternal (addHolder) that wait for the next flush replay in
	 * handleHolder.
	 */
	private List<DvrPacketHolder> pendingHolders = new ArrayList<DvrPacketHolder>();
	/**
	 * Number of audio packets bundled into each audio group holder; the default 3 means every
	 * third accepted audio packet reaches handleHolder.
	 */
	private int audioGroupSize = 3;
	/**
	 * Milliseconds of media to buffer while codec ids are still unknown before resolving anyway.
	 */
	private int waitForCodecTime = 8000;
	/**
	 * A keyframe may end a chunk only once its pts is more than this many milliseconds past the
	 * chunk start.
	 */
	private int chunkDurationMinimum = 1500;
	/**
	 * Chunk length in milliseconds used when there is no valid video codec, and for long audio
	 * runs without video.
	 */
	private int chunkTargetDuration = 2000;
	/**
	 * Queue length above which the codec wait is cut short and a pending or eligible break is
	 * forced.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * Non-config audio or video packets whose getTimecode() exceeds this value are logged and
	 * dropped.
	 */
	private int packetDurationMaximum = 5000;
	/**
	 * Keyframe count after which a new keyframe forces a chunk break even if the minimum duration
	 * has not passed.
	 */
	private int maxChunkKeyCount = 50;
	/**
	 * When true, the video composition offset is added to the holder timecode before duration
	 * checks.
	 */
	private boolean chunkBreakOnPts = true;
	private boolean debugAacTimecodes = false;
	private boolean debugMp3Timecodes = false;
	/**
	 * Buffers reused for every MP3 frame in the write path, allocated lazily on the first MP3
	 * packet.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;

	//
	// Current Chunk
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	/**
	 * Per-chunk codec info and whether it has already been passed to the writer; cleared at each
	 * chunk break so each chunk gets its own codec info.
	 */
	private boolean audioCodecInfoSent = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoCodecInfoSent = false;
	/**
	 * Timecode and end time of the last audio holder in the current chunk. The end time decides
	 * when a pending keyframe break may be taken.
	 */
	private long chunkAudioTimecode = -1l;
	private long chunkAudioEnd = -1l;
	/**
	 * Timecode of the keyframe that set chunkKeyBreakPending. Audio keeps going into the old chunk
	 * until its end time passes this value.
	 */
	private long chunkVideoKeyTimecode = -1l;
	private boolean chunkKeyBreakPending = false;
	/**
	 * Decode timecode, pts and UTC time of the first holder in the current chunk; -1 until a
	 * holder initializes them after a break.
	 */
	private long chunkStartTimecode = -1l;
	private long chunkStartPts = -1;
	private long chunkStartUtc = -1l;
	/**
	 * Keyframes seen in the current chunk, compared with maxChunkKeyCount.
	 */
	private long videoKeyCount = 0;

	//
	// Group Duration Calculations
	private long audioDurationSum = 0;
	/**
	 * audioDurationSum accumulates audio time over the whole chunk. audioPacketCount is reset by
	 * each video holder, so it counts audio holders since the last video.
	 */
	private long audioPacketCount = 0;

	//
	// Chunking/recording operations
	private boolean startChunkSent = false;
	/**
	 * A chunk break sets chunkBreakPending, plus endChunkNeeded when a chunk was started. The next
	 * call to handleHolderInternal acts on both flags.
	 */
	private boolean endChunkNeeded = false;
	private boolean chunkBreakPending = false;
	private IDvrPacketWriter chunkWriter = null;
	/**
	 * Prefix for log lines that identifies the application, instance and stream; built in
	 * buildContextString.
	 */
	private String contextString = "";

	//
	// Recording status
	private int audioOutOfOrderCount = 0;
	/**
	 * Counts consecutive out-of-order packets. Each accepted packet of that type resets it, and
	 * more than 10 resets the stream.
	 */
	private int videoOutOfOrderCount = 0;
	private boolean logAudioOrderWarning = true;
	/**
	 * One warning per reset for each type, so a burst of late packets does not flood the log.
	 */
	private boolean logVideoOrderWarning = true;
	private MediaCodecInfoAudio audioCodecConfigInfo = null;
	/**
	 * Codec info built from the latest config packet (or MP3 header) and attached to each later
	 * holder of that media type.
	 */
	private MediaCodecInfoVideo videoCodecConfigInfo = null;
	private AMFPacket videoConfigPacket = null;
	/**
	 * metadataSent limits onMetaData to one send per reset. metaDataPacket is the stream's own
	 * metadata data packet, captured in handlePacketSorted.
	 */
	private boolean metadataSent = false;
	private AMFPacket metaDataPacket = null;

	//
	// Module capabilities
	private boolean audioAllowed = true;
	/**
	 * Set by initCapabilities. They decide which packets are ignored and which codec ids must be
	 * known before the codecs count as resolved.
	 */
	private boolean videoAllowed = true;
	private boolean dataAllowed = true;

	//
	// Debugging
	private boolean debugRawPackets = false;
	/**
	 * Raw packet logging stops after this many packets; 0 means no limit.
	 */
	private int debugRawPacketLimit = 200;
	private int debugRawPacketCount = 0;
	private static boolean debug = false;
	/**
	 * When true, the holders dropped by the flush loop limit are logged at WARN.
	 */
	private boolean debugTossedHolders = false;

	// ***** Packet sorter
	private int packetSortTime = 0;
	/**
	 * Reorder buffer keyed on wall-clock arrival time. It is used only when packetSortTime is
	 * positive.
	 */
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * Call before packets arrive; it also re-arms the wait for a video keyframe when video is
	 * allowed.
	 */
	public void initCapabilities(boolean audio, boolean video, boolean data)
	{
		this.audioAllowed = audio;
		this.videoAllowed = video;
		this.dataAllowed = data;
		this.waitingForVideoKey = this.canRecordVideo();
	}

	/**
	 * Clears ordering and pending state for a new stream but keeps the resolved codecs, chunk
	 * state and audio sample positions.
	 */
	public void startStream(IMediaStream stream)
	{
		if (stream != null)
			this.contextString = buildContextString(stream);
		this.resetState();
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(612 / 187, "") + this.contextName() + "");
	}

	/**
	 * Like startStream, but also sets forceChunkBreak. The next video keyframe (or, with no valid
	 * video codec, the next holder) then ends the current chunk whatever its duration.
	 */
	public void resetStream(IMediaStream stream)
	{
		if (stream != null)
			this.contextString = buildContextString(stream);
		this.resetState();
		// handleHolderInternal consumes and clears this flag at the first qualifying holder.
		this.forceChunkBreak = true;
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(-66 - 49, "") + this.contextName() + "");
	}

	/**
	 * Holders still in pendingHolders are discarded, not written. The packet sorter is replaced,
	 * so packets buffered in the old one are dropped too.
	 */
	private final void resetState()
	{
		//
		// Ordering
		this.audioOutOfOrderCount = 0;
		this.videoOutOfOrderCount = 0;
		this.logAudioOrderWarning = true;
		this.logVideoOrderWarning = true;
		this.lastAudioTimecode = -1l;
		this.lastVideoTimecode = -1l;
		this.lastDataTimecode = -1l;
		this.lastAudioFrameTimecode = -1l;
		this.lastVideoFrameTimecode = -1l;
		this.waitingForVideoKey = this.canRecordVideo();
		this.metadataSent = false;
		this.pendingHolders.clear();

		//
		// Ensure a new packet sorter on reset
		this.packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Debug dump of one packet: timecode, key and codec-config flags, and codec id for video and
	 * audio; timecode only for data and other types.
	 */
	private final void logPacket(DvrAMFPacket packet)
	{
		String contextString = String.format(Base64.lastIndexOf(125 / 36, ""), this.contextName());
		int packetType = packet.getType();
		if (packetType == 9) // video
		{
			boolean isKey = FLVUtils.isVideoKeyFrame(packet);
			boolean isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
			int videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(1212 / 230, ""), contextString, packet.getAbsTimecode(), (isKey ? Base64.lastIndexOf(-11 - -14, "") : Base64.lastIndexOf(116 + 108, "")), (isCodecConfig ? JSON.regionMatches("", 899 / 166) : Base64.lastIndexOf(-8 - 51, "efghi")), videoCodec, packet));
		}
		else if (packetType == 8) // audio
		{
			boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
			int audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(-8 - -22, ""), contextString, packet.getAbsTimecode(), (isCodecConfig ? Base64.lastIndexOf(491 / 75, "") : JSON.regionMatches("pqrst", 16 + 64)), audioCodec, packet));
		}
		else if (packetType == 18) // data
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 1229 / 178), contextString, packet.getAbsTimecode(), packet));
		}
		else
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", -11 - -27), packet.getAbsTimecode(), contextString, packet.getAbsTimecode(), packet));
	}

	/**
	 * Entry point for every incoming packet. With packetSortTime at 0 or below, packets go
	 * straight through in arrival order.
	 */
	public void handlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
		if (debugRawPackets)
		{
			// ***** Raw packet dump
			if (debugRawPacketLimit == 0 || debugRawPacketCount < debugRawPacketLimit)
			{
				debugRawPacketCount++;
				logPacket(packet);
			}
		}

		// If the packet sorter is enabled (> 0), add the packet and pass
		// through any ready packets; otherwise, pass the packet through
		// immediately.
		if (packetSortTime <= 0)
			handlePacketSorted(stream, packet);
		else
		{
			// The sorter is fed wall-clock time, so the reorder window is real time, not stream
			// time. Packets it releases are handled in the order it returns them.
			long systemTime = System.currentTimeMillis();
			packetSorter.addPacket(packet, systemTime);
			List<DvrAMFPacket> sortedPackets = packetSorter.getPackets(systemTime, packetSortTime);
			if (sortedPackets.size() > 0)
			{
				for (DvrAMFPacket sortedPacket : sortedPackets)
					handlePacketSorted(stream, sortedPacket);
			}
		}
	}

	/**
	 * Filters, classifies and timestamps one packet, then turns it into a holder for handleHolder.
	 * Exceptions are logged and drop only this packet.
	 */
	public void handlePacketSorted(IMediaStream stream, DvrAMFPacket packet)
	{
		try
		{
			int packetType = packet.getType();

			if (shouldIgnorePacket(packet, packetType))
				return;

			// Stream timecodes are in milliseconds, so multiplying by 90 gives a 90 kHz clock,
			// e.g. 1000 ms -> 90000. Audio may replace it with a value derived from sample counts.
			long packetTimecode = packet.getAbsTimecode(), packetTimecode90k = packetTimecode * 90l;
			int packetSize = packet.getSize();
			// Zero-length packets carry nothing to record and are dropped before any state
			// changes.
			if (packetSize <= 0)
				return;
			// writeOut becomes false for video before the first keyframe and for unknown packet
			// types.
			boolean isKey = false, isCodecConfig = false, writeOut = true;
			int videoCodec = -1, audioCodec = -1;

			//
			// Remember the stream's metadata packet
			if (packetType == 18)
			{
				try
				{
					// Data packets are scanned only to capture the stream metadata packet. They
					// are still recorded below as ordinary data holders.
					byte[] dataBytes = packet.getData();
					if (dataBytes != null && dataBytes.length > 0)
					{
						int offset = 0;
						// A leading zero byte is skipped so that AMF decoding starts at the first
						// real value.
						if (dataBytes[0] == (byte) 0x00)
							offset += 1;
						AMFDataList dataList = new AMFDataList(dataBytes, offset, dataBytes.length - offset);
						// Needs at least two entries with a string first. After an optional
						// leading indicator string is removed, the next string must match a
						// handler name for the packet to be kept.
						if (dataList.size() > 1 && dataList.get(0).getType() == 2) // string entry
						{
							// ***** Drop the first entry if it matches ***** //
							String metaDataIndicator = dataList.getString(0);
							if (metaDataIndicator.equals(JSON.regionMatches("", 96 + 16)))
								dataList.remove(0);
							if (dataList.size() > 1 && dataList.get(0).getType() == 2)
							{
								String handlerName = dataList.getString(0);
								// ***** If the name matches, keep the packet ***** //
								if (handlerName.equalsIgnoreCase(JSON.regionMatches("", 44 + 47)))
									this.metaDataPacket = packet;
							}
						}
					}
				}
				catch (Exception eProcess)
				{
					WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 95 + 50) + this.contextName() + JSON.regionMatches("", 36 - -13), eProcess);
				}
			}

			//
			// Set codecs
			if (this.codecsResolved == false)
			{
				// Codec ids are read only for allowed media types. Each is set once and then never
				// changes, even if the publisher changes codecs.
				if (this.videoCodecId == -1 && this.canRecordVideo())
				{
					int codec = stream.getPublishVideoCodecId();
					if (codec != -1)
					{
						WMSLoggerFactory.getLogger(logClass).info(JSON.regionMatches("", 708 / 211) + this.contextName() + Base64.lastIndexOf(15 + 18, "") + FLVUtils.videoCodecToString(codec) + JSON.regionMatches("", 32 - 22) + this.isValidVideoCodec(codec));
						this.videoCodecId = codec;
					}
				}

				if (this.audioCodecId == -1 && this.canRecordAudio())
				{
					int codec = stream.getPublishAudioCodecId();
					if (codec != -1)
					{
						WMSLoggerFactory.getLogger(logClass).info(JSON.regionMatches("", 252 / 70) + this.contextName() + JSON.regionMatches("", 84 - 44) + FLVUtils.audioCodecToString(codec) + JSON.regionMatches("", 559 / 177) + this.isValidAudioCodec(codec));
						this.audioCodecId = codec;
					}
				}
			}

			if (packetType == 9)
			{
				isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
				isKey = FLVUtils.isVideoKeyFrame(packet);

				videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
				if (isCodecConfig && videoCodec == 7) // H.264
				{
					// The FLV AVC video tag has a 5-byte header (flags, packet type, composition
					// time), so the AVCC record starts at offset 5.
					H264CodecConfigInfo avccInfo = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
					if (avccInfo != null)
					{
						// The raw AVCC bytes become the codec config, and the decoded profile,
						// level, size and frame rate fill the video codec info.
						byte[] configData = new byte[packet.getSize() - 5];
						System.arraycopy(packet.getData(), 5, configData, 0, configData.length);
						this.videoCodecConfigInfo = new MediaCodecInfoVideo();
						this.videoCodecConfigInfo.setCodecId(7);
						this.videoCodecConfigInfo.setVideoLevel(avccInfo.levelIDC);
						this.videoCodecConfigInfo.setVideoProfile(avccInfo.profileIDC);
						this.videoCodecConfigInfo.setVideoWidth(avccInfo.width);
						this.videoCodecConfigInfo.setVideoHeight(avccInfo.height);
						this.videoCodecConfigInfo.setDisplayWidth(avccInfo.displayWidth);
						this.videoCodecConfigInfo.setDisplayHeight(avccInfo.displayHeight);
						this.videoCodecConfigInfo.setFrameRate(avccInfo.frameRate);
						this.videoCodecConfigInfo.setCodecConfig(configData);
					}
				}

				// Non-key video before the first keyframe is not written. A config packet seen in
				// that time is stored in videoConfigPacket.
				if (this.waitingForVideoKey)
				{
					if (isKey)
						this.waitingForVideoKey = false;
					else
					{
						writeOut = false;
						if (isCodecConfig)
							this.videoConfigPacket = packet;
					}
				}
			}
			else if (packetType == 8)
			{
				isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
				audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
				if (isCodecConfig)
				{
					if (audioCodec == 10) // AAC
					{
						// AAC config starts after the FLV sound-format byte and AAC packet-type
						// byte, and needs at least two config bytes, so 4 bytes minimum.
						this.aacFrame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
						if (this.aacFrame != null)
						{
							byte[] configData = new byte[packet.getSize() - 2];
							System.arraycopy(packet.getData(), 2, configData, 0, configData.length);
							this.audioCodecConfigInfo = new MediaCodecInfoAudio();
							this.audioCodecConfigInfo.setCodecId(10);
							this.audioCodecConfigInfo.setAudioObjectType(this.aacFrame.getProfileObjectType());
							this.audioCodecConfigInfo.setAudioSamplesPerFrame(this.aacFrame.getSampleCount());
							this.audioCodecConfigInfo.setAudioChannels(this.aacFrame.getChannels());
							this.audioCodecConfigInfo.setAudioSampleFrequency(this.aacFrame.getSampleRate());
							this.audioCodecConfigInfo.setCodecConfig(configData);
						}
					}
				}
				else if (audioCodec == 2) // MP3
				{
					// MP3 has no config packet, so codec info is built once from the first
					// decodable frame header, which sits just after the 1-byte FLV audio header.
					if (this.audioCodecConfigInfo == null)
					{
						if (packet.getSize() >= 5)
						{
							byte[] headerBytes = new byte[4];
							MP3HeaderData mp3HeaderData = new MP3HeaderData();
							System.arraycopy(packet.getData(), 1, headerBytes, 0, 4);
							// syncHeader returns 0 when the 4 bytes are not a valid MP3 frame
							// header; the packet is then still recorded, but no codec info is
							// built yet.
							int headerValue = MP3BufferedDecoder.syncHeader((byte) 0, headerBytes, mp3HeaderData);
							if (headerValue != 0)
							{
								MP3BufferedDecoder.decodeHeader(headerValue, 0, mp3HeaderData);
								// Only channel mode 3 maps to mono; every other mode, and any
								// unexpected value, gives 2 channels.
								int audioChannels = 2;
								switch (mp3HeaderData.h_mode)
								{
									case 0: // stereo
										audioChannels = 2;
										break;
									case 1: // joint stereo
										audioChannels = 2;
										break;
									case 2: // dual channel
										audioChannels = 2;
										break;
									case 3: // single channel
										audioChannels = 1;
										break;
								}
								this.audioCodecConfigInfo = new MediaCodecInfoAudio();
								this.audioCodecConfigInfo.setCodecId(2);
								this.audioCodecConfigInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
								this.audioCodecConfigInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
								this.audioCodecConfigInfo.setAudioChannels(audioChannels);
								this.audioCodecConfigInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
								this.audioCodecConfigInfo.setCodecConfig(headerBytes);
							}
						}
					}
				}
			}
			else if (packetType != 18)
				writeOut = false;

			// The three branches below each check ordering separately per type, so audio, video
			// and data timecodes may interleave freely.
			if (writeOut)
			{
				if (packetType == 9)
				{
					// A late video packet is dropped without being written. lastVideoTimecode
					// stays unchanged, so later packets are still compared against the newest
					// timecode.
					if (this.lastVideoTimecode >= 0 && packetTimecode < this.lastVideoTimecode)
					{
						if (this.logVideoOrderWarning)
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(37 - -27, "") + this.contextName() + JSON.regionMatches("", 23 - 47) + packetTimecode + "" + this.lastVideoTimecode);
							this.logVideoOrderWarning = false;
						}
						this.videoOutOfOrderCount++;
					}
					else if (!isCodecConfig && packet.getTimecode() > this.packetDurationMaximum)
					{
						// Here the packet is dropped and returns early, skipping the out-of-order
						// check at the end of the method.
						WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(16 - -28, "") + this.contextName() + Base64.lastIndexOf(7 * 41, "") + packet);
						return;
					}
					else
					{
						// Config packets still advance lastVideoTimecode but never become holders;
						// their data reaches the writer through videoCodecConfigInfo on later
						// holders.
						this.lastVideoTimecode = packetTimecode;
						if (!isCodecConfig)
							this.lastVideoFrameTimecode = packetTimecode;
						this.videoOutOfOrderCount = 0;
						if (writeOut)
						{
							// Metadata goes out before the first media holder so that it heads the
							// recording.
							ensureMetadata(stream, packetTimecode);
							if (!isCodecConfig)
							{
								DvrPacketHolder holder = new DvrPacketHolder(packet, 9, videoCodec, isCodecConfig, packetTimecode, packetTimecode90k);
								holder.setUtcTimecode(packet.getUtcTime());
								holder.setKey(isKey);
								holder.setCodecInfo(this.videoCodecConfigInfo);
								handleHolder(holder);
							}
						}
					}
				}
				else if (packetType == 8)
				{
					// Audio uses the same late-packet and oversized-duration rules as video, with
					// its own counters and warning flag.
					if (this.lastAudioTimecode >= 0 && packetTimecode < this.lastAudioTimecode)
					{
						if (this.logAudioOrderWarning)
						{
							WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", -1 - -46) + this.contextName() + JSON.regionMatches("", 325 / 101) + packetTimecode + JSON.regionMatches("", 1492 / 231) + this.lastAudioTimecode);
							this.logAudioOrderWarning = false;
						}
						this.audioOutOfOrderCount++;
					}
					else if (!isCodecConfig && packet.getTimecode() > this.packetDurationMaximum)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.regionMatches("", -64 - 26) + this.contextName() + Base64.lastIndexOf(37 * 33, "") + packet);
						return;
					}
					else
					{
						this.lastAudioTimecode = packetTimecode;
						if (!isCodecConfig)
							this.lastAudioFrameTimecode = packetTimecode;
						this.audioOutOfOrderCount = 0;

						// Smoothing for MP3. Example at 44100 Hz with 1152 samples per frame:
						// position 44100 (1000 ms) + 1152 = 45252 gives checkTimecode
						// round(1026.12) = 1026. A packet at 1025-1027 is within 1 ms, so its 90
						// kHz time becomes round(45252*90000/44100) = 92351.
						if (packetSize >= 5 && audioCodec == 2)
						{
							if (this.mp3HeaderBytes == null)
							{
								this.mp3HeaderBytes = new byte[4];
								this.mp3HeaderData = new MP3HeaderData();
							}
							// Every MP3 frame header is decoded again, so a change of sample rate
							// mid-stream restarts the sample position instead of drifting.
							System.arraycopy(packet.getData(), 1, this.mp3HeaderBytes, 0, 4);
							int headerValue = MP3BufferedDecoder.syncHeader((byte) 0, this.mp3HeaderBytes, this.mp3HeaderData);
							if (headerValue != 0)
							{
								MP3BufferedDecoder.decodeHeader(headerValue, 0, this.mp3HeaderData);

								int mp3SamplesPerFrame = MP3BufferedDecoder.samples_per_frame(this.mp3HeaderData);
								int mp3SampleRate = MP3BufferedDecoder.frequency(this.mp3HeaderData);

								if (this.mp3SampleRate != -1 && this.mp3SampleRate == mp3SampleRate)
								{
									// The local copy is committed to the field only when the check
									// passes; otherwise the position is re-derived from the packet
									// timecode.
									long mp3SamplePosition = this.mp3SamplePosition + mp3SamplesPerFrame;
									long checkTimecode = Math.round((double) mp3SamplePosition * 1000 / (double) this.mp3SampleRate);
									int timecodeDiff = (int) Math.abs(checkTimecode - packetTimecode);
									if (debugMp3Timecodes)
										System.out.println(Base64.lastIndexOf(89 - 63, "") + timecodeDiff + JSON.regionMatches("", -11 - 20) + checkTimecode + "" + packetTimecode + "" + this.mp3SampleRate);
									if (timecodeDiff <= 1)
									{
										// ***** Good check; accept new sample rate and sample position ***** //
										packetTimecode90k = Math.round((double) mp3SamplePosition * 90000 / (double) this.mp3SampleRate);
										// Off by more than 1 ms: the packet keeps its
										// millisecond-based 90 kHz time, and the position restarts
										// from it.
										this.mp3SamplePosition = mp3SamplePosition;
									}
									else
									{
										// ***** Do some smoothing to adjust the new sample ***** //
										this.mp3SamplePosition = Math.round((double) packetTimecode * this.mp3SampleRate / 1000.0);
										if (debugMp3Timecodes)
											System.out.println(Base64.lastIndexOf(671 / 143, "") + this.mp3SamplePosition);
									}
								}
								else
								{
									// First MP3 frame or new sample rate: the position is seeded
									// from the packet timecode, e.g. 1000 ms at 44100 Hz -> 44100
									// samples.
									this.mp3SampleRate = mp3SampleRate;
									this.mp3SamplePosition = Math.round((double) packetTimecode * this.mp3SampleRate / 1000.0);
								}
							}
						}
						else if (!isCodecConfig && audioCodec == 10 && this.aacFrame != null)
						{
							// Same check for AAC frames, e.g. 48000 Hz, 1024 samples: 48000 + 1024
							// = 49024 -> check round(1021.33) = 1021, and if accepted the 90 kHz
							// time is 49024*90000/48000 = 91920.
							if (this.aacSampleRate != -1 && this.aacSampleRate == this.aacFrame.getSampleRate())
							{
								// ***** Check this sample's timecode ***** //
								long audioSamplePosition = this.audioSamplePosition + this.aacFrame.getSampleCount();
								long checkTimecode = Math.round((double) audioSamplePosition * 1000 / (double) this.aacSampleRate);
								int timecodeDiff = (int) Math.abs(checkTimecode - packetTimecode);
								// ***** If within tolerance, override sample event timecode ***** //
								if (debugAacTimecodes)
								{
									System.out.println(Base64.lastIndexOf(37 * 47, "") + timecodeDiff + JSON.regionMatches("", 34 - 25) + checkTimecode + "" + packetTimecode + "" + this.aacSampleRate);
								}
								if (timecodeDiff <= 1)
								{
									// ***** Good check; accept new sample rate and sample position ***** //
									packetTimecode90k = Math.round((double) audioSamplePosition * 90000 / (double) this.aacSampleRate);
									this.audioSamplePosition = audioSamplePosition;
								}
								else
								{
									// ***** Do some smoothing to adjust the new sample ***** //
									this.audioSamplePosition = Math.round(((double) packetTimecode * this.aacSampleRate / 1000.0));
									if (debugAacTimecodes)
									{
										System.out.println(JSON.regionMatches("", 36 - 41) + this.audioSamplePosition);
									}
								}
							}
							else
							{
								// ***** Set the new sample rate ***** //
								this.aacSampleRate = this.aacFrame.getSampleRate();
								// A new AAC sample rate restarts the sample position from the
								// packet timecode.
								this.audioSamplePosition = Math.round(((double) packetTimecode * this.aacSampleRate / 1000.0));
							}
						}

						if (writeOut)
						{
							ensureMetadata(stream, packetTimecode);
							// A new group takes its timecodes, UTC time and codec info from the
							// first audio packet that arrives after the previous group was handed
							// on.
							if (this.audioHolder == null)
							{
								this.audioHolder = new DvrPacketHolder(null, 8, audioCodec, false, packetTimecode, packetTimecode90k);
								this.audioHolder.setCodecInfo(this.audioCodecConfigInfo);
								this.audioHolder.setUtcTimecode(packet.getUtcTime());
							}

							DvrPacketHolder holder = new DvrPacketHolder(packet, 8, audioCodec, isCodecConfig, packetTimecode, packetTimecode90k);
							holder.setCodecInfo(this.audioCodecConfigInfo);
							holder.setUtcTimecode(packet.getUtcTime());

							// Config packets are not added to the group. They still reach the size
							// check below but do not raise the count.
							if (!isCodecConfig)
								this.audioHolder.addHolder(holder);

							// A full group goes to handleHolder as one holder, and the next audio
							// packet starts a fresh group.
							if (this.audioHolder.getPacketCount() >= this.audioGroupSize)
							{
								handleHolder(this.audioHolder);
								this.audioHolder = null;
							}
						}
					}
				}
				else if (packetType == 18)
				{
					// Late data packets are dropped silently and are not counted toward the
					// out-of-order reset; an equal timecode is accepted.
					if (this.lastDataTimecode < 0 || packetTimecode >= this.lastDataTimecode)
					{
						this.lastDataTimecode = packetTimecode;

						ensureMetadata(stream, packetTimecode);

						if (writeOut && !isCodecConfig)
						{
							DvrPacketHolder holder = new DvrPacketHolder(packet, 18, -1, isCodecConfig, packetTimecode, packetTimecode90k);
							holder.setKey(isKey);
							holder.setUtcTimecode(packet.getUtcTime());
							handleHolder(holder);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception in classification or chunking is logged and only this packet is lost;
			// the out-of-order check below still runs.
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 556 / 121) + this.contextName() + "", e);
		}

		// The counters reset on every accepted packet, so only more than 10 consecutive late
		// packets of one type, e.g. 11 late video frames in a row, reset the stream and force a
		// chunk break.
		if (this.audioOutOfOrderCount > 10 || this.videoOutOfOrderCount > 10)
		{
			WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(302 / 72, "") + this.contextName() + Base64.lastIndexOf(45 - 18, "") + this.audioOutOfOrderCount + "" + this.videoOutOfOrderCount + Base64.lastIndexOf(45 - 14, ""));
			this.audioOutOfOrderCount = 0;
			this.videoOutOfOrderCount = 0;
			this.resetStream(stream);
		}
	}

	/** Overridable function to customize which packets are ignored. */
	protected boolean shouldIgnorePacket(AMFPacket packet, int packetType)
	{
		// Packet types other than 8, 9 and 18 are not ignored here; handlePacketSorted later
		// refuses to write them.
		if (packetType == 8 && !this.canRecordAudio())
			return true;
		else if (packetType == 9 && !this.canRecordVideo())
			return true;
		else if (packetType == 18 && !this.canRecordData())
			return true;

		return false;
	}

	/**
	 * Ensure onMetaData is sent at the correct time, in the correct order.
	 * 
	 * @param stream
	 * @param packetTimecode
	 */
	private final void ensureMetadata(IMediaStream stream, long packetTimecode)
	{
		// ***** Check for onMetaData at head of file ***** //
		if (!this.metadataSent)
		{
			// A captured metadata packet is preferred over the stream's provider; metadataSent is
			// set even when neither has one, so the check runs only once per reset.
			AMFPacket metadataPacket = null;
			if (this.metaDataPacket != null)
				metadataPacket = this.metaDataPacket;
			else
				metadataPacket = findStreamMetadata(stream, packetTimecode);
			if (metadataPacket != null)
				sendMetadata(packetTimecode, metadataPacket);
			this.metadataSent = true;
		}
	}

	/** Asks the stream for its metaDataPacket */
	private final AMFPacket findStreamMetadata(IMediaStream stream, long packetTimecode)
	{
		// The provider fills a list from onStreamStart at this timecode, and only its first packet
		// is used.
		if (stream == null)
			return null;
		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		if (metaDataProvider == null)
			return null;
		List<AMFPacket> packetList = new ArrayList<AMFPacket>();
		metaDataProvider.onStreamStart(packetList, packetTimecode);
		return packetList.size() > 0 ? packetList.get(0) : null;
	}

	/**
	 * Runs one holder through handleHolderInternal with the current queue length. It keeps the
	 * holder if asked, and on a flush replays the whole queue so that held-back holders are
	 * written into the new chunk.
	 */
	public void handleHolder(DvrPacketHolder holder)
	{
		try
		{
			// The queue length passed in lets handleHolderInternal force a break or end the codec
			// wait once more than maxSaveHolderSize holders are waiting.
			HandlerHolderResult holderResult = handleHolderInternal(holder, this.pendingHolders.size());

			// Keep the holder if it is going to be needed somewhere in the output
			if (holderResult.addHolder)
				this.pendingHolders.add(holder);

			// If we need to flush, then we'll try writing all pending packets. If we get
			// back something to save, we'll add that back to the pending list, so that it
			// can be flushed at the earliest opportunity.
			if (holderResult.flush)
			{
				// The queue is moved into a local list because handleHolderInternal may ask to
				// keep holders again during the replay.
				List<DvrPacketHolder> pendingQueue = new ArrayList<DvrPacketHolder>();
				pendingQueue.addAll(this.pendingHolders);
				this.pendingHolders.clear();

				// Holders the replay asks to keep are collected here; when the replay stops they
				// become the new pendingHolders.
				List<DvrPacketHolder> holderQueue = new ArrayList<DvrPacketHolder>();

				// This condition is to prevent reprocessing the same packet over and over
				int flushCount = 0;
				// Caps re-flushes at ten times the starting queue length, e.g. 30 holders allow
				// 300, so a holder that keeps asking to be kept and flushed cannot loop forever.
				int flushLimit = pendingQueue.size() * 10;

				while (pendingQueue.size() > 0)
				{
					DvrPacketHolder currentHolder = pendingQueue.remove(0);
					// Replayed holders get a queue length of 0, so the queue-size limit cannot
					// force a break again during the replay.
					HandlerHolderResult hilHolderResult = this.handleHolderInternal(currentHolder, 0);
					if (hilHolderResult.addHolder)
						holderQueue.add(currentHolder);
					// A new flush means a chunk boundary was passed mid-replay. The holders kept
					// so far go back to the front and are replayed into the new chunk, in their
					// original order.
					if (hilHolderResult.flush)
					{
						// Re-add the saved holders to the front of the pending queue

						pendingQueue.addAll(0, holderQueue);
						holderQueue.clear();

						if (pendingQueue.size() <= 0)
							break;

						flushCount++;

						if (flushCount > flushLimit)
						{
							// On hitting the limit, the kept holders, the current one and anything
							// left in pendingQueue are all dropped.
							holderQueue.clear(); // no matter what

							WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(9 * 39, "") + this.contextName() + JSON.regionMatches("", 21 - 3));
							if (this.debugTossedHolders)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
								logger.warn(Base64.lastIndexOf(-19 - -52, "") + this.contextName() + Base64.lastIndexOf(42 + 109, ""));
								DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", currentHolder);
								logger.warn(Base64.lastIndexOf(35 + 80, ""));
								for (DvrPacketHolder pendingHolder : this.pendingHolders)
									DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", pendingHolder);
							}
							break;
						}
					}
				}

				// If there were leftovers, add them back to pending
				this.pendingHolders.addAll(holderQueue);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(59 - 15, "") + this.contextName() + "", e);
		}
	}

	/**
	 * Result of handleHolderInternal. addHolder means hold the holder back for a later replay
	 * instead of writing it now; flush means replay the pending queue.
	 */
	class HandlerHolderResult
	{

		boolean addHolder = false, flush = false;

		@Override
		public String toString()
		{
			return JSON.regionMatches("", 16 + 11) + addHolder + JSON.regionMatches("", 19 * 59) + flush;
		}

	}

	/**
	 * Only codec id 7 (H.264) counts as recordable video; any other id keeps the handler in a
	 * no-video chunking mode.
	 */
	public boolean isValidVideoCodec(int videoCodec)
	{
		// H.264
		if (videoCodec == 7)
			return true;
		return false;
	}

	/**
	 * Codec ids 10 (AAC) and 2 (MP3) are the only recordable audio; holders with other audio ids
	 * are dropped after codec resolution.
	 */
	public boolean isValidAudioCodec(int audioCodec)
	{
		// AAC or MP3
		if (audioCodec == 10 || audioCodec == 2)
			return true;
		return false;
	}

	/**
	 * Decides for one holder whether to write it to the current chunk, hold it back, or end the
	 * chunk. qSize is the pending queue length, or 0 during a replay.
	 */
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder holder, int qSize)
	{
		HandlerHolderResult holderResult = new HandlerHolderResult();

		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		long timecode = holder.getPacketTimecode();
		long utcTimecode = holder.getUtcTimecode();
		// pts starts equal to the decode timecode and gets the video composition offset only when
		// chunkBreakOnPts is set.
		long pts = holder.getPacketTimecode();
		long duration = 0;
		int packetType = holder.getType();
		int packetCodecId = holder.getCodec();
		long timecodeOffset = 0;
		if (packetType == 9 && holder.getPacket() != null)
			timecodeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());

		// ***** Apply the PTS

		if (this.chunkBreakOnPts)
			pts = pts + timecodeOffset;

		// Despite its name, duration holds the holder's end time: timecode plus the holder's own
		// duration.
		duration = timecode + holder.getDuration();
		boolean isValidPacket = false;

		//
		// Check for codecs (or at least some packets, then check for codecs)
		if (this.codecsResolved == false)
		{
			// While codecs are unresolved, data holders are always held back and never trigger
			// resolution.
			if (packetType == 18)
			{
				holderResult.addHolder = true;
				isValidPacket = true;
			}
			else
			{
				if (this.firstTimecode == -1)
					this.firstTimecode = timecode;
				// Resolution needs codec ids for every allowed media type. With neither type
				// allowed, only the queue-size or wait-time fallback applies.
				if (this.canRecordAudio() && this.canRecordVideo() && this.videoCodecId != -1 && this.audioCodecId != -1)
				{
					// Resolving holds this holder back and requests a flush, so the replay runs it
					// and every earlier holder through the resolved path.
					codecsResolved = true;
					holderResult.addHolder = true;
					holderResult.flush = true;
					isValidPacket = true;
				}
				else if (this.canRecordAudio() && !this.canRecordVideo() && this.audioCodecId != -1)
				{
					codecsResolved = true;
					holderResult.addHolder = true;
					holderResult.flush = true;
					isValidPacket = true;
				}
				else if (!this.canRecordAudio() && this.canRecordVideo() && this.videoCodecId != -1)
				{
					codecsResolved = true;
					holderResult.addHolder = true;
					holderResult.flush = true;
					isValidPacket = true;
				}
				else if (qSize > this.maxSaveHolderSize || (timecode - this.firstTimecode) > this.waitForCodecTime)
				{
					// Fallback after more than maxSaveHolderSize queued holders or more than
					// waitForCodecTime ms of media, e.g. first at 0 with a wait of 8000 ends at a
					// holder at 8001.
					codecsResolved = true;
					holderResult.addHolder = true;
					holderResult.flush = true;
					isValidPacket = true;
				}
				else
				{
					holderResult.addHolder = true;
					isValidPacket = true;
				}
			}

			if (isValidPacket)
			{
				if (this.codecsResolved)
				{
					// Audio-only chunk modes: MP3, AAC, ADPCM
					if (this.audioCodecId == 2 && (this.videoCodecId == -1 || !this.chunkWriter.canRecordVideo()))
					{
						// chunkMode is chosen once, at resolution. It uses chunkWriter, so the
						// writer must be set by now.
						this.chunkMode = 2;
						return holderResult;
					}
					else if (this.audioCodecId == 10 && (this.videoCodecId == -1 || !this.chunkWriter.canRecordVideo()))
					{
						this.chunkMode = 3;
						return holderResult;
					}
					else if (this.audioCodecId == 1 && (this.videoCodecId == -1 || !this.chunkWriter.canRecordVideo()))
					{
						this.chunkMode = 4;
						return holderResult;
					}
				}
				// While codecs are unresolved, every path returns before anything is written;
				// writing starts only in the flush replay.
				return holderResult;
			}
		}

		if (packetType == 8)
		{
			// Audio or video holders with unsupported codecs are dropped: neither written nor
			// kept.
			if (!this.isValidAudioCodec(packetCodecId))
				return holderResult;
		}
		else if (packetType == 9)
		{
			if (!this.isValidVideoCodec(packetCodecId))
				return holderResult;
			// In MP3-only chunk mode, H.264 video is logged and dropped.
			if (this.chunkMode == 2)
			{
				logger.warn(String.format(Base64.lastIndexOf(32 + 37, ""), Base64.lastIndexOf(100 + 94, ""), contextName()));
				return holderResult; // ignore
			}
		}

		boolean isChunkBreak = false;

		// A break recorded by the previous holder is acted on here. In a flush replay that holder
		// is the first one replayed, so the old chunk ends before it is written.
		if (this.endChunkNeeded || this.chunkBreakPending)
		{
			// Check for timecode
			if (debug)
				logger.info(String.format(Base64.lastIndexOf(34 - -25, ""), JSON.regionMatches("", -56 - 61), contextName(), timecode, this.chunkAudioTimecode));
			// endChunk is skipped when nothing was written since the last break, so the writer
			// never gets an end without a start.
			if (this.endChunkNeeded)
				endChunk(timecode, this.chunkAudioEnd);
			this.chunkAudioTimecode = -1;
			this.chunkAudioEnd = -1;
			this.chunkVideoKeyTimecode = -1;
			this.chunkStartTimecode = -1l;
			this.chunkStartPts = -1;
			this.chunkStartUtc = -1;
			this.chunkKeyBreakPending = false;
			this.chunkAudioCodecInfo = null;
			this.audioCodecInfoSent = false;
			this.chunkVideoCodecInfo = null;
			this.videoCodecInfoSent = false;
			this.audioDurationSum = 0;
			this.audioPacketCount = 0;
			this.videoKeyCount = 0;
			this.chunkBreakPending = false;
			this.endChunkNeeded = false;
		}

		// Initialize...

		if (this.chunkStartTimecode == -1l)
		{
			// The first holder after a break fixes the chunk start; all duration checks below
			// compare against it.
			this.chunkStartTimecode = timecode;
			this.chunkStartPts = pts;
		}
		if (this.chunkStartUtc == -1)
			this.chunkStartUtc = utcTimecode;

		//
		// Break chunk
		if (this.isValidVideoCodec(this.videoCodecId) && this.isValidAudioCodec(this.audioCodecId))
		{
			// With both codecs valid, a keyframe only marks the break as pending. The chunk really
			// ends once audio reaches the keyframe time, so the audio before the key stays in the
			// old chunk.
			boolean isKey = false;

			if (packetType == 9)
			{
				// Any video resets the audio run count, so the 100-packet rule below applies only
				// to long stretches of audio without video.
				this.audioPacketCount = 0;
				if (this.chunkKeyBreakPending)
				{
					// Once a key break is pending, all later video is held back for the new chunk;
					// isKey lets another keyframe take the break at once.
					holderResult.addHolder = true;
					isKey = holder.isKey();
				}
				else if (holder.isKey())
				{
					boolean isKeyBreak = false;
					// check if codec configuration changed
					MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
					if (videoCodecInfo != null)
					{
						// A change in codec info between keyframes forces a break so each chunk
						// carries a single video configuration.
						if (this.chunkVideoCodecInfo != null && !this.chunkVideoCodecInfo.equals(videoCodecInfo))
							isKeyBreak = true;
						if (this.chunkVideoCodecInfo == null)
							this.chunkVideoCodecInfo = videoCodecInfo;
					}
					if (this.forceChunkBreak)
					{
						isKeyBreak = true;
						this.forceChunkBreak = false;
					}
					this.videoKeyCount++;
					// The first keyframe of a chunk never breaks it, which keeps the replayed
					// break keyframe from ending its own new chunk.
					if (this.videoKeyCount > 1)
					{
						// Example with minimum 1500: chunk starts at 0, key at 1000 does not
						// break, key at 1600 sets the pending break and is held back.
						if (isKeyBreak ||
								(this.videoKeyCount > this.maxChunkKeyCount || timecode < this.chunkStartTimecode || pts - this.chunkStartTimecode > this.chunkDurationMinimum))
						{
							this.chunkVideoKeyTimecode = timecode;
							this.chunkKeyBreakPending = true;
							holderResult.addHolder = true;
						}
					}
				}
			}
			else if (packetType == 8)
			{
				this.audioPacketCount++;
				long prevDuration = 0;
				if (this.chunkAudioEnd >= 0)
					prevDuration = duration - this.chunkAudioEnd;
				if (prevDuration < 0)
					prevDuration = 47;
				this.audioDurationSum += prevDuration;
				if (this.chunkAudioCodecInfo == null)
					this.chunkAudioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
				this.chunkAudioEnd = duration;
				this.chunkAudioTimecode = timecode;
			}

			// Example: key pending at 2000 and an audio holder ending at 2050 takes the break.
			// That audio holder is also held back, so it is replayed into the new chunk.
			if ((this.audioPacketCount >= 100 && this.audioDurationSum >= this.chunkTargetDuration) ||
					(this.chunkKeyBreakPending && (this.chunkAudioEnd > this.chunkVideoKeyTimecode || qSize > this.maxSaveHolderSize || isKey)))
			{
				isChunkBreak = true;
				if (packetType == 8)
					holderResult.addHolder = true;
			}
		}
		else if (this.isValidVideoCodec(this.videoCodecId))
		{
			// Without valid audio, a qualifying keyframe breaks the chunk at once. The keyframe is
			// held back and replayed as the first holder of the new chunk.
			if (holder.isKey())
			{
				boolean isKeyBreak = false;

				// check if codec configuration changed
				MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
				if (videoCodecInfo != null)
				{
					if (this.chunkVideoCodecInfo != null && !this.chunkVideoCodecInfo.equals(videoCodecInfo))
						isKeyBreak = true;
					if (this.chunkVideoCodecInfo == null)
						this.chunkVideoCodecInfo = videoCodecInfo;
				}

				if (this.forceChunkBreak)
				{
					isKeyBreak = true;
					this.forceChunkBreak = false;
				}

				this.videoKeyCount++;

				// In this mode the first keyframe is not exempt; after the reset it starts the
				// chunk itself, so its pts offset from the start is usually 0 and it does not
				// break again.
				if (isKeyBreak ||
						(qSize > this.maxSaveHolderSize || this.videoKeyCount > this.maxChunkKeyCount || timecode < this.chunkStartTimecode ||
						this.exceedsMinimumDuration(pts)))
				{
					this.chunkVideoKeyTimecode = timecode;
					this.chunkKeyBreakPending = true;
					isChunkBreak = true;
					holderResult.addHolder = true;
				}
			}
		}
		else
		{
			// Without valid video there are no keyframes, so the break depends on time alone.
			// Example with target 2000: start at 0, a holder at 2001 breaks the chunk.
			boolean isKeyBreak = false;

			if (this.forceChunkBreak)
			{
				isKeyBreak = true;
				this.forceChunkBreak = false;
			}

			if (isKeyBreak ||
					(qSize > this.maxSaveHolderSize || timecode < this.chunkStartTimecode || this.exceedsTargetDuration(timecode)))
			{
				isChunkBreak = true;
				holderResult.addHolder = true;
			}
		}

		// Only holders that are not held back are written. A holder that triggers a break without
		// being held back is still written into the old chunk.
		if (!holderResult.addHolder)
		{
			if (!startChunkSent)
			{
				if (debug)
					logger.info(Base64.lastIndexOf(5 * 45, "") + contextName() + JSON.regionMatches("", 37 - -39) + this.chunkStartTimecode + JSON.regionMatches("", 31 * 47) + this.chunkStartUtc);
				// startChunk is sent lazily with the first holder written after a break, using the
				// first holder's timecode and UTC time.
				startChunk(this.chunkStartTimecode, this.chunkStartUtc);
				startChunkSent = true;
			}

			if (holder.getType() == 8 && this.chunkAudioCodecInfo == null)
				this.chunkAudioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
			// Codec info is sent once per chunk, before the first addToChunk, so the writer can
			// set up tracks first.
			if (this.chunkAudioCodecInfo != null && !this.audioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(this.chunkAudioCodecInfo);
				this.audioCodecInfoSent = true;
			}
			if (this.chunkVideoCodecInfo != null && !this.videoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(this.chunkVideoCodecInfo);
				this.videoCodecInfoSent = true;
			}

			boolean isHolderValid = true;

			// The writer can refuse a media type even after the handler accepted it; the holder is
			// then skipped without affecting chunking.
			switch (holder.getType())
			{
				case 8:
				{
					if (!chunkWriter.canRecordAudio())
						isHolderValid = false;
					break;
				}
				case 9:
				{
					if (!chunkWriter.canRecordVideo())
						isHolderValid = false;
					break;
				}
				case 18:
				{
					if (!chunkWriter.canRecordData())
						isHolderValid = false;
					break;
				}
			}

			if (isHolderValid)
				this.addToChunk(holder);
		}
		if (isChunkBreak)
		{
			// endChunkNeeded is set only if this chunk was started; the endChunk call itself waits
			// for the next holder.
			if (this.startChunkSent)
			{
				this.endChunkNeeded = true;
				this.startChunkSent = false;
			}
			// The flush makes handleHolder replay held-back holders at once, and the first of them
			// closes the old chunk.
			this.chunkBreakPending = true;
			holderResult.flush = true;
		}
		return holderResult;
	}

	private final boolean exceedsMinimumDuration(long pts)
	{
		// Strict comparison against the chunk's start timecode, e.g. start 1000, minimum 1500: pts
		// 2501 -> true, 2500 -> false.
		return pts - this.chunkStartTimecode > this.chunkDurationMinimum;
	}

	private final boolean exceedsTargetDuration(long pts)
	{
		// Same strict test with the target duration, e.g. start 0, target 2000: 2000 -> false,
		// 2001 -> true.
		return pts - this.chunkStartTimecode > this.chunkTargetDuration;
	}

	private final void sendMetadata(long tcTime, AMFPacket packet)
	{
		// A null packet changes nothing; a sent one marks metadata as sent.
		if (packet != null)
		{
			this.metadataSent = true;
			chunkWriter.sendOnMetadata(tcTime, packet);
		}
	}

	private final void startChunk(long timecode, long utcTimecode)
	{
		// chunkMode and codec ids are passed as resolved, so a chunk started before resolution
		// finishes would carry the defaults.
		chunkWriter.startChunk(this.chunkMode, this.videoCodecId, this.audioCodecId, timecode, utcTimecode);
	}

	private final void endChunk(long timecode, long utcTimecode)
	{
		// Receives the timecode of the holder that found the break and the last audio end time.
		chunkWriter.endChunk(timecode, utcTimecode);
	}

	private final void addToChunk(DvrPacketHolder packetHolder)
	{
		chunkWriter.addToChunk(packetHolder);
	}

	public int getAudioGroupCount()
	{
		// Number of audio packets bundled per audio group holder; a value of 1 or less sends each
		// audio packet on its own.
		return audioGroupSize;
	}

	public void setAudioGroupCount(int audioPacketGroupCount)
	{
		this.audioGroupSize = audioPacketGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		// In milliseconds of stream time, measured from the first audio or video holder.
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationMinimum()
	{
		return chunkDurationMinimum;
	}

	public void setPacketDurationMaximum(int packetDurationMaximum)
	{
		// Compared with packet.getTimecode() for non-config audio and video.
		this.packetDurationMaximum = packetDurationMaximum;
	}

	public int getPacketDurationMaximum()
	{
		return this.packetDurationMaximum;
	}

	public void setChunkDurationMinimum(int chunkDurationMinimum)
	{
		// Used only when a valid video codec exists; keyframe breaks wait until pts passes this
		// many milliseconds.
		this.chunkDurationMinimum = chunkDurationMinimum;
	}

	public int getChunkTargetDuration()
	{
		return chunkTargetDuration;
	}

	public void setChunkTargetDuration(int chunkTargetDuration)
	{
		// Used for time-based breaks without valid video and for audio-only runs of 100 or more
		// holders.
		this.chunkTargetDuration = chunkTargetDuration;
	}

	// ***** Packet Writers/Callbacks ***** //

	public void setChunkWriter(IDvrPacketWriter chunkWriter)
	{
		// Required before codec resolution and before any holder is written.
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAacTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAacTimecodes)
	{
		this.debugAacTimecodes = debugAacTimecodes;
	}

	public boolean isDebugRawPackets()
	{
		return debugRawPackets;
	}

	public void setDebugRawPackets(boolean debugRawPackets, int limit)
	{
		// A limit of 0 logs every packet while debugging is on.
		this.debugRawPackets = debugRawPackets;
		this.debugRawPacketLimit = limit;
	}

	public boolean isDebugTossedHolders()
	{
		return debugTossedHolders;
	}

	public void setDebugTossedHolders(boolean debugTossedHolders)
	{
		this.debugTossedHolders = debugTossedHolders;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		// Threshold on the waiting queue used both to end the codec wait and to force chunk
		// breaks.
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMp3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMp3Timecodes)
	{
		this.debugMp3Timecodes = debugMp3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		// Compared with the keyframe count of the current chunk.
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public boolean canRecordAudio()
	{
		// Set by initCapabilities and used both to filter packets and to decide which codec ids
		// must be known.
		return audioAllowed;
	}

	public boolean canRecordVideo()
	{
		return videoAllowed;
	}

	public boolean canRecordData()
	{
		return dataAllowed;
	}

	// ***** Packet Sorter ***** //

	public int getPacketSortTime()
	{
		// Reorder window handed to the packet sorter; 0 or less disables sorting.
		return packetSortTime;
	}

	public void setPacketSortTime(int packetSortTime)
	{
		// Read on each handlePacket call, so a change applies to the next packet.
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPts;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPts)
	{
		// Adds the video composition offset to pts before the duration checks.
		this.chunkBreakOnPts = chunkBreakOnPts;
	}

	private final String buildContextString(IMediaStream stream)
	{
		String contextString = "";
		try
		{
			// Joins the application name, instance name and stream name. Any exception along the
			// chain leaves the context empty.
			contextString = stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
		}
		catch (Exception e)
		{
		}
		return contextString;
	}

	public void setContextString(String contextString)
	{
		// Overrides the context string that startStream and resetStream would build.
		this.contextString = contextString;
	}

	private final String contextName()
	{
		// Keeps log concatenation from printing null when the context string was set to null.
		return this.contextString != null ? this.contextString : "";
	}

}
