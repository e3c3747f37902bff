/*
 * Contract for the stats manager: started with a server and stopped, it holds the stats database
 * manager, rolls up a given database, reports whether it is enabled and logs at four levels.
 */
package com.lanteza.wms.stats;

import com.lanteza.wms.server.IServer;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;

public interface IStatsManager
{
	public void startManager(IServer server);
	public void stopManager();
	public void setStatsDatabaseManager(IStatsDatabaseManager statsDatabaseManager);
	public IStatsDatabaseManager getStatsDatabaseManager();
	public void setDebugLogging(boolean debugLogging);
	public void rollup(IStatsDatabase<?> database);
	public boolean isEnabled();
	public void logDebug(String message);
	public void logInfo(String message);
	public void logWarn(String message);
	public void logError(String message);
}
