/*
 * Turns AAC frames from AMF packets into RTP payloads. Each frame becomes exactly one packet whose
 * payload starts with its length, coded as a run of 0xFF bytes plus a remainder byte. There is no
 * grouping or fragmentation, so flushPackets has nothing to emit. handleAMFPacket sends RTCP,
 * learns the rate and samples per frame from the stream's codec config, and keeps a timeline that
 * advances by sampleCount while it stays within 1 ms of the packet time. getDescribeInfo builds
 * SDP from the config packet and optional track info, generating a 6-byte mux config when none is
 * supplied. It also updates the timescale, channels and sampleCount that later packets use.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Negative until set by getDescribeInfo or learned from the stream's codec config.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	/**
	 * Samples per frame; getDescribeInfo may double it when the track's rate exceeds the config
	 * rate.
	 */
	protected int sampleCount = 1024;

	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	
	public RTPPacketizerMPEG4LATM()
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
			if (amfPacket.getSize() >= 4)
			{
				int firstByte = amfPacket.getFirstByte();
				int secondByte = amfPacket.getSecondByte();

				int audioCodec = FLVUtils.getAudioCodec(firstByte);
				// For codec id 10, only packets whose second byte is 1 carry frame data; the
				// others, such as the config packet, are skipped. Other codec ids are not filtered
				// here.
				if(audioCodec == 10 && secondByte != 1)
					return writeSize;

				// When the timescale is unknown, the stream's config packet is decoded past its
				// two FLV header bytes. If that fails, frames are dropped until a timescale is
				// known.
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
					// Example: ts 500 at 48000 Hz gives 24000 before any timeline adjustment.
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
					int flvBufferPos = 2;
					int flvBufferLen = amfPacket.getSize()-flvBufferPos;
					
					// Payload length as a run of 0xFF bytes followed by the remainder
					byte[] headerRemainder = new byte[flvBufferLen/255+1];
					// Example: 600 bytes gives FF FF 5A, so ppos is 3. The array size of
					// length/255+1 always leaves room, including the extra zero byte of the 255
					// case.
					int ppos = 0;
					int pval = flvBufferLen;
					while(pval > 255)
					{
						headerRemainder[ppos++] = (byte)0xFF;
						pval -= 255;
					}
					// An exact 255 needs a trailing 0x00, since an 0xFF byte means more length
					// follows; e.g. 255 is coded FF 00.
					if(pval == 255)
					{
						headerRemainder[ppos++] = (byte)0xFF;
						headerRemainder[ppos++] = (byte)0x00;
					}
					else
						headerRemainder[ppos++] = (byte)pval;

					// 12 bytes are left for the RTP header, then the length bytes, then the frame.
					int packetLength = 12+ppos+flvBufferLen;
					byte[] pendingBuffer = new byte[packetLength];
					// Unlike fragmented AAC, the packet takes the smoothed timecode.
					PendingBlock pendingBlock = new PendingBlock(pendingBuffer, packetLength, timecode);
					addPendingBlock(pendingBlock);
				
					System.arraycopy(headerRemainder, 0, pendingBuffer, 12, ppos);
					System.arraycopy(flvBuffer, flvBufferPos, pendingBuffer, 12+ppos, flvBufferLen);

					// Written at once: one packet per frame, with nothing kept between calls.
					writeSize += writePendingBlocks(out, rtpTrack, sdpTypeId);
				}
			}

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.lastIndexOf(603 / 143, ""), ex);
		}

		return writeSize;
	}

	@Override
	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack rtpTrack)
	{
		// Nothing is ever buffered, so there is nothing to flush.
		return 0;
	}

	/**
	 * Builds an SDP media line and an fmtp line. Values come from the audio config packet, then
	 * from the stream's audio track info when its protocol property matches a fixed string
	 * case-insensitively; the track's timescale and channel count win last.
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

			String configStr = null;
			// A negative value drops the matching fmtp field. maxAAC starts at 0, so it is emitted
			// unless the track info lacks it.
			int maxAAC = 0;
			int sizeLengthSDP = -1;
			int sampleDeltaSDP = 15;
			int sampleDeltaLengthSDP = 2;
			int sampleRateSDP = -1;
			int channelsSDP = -1;
			
			if(stream != null)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if(rtpStream != null)
				{
					RTPTrack audioTrack = rtpStream.getAudioTrack();
					if(audioTrack != null)
					{
						String audioProtocolProp = audioTrack.getTrackInfo(Base64.lastIndexOf(5 * 27, ""));
						if(audioProtocolProp != null && audioProtocolProp.equalsIgnoreCase(Base64.lastIndexOf(930 / 240, "")))
						{
							// Malformed numeric values leave the current value in place
							String audioBitrateProp = audioTrack.getTrackInfo(JSON.regionMatches("", 56 - 46));
							if(audioBitrateProp != null)
							{
								try
								{
									maxAAC = Integer.parseInt(audioBitrateProp);
								}
								catch (Exception parseEx)
								{
								}
							}
							else
								maxAAC = -1;

							// A config string from track info replaces the generated mux config.
							String configStrProp = audioTrack.getTrackInfo(Base64.lastIndexOf(5 * 35, ""));
							if(configStrProp != null)
								configStr = configStrProp;
							
							String sizeLengthProp = audioTrack.getTrackInfo(Base64.lastIndexOf(37 - -64, ""));
							if(sizeLengthProp != null)
							{
								try
								{
									sizeLengthSDP = Integer.parseInt(sizeLengthProp);
								}
								catch (Exception parseEx)
								{
								}
							}
							else
								sizeLengthSDP = -1;
							
							String sampleDeltaProp = audioTrack.getTrackInfo(Base64.lastIndexOf(59 * 29, ""));
							if(sampleDeltaProp != null)
							{
								try
								{
									sampleDeltaSDP = Integer.parseInt(sampleDeltaProp);
								}
								catch (Exception parseEx)
								{
								}
							}
							else
								sampleDeltaSDP = -1;
							
							String sampleDeltaLengthProp = audioTrack.getTrackInfo(JSON.regionMatches("", 215 / 35));
							if(sampleDeltaLengthProp != null)
							{
								try
								{
									sampleDeltaLengthSDP = Integer.parseInt(sampleDeltaLengthProp);
								}
								catch (Exception parseEx)
								{
								}
							}
							else
								sampleDeltaLengthSDP = -1;

							// Read only when the track info matched; applied after the config
							// packet has been decoded.
							sampleRateSDP = audioTrack.getTimescale();
							channelsSDP = audioTrack.getChannelCount();
						}
					}
				}
			}
  
			// Fallbacks used when there is no decodable config packet.
			int profileType = 2;            // Default to 2 for LC
			int sampleRateIndex = 4;
			int channelCnfIndex = 2;
			int frameLengthConfig = 0;
			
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
					profileType = frame.getProfileObjectType();
					sampleRateIndex = frame.getRateIndex();
					channelCnfIndex = frame.getChannelIndex();
				}
			}

			if(configStr == null)
			{
				// The fields below total 48 bits (1+1+6+4+3+5+4+4+3+1+1+1+8+6), exactly filling
				// the 6 bytes.
				byte[] configBytes = new byte[6];
				BitWriter cb = new BitWriter(configBytes);
				cb.putInt(1, 0);		// audioMuxVersion
				cb.putInt(1, 1);		// allStreamsSameTimeFraming
				cb.putInt(6, 0);		// numSubFrames
				cb.putInt(4, 0);		// numProgram
				cb.putInt(3, 0);		// numLayer
				cb.putInt(5, profileType);	// AudioObjectType
				cb.putInt(4, sampleRateIndex);	// SamplingFrequencyIndex
				cb.putInt(4, channelCnfIndex);	// ChannelConfiguration
				cb.putInt(3, frameLengthConfig);	// Frame Length Config		
				cb.putInt(1, 0);		// otherDataPresent
				cb.putInt(1, 0);		// crcCheckPresent (No checksumming )
				cb.putInt(1, 0);		// useSameStreamMux                
				cb.putInt(8, 0xff);
				cb.putInt(6, 0);      // Set fill bytes as 0
				
				// Hex-encoded, then uppercased when it is placed into fmtp.
				configStr = BufferUtils.encodeHexString(configBytes);
			}
	

			// A track rate above the current timescale doubles the samples per frame, e.g. config
			// 24000 and track 48000 turns 1024 into 2048. The track rate and channel count then
			// replace the values from the config.
			if(sampleRateSDP>0)
			{
				if(sampleRateSDP > this.timescale)
					this.sampleCount = this.sampleCount << 1;
				this.timescale = sampleRateSDP;
				channels = channelsSDP;
			}
			// The first line joins the type id, timescale and channel count with fixed text.
			sdpBuff.append(JSON.regionMatches("", 41 - -4) + this.sdpTypeId + JSON.regionMatches("", 430 / 69) + this.timescale + "" + channels + Base64.lastIndexOf(35 - -22, ""));
			
			// Each present field is appended with a leading separator; the first one is cut off
			// below.
			String fmtpStr = "";
			if(sampleDeltaSDP>=0)
				fmtpStr += JSON.regionMatches("", 120 - 48)+sampleDeltaSDP;
			if(sampleDeltaLengthSDP>=0)
				fmtpStr += Base64.lastIndexOf(39 * 55, "")+sampleDeltaLengthSDP;
			if(maxAAC>=0)
				fmtpStr += Base64.lastIndexOf(19 - -64, "")+maxAAC;
			if(configStr != null)
				fmtpStr += JSON.regionMatches("", 13 + 86)+configStr.toUpperCase();
			if(sizeLengthSDP>=0)
				fmtpStr += Base64.lastIndexOf(3 * 41, "")+sizeLengthSDP;
			if(fmtpStr.length()>0)
				fmtpStr = fmtpStr.substring(1);
			
			// The fmtp line: the type id, a space, then the joined fields.
			sdpBuff.append(Base64.lastIndexOf(27 + 25, "") + this.sdpTypeId + " " + fmtpStr + JSON.regionMatches("", 764 / 193));
		}
		catch (Exception e)
		{
			// On failure, the describe info still returns the SDP text built so far.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.regionMatches("", -24 - -63), e);
		}

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpBuff.toString());
		describeInfo.setTimescale(this.timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(this.sdpTypeId);

		return describeInfo;
	}
}
