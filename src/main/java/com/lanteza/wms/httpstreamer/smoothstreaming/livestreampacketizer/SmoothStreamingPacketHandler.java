/*
 * Turns a live stream's audio, video and data packets into Smooth Streaming fragments.
 * handlePacket can reorder packets through a LiveReceiverPacketSorter, then passes each one to
 * handlePacketSorted. That method reads codec config into the media-info objects and converts
 * millisecond timecodes to 100-ns units. It groups frames into pending fragments and reports
 * samples and fragment boundaries to the LiveStreamPacketizerSmoothStreaming given to init. A
 * closed fragment joins a queue, and once the queue holds more than readAheadSize fragments, the
 * oldest gets its moof and mdat header, which carries the following fragments' start times and
 * durations. Data-track text is queued and finished the same way, on a timer driven by packet
 * timecodes. init must run before startStream or any packet, since nearly every path dereferences
 * the packetizer.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4TextTrackFragmentWriter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SmoothStreamingPacketHandler
{
	
	/**
	 * AVC config split into parts for private data and NAL delimiting; it is set from a
	 * sequence-header packet or fetched from the stream on the first frame, and video frames are
	 * dropped while it stays null.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	/**
	 * Decoded AVC config that supplies frame dimensions and the NAL length size; only a
	 * sequence-header packet sets it, so it stays null if the config came from the stream instead.
	 */
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	/**
	 * Samples per audio frame from the last decoded codec config; it is -1 until one is decoded,
	 * which keeps the sample-count clock off.
	 */
	protected int audioSamplesPerFrame = -1;
	
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	
	/**
	 * Fragment currently receiving frames for each track; it is null before the first frame and
	 * right after one closes.
	 */
	protected SmoothStreamingPendingFragment pendingVideoFragment = null;
	protected SmoothStreamingPendingFragment pendingAudioFragment = null;
	/**
	 * Closed fragments whose headers are not written yet, because a header needs the start times
	 * and durations of the readAheadSize fragments after it.
	 */
	protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
	protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();

	/**
	 * Set at start; video frames are ignored until a key frame arrives, and it then stays false
	 * until clearFragmentState.
	 */
	protected boolean waitingForKeyFrame = true;

	/**
	 * Last accepted timecode per track in 100-ns units, -1 when none; a packet earlier than this
	 * is dropped and counted in the backwards counters below.
	 */
	protected long lastAdjAudioTimecode = -1;
	protected long lastAdjVideoTimecode = -1;
	/**
	 * One-shot log flags, so each warning prints once per reset.
	 */
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	protected boolean lastAudioCodecWarning = true;
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	/**
	 * videoExists turns on audio alignment with video; videoHitKeyFrame is set by a video key
	 * frame and cleared when an audio fragment closes.
	 */
	protected boolean videoExists = false;
	protected boolean videoHitKeyFrame = false;

	/**
	 * Counts key frames that were refused as break points because the current video fragment was
	 * shorter than the minimum.
	 */
	protected int videoMinDurationSkipBreakCount = 0;
	
	protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;
	
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;

	/**
	 * Durations of the first three video fragments, logged once when the third closes.
	 */
	protected long[] fragmentDurations = new long[3];
	protected int fragmentDurationIndex = 0;
	
	/**
	 * Buffers packets for reordering when packetSortTime is positive; it is replaced on every
	 * reset.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	protected List<SmoothStreamingPendingDataFragment> pendingDataFragments = new ArrayList<SmoothStreamingPendingDataFragment>();
	/**
	 * Timecode in ms of the last data-track callback, -1 so that the next packet fires one.
	 */
	protected long lastLiveDataRequestTimecode = -1L;
	
	/**
	 * State of the audio sample-count clock: the rate it runs at, the same rate as a BigInteger,
	 * and the running position counted in samples.
	 */
	protected long lastAudioAdjSampleRate = -1L;
	protected BigInteger lastAudioAdjSampleRateObj = null;
	protected long lastAudioAdjTimecode = -1L;
	protected boolean debugAudioAdjTimecodes = false; 

	/**
	 * Multiplier for the BigInteger branch of the audio clock conversion, used once the sample
	 * position is too large to multiply as a long.
	 */
	protected BigInteger audioAdjFactor = new BigInteger(JSON.regionMatches("''()*+,-", 0x49+0x4D));

	/**
	 * Stores the packetizer that receives every fragment; this must run before startStream, which
	 * calls into it.
	 */
	public void init(LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer)
	{
		this.smoothStreamingPacketizer = smoothStreamingPacketizer;
	}
	
	/**
	 * Drops all fragment and timing state, including the packetizer's open audio and video
	 * fragments, then logs the stream context.
	 */
	public void startStream(IMediaStream stream)
	{
		clearFragmentState();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.lastIndexOf(-0x2E-0x19, "") + smoothStreamingPacketizer.getContextStr() + "");		
	}

	/**
	 * Clears timing state and the packet sorter but keeps pending fragments, codec config and the
	 * key-frame gate, so fragmenting resumes without waiting for a new key frame;
	 * handlePacketSorted calls it when timecodes keep going backwards.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		
		lastLiveDataRequestTimecode = -1L;
		
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Full reset used at stream start. Besides timing state, it reopens the key-frame gate,
	 * forgets whether video exists, drops open and queued fragments of all tracks and clears the
	 * packetizer's current audio and video fragments.
	 */
	private final void clearFragmentState()
	{
		waitingForKeyFrame = true;
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAudioCodecWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		videoExists = false;
	    videoHitKeyFrame = false;
		fragmentDurations = new long[3];
	    fragmentDurationIndex = 0;
	    lastLiveDataRequestTimecode = -1L;

	    packetSorter = new LiveReceiverPacketSorter();	    
	    
		pendingAudioFragment = null;
		pendingVideoFragment = null;
		pendingAudioFragments.clear();
		pendingVideoFragments.clear();
		pendingDataFragments.clear();
		smoothStreamingPacketizer.clearFragmentAudio();
		smoothStreamingPacketizer.clearFragmentVideo();
	}

	/**
	 * Rebuilds a fragment's duration when end minus start came out negative. It sums the gaps
	 * between consecutive frame timecodes plus the gap from the last frame to timecode, and
	 * replaces any negative gap with the last non-negative one. Frames at 0, 400000 and 300000
	 * ending at 700000 give 400000 + 400000 + 400000 = 1200000; an empty fragment gives 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long timecode)
	{
		long duration = 0;
		long lastTimecode = -1;
		long lastDuration = 0;
		
		for(IMP4MediaPacket mediaPacket : pendingFragment.frames)
		{
			long tc = mediaPacket.getTimecode();
			if (lastTimecode >= 0)
			{
				long tcDiff = tc-lastTimecode;
				// A backward step reuses the previous gap and leaves lastDuration alone, so later
				// backward steps still use the last forward gap.
				if (tcDiff < 0)
					tcDiff = lastDuration;
				else
					lastDuration = tcDiff;					
				duration += tcDiff;
			}
			lastTimecode = tc;			
		}
		// Closes the span up to the timecode that ended the fragment, again using the last gap if
		// that timecode is earlier.
		if (lastTimecode >= 0)
		{
			long tcDiff = timecode-lastTimecode;
			if (tcDiff < 0)
				tcDiff = lastDuration;
			duration += tcDiff;
		}
		
		return duration;
	}

	/**
	 * Entry point for each packet. With packetSortTime zero or less, packets go straight through;
	 * otherwise each is added to the sorter, and the packets it returns for timecodeRX, which may
	 * be none or several, are processed in list order.
	 */
	public void handlePacket(long timecodeRX, IMediaStream stream, AMFPacket sourceAMFPacket)
	{
		if (smoothStreamingPacketizer.packetSortTime <= 0)
		{
			handlePacketSorted(timecodeRX, stream, sourceAMFPacket);
		}
		else
		{
			packetSorter.addPacket(sourceAMFPacket, timecodeRX);
			List<AMFPacket> packets = packetSorter.getPackets(timecodeRX, smoothStreamingPacketizer.packetSortTime);
			if (packets.size() > 0)
			{
				for(AMFPacket amfPacket : packets)
					handlePacketSorted(timecodeRX, stream, amfPacket);
			}
		}
	}
	
	/**
	 * Handles one packet: type 8 is audio, type 9 is video, types 18 and 15 are data, and other
	 * types are ignored. Timecodes arrive in ms and are multiplied by 10000 into 100-ns units, so
	 * 1500 ms becomes 15000000.
	 */
	public void handlePacketSorted(long timecodeRX, IMediaStream stream, AMFPacket sourceAMFPacket)
	{
		int sourceAMFPacketType = sourceAMFPacket.getType();
		int sourceAMFPacketSize = sourceAMFPacket.getSize();
		long timecodeOffset = sourceAMFPacket.getAbsTimecode();
		long timecode = timecodeOffset * 10000L;
		
		try
		{
			// Data-track callbacks are driven by media timecodes. The first packet fires one, then
			// a packet at least dataEventFrequency ms past the last callback fires the next; with
			// a frequency of 2000 and a callback at 10000, the next fires at the first packet at
			// 12000 or later.
			if (smoothStreamingPacketizer.enableDataEvents)
			{
				if (lastLiveDataRequestTimecode == -1 || timecodeOffset >= lastLiveDataRequestTimecode + (long)smoothStreamingPacketizer.dataEventFrequency)
				{
					performDataTrackCallbacks(timecodeOffset);
					lastLiveDataRequestTimecode = timecodeOffset;	
				}
			}
			
			if (sourceAMFPacketType == 8)
			{
				// Audio needs at least the tag byte and the byte after it.
				if (sourceAMFPacketSize < 2)
					return;

				byte[] audioData = sourceAMFPacket.getData();
				// Byte 0 carries the codec id; for AAC, byte 1 is the packet type, where 0 is
				// codec config and 1 is raw frame data.
				int ht = audioData[0] & 0xff;
				int packetDataHeaderType = audioData[1] & 0xff;
				
				int format = FLVUtils.getAudioCodec(ht);
				
				// Only format 10 (decoded as AAC), format 2 (MP3) and format 1 (decoded as AC-3)
				// are handled; other audio is dropped.
				if (format == 10 || format == 2 || format == 1)
				{
					// AAC config packets, read from offset 2, set sampling rate, channels and
					// samples per frame and build the WaveFormatEx private data; AAC packet types
					// other than 0 and 1 are ignored.
					if (format == 10 && packetDataHeaderType != 1)
					{
						if (packetDataHeaderType == 0)
						{
							int codecBodyOffset = 2;
							AACFrame aacCodecConfig = AACUtils.decodeAACCodecConfig(audioData, codecBodyOffset);
							if (aacCodecConfig != null)
							{
								mediaInfoAudio.setAudioSamplingRate(aacCodecConfig.getSampleRate());
								mediaInfoAudio.setAudioChannels(aacCodecConfig.getChannels());
								mediaInfoAudio.setAudioBitsPerSample(16);
								// Packet size is two bytes per channel for 16-bit samples, so 2
								// channels give 4.
								mediaInfoAudio.setAudioPacketSize(aacCodecConfig.getChannels()<<1);
								audioSamplesPerFrame = aacCodecConfig.getSampleCount();
							}
							mediaInfoAudio.setAudioFourCC(JSON.regionMatches("", 26-63));
							mediaInfoAudio.setAudioTag(Base64.lastIndexOf(7*25, ""));
							
							// The private data is built from the config bytes even when decoding
							// the config returned null.
							byte[] waveFormatEx = AACUtils.codecConfigToWaveFormatEX(audioData, codecBodyOffset, sourceAMFPacketSize - codecBodyOffset);
							mediaInfoAudio.setAudioWaveFormatEx(waveFormatEx);
						}
					}
					else
					{
						// MP3 and AC-3 have no separate config packet, so private data is derived
						// from a frame, and each block is skipped once WaveFormatEx is set.
						if (format == 2)
						{
							if (mediaInfoAudio.getAudioWaveFormatEx() == null)
							{
								// Needs the tag byte plus a four-byte MP3 frame header, which is
								// copied from offset 1.
								if (sourceAMFPacketSize < 5)
									return;

								byte[] mp3FrameBytes = new byte[4];
								System.arraycopy(audioData, 1, mp3FrameBytes, 0, mp3FrameBytes.length);
								
								byte[] waveFormatEx = MP3Utils.mp3FrameToWaveFormatEX(mp3FrameBytes);
								if (waveFormatEx != null)
									mediaInfoAudio.setAudioWaveFormatEx(waveFormatEx);
								
								MP3HeaderData mp3Header = new MP3HeaderData();

								int order = 0;
								int s = MP3BufferedDecoder.syncHeader((byte) 0, mp3FrameBytes, mp3Header);
								
								// Zero means no frame sync in those four bytes; sampling rate,
								// channels and samples per frame then stay unset, which keeps the
								// sample-count clock off.
								if (s != 0)
								{
									MP3BufferedDecoder.decodeHeader(s, order, mp3Header);

									int frequency = MP3BufferedDecoder.frequency(mp3Header);
									int waveFormatExChannels = 2;
									// Channel mode 3 is single channel; every other mode is
									// treated as two channels.
									switch (mp3Header.h_mode)
									{
										case 0:
											waveFormatExChannels = 2;
											break;
										case 1:
											waveFormatExChannels = 2;
											break;
										case 2:
											waveFormatExChannels = 2;
											break;
										case 3:
											waveFormatExChannels = 1;
											break;
									}							

									mediaInfoAudio.setAudioSamplingRate(frequency);
									mediaInfoAudio.setAudioChannels(waveFormatExChannels);
									mediaInfoAudio.setAudioBitsPerSample(16);
									mediaInfoAudio.setAudioPacketSize(waveFormatExChannels<<1);
									audioSamplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
								}

								mediaInfoAudio.setAudioFourCC(JSON.regionMatches("", 0x4B-0x27));
								mediaInfoAudio.setAudioTag(mp3Header.h_layer < 3 ? JSON.regionMatches("", 0x31-0x7) : Base64.lastIndexOf(-0x6+0x36, ""));
								
								// Layers below 3 get a different audio tag and a warning that
								// prints once until the next startStream.
								if (mp3Header.h_layer < 3)
								{
									String strCName = JSON.regionMatches("", 0x6C+0x48) + MP3Utils.layerToObjectType(mp3Header.h_layer);

									if (lastAudioCodecWarning)
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.regionMatches("", 519/156) + stream.getContextStr() + JSON.regionMatches("", 3*0x35) + strCName + JSON.regionMatches("", 9*0x3B));
										lastAudioCodecWarning = false;
									}
								}
							}
						}
						else if (format == 1 && mediaInfoAudio.getAudioWaveFormatEx() == null)
						{
							// The AC-3 path needs more than 8 bytes and decodes from offset 1 over
							// the rest of the array. Media info is set only when frame, box and
							// private data all decode, so a failed packet leaves WaveFormatEx null
							// and the next packet tries again.
							if (sourceAMFPacketSize > 8)
							{
								int codecBodyOffset = 1;
								int length = audioData.length - codecBodyOffset;
		
								AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(audioData, codecBodyOffset, length);
								if (ac3Frame != null)
								{
									boolean isEAC3 = ac3Frame.isEAC3();
									byte[] ac3Box = AC3Utils.ac3FrameToBox(ac3Frame);
									if (ac3Box != null)
									{
										byte[] waveFormatEx = AC3Utils.ac3FrameToSmoothPrivateData(ac3Frame, ac3Box);
										if (waveFormatEx != null)
										{
											mediaInfoAudio.setAudioWaveFormatEx(waveFormatEx);
											mediaInfoAudio.setAudioSamplingRate(ac3Frame.getSampleRate());
											mediaInfoAudio.setAudioChannels(ac3Frame.getChannels());
											mediaInfoAudio.setAudioBitsPerSample(16);
											mediaInfoAudio.setAudioPacketSize(length);
											// E-AC-3 and AC-3 frames get different FourCC values.
											mediaInfoAudio.setAudioFourCC(isEAC3 ? Base64.lastIndexOf(913/176, "") : Base64.lastIndexOf(0x0C-0x30, ""));
											mediaInfoAudio.setAudioTag(JSON.regionMatches("", 0x2A- -0x35));
											audioSamplesPerFrame = ac3Frame.getSamplesPerFrame();
										}
									}
								}
							}
						}

						// Audio is fragmented only once private data exists; until then, for
						// example AAC frames before their config, packets are dropped.
						if (mediaInfoAudio.getAudioWaveFormatEx() != null)
						{
							// decrease drift with a better timecode clock calculation
							if (mediaInfoAudio.getAudioSamplingRate() > 0 && audioSamplesPerFrame > 0)
							{
								// The first packet, or a change of sampling rate, restarts the
								// clock from the packet's ms timecode, and this packet keeps its
								// ms-based timecode.
								if (lastAudioAdjSampleRate == -1 || lastAudioAdjSampleRate != mediaInfoAudio.getAudioSamplingRate())
								{
									lastAudioAdjSampleRate = mediaInfoAudio.getAudioSamplingRate();
									lastAudioAdjSampleRateObj = new BigInteger(lastAudioAdjSampleRate+"");
									lastAudioAdjTimecode = Math.round(timecodeOffset * lastAudioAdjSampleRate / 1000.0);

								}
								else
								{
									long tmpLastAudioAdjTimecode = lastAudioAdjTimecode+audioSamplesPerFrame;
									long adjTimecode = Math.round(tmpLastAudioAdjTimecode * 1000.0 / lastAudioAdjSampleRate);
									
									int adjdrift = (int)Math.abs(adjTimecode - timecodeOffset);
									
									if (debugAudioAdjTimecodes)
										System.out.println(Base64.lastIndexOf(611/91, "") + adjdrift + JSON.regionMatches("", 0x6A+0x50) + adjTimecode + "" + timecodeOffset + "" + lastAudioAdjSampleRate);
									
									 // only if drift is not larger than 1 millisecond
									if (adjdrift <= 1)
									{
										// 922337203685 is Long.MAX_VALUE divided by 10000000 and
										// rounded down; above it the long product would overflow,
										// so BigInteger arithmetic is used.
										if (tmpLastAudioAdjTimecode >= 922337203685L)
											timecode = new BigInteger(tmpLastAudioAdjTimecode+"").multiply(audioAdjFactor).divide(lastAudioAdjSampleRateObj).longValue();
										else
											timecode = tmpLastAudioAdjTimecode*10000000L / lastAudioAdjSampleRate;
										
										lastAudioAdjTimecode = tmpLastAudioAdjTimecode;
									}
									else
									{
										// Drift over 1 ms resynchronises the sample position to
										// the packet timecode, and the packet keeps its ms-based
										// timecode.
										lastAudioAdjTimecode = Math.round(timecodeOffset * lastAudioAdjSampleRate / 1000.0);
										if (debugAudioAdjTimecodes)
											System.out.println(JSON.regionMatches("", -0xC-0x35) + lastAudioAdjTimecode);
									}
								}
							}
						
							if (pendingAudioFragment != null)
							{
								boolean createNewFragment = false;

								// With video present and alignment on, an audio fragment breaks on
								// the first audio packet after a video key frame, or when its
								// accumulated duration exceeds the maximum audio duration in ms
								// times 10000; it never breaks while empty.
								if (videoExists && smoothStreamingPacketizer.alignAudioWithVideo)
								{
									createNewFragment = 
										pendingAudioFragment.startTime >= 0L && 
										pendingAudioFragment.frames.size() > 0 && 
										(videoHitKeyFrame || pendingAudioFragment.durationAccum > smoothStreamingPacketizer.smoothFragmentMaximumAudioDuration*10000);
								}
								else
								{
									// Without alignment, a break comes when the timecode moves
									// before the fragment start or more than the target audio
									// duration past it; a 2000 ms target breaks at the first
									// packet more than 20000000 units after start.
									createNewFragment = 
										pendingAudioFragment.startTime >= 0L && 
										(timecode < pendingAudioFragment.startTime || timecode - pendingAudioFragment.startTime > smoothStreamingPacketizer.smoothFragmentTargetAudioDuration*10000);
								}
								
								if (createNewFragment)
								{
									// Clearing the key-frame flag makes the next aligned audio
									// break wait for a new video key frame.
									videoHitKeyFrame = false;
									
									// The new packet's timecode ends the old fragment and starts
									// the next, so adjacent fragments share that boundary.
									pendingAudioFragment.duration = timecode - pendingAudioFragment.startTime;
									
									if (pendingAudioFragment.duration < 0L)
										pendingAudioFragment.duration = recalculateDuration(pendingAudioFragment, timecode);
									
									pendingAudioFragments.add(pendingAudioFragment);
	                                
									smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime, timecode);
									
									// Headers exist only for fragments with readAheadSize later
									// fragments queued; with readAheadSize 2, the first header
									// appears when the third fragment closes. HashMap iteration
									// gives no time order for these calls.
									Map<Long, SmoothStreamingFragmentHeader> audioHeaders = buildAudioHeaders(pendingAudioFragments);
									for(Long startTime : audioHeaders.keySet())
									{
										SmoothStreamingFragmentHeader pendingAudioHeader = audioHeaders.get(startTime);
										smoothStreamingPacketizer.setFragmentAudioHeader(startTime, pendingAudioHeader, mediaInfoAudio);
									}
                                    audioHeaders.clear();
                                    
									pendingAudioFragment = null;
								}
							}
							// A new fragment with an unset start (-1) takes the current packet's
							// timecode; PlayReady sample data is attached only when an audio
							// encryptor is configured.
							if (pendingAudioFragment == null)
							{
								pendingAudioFragment = new SmoothStreamingPendingFragment();
								if (pendingAudioFragment.startTime == -1)
									pendingAudioFragment.startTime = timecode;
								smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);
								if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
									pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
							}
							// A packet earlier than the last accepted audio timecode is not added
							// to the fragment and only counts toward the reset threshold checked
							// after processing.
							if (lastAdjAudioTimecode >= 0L && timecode < lastAdjAudioTimecode)
							{
								if (lastAdjAudioTimecodeWarning)
								{
									WMSLoggerFactory
											.getLogger(LiveStreamPacketizerSmoothStreaming.class)
											.warn(Base64.lastIndexOf(25*9, "") + smoothStreamingPacketizer.getContextStr() + JSON.regionMatches("", 773/141) + timecode + "" + lastAdjAudioTimecode);
									lastAdjAudioTimecodeWarning = false;
								}
								lastAdjAudioTimecodeBackwardsCount++;
							}
							else
							{
								if (lastAdjAudioTimecode >= 0L)
								{
									long duration = timecode - lastAdjAudioTimecode;
									// A zero or negative gap falls back to sampling rate divided
									// by samples per frame, with defaults of 48000 and 1024; 44100
									// with 1024 gives 43.
									if (duration <= 0)
									{
										int sampleRate = 48000;
										if (mediaInfoAudio != null)
											sampleRate = mediaInfoAudio.getAudioSamplingRate();
										int audioPacketSize = 1024;
										if (audioSamplesPerFrame > 0)
											audioPacketSize = audioSamplesPerFrame;
										
										duration = sampleRate/audioPacketSize;
									}
										
									// durationAccum sums the gaps between accepted packets; only
									// the aligned break test reads it.
									pendingAudioFragment.durationAccum += duration;

								}
								lastAdjAudioTimecode = timecode;
								lastAdjAudioTimecodeBackwardsCount = 0;
								// AAC carries a packet-type byte after the tag byte, so its
								// payload starts at offset 2; MP3 and AC-3 payloads start at 1.
								int headerSize = 1;
								if (format == 10)
									headerSize = 2;
								
								SmoothStreamingMediaPacket audioMediaPacket = new SmoothStreamingMediaPacket();
								audioMediaPacket.setType(8);
								audioMediaPacket.setTimecode(timecode);

								// With an encryptor, the packet holds the fragments returned by
								// encryptAudio, and the result is recorded for the PlayReady box
								// in the header; a null result leaves the packet's fragment list
								// as created.
								if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
								{									
									PlayReadyEncryptionResult result = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio, audioData, headerSize, sourceAMFPacketSize - headerSize);
									if (result != null)
									{
										audioMediaPacket.setFragmentList(result.getFragments());
										pendingAudioFragment.playReadySampleData.add(result);
									}
								}
								else
								{
									audioMediaPacket.getFragmentList().addPacketFragment(new PacketFragment(audioData, headerSize, sourceAMFPacketSize - headerSize));
								}
								
								// Samples go to the packetizer now under the fragment's start
								// time; the header is attached later, when the fragment leaves the
								// queue.
								smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, audioMediaPacket);
								
								pendingAudioFragment.frames.add(audioMediaPacket);
								pendingAudioFragment.size += audioMediaPacket.getSize();
							}
						}
					}
				}
			}
			else if (sourceAMFPacketType == 9)
			{
				// Video needs at least the five-byte tag header.
				if (sourceAMFPacketSize < 0x05)
					return;

				byte[] videoData = sourceAMFPacket.getData();
				// vch covers the five header bytes (tag byte, packet type, three-byte composition
				// offset), and vl is the payload length after them.
				int vch = 5;
				int vl = sourceAMFPacketSize - vch;

				int ht = videoData[0] & 0xff;
				int packetDataHeaderType = videoData[1] & 0xff;
				
				int format = FLVUtils.getVideoCodec(ht);
				// Only format 7, handled as H.264, is processed.
				if (format == 7)
				{
					if (format == 7 && packetDataHeaderType != 1)
					{
						// A sequence header (type 0) replaces the stored AVC config, private data
						// and dimensions; other non-frame packet types are ignored.
						if (packetDataHeaderType == 0)
						{
							h264CodecConfigPart = H264Utils.breakApartAVCC(videoData, vch, vl);
							h264CodecConfigInfo = H264Utils.decodeAVCC(videoData, vch);
							
							if (h264CodecConfigPart != null)
							{
								byte[] smoothPrivateData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
								mediaInfoVideo.setVideoCodecPrivateData(smoothPrivateData);
							}

							mediaInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
							mediaInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
							mediaInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
							mediaInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
							mediaInfoVideo.setVideoFourCC(Base64.lastIndexOf(734/174, ""));
						}
					}
					else
					{
						// Frame type 1 is a key frame.
						int videoUnitType = FLVUtils.getFrameType(ht);
						int cttsOffset = 0;
						
				        // Any H.264 frame, even one dropped while waiting for a key frame, turns
				        // on audio alignment with video.
				        videoExists = true;
						
						if (format == 7)
						{
							// The composition time offset in ms is converted to 100-ns units like
							// the timecode.
							if (sourceAMFPacketSize >= 0x05)
	                            cttsOffset = FLVUtils.getVideoTimecodeOffset(videoData) * 10000; // CTTS
						}
						
						// After a start, frames are dropped until the first key frame; after that
						// every frame passes this gate.
						if (!waitingForKeyFrame || videoUnitType == 1)
						{
							if (videoUnitType == 1)
								videoHitKeyFrame = true;

							waitingForKeyFrame = false;

							// With no sequence header seen, the stream's stored config packet is
							// used past its own five-byte header; h264CodecConfigInfo stays unset
							// in that case, so the NAL length defaults to 4 below.
							if (h264CodecConfigPart == null)
							{
								AMFPacket h264CodecConfigPacketAMF =  stream.getVideoCodecConfigPacket(timecodeOffset);
								if (h264CodecConfigPacketAMF != null)
								{
									h264CodecConfigPart = H264Utils.breakApartAVCC(h264CodecConfigPacketAMF.getData(), 0x05, h264CodecConfigPacketAMF.getSize()-0x05);
								}
							}
							
							if (h264CodecConfigPart != null)
							{
								if (pendingVideoFragment != null)
								{
									boolean createNewFragment = false;
									// Video fragments break only on a key frame that follows at
									// least one frame in the current fragment.
									createNewFragment = (videoUnitType == 1) && pendingVideoFragment.frames.size() > 0;
									
									// A key frame arriving before the minimum video duration is
									// refused as a break point up to three times in a row, and the
									// fourth forces the break. With a 3000 ms minimum and key
									// frames every 500 ms, those at 500, 1000 and 1500 ms are
									// refused and the one at 2000 ms breaks.
									if (createNewFragment && smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0)
									{
										long duration = timecode - pendingVideoFragment.startTime;
										if (duration > 0L && duration < smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration*10000)
										{
											videoMinDurationSkipBreakCount++;
											if (videoMinDurationSkipBreakCount < 4)
												createNewFragment = false;
										}
									}
									
									if (createNewFragment)
									{									
										pendingVideoFragment.duration = timecode - pendingVideoFragment.startTime;
										
										if (pendingVideoFragment.duration < 0L)
											pendingVideoFragment.duration = recalculateDuration(pendingVideoFragment, timecode);
										
										pendingVideoFragments.add(pendingVideoFragment);
										smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime, timecode);
										videoMinDurationSkipBreakCount = 0;
										
										// Stores the durations of the first three closed video
										// fragments for a one-time log.
										fragmentDurations[fragmentDurationIndex % 3] = pendingVideoFragment.duration;
										fragmentDurationIndex++;
										
										// True only when the third fragment closes, since the
										// index keeps counting past 3.
										if (fragmentDurationIndex == fragmentDurations.length)
										{
											String durationList = "";
											boolean fragmentTargetOKRange = true;
		                                    for(int i=0; i<fragmentDurations.length; i++)
		                                    {
		                                    	if (i>0)
		                                        	durationList += "";
		                                    	// Converts 100-ns units to seconds; dividing by
		                                    	// 1000000 first truncates to tenths, so 20033333
		                                    	// becomes 2.0.
		                                    	double duration = fragmentDurations[i] / 1000000L / 10.0;
		                                        // Any of the three at 4.1 s or more turns the info
		                                        // log into a warning.
		                                        if (duration >= 4.1)
		                                            fragmentTargetOKRange = false;
		                                        durationList += ""+duration+"";
		                                    }
		                                    if (fragmentTargetOKRange)
		                                        WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.lastIndexOf(115-101,"")+smoothStreamingPacketizer.getContextStr()+Base64.lastIndexOf(24-4,"") + durationList+"");
		                                    else
		                                        WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.lastIndexOf(21*45,"")+smoothStreamingPacketizer.getContextStr()+JSON.regionMatches("", -30 - -36) + durationList+"");
		                                }
										
		                                // Same read-ahead queueing as audio: headers appear only
		                                // for fragments that have readAheadSize successors.
		                                Map<Long, SmoothStreamingFragmentHeader> videoHeaders = buildVideoHeaders(pendingVideoFragments);
										for(Long startTime : videoHeaders.keySet())
										{
											SmoothStreamingFragmentHeader pendingVideoHeader = videoHeaders.get(startTime);
											smoothStreamingPacketizer.setFragmentVideoHeader(startTime, pendingVideoHeader, mediaInfoVideo);
										}
										videoHeaders.clear();
										
										pendingVideoFragment = null;
									}
								}
								// startFragmentVideo receives the packet timecode, which the new
								// fragment also takes as its start when that start is unset.
								if (pendingVideoFragment == null)
								{
									pendingVideoFragment = new SmoothStreamingPendingFragment();
									if (pendingVideoFragment.startTime == -1)
										pendingVideoFragment.startTime = timecode;

									smoothStreamingPacketizer.startFragmentVideo(timecode);
									if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
										pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
								}
								
								// Backward video timecodes are counted like audio, and the frame
								// does not enter the fragment.
								if (lastAdjVideoTimecode >= 0L && timecode < lastAdjVideoTimecode)
								{
									if (lastAdjVideoTimecodeWarning)
									{
										WMSLoggerFactory
												.getLogger(LiveStreamPacketizerSmoothStreaming.class)
												.warn(JSON.regionMatches("", 63-17) + smoothStreamingPacketizer.getContextStr() + Base64.lastIndexOf(7*19, "") + timecode + "" + lastAdjVideoTimecode);
										lastAdjVideoTimecodeWarning = false;
									}
									lastAdjVideoTimecodeBackwardsCount++;
								}
								else
								{
									lastAdjVideoTimecode = timecode;
									lastAdjVideoTimecodeBackwardsCount = 0;

									// The length-prefix size defaults to 4 bytes. When the AVC
									// config gives another size, the payload is rewritten with
									// 4-byte prefixes, and on success the offsets switch to the
									// whole new array.
									int nalUnitLength = 0x04;
									if (h264CodecConfigInfo != null)
										nalUnitLength = h264CodecConfigInfo.getNALUnitLen();

									int fixSize = 4;
									if (nalUnitLength != fixSize)
									{
										byte[] videoDataFixed = H264Utils.fixNALUnitSizeLen(videoData, vch, vl, nalUnitLength, fixSize);
										if (videoDataFixed != null)
										{
											videoData = videoDataFixed;
											vch = 0;
											vl = videoData.length;
										}
									}
									
									PacketFragmentList fragments = null;
									// Version 2 or later keeps the length-prefixed payload and
									// encrypts it when a video encryptor is set, leaving
									// smoothPlayReadyH264ClearSize in the clear; older versions
									// split it into delimited NAL units using the config parts.
									if (smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
									{
										if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
										{
											PlayReadyEncryptionResult result = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo, videoData, vch, vl, smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
											if (result != null)
											{
												fragments = result.getFragments();
												pendingVideoFragment.playReadySampleData.add(result);
											}
										}
										else
										{
											fragments = new PacketFragmentList();
											fragments.addPacketFragment(new PacketFragment(videoData, vch, vl));
										}
									}
									else
									{
										fragments = H264Utils.breakH264PacketIntoDelimitedNALUnits(videoData, vch, vl, videoUnitType, h264CodecConfigPart);
									}
									
									 // A null fragment list drops the frame, although
									 // lastAdjVideoTimecode has already advanced to its timecode.
									 if (fragments != null)
	                                {
										 SmoothStreamingMediaPacket videoMediaPacket = new SmoothStreamingMediaPacket();
										 videoMediaPacket.setType(9);
										 videoMediaPacket.getFragmentList().addPacketFragments(fragments);
										 videoMediaPacket.setTimecode(timecode);
										 videoMediaPacket.setCTTS(cttsOffset);
										 videoMediaPacket.setFrameType(videoUnitType);
										 
										 smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime, videoMediaPacket);

	                                    pendingVideoFragment.frames.add(videoMediaPacket);
	                                    pendingVideoFragment.size += fragments.size();
	                                }
								}
							}
						}
					}
				}
			}
			else if (sourceAMFPacketType == 18 || sourceAMFPacketType == 15)
			{
				// When data events are on, data packets are passed unchanged to the packetizer's
				// data handler.
				if (smoothStreamingPacketizer.enableDataEvents)
				{
					IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = smoothStreamingPacketizer.getDataHandler();
					if (dataHandler != null)
						dataHandler.onFillChunkDataPacket(sourceAMFPacket);
				}
			}
		}
		catch(Exception e)
		{
			// Exceptions from a packet are logged and swallowed, so processing continues with the
			// next packet, and the backwards check below still runs.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.regionMatches("", 59*5), e);
		}
		
		// More than 10 consecutive backward timecodes on either track reset timing state, while
		// fragments in progress are kept.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.lastIndexOf(1-0xD, "") + smoothStreamingPacketizer.getContextStr() + Base64.lastIndexOf(57*55, "") + lastAdjAudioTimecodeBackwardsCount+ "" + lastAdjVideoTimecodeBackwardsCount + JSON.regionMatches("", 31*35));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}
	
	// return bits per second
	// durations are in 100-ns
	// size is in bytes
	private final int computeBitrate(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		// Sums durations and sizes over every queued fragment, read-ahead ones included, and
		// returns 0 when the total duration is 0. For example, 500000 bytes over 20000000 units (2
		// s) gives 500000*8*10000000/20000000 = 2000000 bps.
		int bitrate = 0;

        long duration = 0;
        long size = 0;
        for(SmoothStreamingPendingFragment fragment : pendingFragments)
        {
            duration += fragment.duration;
            size += fragment.size;
        }
        
        // bytes/100-ns => (bytes*8)/100-ns => (bytes*8)/(100*10^-9) => (bytes*10^9*8)/100 => (bytes*10^7*8) = bits/sec => bps
        
        if (duration > 0)
            bitrate = (int)(size * 8 * 10000000 / duration);
        
        return bitrate;
	}

	/**
	 * Removes queued video fragments from the front while more than readAheadSize remain, writing
	 * each one's moof box and mdat header keyed by its start time. The bitrate is estimated once
	 * from the whole queue while media info has none.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildVideoHeaders(List<SmoothStreamingPendingFragment> pendingVideoFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> pendingVideoHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();
		
		while (pendingVideoFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			if (mediaInfoVideo.getVideoBitrate() <= 0)
			{
				int bitrate = computeBitrate(pendingVideoFragments);
				if (bitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.regionMatches("", 840/247) + smoothStreamingPacketizer.getContextStr() + JSON.regionMatches("", 0x2A+0x46) + bitrate);
					mediaInfoVideo.setVideoBitrate(bitrate);
				}
			}

			try
			{
				SmoothStreamingPendingFragment pendingVideoFragment = pendingVideoFragments.remove(0);
				
				// After removal, index 0 is the next fragment, whose start closes this one; the
				// read-ahead loop reads only indexes below readAheadSize, which the loop condition
				// keeps within the list.
				long lastTimecode = pendingVideoFragments.get(0).startTime;

			    MP4FragmentWriterContext context = new MP4FragmentWriterContext();
			    MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
			    media.packets = pendingVideoFragment.frames;
	            media.lastTimecode = lastTimecode;
	            media.timescaleAdjust = 1;
	            media.playReadySampleData = pendingVideoFragment.playReadySampleData;
	            // PlayReady sample data is flushed before the writers size and write its box.
	            if (media.playReadySampleData != null)
	            	media.playReadySampleData.flush();
	            media.startTimecode = pendingVideoFragment.startTime;
	            media.duration = pendingVideoFragment.duration;
	            media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
	            media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
	            for(int i=0; i<smoothStreamingPacketizer.readAheadSize; i++)
	            {
	            	media.readAheadStartTimes[i] = pendingVideoFragments.get(i).startTime;
	            	media.readAheadDurations[i] = pendingVideoFragments.get(i).duration;
	            }
	            
	            // The array is sized for the header boxes only; writeSize, the media size, is
	            // passed to writeStopMDAT, while the samples themselves went to the packetizer as
	            // they arrived.
	            int fragSize = MP4FragmentWriter.getFragmentSize(media, false);
	            int writeSize = MP4FragmentWriter.getMediaSize(media);
	            byte[] fragmentHeader = new byte[fragSize];
	           
	            int offset = 0;
	            // Box order matters. moof opens, then mfhd, then traf with tfhd, trun, sdtp, an
	            // optional PlayReady box and a uuid box; both containers close before the mdat
	            // header, and each writer returns the next offset.
	            offset = MP4FragmentWriter.writeStartMOOF(fragmentHeader, offset, context);
	            offset = MP4FragmentWriter.writeAtomMFHD(fragmentHeader, offset, context, media);
	            offset = MP4FragmentWriter.writeStartTRAF(fragmentHeader, offset, context);
	            offset = MP4FragmentWriter.writeAtomTFHD(fragmentHeader, offset, context, media);
	            offset = MP4FragmentWriter.writeAtomTRUN(fragmentHeader, offset, context, media);
	            offset = MP4FragmentWriter.writeAtomSDTP(fragmentHeader, offset, context, media);
				if (media.playReadySampleData != null)
				{					
	            	offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(fragmentHeader, offset, context, media);
				}
	            offset = MP4FragmentWriter.writeAtomUUID(fragmentHeader, offset, context, media);
            	offset = MP4FragmentWriter.writeStopTRAF(fragmentHeader, offset, context);
            	offset = MP4FragmentWriter.writeStopMOOF(fragmentHeader, offset, context);
            	offset = MP4FragmentWriter.writeStartMDAT(fragmentHeader, offset, context);
            	offset = MP4FragmentWriter.writeStopMDAT(fragmentHeader, offset, context, writeSize);
            	
            	SmoothStreamingFragmentHeader pendingVideoHeader = new SmoothStreamingFragmentHeader();
            	pendingVideoHeader.setHeaderData(new PacketFragment(fragmentHeader, 0, fragSize));
            	// Keyed by the same start time used when the samples were added, so the packetizer
            	// can match header and samples.
            	pendingVideoHeaders.put(new Long(pendingVideoFragment.startTime), pendingVideoHeader);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.lastIndexOf(37*45,""), e);
			}
		}

		return pendingVideoHeaders;
    }

	/**
	 * Same as buildVideoHeaders for the audio queue, using the audio bitrate and audio PlayReady
	 * data.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildAudioHeaders(List<SmoothStreamingPendingFragment> pendingAudioFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> pendingAudioHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();

		while (pendingAudioFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			if (mediaInfoAudio.getAudioBitrate() <= 0)
            {
                int bitrate = computeBitrate(pendingAudioFragments);
                if (bitrate > 0)
                {
                	WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.regionMatches("", -49-29) + smoothStreamingPacketizer.getContextStr() + Base64.lastIndexOf(17 - -37, "") + bitrate);
                	mediaInfoAudio.setAudioBitrate(bitrate);
                }
            }
			
	    	try
	    	{
				SmoothStreamingPendingFragment pendingAudioFragment = pendingAudioFragments.remove(0);

				long lastTimecode = pendingAudioFragments.get(0).startTime;
				
			    MP4FragmentWriterContext context = new MP4FragmentWriterContext();
			    MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
			    media.packets = pendingAudioFragment.frames;
	            media.lastTimecode = lastTimecode;
	            media.timescaleAdjust = 1;
	            media.playReadySampleData = pendingAudioFragment.playReadySampleData;
	            if (media.playReadySampleData != null)
	            	media.playReadySampleData.flush();
	            media.startTimecode = pendingAudioFragment.startTime;
				media.duration = pendingAudioFragment.duration;
	            media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
	            media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
	            for(int i=0; i<smoothStreamingPacketizer.readAheadSize; i++)
	            {
	            	media.readAheadStartTimes[i] = pendingAudioFragments.get(i).startTime;
	            	media.readAheadDurations[i] = pendingAudioFragments.get(i).duration;
	            }
	            
	            int fragSize = MP4FragmentWriter.getFragmentSize(media, false);
	            int writeSize = MP4FragmentWriter.getMediaSize(media);
	            byte[] fragmentHeader = new byte[fragSize];
	            
	            int offset = 0;
	            offset = MP4FragmentWriter.writeStartMOOF(fragmentHeader, offset, context);
	            offset = MP4FragmentWriter.writeAtomMFHD(fragmentHeader, offset, context, media);
	            offset = MP4FragmentWriter.writeStartTRAF(fragmentHeader, offset, context);
	            offset = MP4FragmentWriter.writeAtomTFHD(fragmentHeader, offset, context, media);
	            offset = MP4FragmentWriter.writeAtomTRUN(fragmentHeader, offset, context, media);
	            offset = MP4FragmentWriter.writeAtomSDTP(fragmentHeader, offset, context, media);
				if (media.playReadySampleData != null)
				{					
	            	offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(fragmentHeader, offset, context, media);
				}
	            offset = MP4FragmentWriter.writeAtomUUID(fragmentHeader, offset, context, media);
            	offset = MP4FragmentWriter.writeStopTRAF(fragmentHeader, offset, context);
            	offset = MP4FragmentWriter.writeStopMOOF(fragmentHeader, offset, context);
            	offset = MP4FragmentWriter.writeStartMDAT(fragmentHeader, offset, context);
            	offset = MP4FragmentWriter.writeStopMDAT(fragmentHeader, offset, context, writeSize);
            	
            	SmoothStreamingFragmentHeader pendingAudioHeader = new SmoothStreamingFragmentHeader();
            	pendingAudioHeader.setHeaderData(new PacketFragment(fragmentHeader, 0, fragSize));
            	pendingAudioHeaders.put(new Long(pendingAudioFragment.startTime), pendingAudioHeader);
	    	}
	    	catch(Exception e)
	    	{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.lastIndexOf(11+0x4F,""), e);
	    	}
		}
		
		
		return pendingAudioHeaders;
    }

	/**
	 * Drains the data-fragment queue the same way, but each entry is complete: text-track boxes
	 * followed by the payload bytes in one array.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildDataHeaders(List<SmoothStreamingPendingDataFragment> pendingDataFragments) 
	{
        SmoothStreamingPendingDataFragment fragment = null;
		Map<Long, SmoothStreamingFragmentHeader> pendingDataHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();
		
		while (pendingDataFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			try
			{
                fragment = pendingDataFragments.remove(0);

                String data = fragment.dataPayload;
                // A null payload becomes an empty mdat.
                if (data == null)
                    data = "";

                long timecode = fragment.startTime;
                long duration = fragment.duration;

			    MP4FragmentWriterContext context = new MP4FragmentWriterContext();
			    MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
	            media.timescaleAdjust = 1;
	            
	            media.startTimecode = timecode;
				media.duration = duration;
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
	            media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
	            for(int i=0; i<smoothStreamingPacketizer.readAheadSize; i++)
	            {
	            	media.readAheadStartTimes[i] = pendingDataFragments.get(i).startTime;
	            	media.readAheadDurations[i] = pendingDataFragments.get(i).duration;
	            }
				
	            // getBytes uses the platform default charset, and the byte count, not the string
	            // length, sizes the array.
	            byte[] dataBytes = data.getBytes();
	            int dataSize = dataBytes.length;
	            int fragSize = MP4TextTrackFragmentWriter.getFragmentSize(media) + dataSize;
	            byte[] fragmentHeader = new byte[fragSize];
	            
	            int offset = 0;
	            offset = MP4TextTrackFragmentWriter.writeStartMOOF(fragmentHeader, offset, context);
	            offset = MP4TextTrackFragmentWriter.writeAtomMFHD(fragmentHeader, offset, context, media);
	            offset = MP4TextTrackFragmentWriter.writeStartTRAF(fragmentHeader, offset, context);
	            offset = MP4TextTrackFragmentWriter.writeAtomTFHD(fragmentHeader, offset, context, media);
	            offset = MP4TextTrackFragmentWriter.writeAtomTRUN(fragmentHeader, offset, context, media);
	            offset = MP4TextTrackFragmentWriter.writeAtomSDTP(fragmentHeader, offset, context, media);
	            offset = MP4TextTrackFragmentWriter.writeAtomUUID(fragmentHeader, offset, context, media);
            	offset = MP4TextTrackFragmentWriter.writeStopTRAF(fragmentHeader, offset, context);
            	offset = MP4TextTrackFragmentWriter.writeStopMOOF(fragmentHeader, offset, context);
            	offset = MP4TextTrackFragmentWriter.writeStartMDAT(fragmentHeader, offset, context);
            	MP4TextTrackFragmentWriter.writeStopMDAT(fragmentHeader, offset, context, dataSize);
            	
            	// payload goes right after the mdat header
            	System.arraycopy(dataBytes, 0, fragmentHeader, offset, dataSize);
            	
				SmoothStreamingFragmentHeader pendingDataHeader = new SmoothStreamingFragmentHeader();
				pendingDataHeader.setHeaderData(new PacketFragment(fragmentHeader, 0, fragSize));
				pendingDataHeaders.put(new Long(fragment.startTime), pendingDataHeader);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.lastIndexOf(6 - -47,""), ex);
			}
		}
		return pendingDataHeaders;
	}
	
	/**
	 * Asks the data-track handler for text at a ms timecode and queues it as a fragment lasting
	 * dataEventFrequency ms, both converted to 100-ns units. Headers for fragments with enough
	 * read-ahead are then passed to the packetizer. With no handler nothing is queued; with a
	 * frequency of 2000, a call at 10000 ms queues start 100000000 and duration 20000000.
	 */
	public void performDataTrackCallbacks(long timecodeOffset)
	{
    	IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = smoothStreamingPacketizer.getDataTrackHandler();
    	if (dataTrackHandler == null)
    		return;

        String data = dataTrackHandler.getTrackData(timecodeOffset);
        
        long duration = smoothStreamingPacketizer.dataEventFrequency*10000;
        
        SmoothStreamingPendingDataFragment pendingDataFragment = new SmoothStreamingPendingDataFragment();
        pendingDataFragment.startTime = timecodeOffset*10000;
        pendingDataFragment.duration = duration;
        pendingDataFragment.dataPayload = data;
        
        pendingDataFragments.add(pendingDataFragment);
        
        Map<Long, SmoothStreamingFragmentHeader> dataHeaders = buildDataHeaders(pendingDataFragments);
		for(Long startTime : dataHeaders.keySet())
		{
			SmoothStreamingFragmentHeader pendingDataHeader = dataHeaders.get(startTime);
			// Each header is passed with the current duration value, which matches every queued
			// fragment's duration as long as dataEventFrequency has not changed.
			smoothStreamingPacketizer.addDataFragment(startTime, duration, pendingDataHeader);
		}
		dataHeaders.clear();
	}	

}
