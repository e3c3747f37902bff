/*
 * Consumer of single MPEG-2 transport packets, with a switch for adaptation header reporting.
 */
package com.lanteza.wms.transport.mpeg2;

import java.io.IOException;

public interface IMPEG2PacketProcessor
{
	public void processMpeg2Packet(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet) throws IOException;

	public void notifyAdaptationHeaders(boolean enable);
}
