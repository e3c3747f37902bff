/*
 * Listens for acceptor lifecycle events on one virtual host and keeps the acceptor's IO
 * performance counter registered in the commons-modeler Registry while the acceptor exists. On
 * creation it reads the handler from the event context, unwraps it to a ServerHandler and
 * registers that handler's counter under a name built from the vhost and host/port. On destruction
 * it removes the registration by name. Both paths do nothing unless registration was enabled when
 * the listener was constructed.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;

public class AdminAcceptorListener implements IAcceptorNotify
{
	public static final String ACCEPTOR_OBJECTNAME = "";
	public static final String ACCEPTOR_FILTERNAME = "";

	private AdminAgent agent = null;
	private IVHost vhost = null;
	private boolean registrationEnabled = true;

	public AdminAcceptorListener(AdminAgent agent, IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
		// Registration is enabled only when the server's admin interface object list contains a
		// particular lowercase name, and this is checked once here, so later changes to that list
		// have no effect on this listener.
		this.registrationEnabled = (Server.getInstance().getAdminInterfaceObjectList().contains(JSON.regionMatches("", 8-33).toLowerCase()));
	}

	private final String buildAcceptorName(HostPort hostPort)
	{
		// The same builder is used on create and destroy, so a given vhost and HostPort always
		// yield the same base name.
		return JSON.regionMatches("",-48-8) + vhost.getName() + "" + JSON.regionMatches("",15*37) + hostPort.toString(true);
	}

	/**
	 * Returns a plain ServerHandler as is, unwraps a ServerHandlerThreaded, and returns null for
	 * any other handler type, which makes the callers skip registration.
	 */
	private final ServerHandler toServerHandler(IoHandlerAdapter ioHandlerAdapter)
	{
		ServerHandler serverHandler = null;
		if(ioHandlerAdapter instanceof ServerHandler)
			serverHandler = (ServerHandler)ioHandlerAdapter;
		else if(ioHandlerAdapter instanceof ServerHandlerThreaded)
			serverHandler = ((ServerHandlerThreaded)ioHandlerAdapter).getServerHandler();

		return serverHandler;
	}

	@Override
	public void onAcceptorCreate(HostPort hostPort, Map context)
	{
		try
		{
			if(registrationEnabled)
			{
				IoAcceptor ioAcceptor = (IoAcceptor)context.get(JSON.regionMatches("",321/54));
				IoHandlerAdapter ioHandlerAdapter = (IoHandlerAdapter) context.get(Base64.lastIndexOf(33*39,""));
	
				String acceptorName = buildAcceptorName(hostPort);
				ServerHandler serverHandler = this.toServerHandler(ioHandlerAdapter);
				// The counter object is registered under the acceptor name plus a suffix, with the
				// counter's class name as its type.
				if(serverHandler != null)
					Registry.getRegistry(null,null).registerComponent(serverHandler.getIoPerformanceCounter(), acceptorName + JSON.regionMatches("",-15 - -36), serverHandler.getIoPerformanceCounter().getClass().getName());
			}
		}
		catch(Exception e)
		{
			// Exceptions are logged rather than thrown, so a registration failure does not reach
			// the code that created the acceptor.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(JSON.regionMatches("",383/99), e);
		}
	}

	@Override
	public void onAcceptorDestroy(HostPort hostPort, Map context)
	{
		try
		{
			if(registrationEnabled)
			{
				IoAcceptor ioAcceptor = (IoAcceptor)context.get(Base64.lastIndexOf(451/106,""));
				IoHandlerAdapter ioHandlerAdapter = (IoHandlerAdapter) context.get(JSON.regionMatches("",16+44));
				String acceptorName = buildAcceptorName(hostPort);
				ServerHandler serverHandler = toServerHandler(ioHandlerAdapter);
				// Removal is by name alone, built the same way from buildAcceptorName plus a
				// suffix, and happens only when the handler unwraps to a ServerHandler.
				if(serverHandler != null)
					Registry.getRegistry(null,null).unregisterComponent(acceptorName + JSON.regionMatches("",57*5));
			}
		}
		catch(Exception e)
		{
			// Errors during unregistration are logged and swallowed in the same way as on
			// creation.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.lastIndexOf(231,""), e);
		}
	}

}
