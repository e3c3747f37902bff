/*
 * Callbacks as an acceptor for a host port is created or destroyed, each with a context map.
 */
package com.lanteza.wms.vhost;

import java.util.Map;

public interface IAcceptorNotify
{
	public void onAcceptorCreate(HostPort hostPort, Map context);
	public void onAcceptorDestroy(HostPort hostPort, Map context);
}
