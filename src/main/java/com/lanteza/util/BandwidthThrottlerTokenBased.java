/*
 * A token bucket limiter. run, on its own thread, adds rate × elapsed ms / 1000 tokens to
 * bucketSize each cycle and wakes any waiters. getByteAllocation blocks until tokens exist, then
 * hands out at most the requested count. The bucket and throughput counters are read and changed
 * under lock. After quit stops the loop, waiting consumers are released and every request is
 * granted in full.
 */
package com.lanteza.util;

/**
 * Token bucket bandwidth limiter: a thread adds rate bytes per second to the bucket every
 * fillFrequency milliseconds (up to maxBucketSize); consumers take their allocation from it.
 */
public class BandwidthThrottlerTokenBased extends Thread implements IBandwidthThrottler
{
	private long rate = 0;
	private long maxBucketSize = 0;
	private int fillFrequency = 100;
	private long bucketSize = 0;
	private boolean running = true;
	private Object lock = new Object();

	private long throughputStart = System.currentTimeMillis();
	private long throughputBytes = 0;
	private double throughput = 0;

	public BandwidthThrottlerTokenBased()
	{
	}

	public long getRate()
	{
		return rate;
	}

	/**
	 * Bytes per second.
	 */
	public void setRate(long rate)
	{
		this.rate = rate;
	}

	public long getMaxBucketSize()
	{
		return maxBucketSize;
	}

	public void setMaxBucketSize(long maxBucketSize)
	{
		this.maxBucketSize = maxBucketSize;
	}

	public int getFillFrequency()
	{
		return fillFrequency;
	}

	/**
	 * Milliseconds between two fills of the bucket.
	 */
	public void setFillFrequency(int fillFrequency)
	{
		this.fillFrequency = fillFrequency;
	}

	public long getBucketSize()
	{
		synchronized (lock)
		{
			return bucketSize;
		}
	}

	/**
	 * Bytes per second handed out, measured over the last period of at least one second.
	 */
	public double getThroughput()
	{
		synchronized (lock)
		{
			updateThroughput();
			return throughput;
		}
	}

	private void updateThroughput()
	{
		long now = System.currentTimeMillis();
		long elapsed = now - throughputStart;
		if (elapsed >= 1000)
		{
			// For example, 500000 bytes over 1250 ms give 400000 bytes per second. Windows shorter
			// than a second keep the previous value.
			throughput = throughputBytes * 1000.0 / elapsed;
			throughputBytes = 0;
			throughputStart = now;
		}
	}

	public long getByteAllocation(int requested)
	{
		synchronized (lock)
		{
			// Waits in fill-period steps while the bucket is empty. A rate of zero or less means
			// no throttling, so the wait is skipped.
			while (running && bucketSize <= 0 && rate > 0)
			{
				try
				{
					lock.wait(Math.max(fillFrequency, 1));
				}
				catch (InterruptedException e)
				{
					// An interrupt ends the wait; the code below then hands out whatever the
					// bucket holds, possibly 0.
					break;
				}
			}
			// With no rate or after quit, the full request is granted and not counted toward
			// throughput.
			if (rate <= 0 || !running)
				return requested;
			long allocation = Math.min(requested, bucketSize);
			bucketSize -= allocation;
			throughputBytes += allocation;
			updateThroughput();
			return allocation;
		}
	}

	public void quit()
	{
		synchronized (lock)
		{
			running = false;
			lock.notifyAll();
		}
		interrupt();
	}

	public void run()
	{
		long last = System.currentTimeMillis();
		while (true)
		{
			try
			{
				Thread.sleep(Math.max(fillFrequency, 1));
			}
			catch (InterruptedException e)
			{
			}
			synchronized (lock)
			{
				if (!running)
					break;
				long now = System.currentTimeMillis();
				// Tokens scale with the actual elapsed time rather than fillFrequency, so a late
				// wake-up adds proportionally more. For example, rate 1000000 with 120 ms elapsed
				// adds 120000.
				long add = (rate * (now - last)) / 1000;
				last = now;
				bucketSize += add;
				// The cap is maxBucketSize when positive, otherwise one second's worth of rate, at
				// least 1.
				long max = maxBucketSize > 0 ? maxBucketSize : Math.max(rate, 1);
				if (bucketSize > max)
					bucketSize = max;
				lock.notifyAll();
			}
		}
	}
}
