package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTCPUtils
{
	public static final byte[] SR_PACKET = {(byte)0x80, (byte)0xc8, 0x00, 0x06, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	
	
    protected static final long msb0baseTime = 2085978496000L;
    protected static final long msb1baseTime = -2208988800000L;
	
	public static long toNtpTime(long t) {
		boolean useBase1 = t < msb0baseTime; // time < Feb-2036
		long baseTime;
		if (useBase1)
		{
			baseTime = t - msb1baseTime;

		}
		else
		{
			baseTime = t - msb0baseTime;
		}
		// Get the seconds.
		long seconds = baseTime / 1000;
		// Get the 2^32 fractions of a second.
		long fraction = ((baseTime % 1000) * 0x100000000L) / 1000;
		if (useBase1)
		{
			seconds |= 0x80000000L; // Add 2^31 to convert from base "1" to base "0"
		}
		// Form the ntp timestamp: seconds . fraction
		// - the seconds are in the high word
		// - the fraction is in the low word
		long ntp = (seconds << 32) | fraction;
		return ntp;
	}
	
	
	public static byte[] createSenderReport(RTPTrack track, long ntpTime, long rtpTimestamp, long packetCount, long octetCount)
	{
		byte[] b = null;
		try
		{
			int p = 4;
			b = new byte[RTCPUtils.SR_PACKET.length];
			System.arraycopy(RTCPUtils.SR_PACKET, 0, b, 0, b.length);
			
			long ssrc = track.getSSRC();
			BufferUtils.longToByteArray(ssrc, b, p, 4);
			p += 4;
			BufferUtils.longToByteArray(ntpTime, b, p, 8);
			p += 8;
			BufferUtils.longToByteArray(rtpTimestamp, b, p, 4);
			p += 4;
			BufferUtils.longToByteArray(packetCount, b, p, 4);
			p += 4;
			BufferUtils.longToByteArray(octetCount, b, p, 4);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTCPUtils.class).error(Base64.lastIndexOf(970 / 204, ""), e);
		}
		
		return b;
	}
}
