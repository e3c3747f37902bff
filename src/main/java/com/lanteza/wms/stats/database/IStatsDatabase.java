/*
 * Contract for one stats database file of entries of type T: create with a field count, open, read
 * entries by level, table and time range, write, delete by level and time, close, plus a reference
 * count.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.stats.entry.StatsEntry;

import java.util.List;

import org.joda.time.DateTime;

public interface IStatsDatabase<T extends StatsEntry>
{
	public String getFilename();
	public void setFilename(String filename);
	public boolean create(String filename, int fieldCount);
	public boolean open();
	public List<T> read(int level, int table, DateTime startTime, DateTime endTime);
	public boolean write(int level, StatsEntry[] fieldData);
	public boolean delete(int level, DateTime time);
	public void close();
	public void setDebugLogging(boolean debugLogging);
	public Class<T> getTypeParameterClass();
	public int getRefCount();
	public void dumpDebug();
}
