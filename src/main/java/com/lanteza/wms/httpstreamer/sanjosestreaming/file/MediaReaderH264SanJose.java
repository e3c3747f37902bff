/*
 * Indexes an H.264 file held in QuickTime-style atoms and then serves it chunk by chunk over HTTP.
 * indexFile runs first: it loads settings once, works out bitrates, frame size and MIME type from
 * the moov tracks, and cuts the timeline into numbered chunk entries at video keyframes, or into
 * fixed-length pieces when there are none. It then records file info on the session and sets up
 * the caption delegate. fillChunk later turns one of those entries into packets and writes each
 * one framed by an RTMP header and footer. The container, cursor and delegate fields are shared,
 * and both entry points hold lock while they use the container and cursor.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MediaReaderH264SanJose extends MediaReaderH264HTTPBase implements IMediaReaderSanJose
{
	private static final Class<MediaReaderH264SanJose> CLASS = MediaReaderH264SanJose.class;
	/**
	 * Passed as the first format argument of the warning that is logged when no caption delegate
	 * can be created.
	 */
	private static final Object DELEGATE_WARN_ARG = JSON.regionMatches("", 68 + 69);

	/**
	 * Both values are in milliseconds. A keyframe closes a chunk once it is at least target minus
	 * margin past the chunk start, so the defaults close a chunk at 9850 ms.
	 */
	private int chunkDurationMargin = 150;
	private int chunkDurationTarget = 10000;
	/**
	 * A keyframe this close (in ms) to the requested play start is used as the start itself,
	 * rather than falling back to the keyframe before it.
	 */
	private int playStartTolerance = 500;
	/**
	 * Makes loadProperties read the configuration only on its first call for this reader.
	 */
	private boolean propertiesPending = true;

	/**
	 * Delegate class name handed to the timed-text factory; the application or timed-text
	 * properties can replace this default.
	 */
	protected String captionsDelegateClass = Base64.lastIndexOf(35 * 35, "");
	private String captionLanguage = null;
	/**
	 * Set by initTimedTextDelegates to the first language that has an AMF provider; insertCaptions
	 * does nothing while either field is null.
	 */
	private ITimedTextProviderAMF captionProvider = null;

	public MediaReaderH264SanJose()
	{
	}

	@Override
	public void open(String basePath, String mediaName)
	{
		// Must be set before super.open so that the open call already uses this cursor type.
		setCursorType(0);
		super.open(basePath, mediaName);
	}

	/**
	 * Each setting is read from the general application properties first and then from a more
	 * specific property set, and each read takes the value so far as its default. The later set
	 * therefore overrides the earlier one, and missing keys keep the field initialisers.
	 */
	private final void loadProperties(HTTPStreamerSanJoseIndexItem item)
	{
		if (propertiesPending)
		{
			IHTTPStreamerApplicationContext applicationContext = item.getIndex().getApplicationContext();
			// Without an application context the defaults stay, and the flag is still cleared, so
			// no later call tries again.
			if (applicationContext != null)
			{
				WMSProperties properties = applicationContext.getProperties();
				WMSProperties timedTextProperties = applicationContext.getAppInstance().getTimedTextProperties();
				WMSProperties httpStreamerProperties = applicationContext.getAppInstance().getHTTPStreamerProperties();
				
				chunkDurationMargin = properties.getPropertyInt(Base64.lastIndexOf(38 + 120, ""), chunkDurationMargin);
				chunkDurationMargin = httpStreamerProperties.getPropertyInt(JSON.regionMatches("", 19 - 36), chunkDurationMargin);
				playStartTolerance = httpStreamerProperties.getPropertyInt(JSON.regionMatches("", 15 + 30), playStartTolerance);

				chunkDurationTarget = properties.getPropertyInt(JSON.regionMatches("", 499 / 118), chunkDurationTarget);
				chunkDurationTarget = httpStreamerProperties.getPropertyInt(JSON.regionMatches("", 35 * 63), chunkDurationTarget);
				
				// optimizeFileReads, optimizeFileReadsBufferSize and captionsEnabled are inherited
				// fields, so these reads change base-class behaviour.
				optimizeFileReads = properties.getPropertyBoolean(Base64.lastIndexOf(55 * 35, ""), optimizeFileReads);
				optimizeFileReads = httpStreamerProperties.getPropertyBoolean(Base64.lastIndexOf(-29 - -63, ""), optimizeFileReads);
				optimizeFileReads = properties.getPropertyBoolean(Base64.lastIndexOf(502 / 159, ""), optimizeFileReads);
				optimizeFileReads = httpStreamerProperties.getPropertyBoolean(JSON.regionMatches("", 45 * 33), optimizeFileReads);
				optimizeFileReadsBufferSize = properties.getPropertyInt(Base64.lastIndexOf(56 - 2, ""), optimizeFileReadsBufferSize);
				optimizeFileReadsBufferSize = httpStreamerProperties.getPropertyInt(Base64.lastIndexOf(14 + 42, ""), optimizeFileReadsBufferSize);
				
				captionsEnabled = properties.getPropertyBoolean(Base64.lastIndexOf(41 + 14, ""), captionsEnabled);
				captionsEnabled = timedTextProperties.getPropertyBoolean(JSON.regionMatches("", 55 + 63), captionsEnabled);
				captionsEnabled = properties.getPropertyBoolean(JSON.regionMatches("", 32 + 65), captionsEnabled);
				captionsEnabled = timedTextProperties.getPropertyBoolean(Base64.lastIndexOf(39 * 55, ""), captionsEnabled);
				
				captionsDelegateClass = properties.getPropertyStr(Base64.lastIndexOf(-32 - 25, ""), captionsDelegateClass);
				captionsDelegateClass = timedTextProperties.getPropertyStr(Base64.lastIndexOf(477 / 103, ""), captionsDelegateClass);
			}
			
			propertiesPending = false;
		}
	}

	/**
	 * Builds the caption delegate once and picks the caption language. If the factory returns
	 * null, a warning is logged and the delegate stays null, so a later call tries to create it
	 * again.
	 */
	protected void initTimedTextDelegates(TimedTextRequest request)
	{
		if (captionsEnabled && captionsDelegate == null)
		{
			TimedTextMediaReaderContext context = new TimedTextMediaReaderContext(this,randomAccessReaderClass,appInstance,basePath,mediaName,mediaExtension,stream,request);
			// The context bundles this reader's file location, stream and request so the delegate
			// can find caption data for the same media.
			captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, context, captionsDelegateClass);
			if (captionsDelegate == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.regionMatches("", 57 * 25), DELEGATE_WARN_ARG, captionsDelegateClass));
				return;
			}

			// Indexing must happen before caption languages are asked for.
			captionsDelegate.indexTimedText();

			Map<String, IVODTimedTextProvider> captionProviders = captionsDelegate.determineCaptionLanguages(request, ITimedTextProviderAMF.class);
			if (captionProviders == null || captionProviders.isEmpty())
				return;

			// use the first language that has an AMF provider
			for (String lang : captionProviders.keySet())
			{
				// The first matching entry in the map's iteration order wins; any languages after
				// it are not used.
				IVODTimedTextProvider provider = captionProviders.get(lang);
				if (provider instanceof ITimedTextProviderAMF)
				{
					captionProvider = (ITimedTextProviderAMF)provider;
					captionLanguage = lang;
					break;
				}
			}
		}
	}
	
	@SuppressWarnings("unused")
	@Override
	public void indexFile(HTTPStreamerSanJoseIndexItem item)
	{
		// Runs outside lock; the fields it sets are read later by chunking and by fillChunk.
		loadProperties(item);

		synchronized (lock)
		{
			try
			{
				QTAtommoov moovAtom = container.getMoovAtom();
				QTAtomtrak atomTrackAudio = moovAtom.getAudioTrack(trackIndexAudio);
				QTAtomtrak atomTrackVideo = moovAtom.getVideoTrack(trackIndexVideo);

				// Values of -1 or 0 mean unknown: the item setters below are skipped for them.
				int bitrateAudio = 0;
				int bitrateVideo = 0;
				int width = -1;
				int height = -1;
				int displayWidth = -1;
				int displayHeight = -1;
				int avcLevel = -1;
				int avcProfile = -1;
				String mimeType = Base64.lastIndexOf(21 - 35, "");

				if (atomTrackAudio != null)
				{
					double durationA = 0.0;
					long timescaleA = atomTrackAudio.getMdiaAtom().getTimescale();

					// Duration in seconds is the track's duration units divided by its timescale.
					// Bitrate is total bytes times 8 over those seconds, e.g. 1,250,000 bytes over
					// 10 s gives 1,000,000 bit/s.
					durationA = (double)atomTrackAudio.getMdiaAtom().getDuration() / timescaleA;
					long totalAudioSize = cursor.audioGetTotalTrackSize();
					if (durationA >= 0.0)
						bitrateAudio = (int)(Math.round(totalAudioSize * 8 / durationA));

					isPlayReadyEncryptedAudio = atomTrackAudio.isPlayReadySampleInfo();

					extractCodecInfoAudio(atomTrackAudio, item.getCodecInfoAudio());
				}

				if (atomTrackVideo != null)
				{
					QTAtomstbl stblAtom = atomTrackVideo == null ? null : atomTrackVideo.getMdiaAtom().getMinfAtom().getStblAtom();

					double durationV = 0.0;
					long timescaleV = atomTrackVideo.getMdiaAtom().getTimescale();
					durationV = (double)atomTrackVideo.getMdiaAtom().getDuration() / timescaleV;
					long totalVideoSize = cursor.videoGetTotalTrackSize();
					if (durationV >= 0.0)
						bitrateVideo = (int)(Math.round(totalVideoSize * 8 / durationV));

					isPlayReadyEncryptedVideo = atomTrackVideo.isPlayReadySampleInfo();

					extractCodecInfoVideo(atomTrackVideo, item.getCodecInfoVideo());
					
					if (stblAtom != null)
					{
						width = stblAtom.getFrameWidth();
						height = stblAtom.getFrameHeight();
						displayWidth = stblAtom.getDisplayWidth();
						displayHeight = stblAtom.getDisplayHeight();
					}
				}
				else
				{
					// Only reached for a file without a video track; the MIME type then depends on
					// whether audioCodec equals 2.
					mimeType = audioCodec == 2 ? Base64.lastIndexOf(410 / 89, "") : JSON.regionMatches("", 33 - 7);
				}

				byte[] metaDataBytes = SanJoseHTTPStreamerUtils.extractMetaDataBytes(this);
				if (metaDataBytes != null)
				{
					item.setMetaDataBytes(metaDataBytes);
					// The metadata is stored both as raw bytes and as a Base64 string.
					item.setMetaData(Base64.encodeBytes(metaDataBytes, 8));
				}

				item.setDuration(duration);
				item.setAudioBitrate(bitrateAudio);
				item.setVideoBitrate(bitrateVideo);
				// The calculated bitrate is the plain sum of the two, e.g. 128,000 + 1,000,000 =
				// 1,128,000.
				item.setCalculatedBitrate(bitrateAudio + bitrateVideo);
				
				if (width > 0)
					item.setWidth(width);
				if (height > 0)
					item.setHeight(height);

				if (displayWidth > 0)
					item.setDisplayWidth(displayWidth);
				if (displayHeight > 0)
					item.setDisplayHeight(displayHeight);

				if (avcLevel > 0)
					item.setAvcLevel(avcLevel);
				if (avcProfile > 0)
					item.setAvcProfile(avcProfile);

				item.setMimeType(mimeType);

				// Play start and play duration are in milliseconds; a value of 0 or less means no
				// limit on that side.
				long playStart = item.getPlayStart();
				long playDuration = item.getPlayDuration();
				item.getPlaySeek();

				int keyFrameCount = cursor.getVideoKeyFrameCount();

				// A video track with no keyframes is logged and then falls through to fixed-length
				// chunking below.
				if (keyFrameCount <= 0 && atomTrackVideo != null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(55 - -36, "") + stream.getContextStr() + Base64.lastIndexOf(695 / 151, ""));
				}

				if (keyFrameCount > 0)
				{
					long last_timecode = 0;
					long last_sample = 0;

					long startTimecode = 0;
					long startSample = 0;

					boolean isFirstTimecode = true;
					boolean isFinalChunk = false;
					int index = 0;

					for (int i = 0; i < keyFrameCount; i++)
					{
						// Negative sample numbers are skipped and never start or end a chunk.
						long keyFrameSample = cursor.getVideoKeyFrameSample(i);
						if (keyFrameSample >= 0)
						{
							// Converts the sample first to a track timecode and then to
							// milliseconds, the unit of the chunk thresholds.
							long timecode = cursor.videoSampleToTimecode(keyFrameSample);
							timecode = cursor.videoTimecodeToTimeMillis(timecode);

							// Chooses where the first chunk starts. With no play start it stays at
							// 0 ms, even if the first keyframe is later.
							if (isFirstTimecode)
							{
								if (playStart > 0)
								{
									// Example with play start 20000 and tolerance 500: keyframes
									// at 18000 and 24000 start the chunk at 18000, the last
									// keyframe before the request, while a keyframe at 20300 would
									// be used itself.
									if (timecode < playStart)
									{
										// remember the last keyframe before the requested start
										last_timecode = timecode;
										last_sample = keyFrameSample;
										continue;
									}
									else if (Math.abs(timecode - playStart) < playStartTolerance)
									{
										startTimecode = timecode;
										startSample = keyFrameSample;
									}
									else
									{
										startTimecode = last_timecode;
										startSample = last_sample;
									}
								}

								isFirstTimecode = false;
							}

							// Once a keyframe reaches play start plus play duration, one closing
							// chunk is emitted and the loop stops, so no trailing chunk is added
							// after it.
							if (playDuration > 0)
							{
								if (timecode >= playStart + playDuration)
								{
									HTTPStreamerSanJoseIndexItemH264 chunkItem = new HTTPStreamerSanJoseIndexItemH264();
									index++;
									chunkItem.setIndex(index);
									chunkItem.setStartTimecode(startTimecode);
									// The stop time is capped at the file duration in case the
									// requested end lies beyond it.
									chunkItem.setStopTimecode(Math.min((playStart + playDuration), duration));
									chunkItem.setStartVideoSample(startSample);
									// -2 marks a chunk cut by the play duration, apart from the -1
									// of the trailing chunk. fillChunk passes this value on as
									// sampleVideoStop.
									chunkItem.setLastVideoSample(-2);

									item.addIndexItem(chunkItem);

									isFinalChunk = true;
									break;
								}
							}

							// Example with target 10000 and margin 150: from keyframes at 0, 4000,
							// 8000, 10000 and 12000, the one at 10000 is the first at least 9850
							// past 0. It closes chunk 0 to 10000 and becomes the next start.
							if (timecode - startTimecode >= (chunkDurationTarget - chunkDurationMargin))
							{
								HTTPStreamerSanJoseIndexItemH264 chunkItem = new HTTPStreamerSanJoseIndexItemH264();
								index++;
								chunkItem.setIndex(index);
								chunkItem.setStartTimecode(startTimecode);
								chunkItem.setStopTimecode(timecode);
								chunkItem.setStartVideoSample(startSample);
								chunkItem.setLastVideoSample(keyFrameSample);

								item.addIndexItem(chunkItem);

								startTimecode = timecode;
								startSample = keyFrameSample;
							}
						}
					}

					// Covers the span from the last cut to the end, which the keyframe loop never
					// closes itself.
					if (isFinalChunk == false && keyFrameCount > 0)
					{
						HTTPStreamerSanJoseIndexItemH264 chunkItem = new HTTPStreamerSanJoseIndexItemH264();
						index++;
						chunkItem.setIndex(index);
						chunkItem.setStartTimecode(startTimecode);
						if (playDuration > 0)
							chunkItem.setStopTimecode(Math.min((playStart + playDuration), duration));
						else
							chunkItem.setStopTimecode(duration);
						chunkItem.setStartVideoSample(startSample);
						chunkItem.setLastVideoSample(-1);

						item.addIndexItem(chunkItem);
					}
				}
				else
				{
					// Fixed-length chunks start at the play start, or at 0 ms without one, and end
					// at the smaller of the file duration and play start plus play duration.
					long timecode = 0;

					if (playStart > 0)
						timecode = playStart;

					long startTimecode = timecode;
					long end = -1;
					
					int index = 0;
					
					if (playDuration > 0)
						end = Math.min(duration, (playStart + playDuration));
					else
						end = duration;
					
					// no keyframes: split into fixed-length chunks
					do
					{						
						// This local duration hides the file-duration field inside the loop.
						// Example: with end 25000 and target 10000 the chunks are 0 to 10000,
						// 10000 to 20000 and 20000 to 25000.
						long duration = chunkDurationTarget;
						if (startTimecode + duration > end )
							duration = end - startTimecode;
							
						// Stops the loop when the start is already at or past the end, so no empty
						// or negative chunk is added.
						if (duration <= 0)
							break;

						HTTPStreamerSanJoseIndexItemH264 chunkItem = new HTTPStreamerSanJoseIndexItemH264();
						index++;
						chunkItem.setIndex(index);
						chunkItem.setStartTimecode(startTimecode);
						startTimecode += duration;
						chunkItem.setStopTimecode(startTimecode);
						chunkItem.setStartVideoSample(-1);
						chunkItem.setLastVideoSample(-1);

						item.addIndexItem(chunkItem);
					}
					while (startTimecode < end);
				}

				IHTTPStreamerSession httpStreamerSession = item.getIndex().getHttpStreamerSession();
				if (httpStreamerSession != null)
				{
					// The file-info duration is given in seconds, so the milliseconds are divided
					// by 1000.
					HTTPStreamerFileInfo streamFileInfo = new HTTPStreamerFileInfo(item.getStreamName(), length, (double)duration / 1000);
					httpStreamerSession.putFileInfo(item.getStreamName(), streamFileInfo);
				}
			}
			catch (Exception e)
			{
				// A failure is only logged; any chunk entries added before it stay on the item.
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.lastIndexOf(15 - -29, ""), e);
			}
		}
	
		if(captionsEnabled)
		{
			// captionRequest is stored in the inherited field before the delegate setup.
			captionRequest = item.getIndex().getCaptionRequest();
			initTimedTextDelegates(item.getIndex().getCaptionRequest());
		}
	}

	/**
	 * Needs the entries made by indexFile, and the entry must be an
	 * HTTPStreamerSanJoseIndexItemH264 for the casts to work. The chunk duration comes from that
	 * entry's stop minus start.
	 */
	@Override
	public void fillChunk(HTTPStreamerSanJoseIndexItem streamItem, IHTTPStreamerSanJoseIndexItem chunkItem, LiveStreamPacketizerSanJoseChunk chunk, int bitrate)
	{
		synchronized (lock)
		{
			try
			{
				IHTTPStreamerSession httpStreamerSession = null;

				IHTTPStreamerSanJoseIndex streamIndex = streamItem.getIndex();
				if (streamIndex != null)
					httpStreamerSession = streamIndex.getHttpStreamerSession();
				
				MediaReaderH264Chunk chunkData = new MediaReaderH264Chunk();
				chunkData.timecodeStart = chunkItem.getStartTimecode();
				chunkData.timecodeDuration = chunkItem.getStopTimecode() - chunkData.timecodeStart;
				chunkData.sampleVideoStart = ((HTTPStreamerSanJoseIndexItemH264)chunkItem).getStartVideoSample();
				chunkData.sampleVideoStop = ((HTTPStreamerSanJoseIndexItemH264)chunkItem).getLastVideoSample();
				// Passes on the chunk target loaded from properties, so the base fill uses the
				// same chunk target as indexing.
				chunkData.chunkDurationTarget = chunkDurationTarget;
				chunkData.bitrate = bitrate;

				fillChunk(httpStreamerSession, chunkData);

				// A failed fill only marks the chunk; any packets already gathered are still
				// written below.
				if (chunkData.successful == false)
				{
					chunk.setFillSuccessful(false);
				}

				for (MediaReaderH264Packet packet : chunkData.packets)
				{
					int packetType = packet.getPacketType();
					AMFPacket amfPacket = packet.getPacket();
					long timecode = amfPacket.getAbsTimecode();
					byte[] b = amfPacket.getData();

					// The whole data buffer of each packet is written, with its length used by
					// both header and footer.
					int offset = 0;
					int len = b.length - offset;

					// Each packet is framed as header, payload, footer, in the order the packets
					// came from the base fill.
					chunk.addRTMPHeader(packetType, len, timecode);
					chunk.addBlock(b, offset, len);
					chunk.addRTMPFooter(len);
				}

				chunk.setStartTimecode(chunkData.timecodeStart);
				chunk.setDuration(chunkData.timecodeDuration);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(JSON.regionMatches("", 366 / 77), e);
				// Errors are logged and the chunk is marked failed rather than being thrown to the
				// caller.
				if (chunk != null)
					chunk.setFillSuccessful(false);
			}
		}
	}

	/**
	 * Merges caption data packets into packetList for the chunk's time range, taking captions in
	 * start-time order from a TreeMap.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> packetList, MediaReaderH264Chunk chunkData)
	{
		if (captionsDelegate == null)
			return;

		if (captionProvider == null)
			return;

		long timecodeStart = chunkData.timecodeStart;
		long timecodeStop = chunkData.timecodeStart + chunkData.timecodeDuration;

		// 99 is the track index used when the provider has no rendition info for the chosen
		// language.
		int trackIndex = 99;
		TimedTextLanguageRenditionAMF trackInfo = captionProvider.getLanguageRenditionAMF(captionLanguage);
		if (trackInfo != null)
			trackIndex = trackInfo.getTrackIndex();

		TreeMap<Long, TimedTextAMF> textMap = new TreeMap<Long, TimedTextAMF>();
		TimedTextAMFDataSet textSet = captionProvider.getTimedTextAMF(captionLanguage, timecodeStart, timecodeStop);
		if (textSet == null)
			return;

		textMap.putAll(textSet.getTimedTextMap());
		if(textMap.isEmpty()) 
			return;
		
		Long startTime=textMap.firstKey();
		TimedTextAMF timedTextAMF=textMap.remove(startTime);

		long captionTime=timedTextAMF.getStartTime();
		int index = 0;

		// Loops over a copy so that inserting into packetList does not disturb the iteration.
		// index counts positions in the copy only.
		MediaReaderH264Packet[] packets = packetList.toArray(new MediaReaderH264Packet[packetList.size()]);
		for (MediaReaderH264Packet packet : packets)
		{
			// A caption goes in at the current position when its start time is at or after that
			// packet's timecode. At most one caption is placed per packet, and then the next
			// caption is taken.
			if(captionTime>=packet.getTimecode())
			{
				MediaReaderH264Packet captionPacket = createCaptionPacket(timedTextAMF, captionTime, trackIndex);
				packetList.add(index, captionPacket);
				
				// Cleared so that the code after the loop knows whether a caption is still waiting
				// to be placed.
				timedTextAMF=null;
				
				if(textMap.isEmpty()) 
					break;

				startTime=textMap.firstKey();
				timedTextAMF=textMap.remove(startTime);

				captionTime=timedTextAMF.getStartTime();
			}
			
			index++;
		}
		
		// A caption still held when the packets run out is appended at the end of the list.
		if(timedTextAMF!=null)
		{
			MediaReaderH264Packet captionPacket = createCaptionPacket(timedTextAMF, captionTime, trackIndex);
			packetList.add(captionPacket);
		}
	}

	private final MediaReaderH264Packet createCaptionPacket(TimedTextAMF timedTextAMF, long timecode, int trackIndex)
	{
		AMFDataList captionAmfList = createCaptionAmfList(timedTextAMF, trackIndex);
		byte[] dataBytes = captionAmfList.serialize(0);
		AMFPacket dataPacket = new AMFPacket();
		// Type 18 is the RTMP AMF0 data message type, which marks the packet as data rather than
		// audio or video.
		dataPacket.setType(18);
		dataPacket.setAbsTimecode(timecode);
		dataPacket.setDataBuffer(dataBytes);
		// The second argument is the millisecond time times 90, i.e. ticks of a 90 kHz clock.
		return new MediaReaderH264Packet(dataPacket, timecode * 90L, -1, 0, false);
	}

	private final AMFDataList createCaptionAmfList(TimedTextAMF timedTextAMF, int trackIndex)
	{
		AMFDataList captionAmfList = new AMFDataList();

		AMFDataObj captionAmfObj = new AMFDataObj();
		// The list holds the text type first, then an object with the text, track index and
		// language id.
		captionAmfList.add(new AMFDataItem(timedTextAMF.getTextType()));
		captionAmfList.add(captionAmfObj);

		captionAmfObj.put(JSON.regionMatches("", 55 - -53), new AMFDataItem(timedTextAMF.getText()));
		captionAmfObj.put(JSON.regionMatches("", 56 - 7), new AMFDataItem(trackIndex));
		captionAmfObj.put(JSON.regionMatches("", -44 - -21), new AMFDataItem(timedTextAMF.getLanguageId()));

		return captionAmfList;
	}
}
