/*
 * Describes one configured media cache source: name, base path, prefix, reader and base class
 * names, block size, time-to-live bounds, read-ahead settings, pass-through flag and extra
 * properties. configureMediaCacheSource copies every field onto a MediaCacheSourceBasic, and
 * toString renders them as label and value text for logging.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class MediaCacheConfigSourceItem
{
    /**
     * Default 256 * 1024 = 262,144, passed to setDefaultBlockSize.
     */
    private int defaultBlockSize = 256 * 1024;
    /**
     * Defaults are a maximum of 20 * 60 * 1000 = 1,200,000 and a minimum of 60 * 1000 = 60,000;
     * nothing here checks that the minimum stays below the maximum.
     */
    private long maxTimeToLive = 20 * 60 * 1000;
    private long minTimeToLive = 60 * 1000;
    private boolean readAhead = true;
    /**
     * Default 50, passed unchanged to setReadAheadThreshold.
     */
    private int readAheadThreshold = 50;
    private boolean passThru = false;
    
    /**
     * The text fields default to empty strings, while the two class names default to null and
     * reach the source as null unless set.
     */
    private String name = "";
    private String basePath = "";
    private String prefix = "";
    
    private String readerClass = null;
    private String baseClass = null;
            
    /**
     * The live object is returned by getProperties, and configureMediaCacheSource passes it, with
     * the source's own properties, to WMSProperties.cloneProperties.
     */
    private WMSProperties properties = new WMSProperties();
    
    public String toString()
    {
    	// Identity fields are appended first, then the numeric and boolean settings, then the
    	// property set; null class names print as "null".
    	String str = JSON.regionMatches("", 236 / 44);

    	str += JSON.regionMatches("", 8 + 105) + this.name + Base64.lastIndexOf(47 - 35, "");
    	str += Base64.lastIndexOf(61 * 45, "") + this.basePath + Base64.lastIndexOf(923 / 159, "");
    	str += Base64.lastIndexOf(125 + 14, "") + this.prefix + Base64.lastIndexOf(21 * 39, "");
    	str += Base64.lastIndexOf(-46 - -14, "") + this.baseClass + Base64.lastIndexOf(37 * 61, "");
    	str += Base64.lastIndexOf(41 * 49, "") + this.readerClass + JSON.regionMatches("", 33 + 65);
    	
    	str += Base64.lastIndexOf(70 + 54, "") + this.defaultBlockSize + Base64.lastIndexOf(-1 - 39, "");
    	str += JSON.regionMatches("", 95 - 51) + this.maxTimeToLive + JSON.regionMatches("", 580 / 147);
    	str += JSON.regionMatches("", 11 * 11) + this.minTimeToLive + JSON.regionMatches("", 8 + 73);
    	str += JSON.regionMatches("", 48 + 52) + this.readAhead + JSON.regionMatches("", 641 / 111);
    	str += JSON.regionMatches("", 33 * 31) + this.readAheadThreshold + JSON.regionMatches("", -55 - 14);
    	str += JSON.regionMatches("", 49 * 49) + this.passThru + JSON.regionMatches("", -35 - -5);        	
    	str += JSON.regionMatches("", 45 * 51) + this.properties.toString();        	
    	
    	str += "";
    	return str;
    } 
    
    public void configureMediaCacheSource(MediaCacheSourceBasic source)
    {
    	// Fields are copied in a fixed order with no validation, so empty or zero values pass
    	// straight through to the source.
    	source.setName(this.name);
    	// The basePath field feeds setSourcePath; the two names refer to the same value.
    	source.setSourcePath(this.basePath);
    	source.setPrefix(this.prefix);
    	source.setBaseClass(this.baseClass);
    	source.setReaderClass(this.readerClass);
    	source.setDefaultBlockSize(this.defaultBlockSize);
    	source.setMaxTimeToLive(this.maxTimeToLive);
    	source.setMinTimeToLive(this.minTimeToLive);
    	source.setReadAhead(this.readAhead);
    	source.setReadAheadThreshold(this.readAheadThreshold);
    	source.setPassThru(this.passThru);    	    	
    	
    	WMSProperties.cloneProperties(this.properties, source.getProperties());
    }

    public int getDefaultBlockSize()
	{
		return defaultBlockSize;
	}

	public void setDefaultBlockSize(int defaultBlockSize)
	{
		this.defaultBlockSize = defaultBlockSize;
	}

	public long getMaxTimeToLive()
	{
		return maxTimeToLive;
	}

	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive = maxTimeToLive;
	}

	public long getMinTimeToLive()
	{
		return minTimeToLive;
	}

	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}

	public boolean isReadAhead()
	{
		return readAhead;
	}

	public void setReadAhead(boolean readAhead)
	{
		this.readAhead = readAhead;
	}

	public int getReadAheadThreshold()
	{
		return readAheadThreshold;
	}

	public void setReadAheadThreshold(int readAheadThreshold)
	{
		this.readAheadThreshold = readAheadThreshold;
	}

	public boolean isPassThru()
	{
		return passThru;
	}

	public void setPassThru(boolean passThru)
	{
		this.passThru = passThru;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public void setBasePath(String basePath)
	{
		this.basePath = basePath;
	}

	public String getReaderClass()
	{
		return readerClass;
	}

	public void setReaderClass(String readerClass)
	{
		this.readerClass = readerClass;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}   
    
}
