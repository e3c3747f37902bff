/*
 * Carries one repeater item and turns it to and from bytes. serialize packs the common fields and
 * a per-kind tail into a header block prefixed by its own 2-byte length, and for media packets
 * puts the sample bytes in a separate data buffer. deserialize takes one buffer holding the header
 * block followed by any data bytes and rebuilds the item. Fragment headers, media info and
 * PlayReady key info travel as length-prefixed byte arrays, and messages as a modified UTF-8
 * string. The sequence number is not serialized; the repeater list assigns one when the item is
 * added.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrEncryptionInfoFactory;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

// One item of the Smooth Streaming repeater stream for a track (type 8 audio, 9 video):
// fragment start (1), media packet (2), fragment header (3), fragment end (4), clear (5), PlayReady key (6) or message (100).
public class SmoothStreamingRepeaterHolder
{
	public static final int REPEATER_FRAGMENTSTART = 1;
	public static final int REPEATER_MEDIAPACKET = 2;
	public static final int REPEATER_FRAGMENTHEADER = 3;
	public static final int REPEATER_FRAGMENTEND = 4;
	public static final int REPEATER_CLEAR = 5;
	public static final int REPEATER_PLAYREADYKEYINFO = 6;
	public static final int REPEATER_MSG = 100;

	private long sequence = 0;
	private int type = 0;
	private int repeaterType = 0;
	private long fragmentId = 0;
	private long startTime = 0;
	private long endTime = 0;
	private SmoothStreamingMediaPacket mediaPacket = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	private String repeaterMessage = null;

	public static SmoothStreamingRepeaterHolder createRepeaterMessage(String message)
	{
		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		holder.setRepeaterType(REPEATER_MSG);
		holder.setRepeaterMessage(message);
		return holder;
	}

	/**
	 * Writes an int length, then the bytes; null is written as length 0, so readBytes gives null
	 * back for both a null and an empty array.
	 */
	private static void writeBytes(DataOutputStream dos, byte[] bytes) throws Exception
	{
		if (bytes == null)
			dos.writeInt(0);
		else
		{
			dos.writeInt(bytes.length);
			dos.write(bytes);
		}
	}

	/**
	 * Returns null for a length of zero or less; a length greater than the bytes left in the
	 * stream throws EOFException, which the catch in deserialize turns into a logged null result.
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

	// header block: 2 byte length, version, repeater type, track type, fragment id, start time, end time, then per repeater type;
	// media packet data follows the header block
	public SmoothStreamingRepeaterHolderSerialized serialize()
	{
		SmoothStreamingRepeaterHolderSerialized serialized = new SmoothStreamingRepeaterHolderSerialized();
		// The item's start time doubles as the timecode, and every track type other than 8 is
		// reported as 9.
		serialized.timecode = startTime;
		serialized.type = type == 8 ? 8 : 9;

		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// Placeholder for the block length, filled in below once the block size is known.
			dos.writeShort(0);
			dos.writeByte(1); // version
			dos.writeByte(repeaterType);
			dos.writeByte(type);
			dos.writeLong(fragmentId);
			dos.writeLong(startTime);
			dos.writeLong(endTime);

			switch (repeaterType)
			{
			case REPEATER_MEDIAPACKET:
				if (mediaPacket != null)
				{
					dos.writeLong(mediaPacket.getTimecode());
					dos.writeByte(mediaPacket.getType());
					dos.writeByte(mediaPacket.getFrameType());
					dos.writeInt(mediaPacket.getCTTS());
					// Sample bytes go to the data buffer, not the header stream; deserialize
					// expects them directly after the header block.
					byte[] data = mediaPacket.getFragmentList().toByteArray();
					serialized.data = data;
					serialized.doffset = 0;
					serialized.dlen = data.length;
				}
				break;
			case REPEATER_FRAGMENTHEADER:
				byte[] headerBytes = null;
				// The header is copied out of its PacketFragment window (buffer, offset, length),
				// so exactly those bytes are written.
				if (fragmentHeader != null && fragmentHeader.getHeaderData() != null)
				{
					PacketFragment headerData = fragmentHeader.getHeaderData();
					headerBytes = new byte[headerData.getLen()];
					System.arraycopy(headerData.getBuffer(), headerData.getOffset(), headerBytes, 0, headerBytes.length);
				}
				writeBytes(dos, headerBytes);
				writeBytes(dos, mediaInfoAudio == null ? null : mediaInfoAudio.serialize());
				writeBytes(dos, mediaInfoVideo == null ? null : mediaInfoVideo.serialize());
				break;
			case REPEATER_PLAYREADYKEYINFO:
				writeBytes(dos, playReadyKeyInfo == null ? null : playReadyKeyInfo.serialize());
				break;
			case REPEATER_MSG:
				// A null message is written as an empty string, so it reads back as "" and not as
				// null.
				dos.writeUTF(repeaterMessage == null ? "" : repeaterMessage);
				break;
			default:
				break;
			}

			byte[] headerBuffer = baos.toByteArray();
			// The length excludes its own 2 bytes. Example: a media packet block has 27 common
			// bytes (three single bytes and three longs) plus 14 (a long, two bytes and an int),
			// 41 in all, so the buffer is 43 bytes long and starts 0x00 0x29.
			int headerLen = headerBuffer.length - 2;
			headerBuffer[0] = (byte)((headerLen >> 8) & 0xff);
			headerBuffer[1] = (byte)(headerLen & 0xff);
			serialized.header = headerBuffer;
			serialized.hoffset = 0;
			serialized.hlen = headerBuffer.length;
		}
		catch (Exception e)
		{
			// On failure the partly filled result is still returned, with header and data possibly
			// unset.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(e.toString(), e);
		}
		return serialized;
	}

	public static SmoothStreamingRepeaterHolder deserialize(byte[] buffer, int offset, int len)
	{
		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		try
		{
			// Fewer than 2 bytes can't hold the block length, so null is returned without logging.
			if (len < 2)
				return null;
			int pos = 0;
			int blen = ((buffer[offset] & 0xff) << 8) | (buffer[offset+1] & 0xff);
			pos += 2;
			// A block length that runs past the given range throws, and the catch returns null.
			if (blen > (len - pos))
				throw new EOFException();

			// The stream covers only the header block, so available() below counts header bytes
			// only.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer, offset+pos, blen));
			pos += blen;

			// The version byte is read but not checked.
			dis.readByte(); // version
			holder.repeaterType = dis.readByte() & 0xff;
			holder.type = dis.readByte();
			holder.fragmentId = dis.readLong();
			holder.startTime = dis.readLong();
			holder.endTime = dis.readLong();

			switch (holder.repeaterType)
			{
			case REPEATER_MEDIAPACKET:
				// A media packet item serialized without a packet has no bytes after the common
				// fields, and then the rebuilt item keeps a null packet.
				if (dis.available() > 0)
				{
					SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
					mediaPacket.setTimecode(dis.readLong());
					mediaPacket.setType(dis.readByte());
					mediaPacket.setFrameType(dis.readByte());
					mediaPacket.setCTTS(dis.readInt());
					// Everything from the end of the header block up to len is taken as the sample
					// data and wrapped in one PacketFragment.
					byte[] data = new byte[len - pos];
					System.arraycopy(buffer, offset+pos, data, 0, data.length);
					mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(data, 0, data.length));
					holder.mediaPacket = mediaPacket;
				}
				break;
			case REPEATER_FRAGMENTHEADER:
				byte[] headerBytes = readBytes(dis);
				if (headerBytes != null)
				{
					holder.fragmentHeader = new SmoothStreamingFragmentHeader();
					holder.fragmentHeader.setHeaderData(new PacketFragment(headerBytes, 0, headerBytes.length));
				}
				byte[] audioBytes = readBytes(dis);
				if (audioBytes != null)
					holder.mediaInfoAudio = SmoothStreamingMediaInfoAudio.deserialize(audioBytes, 0, audioBytes.length);
				byte[] videoBytes = readBytes(dis);
				if (videoBytes != null)
					holder.mediaInfoVideo = SmoothStreamingMediaInfoVideo.deserialize(videoBytes, 0, videoBytes.length);
				break;
			case REPEATER_PLAYREADYKEYINFO:
				byte[] keyBytes = readBytes(dis);
				if (keyBytes != null)
				{
					// The key bytes go through the generic encryption info factory; a result of
					// any other type leaves the key info null.
					IDvrEncryptionInfo encInfo = DvrEncryptionInfoFactory.deserialize(keyBytes);
					if (encInfo instanceof PlayReadyKeyInfo)
						holder.playReadyKeyInfo = (PlayReadyKeyInfo)encInfo;
				}
				break;
			case REPEATER_MSG:
				holder.repeaterMessage = dis.readUTF();
				break;
			default:
				break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(e.toString(), e);
			// Any read error discards the whole item, so callers get null and no partial holder.
			holder = null;
		}
		return holder;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	/**
	 * Same value as getStartTime.
	 */
	public long getTimecode()
	{
		return startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public SmoothStreamingMediaPacket getMediaPacket()
	{
		return mediaPacket;
	}

	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket)
	{
		this.mediaPacket = mediaPacket;
	}

	public SmoothStreamingFragmentHeader getFragmentHeader()
	{
		return fragmentHeader;
	}

	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader)
	{
		this.fragmentHeader = fragmentHeader;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}
}
