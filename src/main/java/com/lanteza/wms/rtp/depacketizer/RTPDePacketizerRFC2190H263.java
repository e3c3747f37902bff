/*
 * Groups RTP video payloads into frames by RTP timestamp: the pending RTPPacket is sent only when
 * a packet with a different timestamp arrives, so each frame leaves one packet late. Flags in each
 * payload header decide how many bytes to skip and whether the two-byte modeHeader is prepended.
 * Media is added only after rtcpHandler reports time sync ready for the frame's timestamp. The
 * first media of each frame is decoded by H263Utils to choose the frame type. If no keyframe is
 * seen within keyframeThreshold sent frames, frame type 1 is forced every keyframeInterval frames.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

    private RTPSequence sequence = new RTPSequence();
    private RTPPacket packet = null;
	private byte buffer[] = null;
	private BitWriter bitWriter = null;
	private long lastSequence = -1;
	private int bitOffset = 0;
	private int bitCount = 0;

	private H263Frame currentFrame = null;
	private byte[] pendingBytes = null;
	private byte[] savedBytes = null;

	private Object lock = new Object();

	private long syncTimecode = -1;
	private long syncSeq = -1;

	private boolean waitingForSync = false;

	private int waitCount = 0;
	private boolean headerParsed = false;
	private int headerSize = 0;
	
	private byte[] headerBytes = null;

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	
	private RolloverLong timestamp = new RolloverLong(32);
	
	private boolean holdPacket = false;
	private long heldTimecode = -1;
	private RTPPacket heldPacket = null;
	private boolean firstPacket = true;
	private byte[] modeHeader = null;
	
	/**
	 * packetCount counts sent frames; firstKeyframeCount records the count at the latest decoded
	 * keyframe and stays -1 until one is seen.
	 */
	private long packetCount = 0;
	private long firstKeyframeCount = -1;
	private boolean forceKeyframe = false;
	private int keyframeThreshold = 300;
	private int keyframeInterval = 48;

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 3 * 27));

		// Two-byte block added as a fragment whenever the payload's bit-2 flag is set.
		modeHeader = new byte[2];
	}

	public boolean canHandle(RTPTrack track)
	{
		boolean canHandle = false;
		
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				sampleType = sampleType.toLowerCase();
				if (sampleType.startsWith(JSON.regionMatches("", -41 - -54)))
					canHandle = true;
			}
		}
		
		return canHandle;
	}
	
	public void handleRTCPPacket(SocketAddress fromAddress, RTPTrack track, byte[] buffer, int offset, int len)
	{
		super.handleRTCPPacket(fromAddress, track, buffer, offset, len);

		if (debugLog)
		{
			int loglen = len;
			loglen = Math.min(loglen, 16);

			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 37 - 6) + track.getTrackId() + "" + len + JSON.regionMatches("", -15 - -40) + DebugUtils.formatBytesShort(buffer, offset, loglen) + "");
		}

		if (!checkRTCPSSRC(fromAddress, track, buffer, offset, len))
			return;
		
		rtcpHandler.handleRTCPPacket(fromAddress, track, buffer, offset, len);
	}

	/**
	 * New frames default to frame type 2 and carry the extended timestamp; an existing packet is
	 * returned unchanged.
	 */
	private final RTPPacket getOrCreatePacket(long packetTimecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(9);
			packet.setFrameType(2);
			packet.setTimecode(packetTimecode);
		}
		
		return packet;
	}
	
	public void handleRTPPacket(SocketAddress fromAddress, RTPTrack track, byte[] buffer, int offset, int len)
	{
		super.handleRTPPacket(fromAddress, track, buffer, offset, len);
		
		// Handle RTP packet
		// --------------------------------
		if (debugLog)
		{
			int loglen = len;
			loglen = Math.min(loglen, 16);

			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(125 - 118, "") + track.getTrackId() + "" + len + Base64.lastIndexOf(56 - -7, "") + DebugUtils.formatBytesShort(buffer, offset, loglen) + "");
		}
		
		receiverReportHandler.handleRTPPacket(fromAddress, track, buffer, offset, len);
		
		if (!checkRTPSSRC(fromAddress, track, buffer, offset, len))
			return;
		
		int bufferEnd = removeRTPPadding(buffer, offset, len);
		sequence.handleRTPPacket(track, buffer, offset, bufferEnd);

		long packetTimecode = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
		timestamp.set(packetTimecode);
		
		track.getTimescale();

		setVideoCodecId(track, 9);

		long packetTimecodeL = timestamp.get();
		
		if (packet != null)
		{
			// A timestamp change closes the previous frame, which is sent and counted before a new
			// one is created.
			if (packet != null && packet.getTimecode() != packetTimecodeL)
			{
				sendPacket(track, packet, false);
				packetCount++;
				packet = null;
			}
		}
	
		if (packet == null)
			packet = getOrCreatePacket(packetTimecodeL);
		
		try
		{
			int bufferOffset = 12;

			// skip header extensions
			bufferOffset = skipRTPExtensions(buffer, offset, bufferEnd, bufferOffset);

			// byte 0
			int dataOffset = 0;

			// bit 2
			boolean fieldFFF = (((buffer[offset+bufferOffset+dataOffset] >> 2) & 1) == 1);
						
			// bit 1
			boolean fieldPB = (((buffer[offset+bufferOffset+dataOffset] >> 1) & 1) == 1);
			// bit 0
			int fieldSBIT = (buffer[offset+bufferOffset+dataOffset]) & 1;

			// byte 1
			dataOffset++;
			
			// bit 0 of byte 0 followed by bits 7-3 of byte 1
			int fieldEBIT = (fieldSBIT << 5) + ((buffer[offset+bufferOffset+dataOffset] >> 3) & 0x1F);
			
			// The 6-bit value joins bit 0 of byte 0 with bits 7–3 of byte 1; for example, bit 0
			// set and byte 1 = 0x18 give (1<<5) + 3 = 35, which is later added to dataOffset as a
			// byte count.
			int fieldTRB = (buffer[offset+bufferOffset+dataOffset]) & 0x07;

			// byte 2
			dataOffset++;
			
			// The payload header is 2 bytes, or 3 when the PB flag is set.
			if (fieldPB)
			{
				// byte 3
				dataOffset++;
			}
	
			if (packet != null)
			{
				// Until time sync is ready, payloads are discarded and the missing-RTCP warning is
				// checked, but timestamp-based frame flushing still happens above.
				boolean useFrame = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());

				if (!useFrame)
				{
					if (!useFrame)
						checkRTCPMissingWarning();
				}
				else
				{
					if (fieldEBIT > 0 )
					{
						dataOffset += fieldEBIT;
					}

					// Emptiness is captured before the mode header is prepended, so frame-type
					// detection still runs on the first media fragment.
					boolean isPacketEmpty = (packet.getSize() <= 0);
					if (fieldFFF)
						packet.addFragment(new PacketFragment(modeHeader));
					
					int dataSize = bufferEnd - (bufferOffset+dataOffset);
					if (dataSize > 0)
					{
						// Decoding needs at least 5 bytes; a null decode result keeps type 2.
						if (isPacketEmpty && dataSize >= 5)
						{
							int frameType = 2;
			                H263Frame h263Frame = H263Utils.decodeH263Header(buffer, offset+bufferOffset+dataOffset, dataSize);
							if (h263Frame != null)
								frameType = h263Frame.frameType;
							
							if (frameType == 1)
								firstKeyframeCount = packetCount;
							
							// no keyframe seen yet: start forcing periodic keyframes
							if (firstKeyframeCount < 0 && packetCount == keyframeThreshold)
							{
								WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 83 + 7) + keyframeThreshold);
								forceKeyframe = true;
							}
							
							// With threshold 300 and interval 48, frames are forced to keyframes
							// at counts 300, 348, 396 and so on, and forcing never switches off.
							if (forceKeyframe && ((packetCount - keyframeThreshold) % keyframeInterval) == 0)
								frameType = 1;
							
							packet.setFrameType(frameType);
						}
				
						packet.addFragment(new PacketFragment(buffer, offset+bufferOffset+dataOffset, dataSize));
					}
				}
			}
			// Updated for every parsed packet, whether or not sync is ready, and read by
			// getAdjTimecode.
			syncTimecode = timestamp.get();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(23 + 112, ""), ex);
		}
	}


	public void startup(RTPTrack track)
	{
		waitingForSync = track.isWaitForFirstEnd();
		
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	// IRTPTimecodeProvider
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a timestamp exists and rtcpHandler reports time sync ready for it;
		// otherwise converts it using the track timescale.
		if (syncTimecode != -1 && rtcpHandler.isTimeSyncReady(track, syncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());

		return -1;
	}
}
