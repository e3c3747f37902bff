package com.lanteza.wms.transcoder.model;

/**
 * A pending frame grab: who gets the frame and at which size (0 keeps the decoded size).
 */
public class TranscoderFrameGrabHolder
{
	public ITranscoderFrameGrabResult result = null;
	public int width = 0;
	public int height = 0;

	public TranscoderFrameGrabHolder(ITranscoderFrameGrabResult result)
	{
		this.result = result;
	}

	public TranscoderFrameGrabHolder(ITranscoderFrameGrabResult result, int width, int height)
	{
		this.result = result;
		this.width = width;
		this.height = height;
	}
}
