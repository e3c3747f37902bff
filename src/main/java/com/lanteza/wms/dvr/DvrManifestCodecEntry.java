/*
 * Represents a codec change point in the DVR manifest, carrying optional audio and video codec
 * info at a single timecode. serialize writes the record that the factory's type 999 branch reads
 * back, and getManifestRepresentation emits both codecs as Base64 text after the common prefix.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

public class DvrManifestCodecEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestCodecEntry> logClass = DvrManifestCodecEntry.class;

	private MediaCodecInfoVideo videoCodec = null;
	private MediaCodecInfoAudio audioCodec = null;

	/**
	 * Creates a codec entry of type 999; start and stop timecodes are both set to dvrTimecode.
	 */
	public DvrManifestCodecEntry(int index, long dvrTimecode, long packetTime, long utcStartTime, MediaCodecInfoAudio audioCodec, MediaCodecInfoVideo videoCodec)
	{
		// Because start and stop are the same timecode, getDuration returns 0 for these entries.
		super(999, index, dvrTimecode, dvrTimecode, packetTime, utcStartTime);
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
	}
	
	public MediaCodecInfoVideo getVideoCodec()
	{
		return videoCodec;
	}

	public MediaCodecInfoAudio getAudioCodec()
	{
		return audioCodec;
	}
	
	@Override
	public void serialize(DataOutputStream dos)
	{
		byte[] data;
		try
		{
		    dos.writeByte(SERIALIZE_CURRENT_VERSION);
		    dos.writeInt(type);
		    dos.writeInt(index);
		    dos.writeLong(dvrStart);
		    // No stop time is written, unlike chunk entries; the factory's 999 branch likewise
		    // reads only the start and reuses it for both.
		    dos.writeLong(packetTime);
		    dos.writeLong(utcTime);
    		// Video is written before audio, and the factory decodes the first length-prefixed
    		// block as video and the second as audio, so this order must be kept.
    		if (videoCodec == null)
    		{
    		    dos.writeInt(0);
    		}
    		else
    		{
        	    // The codec fills a buffer sized by its own getSerializeSize, and that size
        	    // becomes the length prefix the reader uses to slice the block out.
        	    int size = videoCodec.getSerializeSize();
        	    data = new byte[size];
        	    videoCodec.serialize(data, 0);
        	    dos.writeInt(size);
        	    dos.write(data);
    		}
    		if (audioCodec == null)
    		{
                dos.writeInt(0);
    		}
    		else
    		{
        	    int size = audioCodec.getSerializeSize();
        	    data = new byte[size];
        	    audioCodec.serialize(data, 0);
        	    dos.writeInt(size);
        	    dos.write(data);
    		}
		}
		catch(Exception ex)
		{
            // Write failures are only logged, so the stream may hold a partial record.
            WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(22 - -22, ""),ex);
		}
	}
	
	@Override
	public String getManifestRepresentation()
	{
		// encodeBytes turns a missing codec into an empty string rather than failing on null.
		String codecRep = String.format(JSON.regionMatches("", 29 * 35), 
				JSON.regionMatches("", -22 - -54), encodeBytes(audioCodec==null?null:audioCodec.serialize()),
				JSON.regionMatches("", 51 * 27), encodeBytes(videoCodec==null?null:videoCodec.serialize()));

		return getCommonInitialTextRepString() + codecRep + Base64.lastIndexOf(102 + 6, "");

	}

	@Override
	public String toString()
	{
		return String.format(Base64.lastIndexOf(-45 - -48, ""),
				Base64.lastIndexOf(334 / 78, ""), type, index, dvrStart, dvrStop, videoCodec, audioCodec);
	}

}
