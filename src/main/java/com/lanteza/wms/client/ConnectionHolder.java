package com.lanteza.wms.client;

/**
 * State of one counted connection, with the client (when there is one) and the connection type.
 */
public class ConnectionHolder extends LicenseHolder
{
	/**
	 * Stays null when the holder is built without a client; the type is 0 until it is set.
	 */
	private IClient client = null;
	private int connectionType = 0;

	public ConnectionHolder(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getConnectionType()
	{
		return connectionType;
	}

	public void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}
}
