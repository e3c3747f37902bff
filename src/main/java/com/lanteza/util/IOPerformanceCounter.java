/*
 * Thread-safe traffic counter: the increment methods add to running totals under the object lock.
 * The rate getters turn the growth of the in and out totals since the previous rate computation
 * into per-second values. Loss and file-read totals are kept but have no rates. addDifference lets
 * one counter build up the deltas between successive snapshots of another, such as clones taken at
 * intervals.
 */
package com.lanteza.util;

/**
 * Bytes and message counts in and out (plus losses and file reads), with rates measured since the
 * previous rate reading.
 */
public class IOPerformanceCounter implements Cloneable
{
	private long messagesInBytes = 0;
	private long messagesInCount = 0;
	private long messagesOutBytes = 0;
	private long messagesOutCount = 0;
	private long messagesLossBytes = 0;
	private long messagesLossCount = 0;
	private long fileInBytes = 0;

	/**
	 * Rates are measured from creation until the first rate reading at least a second later.
	 */
	private long lastRateTime = System.currentTimeMillis();
	private long lastInBytes = 0;
	private long lastInCount = 0;
	private long lastOutBytes = 0;
	private long lastOutCount = 0;
	private double messagesInBytesRate = 0;
	private double messagesInCountRate = 0;
	private double messagesOutBytesRate = 0;
	private double messagesOutCountRate = 0;

	public IOPerformanceCounter()
	{
	}

	/**
	 * Copies totals and rate bookkeeping but not the computed rates, so a clone's rates stay 0
	 * until its own updateRates runs a second or more after the copied lastRateTime.
	 */
	public synchronized IOPerformanceCounter clone()
	{
		IOPerformanceCounter ret = new IOPerformanceCounter();
		ret.messagesInBytes = messagesInBytes;
		ret.messagesInCount = messagesInCount;
		ret.messagesOutBytes = messagesOutBytes;
		ret.messagesOutCount = messagesOutCount;
		ret.messagesLossBytes = messagesLossBytes;
		ret.messagesLossCount = messagesLossCount;
		ret.fileInBytes = fileInBytes;
		ret.lastRateTime = lastRateTime;
		ret.lastInBytes = lastInBytes;
		ret.lastInCount = lastInCount;
		ret.lastOutBytes = lastOutBytes;
		ret.lastOutCount = lastOutCount;
		return ret;
	}

	public synchronized long incrementMessagesIn(long bytes)
	{
		return incrementMessagesIn(bytes, 1);
	}

	public synchronized long incrementMessagesIn(long bytes, long count)
	{
		messagesInBytes += bytes;
		messagesInCount += count;
		return messagesInBytes;
	}

	public synchronized long incrementMessagesOut(long bytes)
	{
		return incrementMessagesOut(bytes, 1);
	}

	public synchronized long incrementMessagesOut(long bytes, long count)
	{
		messagesOutBytes += bytes;
		messagesOutCount += count;
		return messagesOutBytes;
	}

	/**
	 * Bytes out without counting a message.
	 */
	public synchronized long incrementBytesOut(long bytes)
	{
		// Only the byte total moves, so the out count rate is unaffected while the out byte rate
		// rises.
		messagesOutBytes += bytes;
		return messagesOutBytes;
	}

	public synchronized long incrementMessagesLoss(long bytes, long count)
	{
		messagesLossBytes += bytes;
		messagesLossCount += count;
		return messagesLossBytes;
	}

	public synchronized long incrementFileIn(long bytes)
	{
		fileInBytes += bytes;
		return fileInBytes;
	}

	/**
	 * Add (current - previous) of two snapshots to this counter; a null previous counts as zero.
	 */
	public synchronized void addDifference(IOPerformanceCounter current, IOPerformanceCounter previous)
	{
		if (current == null)
			return;
		// Without a previous snapshot the whole of current is added; if a total of current is
		// smaller than in previous, the difference is negative and this counter goes down.
		IOPerformanceCounter prev = previous == null ? new IOPerformanceCounter() : previous;
		messagesInBytes += current.messagesInBytes - prev.messagesInBytes;
		messagesInCount += current.messagesInCount - prev.messagesInCount;
		messagesOutBytes += current.messagesOutBytes - prev.messagesOutBytes;
		messagesOutCount += current.messagesOutCount - prev.messagesOutCount;
		messagesLossBytes += current.messagesLossBytes - prev.messagesLossBytes;
		messagesLossCount += current.messagesLossCount - prev.messagesLossCount;
		fileInBytes += current.fileInBytes - prev.fileInBytes;
	}

	private void updateRates()
	{
		long now = System.currentTimeMillis();
		long elapsed = now - lastRateTime;
		// Under a second since the last computation the old rates are kept, which also avoids
		// dividing by a tiny interval; every rate getter shares this one update, so reading one
		// rate resets the interval for all four.
		if (elapsed < 1000)
			return;
		double secs = elapsed / 1000.0;
		// For example 5000 more bytes over 2500 ms gives 2000 bytes per second.
		messagesInBytesRate = (messagesInBytes - lastInBytes) / secs;
		messagesInCountRate = (messagesInCount - lastInCount) / secs;
		messagesOutBytesRate = (messagesOutBytes - lastOutBytes) / secs;
		messagesOutCountRate = (messagesOutCount - lastOutCount) / secs;
		lastInBytes = messagesInBytes;
		lastInCount = messagesInCount;
		lastOutBytes = messagesOutBytes;
		lastOutCount = messagesOutCount;
		lastRateTime = now;
	}

	public synchronized long getMessagesInBytes()
	{
		return messagesInBytes;
	}

	public synchronized long getMessagesInCount()
	{
		return messagesInCount;
	}

	public synchronized long getMessagesOutBytes()
	{
		return messagesOutBytes;
	}

	public synchronized long getMessagesOutCount()
	{
		return messagesOutCount;
	}

	public synchronized long getMessagesLossBytes()
	{
		return messagesLossBytes;
	}

	public synchronized long getMessagesLossCount()
	{
		return messagesLossCount;
	}

	public synchronized long getFileInBytes()
	{
		return fileInBytes;
	}

	public synchronized double getMessagesInBytesRate()
	{
		updateRates();
		return messagesInBytesRate;
	}

	public synchronized long getMessagesInCountRate()
	{
		updateRates();
		// Count rates are truncated toward zero, so 2.9 messages per second reads as 2.
		return (long)messagesInCountRate;
	}

	public synchronized double getMessagesOutBytesRate()
	{
		updateRates();
		return messagesOutBytesRate;
	}

	public synchronized long getMessagesOutCountRate()
	{
		updateRates();
		return (long)messagesOutCountRate;
	}
}
