package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

/**
 * One response written to a client: its size, how much of it was sent and what the players noted about it.
 */
public class ClientResponseTracker
{
	private long size = 0;
	private long sent = 0;
	/**
	 * getInfo returns null for a key never put. Every accessor holds this object's monitor, so
	 * fields can be read while another thread sets them.
	 */
	private Map<String, Object> info = new HashMap<String, Object>();

	public synchronized long getSize()
	{
		return size;
	}

	public synchronized void setSize(long size)
	{
		this.size = size;
	}

	public synchronized long getSent()
	{
		return sent;
	}

	public synchronized void setSent(long sent)
	{
		this.sent = sent;
	}

	public synchronized Object getInfo(String key)
	{
		return info.get(key);
	}

	public synchronized void putInfo(String key, Object value)
	{
		info.put(key, value);
	}
}
