/*
 * Records in the DVR manifest a time mapping taken at a chunk: the chunk index plus a
 * TimeMapRecord tying DVR, packet and UTC time together. serialize writes a binary record,
 * getManifestRepresentation writes text attributes, and toString writes a log line. As with the
 * onMetadata entry, the base class gets the same DVR timecode as start and stop.
 */
package com.lanteza.wms.dvr;

import java.io.DataOutputStream;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Manifest entry (type 998) recording a time mapping (DVR time to packet and UTC time) taken at a chunk.
 */
public class DvrManifestTimeMapEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestTimeMapEntry> logClass = DvrManifestTimeMapEntry.class;

	public static final int TYPE = 998;

	private int chunkIndex = -1;
	private TimeMapRecord timeMapping = null;

	public DvrManifestTimeMapEntry(int index, int chunkIndex, long dvrTimecode, long packetTime, long utcTime, TimeMapRecord timeMapping)
	{
		super(TYPE, index, dvrTimecode, dvrTimecode, packetTime, utcTime);
		this.chunkIndex = chunkIndex;
		this.timeMapping = timeMapping;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public TimeMapRecord getTimeMapping()
	{
		return timeMapping;
	}

	@Override
	public void serialize(DataOutputStream dos)
	{
		try
		{
			dos.writeByte(SERIALIZE_CURRENT_VERSION);
			dos.writeInt(type);
			dos.writeInt(index);
			dos.writeLong(dvrStart);
			// chunkIndex is written between dvrStart and packetTime, so after dvrStart this layout
			// differs from the onMetadata entry's.
			dos.writeInt(chunkIndex);
			dos.writeLong(packetTime);
			dos.writeLong(utcTime);
			if (timeMapping != null)
			{
				// The record is first serialized into an array of exactly getSerializeSize() bytes
				// so its length can be written as a prefix. A null mapping writes only length 0.
				byte[] data = new byte[timeMapping.getSerializeSize()];
				timeMapping.serialize(data, 0);
				dos.writeInt(data.length);
				dos.write(data);
			}
			else
				dos.writeInt(0);
		}
		catch (Exception ex)
		{
			// Failures are logged and not rethrown, so a partial record can be left in the stream.
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestTimeMapEntry.serialize: ", ex);
		}
	}

	@Override
	public String getManifestRepresentation()
	{
		StringBuilder buf = new StringBuilder();
		buf.append(getCommonInitialTextRepString());
		buf.append(String.format(" %s=\"%d\"", MANIFESTFILE_KEY_CHUNKINDEX, chunkIndex));
		if (timeMapping != null)
		{
			// These attributes come from the mapping record, not from this entry's own dvrStart,
			// packetTime and utcTime. All of them, and the name, are left out when there is no
			// mapping.
			buf.append(String.format(" %s=\"%d\"", MANIFESTFILE_KEY_DVRTIME, timeMapping.getDvrTime()));
			buf.append(String.format(" %s=\"%d\"", MANIFESTFILE_KEY_PACKETTIME, timeMapping.getPacketTimecode()));
			buf.append(String.format(" %s=\"%d\"", MANIFESTFILE_KEY_UTCTIME, timeMapping.getUtcTimecode()));
			if (timeMapping.getName() != null)
				buf.append(String.format(" %s=\"%s\"", MANIFESTFILE_KEY_NAME, timeMapping.getName()));
		}
		return buf.toString();
	}

	@Override
	public String toString()
	{
		return "DvrManifestTimeMapEntry index:" + index + " chunkIndex:" + chunkIndex + " dvrStart:" + dvrStart + " packetTime:" + packetTime + " utcTime:" + utcTime + " mapping:" + timeMapping;
	}
}
