/*
 * Holds one item of the repeater stream: a chunk start with codec and encryption settings, a chunk
 * end, a media packet, codec info, a reset or a text message. Items are either built by one of the
 * typed constructors or read from bytes by deserialize, which fills only the fields its item type
 * carries. Accessors expose the result; only the type and codec info can be changed after
 * creation.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;

// One item of the Cupertino repeater stream (chunk start/add/end for ts, audio and video chunks, codec info, reset, message).
public class CupertinoRepeaterHolder
{
	/**
	 * Values 1 to 6 cover whole chunks, reset and codec info; 11 to 16 repeat start, end and
	 * packet for audio-only and video-only chunks; 100 is a message.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_AUDIOSTART = 11;
	public static final int REPEATER_AUDIOEND = 12;
	public static final int REPEATER_AUDIOTS = 13;
	public static final int REPEATER_VIDEOSTART = 14;
	public static final int REPEATER_VIDEOEND = 15;
	public static final int REPEATER_VIDEOTS = 16;
	public static final int REPEATER_MSG = 100;

	private long sequence = 0;
	private int chunkId = 0;
	/**
	 * Defaults to reset, which is also what an item with no other data means.
	 */
	private int repeaterType = REPEATER_RESET;
	private int streamMode = 0;
	/**
	 * -1 marks a codec not given; only start items read real values.
	 */
	private int videoCodec = -1;
	private int audioCodec = -1;
	private long timecode = 0;
	private int encMethod = 0;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private byte[] encIVBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;
	private String originRepeaterContext = null;
	/**
	 * Set only for packet items; its timecode becomes the item's timecode.
	 */
	private CupertinoTSHolder holder = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private String repeaterMessage = null;

	/**
	 * Used only by deserialize, which sets each field from the bytes.
	 */
	private CupertinoRepeaterHolder()
	{
	}

	/**
	 * A sequence-only item is a reset.
	 */
	public CupertinoRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}

	/**
	 * Builds a chunk start item carrying the stream mode, codecs and every encryption setting.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader, String originRepeaterContext)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.timecode = timecode;
		this.encMethod = encMethod;
		this.encUrl = encUrl;
		this.encRepeaterBytes = encRepeaterBytes;
		this.encIVBytes = encIVBytes;
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		this.encPlayReadyHeader = encPlayReadyHeader;
		this.originRepeaterContext = originRepeaterContext;
		this.repeaterType = REPEATER_START;
	}

	/**
	 * Builds a chunk end item with the end timecode.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}

	/**
	 * Builds a packet item; with a null holder the timecode stays 0.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		if (holder != null)
			this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}

	/**
	 * An empty UTF string is read back as null.
	 */
	private static String readString(DataInputStream dis) throws Exception
	{
		String value = dis.readUTF();
		return value.length() <= 0 ? null : value;
	}

	/**
	 * A length of zero or less means no bytes and gives null; a length beyond what remains fails
	 * before allocating, so a bad count cannot demand a huge array.
	 */
	private static byte[] readBytes(DataInputStream dis) throws Exception
	{
		int len = dis.readInt();
		if (len <= 0)
			return null;
		if (len > dis.available())
			throw new EOFException();
		byte[] bytes = new byte[len];
		dis.readFully(bytes);
		return bytes;
	}

	/*
	 * Layout: 2 byte header length, header block, then (for packet items) the packet data up to len.
	 * Header block: version (1), type (1), timecode (8), sequence (8), chunk id (4), then per type:
	 * start: stream mode, video codec, audio codec, enc method (4 each), enc url, repeater key bytes, IV bytes,
	 *        key format, key format version, PlayReady header, origin repeater context (strings as UTF, bytes length prefixed);
	 * packet: type (1), codec (1), key (1), data length (4), timecode 90kHz (8);
	 * codec info: length prefixed serialized codec info; message: UTF.
	 */
	public static CupertinoRepeaterHolder deserialize(byte[] buffer, int offset, int len)
	{
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder();
		try
		{
			// At least the two length bytes must be present, otherwise null.
			if (len < 2)
				return null;

			int pos = 0;
			// Big-endian header length: bytes 0x01 and 0x2C give 1 * 256 + 44 = 300.
			int blen = ((buffer[offset] & 0xff) << 8) | (buffer[offset+1] & 0xff);
			pos += 2;
			// A header longer than the remaining bytes fails, and the catch turns that into null.
			if (blen > (len - pos))
				throw new EOFException();

			// The stream is limited to the header block, so header reads cannot run into the
			// packet data.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer, offset+pos, blen));
			pos += blen;

			dis.readByte(); // version
			// Masked to 0 to 255 so that the type 100 and all lower types compare correctly.
			repeaterHolder.repeaterType = dis.readByte() & 0xff;
			repeaterHolder.timecode = dis.readLong();
			repeaterHolder.sequence = dis.readLong();
			repeaterHolder.chunkId = dis.readInt();

			switch (repeaterHolder.repeaterType)
			{
			// All three start types share one layout.
			case REPEATER_START:
			case REPEATER_AUDIOSTART:
			case REPEATER_VIDEOSTART:
				repeaterHolder.streamMode = dis.readInt();
				repeaterHolder.videoCodec = dis.readInt();
				repeaterHolder.audioCodec = dis.readInt();
				repeaterHolder.encMethod = dis.readInt();
				repeaterHolder.encUrl = readString(dis);
				repeaterHolder.encRepeaterBytes = readBytes(dis);
				repeaterHolder.encIVBytes = readBytes(dis);
				repeaterHolder.encKeyFormat = readString(dis);
				repeaterHolder.encKeyFormatVersion = readString(dis);
				repeaterHolder.encPlayReadyHeader = readString(dis);
				repeaterHolder.originRepeaterContext = readString(dis);
				break;
			case REPEATER_TS:
			case REPEATER_AUDIOTS:
			case REPEATER_VIDEOTS:
				// These packet bytes are read signed, unlike the item type.
				int packetType = dis.readByte();
				int packetCodec = dis.readByte();
				boolean isKey = dis.readByte() != 0;
				int dataLen = dis.readInt();
				long timecode90 = dis.readLong();
				// Everything after the header block up to len becomes the packet data; the data
				// length from the header is stored separately, not used to size the copy.
				byte[] block = new byte[len - pos];
				System.arraycopy(buffer, offset+pos, block, 0, block.length);
				repeaterHolder.holder = new CupertinoTSHolder(packetType, packetCodec, block, 0, block.length, repeaterHolder.timecode, timecode90);
				repeaterHolder.holder.setKey(isKey);
				repeaterHolder.holder.setDataLen(dataLen);
				break;
			case REPEATER_SETCODECINFOVIDEO:
				// The codec info object is created even when no bytes follow, leaving it at its
				// defaults.
				repeaterHolder.codecInfoVideo = new MediaCodecInfoVideo();
				byte[] videoInfo = readBytes(dis);
				if (videoInfo != null)
					repeaterHolder.codecInfoVideo.deserialize(videoInfo, 0, videoInfo.length);
				break;
			case REPEATER_SETCODECINFOAUDIO:
				repeaterHolder.codecInfoAudio = new MediaCodecInfoAudio();
				byte[] audioInfo = readBytes(dis);
				if (audioInfo != null)
					repeaterHolder.codecInfoAudio.deserialize(audioInfo, 0, audioInfo.length);
				break;
			case REPEATER_MSG:
				repeaterHolder.repeaterMessage = dis.readUTF();
				break;
			// End and reset items carry nothing beyond the common header.
			default:
				break;
			}
		}
		catch (Exception e)
		{
			// Any failure, bounds errors included, is logged and gives null, so callers must check
			// the result.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(e.toString(), e);
			repeaterHolder = null;
		}
		return repeaterHolder;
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

	public int getStreamMode()
	{
		return streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public String getEncPlayReadyHeader()
	{
		return encPlayReadyHeader;
	}

	public String getOriginRepeaterContext()
	{
		return originRepeaterContext;
	}

	public CupertinoTSHolder getHolder()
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

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
}
