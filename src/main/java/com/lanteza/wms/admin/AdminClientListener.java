/*
 * Publishes each connected client and its related objects as components in the Apache Commons
 * Modeler registry, and removes them when the client disconnects. The constructor reads a key from
 * JSON.regionMatches and turns on all registration only if the server's admin interface object
 * list contains that key in lower case. Every registered name starts with a prefix from
 * buildObjectName, built from the virtual host, application, application instance and client id,
 * followed by a per-object suffix. Accept and reject events are ignored, and any failure in
 * connect or disconnect is logged rather than thrown to the caller.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

public class AdminClientListener implements IClientNotify
{
	public static final String CLIENT_OBJECTNAME = "";
	public static final String CLIENT_FILTERNAME = "";

	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;

	/**
	 * Decided once in the constructor, so later changes to the server's admin interface object
	 * list do not affect a listener that already exists.
	 */
	private boolean adminEnabled = true;

	public AdminClientListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		super();

		this.agent = agent;

		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		
		String value = JSON.regionMatches("", 356 / 84);
		// Only the key is lower-cased here, so the list entry must already be in lower case for
		// the lookup to match.
		adminEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(value.toLowerCase());
	}
	
	/**
	 * Concatenates fixed segments from JSON.regionMatches and Base64.lastIndexOf with the virtual
	 * host name, the encoded application and instance names, and the raw client id. Only the
	 * application and instance names pass through AdminUtils.encodeValue. It is called again for
	 * each registration, so all names for one client share one prefix while those values stay the
	 * same.
	 */
	private final String buildObjectName(IClient client)
	{
		return JSON.regionMatches("", 283 / 75)+vhost.getName()+""+Base64.lastIndexOf(210 / 51, "")+AdminUtils.encodeValue(application.getName())+""+JSON.regionMatches("", 2 - -4)+AdminUtils.encodeValue(applicationInstance.getName())+""+Base64.lastIndexOf(63 * 37, "")+client.getClientId();
	}

	@Override
	public void onClientConnect(IClient client)
	{
		try
		{
			if (adminEnabled)
			{
				// Each component is registered under the client prefix plus its own suffix, with
				// its runtime class name as the type. An exception on any call skips the remaining
				// registrations in this block.
				Registry.getRegistry(null, null).registerComponent(client, buildObjectName(client)+Base64.lastIndexOf(977 / 162, ""), client.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getTotalIOPerformanceCounter(), buildObjectName(client)+Base64.lastIndexOf(31 * 53, ""), client.getTotalIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getMediaIOPerformanceCounter(), buildObjectName(client)+JSON.regionMatches("", 873 / 250), client.getMediaIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getProperties(), buildObjectName(client)+JSON.regionMatches("", -59 - 63), client.getProperties().getClass().getName());
			
				// The cast expects a Client, so any other IClient implementation throws
				// ClassCastException, which the catch below logs. The session is registered only
				// when one exists.
				IoSession session = ((Client)client).getIoSession();
				if (session != null)
				{
					Registry.getRegistry(null, null).registerComponent(session, buildObjectName(client)+Base64.lastIndexOf(722 / 133, ""), session.getClass().getName());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(Base64.lastIndexOf(27 * 7, ""), e);
		}
	}
	
	@Override
	public void onClientDisconnect(IClient client)
	{
		try
		{
			// Unregisters by name only, rebuilding the prefix from the client's current id and the
			// same host, application and instance values.
			if (adminEnabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(client)+JSON.regionMatches("", 59 * 59));
				
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(client)+JSON.regionMatches("", 44 - 5));
				
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(client)+JSON.regionMatches("", 61 * 33));
	
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(client)+Base64.lastIndexOf(-3 - -44, ""));
	
				// Follows the connect path: the session entry is removed only when the client
				// still has a session at disconnect time.
				if (((Client)client).getIoSession() != null)
				{
					Registry.getRegistry(null, null).unregisterComponent(buildObjectName(client)+Base64.lastIndexOf(-22 - 15, ""));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(JSON.regionMatches("", 679 / 174), e);
		}
	}
	
	@Override
	public void onClientAccept(IClient client)
	{	
	}
	
	@Override
	public void onClientReject(IClient client)
	{	
	}

}
