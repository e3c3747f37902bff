/*
 * Contract for getting and deleting the stats databases of an application, a virtual host, the
 * server and the machine under a storage root, and for checking that storage is available.
 */
package com.lanteza.wms.stats.database;

@SuppressWarnings("rawtypes")
public interface IStatsDatabaseManager
{
	public void setStorageRoot(String storageRoot);
	public boolean isStorageAvailable();
	public IStatsDatabase applicationGetDatabase(String vhost, String application);
	public IStatsDatabase vhostGetDatabase(String vhost);
	public IStatsDatabase serverGetDatabase();
	public IStatsDatabase machineGetDatabase();
	public void serverDeleteDatabase();
	public void machineDeleteDatabase();
	public void vhostDeleteDatabase(String vhost);
	public void applicationDeleteDatabase(String vhost, String application);
	public void setDebugLogging(boolean debugLogging);
	public void checkStorage();
}
