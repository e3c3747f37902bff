package com.lanteza.util;

import java.util.LinkedList;

/**
 * Bounded pool of reusable objects made by a factory. acquire() waits while all objects are in use.
 */
public class GenericPool<T>
{
	/**
	 * Makes and disposes of the pooled objects.
	 */
	public interface IObjectFactory<T>
	{
		public T createObject() throws Exception;

		public void destroyObject(T obj);
	}

	private IObjectFactory<T> factory = null;
	private int maxSize = 0;
	private LinkedList<T> idle = new LinkedList<T>();
	private int activeCount = 0;
	private int waitingCount = 0;
	private long maxWait = 0;

	public GenericPool(IObjectFactory<T> factory, int maxSize)
	{
		this.factory = factory;
		this.maxSize = maxSize;
	}

	/**
	 * Longest wait in acquire() in milliseconds (0: no limit).
	 */
	public void setMaxWait(long maxWait)
	{
		this.maxWait = maxWait;
	}

	public T acquire() throws Exception
	{
		synchronized (this)
		{
			long start = System.currentTimeMillis();
			// A maxSize of 0 or less means no limit. The caller waits only when nothing is idle
			// and the limit is reached.
			while (idle.isEmpty() && maxSize > 0 && activeCount >= maxSize)
			{
				waitingCount++;
				try
				{
					if (maxWait > 0)
					{
						// The time is measured from the first wait, so wakeups do not extend the
						// total wait.
						long remaining = maxWait - (System.currentTimeMillis() - start);
						if (remaining <= 0)
							throw new Exception("GenericPool.acquire: timeout");
						wait(remaining);
					}
					else
						wait();
				}
				finally
				{
					waitingCount--;
				}
			}
			// The slot is counted before leaving the lock, so concurrent callers cannot pass
			// maxSize while createObject runs.
			activeCount++;
			if (!idle.isEmpty())
				return idle.removeFirst();
		}
		try
		{
			// The object is made outside the lock, so a slow factory does not block release().
			return factory.createObject();
		}
		catch (Exception e)
		{
			synchronized (this)
			{
				// A failed create gives its slot back and wakes the waiters.
				activeCount--;
				notifyAll();
			}
			throw e;
		}
	}

	public synchronized void release(T obj)
	{
		// The guard keeps the count from going negative on an extra release.
		if (activeCount > 0)
			activeCount--;
		// Releasing null frees the slot without adding an idle object.
		if (obj != null)
			idle.addLast(obj);
		notifyAll();
	}

	/**
	 * Drop an object that is no longer usable instead of returning it to the pool.
	 */
	public void invalidate(T obj)
	{
		synchronized (this)
		{
			if (activeCount > 0)
				activeCount--;
			notifyAll();
		}
		// Destroyed outside the lock, after the slot is freed.
		factory.destroyObject(obj);
	}

	public void close()
	{
		LinkedList<T> list = null;
		synchronized (this)
		{
			// Only idle objects are destroyed. Objects still in use and released later go back to
			// the idle list.
			list = new LinkedList<T>(idle);
			idle.clear();
		}
		for (T obj : list)
			factory.destroyObject(obj);
	}

	public synchronized int getActiveCount()
	{
		return activeCount;
	}

	public synchronized int getWaitingCount()
	{
		return waitingCount;
	}

	public synchronized int getIdleCount()
	{
		return idle.size();
	}

	public int getMaxSize()
	{
		return maxSize;
	}
}
