/*
 * Holds one writer definition: a name, a description, the fully qualified class to instantiate, a
 * file extension and a property set. The constructor sets the name and class. The description and
 * extension stay null until their setters are called.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;

/**
 * Definition of a media writer: name (file extension key), implementing class, properties.
 */
public class MediaWriterItem
{
	private String name = null;
	private String description = null;
	private String baseClass = null;
	private String fileExtension = null;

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

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	/**
	 * Each definition owns one property set, created with the object and never replaced, so
	 * settings are added through getProperties.
	 */
	private WMSProperties properties = new WMSProperties();

	public MediaWriterItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Builds a log-friendly line; null fields print as "null".
	 */
	public String toString()
	{
		return "{MediaWriterItem: name:" + name + " class:" + baseClass + " ext:" + fileExtension + "}";
	}
}
