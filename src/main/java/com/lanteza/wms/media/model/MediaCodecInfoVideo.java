/*
 * Holds video stream parameters (coded and display size, profile, level, frame rate) on top of the
 * base codec record and exposes them through ICodecConfigInfoVideo. The binary form is the base
 * record followed by six four-byte ints and an eight-byte double for the frame rate, so serialize,
 * deserialize and getSerializeSize must change together. deserialize reads the frame rate only
 * from version 2 or later records that have eight bytes left before maxOffset. toCodecsStr chooses
 * its text by codec id and builds it from profile and level for ids 7 and 12; for 12 it first
 * tries the HEVC configuration in the config bytes.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;

public class MediaCodecInfoVideo extends MediaCodecInfoBase implements ICodecConfigInfoVideo
{
	protected int videoWidth = 0;
	protected int videoHeight = 0;
	protected int displayWidth = 0;
	protected int displayHeight = 0;
	protected int videoProfile = 0;
	protected int videoLevel = 0;
	protected double frameRate = 0.0;

	public MediaCodecInfoVideo()
	{
		// Type 9 is the value isVideo tests for.
		this.type = 9;
	}

	public void deepCopy(MediaCodecInfoVideo codecInfo)
	{
		// The base copy duplicates the config bytes; the remaining fields are primitives copied by
		// value.
		super.deepCopy(codecInfo);
		 
		this.videoWidth = codecInfo.videoWidth;
		this.videoHeight = codecInfo.videoHeight;
		this.displayWidth = codecInfo.displayWidth;
		this.displayHeight = codecInfo.displayHeight;
		this.videoProfile = codecInfo.videoProfile;
		this.videoLevel = codecInfo.videoLevel;
		this.frameRate= codecInfo.frameRate;
	}

	/**
	 * Base fields first (false on null), then every video field; the frame rate is compared with
	 * !=, so the doubles must match exactly.
	 */
	public  boolean equals(MediaCodecInfoVideo codecInfo)
	{
		if (!super.equals(codecInfo))
			return false;
		if (videoWidth != codecInfo.videoWidth)
			return false;
		if (videoHeight != codecInfo.videoHeight)
			return false;
		if (displayWidth != codecInfo.displayWidth)
			return false;
		if (displayHeight != codecInfo.displayHeight)
			return false;
		if (videoProfile != codecInfo.videoProfile)
			return false;
		if (videoLevel != codecInfo.videoLevel)
			return false;
		if (frameRate != codecInfo.frameRate)
			return false;
		return true;
	}
	
	public int hashCode() 
	{
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + videoWidth;
		result = prime * result + videoHeight;
		result = prime * result + displayWidth;
		result = prime * result + displayHeight;
		result = prime * result + videoProfile;
		result = prime * result + videoLevel; 
		// Folds the double's 64 raw bits in as high and low 32-bit halves so that both halves
		// affect the hash.
		long frBits = Double.doubleToLongBits(frameRate);
		result = prime * result + (int) (frBits >>> 32);
		result = prime * result + (int) (frBits & 0xffffffffL);
		return result;
	}
	
	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoProfile()
	{
		return videoProfile;
	}

	public void setVideoProfile(int videoProfile)
	{
		this.videoProfile = videoProfile;
	}

	public int getVideoLevel()
	{
		return videoLevel;
	}

	public void setVideoLevel(int videoLevel)
	{
		this.videoLevel = videoLevel;
	}

	@Override
	public int getSerializeSize()
	{
		// With no codec config the total is 12 + 24 + 8 = 44 bytes.
		int dataSize = super.getSerializeSize();
		dataSize += 4 + 4 + 4 + 4 + 4 + 4;	// width, height, display width, display height, profile, level
		dataSize += 8;	// frameRate
		return dataSize;
	}

	@Override
	public int serialize(byte[] bytes, int offset)
	{
		// The base record comes first, and the video fields follow right after the config bytes.
		offset = super.serialize(bytes, offset);

		BufferUtils.intToByteArray(videoWidth, bytes, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(videoHeight, bytes, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(displayWidth, bytes, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(displayHeight, bytes, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(videoProfile, bytes, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(videoLevel, bytes, offset, 4);
		offset += 4;
		
		// The frame rate is stored as the double's raw IEEE 754 bits, so it reads back to the same
		// value.
		BufferUtils.longToByteArray(Double.doubleToLongBits(frameRate), bytes, offset, 8);
		offset += 8;
		
		return offset;
	}

	public byte[] serialize()
	{
		// Exact-size buffer; a mismatch with serialize(byte[], int) would overrun it.
		byte[] bytes = new byte[getSerializeSize()];
		this.serialize(bytes, 0);
		return bytes;
	}

	@Override
	public int deserialize(byte[] bytes, int offset, int maxOffset)
	{
		offset = super.deserialize(bytes, offset, maxOffset);

		// The six int fields are read without a maxOffset check, so the buffer must hold them.
		videoWidth = BufferUtils.byteArrayToInt(bytes, offset, 4);
		offset += 4;
		videoHeight = BufferUtils.byteArrayToInt(bytes, offset, 4);
		offset += 4;
		displayWidth = BufferUtils.byteArrayToInt(bytes, offset, 4);
		offset += 4;
		displayHeight = BufferUtils.byteArrayToInt(bytes, offset, 4);
		offset += 4;
		videoProfile = BufferUtils.byteArrayToInt(bytes, offset, 4);
		offset += 4;
		videoLevel = BufferUtils.byteArrayToInt(bytes, offset, 4);
		offset += 4;
		// version comes from the base read. serialize always writes 2, so records written here
		// include the frame rate. Version 1 records stop before it and leave frameRate unchanged,
		// which is 0.0 on a new object.
		if(version > 1)
		{
			if(offset+8 <= maxOffset)
			{
				frameRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(bytes, offset, 8));
				offset += 8;
			}
		}

		return offset;
	}
	

	public int getDisplayWidth()
	{
		return displayWidth;
	}


	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}
	
	public int getDisplayHeight()
	{
		return displayHeight;
	}


	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}


	public double getFrameRate()
	{
		return frameRate;
	}
	
	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	@Override
	public String toString()
	{
		// Profile and level are turned into names through H264Utils only for codec ids 7 and 12;
		// other ids print them as numbers.
		return String.format(JSON.regionMatches("", 799), FLVUtils.videoCodecToString(codecId),codecId == 7 || codecId == 12 ? H264Utils.profileIDCToString(videoProfile) : videoProfile+"", codecId == 7 || codecId == 12 ? H264Utils.levelIDCToString(videoLevel) : videoLevel+"", videoWidth, videoHeight, displayWidth, displayHeight, frameRate); 
	}
	// // codec details

	@Override
	public String toCodecsStr()
	{
		// Default for codec ids with no case below.
		String codecsStr = Base64.lastIndexOf(106 + 23, "");
		switch(this.getCodecId())
		{
			case 2:
				codecsStr = JSON.regionMatches("", 937 / 185);
				break;
			case 3:
				codecsStr = JSON.regionMatches("", -35 - -57); 
				break;
			case 4:
				codecsStr = Base64.lastIndexOf(530 / 83, "");
				break;				
			case 5: 
				codecsStr = Base64.lastIndexOf(-62 + 102, "");
				break;					
			case 6: 
				codecsStr = JSON.regionMatches("", 33 - -8);
				break;
			case 7:
				// profile and level from the AVC decoder configuration
				int videoLevel = this.getVideoLevel();
				int videoProfile = this.getVideoProfile();
				// Both must be positive; e.g. profile 100 and level 31 append "100" then "31" with
				// no separator, giving the prefix plus "10031".
				if(videoLevel > 0 && videoProfile > 0)
					codecsStr = JSON.regionMatches("", 43 * 23)+videoProfile+""+videoLevel;
				else
					codecsStr = Base64.lastIndexOf(5 + 95, "");
				break;		
			case 8:
				codecsStr = Base64.lastIndexOf(96 - 79, "");
				break;										
			case 9:
				codecsStr = JSON.regionMatches("", 23 * 55);
				break;	
			case 10:
				codecsStr = JSON.regionMatches("", 17 - -13);
				break;															
			case 11:
				codecsStr = JSON.regionMatches("", 105 + 65);
				break;	
			case 12:
			{
				// The first choice is the string taken from the decoded HVCC config bytes; if
				// there are no config bytes or decoding returns null, codecsStr keeps its earlier
				// value.
				byte[] codecConfig = this.getCodecConfig();
				if(codecConfig != null)
				{
					H265CodecConfigInfo h265CodecConfig = H265Utils.decodeHVCC(codecConfig);
					if(h265CodecConfig != null)
					{
						codecsStr = h265CodecConfig.getCodecStr();
					}
				}	
				if(codecsStr == null)
				{
					// Reuses the locals declared in case 7, which stay in scope across the switch
					// body but must be assigned here before use.
					videoLevel = this.getVideoLevel();
					videoProfile = this.getVideoProfile();
					// Same profile-then-level concatenation as case 7, with its own prefix.
					if(videoLevel > 0 && videoProfile > 0)
						codecsStr = JSON.regionMatches("", 1334 / 253)+videoProfile+""+videoLevel;
					else
						codecsStr = JSON.regionMatches("", 53 + 91); 
				}
				break;	
			}	
		}
		
		return codecsStr;
	}

	// // ICodecConfigInfoVideo implementation

	@Override
	public int getFrameWidth()
	{
		// The interface getters return the stored fields directly, and frame width is the coded
		// video width.
		return videoWidth;
	}

	@Override
	public int getFrameHeight()
	{
		return videoHeight;
	}

	@Override
	public int getProfile()
	{
		return videoProfile;
	}

	@Override
	public int getLevel()
	{
		return videoLevel;
	}

	@Override
	public int getCodec()
	{
		return codecId;
	}

	@Override
	public int getNALUnitLen()
	{
		// No NAL unit length is kept here, so 0 is returned, as in CodecConfigInfoVideoBase.
		return 0;
	}

}
