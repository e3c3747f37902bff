/*
 * Builds a 28-byte RTCP sender report with no report blocks and sends it through the track. It
 * sends at most once per interval in milliseconds and returns 0 whenever it skips. Each instance
 * keeps its own last send time, so one sender should serve one track.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

/**
 * Sends an RTCP sender report (RFC 3550 6.4.1) for a packetized track at a fixed interval
 */
public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	/**
	 * Default interval in milliseconds, five seconds.
	 */
	public static final int DEFAULT_INTERVAL = 5000;
	public static final int RTCP_SR = 200;
	// seconds between 1900-01-01 (NTP epoch) and 1970-01-01
	private static final long NTP_EPOCH_OFFSET = 2208988800L;

	private int interval = DEFAULT_INTERVAL;
	/**
	 * -1 means nothing has been sent yet, so the first call always passes the throttle.
	 */
	private long lastSendTime = -1;

	public RTPPacketizerRTCPSender()
	{
	}

	public RTPPacketizerRTCPSender(int interval)
	{
		this.interval = interval;
	}

	public int sendRTCP(OutputStream outStream, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack track, AMFPacket packet, long timecode)
	{
		if (track == null || packetizer == null)
			return 0;

		long now = System.currentTimeMillis();
		// lastSendTime is set before the timescale check, so a track with no timescale still uses
		// up the interval.
		if (lastSendTime >= 0 && (now - lastSendTime) < interval)
			return 0;
		lastSendTime = now;

		int timescale = track.getTimescale();
		if (timescale <= 0)
			return 0;

		byte[] buf = new byte[28];
		// 0x80 means version 2, no padding and a report count of 0.
		buf[0] = (byte)0x80;
		buf[1] = (byte)RTCP_SR;
		buf[2] = 0;
		// Length is counted in 32-bit words minus one: 28 / 4 - 1 = 6.
		buf[3] = 6;
		writeInt(buf, 4, track.getSSRC());

		// NTP seconds and a 32-bit fraction. At now = 1500 ms the fraction is (500 << 32) / 1000 =
		// 2147483648, which is half a second.
		long ntpSeconds = (now / 1000L) + NTP_EPOCH_OFFSET;
		long ntpFraction = ((now % 1000L) << 32) / 1000L;
		writeInt(buf, 8, ntpSeconds);
		writeInt(buf, 12, ntpFraction);
		// Timecode in milliseconds converted to RTP units; 2000 ms at 90000 gives 180000, and only
		// the low 32 bits are written.
		writeInt(buf, 16, timecode * timescale / 1000L);
		writeInt(buf, 20, packetizer.getPacketCount());
		writeInt(buf, 24, packetizer.getRTCPOctetCount());

		// Returns whatever the track's send call returns.
		return track.sendRCTPMessage(outStream, buf, 0, buf.length);
	}

	private static void writeInt(byte[] buffer, int offset, long value)
	{
		buffer[offset] = (byte)((value >> 24) & 0xff);
		buffer[offset + 1] = (byte)((value >> 16) & 0xff);
		buffer[offset + 2] = (byte)((value >> 8) & 0xff);
		buffer[offset + 3] = (byte)(value & 0xff);
	}
}
