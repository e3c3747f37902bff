/*
 * Ping callback receiving the connection, elapsed milliseconds, an empty-buffer count and success.
 */
package com.lanteza.wms.netconnection;

public interface INetConnectionPingResult
{
	public void onResult(INetConnection conn, long timeSpentMilliSeconds, int bufferEmptyTimes, boolean success);
}
