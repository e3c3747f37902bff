/*
 * Holds the mutable play state of one playlist player. It tracks the last sent timecodes per
 * track, start and end points, the seek request and result, buffering and key-frame flags, and
 * per-track codec-config caches. It also keeps packet counters and the write control and results
 * objects handed to media readers. None of the methods are synchronized. reset returns the fields
 * to their initial values except firstStream, the reader count and the stop request, so a reset
 * does not release readers still in their loop. enterReader and leaveReader bracket a reader's
 * loop so that setInterruptPlay can ask it to stop.
 */
package com.lanteza.wms.stream.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

/**
 * Play position and send state of a playlist player, shared with the media readers.
 */
public class PlaylistCursor
{
	/**
	 * Last audio, broadcast and overall timecodes; -1 means nothing has been recorded yet.
	 */
	private long lastAudioTC = -1;
	private long lastBroadcastTC = -1;
	private long lastTC = -1;
	/**
	 * Last value passed through calcTCAdj; it starts at 0 rather than -1.
	 */
	private long lastTCAdj = 0;
	private long lastVideoFastTC = -1;
	private long lastVideoTC = -1;
	/**
	 * End timecode, -1 when no end point is set; the start timecode and its offset start at 0.
	 */
	private long endTC = -1;
	private long startTC = 0;
	private long startTCOffset = 0;
	private long realStartTime = 0;
	/**
	 * Seek request and result locations; -1 means not set.
	 */
	private long seekReqLocation = -1;
	private long seekResLocation = -1;
	private long forceVideoTC = -1;
	/**
	 * Sample description ids; -1 means unknown. resetSampleDesc clears them together with the
	 * cached codec configs.
	 */
	private long audioSampleDesc = -1;
	private long videoSampleDesc = -1;
	private int lastSendBufferTime = 0;
	private int sendSeqCount = 0;
	/**
	 * Seek targets for the main and video tracks; -1 means no target.
	 */
	private int seekTarget = -1;
	private int seekVideoTarget = -1;
	private int seekType = 0;
	private boolean delayedFillBuffer = false;
	private boolean fillBuffer = false;
	private boolean firstStream = false;
	private boolean playlistReset = false;
	private boolean sendAbsAudioTC = false;
	private boolean sendAbsBroadcastTC = false;
	private boolean sendAbsVideoTC = false;
	private boolean startPlaying = false;
	private boolean waitForKeyFrame = false;
	private boolean seeking = false;
	/**
	 * These two start true, and reset returns them to true, unlike the other flags, which start
	 * and reset to false.
	 */
	private boolean videoCanDFrame = true;
	private boolean videoCanPFrame = true;
	private boolean lastAudioWasZero = false;
	/**
	 * Codec configs last stored per track, compared by content in the compareAndSet methods.
	 */
	private byte[] lastAudioCodecConfig = null;
	private byte[] lastVideoCodecConfig = null;
	private IMediaReaderStreamPosition seekStartStreamPos = null;
	private IMediaReaderStreamPosition seekVideoStreamPos = null;
	private PlaylistNode node = null;
	private FastPlaySettings fastPlaySettings = null;

	public long getLastAudioTC()
	{
		return lastAudioTC;
	}

	public void setLastAudioTC(long lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
	}

	public long getLastBroadcastTC()
	{
		return lastBroadcastTC;
	}

	public void setLastBroadcastTC(long lastBroadcastTC)
	{
		this.lastBroadcastTC = lastBroadcastTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
	}

	public long getLastTCAdj()
	{
		return lastTCAdj;
	}

	public long getLastVideoFastTC()
	{
		return lastVideoFastTC;
	}

	public void setLastVideoFastTC(long lastVideoFastTC)
	{
		this.lastVideoFastTC = lastVideoFastTC;
	}

	public long getLastVideoTC()
	{
		return lastVideoTC;
	}

	public void setLastVideoTC(long lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
	}

	public long getEndTC()
	{
		return endTC;
	}

	public void setEndTC(long endTC)
	{
		this.endTC = endTC;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	public long getRealStartTime()
	{
		return realStartTime;
	}

	public void setRealStartTime(long realStartTime)
	{
		this.realStartTime = realStartTime;
	}

	public long getSeekReqLocation()
	{
		return seekReqLocation;
	}

	public void setSeekReqLocation(long seekReqLocation)
	{
		this.seekReqLocation = seekReqLocation;
	}

	public long getSeekResLocation()
	{
		return seekResLocation;
	}

	public void setSeekResLocation(long seekResLocation)
	{
		this.seekResLocation = seekResLocation;
	}

	public long getForceVideoTC()
	{
		return forceVideoTC;
	}

	public void setForceVideoTC(long forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	public long getAudioSampleDesc()
	{
		return audioSampleDesc;
	}

	public void setAudioSampleDesc(long audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}

	public long getVideoSampleDesc()
	{
		return videoSampleDesc;
	}

	public void setVideoSampleDesc(long videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}

	public int getLastSendBufferTime()
	{
		return lastSendBufferTime;
	}

	public void setLastSendBufferTime(int lastSendBufferTime)
	{
		this.lastSendBufferTime = lastSendBufferTime;
	}

	public int getSendSeqCount()
	{
		return sendSeqCount;
	}

	public void setSendSeqCount(int sendSeqCount)
	{
		this.sendSeqCount = sendSeqCount;
	}

	public int getSeekTarget()
	{
		return seekTarget;
	}

	public void setSeekTarget(int seekTarget)
	{
		this.seekTarget = seekTarget;
	}

	public int getSeekVideoTarget()
	{
		return seekVideoTarget;
	}

	public void setSeekVideoTarget(int seekVideoTarget)
	{
		this.seekVideoTarget = seekVideoTarget;
	}

	public int getSeekType()
	{
		return seekType;
	}

	public void setSeekType(int seekType)
	{
		this.seekType = seekType;
	}

	public boolean isDelayedFillBuffer()
	{
		return delayedFillBuffer;
	}

	public void setDelayedFillBuffer(boolean delayedFillBuffer)
	{
		this.delayedFillBuffer = delayedFillBuffer;
	}

	public boolean isFillBuffer()
	{
		return fillBuffer;
	}

	public void setFillBuffer(boolean fillBuffer)
	{
		this.fillBuffer = fillBuffer;
	}

	public boolean isFirstStream()
	{
		return firstStream;
	}

	public void setFirstStream(boolean firstStream)
	{
		this.firstStream = firstStream;
	}

	public boolean isPlaylistReset()
	{
		return playlistReset;
	}

	public void setPlaylistReset(boolean playlistReset)
	{
		this.playlistReset = playlistReset;
	}

	public boolean isSendAbsAudioTC()
	{
		return sendAbsAudioTC;
	}

	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}

	public boolean isSendAbsBroadcastTC()
	{
		return sendAbsBroadcastTC;
	}

	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC)
	{
		this.sendAbsBroadcastTC = sendAbsBroadcastTC;
	}

	public boolean isSendAbsVideoTC()
	{
		return sendAbsVideoTC;
	}

	public void setSendAbsVideoTC(boolean sendAbsVideoTC)
	{
		this.sendAbsVideoTC = sendAbsVideoTC;
	}

	public boolean isStartPlaying()
	{
		return startPlaying;
	}

	public void setStartPlaying(boolean startPlaying)
	{
		this.startPlaying = startPlaying;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public boolean isSeeking()
	{
		return seeking;
	}

	public void setSeeking(boolean seeking)
	{
		this.seeking = seeking;
	}

	public boolean isVideoCanDFrame()
	{
		return videoCanDFrame;
	}

	public void setVideoCanDFrame(boolean videoCanDFrame)
	{
		this.videoCanDFrame = videoCanDFrame;
	}

	public boolean isVideoCanPFrame()
	{
		return videoCanPFrame;
	}

	public void setVideoCanPFrame(boolean videoCanPFrame)
	{
		this.videoCanPFrame = videoCanPFrame;
	}

	public boolean isLastAudioWasZero()
	{
		return lastAudioWasZero;
	}

	public void setLastAudioWasZero(boolean lastAudioWasZero)
	{
		this.lastAudioWasZero = lastAudioWasZero;
	}

	public void setLastAudioCodecConfig(byte[] lastAudioCodecConfig)
	{
		this.lastAudioCodecConfig = lastAudioCodecConfig;
	}

	public void setLastVideoCodecConfig(byte[] lastVideoCodecConfig)
	{
		this.lastVideoCodecConfig = lastVideoCodecConfig;
	}

	public IMediaReaderStreamPosition getSeekStartStreamPos()
	{
		return seekStartStreamPos;
	}

	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos)
	{
		this.seekStartStreamPos = seekStartStreamPos;
	}

	public IMediaReaderStreamPosition getSeekVideoStreamPos()
	{
		return seekVideoStreamPos;
	}

	public void setSeekVideoStreamPos(IMediaReaderStreamPosition seekVideoStreamPos)
	{
		this.seekVideoStreamPos = seekVideoStreamPos;
	}

	public PlaylistNode getNode()
	{
		return node;
	}

	public void setNode(PlaylistNode node)
	{
		this.node = node;
	}

	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	/**
	 * Created once and kept for the cursor's lifetime; reset clears them in place, so references
	 * already given to readers stay valid.
	 */
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();
	/**
	 * Seek types in the order added; duplicates are kept.
	 */
	private List<Integer> seekTypes = new ArrayList<Integer>();

	/**
	 * Counts since construction or the last resetPacketCounts or reset call.
	 */
	private long audioPacketCount = 0;
	private long videoPacketCount = 0;
	private long dataPacketCount = 0;

	private long realStartTC = 0;
	/**
	 * readerCount counts readers between enterReader and leaveReader; breakLoop is the stop
	 * request they poll through isBreakLoop.
	 */
	private int readerCount = 0;
	private boolean breakLoop = false;

	public PlaylistCursor()
	{
	}

	public long getRealStartTC()
	{
		return realStartTC;
	}

	public void setRealStartTC(long realStartTC)
	{
		this.realStartTC = realStartTC;
	}

	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	/**
	 * @return the results of the write that starts now (cleared)
	 */
	public PlaylistReaderWriteResults getWriteResults()
	{
		// The same object comes back on every call and is wiped each time, so a caller must read
		// one write's results before the next call.
		writeResults.reset();
		return writeResults;
	}

	public List<Integer> getSeekTypes()
	{
		return seekTypes;
	}

	public void addSeekType(int seekType)
	{
		seekTypes.add(new Integer(seekType));
	}

	public void clearSeekTypes()
	{
		seekTypes.clear();
	}

	/**
	 * Records the timecode as the last adjustment and returns it unchanged: calcTCAdj(5000)
	 * returns 5000, and getLastTCAdj then gives 5000.
	 */
	public long calcTCAdj(long timecode)
	{
		this.lastTCAdj = timecode;
		return timecode;
	}

	public void incLastVideoFastTC(long delta)
	{
		// Example: a fast-play video timecode of 1000 with delta 40 becomes 1040.
		this.lastVideoFastTC += delta;
	}

	/**
	 * @return true if the codec config is the same as the last one sent, else stores it and returns false
	 */
	public boolean compareAndSetAudioCodecConfig(byte[] codecConfig)
	{
		// Content equality via Arrays.equals decides the result. A null new config, or no stored
		// config, counts as changed and is stored. Example: {1,2} then {1,2} returns false then
		// true; a following null returns false and empties the cache.
		if (lastAudioCodecConfig != null && codecConfig != null && Arrays.equals(lastAudioCodecConfig, codecConfig))
			return true;
		lastAudioCodecConfig = codecConfig;
		return false;
	}

	public boolean compareAndSetVideoCodecConfig(byte[] codecConfig)
	{
		// Same rule as the audio version, on the video cache.
		if (lastVideoCodecConfig != null && codecConfig != null && Arrays.equals(lastVideoCodecConfig, codecConfig))
			return true;
		lastVideoCodecConfig = codecConfig;
		return false;
	}

	public void resetSampleDesc()
	{
		// Also drops both cached codec configs, so the next config on either track compares as
		// changed.
		audioSampleDesc = -1;
		videoSampleDesc = -1;
		lastAudioCodecConfig = null;
		lastVideoCodecConfig = null;
	}

	public void incAudioPacketCount()
	{
		audioPacketCount++;
	}

	public void incVideoPacketCount()
	{
		videoPacketCount++;
	}

	public void incDataPacketCount()
	{
		dataPacketCount++;
	}

	public long getAudioPacketCount()
	{
		return audioPacketCount;
	}

	public long getVideoPacketCount()
	{
		return videoPacketCount;
	}

	public long getDataPacketCount()
	{
		return dataPacketCount;
	}

	public void resetPacketCounts()
	{
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}

	public void enterReader()
	{
		readerCount++;
	}

	public void leaveReader()
	{
		// The count is clamped at zero, and when the last reader leaves, any pending stop request
		// is cleared. Example: two readers enter and setInterruptPlay sets the flag. The first
		// leave keeps it (count 1), and the second leave clears it.
		readerCount--;
		if (readerCount <= 0)
		{
			readerCount = 0;
			breakLoop = false;
		}
	}

	/**
	 * Ask the readers that are playing to leave their loop.
	 */
	public void setInterruptPlay()
	{
		// With no reader inside, the request is dropped instead of left pending, so a later reader
		// is not stopped by it.
		if (readerCount > 0)
			breakLoop = true;
	}

	public boolean isBreakLoop()
	{
		return breakLoop;
	}

	public void reset()
	{
		lastAudioTC = -1;
		lastBroadcastTC = -1;
		lastTC = -1;
		lastTCAdj = 0;
		lastVideoFastTC = -1;
		lastVideoTC = -1;
		endTC = -1;
		startTC = 0;
		startTCOffset = 0;
		realStartTime = 0;
		realStartTC = 0;
		seekReqLocation = -1;
		seekResLocation = -1;
		forceVideoTC = -1;
		lastSendBufferTime = 0;
		sendSeqCount = 0;
		seekTarget = -1;
		seekVideoTarget = -1;
		seekType = 0;
		delayedFillBuffer = false;
		fillBuffer = false;
		playlistReset = false;
		sendAbsAudioTC = false;
		sendAbsBroadcastTC = false;
		sendAbsVideoTC = false;
		startPlaying = false;
		waitForKeyFrame = false;
		seeking = false;
		videoCanDFrame = true;
		videoCanPFrame = true;
		lastAudioWasZero = false;
		seekStartStreamPos = null;
		seekVideoStreamPos = null;
		node = null;
		fastPlaySettings = null;
		// Lists and nested objects are cleared in place rather than replaced, which keeps existing
		// references to them usable.
		seekTypes.clear();
		resetSampleDesc();
		resetPacketCounts();
		writeControl.reset();
		writeResults.reset();
	}

	public void incSendSeqCount()
	{
		sendSeqCount++;
	}
}
