/*
 * Holds one live stream packetizer definition as a plain mutable record. It keeps a name, a
 * description, the class name to load, two further class names for repeater use, a repeater flag
 * and its own property set. The constructor sets only the name and the class, so every other field
 * stays null or false until its setter runs.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.application.WMSProperties;

/**
 * Definition of a live stream packetizer: name, implementing class, properties.
 */
public class LiveStreamPacketizerItem
{
	private String name = null;
	private String description = null;
	private String baseClass = null;
	private String liveRepeaterPlayerClass = null;
	private String liveRepeaterReceiverClass = null;
	private boolean repeater = false;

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

	public String getLiveRepeaterPlayerClass()
	{
		return liveRepeaterPlayerClass;
	}

	public void setLiveRepeaterPlayerClass(String liveRepeaterPlayerClass)
	{
		this.liveRepeaterPlayerClass = liveRepeaterPlayerClass;
	}

	public String getLiveRepeaterReceiverClass()
	{
		return liveRepeaterReceiverClass;
	}

	public void setLiveRepeaterReceiverClass(String liveRepeaterReceiverClass)
	{
		this.liveRepeaterReceiverClass = liveRepeaterReceiverClass;
	}

	public boolean isRepeater()
	{
		return repeater;
	}

	public void setRepeater(boolean repeater)
	{
		this.repeater = repeater;
	}

	/**
	 * Created with the item, and no member here replaces it, so changes made through getProperties
	 * land in this item's own settings.
	 */
	private WMSProperties properties = new WMSProperties();

	public LiveStreamPacketizerItem(String name, String baseClass)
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
		// Only the name and the class are printed; a null value prints as "null".
		return "{LiveStreamPacketizerItem: name:" + name + " class:" + baseClass + "}";
	}
}
