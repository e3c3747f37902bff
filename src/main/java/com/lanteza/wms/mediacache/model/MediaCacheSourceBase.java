/*
 * Holds the configuration shared by a media cache source: block size, time-to-live bounds,
 * read-ahead and pass-through flags, class names and properties, plus the source's own performance
 * counter. loadCacheItem creates cache items by reflection from the class named by baseClass,
 * links each one to this source, applies any known length and modified time, runs init, then
 * copies the time-to-live bounds onto it. It returns null when any step fails. Subclasses decide
 * through canHandle which media names the source serves.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public abstract class MediaCacheSourceBase implements IMediaCacheSource
{
	// configuration 	    
    private int defaultBlockSize = 262144;

    /**
     * Both time-to-live bounds are copied onto every item that loadCacheItem initialises
     * successfully.
     */
    private long maxTimeToLive = 1200000L;
    private long minTimeToLive = 60000L;

    private boolean readAhead = true;
    /**
     * Read by MediaCacheReaderCached and passed to the item's isReadAheadTrigger check.
     */
    private int readAheadThreshold = 50;
    
    private boolean passThru = false;
    
    private String name=null;
    private String description=null;
    private String baseClass=null;			// class name of the media cache items this source creates
    private String readerClass=null;
    private String sourcePath=null;
    
    private WMSProperties properties = new WMSProperties();

    private MediaCache mediaCache = null;
    
    /**
     * Per-source counter that readers update alongside the cache-wide counter of the owning
     * MediaCache.
     */
    private MediaCachePerformanceCounter performanceCount = new MediaCachePerformanceCounter();
    
    public MediaCacheSourceBase()
    {
    }

    /*
     * metrics
     */	
	public MediaCachePerformanceCounter getPerformanceCount()
	{
		return performanceCount;
	}
	
    /*
     * configuration
     */
    public String getName()
    {
    	return name;
    }
    
    public void setName(String name)
    {
    	this.name=name;
    }
    
    public String getDescription()
    {
    	return description;
    }
    
    public void setDescription(String description)
    {
    	this.description=description;
    }
    
    public String getBaseClass()
    {
    	return baseClass;
    }
    
    public void setBaseClass(String baseClass)
    {
    	this.baseClass=baseClass;
    }

    public String getSourcePath()
    {
    	return sourcePath;
    }
    
    public void setSourcePath(String sourcePath)
    {
    	this.sourcePath=sourcePath;
    }
    
    public abstract boolean canHandle(String mediaName);
    
    public int getDefaultBlockSize()
    {
    	return defaultBlockSize;
    }
    
    public void setDefaultBlockSize(int defaultBlockSize)
    {
    	this.defaultBlockSize=defaultBlockSize;
    }
    
    public WMSProperties getProperties()
    {
    	return properties;
    }
    
    public void setProperties(WMSProperties properties)
    {
    	this.properties=properties;
    }
    
    public String getReaderClass()
    {
    	return readerClass;
    }
    
    public void setReaderClass(String readerClass)
    {
    	this.readerClass=readerClass;
    }
    
    public MediaCache getMediaCache()
    {
    	return mediaCache;
    }
    
    public void setMediaCache(MediaCache mediaCache)
    {
    	this.mediaCache=mediaCache;
    }

    public long getMinTimeToLive()
    {
    	return minTimeToLive;
    }
    
    public void setMinTimeToLive(long minTimeToLive)
    {
    	this.minTimeToLive=minTimeToLive;
    }

    public long getMaxTimeToLive()
    {
    	return maxTimeToLive;
    }
    
    public void setMaxTimeToLive(long maxTimeToLive)
    {
    	this.maxTimeToLive=maxTimeToLive;
    }

    /*
     * factory methods
     */
    public IMediaCacheItem loadCacheItem(String mediaName, IMediaCacheStoreItem mediaCacheStoreItem)
    {
    	// -1 for both values means unknown, so the full overload sets neither of them.
    	return loadCacheItem(mediaName, mediaCacheStoreItem, -1, -1);
    } 
    
    public IMediaCacheItem loadCacheItem(String mediaName, IMediaCacheStoreItem mediaCacheStoreItem, long mediaLength, long mediaModifiedTime)
    {
        IMediaCacheItem mediaCacheItem = null;

    	String className = getBaseClass();
        
        try
        {
            // Class.forName throws when the class cannot be found, so a bad baseClass ends in the
            // catch block and null is returned.
            Class<?> mediaCacheItemClass = Class.forName(className);
            if (mediaCacheItemClass == null)
                WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(98 + 50, "") + className);
            else
            {
                mediaCacheItem = (IMediaCacheItem) mediaCacheItemClass.newInstance();
                if (mediaCacheItem == null)
                    WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 35 * 41) + className);
                else
                {
                	mediaCacheItem.setMediaCacheSource(this);
                	
                	// A length of 0 is applied, but a modified time must be positive, so 0 is
                	// treated as unknown.
                	if (mediaLength >= 0)
                		mediaCacheItem.setLength(mediaLength);
                	if (mediaModifiedTime > 0)
                		mediaCacheItem.setLastModified(mediaModifiedTime);
                	
                    // An item whose init fails is discarded, so the time-to-live bounds are
                    // applied only to items that are returned.
                    if (!mediaCacheItem.init(mediaName, mediaCacheStoreItem))
                    	mediaCacheItem = null;
                    
                    if (mediaCacheItem != null)
                    {
	                    mediaCacheItem.setMaxTimeToLive(getMaxTimeToLive());
	                    mediaCacheItem.setMinTimeToLive(getMinTimeToLive());
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 11 * 47) + className + JSON.regionMatches("", 62 - -57), e);
        }

        return mediaCacheItem;
    }

    public IMediaCacheItem newCacheItem(String mediaName)
    {
    	// A new item has no store entry, and its length and modified time are left unset.
    	return loadCacheItem(mediaName, null);
    }
    
    public boolean isReadAhead()
    {
    	return readAhead;
    }

    public void setReadAhead(boolean readAhead)
    {    	
    	this.readAhead=readAhead;
    }

    public int getReadAheadThreshold()
    {
    	return readAheadThreshold;
    }

    public void setReadAheadThreshold(int readAheadThreshold)
    {    	
    	this.readAheadThreshold=readAheadThreshold;
    }

    public boolean isPassThru()
    {
    	return passThru;
    }

    public void setPassThru(boolean passThru)
    {
    	this.passThru = passThru;
    }
}
