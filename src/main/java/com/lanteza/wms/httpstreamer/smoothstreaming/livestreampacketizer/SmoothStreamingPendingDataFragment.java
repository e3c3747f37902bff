package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

// A data (text) fragment waiting for its header to be built.
public class SmoothStreamingPendingDataFragment
{
	/**
	 * Plain holder with public fields; dataPayload stays null until set.
	 */
	public long startTime = 0;
	public long duration = 0;
	public String dataPayload = null;
}
