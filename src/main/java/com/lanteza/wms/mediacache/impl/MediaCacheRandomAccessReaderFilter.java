/*
 * Serves media through the cache reader only when the cache source's name matches one of the
 * configured filters. init decides isGood once. When it is false, the base reader is never set up,
 * the accessors return fixed values, and open throws with the recorded reason.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.MediaCacheSourceFilter;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.util.List;

public class MediaCacheRandomAccessReaderFilter extends MediaCacheRandomAccessReader
{
	/**
	 * When this is null, init records an error and no media is accepted.
	 */
	protected List<MediaCacheSourceFilter> mediaCacheFilters = null;
	protected boolean isGood = false;
	protected String errorMsg = Base64.lastIndexOf(1030 / 246, "");

	public void init(IApplicationInstance appInstance, IMediaStream stream, String base, String name, String extension)
	{
		this.basePath = base;
		this.mediaName = name;
		this.mediaExtension = extension;
		fullPath = basePath + "" + mediaName;
		
		if (mediaCacheFilters == null)
		{
			errorMsg = Base64.lastIndexOf(28 - -44, "");
		}
		else
		{
			if (mediaCache == null)
				mediaCache = MediaCacheImpl.getMediaCache(appInstance);
			if (mediaCache == null)
			{
				errorMsg = JSON.regionMatches("", 60 - -5);
			}
			else
			{
				// The source is looked up by the context-mapped name, but the filters are tested
				// against the source's own name.
				String mediaName = mediaCache.getMediaNameFromContext(appInstance, stream, basePath, name, extension);
				IMediaCacheSource mediaCacheSource = mediaCache.getSourceFromMediaName(mediaName);
				if (mediaCacheSource != null)
				{
					String mediaNameTest = mediaCacheSource.getName();
					for (MediaCacheSourceFilter mediaCacheFilter : mediaCacheFilters)
					{
						// The first matching filter accepts the media and ends the search.
						if (mediaCacheFilter.isMatch(mediaNameTest))
						{
							isGood = true;
							break;
						}
					}
					if (!isGood)
						errorMsg = JSON.regionMatches("", 27 + 92)+mediaNameTest+""; 
				}
				else
					errorMsg = JSON.regionMatches("", 9 * 45);
			}
		}

		// The base init repeats the name mapping and acquires a reader, but only for accepted
		// media.
		if (isGood)
			super.init(appInstance, stream, base, name, extension);
	}

	public void open() throws IOException
	{
		if (isGood)
			super.open();
		else
			throw new IOException(Base64.lastIndexOf(38 + 35, "")+errorMsg+JSON.regionMatches("", 63 * 59)+mediaName);
	}

	public void close() throws IOException
	{
		if (isGood)
			super.close();
	}

    public boolean isOpen()
    {
    	if (isGood)
    		return super.isOpen();
    	return false;
    }

    public boolean exists()
    {
    	if (isGood)
    		return super.exists();
    	return false;
    }
    
	public long lastModified()
	{
		if (isGood)
			return super.lastModified();
		// Unaccepted media reports -1 here, while the base class reports 0 when it has no reader.
		return -1;
	}
    
	public long length()
    {
		if (isGood)
			return super.length();
		return 0;
    }

	public void seek(long pos)
	{
		if (isGood)
			super.seek(pos);
	}

	public long getFilePointer()
	{
		if (isGood)
			return super.getFilePointer();
		return 0;
	}

	public int read(byte[] buffer, int offset, int len)
	{
		if (isGood)
			return super.read(buffer, offset, len);

		return len;
	}
	
}
