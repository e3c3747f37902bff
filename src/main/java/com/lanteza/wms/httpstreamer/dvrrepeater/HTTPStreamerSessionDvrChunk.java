package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;

/**
 * HTTP streamer session of the DVR chunk streaming adapter (serves DVR chunks to repeaters).
 */
public class HTTPStreamerSessionDvrChunk extends HTTPStreamerSessionBase
{
	public HTTPStreamerSessionDvrChunk()
	{
		super();
		// Every instance gets session protocol code 5, set right after base construction so it
		// holds before the session is used.
		setSessionProtocol(5);
	}
}
