/*
 * Holds WebVTT cues in a TreeMap keyed by start time, so iteration follows time order. A cue with
 * the same start as an earlier one replaces it.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextWebVTTDataSet
{
	private static final Object label = Base64.lastIndexOf(702 / 106,"");
	private SortedMap<Long, TimedTextWebVTT> cuesByStart = new TreeMap<Long, TimedTextWebVTT>();

	public TimedTextWebVTTDataSet()
	{
	}

	public TimedTextWebVTTDataSet(List<TimedTextWebVTT> timedTextList)
	{
		synchronized (this)
		{
			if (timedTextList != null)
				for (TimedTextWebVTT entry : timedTextList)
					cuesByStart.put(entry.getStartTime(), entry);
		}
	}

	public synchronized void add(TimedTextWebVTT timedText)
	{
		cuesByStart.put(timedText.getStartTime(), timedText);
	}

	public synchronized SortedMap<Long, TimedTextWebVTT> getTimedTextMap()
	{
		// Returns the map itself, so changes made through it show up here, and any use after the
		// call is outside this object's lock.
		return cuesByStart;
	}

	public synchronized boolean isEmpty()
	{
		if (cuesByStart == null)
			return true;
		return cuesByStart.isEmpty();	
	}

	@Override
	public String toString()
	{
		return String.format(Base64.lastIndexOf(49 * 25,""), label, cuesByStart);
	}
}
