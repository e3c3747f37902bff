/*
 * Callbacks for recording state changes of a stream store: started, stopped, paused, resumed and
 * reset, plus a time reset that carries the old time, the new time and its time-map record.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;

public interface IDvrRecordingListener
{
	public void timeReset(IDvrStreamStore store, long oldTime, long newTime, TimeMapRecord record);
	public void recordingStopped(IDvrStreamStore store);
	public void recordingStarted(IDvrStreamStore store);
	public void recordingResumed(IDvrStreamStore store);
	public void recordingReset(IDvrStreamStore store);
	public void recordingPaused(IDvrStreamStore store);
}
