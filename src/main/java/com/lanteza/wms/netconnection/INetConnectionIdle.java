/*
 * Hooks receiving the connection and its MINA IoSession on idle, session open and session close.
 */
package com.lanteza.wms.netconnection;

import org.apache.mina.common.IoSession;

public interface INetConnectionIdle
{
	public void onIdle(INetConnection conn, IoSession ioSession);
	public void onSessionOpened(INetConnection conn, IoSession ioSession);
	public void onSessionClosed(INetConnection conn, IoSession ioSession);
}
