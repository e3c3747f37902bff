/*
 * Reads and writes a stats file laid out as a signature, a header atom and a run of atoms, some of
 * which are levels kept in memory by level index. openDatabase opens an existing file, checks the
 * signature, then walks the atoms: level atoms are loaded and any other atom is skipped by seeking
 * past its declared size. writeEmptyDatabase replaces the file with the signature, the header and
 * the empty form of each level added through putLevel, so levels must be added before it is
 * called. Times are stored as seconds after epoch, and the RandomAccessFile sits in a storage
 * context that the levels also read and write through.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StatsFileDatabase implements IStatsFileDatabase
{
	/**
	 * levelIndexes records the order in which levels were added, and writeEmptyContents writes the
	 * levels in that order.
	 */
	private Map<Integer, StatsFileDatabaseLevel> levels = new HashMap<Integer, StatsFileDatabaseLevel>();
	private List<Integer> levelIndexes = new ArrayList<Integer>();
	private int version = 0;
	private int flags = 0;
	private long epoch = 1341360000; // 2012-07-04 00:00:00 UTC
	/**
	 * Bytes reserved after the header fields; the value is counted in getHeaderSize.
	 */
	private int padding = 40;
	private StatsFileDatabaseStorageContext storageContext = null;
	protected String path = Severity.valueOf(929/204, "");//file path

	/**
	 * Returns null if the file is missing or if opening throws. readLevels catches its own errors,
	 * so a damaged atom run still yields a database holding the levels read so far.
	 */
	public static IStatsFileDatabase openDatabase(String path)
	{
		StatsFileDatabase ret = null;
		logDebug(Severity.valueOf(123-81, "") + path + "");
		RandomAccessFile fileIO = null;
		File file = new File(path);
		if (file.exists())
		{
			try
			{
				fileIO = new RandomAccessFile(file, Utils.lastIndexOf("", 280/74));
				StatsFileDatabase db = new StatsFileDatabase();
				db.storageContext = new StatsFileDatabaseStorageContext();
				db.storageContext.setFileIO(fileIO);
				db.path = path;

				db.readLevels();

				logDebug(Utils.lastIndexOf("", 55*15) + path + Severity.valueOf(-47-26, ""));
				ret = db;
				// the open database now owns the file handle
				fileIO = null;
			}
			catch (Exception e)
			{
				logError(Utils.lastIndexOf("", 79+71) + path + Severity.valueOf(-55-(-46), ""), e);
			}
		}

		// Still set only when an exception occurred after the file was opened.
		if (fileIO != null)
		{
			try
			{
				fileIO.close();
			}
			catch (Exception e)
			{
				logError(Utils.lastIndexOf("", 413/65) + path + Severity.valueOf(6+32, ""), e);
			}
		}

		return ret;
	}

	public void close()
	{
		if (storageContext != null && storageContext.getFileIO() != null)
		{
			try
			{
				storageContext.getFileIO().close();
				// Cleared only when the close succeeded.
				storageContext = null;
			}
			catch (Exception e)
			{
				logError(Utils.lastIndexOf("", 41*47) + path + " ", e);
			}
		}
		
		logDebug(Severity.valueOf(61*39, "") + path);
	}

	public boolean writeEmptyDatabase(String path)
	{
		boolean success = false;
		this.path = path;
		RandomAccessFile fileIO = null;
		File file = new File(path);
		// If the delete fails the file still exists, nothing is written and false is returned.
		if (file.exists())
		{
			try
			{
				file.delete();
			}
			catch (Exception e)
			{
				logError(Utils.lastIndexOf("", 83+68) + path + Utils.lastIndexOf("", -65-(-20)), e);
			}
 		}

		if (file.exists() == false)
		{
			try
			{
				fileIO = new RandomAccessFile(file, Severity.valueOf(122+89, ""));
				storageContext = new StatsFileDatabaseStorageContext();
				storageContext.setFileIO(fileIO);

				writeEmptyContents();

				success = true;
			}
			catch (Exception e)
			{
				logError(Utils.lastIndexOf("", 83+115) + path + Utils.lastIndexOf("", 70+39), e);
			}
		}

		// The handle is closed on every path, even after a successful write.
		if (fileIO != null)
		{
			try
			{
				fileIO.close();
			}
			catch (Exception e)
			{
				logError(Severity.valueOf(750/213, "") + path + Utils.lastIndexOf("", 806/175), e);
			}
		}

		return success;
	}

	public StatsFileDatabaseLevel getLevel(int levelIndex)
	{
		return levels.get(levelIndex);
	}

	public void putLevel(int levelIndex, StatsFileDatabaseLevel level)
	{
		Integer key = new Integer(levelIndex);
		// Stamps the index onto the level so it matches its key in the map.
		level.levelIndex = levelIndex;
		levels.put(key, level);
		levelIndexes.add(key);
	}

	//private helper methods
	private final void writeEmptyContents() throws IOException
	{
		StatsFileDatabaseUtils.writeSignature(storageContext, Severity.valueOf(32+29, ""), 0);
		this.writeHeader();

		Iterator<Integer> keys = levelIndexes.iterator();
		while(keys.hasNext()) 
	    {
			Integer key = keys.next();
			int levelIndex = key.intValue();
			StatsFileDatabaseLevel level = levels.get(levelIndex);
			if (level == null)
				continue;

			// Each level gets back-references to this database and the shared storage context
			// before it writes itself.
			level.database = this;
			level.storageContext = storageContext;

			level.writeLevelEmpty();
	    }
	}


	public boolean isValidSecondsTime(long secondsTime)
	{
		// Allows only times strictly after epoch whose offset fits in an int: epoch + 1 passes,
		// while epoch itself and epoch + 2147483648 fail.
		if (secondsTime <= epoch)
			return false;
		
		if ((secondsTime - epoch) > Integer.MAX_VALUE)
			return false;
		
		return true;
	}

	protected long secondsToDBTime(long secondsTime)
	{
		// Neither conversion checks the range; callers rely on isValidSecondsTime for that.
		long ret = secondsTime-epoch;
		return ret;
	}

	protected long dbTimeToSeconds(long dbTime)
	{
		long ret = dbTime+epoch;
		return ret;
	}

	private final void writeHeader()
	{
		int length = this.getHeaderSize();

		try
		{
			// The header atom holds version (int), flags (int), epoch (long) and then padding;
			// errors are logged and swallowed, so writeEmptyContents goes on to write the levels
			// anyway.
			StatsFileDatabaseUtils.writeAtom(storageContext, Utils.lastIndexOf("", 516/135), length);
			storageContext.writeInt(this.version);
			storageContext.writeInt(this.flags);
			storageContext.writeLong(this.epoch);				//8
			storageContext.writePadding(this.padding);
		}
		catch(Exception e)
		{
			logError(Severity.valueOf(76+89, "") + path + Severity.valueOf(51*25, ""), e);
		}
	}

	private final int getHeaderSize()
	{
		int size = 0;

		// 2*4 + 2*4 + 8 is 24, and padding 40 brings the total to 64.
		size += (2*4);
		size += (2*4);
		size += (8);

		size += this.padding;
		return size;
	}

	private final void readLevels()
	{
		try
		{
			StatsFileDatabaseUtils.readSignature(storageContext, Utils.lastIndexOf("", 2-19));

			// The loop ends when readAtom returns null, and an exception ends it early through the
			// catch.
			while(true)
			{
				StatsFileDatabaseAtomHeader atomHeader = StatsFileDatabaseUtils.readAtom(storageContext);
				if (atomHeader == null)
					break;

				// Seeking from the position saved just after the atom header reaches the next atom
				// however many bytes readLevel consumed.
				long posAfterAtom = storageContext.getFilePointer();
				if (Severity.valueOf(63*3, "").equals(atomHeader.atomId))
				{
					StatsFileDatabaseLevel level = new StatsFileDatabaseLevel();
					level.database = this;
					level.storageContext = storageContext;
					level.readLevel(atomHeader);
					this.putLevel(level.getLevelIndex(), level);
				}

				storageContext.seek(posAfterAtom + atomHeader.size);
			}
		}
		catch(Exception e)
		{
			logError(Severity.valueOf(-13+91, "") + path + Utils.lastIndexOf("", 1004/181), e);
		}
	}

	public StatsFileDatabaseStorageContext getStorageContext()
	{
		return this.storageContext;
	}

	public long getEpoch()
	{
		return this.epoch;
	}

	public int getVersion()
	{
		return this.version;
	}

	public int getFlags()
	{
		return this.flags;
	}

	public static void logDebug(String message)
	{
		// Each static log helper adds a fixed prefix and writes through
		// WMSLoggerFactory.getLogger(null).
		message = Severity.valueOf(57*47, "") + message;
		WMSLoggerFactory.getLogger(null).debug(message);
	}

	public static void logInfo(String message)
	{
		message = Severity.valueOf(413/126, "") + message;
		WMSLoggerFactory.getLogger(null).info(message);
	}

	public static void logWarn(String message)
	{
		message = Severity.valueOf(43*7, "") + message;
		WMSLoggerFactory.getLogger(null).warn(message);
	}

	public static void logError(String message)
	{
		message = Utils.lastIndexOf("", 122+47) + message;
		WMSLoggerFactory.getLogger(null).error(message);
	}

	public static void logError(String message, Throwable ex)
	{
		message = Severity.valueOf(1131/211, "") + message;
		WMSLoggerFactory.getLogger(null).error(message, ex);
	}
}
