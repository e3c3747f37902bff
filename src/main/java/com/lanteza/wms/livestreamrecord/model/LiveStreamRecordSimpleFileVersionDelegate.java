/*
 * Splits the base path into folder, name and extension, then tries name_0, name_1 and so on until
 * it finds a path that does not exist.
 */
package com.lanteza.wms.livestreamrecord.model;

import java.io.File;

/**
 * Versions a recording by adding the first free _N to the base file name
 */
public class LiveStreamRecordSimpleFileVersionDelegate implements ILiveStreamRecordFileVersionDelegate
{
	public LiveStreamRecordSimpleFileVersionDelegate()
	{
	}

	public static String getVersionedFilename(String baseFilePath)
	{
		File baseFile = new File(baseFilePath);
		String name = baseFile.getName();
		String ext = "";
		int extPos = name.lastIndexOf('.');
		// Only a dot after the first character splits off an extension, so ".hidden" keeps its
		// whole name.
		if (extPos > 0)
		{
			ext = name.substring(extPos);
			name = name.substring(0, extPos);
		}

		String dir = baseFile.getParent();
		int version = 0;
		File file = null;
		// The base path itself is never returned. For /rec/live.mp4 the first candidate is
		// /rec/live_0.mp4, then /rec/live_1.mp4 if that one exists.
		do
		{
			String versionedName = name + "_" + version + ext;
			file = (dir == null) ? new File(versionedName) : new File(dir, versionedName);
			version++;
		}
		while (file.exists());
		return file.getPath();
	}

	public String getFilename(ILiveStreamRecord liveStreamRecord)
	{
		return getVersionedFilename(liveStreamRecord.getBaseFilePath());
	}
}
