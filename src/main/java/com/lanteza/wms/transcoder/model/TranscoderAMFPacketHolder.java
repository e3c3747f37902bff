package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * A source packet waiting for its decoder, with the time it was queued.
 */
public class TranscoderAMFPacketHolder
{
	public AMFPacket packet = null;
	public long systime = -1;

	public TranscoderAMFPacketHolder(AMFPacket packet)
	{
		this.packet = packet;
		this.systime = System.currentTimeMillis();
	}
}
