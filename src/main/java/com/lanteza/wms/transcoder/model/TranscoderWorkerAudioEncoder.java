/*
 * Turns decoded audio frames into encoded AAC or Vorbis packets for one named destination, or
 * forwards incoming packets unchanged, and delivers the result either to the session's packet
 * sorter or straight to the destination's publisher. The order of setup is init, then setupEncoder
 * to create the native encoder, then initializeEncoder once channels and sample rate are known.
 * Producers call addEncoderFrame or addPassThroughPacket, which queue an entry under the shared
 * lock. run drains that queue, encodes each frame natively, and hands every resulting packet to
 * the send methods. Before the first encoded packet goes out it sends a codec-config packet, and
 * the destination's flag records whether that is still needed.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

// audio worker that encodes decoded audio frames (or passes packets through) for one destination

public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase
{
	/**
	 * Destination name taken from the destination's configuration; it is used as the key for
	 * session lookups, the sorter and log context.
	 */
	private String name = null;
	private TranscoderStreamDestinationAudio streamDestination = null;
	private TranscoderSessionAudio sessionAudio = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize videoFrameSize = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	/**
	 * Native encoder handle; it stays -1 until setupEncoder gets a zero status from
	 * audioEncoderAdd.
	 */
	private long encoderId = -1;
	/**
	 * FIFO of frames or pass-through packets waiting for run; every access holds lock.
	 */
	private List<TranscoderEncodeFrameHolder> pendingFrames = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = false;
	private boolean disabled = false;
	private int codec = -1;
    /**
     * Encoder header packets joined behind a three-byte prefix by initializeEncoder;
     * sendVorbisCodecConfig attaches it to the codec info when it is not null.
     */
    private byte[] codecPrivateData = null;
	private int channels = 0;
	/**
	 * Used as the divisor when packet timecodes are turned into milliseconds; sendAACCodecConfig
	 * overwrites it with the rate read from the first encoded AAC frame.
	 */
	private int sampleRate = 0;
    private TranscoderSessionAudioEncode sessionEncode = null;
	/**
	 * Cleared after the first pass-through packet that is not a codec config, so the MP3 layer
	 * check runs at most once.
	 */
	private boolean firstPacket = true;
    private ITranscoderWorkerSorterSender sorterSender = null;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationAudio streamDestination)
	{
		// contextStr is built before super.init, while transcodingSession and the other inherited
		// fields are only read after it.
		contextStr = liveStreamTranscoder.getContextStr() + ""+ streamDestination.getDestination().getName();
		
		super.init(liveStreamTranscoder);

		this.name = streamDestination.getDestination().getName();
		this.sessionAudio = transcodingSession.getSessionAudio();
		this.sessionDestination = transcodingSession.getSessionDestination(name);

		this.sorterSender = transcodingSession.getSortAdderWorker(name);
		
		// Uses the session audio object's lock, so queue access here and the private-data update
		// in initializeEncoder are serialized with every other holder of that lock.
		this.lock = sessionAudio.getLock();

		passThrough = streamDestination.isPassThrough();
		disabled = streamDestination.isDisable();
		
		this.streamDestination = streamDestination;
		audioDecoderWorker = transcodingSession.getAudioDecoderWorker();
		codec = streamDestination.getCodec();

        sessionEncode = sessionAudio.getEncode(name);
	}
	
	/**
	 * Configures the native encoder in a fixed order: sample rate, channels, quality, bitrate,
	 * optional extra parameters, apply, optional parameter logging, initialize, and then header
	 * retrieval. Any nonzero status in a required step logs a warning and returns, so later steps
	 * are skipped. A failure while setting the extra parameters only warns and continues.
	 */
	public void initializeEncoder(int channels, int sampleRate)
	{
		long ret = 0;

		try
		{
			// The format is stored even for pass-through or disabled destinations, because the
			// send methods read channels and sampleRate.
			this.channels = channels;
			this.sampleRate = sampleRate;

			if (streamDestination.isPassThrough() || streamDestination.isDisable())
				return;
	
			long status = nativeSession.audioEncoderSetSampleRate(nativeObj, encoderId, sampleRate);
			doNativeLogging();
			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 3 * 43) + getContextStr() + Base64.lastIndexOf(17 * 45, "") + status);
				return;
			}
			
			status = nativeSession.audioEncoderSetChannels(nativeObj, encoderId, channels);
			doNativeLogging();
			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 45 - -44) + getContextStr() + Base64.lastIndexOf(61 + 76, "") + status);
				return;
			}

			status = nativeSession.audioEncoderSetQuality(nativeObj, encoderId, 1.0);
			doNativeLogging();
			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(13 * 33, "") + getContextStr() + JSON.regionMatches("", 83 + 103) + status);
				return;
			}

			status = nativeSession.audioEncoderSetBitrate(nativeObj, encoderId, streamDestination.getBitrate());
			doNativeLogging();
			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(244 / 62, "") + getContextStr() + JSON.regionMatches("", 356 / 59) + status);
				return;
			}
			
			// Extra encoder settings are resolved against the destination's codec and
			// implementation; an empty or null map skips this block entirely.
			Map<String, ? extends Object> encodingParamaters = streamDestination.getEncodingParameters();
			if (encodingParamaters != null && encodingParamaters.size() > 0)
			{
				List<TranscoderNativeParameterValue> parameterList = TranscoderNativeParameterInfo.resolveAudioEncodeParameters(encodingParamaters, streamDestination.getCodec(), streamDestination.getImplementation());										

				if (parameterList != null && parameterList.size() > 0)
				{
					TranscoderNativeParameterValue[] params = parameterList.toArray(new TranscoderNativeParameterValue[parameterList.size()]);										
					ret = nativeSession.audioEncoderSetParameterValues(nativeObj, encoderId,params);
					doNativeLogging();
					if (ret != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 659 / 99) + getContextStr() + Base64.lastIndexOf(114 + 82, "")+FLVUtils.audioCodecToString(streamDestination.getCodec())+Base64.lastIndexOf(31 + 118, "")+ret);
					}										
				}
			}

			status = nativeSession.audioEncoderApplyParameters(nativeObj, encoderId);
			doNativeLogging();
			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 27 * 33) + getContextStr() + JSON.regionMatches("", 13 * 11) + status);
				return;
			}										
			
			// Reads the values back from the native encoder after apply, so the log shows what the
			// encoder actually accepted.
			if (streamDestination.isLogEncodingParameters())
			{
				List<TranscoderNativeParameterValue> parameterList = TranscoderNativeParameterInfo.getAudioEncodeParameterListByImplementation(streamDestination.getCodec(), streamDestination.getImplementation(),true);
				if (parameterList != null && parameterList.size() > 0)
				{
					TranscoderNativeParameterValue[] params = parameterList.toArray(new TranscoderNativeParameterValue[parameterList.size()]);										
					ret = nativeSession.audioEncoderGetParameterValues(nativeObj, encoderId,params);
					doNativeLogging();
					if (ret != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 15 * 5) + getContextStr() + Base64.lastIndexOf(49 * 51, "")+FLVUtils.audioCodecToString(streamDestination.getCodec())+Base64.lastIndexOf(16 + 85, "")+ret);
					}
					else
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.info(JSON.regionMatches("", 13 - -24) + getContextStr() + Base64.lastIndexOf(33 - 42, "")); 
						for(int i = 0; i < params.length;i++)
						{
							TranscoderNativeParameterHolder holder = (TranscoderNativeParameterHolder)params[i];
							logger.info(Base64.lastIndexOf(680 / 216, "") + holder.dataTypeToString() + Base64.lastIndexOf(25 * 3, "") + holder.getDescription());
							logger.info(holder.getGroupName() + "" + holder.getVariableName()+Base64.lastIndexOf(62 + 52, "") + holder.valueToString());
						}	
					}
									
				}
			}
			
			status = nativeSession.audioEncoderInitialize(nativeObj, encoderId);
			doNativeLogging();
			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(57 * 55, "") + getContextStr() + Base64.lastIndexOf(138 / 32, "") + status);
				return;
			}
			
		    List<TranscoderPacket> packets = new ArrayList<TranscoderPacket>();
			nativeSession.audioEncoderGetHeaders(nativeObj, encoderId,packets);
			doNativeLogging();

			
			// First sums the header packet lengths, so the array can be sized once. For example,
			// headers of 30, 60 and 3000 bytes give 3090, plus 3 prefix bytes, which is 3093.
			int size = 0;
			int cnt = 0;
			for(TranscoderPacket packet : packets)
			{
				size += packet.len;
				cnt++;
			}
			if (size > 0)
			{
				size += 3;
		        codecPrivateData = new byte[size];
				int destPos = 3;
				for(TranscoderPacket packet : packets)
				{
					System.arraycopy(packet.buffer, 0, codecPrivateData, destPos, (int)packet.len);
					destPos += packet.len;
				}
				// xiph lacing
		        codecPrivateData[0] = 2;
		        // Each of the first two header lengths is stored in a single byte, and the third
		        // header's length is left implicit. This step needs at least two header packets.
		        codecPrivateData[1] = (byte)((packets.get(0).len) & 255);
		        codecPrivateData[2] = (byte)((packets.get(1).len) & 255);
				
				// The session-level encode entry is looked up again under the lock before the
				// private data and format are stored on it.
				synchronized(lock)
				{
					TranscoderSessionAudioEncode sessionEncode = sessionAudio.getEncode(name);
					if (sessionEncode != null)
					{
						sessionEncode.setAudioPrivateData(codecPrivateData);
						sessionEncode.setEncoderAudioInfo(channels, sampleRate);
					}
				}
				
			}
			
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(108 + 82, "")+getContextStr()+Base64.lastIndexOf(10 + 8, "")+ret);
        }
        
	}

	/**
	 * Creates the native encoder only for destinations that actually encode. In every case,
	 * including failures or exceptions, it then marks the encode entry as set up and notifies the
	 * transcoder.
	 */
	public void setupEncoder()
	{
		long ret = 0;

		try
		{
			if (!streamDestination.isPassThrough() && !streamDestination.isDisable())
			{
				TranscoderLongByReference encoderIdRef = new TranscoderLongByReference();
				ret = nativeSession.audioEncoderAdd(nativeObj, streamDestination.getCodec(), 0L, encoderIdRef);
				if (ret != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 1224 / 224)+getContextStr()+JSON.regionMatches("", -5 - -8)+ret);
				}
				else
				{
			 		// The returned id is used as a key in the session's log context map, so native
			 		// log output can be tied to this destination name.
			 		encoderId = encoderIdRef.value;
			 		
			 		// map the native encoder id to this destination for logging
			 		transcodingSession.addLogContextMap(Base64.lastIndexOf(112 + 111, "")+encoderId, name);

			 		doNativeLogging();
				}
			}
		}
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(1552 / 225, "")+getContextStr()+Base64.lastIndexOf(919 / 230, "")+ret);
        }

        sessionEncode.setSetup(true);
        liveStreamTranscoder.notifySessionAudioEncodeSetup(sessionEncode);
	}

	/**
	 * Builds one summary line from the destination name, the bitrate and the current codec info.
	 * It is logged only when getAndSetLogStop() returns false.
	 */
	private final void logEncoderInfo()
	{
        MediaCodecInfoAudio codecInfoAudio = sessionEncode.getCodecInfo();

        StringBuffer sb = new StringBuffer();

        sb.append(JSON.regionMatches("", 9 - 20)+name+Base64.lastIndexOf(39 * 11, ""));
        sb.append(JSON.regionMatches("", 45 * 53)+streamDestination.getBitrate()+Base64.lastIndexOf(108 + 125, ""));

        if (codecInfoAudio != null)
        {
        	sb.append(JSON.regionMatches("", 53 * 49)+FLVUtils.audioCodecToString(codecInfoAudio.getCodecId())+Base64.lastIndexOf(33 * 13, ""));
        	// For codec id 10 or 2, the object type is printed as an AAC profile name; any other
        	// codec shows the raw number.
        	sb.append(Base64.lastIndexOf(81 + 24, "")+((codecInfoAudio.getCodecId() == 10 || codecInfoAudio.getCodecId() == 2)?AACUtils.profileObjectTypeToString(codecInfoAudio.getAudioObjectType()):""+codecInfoAudio.getAudioObjectType())+JSON.regionMatches("", -21 - 14));
        	sb.append(JSON.regionMatches("", 109 + 98)+codecInfoAudio.getAudioSampleFrequency()+Base64.lastIndexOf(46 - 28, ""));
        	sb.append(JSON.regionMatches("", 8 + 9)+codecInfoAudio.getAudioChannels());
        }
        if (!streamDestination.getAndSetLogStop())
        	WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).info(sb.toString(),null, Base64.lastIndexOf(55 + 25, ""), "", 200 , liveStreamTranscoder.getStreamName());

        
	}
	
	/**
	 * Queues the packet and calls runIfNeeded while still holding the lock, so the new entry is
	 * visible to run's next check of the queue.
	 */
	public void addPassThroughPacket(AMFPacket amfPacket)
	{
		synchronized(lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(amfPacket));
			runIfNeeded();
		}
	}

	public void addEncoderFrame(TranscoderDecodedFrame encoderNextFrame)
	{
		synchronized(lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(encoderNextFrame));
			runIfNeeded();
		}
	}

	/**
	 * Reports no work while the worker is inactive, even if entries are still queued.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
			{
				return false;
			}
			return (pendingFrames.size() > 0);
		}
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Forwards an unmodified packet, with its own absolute timecode, to the sorter when the
	 * session has one; otherwise it goes directly to the publisher under the destination's lock.
	 * It returns true once the packet is handed on, even if no publisher exists. It returns false
	 * only when an exception is thrown before that point.
	 */
	public boolean sendPassThroughPacket(AMFPacket amfPacket)
	{
		boolean ret = false;
	
		try
		{
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			if (packetSorter != null)
			{
				// 8: audio packet type
				TranscoderPacketSorterHolder entry = new TranscoderPacketSorterHolder(sorterSender, 8, amfPacket.getAbsTimecode(), null);
				entry.addFragment(amfPacket.getData(), 0, amfPacket.getSize());

				packetSorter.addAudioPacket(name, entry);
			}
			else
			{
				
                synchronized (sessionDestination.getLock())
                {
                	Publisher publisher = sessionDestination.getPublisher();
                	if (publisher != null)
                	{
                		publisher.addAudioData(amfPacket.getData(), 0, amfPacket.getSize(), amfPacket.getAbsTimecode());
                	}
                }
			}
			
			ret = true;
			
			if (firstPacket && !FLVUtils.isAudioCodecConfig(amfPacket))
			{
				// 2: MP3
				if (FLVUtils.getAudioCodec(amfPacket) == 2)
				{
					int layer = FLVUtils.getAudioMP3Layer(amfPacket);
					// A warning is logged for MP3 packets whose reported layer is below 3; the
					// packet has already been sent by this point.
					if (layer < 3)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(882 / 191, "")+getContextStr()+JSON.regionMatches("", 1588 / 231)+layer+JSON.regionMatches("", -46 - 41));
					}
				}
				firstPacket = false;
			}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 45 + 87)+getContextStr()+JSON.regionMatches("", 1000 / 231) , e);
        }
        
		return ret;
	}

	public boolean sendAACFrame(TranscoderPacket encodedPacket)
	{
		return sendAACFrame(encodedPacket,null);
	}

	/**
	 * Sends either an encoded AAC frame or, when codecConfig is given, only those config bytes
	 * with the packet's timecode. Packets of 7 bytes or fewer are dropped and return false.
	 * Delivery errors are logged by the inner catch but still return true.
	 */
	public boolean sendAACFrame(TranscoderPacket encodedPacket, byte[] codecConfig)
	{
		boolean ret = false;
		
		try
		{
			if (encodedPacket.buffer != null && encodedPacket.len > 0 && encodedPacket.len > 7)
			{
				byte[] inbuf = null;
				int inbufOffset = 0;
				int inbufLength = 0;
				
				byte[] frameCodecConfig = null;
				if (codecConfig == null)
				{
					inbuf = encodedPacket.buffer;
					inbufOffset = 7; // skip the 7-byte ADTS header
					// For example, a 200-byte packet yields a 193-byte payload. With the two-byte
					// frame prefix, 195 bytes go to startAudioData.
					inbufLength = (int)(encodedPacket.len - inbufOffset);
					frameCodecConfig = new byte[2];
					// Encoded frames carry 1 in the second prefix byte, while sendAACCodecConfig
					// builds config packets with 0 there.
					frameCodecConfig[0] = (byte)0xAF;
					frameCodecConfig[1] = 1;
				}
				else
				{
					inbuf = codecConfig;
					inbufLength = inbuf.length;
				}					
	
				// Converts the packet timecode to milliseconds as roughly
				// timecode*1000/sampleRate. For example, 22050 at 44100 Hz gives
				// (220500000+5)/441000 = 500. A sampleRate of 0 throws here, and the outer catch
				// returns false.
				long timecode = ((encodedPacket.timecode * 10000) +10/2)/(sampleRate*10);
				
	            try
	            {
	    			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
	    			if (packetSorter != null)
	    			{
	    				TranscoderPacketSorterHolder entry = new TranscoderPacketSorterHolder(sorterSender, 8, timecode, null);
	    				
	                    if (frameCodecConfig != null)
	                    	entry.addFragment(frameCodecConfig, 0, frameCodecConfig.length);
	                    
	                    entry.addFragment(inbuf, inbufOffset,inbufLength);
	                    
	    				packetSorter.addAudioPacket(name, entry);
	    			}
	                else
	                {
		                synchronized (sessionDestination.getLock())
		                {								
		                	Publisher publisher = sessionDestination.getPublisher();
						
		                	if (publisher != null)
		                	{
		                		int totalBufSize = inbufLength + (frameCodecConfig==null?0:frameCodecConfig.length);
			                	// The publisher is told the full size first, then receives the
			                	// prefix and the payload as increments that add up to that size.
			                	publisher.startAudioData(totalBufSize, timecode);
			                    
			                    if (frameCodecConfig != null)
			                    	publisher.addAudioDataInc(frameCodecConfig, 0, frameCodecConfig.length);
			                    
			                    publisher.addAudioDataInc(inbuf, inbufOffset,inbufLength);
			                }
	                    }
	                }
                
                }
                catch (Exception e)
                {
                	WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", -3 - -55)+getContextStr()+JSON.regionMatches("", 134 / 38) , e);
                }		
	            ret = true;
			}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 640 / 118)+getContextStr()+Base64.lastIndexOf(1031 / 185, "") , e);
        }
        
        return ret;
    }

	public boolean sendVorbisFrame(TranscoderPacket encodedPacket)
	{
		return sendVorbisFrame(encodedPacket,null);
	}
	
	
	/**
	 * Works like sendAACFrame but has no header to skip: the whole packet buffer, or the given
	 * config, is sent. The prefix uses 0x90 for frames, and the buffer's full length is used
	 * rather than len.
	 */
	public boolean sendVorbisFrame(TranscoderPacket encodedPacket, byte[] codecConfig)
	{
		boolean ret = false;
		
		try
		{
			if (encodedPacket.buffer != null && encodedPacket.len > 0)
			{
				byte[] inbuf = null;
				
				byte[] frameCodecConfig = null;
				if (codecConfig == null)
				{
					inbuf = encodedPacket.buffer;
					
					frameCodecConfig = new byte[2];
					frameCodecConfig[0] = (byte)0x90;
					frameCodecConfig[1] = 1;
				}
				else
				{
					inbuf = codecConfig;
				}					
	
				long timecode = ((encodedPacket.timecode   * 10000) +10/2)/(sampleRate*10);
				
	            try
	            {
	    			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
	    			if (packetSorter != null)
	    			{
	    				TranscoderPacketSorterHolder entry = new TranscoderPacketSorterHolder(sorterSender, 8, timecode, null);
	    				
	                    if (frameCodecConfig != null)
	                    	entry.addFragment(frameCodecConfig, 0, frameCodecConfig.length);
	                    
	                    entry.addFragment(inbuf, 0,inbuf.length);
	                    
	    				packetSorter.addAudioPacket(name, entry);
	    			}
	                else
	                {
		                synchronized (sessionDestination.getLock())
		                {								
		                	Publisher publisher = sessionDestination.getPublisher();
						
		                	if (publisher != null)
		                	{
		                		int totalBufSize = inbuf.length + (frameCodecConfig==null?0:frameCodecConfig.length);
			                	publisher.startAudioData(totalBufSize, timecode);
			                    
			                    if (frameCodecConfig != null)
			                    	publisher.addAudioDataInc(frameCodecConfig, 0, frameCodecConfig.length);
			                    
			                    publisher.addAudioDataInc(inbuf, 0,inbuf.length);
			                }		                	
	                    }
	                }
    			}
	            catch (Exception e)
	            {
	            	WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 50 - 21)+getContextStr()+Base64.lastIndexOf(748 / 134, "") , e);
	            }		
	            
	            ret = true;
			}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 27 * 23)+getContextStr()+JSON.regionMatches("", -36 - 1) , e);
        }
        
        return ret;
    }

	/**
	 * Publishes Vorbis codec info (codec id 9, with channels, sample rate and the laced private
	 * data) to the encode entry, the destination and the transcoder. It logs it, then sends a
	 * config packet with the same timecode as the given packet. It returns true whenever nothing
	 * throws, whatever sendVorbisFrame returns.
	 */
	public boolean sendVorbisCodecConfig(TranscoderPacket packet)
	{
		boolean ret = false;
		
		try
		{
	        MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
	        audioCodecInfo.setCodecId(9);
	        audioCodecInfo.setAudioChannels(channels);
	        audioCodecInfo.setAudioSampleFrequency(sampleRate);
	        if (codecPrivateData != null)
	        	audioCodecInfo.setCodecConfig(codecPrivateData);
	        long timecode = ((packet.timecode * 10000) +10/2)/(sampleRate*10);
			sessionEncode.setCodecInfo(audioCodecInfo);
	        sessionDestination.updateEncodeCodecInfoAudio(timecode,audioCodecInfo);
	        liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionEncode,audioCodecInfo);

	        logEncoderInfo();
	        
	        byte audioCodecConfig[] = WebMUtils.audioCodecConfigToWebMTrack(audioCodecInfo, 0, 2);
			// The first two bytes of the WebM track config are replaced with the config prefix
			// before it is sent.
			audioCodecConfig[0] = (byte)0x9F;
			audioCodecConfig[1] = 0;
	        
			sendVorbisFrame(packet, audioCodecConfig);
	       		        
	        ret = true;
        }
        catch (Exception e)
        {
	    	WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 45 * 31) + getContextStr() + Base64.lastIndexOf(11 * 59, "") , e);
        }
		return ret;
	}
	
	/**
	 * Reads the first encoded AAC frame to get its sample rate and profile, and builds a two-byte
	 * codec config from it. It returns false before anything is sent if the buffer is null or the
	 * frame cannot be decoded. The channel count comes from initializeEncoder, not from the frame.
	 */
	public boolean sendAACCodecConfig(TranscoderPacket packet)
	{
		boolean ret = false;
		
		try
		{
			if (packet.buffer == null)
				return false;
			
		    AACFrame frame = AACUtils.decodeFrame(packet.buffer, 0L);
		    if (frame == null)
		    	return false;

		    // Later timecode conversions in this worker use the frame's own rate from here on,
		    // instead of the rate passed to initializeEncoder.
		    sampleRate = frame.getSampleRate();
		    
		    byte[] codecConfig = new byte[2];
			AACUtils.encodeAACCodecConfig(frame, codecConfig, 0);
	    
		    MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
	        audioCodecInfo.setCodecId(10);
	        audioCodecInfo.setAudioChannels(channels);
	        audioCodecInfo.setAudioSampleFrequency(frame.getSampleRate());
	        audioCodecInfo.setAudioObjectType(frame.getProfileObjectType());
			audioCodecInfo.setCodecConfig(codecConfig);
		    
	        long timecode = ((packet.timecode * 10000) +10/2)/(sampleRate*10);

			sessionEncode.setCodecInfo(audioCodecInfo);
		    sessionDestination.updateEncodeCodecInfoAudio(timecode,audioCodecInfo);
	        liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionEncode,audioCodecInfo);


	        logEncoderInfo();

		    // The config packet is the two-byte prefix, with 0 in the second byte, followed by the
		    // two config bytes: four bytes in total.
		    byte[] audioCodecConfig = new byte[codecConfig.length+2];
			audioCodecConfig[0] = (byte)0xAF;
			audioCodecConfig[1] = 0;
			
			System.arraycopy(codecConfig, 0, audioCodecConfig, 2, codecConfig.length);
			
	        sendAACFrame(packet, audioCodecConfig);
			ret = true;
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 63 * 27)+getContextStr()+Base64.lastIndexOf(-11 - -58, "") , e);
        }
				
		return ret;
	}
	
	/**
	 * Sets the codec id on the publisher's stream under the destination's lock; nothing happens
	 * when no publisher is attached yet.
	 */
	public void setPublishCodec(int codec)
	{
        synchronized (sessionDestination.getLock())
        {
        	Publisher publisher = sessionDestination.getPublisher();
        	if (publisher != null)
        		publisher.getStream().setPublishAudioCodecId(codec);
        }
	}

	/**
	 * Takes one entry at a time from the queue under the lock, and does the encoding and sending
	 * outside it. The loop ends when the worker becomes inactive, the queue is empty, or
	 * cycleCount passes maxCycleCount. In each case isRunning is cleared and runIfNeeded is called
	 * before returning. For example, with maxCycleCount 10, at most 11 entries are handled per
	 * call.
	 */
	@Override
	public void run()
	{
		int cycleCount = 0;
	
		// The total frame count is read once per run call and used as the modulus for decoder
		// frame indexes.
		long globalMaxFrameCount = sessionAudio.getDecoderTotalFrames();
		
		while (true)
		{
			try
			{
				TranscoderEncodeFrameHolder entry = null;
				synchronized (lock)
				{
					if (!active || cycleCount > maxCycleCount)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				
					if (pendingFrames.size() > 0)
					{
						cycleCount++;
						entry = pendingFrames.remove(0);
					}
					else
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}
				if (entry.encoderNextFrame != null)
				{
					// A disabled destination skips encoding, but the frame is still marked done
					// below, so the decoder is not held up.
					boolean doTriggerFrame = !disabled;
					if (doTriggerFrame)
					{
						try
						{
							List<TranscoderPacket> packets = new ArrayList<TranscoderPacket>();
							
							incFrameCount();
						
							// The decoder frame index is reduced modulo the total, so index 1030
							// with 1024 total frames gives slot 6. Any packets the encoder
							// produces are appended to packets.
							nativeSession.audioEncoderAddSampleBuffer(nativeObj, encoderId, (entry.encoderNextFrame.decoderNextFrame % globalMaxFrameCount), packets);
							doNativeLogging();
							
							for(TranscoderPacket packet : packets)
							{
								// While the destination still needs codec config, it is sent
								// before the packet. If it succeeds, doSend becomes false and the
								// same packet is then sent as a normal frame. If it fails, the
								// flag stays set, that packet is not sent, and the next packet
								// tries again.
								boolean doSend = sessionDestination.isSendPublisherCodecConfigAudio();
								if (doSend)
								{
									setPublishCodec(codec);
									
			                        switch(codec)
				                    {
				    	                case 9: // Vorbis
				    	                	if (sendVorbisCodecConfig(packet))
				    	                		doSend = false;
				    	                	break;
									
									    case 10: // AAC
					                		if (sendAACCodecConfig(packet))
					                			doSend = false;
				    	                	break;
				    	                	
				    	                // For codecs other than 9 and 10 the flag is cleared, and
				    	                // the frame switch below has no case for them, so their
				    	                // packets are not sent.
				    	                default:
				    	                	doSend = false;
				    	                	break;
				                    }
			                        sessionDestination.setSendPublisherCodecConfigAudio(doSend);
								}
								
								if (!doSend)
								{
				                    switch(codec)
				                    {
				    	                case 9:
				    	                	sendVorbisFrame(packet);
				    	                	break;
									
									    case 10:
				    	                	sendAACFrame(packet);
				    	                	break;
									}
			                    }
			                }
							
	    				}
	                    catch (Exception e)
	                    {
	                        WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.lastIndexOf(-13 - 54, "")+getContextStr()+JSON.regionMatches("", 425 / 111)  , e);
	                    }

					}					
					// This runs even if encoding threw, because the inner catch handles that
					// exception, so the decoder always learns that this frame was processed.
					audioDecoderWorker.markEncoderFrameDone(entry.encoderNextFrame.decoderNextFrame);
				}
				if (entry.packet != null)
				{
					sendPassThroughPacket(entry.packet);
				}
				
				// Called after every entry, whether it was an encoded frame or a pass-through
				// packet.
				sessionDestination.sendOnMetadataUpdate();
			}
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.regionMatches("", 1207 / 176)+getContextStr()+JSON.regionMatches("", 577 / 100)  , e);
            }		
		}
	}

	public boolean isPassThrough()
	{
		return passThrough;
	}
}
