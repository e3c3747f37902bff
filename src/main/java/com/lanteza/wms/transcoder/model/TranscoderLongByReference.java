package com.lanteza.wms.transcoder.model;

/**
 * A long value the native transcoder writes back.
 */
public class TranscoderLongByReference
{
	public long value = 0;

	public TranscoderLongByReference()
	{
	}

	public TranscoderLongByReference(long value)
	{
		this.value = value;
	}
}
