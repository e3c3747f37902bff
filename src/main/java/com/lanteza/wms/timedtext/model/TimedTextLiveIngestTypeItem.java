package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

/**
 * Defines type of timed text to parse
 */
public class TimedTextLiveIngestTypeItem
{
	/** @private */
	private static final Class<TimedTextLiveIngestTypeItem> logClass = TimedTextLiveIngestTypeItem.class;

	private String name = null;

	private String timedTextType = null;

	private WMSProperties properties = new WMSProperties();

	public TimedTextLiveIngestTypeItem(String name, String timedTextType)
	{
		this.name = name;
		this.timedTextType = timedTextType;
	}

	/**
	 * Gets the user defined name
	 * 
	 * @return String
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the user defined name
	 * 
	 * @param name
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Returns the timed text type
	 * 
	 * @return String
	 */
	public String getTimedTextType()
	{
		return timedTextType;
	}

	/**
	 * Sets the timed text type
	 * 
	 * @param timedTextType
	 */
	public void setTimedTextType(String timedTextType)
	{
		this.timedTextType = timedTextType;
	}

	/**
	 * Defines any custom properties indicated by the specified timed text type
	 * 
	 * @param name
	 * @param value
	 */
	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}

	/**
	 * Clears the custom property
	 * 
	 * @param name
	 */
	public void clearProperty(String name)
	{
		properties.remove(name);
	}

	/**
	 * Gets any custom properties for this timed text type
	 * 
	 * @param name
	 * @return String
	 */
	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}

	/**
	 * Gets the WMSProperties
	 * 
	 * @return WMSProperties
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String toString()
	{
		return String.format(Base64.lastIndexOf(92 - 30, ""), JSON.regionMatches("", 59 * 31), name, timedTextType);
	}
}
