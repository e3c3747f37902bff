/*
 * Contract for byte readers over a media source. init supplies the application, stream and name
 * parts, open and close bracket the reads, and seek with read moves a file pointer through the
 * source.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Random access reader of a media source (file, HTTP, cache ...).
 */
public interface IRandomAccessReader
{
	/**
	 * Values for getDirecton and setDirecton: 1 reads forward, -1 reads backward.
	 */
	public static final int DIRECTION_FORWARD = 1;
	public static final int DIRECTION_BACKWARD = -1;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension);

	public void open() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public long getFilePointer();

	public void seek(long pos);

	public int read(byte[] buffer, int offset, int length);

	public int getDirecton();

	public void setDirecton(int direction);

	public String getBasePath();

	public String getMediaName();

	public String getMediaExtension();

	public boolean exists();

	public long lastModified();

	public long length();

	public String getPath();
}
