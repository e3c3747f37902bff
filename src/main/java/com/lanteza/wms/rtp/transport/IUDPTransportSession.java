/*
 * Session handle that the UDP transports give to message handlers for sending datagrams and
 * closing.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public interface IUDPTransportSession
{
	public void write(byte[] data, int offset, int length, SocketAddress address);
	public void close();
}
