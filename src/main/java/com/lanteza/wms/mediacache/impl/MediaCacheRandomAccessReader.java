/*
 * Adapts a media cache reader to the random-access reader interface. init finds the cache for the
 * application, maps the stream context to a cache name and acquires a reader, keeping its item and
 * length. open acquires again if needed and fails unless the item exists. Reads are clipped to the
 * cached length and counted on any attached IO trackers, and close hands the reader back to the
 * cache.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;
import com.lanteza.wms.mediacache.model.IMediaCacheReader;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public class MediaCacheRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{
	private IOPerformanceCounter streamIOTracker = null; 
	private IOPerformanceCounter clientIOTracker = null; 

	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected int direction = 1;

	protected MediaCache mediaCache = null;
	private IMediaCacheItem mediaCacheItem = null;
	private IMediaCacheReader mediaCacheReader = null;
	private boolean isOpen = false;
	/**
	 * Length taken when the reader is acquired; read clips against this value instead of asking
	 * the reader each time.
	 */
	private long mediaLength = 0;
	
	private String contextMediaName = null;

	public MediaCacheRandomAccessReader()
	{
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String base, String name, String extension)
	{
		this.basePath = base;
		this.mediaName = name;
		this.mediaExtension = extension;
		fullPath = basePath + "" + mediaName;
		
		// A cache already assigned, for example by a subclass, is kept.
		if (mediaCache == null)
			mediaCache = MediaCacheImpl.getMediaCache(appInstance);
		
		if (mediaCache != null)
		{
			contextMediaName = mediaCache.getMediaNameFromContext(appInstance, stream, basePath, mediaName, mediaExtension);
			acquireItemReader();
		}
	}
	
	/**
	 * Leaves the reader and item null when no context name was found or the cache returned no
	 * reader.
	 */
	private final void acquireItemReader()
	{
		if (contextMediaName != null)
		{
			mediaCacheReader = mediaCache.acquireReader(contextMediaName);
			if (mediaCacheReader != null)
			{
				mediaCacheItem = mediaCacheReader.getMediaCacheItem();
				mediaLength = mediaCacheReader.length();
			}
		}
	}
	
	public void open() throws IOException
	{
		// Acquiring again here lets a reader be reopened after close.
		if (mediaCacheItem == null || mediaCacheReader == null)
			acquireItemReader();
	
		if (mediaCacheItem == null)
			throw new IOException(Base64.lastIndexOf(17 * 13, "")+mediaName);
		if (!mediaCacheItem.exists())
			throw new IOException(Base64.lastIndexOf(53 - -16, "")+mediaName);
		isOpen = true;
	}

	public void close() throws IOException
	{
		// Only a reader held by this object is released. Clearing the fields makes exists report
		// false until the next open.
		if (mediaCacheItem != null && mediaCacheReader != null)
			mediaCache.releaseReader(mediaCacheReader);
		mediaCacheItem = null;
		mediaCacheReader = null;
		isOpen = false;
	}

    public boolean isOpen()
    {
    	return isOpen;
    }

    public boolean exists()
    {
    	return mediaCacheReader != null;
    }
    
	public String getBasePath()
	{
		return basePath;
	}
	
	public int getDirecton()
	{
		return direction;
	}
	
	public void setDirecton(int direction)
	{
		this.direction = direction;
	}
	
	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public String getMediaName()
	{
		return mediaName;
	}
	
	public String getPath()
	{
		return fullPath;
	}
	
	public long lastModified()
	{
		return mediaCacheReader != null ? mediaCacheReader.lastModified() : 0;
	}
    
	public long length()
    {
		return mediaCacheReader != null ? mediaCacheReader.length() : 0;
    }

	public void seek(long pos)
	{
		// Negative positions are clamped to the start.
		if (pos < 0)
			pos = 0;
		if (mediaCacheReader != null)
			mediaCacheReader.seek(pos);
	}

	public long getFilePointer()
	{
		return mediaCacheReader != null ? mediaCacheReader.getFilePointer() : 0;
	}

	/**
	 * Returns 0 when not open. A request past the end is shortened: pointer 90, len 20 and
	 * mediaLength 100 read 10 bytes. At or past the end, nothing is read.
	 */
	public int read(byte[] buffer, int offset, int len)
	{
		if (!isOpen())
			return 0;
		
		int rc = 0;
		if (mediaCacheReader != null)
		{
			if (mediaCacheReader.getFilePointer() + len > mediaLength)
				len = (int)(mediaLength - mediaCacheReader.getFilePointer());
			if (len > 0)
			{
				rc = mediaCacheReader.read(buffer, offset, len);
	    		if (streamIOTracker != null)
	    			streamIOTracker.incrementFileIn(rc);
	    		if (clientIOTracker != null)
	    			clientIOTracker.incrementFileIn(rc);
			}
		}
		return rc;
	}
	
	public void setClientIOTracker(IOPerformanceCounter fileTracker)
	{
		clientIOTracker = fileTracker;
	}

	public void setStreamIOTracker(IOPerformanceCounter streamTracker)
	{
		streamIOTracker = streamTracker;
	}
	
}
