/*
 * Outgoing UDP connection that sends byte slices and reports its open state, multicast state and
 * owning transport.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPTransportOutgoingConnection
{
	public void sendMessage(byte[] data, int offset, int length);
	public boolean isOpen();
	public boolean isMulticast();
	public IUDPTransportOutgoing getParent();
}
