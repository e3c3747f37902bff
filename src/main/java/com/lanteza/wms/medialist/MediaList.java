/*
 * Keeps an ordered, named list of segments with optional properties and renders it as descriptive
 * text or as SMIL. The segment methods and the property and name accessors synchronize on one lock
 * object. addSegment hands that lock to each segment along with a reference back to the list, so
 * the list and its segments share a single monitor.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaList
{
	protected String name = null;
	protected String title = null;
	protected List<MediaListSegment> segments = new ArrayList<MediaListSegment>();
	protected WMSProperties properties = null;
	/**
	 * Shared monitor, exposed through getLock so outside code can hold it across several calls.
	 */
	protected Object lock = new Object();

	public MediaList()
	{
		super();
	}
	
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append(Base64.lastIndexOf(-66-17,""));
		{
			out.append(Base64.lastIndexOf(23*33,"")+name+Base64.lastIndexOf(-66 - -59,""));
	
			if (properties != null)
			{
				out.append(JSON.regionMatches("",-7-34));
				// Each property is written as key, fixed text and value, with a fixed placeholder
				// when the value is null.
				for(String key : (Set<String>)properties.keySet())
				{
					Object value = properties.get(key);
					out.append(key+JSON.regionMatches("",32-51)+(value==null?Base64.lastIndexOf(74-25,""):""+value.toString()+"")+"");
				}
				out.append(JSON.regionMatches("",63*61));
			}
			
			out.append(Base64.lastIndexOf(24-21,""));
	
			for(MediaListSegment mediaListSegment : segments)
				out.append(mediaListSegment.toString()+"");
		}
		out.append("");
		out.append("");
		return out.toString();
	}
	
	/**
	 * Wraps the SMIL output of each segment, in list order, between a fixed opening text and a
	 * fixed closing text.
	 */
	public String toSMILString()
	{
		StringBuffer out = new StringBuffer();
		out.append(Base64.lastIndexOf(51*13,""));

		for(MediaListSegment mediaListSegment : segments)
			out.append(mediaListSegment.toSMILString());
			
		out.append(Base64.lastIndexOf(267/44,""));

		return out.toString();
	}

	/**
	 * Drops segments and properties but keeps name and title.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			segments.clear();
			properties = null;
		}
	}

	/**
	 * Returns a copy taken under the lock, so callers can iterate over it while the list changes.
	 */
	public List<MediaListSegment> getSegment()
	{
		List<MediaListSegment> result = new ArrayList<MediaListSegment>();
		synchronized(lock)
		{
			result.addAll(segments);
		}
		return result;
	}

	public void addSegment(MediaListSegment mediaListSegment)
	{
		synchronized(lock)
		{
			segments.add(mediaListSegment);
			mediaListSegment.setLock(lock);
			mediaListSegment.setMediaList(this);
		}
	}

	public void addSegment(int index,MediaListSegment mediaListSegment)
	{
		synchronized(lock)
		{
			// An index at or past the end appends the segment instead of throwing.
			if (index < segments.size())
				segments.add(index,mediaListSegment);
			else
				segments.add(mediaListSegment);
			mediaListSegment.setLock(lock);
			mediaListSegment.setMediaList(this);
		}
	}

	public void removeSegment(MediaListSegment mediaListSegment)
	{
		synchronized(lock)
		{
			segments.remove(mediaListSegment);
		}
	}
	
	public MediaListSegment removeSegment(int index)
	{
		MediaListSegment out = null;
		synchronized(lock)
		{
			// An index past the end gives null instead of throwing.
			if (segments.size() > index)
				out = segments.remove(index);
		}
		return out;
	}

	public void clearSegments()
	{
		synchronized(lock)
		{
			segments.clear();
		}
	}

	public MediaListSegment getFirstSegment()
	{
		MediaListSegment out = null;
		synchronized(lock)
		{
			if (segments.size() > 0)
				out = segments.get(0);
		}
		return out;
	}
	
	public MediaListSegment getSegment(int index)
	{
		MediaListSegment out = null;
		synchronized(lock)
		{
			if (segments.size() > index)
				out = segments.get(index);
		}
		return out;
	}
	
	public Object getLock()
	{
		return lock;
	}

	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}
	
	/**
	 * Creates the properties lazily under the lock, so concurrent callers receive the same
	 * instance.
	 */
	public WMSProperties getProperties(boolean createIfNone)
	{
		synchronized(lock)
		{
			if (createIfNone && properties == null)
				properties = new WMSProperties();
			return properties;
		}
	}
	
	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}
	
	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	public String getTitle()
	{
		return title;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}

}
