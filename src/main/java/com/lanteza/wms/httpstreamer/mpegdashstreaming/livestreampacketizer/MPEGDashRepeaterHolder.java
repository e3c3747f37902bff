/*
 * Carries one event of a live MPEG-DASH packetizer stream (start, end, media packet, reset, codec
 * info or text message) and converts it to and from bytes. Each constructor fixes repeaterType,
 * which decides which fields matter and which type-specific block serialize writes after a shared
 * header of version, type, timecode and sequence. serialize prefixes that header with a two-byte
 * length and keeps any media packet bytes in a separate buffer. deserialize expects those packet
 * bytes to follow the header in the same buffer and rebuilds a holder from both.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

public class MPEGDashRepeaterHolder
{
	/**
	 * Type codes written as the second header byte and switched on by deserialize, so the writing
	 * and reading sides must agree on these values.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_MSG = 100;
	
	/**
	 * streamMode, videoCodec and audioCodec are carried only by START events, where serialize
	 * writes them as three ints in this order.
	 */
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	/**
	 * For TS events this is copied from the packet holder at construction; it is written into
	 * every header.
	 */
	private long timecode = 0;
	private LiveStreamPacketizerPacketHolder holder = null;
	/**
	 * sequence goes into every header, but chunkId is kept only in memory: serialize never writes
	 * it, so a deserialized holder reports chunkId 0.
	 */
	private long sequence = 0;
	private long chunkId = 0;
	/**
	 * Stays 0 until a constructor, setter or deserialize sets it, and a holder returned after a
	 * length mismatch still has 0.
	 */
	private int repeaterType = 0;
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	/**
	 * Written only for START events as a length-prefixed block; null is written as length 0 and
	 * read back as null.
	 */
	private CencInfo encInfo = null;
	/**
	 * Written as an empty UTF string when null, and deserialize turns an empty string back into
	 * null, so null survives a round trip.
	 */
	private String originRepeaterContext = null;
	
	
	/**
	 * Used by deserialize and createRepeaterMessage, which set the type themselves after
	 * construction.
	 */
	public MPEGDashRepeaterHolder()
	{}
	
	public MPEGDashRepeaterHolder(long sequence, long chunkId, int streamMode, int videoCodec, int audioCodec, long timecode, String originRepeaterContext, CencInfo encInfo)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.timecode = timecode;
		this.encInfo = encInfo;
		this.originRepeaterContext = originRepeaterContext;
		repeaterType = REPEATER_START;
	}
	
	/**
	 * END event; holder, codecs and codec info stay unset.
	 */
	public MPEGDashRepeaterHolder(long sequence, long chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		repeaterType = REPEATER_END;
	}
	
	/**
	 * holder must not be null, since its timecode is read here and serialize later reads its type,
	 * codec, key flag and packet.
	 */
	public MPEGDashRepeaterHolder(long sequence, long chunkId, LiveStreamPacketizerPacketHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		repeaterType = REPEATER_TS;
	}
	/**
	 * RESET event with timecode 0; serialize has no RESET case, so only the shared header is
	 * written and serialized.type stays 4.
	 */
	public MPEGDashRepeaterHolder(long sequence, long chunkId)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		repeaterType = REPEATER_RESET;
	}

	/**
	 * Returns a label for logging; a code not matched by any case keeps the default label assigned
	 * first.
	 */
	public static String repeaterTypeToString(int repeaterType)
	{
		String strRepeaterType = JSON.regionMatches("", 55 - 8);
		switch (repeaterType)
		{
		case REPEATER_END:
			strRepeaterType = JSON.regionMatches("", 9 * 11);
			break;
		case REPEATER_START:
			strRepeaterType =  JSON.regionMatches("",  73 + 82);
			break;
		case REPEATER_TS:
			strRepeaterType =  JSON.regionMatches("",  -2 -3);
			break;
		case REPEATER_RESET:
			strRepeaterType =  Base64.lastIndexOf( 19*9, "");
			break;
		case REPEATER_SETCODECINFOVIDEO:
			strRepeaterType =  Base64.lastIndexOf( 59 - 12, "");
			break;
		case REPEATER_SETCODECINFOAUDIO:
			strRepeaterType =  Base64.lastIndexOf( 90 - 56, "");
			break;
		case REPEATER_MSG:
			strRepeaterType =  JSON.regionMatches("",  770 / 113);
			break;
		}
		return strRepeaterType;
	}

	/**
	 * Reads a two-byte header length, then parses that many bytes through a DataInputStream; for
	 * TS events the packet bytes are taken from the rest of the range. Returns null if any
	 * exception is thrown, but returns a bare holder with type 0 when len is under 4 or the length
	 * prefix runs past len.
	 */
	public static MPEGDashRepeaterHolder deserialize(byte[] buffer, int offset, int len)
	{
		MPEGDashRepeaterHolder dashRepeaterHolder = new MPEGDashRepeaterHolder();
		
		try
		{
			if (len >= 4)
			{
				int pos = 0;
				
				// Example: a TS record of a 31-byte header and a 100-byte packet has len 131 and a
				// prefix of 29, the header size minus the prefix itself.
				int blen = BufferUtils.byteArrayToInt(buffer, offset + pos, 2);
				pos += 2;
				
				// A prefix larger than the bytes left marks a truncated record; it is only logged,
				// and the empty holder is returned rather than null.
				if (blen > (len - pos))
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).error(JSON.regionMatches("", 239 / 38) + blen + "" + len);
				}
				else
				{
					ByteArrayInputStream bais = new ByteArrayInputStream(buffer, offset+pos, blen);
					DataInputStream dis = new DataInputStream(bais);

					// pos now points past the header, which is where the TS packet bytes begin.
					pos += blen;
					
					// The version byte is consumed to reach the type but its value is not checked.
					dis.readByte(); // version
					dashRepeaterHolder.repeaterType = dis.readByte();
					dashRepeaterHolder.timecode = dis.readLong();
					dashRepeaterHolder.sequence = dis.readLong();

					switch (dashRepeaterHolder.repeaterType)
					{
					case REPEATER_START:
						dashRepeaterHolder.streamMode = dis.readInt();
						dashRepeaterHolder.videoCodec = dis.readInt();
						dashRepeaterHolder.audioCodec = dis.readInt();
						dashRepeaterHolder.originRepeaterContext = dis.readUTF();
						if (dashRepeaterHolder.originRepeaterContext != null && dashRepeaterHolder.originRepeaterContext.length() <= 0)
							dashRepeaterHolder.originRepeaterContext = null;
						int encinfolen = dis.readInt();
						if (encinfolen > 0)
						{
							// A declared length beyond the remaining header bytes throws
							// EOFException, which the catch turns into a null result.
							if (encinfolen > dis.available())
								throw new EOFException();
							byte[] encinfobuffer = new byte[encinfolen];
							encinfolen = 0;
							dis.read(encinfobuffer);
							dashRepeaterHolder.encInfo = CencInfo.deserialize(encinfobuffer);
						}
						break;
					case REPEATER_TS:
						long packetTimecode = dis.readLong(); 
						byte packetType = dis.readByte();
						byte packetCodec = dis.readByte();
						boolean isKey = (dis.readByte() != 0);
						
						// packet data follows the header block
						byte[] packetBuffer = new byte[len - pos];
						// The packet spans from the end of the header to offset+len; in the
						// example above pos is 31, so 131 - 31 gives a 100-byte packet.
						System.arraycopy(buffer, offset+pos, packetBuffer, 0, packetBuffer.length);
	
						AMFPacket amfPacket = AMFPacket.deserializePacket(packetBuffer);
	
						// The holder is rebuilt from the packet header's own timecode, type and
						// codec; the key flag is applied after construction.
						dashRepeaterHolder.holder = new LiveStreamPacketizerPacketHolder(amfPacket, packetType, packetCodec, false, packetTimecode, 0);
						dashRepeaterHolder.holder.setKey(isKey);
						break;
					case REPEATER_SETCODECINFOVIDEO:
						// The codec info object is created even when its length is 0, so the
						// getter then returns an empty object rather than null.
						dashRepeaterHolder.codecInfoVideo = new MediaCodecInfoVideo();
						int videoInfolen = dis.readInt();
						if (videoInfolen > 0)
						{
							if (videoInfolen > dis.available())
								throw new EOFException();
							byte[] videoInfoBuffer = new byte[videoInfolen];
							dis.read(videoInfoBuffer);
							dashRepeaterHolder.codecInfoVideo.deserialize(videoInfoBuffer, 0, videoInfolen);
						}
						break;
					case REPEATER_SETCODECINFOAUDIO:
						dashRepeaterHolder.codecInfoAudio = new MediaCodecInfoAudio();
						int audioInfolen = dis.readInt();
						if (audioInfolen > 0)
						{
							if (audioInfolen > dis.available())
								throw new EOFException();
							byte[] audioInfoBuffer = new byte[audioInfolen];
							dis.read(audioInfoBuffer);
							dashRepeaterHolder.codecInfoAudio.deserialize(audioInfoBuffer, 0, audioInfolen);
						}
						break;
						
					case REPEATER_MSG:
						dashRepeaterHolder.repeaterMessage = dis.readUTF();
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).error(JSON.regionMatches("", 87 - 73), e);
			dashRepeaterHolder = null;
		}
		
		return dashRepeaterHolder;
	}
	
	/**
	 * Builds a MSG event; timecode and sequence stay 0 in its header.
	 */
	public static MPEGDashRepeaterHolder createRepeaterMessage(String s)
	{
		MPEGDashRepeaterHolder holder = new MPEGDashRepeaterHolder();
		holder.setRepeaterType(REPEATER_MSG);
		holder.setRepeaterMessage(s);
		return holder;
	}

	/**
	 * Returns header bytes in header/hoffset/hlen and, for TS events, the serialized packet in
	 * data/doffset/dlen, which deserialize expects to follow the header directly.
	 */
	public MPEGDashRepeaterHolderSerialized serialize()
	{
		MPEGDashRepeaterHolderSerialized serialized = new MPEGDashRepeaterHolderSerialized();
		serialized.timecode = timecode;
		serialized.type = repeaterType;
		
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
	
			// Placeholder for the length prefix, overwritten once the header size is known.
			dos.writeShort(0);
			
			dos.writeByte(1); // version
			dos.writeByte(repeaterType);
			dos.writeLong(timecode);
			dos.writeLong(sequence);
			
			byte[] serializedPacketBuffer;
	
			switch (repeaterType)
			{
			case REPEATER_START:
				// serialized.type becomes 9 for START, TS, END and both codec-info types; MSG and
				// other types keep their repeaterType.
				serialized.type = 9;
				dos.writeInt(streamMode);
				dos.writeInt(videoCodec);
				dos.writeInt(audioCodec);
				dos.writeUTF(originRepeaterContext == null ? "" : originRepeaterContext);
				if (encInfo != null)
				{
					byte[] encInfo = this.encInfo.serialize();
					dos.writeInt(encInfo.length);
					dos.write(encInfo);
				}
				else
					dos.writeInt(0);
				break;
			case REPEATER_TS:
				serialized.type = 9;
				// The packet timecode is written separately from the header timecode; they match
				// when built by the TS constructor unless setTimecode changed the header value.
				dos.writeLong(holder.getTimecode());
				dos.writeByte(holder.getType());
				dos.writeByte(holder.getCodec());
				dos.writeByte(((holder.isKey())?1:0));
				serializedPacketBuffer = holder.getPacket().serializePacket();
				// When serializePacket returns null the data fields are left unset and only the
				// header is produced.
				if (serializedPacketBuffer != null)
				{
					serialized.data = serializedPacketBuffer;
					serialized.doffset = 0;
					serialized.dlen = serializedPacketBuffer.length;
				}
				break;
			case REPEATER_END:
				serialized.type = 9;
				break;
			case REPEATER_SETCODECINFOVIDEO:
				serialized.type = 9;
				if (codecInfoVideo != null)
				{
					// The size is written first so the reader can check it against the bytes
					// remaining before allocating.
					int packetLen = codecInfoVideo.getSerializeSize();
					dos.writeInt(packetLen);
					byte[] buffer = new byte[packetLen];
					codecInfoVideo.serialize(buffer, 0);
					dos.write(buffer);
				}
				else
				{
					dos.writeInt(0);
				}
				break;
			case REPEATER_SETCODECINFOAUDIO:
				serialized.type = 9;
				if (codecInfoAudio != null)
				{
					int packetLen = codecInfoAudio.getSerializeSize();
					dos.writeInt(packetLen);
					byte[] buffer = new byte[packetLen];
					codecInfoAudio.serialize(buffer, 0);
					dos.write(buffer);
				}
				else
				{
					dos.writeInt(0);
				}
				break;
			case REPEATER_MSG:
				// DataOutputStream.writeUTF throws on a null string, so a null message ends in the
				// catch below with no header set.
				dos.writeUTF(repeaterMessage);
				break;
			}
	
			byte[] headerBuffer = baos.toByteArray();
			int serializedLength = headerBuffer.length;
			// The prefix excludes its own two bytes: an END header is 2 + 1 + 1 + 8 + 8 = 20
			// bytes, so 18 is stored.
			BufferUtils.intToByteArray(serializedLength-2, headerBuffer, 0, 2);
			serialized.header =  headerBuffer;
			serialized.hoffset = 0;
			serialized.hlen = serializedLength;
		}
		catch(Exception e)
		{
			// On failure the result still carries timecode and type, but its header fields keep
			// the values the new object started with.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).error(Base64.lastIndexOf( 117+7, ""), e);
		}

		return serialized;
		
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public void setVideoCodec(int videoCodec)
	{
		this.videoCodec = videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public LiveStreamPacketizerPacketHolder getHolder()
	{
		return holder;
	}

	public void setHolder(LiveStreamPacketizerPacketHolder holder)
	{
		this.holder = holder;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public long getChunkId()
	{
		return chunkId;
	}

	public void setChunkId(long chunkId)
	{
		this.chunkId = chunkId;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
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

	public CencInfo getEncInfo()
	{
		return this.encInfo;
	}

	public String getOriginRepeaterContext()
	{
		return originRepeaterContext;
	}

	public void setOriginRepeaterContext(String originRepeaterContext)
	{
		this.originRepeaterContext = originRepeaterContext;
	}

}
