package com.lanteza.wms.rtp.depacketizer;

import java.util.List;

/**
 * Parameter sets (VPS, SPS, PPSs) of an H.264/H.265 stream
 */
public class RTPPacketCodecConfigInfo
{
	/**
	 * Fields are public and start null; a VPS exists only in H.265.
	 */
	public byte[] vps = null;
	public byte[] sps = null;
	public List<byte[]> ppss = null;

	public RTPPacketCodecConfigInfo()
	{
	}
}
