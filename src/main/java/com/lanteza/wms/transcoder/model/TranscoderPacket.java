package com.lanteza.wms.transcoder.model;

/**
 * An encoded packet handed up by the native transcoder.
 */
public class TranscoderPacket
{
	public byte[] buffer = null;
	public long len = 0;
	public long timecode = 0;
	public long timecodeOffset = 0;
	public int frameType = 0;

	/**
	 * Every field stays empty or zero until it is filled in.
	 */
	public TranscoderPacket()
	{
	}
}
