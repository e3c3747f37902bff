package com.lanteza.wms.rtp.packetizer;

/**
 * Stuffing bytes (0xFF) used to fill MPEG-TS packets
 */
public class RTPMPEGTSFill
{
	/**
	 * Shared array: copy from it, never write to it.
	 */
	public static final byte[] FILL = new byte[RTPPacketizerMPEGTS.TS_PACKETLEN];

	static
	{
		for (int i = 0; i < FILL.length; i++)
			FILL[i] = (byte)0xff;
	}
}
