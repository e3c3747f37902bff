/*
 * Tracks the instances of one application on one vhost for the admin layer. When an instance is
 * created, it may first register the instance, its properties, its connection counters, its IO
 * performance counters and its media caster stream manager in the commons-modeler Registry, under
 * names built from the vhost, application and instance names. It then attaches five admin
 * listeners (client, media stream, shared object, module and media caster) and records each one in
 * a map keyed by the instance. On destroy, it unregisters names built the same way, removes the
 * recorded listeners from the maps under the same lock, and detaches them from the instance.
 * Exceptions in either callback are logged and not rethrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

/**
 * AdminApplicationListener creates one of these per application, so vhost and application stay
 * fixed and only the instance varies between calls.
 */
public class AdminApplicationInstanceListener implements IApplicationInstanceNotify
{
	static final public String APPLICATIONINSTANCE_OBJECTNAME = "";
	static final public String APPLICATIONINSTANCE_FILTERNAME = "";
	
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;	
	
    /**
     * Each map goes from an application instance to the listener attached to it, so destroy can
     * detach the same object that create added. These are plain HashMaps, so every read and write
     * happens inside synchronized(this). A second create for the same instance replaces the stored
     * entry.
     */
    private Map clientListeners = new HashMap();
    private Map mediaStreamListeners = new HashMap();
    private Map sharedObjectListeners = new HashMap();
    private Map moduleListeners = new HashMap();
    private Map mediaCasterListeners = new HashMap();
    
    /**
     * The constructor always overwrites this value, so the initializer has no effect.
     */
    private boolean registryEnabled = true;
	
	public AdminApplicationInstanceListener(AdminAgent adminAgent, IVHost vhost, IApplication application)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		// Registration is enabled only when the server's admin interface object list contains this
		// lowercased name. The check runs once here, so later changes to that list do not affect
		// this listener.
		registryEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.regionMatches("", 837).toLowerCase());
	}

	/**
	 * Builds the base name in this order: a prefix, the vhost name, a separator, the encoded
	 * application name, another separator and the encoded instance name. The vhost name is not
	 * passed through AdminUtils.encodeValue. Each registry call rebuilds the name, so the results
	 * match only while the names stay the same.
	 */
	private final String buildObjectName(IApplicationInstance appInstance)
	{
    	return Base64.lastIndexOf(177, "") + 
        vhost.getName() + "" + 
        JSON.regionMatches("", 7) + 
        AdminUtils.encodeValue(application.getName()) + "" + 
        JSON.regionMatches("", 2193) + 
        AdminUtils.encodeValue(appInstance.getName());
	}
	
	public void onApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		try
		{
			if(registryEnabled)
			{
				// Each call appends its own suffix to the base name and passes the object's
				// runtime class name as the component type. If any call throws, the remaining
				// registrations and all the listener attachment below are skipped, because the
				// catch wraps the whole method.
				Registry.getRegistry(null, null).registerComponent(appInstance, buildObjectName(appInstance) + JSON.regionMatches("", 1519), appInstance.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getProperties(), buildObjectName(appInstance) + JSON.regionMatches("", 66), appInstance.getProperties().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(), buildObjectName(appInstance) + Base64.lastIndexOf(-7, ""), appInstance.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(0), buildObjectName(appInstance) + JSON.regionMatches("", 93), appInstance.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(1), buildObjectName(appInstance) + Base64.lastIndexOf(6, ""), appInstance.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(2), buildObjectName(appInstance) + JSON.regionMatches("", -54), appInstance.getConnectionCounter(2).getClass().getName());
				// Counter index 4 is registered before index 3, in both the connection group and
				// the IO group.
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(4), buildObjectName(appInstance) + Base64.lastIndexOf(5, ""), appInstance.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(3), buildObjectName(appInstance) + JSON.regionMatches("", 2), appInstance.getConnectionCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(), buildObjectName(appInstance) + JSON.regionMatches("", 2), appInstance.getIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(0), buildObjectName(appInstance) + Base64.lastIndexOf(5, ""), appInstance.getIOPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(1), buildObjectName(appInstance) + Base64.lastIndexOf(4, ""), appInstance.getIOPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(2), buildObjectName(appInstance) + JSON.regionMatches("", 11), appInstance.getIOPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(4), buildObjectName(appInstance) + Base64.lastIndexOf(833, ""), appInstance.getIOPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(3), buildObjectName(appInstance) + Base64.lastIndexOf(3, ""), appInstance.getIOPerformanceCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getMediaCasterStreams().getStreamManager(), buildObjectName(appInstance) + Base64.lastIndexOf(106, ""), appInstance.getMediaCasterStreams().getStreamManager().getClass().getName());
			}

			// Only the map updates and listener attachment run under the lock. Registry work stays
			// outside it.
			synchronized (this)
			{
				AdminClientListener clientListener = new AdminClientListener(adminAgent, vhost, application, appInstance);
				clientListeners.put(appInstance, clientListener);
				appInstance.addClientListener(clientListener);
				
				AdminMediaStreamListener streamListener = new AdminMediaStreamListener(adminAgent, vhost, application, appInstance);
				mediaStreamListeners.put(appInstance, streamListener);
				appInstance.addMediaStreamListener(streamListener);

				AdminSharedObjectListener soprivateListener = new AdminSharedObjectListener(adminAgent, vhost, application, appInstance);
				sharedObjectListeners.put(appInstance, soprivateListener);
				// The same shared object listener is added twice, once with false and once with
				// true. Destroy removes both registrations.
				appInstance.addSharedObjectListener(soprivateListener, false);
				appInstance.addSharedObjectListener(soprivateListener, true);

				AdminModuleListener moduleListener = new AdminModuleListener(adminAgent, vhost, application, appInstance);
				moduleListeners.put(appInstance, moduleListener);
				appInstance.addModuleListener(moduleListener);
				
				AdminMediaCasterListener mediaCasterListener = new AdminMediaCasterListener(adminAgent, vhost, application, appInstance);
				mediaCasterListeners.put(appInstance, mediaCasterListener);
				appInstance.addMediaCasterListener(mediaCasterListener);
			}
		}
		catch (Exception e)
		{
			// The failure is only logged, so the caller sees a normal return even if the setup was
			// left partly done.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.lastIndexOf(61, ""), e);
		}
	}

	public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		try
		{
			if(registryEnabled)
			{
				// Unregisters names built from the same base name plus a suffix for each call. Any
				// exception here skips the listener removal below.
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.lastIndexOf(6, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.lastIndexOf(3, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.lastIndexOf(2065, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.lastIndexOf(29, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.lastIndexOf(5, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.lastIndexOf(3, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.lastIndexOf(4, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.lastIndexOf(225, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + JSON.regionMatches("", 88));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + JSON.regionMatches("", 5));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.lastIndexOf(1305, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.lastIndexOf(94, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + JSON.regionMatches("", 4));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + JSON.regionMatches("", 961));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance) + Base64.lastIndexOf(3, ""));
			}

			// These locals are declared outside the lock, so the detach calls run after it has
			// been released.
			AdminClientListener clientListener = null;
			AdminMediaStreamListener streamListener = null;
			AdminSharedObjectListener soListener = null;
			AdminModuleListener moduleListener = null;
			AdminMediaCasterListener mediaCasterListener = null;
			
			synchronized (this)
			{
				// remove returns null for an instance whose create never reached the put step, and
				// the null checks below then skip the detach.
				clientListener = (AdminClientListener) clientListeners.remove(appInstance);
				streamListener = (AdminMediaStreamListener) mediaStreamListeners.remove(appInstance);
				soListener = (AdminSharedObjectListener) sharedObjectListeners.remove(appInstance);
				moduleListener = (AdminModuleListener) moduleListeners.remove(appInstance);
				mediaCasterListener = (AdminMediaCasterListener) mediaCasterListeners.remove(appInstance);
			}

			// Detachment order differs from attachment. The shared object listener is removed
			// last, for both flag values.
			if (clientListener != null)
				appInstance.removeClientListener(clientListener);
			if (streamListener != null)
				appInstance.removeMediaStreamListener(streamListener);
			if (moduleListener != null)
				appInstance.removeModuleListener(moduleListener);
			if (mediaCasterListener != null)
				appInstance.removeMediaCasterListener(mediaCasterListener);
			if (soListener != null)
			{
				appInstance.removeSharedObjectListener(soListener, false);
				appInstance.removeSharedObjectListener(soListener, true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.lastIndexOf(5, ""), e);
		}
	}
}
