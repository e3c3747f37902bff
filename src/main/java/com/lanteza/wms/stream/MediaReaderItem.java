/*
 * Definition of one media reader: its name, description, implementing class name, file extension,
 * content type and its own property set. MediaReaderFactory instantiates baseClass and copies
 * these properties into each reader it creates.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;

/**
 * Definition of a media reader: name (file extension key), implementing class, properties.
 */
public class MediaReaderItem
{
	private String name = null;
	private String description = null;
	private String baseClass = null;
	private String fileExtension = null;
	private int contentType = 1;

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

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}

	/**
	 * Made with the item and never replaced, since no setter exists, so callers change the set in
	 * place through getProperties.
	 */
	private WMSProperties properties = new WMSProperties();

	/**
	 * description and fileExtension stay null until set; contentType starts at 1.
	 */
	public MediaReaderItem(String name, String baseClass)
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
		return "{MediaReaderItem: name:" + name + " class:" + baseClass + " ext:" + fileExtension + "}";
	}
}
