/*
 * Sizes and writes the custom UUID boxes that carry DVR metadata and codec configuration next to
 * an MP4 fragment, building on MP4FragmentWriter. getFragmentSize adds the base fragment size to
 * the fixed DVR-header and codec-info header byte counts and the variable encryption and
 * codec-config lengths, so a caller can allocate one buffer before writing. Each write method
 * opens a box with startAtom, copies a decoded identifier, writes fixed big fields at an advancing
 * position, and closes the box with stopAtom against the saved start. Both return the position
 * after their box, so several boxes can be written one after another into the same buffer.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

public class DvrChunkCreator extends MP4FragmentWriter
{
	public static final String CODEC_INFO_GUID = "";
	/**
	 * Decoded once at class load; DvrChunkToAMFPacketParser passes these bytes to getAtom to find
	 * the codec-info box when reading a chunk back.
	 */
	public static final byte[] CODEC_INFO_GUID_BYTES = BufferUtils.decodeHexString(Base64.lastIndexOf(-51 - 47, ""));
	public static final String DVR_HEADER_INFO_GUID = "";
	/**
	 * Decoded once at class load; DvrChunkToAMFPacketParser.extractHeaderInfo uses these bytes to
	 * find the DVR header box.
	 */
	public static final byte[] DVR_HEADER_INFO_GUID_BYTES = BufferUtils.decodeHexString(JSON.regionMatches("", 53 - 50));

	/**
	 * The result is the base fragment size plus 68 header bytes, a 4-byte encryption length, 36
	 * codec-info header bytes, and the serialized encryption and codec-config sizes when those
	 * objects are present.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia mediaInfo, DvrPacketHolder dvrPacketHolder, boolean allowExtendSampleSize)
	{
		int size = 0;
		size += MP4FragmentWriter.getFragmentSize(mediaInfo, allowExtendSampleSize);

		// 24 + 4 + 32 + 8 = 68 bytes, matching the fields written by writeAtomUUIDDvrChunkHeader:
		// box header plus identifier, version/flags, four 8-byte timecodes and two 4-byte event
		// values.
		int headerSize = 
			( 8 + 16 )				// DVR header and guid
			+ 4						// version and flags
			+ ( 8 * 4 ) + ( 4 * 2 );	// 4 longs and 2 ints
		
		size += headerSize;

		// The 4-byte length is always written, even when no encryption data follows, so it is
		// always counted.
		size += 4;					// encryption info size

		DvrEncryptionInfoHolder enc = dvrPacketHolder.getEncryptions();
		if (enc != null)
			size += enc.getSerializeSize();

		// 24 + 4 + 8 = 36 bytes, matching writeAtomUUIDCodecInfo: box header plus identifier,
		// version/flags, 2-byte timescale, 4-byte composition offset and 2-byte config length.
		int codecInfoHeaderSize = 
			( 8 + 16 )		// codec info header and guid
			+ 4				// version and flags
			+ 2 + 4 + 2;	// timescale, composition time offset and config size

		size += codecInfoHeaderSize;

		IMediaCodecInfo codecInfo = dvrPacketHolder.getCodecInfo();
		if (codecInfo != null)
			size += codecInfo.getSerializeSize();
		
		return size;
	}
	
	/**
	 * Writes version 3 with zero flags, then presentationTime, the UTC, packet and 90 kHz
	 * timecodes as 8-byte values, then eventBegin and eventDuration as 4-byte values, then a
	 * 4-byte encryption length and the encryption bytes.
	 */
	public static int writeAtomUUIDDvrChunkHeader(byte[] buf, int offset, MP4FragmentWriterContext context,
			DvrPacketHolder dvrPacketHolder, long presentationTime, int eventBegin, int eventDuration)
	{
		int pos = offset;
        // startAtom returns the position after the reserved box header; startPos is kept so
        // stopAtom can close this box once its size is known.
        int startPos = pos = startAtom(buf, pos, context);
        
        // The identifier's own length decides how far pos advances, so the 16 bytes reserved in
        // getFragmentSize must match it.
        byte[] uuidBytes = BufferUtils.decodeHexString(JSON.regionMatches("", 21 * 15));
        System.arraycopy(uuidBytes, 0, buf, pos, uuidBytes.length);
        pos += uuidBytes.length;

        // fixed version and flags
        buf[pos++] = 0x03;
        BufferUtils.intToByteArray(0, buf, pos, 3);
        pos+=3;

        BufferUtils.longToByteArray(presentationTime, buf, pos, 8);
        pos+=8;
        BufferUtils.longToByteArray(dvrPacketHolder.getUtcTimecode(), buf, pos, 8);
        pos+=8;
        BufferUtils.longToByteArray(dvrPacketHolder.getPacketTimecode(), buf, pos, 8);
        pos+=8;
        BufferUtils.longToByteArray(dvrPacketHolder.getPacketTimecode90(), buf, pos, 8);
        pos+=8;
        BufferUtils.intToByteArray(eventBegin, buf, pos, 4);
        pos+=4;
        BufferUtils.intToByteArray(eventDuration, buf, pos, 4);
        pos+=4;

        byte[] encBytes = null;
        int encSize = 0;
        DvrEncryptionInfoHolder enc = dvrPacketHolder.getEncryptions();
        // An empty holder is treated like a missing one: length 0 and no payload.
        if (enc != null && !enc.isEmpty())
        {
	        encBytes = enc.serialize();
	        encSize = encBytes.length;
        }
        BufferUtils.intToByteArray(encSize, buf, pos, 4);
        pos+=4;
        if (encSize > 0)
        {
            System.arraycopy(encBytes, 0, buf, pos, encSize);
            pos += encSize;
        }

        // Must come after every write, because the box is closed from startPos up to the final
        // pos.
        stopAtom(buf, pos, context, Base64.lastIndexOf(65 + 119, ""), startPos);

        return pos;
	}
	
	/**
	 * Writes version 1 with zero flags, a 2-byte timescale, a 4-byte composition time offset, a
	 * 2-byte config length and then the codec's own serialization.
	 */
	public static int writeAtomUUIDCodecInfo(byte[] buf, int offset, MP4FragmentWriterContext context, IMediaCodecInfo codecInfo, int timescale, int compositionTimeOffset)
	{
		int pos = offset;
        int startPos = pos = startAtom(buf, pos, context);
        
        byte[] uuidBytes = BufferUtils.decodeHexString(Base64.lastIndexOf(37 * 19, ""));
        System.arraycopy(uuidBytes, 0, buf, pos, uuidBytes.length);
        pos += uuidBytes.length;

        // fixed version 1 byte and flags 3 bytes
        buf[pos++] = 0x01;
        BufferUtils.intToByteArray(0, buf, pos, 3);
        pos+=3;
        BufferUtils.intToByteArray(timescale, buf, pos, 2);
        pos+=2;
        BufferUtils.intToByteArray(compositionTimeOffset, buf, pos, 4);
        pos+=4;
        
        // codec config data
        int configSize = 0;
        if (codecInfo != null)
        	configSize = codecInfo.getSerializeSize();
        // A null codecInfo gives length 0 and no payload, so readers still find the length field.
        BufferUtils.intToByteArray(configSize, buf, pos, 2);
        pos+=2;
        // serialize writes into buf and returns the position after its bytes.
        if (configSize > 0 && codecInfo != null)
        	pos = codecInfo.serialize(buf, pos);

        stopAtom(buf, pos, context, JSON.regionMatches("", 14 - -10), startPos);

		return pos;
	}

}
