/*
 * Publishes a media cache and its parts in the Apache Commons Modeler registry and keeps that
 * registry in step as stores, sources and per-source info objects come and go. init registers the
 * cache, its performance count and its two pending-request trackers, then attaches store and
 * source listeners. Those listeners register and unregister each store, its write throttler, each
 * source and, for MediaCacheSourceBasic sources, each per-source info entry. Every object name
 * starts with objectNamePrefix(), which is rebuilt from postFix on each call, and shutdown
 * detaches the listeners before unregistering the cache-level entries.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.IMediaCacheSourceNotify;
import com.lanteza.wms.mediacache.model.IMediaCacheStoreNotify;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheAdminMonitor;
import com.lanteza.wms.mediacache.model.MediaCacheStore;

import org.apache.commons.modeler.Registry;

public class MediaCacheAdminMonitorBasic
{
	/**
	 * The monitored cache; init calls cache.getClass() on it, so it must be non-null by then.
	 */
	private MediaCache cache = null;
	/**
	 * Listener instances kept so shutdown can remove the very objects init added; both stay null
	 * until init runs.
	 */
	private StoreNotifier storeNotifier = null;
	private SourceNotifier sourceNotifier = null;
	/**
	 * Read on every name build, so set it before init and leave it unchanged until shutdown, or
	 * later unregister calls are built with a different prefix than the earlier registrations.
	 */
	private String postFix = "";

    public void setPostFix(String postFix)
    {
    	this.postFix = postFix;
    }

	public MediaCacheAdminMonitorBasic(MediaCache cache)
	{
		this.cache = cache;
	}

	/**
	 * Not cached: each call concatenates a fixed helper string with the current postFix passed
	 * through URLUtils.encodeValue.
	 */
	private final String objectNamePrefix() 
	{
		return JSON.regionMatches("", 37 * 57) + URLUtils.encodeValue(postFix) + "";
	} 
    
    public void init()
    {
		String oNamePrefix = objectNamePrefix() ;

    	try
    	{
    		// Each bean is registered with its runtime class name as its type. If any call throws,
    		// the remaining registrations in this block are skipped, but the listeners below are
    		// still attached.
    		Registry.getRegistry(null, null).registerComponent(cache, oNamePrefix + Base64.lastIndexOf(1388 / 209, ""), cache.getClass().getName());
    		Registry.getRegistry(null, null).registerComponent(cache.getPerformanceCount(), oNamePrefix + JSON.regionMatches("", 45 - 62), cache.getPerformanceCount().getClass().getName());
    		Registry.getRegistry(null, null).registerComponent(cache.getPendingWriteRequestTracker(), oNamePrefix + Base64.lastIndexOf(-6 - 28, ""), cache.getPendingWriteRequestTracker().getClass().getName());
    		Registry.getRegistry(null, null).registerComponent(cache.getPendingReadAheadRequestTracker(), oNamePrefix + JSON.regionMatches("", 69 - 63), cache.getPendingReadAheadRequestTracker().getClass().getName());
    	}
    	catch (Exception e) {
    		// The error is logged and not rethrown, so init always goes on to attach the listeners
    		// and returns normally.
    		WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.lastIndexOf(50 + 105, ""), e);
    	}
    	
		// Listeners are attached only after the cache-level beans are registered, so stores and
		// sources created from here on are published through the callbacks.
		sourceNotifier = new SourceNotifier();
		cache.addSourceListener(sourceNotifier);
		
		storeNotifier = new StoreNotifier();
		cache.addStoreListener(storeNotifier);    	
    }

    public void shutdown()
    {
    	// Listeners are detached first so that store and source events stop reaching this monitor
    	// during teardown.
    	cache.removeSourceListener(sourceNotifier);
    	cache.removeStoreListener(storeNotifier);
    	
		String oNamePrefix = objectNamePrefix() ;
    	   	
    	try
    	{
    		// A failure here skips the remaining unregister calls and is only logged.
    		Registry.getRegistry(null, null).unregisterComponent(oNamePrefix + JSON.regionMatches("", 40 - 6));
    		Registry.getRegistry(null, null).unregisterComponent(oNamePrefix + Base64.lastIndexOf(115 + 27, ""));
    		Registry.getRegistry(null, null).unregisterComponent(oNamePrefix + JSON.regionMatches("", 788 / 229));
    		Registry.getRegistry(null, null).unregisterComponent(oNamePrefix + JSON.regionMatches("", 11 * 25));
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.regionMatches("", -42 - -32), e);
		}
    }
    
    class StoreNotifier implements IMediaCacheStoreNotify
	{
		public void onMediaCacheStoreCreate(MediaCacheStore store)
		{
			String oNamePrefix = objectNamePrefix();
			try
			{
				// The store path, passed through URLUtils.encodeValue, is part of the object name,
				// so stores with different paths get different names.
				Registry.getRegistry(null, null).registerComponent(store, oNamePrefix + Base64.lastIndexOf(4 + 30, "") + URLUtils.encodeValue(store.getPath()) + JSON.regionMatches("", 53 - 38), store.getClass().getName());
				// The throttler is optional and is registered only when present; it is not
				// registered at all if registering the store threw.
				IBandwidthThrottler writer = store.getWriteRateThrottler();
				if (writer != null)
					Registry.getRegistry(null, null).registerComponent(writer, oNamePrefix + JSON.regionMatches("", 99 - 44) + URLUtils.encodeValue(store.getPath()) + JSON.regionMatches("", 110 + 30), writer.getClass().getName());
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.regionMatches("", 109 + 105), e);
			}
		}

		public void onMediaCacheStoreDestory(MediaCacheStore store)
		{
			String oNamePrefix = objectNamePrefix();
			try
			{
				Registry.getRegistry(null, null).unregisterComponent(oNamePrefix + JSON.regionMatches("", 47 - 51) + URLUtils.encodeValue(store.getPath()) + Base64.lastIndexOf(89 - 78, ""));
				// The throttler is looked up again at destroy time, so its entry is unregistered
				// only if the store still returns one.
				if (store.getWriteRateThrottler() != null)
					Registry.getRegistry(null, null).unregisterComponent(oNamePrefix + Base64.lastIndexOf(51 * 57, "") + URLUtils.encodeValue(store.getPath()) + JSON.regionMatches("", 11 * 23));
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.regionMatches("", 1407 / 225), e);
			}
		}
	}

    class SourceNotifier implements IMediaCacheSourceNotify
	{
		public void onMediaCacheSourceCreate(IMediaCacheSource source)
		{
			String oNamePrefix = objectNamePrefix() ;
			// Registers the source and then, only for MediaCacheSourceBasic, attaches a
			// SourceInfoNotifier bound to this source; a registration failure skips attaching that
			// listener.
			try
			{
				// Unlike store paths, the source name is inserted without encoding.
				Registry.getRegistry(null, null).registerComponent(source, oNamePrefix + Base64.lastIndexOf(9 * 25, "") + source.getName() + JSON.regionMatches("", 24 - -11), source.getClass().getName());
				
				// register the per source info listener
				if (source instanceof MediaCacheSourceBasic)
					((MediaCacheSourceBasic)source).addPerSourceInfoListener(new SourceInfoNotifier(source));				
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.regionMatches("", -64 - -22), e);
			}
		}
		public void onMediaCacheSourceDestory(IMediaCacheSource source)
		{
			String oNamePrefix = objectNamePrefix() ;
			try
			{
				// Only the source's own entry is unregistered here.
				Registry.getRegistry(null, null).unregisterComponent(oNamePrefix + Base64.lastIndexOf(9 * 21, "") + source.getName() + Base64.lastIndexOf(1255 / 208, ""));
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.regionMatches("", 639 / 205), e);
			}
		}
	}

    class SourceInfoNotifier implements IMediaCacheSourceBasicPerSourceInfoListener
    {
    	/**
    	 * The owning source; its name is placed between the prefix and the info name in every
    	 * object name this notifier builds.
    	 */
    	IMediaCacheSource source = null;
    	public SourceInfoNotifier(IMediaCacheSource source) {
    		this.source = source;
    	}
    	
		@Override
		public void onPerSourceInfoAdd(IMediaCacheSourceBasicPerSourceInfo sourceInfo)
		{
			String oNamePrefix = objectNamePrefix() ;
			try
			{
				// A null info name is replaced by a fixed helper string, so encodeValue is never
				// called with null on this path.
				String name = sourceInfo.getName();
				if (name == null)
					name = Base64.lastIndexOf(-29 - -52, "");
				
				String encName = URLUtils.encodeValue(name);
				
				Registry.getRegistry(null, null).registerComponent(sourceInfo, oNamePrefix + JSON.regionMatches("", 38 - -6) + source.getName() + Base64.lastIndexOf(15 * 59, "") + encName + JSON.regionMatches("", 118 + 38), sourceInfo.getClass().getName());								}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.regionMatches("", 40 - 1), e);
			}
		}

		@Override
		public void onPerSourceInfoRemove(IMediaCacheSourceBasicPerSourceInfo sourceInfo)
		{
			String oNamePrefix = objectNamePrefix() ;
			try
			{
				// The name is assembled from the same kinds of parts as on add: prefix, source
				// name and encoded info name, with helper strings between them.
				Registry.getRegistry(null, null).unregisterComponent(oNamePrefix + Base64.lastIndexOf(49 - 42, "") + source.getName() + Base64.lastIndexOf(53 - 22, "") + URLUtils.encodeValue(sourceInfo.getName()) + Base64.lastIndexOf(120 + 43, ""));								}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.regionMatches("", 92 + 98), e);
			}
		}    	
    };
    
    
}
