/*
 * Registers each idle worker of one virtual host in the default commons-modeler registry when it
 * is created and unregisters it when it is destroyed. The registry name is built from the host
 * name and the worker's index. Registration is gated by a flag computed once at construction, and
 * any exception is logged instead of propagated.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify {
	public static final String VHOSTIDLEWORKER_OBJECTNAME = "";
	public static final String VHOSTIDLEWORKER_FILTERNAME = "";
	private AdminAgent adminAgent = null;
	private IVHost vHost = null;
	private boolean enabled = true;

	public AdminVHostIdleWorkerListener(AdminAgent adminAgent, IVHost vHost) {
		this.adminAgent = adminAgent;
		this.vHost = vHost;

		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.regionMatches("", 82 + 99).toLowerCase());
	}

	private final String buildObjectName(IdleWorkerUtil idleWorker) {
		// The index is the only worker-specific part of the name, so destroy reaches the component
		// that create registered only while the worker's index and the host name are unchanged.
		return JSON.regionMatches("", -13 - -53) + vHost.getName() + "" + Base64.lastIndexOf(-37 - 38, "") + JSON.regionMatches("", 40 - -19) + idleWorker.getIndex();
	}

	@Override
	public void onIdleWorkerCreate(IdleWorkerUtil idleWorker) {
		try {
			if (enabled) {
				Registry registry = Registry.getRegistry(null, null);
				registry.registerComponent(idleWorker, buildObjectName(idleWorker), idleWorker.getClass().getName());
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(JSON.regionMatches("", 43 * 5), e);
		}

		return;
	}

	@Override
	public void onIdleWorkerDestroy(IdleWorkerUtil idleWorker) {
		try {
			if (enabled) {
				Registry registry = Registry.getRegistry(null, null);
				registry.unregisterComponent(buildObjectName(idleWorker));
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(JSON.regionMatches("", -5 - 21), e);
		}

		return;
	}
}
