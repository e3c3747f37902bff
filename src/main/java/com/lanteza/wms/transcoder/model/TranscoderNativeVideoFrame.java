/*
 * Describes one frame passed to or from the native transcoder. Its fields are public and are also
 * reached through plain getters and setters that store values without checks, so isValid is the
 * only size check.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A video frame exchanged with the native transcoder: 4 bytes per pixel (blue, green, red,
 * alpha), its size, the size and place it is drawn at, and its timecode.
 */
public class TranscoderNativeVideoFrame
{
	public byte[] bytes = null;
	public int width = 0;
	public int height = 0;
	public int dstWidth = 0;
	public int dstHeight = 0;
	public int dstX = 0;
	public int dstY = 0;
	public int dstAlign = 0;
	public int opacity = 100;
	public long timecode = 0;

	public TranscoderNativeVideoFrame()
	{
	}

	/**
	 * Needs a buffer, positive sizes and at least width * height * 4 bytes, since the shift by 2
	 * multiplies by 4. A 1920 by 1080 frame needs 8,294,400 bytes, and a longer buffer still
	 * passes. The dst fields and opacity are not checked.
	 */
	public boolean isValid()
	{
		return bytes != null && width > 0 && height > 0 && bytes.length >= (width * height) << 2;
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public int getDstWidth()
	{
		return dstWidth;
	}

	public void setDstWidth(int dstWidth)
	{
		this.dstWidth = dstWidth;
	}

	public int getDstHeight()
	{
		return dstHeight;
	}

	public void setDstHeight(int dstHeight)
	{
		this.dstHeight = dstHeight;
	}

	public int getDstX()
	{
		return dstX;
	}

	public void setDstX(int dstX)
	{
		this.dstX = dstX;
	}

	public int getDstY()
	{
		return dstY;
	}

	public void setDstY(int dstY)
	{
		this.dstY = dstY;
	}

	public int getDstAlign()
	{
		return dstAlign;
	}

	public void setDstAlign(int dstAlign)
	{
		this.dstAlign = dstAlign;
	}

	public int getOpacity()
	{
		return opacity;
	}

	public void setOpacity(int opacity)
	{
		this.opacity = opacity;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
}
