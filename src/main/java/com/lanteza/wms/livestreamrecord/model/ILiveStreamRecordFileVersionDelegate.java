/*
 * Strategy that returns the file name to write next for a live stream record.
 */
package com.lanteza.wms.livestreamrecord.model;

public interface ILiveStreamRecordFileVersionDelegate
{
	public String getFilename(ILiveStreamRecord liveStreamRecord);
}
