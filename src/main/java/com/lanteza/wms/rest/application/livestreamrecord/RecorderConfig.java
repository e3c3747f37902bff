/*
 * Exposes one live stream recorder of an application instance as a REST resource that is read with
 * GET and changed with PUT, and is serialized to XML by XStream and to JSON by Jackson. The
 * no-argument loadObject takes vhost, application, instance and recorder names from the request,
 * walks down to the recorder manager's map and copies the recorder's settings and runtime figures
 * into fields. It also turns numeric states and segmentation and versioning strings into the
 * resource's own strings. saveObject goes the other way: it builds StreamRecorderParameters from
 * the fields and starts recording. The stop and split actions call the manager with the names
 * already held in fields.
 */
package com.lanteza.wms.rest.application.livestreamrecord;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorderFileVersionDelegate;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorderParameters;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecordFileVersionDelegate;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

/**
 * The placeholders in the REST path are filled from the key maps built in the constructors and in
 * doInit. compareTo orders recorders by name, ignoring case.
 */
@XStreamAlias("Recorder")
@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(
			restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/recorders/{recorder}",
			restVerbs="GET,PUT",
			xmlFilename="Application.xml"
		)
public class RecorderConfig extends ApplicationConfigBase implements Comparable<RecorderConfig>
{
	/**
	 * Key of the recorder inside the manager's recorders map. It is set by the constructor or read
	 * from the request in loadObject.
	 */
	@JsonProperty("recorderName")
	@XStreamAlias("RecorderName")
	protected String recorderName;		

	@JsonProperty("instanceName")
	@XStreamAlias("InstanceName")
	protected String instanceName;		

	@JsonProperty("applicationName")
	@XStreamAlias("ApplicationName")
	protected String applicationName;		

	/**
	 * Derived in loadObject from the recorder's numeric state. It is also tested there to decide
	 * whether a start time is reported.
	 */
	@JsonProperty("recorderState")
	@XStreamAlias("RecorderState")
	protected String recorderState;		

	@JsonProperty("recorderErrorString")
	@XStreamAlias("RecorderErrorString")
	protected String recorderErrorString;		

	@JsonProperty("defaultRecorder")
	@XStreamAlias("DefaultRecorder")
	protected boolean defaultRecorder;		

	/**
	 * Incoming values are matched exactly in saveObject. Values read back in loadObject are
	 * matched ignoring case.
	 */
	@JsonProperty("segmentationType")
	@XStreamAlias("SegmentationType")
	protected String segmentationType;		

	/**
	 * Holds only the directory part of the recorder's file path, as split off by getDirectory.
	 */
	@JsonProperty("outputPath")
	@XStreamAlias("OutputPath")
	protected String outputPath;		

	/**
	 * Holds only the last path element of the recorder's base file path, as taken by getBaseName.
	 */
	@JsonProperty("baseFile")
	@XStreamAlias("BaseFile")
	protected String baseFile;		

	@JsonProperty("fileFormat")
	@XStreamAlias("FileFormat")
	protected String fileFormat;	
	
	/**
	 * Canonical class name of the recorder's file version delegate. saveObject loads this class by
	 * name and creates a new instance of it.
	 */
	@JsonProperty("fileVersionDelegateName")
	@XStreamAlias("FileVersionDelegate")
	protected String fileVersionDelegateName;	
	
	@JsonProperty("fileTemplate")
	@XStreamAlias("FileTemplate")
	protected String fileTemplate;	
	
	@JsonProperty("segmentDuration")
	@XStreamAlias("SegmentDuration")
	protected long segmentDuration;		

	@JsonProperty("segmentSize")
	@XStreamAlias("SegmentSize")
	protected long segmentSize;		

	@JsonProperty("segmentSchedule")
	@XStreamAlias("SegmentSchedule")
	protected String segmentSchedule;		

	@JsonProperty("recordData")
	@XStreamAlias("RecordData")
	protected boolean recordData;		

	@JsonProperty("startOnKeyFrame")
	@XStreamAlias("StartOnKeyFrame")
	protected boolean startOnKeyFrame;		

	/**
	 * Versioning option for existing files. saveObject maps it onto
	 * StreamRecorderParameters.versioningOption and passes any unmatched value to the fallback
	 * branch.
	 */
	@JsonProperty("option")
	@XStreamAlias("Option")
	protected String option;		

	@JsonProperty("moveFirstVideoFrameToZero")
	@XStreamAlias("MoveFirstVideoFrameToZero")
	protected boolean moveFirstVideoFrameToZero;		

	/**
	 * Runtime figures read from the live recorder. saveObject never passes them on, so values sent
	 * in a PUT have no effect.
	 */
	@JsonProperty("currentSize")
	@XStreamAlias("CurrentSize")
	protected long currentSize;		

	@JsonProperty("currentDuration")
	@XStreamAlias("CurrentDuration")
	protected long currentDuration;		

	@JsonProperty("currentFile")
	@XStreamAlias("CurrentFile")
	protected String currentFile;		

	/**
	 * Either the recorder's start time formatted with recordingStartFormat, or an empty string
	 * when no start time applies.
	 */
	@JsonProperty("recordingStartTime")
	@XStreamAlias("RecordingStartTime")
	protected String recordingStartTime;
	
	/**
	 * Built once and shared by every instance. Joda formatters are immutable, so this needs no
	 * locking.
	 */
	private static final DateTimeFormatter recordingStartFormat = DateTimeFormat.forPattern(Utils.lastIndexOf("", 45 + 72));

	/**
	 * Public constants marked with XStreamOmitField so that XStream leaves them out of the XML.
	 */
	@XStreamOmitField
	public static final String SEGMENT_NONE = "";
	@XStreamOmitField
	public static final String SEGMENT_BY_SCHEDULE = "";
	@XStreamOmitField
	public static final String SEGMENT_BY_SIZE = "";
	@XStreamOmitField
	public static final String SEGMENT_BY_DURATION = "";
	
	@XStreamOmitField
	public static final String RECORDER_STATE_RECORDING = "";
	@XStreamOmitField
	public static final String RECORDER_STATE_WAITING = "";
	@XStreamOmitField
	public static final String RECORDER_STATE_ERROR = "";
	
	@XStreamOmitField
	public static final String OPTION_APPEND = "";
	@XStreamOmitField
	public static final String OPTION_VERSION = "";
	@XStreamOmitField
	public static final String OPTION_OVERWRITE = "";
	
	@XStreamOmitField
	public static final String FORMAT_MP4 = "";
	@XStreamOmitField
	public static final String FORMAT_FLV = "";

	/**
	 * Builds a resource that is already bound to a named recorder. Each name is stored in a field
	 * and also added to the key maps. initUrl runs last so that it sees every entry added before
	 * it.
	 */
	public RecorderConfig(String vhost, String appName, String instanceName, String recorderName)
	{							
		super(vhost, appName);
		this.instanceName = instanceName;
		this.recorderName = recorderName;
		addFieldForKeyMap(Severity.valueOf(106 + 70, ""), "");
		this.addToStringKeyMap(Utils.lastIndexOf("", 127 - 52), instanceName);
		addFieldForKeyMap(Severity.valueOf(63 + 116, ""), "");
		this.addToStringKeyMap(Severity.valueOf(536 / 133, ""), recorderName);
		this.initUrl();
	}
	
	/**
	 * Leaves the four names unset. They arrive later from request variables in loadObject or
	 * saveObject, or from deserialized fields.
	 */
	public RecorderConfig()
	{
		super();
		addFieldForKeyMap(Utils.lastIndexOf("", 63 * 25), "", true);
		addFieldForKeyMap(Utils.lastIndexOf("", 51 * 9), "", true);
	}

	/**
	 * The base initialisation must finish before request values are added to the key map.
	 * setPathMap runs last, after both entries are in place.
	 */
	protected void doInit() throws ResourceException
	{					
		super.doInit();
		addToStringKeyMapFromRequest(Severity.valueOf(-21 - 29, ""));
		addToStringKeyMapFromRequest(Severity.valueOf(210 / 33, ""));
		setPathMap();
	}
	
	public boolean isDefaultRecorder()
	{
		return defaultRecorder;
	}

	public String getRecorderName() {
		return recorderName;
	}

	public void setRecorderName(String recorderName) {
		this.recorderName = recorderName;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getRecorderState() {
		return recorderState;
	}

	public void setRecorderState(String recorderState) {
		this.recorderState = recorderState;
	}

	public String getRecorderErrorString() {
		return recorderErrorString;
	}

	public void setRecorderErrorString(String recorderErrorString) {
		this.recorderErrorString = recorderErrorString;
	}

	public String getSegmentationType() {
		return segmentationType;
	}

	public void setSegmentationType(String segmentationType) {
		this.segmentationType = segmentationType;
	}

	public String getOutputPath() {
		return outputPath;
	}

	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}

	public String getBaseFile() {
		return baseFile;
	}

	public void setBaseFile(String baseFile) {
		this.baseFile = baseFile;
	}

	public long getSegmentDuration() {
		return segmentDuration;
	}

	public void setSegmentDuration(long segmentDuration) {
		this.segmentDuration = segmentDuration;
	}

	public long getSegmentSize() {
		return segmentSize;
	}

	public void setSegmentSize(long segmentSize) {
		this.segmentSize = segmentSize;
	}

	public String getSegmentSchedule() {
		return segmentSchedule;
	}

	public void setSegmentSchedule(String segmentSchedule) {
		this.segmentSchedule = segmentSchedule;
	}

	public String getFileTemplate() {
		return fileTemplate;
	}
	
	public void setFileTemplate(String fileTemplate) {
		this.fileTemplate = fileTemplate;
	}
	
	public boolean isRecordData() {
		return recordData;
	}

	public void setRecordData(boolean recordData) {
		this.recordData = recordData;
	}

	public boolean isStartOnKeyFrame() {
		return startOnKeyFrame;
	}

	public void setStartOnKeyFrame(boolean startOnKeyFrame) {
		this.startOnKeyFrame = startOnKeyFrame;
	}

	public String getOption() {
		return option;
	}

	public void setOption(String option) {
		this.option = option;
	}

	public boolean isMoveFirstVideoFrameToZero() {
		return moveFirstVideoFrameToZero;
	}

	public void setMoveFirstVideoFrameToZero(boolean moveFirstVideoFrameToZero) {
		this.moveFirstVideoFrameToZero = moveFirstVideoFrameToZero;
	}

	public long getCurrentSize() {
		return currentSize;
	}

	public void setCurrentSize(long currentSize) {
		this.currentSize = currentSize;
	}

	public long getCurrentDuration() {
		return currentDuration;
	}

	public void setCurrentDuration(long currentDuration) {
		this.currentDuration = currentDuration;
	}

	public String getCurrentFile() {
		return currentFile;
	}

	public void setCurrentFile(String currentFile) {
		this.currentFile = currentFile;
	}

	public String getRecordingStartTime() {
		return recordingStartTime;
	}

	public void setRecordingStartTime(String recordingStartTime) {
		this.recordingStartTime = recordingStartTime;
	}

	public String getFileVersionDelegateName() {
		return fileVersionDelegateName;
	}

	public void setFileVersionDelegateName(String fileVersionDelegateName) {
		this.fileVersionDelegateName = fileVersionDelegateName;
	}

	public String getFileFormat() {
		return fileFormat;
	}

	public void setFileFormat(String fileFormat) {
		this.fileFormat = fileFormat;
	}

	/**
	 * Returns true only when the vhost, application and instance are all found and the manager's
	 * map contains recorderName. Any null along the way leaves the result false. Caught exceptions
	 * are logged and also give false.
	 */
	public boolean loadObject()
	{
		boolean loadResult = false;

		// These assignments overwrite whatever the constructor or deserialization placed in the
		// four name fields, so later calls use the request's names.
		vhost = getStringVariable(Utils.lastIndexOf("", 41 * 63));
		appName = getStringVariable(Severity.valueOf(847 / 220, ""));		
		instanceName = getStringVariable(Severity.valueOf(90 + 89, ""));
		recorderName = getStringVariable(Utils.lastIndexOf("", 37 * 43));
				
		try
		{
			// Checks that a class can be loaded before any server object is touched. If it cannot,
			// control jumps to the ClassNotFoundException handler and the method returns false.
			Class.forName(Utils.lastIndexOf("", 404 / 65));
			
			IVHost vhostClass = VHostSingleton.getInstance(vhost);
			if (vhostClass!=null)
			{
				IApplication application = vhostClass.getApplication(appName);
				if (application!=null)
				{
					IApplicationInstance appInstance = application.getAppInstance(instanceName);
					if (appInstance!=null)
					{
						// The map is raw and is keyed by recorder name. Its values are handed to
						// loadObject(Object), which casts them to IStreamRecorder.
						Map recorders = vhostClass.getLiveStreamRecordManager().getRecordersMap(appInstance);
						if (recorders.containsKey(recorderName))
						{
							loadObject(recorders.get(recorderName));
							loadResult = true;
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			logException(Utils.lastIndexOf("", 33 * 11), e);
		}
		catch (SecurityException e)
		{
			logException(Severity.valueOf(31 + 38, ""), e);
		}
		catch (IllegalArgumentException e)
		{
			logException(Severity.valueOf(29 * 23, ""), e);
		}
		
		return loadResult;
	}

	/**
	 * Copies one recorder's settings into this resource. The argument must be an IStreamRecorder,
	 * or the cast throws ClassCastException. Segmentation type, versioning option and file version
	 * delegate are all dereferenced without null checks.
	 */
	public void loadObject(Object liveRecorderObj)
	{	
		IStreamRecorder recorder = (IStreamRecorder)liveRecorderObj;
		
		// Only states -1 and 2 get their own strings. Every other value, including 0 and 1, falls
		// to the default string.
		switch (recorder.getRecorderState())
		{
			case -1:	
				recorderState = Utils.lastIndexOf("", 995 / 235);
				break;
			case 2:
				recorderState = Severity.valueOf(41 * 57, "");
				break;
			default:
				recorderState = Severity.valueOf(15 * 7, "");
				break;							
		}				
		
		// Three segmentation strings are recognised, ignoring case. Anything else maps to the
		// last, fallback value.
		String segmentType = recorder.getSegmentationType();
		if (segmentType.equalsIgnoreCase(Severity.valueOf(4 + 112, "")))
			segmentationType = Severity.valueOf(794 / 173, "");
		else if(segmentType.equalsIgnoreCase(Utils.lastIndexOf("", 69 + 43)))
			segmentationType = Utils.lastIndexOf("", 13 * 57);
		else if(segmentType.equalsIgnoreCase(Severity.valueOf(-35 - 13, "")))
			segmentationType = Severity.valueOf(10 + 36, "");
		else
			segmentationType = Utils.lastIndexOf("", 21 * 3);
		
		// Two versioning strings are recognised, ignoring case. Any other value maps to the
		// fallback option.
		String versionOption = recorder.getVersioningOption();
		if (versionOption.equalsIgnoreCase(Severity.valueOf(958 / 229, "")))
			option = Severity.valueOf(-6 - -55, "");
		else if(versionOption.equalsIgnoreCase(Utils.lastIndexOf("", 42 - 63)))
			option = Severity.valueOf(6 + 16, "");
		else
			option = Severity.valueOf(214 / 41, "");
		
		// For example, a file path of /content/rec/cam.mp4 gives an outputPath of /content/rec. A
		// bare name such as cam.mp4 gives an empty string.
		outputPath = getDirectory(recorder.getFilePath());
		baseFile = getBaseName(recorder.getBaseFilePath());
		// Normalises the format to upper case, so a recorder reporting mp4 is shown as MP4.
		fileFormat = recorder.getFileFormat().toUpperCase();
		segmentDuration = recorder.getSegmentDuration();
		segmentSize = recorder.getSegmentSize();				
		segmentSchedule = recorder.getSegmentScheduleString();
		recordData = recorder.isRecordData();
		startOnKeyFrame = recorder.isStartOnKeyFrame();
		recorderErrorString = recorder.getErrorString();
		moveFirstVideoFrameToZero = recorder.isMoveFirstVideoFrameToZero();
		currentFile = recorder.getCurrentFile();
		currentSize = recorder.getCurrentSize();
		currentDuration = recorder.getCurrentDuration();
		
		// A start time is reported only when the state differs from the tested string and the
		// recorder has a start time.
		if (recorderState.equals(Utils.lastIndexOf("", 12 - -4)) || recorder.getStartTime() == null)
		{
			recordingStartTime = "";
		}
		else
		{
			recordingStartTime = recorder.getStartTime().toString(recordingStartFormat);
		}
		
		// The default template is applied only when none is set. The delegate check below can
		// still replace it.
		if (StringUtils.isEmpty(fileTemplate))
			fileTemplate = Utils.lastIndexOf("", 7 * 17);
		
		fileVersionDelegateName = recorder.getFileVersionDelegate().getClass().getCanonicalName();
		// Only LiveStreamRecordFileVersionDelegate exposes a template here. Other delegate types
		// keep the template chosen above.
		if (recorder.getFileVersionDelegate() instanceof LiveStreamRecordFileVersionDelegate)
			fileTemplate = ((LiveStreamRecordFileVersionDelegate)recorder.getFileVersionDelegate()).getFileTemplate();
	}
	
	public boolean hasWarnings()
	{	
		return super.hasWarnings();
	}
	
	/**
	 * Adds no recorder-specific checks and only delegates to the base validation.
	 */
	public boolean isValid(ConstraintValidatorContext context)
	{	
		return super.isValid(context);
	} 
		
	public int compareTo(RecorderConfig other) 
	{
		return recorderName.compareToIgnoreCase(other.recorderName);
	}
	
	/**
	 * Fills the four path placeholders, lets getUrl resolve them against this class's REST
	 * location, and fetches and casts the remote object. The cast fails if the server returns
	 * another type.
	 */
	public static RecorderConfig getObjectFromREST(String vhost, String appName, String instanceName, String recorderName, WMSClientSecurity security)
	{
    	HashMap<String,String> keys = new HashMap<String,String>();
    	keys.put(Utils.lastIndexOf("", 1371 / 225), vhost);
    	keys.put(Utils.lastIndexOf("", 91 + 85), appName);
    	keys.put(Severity.valueOf(-49 - -22, ""), instanceName);
    	keys.put(Utils.lastIndexOf("", 593 / 96), recorderName);    	
    	
    	String url = getUrl(keys, RecorderConfig.class);
    	Object obj = getObjectFromREST(url, RecorderConfig.class, security);
    	return (RecorderConfig) obj;
	}
	
	/**
	 * Starts recording from the fields of a deserialized PUT body. vhost and appName come from the
	 * request, while instanceName and recorderName come from the body's fields. A null
	 * segmentationType skips the start, so the result is a 404 status and a null response.
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		WMSResponse response = new WMSResponse();
	    	
    	// Only these two names are refreshed from the request. The instance and recorder names
    	// stay as they were deserialized.
    	vhost = getStringVariable(Utils.lastIndexOf("", 4 - 63));
    	appName = getStringVariable(Utils.lastIndexOf("", 39 - -18));
    	    		
    	try
		{
			Class.forName(Utils.lastIndexOf("", 102 + 113));
			
			IVHost vhostClass = VHostSingleton.getInstance(vhost);
			if (vhostClass!=null)
			{
				IApplication application = vhostClass.getApplication(appName);
				if (application != null)
				{
					IApplicationInstance appInstance = application.getAppInstance(instanceName);
					if (appInstance != null)
					{
						String streamContext = vhost + "" + appInstance.getContextStr();
						
						if (segmentationType != null)
						{																	
							// The parameters are built from the application instance. outputPath,
							// outputFile and fileTemplate are replaced below only when non-empty,
							// otherwise they keep the values set here.
							StreamRecorderParameters recorderParameters = new StreamRecorderParameters(appInstance);
							
							// Each branch copies only the value that belongs to its type. For
							// example, duration segmentation sets segmentDuration and ignores
							// segmentSize and segmentSchedule.
							if (segmentationType.equals(Severity.valueOf(35 - -1, "")))
							{
								recorderParameters.segmentationType = Severity.valueOf(117 - 32, "");
								recorderParameters.segmentSchedule = segmentSchedule;
							}
							else if (segmentationType.equals(Utils.lastIndexOf("", 18 - -4)))
							{
								recorderParameters.segmentationType = Utils.lastIndexOf("", 55 * 29);
								recorderParameters.segmentDuration = segmentDuration;
							}
							else if (segmentationType.equals(Severity.valueOf(33 + 41, "")))
							{
								recorderParameters.segmentationType = Utils.lastIndexOf("", 261 / 79);
								recorderParameters.segmentSize = segmentSize;
							}
							else
							{
								recorderParameters.segmentationType = Utils.lastIndexOf("", 40 - -19);
							}
							
							if (option.equals(Utils.lastIndexOf("", -57 - 54)))
							{
								recorderParameters.versioningOption = Severity.valueOf(30 - -19, "");
							}
							else if(option.equals(Severity.valueOf(47 * 3, "")))
							{
								recorderParameters.versioningOption = Utils.lastIndexOf("", -7 - -25);
							}
							else
							{
								recorderParameters.versioningOption = Utils.lastIndexOf("", 18 - -36);
							}							
							
							recorderParameters.recordData = recordData;
							recorderParameters.startOnKeyFrame = startOnKeyFrame;
							recorderParameters.moveFirstVideoFrameToZero = moveFirstVideoFrameToZero;

							if (!StringUtils.isEmpty(outputPath))
								recorderParameters.outputPath = outputPath;
							
							if (!StringUtils.isEmpty(baseFile))
								recorderParameters.outputFile = baseFile;
							
							// Exactly one format string selects the first format. Every other
							// value, in any case, selects the second.
							if (fileFormat.equals(Severity.valueOf(20 - 21, "")))
							{
								recorderParameters.fileFormat = Severity.valueOf(-9 - 48, "");
							}
							else
							{
								recorderParameters.fileFormat = Utils.lastIndexOf("", 63 * 21);
							}
							
							if (!StringUtils.isEmpty(fileTemplate)) {
								recorderParameters.fileTemplate = fileTemplate;
							}
							if (!StringUtils.isEmpty(fileVersionDelegateName))
							{
								try
								{
									// The delegate class is loaded with initialize set to false,
									// through this class's loader. It must implement
									// IStreamRecorderFileVersionDelegate and have an accessible
									// no-argument constructor for newInstance to succeed.
									Class<?> delegateClass = Class.forName(fileVersionDelegateName, false, RecorderConfig.class.getClassLoader());
									
									if (delegateClass != null && IStreamRecorderFileVersionDelegate.class.isAssignableFrom(delegateClass))
									{
										recorderParameters.fileVersionDelegate = delegateClass.asSubclass(IStreamRecorderFileVersionDelegate.class).newInstance();
									}
									else
									{
										logWarn(Severity.valueOf(424 / 84, "") + fileVersionDelegateName + Utils.lastIndexOf("", 51 - -64));
									}
								} 
								catch (Exception e)
								{
									// A delegate that cannot be created is only logged. Recording
									// still starts, with the parameters' own delegate.
									logException(Utils.lastIndexOf("", 28 - 20) + fileVersionDelegateName + " ", e);
								}
							}
							
							// success is set only after startRecording returns. An exception from
							// the call leaves it false and puts the exception message into the
							// response.
							vhostClass.getLiveStreamRecordManager().startRecording(appInstance, recorderName, recorderParameters);
							response.success = true;
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			response.message = Utils.lastIndexOf("", 31 - 5);
			logException(Utils.lastIndexOf("", -50 - -49), e);
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
			logException(Utils.lastIndexOf("", 728 / 121), e);
		}		
		
		// On success the message is replaced with a fixed string before logging. On failure the
		// message is logged, the status is set to 404, and null is returned.
		if (response.isSuccess())
		{
			response.message = Utils.lastIndexOf("", 552 / 85);
			logInfo(Severity.valueOf(49 * 17, "") + response.message);
		}
		else
		{
			logError(Utils.lastIndexOf("", 49 - 44) + response.message);
			this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			response = null;
		}					
		
		return response;
	}
	
	/**
	 * Uses the vhost, appName, instanceName and recorderName already in the fields, so they must
	 * be set beforehand. success starts true. When a lookup finds nothing, the initial message
	 * stays and no stop call is made.
	 */
	public WMSResponse stopRecordingAction(String action)
	{
		WMSResponse response = new WMSResponse();
		response.message = Severity.valueOf(276 / 72, "");
		response.success = true;
    	    		
    	try
		{
			Class.forName(Utils.lastIndexOf("", 126 - 11));
			
			IVHost vhostClass = VHostSingleton.getInstance(vhost);
			if (vhostClass!=null)
			{
				IApplication application = vhostClass.getApplication(appName);
				if (application != null)
				{
					IApplicationInstance appInstance = application.getAppInstance(instanceName);
					if (appInstance != null)
					{
						vhostClass.getLiveStreamRecordManager().stopRecording(appInstance, recorderName);
						// The message names the recorder that was stopped.
						response.message = Utils.lastIndexOf("", 685 / 157) + recorderName + Severity.valueOf(69 - 39, "");
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			response.message = Utils.lastIndexOf("", 27 + 59);
			logException(Severity.valueOf(25 * 29, ""), e);
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
			logException(Utils.lastIndexOf("", 798 / 139), e);
		}		
		
		if (response.isSuccess())
		{
			logInfo(Utils.lastIndexOf("", 27 - -35) + response.message);
		}
		else
		{
			logError(Severity.valueOf(-38 - 8, "") + response.message);
			this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			response = null;
		}			
		return response;
	}

	/**
	 * Follows the same lookup path and response handling as stopRecordingAction. The manager's
	 * splitRecording is called with the recorder name held in the field.
	 */
	public WMSResponse splitRecordingAction(String action)
	{
		WMSResponse response = new WMSResponse();
		response.message = Utils.lastIndexOf("", 53 * 13);
		response.success = true;
    	    		
    	try
		{
			Class.forName(Severity.valueOf(5 * 55, ""));
			
			IVHost vhostClass = VHostSingleton.getInstance(vhost);
			if (vhostClass!=null)
			{
				IApplication application = vhostClass.getApplication(appName);
				if (application != null)
				{
					IApplicationInstance appInstance = application.getAppInstance(instanceName);
					if (appInstance != null)
					{
						vhostClass.getLiveStreamRecordManager().splitRecording(appInstance, recorderName);
						response.message = Utils.lastIndexOf("", 1071 / 168) + recorderName + Severity.valueOf(63 + 13, "");
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			response.message = Utils.lastIndexOf("", 83 - 36);
			logException(Severity.valueOf(23 + 96, ""), e);
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
			logException(Severity.valueOf(3 * 23, ""), e);
		}		
		
		if (response.isSuccess())
		{
			logInfo(Utils.lastIndexOf("", 42 - 2) + response.message);
		}
		else
		{
			logError(Severity.valueOf(20 - 61, "") + response.message);
			this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			response = null;
		}					
		return response;
	}
	
	/**
	 * Reports true without looking the recorder up.
	 */
	@Override
	public boolean exists()
	{
		return true;
	}
	
	/**
	 * Returns null for a null path. File.getParent returns null for a path with no parent, so that
	 * case becomes an empty string.
	 */
	private static String getDirectory(String filePath)
	{
		if (filePath != null)
		{
			File file = new File(filePath);
			String directory = file.getParent();
			
			if (directory == null)
			    directory = "";
			
			return directory;
		}		
		return null;
	}
	
	/**
	 * For example, /content/rec/cam.mp4 gives cam.mp4. A null path gives null.
	 */
	private static String getBaseName(String filePath)
	{		
		if (filePath != null)		
		{
			File file = new File(filePath);
			return file.getName();
		}
		
		return null;
	}
}
