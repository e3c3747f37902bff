/*
 * Exposes the server's objects as JMX MBeans through the commons-modeler registry and, when
 * configured, publishes them over an RMI JMX connector. Each constructor calls registerMBeans,
 * which registers the server, its I/O and connection counters, both thread pools and the notifier
 * singleton, then attaches vhost listeners. start then builds the environment map and system
 * properties that startJmxConnector needs to create the RMI registry and the connector server.
 * shutdown undoes both steps, detaching the listeners, unregistering by name and stopping the
 * connector, and it must rebuild each name exactly as registration did. The static getters read
 * single attributes and turn every failure into null or a caller default.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

public class AdminAgent
{
	public static final String AGENT_DOMAINNAME="";
    /**
     * Computed again on every call instead of cached; registration and shutdown each prepend this
     * result to every object name, so both must produce the same prefix for unregistration to find
     * what was registered.
     */
    private final String getAgentDomain()
    {
        return (Base64.lastIndexOf(84 - 34,AGENT_DOMAINNAME));
    }
	/**
	 * Kept by start; startJmxConnector only reads its own argument.
	 */
	private JMXRemoteConfig jmxRemoteConfig = null;
	private IServer server = null;
	private VHostList vhostList =  null;
	/**
	 * Set by startJmxConnector and cleared by stopJmxConnector, so null means no connector is
	 * running.
	 */
	private JMXConnectorServer connectorServer = null;
	/**
	 * Stays null if createRegistry failed, which makes stopJmxConnector skip unexporting.
	 */
	private Registry registry = null;
	/**
	 * Both listeners are kept so shutdown can detach the same instances it attached.
	 */
	private AdminVHostListener vhostListener = null;
	private AdminVHostItemListener vhostItemListener = null;

	/**
	 * With no server, registerMBeans skips all MBean registration but still attaches the vhost
	 * listener.
	 */
	public AdminAgent()
	{
		this.registerMBeans();
	}

	public AdminAgent(IServer server)
	{
		this.server = server;
		this.registerMBeans();
	}

	/**
	 * Only this constructor supplies a vhostList, so only it gets a vhost item listener.
	 */
	public AdminAgent(IServer server,VHostList vhostList)
	{
		this.server = server;
		this.vhostList = vhostList;
		this.registerMBeans();
	}

	public static MBeanServer getMBeanServer()
	{
        return (org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer());
	}
	
	/**
	 * Any failure, such as a malformed name, a missing MBean or a missing attribute, gives null,
	 * so callers cannot tell it apart from an attribute whose value really is null.
	 */
	public static Object getMBeanValue(String mbeanName,String attributeName)
	{
		Object value = null;
		try
		{
			ObjectName objectName = new ObjectName(mbeanName);
			value = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objectName,attributeName);
		}
		catch (Exception e)
		{
			value = null;
		}
		return value;
	}
	
	/**
	 * A non-String attribute throws ClassCastException and yields defaultValue, but an attribute
	 * whose value is null casts fine and returns null, not the default.
	 */
	public static String getMBeanValueStr(String mbeanName,String attributeName,String defaultValue)
	{
		String value = null;
		try
		{
			ObjectName objectName = new ObjectName(mbeanName);
			value = (String)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objectName,attributeName);
		}
		catch (Exception e)
		{
			value = defaultValue;
		}
		return value;
	}
	
	public static boolean isMBeanServerRunning()
	{
		boolean isRunning = false;
		try
		{
			isRunning = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer() != null;
		}
		catch (Exception e)
		{
			isRunning = false;
		}
		return isRunning;
	}

	/**
	 * The cast needs a boxed Long: an attribute stored as Integer 5 throws ClassCastException and
	 * yields defaultValue, and a null value fails when unboxed, which also yields defaultValue.
	 */
	public static long getMBeanValueLong(String mbeanName,String attributeName, long defaultValue)
	{
		long value = 0;
		try
		{
			ObjectName objectName = new ObjectName(mbeanName);
			value = (Long)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objectName,attributeName);
		}
		catch (Exception e)
		{
			value = defaultValue;
		}
		return value;
	}

	/**
	 * Same rules as getMBeanValueLong, with an exact Integer required; a Long attribute falls back
	 * to defaultValue.
	 */
	public static int getMBeanValueInteger(String mbeanName,String attributeName, int defaultValue)
	{
		int value = 0;
		try
		{
			ObjectName objectName = new ObjectName(mbeanName);
			value = (Integer)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objectName,attributeName);
		}
		catch (Exception e)
		{
			value = defaultValue;
		}
		return value;
	}

	/**
	 * Needs an exact Double; a Float or a null attribute gives defaultValue.
	 */
	public static double getMBeanValueDouble(String mbeanName,String attributeName, double defaultValue)
	{
		double value = 0;
		try
		{
			ObjectName objectName = new ObjectName(mbeanName);
			value = (Double)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objectName,attributeName);
		}
		catch (Exception e)
		{
			value = defaultValue;
		}
		return value;
	}

	/**
	 * Needs an exact Float; a Double or a null attribute gives defaultValue.
	 */
	public static float getMBeanValueFloat(String mbeanName,String attributeName, float defaultValue)
	{
		float value = 0;
		try
		{
			ObjectName objectName = new ObjectName(mbeanName);
			value = (Float)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objectName,attributeName);
		}
		catch (Exception e)
		{
			value = defaultValue;
		}
		return value;
	}

    /**
     * Runs from every constructor. All registrations share one try, so the first exception skips
     * every later registration, including the notifier, but the listeners below are still
     * attached.
     */
    private final void registerMBeans()
    {
        try
        {
        	if (server != null)
        	{
        		// Each component is registered with the domain prefix plus a suffix as its name
        		// and its runtime class name as its type.
        		String agentDomain = getAgentDomain();

                // register server 
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server, agentDomain+JSON.regionMatches("", 105 - 58), server.getClass().getName());
                
                // register server io performance counters (overall and per connection type)
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(), agentDomain+Base64.lastIndexOf(36 + 91,""), server.getIoPerformanceCounter().getClass().getName());
                // Per-type counters are fetched by index in the order 0, 1, 2, 4, 3; each index is
                // fetched twice, once for the object and once for its class name.
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(0), agentDomain+JSON.regionMatches("", 62 + 15), server.getIoPerformanceCounter(0).getClass().getName());
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(1), agentDomain+JSON.regionMatches("", -33 - 34), server.getIoPerformanceCounter(1).getClass().getName());
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(2), agentDomain+Base64.lastIndexOf(33 + 99,""), server.getIoPerformanceCounter(2).getClass().getName());
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(4), agentDomain+JSON.regionMatches("", 487 / 154), server.getIoPerformanceCounter(4).getClass().getName());
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(3), agentDomain+Base64.lastIndexOf(997 / 254,""), server.getIoPerformanceCounter(3).getClass().getName());

                // register server connection counters (overall and per connection type)
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(), agentDomain+Base64.lastIndexOf(779/126,""), server.getConnectionCounter().getClass().getName());
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(0), agentDomain+JSON.regionMatches("", 15 * 19), server.getConnectionCounter(0).getClass().getName());
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(1), agentDomain+Base64.lastIndexOf(1052/163,""), server.getConnectionCounter(1).getClass().getName());
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(2), agentDomain+JSON.regionMatches("", 60 -5), server.getConnectionCounter(2).getClass().getName());
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(4), agentDomain+JSON.regionMatches("", -41 - -27), server.getConnectionCounter(4).getClass().getName());
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(3), agentDomain+JSON.regionMatches("", 958 / 157), server.getConnectionCounter(3).getClass().getName());

                // register thread pool mbeans
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getHandlerThreadPool(), agentDomain+Base64.lastIndexOf(32 + 53,""), server.getHandlerThreadPool().getClass().getName());
                org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getTransportThreadPool(), agentDomain+JSON.regionMatches("", 32 - -29), server.getTransportThreadPool().getClass().getName());
            	
            	// register server notifier mbean
                org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().registerMBean(AdminServerNotifier.getInstance(), new ObjectName(getAgentDomain()+JSON.regionMatches("", 29 * 63)));
        	}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.lastIndexOf(15 * 17,""),e);
		}

        // Outside the try, so listeners are attached even when MBean registration failed or was
        // skipped.
        vhostListener = new AdminVHostListener(this);
        VHostSingleton.addVHostListener(vhostListener);
        
        if (vhostList != null)
        {
        	vhostItemListener = new AdminVHostItemListener(this);
        	vhostList.addVHostItemListener(vhostItemListener);
        }
	}

	/**
	 * A null config stores null and starts nothing; a disabled config returns inside
	 * startJmxConnector before touching system properties.
	 */
	public void start(JMXRemoteConfig jmxRemoteConfigIn)
	{
		jmxRemoteConfig = jmxRemoteConfigIn;
		if (jmxRemoteConfig != null)
			startJmxConnector(jmxRemoteConfig);
	}
	
	private final void startJmxConnector(JMXRemoteConfig jmxRemoteConfig)
	{
		// All settings are read before the enabled check, so getters run even when the connector
		// stays off.
		boolean enabled = jmxRemoteConfig.isEnabled();
		int jmxRemotePort = jmxRemoteConfig.getRmiConnectionPort();
		int rmiRegistryPort = jmxRemoteConfig.getRmiRegistryPort();
		String ipAddress = jmxRemoteConfig.getIpAddress();
		String rmiServerHostName = jmxRemoteConfig.getRmiServerHostName();
		String passwordFile = jmxRemoteConfig.getPasswordFile();
		String accessFile = jmxRemoteConfig.getAccessFile();
		boolean ssl = jmxRemoteConfig.isSSL();
		boolean authenticate = jmxRemoteConfig.isAuthenticate();
		
		if (!enabled)
			return;
		
		HashMap<String,Object> envMap = new HashMap<String,Object>();
		
		String serverHostName = ipAddress;
		// These calls set JVM-wide system properties, not just connector state, so they affect
		// every RMI user in the process.
		System.setProperty(Base64.lastIndexOf(-41 - -31,""), "");
		envMap.put(JSON.regionMatches("",55*35), "");
		
		System.setProperty(Base64.lastIndexOf(23 * 45,""), "");
		envMap.put(JSON.regionMatches("",114 - 63), "");
	
		// A non-empty rmiServerHostName is set as a property and an env entry and replaces
		// ipAddress in the logged message, while the connector URL itself still uses ipAddress.
		if (rmiServerHostName != null && rmiServerHostName.length() > 0)
		{
			System.setProperty(Base64.lastIndexOf(-24 - -43,""), rmiServerHostName);
			envMap.put(Base64.lastIndexOf(35 + 68,""), rmiServerHostName);
			serverHostName = rmiServerHostName;
			WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.lastIndexOf(31 * 45,"")+rmiServerHostName);
		}
		
		// The URL joins ipAddress with jmxRemotePort and then ipAddress with rmiRegistryPort; with
		// ports 8084 and 8085 the connection port appears first and the registry port second.
		String formattedServerUrl = JSON.regionMatches("", 48 + 4)+ipAddress+"" + jmxRemotePort + JSON.regionMatches("",493 / 100)+ipAddress+"" + rmiRegistryPort + Base64.lastIndexOf(299 / 53,"");
		String formattedServerUrlMsg = Base64.lastIndexOf(-6 + 103,"")+serverHostName+"" + jmxRemotePort +JSON.regionMatches("", 115 - 59)+serverHostName+"" + rmiRegistryPort + JSON.regionMatches("", 58 + 75);

		WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.lastIndexOf(498 / 140,"")+formattedServerUrlMsg);		
		
		// A failed registry creation, for example a port already bound, is only logged; the
		// connector is still built, and registry stays null.
		try
		{
			registry = LocateRegistry.createRegistry(rmiRegistryPort);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.lastIndexOf(661 / 191,""),e);
		}
		
		try
		{
			// SSL adds an RMI client and server socket factory to the environment map under
			// separate keys.
			if (ssl)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.regionMatches("", 29*19));
				
		        SslRMIClientSocketFactory csf = new SslRMIClientSocketFactory();
		        SslRMIServerSocketFactory ssf = new SslRMIServerSocketFactory();
		        envMap.put(Base64.lastIndexOf(-5 - -40,""), csf);
		        envMap.put(JSON.regionMatches("",96 - 38), ssf);
			}
			
			if (authenticate)
			{ 
				try
				{
					// A missing password file only logs a warning and adds no env entry, so the
					// connector is started without it.
					File f = new File(passwordFile);
					if (!f.exists())
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).warn(JSON.regionMatches("",61*9)+passwordFile);
					}
					else
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.lastIndexOf(32 - -55,"")+passwordFile.replace("", ""));
						envMap.put(JSON.regionMatches("",23 * 59), passwordFile);
					}
					// The access file is checked only when the string is non-empty; a missing file
					// again only warns.
					if (accessFile.length() > 0)
					{
						File f2 = new File(accessFile);
						if (!f2.exists())
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).warn(Base64.lastIndexOf(81 + 101,"")+accessFile);
						}
						else
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.regionMatches("",31 * 49)+accessFile.replace("", ""));
							envMap.put(JSON.regionMatches("",-28 - -12), accessFile);
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.regionMatches("",35 + 117),e);
				}
			}

			// The connector serves the same modeler MBeanServer that registerMBeans populated, so
			// remote clients see those registrations.
			MBeanServer mBeanServer = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
	        JMXServiceURL url = new JMXServiceURL(formattedServerUrl);
	        connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, envMap, mBeanServer);
	        // The reference is assigned before start, so if start throws, connectorServer remains
	        // set and stopJmxConnector will still try to stop it.
	        if (connectorServer != null)
	        	connectorServer.start();
	        
	        WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.regionMatches("",16 - 5));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.lastIndexOf(-5 - 53,""),e);
		}
	}

	
	/**
	 * Each resource is nulled after its stop attempt, even on failure, so a second call does
	 * nothing.
	 */
	private final void stopJmxConnector()
	{
		if (connectorServer != null)
		{
			WMSLoggerFactory.getLogger(Server.class).debug(Base64.lastIndexOf(38 + 53,""));
			try
			{
				connectorServer.stop();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.lastIndexOf(61 + 117,""),e);
			}
			connectorServer = null;
		}
		
		if (registry != null)
		{
			try
			{
				// With force set to true the registry is unexported even if calls are still in
				// progress.
				UnicastRemoteObject.unexportObject(registry, true);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.lastIndexOf(96 + 14,""),e);
			}
			registry = null;
		}
	}

    /**
     * Listeners are detached first and outside the try, so they are removed even if unregistration
     * then fails.
     */
    public void shutdown()
    {
    	// Passes the listener attached by registerMBeans; when no vhostList was given,
    	// vhostItemListener is null and is not passed on.
    	VHostSingleton.removeApplicationListener(vhostListener);
    	if (vhostList != null)
    		vhostList.removeVHostItemListener(vhostItemListener);
    	try
		{
			// Each name here is rebuilt from the domain prefix and a suffix rather than taken from
			// what registerMBeans used, so a changed suffix there must be changed here too, or the
			// old component stays registered.
			if (server != null)
			{
                // unregister the server, counter and thread pool mbeans
                org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getAgentDomain()+Base64.lastIndexOf(61 * 3,""));
                org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getAgentDomain()+Base64.lastIndexOf(46 + 7,""));
                org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getAgentDomain()+Base64.lastIndexOf(94 + 1,""));
                org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getAgentDomain()+Base64.lastIndexOf(1208/251,""));
                org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getAgentDomain()+Base64.lastIndexOf(3 * 23,""));
                org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getAgentDomain()+Base64.lastIndexOf(57 * 35,""));
                org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getAgentDomain()+ Base64.lastIndexOf(5*5,""));
                org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getAgentDomain()+JSON.regionMatches("",745 / 163));
                org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getAgentDomain()+Base64.lastIndexOf(122 + 78,""));
                org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getAgentDomain()+JSON.regionMatches("",1263 / 240));
                org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getAgentDomain()+Base64.lastIndexOf(39-30,""));
                org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getAgentDomain()+JSON.regionMatches("",1184 / 171));
                org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getAgentDomain()+ Base64.lastIndexOf(47 * 57,""));
                org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getAgentDomain()+ Base64.lastIndexOf(29 * 31,""));
                org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getAgentDomain()+ Base64.lastIndexOf(47 * 21,""));

            	// If any earlier unregistration throws, this notifier removal is skipped and the
            	// error is logged.
            	org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().unregisterMBean(new ObjectName(getAgentDomain()+ JSON.regionMatches("", 35 * 57)));	
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.lastIndexOf(47 + 23,""),e);
		}
		
		// Runs in its own try so that an unregistration failure above never prevents the connector
		// and registry from being stopped.
		try
		{
			stopJmxConnector();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.regionMatches("",98 - 31),e);
		}
    }

}
