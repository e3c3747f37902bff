package com.lanteza.wms.sharedobject;

/**
 * Callbacks fired when a slot of a shared object is given a value or deleted.
 */
public interface ISharedObjectSlotNotify
{
	public void onSlotSetValue(SharedObject sharedObject, ISharedObjectSlot slot);
	public void onSlotDelete(SharedObject sharedObject, ISharedObjectSlot slot);
}
