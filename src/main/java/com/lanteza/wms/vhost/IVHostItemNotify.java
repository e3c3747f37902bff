/*
 * Callbacks for a VHostItem being created, updated or destroyed, as VHostList sends them.
 */
package com.lanteza.wms.vhost;

public interface IVHostItemNotify
{
	public void onVHostItemCreate(VHostItem vHostItem);
	public void onVHostItemUpdate(VHostItem vHostItem);
	public void onVHostItemDestroy(VHostItem vHostItem);
}
