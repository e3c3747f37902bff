/*
 * Packetizes FLV H.264 video tags into RTP payloads following RFC 3984, and builds the track's SDP
 * description. handleAMFPacket picks one of two strategies, once, from a stream property. The
 * multi path packs small NAL units into STAP-A aggregates as they arrive and splits large ones
 * into FU-A fragments. The single path first measures the whole tag and sends it as one STAP-A
 * only when everything fits. Both take the NAL length size from the AVCC of the last sequence
 * header, leave the first 12 bytes of each block for the RTP header, and finish with
 * writePendingBlocks.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC3984H264 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Largest NAL, aggregate or fragment payload placed after the 12-byte RTP header.
	 */
	protected int maxPacketSize = 1360;
	/**
	 * Small NAL units waiting to be packed by the multi path; each entry points into the current
	 * packet's buffer.
	 */
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * When true, the multi path sizes FU-A fragments evenly instead of filling each one to the
	 * maximum.
	 */
	protected boolean isBalanced = true;
	/**
	 * Count and byte total of pendingFragments; they must match the list, because
	 * flushPendingFragments sizes its array from them.
	 */
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	protected long lastTimecode = -1;
	protected boolean singleOptimization = true;
	protected boolean inited = false;
	/**
	 * Replaced by each sequence header; their NAL length size governs how later tags are parsed,
	 * with 4 bytes assumed until one arrives.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	
	public RTPPacketizerRFC3984H264()
	{
		// Dynamic RTP payload type, used for every block and in the SDP lines.
		sdpTypeId = 97;
	}

	public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack track, AMFPacket packet, long timecode)
	{
		// The property is read only once; inited is set even when there is no stream, so later
		// calls keep the default.
		if(!inited)
		{
			if(stream != null)
			{
				WMSProperties wmsProperties = stream.getProperties();
				if(wmsProperties != null)
				{
					singleOptimization = wmsProperties.getPropertyBoolean(JSON.regionMatches("", 39 * 63), singleOptimization);
				}
			}
			inited = true;
		}
		
		if(singleOptimization)
			return handleAMFPacketSingleOptimization(outStream, stream, track, packet, timecode);
		else	
			return handleAMFPacketMultiOptimization(outStream, stream, track, packet, timecode);
	}

	public int handleAMFPacketMultiOptimization(OutputStream outStream, IMediaStream stream, RTPTrack track, AMFPacket packet, long timecode)
	{
		int bytesSent = 0;

		bytesSent += rtcpSender.sendRTCP(outStream, this, stream, track, packet, timecode);

		try
		{
			// Nine bytes is the 5-byte FLV video tag header plus a 4-byte NAL length.
			if (packet.getSize() >= 9)
			{
				byte[] pData = packet.getData();
				int datasize = packet.getSize();
				int headerByte0 = packet.getFirstByte();
				int headerByte1 = packet.getSecondByte();
				FLVUtils.getVideoCodec(headerByte0);

				long pktTimecode;
				byte[] d;
				int fuHeader;
				int headerIdx;
				int part;
				int len;
				int naluLength;
				int naluLenSize;
				if (FLVUtils.isVideoCodecConfig(headerByte0, headerByte1))
				{
					// AVC packet type 0 marks the sequence header; its AVCC starts after the
					// 5-byte tag header. Config tags send no media.
					if (headerByte1 == 0)
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(pData, 5, datasize-5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(pData, 5);
					}
				}
				else
				{
					if (FLVUtils.isVideoCodecConfig(packet))
						;
					else
					{
						int timescale = track.getTimescale();
						// Adds the composition time offset before converting to the track clock,
						// e.g. 1000 ms plus 40 ms at 90000 gives 93600.
						pktTimecode = (timecode + FLVUtils.getVideoTimecodeOffset(pData)) * timescale / 1000L;
						lastTimecode = pktTimecode;

						int offset = 5;
						int startOffset = 0;

						naluLenSize = 4;
						if (h264CodecConfigInfo != null)
							naluLenSize = h264CodecConfigInfo.getNALUnitLen();

						// Walks the length-prefixed NAL units; a zero or negative length, or one
						// that runs past the tag, ends the walk and drops the rest.
						while (offset + naluLenSize <= datasize)
						{
							naluLength = BufferUtils.byteArrayToInt(pData, offset, naluLenSize);
							startOffset = offset + naluLenSize;

							if (naluLength <= 0 || (startOffset + naluLength > datasize))
								break;

							if (naluLength > maxPacketSize)
							{
								// Pending small units go out first, so NAL order is kept across
								// aggregates and fragments.
								if (pendingCount > 0)
								{
									flushPendingFragments(outStream, pendingCount, pendingSize, pktTimecode);
									pendingCount = 0;
									pendingSize = 0;
								}

								// Example for a 3000-byte NAL: 2999 bytes follow the NAL header,
								// giving s = 3 packets and part = 1000, so fragments of 1000, 1000
								// and 999 bytes; unbalanced sizing gives 1358, 1358 and 283.
								if (isBalanced)
								{
									// spread the NAL unit payload evenly over the minimal number of FU-A packets
									int s = (naluLength - 1) / (maxPacketSize - 2) + (((naluLength - 1) % (maxPacketSize - 2)) > 0 ? 1 : 0);
									part = (naluLength - 1) / s;
									if (((naluLength - 1) % s) > 0)
										part++;
								}
								else
								{
									part = maxPacketSize - 2;
								}

								// offset now indexes within the NAL unit; starting at 1 skips the
								// original NAL header, whose bits are carried in the FU indicator
								// and FU header instead.
								offset = 1;
								headerIdx = 0;
								byte origHeader = pData[startOffset];
								do
								{
									len = part;
									if (offset + len > naluLength)
										len = naluLength - offset;
									byte[] data = new byte[14 + len];
									addPendingBlock(new PendingBlock(data, data.length, pktTimecode));
									fuHeader = 0;
									// Start bit on the first fragment and end bit on the one that
									// reaches the NAL's end, plus the original NAL type in the low
									// five bits.
									fuHeader = headerIdx == 0 ? 0x80 : 0;
									fuHeader += offset + len == naluLength ? 0x40 : 0;
									fuHeader += (origHeader & 0x1F);

									// FU-A indicator followed by the FU header
									d = data;
									// Keeps the F and NRI bits of the original header and sets
									// type 28, FU-A.
									d[12] = (byte) ((origHeader & 0xE0) + 28);
									d[13] = (byte) fuHeader;

									System.arraycopy(pData, startOffset + offset, data, 14, len);
									headerIdx++;
									offset += len;
								}
								while (offset < naluLength);
							}
							else
							{
								// A STAP-A takes 1 header byte, 2 length bytes per unit and the
								// unit bytes. E.g. two pending units totalling 1000 bytes plus a
								// 400-byte unit need 1 + 6 + 1400 = 1407 > 1360, so the pending
								// pair is sent first.
								if (1 + (2 * (pendingCount + 1)) + (pendingSize + naluLength) > maxPacketSize)
								{
									flushPendingFragments(outStream, pendingCount, pendingSize, pktTimecode);
									pendingCount = 0;
									pendingSize = 0;
								}

								pendingFragments.add(new PacketFragment(pData, startOffset, naluLength));
								pendingCount++;
								pendingSize += naluLength;
							}

							// Also restores the tag offset after the FU-A loop reused offset.
							offset = startOffset + naluLength;
							if (offset >= datasize)
								break;
						}

						// Leftover small units are sent with this tag's timestamp before the
						// blocks are written.
						if (pendingCount > 0)
						{
							flushPendingFragments(outStream, pendingCount, pendingSize, pktTimecode);
							pendingCount = 0;
							pendingSize = 0;
						}

						bytesSent += writePendingBlocks(outStream, track, sdpTypeId);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.lastIndexOf(59 * 31, ""), e);
		}

		return bytesSent;
	}
	
	/**
	 * Emits the pending units as one RTP payload and empties the list. A lone unit goes out
	 * unchanged as a single NAL unit packet. Two or more form a STAP-A of 13 + 2 * nals + size
	 * bytes: the RTP header, a 1-byte STAP-A header, and a 2-byte length before each unit.
	 */
	private final void flushPendingFragments(OutputStream outStream, int nals, int size, long pktTimecode)
	{
		if (pendingFragments.size() > 0)
		{
			if (pendingFragments.size() == 1)
			{
				PacketFragment pf = pendingFragments.remove(0);
				byte[] data = new byte[12 + pf.getLen()];
				addPendingBlock(new PendingBlock(data, data.length, pktTimecode));
				System.arraycopy(pf.getBuffer(), pf.getOffset(), data, 12, pf.getLen());
			}
			else
			{
				byte[] data = new byte[13 + (2 * nals) + size];
				addPendingBlock(new PendingBlock(data, data.length, pktTimecode));
				int offset = 1;

				// STAP-A NAL unit header
				data[12] = 24;

				while (pendingFragments.size() > 0)
				{
					PacketFragment pf = pendingFragments.remove(0);
					BufferUtils.intToByteArray(pf.getLen(), data, 12 + offset, 2);
					offset += 2;
					System.arraycopy(pf.getBuffer(), pf.getOffset(), data, 12 + offset, pf.getLen());
					offset += pf.getLen();
				}
			}
		}
	}

	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket firstAudioPacket, AMFPacket firstVideoPacket, int timecodeOffset, int timescaleOverride)
	{
		StringBuffer sdpStrBuffer = new StringBuffer();

		// With no positive override, the clock rate is 90000.
		if(timescaleOverride <= 0)
			timescaleOverride = 90000;
				
		try
		{
			String fmtp = Base64.lastIndexOf(48 - -12, "");
			String sprop = null;
			String cliprect = null;
			double framesize = 0.0;
			boolean useDisplaySize = false;
			if(track != null)
			{
				RTPStream rtpStream = track.getRTPStream();
				if(rtpStream != null)
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if( appInstance != null)
						useDisplaySize = appInstance.getRTPProperties().getPropertyBoolean(Base64.lastIndexOf(618 / 202, ""), useDisplaySize);
				}
			}
			
			long startTimecode = 0;
			if (firstAudioPacket != null)
				startTimecode = firstAudioPacket.getAbsTimecode();

			if (firstVideoPacket != null && firstVideoPacket.getSize() >= 7)
			{
				int startOff = 5;
				H264CodecConfigParts configParts = H264Utils.breakApartAVCC(firstVideoPacket.getData(), startOff, firstVideoPacket.getSize() - startOff);
				if (configParts != null)
				{
					try
					{
						// A failure here is ignored, so profile and parameter set values still
						// reach fmtp without size or frame rate.
						H264CodecConfigInfo codeinfo = H264Utils.decodeAVCC(firstVideoPacket.getData(), startOff);
						if(codeinfo != null)
						{
							// framesize holds the decoded frame rate and is written only when
							// positive.
							framesize = codeinfo.frameRate;			
							if (useDisplaySize)
							{
								// sprop holds width then height; cliprect holds height then width.
								sprop = codeinfo.displayWidth + 
										"" + codeinfo.displayHeight;
								cliprect = Base64.lastIndexOf(31 - 13, "") + 
										codeinfo.displayHeight + "" + codeinfo.displayWidth;
							}
							else
							{
								sprop = codeinfo.width + 
										"" + codeinfo.height;
								cliprect = JSON.regionMatches("", -39 - 41) + codeinfo.height + "" + codeinfo.width;
							}
						}
					}
					catch(Exception e){}
					// The profile-level-id is upper-cased; empty values are left out of fmtp.
					String profileLevelId = configParts.getProfileLevelIdStr();
					if (profileLevelId.length() > 0)
					{
						fmtp += JSON.regionMatches("", 283 / 51) + profileLevelId.toUpperCase();
					}
					String spropParams = configParts.getSpropParameterSetsStr();
					if (spropParams.length() > 0)
					{
						fmtp += Base64.lastIndexOf(126 - 101, "") + spropParams;
					}
				}
			}

			// Missing values come from the stream's RTP video track: its track info for cliprect,
			// and its frame or display size for sprop, used only when both dimensions are
			// positive.
			if((cliprect == null || sprop == null) && stream != null)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if(rtpStream != null)
				{
					RTPTrack videoTrack = rtpStream.getVideoTrack();
					if(videoTrack != null)
					{
						if(cliprect == null)
						{
							String trackinfo = videoTrack.getTrackInfo(JSON.regionMatches("", -37 - 1));
							if(trackinfo != null)
								cliprect = trackinfo;
						}
						if(sprop == null)
						{
							int width = videoTrack.getFrameWidth();
							int height = videoTrack.getFrameHeight();
							if (useDisplaySize)
							{
								width = videoTrack.getDisplayWidth();
								height = videoTrack.getDisplayHeight();
							}
							if(width > 0 && height > 0)
								sprop = width + 
										"" + height;
						}
					}
				}
			}
			
			// The first line pairs the payload type with the clock rate; the next carries fmtp.
			sdpStrBuffer.append(
				Base64.lastIndexOf(-30 - -42, "") + sdpTypeId +
				JSON.regionMatches("", 886 / 167) + timescaleOverride + 
				Base64.lastIndexOf(37 * 21, "")
			);

			sdpStrBuffer.append(
				Base64.lastIndexOf(-26 - 30, "") + sdpTypeId + " " + fmtp + 
				JSON.regionMatches("", 47 * 3)
			);
			
			// The cliprect, size and frame rate lines are each added only when a value was found.
			if(cliprect != null)
			{
				sdpStrBuffer.append(
					Base64.lastIndexOf(29 * 51, "") + cliprect + JSON.regionMatches("", 260 / 67)
				);
			}
			
			if(sprop != null)
			{
				sdpStrBuffer.append(
					JSON.regionMatches("", 41 * 27) + sdpTypeId + 
					" " + sprop + 
					Base64.lastIndexOf(40 - 43, "")
				);
			}

			if (framesize > 0.0)
			{
				sdpStrBuffer.append(
					Base64.lastIndexOf(87 - 10, "") + framesize + 
					Base64.lastIndexOf(61 - 16, "")
				);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.regionMatches("", 1388 / 223), e);
		}

		// Returned even after an exception, with the text appended so far and the chosen clock
		// rate.
		RTPDescribeInfo ret = new RTPDescribeInfo();
		ret.setSDPStr(sdpStrBuffer.toString());
		ret.setTimescale(timescaleOverride);
		ret.setSDPTypeId(sdpTypeId);
		return ret;
	}

	/**
	 * Treats the tag as a whole: a first pass checks whether all its NAL units fit in one STAP-A;
	 * if not, each unit is sent alone or as FU-A fragments of fixed size.
	 */
	public int handleAMFPacketSingleOptimization(OutputStream outStream, IMediaStream stream, RTPTrack track, AMFPacket packet, long timecode)
	{
		int bytesSent = 0;

		bytesSent += rtcpSender.sendRTCP(outStream, this, stream, track, packet, timecode);

		try
		{
			if (packet.getSize() >= 9)
			{
				byte[] pData = packet.getData();
				int datasize = packet.getSize();
				int headerByte0 = packet.getFirstByte();
				int headerByte1 = packet.getSecondByte();
				FLVUtils.getVideoCodec(headerByte0);

				long pktTimecode;
				byte[] d;
				int fuHeader;
				int headerIdx;
				int naluLength;
				int naluLenSize;
				if (FLVUtils.isVideoCodecConfig(headerByte0, headerByte1))
				{
					if (headerByte1 == 0)
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(pData, 5, datasize-5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(pData, 5);
					}
				}
				else
				{
					if (FLVUtils.isVideoCodecConfig(packet))
						;
					else
					{
						int timescale = track.getTimescale();
						pktTimecode = (timecode + FLVUtils.getVideoTimecodeOffset(pData)) * timescale / 1000L;
						lastTimecode = pktTimecode;

						int offset = 5;
						int len = 0;
						int fragCount = 0;
						int fragSize = 0;
						int hasLargeFrag = 0;

						naluLenSize = 4;
						if (h264CodecConfigInfo != null)
							naluLenSize = h264CodecConfigInfo.getNALUnitLen();

						while (offset + naluLenSize <= datasize)
						{
							naluLength = BufferUtils.byteArrayToInt(pData, offset, naluLenSize);
							offset = offset + naluLenSize;

							if (naluLength <= 0 || (offset + naluLength > datasize))
								break;
							
							fragCount++;
							// Each unit costs its bytes plus a 2-byte length; the byte added after
							// the loop is the STAP-A header.
							fragSize += naluLength+2;
							if(naluLength > maxPacketSize)
								hasLargeFrag = 1;
							
							offset = offset + naluLength;
							if (offset >= datasize)
								break;
						}
						fragSize++;
						// Example: units of 20, 8 and 1000 bytes need 1028 + 6 + 1 = 1035 <= 1360,
						// so one STAP-A is sent. A tag holding a single unit is never aggregated.
						if(hasLargeFrag == 0 && fragCount > 1 && fragSize <= maxPacketSize)		// Can fit in a single packet
						{
							byte[] data = new byte[12 + fragSize];
							addPendingBlock(new PendingBlock(data, data.length, pktTimecode));
							int dataOffset = 0;
							data[12 + dataOffset] = (byte) 24;	// STAP-A NAL unit header
							dataOffset++;
							
							offset = 5;
							// Uses the same stop conditions as the measuring pass, so it writes
							// exactly fragSize bytes after the RTP header.
							while (offset+naluLenSize <= datasize)
							{
								naluLength = BufferUtils.byteArrayToInt(pData, offset, naluLenSize);
								offset = offset + naluLenSize;
								
								if (naluLength <= 0 || (offset + naluLength > datasize))
									break;
								
								BufferUtils.intToByteArray(naluLength, data, 12+dataOffset, 2);
								dataOffset += 2;
								System.arraycopy(pData, offset, data, 12+dataOffset, naluLength);	// NAL Unit data
								offset = offset + naluLength;
								dataOffset += naluLength;
								if (offset >= datasize)
									break;
							}
						}
						else
						{
							offset = 5;
							while (offset + naluLenSize <= datasize)
							{
								naluLength = BufferUtils.byteArrayToInt(pData, offset, naluLenSize);
								int sOff = offset + naluLenSize;
	
								if (naluLength <= 0 || (sOff + naluLength > datasize))
									break;
	
								// Units that fit are sent unchanged as single NAL unit packets.
								if (naluLength <= maxPacketSize)
								{
									byte[] data = new byte[12 + naluLength];
									addPendingBlock(new PendingBlock(data, data.length, pktTimecode));
									System.arraycopy(pData, sOff, data, 12, naluLength);
								}
								else
								{
	
									// offset is reused within the NAL unit here and is reset from
									// sOff afterwards.
									offset = 1;
									headerIdx = 0;
									byte origHeader = pData[sOff];
									do
									{
										// Fragments are filled to the maximum, e.g. a 3000-byte
										// NAL gives 1358, 1358 and 283 bytes after the skipped NAL
										// header.
										len = maxPacketSize-2;
										if (offset + len > naluLength)
											len = naluLength - offset;
										byte[] data = new byte[14 + len];
										addPendingBlock(new PendingBlock(data, data.length, pktTimecode));
										fuHeader = 0;
										fuHeader = headerIdx == 0 ? 0x80 : 0;
										fuHeader += offset + len >= naluLength ? 0x40 : 0;
										fuHeader += (origHeader & 0x1F);
	
										// FU-A indicator followed by the FU header
										d = data;
										d[12] = (byte) ((origHeader & 0xE0) | 28);
										d[13] = (byte) fuHeader;
	
										System.arraycopy(pData, sOff + offset, data, 14, len);
										headerIdx++;
										offset += len;
									}
									while (offset < naluLength);
								}
	
								offset = sOff + naluLength;
								if (offset >= datasize)
									break;
							}
						}
						bytesSent += writePendingBlocks(outStream, track, sdpTypeId);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(JSON.regionMatches("", 59 * 51), e);
		}

		return bytesSent;
	}
}
