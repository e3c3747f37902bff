/*
 * Caches key server responses by position id and fetches keys either on demand or in the
 * background. On a cache miss, getKey makes a blocking request with the request timeout for that
 * type and stores a good key. preFetchKey puts uncached resources in a queue and, through
 * runIfNeeded, hands this runnable to the thread pool. run then empties the queue one resource at
 * a time and stores good keys in the same cache. trim drops entries that have not been used for
 * trimTimeout. The lock guards every shared collection and flag, and init must supply the pool and
 * module before any other call.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixPreFetchRunner implements Runnable
{
	/**
	 * True from the moment a worker is scheduled until run finds no work left, so at most one
	 * worker drains the queue at a time.
	 */
	protected boolean isRunning = false;
	/**
	 * Cleared only by deactivate. After that, no new worker starts, a running worker stops at its
	 * next queue check, and trim returns without removing anything.
	 */
	protected boolean active = true;
	protected Object lock = new Object();
	protected ThreadPool threadPool = null;
	protected ModuleDRMVerimatrix module = null;
	/**
	 * First-in first-out queue of resources waiting for a background fetch. Duplicates are
	 * rejected through VerimatrixResource.equals.
	 */
	protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
	protected Map<String, VerimatrixResource> resourceList = new HashMap<String, VerimatrixResource>();
	/**
	 * Milliseconds: 10 * 60 * 1000 = 600000.
	 */
	protected int trimTimeout = 10 * 60 * 1000;	// 10 minutes
	
	public VerimatrixPreFetchRunner()
	{
	}

	public void init(ThreadPool threadPool, ModuleDRMVerimatrix module)
	{
		this.threadPool = threadPool;
		this.module = module;
	}
	
	public VerimatrixResource getKey(String streamName, long position, String sessionId, int resourceType)
	{ 
		VerimatrixResource result = null;
		// The same four values that name a cache entry for preFetchKey and run, so background
		// fetches and on-demand lookups share entries.
		String positionId = VerimatrixResource.getPositionId(streamName, position, sessionId, resourceType);
		
		if (result == null)
		{
			synchronized(lock)
			{
				result = resourceList.get(positionId);
			}
			if (result != null)
			{
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.lastIndexOf(17 * 29, "") + positionId);
			}
		}
		
		if (result == null)
		{
			try
			{
				// When the server for this type is reported unavailable, no request is made and
				// null is returned.
				if (module.isServerAvailable(resourceType))
				{
					VerimatrixKeyResponse keyResponse = null;
					// The type decides which server address, port, timeout and secure flag are
					// used. Any type other than smooth or cupertino falls to the mpegdash
					// settings.
					if (resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
						keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.smoothKeyServerIpAddress, module.smoothKeyServerPort, module.smoothRequestTimeout, module.smoothKeyServerSecure, streamName, sessionId, position, resourceType);
					else if (resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
						keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.cupertinoKeyServerIpAddress, module.cupertinoKeyServerPort, module.cupertinoRequestTimeout, module.cupertinoKeyServerSecure, streamName, sessionId, position, resourceType);
					else
						keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.mpegdashKeyServerIpAddress, module.mpegdashKeyServerPort, module.mpegdashRequestTimeout, module.mpegdashKeyServerSecure, streamName, sessionId, position, resourceType);
					// A response that is not a good key is not cached, so the next call for this
					// position asks the server again.
					if (keyResponse.isGoodKey())
					{
						result = new VerimatrixResource(streamName,position,sessionId,resourceType);
						result.contentKey = keyResponse.key;
						result.keyUrl = keyResponse.location;
						result.locationBase = keyResponse.locationBase;
						result.lastUsedTime = System.currentTimeMillis();
						// Only smooth responses copy keyId and the two license URLs.
						if (resourceType ==  VerimatrixResource.RESOURCE_TYPE_SMOOTH)
						{
							result.keyId = keyResponse.keyId;
							result.licenseUrl = keyResponse.laurl;
							result.lauUrl = keyResponse.lauurl;
						}

						// Two threads that miss at once can both send a request; the later put
						// replaces the earlier entry.
						synchronized(lock)
						{
							resourceList.put(positionId, result);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(Base64.lastIndexOf(4 + 35, ""), e);
			}

			if (result != null)
			{
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.lastIndexOf(53 * 33, "") + positionId + JSON.regionMatches("", 1107 / 166) + BufferUtils.encodeHexString(result.contentKey));
			}
		}
		
		if (result == null && module.debugLog)
			WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.lastIndexOf(26 + 125, "") + positionId);
		
		return result;
	}
	
	public void preFetchKey(String streamName, long position,String sessionId, int resourceType)
	{
		preFetchKey(new VerimatrixResource(streamName,position,sessionId,resourceType));
	}

	/**
	 * If the position is already cached, only its lastUsedTime is refreshed, which keeps it from
	 * being trimmed. Otherwise the resource is queued unless an equal one is already waiting.
	 * runIfNeeded is called in every case.
	 */
	public void preFetchKey(VerimatrixResource resource)
	{
		String positionId = resource.getPositionId();
		long currentTime = System.currentTimeMillis();
		
		synchronized(lock)
		{
			VerimatrixResource fetchedResource = resourceList.get(positionId);
			if (fetchedResource != null)
			{
				fetchedResource.lastUsedTime = currentTime;
			}
			else if (!fetchQueue.contains(resource))
			{
				fetchQueue.add(resource);
			}
			// runIfNeeded takes the same lock again, which works because Java monitors are
			// reentrant.
			runIfNeeded();
		}
	}

	public void clearCache()
	{
		synchronized(lock)
		{
			resourceList.clear();
		}
	}

	/**
	 * @return the trimTimeout
	 */
	public int getTrimTimeout()
	{
		return trimTimeout;
	}

	/**
	 * @param trimTimeout the trimTimeout to set
	 */
	public void setTrimTimeout(int trimTimeout)
	{
		this.trimTimeout = trimTimeout;
	}

	public boolean isRunning()
	{
		boolean result = false;
		synchronized(lock)
		{
			result = isRunning;
		}		
		return result;
	}
	
	/**
	 * isRunning is set before execute, inside the lock, so callers racing here cannot schedule a
	 * second worker.
	 */
	protected void runIfNeeded()
	{
		synchronized(lock)
		{
			if (active && !isRunning && isWorkWaiting())
			{
				isRunning = true;
				threadPool.execute(this);
			}
		}
	}

	public boolean isWorkWaiting()
	{
		boolean result = false;
		synchronized(lock)
		{
			result = fetchQueue.size() > 0;
		}
		return result;
	}

	public void deactivate()
	{
		synchronized(lock)
		{
			active = false;
		}
	}
	
	/**
	 * Copies the entries under the lock, then checks each one under its own short lock, so lookups
	 * are not blocked for the whole scan. One currentTime is used for every entry.
	 */
	public void trim()
	{
		List<VerimatrixResource> resources = new ArrayList<VerimatrixResource>();
		synchronized(lock)
		{
			if (!active)
				return;
			resources.addAll(resourceList.values());
		}		

		long currentTime = System.currentTimeMillis();		
		for(VerimatrixResource resource : resources)
		{
			String positionId = resource.getPositionId();
			
			boolean isRemoved = false;
			synchronized(lock)
			{
				// Example: with trimTimeout 600000, an entry last used 700000 ms before
				// currentTime is removed. Only preFetchKey refreshes lastUsedTime, so an entry
				// read only through getKey expires trimTimeout after it was fetched.
				if ((currentTime - resource.lastUsedTime) > trimTimeout)
				{
					resourceList.remove(positionId);
					isRemoved = true;
				}
				if (!active)
					return;
			}
			if (isRemoved)
			{
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(JSON.regionMatches("", -66 - 8) + positionId);
			}
		}
	}

	/**
	 * resource starts null, so the first pass skips the request and goes straight to taking the
	 * head of the queue. Requests here use the module's pingTimeout, not the per-type request
	 * timeouts.
	 */
	@Override
	public void run()
	{
		VerimatrixResource resource = null;
		do
		{
			try
			{
				if (resource != null)
				{
					if (module.isServerAvailable(resource.resourceType))
					{
						VerimatrixKeyResponse keyResponse = null;
						if (resource.resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
							keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.smoothKeyServerIpAddress, module.smoothKeyServerPort, module.pingTimeout, module.smoothKeyServerSecure, resource.streamName, resource.sessionId, resource.position, resource.resourceType);
						else if (resource.resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
							keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.cupertinoKeyServerIpAddress, module.cupertinoKeyServerPort, module.pingTimeout, module.cupertinoKeyServerSecure, resource.streamName, resource.sessionId, resource.position, resource.resourceType);
						else
							keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.mpegdashKeyServerIpAddress, module.mpegdashKeyServerPort, module.pingTimeout, module.mpegdashKeyServerSecure, resource.streamName, resource.sessionId, resource.position, resource.resourceType);
						// Only key, location, locationBase and lastUsedTime are set on the queued
						// resource before it goes into the cache.
						if (keyResponse.isGoodKey())
						{
							String positionId = resource.getPositionId();
							resource.contentKey = keyResponse.key;
							resource.keyUrl = keyResponse.location;
							resource.locationBase = keyResponse.locationBase;
							resource.lastUsedTime = System.currentTimeMillis();
							synchronized(lock)
							{
								resourceList.put(positionId, resource);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(JSON.regionMatches("", 52 + 107), e);
			}
			
			// The empty check and clearing isRunning happen in one locked block. A preFetchKey
			// call that adds work afterwards therefore sees isRunning false and schedules a new
			// worker.
			synchronized(lock)
			{
				if (!active || fetchQueue.size() == 0)
				{
					isRunning = false;
					break;
				}
				resource = fetchQueue.remove(0);
			}				
		}
		while (true);
	}
}
