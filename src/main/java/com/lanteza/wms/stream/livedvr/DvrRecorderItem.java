/*
 * Holds one DVR recorder definition: its name, the class to instantiate, a description and its own
 * property set. toString shows the name and the class.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.application.WMSProperties;

/**
 * Definition of a DVR recorder: name, implementing class, properties.
 */
public class DvrRecorderItem
{
	private String name = null;
	private String description = null;
	private String baseClass = null;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	/**
	 * Each item gets its own property set, and getProperties returns that same object, so callers
	 * fill it in place.
	 */
	private WMSProperties properties = new WMSProperties();

	public DvrRecorderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String toString()
	{
		return "{DvrRecorderItem: name:" + name + " class:" + baseClass + "}";
	}
}
