package com.lanteza.wms.mediawriter.h264.util;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Shared machinery for one track's sample tables. Fixed-width rows are packed into an in-memory
 * block, and each full block is appended to the context's temp file with its offset and length
 * recorded, so each table holds only one block in memory. getBlockCount and getBlock present the
 * spilled blocks followed by the partly filled current block, reading spilled blocks back from the
 * temp file. Subclasses choose the row content and when to spill, and override flush to write
 * their pending rows.
 */
public class QTWriterContextTrackAtomBase
{
	protected QTWriterContextTrack parentTrack = null;
	protected int rowsPerBlock = 0;
	protected int bytesPerRow = 0;
	protected byte[] block = null;
	protected int currRow = 0;
	/**
	 * Rows written in this session; rows already in an existing file are tracked apart in
	 * appendCount.
	 */
	protected int count = 0;
	protected int appendCount = 0;
	protected int appendBlockCount = 0;
	protected List<QTWriterTmpItem> blocks = new ArrayList<QTWriterTmpItem>();

	public QTWriterContextTrackAtomBase(QTWriterContextTrack parentTrack, int rowsPerBlock, int bytesPerRow)
	{
		this.parentTrack = parentTrack;
		this.rowsPerBlock = rowsPerBlock;
		this.bytesPerRow = bytesPerRow;
		this.block = new byte[rowsPerBlock * bytesPerRow];
	}

	public void flush()
	{
	}

	public QTWriterContextTrack getParentTrack()
	{
		return parentTrack;
	}

	/**
	 * Writes a full block to the end of the temp file and keeps a reference to it.
	 */
	protected void flushBlock(byte[] data, String typeStr, int len)
	{
		RandomAccessFile tmpOut = parentTrack.getContext().getTmpOut();
		// With no temp file set, nothing is written and no item is recorded.
		if (tmpOut == null)
			return;
		try
		{
			// The caller's file pointer is saved and restored, so writing at the end does not
			// disturb other users of the temp file.
			long filePointer = tmpOut.getFilePointer();
			long offset = tmpOut.length();
			tmpOut.seek(offset);
			tmpOut.write(data, 0, len);
			tmpOut.seek(filePointer);
			// The item is recorded only after the write returns, so a failed write leaves no
			// entry.
			blocks.add(new QTWriterTmpItem(typeStr, offset, len));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error("flushBlock: " + parentTrack.getContext().getOutPath() + ": ", e);
		}
	}

	/**
	 * Adds a block that already lives in the temp file (used when appending to an existing file).
	 */
	public void insertBlock(int index, String typeStr, long offset, int size)
	{
		QTWriterTmpItem item = new QTWriterTmpItem(typeStr, offset, size);
		// An index at or past the end appends; otherwise later blocks shift up by one.
		if (index >= blocks.size())
			blocks.add(item);
		else
			blocks.add(index, item);
	}

	public int getBlockCount()
	{
		// A partly filled current block counts as one more. For example, 2 spilled blocks plus 10
		// pending rows give 3.
		return blocks.size() + (currRow > 0 ? 1 : 0);
	}

	public byte[] getBlock(int index)
	{
		if (index < blocks.size())
		{
			QTWriterTmpItem item = blocks.get(index);
			RandomAccessFile tmpOut = parentTrack.getContext().getTmpOut();
			if (tmpOut == null)
				return null;
			try
			{
				// Reading also restores the file pointer.
				long filePointer = tmpOut.getFilePointer();
				byte[] data = new byte[item.getSize()];
				tmpOut.seek(item.getOffset());
				tmpOut.readFully(data);
				tmpOut.seek(filePointer);
				return data;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error("getBlock: " + parentTrack.getContext().getOutPath() + ": ", e);
				return null;
			}
		}
		// The block just past the spilled ones is a copy of only the filled rows of the current
		// block.
		if (index == blocks.size() && currRow > 0)
		{
			byte[] data = new byte[currRow * bytesPerRow];
			System.arraycopy(block, 0, data, 0, data.length);
			return data;
		}
		// A larger index, or this index with no pending rows, gives null.
		return null;
	}

	public int getItemCount()
	{
		return count;
	}

	public int getAppendCount()
	{
		return appendCount;
	}

	public void setAppendCount(int appendCount)
	{
		this.appendCount = appendCount;
	}

	public int getAppendBlockCount()
	{
		return appendBlockCount;
	}

	public void setAppendBlockCount(int appendBlockCount)
	{
		this.appendBlockCount = appendBlockCount;
	}
}
