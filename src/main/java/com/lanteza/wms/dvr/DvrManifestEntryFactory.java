/*
 * Rebuilds DvrManifestEntry objects from binary records, choosing the subclass from the type int
 * that follows the version byte. Each branch reads fields in a fixed order, reading packetTime and
 * utcTime only when the version byte is above 1. Variable-length parts are preceded by an int
 * length, where 0 or less means the part is absent. Unknown types and any read failure yield null,
 * so callers must check the result.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

public class DvrManifestEntryFactory
{
	private static final Class<DvrManifestEntryFactory> logClass = DvrManifestEntryFactory.class;

	public static DvrManifestEntry deserialize(byte[] data)
	{
	    return deserialize(ByteBuffer.wrap(data));
	}
	
	public static DvrManifestEntry deserialize(ByteBuffer buffer)
	{
	    DvrManifestEntry entry = null;
	    
        try
        {
			int type = 0;
			int index = 0;
			int timemapIndex = 0;
			long start = 0;
			long stop = 0;
			long packetTime = 0;
			long utcTime = 0;
			String container = null;
			String logicalName = null;
			int size = 0;
			MediaCodecInfoAudio aCodec = null;
			MediaCodecInfoVideo vCodec = null;
			TimeMapRecord timemapRecord = null; 
			byte[] metadata = null;
			
			// The version governs optional fields below; SERIALIZE_CURRENT_VERSION is 2, so
			// records written by the shown entry classes include packetTime and utcTime.
			byte serializationVersion = buffer.get();
			type = buffer.getInt();
			switch (type)
			{
				// Metadata entries use the chunk layout without a stop time, with a metadata block
				// where chunks carry encryption data.
				case 0:
			        index = buffer.getInt();
			        start = buffer.getLong();
			        if (serializationVersion > 1)
			        {
					    packetTime = buffer.getLong();
					    utcTime = buffer.getLong();
			        }
		            int stringLen = buffer.getInt();
		            if (stringLen > 0)
		            {
		                byte[] raw = new byte[stringLen];
		                buffer.get(raw, 0, stringLen);
		                container = new String(raw);
		            }
					stringLen = buffer.getInt();
		            if (stringLen > 0)
		            {
		                byte[] raw = new byte[stringLen];
		                buffer.get(raw, 0, stringLen);
		                logicalName = new String(raw);
		            }
		            size = buffer.getInt();
					DvrChunkArtifact artifact = null;
					// The artifact is built only when both strings were present; a zero length for
					// either leaves it null, and the size is then read but dropped.
					if (container != null && logicalName != null)
						artifact = new DvrChunkArtifact(container, logicalName, size);

					int len = buffer.getInt();
		            if (len > 0)
		            {
		                byte[] raw = new byte[len];
		                buffer.get(raw, 0, len);
		                metadata = raw;
		            }
		            // With a zero-length metadata block no entry is made, so the method returns
		            // null for such a record.
		            if (metadata != null)
				        entry = new DvrManifestOnMetadataEntry(index, start, packetTime, utcTime, artifact, metadata);
					break;
				case 999:
			        index = buffer.getInt();
			        start = buffer.getLong();
			        if (serializationVersion > 1)
			        {
					    packetTime = buffer.getLong();
					    utcTime = buffer.getLong();
			        }
			        // The first length-prefixed block is decoded as video and the second as audio,
			        // the order DvrManifestCodecEntry.serialize writes them.
			        int aCodecLen = buffer.getInt();
		            if (aCodecLen > 0)
		            {
		                byte[] raw = new byte[aCodecLen];
		                buffer.get(raw, 0, aCodecLen);
		                vCodec = new MediaCodecInfoVideo();
		                vCodec.deserialize(raw, 0, aCodecLen);
		            }
		            int vCodecLen = buffer.getInt();
                    if (vCodecLen > 0)
                    {
                        byte[] raw = new byte[vCodecLen];
                        buffer.get(raw, 0, vCodecLen);
                        aCodec = new MediaCodecInfoAudio();
                        aCodec.deserialize(raw, 0, vCodecLen);
                    }
					entry = new DvrManifestCodecEntry(index, start, packetTime, utcTime, aCodec, vCodec);
					break;
				// The three chunk types share one layout; the type is passed on so the entry keeps
				// which one it was.
				case 8:
		        case 9:
		        case 18:
			        index = buffer.getInt();
			        start = buffer.getLong();
			        stop = buffer.getLong();
			        if (serializationVersion > 1)
			        {
					    packetTime = buffer.getLong();
					    utcTime = buffer.getLong();
			        }
		            int aLen = buffer.getInt();
		            if (aLen > 0)
		            {
		                byte[] raw = new byte[aLen];
		                buffer.get(raw, 0, aLen);
		                // new String uses the platform default charset on bytes that
		                // DvrManifestChunkEntry wrote as one low byte per char.
		                container = new String(raw);
		            }
		            int vLen = buffer.getInt();
		            if (vLen > 0)
		            {
		                byte[] raw = new byte[vLen];
		                buffer.get(raw, 0, vLen);
		                logicalName = new String(raw);
		            }
		            size = buffer.getInt();
					// artifact and len are the variables declared in the type-0 branch; Java
					// switch cases share one scope, so they are reassigned here before use.
					artifact = null;
					if (container != null && logicalName != null)
						artifact = new DvrChunkArtifact(container, logicalName, size);

					// The encryption block is a nested DvrEncryptionInfoHolder record; the holder
					// logs its own parse errors, so they do not abort this entry.
					DvrEncryptionInfoHolder encrHolder = null;
					len = buffer.getInt();
		            if (len > 0)
		            {
		                byte[] raw = new byte[len];
		                buffer.get(raw, 0, len);
						encrHolder = new DvrEncryptionInfoHolder();
						encrHolder.deserialize(raw);
		            }
				    entry = new DvrManifestChunkEntry(type, index, start, stop, packetTime, utcTime, artifact, encrHolder);
					break;
				// Time map entries carry an extra timemapIndex before the timing fields, present
				// only when the version is above 1.
				case 998:
			        index = buffer.getInt();
			        start = buffer.getLong();
			        if (serializationVersion > 1)
			        {
			            timemapIndex = buffer.getInt();
					    packetTime = buffer.getLong();
					    utcTime = buffer.getLong();
			        }
		            int timemapEntryLen = buffer.getInt();
		            if (timemapEntryLen > 0)
		            {
		                byte[] raw = new byte[timemapEntryLen];
		                buffer.get(raw, 0, timemapEntryLen);
						timemapRecord = new TimeMapRecord();
						timemapRecord.deserialize(raw, 0, timemapEntryLen);
		            }
		            entry = new DvrManifestTimeMapEntry(index, timemapIndex, start, packetTime, utcTime, timemapRecord);
					break;
				default:
					// Unknown types return null without reading further, leaving the buffer
					// position just after the type.
					return null;
			}
			
			
        }
        catch(Exception ex)
        {
            // A length prefix larger than the bytes left makes buffer.get throw, which lands here
            // and returns null.
            WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(19 - -51, ""),ex);
            return null;
        }
		return entry;
	}
	
}
