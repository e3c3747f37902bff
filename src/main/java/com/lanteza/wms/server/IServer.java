/*
 * Server-wide operations: listener registration, properties, thread pools and their core sizes,
 * command interface and REST settings, dynamic logging, overall and per-connection-type counters,
 * and control of virtual hosts by name.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostList;

import java.util.List;
import java.util.Properties;

public interface IServer
{
	public void addServerListener(IServerNotify listener);
	public void removeServerListener(IServerNotify listener);

	public WMSProperties getProperties();
	public WMSProperties getManagerProperties();
	public ServerTuningHandler getTuningHandler();

	/**
	 * In Server, a size of zero or less is replaced by the tuning handler's suggestion during
	 * startServer, so it has to be set before the server starts to take effect.
	 */
	public int getCoreHandlerPoolSize();
	public void setCoreHandlerPoolSize(int coreHandlerPoolSize);
	public int getCoreTransportPoolSize();
	public void setCoreTransportPoolSize(int coreTransportPoolSize);
	/**
	 * In Server these stay null until startServer builds the pools and become null again after
	 * stopServer.
	 */
	public ThreadPool getHandlerThreadPool();
	public ThreadPool getTransportThreadPool();

	public HostPort getCommandInterfaceHostPort();
	public void setCommandInterfaceHostPort(HostPort commandInterfaceHostPort);
	public String getDefaultStreamPrefix();
	public void setDefaultStreamPrefix(String defaultStreamPrefix);
	public String[] getUserAgents();
	public void setUserAgents(String[] userAgents);
	public List getAdminInterfaceObjectList();
	public UDPPortManager getUDPPortManager();
	public boolean isRestServerEnabled();
	public void setRestServerEnabled(boolean restServerEnabled);

	public Properties getDynamicLogProperties();
	public void setDynamicLogProperties(Properties dynamicLogProperties);
	/**
	 * In Server, the first call for a name returns false and records the name. Later calls return
	 * true until setDynamicLogProperties empties the record.
	 */
	public boolean isDynamicLogContextLoaded(String contextName);

	public IOPerformanceCounter getIoPerformanceCounter();
	/**
	 * In Server these index fixed arrays of size 8, so connectionType must be 0 to 7.
	 */
	public IOPerformanceCounter getIoPerformanceCounter(int connectionType);
	public ConnectionCounter getConnectionCounter();
	public ConnectionCounterSimple getConnectionCounter(int connectionType);

	public boolean isAcceptWOWZConnections();
	public boolean isInitiateWOWZConnections();

	public VHostList getVHostList();
	public void reloadVHostConfig();
	public boolean isVHostRunning(String vhostName);
	/**
	 * Both return false when the virtual host is already in the requested state. startVHost also
	 * returns false for a name that the list does not define.
	 */
	public boolean startVHost(String vhostName);
	public boolean stopVHost(String vhostName);

	public double getTimeRunningSeconds();
}
