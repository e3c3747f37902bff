/*
 * Gives access to an application: its named application instances, paths, properties, run time and
 * running state. It also provides connection and IO counters, overall or per connection type, and
 * can shut down the application or one instance. Listeners added here receive instance creation
 * and destruction through IApplicationInstanceNotify.
 */
package com.lanteza.wms.application;

import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.vhost.IVHost;
import java.util.List;
import com.lanteza.wms.vhost.VHost;

public interface IApplication
{
	public void addApplicationInstanceListener(IApplicationInstanceNotify applicationInstanceNotifier);
	public IApplicationInstance getAppInstance(String name);
	public List<String> getAppInstanceNames();
	public String getApplicationPath();
	public String getConfigPath();
	public ConnectionCounter getConnectionCounter();
	public ConnectionCounterSimple getConnectionCounter(int connectType);
	public IOPerformanceCounter getIoPerformanceCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int connectType);
	public String getName();
	public WMSProperties getProperties();
	public void getProtocolUsage(boolean[] httpCache);
	public double getTimeRunningSeconds();
	public IVHost getVHost();
	public boolean isAppInstanceLoaded(String name);
	public boolean isRunning();
	public void removeApplicationInstanceListener(IApplicationInstanceNotify applicationInstanceNotifier);
	public void shutdown(boolean forceClean);
	public void shutdownAppInstance(String appInstName);
}
