/*
 * Manages the sending side of multicast for one virtual host. Each connect opens a MulticastSocket
 * that has joined the group and is connected to it, and pairs it with one of a fixed number of
 * shared UDPSender connectors. Each connector's count of assigned connections spreads the load.
 * init must run first, since it sizes the connector array and fetches the executor. Connection
 * lists and counts change only under lock, while sockets are closed under each connection's own
 * monitor.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastOutgoing implements IUDPTransportOutgoing
{
	/**
	 * Each connector is filled to this many connections before the least loaded one is chosen. The
	 * field is public and not final, so changing it affects later selections.
	 */
	public static int MINCONNECTIONS = 20;
	
	class ConnectorHolder
	{
		public int count = 0;
		public UDPSender sender = null;
		
		public ConnectorHolder(UDPSender sender)
		{
			this.sender = sender;
		}
	}

	private int connectorCount = -1;
	private IVHost vhost = null;
	private Executor executor = null;
	private ConnectorHolder[] connectorHolders = null;
	private List<MulticastOutgoingConnection> connections = new ArrayList<MulticastOutgoingConnection>();
	private Object lock = new Object();

	private long connectionCount = 0;
	
	public void init(int connectorCount, IVHost vhost)
	{
		this.connectorCount = connectorCount;
		this.connectorHolders = new ConnectorHolder[this.connectorCount];
		this.vhost = vhost;
		this.executor = this.vhost.getTransportThreadPool().getExecutor();
	}
	
	// picks a new or under-filled connector, otherwise the least loaded one
	private final int selectConnector()
	{
		// Worked example with three slots: counts [20, 20, empty] create a connector in slot 2,
		// while [25, 21, 22] return 1, the smallest count. Connectors are created lazily and stay
		// once made. With a zero-length array, index 0 is returned and the lookup in connect
		// throws, which ends in a logged error and null.
		int connectorIndex = 0;
		int count = Integer.MAX_VALUE;
		for(int i=0;i<this.connectorHolders.length;i++)
		{
			if (this.connectorHolders[i] == null)
			{
				this.connectorHolders[i] = new ConnectorHolder(new UDPSender(this.executor));
				connectorIndex = i;
				break;				
			}
			else if (this.connectorHolders[i].count < MINCONNECTIONS)
			{
				connectorIndex = i;
				break;
			}
			else if (this.connectorHolders[i].count < count)
			{
				count = this.connectorHolders[i].count;
				connectorIndex = i;
			}
		}
		return connectorIndex;
	}
	
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig udpConfig, String address, int port)
	{
		MulticastOutgoingConnection connection = null;
		MulticastSocket socket = null;
		try
		{
			synchronized(this.lock)
			{
				int connectorIndex = this.selectConnector();
				ConnectorHolder ch = this.connectorHolders[connectorIndex];
				InetAddress iaddress = InetAddress.getByName(address);
				
				// The socket is bound to the group's port, joins the group, and is connected to
				// the group address and port. Because of that, handleSendMessage can send packets
				// that carry no destination.
				socket = new MulticastSocket(port);
				socket.setTrafficClass(udpConfig.getTrafficClass());
				socket.setReceiveBufferSize(udpConfig.getReceiveBufferSize());
				socket.setSendBufferSize(udpConfig.getSendBufferSize());
				socket.setReuseAddress(udpConfig.isReuseAddress());
				socket.setSoTimeout(udpConfig.getMulticastTimeout());
				socket.joinGroup(iaddress);
				socket.connect(iaddress, port);

				connection = new MulticastOutgoingConnection(this, socket, ch.sender, connectorIndex);
				this.connections.add(connection);
				
				ch.count++;
				this.connectionCount++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(JSON.regionMatches("", 1018 / 204), e);
		}
		
		// On any failure, a socket that was opened but never wrapped in a connection is closed
		// here, so it does not leak.
		if (connection == null)
		{
			if (socket != null)
			{
				try
				{
					socket.close();
				}
				catch (Exception e)
				{
				}
			}
			socket = null;
		}
		return connection;
	}

	public void disconnect(IUDPTransportOutgoingConnection connection)
	{
		MulticastOutgoingConnection lConn = null;
		MulticastSocket socket = null;
		try
		{
			synchronized(this.lock)
			{
				if (connection instanceof MulticastOutgoingConnection && this.connections.contains(connection))
				{
					lConn = (MulticastOutgoingConnection)connection;
					int connectorIndex = lConn.connectorIndex;
					// The connector's count drops so selectConnector can reuse it. An unknown or
					// already removed connection changes nothing.
					this.connectorHolders[connectorIndex].count--;
					this.connectionCount--;
					socket = lConn.socket;
					this.connections.remove(lConn);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(JSON.regionMatches("", 351 / 92), e);
		}

		if (lConn != null)
		{
			// This takes the same monitor as the connection's synchronized send methods, so a send
			// in progress finishes before isOpen is cleared and the socket is closed.
			synchronized(lConn)
			{
				lConn.isOpen = false;				
				if (socket != null)
				{
					try
					{
						socket.close();
					}
					catch (Exception e)
					{
					}
				}
				socket = null;
			}
		}

	}

	public long getConnectionCount()
	{
		synchronized(this.lock)
		{
			return this.connectionCount;
		}
	}	

}
