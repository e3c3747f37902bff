package com.lanteza.wms.util;

/**
 * Called periodically by an idle worker thread.
 */
public interface IIdleNotify
{
	/**
	 * Clients reach a worker through IdleWorkersUtil.registerIdleClient, one worker per client.
	 */
	public void onIdle(long idleTime);
}
