package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecordSimpleFileVersionDelegate;

/**
 * Versions a stream recorder's file by adding the first free _N to the base file name
 */
public class StreamRecorderSimpleFileVersionDelegate extends LiveStreamRecordSimpleFileVersionDelegate implements IStreamRecorderFileVersionDelegate
{
	public StreamRecorderSimpleFileVersionDelegate()
	{
	}

	public String getFilename(IStreamRecorder streamRecorder)
	{
		return getVersionedFilename(streamRecorder.getBaseFilePath());
	}
}
