/*
 * Decodes one live stream's incoming video packets through a native decoder session and hands
 * decoded frames to the video scaler worker. Packets are queued on the shared session video object
 * under its lock by handlePacket, and run pulls them off one at a time. run drops packets the
 * decoder filter or a pending key-frame wait rejects and passes the rest to decodePacket. The
 * first codec-config packet initializes the native decoder, its buffers, the encoder buffers and
 * the encoder workers, in that order. Later packets are recorded in a timecode-keyed pending map
 * until the native decoder reports them as output.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo streamSource = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderWorkerVideoScaler videoScaler = null;
	
	/**
	 * Stays true until the first codec-config packet with at least one encoder present runs
	 * initDecoder; until then every non-config packet is dropped before decoding.
	 */
	private boolean decoderInitPending = true;
	/**
	 * Cleared once the encoder workers have been given source parameters and set up; media packets
	 * are not decoded while it is true.
	 */
	private boolean encodersPending = true;
	
	/**
	 * Frames submitted to the native decoder, keyed by decode timecode, so the timecode the
	 * decoder reports back finds the matching entry and every older one.
	 */
	private TreeMap<Long, TranscoderDecodedFrame> pendingFrames = new TreeMap<Long, TranscoderDecodedFrame>();
	/**
	 * Limit on pending frames; a key frame arriving when the map holds this many or more resets
	 * the decoder. Zero or below disables the check. init overrides this default from the session.
	 */
	private int pendingFrameMax = 150;
	/**
	 * Full copy of the last codec-config packet, including its 5-byte header, replayed into the
	 * decoder after a reset.
	 */
	private byte[] codecConfigData = null;
	/**
	 * NAL unit length prefix size used when scanning H.264 frames for SEI units; replaced by the
	 * value parsed from the AVC config.
	 */
	private int nalUnitLength = 4;
	
	/**
	 * Number of native decode calls made, shown at the end of getContextStr so log lines can be
	 * matched to a decode call.
	 */
	private long decodeCallCount = 0;
	
	/**
	 * Starts true and is cleared after the first fallback warning, so each of these two warnings
	 * is logged at most once per worker.
	 */
	private boolean frameRateWarned = true;
	private boolean maxFrameRateWarned = true;
	
	/**
	 * contextStr is set before super.init. The decoder then shares the session video lock, so
	 * queueing, frame counters and the scaler hand-off use one monitor.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSource)
	{
		this.contextStr=liveStreamTranscoder.getContextStr();
		super.init(liveStreamTranscoder);
		pendingFrameMax = transcodingSession.getDecoderVideoPendingFrameMax();
		sessionVideo = transcodingSession.getSessionVideo();
		lock = sessionVideo.getLock();
		this.streamSource = streamSource;
		videoScaler =  transcodingSession.getVideoScalerWorker(); 
	}
	
	/**
	 * Appends a fixed text and the current decode call count to the transcoder context, e.g. a
	 * context plus count 42 ends with "42".
	 */
	public String getContextStr()
	{
		return contextStr+Base64.lastIndexOf(23 * 17, "")+decodeCallCount;
	}
	
	/**
	 * Called once from decodePacket with the display size from the codec config, after the decoder
	 * buffers exist.
	 */
	public void allocateEncoderBuffers(long decodedWidth, long decodedHeight)
	{
		long rc = 0;
		
		try
		{
			// One buffer set per encoder frame slot; any nonzero result aborts before individual
			// sizes are added.
			rc = nativeSession.videoEncoderBufferSetsCreate(nativeObj, sessionVideo.getEncoderTotalFrames());
			doNativeLogging();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(100 + 47, "")+getContextStr()+Base64.lastIndexOf(1338 / 203, ""), e);
		}
		
		if (rc != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(48 + 94, "")+getContextStr()+Base64.lastIndexOf(291 / 81, "")+sessionVideo.getEncoderTotalFrames());
			return;
		}
		
		try
		{
			// Each holder resolves its actual output size against the decoded size before a native
			// buffer is added for it.
			List<TranscoderVideoFrameSizeHolder> sizeList = sessionVideo.getEncoderFrameSizes();
			Iterator<TranscoderVideoFrameSizeHolder> iter = sizeList.iterator();
			while (iter.hasNext())
			{
				TranscoderVideoFrameSizeHolder sizeHolder = iter.next();
				sizeHolder.calculateActualSize(decodedWidth, decodedHeight);
				TranscoderLongByReference encoderFrameIndex = new TranscoderLongByReference();
				encoderFrameIndex.value = -1;
			
				TranscoderVideoFrameSize fsize = sizeHolder.getVideoFrameSize();
				
				try
				{
					rc = nativeSession.videoEncoderBufferAdd(nativeObj, sizeHolder.getActualWidth(), sizeHolder.getActualHeight(), fsize.getFitMode(), fsize.getFourcc(), encoderFrameIndex);
					doNativeLogging();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(349 / 51, "")+getContextStr()+Base64.lastIndexOf(588 / 169, "")+sizeHolder.toString()+Base64.lastIndexOf(11 - -23, ""), e);
				}
				
				// A holder whose add fails or returns no index keeps its previous frame index and
				// is skipped; the remaining holders are still tried.
				if (rc != 0 || encoderFrameIndex.value < 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(-62 - 44, "")+getContextStr()+Base64.lastIndexOf(1165 / 205, "")+sizeHolder.toString()+Base64.lastIndexOf(18 - 5, ""));
					continue;
				}
				
				sizeHolder.setFrameIndex(encoderFrameIndex.value);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 70 + 72)+getContextStr()+JSON.regionMatches("", -10 + 97), e);
		}
	}
	
	/**
	 * Builds the native decoder in a fixed order: create, set the GPU, pass encoding parameters,
	 * apply them, optionally read back and log them, then initialize. A nonzero result at any step
	 * is logged and the next step still runs. logParams is true on the first setup and false on
	 * the reset after too many pending frames.
	 */
	private final void initDecoder(int sourceVideoCodec, boolean logParams)
	{
		try
		{
			long rc = 0L;
			
			// The implementation is chosen per source codec by the live stream transcoder, with
			// the source fourcc.
			rc = nativeSession.videoDecoderCreate(nativeObj, sourceVideoCodec, liveStreamTranscoder.getDecoderVideoImplementation(sourceVideoCodec), streamSource.getFourcc());
			doNativeLogging();
			if (rc != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(119 + 118, "")+getContextStr()+JSON.regionMatches("", -46 - 43)+rc);
			
			rc = nativeSession.videoDecoderSetGPUID(nativeObj, streamSource.getGPUID());
			doNativeLogging();
			if (rc != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 67 + 42)+getContextStr()+JSON.regionMatches("", 51 * 63)+rc);
			
			// Only a non-empty parameter map that resolves to at least one native value is sent;
			// otherwise the decoder keeps its defaults.
			Map<String, ? extends Object> parameters = streamSource.getEncodingParameters();
			if (parameters != null && parameters.size() > 0)
			{
				List<TranscoderNativeParameterValue> transcoderParameters = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(parameters, 0);
				if (transcoderParameters != null && transcoderParameters.size() > 0)
				{
					TranscoderNativeParameterValue[] valueList = transcoderParameters.toArray(new TranscoderNativeParameterValue[transcoderParameters.size()]);
					rc = nativeSession.videoDecoderSetParameterValues(nativeObj, valueList);
					doNativeLogging();
					if (rc != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 732 / 122)+getContextStr()+Base64.lastIndexOf(37 + 93, "")+rc);
				}
			}

			
			rc = nativeSession.videoDecoderApplyParameters(nativeObj);
			doNativeLogging();
			if (rc != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(1484 / 239, "")+getContextStr()+JSON.regionMatches("", 41 + 75)+rc);
			
			// Reads the effective values back from the native decoder and logs each one's type,
			// description, group, name and value.
			if (logParams && streamSource.isLogDecodingParameters())
			{
				List<TranscoderNativeParameterHolder> parameterList = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0, true);
				if (parameterList != null && parameterList.size() > 0)
				{
					TranscoderNativeParameterValue[] parameterArray = parameterList.toArray(new TranscoderNativeParameterValue[parameterList.size()]);
					rc = nativeSession.videoDecoderGetParameterValues(nativeObj, parameterArray);
					doNativeLogging();
					if (rc != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 1638 / 249)+getContextStr()+Base64.lastIndexOf(17 * 61, "")+rc);
					else
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.info(Base64.lastIndexOf(1281 / 192, "")+getContextStr()+JSON.regionMatches("", 121 / 36));
						for(int i=0; i<parameterArray.length; i++)
						{
							TranscoderNativeParameterHolder vparameter = (TranscoderNativeParameterHolder)parameterArray[i];
							logger.info(JSON.regionMatches("", -64 - 55)+vparameter.dataTypeToString()+Base64.lastIndexOf(11 * 15, "")+vparameter.getDescription());
							logger.info(vparameter.getGroupName()+""+vparameter.getVariableName()+Base64.lastIndexOf(1155 / 186, "")+vparameter.valueToString());
						}
					}
				}
			}
			
			// Initialization follows apply, so parameters set above take effect for this decoder
			// instance.
			rc = nativeSession.videoDecoderInitialize(nativeObj);
			doNativeLogging();
			if (rc != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(9 * 31, "")+getContextStr()+Base64.lastIndexOf(122 - 21, "")+rc);
			
			// Logs the codec, profile, level, sizes and frame rate from the stored codec info.
			// Codec ids 7 and 12 have their profile and level converted by H264Utils; others print
			// the raw numbers. The stream source's log-stop flag is then set.
			if (logParams)
			{
				MediaCodecInfoVideo mci = sessionVideo.getCodecInfo();
				StringBuffer sb = new StringBuffer();
				if (mci != null)
				{
					sb.append(JSON.regionMatches("", 1153 / 214)+FLVUtils.videoCodecToString(mci.getCodecId())+Base64.lastIndexOf(53 - 47, ""));
					sb.append(JSON.regionMatches("", 815 / 248)+(mci.getCodecId() == 7 || mci.getCodecId() == 12 ? H264Utils.profileIDCToString(mci.getVideoProfile()) : mci.getVideoProfile()+"")+Base64.lastIndexOf(-13 - -5, ""));
					sb.append(JSON.regionMatches("", 602 / 125)+(mci.getCodecId() == 7 || mci.getCodecId() == 12 ? H264Utils.levelIDCToString(mci.getVideoLevel()) : mci.getVideoLevel()+"")+Base64.lastIndexOf(92 + 107, ""));
					sb.append(Base64.lastIndexOf(-55 - 11, "")+mci.getVideoWidth()+""+mci.getVideoHeight()+Base64.lastIndexOf(98 + 105, ""));
					sb.append(Base64.lastIndexOf(567 / 106, "")+mci.getDisplayWidth()+""+mci.getDisplayHeight()+JSON.regionMatches("", 17 * 11));
					sb.append(JSON.regionMatches("", 291 / 45)+mci.getFrameRate());
				}
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(""+sb.toString()+"", null, JSON.regionMatches("", 1085 / 191), "", 200, liveStreamTranscoder.getStreamName());
				streamSource.setLogStop(true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.lastIndexOf(57 * 49, "")+getContextStr()+Base64.lastIndexOf(43 * 37, ""), e);
		}
	}
	
	/**
	 * Allocates the decoder's ring of output slots, sized by the session's decoder total frames;
	 * decodePacket later indexes it modulo that count.
	 */
	private final void createDecoderBuffers()
	{
		try
		{
			long rc = 0L;
			
			rc = nativeSession.videoDecoderBuffersCreate(nativeObj, sessionVideo.getDecoderTotalFrames());
			doNativeLogging();
			if (rc != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 57 * 27)+getContextStr()+Base64.lastIndexOf(1398 / 237, "")+rc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.regionMatches("", 1042 / 169)+getContextStr()+JSON.regionMatches("", 53 * 27), e);
		}
	}
	
	/**
	 * Returns false once the worker is inactive, otherwise reports whether the session has decoder
	 * work queued.
	 */
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			return sessionVideo.isDecoderWorkWaiting();
		}
	}
	
	/**
	 * Wraps the packet in a holder, queues it on the session and may start the worker, all under
	 * the shared lock.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		synchronized(lock)
		{
			sessionVideo.addPacket(new TranscoderAMFPacketHolder(packet));
			runIfNeeded();
		}
	}
	
	/**
	 * Advances the session's decoder frame counter under the lock and may start the worker so a
	 * freed slot is used.
	 */
	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			sessionVideo.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}
	
	/**
	 * The outer loop restarts the inner loop after any exception is logged. The worker leaves only
	 * by returning when no more work can be done now. Decoding itself runs outside the lock.
	 */
	public void run()
	{		
		// Counts frames handed to decodePacket over this run and is not reset after an exception.
		// Once it exceeds maxCycleCount the worker stops and leaves the restart to runIfNeeded.
		int frameGroupCount = 0;
		
		while(true)
		{
			try
			{
				while(true)
				{
					AMFPacket packet = null;
					boolean useNextFrame = true;
					long decodeNextFrame = -1;
					
					synchronized(lock)
					{
						boolean stopRequested = false;
						
						if (!active || frameGroupCount > maxCycleCount)
							stopRequested = true;
						else
						{
							// A negative next frame means no decoder slot is available, so the
							// worker stops.
							decodeNextFrame = sessionVideo.getDecoderNextFrame();
							if (decodeNextFrame < 0)
								stopRequested = true;
							else
							{
								// while a packet is still in process, continue decoding with no new packet
								if (!sessionVideo.isPacketInProcess())
								{
									// An empty queue stops the worker; codec-config packets and
									// null packets skip the filters below.
									TranscoderAMFPacketHolder packetHolder = sessionVideo.popPacket();
									if (packetHolder == null)
										stopRequested = true;
									else
									{
										packet = packetHolder.packet;
										
										if (packet != null && !FLVUtils.isVideoCodecConfig(packet))
										{
											boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
											boolean isLastKeyFrame = sessionVideo.isLastDecodeKeyFrame();
											int decoderFilter = sessionVideo.getDecoderFilter();
											
											// Filter 0xFF drops every media packet. Filter 0x01
											// drops a non-key frame unless the last decoded packet
											// was a key frame. Otherwise, while a key-frame wait
											// is set, non-key frames are dropped and the first key
											// frame clears the wait.
											if (decoderFilter == 0xFF || (decoderFilter == 0x01 && !isKeyFrame && !isLastKeyFrame))
											{
												useNextFrame = false;
											}
											else if (sessionVideo.isWaitForKeyFrame())
											{
												if (isKeyFrame)
													sessionVideo.setWaitForKeyFrame(false);
												else
													useNextFrame = false;
											}
										}
									}
								}
								
								// Only accepted work counts toward the cycle limit, including
								// null-packet passes that continue a packet in process.
								if (!stopRequested && useNextFrame)
									frameGroupCount++;
							}
						}
						
						// isRunning is cleared before runIfNeeded so that call can start the
						// worker again if work arrived.
						if (stopRequested)
						{
							isRunning = false;
							runIfNeeded();
							return;
						}
					}			
					
					// packet is null here when a packet is still in process, so decodePacket only
					// drives the native decode loop.
					if (useNextFrame)
						decodePacket(packet,decodeNextFrame);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.regionMatches("", -29 - 30)+getContextStr()+Base64.lastIndexOf(62 + 74, ""), e);
			}
		}
	}
	
	/**
	 * Looks for a frame rate in two places and returns the first positive one: the RTP video track
	 * info, parsed as a double, then the onMetaData of the stream's metadata provider. A parse
	 * failure, no RTP track or no metadata leaves it at 0.0.
	 */
	private final double getStreamFrameRate()
	{
		double frameRate = 0.0;
		
		IMediaStream stream = liveStreamTranscoder.getStream();
		if (stream != null)
		{
			if (frameRate <= 0.0)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack rtpTrackVideo = rtpStream.getVideoTrack();
					if (rtpTrackVideo != null)
					{
						String frameRateStr = rtpTrackVideo.getTrackInfo(JSON.regionMatches("", 37 * 25));
						if (frameRateStr != null)
						{
							try
							{
								frameRate = Double.parseDouble(frameRateStr);
							}
							catch (Exception e)
							{
							}
						}
					}
				}
			}
			if (frameRate <= 0.0)
			{
				IMediaStreamMetaDataProvider metaProvider = stream.getMetaDataProvider();
				if (metaProvider != null)
				{
					// Metadata is generated as if the stream started at the later of its audio and
					// video timecodes; only the first packet produced is read.
					long streamTC = Math.max(stream.getAudioTC(), stream.getVideoTC());
					List<AMFPacket> metaList = new ArrayList<AMFPacket>();
					metaProvider.onStreamStart(metaList, streamTC);
					if (metaList.size() > 0)
					{
						OnMetadataBasic onMetadata = FLVUtils.getOnMetadataData(metaList.get(0));
						if (onMetadata != null)
							frameRate = onMetadata.framerate;
					}
				}
			}
		}
		return frameRate;
	}
	
	/**
	 * With a packet, it runs pass-through, codec-config handling and submission to the native
	 * decoder. With or without one, it then calls the native decoder until the packet is done or a
	 * frame is output. The packet-in-process flag it sets keeps run feeding null packets until the
	 * decoder reports completion.
	 */
	private final void decodePacket(AMFPacket packet, long decodeNextFrame)
	{
		try
		{
			long rc = 0;
			long totalFrames = sessionVideo.getDecoderTotalFrames();
			if (packet != null)
			{
				// Only FLV video tags (type 9) are handled.
				if (packet.getType() != 9)
					return;
				
				boolean sendToEncoders = true;
				// Pass-through encoders get every video packet as is. If all encoders are
				// pass-through, the frame is counted as sent and marked done for all encoders, and
				// decoding is skipped after any codec-config handling.
				if (sessionVideo.getPassThroughCount() > 0)
				{
					boolean bypassEncoderFound = false;
					List<TranscoderWorkerVideoEncoder> encoderList = transcodingSession.getVideoEncoderWorkers();
					Iterator<TranscoderWorkerVideoEncoder> iterEncoders = encoderList.iterator();
					while(iterEncoders.hasNext())
					{
						TranscoderWorkerVideoEncoder encoder = iterEncoders.next();
						if (encoder.isPassThrough())
						{
							encoder.addPassThroughPacket(packet);
						}
						else
							bypassEncoderFound = true;
					}
					if (!bypassEncoderFound)
					{
						sendToEncoders = false;
						sessionVideo.incDecoderSentFrames();
						sessionVideo.markEncoderAllFramesDone();
					}
				}
				
				// Codec-config packets do not change the last-key-frame state used by the 0x01
				// decoder filter in run.
				boolean isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
				boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
				if (!isCodecConfig)
					sessionVideo.setLastDecodeKeyFrame(isKeyFrame);

				byte[] data = packet.getData();
				int size = packet.getSize();
				
				// The 5-byte video tag header is skipped everywhere below, so packets of 5 bytes
				// or fewer carry no payload and are ignored.
				if  (size <= 5)
					return;
				
				long packetTC = packet.getAbsTimecode();
				long tcOffset = FLVUtils.getVideoTimecodeOffset(packet);
				
				long frameType = FLVUtils.getFrameType(data[0]);
				int videoCodec = FLVUtils.getVideoCodec(data[0]);
				
				// Decode timecode is the absolute timecode plus the packet's offset, e.g. 1000 +
				// 66 = 1066; it is the pending-map key.
				long decodeTC = packetTC + tcOffset;	

				// Each supported codec's config is parsed from the payload after the 5-byte
				// header. On success it fills a MediaCodecInfoVideo that is stored on the session
				// and passed to the transcoder, and the display size and frame rate are kept for
				// encoder setup. Unparsable or unsupported configs leave width, height and frame
				// rate at zero.
				if (isCodecConfig)
				{
					long codecMaxBufferSize = 0;
					int videoWidth = 0;
					int videoHeight = 0;
					double frameRate = 0.0;
					byte[] codecConfig = null;
					
					switch(videoCodec)
					{
						case 7:
							//	h264 chunk length unknown, find by decoding configuration string
							H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(data, 5);
							if (codecConfigInfo != null)
							{
								sessionVideo.setDecoderConfigInfo(codecConfigInfo);
								MediaCodecInfoVideo mci = new MediaCodecInfoVideo();
								codecConfig = new byte[data.length-5];
								System.arraycopy(data, 5, codecConfig, 0, codecConfig.length);
								mci.setCodecId(videoCodec);
								mci.setVideoLevel(codecConfigInfo.levelIDC);
								mci.setVideoProfile(codecConfigInfo.profileIDC);
								mci.setVideoWidth(codecConfigInfo.width);
								mci.setVideoHeight(codecConfigInfo.height);
								mci.setDisplayWidth(codecConfigInfo.displayWidth);
								mci.setDisplayHeight(codecConfigInfo.displayHeight);
								mci.setFrameRate(codecConfigInfo.frameRate);
								mci.setCodecConfig(codecConfig);
								// Kept for SEI extraction on later frames of this stream.
								nalUnitLength = codecConfigInfo.getNALUnitLen();
								videoWidth = codecConfigInfo.displayWidth;
								videoHeight = codecConfigInfo.displayHeight;
								frameRate = codecConfigInfo.frameRate;
								sessionVideo.setCodecInfo(mci);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(mci);
							}
							break;
						case 10:
							{
								MPEG4CodecConfigInfo c = MPEG4Utils.decodeConfigBytes(data, 5, data.length - 5);
								if (c != null)
								{
									sessionVideo.setDecoderConfigInfo(c);
									MediaCodecInfoVideo mci = new MediaCodecInfoVideo();
									codecConfig = new byte[data.length-5];
									System.arraycopy(data, 5, codecConfig, 0, codecConfig.length);
									mci.setCodecId(videoCodec);
									mci.setVideoLevel(c.level);
									mci.setVideoProfile(c.profile);
									mci.setVideoWidth(c.frameWidth);
									mci.setVideoHeight(c.frameHeight);
									mci.setDisplayWidth(c.displayWidth);
									mci.setDisplayHeight(c.displayHeight);
									mci.setFrameRate(c.frameRate);
									mci.setCodecConfig(codecConfig);
									videoWidth = c.displayWidth;
									videoHeight = c.displayHeight;
									frameRate = c.frameRate;
									sessionVideo.setCodecInfo(mci);
									liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(mci);
								}
							}
							break;
						case 11:
							{
								MPEG2CodecConfigInfo c = MPEG2Utils.decodeConfigBytes(data, 5, data.length - 5);
								if (c != null)
								{
									sessionVideo.setDecoderConfigInfo(c);
									MediaCodecInfoVideo mci = new MediaCodecInfoVideo();
									codecConfig = new byte[data.length-5];
									System.arraycopy(data, 5, codecConfig, 0, codecConfig.length);
									mci.setCodecId(videoCodec);
									mci.setVideoLevel(c.level);
									mci.setVideoProfile(c.profile);
									mci.setVideoWidth(c.frameWidth);
									mci.setVideoHeight(c.frameHeight);
									mci.setDisplayWidth(c.displayWidth);
									mci.setDisplayHeight(c.displayHeight);
									mci.setFrameRate(c.frameRate);
									mci.setCodecConfig(codecConfig);
									videoWidth = c.displayWidth;
									videoHeight = c.displayHeight;
									frameRate = c.frameRate;
									sessionVideo.setCodecInfo(mci);
									liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(mci);
								}
							}
							break;
					}
					
					// Fallback order for the frame rate is the codec config, the stream's RTP or
					// metadata rate, then the transcoder's configured source rate. A rate above a
					// positive maximum is replaced by the configured rate, e.g. config 120,
					// maximum 60, configured 30 gives 30.
					if (frameRate <= 0.0)
					{
						double streamFrameRate = getStreamFrameRate();
						if (streamFrameRate > 0.0)
							frameRate = streamFrameRate;
					}
					
					if (frameRate <= 0.0)
					{
						frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						if (frameRateWarned)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", -36 - 7)+getContextStr()+Base64.lastIndexOf(3 * 57, "")+frameRate);
							frameRateWarned = false;
						}
					}
					double maxSourceFrameRate = liveStreamTranscoder.getSourceStreamMaxFrameRate();
					if (maxSourceFrameRate > 0.0 && frameRate > liveStreamTranscoder.getSourceStreamMaxFrameRate())
					{
						frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						if (maxFrameRateWarned)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(51 * 51, "")+getContextStr()+JSON.regionMatches("", 81 + 24)+maxSourceFrameRate+Base64.lastIndexOf(19 * 25, "")+frameRate);
							maxFrameRateWarned = false;
						}
						
					}
					
					// The whole packet is copied, header included, which is why the replay after a
					// reset passes offset 5.
					if (data != null && data.length > 5)
					{
						codecConfigData = new byte[data.length];
						System.arraycopy(data, 0, codecConfigData, 0, codecConfigData.length);
					}					
						
					// With no encoders the native decoder is never created, yet encoder setup
					// below still runs and clears encodersPending.
					if (sessionVideo.getEncoderCount() > 0)
					{
						// The order matters: the decoder must exist before its buffers, and
						// encoder buffers need the decoded size, so they are skipped when the
						// config gave no size.
						if (decoderInitPending)
						{
							initDecoder(videoCodec, true);
							createDecoderBuffers();
							
							if (videoWidth > 0 && videoHeight > 0)
								allocateEncoderBuffers(videoWidth, videoHeight);
							decoderInitPending = false;
						}
						
						// Every codec-config packet is fed to the decoder, not just the first; a
						// failure returns before encoder setup.
						rc = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, data, 5, size-5);
						doNativeLogging();
						if (rc != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 529 / 122)+getContextStr()+Base64.lastIndexOf(315 / 76, "")+rc);
							return;
						}
					}
					
					// Encoders are set up once, with the display size and final frame rate of the
					// first codec-config packet; later configs do not reconfigure them.
					if (encodersPending)
					{
						List<TranscoderWorkerVideoEncoder> ewList = transcodingSession.getVideoEncoderWorkers();
						Iterator<TranscoderWorkerVideoEncoder> iterEncoders = ewList.iterator();
						while(iterEncoders.hasNext())
						{
							TranscoderWorkerVideoEncoder ew = iterEncoders.next();
							ew.setSourceVideoParams(videoWidth, videoHeight, frameRate);
							ew.setupEncoder();
						}
						encodersPending = false;
					}
				}
				
				// Codec-config packets end here, as do media packets while setup is incomplete or
				// when every encoder is pass-through.
				if (!sendToEncoders || isCodecConfig || decoderInitPending || encodersPending)
					return;

				// Resets only on a key frame, so the reinitialized decoder starts from a decodable
				// frame. The pending map is emptied and the stored codec config is replayed.
				if (pendingFrameMax > 0 && isKeyFrame && pendingFrames.size() >= pendingFrameMax)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 9 * 63)+getContextStr()+Base64.lastIndexOf(12 - -50, "")+pendingFrames.size()+JSON.regionMatches("", 16 + 98)+pendingFrameMax+Base64.lastIndexOf(863 / 227, ""));
					pendingFrames.clear();

					initDecoder(videoCodec, false);
					
					if (codecConfigData != null)
					{
						rc = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, codecConfigData, 5, codecConfigData.length-5);						
						doNativeLogging();
						if (rc != 0)
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 25 * 19)+getContextStr()+JSON.regionMatches("", 11 * 61)+rc);
					}
				}
				
				// frameCount is the base-class counter passed to both hooks; it advances only for
				// frames actually submitted.
				sessionVideo.notifyOnBeforeDecodeFrame(streamSource, frameCount);
				
				TranscoderDecodedFrame dfo = new TranscoderDecodedFrame();
				
				dfo.timecode = decodeTC;
				dfo.frameType = frameType;
				
				TranscoderVideoFrameInfo frameInfo = null;
				// SEI units are collected only for codec 7 or 12 when the transcoder asks for
				// them. SEI units and packet extra data share one frame-info object linked to dfo.
				if ((videoCodec == 7 || videoCodec == 12) && liveStreamTranscoder.isExtractSEIDataFromDecodedStream())
				{
					List<TranscoderNALUnitInfo> seiInfoList = new ArrayList<TranscoderNALUnitInfo>();
					H264Utils.getSEINALUnits(data, 5, size-5, seiInfoList, nalUnitLength);
					if (seiInfoList.size() > 0)
					{
						if (frameInfo == null)
							frameInfo = new TranscoderVideoFrameInfo(dfo);
						frameInfo.setSEINALUnits(seiInfoList);
					}
				}
				
				if (packet.isExtraData())
				{
					Map<String, Object> extraData = packet.extraDataClone();
					if (extraData != null)
					{
						if (frameInfo == null)
							frameInfo = new TranscoderVideoFrameInfo(dfo);
						frameInfo.setExtraData(extraData);
					}
				}
				
				// Frame info is stored by decode timecode on the stream source, which then trims
				// its stored entries.
				if (frameInfo != null)
				{
					streamSource.putFrameInfo(decodeTC, frameInfo);
					streamSource.trimFrameInfo();
				}

				// The pending entry is added before the native call so a frame reported at once
				// can still be matched.
				pendingFrames.put(new Long(decodeTC), dfo);
				nativeSession.videoDecoderAddFrame(nativeObj, data, 5, size-5, decodeTC, frameType);
				doNativeLogging();
				// Keeps run from popping another packet until the decode loop reports this one
				// finished.
				sessionVideo.setPacketInProcess(true);

				sessionVideo.notifyOnAfterDecodeFrame(streamSource, frameCount);
				frameCount++;
			}
			
			TranscoderLongByReference currentSourceFrame = new TranscoderLongByReference();
			TranscoderLongByReference sentEncoderFrame = new TranscoderLongByReference();

			boolean decodeWorkDone = false;
			// Decrementing before the check allows at most 100 native decode calls per invocation
			// before it gives up with an error.
			int maxLoops = 100;
			
			do
			{
				// On stop or any early exit the in-process flag is cleared so run will pop the
				// next packet.
				if (!isActive())
				{
					sessionVideo.setPacketInProcess(false);
					return;
				}
				
				maxLoops--;
				if (maxLoops < 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(79 + 62, "")+getContextStr()+JSON.regionMatches("", 47 * 5));
					sessionVideo.setPacketInProcess(false);
					return;
				}
				
				currentSourceFrame.value = 0;
				sentEncoderFrame.value = -1;
				
				// Maps the session's running frame number to a decoder slot, e.g. frame 19 with 8
				// total frames uses slot 3.
				long decoderFrameIndex = decodeNextFrame % totalFrames;
				
				rc = nativeSession.videoDecoderDecode(nativeObj, decoderFrameIndex, currentSourceFrame, sentEncoderFrame);
				doNativeLogging();
				decodeCallCount++;
				
				// A nonzero decode result abandons the packet.
				if (rc != 0)
				{
					sessionVideo.setPacketInProcess(false);
					return;
				}
				
				TranscoderDecodedFrame dfo = null;
				// Bits 0x0001 or 0x0040 in the returned status end processing of the current
				// packet and finish this call.
				if ((currentSourceFrame.value & 0x0001) != 0 || (currentSourceFrame.value & 0x0040) != 0)
				{
					sessionVideo.setPacketInProcess(false);
					decodeWorkDone = true;
				}
				

				// A frame is output only when bits 0x0002 and 0x0004 are both set.
				// sentEncoderFrame then holds the output's decode timecode, or -1 when there is
				// none.
				if ((currentSourceFrame.value & 0x0002) != 0 && (currentSourceFrame.value & 0x0004) != 0)
				{
					if (sentEncoderFrame.value != -1)
					{
						// E.g. pending keys 1000, 1033 and 1066 with 1033 reported: 1000 is
						// dropped, 1033 is taken and 1066 stays pending.
						Long frameKey = new Long(sentEncoderFrame.value);
						// drop any older pending frames the decoder skipped
						SortedMap<Long, TranscoderDecodedFrame> sm = pendingFrames.headMap(frameKey);
						if (!sm.isEmpty())
						{
							sm.clear();
						}
						dfo = pendingFrames.remove(frameKey);
					}
					
					boolean isInterlaced = (currentSourceFrame.value & 0x0008) != 0;
					
					synchronized(lock)
					{

						// Only a matched frame is counted as sent and forwarded with its slot
						// number to the scaler. An unmatched report still ends the loop.
						if (dfo != null)
						{
							sessionVideo.incDecoderSentFrames();							
							if (videoScaler != null)
							{
								dfo.decoderNextFrame = decodeNextFrame;
								videoScaler.addDecodedFrame(dfo);
							}
						}					
						decodeWorkDone = true;
					}
				}
			}
			while (!decodeWorkDone);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(31 * 57, "")+getContextStr()+JSON.regionMatches("", 3 + 111), e);
		}
	}
}
