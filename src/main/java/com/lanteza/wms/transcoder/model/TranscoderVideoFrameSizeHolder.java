package com.lanteza.wms.transcoder.model;

/**
 * One set of encoder buffers: the requested frame size, the size worked out from the decoded
 * frames and the index the native transcoder gave the buffer set.
 */
public class TranscoderVideoFrameSizeHolder
{
	private TranscoderVideoFrameSize videoFrameSize = null;
	private long actualWidth = 0;
	private long actualHeight = 0;
	private long frameIndex = -1;

	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
	}

	public TranscoderVideoFrameSize getVideoFrameSize()
	{
		return videoFrameSize;
	}

	/**
	 * Works out the frame size from the decoded size: the source area is the source rectangle,
	 * else the decoded frame less the crop; a missing width or height keeps the aspect ratio of the
	 * source area; both are rounded to the size multiple.
	 */
	public void calculateActualSize(long decodedWidth, long decodedHeight)
	{
		long srcWidth = decodedWidth;
		long srcHeight = decodedHeight;

		int[] srcRect = videoFrameSize.getSrcRect();
		int[] crop = videoFrameSize.getCrop();
		if (srcRect != null && srcRect.length >= 4 && srcRect[2] > 0 && srcRect[3] > 0)
		{
			srcWidth = srcRect[2];
			srcHeight = srcRect[3];
		}
		else if (crop != null && crop.length >= 4)
		{
			srcWidth = decodedWidth - crop[0] - crop[2];
			srcHeight = decodedHeight - crop[1] - crop[3];
		}
		if (srcWidth <= 0)
			srcWidth = decodedWidth;
		if (srcHeight <= 0)
			srcHeight = decodedHeight;

		long width = videoFrameSize.getWidth();
		long height = videoFrameSize.getHeight();
		if (width <= 0 && height <= 0)
		{
			width = srcWidth;
			height = srcHeight;
		}
		else if (width <= 0)
			width = (srcHeight > 0) ? (height * srcWidth) / srcHeight : height;
		else if (height <= 0)
			height = (srcWidth > 0) ? (width * srcHeight) / srcWidth : width;

		int round = videoFrameSize.getRound();
		this.actualWidth = ((width + round - 1) / round) * round;
		this.actualHeight = ((height + round - 1) / round) * round;
	}

	public long getActualWidth()
	{
		return actualWidth;
	}

	public void setActualWidth(long actualWidth)
	{
		this.actualWidth = actualWidth;
	}

	public long getActualHeight()
	{
		return actualHeight;
	}

	public void setActualHeight(long actualHeight)
	{
		this.actualHeight = actualHeight;
	}

	public long getFrameIndex()
	{
		return frameIndex;
	}

	public void setFrameIndex(long frameIndex)
	{
		this.frameIndex = frameIndex;
	}

	@Override
	public String toString()
	{
		return videoFrameSize + " actual:" + actualWidth + "x" + actualHeight + " index:" + frameIndex;
	}
}
