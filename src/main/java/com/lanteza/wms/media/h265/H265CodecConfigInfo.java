/*
 * Holds H.265 stream parameters that H265Utils.decodeHVCC and decodeSPS fill in, and exposes them
 * through the base class's video getters. getCodecStr turns the profile, tier, level and
 * constraint fields into a dotted codec string. Fields that no record sets keep their defaults:
 * 4:2:0 chroma (1), 8-bit depths and 4-byte NAL lengths.
 */
package com.lanteza.wms.media.h265;

import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

public class H265CodecConfigInfo extends CodecConfigInfoVideoBase
{
	public int profileSpace = 0;
	public int tierFlag = 0;
	public int profileIDC = 0;
	/**
	 * Flag 0 sits in the most significant of the 32 bits, because decodeHVCC packs the four bytes
	 * big-endian.
	 */
	public long profileCompatibilityFlags = 0;
	/**
	 * Six bytes copied straight from the record; getCodecStr omits trailing zero bytes.
	 */
	public byte[] constraintIndicatorFlags = new byte[6];
	public int levelIDC = 0;
	public int chromaFormatIDC = 1;
	public int bitDepthLuma = 8;
	public int bitDepthChroma = 8;
	public int avgFrameRate = 0;
	public int nalUnitLen = 4;
	public int width = 0;
	public int height = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public double frameRate = 0.0;

	public H265CodecConfigInfo()
	{
	}

	@Override
	public int getFrameWidth()
	{
		return width;
	}

	@Override
	public int getFrameHeight()
	{
		return height;
	}

	@Override
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	@Override
	public int getDisplayHeight()
	{
		return displayHeight;
	}

	@Override
	public int getProfile()
	{
		return profileIDC;
	}

	@Override
	public int getLevel()
	{
		return levelIDC;
	}

	@Override
	public double getFrameRate()
	{
		return frameRate;
	}

	@Override
	public int getCodec()
	{
		return 12;
	}

	@Override
	public int getNALUnitLen()
	{
		return nalUnitLen;
	}

	/**
	 * RFC 6381 / ISO 14496-15 E.3 codecs parameter, e.g. hvc1.1.6.L93.B0
	 */
	public String getCodecStr()
	{
		StringBuilder sb = new StringBuilder("hvc1.");
		if (profileSpace > 0)
			sb.append((char)('A' + profileSpace - 1));
		sb.append(profileIDC);
		// compatibility flags in reverse bit order
		long reversed = 0;
		// Mirrors the 32 bits. For example, flags 0x60000000 (bits 30 and 29) become bits 1 and 2,
		// so reversed is 6 and ".6" is appended.
		for (int i = 0; i < 32; i++)
		{
			if ((profileCompatibilityFlags & (1L << i)) != 0)
				reversed |= 1L << (31 - i);
		}
		sb.append('.').append(Long.toHexString(reversed).toUpperCase());
		sb.append('.').append(tierFlag == 0 ? 'L' : 'H').append(levelIDC);
		int last = constraintIndicatorFlags.length;
		// Trims trailing zero bytes, so {0xB0,0,0,0,0,0} gives only ".B0" and all zeros give no
		// suffix at all.
		while (last > 0 && constraintIndicatorFlags[last - 1] == 0)
			last--;
		for (int i = 0; i < last; i++)
			sb.append('.').append(Integer.toHexString(constraintIndicatorFlags[i] & 0xff).toUpperCase());
		return sb.toString();
	}

	public String toString()
	{
		return "{H265CodecConfigInfo: profile:" + profileIDC + " level:" + levelIDC + " frameSize:" + width + "x" + height
				+ " displaySize:" + displayWidth + "x" + displayHeight + " frameRate:" + frameRate + "}";
	}
}
