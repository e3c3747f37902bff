/*
 * Collects per-sample durations, sizes, composition offsets and sync sample indexes for one track
 * as fragments are read, along with per-chunk sample counts and file offsets. fillSampleTable then
 * packs them into big-endian tables in the layout QTMediaCursor walks. The add methods only
 * append, so callers must add values in sample and chunk order. The lists are never cleared, so
 * filling again rebuilds the same tables.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

/**
 * Sample table values of one track collected from all movie fragments; turned into stbl tables when parsing ends.
 */
public class QTFragmentTrakData
{
	private int trakId = 0;
	/**
	 * A running count advanced only through incCurrentSample; nothing here ties it to the length
	 * of the lists.
	 */
	private long currentSample = 0;
	private List<Integer> durations = new ArrayList<Integer>();
	private List<Integer> sampleSizes = new ArrayList<Integer>();
	private List<Integer> cttsValues = new ArrayList<Integer>();
	private List<Long> syncSamples = new ArrayList<Long>();
	private List<int[]> chunks = new ArrayList<int[]>();
	private List<Long> chunkFileOffsets = new ArrayList<Long>();

	public QTFragmentTrakData(int trakId)
	{
		this.trakId = trakId;
	}

	public int getTrakId()
	{
		return trakId;
	}

	public long getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(int count)
	{
		currentSample += count;
	}

	public void addTimeToSample(int duration)
	{
		durations.add(Integer.valueOf(duration));
	}

	public void addSampleSize(int size)
	{
		sampleSizes.add(Integer.valueOf(size));
	}

	public void addCTTS(int ctts)
	{
		cttsValues.add(Integer.valueOf(ctts));
	}

	/**
	 * Sample index (0 based) of a sync sample.
	 */
	public void addSyncSample(long sample)
	{
		syncSamples.add(Long.valueOf(sample));
	}

	public void addChunk(int sampleCount, int sampleDescriptionIndex)
	{
		// A description index of zero or below is stored as 1, the first sample description.
		chunks.add(new int[]{sampleCount, sampleDescriptionIndex <= 0 ? 1 : sampleDescriptionIndex});
	}

	public void addChunkFileOffset(long fileOffset)
	{
		chunkFileOffsets.add(Long.valueOf(fileOffset));
	}

	public int getSampleCount()
	{
		return sampleSizes.size();
	}

	/**
	 * Writes the low 32 bits of value in big-endian order; any higher bits are dropped.
	 */
	private static void writeInt(ByteArrayOutputStream out, long value)
	{
		out.write((int)((value >> 24) & 0xff));
		out.write((int)((value >> 16) & 0xff));
		out.write((int)((value >> 8) & 0xff));
		out.write((int)(value & 0xff));
	}

	/**
	 * Wraps the packed bytes in a direct int buffer with the given entry and value widths, for
	 * example 8 and 4 for the two-value stts runs.
	 */
	private static IFastIntBuffer intTable(byte[] data, int entrySize, int dataSize)
	{
		IFastIntBuffer entries = new FastIntDirect();
		entries.setEntrySize(entrySize);
		entries.setDataSize(dataSize);
		entries.setData(data);
		return entries;
	}

	/**
	 * Puts the collected values into the sample tables of the stbl.
	 */
	public void fillSampleTable(QTAtomstbl stbl)
	{
		// With no sample sizes nothing is written, and the stbl keeps whatever tables it had.
		if (stbl == null || sampleSizes.isEmpty())
			return;

		// stts: count, delta runs
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Equal consecutive durations collapse into one run, so durations 1000, 1000, 1000, 500
		// become the entries (3, 1000) and (1, 500).
		int runCount = 0;
		int runDelta = 0;
		for (Integer duration : durations)
		{
			if (runCount > 0 && duration.intValue() == runDelta)
				runCount++;
			else
			{
				if (runCount > 0)
				{
					writeInt(out, runCount);
					writeInt(out, runDelta);
				}
				runCount = 1;
				runDelta = duration.intValue();
			}
		}
		if (runCount > 0)
		{
			writeInt(out, runCount);
			writeInt(out, runDelta);
		}
		stbl.setTimeToSample(intTable(out.toByteArray(), 8, 4));

		// stsz
		out = new ByteArrayOutputStream();
		for (Integer size : sampleSizes)
			writeInt(out, size.intValue());
		stbl.setSampleSizes(intTable(out.toByteArray(), 4, 4));
		// A zero fixed size makes the cursor read each size from this stsz table.
		stbl.setSampleSize(0);
		stbl.setSampleCount(sampleSizes.size());

		// ctts, preceded by version/flags and entry count like the ctts box payload
		boolean hasCtts = false;
		for (Integer ctts : cttsValues)
		{
			if (ctts.intValue() != 0)
				hasCtts = true;
		}
		if (hasCtts)
		{
			ByteArrayOutputStream entries = new ByteArrayOutputStream();
			int entryCount = 0;
			runCount = 0;
			int runOffset = 0;
			for (Integer ctts : cttsValues)
			{
				if (runCount > 0 && ctts.intValue() == runOffset)
					runCount++;
				else
				{
					if (runCount > 0)
					{
						writeInt(entries, runCount);
						writeInt(entries, runOffset);
						entryCount++;
					}
					runCount = 1;
					runOffset = ctts.intValue();
				}
			}
			if (runCount > 0)
			{
				writeInt(entries, runCount);
				writeInt(entries, runOffset);
				entryCount++;
			}
			out = new ByteArrayOutputStream();
			// The header row holds zero version/flags and the run count, which
			// QTMediaCursor.cttsEntryCount reads back from row 0 before it uses rows 1 onward.
			writeInt(out, 0);
			writeInt(out, entryCount);
			byte[] entryBytes = entries.toByteArray();
			out.write(entryBytes, 0, entryBytes.length);
			stbl.setCttsValues(intTable(out.toByteArray(), 8, 4));
		}

		// stss (1 based sample numbers)
		if (!syncSamples.isEmpty())
		{
			out = new ByteArrayOutputStream();
			for (Long sample : syncSamples)
				writeInt(out, sample.longValue() + 1);
			IFastLongBuffer stss = new FastLongDirect();
			stss.setEntrySize(4);
			stss.setDataSize(4);
			stss.setData(out.toByteArray());
			stbl.setSyncSamples(stss);
		}

		// stsc: first chunk, samples per chunk, sample description index
		out = new ByteArrayOutputStream();
		int lastSamples = -1;
		int lastDesc = -1;
		for (int i = 0; i < chunks.size(); i++)
		{
			int[] chunk = chunks.get(i);
			// An entry is written only when samples per chunk or the description changes. Chunks
			// of 5, 5 and 3 samples give (1, 5, 1) and (3, 3, 1), where the first field is the
			// 1-based chunk number.
			if (chunk[0] != lastSamples || chunk[1] != lastDesc)
			{
				writeInt(out, i + 1);
				writeInt(out, chunk[0]);
				writeInt(out, chunk[1]);
				lastSamples = chunk[0];
				lastDesc = chunk[1];
			}
		}
		stbl.setSampleToChunk(intTable(out.toByteArray(), 12, 4));

		// co64
		out = new ByteArrayOutputStream();
		for (Long offset : chunkFileOffsets)
		{
			// Each 64-bit offset is split into its high and low 32-bit halves, so 0x100000010 is
			// written as 1 then 16.
			writeInt(out, offset.longValue() >>> 32);
			writeInt(out, offset.longValue() & 0xffffffffL);
		}
		IFastLongBuffer stco = new FastLongDirect();
		stco.setEntrySize(8);
		stco.setDataSize(8);
		stco.setData(out.toByteArray());
		stbl.setChunkOffsets(stco);
	}
}
