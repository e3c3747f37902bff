package com.lanteza.wms.livestreamrecord.model;

import java.io.File;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Builds the file name of a new recording segment/version from a template. Template tokens:
 * ${BaseFileName} (base file name without extension), ${SourceStreamName}, ${SegmentNumber},
 * ${RecordingStartTime} and ${SegmentTime} (yyyy-MM-dd-HH.mm.ss). A counter is added when the
 * resulting file already exists.
 */
public class LiveStreamRecordFileVersionDelegate implements ILiveStreamRecordFileVersionDelegate
{
	public static final String TOKEN_BASEFILENAME = "${BaseFileName}";
	public static final String TOKEN_SOURCESTREAMNAME = "${SourceStreamName}";
	public static final String TOKEN_SEGMENTNUMBER = "${SegmentNumber}";
	public static final String TOKEN_RECORDINGSTARTTIME = "${RecordingStartTime}";
	public static final String TOKEN_SEGMENTTIME = "${SegmentTime}";
	public static final String DEFAULT_FILETEMPLATE = TOKEN_BASEFILENAME + "_" + TOKEN_RECORDINGSTARTTIME + "_" + TOKEN_SEGMENTNUMBER;

	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd-HH.mm.ss");

	protected String fileTemplate = DEFAULT_FILETEMPLATE;

	public LiveStreamRecordFileVersionDelegate()
	{
	}

	public String getFileTemplate()
	{
		return fileTemplate;
	}

	public void setFileTemplate(String fileTemplate)
	{
		this.fileTemplate = fileTemplate;
	}

	public String getFilename(ILiveStreamRecord liveStreamRecord)
	{
		return buildFilename(fileTemplate, liveStreamRecord.getBaseFilePath(), liveStreamRecord.getStreamName(), liveStreamRecord.getSegmentNumber(), liveStreamRecord.getStartTime());
	}

	protected static String formatTime(DateTime time)
	{
		// A null time means the current time, so a missing start time still yields a name.
		return TIME_FORMAT.print((time == null) ? DateTime.now() : time);
	}

	/**
	 * Fills in the template next to the base file (same folder and extension) and makes it unique
	 */
	public static String buildFilename(String template, String baseFilePath, String streamName, int segmentNumber, DateTime startTime)
	{
		// null or empty template falls back to DEFAULT_FILETEMPLATE.
		if (template == null || template.length() == 0)
			template = DEFAULT_FILETEMPLATE;

		File baseFile = new File(baseFilePath);
		String dir = baseFile.getParent();
		String name = baseFile.getName();
		String ext = "";
		int extPos = name.lastIndexOf('.');
		// extPos > 0 keeps a leading dot as part of the name: .rec has no extension. a.b.mp4 gives
		// name a.b and ext .mp4.
		if (extPos > 0)
		{
			ext = name.substring(extPos);
			name = name.substring(0, extPos);
		}

		String fileName = template;
		fileName = fileName.replace(TOKEN_BASEFILENAME, name);
		fileName = fileName.replace(TOKEN_SOURCESTREAMNAME, (streamName == null) ? name : streamName);
		fileName = fileName.replace(TOKEN_SEGMENTNUMBER, String.valueOf(segmentNumber));
		fileName = fileName.replace(TOKEN_RECORDINGSTARTTIME, formatTime(startTime));
		// ${SegmentTime} is always the time of this call, not the recording start.
		fileName = fileName.replace(TOKEN_SEGMENTTIME, formatTime(null));

		return makeUnique(dir, fileName, ext);
	}

	/**
	 * Returns dir/fileName+ext, or dir/fileName_N+ext with the first N that does not exist yet
	 */
	public static String makeUnique(String dir, String fileName, String ext)
	{
		// The unsuffixed name is tried first; only on a clash do _0, _1, … follow. With no parent
		// folder, the path is relative.
		File file = (dir == null) ? new File(fileName + ext) : new File(dir, fileName + ext);
		int version = 0;
		while (file.exists())
		{
			String versionedName = fileName + "_" + version + ext;
			file = (dir == null) ? new File(versionedName) : new File(dir, versionedName);
			version++;
		}
		return file.getPath();
	}
}
