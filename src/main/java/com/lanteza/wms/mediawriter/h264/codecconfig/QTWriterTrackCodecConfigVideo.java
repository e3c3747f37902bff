/*
 * Adds the visual sample-entry fields of a QuickTime stsd entry to the base track config and
 * converts them to and from the 66-byte video header that follows the base header. parse lets the
 * base class read its part first and carries on from the offset it returns. buildBytes writes the
 * base bytes and then these fields in the same order. When the base reports pre-formatted bytes,
 * getBytes and getSize return its data unchanged.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTWriterTrackCodecConfigVideo extends QTWriterTrackCodecConfig
{
	public static String ENCODER_NAME = JSON.regionMatches("",288/94);
	/**
	 * 66 bytes = vendor and both qualities (12), width and height (4), both resolutions (8),
	 * reserved (4), frame count (2), name length byte plus 31 name bytes (32), and depth plus
	 * color table id (4).
	 */
	private static int VIDEO_HEADER_SIZE = 66;

	/**
	 * -1 means the value has not yet been set by a decoded codec config or by parse.
	 */
	private int videoHeight=-1;
	private int videoWidth=-1;
	
	private int vendorName = 0;	
	private int temporalQuality = 0;
	private int spatialQuality = 0;
	/**
	 * 16.16 fixed point: the upper 16 bits hold 0x48, which is 72, and the fraction is 0.
	 */
	private int horizontalRes = 0x480000; // 72dpi (default)
	private int verticalRes = 0x480000; // 72dpi (default)
	private short frameCount = 1;
	private short depth = 24;
	private short colorTableId = -1;
	private String encoderName =  ENCODER_NAME;
	private int reserved = 0;
	private byte[] extraData = null;
	
	public QTWriterTrackCodecConfigVideo()
	{
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int vHeight)
	{
		videoHeight = vHeight;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int vWidth)
	{
		videoWidth = vWidth;
	}

	public int getVendorName()
	{
		return vendorName;
	}

	public void setVendorName(int vendorName)
	{
		this.vendorName = vendorName;
	}

	public int getTemporalQuality()
	{
		return temporalQuality;
	}

	public void setTemporalQuality(int temporalQuality)
	{
		this.temporalQuality = temporalQuality;
	}

	public int getSpatialQuality()
	{
		return spatialQuality;
	}

	public void setSpatialQuality(int spatialQuality)
	{
		this.spatialQuality = spatialQuality;
	}

	public int getHorizontalRes()
	{
		return horizontalRes;
	}

	public void setHorizontalRes(int horizontalRes)
	{
		this.horizontalRes = horizontalRes;
	}

	public int getVerticalRes()
	{
		return verticalRes;
	}

	public void setVerticalRes(int verticalRes)
	{
		this.verticalRes = verticalRes;
	}

	public short getFrameCount()
	{
		return frameCount;
	}

	public void setFrameCount(short frameCount)
	{
		this.frameCount = frameCount;
	}

	public short getDepth()
	{
		return depth;
	}

	public void setDepth(short depth)
	{
		this.depth = depth;
	}

	public short getColorTableId()
	{
		return colorTableId;
	}

	public void setColorTableId(short colorTableId)
	{
		this.colorTableId = colorTableId;
	}

	public byte[] getBytes()
	{
		if (super.isPreFormatted())
			return super.getBytes();
		return buildBytes();
	}

	public int getSize()
	{
		if (super.isPreFormatted())
			return super.getSize();
		// Not pre-formatted: the base header size plus the fixed 66-byte video header, which is
		// exactly what buildBytes fills.
		return super.getSize() + VIDEO_HEADER_SIZE;
	}

	public boolean equals(Object obj)
	{
		boolean flg = false;
		if(obj instanceof QTWriterTrackCodecConfigVideo)
		{
			QTWriterTrackCodecConfigVideo codecConfig = (QTWriterTrackCodecConfigVideo)obj;
			// extraData is not compared; every other field, the encoder name included, must match.
			flg = videoHeight == codecConfig.videoHeight &&
					videoWidth == codecConfig.videoWidth &&
					vendorName == codecConfig.vendorName &&
					temporalQuality == codecConfig.temporalQuality &&
					spatialQuality == codecConfig.spatialQuality &&
					horizontalRes == codecConfig.horizontalRes &&
					verticalRes == codecConfig.verticalRes&&
					frameCount == codecConfig.frameCount &&
					depth == codecConfig.depth &&
					colorTableId == codecConfig.colorTableId &&
					reserved == codecConfig.reserved &&
					encoderName.equals(codecConfig.encoderName);
			flg &= super.equals(obj);
		}
		return flg;
	}
	
	public int parse(byte[] stsdData)
	{
		int offset = super.parse(stsdData);
		if (offset > 0)
		{
			vendorName = BufferUtils.byteArrayToInt(stsdData,offset); 
			offset += 4;
			
			temporalQuality = BufferUtils.byteArrayToInt(stsdData,offset);
			offset += 4;
			
			spatialQuality = BufferUtils.byteArrayToInt(stsdData,offset);
			offset += 4;
			
			videoWidth = (int)BufferUtils.byteArrayToShort(stsdData,offset);
			offset += 2;
			
			videoHeight = (int)BufferUtils.byteArrayToShort(stsdData,offset);
			offset += 2;
			
			horizontalRes = BufferUtils.byteArrayToInt(stsdData,offset);
			offset += 4;
			
			verticalRes = BufferUtils.byteArrayToInt(stsdData,offset);
			offset += 4;
			
			reserved = BufferUtils.byteArrayToInt(stsdData,offset);
			offset += 4;
			
			frameCount = BufferUtils.byteArrayToShort(stsdData,offset);
			offset += 2;
			
			// The name is a length byte followed by that many bytes, but the offset always moves
			// 31 past the length byte, to the end of the fixed name area.
			byte bytearray = stsdData[offset]; 
			offset += 1;
			
			encoderName = BufferUtils.byteArrayToString(stsdData,offset,bytearray); 
			offset = offset + 31;
			
			depth = BufferUtils.byteArrayToShort(stsdData,offset);
			offset += 2;
			
			colorTableId = BufferUtils.byteArrayToShort(stsdData,offset);
			offset += 2;
		}
		return offset;
	}

	private final byte[] buildBytes()
	{
		// getSize resolves to this class's override, so the array holds the base bytes plus the
		// 66-byte header.
		byte[] tmpByteArray = new byte[getSize()];
		int offset = 0;

		System.arraycopy(super.getBytes(), 0, tmpByteArray, offset, super.getSize());
		offset += super.getSize();

		BufferUtils.intToByteArray(vendorName, tmpByteArray, offset, 4);
		offset += 4;
		
		BufferUtils.intToByteArray(temporalQuality, tmpByteArray, offset, 4);
		offset += 4;
		
		BufferUtils.intToByteArray(spatialQuality, tmpByteArray, offset, 4);
		offset += 4;
		
		BufferUtils.intToByteArray(videoWidth, tmpByteArray, offset, 2);
		offset += 2;
		
		BufferUtils.intToByteArray(videoHeight, tmpByteArray, offset, 2);
		offset += 2;
		
		BufferUtils.intToByteArray(horizontalRes, tmpByteArray, offset, 4);
		offset += 4;
		
		BufferUtils.intToByteArray(verticalRes, tmpByteArray, offset, 4);
		offset += 4;
		
		// Written as 0 whatever value parse stored in reserved.
		BufferUtils.intToByteArray(0, tmpByteArray, offset, 4);
		offset += 4;
		
		BufferUtils.intToByteArray(frameCount, tmpByteArray, offset, 2);
		offset += 2;
		
		tmpByteArray[offset] = (byte)encoderName.length();
		offset += 1;
		
		// The rest of the 31-byte name area stays zero from the array allocation.
		System.arraycopy(encoderName.getBytes(), 0, tmpByteArray, offset, encoderName.length());
		offset = offset + 31;
		
		BufferUtils.intToByteArray(depth, tmpByteArray, offset, 2);
		offset += 2;
		
		// The color table id is always written as -1, not taken from colorTableId.
		BufferUtils.intToByteArray(-1, tmpByteArray, offset, 2);
		offset += 2;

		return tmpByteArray;
	}
}
