/*
 * Rebuilds MPEG video pictures from RTP packets by gathering every packet that shares one RTP
 * timestamp into currentPacket. A change of timestamp flushes the held picture: it is formatted
 * and written with a time-synced timecode, unless it is the first one after startup. Codec
 * configuration is pulled from a flushed picture and written to the track once. Each packet's
 * video-specific header is parsed to find where the payload starts and to set the picture's frame
 * type. The RTCP event handler registered in startup calls back into getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

/**
 * 
 * MPEG2 Data Depacketizer : RFC2250
 * 
 * 
 */
public class RTPDePacketizerRFC2250MPEG2 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence					sequence = new RTPSequence();

	/**
	 * Picture under assembly; all its fragments carry the same RTP timestamp.
	 */
	private RTPPacket					currentPacket = null;
	private boolean						waitForFirstEnd = false;
	/**
	 * Widened timestamp of the last packet whose header parsed fully; -1 until then.
	 * getAdjTimecode reads it.
	 */
	private long						lastTimecode = -1;	
	private RTCPEventHandlerGeneric		timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong				timestamp = new RolloverLong(32);
	
	/**
	 * True until the first timestamp change, so the first picture, which may have started
	 * mid-stream, is dropped rather than written.
	 */
	private boolean						resyncNeeded = true;

	/**
	 * Cached once found and reused for formatting every later picture.
	 */
	private byte[]						codecConfig = null;
	/**
	 * Cleared after the config is written, so it is sent to the track only once.
	 */
	private boolean						codecConfigPending = true;

	private String						dumpFilePath = JSON.regionMatches("",10+86);
	private boolean						dumpEnabled = false;
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(-5+77,""));
		
		// When dumping is enabled, an old dump file is removed so that later appends start from an
		// empty file.
		if (dumpEnabled)
		{
			try
			{
				File fd = new File(dumpFilePath);
				if (fd.exists())
					fd.delete();
			}
			catch (Exception e)
			{
				
			}
		}
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (!rtpTrack.isVideo())
			return false;
		
		String sampleType = rtpTrack.getSampleType();
		if (sampleType != null && sampleType.toLowerCase().startsWith(JSON.regionMatches("",3*9)))
		{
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
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("",505/75)+rtpTrack.getTrackId()+""+packetLen+JSON.regionMatches("",21*37)+DebugUtils.formatBytesShort(packetBuffer,packetOffset,dlen)+"");	
		}
		
		if (!checkRTCPSSRC(remoteAddress, rtpTrack, packetBuffer, packetOffset, packetLen))
			return;
		
        rtcpHandler.handleRTCPPacket(remoteAddress, rtpTrack, packetBuffer, packetOffset, packetLen);
	}
	
	
	
	/**
	 * Only a new packet receives the timecode; an existing one is returned unchanged.
	 */
	private final RTPPacket createPacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(11);
			currentPacket.setFrameType(2);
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
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(3*41,"")+rtpTrack.getTrackId()+""+packetLen+JSON.regionMatches("",55*25)+DebugUtils.formatBytesShort(packetBuffer,packetOffset,dlen)+"");	
		}

		receiverReportHandler.handleRTPPacket(remoteAddress, rtpTrack, packetBuffer, packetOffset, packetLen);
		
		if (!checkRTPSSRC(remoteAddress, rtpTrack, packetBuffer, packetOffset, packetLen))
			return;

        packetLen = removeRTPPadding(packetBuffer, packetOffset, packetLen);
       
        sequence.handleRTPPacket(rtpTrack, packetBuffer, packetOffset, packetLen);

        // RTP timestamp from the packet header
        long dataTimestamp = BufferUtils.byteArrayToLong(packetBuffer, packetOffset + 4, 4);

        // add the rolled over timestamp to our current long timestamp 
        timestamp.set(dataTimestamp);  
        
		int timeBase = rtpTrack.getTimescale();
        
        setVideoCodecId(rtpTrack, 11);

        long timecode = timestamp.get();
        
        // Example: timestamps 9000, 9000, 12000. The first two packets build one picture, and the
        // 12000 packet flushes it before starting its own.
        if (currentPacket != null && currentPacket.getTimecode() != timecode)
        {
        	if (!resyncNeeded)
        	{
            	long time = rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(), timeBase);
            	boolean packetvalid = true;
            	
            	// Extraction is retried on each flush until a picture yields config bytes.
            	if (codecConfig == null)
            	{
            		codecConfig = MPEG2Utils.extractCodecBytes(currentPacket);
                	if (codecConfig != null)
                	{
                		MPEG2CodecConfigInfo info = MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
                		if (info != null)
                			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(-57-57,"")+info.toString());
                	}	
            	}
            	if (codecConfig != null && codecConfigPending)
            	{
            		rtpTrack.setCodecConfig(codecConfig);
            		rtpTrack.getStream().resetSentMetadataFlag();
            		RTPUtils.writeCodecConfig(rtpTrack, 11, time, codecConfig);
            		codecConfigPending = false;
            	}
            	
            	// Pictures are written only once a codec config exists and formatPacket accepts
            	// the picture.
            	packetvalid = MPEG2Utils.formatPacket(currentPacket, codecConfig);
            	
            	if (codecConfig != null && packetvalid)
            	{
            		currentPacket.write(rtpTrack, time);
            		
            		// Appends the raw fragments of each written picture to the end of the dump
            		// file.
            		if (dumpEnabled)
            		{
	            		try
	            		{
	            			File fd = new File(dumpFilePath);
	            			RandomAccessFile dumpfile = new RandomAccessFile(fd,Base64.lastIndexOf(15*45,""));
	            			dumpfile.seek(dumpfile.length());
	          				for(IPacketFragment fragment : currentPacket.getFragments())
	          				{
	          					dumpfile.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
	          				}
	          				dumpfile.close();
	            		}
	            		catch (Exception e)
	            		{
	            			
	            		}
            		}
            	}
        	}
        	
        	// Runs whether or not the picture was written, so the held picture is released on
        	// every timestamp change.
        	resyncNeeded = false;
        	currentPacket = null;
        }
        // The new picture is created before header parsing, so a packet that fails a length check
        // below still opens it.
        if (currentPacket == null)
        	currentPacket = createPacket(timecode);
        
        try
        {        	
			int headerSize = 12;

			int mbzOff = 0;
			
			headerSize = skipRTPExtensions(packetBuffer, packetOffset, packetLen, headerSize);
			
			int sscOff = 0;
			
			// Bit 2 of the first header byte marks that a four-byte block follows the basic
			// four-byte header.
			boolean newSlice = (packetBuffer[packetOffset + headerSize + mbzOff + sscOff] >> 2 & 1) == 1;
			// Skips two bytes; each length check that follows returns early, dropping the packet's
			// payload without updating lastTimecode.
			sscOff+=2;
			
			// quick check
			if ((headerSize+mbzOff+sscOff) >= packetLen)
				return;
			
			// Example: flag byte 0x8B gives B=1, E=0, S=0, A=0, T=1 and P=3.
			boolean B = (packetBuffer[packetOffset + headerSize + mbzOff + sscOff] >> 7 & 1) == 1;
			boolean E = (packetBuffer[packetOffset + headerSize + mbzOff + sscOff] >> 6 & 1) == 1;
			boolean S = (packetBuffer[packetOffset + headerSize + mbzOff + sscOff] >> 5 & 1) == 1;
			boolean A = (packetBuffer[packetOffset + headerSize + mbzOff + sscOff] >> 4 & 1) == 1;
			boolean T = (packetBuffer[packetOffset + headerSize + mbzOff + sscOff] >> 3 & 1) == 1;
			
			int P = packetBuffer[packetOffset + headerSize + mbzOff + sscOff] & 7;
			sscOff+=1;
			
			// quick check
			if ((headerSize+mbzOff+sscOff) >= packetLen)
				return;
			
			boolean FBV = (packetBuffer[packetOffset + headerSize + mbzOff + sscOff] >> 7 & 1) == 1;
			int BFC = packetBuffer[packetOffset + headerSize + mbzOff + sscOff] >> 4 & 7;
			boolean FFV = (packetBuffer[packetOffset + headerSize + mbzOff + sscOff] >> 3 & 1) == 1;
			int FFC = packetBuffer[packetOffset + headerSize + mbzOff + sscOff] & 7;
			sscOff+=1;
			
			// quick check
			if ((headerSize+mbzOff+sscOff) >= packetLen)
				return;

			// Walks past the optional blocks so the payload offset lands after them.
			if (newSlice)
			{
				// a 4 byte header follows; its flags tell which further blocks precede the payload
				boolean C = (packetBuffer[packetOffset + headerSize + mbzOff + sscOff + 0] >> 6 & 1) == 1;
				// Bit 0 of the block's fourth byte flags a further four-byte word.
				boolean hasExtraWord = (packetBuffer[packetOffset + headerSize + mbzOff + sscOff + 3] & 1) == 1;
				
				sscOff+=4;
				if ((headerSize+mbzOff+sscOff) >= packetLen)
					return;
				
				if (hasExtraWord)
				{
					sscOff+=4;
					if ((headerSize+mbzOff+sscOff) >= packetLen)
						return;
				}
				
				if (C)
				{
					// Example: n = 2 advances the offset by 8 bytes, measured from the count byte
					// itself.
					int n = packetBuffer[packetOffset + headerSize + mbzOff + sscOff] & 0xFF;	// n is the number of 4 byte entries
					
					sscOff += n << 2;		
					if ((headerSize+mbzOff+sscOff) >= packetLen)
						return;
				}
			}
			
			// P=1 maps to 1, P=3 or 4 maps to 3, and any other value keeps 2. It is set on each
			// packet, so the picture's last packet decides.
			if (currentPacket != null)
			{
				// map the picture type to a frame type
				int frameType = 2;	
				if (P==1)
					frameType = 1;
				else if (P==3 || P==4)
					frameType = 3;
				
				currentPacket.setFrameType(frameType);
				
				// Without time sync the payload is not added, so the picture is later flushed with
				// fewer fragments.
				boolean timesyncReady = rtcpHandler.isTimeSyncReady(rtpTrack,currentPacket.getTimecode());
				if (!timesyncReady)
        		{
        			if (!timesyncReady)
        				checkRTCPMissingWarning();
        		}
				else
				{
					// Zero-length payloads are skipped.
					int payloadSize = packetLen - (headerSize+mbzOff+sscOff);
					if (payloadSize > 0)
						currentPacket.addFragment(new PacketFragment(packetBuffer, packetOffset + headerSize + mbzOff + sscOff, payloadSize));
				}
			}				
			lastTimecode = timestamp.get();
        }
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("",47 - -49), e);	
		}
	}
	
	public void startup(RTPTrack rtpTrack)
	{
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);		
	}

	public void shutdown(RTPTrack rtpTrack)
	{
		
	}
	
	/**
	 * Returns -1 before any fully parsed packet or while time sync is not ready.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
		{
			long timecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode,rtpTrack.getTimescale());
			return timecode;
		}
		
		return -1;
	}
	
}
