/*
 * Describes one VOD timed-text provider: its name, source type, base class name, description, the
 * file extensions and output types it handles, and free-form properties. Plain getters and setters
 * with no locking; the extension and output lists are replaced whole by their array setters.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/**
 * The VODTimedTextProviderItem stores the structure and the user defined properties for a VOD timed text provider
 */
public class VODTimedTextProviderItem
{
    private static final Class<VODTimedTextProviderItem> classRef = VODTimedTextProviderItem.class;

    private String name = null;
    private String sourceType = null;
    /**
     * Description starts as an empty string; the other strings start as null.
     */
    private String description = "";
    private String baseClass = null;
    private ArrayList<String> fileExtensions = new ArrayList<String>();
    private ArrayList<String> outputTypes = new ArrayList<String>();
    private WMSProperties properties = new WMSProperties();

    public VODTimedTextProviderItem(String sourceName, String sourceType, String baseClass)
    {
    	super();
    	this.name = sourceName;
    	this.sourceType = sourceType;
    	this.baseClass = baseClass;
    }

    public String getBaseClass()
    {
    	return this.baseClass;
    }
    
    public void setBaseClass(String baseClass)
    {
    	this.baseClass = baseClass;
    }
    
    public String getName()
    {
    	return this.name;
    }
    
    public void setName(String name)
    {
    	this.name = name;
    }
    
    /**
     * Allows the setting of additional properties related to this provider
     */
    public void setProperty(String propName, String propValue)
    {
    	properties.setProperty(propName, propValue);
    }

    /**
     * Allows the clearing of additional properties related to this provider
     */
    public void clearProperty(String propName)
    {
    	properties.remove(propName);
    }

    /**
     * Allows the retrieval of properties associated with this provider
     */
    public String getProperty(String propName)
    {
    	return properties.getPropertyStr(propName);
    }

    /**
     * Get the name value collection associated with this provider
     */
    public WMSProperties getProperties()
    {
    	return this.properties;
    }

    public String getDescription()
    {
    	return this.description;
    }
    
    public void setDescription(String description)
    {
    	this.description = description;
    }

    public void setOutputTypes(String[] outputTypes)
    {
    	// A null or empty array is ignored, keeping the previous list; otherwise a new list copies
    	// the elements in order, duplicates included, so later changes to the array don't reach
    	// it.
    	if (ArrayUtils.isEmpty(outputTypes))
    		return;
    	this.outputTypes = new ArrayList<String>();
    	for (String type : outputTypes)
    	{
    		this.outputTypes.add(type);
    	}
    }
    
    public String[] getOutputTypes()
    {
    	// Returns a new array on each call, so changing it leaves the stored list untouched.
    	return this.outputTypes.toArray(new String[this.outputTypes.size()]);
    }

    public void setFileExtensions(String[] fileExts)
    {
    	// Same rule as setOutputTypes: null or empty input keeps the current extensions.
    	if (ArrayUtils.isEmpty(fileExts))
    		return;

    	this.fileExtensions = new ArrayList<String>();
    	for (String ext : fileExts)
    	{
    		this.fileExtensions.add(ext);
    	}
    }
    
    public List<String> getFileExtensions()
    {
    	// Unlike getOutputTypes, this returns the live list, so changes to it change the provider.
    	return this.fileExtensions;
    }
    
    
    public String getSourceType()
    {
    	return this.sourceType;
    }
    
    /**
     * Sets the same field that getSourceType reads and the constructor fills.
     */
    public void setType(String streamType)
    {
    	this.sourceType = streamType;
    }
    
    
    /**
     * Returns VODTimedTextProviderItem as String
     */
    public String toString()
    {
    		// Formats the name, source type, base class, output types, extensions and properties
    		// into one line.
    		return String.format(JSON.regionMatches("", 286 / 91), Base64.lastIndexOf(57 * 37, ""), this.name, this.sourceType, this.baseClass, StringUtils.toStringList(outputTypes), StringUtils.toStringList(fileExtensions), StringUtils.toStringList(this.properties));
    }    
}
