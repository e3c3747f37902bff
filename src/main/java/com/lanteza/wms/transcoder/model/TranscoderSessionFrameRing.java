package com.lanteza.wms.transcoder.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Book keeping of a ring of native frame buffers: frames are numbered without end, frame n
 * lives in buffer n % total. "sent" is the next frame to fill, "current" the oldest frame still
 * in use. With counted release a frame is free once every encoder using it is done; otherwise it
 * is freed by incCurrent().
 */
class TranscoderSessionFrameRing
{
	private int total = 0;
	private long sent = 0;
	private long current = 0;
	private boolean countedRelease = false;
	private Map<Long, Integer> counters = new HashMap<Long, Integer>();

	TranscoderSessionFrameRing(boolean countedRelease)
	{
		this.countedRelease = countedRelease;
	}

	int getTotal()
	{
		return total;
	}

	void setTotal(int total)
	{
		this.total = total;
	}

	long getSent()
	{
		return sent;
	}

	long getCurrent()
	{
		return current;
	}

	/**
	 * With counted release, moves current past every frame that has no counter left, stopping at
	 * sent; a frame given no counter counts as free at once.
	 */
	private void advance()
	{
		if (!countedRelease)
			return;
		while (current < sent && !counters.containsKey(new Long(current)))
			current++;
	}

	long next()
	{
		advance();
		if (total <= 0)
			return -1;
		// Example: total 4, sent 10, current 7 gives 3 frames in use, so frame 10 goes in buffer
		// 10 % 4 = 2; with current 6 the ring is full and -1 is returned.
		return (sent - current < total) ? sent : -1;
	}

	void incSent()
	{
		sent++;
	}

	void incCurrent()
	{
		if (current < sent)
			current++;
	}

	void addCounter(long frame, int count)
	{
		if (count > 0)
			counters.put(new Long(frame), new Integer(count));
	}

	void markDone(long frame)
	{
		Long key = new Long(frame);
		Integer count = counters.get(key);
		if (count != null)
		{
			if (count.intValue() <= 1)
				counters.remove(key);
			else
				counters.put(key, new Integer(count.intValue() - 1));
		}
		advance();
	}

	void markAllDone()
	{
		counters.clear();
		current = sent;
	}
}
