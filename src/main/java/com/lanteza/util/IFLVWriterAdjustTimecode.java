package com.lanteza.util;

import java.nio.ByteBuffer;

/**
 * Lets an FLV writer fix the timecode inside a data message payload; returns the new payload or null to keep it.
 */
public interface IFLVWriterAdjustTimecode
{
	public ByteBuffer adjustDataTimecode(ByteBuffer byteBuffer, int size, long lastTC);
}
