/*
 * Collects the chunk spans and gap ranges of one stream, plus its bitrate, and merges them into
 * one time-ordered sequence for a chosen time scale. Spans keep insertion order in a list, while
 * gaps sit in a set sorted by start then end time.
 */
package com.lanteza.wms.dvr.mbr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import com.lanteza.wms.dvr.IDvrConstants;

/**
 * The chunk spans and the gaps between them of one stream (bitrate) used for multi-bitrate alignment.
 */
public class DvrChunkSpans
{
	public String identifier = null;
	public List<DvrChunkSpan> spans = new ArrayList<DvrChunkSpan>();
	/**
	 * Gaps with equal start and end times compare as equal even when their time scales differ, so
	 * addGap keeps only the first of them.
	 */
	public TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();
	private long bitrate = 0;

	public DvrChunkSpans(String identifier)
	{
		this.identifier = identifier;
	}

	/**
	 * Null spans are ignored; the merge in getSpansAndGaps relies on spans being added in
	 * ascending time order.
	 */
	public void addSpan(DvrChunkSpan span)
	{
		if (span != null)
			spans.add(span);
	}

	public void addGap(DvrSpanGap gap)
	{
		if (gap != null)
			gaps.add(gap);
	}

	public List<DvrChunkSpan> getSpans()
	{
		return spans;
	}

	public TreeSet<DvrSpanGap> getGaps()
	{
		return gaps;
	}

	public int size()
	{
		return spans.size();
	}

	public DvrChunkSpan get(int index)
	{
		return spans.get(index);
	}

	public DvrChunkSpan getFirstSpan()
	{
		return spans.isEmpty() ? null : spans.get(0);
	}

	public DvrChunkSpan getLastSpan()
	{
		return spans.isEmpty() ? null : spans.get(spans.size() - 1);
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * Any scale other than packet or UTC time, null included, falls back to the DVR time.
	 */
	private static long spanTime(DvrChunkSpan span, IDvrConstants.DvrTimeScale timeScale)
	{
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return span.packetTimecode;
		if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return span.utcTimecode;
		return span.dvrTime;
	}

	/**
	 * Spans and the gaps of the given time scale, ordered by their start time in that time scale
	 * (a gap comes before a span starting at the same time).
	 */
	public Collection<Object> getSpansAndGaps(IDvrConstants.DvrTimeScale timeScale)
	{
		List<Object> ret = new ArrayList<Object>();
		List<DvrSpanGap> gapList = new ArrayList<DvrSpanGap>();
		// Gaps with no time scale are kept for every scale, and the sorted set hands them over
		// already in ascending order.
		for (DvrSpanGap gap : gaps)
		{
			if (gap.timeScale == null || gap.timeScale == timeScale)
				gapList.add(gap);
		}

		int gapIdx = 0;
		for (DvrChunkSpan span : spans)
		{
			long time = spanTime(span, timeScale);
			// Using <= puts a gap before a span that starts at the same time: spans at 0 and 10
			// with gaps at 10 and 25 give span 0, gap 10, span 10, gap 25.
			while (gapIdx < gapList.size() && gapList.get(gapIdx).startTime <= time)
				ret.add(gapList.get(gapIdx++));
			ret.add(span);
		}
		// Gaps that start after the last span are appended at the end.
		while (gapIdx < gapList.size())
			ret.add(gapList.get(gapIdx++));
		return ret;
	}

	public String toString()
	{
		return "DvrChunkSpans[" + identifier + "] spans:" + spans.size() + " gaps:" + gaps.size() + " bitrate:" + bitrate;
	}
}
