/*
 * Base class for live stream recorders: it holds the recording settings, the segment-splitting
 * state and the listener list that concrete subclasses use when they record. The init method must
 * run first. It reads application properties into the settings, and for every property present it
 * sets an overridden flag. Once a flag is set, the matching setter ignores later values and only
 * logs a debug message. Segment limits and the split request are written under writeLock.
 * Listeners are notified from a copied snapshot, and schedule events are handed to the virtual
 * host thread pool as a cron worker task.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;
import com.lanteza.wms.util.crontab.CrontabParser;
import com.lanteza.wms.util.crontab.ICrontabEventHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Implements the crontab handler interface so the recorder itself can receive schedule events;
 * createSegmentSchedule attaches whichever handler it is given to the parsed event.
 */
public abstract class LiveStreamRecorderBase implements ILiveStreamRecord, ICrontabEventHandler
{
	private static final Class<LiveStreamRecorderBase> logClass = LiveStreamRecorderBase.class;
	
	/**
	 * Default segment duration: 0x0F * 0xea60 = 15 * 60000 = 900000.
	 */
	public static final int DEFAULT_SEGMENTDURATION = 0x0F * 0xea60;	
	/**
	 * Default segment size: 0x0a * 0x400 * 0x400 = 10 * 1024 * 1024 = 10485760.
	 */
	public static final int DEFAULT_SEGMENTSIZE = 0x0a * 0x400 *0x400;			
	public static final boolean DEFAULT_RECORDDATA = false;
	public static final boolean DEFAULT_STARTONKEYFRAME = true;
	public static final boolean DEFAULT_USESIMPLEFILEVERSIONNAMING = false;
	public static final String DEFAULT_BASEFILEDIR = null; 
	public static final String DEFAULT_OPTION = null; 
	public static final String DEFAULT_SEGMENTSCHEDULE = ""; 
	public static final boolean DEFAULT_SPLITONTCDISCONTINUITY = false;
	public static final boolean DEFAULT_MOVEFIRSTVIDEOFRAMETOZERO = true;
	public static final boolean DEFAULT_USECALCULATEDAUDIOTIMECODES = true;
	public static final boolean DEFAULT_DEBUG = false;
	
	protected IStreamRecorder streamRecorder = null;
	protected LiveStreamRecorderWorker worker = null;
	protected IMediaStream stream = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamRecordActionNotifier streamNotifier = null;
	/**
	 * Guards writes to segmentSize, segmentDuration and splitNow; getWriteLock exposes it so other
	 * code can read these values under the same lock.
	 */
	protected Object writeLock = new Object();
	protected ILiveStreamRecordFileVersionDelegate fileVersionDelegate = null;
	protected String baseFilePath = null;
	/**
	 * The only value tested in this class is 1, in onCronEvent, where it means segments are split
	 * on a schedule.
	 */
	protected int splitType = 0;			
	protected boolean splitNow = false;
	protected long currentSize = 0;
	protected long currentDuration = 0;
	protected LiveStreamRecordCronEventWorker cronEventWorker = null;
	/**
	 * Guarded by synchronizing on the list itself; readers take a copy through getLocalListeners.
	 */
	protected List<ILiveStreamRecordNotify> listeners = new ArrayList<ILiveStreamRecordNotify>();
	protected File file = null;
	protected int segmentNumber = 0;	
	protected DateTime recordStartTime = null;
	protected String contextStr = "";
	protected String currentOutputFile = null;
	private boolean debug = DEFAULT_DEBUG;
	private boolean splitOnTcDiscontinuity = DEFAULT_SPLITONTCDISCONTINUITY;				
	private boolean useSimpleFileVersionNaming = DEFAULT_USESIMPLEFILEVERSIONNAMING;
	private boolean moveFirstVideoFrameToZero = DEFAULT_MOVEFIRSTVIDEOFRAMETOZERO;
	private boolean useCalculatedAudioTimecodes = DEFAULT_USECALCULATEDAUDIOTIMECODES;
	private String filePath = null;
	private boolean versionFile = false;
	private boolean appendFile = false; 
	private boolean startOnKeyFrame = DEFAULT_STARTONKEYFRAME;
	private boolean recordData = DEFAULT_RECORDDATA;
	private long segmentSize = DEFAULT_SEGMENTSIZE;
	private long segmentDuration = DEFAULT_SEGMENTDURATION;
	private String segmentScheduleExpr = JSON.regionMatches("", 20 - 14);
	private String fileOption = DEFAULT_OPTION;
	private CrontabEvent segmentScheduleEvent = null;
	private String baseFileDir = DEFAULT_BASEFILEDIR;
	/**
	 * Set to -1 by init when a configured file version delegate class cannot be loaded;
	 * errorString is stored alongside it.
	 */
	private int recorderState = 0;
	private String errorString = null;
	/**
	 * Each overridden flag below is set only by init when the matching property key exists; from
	 * then on the matching setter leaves the value unchanged.
	 */
	private boolean baseFileDirOverridden = false;
	private boolean fileOptionOverridden = false;
	private boolean startOnKeyFrameOverridden = false;
	private boolean recordDataOverridden = false;
	private boolean segmentSizeOverridden = false;
	private boolean segmentDurationOverridden = false;
	private boolean segmentScheduleOverridden = false;
	private boolean fileVersionDelegateClassLoaded = false;
	
	abstract public void startRecording(IMediaStream stream, boolean versionFile);
	abstract public void startRecording(IMediaStream stream, String fileName, boolean versionFile);
	abstract public void startRecording(IMediaStream stream, String fileName, boolean versionFile, Map<String,Object> recordingMetadataMap);
	abstract public void startRecording(IMediaStream stream, String fileName, boolean versionFile,Map<String,Object> recordingMetadataMap, int actionOnExists);
	abstract public void startRecordingSegmentBySize(IMediaStream stream, String baseFileName, Map<String,Object> recordingMetadataMap, long segmentSize);
	abstract public void startRecordingSegmentByDuration(IMediaStream stream, String baseFileName, Map<String,Object> recordingMetadataMap, long segmentDuration);
	abstract public void startRecordingSegmentBySchedule(IMediaStream stream, String baseFileName, Map<String,Object> recordingMetadataMap, String crontabExpr);
	
	abstract public void stopRecording();	
	abstract public void onPublish();					
	abstract public void onUnPublish();					
	abstract public void workStop();
	abstract public void work();
	
	public void init(IApplicationInstance appInstance)
	{
		init(appInstance, null);
	}

	/**
	 * The recorder may be null, as in the single-argument form. Fields are filled from properties
	 * in a fixed order: debug first, so the later debug calls respect it, then the plain flags,
	 * then the delegate choice and the overridable settings.
	 */
	public void init(IApplicationInstance appInstance, IStreamRecorder streamRecorder)
	{
		WMSProperties props = appInstance.getProperties();
		
		this.streamRecorder = streamRecorder;
		this.appInstance = appInstance;
		this.contextStr = appInstance.getContextStr();
		
		// Created once per init and reused for every schedule event that onCronEvent submits.
		this.cronEventWorker = new LiveStreamRecordCronEventWorker(this);
		debug = props.getPropertyBoolean(Base64.lastIndexOf(-40 + 93, ""), debug);
		debug(logClass, Base64.lastIndexOf(15 - 2, ""));
	
		splitOnTcDiscontinuity = props.getPropertyBoolean(Base64.lastIndexOf(502 / 125, ""), splitOnTcDiscontinuity);
		useSimpleFileVersionNaming = props.getPropertyBoolean(JSON.regionMatches("", 587 / 109), useSimpleFileVersionNaming);
	    useCalculatedAudioTimecodes = props.getPropertyBoolean(Base64.lastIndexOf(35 - -35, ""), useCalculatedAudioTimecodes);
		
		// This default delegate can still be replaced below by a class named in the properties.
		if(useSimpleFileVersionNaming)
			this.fileVersionDelegate = new LiveStreamRecordSimpleFileVersionDelegate();
		else
			this.fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
		
		// baseFileDir is replaced only when the key exists; setFilePath then relocates every file
		// path into this directory.
		if(props.containsKey(Base64.lastIndexOf(74 + 121, ""))){
			baseFileDir = props.getPropertyStr(JSON.regionMatches("", 1139 / 197), baseFileDir);
			baseFileDirOverridden = true;
		}
		
		if(props.containsKey(Base64.lastIndexOf(-43 - 51, "")))
		{
			// Three option values are matched case-insensitively, and each sets appendFile and
			// versionFile together. Any other value leaves both flags as they were, yet
			// fileOptionOverridden is still set, so the two setters are locked either way.
			fileOption = props.getPropertyStr(JSON.regionMatches("", 31 + 79));
			
			if(fileOption.equalsIgnoreCase(Base64.lastIndexOf(55 + 9, "")))
			{
				appendFile = true;
				versionFile = false;
			}

			if(fileOption.equalsIgnoreCase(Base64.lastIndexOf(3 * 31, "")))
			{
				appendFile = false;
				versionFile = false;
			}

			if(fileOption.equalsIgnoreCase(Base64.lastIndexOf(163 / 33, "")))
			{
				appendFile = false;
				versionFile = true;
			}

			fileOptionOverridden = true;
		}
		
		if(props.containsKey(Base64.lastIndexOf(15 * 29, "")))
		{
			startOnKeyFrame = props.getPropertyBoolean(JSON.regionMatches("", 512 / 121), startOnKeyFrame);
			startOnKeyFrameOverridden = true;
		}

		if(props.containsKey(Base64.lastIndexOf(-40 - -45, "")))
		{
			recordData = props.getPropertyBoolean(JSON.regionMatches("", -21 - 22), recordData);
			recordDataOverridden = true;
		}
		
		if(props.containsKey(Base64.lastIndexOf(72 + 8, "")))
		{
			segmentSize = props.getPropertyLong(JSON.regionMatches("", 45 * 63), segmentSize);
			segmentSizeOverridden = true;
		}
		
		if(props.containsKey(JSON.regionMatches("", 900 / 142)))
		{
			segmentDuration = props.getPropertyLong(Base64.lastIndexOf(61 - 29, ""), segmentDuration);
			segmentDurationOverridden = true;
		}
		
		if(props.containsKey(Base64.lastIndexOf(47 * 19, "")))
		{
			segmentScheduleExpr = props.getPropertyStr(JSON.regionMatches("", 197 / 54), segmentScheduleExpr);
			segmentScheduleOverridden = true;
		}
		
		// The named class is loaded by reflection and built through newInstance, so it needs an
		// accessible no-argument constructor and must implement the delegate interface, or the
		// cast fails.
		if(props.containsKey(JSON.regionMatches("", 114 + 2)))
		{
			String fileVersionDelegateClassName = props.getPropertyStr(JSON.regionMatches("", 25 * 31), null);
			if(fileVersionDelegateClassName != null)
			{
				try
				{
					Class<?> chkClass = Class.forName(fileVersionDelegateClassName);
					if(chkClass != null)
					{
						this.fileVersionDelegate = (ILiveStreamRecordFileVersionDelegate)chkClass.newInstance();
						// Marks the delegate as configuration-supplied, which makes
						// setFileVersionDelegate keep it instead of replacing it.
						fileVersionDelegateClassLoaded = true;
					}
					else
						WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName()+""+contextStr+JSON.regionMatches("", 124 - 14)+fileVersionDelegateClassName+JSON.regionMatches("", 105 - 27));
				}
				catch (Exception e) 
				{
					// On any failure the recorder state becomes -1 with the exception message, and
					// the delegate chosen earlier stays in place.
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName()+""+contextStr+Base64.lastIndexOf(996 / 147, "")+fileVersionDelegateClassName+" ", e);
				}
			}
		}

	}
	
	
	public int getSplitType() 
	{
		return splitType;
	}

	public long getSegmentSize()
	{
		return segmentSize;
	}

	public long getSegmentDuration()
	{
		return segmentDuration;
	}

	public long getCurrentSize()
	{
		return this.currentSize;
	}
	
	public long getCurrentDuration()
	{
		return this.currentDuration;
	}
	
	/**
	 * When the size came from properties, the argument is dropped and a differing value is only
	 * logged; otherwise the value is written under writeLock.
	 */
	public void setSegmentSize(long segmentSize)
	{
		if(segmentSizeOverridden)
		{
			if(segmentSize != this.segmentSize)
				debug(logClass, JSON.regionMatches("", 96 - 79)+this.segmentSize);
			return;
		}
		
		synchronized(writeLock)
		{
			this.segmentSize = segmentSize;
		}
	}

	public void setSegmentDuration(long segmentDuration) 
	{
		if(segmentDurationOverridden)
		{
			if(segmentDuration != this.segmentDuration)
				debug(logClass, Base64.lastIndexOf(18 - 8, "")+this.segmentDuration);
			return;
		}
		
		synchronized(writeLock)
		{
			this.segmentDuration = segmentDuration;
		}
	}
	
	/**
	 * Parses the configured expression when the schedule came from properties, otherwise the one
	 * passed in. The resulting event is stored, so getSegmentSchedule returns it afterwards, and
	 * it is bound to the given handler.
	 */
	public CrontabEvent createSegmentSchedule(String crontabExpr, ICrontabEventHandler crontabEventHandler, boolean checkNow)
	{
		String chkSegmentScheduleExpr = this.segmentScheduleExpr;

		if(segmentScheduleOverridden)
		{
			if(crontabExpr != this.segmentScheduleExpr)
			{
				debug(logClass, JSON.regionMatches("", 1056 / 174)+this.segmentScheduleExpr);
			}
		}
		else
			chkSegmentScheduleExpr = crontabExpr;
		
		segmentScheduleEvent = CrontabParser.parseString(chkSegmentScheduleExpr, debug);
		segmentScheduleEvent.setEventHandler(crontabEventHandler);
		
		return segmentScheduleEvent;
	}
	
	public CrontabEvent getSegmentSchedule()
	{
		return segmentScheduleEvent;
	}
	
	public int getSegmentNumber()
	{
		return this.segmentNumber;
	}
	
	public String getBaseFilePath()
	{
		return this.baseFilePath;
	}
	
	public void setBaseFilePath(String baseFilePath)
	{
		this.baseFilePath = baseFilePath;
	}
	
	public String getCurrentFile()
	{
		return this.currentOutputFile;
	}
	
	/**
	 * A delegate passed here replaces the current one only if none was loaded from properties. The
	 * final null check guarantees a non-null delegate: for example, passing null with nothing
	 * loaded installs a new LiveStreamRecordFileVersionDelegate.
	 */
	public void setFileVersionDelegate(ILiveStreamRecordFileVersionDelegate fileVersionDelegate) 
	{
		if(this.fileVersionDelegateClassLoaded==false)
			this.fileVersionDelegate = fileVersionDelegate;
		else if(this.fileVersionDelegate!=null && this.fileVersionDelegate.getClass().toString() != fileVersionDelegate.getClass().toString())
		{
			debug(logClass, JSON.regionMatches("", 703 / 124)+this.fileVersionDelegate.getClass().toString());
		}
		
		if(this.fileVersionDelegate==null)
		{
			this.fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
			debug(logClass, JSON.regionMatches("", -66 - -13)+this.fileVersionDelegate.getClass().toString());			
		}
	}
	
	public ILiveStreamRecordFileVersionDelegate getFileVersionDelegate()
	{
		return this.fileVersionDelegate;
	}	
	
	public String getFilePath()
	{
		return this.filePath;
	}
	
	/**
	 * With a configured base directory, only the file name is kept and joined to it with the
	 * platform separator. For example, with baseFileDir "/data" and filePath "/tmp/a/b.mp4" on a
	 * Unix system, the result is "/data/b.mp4". Without one, the path is stored as given.
	 */
	public void setFilePath(String filePath)
	{
		if(baseFileDirOverridden)
		{
			if(filePath != this.filePath)
			{
				String fileName = File.separator + new File(filePath).getName();
				this.filePath = baseFileDir+fileName;
				debug(logClass, Base64.lastIndexOf(10 + 66, "")+this.filePath);
			}
		}
		else
			this.filePath = filePath;
	}	
	
	/**
	 * stream is null until it is assigned, so calling this before then throws
	 * NullPointerException.
	 */
	public String getStreamName()
	{
		return this.stream.getName();
	}
	
	public DateTime getStartTime()
	{
		return this.recordStartTime;
	}
	
	public boolean isStartOnKeyFrame() 
	{
		return startOnKeyFrame;
	}

	/**
	 * Ignored when the key frame setting came from properties; a differing argument is only
	 * logged.
	 */
	public void setStartOnKeyFrame(boolean startOnKeyFrame) 
	{
		if(startOnKeyFrameOverridden)
		{
			if(startOnKeyFrame != this.startOnKeyFrame)
				debug(logClass, JSON.regionMatches("", 1140 / 234)+this.startOnKeyFrame);
			return;
		}
		
		this.startOnKeyFrame = startOnKeyFrame;
	}
	
	public boolean isRecordData()
	{
		return recordData;
	}
	
	/**
	 * Ignored when the record-data setting came from properties; a differing argument is only
	 * logged.
	 */
	public void setRecordData(boolean recordData)
	{
		if(recordDataOverridden)
		{
			if(recordData != this.recordData)
				debug(logClass, Base64.lastIndexOf(-30 - -60, "")+this.recordData);
			return;
		}
		this.recordData = recordData;
	}
	
	public boolean isVersionFile()
	{
		return this.versionFile;
	}
	
	/**
	 * Locked by the file option property; the debug message reports the configured option rather
	 * than the flag value.
	 */
	public void setVersionFile(boolean versionFile)
	{
		if(fileOptionOverridden)
		{
			if(versionFile != this.versionFile)
				debug(logClass, Base64.lastIndexOf(875 / 126, "")+this.fileOption);
			return;
		}
		this.versionFile = versionFile;
	}
	
	public boolean isAppendFile()
	{
		return this.appendFile;
	}
	
	/**
	 * Shares the file option lock with setVersionFile, because init sets both flags from the same
	 * option.
	 */
	public void setAppendFile(boolean appendFile)
	{
		if(fileOptionOverridden)
		{
			if(appendFile != this.appendFile)
				debug(logClass, Base64.lastIndexOf(37 * 63, "")+this.fileOption);
			return;
		}
		this.appendFile = appendFile;
	}
	
	public boolean isSplitOnTcDiscontinuity() 
	{
		return splitOnTcDiscontinuity;
	}

	/**
	 * Unlike the overridable setters, this has no lock, so it replaces the value init read from
	 * properties.
	 */
	public void setSplitOnTcDiscontinuity(boolean splitOnTcDiscontiguity) 
	{
		this.splitOnTcDiscontinuity = splitOnTcDiscontiguity;
	}

	public Object getWriteLock()
	{
		return this.writeLock;
	}
	
	public boolean isMoveFirstVideoFrameToZero() 
	{
		return moveFirstVideoFrameToZero;
	}

	public void setMoveFirstVideoFrameToZero(boolean moveFirstVideoFrameToZero) 
	{
		this.moveFirstVideoFrameToZero = moveFirstVideoFrameToZero;
	}

	public boolean isDebug() 
	{
		return debug;
	}

	public void setDebug(boolean debug) 
	{
		this.debug = debug;
	}
	
	public int getRecorderState() 
	{
		return recorderState;
	}
	
	public void setRecorderState(int recorderState)
	{
		setRecorderState(recorderState, null);
	}
	
	/**
	 * The error string is replaced on every call, so the single-argument form clears any earlier
	 * message.
	 */
	public void setRecorderState(int recorderState, String errorString)
	{
		this.recorderState = recorderState;
		this.errorString = errorString;
	}
	
	public String getErrorString() 
	{
		return errorString;
	}
	
	/**
	 * Sets the request under writeLock, the same lock used for the segment limits.
	 */
	public void splitRecordingNow()
	{
		synchronized(writeLock)
		{
			this.splitNow = true;
		}
	}

	/**
	 * A null listener is ignored and null is returned. Duplicates are kept, so the same listener
	 * added twice is notified twice.
	 */
	public ILiveStreamRecordNotify addListener(ILiveStreamRecordNotify listener)
	{
		if(listener != null)
		{
			synchronized(listeners)
			{
				listeners.add(listener);
			}
		}
		return listener;
	}

	/**
	 * Removes only the first matching entry and reports whether one was found.
	 */
	public boolean removeListener(ILiveStreamRecordNotify listener)
	{
		boolean ret = false;
		synchronized(listeners)
		{
			ret = listeners.remove(listener);
		}
		return ret;
	}
	
	/**
	 * Schedule events matter only for schedule-split recordings and only while a worker is
	 * running. The work is handed to the virtual host thread pool instead of running on the
	 * crontab caller's thread.
	 */
	public void onCronEvent(CrontabEvent crontabEvent)
	{
		// split type 1: segments split on a schedule
		if(this.splitType==1)
		{
    		if(this.worker != null && this.worker.running())
    			this.appInstance.getVHost().getThreadPool().execute(this.cronEventWorker);	    		    		
	    }
	}
	
	/**
	 * Copies the list under its lock, so callbacks run without holding it and a listener may add
	 * or remove listeners during a notification without disturbing the loop.
	 */
	protected List<ILiveStreamRecordNotify> getLocalListeners()
	{
		List<ILiveStreamRecordNotify> currentListeners = new ArrayList<ILiveStreamRecordNotify>();
		
		synchronized(listeners)
		{
			currentListeners.addAll(listeners);
		}
		
		return currentListeners;
	}
	
	/**
	 * Listeners are called in registration order; an exception thrown by one stops the rest and
	 * reaches the caller.
	 */
	protected void notifySegmentStart(ILiveStreamRecord liveStreamRecord)
	{
		Iterator<ILiveStreamRecordNotify> iter = getLocalListeners().iterator();
		while(iter.hasNext())
		{
			ILiveStreamRecordNotify listener = iter.next();
			listener.onSegmentStart(liveStreamRecord);
		}
	}
	
	/**
	 * Same order and failure rule as notifySegmentStart.
	 */
	protected void notifySegmentEnd(ILiveStreamRecord liveStreamRecord)
	{
		Iterator<ILiveStreamRecordNotify> iter = getLocalListeners().iterator();
		while(iter.hasNext())
		{
			ILiveStreamRecordNotify listener = iter.next();
			listener.onSegmentEnd(liveStreamRecord);
		}
	}

	public boolean isUseCalculatedAudioTimecodes() 
	{ 
		return useCalculatedAudioTimecodes; 
	}
	
	public void setUseCalculatedAudioTimecodes(boolean useCalculatedAudioTimecodes)  
	{
		this.useCalculatedAudioTimecodes = useCalculatedAudioTimecodes; 
	}

	/*
	 * Helpers
	*/
	protected void debug(Class<?> logClass2, String strMsg)
	{
		// Logs at info level only when debug is on, prefixing the context string and the simple
		// name of the given class.
		if(debug)
			WMSLoggerFactory.getLogger(logClass2).info(""+contextStr+""+logClass2.getSimpleName()+""+strMsg);		
	}
}
