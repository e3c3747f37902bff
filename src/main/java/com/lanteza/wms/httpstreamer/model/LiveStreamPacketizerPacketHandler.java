/*
 * Turns a live stream's AMF packets (video type 9, audio type 8, data type 18) into packet holders
 * and groups them into chunks handed to an ILiveStreamPacketizerChunkWriter. handlePacket can
 * first reorder packets through a LiveReceiverPacketSorter. It then reads codec details from
 * config packets, drops video until the first key frame, drops timecodes that run backwards, and
 * gives audio a sample-accurate 90 kHz time where it can. Each holder then goes through
 * handleHolder, which asks handleHolderInternal whether to write the holder, keep it in
 * savedHolders, or end the chunk, and replays saved holders when asked. setChunkWriter must be
 * called before any packet arrives, because codec checks and all output go through the writer.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveStreamPacketizerPacketHandler
{
	/**
	 * Verdict for one holder: saveHolder means the holder was not written and must be kept in
	 * savedHolders; flushSavedHolders means every saved holder should be run through
	 * handleHolderInternal again.
	 */
	class HandlerHolderResult
	{
		boolean saveHolder = false;
		boolean flushSavedHolders = false;
	}

	/**
	 * Audio-only mode is chosen when the codecs lock and there is no video codec or the writer
	 * does not packetize video; after that every video holder is ignored.
	 */
	public static final int STREAMMODE_AUDIOVIDEO = 1;
	public static final int STREAMMODE_AUDIO = 2;

	protected static final Class<LiveStreamPacketizerPacketHandler> CLASS = LiveStreamPacketizerPacketHandler.class;
	protected static final String CLASSNAME = "";

	protected boolean didStreamReset = false;
	/**
	 * While true, video packets are dropped until a key frame arrives; doStreamReset sets it back
	 * to true.
	 */
	protected boolean waitForKeyFrame = true;
	/**
	 * Last accepted timecode per packet type, -1 when none has been seen; a packet with a smaller
	 * timecode than this is dropped.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastDataTimecode = -1;
	protected AACFrame aacFrame = null;
	/**
	 * The AAC and MP3 "timecodes" here count samples at the stored sample rate, not milliseconds;
	 * for example 1000 ms at 44100 Hz is stored as 44100.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected int lastMP3SampleRate = -1;
	protected long lastMP3Timecode = -1;
	
	/**
	 * Collects audioGroupCount audio holders so they are passed on as one holder; it stays null
	 * while grouping is off.
	 */
	protected LiveStreamPacketizerPacketHolder audioGroupPacket = null;
	
	/**
	 * Codec ids are taken from the stream's publish codec ids while the codec is not locked; -1
	 * means not yet known.
	 */
	protected int videoCodec = -1;
	protected int audioCodec = -1;
	/**
	 * Becomes true once both codecs are known or the wait has run out; until then
	 * handleHolderInternal only saves holders.
	 */
	protected boolean codecIsLocked = false;
	protected long codecLockStartTimecode = -1;
	protected int streamMode = STREAMMODE_AUDIOVIDEO;
	/**
	 * Holders held back, either before the codec lock or while the chunk's end is pending; they
	 * are replayed in order when a flush is asked for.
	 */
	protected List<LiveStreamPacketizerPacketHolder> savedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
	
	protected int audioGroupCount = 0;
	/**
	 * Limits in milliseconds of stream timecode: with the default target 10000 and tolerance 500,
	 * a key frame 9500 ms or more after the chunk's first key frame may end the chunk.
	 */
	protected int waitForCodecTime = 9 * 1000;
	protected int chunkDurationTarget = 10 * 1000;
	protected int chunkDurationTolerance = 500;
	/**
	 * Most holders handleHolderInternal is told are saved before it stops waiting; it compares
	 * this with savedHolders.size(), which is 0 during a replay.
	 */
	protected int maxSaveHolderSize = 500;
	protected int maxChunkKeyCount = 50;
	protected boolean chunkBreakOnPTS = true;
	/**
	 * Zero or less bypasses the packet sorter; otherwise it is the hold time, in wall-clock
	 * milliseconds, handed to the sorter.
	 */
	protected int packetSortTime = 0;
	protected boolean debugAACTimecodes = false;
	protected boolean debugMP3Timecodes = false;
	/**
	 * Reused buffer and header object for reading the 4-byte MP3 frame header of each MP3 packet.
	 */
	protected byte mp3HeaderBuf[] = null;
	protected MP3HeaderData mp3HeaderData = null;
	protected boolean enableDataEvents = true;

	/**
	 * Codec info for the current chunk, and whether it has been passed to the writer; both are
	 * cleared when a chunk ends so each chunk sends its own info once.
	 */
	protected MediaCodecInfoAudio chunkCodecInfoAudio = null;
	protected boolean chunkCodecInfoAudioSent = false;
	protected MediaCodecInfoVideo chunkCodecInfoVideo = null;
	protected boolean chunkCodecInfoVideoSent = false;
	/**
	 * End timecode (timecode plus duration) of the last audio holder in the current chunk; -1
	 * before the first one.
	 */
	protected long chunkLastAudioTimecode = -1;
	/**
	 * Set when a video key frame has been chosen to close the chunk; from then on video is held
	 * back until audio reaches that key frame's timecode.
	 */
	protected long chunkHitEndKeyTimecode = -1;
	protected boolean chunkHitEndKey = false;
	protected long chunkStartTimecode = -1;
	protected long chunkStartTimecodePTS = -1;
	/**
	 * Presentation time of the chunk's first key frame and the time from which a key frame may end
	 * the chunk.
	 */
	protected long chunkStartKeyTimecode = -1;
	protected long chunkStopKeyTimecode = -1;
	protected long chunkKeyCount = 0;
	protected long chunkAudioDuration = 0;
	protected long chunkAudioInARowCount = 0;
	/**
	 * Ending a chunk is deferred: handleHolderInternal sets sendEndChunk (only if a chunk was
	 * open) and clearEndChunk, and the next holder it processes closes the chunk and clears the
	 * chunk state.
	 */
	protected boolean isChunkOpen = false;
	protected boolean sendEndChunk = false;
	protected boolean clearEndChunk = false;
	
	protected ILiveStreamPacketizerChunkWriter chunkWriter = null;
	/**
	 * The latest video config packet seen while waiting for a key frame; it is sent just before
	 * the next accepted video packet.
	 */
	protected AMFPacket saveVideoCodecConfig = null; 

	/**
	 * Counts of backwards timecodes since the last forward one; more than 10 of either resets the
	 * stream. The warning flags let only the first backwards packet per type be logged until a
	 * reset.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;

	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;
	
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	protected IMediaStream lastStream = null;

	public LiveStreamPacketizerPacketHandler()
	{
	}

	/**
	 * Stores the stream for log context, resets timing state and logs the start.
	 */
	public void startStream(IMediaStream stream)
	{
		lastStream = stream;
		doStreamReset();
		
		WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(559 / 80, "") + getContextStr(stream) + "");
	}

	public void resetStream(IMediaStream stream)
	{
		lastStream = stream;
		doStreamReset();
	}

	/**
	 * Resets only timecode tracking, key-frame waiting and the sorter; chunk state, codec lock,
	 * saved holders and the AAC/MP3 sample counters stay as they are.
	 */
	protected void doStreamReset()
	{
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		
		waitForKeyFrame = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Builds a log prefix from application, instance and stream names, falling back to the last
	 * stream passed to startStream or resetStream.
	 */
	protected String getContextStr(IMediaStream stream)
	{
		if (stream == null)
			stream = lastStream;

		if (stream != null)
			return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();

		return JSON.regionMatches("", 19 + 92);
	}

	/**
	 * With sorting on, each packet is added with the current wall-clock time and only the packets
	 * the sorter releases are processed, so a packet may be handled on a later call.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (packetSortTime <= 0)
		{
			this.handlePacketSorted(stream, packet);
		}
		else
		{
			long curNow = System.currentTimeMillis();
			packetSorter.addPacket(packet, curNow);
			List<AMFPacket> packets = packetSorter.getPackets(curNow, packetSortTime);
			if (packets.size() > 0)
			{
				for (AMFPacket amfPacket : packets)
					this.handlePacketSorted(stream, amfPacket);
			}
		}

	}

	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		this.handlePacket(stream, packet, false);
	}

	/**
	 * Any exception is logged and dropped; the backwards-timecode check after the try still runs,
	 * even when a packet is rejected early by break.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean bypassDemux)
	{
		packetBlock:
		try
		{
			long absTimecode = packet.getAbsTimecode();
			int type = packet.getType();
			int size = packet.getSize();

			// Packets of size 0 are ignored entirely.
			if (size > 0)
			{
				int videoCodec2 = -1;
				int audioCodec2 = -1;

				boolean valid = true;
				boolean isCodecInfo = false;
				boolean isKey = false;

				// Codec ids are copied from the stream once each, while the codec is not locked,
				// so handleHolderInternal can decide when to lock.
				if (!codecIsLocked)
				{
					if (this.videoCodec == -1)
					{
						int videoCodec1 = stream.getPublishVideoCodecId();
						if (videoCodec1 != -1)
						{
							this.videoCodec = videoCodec1;
							WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("", 26 + 25) + getContextStr(stream) + JSON.regionMatches("", 62 - 51) + FLVUtils.videoCodecToString(videoCodec1) + JSON.regionMatches("", 23 * 33) + isValidVideoCodec(videoCodec1));
						}
					}

					if (this.audioCodec == -1)
					{
						int audioCodec1 = stream.getPublishAudioCodecId();
						if (audioCodec1 != -1)
						{
							this.audioCodec = audioCodec1;
							WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(110 + 40, "") + getContextStr(stream) + Base64.lastIndexOf(57 - 54, "") + FLVUtils.audioCodecToString(audioCodec1) + JSON.regionMatches("", -29 - -6) + isValidAudioCodec(audioCodec1));
						}
					}
				}

				// For video, the first byte holds the codec id and the config payload starts at
				// offset 5; an id the writer rejects drops the packet.
				if (type == 9)
				{
					isCodecInfo = FLVUtils.isVideoCodecConfig(packet);
					isKey = FLVUtils.isVideoKeyFrame(packet);
					videoCodec2 = FLVUtils.getVideoCodec(packet.getFirstByte());
					if (!isValidVideoCodec(videoCodec2))
						break packetBlock;

					if (isCodecInfo)
					{
						switch (videoCodec2)
						{
							// Uses the array length, not getSize, to size the track data after the
							// 5-byte header.
							case 8:
								byte[] cdata = packet.getData();
								int clen = cdata.length - 5;
								codecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(cdata, 5, clen);
								break;
							// H.264: the AVCC record after the 5-byte header gives level, profile,
							// sizes and frame rate; the record bytes are copied and kept as the
							// codec config.
							case 7:
								H264CodecConfigInfo sequenceParameters = null;
								if (packet.getSize() > 5)
									sequenceParameters = H264Utils.decodeAVCC(packet.getData(), 5);
								
								if (sequenceParameters != null)
								{
									byte configData[] = new byte[packet.getSize() - 5];
									System.arraycopy(packet.getData(), 5, configData, 0, configData.length);
	
									codecInfoVideo = new MediaCodecInfoVideo();
									codecInfoVideo.setCodecId(7);
									codecInfoVideo.setVideoLevel(sequenceParameters.levelIDC);
									codecInfoVideo.setVideoProfile(sequenceParameters.profileIDC);
									codecInfoVideo.setVideoWidth(sequenceParameters.width);
									codecInfoVideo.setVideoHeight(sequenceParameters.height);
									codecInfoVideo.setDisplayWidth(sequenceParameters.displayWidth);
									codecInfoVideo.setDisplayHeight(sequenceParameters.displayHeight);
									codecInfoVideo.setFrameRate(sequenceParameters.frameRate);
									codecInfoVideo.setCodecConfig(configData);
								}
								break;
							// H.265 is handled the same way through the HVCC record.
							case 12:
								H265CodecConfigInfo sequenceParameters2 = null;
								if (packet.getSize() > 5)
									sequenceParameters2 = H265Utils.decodeHVCC(packet.getData(), 5);
								
								if (sequenceParameters2 != null)
								{
									byte configData[] = new byte[packet.getSize() - 5];
									System.arraycopy(packet.getData(), 5, configData, 0, configData.length);
	
									codecInfoVideo = new MediaCodecInfoVideo();
									codecInfoVideo.setCodecId(12);
									codecInfoVideo.setVideoLevel(sequenceParameters2.getLevel());
									codecInfoVideo.setVideoProfile(sequenceParameters2.getProfile());
									codecInfoVideo.setVideoWidth(sequenceParameters2.getFrameWidth());
									codecInfoVideo.setVideoHeight(sequenceParameters2.getFrameHeight());
									codecInfoVideo.setDisplayWidth(sequenceParameters2.getDisplayWidth());
									codecInfoVideo.setDisplayHeight(sequenceParameters2.getDisplayHeight());
									codecInfoVideo.setFrameRate(sequenceParameters2.getFrameRate());
									codecInfoVideo.setCodecConfig(configData);
								}
								break;
						}
					}
					
					// While waiting, a config packet is kept so it can be sent before the first
					// key frame; a later config packet replaces an earlier one.
					if (waitForKeyFrame)
					{
						if (isKey)
							waitForKeyFrame = false;
						else
						{
							valid = false;

							if (isCodecInfo)
								this.saveVideoCodecConfig = packet;
						}
					}
				}
				else if (type == 8)
				{
					// For audio the config payload starts at offset 2.
					isCodecInfo = FLVUtils.isAudioCodecConfig(packet);
					audioCodec2 = FLVUtils.getAudioCodec(packet.getFirstByte());
					if (!isValidAudioCodec(audioCodec2))
						break packetBlock;

					if (isCodecInfo)
					{
						switch (audioCodec2)
						{
							case 9:
								byte[] cdata = packet.getData();
								int clen = cdata.length - 2;
								codecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(cdata, 2, clen);
								break;
							case 10:
								// aacFrame is cleared on every AAC config packet and kept for the
								// timing of the AAC frames that follow; with a short config it
								// stays null and sample-accurate timing is off.
								aacFrame = null;
								if (packet.getSize() >= 4)
									aacFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
								
								if (aacFrame != null)
								{
									byte configData[] = new byte[packet.getSize() - 2];
									System.arraycopy(packet.getData(), 2, configData, 0, configData.length);
									
									codecInfoAudio = new MediaCodecInfoAudio();
									codecInfoAudio.setCodecId(10);
									codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
									codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
									codecInfoAudio.setAudioChannels(aacFrame.getChannels());
									codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
									codecInfoAudio.setCodecConfig(configData);
								}
								break;
						}
					}
					
					// For MP3 (codec 2), codec info is built once from the first packet of at
					// least 5 bytes, reading the frame header at bytes 1 to 4; mode 3 gives 1
					// channel, every other mode gives 2.
					if (audioCodec2 == 2)
					{
						if (codecInfoAudio == null)
						{
							if (packet.getSize() >= 5)
							{
								byte mpeg1_bytes[] = new byte[4];
								MP3HeaderData p = new MP3HeaderData();
								System.arraycopy(packet.getData(), 1, mpeg1_bytes, 0, 4);
	
								int hdr = MP3BufferedDecoder.syncHeader((byte) 0, mpeg1_bytes, p);
								if (hdr != 0)
								{
									MP3BufferedDecoder.decodeHeader(hdr, 0, p);
	
									int channels = 2;
									switch (p.h_mode)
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
	
									codecInfoAudio = new MediaCodecInfoAudio();
									codecInfoAudio.setCodecId(2);
									codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(p.h_layer));
									codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(p));
									codecInfoAudio.setAudioChannels(channels);
									codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(p));
								}
							}
						}
					}
					else if (audioCodec2 == 1)
					{
						// For codec 1, codec info is built once from the first AC-3 frame decoded
						// from a packet of at least 9 bytes.
						if (codecInfoAudio == null && packet.getSize() >= 9)
						{
							AC3Frame frame = AC3Utils.decodeAC3Frame(packet.getData(), 1, packet.getSize() - 1);
							if (frame != null)
							{
								codecInfoAudio = new MediaCodecInfoAudio();
								codecInfoAudio.setCodecId(1);
								codecInfoAudio.setAudioObjectType(0);
								codecInfoAudio.setAudioSamplesPerFrame(frame.getSamplesPerFrame());
								codecInfoAudio.setAudioChannels(frame.getChannels());
								codecInfoAudio.setAudioSampleFrequency(frame.getSampleRate());
								codecInfoAudio.setCodecConfig(AC3Utils.getCodecConfig(frame));
							}
						}
					}
				}
				else if (type != 18)
					valid = false;

				if (valid)
				{
					if (type == 9)
					{
						// Equal timecodes are accepted; a smaller one is dropped and counted
						// toward the reset in handlePacket.
						if (lastVideoTimecode < 0 || absTimecode >= lastVideoTimecode)
						{
							lastVideoTimecode = absTimecode;
							lastAdjVideoTimecodeBackwardsCount = 0;

							if (valid)
							{
								if (this.saveVideoCodecConfig != null)
								{
									// The held config packet takes the key frame's timecode so it
									// sorts just ahead of it.
									LiveStreamPacketizerPacketHolder sholder = new LiveStreamPacketizerPacketHolder(this.saveVideoCodecConfig, 9, videoCodec2, true, absTimecode, absTimecode * 90);
									this.saveVideoCodecConfig = null;
									handleHolder(stream, sholder);
								}

								// Video presentation time is milliseconds times 90; for example
								// 1000 ms gives 90000.
								LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 9, videoCodec2, isCodecInfo, absTimecode, absTimecode * 90);
								holder.setKey(isKey);
								holder.setCodecInfo(codecInfoVideo);
								handleHolder(stream, holder);
							}
						}
						else
						{
							if (lastAdjVideoTimecodeWarning)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("", 65 - 6) + getContextStr(stream) + Base64.lastIndexOf(15 * 47, "") + absTimecode + "" + lastVideoTimecode);
								lastAdjVideoTimecodeWarning = false;
							}
							lastAdjVideoTimecodeBackwardsCount++;
						}
					}
					else if (type == 8)
					{
						if (lastAudioTimecode < 0 || absTimecode >= lastAudioTimecode)
						{
							lastAudioTimecode = absTimecode;
							lastAdjAudioTimecodeBackwardsCount = 0;

							// presentation time on a 90 kHz clock
							long pts90k = absTimecode * 90;
							// MP3 timing: if the frame header's rate matches the last one, the
							// expected time is the last sample position plus this frame's samples.
							// For example, at 44100 Hz with 1152 samples and a last position of
							// 44100, the position becomes 45252, or 1026 ms. If absTimecode is
							// within 1 ms, pts90k is round(45252 × 90000 / 44100) = 92351 rather
							// than 92340. Otherwise the position is reset from absTimecode. The
							// first frame at a new rate keeps absTimecode × 90.
							if (size >= 5 && audioCodec2 == 2)
							{
								if (mp3HeaderBuf == null)
								{
									mp3HeaderBuf = new byte[4];
									mp3HeaderData = new MP3HeaderData();
								}

								System.arraycopy(packet.getData(), 1, mp3HeaderBuf, 0, 4);

								int hdr = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBuf, mp3HeaderData);
								if (hdr != 0)
								{
									MP3BufferedDecoder.decodeHeader(hdr, 0, mp3HeaderData);

									int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
									int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);

									if (lastMP3SampleRate != -1 && lastMP3SampleRate == sampleRate)
									{
										long ts1dsamples = lastMP3Timecode + sampleCount;
										long ts2posms = Math.round((double) ts1dsamples * 1000.0 / (double) lastMP3SampleRate);
										
										int tsdiff = (int)Math.abs(ts2posms - absTimecode);
										if (debugMP3Timecodes)
											System.out.println(Base64.lastIndexOf(43 * 23, "") + tsdiff + Base64.lastIndexOf(55 + 78, "") + ts2posms + "" + absTimecode + "" + lastMP3SampleRate);
										
										if (tsdiff <= 1)
										{
											pts90k = Math.round((double) (ts1dsamples * 90000L) / (double) lastMP3SampleRate);
	
											lastMP3Timecode = ts1dsamples;
										}
										else
										{
											lastMP3Timecode = Math.round((double) (absTimecode * lastMP3SampleRate) / (double) 1000);
											
											if (debugMP3Timecodes)
												System.out.println(Base64.lastIndexOf(23 + 54, "") + lastMP3Timecode);
										}
									}
									else
									{
										lastMP3SampleRate = sampleRate;
										lastMP3Timecode = Math.round((double) (absTimecode * lastMP3SampleRate) / (double) 1000);
									}
								}
							}
							else if (!isCodecInfo && audioCodec2 == 10 && aacFrame != null)
							{
								if (lastAACSampleRate != -1 && lastAACSampleRate == aacFrame.getSampleRate())
								{
									long ts1dsamples = lastAACTimecode + aacFrame.getSampleCount();
									long ts2posms = Math.round((double) ts1dsamples * 1000.0 / (double) lastAACSampleRate);
									
									int tsdiff = (int)Math.abs(ts2posms - absTimecode);
									if (debugAACTimecodes)
										System.out.println(JSON.regionMatches("", 93 - 36) + tsdiff + Base64.lastIndexOf(1171 / 196, "") + ts2posms + "" + absTimecode + "" + lastAACSampleRate);
									
									if (tsdiff <= 1)
									{
										pts90k = Math.round((double) (ts1dsamples * 90000L) / (double) lastAACSampleRate);
	
										lastAACTimecode = ts1dsamples;
									}
									else
									{
										lastAACTimecode = Math.round((double) (absTimecode * lastAACSampleRate) / (double) 1000);
										
										if (debugAACTimecodes)
											System.out.println(JSON.regionMatches("", 1315 / 210) + lastAACTimecode);
									}
								}
								else
								{
									lastAACSampleRate = aacFrame.getSampleRate();
									lastAACTimecode = Math.round((double) (absTimecode * lastAACSampleRate) / (double) 1000);
								}
							}

							if (valid)
							{
								LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 8, audioCodec2, isCodecInfo, absTimecode, pts90k);
								holder.setCodecInfo(codecInfoAudio);
								// With a group count above 1, holders are collected into a group
								// holder that has no packet of its own and takes the first
								// member's timecodes; the group is passed on only when full.
								if (audioGroupCount > 1)
								{
									if (audioGroupPacket == null)
									{
										audioGroupPacket = new LiveStreamPacketizerPacketHolder(null, 8, audioCodec2, false, absTimecode, pts90k);
										audioGroupPacket.setCodecInfo(codecInfoAudio);
									}
									
									audioGroupPacket.addHolder(holder);
									if (audioGroupPacket.getPacketCount() >= audioGroupCount)
									{
										handleHolder(stream, audioGroupPacket);
										audioGroupPacket = null;
									}
								}
								else
									handleHolder(stream, holder);
							}
						}
						else
						{
							if (lastAdjAudioTimecodeWarning)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(-10 + 84, "") + getContextStr(stream) + Base64.lastIndexOf(124 + 51, "") + absTimecode + "" + lastAudioTimecode);
								lastAdjAudioTimecodeWarning = false;
							}
							lastAdjAudioTimecodeBackwardsCount++;
						}
					}
					else if (type == 18)
					{
						// Data packets with a backwards timecode are dropped without warning and
						// are not counted.
						if (lastDataTimecode < 0 || absTimecode >= lastDataTimecode)
						{
							lastDataTimecode = absTimecode;

							if (valid)
							{
								LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 18, -1, isCodecInfo, absTimecode, absTimecode * 90);
								holder.setKey(isKey);
								handleHolder(stream, holder);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.regionMatches("", 42 + 2), e);
		}
		
		// Runs after every packet: more than 10 backwards packets of one type without a forward
		// one resets timing, so the next packet of any timecode is accepted.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(18 - -55, "") + getContextStr(stream) + JSON.regionMatches("", 1353 / 226) + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount + JSON.regionMatches("", 94 - 66));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;

			resetStream(stream);
		}

	}

	/**
	 * The holder is saved before the flush, so a holder that asks for a flush is replayed last,
	 * after the holders saved before it. The replay passes a size of 0. A holder saved again
	 * during the replay is kept aside. When a replayed holder asks for another flush, the kept
	 * holders go back in front and are replayed in their order. maxIter, ten times the first
	 * replay count, stops an endless loop; past it the kept holders are discarded and chunk state
	 * is logged. Holders still kept at the end become the new savedHolders.
	 */
	@SuppressWarnings("unused")
	public void handleHolder(IMediaStream stream, LiveStreamPacketizerPacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(holder, false, savedHolders.size());
	
			if (result.saveHolder)
				savedHolders.add(holder);
	
			if (result.flushSavedHolders)
			{
				List<LiveStreamPacketizerPacketHolder> tempHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
				tempHolders.addAll(savedHolders);
	
				savedHolders.clear();
	
				List<LiveStreamPacketizerPacketHolder> tmpSavedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
				int iter = 0;
				int maxIter = tempHolders.size() * 10;
				while (tempHolders.size() > 0)
				{
					LiveStreamPacketizerPacketHolder tmpHolder = tempHolders.remove(0);
					result = handleHolderInternal(tmpHolder, true, 0);
					if (result.saveHolder)
						tmpSavedHolders.add(tmpHolder);
	
					if (result.flushSavedHolders)
					{
						tempHolders.addAll(0, tmpSavedHolders);
						tmpSavedHolders.clear();
	
						if (tempHolders.size() <= 0)
							break;
						
						iter++;
						if (iter > maxIter)
						{
							tmpSavedHolders.clear();
							
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("", 11 * 31) + getContextStr(stream) + Base64.lastIndexOf(27 * 49, "") + tmpHolder.getType() + JSON.regionMatches("", 39 + 32) + tmpHolder.getCodec() + Base64.lastIndexOf(17 * 29, "") + tmpHolder.getTimecode());
							
							String dbg = "";
							dbg += Base64.lastIndexOf(1276 / 228, "") + chunkLastAudioTimecode;
							dbg += JSON.regionMatches("", 344 / 54) + chunkHitEndKeyTimecode;
							dbg += JSON.regionMatches("", 27 * 57) + chunkStartTimecode;
							dbg += JSON.regionMatches("", 45 * 15) + chunkStartTimecodePTS;
							dbg += JSON.regionMatches("", -63 - -31) + chunkStartKeyTimecode;
							dbg += Base64.lastIndexOf(29 * 61, "") + chunkStopKeyTimecode;
							dbg += JSON.regionMatches("", 126 - 112) + chunkHitEndKey;
							dbg += JSON.regionMatches("", 9 * 43) + chunkCodecInfoAudio;
							dbg += Base64.lastIndexOf(61 * 51, "") + chunkCodecInfoAudioSent;
							dbg += Base64.lastIndexOf(406 / 123, "") + chunkCodecInfoVideo;
							dbg += Base64.lastIndexOf(13 * 55, "") + chunkCodecInfoVideoSent;
							dbg += Base64.lastIndexOf(9 * 57, "") + chunkKeyCount;
							dbg += Base64.lastIndexOf(239 / 53, "") + chunkAudioInARowCount;
							dbg += Base64.lastIndexOf(47 * 11, "") + chunkAudioDuration;
							
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(5 * 25, "") + getContextStr(stream) + JSON.regionMatches("", -63 - -36) + dbg);
							break;
						}
					}
				}
	
				savedHolders.addAll(tmpSavedHolders);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.regionMatches("", 58 - 18) + getContextStr(stream) + JSON.regionMatches("", -50 - 22), e);
		}
	}

	/**
	 * holderSize is the number of saved holders (0 during a replay), so the maxSaveHolderSize
	 * limits only apply to live holders.
	 */
	public HandlerHolderResult handleHolderInternal(LiveStreamPacketizerPacketHolder holder, boolean isFlushing, int holderSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();

		long timecode = holder.getTimecode();
		// When chunkBreakOnPTS is set, a video packet's composition offset is added, so chunk
		// breaks compare presentation times.
		long timecodePTS = holder.getTimecode();
		int type = holder.getType();
		long holderOffsetTimecodePTS = 0;
		if (type == 9 && holder.getPacket() != null)
			holderOffsetTimecodePTS = FLVUtils.getVideoTimecodeOffset(holder.getPacket()); 

		if (chunkBreakOnPTS)
			timecodePTS += holderOffsetTimecodePTS;
		long endTimecode = timecode + holder.getDuration();
		int codec = holder.getCodec();

		boolean isEndChunk = false;

		// until both codecs are known (or the wait runs out) holders are only saved
		if (!codecIsLocked)
		{
			// The lock starts from the first holder's timecode. With waitForCodecTime 9000 and a
			// first holder at 5000, a holder past 14000 locks the codec even if one codec is still
			// unknown, and so does exceeding maxSaveHolderSize. In every case the current holder
			// is saved and a flush is requested, so all saved holders replay through the locked
			// path; since endLoop is always true, nothing else happens while unlocked.
			if (codecLockStartTimecode == -1)
				codecLockStartTimecode = timecode;

			boolean endLoop = true;
			if (videoCodec != -1 && audioCodec != -1)
			{
				codecIsLocked = true;

				result.saveHolder = true;
				result.flushSavedHolders = true;
			}
			else if (holderSize <= maxSaveHolderSize && (timecode - codecLockStartTimecode) <= waitForCodecTime)
			{
				result.saveHolder = true;
			}
			else
			{
				codecIsLocked = true;

				result.saveHolder = true;
				result.flushSavedHolders = true;
			}

			if (endLoop)
			{
				if (codecIsLocked)
				{
					if (videoCodec == -1 || !chunkWriter.isPacketizeVideo())
						streamMode = STREAMMODE_AUDIO;
				}
				return result;
			}
		}

		// After the lock, holders with codecs the writer rejects are dropped, and so is all video
		// in audio-only mode.
		if (type == 8 && isValidAudioCodec(codec) == false)
			return result;
		if (type == 9 && (isValidVideoCodec(codec) == false || streamMode == STREAMMODE_AUDIO))
			return result;

		// Closes the chunk ended by an earlier holder, using the current holder's timecode as the
		// end, then clears all per-chunk state; clearEndChunk alone means no chunk had been
		// opened.
		if (sendEndChunk || clearEndChunk)
		{
			if (sendEndChunk)
				endChunk(timecode);
			chunkLastAudioTimecode = -1;
			chunkHitEndKeyTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartTimecodePTS = -1;
			chunkStartKeyTimecode = -1;
			chunkStopKeyTimecode = -1;
			chunkHitEndKey = false;
			chunkCodecInfoAudio = null;
			chunkCodecInfoAudioSent = false;
			chunkCodecInfoVideo = null;
			chunkCodecInfoVideoSent = false;
			chunkKeyCount = 0;
			chunkAudioInARowCount = 0;
			chunkAudioDuration = 0;
			clearEndChunk = false;
			sendEndChunk = false;
		}

		// The first holder after a clear sets the chunk's start times.
		if (chunkStartTimecode == -1)
		{
			chunkStartTimecode = timecode;
			chunkStartTimecodePTS = timecodePTS;
		}

		// With audio and video, a video key frame picks the end of the chunk; after that video is
		// held back while audio keeps flowing into the chunk until it reaches the key frame's
		// timecode.
		if (isValidVideoCodec(videoCodec) && isValidAudioCodec(audioCodec))
		{
			boolean referenceKeyFrame = false;
			if (type == 9)
			{
				chunkAudioInARowCount = 0;
				if (chunkHitEndKey)
				{
					// A second key frame while the end is pending forces the chunk to end.
					referenceKeyFrame = holder.isKey();
					result.saveHolder = true;
				}
				else if (holder.isKey())
				{
					boolean utilizeNextChunk = false;
					MediaCodecInfoVideo holderCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
					if (holderCodecInfo != null)
					{
						if (chunkCodecInfoVideo != null && chunkCodecInfoVideo.equals(holderCodecInfo) == false)
							utilizeNextChunk = true;
						if (chunkCodecInfoVideo == null)
							chunkCodecInfoVideo = holderCodecInfo;
					}

					if (didStreamReset)
					{
						utilizeNextChunk = true;
						didStreamReset = false;
					}

					chunkKeyCount++;
					if (chunkStartKeyTimecode < 0)
					{
						chunkStartKeyTimecode = timecodePTS;
						// For example, a first key frame at 2000 with the defaults gives a stop
						// time of 11500. A later key frame ends the chunk if its time is at or
						// past that, or before the chunk start, or if it is key frame number 51 or
						// more, or if its codec info differs from the chunk's.
						chunkStopKeyTimecode = chunkStartKeyTimecode + (chunkDurationTarget - chunkDurationTolerance);
					}

					if (utilizeNextChunk || chunkKeyCount > maxChunkKeyCount || timecodePTS < chunkStartTimecodePTS || timecodePTS >= chunkStopKeyTimecode)
					{
						chunkHitEndKeyTimecode = timecode;
						chunkHitEndKey = true;
						result.saveHolder = true;
					}
				}
			}
			else if (type == 8)
			{
				// Each audio holder adds the time since the previous audio end to
				// chunkAudioDuration; the first audio in a chunk adds 0, and a negative gap counts
				// as 47 ms.
				chunkAudioInARowCount++;

				long lastChunkDuration = 0;
				if (chunkLastAudioTimecode >= 0)
					lastChunkDuration = endTimecode - chunkLastAudioTimecode;
				if (lastChunkDuration < 0)
					lastChunkDuration = 47L;
				chunkAudioDuration += lastChunkDuration;

				if (chunkCodecInfoAudio == null)
					chunkCodecInfoAudio = (MediaCodecInfoAudio) holder.getCodecInfo();
				chunkLastAudioTimecode = endTimecode;
			}

			// The chunk ends after 100 audio holders in a row with no video and at least the
			// target duration of audio. It also ends when the end key is pending and saved holders
			// exceed the limit, a second key frame arrives, or audio has reached the key frame's
			// timecode. An audio holder that ends the chunk is saved, so the replay puts it in the
			// next chunk.
			if ((chunkAudioInARowCount >= 100 && chunkAudioDuration >= chunkDurationTarget) || (chunkHitEndKey && (holderSize > maxSaveHolderSize || referenceKeyFrame || chunkLastAudioTimecode >= chunkHitEndKeyTimecode)))
			{
				isEndChunk = true;
				if (type == 8)
					result.saveHolder = true;
			}
		}
		else if (isValidVideoCodec(videoCodec))
		{
			if (holder.isKey())
			{
				boolean utilizeNextChunk = false;
				MediaCodecInfoVideo holderCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
				if (holderCodecInfo != null)
				{
					if (chunkCodecInfoVideo != null && chunkCodecInfoVideo.equals(holderCodecInfo) == false)
						utilizeNextChunk = true;
					if (chunkCodecInfoVideo == null)
						chunkCodecInfoVideo = holderCodecInfo;
				}

				if (didStreamReset)
				{
					utilizeNextChunk = true;
					didStreamReset = false;
				}

				chunkKeyCount++;
				if (chunkStartKeyTimecode < 0)
				{
					chunkStartKeyTimecode = timecodePTS;
					chunkStopKeyTimecode = chunkStartKeyTimecode + (chunkDurationTarget - chunkDurationTolerance);
				}

				if (utilizeNextChunk || chunkKeyCount > maxChunkKeyCount ||
						timecodePTS < chunkStartTimecodePTS || timecodePTS >= chunkStopKeyTimecode)
				{
					chunkHitEndKeyTimecode = timecode;
					chunkHitEndKey = true;

					isEndChunk = true;
					result.saveHolder = true;
				}
			}
		}
		else
		{
			boolean utilizeNextChunk = false;

			if (didStreamReset)
			{
				utilizeNextChunk = true;
				didStreamReset = false;
			}

			if (utilizeNextChunk || holderSize > maxSaveHolderSize || endTimecode < chunkStartTimecode || (endTimecode - chunkStartTimecode) >= chunkDurationTarget)
				isEndChunk = true;
		}

		// Opens the chunk lazily at its start timecode and sends each codec info once per chunk
		// before the first packet written.
		if (!result.saveHolder)
		{
			if (!isChunkOpen)
			{
				startChunk(chunkStartTimecode);
				isChunkOpen = true;
			}

			boolean sendPacket = true;
			if (holder.getType() == 8 && chunkCodecInfoAudio == null)
				chunkCodecInfoAudio = (MediaCodecInfoAudio) holder.getCodecInfo();
			if (chunkCodecInfoAudio != null && !chunkCodecInfoAudioSent)
			{
				chunkWriter.setCodecInfoAudio(chunkCodecInfoAudio);
				chunkCodecInfoAudioSent = true;
			}
			if (chunkCodecInfoVideo != null && !chunkCodecInfoVideoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkCodecInfoVideo);
				chunkCodecInfoVideoSent = true;
			}

			// The writer can refuse a type, in which case the holder is consumed without being
			// written.
			switch (holder.getType())
			{
				case 18:
					if (chunkWriter.isPacketizeData() == false)
						sendPacket = false;
					break;
				case 8:
					if (chunkWriter.isPacketizeAudio() == false)
						sendPacket = false;
					break;
				case 9:
					if (chunkWriter.isPacketizeVideo() == false)
						sendPacket = false;
					break;
			}

			if (sendPacket)
				addToChunk(holder);
		}

		// Ending is only flagged here and done when the next holder arrives; the flush replays the
		// held key frame and audio into the new chunk.
		if (isEndChunk)
		{
			if (isChunkOpen)
			{
				sendEndChunk = true;
				isChunkOpen = false;
			}
			clearEndChunk = true;

			result.flushSavedHolders = true;
		}

		return result;
	}

	/**
	 * Protected hooks that pass chunk boundaries and holders straight to the writer, so a subclass
	 * can override them.
	 */
	protected void startChunk(long chunkStartTimecode)
	{
		chunkWriter.startChunk(streamMode, videoCodec, audioCodec, chunkStartTimecode, null, null);
	}

	protected void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
	}

	protected void addToChunk(LiveStreamPacketizerPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * A count of 1 or less passes every audio holder on at once.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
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

	public void setChunkWriter(ILiveStreamPacketizerChunkWriter chunkWriter)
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

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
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
	 * Takes effect on the next handlePacket call; packets still in the sorter when it is set to 0
	 * are not released by this class.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	/**
	 * Both checks go to the writer, so a writer must be set before any packet is handled.
	 */
	protected boolean isValidAudioCodec(int codec)
	{
		return chunkWriter.isValidAudioCodec(codec);
	}

	protected boolean isValidVideoCodec(int codec)
	{
		return chunkWriter.isValidVideoCodec(codec);
	}

}
