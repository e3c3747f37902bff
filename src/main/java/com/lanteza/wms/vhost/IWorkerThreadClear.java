/*
 * ThreadPoolExecutorReinit calls reset before each task and clear after it, on worker threads
 * implementing this interface.
 */
package com.lanteza.wms.vhost;

public interface IWorkerThreadClear
{
	public void reset();
	public void clear();
}
