/*
 * Adapts the template naming of LiveStreamRecordFileVersionDelegate to IStreamRecorder.
 * getFilename passes the recorder's base file path, stream name, segment number and start time to
 * buildFilename, together with the inherited fileTemplate.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecordFileVersionDelegate;

/**
 * Template based file versioning for stream recorders (see LiveStreamRecordFileVersionDelegate for the tokens)
 */
public class StreamRecorderFileVersionDelegate extends LiveStreamRecordFileVersionDelegate implements IStreamRecorderFileVersionDelegate
{
	public StreamRecorderFileVersionDelegate()
	{
	}

	public String getFilename(IStreamRecorder streamRecorder)
	{
		return buildFilename(fileTemplate, streamRecorder.getBaseFilePath(), streamRecorder.getStreamName(), streamRecorder.getSegmentNumber(), streamRecorder.getStartTime());
	}
}
