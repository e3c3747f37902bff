/*
 * Builds an onMetadata DVR chunk as a single uuid atom in one exactly sized byte array, then wraps
 * it in a DvrChunk with zero duration. After the atom header the layout is the GUID, a version
 * byte of 1 with three zero flag bytes, the DVR time, the packet timecode, a 4-byte data length
 * and the data.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;

/**
 * Writes an onMetadata DVR chunk: one uuid atom (METADATA_INFO_GUID) holding the DVR time, the packet
 * timecode and the onMetadata packet data.
 */
public class DvrOnMetadataChunkWriter extends MP4FragmentWriter
{
	public static final String METADATA_INFO_GUID = "6c1e9f4a3b2d4e5f8a7b0c1d2e3f4a5b";
	public static final byte[] METADATA_INFO_GUID_BYTES = BufferUtils.decodeHexString(METADATA_INFO_GUID);
	public static final String ATOM_TYPE_UUID = "uuid";

	public static DvrChunk createChunk(long dvrTime, long amfTimecode, AMFPacket onMetadata)
	{
		// A null packet gives a null chunk rather than an empty one.
		if (onMetadata == null)
			return null;
		byte[] data = onMetadata.getData();
		// A packet without data gives length 0 and no copy; otherwise getSize(), not the array
		// length, sets how many bytes are copied.
		int dataLen = data == null ? 0 : onMetadata.getSize();

		// header (8) + guid + version/flags (4) + dvr time (8) + packet timecode (8) + data length (4) + data
		int size = 8 + METADATA_INFO_GUID_BYTES.length + 4 + 8 + 8 + 4 + dataLen;
		// For example, 100 bytes of data make the buffer 32 bytes plus the GUID length plus 100.
		byte[] buf = new byte[size];
		MP4FragmentWriterContext context = new MP4FragmentWriterContext();

		int pos = 0;
		// startAtom returns where the atom body begins. That position, the end position and the
		// uuid type go to stopAtom.
		int startPos = pos = startAtom(buf, pos, context);
		System.arraycopy(METADATA_INFO_GUID_BYTES, 0, buf, pos, METADATA_INFO_GUID_BYTES.length);
		pos += METADATA_INFO_GUID_BYTES.length;
		buf[pos++] = 0x01;
		BufferUtils.intToByteArray(0, buf, pos, 3);
		pos += 3;
		BufferUtils.longToByteArray(dvrTime, buf, pos, 8);
		pos += 8;
		BufferUtils.longToByteArray(amfTimecode, buf, pos, 8);
		pos += 8;
		BufferUtils.intToByteArray(dataLen, buf, pos, 4);
		pos += 4;
		if (dataLen > 0)
		{
			System.arraycopy(data, 0, buf, pos, dataLen);
			pos += dataLen;
		}
		stopAtom(buf, pos, context, ATOM_TYPE_UUID, startPos);

		DvrChunk chunk = new DvrChunk();
		chunk.setBytes(buf);
		chunk.setDvrStart(dvrTime);
		chunk.setPacketStart(amfTimecode);
		chunk.setDuration(0);
		return chunk;
	}
}
