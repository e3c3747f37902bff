/*
 * Packs a live stream's FLV-style audio, video and data packets into chunks and hands them to an
 * ICupertinoChunkWriter. Packets enter through handlePacket and may first be reordered by a
 * LiveReceiverPacketSorter. They are then filtered for late timecodes and for the first key frame,
 * and given 90 kHz timestamps, which are smoothed from running sample counts for AAC, MP3 and
 * AC-3. Each packet is wrapped in a CupertinoPacketHolder, with audio bundled into groups.
 * handleHolder passes each holder to handleHolderInternal, which buffers everything until the
 * codecs are resolved and then decides chunk boundaries. Holders that belong to the next chunk
 * wait in pendingHolders and are replayed after the boundary. setChunkWriter must be called before
 * packets arrive, because the chunk logic calls the writer with no null check.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Holds all per-stream packetizing state in plain fields that every method reads and writes. No
 * method synchronizes, so calls on one instance must not overlap.
 */
public class CupertinoPacketHandler
{
	private static final Class<CupertinoPacketHandler> CLASS_REF = CupertinoPacketHandler.class;
	
	/**
	 * Outcome of handleHolderInternal. keepHolder means the holder was not written and must stay
	 * buffered for a later chunk. flushBuffer means codecs were resolved or a chunk boundary was
	 * reached, so the buffered holders must be replayed.
	 */
	class HandlerHolderResult
	{
		HandlerHolderResult()
		{
		}
		
		boolean keepHolder = false;
		boolean flushBuffer = false;
	}
	
	/**
	 * Set by resetStream. The next boundary check clears it and forces a chunk break: on a key
	 * frame when video is chunked, or on the next holder in audio-only chunking.
	 */
	private boolean            discontinuity = false;
	
	/**
	 * Video packets are dropped until a key frame arrives; the flag is set again by startStream
	 * and resetStream.
	 */
	private boolean            waitingForKeyFrame = true;
	/**
	 * Last accepted timecode per packet type, or -1 before the first one; a packet earlier than
	 * this is treated as late.
	 */
	private long               lastAudioTimecode = -1;
	private long               lastVideoTimecode = -1;
	private long               lastDataTimecode = -1;
	
	private boolean            logVideoConfig = true;
	private boolean            logAudioConfig = true;

	// AAC Handling
	private AACFrame           aacFrame = null;
	/**
	 * Sample-count clock for AAC: aacSampleOffset counts samples from time zero at aacSampleRate,
	 * which gives steadier 90 kHz times than the millisecond timecode. The MP3 and AC-3 pairs
	 * below work the same way.
	 */
	private int                aacSampleRate = -1;
	private long               aacSampleOffset = -1;
	
	// MP3 Handling
	private int                mp3SampleRate = -1;
	private long               mp3SampleOffset = -1;
	
	// AC3 Handling
	private int                ac3SampleRate = -1;
	private long               ac3SampleOffset = -1;
	
	// pending audio packet group
	private CupertinoPacketHolder audioGroup = null;
	
	/**
	 * Codec ids reported by the publisher, -1 until known. The first* variants come from packet
	 * headers and are the fallbacks used in startChunk.
	 */
	private int                videoCodecId = -1;
	private int                audioCodecId = -1;
	private int                firstVideoCodecId = -1;
	private int                firstAudioCodecId = -1;
	/**
	 * False while holders are buffered waiting for codec ids and configs; neither reset method
	 * clears it again.
	 */
	private boolean            codecsResolved = false;
	/**
	 * Timecode of the first audio or video holder seen while codecs are unresolved; the codec wait
	 * timeout is measured from it.
	 */
	private long               firstTimecode = -1;
	
	/**
	 * Chunk mode passed to the writer. It is 1 unless handleHolderInternal selects audio-only mode
	 * 2, 3 or 4 for MP3, AAC or AC-3.
	 */
	private int                waitState = 1;
	
	/**
	 * Holders held back for a later chunk, in arrival order; handleHolder replays them when a
	 * flush is requested.
	 */
	private List<CupertinoPacketHolder> pendingHolders = new ArrayList<CupertinoPacketHolder>();
	
	/**
	 * Number of audio holders bundled into one group before the group enters handleHolder.
	 */
	private int                audioGroupCount = 3;
	
	/**
	 * Milliseconds of stream time to wait for codec info before chunking anyway.
	 */
	private int                waitForCodecTime = 9000;
	
	/**
	 * Target chunk length in milliseconds; video boundaries fall on multiples of this value.
	 */
	private int                chunkDurationTarget = 10000;
	private int                chunkDurationTolerance = 500;
	
	/**
	 * Buffered-holder count above which the codec wait stops or the current chunk is ended.
	 */
	private int                maxSaveHolderSize = 500;
	
	/**
	 * Number of key frames allowed in one chunk before a break is forced.
	 */
	private int                maxChunkKeyCount = 50;

	/**
	 * When true, video boundary checks use presentation time, which is the timecode plus the
	 * composition offset.
	 */
	private boolean             chunkBreakOnPTS = true;

	/**
	 * Milliseconds that packets wait in the sorter for reordering; a value of 0 or less disables
	 * sorting.
	 */
	private int                 packetSortTime = 0;
	
	// AAC tracking debug
	private boolean            debugAACTimecodes = false;
	
	// MP3 tracking debug
	private boolean            debugMP3Timecodes = false;
	
	// AC3 tracking debug
	private boolean            debugAC3Timecodes = false;
	
	// MP3 decoding
	private byte[]             mp3HeaderBytes = null;
	/**
	 * Buffers for parsing each MP3 frame header on the timestamp path; created on first use and
	 * then reused.
	 */
	private MP3HeaderData      mp3HeaderData = null;
	
	private boolean            enableDataEvents = true;
	
	/**
	 * Codec info captured for the current chunk, and whether it has already been passed to the
	 * writer; both are cleared at each chunk reset.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private boolean            audioCodecInfoSent = false;
	private MediaCodecInfoVideo videoCodecInfo = null;
	private boolean            videoCodecInfoSent = false;
	
	/**
	 * Per-chunk boundary state, cleared when a pending chunk reset is processed. audioEndTimecode
	 * is the end of the last audio holder, chunkEndTimecode is the timecode of the key frame that
	 * closes the chunk, and nextChunkBoundary is the next multiple of chunkDurationTarget.
	 */
	private long               audioEndTimecode = -1;
	private long               chunkEndTimecode = -1;
	private boolean            chunkStarted = false;
	private long               chunkStartTimecode = -1;
	private long               chunkStartPts = -1;
	private long               chunkStartTimecode90 = -1;
	private long               groupStartPts = -1;
	private long               nextChunkBoundary = -1;
	private long               keyCountInChunk = 0;
	private long               audioDuration = 0;
	private long               audioPacketCount = 0;
	/**
	 * endChunkPending means the writer's endChunk is still owed. chunkPending means per-chunk
	 * state must be reset on the next holder. chunkStartSent means startChunk has been called for
	 * the current chunk.
	 */
	private boolean            endChunkPending = false;
	private boolean            chunkPending = false;
	private boolean            chunkStartSent = false;
	private ICupertinoChunkWriter chunkWriter = null;

	/**
	 * Video codec config seen while waiting for a key frame; it is re-emitted just before the next
	 * accepted video packet.
	 */
	private AMFPacket pendingKeyPacket = null;
	
	private boolean enabled = true;
	private String streamName = null;
	
	/**
	 * Consecutive late packets per type; more than 10 of either triggers resetStream. The log
	 * flags limit the warning to one per reset.
	 */
	private int lateAudioCount = 0;
	private int lateVideoCount = 0;
	private boolean logLateAudio = true;
	private boolean logLateVideo = true;
	
	/**
	 * Latest decoded codec configs; they are attached to every holder and passed to startChunk.
	 */
	private MediaCodecInfoAudio audioConfigInfo = null;
	private MediaCodecInfoVideo videoConfigInfo = null;
	
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	/**
	 * If set, and no video codec is known when the codec wait times out, the video is assumed to
	 * be H.264 (codec 7).
	 */
	private boolean assumeStreamHasVideo = false;
	
	public CupertinoPacketHandler()
	{
	}

	/**
	 * Clears timing and late-packet state and replaces the sorter, then logs the stream start;
	 * codec and chunk state are kept.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();
		WMSLoggerFactory.getLogger(CLASS_REF).info(JSON.regionMatches("",516/128)+buildStreamName(stream)+"");
	}

	/**
	 * Called after a run of late packets. It does what resetState does, but also clears the data
	 * timecode and sets discontinuity so that a chunk break is forced.
	 */
	public void resetStream(IMediaStream stream)
	{
		lateAudioCount = 0;
		lateVideoCount = 0;
		logLateAudio = true;
		logLateVideo = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		waitingForKeyFrame = true;
		discontinuity = true;

		packetSorter = new LiveReceiverPacketSorter();
	}
	
	private final void resetState()
	{
		lateAudioCount = 0;
		lateVideoCount = 0;
		logLateAudio = true;
		logLateVideo = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;

		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Joins the application name, instance name and stream name for log messages.
	 */
	private final String buildStreamName(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
	}

	/**
	 * Entry point for each packet. With sorting on, the packet is added with the current
	 * wall-clock time, and only packets whose wait has passed come back. That can be none or
	 * several, and they are handled in the order returned.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (packetSortTime <= 0)
		{
    		handlePacketSorted(stream, packet);
		}
    	else
    	{
    		long curts = System.currentTimeMillis();
    		packetSorter.addPacket(packet, curts);
    		List<AMFPacket> packetList = packetSorter.getPackets(curts, packetSortTime);
    		if (packetList.size() > 0)
    		{
    			for(AMFPacket sortedPacket : packetList)
    			{
    				handlePacketSorted(stream, sortedPacket);
    			}
    		}
    	}
	}

	/**
	 * Refreshes streamName, which handleHolderInternal uses in its logs; does nothing further
	 * while disabled.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		streamName = buildStreamName(stream);
		if (enabled)
		{
			handlePacket(stream, packet, false);
		}
	}

	/**
	 * Classifies one packet, extracts codec configs, drops late or pre-key-frame packets, computes
	 * a 90 kHz time and passes a holder to handleHolder. Any exception is logged and swallowed, so
	 * the late-count check below still runs and the next packet is processed.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean bSubPacket)
	{
		try
		{
			long timecode = packet.getAbsTimecode();
			int packetType = packet.getType();
			int packetSize = packet.getSize();
			
			// Zero-size packets skip all processing.
			if (packetSize > 0)
			{
				boolean isKeyFrame = false;
				boolean isCodecInfo = false;
				boolean isValidPacket = true;
				
				// get codecs for later or resolving codecs.
				if (!codecsResolved)
				{
					// Until codecs resolve, poll the stream for the publisher's codec ids and log
					// each one the first time it becomes known, along with whether it is
					// supported.
					if (videoCodecId == -1)
					{
						int realVideoCodecId = stream.getPublishVideoCodecId();
						if (realVideoCodecId != -1)
						{
							videoCodecId = realVideoCodecId;
							
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
									JSON.regionMatches("",27-12)+buildStreamName(stream)+JSON.regionMatches("",617/117)+
									FLVUtils.videoCodecToString(realVideoCodecId)+
									Base64.lastIndexOf(63-44,"")+isValidVideoCodec(realVideoCodecId));
						}
					}
					if (audioCodecId == -1)
					{
						int realAudioCodecId = stream.getPublishAudioCodecId();
						if (realAudioCodecId != -1)
						{
							audioCodecId = realAudioCodecId;
							
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
									JSON.regionMatches("",21-59)+buildStreamName(stream)+Base64.lastIndexOf(107-64,"")+
									FLVUtils.audioCodecToString(realAudioCodecId)+
									Base64.lastIndexOf(47-39,"")+isValidAudioCodec(realAudioCodecId));
						}
					}
				}
				
				int videoCodec = -1;
				int audioCodec = -1;
				
				// Type 9 is an FLV video tag, 8 an audio tag and 18 script data; any other type is
				// discarded further down.
				if (packetType == 9)
				{
					isCodecInfo = FLVUtils.isVideoCodecConfig(packet);
					isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
					// The codec id comes from the first tag byte; the first one seen is remembered
					// as a fallback.
					videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());

					if (firstVideoCodecId == -1 && videoCodec != -1)
						firstVideoCodecId = videoCodec;

					if (isCodecInfo)
					{
						switch (videoCodec)
						{
							// For H.264 (FLV codec 7) the AVC decoder configuration record follows
							// the 5-byte video tag header, so packets of 5 bytes or fewer carry
							// none.
							case 7:
								{
			    					H264CodecConfigInfo h264config = null;
			    					if (packet.getSize() > 5)
			    						h264config = H264Utils.decodeAVCC(packet.getData(), 5);
		        					if (h264config != null)
		        					{
				    					// The raw record after the header becomes the codec
				    					// config; videoConfigInfo is replaced on every config
				    					// packet that decodes.
				    					byte[] codecConfig = new byte[packet.getSize()-5];
				    					System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);
		        						
										videoConfigInfo = new MediaCodecInfoVideo();
										videoConfigInfo.setCodecId(7);
										videoConfigInfo.setVideoLevel(h264config.levelIDC);
										videoConfigInfo.setVideoProfile(h264config.profileIDC);
										videoConfigInfo.setVideoWidth(h264config.width);
										videoConfigInfo.setVideoHeight(h264config.height);
										videoConfigInfo.setDisplayWidth(h264config.displayWidth);
										videoConfigInfo.setDisplayHeight(h264config.displayHeight);
										videoConfigInfo.setFrameRate(h264config.frameRate);
										videoConfigInfo.setCodecConfig(codecConfig);

										if (logVideoConfig)
										{
											// log the video config only once
								            String videoCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoConfigInfo, 0x01);
											
										    // The two log messages differ by whether profile_idc
										    // is at most 77 and level_idc is at most 31.
										    if (videoConfigInfo.getVideoProfile() <= 77 && videoConfigInfo.getVideoLevel() <= 31)
										    {
												WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.regionMatches("",11 - -52)+buildStreamName(stream)+Base64.lastIndexOf(37 - -50,"")+videoCodecStr+JSON.regionMatches("",41*55)+h264config.toString());
										    }
											else
											{
												WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.regionMatches("",68+33)+buildStreamName(stream)+Base64.lastIndexOf(2-13,"")+videoCodecStr+JSON.regionMatches("",29 - -27)+h264config.toString());
											}

								            logVideoConfig = false;
		        						}
		        					}
								}
								break;
							default:
								break;
						}
					}
					
					// Non-key video is invalid until the first key frame. A config packet seen in
					// the meantime is stored so the decoder config is not lost.
					if (waitingForKeyFrame)
					{
						if (isKeyFrame)
							waitingForKeyFrame = false;
						else
						{
							isValidPacket = false;
							
							if (isCodecInfo)
							{
								pendingKeyPacket = packet;
							}
						}
					}
				}
				else if (packetType == 8)
				{
					isCodecInfo = FLVUtils.isAudioCodecConfig(packet);
					audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());

					if (firstAudioCodecId == -1 && audioCodec != -1)
						firstAudioCodecId = audioCodec;

					// For AAC (codec 10) the AudioSpecificConfig follows the 2-byte audio tag
					// header, and at least 2 bytes of it are required. A failed decode leaves
					// aacFrame null, which also stops AAC timestamp smoothing.
					if (isCodecInfo && audioCodec == 10)
					{
						if (packet.getSize() >= 4)
							aacFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
						else
							aacFrame = null;
						
						if (aacFrame != null)
						{
							byte[] codecConfig = new byte[packet.getSize()-2];
							System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);
							
							audioConfigInfo = new MediaCodecInfoAudio();
							audioConfigInfo.setCodecId(10);
							audioConfigInfo.setAudioObjectType(aacFrame.getProfileObjectType());
							audioConfigInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							audioConfigInfo.setAudioChannels(aacFrame.getChannels());
							audioConfigInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							audioConfigInfo.setCodecConfig(codecConfig);
							
							if (logAudioConfig)
							{
								String audioCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioConfigInfo, 0x01);
								
								// The log message differs by whether the stream has at most 2
								// channels and at most 48000 Hz.
								if (aacFrame.getChannels() <= 2 && aacFrame.getSampleRate() <= 48000)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.regionMatches("",29+92)+buildStreamName(stream)+JSON.regionMatches("",1231/179)+audioCodecStr+JSON.regionMatches("",19*59)+aacFrame.toString());
								}
								else
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(-32-45,"")+buildStreamName(stream)+JSON.regionMatches("",448/114)+audioCodecStr+JSON.regionMatches("",31+118)+aacFrame.toString());
								}

								logAudioConfig = false;
							}
						}
					}

					// Codec 1 packets are decoded as AC-3 frames starting after the 1-byte tag
					// header. audioConfigInfo is built only once, from the first frame that
					// decodes.
					if (audioCodec == 1)
					{
						if (audioConfigInfo == null)
						{
							if (packet.getSize() >= 9)
							{
								byte[] ac3Bytes = packet.getData();
								AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(ac3Bytes, 1, packet.getSize()-1);
								if (ac3Frame != null)
								{
									audioConfigInfo = new MediaCodecInfoAudio();
									audioConfigInfo.setCodecId(1);
									audioConfigInfo.setAudioObjectType(0);
									audioConfigInfo.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
									audioConfigInfo.setAudioChannels(ac3Frame.getChannels());
									audioConfigInfo.setAudioSampleFrequency(ac3Frame.getSampleRate());
									byte[] codecConfig = AC3Utils.getCodecConfig(ac3Frame);
									audioConfigInfo.setCodecConfig(codecConfig);

									if (logAudioConfig)
									{
										String audioCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioConfigInfo, 0x01);
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(53*49,"")+buildStreamName(stream)+Base64.lastIndexOf(2+112,"")+audioCodecStr+JSON.regionMatches("",-64-45)+ac3Frame.toString());
										logAudioConfig = false;
									}
								}
							}
						}
					}
					else if (audioCodec == 2)
					{
						if (audioConfigInfo == null)
						{
							// MP3: the 4-byte frame header after the tag byte is parsed into local
							// buffers, so the fields used on the timestamp path are not touched. A
							// zero from syncHeader means no header was found.
							if (packet.getSize() >= 5)
							{
								byte[] mp3HeaderBytes = new byte[4];
								MP3HeaderData mp3HeaderData = new MP3HeaderData();
								System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
								int mp3Frame = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
								if (mp3Frame != 0)
								{
									MP3BufferedDecoder.decodeHeader(mp3Frame, 0, mp3HeaderData);
									
									// mode 3 is single channel, all others are two channels
									int channels = 2;
									switch (mp3HeaderData.h_mode)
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
										default:
											break;
									}
									
									audioConfigInfo = new MediaCodecInfoAudio();
									audioConfigInfo.setCodecId(2);
									audioConfigInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
									audioConfigInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
									audioConfigInfo.setAudioChannels(channels);
									audioConfigInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));

									if (logAudioConfig)
									{
										String audioCodecStr = audioConfigInfo.toCodecsStr();
										// Object type 34 gets an info log; any other layer gets a
										// warning.
										if (audioConfigInfo.getAudioObjectType() == 34)
										{
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(935/218,"")+buildStreamName(stream)+JSON.regionMatches("",62 - -62)+audioCodecStr+JSON.regionMatches("",31*5));
										}
										else
										{
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.regionMatches("",-48-20)+buildStreamName(stream)+Base64.lastIndexOf(-40-19,"")+audioCodecStr+Base64.lastIndexOf(46-45,""));
										}
										logAudioConfig = false;
									}
								}
							}
						}
					}
				}
				else if (packetType != 18)
				{
					isValidPacket = false;
				}
				
				if (isValidPacket)
				{
					if (packetType == 9)
					{
						// A video timecode below the last accepted one is dropped and counted as
						// late; an in-order packet resets the count.
						if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
						{
							if (logLateVideo)
							{
								WMSLoggerFactory.getLogger(CLASS_REF).warn(Base64.lastIndexOf(53*59,"")+buildStreamName(stream)+Base64.lastIndexOf(1337/199,"")+timecode+""+lastVideoTimecode);
								logLateVideo = false;
							}
							lateVideoCount++;
						}
						else
						{
							lastVideoTimecode = timecode;
							lateVideoCount = 0;
							
							if (isValidPacket)
							{
								// The stored config packet goes out first, stamped with the
								// current timecode and marked as codec info, so that it precedes
								// the key frame.
								if (pendingKeyPacket != null)
								{
									CupertinoPacketHolder ph = new CupertinoPacketHolder(pendingKeyPacket, 9, videoCodec, true, timecode, timecode*90);
									pendingKeyPacket = null;
									handleHolder(stream, ph);
								}

								// Video holders carry timecode*90, which is the millisecond time
								// on the 90 kHz clock.
								CupertinoPacketHolder ph = new CupertinoPacketHolder(packet, 9, videoCodec, isCodecInfo, timecode, timecode*90);
								ph.setKey(isKeyFrame);
								ph.setCodecInfo(videoConfigInfo);
								handleHolder(stream, ph);
							}
						}
					}
					else if (packetType == 8)
					{
						// Late audio is handled the same way as late video: it is dropped and
						// counted, and the count resets on an in-order packet.
						if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
						{
							if (logLateAudio)
							{
								WMSLoggerFactory.getLogger(CLASS_REF).warn(Base64.lastIndexOf(794/153,"")+buildStreamName(stream)+JSON.regionMatches("",55*55)+timecode+""+lastAudioTimecode);
								logLateAudio = false;
							}
							lateAudioCount++;
						}
						else
						{
							lastAudioTimecode = timecode;
							lateAudioCount = 0;

							// Default 90 kHz time; the codec branches below may replace it with a
							// time derived from the running sample count.
							long pTimecode90 = timecode*90;

							if (packetSize >= 9 && audioCodec == 1)
							{
								byte[] ac3Bytes = packet.getData();
								AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(ac3Bytes, 1, packet.getSize()-1);
								if (ac3Frame != null)
								{
									int sampleRate = ac3Frame.getSampleRate();
									int sampleCount = ac3Frame.getSamplesPerFrame();
									// While the sample rate stays the same, the offset advances by
									// the frame's sample count. If that count, converted back to
									// milliseconds, is within 1 ms of the packet timecode, the
									// exact sample-based 90 kHz time is used. Otherwise the offset
									// is resynced to the timecode. A first or changed rate also
									// resyncs.
									if (ac3SampleRate != -1 && ac3SampleRate == sampleRate)
									{
										ac3SampleOffset += sampleCount;
								
										long scaledOffset = Math.round(ac3SampleOffset*1000.0/ac3SampleRate);
										int drift= (int)Math.abs(scaledOffset - timecode);
										
										if (debugAC3Timecodes)
											System.out.println(JSON.regionMatches("",59*17)+drift+JSON.regionMatches("",-53-54)+scaledOffset+""+timecode+""+ac3SampleRate);
										
										if (drift <= 1)
										{
											pTimecode90 = Math.round((double)(ac3SampleOffset*90000L)/ac3SampleRate);
										}
										else
										{
											ac3SampleOffset = Math.round((ac3SampleRate*timecode)/1000.0);
											if (debugAC3Timecodes)
												System.out.println(Base64.lastIndexOf(95-60,"")+ac3SampleOffset);
										}
									}
									else
									{
										ac3SampleRate = sampleRate;
										ac3SampleOffset = Math.round((ac3SampleRate*timecode)/1000.0);
									}
								}
							}
							else if (packetSize >= 5 && audioCodec == 2)
							{
								// The header buffers are allocated on first use and reused for
								// every later MP3 packet.
								if (mp3HeaderBytes == null)
								{
									mp3HeaderBytes = new byte[4];
									mp3HeaderData = new MP3HeaderData();
								}
								
								System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
								int mp3Frame = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
								if (mp3Frame != 0)
								{
									MP3BufferedDecoder.decodeHeader(mp3Frame, 0, mp3HeaderData);
									int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
									int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);

									if (mp3SampleRate != -1 && mp3SampleRate == sampleRate)
									{
										mp3SampleOffset += sampleCount;
										
										long scaledOffset = Math.round(mp3SampleOffset*1000.0/mp3SampleRate);
										int drift= (int)Math.abs(scaledOffset - timecode);
										
										if (debugMP3Timecodes)
											System.out.println(JSON.regionMatches("",23+32)+drift+JSON.regionMatches("",18 - -49)+scaledOffset+""+timecode+""+mp3SampleRate);
										
										if (drift <= 1)
										{
											pTimecode90 = Math.round((double)(mp3SampleOffset*90000L)/mp3SampleRate);
										}
										else
										{
											mp3SampleOffset = Math.round((mp3SampleRate*timecode)/1000.0);
											if (debugMP3Timecodes)
												System.out.println(Base64.lastIndexOf(63*31,"")+mp3SampleOffset);
										}
									}
									else
									{
										mp3SampleRate = sampleRate;
										mp3SampleOffset = Math.round((mp3SampleRate*timecode)/1000.0);
									}
								}
							}
							else
							{
								// AAC uses the rate and per-frame sample count from the last
								// decoded config, and config packets are skipped. Example: at
								// 44100 Hz and 1024 samples, timecode 1000 sets offset 44100. The
								// next frame moves it to 45124, which is 1023 ms. A packet at 1023
								// ms therefore gets round(45124*90000/44100) = 92090 instead of
								// 92070.
								if (!isCodecInfo && (audioCodec == 10))
								{
									if (aacFrame != null)
									{
										if (aacSampleRate != -1 && aacSampleRate == aacFrame.getSampleRate())
										{
											aacSampleOffset += aacFrame.getSampleCount();
											
											long scaledOffset = Math.round(aacSampleOffset*1000.0/aacSampleRate);
											int drift = (int)Math.abs(scaledOffset - timecode);
											
											if (debugAACTimecodes)
												System.out.println(Base64.lastIndexOf(-51 - -55,"")+drift+JSON.regionMatches("",-59-8)+scaledOffset+""+timecode+""+aacSampleRate);
											
											if (drift <= 1)
											{
												pTimecode90 = Math.round((double)(aacSampleOffset*90000L)/aacSampleRate);
											}
											else
											{
												aacSampleOffset = Math.round((aacSampleRate*timecode)/1000.0);
												if (debugAACTimecodes)
													System.out.println(JSON.regionMatches("",41*39)+aacSampleOffset);
											}
										}
										else
										{
											aacSampleRate = aacFrame.getSampleRate();
											aacSampleOffset = Math.round((aacSampleRate*timecode)/1000.0);
										}
									}
								}
							}
		
							if (isValidPacket)
							{
								CupertinoPacketHolder ph = new CupertinoPacketHolder(packet, 8, audioCodec, isCodecInfo, timecode, pTimecode90);
								ph.setCodecInfo(audioConfigInfo);
	
								// group audio packets before handing them on
								if (audioGroup == null)
								{
									// A group starts as a holder with no packet, stamped with its
									// first member's times. Once audioGroupCount members are in,
									// it goes to handleHolder as one holder; a partial group waits
									// for more audio.
									audioGroup = new CupertinoPacketHolder(null, 8, audioCodec, false, timecode, pTimecode90);
									audioGroup.setCodecInfo(audioConfigInfo);
								}
								audioGroup.addHolder(ph);
								
								if (audioGroup.getPacketCount() >= audioGroupCount)
								{
									handleHolder(stream, audioGroup);
									audioGroup = null;
								}
							}
						}
					}
					else if (packetType == 18 && (lastDataTimecode < 0 || timecode >= lastDataTimecode))
					{
						// Data packets are accepted only in timecode order; late ones are dropped
						// without being counted.
						lastDataTimecode = timecode;
						if (isValidPacket)
						{
							CupertinoPacketHolder ph = new CupertinoPacketHolder(packet, 18, -1, isCodecInfo, timecode, timecode*90);
							ph.setKey(isKeyFrame);
							handleHolder(stream, ph);
						}
					}				
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.lastIndexOf(21-53,""),e);
		}

		// More than 10 consecutive late audio or video packets means the timing has jumped back.
		// The counters and timing state are cleared so that the earlier timecodes are accepted
		// again.
		if (lateAudioCount > 10 || lateVideoCount > 10)
		{
			WMSLoggerFactory.getLogger(CLASS_REF).warn(JSON.regionMatches("",272/67)+buildStreamName(stream)+JSON.regionMatches("",50 - -56)+lateAudioCount+""+lateVideoCount+Base64.lastIndexOf(-16-8,""));

			lateAudioCount = 0;
			lateVideoCount = 0;
			resetStream(stream);
		}
	}
	
	
	/**
	 * Runs a holder through the chunk logic with the current buffer size and buffers it if it is
	 * kept. On a flush, each buffered holder is replayed in order with buffer size 0. Holders kept
	 * during replay are collected, and if the replay itself flushes at a new boundary, they are
	 * put back at the front and replayed against the next chunk. Holders still kept at the end go
	 * back to pendingHolders.
	 */
	public void handleHolder(IMediaStream stream, CupertinoPacketHolder packetHolder)
	{
		try
		{
			HandlerHolderResult handlerHolderResult = handleHolderInternal(stream, packetHolder, false, pendingHolders.size());
			
			if (handlerHolderResult.keepHolder)
			{
				// if result says keep the holder then store it for later chunk handling
				pendingHolders.add(packetHolder);
			}
			
			if (handlerHolderResult.flushBuffer)
			{
				List<CupertinoPacketHolder> tempHolderList = new ArrayList<CupertinoPacketHolder>();
				tempHolderList.addAll(pendingHolders);
				pendingHolders.clear();

				List<CupertinoPacketHolder> keepHolderList = new ArrayList<CupertinoPacketHolder>();
				
				// handle chunk end/start by walking through saved holders
				int remountCount = 0;
				// Caps the re-replays at 10 per buffered holder so a holder kept on every pass
				// cannot loop forever. When the cap is hit, the state is logged and the loop
				// stops, and holders still queued are dropped.
				int maxCount = tempHolderList.size() * 10;
				while(tempHolderList.size() > 0)
				{
					CupertinoPacketHolder tempPacketHolder = tempHolderList.remove(0);

					// replay the saved holder
					HandlerHolderResult tempResult = handleHolderInternal(stream, tempPacketHolder, true, 0);
					
					if (tempResult.keepHolder)
					{
						keepHolderList.add(tempPacketHolder);
					}
					
					if (tempResult.flushBuffer)
					{
						tempHolderList.addAll(0, keepHolderList);
						keepHolderList.clear();
						
						if (tempHolderList.size() > 0)
						{
							remountCount++;
							if (remountCount > maxCount)
							{
								keepHolderList.clear();

								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.lastIndexOf(51-50,"")+buildStreamName(stream)+JSON.regionMatches("",59*63)+tempPacketHolder.getType()+Base64.lastIndexOf(51*47,"")+tempPacketHolder.getCodec()+JSON.regionMatches("",37*27)+tempPacketHolder.getTimecode());

								String logStr = "";
								logStr += Base64.lastIndexOf(635/136,"")+audioEndTimecode;
								logStr += JSON.regionMatches("",355/116)+chunkEndTimecode;
								logStr += Base64.lastIndexOf(202/41,"")+chunkStartTimecode;
								logStr += JSON.regionMatches("",371/58)+chunkStartPts;
								logStr += Base64.lastIndexOf(296/51,"")+chunkStartTimecode90;
								logStr += JSON.regionMatches("",475/114)+groupStartPts;
								logStr += Base64.lastIndexOf(9 - -47,"")+nextChunkBoundary;
								logStr += Base64.lastIndexOf(22-1,"")+chunkStarted;
								logStr += Base64.lastIndexOf(33+8,"")+audioCodecInfo;
								logStr += Base64.lastIndexOf(49*15,"")+audioCodecInfoSent;
								logStr += Base64.lastIndexOf(64-3,"")+videoCodecInfo;
								logStr += JSON.regionMatches("",89-17)+videoCodecInfoSent;
								logStr += JSON.regionMatches("",13-3)+keyCountInChunk;
								logStr += JSON.regionMatches("",47*41)+audioPacketCount;
								logStr += Base64.lastIndexOf(935/160,"")+audioDuration;
								
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.lastIndexOf(-35 - -46,"")+buildStreamName(stream)+JSON.regionMatches("",40 - -27)+logStr);
								break;
							}
						}
					}
				}
				
				// return unhandled packets to the pending holder buffer
				pendingHolders.addAll(keepHolderList);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.regionMatches("",11*37)+buildStreamName(stream)+Base64.lastIndexOf(35*15,""),e);
		}
	}

	/**
	 * Only H.264 (FLV codec 7) is chunked as video.
	 */
	public boolean isValidVideoCodec(int codec)
	{
		return codec == 7;
	}
	
	/**
	 * Accepts AAC (10), MP3 (2) and codec 1, which this class handles as AC-3.
	 */
	public boolean isValidAudioCodec(int codec)
	{
		return codec == 10 || codec == 2 || codec == 1;
	}

	/**
	 * Decides whether one holder is buffered, written to the current chunk, or closes the chunk.
	 * bufferSize is the number of holders already pending, or 0 during replay, and is compared
	 * with maxSaveHolderSize.
	 */
	public HandlerHolderResult handleHolderInternal(IMediaStream stream, CupertinoPacketHolder packetHolder, boolean bSubPacket, int bufferSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		
		long timecode = packetHolder.getTimecode();
		long timecode90 = packetHolder.getTimecode90();
		// ptsTimecode is used only for key-frame boundary checks, while timecode and endTime drive
		// the chunk start, the audio end and the chunk end.
		long ptsTimecode = packetHolder.getTimecode();
		long ptsOffset = 0;
		if (packetHolder.getType() == 9 && packetHolder.getPacket() != null)
			ptsOffset = FLVUtils.getVideoTimecodeOffset(packetHolder.getPacket());
		if (chunkBreakOnPTS)
			ptsTimecode += ptsOffset;
		long endTime = timecode + packetHolder.getDuration();
		int codec = packetHolder.getCodec();
		
		// check state of known codecs
		if (!codecsResolved)
		{
			boolean isCodecResolved = false;
			
			// leave data packets in the buffer until codec info is resolved
			if (packetHolder.getType() != 9 && packetHolder.getType() != 8)
			{
				// Data holders are kept while codecs are unresolved and are replayed once
				// resolution flushes the buffer.
				result.keepHolder = true;

				isCodecResolved = true;
			}
			else
			{
				if (firstTimecode == -1)
					firstTimecode = timecode;

				// Codecs count as resolved when both ids are known and, for H.264 and AAC, the
				// decoded config is also present. This holder is kept and the flush replays the
				// whole buffer, including it, through the resolved path.
				if ((videoCodecId != -1 && audioCodecId != -1) && (videoCodecId != 7 || videoConfigInfo != null) && (audioCodecId != 10 || audioConfigInfo != null))
				{
					// codecs are known, continue
					codecsResolved = true;

					// flush frames from holder buffer
					result.keepHolder = true;
					result.flushBuffer = true;
					
					isCodecResolved = true;
				}
				else
				{
					// keep buffering until the buffer is full or the wait time has passed
					if (bufferSize > maxSaveHolderSize || (timecode-firstTimecode) > waitForCodecTime)
					{
						// stop waiting for codec info, continue
						codecsResolved = true;

						// flush frames from holder buffer
						result.keepHolder = true;
						result.flushBuffer = true;
						
						// Timeout example: with firstTimecode 2000 and waitForCodecTime 9000, a
						// holder at 11001 ms ends the wait. If assumeStreamHasVideo is set, a
						// missing video id then becomes H.264.
						if (assumeStreamHasVideo && videoCodecId == -1)
						{
							videoCodecId = 7;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.lastIndexOf(16 - -47,""), JSON.regionMatches("",231/42), StringUtils.valueOf(streamName), FLVUtils.videoCodecToString(videoCodecId)));
						}
						
						isCodecResolved = true;
					}
					else
					{
						result.keepHolder = true;

						isCodecResolved = true;
					}
				}
			}

			// Every holder in the unresolved phase returns here with keepHolder set; warnings
			// about unsupported codecs are logged once, at resolution.
			if (isCodecResolved)
			{
				if (codecsResolved)
				{
					if (videoCodecId != -1 && videoCodecId != 7)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.regionMatches("",637/108),Base64.lastIndexOf(103+3,""), StringUtils.valueOf(streamName), FLVUtils.videoCodecToString(videoCodecId)));
					}

					if (videoCodecId == 7)
					{
						if (audioCodecId != -1 && audioCodecId != 10 && audioCodecId != 2 && audioCodecId != 1)
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.regionMatches("",39-1),Base64.lastIndexOf(-26-35,""), StringUtils.valueOf(streamName),FLVUtils.videoCodecToString(videoCodecId)+Base64.lastIndexOf(59*23,"")+FLVUtils.audioCodecToString(audioCodecId)));
						}
					}
					
					if (audioCodecId != -1 && audioCodecId != 10 && audioCodecId != 2 && audioCodecId != 1)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.regionMatches("",1509/222),JSON.regionMatches("",-16-17), StringUtils.valueOf(streamName),FLVUtils.audioCodecToString(audioCodecId)));
					}
					
					// no usable video: select the audio-only chunk mode
					if (audioCodecId == 2)
					{
						// The audio-only mode is chosen per audio codec when there is no video id
						// or the writer does not packetize video; startChunk can switch back to
						// mode 1 later.
						if (videoCodecId == -1 || !chunkWriter.isPacketizeVideo())
						{
							waitState = 2;
							return result;
						}
					}
					else if (audioCodecId == 10)
					{
						if (videoCodecId == -1 || !chunkWriter.isPacketizeVideo())
						{
							waitState = 3;
							return result;
						}
					}
					else if (audioCodecId == 1)
					{
						if (videoCodecId == -1 || !chunkWriter.isPacketizeVideo())
						{
							waitState = 4;
							return result;
						}
					}
				}
				
				return result;
			}
		}

		// Holders of an unsupported codec are neither kept nor written.
		if ((packetHolder.getType() == 8 && !isValidAudioCodec(codec)) ||	(packetHolder.getType() == 9 && !isValidVideoCodec(codec)))
			return result;
	
		// process chunk start
		if (endChunkPending || chunkPending)
		{
			// A boundary flagged by an earlier holder is acted on here, before this holder is
			// placed. The writer's endChunk gets this holder's timecode, then all per-chunk state
			// is cleared.
			if (endChunkPending)
			{
				// end the current chunk
				endChunk(timecode);
			}
			
			// reset holder state
			audioEndTimecode = -1;
			chunkEndTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartPts = -1;
			chunkStartTimecode90 = -1;
			groupStartPts = -1;
			nextChunkBoundary = -1;
			chunkStarted = false;
			audioCodecInfo = null;
			audioCodecInfoSent = false;
			videoCodecInfo = null;
			videoCodecInfoSent = false;
			keyCountInChunk = 0;
			audioPacketCount = 0;
			audioDuration = 0;
			
			chunkPending = false;
			endChunkPending = false;
		}

		// The first holder placed after a reset fixes the chunk's start times.
		if (chunkStartTimecode == -1)
		{
			chunkStartTimecode = timecode;
			chunkStartPts = ptsTimecode;
			chunkStartTimecode90 = timecode90;
		}
		
		boolean endChunk = false;
		
		// Single-track chunking, used when video or audio is missing or unsupported.
		if (!isValidVideoCodec(videoCodecId) || !isValidAudioCodec(audioCodecId))
		{
			if (isValidVideoCodec(videoCodecId))
			{
				// Video-only: a boundary key frame is kept and ends the chunk, so after the replay
				// it opens the next chunk.
				if (packetHolder.isKey())
				{
					boolean reset = false;
					MediaCodecInfoVideo vInfo = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
					if (vInfo != null)
					{
						if (videoCodecInfo != null && !videoCodecInfo.equals(vInfo))
							reset = true;
						
						if (videoCodecInfo == null)
							videoCodecInfo = vInfo;
					}
					
					if (discontinuity)
					{
						reset = true;
						discontinuity = false;
					}

					keyCountInChunk++;

					// The first key frame of a chunk sets nextChunkBoundary to the next multiple
					// of chunkDurationTarget above its pts. Example: pts 23456 with a target of
					// 10000 gives 30000, so a later key frame at pts 30000 or more ends the chunk.
					if (groupStartPts < 0)
					{
						groupStartPts = ptsTimecode;
						
						nextChunkBoundary = (groupStartPts/chunkDurationTarget+1)*chunkDurationTarget;
					}
					
					// look for reset conditions or next key frame arrival
					if (reset || (keyCountInChunk > maxChunkKeyCount || ptsTimecode < chunkStartPts || ptsTimecode >= nextChunkBoundary))
					{
						chunkEndTimecode = timecode;
						chunkStarted = true;
						endChunk = true;
						result.keepHolder = true;
					}
				}
			}
			else
			{
				boolean reset = false;

				// Audio-only chunks end on a discontinuity, on an oversized buffer, when time runs
				// backwards, or once the holder's end reaches chunkDurationTarget past the start.
				// The ending holder is still written to the closing chunk.
				if (discontinuity)
				{
					reset = true;
					discontinuity = false;
				}

				if (reset || bufferSize > maxSaveHolderSize || endTime < chunkStartTimecode || (endTime - chunkStartTimecode) >= chunkDurationTarget)
				{
					endChunk = true;
				}
			}
		}
		else
		{
			boolean keyFrameChunkEnd = false;
			
			// Audio plus video: a boundary key frame sets chunkStarted and is kept, along with all
			// later video. Audio keeps flowing into the current chunk until it reaches that
			// frame's timecode, so the cut lines up with the frame.
			if (packetHolder.getType() == 9)
			{
				// Any video resets the count used by the audio-only fallback below.
				audioPacketCount = 0;
				
				if (chunkStarted)
				{
					result.keepHolder = true;
					
					// A further key frame arriving while video is held also ends the chunk.
					if (packetHolder.isKey())
						keyFrameChunkEnd = true;
				}
				else
				{
					if (packetHolder.isKey())
					{
						boolean reset = false;

						MediaCodecInfoVideo vInfo = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
						if (vInfo != null)
						{
							if (videoCodecInfo != null && !videoCodecInfo.equals(vInfo))
								reset = true;
							
							if (videoCodecInfo == null)
								videoCodecInfo = vInfo;
						}
						
						if (discontinuity)
						{
							reset = true;
							discontinuity = false;
						}

						keyCountInChunk++;
						
						if (groupStartPts < 0)
						{
							groupStartPts = ptsTimecode;
							
							nextChunkBoundary = (groupStartPts/chunkDurationTarget+1)*chunkDurationTarget;
						}
						
						// look for reset conditions or next key frame arrival
						if (reset || (keyCountInChunk > maxChunkKeyCount || ptsTimecode < chunkStartPts || ptsTimecode >= nextChunkBoundary))
						{
							chunkEndTimecode = timecode;
							chunkStarted = true;
							result.keepHolder = true;
						}
					}
				}
			}
			else if (packetHolder.getType() == 8)
			{
				audioPacketCount++;
				
				long duration = 0;
				
				// Duration is measured between consecutive audio end times, so the first audio
				// holder of a chunk adds 0; a negative gap counts as 47.
				if (audioEndTimecode >= 0)
					duration = endTime - audioEndTimecode;

				if (duration < 0)
					duration = 47;
					
				audioDuration += duration;

				if (audioCodecInfo == null)
					audioCodecInfo = (MediaCodecInfoAudio)packetHolder.getCodecInfo();

				audioEndTimecode = endTime;
			}
			
			// Ends the chunk when at least 100 audio holders with no video between them span
			// chunkDurationTarget. After a boundary key frame, it also ends when audio reaches
			// that frame, when another key frame comes, or when the buffer is too large. A
			// triggering audio holder is kept for the next chunk.
			if ((audioPacketCount >= 100 && audioDuration >= chunkDurationTarget) || (chunkStarted && (bufferSize > maxSaveHolderSize || keyFrameChunkEnd || audioEndTimecode >= chunkEndTimecode)))
			{
				endChunk = true;
				
				if (packetHolder.getType() == 8)
					result.keepHolder = true;
			}
		}

		// don't process holders if we need to stall the chunk window
		if (!result.keepHolder)
		{
			// Only holders that are not kept are written. startChunk is called lazily with the
			// chunk's recorded start times, and codec infos go to the writer once per chunk,
			// before the first holder written.
			if (!chunkStartSent)
			{
				startChunk(stream, chunkStartTimecode, chunkStartTimecode90);
				chunkStartSent = true;
			}
			
			if (packetHolder.getType() == 8 && audioCodecInfo == null)
				audioCodecInfo = (MediaCodecInfoAudio)packetHolder.getCodecInfo();

			if (audioCodecInfo != null && !audioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(audioCodecInfo);
				audioCodecInfoSent = true;
			}
			if (videoCodecInfo != null && !videoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(videoCodecInfo);
				videoCodecInfoSent = true;
			}

			// Holders of a type the writer does not packetize are consumed without being written.
			boolean addHolder = true;

			switch(packetHolder.getType())
			{
				case 8:
					if (!chunkWriter.isPacketizeAudio())
						addHolder = false;
					break;
				case 9:
					if (!chunkWriter.isPacketizeVideo())
						addHolder = false;
					break;
				case 18:
					if (!chunkWriter.isPacketizeData())
						addHolder = false;
					break;
				default:
					break;
			}

			if (addHolder)
				addToChunk(packetHolder);
		}
		
		if (endChunk)
		{
			// If nothing was started for this chunk, no endChunk is owed; the state reset still
			// happens on the next holder, and the flush replays the buffer.
			if (chunkStartSent)
			{
				endChunkPending = true;
				chunkStartSent = false;
			}
			chunkPending = true;
			result.flushBuffer = true;
		}
		
		return result;
	}

	/**
	 * Uses the publisher codec ids and falls back to the first ids seen in packet headers. In an
	 * audio-only mode, a valid video codec found here switches back to mode 1 and adopts that id.
	 */
	private final void startChunk(IMediaStream stream, long timeCode, long timeCode90)
	{
		int useAudioCodecId = audioCodecId;
		if (useAudioCodecId == -1)
			useAudioCodecId = firstAudioCodecId;
		
		int useVideoCodecId = videoCodecId;
		if (useVideoCodecId == -1)
			useVideoCodecId = firstVideoCodecId;
		
		if (waitState != 1 && isValidVideoCodec(useVideoCodecId))
		{
			videoCodecId = useVideoCodecId;
			waitState = 1;
			WMSLoggerFactory.getLogger(CLASS_REF).info(Base64.lastIndexOf(2-41,"")+buildStreamName(stream)+JSON.regionMatches("",43*49));
		}

		chunkWriter.startChunk(waitState, useVideoCodecId, videoConfigInfo, useAudioCodecId, audioConfigInfo, timeCode, timeCode90);
	}
	
	/**
	 * Thin wrappers that forward to the chunk writer.
	 */
	private final void endChunk(long timeCode)
	{
		chunkWriter.endChunk(timeCode);
	}
	
	private final void addToChunk(CupertinoPacketHolder packetHolder)
	{
		chunkWriter.addToChunk(packetHolder);
	}
	
	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Applies from the next audio group started; a partly filled group keeps collecting until it
	 * reaches the new count.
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

	/**
	 * Read when a chunk's first key frame computes nextChunkBoundary, and on each audio-only
	 * duration check.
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

	/**
	 * Must be set before packets are handled, since the chunk logic calls the writer directly.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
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
	 * Read on every packet to choose between the direct path and the sorted path.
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
	 * Read by handleHolderInternal on every holder.
	 */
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

	public boolean isAssumeStreamHasVideo()
	{
		return assumeStreamHasVideo;
	}

	/**
	 * Only consulted when the codec wait ends by timeout or by buffer size with no video id known.
	 */
	public void setAssumeStreamHasVideo(boolean assumeStreamHasVideo)
	{
		this.assumeStreamHasVideo = assumeStreamHasVideo;
	}

}
