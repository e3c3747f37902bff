/*
 * Holds one configured HTTP streamer by name: its base and context classes, request filter,
 * packetizer and repeater names, idle frequency and properties. Apart from toString, every method
 * is a plain accessor.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.WMSProperties;

/**
 * One HTTP streamer definition from the configuration.
 */
public class HTTPStreamerItem
{
	protected String name = null;
	protected String baseClass = null;
	protected String description = null;
	protected String applicationContextClass = null;
	protected String requestFilter = null;
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	/**
	 * Starts at -1 until a value is set.
	 */
	protected int idleFrequency = -1;
	/**
	 * Never null at creation, and there is no setter, so callers change the properties through the
	 * object getProperties returns. HTTPStreamerApplicationContextBase.init copies from it.
	 */
	protected WMSProperties properties = new WMSProperties();

	public HTTPStreamerItem()
	{
	}

	public HTTPStreamerItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getApplicationContextClass()
	{
		return applicationContextClass;
	}

	public void setApplicationContextClass(String applicationContextClass)
	{
		this.applicationContextClass = applicationContextClass;
	}

	public String getRequestFilter()
	{
		return requestFilter;
	}

	public void setRequestFilter(String requestFilter)
	{
		this.requestFilter = requestFilter;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Leaves out description and properties.
	 */
	public String toString()
	{
		return "HTTPStreamerItem[name:" + name + " baseClass:" + baseClass + " applicationContextClass:" + applicationContextClass + " requestFilter:" + requestFilter + " liveStreamPacketizer:" + liveStreamPacketizer + " liveStreamRepeater:" + liveStreamRepeater + " idleFrequency:" + idleFrequency + "]";
	}
}
