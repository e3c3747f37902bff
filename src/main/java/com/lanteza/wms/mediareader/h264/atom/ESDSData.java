/*
 * Its fields are public with no setters, so whoever reads the descriptor fills them directly. Both
 * getSpecData and the IQTCodecData accessor return the same specData array, null when none was
 * stored.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * The decoder config of an MPEG-4 elementary stream descriptor (esds).
 */
public class ESDSData implements IQTCodecData
{
	public int objecType = 0;
	public int streamType = 0;
	public int bufferSize = 0;
	public int maxBitRate = 0;
	public int avgBitRate = 0;
	public byte[] specData = null;

	public ESDSData()
	{
	}

	public byte[] getSpecData()
	{
		return specData;
	}

	public byte[] getCodecSpecificBytes()
	{
		return specData;
	}

	public String toString()
	{
		return "{ESDSData: objectType:" + objecType + ", streamType:" + streamType + ", bufferSize:" + bufferSize + ", maxBitRate:" + maxBitRate + ", avgBitRate:" + avgBitRate + "}";
	}
}
