/*
 * Describes a UDP transport. bind takes a configuration, a message handler, a local address and
 * port, an outbound address and port, and a content type, and returns the socket address that
 * unbind later takes. unbindAll releases every binding. It also holds the RTP context, the
 * multicast TTL and interface address, and a logging context string, and copyContext takes context
 * from another transport.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public interface IUDPTransport
{
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String address, int port, String outAddress, int outPort, int contentType);
	public void unbind(InetSocketAddress socketAddress);
	public void unbindAll();
	public void copyContext(UDPTransportBase transport);
	public void setRTPContext(RTPContext rtpContext);
	public RTPContext getRTPContext();
	public void setTimeToLive(int ttl);
	public int getTimeToLive();
	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress);
	public InetAddress getMulticastInterfaceAddress();
	public void setLoggingContextStr(String loggingContextStr);
	public String getLoggingContextStr();
}
