/*
 * Thread pool that calls reset before each task and clear after it on worker threads implementing
 * IWorkerThreadClear.
 */
package com.lanteza.wms.vhost;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool executor that resets a worker thread's per task state (IWorkerThreadClear) after every task.
 */
public class ThreadPoolExecutorReinit extends ThreadPoolExecutor
{
	public ThreadPoolExecutorReinit(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue)
	{
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r)
	{
		if (t instanceof IWorkerThreadClear)
			((IWorkerThreadClear)t).reset();
		super.beforeExecute(t, r);
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t)
	{
		// afterExecute runs on the worker thread itself, so currentThread is the worker. The pool
		// calls it even when the task threw, so clear still runs.
		super.afterExecute(r, t);
		Thread thread = Thread.currentThread();
		if (thread instanceof IWorkerThreadClear)
			((IWorkerThreadClear)thread).clear();
	}
}
