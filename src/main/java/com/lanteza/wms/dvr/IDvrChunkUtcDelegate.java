/*
 * Picks a chunk's UTC time from a shared UTC timecode and the audio and video packet values; init
 * binds a stream store.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrChunkUtcDelegate
{
	public void init(IDvrStreamStore store);

	public long determineUtcTime(long sharedUtcTimecode, long aPacketUtcTime, long audioAmfUtcTime, AMFPacket audioPacket, long vPacketUtcTime, long videoAmfUtcTime, AMFPacket videoPacket);
}
