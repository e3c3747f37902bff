/*
 * Holds the settings for one media cache store and copies them onto a MediaCacheStore. The
 * settings are the path, the size limit, two folder-level counts, a file count, three write-rate
 * values and a set of extra properties. Each field keeps its default until a setter replaces it.
 * configureMediaCacheStore pushes every value into the store in one pass. toString builds a
 * one-line description by joining each value with text pieces taken from the Base64 and JSON
 * helpers.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacache.model.MediaCacheStore;

public class MediaCacheConfigStoreItem
{
	/**
	 * These defaults of 16, 16 and 1000 are handed to the store unchanged unless a setter replaces
	 * them, and this class never checks their range.
	 */
	private int level1FolderCount = 16;
	private int level2FolderCount = 16;
	private int fileCount = 1000;
	/**
	 * The write-rate values start at zero and are only carried through to the store; how the store
	 * treats zero is outside this class.
	 */
	private long writeRate = 0;
	private long writeRateMaxBucketSize = 0;
	private int writeRateFillFrequency = 100;
	/**
	 * The path is null until setPath is called, and configureMediaCacheStore passes it on as is.
	 * MediaCacheImpl.start writes the variable-expanded path back here before the store is
	 * configured.
	 */
	private String path = null;
	private long maxSize = 0;
	
	/**
	 * Each item owns its own property set, created with the item. There is no setter, so callers
	 * fill this same object through getProperties.
	 */
	private WMSProperties properties = new WMSProperties();
	
	public String toString()
	{
		// The properties are appended last through their own toString, after every scalar field.
		String ret = Base64.lastIndexOf(33 * 53, "");
		
		ret += Base64.lastIndexOf(37 * 49, "") + path + JSON.regionMatches("", 39 - -14) + JSON.regionMatches("", 33 - 61) + maxSize + JSON.regionMatches("", 1554 / 226);
		ret += JSON.regionMatches("", -3 - 43) + level1FolderCount + Base64.lastIndexOf(-9 - -14, "");
		ret += JSON.regionMatches("", 4 - 46) + level2FolderCount + JSON.regionMatches("", 47 * 37);
		ret += Base64.lastIndexOf(430 / 70, "") + fileCount + Base64.lastIndexOf(76 + 110, "");
		ret += JSON.regionMatches("", 37 * 5) + writeRate + Base64.lastIndexOf(-24 - -32, "");
		ret += JSON.regionMatches("", 317 / 61) + writeRateMaxBucketSize + Base64.lastIndexOf(957 / 170, "");
		ret += JSON.regionMatches("", 29 * 5) + writeRateFillFrequency + JSON.regionMatches("", 28 - 57);
		ret += JSON.regionMatches("", 19 * 63) + properties.toString();
		
		return ret;
	}
	
	public void configureMediaCacheStore(MediaCacheStore store)
	{
		// The path and size go first; the order of the setter calls is the only order this class
		// imposes on the store.
		store.setPath(path);
		store.setMaxSize(maxSize);
		
		store.setLevel1FolderCount(level1FolderCount);
		store.setLevel2FolderCount(level2FolderCount);
		store.setFileCount(fileCount);
		
		store.setWriteRate(writeRate);
		store.setWriteRateMaxBucketSize(writeRateMaxBucketSize);
		store.setWriteRateFillFrequency(writeRateFillFrequency);
		// The store's existing property object is passed to WMSProperties.cloneProperties as the
		// target, and this item's set is the source, rather than one replacing the other.
		WMSProperties.cloneProperties(properties, store.getProperties());
	}
	
	public int getLevel1FolderCount()
	{
		return level1FolderCount;
	}
	public void setLevel1FolderCount(int level1FolderCount)
	{
		this.level1FolderCount = level1FolderCount;
	}
	public int getLevel2FolderCount()
	{
		return level2FolderCount;
	}
	public void setLevel2FolderCount(int level2FolderCount)
	{
		this.level2FolderCount = level2FolderCount;
	}
	public int getFileCount()
	{
		return fileCount;
	}
	public void setFileCount(int fileCount)
	{
		this.fileCount = fileCount;
	}
	public long getWriteRate()
	{
		return writeRate;
	}
	public void setWriteRate(long writeRate)
	{
		this.writeRate = writeRate;
	}
	public long getWriteRateMaxBucketSize()
	{
		return writeRateMaxBucketSize;
	}
	public void setWriteRateMaxBucketSize(long writeRateMaxBucketSize)
	{
		this.writeRateMaxBucketSize = writeRateMaxBucketSize;
	}
	public int getWriteRateFillFrequency()
	{
		return writeRateFillFrequency;
	}
	public void setWriteRateFillFrequency(int writeRateFillFrequency)
	{
		this.writeRateFillFrequency = writeRateFillFrequency;
	}
	public String getPath()
	{
		return path;
	}
	public void setPath(String path)
	{
		this.path = path;
	}
	public long getMaxSize()
	{
		return maxSize;
	}
	public void setMaxSize(long maxSize)
	{
		this.maxSize = maxSize;
	}
	/**
	 * This returns the live object, so changes made by the caller affect what
	 * configureMediaCacheStore later hands to the store.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}
}
