/*
 * Runs submitted tasks on a fixed-size pool of daemon threads that init creates. Whenever no pool
 * exists, either before init or after terminate, executeRaw runs the task on the caller's own
 * thread instead. The executor reference is the only state shared between callers, and every read
 * and write of it happens under the instance lock.
 */
package com.lanteza.io;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Pool of threads that run file read-ahead tasks.
 */
public class IOScheduler
{
	private ExecutorService executor = null;
	private int poolSize = 0;
	private AtomicInteger threadCount = new AtomicInteger(0);

	public IOScheduler()
	{
	}

	public synchronized void init(int poolSize)
	{
		// A second init call keeps the existing pool and ignores the new size.
		if (executor != null)
			return;
		// A size of zero or less becomes one thread.
		this.poolSize = Math.max(poolSize, 1);
		executor = Executors.newFixedThreadPool(this.poolSize, new ThreadFactory()
		{
			public Thread newThread(Runnable r)
			{
				Thread thread = new Thread(r, "IOScheduler-" + threadCount.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	public int getPoolSize()
	{
		return poolSize;
	}

	/**
	 * Queue a task; runs it in the calling thread when the pool is not started.
	 */
	public void executeRaw(Runnable task)
	{
		ExecutorService exec = null;
		synchronized (this)
		{
			exec = executor;
		}
		if (exec == null)
			task.run();
		else
			exec.execute(task);
	}

	public synchronized void terminate()
	{
		if (executor != null)
			executor.shutdownNow();
		executor = null;
	}
}
