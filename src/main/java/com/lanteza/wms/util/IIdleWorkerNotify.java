package com.lanteza.wms.util;

/**
 * Listener of idle worker threads being created and destroyed.
 */
public interface IIdleWorkerNotify
{
	/**
	 * IdleWorkersUtil calls this outside its lock, before the worker thread starts.
	 */
	public void onIdleWorkerCreate(IdleWorkerUtil idleWorker);

	/**
	 * Called outside the lock, after the worker has been halted.
	 */
	public void onIdleWorkerDestroy(IdleWorkerUtil idleWorker);
}
