/*
 * Base for outgoing UDP connections: it holds the parent transport and the open and multicast
 * flags, which are set directly through the public fields, while subclasses supply sendMessage.
 */
package com.lanteza.wms.transport.udp;

public abstract class UDPTransportOutgoingConnectionBase implements IUDPTransportOutgoingConnection
{
	public IUDPTransportOutgoing parent = null;
	public boolean isOpen = true;
	public boolean isMulticast = false;

	public UDPTransportOutgoingConnectionBase()
	{
	}

	public abstract void sendMessage(byte[] data, int offset, int length);

	public synchronized boolean isOpen()
	{
		return isOpen;
	}

	public boolean isMulticast()
	{
		return isMulticast;
	}

	public IUDPTransportOutgoing getParent()
	{
		return parent;
	}
}
