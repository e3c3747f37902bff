package com.lanteza.wms.transport.udp;

import java.util.concurrent.Executor;

/**
 * Executor that hands its tasks to another executor (used to put a shared thread pool behind a MINA executor filter)
 */
public class ExecutorExecutor implements Executor
{
	private Executor executor = null;

	public ExecutorExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public Executor getExecutor()
	{
		return executor;
	}

	/**
	 * Each task is passed straight to the wrapped executor, which picks the thread it runs on.
	 */
	public void execute(Runnable command)
	{
		executor.execute(command);
	}
}
