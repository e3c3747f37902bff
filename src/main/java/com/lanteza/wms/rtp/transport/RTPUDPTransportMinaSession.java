package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoSession;

/**
 * UDP transport session on top of a MINA datagram session
 */
public class RTPUDPTransportMinaSession implements IUDPTransportSession
{
	public IoSession session = null;
	private IoAcceptor acceptor = null;

	public RTPUDPTransportMinaSession(IoSession session)
	{
		this.session = session;
	}

	public RTPUDPTransportMinaSession(IoSession session, IoAcceptor acceptor)
	{
		this.session = session;
		this.acceptor = acceptor;
	}

	public IoSession getSession()
	{
		return session;
	}

	/**
	 * Sends nothing when there is no session, or when the chosen session is not connected. A null
	 * address always uses the wrapped session.
	 */
	public void write(byte[] data, int offset, int length, SocketAddress address)
	{
		if (session == null)
			return;

		IoSession writeSession = session;
		// a MINA datagram session is bound to one remote address: other destinations get their own session on the same local socket
		if (address != null && acceptor != null && !address.equals(session.getRemoteAddress()))
			writeSession = acceptor.newSession(address, session.getLocalAddress());

		if (writeSession != null && writeSession.isConnected())
			writeSession.write(ByteBuffer.wrap(data, offset, length));
	}

	public void close()
	{
		if (session != null)
			session.close();
	}
}
