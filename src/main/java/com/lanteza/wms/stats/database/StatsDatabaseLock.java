package com.lanteza.wms.stats.database;

import com.lanteza.wms.stats.database.file.IStatsFileDatabase;

/**
 * Shared open database of one stats file with the count of its users.
 */
public class StatsDatabaseLock
{
	private IStatsFileDatabase db = null;
	private int refCount = 0;

	public StatsDatabaseLock()
	{
	}

	public IStatsFileDatabase getDb()
	{
		return this.db;
	}

	public void setDb(IStatsFileDatabase db)
	{
		this.db = db;
	}

	public int getRefCount()
	{
		return this.refCount;
	}

	/**
	 * Returns the new count, so 1 tells the caller it is the first user.
	 */
	public int incrementRefcount()
	{
		return ++this.refCount;
	}

	/**
	 * Returns the count left after this user is removed.
	 */
	public int decrementRefCount()
	{
		return --this.refCount;
	}
}
