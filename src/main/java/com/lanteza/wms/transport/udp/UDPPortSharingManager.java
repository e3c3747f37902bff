/*
 * Lets several UDP transports share one bound local address. The first bind for an address creates
 * and binds a MINA datagram acceptor, and later binds only add a handler. Each session event and
 * message on the port goes to every registered handler in registration order. Unbind drops a
 * transport's handlers and unbinds the acceptor when none are left. The map of ports and every
 * handler list are guarded by the manager's single lock.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.Server;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

/**
 * Lets several UDP transports share one bound local port: the socket is bound once and every
 * message is handed to all handlers registered on the port
 */
public class UDPPortSharingManager
{
	/**
	 * Pairs a transport with its handler; unbind removes handlers by the identity of their
	 * transport.
	 */
	class SharedHandler
	{
		UDPTransportShared transport = null;
		IUDPMessageHandler messageHandler = null;

		SharedHandler(UDPTransportShared transport, IUDPMessageHandler messageHandler)
		{
			this.transport = transport;
			this.messageHandler = messageHandler;
		}
	}

	class SharedPort extends IoHandlerAdapter
	{
		InetSocketAddress address = null;
		DatagramAcceptor acceptor = null;
		List<SharedHandler> handlers = new ArrayList<SharedHandler>();

		/**
		 * Copied under the manager's lock so callbacks run without it and concurrent bind or
		 * unbind cannot disturb the iteration.
		 */
		List<SharedHandler> getHandlers()
		{
			synchronized(lock)
			{
				return new ArrayList<SharedHandler>(handlers);
			}
		}

		private IUDPTransportSession getSession(IoSession session)
		{
			// Wraps the MINA session once and stores the wrapper on it, so all handlers and later
			// events see the same transport session.
			IUDPTransportSession transportSession = (IUDPTransportSession)session.getAttribute(SESSION_ATTR);
			if (transportSession == null)
			{
				transportSession = new RTPUDPTransportMinaSession(session, acceptor);
				session.setAttribute(SESSION_ATTR, transportSession);
			}
			return transportSession;
		}

		@Override
		public void sessionOpened(IoSession session)
		{
			IUDPTransportSession transportSession = getSession(session);
			for (SharedHandler handler : getHandlers())
				handler.messageHandler.sessionOpened(transportSession);
		}

		@Override
		public void sessionClosed(IoSession session)
		{
			IUDPTransportSession transportSession = getSession(session);
			for (SharedHandler handler : getHandlers())
				handler.messageHandler.sessionClosed(transportSession);
		}

		@Override
		public void messageReceived(IoSession session, Object message)
		{
			// Each handler gets the remote address and the raw message; the MINA session itself is
			// not passed on.
			for (SharedHandler handler : getHandlers())
				handler.messageHandler.handleMessage(session.getRemoteAddress(), message);
		}

		@Override
		public void exceptionCaught(IoSession session, Throwable cause)
		{
		}
	}

	public static final String SESSION_ATTR = "UDPPortSharingManagerSession";

	private Map<String, SharedPort> sharedPorts = new HashMap<String, SharedPort>();
	private Object lock = new Object();

	public UDPPortSharingManager()
	{
	}

	private UDPPortManager getPortManager()
	{
		Server server = Server.getInstance();
		// Null when no server instance exists, which makes getTransport return null and
		// isPortAutoAssigned return false.
		return (server == null) ? null : server.getUDPPortManager();
	}

	/**
	 * Returns a shared transport when datagram port sharing is on, otherwise null
	 */
	public IUDPTransport getTransport(boolean multicast)
	{
		UDPPortManager portManager = getPortManager();
		if (portManager == null || !portManager.isDatagramPortSharing())
			return null;

		// Each call makes a new shared transport tied to this manager.
		UDPTransportShared transport = new UDPTransportShared();
		transport.init(this, multicast);
		return transport;
	}

	public boolean isPortAutoAssigned(int port)
	{
		UDPPortManager portManager = getPortManager();
		// True when the port's pair is held in the port manager.
		return (portManager != null) && portManager.isPortAcquired(port);
	}

	public void bind(UDPTransportShared transport, InetSocketAddress address, IUDPMessageHandler messageHandler, Executor executor, RTPUDPDatagramConfig config)
	{
		String key = NetworkUtils.socketAddressToUniqueStr(address);
		synchronized(lock)
		{
			SharedPort sharedPort = sharedPorts.get(key);
			if (sharedPort == null)
			{
				sharedPort = new SharedPort();
				sharedPort.address = address;
				// The executor and config are applied only when the address is first bound; later
				// binds to the same address reuse the existing acceptor and ignore them.
				sharedPort.acceptor = (executor == null) ? new DatagramAcceptor() : new DatagramAcceptor(executor);

				DatagramAcceptorConfig acceptorConfig = new DatagramAcceptorConfig();
				IoSessionConfig sessionConfig = acceptorConfig.getSessionConfig();
				if (config != null && sessionConfig instanceof DatagramSessionConfig)
					config.configureSessionConfig((DatagramSessionConfig)sessionConfig);

				try
				{
					sharedPort.acceptor.bind(address, sharedPort, acceptorConfig);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error("UDPPortSharingManager.bind: " + address, e);
					// If the bind fails, nothing is registered for the address and the handler is
					// not added; the caller is not told.
					return;
				}
				sharedPorts.put(key, sharedPort);
			}
			// A transport bound twice gets two entries; unbind removes both.
			sharedPort.handlers.add(new SharedHandler(transport, messageHandler));
		}
	}

	public void unbind(UDPTransportShared transport, InetSocketAddress address)
	{
		String key = NetworkUtils.socketAddressToUniqueStr(address);
		SharedPort unbindPort = null;
		synchronized(lock)
		{
			SharedPort sharedPort = sharedPorts.get(key);
			if (sharedPort == null)
				return;

			// Walks backwards so that removing an entry does not skip the next one.
			for (int i = sharedPort.handlers.size() - 1; i >= 0; i--)
			{
				if (sharedPort.handlers.get(i).transport == transport)
					sharedPort.handlers.remove(i);
			}

			if (sharedPort.handlers.isEmpty())
			{
				sharedPorts.remove(key);
				unbindPort = sharedPort;
			}
		}

		// The acceptor is unbound outside the lock, after the address has left the map, so a new
		// bind for it starts a fresh acceptor.
		if (unbindPort != null)
		{
			try
			{
				unbindPort.acceptor.unbind(unbindPort.address);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error("UDPPortSharingManager.unbind: " + address, e);
			}
		}
	}
}
