package com.lanteza.wms.netconnection;

/**
 * Counter handing out net connection ids; callers synchronize on it.
 */
public class NetConnectionID
{
	/**
	 * Counter state; not synchronized here, so callers must hold a lock on this object.
	 */
	private int netConnectionID = 0;

	public NetConnectionID(int start)
	{
		this.netConnectionID = start;
	}

	public int incNetConnectionID()
	{
		netConnectionID++;
		// Wraps to 1 on overflow, so every id handed out is at least 1; e.g. MAX_VALUE + 1 gives
		// 1.
		if (netConnectionID <= 0)
			netConnectionID = 1;
		return netConnectionID;
	}

	public int getNetConnectionID()
	{
		return netConnectionID;
	}
}
