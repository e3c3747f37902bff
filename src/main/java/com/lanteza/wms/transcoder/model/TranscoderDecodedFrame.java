package com.lanteza.wms.transcoder.model;

/**
 * A decoded frame: its slot in the decoder buffers, the encoder buffer slot it was scaled into,
 * its timecode and frame type.
 */
public class TranscoderDecodedFrame
{
	public long decoderNextFrame = -1;
	public long encoderNextFrame = -1;
	public long timecode = 0;
	public long frameType = 0;

	public TranscoderDecodedFrame()
	{
	}
}
