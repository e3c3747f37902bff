package com.lanteza.wms.stream;

/**
 * A stream that belongs to no client connection (used for indexing and server side work).
 */
public class MediaStreamDisconnected extends MediaStream
{
	public MediaStreamDisconnected()
	{
		super();
	}

	/**
	 * Does nothing for this stream.
	 */
	public void publish()
	{
	}

	/**
	 * Does nothing for this stream.
	 */
	public void trim()
	{
	}
}
