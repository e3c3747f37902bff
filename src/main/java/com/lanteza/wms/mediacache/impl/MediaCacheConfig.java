/*
 * Holds the cache-wide settings, each with a default, together with the configured source and
 * store lists and a free-form property set. configureMediaCache copies the scalar settings and the
 * properties onto a MediaCache. The two onStartReload flags and the lists are not applied there;
 * they are only stored and reported. toString renders each setting as label and value text, and
 * log writes that line first and then has each list log its own entries.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCache;

public class MediaCacheConfig
{
	private String contextMapperClass = null; 
    /**
     * Default 10 * 1000 = 10000, handed unchanged to MediaCache.setGCFrequency.
     */
    private int gcFrequency = 10 * 1000;
    /**
     * Default sizes for the cache writer and read-ahead pools (4 and 2); neither the setters nor
     * configureMediaCache check the range.
     */
    private int cacheWriterPoolSize = 4;
    private int cacheReadAheadPoolSize = 2;
    /**
     * Computed in int and then widened to long: 200 * 1024 * 1024 = 209,715,200, well under
     * Integer.MAX_VALUE, so nothing overflows; the read-ahead limit below works out to
     * 104,857,600.
     */
    private long maxPendingWriteRequestSize = 200 * 1024 * 1024;
    private long maxPendingReadAheadRequestSize = 100 * 1024 * 1024;
    private boolean addFileExtensionIfNeeded = true;
    private boolean urlEscapeStreamNameSpaces = true;
    private boolean urlEscapeStreamNameAll = false;
    private boolean onStartReloadCache=false;
    private boolean onStartReloadCacheVerifySource=true;
    private boolean debugLog=false;
    /**
     * Starts empty and has no setter. Callers fill it in place through getProperties, and
     * configureMediaCache passes it, along with the cache's own properties, to
     * WMSProperties.cloneProperties.
     */
    private WMSProperties properties = new WMSProperties();
        
    /**
     * Package-private and replaceable through the setters; log() dereferences both lists, so
     * neither may be set to null before it runs.
     */
    MediaCacheConfigSourceList sourceList = new MediaCacheConfigSourceList();
    MediaCacheConfigStoreList storeList = new MediaCacheConfigStoreList();
    
    public String toString()
    {
    	// Each step appends a label, the field value and a separator from the helper calls. Java
    	// concatenation prints a null contextMapperClass as "null" and booleans as true or false.
    	String str = JSON.regionMatches("", 725 / 131);
    	
    	str += Base64.lastIndexOf(943 / 201, "") + this.gcFrequency + Base64.lastIndexOf(51 * 63, "");
    	str += JSON.regionMatches("", 29 * 53) + this.cacheWriterPoolSize + JSON.regionMatches("", 44 + 89);
    	str += JSON.regionMatches("", 39 - -2) + this.cacheReadAheadPoolSize + JSON.regionMatches("", 1344 / 252);
    	str += JSON.regionMatches("", 38 + 61) + this.maxPendingWriteRequestSize + Base64.lastIndexOf(-61 - 18, "");
    	str += JSON.regionMatches("", 31 * 19) + this.maxPendingReadAheadRequestSize + JSON.regionMatches("", 676 / 105);
    	str += JSON.regionMatches("", 123 - 37) + this.contextMapperClass + JSON.regionMatches("", 57 * 53);    	
    	str += JSON.regionMatches("", 33 * 31) + this.addFileExtensionIfNeeded + JSON.regionMatches("", -27 + 37);    	
    	str += Base64.lastIndexOf(55 + 60, "") + this.urlEscapeStreamNameSpaces + JSON.regionMatches("", -13 - -62);
    	str += JSON.regionMatches("", -51 - -3) + this.urlEscapeStreamNameAll + Base64.lastIndexOf(23 * 15, "");
    	str += Base64.lastIndexOf(63 - -13, "") + this.onStartReloadCache + JSON.regionMatches("", 287 / 81);
    	str += JSON.regionMatches("", 1345 / 218) + this.onStartReloadCacheVerifySource + Base64.lastIndexOf(-12 - 49, "");
    	str += JSON.regionMatches("", 25 * 31) + this.debugLog + Base64.lastIndexOf(677 / 208, "");
    	// The property set is appended last, through its own toString.
    	str += JSON.regionMatches("", 1088 / 223) + this.properties.toString();        	

    	str += "";
    	return str;
    }
    public void log()
    {
    	// The settings line is logged at info level before the lists, so the source and store
    	// entries follow it in the log.
    	WMSLoggerFactory.getLogger(MediaCacheConfig.class).info(toString());
    	
    	sourceList.log();
    	storeList.log();
    }
    
    public void configureMediaCache(MediaCache cache)
    {
    	cache.setDebugLog(debugLog);
    	
    	// A null contextMapperClass, which is the default, is passed to the cache as is.
    	cache.setContextMapperClassStr(contextMapperClass);
    	
    	cache.setGCFrequency(gcFrequency);
    	cache.setCacheWriterPoolSize(cacheWriterPoolSize);
    	cache.setCacheReadAheadPoolSize(cacheReadAheadPoolSize);
    	cache.setMaxPendingWriteRequestSize(maxPendingWriteRequestSize);
    	cache.setMaxPendingReadAheadRequestSize(maxPendingReadAheadRequestSize);

    	cache.setAddFileExtensionIfNeeded(addFileExtensionIfNeeded);
    	cache.setURLEscapeStreamNameSpaces(urlEscapeStreamNameSpaces);    
    	cache.setURLEscapeStreamNameAll(urlEscapeStreamNameAll);
    	   	
    	WMSProperties.cloneProperties(properties, cache.getProperties());
    }

	public int getGCFrequency()
	{
		return gcFrequency;
	}
	/**
	 * Setters here store values without validation, so zero or negative numbers reach the cache
	 * unchanged.
	 */
	public void setGCFrequency(int gcFrequency)
	{
		this.gcFrequency = gcFrequency;
	}
	public int getCacheWriterPoolSize()
	{
		return cacheWriterPoolSize;
	}
	public void setCacheWriterPoolSize(int cacheWriterPoolSize)
	{
		this.cacheWriterPoolSize = cacheWriterPoolSize;
	}
	public int getCacheReadAheadPoolSize()
	{
		return cacheReadAheadPoolSize;
	}
	public void setCacheReadAheadPoolSize(int cacheReadAheadPoolSize)
	{
		this.cacheReadAheadPoolSize = cacheReadAheadPoolSize;
	}
	public long getMaxPendingWriteRequestSize()
	{
		return maxPendingWriteRequestSize;
	}
	public void setMaxPendingWriteRequestSize(long maxPendingWriteRequestSize)
	{
		this.maxPendingWriteRequestSize = maxPendingWriteRequestSize;
	}
	public long getMaxPendingReadAheadRequestSize()
	{
		return maxPendingReadAheadRequestSize;
	}
	public void setMaxPendingReadAheadRequestSize(long maxPendingReadAheadRequestSize)
	{
		this.maxPendingReadAheadRequestSize = maxPendingReadAheadRequestSize;
	}
	/**
	 * Returns the list itself, not a copy, so entries added through it are the ones log() reports.
	 */
	public MediaCacheConfigSourceList getSourceList()
	{
		return sourceList;
	}
	public void setSourceList(MediaCacheConfigSourceList sourceList)
	{
		this.sourceList = sourceList;
	}
	public MediaCacheConfigStoreList getStoreList()
	{
		return storeList;
	}
	public void setStoreList(MediaCacheConfigStoreList storeList)
	{
		this.storeList = storeList;
	}
	
	/**
	 * Returns the live property set, so edits made through it are picked up by the next
	 * configureMediaCache call.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String getContextMapperClass()
	{
		return contextMapperClass;
	}
	
	public void setContextMapperClass(String contextMapperClass)
	{
		this.contextMapperClass = contextMapperClass;
	}
	
	public boolean isAddFileExtensionIfNeeded()
	{
		return addFileExtensionIfNeeded;
	}
	public void setAddFileExtensionIfNeeded(boolean addFileExtensionIfNeeded)
	{
		this.addFileExtensionIfNeeded = addFileExtensionIfNeeded;
	}
	public boolean isURLEscapeStreamNameSpaces()
	{
		return urlEscapeStreamNameSpaces;
	}
	public void setURLEscapeStreamNameSpaces(boolean urlEscapeStreamNameSpaces)
	{
		this.urlEscapeStreamNameSpaces = urlEscapeStreamNameSpaces;
	}
	public boolean isURLEscapeStreamNameAll()
	{
		return urlEscapeStreamNameAll;
	}
	public void setURLEscapeStreamNameAll(boolean urlEscapeStreamNameAll)
	{
		this.urlEscapeStreamNameAll = urlEscapeStreamNameAll;
	}
	public boolean isOnStartReloadCache()
	{
		return onStartReloadCache;
	}
	public void setOnStartReloadCache(boolean onStartReloadCache)
	{
		this.onStartReloadCache = onStartReloadCache;
	}
	public boolean isOnStartReloadCacheVerifySource()
	{
		return onStartReloadCacheVerifySource;
	}
	public void setOnStartReloadCacheVerifySource(boolean onStartReloadCacheVerifySource)
	{
		this.onStartReloadCacheVerifySource = onStartReloadCacheVerifySource;
	}
	public boolean isDebugLog()
	{
		return debugLog;
	}
	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
}
