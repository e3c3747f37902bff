package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;

// HTTP streamer session of the direct streaming adapter.
public class HTTPStreamerSessionDirect extends HTTPStreamerSessionBase
{
	public HTTPStreamerSessionDirect()
	{
		super();
		// Protocol id 6 for direct streaming; the DVR chunk adapter uses 5.
		setSessionProtocol(6);
	}
}
