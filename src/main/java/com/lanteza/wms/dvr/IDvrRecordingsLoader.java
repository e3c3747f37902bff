/*
 * Contract for loading archived recordings, with the stream manager supplied through init.
 */
package com.lanteza.wms.dvr;

public interface IDvrRecordingsLoader
{
	public void init(IDvrStreamManager streamManager);

	public void loadArchivedRecordings();
}
