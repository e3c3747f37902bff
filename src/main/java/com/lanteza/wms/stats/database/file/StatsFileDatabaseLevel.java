package com.lanteza.wms.stats.database.file;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

/*
 * Class to store the header and access the time and row data for a level within the database
 * The header stores the information about the set of tables and the storage of the tables in this level.
 * The time table stores a list of times for each row.
 */

public class StatsFileDatabaseLevel implements IStatsFileDatabaseLevel
{
	protected StatsFileDatabase database = null;
	protected StatsFileDatabaseStorageContext storageContext = null;

	private int version = 0;
	private int flags = 0;
	protected int levelIndex = 0; // index of this level
	private int rowCountMax = 0; // max number of rows
	private int fieldCount = 0; // number of fields in each row
	private int tableCount =  0; // number of tables, each one row is written to
	private int bytesPerField = 3; // bytes per field
	private int timeIncrement = 0; // increment between rows
	private int firstRowIndex = 0; // first row of data
	private int rowCountCurrent = 0; // number of rows of data in a level
	private int timeIndexFactor = 10; // number of rows between entries in the time index table

	private long lastWriteTimeDb = 0; // last write time accessed internally in DB time

	private int headerPadding = 40;

	// file offsets
	private long headerOffset = 0; // file offset of the header
	private long timeTableOffset = 0; // file offset of the time table
	private long timeIndexOffset = 0; // file offset of the time index table
	private long[] tableOffsets = null; // file offset for each table

	// buffers to optimize random access
	private byte[] rowBuffer = null;  // buffer to store data for each table while writing a row
	private byte[] headerBuffer = null;
	private byte[] timeCache = null;
	private byte[] timeIndexCache = null;

    private static boolean debugEnabled = false;

    /*
     * get associated level
     */
	@Override
	public int getLevelIndex()
	{
		return levelIndex;
	}

	@Override
	public void dropIndexData()
	{
		headerBuffer = null;
		rowBuffer = null;
		timeCache = null;
		timeIndexCache = null;
	}

	private final int findRowForTime(long time)
	{
	    int low = 0;
	    int high = rowCountCurrent - 1;

	    while (low <= high)
	    {
	        int mid = (low + high) >>> 1;
	        int physicalRow = toPhysicalRow(mid);
	        long midVal = readTimeAt(physicalRow);

	        if (midVal < time)
	            low = mid + 1;
	        else if (midVal > time)
	            high = mid - 1;
	        else
	            return mid; // key found
	    }
	    return -(low + 1);  // exact value not present.  low is the first item larger than search value.
	}

	/*
	 * find the row that is as close as possible to the passed time
	 */
	@Override
	public boolean findTime(long timeSeconds, StatsFileDatabaseTime time)
	{
		boolean isOK = false;

		time.row = -1;
		time.time = -1;

		if (rowCountCurrent <= 0 || !database.isValidSecondsTime(timeSeconds))
			return isOK;

		long timeDb = database.secondsToDBTime(timeSeconds);

		loadTimeCache();

		int lastRow = rowCountCurrent - 1;
		int physicalRow = toPhysicalRow(lastRow);
		long lastTimeDb = readTimeAt(physicalRow);

		if (timeDb == lastTimeDb)
		{
			time.row = lastRow;
			time.time = database.dbTimeToSeconds(lastTimeDb);
		}
		else if (timeDb > lastTimeDb)
		{
			return isOK;
		}

		int foundRow = findRowForTime(timeDb);

		if (foundRow < 0)
			foundRow = -foundRow - 1;

		time.row = foundRow;
		physicalRow = toPhysicalRow(time.row);
		time.time = database.dbTimeToSeconds(readTimeAt(physicalRow));

		isOK = true;

		logDebug(Utils.lastIndexOf("", -48 - -9)+timeSeconds+Utils.lastIndexOf("", -26 + 104)+levelIndex+Severity.valueOf(41 - -16, "")+time.row+Severity.valueOf(23 * 49, "")+time.time+" "+database.path);

		return isOK;
	}

	/*
	 * Get the time for the first row
	 */
	@Override
	public boolean getFirstTime(StatsFileDatabaseTime time)
	{
		boolean isOK = false;

		time.row = -1;
		time.time = -1;

		if (rowCountCurrent > 0)
		{
			time.row = 0;
			time.time = database.dbTimeToSeconds(readTimeAt(time.row));

			isOK = true;

			logDebug(Utils.lastIndexOf("", 103 - 7)+levelIndex+Severity.valueOf(33 * 31, "")+time.row+Severity.valueOf(100 + 78, "")+time.time+" "+database.path);
		}

		return isOK;
	}

	/*
	 * Get the last write time in seconds
	 */
	@Override
	public long getLastWriteTime()
	{
		long lastWriteTime = database.dbTimeToSeconds(lastWriteTimeDb);

		logDebug(Severity.valueOf(60 - -5, "")+levelIndex+Severity.valueOf(49 - 36, "")+lastWriteTime+" "+database.path);

		return lastWriteTime;
	}

	/*
	 * delete all of the rows in this level
	 */
	@Override
	public boolean deleteRowsAll()
	{
		return deleteRows(0);
	}

	/*
	 * delete this row and all of the rows after it
	 */
	@Override
	public boolean deleteRows(int row)
	{
		boolean isOK = false;

		if (rowCountCurrent <= 0 || row >= rowCountCurrent)
			return isOK;

		// set the new current row count
		rowCountCurrent = row;
		if (rowCountCurrent <= 0)
			lastWriteTimeDb = -1;
		else
		{
			int physicalRow = toPhysicalRow(rowCountCurrent - 1);
			lastWriteTimeDb = readTimeAt(physicalRow);
		}

		// update the header
		storageContext.seek(getHeaderOffset());
		writeHeaderData();

		isOK = true;

		logDebug(Severity.valueOf(37 - 29, "")+row+Severity.valueOf(275 / 61, "")+levelIndex+" "+database.path);

		return isOK;
	}

	/*
	 * Get the last row of data in the level.
	 */
	@Override
	public boolean getLastTime(StatsFileDatabaseTime time)
	{
		boolean isOK = false;

		time.row = -1;
		time.time = -1;

		if (rowCountCurrent > 0)
		{
			if (rowCountCurrent < rowCountMax)
			{
				time.row = rowCountCurrent - 1;
			}
			else
			{
				if (firstRowIndex == 0)
					time.row = rowCountMax - 1;
				else
					time.row = firstRowIndex -1;
			}

			time.time = database.dbTimeToSeconds(readTimeAt(time.row));

			isOK = true;

			logDebug(Severity.valueOf(28 + 70, "")+levelIndex+Severity.valueOf(12 - -40, "")+time.time+" "+database.path);
		}

		return isOK;
	}

	/*
	 * Get the time for the row with index row
	 */
	@Override
	public boolean getTime(int row, StatsFileDatabaseTime time)
	{
		boolean isOK = false;

		time.row = -1;
		time.time = -1;

		if (rowCountCurrent <= 0 || row >= rowCountCurrent)
			return isOK;

		time.row = row;

		time.time = database.dbTimeToSeconds(readTimeAt(time.row));

		isOK = true;

		logDebug(Utils.lastIndexOf("", 18 + 34)+row+Severity.valueOf(34 + 124, "")+levelIndex+Severity.valueOf(-39 - -9, "")+time.row+Utils.lastIndexOf("", 19 + 125)+time.time+" "+database.path);

		return isOK;
	}


	/*
	 * Get the times for the list of rows
	 */
	@Override
	public int getTimes(int row, int rowCount, long[] times)
	{
		int getCount = 0;

		if (row >= rowCountCurrent)
			return getCount;

		// if a negative count is passed in then return all the rows
		if (rowCount < 0 || row+rowCount >= rowCountCurrent)
			rowCount = rowCountCurrent - row;

		// the number of rows to get should fit in the passed array of times
		if (rowCount <= 0 || rowCount > times.length)
			return getCount;

		loadTimeCache();

		for(int rowOffet=0;rowOffet<rowCount;rowOffet++)
		{
			int physicalRow = toPhysicalRow(row + rowOffet);
			long timeDb = readTimeAt(physicalRow);
			times[rowOffet] = database.dbTimeToSeconds(timeDb);

			if (rowOffet == 0)
				logDebug(Utils.lastIndexOf("", 27 * 25)+row+Utils.lastIndexOf("", 37 - 7)+rowCount+Utils.lastIndexOf("", 63 * 39)+levelIndex+Utils.lastIndexOf("", 3 - -64)+physicalRow+Utils.lastIndexOf("", -12 - -64)+timeDb+Utils.lastIndexOf("", 5 * 5)+times[rowOffet]+" "+database.path);

			getCount++;
		}

		return getCount;
	}


	private final long readTimeAt(int row)
	{
		long timeDb = -1;

		if (timeCache != null)
		{
			timeDb = BufferUtils.byteArrayToLong(timeCache, (int) getTimeIndexOffset(row, false), 4);
		}
		else
		{
			try
			{
				storageContext.seek(getTimeOffset(row));
				timeDb = storageContext.readLong(4);
			}
			catch(Exception e)
			{
				logError(Severity.valueOf(37 * 29, "")+row+Utils.lastIndexOf("", 1 + 56)+levelIndex+" "+database.path, e);
			}
		}
		return timeDb;
	}

	private final int toPhysicalRow(int logicalRow)
	{
		if (logicalRow >= rowCountCurrent)
			return -1;
	
		return (logicalRow+firstRowIndex) % rowCountMax;
	}

	/*
	 * On read access the time is loaded into a byte buffer to optimize access time
	 */
	private final boolean loadTimeCache()
	{
		boolean isOK = false;

		if (timeCache != null)
			return isOK;

		timeCache = new byte[4*rowCountMax];

		try
		{
			storageContext.seek(getTimeOffset(0));
			storageContext.read(timeCache);
		}
		catch(Exception e)
		{
			logError(Severity.valueOf(32 - 16, "")+levelIndex+" "+database.path, e);
		}

		isOK = true;
		return isOK;
	}

	/*
	 * Drop the time cache because we have written a row
	 */
	private final void clearTimeCache()
	{
		timeCache = null;
	}

	/*
	 * Drop the time Index cache because we have written a row
	 */
	private final void clearTimeIndexCache()
	{
		timeIndexCache = null;
	}


	protected void init()
	{
		tableOffsets = new long[tableCount];
	}

	/*
	 * amount of data to write for each row
	 */
	@Override
	public int getRowStorageSize()
	{
		return fieldCount * bytesPerField;
	}

	/*
	 * read the header information from the file and store it in the members of this class
	 */
	protected void readHeader()
	{
		headerOffset = storageContext.getFilePointer();

		try
		{
			if (headerBuffer == null)
				headerBuffer = new byte[getSizeHeaderFields()];

			storageContext.read(headerBuffer, 0, headerBuffer.length);

			int pos = 0;

			version=BufferUtils.byteArrayToInt(headerBuffer, pos, 4);
			pos+=4;
			flags=BufferUtils.byteArrayToInt(headerBuffer, pos, 4);
			pos+=4;
			levelIndex = BufferUtils.byteArrayToInt(headerBuffer, pos, 4);
			pos+=4;
			rowCountMax = BufferUtils.byteArrayToInt(headerBuffer, pos, 4);
			pos+=4;
			fieldCount = BufferUtils.byteArrayToInt(headerBuffer, pos, 4);
			pos+=4;
			tableCount = BufferUtils.byteArrayToInt(headerBuffer, pos, 4);
			pos+=4;
			bytesPerField = BufferUtils.byteArrayToInt(headerBuffer, pos, 4);
			pos+=4;
			timeIncrement = BufferUtils.byteArrayToInt(headerBuffer, pos, 4);
			pos+=4;
			firstRowIndex = BufferUtils.byteArrayToInt(headerBuffer, pos, 4);
			pos+=4;
			rowCountCurrent = BufferUtils.byteArrayToInt(headerBuffer, pos, 4);
			pos+=4;
			timeIndexFactor = BufferUtils.byteArrayToInt(headerBuffer, pos, 4);
			pos+=4;
			lastWriteTimeDb = BufferUtils.byteArrayToLong(headerBuffer, pos, 8);
			pos+=8;

			init();
		}
		catch(Exception e)
		{
			logError(Utils.lastIndexOf("", 29 * 63)+levelIndex+" "+database.path, e);
		}
	}

	/*
	 * write the contents of the header fields to storage
	 */
	protected void writeHeaderData()
	{
		try
		{
			if (headerBuffer == null)
				headerBuffer = new byte[getSizeHeaderFields()];
	
			int pos = 0;
	
			BufferUtils.intToByteArray(version, headerBuffer, pos, 4);
			pos+=4;
			BufferUtils.intToByteArray(flags, headerBuffer, pos, 4);
			pos+=4;
			BufferUtils.intToByteArray(levelIndex, headerBuffer, pos, 4);
			pos+=4;
			BufferUtils.intToByteArray(rowCountMax, headerBuffer, pos, 4);
			pos+=4;
			BufferUtils.intToByteArray(fieldCount, headerBuffer, pos, 4);
			pos+=4;
			BufferUtils.intToByteArray(tableCount, headerBuffer, pos, 4);
			pos+=4;
			BufferUtils.intToByteArray(bytesPerField, headerBuffer, pos, 4);
			pos+=4;
			BufferUtils.intToByteArray(timeIncrement, headerBuffer, pos, 4);
			pos+=4;
			BufferUtils.intToByteArray(firstRowIndex, headerBuffer, pos, 4);
			pos+=4;
			BufferUtils.intToByteArray(rowCountCurrent, headerBuffer, pos, 4);
			pos+=4;
			BufferUtils.intToByteArray(timeIndexFactor, headerBuffer, pos, 4);
			pos+=4;
			BufferUtils.longToByteArray(lastWriteTimeDb, headerBuffer, pos, 8);
			pos+=8;

			storageContext.write(headerBuffer, 0, pos);
		}
		catch (Exception e)
		{
			logError(Utils.lastIndexOf("", 27 - 23)+levelIndex+" "+database.path, e);
		}
	}

	/*
	 * write the header for this level to storage
	 */
	protected void writeHeader()
	{
		int sizeHeader = getSizeHeader();

		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Utils.lastIndexOf("", 5 + 17), sizeHeader);

			writeHeaderData();

			// write padding
			storageContext.writePadding(headerPadding);
		}
		catch (Exception e)
		{
			logError(Utils.lastIndexOf("", 61 - 30)+levelIndex+" "+database.path, e);
		}
	}

	/*
	 * get the size of the header fields of this level
	 */
	public static int getSizeHeaderFields()
	{
		int sizeData = 0;

		sizeData+=4; //version
		sizeData+=4; //flags
		sizeData+=4; //levelIndex
		sizeData+=4; //rowCountMax
		sizeData+=4; //fieldCount
		sizeData+=4; //tableCount
		sizeData+=4; //bytesPerField
		sizeData+=4; //timeIncrement
		sizeData+=4; //firstRowIndex
		sizeData+=4; //rowCountCurrent
		sizeData+=4; //timeIndexFactor
		sizeData+=8; //lastWriteTimeDb

		return sizeData;
	}

	/*
	 * get the size of the header atom of this level
	 */
	protected int getSizeHeader()
	{
		int sizeHeader = 0;

		sizeHeader += 8; // atom header
		sizeHeader += getSizeHeaderFields();
		sizeHeader += headerPadding;

		return sizeHeader;
	}

	/*
	 * record the offset of the time index table
	 */
	protected void readTableTimeIndex()
	{
		timeIndexOffset = storageContext.getFilePointer();
	}

	/*
	 * write empty table time index data
	 */
	protected void writeEmptyTableTimeIndex()
	{
		int sizeTable = getSizeTableTimeIndex();

		try
		{
			// write the atom
			StatsFileDatabaseUtils.writeAtom(storageContext, Severity.valueOf(55 * 31, ""), sizeTable);
			// write padding
			storageContext.writePadding(sizeTable - 8);
		}
		catch (Exception e)
		{
			logError(Severity.valueOf(461 / 102, "")+levelIndex+" "+database.path, e);
		}
	}

	/*
	 * get the size of the table time index data
	 */
	protected int getSizeTableTimeIndex()
	{
		int sizeTable = 0;

		sizeTable += 8;
		sizeTable += 4 * (rowCountMax / timeIndexFactor + 1);

		return sizeTable;
	}

	/*
	 * record the offset of the time table
	 */
	protected void readTableTime()
	{
		timeTableOffset = storageContext.getFilePointer();
	}

	/*
	 * write empty table time data
	 */
	protected void writeEmptyTableTime()
	{
		int sizeTable = getSizeTableTime();

		try
		{
			// write the atom
			StatsFileDatabaseUtils.writeAtom(storageContext, Utils.lastIndexOf("", 718 / 143), sizeTable);
			// write padding
			storageContext.writePadding(sizeTable - 8);
		}
		catch (Exception e)
		{
			logError(Utils.lastIndexOf("", 1 - -51)+levelIndex+" "+database.path, e);
		}
	}

	/*
	 * get the size of the table time data
	 */
	protected int getSizeTableTime()
	{
		int sizeTable = 0;

		sizeTable += 8;
		sizeTable += 4 * rowCountMax;

		return sizeTable;
	}

	/*
	 * record the offset of the current table
	 */
	protected void readTableData(int tableIndex)
	{
		tableOffsets[tableIndex] = storageContext.getFilePointer();
	}

	/*
	 * write empty table data.
	 */
	protected void writeEmptyTableData()
	{
		int sizeTable = getSizeTableData();

		try
		{
			// write the atom
			StatsFileDatabaseUtils.writeAtom(storageContext, Severity.valueOf(57 * 29, ""), sizeTable);
			// write padding
			storageContext.writePadding(sizeTable - 8);
		}
		catch (Exception e)
		{
			logError(Severity.valueOf(1541 / 240, "")+levelIndex+" "+database.path, e);
		}
	}

	/*
	 * get buffer size required for each table
	 */
	protected int getSizeTableData()
	{
		int sizeTable = 0;
	
		sizeTable += 8;
		sizeTable += rowCountMax * fieldCount * bytesPerField;
	
		return sizeTable;
	}

	/*
	 * Write an empty level to a storage location
	 * The empty level contains a header, an empty time table, an empty time index table and empty data table for each table in a row
	 */
	protected void writeLevelEmpty()
	{
		int levelSize = getSize();

		// level atom
		StatsFileDatabaseUtils.writeAtom(storageContext, Severity.valueOf(51 * 5, ""), levelSize);

		// write the header
		writeHeader();

		// write the table of times
		writeEmptyTableTime();

		// write the table of time index
		writeEmptyTableTimeIndex();

		// write the data tables
		for(int tableIndex = 0;tableIndex < tableCount;tableIndex++)
		{
			writeEmptyTableData();
		}
	}

	/*
	 * Get the total size to store this level to a storage location
	 * The total size is the size of the level, header, time index table, time table, and data for each table in a row
	 */
	protected int getSize()
	{
		int levelSize = 0;

		// add the level
		levelSize += 8;

		// add the header size
		levelSize += getSizeHeader();

		// add the time table size
		levelSize += getSizeTableTime();

		// add the time index table size
		levelSize += getSizeTableTimeIndex();

		// add the table data sizes
		levelSize += tableCount * getSizeTableData();

		return levelSize;
	}

	/*
	 * Read a level atom and read each stored atom
	 */
	protected long readLevel(StatsFileDatabaseAtomHeader levelAtomHeader)
	{
		long structureOffset = storageContext.getFilePointer();
		long validStructureSize = levelAtomHeader.size;

		// read the contained atoms
		int tableIndex = 0;
		while(true) 
		{
			StatsFileDatabaseAtomHeader atom = StatsFileDatabaseUtils.readAtom(storageContext);
			if (atom == null)
				break;
			
			// record the offset in storage of this atom
			long offset = storageContext.getFilePointer();

			// header
			if (Severity.valueOf(60 - -13, "").equals(atom.atomId))
			{
				readHeader();
			}
			// data table
			else if (Utils.lastIndexOf("", -17 - -45).equals(atom.atomId))
			{
				readTableData(tableIndex);
				tableIndex++;
			}
			// time table
			else if (Utils.lastIndexOf("", 55 - -19).equals(atom.atomId))
			{
				readTableTime();
			}
			// time index table
			else if (Utils.lastIndexOf("", 37 + 17).equals(atom.atomId))
			{
				readTableTimeIndex();
			}

			// skip to the next stored atom
			storageContext.seek(offset + (atom.size));

			// check for the end of this level
			long structureSize = storageContext.getFilePointer() - structureOffset;
			if (structureSize >= validStructureSize)
				break;
		}
		return 0;
	}

	/*
	 * Get the offset to the data in the header for this level
	 */
	private final long getHeaderOffset()
	{
		return headerOffset;
	}

	/*
	 * Get the file offset to the row of data for the table with index tableIndex and row index rowIndex
	 */
	private final long getRowOffset(int tableIndex, int rowIndex)
	{
		return getRowOffset(tableIndex, rowIndex, true);
	}

	/*
	 * Get the offset to the row of data for the table with index tableIndex and row index rowIndex as a file offset or relative to the start of the table
	 */
	private final long getRowOffset(int tableIndex, int rowIndex, boolean relativeOffset)
	{
		long tableOffset;
		if (relativeOffset)
			tableOffset = tableOffsets[tableIndex];
		else
			tableOffset = 0;

		return tableOffset + (rowIndex * bytesPerField * fieldCount);
	}

	/*
	 * Get the file offset to the time of the row of data with index rowIndex
	 */
	private final long getTimeOffset(int rowIndex)
	{
		return getTimeOffset(rowIndex, true);
	}

	/*
	 * Get the offset to the time of the row of data with index rowIndex as a file offset or relative to the start of the time table
	 */
	private final long getTimeOffset(int rowIndex, boolean relativeOffset)
	{
		long tableOffset;
		if (relativeOffset)
			tableOffset = timeTableOffset;
		else
			tableOffset = 0;
		return tableOffset + (rowIndex << 2);
	}

	/*
	 * Get the file offset to the time index entry with index timeIndex
	 */
	private final long getTimeIndexOffset(int timeIndex)
	{
		return getTimeIndexOffset(timeIndex, true);
	}

	/*
	 * Get the offset to the time index entry with index timeIndex as a file offset or relative to the start of the time index table
	 */
	private final long getTimeIndexOffset(int timeIndex, boolean relativeOffset)
	{
		long tableOffset;
		if (relativeOffset)
			tableOffset = timeIndexOffset;
		else
			tableOffset = 0;
		return tableOffset + (timeIndex << 2);
	}

	/*
	 * Read rowCount rows of data for the table with index tableId starting at row startRow
	 * into buffer at position pos
	 */
	@Override
	public boolean readRows(int tableId, int startRow, int rowCount, byte[] buffer, int pos)
	{
		boolean isOK = false;

		if (tableId >= tableCount || startRow < 0 || startRow >= rowCountCurrent)
			return isOK;

		// if a negative count is passed in then return all the rows
		if (rowCount < 0)
			rowCount = rowCountCurrent - startRow;

		int rowLen = fieldCount * bytesPerField;
		if (pos+(rowCount*rowLen) > buffer.length)
			return isOK;

		logDebug(Severity.valueOf(202 / 66, "")+startRow+Severity.valueOf(647 / 107, "")+rowCount+Utils.lastIndexOf("", 41 * 49)+levelIndex);

		for(int loop=0;loop<1;loop++)
		{
			int remainingCountRows = rowCount;
			int arrayOffset = pos;
			int physicalRow = toPhysicalRow(startRow);
			int endRow = physicalRow + rowCount;
			long offset = 0;

			// the rows wrap around the end of the table
			if (endRow >= rowCountMax)
			{
				offset = getRowOffset(tableId, physicalRow);
				int physicalCountRows = rowCountMax - physicalRow;
				storageContext.seek(offset);
				storageContext.readRow(buffer, arrayOffset, rowLen * physicalCountRows);
				arrayOffset += rowLen * (rowCountMax-physicalRow);
				physicalRow = 0;
				remainingCountRows = rowCount - physicalCountRows;
			}

			// remaining rows
			offset = getRowOffset(tableId, physicalRow);
			storageContext.seek(offset);
			storageContext.readRow(buffer, arrayOffset, rowLen * remainingCountRows);
		}

		isOK = true;
		return isOK;
	}

	/*
	 * Write one row to a level with a single table
	 */
	@Override
	public boolean writeRow(long timeSeconds, int intArray[])
	{
		int tableRows[][] = new int[1][];
		tableRows[0] = intArray;
		return writeRow(timeSeconds, tableRows);
	}

	/*
	 * Write one row to each of the tables.
	 */
	@Override
	public boolean writeRow(long timeSeconds, int tableRows[][])
	{
		boolean isOK = false;

		long timeDb = database.secondsToDBTime(timeSeconds);

		// check that the row to write is not before the current time
		if (timeDb <= 0 || timeDb <= lastWriteTimeDb || tableCount != tableRows.length)
			return isOK;

		if (rowBuffer == null)
			rowBuffer = new byte[fieldCount * bytesPerField];

		logDebug(Severity.valueOf(74 + 84, "")+timeSeconds+Severity.valueOf(70 + 111, "")+levelIndex);

		int physicalRow = (firstRowIndex + rowCountCurrent) % rowCountMax;

		// write each table
		for (int tableId = 0; tableId < tableRows.length; tableId++)
		{
			int[] tableRow = tableRows[tableId];

			int arrayOffset = 0;
			for (int fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++) 
			{
				if (fieldIndex < tableRow.length)
					BufferUtils.intToByteArray(tableRow[fieldIndex], rowBuffer, arrayOffset, bytesPerField);
				else
					BufferUtils.intToByteArray(0, rowBuffer, arrayOffset, bytesPerField);

				arrayOffset += bytesPerField;
			}

			long rowOffset = getRowOffset(tableId, physicalRow);
			storageContext.seek(rowOffset);
			storageContext.writeRow(rowBuffer);
		}

		clearTimeCache();
		long rowOffset = getTimeOffset(physicalRow);
		storageContext.seek(rowOffset);
		storageContext.writeField(timeDb, 4);

		// save the new last write time
		lastWriteTimeDb = timeDb;

		// write time index
		if ((physicalRow % timeIndexFactor) == 0)
		{
			// lookup time index row
			int timeIndex = physicalRow / timeIndexFactor;
			clearTimeIndexCache();
			long timeIndexOffset = getTimeIndexOffset(timeIndex);
			storageContext.seek(timeIndexOffset);
			storageContext.writeField(timeDb, 4);
		}

		// update the header
		rowCountCurrent++;
		if (rowCountCurrent > rowCountMax)
		{
			rowCountCurrent = rowCountMax;
			firstRowIndex = ++firstRowIndex % rowCountMax;
		}

		storageContext.seek(getHeaderOffset());
		writeHeaderData();

		isOK = true;
		return isOK;
	}

	@Override
	public int getRowCountMax()
	{
		return rowCountMax;
	}

	@Override
	public void setRowCountMax(int rowCountMax)
	{
		this.rowCountMax = rowCountMax;
	}

	@Override
	public int getFieldCount()
	{
		return fieldCount;
	}

	@Override
	public void setFieldCount(int fieldCount)
	{
		this.fieldCount = fieldCount;
	}

	@Override
	public int getTableCount()
	{
		return tableCount;
	}

	@Override
	public void setTableCount(int tableCount)
	{
		this.tableCount = tableCount;
	}

	@Override
	public int getBytesPerField()
	{
		return bytesPerField;
	}

	@Override
	public void setBytesPerField(int bytesPerField)
	{
		this.bytesPerField = bytesPerField;
	}

	@Override
	public int getTimeIncrement()
	{
		return timeIncrement;
	}

	@Override
	public void setTimeIncrement(int timeIncrement)
	{
		this.timeIncrement = timeIncrement;
	}

	@Override
	public int getTimeIndexFactor()
	{
		return timeIndexFactor;
	}

	@Override
	public void setTimeIndexFactor(int timeIndexFactor)
	{
		this.timeIndexFactor = timeIndexFactor;
	}

	@Override
	public int getRowCountCurrent()
	{
		return rowCountCurrent;
	}

	@Override
	public int getVersion()
	{
		return version;
	}

	@Override
	public int getFlags()
	{
		return flags;
	}

    public static void logDebug(String msg)
    {
        if (debugEnabled)
        {
            msg = Severity.valueOf(31 - -35, "")+msg;
            WMSLoggerFactory.getLogger(null).debug(msg);
        }
    }

    public static void logInfo(String msg)
    {
        msg = Severity.valueOf(10 - 4, "")+msg;
        WMSLoggerFactory.getLogger(null).info(msg);
    }

    public static void logWarn(String msg)
    {
        msg = Utils.lastIndexOf("", 102 + 6)+msg;
        WMSLoggerFactory.getLogger(null).warn(msg);
    }

    public static void logError(String msg)
    {
        msg = Severity.valueOf(29 * 3, "")+msg;
        WMSLoggerFactory.getLogger(null).error(msg);
    }

    public static void logError(String msg, Throwable t)
    {
        msg = Utils.lastIndexOf("", 409 / 66)+msg;
        WMSLoggerFactory.getLogger(null).error(msg, t);
    }

    @Override
    public String toString()
    {
		String resultsString = Severity.valueOf(-32 - 53, "")+database.path+"\n";

		switch(levelIndex)
		{
			case 0:
				resultsString += Utils.lastIndexOf("", 892 / 162);
				break;
			case 1:
				resultsString += Severity.valueOf(427 / 68, "");
				break;
			case 2:
				resultsString += Severity.valueOf(389 / 75, "");
				break;
			case 3:
				resultsString += Utils.lastIndexOf("", 122 - 101);
				break;
			default:
				resultsString += Severity.valueOf(-65 - -40, "")+levelIndex+Severity.valueOf(15 * 51, "");
				break;
		}

		resultsString += Utils.lastIndexOf("", 80 + 21)+rowCountMax+"\n";
		resultsString += Utils.lastIndexOf("", 91 + 99)+fieldCount+"\n";
		resultsString += Utils.lastIndexOf("", 45 * 55)+tableCount+"\n";
		resultsString += Utils.lastIndexOf("", 664 / 120)+bytesPerField+"\n";
		resultsString += Severity.valueOf(15 - 57, "")+timeIncrement+"\n";
		resultsString += Severity.valueOf(25 * 17, "")+firstRowIndex+"\n";
		resultsString += Severity.valueOf(90 + 44, "")+rowCountCurrent+"\n";
		resultsString += Severity.valueOf(53 * 7, "")+timeIndexFactor+"\n";
		resultsString += Utils.lastIndexOf("", 588 / 86)+lastWriteTimeDb+"\n";

		return resultsString;
    }
}
