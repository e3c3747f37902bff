/*
 * Server-scope database over StatsEntryServer entries; the constructor only sets the inherited
 * className.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stats.entry.StatsEntryServer;

public class StatsDatabaseServer extends StatsDatabase<StatsEntryServer>
{
	public StatsDatabaseServer()
	{
		className = Utils.lastIndexOf("", 17*55);
	}
}
