/*
 * Tracks one RTP source at a time from the fixed 12-byte headers that handleRTPPacket receives. A
 * packet with a new SSRC resets every counter. fillInRTCP turns the counters into a 24-byte
 * receiver report block and advances the interval counters. Every method locks the instance, so
 * packets and report building may run on different threads.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

/**
 * Collects receive statistics of an RTP source (RFC 3550 A.1, A.3, A.8) and writes them as a
 * receiver report block into an RTCP packet
 */
public class RTPReceiverReportHandler
{
	/**
	 * Size of the 16-bit sequence space; cycles grows by this value at each wrap.
	 */
	private static final int RTP_SEQ_MOD = 0x10000;

	private boolean hasPackets = false;
	private long ssrc = 0;
	private int maxSeq = 0;
	private long cycles = 0;
	private long baseSeq = 0;
	private long received = 0;
	private long expectedPrior = 0;
	private long receivedPrior = 0;
	private long lastTransit = 0;
	private boolean hasTransit = false;
	private double jitter = 0;

	public RTPReceiverReportHandler()
	{
	}

	public synchronized void handleRTPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		// Too short to hold the fixed header that the reads below index into.
		if (buffer == null || length < 12)
			return;

		// Sequence sits in bytes 2 to 3, timestamp in bytes 4 to 7 and SSRC in bytes 8 to 11, all
		// big-endian; the long casts keep the 32-bit values unsigned.
		int seq = ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
		long timestamp = ((long)(buffer[offset + 4] & 0xff) << 24) | ((buffer[offset + 5] & 0xff) << 16) | ((buffer[offset + 6] & 0xff) << 8) | (buffer[offset + 7] & 0xff);
		long packetSsrc = ((long)(buffer[offset + 8] & 0xff) << 24) | ((buffer[offset + 9] & 0xff) << 16) | ((buffer[offset + 10] & 0xff) << 8) | (buffer[offset + 11] & 0xff);

		// The first packet, or a change of source, restarts all statistics from this packet's
		// sequence.
		if (!hasPackets || packetSsrc != ssrc)
		{
			hasPackets = true;
			ssrc = packetSsrc;
			baseSeq = seq;
			maxSeq = seq;
			cycles = 0;
			received = 0;
			expectedPrior = 0;
			receivedPrior = 0;
			hasTransit = false;
			jitter = 0;
		}
		else
		{
			// Forward distance modulo 65536. With maxSeq 65535 and seq 2, delta is 3, so the
			// sequence has wrapped and cycles grows by 65536. A delta of 0x8000 or more counts as
			// an old or reordered packet and leaves maxSeq alone.
			int delta = (seq - maxSeq + RTP_SEQ_MOD) % RTP_SEQ_MOD;
			if (delta < 0x8000)
			{
				if (seq < maxSeq)
					cycles += RTP_SEQ_MOD;
				maxSeq = seq;
			}
		}
		// Counts every packet, including duplicates and late ones.
		received++;

		int timescale = (rtpTrack == null) ? 0 : rtpTrack.getTimescale();
		if (timescale > 0)
		{
			// Converts wall-clock milliseconds to RTP clock units; at timescale 90000 that is 90
			// units per millisecond. A missing track or zero timescale skips jitter entirely.
			long arrival = (long)(System.currentTimeMillis() * (timescale / 1000.0));
			long transit = arrival - timestamp;
			if (hasTransit)
			{
				long d = Math.abs(transit - lastTransit);
				// Moving average of the transit difference with gain 1/16, which needs two timed
				// packets before it moves.
				jitter += (d - jitter) / 16.0;
			}
			lastTransit = transit;
			hasTransit = true;
		}
	}

	/**
	 * Returns false, writing nothing, until a packet has arrived. Otherwise the caller must
	 * provide 24 bytes from offset.
	 */
	public synchronized boolean fillInRTCP(byte[] buffer, int offset, long rtpTimestamp)
	{
		if (!hasPackets)
			return false;

		// For example, cycles 65536 and maxSeq 5 give 65541. With baseSeq 65530, expected is 65541
		// - 65530 + 1 = 12.
		long extendedMax = cycles + maxSeq;
		long expected = extendedMax - baseSeq + 1;
		long lost = expected - received;
		// Cumulative loss is clamped to the signed 24-bit field; duplicates can push it negative.
		if (lost > 0x7fffff)
			lost = 0x7fffff;
		else if (lost < -0x800000)
			lost = -0x800000;

		// The interval since the previous call; updating the prior counters here means each call
		// uses up its interval.
		long expectedInterval = expected - expectedPrior;
		long receivedInterval = received - receivedPrior;
		expectedPrior = expected;
		receivedPrior = received;
		long lostInterval = expectedInterval - receivedInterval;
		int fraction = 0;
		// Lost fraction in 1/256 units; 3 lost out of 100 expected gives 768 / 100 = 7. A gain
		// from duplicates reports 0.
		if (expectedInterval > 0 && lostInterval > 0)
			fraction = (int)((lostInterval << 8) / expectedInterval);

		// Block layout: SSRC at 0, fraction at 4, cumulative loss at 5 to 7, extended highest
		// sequence at 8, jitter at 12, then the two zero words.
		writeInt(buffer, offset, ssrc);
		buffer[offset + 4] = (byte)(fraction & 0xff);
		// Writes the low 24 bits, so a negative loss goes out in two's complement.
		buffer[offset + 5] = (byte)((lost >> 16) & 0xff);
		buffer[offset + 6] = (byte)((lost >> 8) & 0xff);
		buffer[offset + 7] = (byte)(lost & 0xff);
		writeInt(buffer, offset + 8, extendedMax);
		writeInt(buffer, offset + 12, (long)jitter);
		// no sender report timing kept here: LSR and DLSR are zero
		writeInt(buffer, offset + 16, 0);
		writeInt(buffer, offset + 20, 0);
		return true;
	}

	/**
	 * Writes the low 32 bits of value big-endian at offset.
	 */
	private static void writeInt(byte[] buffer, int offset, long value)
	{
		buffer[offset] = (byte)((value >> 24) & 0xff);
		buffer[offset + 1] = (byte)((value >> 16) & 0xff);
		buffer[offset + 2] = (byte)((value >> 8) & 0xff);
		buffer[offset + 3] = (byte)(value & 0xff);
	}

	public synchronized long getSSRC()
	{
		return ssrc;
	}

	public synchronized long getReceived()
	{
		return received;
	}
}
