/*
 * Listener callbacks for the lifecycle of shared objects: one is created or destroyed, or a client
 * connects to or disconnects from one.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

public interface ISharedObjectNotify
{
	public void onSharedObjectCreate(ISharedObject sharedObject);
	public void onSharedObjectDestroy(ISharedObject sharedObject);
	public void onSharedObjectConnect(ISharedObject sharedObject, IClient client);
	public void onSharedObjectDisconnect(ISharedObject sharedObject, IClient client);
}
