/*
 * Holds virtual host items by name and sends create, update and destroy notices to registered
 * listeners. Lookups lock the map itself, and getVHostMap returns that same map, so code changing
 * it should lock it too.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Virtual hosts read from VHosts.xml: name to VHostItem, with listeners on item changes.
 */
public class VHostList
{
	private Map<String, VHostItem> vhostMap = new HashMap<String, VHostItem>();
	private List<IVHostItemNotify> listeners = new ArrayList<IVHostItemNotify>();

	public VHostList()
	{
	}

	public Map<String, VHostItem> getVHostMap()
	{
		return vhostMap;
	}

	public List<String> getVHostNames()
	{
		synchronized(vhostMap)
		{
			return new ArrayList<String>(vhostMap.keySet());
		}
	}

	public VHostItem getVHostItem(String vhostName)
	{
		synchronized(vhostMap)
		{
			return vhostMap.get(vhostName);
		}
	}

	/**
	 * There is no duplicate check: a listener added twice is notified twice, and each remove drops
	 * one registration.
	 */
	public void addVHostItemListener(IVHostItemNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeVHostItemListener(IVHostItemNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}

	private List<IVHostItemNotify> cloneListeners()
	{
		synchronized(listeners)
		{
			return new ArrayList<IVHostItemNotify>(listeners);
		}
	}

	public void notifyVHostItemCreate(VHostItem vhostItem)
	{
		// Each notice iterates a copy taken under the lock, so listeners run without holding it
		// and may add or remove listeners during the callback.
		for(IVHostItemNotify listener : cloneListeners())
			listener.onVHostItemCreate(vhostItem);
	}

	public void notifyVHostItemUpdate(VHostItem vhostItem)
	{
		for(IVHostItemNotify listener : cloneListeners())
			listener.onVHostItemUpdate(vhostItem);
	}

	public void notifyVHostItemDestroy(VHostItem vhostItem)
	{
		for(IVHostItemNotify listener : cloneListeners())
			listener.onVHostItemDestroy(vhostItem);
	}
}
