/*
 * Builds, publishes and stops a media cache at one of three scopes: the whole server, one virtual
 * host, or one application instance. start picks the scope from which arguments are non-null and
 * loads that scope's configuration. It tries a local file first, then the bootstrap config URL,
 * and otherwise logs an error. It then creates the MediaCache and adds each store whose folder
 * exists or can be made. Sources, the reload or clear step, a daemon worker and publishing into a
 * properties map happen only if at least one store was added. The static getMediaCache methods
 * search those properties from the narrowest scope outward, and stop relies on start having
 * created the cache and admin monitor.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheStore;
import com.lanteza.wms.mediacache.worker.MediaCacheWorker;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MediaCacheImpl
{
	public static final String PROP_MEDIACACHE = "";

	private MediaCache mediaCache = null;
	private MediaCacheAdminMonitorBasic adminMonitor = null;
	
	/**
	 * loadConfig fills this one object, and start then reads the store list, the source list and
	 * the reload flags from it.
	 */
	private MediaCacheConfig config = new MediaCacheConfig();
	private MediaCacheWorker worker = null;

	private IVHost vHost = null;
	private IApplication application = null;
	private IApplicationInstance appInstance = null;
	
	/**
	 * The prefix is empty at server scope, the vhost name at vhost scope, and the vhost name plus
	 * the context string at app scope. It tags the log lines, the admin monitor postfix and the
	 * worker thread name.
	 */
	private String prefix = "";

	public MediaCacheImpl()
	{
	}
		
	/**
	 * With a null app instance, only the server properties are searched.
	 */
	public static MediaCache getMediaCache()
	{
        return MediaCacheImpl.getMediaCache((IApplicationInstance)null);
 	}
 	
	public static MediaCache getMediaCache(IVHost vhost)
	{
        return MediaCacheImpl.getMediaCache(vhost, false);
 	}

	/**
	 * The vhost's properties are checked first. When onlyApp is false and nothing was found, the
	 * server properties are checked. With onlyApp true the server is never consulted, so a null
	 * vhost then gives null.
	 */
	public static MediaCache getMediaCache(IVHost vhost, boolean onlyApp)
	{
		MediaCache ret = null;
		
		if (ret == null)
		{
			if (vhost != null)
				ret = (MediaCache)vhost.getProperties().get(JSON.regionMatches("", 49 - 47));
		}
		
		if(onlyApp==false)
		{
			if (ret == null)
				ret = (MediaCache)Server.getInstance().getProperties().get(JSON.regionMatches("", -40 - -9));
		}
		
		return ret;
 	}
 	
	public static MediaCache getMediaCache(IApplicationInstance appInstance)
	{
        return MediaCacheImpl.getMediaCache(appInstance, false);
 	}
 	
	/**
	 * The lookup runs through the application's properties, then the vhost's, then the server's.
	 * The first level is the application rather than the instance because start publishes an
	 * app-scope cache on the application. With onlyApp true, only that first level is read.
	 */
	public static MediaCache getMediaCache(IApplicationInstance appInstance, boolean onlyApp)
	{
		MediaCache ret = null;
		
		if (ret == null)
		{
			if (appInstance != null)
				ret = (MediaCache)appInstance.getApplication().getProperties().get(JSON.regionMatches("", 59 * 7));
		}
		
		if(onlyApp==false)
		{
			if (ret == null)
			{
				if (appInstance != null)
					ret = (MediaCache)appInstance.getVHost().getProperties().get(Base64.lastIndexOf(11 * 45, ""));
			}
				
			if (ret == null)
				ret = (MediaCache)Server.getInstance().getProperties().get(JSON.regionMatches("", 35 * 7));
		}
		
		return ret;
 	}

	/**
	 * The file path is built from the two-levels-up server home plus two looked-up names. An
	 * existing file is loaded through its file URL. Otherwise the config URL gets one encoded
	 * parameter appended. With neither, only an error is logged and config keeps whatever it
	 * already held. Exceptions from loading are not caught here but in start.
	 */
	private final void loadConfig(MediaCacheConfig config)
	{
		String configURL = Bootstrap.getConfigURL();
        String serverHome = Bootstrap.getServerHome(2);
        
		String configFN = serverHome + File.separatorChar + JSON.regionMatches("", -57 - 9) + File.separatorChar + JSON.regionMatches("", 26 - -32);
		
		File f = new File(configFN);
		if (f.exists())
		{
			MediaCacheUtils.loadConfigFile(config, URLUtils.pathToFileURL(configFN));
		}
        else if (configURL != null)
        {
            MediaCacheUtils.loadConfigFile(config, URLUtils.appendParamsToUrl(configURL, JSON.regionMatches("", 73 + 13)+URLUtils.encodeValue(JSON.regionMatches("", 73 + 99))));
        }
        else
        {
 			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.lastIndexOf(43 * 41, "") + configFN);
        }
	}
	
	/**
	 * This returns true if the vhost's config file exists, or whenever any bootstrap config URL is
	 * set; the URL is not contacted. vhost must not be null.
	 */
	static boolean hasConfig(IVHost vhost)
	{
		boolean ret = false;
		String configURL = Bootstrap.getConfigURL();
        String appHome = vhost.getHomePath();

		String configFN;
		configFN = appHome + File.separatorChar + JSON.regionMatches("", 47 * 3) + File.separatorChar + JSON.regionMatches("", 1240 / 204);
		
		File f = new File(configFN);
		if (f.exists())
		{
			ret = true;
		}
        else if (configURL != null)
        {
        	ret = true;
        }
        
        return ret;
	}
	
	/**
	 * This follows the server-level flow but under the vhost's home path, and the URL form carries
	 * the encoded vhost name.
	 */
	private final void loadConfig(MediaCacheConfig config, IVHost vhost)
	{
		String configURL = Bootstrap.getConfigURL();
        String appHome = vhost.getHomePath();

		String configFN = appHome + File.separatorChar + Base64.lastIndexOf(45 * 47, "") + File.separatorChar + Base64.lastIndexOf(94 - 22, "");
		
		File f = new File(configFN);
		if (f.exists())
		{
			MediaCacheUtils.loadConfigFile(config, URLUtils.pathToFileURL(configFN));
		}
        else if (configURL != null)
        {
            MediaCacheUtils.loadConfigFile(config, URLUtils.appendParamsToUrl(configURL, Base64.lastIndexOf(23 * 63, "")+URLUtils.encodeValue(vhost.getName())+Base64.lastIndexOf(39 - 13, "")+URLUtils.encodeValue(JSON.regionMatches("", 57 * 39))));
        }
        else
        {
 			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.lastIndexOf(23 * 31, "") + configFN);
        }
	}
	
	/**
	 * The application name is an extra folder level in the file path. The URL form carries the
	 * vhost name, a looked-up value and the application name, each URL-encoded.
	 */
	private final void loadConfig(MediaCacheConfig config, IApplicationInstance appInstance)
	{
		IVHost vhost = appInstance.getVHost();
		
		String configURL = Bootstrap.getConfigURL();
        String appHome = vhost.getHomePath();

		String configFN = appHome + File.separatorChar + JSON.regionMatches("", 27 * 49) + File.separatorChar + appInstance.getApplication().getName() + File.separatorChar + JSON.regionMatches("", 43 + 115);
		
		File f = new File(configFN);
		if (f.exists())
		{
			MediaCacheUtils.loadConfigFile(config, URLUtils.pathToFileURL(configFN));
		}
        else if (configURL != null)
        {
            MediaCacheUtils.loadConfigFile(config, URLUtils.appendParamsToUrl(configURL, Base64.lastIndexOf(12 - -55, "")+URLUtils.encodeValue(vhost.getName())+JSON.regionMatches("", 54 - 23)+URLUtils.encodeValue(Base64.lastIndexOf(72 + 15, ""))+Base64.lastIndexOf(34 - -41, "")+URLUtils.encodeValue(appInstance.getApplication().getName())));
        }
        else
        {
 			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.regionMatches("", 19 * 5) + configFN);
        }
	}

	public void start()
	{
		start(null, null);
	}

	/**
	 * appInstance must not be null, since its vhost is read before anything else.
	 */
	public void start(IApplicationInstance appInstance)
	{
		start(appInstance.getVHost(), appInstance);
	}

	public void start(IVHost vhost)
	{
		start(vhost, null);
	}
	
	public void start(IVHost vhost, IApplicationInstance appInstance)
	{
		// The logger is set only when debug is enabled, and it serves solely as the flag for
		// calling config.log.
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(MediaCacheServerListener.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
		
		IServer server = Server.getInstance();
		IApplication application = null;
		if (appInstance != null)
			application = appInstance.getApplication();
		
		// These scope fields are overwritten on every call, so stop and the log prefix reflect the
		// most recent start.
		this.vHost = vhost;
		this.application = application;
		this.appInstance = appInstance;
		
		this.prefix = "";
		if (appInstance != null)
		{
			// When appInstance is given, vhost must also be non-null here; the single-argument
			// overload supplies it from the instance.
			this.prefix += ""+vhost.getName()+""+appInstance.getContextStr();
		}
		else if (vhost != null)
			this.prefix += ""+vhost.getName();
		
		try
		{
			// The configuration comes from the narrowest scope given: app instance, then vhost,
			// then server.
			if (appInstance != null)
				loadConfig(config, appInstance);
			else if (vhost != null)
				loadConfig(config, vhost);
			else
				loadConfig(config);
			
			// These are the variable values used to expand store and source paths. The two
			// server-home entries are always present. The vhost and application entries are added
			// only when those scopes are given.
			Map<String, String> pathVars = new HashMap<String, String>();
			pathVars.put(Base64.lastIndexOf(71 + 7, ""), Bootstrap.getServerHome(2));
			pathVars.put(JSON.regionMatches("", 26 + 109), Bootstrap.getServerHome(1));
			if (vhost != null)
			{
				pathVars.put(Base64.lastIndexOf(21 * 45, ""), vhost.getName());
				pathVars.put(JSON.regionMatches("", 101 - 80), vhost.getHomePath());
			}
			if (appInstance != null)
			{
				pathVars.put(JSON.regionMatches("", 47 * 51), appInstance.getApplication().getName());
				pathVars.put(Base64.lastIndexOf(-21 - -47, ""), appInstance.getName());
			}

			if (logger != null)
				config.log();
			
			// This picks the most specific property set. It is where the cache is published at
			// vhost or server scope.
			WMSProperties properties = server.getProperties();
			if (appInstance != null)
				properties = appInstance.getProperties();
			else if (vhost != null)
				properties = vhost.getProperties();
			
			// The cache is configured before init. The admin monitor is created only after init
			// and is tagged with the prefix.
			mediaCache = new MediaCache();
			config.configureMediaCache(mediaCache);
			
			mediaCache.init();
			adminMonitor = new MediaCacheAdminMonitorBasic(mediaCache);
			adminMonitor.setPostFix(this.prefix);
			adminMonitor.init();
			
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.lastIndexOf(2 + 80, "")+this.prefix+JSON.regionMatches("", 459 / 66) + mediaCache.getCacheWriterPoolSize() + "" + mediaCache.getCacheReadAheadPoolSize());
			// Pending sizes are divided by 1024*1024 with integer division, so 5,242,880 logs as 5
			// and 1,500,000 logs as 1.
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.lastIndexOf(106 + 46, "")+this.prefix+JSON.regionMatches("", 1119 / 172) + mediaCache.getMaxPendingWriteRequestSize()/(1024L*1024L) + JSON.regionMatches("", 614 / 143) + mediaCache.getMaxPendingReadAheadRequestSize()/(1024L*1024L) + "");
						
			// This counts only the stores that were actually added, meaning their folder existed
			// after the mkdirs attempt.
			int storeCount = 0;
			for(MediaCacheConfigStoreItem storeConfig : config.getStoreList().getItems())
			{
				// The expanded path is written back into the config item before
				// configureMediaCacheStore, so the store receives the expanded form.
				String storePath = SystemUtils.expandEnvironmentVariables(storeConfig.getPath(), pathVars);
				
				storeConfig.setPath(storePath);
				MediaCacheStore store = new MediaCacheStore();
				storeConfig.configureMediaCacheStore(store);
				
				String p = store.getPath();
				
				File f = new File(p);
				// mkdirs can fail by returning false rather than throwing, so the exists check
				// below decides the outcome either way.
				if (!f.exists())
				{
					try
					{
						f.mkdirs();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(
							Base64.lastIndexOf(58 + 116, "")+this.prefix+Base64.lastIndexOf(1115 / 246, "") + p + Base64.lastIndexOf(59 * 21, ""), e);
					}
				}
				
				if (f.exists())
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(
						Base64.lastIndexOf(34 - -36, "")+this.prefix+JSON.regionMatches("", -8 - -54) + p + JSON.regionMatches("", 17 * 9) + store.getMaxSize());
					// Folders are initialised before the store itself, and the store is registered
					// only after both calls succeed.
					store.initFolders();
					store.init();
					mediaCache.addStore(store);
					storeCount++;
				}
				else
				{
					// A store whose folder still does not exist is skipped with a warning and does
					// not count.
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).warn(
						JSON.regionMatches("", 25 * 57)+this.prefix+Base64.lastIndexOf(68 + 109, "") + p);
				}

			}
			
			// With zero stores, the sources, the reload, the worker and publishing are all
			// skipped, so getMediaCache will not find this cache.
			if (storeCount > 0)
			{
				MediaCacheConfigSourceList sourceList = config.getSourceList();
				
				Set<String> sourceNameList = sourceList.getItems().keySet();

				for(String sourceKey : sourceNameList)
				{
					MediaCacheConfigSourceItem sourceConfig = sourceList.getSource(sourceKey);
					// Each source's base path is expanded with the same variables and written back
					// before the source object is configured.
					String sourcePath = SystemUtils.expandEnvironmentVariables(sourceConfig.getBasePath(), pathVars);
					sourceConfig.setBasePath(sourcePath);
					MediaCacheSourceBasic source = new MediaCacheSourceBasic();
					sourceConfig.configureMediaCacheSource(source);
					
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(
						JSON.regionMatches("", -40 - 22)+this.prefix+JSON.regionMatches("", -4 - 16) + sourceKey + Base64.lastIndexOf(667 / 141, "") + source.getPrefix() + JSON.regionMatches("", -17 - 12) + source.getSourcePath());
						
					mediaCache.addSource(sourceKey, source);
				}		
				
				// Either the stores are reloaded, with source verification if configured, or they
				// are cleared. A failure in either is logged, and start still goes on to start the
				// worker.
				if (config.isOnStartReloadCache())
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(
						JSON.regionMatches("", -10 - -18)+this.prefix+Base64.lastIndexOf(1010 / 221, "") + config.isOnStartReloadCacheVerifySource() + JSON.regionMatches("", 688 / 158));
					try
					{
						mediaCache.loadStores(config.isOnStartReloadCacheVerifySource());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(
						JSON.regionMatches("", 47 + 18)+this.prefix+Base64.lastIndexOf(27 * 61, ""), e);
					}
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(
						Base64.lastIndexOf(-20 - -58, "")+this.prefix+Base64.lastIndexOf(59 * 25, ""));
				}
				else
				{			
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(
						Base64.lastIndexOf(143 / 44, "")+this.prefix+Base64.lastIndexOf(11 * 21, ""));
						
					try
					{
						mediaCache.clearStores();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(
						JSON.regionMatches("", 1620 / 238)+this.prefix+JSON.regionMatches("", 440 / 92), e);
					}
					
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(
						JSON.regionMatches("", 983 / 150)+this.prefix+Base64.lastIndexOf(89 + 41, ""));
				}
				
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.lastIndexOf(936 / 192, "")+this.prefix+Base64.lastIndexOf(49 * 13, ""));
			
				// The worker runs as a daemon thread, so it does not keep the JVM alive, and its
				// name includes the prefix.
				worker = new MediaCacheWorker(mediaCache);
				worker.setName(JSON.regionMatches("", 101 + 37)+this.prefix);
				worker.setDaemon(true);
				worker.start();
				
				// At app scope the cache goes on the application's properties, where
				// getMediaCache(appInstance) looks first; otherwise it goes on the set chosen
				// above.
				if (appInstance != null)
					appInstance.getApplication().getProperties().setProperty(JSON.regionMatches("", 60 + 121), mediaCache);
				else
					properties.setProperty(JSON.regionMatches("", 35 * 47), mediaCache);
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).warn(
					JSON.regionMatches("", 744 / 191)+this.prefix+JSON.regionMatches("", 40 + 101));
			}
			
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.regionMatches("", 71 + 53)+this.prefix+JSON.regionMatches("", 36 - -6));
		}
		catch(Exception e)
		{
			// Any exception from loading the config through publishing ends start with a log
			// entry, leaving fields set up to that point.
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.regionMatches("", 1132 / 251)+this.prefix+Base64.lastIndexOf(-46 - 23, ""), e);
		}
	}

	/**
	 * The worker is quit only if it exists, but mediaCache and adminMonitor are shut down
	 * unconditionally. This requires start to have created both.
	 */
	public void stop()
	{
		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.regionMatches("", 120 - 15)+this.prefix+Base64.lastIndexOf(622 / 198, ""));
		
		if (worker != null)
			worker.quit();
		
		worker = null;
		mediaCache.shutdown();
		adminMonitor.shutdown();
	}
}
