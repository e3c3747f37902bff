/*
 * Keeps the push publish state of one virtual host: profile property maps by name, and
 * cross-session objects by key. Each map sits behind its own lock, so threads can read and write
 * them concurrently. getNextMapIndex hands out increasing numbers starting at 0. doWatchdog
 * removes cross-session entries that are null or that report themselves invalid.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Push publish state of a virtual host: the profiles by name and the data kept across sessions
 */
public class PushPublishContext
{
	private IVHost vhost = null;
	private Map<String, HashMap<String, String>> profiles = new HashMap<String, HashMap<String, String>>();
	private Map<String, IPushPublishCrossSession> crossSessions = new HashMap<String, IPushPublishCrossSession>();
	/**
	 * Exposed through getCrossSessionLock so a caller can hold it across several get, put and
	 * remove calls and make them act as one step.
	 */
	private Object crossSessionLock = new Object();
	private int mapIndex = 0;

	public PushPublishContext(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public synchronized int getNextMapIndex()
	{
		// Synchronized so two callers never get the same index; values run 0, 1, 2 and so on, and
		// turn negative after Integer.MAX_VALUE.
		return mapIndex++;
	}

	public HashMap<String, String> getProfileData(String profileName)
	{
		synchronized(profiles)
		{
			// Returns the stored map itself, or null for an unknown name; later changes made
			// through that map are not guarded by this lock.
			return profiles.get(profileName);
		}
	}

	public void putProfileData(String profileName, HashMap<String, String> profileData)
	{
		synchronized(profiles)
		{
			profiles.put(profileName, profileData);
		}
	}

	public Object getCrossSessionLock()
	{
		return crossSessionLock;
	}

	public IPushPublishCrossSession getCrossSession(String key)
	{
		synchronized(crossSessionLock)
		{
			return crossSessions.get(key);
		}
	}

	public void putCrossSession(String key, IPushPublishCrossSession crossSession)
	{
		synchronized(crossSessionLock)
		{
			crossSessions.put(key, crossSession);
		}
	}

	public IPushPublishCrossSession removeCrossSession(String key)
	{
		synchronized(crossSessionLock)
		{
			return crossSessions.remove(key);
		}
	}

	/**
	 * Drops the cross session data that is no longer valid
	 */
	public void doWatchdog()
	{
		synchronized(crossSessionLock)
		{
			// Keys are collected first and removed after the loop, because removing from a HashMap
			// while iterating its entry set throws ConcurrentModificationException.
			List<String> removeKeys = new ArrayList<String>();
			for (Map.Entry<String, IPushPublishCrossSession> entry : crossSessions.entrySet())
			{
				IPushPublishCrossSession crossSession = entry.getValue();
				if (crossSession == null || !crossSession.isSessionValid())
					removeKeys.add(entry.getKey());
			}
			for (String key : removeKeys)
				crossSessions.remove(key);
		}
	}
}
