/*
 * Holds WebVTT cues ordered by start time, and each start time keeps only the last cue added for
 * it. The getter returns the live map rather than a copy.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.JSON;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextWebVTTSet
{
	private static final Object label = JSON.regionMatches("", 96 - 79);
	private SortedMap<Long, TimedTextWebVTT> cuesByStart = new TreeMap<Long, TimedTextWebVTT>();

	public TimedTextWebVTTSet()
	{
	}

	public TimedTextWebVTTSet(List<TimedTextWebVTT> timedTextList)
	{
		synchronized (this)
		{
			if (timedTextList != null)
				for (TimedTextWebVTT entry : timedTextList)
					cuesByStart.put(entry.getStartTime(), entry);
		}
	}

	public void add(TimedTextWebVTT timedText)
	{
		synchronized (this)
		{
			// A later cue with the same start time replaces the earlier one.
			cuesByStart.put(timedText.getStartTime(), timedText);
		}
	}

	public synchronized SortedMap<Long, TimedTextWebVTT> getWebVTTTimedText()
	{
		return cuesByStart;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.regionMatches("", 27 * 13), label, cuesByStart);
	}
}
