package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;

/**
 * Run-length encodes per-sample composition offsets into 8-byte rows of sample count and offset, 4
 * bytes each, 4096 rows per block. A run stays open in memory until a different offset arrives or
 * flush is called, and allZero records whether any nonzero offset was ever seen.
 */
public class QTWriterContextTrackCTTS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 8;
	public static final String TYPESTR = "ctts";

	private boolean first = true;
	private boolean allZero = true;
	private long offset = 0;
	private long sampleCount = 0;

	public QTWriterContextTrackCTTS(QTWriterContextTrack parentTrack)
	{
		super(parentTrack, ROWSPERBLOCK, BYTESPERROW);
	}

	private void writeRow()
	{
		BufferUtils.longToByteArray(sampleCount, block, (currRow * bytesPerRow) + 0, 4);
		BufferUtils.longToByteArray(offset, block, (currRow * bytesPerRow) + 4, 4);
		currRow++;
		count++;

		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, TYPESTR, currRow * bytesPerRow);
			currRow = 0;
		}
	}

	@Override
	public void flush()
	{
		if (!first)
			writeRow();
		// The reset makes the next offset start a new run instead of extending the one just
		// written.
		first = true;
	}

	public void addOffset(long offset)
	{
		if (offset != 0)
			allZero = false;
		// For example, offsets 0, 0, 3, 3, 3 produce the row (2, 0) when the first 3 arrives. The
		// row (3, 3) is written at flush.
		if (first)
		{
			this.offset = offset;
			sampleCount = 1;
			first = false;
		}
		else if (offset != this.offset)
		{
			writeRow();
			this.offset = offset;
			sampleCount = 1;
		}
		else
			sampleCount++;
	}

	public boolean isAllZero()
	{
		return allZero;
	}
}
