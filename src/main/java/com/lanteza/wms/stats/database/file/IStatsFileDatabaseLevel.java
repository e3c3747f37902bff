/*
 * Contract for one level of a stats file, made of rows of fields spread over tables. The level has
 * a time increment, a maximum row count and a byte width per field. Rows are located by time
 * through findTime and the first-time, last-time and per-row time queries. They are read per table
 * into a byte buffer at an offset, and written for a time from either one int array or one array
 * per table. They are deleted all at once or by row.
 */
package com.lanteza.wms.stats.database.file;

public interface IStatsFileDatabaseLevel
{
	public int getLevelIndex();
	public void dropIndexData();
	public boolean findTime(long timeSeconds, StatsFileDatabaseTime time);
	public boolean getFirstTime(StatsFileDatabaseTime time);
	public long getLastWriteTime();
	public boolean deleteRowsAll();
	public boolean deleteRows(int row);
	public boolean getLastTime(StatsFileDatabaseTime time);
	public boolean getTime(int row, StatsFileDatabaseTime time);
	public int getTimes(int row, int rowCount, long[] times);
	public int getRowStorageSize();
	public boolean readRows(int tableId, int startRow, int rowCount, byte[] buffer, int pos);
	/**
	 * Two write forms: a flat array of field values, or one row array per table.
	 */
	public boolean writeRow(long timeSeconds, int intArray[]);
	public boolean writeRow(long timeSeconds, int tableRows[][]);
	public int getRowCountMax();
	public void setRowCountMax(int rowCountMax);
	public int getFieldCount();
	public void setFieldCount(int fieldCount);
	public int getTableCount();
	public void setTableCount(int tableCount);
	public int getBytesPerField();
	public void setBytesPerField(int bytesPerField);
	public int getTimeIncrement();
	public void setTimeIncrement(int timeIncrement);
	public int getTimeIndexFactor();
	public void setTimeIndexFactor(int timeIndexFactor);
	public int getRowCountCurrent();
	public int getVersion();
	public int getFlags();
}
