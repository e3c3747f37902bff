/*
 * Mutable settings passed to LiveStreamRecordManager.startRecording. Every field is public except
 * the application instance, which only the constructor sets.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Settings of a stream recorder. Empty strings mean "not set": no segmentation, no versioning option,
 * the recorder's default file format.
 */
public class StreamRecorderParameters
{
	/**
	 * 10 * 1024 * 1024 = 10485760 bytes per size-based segment.
	 */
	public static final long DEFAULT_SEGMENTSIZE = 10L * 1024 * 1024;
	/**
	 * 15 * 60 * 1000 = 900000 milliseconds, which is 15 minutes per duration-based segment.
	 */
	public static final long DEFAULT_SEGMENTDURATION = 15L * 60 * 1000;

	public String fileFormat = null;
	public String segmentationType = "";
	public String versioningOption = "";
	public String outputPath = null;
	public String outputFile = null;
	public String fileTemplate = null;
	public String segmentSchedule = null;
	public long segmentSize = DEFAULT_SEGMENTSIZE;
	public long segmentDuration = DEFAULT_SEGMENTDURATION;
	public boolean startOnKeyFrame = true;
	public boolean recordData = true;
	public boolean moveFirstVideoFrameToZero = true;
	public boolean splitOnTcDiscontinuity = false;
	public IStreamRecorderActionNotify notifyListener = null;
	public IStreamRecorderFileVersionDelegate fileVersionDelegate = null;

	private IApplicationInstance appInstance = null;

	public StreamRecorderParameters(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
}
