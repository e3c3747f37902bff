/*
 * Turns a live stream's FLV-style packets (type 9 video, 8 audio, 18 data) into chunks handed to
 * an ISanJoseChunkWriter. handlePacket can reorder packets in a time window, then
 * handlePacketSorted reads codec config (H.264 AVCC, AAC, MP3 header) into codec info and holds
 * back video until the first key frame. It also drops packets whose timecode goes backwards and
 * wraps the rest in SanJosePacketHolder objects for handleHolder. handleHolder asks
 * handleHolderInternal what to do with each holder, parks deferred holders in pendingHolders, and
 * replays them when a flush is requested. handleHolderInternal decides chunk breaks from key
 * frames, PTS boundaries, audio duration and codec changes, and writes through beginChunk,
 * addHolderToChunk and endChunk. All state sits in unsynchronized instance fields, and a chunk
 * writer must be set before holders reach the write stage.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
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

public class SanJosePacketHandler
{
	/**
	 * Answer from handleHolderInternal: queueHolder means the holder was not written and must be
	 * kept for later, and flushQueue means the pending holders should be replayed now.
	 */
	class HandlerHolderResult
	{
		boolean queueHolder = false;
		boolean flushQueue = false;
	}

	/**
	 * Set by resetStream so the next key frame, or the next holder in a stream with no known
	 * codec, forces a new chunk. It is cleared once used.
	 */
	private boolean forceChunkBreak = false;
	/**
	 * Video packets are dropped while this is true, and the first key frame clears it.
	 */
	private boolean waitingForKeyFrame = true;
	/**
	 * Last accepted timecode per packet type. A value of -1 means nothing has been accepted yet,
	 * and a later packet with a smaller timecode is skipped.
	 */
	private long lastAudioTimecode = -1L;
	private long lastVideoTimecode = -1L;
	private long lastDataTimecode = -1L;

	/**
	 * Cleared once a codec config has been decoded. For MP3, the audio flag also limits the
	 * object-type warning to one per handler.
	 */
	private boolean videoConfigPending = true;
	private boolean audioConfigPending = true;

	/**
	 * Last decoded AAC config, whose sample count and sample rate drive the running sample clock
	 * below.
	 */
	private AACFrame aacFrame = null;
	/**
	 * Running AAC sample clock used to check audio timecodes. The rate is -1 until the first AAC
	 * frame sets it.
	 */
	private int audioSampleRate = -1;
	private long audioSampleCount = -1L;

	private SanJosePacketHolder pendingHolder = null;

	/**
	 * Codec ids published by the stream, -1 until known. Both set selects audio/video chunking,
	 * and only video set selects video-only chunking.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	private boolean codecDetectionDone = false;
	/**
	 * Timecode of the first holder seen while codecs were still unknown; the waiting window is
	 * measured from it.
	 */
	private long waitStartTimecode = -1;
	/**
	 * Sequence value passed to the writer's startChunk.
	 */
	private int chunkSequence = 1;
	/**
	 * Holders that handleHolderInternal deferred, waiting for codec detection or a chunk break.
	 * They are replayed in arrival order.
	 */
	private List<SanJosePacketHolder> pendingHolders = new ArrayList<SanJosePacketHolder>();
	/**
	 * Waiting window in timecode units. With the first holder at 1000 and 9000 here, holders up to
	 * timecode 10000 are queued while codecs are unknown.
	 */
	private int waitForCodecTime = 9000;
	/**
	 * Chunk length in timecode units. Chunk boundaries fall on multiples of this value, so a first
	 * key frame at PTS 23500 gives chunkEndPts = (1 + 23500/10000) * 10000 = 30000.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	/**
	 * Limit on pendingHolders while waiting for codecs, and on the holders queued while an open
	 * chunk waits to break.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * Once more key frames than this have been counted in a chunk, the next key frame forces a
	 * break.
	 */
	private int maxChunkKeyCount = 50;
	/**
	 * When true, a video packet's composition offset is added to its timecode, so break checks
	 * compare presentation time rather than decode time.
	 */
	private boolean chunkBreakOnPTS = true;
	/**
	 * Width of the reordering window in milliseconds. A value of 0 or less passes packets straight
	 * through.
	 */
	private int packetSortTime = 0;

	/**
	 * When true, AAC timecode drift is printed to standard output.
	 */
	private boolean debugAACTimecodes = false;
	/**
	 * End timecode (timecode plus duration) of the last audio holder. It measures audio duration
	 * and is compared with keyBreakTimecode to decide when audio has caught up.
	 */
	private long lastEndTimecode = -1;
	/**
	 * Timecode of the key frame that opened the pending break.
	 */
	private long keyBreakTimecode = -1L;
	/**
	 * True once a key frame met a break condition. From then on, video holders are queued until
	 * the break is taken.
	 */
	private boolean chunkOpen = false;
	/**
	 * Start timecode and start PTS of the current chunk. A value of -1 means the next holder will
	 * set them.
	 */
	private long chunkStartTimecode = -1L;
	private long chunkStartPts = -1L;
	/**
	 * PTS of the first key frame in the chunk, and the next multiple of chunkDurationTarget above
	 * it, which ends the chunk.
	 */
	private long firstVideoPts = -1L;
	private long chunkEndPts = -1L;
	private long keyFrameCount = 0;
	private long audioDuration = 0;
	private long audioFrameCount = 0;
	/**
	 * True between beginChunk and the decision to end that chunk.
	 */
	private boolean chunkStarted = false;
	/**
	 * Set when a break is decided, and acted on at the start of the next handleHolderInternal
	 * call. That call ends the chunk with its own timecode and clears the per-chunk state.
	 */
	private boolean chunkEndPending = false;
	private boolean chunkBreakPending = false;
	private ISanJoseChunkWriter chunkWriter = null;
	/**
	 * Per-chunk packet counts. A zero video or audio count makes addHolderToChunk write a codec
	 * config packet ahead of the first frame.
	 */
	private int audioCountInChunk = 0;
	private int videoCountInChunk = 0;
	private int dataCountInChunk = 0;

	// holds configs
	private boolean ready = true;
	/**
	 * Latest codec info decoded from the stream. The chunk fields hold the info captured for the
	 * current chunk, and the sent flags make sure each is passed to the writer once per chunk.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;
	private MediaCodecInfoAudio chunkAudioInfo = null;
	private boolean audioInfoSent = false;
	private MediaCodecInfoVideo chunkVideoInfo = null;
	private boolean videoInfoSent = false;

	// metadata frame
	private AMFPacket metaDataPacket = null;
	private boolean metaDataSent = false;

	/**
	 * Consecutive skipped backwards packets per track. More than 10 on either track triggers
	 * resetStream.
	 */
	private int audioSkipCount = 0;
	private int videoSkipCount = 0;
	/**
	 * True means the backwards-timecode warning has not been logged yet. After the first warning
	 * it turns false, silencing repeats until a reset.
	 */
	private boolean audioBackwardsWarned = true;
	private boolean videoBackwardsWarned = true;

	/**
	 * Reorders packets by timecode within packetSortTime. It is replaced on every reset, so
	 * buffered packets are discarded.
	 */
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * Clears timing and key-frame state and logs the stream id. Unlike resetStream, it does not
	 * force a chunk break.
	 */
	public void startStream(IMediaStream stream)
	{
		resetSession();
		WMSLoggerFactory.getLogger(SanJosePacketHandler.class).info(Base64.lastIndexOf(-31 - -62, "") + getStreamId(stream) + "");
	}

	/**
	 * Same reset as resetSession, plus forceChunkBreak, so the next qualifying key frame starts a
	 * new chunk. Called after too many backwards packets.
	 */
	public void resetStream(IMediaStream stream)
	{
		audioSkipCount = 0;
		videoSkipCount = 0;
		audioBackwardsWarned = true;
		videoBackwardsWarned = true;
		lastAudioTimecode = -1L;
		lastVideoTimecode = -1L;
		lastDataTimecode = -1L;
		waitingForKeyFrame = true;
		forceChunkBreak = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	private final void resetSession()
	{
		audioSkipCount = 0;
		videoSkipCount = 0;
		audioBackwardsWarned = true;
		videoBackwardsWarned = true;
		lastAudioTimecode = -1L;
		lastVideoTimecode = -1L;
		lastDataTimecode = -1L;
		waitingForKeyFrame = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Joins the application name, the instance name and the stream name into one id used only in
	 * log messages.
	 */
	private final String getStreamId(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		handlePacket(stream, packet, false);
	}

	/**
	 * In the sorting case, each packet is stored with the wall-clock time, and only the packets
	 * the sorter releases for this window are processed. The list may be empty.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean sourceIsQueue)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet, sourceIsQueue);
		}
		else
		{
			long curtime = System.currentTimeMillis();
			packetSorter.addPacket(packet, curtime);
			List<AMFPacket> packetList = packetSorter.getPackets(curtime, packetSortTime);
			if (packetList.size() > 0)
				for (AMFPacket spacket : packetList)
				{
					handlePacketSorted(stream, spacket, sourceIsQueue);
				}
		}
	}

	public void handlePacketSorted(IMediaStream stream, AMFPacket packet, boolean sourceIsQueue)
	{
		try
		{
			long timecode = packet.getAbsTimecode();
			int pktType = packet.getType();

			// Empty packets are ignored, though the skip-count check at the end still runs.
			if (packet.getSize() > 0)
			{
				boolean sendPacket = true;
				boolean isCodecConfig = false;
				boolean isKey = false;
				int videoCodecInPacket = -1;
				int audioCodecInPacket = -1;

				// Save metadata packet
				if (pktType == 18)
				{
					try
					{
						byte[] raw = packet.getData();
						if (raw != null && raw.length > 0)
						{
							int offset = 0;
							// A leading zero byte is skipped before AMF decoding.
							if (raw[0] == 0)
								offset++;

							AMFDataList list = new AMFDataList(raw, offset, raw.length - offset);
							// Only a string first entry is inspected. If it matches the first name
							// it is removed, and the next string entry is compared with the second
							// name to accept the packet as stream metadata.
							if (list.size() > 1 && list.get(0).getType() == 2)
							{
								String name = list.getString(0);
								if (name.equals(JSON.regionMatches("", 86 + 90)))
									list.remove(0);
								if (list.size() > 1 && list.get(0).getType() == 2)
								{
									String dataName = list.getString(0);
									if (dataName.equalsIgnoreCase(Base64.lastIndexOf(19 * 41, "")))
										metaDataPacket = packet;
								}
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error(JSON.regionMatches("", -23 - 46), e);
					}
				}
				// Runs on every packet until metadata exists, and takes the first packet the
				// provider supplies as the metadata.
				if (metaDataPacket == null)
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						ArrayList<AMFPacket> metaDataList = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(metaDataList, timecode);
						if (metaDataList.size() > 0)
						{
							AMFPacket metaData = metaDataList.get(0);
							if (metaData != null)
								metaDataPacket = metaData;
						}
					}
				}

				// auto-detect codecs in stream
				if (!codecDetectionDone)
				{
					// Each codec id is taken from the stream's published ids once, then kept.
					if (videoCodecId == -1)
					{
						int videoCodec = stream.getPublishVideoCodecId();
						if (videoCodec != -1)
						{
							videoCodecId = videoCodec;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.regionMatches("", 772 / 120) + getStreamId(stream) + JSON.regionMatches("", 745 / 214) + FLVUtils.videoCodecToString(videoCodec));
						}
					}
					if (audioCodecId == -1)
					{
						int audioCodec = stream.getPublishAudioCodecId();
						if (audioCodec != -1)
						{
							audioCodecId = audioCodec;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.lastIndexOf(-5 - 45, "") + getStreamId(stream) + Base64.lastIndexOf(7 - 45, "") + FLVUtils.audioCodecToString(audioCodec));
						}
					}
				}

				// check for codec config and key frame
				switch (pktType)
				{
					case 9:
						isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
						isKey = FLVUtils.isVideoKeyFrame(packet);
						// The codec id comes from the low bits of the first FLV video byte.
						videoCodecInPacket = FLVUtils.getVideoCodec(packet.getFirstByte());
						if (isCodecConfig)
						{
							switch (videoCodecId)
							{
								case 7:
									H264CodecConfigInfo h264ci = null;
									// The AVCC record starts after the 5-byte FLV video header
									// (flags, packet type, 3-byte composition time). The bytes
									// from offset 5 are kept as the codec config.
									if (packet.getSize() > 5)
										h264ci = H264Utils.decodeAVCC(packet.getData(), 5);
									if (h264ci != null)
									{
										byte[] config = new byte[packet.getSize() - 5];
										System.arraycopy(packet.getData(), 5, config, 0, config.length);

										videoCodecInfo = new MediaCodecInfoVideo();
										videoCodecInfo.setCodecId(videoCodecId);
										videoCodecInfo.setVideoLevel(h264ci.levelIDC);
										videoCodecInfo.setVideoProfile(h264ci.profileIDC);
										videoCodecInfo.setVideoWidth(h264ci.width);
										videoCodecInfo.setVideoHeight(h264ci.height);
										videoCodecInfo.setDisplayWidth(h264ci.displayWidth);
										videoCodecInfo.setDisplayHeight(h264ci.displayHeight);
										videoCodecInfo.setFrameRate(h264ci.frameRate);
										videoCodecInfo.setCodecConfig(config);

										if (videoConfigPending)
										{
											videoConfigPending = false;
										}
									}
									break;
							}
						}
						if (waitingForKeyFrame)
						{
							if (isKey)
								waitingForKeyFrame = false;
							else
								sendPacket = false;
						}
						break;
					case 8:
						isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
						audioCodecInPacket = FLVUtils.getAudioCodec(packet.getFirstByte());
						// AAC config starts after the 2-byte FLV audio header (flags, packet
						// type), so at least 4 bytes are needed before decoding.
						if (isCodecConfig && audioCodecInPacket == 10)
						{
							aacFrame = null;
							if (packet.getSize() >= 4)
								aacFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);

							if (aacFrame != null)
							{
								byte[] config = new byte[packet.getSize() - 2];
								System.arraycopy(packet.getData(), 2, config, 0, config.length);

								audioCodecInfo = new MediaCodecInfoAudio();
								audioCodecInfo.setCodecId(10);
								audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
								audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								audioCodecInfo.setAudioChannels(aacFrame.getChannels());
								audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
								audioCodecInfo.setCodecConfig(config);

								if (audioConfigPending)
								{
									audioConfigPending = false;
								}
							}
						}

						if (audioCodecInPacket == 2)
						{
							// MP3 has no config packet, so the first frame header (bytes 1 to 4
							// after the flag byte) is parsed once, while no audio info exists yet.
							if (audioCodecInfo == null && packet.getSize() >= 5)
							{
								byte[] headerBytes = new byte[4];
								MP3HeaderData mp3HeaderData = new MP3HeaderData();
								System.arraycopy(packet.getData(), 1, headerBytes, 0, 4);

								int header32 = MP3BufferedDecoder.syncHeader((byte) 0, headerBytes, mp3HeaderData);
								if (header32 != 0)
								{
									MP3BufferedDecoder.decodeHeader(header32, 0, mp3HeaderData);

									int channelCount = 2;
									// Only mode 3 gives one channel; every other mode keeps the
									// default of 2.
									switch (mp3HeaderData.h_mode)
									{
										case 0:// stereo
											channelCount = 2;
											break;
										case 1:// joint stereo
											channelCount = 2;
											break;
										case 2:// dual channel stereo
											channelCount = 2;
											break;
										case 3:// mono
											channelCount = 1;
											break;
									}

									audioCodecInfo = new MediaCodecInfoAudio();
									audioCodecInfo.setCodecId(2);
									audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
									audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
									audioCodecInfo.setAudioChannels(channelCount);
									audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));

									if (audioConfigPending)
									{
										String codecsStr = audioCodecInfo.toCodecsStr();
										// Warns once when the object type derived from the layer
										// is not 34.
										if (audioCodecInfo.getAudioObjectType() != 34)
											WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.lastIndexOf(-21 - -28, "") + getStreamId(stream) + JSON.regionMatches("", -40 - 24) + codecsStr + JSON.regionMatches("", -25 - 28));
										audioConfigPending = false;
									}
								}
							}
						}
						break;
					case 18:
						break;
					default:
						sendPacket = false;
						break;
				}

				// filter packets with audio/video sync problems
				if (sendPacket)
				{
					switch (pktType)
					{
						case 9:
							// A backwards video packet is dropped and counted, and
							// lastVideoTimecode stays unchanged, so later packets are still
							// measured against the highest accepted timecode.
							if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
							{
								if (videoBackwardsWarned)
								{
									WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(JSON.regionMatches("", 58 - 24) + getStreamId(stream) + JSON.regionMatches("", 213 / 31) + timecode + "" + lastVideoTimecode);
									videoBackwardsWarned = false;
								}
								videoSkipCount++;
							}
							else
							{
								lastVideoTimecode = timecode;
								videoSkipCount = 0;
								if (sendPacket)
								{
									SanJosePacketHolder newHolder = new SanJosePacketHolder(packet, 9, videoCodecInPacket, isCodecConfig, timecode);
									newHolder.setKey(isKey);
									newHolder.setCodecInfo(videoCodecInfo);
									newHolder.setMetaDataPacket(metaDataPacket);
									handleHolder(stream, newHolder);
								}
							}
							break;
						case 8:
							if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
							{
								if (audioBackwardsWarned)
								{
									WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(JSON.regionMatches("", 12 - 47) + getStreamId(stream) + Base64.lastIndexOf(1347 / 238, "") + timecode + "" + lastAudioTimecode);
									audioBackwardsWarned = false;
								}
								audioSkipCount++;
							}
							else
							{
								lastAudioTimecode = timecode;
								audioSkipCount = 0;
								long ptstimecode = timecode * 90L;
								if (!isCodecConfig && audioCodecInPacket == 10)
								{
									if (aacFrame != null)
									{
										// Keeps a running AAC sample clock. With 44100 Hz, 1024
										// samples per frame and 441000 samples so far, the new
										// total of 442024 gives round(10023.2) = 10023. A timecode
										// of 10023 (diff 0) advances the count. A timecode of
										// 10050 resyncs it to round(10050 * 44100 / 1000) =
										// 443205.
										if (audioSampleRate != -1 && audioSampleRate == aacFrame.getSampleRate())
										{
											long newAudioSampleCount = audioSampleCount + aacFrame.getSampleCount();
											long calctime = Math.round((newAudioSampleCount * 1000.0D) / audioSampleRate);
											int diff = (int) Math.abs(calctime - timecode);
											if (debugAACTimecodes)
												System.out.println(JSON.regionMatches("", 21 - -47) + diff + JSON.regionMatches("", 61 - -62) + calctime + "" + timecode + "" + audioSampleRate);
											if (diff <= 1)
											{
												@SuppressWarnings("unused")
												long calcpts = Math.round((double) (newAudioSampleCount * 90000L) / audioSampleRate);
												audioSampleCount = newAudioSampleCount;
											}
											else
											{
												audioSampleCount = Math.round((timecode * audioSampleRate) / 1000.0D);
												if (debugAACTimecodes)
													System.out.println(JSON.regionMatches("", 33 * 63) + audioSampleCount);
											}
										}
										else
										{
											// First AAC frame or a sample-rate change: seeds the
											// count from the packet timecode instead of
											// accumulating.
											audioSampleRate = aacFrame.getSampleRate();
											audioSampleCount = Math.round((timecode * audioSampleRate) / 1000.0D);
										}
									}
								}

								if (sendPacket)
								{
									SanJosePacketHolder newHolder = new SanJosePacketHolder(packet, 8, audioCodecInPacket, isCodecConfig, timecode);
									newHolder.setCodecInfo(audioCodecInfo);
									newHolder.setMetaDataPacket(metaDataPacket);
									handleHolder(stream, newHolder);
								}
							}
							break;
						case 18:
							// Backwards data packets are dropped without a warning and without
							// counting as skips.
							if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
							{
								lastDataTimecode = timecode;
								if (sendPacket)
								{
									SanJosePacketHolder newHolder = new SanJosePacketHolder(packet, 18, -1, false, timecode);
									newHolder.setMetaDataPacket(metaDataPacket);
									handleHolder(stream, newHolder);
								}
							}
							break;
					}
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.regionMatches("", 63 + 88), e);
		}

		// The eleventh consecutive backwards packet on either track resets the stream and forces a
		// chunk break at the next key frame.
		if (audioSkipCount > 10 || videoSkipCount > 10)
		{
			WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(JSON.regionMatches("", 31 * 37) + getStreamId(stream) + JSON.regionMatches("", -31 - -12) + audioSkipCount + "" + videoSkipCount + Base64.lastIndexOf(61 * 21, ""));
			audioSkipCount = 0;
			videoSkipCount = 0;
			resetStream(stream);
		}
	}

	public void handleHolder(IMediaStream stream, SanJosePacketHolder holder)
	{
		try
		{
			// The queue size lets handleHolderInternal stop waiting once too many holders are
			// pending.
			HandlerHolderResult hdlrResult = handleHolderInternal(holder, false, pendingHolders.size());

			if (hdlrResult.queueHolder)
				pendingHolders.add(holder);

			// The current holder, if queued, is already in the list, so it is replayed together
			// with earlier ones.
			if (hdlrResult.flushQueue)
			{
				List<SanJosePacketHolder> localHolders = new ArrayList<SanJosePacketHolder>();
				localHolders.addAll(pendingHolders);
				pendingHolders.clear();

				List<SanJosePacketHolder> retryHolders = new ArrayList<SanJosePacketHolder>();
				int retry_count = 0;
				// Caps restarts at ten times the number of holders being replayed, so repeated
				// breaks cannot loop forever.
				int retry_max = 10 * localHolders.size();
				while (localHolders.size() > 0)
				{
					SanJosePacketHolder retryHolder = localHolders.remove(0);
					// Replays pass a pending count of 0, so the size limits do not trigger while
					// the queue is being drained.
					HandlerHolderResult retryResult = handleHolderInternal(retryHolder, true, 0);
					if (retryResult.queueHolder)
						retryHolders.add(retryHolder);

					if (retryResult.flushQueue)
					{
						// A new break during replay puts the holders it deferred back in front,
						// and replay continues from them after the break state is cleared.
						localHolders.addAll(0, retryHolders);
						retryHolders.clear();
						if (localHolders.size() > 0)
						{
							retry_count++;
							if (retry_count <= retry_max)
								continue;
							// When the cap is exceeded, the diagnostics are logged and the loop
							// stops, and holders still in the local list are not re-queued.
							retryHolders.clear();
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).warn(Base64.lastIndexOf(801 / 137, "") + getStreamId(stream) + JSON.regionMatches("", 27 - 23) + retryHolder.getType() + JSON.regionMatches("", 1475 / 222) + retryHolder.getCodec() + Base64.lastIndexOf(-28 - 40, "") + retryHolder.getTimecode());
							// show debug info
							String debugInfo = "";
							debugInfo += JSON.regionMatches("", 41 - 42) + lastEndTimecode;
							debugInfo += JSON.regionMatches("", 925 / 144) + keyBreakTimecode;
							debugInfo += JSON.regionMatches("", 61 - -13) + chunkStartTimecode;
							debugInfo += JSON.regionMatches("", 37 * 41) + chunkStartPts;
							debugInfo += JSON.regionMatches("", 324 / 49) + firstVideoPts;
							debugInfo += Base64.lastIndexOf(63 + 108, "") + chunkEndPts;
							debugInfo += JSON.regionMatches("", 715 / 188) + chunkOpen;
							debugInfo += Base64.lastIndexOf(-54 - 58, "") + chunkAudioInfo;
							debugInfo += Base64.lastIndexOf(27 * 33, "") + audioInfoSent;
							debugInfo += JSON.regionMatches("", 5 * 53) + chunkVideoInfo;
							debugInfo += Base64.lastIndexOf(11 * 59, "") + videoInfoSent;
							debugInfo += JSON.regionMatches("", 1054 / 191) + keyFrameCount;
							debugInfo += JSON.regionMatches("", 9 * 35) + audioFrameCount;
							debugInfo += JSON.regionMatches("", 842 / 235) + audioDuration;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).warn(JSON.regionMatches("", -12 - 53) + getStreamId(stream) + JSON.regionMatches("", 61 * 9) + debugInfo);
							break;
						}
					}
				}
				// Holders still deferred after the replay wait for the next flush.
				pendingHolders.addAll(retryHolders);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.regionMatches("", 15 * 47), e);
		}
	}

	public HandlerHolderResult handleHolderInternal(SanJosePacketHolder holder, boolean dequeue, int pendingHolderCount)
	{
		HandlerHolderResult result = new HandlerHolderResult();

		long chunkTimecode = holder.getTimecode();
		// The end timecode is the holder timecode plus its duration, and it is used for audio
		// duration and timecode-only breaks.
		long chunkTimecodeEnd = chunkTimecode + holder.getDuration();
		int packetType = holder.getType();
		int codec = holder.getCodec();

		long chunkTimecodePTS = holder.getTimecode();
		long videoTimecodeOffset = 0;
		if (packetType == 9 && holder.getPacket() != null)
			videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		if (chunkBreakOnPTS)
			chunkTimecodePTS += videoTimecodeOffset;

		// check first time we start a stream
		if (!codecDetectionDone)
		{
			// While codecs are unknown, every holder is queued and the method returns early. When
			// both codecs are known, or the wait exceeds the size or time limit, detection ends
			// and a flush replays the queue through the normal path.
			boolean keepWaiting = false;
			if (waitStartTimecode == -1)
				waitStartTimecode = chunkTimecode;

			if (videoCodecId != -1 && audioCodecId != -1)
			{
				codecDetectionDone = true;
				result.queueHolder = true;
				result.flushQueue = true;
				keepWaiting = true;
			}
			else if (pendingHolderCount <= maxSaveHolderSize && ((chunkTimecode - waitStartTimecode) <= waitForCodecTime))
			{
				result.queueHolder = true;
				keepWaiting = true;
			}
			else
			{
				codecDetectionDone = true;
				// keep the holder
				result.queueHolder = true;
				result.flushQueue = true;
				keepWaiting = true;
			}

			// wait for both audio and video codecs
			if (keepWaiting)
				return result;
		}

		// end any pending chunks
		if (chunkEndPending || chunkBreakPending)
		{
			if (chunkEndPending)
				endChunk(chunkTimecode);

			lastEndTimecode = -1;
			keyBreakTimecode = -1L;
			chunkStartTimecode = -1L;
			chunkStartPts = -1L;
			firstVideoPts = -1L;
			chunkEndPts = -1L;
			chunkOpen = false;

			chunkAudioInfo = null;
			audioInfoSent = false;
			chunkVideoInfo = null;
			videoInfoSent = false;
			metaDataSent = false;

			keyFrameCount = 0;
			audioFrameCount = 0;
			audioDuration = 0;

			chunkBreakPending = false;
			chunkEndPending = false;
		}

		// check packet content for break conditions
		if (chunkStartTimecode == -1)
		{
			chunkStartTimecode = chunkTimecode;
			chunkStartPts = chunkTimecodePTS;
		}

		boolean doChunkBreak = false;
		if (videoCodecId != -1 && audioCodecId != -1)
		{
			boolean keyFrame = false;
			if (packetType == 9)
			{
				// A video holder resets audioFrameCount, so the duration break below needs 100
				// audio holders with no video between them.
				audioFrameCount = 0;

				// Once the chunk is open, video is held back for the next chunk, and a key frame
				// here completes the break.
				if (chunkOpen)
				{
					result.queueHolder = true;
					keyFrame = holder.isKey();
				}
				else
				{
					if (holder.isKey())
					{
						// A key frame on a closed chunk checks for a codec-info change, a forced
						// break, too many key frames, PTS going back before the chunk start, or
						// PTS reaching chunkEndPts.
						boolean devBreak = false;

						// check for change in resolution, frame size, etc
						MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
						if (codecInfo != null)
						{
							if (chunkVideoInfo != null && !chunkVideoInfo.equals(codecInfo))
								devBreak = true;
							if (chunkVideoInfo == null)
								chunkVideoInfo = codecInfo;
						}

						if (forceChunkBreak)
						{
							devBreak = true;
							forceChunkBreak = false;
						}

						// check for certain number of key frames
						keyFrameCount++;

						if (firstVideoPts < 0)
						{
							firstVideoPts = chunkTimecodePTS;
							chunkEndPts = (1 + (chunkTimecodePTS / chunkDurationTarget)) * chunkDurationTarget;
						}

						if (devBreak || keyFrameCount > maxChunkKeyCount || chunkTimecodePTS < chunkStartPts || chunkTimecodePTS >= chunkEndPts)
						{
							keyBreakTimecode = chunkTimecode;
							chunkOpen = true;
							result.queueHolder = true;
						}
					}
				}
			}
			else if (packetType == 8)
			{
				// track audio duration
				audioFrameCount++;

				// The first audio holder after a reset adds no duration. A negative gap (end
				// timecode before the last end) counts as a fixed 47.
				long duration = 0;
				if (lastEndTimecode >= 0)
					duration = chunkTimecodeEnd - lastEndTimecode;
				if (duration < 0)
					duration = 47;
				audioDuration += duration;

				// check for audio codec changes
				if (chunkAudioInfo == null)
					chunkAudioInfo = (MediaCodecInfoAudio) holder.getCodecInfo();

				lastEndTimecode = chunkTimecodeEnd;
			}

			// check for maximum duration reached
			if (audioFrameCount >= 100 && audioDuration >= chunkDurationTarget)
			{
				doChunkBreak = true;
				if (packetType == 8)
					result.queueHolder = true;
			}
			else if (chunkOpen)
			{
				// wait for next key frame after max duration reached
				if (pendingHolderCount > maxSaveHolderSize || keyFrame || lastEndTimecode >= keyBreakTimecode)
				{
					doChunkBreak = true;
					if (packetType == 8)
						result.queueHolder = true;
				}
			}
		}
		else if (videoCodecId != -1)
		{
			// video only streams
			boolean keyFrame = holder.isKey();
			if (keyFrame)
			{
				boolean devBreak = false;

				// check for change in resolution, frame size, etc
				MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
				if (codecInfo != null)
				{
					if (chunkVideoInfo != null && !chunkVideoInfo.equals(codecInfo))
						devBreak = true;
					if (chunkVideoInfo == null)
						chunkVideoInfo = codecInfo;
				}

				if (forceChunkBreak)
				{
					devBreak = true;
					forceChunkBreak = false;
				}

				// check for certain number of key frames
				keyFrameCount++;
				if (firstVideoPts < 0)
				{
					firstVideoPts = chunkTimecodePTS;
					chunkEndPts = (1 + (chunkTimecodePTS / chunkDurationTarget)) * chunkDurationTarget;
				}

				if (devBreak || keyFrameCount > maxChunkKeyCount || chunkTimecodePTS < chunkStartPts || chunkTimecodePTS >= chunkEndPts)
				{
					keyBreakTimecode = chunkTimecode;
					chunkOpen = true;
					doChunkBreak = true;
					result.queueHolder = true;
				}
			}
		}
		else
		{
			// support other weird streams with no A/V or other packets
			if (forceChunkBreak)
			{
				doChunkBreak = true;
				forceChunkBreak = false;
			}
			else if (pendingHolderCount > maxSaveHolderSize)
				doChunkBreak = true;
			// check if current stream time goes back in a ingest connection reset
			else if (chunkTimecodeEnd < chunkStartTimecode || (chunkTimecodeEnd - chunkStartTimecode) >= chunkDurationTarget)
				doChunkBreak = true;
		}

		// Only holders that were not deferred are written. The chunk is begun lazily with the
		// recorded start timecode, and metadata and codec info go to the writer once per chunk.
		if (!result.queueHolder)
		{
			if (!chunkStarted)
			{
				beginChunk(chunkStartTimecode);
				chunkStarted = true;
			}

			// set metadata if we have it, since we have started the chunk
			if (!metaDataSent)
			{
				AMFPacket metaDataPacket = holder.getMetaDataPacket();
				if (metaDataPacket != null)
				{
					SanJosePacketHolder metaDataHolder = new SanJosePacketHolder(metaDataPacket, 18, -1, false, holder.getTimecode());
					chunkWriter.setMetaData(metaDataHolder);
					metaDataSent = true;
				}
			}

			if (holder.getType() == 8 && chunkAudioInfo == null)
				chunkAudioInfo = (MediaCodecInfoAudio) holder.getCodecInfo();

			if (chunkAudioInfo != null && !audioInfoSent)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioInfo);
				audioInfoSent = true;
			}

			if (chunkVideoInfo != null && !videoInfoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoInfo);
				videoInfoSent = true;
			}

			// Types other than 8, 9 and 18 are always written, while these three follow the
			// writer's per-type choice.
			boolean packetizePacket = true;
			switch (holder.getType())
			{
				case 8:
					packetizePacket = chunkWriter.isPacketizeAudio();
					break;
				case 9:
					packetizePacket = chunkWriter.isPacketizeVideo();
					break;
				case 18:
					packetizePacket = chunkWriter.isPacketizeData();
					break;
			}
			if (packetizePacket)
				addHolderToChunk(holder);
		}

		// The break itself is done on the next call. Here the chunk is marked to end and a flush
		// is requested so queued holders replay into the new chunk.
		if (doChunkBreak)
		{
			if (chunkStarted)
			{
				chunkEndPending = true;
				chunkStarted = false;
			}

			chunkBreakPending = true;
			result.flushQueue = true;
		}

		return result;
	}

	// chunk handling
	private final void beginChunk(long chunkTimecode)
	{
		// Resets the per-chunk counts so the next audio and video frames get a codec config packet
		// in front of them.
		chunkWriter.startChunk(chunkSequence, videoCodecId, audioCodecId, chunkTimecode);
		audioCountInChunk = 0;
		videoCountInChunk = 0;
		dataCountInChunk = 0;
	}

	private final void endChunk(long chunkTimecode)
	{
		chunkWriter.endChunk(chunkTimecode);
		audioCountInChunk = 0;
		videoCountInChunk = 0;
		dataCountInChunk = 0;
	}

	/**
	 * Before the first H.264 video frame or the first AAC audio frame of a chunk, writes a rebuilt
	 * codec config packet with the same timecode, so every chunk carries its own decoder setup.
	 * The counts go up even when no writer is set.
	 */
	private final void addHolderToChunk(SanJosePacketHolder holder)
	{
		int packetType = holder.getType();
		if (chunkWriter != null)
		{
			AMFPacket packet = null;

			long timecode = holder.getTimecode();

			if (packetType == 9 && videoCountInChunk == 0 && holder.getCodec() == 7)
			{
				MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
				if (codecInfo != null)
				{
					byte[] codecConfig = codecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						byte[] framedata = new byte[codecConfig.length + 5];
						// Per the FLV video tag layout, 0x17 is key frame plus codec 7, the next
						// 0x00 marks a sequence header, and the three following bytes stay zero as
						// the composition time.
						framedata[0] = (char) 0x17;// key frame and AVC
						framedata[1] = (char) 0x00;
						System.arraycopy(codecConfig, 0, framedata, 5, codecConfig.length);

						packet = new AMFPacket(9, 0, framedata.length);
						packet.setAbsTimecode(timecode);
						packet.addData(framedata, 0, framedata.length);
						SanJosePacketHolder videoCodecConfigHolder = new SanJosePacketHolder(packet, 9, 7, false, timecode);
						chunkWriter.addToChunk(videoCodecConfigHolder);
					}
				}
			}

			if (packetType == 8 && audioCountInChunk == 0 && holder.getCodec() == 10)
			{
				MediaCodecInfoAudio codecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
				if (codecInfo != null)
				{
					byte[] codecConfig = codecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						byte[] framedata = new byte[codecConfig.length + 2];
						framedata[0] = (byte) 0xAF;// AAC, 44 kHz, 16-bit, stereo
						// 0x00 after the flag byte marks an AAC sequence header.
						framedata[1] = (char) 0x00;
						System.arraycopy(codecConfig, 0, framedata, 2, codecConfig.length);

						packet = new AMFPacket(8, 0, framedata.length);
						packet.setAbsTimecode(timecode);
						packet.addData(framedata, 0, framedata.length);
						SanJosePacketHolder audioCodecConfigHolder = new SanJosePacketHolder(packet, 8, 10, false, timecode);
						chunkWriter.addToChunk(audioCodecConfigHolder);
					}
				}
			}

			chunkWriter.addToChunk(holder);
		}

		if (packetType == 9)
			videoCountInChunk++;
		else if (packetType == 8)
			audioCountInChunk++;
		else
			dataCountInChunk++;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * Used as an integer divisor for chunkEndPts, so 0 throws in handleHolderInternal, and
	 * handleHolder catches and logs the exception.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	public void setChunkWriter(ISanJoseChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Takes effect on the next packet. Packets already held in the sorter stay there when this is
	 * set to 0 or less, until the next reset replaces the sorter.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * Read on every holder, so changing it mid-chunk shifts later break checks between decode and
	 * presentation time.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

}
