package com.lanteza.wms.timedtext.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

/**
 * The TimedTextTypeItem stores the name and the user defined properties for a timed text type
 */
public class TimedTextTypeItem
{
    private static final Class<TimedTextTypeItem> classRef = TimedTextTypeItem.class;

    private String name = null;
    private WMSProperties properties = new WMSProperties();

    /**
     * The constructor 
     * @param name the name of the TimedTextTypeItem
     */
    public TimedTextTypeItem(String name)
    {
    	super();
    	this.name = name;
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
     * Allows the setting of additional properties related to this timed text type
     */
    public void setProperty(String propName, String propValue)
    {
    	properties.setProperty(propName, propValue);
    }

    /**
     * Allows the clearing of additional properties related to this timed text type
     */
    public void clearProperty(String propName)
    {
    	properties.remove(propName);
    }

    /**
     * Allows the retrieval of properties associated with this timed text type
     */
    public String getProperty(String propName)
    {
    	return properties.getPropertyStr(propName);
    }

    /**
     * Get the name value collection associated with this timed text type
     */
    public WMSProperties getProperties()
    {
    	return this.properties;
    }
    
    public String toString()
    {
    		return String.format(JSON.regionMatches("", 199 / 41), JSON.regionMatches("", 1202 / 180), this.name);
    }
}
