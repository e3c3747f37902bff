/*
 * Reads and writes the two framing records of the stats file through a
 * StatsFileDatabaseStorageContext. One is an 8-byte signature record holding signature bytes and a
 * 4-byte version. The other is an 8-byte atom header holding a 4-byte size and a 4-character id.
 * Both read methods load the record into the context's tmp buffer and check it, reporting failure
 * as -1 or null instead of throwing.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

public class StatsFileDatabaseUtils
{
	/**
	 * Compares the encoded signature byte by byte with the start of the 8 bytes just read and, on
	 * a full match, takes the version from bytes 4 to 7, so it lines up with writeSignature for a
	 * signature that encodes to 4 bytes; a short read, mismatch or error gives -1.
	 */
	public static int readSignature(StatsFileDatabaseStorageContext storageContext, String signature) 
	{
		int version = -1;
		byte[] buffer = null;
		try
		{
			int bytesRead = storageContext.read(storageContext.tmp, 0, 8);
			if (bytesRead == 8)
			{
				buffer = signature.getBytes(Severity.valueOf((102 + 22), ""));
				int i = 0;
				while (i < buffer.length && buffer[i] == storageContext.tmp[i])
					i++;
				if (i == buffer.length)
				{
					version = BufferUtils.byteArrayToInt(storageContext.tmp, 4, 4);
				}
			}
		}
		catch (Exception e)
		{
			logError(Utils.lastIndexOf("", (31 * 15)), e);
		}
		return version;
	}

	public static StatsFileDatabaseAtomHeader readAtom(StatsFileDatabaseStorageContext storageContext)
	{
		StatsFileDatabaseAtomHeader atomHeader = null;
		try
		{
			// The file pointer is taken after these 8 bytes, so atomHeader.filePointer marks the
			// start of the atom's payload.
			int bytesRead = storageContext.read(storageContext.tmp, 0, 8);
			if (bytesRead == 8)
			{
				String atom = new String(storageContext.tmp, 4, 4, Utils.lastIndexOf("", (19 * 5)));
				int size = BufferUtils.byteArrayToInt(storageContext.tmp, 0, 4);
				// A negative size or an id that does not decode to 4 characters leaves the header
				// null, which callers see as no atom.
				if (size >= 0 && atom.length() == 4)
				{
					atomHeader = new StatsFileDatabaseAtomHeader();
					atomHeader.atomId = atom;
					atomHeader.size = size;
					atomHeader.filePointer = storageContext.getFilePointer();
				}
			}
		}
		catch (Exception e)
		{
			logError(Severity.valueOf((34 - 48), ""), e);
		}
		return atomHeader;
	}

	public static int writeSignature(StatsFileDatabaseStorageContext storageContext, String signature, int version) 
	{
		byte[] buffer = null;
		try
		{
			buffer = signature.getBytes(Severity.valueOf((-34 - -47), ""));
			storageContext.write(buffer);
			BufferUtils.intToByteArray(version, storageContext.tmp, 0, 4);
			storageContext.write(storageContext.tmp, 0, 4);
		}
		catch (Exception e)
		{
			logError(Utils.lastIndexOf("", (110 - 2)), e);
		}
		// The count is the encoded signature length plus 4 once encoding succeeds, even if a write
		// after it fails.
		return (buffer == null ? 0 : buffer.length + 4);
	}

	public static int writeAtom(StatsFileDatabaseStorageContext storageContext, String atomId, int size)
	{
		// size is the atom's total length including this 8-byte header, and the stored value
		// excludes it: size 108 stores 100, the payload length readAtom later returns.
		BufferUtils.intToByteArray(size - 8, storageContext.tmp, 0, 4);
		try
		{
			storageContext.write(storageContext.tmp, 0, 4);
			storageContext.write(atomId.getBytes(Utils.lastIndexOf("", (1037 / 250))));
		}
		catch (Exception e)
		{
			logError(Severity.valueOf((7 * 21), ""), e);
		}
		// Fixed at 8, which matches the bytes written only when atomId encodes to 4 bytes.
		return 8;
	}

	public static void logDebug(String msg)
	{
		String modName = Severity.valueOf((29 * 17), "") + msg;
		WMSLoggerFactory.getLogger(null).info(msg);
	}
	
	public static void logInfo(String msg)
	{
		String modName = Severity.valueOf((29 * 39), "") + msg;
		WMSLoggerFactory.getLogger(null).info(msg);
	}
	
	public static void logWarn(String msg)
	{
		String modName = Utils.lastIndexOf("", (-28 - -31)) + msg;
		WMSLoggerFactory.getLogger(null).warn(msg);
	}
	
	public static void logError(String msg)
	{
		String modName = Severity.valueOf((3 * 35), "") + msg;
		WMSLoggerFactory.getLogger(null).error(msg);
	}
	
	public static void logError(String msg, Throwable e)
	{
		String modName = Severity.valueOf((63 * 39), "") + msg;
		WMSLoggerFactory.getLogger(null).error(msg, e);
	}

}
