/*
 * Contract of the low-level live stream writer. It is initialised with an application instance,
 * and optionally with the owning IStreamRecorder. It is then started into one file or into
 * segments split by size, duration or a crontab schedule, and finally stopped. The other members
 * expose options and live state: file paths, segment number, sizes and durations, start time,
 * recorder state and error text. They also cover a pluggable file version delegate and
 * ILiveStreamRecordNotify listeners for segment starts and ends.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;
import com.lanteza.wms.util.crontab.ICrontabEventHandler;

import java.util.Map;

import org.joda.time.DateTime;

public interface ILiveStreamRecord
{
	/**
	 * Each single-file overload adds one argument to the previous one: first a file name, then a
	 * metadata map, then an int actionOnExists.
	 */
	public void startRecording(IMediaStream stream, boolean versionFile);
	public void startRecording(IMediaStream stream, String fileName, boolean versionFile);
	public void startRecording(IMediaStream stream, String fileName, boolean versionFile, Map<String,Object> recordingMetadataMap);
	public void startRecording(IMediaStream stream, String fileName, boolean versionFile, Map<String,Object> recordingMetadataMap, int actionOnExists);
	/**
	 * Each segmenting start takes a base file name for deriving segment names, plus the size, the
	 * duration or the crontab expression that triggers a split.
	 */
	public void startRecordingSegmentBySize(IMediaStream stream, String baseFileName, Map<String,Object> recordingMetadataMap, long segmentSize);
	public void startRecordingSegmentByDuration(IMediaStream stream, String baseFileName, Map<String,Object> recordingMetadataMap, long segmentDuration);
	public void startRecordingSegmentBySchedule(IMediaStream stream, String baseFileName, Map<String,Object> recordingMetadataMap, String crontabExpr);
	public void stopRecording();
	public void init(IApplicationInstance appInstance);
	/**
	 * This variant also ties the writer to the IStreamRecorder that owns it.
	 */
	public void init(IApplicationInstance appInstance, IStreamRecorder streamRecorder);
	public int getSplitType();
	public long getSegmentSize();
	public long getSegmentDuration();
	public long getCurrentSize();
	public long getCurrentDuration();
	public void setSegmentSize(long segmentSize);
	public void setSegmentDuration(long segmentDuration);
	public CrontabEvent createSegmentSchedule(String crontabExpr, ICrontabEventHandler crontabEventHandler, boolean checkNow);
	public CrontabEvent getSegmentSchedule();
	public int getSegmentNumber();
	public String getBaseFilePath();
	public void setBaseFilePath(String baseFilePath);
	public String getCurrentFile();
	/**
	 * LiveStreamRecordFileVersionDelegate builds names from getBaseFilePath, getStreamName,
	 * getSegmentNumber and getStartTime; the simple delegate uses only getBaseFilePath.
	 */
	public void setFileVersionDelegate(ILiveStreamRecordFileVersionDelegate fileVersionDelegate);
	public ILiveStreamRecordFileVersionDelegate getFileVersionDelegate();
	public String getFilePath();
	public void setFilePath(String filePath);
	public String getStreamName();
	public DateTime getStartTime();
	public boolean isStartOnKeyFrame();
	public void setStartOnKeyFrame(boolean startOnKeyFrame);
	public boolean isRecordData();
	public void setRecordData(boolean recordData);
	public boolean isVersionFile();
	public void setVersionFile(boolean versionFile);
	public boolean isAppendFile();
	public void setAppendFile(boolean appendFile);
	public boolean isSplitOnTcDiscontinuity();
	public void setSplitOnTcDiscontinuity(boolean splitOnTcDiscontiguity);
	public boolean isMoveFirstVideoFrameToZero();
	public void setMoveFirstVideoFrameToZero(boolean moveFirstVideoFrameToZero);
	public boolean isDebug();
	public void setDebug(boolean debug);
	public int getRecorderState();
	public void setRecorderState(int recorderState);
	public String getErrorString();
	public void splitRecordingNow();
	public ILiveStreamRecordNotify addListener(ILiveStreamRecordNotify listener);
	public boolean removeListener(ILiveStreamRecordNotify listener);
}
