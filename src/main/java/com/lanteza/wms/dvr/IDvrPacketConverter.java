/*
 * Turns packet holders into video, audio and data DVR chunks, and an onMetadata packet into a
 * chunk. The last method takes the same arguments as DvrOnMetadataChunkWriter.createChunk.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrPacketConverter
{
	public DvrChunk createDvrVideoChunk(long dvrStartTime, int index, int duration, DvrPacketHolder packetHolder);

	public DvrChunk createDvrAudioChunk(long dvrStartTime, int index, int duration, DvrPacketHolder packetHolder);

	public DvrChunk createDvrDataChunk(long dvrStartTime, int index, int duration, DvrPacketHolder packetHolder);

	public DvrChunk createDvrOnMetadataChunk(long dvrStartTime, long amfTimecode, AMFPacket onMetadata);
}
