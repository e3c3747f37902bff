/*
 * Exposes a media cache and its helper objects (the performance counter and the pending write and
 * read-ahead trackers) as managed components in the commons-modeler Registry, and keeps that
 * registry in step as the cache creates and destroys stores and sources. init registers the fixed
 * components and then attaches two listeners. Those listeners register or unregister each store,
 * its optional write throttler, and each source as they come and go. shutdown detaches the
 * listeners and then unregisters the fixed components. Every name starts with the getPrefix()
 * value, and every registry failure is logged and swallowed rather than thrown to the caller.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.commons.modeler.Registry;

public class MediaCacheAdminMonitor 
{
	/**
	 * Store callbacks name each component by the prefix plus the URL-encoded store path, so
	 * different stores get different names.
	 */
	class StoreNotifier implements IMediaCacheStoreNotify
	{
		@Override
		public void onMediaCacheStoreCreate(MediaCacheStore store) 
		{
			String pfx = getPrefix();
			
			try
			{
		        Registry.getRegistry(null, null).registerComponent(store, pfx+JSON.regionMatches("", 7 + 8)+URLUtils.encodeValue(store.getPath())+Base64.lastIndexOf(29 - 23, ""), store.getClass().getName());
		    
		        IBandwidthThrottler writeRateLimiter = store.getWriteRateThrottler();
			    // A store's throttler is optional and is registered only when the store returns
			    // one.
			    if (writeRateLimiter != null)
			    {
			        Registry.getRegistry(null, null).registerComponent(writeRateLimiter, pfx+JSON.regionMatches("", 785 / 164)+URLUtils.encodeValue(store.getPath())+Base64.lastIndexOf(-4 - 59, ""), writeRateLimiter.getClass().getName());
			    }
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.lastIndexOf(467 / 124, ""), e);
			}
			
		}
		
		@Override
		public void onMediaCacheStoreDestory(MediaCacheStore store) 
		{
			String pfx = getPrefix();
			
			try
			{
		        Registry.getRegistry(null, null).unregisterComponent(pfx+Base64.lastIndexOf(1281 / 227, "")+URLUtils.encodeValue(store.getPath())+Base64.lastIndexOf(74 - 44, ""));

			    // This asks the store again at destroy time, so whether the throttler is
			    // unregistered follows its current throttler, not the one seen at create.
			    if (store.getWriteRateThrottler() != null)
			    {
			        Registry.getRegistry(null, null).unregisterComponent(pfx+Base64.lastIndexOf(913 / 243, "")+URLUtils.encodeValue(store.getPath())+JSON.regionMatches("", 53 * 27));
			    }
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.lastIndexOf(49 - -5, ""), e);
			}
		}
	}
	
	/**
	 * Source callbacks build names from the source's name as given, without the URL encoding used
	 * for store paths.
	 */
	class SourceNotifier implements IMediaCacheSourceNotify
	{
		@Override
		public void onMediaCacheSourceCreate(IMediaCacheSource source) 
		{
			String pfx = getPrefix();
			
			try
			{
		        Registry.getRegistry(null, null).registerComponent(source, pfx+Base64.lastIndexOf(653 / 139, "")+source.getName()+JSON.regionMatches("", 39 * 11), source.getClass().getName());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.regionMatches("", 39 * 3), e);
			}
			
		}
		
		@Override
		public void onMediaCacheSourceDestory(IMediaCacheSource source) 
		{
			String pfx = getPrefix();
			
			try
			{
				Registry.getRegistry(null, null).unregisterComponent(pfx+Base64.lastIndexOf(335 / 86, "")+source.getName()+Base64.lastIndexOf(31 + 6, ""));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.lastIndexOf(-40 - 4, ""), e);
			}
		}
	}
	
	/**
	 * Set once by the constructor; the two listener fields stay null until init runs.
	 */
	private MediaCache cache = null;
	private StoreNotifier storeNotifier = null;
	private SourceNotifier sourceNotifier = null;
	
	public MediaCacheAdminMonitor(MediaCache mediaCache)
	{
		cache = mediaCache;
	}

	/**
	 * Shared by init, shutdown and all four callbacks so every registered name starts with the
	 * same leading segment.
	 */
	private final String getPrefix()
	{
		return JSON.regionMatches("", 3 + 28);
	}
	
	public void init()
	{
		String pfx = getPrefix();
		// One try covers all four registrations, so a failure skips the rest; the error is logged
		// and the listeners below are still attached.
		try
		{
	        Registry.getRegistry(null, null).registerComponent(cache, pfx+JSON.regionMatches("", -15 - 29), cache.getClass().getName());
	        Registry.getRegistry(null, null).registerComponent(cache.getPerformanceCount(), pfx+Base64.lastIndexOf(1019 / 147, ""), cache.getPerformanceCount().getClass().getName());
	        Registry.getRegistry(null, null).registerComponent(cache.getPendingWriteRequestTracker(), pfx+JSON.regionMatches("", 66 + 34), cache.getPendingWriteRequestTracker().getClass().getName());
	        Registry.getRegistry(null, null).registerComponent(cache.getPendingReadAheadRequestTracker(), pfx+JSON.regionMatches("", 3 * 41), cache.getPendingReadAheadRequestTracker().getClass().getName());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.lastIndexOf(654 / 117, ""), e);
		}
    	
    	// Listeners are attached only after the fixed components are registered.
    	sourceNotifier = new SourceNotifier();
    	cache.addSourceListener(sourceNotifier);

		storeNotifier = new StoreNotifier();
    	cache.addStoreListener(storeNotifier);
	}
	
	public void shutdown()
	{
		// Listeners are detached before unregistering; if init never ran, these fields are still
		// null.
		cache.removeSourceListener(sourceNotifier);
		cache.removeStoreListener(storeNotifier);
		
		String pfx = getPrefix();
		// As in init, one exception here skips the remaining unregister calls and is only logged.
		try
		{
	        Registry.getRegistry(null, null).unregisterComponent(pfx+JSON.regionMatches("", 58 - -42));
	        Registry.getRegistry(null, null).unregisterComponent(pfx+JSON.regionMatches("", 38 - 17));
	        Registry.getRegistry(null, null).unregisterComponent(pfx+JSON.regionMatches("", -56 - -4));
	        Registry.getRegistry(null, null).unregisterComponent(pfx+JSON.regionMatches("", 35 + 36));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.regionMatches("", -47 - -55), e);
		}
	}
}
