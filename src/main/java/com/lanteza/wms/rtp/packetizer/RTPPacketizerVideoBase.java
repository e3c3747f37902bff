package com.lanteza.wms.rtp.packetizer;

public abstract class RTPPacketizerVideoBase extends RTPPacketizerBase
{
	// RTP clock rate of video payloads
	public static final int VIDEO_TIMESCALE = 90000;

	/**
	 * Per instance, starting at 90000 ticks per second, which is 90 per ms.
	 */
	protected int timescale = VIDEO_TIMESCALE;

	public RTPPacketizerVideoBase()
	{
	}
}
