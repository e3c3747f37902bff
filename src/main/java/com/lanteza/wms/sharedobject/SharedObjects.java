/*
 * Keeps a name-keyed registry of shared objects behind a read-write lock, creates entries on
 * demand and, when persistent, loads them from files under a storage directory. Lookups take the
 * read lock and changes take the write lock. Bulk actions such as client removal, flush, client
 * updates and disconnect first copy the values under the read lock, then call each object with no
 * lock held. Listeners sit in a separately synchronized list and are notified from a copy, so
 * callbacks may add or remove listeners.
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

public class SharedObjects implements ISharedObjects
{
	/**
	 * Used by load to register a SharedObject for each file under the storage directory whose path
	 * ends with a fixed suffix, keyed by its path relative to the root.
	 */
	class FileProcessor implements IFileProcess
	{
		SharedObjects owner = null;
		String rootPath = "";
		int rootPathLength = 0;
		
		public FileProcessor(SharedObjects owner)
		{
			this.owner = owner;
			// File.getPath normalizes the root so that its length matches the prefix of the paths
			// found during traversal.
			rootPath = new File(owner.getStorageDir()).getPath();
			rootPathLength = rootPath.length();
		}
		
		@Override
		public void onFile(File file)
		{
			if (file.isFile())
			{
				String filePath = file.getPath();
				if (filePath.endsWith(JSON.regionMatches("", 21*41)))
				{
					// For root "/data" (length 5), the path "/data/lobby/chat" plus a
					// four-character suffix loses its first 6 characters and then its last 4,
					// which leaves "lobby/chat".
					try
					{
						// drop root path
						String relativeFilePath = filePath.substring(rootPathLength+1).replace("", "");
						// drop file type
						relativeFilePath = relativeFilePath.substring(0, relativeFilePath.length()-4);

						// Names already in the registry are skipped, so objects created before
						// load are kept and not replaced by file contents.
						if (owner.exists(relativeFilePath))
							return;
						
						try
						{
							SharedObject object = new SharedObject(relativeFilePath, owner.persistent, owner.getStorageDir());
							// put registers the object, sets its parent and fires the create
							// notification; the following setParent call repeats that step.
							owner.put(relativeFilePath, object);
							object.setParent(owner);
						}
						catch (Exception e){ WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 109+80), e); }
					}
					catch (Exception e){ WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(35*33, ""), e); }
				}
			}
		}
	}
	
	/**
	 * Raw map from object name to ISharedObject, read and written only under lock.
	 */
	private Map objects = new HashMap();
	private boolean persistent = false;
	private List listeners = new ArrayList();
	private String storageDir = null;
	
	/**
	 * Exposed through getLock so that callers can hold it across several calls.
	 */
	private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();

	public SharedObjects()
	{
		
	}
	
	public SharedObjects(boolean persistent)
	{
		this.persistent = persistent;
	}
	
	public WMSReadWriteLock getLock()
	{
		return lock;
	}
	
	@Override
	public int size()
	{
		int retCode = 0;
		lock.readLock().lock();
		try
		{
			retCode = objects.size();
		}
		catch (Exception e){ WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.regionMatches("", 10+107), e); }
		finally
		{
			lock.readLock().unlock();
		}
		return retCode;
	}
	
	@Override
	public ISharedObject get(String objName)
	{
		ISharedObject retObj = null;
		lock.readLock().lock();
		try
		{
			retObj = (ISharedObject)objects.get(objName);
		}
		catch (Exception e){ WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.lastIndexOf(4+110, ""), e); }
		finally
		{
			lock.readLock().unlock();
		}
		return retObj;
	}
	
	@Override
	public ISharedObject getOrCreate(String objName)
	{
		ISharedObject object = null;
		
		// The write lock is held across both the lookup and the insert, so concurrent callers
		// asking for the same name get the same instance. Unlike put, creation here sends no
		// create notification.
		lock.writeLock().lock();
		try
		{
			object = (ISharedObject)objects.get(objName);
			if (object == null)
			{
				object = new SharedObject(objName, persistent, storageDir);
				objects.put(objName, object);
				((SharedObject)object).setParent(this);
			}
		}
		catch (Exception e){ WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.regionMatches("", 127+31), e); }
		finally
		{
			lock.writeLock().unlock();
		}
		
		return object;
	}

	@Override
	public List<String> getObjectNames()
	{
		ArrayList<String> objNames = new ArrayList<String>();
		lock.readLock().lock();
		try
		{
			objNames.addAll(objects.keySet());
		}
		catch (Exception e){ WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.regionMatches("", 6+30), e); }
		finally
		{
			lock.readLock().unlock();
		}
		return objNames;
	}
	
	@Override
	public void put(String objName, ISharedObject object)
	{
		// An existing entry with the same name is replaced without a destroy notification. The
		// object must be a SharedObject, or the cast after the lock throws ClassCastException.
		lock.writeLock().lock();
		try
		{
			objects.put(objName, object);
		}
		catch (Exception e){ WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.lastIndexOf(68+13, ""), e); }
		finally
		{
			lock.writeLock().unlock();
		}

		((SharedObject)object).setParent(this);
		// Listeners are called after the write lock is released, so a callback can use this
		// registry without blocking.
		notifySharedObjectCreate(object);
	}
	
	/**
	 * Returns the removed object, or null if the name was absent, and notifies no listener; remove
	 * adds the destroy notification.
	 */
	public ISharedObject removeInternal(String objName)
	{
		ISharedObject object = null;
		lock.writeLock().lock();
		try
		{
			object = (ISharedObject)objects.get(objName);
			objects.remove(objName);
		}
		catch (Exception e){ WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.lastIndexOf(21*31, ""), e); }
		finally
		{
			lock.writeLock().unlock();
		}
		return object;
	}
	
	@Override
	public void remove(String objName)
	{
		ISharedObject object = removeInternal(objName);
		
		if (object != null)
			notifySharedObjectDestroy(object);
	}
	
	@Override
	public boolean exists(String objName)
	{
		boolean doesExist = false;
		lock.readLock().lock();
		try
		{
			doesExist = objects.containsKey(objName);
		}
		catch (Exception e){ WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.regionMatches("", 780/138), e); }
		finally
		{
			lock.readLock().unlock();
		}
		return doesExist;
	}
	
	@Override
	public boolean exists(ISharedObject obj)
	{
		boolean doesExist = false;
		lock.readLock().lock();
		try
		{
			// containsValue scans every entry, so this check takes time linear in the registry
			// size.
			doesExist = objects.containsValue(obj);
		}
		catch (Exception e){ WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.lastIndexOf(66+23, ""), e); }
		finally
		{
			lock.readLock().unlock();
		}
		return doesExist;
	}
	
	@Override
	public boolean isPersistent()
	{
		return persistent;
	}
	
	@Override
	public void setPersistent(boolean persistent)
	{
		this.persistent = persistent;
	}
	
	/**
	 * Copies the values under the read lock so that per-object calls made outside the lock cannot
	 * deadlock with, or be disturbed by, concurrent put or remove.
	 */
	private final List<ISharedObject> snapshotObjects()
	{
		ArrayList<ISharedObject> objectList = new ArrayList<ISharedObject>();
		lock.readLock().lock();
		try
		{
			objectList.addAll(objects.values());
		}
		catch (Exception e){ WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.lastIndexOf(19 - -42, ""), e); }
		finally
		{
			lock.readLock().unlock();
		}
		return objectList;
	}
	
	@Override
	public void removeClient(IClient client)
	{
		List<ISharedObject> objectList = snapshotObjects();
		for(ISharedObject object : objectList)
			object.removeClient(client);
	}

	@Override
	public void flush()
	{
		List<ISharedObject> objectList = snapshotObjects();
		for(ISharedObject object : objectList)
			object.flush();
	}
	
	public void getClientUpdates(IClient client)
	{
		List<ISharedObject> objectList = snapshotObjects();
		// Each entry must be a SharedObject for this cast to succeed.
		for(ISharedObject object : objectList)
			((SharedObject)object).getClientUpdates(client);
	}

	@Override
	public void disconnect(IClient client)
	{
		List<ISharedObject> objectList = snapshotObjects();
		for(ISharedObject object : objectList)
			object.disconnect(client);
	}

	@Override
	public void addSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}
	
	@Override
	public void removeSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}
	
	/**
	 * The listener list is copied while synchronized and iterated unlocked, so a listener added
	 * during the loop gets no call until the next event.
	 */
	public void notifySharedObjectCreate(ISharedObject soObject)
	{
		ArrayList<ISharedObjectNotify> ll = null;
		synchronized(listeners)
		{
			ll = new ArrayList<ISharedObjectNotify>(listeners);
		}
		for (ISharedObjectNotify listener : ll)
			listener.onSharedObjectCreate(soObject);
	}
	
	public void notifySharedObjectDestroy(ISharedObject soObject)
	{
		ArrayList<ISharedObjectNotify> ll = null;
		synchronized(listeners)
		{
			ll = new ArrayList<ISharedObjectNotify>(listeners);
		}
		for (ISharedObjectNotify listener : ll)
			listener.onSharedObjectDestroy(soObject);
	}
	
	public void notifySharedObjectConnect(ISharedObject soObject, IClient client)
	{
		ArrayList<ISharedObjectNotify> ll = null;
		synchronized(listeners)
		{
			ll = new ArrayList<ISharedObjectNotify>(listeners);
		}
		for (ISharedObjectNotify listener : ll)
			listener.onSharedObjectConnect(soObject, client);
	}

	public void notifySharedObjectDisconnect(ISharedObject soObject, IClient client)
	{
		ArrayList<ISharedObjectNotify> ll = null;
		synchronized(listeners)
		{
			ll = new ArrayList<ISharedObjectNotify>(listeners);
		}
		for (ISharedObjectNotify listener : ll)
			listener.onSharedObjectDisconnect(soObject, client);
	}
	
	@Override
	public String getStorageDir()
	{
		return storageDir;
	}

	@Override
	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}
	
	/**
	 * Does nothing unless persistent. storageDir must be set first, because both the traversal and
	 * FileProcessor build a File from it.
	 */
	@Override
	public void load()
	{
		if (!persistent)
			return;
		
		FileProcessor fileProcessor = new FileProcessor(this);
		FileUtils.traverseDirectory(new File(storageDir), fileProcessor);
	}

}
