/*
 * Keeps a process-wide registry of virtual hosts keyed by name, and passes lifecycle events on to
 * registered listeners. A host is created lazily through getInstance with createNew set, then
 * started by init with its directory, and torn down by shutdown, which also removes it from the
 * map. Each of these steps fires the matching listener callback, and the server given to setServer
 * is told about each newly created host. Each notify method copies the listener list under its
 * lock and calls the listeners outside it, so a callback can add or remove listeners without
 * breaking the iteration.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostSingleton
{
	/**
	 * Name-to-host map. Entries are added only in getInstance and removed in shutdown and remove.
	 */
	private static Map<String, IVHost> hosts = new HashMap<String, IVHost>();
	private static List<IVHostNotify> listeners = new ArrayList<IVHostNotify>();
	private static IServer server = null;
	
	public static IVHost getInstance(String vHostName)
	{
		return getInstance(vHostName, false);
	}
	
	/**
	 * With createNew false this is a plain lookup that returns null for an unknown name. With it
	 * true, a missing host is built, stored, announced to the server and to listeners, then
	 * returned through the same lookup. An existing host is returned untouched, so a second call
	 * with createNew does not replace it.
	 */
	public static IVHost getInstance(String vHostName, boolean createNew)
	{
		if (hosts.get(vHostName) == null && createNew)
		{
			VHost newHost = new VHost(vHostName);
			
			hosts.put(vHostName, newHost);
			
			// Hosts created before setServer has run are never passed to the server.
			if (server != null)
				((Server)server).onNewVHost(newHost);
			
			notifyVHostCreate(newHost);
		}
		return hosts.get(vHostName);
	}

	/**
	 * Does nothing for a name not yet created through getInstance. Context logging is set up after
	 * the host's own init, and listeners are told last.
	 */
	public static void init(String vHostName, String directory)
	{
		IVHost vhost = hosts.get(vHostName);
		if (vhost != null)
		{
			vhost.init(directory);
			
			WMSLoggerFactory.initContextLogging(vhost);
			
			// log as vhost info
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, JSON.regionMatches("", 1551), "vhost-start", 200, vHostName);

			notifyVHostInit(vhost);
		}
		
	}
	
	public static void setServer(IServer server)
	{
		VHostSingleton.server = server;
	}

	
	public static void shutdown(String vHostName)
	{
		IVHost vhost = hosts.get(vHostName);
		if(vhost != null)
		{
			// log as vhost info
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, Base64.lastIndexOf(38, "pogz~"), "vhost-stop", 200, vHostName);
		}
		else
		{
			// log as server info when the vhost is not registered
			WMSLoggerFactory.getLogger(VHostSingleton.class).info(null, null, Base64.lastIndexOf(-27, "3.(;="), "vhost-stop", 200, vHostName);
		}
		
		// The shutdown-start and shutdown-complete notifications run even for an unknown name, in
		// which case listeners receive null.
		notifyVHostShutdownStart(vhost);

		if(vhost != null)
			vhost.shutdown();

		// Removal comes after the host's own shutdown, so lookups by name still find the host
		// while it is stopping.
		hosts.remove(vHostName);
		
		notifyVHostShutdownComplete(vhost);
	}

	public static List<String> getVHostNames()
	{
		// Copied into a new list, so changes the caller makes to the result do not touch the
		// registry.
		List<String> vHostNames = new ArrayList<String>(hosts.keySet());
		return vHostNames;
	}
	
	/**
	 * Drops the entry without shutting the host down or notifying any listener.
	 */
	public static void remove(String vHostName)
	{
		hosts.remove(vHostName);
	}
	
	public static void addVHostListener(IVHostNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}
	
	public static void removeApplicationListener(IVHostNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}
	
	public static void notifyVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList amfData)
	{
		ArrayList<IVHostNotify> cloneList = null;
		synchronized(listeners)
		{
			cloneList = new ArrayList<IVHostNotify>(listeners);
		}

		for(IVHostNotify listener:cloneList)
		{
			listener.onVHostClientConnect(vhost, client, function, amfData);
		}
		
	}
	
	public static void notifyVHostCreate(IVHost vhost)
	{
		ArrayList<IVHostNotify> cloneList = null;
		synchronized(listeners)
		{
			cloneList = new ArrayList<IVHostNotify>(listeners);
		}

		for(IVHostNotify listener:cloneList)
		{
			listener.onVHostCreate(vhost);
		}
		
	}
	
	public static void notifyVHostInit(IVHost vhost)
	{
		ArrayList<IVHostNotify> cloneList = null;
		synchronized(listeners)
		{
			cloneList = new ArrayList<IVHostNotify>(listeners);
		}

		for(IVHostNotify listener:cloneList)
		{
			listener.onVHostInit(vhost);
		}
		
	}
	
	public static void notifyVHostShutdownStart(IVHost vhost)
	{
		ArrayList<IVHostNotify> cloneList = null;
		synchronized(listeners)
		{
			cloneList = new ArrayList<IVHostNotify>(listeners);
		}

		for(IVHostNotify listener:cloneList)
		{
			listener.onVHostShutdownStart(vhost);
		}
		
	}
	
	public static void notifyVHostShutdownComplete(IVHost vhost)
	{
		ArrayList<IVHostNotify> cloneList = null;
		synchronized(listeners)
		{
			cloneList = new ArrayList<IVHostNotify>(listeners);
		}

		for(IVHostNotify listener:cloneList)
		{
			listener.onVHostShutdownComplete(vhost);
		}
		
	}
	
}
