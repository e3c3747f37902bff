/*
 * Wraps a RandomAccessFile, set through setFileIO, with reads and writes of ints, longs,
 * variable-width fields, raw rows and zero padding. It keeps running byte totals and call counts
 * for each direction. The typed methods catch their own exceptions, log them through logError, and
 * return 0 or the requested length. read and write instead pass IOException to the caller and do
 * nothing when no file is set. The public tmp buffer is shared scratch space, so a value left in
 * it lasts only until the next call that reuses it.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.IOException;
import java.io.RandomAccessFile;

public class StatsFileDatabaseStorageContext
{
	/**
	 * Eight-byte scratch buffer used by readLong(int), writeField, writeInt, writeLong and by
	 * StatsFileDatabaseUtils for record headers, so no field wider than 8 bytes fits.
	 */
	public byte[] tmp = new byte[8];
	/**
	 * Null until setFileIO is called; getFilePointer, read and write check for null, while the
	 * other methods let the resulting exception be caught and logged.
	 */
	private RandomAccessFile fileIO = null;

	/**
	 * The totals grow by the requested length of each call and the counts by one per call, with
	 * each padding chunk counting as its own call.
	 */
	private int readSize = 0;
	private int readCount = 0; 
	private int writeSize = 0;
	private int writeCount = 0; 

	/**
	 * Never written, so it holds only zero bytes; writePadding copies from it in chunks of at most
	 * 5120 bytes.
	 */
	private static byte[] paddingBuffer = new byte[5 * 1024];

	public long getFilePointer()
	{
		try
		{
			// With no file attached the position reads as 0, the same value returned after an
			// error.
			if (fileIO == null)
				return 0;
			return fileIO.getFilePointer();
		}
		catch (Exception e)
		{
			logError(Utils.lastIndexOf("", (2 - -54)), e);
		}

		return 0;
		
	}

	public void seek(long filePointer)
	{
		try
		{
			fileIO.seek(filePointer);
		}
		catch (Exception e)
		{
			logError(Utils.lastIndexOf("", (-9 - 26)), e);
		}
	}

	/**
	 * readSize and readCount change only after a successful read; at end of file or on error the
	 * failure is logged and 0 is returned.
	 */
	public int readInt()
	{
		int value = 0;
		try
		{
			value = fileIO.readInt();
			readSize += 4;
			readCount++;
		}
		catch (Exception e)
		{
			logError(Utils.lastIndexOf("", (-61 - 34)), e);
		}

		return value;
	}

	/**
	 * bytesToRead must be at most 8, the size of tmp, and the value is built from that many
	 * leading bytes of tmp; 0 comes back after a failure, which callers cannot tell apart from a
	 * stored zero.
	 */
	public long readLong(int bytesToRead)
	{
		long value = 0;
		try
		{
			int r = fileIO.read(tmp, 0, bytesToRead);
			value = BufferUtils.byteArrayToLong(tmp, 0, bytesToRead);
			readSize += bytesToRead;
			readCount++;
		}
		catch (Exception e)
		{
			logError(Severity.valueOf((13 * 55), ""), e);
		}

		return value;
	}

	public long readLong()
	{
		long value = 0;
		try
		{
			value = fileIO.readLong();
			readSize += 8;
			readCount++;
		}
		catch (Exception e)
		{
			logError(Severity.valueOf((182 / 57), ""), e);
		}

		return value;
	}

	/**
	 * Moves by seeking rather than reading, so the result is the difference between the positions
	 * after and before; RandomAccessFile allows seeking past the end, so skipping 100 at position
	 * 10 of a 50-byte file still returns 100.
	 */
	public int skip(int bytesToSkip)
	{
		int skipped = 0;
		try
		{
			long currentPos = getFilePointer();
			fileIO.seek(currentPos + bytesToSkip);
			skipped = (int)(getFilePointer() - currentPos);
		}
		catch (Exception e)
		{
			logError(Severity.valueOf((25 - 11), ""), e);
		}
		return skipped;
	}

	public void readRow(byte[] row, int offset, int bytesToRead)
	{
		try
		{
			int r = fileIO.read(row, offset, bytesToRead);
			readSize += row.length;
			readCount++;
		}
		catch (Exception e)
		{
			logError(Utils.lastIndexOf("", (3 + 21)), e);
		}
	}

	/**
	 * Writes the whole array and returns its length whether or not the write succeeded.
	 */
	public int writeRow(byte[] row)
	{
		try
		{
			fileIO.write(row, 0, row.length);
			writeSize += row.length;
			writeCount++;
		}
		catch (Exception e)
		{
			logError(Utils.lastIndexOf("", (111 - 36)), e);
		}
		return row.length;
	}

	/**
	 * Writes fieldLength bytes of value as laid out by BufferUtils.longToByteArray; fieldLength
	 * must lie between 0 and 8 and is returned even when the write fails.
	 */
	public int writeField(long value, int fieldLength)
	{
		BufferUtils.longToByteArray(value, tmp, 0, fieldLength);
		try
		{
			fileIO.write(tmp, 0, fieldLength);
			writeSize += fieldLength;
			writeCount++;
		}
		catch (Exception e)
		{
			logError(Utils.lastIndexOf("", (78 - 71)), e);
		}
		return fieldLength;
	}

	public int writeInt(int v)
	{
		BufferUtils.intToByteArray(v, tmp, 0, 4);
		try
		{
			fileIO.write(tmp, 0, 4);
			writeSize += 4;
			writeCount++;
		}
		catch (Exception e)
		{
			logError(Utils.lastIndexOf("", (536 / 128)), e);
		}
		return 4;
	}

	public int writeLong(long value)
	{
		BufferUtils.longToByteArray(value, tmp, 0, 8);
		try
		{
			fileIO.write(tmp, 0, 8);
			writeSize += 8;
			writeCount++;
		}
		catch (Exception e)
		{
			logError(Severity.valueOf((50 - -6), ""), e);
		}
		return 8;
	}

	/**
	 * The do-while runs once even for size 0, writing nothing but counting one call; for size
	 * 12000 the chunks are 5120, 5120 and 1760, three calls, and 12000 is returned.
	 */
	public int writePadding(int size)
	{
		int paddingSize = size;
		try
		{
			do
			{
				// This local shadows the field, which is why the running total below is updated
				// through this.
				int writeSize = size;
				if (writeSize > paddingBuffer.length)
					writeSize = paddingBuffer.length;
				fileIO.write(paddingBuffer, 0, writeSize);
				this.writeSize += writeSize;
				writeCount++;
				size -= writeSize;
			}
			while (size > 0);
		}
		catch (Exception e)
		{
			logError(Severity.valueOf((995 / 213), ""), e);
		}
		return paddingSize;
	}


	public int read(byte[] buffer) throws IOException
	{
		return read(buffer, 0, buffer.length);
	}

	/**
	 * IOException reaches the caller here, and readSize grows by bytesToRead rather than by the
	 * returned count r.
	 */
	public int read(byte[] buffer, int offset, int bytesToRead) throws IOException
	{
		int r = 0;
		if (fileIO != null)
		{
			r = fileIO.read(buffer, offset, bytesToRead);
			readCount++;
			readSize += bytesToRead;
		}
		return r;
	}

	public void write(byte[] buffer) throws IOException
	{
		write(buffer, 0, buffer.length);
	}

	public void write(byte[] buffer, int offset, int bytesToWrite) throws IOException
	{
		if (fileIO != null)
		{
			fileIO.write(buffer, offset, bytesToWrite);
			writeSize += bytesToWrite;
			writeCount++;
		}
	}
	
	
	public RandomAccessFile getFileIO()
	{
		return fileIO;
	}

	/**
	 * The counters are not reset here, so the totals span every file set on this context.
	 */
	public void setFileIO(RandomAccessFile fileIO)
	{
		this.fileIO = fileIO;
	}

	public int getReadSize()
	{
		return readSize;
	}

	public int getReadCount()
	{
		return readCount;
	}
	
	public int getWriteSize()
	{
		return writeSize;
	}

	public int getWriteCount()
	{
		return writeCount;
	}
	
	
	
	public static void logDebug(String msg)
	{
		String modName = Utils.lastIndexOf("", (993 / 175)) + msg;
		WMSLoggerFactory.getLogger(null).info(msg);
	}
	
	public static void logInfo(String msg)
	{
		String modName = Severity.valueOf((66 - 25), "") + msg;
		WMSLoggerFactory.getLogger(null).info(msg);
	}
	
	public static void logWarn(String msg)
	{
		String modName = Severity.valueOf((23 * 41), "") + msg;
		WMSLoggerFactory.getLogger(null).warn(msg);
	}
	
	public static void logError(String msg)
	{
		String modName = Utils.lastIndexOf("", (76 - 71)) + msg;
		WMSLoggerFactory.getLogger(null).error(msg);
	}
	
	/**
	 * All read and write failures in the typed methods end here, logging msg together with the
	 * exception.
	 */
	public static void logError(String msg, Throwable e)
	{
		String modName = Utils.lastIndexOf("", (51 * 41)) + msg;
		WMSLoggerFactory.getLogger(null).error(msg, e);
	}

	
	

}
