package com.lanteza.wms.stream;

import java.io.File;

/**
 * Maps a stream to the file it is read from or written to; overloads also take an extension,
 * prefix and suffix.
 */
public interface IMediaStreamFileMapper
{
	public File streamToFileForRead(IMediaStream stream);
	public File streamToFileForRead(IMediaStream stream, String ext, String prefix, String suffix);
	public File streamToFileForWrite(IMediaStream stream);
	public File streamToFileForWrite(IMediaStream stream, String ext, String prefix, String suffix);
}
