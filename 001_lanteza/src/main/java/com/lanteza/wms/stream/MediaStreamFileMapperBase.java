package com.lanteza.wms.stream;

import java.io.File;

/**
 * Default mapping of a stream to its file: [prefix]name[suffix].ext in the stream storage folder of
 * the application instance.
 */
public class MediaStreamFileMapperBase implements IMediaStreamFileMapper
{
	public MediaStreamFileMapperBase()
	{
	}

	protected File streamToFile(IMediaStream stream, String ext, String prefix, String suffix)
	{
		String storagePath = stream.getStreams().getAppInstance().getStreamStoragePath();
		String name = stream.getName();
		if (ext == null)
			ext = stream.getExt();

		StringBuffer fileName = new StringBuffer();
		if (prefix != null)
			fileName.append(prefix);
		fileName.append(name);
		if (suffix != null)
			fileName.append(suffix);
		if (ext != null && ext.length() > 0 && !fileName.toString().toLowerCase().endsWith("." + ext.toLowerCase()))
			fileName.append("." + ext);

		return new File(storagePath, fileName.toString());
	}

	public File streamToFileForRead(IMediaStream stream)
	{
		return streamToFile(stream, null, null, null);
	}

	public File streamToFileForRead(IMediaStream stream, String ext, String prefix, String suffix)
	{
		return streamToFile(stream, ext, prefix, suffix);
	}

	public File streamToFileForWrite(IMediaStream stream)
	{
		return streamToFile(stream, null, null, null);
	}

	public File streamToFileForWrite(IMediaStream stream, String ext, String prefix, String suffix)
	{
		return streamToFile(stream, ext, prefix, suffix);
	}
}
