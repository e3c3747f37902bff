/*
 * Callbacks from an MPEG-2 transport stream reader. It receives the PAT, PMT and SCTE-35 splice
 * tables once parsed, video and audio PES data with its length and header, and adaptation fields.
 * The reader also logs through it.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;

public interface IMPEG2StreamListener
{
	public void patAvailable(ProgramAssociationTable table);

	public void pmtAvailable(ProgramMapTable table);

	public void sitAvailable(SpliceInformationTable table);

	public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int len, MPEG2PESPacket.PESHeader header);

	public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int len, MPEG2PESPacket.PESHeader header);

	public void adaptationFieldAvailable(AdaptationField field);

	public boolean logThrottleDoLog();

	public void logDebug(String s);

	public void logInfo(String s);

	public void logWarn(String s);

	public void logError(String s);

	public void logError(String s, Exception e);

	public void logFatal(String s);
}
