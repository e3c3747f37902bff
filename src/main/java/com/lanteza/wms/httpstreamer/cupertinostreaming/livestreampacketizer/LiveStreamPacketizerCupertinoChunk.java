/*
 * Holds one chunk's block list together with its timing, stream counters, codec info, cache and
 * fill flags, and key settings. The block methods are synchronized and keep size equal to the sum
 * of block lengths, while counters, timecodes and encryption fields are plain unsynchronized
 * fields set through their setters.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

// A finished (or filling) Cupertino media chunk: the list of TS/elementary blocks plus its timing, counters and encryption settings.
public class LiveStreamPacketizerCupertinoChunk
{
	private int chunkIndex = 0;
	private long chunkIndexByTime = -1;
	private int streamMode = 1;
	/**
	 * Stays -1 until setStartTimecode is called.
	 */
	private long startTimecode = -1;
	private long duration = 0;

	/**
	 * Blocks are kept in the order added; size follows this list, and dataSize is counted apart
	 * from it.
	 */
	private List<LiveStreamingCupertinoBlock> blockList = new ArrayList<LiveStreamingCupertinoBlock>();
	private int size = 0;
	private long dataSize = 0;

	/**
	 * Both stay -1 until the first packet of that kind is recorded.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;

	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;

	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private boolean newCodecInfo = false;

	private boolean cacheable = true;
	private boolean fillSuccessful = true;

	/**
	 * Key settings are stored exactly as passed; method 0 is the initial value.
	 */
	private int encMethod = 0;
	private String encUrl = null;
	private byte[] encIVBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;
	private byte[] encRepeaterBytes = null;

	public LiveStreamPacketizerCupertinoChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public synchronized void addBlock(byte[] buffer, int offset, int len)
	{
		// The buffer is stored by reference, and size grows by len alone, not by the length of the
		// whole buffer.
		blockList.add(new LiveStreamingCupertinoBlock(buffer, offset, len));
		size += len;
	}

	public synchronized List<LiveStreamingCupertinoBlock> getBlockList()
	{
		// Returns the live list, so callers who change it bypass the size bookkeeping.
		return blockList;
	}

	public synchronized void setBlockList(List<LiveStreamingCupertinoBlock> blockList)
	{
		this.blockList = blockList;
		// The size is recomputed from the new list; a null list gives size 0, and getBlockCount
		// also returns 0 in that case.
		int newSize = 0;
		if (blockList != null)
		{
			for (LiveStreamingCupertinoBlock block : blockList)
				newSize += block.getLen();
		}
		this.size = newSize;
	}

	public synchronized int getBlockCount()
	{
		return blockList == null ? 0 : blockList.size();
	}

	public synchronized int getSize()
	{
		return size;
	}

	public long getDataSize()
	{
		return dataSize;
	}

	public void incDataSize(int len)
	{
		// Grows only through this call and is never reset here.
		dataSize += len;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public long getChunkIndexByTime()
	{
		return chunkIndexByTime;
	}

	public void setChunkIndexByTime(long chunkIndexByTime)
	{
		this.chunkIndexByTime = chunkIndexByTime;
	}

	// index used in playlists: time based index when one was set, otherwise the running chunk index
	public long getChunkIndexForPlaylist()
	{
		// With chunkIndex 7 and no time index set (-1) this returns 7; once the time index is set
		// to 1234 it returns 1234.
		return chunkIndexByTime >= 0 ? chunkIndexByTime : chunkIndex;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	// timecode of the latest audio packet added to this chunk
	public void newAudioTimecode(long timecode)
	{
		lastAudioTimecode = timecode;
	}

	public long getLastAudioTimecode()
	{
		return lastAudioTimecode;
	}

	// timecode of the latest video packet added to this chunk
	public void newVideoTimecode(long timecode)
	{
		lastVideoTimecode = timecode;
	}

	public long getLastVideoTimecode()
	{
		return lastVideoTimecode;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public void incAudioCount()
	{
		audioCount++;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public void setVideoCount(int videoCount)
	{
		this.videoCount = videoCount;
	}

	public void incVideoCount()
	{
		videoCount++;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public boolean isNewCodecInfo()
	{
		return newCodecInfo;
	}

	public void setNewCodecInfo(boolean newCodecInfo)
	{
		this.newCodecInfo = newCodecInfo;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public boolean isFillSuccessful()
	{
		return fillSuccessful;
	}

	public void setFillSuccessful(boolean fillSuccessful)
	{
		this.fillSuccessful = fillSuccessful;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public void setEncKeyFormat(String encKeyFormat)
	{
		this.encKeyFormat = encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public void setEncKeyFormatVersion(String encKeyFormatVersion)
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}

	public String getEncPlayReadyHeader()
	{
		return encPlayReadyHeader;
	}

	public void setEncPlayReadyHeader(String encPlayReadyHeader)
	{
		this.encPlayReadyHeader = encPlayReadyHeader;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}
}
