package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODIndex;

// Overall values of a transcoded VOD presentation (largest frame size among its renditions).
public class HTTPStreamerSmoothStreamerTranscoderVODIndex implements IHTTPStreamerTranscoderVODIndex
{
	/**
	 * All start at 0, which stands for a value not yet set.
	 */
	public int maxWidth = 0;
	public int maxHeight = 0;
	public int audioBitrate = 0;
}
