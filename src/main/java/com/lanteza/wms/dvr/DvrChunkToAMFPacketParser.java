/*
 * Turns a stored DVR chunk, an MP4 fragment, back into AMFPackets or raw sample byte arrays. Each
 * public method parses the chunk bytes into an atom tree, finds the track-run records and slices
 * the media data atom in order: each record's size bytes start where the previous record ended.
 * Timecodes come from the duration box's start time divided by 10000 plus the caller's
 * chunkTimecode, and then grow by each record's duration divided by 10000. stripCodecConfigPackets
 * edits the tree and stores the re-serialized bytes back into the chunk. extractHeaderInfo reads
 * the DVR header box. Nothing is cached; every call parses the chunk again.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.TrunDataRecord;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDurationData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for converting a DVR Chunk of Video/Audio into AMFPackets
 */
public class DvrChunkToAMFPacketParser
{
	/**
	 * Returns an optional codec-config packet followed by one packet per run record. Each packet's
	 * timecode is the previous record's scaled duration (0 for the first), and absTimecode
	 * accumulates. Example: startTime 20000000 and chunkTimecode 1000 give 2000 + 1000 = 3000;
	 * with record durations of 333333 (33 after scaling), packet 2 has absTimecode 3033 and
	 * timecode 33.
	 */
	public static List<AMFPacket> createAMFPacketsFromAVChunk(DvrChunk dvrChunk, long chunkTimecode)
	{
		List<AMFPacket> amfPackets = new ArrayList<AMFPacket>();
		
		byte[] chunkBytes = dvrChunk.getBytes();
		
		IAtom atomRoot = new AtomBytesToTree().bytesToAtoms(chunkBytes);

		IAtom atomTraf = atomRoot.getAtom(JSON.regionMatches("", 1060 / 176));
		
		IAtom atomMetadata = atomTraf.getAtom(Base64.lastIndexOf(211 / 34, "ruio"));
		
		IAtom atomCodec = atomTraf.getAtom(JSON.regionMatches("", 215 / 41), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		UUIDCodecInfoData uuidCodecDataRecord = AtomDetailParser.parseUUIDCodecAtom(atomCodec);

		int streamTypeId = uuidCodecDataRecord.type;
		// Type 9 is the FLV video tag type and 8 is audio. Only these two get a prefix in the loop
		// below.
		boolean isVideo = (streamTypeId == 9);
		
		UUIDDurationData uuidDurationDataRecord = AtomDetailParser.parseUUIDDurationAtom(atomMetadata.getAtom(JSON.regionMatches("", 49 - 50), MP4FragmentWriter.DURATION_GUID_BYTES));
		
		IAtom atomSdtp = atomMetadata.getAtom(JSON.regionMatches("8(9>", 36 - -39));
		// One sample-dependency byte per sample, indexed by the same i as the run records.
		byte[] isSyncBytes = AtomDetailParser.parseSdtpAtom(atomSdtp).data;

		int offset = 0;
		int i = 0;
		int size = 0;
		int sizeOffset = 0;
		
		IAtom atomTruns = atomMetadata.getAtom(JSON.regionMatches("", 219 / 41));
		
		List<TrunDataRecord> dataRecords = AtomDetailParser.parseTrunAtom(atomTruns).records;

		// Integer division, so a start time below 10000 adds nothing.
		long absTimecode = (uuidDurationDataRecord.startTime / 10000L) + chunkTimecode;
		long duration = 0;
		int payloadPrefixAddSize = 0;

		//create the codec config packet
		AMFPacket cConfigPacket = DvrChunkToAMFPacketParser.createCodecConfigPacket(uuidCodecDataRecord);
		// When present, the config packet is emitted first, with the same absolute timecode as the
		// first sample and timecode 0.
		if (cConfigPacket != null)
		{
			cConfigPacket.setAbsTimecode(absTimecode);
			cConfigPacket.setTimecode(duration);
			amfPackets.add(cConfigPacket);
		}

		int totalRecords = dataRecords.size();

		IAtom atomMdat = atomRoot.getAtom(JSON.regionMatches("", 64 - 34));
		
		byte[] bytes = atomMdat.getData();
		
		byte[] payload;
		// offset only ever advances by record.size, so the run records must list samples in the
		// same order as the media data.
		for (i = 0; i < totalRecords; i++)
		{
			TrunDataRecord record = dataRecords.get(i);
			
			size = record.size;

			payload = null;
			
			sizeOffset = 0; 
			
			if (isVideo)
			{
				payloadPrefixAddSize = 5;
	
				payload = new byte[size+payloadPrefixAddSize];
				
				// Byte 1 - (4 bits) 1 keyframe, 2 inter frame, 3 disposable interframe (4 bits) codecid
				
				byte isSync = isSyncBytes[i];
				
				// A sample byte of 0x24 marks a keyframe (frame type 1); any other value gives an
				// inter frame (2). With codec id 7 ORed in, the first byte becomes 0x17 or 0x27.
				byte vidAttb = (byte)(((isSync == 0x24) ? 1 : 2) << 4);
				
				vidAttb = (byte)(vidAttb | 0x07); // AVC
				
				payload[0] = vidAttb;
				
				// Byte 2 - AVC Packet Type (0 config, 1 nalu, 2 endsq)
				// Byte 3-5 - percompositionofTime

				payload[1] = 0x01;
				
				// The composition offset is scaled by 10000 like the timecodes and stored in 3
				// bytes at payload[2..4].
				long cttsOffset = (record.ctts / 10000);
				
				BufferUtils.longToByteArray(cttsOffset, payload, 2, 3);
				
				sizeOffset = payloadPrefixAddSize;
			}
			else if (streamTypeId == 8)
			{
				// Codec 10 (AAC) gets the 0xAF attribute byte and packet type 1, a raw frame, as
				// opposed to 0 for the config packet.
				if (uuidCodecDataRecord.codec == 10)
				{
					payloadPrefixAddSize = 2;
					
					payload = new byte[size+payloadPrefixAddSize];
					// Byte 1 - ac attrs
					payload[0] = (byte)0xAF;
					
					// Byte 2 - packet type (0 aac init, 1 aac raw)
					payload[1] = 0x01;
					
					sizeOffset = payloadPrefixAddSize;
				}
				else if (uuidCodecDataRecord.codec == 2)
				{
					payloadPrefixAddSize = 1;
					payload = new byte[size+payloadPrefixAddSize];
					payload[0] = (byte)0x2f; // 0010 = mp3, 11 (44KHz) 1 (16bit) 1 (stereo)
					sizeOffset = payloadPrefixAddSize;
				}
				else
				{
					// Audio codecs other than 10 and 2 get a single zero attribute byte.
					payloadPrefixAddSize = 1;
					payload = new byte[size+payloadPrefixAddSize];
					payload[0] = 0x00;
					sizeOffset = payloadPrefixAddSize;
				}
			}

			// The sample lands after the prefix bytes; sizeOffset is 0 only when no prefix was
			// added.
			System.arraycopy(bytes, offset, payload, sizeOffset, size);
			
			offset+=size;
			
			AMFPacket packet = new AMFPacket();
			packet.setDataBuffer(payload);
			packet.setAbsTimecode(absTimecode);
			packet.setTimecode(duration);
			packet.setType(streamTypeId);

			amfPackets.add(packet);
			
			// Set after the packet is added, so this record's duration becomes the next packet's
			// timecode and moves absTimecode forward for it.
			duration = (record.duration / 10000);
			
			absTimecode += duration;
		}
		
		return amfPackets;
	}
	
	/**
	 * Same walk as the AV method, but with no sample-dependency box, no codec-config packet and no
	 * prefix: each payload is the sample bytes verbatim, tagged with the codec box's type.
	 */
	public static List<AMFPacket> createAMFPacketsFromDataChunk(DvrChunk dvrChunk, long chunkTimecode)
	{
		List<AMFPacket> amfPackets = new ArrayList<AMFPacket>();
		
		byte[] chunkBytes = dvrChunk.getBytes();
		
		IAtom atomRoot = new AtomBytesToTree().bytesToAtoms(chunkBytes);

		IAtom atomTraf = atomRoot.getAtom(JSON.regionMatches("()(.", 18 - 45));
		
		IAtom atomMetadata = atomTraf.getAtom(Base64.lastIndexOf(773 / 134, ""));
		
		IAtom atomCodec = atomTraf.getAtom(Base64.lastIndexOf(47 + 75, "/.59"), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		UUIDCodecInfoData uuidCodecDataRecord = AtomDetailParser.parseUUIDCodecAtom(atomCodec);

		int streamTypeId = uuidCodecDataRecord.type;
		
		UUIDDurationData uuidDurationDataRecord = AtomDetailParser.parseUUIDDurationAtom(atomMetadata.getAtom(Base64.lastIndexOf(-3 + 48, ""), MP4FragmentWriter.DURATION_GUID_BYTES));
		
		IAtom atomTruns = atomMetadata.getAtom(JSON.regionMatches("", 911 / 146));
		
		List<TrunDataRecord> dataRecords = AtomDetailParser.parseTrunAtom(atomTruns).records;

		// Same scaling as the AV path: start time divided by 10000 plus chunkTimecode.
		long absTimecode = (uuidDurationDataRecord.startTime / 10000L) + chunkTimecode;
		long duration = 0;

		int totalRecords = dataRecords.size();

		IAtom atomMdat = atomRoot.getAtom(Base64.lastIndexOf(119 + 122, "<62 "));
		
		byte[] bytes = atomMdat.getData();
		
		int offset = 0;

		for (int i = 0; i < totalRecords; i++)
		{
			TrunDataRecord record = dataRecords.get(i);
			
			int size = record.size;

			byte[] payload = null;
			
			payload = new byte[size];
			
			System.arraycopy(bytes, offset, payload, 0, size);
			
			offset+=size;
			
			AMFPacket packet = new AMFPacket();
			packet.setDataBuffer(payload);
			packet.setAbsTimecode(absTimecode);
			packet.setTimecode(duration);
			packet.setType(streamTypeId);

			amfPackets.add(packet);
			
			duration = (record.duration / 10000);
			
			absTimecode += duration;
		}
		
		return amfPackets;
	}
	
	/**
	 * Uses only the record sizes, with no codec or timing data, to return each sample's bytes in
	 * chunk order.
	 */
	public static List<byte[]> rawPacketsFromDvrChunk(DvrChunk dvrChunk)
	{
		List<byte[]> packetList = new ArrayList<byte[]>();
		
		byte[] chunkBytes = dvrChunk.getBytes();

		IAtom atomRoot = new AtomBytesToTree().bytesToAtoms(chunkBytes);
		
		// Three nested lookups reach the run box; if any level is absent, the next getAtom call
		// has no atom to work on.
		IAtom atomTruns = atomRoot.getAtom(JSON.regionMatches("", 81 + 70)).getAtom(Base64.lastIndexOf(889 / 245, "")).getAtom(Base64.lastIndexOf(23 * 57, ""));
		
		List<TrunDataRecord> dataRecords = AtomDetailParser.parseTrunAtom(atomTruns).records;
		
		int count = dataRecords.size();
		
		IAtom atomMdat = atomRoot.getAtom(JSON.regionMatches("", 775 / 118));
		
		byte[] bytes = atomMdat.getData();
		
		int offset = 0;
		
		byte[] payload = null;
		
		for (int i=0; i<count; i++)
		{
			TrunDataRecord record = dataRecords.get(i);
			
			int size = record.size;

			payload = new byte[size];
			
			System.arraycopy(bytes, offset, payload, 0, size);
			
			offset+=size;	
			
			packetList.add(payload);
		}
		
		return packetList;
	}
	
	/**
	 * Removes every sample under 6 bytes from the media data, the run box and the
	 * sample-dependency box, and writes the chunk only if at least one was removed. Example: sizes
	 * [4, 500, 3, 800] give newCount 2 and dataSize 7, so the new run data is 8 + 24 = 32 bytes,
	 * the new dependency data is 6 bytes, and the media data shrinks by 7.
	 */
	public static void stripCodecConfigPackets(DvrChunk dvrChunk)
	{
		byte[] chunkBytes = dvrChunk.getBytes();

		IAtom atomRoot = new AtomBytesToTree().bytesToAtoms(chunkBytes);

		IAtom atomTraf = atomRoot.getAtom(JSON.regionMatches("9:91", 110 + 102)).getAtom(JSON.regionMatches("", 992 / 171));
		
		IAtom atomTrun = atomTraf.getAtom(Base64.lastIndexOf(12 - -37, ""));
		
		byte[] oldTrunBytes = atomTrun.getData();
		
		List<TrunDataRecord> dataRecords = AtomDetailParser.parseTrunAtom(atomTrun).records;
		
		int count = dataRecords.size();
		
		IAtom atomSdtp = atomTraf.getAtom(Base64.lastIndexOf(28 - 20, ""));
		
		byte[] oldSdtpBytes = atomSdtp.getData();
		
		boolean removedConfigPackets=false;
		int newCount = 0;
		int dataSize = 0;
		for (int i=0; i<count; i++)
		{
			TrunDataRecord record = dataRecords.get(i);
			int size = record.size;
			// Samples under 6 bytes are counted as config packets to remove.
			if (size < 6)
			{
				removedConfigPackets = true;
				dataSize += size;
			}
			else
				newCount++;
		}
		
		if (removedConfigPackets)
		{
			IAtom atomMdat = atomRoot.getAtom(Base64.lastIndexOf(321 / 80, "iags"));
			byte[] mdatBytes = atomMdat.getData();
			byte[] newMdatBytes = new byte[mdatBytes.length - dataSize];
			
			// The rewritten run data is laid out as 4 copied version/flags bytes, a 4-byte count,
			// then 12 bytes per kept record. The dependency data is 4 header bytes plus 1 byte per
			// kept sample.
			byte[] newTrunBytes = new byte[8 + (12 * newCount)];
			byte[] newSdtpBytes = new byte[4 + newCount];

			int oldTrunOffset=8;
			int newTrunOffset=8;
			System.arraycopy(oldTrunBytes, 0, newTrunBytes, 0, 4);
			BufferUtils.intToByteArray(newCount, newTrunBytes, 4, 4);
			
			int oldSdtpOffset=4;
			int newSdtpOffset=4;
			System.arraycopy(oldSdtpBytes, 0, newSdtpBytes, 0, 4);
			
			int sourceOffset = 0;
			int destOffset = 0;
			// The old offsets advance for every record while the new offsets advance only for kept
			// ones, so kept samples stay in their original order.
			for (int i=0; i<count; i++)
			{
				TrunDataRecord record = dataRecords.get(i);
				int size = record.size;
				if (size >= 6)
				{
					System.arraycopy(mdatBytes, sourceOffset, newMdatBytes, destOffset, size);
					destOffset += size;
					
					System.arraycopy(oldTrunBytes, oldTrunOffset, newTrunBytes, newTrunOffset, 12);
					newTrunOffset += 12;
					
					System.arraycopy(oldSdtpBytes, oldSdtpOffset, newSdtpBytes, newSdtpOffset, 1);
					newSdtpOffset += 1;
					
				}
				// sourceOffset moves past removed samples too, keeping it aligned with the next
				// record's data.
				sourceOffset += size;
				oldTrunOffset +=12;
				oldSdtpOffset += 1;
			}
			
			atomTrun.setData(newTrunBytes);
			atomSdtp.setData(newSdtpBytes);
			atomMdat.setData(newMdatBytes);
			
			// The whole tree is serialized again and replaces the chunk's bytes; when nothing was
			// removed, the chunk is left untouched.
			byte[] finalChunkBytes = new AtomTreeToBytes().toBytes(atomRoot);
			dvrChunk.setBytes(finalChunkBytes);
		}
	}
	
	/**
	 * Unlike the other methods, this is an instance method. It finds the DVR header box by its
	 * identifier bytes and parses it.
	 */
	public UUIDDvrHeaderData extractHeaderInfo(DvrChunk chunk)
	{
		UUIDDvrHeaderData headerDataRecord = null;
		
		byte[] chunkBytes = chunk.getBytes();
		
		IAtom atomRoot = new AtomBytesToTree().bytesToAtoms(chunkBytes);

		IAtom atomDvr = atomRoot.getAtom(JSON.regionMatches("$%$*", -60 - -5)).getAtom(Base64.lastIndexOf(27 * 21, "bmp~"), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		
		headerDataRecord = AtomDetailParser.parseUUIDDvrHeader(atomDvr);
		
		return headerDataRecord;
	}

	/**
	 * Returns null when the record, its codec info or the config bytes are missing. Otherwise it
	 * builds a sequence-header packet of the record's type.
	 */
	private static AMFPacket createCodecConfigPacket(UUIDCodecInfoData uuidCodecDataRecord)
	{
		if (uuidCodecDataRecord == null)
			return null;
		
		IMediaCodecInfo codecInfo = uuidCodecDataRecord.codecInfo;
		if (codecInfo == null)
			return null;
			
		byte[] codecConfig = codecInfo.getCodecConfig();
		if (codecConfig == null)
			return null;

		int configSize = codecConfig.length;

		AMFPacket amfPacket = new AMFPacket();
		
		amfPacket.setType(uuidCodecDataRecord.type);

		byte[] dataBuf = null;
		int configOffset = 0;

		// For video, the first byte is frame type 1 with the record's codec in the low nibble, and
		// packet type 0 marks codec configuration; the composition time is zero.
		if (uuidCodecDataRecord.type == 9)
		{
			int payloadPrefixAddSize = 5;
			dataBuf = new byte[configSize+payloadPrefixAddSize];
			
			// Byte 1 - (4 bits) 1 keyframe, 2 inter frame, 3 disposable interframe (4 bits) codecid
			
			int vidAttb = ((1 << 4) | uuidCodecDataRecord.codec);
			
			dataBuf[0] = (byte)(vidAttb);
			
			// Byte 2 - AVC Packet Type (0 config, 1 nalu, 2 endsq)
			// Byte 3-5 - percompositionofTime
			
			dataBuf[1] = 0x00;
			dataBuf[2] = 0x00;
			dataBuf[3] = 0x00;
			dataBuf[4] = 0x00;
			
			configOffset = payloadPrefixAddSize;
		}
		else if (uuidCodecDataRecord.type == 8)
		{
			// For AAC, the attribute byte is 0xAF and packet type 0 marks the config, as opposed
			// to 1 for the raw frames built in createAMFPacketsFromAVChunk.
			if (uuidCodecDataRecord.codec == 10)
			{
				int payloadPrefixAddSize = 2;
				dataBuf = new byte[configSize+payloadPrefixAddSize];
				// Byte 1 - ac attrs
				dataBuf[0] = (byte)0xAF;
				// Byte 2 - packet type (0 aac init, 1 aac raw)
				dataBuf[1] = 0x00;
				configOffset = payloadPrefixAddSize;
			}
			else if (uuidCodecDataRecord.codec == 2)
			{
				int payloadPrefixAddSize = 1;
				dataBuf = new byte[configSize+payloadPrefixAddSize];
				dataBuf[0] = (byte)0x2f; // 0010 = mp3, 11 (44KHz) 1 (16bit) 1 (stereo)
				configOffset = payloadPrefixAddSize;
			}
		}

		if (configSize > 0)
			System.arraycopy(codecConfig, 0, dataBuf, configOffset, configSize);
			
		amfPacket.setDataBuffer(dataBuf);
		
		return amfPacket;
	}

}
