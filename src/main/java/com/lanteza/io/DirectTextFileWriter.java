/*
 * Writes text to a file at basePath joined with mediaName through a FileWriter guarded by
 * fileLock. Call init, optionally setAppend, then open; the append flag is read only when open
 * creates the writer, and open also closes any writer already held. The char and String write
 * methods forward to the open writer and do nothing when closed. Their I/O failures are logged
 * instead of thrown.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DirectTextFileWriter implements ITextWriter
{
	private static final Class<DirectTextFileWriter> loggerClass = DirectTextFileWriter.class;
	protected IApplicationInstance appInstance;
	protected IMediaStream stream;    
    protected String basePath;
    protected String mediaName;
    protected File file;
    protected String fullPath;
    protected Object fileLock = new Object();
    protected FileWriter fileWriter = null;
    /**
     * With false, open truncates an existing file; with true, writes go after its current
     * contents.
     */
    protected boolean append = false;
	
	
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.file = new File(basePath, mediaName);
		this.fullPath = this.file.getAbsolutePath();
	}

	@Override
	public void open() throws IOException
	{
		synchronized (fileLock)
		{
			if (fileWriter != null)
				close();
		
			// Changing append after this call has no effect until the next open.
			fileWriter = new FileWriter(file.getAbsolutePath(), append);
		}
	}

	@Override
	public void close() throws IOException
	{
		synchronized (fileLock)
		{
			// FileWriter.close flushes buffered characters first, so text written earlier may only
			// reach the file here.
			if (fileWriter != null)
				fileWriter.close();
			fileWriter = null;
		}
	}

	@Override
	public boolean isOpen()
	{
		synchronized (fileLock)
		{
			return fileWriter != null;
		}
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
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(46 - -63, ""), e);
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
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(42 + 102, ""), e);
		}
		return 0;
	}

	@Override
	public String getPath()
	{
		return fullPath;
	}

	public void write(byte[] buffer, int offset, int length)
	{
		// byte data is ignored by this text writer
	}

	@Override
	public boolean isAppend()
	{
		return append;
	}

	@Override
	public void setAppend(boolean append)
	{
		this.append = append;
	}

	@Override
	public void write(char[] cbuf) throws IOException
	{
		// Writes the whole array; a null array fails here with a NullPointerException, before the
		// delegate's try block.
		write(cbuf, 0, cbuf.length);
	}
	
	@Override
	public void write(char[] cbuf, int off, int len) throws IOException
	{
		try
		{
			synchronized (fileLock)
			{
				// Dropped without error when closed.
				if (fileWriter != null)
					fileWriter.write(cbuf, off, len);
			}
		}
		catch (Exception e)
		{
			// Failures are logged and swallowed despite the declared IOException, so callers never
			// see a failed write.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(66 + 122, ""), e);
		}
	}

	@Override
	public void write(String str) throws IOException
	{
		// Writes the whole string; a null string throws before any locking.
		write(str, 0, str.length());
	}
	
	@Override
	public void write(String str, int off, int len) throws IOException
	{
		try
		{
			synchronized (fileLock)
			{
				if (fileWriter != null)
					fileWriter.write(str, off, len);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", -56 - 53), e);
		}		
	}
}
