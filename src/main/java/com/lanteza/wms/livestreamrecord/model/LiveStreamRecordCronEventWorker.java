package com.lanteza.wms.livestreamrecord.model;

/**
 * Runs a scheduled segment split of a recorder on a pool thread
 */
public class LiveStreamRecordCronEventWorker implements Runnable
{
	private LiveStreamRecorderBase recorder = null;

	public LiveStreamRecordCronEventWorker(LiveStreamRecorderBase recorder)
	{
		this.recorder = recorder;
	}

	public void run()
	{
		// A null recorder makes the run a no-op.
		if (recorder != null)
			recorder.splitRecordingNow();
	}
}
