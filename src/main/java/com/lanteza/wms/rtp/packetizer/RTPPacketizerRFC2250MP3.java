/*
 * Turns FLV MP3 audio tags into RTP payloads in the RFC 2250 MPEG audio format, and describes the
 * track for SDP. handleAMFPacket passes each packet to the RTCP sender first. It then splits the
 * tag's payload into pending blocks, which writePendingBlocks sends. getDescribeInfo reads the
 * first audio packet's MP3 frame header to set the timescale and channels fields, and returns both
 * in its result.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Upper bound on MP3 bytes plus the 4-byte MPEG audio header in each packet; the RTP header
	 * bytes come on top of this.
	 */
	protected int maxPacketSize = 1360;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected int timescale = -1;
	protected int channels = -1;
	
	public RTPPacketizerRFC2250MP3()
	{
		// Static RTP payload type 14 is MPEG audio.
		sdpTypeId = 14;
	}
	
	public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack track, AMFPacket packet, long timecode)
	{
		int bytesSent = 0;
		
		bytesSent += rtcpSender.sendRTCP(outStream, this, stream, track, packet, timecode);
		
		try
		{
			// Needs the FLV tag byte plus at least one data byte, and FLV audio codec id 2 (MP3);
			// any other tag yields only the RTCP bytes.
			if (packet.getSize() >= 2 && FLVUtils.getAudioCodec(packet.getFirstByte()) == 2)
			{
				byte[] pData = packet.getData();
				int datasize = packet.getSize() - 1;

				int timescale = track.getTimescale();
				int index = 0;
				int len;

				do
				{
					// Example with 3000 payload bytes: chunks of 1356, 1356 and 288 bytes at
					// fragment offsets 0, 1356 and 2712, all with one RTP timestamp.
					len = maxPacketSize - 4;
					if (len > datasize - index)
						len = datasize - index;
					
					// 12 byte RTP header followed by the 4 byte MPEG audio header (fragment offset in bytes 2-3)
					byte[] data = new byte[16 + len];
					// Converts milliseconds to track clock units, e.g. 2000 ms at timescale 44100
					// gives 88200.
					addPendingBlock(new PendingBlock(data, data.length, (timecode * timescale) / 1000));
					BufferUtils.intToByteArray(index, data, 14, 2);
					System.arraycopy(pData, 1 + index, data, 16, len);
					index += len;
				}
				while (index < datasize);

				bytesSent += writePendingBlocks(outStream, track, sdpTypeId);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.lastIndexOf(154 / 38, ""), e);
		}

		return bytesSent;
	}

	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket firstAudioPacket, AMFPacket firstVideoPacket, int timecodeOffset, int timescaleOverride)
	{
		StringBuffer sdpStrBuffer = new StringBuffer();

		channels = 0;
		
		// A positive override is kept; otherwise the MP3 header's sample frequency is used, and
		// the override value stays if no header syncs.
		this.timescale = timescaleOverride;

		try
		{
			if (firstAudioPacket != null)
			{
				byte[] dataIn = firstAudioPacket.getData();
				int len = firstAudioPacket.getSize() - 1;
				byte[] data = new byte[4];
				// Only the 4 bytes after the FLV tag byte are read as the MP3 frame header.
				System.arraycopy(dataIn, 1, data, 0, data.length);

				MP3HeaderData mp3HeaderData = new MP3HeaderData();
				int headerBytes = MP3BufferedDecoder.syncHeader((byte) 0, data, mp3HeaderData);
				if (headerBytes != 0)
				{
					MP3BufferedDecoder.decodeHeader(headerBytes, 0, mp3HeaderData);
					if (timescale <= 0)
						timescale = MP3BufferedDecoder.frequency(mp3HeaderData);
					channels = 0;
					// Channel mode 3 is single channel and gives 1. Without a first packet or a
					// synced header, channels stays 0.
					switch (mp3HeaderData.h_mode)
					{
						case 0:
							channels = 2;
							break;
						case 1:
							channels = 2;
							break;
						case 2:
							channels = 2;
							break;
						case 3:
							channels = 1;
							break;
					}
				}
			}

			sdpStrBuffer.append(
				JSON.regionMatches("", 5 * 29) + sdpTypeId + 
				JSON.regionMatches("", 47 * 15) + timescale + 
				"" + channels +
				Base64.lastIndexOf(-48 - 61, "")
			);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(Base64.lastIndexOf(1198 / 229, ""), e);
		}

		// Returned even after an exception, carrying whatever SDP text was appended.
		RTPDescribeInfo ret = new RTPDescribeInfo();
		ret.setSDPStr(sdpStrBuffer.toString());
		ret.setTimescale(timescale);
		ret.setChannels(channels);
		ret.setSDPTypeId(sdpTypeId);
		return ret;
	}
}
