/*
 * Represents one outgoing multicast stream. sendMessage hands bytes to the connector's shared
 * UDPSender together with this connection as the IUDPSender target. handleSendMessage writes them
 * to the connected socket. Both methods are synchronized and check isOpen, which disconnect clears
 * under the same monitor.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.MulticastSocket;

public class MulticastOutgoingConnection extends UDPTransportOutgoingConnectionBase implements IUDPSender
{
	public int connectorIndex = -1;
	public MulticastSocket socket = null;
	public UDPSender sender = null;

	public MulticastOutgoingConnection(IUDPTransportOutgoing parent, MulticastSocket socket, UDPSender sender, int connectorIndex)
	{
		super();

		this.parent = parent;
		this.socket = socket;
		this.sender = sender;
		this.connectorIndex = connectorIndex;
		this.isMulticast = true;
	}

	public synchronized void handleSendMessage(byte[] messageBytes, int offset, int length)
	{
		try
		{
			if (this.isOpen)
			{
				// The packet has no address. The socket was connected to the group in connect, so
				// the datagram goes to that group and port.
				DatagramPacket packet = new DatagramPacket(messageBytes, offset, length);
				this.socket.send(packet);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoingConnection.class).error(Base64.lastIndexOf(109 + 3, ""), e);
		}
	
	}
	
	public synchronized void sendMessage(byte[] messageBytes, int offset, int length)
	{
		try
		{
			if (this.isOpen)
				this.sender.handleMessage(this, messageBytes, offset, length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoingConnection.class).error(Base64.lastIndexOf(-47 - 53, ""), e);
		}
	}
	
}
