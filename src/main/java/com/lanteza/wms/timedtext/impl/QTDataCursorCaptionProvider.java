/*
 * Presents one timed-text language rendition as a media cursor, so caption entries can be walked
 * like track samples. Samples are caption indexes from 0 to sampleCount - 1. The rendition
 * supplies each caption's timecode and size, and the cursor converts the current timecode into
 * other time units using a fixed timescale of 1000. The cursor reports no keyframe table, no file
 * locations and no composition offsets, and moves are bounded by the rendition's caption count.
 */
package com.lanteza.wms.timedtext.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.IQTMediaCursor;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;

public class QTDataCursorCaptionProvider implements IQTMediaCursor
{
	private ITimedTextProviderAMF provider;
	
	/**
	 * Position state. updateCursor rewrites every field except sample on each successful move.
	 */
	class Cursor
	{
		public long sample;
		public long timecode;
		public long fileLoc;
		public long sampleSize;
		public boolean isKeyFrame;
		public int ctts;
		public long sampleDesc;

		public Cursor()
		{
			this.sample = 0;
			this.timecode = 0;
			this.fileLoc = 0;
			this.isKeyFrame = false;
			this.sampleDesc = 0;
		}

		public String toString()
		{
			return JSON.regionMatches("", -64 - -24) + sample + JSON.regionMatches("", 285 / 89) + timecode + Base64.lastIndexOf(19 * 63, "") + fileLoc + Base64.lastIndexOf(75 + 106, "") + isKeyFrame;
		}
	}

	private String renditionName = "";
	private TimedTextLanguageRenditionAMF rendition = null;
	/**
	 * 1000 ticks per second, so timecodes are milliseconds. For a timecode of 2500, getTimeMillis
	 * gives 2500, getTimeSL gives 25000000, get90HzTime gives 225000, getAudioTime gives 80000 and
	 * getSeekPoint gives 2.5.
	 */
	private long timescale = 1000;
	private long sampleCount = 0;
	Cursor cursor = new Cursor();

	public QTDataCursorCaptionProvider(String renditionName, ITimedTextProviderAMF provider)
	{
		this.provider = provider;
		this.renditionName = renditionName;
		loadRendition();		
		// Primes the cursor with the first caption's timecode and size. With no rendition or no
		// captions, it fails and the cursor stays at zero.
		moveToSample(0);
	}

	/**
	 * Without a provider or a matching rendition, sampleCount stays 0, so every move fails and the
	 * lookups return 0.
	 */
	private final void loadRendition()
	{
		if (provider != null)
		{
			rendition = provider.getLanguageRenditionAMF(renditionName);
			if (rendition != null)
				sampleCount = rendition.getNumberCaptions();
		}
	}

	/**
	 * Sums the sizes of all captions in the rendition; 0 when there is no rendition.
	 */
	public long getTotalTrackSize()
	{
		long size = 0;

		if (rendition != null)
		{
			int numberCaptions = rendition.getNumberCaptions();
			for (int i = 0; i < numberCaptions; i++)
			{
				size += rendition.sampleToSize(i);
			}
		}
		return size;
	}

	public int getCTTS()
	{
		return cursor.ctts;
	}

	/**
	 * ctts is always 0 in this class, so both totals are equal and the result is 0.
	 */
	public int getCTTSMillis()
	{
		long currTotal = Math.round(((double) cursor.timecode * (double) 1000) / (double) timescale);
		long nextTotal = Math.round(((double) (cursor.timecode + (long) cursor.ctts) * (double) 1000) / (double) timescale);
		return (int) (nextTotal - currTotal);
	}

	public long getTimeMillis()
	{
		return Math.round(((double) cursor.timecode * (double) 1000) / (double) timescale);
	}

	public long getTimeSL()
	{
		return (cursor.timecode * 10000000) / timescale;
	}

	public long getTimeScaled(int scale)
	{
		return Math.round(((double) (cursor.timecode * (long) scale)) / (double) timescale);
	}

	public long timeMillisToTimecode(long t)
	{
		return Math.round(((double) t * (double) timescale) / (double) 1000);
	}

	public long timecodeToTimeMillis(long t)
	{
		return Math.round(((double) t * (double) 1000) / (double) timescale);
	}

	public long timecodeToTimeSL(long t)
	{
		return t * (long) 10000000 / timescale;
	}

	public long timecodeToTimeSL()
	{
		return getTimeScaled(10000000);
	}

	public int getKeyFrameCount()
	{
		return 0;
	}

	public long getKeyFrameSample(int index)
	{
		return -1;
	}

	/**
	 * Every caption is treated as a seek point, so the requested sample is returned unchanged
	 * whatever the direction.
	 */
	public long findKeySample(long samples, int dir)
	{
		long sample = samples;
		return sample;
	}

	public int sampleToCTTS(long sample)
	{
		int cttsVal = 0;
		return cttsVal;
	}

	@Override
	public long sampleToTimecode(long sample)
	{
		long timecode = 0;
		if (sample >= 0 && rendition != null)
			timecode = rendition.sampleToTimecode(sample);
		return timecode;
	}

	public long sampleToSize(int sample)
	{
		long sampleSize = 0;
		if (sample >= 0 && rendition != null)
			sampleSize = rendition.sampleToSize(sample);
		return sampleSize;
	}

	public long timecodeToSample(long timecode)
	{
		long sample = 0;
		// A timecode of 0 or less maps to sample 0 without asking the rendition.
		if (timecode > 0 && rendition != null)
			sample = rendition.timecodeToSample(timecode);
		return sample;
	}

	public long getAudioTime()
	{
		return (cursor.timecode * 8000 * 4) / timescale;
	}

	public long get90HzTime()
	{
		return Math.round(((double) cursor.timecode * 90000) / (double) timescale);
	}

	public double getSeekPoint()
	{
		return (double) cursor.timecode / (double) timescale;
	}

	public long getFileLoc()
	{
		return -1;
	}

	public long getSample()
	{
		return cursor.sample;
	}

	public long getSampleDesc()
	{
		if (cursor.sampleDesc >= 1)
			return cursor.sampleDesc - 1;
		return 0;
	}

	public boolean isKeyFrame()
	{
		return cursor.isKeyFrame;
	}

	public long getSize()
	{
		return cursor.sampleSize;
	}

	/**
	 * Only ever called with the class's own cursor. The sample index is read from the argument,
	 * and the derived fields are written to that cursor.
	 */
	private final void updateCursor(Cursor c)
	{
		cursor.timecode = sampleToTimecode(c.sample);
		cursor.fileLoc = 0;
		cursor.sampleSize = sampleToSize((int) c.sample);
		// -1 here makes getSampleDesc return 0.
		cursor.sampleDesc = -1;
		cursor.isKeyFrame = false;
		cursor.ctts = 0;
	}

	public boolean isSampleValid(long sample)
	{
		return (sample < 0 || sample >= sampleCount) ? false : true;
	}

	/**
	 * An out-of-range request returns false and leaves the current position untouched.
	 */
	public boolean moveToSample(long sample)
	{
		boolean sampleOK = true;
		if (sample < 0 || sample >= sampleCount)
			sampleOK = false;
		else
		{
			cursor.sample = sample;
			updateCursor(cursor);
		}
		return sampleOK;
	}

	public boolean movePrevSample()
	{
		boolean rc = false;
		// At the first caption, the position stays put and false is returned.
		if (cursor.sample <= 0)
			rc = true;
		else
		{
			cursor.sample--;
			updateCursor(cursor);
		}
		return !rc;
	}

	public boolean moveNextSample()
	{
		boolean rc = false;
		// At the last caption, the position stays put and false is returned. With zero captions
		// the bound is -1, so any position refuses to advance.
		if (cursor.sample >= sampleCount - 1)
			rc = true;
		else
		{
			cursor.sample++;
			updateCursor(cursor);
		}
		return !rc;
	}

	public long getSampleCount()
	{
		return sampleCount;
	}

	public long[] getKeyFrameTimecodes()
	{
		return null;
	}

	public long[] getKeyFrameTimesMillis()
	{
		return null;
	}

	public long getTimescale()
	{
		return timescale;
	}

	/**
	 * Zeroing sampleCount makes every later move fail.
	 */
	public void close()
	{
		timescale = 0;
		sampleCount = 0;
	}

	public int getTrackBiterate(long sample)
	{
		return 0;
	}

	/**
	 * The cursor type has no effect on caption cursors.
	 */
	@Override
	public void setCursorType(int cursorType)
	{
	}
}
