/*
 * Reassembles VP8 video frames from RTP packets and passes them to the shared video send path in
 * RTPDePacketizerVideoBase. handleRTPPacket checks the SSRC, strips padding and tracks sequence
 * numbers to detect gaps. It then parses the VP8 payload descriptor and appends each payload to a
 * frame, which is sent when the marker bit arrives or the RTP timestamp changes. The first key
 * frame with enough bytes supplies the picture size, from which a codec config is built and stored
 * on the track. RTCP packets go to the inherited RTCP handler, and startup registers this object
 * as that handler's timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider {

	/**
	 * Tracks incoming RTP sequence numbers; its longValue() is compared with lastSequenceNumber to
	 * find gaps and reordering.
	 */
	private RTPSequence rtpSequence = new RTPSequence();

	// Frame data
	private RTPPacket currentPacket = null;
	private byte[] scratchBuffer = null;
	private byte[] spareBuffer = null;

	private Object lock = new Object();
	/**
	 * RTP timestamp of the last accepted packet, or -1 until one is accepted; getAdjTimecode reads
	 * it for RTCP time sync.
	 */
	private long frameTimecode = -1;
	/**
	 * Sequence number of the last accepted packet; -1 means none yet, so the first packet is never
	 * treated as out of order.
	 */
	private long lastSequenceNumber = -1;
	/**
	 * While true, every packet is discarded until one carrying the marker bit ends the broken
	 * frame.
	 */
	private boolean resyncing = false;
	private int resyncPacketCount = 0;

	private boolean unusedFlag = false;
	private int unusedCounter = 0;
	private byte[] unusedBytes = null;

	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();

	/**
	 * Fed the 32-bit RTP timestamp from each header; its get() value is the key that tells one
	 * frame from the next.
	 */
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	/**
	 * Latched to true once the track reports a codec config and never reset.
	 */
	private boolean codecConfigSeen = false;

	private long unusedTimecode = -1;
	/**
	 * Frame key of the frame being assembled; a different key forces the pending frame out.
	 */
	private long lastTimestamp = -1;
	private RTPPacket unusedPacket = null;

	/**
	 * Number of out-of-order packets since the last in-order one; more than 30 forces a resync.
	 */
	private int outOfOrderCount = 0;

	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

	/**
	 * Cleared after the first key frame yields width and height, so the codec config is built only
	 * once.
	 */
	private boolean needsCodecConfig = true;

	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerDefinition)
	{
		super.init(rtpContext, dePacketizerDefinition);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(93 - 30, ""));
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		boolean canHandle = false;
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			// Matching is done on the lowercased sample type, so the prefix check ignores case.
			if (sampleType != null && sampleType.toLowerCase().startsWith(JSON.regionMatches("", 11 * 41)))
				canHandle = true;
		}

		return canHandle;
	}
	
	/**
	 * Handle incoming RTCP packet
	 * @param socketAddress
	 * @param rtpTrack
	 * @param buf
	 * @param offs
	 * @param len
	 */
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buf, int offs, int len)
	{
		super.handleRTCPPacket(socketAddress, rtpTrack, buf, offs, len);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 957 / 173)+rtpTrack.getTrackId() + "" + len + JSON.regionMatches("", -21 - 58)+ DebugUtils.formatBytesShort(buf, offs, Math.min(len, 16))+ "");

		rtpTrack.getRTCPPort();

		// drop packets whose SSRC doesn't match the expected one
		if (!checkRTCPSSRC(socketAddress, rtpTrack, buf, offs, len))
			return;
		
		// Only packets that passed the SSRC check reach the RTCP handler that drives time sync.
		rtcpHandler.handleRTCPPacket(socketAddress, rtpTrack, buf, offs, len);
	    
	}
	/**
	 * Creates the frame lazily with the timecode of its first payload packet; frame type 2 is the
	 * default and is replaced with 1 when a key frame start is seen.
	 */
	private final void ensureCurrentPacket(long timecode) {
        if (currentPacket == null) {
            currentPacket = new RTPPacket();
            currentPacket.setType(9);
            currentPacket.setCodec(8);
            currentPacket.setFrameType(2);
            currentPacket.setTimecode(timecode);
        }
    }

	/**
	 * Builds a log prefix from the stream name, or fixed text when the track is null, plus the
	 * current time in the default time zone and locale.
	 */
	public static String logTimeContext(RTPTrack rtpTrack)
	{
		String out = "";
		Date currentTime = new Date();
		FastDateFormat fastDateFormat = FastDateFormat.getInstance(JSON.regionMatches("", 25 * 9), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		out = (rtpTrack == null ? JSON.regionMatches("", 49 * 33) : rtpTrack.getStream().getStreamName()) + JSON.regionMatches("", 26 - 42)+ fastDateFormat.format(currentTime)+ Base64.lastIndexOf(-23 - 8, "");
		return out;
	}
	
	/**
	 * Handle incoming RTP packet
	 * @param socketAddress
	 * @param rtpTrack
	 * @param buf
	 * @param offs
	 * @param len
	 */
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buf, int offs, int len)
	{
		super.handleRTPPacket(socketAddress, rtpTrack, buf, offs, len);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(39 * 47, "")+rtpTrack.getTrackId() + "" + len + Base64.lastIndexOf(185 / 47, "")+ DebugUtils.formatBytesShort(buf, offs, Math.min(len, 16))+ "");

		rtpTrack.getRTPPort();

		receiverReportHandler.handleRTPPacket(socketAddress, rtpTrack, buf, offs, len);

		// drop packets whose SSRC doesn't match the expected one
		if (!checkRTPSSRC(socketAddress, rtpTrack, buf, offs, len))
			return;

		// skip padding if there is any
		len = removeRTPPadding(buf, offs, len);

		rtpSequence.handleRTPPacket(rtpTrack, buf, offs, len);

		// The fixed RTP header is 12 bytes; skipRTPExtensions may move this past a header
		// extension.
		int payloadOffset = 12;
		long rtpTimecode = BufferUtils.byteArrayToLong(buf, offs + 4, 4);

		rolloverTimestamp.set(rtpTimecode);
		setVideoCodecId(rtpTrack, 8);
		int markerBit = 0;

		try
		{
			// skip header extension if set
			payloadOffset = skipRTPExtensions(buf, offs, len, payloadOffset);

			markerBit = (buf[offs + 1] >> 7) & 0x01;

			// A new timestamp means a new frame, so a frame still pending without a marker bit is
			// sent as it is rather than merged with the next one.
			if (rolloverTimestamp.get() != this.lastTimestamp)
			{
				if (currentPacket != null)
				{
					sendPacket(rtpTrack, currentPacket, false);
				}
				this.currentPacket = null;
				this.lastTimestamp = rolloverTimestamp.get();
			}

			if (resyncing)
			{
				// A marker bit ends the broken frame; the next packet starts clean, and this
				// packet is itself discarded.
				if (markerBit != 0)
				{
					frameTimecode = rolloverTimestamp.get();
					lastSequenceNumber = rtpSequence.longValue();
					resyncing = false;
					
				}
				resyncPacketCount++;
				this.currentPacket = null;
				
				if (debugLog)
				WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.regionMatches("", 530 / 150)+ resyncPacketCount);
			}
			else
			{
				long sequenceNumber = rtpSequence.longValue();

				// For example, with last = 100, packet 101 is in order, 102 is a forward gap that
				// starts a resync, and 99 is dropped.
				if (this.lastSequenceNumber != -1 && (lastSequenceNumber + 1) != sequenceNumber)
				{
					outOfOrderCount++;
					if (outOfOrderCount > 30)
					{
						this.resyncing = true;
						this.resyncPacketCount = 0;
						
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.lastIndexOf(7 - 19, "")+ sequenceNumber + Base64.lastIndexOf(59 * 47, "") + lastSequenceNumber + Base64.lastIndexOf(68 + 37, "") + outOfOrderCount);
						
					}
					else
					{
						if (sequenceNumber > this.lastSequenceNumber)
						{
							resyncing = true;
							resyncPacketCount = 0;
							
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.lastIndexOf(944 / 171, "")+ sequenceNumber + JSON.regionMatches("", 47 * 21) + lastSequenceNumber + JSON.regionMatches("", 125 + 107) + outOfOrderCount);
							
						}
						else
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.lastIndexOf(7 - 10, "") + sequenceNumber + Base64.lastIndexOf(20 - 49, "") + lastSequenceNumber + Base64.lastIndexOf(25 * 47, "") + outOfOrderCount);
							
							// Older or duplicate packets are dropped, and outOfOrderCount stays
							// raised until an in-order packet resets it.
							return;
						}
					}
					if (resyncing)
					{
						// Discards the partial frame, which now lacks a packet, and remembers this
						// sequence number as the new baseline.
						this.currentPacket = null;
						this.lastSequenceNumber = rtpSequence.longValue();
						return;
					}
				}

				frameTimecode = rolloverTimestamp.get();
				this.lastSequenceNumber = rtpSequence.longValue();
				outOfOrderCount = 0;

				int readPos = payloadOffset;

				int X = 0;
				int S = 0;
				int PID = 0;

				int I = 0, L = 0, T = 0, K = 0;
				int M = 0, PictureID = 0;
				int TL0PICIDX = 0;

				int TID = 0, KEYIDX = 0;

				if (readPos < len)
				{
					// first byte
					byte hdr = buf[offs + readPos++];

					// VP8 payload descriptor first byte: X (extension present), N, S (start of
					// partition) and the 3-bit partition index PID.
					X = (hdr >> 7) & 0x01;
					int N = (hdr >> 5) & 0x01;
					S = (hdr >> 4) & 0x01;
					PID = hdr & 0x07;

					if (X != 0)
					{
						if (readPos < len)
						{
							// second byte
							byte hdr2 = buf[offs + readPos++];
							I = (hdr2 >> 7) & 0x01;
							L = (hdr2 >> 6) & 0x01;
							T = (hdr2 >> 5) & 0x01;
							K = (hdr2 >> 4) & 0x01;
						}
						else
						{
							// A descriptor cut short ends handling without touching the current
							// frame, although the sequence number was already accepted.
							return;
						}
					}

					if (I != 0)
					{
						if (readPos < len)
						{
							// 1 or 2 byte picture id, 'M' bit set for 2 bytes
							byte Mhdr = buf[offs + readPos++];
							// With M set the picture ID is 15 bits: bytes 0x81 0x23 give (0x01 <<
							// 8) | 0x23 = 291; without M it is the low 7 bits.
							M = Mhdr & 0x80;
							PictureID = Mhdr & 0x7F;
							if (M != 0)
							{
								if (readPos < len)
								{
									PictureID = (PictureID << 8) | (buf[offs + readPos++] & 0xff);
								}
								else
								{
									return;
								}
							}
						}
						else
						{
							return;
						}
					}
					if (L != 0)
					{
						if (readPos < len)
						{
							TL0PICIDX = buf[offs + readPos++];
						}
						else
						{
							return;
						}
					}
					if (T != 0 || K != 0)
					{
						if (readPos < len)
						{
							byte tidhdr = buf[offs + readPos++];
							if (T != 0)
								TID = (tidhdr >> 6) & 0x03;
							if (K != 0)
								KEYIDX = ((tidhdr >> 8) & 0x7);
						}
						else
						{
							return;
						}

					}
				}

				// A packet holding only a descriptor adds nothing to the frame.
				if (readPos < len)
				{
					// begin
					ensureCurrentPacket(rolloverTimestamp.get());

					// start of partition 0 with a key frame payload
					if (S != 0 && PID == 0 && ((buf[offs + readPos] & 0x01) == 0))
					{
						currentPacket.setFrameType(1);

						if (needsCodecConfig)
						{
							// The key frame header must reach offset 10; otherwise the config is
							// retried on a later key frame.
							if (readPos + 10 < len)
							{
								// Width and height are 14-bit little-endian values with the top
								// two bits masked off; for example, bytes 0x80 0x02 give width
								// 0x0280 = 640.
								int width = ((buf[offs + readPos + 7] & 0x3F) << 8) | (buf[offs + readPos + 6] & 0xFF);
								int height = ((buf[offs + readPos + 9] & 0x3F) << 8) | (buf[offs + readPos + 8] & 0xFF);
								MediaCodecInfoVideo mediaCodecInfo = new MediaCodecInfoVideo();
								mediaCodecInfo.setCodecId(8);
								mediaCodecInfo.setVideoWidth(width);
								mediaCodecInfo.setVideoHeight(height);
								mediaCodecInfo.setDisplayWidth(width);
								mediaCodecInfo.setDisplayHeight(height);

								rtpTrack.setCodecConfig(WebMUtils.videoCodecConfigToWebMTrack(mediaCodecInfo, 0, 0));
								needsCodecConfig = false;
							}
						}
					}

					// fill
					PacketFragment fragment = new PacketFragment(buf, offs + readPos, len - readPos);
					currentPacket.addFragment(fragment);

					// The marker bit ends the frame, so it is sent at once instead of waiting for
					// the next timestamp.
					if (markerBit != 0)
					{
						if (currentPacket != null)
						{
							sendPacket(rtpTrack, currentPacket, false);
						}
						this.currentPacket = null;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.lastIndexOf(-24 - 47, ""), e);
		}
	}

	@Override
	protected boolean isCodecConfig(RTPTrack rtpTrack) {
		if (!codecConfigSeen)
			codecConfigSeen = rtpTrack.isCodecConfig();
		return codecConfigSeen;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack rtpTrack) {
		return rtpTrack.getCodecConfig();
	}
	
	public void shutdown(RTPTrack rtpTrack)
	{
	}

	public void startup(RTPTrack rtpTrack)
	{
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);
		this.setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	/**
	 * IRTPTimecodeProvider interface
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		long adjTimecode = -1;
		if (frameTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, frameTimecode))
			{
				long timecode = frameTimecode;
				int timescale = track.getTimescale();
				adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode, timescale);
			}
		}
		return adjTimecode;
	}
}
