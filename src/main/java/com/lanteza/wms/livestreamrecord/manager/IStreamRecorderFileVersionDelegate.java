/*
 * Strategy that returns the next file name for a stream recorder.
 */
package com.lanteza.wms.livestreamrecord.manager;

public interface IStreamRecorderFileVersionDelegate
{
	public String getFilename(IStreamRecorder streamRecorder);
}
