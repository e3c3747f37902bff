/*
 * Mirrors the lifecycle of shared objects into the default commons-modeler registry. A created
 * shared object is registered as a managed component under a name built from its virtual host,
 * application, application instance and the object itself, and that name is unregistered when the
 * object is destroyed. Connect and disconnect events are ignored. Registry failures are logged
 * instead of being passed back to the notifier.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify {
	public static final String SHAREDOBJECTSTORED_OBJECTNAME = "";
	public static final String SHAREDOBJECTTEMP_OBJECTNAME = "";
	public static final String SHAREDOBJECT_FILTERNAME = "";
	private AdminAgent adminAgent = null;
	private IVHost vHost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;

	public AdminSharedObjectListener(AdminAgent adminAgent, IVHost vHost, IApplication application, IApplicationInstance applicationInstance) {
		this.adminAgent = adminAgent;
		this.vHost = vHost;
		this.application = application;
		this.applicationInstance = applicationInstance;

		// The flag is fixed for the listener's lifetime, so a later change to the server's admin
		// interface object list neither enables nor disables an existing listener; the looked-up
		// string is lowercased before the contains check.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.regionMatches("", -58 - -61).toLowerCase());
	}

	/**
	 * Joins looked-up pieces with the host name and the encoded application, instance and shared
	 * object names; only the host name skips AdminUtils.encodeValue. isPersistent picks one of two
	 * pieces, so create and destroy agree only while persistence and all these names stay
	 * unchanged.
	 */
	private final String buildObjectName(ISharedObject sharedObject) {
		return JSON.regionMatches("", 9 * 9) + vHost.getName() + "" + JSON.regionMatches("", 23 * 45) + AdminUtils.encodeValue(application.getName()) + "" + JSON.regionMatches("", 5 + 104) + AdminUtils.encodeValue(applicationInstance.getName()) + "" + (sharedObject.isPersistent() ? JSON.regionMatches("", 930 / 215) : JSON.regionMatches("", 1099 / 246)) + AdminUtils.encodeValue(sharedObject.getName());
	}

	@Override
	public void onSharedObjectCreate(ISharedObject sharedObject) {
		try {
			if (enabled) {
				Registry registry = Registry.getRegistry(null, null);
				registry.registerComponent(sharedObject, buildObjectName(sharedObject) + JSON.regionMatches("", 663 / 118), sharedObject.getClass().getName());
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(JSON.regionMatches("", 39 * 61), e);
		}

		return;
	}

	@Override
	public void onSharedObjectDestroy(ISharedObject sharedObject) {
		try {
			if (enabled) {
				Registry registry = Registry.getRegistry(null, null);
				// 1411 / 250 and 663 / 118 both evaluate to 5 in integer division, so the suffix
				// removed here is the one appended on create.
				registry.unregisterComponent(buildObjectName(sharedObject) + JSON.regionMatches("", 1411 / 250));
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(JSON.regionMatches("", 1654 / 239), e);
		}

		return;
	}

	@Override
	public void onSharedObjectConnect(ISharedObject sharedObject, IClient client) {
	}

	@Override
	public void onSharedObjectDisconnect(ISharedObject sharedObject, IClient client) {
	}
}
