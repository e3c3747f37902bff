/*
 * Rebuilds video frames from RTP packets whose payload starts with a 4-byte payload header,
 * optionally followed by a sample description, a length-prefixed extra block and then media bytes.
 * handleRTPPacket parses each packet and gathers sample-description bytes across consecutive
 * packets. It hands the gathered bytes to parsePayloadDescription, which pulls codec configuration
 * out through setCodecConfig. Media bytes are added as fragments to one pending RTPPacket, which
 * is sent when the RTP marker bit is set. When waitingForSync is on, packets are dropped until a
 * marker packet arrives, and sequence gaps flush or drop the pending frame. getAdjTimecode gives
 * the RTCP event handler registered in startup the last accepted RTP timestamp, converted through
 * rtcpHandler.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * sequence holds the extended sequence number of the current packet; packet is the frame being
	 * assembled and is null between frames.
	 */
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket packet = null;

	/**
	 * frameBuffer accumulates sample-description bytes that span packets; bufferStartSeq is the
	 * sequence number of the last packet appended, or -1 when nothing is being collected.
	 */
	private byte[] frameBuffer = null;
	private long bufferStartSeq = -1;

	private Object lock = new Object();

	/**
	 * Timestamp and sequence number of the last accepted packet, or of the marker packet that
	 * ended a wait; -1 until the first one, and used both for gap detection and by getAdjTimecode.
	 */
	private long syncTimecode = -1;
	private long syncSeq = -1;

	/**
	 * While true, every packet is discarded until one carries the marker bit; startup overwrites
	 * the initial value from the track.
	 */
	private boolean waitingForSync = true;
	private int waitCount = 0;
	
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	
	/**
	 * Extends the 32-bit RTP timestamp so it keeps increasing across wraparound.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	
	// codec config properties
	private boolean codecConfigReceived = false;
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 8 - -1));
	}

	/**
	 * True only for video tracks whose lowercased sample type starts with the prefix returned by
	 * the helper call.
	 */
	public boolean canHandle(RTPTrack track)
	{
		boolean canHandle = false;
		
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				sampleType = sampleType.toLowerCase();
				if (sampleType.startsWith(Base64.lastIndexOf(13 * 17, "")))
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

			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 43 * 47) + track.getTrackId() + "" + len + JSON.regionMatches("", 61 + 13) + DebugUtils.formatBytesShort(buffer, offset, loglen) + "");
		}

		if (!checkRTCPSSRC(fromAddress, track, buffer, offset, len))
			return;
		
		rtcpHandler.handleRTCPPacket(fromAddress, track, buffer, offset, len);
	}

	/**
	 * Copies the slice so the track's configuration does not share the packet or description
	 * buffer, then sets the flag that stops further description collection in handleRTPPacket.
	 */
	public void setCodecConfig(RTPTrack track, byte bytes[], int offset, int len)
	{
		synchronized(lock)
		{
			byte[] codecConfig = new byte[len];
			System.arraycopy(bytes, offset, codecConfig, 0, len);
			track.setCodecConfig(codecConfig);
			codecConfigReceived = true;
		}
	}
	
	/**
	 * The flag is sticky: once the track reports a configuration, or setCodecConfig runs, it stays
	 * true and the track is no longer polled.
	 */
	protected boolean isCodecConfig(RTPTrack track)
	{
		if (!codecConfigReceived)
			codecConfigReceived = track.isCodecConfig();
		return codecConfigReceived;
	}
	
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}
	
	/**
	 * Builds a log prefix from the stream name (or a fixed label when track is null), a separator,
	 * and the current time in the default time zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String timeContext = "";
		
		Date nowDate = new Date();
		FastDateFormat fdf = FastDateFormat.getInstance(JSON.regionMatches("", 57 - 25), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		
		timeContext = (track == null ? Base64.lastIndexOf(397 / 110, "") : track.getStream().getStreamName()) + Base64.lastIndexOf(589 / 90, "") + fdf.format(nowDate) + JSON.regionMatches("", 19 + 17);

		return timeContext;
	}
	
	/**
	 * Walks records from offset 8, each with a 2-byte size and a 2-byte name. Inside a matching
	 * record it reads a data-info block with a 4-byte length and a 4-byte tag, skips the fixed
	 * fields and a length-prefixed name, then scans 4-byte-size, 4-byte-name atoms. The body of a
	 * matching atom becomes the codec configuration.
	 */
	public void parsePayloadDescription(RTPTrack track, byte[] bytes)
	{
		String fileContextName = "";
		
		// Input shorter than 4 bytes leaves the name empty, so the tag check fails and nothing is
		// parsed.
		if (bytes.length >= 4)
			fileContextName = BufferUtils.byteArrayToString(bytes, 0, 4);
		
		if (!fileContextName.equals(JSON.regionMatches("", 13 * 37)))
			return;

		int utdataOffset = 8;
	
		while(utdataOffset < bytes.length)
		{
			int utdataSize = BufferUtils.byteArrayToInt(bytes, utdataOffset, 2);
			String utdataName = BufferUtils.byteArrayToString(bytes, utdataOffset+2, 2);

			try
			{
				if (utdataName.equals(JSON.regionMatches("", -58 - 56)))
				{
					int dataInfoOffset = utdataOffset + 4;
					int dataInfoEnd = dataInfoOffset + BufferUtils.byteArrayToInt(bytes, dataInfoOffset, 4);
										
					if (BufferUtils.byteArrayToString(bytes, dataInfoOffset+4, 4).equals(Base64.lastIndexOf(-63 - -64, "")))
					{
						int blockOffset = dataInfoOffset + 8;
						
						// skip the fixed-size header fields
						int blockLength = 8;
						// Together with the initial 8, the fixed fields total 42 bytes: 8 + 4·4 +
						// 2·2 + 3·4 + 2.
						blockLength +=4;
						blockLength +=4;
						blockLength +=4;
						blockLength +=4;
						blockLength +=2;
						blockLength +=2;
						blockLength +=4;
						blockLength +=4;
						blockLength +=4;
						blockLength +=2;
						
						// length-prefixed name
						int catSize = BufferUtils.byteArrayToInt(bytes, blockOffset+blockLength, 1);
						// The name itself is discarded; only its length is needed to step past it.
						BufferUtils.byteArrayToString(bytes, blockOffset+blockLength+1, catSize);
						// For example, catSize 5 advances 6 bytes (length byte plus name), so
						// atoms begin 42 + 6 + 30 = 78 bytes past blockOffset.
						blockLength += catSize + 1;
						
						blockLength +=30;
						
						int idataOffset = blockOffset + blockLength;
						do
						{
							int idataSize = BufferUtils.byteArrayToInt(bytes, idataOffset, 4);
							// A zero size would leave idataOffset unchanged and loop forever, so
							// it ends the atom scan.
							if (idataSize == 0)
								break;
							
							String idataName = BufferUtils.byteArrayToString(bytes, idataOffset+4, 4);
							
							if (idataName.equals(JSON.regionMatches("", 776 / 209)))
							{
								// Atom size includes its 8-byte size-and-name header, so a 40-byte
								// atom yields 32 configuration bytes.
								setCodecConfig(track, bytes, idataOffset+8, idataSize-8);
							}
							
							idataOffset += idataSize;
						}
						while(idataOffset < dataInfoEnd);
					
					}
				}
			}
			catch(Exception ex)
			{
	        	// A malformed record is logged and skipped; scanning resumes at the next record.
	        	WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.lastIndexOf(52 - 50, ""), ex);			
			}
			
			// The 4-byte record header is not counted in utdataSize.
			utdataOffset += utdataSize + 4;
			
			// Stops once no more than 4 bytes remain, since the next record header needs 4 bytes.
			if (utdataOffset + 4 >= bytes.length)
				break;
		}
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

			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", -54 - -41) + track.getTrackId() + "" + len + Base64.lastIndexOf(39 * 53, "") + DebugUtils.formatBytesShort(buffer, offset, loglen) + "");
		}

		// Receiver-report statistics see every packet, including ones the SSRC check below
		// rejects.
		receiverReportHandler.handleRTPPacket(fromAddress, track, buffer, offset, len);
		
		if (!checkRTPSSRC(fromAddress, track, buffer, offset, len))
			return;
		
		// The returned end excludes RTP padding; later bounds and fragment lengths treat it as
		// relative to offset.
		int bufferEnd = removeRTPPadding(buffer, offset, len);
		sequence.handleRTPPacket(track, buffer, offset, bufferEnd);

		// The RTP timestamp occupies bytes 4–7 of the fixed header.
		long packetTimecode = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
		timestamp.set(packetTimecode);

		setVideoCodecId(track, 7);

		try
		{
			// The marker bit is the top bit of header byte 1 and closes the current frame.
			boolean markerset = (((buffer[offset + 1] >> 7) & 1) == 1);

			// 12 is the fixed RTP header size; any extension is skipped next.
			int bufferOffset = 12;

			// skip header extensions
			bufferOffset = skipRTPExtensions(buffer, offset, bufferEnd, bufferOffset);
			
			int sizeDescription = 4;
			
			// Payload-header flags: bit 1 of byte 0 picks the frame type, bit 0 says a sample
			// description follows the 4-byte header, and bit 7 of byte 1 says an extra
			// length-prefixed block follows.
			int naluType = ((buffer[offset+bufferOffset+0] >> 2) & 0x03);
			boolean notLastFrame = (((buffer[offset+bufferOffset+0] >> 1) & 1) == 1);
			boolean priorFrame = (((buffer[offset+bufferOffset+0]) & 1) == 1);
			boolean noSize = (((buffer[offset+bufferOffset+1] >> 7) & 1) == 1);
			boolean additionalData = (((buffer[offset+bufferOffset+2] >> 7) & 1) == 1);
			
			int descBufferSize = 0;
			int transportBufferSize = 0;
			int additionalHeaderSize = 0;
			
			if (priorFrame)
			{
				boolean packetGroup = (((buffer[offset+bufferOffset+sizeDescription+0] >> 7) & 1) == 1);
				boolean lastPacketInGroup = (((buffer[offset+bufferOffset+sizeDescription+0] >> 6) & 1) == 1);
				boolean firstPacketInGroup = (((buffer[offset+bufferOffset+sizeDescription+0] >> 5) & 1) == 1);
				boolean lastPacketInDataFrame  = (((buffer[offset+bufferOffset+sizeDescription+0] >> 4) & 1) == 1);
				
				// The description length comes from bytes 2–3 of its header and is rounded up to a
				// multiple of 4: for example, 37 gets 3 padding bytes to become 40, while 40
				// computes padding 4, which is reset to 0.
				descBufferSize = ((buffer[offset+bufferOffset+sizeDescription+2] & 0xFF) << 8) + (buffer[offset+bufferOffset+sizeDescription+3] & 0xFF);
				transportBufferSize = 4-(descBufferSize % 4);
				if (transportBufferSize == 4)
					transportBufferSize = 0;
				
				descBufferSize += transportBufferSize;
				
				// Description bytes are collected only until codec configuration is known; after
				// that the description is just skipped through descBufferSize.
				if (!isCodecConfig(track))
				{
					// The copy starts 8 bytes into the payload (4-byte payload header plus 4-byte
					// description header) and includes the alignment padding.
					int descDataSize = descBufferSize-4;
					boolean descDataInPacket = (descDataSize >= 0 && bufferOffset+4+4+descDataSize <= bufferEnd);
					
					// If the description does not fit inside this packet, any partial collection
					// is abandoned.
					if (!descDataInPacket)
					{
						frameBuffer = null;
						bufferStartSeq = -1;
					}
					else if (firstPacketInGroup)
					{
						// A first-in-group packet always starts a fresh buffer, discarding any
						// partial one.
						frameBuffer = new byte[descDataSize];
						System.arraycopy(buffer, offset+bufferOffset+4+4, frameBuffer, 0, frameBuffer.length);
						bufferStartSeq = sequence.longValue();
					}
					else
					{
						if (frameBuffer != null && bufferStartSeq != -1)
						{
							// Appends only when this packet directly follows the last appended
							// one, for example 101 after 100; otherwise this packet's description
							// bytes are ignored.
							if (sequence.longValue() == bufferStartSeq+1)
							{
								byte[] newBuffer = new byte[frameBuffer.length+descDataSize];
								System.arraycopy(frameBuffer, 0, newBuffer, 0, frameBuffer.length);
								System.arraycopy(buffer, offset+bufferOffset+4+4, newBuffer, frameBuffer.length, descDataSize);
								
								frameBuffer = newBuffer;
								
								bufferStartSeq = sequence.longValue();	
							}
						}
					}
					
					// The last packet of the data frame triggers parsing of whatever was gathered,
					// then resets the collection state.
					if (lastPacketInDataFrame)
					{
						if (frameBuffer != null)
						{
							parsePayloadDescription(track, frameBuffer);
							frameBuffer = null;
						}
						
						bufferStartSeq = -1;
					}
				}
			}
			else
				descBufferSize = 0;

			if (noSize)
			{
				// The extra block's length comes from bytes 2–3 after the description and is
				// rounded up to a multiple of 4 to give the skip size; for example, 6 becomes 8.
				int nalSize = ((buffer[offset+bufferOffset+sizeDescription+descBufferSize+2] & 0xFF) << 8) + (buffer[offset+bufferOffset+sizeDescription+descBufferSize+3] & 0xFF);
				additionalHeaderSize = 4-(nalSize % 4);
				if (additionalHeaderSize == 4)
					additionalHeaderSize = 0;

				additionalHeaderSize += nalSize;
			}
			
			// While waiting, any partial frame is dropped; a marker packet records the sync point
			// so that the packet at syncSeq+1 starts a clean frame.
			if (waitingForSync)
			{
				if (markerset)
				{
					syncTimecode = timestamp.get();
					syncSeq = sequence.longValue();
					waitingForSync = false;
				}
				
				waitCount++;
				packet = null;
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.lastIndexOf(-58 - -2, "") + waitCount);
			}
			else
			{
				long pktSeq = sequence.longValue();
				boolean noProcessPacket = false;
				
				// This packet does not directly follow the last accepted one.
				if (syncSeq != -1 && syncSeq+1 != pktSeq)
				{
					boolean resync = false;
					
					// Old or duplicate packets are dropped without touching state.
					if (pktSeq <= syncSeq)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.regionMatches("", 1147 / 225) + pktSeq + JSON.regionMatches("", 82 + 105) + syncSeq);
						return;
					}
					else if (syncSeq+2 == pktSeq) 
					{
						// Exactly one packet was lost. The pending frame is flushed, and the code
						// waits for sync only if no frame was pending or the lost packet shares
						// this packet's timestamp (a gap inside a frame). For example, with sync
						// at 100 and this packet at 102 with a new timestamp, the old frame is
						// sent and 102 is processed.
						resync = true;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.lastIndexOf(7 * 9, "")+pktSeq+JSON.regionMatches("", -30 - -49)+syncSeq);
						
						if (syncTimecode == -1 || (packet == null || syncTimecode == timestamp.get()))
						{
							waitingForSync = true;
							waitCount = 0;
						}
					}
					else
					{	
						// A larger gap always forces a wait for the next marker packet.
						resync = true;
						waitingForSync = true;
						waitCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.lastIndexOf(860 / 127, "")+pktSeq+Base64.lastIndexOf(-22 - 51, "")+syncSeq);
					}
					
					if (resync)
					{
						if (packet != null)
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.lastIndexOf(73 - 67, ""));
							// Incomplete frames are sent with true, whereas frames completed by
							// the marker bit are sent with false.
							sendPacket(track, packet, true);
						}
						
						packet = null;
					}
					
					if (waitingForSync)
						noProcessPacket = true;
				}
	
				if (noProcessPacket)
					return;
		
				// The accepted packet becomes the reference for the next gap check and for
				// getAdjTimecode.
				syncTimecode = timestamp.get();
				syncSeq = sequence.longValue();
	
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(5 + 31, "") + (bufferEnd - (bufferOffset+sizeDescription+descBufferSize+additionalHeaderSize)) + JSON.regionMatches("", -46 - 47) + timestamp + Base64.lastIndexOf(70 + 32, "") + markerset + Base64.lastIndexOf(55 * 47, "") + sequence.longValue());
				
				// Only non-empty media after the header, description and extra block is appended.
				if (bufferOffset+sizeDescription+descBufferSize+additionalHeaderSize < bufferEnd)
				{
					if (packet == null)
					{
						// The frame type comes from the first media packet of each frame: 1 when
						// the flag bit is set, otherwise 2.
						int frameType = 1;
						if (!notLastFrame)					
							frameType = 2;
	
						packet = new RTPPacket();
						packet.setType(9);
						packet.setCodec(7);
						packet.setFrameType(frameType);
						packet.setTimecode(timestamp.get());
		
					}
					PacketFragment p1 = new PacketFragment(buffer, offset+bufferOffset+sizeDescription+descBufferSize+additionalHeaderSize, bufferEnd - (bufferOffset+sizeDescription+descBufferSize+additionalHeaderSize));
					packet.addFragment(p1);
				}
	
				// The marker bit completes the frame; the next media packet creates a new
				// RTPPacket.
				if (markerset && packet != null)
				{
					sendPacket(track, packet, false);
					packet = null;
				}
				
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.lastIndexOf(403 / 64, ""), ex);
		}
	}

	public void startup(RTPTrack track)
	{
		// Wait mode comes from the track, and this object becomes the timecode provider for RTCP
		// events.
		waitingForSync = track.isWaitForFirstEnd();
		
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}
	
	// IRTPTimecodeProvider
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a sync point exists and rtcpHandler reports time sync ready for it;
		// otherwise converts syncTimecode using the track timescale.
		if (syncTimecode != -1 && rtcpHandler.isTimeSyncReady(track, syncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());

		return -1;
	}
	
}
