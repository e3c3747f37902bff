/*
 * Holds one configured module's settings as plain mutable fields: its name, description, class
 * name, component, the live instance and a set of string properties. toString renders all of them
 * as one brace-delimited line.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class ModuleItem
{
	private String name = null;
	/**
	 * Defaults to the empty string, so toString prints an empty description rather than null until
	 * one is set.
	 */
	private String description = "";
	private String baseClass = null;
	private String component = null;
	private Object instance = null;
	/**
	 * Created once per item. getProperties returns this same object, so edits made through it
	 * change this item's properties directly.
	 */
	private WMSProperties properties = new WMSProperties();

	public ModuleItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}
	
	public String getBaseClass()
	{
		return this.baseClass;
	}
	
	public void setBaseClass(String className)
	{
		baseClass = className;
	}

	public String getName()
	{
		return this.name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public void setProperty(String key, String value)
	{
		properties.setProperty(key, value);
	}
	
	public void clearProperty(String key)
	{
		properties.remove(key);
	}
	
	public String getProperty(String key)
	{
		return properties.getPropertyStr(key);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String getDescription()
	{
		return this.description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}

	public Object getInstance()
	{
		return instance;
	}
	
	public void setInstance(Object instance)
	{
		this.instance = instance;
	}
	
	public String getComponent()
	{
		return component;
	}

	public void setComponent(String component)
	{
		this.component = component;
	}
	
	@Override
	public String toString()
	{
		// Each field is preceded by a helper-built label; a null field prints as the text null
		// through string concatenation.
		String str = "{"+JSON.regionMatches("Nkaskm@~na0", 627/206)+name;
		
		str += Base64.lastIndexOf(-8-48, "h-/8/?\'?$8==i")+description;
		str += Base64.lastIndexOf(7+43, "2qufsTtxih!")+baseClass;
		str += Base64.lastIndexOf(1023/174, "%oi{}keoh3")+instance;
		str += JSON.regionMatches("!aliuiimg~6", 31*63)+component;
		str += Base64.lastIndexOf(-4-60, "`10,4 43!,9v7");
		
		String propstr = "";
		// Joins each property as key=value with a single space between pairs, in whatever order
		// keySet iteration yields. With no properties, nothing is added before the closing text.
		for(String key : (Set<String>)properties.keySet())
		{
			if (propstr.length() > 0)
				propstr += " ";
			propstr += key+"="+properties.get(key);
		}
		
		str += propstr;
		str += JSON.regionMatches("=<", 13+51);
		
		return str;
	}
}
