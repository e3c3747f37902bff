package com.lanteza.wms.transcoder.model;

/**
 * A log line handed up by the native transcoder: level, context and text.
 */
public class TranscoderLogStatement
{
	public int level = 0;
	public int contextType = -1;
	public int contextIndex = -1;
	public String statement = null;

	public TranscoderLogStatement()
	{
	}
}
