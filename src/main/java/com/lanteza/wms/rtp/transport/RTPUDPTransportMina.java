/*
 * Binds unicast RTP endpoints as MINA datagram acceptor bindings, with one RTPUDPHandler per local
 * address. One acceptor is created lazily and shared by all bindings, and it runs on the virtual
 * host's transport executor when one exists. For outgoing content, bind also opens a session from
 * the bound socket to the destination. Unbinding goes through the same acceptor, and its failures
 * are logged rather than thrown.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

/**
 * Unicast RTP/RTCP transport on MINA datagram sockets
 */
public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport
{
	private DatagramAcceptor acceptor = null;
	private Object lock = new Object();

	public RTPUDPTransportMina()
	{
		super();
	}

	/**
	 * Creating the acceptor under lock ensures concurrent callers get one acceptor. Without an
	 * executor, the acceptor's default constructor is used.
	 */
	public IoAcceptor getAcceptor()
	{
		synchronized(lock)
		{
			if (acceptor == null)
			{
				Executor executor = getExecutor();
				acceptor = (executor == null) ? new DatagramAcceptor() : new DatagramAcceptor(executor);
			}
			return acceptor;
		}
	}

	/**
	 * Returns the local address, which is also the key for unbind, or null if binding or opening
	 * the outgoing session throws. Unlike the multicast transport, no session is opened unless
	 * both outAddress and a positive outPort are given.
	 */
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String address, int port, String outAddress, int outPort, int contentType)
	{
		InetSocketAddress localAddress = (address == null) ? new InetSocketAddress(port) : new InetSocketAddress(address, port);
		try
		{
			IoAcceptor acceptor = getAcceptor();

			// Each bind gets a fresh acceptor config, so each binding carries its own socket
			// settings from config.
			DatagramAcceptorConfig acceptorConfig = new DatagramAcceptorConfig();
			IoSessionConfig sessionConfig = acceptorConfig.getSessionConfig();
			if (config != null && sessionConfig instanceof DatagramSessionConfig)
				config.configureSessionConfig((DatagramSessionConfig)sessionConfig);

			// The handler gets the local address and this transport; its session wrappers use this
			// transport's acceptor to reach other destinations.
			acceptor.bind(localAddress, new RTPUDPHandler(messageHandler, localAddress, this), acceptorConfig);

			// outgoing: open the session to the destination right away
			if (contentType != CONTENTTYPE_INCOMING && outAddress != null && outPort > 0)
				acceptor.newSession(new InetSocketAddress(outAddress, outPort), localAddress);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error("RTPUDPTransportMina.bind[" + getLoggingContextStr() + "]: " + localAddress, e);
			return null;
		}
		return localAddress;
	}

	public void unbind(InetSocketAddress socketAddress)
	{
		if (socketAddress == null)
			return;

		try
		{
			getAcceptor().unbind(socketAddress);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error("RTPUDPTransportMina.unbind[" + getLoggingContextStr() + "]: " + socketAddress, e);
		}
	}

	public void unbindAll()
	{
		try
		{
			getAcceptor().unbindAll();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error("RTPUDPTransportMina.unbindAll[" + getLoggingContextStr() + "]", e);
		}
	}
}
