/*
 * Connects the MINA session events of one outgoing connection to its INetConnection. Creating a
 * session tags it with an RtmpSessionInfo and, for a concrete NetConnection, registers the session
 * with it; closing the session unregisters it. Opening, each idle tick and each received
 * RtmpRequestMessage run NetConnectionAdapter.service while holding the connection's monitor, then
 * write every buffer the response collected. Idle-handler callbacks exist only when the connection
 * is a NetConnection.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.ServerHandler;

import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

/**
 * MINA handler of an outgoing RTMP connection: passes traffic to NetConnectionAdapter and writes what it answers.
 */
public class NetConnectionSessionHandler extends IoHandlerAdapter
{
	/**
	 * Idle period in seconds for BOTH_IDLE, so with no traffic in either direction sessionIdle
	 * fires about once a second and keeps servicing the connection.
	 */
	public static final int IDLE_TIME_SECONDS = 1;

	private INetConnection netConnection = null;

	public NetConnectionSessionHandler(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	public INetConnection getNetConnection()
	{
		return netConnection;
	}

	@Override
	public void sessionCreated(IoSession session)
	{
		// The session info is attached at creation, before sessionOpened runs the first service
		// pass.
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(netConnection.isSSL(), null);
		sessionInfo.setProtocol(1);
		sessionInfo.setOpen(true);
		session.setAttribute(ServerHandler.WMSSESSIONINFO, sessionInfo);
		// Only a concrete NetConnection learns its session; other INetConnection implementations
		// get no session reference and no idle callbacks.
		if (netConnection instanceof NetConnection)
			((NetConnection)netConnection).setSession(session);
	}

	@Override
	public void sessionOpened(IoSession session)
	{
		session.setIdleTime(IdleStatus.BOTH_IDLE, IDLE_TIME_SECONDS);
		INetConnectionIdle idleHandler = getIdleHandler();
		if (idleHandler != null)
			idleHandler.onSessionOpened(netConnection, session);
		// A newly constructed request drives the first service pass as soon as the session is
		// open.
		service(session, new RtmpRequestMessage());
	}

	@Override
	public void sessionClosed(IoSession session)
	{
		INetConnectionIdle idleHandler = getIdleHandler();
		if (idleHandler != null)
			idleHandler.onSessionClosed(netConnection, session);
		// The idle handler is told of the close before the connection drops its session reference.
		if (netConnection instanceof NetConnection)
			((NetConnection)netConnection).setSession(null);
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
	{
		INetConnectionIdle idleHandler = getIdleHandler();
		if (idleHandler != null)
			idleHandler.onIdle(netConnection, session);
		// Servicing on idle gives the adapter a pass even when nothing arrives.
		service(session, new RtmpRequestMessage());
	}

	@Override
	public void messageReceived(IoSession session, Object message)
	{
		// Only RtmpRequestMessage objects are handled; any other decoded object is dropped.
		if (message instanceof RtmpRequestMessage)
			service(session, (RtmpRequestMessage)message);
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// Any exception is logged at debug level with the connection id, and the session is
		// closed.
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug("NetConnection " + netConnection.getNetConnectionId() + ": " + cause.toString());
		session.close();
	}

	private INetConnectionIdle getIdleHandler()
	{
		if (netConnection instanceof NetConnection)
			return ((NetConnection)netConnection).getIdleHandler();
		return null;
	}

	private void service(IoSession session, RtmpRequestMessage request)
	{
		RtmpResponseMessage response = new RtmpResponseMessage(null);
		// The adapter runs under the connection's monitor so this I/O thread never overlaps with
		// other code locking the same connection; writing happens after the lock is released.
		synchronized(netConnection)
		{
			NetConnectionAdapter.service(netConnection, request, response);
		}
		// Every buffer the adapter queued is written in list order; a null body list writes
		// nothing.
		List<ByteBuffer> bodyList = response.getBodyList();
		if (bodyList != null)
		{
			for(ByteBuffer buffer : bodyList)
				session.write(buffer);
		}
		response.clearBody();
	}
}
