/*
 * Holds the sending logic that packetizers share. Subclasses queue finished packet buffers as
 * PendingBlocks, and writePendingBlocks stamps each one with a 12-byte RTP header carrying the
 * next sequence number. It then sends each buffer through the track and adds it to the packet and
 * byte counters. The counters are atomic so other threads can read them, while the block list and
 * the sequence are plain fields.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RTPPacketizerBase implements IRTPPacketizer 
{
	protected class PendingBlock
	{
		/**
		 * The first 12 bytes must be left free for the header, which fillHeader overwrites; length
		 * counts those bytes too.
		 */
		byte[] data = null;
		int length = 0;
		long timestamp = 0;
		
		public PendingBlock(byte[] data, int length, long timestamp)
		{
			this.data = data;
			this.length = length;
			this.timestamp = timestamp;
		}
		
	}
	
	public static final int RTPHEADERSIZE = 12;
	public static final int UDPOVERHEAD = 28;
	
	protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();
	protected long sequence = 0;

	protected IRTPPacketizerRTCPSender rtcpSender = null;
	
	protected AtomicLong packetCount = new AtomicLong();
	protected AtomicLong byteCount = new AtomicLong();
	
	protected boolean isRTPWrapped = false;
	protected String baseType = JSON.regionMatches("", 89 - 26);
	protected int sdpTypeId = 0;
	
	
	@Override
	public void init(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance, rtpSession, this);
	}
	
	protected void addPendingBlock(PendingBlock pendingBlock)
	{
		pendingBlocks.add(pendingBlock);
	}
	
	/**
	 * Byte 0 is 0x80: version 2, with no padding, extension or CSRC entries. Byte 1 adds 128 for
	 * the marker to the payload id, so the id must stay below 128. Example: the last packet with
	 * id 97 gives 225.
	 */
	protected void fillHeader(byte[] packetBuffer, boolean isLastPacket, long packetSequence, long timestamp, long ssrc, int playoadId)
	{
	    
		// byte 0
		packetBuffer[0] = (byte)0x80;
		
		// byte 1
		packetBuffer[1] = (byte)((isLastPacket?128:0) + playoadId);
		
		// byte 2-3
		BufferUtils.longToByteArray(packetSequence, packetBuffer, 2, 2);
		
		// byte 4-7
		BufferUtils.longToByteArray(timestamp, packetBuffer, 4, 4);
		
		// byte 8-11
		BufferUtils.longToByteArray(ssrc, packetBuffer, 8, 4);
	}

	public long getPacketCount()
	{
		return packetCount.get();
	}
	
	public long getByteCount()
	{
		return byteCount.get();
	}
	
	public long getRTCPOctetCount()
	{
		// Counts payload octets only: 10 packets totalling 1520 bytes give 1520 - 10*12 = 1400.
		long count = byteCount.get() - (packetCount.get() * RTPHEADERSIZE);
		
		return count;
	}
	
	protected int writePendingBlocks(OutputStream outs, RTPTrack track, int playoadId)
	{
		int pendingBlocksLength = 0;
		
		int pendingBlockCount = pendingBlocks.size();
		long ssrc = track.getSSRC();
		
		if (pendingBlockCount > 0)
		{
			for(int i=0;i<pendingBlockCount;i++)
			{
				PendingBlock pendingBlock = pendingBlocks.get(i);
				
				// Incremented before use, so the first packet after resetSequence carries 1.
				sequence++;
				
				// Only the last block of this batch gets the marker bit.
				fillHeader(pendingBlock.data, i==(pendingBlockCount-1), sequence, pendingBlock.timestamp, ssrc, playoadId);
				
				track.sendRTPMessage(outs, pendingBlock.data, 0, pendingBlock.length);
				
				pendingBlocksLength += pendingBlock.length; 
				
				packetCount.incrementAndGet();
				byteCount.addAndGet(pendingBlock.length);
			}
			
			// Clearing the list afterwards means each block is sent once; the return value
			// includes the header bytes.
			pendingBlocks.clear();
		}
		
		return pendingBlocksLength;
	}
	
	public boolean isRTPWrapped() {
		return isRTPWrapped;
	}

	public void setRTPWrapped(boolean isRTPWrapped) {
		this.isRTPWrapped = isRTPWrapped;
	}
	
	public void resetSequence()
	{
		sequence = 0;
	}
	
	public int getNextSequence()
	{
		// Gives the number the next write will use, masked to 16 bits, so a sequence of 65535
		// yields 0.
		int sequenceNumber = (int)((sequence+1) & 0xFFFF);
		
		return sequenceNumber;
	}
	
	public void extractStreamInfo(RTPTrack mediaTrack, AMFPacket metaData, AMFPacket audioCodecConfig)
	{
		
	}
	
	public int getSDPTypeId() {
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId) {
		this.sdpTypeId = sdpTypeId;
	}
		
}
