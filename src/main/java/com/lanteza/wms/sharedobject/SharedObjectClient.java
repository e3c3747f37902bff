package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

/**
 * A client connected to a shared object and the shared object version it has seen.
 */
public class SharedObjectClient
{
	private IClient client = null;
	/**
	 * Starts at -1 until setVersion is called. Version reads and writes are synchronized.
	 */
	private int version = -1;

	public SharedObjectClient(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public synchronized int getVersion()
	{
		return version;
	}

	public synchronized void setVersion(int version)
	{
		this.version = version;
	}
}
