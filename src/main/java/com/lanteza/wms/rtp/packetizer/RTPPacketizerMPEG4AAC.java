/*
 * Turns AAC frames carried in AMF packets into RTP payloads. Small frames are queued in
 * pendingFragments and later emitted as one aggregate packet that has one AU header per frame. A
 * frame too large for one packet is instead split into fragment packets, each carrying the full AU
 * size. handleAMFPacket drives this: it sends RTCP first, learns the sample rate and samples per
 * frame from the stream's codec config packet when needed, and keeps a sample-accurate timecode;
 * flushPackets emits any group still queued. getDescribeInfo builds the SDP lines and also sets
 * the timescale and channels that handleAMFPacket later reads.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Payload byte budget, not counting the 12-byte RTP header, used both to decide when a frame
	 * must be fragmented and when a queued group is full.
	 */
	protected int maxPacketSize = 1360;
	
	/**
	 * Frames waiting for the next aggregate packet, each recorded as buffer, offset and length;
	 * emptied only by addAggregateBlock.
	 */
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();

	/**
	 * Most frames per aggregate packet: the check runs before a frame is added, so with 4 a group
	 * never exceeds 4 frames. May be replaced once from a stream property on the first packet.
	 */
	protected int maxAudioGroupSize = 4;
	
	/**
	 * pendingCount and pendingSize track the number and summed byte length of pendingFragments;
	 * pendingTimecode is the first queued frame's timecode, or -1 when nothing is queued. Every
	 * path that writes the group resets all three.
	 */
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	protected long pendingTimecode = -1;
	
	/**
	 * Samples per second, negative until learned from getDescribeInfo or the stream's codec
	 * config.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	/**
	 * Samples per AAC frame, used to advance the running timecode from one frame to the next.
	 */
	protected int sampleCount = 1024;

	protected long lastTimecode = -1;

	/**
	 * Running timeline: the sample rate it was started with and the timecode of the last frame; a
	 * change of rate restarts it.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	
	protected boolean inited = false;
	
	public RTPPacketizerMPEG4AAC()
	{
		super();
		this.sdpTypeId = 96;
	}

	@Override
	public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long ts)
	{
		// Done once, on the first packet; inited is set even when the stream or its properties are
		// null, so the default group size then stays.
		if(inited == false)
		{
			if(stream != null)
			{
				WMSProperties props = stream.getProperties();
				if(props != null)
					maxAudioGroupSize = props.getPropertyInt(JSON.regionMatches("", 38 + 48),maxAudioGroupSize);
			}
			inited = true;
		}
		
		int writeSize = 0;
		// RTCP goes out before any media and runs even for packets that are later ignored.
		writeSize += rtcpSender.sendRTCP(out, this, stream, rtpTrack, amfPacket, ts);
		try
		{
			// At least two FLV audio header bytes plus two bytes of data are needed.
			if (amfPacket.getSize() >= 4)
			{
				int firstByte = amfPacket.getFirstByte();
				amfPacket.getSecondByte();

				FLVUtils.getAudioCodec(firstByte);
				// Codec config packets produce no RTP output.
				if(!FLVUtils.isAudioCodecConfig(amfPacket))
				{
					// If the timescale is still unknown, the stream's config packet is decoded
					// from offset 2, past its FLV header bytes. If that fails, frames are dropped
					// until a timescale is known.
					if(timescale<0)
					{
						AMFPacket codecAmfPacket = stream.getAudioCodecConfigPacket(ts);
						if(codecAmfPacket != null && codecAmfPacket.getSize() >= 4)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecAmfPacket.getData(),2);
							if(aacFrame != null)
							{
								timescale = aacFrame.getSampleRate();
								channels = aacFrame.getChannels();
								sampleCount = aacFrame.getSampleCount();
							}
						}
					}
					
					if(timescale>0)
					{
						// Milliseconds to samples, e.g. ts 1000 at 44100 Hz gives 44100.
						long timecode = Math.round((ts*timescale)/1000.0);
						if(lastAACSampleRate == -1 || lastAACSampleRate != timescale)
						{
							lastAACSampleRate = timescale;
							lastAACTimecode = Math.round((ts*lastAACSampleRate)/1000.0);
						}
						else
						{
							// Continue the sample-count timeline while it stays within 1ms of the packet time
							long nextTimecode = lastAACTimecode + (long)sampleCount;
							// Example: lastAACTimecode 44100 plus 1024 samples gives 45124, which
							// is 1023.2 ms and rounds to 1023. A ts of 1022 to 1024 keeps the
							// sample-accurate 45124; any other ts resyncs the timeline to ts.
							long rawFlvTimecode = Math.round((nextTimecode*1000.0)/lastAACSampleRate);
							int diff = (int)Math.abs(rawFlvTimecode - ts);
							if(diff<=1)
							{
								timecode = nextTimecode;
								lastAACTimecode = nextTimecode;
							}
							else
								lastAACTimecode = Math.round((ts*lastAACSampleRate)/1000.0);
						}
						
						byte[] flvBuffer = amfPacket.getData();
						// Frame data starts after the two FLV audio header bytes.
						int flvBufferPos = 2;
						int flvBufferLen = amfPacket.getSize()-flvBufferPos;
						// AU size shifted left 3, i.e. length times 8, as written into the 16-bit
						// AU header field.
						int auSizeBits = flvBufferLen<<3;

						// Check size and packetize
						if (4 + flvBufferLen > maxPacketSize)
						{
							// The frame plus the 4-byte AU header section is larger than the
							// budget. The queued group is written first so packet order follows
							// frame order.
							addAggregateBlock(out, pendingCount, pendingSize, pendingTimecode);
							writeSize += writePendingBlocks(out, rtpTrack, sdpTypeId);

							pendingCount=0;
							pendingSize=0;
							pendingTimecode=-1;

							int maxFragmentSize = maxPacketSize - 2 - 2; // Max packet size, minus fragmentation header, and atleast second AU Header
							// Ceiling division: e.g. 3000 bytes with maxFragmentSize 1356 needs 3
							// fragments.
							int fragmentCount = (flvBufferLen / maxFragmentSize) + ((flvBufferLen % maxFragmentSize) > 0 ? 1 : 0);
							// Spreads data evenly across the fragments rather than filling each
							// one: 3000 bytes in 3 fragments gives 1000 each.
							int fragmentSize = (flvBufferLen / fragmentCount) + (flvBufferLen % fragmentCount > 0 ? 1 : 0);
							int pos = 0;
							int c=0;
							
							// 12 byte RTP header plus 4 bytes of AU header section
							int fragmentMaxDataSize = 12+4;
							
							// One RTP packet per pass; bytes 0-11 of each buffer are not filled
							// here.
							do
							{
								// Clips the last fragment: 3001 bytes gives fragments of 1001,
								// 1001 and 999.
								if(pos + fragmentSize > flvBufferLen)
									fragmentSize = flvBufferLen - pos;

								int pendingDataSize = fragmentMaxDataSize+fragmentSize;
								byte[] pendingBuffer = new byte[pendingDataSize];
								// This path uses ts*timescale/1000 with integer division, not the
								// smoothed timecode, and every fragment of the frame shares it.
								PendingBlock pendingBlock = new PendingBlock(pendingBuffer, pendingDataSize, ts * timescale / 1000);
								addPendingBlock(pendingBlock);
								
								// AU header section length in bits, then the full AU size in bits
								BufferUtils.intToByteArray(2<<3, pendingBuffer, 12, 2);
								BufferUtils.intToByteArray(auSizeBits, pendingBuffer, 14, 2);
								System.arraycopy(flvBuffer, flvBufferPos + pos, pendingBuffer, 16, fragmentSize);

								pos += fragmentSize;
								c++;
							}
							while (pos<flvBufferLen);
							
							// All fragments of the frame are written together, right after the
							// flushed group.
							writeSize += writePendingBlocks(out, rtpTrack, sdpTypeId);
						}
						else
						{
							// Payload size if this frame joined the group: 2-byte section length,
							// 2 bytes per AU header, then all data. E.g. 2 queued frames of 400
							// bytes in all plus a 300-byte frame gives 2+6+700=708.
							int groupBytes = 2 + 2 * (pendingCount + 1) + (pendingSize + flvBufferLen);
							// The group is closed before adding, so the current frame starts the
							// next group.
							if (pendingCount >= maxAudioGroupSize || groupBytes > maxPacketSize)
							{
								addAggregateBlock(out,pendingCount, pendingSize,pendingTimecode);
								writeSize += writePendingBlocks(out, rtpTrack, sdpTypeId);
								pendingCount=0;
								pendingSize=0;
								pendingTimecode=-1;
							}

							pendingFragments.add(new PacketFragment(flvBuffer,flvBufferPos, flvBufferLen));
							pendingCount++;
							pendingSize += flvBufferLen;

							// The group's timecode is that of its first frame.
							if(pendingTimecode < 0)
								pendingTimecode = timecode;
						}
					}
						
				}
				
			}

		}
		catch (Exception ex)
		{
			// Errors are logged and the bytes written so far are returned.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.lastIndexOf(860 / 152, ""), ex);
		}

		return writeSize;
	}

	/**
	 * Builds one aggregate packet from pendingFragments and queues it as a pending block; the
	 * caller writes it. aggregateAUSize must equal the list size, because it sets the header
	 * length while the loops follow the list. Example: frames of 200 and 300 bytes give length
	 * 14+4+500=518, section length 32 and AU headers 1600 and 2400. An empty list adds nothing.
	 */
	private final void addAggregateBlock(OutputStream out, int aggregateAUSize, int fragmentsSize, long timecode)
	{
		int fragmentCount = pendingFragments.size();
		if(fragmentCount > 0)
		{
			// RTP header, AU header section length, one AU header per fragment, then the fragments
			int packetLength = 14 + aggregateAUSize * 2 + fragmentsSize;
			int off = 0;
	
			byte[] pendingBuffer = new byte[packetLength];
			PendingBlock pendingBlock = new PendingBlock(pendingBuffer, packetLength,timecode);
			addPendingBlock(pendingBlock);
			// The multiplication binds tighter than the shift: 2 bytes per AU header, times 8 for
			// bits.
			BufferUtils.intToByteArray(aggregateAUSize * 2<<3, pendingBuffer, 12 + off, 2);	// Aggregate Unit Header Section Size
			off += 2;
			for (int i = 0; i < fragmentCount; i++)
			{
				BufferUtils.intToByteArray(pendingFragments.get(i).getLen()<<3, pendingBuffer, 12 + off, 2);
				off += 2;
			}

			for (int i = 0; i < fragmentCount; i++)
			{
				PacketFragment fragment = pendingFragments.get(i);
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), pendingBuffer, 12 + off, fragment.getLen());
				off += fragment.getLen();
			}
	
			// Only the list is cleared here; the callers reset the counters.
			pendingFragments.clear();
		}
	}

	/**
	 * Emits the partial group left at the end of a stream; it does nothing when no frames are
	 * queued.
	 */
	@Override
	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack rtpTrack)
	{
		int writeSize = 0;
		if (pendingCount > 0)
		{
			addAggregateBlock(out, pendingCount, pendingSize, pendingTimecode);
			writeSize += writePendingBlocks(out, rtpTrack, sdpTypeId);

			pendingCount=0;
			pendingSize=0;
			pendingTimecode = -1;
		}
		
		return writeSize;
	}

	/**
	 * Resets channels to 0 and takes the caller's timescale, using the config frame's rate only
	 * when that timescale is not positive. A positive timescale here means handleAMFPacket skips
	 * its own config lookup. With no usable config packet, the SDP carries a single zero byte as
	 * config.
	 */
	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket videoConfigAMFPacket, AMFPacket audioConfigAMFPacket, int trackId, int timescale)
	{
		StringBuffer sdpBuff = new StringBuffer();

		channels = 0;
		this.timescale = timescale;

		try
		{
			long initialOffset = 0;
			if (videoConfigAMFPacket != null)
				initialOffset = videoConfigAMFPacket.getAbsTimecode();

			byte[] aacCodecConfigBytes = new byte[1];
			AACFrame frame = null;
			if(audioConfigAMFPacket!=null && audioConfigAMFPacket.getSize() >= 4)
			{
				// Drops the two FLV header bytes before decoding.
				aacCodecConfigBytes = new byte[audioConfigAMFPacket.getSize() - 2];
				System.arraycopy(audioConfigAMFPacket.getData(), 2, aacCodecConfigBytes, 0, aacCodecConfigBytes.length);

				frame = AACUtils.decodeAACCodecConfig(aacCodecConfigBytes,0);
				if(frame != null)
				{
					if (this.timescale <= 0)
						this.timescale = frame.getSampleRate();
					channels = frame.getChannels();
				}
			}
			
			// The first line joins the payload type id, timescale and channel count with fixed
			// text. The second line joins the type id with the hex-encoded config bytes.
			sdpBuff.append(JSON.regionMatches("", 426 / 79) + this.sdpTypeId + Base64.lastIndexOf(803 / 163, "") + this.timescale + "" + channels + JSON.regionMatches("", 126 + 90));
			sdpBuff.append(JSON.regionMatches("", 10 - -64) + this.sdpTypeId + JSON.regionMatches("", 731 / 234) + BufferUtils.encodeHexString(aacCodecConfigBytes) + Base64.lastIndexOf(394 / 111, ""));
		}
		catch (Exception e)
		{
			// On failure, the describe info still returns whatever SDP text was built so far.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.regionMatches("", 59 * 19), e);
		}

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpBuff.toString());
		describeInfo.setTimescale(this.timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(this.sdpTypeId);

		return describeInfo;
	}

	public int getMaxAudioGroupSize()
	{
		return maxAudioGroupSize;
	}

	public void setMaxAudioGroupSize(int maxAudioGroupSize)
	{
		this.maxAudioGroupSize = maxAudioGroupSize;
	}
}
