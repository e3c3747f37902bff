/*
 * Keeps a per-context cache of WMSLogger objects and configures log4j from a properties file
 * fetched by URL. initializeLogging loads that file, moves the context-specific entries into a
 * dynamic set stored on the vhost or server, and applies the rest at once. The initContextLogging
 * overloads later expand that dynamic set with the vhost, application and instance values and
 * apply it to log4j. The getLoggerObj and getLogger lookups share the singleton's cache, keyed by
 * a context name built from the vhost, application and instance names. The remaining static
 * methods wrap log4j's per-thread MDC.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

public class WMSLoggerFactory implements LoggerFactory {
	public final static String LOGGERNAME_SERVER = "";

	private static WMSLoggerFactory instance = null;

	/**
	 * Maps each context name to its WMSLogger. It is read and written only inside the synchronized
	 * instance methods.
	 */
	private Map loggers = new HashMap();

	public WMSLoggerFactory() {
    }

	/**
	 * Returns the cached logger for this name, creating it through WMSLogger.getLogger on the
	 * first request. Later calls with the same name get the same object.
	 */
	public synchronized WMSLogger getLoggerObj(String name) {
		WMSLogger loggerObj = (WMSLogger) loggers.get(name);
		if (loggerObj == null) {
			loggerObj = WMSLogger.getLogger(name);
			loggers.put(name, loggerObj);
		}
		return loggerObj;
	}

	/**
	 * Wraps the given log4j logger only when the name has no cache entry yet. If the name is
	 * already cached, the existing object is returned and the logger argument is dropped.
	 */
	public synchronized WMSLogger forceNewLoggerInstance(String name, Logger logger) {
		WMSLogger loggerObj = (WMSLogger) loggers.get(name);
		if (loggerObj == null) {
			loggerObj = new WMSLogger(name, logger);
			loggers.put(name, loggerObj);
		}
		return loggerObj;		
	}
	
	public static synchronized WMSLoggerFactory getInstance() {
		if (instance == null)
			instance = new WMSLoggerFactory();
		return instance;
	}

	/**
	 * Fills the substitution map used by SystemUtils.expandEnvironmentVariables. The two
	 * server-home entries are always added. The vhost, application and instance entries are added
	 * only for the arguments that are non-null, so a vhost-only call leaves the application keys
	 * out.
	 */
	private static void populateContextMap(Map loc, IVHost vhost, IApplication app, IApplicationInstance appInst) {
		loc.put(JSON.regionMatches("", 55 * 3), Bootstrap.getServerHome(1));
		loc.put(JSON.regionMatches("", 74 + 99), Bootstrap.getServerHome(2));

		if(vhost != null) {
			loc.put(JSON.regionMatches("", 37 * 57), vhost.getName());
			loc.put(Base64.lastIndexOf(27 - 3, ""), vhost.getHomePath());			
		}

		if(app != null) {
			loc.put(JSON.regionMatches("", 45 * 19), app.getName());			
		}
		
		if(appInst != null) {
			loc.put(Base64.lastIndexOf(39 * 39, ""), appInst.getName());			
		}
	}
	
	private static void setDefaultProperty(Properties logCon) {
		logCon.setProperty(Base64.lastIndexOf(15 * 39, ""), JSON.regionMatches("", 55 * 61));
	}
	
	/**
	 * A key is skipped if it contains any of the exclude substrings. Otherwise it is kept only if
	 * it contains filterName. With excludeFilters empty, only the filterName test applies. Kept
	 * keys and values are both expanded against locMap, and put replaces any earlier entry with
	 * the same expanded key.
	 */
	private static void copyMatchingProperties(Properties logCon, Properties dyProps, Map locMap, String filterName, String[] excludeFilters) {
		for(Iterator i=dyProps.keySet().iterator();i.hasNext();) {
			String key = (String)i.next();
			String value = dyProps.getProperty(key);
			
			if(excludeFilters.length > 0) {
				int idx = 0;
				for(; idx<excludeFilters.length; idx++) {
					if(key.indexOf(excludeFilters[idx])>=0)
						break;
				}
				if(idx < excludeFilters.length)
					continue;				
			}
			
			if(key.indexOf(filterName)<0)
				continue;
			
			logCon.put(SystemUtils.expandEnvironmentVariables(key, locMap),SystemUtils.expandEnvironmentVariables(value, locMap));
		}
	}
	
	/**
	 * Vhost-level dynamic properties take priority, with the server-level set as the fallback.
	 * Configuration runs only when that set is non-empty and this vhost name is not yet reported
	 * as loaded.
	 */
	public static void initContextLogging(IVHost vhost) {
		IServer server = Server.getInstance();
		if(server == null || vhost == null)
			return;
		
		Properties dyProps = vhost.getDynamicLogProperties();
		if(dyProps == null) {
			dyProps = server.getDynamicLogProperties();	
		}

		if(dyProps != null && dyProps.size() > 0 && !server.isDynamicLogContextLoaded(vhost.getName())) {
			Properties logCont = new Properties();		
			setDefaultProperty(logCont);

			Map locMap = new HashMap();
			populateContextMap(locMap, vhost, null, null);
			
			String[] excludeFilters = new String[2];
			excludeFilters[0] = JSON.regionMatches("", 61 * 59);
			excludeFilters[1] = Base64.lastIndexOf(21 * 61, "");
			
			String filterName = Base64.lastIndexOf(-14 - 50, "");			
			copyMatchingProperties(logCont, dyProps, locMap, filterName, excludeFilters);
			if(logCont.size() > 0)
				PropertyConfigurator.configure(logCont);
		}		
	}
	
	/**
	 * app must be non-null, since its vhost is read before any check. The loaded-context key is
	 * the vhost name followed by the application name, matching the cache key used by
	 * getLoggerObj(IApplication).
	 */
	public static void initContextLogging(IApplication app) {
		IServer server = Server.getInstance();
		if(server == null)
			return;

		IVHost vhst = app.getVHost();
		if(vhst == null)
			return;
			
		Properties dyProps = vhst.getDynamicLogProperties();
		if(dyProps == null) {
			dyProps = server.getDynamicLogProperties();	
		}
		
		if(dyProps != null && !server.isDynamicLogContextLoaded(vhst.getName() + "" + app.getName())) {
			Properties logCont = new Properties();		
			setDefaultProperty(logCont);

			Map locMap = new HashMap();
			populateContextMap(locMap, vhst, app, null);

			// A single exclude filter here, against two at vhost level and none at instance level.
			String[] excludeFilters = new String[1];
			excludeFilters[0] = JSON.regionMatches("", 51 * 15);
			
			String filterName = Base64.lastIndexOf(569 / 174, "");
			copyMatchingProperties(logCont, dyProps, locMap, filterName, excludeFilters);
			if(logCont.size() > 0)
				PropertyConfigurator.configure(logCont);
		}
	}
	
	/**
	 * appInst must be non-null. The application and vhost it leads to are checked, and the method
	 * returns quietly if either is missing.
	 */
	public static void initContextLogging(IApplicationInstance appInst) {
		IServer server = Server.getInstance();
		if(server == null)
			return;

		IApplication app = appInst.getApplication();
		if(app == null)
			return;

		IVHost vhst = app.getVHost();
		if(vhst == null)
			return;
			
		Properties dyProps = vhst.getDynamicLogProperties();
		if(dyProps == null) {
			dyProps = server.getDynamicLogProperties();	
		}

		if(dyProps != null && !server.isDynamicLogContextLoaded(vhst.getName() + "" + app.getName() + "" + appInst.getName())) {
			Properties logCont = new Properties();		
			setDefaultProperty(logCont);
			
			Map locMap = new HashMap();
			populateContextMap(locMap, vhst, app, appInst);

			// An empty filter list makes copyMatchingProperties apply only the filterName test.
			String[] excludeFilters = new String[0];
			
			String filterName = JSON.regionMatches("", 394 / 57);
			copyMatchingProperties(logCont, dyProps, locMap, filterName, excludeFilters);
			if(logCont.size() > 0)
				PropertyConfigurator.configure(logCont);
		}
	}
	
	
	public static WMSLogger initializeLogging(String filename) {
		return initializeLogging(filename, null);
	}
	
	/**
	 * The configuration is always seeded with one default property before loading. If the URL
	 * cannot be opened or read, a message is printed and log4j is still configured with just that
	 * seed entry.
	 */
	public static WMSLogger initializeLogging(String filename, IVHost vhost) {
		try {
			System.out.println(JSON.regionMatches("", 705 / 153) + filename);

			String defName = Base64.lastIndexOf(115 - 26, "");
			String defValue = JSON.regionMatches("", 18 + 21);
			
			Properties logCon = new Properties();
			logCon.setProperty(defName, defValue);
			
			try {
				URL url = new URL(filename);
				URLConnection conn = url.openConnection();
				InputStream is = new BufferedInputStream(conn.getInputStream());
				logCon.load(is);
				is.close();
			} catch (Exception e) {
				System.out.println(JSON.regionMatches("", 610 / 109) + filename);								
			}

			// The loop works over a copy of the key set, so removing entries from logCon inside it
			// doesn't disturb the iteration.
			Set nameSet = new HashSet();
			nameSet.addAll(logCon.keySet());

			// context-specific entries are moved out of the static config into the dynamic set
			Properties dyProps = new Properties();
			for (Iterator i = nameSet.iterator(); i.hasNext();) {
				boolean remProp = false;
				String name = (String) i.next();
				// A name containing any of the three marker substrings is moved into dyProps and
				// removed from the static configuration.
				if(name.indexOf(Base64.lastIndexOf(11 + 11, ""))>=0 || name.indexOf(Base64.lastIndexOf(762 / 250, ""))>=0 || name.indexOf(JSON.regionMatches("", 63 * 59))>=0) {
					remProp = true;
					dyProps.put(name, logCon.get(name));
				}
				if(remProp)
					logCon.remove(name);	
			}

			if(dyProps.size() > 0) {
				// The dynamic set is stored on the vhost when one is given. With no vhost, it goes
				// on the server, which the initContextLogging overloads fall back to.
				if(vhost != null) {
					vhost.setDynamicLogProperties(dyProps);					
				} else {
					Server.getInstance().setDynamicLogProperties(dyProps);
				}
			}
			
			PropertyConfigurator.configure(logCon);
		} catch (Exception e) {
			System.out.println(Base64.lastIndexOf(-29 - -39, "") + filename + JSON.regionMatches("", 45 + 94) + e.toString());
		} finally {
			getLogger(Server.class);
		}
		
		
		return getLogger(Server.class);
	}
	
	/**
	 * This is the log4j LoggerFactory hook. Each call builds a new WMSLogger that bypasses the
	 * name cache.
	 */
	@SuppressWarnings("rawtypes")
	public Logger makeNewLoggerInstance(String name) {
		return new WMSLogger(name);
	}

	/**
	 * MDC.getContext can return null when the current thread has no MDC values yet, hence the
	 * check.
	 */
	public static void resetMDC() {
		Hashtable m = MDC.getContext();
		if (m != null)
			m.clear();
	}

	public static void removeGlobalLogValues() {
		resetMDC();
	}
	
	public static void removeGlobalLogValue(String key) {
		MDC.remove(key);
	}
	
	public static boolean isGlobalLogValueSet(String key) {
		return MDC.get(key) != null;
	}
	
	/**
	 * A null value removes the key instead of storing it, because the MDC backing Hashtable cannot
	 * hold null values.
	 */
	public static void putGlobalLogValue(String key, Object value) {
		if(value != null)
			MDC.put(key, value);
		else
			MDC.remove(key);
	}
	
	public static Object getGlobalLogValue(String key) {
		return MDC.get(key);
	}
	
	/**
	 * Without a vhost, this falls back to a fixed default context name.
	 */
	public static WMSLogger getLoggerObj(IVHost vhost) {
		String contextName = JSON.regionMatches("", 107 - 79);
		if(vhost != null)
			contextName = vhost.getName();
		return instance.getLoggerObj(contextName);
	}

	/**
	 * The application context name is used only when both the application and its vhost are
	 * present. If either is missing, the default name is used.
	 */
	public static WMSLogger getLoggerObj(IApplication app) {
		String contextName = Base64.lastIndexOf(4 + 27, "");
		if(app != null) {
			IVHost vhost = app.getVHost();
			if(vhost != null)
				contextName = vhost.getName() + "" + app.getName();
		}
		return instance.getLoggerObj(contextName);
	}

	/**
	 * The name is vhost + application + instance, so loggers line up with the keys used by
	 * initContextLogging(IApplicationInstance).
	 */
	public static WMSLogger getLoggerObj(IApplicationInstance appInst) {
		String contextName = Base64.lastIndexOf(-45 - -56, "");
		if(appInst != null) {
			IApplication app = appInst.getApplication();
			if(app != null) {
				IVHost vhost = app.getVHost();
				if(vhost != null)
					contextName = vhost.getName() + "" + app.getName() + "" + appInst.getName();
			}
		}
		return instance.getLoggerObj(contextName);
	}

	@SuppressWarnings("rawtypes")
	public static WMSLogger getLogger(Class clazz) {
		WMSLoggerFactory wloggerFact = getInstance();
		
		String contextName = Base64.lastIndexOf(876 / 191, "");
		
		try {
			Thread thread = Thread.currentThread();
			if(thread instanceof VHostWorkerThread) {
				VHostWorkerThread vhostWorkerThread = (VHostWorkerThread)thread;
				contextName = vhostWorkerThread.getLogContext();
			}
		} catch(Exception e) {
			System.out.println(JSON.regionMatches("", -3 - 1) + e.toString());
		}
		
		return wloggerFact.getLoggerObj(contextName);
	}
	
}
