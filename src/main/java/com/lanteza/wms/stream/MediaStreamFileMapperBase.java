/*
 * Resolves a stream to a file in its application instance's stream storage path. Reading and
 * writing map the same way. Name and extension default to the stream's own, and the extension is
 * appended only when the name doesn't already end with it, compared without case.
 */
package com.lanteza.wms.stream;

import java.io.File;

/**
 * Default mapping of a stream to its file: name.ext in the stream storage folder of the application
 * instance (callers pass name, extension and query string).
 */
public class MediaStreamFileMapperBase implements IMediaStreamFileMapper
{
	public MediaStreamFileMapperBase()
	{
	}

	protected File streamToFile(IMediaStream stream, String name, String ext, String queryStr)
	{
		// Needs the stream's map and its application instance; if either is null, this throws.
		String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();
		if (name == null)
			name = stream.getName();
		if (ext == null)
			ext = stream.getExt();

		StringBuffer fileName = new StringBuffer();
		fileName.append(name);
		// Example: name "clip.MP4" with ext "mp4" stays "clip.MP4", while "clip" becomes
		// "clip.mp4"; a null or empty ext adds nothing.
		if (ext != null && ext.length() > 0 && !fileName.toString().toLowerCase().endsWith("." + ext.toLowerCase()))
			fileName.append("." + ext);

		return new File(storagePath, fileName.toString());
	}

	public File streamToFileForRead(IMediaStream stream)
	{
		return streamToFile(stream, null, null, null);
	}

	public File streamToFileForRead(IMediaStream stream, String name, String ext, String queryStr)
	{
		return streamToFile(stream, name, ext, queryStr);
	}

	public File streamToFileForWrite(IMediaStream stream)
	{
		return streamToFile(stream, null, null, null);
	}

	public File streamToFileForWrite(IMediaStream stream, String name, String ext, String queryStr)
	{
		return streamToFile(stream, name, ext, queryStr);
	}
}
