/*
 * Represents one media chunk in the DVR manifest: the inherited timing fields plus an optional
 * stored artifact and optional encryption info. serialize writes a binary record whose field order
 * DvrManifestEntryFactory.deserialize reads back for types 8, 9 and 18. getManifestRepresentation
 * builds the text form from the base-class prefix, the chunk stop time, the artifact text and the
 * Base64 encryption blob.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestChunkEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestChunkEntry> logClass = DvrManifestChunkEntry.class;
	
	protected DvrChunkArtifact artifact;
	/**
	 * Null means no encryption info; serialize then writes a zero length, and the factory rebuilds
	 * the entry with a null holder.
	 */
	protected DvrEncryptionInfoHolder encryptions = null;
	
	public DvrManifestChunkEntry(int type, int chunkIndex, long startTimecode, long stopTimecode, long packetTime, long utcStartTime, DvrChunkArtifact artifact)
	{
	    this(type, chunkIndex, startTimecode, stopTimecode, packetTime, utcStartTime, artifact, null);
	}

	public DvrManifestChunkEntry(int type, int chunkIndex, long startTimecode, long stopTimecode, long packetTime, long utcStartTime, DvrChunkArtifact artifact, DvrEncryptionInfoHolder encryptions)
	{
		super(type, chunkIndex, startTimecode, stopTimecode, packetTime, utcStartTime);
		this.artifact = artifact;
		this.encryptions = encryptions;
	}
	
	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}
	
	public void setEncryptions(DvrEncryptionInfoHolder e)
	{
	    this.encryptions = e;
	}

	public DvrEncryptionInfoHolder getEncryptions()
	{
	    return this.encryptions;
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
	        dos.writeLong(dvrStop);
	        dos.writeLong(packetTime);
	        dos.writeLong(utcTime);
	    	// A null artifact is written as three zero ints (container length, name length, size),
	    	// which the factory reads back as absent strings and so leaves the artifact null.
	    	if (artifact != null)
	    	{
	    	    // length() counts chars while writeBytes writes only the low byte of each char, so
	    	    // the prefix matches the bytes written one for one.
	    	    dos.writeInt(artifact.container.length());
	    	    dos.writeBytes(artifact.container);
	    	    dos.writeInt(artifact.artifact.length());
	    	    dos.writeBytes(artifact.artifact);
	    	    dos.writeInt(artifact.size);
	    	}
	    	else
	    	{
	    	    // write size = 0 to indicate empty info
	        	dos.writeInt(0);
	    	    dos.writeInt(0);
	    	    dos.writeInt(0);
	    	}

	    	// The holder's bytes are nested behind a length prefix; even an empty holder
	    	// serializes to 5 bytes (version and a zero count), so it round-trips as an empty
	    	// holder rather than null.
	    	if (encryptions != null)
	    	{
	    	    byte[] data = encryptions.serialize();
	    	    dos.writeInt(data.length);
	    	    dos.write(data);
	    	}
	    	else
	    	{
	    	    dos.writeInt(0);
	    	}
	    }
	    catch(Exception ex)
	    {
	        // Write failures are only logged, so the stream may be left holding a partial record.
	        WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(23 - 47, ""),ex);
	    }
	}
	
	@Override
	public String getManifestRepresentation()
	{
		String chunkInfo = String.format(JSON.regionMatches("", 51 - 45), JSON.regionMatches("", 39 - 46), dvrStop);
		
		String artifactsRep   = getArtifactsTextRepresentation();
		String encryptionsRep = getEncryptionsTextRepresentation();

		return getCommonInitialTextRepString() + chunkInfo + artifactsRep + encryptionsRep + JSON.regionMatches("", 14 - 17);
	}

	protected String getEncryptionsTextRepresentation()
	{
		String encryptionsRep = "";
		// Null and empty holders both produce no encryption text.
		if (encryptions != null && !encryptions.isEmpty())
		{
			// BASE64 encoded
			encryptionsRep = String.format(JSON.regionMatches("", 57 * 57), Base64.lastIndexOf(27 * 43, ""), 
			       Base64.encodeBytes(encryptions.serialize()));
		}
		return encryptionsRep;
	}

	protected String getArtifactsTextRepresentation()
	{
		String artifactsRep = "";
		if (artifact!=null)
		{
			artifactsRep = String.format(Base64.lastIndexOf(898 / 139, ""), JSON.regionMatches("", 57 * 35), 
				 artifact.size, Base64.lastIndexOf(47 * 25, ""), artifact.artifact);
		}
		return artifactsRep;
	}

	
	@Override
	public String toString()
	{
		return String.format(JSON.regionMatches("", 17 * 13), JSON.regionMatches("", -4 - -41), 
				type, index, dvrStart, dvrStop, dvrStop - dvrStart,  
				packetTime, utcTime, DebugUtils.formatUtcTime(utcTime));
	}

	
}
