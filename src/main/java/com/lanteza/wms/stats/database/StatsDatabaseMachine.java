/*
 * Stats database whose read builds StatsEntryMachine rows; its constructor sets its own log
 * prefix.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.stats.entry.StatsEntryMachine;

public class StatsDatabaseMachine extends StatsDatabase<StatsEntryMachine>
{
	public StatsDatabaseMachine()
	{
		this.className = Severity.valueOf(1336 / 199, "");
	}
}
