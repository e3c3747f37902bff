/*
 * Turns RTP packets carrying MPEG-4 LATM audio into AAC frames written to the track. On the first
 * accepted packet, readStreamMuxConfig, readAudioSpecificConfig and readGASpecificConfig read the
 * track's hex config bits in order through one shared BitReader, and the result becomes a two-byte
 * AAC codec config stored on the track; if that fails, an all-default StreamMuxConfig is used.
 * Once RTCP time sync is ready, each payload is cut into frames by length-prefix bytes (type 0) or
 * a fixed length (type 1). Each frame is written with a timestamp that advances per frame. startup
 * registers this object as the RTCP timecode provider, which reads the last stored timestamp
 * through getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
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
 * Stream state lives in instance fields and is set on the first packet, so one instance should
 * serve a single LATM track.
 */
public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int DEFAULT_TIMESCALE = 32000;
	public static final int DEFAULT_CHANNELS = 2;
	public static final int MAX_LENTEST_COUNT = 10;
	
	/**
	 * Holds the values readGASpecificConfig reads; every field stays zero when the matching bits
	 * are absent or the read fails.
	 */
	class GASpecificConfig
	{
		int frameLengthFlag;
		int dependsOnCoreCoder;
		int coreCoderDelay;
		int extensionFlag;
		int layerNumber;
		
		public GASpecificConfig()
		{
			this.frameLengthFlag = 0;
			this.dependsOnCoreCoder = 0;
			this.coreCoderDelay = 0;
			this.extensionFlag = 0;
			this.layerNumber = 0;
		}
		
		@Override
		public String toString()
		{
			// Builds a one-line dump of the fields for debug and warning logs; the labels come
			// from library string lookups.
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.lastIndexOf(41 * 19,""));
			sb.append(Base64.lastIndexOf(746 / 152,"")+this.frameLengthFlag);
			sb.append(JSON.regionMatches("",-55 - 57)+this.dependsOnCoreCoder);
			sb.append(Base64.lastIndexOf(114 - 7,"")+this.coreCoderDelay);
			sb.append(Base64.lastIndexOf(-6 - -15,"")+this.extensionFlag);
			sb.append(JSON.regionMatches("",49 * 61)+this.layerNumber);
			sb.append("");
			return sb.toString();
		}
	}
		
	/**
	 * Holds the fields readAudioSpecificConfig reads; getCodecConfig uses samplingFrequencyIndex
	 * and channelConfiguration from it.
	 */
	class AudioSpecificConfig
	{
		int audioObjectType;
		int baseAudioObjectType;
		int samplingFrequencyIndex;
		int samplingFrequency;
		int extensionSamplingFrequencyIndex;
		int extensionSamplingFrequency;
		int channelConfiguration;
		int sbrPresentFlag;
		int extensionFlag;
		GASpecificConfig gaSpecificConfig;
		
		public AudioSpecificConfig()
		{
			this.audioObjectType = 0;
			this.baseAudioObjectType = 0;
			this.samplingFrequencyIndex = 0;
			this.samplingFrequency = 0;
			this.extensionSamplingFrequencyIndex = 0;
			this.extensionSamplingFrequency = 0;
			this.channelConfiguration = 0;
			this.sbrPresentFlag = 0;
			this.extensionFlag = 0;
			this.gaSpecificConfig = null;
		}
		
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.lastIndexOf(87 - 77,""));
			sb.append(Base64.lastIndexOf(50 + 122,"")+this.audioObjectType);
			sb.append(JSON.regionMatches("",35 * 39)+this.baseAudioObjectType);
			sb.append(JSON.regionMatches("",-24 - -49)+this.samplingFrequencyIndex);
			sb.append(Base64.lastIndexOf(251 / 50,"")+this.samplingFrequency);
			sb.append(Base64.lastIndexOf(-25 - 45,"")+this.extensionSamplingFrequencyIndex);
			sb.append(JSON.regionMatches("",35 * 59)+this.extensionSamplingFrequency);
			sb.append(Base64.lastIndexOf(19 * 47,"")+this.channelConfiguration);
			sb.append(JSON.regionMatches("",778 / 115)+this.sbrPresentFlag);
			sb.append(Base64.lastIndexOf(5 * 45,"")+this.extensionFlag);
			sb.append(Base64.lastIndexOf(63 * 35,"")+(this.gaSpecificConfig==null?Base64.lastIndexOf(1002 / 158,""):this.gaSpecificConfig.toString()));
			sb.append("");
			return sb.toString();
		}
	}

	/**
	 * A default-built instance, with frameLengthType 0 and a null audioSpecificConfig, is the
	 * fallback when the track has no usable config, so payloads are then read as length-prefixed.
	 */
	class StreamMuxConfig
	{
		int audioMuxVersion;
		int audioMuxVersionA;
		int latmValue;
		boolean allStreamsSameTimeFraming;
		int numSubFrames;
		int numProgram;
		int frameLengthType;
		int frameLengthBits;
		int bufferFullness;
		AudioSpecificConfig audioSpecificConfig;

		public StreamMuxConfig()
		{
			this.audioMuxVersion = 0; // 1 bit 
			this.audioMuxVersionA = 0; // 1 bit if audioMuxVersion == 1
			this.latmValue = 0; // (audioMuxVersion == 1) ? LatmValue() : 0;
			this.allStreamsSameTimeFraming = false; //1 bit;
			this.numSubFrames = 0; // 6 bits 
			this.numProgram = 0; // 4 bits 
			this.frameLengthType = 0; // 3 bits
			this.frameLengthBits = 0; // 9 bits
			this.bufferFullness = 0; // 8 bits 
			this.audioSpecificConfig = null;
		}
		
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.lastIndexOf(11 * 15,""));
			sb.append(JSON.regionMatches("",484 / 72)+this.audioMuxVersion);
			sb.append(Base64.lastIndexOf(628 / 91,"")+this.audioMuxVersionA);
			sb.append(Base64.lastIndexOf(19 + 18,"")+this.latmValue);
			sb.append(Base64.lastIndexOf(1209 / 206,"")+this.allStreamsSameTimeFraming);
			sb.append(JSON.regionMatches("",343 / 92)+this.numSubFrames);
			sb.append(JSON.regionMatches("",555 / 116)+this.numProgram);
			sb.append(JSON.regionMatches("",159 / 33)+this.frameLengthType);
			sb.append(Base64.lastIndexOf(115 + 85,"")+this.frameLengthBits);
			sb.append(Base64.lastIndexOf(37 + 93,"")+this.bufferFullness);
			sb.append(Base64.lastIndexOf(37 * 21,"")+(this.audioSpecificConfig==null?Base64.lastIndexOf(874 / 227,""):this.audioSpecificConfig.toString()));
			sb.append("");
			return sb.toString();
		}
		
		/** Returns the number of subframes in the mux stream. */
		public int getNumberSubFrames()
		{
			return this.numSubFrames;
		}
		
		/**
		 * Packs AAC object type 2 (0x10 is binary 00010 followed by 000) with a 4-bit sampling
		 * index and channel count; a null audioSpecificConfig gives index 5 and 2 channels. The
		 * compound += narrows to byte, so only the low bit of samplingIndex << 7 survives.
		 * Example: index 3, 2 channels gives 0x10+1=0x11, then 384 narrows to 0x80, plus 16 gives
		 * 0x90. The last three bits stay zero.
		 */
		public byte[] getCodecConfig()
		{	
			byte[] codecConfig = new byte[2];
			int samplingIndex = (audioSpecificConfig == null) ? 5 : audioSpecificConfig.samplingFrequencyIndex;
			int channelConfig = (audioSpecificConfig == null) ? 2 : audioSpecificConfig.channelConfiguration;
			
			codecConfig[0] = 0x10;
			codecConfig[0] += (samplingIndex >> 1);						//  3 bits
			codecConfig[1] = 0x00;
			codecConfig[1] += (samplingIndex << 7);						//  1bit
			codecConfig[1] += (channelConfig << 3);						//  4 bits
																		//  1 bit  - frame length flag
																		//  1 bit  - depends on core coder
																		//  1 bit  - extension flag
			return codecConfig;
		}
	}
	

	/**
	 * True until the first frame is written; the codec config is written once, stamped with that
	 * frame's timecode.
	 */
	private boolean codecConfigPending = true;
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	private RTPSequence sequenceTracker = new RTPSequence();
	/**
	 * -1 until a packet reaches the end of handleRTPPacket; getAdjTimecode returns -1 while it is
	 * unset.
	 */
	private long lastTimecode = -1L;

	/**
	 * Set on the first accepted packet and true from then on, even when the default config had to
	 * be used.
	 */
	private boolean configParsed = false;
	/**
	 * Marks that the all-default StreamMuxConfig was installed because the track config could not
	 * be loaded.
	 */
	private boolean fallbackConfig = false;
	private int unusedCounter = 0;
	private int unusedState = 0;
	private StreamMuxConfig streamMuxConfig = null;
	
	/**
	 * Built with 32 to match the 32-bit RTP timestamp field, so timestamps that wrap keep growing
	 * as a long.
	 */
	private RolloverLong timestampRollover = new RolloverLong(32);

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
    {
		super.init(rtpContext, item);
		if (debugLog)
        	WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(-18 - -28,""));
	}

	@Override
	public boolean canHandle(RTPTrack track)
    {
		// Only audio tracks whose lower-cased sample type starts with the looked-up prefix are
		// accepted; a null sample type is rejected.
		if(track.isAudio())
    	{
    		String sampleType = track.getSampleType();
    		if(sampleType != null)
    		{
    			if(sampleType.toLowerCase().startsWith(Base64.lastIndexOf(-32 - 27,"")))
    			{
    				return true;
    			}
    		}
    	}   	
    	return false;	
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] data, int offset, int length)
	{
		super.handleRTCPPacket(address, track, data, offset, length);
		
    	if (debugLog)
    	{
    		// At most the first 16 bytes are dumped, so short packets log fully and long ones are
    		// cut.
    		int maxLen = Math.min(length, 16);
    		WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(11 * 3,"")+track.getTrackId()+""+length+Base64.lastIndexOf(777 / 151,"")+DebugUtils.formatBytesShort(data, offset, maxLen)+"");
    	}

		// RTCP from a source that fails the SSRC check is dropped before rtcpHandler sees it, so
		// it cannot affect time sync.
		if (!checkRTCPSSRC(address, track, data, offset, length))
    		return;

		rtcpHandler.handleRTCPPacket(address, track, data, offset, length);
	}
	

	/**
	 * Reads a 2-bit byte count and then count+1 bytes, big-endian. Because the loop uses <=, a
	 * count of 0 still reads one byte. Example: bits 01, then bytes 0x01 and 0x02, give 0x0102 =
	 * 258.
	 */
	private final int readLatmValue(BitReader bitReader)
	{
		int bytesForValue = bitReader.getInt(2);
		int value = 0;
		for (int i = 0; i <= bytesForValue; i++) 
		{
			value = (value << 8) + bitReader.getInt(8);
		}
		return value;
	}
	
	/**
	 * Reads frameLengthFlag, dependsOnCoreCoder, a 14-bit delay only when that flag is 1, and
	 * extensionFlag, then 3 layer bits for object types 6 and 20. A zero channel configuration or
	 * a set extension flag is only logged. A read failure is logged and the partly filled object
	 * is returned.
	 */
	private final GASpecificConfig readGASpecificConfig(BitReader bitReader, AudioSpecificConfig asc)
	{
		GASpecificConfig gaSpecificConfig = new GASpecificConfig();
		
		try
		{
			gaSpecificConfig.frameLengthFlag = bitReader.getInt(1);
			gaSpecificConfig.dependsOnCoreCoder = bitReader.getInt(1);
			if (gaSpecificConfig.dependsOnCoreCoder == 1)
			{
				gaSpecificConfig.coreCoderDelay = bitReader.getInt(14);
			}
			gaSpecificConfig.extensionFlag = bitReader.getInt(1);
	
	        if (asc.channelConfiguration == 0)
	        {
        		WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("",7 * 57));
	        	// program_config_element() is not parsed
	        }
	        
	        if (asc.audioObjectType == 6 || asc.audioObjectType == 20)
	        {
	        	gaSpecificConfig.layerNumber = bitReader.getInt(3);
	        }
	        
	        
	        if (gaSpecificConfig.extensionFlag == 1)
	        {
        		WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("",11 * 17));
	        	// extension data is not parsed
	        }				
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(-14 - -46,""),e);
		}
		
		return gaSpecificConfig;
	}		
	
	/**
	 * The 5-bit object type 31 is an escape to 32 plus 6 more bits; for example 31 then 3 gives
	 * 35. Sampling index 0xF means an explicit 24-bit frequency follows; any other index is looked
	 * up in AAC_SAMPLERATES.
	 */
	private final AudioSpecificConfig readAudioSpecificConfig(BitReader bitReader)
	{
		AudioSpecificConfig asc = new AudioSpecificConfig();
		
		try
		{
			asc.audioObjectType = bitReader.getInt(5);
			if (asc.audioObjectType == 31)
			{
				asc.audioObjectType = 32 + bitReader.getInt(6);
			}
			
			asc.samplingFrequencyIndex = bitReader.getInt(4);
			if (asc.samplingFrequencyIndex == 0xF)
			{
				asc.samplingFrequency = bitReader.getInt(24);
			}
			else
			{
				asc.samplingFrequency = AACUtils.AAC_SAMPLERATES[asc.samplingFrequencyIndex];
			}
	
			asc.channelConfiguration = bitReader.getInt(4);
			
			// For type 5, baseAudioObjectType is copied while it still holds 5. The extension
			// frequency is read, and then the real object type is read in place of the 5.
			if (asc.audioObjectType == 5)
			{
				asc.baseAudioObjectType = asc.audioObjectType;
				asc.sbrPresentFlag = 1;
			
				asc.extensionSamplingFrequencyIndex = bitReader.getInt(4);
				if (asc.extensionSamplingFrequencyIndex == 0xf)
				{
					asc.extensionSamplingFrequency = bitReader.getInt(24);
				}
				else
				{
					asc.extensionSamplingFrequency = AACUtils.AAC_SAMPLERATES[asc.extensionSamplingFrequencyIndex];
				}
	
				asc.audioObjectType = bitReader.getInt(5);
				if (asc.audioObjectType == 31)
				{
					asc.audioObjectType = 32 + bitReader.getInt(6);
				}
			}
	
	        // Only the listed object types have a GA config read; any other type is logged and its
	        // config bits are not consumed.
	        switch(asc.audioObjectType)
	        {
		        case 17:
        		case 19:
        		case 20:
        		case 21:
        		case 22:
        		case 23:
				case 1:
				case 2:
				case 3:
				case 4:
				case 6:
				case 7:
				{
					asc.gaSpecificConfig = readGASpecificConfig(bitReader,asc);
					break;
				}
				
				default:
				{
	        		WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(63 * 19,"")+asc.audioObjectType);
					break;
				}
	        }
	        
	        // For these error-resilient types the extra config is only logged. Exceptions in
	        // either switch or in the reads above are caught below, and the partly filled config
	        // is returned.
	        switch(asc.audioObjectType)
	        {
		        case 17:
        		case 19:
        		case 20:
        		case 21:
        		case 22:
        		case 23:
        		case 24:
        		case 25:
        		case 26:
        		case 27:
	        		WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(64 + 6,""));
	        		// ErrorSpecificConfig() is not parsed
				    break;
				    
				default:
					break;
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("",-6 - 36),e);
		}
		
		return asc;
	}
	
	/**
	 * Always returns a non-null object, because errors are caught here. When audioMuxVersionA is
	 * 1, nothing after the version bits is read, so the default values remain.
	 */
	private final StreamMuxConfig readStreamMuxConfig(BitReader bitReader)
	{
		StreamMuxConfig streamMuxConfig = new StreamMuxConfig();
		
		try
		{
			streamMuxConfig.audioMuxVersion = bitReader.getInt(1);
	
			streamMuxConfig.audioMuxVersionA = 0;
			if (streamMuxConfig.audioMuxVersion == 1) 
			{
				streamMuxConfig.audioMuxVersionA = bitReader.getInt(1);
			}
			
	        streamMuxConfig.latmValue = 0;
	        if (streamMuxConfig.audioMuxVersionA == 0)
	        {
	        	if (streamMuxConfig.audioMuxVersion == 1) 
	        	{
	        		streamMuxConfig.latmValue = readLatmValue(bitReader);
	        	}
	        	
	        	// Only the all-streams-same-time-framing case is expected; a false value is logged
	        	// but parsing continues.
	        	streamMuxConfig.allStreamsSameTimeFraming = (bitReader.getInt(1) == 1);
	        		
	        	if (!streamMuxConfig.allStreamsSameTimeFraming)
	        		WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("",29 * 17)+streamMuxConfig.allStreamsSameTimeFraming);
	        	
	        	streamMuxConfig.numSubFrames = bitReader.getInt(6);
	
	        	streamMuxConfig.numProgram = bitReader.getInt(4);
	        	// The stream carries numProgram+1 programs and numLayer+1 layers, but the breaks
	        	// below stop after program 0, layer 0, so only that one stream's config is kept.
	        	for(int progIndex=0; progIndex<=streamMuxConfig.numProgram; progIndex++)
	        	{
	        		int numLayer = bitReader.getInt(3);
	        		for(int layerIndex=0; layerIndex<=numLayer; layerIndex++)
	        		{
	        			boolean useSameConfig = false;
	        	
	                	// The very first layer has no useSameConfig bit and always carries its own
	                	// config.
	                	if ((progIndex != 0) || (layerIndex != 0))
	                		useSameConfig = (bitReader.getInt(1) == 1);
	        	
	                	if(!useSameConfig)
	                	{
	                		// For audioMuxVersion 1, no AudioSpecificConfig is read and it stays
	                		// null, so getCodecConfig falls back to index 5 and 2 channels.
	                		if(streamMuxConfig.audioMuxVersion == 0)
	                		{
	                			streamMuxConfig.audioSpecificConfig = readAudioSpecificConfig(bitReader);
	                		}
	                		else
	                		{
	                			WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(55 * 63,""));
	                		}
	                	}
	                	
	                	// Type 0 reads an 8-bit buffer fullness, and frames are then
	                	// length-prefixed in the payload. Type 1 reads a 9-bit fixed frame length.
	                	// Other types are only logged, and handleRTPPacket later skips their
	                	// payloads.
	                	streamMuxConfig.frameLengthType = bitReader.getInt(3);
	                	
	                	if (streamMuxConfig.frameLengthType == 0)
	                	{
	                		streamMuxConfig.bufferFullness = bitReader.getInt(8);
	                	}
	                	else if (streamMuxConfig.frameLengthType == 1)
	                	{
	                		streamMuxConfig.frameLengthBits = bitReader.getInt(9);
	                	}
	                	else
	                	{
	               			WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(-31 - 31,"")+streamMuxConfig.frameLengthType);
	                	}
	                	
	            		if(numLayer > 0)
	            		{
	            			WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(-37 - -39,"")+numLayer);
	            			break;
	            		}
	        		}
	        		
	        		if(streamMuxConfig.numProgram > 0)
	        		{
	        			WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(709 / 177,"")+streamMuxConfig.numProgram);
	        			break;	        			
	        		}
	        	}
	        }			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("",127 + 27),e);
		}
		
		return streamMuxConfig;
	}

	/**
	 * Also replaces the streamMuxConfig field as a side effect. Since readStreamMuxConfig never
	 * returns null, this returns true whenever the track info exists and hex-decodes to non-null
	 * bytes. It returns false only when either of those is missing.
	 */
	private final boolean loadConfigFromTrack(RTPTrack track)
    {
		boolean ret = false;
    	String trackInfo = track.getTrackInfo(JSON.regionMatches("",3 * 63));
    	if (trackInfo != null)
    	{
    		byte codecConfig[] = BufferUtils.decodeHexString(trackInfo);
    		if (codecConfig != null)
    		{
    			BitReader bitReader = new BitReader(codecConfig);
    			try
    			{
    				streamMuxConfig = readStreamMuxConfig(bitReader);
    			}
    			catch(Exception e)
    			{
    				WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(1334 / 201,""),e);
    				return ret;
    			}
    			if(streamMuxConfig != null)
    			{
    				WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(46 + 18,"")+streamMuxConfig.toString());
    				// Stores the derived two-byte AAC config on the track; handleRTPPacket later
    				// reads it back to write it once with the first frame.
    				track.setCodecConfig(streamMuxConfig.getCodecConfig());
    				ret = true;
    			}
    		}
    	}
		return ret;
    }
	
	/**
	 * Uses the same packing as StreamMuxConfig.getCodecConfig but takes caller values. Example:
	 * index 3, 1 channel gives 0x11, then 0x80+0x08=0x88.
	 */
	public byte[] getFakeCodecConfig(int samplingIndex, int channelConfig)
	{	
		byte[] codecConfig = new byte[2];
		
		codecConfig[0] = 0x10;
		codecConfig[0] += (samplingIndex >> 1);						//  3 bits
		codecConfig[1] = 0x00;
		codecConfig[1] += (samplingIndex << 7);						//  1bit
		codecConfig[1] += (channelConfig << 3);						//  4 bits
																	//  1 bit  - frame length flag
																	//  1 bit  - depends on core coder
																	//  1 bit  - extension flag		
		return codecConfig;

	}

	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] srcBuffer, int srcOffset, int srcLength)
    {
		super.handleRTPPacket(address, track, srcBuffer, srcOffset, srcLength);
    	
		if (debugLog)
    	{
    		int maxLen = Math.min(srcLength, 16);
    		WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(504 / 83,"")+track.getTrackId()+""+srcLength+JSON.regionMatches("",61 + 99)+DebugUtils.formatBytesShort(srcBuffer, srcOffset, maxLen)+"");
    	}

		// The receiver-report handler sees every packet, including those the SSRC check drops
		// next.
		receiverReportHandler.handleRTPPacket(address, track, srcBuffer, srcOffset, srcLength);

    	if (!checkRTPSSRC(address, track, srcBuffer, srcOffset, srcLength))
    		return;

		// Padding is stripped before sequence tracking and framing, so neither counts padding
		// bytes as payload.
		srcLength = removeRTPPadding(srcBuffer, srcOffset, srcLength);
    	sequenceTracker.handleRTPPacket(track, srcBuffer, srcOffset, srcLength);
    	
    	// timestamp in rtp is the base unit of our time
    	long rtpTimestamp = BufferUtils.byteArrayToLong(srcBuffer, srcOffset+4, 4);
    	
		timestampRollover.set(rtpTimestamp);

    	// set the codec id for the track (AAC)
		setAudioCodecId(track, 10);
    	
    	// Config loading happens only once, on the first packet that passes the SSRC check; if it
    	// fails, the default config is installed and never retried.
    	if(!configParsed)
    	{
    		configParsed = loadConfigFromTrack(track);
    		if(!configParsed)
    		{
    			streamMuxConfig = new StreamMuxConfig();
    			configParsed = true;
    			fallbackConfig = true;
    		}
    	}
    	
		try
		{
	    	boolean marker = ( (srcBuffer[srcOffset+1] >> 7) & 0x01) == 1;
		   	// 12 is the fixed RTP header size; the returned length also covers any header
		   	// extension, and the payload starts right after it.
		   	int headerLength = skipRTPExtensions(srcBuffer, srcOffset, srcLength, 12);

		   	if(configParsed)
		   	{	    	
		   		int offset = 0;
		   		int packetLength = srcLength - headerLength;

		   		int timescale = track.getTimescale();
		   		long adjRTPTimestamp = timestampRollover.get();
			   	boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, adjRTPTimestamp);	   		
		   		// Until RTCP time sync is ready, the payload is dropped with a warning;
		   		// lastTimecode is still updated below.
		   		if(!timeSyncReady)
		   		{
		   			if(!timeSyncReady)
		   				checkRTCPMissingWarning();
				}
		   		else if(streamMuxConfig.frameLengthType <= 1 )// frame length types 0 and 1 are handled
		   		{
					do
			    	{
						int apauHeaderSize = 0;
						int currentFrameLength = 0;
			    		// Type 0 sums length bytes while each is 0xFF, so 0xFF 0x10 gives
			    		// 255+16=271 and moves past two bytes, while a single 0x40 gives 64. Each
			    		// length byte also shrinks packetLength, so the check below compares
			    		// against the bytes that follow.
			    		if(streamMuxConfig.frameLengthType == 0)
			    		{
			    			apauHeaderSize = 0;
			    			// frame size is in the payload so extract it
			    			do
			    			{
			    				apauHeaderSize = (int)srcBuffer[srcOffset+headerLength+offset]&0xFF;
			    				currentFrameLength += apauHeaderSize;
			    				offset+=1;
			    				packetLength-=1;
			    			}
			    			while (apauHeaderSize == 0xFF && currentFrameLength<=packetLength && packetLength>0);
			    		}
			    		else if(streamMuxConfig.frameLengthType == 1)
			    		{
			    			apauHeaderSize=0;
			    			// Type 1 has no per-frame prefix; the 9-bit value from the config is
			    			// used as the byte length of every frame.
			    			currentFrameLength = streamMuxConfig.frameLengthBits;
			    		}

			    		// A zero or overlong frame ends work on this packet; frames already
			    		// written are kept.
			    		if(currentFrameLength == 0 || currentFrameLength > packetLength)
			    		{
			    			WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(35 * 63,"")+currentFrameLength+""+packetLength);
			    			break;
			    		}

			    		// Converted from the current extended timestamp, which earlier frames of
			    		// the same packet have already advanced.
			    		long timecode = rtcpHandler.convertTimeSyncTimecode(timestampRollover.get(), timescale);
						
			    		// first time so write out the codec config since we have timecode info
			    		if(codecConfigPending)
			    		{
							byte codecConfig[] = track.getCodecConfig();
							if(codecConfig != null)
							{
								if (debugLog)
								{
									WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("",105 - 13)+DebugUtils.formatBytesShort(codecConfig));
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if(aacFrame != null)
									{
										WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("",40 + 108)+aacFrame.toString());
									}
								}
								
								RTPUtils.writeCodecConfig(track, timecode, codecConfig);
							}
							codecConfigPending = false;
			    		}
			    		
			    		// The packet keeps the raw extended RTP timestamp, while write receives
			    		// the converted timecode. The fragment points into srcBuffer rather than
			    		// holding a copy made here.
			    		RTPPacket packet = new RTPPacket();
						packet.setType(8);
			    		packet.setCodec(10);
						packet.setFrameType(15);
						packet.setTimecode(timestampRollover.get());
			    		packet.addFragment(new PacketFragment(srcBuffer, srcOffset+headerLength+offset, currentFrameLength));
			    		if (debugLog)
			    			packet.setDebugLog(true);
						packet.write(track, timecode);
			    			
						// Each frame moves the timestamp forward by the samples per frame; for
						// example, 1000 with 1024 samples gives 2024 for the next frame in the
						// same packet.
						long rolloverTimestamp = timestampRollover.get()+track.getSamplesPerFrame();
						timestampRollover.setAbs(rolloverTimestamp);
						
			    		offset+=currentFrameLength;
			    		packetLength-=currentFrameLength;
			    	} while(packetLength>0);	    		
				}
	    	}	
	    	
			// After frames are written, this is the timestamp one frame past the last one written,
			// not the packet's own timestamp.
			lastTimecode = timestampRollover.get();
		}
		catch(Exception e)
		{
			// Any failure, such as reading a length byte past the buffer end, is logged and the
			// rest of the packet dropped; counters already advanced stay advanced.
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.lastIndexOf(698 / 209,""), e);
		}
	}


	
	@Override
	public void startup(RTPTrack track)
    {
		// Must run before RTCP events arrive, so that the listener can call back into
		// getAdjTimecode on this object.
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);
        setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns -1 until a packet has been handled and time sync is ready for lastTimecode; after
	 * that, it converts the last stored timestamp with the track's timescale.
	 */
	@Override
	public long getAdjTimecode(RTPTrack track)
    {
    	long timecode = -1;
    	if(lastTimecode!=-1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
    	{
    		timecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
    	}
    	return timecode;
	}
}
