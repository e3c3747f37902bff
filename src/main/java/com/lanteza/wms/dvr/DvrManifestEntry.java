/*
 * Abstract base for DVR manifest records, holding the type, index and four timing values shared by
 * chunk, codec and other entry kinds. Subclasses supply the binary serialize(DataOutputStream) and
 * the text getManifestRepresentation; the byte[] serialize wraps the stream form in memory, and
 * getCommonInitialTextRepString gives the text prefix the shown subclasses start with.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public abstract class DvrManifestEntry
{
	public static final String MANIFESTFILE_KEY_INDEX = "index";
	public static final String MANIFESTFILE_KEY_TYPE = "type";
	public static final String MANIFESTFILE_KEY_START = "start";
	public static final String MANIFESTFILE_KEY_STOP = "stop";
	public static final String MANIFESTFILE_KEY_SIZE = "size";
	public static final String MANIFESTFILE_KEY_ARTIFACT = "artifact";
	public static final String MANIFESTFILE_KEY_DVRTIME = "";
	public static final String MANIFESTFILE_KEY_CHUNKINDEX = "chunkIndex";
	public static final String MANIFESTFILE_KEY_PACKETTIME = "packetTime";
	public static final String MANIFESTFILE_KEY_UTCTIME = "utcTime";
	public static final String MANIFESTFILE_KEY_NAME = "name";
	public static final String MANIFESTFILE_KEY_AUDIO_CODEC = "aCodec";
	public static final String MANIFESTFILE_KEY_VIDEO_CODEC = "vCodec";
	public static final String MANIFESTFILE_KEY_ENCRYPTIONS = "";
	public static final String MANIFESTFILE_KEY_METADATA = "metadata";
	
	/**
	 * Written as the first byte of each entry record; values above 1 tell DvrManifestEntryFactory
	 * to read packetTime and utcTime, which version 1 records lack.
	 */
	protected static final byte SERIALIZE_CURRENT_VERSION = 2;

	/**
	 * Selects the subclass on deserialization: 999 codec, 998 time map, 8, 9 and 18 chunk, 0
	 * metadata.
	 */
	protected int type; 
	protected int index;
	protected long dvrStart;
	protected long dvrStop;
	protected long packetTime;
	protected long utcTime;

	public DvrManifestEntry(int type, int index, long dvrStart, long dvrStop, long packetTime, long utcTime)
	{
		this.type = type;
		this.index = index;
		this.dvrStart = dvrStart;
		this.dvrStop = dvrStop;
		this.packetTime = packetTime;
		this.utcTime = utcTime;
	}

	public long getStartTimecode()
	{
		return dvrStart;
	}

	public long getStopTimecode()
	{
		return dvrStop;
	}

	public long getPacketStartTime()
	{
		return packetTime;
	}

	public long getUtcStartTime()
	{
		return utcTime;
	}

	// The duration of the entry.
	public long getDuration()
	{
		// Negative if stop precedes start; codec entries give 0 because both timecodes are equal.
		return dvrStop - dvrStart;
	}

	/**
	 * 
	 * @return the entry type
	 */
	public int getType()
	{
		return type;
	}

	public int getIndex()
	{
		return index;
	}
	
	public abstract void serialize(DataOutputStream os);
	
	public byte[] serialize()
	{
	    // serialize to ByteArrayOutputStream
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    // The subclass methods catch their own write errors, so a failed write returns whatever
	    // bytes were produced up to that point.
	    serialize(new DataOutputStream(baos));
	    return baos.toByteArray();
	}

	public abstract String getManifestRepresentation();
	
	protected String getCommonInitialTextRepString()
	{
		return String.format(JSON.regionMatches("", 61 + 102),
				Base64.lastIndexOf(1324 / 200, "oillr"), index,
				JSON.regionMatches("", 687 / 126), type,
				Base64.lastIndexOf(40 - -48, "+-;)("), dvrStart,
				JSON.regionMatches("", 31 * 17), packetTime,
				JSON.regionMatches("", 45 - 58), utcTime);
	}

	protected String encodeBytes(byte[] aCodec)
	{
		String s = "";
		// Null and zero-length arrays both map to an empty string, so the text form never contains
		// null.
		if (aCodec != null && aCodec.length != 0)
			s = Base64.encodeBytes(aCodec);
		
		return s;
	}
}
