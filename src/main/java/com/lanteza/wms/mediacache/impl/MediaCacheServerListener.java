/*
 * Starts and stops the media cache along with the server. onServerInit loads the configuration,
 * then builds and initializes the MediaCache and its admin monitor. It creates one store per store
 * entry whose folder exists. If any store was added, it registers every configured source, clears
 * the stores, starts a daemon MediaCacheWorker and publishes the cache in the server properties.
 * The cache, monitor and worker are held in fields so that onServerShutdownStart can stop the
 * worker first and then shut down the cache and the monitor.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheStore;
import com.lanteza.wms.mediacache.worker.MediaCacheWorker;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;

import java.io.File;

public class MediaCacheServerListener implements IServerNotify
{
	public static final String PROP_MEDIACACHE = "";

	/**
	 * These are set in onServerInit and used by onServerShutdownStart; they stay null until init
	 * reaches them.
	 */
	private MediaCache mediaCache = null;
	private MediaCacheAdminMonitorBasic monitor = null;
	/**
	 * Filled by loadConfig, then read for the store and source lists.
	 */
	private MediaCacheConfig config = new MediaCacheConfig();

	private MediaCacheWorker worker = null;
	 
    /**
     * Load the config file
     * @param config config
     */
	
	private final void loadConfig(MediaCacheConfig config)
	{
		// The local folder and file names come from helper calls. A file under the server home is
		// used in preference to the remote config URL.
		String configURL = Bootstrap.getConfigURL();
		String serverHome = Bootstrap.getServerHome(2);
		String propName = Base64.lastIndexOf(895/245, "");
		String fileDefault = JSON.regionMatches("", 31);

		//init config file
		String propFile = serverHome + File.separatorChar + propName + File.separatorChar + fileDefault;
		File cfg = new File(propFile);
		if (cfg.exists())
		{
			MediaCacheUtils.loadConfigFile(config, URLUtils.pathToFileURL(propFile));
		}
		else if (configURL != null)
		{
			// With no local file, a parameter built from helper strings is appended to the
			// bootstrap config URL, and the config is loaded from there.
			String cfgUrl = URLUtils.appendParamsToUrl(configURL, JSON.regionMatches("", 82)+URLUtils.encodeValue(JSON.regionMatches("", 1785)));
			MediaCacheUtils.loadConfigFile(config, cfgUrl);
		}
		else
		{
			// With neither source, the config is left as constructed and only an error naming the
			// local path is logged.
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.lastIndexOf(-22-22, "")+propFile);
		}
	}
	
	/**
	 * IServerNotify listener onServerCreate
	 */
	public void onServerCreate(IServer server)
	{
	}
	
	/**
	 * IServerNotify listener onServerInit
	 */
	public void onServerInit(IServer server)
	{		 
		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.regionMatches("", 15));
		WMSLogger debug = null; 
		// debug is tested only to decide whether the loaded config is logged.
		if (WMSLoggerFactory.getLogger(MediaCacheServerListener.class).isDebugEnabled())
			debug = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
		 
		// Any exception during setup is logged once and ends init, so later steps such as starting
		// the worker don't run and some fields may stay null.
		try
		{
			//init config file
			loadConfig(config);
			//Print the config information
			if (debug != null)
				config.log();
			
			//init cache
			mediaCache = new MediaCache();
			//configure the media cache
			config.configureMediaCache(mediaCache);
			// The cache is configured before init and before the monitor, stores and sources are
			// attached to it.
			mediaCache.init();
			
			//init monitor
			monitor = new MediaCacheAdminMonitorBasic(mediaCache);
			monitor.init();
			
			
			//configure the store 
			int storeCount = 0;
			// Each store entry becomes its own MediaCacheStore. An entry whose folder can't be
			// made is skipped with a warning instead of failing startup.
			for(MediaCacheConfigStoreItem item : config.getStoreList().getItems())
			{
				MediaCacheStore store = new MediaCacheStore();
				
				item.configureMediaCacheStore(store);

				String path = store.getPath();
				File pathF = new File(path);
				// Missing store folders are created, and the exists check is repeated afterwards
				// because mkdirs can fail without throwing.
				if (!pathF.exists())
				{
					try{
						pathF.mkdirs();	
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.lastIndexOf(-23-31, "")+path + JSON.regionMatches("", 212), e);

					}
				}
				if (pathF.exists())
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.lastIndexOf(6-(-62), "")+path + Base64.lastIndexOf(737/155, "") + store.getMaxSize());
					
					// Folders are set up before init; only after both is the store added to the
					// cache and counted.
					store.initFolders();
					
					store.init();
					//Add the store to the cache
					mediaCache.addStore(store);
					storeCount++;
				}
				else
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).warn(JSON.regionMatches("", 32)+path);
				}
			}
			
			// Without any store, sources and the worker are skipped and only a warning is logged.
			if (storeCount>0)
			{
				MediaCacheConfigSourceList sourceList = config.getSourceList();
				// Sources are registered under their configured names, each as a
				// MediaCacheSourceBasic configured from its entry.
				for(String name : sourceList.getItems().keySet())
				{
					MediaCacheConfigSourceItem item = sourceList.getSource(name);
					MediaCacheSourceBasic mediaCacheSource = new MediaCacheSourceBasic();
					item.configureMediaCacheSource(mediaCacheSource);
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.lastIndexOf(-56-37, "")+name+JSON.regionMatches("", 2) + mediaCacheSource.getPrefix() + JSON.regionMatches("", 3) +  mediaCacheSource.getSourcePath());
					mediaCache.addSource(name,mediaCacheSource);				
				}
				
				
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.regionMatches("", 189));
				// A failure to clear the stores is logged, but startup continues.
				try {
					mediaCache.clearStores();
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.regionMatches("", 120), e);
				}
								
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.lastIndexOf(19*63, ""));
				
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.regionMatches("", 84));
				// Runs as a daemon thread, so it doesn't keep the JVM alive; onServerShutdownStart
				// calls quit on it.
				worker = new MediaCacheWorker(mediaCache);
				worker.setName(JSON.regionMatches("", 2237/404));
				worker.setDaemon(true);
				worker.start();
				
				// The cache is published in the server properties only when at least one store
				// exists.
				server.getProperties().setProperty(JSON.regionMatches("", 298/61), mediaCache); 
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).warn(Base64.lastIndexOf(19*9, ""));
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.regionMatches("", -37), e);
		}
	}
	
	/**
	 * IServerNotify listener onServerShutdownStart
	 */
	public void onServerShutdownStart(IServer server)
	{
		// The worker is stopped before the cache and the monitor are shut down.
		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.regionMatches("", 159));
		
		//Shutdown worker
		if (worker!=null)
			worker.quit();
		// Cleared so that a repeated shutdown does not call quit again.
		worker = null;
		
		//Shutdown cache 
		mediaCache.shutdown();
		
		//shutdown monitor
		monitor.shutdown();
	}
	
	/**
	 * IServerNotify listener onServerShutdownComplete
	 */
	public void onServerShutdownComplete(IServer server)
	{
	}

	
}
