package com.lanteza.wms.stream;

import java.util.List;

/**
 * Called when a stream starts, with its play queue and the timecode.
 */
public interface IMediaStreamMetaDataProvider
{
	public void onStreamStart(List playQueue, long timecode);
}
