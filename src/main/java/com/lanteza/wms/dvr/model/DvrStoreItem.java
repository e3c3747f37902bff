/*
 * Configured DVR store: a name, an optional description and a property set that exists from
 * construction on.
 */
package com.lanteza.wms.dvr.model;

import com.lanteza.wms.application.WMSProperties;

/**
 * One DVR store definition from the configuration.
 */
public class DvrStoreItem
{
	protected String name = null;
	protected String description = null;
	/**
	 * Never null, so callers can read and add properties directly.
	 */
	protected WMSProperties properties = new WMSProperties();

	public DvrStoreItem()
	{
	}

	public DvrStoreItem(String name)
	{
		this.name = name;
	}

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

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String toString()
	{
		return "DvrStoreItem[name:" + name + " description:" + description + " properties:" + properties + "]";
	}
}
