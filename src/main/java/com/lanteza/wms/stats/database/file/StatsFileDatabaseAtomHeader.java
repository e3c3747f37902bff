package com.lanteza.wms.stats.database.file;

/**
 * Header of an atom of a stats file: its id, size and where it starts.
 */
public class StatsFileDatabaseAtomHeader
{
	public String atomId = null;
	public int size = 0;
	public long filePointer = 0;

	public StatsFileDatabaseAtomHeader()
	{
	}

	/**
	 * Prints as id[size@filePointer] for logs.
	 */
	@Override
	public String toString()
	{
		return atomId + "[" + size + "@" + filePointer + "]";
	}
}
