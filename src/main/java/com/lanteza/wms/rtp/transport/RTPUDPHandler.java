/*
 * Passes MINA datagram events for one bound local address on to an IUDPMessageHandler. Open and
 * close events carry an RTPUDPTransportMinaSession that is created on first use and cached on the
 * IoSession. Received messages are passed on unwrapped, together with the sender's address.
 */
package com.lanteza.wms.rtp.transport;

import java.net.InetSocketAddress;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

/**
 * MINA handler that passes datagram session events on to an IUDPMessageHandler
 */
public class RTPUDPHandler extends IoHandlerAdapter
{
	public static final String SESSION_ATTR = "RTPUDPTransportMinaSession";

	private IUDPMessageHandler messageHandler = null;
	private InetSocketAddress address = null;
	private RTPUDPTransportMina transport = null;

	public RTPUDPHandler(IUDPMessageHandler messageHandler, InetSocketAddress address, RTPUDPTransportMina transport)
	{
		this.messageHandler = messageHandler;
		this.address = address;
		this.transport = transport;
	}

	public IUDPMessageHandler getMessageHandler()
	{
		return messageHandler;
	}

	public InetSocketAddress getAddress()
	{
		return address;
	}

	public RTPUDPTransportMina getTransport()
	{
		return transport;
	}

	/**
	 * Caching under SESSION_ATTR gives sessionOpened and sessionClosed the same wrapper object for
	 * one IoSession. The acceptor lets that wrapper open sessions to other destinations when it
	 * writes.
	 */
	private RTPUDPTransportMinaSession getTransportSession(IoSession session)
	{
		RTPUDPTransportMinaSession transportSession = (RTPUDPTransportMinaSession)session.getAttribute(SESSION_ATTR);
		if (transportSession == null)
		{
			transportSession = new RTPUDPTransportMinaSession(session, (transport == null) ? null : transport.getAcceptor());
			session.setAttribute(SESSION_ATTR, transportSession);
		}
		return transportSession;
	}

	@Override
	public void sessionOpened(IoSession session)
	{
		if (messageHandler != null)
			messageHandler.sessionOpened(getTransportSession(session));
	}

	@Override
	public void sessionClosed(IoSession session)
	{
		if (messageHandler != null)
			messageHandler.sessionClosed(getTransportSession(session));
	}

	@Override
	public void messageReceived(IoSession session, Object message)
	{
		if (messageHandler != null)
			messageHandler.handleMessage(session.getRemoteAddress(), message);
	}

	/**
	 * Idle and exception events are dropped and not passed to the message handler.
	 */
	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
	{
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
	}
}
