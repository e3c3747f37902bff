/*
 * Holds the WebVTT captions for one language in a TreeMap keyed and ordered by start time. Every
 * method that touches the map is synchronized on the instance. Readers return new lists, so
 * callers can iterate without holding the lock while other threads add or remove captions.
 * Captions can be added singly or in bulk, looked up by exact start time or by a start-time range,
 * removed, and used to derive the rendition's duration.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

public class TimedTextLanguageRenditionWebVTT
{
	private static final Class<TimedTextLanguageRenditionWebVTT> selfClass = TimedTextLanguageRenditionWebVTT.class;
	
	protected String languageID = null;
	
	/**
	 * Holds one caption per start time, so adding a caption whose start time already exists
	 * replaces the earlier caption.
	 */
	private TreeMap<Long, TimedTextWebVTT> captionsByStartTime = new TreeMap<Long, TimedTextWebVTT>();
	
	public TimedTextLanguageRenditionWebVTT(String langID)
	{
		this.languageID = langID;
	}
	
	public String getLanguageID()
	{
		return languageID;
	}
	
	public synchronized int getNumberCaptions()
	{
		return (captionsByStartTime == null) ? 0 : captionsByStartTime.size();
	}
	
	public synchronized List<Long> getTimedTextKeys()
	{
		List<Long> ret = new ArrayList<Long>();
		ret.addAll(captionsByStartTime.keySet());
		
		return ret;
	}
	
	public synchronized void clearTimedText()
	{
		captionsByStartTime.clear();
	}
	
	public synchronized void addTimedText(TimedTextWebVTT timedText)
	{
		if (timedText != null)
		{
 			// Null captions are ignored without error.
 			captionsByStartTime.put(timedText.getStartTime(), timedText);
		}
	}
	
	public synchronized List<TimedTextWebVTT> getTimedText(long startTime, long endTime)
	{
		// The range is matched against start times only. A caption that starts before startTime
		// but is still showing at that time is not returned.
		TreeMap<Long, TimedTextWebVTT> m = TreeMapUtils.subMapCopy(captionsByStartTime, startTime, true, endTime, true);
        return new ArrayList<TimedTextWebVTT>(m.values());
	}

	public synchronized List<TimedTextWebVTT> getTimedText()
	{
		return new ArrayList<TimedTextWebVTT>(captionsByStartTime.values());
	}
	
	public synchronized TimedTextWebVTT getTimedText(long timeStamp)
	{
		if (captionsByStartTime == null || captionsByStartTime.isEmpty())
			return null;
		
		// Only an exact start-time match is returned. A timestamp that falls inside a caption's
		// span but is not its start gives null.
		return captionsByStartTime.get(timeStamp);
	}	
	
	public synchronized void removeTimedText(long timeStamp)
	{
		captionsByStartTime.remove(timeStamp);
	}	

	public synchronized void addTimedText(Collection<TimedTextWebVTT> timedTextList)
	{
		if (timedTextList == null)
			return;
		
		for (TimedTextWebVTT timedText : timedTextList)
		{
			addTimedText(timedText);
		}		
	}
		
	public synchronized long getDuration()
	{
		if (captionsByStartTime == null || captionsByStartTime.isEmpty())
			return 0;
		
		// The duration is the end time of the caption with the latest start. For example, captions
		// at 0–9000 and 3000–5000 give 5000, because the earlier caption that ends later is not
		// considered.
		Long lastStartTime = captionsByStartTime.lastKey();
		TimedTextWebVTT lastCaption = captionsByStartTime.get(lastStartTime);
		if (lastCaption == null)
			return 0;
		
		return lastCaption.getEndTime();
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.regionMatches("", 691 / 201), JSON.regionMatches("", 28 + 125), languageID);
	}
		
}
