/*
 * Holds the parameters of one AAC stream or frame. AACUtils fills it from an AudioSpecificConfig
 * or an ADTS header and reads it back when writing either format. Equality and the hash compare
 * only the codec layout (profile, rate, channels, sample count), not the per-frame size or header
 * details, so frames of one stream compare equal.
 */
package com.lanteza.wms.media.aac;

public class AACFrame
{
	/**
	 * The defaults describe an LC stream (profile 2) with 1024 samples per frame and a 7-byte ADTS
	 * header without CRC.
	 */
	private int profileObjectType = 2;
	private int rateIndex = 0;
	private int sampleRate = 0;
	private int channelIndex = 0;
	private int channels = 0;
	private int sampleCount = 1024;
	private int size = 0;
	private int headerSize = 7;
	private boolean errorBitsAbsent = true;
	private int mpegVersion = 0;
	/**
	 * 0x7ff is the all-ones value of the 11-bit ADTS buffer-fullness field.
	 */
	private int bufferFullness = 0x7ff;
	private int rdbCount = 0;

	public AACFrame()
	{
	}

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public void setProfileObjectType(int profileObjectType)
	{
		this.profileObjectType = profileObjectType;
	}

	public int getRateIndex()
	{
		return rateIndex;
	}

	public void setRateIndex(int rateIndex)
	{
		this.rateIndex = rateIndex;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getChannelIndex()
	{
		return channelIndex;
	}

	public void setChannelIndex(int channelIndex)
	{
		this.channelIndex = channelIndex;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	public int getSampleCount()
	{
		return sampleCount;
	}

	public void setSampleCount(int sampleCount)
	{
		this.sampleCount = sampleCount;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	public boolean isErrorBitsAbsent()
	{
		return errorBitsAbsent;
	}

	public void setErrorBitsAbsent(boolean errorBitsAbsent)
	{
		this.errorBitsAbsent = errorBitsAbsent;
	}

	public int getMpegVersion()
	{
		return mpegVersion;
	}

	public void setMpegVersion(int mpegVersion)
	{
		this.mpegVersion = mpegVersion;
	}

	public int getBufferFullness()
	{
		return bufferFullness;
	}

	public void setBufferFullness(int bufferFullness)
	{
		this.bufferFullness = bufferFullness;
	}

	public int getRdbCount()
	{
		return rdbCount;
	}

	public void setRdbCount(int rdbCount)
	{
		this.rdbCount = rdbCount;
	}

	/**
	 * size, headerSize, mpegVersion, bufferFullness and rdbCount are ignored, so frames of
	 * different lengths from the same stream are equal.
	 */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof AACFrame))
			return false;
		AACFrame other = (AACFrame)obj;
		return profileObjectType == other.profileObjectType && rateIndex == other.rateIndex && sampleRate == other.sampleRate
				&& channelIndex == other.channelIndex && channels == other.channels && sampleCount == other.sampleCount;
	}

	/**
	 * Hashes only fields that equals also compares, so equal frames always get equal hashes;
	 * sampleRate and channels are left out.
	 */
	public int hashCode()
	{
		return (profileObjectType << 24) ^ (rateIndex << 16) ^ (channelIndex << 8) ^ sampleCount;
	}

	public String toString()
	{
		return "{AACFrame: codec:AAC, profile:" + AACUtils.profileObjectTypeToString(profileObjectType) + ", rateIndex:" + rateIndex
				+ ", sampleRate:" + sampleRate + ", channels:" + channels + ", sampleCount:" + sampleCount + ", size:" + size + "}";
	}
}
