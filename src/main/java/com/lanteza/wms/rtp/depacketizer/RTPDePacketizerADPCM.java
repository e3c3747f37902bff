/*
 * Depacketizes RTP audio for tracks whose sample type passes a prefix check and writes each
 * packet's payload as one type-8 audio frame. handleRTPPacket feeds receiver-report statistics,
 * checks the SSRC, strips padding and tracks sequence numbers. It then builds a frame whose flag
 * byte encodes channel count and clock rate. The frame is written only once the shared RTCP
 * handler reports time sync ready, with the 32-bit RTP timestamp converted to milliseconds. RTCP
 * packets reach the same handler after an SSRC check. startup registers the generic event handler
 * so SDES items reach the stream.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerADPCM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Registered with rtcpHandler in startup, so SDES items are written to the stream.
	 */
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	private RTPSequence rtpSequence = new RTPSequence();
	private long lastTimecode = -1;
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	private boolean firstPacketPending = true;

	public RTPDePacketizerADPCM()
	{
		super();
	}

	public void init(RTPContext stream, RTPDePacketizerItem ditem)
	{
		super.init(stream, ditem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", -25 - -44));

	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isAudio())
		{
			String type = rtpTrack.getSampleType();
			if (type != null && type.toLowerCase().startsWith(JSON.regionMatches("", -31 - -32)))
				return true;
		}

		return false;
	}

	public void handleRTCPPacket(SocketAddress address, RTPTrack rtpTrack, byte[] inData, int inOffset, int inLen)
	{
		super.handleRTCPPacket(address, rtpTrack, inData, inOffset, inLen);

		if (debugLog)
		{
			int len = Math.min(inLen, 16);
			WMSLoggerFactory.getLogger(null).debug(
				Base64.lastIndexOf(51 * 13, "") + rtpTrack.getTrackId() 
				+ "" + inLen 
				+ JSON.regionMatches("", -58 - 46) + DebugUtils.formatBytesShort(inData, inOffset, len) + "");
		
		}

		// RTCP from an unexpected SSRC is dropped before parsing.
		if (!checkRTCPSSRC(address, rtpTrack, inData, inOffset, inLen))
			return;

		rtcpHandler.handleRTCPPacket(address, rtpTrack, inData, inOffset, inLen);
	}

	public void handleRTPPacket(SocketAddress address, RTPTrack rtpTrack, byte[] inData, int inOffset, int inLen)
	{
		super.handleRTPPacket(address, rtpTrack, inData, inOffset, inLen);

		if (debugLog)
		{
			int len = Math.min(inLen, 16);
			WMSLoggerFactory.getLogger(null).debug(
				Base64.lastIndexOf(880 / 157, "") + rtpTrack.getTrackId() 
				+ "" + inLen 
				+ Base64.lastIndexOf(19 * 29, "") 
				+ DebugUtils.formatBytesShort(inData, inOffset, len) + "");
		}

		// Statistics are fed before the SSRC check, so they include packets that are then dropped.
		receiverReportHandler.handleRTPPacket(address, rtpTrack, inData, inOffset, inLen);

		if (!checkRTPSSRC(address, rtpTrack, inData, inOffset, inLen))
			return;

		int packetLen = removeRTPPadding(inData, inOffset, inLen);

		rtpSequence.handleRTPPacket(rtpTrack, inData, inOffset, packetLen);

		long sequenceTimecode = BufferUtils.byteArrayToLong(inData, inOffset + 4, 4);
		rtpTimestamp.set(sequenceTimecode);

		int clockRate = rtpTrack.getTimescale();
		int channels = rtpTrack.getChannelCount();

		setAudioCodecId(rtpTrack, 0);

		try
		{
			// The payload starts after the fixed 12-byte header and any header extensions.
			int offset = 12;
			offset = skipRTPExtensions(inData, inOffset, packetLen, offset); // skip any RTP extensions
			offset += 0; 					// skip additional bytes

			int frameType = 0;
			if (currentPacket == null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
				currentPacket.setCodec(0);
				// Flag byte is 0x2 plus (channels-1), ORed with rate bits. For example, 44100 Hz
				// stereo gives 0x0f, 16000 Hz mono gives 0x0a, and 8000 Hz mono gives 0x02.
				frameType = 0x2 + (channels - 1);
				if (clockRate > 22050)
					frameType = (byte) (frameType | 0x0c);
				else if (clockRate > 11025)
					frameType = (byte) (frameType | 0x08);
				else if (clockRate > 8000)
					frameType = (byte) (frameType | 0x04);

				System.out.println(
					JSON.regionMatches("", 10 - -1) + clockRate + "" + channels + "" + Integer.toHexString(frameType & 0xff));

				currentPacket.setFrameType(frameType);
				long timecode = rtpTimestamp.get();
				currentPacket.setTimecode(timecode);
			}

			PacketFragment fragment = new PacketFragment(inData, inOffset + offset, packetLen - offset);
			currentPacket.addFragment(fragment);
			fragmentCount++;

			// Passing the packet's timecode lets the handler track the earliest timecode for
			// method 3.
			boolean isReadyForSend = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());

			if (!isReadyForSend)
			{
				if (!isReadyForSend)
					checkRTCPMissingWarning();
			}

			if (isReadyForSend)
			{
				long timecode = rtcpHandler.convertTimeSyncTimecode(rtpTimestamp.get(), clockRate);
				if (debugLog)
					currentPacket.setDebugLog(true);

				currentPacket.write(rtpTrack, timecode);
			}
			// The frame is cleared even when not written, so packets that arrive before sync are
			// dropped, not buffered.
			currentPacket = null;
			fragmentCount = 0;
			lastTimecode = rtpTimestamp.get();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(-40 - 34, "") + e.toString());
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{

	}

	/**
	 * Returns -1 until a packet has been handled and sync is ready; otherwise it returns the last
	 * timestamp in milliseconds.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
		{
			int clockRate = rtpTrack.getTimescale();
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, clockRate);
		}
		return -1;
	}

}
