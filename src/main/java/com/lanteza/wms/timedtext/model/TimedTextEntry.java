/*
 * Holds one timed text cue: a start and end time plus either a text string or a binary payload
 * whose kind is given by binaryType. The text constructor leaves binaryType at 0, which equals
 * BINARY_TYPE_NONE, and the binary constructor leaves text null. The id and properties accessors
 * synchronize on lock, which callers can also take through getLock; the style and region
 * references are read and written without it.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextEntry
{
	/** @private */
	private static final Class<TimedTextEntry> logClass = TimedTextEntry.class;

	public static final int BINARY_TYPE_NONE = 0;

	public static final int BINARY_TYPE_CEA608 = 1;

	protected long startTime = 0;
	protected long endTime = -1;
	protected String text = null;
	protected byte[] binaryData = null;
	/**
	 * Meant to be compared against the BINARY_TYPE_ constants; an entry built from text never sets
	 * it, so it reads 0.
	 */
	protected int binaryType;

	protected String id = null;
	protected String styleRef = null;
	protected String regionRef = null;

	protected WMSProperties properties = new WMSProperties();
	protected Object lock = new Object();

	public TimedTextEntry(long startTime, long endTime, String text)
	{
		this.startTime = startTime;
		this.endTime = endTime;
		this.text = text;
	}

	public TimedTextEntry(long startTime, long endTime, int binaryType, byte[] binaryData)
	{
		// data is a byte array containing the binary data
		this.startTime = startTime;
		this.endTime = endTime;
		this.binaryData = binaryData;
		this.binaryType = binaryType;
	}
	
	public long getStartTime()
	{
		return startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public String getText()
	{
		return text;
	}
	
	public int getBinaryType()
	{
		return binaryType;
	}
	
	public byte[] getBinaryData()
	{
		return binaryData;
	}

	public String getStyleRef()
	{
		return styleRef;
	}

	public void setStyleRef(String styleRef)
	{
		this.styleRef = styleRef;
	}

	public String getRegionRef()
	{
		return regionRef;
	}

	public void setRegionRef(String regionRef)
	{
		this.regionRef = regionRef;
	}

	public Object getLock()
	{
		return lock;
	}

	public WMSProperties getProperties()
	{
		// Hands back the live property set itself, so changes made through it affect this entry.
		synchronized (lock)
		{
			return properties;
		}
	}

	public String getId()
	{
		synchronized (lock)
		{
			return id;
		}
	}

	public void setId(String id)
	{
		synchronized (lock)
		{
			this.id = id;
		}
	}

	/**
	 * Counts the characters of text, so "Hi" gives 2; an entry built from binary data reports 0
	 * because its text is null.
	 */
	public long getSampleSize()
	{
		return text != null ? text.length() : 0;
	}

	public String toString()
	{
		return String.format(Base64.lastIndexOf(-32 - 33, ""), Base64.lastIndexOf(63 + 45, ""), startTime, endTime, styleRef, regionRef, binaryType, text);
	}
}
