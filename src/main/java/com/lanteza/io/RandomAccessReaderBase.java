/*
 * Holds the state that reader implementations share. init stores the application, stream and name
 * parts, and seek and getFilePointer only set and return a position field without touching any
 * source. getPath joins the base path and media name. Subclasses must supply open, close, isOpen,
 * read, exists, lastModified and length.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Common state of random access readers: names, read position and direction.
 */
public abstract class RandomAccessReaderBase implements IRandomAccessReader
{
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected String mediaExtension = null;
	protected long pos = 0;
	protected int direction = DIRECTION_FORWARD;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
	}

	public long getFilePointer()
	{
		return pos;
	}

	public void seek(long pos)
	{
		this.pos = pos;
	}

	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public String getPath()
	{
		StringBuilder sb = new StringBuilder();
		// A null or empty base path yields just the media name. A slash is added only when the
		// base path lacks a trailing slash or backslash, so "content" and "a.mp4" give
		// "content/a.mp4". The extension is never appended.
		if (basePath != null && basePath.length() > 0)
		{
			sb.append(basePath);
			if (!basePath.endsWith("/") && !basePath.endsWith("\\"))
				sb.append('/');
		}
		if (mediaName != null)
			sb.append(mediaName);
		return sb.toString();
	}
}
