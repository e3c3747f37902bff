/*
 * Holds one named shared object: a map of named slots whose values are AMF data, a version counter
 * that rises on every slot change, and the set of connected clients. setSlotValue, deleteSlot and
 * clear stamp each slot with the new version and notify slot listeners; getClientUpdates later
 * compares a client's last seen version with those stamps and queues a binary update message
 * holding only the newer slots. Slot state is guarded by its own read-write lock, while client
 * bookkeeping uses activeLock, which is the parent's lock once setParent is called. Persistent
 * objects are read from a file in the constructor and written back when the reference count drops
 * to zero.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SharedObject implements ISharedObject
{
	/**
	 * Index of the read flag in the array returned by getAccess.
	 */
	public final static int READACCESS = 0;
	/**
	 * Index of the write flag in the array returned by getAccess.
	 */
	public final static int WRITEACCESS = 1;
	// properties
	private Map slots = new HashMap();
	/**
	 * Object-wide change counter; each set or delete of a slot adds one and stamps the slot with
	 * the result, so a client's last seen version selects what it still needs.
	 */
	private int version = 0;
	private boolean persistent = false;
	private String name;
	/**
	 * Guarded by synchronizing on the list itself, not by the read-write lock.
	 */
	private List slotListeners = new ArrayList();
	// versions at which all slots were cleared
	private List versionHistory = new ArrayList();
	/**
	 * Folder for the persistent file; null makes getFilePath resolve against the working
	 * directory.
	 */
	private String storageDir = null;
	// thread safety
	private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();
	/**
	 * Set through setParent; removeClient and release unregister through it and send it connect,
	 * disconnect and destroy events.
	 */
	private ISharedObjects parent = null;
	/**
	 * Keyed by Integer client id, with a SharedObjectClient per entry that remembers the version
	 * last sent to that client.
	 */
	private Map clients = new HashMap();
	/**
	 * Counts clients added plus acquire calls; reaching zero flushes a persistent object and
	 * unregisters it from the parent.
	 */
	private int refCount = 0;
	/**
	 * Lock for clients and refCount; equals lock until a parent is set, then the parent's lock.
	 */
	private WMSReadWriteLock activeLock = null;

	/**
	 * Non-persistent object with no storage folder; nothing is loaded.
	 */
	public SharedObject(String name)
	{
		init(name,false,null);
		// Set after init so client methods can never see a null lock.
		activeLock = lock;
	}

	public SharedObject(String name, boolean persistent, String directory)
	{
		init(name,persistent,directory);
		activeLock = lock;
	}

	/**
	 * Runs under the write lock so a persistent object is fully loaded before any other call sees
	 * it; an exception from load is only logged, leaving an empty object.
	 */
	private final void init(String name, boolean persistent, String directory)
	{
		lock.writeLock().lock();
		try
		{
			this.name = name;
			this.persistent = persistent;
			this.storageDir = directory;

			if (this.persistent)
				load();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 33 * 13), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Counts only slots whose last operation is 3, the code setSlotValue stamps; slots stamped 10
	 * by deleteSlot or clear stay in the map and are left out.
	 */
	public int size()
	{
		int size = 0;
		lock.readLock().lock();
		try
		{
			Set names = slots.keySet();
			Iterator i = names.iterator();
			while (i.hasNext())
			{
				String name = (String)i.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(name);
				if (slot.getLastOperation() == 3)
					size++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(34 + 41, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return size;
	}

	/**
	 * Drops deleted slots (operation 10) stamped below soVersion and returns how many went; live
	 * slots and deletes at or above that version are kept. Example: deletes stamped 4 and 9 with
	 * soVersion 6 remove only the first and return 1.
	 */
	public int purge(int soVersion)
	{
		int count = 0;
		lock.writeLock().lock();
		try
		{
			// Names are gathered first and removed in a second pass, because removing from the map
			// while iterating its key set would throw ConcurrentModificationException.
			List deletes = new ArrayList();
			Set names = slots.keySet();
			Iterator i = names.iterator();
			while (i.hasNext())
			{
				String name = (String)i.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(name);
				if (slot.getSoVersion() < soVersion && slot.getLastOperation() == 10)
					deletes.add(name);
			}

			if (deletes.size() > 0)
			{
				i = deletes.iterator();
				while (i.hasNext())
				{
					String name = (String)i.next();
					slots.remove(name);
					count++;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(-23 - -6, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return count;
	}

	/**
	 * Marks every live slot as deleted, each taking its own version number, then bumps the version
	 * once more and records that final value in versionHistory. Example: version 4 with two live
	 * slots stamps them 5 and 6 and leaves version and the history entry at 7.
	 */
	public void clear()
	{
		lock.writeLock().lock();
		try
		{
			Set names = slots.keySet();
			Iterator i = names.iterator();
			while (i.hasNext())
			{
				String name = (String)i.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(name);
				if (slot.getLastOperation() == 3)
				{
					version++;
					slot.setLastOperation(10);
					// Client id 0 marks a change made by the server rather than by a client.
					slot.setLastClientId(0);
					slot.incSlotVersion();
					slot.setSoVersion(version);
					slot.setData((byte[])null);
					notifySlotDelete(slot);
				}
			}
			version++;
			versionHistory.add(new Integer(version));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(1212 / 196, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Returns a new list of live slots (operation 3) only; deleted slots still in the map are
	 * excluded.
	 */
	public List<ISharedObjectSlot> getSlots()
	{
		List count = new ArrayList();
		lock.readLock().lock();
		try
		{
			Set names = slots.keySet();
			Iterator i = names.iterator();
			while (i.hasNext())
			{
				String name = (String)i.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(name);
				if (slot.getLastOperation() == 3)
					count.add(slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 126 + 58), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return count;
	}

	/**
	 * Same filter as getSlots, returning names instead of slot objects.
	 */
	public List<String> getSlotNames()
	{
		List count = new ArrayList();
		lock.readLock().lock();
		try
		{
			Set names = slots.keySet();
			Iterator i = names.iterator();
			while (i.hasNext())
			{
				String name = (String)i.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(name);
				if (slot.getLastOperation() == 3)
					count.add(name);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(12 + 16, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return count;
	}

	/**
	 * Returns the raw map entry, so a deleted slot (operation 10) is returned too; use
	 * containsSlot to tell live from deleted.
	 */
	public ISharedObjectSlot getSlot(String name)
	{
		ISharedObjectSlot slot = null;

		lock.readLock().lock();

		try
		{
			slot = (ISharedObjectSlot)slots.get(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(-3 - -37, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return slot;
	}

	/**
	 * Replaces any slot already stored under the name without version bump or listener
	 * notification.
	 */
	public void putSlot(String name, ISharedObjectSlot slot)
	{
		lock.writeLock().lock();
		try
		{
			slots.put(name,slot);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(18 - -50, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Snapshot copy, so callers can iterate it after the lock is released.
	 */
	public List<SharedObjectClient> getClients()
	{
		List list = new ArrayList();
		// Captured once so the same lock object is unlocked even if setParent swaps activeLock
		// meanwhile.
		WMSReadWriteLock useLock = activeLock;
		useLock.readLock().lock();
		try
		{
			list.addAll(clients.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(37 * 29, ""), e);
		}
		finally
		{
			useLock.readLock().unlock();
		}

		return list;
	}

	public boolean isClient(IClient client)
	{
		boolean result = false;
		WMSReadWriteLock useLock = activeLock;
		useLock.readLock().lock();
		try
		{
			result = clients.containsKey(new Integer(client.getClientId()));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(102 + 112, ""), e);
		}
		finally
		{
			useLock.readLock().unlock();
		}

		return result;
	}

	/**
	 * Adding a client id already present does nothing, so refCount rises once per distinct client.
	 */
	public void addClient(IClient client)
	{
		boolean bAdded = false;
		WMSReadWriteLock useLock = activeLock;
		useLock.writeLock().lock();
		try
		{
			Integer key = new Integer(client.getClientId());
			if (!clients.containsKey(key))
			{
				clients.put(key,new SharedObjectClient(client));
				refCount++;
				bAdded = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(6 - 53, ""), e);
		}
		finally
		{
			useLock.writeLock().unlock();
		}

		// Registration with the client and the parent's connect event run after the lock is
		// released, so their callbacks never hold it.
		if (bAdded)
			((Client)client).registerSharedObject(this);

		if (bAdded && parent != null)
		{
			SharedObjects parentObject = (SharedObjects)parent;
			parentObject.notifySharedObjectConnect(this, client);
		}
	}

	/**
	 * The last release flushes a persistent object and removes it from the parent while still
	 * locked; the client, disconnect and destroy notifications follow after unlocking.
	 */
	public void removeClient(IClient client)
	{
		boolean bRemoved = false;
		boolean bDestroyed = false;
		WMSReadWriteLock useLock = activeLock;
		useLock.writeLock().lock();
		try
		{
			Integer key = new Integer(client.getClientId());
			if (clients.containsKey(key))
			{
				clients.remove(new Integer(client.getClientId()));
				refCount--;
				bRemoved = true;
				if (refCount == 0 && persistent)
				{
					// flush takes the slot read lock while this write lock is held, which needs
					// the lock to be reentrant when activeLock and lock are the same object.
					flush();
				}
				if (refCount == 0)
				{
					bDestroyed=true;
					if (parent != null)
					{
						SharedObjects soObjects = (SharedObjects)parent;
						soObjects.removeInternal(getName());
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(19 * 15, ""), e);
		}
		finally
		{
			useLock.writeLock().unlock();
		}

		if (bRemoved)
			((Client)client).unregisterSharedObject(this);

		if (bRemoved && parent != null)
		{
			SharedObjects soObjects = (SharedObjects)parent;
			soObjects.notifySharedObjectDisconnect(this,client);
		}

		if (bDestroyed && parent != null)
		{
			SharedObjects soObjects = (SharedObjects)parent;
			soObjects.notifySharedObjectDestroy(this);
		}
	}

	/**
	 * Raises refCount without adding a client; each call must be matched by a release or the
	 * object is never flushed or destroyed.
	 */
	public void acquire()
	{
		WMSReadWriteLock useLock = activeLock;
		useLock.writeLock().lock();
		try
		{
			refCount++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 543 / 148), e);
		}
		finally
		{
			useLock.writeLock().unlock();
		}
	}

	/**
	 * Decrements without a lower bound; one release too many takes refCount below zero and the
	 * zero checks then no longer fire.
	 */
	public void release()
	{
		boolean bDestroyed = false;
		WMSReadWriteLock useLock = activeLock;
		useLock.writeLock().lock();
		try
		{
			refCount--;
			if (refCount == 0 && persistent)
			{
				flush();
			}
			if (refCount == 0)
			{
				bDestroyed=true;
				if (parent != null)
				{
					SharedObjects soObjects = (SharedObjects)parent;
					soObjects.removeInternal(getName());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 108 + 65), e);
		}
		finally
		{
			useLock.writeLock().unlock();
		}

		if (bDestroyed && parent != null)
		{
			SharedObjects soObjects = (SharedObjects)parent;
			soObjects.notifySharedObjectDestroy(this);
		}
	}

	public int getRefCount()
	{
		int result = 0;
		WMSReadWriteLock useLock = activeLock;
		useLock.readLock().lock();
		try
		{
			result = refCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(57 * 39, ""), e);
		}
		finally
		{
			useLock.readLock().unlock();
		}

		return result;
	}

	public boolean isPersistent()
	{
		boolean result = false;
		lock.readLock().lock();
		try
		{
			result = persistent;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 55 * 17), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return result;
	}

	/**
	 * Only changes whether later flush calls write the file; nothing is loaded or written here.
	 */
	public void setPersistent(boolean persistent)
	{
		lock.writeLock().lock();
		try
		{
			this.persistent = persistent;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(1260 / 226, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public int getVersion()
	{
		int result = 0;
		lock.readLock().lock();
		try
		{
			result = version;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(34 + 42, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return result;
	}

	/**
	 * Overwrites the counter directly; load uses it to restore the saved version.
	 */
	public void setVersion(int version)
	{
		lock.writeLock().lock();
		try
		{
			this.version = version;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(3 + 43, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Delete made by the server, recorded with client id 0.
	 */
	public void deleteSlot(final String name)
	{
		deleteSlot(null, name);
	}

	public boolean containsProperty(final String name)
	{
		return containsSlot(name);
	}

	public boolean containsSlot(final String name)
	{
		boolean result = false;
		lock.readLock().lock();
		try
		{
			ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(name);
			if (slot != null && slot.getLastOperation() == 3)
				result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(58 - -14, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return result;
	}

	/**
	 * The slot stays in the map as a delete marker (operation 10, data cleared) so
	 * getClientUpdates can tell clients about the deletion; purge removes such markers later.
	 * Unknown names are ignored and the version is not bumped.
	 */
	public void deleteSlot(IClient client, final String name)
	{
		lock.writeLock().lock();
		try
		{
			// getSlot takes the read lock while this write lock is held, which needs the lock to
			// be reentrant.
			ISharedObjectSlot slot = getSlot(name);
			if (slot != null)
			{
				version++;
				slot.setLastOperation(10);
				slot.setLastClientId(client==null?0:client.getClientId());
				slot.incSlotVersion();
				slot.setSoVersion(version);
				slot.setData((byte[])null);
				notifySlotDelete(slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(110 + 24, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Returns the data of a deleted slot too, which setData cleared to null.
	 */
	public AMFData getProperty(final String name)
	{
		AMFData data = null;

		lock.readLock().lock();

		try
		{
			ISharedObjectSlot slot = getSlot(name);
			if (slot != null) {
				data = slot.getData();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(99 + 125, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return data;
	}

	public void setProperty(final String name, boolean value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	public void setProperty(final String name, Date value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	public void setProperty(final String name, double value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	public void setProperty(final String name, long value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	public void setProperty(final String name, int value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	public void setProperty(final String name, String value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	public void setProperty(final String name, AMFData data)
	{
		setSlotValue(null, name, data);
	}

	/**
	 * All setSlotValue overloads end in the five-argument form.
	 */
	public void setSlotValue(IClient client, final String name, AMFData data)
	{
		setSlotValue(client, name, null, data, null);
	}

	public void setSlotValue(IClient client, final String name, byte[] bytes)
	{
		setSlotValue(client, name, bytes, null, null);
	}

	public void setSlotValue(IClient client, final String name, byte[] bytes, AMFDataContextDeserialize deserializeContext)
	{
		setSlotValue(client, name, bytes, null, deserializeContext);
	}

	public void setSlotValue(IClient client, final String name, byte[] bytes, AMFData data)
	{
		setSlotValue(client, name, bytes, data, null);
	}

	/**
	 * Creates the slot on first use, bumps the version and stamps the slot with operation 3, the
	 * client id (0 without a client) and the new version. Raw bytes take precedence and are
	 * decoded with deserializeContext; data is used only when bytes is null. Listeners are
	 * notified while the write lock is still held.
	 */
	public void setSlotValue(IClient client, final String name, byte[] bytes, AMFData data, AMFDataContextDeserialize deserializeContext)
	{
		lock.writeLock().lock();
		try
		{
			ISharedObjectSlot slot = getSlot(name);
			if (slot == null)
			{
				slot = new SharedObjectSlot(name);
				putSlot(name,slot);
			}
			if (slot != null)
			{
				version++;
				slot.setLastOperation(3);
				slot.setLastClientId(client!=null?client.getClientId():0);
				slot.incSlotVersion();
				slot.setSoVersion(version);
				if (bytes != null)
					slot.setData(bytes,deserializeContext);
				else
					slot.setData(data);
				notifySlotSetValue(slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 41 * 61), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Builds a one-record error message for a client without touching object state, so it is
	 * static and writes version 0. The message is queued on the client's response functions rather
	 * than sent here.
	 */
	public static void writeError(IClient client, String soName, boolean persistent, final String slotName, boolean flushMsg)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dataout = new DataOutputStream(bos);
		String msg = JSON.regionMatches("", 39 - 11);
		int encoding = client.getObjectEncoding();
		try
		{
			// A client whose object encoding is above 0 gets a leading zero byte before the object
			// name; the other builders do the same.
			if (encoding > 0 )
				dataout.write(0);
			dataout.writeUTF(soName);
			dataout.writeInt(0);
			// Flags add up to 20 when flushMsg is set, plus 2 when persistent, so 22 for both.
			int flags = 0;
			if (flushMsg)
			{
				flags += 16;
				flags += 4;
			}
			if (persistent)
				flags += 2;
			dataout.writeInt(flags);
			dataout.writeInt(0);

			int count = 0;
			// Record length counts each writeUTF string as its length plus the two-byte length
			// prefix; a 5-character slot name adds 7.
			count = msg.length() + 2;
			count += slotName.length() + 2;		// slot name length + slot name

			dataout.writeByte(7);		// header
			dataout.writeInt(count);	// header
			dataout.writeUTF(slotName);	// header
			dataout.writeUTF(msg);		// body
			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.lastIndexOf(-62 - 59, "")+slotName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(-23 - -18, ""),e);
		}

		// send message
		byte[] bb = bos.toByteArray();
		ResponseFunction respFunction = new ResponseFunction(client);
		respFunction.createSOMessage(bb, encoding);
		((Client)client).getRespFunctions().add(respFunction);
	}

	/**
	 * Queues a record 9 for the slot name followed by a record 7 carrying errorMsg and a second
	 * string; the object's current version and persistence flag go in the header.
	 */
	public void writeSetValueError(IClient client, String soName, boolean flushMsg, final String slotName, final String errorMsg)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dataout = new DataOutputStream(bos);
		String msg = Base64.lastIndexOf(90 + 7, "");
		int encoding = client.getObjectEncoding();
		lock.readLock().lock();
		try
		{
			if (encoding > 0)
				dataout.write(0);
			dataout.writeUTF(soName);
			dataout.writeInt(version);
			if (persistent)
				dataout.writeInt(2);
			else
				dataout.writeInt(0);
			dataout.writeInt(0);

			int count = 0;
			// Record 9 carries only the slot name, so its length is the name plus its two-byte
			// prefix.
			count = slotName.length() + 2;
			dataout.writeByte(9);
			dataout.writeInt(count);
			dataout.writeUTF(slotName);

			count = msg.length() + 2;
			count += errorMsg.length() + 2;
			dataout.writeByte(7);		// header
			dataout.writeInt(count);	// header
			dataout.writeUTF(errorMsg);	// body
			dataout.writeUTF(msg);		// body
			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.lastIndexOf(33 * 13, "")+errorMsg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(-41 - -38, ""),e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		// send message
		byte[] bb = bos.toByteArray();
		ResponseFunction respFunction = new ResponseFunction(client);
		respFunction.createSOMessage(bb, encoding);
		((Client)client).getRespFunctions().add(respFunction);
	}

	/**
	 * When the slot still exists, its current value is sent back in a record 4 ahead of the error
	 * record; a missing slot sends only the error record.
	 */
	public void writeDeleteError(IClient client, String soName, boolean flushMsg, final String slotName, final String errorMsg)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dataout = new DataOutputStream(bos);
		String msg = Base64.lastIndexOf(175 / 52, "");
		int encoding = client.getObjectEncoding();
		lock.readLock().lock();
		try
		{
			if (encoding > 0)
				dataout.write(0);
			dataout.writeUTF(soName);
			dataout.writeInt(version);
			if (persistent)
				dataout.writeInt(2);
			else
				dataout.writeInt(0);
			dataout.writeInt(0);

			int count = 0;
			ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);
			if (slot != null)
			{
				AMFData data = null;
				byte[] bb = null;
				data = slot.getData();
				// A slot with null data, such as a deleted one, sends only its name, and a
				// serialization failure returns null with the same effect.
				if (data != null)
					bb = serializeData(data, encoding);

				count += slotName.length() + 2;
				if (bb != null)
					count += bb.length;
				dataout.writeByte(4);		// header
				dataout.writeInt(count);	// header
				dataout.writeUTF(slotName);
				if (bb != null)
					dataout.write(bb);
			}

			count = msg.length() + 2;
			count += errorMsg.length() + 2;
			dataout.writeByte(7);		// header
			dataout.writeInt(count);	// header
			dataout.writeUTF(errorMsg);	// body
			dataout.writeUTF(msg);		// body
			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.lastIndexOf(-4 - 63, "")+errorMsg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 63 * 35),e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		// send message
		byte[] bb = bos.toByteArray();
		ResponseFunction respFunction = new ResponseFunction(client);
		respFunction.createSOMessage(bb, encoding);
		((Client)client).getRespFunctions().add(respFunction);
	}

	/**
	 * Sends a client every slot stamped after its last seen version, if it has read access to this
	 * object's name, then records the current version on the client. Nothing is queued when access
	 * is denied or the versions already match.
	 */
	public void getClientUpdates(IClient client)
	{
		boolean bHeader = false;
		SharedObjectClient so_client = null;
		ByteArrayOutputStream bos = null;
		int encoding = client.getObjectEncoding();
		AMFDataContextSerialize context = AMFData.createContextSerialize(AMFData.OBJECT_ENCODING_AMF0);
		context.setTargetEncoding(encoding);
		WMSReadWriteLock useLock = activeLock;
		useLock.readLock().lock();
		try
		{
			// The per-client record is read under activeLock, since clients may be guarded by the
			// parent's lock rather than the slot lock.
			Integer key = new Integer(client.getClientId());
			so_client = (SharedObjectClient)clients.get(key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 21 * 33), e);
		}
		finally
		{
			useLock.readLock().unlock();
		}
		lock.readLock().lock();
		try
		{
			if (getAccess(client,name)[0])
			{
				if (version != so_client.getVersion())
				{
					boolean bVersionInHistory = false;
					int clientVersion = so_client.getVersion();
					int clientId = client.getClientId();
					// The last entry of versionHistory is the version of the most recent clear.
					int soHistoryVersion = -1;
					int historySize = versionHistory.size();
					if (historySize > 0)
						soHistoryVersion = ((Integer)versionHistory.get(historySize-1)).intValue();
					// A client version of -1 marks a client that has never been sent an update.
					boolean isNewClient = clientVersion == -1?true:false;
					// When a clear happened after the client's version, the baseline jumps to the
					// clear's version and a record 8 is sent first, so slots cleared by it get no
					// delete records. Example: version 12, client at 5, last clear at 9 gives
					// baseline 9, a record 8 and only slots stamped 10 to 12.
					if (!isNewClient && soHistoryVersion > clientVersion)
					{
						clientVersion = soHistoryVersion;
						bVersionInHistory = true;
					}

					bos = new ByteArrayOutputStream();
					DataOutputStream dataout = new DataOutputStream(bos);

					if (!bHeader)
					{
						if (encoding > 0 )
							dataout.write(0);

						dataout.writeUTF(name);
						dataout.writeInt(version);

						if (isNewClient)
						{
							WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.regionMatches("", 270 / 49));
							// New clients get flags of 16 plus another 16, so 32, or 34 when
							// persistent; existing clients get 2 or 0.
							int flags = 16;
							flags += 16;
							if (persistent)
								flags += 2;
							dataout.writeInt(flags);
							dataout.writeInt(0);
							dataout.writeByte(11);
							dataout.writeInt(0);
							// A new client of a non-persistent object also gets a record 8 after
							// the record 11.
							if (!persistent)
							{
								dataout.writeByte(8);
								dataout.writeInt(0);
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.regionMatches("", 16 + 109));
							if (persistent)
								dataout.writeInt(2);
							else
								dataout.writeInt(0);
							dataout.writeInt(0);
						}

						bHeader = true;
					}

					if (bVersionInHistory)
					{
						dataout.writeByte(8);
						dataout.writeInt(0);
					}

					Set names = slots.keySet();
					Iterator i = names.iterator();
					while (i.hasNext())
					{
						String slotName = (String)i.next();
						ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);
						// send slot/updates
						if (slot.getSoVersion() > clientVersion)
						{
							int operation = 4;
							switch (slot.getLastOperation())
							{
							case 3:
								operation = 4;
								if (slot.getLastClientId() == clientId)
									operation = 5;
								break;
							case 10:
								operation = 9;
								break;
							}

							int count = 0;
							byte[] serializedData = null;
							count += slotName.length() + 2;
							// Only operation 4 carries data; a 5 record holds just the slot name,
							// since this client made that change itself.
							if (operation == 4)
							{
								AMFData data = slot.getData();
								// The shared context is reset to AMF0 by serializeData after each
								// value, so each slot starts from the same state.
								if (data != null)
									serializedData = serializeData(data, encoding, context);
								if (serializedData != null)
									count += serializedData.length;
							}

							// new clients get no delete records
							if (isNewClient && operation == 9)
								continue;

							dataout.writeByte(operation);
							dataout.writeInt(count);	// record length
							dataout.writeUTF(slotName);
							if (serializedData != null)
								dataout.write(serializedData);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(127 - 41, ""),e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		// bos is only created when versions differed and access was granted, so this gates both
		// the version update and the send.
		if (bos != null && bHeader)
		{
			if (so_client != null)
			{
				lock.writeLock().lock();
				try
				{
					// Later calls with no newer slot changes then find the versions equal and
					// queue nothing.
					so_client.setVersion(version);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 93 - 7),e);
				}
				finally
				{
					lock.writeLock().unlock();
				}
			}
			// send message
			byte[] bb = bos.toByteArray();
			ResponseFunction respFunction = new ResponseFunction(client);
			respFunction.createSOMessage(bb, encoding);
			((Client)client).getRespFunctions().add(respFunction);
		}
	}

	/**
	 * Same effect as removeClient, including the flush and destroy on the last reference.
	 */
	public void disconnect(IClient client)
	{
		removeClient(client);
	}

	public String getName()
	{
		String result = null;

		lock.readLock().lock();

		try
		{
			result = name;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 53 * 23), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return result;
	}

	public void setName(final String name)
	{
		lock.writeLock().lock();
		try
		{
			this.name = name;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 15 + 62), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Converts the arguments to AMF data and serializes them at the lowest encoding among
	 * connected clients.
	 */
	public void send(final String handler, Object... parameters)
	{
		sendInternal(handler, AMFUtils.convertParams(parameters));
	}

	/**
	 * No parameters and encoding 0.
	 */
	public void send(final String handler)
	{
		sendMessage(handler, null, 0);
	}

	private final void sendMessage(final String handler, byte[] parameters, int encoding)
	{
		sendMessage(handler, parameters, encoding, null);
	}

	/**
	 * Builds one message holding a single record 6 and queues the same bytes for every client
	 * connected at the time; deserializeContext is not used in the body shown.
	 */
	private final void sendMessage(final String handler, byte[] parameters, int encoding, AMFDataContextDeserialize deserializeContext)
	{
		// avoid resizing the buffer
		int masterLength = 64 + handler.length();
		int parameterLength = parameters == null ? 0 : parameters.length;
		ByteArrayOutputStream bos = new ByteArrayOutputStream(masterLength + parameterLength);
		DataOutputStream dataout = new DataOutputStream(bos);
		List sendList = new ArrayList();

		WMSReadWriteLock useLock = activeLock;
		useLock.readLock().lock();
		try
		{
			// Recipients are copied under activeLock so queuing to each client happens without
			// holding it.
			sendList.addAll(clients.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(26 - 4, ""),e);
		}
		finally
		{
			useLock.readLock().unlock();
		}

		try
		{
			if (encoding > 0)
				dataout.write(0);
			dataout.writeUTF(name);
			dataout.writeInt(version);
			if (persistent)
				dataout.writeInt(2);
			else
				dataout.writeInt(0);
			dataout.writeInt(0);

			// method name
			dataout.writeByte(6);
			// Record length is one type byte, the two-byte UTF length and the handler name, plus
			// parameter bytes: handler onMsg with 20 parameter bytes gives 3 + 5 + 20 = 28.
			dataout.writeInt(3 + handler.length() + (parameters == null ? 0 : parameters.length));
			dataout.writeByte(2);
			dataout.writeUTF(handler);
			if (parameters != null)
				dataout.write(parameters);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 463 / 146), e);
		}

		if (sendList != null)
		{
			byte bb[] = bos.toByteArray();

			Iterator i = sendList.iterator();
			while (i.hasNext())
			{
				SharedObjectClient client = (SharedObjectClient)i.next();
				ResponseFunction respFunction = new ResponseFunction(client.getClient());
				respFunction.createSOMessage(bb, encoding);
				client.getClient().getRespFunctions().add(respFunction);
			}
		}
	}

	/**
	 * Picks the lowest object encoding among connected clients so every one can read the message;
	 * clients at 3 and 0 give 0, and no clients also gives 0.
	 */
	private final int findMinObjectEncoding()
	{
		int encoding = -1;
		List clients = getClients();
		Iterator i = clients.iterator();
		while (i.hasNext())
		{
			SharedObjectClient client = (SharedObjectClient)i.next();
			int clientEncoding = client.getClient().getObjectEncoding();
			if (encoding == -1)
				encoding = clientEncoding;
			else
			if (clientEncoding < encoding)
				encoding = clientEncoding;
		}
		if (encoding == -1)
			encoding = 0;
		return encoding;
	}

	private final byte[] serializeData(AMFData data, int encoding)
	{
		return serializeData(data,encoding,null);
	}

	/**
	 * With no context given, a fresh AMF0 context targeting the requested encoding is used. When
	 * the target encoding is above 0 and the value calls for it, a switch marker is written and
	 * that value is serialized as AMF3, then the context goes back to AMF0. Returns null if
	 * serialization throws.
	 */
	private final byte[] serializeData(AMFData data, int encoding, AMFDataContextSerialize serializeContext)
	{
		byte[] info = null;
		try
		{
			if (serializeContext==null)
			{
				serializeContext = AMFData.createContextSerialize(AMFData.OBJECT_ENCODING_AMF0);
				serializeContext.setTargetEncoding(encoding);
			}

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dataout = new DataOutputStream(bos);
			if (serializeContext.getTargetEncoding() > 0 && AMFData.triggerAMF3Switch(data))
			{
				dataout.write(AMFData.DATA_TYPE_AMF3_SWITCH);
				serializeContext.setObjectEncoding(AMFData.OBJECT_ENCODING_AMF3);
			}
			data.serialize(dataout,serializeContext);
			serializeContext.setObjectEncoding(AMFData.OBJECT_ENCODING_AMF0);
			info = bos.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(3 + 75, ""),e);
		}
		return info;
	}

	/**
	 * Wraps the parameters in one AMF list; a null array sends an empty list.
	 */
	public void sendInternal(final String handler, AMFData[] parameters)
	{
		AMFDataList list = new AMFDataList();
		if (parameters != null)
		{
			for (int i = 0; i < parameters.length; i++)
				list.add(parameters[i]);
		}
		int encoding = findMinObjectEncoding();
		AMFDataContextSerialize context = AMFData.createContextSerialize(AMFData.OBJECT_ENCODING_AMF0);
		context.setTargetEncoding(encoding);
		byte[] array = serializeData(list, encoding, context);
		sendMessage(handler, array, encoding);
	}

	public void sendInternal(IClient client, final String handler, byte[] parameters)
	{
		sendInternal(client, handler, parameters, null);
	}

	/**
	 * Raw parameter bytes are forwarded unchanged, with the calling client's encoding used for
	 * every recipient.
	 */
	public void sendInternal(IClient client, final String handler, byte[] parameters, AMFDataContextDeserialize deserializeContext)
	{
		sendMessage(handler, parameters, client.getObjectEncoding(), deserializeContext);
	}

	public void addSlotListener(ISharedObjectSlotNotify listener)
	{
		synchronized(slotListeners)
		{
			slotListeners.add(listener);
		}
	}

	public void removeSlotListener(ISharedObjectSlotNotify listener)
	{
		synchronized(slotListeners)
		{
			slotListeners.remove(listener);
		}
	}

	/**
	 * Listeners are copied under the list's monitor and called outside it, so a listener may add
	 * or remove listeners during the callback.
	 */
	public void notifySlotSetValue(ISharedObjectSlot slot)
	{
		ArrayList listeners = null;
		synchronized(slotListeners)
		{
			listeners = new ArrayList(slotListeners);
		}

		Iterator i = listeners.iterator();
		while (i.hasNext())
		{
			ISharedObjectSlotNotify listener = (ISharedObjectSlotNotify)i.next();
			listener.onSlotSetValue(this, slot);
		}
	}

	public void notifySlotDelete(ISharedObjectSlot slot)
	{
		ArrayList listeners = null;
		synchronized(slotListeners)
		{
			listeners = new ArrayList(slotListeners);
		}

		Iterator i = listeners.iterator();
		while (i.hasNext())
		{
			ISharedObjectSlotNotify listener = (ISharedObjectSlotNotify)i.next();
			listener.onSlotDelete(this, slot);
		}
	}

	public String getStorageDir()
	{
		String result = null;

		lock.readLock().lock();
		try
		{
			result = storageDir;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(104 - 80, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return result;
	}

	public void setStorageDir(final String storageDir)
	{
		lock.writeLock().lock();
		try
		{
			this.storageDir = storageDir;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 37 * 43), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Splits the name into segments and creates each intermediate folder under storageDir,
	 * rejecting any segment whose canonical path leaves the storage folder; a failed mkdir is
	 * ignored. The file path is storageDir, the name and a suffix, or the name alone relative to
	 * the working directory when storageDir is null.
	 */
	private final String getFilePath()
	{
		// create the folder if it's not there
		String searchName = getName().replace("","");
		String[] subpaths = searchName.split(Base64.lastIndexOf(25 * 59, ""));
		if (subpaths.length>1)
		{
			String subfolder = storageDir == null?"":storageDir;
			String subfolderBase = subfolder + File.separatorChar;
			for (int i=0; i < subpaths.length-1; i++)
			{
				subfolder += File.separatorChar + subpaths[i];
				if (!isWithinFolder(subfolderBase, subfolder))
					throw new IllegalArgumentException(getName());
				File f = new File(subfolder);
				if (!f.exists())
				{
					try { f.mkdir(); } catch(Exception e) {}
				}
			}
		}

		// path
		String path = storageDir == null ? getName()+""+JSON.regionMatches("", 558 / 82) : storageDir + File.separatorChar + getName() + "" + Base64.lastIndexOf(98 + 1, "");
		String fileBase = storageDir == null ? "" : storageDir + File.separatorChar;
		// Throws IllegalArgumentException with the object name when the final path resolves
		// outside the base folder, which stops both flush and load.
		if (!isWithinFolder(fileBase, path))
			throw new IllegalArgumentException(getName());
		return path;
	}

	/**
	 * Compares canonical paths, so dot segments and symbolic links are resolved first; the
	 * trailing separator keeps a base of /data/so from matching /data/soX. An IOException counts
	 * as outside.
	 */
	private static boolean isWithinFolder(String base, String path)
	{
		try
		{
			String basePath = new File(base).getCanonicalPath();
			String targetPath = new File(path).getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.equals(basePath) || targetPath.startsWith(prefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Writes all slots, deleted ones included, with the name and version to the storage file; does
	 * nothing when not persistent. The written layout must stay in step with what load parses.
	 */
	public void flush()
	{
		lock.readLock().lock();
		try
		{
			if (persistent)
			{
				PrintWriter out = new PrintWriter(getFilePath());
				out.println(JSON.regionMatches("", 1059 / 160));
				out.println(Base64.lastIndexOf(59 * 17, ""));
				out.println(Base64.lastIndexOf(810 / 169, ""));
				out.println(Base64.lastIndexOf(27 * 9, "")+getName()+JSON.regionMatches("", 39 * 9));
				out.println(JSON.regionMatches("", 200 / 33)+version+JSON.regionMatches("", -30 - -63));
				out.println(Base64.lastIndexOf(64 + 72, ""));
				Set names = slots.keySet();
				Iterator i = names.iterator();
				while (i.hasNext())
				{
					out.println(Base64.lastIndexOf(461 / 68, ""));
					String key = (String)i.next();
					SharedObjectSlot slot = (SharedObjectSlot)slots.get(key);
					// Each slot writes its own part of the document through the shared writer.
					slot.flush(out,JSON.regionMatches("", 7 * 23));
					out.println(JSON.regionMatches("", 6 + 17));
				}
				out.println(Base64.lastIndexOf(48 - 29, ""));
				out.println(JSON.regionMatches("", 881 / 230));
				out.println(Base64.lastIndexOf(5 - -57, ""));
				out.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.regionMatches("", 1624 / 234),e);
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	/**
	 * Parses the storage file as XML, restoring the name, the version and every slot; a missing
	 * file leaves the object as it is. If the type, path or version element is missing, an error
	 * is logged and nothing is restored.
	 */
	public void load()
	{
		lock.writeLock().lock();
		try
		{
			File f = new File(getFilePath());
			if (f.exists())
			{
				Document doc = null;
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// the storage file never needs a DTD
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				doc = factory.newDocumentBuilder().parse(f);
				XPath xpath = XMLUtils.newXPathFactory().newXPath();
				if (doc != null)
				{
					Element root = doc.getDocumentElement();

					String pathExpr = Base64.lastIndexOf(111 + 95, "");
					pathExpr = Base64.lastIndexOf(11 * 39, "");
					Node typeNode = XMLUtils.getNodeByTagName(root, pathExpr);
					pathExpr = Base64.lastIndexOf(62 - -35, "");
					Node pathNode = XMLUtils.getNodeByTagName(root, pathExpr);
					pathExpr = JSON.regionMatches("", 765 / 162);
					Node versionNode = XMLUtils.getNodeByTagName(root, pathExpr);

					if (typeNode == null || pathNode == null || versionNode == null)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(1013 / 160, "")+f+JSON.regionMatches("", 24 - -40));
					}
					else
					{
						String type = XMLUtils.getNodeValue(typeNode);
						String path = XMLUtils.getNodeValue(pathNode);
						String versionStr = XMLUtils.getNodeValue(versionNode);

						// The stored path becomes the object name, replacing the one passed to the
						// constructor.
						setName(path);
						// A non-numeric version throws, is logged below, and leaves the slots
						// unloaded.
						setVersion(Integer.parseInt(versionStr));

						pathExpr = Base64.lastIndexOf(69 - 64, "");
						NodeList nodeList = (NodeList)xpath.compile(pathExpr).evaluate(root, XPathConstants.NODESET);
						if (nodeList != null)
						{
							for (int i = 0; i < nodeList.getLength(); i++)
							{
								// Slots for which SharedObjectSlot.load returns null are skipped.
								SharedObjectSlot slot = SharedObjectSlot.load((Element)nodeList.item(i));
								if (slot != null)
								{
									slots.put(slot.getName(),slot);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.lastIndexOf(55 * 43, ""),e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public void close()
	{
	}

	/**
	 * Holds the slot write lock across several calls; each lock() must be matched by unlock() on
	 * the same thread.
	 */
	public void lock()
	{
		lock.writeLock().lock();
	}

	public void unlock()
	{
		lock.writeLock().unlock();
	}

	/**
	 * Switches client bookkeeping to the parent's lock so it is serialized with the parent's own
	 * changes; clearing the parent switches back to the object's own lock.
	 */
	public void setParent(ISharedObjects parent)
	{
		this.parent = parent;
		if (parent != null)
			this.activeLock = ((SharedObjects)parent).getLock();
		else
			this.activeLock = lock;
	}

	public ISharedObjects getParent()
	{
		return parent;
	}

	/**
	 * Each access string is treated as a list of name prefixes; an empty string grants access,
	 * otherwise a grant needs a trimmed non-empty prefix that starts soName. Example: prefixes
	 * chat/ and lobby grant chat/room1 but not news.
	 */
	public static boolean[] getAccess(IClient client, String soName)
	{
		boolean[] access = new boolean[2];
		String readAccessStr = client.getSharedObjectReadAccess();
		String writeAccessStr = client.getSharedObjectWriteAccess();
		// read
		if (readAccessStr.equals(""))
			access[READACCESS] = true;
		else if (!readAccessStr.equals(""))
		{
			access[READACCESS] = false;
			String[] prefixList = readAccessStr.split(Base64.lastIndexOf(126 + 11, ""));
			for(int i=0; i<prefixList.length; i++)
			{
				String allowedPrefix = prefixList[i].trim();
				if (allowedPrefix.length() > 0 && soName.startsWith(allowedPrefix))
				{
					access[READACCESS] = true;
					break;
				}
			}
		}
		else
			access[READACCESS] = false;

		// write
		if (writeAccessStr.equals(""))
			access[WRITEACCESS] = true;
		else if (!writeAccessStr.equals(""))
		{
			access[WRITEACCESS] = false;
			String[] prefixList = writeAccessStr.split(Base64.lastIndexOf(64 - 28, ""));
			for(int i=0; i<prefixList.length; i++)
			{
				String allowedPrefix = prefixList[i].trim();
				if (allowedPrefix.length() > 0 && soName.startsWith(allowedPrefix))
				{
					access[WRITEACCESS] = true;
					break;
				}
			}
		}
		else
			access[WRITEACCESS] = false;

		return access;
	}
}
