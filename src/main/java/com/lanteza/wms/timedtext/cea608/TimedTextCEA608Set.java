/*
 * Indexes CEA-608 caption runs by start time in a sorted map, so callers iterate them in time
 * order.
 */
package com.lanteza.wms.timedtext.cea608;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextCEA608Set
{
	private SortedMap<Long, TimedTextCEA608> timedTextMap = new TreeMap<Long, TimedTextCEA608>();

	public TimedTextCEA608Set(List<TimedTextCEA608> timedTextList)
	{
		// A null list gives an empty set.
		if (timedTextList == null)
			return;
		// Runs with the same start time replace one another, so the last one in the list is kept.
		for (TimedTextCEA608 timedText : timedTextList)
			timedTextMap.put(Long.valueOf(timedText.getStartTime()), timedText);
	}

	public SortedMap<Long, TimedTextCEA608> getCEA608TimedText()
	{
		return timedTextMap;
	}

	public boolean isEmpty()
	{
		return timedTextMap.isEmpty();
	}
}
