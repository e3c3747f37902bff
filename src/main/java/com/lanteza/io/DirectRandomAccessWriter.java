/*
 * Writes bytes into a media file through one RandomAccessFile handle guarded by randomFileLock, in
 * the same structure as the reader above. init resolves the target File through the stream and
 * fixes fullPath; open then creates the handle on that path, first closing any handle already
 * held. seek and write act only while open and otherwise do nothing. Their failures are logged
 * rather than thrown, so a caller learns of a failed write only from the log.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DirectRandomAccessWriter implements IRandomAccessWriter2
{
	private static final Class<DirectRandomAccessWriter> loggerClass = DirectRandomAccessWriter.class;
	protected String basePath = "";
	protected String mediaName = "";	
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	protected Object randomFileLock = new Object();
	/**
	 * Stored and returned only; write and seek ignore it.
	 */
	protected int direction = 1;
	/**
	 * Set to true on the first logged seek failure and never cleared in this class, so later seek
	 * failures are not logged.
	 */
	protected boolean sentSeekError = false;
	/**
	 * Both trackers are stored by their setters, but write does not update them.
	 */
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;
	
	public DirectRandomAccessWriter()
	{
	}
	
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		// Resolved through the same stream lookup the reader uses, with the stream's query string;
		// exists, length and lastModified later query this File.
		this.file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
		this.fullPath = this.file.getAbsolutePath();
	}

	@Override
	public long getFilePointer()
	{
		try {
			synchronized (randomFileLock)
			{
				if (randomFile != null)
					return randomFile.getFilePointer();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(49 * 47, ""), e);
		}
		// 0 is returned both when closed and after an error.
		return 0;
	}

	@Override
	public void seek(long pos)
	{
		try
		{
			// Negative positions clamp to 0, e.g. seek(-5) writes from the start.
			if (pos < 0)
				pos = 0;
			synchronized (randomFileLock)
			{
				if (randomFile != null)
				{
					randomFile.seek(pos);
				}
			}
		}
		catch (Exception e)
		{
			// only the first seek failure is logged
			if (!sentSeekError)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(
						Base64.lastIndexOf(5 * 19, "") + mediaName
								+ JSON.regionMatches("", 10 - 1), e);
				sentSeekError = true;
			}
		}
	}

	@Override
	public void write(byte buffer[], int offset, int length)
	{
		try
		{
			// Writes land at the current file pointer, so a preceding seek chooses the offset;
			// when closed, the bytes are dropped without error.
			synchronized (randomFileLock)
			{
				if (randomFile != null)
					randomFile.write(buffer, offset, length);
			}
		}
		catch (Exception e)
		{
			// Failures are logged and swallowed; nothing tells the caller how many bytes reached
			// the file.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", 970 / 165), e);
		}
	}

	@Override
	public void open() throws IOException
	{
		synchronized (randomFileLock)
		{
			if (randomFile != null)
				close();
		
			// Any existing handle is closed first, under the lock this thread already holds, then
			// a new one is opened on fullPath.
			randomFile = new WowzaRandomAccessFile(new File(fullPath), Base64.lastIndexOf(98 - 57, ""));
		}
	}
	
	@Override
	public void close() throws IOException
	{
		synchronized (randomFileLock)
		{
			if (randomFile != null)
				randomFile.close();
			randomFile = null;
		}
	}

	@Override
	public boolean isOpen()
	{
		synchronized (randomFileLock)
		{
			return randomFile != null;
		}
	}

	@Override
	public int getDirecton()
	{
		return direction;
	}

	@Override
	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	@Override
	public String getBasePath()
	{
		return basePath;
	}

	@Override
	public String getMediaName()
	{
		return mediaName;
	}

	@Override
	public String getMediaExtension()
	{
		return mediaExtension;
	}
	
	@Override
	public boolean exists()
	{
		return file.exists();
	}
	
	@Override
	public long lastModified()
	{
		try
		{
			return file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(96 - 36, ""), e);
		}
		return 0;		
	}

	@Override
	public long length()
	{
		try
		{
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(1089 / 188, ""), e);
		}
		return 0;
	}

	@Override
	public String getPath()
	{
		return fullPath;
	}

	public void setClientIOTracker(IOPerformanceCounter performanceCounter)
	{
		clientIOPerformanceCounter = performanceCounter;
	}

	public void setStreamIOTracker(IOPerformanceCounter performanceCounter)
	{
		streamIOPerformanceCounter = performanceCounter;
	}
}
