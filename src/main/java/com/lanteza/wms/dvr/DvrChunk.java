/*
 * Holds one stored DVR chunk: its bytes, its start times in DVR, UTC and packet scales, its
 * duration, bitrate, encryption holder and audio/video codec info. serialize and deserialize
 * convert the bytes, times, duration, bitrate and encryption to a versioned big-endian binary
 * record and back. Codec info is not part of that record.
 */
package com.lanteza.wms.dvr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * One stored DVR chunk: the raw chunk bytes plus the header values parsed from them.
 */
public class DvrChunk
{
	private static final Class<DvrChunk> logClass = DvrChunk.class;
	/**
	 * Written as the first byte of each record; deserialize reads it without checking it.
	 */
	private static final int SERIALIZE_VERSION = 1;

	private byte[] bytes = null;
	private long dvrStart = -1;
	private long utcStart = -1;
	private long packetStart = -1;
	private long packetStart90 = -1;
	private int duration = 0;
	private int bitrate = 0;
	private DvrEncryptionInfoHolder encrypts = null;
	private MediaCodecInfoAudio mediaInfoAudio = null;
	private MediaCodecInfoVideo mediaInfoVideo = null;

	public DvrChunk()
	{
	}

	public void deepCopy(DvrChunk src)
	{
		if (src == null)
			return;
		// Only the byte array is cloned; the encryption holder and the codec info objects are
		// shared with src.
		this.bytes = src.bytes == null ? null : src.bytes.clone();
		this.dvrStart = src.dvrStart;
		this.utcStart = src.utcStart;
		this.packetStart = src.packetStart;
		this.packetStart90 = src.packetStart90;
		this.duration = src.duration;
		this.bitrate = src.bitrate;
		this.encrypts = src.encrypts;
		this.mediaInfoAudio = src.mediaInfoAudio;
		this.mediaInfoVideo = src.mediaInfoVideo;
	}

	/**
	 * Serialize header values and (unless headerOnly) the chunk bytes.
	 */
	public byte[] serialize(boolean headerOnly)
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			// Layout: version byte, four longs, duration and bitrate ints, encryption length and
			// bytes, chunk length and bytes. A header-only record with no encryption is 1 + 32 + 8
			// + 4 + 4 = 49 bytes.
			dos.writeByte(SERIALIZE_VERSION);
			dos.writeLong(dvrStart);
			dos.writeLong(utcStart);
			dos.writeLong(packetStart);
			dos.writeLong(packetStart90);
			dos.writeInt(duration);
			dos.writeInt(bitrate);
			// An empty holder is written as length 0, the same as no holder.
			byte[] encBytes = (encrypts == null || encrypts.isEmpty()) ? null : encrypts.serialize();
			if (encBytes == null)
				dos.writeInt(0);
			else
			{
				dos.writeInt(encBytes.length);
				dos.write(encBytes);
			}
			// headerOnly writes length 0 for the bytes, so a reader can't tell the record from one
			// for a chunk with no bytes.
			if (headerOnly || bytes == null)
				dos.writeInt(0);
			else
			{
				dos.writeInt(bytes.length);
				dos.write(bytes);
			}
			dos.flush();
			return bos.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrChunk.serialize: ", e);
		}
		// Null only after a write error, which is logged.
		return null;
	}

	public void deserialize(byte[] data)
	{
		if (data == null || data.length == 0)
			return;
		try
		{
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			dis.readByte();
			dvrStart = dis.readLong();
			utcStart = dis.readLong();
			packetStart = dis.readLong();
			packetStart90 = dis.readLong();
			duration = dis.readInt();
			bitrate = dis.readInt();
			// Zero lengths leave encrypts and bytes as they were instead of clearing them, so
			// deserializing into a used chunk can keep its old values.
			int encLen = dis.readInt();
			if (encLen > 0)
			{
				byte[] encBytes = new byte[encLen];
				dis.readFully(encBytes);
				encrypts = new DvrEncryptionInfoHolder();
				encrypts.deserialize(encBytes);
			}
			int len = dis.readInt();
			if (len > 0)
			{
				bytes = new byte[len];
				dis.readFully(bytes);
			}
		}
		catch (Exception e)
		{
			// A truncated record is logged here; fields read before the failure keep their new
			// values.
			WMSLoggerFactory.getLogger(logClass).error("DvrChunk.deserialize: ", e);
		}
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public int getSize()
	{
		return bytes == null ? 0 : bytes.length;
	}

	public long getDvrStart()
	{
		return dvrStart;
	}

	public void setDvrStart(long dvrStart)
	{
		this.dvrStart = dvrStart;
	}

	public long getUtcStart()
	{
		return utcStart;
	}

	public void setUtcStart(long utcStart)
	{
		this.utcStart = utcStart;
	}

	public long getPacketStart()
	{
		return packetStart;
	}

	public void setPacketStart(long packetStart)
	{
		this.packetStart = packetStart;
	}

	public long getPacketStart90()
	{
		return packetStart90;
	}

	public void setPacketStart90(long packetStart90)
	{
		this.packetStart90 = packetStart90;
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public DvrEncryptionInfoHolder getEncrypts()
	{
		return encrypts;
	}

	public void setEncrypts(DvrEncryptionInfoHolder encrypts)
	{
		this.encrypts = encrypts;
	}

	public MediaCodecInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public MediaCodecInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public String toString()
	{
		return "DvrChunk dvrStart:" + dvrStart + " utcStart:" + utcStart + " packetStart:" + packetStart + " duration:" + duration + " size:" + getSize();
	}
}
