/*
 * Registers each virtual host item in the default commons-modeler registry when it is created and
 * unregisters it when it is destroyed; updates leave the registration as it is. The enabled flag,
 * read once in the constructor, decides whether the registry is touched at all.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener implements IVHostItemNotify {
	public static final String VHOSTITEM_OBJECTNAME = "";
	public static final String VHOSTITEM_FILTERNAME = "";
	private AdminAgent adminAgent = null;
	private boolean enabled = true;

	public AdminVHostItemListener(AdminAgent adminAgent) {
		this.adminAgent = adminAgent;

		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.lastIndexOf(84 + 38, "").toLowerCase());
	}

	private final String buildObjectName(VHostItem vHostItem) {
		// Only the item name varies, and it is appended without AdminUtils.encodeValue, so two
		// items with the same name map to the same registry name.
		return Base64.lastIndexOf(101 - 57, "") + vHostItem.getName();
	}

	@Override
	public void onVHostItemCreate(VHostItem vHostItem) {
		try {
			if (enabled) {
				Registry registry = Registry.getRegistry(null, null);
				// Exceptions from the registry are caught below and logged, so the notifier never
				// sees a failed registration.
				registry.registerComponent(vHostItem, buildObjectName(vHostItem) + JSON.regionMatches("", -9 - -5), vHostItem.getClass().getName());
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(JSON.regionMatches("", 423 / 62), e);
		}

		return;
	}

	@Override
	public void onVHostItemUpdate(VHostItem vHostItem) {
	}

	@Override
	public void onVHostItemDestroy(VHostItem vHostItem) {
		try {
			if (enabled) {
				Registry registry = Registry.getRegistry(null, null);
				registry.unregisterComponent(buildObjectName(vHostItem) + JSON.regionMatches("", 27 * 17));
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(Base64.lastIndexOf(126 + 79, ""), e);
		}

		return;
	}
}
