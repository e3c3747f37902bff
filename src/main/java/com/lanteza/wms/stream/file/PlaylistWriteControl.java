package com.lanteza.wms.stream.file;

/**
 * Tells a media reader how far and what to write: up to which timecode, which video frame types,
 * audio or not.
 */
public class PlaylistWriteControl
{
	/**
	 * The filters are bit masks: frame type n passes when bit n-1 is set. KEYANDPFRAMES (3) passes
	 * types 1 and 2; ALL (7) passes types 1 to 3.
	 */
	public static final int VIDEOFILTER_NONE = 0;
	public static final int VIDEOFILTER_KEYFRAMES = 1;
	public static final int VIDEOFILTER_KEYANDPFRAMES = 3;
	public static final int VIDEOFILTER_ALL = 7;

	private long maxTC = 0;
	/**
	 * 7 is VIDEOFILTER_ALL, so every frame type passes by default.
	 */
	private int videoFilter = 7;
	private boolean audioFilter = false;
	private boolean skipAudio = false;
	private boolean writeGeneratedKeyFrameSendSeekFrame = false;
	private int chunkSize = 128;

	public long getMaxTC()
	{
		return maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}

	public int getVideoFilter()
	{
		return videoFilter;
	}

	public void setVideoFilter(int videoFilter)
	{
		this.videoFilter = videoFilter;
	}

	public boolean isAudioFilter()
	{
		return audioFilter;
	}

	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}

	public boolean isSkipAudio()
	{
		return skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}

	public boolean isWriteGeneratedKeyFrameSendSeekFrame()
	{
		return writeGeneratedKeyFrameSendSeekFrame;
	}

	public void setWriteGeneratedKeyFrameSendSeekFrame(boolean writeGeneratedKeyFrameSendSeekFrame)
	{
		this.writeGeneratedKeyFrameSendSeekFrame = writeGeneratedKeyFrameSendSeekFrame;
	}

	public int getChunkSize()
	{
		return chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}

	public PlaylistWriteControl()
	{
	}

	/**
	 * @param firstByte first byte of a video packet (frame type in the high nibble)
	 * @return true if the frame type passes the video filter
	 */
	public boolean testVideoFrame(int firstByte)
	{
		// Example: firstByte 0x27 gives frame type 2. It passes only if bit 1 (value 2) is set, so
		// VIDEOFILTER_KEYFRAMES rejects it.
		int frameType = (firstByte >> 4) & 0x0f;
		// Types outside 1..3, including 0, always pass, even with VIDEOFILTER_NONE.
		if (frameType < 1 || frameType > 3)
			return true;
		return (videoFilter & (1 << (frameType - 1))) != 0;
	}

	/**
	 * chunkSize is not reset and keeps its last value.
	 */
	public void reset()
	{
		maxTC = 0;
		videoFilter = VIDEOFILTER_ALL;
		audioFilter = false;
		skipAudio = false;
		writeGeneratedKeyFrameSendSeekFrame = false;
	}
}
