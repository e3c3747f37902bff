/*
 * Builds authentication handlers by looking up a method name in a virtual host's authentication
 * list, loading the named class by reflection and creating it with its no-argument constructor.
 * The public methods then initialise the handler for either the virtual host or an application
 * instance, passing the matching list entry. Each lookup or creation failure is logged and yields
 * null.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

/**
 * Creates the authentication handler of a named method of the virtual host's authentication list.
 */
public class AuthenticationFactory
{
	private static IAuthenticate newInstance(IVHost vhost, String method)
	{
		if (vhost == null || method == null)
			return null;
		AuthenticationList authList = vhost.getAuthenticationList();
		AuthenticationItem item = authList == null ? null : authList.get(method);
		if (item == null)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn("Authentication method not found: " + method);
			return null;
		}
		try
		{
			// Surrounding whitespace in the class name is ignored.
			return (IAuthenticate)Class.forName(item.getClassName().trim()).newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error("Authentication class could not be created: " + item.getClassName(), e);
		}
		return null;
	}

	public static IAuthenticate createInstance(IVHost vhost, String method)
	{
		IAuthenticate authenticate = newInstance(vhost, method);
		if (authenticate != null)
			authenticate.init(vhost, vhost.getAuthenticationList().get(method));
		return authenticate;
	}

	public static IAuthenticate createInstance(IApplicationInstance appInstance, String method)
	{
		// A null application instance gives null before any lookup.
		if (appInstance == null)
			return null;
		IVHost vhost = appInstance.getVHost();
		IAuthenticate authenticate = newInstance(vhost, method);
		if (authenticate != null)
			authenticate.init(appInstance, vhost.getAuthenticationList().get(method));
		return authenticate;
	}
}
