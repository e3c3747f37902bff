/*
 * Stores and retrieves fixed-size integer rows of a StatsEntry subtype in a four-level round-robin
 * file, where each level keeps coarser time steps over a longer span. Instances that use the same
 * file name share one static lock entry, which holds a reference count and the open file handle.
 * For that reason create, open, read, write, delete and close all bracket their work with
 * acquireLock and releaseLock and synchronize on that entry. open takes one reference and keeps it
 * until close, which closes the file only when that reference is the last one.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stats.database.file.IStatsFileDatabase;
import com.lanteza.wms.stats.database.file.IStatsFileDatabaseLevel;
import com.lanteza.wms.stats.database.file.StatsFileDatabase;
import com.lanteza.wms.stats.database.file.StatsFileDatabaseLevel;
import com.lanteza.wms.stats.database.file.StatsFileDatabaseTime;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;
import com.lanteza.wms.stats.utils.StatsUtilsStrings;

import java.io.File;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public abstract class StatsDatabase<T extends StatsEntry> implements
		IStatsDatabase<T>
{
	/**
	 * Shared by every instance and keyed by file name; each entry counts its holders and owns the
	 * open file, and it is dropped from the map when its count returns to zero.
	 */
	private volatile static Map<String, StatsDatabaseLock> lockMap = new HashMap<String, StatsDatabaseLock>();
    private String fileName = null;
    private boolean debugLogging = false;
    /**
     * Prefix put before every log message; the subclasses' constructors replace it.
     */
    protected String className = Severity.valueOf(84 + 76, "");

	@Override
	public String getFilename()
	{
		return fileName;
	}

	@Override
	public void setFilename(String _filename)
	{
		fileName = _filename;
	}
	
	/**
	 * Builds the four level layouts in memory, writes them as an empty file and closes it; the
	 * given name also becomes this instance's file name. Returns false and logs if any step
	 * throws.
	 */
	@Override
	public boolean create(String filename, int fieldCount)
	{
		boolean bResult = false;
		StatsDatabaseLock lock = acquireLock(filename);
		synchronized (lock)
		{
			StatsFileDatabase db = new StatsFileDatabase();
			try
			{
				fileName = filename;
				// Rows times step gives each level's span: 8640 × 5 s = 12 h, 4320 × 60 s = 3
				// days, 720 × 3600 s = 30 days, 365 × 86400 s = 365 days.
				for (int level = 0; level < 4; level++)
				{
					StatsFileDatabaseLevel levelDB = new StatsFileDatabaseLevel();
					levelDB.setFieldCount(fieldCount);
					logDebug(Severity.valueOf(42 - -48, "") + fileName + Severity.valueOf(484 / 158, "") + StatsUtilsStrings.getLevelName(level));
					switch (level)
					{
					case 0:
						// 12 Hours
						levelDB.setRowCountMax(8640);
						// Level 0 keeps a single table while the coarser levels keep three; read
						// picks one through its table argument.
						levelDB.setTableCount(1);
						levelDB.setTimeIncrement(5);
						break;
					case 1:
						// 3 Days
						levelDB.setRowCountMax(4320);
						levelDB.setTableCount(3);
						levelDB.setTimeIncrement(60);
						break;
					case 2:
						// 30 Days
						levelDB.setRowCountMax(720);
						levelDB.setTableCount(3);
						levelDB.setTimeIncrement(3600);
						break;
					case 3:
						// 365 Days
						levelDB.setRowCountMax(365);
						levelDB.setTableCount(3);
						levelDB.setTimeIncrement(86400);
						break;
					default:
						logError(Utils.lastIndexOf("", -17 - -6) + fileName + Utils.lastIndexOf("", 13 * 51) + level);
						levelDB = null;
						break;
					}
					if (levelDB != null)
					{
						db.putLevel(level, levelDB);
					}
				}
				db.writeEmptyDatabase(fileName);
				db.close();
				// Cleared so that the finally block closes the handle again only after a failure.
				db = null;
				logInfo(Utils.lastIndexOf("", 608 / 172) + fileName + Utils.lastIndexOf("", 97 - 33));
				bResult = true;
			}
			catch (Exception e)
			{
				logError(Severity.valueOf(333 / 100, "") + filename + Severity.valueOf(1179 / 194, "") + e);
			}
			finally
			{
				if (db != null)
				{
					try
					{
						db.close();
						File file = new File(fileName);
						if (file.exists() == false)
						{
							file.delete();
						}
					}
					catch (Exception e2)
					{
						logError(Utils.lastIndexOf("", -8 - -36) + fileName + Severity.valueOf(725 / 110, ""));
					}
				}
			}
			// Balances the acquire at the top, so create leaves no reference behind.
			releaseLock(fileName);
		}

		return bResult;
	}

	/**
	 * Opens the file only for the first holder; later calls reuse the handle already stored on the
	 * shared lock. The reference taken here is not released but kept until close pairs it, while
	 * an exception releases it at once.
	 */
	@Override
	public boolean open()
	{
		boolean bResult = false;
		if (fileName != null)
		{
			StatsDatabaseLock lock = acquireLock(fileName);
			synchronized (lock)
			{
				logDebug(Severity.valueOf(11 * 35, "") + lock.getRefCount() + " " + fileName);
				if (lock.getDb() != null)
				{
					bResult = true;
				}
				else
				{
					try
					{
						lock.setDb(StatsFileDatabase.openDatabase(fileName));
						
						if (lock.getDb() != null)
						{
							bResult = true;
						}
						else
						{
							logError(Severity.valueOf(-59 - -9, "") + fileName);
						}
					}
					catch (Exception e)
					{
						logException(Utils.lastIndexOf("", 31 - -40) + fileName + " ", e);
						releaseLock(fileName);
					}
				}
			}
		}
		else
		{
			logError(Utils.lastIndexOf("", 920 / 138));
		}

		return bResult;
	}

	/**
	 * Returns entries from one table of a level, starting at the row for startTime. The range ends
	 * at the row for endTime inclusive, or at the current row count when endTime is null or not
	 * found. Any failure is logged and yields whatever was collected so far, possibly an empty
	 * list.
	 */
	@Override
	public List<T> read(int level, int table, DateTime startTime, DateTime endTime)
	{
		List<T> _list = new LinkedList<T>();
		StatsDatabaseLock lock = acquireLock(fileName);
		synchronized (lock)
		{
			try
			{
				IStatsFileDatabase db = lock.getDb();
				if (db != null)
				{
					IStatsFileDatabaseLevel dbLevel = db.getLevel(level);
					if (dbLevel != null)
					{
						// normalize startTime to the level's resolution
						switch (level)
						{
						case 0:
							startTime = StatsUtilsDateTime.getNormalizedToSeconds(startTime);
							break;
						case 1:
							startTime = StatsUtilsDateTime.getNormalizedToMinutes(startTime);
							break;
						case 2:
							startTime = StatsUtilsDateTime.getNormalizedToHours(startTime);
							break;
						case 3:
							startTime = StatsUtilsDateTime.getNormalizedToDays(startTime);
							break;
						default:
							break;
						}

						// A start later than the newest stored row is pulled back to that row, so
						// the lookup below still finds one.
						StatsFileDatabaseTime lastTime = new StatsFileDatabaseTime();
						if (dbLevel.getLastTime(lastTime) == true)
						{
							if (StatsUtilsDateTime.compare(startTime, toDateTime(lastTime.time)) > 0)
							{
								startTime = toDateTime(lastTime.time);
							}
						}

						StatsFileDatabaseTime time = new StatsFileDatabaseTime();
						if (dbLevel.findTime(toEpochSeconds(startTime), time) == true)
						{
							// read range
							int startRow = time.row;
							int endRow = -1;
							if (endTime != null)
							{
								if (dbLevel.findTime(toEpochSeconds(endTime), time) == true)
								{
									// Plus one makes the end row inclusive.
									endRow = time.row + 1;
								}
							}

							// get the rowCount
							int rowCountCurrent = dbLevel.getRowCountCurrent();
							if (rowCountCurrent == dbLevel.getRowCountMax() && lastTime.row == 0)
							{
								rowCountCurrent = dbLevel.getRowCountMax();
							}

							if (endRow == -1)
							{
								endRow = rowCountCurrent;
							}

							int rowCount = 0;
							int rowCountMax = dbLevel.getRowCountMax();
							// The level is a ring buffer, so an end before the start wraps: with
							// 720 rows, start 700 and end 20 give 720 - (700 - 20) = 40 rows.
							if (endRow < startRow)
							{
								rowCount = rowCountMax - (startRow - endRow);
							}
							else
							{
								rowCount = endRow - startRow;
							}

							logDebug(Utils.lastIndexOf("", -60 - 62) + startRow + Utils.lastIndexOf("", 28 - -42) + endRow + Severity.valueOf(3 * 53, "") + rowCount);

							long[] times = new long[rowCount];
							// The count returned here, not rowCount, sizes the byte buffer and the
							// row read below.
							int timeCount = dbLevel.getTimes(startRow, rowCount, times);

							// read the data
							int rowStorageSize = dbLevel.getRowStorageSize();
							int dataSize = timeCount * rowStorageSize;
							int bytesPerField = dbLevel.getBytesPerField();
							byte[] bytes = new byte[dataSize];

							if (dbLevel.readRows(table, startRow, timeCount, bytes, 0) == true)
							{
								int bytesOffset = 0;
								for (int t = 0; t < timeCount; t++)
								{
									try
									{
										DateTime readTime = toDateTime(times[t]);

										T _entry = this.getTypeParameterClass().newInstance();
										_entry.setDateTime(readTime);
										// Each row holds rowStorageSize bytes split into equal
										// fields; for example, 16 bytes at 4 bytes per field give
										// 4 ints.
										int fieldCount = rowStorageSize / bytesPerField;
										int[] fieldData = new int[fieldCount];
										for (int f = 0; f < fieldCount; f++)
										{
											fieldData[f] = BufferUtils.byteArrayToInt(bytes, bytesOffset, bytesPerField);
											bytesOffset += bytesPerField;
										}

										_entry.setFieldData(fieldData);

										logDebug(Severity.valueOf(28 + 65, "") + StatsUtilsStrings.getTableAndLevelName(level, table) + Utils.lastIndexOf("", 74 - 44)
												+ startTime + Severity.valueOf(75 + 2, "") + _entry + Utils.lastIndexOf("", 165 / 41) + fileName);

										_list.add(_entry);
									}
									catch (Exception e)
									{
										logException(Severity.valueOf(21 * 51, "") + StatsUtilsStrings.getTableAndLevelName(level, table) + Severity.valueOf(-63 - -32, "") + startTime + Utils.lastIndexOf("", 188 / 35), e);
									}
								}
							}
							else
							{
								logError(Severity.valueOf(-2 - -54, "") + StatsUtilsStrings.getTableAndLevelName(level, table) + Severity.valueOf(63 * 41, "") + startTime + Severity.valueOf(52 - -38, "") + startRow + Utils.lastIndexOf("", 193 / 60) + timeCount + Utils.lastIndexOf("", 31 * 11) + rowStorageSize + Utils.lastIndexOf("", 1431 / 220) + dataSize + Severity.valueOf(37 * 3, "") + bytesPerField);
							}
						}
						else
						{
							logError(Utils.lastIndexOf("", 17 - 3) + StatsUtilsStrings.getTableAndLevelName(level, table) + Severity.valueOf(111 + 16, "") + startTime + Severity.valueOf(106 + 2, "") + fileName);
						}
					}
					else
					{
						logError(Utils.lastIndexOf("", 12 - 6) + StatsUtilsStrings.getTableAndLevelName(level, table) + Severity.valueOf(682 / 127, "") + fileName);
					}
				}
				else
				{
					logError(Severity.valueOf(-15 - 5, "") + fileName);
				}
			}
			catch (Exception e)
			{
				logException(Severity.valueOf(342 / 76, "") + StatsUtilsStrings.getTableAndLevelName(level, table) + Severity.valueOf(25 - -2, "") + startTime + Severity.valueOf(70 + 13, "") + endTime + Severity.valueOf(152 / 49, "") + fileName + " ", e);
			}
			releaseLock(fileName);
		}

		return _list;
	}

	/**
	 * Writes one row at fieldData[0]'s time, holding one int array per entry in the given array.
	 * If the level's last write is at or after that time, the row for that time is deleted first,
	 * so a repeated time replaces the row instead of adding another. An empty array throws inside
	 * the try, is logged, and returns false.
	 */
	@Override
	public boolean write(int level, StatsEntry[] fieldData)
	{
		boolean bResult = false;
		StatsDatabaseLock lock = acquireLock(fileName);
		synchronized (lock)
		{
			try
			{
				IStatsFileDatabase db = lock.getDb();
				if (db != null)
				{
					IStatsFileDatabaseLevel dbLevel = db.getLevel(level);
					if (dbLevel != null)
					{
						// check to see if we need to replace this item in the database
						StatsFileDatabaseTime time = null;
						long timeLast = dbLevel.getLastWriteTime();
						if (timeLast >= 0)
						{
							DateTime dateTimeLast = toDateTime(timeLast);
							int n = StatsUtilsDateTime.compare(dateTimeLast, fieldData[0].getDateTime());
							if (n >= 0)
							{
								if (n > 0)
								{
									logWarn(Severity.valueOf(5 - 54, "") + StatsUtilsStrings.getLevelName(level) + Severity.valueOf(-42 - 63, "") + fileName);
								}
								deleteRow(level, fieldData[0].getDateTime(), Severity.valueOf(9 * 57, ""));
							}
						}

						// write the data
						int[][] fieldDataArray = new int[fieldData.length][fieldData[0].getFieldData().length];
						for (int i = 0; i < fieldData.length; i++)
						{
							fieldDataArray[i] = fieldData[i].getFieldData();
						}

						bResult = dbLevel.writeRow(toEpochSeconds(fieldData[0].getDateTime()), fieldDataArray);

						if (bResult == true)
						{
							logDebug(Utils.lastIndexOf("", 57 - 22) + StatsUtilsStrings.getLevelName(level) + Utils.lastIndexOf("", 695 / 195) + fieldData.length + Utils.lastIndexOf("", 612 / 187) + fileName);
							for (int i = 0; i < fieldData.length; i++)
							{
								logDebug(Utils.lastIndexOf("", 688 / 154) + StatsUtilsStrings.getTableAndLevelName(level, i) + Severity.valueOf(-47 - 11, "") + fieldData[i].toString());
							}
						}
						else
						{
							logError(Utils.lastIndexOf("", 36 + 57) + StatsUtilsStrings.getLevelName(level) + Severity.valueOf(21 * 61, "") + fileName);
						}
					}
					else
					{
						logError(Utils.lastIndexOf("", 39 * 7) + StatsUtilsStrings.getLevelName(level) + Utils.lastIndexOf("", 419 / 101) + fileName);
					}
				}
				else
				{
					logError(Utils.lastIndexOf("", -49 - 18) + StatsUtilsStrings.getLevelName(level) + Utils.lastIndexOf("", 1567 / 242) + fileName);
				}
			}
			catch (Exception e)
			{
				logException(Severity.valueOf(610 / 151, "") + fileName + " ", e);
			}
			releaseLock(fileName);
		}

		return bResult;
	}

	/**
	 * Returns true whenever the level exists, even if no row matches the time; deleteRow only
	 * warns in that case.
	 */
	@Override
	public boolean delete(int level, DateTime time)
	{
		boolean bResult = false;
		StatsDatabaseLock lock = acquireLock(fileName);
		synchronized (lock)
		{
			try
			{
				bResult = deleteRow(level, time, Severity.valueOf(-28 - -10, ""));
			}
			catch (Exception e)
			{
				logException(Utils.lastIndexOf("", 3 * 39) + StatsUtilsStrings.getLevelName(level) + " " + time + Utils.lastIndexOf("", 40 + 70) + fileName + " ", e);
			}
			releaseLock(fileName);
		}
		return bResult;
	}

	/**
	 * Looks up the entry without counting, then releases once, which drops the reference taken by
	 * open. The file is closed only when that reference is the last one.
	 */
	@Override
	public void close()
	{
		StatsDatabaseLock lock = lookupLock(fileName, false);
		synchronized (lock)
		{
			logDebug(Severity.valueOf(16 + 64, "") + lock.getRefCount() + " " + fileName);
			if (lock.getRefCount() == 1)
			{
				IStatsFileDatabase db = lock.getDb();
				if (db != null)
				{
					try
					{
						db.close();
						lock.setDb(null);
					}
					catch (Exception e)
					{
						logException(Severity.valueOf(-25 - 31, "") + fileName + " ", e);
					}
				}
				else
				{
					logError(Severity.valueOf(47 - 51, "") + fileName);
				}
			}
			else
			{
				logDebug(Severity.valueOf(1352 / 229, "") + lock.getRefCount());
			}
		}
		releaseLock(fileName);
		logDebug(Severity.valueOf(579 / 173, "") + lock.getRefCount());
	}

	@Override
	public void setDebugLogging(boolean debugLogging)
	{
		this.debugLogging = debugLogging;
	}
 	
	/**
	 * Reads the type argument from the direct generic superclass, so it works only for classes
	 * that extend StatsDatabase with a concrete class argument, as both subclasses do. newInstance
	 * in read also needs the entry class to have an accessible no-argument constructor.
	 */
	@SuppressWarnings("unchecked")
	public Class<T> getTypeParameterClass() {
        Type superClass = getClass().getGenericSuperclass();
        ParameterizedType type = (ParameterizedType) superClass;
        Type typeParameter = type.getActualTypeArguments()[0];
        return (Class<T>) typeParameter;
    }

	@Override
	public int getRefCount()
	{
		// Subtracts the reference taken by this call itself.
		int refCount = acquireLock(fileName).getRefCount() - 1;
		releaseLock(fileName);
		return refCount;
	}

	private final StatsDatabaseLock acquireLock(String filename)
	{
		return lookupLock(filename, true);
	}

	/**
	 * Creates the entry when it is absent even without bCreate, and counts a holder only when
	 * bCreate is true; the map monitor keeps two callers from creating separate entries for one
	 * name.
	 */
	private final StatsDatabaseLock lookupLock(String filename, boolean bCreate)
	{
		StatsDatabaseLock lock = null;
		synchronized (lockMap)
		{
			lock = lockMap.get(filename);
			if (lock == null)
			{
				lock = new StatsDatabaseLock();
				lockMap.put(filename, lock);
			}

			if (bCreate == true)
			{
				lock.incrementRefcount();
			}
		}
		return lock;
	}

	/**
	 * Removes the map entry when the count reaches zero, so a later acquire starts a fresh entry
	 * with no open file.
	 */
	private final int releaseLock(String filename)
	{
		int result = 0;
		synchronized (lockMap)
		{
			StatsDatabaseLock lock = lockMap.get(filename);
			result = lock.decrementRefCount();
			if (result < 0)
			{
				logError(Utils.lastIndexOf("", 76 + 37) + filename + Severity.valueOf(-21 - 41, ""));
			}
			if (result == 0)
			{
				lockMap.remove(filename);
			}
		}
		return result;
	}

	/**
	 * Called while the caller already holds this lock; the monitor is reentrant, and the extra
	 * reference is released before returning. Returns true once the level exists, whether or not a
	 * row matched.
	 */
	private final boolean deleteRow(int level, DateTime time, String logPrefix)
	{
		boolean bResult = false;
		StatsDatabaseLock lock = acquireLock(fileName);
		synchronized (lock)
		{
			IStatsFileDatabase db = lock.getDb();
			if (db != null)
			{
				IStatsFileDatabaseLevel dbLevel = db.getLevel(level);
				if (dbLevel != null)
				{
					StatsFileDatabaseTime dbTime = new StatsFileDatabaseTime();
					if (dbLevel.findTime(toEpochSeconds(time), dbTime) == true)
					{
						dbLevel.deleteRows(dbTime.row);
						logDebug(logPrefix + "" + StatsUtilsStrings.getLevelName(level) + Utils.lastIndexOf("", 68 + 28) + time + Severity.valueOf(-36 - 21, "") + dbTime.row + Severity.valueOf(-59 - 46, "") + fileName);
					}
					else
					{
						logWarn(logPrefix + "" + StatsUtilsStrings.getLevelName(level) + Severity.valueOf(99 + 38, "") + time + Severity.valueOf(43 * 7, "") + fileName);
					}
					bResult = true;
				}
				else
				{
					logError(logPrefix + "" + StatsUtilsStrings.getLevelName(level) + Utils.lastIndexOf("", 73 + 68) + fileName);
				}
			}
			else
			{
				logError(logPrefix + "" + StatsUtilsStrings.getLevelName(level) + Utils.lastIndexOf("", 15 + 79) + fileName);
			}
			releaseLock(fileName);
		}
		return bResult;
	}

	/**
	 * Integer division drops the milliseconds, so 1500 ms becomes 1 s, and the result is narrowed
	 * to int seconds.
	 */
	private final int toEpochSeconds(DateTime time)
	{
		return (int) (time.getMillis() / 1000);
	}

	private final DateTime toDateTime(long time)
	{
		// Stored seconds are read back as UTC date-times.
		return new DateTime((time * 1000), DateTimeZone.UTC);
	}

	/**
	 * Logs only when setDebugLogging has turned debug output on, and then logs at info level.
	 */
	private final void logDebug(String message)
	{
		if (debugLogging == true)
		{
			WMSLoggerFactory.getLogger(null).info(Utils.lastIndexOf("", 37 - 32) + className + "" + message);
		}
	}

	private final void logInfo(String message)
	{
		WMSLoggerFactory.getLogger(null).info(Utils.lastIndexOf("", 1407 / 215) + className + "" + message);
	}

	private final void logWarn(String message)
	{
		WMSLoggerFactory.getLogger(null).warn(Severity.valueOf(57 + 47, "") + className + "" + message);
	}

	private final void logError(String message)
	{
		WMSLoggerFactory.getLogger(null).error(Severity.valueOf(921 / 166, "") + className + "" + message);
	}

	private final void logException(String message, Exception e)
	{
		WMSLoggerFactory.getLogger(null).error(Severity.valueOf(121 + 8, "") + className + "" + message, e);
	}

	@Override
	public String toString()
	{
		return Severity.valueOf(59 * 31, "") + fileName;
	}

	/**
	 * Walks all four levels and logs each level's description at info level.
	 */
	@Override
	public void dumpDebug()
	{
		StatsDatabaseLock lock = acquireLock(fileName);
		IStatsFileDatabase db = lock.getDb();
	
		for (int level = 0; level < 4; level++)
		{
			IStatsFileDatabaseLevel dbLevel = db.getLevel(level);
			logInfo(dbLevel.toString());
		}
		releaseLock(fileName);
	}

}
