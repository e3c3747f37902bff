/*
 * Extends the sample description with sound fields: vendor, channel count, sample size,
 * compression id, packet size and sample rate, laid out in 16 bytes after the 4 base bytes.
 * getBytes and getSize build a 20-byte body unless the entry is pre-formatted, in which case the
 * base class's raw bytes are returned unchanged. parse continues from the offset the base parse
 * returns and gives 0 when the data ends before the sound fields. equals requires both the sound
 * fields and the base comparison to match.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;

public class QTWriterTrackCodecConfigAudio extends QTWriterTrackCodecConfig
{
	/**
	 * The audio header is vendor 4 + channels 2 + sample size 2 + compression id 2 + packet size 2
	 * + rate 4 = 16 bytes.
	 */
	private static int AUDIO_HEADER_SIZE = 16;

	private int vendorName = 0;
	/**
	 * The defaults describe 2 channels of 16-bit samples.
	 */
	private int audioChannelCount = 2;
	private int audioSampleSize = 16;
	private int compressionId = 0;
	private int packetSize = 0;
	private int audioSampleRate = 0;

	public QTWriterTrackCodecConfigAudio()
	{
	}

	public int getAudioChannelCount()
	{
		return audioChannelCount;
	}

	public void setAudioChannelCount(int audioChannelCount)
	{
		this.audioChannelCount = audioChannelCount;
	}

	public int getAudioSampleRate()
	{
		return audioSampleRate;
	}

	public void setAudioSampleRate(int audioSampleRate)
	{
		this.audioSampleRate = audioSampleRate;
	}

	public int getAudioSampleSize()
	{
		return audioSampleSize;
	}

	public void setAudioSampleSize(int audioSampleSize)
	{
		this.audioSampleSize = audioSampleSize;
	}

	public byte[] getBytes()
	{
		if (super.isPreFormatted())
			return super.getBytes();
		// In generated mode the body is 4 base bytes plus 16 sound bytes.
		byte[] b = new byte[getSize()];
		int offset = 0;
		System.arraycopy(super.getBytes(), 0, b, offset, super.getSize());
		offset += super.getSize();
		BufferUtils.intToByteArray(vendorName, b, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(audioChannelCount, b, offset, 2);
		offset += 2;
		BufferUtils.intToByteArray(audioSampleSize, b, offset, 2);
		offset += 2;
		BufferUtils.intToByteArray(compressionId, b, offset, 2);
		offset += 2;
		BufferUtils.intToByteArray(packetSize, b, offset, 2);
		offset += 2;
		// 16.16 fixed point
		BufferUtils.intToByteArray(audioSampleRate > 0xffff ? 0 : audioSampleRate, b, offset, 2);
		offset += 2;
		// The fraction half of the 16.16 rate is always zero. A rate above 65535 does not fit in
		// the integer half, so it is written as 0 entirely; 44100, for example, becomes integer
		// part 44100 with fraction 0.
		BufferUtils.intToByteArray(0, b, offset, 2);
		offset += 2;
		return b;
	}

	public int getSize()
	{
		if (super.isPreFormatted())
			return super.getBytes().length;
		return super.getSize() + AUDIO_HEADER_SIZE;
	}

	public int parse(byte[] data)
	{
		// The base parse leaves offset at 20, or returns 0 when the data is too short.
		int offset = super.parse(data);
		if (offset > 0)
		{
			// The sound fields need 36 bytes in total.
			if (data.length < offset + AUDIO_HEADER_SIZE)
				return 0;
			vendorName = BufferUtils.byteArrayToInt(data, offset);
			offset += 4;
			audioChannelCount = BufferUtils.byteArrayToShort(data, offset);
			offset += 2;
			audioSampleSize = BufferUtils.byteArrayToShort(data, offset);
			offset += 2;
			compressionId = BufferUtils.byteArrayToShort(data, offset);
			offset += 2;
			packetSize = BufferUtils.byteArrayToShort(data, offset);
			offset += 2;
			// The rate takes 2 bytes, the integer half of 16.16, and the offset then advances 4 to
			// skip the fraction half, ending at 36.
			audioSampleRate = BufferUtils.byteArrayToInt(data, offset, 2);
			offset += 4;
		}
		return offset;
	}

	public boolean equals(Object obj)
	{
		boolean flg = false;
		if (obj instanceof QTWriterTrackCodecConfigAudio)
		{
			QTWriterTrackCodecConfigAudio codecConfig = (QTWriterTrackCodecConfigAudio)obj;
			flg = vendorName == codecConfig.vendorName &&
					audioChannelCount == codecConfig.audioChannelCount &&
					audioSampleSize == codecConfig.audioSampleSize &&
					compressionId == codecConfig.compressionId &&
					packetSize == codecConfig.packetSize &&
					audioSampleRate == codecConfig.audioSampleRate;
			// The base check also requires the same mode, and matching bytes or version and
			// revision.
			flg &= super.equals(obj);
		}
		return flg;
	}
}
