/*
 * Merges up to three per-track sample cursors, for video, audio and data, into one walk ordered by
 * sample time. A missing track has a null cursor, and end flags mark tracks that are used up.
 * Every move, set or reset calls updateCurrentType, which picks the track whose current sample is
 * earliest, and the per-sample getters then read from that track's cursor. Positions can be saved
 * and restored with H264CursorPosition, and close leaves the cursor at its end.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.IQTMediaCursor;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

/**
 * Walks the samples of a video, an audio and a data track in time order.
 */
public class H264Cursor
{
	/**
	 * Codes returned by getCurrentType; -1 means no track is current.
	 */
	public static final int TYPE_AUDIO = 8;
	public static final int TYPE_VIDEO = 9;
	public static final int TYPE_DATA = 18;

	/**
	 * Public; a changed track only takes effect once the matching init method rebuilds the cursor
	 * from it.
	 */
	public QTAtomtrak videoTrackAtom = null;
	public QTAtomtrak audioTrackAtom = null;
	public QTAtomtrak dataTrackAtom = null;

	/**
	 * Public, so outside code can move them, but the end flags and current type stay stale until a
	 * set or reset method runs updateCurrentType.
	 */
	public IQTMediaCursor vCursor = null;
	public IQTMediaCursor aCursor = null;
	public IQTMediaCursor dCursor = null;

	// set when a track moved past its last sample or was set to its end
	protected boolean vAtEnd = false;
	protected boolean aAtEnd = false;
	protected boolean dAtEnd = false;
	/**
	 * Handed to every cursor the init methods create; the three-argument constructor passes 2.
	 */
	protected int cursorType = 2;
	/**
	 * One of the TYPE_ codes or -1, recomputed by updateCurrentType after each change of position.
	 */
	protected int currentType = -1;

	public H264Cursor(QTAtomtrak videoTrack, QTAtomtrak audioTrack, QTAtomtrak dataTrack)
	{
		this(videoTrack, audioTrack, dataTrack, 2);
	}

	public H264Cursor(QTAtomtrak videoTrack, QTAtomtrak audioTrack, QTAtomtrak dataTrack, int cursorType)
	{
		this.videoTrackAtom = videoTrack;
		this.audioTrackAtom = audioTrack;
		this.dataTrackAtom = dataTrack;
		this.cursorType = cursorType;
		// Each init calls updateCurrentType; the earlier calls see the cursors not yet built as
		// ended, so the type is complete only after the last init.
		initVideoCursor();
		initAudioCursor();
		initDataCursor();
	}

	protected void initVideoCursor()
	{
		// A missing track gives a null cursor, which every check and getter treats as an empty,
		// ended track.
		vCursor = videoTrackAtom == null ? null : new QTMediaCursor(videoTrackAtom);
		if (vCursor != null)
			vCursor.setCursorType(cursorType);
		// Cleared even for a cursor with no samples; isVideoEnded still catches that through the
		// sample count.
		vAtEnd = false;
		updateCurrentType();
	}

	protected void initAudioCursor()
	{
		aCursor = audioTrackAtom == null ? null : new QTMediaCursor(audioTrackAtom);
		if (aCursor != null)
			aCursor.setCursorType(cursorType);
		aAtEnd = false;
		updateCurrentType();
	}

	protected void initDataCursor()
	{
		// Unlike video and audio, a null data track does not drop an existing data cursor: the old
		// dCursor is kept and only its end flag is reset.
		if (dCursor == null || dataTrackAtom != null)
		{
			dCursor = dataTrackAtom == null ? null : new QTMediaCursor(dataTrackAtom);
			if (dCursor != null)
				dCursor.setCursorType(cursorType);
		}
		dAtEnd = false;
		updateCurrentType();
	}

	protected boolean isVideoEnded()
	{
		// Ended when there is no cursor, the end flag is set, or the track has no samples.
		return vCursor == null || vAtEnd || vCursor.getSampleCount() <= 0;
	}

	protected boolean isAudioEnded()
	{
		return aCursor == null || aAtEnd || aCursor.getSampleCount() <= 0;
	}

	protected boolean isDataEnded()
	{
		return dCursor == null || dAtEnd || dCursor.getSampleCount() <= 0;
	}

	/**
	 * Picks the track whose current sample comes first; on equal times data, then video, then audio.
	 */
	protected void updateCurrentType()
	{
		currentType = -1;
		long bestTime = Long.MAX_VALUE;
		// Example: data at 1000 ms, video at 1000 ms and audio at 960 ms gives TYPE_AUDIO; with
		// audio at 1000 ms as well, data is kept because later checks must be strictly smaller.
		if (!isDataEnded() && dCursor.getTimeMillis() < bestTime)
		{
			bestTime = dCursor.getTimeMillis();
			currentType = TYPE_DATA;
		}
		if (!isVideoEnded() && vCursor.getTimeMillis() < bestTime)
		{
			bestTime = vCursor.getTimeMillis();
			currentType = TYPE_VIDEO;
		}
		if (!isAudioEnded() && aCursor.getTimeMillis() < bestTime)
		{
			bestTime = aCursor.getTimeMillis();
			currentType = TYPE_AUDIO;
		}
	}

	protected IQTMediaCursor getCurrentCursor()
	{
		switch (currentType)
		{
			case TYPE_VIDEO:
				return vCursor;
			case TYPE_AUDIO:
				return aCursor;
			case TYPE_DATA:
				return dCursor;
			default:
				// Covers -1, so every per-sample getter falls back to its default value.
				return null;
		}
	}

	public int getCurrentType()
	{
		return currentType;
	}

	public boolean isAtEnd()
	{
		// Reflects the last updateCurrentType or close rather than a fresh check of the tracks.
		return currentType == -1;
	}

	public boolean isAtDataEnd()
	{
		// Looks at the data track alone, so it can be true while audio or video still have
		// samples.
		return isDataEnded();
	}

	public boolean moveNextSample()
	{
		IQTMediaCursor cursor = getCurrentCursor();
		if (cursor == null)
			return false;
		// When the current track cannot step forward it is flagged ended and the walk goes on with
		// the earliest remaining track. Example: the last video sample at 40 ms and audio at 46 ms
		// gives a failed video step, vAtEnd set, audio current and a true result.
		if (!cursor.moveNextSample())
		{
			switch (currentType)
			{
				case TYPE_VIDEO:
					vAtEnd = true;
					break;
				case TYPE_AUDIO:
					aAtEnd = true;
					break;
				case TYPE_DATA:
					dAtEnd = true;
					break;
			}
		}
		updateCurrentType();
		// False both when called already at the end and when this step used up the last track.
		return !isAtEnd();
	}

	/**
	 * Steps back to the sample that comes just before the current one in time order.
	 */
	public boolean movePrevSample()
	{
		IQTMediaCursor best = null;
		long bestTime = Long.MIN_VALUE;
		IQTMediaCursor[] cursors = {vCursor, aCursor, dCursor};
		for (IQTMediaCursor cursor : cursors)
		{
			// A track at sample 0 has nothing before it and is skipped; end flags are not checked,
			// so an ended track can be stepped back.
			if (cursor == null || cursor.getSample() <= 0)
				continue;
			// The track whose preceding sample is latest is the one stepped back; with a strict
			// comparison ties go to video, then audio, then data. Example: previous video at 80 ms
			// and previous audio at 92 ms steps audio back.
			long prevTime = cursor.timecodeToTimeMillis(cursor.sampleToTimecode(cursor.getSample() - 1));
			if (prevTime > bestTime)
			{
				bestTime = prevTime;
				best = cursor;
			}
		}
		// False when every track is absent or at its first sample.
		if (best == null)
			return false;
		best.movePrevSample();
		// Clearing the flag lets updateCurrentType consider the stepped-back track again.
		if (best == vCursor)
			vAtEnd = false;
		else if (best == aCursor)
			aAtEnd = false;
		else
			dAtEnd = false;
		updateCurrentType();
		return true;
	}

	/**
	 * With no current track the per-sample getters give -1 for time, file location and sample, 0
	 * for the sizes, description and offsets, and false for isKeyFrame.
	 */
	public long getTimeMillis()
	{
		IQTMediaCursor cursor = getCurrentCursor();
		return cursor == null ? -1 : cursor.getTimeMillis();
	}

	public long getFileLoc()
	{
		IQTMediaCursor cursor = getCurrentCursor();
		return cursor == null ? -1 : cursor.getFileLoc();
	}

	public long getSize()
	{
		IQTMediaCursor cursor = getCurrentCursor();
		return cursor == null ? 0 : cursor.getSize();
	}

	public long getSample()
	{
		IQTMediaCursor cursor = getCurrentCursor();
		return cursor == null ? -1 : cursor.getSample();
	}

	public long getSampleDesc()
	{
		IQTMediaCursor cursor = getCurrentCursor();
		return cursor == null ? 0 : cursor.getSampleDesc();
	}

	public boolean isKeyFrame()
	{
		IQTMediaCursor cursor = getCurrentCursor();
		return cursor == null ? false : cursor.isKeyFrame();
	}

	public int getCTTS()
	{
		IQTMediaCursor cursor = getCurrentCursor();
		return cursor == null ? 0 : cursor.getCTTS();
	}

	public int getCTTSMillis()
	{
		IQTMediaCursor cursor = getCurrentCursor();
		return cursor == null ? 0 : cursor.getCTTSMillis();
	}

	public boolean containsVideo()
	{
		// A cursor with no samples counts as no track; end flags are not consulted.
		return vCursor != null && vCursor.getSampleCount() > 0;
	}

	public boolean containsAudio()
	{
		return aCursor != null && aCursor.getSampleCount() > 0;
	}

	public boolean containsData()
	{
		return dCursor != null && dCursor.getSampleCount() > 0;
	}

	/**
	 * The per-track getters and converters below ask one track's cursor directly and ignore the
	 * merged order; a missing track gives 0 for counts, sizes, timecodes and times, -1 for sample
	 * numbers and false for validity.
	 */
	public long getVideoSampleCount()
	{
		return vCursor == null ? 0 : vCursor.getSampleCount();
	}

	public long getAudioSampleCount()
	{
		return aCursor == null ? 0 : aCursor.getSampleCount();
	}

	public long getDataSampleCount()
	{
		return dCursor == null ? 0 : dCursor.getSampleCount();
	}

	public long getVideoSample()
	{
		return vCursor == null ? -1 : vCursor.getSample();
	}

	public long getAudioSample()
	{
		return aCursor == null ? -1 : aCursor.getSample();
	}

	public long getDataSample()
	{
		return dCursor == null ? -1 : dCursor.getSample();
	}

	public void setVideoSample(long sample)
	{
		// The end flag follows the move: false marks the track ended, true revives it even if it
		// had ended before.
		if (vCursor != null)
			vAtEnd = !vCursor.moveToSample(sample);
		updateCurrentType();
	}

	public void setVideoSample(int sample)
	{
		// Widens and delegates to the long overload.
		setVideoSample((long)sample);
	}

	public void setAudioSample(long sample)
	{
		if (aCursor != null)
			aAtEnd = !aCursor.moveToSample(sample);
		updateCurrentType();
	}

	public void setAudioSample(int sample)
	{
		setAudioSample((long)sample);
	}

	public void setDataSample(long sample)
	{
		if (dCursor != null)
			dAtEnd = !dCursor.moveToSample(sample);
		updateCurrentType();
	}

	public void setDataSample(int sample)
	{
		setDataSample((long)sample);
	}

	/**
	 * Leaves the data cursor where it is, so resetDataAtEnd can revive it if that sample is valid.
	 */
	public void setDataAtEnd()
	{
		dAtEnd = true;
		updateCurrentType();
	}

	public void resetVideoAtEnd()
	{
		// Recomputes the flag from whether the cursor's current sample is valid, such as after the
		// public cursor was moved directly.
		vAtEnd = vCursor == null || !vCursor.isSampleValid(vCursor.getSample());
		updateCurrentType();
	}

	public void resetAudioAtEnd()
	{
		aAtEnd = aCursor == null || !aCursor.isSampleValid(aCursor.getSample());
		updateCurrentType();
	}

	public void resetDataAtEnd()
	{
		dAtEnd = dCursor == null || !dCursor.isSampleValid(dCursor.getSample());
		updateCurrentType();
	}

	public boolean getAudioSampleValid(long sample)
	{
		return aCursor != null && aCursor.isSampleValid(sample);
	}

	public boolean getVideoSampleValid(long sample)
	{
		return vCursor != null && vCursor.isSampleValid(sample);
	}

	public boolean getDataSampleValid(long sample)
	{
		return dCursor != null && dCursor.isSampleValid(sample);
	}

	public long videoSampleToTimecode(long sample)
	{
		return vCursor == null ? 0 : vCursor.sampleToTimecode(sample);
	}

	public long audioSampleToTimecode(long sample)
	{
		return aCursor == null ? 0 : aCursor.sampleToTimecode(sample);
	}

	public long dataSampleToTimecode(long sample)
	{
		return dCursor == null ? 0 : dCursor.sampleToTimecode(sample);
	}

	public long videoTimecodeToSample(long timecode)
	{
		return vCursor == null ? -1 : vCursor.timecodeToSample(timecode);
	}

	public long audioTimecodeToSample(long timecode)
	{
		return aCursor == null ? -1 : aCursor.timecodeToSample(timecode);
	}

	public long dataTimecodeToSample(long timecode)
	{
		return dCursor == null ? -1 : dCursor.timecodeToSample(timecode);
	}

	public long videoTimeMillisToTimecode(long timeMillis)
	{
		return vCursor == null ? 0 : vCursor.timeMillisToTimecode(timeMillis);
	}

	public long audioTimeMillisToTimecode(long timeMillis)
	{
		return aCursor == null ? 0 : aCursor.timeMillisToTimecode(timeMillis);
	}

	public long dataTimeMillisToTimecode(long timeMillis)
	{
		return dCursor == null ? 0 : dCursor.timeMillisToTimecode(timeMillis);
	}

	public long videoTimecodeToTimeMillis(long timecode)
	{
		return vCursor == null ? 0 : vCursor.timecodeToTimeMillis(timecode);
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		return aCursor == null ? 0 : aCursor.timecodeToTimeMillis(timecode);
	}

	public long dataTimecodeToTimeMillis(long timecode)
	{
		return dCursor == null ? 0 : dCursor.timecodeToTimeMillis(timecode);
	}

	/**
	 * Key frame near the video sample: dir 1 at or before, 2 at or after, 3 closest.
	 */
	public long videoFindKeySample(long sample, int dir)
	{
		// With no video track the requested sample comes back unchanged.
		return vCursor == null ? sample : vCursor.findKeySample(sample, dir);
	}

	public int getVideoKeyFrameCount()
	{
		return vCursor == null ? 0 : vCursor.getKeyFrameCount();
	}

	/**
	 * Sample number of the video key frame at index, -1 when there is none.
	 */
	public long getVideoKeyFrameSample(int index)
	{
		return vCursor == null ? -1 : vCursor.getKeyFrameSample(index);
	}

	public long videoGetTotalTrackSize()
	{
		return vCursor == null ? 0 : vCursor.getTotalTrackSize();
	}

	public long audioGetTotalTrackSize()
	{
		return aCursor == null ? 0 : aCursor.getTotalTrackSize();
	}

	/**
	 * An absent track is saved as sample -1 and ended, since both values come from the null
	 * checks.
	 */
	public H264CursorPosition getCurrentPosition()
	{
		H264CursorPosition position = new H264CursorPosition();
		position.videoSample = getVideoSample();
		position.audioSample = getAudioSample();
		position.dataSample = getDataSample();
		position.videoAtEnd = isVideoEnded();
		position.audioAtEnd = isAudioEnded();
		position.dataAtEnd = isDataEnded();
		return position;
	}

	public void setCurrentPosition(H264CursorPosition position)
	{
		// A null position changes nothing.
		if (position == null)
			return;
		// Negative saved samples leave that cursor where it is; the move results are not used,
		// since the saved end flags are copied in afterwards.
		if (vCursor != null && position.videoSample >= 0)
			vCursor.moveToSample(position.videoSample);
		if (aCursor != null && position.audioSample >= 0)
			aCursor.moveToSample(position.audioSample);
		if (dCursor != null && position.dataSample >= 0)
			dCursor.moveToSample(position.dataSample);
		vAtEnd = position.videoAtEnd;
		aAtEnd = position.audioAtEnd;
		dAtEnd = position.dataAtEnd;
		updateCurrentType();
	}

	public void close()
	{
		if (vCursor != null)
			vCursor.close();
		if (aCursor != null)
			aCursor.close();
		if (dCursor != null)
			dCursor.close();
		// Set directly rather than through updateCurrentType, so isAtEnd is true and the merged
		// getters return their defaults afterwards.
		vAtEnd = true;
		aAtEnd = true;
		dAtEnd = true;
		currentType = -1;
	}
}
