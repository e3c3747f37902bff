/*
 * Converts FLV-style audio and video packets into 188-byte MPEG transport stream packets, packs
 * them into blocks and sends each block on a transport track, with a 12-byte RTP header in front
 * when RTP wrapping is on. handleAMFPacket is the entry point. On its first call it loads settings
 * from the stream properties, and it rewrites PAT and PMT on a wall-clock interval. It then either
 * buffers AAC or MP3 frames until a group count is reached and writes them as one PES, or turns an
 * H.264 frame's length-prefixed NAL units into start-code form split over one or more PES packets.
 * Every TS packet gets its slot through reservePacket, which hands out the next 188 bytes of the
 * shared block and sends the block once it is full. The codec fields set by extractStreamInfo
 * choose the PMT stream types and whether audio packets carry the PCR, so their values when each
 * packet arrives matter.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEGTS extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Fixed size of one transport stream packet. Every slot position, payload size and stuffing
	 * length below is computed against it.
	 */
	public static final int TS_PACKETLEN = 188;
	/**
	 * Size of the RTP header reserved at the start of each block when isRTPWrapped is set;
	 * fillHeader writes into these bytes.
	 */
	public static final int TS_RTPHEADER = 12;

	/**
	 * Default minimum gap in wall-clock milliseconds between PAT/PMT rewrites; can be overridden
	 * from properties through patInterval.
	 */
	public static final int PATINTERVAL = 1000;
	public static final int PCRINTERVAL = 36;

	public static final int TS_SYNCBYTE = 0x47;

	// default configuration values
	public static final int TS_PACKETPERBLOCK = 7;
	public static final int TS_AUDIOGROUPCOUNT = 3;

	/**
	 * Track that actually carries the TS blocks. It is looked up once from the RTP stream and
	 * cached, and while it is null no audio or video is packetized.
	 */
	protected RTPTrack transportTrack = null;
	/**
	 * Wall-clock time in milliseconds of the last PAT/PMT write; -1 forces a write on the first
	 * packet.
	 */
	protected long lastPAT = -1L;

	protected int patInterval = PATINTERVAL;
	
	/**
	 * Passed to fillPMT when the PMT is built; can be set from properties.
	 */
	protected boolean disablePCRPID = false;

	/**
	 * Holds the block to write
	 */
	protected byte[] block = null;
	/**
	 * Holds the number of packet this block contains since the last send
	 */
	protected int pcount = 0;
	/**
	 * Holds the position to write the next packet
	 */
	protected int pptr = 0;

	/**
	 * Default PIDs and PES stream IDs for video, audio and data. The video and audio values can be
	 * overridden from properties during first-call init.
	 */
	protected int videoPID = 0x100;
	protected byte videoStreamID = (byte) 0xE0;
	/**
	 * FLV codec id taken from extractStreamInfo. While it is -1, audio packets carry the PCR and
	 * computePCRTimecode uses the audio timecode.
	 */
	protected int videoCodec = -1;

	protected int audioPID = 0x101;
	protected int dataPID = 0x102;
	protected byte audioStreamID = (byte) 0xC0;
	protected int audioCodec = -1;
	/**
	 * AAC profile object type taken from the codec config in extractStreamInfo; used with
	 * audioCodec to pick the PMT audio stream type.
	 */
	protected int audioObjectType = -1;

	/**
	 * Per-PID continuity counters. -1 means nothing has been sent yet; the first packet uses 1,
	 * and only the low four bits reach the TS header.
	 */
	protected long videoCCounter = -1L;
	protected long audioCCounter = -1L;

	/**
	 * Continuity counter shared by the PAT and PMT packets; it goes up once per PAT/PMT pair.
	 */
	protected long patCCounter = 0L;

	/**
	 * Decoded AAC codec config. Raw AAC frames are dropped until it is set, and it is reused to
	 * build each ADTS header.
	 */
	protected AACFrame aacFrame = null;
	protected H264CodecConfigParts h264CodecConfigPart = null;
	/**
	 * Parsed AVCC config. Its SPS/PPS are inserted into key frames that lack them, and its NAL
	 * length size drives NAL parsing.
	 */
	protected H264CodecConfigInfo h264CodecConfigInfo = null;

	/**
	 * Holds the last audio timecode for the pcr timecode calculation
	 */
	protected long lastAudioTimecode = -1;
	/**
	 * Holds the last video timecode for the pcr timecode calculation
	 */
	protected long lastVideoTimecode = -1;
	/**
	 * Holds the information of the last timecode got from a pcr timecode request
	 */
	protected long lastPCRTimecode = -1;

	protected boolean isFirstAudioPacket = true;
	protected boolean isFirstVideoPacket = true;

	/**
	 * Collects audio frames until mpegtsAudioGroupCount of them can go out as one PES. Each AAC
	 * frame adds two fragments (ADTS header and raw data); each MP3 frame adds one.
	 */
	class WaitingAAC
	{
		long firstTimestamp = -1;
		long firstTimecode90k = -1;
		long lastTimestamp = -1;
		long lastTimecode90k = -1;
		int frameCount = 0;
		int bufferedLength = 0;
		List<PacketFragment> fragments = new ArrayList<PacketFragment>();

		/**
		 * Resets the group after it is written. firstTimecode90k is not cleared here, but it is
		 * overwritten by the next frame because firstTimestamp returns to -1.
		 */
		public void clear()
		{
			firstTimestamp = -1;
			lastTimestamp = -1;
			frameCount = 0;
			bufferedLength = 0;
			fragments.clear();
		}
	}

	/**
	 * Holds the audio frame data waiting to be written
	 */
	protected WaitingAAC waitingAAC = new WaitingAAC();

	protected boolean inited = false;

	/**
	 * Milliseconds that computePCRTimecode subtracts from the last media timecode, keeping the PCR
	 * behind the PES timestamps.
	 */
	protected int pcrBufferTime = 750;
	protected boolean mpegtsFlushEveryPacket = false;
	protected int mpegtsPacketsPerBlock = TS_PACKETPERBLOCK;
	protected int mpegtsAudioGroupCount = TS_AUDIOGROUPCOUNT;
	protected boolean mpegtsAlwaysSendZeroPacketLen = false;

	protected int lastAACSampleRate = -1;
	/**
	 * Running AAC timecode in sample units at lastAACSampleRate, advanced by each frame's sample
	 * count when moreAccurateTimecodes is on.
	 */
	protected long lastAACTimecode = -1;
	protected boolean debugAACTimecodes = false;

	protected boolean moreAccurateTimecodes = true;
	
	protected int audioStreamType = -1;
	protected int videoStreamType = -1;
	
	/**
	 * Field default for the NAL length size; the video path uses its own local copy taken from the
	 * AVCC config.
	 */
	protected int nalUnitLen = 4;

	private boolean debugLogging = false;
	private String logPrefix = null;

	public RTPPacketizerMPEGTS()
	{
		// 33 is the static RTP payload type for MPEG-2 transport streams; it is used both in the
		// RTP header and in the SDP.
		this.sdpTypeId = 33;
	}

	/**
	 * Gives the caller the next 188-byte slot in block at pptr. With a block of N packets, slots 1
	 * to N only advance pptr. Asking for slot N+1 sends the full block and starts a new zeroed
	 * one, with pptr just past the RTP header space. For example, with 7 per block the eighth call
	 * sends 7 packets.
	 */
	private final void reservePacket(OutputStream outstr, RTPTrack streamProviderTrack, long lastTimecode)
	{
		if (block != null && pcount < mpegtsPacketsPerBlock)
		{
			pcount++;
			pptr += RTPPacketizerMPEGTS.TS_PACKETLEN;
		}
		else
		{
			if (block != null)
				sendBlock(outstr, streamProviderTrack, false, lastTimecode,false);
			block = new byte[(isRTPWrapped ? TS_RTPHEADER : 0) + ( (mpegtsPacketsPerBlock) * TS_PACKETLEN )];
			pcount = 1;
			pptr = isRTPWrapped ? RTPPacketizerMPEGTS.TS_RTPHEADER : 0;
		}
	}

	/**
	 * Sends whatever the block holds and drops it, so the next reservePacket starts a fresh block.
	 */
	private final void flushBlock(OutputStream outstr, RTPTrack streamProviderTrack, boolean lastNaluInGroup, long lastTimecode,boolean isVideo)
	{
		if (block != null)
			sendBlock(outstr, streamProviderTrack, lastNaluInGroup, lastTimecode,isVideo);
		block = null;
	}

	/**
	 * Sends pcount packets plus the optional RTP header. With RTP on and 7 packets that is 12 +
	 * 7*188 = 1328 bytes. The sequence number goes up once per block, not once per TS packet.
	 */
	private final void sendBlock(OutputStream outstr, RTPTrack streamProviderTrack, boolean lastNaluInGroup, long lastTimecode,boolean isVideo)
	{
		if (block != null)
		{
			if (isRTPWrapped)
			{
				// The value handed to fillHeader here comes from getSSRC.
				long clockRate = streamProviderTrack.getSSRC();
				fillHeader(block, isVideo, sequence, lastTimecode, clockRate, sdpTypeId);
				sequence++;
			}
			int totalLen = (isRTPWrapped ? RTPPacketizerMPEGTS.TS_RTPHEADER : 0) + ( pcount * RTPPacketizerMPEGTS.TS_PACKETLEN );
			streamProviderTrack.sendRTPMessage(outstr, block, 0, totalLen);
		}
	}

	/**
	 * Writes one PAT packet and one PMT packet into consecutive slots. The slots are reserved
	 * against transportTrack, so they join the same block as the media packets.
	 */
	private final int writePATAndPMT(OutputStream outstr, IMediaStream stream, RTPTrack streamProviderTrack, long lastTimecode)
	{
		int bytes = 0;

		reservePacket(outstr, transportTrack, lastTimecode);
		bytes += RTPPacketizerMPEGTS.TS_PACKETLEN;

		// PAT
		TransportStreamUtils.fillPAT(block, pptr, patCCounter);
		bytes += RTPPacketizerMPEGTS.TS_PACKETLEN;

		// Stream types come from the codec fields, and a non-negative configured stream type
		// replaces the derived one.
		int vct = TransportStreamUtils.videoCodecToStreamType(videoCodec);
		int act = TransportStreamUtils.audioCodecToStreamType(audioCodec, audioObjectType);

		if (audioStreamType >= 0)
			act = audioStreamType;

		if (videoStreamType >= 0)
			vct = videoStreamType;

		if (debugLogging)
			logInfo(JSON.regionMatches("", 39 + 4) + (vct & 0xFF) + Base64.lastIndexOf(57 + 110, "") + (act & 0xFF));

		reservePacket(outstr, transportTrack, lastTimecode);
		bytes += RTPPacketizerMPEGTS.TS_PACKETLEN;

		// PMT
		TransportStreamUtils.fillPMT(block, pptr, patCCounter, disablePCRPID, videoPID, audioPID, vct, act);
		bytes += RTPPacketizerMPEGTS.TS_PACKETLEN;
		// Both tables are written with the same counter value, and it goes up once per pair.
		patCCounter++;

		return bytes;
	}

	/**
	 * Returns the PCR time in milliseconds; callers multiply by 90. Video's timecode is used when
	 * a video codec is known, otherwise audio's, and a negative value counts as 0. For example,
	 * last 2000 ms with a 750 ms buffer gives 1250. The result is also stored in lastPCRTimecode.
	 */
	private final long computePCRTimecode()
	{
		long lastTimecode = lastAudioTimecode;
		if (videoCodec != -1) // Video enabled?
			lastTimecode = lastVideoTimecode;
		if (lastTimecode < 0)
			lastTimecode = 0;
		long pcrTimecode;
		if (lastTimecode >= pcrBufferTime)
			pcrTimecode = lastTimecode - pcrBufferTime;
		else
		{
			// When the timecode is below the buffer time, the result wraps down from this modulus
			// instead of going negative. For example, last 200 and buffer 750 give 95443717 - 550
			// = 95443167.
			long TC33BitsModulus = 95443717;
			pcrTimecode = TC33BitsModulus - (pcrBufferTime - lastTimecode);
		}
		lastPCRTimecode = pcrTimecode;

		return pcrTimecode;
	}

	@Override
	public int handleAMFPacket(OutputStream outstr, IMediaStream stream, RTPTrack streamProviderTrack, AMFPacket amfPacket, long timestamp)
	{
		int bytes = 0;
		
		// FLV timestamps are milliseconds; multiplying by 90 gives the 90 kHz clock used for PTS,
		// DTS and RTP. For example, 1000 ms becomes 90000.
		long lastTimecode = timestamp * 90L;
		// RTP timecode used for the final flush
		long rtpTimecode = lastTimecode;

		// Settings are read from the stream properties only on the first call. When neither the
		// argument nor the track supplies a stream, the defaults stay, and inited is set anyway so
		// this is never retried.
		if (!inited)
		{
			if (stream == null)
				stream = streamProviderTrack.getRTPStream().getStream();
			if (stream != null)
			{
				WMSProperties properties = stream.getProperties();
				if (properties != null)
				{
					pcrBufferTime = properties.getPropertyInt(Base64.lastIndexOf(11 * 17, ""), pcrBufferTime);
					// pcrBufferTime is looked up under two property names; the second overrides
					// the first when present.
					pcrBufferTime = properties.getPropertyInt(JSON.regionMatches("", -47 - -52), pcrBufferTime);

					mpegtsPacketsPerBlock = properties.getPropertyInt(JSON.regionMatches("", 41 * 43), mpegtsPacketsPerBlock);
					mpegtsAudioGroupCount = properties.getPropertyInt(JSON.regionMatches("", 57 * 33), mpegtsAudioGroupCount);

					mpegtsFlushEveryPacket = properties.getPropertyBoolean(JSON.regionMatches("", 967 / 197), mpegtsFlushEveryPacket);

					debugAACTimecodes = properties.getPropertyBoolean(Base64.lastIndexOf(484 / 112, ""), debugAACTimecodes);

					mpegtsAlwaysSendZeroPacketLen = properties.getPropertyBoolean(Base64.lastIndexOf(-16 - -42, ""), mpegtsAlwaysSendZeroPacketLen);

					moreAccurateTimecodes = properties.getPropertyBoolean(JSON.regionMatches("", 47 * 3), moreAccurateTimecodes);

					videoPID = properties.getPropertyInt(Base64.lastIndexOf(63 * 15, ""), videoPID);
					videoStreamID = (byte) (properties.getPropertyInt(JSON.regionMatches("", 58 + 43), videoStreamID) & 0xFF);
					videoStreamType = properties.getPropertyInt(Base64.lastIndexOf(39 * 31, ""), videoStreamType);

					audioPID = properties.getPropertyInt(JSON.regionMatches("", -5 - 28), audioPID);
					audioStreamID = (byte) (properties.getPropertyInt(Base64.lastIndexOf(3 * 51, ""), audioStreamID) & 0xFF);
					audioStreamType = properties.getPropertyInt(JSON.regionMatches("", 6 - -21), audioStreamType);

					patInterval = properties.getPropertyInt(Base64.lastIndexOf(48 - 62, ""), patInterval);

					disablePCRPID = properties.getPropertyBoolean(JSON.regionMatches("", 46 + 63), disablePCRPID);

					debugLogging = properties.getPropertyBoolean(Base64.lastIndexOf(-11 - -3, ""), debugLogging);
					if (debugLogging)
						logInfo(Base64.lastIndexOf(-27 + 63, ""));

					if (mpegtsFlushEveryPacket)
						logInfo(JSON.regionMatches("", 47 * 25) + mpegtsFlushEveryPacket);
				}
			}
			inited = true;
		}

		// Send PAT and PMT
		long lastTS = System.currentTimeMillis();
		// PAT/PMT go out on the first call and then whenever more than patInterval wall-clock
		// milliseconds have passed, independent of media timestamps.
		if (lastPAT == -1 || (lastTS - lastPAT) > patInterval)
		{
			lastPAT = lastTS;
			bytes += writePATAndPMT(outstr, stream, streamProviderTrack, lastTimecode);
		}

		int eventType = amfPacket.getType();

		if (transportTrack == null)
			transportTrack = streamProviderTrack.getRTPStream().getTrack(Base64.lastIndexOf(-16 + 83, ""));

		// A labeled block, so any check can skip straight to the optional flush at the end with
		// break processPacket.
		processPacket:
		{
			if (transportTrack == null)
				break processPacket;

			streamProviderTrack.getRTPStream();
			// At least the two FLV header bytes are needed: h1 is the tag's first body byte and h2
			// its second.
			if (amfPacket.getSize() < 2)
				break processPacket;

			int h1 = amfPacket.getFirstByte();
			int h2 = amfPacket.getSecondByte();

			if (eventType == 8) // audio
			{
				byte[] data = amfPacket.getData();
				int dataLen = amfPacket.getSize();

				int codec = FLVUtils.getAudioCodec(h1);
				// For AAC, h2 is the packet type: 0 is codec config and 1 is raw frame data.
				// Config packets only refresh aacFrame and produce no output.
				if (codec == 10 && h2 != 1) // AAC, not raw data
				{
					if (h2 == 0) // AAC codec config
					{
						aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
						if (debugLogging && aacFrame != null)
						{
							logInfo(JSON.regionMatches("", 62 - 31) + aacFrame.toString());
						}

					}
				}
				else if (codec == 10 && aacFrame == null)
				{
					// no AAC codec config received yet
				}
				else
				{
					// Raw AAC frames and frames of other codecs arrive here. Only AAC (10) and MP3
					// (2) are buffered; anything else is ignored.
					if (codec == 10)
					{
						// Derives a smoother timecode by counting samples instead of trusting
						// FLV's millisecond rounding. It is applied only while the sample rate is
						// unchanged and the counted time stays within 1 ms of the timestamp;
						// otherwise the counter resyncs to the timestamp and lastTimecode stays
						// timestamp*90.
						if (moreAccurateTimecodes)
						{
							if (lastAACSampleRate != -1 && lastAACSampleRate == aacFrame.getSampleRate())
							{
								// Example: at 44100 Hz, 1024 samples after 44100 gives 45124
								// samples, which is 1023 ms. A timestamp of 1023 passes, and the
								// 90 kHz timecode becomes round(45124*90000/44100) = 92090.
								long newAACTimecode = lastAACTimecode + aacFrame.getSampleCount();
								long newAACMilliseconds = Math.round((double) newAACTimecode * 1000.0 / (double) lastAACSampleRate);
								int drift = (int) Math.abs(newAACMilliseconds - timestamp);
								if (debugAACTimecodes)
									logInfo(Base64.lastIndexOf(699 / 230, "") + drift + JSON.regionMatches("", -17 - 21) + newAACMilliseconds + "" + timestamp + "" + lastAACSampleRate);
								if (drift <= 1) // allow 1ms of drift
								{
									lastAACTimecode = newAACTimecode;
									lastTimecode = Math.round((double) (lastAACTimecode * 90000L) / lastAACSampleRate);
								}
								else
								{
									lastAACTimecode = Math.round((double) timestamp * (double) lastAACSampleRate / 1000.0);
									if (debugAACTimecodes)
										logInfo(Base64.lastIndexOf(89 + 30, "") + drift + Base64.lastIndexOf(39 * 55, "") + lastAACTimecode);
								}
							}
							else
							{
								lastAACSampleRate = aacFrame.getSampleRate();
								lastAACTimecode = Math.round((double) timestamp * (double) lastAACSampleRate / 1000.0);
							}
						}

						// ADTS frame length covers its 7-byte header plus the raw AAC bytes after
						// the 2-byte FLV audio header.
						aacFrame.setSize(dataLen - 2 + 7);
						byte[] packetBuf = new byte[7];
						AACUtils.frameToDTSBuffer(aacFrame, packetBuf, 0);
						waitingAAC.fragments.add(new PacketFragment(packetBuf, 0, packetBuf.length));
						waitingAAC.bufferedLength += packetBuf.length;

						// The packet data array is referenced, not copied, so it must stay
						// unchanged until the group is written.
						waitingAAC.fragments.add(new PacketFragment(data, 2, dataLen - 2));
						waitingAAC.bufferedLength += dataLen - 2;

						waitingAAC.frameCount++;

						if (waitingAAC.firstTimestamp == -1)
						{
							waitingAAC.firstTimestamp = timestamp;
							waitingAAC.firstTimecode90k = lastTimecode;
						}
						waitingAAC.lastTimestamp = timestamp;
						waitingAAC.lastTimecode90k = lastTimecode;
					}
					else if (codec == 2) // MP3
					{
						// MP3 frames only skip the 1-byte FLV audio header and need no added
						// framing.
						waitingAAC.fragments.add(new PacketFragment(data, 1, dataLen - 1));
						waitingAAC.bufferedLength += dataLen - 1;

						waitingAAC.frameCount++;

						if (waitingAAC.firstTimestamp == -1)
						{
							waitingAAC.firstTimestamp = timestamp;
							waitingAAC.firstTimecode90k = lastTimecode;
						}
						waitingAAC.lastTimestamp = timestamp;
						waitingAAC.lastTimecode90k = lastTimecode;
					}
					else
					{
						break processPacket;
					}

					// Output waits until the group count is reached. With the default 3, three
					// frames share one PES that uses the first frame's timecode as its PTS.
					if (waitingAAC.frameCount < mpegtsAudioGroupCount)
						break processPacket;

					// Kept in milliseconds so computePCRTimecode can use it when there is no
					// video.
					lastAudioTimecode = waitingAAC.firstTimestamp;

					int adtslen = waitingAAC.bufferedLength;
					int optionalHeaderLen;
					int tsHeaderLen;

					long firstTimecode = waitingAAC.firstTimecode90k;
					long pts = firstTimecode;
					boolean incDTS = false;

					int bytesSent = 0;
					PacketFragment fragment = waitingAAC.fragments.remove(0);

					int fragOffset = 0;
					int fragOff = fragment.getOffset();
					int fragLen = fragment.getLen();
					byte[] frag = fragment.getBuffer();

					boolean isFirst = true;
					boolean sendPCR = false;
					// Audio carries the PCR only when no video codec is known. When it does, the
					// PCR goes only in the first TS packet of this PES.
					long pcrTimecode = firstTimecode;
					if (videoCodec == -1)
					{
						pcrTimecode = computePCRTimecode();
						sendPCR = true;
					}

					// One pass per TS packet, until all buffered bytes of the group are copied.
					// The first pass also sets the payload-unit-start bit (0x40) and writes the
					// PES header.
					do
					{
						int off = 0;
						rtpTimecode = firstTimecode;
						reservePacket(outstr, transportTrack, rtpTimecode);
						bytes += RTPPacketizerMPEGTS.TS_PACKETLEN;

						// MPEG-TS - Header
						block[pptr + (off++)] = (byte) TS_SYNCBYTE;
						block[pptr + (off++)] = (byte) ((isFirst ? 0x40 : 0) + ( (audioPID >> 8) & 0x1F));
						block[pptr + (off++)] = (byte) ( (audioPID >> 0) & 0xFF);
						if (audioCCounter == -1)
							audioCCounter = 1;
						else
							audioCCounter++;
						block[pptr + (off++)] = (byte) (0x10 + ( (audioCCounter) & 0xF)); // Continuity counter 0-F | Adaptation field control
																								// (0x10 == payload only)

						tsHeaderLen = 0;
						// The PES header is 9 bytes (start code, stream id, length, two flag
						// bytes, header length) plus a 5-byte PTS, or 10 bytes with DTS. For
						// example, the first audio packet leaves 188-4-14 = 170 payload bytes.
						if (isFirst)
							tsHeaderLen = 9 + (incDTS ? 10 : 5);

						int payloadLen = TS_PACKETLEN - off - tsHeaderLen;
						if (payloadLen > adtslen - bytesSent)
							payloadLen = adtslen - bytesSent;


						// The adaptation field is 8 bytes: length, flags and 6 PCR bytes. For a
						// large group the first packet carries 188-4-14-8 = 162 payload bytes with
						// no stuffing. A short group is padded with fill bytes inside the
						// adaptation field so the packet still totals 188.
						if (sendPCR)
						{
							block[pptr + 3] |= 0x20;//Adaptation field exists

							optionalHeaderLen = 8;
							int save = payloadLen;
							payloadLen = TS_PACKETLEN - off - tsHeaderLen - optionalHeaderLen;
							if (payloadLen > save)
								payloadLen = save;
							int stuffLen = TS_PACKETLEN - (off + payloadLen + tsHeaderLen + optionalHeaderLen);
							if (stuffLen < 0)
								stuffLen = 0;

							// MPEG-TS - Adaptation field length
							block[pptr + (off++)] = (byte) ( (optionalHeaderLen - 1) + stuffLen);

							// 0x10 is the PCR flag, and 0x80 also marks a discontinuity on the
							// very first audio packet of this packetizer.
							block[pptr + (off++)] = (byte) (isFirstAudioPacket ? (byte) 0x80 | (byte) 0x10 : 0x10);//Adaptation field flag, PCR

							long pcr = pcrTimecode * 90L; // PCR base in 90kHz units
							if (debugLogging)
								logInfo(JSON.regionMatches("", 44 - 20) + pcr);

							// PCR: 33 bits base, 6 bits resv, 9 bits extension
							byte[] pcrBytes = BufferUtils.longToByteArray(pcr << 7);
							block[pptr + off + 4] = (byte) ( (pcrBytes[7] & 0x80) + 0x7E);
							block[pptr + off + 3] = (byte) (pcrBytes[6] & 0xff);
							block[pptr + off + 2] = (byte) (pcrBytes[5] & 0xff);
							block[pptr + off + 1] = (byte) (pcrBytes[4] & 0xff);
							block[pptr + off + 0] = (byte) (pcrBytes[3] & 0xff);

							off += 6;

							if (stuffLen > 0)
							{
								System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + off, stuffLen);
								off += stuffLen;
							}

							payloadLen = TS_PACKETLEN - off - tsHeaderLen;
							if (payloadLen > adtslen - bytesSent)
								payloadLen = adtslen - bytesSent;

						}
						else
						{
							// A packet whose payload is too small is padded through an adaptation
							// field. Example: 100 bytes left, no PES header: stuffLen 84, length
							// byte 83, flags 0, 82 fill bytes, 100 payload bytes. If only one byte
							// is missing, a lone zero-length adaptation field fills it.
							if (off + payloadLen + tsHeaderLen < TS_PACKETLEN)
							{
								int stuffLen = TS_PACKETLEN - (off + payloadLen + tsHeaderLen);
								block[pptr + 3] |= 0x20;//Adaptation field flag

								if (stuffLen > 1)
								{
									// MPEG-TS - Adaptation field length
									stuffLen--;
									block[pptr + (off++)] = (byte) (stuffLen & 0xFF);

									// Shall not set both Random Access Indicator and Discontinuity Indicator          //0x?0
									// MPEG-TS - No Discontinuity indicator / No random access indicator
									// MPEG-TS - NO ESPriority indicator
									// MPEG-TS - No PCR flag
									// MPEG-TS - OPCR flag same value as ESPriority indicator

									block[pptr + (off++)] = 0x0;

									stuffLen--;
									if (stuffLen > 0)
									{
										System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + off, stuffLen);
									}
									off += stuffLen;
								}
								else
								{
									block[pptr + (off++)] = 0;
								}
							}
						}

						sendPCR = false;

						if (isFirst)
						{
							// PES - start code prefix + stream ID
							block[pptr + (off++)] = 0x00;
							block[pptr + (off++)] = 0x00;
							block[pptr + (off++)] = 0x01;
							block[pptr + (off++)] = audioStreamID;

							int ptslen = (incDTS ? 10 : 5);
							// The PES length counts the bytes after the length field: 3
							// flag/length bytes, the timestamps and the payload. It is forced to 0
							// (unbounded) when configured.
							int pesLen = adtslen + ptslen + 3;
							if (mpegtsAlwaysSendZeroPacketLen)
								pesLen = 0;

							BufferUtils.intToByteArray(pesLen, block, pptr + off, 2);

							off += 2;

							block[pptr + (off++)] = (byte) 0x80;
							block[pptr + (off++)] = (byte) (incDTS ? 0xC0 : 0x80); // PTS/DTS flags
							block[pptr + (off++)] = (byte) ptslen; // PES header data length

							long ptsValue = pts;
							if (debugLogging)
								logInfo(Base64.lastIndexOf(45 - -27, "") + ptsValue);

							// PES - PTS - 33 bits with marker bits
							block[pptr + off + 4] = (byte) ( ( (ptsValue & 0x7F) << 1) + 1);
							ptsValue >>= 7;
							block[pptr + off + 3] = (byte) (ptsValue & 0xff);
							ptsValue >>= 8;
							block[pptr + off + 2] = (byte) ( ( (ptsValue & 0x7F) << 1) + 1);
							ptsValue >>= 7;
							block[pptr + off + 1] = (byte) (ptsValue & 0xff);
							block[pptr + off + 0] = (byte) ( ( ( (ptsValue >> 8) & 0x07) << 1) + 1 + (incDTS ? 0x30 : 0x20));

							off += 5;

							if (incDTS)
							{
								long dts = firstTimecode;

								// PES - DTS - 33 bits (Decode Time)
								block[pptr + off + 4] = (byte) ( ( (dts & 0x7F) << 1) + 1);
								dts >>= 7;
								block[pptr + off + 3] = (byte) (dts & 0xff);
								dts >>= 8;
								block[pptr + off + 2] = (byte) ( ( (dts & 0x7F) << 1) + 1);
								dts >>= 7;
								block[pptr + off + 1] = (byte) (dts & 0xff);
								block[pptr + off + 0] = (byte) ( ( ( (dts >> 8) & 0x07) << 1) + 1 + (incDTS ? 0x10 : 0x20));
								off += 5;
							}
						}

						// Copies from the fragment queue until this TS packet is full or the group
						// is done, moving to the next fragment whenever one runs out, so frames
						// can straddle TS packets.
						do
						{
							int lenw = payloadLen;
							int flen = fragLen - fragOffset;
							if (lenw > flen)
								lenw = flen;

							System.arraycopy(frag, fragOff + fragOffset, block, pptr + off, lenw);
							fragOffset += lenw;
							off += lenw;
							bytesSent += lenw;
							payloadLen -= lenw;
							if (fragOffset >= fragLen)
							{
								fragOffset = 0;
								if (waitingAAC.fragments.size() > 0)
								{
									fragment = waitingAAC.fragments.remove(0);
									fragOff = fragment.getOffset();
									fragLen = fragment.getLen();
									frag = fragment.getBuffer();
								}
							}
						}
						while (off < TS_PACKETLEN && bytesSent < adtslen);

						isFirst = false;
						isFirstAudioPacket = false;

					}
					while (bytesSent < adtslen);
					// Resets the group only after every byte has been written.
					waitingAAC.clear();
				}
			}
			else if (eventType == 9) // video
			{
				// Stored in milliseconds for computePCRTimecode, even for config packets.
				lastVideoTimecode = timestamp;
				FLVUtils.getVideoCodec(h1);
				if (FLVUtils.isVideoCodecConfig(h1, h2))
				{
					// An AVC sequence header: the AVCC record starts after the 5-byte FLV video
					// header. Config packets produce no TS output.
					if (h2 == 0)
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(amfPacket.getData(), 5, amfPacket.getSize() - 5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(amfPacket.getData(), 5);
					}
					break processPacket;
				}

				int timeCodeOffset = FLVUtils.getVideoTimecodeOffset(amfPacket.getData());

				long dts = 0;
				long pts = 0;
				boolean incDTS = false;

				// DTS is the FLV timestamp and PTS adds the composition offset, both in 90 kHz
				// units. For example, ts 1000 with offset 80 gives DTS 90000 and PTS 97200. A DTS
				// is written only when the offset is non-zero.
				dts = timestamp ; 
				dts = dts * 90;
				
				if (timeCodeOffset == 0)
					pts = dts;
				else
					pts = (timestamp + timeCodeOffset) * 90;

				if (timeCodeOffset != 0)
				{
					incDTS = true;
				}
				
				
				// Ordered fragments that make up the Annex B access unit: two entries per NAL, a
				// start code and the NAL body.
				List<PacketFragment> listLengths = new ArrayList<PacketFragment>();

				// NAL units start after the 5 byte FLV video header
				int offset = 5;
				int tlen = 0;							//Total NAL units length in Bytes

				int nalUnitCount = 0;

				byte[] nal = new byte[4];
				nal[3] = (byte) 1;

				int nalUnitLen = 4;
				if(h264CodecConfigInfo != null)
					nalUnitLen = h264CodecConfigInfo.getNALUnitLen();
				
				// Strip off the length and replace it with code 0x00 00 00 01 (Start Code Prefix)
				byte[] amfData = amfPacket.getData();
				int amfSize = amfPacket.getSize();
				
				boolean isSPSAvail = false, isPPSAvail = false;
				boolean isAUDAvail = false;
				
				// Walks the length-prefixed NAL units. It stops at a zero or negative length, or
				// at one that would run past the packet, and NAL units parsed before that point
				// are still sent.
				while (offset + nalUnitLen <= amfSize)
				{
					int nalu_len = BufferUtils.byteArrayToInt(amfData, offset, nalUnitLen);
					offset += nalUnitLen;

					if (nalu_len <= 0 || offset + nalu_len > amfSize)
						break;
					
					int nalu_type = ( amfData[offset]) & 0x1F;
					if (nalu_type == 0x07)
						isSPSAvail = true;
					else if (nalu_type == 0x08)
						isPPSAvail = true;
					else if (nalu_type == 0x09)
						isAUDAvail = true;
						
					// Every NAL from the packet shares the same 4-byte start-code array.
					listLengths.add(new PacketFragment(nal, 0, nal.length));
					listLengths.add(new PacketFragment(amfData, offset, nalu_len));

					tlen += nal.length + nalu_len;
					offset += nalu_len;

					nalUnitCount++;
					if ( offset >= amfSize)
						break;
				}

				int frameType = FLVUtils.getFrameType(h1);
				int idx = 0;

				// idx counts list entries (two per NAL) placed before any inserted SPS/PPS. An AUD
				// is required first in each access unit, so one is made if missing and inserted at
				// index 0.
				if(isAUDAvail)
					idx+=2;
				else //If no access unit delimiter NAL unit is present then add one
				{
					byte[] audNal = new byte[6];
		
					audNal[3] = (byte) 1;
					audNal[4] = (byte) 9;
					// The last AUD byte carries the picture-type bits plus the trailing stop bit,
					// chosen from the FLV frame type.
					if (frameType == 1) // key frame
						audNal[5] = (byte) 0x10;
					else if (frameType == 3)
						audNal[5] = (byte) 0x50;
					else
						audNal[5] = (byte) 0x30;

					listLengths.add(idx++, new PacketFragment(audNal, 0, audNal.length));
					tlen += audNal.length;
					nalUnitCount++;
				}

				// Key frames without in-band SPS or PPS get them from the stored AVCC config,
				// inserted after the AUD so the decoder can start at this frame.
				if (frameType == 1 && (!isSPSAvail || !isPPSAvail))			//SPS & PPS
				{
					
					if(isSPSAvail)
						idx+=2;
					else //add sps only if sps not available in key frames
					{
						if (h264CodecConfigPart != null && h264CodecConfigPart.sps != null)
						{
							nal = new byte[4];
							nal[3] = (byte) 1;
							listLengths.add(idx++, new PacketFragment(nal, 0, nal.length));
							listLengths.add(idx++, new PacketFragment(h264CodecConfigPart.sps, 0, h264CodecConfigPart.sps.length));
		
							tlen += nal.length + h264CodecConfigPart.sps.length;
							nalUnitCount++;
		
						}
					}

					if(isPPSAvail)
						idx+=2;
					else //add pps only if pps not available in key frames
					{
						if (h264CodecConfigPart != null && h264CodecConfigPart.ppss != null)
						{
							for (byte[] pps : h264CodecConfigPart.ppss)
							{
								nal = new byte[4];
								nal[3] = (byte) 1;
								listLengths.add(idx++, new PacketFragment(nal, 0, nal.length));
								listLengths.add(idx++, new PacketFragment(pps, 0, pps.length));
		
								tlen += nal.length + pps.length;
								nalUnitCount++;
		
							}
						}
					}
				}

				// A frame with no usable NAL units, and no AUD added, produces nothing.
				if (nalUnitCount > 0)
				{
					PacketFragment fr = listLengths.remove(0);

					int offOut = 0;
					int fulllen = fr.getLen();
					int frOffset = fr.getOffset();
					byte[] out = fr.getBuffer();

					int bytesSent = 0;

					// Video always carries the PCR, in the first TS packet of each PES.
					long pcrTimecode = computePCRTimecode();
					int pesCount = 0;
					int tlenw;

					int payloadLen;
					int optionalHeaderLen;
					int tsHeaderLen;
					int stuffLen;

					// Caps one PES payload so its 16-bit length field fits: 65522 + 10 timestamp
					// bytes + 3 = 65535. A larger frame is split into several PES packets that
					// share the same PTS/DTS. With zero-length PES mode the cap is lifted.
					long tlenCut = 65522;
					
					if (mpegtsAlwaysSendZeroPacketLen)
					{
						tlenCut = Integer.MAX_VALUE;
					}

					// Outer loop: one PES per pass. Middle loop: one TS packet per pass. Inner
					// loop: copies fragments into the packet until it is full, the PES is full or
					// the frame is done.
					do
					{
						boolean sendPES = true;
						boolean sendPCR = true;
						int pesBytesSent = 0;
						tlenw = tlen - bytesSent;
						if (tlenw > tlenCut)
							tlenw = (int) tlenCut; // maximum payload of a single PES packet
						pesCount++;
						
						do
						{
							rtpTimecode = lastTimecode;
							
							reservePacket(outstr, transportTrack, rtpTimecode);
							bytes += RTPPacketizerMPEGTS.TS_PACKETLEN;
							int off = 0;

							// Header
							block[pptr + (off++)] = (byte) TS_SYNCBYTE;
							block[pptr + (off++)] = (byte) ((sendPES ? 0x40 : 0) + ( (videoPID >> 8) & 0x1F));
							block[pptr + (off++)] = (byte) ( (videoPID >> 0) & 0xFF);
							if (videoCCounter == -1)
								videoCCounter = 1;
							else
								videoCCounter++;
							block[pptr + (off++)] = (byte) (0x10 + ( (videoCCounter) & 0xF)); // Continuity counter 0-F | Adaptation field control (0x10 ==
																																	// payload only)

							tsHeaderLen = 0;
							if (sendPES)
								tsHeaderLen = 9 + (incDTS ? 10 : 5);

							payloadLen = TS_PACKETLEN - off - tsHeaderLen;
							if (payloadLen > tlenw - pesBytesSent)
								payloadLen = tlenw - pesBytesSent;

							if (sendPCR)
							{
								block[pptr + 3] |= 0x20;

								optionalHeaderLen = 8;// Find how much of the payload to send to fill up the
																					// 188 byte ts packet
								int save = payloadLen;
								payloadLen = TS_PACKETLEN - off - tsHeaderLen - optionalHeaderLen;
								if (payloadLen > save)
									payloadLen = save;
								stuffLen = 0;
								if (off + payloadLen + tsHeaderLen + optionalHeaderLen < TS_PACKETLEN)
								{
									stuffLen = TS_PACKETLEN - (off + payloadLen + tsHeaderLen + optionalHeaderLen);
								}

								block[pptr + (off++)] = (byte) ( (optionalHeaderLen - 1) + stuffLen);// MPEG-TS - Adaptation field length

								// Flags: PCR (0x10), discontinuity (0x80) only on the very first
								// video packet, and random access (0x40) on key frames.
								block[pptr + (off++)] = (byte) ( (isFirstVideoPacket ? (byte) 0x80 | (byte) 0x10 : 0x10) | (frameType == 1 ? 0x40 : 0));

								long pcr = pcrTimecode * 90L; // PCR base in 90kHz units
								if (debugLogging)
									logInfo(JSON.regionMatches("", 33 * 19) + pcr);

								byte[] pcrBytes = BufferUtils.longToByteArray(pcr << 7);
								block[pptr + off + 4] = (byte) ( (pcrBytes[7] & 0x80) + 0x7E);
								block[pptr + off + 3] = (byte) (pcrBytes[6] & 0xff);
								block[pptr + off + 2] = (byte) (pcrBytes[5] & 0xff);
								block[pptr + off + 1] = (byte) (pcrBytes[4] & 0xff);
								block[pptr + off + 0] = (byte) (pcrBytes[3] & 0xff);

								off += 6;

								if (stuffLen > 0)
								{
									System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + off, stuffLen);
									off += stuffLen;
								}

								payloadLen = TS_PACKETLEN - off - tsHeaderLen;
								if (payloadLen > tlenw - pesBytesSent)
									payloadLen = tlenw - pesBytesSent;
							}
							else
							{
								if (off + payloadLen + tsHeaderLen < TS_PACKETLEN)
								{
									stuffLen = TS_PACKETLEN - (off + payloadLen + tsHeaderLen);
									block[pptr + 3] |= 0x20;

									if (stuffLen > 1)
									{
										// MPEG-TS - Adaptation field length
										stuffLen--;
										block[pptr + (off++)] = (byte) (stuffLen & 0xFF);

										// Shall not set both Random Access Indicator and Discontinuity Indicator          //0x?0
										// MPEG-TS - No Discontinuity indicator / No random access indicator
										// MPEG-TS - NO ESPriority indicator
										// MPEG-TS - No PCR flag
										// MPEG-TS - OPCR flag same value as ESPriority indicator

										block[pptr + (off++)] = 0x0;

										stuffLen--;
										if (stuffLen > 0)
										{
											System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + off, stuffLen);
										}
										off += stuffLen;
									}
									else
									{
										block[pptr + (off++)] = 0;
									}
								}
							}

							sendPCR = false;

							if (sendPES)
							{
								block[pptr + (off++)] = 0x00;// Fill
								block[pptr + (off++)] = 0x00;// Fill
								block[pptr + (off++)] = 0x01;// Fill
								block[pptr + (off++)] = videoStreamID;

								int ptslen = (incDTS ? 10 : 5 );
								int pesLen = tlenw + ptslen + 3;
								if (mpegtsAlwaysSendZeroPacketLen)
									pesLen = 0;
								if (pesLen >= 65536)
								{
									System.out.println(JSON.regionMatches("", 173 / 57) + pesLen);
								}

								BufferUtils.intToByteArray(pesLen, block, pptr + off,2);

								off += 2;
								
								// data alignment indicator only on the first PES packet of a frame
								block[pptr + (off++)] = (byte) (pesCount > 1 ? 0x80 : 0x84);
								 	
								block[pptr + (off++)] = (byte) (incDTS ? 0xC0 : 0x80);// PTS/DTS flags
								block[pptr + (off++)] = (byte) ptslen;// PES header data length

								long ptsValue = pts;
								if (debugLogging)
									logInfo(Base64.lastIndexOf(54 - -64, "") + ptsValue);

								// PES - PTS - 33 bits (Presentation Time)
								block[pptr + off + 4] = (byte) ( ( (ptsValue & 0x7F) << 1) + 1);
								ptsValue >>= 7;
								block[pptr + off + 3] = (byte) (ptsValue & 0xff);
								ptsValue >>= 8;
								block[pptr + off + 2] = (byte) ( ( (ptsValue & 0x7F) << 1) + 1);
								ptsValue >>= 7;
								block[pptr + off + 1] = (byte) (ptsValue & 0xff);
								block[pptr + off + 0] = (byte) ( ( ( (ptsValue >> 8) & 0x07) << 1) + 1 + (incDTS ? 0x30 : 0x20));
								off += 5;

								if (incDTS)
								{
									long dtsValue = dts;

									// PES - DTS - 33 bits (Decode Time)
									block[pptr + off + 4] = (byte) ( ( (dtsValue & 0x7F) << 1) + 1);
									dtsValue >>= 7;
									block[pptr + off + 3] = (byte) (dtsValue & 0xff);
									dtsValue >>= 8;
									block[pptr + off + 2] = (byte) ( ( (dtsValue & 0x7F) << 1) + 1);
									dtsValue >>= 7;
									block[pptr + off + 1] = (byte) (dtsValue & 0xff);
									// DTS uses the same marker layout as PTS, with prefix nibble
									// 0x1.
									block[pptr + off + 0] = (byte) ( ( ( (dtsValue >> 8) & 0x07) << 1) + 1 + (incDTS ? 0x10 : 0x20));
									off += 5;
								}
							}

							sendPES = false;

							do
							{
								int lenw = payloadLen;
								int flen = fulllen - offOut;
								if (lenw > flen)
									lenw = flen;
								System.arraycopy(out, frOffset + offOut, block, pptr + off, lenw);
								offOut += lenw;
								off += lenw;

								bytesSent += lenw;
								payloadLen -= lenw;
								pesBytesSent += lenw;

								if (offOut >= fulllen)
								{
									offOut = 0;
									if (listLengths.size() > 0)
									{
										fr = listLengths.remove(0);
										frOffset = fr.getOffset();
										fulllen = fr.getLen();
										out = fr.getBuffer();
									}
								}
							}
							while (off < TS_PACKETLEN && pesBytesSent < tlenw && bytesSent < tlen);
							isFirstVideoPacket = false;
						}
						while (pesBytesSent < tlenw && bytesSent < tlen); // If pes packet is not written completely.
					}
					while (bytesSent < tlen);
				}
			}
		}

		// Normally a partly filled block waits for later packets. This setting sends it after
		// every input packet, stamped with the timecode of the last TS packet written.
		if (transportTrack != null && bytes > 0 && mpegtsFlushEveryPacket)
		{
			flushBlock(outstr, transportTrack, false, rtpTimecode, eventType == 9);
		}

		return bytes;
	}

	/**
	 * Never sends anything. A partly filled block goes out only when a later packet needs space or
	 * flush-every-packet is configured.
	 */
	@Override
	public int flushPackets(OutputStream outstr, IMediaStream stream, RTPTrack streamProviderTrack)
	{
		// RTP/TS does not cache
		return 0;
	}

	/**
	 * Records codec ids for PMT stream types and PCR placement. For AAC, the profile object type
	 * is also taken from the config in the second packet, once it is more than 2 bytes.
	 */
	@Override
	public void extractStreamInfo(RTPTrack streamProviderTrack, AMFPacket amfPacket, AMFPacket amfPacket1)
	{
		if (amfPacket != null)
		{
			if (amfPacket.getType() == 8)
			{
				audioCodec = FLVUtils.getAudioCodec(amfPacket);
				if (audioCodec == 10 && amfPacket1 != null && amfPacket1.getSize() > 2)
				{
					byte[] data = amfPacket1.getData();
					if (data != null)
					{
						AACFrame aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
						if (aacFrame != null)
							audioObjectType = aacFrame.getProfileObjectType();
					}
				}
				if (debugLogging)
					logInfo(Base64.lastIndexOf(56 - -28, "") + audioCodec + JSON.regionMatches("", 27 - -28) + audioObjectType);
			}
			else if (amfPacket.getType() == 9)
			{
				videoCodec = FLVUtils.getVideoCodec(amfPacket);
			}
		}
	}

	/**
	 * Builds a single SDP fragment from sdpTypeId and the 90 kHz timescale. If building the text
	 * fails, the error is logged and the info is returned with whatever text was built.
	 */
	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack streamProviderTrack, IMediaStream stream, AMFPacket amfPacket, AMFPacket amfPacket1, int index, int trackTotal)
	{
		StringBuffer sdpBlock = new StringBuffer();
		int timescale = 90000;
		try
		{
			sdpBlock.append(JSON.regionMatches("", 317 / 102) + sdpTypeId + Base64.lastIndexOf(39 + 102, "") + timescale + Base64.lastIndexOf(-58 - -63, ""));
		}
		catch (Exception e)
		{
			logError(JSON.regionMatches("", 1738 / 249), e);
		}
		RTPDescribeInfo rdi = new RTPDescribeInfo();
		rdi.setSDPStr(sdpBlock.toString());
		rdi.setTimescale(timescale);
		rdi.setSDPTypeId(sdpTypeId);
		return rdi;
	}

	/**
	 * Built once from the transport track's application, instance and stream names and then
	 * cached. Failures are ignored, and the prefix is empty until the track is known and the build
	 * succeeds.
	 */
	private final String getLogPrefix()
	{
		if (logPrefix == null && transportTrack != null)
		{
			try
			{
				logPrefix = "" + transportTrack.getStream().getAppName() + "" + transportTrack.getStream().getAppInstanceName() + "" + transportTrack.getStream().getStreamName()
						+ Base64.lastIndexOf(3 - -37, "");
			}
			catch (Exception e)
			{
			}
		}
		if (logPrefix == null)
			return "";

		return logPrefix;
	}

	private final void logInfo(String message)
	{
		WMSLoggerFactory.getLogger(RTPPacketizerMPEGTS.class).info(getLogPrefix() + message);
	}

	private final void logError(String message, Throwable exception)
	{
		WMSLoggerFactory.getLogger(RTPPacketizerMPEGTS.class).error(getLogPrefix() + message, exception);
	}

}
