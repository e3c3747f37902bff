/*
 * Binds multicast RTP endpoints through the virtual host's UDP transport manager and records each
 * binding under its local address so it can be released later. For CONTENTTYPE_INCOMING, bind uses
 * the multicast listener. For any other content type it connects a multicast sender, wraps it in
 * an OutgoingSession and announces that session to the message handler. The bindings map is
 * guarded by lock, while the transport manager calls in bind and unbind run outside it. unbind and
 * unbindAll first remove the entries, then release the listeners or senders and report the closed
 * session.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.IUDPTransportIncomingConnection;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Multicast RTP/RTCP transport using the multicast listeners and senders of the UDP transport manager
 */
public class RTPMulticastTransport extends UDPTransportBase implements IUDPTransport
{
	class OutgoingSession implements IUDPTransportSession
	{
		IUDPTransportOutgoingConnection connection = null;

		OutgoingSession(IUDPTransportOutgoingConnection connection)
		{
			this.connection = connection;
		}

		/**
		 * The address argument is not used: each write goes to the destination the connection was
		 * opened to in bind.
		 */
		public void write(byte[] data, int offset, int length, SocketAddress address)
		{
			connection.sendMessage(data, offset, length);
		}

		/**
		 * Nothing to release here; unbind disconnects the sender and reports the session as
		 * closed.
		 */
		public void close()
		{
		}
	}

	class Binding
	{
		IUDPTransportIncomingConnection incoming = null;
		IUDPTransportOutgoingConnection outgoing = null;
		IUDPMessageHandler messageHandler = null;
		OutgoingSession session = null;
	}

	private Map<String, Binding> bindings = new HashMap<String, Binding>();
	private Object lock = new Object();

	public RTPMulticastTransport()
	{
		super();
	}

	/**
	 * Returns the local socket address, which is also the key for unbind, or null if opening the
	 * listener or sender throws. When no transport manager is reachable, the address is returned
	 * but nothing is bound or recorded.
	 */
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String address, int port, String outAddress, int outPort, int contentType)
	{
		InetSocketAddress socketAddress = (address == null) ? new InetSocketAddress(port) : new InetSocketAddress(address, port);
		UDPTransportManager transportManager = getUDPTransportManager();
		if (transportManager == null)
			return socketAddress;

		Binding binding = new Binding();
		binding.messageHandler = messageHandler;
		try
		{
			if (contentType == CONTENTTYPE_INCOMING)
				binding.incoming = transportManager.getMulticastIncoming().bind(config, messageHandler, address, port);
			else
			{
				// Outgoing falls back to the bind address and port: e.g. outAddress null and
				// outPort 0 with port 5004 sends to address:5004.
				String destAddress = (outAddress == null) ? address : outAddress;
				int destPort = (outPort > 0) ? outPort : port;
				binding.outgoing = transportManager.getMulticastOutgoing().connect(config, destAddress, destPort);
				if (binding.outgoing != null)
				{
					binding.session = new OutgoingSession(binding.outgoing);
					if (messageHandler != null)
						messageHandler.sessionOpened(binding.session);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error("RTPMulticastTransport.bind[" + getLoggingContextStr() + "]: " + socketAddress, e);
			return null;
		}

		synchronized(lock)
		{
			// Keyed by the local address and port, not by the destination; put replaces any
			// earlier entry with the same key.
			bindings.put(NetworkUtils.socketAddressToUniqueStr(socketAddress), binding);
		}
		return socketAddress;
	}

	private void unbind(Binding binding)
	{
		if (binding == null)
			return;

		UDPTransportManager transportManager = getUDPTransportManager();
		if (transportManager == null)
			return;

		if (binding.incoming != null)
			transportManager.getMulticastIncoming().unbind(binding.incoming);
		if (binding.outgoing != null)
		{
			transportManager.getMulticastOutgoing().disconnect(binding.outgoing);
			// sessionClosed is reported only for outgoing bindings, which matches the only
			// sessionOpened call, made in bind; it follows the disconnect.
			if (binding.messageHandler != null && binding.session != null)
				binding.messageHandler.sessionClosed(binding.session);
		}
	}

	public void unbind(InetSocketAddress socketAddress)
	{
		if (socketAddress == null)
			return;

		Binding binding = null;
		synchronized(lock)
		{
			binding = bindings.remove(NetworkUtils.socketAddressToUniqueStr(socketAddress));
		}
		unbind(binding);
	}

	public void unbindAll()
	{
		List<Binding> all = null;
		synchronized(lock)
		{
			// Snapshot and clear under the lock, then release each binding outside it so the
			// transport manager calls do not hold the lock.
			all = new ArrayList<Binding>(bindings.values());
			bindings.clear();
		}
		for (Binding binding : all)
			unbind(binding);
	}
}
