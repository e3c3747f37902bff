/*
 * Holds one timed-text document's shared definitions: styles and regions keyed by ID, and language
 * renditions keyed by language ID. It also holds a name, free-form properties and a table of
 * data-track indexes per server endpoint. The name, properties and map accessors synchronize on
 * one lock object, which getLock exposes so callers can hold it across several calls. A caller
 * typically lists keys from a snapshot and then fetches each item by ID. The data-track methods
 * synchronize on the object itself instead, and the type fields take no lock.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TimedTextRepresentation
{
    private static final Class<TimedTextRepresentation> classRef = TimedTextRepresentation.class;

    protected String name = null;
    protected String sourceType = null;
    protected String timedTextType = null;
    
    protected Map<String, TimedTextStyle> styles = new HashMap<String, TimedTextStyle>();
    protected Map<String, TimedTextRegion> regions = new HashMap<String, TimedTextRegion>();
    /**
     * A LinkedHashMap keeps languages in first-insertion order, so getLanguageKeys lists them in
     * the order added, and replacing an existing ID keeps its place; styles and regions come back
     * in no fixed order.
     */
    protected Map<String, TimedTextLanguageRendition> renditions = new LinkedHashMap<String, TimedTextLanguageRendition>();

    
    protected WMSProperties properties = new WMSProperties();
	/**
	 * Maps a server endpoint string to a track index; guarded by this object's own monitor, not by
	 * lock.
	 */
	private HashMap<String,Integer> dataTrackIndexes = new HashMap<String,Integer>();
    protected Object lock = new Object();
    
    public TimedTextRepresentation(String timedTextType)
    {
    	this.timedTextType = timedTextType;
    }
    
    /**
     * Holding this lock across a key listing and the lookups that follow keeps the maps from
     * changing in between.
     */
    public Object getLock()
    {
    		return lock;
    }
    
    public WMSProperties getProperties()
    {
    		// The lock guards only the field read; the returned properties object is the live one,
    		// and changes made through it are not locked here.
    		synchronized(lock)
    		{
    			return properties;
    		}
    }
    
    public String getName()
    {
    		synchronized(lock)
    		{
    			return name;
    		}
    }
    
    public void setName(String name)
    {
    		synchronized(lock)
    		{
    			this.name = name;
    		}
    }
    
    
    public TimedTextLanguageRendition getLanguageRendition(String languageID)
    {
    		synchronized(lock)
    		{
    	    	if (renditions == null || renditions.isEmpty())
    	    		return null;
    			return renditions.get(languageID);
    		}
    }
    
    public void addLanguageRendition(String languageID, TimedTextLanguageRendition rendition)
    {
    		synchronized(lock)
    		{
        		// An empty or null ID, or a null rendition, is silently ignored; an existing ID is
        		// overwritten.
        		if (StringUtils.isEmpty(languageID) || rendition == null)
        			return;
        		renditions.put(languageID, rendition);
    		}
    }
    
    public void removeLanguageRendition(String languageID)
    {
    		synchronized(lock)
    		{
        		// Empty or null IDs are ignored; an unknown ID leaves the map unchanged.
        		if (StringUtils.isEmpty(languageID))
        			return;
        		renditions.remove(languageID);
    		}
    }
    
    public List<String> getLanguageKeys()
    {
    		// Keys are copied under the lock into a new list, so the caller can iterate without
    		// the lock, and later adds or removes don't show in it.
    		List<String> langIDList = new ArrayList<String>();
    		synchronized(lock)
    		{
    			langIDList.addAll(renditions.keySet());
    		}
    		return langIDList;
    }
    
    public void clearLanguageRenditions()
    {
    		synchronized(lock)
    		{
        		this.renditions.clear();
    		}
    }
    
    

    public TimedTextStyle getStyle(String styleID)
    {
    		synchronized(lock)
    		{
    	    	if (styles == null || styles.isEmpty())
    	    		return null;
    			return styles.get(styleID);
    		}
    }
    
    public void addStyle(String styleID, TimedTextStyle style)
    {
    		synchronized(lock)
    		{
        		if (StringUtils.isEmpty(styleID) || style == null)
        			return;
        		styles.put(styleID, style);
    		}
    }
    
    public void removeStyle(String styleID)
    {
    		synchronized(lock)
    		{
        		if (StringUtils.isEmpty(styleID))
        			return;
        		styles.remove(styleID);
    		}
    }
    
    public List<String> getStyleKeys()
    {
    		List<String> styleIDList = new ArrayList<String>();
    		synchronized(lock)
    		{
    			styleIDList.addAll(styles.keySet());
    		}
    		return styleIDList;
    }
    
    public void clearStyles()
    {
    		synchronized(lock)
    		{
        		this.styles.clear();
    		}
    }
    
    
    
    
    
    public TimedTextRegion getRegion(String regionID)
    {
    		synchronized(lock)
    		{
    	    	if (regions == null || regions.isEmpty())
    	    		return null;
    			return regions.get(regionID);
    		}
    }
    
    public void addRegion(String regionID, TimedTextRegion region)
    {
    		synchronized(lock)
    		{
        		if (StringUtils.isEmpty(regionID) || region == null)
        			return;
        		regions.put(regionID, region);
    		}
    }
    
    public void removeRegion(String regionID)
    {
    		synchronized(lock)
    		{
        		if (StringUtils.isEmpty(regionID))
        			return;
        		regions.remove(regionID);
    		}
    }
    
    public List<String> getRegionKeys()
    {
    		List<String> regionIDList = new ArrayList<String>();
    		synchronized(lock)
    		{
    			regionIDList.addAll(regions.keySet());
    		}
    		return regionIDList;
    }
    
    public void clearRegions()
    {
    		synchronized(lock)
    		{
        		this.regions.clear();
    		}
    }

	public String getTimedTextType() {
		return timedTextType;
	}
	
	public void setSourceType(String sourceType)
	{
		this.sourceType = sourceType;
	}
	
	public String getSourceType() {
		return sourceType;
	}
	
	/**
	 * Returns the live map, not a copy, unlike the key-list getters.
	 */
	public synchronized Map<String,Integer> getSourceDataTracksInfo()
	{
		return dataTrackIndexes;
	}
	
	public synchronized void addDataTrackIndex(String serverEndpoint, int index)
	{
		dataTrackIndexes.put(serverEndpoint, index);
	}
	
	public synchronized int getDataTrackIndex(String serverEndpoint)
	{
		// Ask only for endpoints added before: for a missing one the map yields null, and unboxing
		// it to int throws NullPointerException.
		return dataTrackIndexes.get(serverEndpoint);
	}
	
	public String toString()
	{
		// Formats the name and a listing of the properties into one line.
		return String.format(JSON.regionMatches("", 43 * 21), Base64.lastIndexOf(822 / 211, ""), this.name, com.lanteza.util.StringUtils.toStringList(this.properties));
	}
}
