/*
 * Keeps one track's fragments in a map keyed by start timecode, guarded by lock, which getLock
 * also hands to callers. addFragment stores a fragment, replacing any with the same start, and
 * keeps the newest non-null media info. trim drops old fragments within the buffer limits.
 * getStartStopTimecodes and getTimeInfo derive the manifest window and its entries, and
 * getFragmentBytes serves the data. Millisecond targets are scaled by MILLISTOSILVERLIGHT before
 * being compared with timecodes.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

// The finished fragments of one Smooth Streaming track (type 8 audio, 9 video, 18 data) ordered by start time.
// Times are in 100ns units; target durations are in milliseconds.
public class SmoothStreamingFragments
{
	/**
	 * One millisecond is 10,000 units of 100ns, so a 2000 ms target becomes 20,000,000.
	 */
	public static final long MILLISTOSILVERLIGHT = 10000L;

	private int type = 0;
	private Object lock = new Object();
	private TreeMap<Long, SmoothStreamingFragment> fragments = new TreeMap<Long, SmoothStreamingFragment>();
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private String contextStr = null;

	private int smoothBufferTargetDuration = 0;
	private int smoothManifestTargetDuration = 0;
	private int smoothBufferMinFragmentCount = 0;
	private int smoothManifestMinFragmentCount = 0;

	public SmoothStreamingFragments(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public Object getLock()
	{
		return lock;
	}

	public void addFragment(long startTimecode, SmoothStreamingFragment fragment)
	{
		synchronized (lock)
		{
			fragments.put(new Long(startTimecode), fragment);
			if (fragment.getMediaInfoAudio() != null)
				mediaInfoAudio = fragment.getMediaInfoAudio();
			if (fragment.getMediaInfoVideo() != null)
				mediaInfoVideo = fragment.getMediaInfoVideo();
		}
	}

	public void clear()
	{
		synchronized (lock)
		{
			// Media info from earlier fragments is kept.
			fragments.clear();
		}
	}

	public int size()
	{
		synchronized (lock)
		{
			return fragments.size();
		}
	}

	public long getLastStartTimecode()
	{
		synchronized (lock)
		{
			return fragments.isEmpty() ? -1 : fragments.lastKey().longValue();
		}
	}

	public long getDuration()
	{
		synchronized (lock)
		{
			if (fragments.isEmpty())
				return 0;
			// Spans from the oldest start to the newest stop; fragments starting at 0 and ending
			// at 80,000,000 give 80,000,000.
			return fragments.lastEntry().getValue().getStopTimecode() - fragments.firstKey().longValue();
		}
	}

	// removes the oldest fragments (starting before minTimecode) while more than the buffer minimum count remain
	// and the remaining fragments still cover the buffer target duration
	public void trim(long minTimecode)
	{
		synchronized (lock)
		{
			// The size() > 1 test guarantees a second key, so higherKey below never returns null.
			while (fragments.size() > smoothBufferMinFragmentCount && fragments.size() > 1)
			{
				Map.Entry<Long, SmoothStreamingFragment> first = fragments.firstEntry();
				if (first.getKey().longValue() >= minTimecode)
					break;
				Long secondKey = fragments.higherKey(first.getKey());
				// Example with M = million units, buffer minimum 2 and target 4000 ms (40M), and
				// fragments at 0, 20M, 40M and 60M, each 20M long. trim(50M) removes 0, leaving
				// 60M from 20M, then removes 20M, leaving 40M. It then stops because only 2
				// fragments are left.
				long remaining = fragments.lastEntry().getValue().getStopTimecode() - secondKey.longValue();
				if (remaining < smoothBufferTargetDuration * MILLISTOSILVERLIGHT)
					break;
				fragments.remove(first.getKey());
			}
		}
	}

	// window offered in the manifest: {start, stop, duration} of the newest fragments covering the manifest
	// target duration (at least minFragmentCount fragments); null when there are no fragments
	public long[] getStartStopTimecodes(int minFragmentCount)
	{
		synchronized (lock)
		{
			if (fragments.isEmpty())
				return null;
			long stop = fragments.lastEntry().getValue().getStopTimecode();
			long start = stop;
			int count = 0;
			for (SmoothStreamingFragment fragment : fragments.descendingMap().values())
			{
				start = fragment.getStartTimecode();
				count++;
				// Example on the same fragments with manifest target 3000 ms and minFragmentCount
				// 1: 60M gives a span of 20M, too short, while 40M gives 40M, so the window is
				// {40M, 80M, 40M}. If the target is never reached, the window reaches back to the
				// oldest fragment.
				if (count >= minFragmentCount && (stop - start) >= smoothManifestTargetDuration * MILLISTOSILVERLIGHT)
					break;
			}
			return new long[]{start, stop, stop - start};
		}
	}

	// {start, stop} of each fragment starting within [startTimecode, stopTimecode); a bound < 0 means the manifest window
	public List<long[]> getTimeInfo(long startTimecode, long stopTimecode, int minFragmentCount)
	{
		List<long[]> ret = new ArrayList<long[]>();
		synchronized (lock)
		{
			if (startTimecode < 0 || stopTimecode < 0)
			{
				// Java monitors are reentrant, so calling this while already holding the same lock
				// works.
				long[] window = getStartStopTimecodes(minFragmentCount);
				if (window == null)
					return ret;
				if (startTimecode < 0)
					startTimecode = window[0];
				if (stopTimecode < 0)
					stopTimecode = window[1];
			}
			for (SmoothStreamingFragment fragment : fragments.values())
			{
				long start = fragment.getStartTimecode();
				// The range is half-open: a fragment starting exactly at stopTimecode is left out.
				if (start >= startTimecode && start < stopTimecode)
					ret.add(new long[]{start, fragment.getStopTimecode()});
			}
		}
		return ret;
	}

	public PacketFragmentList getFragmentBytes(long timecode, boolean retryPartialHit)
	{
		synchronized (lock)
		{
			SmoothStreamingFragment fragment = fragments.get(new Long(timecode));
			if (fragment == null && retryPartialHit)
			{
				// Partial hit: timecode 25M with no exact key falls back to the fragment starting
				// at 20M, because that fragment ends at 40M, after 25M.
				Map.Entry<Long, SmoothStreamingFragment> entry = fragments.floorEntry(new Long(timecode));
				if (entry != null && entry.getValue().getStopTimecode() > timecode)
					fragment = entry.getValue();
			}
			return fragment == null ? null : fragment.getFragmentList();
		}
	}

	public PacketFragmentList getFragmentBytes(long timecode, boolean retryPartialHit, int previousSpoolId)
	{
		// previousSpoolId is ignored, so the result is the same as the two-argument form.
		return getFragmentBytes(timecode, retryPartialHit);
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public String getContextStr()
	{
		return contextStr;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	public int getSmoothBufferTargetDuration()
	{
		return smoothBufferTargetDuration;
	}

	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public int getSmoothManifestTargetDuration()
	{
		return smoothManifestTargetDuration;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}

	public int getSmoothBufferMinFragmentCount()
	{
		return smoothBufferMinFragmentCount;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public int getSmoothManifestMinFragmentCount()
	{
		return smoothManifestMinFragmentCount;
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}
}
