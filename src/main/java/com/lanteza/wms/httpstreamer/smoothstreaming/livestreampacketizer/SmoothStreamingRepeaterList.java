package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

// Repeater items of one track (type 8 audio, 9 video) in sequence order, guarded by the packetizer's repeater lock.
public class SmoothStreamingRepeaterList
{
	/**
	 * The owner supplies the lock, so several lists can share one.
	 */
	private Object lock = null;
	private int type = 0;
	private List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();
	private long nextSequence = 0;

	public SmoothStreamingRepeaterList(Object lock, int type)
	{
		this.lock = lock;
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public void addRepeaterItem(SmoothStreamingRepeaterHolder item)
	{
		synchronized (lock)
		{
			// Sequences start at 0 and rise by one per add, and trims do not reset them, so
			// readers can resume from a sequence.
			item.setSequence(nextSequence++);
			items.add(item);
		}
	}

	// sequence number of the last item added, -1 when none was added yet
	public long getRepeaterLastSeqence()
	{
		synchronized (lock)
		{
			return nextSequence - 1;
		}
	}

	// adds all items with a sequence number greater than the given one
	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> repeaterItems, long sequence)
	{
		synchronized (lock)
		{
			// Linear scan; passing -1 returns every item still held.
			for (SmoothStreamingRepeaterHolder item : items)
			{
				if (item.getSequence() > sequence)
					repeaterItems.add(item);
			}
		}
	}

	// drops whole fragments from the front while more than minFragmentCount fragments remain, the remaining ones
	// still cover targetDuration (milliseconds, fragment times in 100ns units) and the fragment starts before minLastStartTimecode
	public void trim(int minFragmentCount, int targetDuration, long minLastStartTimecode)
	{
		synchronized (lock)
		{
			while (true)
			{
				// Recomputed on each pass because removal shifts the indexes.
				List<Integer> fragmentStarts = new ArrayList<Integer>();
				for (int i = 0; i < items.size(); i++)
				{
					if (items.get(i).getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_FRAGMENTSTART)
						fragmentStarts.add(new Integer(i));
				}
				// At least one fragment start is always kept.
				if (fragmentStarts.size() <= minFragmentCount || fragmentStarts.size() < 2)
					break;

				SmoothStreamingRepeaterHolder first = items.get(fragmentStarts.get(0).intValue());
				SmoothStreamingRepeaterHolder second = items.get(fragmentStarts.get(1).intValue());
				SmoothStreamingRepeaterHolder last = items.get(fragmentStarts.get(fragmentStarts.size()-1).intValue());
				// Uses the last fragment's start, not its end. With starts 0, 20,000,000 and
				// 80,000,000 and a 6000 ms target, 60,000,000 is enough, so the first fragment
				// goes.
				if ((last.getStartTime() - second.getStartTime()) < (targetDuration * 10000L))
					break;
				if (first.getStartTime() >= minLastStartTimecode)
					break;

				// Removes everything before the second fragment start, including any items ahead
				// of the first start.
				int removeCount = fragmentStarts.get(1).intValue();
				for (int i = 0; i < removeCount; i++)
					items.remove(0);
			}
		}
	}
}
