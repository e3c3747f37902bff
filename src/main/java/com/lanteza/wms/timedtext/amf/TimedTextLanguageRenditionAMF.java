/*
 * Stores one language's caption objects in a TreeMap keyed by start time. They can be read as a
 * time range or as a numbered sample track, where sample n is the nth caption in start-time order.
 * A cached key list backs the sample lookups and is rebuilt lazily after each addTimedText. Every
 * public method except the constructor, getLanguageId and the track index accessors is
 * synchronized on the instance, so adds and caption reads do not interleave.
 */
package com.lanteza.wms.timedtext.amf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;

/**
 * The AMF captions of one language ordered by start time; also seen as a data track of samples.
 */
public class TimedTextLanguageRenditionAMF
{
	private String languageId = null;
	/**
	 * Returned as 99 until setTrackIndex is called.
	 */
	private int trackIndex = 99;
	private TreeMap<Long, AMFDataObj> captions = new TreeMap<Long, AMFDataObj>();
	/**
	 * Sorted snapshot of the caption keys; null marks it stale, and getKeys rebuilds it on next
	 * use.
	 */
	private List<Long> keys = null;

	public TimedTextLanguageRenditionAMF(String languageId)
	{
		this.languageId = languageId;
	}

	public String getLanguageId()
	{
		return languageId;
	}

	public int getTrackIndex()
	{
		return trackIndex;
	}

	public void setTrackIndex(int trackIndex)
	{
		this.trackIndex = trackIndex;
	}

	public synchronized void addTimedText(List<?> items)
	{
		if (items == null)
			return;
		for (Object item : items)
		{
			if (item instanceof AMFDataObj)
			{
				AMFDataObj obj = (AMFDataObj)item;
				// Captions with equal start times overwrite one another; non-AMFDataObj items are
				// skipped.
				captions.put(Long.valueOf(obj.getLong(TimedTextAMF.KEY_STARTTIME)), obj);
			}
		}
		keys = null;
	}

	private final List<Long> getKeys()
	{
		if (keys == null)
			keys = new ArrayList<Long>(captions.keySet());
		return keys;
	}

	public synchronized int getNumberCaptions()
	{
		return captions.size();
	}

	/**
	 * Captions that overlap startTime to endTime (inclusive).
	 */
	public synchronized List<AMFDataObj> getTimedText(long startTime, long endTime)
	{
		List<AMFDataObj> ret = new ArrayList<AMFDataObj>();
		// headMap with true keeps captions starting at or before endTime, and of those, a caption
		// is kept if it ends at or after startTime. For a range of 5000 to 8000, a caption from
		// 3000 to 6000 is kept and one from 1000 to 4000 is not.
		for (Map.Entry<Long, AMFDataObj> entry : captions.headMap(Long.valueOf(endTime), true).entrySet())
		{
			long captionEnd = entry.getValue().getLong(TimedTextAMF.KEY_ENDTIME);
			if (captionEnd >= startTime || entry.getKey().longValue() >= startTime)
				ret.add(entry.getValue());
		}
		return ret;
	}

	/**
	 * Duration in seconds up to the end of the last caption.
	 */
	public synchronized long getDuration()
	{
		if (captions.isEmpty())
			return 0;
		AMFDataObj last = captions.lastEntry().getValue();
		// Takes the later of the last caption's end and its start, then uses integer division to
		// get whole seconds, so 61999 gives 61.
		long end = Math.max(last.getLong(TimedTextAMF.KEY_ENDTIME), captions.lastKey().longValue());
		return end / 1000;
	}

	public synchronized long sampleToTimecode(long sample)
	{
		List<Long> sampleKeys = getKeys();
		// An out-of-range sample returns 0, the same value as a caption at timecode 0.
		if (sample < 0 || sample >= sampleKeys.size())
			return 0;
		return sampleKeys.get((int)sample).longValue();
	}

	public synchronized long timecodeToSample(long timecode)
	{
		// Picks the last caption that starts at or before the timecode. With keys 1000, 4000 and
		// 9000, timecode 5000 gives sample 1. A timecode before the first caption also gives 0.
		Long key = captions.floorKey(Long.valueOf(timecode));
		if (key == null)
			return 0;
		return getKeys().indexOf(key);
	}

	/**
	 * Size of the sample as an AMF data message (event type followed by the caption object).
	 */
	public synchronized long sampleToSize(int sample)
	{
		List<Long> sampleKeys = getKeys();
		if (sample < 0 || sample >= sampleKeys.size())
			return 0;
		AMFDataObj obj = captions.get(sampleKeys.get(sample));
		// The size is measured by serializing the text type string followed by the caption object,
		// as an AMF data message would carry them.
		AMFDataList amfList = new AMFDataList();
		amfList.add(new AMFDataItem(obj.getString(TimedTextAMF.KEY_TEXTTYPE)));
		amfList.add(obj);
		byte[] data = amfList.serialize(0);
		return data == null ? 0 : data.length;
	}
}
