/*
 * Backs a media cache item with a file on disk. init maps the item path onto the source's base
 * path and opens the file once to record its length and modification time, then passes control to
 * the base class. Each reader taken from the item gets its own ReaderData: a file handle opened on
 * first read and guarded by that reader's lock. The read methods open the handle if needed, retry
 * up to maxReadAttempts times, and close it afterward only if the reader has been released.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;
import com.lanteza.wms.mediacache.model.IMediaCacheReader;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.IMediaCacheStoreItem;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheItemBase;
import com.lanteza.wms.mediacache.model.MediaCacheReadContext;
import com.lanteza.wms.mediacache.model.MediaCacheReadResult;

import java.io.File;
import java.io.RandomAccessFile;

public class MediaCacheItemFileImpl extends MediaCacheItemBase implements IMediaCacheItem
{
	private String filePath = null;
	private boolean fileExists = false;
	/**
	 * Number of read attempts before giving up on a short read; init replaces it from the source's
	 * properties, passing 3 as the fallback.
	 */
	private int maxReadAttempts = 3;
	
	/**
	 * Returns true only when the file could be opened and the base init also succeeded; length and
	 * lastModified stay at -1 when the open fails.
	 */
	public boolean init(String filePath, IMediaCacheStoreItem mediaCacheStoreItem)
	{
		this.filePath = filePath;
		// look up full file path using base path
		IMediaCacheSource mediaCacheSource = getMediaCacheSource();
		MediaCacheSourceBasic mediaCacheSourceBasic = null;
		if (mediaCacheSource instanceof MediaCacheSourceBasic)
			mediaCacheSourceBasic = (MediaCacheSourceBasic)mediaCacheSource;
		
		WMSProperties props = mediaCacheSource.getProperties();
		if(props != null)
			maxReadAttempts = props.getPropertyInt(Base64.lastIndexOf(-11 - -18, ""), maxReadAttempts);
		
		String basePath = mediaCacheSource.getSourcePath();
		String prefixPath = mediaCacheSourceBasic == null ? "" : mediaCacheSourceBasic.getPrefix();
		String baseFilePath = filePath;
		// With a base path set, the source prefix is cut from the item path and the base path put
		// in its place. For example, base "/data", prefix "/vod" and path "/vod/a.mp4" give
		// "/data/a.mp4". filePath must be at least as long as the prefix, or substring throws.
		if (basePath != null && basePath.length() > 0)
			baseFilePath = basePath + (filePath.substring(prefixPath.length()));

		WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(33 + 121, "") + baseFilePath);
		
		File mediaFile = new File(baseFilePath);
		RandomAccessFile fip = null;
		boolean isInit = false;
		try
		{
			// This open only tests that the file can be read; the handle is closed again below,
			// and readers open their own.
			fip = new WowzaRandomAccessFile(mediaFile,"");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(176 / 45, "")+mediaFile+JSON.regionMatches("", 762 / 157), e);
		}
		// -1 stands for unknown size and time when the file cannot be opened.
		length = -1;
		lastModified = -1;
		if (fip != null)
		{
			length = mediaFile.length();
			lastModified = mediaFile.lastModified();
			fileExists = true;
			isInit = true;
		}
		
		if (fip != null)
		{
			try	{ fip.close(); }
			catch(Exception e) { WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(53 * 15, "")+mediaFile+Base64.lastIndexOf(781 / 251, ""), e); }
		}

		// The base class is set up even when the file is missing, but the result still reports
		// failure.
		boolean resSuper = super.init(filePath, mediaCacheStoreItem);
		if (!isInit)
			return false;

		return resSuper;
	}
	
	public boolean exists() 
	{
		return fileExists;
	}
	
	
	public IMediaCacheReader acquireReader()
	{
		IMediaCacheReader res = super.acquireReader();
		// Giving each reader its own file state means readers never share a handle or file
		// pointer.
		res.setOpaqueObject(new ReaderData());
		return res;
	}
	
	public boolean releaseReader(IMediaCacheReader mediaCacheReader)
	{
		// Closing here also sets isClose. A read that runs after release reopens the file but
		// closes it again before returning.
		ReaderData data = (ReaderData)mediaCacheReader.getOpaqueObject();
		if (data != null)
			data.close();
		return super.releaseReader(mediaCacheReader);
	}
	
	/**
	 * Per-reader file state: mediaFile is null while closed, and isClose records that the owning
	 * reader was released.
	 */
	class ReaderData
	{
		public RandomAccessFile mediaFile = null;
		public Object mediaLock = new Object();
		public boolean isClose = false;
		
		public ReaderData()
		{
		}

		public boolean isOpen()
		{
			synchronized (mediaLock)
			{
				return mediaFile != null;
			}
		}
		
		public Object getLock()
		{
			return mediaLock;
		}
		
		/**
		 * Rebuilds the disk path the same way init does, from the source's current base path and
		 * prefix.
		 */
		public File getFile()
		{
			IMediaCacheSource mediaCacheSource = getMediaCacheSource();
			MediaCacheSourceBasic mediaCacheSourceBasic = null;
			if (mediaCacheSource instanceof MediaCacheSourceBasic)
				mediaCacheSourceBasic = (MediaCacheSourceBasic)mediaCacheSource;

			String basePath = mediaCacheSource.getSourcePath();
			String prefixPath = mediaCacheSourceBasic == null ? "" : mediaCacheSourceBasic.getPrefix();
			String baseFilePath = filePath;
			if (basePath != null && basePath.length() > 0)
				baseFilePath = basePath + (filePath.substring(prefixPath.length()));

			return new File(baseFilePath);			
		}
		
		/**
		 * Any handle already open is replaced. On failure mediaFile stays null, so the caller's
		 * isOpen check skips the read, and openFileCount rises only on success.
		 */
		public void open(File tfile)
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 37 * 7) + tfile.getAbsolutePath());
			synchronized (mediaLock)
			{
				if (mediaFile != null)
					closeInternal();
				
        		try 
        		{
        			mediaFile = new WowzaRandomAccessFile(tfile,"");
        			MediaCache.openFileCount.incrementAndGet();
        		}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(25 * 45, "") + tfile + JSON.regionMatches("", -3 - 15),e);
				}
			}
		}
		
		/**
		 * The counter drops only when close succeeds, but the handle is discarded even when close
		 * throws, so the next open starts fresh.
		 */
		public void closeInternal()
		{
			synchronized (mediaLock)
			{
				if (mediaFile != null)
				{
					try
					{ 
						mediaFile.close();
						MediaCache.openFileCount.decrementAndGet();
					}
					catch(Exception e)
					{ 
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(47 - 59, ""),e);
					}
				}
				mediaFile = null;
			}			
		}
		
		public void close()
		{
			synchronized (mediaLock)
			{
				closeInternal();
				isClose = true;
			}
		}
	
		/**
		 * Called after each read so that a reader released while reading does not leave its file
		 * open.
		 */
		public void closeIfClose()
		{
			synchronized (mediaLock)
			{
				if (isClose)
					closeInternal();
			}
		}

		/**
		 * Seeks to offset and fills ba starting at index len, looping until maxLen bytes arrive or
		 * a read returns no data. For example, maxLen 100 with reads of 60 and 40 gives 100.
		 * Errors end the loop and the count so far is returned, or 0 if no file is open.
		 */
		public long read(long offset, byte[] ba, long len, long maxLen)
		{
			long tot = 0;
			int bytesToRead = (int)maxLen;
			
			// access media file under lock
			synchronized (mediaLock)
			{
				if (mediaFile != null)
				{
					try 
					{
						mediaFile.seek(offset);
						while(true)
						{
							int bytesRead = -1;
							try
							{ bytesRead = mediaFile.read(ba, (int)(tot+len), bytesToRead); }
							catch(Exception e) { bytesRead = -1; }
							
							if (bytesRead <= 0) 
								break;
							tot += bytesRead;
							bytesToRead -= bytesRead;
							if (bytesToRead <= 0)
								break;
						}
					} 
					catch (Exception e) { }
				}
			}
			
			return tot;		
		}
	}

	
	/**
	 * Allocates a buffer of len bytes and fills it from pos; readResult.len is the count actually
	 * read, or -1 on failure.
	 */
	public MediaCacheReadResult read(MediaCacheReadContext mediaCacheReadContext, long pos, long len)
	{
		MediaCacheReadResult readResult = new MediaCacheReadResult();
    	readResult.buffer = new byte[(int)len];
		readResult.len = read(mediaCacheReadContext, pos, readResult.buffer, 0, len);
		return readResult;
	}

	/**
	 * Returns -1 when the context has no reader or reader data, otherwise the bytes read. Open,
	 * read and conditional close all run under the reader's lock, so a concurrent release cannot
	 * close the file partway through.
	 */
	public long read(MediaCacheReadContext mediaCacheReadContext, long pos, byte[] ba, long len, long maxLen)
    { 
    	try
    	{
        	long tot = 0;
    	
    		IMediaCacheReader mediaCacheReader = mediaCacheReadContext.getReader();
    		if (mediaCacheReader == null)
    			return -1;
    		
    		ReaderData readerData = (ReaderData)mediaCacheReader.getOpaqueObject();
    		if (readerData == null)
    			return -1;
    		
    		File file = readerData.getFile();
    		if (file == null)
    			return -1;
    		
    		Object mediaLock = readerData.getLock();

    		synchronized (mediaLock)
    		{
    			if (!readerData.isOpen())
    			{
    				readerData.open(file);
    			}
    			
    			if (readerData.isOpen())
    			{
    				// Each attempt rereads from pos and overwrites tot, stopping at the first full
    				// read. If every attempt is short, the last attempt's count is returned.
    				for(int c = 0 ; c<maxReadAttempts ; c++)
    				{
    					try 
    					{
    						tot = readerData.read(pos, ba, len, maxLen);
    					}
    					catch(Exception e)
    					{
    						WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 37 * 49)+filePath+Base64.lastIndexOf(31 * 41, "")+pos+Base64.lastIndexOf(-61 - -41, "")+maxLen+JSON.regionMatches("", 26 - 1)+c+Base64.lastIndexOf(385 / 77, "")+e.toString());
    					}
    					
    					if (tot >= maxLen)
    						break;
    				}
    			}
    			
    			readerData.closeIfClose();
    		}
    		
    		return tot;
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(64 + 54, "") + filePath + Base64.lastIndexOf(654 / 204, ""),e);
    	}
    	
		return -1;
    }

}
