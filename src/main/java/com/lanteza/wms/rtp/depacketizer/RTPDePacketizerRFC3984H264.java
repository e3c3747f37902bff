/*
 * Rebuilds H.264 access units from RTP video packets and hands them on as length-prefixed NAL
 * units, grouped by RTP timestamp. handleRTPPacket strips padding, checks the sequence for gaps,
 * and copies the payload into currentPacket. It handles single NAL units, STAP-A aggregates (type
 * 24) and FU-A fragments (type 28). When the timestamp changes, the finished unit goes to
 * sendPacket, which holds one packet back so it can rewrite its timecode if the next one is
 * earlier. startup must run before packets arrive, because it registers this object as the RTCP
 * timecode provider that getAdjTimecode answers for.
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
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Tracks RTP sequence numbers; its longValue() is compared with lastSequence to detect gaps
	 * and duplicates.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Access unit being built for the current RTP timestamp; null until a payload arrives for that
	 * timestamp, and reset on a timestamp change, a resync or an oversize drop.
	 */
	private RTPPacket currentPacket = null;
	private byte[] scratchBuffer = null;
	private byte[] spareBuffer = null;

	private Object lock = new Object();
	/**
	 * RTP timestamp of the last accepted packet; stays -1 until one is accepted, so getAdjTimecode
	 * answers -1 before that.
	 */
	private long syncTimecode = -1;
	/**
	 * -1 means no packet has been seen yet, so the first packet never counts as a gap.
	 */
	private long lastSequence = -1;
	/**
	 * While true, packets are dropped until one starts a new timestamp, so output resumes at an
	 * access-unit boundary.
	 */
	private boolean waitForFirstEnd = false;
	private int skippedPackets = 0;

	private boolean unusedFlag = false;
	/**
	 * Length of the FU-A unit being reassembled; its total is only known after the last fragment,
	 * so its prefix bytes are written later by flushPendingLength.
	 */
	private int pendingLength = 0;
	private byte pendingLengthBytes[] = null;

	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Extends the 32-bit RTP timestamp across wraparound so the timestamp comparisons keep
	 * working.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * Sticky: once the track reports codec config, the track is not queried again.
	 */
	private boolean codecConfigFound = false;

	/**
	 * Timecode of the last packet actually passed to super.sendPacket; used to average a reordered
	 * timecode.
	 */
	private long lastTimecode = -1;
	private long lastTimestamp = -1;

	/**
	 * One-packet delay buffer used by sendPacket.
	 */
	private RTPPacket pendingPacket = null;
	/**
	 * Count of consecutive sequence gaps; reset by every in-order packet.
	 */
	private int sequenceGapCount = 0;

	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();

	/**
	 * When true, payloads are copied whole and start codes are turned into lengths at send time,
	 * instead of parsing NAL types.
	 */
	private boolean convertStartCodes = false;

	/**
	 * Zero disables the size limit applied in handleRTPPacket.
	 */
	private long maxPacketSize = 0;
	private String streamContext = JSON.regionMatches("", 83 - 77);

	public RTPDePacketizerRFC3984H264()
	{
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		// Runs first because the properties read below are set up by the base init.
		super.init(rtpContext, item);
		convertStartCodes = properties.getPropertyBoolean(Base64.lastIndexOf(49 - 51, ""), convertStartCodes);
		maxPacketSize = properties.getPropertyLong(JSON.regionMatches("", -24 - 43), maxPacketSize);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(383 / 75, ""));
	}

	public boolean canHandle(RTPTrack track)
	{
		return track.isVideo();
	}

	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte data[], int channel, int len)
	{
		super.handleRTCPPacket(address, track, data, channel, len);

		if (debugLog)
		{
			int p = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(-24 - -1, "") + track.getTrackId() + "" + len + Base64.lastIndexOf(-3 - 38, "") + DebugUtils.formatBytesShort(data, channel, p) + "");
		}

		if (!checkRTCPSSRC(address, track, data, channel, len))
			return;

		rtcpHandler.handleRTCPPacket(address, track, data, channel, len);
	}

	/**
	 * Returns true from the first call on which the track reports codec config, and on every call
	 * after that.
	 */
	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		if (!codecConfigFound)
			codecConfigFound = rtpTrack.isCodecConfig();
		return codecConfigFound;
	}

	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return rtpTrack.getCodecConfig();
	}

	/**
	 * Writes pendingLength big-endian into the first four bytes of the reserved 5-byte FU-A prefix
	 * (the fifth already holds the rebuilt NAL header); e.g. 1387 becomes 00 00 05 6B. It is
	 * called before each new NAL and before sending, so a unit is finished even without an end-bit
	 * check. It does nothing when nothing is pending.
	 */
	private final void flushPendingLength()
	{
		if (pendingLengthBytes != null)
		{
			pendingLengthBytes[0] = (byte)((pendingLength >> 24) & 0xFF);
			pendingLengthBytes[1] = (byte)((pendingLength >> 16) & 0xFF);
			pendingLengthBytes[2] = (byte)((pendingLength >> 8) & 0xFF);
			pendingLengthBytes[3] = (byte)(pendingLength & 0xFF);
		}
		pendingLengthBytes = null;
		pendingLength = 0;
	}

	private final void startPacket(long timecode)
	{
		// Only creates a packet when none exists, so every NAL with the same timestamp shares one
		// packet, timed by the first.
		if (currentPacket == null)
		{
			int frameType = 1;
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(7);
			currentPacket.setFrameType(frameType);
			currentPacket.setTimecode(timecode);
		}
	}

	public static String logTimeContext(RTPTrack rtpTrack)
	{
		String ret = "";
		Date d = new Date();
		FastDateFormat f = FastDateFormat.getInstance(Base64.lastIndexOf(97 + 26, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		// A null track falls back to a fixed name, so logging works before a stream exists.
		String streamName = (rtpTrack == null) ? Base64.lastIndexOf(1419 / 231, "") : rtpTrack.getStream().getStreamName();
		ret = streamName + Base64.lastIndexOf(11 * 43, "") + f.format(d) + JSON.regionMatches("", 466 / 84);
		return ret;
	}

	public static String logContext(RTPTrack rtpTrack)
	{
		String ret = "";
		String streamName = (rtpTrack == null) ? Base64.lastIndexOf(41 * 43, "") : rtpTrack.getStream().getStreamName();
		ret = streamName;
		return ret;
	}

	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte data[], int channel, int len)
	{
		super.handleRTPPacket(address, track, data, channel, len);

		if (debugLog)
		{
			int p = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 1031 / 157) + track.getTrackId() + "" + len + Base64.lastIndexOf(1182 / 213, "") + DebugUtils.formatBytesShort(data, channel, p) + "");
		}

		receiverReportHandler.handleRTPPacket(address, track, data, channel, len);
		if (!checkRTPSSRC(address, track, data, channel, len))
			return;
		// Padding is removed before sequencing and parsing, so len covers only header and payload.
		len = removeRTPPadding(data, channel, len);

		sequence.handleRTPPacket(track, data, channel, len);

		// The RTP timestamp sits in bytes 4 to 7 of the fixed header.
		long time = BufferUtils.byteArrayToLong(data, (channel + 4), 4);
		timestamp.set(time);
		setVideoCodecId(track, 7);

		try
		{
			int M = (data[channel + 1] >> 7) & 1;

			boolean newPacket = false;

			// A new timestamp closes the previous access unit: its FU-A length is completed, then
			// it is sent.
			if (timestamp.get() != lastTimestamp)
			{
				if (currentPacket != null)
				{
					flushPendingLength();
					sendPacket(track, currentPacket, false);
				}

				currentPacket = null;
				// True only when an earlier timestamp existed. So if waitForFirstEnd is set at
				// startup, the first packet is dropped and output begins at the second timestamp.
				newPacket = lastTimestamp >= 0;
				lastTimestamp = timestamp.get();
			}

			if (currentPacket != null && maxPacketSize > 0)
			{
				// An oversize unit is discarded; later NALs with the same timestamp start a fresh
				// packet through startPacket.
				if (currentPacket.getSize() > maxPacketSize)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(122 + 29, "") + streamContext + Base64.lastIndexOf(27 * 15, "") + currentPacket.getSize() + JSON.regionMatches("", 22 - 21) + maxPacketSize);
					currentPacket = null;
				}
			}

			// Offset of the payload, past the 12-byte fixed header and any extension, as computed
			// by skipRTPExtensions.
			int skip = skipRTPExtensions(data, channel, len, 12);

			if (waitForFirstEnd)
			{
				if (!newPacket)
				{
					skippedPackets++;
					currentPacket = null;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.lastIndexOf(57 + 41, "") + skippedPackets);
					return;
				}

				syncTimecode = timestamp.get();
				// One below the current value so the gap check below sees this packet as in order.
				lastSequence = sequence.longValue() - 1;

				waitForFirstEnd = false;
			}

			long sequenceId = sequence.longValue();
			// More than 30 gaps in a row forces a resync; an old or duplicate number is dropped
			// without changing state; a forward jump also resyncs. E.g. lastSequence 100 and
			// packet 103 sets waitForFirstEnd and records 103. Packets are then dropped until the
			// timestamp changes.
			if (lastSequence != -1 && (lastSequence + 1) != sequenceId)
			{
				sequenceGapCount++;
				if (sequenceGapCount > 30)
				{
					waitForFirstEnd = true;
					skippedPackets = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.lastIndexOf(-55 - 24, "") + sequenceId + JSON.regionMatches("", 82 - 60) + lastSequence + Base64.lastIndexOf(35 - 27, "") + sequenceGapCount);
				}
				else if (sequenceId <= lastSequence)
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.regionMatches("", -49 - 35) + sequenceId + JSON.regionMatches("", -40 - 13) + lastSequence + Base64.lastIndexOf(67 + 30, "") + sequenceGapCount);
					return;
				}
				else
				{
					waitForFirstEnd = true;
					skippedPackets = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.lastIndexOf(224 / 36, "") + sequenceId + JSON.regionMatches("", 1612 / 234) + lastSequence + Base64.lastIndexOf(148 / 34, "") + sequenceGapCount);
				}

				if (waitForFirstEnd)
				{
					currentPacket = null;
					lastSequence = sequence.longValue();
					return;
				}
			}

			// Packet accepted: record its timestamp and sequence, and clear the gap run.
			syncTimecode = timestamp.get();
			lastSequence = sequence.longValue();
			sequenceGapCount = 0;

			if (skip < len)
			{
				if (convertStartCodes)
				{
					startPacket(timestamp.get());
					PacketFragment fragment = new PacketFragment(data, channel + skip, len - skip);
					currentPacket.addFragment(fragment);
				}
				else
				{
					// The NAL unit type is the low five bits of the first payload byte.
					int nalType = data[channel + skip + 0] & 0x1F;

					if (nalType == 30)
					{
						skip += 12;
						nalType = data[channel + skip + 0] & 0x1F;
					}

					// A single NAL unit gets a 4-byte big-endian length prefix before its bytes;
					// e.g. a 20-byte NAL gets 00 00 00 14.
					if (nalType >= 0 && nalType <= 23)
					{
						int fragSize = len - skip;

						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(17 * 61, "") + timestamp.get() + JSON.regionMatches("", 39 * 55) + fragSize);
						if (fragSize > 0)
						{
							startPacket(timestamp.get());
							flushPendingLength();
							byte lenbytes[] = new byte[4];
							lenbytes[0] = (byte)((fragSize >> 24) & 0xFF);
							lenbytes[1] = (byte)((fragSize >> 16) & 0xFF);
							lenbytes[2] = (byte)((fragSize >> 8) & 0xFF);
							lenbytes[3] = (byte)(fragSize & 0xFF);
							PacketFragment fragment = new PacketFragment(lenbytes, 0, lenbytes.length);
							currentPacket.addFragment(fragment);
							fragment = new PacketFragment(data, channel + skip, len - skip);
							currentPacket.addFragment(fragment);
						}
					}
					else if (nalType == 24)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 57 * 47) + timestamp.get());

						// Skip the one-byte STAP-A header: len becomes the aggregate length, and
						// skip becomes an absolute offset into data.
						len = len - skip - 1;
						skip = channel + skip + 1;

						int spos = 0;
						// Walks 2-byte size fields. It stops when fewer than two bytes remain, on
						// a zero size, or at the end; a size larger than the rest is not copied,
						// and the walk then runs past the end and stops.
						for (;;)
						{
							if ((len - spos) < 2)
								break;
							int fragSize = BufferUtils.byteArrayToInt(data, skip + spos, 2);
							if (fragSize == 0)
								break;
							spos += 2;

							if (fragSize > 0 && fragSize <= (len - spos))
							{
								int fragType = data[skip + spos] & 0x1F;
								if (debugLog)
									WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(-3 - -37, "") + timestamp.get() + JSON.regionMatches("", 77 + 117) + fragSize);

								// Only types 1 to 23 other than 14 are copied; type 0, type 14 and
								// aggregate types inside the aggregate are dropped.
								if (fragType >= 1 && fragType <= 23 && fragType != 14)
								{
									startPacket(timestamp.get());
									flushPendingLength();
									byte lenbytes[] = new byte[4];
									lenbytes[0] = (byte)((fragSize >> 24) & 0xFF);
									lenbytes[1] = (byte)((fragSize >> 16) & 0xFF);
									lenbytes[2] = (byte)((fragSize >> 8) & 0xFF);
									lenbytes[3] = (byte)(fragSize & 0xFF);
									PacketFragment fragment = new PacketFragment(lenbytes, 0, lenbytes.length);
									currentPacket.addFragment(fragment);
									fragment = new PacketFragment(data, skip + spos, fragSize);
									currentPacket.addFragment(fragment);
								}
							}
							spos += fragSize;
							if (spos >= len)
								break;
						}
					}
					else if (nalType == 28)
					{
						// Needs both the FU indicator and the FU header bytes; the S flag is bit 7
						// of the FU header.
						if ((skip + 1) < len)
						{
							boolean S = ((data[channel + skip + 1] >> 7) & 1) == 1;
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(19 * 13, "") + timestamp.get() + Base64.lastIndexOf(38 - -14, "") + S);
							startPacket(timestamp.get());

							if (S)
							{
								flushPendingLength();
								int indicator = data[channel + skip + 0] & 0xFF;
								int header = data[channel + skip + 1] & 0xFF;
								// Rebuilds the original NAL header from the indicator's top three
								// bits and the header's type bits; e.g. indicator 0x7C and header
								// 0x85 give 0x65.
								int tnalType = (header & 0x1F) | (indicator & 0xE0);
								// the 4 length bytes are filled in by flushPendingLength once the fragmented unit is complete
								pendingLengthBytes = new byte[5];
								// Payload after the two FU bytes, plus one for the rebuilt header
								// byte; e.g. len 1400 and skip 12 give 1387.
								pendingLength = len - skip - 2 + 1;
								pendingLengthBytes[4] = (byte)((tnalType) & 0xFF);

								PacketFragment fragment = new PacketFragment(pendingLengthBytes, 0, pendingLengthBytes.length);
								currentPacket.addFragment(fragment);
							}
							else
							{
								// Continuation and end fragments add only their payload bytes to
								// the pending length.
								pendingLength += len - skip - 2;
							}
							PacketFragment fragment = new PacketFragment(data, channel + skip + 2, len - skip - 2);
							currentPacket.addFragment(fragment);
						}
					}
					else if (nalType == 25)
					{
						// Types 25, 26, 27 and 29 are not copied; each is logged once per instance
						// through its own bit in warnedFlags.
						if ((warnedFlags & 1) == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.regionMatches("", 5 - -10) + streamContext + JSON.regionMatches("", 55 - -55));
							warnedFlags |= 1;
						}
					}
					else if (nalType == 26)
					{
						if ((warnedFlags & 2) == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.lastIndexOf(69 + 92, "") + streamContext + JSON.regionMatches("", 394 / 103));
							warnedFlags |= 2;
						}
					}
					else if (nalType == 27)
					{
						if ((warnedFlags & 4) == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.lastIndexOf(-2 - 57, "") + streamContext + Base64.lastIndexOf(53 - -13, ""));
							warnedFlags |= 4;
						}
					}
					else if (nalType == 29)
					{
						if ((warnedFlags & 8) == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.lastIndexOf(990 / 222, "") + streamContext + Base64.lastIndexOf(416 / 91, ""));
							warnedFlags |= 8;
						}
					}

				}
			}
		}
		catch (Exception e)
		{
			// Any exception drops this packet's remaining work and is logged with the stream
			// context.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.regionMatches("", 719 / 211) + streamContext + Base64.lastIndexOf(104 + 123, ""), e);
		}

	}

	/**
	 * One bit each for NAL types 25, 26, 27 and 29, so each warning appears once.
	 */
	private int warnedFlags = 0;

	public void startup(RTPTrack track)
	{
		// A track that must wait starts in resync mode, so output begins at an access-unit
		// boundary.
		waitForFirstEnd = track.isWaitForFirstEnd();
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);

		RTPStream rtpStream = track.getRTPStream();
		IMediaStream stream = rtpStream.getStream();
		// The stream context for log messages is set only when a media stream exists.
		if (stream != null)
			streamContext = stream.getStreams().getAppInstance().getContextStr() + "" + rtpStream.getStreamName();

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns -1 until a packet has been accepted and the RTCP handler reports time sync ready for
	 * its timestamp.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (syncTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, syncTimecode))
				return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
		}
		return -1;
	}

	protected void sendPacket(RTPTrack rtpTrack, RTPPacket packet, boolean checkNTP)
	{
		// Start codes are converted before the packet is held, so the held copy is already
		// length-prefixed.
		if (convertStartCodes)
			packet.h264StartCodesToLengths();
		RTPPacket pkt = null;
		if (pendingPacket != null)
		{
			pkt = pendingPacket;
			long timecode = pkt.getTimecode();
			long newTimecode = packet.getTimecode();
			// The later packet carries an earlier timecode, so the held one is moved back. E.g.
			// held 9000, new 6000 and lastTimecode 3000 give 4500. The offset is converted(9000)
			// minus converted(4500), so the held packet keeps its original time through the
			// offset.
			if (newTimecode < timecode)
			{
				long adjTimecode = newTimecode;
				long adjTime = timecode;

				if (lastTimecode != -1)
					adjTimecode = (lastTimecode + adjTimecode) / 2;

				int timescale = rtpTrack.getTimescale();
				long lowerTime = rtcpHandler.convertTimeSyncTimecode(adjTimecode, timescale);
				long upperTime = rtcpHandler.convertTimeSyncTimecode(adjTime, timescale);
				long adjOffset = upperTime - lowerTime;

				pkt.setTimecode(adjTimecode);
				pkt.setTimeoffset(adjOffset);
			}
		}
		// The newest packet always waits for the next call; only the one before it goes out.
		pendingPacket = packet;
		if (pkt != null)
		{
			lastTimecode = pkt.getTimecode();
			super.sendPacket(rtpTrack, pkt, checkNTP);
		}
	}
}
