package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * Tracks the 16 bit RTP sequence number of incoming packets and extends it to a long across wrap arounds
 */
public class RTPSequence
{
	private long sequence = -1;
	private int lastSeq16 = -1;
	private long cycles = 0;

	public RTPSequence()
	{
	}

	public void handleRTPPacket(RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		// A short buffer leaves sequence unchanged; it stays -1 before any packet.
		if (buffer == null || length < 4)
			return;

		int seq16 = ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
		if (lastSeq16 >= 0)
		{
			// A drop below -32768 is a forward wrap. For example, 65535 then 2 gives cycles 65536
			// and sequence 65538.
			int delta = seq16 - lastSeq16;
			if (delta < -0x8000)
				cycles += 0x10000;
			else if (delta > 0x8000 && cycles > 0)
			{
				// late packet from before the last wrap around
				sequence = (cycles - 0x10000) + seq16;
				return;
			}
		}
		lastSeq16 = seq16;
		sequence = cycles + seq16;
	}

	public void reset()
	{
		sequence = -1;
		lastSeq16 = -1;
		cycles = 0;
	}

	public long longValue()
	{
		return sequence;
	}

	public String toString()
	{
		return String.valueOf(sequence);
	}
}
