package com.lanteza.wms.stats.database.file;

/**
 * A row of a stats file level and its time in seconds.
 */
public class StatsFileDatabaseTime
{
	/**
	 * -1 in both fields marks a row and time that are not set yet.
	 */
	public int row = -1;
	public long time = -1;

	public StatsFileDatabaseTime()
	{
	}
}
