/*
 * Turns an opened MP4 file into MPEG-DASH output in two steps. indexFile reads track metadata from
 * the moov atom into the DASH index item and splits the timeline into numbered segments, at video
 * key frames when there are any. fillChunkFromFile later renders one of those segments into ISO
 * BMFF bytes, or the initialization segment when the chunk index is -1, so indexFile has to run
 * first. Both methods run under the lock inherited from the base reader, which also supplies the
 * cursor, the container and packet reading. Packets arrive as FLV-style tagged data; their headers
 * are stripped, samples are optionally CENC-encrypted, and the result is placed after generated
 * box headers in the chunk's fragment list.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencEncryptorFactory;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencEncryptor;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.HVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Apart from the segmentation settings, this reader keeps AAC timing state in fields that carry
 * over between successive chunk fills, so audio timecodes stay continuous from one segment to the
 * next.
 */
public class MediaReaderH264MPEGDash extends MediaReaderH264HTTPBase implements IMediaReaderMPEGDash
{
	/**
	 * Margin in milliseconds taken off the target, so a segment may close a little early: with the
	 * defaults, a key frame 9850 ms after the segment start already ends it.
	 */
	private int minChunkMillis = 150;
	/**
	 * Desired segment length in milliseconds. It sets key-frame segmentation, is the fixed step of
	 * the audio-only index, and is passed to the packet reader as the chunk duration target.
	 */
	private int targetChunkMillis = 10000;
	/**
	 * Window in milliseconds within which a key frame at or after the requested play start is
	 * accepted as the first segment's start, instead of falling back to the last key frame before
	 * it.
	 */
	private int playStartToleranceMillis = 500;
	/**
	 * Starts true and is cleared after the first loadProperties call, so properties are read at
	 * most once per reader, even when no application context was available to read them from.
	 */
	private boolean propertiesLoaded = true;
	
	@Override
	public void open(String prefix, String streamName)
	{
		setCursorType(0);
		super.open(prefix, streamName);
	}
	
	/**
	 * Each lookup passes the current value as its default, so values resolve in call order: an
	 * application-level value is overridden by the HTTP streamer value when both exist, and the
	 * field defaults survive when neither does. optimizeFileReads is looked up under two keys at
	 * each level, and the last one found wins.
	 */
	private final void loadProperties(HTTPStreamerMPEGDashIndexItem item)
	{
		if (propertiesLoaded)
		{
			IHTTPStreamerApplicationContext appCtx = item.getIndex().getApplicationContext();
			if (appCtx != null)
			{
				WMSProperties props = appCtx.getProperties();
				WMSProperties globalProps = appCtx.getAppInstance().getHTTPStreamerProperties();

				minChunkMillis = props.getPropertyInt(JSON.regionMatches("", 31 * 29), minChunkMillis);
				minChunkMillis = globalProps.getPropertyInt(Base64.lastIndexOf(45 + 46, ""), minChunkMillis);

				playStartToleranceMillis = globalProps.getPropertyInt(Base64.lastIndexOf(61 * 51, ""), playStartToleranceMillis);
				
				targetChunkMillis = props.getPropertyInt(Base64.lastIndexOf(37 * 23, ""), targetChunkMillis);
				targetChunkMillis = globalProps.getPropertyInt(JSON.regionMatches("", 69 - 13), targetChunkMillis);

				optimizeFileReads = props.getPropertyBoolean(JSON.regionMatches("", 31 * 9), optimizeFileReads);
				optimizeFileReads = globalProps.getPropertyBoolean(JSON.regionMatches("", 31 + 121), optimizeFileReads);
				optimizeFileReads = props.getPropertyBoolean(JSON.regionMatches("", -81 + 119), optimizeFileReads);
				optimizeFileReads = globalProps.getPropertyBoolean(JSON.regionMatches("", 13 * 53), optimizeFileReads);

				optimizeFileReadsBufferSize = props.getPropertyInt(Base64.lastIndexOf(88 + 64, ""), optimizeFileReadsBufferSize);
				optimizeFileReadsBufferSize = globalProps.getPropertyInt(Base64.lastIndexOf(95 + 126, ""), optimizeFileReadsBufferSize);
			}
			
			propertiesLoaded = false;
		}
	}
	
	/**
	 * When set, indexFile prints each key frame position, every segment boundary and the summed
	 * segment durations to standard output.
	 */
	boolean debugIndexing = false;
	
	/**
	 * Fills the DASH index item from the file: per-track bitrate, language, codec details, frame
	 * size, timescales and duration, and then the list of segment index items. Segments follow
	 * video key frames when any exist, otherwise fixed-length audio slices, and both paths honor
	 * the item's play start and play duration. Any exception is logged and leaves the item as far
	 * as it got.
	 */
	@Override
	public void indexFile(HTTPStreamerMPEGDashIndexItem item)
	{
		// Properties must be loaded before segmentation below reads targetChunkMillis and
		// minChunkMillis.
		loadProperties(item);
		
		// The lock guards the shared cursor and container while tracks and key frames are
		// inspected.
		synchronized (lock)
		{
			try
			{
				QTAtommoov moovAtom = container.getMoovAtom();
				QTAtomtrak audioTrak = moovAtom.getAudioTrack(trackIndexAudio);
				QTAtomtrak videoTrak = moovAtom.getVideoTrack(trackIndexVideo);

				// Default mime type, replaced only when the file has no video track.
				String mimeType = JSON.regionMatches("", 42 - -27);
				// These receive each track's average bits per second, computed below; their sum
				// becomes the item's bitrate, and a missing track contributes 0.
				int durationVideo = 0;
				int durationAudio = 0;

				// -1 marks a value that was not found; only positive values are copied into the
				// item later.
				int width = -1;
				int height = -1;
				int displayWidth = -1;
				int displayHeight = -1;
				int avcLevel = -1;
				int avcProfile = -1;

				long videoTotalSize = 0;
				long audioTotalSize = 0;

				if (audioTrak != null)
				{
					// Fallback rate reported when the codec is not AAC or its config cannot be
					// decoded.
					int audioSampleRate = 48000;
					
					long trakScaleAudio = audioTrak.getMdiaAtom().getTimescale();
					long trakDurationAudio = audioTrak.getMdiaAtom().getDuration();
					// Track length in seconds is the media duration over the media timescale, e.g.
					// 5,625,000 / 45,000 = 125 s.
					double videoSecs = (double) trakDurationAudio / (double) trakScaleAudio;
					
					audioTotalSize = cursor.audioGetTotalTrackSize();
					if (videoSecs >= 0)
					{
						// Average bitrate is total sample bytes times 8 over seconds, e.g.
						// 1,000,000 bytes in 125 s gives 64,000 bits per second.
						durationAudio = (int) Math.round((audioTotalSize * 8) / videoSecs);
						item.setBitrateAudio(durationAudio);
					}
					item.setAudioLang(audioTrak.getLanguageStr());
					isPlayReadyEncryptedAudio = audioTrak.isPlayReadySampleInfo();

					QTAtomstbl atomStblAudio = audioTrak == null ? null : audioTrak.getMdiaAtom().getMinfAtom().getStblAtom();
					if (atomStblAudio != null)
					{
						MediaCodecInfoAudio codecInfoAudio = item.getCodecInfoAudio();
						// Codec info is first filled from the track, then refined from the ESDS
						// decoder config when present.
						extractCodecInfoAudio(audioTrak, codecInfoAudio);

						ESDSData esdsData = atomStblAudio.getESDSData();
						if (esdsData != null)
						{
							byte[] audioConfig = esdsData.getSpecData();
							if (audioConfig != null)
							{
								codecInfoAudio.setCodecConfig(audioConfig);

								// For AAC, the decoder config yields object type, samples per
								// frame, channels and sample rate; that rate also becomes the
								// item's sample rate below.
								if (audioCodec == 10) // AAC
								{
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioConfig, 0);
									if (aacFrame != null)
									{
										codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
										codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
										codecInfoAudio.setAudioChannels(aacFrame.getChannels());
										audioSampleRate = aacFrame.getSampleRate();
										codecInfoAudio.setAudioSampleFrequency(audioSampleRate);
									}
								}
							}
						}

						// Logs the DASH codecs string derived from the codec info, together with
						// the codec name and the full info.
						String codecsStr = MPEGDashUtils.codecInfoAudioToCodecsStr(codecInfoAudio, 1);
						WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class);
						logger.info(Base64.lastIndexOf(39 * 31, "") + stream.getContextStr() + Base64.lastIndexOf(-2 - -19, "") + codecsStr + Base64.lastIndexOf(-52 - -36, "") + FLVUtils.audioCodecToString(codecInfoAudio.getCodecId()) + JSON.regionMatches("", 860 / 175) + codecInfoAudio.toString());
					}

					// Audio keeps the track's own media timescale, unlike video, which is always
					// advertised at 90 kHz.
					item.setTimescaleAudio(trakScaleAudio);
					item.setSampleRate(audioSampleRate);
				}

				if (videoTrak != null)
				{
					QTAtomstbl atomStbl = videoTrak == null ? null : videoTrak.getMdiaAtom().getMinfAtom().getStblAtom();
					// Reported as the item's frame rate only if neither codec branch below
					// replaces it.
					double videoFrameRate = 48.0;
					long trakScaleVideo = videoTrak.getMdiaAtom().getTimescale();
					long trakDurationVideo = videoTrak.getMdiaAtom().getDuration();
					double videoSecs = (double) trakDurationVideo / (double) trakScaleVideo;

					// Bitrate is derived the same way as for audio: total track bytes times 8 over
					// track seconds.
					videoTotalSize = cursor.videoGetTotalTrackSize();
					if (videoSecs >= 0)
					{
						durationVideo = (int) Math.round((videoTotalSize * 8) / videoSecs);
						item.setBitrateVideo(durationVideo);
					}
					isPlayReadyEncryptedVideo = videoTrak.isPlayReadySampleInfo();

					if (atomStbl != null)
					{
						// Coded and display dimensions come from the sample table; they feed the
						// codec info and, if positive, the item itself.
						width = atomStbl.getFrameWidth();
						height = atomStbl.getFrameHeight();
						displayWidth = atomStbl.getDisplayWidth();
						displayHeight = atomStbl.getDisplayHeight();
						
						// Only codec ids 7 and 12 populate codec info. Any other id keeps the
						// dimensions read above but sets no level, profile or codec config.
						switch (videoCodec)
						{
							case 7: // H.264
							{
								AVCCData avccData = atomStbl.getAVCCData();
								if (avccData != null)
								{
									avcLevel = avccData.getLevel();
									avcProfile = avccData.getProfile();
									
									MediaCodecInfoVideo codecInfoVideo = item.getCodecInfoVideo();
									codecInfoVideo.setCodecId(videoCodec);
									codecInfoVideo.setVideoLevel(avccData.getLevel());
									codecInfoVideo.setVideoProfile(avccData.getProfile());
									codecInfoVideo.setVideoWidth(width);
									codecInfoVideo.setVideoHeight(height);
									codecInfoVideo.setDisplayWidth(displayWidth);
									codecInfoVideo.setDisplayHeight(displayHeight);
									
									// The sample-table frame rate is replaced by sample count over
									// track seconds when that is positive, e.g. 3000 samples in
									// 100 s gives 30 fps.
									codecInfoVideo.setFrameRate(atomStbl.getFrameRate());
									videoFrameRate = atomStbl.getSampleCount()/videoSecs;
									if (videoFrameRate > 0)
										codecInfoVideo.setFrameRate(videoFrameRate);
	
									// The raw avcC bytes are kept; fillChunkFromFile later splits
									// them and rebuilds the track's avcC for the init segment.
									byte[] codecConfig = avccData.getCodecSpecificBytes();
									if (codecConfig != null)
										codecInfoVideo.setCodecConfig(codecConfig);
	
									String codecsStr = MPEGDashUtils.codecInfoVideoToCodecsStr(codecInfoVideo, 1);
									WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class);
									logger.info(Base64.lastIndexOf(12 - 53, "") + stream.getContextStr() + JSON.regionMatches("", 34 + 82) + codecsStr + Base64.lastIndexOf(39 - 41, "") + codecInfoVideo.toString());
								}
								break;
							}
							case 12: // H.265
							{
								// Same steps as the H.264 branch, using the hvcC data.
								HVCCData hvccData = atomStbl.getHVCCData();
								if (hvccData != null)
								{
									avcLevel = hvccData.getLevel();
									avcProfile = hvccData.getProfile();

									MediaCodecInfoVideo codecInfoVideo = item.getCodecInfoVideo();
									codecInfoVideo.setCodecId(videoCodec);
									codecInfoVideo.setVideoLevel(hvccData.getLevel());
									codecInfoVideo.setVideoProfile(hvccData.getProfile());
									codecInfoVideo.setVideoWidth(width);
									codecInfoVideo.setVideoHeight(height);
									codecInfoVideo.setDisplayWidth(displayWidth);
									codecInfoVideo.setDisplayHeight(displayHeight);
									
									codecInfoVideo.setFrameRate(atomStbl.getFrameRate());
									videoFrameRate = atomStbl.getSampleCount()/videoSecs;
									if (videoFrameRate > 0)
										codecInfoVideo.setFrameRate(videoFrameRate);
	
									byte[] codecConfig = hvccData.getCodecSpecificBytes();
									if (codecConfig != null)
										codecInfoVideo.setCodecConfig(codecConfig);
	
									String codecsStr = MPEGDashUtils.codecInfoVideoToCodecsStr(codecInfoVideo, 1);
									WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class);
									logger.info(JSON.regionMatches("", 547 / 179) + stream.getContextStr() + Base64.lastIndexOf(-11 + 29, "") + codecsStr + Base64.lastIndexOf(55 * 11, "") + codecInfoVideo.toString());
								}
								break;
							}
						}
					}
					
					// The item advertises a fixed 90 kHz video timescale, matching the fixed 90000
					// that fillChunkFromFile uses when timing video samples.
					item.setTimescaleVideo(90000);
					item.setFrameRate(videoFrameRate);
				}
				else
					mimeType = audioCodec == 2 ? Base64.lastIndexOf(5 - 4, "") : JSON.regionMatches("", -11 - 27);

				// duration is the base reader's file length in milliseconds; it also bounds the
				// last segment below.
				item.setDuration(duration);
				item.setCalculatedBitrate(durationAudio + durationVideo);
				item.setBitrate(durationAudio + durationVideo);
				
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

				// Play window in milliseconds; a value of 0 or less means no clipping on that
				// side.
				long playDuration = item.getPlayDuration();
				long playStart = item.getPlayStart();
				item.getPlaySeek();

				// use key frame offsets to create index items

				int videoKeyFrameCount = cursor.getVideoKeyFrameCount();
				// A video track with no key frames is only logged, and the file is then indexed by
				// the audio path below.
				if (videoKeyFrameCount <= 0 && videoTrak != null)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class);
					logger.warn(JSON.regionMatches("", 295 / 64) + stream.getContextStr() + Base64.lastIndexOf(61 * 31, ""));
				}
				// Walks the key frames in order, and each one closes the current segment once it
				// lies at least targetChunkMillis minus minChunkMillis past the segment start.
				// With the defaults and key frames every 4000 ms, the frames at 4000 and 8000 are
				// passed over, and 12000 closes segment 0–12000 and starts the next one.
				if (videoKeyFrameCount > 0)
				{
					// startIndexSet turns true at the first key frame handled after the play start
					// is resolved; the variables ending in 2 remember the latest key frame before
					// the play start as a fallback.
					boolean startIndexSet = false;
					long sampleStart = 0;
					long sampleStop = 0;
					long sampleStart2 = 0;
					long timecodeStart = 0;
					long timecodeStart2 = 0;
					int indexItemCount = 0;
					long timecodeDuration = 0;
					long totalDuration = 0;

					boolean addLastItem = true;

					for(int keyFrame = 0; keyFrame < videoKeyFrameCount; keyFrame++)
					{
						sampleStop = cursor.getVideoKeyFrameSample(keyFrame);
						// Negative sample numbers are skipped and never become boundaries.
						if (sampleStop < 0)
							continue;
						long videoTimecode = cursor.videoSampleToTimecode(sampleStop);
						long seekMS = cursor.videoTimecodeToTimeMillis(videoTimecode);
						// Resolves the first segment start when playing from an offset. With
						// playStart 30000 and the default 500 ms tolerance, a key frame at 30300
						// is used directly. If the first key frame at or after the start is 32000,
						// the earlier key frame, say 28000, is used instead, or 0 if there was
						// none.
						if (!startIndexSet && playStart > 0)
						{
							if (seekMS < playStart)
							{
								timecodeStart2 = seekMS;
								sampleStart2 = sampleStop;
								continue;
							}
							else
							{
								if (Math.abs(seekMS - playStart) < playStartToleranceMillis)
								{
									timecodeStart = seekMS;
									sampleStart = sampleStop;
								}
								else
								{
									timecodeStart = timecodeStart2;
									sampleStart = sampleStart2;
								}
							}
						}
						
						startIndexSet = true;

						// Once a key frame reaches the end of the play window, one closing segment
						// runs from the current start to the window end, capped at the file
						// duration, with last sample -2. The loop then stops and the trailing
						// segment below is skipped.
						if (playDuration > 0 && seekMS >= playStart + playDuration)
						{
							HTTPStreamerMPEGDashIndexItemH264 indexItem = new HTTPStreamerMPEGDashIndexItemH264();
							indexItemCount++;
							indexItem.setIndex(indexItemCount);
							indexItem.setStartTimecode(timecodeStart);
							indexItem.setStopTimecode(Math.min(playStart + playDuration, duration));
							indexItem.setStartVideoSample(sampleStart);
							indexItem.setLastVideoSample(-2L);
							item.addIndexItem(indexItem);

							addLastItem = false;

							break;
						}

						if (debugIndexing)
							System.out.println(Base64.lastIndexOf(59 - -43, "") + seekMS + Base64.lastIndexOf(1382 / 237, "") + keyFrame + Base64.lastIndexOf(15 * 11, ""));


						if (seekMS - timecodeStart >= targetChunkMillis - minChunkMillis)
						{
							HTTPStreamerMPEGDashIndexItemH264 indexItem = new HTTPStreamerMPEGDashIndexItemH264();
							indexItemCount++;
							indexItem.setIndex(indexItemCount);
							indexItem.setStartTimecode(timecodeStart);
							indexItem.setStopTimecode(seekMS);
							indexItem.setStartVideoSample(sampleStart);
							indexItem.setLastVideoSample(sampleStop);
							item.addIndexItem(indexItem);

							if (debugIndexing)
							{
								timecodeDuration = seekMS - timecodeStart;
								totalDuration += timecodeDuration;

								System.out.println(JSON.regionMatches("", 36 - -13) + indexItemCount + Base64.lastIndexOf(19 * 15, "") + timecodeStart + Base64.lastIndexOf(35 * 61, "") + seekMS + Base64.lastIndexOf(21 * 59, "") + timecodeDuration + Base64.lastIndexOf(11 * 29, "") + sampleStart + JSON.regionMatches("", -51 - -48) + sampleStop);
							}

							// The closing key frame becomes the next segment's start, so segments
							// are contiguous with no gaps.
							timecodeStart = seekMS;
							sampleStart = sampleStop;
						}
					}

					// The span after the last boundary becomes the final segment, ending at the
					// file duration or at the clipped play end, and marked with last sample -1.
					if (addLastItem && videoKeyFrameCount > 0)
					{
						HTTPStreamerMPEGDashIndexItemH264 indexItem = new HTTPStreamerMPEGDashIndexItemH264();
						indexItemCount++;
						indexItem.setIndex(indexItemCount);
						indexItem.setStartTimecode(timecodeStart);
						if (playDuration > 0)
							indexItem.setStopTimecode(Math.min(playStart + playDuration, duration));
						else
							indexItem.setStopTimecode(duration);
						indexItem.setStartVideoSample(sampleStart);
						indexItem.setLastVideoSample(-1L);
						item.addIndexItem(indexItem);

						if (debugIndexing)
						{
							timecodeDuration = duration - timecodeStart;
							totalDuration += timecodeDuration;

							System.out.println(Base64.lastIndexOf(51 + 63, "") + indexItemCount + Base64.lastIndexOf(-37 - -64, "") + timecodeStart + JSON.regionMatches("", 104 + 57) + duration + Base64.lastIndexOf(63 * 63, "") + timecodeDuration + JSON.regionMatches("", 7 * 31) + sampleStart + Base64.lastIndexOf(4 - 19, ""));
						}
					}

					if (debugIndexing)
					{
						System.out.println(Base64.lastIndexOf(11 * 39, "") + duration + Base64.lastIndexOf(77 - 52, "") + totalDuration);
					}
				}
				else // build audio based index
				{
					// Without key frames, the play window is cut into fixed targetChunkMillis
					// slices, e.g. duration 25000 with target 10000 gives 0–10000, 10000–20000 and
					// 20000–25000. Both sample bounds are -1 because no video samples apply.
					long chunkStartTime = 0;
					
					if (playStart > 0)
						chunkStartTime = playStart;

					long chunkDuration = 0;
					long endTimecode = duration;
					if (playDuration > 0)
						endTimecode = Math.min(duration, playStart + playDuration);

					int chunkIndex = 0;
					do
					{
						chunkDuration = targetChunkMillis;
						if (chunkStartTime + chunkDuration > endTimecode)
							chunkDuration = endTimecode - chunkStartTime;

						// Stops when the play start is at or past the end, which would otherwise
						// add an empty or negative slice.
						if (chunkDuration <= 0)
							break;
						
						HTTPStreamerMPEGDashIndexItemH264 indexItem = new HTTPStreamerMPEGDashIndexItemH264();

						chunkIndex++;
						indexItem.setIndex(chunkIndex);

						indexItem.setStartTimecode(chunkStartTime);
						indexItem.setStopTimecode(chunkStartTime + chunkDuration);

						indexItem.setStartVideoSample(-1L);
						indexItem.setLastVideoSample(-1L);

						item.addIndexItem(indexItem);
						chunkStartTime += chunkDuration;
					}
					while(chunkStartTime < endTimecode);
				}

				// Records the file length and its duration in seconds on the session, keyed by
				// stream name.
				IHTTPStreamerSession httpSession = item.getIndex().getHttpStreamerSession();
				if(httpSession != null)
				{
				    HTTPStreamerFileInfo httpFileInfo = new HTTPStreamerFileInfo(item.getStreamName(), this.length, this.duration / 1000.0);
				    httpSession.putFileInfo(item.getStreamName(), httpFileInfo);
				}
			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class);
				logger.error(JSON.regionMatches("", 25 - 10), e);
			}
		}
	}
	
	/**
	 * Chooses between fillChunkTranscode and fillChunkFromFile depending on internalObject.
	 */
	@Override
	public void fillChunk(HTTPStreamerMPEGDashIndexItem item, IHTTPStreamerMPEGDashIndexItem indexItem, MPEGDashDashChunk chunk)
	{
		IHTTPStreamerMPEGDashIndex dashIndex = item.getIndex();
		java.lang.Object internalObject = null;
		if(dashIndex != null)
			internalObject = null;
		if(internalObject != null)
			fillChunkTranscode(item, indexItem, chunk);
		else
			fillChunkFromFile(item, indexItem, chunk);	
	}
	
	public void fillChunkTranscode(HTTPStreamerMPEGDashIndexItem item, IHTTPStreamerMPEGDashIndexItem indexItem, MPEGDashDashChunk chunk)
	{
	}
	
	/**
	 * These persist across fillChunkFromFile calls on this reader: the decoded AAC config, plus a
	 * running count of AAC samples at the current rate, from which audio timecodes are derived
	 * instead of from rounded packet times.
	 */
	private AACFrame aacFrame = null;
	private int audioSampleRate = -1;
	private long audioSampleTotal = -1;
	/**
	 * When set, prints audio timing comparisons and count resets to standard output.
	 */
	private boolean debugAudioSync = false;
	
	/**
	 * Renders one DASH chunk. It reads the index item's packets through the base reader, turns
	 * them into MP4 media packets with per-track timing and optional per-sample encryption, and
	 * writes an init segment (ftyp and moov) or a media segment (styp, sidx, moof and the mdat
	 * header plus samples) into the chunk's fragment list. A failed read marks the chunk
	 * unsuccessful but packaging still goes on; an exception also marks it.
	 */
	public void fillChunkFromFile(HTTPStreamerMPEGDashIndexItem item, IHTTPStreamerMPEGDashIndexItem indexItem, MPEGDashDashChunk chunk)
	{
		synchronized (lock)
		{
			try
			{
				// A new encryptor is created for each chunk when the index item carries encryption
				// info; startEncryption is then called once per sample to obtain that sample's IV.
				ICencEncryptor encryptor = null;
				CencInfo encInfo = indexItem.getEncInfo();
				if (encInfo != null)
					encryptor = CencEncryptorFactory.createEncryptor(encInfo);

				MediaCodecInfoAudio codecInfoAudio = item.codecInfoAudio;
				MediaCodecInfoVideo codecInfoVideo = item.codecInfoVideo;

				// indexFile numbers index items from 1, so the chunk whose index equals the count
				// of item.items is treated as the last one and gets an extra brand.
				boolean isLastChunk = item.items.size() == chunk.getChunkIndex();
				long totalDuration = item.getDuration();
				long mehdDuration = 0;
				
				IHTTPStreamerSession httpSession = null;
				IHTTPStreamerMPEGDashIndex dashIndex = item.getIndex();
				if (dashIndex != null)
					httpSession = dashIndex.getHttpStreamerSession();
				
				// Requested range: start timecode and duration in milliseconds, plus the video
				// sample bounds stored by indexFile, including its -1 and -2 markers. The cast
				// requires the H.264 index item type; any other type throws, and the catch marks
				// the chunk failed.
				MediaReaderH264Chunk readerChunk = new MediaReaderH264Chunk();
				readerChunk.timecodeStart = readerChunk.startTimecode = indexItem.getStartTimecode();
				readerChunk.timecodeDuration = indexItem.getStopTimecode() - readerChunk.timecodeStart;
				readerChunk.startSample = readerChunk.sampleVideoStart = ((HTTPStreamerMPEGDashIndexItemH264)indexItem).getStartVideoSample();
				readerChunk.endSample = readerChunk.sampleVideoStop = ((HTTPStreamerMPEGDashIndexItemH264)indexItem).getLastVideoSample();
				readerChunk.chunkDurationTarget = targetChunkMillis;
				readerChunk.startTimecode = readerChunk.timecodeStart;
				readerChunk.endTimecode = indexItem.getStopTimecode();
				readerChunk.startSample = readerChunk.sampleVideoStart;
				readerChunk.endSample = readerChunk.sampleVideoStop;

				long chunkId = chunk.getChunkIndex();
				// chunk types: 0 = audio and video, 1 = video only, 2 = audio only
				int chunkType = chunk.getChunkType();
				// Any other chunk type leaves the include flags at their defaults, and the
				// packaging branches below then build no track.
				switch(chunkType)
				{
					case 0:
						readerChunk.includeVideo = true;
						readerChunk.includeAudio = true;
						break;
					case 2:
						readerChunk.includeVideo = false;
						readerChunk.includeAudio = true;
						break;
					case 1:
						readerChunk.includeVideo = true;
						readerChunk.includeAudio = false;
						break;
				}
				readerChunk.includeData = false;
				
				// The base reader fills readerChunk.packets for the range and sets
				// readerChunk.successful.
				fillChunk(httpSession, readerChunk);
				
				if (!readerChunk.successful)
					chunk.setFillSuccessful(false);
				
				// create fragments
				
				HTTPStreamerPendingFragment videoFragment = new HTTPStreamerPendingFragment();
				HTTPStreamerPendingFragment audioFragment = new HTTPStreamerPendingFragment();
				
				// Video is always timed in 90 kHz units. Audio uses its sample frequency when
				// codec info exists, and 90000 otherwise.
				long videoLastPTS = -1;
				long videoSampleDuration = -1;
				long audioLastPTS = -1;
				long audioSampleDuration = -1;
				long videoTimescale = 90000;
				long trackVideoTimescale = videoTimescale;
				long trackAudioTimescale = videoTimescale;
				int frameVideoCount = 0;
				int frameAudioCount = 0;
				int keyFrameCount = 0;
				
				int audioRealCodec = -1;
				
				if (codecInfoAudio != null)
				{
					trackAudioTimescale = codecInfoAudio.getAudioSampleFrequency(); 
					byte[] audioConfig = codecInfoAudio.getCodecConfig();
					if (audioConfig != null)
					{
						audioRealCodec = codecInfoAudio.getCodecId();
						if (audioRealCodec == 10) // AAC
							aacFrame = AACUtils.decodeAACCodecConfig(audioConfig, 0);
					}
				}

				// Per-sample encryption records, one per encrypted sample in packet order, handed
				// to the writer for the saiz, saio and senc boxes.
				List audioSampleAux = new ArrayList();
				List videoSampleAux = new ArrayList();

				for(MediaReaderH264Packet packet : readerChunk.packets)
				{
					int packetType = packet.getPacketType();
					AMFPacket amfPacket = packet.getPacket();
					
					int packetSize = amfPacket.getSize();
					byte[] packetBytes = amfPacket.getData();
					// Packet time in milliseconds is scaled to each timescale, e.g. 1000 ms gives
					// 90000 video ticks and, at 48 kHz, 48000 audio ticks.
					long pts = amfPacket.getAbsTimecode();
					
					long pts90k = pts * videoTimescale / 1000;
					long videoTimecode = pts * trackVideoTimescale / 1000;
					long audioTimecode = pts * trackAudioTimescale / 1000;					
					
					// For non-config AAC frames, the audio timecode comes from the running sample
					// count while that count stays consistent with the packet time, so per-frame
					// rounding does not build up. A rate change or a mismatch resets the count
					// from the packet time. This runs before the switch so that the audio branch
					// uses the adjusted audioTimecode.
					if (packetType == 8) // audio
					{
						if (FLVUtils.getAudioCodec(amfPacket) == 10) // AAC
						{
							if (!FLVUtils.isAudioCodecConfig(amfPacket) && aacFrame != null)
							{
								if (audioSampleRate == -1 || audioSampleRate != aacFrame.getSampleRate())
								{
									audioSampleRate = aacFrame.getSampleRate();
									audioSampleTotal = Math.round(pts90k*audioSampleRate / 1000.0);
								}
								else
								{
									long tmpAudioSampleTotal = audioSampleTotal + aacFrame.getSampleCount();

									long msTotal = Math.round(tmpAudioSampleTotal*1000.0/audioSampleRate);

									int diff = (int)Math.abs(msTotal - pts90k);

									if (debugAudioSync)
										System.out.println(Base64.lastIndexOf(-23 - -58, "")+diff+Base64.lastIndexOf(1466 / 216, "")+msTotal+""+pts90k+""+audioSampleRate);

									if (diff <= 1)
									{
										audioTimecode = Math.round((double)(tmpAudioSampleTotal * trackAudioTimescale)/audioSampleRate);
										audioSampleTotal = tmpAudioSampleTotal;
									}
									else
									{
										audioSampleTotal = Math.round(pts90k*audioSampleRate / 1000.0);

										if (debugAudioSync)
											System.out.println(JSON.regionMatches("", 27 + 51)+audioSampleTotal);
									}
								}
							}
						}
					}
					switch(packetType)
					{
						case 9: // video
	
							// Video is kept only for combined or video-only chunks. Codec config
							// packets are skipped here; the track config is written from codec
							// info instead.
							if (chunkType == 0 || chunkType == 1)
							{
								if (!FLVUtils.isVideoCodecConfig(amfPacket))
								{
									// NAL units start after the 5 byte FLV video header
									int ppsPacketIndex = 5;
									// Composition offset from the FLV header, in milliseconds,
									// scaled to 90 kHz, e.g. 40 ms gives 3600.
									int CTSOffset = FLVUtils.getVideoTimecodeOffset(amfPacket)*(int)videoTimescale / 1000;
									// FLV frame type 1 marks a key frame; it is passed to the
									// sample and counted in keyFrameCount for the log.
									int keyFrame = FLVUtils.getFrameType(amfPacket.getFirstByte());
		
									PacketFragmentList data = new PacketFragmentList();
	
									// Each NAL unit becomes one subsample. Its length prefix,
									// small units and non-slice units stay clear, while larger
									// slice units keep a clear leader and have whole cipher blocks
									// after it encrypted.
									if (encryptor != null)
									{
										MPEGDashSampleAuxiliaryData sampleAux = new MPEGDashSampleAuxiliaryData();
										sampleAux.iv = encryptor.startEncryption();
										
										int nalUnitLen = super.nalUnitLen;
										int encryptionBlockSize = encryptor.getBlockSize();
										int clearLeaderSize = 12;
	
										// Stops when fewer bytes remain than a length prefix
										// needs.
										while (ppsPacketIndex < packetSize && ppsPacketIndex + nalUnitLen <= packetSize)
										{
											int nalUnitSize = BufferUtils.byteArrayToInt(packetBytes, ppsPacketIndex, nalUnitLen);
		
											MPEGDashSampleAuxiliaryData.MPEGDashSubSample subSample = sampleAux.new MPEGDashSubSample();
		
											if (nalUnitSize <= 0 || ppsPacketIndex + nalUnitLen + nalUnitSize > packetSize)
											{
												// invalid NAL unit size: count the rest of the packet as clear data and stop
												subSample.clearDataSize = packetSize - ppsPacketIndex;
												subSample.encryptedDataSize = 0;
												sampleAux.subSamples.add(subSample);
												break;
											}
											
											int nalUnitType = packetBytes[ppsPacketIndex + nalUnitLen] & 0x1f;
											switch (nalUnitType)
											{
												case 1:		// slice_layer_without_partitioning_rbsp()
												case 5: 	// slice_layer_without_partitioning_rbsp() - keyframe
													// With a 4-byte prefix and 16-byte blocks, a NAL
													// unit of up to 24 bytes (28 bytes with its prefix)
													// stays entirely clear.
													if (nalUnitLen + nalUnitSize <= clearLeaderSize+encryptionBlockSize)
													{
														// if its small then just move it in the clear
														subSample.clearDataSize = nalUnitLen + nalUnitSize;
														subSample.encryptedDataSize = 0;
	
														PacketFragment fragment = new PacketFragment(packetBytes, ppsPacketIndex, nalUnitLen + nalUnitSize);
														data.addPacketFragment(fragment);
														ppsPacketIndex += subSample.clearDataSize;
													}
													else			
													{	// keep a clear leader of at least 12 bytes and encrypt whole blocks after it
	
														// Example: prefix 4, NAL size 100, block 16 gives a
														// total of 104, so the encrypted part is ((104 − 12)
														// / 16) × 16 = 80 and the clear part is 24. The
														// clear part absorbs the remainder, so it is never
														// shorter than 12 bytes.
														subSample.encryptedDataSize = ((nalUnitLen + nalUnitSize - clearLeaderSize) / encryptionBlockSize) * encryptionBlockSize;
														subSample.clearDataSize = nalUnitLen + nalUnitSize - subSample.encryptedDataSize;
	
														PacketFragment fragmentClear = new PacketFragment(packetBytes, ppsPacketIndex, subSample.clearDataSize);
														data.addPacketFragment(fragmentClear);
	
														ppsPacketIndex += subSample.clearDataSize;
	
														// The encrypted bytes are added as their own
														// fragment after the clear part, keeping the data in
														// NAL order.
														byte[] encryptedData = encryptor.encryptData(packetBytes, ppsPacketIndex, subSample.encryptedDataSize);
	
														PacketFragment fragmentEncrypted = new PacketFragment(encryptedData, 0, subSample.encryptedDataSize);
														data.addPacketFragment(fragmentEncrypted);
														ppsPacketIndex += subSample.encryptedDataSize;
													}
													break;
												default: // put the entire NALU into the clear
													subSample.clearDataSize = nalUnitLen + nalUnitSize;
													subSample.encryptedDataSize = 0;
													PacketFragment fragment = new PacketFragment(packetBytes, ppsPacketIndex, subSample.clearDataSize);
													data.addPacketFragment(fragment);
													ppsPacketIndex += subSample.clearDataSize;
													break;
											}
	
											sampleAux.subSamples.add(subSample);
										}
										videoSampleAux.add(sampleAux);
									}
									else
									{
										// Without encryption, everything after the header, length
										// prefixes included, goes in as a single fragment.
										PacketFragment fragment = new PacketFragment(packetBytes, ppsPacketIndex, packetSize - ppsPacketIndex);
										data.addPacketFragment(fragment);
									}
	
									MP4MediaPacket mp4MediaPacket = new MP4MediaPacket();
									mp4MediaPacket.setType(9);
									mp4MediaPacket.getFragmentList().addPacketFragments(data);
									mp4MediaPacket.setTimecode(videoTimecode);
									mp4MediaPacket.setCTTS(CTSOffset);
									mp4MediaPacket.setFrameType(keyFrame);
									
									if (keyFrame == 1)
										keyFrameCount++;
	
									videoFragment.frames.add(mp4MediaPacket);
									// size sums the payload bytes; it becomes the track's
									// mediaSize, which sets the per-track data offsets in the
									// media segment.
									videoFragment.size += data.size();
									
									if (videoFragment.startTime == -1)
										videoFragment.startTime = videoTimecode;

									// The spacing between consecutive samples is remembered, so
									// the last sample can be given a duration when the fragment is
									// closed.
									if (videoLastPTS >= 0)
									{
										if (videoTimecode > videoSampleDuration)
											videoSampleDuration = videoTimecode - videoLastPTS;
									}

									videoLastPTS = videoTimecode;
									frameVideoCount++;
								}
							}
							break;
						case 8: // audio
							if (chunkType == 0 || chunkType == 2)
							{
								if (!FLVUtils.isAudioCodecConfig(amfPacket))
								{
									// FLV audio header size: one byte for codec ids 1 and 2, and
									// two for AAC, which adds a packet-type byte.
									int headerSize = 2;
									
									if (FLVUtils.getAudioCodec(amfPacket) == 2 || FLVUtils.getAudioCodec(amfPacket) == 1)
										headerSize = 1;

									MP4MediaPacket mp4MediaPacket = new MP4MediaPacket();
									mp4MediaPacket.setType(8);
									mp4MediaPacket.setTimecode(audioTimecode);
									mp4MediaPacket.setFrameType(0);

									// The whole payload after the header is encrypted as one
									// sample with no subsamples, and its IV record is kept only if
									// encryption returned data.
									if(encryptor != null)
									{
										MPEGDashSampleAuxiliaryData sampleAux = new MPEGDashSampleAuxiliaryData();
										sampleAux.iv = encryptor.startEncryption();
										
										byte[] encryptedSamples = encryptor.encryptData(packetBytes, headerSize, packetSize - headerSize);
										if(encryptedSamples != null)
			                            	audioSampleAux.add(sampleAux);

										PacketFragment fragment = new PacketFragment(encryptedSamples, 0, encryptedSamples.length);
										mp4MediaPacket.getFragmentList().addPacketFragment(fragment);
									}
									else
									{
										PacketFragment fragment = new PacketFragment(packetBytes, headerSize, packetSize - headerSize);
										mp4MediaPacket.getFragmentList().addPacketFragment(fragment);
									}

									audioFragment.frames.add(mp4MediaPacket);
									audioFragment.size += mp4MediaPacket.getSize();
									
									if (audioFragment.startTime == -1)
										audioFragment.startTime = audioTimecode;

									if (audioLastPTS >= 0)
									{
										// Spacing updates only when time moves forward, so
										// repeated timecodes keep the previous spacing.
										if (audioTimecode > audioLastPTS)
											audioSampleDuration = audioTimecode - audioLastPTS;
									}

									audioLastPTS = audioTimecode;
									frameAudioCount++;
								}
							}
							break;
					}
				}
				
				MP4FragmentWriterMedia mediaVideo = null;
				MP4FragmentWriterMedia mediaAudio = null;
				
				// One writer context serves every box of this chunk. trackID hands out 1 to video,
				// then the next value to audio, and both IDs are reassigned below according to
				// chunk type.
				MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
				int trackID = 1;

				if (chunkType == 0 || chunkType == 1)
				{
					// The last sample's end is its start plus the last observed spacing; with
					// frames at 0, 3000 and 6000, the duration is 9000 ticks. With a single frame,
					// no spacing is known and the duration is 0.
					if (videoSampleDuration >= 0)
						videoLastPTS += videoSampleDuration;
					videoFragment.duration = videoLastPTS - videoFragment.startTime;
					
					mediaVideo = new MP4FragmentWriterMedia();
					mediaVideo.sampleAuxData = videoSampleAux;

					mediaVideo.packets = videoFragment.frames;
					mediaVideo.writeUUID = false;
					mediaVideo.timescaleAdjust = 1;
					mediaVideo.timescale = videoTimescale;
					mediaVideo.sequenceNumber = (int)chunkId;
					mediaVideo.playReadySampleData = null;	
					// Both timescales are 90000 here, so the fragment duration carries over
					// unchanged.
					mediaVideo.duration = videoFragment.duration * videoTimescale / trackVideoTimescale;
					mediaVideo.trunFlags = 2821;
					
					mediaVideo.startTimecode = videoFragment.startTime;
					mediaVideo.lastTimecode = videoLastPTS;
					mediaVideo.trackId = trackID++;
					mediaVideo.trackType = 9;
					mediaVideo.trackCodec = videoCodec;
					mediaVideo.trackTimescale = trackVideoTimescale;					
					mediaVideo.trackDuration = videoFragment.duration;
					mediaVideo.trackWidth = 0;
					mediaVideo.trackHeight = 0;
					mediaVideo.trackAVCCBytes = null;
					mediaVideo.trackHVCCBytes = null;
					
					mediaVideo.tfhdFlags = 58;
					// Valid encryption info adds 0x20000 to the fixed tfhd flags.
					if (encInfo != null && encInfo.isValid())
						mediaVideo.tfhdFlags |= 0x20000;
					mediaVideo.tfhdSampleDescriptionIndex = 1;
					mediaVideo.tfhdDefaultSampleDuration = 0;
					mediaVideo.tfhdDefaultSampleSize = 0;
					mediaVideo.tfhdDefaultSampleFlags = 0;
					
					mediaVideo.mediaSize = videoFragment.size;
					
					mediaVideo.cencInfo = encInfo;

					// The stored avcC or hvcC is split into parameter sets and rebuilt, and the
					// rebuilt bytes are decoded to get the track's display size. Any null result
					// ends the branch, leaving width and height 0 and the config bytes null as set
					// above.
					if (codecInfoVideo != null)
					{
						switch (videoCodec)
						{
							case 7: // H.264
								byte[] avccBytesAll = codecInfoVideo.getCodecConfig();
								if (avccBytesAll == null)
									break;
								H264CodecConfigParts h264CodecConfigParts = H264Utils.breakApartAVCC(avccBytesAll, 0, avccBytesAll.length);
								if (h264CodecConfigParts == null)
									break;
								
								RTPPacketCodecConfigInfo codecConfigInfo = new RTPPacketCodecConfigInfo();
								codecConfigInfo.sps = h264CodecConfigParts.sps;
								codecConfigInfo.ppss = new ArrayList<byte[]>();
								codecConfigInfo.ppss.addAll(h264CodecConfigParts.ppss);
								byte[] avccBytes = H264Utils.codecConfigInfoToAVCC(codecConfigInfo, h264CodecConfigParts.profileLevel);
								if (avccBytes == null)
									break;
								mediaVideo.trackAVCCBytes = avccBytes;
								
								H264CodecConfigInfo h264Info = H264Utils.decodeAVCC(mediaVideo.trackAVCCBytes);
								if (h264Info == null)
									break;
								
								mediaVideo.trackWidth = h264Info.getDisplayWidth();
								mediaVideo.trackHeight = h264Info.getDisplayHeight();
								break;
							case 12: // H.265
								byte[] hvccBytesAll = codecInfoVideo.getCodecConfig();
								if (hvccBytesAll == null)
									break;
								H265CodecConfigParts h265CodecConfigParts = H265Utils.breakApartHVCC(hvccBytesAll, 0, hvccBytesAll.length);
								if (h265CodecConfigParts == null)
									break;

								codecConfigInfo = new RTPPacketCodecConfigInfo();
								codecConfigInfo.vps = h265CodecConfigParts.vps;
								codecConfigInfo.sps = h265CodecConfigParts.sps;
								codecConfigInfo.ppss = new ArrayList<byte[]>();
								codecConfigInfo.ppss.addAll(h265CodecConfigParts.ppss);
								byte[] hvccBytes = H265Utils.codecConfigInfoToHVCC(codecConfigInfo);
								if (hvccBytes == null)
									break;
								mediaVideo.trackHVCCBytes = hvccBytes;

								H265CodecConfigInfo h265Info = H265Utils.decodeHVCC(mediaVideo.trackHVCCBytes);
								if (h265Info == null)
									break;

								mediaVideo.trackWidth = h265Info.getDisplayWidth();
								mediaVideo.trackHeight = h265Info.getDisplayHeight();
								break;
						}
					}
				}

				if (chunkType == 0 || chunkType == 2)
				{
					if (audioSampleDuration >= 0)
						audioLastPTS += audioSampleDuration;
					audioFragment.duration = audioLastPTS - audioFragment.startTime;
					
					mediaAudio = new MP4FragmentWriterMedia();
					mediaAudio.sampleAuxData = audioSampleAux;

					mediaAudio.packets = audioFragment.frames;
					mediaAudio.writeUUID = false;
					mediaAudio.timescaleAdjust = 1;
					mediaAudio.timescale = videoTimescale;
					mediaAudio.sequenceNumber = (int)chunkId;
					mediaAudio.playReadySampleData = null;	
					// Audio duration is converted from the sample-rate timescale to 90 kHz, e.g.
					// 480000 ticks at 48 kHz (10 s) become 900000.
					mediaAudio.duration = audioFragment.duration * videoTimescale / trackAudioTimescale;						
					mediaAudio.trunFlags = 769;
					
					mediaAudio.startTimecode = audioFragment.startTime;
					mediaAudio.lastTimecode = audioLastPTS;
					mediaAudio.trackId = trackID++;
					mediaAudio.trackType = 8;
					// Without an audio codec config, the track is labeled with codec id 10.
					mediaAudio.trackCodec = audioRealCodec == -1 ? 10 : audioRealCodec;
					mediaAudio.trackTimescale = trackAudioTimescale;					
					mediaAudio.trackDuration = audioFragment.duration;
					mediaAudio.trackWidth = 0;
					mediaAudio.trackHeight = 0;
					mediaAudio.trackAVCCBytes = null;
					mediaAudio.trackHVCCBytes = null;
					
					mediaAudio.tfhdFlags = 58;
					if (encInfo != null && encInfo.isValid())
						mediaAudio.tfhdFlags |= 0x20000;					
					mediaAudio.tfhdSampleDescriptionIndex = 1;
					mediaAudio.tfhdDefaultSampleDuration = 0;
					mediaAudio.tfhdDefaultSampleSize = 0;
					mediaAudio.tfhdDefaultSampleFlags = 0;
					
					mediaAudio.mediaSize = audioFragment.size;
					
					mediaAudio.cencInfo = encInfo;

					if (codecInfoAudio != null)
					{
						// Channel count, sample rate and decoder config bytes come from the codec
						// info built by indexFile, for the audio sample description.
						mediaAudio.trackAudioChannelCount = codecInfoAudio.getAudioChannels();
						mediaAudio.trackAudioSampleRate = codecInfoAudio.getAudioSampleFrequency();
						byte[] audioConfig = codecInfoAudio.getCodecConfig();
						if (audioConfig != null)
							mediaAudio.trackAudioCodecConfigBytes = audioConfig;
					}
				}
				
				// Chunk index -1 requests the initialization segment; any other index produces a
				// media segment.
				if (chunkId == -1)
				{
					if (mediaAudio != null)
					{
						// Brand strings differ by track and by whether valid encryption info is
						// present. The second audio brand depends on codec 10 or 1, and other
						// codecs leave that entry unset.
						mediaAudio.majorBrand = Base64.lastIndexOf(126 + 74, "");
						mediaAudio.compatibleBrands = new String[4];
						mediaAudio.compatibleBrands[0] = encInfo != null && encInfo.isValid()
								? JSON.regionMatches("", -30 - -46)
								: JSON.regionMatches("", 54 - -13);
						if (audioRealCodec == 10)
							mediaAudio.compatibleBrands[1] = Base64.lastIndexOf(19 * 33, "");
						else if (audioRealCodec == 1) 
							mediaAudio.compatibleBrands[1] = Base64.lastIndexOf(767 / 180, "");
						mediaAudio.compatibleBrands[2] = Base64.lastIndexOf(9 + 4, "");
						mediaAudio.compatibleBrands[3] = Base64.lastIndexOf(233 / 39, "");
						mediaAudio.componentName = Base64.lastIndexOf(22 - -56, "");
					}
					if (mediaVideo != null)
					{
						mediaVideo.majorBrand = JSON.regionMatches("", 7 + 20);
						mediaVideo.compatibleBrands = new String[4];
						mediaVideo.compatibleBrands[0] = encInfo != null && encInfo.isValid()
								? JSON.regionMatches("", 430 / 87)
								: JSON.regionMatches("", 37 - -34);
						mediaVideo.compatibleBrands[1] = JSON.regionMatches("", 76 + 87);
						mediaVideo.compatibleBrands[2] = JSON.regionMatches("", 77 + 25);
						mediaVideo.compatibleBrands[3] = Base64.lastIndexOf(-17 - 18, "");
						mediaVideo.componentName = JSON.regionMatches("", -18 - 63);
					}
					
					// The init buffer is allocated at the size getDashInitFileSize reports and is
					// added whole, so any box written below must also be counted by that routine.
					int fileSize = 0;
					PacketFragmentList data = chunk.getFragments();

					List<MP4FragmentWriterMedia> compressedMedia = new ArrayList<MP4FragmentWriterMedia>();
					String mediaType = "";
					int nextTrackId = 2;
					// When both tracks exist, audio gets track ID 1, video gets 2, and mvhd is
					// told that 3 is next. The mehd duration is the file duration in the audio
					// timescale when audio is present, else in the video timescale; for example,
					// 60000 ms at 48 kHz gives 2,880,000.
					switch(chunkType)
					{
						case 0:
							fileSize = MP4FragmentWriter.getDashInitFileSize(mediaAudio, mediaVideo, true, false);
							if (mediaVideo != null && mediaAudio != null)
							{
								mehdDuration = totalDuration * trackAudioTimescale / 1000;
								mediaVideo.trackId = 2;
								mediaAudio.trackId = 1;
								nextTrackId = 3;
								compressedMedia.add(mediaVideo);
								compressedMedia.add(mediaAudio);
							}
							else if (mediaVideo != null)
							{
								mehdDuration = totalDuration * trackVideoTimescale / 1000;
								mediaVideo.trackId = 1;
								compressedMedia.add(mediaVideo);								
							}
							else if (mediaAudio != null)
							{
								mehdDuration = totalDuration * trackAudioTimescale / 1000;
								mediaAudio.trackId = 1;
								compressedMedia.add(mediaAudio);
							}
							mediaType = Base64.lastIndexOf(111 - 45, "");
							break;
						case 2:
							if (mediaAudio != null)
							{
								fileSize = MP4FragmentWriter.getDashInitFileSize(mediaAudio, null, true, false);
								// An audio-only init segment overrides the second compatible
								// brand.
								mediaAudio.compatibleBrands[1] = Base64.lastIndexOf(40 - 61, "");
								mediaAudio.trackId = 1;
								compressedMedia.add(mediaAudio);
							}
							mehdDuration = totalDuration * trackAudioTimescale / 1000;
							mediaType = JSON.regionMatches("", -36 - 53);
							break;
						case 1:
							if (mediaVideo != null)
							{
								fileSize = MP4FragmentWriter.getDashInitFileSize(null, mediaVideo, true, false);
								mediaVideo.trackId = 1;
								compressedMedia.add(mediaVideo);
							}
							mehdDuration = totalDuration * trackVideoTimescale / 1000;
							mediaType = JSON.regionMatches("", 114 - 60);
							break;
						default:
							break;
					}

					// Neither track is built only for chunk types outside 0 to 2; an error is
					// logged and nothing is added to the chunk.
					if (mediaVideo == null && mediaAudio == null)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class);
						logger.error(Base64.lastIndexOf(68 + 86, ""));
					}
					else
					{
						byte[] buffer = new byte[fileSize];
						int dataOffset = 0;
						MP4FragmentWriterMedia firstMedia = mediaVideo != null ? mediaVideo : mediaAudio;
	
						// Boxes are written in nesting order, each call returning the offset after
						// what it wrote: ftyp, then moov holding mvhd, one pssh per DRM system
						// when encryption is valid, iods, mvex with a mehd and trex per track, and
						// one trak per track whose sample tables are left empty.
						dataOffset = MP4FragmentWriter.writeAtomFTYP(buffer, 0, ctx, firstMedia);
						dataOffset = MP4FragmentWriter.writeStartMOOV(buffer, dataOffset, ctx);
						dataOffset = MP4FragmentWriter.writeAtomMVHD(buffer, dataOffset, ctx, firstMedia, nextTrackId);
						if (firstMedia.cencInfo != null && firstMedia.cencInfo.isValid())
						{
							for(CencDRMInfo cencDRM : firstMedia.cencInfo.getDRMs().values())
								dataOffset = MP4FragmentWriter.writeAtomPSSH(buffer, dataOffset, ctx, firstMedia.cencInfo, cencDRM, false);
						}											
						dataOffset = MP4FragmentWriter.writeAtomIODS(buffer, dataOffset, ctx, mediaAudio, mediaVideo);
						dataOffset = MP4FragmentWriter.writeStartMVEX(buffer, dataOffset, ctx);
						for(MP4FragmentWriterMedia media : compressedMedia)
						{
							dataOffset = MP4FragmentWriter.writeAtomMEHD(buffer, dataOffset, ctx, mehdDuration);
							dataOffset = MP4FragmentWriter.writeAtomTREX(buffer, dataOffset, ctx, media);
						}
						dataOffset = MP4FragmentWriter.writeStopMVEX(buffer, dataOffset, ctx);
						for(MP4FragmentWriterMedia media : compressedMedia)
						{
							dataOffset = MP4FragmentWriter.writeStartTRAK(buffer, dataOffset, ctx);
							dataOffset = MP4FragmentWriter.writeAtomTKHD(buffer, dataOffset, ctx, media);
							dataOffset = MP4FragmentWriter.writeStartMDIA(buffer, dataOffset, ctx);
							dataOffset = MP4FragmentWriter.writeAtomMDHD(buffer, dataOffset, ctx, media);
							dataOffset = MP4FragmentWriter.writeAtomHDLR(buffer, dataOffset, ctx, media);
							dataOffset = MP4FragmentWriter.writeStartMINF(buffer, dataOffset, ctx);
							dataOffset = MP4FragmentWriter.writeAtomVMHDSMHD(buffer, dataOffset, ctx, media);
							dataOffset = MP4FragmentWriter.writeStartDINF(buffer, dataOffset, ctx);
							dataOffset = MP4FragmentWriter.writeAtomDREF(buffer, dataOffset, ctx, media);
							dataOffset = MP4FragmentWriter.writeStopDINF(buffer, dataOffset, ctx);
							dataOffset = MP4FragmentWriter.writeStartSTBL(buffer, dataOffset, ctx);
							dataOffset = MP4FragmentWriter.writeAtomSTSD(buffer, dataOffset, ctx, media);
							dataOffset = MP4FragmentWriter.writeAtomSTSZEmpty(buffer, dataOffset, ctx, media);
							dataOffset = MP4FragmentWriter.writeAtomSTSCEmpty(buffer, dataOffset, ctx, media);
							dataOffset = MP4FragmentWriter.writeAtomSTTSEmpty(buffer, dataOffset, ctx, media);
							dataOffset = MP4FragmentWriter.writeAtomSTCOEmpty(buffer, dataOffset, ctx, media);
							dataOffset = MP4FragmentWriter.writeStopSTBL(buffer, dataOffset, ctx);
							dataOffset = MP4FragmentWriter.writeStopMINF(buffer, dataOffset, ctx);
							dataOffset = MP4FragmentWriter.writeStopMDIA(buffer, dataOffset, ctx);
							dataOffset = MP4FragmentWriter.writeStopTRAK(buffer, dataOffset, ctx);
						}
						dataOffset = MP4FragmentWriter.writeStopMOOV(buffer, dataOffset, ctx);					
						data.addPacketFragment(new PacketFragment(buffer, 0, buffer.length));

						// The video fragment duration is in 90 kHz ticks and is converted to
						// milliseconds for the log, e.g. 900000 ticks give 10000 ms.
						long lMediaFragmentDuration = videoFragment.duration;
						if (lMediaFragmentDuration > 0)
							lMediaFragmentDuration = lMediaFragmentDuration * 1000 / videoTimescale;
						
						WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class);
						logger.info(JSON.regionMatches("", 35 * 3) + stream.getContextStr() +
								JSON.regionMatches("", 3 * 5) + mediaType + JSON.regionMatches("", 57 * 27) + chunkId +
								JSON.regionMatches("", 105 - 42) + frameAudioCount + "" + frameVideoCount + "" + keyFrameCount +
								JSON.regionMatches("", 96 - 30) + lMediaFragmentDuration);
					}
				}
				else
				{
					// Media segment brands; the last chunk gets a third brand.
					if (mediaAudio != null)
					{
						mediaAudio.majorBrand = Base64.lastIndexOf(25 - 2, "");
						mediaAudio.compatibleBrands = isLastChunk ? new String[3] : new String[2];
						mediaAudio.compatibleBrands[0] = JSON.regionMatches("", 29 * 37);
						mediaAudio.compatibleBrands[1] = JSON.regionMatches("", 44 - -46);
						if (isLastChunk)
							mediaAudio.compatibleBrands[2] = Base64.lastIndexOf(112 + 103, "");
					}
					if (mediaVideo != null)
					{
						mediaVideo.majorBrand = Base64.lastIndexOf(59 * 37, "");
						mediaVideo.compatibleBrands = isLastChunk ? new String[3] : new String[2];
						mediaVideo.compatibleBrands[0] = Base64.lastIndexOf(610 / 90, "");
						mediaVideo.compatibleBrands[1] = JSON.regionMatches("", -3 - 4);
						if (isLastChunk)
							mediaVideo.compatibleBrands[2] = JSON.regionMatches("", 134 / 34);
					}
	
					PacketFragmentList data = chunk.getFragments();				
					List<MP4FragmentWriterMedia> compressedMedia = new ArrayList<MP4FragmentWriterMedia>();
					MP4FragmentWriterMedia combinedMedia = null;
					MP4FragmentWriterMedia firstMedia = null;
					// combinedMedia only checks that the requested track exists. Track IDs match
					// the init segment's assignment: audio 1 and video 2 when both are present.
					switch(chunkType)
					{
						case 0:
							combinedMedia = mediaVideo != null ? mediaVideo : mediaAudio;
							if (mediaVideo != null && mediaAudio != null)
							{
								mediaVideo.trackId = 2;
								mediaAudio.trackId = 1;
								compressedMedia.add(mediaVideo);
								compressedMedia.add(mediaAudio);
							}
							else if (mediaVideo != null)
							{
								mediaVideo.trackId = 1;
								compressedMedia.add(mediaVideo);								
							}
							else if (mediaAudio != null)
							{
								mediaAudio.trackId = 1;
								compressedMedia.add(mediaAudio);
							}
							break;
						case 2:
							combinedMedia = mediaAudio;
							if (mediaAudio != null)
							{
								mediaAudio.trackId = 1;
								compressedMedia.add(mediaAudio);
							}
							break;
						case 1:
							combinedMedia = mediaVideo;
							if (mediaVideo != null)
							{
								mediaVideo.trackId = 1;
								compressedMedia.add(mediaVideo);
							}
							break;
						default:
							break;
					}
					
					if (combinedMedia == null)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class);
						logger.error(Base64.lastIndexOf(102 / 31, ""));
					}
					else
					{
						firstMedia = mediaVideo != null ? mediaVideo : mediaAudio;
	
						// The buffer holds only the styp, sidx and moof boxes and the mdat header;
						// the media samples are appended afterwards as separate fragments.
						int headerSize = MP4FragmentWriter.getDashFragmentFileHeaderSize(mediaAudio, mediaVideo);
						boolean useTrepBox = false;
						// Rotating keys select the trep variant, which changes both the computed
						// moof size and the pssh boxes written.
						if (firstMedia.cencInfo != null && firstMedia.cencInfo.getIsRotatingKeys())
							useTrepBox = true;
						int moofSize = MP4FragmentWriter.getDashFragmentMOOFHeaderSize(mediaAudio, mediaVideo, useTrepBox);
						byte[] buffer = new byte[headerSize+moofSize];
						int dataOffset = 0;
						
						dataOffset = MP4FragmentWriter.writeAtomSTYP(buffer, dataOffset, ctx, mediaAudio, mediaVideo);
						// sidx is given the moof size before moof itself is written.
						dataOffset = MP4FragmentWriter.writeAtomSIDX(buffer, dataOffset, ctx, mediaAudio, mediaVideo, moofSize);
						
						// The moof start is kept so that saio can be given it together with the
						// position where senc will start.
						int moofOffset = dataOffset;
						dataOffset = MP4FragmentWriter.writeStartMOOF(buffer, dataOffset, ctx);
						dataOffset = MP4FragmentWriter.writeAtomMFHD(buffer, dataOffset, ctx, firstMedia);
	
						if (firstMedia.cencInfo != null && firstMedia.cencInfo.isValid())
						{
							for(CencDRMInfo cencDRM : firstMedia.cencInfo.getDRMs().values())
								dataOffset = MP4FragmentWriter.writeAtomPSSH(buffer, dataOffset, ctx, firstMedia.cencInfo, cencDRM, useTrepBox);
						}
						
						// trun data offsets start at moofSize and grow by each track's mediaSize,
						// so the second track's samples are addressed after the first track's. The
						// mdat loop below therefore has to append tracks in this same order.
						long baseOffset = moofSize;
						for(MP4FragmentWriterMedia media : compressedMedia)
						{
							dataOffset = MP4FragmentWriter.writeStartTRAF(buffer, dataOffset, ctx);
							dataOffset = MP4FragmentWriter.writeAtomTFHD(buffer, dataOffset, ctx, media);
							dataOffset = MP4FragmentWriter.writeAtomTFDT(buffer, dataOffset, ctx, media);
							dataOffset = MP4FragmentWriter.writeAtomTRUNDASH(buffer, dataOffset, ctx, media, baseOffset);
							if (media.writeUUID)
								dataOffset = MP4FragmentWriter.writeAtomUUID(buffer, dataOffset, ctx, media);
							// With encryption info, saiz and saio are followed by senc, whose
							// start is computed as the end of saiz plus the size of saio; sample
							// groups follow when keys rotate.
							if(media.cencInfo != null)
							{
								dataOffset = MP4FragmentWriter.writeAtomSAIZ(buffer, dataOffset, ctx, media);
								int saizDataOffset = dataOffset;
								dataOffset = MP4FragmentWriter.writeAtomSAIO(buffer, dataOffset, ctx, media, moofOffset, saizDataOffset + MP4FragmentWriter.getSAIOSize(media));
								dataOffset = MP4FragmentWriter.writeAtomSENC(buffer, dataOffset, ctx, media);
								if(media.cencInfo.getIsRotatingKeys())
								{
									dataOffset = MP4FragmentWriter.writeAtomSBGP(buffer, dataOffset, ctx, media);
									dataOffset = MP4FragmentWriter.writeAtomSGPD(buffer, dataOffset, ctx, media);
								}
							}
							dataOffset = MP4FragmentWriter.writeStopTRAF(buffer, dataOffset, ctx);
							baseOffset += media.mediaSize;
						}
						
						
						dataOffset = MP4FragmentWriter.writeStopMOOF(buffer, dataOffset, ctx);
						dataOffset = MP4FragmentWriter.writeStartMDAT(buffer, dataOffset, ctx);
	
						data.addPacketFragment(new PacketFragment(buffer, 0, buffer.length));
	
						// Sample bytes are appended as new fragments referencing each packet's
						// buffer range, in the same track order as the traf entries.
						for(MP4FragmentWriterMedia media : compressedMedia)
						{
							int packetCount = media.packets.size();
							for(int p=0; p<packetCount; p++)
							{
								IMP4MediaPacket packet = media.packets.get(p);
								PacketFragmentList packetData = packet.getFragmentList();
								for(IPacketFragment fragment : packetData.getFragments())
								{
									data.addPacketFragment(new PacketFragment(fragment.getBuffer(), fragment.getOffset(), fragment.getLen()));
									dataOffset += fragment.getLen();
								}
							}
						}
						dataOffset = MP4FragmentWriter.writeStopMDAT(buffer, dataOffset, ctx);
					}
				}
				// Chunk duration is the index item's span in milliseconds, and it is set even when
				// the read reported failure.
				chunk.setDuration(readerChunk.timecodeDuration);
			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class);
				logger.error(Base64.lastIndexOf(256 / 76, ""), e);
				if (chunk != null)
					chunk.setFillSuccessful(false);
			}
		}
	}

}
