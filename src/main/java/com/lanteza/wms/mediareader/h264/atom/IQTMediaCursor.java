/*
 * Cursor over one track's samples: it moves by sample number, reports the current sample's time,
 * file location, size, key-frame flag and composition offset, and converts between sample numbers,
 * track timecodes and milliseconds.
 */
package com.lanteza.wms.mediareader.h264.atom;

public interface IQTMediaCursor
{
	public long getTotalTrackSize();

	public int getCTTS();

	public int getCTTSMillis();

	public long getTimeMillis();

	public long getTimeSL();

	public long getTimeScaled(int scale);

	public long timeMillisToTimecode(long t);

	public long timecodeToTimeMillis(long t);

	public long timecodeToTimeSL(long t);

	public long timecodeToTimeSL();

	public int getKeyFrameCount();

	public long getKeyFrameSample(int index);

	public long findKeySample(long sample, int dir);

	public int sampleToCTTS(long sample);

	public long sampleToTimecode(long sample);

	public long sampleToSize(int sample);

	public long timecodeToSample(long timecode);

	public long getAudioTime();

	public long get90HzTime();

	public double getSeekPoint();

	public long getFileLoc();

	public long getSample();

	public long getSampleDesc();

	public boolean isKeyFrame();

	public long getSize();

	public boolean isSampleValid(long sample);

	/**
	 * H264Cursor marks a track ended when moveNextSample, or moveToSample in its set methods,
	 * returns false.
	 */
	public boolean moveToSample(long sample);

	public boolean movePrevSample();

	public boolean moveNextSample();

	/**
	 * H264Cursor treats a count of 0 or less as an empty track.
	 */
	public long getSampleCount();

	public long[] getKeyFrameTimecodes();

	public long[] getKeyFrameTimesMillis();

	public long getTimescale();

	public void close();

	public int getTrackBiterate(long sample);

	public void setCursorType(int cursorType);
}
