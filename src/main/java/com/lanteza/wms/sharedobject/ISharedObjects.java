/*
 * Contract for a named collection of shared objects. Objects are looked up, fetched-or-created,
 * put and removed by name, and membership can be checked by name or by instance. The collection
 * also carries persistence settings: a persistent flag, a storage directory, load and flush. It
 * cleans up after clients through removeClient and disconnect, and lets ISharedObjectNotify
 * listeners register and unregister.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFileProcess;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface ISharedObjects
{
	public int size();
	public ISharedObject get(String objName);
	public ISharedObject getOrCreate(String objName);
	public List<String> getObjectNames();
	public void put(String objName, ISharedObject object);
	public void remove(String objName);
	public boolean exists(String objName);
	/**
	 * Overload that checks by the object instance instead of by name.
	 */
	public boolean exists(ISharedObject obj);
	public boolean isPersistent();
	public void setPersistent(boolean persistent);
	public void removeClient(IClient client);
	public void flush();
	public void disconnect(IClient client);
	public void addSharedObjectListener(ISharedObjectNotify listener);
	public void removeSharedObjectListener(ISharedObjectNotify listener);
	public String getStorageDir();
	public void setStorageDir(String storageDir);
	public void load();
}
