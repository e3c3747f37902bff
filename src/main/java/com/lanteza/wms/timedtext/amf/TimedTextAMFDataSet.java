/*
 * Collects captions in a map sorted by start time. TimedTextAMF items are kept as they are, and
 * AMFDataObj items are converted; other items and a null list are skipped.
 */
package com.lanteza.wms.timedtext.amf;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import com.lanteza.wms.amf.AMFDataObj;

public class TimedTextAMFDataSet
{
	private SortedMap<Long, TimedTextAMF> timedTextMap = new TreeMap<Long, TimedTextAMF>();

	public TimedTextAMFDataSet(List<?> items)
	{
		if (items == null)
			return;
		for (Object item : items)
		{
			TimedTextAMF timedTextAMF = null;
			if (item instanceof TimedTextAMF)
				timedTextAMF = (TimedTextAMF)item;
			else if (item instanceof AMFDataObj)
				timedTextAMF = new TimedTextAMF((AMFDataObj)item);
			if (timedTextAMF != null)
				timedTextMap.put(Long.valueOf(timedTextAMF.getStartTime()), timedTextAMF);
		}
	}

	public SortedMap<Long, TimedTextAMF> getTimedTextMap()
	{
		return timedTextMap;
	}

	public boolean isEmpty()
	{
		return timedTextMap.isEmpty();
	}
}
