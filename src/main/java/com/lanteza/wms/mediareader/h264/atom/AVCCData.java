/*
 * Holder for an AVC decoder configuration: its raw bytes, which IQTCodecData hands out, plus
 * profile, level and profile-compatibility values. Every field is 0 or null until its setter runs,
 * and toString reports the byte length as 0 when no bytes are set.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class AVCCData implements IQTCodecData
{
	private byte[] codecSpecificBytes = null;
	private int profile = 0;
	private int level = 0;
	private int avcProfileCompat = 0;

	public AVCCData()
	{
	}

	public byte[] getCodecSpecificBytes()
	{
		return codecSpecificBytes;
	}

	public void setCodecSpecificBytes(byte[] codecSpecificBytes)
	{
		this.codecSpecificBytes = codecSpecificBytes;
	}

	public int getProfile()
	{
		return profile;
	}

	public void setProfile(int profile)
	{
		this.profile = profile;
	}

	public int getLevel()
	{
		return level;
	}

	public void setLevel(int level)
	{
		this.level = level;
	}

	public int getAvcProfileCompat()
	{
		return avcProfileCompat;
	}

	public void setAvcProfileCompat(int avcProfileCompat)
	{
		this.avcProfileCompat = avcProfileCompat;
	}

	public String toString()
	{
		return "{AVCCData: profile:" + profile + ", level:" + level + ", size:" + (codecSpecificBytes == null ? 0 : codecSpecificBytes.length) + "}";
	}
}
