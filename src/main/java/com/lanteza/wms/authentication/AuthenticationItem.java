/*
 * Holds one authentication method's name, implementing class name, optional description and its
 * own property set. The name and class are fixed at construction.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.application.WMSProperties;

/**
 * An authentication method from Authentication.xml: name, implementing class, description and properties.
 */
public class AuthenticationItem
{
	private String name = null;
	private String className = null;
	private String description = null;
	/**
	 * Starts empty and is changed through the object returned by getProperties.
	 */
	private WMSProperties properties = new WMSProperties();

	public AuthenticationItem(String name, String className)
	{
		this.name = name;
		this.className = className;
	}

	public String getName()
	{
		return name;
	}

	public String getClassName()
	{
		return className;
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
}
