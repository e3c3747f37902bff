/*
 * Opens outgoing unicast UDP connections through a fixed-size pool of MINA datagram connectors,
 * and tracks how many live connections each connector carries. init sizes the pool and takes the
 * executor from the virtual host's transport thread pool, so it must run before connect. connect
 * picks a connector, connects it to the target address and registers the new connection.
 * disconnect reverses that bookkeeping and closes the session. The connection list, the
 * per-connector counts and the total count are shared state guarded by one lock object.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastOutgoing implements IUDPTransportOutgoing
{
	/**
	 * Number of connections a connector takes before selection moves on to the next slot; it is
	 * public and not final, so changing it at runtime changes how new connections are spread.
	 */
	public static int MINCONNECTIONS = 20;
	
	/**
	 * Pairs a lazily created connector with the number of registered connections using it; connect
	 * increments count and disconnect decrements it, both under the shared lock.
	 */
	class ConnectorHolder
	{
		public DatagramConnector connector = null;
		public int count = 0;
		
		public ConnectorHolder(DatagramConnector connector)
		{
			this.connector = connector;
		}
	}

	private IVHost vhost = null;
	private int connectorCount = -1;
	/**
	 * One slot per connector, sized by init; a slot stays null until selectConnectorIndex first
	 * needs it.
	 */
	private ConnectorHolder[] connectorHolders = null;
	private List<UnicastOutgoingConnection> connections = new ArrayList<UnicastOutgoingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long connectionCount = 0;

	public void init(int connectorCount,IVHost vhost)
	{
		this.connectorCount = connectorCount;
		connectorHolders = new ConnectorHolder[connectorCount];
		this.vhost = vhost;
		executor = this.vhost.getTransportThreadPool().getExecutor();
	}
	
	// Picks the first unused or under-filled connector, otherwise the least loaded one
	private final int selectConnectorIndex()
	{
		// Scans the slots in order and stops at the first empty slot, creating its connector, or
		// at the first slot under MINCONNECTIONS. Otherwise it keeps the lowest count, and ties go
		// to the earlier index. With MINCONNECTIONS 20 and counts [25, 22, empty], index 2 gets a
		// new connector; with [25, 22], index 1 is chosen. It mutates the slots, so callers hold
		// lock.
		int minIndex = 0;
		int minValue = Integer.MAX_VALUE;
		for(int i=0;i<connectorHolders.length;i++)
		{
			if (connectorHolders[i] == null)
			{
				connectorHolders[i] = new ConnectorHolder(new DatagramConnector(executor));
				minIndex = i;
				break;
			}
			else if (connectorHolders[i].count < MINCONNECTIONS)
			{
				minIndex = i;
				break;
			}
			else if (connectorHolders[i].count < minValue)
			{
				minValue = connectorHolders[i].count;
				minIndex = i;
			}
		}
		return minIndex;
	}
	
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String host, int port)
	{
		UnicastOutgoingConnection handler = null;
		
		try
		{
			synchronized(lock)
			{
				// With no slots, or before init, this lookup throws; the catch below logs it and
				// connect returns null, as it does for any failure.
				int connectorIndex = selectConnectorIndex();
				ConnectorHolder connectorHolder = connectorHolders[connectorIndex];
				
				InetSocketAddress address = null;

				// A null host gives the wildcard address with only the port.
				if (host == null)
					address = new InetSocketAddress(port);
				else
					address = new InetSocketAddress(host, port);
				
				DatagramConnectorConfig cfg = new DatagramConnectorConfig();
				// The MANUAL thread model adds no executor of its own, so the ExecutorFilter added
				// next runs session events on the vhost transport executor.
				cfg.setThreadModel(ThreadModel.MANUAL);
				cfg.getFilterChain().addLast(JSON.regionMatches("", 63 + 42), new ExecutorFilter(new ExecutorExecutor(executor)));
				cfg.setSessionRecycler(new ExpiringSessionRecycler(0));
		        IoSessionConfig sessionConfig = cfg.getSessionConfig();
		        // Datagram socket options come from config only when one is given and the session
		        // config is the datagram kind; otherwise the defaults apply.
		        if (config != null && sessionConfig instanceof DatagramSessionConfig )
		        	config.configureSessionConfig((DatagramSessionConfig) sessionConfig);
				RTPUDPHandler handlerAdapter = new RTPUDPHandler(null, address, null);
				// The connect is asynchronous; the connection keeps the future and takes the
				// session from it on each send.
				ConnectFuture connectFuture = connectorHolder.connector.connect(address, handlerAdapter, cfg);
				handler = new UnicastOutgoingConnection(this, connectorHolder.connector, connectorIndex, handlerAdapter, connectFuture);
				connections.add(handler);
				// Counts change only after connect returned without throwing, so a failed attempt
				// leaves the bookkeeping untouched.
				connectorHolder.count++;
				connectionCount++;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.lastIndexOf(56 - 47, ""), e);
		}

		return handler;
	}

	public void disconnect(IUDPTransportOutgoingConnection connection)
	{
		IoSession session = null;
		UnicastOutgoingConnection handler = null;
		try
		{
			synchronized(lock)
			{
				// Only connections still registered here are handled; a foreign object or a second
				// disconnect of the same connection does nothing.
				if (connection instanceof UnicastOutgoingConnection)
				{					
					if (connections.contains(connection))
					{
						handler = (UnicastOutgoingConnection)connection;
						int connectorIndex = handler.connectorIndex;
						connectorHolders[connectorIndex].count--;
						connectionCount--;
						// The session can be null if the connect has not completed; then only
						// isOpen is cleared.
						session = handler.connectFuture.getSession();
						connections.remove(handler);
					}
				}
			}
			
			if (handler != null)
			{
				// Closing happens outside the shared lock but under the connection's own monitor,
				// which sendMessage also holds. An in-flight send therefore finishes first, and
				// later sends see isOpen false.
				synchronized(handler)
				{
					handler.isOpen = false;
					if (session != null)
						session.close();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.lastIndexOf(49 - 52, ""), e);
		}
	}

	public long getConnectionCount()
	{
		long c = 0;
		// Read under the lock because reads of a long field are not guaranteed to be atomic across
		// threads.
		synchronized(lock)
		{
			c = connectionCount;
		}
		
		return c;
	}
}
