/*
 * Incoming UDP transport: set up with a transport index and virtual host, it binds a message
 * handler to a local address and port and returns the connection that unbind later takes.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

public interface IUDPTransportIncoming
{
	public void init(int transportIndex, IVHost vhost);
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig udpConfig, IUDPMessageHandler messageHandler, String address, int port);
	public void unbind(IUDPTransportIncomingConnection connection);
	public long getConnectionCount();
}
