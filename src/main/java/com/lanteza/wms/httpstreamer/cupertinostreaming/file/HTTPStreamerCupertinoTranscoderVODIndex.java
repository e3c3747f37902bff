package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODIndex;

// Overall values of a transcoded VOD presentation (largest frame size among its renditions).
public class HTTPStreamerCupertinoTranscoderVODIndex implements IHTTPStreamerTranscoderVODIndex
{
	/**
	 * Both start at 0, so with no renditions recorded the size reads as 0 by 0.
	 */
	public int maxWidth = 0;
	public int maxHeight = 0;
}
