/*
 * Turns incoming RTP audio packets that carry AAC access units into timed audio packets for a
 * track, and passes RTCP packets on to the shared RTCP handler. Each RTP packet passes the SSRC
 * and padding checks, and its 32-bit timestamp feeds a rollover counter. The first packet reads
 * the field bit widths from the track info. After that, the AU header section is walked with a
 * BitReader and each access unit's bytes are added to a pending packet. An ADTS header is stripped
 * when it spans the whole packet, and the packet is written only once RTCP time sync is ready.
 * startup registers an RTCP listener that asks getAdjTimecode for timecodes, and getAdjTimecode
 * reuses the last timecode stored by the RTP path.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

/**
 * Holds per-stream parsing state in plain fields, so one instance serves a single RTP stream, and
 * handleRTPPacket changes these fields without locking.
 */
public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Cleared after the first packet written under RTCP time sync, so the codec config is written
	 * at most once, before the first audio data.
	 */
	private boolean codecConfigPending = true;
	/**
	 * Registered with rtcpHandler in startup, with this object as its timecode provider.
	 */
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	/**
	 * Fed each accepted RTP packet after its padding has been removed.
	 */
	private RTPSequence sequenceTracker = new RTPSequence();
	
	// packet
	private RTPPacket pendingPacket = null;
	
	// format
	private boolean configParsed = false;
	/**
	 * Bit width read from the track info; it only sets auHeaderBytes, which moves every AU payload
	 * offset.
	 */
	private int sizeLength = 0;
	/**
	 * Derived from sizeLength as ceil(sizeLength/8)+2, so 13 bits gives 1+1+2 = 4; it stays 0 when
	 * sizeLength is 0.
	 */
	private int auHeaderBytes = 0;
	/**
	 * Used as the AU size only when indexLength is 0.
	 */
	private int constantAuSize = 0;
	/**
	 * Timestamp step between AUs of one packet when no CTS delta is sent; 0 falls back to the
	 * track's samples per frame.
	 */
	private int frameDuration = 0;
	private int profileLength = 0;
	private int streamStateLength = 0;
	/**
	 * Width of the field read as each AU's size; this or indexDeltaLength must be non-zero before
	 * parsing starts.
	 */
	private int indexLength = 0;
	private int indexDeltaLength = 0;
	private int auDeltaLength = 0;
	private int ctsDeltaLength = 0;
	private int dtsDeltaLength = 0;
	private int randomAccessLength = 0;
	private int stateIndicationLength = 0;
	
	// timecode
	private long lastTimecode = -1L;
	/**
	 * Counter fed with 32-bit RTP timestamps; setAbs overwrites it with per-AU timestamps while a
	 * packet is parsed.
	 */
	private RolloverLong rolloverTimecode = new RolloverLong(32);
	
	// control
	private boolean strictAuHeaders = false;

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rtp.depacketizer.RTPDePacketizerAudioBase#init(com.lanteza.wms.rtp.model.RTPContext, com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem)
	 */
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(42 + 66,""));
		// Passes the field's current value, false, as the fallback.
		strictAuHeaders = properties.getPropertyBoolean(Base64.lastIndexOf(-27 - -39,""), strictAuHeaders);				
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer#canHandle(com.lanteza.wms.rtp.model.RTPTrack)
	 */
	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		// Accepts any audio track; the payload format is not checked here.
		return rtpTrack.isAudio();
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		super.handleRTCPPacket(address, rtpTrack, buffer, offset, length);
		if (debugLog)
		{
			// Caps the hex dump at 16 bytes, so a 52-byte RTCP packet logs only its first 16.
			int maxLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", -33) + rtpTrack.getTrackId() + "" + length + Base64.lastIndexOf(651 / 155,"")+DebugUtils.formatBytesShort(buffer, offset, maxLen)+"");
		}
		// Packets from an unexpected SSRC are dropped before they reach the RTCP handler.
		if (!checkRTCPSSRC(address, rtpTrack, buffer, offset, length))
			return;
		rtcpHandler.handleRTCPPacket(address, rtpTrack, buffer, offset, length);		
	}

	/**
	 * Returns defaultVal when the entry is missing or is not a decimal integer, so "abc" yields 0
	 * for the callers here.
	 */
	private final int getTrackInfoInt(RTPTrack rtpTrack, String trackInfoName, int defaultVal)
	{
		int retVal = defaultVal;
		String sVal = rtpTrack.getTrackInfo(trackInfoName);
		if (sVal != null)
		{
			try
			{
				retVal = Integer.parseInt(sVal);
			}
			catch (Exception e)
			{
				retVal = defaultVal;
			}
		}
		return retVal;
	}
	
	// listen to the RTP packets and parse them
	/* (non-Javadoc)
	 * @see com.lanteza.wms.rtp.depacketizer.RTPDePacketizerAudioBase#handleRTPPacket(java.net.SocketAddress, com.lanteza.wms.rtp.model.RTPTrack, byte[], int, int)
	 */
	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		super.handleRTPPacket(address, rtpTrack, buffer, offset, length);
		if (debugLog)
		{
			int maxLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(112 - 24,"") + rtpTrack.getTrackId() + "" + length + Base64.lastIndexOf(-69 + 116,"")+DebugUtils.formatBytesShort(buffer, offset, maxLen)+"");
		}

		// Receiver reports see every packet, including packets that the SSRC check below then
		// rejects.
		receiverReportHandler.handleRTPPacket(address, rtpTrack, buffer, offset, length);
		// Rejected packets never reach sequence tracking or timestamp handling.
		if (!checkRTPSSRC(address, rtpTrack, buffer, offset, length))
			return;
		
		// strip padding
		length = removeRTPPadding(buffer, offset, length);
		
		// track sequence numbers
		sequenceTracker.handleRTPPacket(rtpTrack, buffer, offset, length);
		
		// get the timestamp
		long timestamp = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		// Set before parsing so the first AU carries the packet timestamp; later AUs step forward
		// from it.
		rolloverTimecode.set(timestamp);
		
		// set the codec id (AAC)
		setAudioCodecId(rtpTrack, 10);
		
		// Any exception, such as an out-of-bounds read on a short packet, is logged and drops the
		// rest of the packet, and lastTimecode is then not updated.
		try
		{
			// parse the RTP MARKER flag
			boolean marker = ((buffer[offset + 1] >> 7) & 0x01) == 1;
			
			// skip over any RTP extensions found in the RTP header
			int auOffset = skipRTPExtensions(buffer, offset, length, 12);
			
			// store the track config
			if (!configParsed)
			{
				// get the encoded parameter sizes
				sizeLength = getTrackInfoInt(rtpTrack, JSON.regionMatches("", 92),0);
				constantAuSize = getTrackInfoInt(rtpTrack, JSON.regionMatches("", 4),0);
				frameDuration = getTrackInfoInt(rtpTrack, JSON.regionMatches("", 403),0);
				profileLength = getTrackInfoInt(rtpTrack, JSON.regionMatches("", 102),0);
				streamStateLength = getTrackInfoInt(rtpTrack, JSON.regionMatches("", 2257),0);
				indexLength = getTrackInfoInt(rtpTrack, Base64.lastIndexOf(106 + 103,""),0);
				indexDeltaLength = getTrackInfoInt(rtpTrack, Base64.lastIndexOf(59 * 37,""),0);
				auDeltaLength = getTrackInfoInt(rtpTrack, Base64.lastIndexOf(51 * 25,""),0);
				ctsDeltaLength = getTrackInfoInt(rtpTrack, JSON.regionMatches("", -11),0);
				dtsDeltaLength = getTrackInfoInt(rtpTrack, JSON.regionMatches("", 5),0);
				randomAccessLength = getTrackInfoInt(rtpTrack, Base64.lastIndexOf(-92,""),0);
				stateIndicationLength = getTrackInfoInt(rtpTrack, Base64.lastIndexOf(-11,""),0);
				
				if (sizeLength > 0)
					auHeaderBytes = (sizeLength / 8) + (((sizeLength % 8) > 0) ? 1 : 0) + 2;
				
				// Parsing needs one of the two index widths; if both are 0, the config is read
				// again on every packet and no audio is produced.
				if (indexLength + indexDeltaLength > 0)
					configParsed = true;
				else
					configParsed = false;
				
				if (configParsed)
				{
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(2401,"") + sizeLength);
						WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 2915) + constantAuSize);
						WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(125,"") + frameDuration);
						WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 2585) + profileLength);
						WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(21,"") + streamStateLength);
						WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 89) + indexLength);
						WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", -89) + indexLength);
						WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(6,"") + auDeltaLength);
						WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(3,"") + ctsDeltaLength);
						WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(4,"") + dtsDeltaLength);
						WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(2337,"") + randomAccessLength);
						WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(27,"") + stateIndicationLength);
						WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 2365) + sizeLength);
					}
				}
			}
			
			// only parse once the track config is available
			if (configParsed)
			{
				// parse the AU Header Section
				int auHeadersLengthBits = (buffer[offset + auOffset] & 0xFF) << 8;
				auHeadersLengthBits += (buffer[offset + auOffset + 1] & 0xFF);
				// The first two bytes give the AU header section length in bits; the byte size
				// rounds up and adds those two bytes, so 16 bits gives 2+0+2 = 4.
				int auHeaderSectionSize = (auHeadersLengthBits / 8) + (((auHeadersLengthBits % 8) > 0) ? 1 : 0) + 2;
				// bit reader for the AU Headers
				BitReader bitReader = null;
				// If the header section would run past the payload, bitReader stays null, the loop
				// below is skipped and no AU is sent.
				if (auHeaderSectionSize <= (length - auOffset))
				{
					byte[] auHeadersBuffer = new byte[auHeaderSectionSize - 2];
					int auHeadersBufferOffset = 0;
					System.arraycopy(buffer, offset + auOffset + 2, auHeadersBuffer, auHeadersBufferOffset, auHeaderSectionSize - 2);
					// create a bitreader to read the bit offsets
					bitReader = new BitReader(auHeadersBuffer);
				}
				
				// Running byte count of earlier AUs in this packet, so each AU's payload starts
				// after the one before it.
				int bufferDataAdv = 0;
				int timescale = rtpTrack.getTimescale();
				boolean auFirst = true;
				
				int auIndex = 0;
				int auCnt = 0;
				
				// Packet timestamp kept apart from the counter, because CTS deltas are relative to
				// it rather than to the previous AU.
				long timestampBase = rolloverTimecode.get();

				// parse the access units headers
				while(bitReader != null)
				{
					// read the AU size
					int auSize = 0;
					// Each read below first checks the remaining bits and leaves the loop if too
					// few are left, which drops any AUs not yet read.
					if (indexLength > 0)
					{
						if (bitReader.remaining() < indexLength)
							break;
							
						// The AU size comes from indexLength bits.
						auSize = bitReader.getInt(indexLength);
					}
					else
					{
						if (constantAuSize > 0)
							auSize = constantAuSize;
					}
					
					// read the AU index (first AU) or the AU index delta (following AUs)
					if (auFirst && indexDeltaLength > 0)
					{
						if (bitReader.remaining() < indexDeltaLength)
							break;

						// Only the first AU takes an absolute index.
						auIndex = bitReader.getInt(indexDeltaLength);
					}
					else if (!auFirst && auDeltaLength > 0)
					{
						if (bitReader.remaining() < auDeltaLength)
							break;
						// Following AUs add auDeltaLength-bit deltas to the running index, so 0,
						// then +1 and +1, gives 0, 1, 2.
						auIndex += bitReader.getInt(auDeltaLength);
					}
					
					// cts-delta-flag
					int ctsDelta = 0;
					int ctsDeltaFlag = 0;
					if (ctsDeltaLength > 0)
					{
						if (bitReader.remaining() < 1)
							break;
						// A one-bit flag comes before the signed CTS delta, and the delta is read
						// only when the flag is set; the DTS fields below follow the same layout.
						ctsDeltaFlag = bitReader.getBit();
						if  (ctsDeltaFlag > 0)
						{
							if (bitReader.remaining() < ctsDeltaLength)
								break;
								
							ctsDelta = bitReader.getIntSigned(ctsDeltaLength);
						}
					}

					// dts-delta-flag
					int dtsDelta = 0;
					int dtsDeltaFlag = 0;
					if (dtsDeltaLength > 0)
					{
						if (bitReader.remaining() < 1)
							break;
						dtsDeltaFlag = bitReader.getBit();
						if  (dtsDeltaFlag > 0)
						{
							if (bitReader.remaining() < dtsDeltaLength)
								break;
							dtsDelta = bitReader.getIntSigned(dtsDeltaLength);
						}
					}
					
					// read the RAP Flag
					int randomAccessFlag = 0;
					if (randomAccessLength > 0)
					{
						if (bitReader.remaining() < 1)
							break;
						randomAccessFlag = bitReader.getBit();
					}
					
					// read the stream state field
					int stateIndication = 0;
					if (stateIndicationLength > 0)
					{
						if (bitReader.remaining() < stateIndicationLength)
							break;
						
						stateIndication = bitReader.getInt(stateIndicationLength);
					}
									
					// adjust the timestamp
					if (!auFirst)
					{
						long ts = rolloverTimecode.get();
						// Without a CTS delta the step is frameDuration or samples per frame, so
						// base 90000 with 1024 gives 91024 and then 92048; with a delta, the
						// timestamp is the packet base plus the delta.
						if (ctsDeltaFlag == 0)
						{
							// use the time delta 
							ts += frameDuration > 0 ? frameDuration : rtpTrack.getSamplesPerFrame();
						}
						else
						{
							// use the CTS delta for the timestamp
							ts = timestampBase + ctsDelta;
						}
						rolloverTimecode.setAbs(ts);
					}
					
					// use the DTS delta for the timestamp
					if (dtsDeltaFlag > 0)
					{
						// The DTS delta also applies to the first AU, and it carries into the next
						// AU's step because that step starts from the counter.
						long ts = rolloverTimecode.get();
						ts = ts + dtsDelta;
						rolloverTimecode.setAbs(ts);
					}
					
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 465) + marker + JSON.regionMatches("", 1425) + rolloverTimecode.get() + JSON.regionMatches("", 4) + auSize + Base64.lastIndexOf(-45,"") + auIndex + JSON.regionMatches("", 1505) + ctsDelta + Base64.lastIndexOf(297,"") + dtsDelta + Base64.lastIndexOf(4,"") + randomAccessFlag + JSON.regionMatches("", 6) + stateIndication);

					// parse the non-AU-HEADER portion of the decoded access unit
					if (auSize > 0)
					{
						// verify the data we expect to access is within bounds of the payload
						int newOffset = offset + auOffset + auHeaderSectionSize + auHeaderBytes + bufferDataAdv;
						// newOffset skips the header section, auHeaderBytes and earlier AUs, for
						// example 4+4+0 bytes past auOffset for the first AU; an AU that would
						// overrun the packet is skipped but still advances bufferDataAdv.
						if ((offset + length) - newOffset >= auSize)
						{
							// A new packet takes the current AU's timecode; pendingPacket is set
							// back to null after each write or drop.
							if (pendingPacket == null)
							{
								pendingPacket = new RTPPacket();
								pendingPacket.setType(8);
								pendingPacket.setCodec(10);
								pendingPacket.setFrameType(15);
								pendingPacket.setTimecode(rolloverTimecode.get());
							}
							// add a fragment for the block
							PacketFragment fragment = new PacketFragment(buffer, newOffset, auSize);
							pendingPacket.addFragment(fragment);
						
							// check for an ADTS header (7 bytes) at the start of the packet
							IPacketFragment firstFragment = pendingPacket.getFragments().get(0);
							if (firstFragment != null)
							{
								// Seven bytes is the ADTS header length without CRC.
								if (firstFragment.getLen() >= 7)
								{
									// decode an adts frame at the first fragment offset
									AACFrame aacFrame = AACUtils.decodeFrame(firstFragment.getBuffer(), firstFragment.getOffset());
									if (aacFrame != null)
									{
										if (debugLog)
											WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(188,"") + pendingPacket.getSize() + JSON.regionMatches("", 29) + aacFrame.toString());
										
										// if the whole packet is one frame, then remove the ADTS header and use it for the AAC decoder config
										if (aacFrame.getSize() == pendingPacket.getSize())
										{
											// create the AAC Codec Configuration Data to use if we haven't already
											if (rtpTrack.getCodecConfig() == null)
											{
												// Built from the ADTS frame only when the track has
												// no config yet, so an existing config is kept.
												byte[] codecConfig = new byte[2];
												AACUtils.encodeAACCodecConfig(aacFrame, codecConfig, 0);
												rtpTrack.setCodecConfig(codecConfig);
											}

											// strip the adts
											firstFragment.setOffset(firstFragment.getOffset() + 7);
											// The header comes off both the fragment and the
											// packet size, so a 371-byte packet becomes 364 bytes.
											firstFragment.setLen(firstFragment.getLen() - 7);
											pendingPacket.setSize(pendingPacket.getSize() - 7);
										}
									}
								}
							}
							
							//
							// record the packet
							//

							// is the RTCP time sync ready for this timecode?
							boolean rtcpTimeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, pendingPacket.getTimecode());
							// Without time sync the pending packet is discarded rather than held,
							// so audio that arrives before sync is ready is lost.
							if (!rtcpTimeSyncReady)
							{
								pendingPacket = null;
								
								if (!rtcpTimeSyncReady)
									checkRTCPMissingWarning();
							}
							else
							{
								// convert the timestamp using the RTCP time sync
								long adjTimecode = rtcpHandler.convertTimeSyncTimecode(rolloverTimecode.get(), timescale);
								
								if (codecConfigPending)
								{
									// do we have a codec config?
									byte codecConfig[] = rtpTrack.getCodecConfig(); 
									if (codecConfig != null)
									{
										if (debugLog)
										{
											WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(-61,"")+DebugUtils.formatBytesShort(codecConfig));
											
											// decode and show the config in debug mode
											AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
											if (aacFrame != null)
											{
												WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(2565,"") + aacFrame.toString());
											}
										}
										
										// write the codec config
										RTPUtils.writeCodecConfig(rtpTrack, adjTimecode, codecConfig);
									}
									// Cleared even when no config was found, so a config set on a
									// later packet is not written here.
									codecConfigPending = false;
								}
								
								// process the packet data
								if (debugLog)
									pendingPacket.setDebugLog(true);
								
								// Written with the RTCP-converted timecode; the packet's own
								// timecode serves only the sync check.
								pendingPacket.write(rtpTrack, adjTimecode);
								pendingPacket = null;
							}
						}
					}
					
					bufferDataAdv+=auSize;
					
					// have we parsed all the AU Headers?
					auCnt++;
					auFirst = false;
					
					// The loop ends once the reader has used up the announced header bits, for
					// example 16 bits for one AU with a 13-bit size and a 3-bit index.
					if (bitReader.count() < auHeadersLengthBits)
						continue;
					
					break;
				}
			}
			
			// Stored for getAdjTimecode; it is the last AU's timestamp, or the raw packet
			// timestamp if nothing was parsed.
			lastTimecode = rolloverTimecode.get();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.lastIndexOf(44 + 48,""), e);
		}	
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer#startup(com.lanteza.wms.rtp.model.RTPTrack)
	 */
	@Override
	public void startup(RTPTrack rtpTrack)
	{
		// Registers the listener so that RTCP events can ask this object for adjusted timecodes.
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer#shutdown(com.lanteza.wms.rtp.model.RTPTrack)
	 */
	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider#getAdjTimecode(com.lanteza.wms.rtp.model.RTPTrack)
	 */
	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 until a packet has been parsed without error and time sync is ready for its
		// timecode.
		if (lastTimecode != -1L && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
		}
			
		return -1;
	}
}
