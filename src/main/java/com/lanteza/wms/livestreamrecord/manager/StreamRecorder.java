/*
 * Wraps a lower-level live stream recorder (ILiveStreamRecord) for one named stream of an
 * application instance, and adds lifecycle control and listener notification. The constructors
 * read debug and simple-versioning flags from the application's recorder properties and register
 * the parameters' notify listener. startRecorder builds the internal recorder (MP4 or FLV,
 * versioning, segmentation) from StreamRecorderParameters and starts it on the current stream.
 * stopRecorder saves file, size, duration, segment number and times, then drops the internal
 * recorder. Getters return live values while an internal recorder exists, and otherwise fall back
 * to the parameters or the saved values; segment events reach listeners through an inner adapter.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecord;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecordNotify;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderFLV;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderMP4;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.crontab.CrontabEvent;
import com.lanteza.wms.vhost.StreamItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class StreamRecorder implements IStreamRecorder
{
	/**
	 * Picks the logger and supplies the class name that prefixes log lines.
	 */
	private static final Class<StreamRecorder> loggerClass = StreamRecorder.class;
	
	/**
	 * startInternalRecorder writes missing outputPath, outputFile, fileVersionDelegate and
	 * fileTemplate back into this object, so later starts reuse the filled-in values.
	 */
	private StreamRecorderParameters recorderParams = null;
	private IApplicationInstance appInstance = null;
	private String streamName = null;
	/**
	 * May be null until setStream or switchRecorder supplies it; startRecorder then only logs a
	 * warning.
	 */
	private IMediaStream stream = null;
	/**
	 * Non-null from a start until stopRecorder; nearly every getter branches on it.
	 */
	private ILiveStreamRecord internalRecorder = null;
	/**
	 * Kept so the adapter can be detached on stop or when the last listener is removed.
	 */
	private ILiveStreamRecordNotify recordNotify = null;
	/**
	 * Values used here: 0 initially, -1 after a schedule configuration error, 1 after stop, 2
	 * after a start; getRecorderState refreshes it from the internal recorder.
	 */
	private int recorderState = 0;
	/**
	 * Guarded by synchronizing on the list itself; notifications iterate a copy.
	 */
	private List<IStreamRecorderActionNotify> listeners = new ArrayList<IStreamRecorderActionNotify>();
	private boolean debug = false;
	
	/**
	 * When true, each start replaces any supplied file version delegate with the simple delegate.
	 */
	private boolean simpleFileVersion = false;
	
	/**
	 * These four hold what stopRecorder read from the internal recorder, so getters still answer
	 * after it is dropped.
	 */
	private String lastFile = null;
	private long lastDuration = 0;
	private long lastSize = 0;
	private int lastSegmentNumber = 0;
	
	/**
	 * startTime is copied from the internal recorder at stop; endTime is the wall-clock time of
	 * the stop.
	 */
	private DateTime startTime = null;
	private DateTime endTime = null;

	private String contextStr = null;

	
	/**
	 * Forwards segment callbacks from the internal recorder to this recorder's listeners; it is
	 * attached only when notifyListener is non-null at start.
	 */
	private class LiveStreamRecordActionListener implements ILiveStreamRecordNotify
	{
		private StreamRecorder recorder = null;
		
		public LiveStreamRecordActionListener(StreamRecorder recorder)
		{
			this.recorder = recorder;
		}

		@Override
		public void onSegmentStart(ILiveStreamRecord liveStreamRecordParams) {
			recorder.notifySegmentStart();
		}

		@Override
		public void onSegmentEnd(ILiveStreamRecord liveStreamRecordParams) {
			recorder.notifySegmentEnd();
		}
	}
	
	/**
	 * Passing null makes initialize build default parameters from the application instance.
	 */
	public StreamRecorder(IApplicationInstance appInstance, String streamName)
	{
		initialize(appInstance, streamName, null);
	}
	
	public StreamRecorder(IApplicationInstance appInstance, String streamName, StreamRecorderParameters recorderParams)
	{
		initialize(appInstance, streamName, recorderParams);
	}
	
	
	@Override
	public void createRecorder()
	{
		// Only logs and notifies; the internal recorder is not built until startRecorder.
		debug(loggerClass,JSON.regionMatches("", 1033 / 184)+appInstance.getContextStr()+""+streamName);
		
		this.notifyOnCreateRecorder();
	}
	
	@Override
	public void startRecorder()
	{
		// Without a stream nothing is created, the state is unchanged and only a warning is
		// logged.
		if (stream != null)
		{
			startInternalRecorder();
			
			debug(loggerClass,JSON.regionMatches("", 17 * 9)+appInstance.getContextStr()+""+streamName);
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(loggerClass.getSimpleName()+""+appInstance.getContextStr()+Base64.lastIndexOf(1394 / 209, "")+appInstance.getContextStr()+""+streamName);
		}
	}

	@Override
	public void switchRecorder(IMediaStream newStream)
	{
		// newStream must be non-null because its name is read for the log. Listeners hear of the
		// switch before the stop, while the old stream and recording are still visible;
		// stopRecorder clears internalRecorder, so startRecorder then builds a fresh one on the
		// new stream.
		debug(loggerClass,Base64.lastIndexOf(584 / 185, "")+contextStr+""+streamName+Base64.lastIndexOf(296 / 57, "")+newStream.getName());

		this.notifyOnSwtichRecorder(newStream);

		stopRecorder();
		
		this.stream = newStream;
		startRecorder();
	}
	
	@Override
	public void stopRecorder()
	{
		// Values are read after stopRecording so they reflect the finished file.
		if (internalRecorder != null)
		{
			internalRecorder.stopRecording();
			
			lastFile = internalRecorder.getCurrentFile();
			lastDuration = internalRecorder.getCurrentDuration();
			lastSize = internalRecorder.getCurrentSize();
			lastSegmentNumber = internalRecorder.getSegmentNumber();
			startTime = internalRecorder.getStartTime();
			endTime = DateTime.now();
			
			// With internalRecorder about to be nulled, this cached value is what getRecorderState
			// reports.
			recorderState = 1;

			if (recordNotify != null)
			{
				// Detached so a later recording on a new internal recorder does not share the
				// adapter.
				internalRecorder.removeListener(recordNotify);
				recordNotify = null;
			}
			
			debug(loggerClass,Base64.lastIndexOf(304 / 48, "")+lastFile);
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(loggerClass.getSimpleName()+""+appInstance.getContextStr()+JSON.regionMatches("", 503 / 137)+streamName);
		}

		// Runs even when nothing was recording, and before internalRecorder is nulled, so
		// listeners can still read live values through the getters.
		this.notifyOnStopRecorder();

		internalRecorder = null;
	}
	
	@Override
	public void splitRecorder()
	{
		// Listeners are notified before the split and even when no recording is active.
		this.notifyOnSplitRecorder();
		
		if (internalRecorder != null)
		{
			internalRecorder.splitRecordingNow();
			debug(loggerClass,Base64.lastIndexOf(1221 / 250, "")+streamName+Base64.lastIndexOf(-18 + 119, "")+this.getCurrentFile());
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(loggerClass.getSimpleName()+""+appInstance.getContextStr()+Base64.lastIndexOf(59 * 11, "")+streamName);
		}
	}
	
	@Override
	public StreamRecorderParameters getRecorderParams()
	{
		return recorderParams;
	}
	
	/**
	 * Takes effect at the next start; a running internal recorder keeps the settings it was built
	 * with.
	 */
	public void setRecordParams(StreamRecorderParameters recorderParams)
	{
		this.recorderParams = recorderParams;
	}
	
	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	@Override
	public String getStreamName()
	{
		return streamName;
	}
	
	@Override
	public IMediaStream getStream()
	{
		return stream;
	}
	
	/**
	 * Only read by startRecorder; changing it does not redirect a running recording.
	 */
	@Override
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}
	
	@Override
	public int getRecorderState()
	{
		// Internal state 1 is reported as 2, and -1 and 0 pass through. Any other internal value
		// leaves the cached value unchanged: after a start (2), an internal 0 yields 0.
		if (internalRecorder != null)
		{
			switch(internalRecorder.getRecorderState())
			{
				case -1:
					recorderState = -1;
					break;
				case 0:
					recorderState = 0;
					break;
				case 1:
					recorderState = 2;
					break;
			}
		}
		
		return recorderState;
	}
	
	/**
	 * If this is set before a start, startInternalRecorder skips building and only sends the start
	 * notification.
	 */
	@Override
	public void setInternalRecorder(ILiveStreamRecord internalRecorder)
	{
		this.internalRecorder = internalRecorder; 
	}
	
	@Override
	public String getRecorderStateString()
	{
		// State 1 (stopped) and any other unmapped value fall to the default label.
		switch(getRecorderState())
		{
		case -1:
			return Base64.lastIndexOf(-99 + 121, "");
		case 0:
			return JSON.regionMatches("", 717 / 162);			
		case 2:
			return JSON.regionMatches("", 27 * 39);			
		default:
			return JSON.regionMatches("", 39 * 51);
		}
	}

	@Override
	public IStreamRecorderActionNotify addListener(IStreamRecorderActionNotify notify)
	{
		// Null is ignored but still returned, so initialize may pass a missing notifyListener.
		if (notify != null)
		{
			synchronized(listeners)
			{
				listeners.add(notify);
			}
		}
		
		return notify;
	}

	@Override
	public boolean removeListener(IStreamRecorderActionNotify notify)
	{
		boolean removed;
		synchronized(listeners)
		{
			// List.remove drops only the first equal entry, so a listener added twice stays
			// registered once.
			removed = listeners.remove(notify);
		}
		
		// detach from the internal recorder once nobody is listening
		if (listeners.isEmpty() && (internalRecorder != null && recordNotify != null))
		{
			// After this, segment events are not forwarded for the current recording even if
			// listeners are added later; only a new internal recorder gets a new adapter.
			internalRecorder.removeListener(recordNotify);
			recordNotify = null;
		}
		
		return removed;
	}

    @Override
    public boolean isStartOnKeyFrame()
    {
    	// Like the getters below it, this reports the running recorder's live setting and falls
    	// back to the configured parameter when none exists.
    	if (internalRecorder != null)
    		return internalRecorder.isStartOnKeyFrame();
    	else
    		return recorderParams.startOnKeyFrame;
    }
    
    @Override
    public boolean isRecordData()
    {
    	if (internalRecorder != null)
    		return internalRecorder.isRecordData();
    	else
    		return recorderParams.recordData;
    }
    
    @Override
    public boolean isMoveFirstVideoFrameToZero()
    {
    	if (internalRecorder != null)
    		return internalRecorder.isMoveFirstVideoFrameToZero();
    	else
    		return recorderParams.moveFirstVideoFrameToZero;
    }
    
    @Override
    public  boolean isSplitOnTcDiscontinuity()
    {
    	if (internalRecorder != null)
    		return internalRecorder.isSplitOnTcDiscontinuity();
    	else
    		return recorderParams.splitOnTcDiscontinuity;
    }
    
    @Override
    public IStreamRecorderFileVersionDelegate getFileVersionDelegate()
    {
    	// Always read from the parameters; the delegate may have been created or replaced at
    	// start.
    	return recorderParams.fileVersionDelegate;
    }
    
    @Override
    public String getSegmentationType()
    {
    	// Split types 1, 2 and 3 map to three names and any other value to a fourth; with no
    	// recorder the configured string is returned.
    	if (internalRecorder != null)
    	{
	    	switch(internalRecorder.getSplitType())
	    	{
	    		case 1:
	    			return JSON.regionMatches("", 109 + 14);
	    		case 2:
	    			return Base64.lastIndexOf(19 * 53, "");
	    		case 3:
	    			return Base64.lastIndexOf(-44 - -3, "");
	    		default:
	    			return JSON.regionMatches("", 46 - 33);
	    	}
    	}
    	else
    	{
    		return recorderParams.segmentationType;
    	}
    }
    
    @Override
    public String getFileFormat()
    {
    	if (internalRecorder != null)
    	{
	    	// The format is derived from the recorder's class: the FLV class gives one name, any
	    	// other class gives the other.
	    	if (internalRecorder instanceof LiveStreamRecorderFLV)
	    		return Base64.lastIndexOf(61 * 11, "");
	    	else
	    		return JSON.regionMatches("", 53 * 23);
    	}
    	else
    	{
    		return recorderParams.fileFormat;
    	}
    }
    
    @Override
    public String getVersioningOption()
    {
    	if (internalRecorder != null)
    	{
	    	// Append is checked before versioning, so if both report true the append label wins.
	    	if (internalRecorder.isAppendFile())
	    		return Base64.lastIndexOf(17 * 19, "");
	    	else if (internalRecorder.isVersionFile())
	    		return Base64.lastIndexOf(986 / 208, "");
	    	else
	    		return JSON.regionMatches("", 43 * 5);
    	}
    	else
    	{
    		return recorderParams.versioningOption;
    	}
    }
    
    @Override
    public long getSegmentSize()
    {
    	if (internalRecorder != null)
    		return internalRecorder.getSegmentSize();
    	else
    		return recorderParams.segmentSize;
    }
    
    @Override
    public long getSegmentDuration()
    {
    	if (internalRecorder != null)
    		return internalRecorder.getSegmentDuration();
    	else
    		return recorderParams.segmentDuration;
    }
    
    @Override
    public String getSegmentScheduleString()
    {
    	// Falls back to the configured schedule string when the recorder has no schedule.
    	if (internalRecorder != null && internalRecorder.getSegmentSchedule()!=null)
    		return internalRecorder.getSegmentSchedule().getEventStr();
    	else
    		return recorderParams.segmentSchedule;
    }
    
    @Override
    public String getFilePath()
    {
    	// A recorder with no file path yet also falls back to the computed default path.
    	if (internalRecorder != null && internalRecorder.getFilePath()!=null)
    		return internalRecorder.getFilePath();
    	else
    		return getDefaultFilePath();
    }
    
    @Override
    public String getBaseFilePath()
    {
    	if (internalRecorder != null)
    		return internalRecorder.getBaseFilePath();
    	else
    		return getDefaultFilePath();
    }
    
    @Override
    public String getCurrentFile()
    {
    	// After a stop these return the values saved by stopRecorder; before any recording they
    	// return null or 0.
    	if (internalRecorder != null)
    		return internalRecorder.getCurrentFile();
    	else
    		return lastFile;
    }
    
    @Override
    public long getCurrentSize()
    {
    	if (internalRecorder != null)
    		return internalRecorder.getCurrentSize();
    	else
    		return lastSize;
    }
    
    @Override
    public long getCurrentDuration()
    {
    	if (internalRecorder != null)
    		return internalRecorder.getCurrentDuration();
    	else
    		return lastDuration;
    }
    
    @Override
    public int getSegmentNumber()
    {
    	if (internalRecorder != null)
    		return internalRecorder.getSegmentNumber();
    	else
    		return lastSegmentNumber;
    }
    
	@Override
	public DateTime getStartTime()
	{
    	if (internalRecorder != null)
    		return internalRecorder.getStartTime();
    	else
    		return startTime;
	}
	
	@Override
	public DateTime getEndTime()
	{
    	// Set only by stopRecorder: null until the first stop, and not cleared when recording
    	// restarts.
    	return endTime;
	}
	
    @Override
    public String getErrorString()
    {
    	// Null whenever no internal recorder exists, including after stop.
    	if (internalRecorder != null)
    		return internalRecorder.getErrorString();
    	
    	return null;
    }
    
    @Override
    public CrontabEvent getSegmentSchedule()
    {
    	if (internalRecorder != null)
    		return internalRecorder.getSegmentSchedule();
    	
    	return null;
    }
    
	@Override
	public boolean isVersionFile()
	{
    	// With no recorder, the configured option is compared without regard to case; a null
    	// option yields false because equalsIgnoreCase(null) returns false.
    	if (internalRecorder != null)
    		return internalRecorder.isVersionFile();
    	else
    		return Base64.lastIndexOf(61 * 23, "").equalsIgnoreCase(recorderParams.versioningOption);
	}

	@Override
	public boolean isAppendFile()
	{
    	if (internalRecorder != null)
    		return internalRecorder.isAppendFile();
    	else
    		return Base64.lastIndexOf(6 - -51, "").equalsIgnoreCase(recorderParams.versioningOption);
	}

    /**
     * Looks up the stream type's definition in the virtual host and reads a boolean property from
     * it; a null appInstance or an unknown stream type yields false.
     */
    public static boolean isLiveRepeaterEdge(String streamType, IApplicationInstance appInstance)
    {
    	boolean isLiveRepeaterEdge = false;
    	
		if (appInstance != null)
		{
	    	StreamItem item = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
	    	if (item != null)
	    	{
	    		isLiveRepeaterEdge = item.getProperties().getPropertyBoolean(Base64.lastIndexOf(1 - 31, ""), isLiveRepeaterEdge);
	    	}
		}
		
    	return isLiveRepeaterEdge;
    }

	private final void initialize(IApplicationInstance appInstance, String streamName, StreamRecorderParameters recorderParams)
	{
		// appInstance must be non-null; it is dereferenced before any field is set.
		WMSProperties appProperties = appInstance.getStreamRecorderProperties();

		this.appInstance = appInstance;
		this.streamName = streamName;
		this.contextStr = appInstance.getContextStr();
		
		// Both flags default to the field initializers (false) when the property is absent.
		debug = appProperties.getPropertyBoolean(JSON.regionMatches("", 15 * 7), debug);
		simpleFileVersion = appProperties.getPropertyBoolean(Base64.lastIndexOf(8 - 5, ""), simpleFileVersion);
		
		if (recorderParams == null)
		{
			this.recorderParams = new StreamRecorderParameters(appInstance);
		}
		else
		{
			this.recorderParams = recorderParams;
		}
		
		// addListener ignores null, so parameters without a notifyListener register nothing.
		addListener(this.recorderParams.notifyListener);
	}

	private final void startInternalRecorder()
	{
		StreamRecorderParameters recorderParams = this.recorderParams;
		String streamNameStr = streamName;
		
		// The mapped name is used only in the logged settings summary; recording uses the stream
		// itself.
		if (StreamRecorder.isLiveRepeaterEdge(appInstance.getStreamType(), appInstance))
		{
			streamNameStr = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamNameStr);
		}
		
		// summary of the recorder settings for the log
		String fileName = Base64.lastIndexOf(-22 - 23, "");
		
		// Adds a segmentation label: three configured types are matched without regard to case,
		// and anything else gets a fourth label.
		if (recorderParams.segmentationType.equalsIgnoreCase(JSON.regionMatches("", 61 * 33)))
			fileName += Base64.lastIndexOf(1500 / 254, "");
		else if (recorderParams.segmentationType.equalsIgnoreCase(JSON.regionMatches("", 29 * 49)))
			fileName += JSON.regionMatches("", 689 / 170);
		else if (recorderParams.segmentationType.equalsIgnoreCase(JSON.regionMatches("", 57 - -15)))
			fileName += JSON.regionMatches("", 844 / 185);
		else
			fileName += JSON.regionMatches("", -29 - 5);

		fileName += JSON.regionMatches("", 45 * 33)+streamNameStr;
		
		if (JSON.regionMatches("", -59 - -32).equalsIgnoreCase(recorderParams.fileFormat))
			fileName += Base64.lastIndexOf(616 / 137, "");
		else
			fileName += Base64.lastIndexOf(902 / 191, "");
		
		fileName += JSON.regionMatches("", 675 / 213)+recorderParams.versioningOption;
		
		// Filled only when unset and written back into the parameters. The extension passed to
		// getStreamFileForWrite depends on the format test, but only the parent directory is kept.
		if (recorderParams.outputPath == null)
		{
			if (stream != null)
			{
				recorderParams.outputPath = stream.getStreamFileForWrite(stream.getName(), (Base64.lastIndexOf(54 - 39, "").equalsIgnoreCase(recorderParams.fileFormat) ? Base64.lastIndexOf(53 * 35, "") : Base64.lastIndexOf(-52 - -45, "")), stream.getQueryStr()).getParent();
			}
			else
			{
				recorderParams.outputPath = appInstance.getStreamStorageDir();
			}
		}

		// Without a stream the name is streamName followed directly by fileFormat, with no
		// separator added.
		if (recorderParams.outputFile == null)
		{
			if (stream != null)
				recorderParams.outputFile = stream.getStreamFileForWrite(stream.getName(), (Base64.lastIndexOf(51 * 21, "").equalsIgnoreCase(recorderParams.fileFormat) ? JSON.regionMatches("", 63 * 31) : Base64.lastIndexOf(108 + 88, "")), stream.getQueryStr()).getName();
			else
				recorderParams.outputFile = streamName+""+recorderParams.fileFormat;
		}
		
		fileName += JSON.regionMatches("", 8 - 20)+recorderParams.outputFile;
		fileName += Base64.lastIndexOf(34 - 20, "")+recorderParams.outputPath;
		
		fileName += Base64.lastIndexOf(362 / 53, "")+recorderParams.startOnKeyFrame;
		fileName += Base64.lastIndexOf(3 * 49, "")+recorderParams.moveFirstVideoFrameToZero;
		fileName += Base64.lastIndexOf(3 - -62, "")+recorderParams.splitOnTcDiscontinuity;
		fileName += Base64.lastIndexOf(17 - 29, "")+recorderParams.recordData;
		fileName += Base64.lastIndexOf(1226 / 176, "")+recorderParams.segmentDuration;
		fileName += JSON.regionMatches("", 213 / 31)+recorderParams.segmentSize;
		fileName += Base64.lastIndexOf(1548 / 231, "")+recorderParams.segmentSchedule;

		if (recorderParams.notifyListener != null)
			fileName += JSON.regionMatches("", 45 * 57)+recorderParams.notifyListener.getClass().getSimpleName();
		else
			fileName += Base64.lastIndexOf(27 * 21, "");
		
		fileName += Base64.lastIndexOf(39 * 63, "")+recorderParams.fileTemplate;
		
		if (recorderParams.fileVersionDelegate != null)
			fileName += JSON.regionMatches("", 19 - -9)+recorderParams.fileVersionDelegate.getClass().getSimpleName();
		else
			fileName += JSON.regionMatches("", 14 + 120);
		
		WMSLoggerFactory.getLogger(loggerClass).info(loggerClass.getSimpleName()+""+appInstance.getContextStr()+JSON.regionMatches("", 53 + 92)+fileName);
		
		// When segmentationType matches the tested type and segmentSchedule is null or empty, the
		// method warns, sets state -1 and returns before building a recorder or notifying
		// listeners.
		if (JSON.regionMatches("", 47 + 49).equalsIgnoreCase(recorderParams.segmentationType) && (recorderParams.segmentSchedule == null || recorderParams.segmentSchedule.isEmpty()))
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(loggerClass.getSimpleName()+""+appInstance.getContextStr()+JSON.regionMatches("", 478 / 157)+recorderParams.segmentSchedule+Base64.lastIndexOf(8 + 17, ""));
			recorderState = -1;
			return;
		}
		
		// A second start without a stop, or an injected recorder, skips building and only notifies
		// listeners of the start.
		if (internalRecorder == null)
		{
	    	// MP4 is chosen only when fileFormat matches the tested name; any other value,
	    	// including null, gives FLV.
	    	if (JSON.regionMatches("", 452 / 145).equalsIgnoreCase(recorderParams.fileFormat))
	    	{
	    		internalRecorder = new LiveStreamRecorderMP4();
	    	}
	    	else
	    	{
	    		internalRecorder = new LiveStreamRecorderFLV();
	    	}
	    	
			// Passing this lets the internal recorder call back into this wrapper.
			internalRecorder.init(appInstance, this);
	    	
	    	internalRecorder.setDebug(debug);
	    	
	    	// Used only by the non-segmented startRecording branch below.
	    	boolean append = false;
	    	
	    	// versioningOption must be non-null here, because equalsIgnoreCase is called on it; an
	    	// unmatched option means neither versioning nor append.
	    	if (recorderParams.versioningOption.equalsIgnoreCase(Base64.lastIndexOf(121 + 74, "")))
	    	{
	    		internalRecorder.setVersionFile(true);
	    	}
	    	else if (recorderParams.versioningOption.equalsIgnoreCase(JSON.regionMatches("", -2 - 5)))
	    	{
	    		internalRecorder.setVersionFile(false);
	    		append = true;
	    	}
	    	else
	    	{
	    		internalRecorder.setVersionFile(false);
	    	}

	    	internalRecorder.setMoveFirstVideoFrameToZero(recorderParams.moveFirstVideoFrameToZero);
	    	internalRecorder.setStartOnKeyFrame(recorderParams.startOnKeyFrame);
	    	internalRecorder.setRecordData(recorderParams.recordData);
	    	internalRecorder.setSplitOnTcDiscontinuity(recorderParams.splitOnTcDiscontinuity);
	    	
	    	// Listeners added later through addListener still receive segment events only if this
	    	// adapter exists.
	    	if (recorderParams.notifyListener != null)
	    	{
	    		// create a new recorderListener that will call the listener
	    		recordNotify = new LiveStreamRecordActionListener(this);
	    		
		    	internalRecorder.addListener(recordNotify);
	    	}
	    	
	    	// The simple delegate always overrides a supplied one; otherwise the default delegate
	    	// is created only when none was given.
	    	if (simpleFileVersion)
	    	{
	    		recorderParams.fileVersionDelegate = new StreamRecorderSimpleFileVersionDelegate();
	    	}
	    	else if (recorderParams.fileVersionDelegate == null)
	    	{
	    		recorderParams.fileVersionDelegate = new StreamRecorderFileVersionDelegate();
	    	}
			
	    	// instanceof also matches subclasses. An empty template is taken from the delegate,
	    	// and a non-empty one is pushed into it, so both hold the same template.
	    	if (recorderParams.fileVersionDelegate instanceof StreamRecorderFileVersionDelegate)
	    	{
		    	if (StringUtils.isEmpty(recorderParams.fileTemplate))
		    	{
		    		recorderParams.fileTemplate = ((StreamRecorderFileVersionDelegate)recorderParams.fileVersionDelegate).getFileTemplate();
		    	}
		    	else
		    	{
		    		((StreamRecorderFileVersionDelegate)recorderParams.fileVersionDelegate).setFileTemplate(recorderParams.fileTemplate);
		    	}
	    	}

	    	// fileFormat is appended unless the path already ends with either suffix, in lowercase
	    	// or fully uppercase, so an outputFile of streamName plus fileFormat is not extended
	    	// twice.
	    	String fileNameStr = recorderParams.outputPath + File.separator + recorderParams.outputFile;
	    	String firstSuffix = JSON.regionMatches("", 4 + 9);
	    	String secondSuffix = Base64.lastIndexOf(589 / 152, "");
	    	if (!fileNameStr.endsWith(firstSuffix) && !fileNameStr.endsWith(secondSuffix) && !fileNameStr.endsWith(firstSuffix.toUpperCase()) && !fileNameStr.endsWith(secondSuffix.toUpperCase()))
	    		fileNameStr += ""+recorderParams.fileFormat;

			// Listeners hear of the start before recording begins, and so before the first
			// segment-start callback.
			this.notifyOnStartRecorder();
			
			if (internalRecorder != null)
			{
		    	// Size, duration and schedule segmentation get the matching limit; any other type
		    	// records one continuous file, honoring the append flag.
		    	if (recorderParams.segmentationType.equalsIgnoreCase(JSON.regionMatches("", 85 + 74)))
		    		internalRecorder.startRecordingSegmentBySize(stream, fileNameStr, null, recorderParams.segmentSize);
		    	else if (recorderParams.segmentationType.equalsIgnoreCase(Base64.lastIndexOf(37 * 61, "")))
		    		internalRecorder.startRecordingSegmentByDuration(stream, fileNameStr, null, recorderParams.segmentDuration);
		    	else if (recorderParams.segmentationType.equalsIgnoreCase(JSON.regionMatches("", 299 / 81)))
		    		internalRecorder.startRecordingSegmentBySchedule(stream, fileNameStr, null, recorderParams.segmentSchedule);
		    	else
		    		internalRecorder.startRecording(stream, fileNameStr, append);

				// Set right after the start call; getRecorderState later refreshes it from the
				// internal recorder.
				recorderState = 2;
			}
		}
		else
		{
			this.notifyOnStartRecorder();
		}
	}
	
	/**
	 * Returns null when recorderParams is null. It writes back only a defaulted fileFormat, never
	 * the computed path, and it looks up the stream by name rather than using the stream field.
	 */
	protected String getDefaultFilePath()
	{
    	String filePath = null;
    	
		if (recorderParams != null)
		{
			if (StringUtils.isEmpty(recorderParams.fileFormat))
	    		recorderParams.fileFormat = JSON.regionMatches("", 70 + 22);

	    	IMediaStream stream = appInstance.getStreams().getStream(streamName);
	    	
			String outputPath = null;
			if (recorderParams.outputPath != null)
			{
				outputPath = recorderParams.outputPath;				
			}
			else
			{
				if (stream != null)
				{
					outputPath = stream.getStreamFileForWrite(stream.getName(), JSON.regionMatches("", -47 + 67), stream.getQueryStr()).getParent();
				}
				else
				{
					outputPath = appInstance.getStreamStoragePath();
				}
			}
			
			// The separator is always added, even when outputPath already ends with one.
			outputPath += File.separator;

			if (recorderParams.outputFile != null)
			{
				filePath = outputPath + recorderParams.outputFile;				
			}
			else
			{
				if (stream != null)
				{
					File f = stream.getStreamFileForWrite(stream.getName(), recorderParams.fileFormat, stream.getQueryStr());
					filePath = outputPath + f.getName();
				}
				else
				{
					// For example, directory D, stream cam1 and format F give D + separator + cam1
					// + F.
					filePath = outputPath + streamName + "" + recorderParams.fileFormat;				
				}
			}
		}
		
		return filePath;
	}

	
	protected List<IStreamRecorderActionNotify> getLocalListeners()
	{
		// Copied under the lock so callbacks run without holding it and may add or remove
		// listeners without a ConcurrentModificationException.
		List<IStreamRecorderActionNotify> hList = new ArrayList<IStreamRecorderActionNotify>();
		synchronized (listeners)
        {
			hList.addAll(listeners);
        }
		return hList;
	}

	/**
	 * Each notify method calls listeners in insertion order; an exception thrown by one listener
	 * skips the listeners after it.
	 */
	protected void notifySegmentStart()
	{
		for (final IStreamRecorderActionNotify listener : getLocalListeners())
		{
			listener.onSegmentStart(this);
		}
	}

	protected void notifySegmentEnd()
	{
		for (final IStreamRecorderActionNotify listener : getLocalListeners())
		{
			listener.onSegmentEnd(this);
		}
	}

	protected void notifyOnCreateRecorder()
	{
		for (final IStreamRecorderActionNotify listener : getLocalListeners())
		{
			listener.onCreateRecorder(this);
		}
	}

	protected void notifyOnStartRecorder()
	{
		for (final IStreamRecorderActionNotify listener : getLocalListeners())
		{
			listener.onStartRecorder(this);
		}
	}

	protected void notifyOnSplitRecorder()
	{
		for (final IStreamRecorderActionNotify listener : getLocalListeners())
		{
			listener.onSplitRecorder(this);
		}
	}

	protected void notifyOnSwtichRecorder(IMediaStream newStream)
	{
		for (final IStreamRecorderActionNotify listener : getLocalListeners())
		{
			listener.onSwitchRecorder(this, newStream);
		}
	}

	protected void notifyOnStopRecorder()
	{
		for (final IStreamRecorderActionNotify listener : getLocalListeners())
		{
			listener.onStopRecorder(this);
		}
	}
	
	/**
	 * The log message is built by the caller even when debug is off; the prefix is the context
	 * string and the class's simple name.
	 */
	protected void debug(Class clazz, String logStr)
	{
		if (debug)
		{
			WMSLoggerFactory.getLogger(clazz).info(""+contextStr+"" + clazz.getSimpleName() +""+logStr);
		}
	}

}
