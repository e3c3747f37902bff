package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;

/**
 * Records each chunk's file offset as one 8-byte row, 4096 rows per block, and spills full blocks
 * to the temp file under the type string co64.
 */
public class QTWriterContextTrackSTCO extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 8;
	public static final String TYPESTR = "co64";

	/**
	 * This flag defaults to true and is only stored and returned here.
	 */
	private boolean append64Bit = true;

	public QTWriterContextTrackSTCO(QTWriterContextTrack parentTrack)
	{
		super(parentTrack, ROWSPERBLOCK, BYTESPERROW);
	}

	public void addChunkOffset(long chunkOffset)
	{
		// Every row takes 8 bytes, whatever the size of the offset.
		BufferUtils.longToByteArray(chunkOffset, block, (currRow * bytesPerRow) + 0, 8);
		currRow++;
		count++;

		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, TYPESTR, currRow * bytesPerRow);
			currRow = 0;
		}
	}

	public boolean isAppend64Bit()
	{
		return append64Bit;
	}

	public void setAppend64Bit(boolean append64Bit)
	{
		this.append64Bit = append64Bit;
	}
}
