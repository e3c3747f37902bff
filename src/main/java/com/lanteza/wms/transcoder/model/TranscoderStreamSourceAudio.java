package com.lanteza.wms.transcoder.model;

/**
 * Audio decoding settings of a transcoder stream source.
 */
public class TranscoderStreamSourceAudio
{
	private TranscoderStreamSource source = null;
	private int implementation = TranscoderStream.DECODING_IMPLEMENTATION_DEFAULT;
	private boolean logStop = false;

	public TranscoderStreamSourceAudio()
	{
	}

	public void init(TranscoderStreamSource source)
	{
		this.source = source;
	}

	public TranscoderStreamSource getSource()
	{
		return source;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public synchronized boolean isLogStop()
	{
		return logStop;
	}

	public synchronized void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}

	@Override
	public String toString()
	{
		return "{implementation:" + implementation + "}";
	}
}
