/*
 * Describes one entry of an ordered stream of chunk events, each numbered by sequence. The
 * constructor chosen fixes the kind. Sequence alone makes a reset. The long form makes a chunk
 * start with track numbers, key URL, key bytes and context. A chunkId with a timecode makes a
 * chunk end, and a chunkId with a holder makes a data entry. The two codec-info kinds are reached
 * only through setRepeaterType, with setCodecInfoVideo or setCodecInfoAudio supplying the value.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

// One item of the San Jose repeater stream: chunk start/end, packet data, codec info or reset.
public class SanJoseRepeaterHolder
{
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;

	/**
	 * Set by every constructor; it is the only value the reset form carries.
	 */
	private long sequence = 0;
	private int chunkId = 0;
	/**
	 * Defaults to 0, which matches none of the constants, but each constructor overwrites it.
	 */
	private int repeaterType = 0;
	/**
	 * The track numbers, encUrl, encRepeaterBytes and originRepeaterContext are filled only by the
	 * chunk-start constructor and keep their defaults for other kinds.
	 */
	private int videoTrack = 0;
	private int audioTrack = 0;
	private int dataTrack = 0;
	private String encUrl = null;
	private long timecode = 0;
	private byte[] encRepeaterBytes = null;
	private String originRepeaterContext = null;
	/**
	 * Filled only by the data-entry constructor.
	 */
	private SanJoseTSHolder holder = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;

	public SanJoseRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}

	public SanJoseRepeaterHolder(long sequence, int chunkId, int videoTrack, int audioTrack, int dataTrack, String encUrl, long timecode, byte[] encRepeaterBytes, String originRepeaterContext)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.videoTrack = videoTrack;
		this.audioTrack = audioTrack;
		this.dataTrack = dataTrack;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
		this.originRepeaterContext = originRepeaterContext;
		this.repeaterType = REPEATER_START;
	}

	public SanJoseRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}

	public SanJoseRepeaterHolder(long sequence, int chunkId, SanJoseTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		// With a null holder the timecode stays 0.
		if (holder != null)
			this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}

	public static String repeaterTypeToString(int repeaterType)
	{
		// Gives only the decimal number, not a name; REPEATER_END becomes "2".
		return Integer.toString(repeaterType);
	}

	public long getSequence()
	{
		return sequence;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public int getVideoTrack()
	{
		return videoTrack;
	}

	public int getAudioTrack()
	{
		return audioTrack;
	}

	public int getDataTrack()
	{
		return dataTrack;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public String getOriginRepeaterContext()
	{
		return originRepeaterContext;
	}

	public SanJoseTSHolder getHolder()
	{
		return holder;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}
}
