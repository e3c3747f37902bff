/*
 * Holds a decoded H.264 sequence parameter set, as filled by H264Utils.decodeSPS and decodeAVCC,
 * and exposes size, display size, profile, level, frame rate and NAL length field size through the
 * video config base class. Raw SPS fields sit beside derived ones: width and height after
 * cropping, displayWidth scaled by the sample aspect ratio, and frameRate from the VUI timing. All
 * fields are public and are written in place by the decoder.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

public class H264CodecConfigInfo extends CodecConfigInfoVideoBase
{
	public int profileIDC = 0;
	public int levelIDC = 0;
	public int profileCompatibility = 0;
	/**
	 * Size in bytes of the length field before each NAL unit, taken from the avcC record. Defaults
	 * to 4.
	 */
	public int nalUnitLen = 4;
	public int seqParameterSetId = 0;
	/**
	 * These defaults stand for SPS data that omits chroma format and bit depth, which is the case
	 * for profiles outside the list checked in decodeSPS.
	 */
	public int chromaFormatIDC = 1;
	public int bitDepthLuma = 8;
	public int bitDepthChroma = 8;
	public int log2MaxFrameNum = 0;
	public int picOrderCntType = 0;
	public int log2MaxPicOrderCntLsb = 0;
	public int numRefFrames = 0;
	public boolean frameMbsOnly = true;
	public int picWidthInMbs = 0;
	public int picHeightInMapUnits = 0;
	public int cropLeft = 0;
	public int cropRight = 0;
	public int cropTop = 0;
	public int cropBottom = 0;
	/**
	 * Sample aspect ratio, 1:1 unless the VUI gives another. Only displayWidth is scaled by it.
	 */
	public int sarNum = 1;
	public int sarDen = 1;
	/**
	 * VUI timing values. They stay 0 when the SPS has no timing info, which leaves frameRate at
	 * 0.0.
	 */
	public int numUnitsInTick = 0;
	public int timeScale = 0;
	public boolean fixedFrameRate = false;

	public int width = 0;
	public int height = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public double frameRate = 0.0;

	public H264CodecConfigInfo()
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
		return 7;
	}

	@Override
	public int getNALUnitLen()
	{
		return nalUnitLen;
	}

	/**
	 * Compares only profile, level, frame and display sizes, NAL length size and frame rate, so
	 * SPS values such as cropping or reference frame count can differ while the objects are still
	 * equal. frameRate uses exact double equality.
	 */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof H264CodecConfigInfo))
			return false;
		H264CodecConfigInfo other = (H264CodecConfigInfo)obj;
		return profileIDC == other.profileIDC && levelIDC == other.levelIDC && width == other.width && height == other.height
				&& displayWidth == other.displayWidth && displayHeight == other.displayHeight && nalUnitLen == other.nalUnitLen
				&& frameRate == other.frameRate;
	}

	public int hashCode()
	{
		// Uses only fields that equals also compares, so equal objects hash alike.
		return (profileIDC << 24) ^ (levelIDC << 16) ^ (width << 8) ^ height;
	}

	public String toString()
	{
		return "{H264CodecConfigInfo: profile:" + H264Utils.profileIDCToString(profileIDC) + " level:" + H264Utils.levelIDCToString(levelIDC)
				+ " frameSize:" + width + "x" + height + " displaySize:" + displayWidth + "x" + displayHeight + " frameRate:" + frameRate + "}";
	}
}
