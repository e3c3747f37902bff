/*
 * Callbacks for a counted connection being accepted, rejected or disconnected; each gets the
 * counter, the connection's holder, a session date and a client id.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface IConnectionNotify
{
	public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date sessionDate, long clientId);
	/**
	 * Only rejection also receives the limit that applied.
	 */
	public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int limit, Date sessionDate, long clientId);
	public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean isRejected, Date sessionDate, long clientId);
}
