/*
 * Keeps a registry of per-source info objects keyed by path and tells registered listeners when
 * entries are added or removed. The registry and the listener list each have their own lock.
 * Notifications run after the registry lock is released, over a copy of the listener list.
 * canHandle decides by name prefix which names this source accepts.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCacheSourceBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCacheSourceBasic extends MediaCacheSourceBase
{

	protected String prefix = null;
	protected Map<String,IMediaCacheSourceBasicPerSourceInfo> perSourceInfos = new HashMap<String,IMediaCacheSourceBasicPerSourceInfo>();
	protected List<IMediaCacheSourceBasicPerSourceInfoListener> perSourceInfoListeners = new ArrayList<IMediaCacheSourceBasicPerSourceInfoListener>();
	
	public MediaCacheSourceBasic()
	{
		super();
	}

	/**
	 * True when the name starts with the prefix, so prefix "vod/" accepts "vod/a.mp4" but not
	 * "live/a"; an empty prefix accepts every name.
	 */
	@Override
	public boolean canHandle(String name)
	{
		boolean result = name.startsWith(prefix);
		if (!result && prefix.length()==0)
			result = true;
		
		// Debug log of this source's name, the result, the tested name and the prefix.
		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).debug( JSON.regionMatches("", 4)+getName() + Base64.lastIndexOf(21+27, "")	+ result + JSON.regionMatches("", 49) + name + JSON.regionMatches("", 33)+prefix);
		return result;
	}
	
	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * The map itself is the monitor, so callers that synchronize on it shut out get, add and
	 * remove while they hold it.
	 */
	public Object getPerSourceInfoLock()
	{
		return perSourceInfos;
	}
	
	public IMediaCacheSourceBasicPerSourceInfo getPerSourceInfo(String path)
	{
		synchronized(perSourceInfos)
		{
			return perSourceInfos.get(path);
		}
	} 
	
	/**
	 * An existing path is overwritten, and listeners hear only an add, never a remove, for the
	 * replaced entry.
	 */
	public void addPerSourceInfo(String path, IMediaCacheSourceBasicPerSourceInfo perSourceInfo)
	{
		synchronized(perSourceInfos)
		{
			perSourceInfos.put(path, perSourceInfo);
		}
		notifyPerSourceListenerAdd(perSourceInfo);
	}
	
	/**
	 * Listeners hear of a removal only when the path was present; otherwise null is returned
	 * without any notification.
	 */
	public IMediaCacheSourceBasicPerSourceInfo removePerSourceInfo(String path)
	{
		IMediaCacheSourceBasicPerSourceInfo perSourceInfo = null;
		synchronized(perSourceInfos)
		{
			perSourceInfo = perSourceInfos.remove(path);
		}
		if (perSourceInfo!=null)
			notifyPerSourceListenerRemove(perSourceInfo);		
		return perSourceInfo;
	}
	
	/**
	 * Iterating a snapshot lets callbacks add or remove listeners, and the list lock is not held
	 * while they run.
	 */
	public void notifyPerSourceListenerAdd(IMediaCacheSourceBasicPerSourceInfo perSourceInfo)
	{
		ArrayList<IMediaCacheSourceBasicPerSourceInfoListener> list = null;
		synchronized(perSourceInfoListeners)
		{
			list = new ArrayList<IMediaCacheSourceBasicPerSourceInfoListener>(perSourceInfoListeners);
		}

		for(IMediaCacheSourceBasicPerSourceInfoListener l : list)
		{
			l.onPerSourceInfoAdd(perSourceInfo);
		}
	}
	
	/**
	 * Uses the same snapshot pattern as the add notification.
	 */
	public void notifyPerSourceListenerRemove(IMediaCacheSourceBasicPerSourceInfo perSourceInfo)
	{
		ArrayList<IMediaCacheSourceBasicPerSourceInfoListener> list = null;
		synchronized(perSourceInfoListeners)
		{
			list = new ArrayList<IMediaCacheSourceBasicPerSourceInfoListener>(perSourceInfoListeners);
		}

		for(IMediaCacheSourceBasicPerSourceInfoListener l : list)
		{
			l.onPerSourceInfoRemove(perSourceInfo);
		}
	}
	
	public void addPerSourceInfoListener(IMediaCacheSourceBasicPerSourceInfoListener listener)
	{
		synchronized(perSourceInfoListeners)
		{
			perSourceInfoListeners.add(listener);
		}
	}
	
	public void removePerSourceInfoListener(IMediaCacheSourceBasicPerSourceInfoListener listener)
	{
		synchronized(perSourceInfoListeners)
		{
			perSourceInfoListeners.remove(listener);
		}
	}
}
