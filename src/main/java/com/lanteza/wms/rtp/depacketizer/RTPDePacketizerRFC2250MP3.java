/*
 * Reassembles MPEG audio frames carried in RTP packets and writes each complete frame to the track
 * with a time-synced timecode. handleRTPPacket reads a two-byte fragment offset from a four-byte
 * header after the RTP header. An offset of zero starts a new frame, and the frame header is
 * decoded to learn the frame's byte size. Non-zero offsets append continuation bytes only while
 * sequence numbers run without a gap. currentPacket, frameSize, resyncNeeded and lastSequence
 * carry this state between calls. startup must run before getAdjTimecode can be reached through
 * the registered RTCP event handler.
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerRFC2250MP3 extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	/**
	 * Registered with rtcpHandler in startup, with this object set as its timecode provider.
	 */
	private RTCPEventHandlerGeneric		timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence					sequence = new RTPSequence();
	/**
	 * Latest widened RTP timestamp, read by getAdjTimecode; -1 until the first packet gets through
	 * the try block.
	 */
	private long						adjTimecode = -1;	
	private RolloverLong				timestamp = new RolloverLong(32);
	
	/**
	 * Frame being reassembled, or null between frames; createPacket reuses it rather than
	 * replacing it.
	 */
	private RTPPacket					currentPacket = null;
	
	/**
	 * Continuation fragments are accepted only when the widened sequence number equals
	 * lastSequence + 1.
	 */
	private long						lastSequence = -1;
	/**
	 * Starts true, so no continuation fragment is collected until a packet with fragment offset
	 * zero arrives.
	 */
	private boolean						resyncNeeded = true;
	
	/**
	 * Expected byte total of the current frame, counting its four-byte frame header; -1 means no
	 * frame header has been decoded.
	 */
	private int							frameSize = -1;
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("",29*29));
		
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (!rtpTrack.isAudio())
			return false;
		
		String sampleType = rtpTrack.getSampleType();
		// Both the sample-type prefix and RTP map type 14 must match; a null sample type is
		// rejected.
		if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.lastIndexOf(749/140,""))) 
		{
			if (rtpTrack.getRTPMapType() == 14)
				return true;
		}
		
		return false;
	}

	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] packetBuffer, int packetOffset, int packetLen)
	{
		super.handleRTCPPacket(remoteAddress, rtpTrack, packetBuffer, packetOffset, packetLen);
		
		if (debugLog)
		{
			int dlen = Math.min(packetLen, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("",56 - -40)+rtpTrack.getTrackId()+""+packetLen+JSON.regionMatches("",25+48)+DebugUtils.formatBytesShort(packetBuffer,packetOffset,dlen)+"");	
		}
		
		// RTCP from a foreign SSRC still reaches the base class and the debug log, but not
		// rtcpHandler.
		if (!checkRTCPSSRC(remoteAddress, rtpTrack, packetBuffer, packetOffset, packetLen))
			return;
		
        rtcpHandler.handleRTCPPacket(remoteAddress, rtpTrack, packetBuffer, packetOffset, packetLen);
	}
	
	/**
	 * The timecode is applied only when a packet is created, so later calls during the same frame
	 * keep the first fragment's timecode.
	 */
	private final RTPPacket createPacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(8);
			currentPacket.setCodec(2);
			currentPacket.setFrameType(15);
			currentPacket.setTimecode(timecode);
		}
		
		return currentPacket;
	}
	
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] packetBuffer, int packetOffset, int packetLen)
	{
		super.handleRTPPacket(remoteAddress, rtpTrack, packetBuffer, packetOffset, packetLen);
		
		if (debugLog)
		{
			int dlen = Math.min(packetLen, 16);
			WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("",53-17)+rtpTrack.getTrackId()+""+packetLen+Base64.lastIndexOf(-7-59,"")+DebugUtils.formatBytesShort(packetBuffer,packetOffset,dlen)+"");	
		}
		
		// The receiver report handler sees every packet, including ones the SSRC check rejects
		// below.
		receiverReportHandler.handleRTPPacket(remoteAddress, rtpTrack, packetBuffer, packetOffset, packetLen);

		if (!checkRTPSSRC(remoteAddress, rtpTrack, packetBuffer, packetOffset, packetLen))
			return;

        // Padding is stripped first, so the payload lengths computed below exclude it.
        packetLen = removeRTPPadding(packetBuffer, packetOffset, packetLen);
		
        sequence.handleRTPPacket(rtpTrack, packetBuffer, packetOffset, packetLen);

        // RTP timestamp from the packet header
        long dataTimestamp = BufferUtils.byteArrayToLong(packetBuffer, packetOffset + 4, 4);

        // add the rolled over timestamp to our current long timestamp 
        timestamp.set(dataTimestamp);  
        
		int timeBase = rtpTrack.getTimescale();
        
        this.setAudioCodecId(rtpTrack, 2);

        try
        {        	
			int headerSize = 12;

			headerSize = skipRTPExtensions(packetBuffer, packetOffset, packetLen, headerSize);
			
			RTPPacket returnPacket = null;
			
			// Skips the first two bytes of the four-byte audio header, then reads the big-endian
			// fragment offset. mbzOff ends at 4, so the payload offsets below start just past this
			// header.
			int mbzOff=0;
			mbzOff+=2;
			
			int frag_offset = BufferUtils.byteArrayToInt(packetBuffer, packetOffset + headerSize + mbzOff, 2);
			mbzOff+=2;
			
	        if (frag_offset > 0)
	        {
	        	if (!resyncNeeded)
	        	{
		        	// Example: lastSequence 100, now 102. resyncNeeded is set and the fragment is
		        	// dropped, and later continuations are dropped too until a frame start clears
		        	// the flag.
		        	if (sequence.longValue() != lastSequence+1)
		        	{
		        		resyncNeeded = true;
		        	}
		        	else
		        	{
			        	returnPacket = createPacket(timestamp.get());
			      		returnPacket.addFragment(new PacketFragment(packetBuffer, packetOffset + headerSize + mbzOff, packetLen-(headerSize + mbzOff)));
		        	}
	        	}
	        }
	        else
	        {
	        	// A frame start discards any partial frame still held in currentPacket.
	        	resyncNeeded = false;
	        	frameSize = -1;
	        	currentPacket = null;
	        	
	        	byte[] frameHeaderBytes = new byte[4];
	        	System.arraycopy(packetBuffer, packetOffset+headerSize+mbzOff, frameHeaderBytes, 0, frameHeaderBytes.length);
	        	
	        	MP3HeaderData headerData = new MP3HeaderData();
        		// A zero result means the four bytes are not a usable frame header, so frameSize
        		// stays -1 and the packet contributes nothing.
        		int header = MP3BufferedDecoder.syncHeader((byte)0, frameHeaderBytes, headerData);

        		if (header != 0)
	        	{
        			MP3BufferedDecoder.decodeHeader(header, 0, headerData);
        			
        			// Example: if calculateFrameSize gives 413, frameSize is 417. Payloads of 300
        			// and then 117 bytes reach 417 on the second packet, and the frame is written
        			// then.
        			frameSize = MP3BufferedDecoder.calculateFrameSize(headerData)+4;
        			
		        	returnPacket = createPacket(timestamp.get());
		      		returnPacket.addFragment(new PacketFragment(packetBuffer, packetOffset + headerSize + mbzOff, packetLen-(headerSize + mbzOff)));
	        	}
	        }
	        
	        if (returnPacket != null && frameSize != -1)
	        {
	        	// Until RTCP time sync is ready, every collected frame is discarded and a
	        	// missing-RTCP warning may be logged.
	        	boolean timesyncReady = rtcpHandler.isTimeSyncReady(rtpTrack,currentPacket.getTimecode());
				if (!timesyncReady)
        		{
					currentPacket = null;
		        	frameSize = -1;

		        	if (!timesyncReady)
		        		checkRTCPMissingWarning();
        		}
	        	else if (returnPacket.getSize() >= frameSize)
	        	{
	        		// Converts the current packet's widened RTP timestamp, not the first
	        		// fragment's, into the synced timeline using the track timescale.
	        		long time = rtcpHandler.convertTimeSyncTimecode(timestamp.get(),timeBase);
	        		if (debugLog)
	        			returnPacket.setDebugLog(debugLog);
	        		returnPacket.write(rtpTrack,time);
	        		currentPacket = null;
		        	frameSize = -1;
	        	}
	        }
	        
	        // Updated even for dropped packets, so gap detection always compares consecutive
	        // arrivals.
	        lastSequence = sequence.longValue();
	        adjTimecode = timestamp.get();
        }
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 691/145), e);	
		}        
	}

	public void startup(RTPTrack rtpTrack)
	{
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);		
	}

	public void shutdown(RTPTrack rtpTrack)
	{
		
	}
	
	/**
	 * Returns -1 before any packet or while time sync is not ready; otherwise the last RTP
	 * timestamp converted to the synced timeline.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (adjTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, adjTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(adjTimecode,rtpTrack.getTimescale());
		}
		
		return -1;
	}
	
}
