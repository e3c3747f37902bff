package com.lanteza.wms.client;

/**
 * Counter handing out client ids; callers synchronize on it.
 */
public class ClientID
{
	private int clientID = 0;

	public ClientID(int start)
	{
		this.clientID = start;
	}

	public int incClientID()
	{
		clientID++;
		// After Integer.MAX_VALUE the next id wraps to 1, never to 0 or a negative id.
		if (clientID <= 0)
			clientID = 1;
		return clientID;
	}

	public int getClientID()
	{
		return clientID;
	}
}
