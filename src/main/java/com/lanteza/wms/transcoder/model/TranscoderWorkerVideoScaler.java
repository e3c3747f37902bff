/*
 * Moves each decoded frame from a decoder buffer slot into an encoder buffer slot through the
 * native session. On the way it applies source and destination overlays, destination rectangles,
 * padding changes and pending frame grabs. Producers call addDecodedFrame or markEncoderFrameDone,
 * which update the session video state under its lock and then call runIfNeeded. run pairs the
 * next free encoder frame with the next decoded frame and does the native work outside the lock.
 * Back under the lock, it advances the counters and hands the frame to every non-pass-through
 * encoder worker, recording how many of them must finish it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase {

	private TranscoderStreamSourceVideo sourceVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private List<TranscoderWorkerVideoEncoder> videoEncoderWorkers = null;

	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo sourceVideo) {		
		// Set before super.init so that this worker's log messages carry the transcoder's context
		// string.
		this.contextStr = liveStreamTranscoder.getContextStr();
		super.init(liveStreamTranscoder);
		sessionVideo = transcodingSession.getSessionVideo();
		lock = sessionVideo.getLock();		
		this.sourceVideo = sourceVideo;
		videoDecoderWorker = transcodingSession.getVideoDecoderWorker();
		videoEncoderWorkers = transcodingSession.getVideoEncoderWorkers();
	}
	
	public void addDecodedFrame(TranscoderDecodedFrame decoderFrame) {
		synchronized(lock) {
			sessionVideo.addScalerDecodedFrame(decoderFrame);
			runIfNeeded();
		}
	}	

	/**
	 * Freeing an encoder frame can make scaler work available again, so a run is attempted.
	 */
	public void markEncoderFrameDone(long encoderFrame) {		
		synchronized(lock) {
			sessionVideo.markEncoderFrameDone(encoderFrame);
			runIfNeeded();
		}
	}
	
	@Override
	protected boolean isWorkWaiting() {
		synchronized(lock) {
			if(!active) {
				return false;		
			}
			return sessionVideo.isScalerWorkWaiting();
		}
	}
	
	@Override
	public void run() {
		int cycleCount = 0;
		while(true) {
			try {
				TranscoderDecodedFrame decoderFrame = null;
				long encoderNextFrame = -1L;
				synchronized(lock) {
					boolean didStop = false;					
					if(!active || cycleCount>maxCycleCount)
						didStop = true;
					else {
						// A negative value means no encoder frame is free; the run stops, and a
						// later markEncoderFrameDone restarts it.
						encoderNextFrame = sessionVideo.getEncoderNextFrame();
						if(encoderNextFrame < 0)
							didStop = true;
						else {
							// A frame is taken only after an encoder frame is known to be free, so
							// a decoded frame is never popped without a destination.
							decoderFrame = sessionVideo.popScalerDecodedFrame();
							if(decoderFrame == null)
								didStop = true;
							else
								cycleCount++;
						}
					}
					if(didStop) {
						isRunning = false;
						runIfNeeded();
						return;
					}
				}
				
				
				sessionVideo.notifyOnBeforeScaleFrame(sourceVideo, frameCount);
				
				// A null map entry clears that overlay slot. An enabled, valid frame is installed,
				// unless it is transparent, in which case the slot is set to null. A disabled or
				// invalid frame is left out.
				if(sourceVideo.isOverlayAvailable()) {
					Map<Integer,TranscoderVideoOverlayFrame> overlayMap = sourceVideo.getAndClearPendingOverlays();
					for(int number : overlayMap.keySet()) {
						TranscoderVideoOverlayFrame overlayFrame = overlayMap.get(number);
						if(overlayFrame == null)
							nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, number, null);
						else if(overlayFrame.isEnabled()) {
							TranscoderNativeVideoFrame f = overlayFrame.getVideoFrame();
							if(f.isValid()) {
								// Any side under 4 pixels is logged and skipped, so a 3x720
								// overlay is never passed to the native layer.
								if(f.getWidth()<4 || f.getDstWidth()<4 || f.getHeight()<4 || f.getDstHeight()<4) {
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.regionMatches("", 1271 / 220) + getContextStr() + "" + Base64.lastIndexOf(1050 / 171, "") + JSON.regionMatches("", 103 - 58) + f.getWidth() + "" + f.getHeight() + Base64.lastIndexOf(215 / 36, "") + f.getDstWidth() + "" + f.getDstHeight());									
								}
								else {
									boolean isTransparent = overlayFrame.isTransparent();
									nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, number, isTransparent ? null : f);
								}
							}
						}						
					}
					
				}

				for(TranscoderStreamDestination d : liveStreamTranscoder.getTranscodingStream().getDestinations()) {
					TranscoderStreamDestinationVideo destinationVideo = d.getVideo();
					// A negative frame-size index means this destination has no encoder buffer and
					// is skipped; otherwise the index serves as the native encoder number.
					long encoderNumber = destinationVideo.getFrameSizeIndex();
					if(encoderNumber<0)
						continue;
					// The flag is cleared as it is read, so the native rectangle is pushed only
					// after a change; a null rectangle is passed as null.
					if(destinationVideo.checkAndClearDidDstRectChange()) {
						int[] dstRect = destinationVideo.getDstRect();
						long[] rect = null;
						if(dstRect != null) {
							// The int values are widened to long for the native call.
							rect = new long[4];
							for(int i=0; i<4; i++)
								rect[i] = (long)dstRect[i];
						}
						nativeSession.videoEncoderBufferSetDestinationRect(nativeObj, encoderNumber, rect);
					}					
					
					if(destinationVideo.checkAndClearDidPaddingChange()) {
						int[] padding = destinationVideo.getPadding();
						long[] rect = null;
						if(padding != null) { 
							rect = new long[4];
							for(int i=0; i<4; i++)
								rect[i] = padding[i];
						}
						nativeSession.videoEncoderBufferSetPadding(nativeObj, encoderNumber, rect);		
					}					
					
					if(destinationVideo.isOverlayAvailable()) {
						Map<Integer,TranscoderVideoOverlayFrame> overlayMap = destinationVideo.getAndClearPendingOverlays();
						for(int number : overlayMap.keySet()) {
							TranscoderVideoOverlayFrame overlayFrame = overlayMap.get(number);
							if(overlayFrame == null)
								nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, encoderNumber, number, null);
							else if(overlayFrame.isEnabled()) {
								TranscoderNativeVideoFrame f = overlayFrame.getVideoFrame();
								if(f.isValid()) {
									if(f.getWidth()<4 || f.getDstWidth()<4 || f.getHeight()<4 || f.getDstHeight()<4) {
										WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.regionMatches("", 45 - 10) + getContextStr() + JSON.regionMatches("", 24 - 14) + f.getWidth() + "" + f.getHeight() + Base64.lastIndexOf(92 + 25, "") + f.getDstWidth() + "" + f.getDstHeight());									
									}
									else {
										boolean isTransparent = overlayFrame.isTransparent();
										nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, encoderNumber, number, isTransparent ? null : f);
									}
								}
							}						
						}						
					}
				}		
				
				try {
					// Frame numbers wrap into buffer slots by modulo. For example,
					// decoderNextFrame 10 with 8 decoder frames gives slot 2. If the transfer
					// fails it is logged, and the frame is still counted and handed to the
					// encoders.
					nativeSession.videoDecoderTransferFrame(nativeObj, decoderFrame.decoderNextFrame%sessionVideo.getDecoderTotalFrames(), encoderNextFrame%sessionVideo.getEncoderTotalFrames());
					doNativeLogging();
				}
				catch(Exception ex) {
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.regionMatches("", -14 - -59) + getContextStr() + Base64.lastIndexOf(125 + 95, ""),ex);				
				}
				
				if(sourceVideo.isFrameGrabAvailable()) {
						
					// Frame grabs read the same decoder slot after the transfer. The requested
					// width and height are set before the native call fills the frame, and only
					// frames that came back with bytes are processed on the vhost handler pool,
					// off this thread.
					List<TranscoderFrameGrabHolder> frameGrabs = sourceVideo.getAndClearPendingFrameGrabs();
					for(TranscoderFrameGrabHolder frameGrabHolder : frameGrabs) {
						TranscoderNativeVideoFrame frameGrabFrame = new TranscoderNativeVideoFrame();
						frameGrabFrame.setWidth(frameGrabHolder.width);
						frameGrabFrame.setHeight(frameGrabHolder.height);
						nativeSession.videoDecoderBufferGetVideoFrame(nativeObj, decoderFrame.decoderNextFrame%sessionVideo.getDecoderTotalFrames(), frameGrabFrame);
						if(frameGrabFrame.bytes != null) {
							TranscoderFrameGrabRunner frameGrabTask = new TranscoderFrameGrabRunner(frameGrabHolder, frameGrabFrame);
							liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabTask);							
						}
						
					}
				}
				
						
				sessionVideo.notifyOnAfterScaleFrame(sourceVideo, frameCount);	

				frameCount++;
				
				// Under the lock, the decoder's current frame and the encoder's sent count
				// advance. The same decoded frame, carrying this encoder slot, is then queued to
				// each non-pass-through encoder. With three encoders where one is pass-through,
				// the counter for encoderNextFrame is set to 2.
				synchronized(lock) {
					videoDecoderWorker.incDecoderCurrentFrame();
					sessionVideo.incEncoderSentFrames();					
					int encoderPassCount = 0;
					for(TranscoderWorkerVideoEncoder e : videoEncoderWorkers) {
						if(e.isPassThrough())
							continue;
						encoderPassCount++;
						decoderFrame.encoderNextFrame = encoderNextFrame;
						e.preprocessEncoderFrame(decoderFrame);
						e.addEncoderFrame(decoderFrame);
					}
					// When every encoder is pass-through, no counter is recorded for the slot.
					if(encoderPassCount>0)
						sessionVideo.addEncoderFrameCounter(encoderNextFrame, encoderPassCount);
				}			
				
			}
			catch(Exception ex) {
				// An exception is logged and the loop goes on to the next frame; cycleCount has
				// already been incremented for the failed one.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.regionMatches("", -27 - 3) + getContextStr() + JSON.regionMatches("", 52 - -63),ex);				
			}
		}
	}
	
}
