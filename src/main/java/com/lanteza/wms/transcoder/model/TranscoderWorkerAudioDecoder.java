/*
 * Decodes one live stream's audio. AMF audio packets are queued on the shared audio session by
 * handlePacket, and run pops them under the session lock. decodePacket then works outside the
 * lock, apart from short synchronized updates to the session counters. From codec-config packets,
 * or from the first media packet, it builds codec info for the session and transcoder. It then
 * creates the native decoder, sets up the encoders, decodes a first frame to learn the real sample
 * rate and channel count, and uses those to initialize the encoders and allocate the decoder
 * buffers. Each later frame is decoded into a ring slot, and every non-pass-through encoder is
 * given a frame marker.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase {
	
	/**
	 * Source supplied in init; after the decoder is created, its log-stop flag is set.
	 */
	private TranscoderStreamSourceAudio audioSource = null;
    private TranscoderWorkerAudioEncoder audioEncoder = null;
    private TranscoderSessionAudio sessionAudio = null;
    /**
     * Stays true until a packet that updates codec info finds at least one encoder and
     * createDecoder has run; frame decoding waits on it.
     */
    private boolean decoderInitPending = true;
    /**
     * Cleared after the first packet that updates codec info has had setupEncoder called on every
     * encoder worker; frame decoding also waits on it.
     */
    private boolean encoderSetupPending = true;
    /**
     * Cleared only by createDecoder when an MP3 layer 3 stream has a sample rate outside 32000,
     * 44100 or 48000. Once cleared, no frame is decoded for the rest of the worker's life.
     */
    private boolean decodeEnabled = true;
    /**
     * Defaults to 3 until an MP3 header is parsed, and is used as the decoder implementation for
     * codec 2.
     */
    private int mp3Layer = 3;
    /**
     * Stays -1 until an MP3 header is parsed, so a layer 3 createDecoder that runs before any
     * header fails the sample-rate check.
     */
    private int mp3SampleRate = -1;
    /**
     * Counts packets rejected by validatePacket and drives the once-per-250 warning.
     */
    private long unsupportedFrameCount = 0;
    
    public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceAudio audioSource)
    {
    	contextStr = liveStreamTranscoder.getContextStr();
    	super.init(liveStreamTranscoder);

    	sessionAudio = this.transcodingSession.getSessionAudio();
    	// The worker takes the session audio lock as its own, so every synchronized block here
    	// serializes with other users of the same session object.
    	this.lock = sessionAudio.getLock();
        this.audioSource = audioSource;
    }
    
    /**
     * Runs in two native steps: create the buffers sized by the session's total decoder frames,
     * then allocate them for the source layout. A nonzero result from either step is logged as a
     * warning, and a failed create skips the allocate. Exceptions are logged, not thrown.
     */
    private final void allocateDecoderBuffers(int incodecId, int sourceAudioChannels,int sourceAudioSampleRate) {

    	try
    	{
	        long res = 0;
	        
	        res = this.nativeSession.audioDecoderBuffersCreate(this.nativeObj, this.sessionAudio.getDecoderTotalFrames());
	        this.doNativeLogging();
	        if(res != 0)
	        {
	        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(1444 / 246, "")+getContextStr()+Base64.lastIndexOf(245 / 48, "")+res);
	        }
	        else
	        {
		        // Per-codec buffer size: codecs 1, 2, 7, 8 and 11 get 2048, while codec 10 and any
		        // unlisted codec keep 1024.
		        long audioDecodeBufferSize = 1024;
		        
		        switch (incodecId) {
			        case 1:
			        	audioDecodeBufferSize = 2048;
			        	break;
			        case 2:
			        	audioDecodeBufferSize = 2048;
			        	break;
			        case 7:
			        case 8:
			        	audioDecodeBufferSize = 2048;
			        	break;
			        case 10:
			        	audioDecodeBufferSize = 1024;
			        	break;
			        case 11:
			        	audioDecodeBufferSize = 2048;
			        	break;
			        default:
			        	break;
		        }
		
		        // Channels and sample rate come from the first decoded frame, not from the codec
		        // info parsed out of the packet headers.
		        res = this.nativeSession.audioDecoderBuffersAllocate(this.nativeObj, audioDecodeBufferSize,sourceAudioChannels,sourceAudioSampleRate);
		        this.doNativeLogging();
		        if(res != 0)
		        {
		        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 123 + 78)+getContextStr()+Base64.lastIndexOf(53 - -54, "")+res);
		        }
	        }
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.lastIndexOf(246 / 64, "")+getContextStr()+JSON.regionMatches("", 504 / 132), e);
    	}
    }
    
    /**
     * True only for 32000, 44100 and 48000; for example, 22050 or the initial -1 give false.
     */
    final boolean isSupportedSampleRate(int sampleRate) {
    	boolean ret = false;
    	switch(sampleRate) {
    	case 32000:
    	case 44100:
    	case 48000:
    		ret = true;
    	}
    	return ret;
    }
    
    /**
     * Chains create, apply parameters and initialize on the native decoder, stopping at the first
     * nonzero result. Only a full success logs the codec summary and sets the source's log-stop
     * flag.
     */
    private final void createDecoder(int codecId)
    {
    	try
    	{
	        long res = 0;
	        int impl = liveStreamTranscoder.getDecoderAudioImplementation(codecId);
	        
	        // MP3: the implementation follows the detected layer
	        if(codecId == 2) {
	        	impl = this.mp3Layer;
	        	// For example, a layer 3 header at 24000 Hz disables decoding and returns before
	        	// any native call; layers other than 3 skip this check.
	        	if(impl == 3 && !isSupportedSampleRate(this.mp3SampleRate)) {
	        		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 49 * 35)+getContextStr()+JSON.regionMatches("", -9 - 43)+	this.mp3SampleRate+JSON.regionMatches("", 51 * 9));
	        		this.decodeEnabled = false;
	        		return;
	        	}
	        }
	        
	        // impl is the transcoder's configured implementation for the codec, or the MP3 layer
	        // number when the codec is 2.
	        res = this.nativeSession.audioDecoderCreate(this.nativeObj, codecId, impl);
	        this.doNativeLogging();
	        if(res != 0)
	        {
	        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 23 * 45)+getContextStr()+Base64.lastIndexOf(10 + 49, "")+res);
	        }
	        else
	        {
		        res = this.nativeSession.audioDecoderApplyParameters(this.nativeObj);
		        this.doNativeLogging();
		        if(res != 0)
		        {
		        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", -2 - -9)+getContextStr()+Base64.lastIndexOf(7 - 21, "")+res);
		        }
		        else
		        {
		        res = this.nativeSession.audioDecoderInitialize(this.nativeObj);
		        this.doNativeLogging();
		        if(res != 0)
		        {
		        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 57 * 45)+getContextStr()+JSON.regionMatches("", 532 / 155)+res);
		        }
		        else
		        {
		        	// The summary is built only when the session already has codec info; otherwise
		        	// an empty string is logged. For codecs 10 and 2 the object type is shown as
		        	// an AAC profile name, and for others as its raw number.
		        	MediaCodecInfoAudio media_codecInfoAudio = this.sessionAudio.getCodecInfo();
		        	StringBuffer out = new StringBuffer();
		        	if(media_codecInfoAudio != null){
			        	out.append(JSON.regionMatches("", 1 - 27)+FLVUtils.audioCodecToString(media_codecInfoAudio.getCodecId())+JSON.regionMatches("", 104 + 55));
			        	out.append(JSON.regionMatches("", 257 / 58)+(((media_codecInfoAudio.getCodecId() == 10)||(media_codecInfoAudio.getCodecId()==2)) ? AACUtils.profileObjectTypeToString(media_codecInfoAudio.getAudioObjectType()) : (media_codecInfoAudio.getAudioObjectType() + ""))+Base64.lastIndexOf(1098 / 207, ""));
			        	out.append(Base64.lastIndexOf(41 * 51, "")+media_codecInfoAudio.getAudioSampleFrequency() + JSON.regionMatches("", -41 + 114));
			        	out.append(Base64.lastIndexOf(34 - 41, "") + media_codecInfoAudio.getAudioChannels());
		        	}
		        	WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(out.toString()+"",null,JSON.regionMatches("", -36 - 61),"",200,liveStreamTranscoder.getStreamName());
		        	this.audioSource.setLogStop(true);
		        }
		        }
	        }
	        
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.lastIndexOf(748 / 124, "")+getContextStr()+JSON.regionMatches("", 39 * 21), e);
    	}
    }
	/**
	 * Reports work only while the worker is active, and then defers to the session audio queue;
	 * the check is done under the shared lock.
	 */
	@Override
	protected boolean isWorkWaiting() {
    	boolean ret = false;
        synchronized(this.lock)
        {
	    	if(this.active)
	    		ret = this.sessionAudio.isDecoderWorkWaiting();
        }
		return ret;
	}

    /**
     * The packet is queued and the worker nudged under the same lock, so run's pop and this push
     * cannot interleave.
     */
    public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
    {
    	synchronized(this.lock)
    	{
    		this.sessionAudio.addPacket(new TranscoderAMFPacketHolder(amfPacket));
    		this.runIfNeeded();
    	}
    }

    /**
     * Passes an encoder's completion of a decoder frame number to the session, then re-checks
     * whether the worker should run.
     */
    public void markEncoderFrameDone(long decoderNextFrame)
    {
    	synchronized(this.lock)
    	{
    		this.sessionAudio.markEncoderFrameDone(decoderNextFrame);
    		this.runIfNeeded();
    	}
    }

    /**
     * Advances the session's current decoder frame under the lock and re-checks whether the worker
     * should run.
     */
    public void incDecoderCurrentFrame()
    {
    	synchronized(this.lock)
    	{
    		this.sessionAudio.incDecoderCurrentFrame();
    		this.runIfNeeded();
    	}
    }
    
    /**
     * Loops until there is no slot, no packet, the worker is inactive or the cycle budget is
     * spent. Taking the packet happens under the lock, and decoding happens outside it.
     */
    @Override
    public void run()
    {
    	long currentTimecode = -1;

    	int cycleCount = 0;

    	while(true)
    	{
    		try
    		{
    	   		AMFPacket amfPacket = null;
    			long decoderNextFrame = -1;
    			boolean doExit = false;
    			boolean processPacket = true;
    			synchronized(this.lock)
    			{
		    		// cycleCount counts only packets that will be decoded, so skipped packets do
		    		// not use up the maxCycleCount budget.
		    		if(this.active && cycleCount <= this.maxCycleCount)
		    		{
			    		decoderNextFrame = this.sessionAudio.getDecoderNextFrame();
			    		if(decoderNextFrame < 0)
			    			doExit = true;
			    		else
			    		{
				    		TranscoderAMFPacketHolder amfPacketHolder = this.sessionAudio.popPacket();
	
				    		if(amfPacketHolder != null)
				    		{
				    			amfPacket = amfPacketHolder.packet;
				    			// With a decoder filter of 0xFF, only codec-config packets are
				    			// processed, and all other audio packets are dropped after being
				    			// popped.
				    			if(amfPacket != null && !FLVUtils.isAudioCodecConfig(amfPacket) && this.sessionAudio.getDecoderFilter() == 0xFF)
				    			    processPacket = false;
				    			if(processPacket)
				    				cycleCount++;
				    		}
				    		else
				    			doExit = true;
			    		}
		    		}
		    		else
		    			doExit =  true;
	
		    		// isRunning is cleared before runIfNeeded is called, inside the same lock, so
		    		// work queued meanwhile can start the worker again.
		    		if(doExit)
			    	{
		    			isRunning = false;
		        		this.runIfNeeded();
		    			return;
			    	}
    			}
    			
    			// Decoding runs without the lock, so handlePacket and the encoder callbacks are
    			// not blocked during native calls.
    			if(processPacket)
    				decodePacket(amfPacket,decoderNextFrame);
  	    	}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(JSON.regionMatches("", 61 * 31)+getContextStr()+Base64.lastIndexOf(692 / 126, ""), e);
			}
    	}
    }
    
    /**
     * Only codec 11 is checked, with the Speex validator; every other codec passes.
     */
    private final boolean validatePacket(int codecId, byte[] data, int offset, int len, long timecode)
    {
    	boolean ret = true;
    	
    	switch(codecId)
    	{
    	case 11:
    		ret = SpeexUtils.validatePacket(data, offset, len);
    		break;
    	}
    	return ret;
    }
    
    /**
     * Handles one popped packet. It sends the packet to pass-through encoders, updates codec info,
     * creates the decoder and sets up the encoders once, decodes the first frame to size buffers,
     * then decodes frames into ring slots. Native failures log and return early, and exceptions
     * are logged, not thrown.
     */
    private final void decodePacket(AMFPacket amfPacket, long decoderNextFrame)
    {
    	try
    	{
		    long res = 0;
		    
			long decoderTotalFrames = this.sessionAudio.getDecoderTotalFrames();
	        List<TranscoderWorkerAudioEncoder> encoderWorkers = this.transcodingSession.getAudioEncoderWorkers();
	        
	        boolean processDecode = true;
	        
	        // Only packets of type 8 are handled; a null packet, which run can hand over, does
	        // nothing.
	        if((amfPacket != null) && (amfPacket.getType() == 8))
	        {
	        	// pass through encoders
		    	if(this.sessionAudio.getPassThroughCount() > 0)
		    	{
		    		int encoderCount = 0;
		    		
		    		for(TranscoderWorkerAudioEncoder encoder : encoderWorkers)
		    		{
		    			if(encoder.isPassThrough())
		    			{
		    				encoder.addPassThroughPacket(amfPacket);
			    		}
			    		else
			    			encoderCount++;
		    		}
		    		
		    		// When every encoder is pass-through, the frame is counted as sent and all
		    		// encoder frames are marked done at once. Codec info is still updated below,
		    		// but no decoding happens.
		    		if(encoderCount == 0)
		    		{
		    			synchronized(this.lock)
		    			{
			    			this.sessionAudio.incDecoderSentFrames();
			    			this.sessionAudio.markEncoderAllFramesDone();
			    			processDecode = false;
		    			}
		    		}
		    	}
		    	
	        	boolean isEncoderInfoUpdated = false;
	    		boolean isCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
	    		byte data[] = amfPacket.getData();
	    		int inSize = amfPacket.getSize();
	    		// Offset 1 skips the leading flag byte, and codec 10 skips one more byte. For
	    		// example, a 7-byte codec-10 packet is decoded from offset 2 with length 5.
	    		int offset = 1;
	
	    		if(inSize > 2)
	    		{
	    			long timecode = amfPacket.getAbsTimecode();
	            	int codecId = FLVUtils.getAudioCodec(data[0]);
	            	if(codecId == 10)
	            		offset = 2;
	
	            	// Config packets are never decoded as frames. Only codec 10 config is parsed
	            	// into codec info, but every config packet marks the info as updated, so
	            	// decoder creation can follow.
	            	if(isCodecConfig)
	            	{
	            		res = 0;
	            		
	            		if(codecId == 10)
	            		{
	            			AACFrame aacFrame = AACUtils.decodeAACCodecConfig(data, offset);
	            			if(aacFrame != null)
	            			{
		            			// The stored config is everything after the offset, so a 7-byte
		            			// codec-10 packet stores 5 bytes.
		            			byte codecConfig[] = new byte[amfPacket.getSize() - offset];
		            			System.arraycopy(data, offset, codecConfig, 0, codecConfig.length);
	
				            	MediaCodecInfoAudio mediaCodecInfoAudio = new MediaCodecInfoAudio();
				            	mediaCodecInfoAudio.setCodecId(10);
				            	mediaCodecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
				            	mediaCodecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
				            	mediaCodecInfoAudio.setAudioChannels(aacFrame.getChannels());
				            	mediaCodecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
				            	mediaCodecInfoAudio.setCodecConfig(codecConfig);
	
				            	this.sessionAudio.setCodecInfo(mediaCodecInfoAudio);
				            	this.liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(mediaCodecInfoAudio);
	            			}
	            		}
	    	            isEncoderInfoUpdated = true;
	            	}
	            	else if(decoderInitPending || encoderSetupPending)
	            	{
	            		// Until both the decoder and the encoders are set up, codec info is
	            		// derived from the media packet itself for codecs 7, 8, 1, 2 and 11; any
	            		// other codec leaves it unchanged.
	            		switch(codecId)
		            	{
		            	case 7:
		            	case 8:
		            	{
		            		// The rate falls back to 8000 and the channel count is fixed at one,
		            		// unless the stream's RTP audio track supplies its timescale as the
		            		// rate.
		            		int samplingRate = 8000;
		            		int channelCount  = 1; // Mono
		                    String streamName = this.liveStreamTranscoder.getStreamName();
		                    if(streamName != null)
		                    {
		                        IMediaStream mediaStream = this.liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
		                        if(mediaStream != null)
		                        {
		                        	RTPStream rtpStream = mediaStream.getRTPStream();
		                        	if (rtpStream !=null) {
		                                RTPTrack audioTrack = rtpStream.getAudioTrack();
		                                if (audioTrack !=null) {
		                                	samplingRate = audioTrack.getTimescale();
                                        }
                                    }
                                }
                            }

			            	MediaCodecInfoAudio mediaCodecInfoAudio = new MediaCodecInfoAudio();
			            	mediaCodecInfoAudio.setCodecId(codecId);
			            	mediaCodecInfoAudio.setAudioObjectType(0);
			            	mediaCodecInfoAudio.setAudioSamplesPerFrame(1024);
			            	mediaCodecInfoAudio.setAudioChannels(channelCount);
			            	mediaCodecInfoAudio.setAudioSampleFrequency(samplingRate);
			            	
			            	this.sessionAudio.setCodecInfo(mediaCodecInfoAudio);
			            	this.liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(mediaCodecInfoAudio);
    	            		isEncoderInfoUpdated = true;
		            		break;
		            	}
		            	case 1:
		            	{
                            // The AC3 parse starts after the flag byte, so packets under 9 bytes
                            // are skipped and codec info stays unset.
                            if (amfPacket.getSize() < 9)
                                break;
		            		AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(amfPacket.getData(), 1, amfPacket.getSize()-1);
		            		if (ac3Frame==null)
		            			break;
			            	MediaCodecInfoAudio mediaCodecInfoAudio = new MediaCodecInfoAudio();
			            	mediaCodecInfoAudio.setCodecId(1);
			            	mediaCodecInfoAudio.setAudioObjectType(0);
			            	mediaCodecInfoAudio.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
			            	mediaCodecInfoAudio.setAudioChannels(ac3Frame.getChannels());
			            	mediaCodecInfoAudio.setAudioSampleFrequency(ac3Frame.getSampleRate());
			            	mediaCodecInfoAudio.setCodecConfig(AC3Utils.getCodecConfig(ac3Frame));
			            	
			            	this.sessionAudio.setCodecInfo(mediaCodecInfoAudio);
			            	this.liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(mediaCodecInfoAudio);
    	            		isEncoderInfoUpdated = true;
		            		break;
		            	}
		            	case 2:
		            	{
		            		if (amfPacket.getSize() < 5)
		            			break;
                            // The 4-byte MPEG audio header is copied from just after the flag
                            // byte, so at least 5 bytes are required.
                            byte[] mpegAudioHeader = new byte[4];
                            MP3HeaderData mp3headerData = new MP3HeaderData();
                            System.arraycopy(amfPacket.getData(), 1, mpegAudioHeader, 0, 4);
                            // A sync result of 0 means no usable header, so the packet leaves
                            // codec info unchanged.
                            int headerInt = MP3BufferedDecoder.syncHeader((byte)0, mpegAudioHeader, mp3headerData);
                            if (headerInt==0)
                            	break;
                            MP3BufferedDecoder.decodeHeader(headerInt, 0, mp3headerData);

                            // only single channel mode is mono
                            int channels = 2;
    						switch(mp3headerData.h_mode)
    						{
    							case 0:
    								channels = 2;
    								break;
    							case 1:
    								channels = 2;
    								break;
    							case 2:
    								channels = 2;
    								break;
    							case 3:
	    							channels = 1;
    								break;
    						}
    						
			            	MediaCodecInfoAudio mediaCodecInfoAudio = new MediaCodecInfoAudio();
			            	mediaCodecInfoAudio.setCodecId(2);
			            	mediaCodecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(mp3headerData.h_layer));
			            	mediaCodecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3headerData));
			            	mediaCodecInfoAudio.setAudioChannels(channels);
			            	mediaCodecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3headerData));
			            	
			            	// The layer and rate are kept for createDecoder, which uses them to
			            	// pick the implementation and run the rate check.
			            	this.mp3Layer = mp3headerData.h_layer;
			            	this.mp3SampleRate = MP3BufferedDecoder.frequency(mp3headerData);
			            	this.sessionAudio.setCodecInfo(mediaCodecInfoAudio);
			            	this.liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(mediaCodecInfoAudio);
    	            		isEncoderInfoUpdated = true;
		            		break;
		            	}
	            		case 11:
	            		{
			            	// Codec 11 uses fixed parameters: object type 1, 320 samples per
			            	// frame, mono, 16000 Hz.
			            	MediaCodecInfoAudio mediaCodecInfoAudioEnc = new MediaCodecInfoAudio();
			            	mediaCodecInfoAudioEnc.setCodecId(11);
			            	mediaCodecInfoAudioEnc.setAudioObjectType(1);
			            	mediaCodecInfoAudioEnc.setAudioSamplesPerFrame(320);
			            	mediaCodecInfoAudioEnc.setAudioChannels(1);
			            	mediaCodecInfoAudioEnc.setAudioSampleFrequency(16000);
			            	this.sessionAudio.setCodecInfo(mediaCodecInfoAudioEnc);
			            	this.liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(mediaCodecInfoAudioEnc);
	    	            	isEncoderInfoUpdated = true;
	            			break;
	            		}
		            	}
	            	}
	            	
	            	
            		// decoder
					if(processDecode)
					{
		            	if(isEncoderInfoUpdated)
		            	{
			            	// The decoder is only created when encoders exist. If none do,
			            	// decoderInitPending stays set and this is retried on a later updating
			            	// packet.
			            	if((this.sessionAudio.getEncoderCount() > 0) && decoderInitPending)
			                {
			            		// config decode params
			                	this.createDecoder(codecId);
	
			                	if(isCodecConfig)
			                	{
				                    // configure decoder
				            		res = this.nativeSession.audioDecoderDecodeCodecConfig(this.nativeObj, data, offset, inSize-offset);
				            		this.doNativeLogging();
		                        	if(res != 0)
		                        	{
		            					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", -27 - -36)+getContextStr()+JSON.regionMatches("", 97 - 54)+res);
		                        		return;
		                        	}
				            	}
	
			                	// Cleared even when createDecoder only logged a failure or
			                	// disabled decoding, so creation is not attempted again.
			                	decoderInitPending = false;
			                }
			            	
			            	// Encoder setup runs once, on the first packet that updates codec
			            	// info, whether or not the decoder was created.
			            	if(encoderSetupPending)
				            {
			            		// config encode params
				        		for(TranscoderWorkerAudioEncoder encoder : encoderWorkers)
					        		encoder.setupEncoder();
				        		
			            		encoderSetupPending = false;
				            }
		            	}
	
		            	// decode frames
			        	if	(
			      			!isCodecConfig &&
			      			!decoderInitPending &&
			      			!encoderSetupPending &&
			      			(this.decodeEnabled) &&
			      			(this.sessionAudio.getEncoderCount() > 0)
			      		)
			        	{
		                	// A zero result means no first frame yet. The result is reused below,
		                	// so the same packet that decodes the first frame is then decoded
		                	// again as a normal frame.
		                	res = this.nativeSession.audioDecoderIsFirstFrameDecoded(this.nativeObj);
		                	this.doNativeLogging();
		                	if(res == 0)
		                	{
			                	// decode first frame
		                		if(codecId == 7 || codecId == 8) {
		                            byte amrConfig[] = new byte[9];
		                            // As in the codec info step, the rate defaults to 8000 mono
		                            // unless the RTP audio track gives a timescale; for example,
		                            // 8000 and 1 fill the 9-byte block.
		                            int ac_audioSamplingRate = 8000;
		                            int ac_audioChannels = 1; // Mono
		                            String streamName = this.liveStreamTranscoder.getStreamName();
		                            if(streamName != null)
		                            {
		                                IMediaStream mediaStream = this.liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
		                                if(mediaStream != null)
		                                {
		                                	RTPStream rtpStream = mediaStream.getRTPStream();
		                                	if (rtpStream !=null) {
		                                        RTPTrack audioTrack = rtpStream.getAudioTrack();
		                                        if (audioTrack !=null) {
		                                        	ac_audioSamplingRate = audioTrack.getTimescale();
		                                        }
		                                    }
		                                }
		                            }

		    				    	// config block: 1, sample rate (4 bytes), channels (4 bytes)
		    				    	int offset2=0;
		                            amrConfig[offset2] = 0x01;
		                            offset2++;
		                            BufferUtils.intToByteArray(ac_audioSamplingRate, amrConfig,offset2,4);
		                            offset2+=4; 
		                            BufferUtils.intToByteArray(ac_audioChannels,amrConfig,offset2,4);
		                            // decode first frame
			                        res = this.nativeSession.audioDecoderDecodeFirstFrame(this.nativeObj, amrConfig, 0, amrConfig.length);
		                		} else
		                		res = this.nativeSession.audioDecoderDecodeFirstFrame(this.nativeObj, data, offset, inSize-offset);
		                        this.doNativeLogging();
		                        if(res != 0)
		                        {
		                        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(25 - -53, "")+getContextStr()+Base64.lastIndexOf(7 * 9, "")+res);
		                        	return;
		                        }

	                        	// get source specs and allocate buffers
	                        	res = this.nativeSession.audioDecoderIsFirstFrameDecoded(this.nativeObj);
	                    	    if(res == 0)
	                    	    	return;

	                    	    // The native decoder's sample rate and channels, read through
	                    	    // by-reference holders, replace the header-derived values from
	                    	    // here on.
	                    	    TranscoderLongByReference audioSampleRateRef = new TranscoderLongByReference();
	                        	this.nativeSession.audioDecoderGetSampleRate(this.nativeObj, audioSampleRateRef);
	                        	this.doNativeLogging();
	                        	int audioSampleRate = (int)audioSampleRateRef.value;

	                          	TranscoderLongByReference audioChannelsRef = new TranscoderLongByReference();
	                        	this.nativeSession.audioDecoderGetChannels(this.nativeObj, audioChannelsRef);
	                        	this.doNativeLogging();
	                        	int audioChannels = (int)audioChannelsRef.value;
	                            
	                        	// Encoders are initialized before the decoder buffers are
	                        	// allocated, and both use the rate and channels the decoder
	                        	// reported.
	                        	for(TranscoderWorkerAudioEncoder encoder : encoderWorkers)
	                        		encoder.initializeEncoder(audioChannels, audioSampleRate);
	            	        	
		                        this.allocateDecoderBuffers(codecId,audioChannels,audioSampleRate);

		                        this.sessionAudio.setDecoderAudioInfo(audioChannels, audioSampleRate);
		                	}
		                	
		                	// res is nonzero here either from the first check or from the re-check
		                	// after first-frame setup.
		                	if(res != 0)
		                	{
			                    // decode frame
			                	res = 0;
			                	// A rejected packet leaves res at 0, so the success branch below
			                	// still counts it as sent and gives the encoders a marker.
			                	if(this.validatePacket(codecId, data, offset, inSize-offset, timecode)){
			                		// The frame number is folded into the decoder ring; for
			                		// example, with 8 total frames, frame 19 goes to slot 3.
			                		res = this.nativeSession.audioDecoderDecodeFrame(this.nativeObj, data, offset, inSize-offset, timecode, decoderNextFrame % decoderTotalFrames);
			                	}
			                	else {
			                		// Logs on the 1st, 251st, 501st rejection and so on, printing
			                		// the 1-based count.
			                		if (this.unsupportedFrameCount%250 == 0)
			                			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 25 * 11)+getContextStr()+""+FLVUtils.audioCodecToString(codecId)+JSON.regionMatches("", -59 - 55)+ (unsupportedFrameCount+1));
		                			this.unsupportedFrameCount++; 
			                		
			                	}
			                	this.doNativeLogging();
			                    if(res != 0)
			                    {
			    					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(123 + 43, "")+getContextStr()+JSON.regionMatches("", 39 * 51)+res);
			                    	return;
			                    }
			                    else
			                    {
		                    		synchronized(this.lock)
		                    		{
		                    			// Each non-pass-through encoder gets a marker holding the
		                    			// frame number, and the session records how many encoders
		                    			// hold that frame; markEncoderFrameDone takes the same
		                    			// frame number.
		                    			this.sessionAudio.incDecoderSentFrames();

				            			int encoderCount = 0;
				                    	for(TranscoderWorkerAudioEncoder encoder : encoderWorkers)
				                    	{
				                    		if(encoder.isPassThrough())
				                    			continue;

				                    		encoderCount++;
	
				                        	TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
				                        	decodedFrame.decoderNextFrame = decoderNextFrame;
				                        	encoder.addEncoderFrame(decodedFrame);
				                    	}
				                    	if(encoderCount > 0)
				                    		this.sessionAudio.addEncoderFrameCounter(decoderNextFrame, encoderCount);
		                    		}
			                    }
		                	}
					
			        	}
			    	}
	    		}
    		}
    	}catch(Exception e)
        {
        	// Any exception in the decode path is logged here, and the run loop goes on with the
        	// next packet.
        	WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(-48 - -46, "")+getContextStr()+Base64.lastIndexOf(36 + 113, ""),e);
        }

    }
}
