/*
 * Reads a media item directly from its local path through a random-access file, bypassing the
 * block cache. open opens the file only if it exists, read seeks to pos and loops until len bytes
 * or end of file, and close releases the handle. Each open handle is counted in
 * MediaCache.openFileCount, and bytes read are added to the cache-read counters.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class MediaCacheReaderLocal extends MediaCacheReaderBase implements IMediaCacheReader
{

	protected RandomAccessFile filePtr=null;
	protected File file=null;
	
	public MediaCacheReaderLocal()
	{
	}

	public void open()
	{
		try
		{
			// Reopening first closes the previous handle so the open-file count stays balanced.
			if (filePtr != null)
				close();
			
			String localPath = getMediaCacheItem().getLocalPath();
			file=new File(localPath);
			if (file.exists())
			{
				filePtr = new WowzaRandomAccessFile(file, "");
				MediaCache.openFileCount.incrementAndGet();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(632 / 162, ""), e);
			file = null;
			filePtr=null;
		}
	}

	public void close()
	{
		try
		{
			if (filePtr != null)
			{
				filePtr.close();
				MediaCache.openFileCount.decrementAndGet();
			}
			filePtr=null;
			file=null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 347 / 111), e);
		}
	}

	public long length()
	{
		// file is null before open and after close or a failed open, giving 0.
		return file==null ? 0 : file.length();
	}

	public long lastModified()
	{
		return file==null ? 0 : file.lastModified();
	}

	/**
	 * Returns 0 when no file is open; if an exception stops the loop, the bytes read so far are
	 * still counted and pos advances by them.
	 */
	public int read(byte[] buf, int offset, int len)
	{
		int readBytes = 0;

		if (filePtr != null)
		{
			MediaCachePerformanceCounter perfCountTotal = mediaCacheItem.getMediaCacheSource().getMediaCache().getPerformanceCount();
			MediaCachePerformanceCounter perfCountItem = mediaCacheItem.getMediaCacheSource().getPerformanceCount();
			
			try
			{
				int n=0;
				int remLen = len;
				filePtr.seek(pos);
				do
				{
					n = filePtr.read(buf, offset+readBytes, remLen);
					// A negative result marks end of file, so the loop stops and the short count
					// is returned.
					if (n < 0)
						break;
					readBytes += n;
					remLen -= n;
				}
				while (remLen > 0);
			}
			catch (Exception e)
			{
			}
			
			pos += readBytes;
			
			perfCountTotal.incReadCache(readBytes);
			perfCountItem.incReadCache(readBytes);
		}
		
		return readBytes;
	}
}
