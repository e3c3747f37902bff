package com.lanteza.wms.request;

/**
 * A tunnelled RTMP (RTMPT) request received out of sequence, kept until its turn.
 */
public class RequestRTMPTHolder
{
	/**
	 * Sequence number that decides when this held request's turn comes.
	 */
	public long sequence = 0;
	public int reqType = 0;
	public byte[] buffer = null;

	public RequestRTMPTHolder()
	{
	}
}
