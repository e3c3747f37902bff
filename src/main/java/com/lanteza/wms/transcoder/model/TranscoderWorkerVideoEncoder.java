/*
 * Feeds one transcoder output rendition through a native video encoder and delivers the encoded
 * frames downstream. init reads the destination settings and registers the output frame size with
 * the shared video session. setupEncoder then configures and opens a native encoder for that size.
 * After that, the scaler side queues decoded frames (addEncoderFrame) or untouched packets
 * (addPassThroughPacket) under the session video lock, and run drains the queue: it applies frame
 * skipping, encodes, sends a codec-config packet first when the destination asks for one, and
 * hands each encoded frame to the session's packet sorter or straight to the destination's
 * Publisher.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Producers and run share one lock, the session video's, taken in init. The queue and the skip
 * counters are guarded by that same lock, so all workers of one video session serialise on it.
 */
public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase
{
       private String name = null;
       private TranscoderStreamDestinationVideo destinationVideo = null;
       private TranscoderSessionVideo sessionVideo = null;
       private TranscoderSessionDestination sessionDestination = null;
       /**
        * Describes the output picture size requested by the destination. It stays null for
        * pass-through or disabled destinations, and those never call addEncoderFrameSize.
        */
       private TranscoderVideoFrameSize frameSize = null;
       private TranscoderWorkerVideoScaler videoScalerWorker = null;
       /**
        * This is the slot of this frame size inside the session's encoder frame buffers. It stays
        * -1 until setupEncoder finds the registered size holder.
        */
       private long frameIndex = -1;
       /**
        * Holds the handle returned by the native videoEncoderAdd. It remains -1 if adding the
        * encoder failed, and every later native encoder call passes it as is.
        */
       private long encoderId = -1;
       /**
        * Passed unchanged as the last argument of videoEncoderSetDefaults, together with the
        * profile id derived from the destination profile.
        */
       private long defaultsParam = 0;
       private long videoProfileId = 0;
       /**
        * FIFO of pending work; each holder carries either a decoded frame to encode or an AMF
        * packet to forward. It is only touched inside synchronized(this.lock).
        */
       private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
       private boolean passThrough = false;
       private boolean disabled = false;
       private int codecId = -1;
       /**
        * Number of non-key frames to drop between sent frames, taken from the destination. It also
        * divides the advertised frame rate, and when it is positive it turns off caption copying.
        */
       private int skipFrameCount = 0;
       private TranscoderSessionVideoEncode sessionVideoEncode = null;
       private long pendingTimecode = -1;
       /**
        * When true, the encoder is told to follow the source's key frames, and run passes key
        * frame type 0. When false, run forces a key frame every keyFrameInterval input frames.
        */
       private boolean keyFrameFollowSource = true;
       private int keyFrameInterval = 60;
       private ITranscoderWorkerSorterSender sortAdderWorker = null;
       /**
        * Length in bytes of the NAL unit length prefix in encoded H.264/H.265 frames. It starts at
        * 4 and is replaced by the value decoded from the codec config, so the SEI parsing in
        * sendH264Frame uses the live value only after the first config was sent.
        */
       private int nalUnitLen = 4;
       private TranscoderStreamSourceVideo sourceVideo = null;
       /**
        * Ensures the warning about captions being unavailable with frame skipping is logged once
        * per worker.
        */
       private boolean captionWarningPending = true;
       /**
        * Latch for add-frame errors: true means the next failure gets logged. The first failure
        * logs and clears it, and a success sets it again, so each run of consecutive failures
        * produces one warning.
        */
       private boolean addFrameErrorLogged = true;
       /**
        * Same one-warning-per-failure-run latch, but for fetching encoded frames from the native
        * encoder.
        */
       private boolean getFrameErrorLogged = true;
        
       /**
        * Wires the worker to its transcoding session and caches the destination settings. It must
        * run before setupEncoder, which relies on frameSize, sessionVideo and sessionVideoEncode
        * set here.
        */
       public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationVideo destinationVideo)
       {
             // The context string is built from the transcoder context plus the destination name,
             // and it is assigned before super.init runs.
             super.contextStr = liveStreamTranscoder.getContextStr()+""+destinationVideo.getDestination().getName();
             super.init(liveStreamTranscoder);
             this.name = destinationVideo.getDestination().getName();
             
             TranscoderStreamSource streamSource = liveStreamTranscoder.getTranscodingStream().getSource();
             this.sessionVideo = this.transcodingSession.getSessionVideo();
             this.sourceVideo = streamSource.getVideo();
             this.sessionDestination = this.transcodingSession.getSessionDestination(this.name);
             this.sortAdderWorker = this.transcodingSession.getSortAdderWorker(this.name);
             // Adopts the session video's lock as this worker's lock, so queue access here and the
             // decoder/scaler side's state updates exclude each other.
             this.lock = this.sessionVideo.getLock();
             this.passThrough = destinationVideo.isPassThrough();
             this.disabled = destinationVideo.isDisable();
                         
             // Only destinations that really encode register a frame size. For example, a
             // pass-through destination leaves frameSize null, and setupEncoder later skips it
             // entirely.
             if (this.passThrough == false && this.disabled == false)
             {
	            // The rounding step depends on the codec and is handed to the frame-size object,
	            // so the actual encoded width and height may differ from the requested ones.
	            int frameSizeRound = TranscoderStreamUtils.codecIdToFrameSizeRound(destinationVideo.getCodec());
             	this.frameSize = new TranscoderVideoFrameSize(destinationVideo.getFrameSizeWidth(), destinationVideo.getFrameSizeHeight(), destinationVideo.getFrameSizeFitMode(), destinationVideo.getCrop(), destinationVideo.getSrcRect(),  destinationVideo.getFourcc(), frameSizeRound);
                this.sessionVideo.addEncoderFrameSize(this.frameSize);
             }
             
             this.destinationVideo = destinationVideo;
             this.videoScalerWorker = this.transcodingSession.getVideoScalerWorker();
             this.videoProfileId = TranscoderStreamUtils.videoProfileToId(destinationVideo.getProfile());
             this.codecId = destinationVideo.getCodec();
             this.skipFrameCount = destinationVideo.getSkipFrameCount();
             // This per-destination encode state is shared with the session. run reads its skip
             // and key-frame-only settings, and the codec-config methods store codec info into it.
             this.sessionVideoEncode = this.sessionVideo.getEncode(this.name);
             this.keyFrameFollowSource = destinationVideo.isKeyFrameIntervalFollowSource();
             this.keyFrameInterval = destinationVideo.getKeyFrameIntervalInterval();
       }

       public boolean isPassThrough()
       {
             return this.passThrough;
       }

       /**
        * Stores the decoder's picture size and frame rate on the shared session under the lock.
        * setupEncoder and sendVP8CodecConfig read that frame rate back, so it should be set before
        * either runs.
        */
       public void setSourceVideoParams(int videoWidth, int videoHeight, double frameRate)
       {
             synchronized(this.lock)
             {
                   this.sessionVideo.setDecoderWidth(videoWidth);
                   this.sessionVideo.setDecoderHeight(videoHeight);
                   this.sessionVideo.setDecoderFrameRate(frameRate);
             }
       }

       /**
        * Builds the native encoder in a fixed order: add, defaults, frame rate, bitrate, frame
        * size, key-frame mode, GPU id, optional parameters, apply, initialize. Each step runs only
        * if the previous one returned 0, and the first failing step logs its error code and ends
        * the setup. Whatever happens, including an exception, the encode state is then marked set
        * up and the transcoder is notified.
        */
       public void setupEncoder()
       {
             long errorCode = 0;
             
             try 
             {
	             // Pass-through and disabled destinations get no native encoder; they still fall
	             // through to setSetup(true) below.
	             if (this.destinationVideo.isPassThrough() == false && this.destinationVideo.isDisable() == false)
	             {
	                    // Finds the holder that the session created for the size registered in
	                    // init. It carries the actual dimensions after fitting and rounding, plus
	                    // the frame buffer index.
	                    TranscoderVideoFrameSizeHolder frameSizeHolder = this.sessionVideo.getEncoderFrameSize(this.frameSize); 
	                    // With no holder, the encoder is never created: frameIndex and encoderId
	                    // stay -1, and a warning names the requested size.
	                    if (frameSizeHolder == null)
	                    {
	                          WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 4 - -33)+this.getContextStr()+JSON.regionMatches("", 11 * 39)+this.frameSize.toString());
	                    }
	                    else
	                    {
	                    	
	                          // The buffer index is also pushed back into the destination so other
	                          // users of the destination see the same slot.
	                          this.frameIndex = frameSizeHolder.getFrameIndex();
	                          this.destinationVideo.setFrameSizeIndex(this.frameIndex);
	                          long[] modCrop = null;
	                          int crop[] = this.destinationVideo.getCrop();
	                          int srcRect[] = this.destinationVideo.getSrcRect();
	                          double frameRate = this.sessionVideo.getDecoderFrameRate();
	                          // The output rate is the decoder rate divided by (skipFrameCount +
	                          // 1). For example, 30 fps with skipFrameCount 2 gives 10 fps. A rate
	                          // of 0 stays 0.
	                          if (this.skipFrameCount > 0) frameRate = frameRate / (this.skipFrameCount + 1);
	                          
	                   		  // A crop takes precedence over a source rectangle; at most one of
	                   		  // the two is sent to the native buffer. Both are copied element by
	                   		  // element from int to long, and only the first four entries are
	                   		  // used.
	                   		  if (crop != null)
	                          {
	                      		modCrop = new long[4];
        	                	for (int i = 0; i < 4; i++)
        	                	{
        	                		modCrop[i] = crop[i];
        	                	}
	                        	
	                        	this.nativeSession.videoEncoderBufferSetCrop(this.nativeObj, this.frameIndex, modCrop);
	                        			
	                          }
	                          else if (srcRect != null)
	                          {
	                      		// Reached only when there is no crop; the source rectangle is
	                      		// widened to long the same way, four values.
	                      		modCrop = new long[4];
        	                	for (int i = 0; i < 4; i++)
        	                	{
        	                		modCrop[i] = srcRect[i];
        	                	}
	                        	
	                        	this.nativeSession.videoEncoderBufferSetSourceRect(this.nativeObj, this.frameIndex, modCrop);
	                        			
	                          }
	    
		                      // The native call reports the new encoder's handle through this
		                      // by-reference holder rather than through its return value, which is
		                      // the error code.
		                      TranscoderLongByReference encoderId = new TranscoderLongByReference();
                              errorCode = this.nativeSession.videoEncoderAdd(this.nativeObj, destinationVideo.getCodec(), destinationVideo.getImplementation(), encoderId);
	                          if (errorCode != 0)
	                          {
	                                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", -37 - 31)+this.getContextStr()+JSON.regionMatches("", 58 - -4)+FLVUtils.videoCodecToString(destinationVideo.getCodec()));
		                  }
	                      else
	                      {
	                            this.encoderId = encoderId.value;
	                            // Maps this encoder id to the destination name so the session's
	                            // log context can attribute native log lines to this rendition.
	                            this.transcodingSession.addLogContextMap(Base64.lastIndexOf(-45 - -43, "")+this.encoderId, this.name);
	                      
	                    	    // doNativeLogging follows every native call in this method, so
	                    	    // whatever the native layer logged during that call is handled
	                    	    // right after it.
	                    	    doNativeLogging();
	
	                            // Loads the codec defaults for the chosen profile before any of
	                            // the specific settings below are applied.
	                            errorCode = this.nativeSession.videoEncoderSetDefaults(this.nativeObj, this.encoderId, this.videoProfileId, this.defaultsParam);

	                            doNativeLogging();

	                            if (errorCode != 0)
	                              {
	                                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 595 / 158)+this.getContextStr()+JSON.regionMatches("", 70 + 119)+FLVUtils.videoCodecToString(destinationVideo.getCodec())+Base64.lastIndexOf(118 - 83, "")+errorCode);
	                              }
	                              else
	                              {
	                                    // Uses the frame rate already reduced for frame skipping,
	                                    // not the raw decoder rate.
	                                    errorCode = this.nativeSession.videoEncoderSetFrameRate(this.nativeObj, this.encoderId, frameRate);

	                                    doNativeLogging();

	                                    if (errorCode != 0)
	                                    {
	                                          WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(-31 - -57, "")+this.getContextStr()+Base64.lastIndexOf(681 / 196, "")+FLVUtils.videoCodecToString(destinationVideo.getCodec())+JSON.regionMatches("", 51 * 49)+errorCode);
	                                    }
	                                    else
	                                    {
	                                          // The destination bitrate is passed unchanged to the
	                                          // native encoder.
	                                          errorCode = this.nativeSession.videoEncoderSetBitrate(this.nativeObj, this.encoderId, destinationVideo.getBitrate());

	                                          doNativeLogging();

	                                          if (errorCode != 0)
	                                          {
	                                                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", -5 - -7)+this.getContextStr()+JSON.regionMatches("", -22 - -48)+FLVUtils.videoCodecToString(destinationVideo.getCodec())+JSON.regionMatches("", 27 - -59)+errorCode);
	                                          }
	                                          else
	                                          {
	                                                // The actual dimensions come from the frame-size
	                                                // holder, which are the fitted and rounded values
	                                                // and not the raw destination width and height.
	                                                errorCode = this.nativeSession.videoEncoderSetFrameSize(this.nativeObj, this.encoderId, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight());

	                                               doNativeLogging();

	                                               if (errorCode != 0)
	                                                {
	                                                      WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(55 * 47, "")+this.getContextStr()+JSON.regionMatches("", 63 * 57)+FLVUtils.videoCodecToString(destinationVideo.getCodec())+JSON.regionMatches("", -61 - 16)+errorCode);
	                                                }
	                                                else
	                                                {
	                                                      // Converts the follow-source flag to 1 or 0. This
	                                                      // matches run, which only computes its own key-frame
	                                                      // type when the flag is false.
	                                                      errorCode = this.nativeSession.videoEncoderSetKeyFrameFollow(this.nativeObj, this.encoderId, (destinationVideo.isKeyFrameIntervalFollowSource() == true) ? 1 : 0);

	                                                      doNativeLogging();

	                                                      if (errorCode != 0)
	                                                      {
	                                                            WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", -38 - -60)+this.getContextStr()+Base64.lastIndexOf(1231 / 199, "")+FLVUtils.videoCodecToString(destinationVideo.getCodec())+JSON.regionMatches("", 931 / 248)+errorCode);
	                                                      }
	                                                      else
	                                                      {
	                                                          	// Selects the GPU the destination asked for; a
	                                                          	// failure here stops the setup like the earlier
	                                                          	// steps.
	                                                          	errorCode = this.nativeSession.videoEncoderSetGPUID(this.nativeObj, this.encoderId, this.destinationVideo.getGPUID());

		                                                        doNativeLogging();

		                                                        if (errorCode != 0)
		                                                        {
		                                                              WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 23 * 3)+this.getContextStr()+JSON.regionMatches("", 49 - 4)+FLVUtils.videoCodecToString(destinationVideo.getCodec())+JSON.regionMatches("", 15 * 49)+errorCode);
		                                                        }
		                                                        else
		                                                        {
		                                                        	// Custom parameters are optional. An empty or null
		                                                        	// map, or one that resolves to nothing, skips
		                                                        	// straight to applying the settings.
		                                                        	Map<String, ? extends Object> encodingParameters = destinationVideo.getEncodingParameters();
		                                                        	if (encodingParameters != null && encodingParameters.size() > 0)
		                                                        	{
		                                                        		// Translates the name/value map into native
		                                                        		// parameter values valid for this codec and
		                                                        		// implementation; only resolved entries are passed
		                                                        		// on.
		                                                        		List<TranscoderNativeParameterValue> encoderParametersList = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(encodingParameters, destinationVideo.getCodec(), this.destinationVideo.getImplementation());
		                                                        		if (encoderParametersList != null && encoderParametersList.size() > 0)
		                                                        		{
		                                                        			TranscoderNativeParameterValue encoderParameters[] = encoderParametersList.toArray(new TranscoderNativeParameterValue[encoderParametersList.size()]);
			                                                          		// A failure to set custom parameters is only logged
			                                                          		// and does not stop the setup: the code continues to
			                                                          		// videoEncoderApplyParameters regardless.
			                                                          		errorCode = this.nativeSession.videoEncoderSetParameterValues(this.nativeObj, this.encoderId, encoderParameters);
	
	                                                                		doNativeLogging();
			
			                                                                if (errorCode != 0)
			                                                                {
			                                                                      WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(63 * 17, "")+this.getContextStr()+JSON.regionMatches("", 126 / 36)+FLVUtils.videoCodecToString(destinationVideo.getCodec())+JSON.regionMatches("", 18 - 19)+errorCode);
			                                                                }
		                                                        		}
		                                                        	}
			                                                              // Commits everything configured so far; a non-zero
			                                                              // result logs and skips initialization.
			                                                              errorCode = this.nativeSession.videoEncoderApplyParameters(this.nativeObj, this.encoderId);

			                                                              doNativeLogging();

			                                                              if (errorCode != 0)
			                                                              {
			                                                                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(500 / 104, "")+this.getContextStr()+Base64.lastIndexOf(503 / 97, "")+FLVUtils.videoCodecToString(destinationVideo.getCodec())+JSON.regionMatches("", 19 - -48)+errorCode);
			                                                              }
			                                                              else
			                                                              {
			                                                                  	// Optional diagnostic: reads back the effective
			                                                                  	// parameter values and logs them. Errors in this
			                                                                  	// block are logged but do not stop initialization
			                                                                  	// below.
			                                                                  	if (this.destinationVideo.isLogEncodingParameters() == true)
			                                                                  	{
			                                                                  		// Builds the list of known parameters for this codec
			                                                                  		// and implementation, which the native call then
			                                                                  		// fills with current values.
			                                                                  		List<TranscoderNativeParameterValue> encoderParametersList = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(this.destinationVideo.getCodec(), this.destinationVideo.getImplementation(), true);
			                                                                  		if (encoderParametersList != null && encoderParametersList.size() > 0)
			                                                                  		{
			                                                                  			TranscoderNativeParameterValue encoderParameters[] = encoderParametersList.toArray(new TranscoderNativeParameterValue[encoderParametersList.size()]);
			                                                                      		// The same array is filled in place by the native
			                                                                      		// side, so its entries carry the read-back values
			                                                                      		// after the call.
			                                                                      		errorCode = this.nativeSession.videoEncoderGetParameterValues(this.nativeObj, this.encoderId, encoderParameters);
					                                                                  	
				                                                                  		doNativeLogging();

				                                                                  		if (errorCode != 0)
					                                                                    {
					                                                                          WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(13 * 3, "")+this.getContextStr()+JSON.regionMatches("", 107 + 106)+FLVUtils.videoCodecToString(destinationVideo.getCodec())+JSON.regionMatches("", 418 / 64)+errorCode);
					                                                                    }
				                                                                  		else
				                                                                  		{
				                                                                  			// order the reported parameters by their setting index
				                                                                  			TreeMap<Integer, TranscoderNativeParameterHolder> groupList = new TreeMap<Integer, TranscoderNativeParameterHolder>();
							                                                              	// The values are keyed by settingIndex in a TreeMap,
							                                                              	// so they are logged in ascending index order. If
							                                                              	// two entries share an index, the later one replaces
							                                                              	// the earlier one.
							                                                              	for(int i = 0; i < encoderParameters.length; i++)
							                                                              	{
							                                                              		TranscoderNativeParameterHolder parameterHolder = (TranscoderNativeParameterHolder)encoderParameters[i];
										                                                            	 // The cast assumes every element returned by the
										                                                            	 // parameter list is a
										                                                            	 // TranscoderNativeParameterHolder; any other type
										                                                            	 // throws, and the outer catch ends the setup.
										                                                            	 groupList.put(new Integer(parameterHolder.settingIndex), parameterHolder);
							                                                              	}
							                                                              		
				                                                                  			WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.regionMatches("", 46 + 121)+this.getContextStr()+JSON.regionMatches("", 43 * 41));
							                                                              	 
							                                                              	TranscoderNativeParameterHolder parameterHolder;
							                                                              	Set<Integer> keys = groupList.keySet();
							                                                                 	// Logs two lines per parameter: its data type and
							                                                                 	// description, then its group and variable name
							                                                                 	// joined to its value.
							                                                                 	for(Integer key: keys)
							                                                                 	{
							                                                                 		parameterHolder = groupList.get(key);
							                                                                 		 WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.regionMatches("", 61 * 25)+parameterHolder.dataTypeToString()+JSON.regionMatches("", 80 - 26)+parameterHolder.getDescription());
							                                                                		 WMSLoggerFactory.getLogger(TranscoderSession.class).info(parameterHolder.getGroupName()+""+parameterHolder.getVariableName()+Base64.lastIndexOf(31 * 9, "")+parameterHolder.valueToString());
							                                                               		 }
				                                                                  		}
			                                                                  		}
				                                                                }
			                                                                  
		                                                                 	// Initialization runs only after a successful apply;
		                                                                 	// the read-back block above never changes whether it
		                                                                 	// happens.
		                                                                 	errorCode = this.nativeSession.videoEncoderInitialize(this.nativeObj, this.encoderId);

		                                                                 	doNativeLogging();

		                                                                 	if (errorCode != 0)
	                                                                		{
		                                                                		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(22 + 83, "")+this.getContextStr()+JSON.regionMatches("", -61 - -39)+FLVUtils.videoCodecToString(destinationVideo.getCodec())+Base64.lastIndexOf(585 / 194, "")+errorCode);
	                                                                		}
		                                                                 	else
		                                                                 	{
		                                                                 		// Publishes the actual output size and rate to the
		                                                                 		// per-destination encode state. It holds the session
		                                                                 		// video lock and then the encode state's own lock,
		                                                                 		// in that order.
		                                                                 		synchronized(this.lock)
		                                                                 		{
		                                                                 			// The encode state is looked up again by name inside
		                                                                 			// the lock rather than reusing the field set in
		                                                                 			// init; nothing is written if the lookup returns
		                                                                 			// null.
		                                                                 			TranscoderSessionVideoEncode sessionVideoEncode = this.sessionVideo.getEncode(this.name);
		                                                                 			if (sessionVideoEncode != null)
		                                                                 			{
		                                                                 				synchronized (sessionVideoEncode.getLock())
		                                                                 				{
				                                                                 			sessionVideoEncode.setEncoderWidth((int)frameSizeHolder.getActualWidth());
				                                                                 			sessionVideoEncode.setEncoderHeight((int)frameSizeHolder.getActualHeight());
				                                                                 			sessionVideoEncode.setEncoderFrameRate(frameRate);
		                                                                 				}
		                                                                 			}
	                                                                 			}
		                                                                 	}
		                                                        }
	                                                      }
	                                                }
	                                          }
	                                    }
	                              }
	                      }
	             }
	             } 
	             }
	             }
             catch (Exception ex)
	         {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(17 + 77, "")+this.getContextStr()+JSON.regionMatches("", 19 * 63)+errorCode);
	         }
             
             // Runs even after failures or exceptions, so listeners are always told setup
             // finished; they cannot assume the encoder exists.
             this.sessionVideoEncode.setSetup(true);
             this.liveStreamTranscoder.notifySessionVideoEncodeSetup(this.sessionVideoEncode);
       }

        /**
         * Builds a one-message summary of the encode codec info (name, bitrate, and when known the
         * codec, profile, level, sizes and frame rate) and logs it.
         */
        private final void logCodecInfo()
        {
              MediaCodecInfoVideo codecInfo = this.sessionVideoEncode.getCodecInfo();

              StringBuffer logMsg = new StringBuffer();
              logMsg.append(JSON.regionMatches("", 462 / 67)+this.name+Base64.lastIndexOf(5 * 33, ""));
              logMsg.append(Base64.lastIndexOf(121 - 29, "")+this.destinationVideo.getBitrate()+Base64.lastIndexOf(64 + 79, ""));
              

              if (codecInfo != null)
              {
                    logMsg.append(JSON.regionMatches("", 63 * 51)+FLVUtils.videoCodecToString(codecInfo.getCodecId())+Base64.lastIndexOf(3 * 23, ""));
                    
                    // For codec ids 7 and 12, profile and level are rendered through the H.264
                    // name helpers; other codecs show the raw number.
                    logMsg.append(Base64.lastIndexOf(63 * 63, "")+((codecInfo.getCodecId() == 7) || (codecInfo.getCodecId() == 12) ? H264Utils.profileIDCToString(codecInfo.getVideoProfile()) : codecInfo.getVideoProfile())+JSON.regionMatches("", 61 * 61));
                    
                    logMsg.append(JSON.regionMatches("", 302 / 84)+((codecInfo.getCodecId() == 7) || (codecInfo.getCodecId() == 12) ? H264Utils.levelIDCToString(codecInfo.getVideoLevel()) : codecInfo.getVideoLevel())+Base64.lastIndexOf(10 + 93, ""));
                    
                    // Coded size and display size are each logged as width and height joined by a
                    // fixed separator.
                    logMsg.append(Base64.lastIndexOf(45 - 63, "")+codecInfo.getVideoWidth()+""+codecInfo.getVideoHeight()+Base64.lastIndexOf(13 * 19, ""));
                    logMsg.append(Base64.lastIndexOf(63 + 56, "")+codecInfo.getDisplayWidth()+""+codecInfo.getDisplayHeight()+Base64.lastIndexOf(384 / 128, ""));
                    logMsg.append(Base64.lastIndexOf(49 * 31, "")+codecInfo.getFrameRate());
              }

              // The message is logged only when destinationVideo.getAndSetLogStop() returns false.
              if (this.destinationVideo.getAndSetLogStop() == false)
              {
                    WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(""+logMsg.toString()+"", null, JSON.regionMatches("", 16 - 10), "", 200,this.liveStreamTranscoder.getStreamName());
              }
        }

        /**
         * Queues an AMF packet to be forwarded without encoding. Adding and calling runIfNeeded
         * happen under the shared lock, so the enqueue and the run-state check happen as one step.
         */
        public void addPassThroughPacket(AMFPacket amfPacket)
        {
              synchronized(this.lock)
              {
                    this.frameQueue.add(new TranscoderEncodeFrameHolder(amfPacket));
                    this.runIfNeeded();
              }
        }

        /**
         * Queues a decoded frame for encoding. This uses the same locking and runIfNeeded handoff
         * as addPassThroughPacket, so frames and pass-through packets keep their arrival order in
         * one queue.
         */
        public void addEncoderFrame(TranscoderDecodedFrame encoderFrame)
        {
              synchronized(this.lock)
              {
                    this.frameQueue.add(new TranscoderEncodeFrameHolder(encoderFrame));
                    this.runIfNeeded();
              }
        }

        /**
         * Asks the native encoder to preprocess one frame held in the shared buffers. Errors are
         * logged each time, without the once-per-run latch that run uses.
         */
        public void preprocessEncoderFrame(TranscoderDecodedFrame encoderFrame)
        {	
              try 
              {
                    long errorCode = 0;

                    // The frame number is mapped to a buffer slot modulo the session's total
                    // encoder frames. For example, frame 13 with 8 total frames uses slot 5.
                    errorCode = this.nativeSession.videoEncoderPreprocessFrame(this.nativeObj, this.encoderId, encoderFrame.encoderNextFrame % this.sessionVideo.getEncoderTotalFrames(), this.frameIndex);
                    
                    doNativeLogging();

                    if (errorCode != 0)
                    {
                          WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.lastIndexOf(43 * 3, "")+this.name+Base64.lastIndexOf(59 * 41, "")+errorCode);
                    }
              }
              catch (Exception ex)
              {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(334 / 93, "")+this.getContextStr()+JSON.regionMatches("", -55 - -2), ex);
              }
        }


        /**
         * Tells the base worker whether run has anything to do. An inactive worker reports no work
         * even if frames are still queued.
         */
        @Override
        protected boolean isWorkWaiting()
        {
              synchronized(this.lock)
              {
                    if (this.active == false)
                    {
                          return false;
                    }
      
                    return this.frameQueue.size() > 0;
              }
        }

        public String getName()
        {
              return this.name;
        }

        public void setName(String name)
        {
              this.name = name;
        }

        /**
         * Returns the side data recorded for the source frame at the given absolute timecode, or
         * null. The map goes through AMFPacket.extraDataClone, so the outgoing packet does not
         * carry the source record's own map object.
         */
        private final Map<String, IAMFPacketExtraData> getFrameExtraData(long timecode)
        {
              Map<String, IAMFPacketExtraData> extraData = null;
              TranscoderVideoFrameInfo frameInfo = this.sourceVideo.getFrameInfo(timecode);
              if (frameInfo != null)
              {
                    extraData = frameInfo.getExtraData();
                    if (extraData != null)
                    {
                    	extraData = AMFPacket.extraDataClone(extraData);
                    }
              }
              
              return extraData;
        }
        
        /**
         * Delivers one encoded H.264 frame with a five-byte FLV-style video header. When caption
         * copying is enabled, it first moves the source's caption SEI message into the frame. It
         * returns true whenever the packet had data, even if delivery itself threw, because that
         * inner catch only logs.
         */
        public boolean sendH264Frame(TranscoderEncodeFrameHolder encoderFrame, TranscoderPacket packet)
        {
              boolean res = false;

              try 
              {
                    // Empty or null packets are ignored and make the method return false.
                    if (packet.buffer != null && packet.len > 0)
                    {
                          // The composition offset is captured here and written into header bytes
                          // 2–4 below; caption injection changes the buffer but not this value.
                          long inTimecode = packet.timecodeOffset;
                          
                          if (this.destinationVideo.isCopyCEA608CaptionsFromSourceStream() == true)
                          {
                        	  // Copying needs a one-to-one match between source and output frames.
                        	  // With configured frame skipping it is not done, and a single
                        	  // warning is logged instead.
                        	  if (this.skipFrameCount > 0)
                        	  {
                        		  if (this.captionWarningPending)
                        		  {
                        			  WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(55 * 11, "")+this.getContextStr()+JSON.regionMatches("", 57 * 37));
                        			  this.captionWarningPending = false;
                        		  }
                        	  }
                        	  else
                        	  {
	                          	// The source frame is found by the encoded packet's absolute time,
	                          	// timecode plus offset. If no frame info was recorded for that
	                          	// time, nothing is injected.
	                          	TranscoderVideoFrameInfo frameInfo = this.sourceVideo.getFrameInfo(packet.timecode + packet.timecodeOffset);
	                        	if (frameInfo != null)
	                        	{
	                        		List<IPacketFragment> seiScratchList = frameInfo.getSEINALUnits();
	                          	    if (seiScratchList != null)
	                          	    {
	                          	    	H264SEIMessage closedCaptionsSEI = null;
		                          	    
	                          	  	    // Scans the source's SEI NAL units for the first message
	                          	  	    // with payload type 4, the registered user-data SEI that
	                          	  	    // carries caption data. Only the first such message is
	                          	  	    // used.
	                          	  	    for(IPacketFragment currNALUnit: seiScratchList)
	                          	  	    {
	                          	  	    	int seiOffset = 0;
	                          	  	    	H264SEIMessages seiMessages = new H264SEIMessages();
	                          	  	    	H264SEIMessages.extractSEIMessagesFromSEIUnit(seiMessages, seiOffset, currNALUnit.getBuffer(), currNALUnit.getOffset(), currNALUnit.getLen());
	                          	  	    	// A source SEI unit yielding no messages ends the
	                          	  	    	// whole scan, so later units are not examined.
	                          	  	    	if (seiMessages.isEmpty()) break;
		                          	    	
	                          	  	    	int messageCount = seiMessages.getMessageCount();
	                          	  	    	for(int i = 0; i < messageCount; i++)
	                          	  	    	{
	                          	  	    		H264SEIMessage currSEIMessage = seiMessages.getMessage(i);
	                          	  	    		if (currSEIMessage.getPayloadType() == 4)
	                          	  	    		{
	                          	  	    			closedCaptionsSEI = currSEIMessage;
	                          	  	    			break;
	                          	  	    		}
	                          	  	    	}
	                          	  	    	
	                          	  	    	if (closedCaptionsSEI != null) break;
	                          	  	    }
	                          	  	    
	                          	  	    // The encoded frame's SEI is changed only when the source
	                          	  	    // actually had a caption message; otherwise the packet is
	                          	  	    // sent as produced.
	                          	  	    if (closedCaptionsSEI != null)
	                          	  	    {
		                          	    	// Parses the SEI already present in the encoded frame
		                          	    	// using the current NAL length prefix, which the codec
		                          	    	// config sets; the prefix defaults to 4 before that.
		                          	    	H264SEIMessages seiMessages = H264SEIMessages.extractSEIMessages(packet.buffer, 0, (int)packet.len, this.nalUnitLen);
		                          	    	if (seiMessages != null)
		                          	    	{
		                          	    		int messageCount = seiMessages.getMessageCount();
		                          	    		for(int i = 0; i < messageCount; i++)
		                          	    		{
		                          	    			H264SEIMessage currSEIMessage = seiMessages.getMessage(i);
		                          	    			if (currSEIMessage.getPayloadType() == 4)
		                          	    			{
		                          	    				// Removes the first caption message the encoder
		                          	    				// itself produced, so the frame ends up with the
		                          	    				// source's caption message instead of two. Only that
		                          	    				// first one is removed.
		                          	    				seiMessages.removeMessage(i);
		                          	    				break;
		                          	    			}
		                          	    		}
		                          	    	}
		                          	    	else
		                          	    	{
		                          	    		// If the encoded frame had no SEI, a new empty set
		                          	    		// is made so the caption message can still be added.
		                          	    		seiMessages = new H264SEIMessages();
		                          	    	}
		                          	    	
		                          	    	// The SEI unit id is set to -1 before the message is
		                          	    	// added to the encoded frame's set.
		                          	    	closedCaptionsSEI.setSEIUnitID(-1);
		                          	    	seiMessages.addMessage(closedCaptionsSEI);
		                          	    	seiMessages.setModified(true);
	
		                          	    	// Rebuilds the frame with the modified SEI and swaps
		                          	    	// in the new buffer. The length is refreshed next,
		                          	    	// because injection can change the frame size.
		                          	    	packet.buffer = seiMessages.injectSEIMessages(packet.buffer, 0, (int)packet.len, this.nalUnitLen).toByteArray(true);
		                     	    	
		                          	    	packet.len = packet.buffer.length;
	                          	  	    }
	                          	    }
	                        	}
                        	  }
                          }	
                          
                          // Header layout: byte 0 packs frame type and codec id, byte 1 = 1 marks
                          // coded frame data (the config path writes 0), and bytes 2–4 hold the
                          // 24-bit composition offset, big-endian.
                          byte[] avcHeader = new byte[5];
                          // For example, codec 7 with frame type 1 gives 7 + 16 = 0x17.
                          avcHeader[0] = (byte)((this.codecId) + (packet.frameType << 4)); // codec id in the low nibble, frame type in the high nibble
                          avcHeader[1] = 0x01;
                          // For example, an offset of 40 gives bytes 0x00, 0x00, 0x28; values
                          // above 24 bits lose their high bits.
                          avcHeader[2] = (byte)((inTimecode >> 16) & 0xFF);
                          avcHeader[3] = (byte)((inTimecode >> 8) & 0xFF);
                          avcHeader[4] = (byte)((inTimecode) & 0xFF);

                          try 
                          {
                    	    		// Side data is keyed by the absolute source time, but the
                    	    		// packet is stamped with packet.timecode alone.
                    	    		Map<String, IAMFPacketExtraData> extraData = this.getFrameExtraData(packet.timecode + packet.timecodeOffset);
	                    		  
                    	    		TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
		                              // When the session has a packet sorter, the frame is handed
		                              // to it as header plus payload fragments; otherwise it goes
		                              // straight to the destination's publisher.
		                              if (packetSorter != null)
		                              {
		                            	  TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(this.sortAdderWorker, 9, packet.timecode, extraData);
		                            	  packetSorterHolder.addFragment(avcHeader, 0, avcHeader.length);
		                            	  packetSorterHolder.addFragment(packet.buffer, 0, (int)packet.len);
		                            	  packetSorter.addVideoPacket(this.name, packetSorterHolder);
		                              }
		                              else
		                              {
			                              // Direct publishing holds the destination lock so the
			                              // start call and the two incremental writes form one
			                              // uninterrupted video packet. The total length is
			                              // declared up front.
			                              synchronized(this.sessionDestination.getLock())
			                              {
		                            		  Publisher publisher = this.sessionDestination.getPublisher();
		                            		  if (publisher != null)
		                            		  {
					                                  // If the destination has no publisher yet, the frame
					                                  // is silently dropped.
					                                  publisher.startVideoData((int)(avcHeader.length + packet.len), packet.timecode, extraData);
					                                  publisher.addVideoDataInc(avcHeader, 0, avcHeader.length);
					                                  publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
		                            		  }
			                              }
		                              }
                          }
                          catch (Exception ex)
                          {
                                WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(-23 - -27, "")+this.getContextStr()+JSON.regionMatches("", -37 - 32), ex);
                          }

                          // Set whenever the packet had data, so a delivery exception still counts
                          // as success for the caller.
                          res = true;
                    }
              }
              catch (Exception ex)
              {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(17 - -45, "")+this.getContextStr()+Base64.lastIndexOf(15 - -28, ""), ex);
              }

              return res;
        }

        /**
         * Same as sendH264Frame, with the same header layout and delivery choice, but it never
         * touches caption SEI data.
         */
        public boolean sendH265Frame(TranscoderEncodeFrameHolder encoderFrame, TranscoderPacket packet)
        {
              boolean res = false;

              try 
              {
                    if (packet.buffer != null && packet.len > 0)
                    {
                          // Only the composition offset goes into header bytes 2–4; see the layout
                          // and worked example in sendH264Frame.
                          long inTimecode = packet.timecodeOffset;
                    	
                          byte[] avcHeader = new byte[5];
                          avcHeader[0] = (byte)((this.codecId) + (packet.frameType << 4)); // codec id in the low nibble, frame type in the high nibble
                          avcHeader[1] = 0x01;
                          avcHeader[2] = (byte)((inTimecode >> 16) & 0xFF);
                          avcHeader[3] = (byte)((inTimecode >> 8) & 0xFF);
                          avcHeader[4] = (byte)((inTimecode) & 0xFF);
                   
                          try 
                          {
                    	    	  Map<String, IAMFPacketExtraData> extraData = this.getFrameExtraData(packet.timecode + packet.timecodeOffset);
	                    	  
		                          TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
		                          if (packetSorter != null)
		                          {
		                        	  TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(this.sortAdderWorker, 9, packet.timecode, extraData);
		                        	  packetSorterHolder.addFragment(avcHeader, 0, avcHeader.length);
		                        	  packetSorterHolder.addFragment(packet.buffer, 0, (int)packet.len);
		                        	  packetSorter.addVideoPacket(this.name, packetSorterHolder);
		                          }
		                          else
		                          {
			                          synchronized(this.sessionDestination.getLock())
			                          {
			                        	  Publisher publisher = this.sessionDestination.getPublisher();
			                        	  if (publisher != null)
			                        	  {
					                          publisher.startVideoData((int)(avcHeader.length + packet.len), packet.timecode, extraData);
					                          publisher.addVideoDataInc(avcHeader, 0, avcHeader.length);
					                          publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
			                        	  }
			                          }
		                          }
                          }
                          catch (Exception ex)
                          {
                                WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(-27 - 61, "")+this.getContextStr()+JSON.regionMatches("", -49 - 45), ex);
                          }

                          res = true;
                    }
              }
              catch (Exception ex)
              {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 111 + 101)+this.getContextStr()+Base64.lastIndexOf(533 / 99, ""), ex);
              }

              return res;
        }
        

        /**
         * Delivers an encoded frame with the same five-byte header and routing as the H.264 path.
         * The composition offset is always written as zero.
         */
        public boolean sendVP8Frame(TranscoderPacket packet)
        {
              boolean res = false;

              try 
              {
                    if (packet.buffer != null && packet.len > 0)
                    {
                        byte[] avcHeader = new byte[5];
                          avcHeader[0] = (byte)((this.codecId) + (packet.frameType << 4)); // codec id in the low nibble, frame type in the high nibble
                          avcHeader[1] = 0x01;
                          // Bytes 2–4 are zero here, whatever packet.timecodeOffset holds; the
                          // offset is used only for the side-data lookup.
                          avcHeader[2] = 0;
                          avcHeader[3] = 0;
                          avcHeader[4] = 0;
                   
                          try 
                          {
                    	    	  Map<String, IAMFPacketExtraData> extraData = this.getFrameExtraData(packet.timecode + packet.timecodeOffset);
	                    	  
		                          TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
		                          if (packetSorter != null)
		                          {
		                        	  TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(this.sortAdderWorker, 9, packet.timecode, extraData);
		                        	  packetSorterHolder.addFragment(avcHeader, 0, avcHeader.length);
		                        	  packetSorterHolder.addFragment(packet.buffer, 0, (int)packet.len);
		                        	  packetSorter.addVideoPacket(this.name, packetSorterHolder);
		                          }
		                          else
		                          {
			                          synchronized(this.sessionDestination.getLock())
			                          {
			                        	  Publisher publisher = this.sessionDestination.getPublisher();
			                        	  if (publisher != null)
			                        	  {
					                          publisher.startVideoData((int)(avcHeader.length + packet.len), packet.timecode, extraData);
					                          publisher.addVideoDataInc(avcHeader, 0, avcHeader.length);
					                          publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
			                        	  }
			                          }
		                          }
                             }
                             catch (Exception ex)
                             {
                                   WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(1290 / 211, "")+this.getContextStr()+Base64.lastIndexOf(11 * 45, ""), ex);
                             }

                             res = true;
                       }
                 }
                 catch (Exception ex)
                 {
                       WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 99 + 88)+this.getContextStr()+JSON.regionMatches("", 49 + 124), ex);
                 }

                 return res;
           }
        
           /**
            * Delivers an encoded frame with a one-byte header holding frame type and codec id
            * only. The routing is the same as the other send methods.
            */
           public boolean sendH263Frame(TranscoderPacket packet)
           {
                 boolean res = false;

                 try 
                 {
                       if (packet.buffer != null && packet.len > 0)
                       {
                           // Only the packed type/codec byte is written, with no packet-type byte
                           // and no composition time.
                           byte[] avcHeader = new byte[1];
                             avcHeader[0] = (byte)((this.codecId) + (packet.frameType << 4)); // codec id in the low nibble, frame type in the high nibble
                      
                             try 
                             {
                       	    	  Map<String, IAMFPacketExtraData> extraData = this.getFrameExtraData(packet.timecode + packet.timecodeOffset);
		                    	  
	  		                          TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
		                              if (packetSorter != null)
		                              {
		                            	  TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(this.sortAdderWorker, 9, packet.timecode, extraData);
		                            	  packetSorterHolder.addFragment(avcHeader, 0, avcHeader.length);
		                            	  packetSorterHolder.addFragment(packet.buffer, 0, (int)packet.len);
		                            	  packetSorter.addVideoPacket(this.name, packetSorterHolder);
		                              }
		                              else
		                              {	  
			                              synchronized(this.sessionDestination.getLock())
			                              {
			                            	  Publisher publisher = this.sessionDestination.getPublisher();
			                            	  if (publisher != null)
			                            	  {
					                              publisher.startVideoData((int)(avcHeader.length + packet.len), packet.timecode, extraData);
					                              publisher.addVideoDataInc(avcHeader, 0, avcHeader.length);
					                              publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
			                            	  }
			                              }
		                              }
                             }
                             catch (Exception ex)
                             {
                                   WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(51 * 27, "")+this.getContextStr()+Base64.lastIndexOf(-1 - 44, ""), ex);
                             }

                             res = true;
                       }
                 }
                 catch (Exception ex)
                 {
                       WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(63 + 119, "")+this.getContextStr()+JSON.regionMatches("", 7 - -49), ex);
                 }

                 return res;
          }       

		/**
		 * Forwards an untouched source packet. Its data already holds the full video tag body, so
		 * no header is added, and it is stamped with the packet's absolute timecode.
		 */
		public boolean sendPassThroughPacket(AMFPacket packet)
		{
			boolean res = false;
			
			try
			{
                // The side-data lookup uses the absolute timecode plus the packet's video
                // composition offset, which matches the timecode + timecodeOffset keys used for
                // encoded frames.
                Map<String, IAMFPacketExtraData> extraData = this.getFrameExtraData(packet.getAbsTimecode() + FLVUtils.getVideoTimecodeOffset(packet));
                
                TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
                if (packetSorter != null)
                {
                	// The sorter path carries the side data, while the direct publisher path below
                	// passes only data and timecode.
                	TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(this.sortAdderWorker, 9, packet.getAbsTimecode(), extraData);
              	  	packetSorterHolder.addFragment(packet.getData(), 0, packet.getSize());
              	  	packetSorter.addVideoPacket(this.name, packetSorterHolder);
                }
                else
                {
    				synchronized(this.sessionDestination.getLock())
    				{
                		Publisher publisher = this.sessionDestination.getPublisher();
                		if (publisher != null)
                		{
            				// Unlike the encoded paths, this writes the packet in one addVideoData
            				// call, not a start-then-append sequence.
            				publisher.addVideoData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
                		}
    				}
                }

				res = true;
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(13 * 41, "")+this.getContextStr()+JSON.regionMatches("", 57 * 9), ex);
			}
			
			return res;
		}

        /**
         * Needs no config packet, so it reports success at once; run then clears the
         * pending-config flag on the first encoded packet.
         */
        public boolean sendH263CodecConfig(TranscoderPacket packet)
        {
        	return true;
        }
        
        /**
         * Builds codec info from the actual encoder size and the skip-adjusted frame rate, records
         * it, and sends one config packet. It returns false only if something throws before the
         * send step, which leaves the config pending for the next packet.
         */
        public boolean sendVP8CodecConfig(TranscoderPacket packet)
        {
        	boolean res = false;
        	
        	try 
        	{
	            MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
	            
	            // If no frame-size holder exists, the next line throws; the outer catch logs it
	            // and the method returns false.
	            TranscoderVideoFrameSizeHolder frameSize = this.sessionVideo.getEncoderFrameSize(this.frameSize); 
	            
	            // Codec id 8 is hard-coded here, and the same value goes into the header byte
	            // below, rather than this.codecId.
	            codecInfo.setCodecId(8);
	            codecInfo.setVideoWidth((int)frameSize.getActualWidth());
	            codecInfo.setVideoHeight((int)frameSize.getActualHeight());
	            codecInfo.setDisplayWidth((int)frameSize.getActualWidth());
	            codecInfo.setDisplayHeight((int)frameSize.getActualHeight());

	            double frameRate = this.sessionVideo.getDecoderFrameRate();
	            // The rate reduction matches setupEncoder: for example, 25 fps with skipFrameCount
	            // 4 gives 5 fps. A rate that is not positive is left unset.
	            if (this.skipFrameCount > 0) frameRate = frameRate / (this.skipFrameCount + 1);
	            if (frameRate > 0) codecInfo.setFrameRate(frameRate);
	            
	            this.sessionVideoEncode.setCodecInfo(codecInfo);

	            this.sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, codecInfo);
	            this.liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(this.sessionVideoEncode, codecInfo);
	            
	            this.logCodecInfo();

	            // The first five bytes of the returned array are overwritten right after, with the
	            // header of a key-frame packet whose remaining bytes are zero.
	            byte[] tag = WebMUtils.videoCodecConfigToWebMTrack(codecInfo, 0, 5);
	            
	            // Frame type 1 in the high nibble and codec 8 in the low nibble gives 0x18.
	            tag[0] = (byte)((8) | (0x01 << 4)); 
	            tag[1] = 0;
	            tag[2] = 0;
	            tag[3] = 0;
	            tag[4] = 0;
	            	
	            try 
	            {
             	    // Side data comes from the encoded packet's time, even though this tag carries
             	    // no picture data.
             	    Map<String, IAMFPacketExtraData> extraData = this.getFrameExtraData(packet.timecode + packet.timecodeOffset);
             	      
                    TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
                    if (packetSorter != null)
                    {
                    	TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(this.sortAdderWorker, 9, packet.timecode, extraData);
                    	packetSorterHolder.addFragment(tag, 0, tag.length);
                    	packetSorter.addVideoPacket(this.name, packetSorterHolder);
                    }
                    else
                    {
	                    synchronized(this.sessionDestination.getLock())
	                    {
	                  	  Publisher publisher = this.sessionDestination.getPublisher();
	                  	  if (publisher != null)
	                  	  {
	                  		  publisher.startVideoData(tag.length, packet.timecode, extraData);
	                  		  publisher.addVideoDataInc(tag, 0, tag.length);
	                  	  }
	                    }
                    }
	            }
	            catch (Exception ex)
	            {
		      		WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 9 * 13)+this.getContextStr()+JSON.regionMatches("", 962 / 242), ex);
	            }
	            
	            // Returning true tells run the config went out, so the same packet is then sent as
	            // a normal frame.
	            res = true;
	              
        	}
        	catch (Exception ex)
        	{
	      		WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(407 / 103, "")+this.getContextStr()+JSON.regionMatches("", 721 / 222), ex);
        	}
        
        	
        	return res;
        }
        
        /**
         * Derives the H.264 decoder config from the first encoded frame, records it as this
         * destination's codec info, and sends it as a sequence-header packet. Any missing piece
         * makes it return false, leaving the config pending so the next encoded packet is tried,
         * and this one is not sent.
         */
        public boolean sendH264CodecConfig(TranscoderPacket packet)
        {
        	boolean res = false;

        	try
        	{
        		// An empty packet cannot carry parameter sets, so the config stays pending.
        		if (packet.buffer == null || packet.len <= 0) return res;

              // Pulls the parameter sets out of the encoded frame; if they are absent, this frame
              // cannot provide a config.
              RTPPacketCodecConfigInfo rtpCodecConfigInfo = H264Utils.extractCodecConfigFromFrame(packet.buffer, 0, (int)packet.len);
              if (rtpCodecConfigInfo ==null) return res;
              
              // The AVCC record is both sent downstream and decoded again below to read profile,
              // level, size and frame rate.
              byte[] avccHeader = H264Utils.codecConfigInfoToAVCC(rtpCodecConfigInfo);
              if (avccHeader == null) return res;
          
              H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(avccHeader, 0);
              if (codecConfigInfo == null) return res;

              MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
              codecInfo.setCodecId(7);
              codecInfo.setVideoLevel(codecConfigInfo.levelIDC);
              codecInfo.setVideoProfile(codecConfigInfo.profileIDC);
              codecInfo.setVideoWidth(codecConfigInfo.width);
              codecInfo.setVideoHeight(codecConfigInfo.height);
              codecInfo.setDisplayWidth(codecConfigInfo.displayWidth);
              codecInfo.setDisplayHeight(codecConfigInfo.displayHeight);
              codecInfo.setFrameRate(codecConfigInfo.frameRate);
              codecInfo.setCodecConfig(avccHeader);

              // Later frames use this prefix length when sendH264Frame parses and injects SEI
              // data.
              this.nalUnitLen = codecConfigInfo.getNALUnitLen();

              this.sessionVideoEncode.setCodecInfo(codecInfo);

              this.sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, codecInfo);
              this.liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(this.sessionVideoEncode, codecInfo);

              this.logCodecInfo();

              // Byte 1 = 0 marks a sequence header, and the composition time is zero, so bytes 2–4
              // are 0.
              int seqHeaderTimecode = 0;
              byte[] tag = new byte[5];
              tag[0] = (byte)((this.codecId) + (0x01 << 4)); // key frame carrying the sequence header
              // Contrasts with the value 1 in the frame header; this is how a receiver tells
              // config from picture data.
              tag[1] = 0;
              tag[2] = (byte)((seqHeaderTimecode >> 16) & 0xFF);
              tag[3] = (byte)((seqHeaderTimecode >> 8) & 0xFF);
              tag[4] = (byte)((seqHeaderTimecode) & 0xFF);

              try 
              {
           	    	Map<String, IAMFPacketExtraData> extraData = this.getFrameExtraData(packet.timecode + packet.timecodeOffset);
               	  
                      TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
                      if (packetSorter != null)
                      {
                    	  TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(this.sortAdderWorker, 9, packet.timecode, extraData);
                    	  packetSorterHolder.addFragment(tag, 0, tag.length);
                    	  packetSorterHolder.addFragment(avccHeader, 0, avccHeader.length);
                    	  packetSorter.addVideoPacket(this.name, packetSorterHolder);
                      }
                      else
                      {
	                      synchronized(this.sessionDestination.getLock())
	                      {
	                    	  Publisher publisher = this.sessionDestination.getPublisher();
	                    	  if (publisher != null)
	                    	  {
		                          publisher.startVideoData(tag.length + avccHeader.length, packet.timecode, extraData);
		                          publisher.addVideoDataInc(tag, 0, tag.length);
		                          publisher.addVideoDataInc(avccHeader, 0, avccHeader.length);
	                    	  }
	                      }
                      }
              }
              catch (Exception ex)
              {
		      		WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(19 * 31, "")+this.getContextStr()+Base64.lastIndexOf(50 - -12, ""), ex);
              }

              res = true;

         }
         catch (Exception ex)
         {
	      		WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(202 / 41, "")+this.getContextStr()+JSON.regionMatches("", 59 * 51), ex);
         }

         return res;
      }
        
      /**
       * H.265 counterpart of sendH264CodecConfig. It builds an HVCC record from the first encoded
       * frame, records codec id 12 with the decoded profile, level and sizes, and sends the record
       * behind a five-byte sequence-header tag.
       */
      public boolean sendH265CodecConfig(TranscoderPacket packet)
      {
    	  boolean res = false;

    	  try
    	  {
              // Every early return leaves the config pending, so run retries it on the next
              // encoded packet.
              if (packet.buffer == null || packet.len <= 0) return res;

              RTPPacketCodecConfigInfo rtpCodecConfigInfo = H265Utils.extractCodecConfigFromFrame(packet.buffer, 0, (int)packet.len);
              if (rtpCodecConfigInfo ==null) return res;
              
              // The HVCC record is sent as is and also decoded again to fill the codec info.
              byte[] hvccHeader = H265Utils.codecConfigInfoToHVCC(rtpCodecConfigInfo);
              if (hvccHeader == null) return res;
          
              H265CodecConfigInfo codecConfigInfo = H265Utils.decodeHVCC(hvccHeader, 0);
              if (codecConfigInfo == null) return res;

              MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
              codecInfo.setCodecId(12);
              codecInfo.setVideoLevel(codecConfigInfo.getLevel());
              codecInfo.setVideoProfile(codecConfigInfo.getProfile());
              codecInfo.setVideoWidth(codecConfigInfo.getFrameWidth());
              codecInfo.setVideoHeight(codecConfigInfo.getFrameHeight());
              codecInfo.setDisplayWidth(codecConfigInfo.getDisplayWidth());
              codecInfo.setDisplayHeight(codecConfigInfo.getDisplayHeight());
              codecInfo.setFrameRate(codecConfigInfo.getFrameRate());
              codecInfo.setCodecConfig(hvccHeader);

              // This prefix length is stored in the same field that the H.264 caption path parses
              // with.
              this.nalUnitLen = codecConfigInfo.getNALUnitLen();

              this.sessionVideoEncode.setCodecInfo(codecInfo);

              this.sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, codecInfo);
              this.liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(this.sessionVideoEncode, codecInfo);

              this.logCodecInfo();

              int seqHeaderTimecode = 0;
              byte[] tag = new byte[5];
              tag[0] = (byte)((this.codecId) + (0x01 << 4)); // key frame carrying the sequence header
              tag[1] = 0;
              tag[2] = (byte)((seqHeaderTimecode >> 16) & 0xFF);
              tag[3] = (byte)((seqHeaderTimecode >> 8) & 0xFF);
              tag[4] = (byte)((seqHeaderTimecode) & 0xFF);

              try 
              {
           	    	Map<String, IAMFPacketExtraData> extraData = this.getFrameExtraData(packet.timecode + packet.timecodeOffset);
               	  
                      TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
                      if (packetSorter != null)
                      {
                    	  TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(this.sortAdderWorker, 9, packet.timecode, extraData);
                    	  packetSorterHolder.addFragment(tag, 0, tag.length);
                    	  packetSorterHolder.addFragment(hvccHeader, 0, hvccHeader.length);
                    	  packetSorter.addVideoPacket(this.name, packetSorterHolder);
                      }
                      else
                      {
                          synchronized(this.sessionDestination.getLock())
                          {
                        	  Publisher publisher = this.sessionDestination.getPublisher();
                        	  if (publisher != null)
                        	  {
		                          publisher.startVideoData(tag.length + hvccHeader.length, packet.timecode, extraData);
		                          publisher.addVideoDataInc(tag, 0, tag.length);
		                          publisher.addVideoDataInc(hvccHeader, 0, hvccHeader.length);
                        	  }
                          }
                      }
              }
              catch (Exception ex)
              {
    	      		WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(404 / 114, "")+this.getContextStr()+JSON.regionMatches("", 511 / 112), ex);
              }

              res = true;

         }
         catch (Exception ex)
         {
  	      		WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 104 + 74)+this.getContextStr()+Base64.lastIndexOf(-34 - -48, ""), ex);
         }

         return res;
      }


      /**
       * Sets the published stream's video codec id when a publisher exists, under the destination
       * lock. run calls it before every config attempt.
       */
      public void setPublishCodec(int codecId)
      {
            synchronized(this.sessionDestination.getLock())
            {
	              Publisher publisher = this.sessionDestination.getPublisher();
	              if (publisher != null)
	              {
	            	  publisher.getStream().setPublishVideoCodecId(codecId);
	              }
            }
      }


       /**
        * Drains the queue one holder at a time. Each holder is taken under the lock and processed
        * outside it, so producers can keep queueing while a frame is encoded. The method returns
        * when the queue is empty, the worker is inactive, or the per-call cycle limit is passed.
        */
       @Override
       public void run()
       {
       	// Counts frames handled in this call. With maxCycleCount 10, the check passes at counts 0
       	// through 10, so up to 11 frames are processed before the method returns.
       	int frameCount = 0;
       		
             for(;;)
             {
                   try 
                   {
                         boolean isRunning = true;
                         TranscoderEncodeFrameHolder encoderFrame = null;
                         synchronized(this.lock)
                         {
                               // Inactivity stops processing even with frames still queued; those
                               // frames stay queued.
                               if (this.active == false || frameCount > maxCycleCount)
                               {
                                     isRunning = false;
                               }
                               else
                               {
                                     if (this.frameQueue.size() > 0)
                                     {
                                           // Removes from the head so holders are handled in the
                                           // order producers added them.
                                           encoderFrame = this.frameQueue.remove(0);
                                           frameCount++;
                                     }
                                     else
                                     {
                                           isRunning = false;
                                     }
                               }
        
                               // Clearing the running flag and calling runIfNeeded inside the same
                               // lock as the empty check means a frame added by a producer right
                               // now is seen by that runIfNeeded call and not lost.
                               if (isRunning == false)
                               {
                                     this.isRunning = false;
                                     this.runIfNeeded();
                                     return;
                               }
                         }
        
                         // Encoded-frame path. A holder built from an AMF packet skips this and
                         // only goes through the pass-through send below.
                         if (encoderFrame.encoderNextFrame != null)
                         {
                               boolean sendFrame = true;

                               synchronized(this.lock)
                               {
                                     // The effective skip count adds the configured count to the
                                     // encode state's runtime count. For example, 1 + 1 drops up
                                     // to two non-key frames between sends.
                                     int skipFrameCount = this.skipFrameCount + this.sessionVideoEncode.getSkipFrameCount();
                                     
                                     boolean keyFramesOnly = this.sessionVideoEncode.isKeyFramesOnly();
                                     int framesSkipped = this.sessionVideoEncode.getFramesSkipped();
                                     
                                     // In key-frame-only mode, every non-key frame is dropped and
                                     // the skip counter stays at 0.
                                     if (keyFramesOnly == true)
                                     {
                                    	 if (encoderFrame.encoderNextFrame.frameType != 1)
                                    	 {
                                    		 sendFrame = false;
                                    	 }
                                    	 
                                    	 framesSkipped = 0;
                                     }
                                     else if (skipFrameCount > 0)
                                     {
                                           // Key frames are always sent and reset the counter.
                                           // With a skip count of 2, the non-key frames go skip (0
                                           // to 1), skip (1 to 2), send (reset to 0).
                                           if (encoderFrame.encoderNextFrame.frameType != 1 && framesSkipped < skipFrameCount)
                                           {
                                                 sendFrame = false;
                                                 framesSkipped = framesSkipped + 1;
                                           }
                                           else
                                           {
                                                 framesSkipped = 0;
                                           }
                                     }
                                     else
                                     {
                                           framesSkipped = 0;
                                     }
                                     
                                     // A disabled destination sends nothing, but the counter still
                                     // updates and the buffer slot is still released below.
                                     if (disabled) sendFrame = false;
                                     
                                     // The counter is kept on the shared encode state, not in this
                                     // worker, so it survives across run calls.
                                     this.sessionVideoEncode.setFramesSkipped(framesSkipped);
                               }

                               if (sendFrame == true)
                               {
                                     try 
                                     {
                                           List<TranscoderPacket> frameList = new ArrayList<TranscoderPacket>();
                                           long keyFrameType = 0; 
                                           // A per-worker count of frames actually given to the
                                           // encoder; skipped frames do not advance it.
                                           long inputFrameCount = this.incFrameCount();
                                           
                                           if (this.keyFrameFollowSource == false)
                                           {
                                        	   // With its own interval, frame counts divisible by
                                        	   // the interval request a key frame (1) and all
                                        	   // others a non-key frame (2). With interval 60,
                                        	   // count 120 is a key frame and 121 is not. Type 0
                                        	   // leaves the choice to the native side.
                                        	   keyFrameType = ((inputFrameCount % this.keyFrameInterval) == 0 ? 1 : 2);
                                           }
                                           
                                           // Listeners are told about the frame before it is
                                           // encoded, and after the grabs below, with the same
                                           // input count.
                                           this.sessionVideoEncode.notifyOnBeforeEncodeFrame(destinationVideo, inputFrameCount);

                                           // Encodes the frame from its shared buffer slot, which
                                           // is the frame number modulo total encoder frames. The
                                           // result is not checked before fetching output, so
                                           // encoded frames are collected even after an add error.
                                           long errorCode = this.nativeSession.videoEncoderAddFrame(this.nativeObj, this.encoderId, encoderFrame.encoderNextFrame.encoderNextFrame % this.sessionVideo.getEncoderTotalFrames(), this.frameIndex, keyFrameType);
                                           
                                           doNativeLogging();

                                           if (errorCode != 0)
                                           {
                                        	   // Logs only the first failure in a run of failures;
                                        	   // the flag is reset on the next success.
                                        	   if (this.addFrameErrorLogged == true)
                                        	   {
                                        		   WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.regionMatches("", 156 / 39)+this.name+JSON.regionMatches("", -45 - -2)+errorCode);
                                        	   }
                                        	   
                                        	   this.addFrameErrorLogged = false;
                                           }
                                           else
                                           {
                                        	   this.addFrameErrorLogged = true;
                                           }
                                           

                                          // Collects whatever the encoder has finished. There may
                                          // be none, one or several packets, and their order is
                                          // kept when they are sent.
                                          errorCode = this.nativeSession.videoEncoderGetEncodedFrames(this.nativeObj, this.encoderId, frameList);
                                          
                                          doNativeLogging();
                                          
                                          if (errorCode != 0)
                                          {
                                        	  if (this.getFrameErrorLogged == true)
                                        	  {
                                        		  WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.regionMatches("", 116 + 70)+this.name+Base64.lastIndexOf(32 + 46, "")+errorCode);
                                        	  
                                        	  }
                                        	  
                                        	  this.getFrameErrorLogged = false;
                                          }
                                          else
                                          {
                                        	  this.getFrameErrorLogged = true;
                                          }

                                           // Pending frame grabs are read from the same buffer
                                           // slot just encoded, at each requested size. Each
                                           // non-empty capture is handed to the virtual host's
                                           // handler thread pool so image work does not block this
                                           // loop.
                                           if (this.destinationVideo.isFrameGrabAvailable())
                                           {
                                           	List<TranscoderFrameGrabHolder> frameGrabList = this.destinationVideo.getAndClearPendingFrameGrabs();
                                   			for(TranscoderFrameGrabHolder grabRequest: frameGrabList)
                                   			{
                                   				TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
                                   				videoFrame.setWidth(grabRequest.width);
                                   				videoFrame.setHeight(grabRequest.height);

                                   				// Its return code is not checked; a grab is
                                   				// processed only if the native side filled in bytes.
                                   				this.nativeSession.videoEncoderBufferGetVideoFrame(this.nativeObj, encoderFrame.encoderNextFrame.encoderNextFrame % this.sessionVideo.getEncoderTotalFrames(), this.frameIndex, videoFrame);
                                   				if (videoFrame.bytes != null)
                                   				{
                                           				TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(grabRequest, videoFrame);
                                   					this.liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
                                   				}
                                   			}
                                           }
                                           
                                           this.sessionVideoEncode.notifyOnAfterEncodeFrame(destinationVideo, inputFrameCount);
                                           
                                           Iterator<TranscoderPacket> i = frameList.iterator();
                                           while(i.hasNext())
                                           {
                                                 TranscoderPacket packet = i.next();
                                                 
                                                 // While the destination still needs codec config,
                                                 // each encoded packet is first used to build and
                                                 // send it. A successful attempt clears the flag, so
                                                 // that packet then also goes out as a normal frame.
                                                 boolean sendPublisherCodecConfigVideo = this.sessionDestination.isSendPublisherCodecConfigVideo();
                                                 if (sendPublisherCodecConfigVideo == true)
                                                 {
                                                	 // The publisher's codec id is set on every attempt
                                                	 // until the config succeeds.
                                                	 this.setPublishCodec(this.codecId);
                                                	 switch(this.codecId)
                                                	 {
                                                		 case 7: 
                                                			 // On failure the flag stays true, and this packet is
                                                			 // not sent as a frame because the check below sees
                                                			 // true.
                                                			 sendPublisherCodecConfigVideo = this.sendH264CodecConfig(packet) == true ? false : sendPublisherCodecConfigVideo;
                                                			 break;
                                                			 
                                                		 case 12: 
                                                			 sendPublisherCodecConfigVideo = this.sendH265CodecConfig(packet) == true ? false : sendPublisherCodecConfigVideo;
                                                			 break;
                                                			 
                                                		 case 9: 
                                                			 sendPublisherCodecConfigVideo = this.sendH263CodecConfig(packet) == true ? false : sendPublisherCodecConfigVideo;
                                                			 break;
                                                   				 
                                                		 case 8: 
                                                			 sendPublisherCodecConfigVideo = this.sendVP8CodecConfig(packet) == true ? false : sendPublisherCodecConfigVideo;
                                                			 break;
                                                			 
                                                		 // Any other codec clears the flag without sending
                                                		 // config, so it is not retried; the frame switch
                                                		 // below has no case for it, so its packets are not
                                                		 // sent.
                                                		 default:
                                                			 sendPublisherCodecConfigVideo = false;
                                                	 }
                                                	 
                                                     this.sessionDestination.setSendPublisherCodecConfigVideo(sendPublisherCodecConfigVideo);
                                                 }
                                                 
                                                 // Frames are sent only once config is done, so
                                                 // downstream never gets picture data ahead of its
                                                 // decoder config.
                                                 if (sendPublisherCodecConfigVideo == false)
                                                 {
	                                                 switch(this.codecId)
	                                                 {
		                                                 case 7:  this.sendH264Frame(encoderFrame, packet); break;
		                                                 case 12:  this.sendH265Frame(encoderFrame, packet); break;
		                                                 case 9:  this.sendH263Frame(packet); break;
		                                                 case 8:  this.sendVP8Frame(packet); break;
	                                                 }
                                                 }
                                           }
                                     }
                                     catch (Exception ex)
                                     {
                                           WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.lastIndexOf(69 + 30, "")+this.name+Base64.lastIndexOf(28 + 53, ""), ex);
                                     }
                               }

                               // Releases this frame's buffer slot back to the scaler even when
                               // the frame was skipped or encoding threw, because the catch around
                               // encoding does not leave this block.
                               this.videoScalerWorker.markEncoderFrameDone(encoderFrame.encoderNextFrame.encoderNextFrame);
                        }

                         // A holder carrying a source packet is forwarded unchanged, whatever the
                         // skip and disable settings say.
                         if (encoderFrame.packet != null)
                         {
                               this.sendPassThroughPacket(encoderFrame.packet);	
                         }

                         // Called once per processed holder, whether it held a frame or a packet.
                         this.sessionDestination.sendOnMetadataUpdate();
                   }
                   catch (Exception ex)
                   {
                         // An unexpected error only loses the current holder; the loop continues
                         // with the next one.
                         WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.lastIndexOf(610 / 159, ""), ex);
                   }
             }
       }
}
