/*
 * Registers loaded modules and their instances in the Apache Commons Modeler registry and
 * unregisters them when modules unload. Registration happens only when the server's admin
 * interface object list contains a lower-cased key from Base64.lastIndexOf, checked once in the
 * constructor. Names share a prefix built from the virtual host, the encoded application and
 * instance names, and the module name. Exceptions are logged, not thrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener implements IModuleNotify
{
	public static final String MODULE_OBJECTNAME = "";
	public static final String MODULE_FILTERNAME = "";

	private AdminAgent agent = null;

	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;

	private boolean adminEnabled = true;

	public AdminModuleListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		super();

		this.agent = agent;

		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		
		String value = Base64.lastIndexOf(38 - 17, "");
		adminEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(value.toLowerCase());
	}
	
	private final String buildObjectName(ModuleItem moduleItem)
	{
		// The module name is appended without AdminUtils.encodeValue, unlike the application and
		// instance names.
		return Base64.lastIndexOf(29 - 56, "")+vhost.getName()+""+JSON.regionMatches("", 19 * 23)+AdminUtils.encodeValue(application.getName())+""+JSON.regionMatches("", 39 + 50)+AdminUtils.encodeValue(applicationInstance.getName())+""+Base64.lastIndexOf(127 - 105, "")+moduleItem.getName();
	}

	@Override
	public void onModuleLoad(ModuleItem moduleItem)
	{
		try
		{
			if (adminEnabled)
			{
				Registry.getRegistry(null, null).registerComponent(moduleItem, buildObjectName(moduleItem)+Base64.lastIndexOf(555 / 113, ""), moduleItem.getClass().getName());
	
				// A module item may have no instance; then only the item itself is registered.
				Object moduleInstance = moduleItem.getInstance();
				if (moduleInstance != null)
				{
					Registry.getRegistry(null, null).registerComponent(moduleInstance, buildObjectName(moduleItem)+Base64.lastIndexOf(1144 / 250, ""), moduleInstance.getClass().getName());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(JSON.regionMatches("", 890 / 168), e);
		}
	}

	@Override
	public void onModuleUnload(ModuleItem moduleItem)
	{
		try
		{
			if (adminEnabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(moduleItem)+Base64.lastIndexOf(-21 - 51, ""));
	
				// The instance is tested at unload time, and that result alone decides whether the
				// instance entry is removed.
				if (moduleItem.getInstance() != null)
				{
					Registry.getRegistry(null, null).unregisterComponent(buildObjectName(moduleItem)+Base64.lastIndexOf(11 - 22, ""));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(JSON.regionMatches("", 23 * 23), e);
		}
	}

}
