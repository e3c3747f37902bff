/*
 * Assembles one outgoing fragment as an ordered list of byte windows that are handed out as a list
 * rather than copied into one array. Callers write each tag as addRTMPHeader, then the tag data
 * through addBlock, then addRTMPFooter. They call addMDATHeader once after the last tag, because
 * it inserts the box header at index 0 and sizes it from the bytes already counted. size equals
 * the sum of the block lengths added through these methods. dataSize and the audio, video and key
 * counters are separate tallies kept by callers.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

// A San Jose (F4F) fragment: an mdat box holding FLV tags, kept as a list of blocks.
public class LiveStreamPacketizerSanJoseChunk
{
	public static final int RTMPHEADER_SIZE = 11;
	public static final int RTMPFOOTER_SIZE = 4;
	public static final int MDATHEADER_SIZE = 8;

	private int chunkIndex = 0;
	private int streamMode = 1;
	/**
	 * startTimecode stays -1 until setStartTimecode gives it a value.
	 */
	private long startTimecode = -1;
	private long duration = 0;

	/**
	 * getBlockList returns this list as-is, so blocks a caller adds or removes there are not
	 * counted in size; setBlockList replaces the list and recounts.
	 */
	private List<LiveStreamingSanJoseBlock> blockList = new ArrayList<LiveStreamingSanJoseBlock>();
	private long size = 0;
	/**
	 * Counts only what callers report through incDataSize; the header, footer and box bytes added
	 * here never change it.
	 */
	private long dataSize = 0;

	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;

	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private SanJoseTSHolder metaDataHolder = null;

	private boolean cacheable = true;
	private boolean fillSuccessful = true;

	private String encUrl = null;
	private byte[] encRepeaterBytes = null;

	public LiveStreamPacketizerSanJoseChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public synchronized void addBlock(byte[] buffer, int offset, int len)
	{
		blockList.add(new LiveStreamingSanJoseBlock(buffer, offset, len));
		size += len;
	}

	// FLV tag header: type, 24 bit data size, 24 bit timestamp plus extended byte, 24 bit stream id (0)
	public synchronized void addRTMPHeader(int packetType, int len, long timecode)
	{
		// Bytes 8 to 10 stay zero from array creation. Example: len 300 and timecode 0x01020304
		// give bytes 1-3 as 00 01 2C and bytes 4-7 as 02 03 04 01, with the top timecode byte
		// going last.
		byte[] header = new byte[RTMPHEADER_SIZE];
		header[0] = (byte)(packetType & 0xff);
		header[1] = (byte)((len >> 16) & 0xff);
		header[2] = (byte)((len >> 8) & 0xff);
		header[3] = (byte)(len & 0xff);
		header[4] = (byte)((timecode >> 16) & 0xff);
		header[5] = (byte)((timecode >> 8) & 0xff);
		header[6] = (byte)(timecode & 0xff);
		header[7] = (byte)((timecode >> 24) & 0xff);
		blockList.add(new LiveStreamingSanJoseBlock(header, 0, header.length));
		size += header.length;
	}

	// FLV previous tag size: header plus data length
	public synchronized void addRTMPFooter(int len)
	{
		// The footer counts the 11 header bytes plus len, so a data length of 300 gives 311,
		// written as 00 00 01 37.
		int tagSize = len + RTMPHEADER_SIZE;
		byte[] footer = new byte[RTMPFOOTER_SIZE];
		footer[0] = (byte)((tagSize >> 24) & 0xff);
		footer[1] = (byte)((tagSize >> 16) & 0xff);
		footer[2] = (byte)((tagSize >> 8) & 0xff);
		footer[3] = (byte)(tagSize & 0xff);
		blockList.add(new LiveStreamingSanJoseBlock(footer, 0, footer.length));
		size += footer.length;
	}

	// puts the mdat box header in front of the tags, its size covering the whole chunk
	public synchronized void addMDATHeader()
	{
		// The box size includes its own 8 bytes, so with 1000 bytes of tags already counted the
		// size written is 1008 (00 00 03 F0). A second call would put another header in front and
		// count the first one inside it.
		long boxSize = size + MDATHEADER_SIZE;
		byte[] header = new byte[MDATHEADER_SIZE];
		header[0] = (byte)((boxSize >> 24) & 0xff);
		header[1] = (byte)((boxSize >> 16) & 0xff);
		header[2] = (byte)((boxSize >> 8) & 0xff);
		header[3] = (byte)(boxSize & 0xff);
		header[4] = 0x6d;
		header[5] = 0x64;
		header[6] = 0x61;
		header[7] = 0x74;
		blockList.add(0, new LiveStreamingSanJoseBlock(header, 0, header.length));
		size += header.length;
	}

	public synchronized List<LiveStreamingSanJoseBlock> getBlockList()
	{
		return blockList;
	}

	public synchronized void setBlockList(List<LiveStreamingSanJoseBlock> blockList)
	{
		this.blockList = blockList;
		// A null list leaves size at 0, and getBlockCount then reports 0.
		long newSize = 0;
		if (blockList != null)
		{
			for (LiveStreamingSanJoseBlock block : blockList)
				newSize += block.getLen();
		}
		this.size = newSize;
	}

	public synchronized int getBlockCount()
	{
		return blockList == null ? 0 : blockList.size();
	}

	public synchronized long getSize()
	{
		return size;
	}

	public long getDataSize()
	{
		return dataSize;
	}

	public void incDataSize(int len)
	{
		dataSize += len;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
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

	public int getAudioCount()
	{
		return audioCount;
	}

	public void incAudioCount()
	{
		audioCount++;
	}

	public int getVideoCount()
	{
		return videoCount;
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

	public SanJoseTSHolder getMetaDataHolder()
	{
		return metaDataHolder;
	}

	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder)
	{
		this.metaDataHolder = metaDataHolder;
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

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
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
