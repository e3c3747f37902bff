/*
 * PES processor for one video PID: each block of PES data goes, with the current transport packet
 * and PES header, to the listener's videoAvailable.
 */
package com.lanteza.wms.transport.mpeg2;

public class MPEG2VideoPacketProcessor extends MPEG2PESPacketProcessor
{
	public MPEG2VideoPacketProcessor(int pid, IMPEG2StreamListener listener)
	{
		super();
		this.PID = pid;
		this.listener = listener;
	}

	@Override
	public void handlePESData(int size, MPEG2PESPacket.PESHeader currentPESHeader)
	{
		listener.videoAvailable(currentPacket, size, currentPESHeader);
	}
}
