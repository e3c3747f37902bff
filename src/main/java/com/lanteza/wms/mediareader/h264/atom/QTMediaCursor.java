/*
 * Steps through the samples of one track and reports, for the current sample, its decode time,
 * composition offset, file location, size, key frame flag and description index. positionAt
 * computes all of this from scratch by scanning the tables. moveNextSample instead advances from
 * the table positions left by the previous step, so it is correct only after positionAt or another
 * moveNextSample. Time conversions, key frame lookups and whole-track sums use the same tables
 * without moving the cursor.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

/**
 * Walks the samples of one track through its sample tables (stts, ctts, stss, stsc, stsz, stco).
 */
public class QTMediaCursor implements IQTMediaCursor
{
	public static final int FINDKEY_PREV = 1;
	public static final int FINDKEY_NEXT = 2;
	public static final int FINDKEY_CLOSEST = 3;

	protected QTAtomtrak trak = null;
	protected QTAtomstbl stbl = null;
	/**
	 * Units of timecode per second; this stays 1000 when the track has no mdia or a non-positive
	 * timescale.
	 */
	protected long timescale = 1000;
	protected long sampleCount = 0;
	protected int cursorType = 0;

	protected IFastIntBuffer stts = null;
	protected IFastIntBuffer ctts = null;
	protected IFastLongBuffer stss = null;
	protected IFastIntBuffer stsc = null;
	protected IFastIntBuffer stsz = null;
	protected IFastLongBuffer stco = null;
	protected long fixedSampleSize = 0;

	// current sample
	protected long sample = -1;
	protected long timecode = 0;
	protected long fileLoc = 0;
	protected long sampleSize = 0;
	protected boolean keyFrame = false;
	protected int ctsOffset = 0;
	/**
	 * Stored 1-based as in stsc; getSampleDesc turns it into a 0-based index.
	 */
	protected long sampleDesc = 1;

	// table positions of the current sample
	protected int sttsIndex = 0;
	/**
	 * Samples left in the current stts run, counting the current one.
	 */
	protected long sttsRemaining = 0;
	protected int cttsIndex = 0;
	protected long cttsRemaining = 0;
	protected int stscIndex = 0;
	protected long chunk = 0;
	protected long sampleInChunk = 0;
	protected long samplesInChunk = 0;
	protected int stssIndex = 0;

	public QTMediaCursor(QTAtomtrak trak)
	{
		this.trak = trak;
		if (trak != null && trak.getMdiaAtom() != null)
		{
			QTAtommdia mdia = trak.getMdiaAtom();
			if (mdia.getTimescale() > 0)
				timescale = mdia.getTimescale();
			if (mdia.getMinfAtom() != null)
				stbl = mdia.getMinfAtom().getStblAtom();
		}
		if (stbl != null)
		{
			stts = stbl.getTimeToSample();
			ctts = stbl.getCttsValues();
			stss = stbl.getSyncSamples();
			stsc = stbl.getSampleToChunk();
			stsz = stbl.getSampleSizes();
			stco = stbl.getChunkOffsets();
			fixedSampleSize = stbl.getSampleSize();
			sampleCount = stbl.getSampleCount();
			if (sampleCount <= 0)
				sampleCount = countSamples();
		}
		// On an empty track this fails and sample stays -1, so moveNextSample then reports no more
		// samples.
		moveToSample(0);
	}

	private final long countSamples()
	{
		// Prefers the stsz entry count, and falls back to the sum of the stts run lengths.
		if (stsz != null)
			return stsz.size();
		long count = 0;
		if (stts != null)
		{
			for (int i = 0; i < stts.size(); i++)
				count += stts.get(i, 0) & 0xffffffffL;
		}
		return count;
	}

	protected int cttsEntryCount()
	{
		// the ctts table starts with its version/flags and entry count fields
		if (ctts == null || ctts.size() <= 1)
			return 0;
		// Row 0 holds the header, so entries are rows 1 onward; the stored count is capped by the
		// rows actually present.
		return Math.min(ctts.size() - 1, ctts.get(0, 1));
	}

	protected long sampleSizeOf(long s)
	{
		// A positive fixed size applies to every sample; otherwise an out-of-range sample counts
		// as size 0.
		if (fixedSampleSize > 0 || stsz == null)
			return fixedSampleSize;
		if (s < 0 || s >= stsz.size())
			return 0;
		return stsz.get((int)s) & 0xffffffffL;
	}

	protected long chunkOffset(long c)
	{
		if (stco == null || c < 0 || c >= stco.size())
			return 0;
		return stco.get((int)c);
	}

	protected boolean isSyncSample(long s)
	{
		// With no sync table, every sample is a key frame.
		if (stss == null || stss.size() == 0)
			return true;
		// The result is used as the last entry at or below the 1-based sample number, so equality
		// marks a sync sample.
		int index = stss.findEntry(s + 1);
		return index >= 0 && stss.get(index) == s + 1;
	}

	/**
	 * Positions the cursor on sample s computing every table position from the start of the tables.
	 */
	protected boolean positionAt(long s)
	{
		if (s < 0 || s >= sampleCount)
			return false;

		// decode time
		timecode = 0;
		sttsIndex = 0;
		sttsRemaining = 0;
		if (stts != null)
		{
			long acc = 0;
			for (int i = 0; i < stts.size(); i++)
			{
				long count = stts.get(i, 0) & 0xffffffffL;
				long delta = stts.get(i, 1) & 0xffffffffL;
				// Example with runs (3, 1000) and (2, 500) and s = 4: the first run adds 3000,
				// then 4 < 5, so 1 * 500 is added for 3500, leaving sttsRemaining at 1.
				if (s < acc + count)
				{
					timecode += (s - acc) * delta;
					sttsIndex = i;
					sttsRemaining = count - (s - acc);
					break;
				}
				acc += count;
				timecode += count * delta;
			}
		}

		// composition offset
		ctsOffset = 0;
		cttsIndex = 0;
		cttsRemaining = 0;
		int cttsCount = cttsEntryCount();
		if (cttsCount > 0)
		{
			long acc = 0;
			for (int i = 0; i < cttsCount; i++)
			{
				long count = ctts.get(i + 1, 0) & 0xffffffffL;
				if (s < acc + count)
				{
					ctsOffset = ctts.get(i + 1, 1);
					cttsIndex = i;
					// cttsRemaining counts the current sample, which matches how moveNextSample
					// decrements before it switches runs.
					cttsRemaining = count - (s - acc);
					break;
				}
				acc += count;
			}
		}

		// chunk and position inside the chunk
		chunk = s;
		sampleInChunk = 0;
		samplesInChunk = 1;
		stscIndex = 0;
		sampleDesc = 1;
		if (stsc != null && stsc.size() > 0)
		{
			long acc = 0;
			// Without a chunk offset table, the last stsc run is open-ended.
			long chunkCount = stco != null ? stco.size() : Long.MAX_VALUE / 2;
			for (int j = 0; j < stsc.size(); j++)
			{
				long firstChunk = stsc.get(j, 0) & 0xffffffffL;
				long samplesPerChunk = stsc.get(j, 1) & 0xffffffffL;
				long nextFirstChunk = (j + 1 < stsc.size()) ? (stsc.get(j + 1, 0) & 0xffffffffL) : chunkCount + 1;
				long runSamples = (nextFirstChunk - firstChunk) * samplesPerChunk;
				// Entries with zero samples per chunk are passed over, and the last entry takes
				// any leftover sample. Example with entries (1, 5, 1) and (3, 3, 1), 4 chunks and
				// s = 12: the first run covers 10 samples, so chunk = 2 + 2 / 3 = 2 and
				// sampleInChunk = 2.
				if (samplesPerChunk > 0 && (s < acc + runSamples || j == stsc.size() - 1))
				{
					// stsc first chunk numbers are 1-based, while chunk is kept 0-based so it can
					// index stco.
					chunk = firstChunk - 1 + (s - acc) / samplesPerChunk;
					sampleInChunk = (s - acc) % samplesPerChunk;
					samplesInChunk = samplesPerChunk;
					sampleDesc = stsc.get(j, 2) & 0xffffffffL;
					stscIndex = j;
					break;
				}
				acc += runSamples;
			}
		}
		fileLoc = chunkOffset(chunk);
		// The file location is the chunk offset plus the sizes of the samples before s in the same
		// chunk.
		for (long k = s - sampleInChunk; k < s; k++)
			fileLoc += sampleSizeOf(k);

		sampleSize = sampleSizeOf(s);

		keyFrame = isSyncSample(s);
		stssIndex = (stss != null && stss.size() > 0) ? Math.max(0, stss.findEntry(s + 1)) : 0;

		sample = s;
		return true;
	}

	public boolean moveToSample(long s)
	{
		return positionAt(s);
	}

	public boolean moveNextSample()
	{
		long next = sample + 1;
		if (next >= sampleCount)
			return false;
		// Not yet positioned, so there are no table positions to step from.
		if (sample < 0)
			return positionAt(next);

		// decode time
		if (stts != null && sttsIndex < stts.size())
		{
			// The current run's delta is the current sample's duration, which takes the time to
			// the next sample.
			timecode += stts.get(sttsIndex, 1) & 0xffffffffL;
			sttsRemaining--;
			if (sttsRemaining <= 0)
			{
				sttsIndex++;
				// Moves to the next run, skipping runs whose count is zero.
				while (sttsIndex < stts.size() && (sttsRemaining = stts.get(sttsIndex, 0) & 0xffffffffL) <= 0)
					sttsIndex++;
			}
		}

		// composition offset
		int cttsCount = cttsEntryCount();
		if (cttsCount > 0)
		{
			cttsRemaining--;
			if (cttsRemaining <= 0)
			{
				cttsIndex++;
				if (cttsIndex < cttsCount)
				{
					cttsRemaining = ctts.get(cttsIndex + 1, 0) & 0xffffffffL;
					ctsOffset = ctts.get(cttsIndex + 1, 1);
				}
				else
					ctsOffset = 0;
			}
		}

		// file location
		fileLoc += sampleSize;
		sampleInChunk++;
		if (sampleInChunk >= samplesInChunk)
		{
			chunk++;
			sampleInChunk = 0;
			// chunk is 0-based and stsc first chunk is 1-based, so the next entry applies once
			// chunk + 1 reaches its first chunk.
			if (stsc != null && stscIndex + 1 < stsc.size() && chunk + 1 >= (stsc.get(stscIndex + 1, 0) & 0xffffffffL))
			{
				stscIndex++;
				samplesInChunk = stsc.get(stscIndex, 1) & 0xffffffffL;
				sampleDesc = stsc.get(stscIndex, 2) & 0xffffffffL;
			}
			fileLoc = chunkOffset(chunk);
		}

		sampleSize = sampleSizeOf(next);

		// sync sample
		if (stss == null || stss.size() == 0)
			keyFrame = true;
		else
		{
			// stssIndex only moves forward, which holds because this method only steps forward.
			while (stssIndex < stss.size() && stss.get(stssIndex) < next + 1)
				stssIndex++;
			keyFrame = stssIndex < stss.size() && stss.get(stssIndex) == next + 1;
		}

		sample = next;
		return true;
	}

	public boolean movePrevSample()
	{
		if (sample <= 0)
			return false;
		// Steps back with a full rescan, because table positions are tracked only forward.
		return positionAt(sample - 1);
	}

	public boolean isSampleValid(long s)
	{
		return s >= 0 && s < sampleCount;
	}

	public long getSampleCount()
	{
		return sampleCount;
	}

	public long getSample()
	{
		return sample;
	}

	public long getFileLoc()
	{
		return fileLoc;
	}

	public long getSize()
	{
		return sampleSize;
	}

	public boolean isKeyFrame()
	{
		return keyFrame;
	}

	public long getSampleDesc()
	{
		if (sampleDesc >= 1)
			return sampleDesc - 1;
		return 0;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getCTTS()
	{
		return ctsOffset;
	}

	public int getCTTSMillis()
	{
		// Both times are rounded to milliseconds before subtracting, so the result matches the
		// rounded presentation time. Timescale 90000, timecode 3003 and offset 3003 give 67 - 33 =
		// 34.
		long currTotal = Math.round(((double)timecode * 1000.0) / (double)timescale);
		long nextTotal = Math.round(((double)(timecode + ctsOffset) * 1000.0) / (double)timescale);
		return (int)(nextTotal - currTotal);
	}

	public long getTimeMillis()
	{
		return Math.round(((double)timecode * 1000.0) / (double)timescale);
	}

	public long getTimeSL()
	{
		// Units of 100 nanoseconds (10,000,000 per second), truncated by integer division.
		return (timecode * 10000000L) / timescale;
	}

	public long getTimeScaled(int scale)
	{
		return Math.round(((double)(timecode * (long)scale)) / (double)timescale);
	}

	public long timeMillisToTimecode(long t)
	{
		return Math.round(((double)t * (double)timescale) / 1000.0);
	}

	public long timecodeToTimeMillis(long t)
	{
		return Math.round(((double)t * 1000.0) / (double)timescale);
	}

	public long timecodeToTimeSL(long t)
	{
		return t * 10000000L / timescale;
	}

	public long timecodeToTimeSL()
	{
		return getTimeScaled(10000000);
	}

	public long getAudioTime()
	{
		return (timecode * 8000 * 4) / timescale;
	}

	public long get90HzTime()
	{
		return Math.round(((double)timecode * 90000.0) / (double)timescale);
	}

	public double getSeekPoint()
	{
		return (double)timecode / (double)timescale;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public long sampleToTimecode(long s)
	{
		if (stts == null || s < 0)
			return 0;
		long acc = 0;
		long tc = 0;
		for (int i = 0; i < stts.size(); i++)
		{
			long count = stts.get(i, 0) & 0xffffffffL;
			long delta = stts.get(i, 1) & 0xffffffffL;
			if (s < acc + count)
				return tc + (s - acc) * delta;
			acc += count;
			tc += count * delta;
		}
		return tc;
	}

	/**
	 * The last sample whose decode time is at or before the timecode.
	 */
	public long timecodeToSample(long tc)
	{
		if (stts == null || tc <= 0)
			return 0;
		long acc = 0;
		long entryStart = 0;
		for (int i = 0; i < stts.size(); i++)
		{
			long count = stts.get(i, 0) & 0xffffffffL;
			long delta = stts.get(i, 1) & 0xffffffffL;
			long entryEnd = entryStart + count * delta;
			if (tc < entryEnd)
			{
				// Example with runs (3, 1000) and (2, 500) and tc 3700: the second run spans 3000
				// to 4000, so s = 3 + 700 / 500 = 4. A timecode past the last run returns the last
				// sample.
				long s = acc + (delta > 0 ? (tc - entryStart) / delta : 0);
				return Math.min(s, sampleCount - 1);
			}
			acc += count;
			entryStart = entryEnd;
		}
		return Math.max(0, sampleCount - 1);
	}

	public int sampleToCTTS(long s)
	{
		int cttsCount = cttsEntryCount();
		long acc = 0;
		// Uses the same run walk as positionAt without moving the cursor; samples past the last
		// run, or a track with no ctts, give 0.
		for (int i = 0; i < cttsCount; i++)
		{
			long count = ctts.get(i + 1, 0) & 0xffffffffL;
			if (s < acc + count)
				return ctts.get(i + 1, 1);
			acc += count;
		}
		return 0;
	}

	public long sampleToSize(int s)
	{
		return sampleSizeOf(s);
	}

	public long getTotalTrackSize()
	{
		// A fixed sample size gives size times sample count, which is 0 when fixedSampleSize is 0
		// and there is no stsz.
		if (fixedSampleSize > 0 || stsz == null)
			return fixedSampleSize * sampleCount;
		long size = 0;
		for (int i = 0; i < stsz.size(); i++)
			size += stsz.get(i) & 0xffffffffL;
		return size;
	}

	public int getKeyFrameCount()
	{
		if (stss == null)
			return (int)sampleCount;
		return stss.size();
	}

	public long getKeyFrameSample(int index)
	{
		if (stss == null)
			return (index >= 0 && index < sampleCount) ? index : -1;
		if (index < 0 || index >= stss.size())
			return -1;
		return stss.get(index) - 1;
	}

	/**
	 * Key frame near the sample: dir 1 at or before, 2 at or after, 3 closest.
	 */
	public long findKeySample(long s, int dir)
	{
		if (stss == null || stss.size() == 0)
			return s;
		// index is used as the last sync entry at or before s, and next is the entry after it.
		int index = stss.findEntry(s + 1);
		long prev = index >= 0 ? stss.get(index) - 1 : -1;
		long next = -1;
		if (prev == s)
			return s;
		if (index + 1 < stss.size())
			next = stss.get(index + 1) - 1;
		switch (dir)
		{
			case FINDKEY_PREV:
				return prev >= 0 ? prev : (next >= 0 ? next : s);
			case FINDKEY_NEXT:
				return next >= 0 ? next : (prev >= 0 ? prev : s);
			default:
				if (prev < 0)
					return next >= 0 ? next : s;
				if (next < 0)
					return prev;
				// Example with stored sync samples 1, 31, 61 and s = 40: prev is 30 and next is
				// 60, and 10 <= 20 picks 30. Ties go to the earlier key frame.
				return (s - prev) <= (next - s) ? prev : next;
		}
	}

	public long[] getKeyFrameTimecodes()
	{
		int count = getKeyFrameCount();
		long[] timecodes = new long[count];
		for (int i = 0; i < count; i++)
			timecodes[i] = sampleToTimecode(getKeyFrameSample(i));
		return timecodes;
	}

	public long[] getKeyFrameTimesMillis()
	{
		long[] timecodes = getKeyFrameTimecodes();
		for (int i = 0; i < timecodes.length; i++)
			timecodes[i] = timecodeToTimeMillis(timecodes[i]);
		return timecodes;
	}

	/**
	 * Bits per second of the track from its total size and duration.
	 */
	public int getTrackBiterate(long s)
	{
		// The timecode one past the last sample is the sum of all run durations, which is the
		// track length.
		long duration = sampleToTimecode(sampleCount);
		if (duration <= 0)
			return 0;
		// Bytes times 8 times timescale, over duration: 1,000,000 bytes over 900,000 units at
		// timescale 90000 gives 800,000.
		return (int)((getTotalTrackSize() * 8L * timescale) / duration);
	}

	public void setCursorType(int cursorType)
	{
		this.cursorType = cursorType;
	}

	public void close()
	{
		// After close the sample count is 0, so every move fails and isSampleValid returns false.
		stts = null;
		ctts = null;
		stss = null;
		stsc = null;
		stsz = null;
		stco = null;
		sampleCount = 0;
	}
}
