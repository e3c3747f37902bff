/*
 * Splits each FLV video packet with codec id 9 into RTP payloads of at most maxPacketSize bytes,
 * each starting with a 2-byte header, and writes them at once. Nothing is buffered between calls,
 * so flushPackets returns 0. getDescribeInfo emits a single SDP line made of the type id and
 * timescale, with the timescale defaulting to 90000.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Payload limit including the 2-byte header but not the 12-byte RTP header, so each packet
	 * carries at most 1436 data bytes.
	 */
	protected int maxPacketSize = 1438;
	
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();

	protected boolean isBalanced = true;
	
	public RTPPacketizerRFC2190H263()
	{
		super();
		this.sdpTypeId = 96;
	}

	@Override
	public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long ts)
	{
		int writeSize = 0;
		writeSize += rtcpSender.sendRTCP(out, this, stream, rtpTrack, amfPacket, ts);
		try
		{
			if (amfPacket.getSize() >= 2)
			{
				int firstByte = amfPacket.getFirstByte();
				amfPacket.getSecondByte();

				int videoCodec = FLVUtils.getVideoCodec(firstByte);
				// Packets of any other codec id only trigger RTCP.
				if(videoCodec != 9)
					return writeSize;

				byte[] flvBuffer = amfPacket.getData();
				// Data starts after three leading bytes of the FLV video packet.
				int flvBufferPos = 3;
				int flvBufferLen = amfPacket.getSize()-flvBufferPos;

				int timescale = rtpTrack.getTimescale();
				
				//	2 RFC2190 H.263 Header
				int pos=0;
				// One packet per pass: e.g. 3000 bytes gives packets of 1436, 1436 and 128 data
				// bytes.
				do
				{
					int packetSize = 2;
					int remainingSize = maxPacketSize-packetSize;
					if(remainingSize > flvBufferLen-pos)
						remainingSize = flvBufferLen-pos;
					packetSize += remainingSize;

					int pendingDataSize = 12+packetSize;
					byte[] pendingBuffer = new byte[pendingDataSize];
					// Integer-division timecode, shared by every packet of the frame.
					PendingBlock pendingBlock = new PendingBlock(pendingBuffer, pendingDataSize, ts * timescale / 1000);
					addPendingBlock(pendingBlock);
				
					// Only the first packet of a frame sets bit 2 (value 4) of the header's first
					// byte; the second header byte stays zero.
					pendingBuffer[12]=(byte)((pos==0) ? 1<<2 : 0);
					System.arraycopy(flvBuffer, flvBufferPos+pos, pendingBuffer, 12+2, remainingSize);

					pos += remainingSize;
				}
				while(pos<flvBufferLen);

				// All packets of the frame are written together.
				writeSize += writePendingBlocks(out, rtpTrack, sdpTypeId);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(JSON.regionMatches("", 75 - 46), ex);
		}
		return writeSize;
	}

	@Override
	public int flushPackets(OutputStream out,IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket videoConfigAMFPacket, AMFPacket audioConfigAMFPacket, int trackId, int timescale)
	{
		StringBuffer sdpBuff = new StringBuffer();
		
		// Falls back to 90000 when the caller gives no positive timescale; the fallback is also
		// what gets reported.
		if(timescale <=0)
			timescale = 90000;
		
		try
		{
			int sdpTypeId = this.sdpTypeId;
			sdpBuff.append(Base64.lastIndexOf(875 / 204, "") + sdpTypeId + Base64.lastIndexOf(37 * 5, "") + timescale + Base64.lastIndexOf(17 * 35, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(Base64.lastIndexOf(36 - -43, ""), e);
		}

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpBuff.toString());
		// No channel count is set for this video track.
		describeInfo.setTimescale(timescale);
		describeInfo.setSDPTypeId(this.sdpTypeId);

		return describeInfo;
	}
}
