/*
 * Reads a media file through a single RandomAccessFile handle guarded by randomFileLock, for
 * callers that seek and pull byte ranges. init must run first: it resolves the File through the
 * stream and fixes fullPath, which open later uses to create the handle. exists, length and
 * lastModified query that resolved File and do not need the handle. Position, seek and read work
 * only while open; on a closed reader they return 0 or do nothing instead of failing. Each
 * completed read adds its byte count to whichever stream and client counters are set and to the
 * local readCount and readBytes tallies.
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

public class DirectRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{
	protected String basePath = "";
	protected String mediaName = "";	
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	/**
	 * Single monitor for all access to randomFile, so open, close, seek and each read chunk see a
	 * consistent handle.
	 */
	protected Object randomFileLock = new Object();
	/**
	 * Stored and returned only; read and seek ignore it.
	 */
	protected int direction = 1;
	/**
	 * Set after the first logged seek failure; nothing in this class clears it, so later failures
	 * are not logged.
	 */
	protected boolean sentSeekError = false;
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;
	/**
	 * Number of read calls since the last open or close, both of which reset it to 0, while
	 * readBytes keeps accumulating across reopens.
	 */
	protected long readCount = 0L;
	protected long readBytes = 0L;

	public DirectRandomAccessReader()
	{
	}
	
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		// The File comes from the stream, using its query string, rather than from basePath
		// directly, so stream must be non-null.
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.regionMatches("", 1565 / 229), e);
		}
		// Returned both when closed and after an error, so callers cannot tell either case from
		// position 0.
		return 0;
	}

	@Override
	public void seek(long pos)
	{
		try
		{
			// Negative positions clamp to the start of the file, e.g. seek(-10) goes to 0.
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
				String exceptionMessage = JSON.regionMatches("", 33 * 55);
				if (e != null)
				{
					// Only the top stack frame is added to the message, giving the class, method,
					// file and line where the failure arose.
					StackTraceElement[] exceptionMessageElements = e.getStackTrace();
					if (exceptionMessageElements != null && exceptionMessageElements.length > 0)
					{
						exceptionMessage = exceptionMessageElements[0].getClassName() + ""
								+ exceptionMessageElements[0].getMethodName() + ""
								+ exceptionMessageElements[0].getFileName() + ""
								+ exceptionMessageElements[0].getLineNumber() + "";
					}
					exceptionMessage = e.toString() + Base64.lastIndexOf(531 / 175, "") + exceptionMessage + "";
				}

				WMSLoggerFactory.getLogger(DirectRandomAccessReader.class)
						.error(Base64.lastIndexOf(16 + 51, "")
								+ mediaName + ""
								+ exceptionMessage
								+ Base64.lastIndexOf(768 / 143, ""), e);
				sentSeekError = true;
			}
		}
	}

	@Override
	public int read(byte buffer[], int offset, int length)
	{
		try 
		{
			long startPos = 0;
			long fileLength = 0;
			synchronized (randomFileLock)
			{
				if (randomFile != null)
				{
					// Start position and length are sampled once, before the loop; if the file is
					// closed both stay 0 and the method returns 0.
					startPos = randomFile.getFilePointer();
					fileLength = randomFile.length();
				}
			}
			
			if (fileLength <= 0)
				return 0;
			
			int size = 0;
			int readSize = length;
			int sizeRead = 0;
			
			// keep reading until the request is filled or the end of the file is reached
			while (true)
			{
				sizeRead = 0;
				// The lock is taken per chunk rather than across the whole loop, so other calls
				// such as seek can run between chunks.
				synchronized (randomFileLock)
				{
					if (randomFile != null)
						sizeRead = randomFile.read(buffer, offset+size, readSize);
				}

				// RandomAccessFile.read returns -1 at end of file, which ends the loop with
				// whatever was already gathered.
				if (sizeRead <= 0)
					break;
				
				// With startPos 100, fileLength 1000 and length 500, chunks of 300 then 200 leave
				// readSize at 0 and 500 is returned.
				size += sizeRead;
				readSize -= sizeRead;
				
				if (size <= 0 || readSize <= 0)
					break;
				
				// Stops once the bytes read reach the length sampled before the loop: with
				// startPos 900, fileLength 1000 and length 500, a first chunk of 100 gives 900 +
				// 100 >= 1000 and 100 is returned without another read.
				if (startPos + size >= fileLength)
					break;
			}


			// Counters get the actual byte count, which can be 0 when the first chunk hits end of
			// file.
			if (streamIOPerformanceCounter != null)
				streamIOPerformanceCounter.incrementFileIn(size);

			if (clientIOPerformanceCounter != null)
				clientIOPerformanceCounter.incrementFileIn(size);
			
			readCount++;
			readBytes += size;
			
			return size;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.regionMatches("", 45 + 120), e);
		}
		// Errors are logged and reported as 0 bytes, the same value as an empty or closed file.
		return 0;
	}

	@Override
	public void open() throws IOException
	{
		synchronized (randomFileLock)
		{
			// Reopening closes the previous handle first; close takes the same lock, which the
			// current thread already holds.
			if (randomFile != null)
				close();
		
			randomFile = new WowzaRandomAccessFile(new File(fullPath), "");
			readCount = 0;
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
			readCount = 0;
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
		// Queries the File resolved in init, so it answers whether or not the reader is open.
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.regionMatches("", 826 / 122), e);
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.regionMatches("", 41 - -60), e);
		}
		return 0;
	}

	@Override
	public String getPath()
	{
		return fullPath;
	}

	@Override
	public void setClientIOTracker(IOPerformanceCounter performanceCounter)
	{
		clientIOPerformanceCounter = performanceCounter;
	}

	@Override
	public void setStreamIOTracker(IOPerformanceCounter performanceCounter)
	{
		streamIOPerformanceCounter = performanceCounter;
	}
	
	public long getReadCount()
	{
		return readCount;
	}
	
	public long getReadBytes()
	{
		return readBytes;
	}	
}
