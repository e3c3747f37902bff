/*
 * Describes one onMetadata packet in the DVR manifest, holding the chunk artifact that stores it
 * and the raw packet bytes. serialize writes a binary record to a DataOutputStream,
 * getManifestRepresentation adds text attributes after the shared base-class fields, and toString
 * gives a log line. The base class gets the same DVR time as start and stop, so the entry covers a
 * single instant.
 */
package com.lanteza.wms.dvr;

import java.io.DataOutputStream;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Manifest entry (type 0) of an onMetadata packet; start and stop timecodes are both its DVR time.
 */
public class DvrManifestOnMetadataEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestOnMetadataEntry> logClass = DvrManifestOnMetadataEntry.class;

	public static final int TYPE = 0;

	private DvrChunkArtifact artifact = null;
	private byte[] data = null;

	public DvrManifestOnMetadataEntry(int index, long dvrTimecode, long packetTime, long utcTime, DvrChunkArtifact artifact, byte[] data)
	{
		super(TYPE, index, dvrTimecode, dvrTimecode, packetTime, utcTime);
		this.artifact = artifact;
		this.data = data;
	}

	public byte[] getData()
	{
		return data;
	}

	public DvrChunkArtifact getArtifact()
	{
		return artifact;
	}

	@Override
	public void serialize(DataOutputStream dos)
	{
		try
		{
			dos.writeByte(SERIALIZE_CURRENT_VERSION);
			dos.writeInt(type);
			dos.writeInt(index);
			// dvrStop is not written; for this type it always equals dvrStart.
			dos.writeLong(dvrStart);
			dos.writeLong(packetTime);
			dos.writeLong(utcTime);
			// Artifact fields go out as container length and bytes, artifact length and bytes,
			// then size. Without a complete artifact, three zero ints keep the record layout the
			// same. The length prefix counts chars, and writeBytes writes one byte per char.
			if (artifact != null && artifact.container != null && artifact.artifact != null)
			{
				dos.writeInt(artifact.container.length());
				dos.writeBytes(artifact.container);
				dos.writeInt(artifact.artifact.length());
				dos.writeBytes(artifact.artifact);
				dos.writeInt(artifact.size);
			}
			else
			{
				dos.writeInt(0);
				dos.writeInt(0);
				dos.writeInt(0);
			}
			// A null data array writes length 0, so null and empty data serialize the same way.
			if (data != null)
			{
				dos.writeInt(data.length);
				dos.write(data);
			}
			else
				dos.writeInt(0);
		}
		catch (Exception ex)
		{
			// Any write failure is logged and not rethrown, so the caller is not told and the
			// stream may hold part of a record.
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestOnMetadataEntry.serialize: ", ex);
		}
	}

	@Override
	public String getManifestRepresentation()
	{
		StringBuilder buf = new StringBuilder();
		buf.append(getCommonInitialTextRepString());
		// The size and artifact attributes appear only when there is an artifact; the metadata
		// attribute is always added.
		if (artifact != null)
		{
			buf.append(String.format(" %s=\"%d\"", MANIFESTFILE_KEY_SIZE, artifact.size));
			buf.append(String.format(" %s=\"%s\"", MANIFESTFILE_KEY_ARTIFACT, artifact.artifact));
		}
		buf.append(String.format(" %s=\"%s\"", MANIFESTFILE_KEY_METADATA, encodeBytes(data)));
		return buf.toString();
	}

	@Override
	public String toString()
	{
		return "DvrManifestOnMetadataEntry type:" + type + " index:" + index + " dvrStart:" + dvrStart + " packetTime:" + packetTime + " utcTime:" + utcTime + " size:" + (data == null ? 0 : data.length);
	}
}
