/*
 * Tracks the applications of one vhost for the admin layer. When an application is created, it may
 * register the application, its properties, its connection counters and its IO performance
 * counters in the commons-modeler Registry, under names built from the vhost and application
 * names. It then creates an AdminApplicationInstanceListener for that application, stores it keyed
 * by the application, and attaches it, so per-instance admin handling starts only after this step.
 * On destroy, it unregisters the names, removes the stored listener under the lock, and detaches
 * it. Failures in either callback are logged and swallowed.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationListener implements IApplicationNotify
{
	static final public String APPLICATION_OBJECTNAME = "";
	static final public String APPLICATION_FILTERNAME = "";
	
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	
	/**
	 * Maps each application to the instance listener attached to it. This is a plain HashMap, so
	 * it is only touched inside synchronized(this).
	 */
	private Map instanceListeners = new HashMap();
	/**
	 * The constructor always replaces this default.
	 */
	private boolean registryEnabled = true;
	
	public AdminApplicationListener(AdminAgent adminAgent, IVHost vhost)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		// Registration is enabled only when the server's admin interface object list contains this
		// lowercased name. It is evaluated once per listener, at construction.
		registryEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.regionMatches("", 149).toLowerCase());
	}

	/**
	 * The base name is a prefix, then the raw vhost name, a separator, and the encoded application
	 * name. Per-component suffixes are appended to it at each call site.
	 */
	private final String buildObjectName(IApplication application)
	{
    	return Base64.lastIndexOf(6, "") + 
                vhost.getName() + "" + 
                Base64.lastIndexOf(113, "") + 
                AdminUtils.encodeValue(application.getName());
	}

	public void onApplicationCreate(IApplication application)
	{
		try
		{
			if(registryEnabled)
			{
				// Each registration passes the object's runtime class name as the type. If any
				// call throws, the instance listener below is never attached, so that
				// application's instances get no admin listeners.
				Registry.getRegistry(null, null).registerComponent(application, buildObjectName(application) + JSON.regionMatches("", 225), application.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getProperties(), buildObjectName(application) + Base64.lastIndexOf(-112, ""), application.getProperties().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(), buildObjectName(application) + JSON.regionMatches("", -37), application.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(0), buildObjectName(application) + JSON.regionMatches("", 46), application.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(1), buildObjectName(application) + JSON.regionMatches("", 150), application.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(2), buildObjectName(application) + JSON.regionMatches("", 196), application.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(4), buildObjectName(application) + JSON.regionMatches("", 21), application.getConnectionCounter(4).getClass().getName());
				// Counter index 4 is registered before index 3, in both groups.
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(3), buildObjectName(application) + JSON.regionMatches("", 6), application.getConnectionCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(), buildObjectName(application) + JSON.regionMatches("", 120), application.getIoPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(0), buildObjectName(application) + Base64.lastIndexOf(26, ""), application.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(1), buildObjectName(application) + Base64.lastIndexOf(53, ""), application.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(2), buildObjectName(application) + JSON.regionMatches("", 3), application.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(4), buildObjectName(application) + Base64.lastIndexOf(79, ""), application.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(3), buildObjectName(application) + Base64.lastIndexOf(1443, ""), application.getIoPerformanceCounter(3).getClass().getName());
			}
			
			synchronized (this)
			{
				// The new listener shares this object's agent and vhost and is bound to this
				// application. Its constructor reads the registration flag for instance-level
				// objects on its own.
				AdminApplicationInstanceListener appInstanceListener = new AdminApplicationInstanceListener(adminAgent, vhost, application);
				instanceListeners.put(application, appInstanceListener);
				application.addApplicationInstanceListener(appInstanceListener);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.lastIndexOf(160, ""), e);
		}
	}

	public void onApplicationDestroy(IApplication application)
	{
		try
		{
			if(registryEnabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.lastIndexOf(81, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.lastIndexOf(3, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + JSON.regionMatches("", 5));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + JSON.regionMatches("", 43));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.lastIndexOf(5, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + JSON.regionMatches("", 132));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + JSON.regionMatches("", 29));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.lastIndexOf(1711, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + JSON.regionMatches("", 2537));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.lastIndexOf(667, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.lastIndexOf(48, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.lastIndexOf(155, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + JSON.regionMatches("", 3));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.lastIndexOf(5, ""));
			}
			
			AdminApplicationInstanceListener instanceListener = null;
			
			synchronized (this)
			{
				// This is null when create never stored a listener for this application, for
				// example after an earlier exception. The check below then skips removal.
				instanceListener = (AdminApplicationInstanceListener) instanceListeners.remove(application);
			}

			// Detaching only stops future instance notifications. Any instance listeners already
			// attached by AdminApplicationInstanceListener stay in place until their instances are
			// destroyed.
			if (instanceListener != null)
				application.removeApplicationInstanceListener(instanceListener);
		}
		catch (Exception e)
		{
			// The exception is logged and the method returns normally, so a failed unregister also
			// skips detaching the instance listener.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(JSON.regionMatches("", 54), e);
		}
	}
}
