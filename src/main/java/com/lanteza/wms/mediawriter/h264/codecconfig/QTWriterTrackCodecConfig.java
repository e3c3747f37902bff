/*
 * Models a track's sample description in one of two modes. It is either a pre-formatted byte block
 * used as given, or a version and revision level serialized into a 4-byte body. parse reads those
 * two fields after the 16-byte sample entry header and returns the offset just past them, and
 * subclasses continue parsing from there. equals and hashCode compare the raw bytes in
 * pre-formatted mode and the two fields otherwise, which lets a track notice a repeated
 * configuration.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import java.util.Arrays;

import com.lanteza.util.BufferUtils;

public class QTWriterTrackCodecConfig
{
	// sample entry: size(4) type(4) reserved(6) data reference index(2)
	public static final int SAMPLEENTRY_HEADER_SIZE = 16;
	/**
	 * Two 2-byte fields: version and revision level.
	 */
	private static int BASE_SIZE = 4;

	private short version = 0;
	private short revisionLevel = 0;
	private boolean preFormatted = false;
	private byte[] bytes = null;

	public QTWriterTrackCodecConfig()
	{
	}

	public boolean isPreFormatted()
	{
		return preFormatted;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
		// Passing null switches back to the generated mode.
		this.preFormatted = bytes != null;
	}

	public byte[] getBytes()
	{
		if (preFormatted)
			return bytes;
		// Generated mode puts version in bytes 0-1 and revision in bytes 2-3.
		byte[] b = new byte[BASE_SIZE];
		BufferUtils.intToByteArray(version, b, 0, 2);
		BufferUtils.intToByteArray(revisionLevel, b, 2, 2);
		return b;
	}

	public int getSize()
	{
		if (preFormatted)
			return bytes.length;
		return BASE_SIZE;
	}

	public short getVersion()
	{
		return version;
	}

	public void setVersion(short version)
	{
		this.version = version;
	}

	public short getRevisionLevel()
	{
		return revisionLevel;
	}

	public void setRevisionLevel(short revisionLevel)
	{
		this.revisionLevel = revisionLevel;
	}

	public int parse(byte[] data)
	{
		// A return of 0 means the data is too short. At least 20 bytes are needed, 16 for the
		// header and 4 for the fields.
		if (data == null || data.length < SAMPLEENTRY_HEADER_SIZE + BASE_SIZE)
			return 0;
		int offset = SAMPLEENTRY_HEADER_SIZE;
		version = BufferUtils.byteArrayToShort(data, offset);
		offset += 2;
		revisionLevel = BufferUtils.byteArrayToShort(data, offset);
		offset += 2;
		return offset;
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof QTWriterTrackCodecConfig))
			return false;
		QTWriterTrackCodecConfig codecConfig = (QTWriterTrackCodecConfig)obj;
		if (preFormatted != codecConfig.preFormatted)
			return false;
		if (preFormatted)
			return Arrays.equals(bytes, codecConfig.bytes);
		return version == codecConfig.version && revisionLevel == codecConfig.revisionLevel;
	}

	public int hashCode()
	{
		// Version fills the high 16 bits. For example, version 1 and revision 2 give 65538.
		return preFormatted ? Arrays.hashCode(bytes) : (version << 16) + revisionLevel;
	}
}
