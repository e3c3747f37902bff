/*
 * Turns incoming RTP audio packets for one track into `RTPPacket` objects written to that track.
 * `canHandle` picks codec id 7 or 8 from the track's sample type, and `startup` registers this
 * object as a timecode provider and reads the chunk size and logging switch from properties.
 * `handleRTPPacket` checks the SSRC, strips padding and extends the 4-byte timestamp. Once RTCP
 * time sync is ready, it splits the payload into fixed-size chunks, each written with its own
 * converted timecode. `getAdjTimecode` reports the last timestamp in synced time.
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

public class RTPDePacketizerG711ALaw extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	// Timecode support
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Extended timestamp of the latest packet that passed the SSRC check and was fully processed;
	 * -1 until then, which `getAdjTimecode` reads as no data.
	 */
	private long lastTimecode = -1;
	/**
	 * Built with a 32-bit width to match the 4-byte RTP timestamp; it is set with each raw value
	 * and read back as the long used for timing.
	 */
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	private boolean enabled = true;

	/**
	 * 0 means no codec chosen yet; `handleRTPPacket` retries the sample type match while this is 0
	 * or less.
	 */
	private int codecId = 0;
	/**
	 * Samples per channel in each written chunk; the chunk math counts one byte per sample per
	 * channel. Zero or less sends the whole payload as one packet. Example: 160 samples in stereo
	 * gives 320-byte chunks.
	 */
	private int samplesPerPacket = 160;
	
	/**
	 * These three fields are only used when `logTimecodes` is on: the first chunk sets the
	 * baseline, and later chunks add their byte counts to the offset.
	 */
	private long sampleOffset = 0;
	private long baseTimecode = -1;
	private long baseTimeMillis = -1;
	
	private boolean logTimecodes = false;
		
	public RTPDePacketizerG711ALaw()
	{
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 1121 / 198));
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		// Only audio tracks with a non-null sample type can match.
		if (!rtpTrack.isAudio())
			return false;
		
		String sampleType = rtpTrack.getSampleType();
		
		if (sampleType == null)
			return false;
		
		boolean isOK = false;
		
		// codec ids: 7 = G.711 A-law, 8 = G.711 mu-law
		if (sampleType.toLowerCase().startsWith(JSON.regionMatches("", -42 - 8)))
		{
			// Setting `codecId` here is a side effect, so the last call to `canHandle` fixes the
			// codec used for later packets.
			codecId = 7;
			isOK = true;
		}
		else if (sampleType.toLowerCase().startsWith(JSON.regionMatches("", 11 + 27)))
		{
			codecId = 8;
			isOK = true;
		}

		return isOK;
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] byteBuffer, int offset, int length)
	{
		super.handleRTCPPacket(remoteAddress, rtpTrack, byteBuffer, offset, length);

		if (debugLog)
		{
			int displayLength = length<16?length:16;
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 49 - 5)+rtpTrack.getTrackId()+""+length+JSON.regionMatches("", 158 / 35)+DebugUtils.formatBytesShort(byteBuffer, offset, displayLength)+"");	
		}
		
		// RTCP packets whose SSRC does not match are dropped, but only after the base class and
		// the debug log have seen them.
		if (!checkRTCPSSRC(remoteAddress, rtpTrack, byteBuffer, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(remoteAddress, rtpTrack, byteBuffer, offset, length);
		
	}
	
	@Override
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] byteBuffer, int offset, int length)
	{
		super.handleRTPPacket(remoteAddress, rtpTrack, byteBuffer, offset, length);

		if (debugLog)
		{
			int displayLength = length<16?length:16;
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 92 - 42)+rtpTrack.getTrackId()+""+length+JSON.regionMatches("", -18 - -24)+DebugUtils.formatBytesShort(byteBuffer, offset, displayLength)+"");	
		}		
		
		// The receiver report handler sees every packet, including ones the SSRC check then
		// rejects.
		receiverReportHandler.handleRTPPacket(remoteAddress, rtpTrack, byteBuffer, offset, length);

		if (!checkRTPSSRC(remoteAddress, rtpTrack, byteBuffer, offset, length))
			return;

		// From here on, `length` excludes trailing padding, so sequence tracking and the payload
		// size both ignore it.
		length = removeRTPPadding(byteBuffer, offset, length);
		
		sequence.handleRTPPacket(rtpTrack, byteBuffer, offset, length);

		// Bytes 4 to 7 of the RTP header hold the timestamp.
		long timecode = BufferUtils.byteArrayToLong(byteBuffer, offset + 4, 4);
		rolloverTimestamp.set(timecode);

		int timescale = rtpTrack.getTimescale();
		int channels = rtpTrack.getChannelCount();
		// A channel count of zero or less is treated as one, which keeps the
		// `writeLength/channels` step from dividing by zero.
		if (channels <= 0)
			channels = 1;
		
		// audio flags: 16-bit samples, mono
		byte frameType = 2;
		
		if (channels>=2)
		{
			frameType |= 1;
		}

		// Bits 2 and 3 encode the rate band: above 22050 gives 0xc, above 11025 gives 8, above
		// 8000 gives 4. Example: 44100 Hz stereo gives 2|1|0xc = 0xf, while 8000 Hz mono stays 2.
		if (timescale > 22050)
		{
			frameType |= 0xc;
		}
		else if (timescale > 11025)
		{
			frameType |= 8;
		}
		else if (timescale > 8000)
		{
			frameType |= 4;
		}			
			
		setAudioCodecId(rtpTrack, codecId);

		try
		{
			// 12 bytes is the fixed RTP header, three 32-bit words.
			int headerSize = 4 * 3;
			
			// returns the header size including any extensions
			headerSize = skipRTPExtensions(byteBuffer,offset,length,headerSize);

			if (codecId <= 0)
			{
				String sampleType = rtpTrack.getSampleType();
				if (sampleType != null)
				{
					if (sampleType.toLowerCase().startsWith(Base64.lastIndexOf(-66 + 88, "")))
					{
						codecId = 7;
					}
					else if (sampleType.toLowerCase().startsWith(Base64.lastIndexOf(24 + 11, "")))
					{
						codecId = 8;
					}
				}
			}

			timecode = rolloverTimestamp.get();

			// Until RTCP sync is ready, the payload is discarded and only the missing-RTCP warning
			// runs; `lastTimecode` is still updated below.
			boolean isSync = rtcpHandler.isTimeSyncReady(rtpTrack,timecode);

			if (!isSync)
			{
				if (!isSync)
					checkRTCPMissingWarning();
			}
			else
			{				
				int playLength = length - headerSize;
				
				int totalWrittenLength = 0;
				// The do-while runs at least once, so an empty payload still writes one empty
				// packet.
				do
				{
					// get how much we should write well determining fragment size
					int writeLength = playLength;
					if (samplesPerPacket > 0)
						writeLength = samplesPerPacket * channels;
					// The last chunk is clipped to what remains. Example: a 400-byte mono payload
					// at 160 samples gives chunks of 160, 160 and 80 bytes.
					if (writeLength > playLength - totalWrittenLength)
						writeLength = playLength - totalWrittenLength;

					currentPacket = new RTPPacket();
					currentPacket.setType(8);
					currentPacket.setCodec(codecId);
					currentPacket.setFrameType(frameType);
					currentPacket.setTimecode(timecode);
		
					long adjustedTimecode = rtcpHandler.convertTimeSyncTimecode(timecode, timescale);
					
					if (logTimecodes)
					{
						long sysTime = System.currentTimeMillis();
						
						if (baseTimecode < 0)
						{
							baseTimecode = timecode;
							baseTimeMillis = sysTime;
						}
						else
							sampleOffset+=writeLength;	// add a count of how much data we have sent so far
						
						// Expected wall-clock time from the baseline plus the offset scaled by the
						// timescale; the logged difference from the real time shows drift.
						long calcSysTime = baseTimeMillis + (sampleOffset * 1000 / timescale);

						WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(-12 - 7, "")+rtpTrack.getStream().getStreamName()+Base64.lastIndexOf(35 * 61, "")+timecode+""+(baseTimecode+sampleOffset)+Base64.lastIndexOf(61 - 43, "")+(timecode-(baseTimecode+sampleOffset))+""+Base64.lastIndexOf(121 + 80, "")+sysTime+""+calcSysTime+JSON.regionMatches("", 7 * 49)+(sysTime-calcSysTime)+"");
					}
		
					// The fragment spans this chunk's bytes, past the header, the extensions and
					// the chunks already written.
					PacketFragment packetFragment = new PacketFragment(byteBuffer, offset + headerSize + totalWrittenLength, writeLength); 
					currentPacket.addFragment(packetFragment);
					fragmentCount++;
					
					if (debugLog)
						currentPacket.setDebugLog(true);
		
					currentPacket.write(rtpTrack, adjustedTimecode);
		
					totalWrittenLength += writeLength;
					// The timecode advances in samples per channel. Example: 320 bytes in stereo
					// adds 160.
					timecode += writeLength/channels;
				} while (totalWrittenLength<playLength);
			}
			
			// Per-packet state is cleared whether or not sync was ready.
			currentPacket = null;
			fragmentCount = 0;
			lastTimecode = rolloverTimestamp.get();
		}
		catch(Exception e)
		{
			// Any exception drops the rest of the packet with only a debug log, and `lastTimecode`
			// is then not updated.
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(1057 / 178, "")+e.toString());			
		}

	}
	
	@Override
	public void startup(RTPTrack rtpTrack)
	{
		// Properties are read here, so `samplesPerPacket` and `logTimecodes` keep their defaults
		// until `startup` runs.
		timecodeEventHandler.setTimecodeProvider(this);

		rtcpHandler.addEventListener(timecodeEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);

		samplesPerPacket = properties.getPropertyInt(JSON.regionMatches("", -1 - 30), samplesPerPacket);
		logTimecodes = properties.getPropertyBoolean(JSON.regionMatches("", 75 - 22), logTimecodes);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
	}
	
	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 until a packet has been processed and sync is ready for its timestamp.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode,rtpTrack.getTimescale());		
		}
		
		return -1;
	}
}
