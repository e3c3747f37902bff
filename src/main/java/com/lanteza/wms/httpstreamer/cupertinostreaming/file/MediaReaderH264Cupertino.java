/*
 * Builds a segmented playlist index for an H.264 MP4 file and later produces the packetized
 * contents of each segment. indexFile loads settings once, then reads the moov track atoms to
 * record codecs, bitrates and duration on the index. It then cuts the video key-frame timeline
 * into items near the target chunk length, or cuts fixed time slices when there are no key frames,
 * and sets up a caption provider. fillChunk reads one item's samples through the inherited
 * fillChunk and passes them to a chunker that is created once from the loaded settings.
 * insertCaptions rewrites SEI messages in video packets to carry CEA-608 caption commands, and
 * both indexFile and fillChunk hold the inherited lock while they use the shared cursor.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.cea608.CEA608Command;
import com.lanteza.wms.timedtext.cea608.CEA608SEIMessageUtils;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The reader keeps per-file state, including the settings, the chunker and the caption provider.
 * That state is filled by indexFile and then read by fillChunk and insertCaptions.
 */
public class MediaReaderH264Cupertino extends MediaReaderH264HTTPBase implements IMediaReaderCupertino
{
    private static final Class<MediaReaderH264Cupertino> logClass = MediaReaderH264Cupertino.class;
    /**
     * Passed as the first format argument of the warning that is logged when no captions delegate
     * can be created.
     */
    private static final Object warnArg = Base64.lastIndexOf(480 / 93, "");
	
	public static final boolean DEFAULT_PACKEKTIZEALLSTREAMSASTS = false;
	public static final boolean DEFAULT_USEWEBVTTFORCAPTION = false;
    
    /**
     * Subtracted from chunkDurationTarget, so a chunk closes at the first key frame that lies at
     * least target minus margin after the chunk start. With the defaults, that is 10000 - 500 =
     * 9500 ms.
     */
    private int chunkDurationMargin = 500;
    /**
     * Also used as the fixed slice length when the file has no video key frames, and copied into
     * every MediaReaderH264Chunk.
     */
    private int chunkDurationTarget = 10000;
	/**
	 * Minimum span in milliseconds between the start and the stop of an item in the key-frame-only
	 * list.
	 */
	private int keyFrameOnlyChunkDuration = 2000;
	/**
	 * A key frame within this many milliseconds of the requested play start becomes the first
	 * chunk start. Otherwise the last key frame before the play start is used.
	 */
	private int playStartTolerance = 500;
	private int audioGroupCount = 3;
	/**
	 * Created on first use by getOrCreateChunker and reused for every later chunk.
	 */
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	/**
	 * Cleared after the first applyProperties call, even when there was no application context, so
	 * settings are read at most once per reader.
	 */
	private boolean needPropertyLoad = true;
	private boolean keyFrameSeekEnabled = true;
	private boolean enableTimecodeSync = true;
	private boolean forceH264BaselineProfile = false;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = true;
	private boolean packetizeAllStreamsAsTS = DEFAULT_PACKEKTIZEALLSTREAMSASTS;
	private boolean addTSOffset = true;
    /**
     * Class name handed to VODTimedTextDelegateFactory. It can be replaced by the application or
     * timed-text properties.
     */
    protected String captionsDelegateClass = JSON.regionMatches("", 43 - -10);
    /**
     * Upper bound on caption commands written into one frame. It is also the divisor in
     * alignCaptionEntries and the cc_count in buildCEA608SEI, where the count is ORed with 0xC0,
     * so 0–31 fits below the flag bits.
     */
    protected int captionMaxCommandsPerFrame = 31;
    /**
     * Key of the provider chosen in initTimedTextDelegates. It stays null when no provider
     * matched.
     */
    private String captionLanguageID = null;
    /**
     * Set only when useWebVTTForCaption is false. insertCaptions does nothing while this is null.
     */
    private ITimedTextProviderCEA608 cea608CaptionProvider = null;
    @SuppressWarnings("unused")
	private String timedTextLanguage = null;
    /**
     * Set instead of cea608CaptionProvider when useWebVTTForCaption is true.
     */
    private ITimedTextProviderWebVTT webVTTCaptionProvider = null;
    /**
     * When true, existing CEA-608 captions are stripped from every eligible frame's SEI, and the
     * insert loop keeps running even after all new entries are used.
     */
    private boolean removeExistingCaptions = false;
    private boolean useWebVTTForCaption = DEFAULT_USEWEBVTTFORCAPTION;
	/**
	 * Stream PIDs handed to the chunker. The defaults 0x100–0x102 can be overridden by application
	 * properties only.
	 */
	private int videoPID = 0x100;
	private int audioPID = 0x101;
	private int dataPID = 0x102;
	
	public MediaReaderH264Cupertino()
	{
		super();
	}

	@Override
	public void open(String mediaFile, String ext) {
		// Cursor type is set before super.open so it is in effect when the base class opens the
		// file.
		setCursorType(0);
		super.open(mediaFile,ext);
	}
	
	/**
	 * Every read uses the field's current value as its default, so the last source that defines a
	 * key wins. For example, chunkDurationMargin is read from app, server, app, then server under
	 * two keys, so the second server value beats everything else.
	 */
	private final void applyProperties(IHTTPStreamerCupertinoIndex httpIndex) {
		if (needPropertyLoad) {
			IHTTPStreamerApplicationContext applicationContext = httpIndex.getApplicationContext();
			if (applicationContext != null) {
				// Only this context type supplies the data-event and counter-reset flags. Other
				// contexts leave the field defaults in place.
				if (applicationContext instanceof HTTPStreamerApplicationContextCupertinoStreamer) {
					enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer)applicationContext).isEnableDataEvents();
					onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer)applicationContext).isOnChunkStartResetCounter();
				}
				WMSProperties appProps = applicationContext.getProperties();
				WMSProperties serverProps = applicationContext.getAppInstance().getHTTPStreamerProperties();
				WMSProperties appTimedTextProps = applicationContext.getAppInstance().getTimedTextProperties();

				chunkDurationMargin = appProps.getPropertyInt(JSON.regionMatches("", 670 / 115), chunkDurationMargin);
				chunkDurationMargin = serverProps.getPropertyInt(JSON.regionMatches("", 9 + 55), chunkDurationMargin);

				chunkDurationMargin = appProps.getPropertyInt(Base64.lastIndexOf(853 / 158, ""), chunkDurationMargin);
				chunkDurationMargin = serverProps.getPropertyInt(Base64.lastIndexOf(66 + 101, ""), chunkDurationMargin);

				keyFrameOnlyChunkDuration = appProps.getPropertyInt(Base64.lastIndexOf(671 / 107, ""), keyFrameOnlyChunkDuration);
				keyFrameOnlyChunkDuration = serverProps.getPropertyInt(JSON.regionMatches("", 29 + 115), keyFrameOnlyChunkDuration);

				playStartTolerance = appProps.getPropertyInt(Base64.lastIndexOf(100 - 6, ""), playStartTolerance);
				playStartTolerance = serverProps.getPropertyInt(Base64.lastIndexOf(31 * 61, ""), playStartTolerance);

				chunkDurationTarget = appProps.getPropertyInt(Base64.lastIndexOf(17 * 27, ""), chunkDurationTarget);
				chunkDurationTarget = serverProps.getPropertyInt(Base64.lastIndexOf(47 - -60, ""), chunkDurationTarget);

				chunkDurationTarget = appProps.getPropertyInt(JSON.regionMatches("", 1150 / 179), chunkDurationTarget);
				chunkDurationTarget = serverProps.getPropertyInt(Base64.lastIndexOf(1469 / 227, ""), chunkDurationTarget);

				audioGroupCount = appProps.getPropertyInt(JSON.regionMatches("", 49 * 49), audioGroupCount);
				audioGroupCount = serverProps.getPropertyInt(Base64.lastIndexOf(1062 / 155, ""), audioGroupCount);

				audioGroupCount = appProps.getPropertyInt(JSON.regionMatches("", 1325 / 198), audioGroupCount);
				audioGroupCount = serverProps.getPropertyInt(JSON.regionMatches("", 42 - -58), audioGroupCount);

				// The two app keys are read before the two server keys, so either server key
				// overrides both app keys.
				forceH264BaselineProfile = appProps.getPropertyBoolean(JSON.regionMatches("", 29 * 51), forceH264BaselineProfile);
				forceH264BaselineProfile = appProps.getPropertyBoolean(Base64.lastIndexOf(23 * 63, ""), forceH264BaselineProfile);
				forceH264BaselineProfile = serverProps.getPropertyBoolean(Base64.lastIndexOf(57 * 19, ""), forceH264BaselineProfile);
				forceH264BaselineProfile = serverProps.getPropertyBoolean(Base64.lastIndexOf(55 * 9, ""), forceH264BaselineProfile);

				super.debugAACTimecodes = appProps.getPropertyBoolean(JSON.regionMatches("", 9 * 7), super.debugAACTimecodes);
				super.debugAACTimecodes = serverProps.getPropertyBoolean(JSON.regionMatches("", -50 - -16), super.debugAACTimecodes);

				super.debugMP3Timecodes = appProps.getPropertyBoolean(JSON.regionMatches("", 53 + 81), super.debugMP3Timecodes);
				super.debugMP3Timecodes = serverProps.getPropertyBoolean(Base64.lastIndexOf(109 - 43, ""), super.debugMP3Timecodes);

				super.optimizeFileReads = appProps.getPropertyBoolean(Base64.lastIndexOf(33 * 27, ""), super.optimizeFileReads);
				super.optimizeFileReads = serverProps.getPropertyBoolean(Base64.lastIndexOf(979 / 215, ""), super.optimizeFileReads);
				
				super.optimizeFileReads = appProps.getPropertyBoolean(Base64.lastIndexOf(19 * 41, ""), super.optimizeFileReads);
				super.optimizeFileReads = serverProps.getPropertyBoolean(Base64.lastIndexOf(-54 - -59, ""), super.optimizeFileReads);
				
				super.optimizeFileReadsBufferSize = appProps.getPropertyInt(Base64.lastIndexOf(27 - -5, ""), super.optimizeFileReadsBufferSize);
				super.optimizeFileReadsBufferSize = serverProps.getPropertyInt(JSON.regionMatches("", 631 / 185), super.optimizeFileReadsBufferSize);

				// Read from application properties only, so server properties cannot change this
				// value, addTSOffset or the PIDs.
				packetizeAllStreamsAsTS = appProps.getPropertyBoolean(JSON.regionMatches("", 53 * 19), packetizeAllStreamsAsTS);
				
				// Captions settings alternate between application properties and timed-text
				// properties. A timed-text value overrides the application value that was read
				// just before it.
				super.captionsEnabled = appProps.getPropertyBoolean(JSON.regionMatches("", 46 + 80), super.captionsEnabled);
				super.captionsEnabled = appTimedTextProps.getPropertyBoolean(JSON.regionMatches("", 254 / 67), super.captionsEnabled);
				super.captionsEnabled = appProps.getPropertyBoolean(JSON.regionMatches("", 59 * 51), super.captionsEnabled);
				super.captionsEnabled = appTimedTextProps.getPropertyBoolean(Base64.lastIndexOf(15 * 21, ""), super.captionsEnabled);
                captionsDelegateClass = appProps.getPropertyStr(JSON.regionMatches("", 1323 / 211), captionsDelegateClass);
                captionsDelegateClass = appTimedTextProps.getPropertyStr(Base64.lastIndexOf(63 * 25, ""), captionsDelegateClass);
                removeExistingCaptions = appProps.getPropertyBoolean(Base64.lastIndexOf(-55 - 63, ""), removeExistingCaptions);
                removeExistingCaptions = appTimedTextProps.getPropertyBoolean(JSON.regionMatches("", 19 * 37), removeExistingCaptions);
                useWebVTTForCaption = appProps.getPropertyBoolean(Base64.lastIndexOf(880 / 252, ""), useWebVTTForCaption);
                useWebVTTForCaption = appTimedTextProps.getPropertyBoolean(JSON.regionMatches("", 57 - 27), useWebVTTForCaption);
                addTSOffset = appProps.getPropertyBoolean(Base64.lastIndexOf(318 / 88, ""), addTSOffset);
                captionMaxCommandsPerFrame = appTimedTextProps.getPropertyInt(Base64.lastIndexOf(19 * 25, ""), captionMaxCommandsPerFrame);
                videoPID = appProps.getPropertyInt(Base64.lastIndexOf(32 + 17, ""), videoPID);
                audioPID = appProps.getPropertyInt(Base64.lastIndexOf(49 * 35, ""), audioPID);
                dataPID = appProps.getPropertyInt(JSON.regionMatches("", 21 * 27), dataPID);
			}
			// Set after the null check, so a missing context leaves the defaults in use
			// permanently.
			needPropertyLoad = false;
		}
	}
    
    /**
     * Runs only once per reader. The delegate is stored before indexing, so later calls skip all
     * work even when no provider matched.
     */
    protected void initTimedTextDelegates(TimedTextRequest ttRequest)
    {
        if (this.captionsEnabled)
        {
            if (this.captionsDelegate == null)
            {
                // The context passes the file location, stream and request, so the delegate can
                // locate the timed-text source for this media.
                this.captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, new TimedTextMediaReaderContext(this,
                        this.randomAccessReaderClass, this.appInstance, this.basePath, this.mediaName, this.mediaExtension, this.stream,
                        ttRequest), captionsDelegateClass);
                // With no delegate, both providers stay null. indexFile then hands a null provider
                // to the index and insertCaptions returns at once.
                if (this.captionsDelegate == null)
                {
                    WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(62 - 1, ""), warnArg, captionsDelegateClass));

                    return;
                }

                this.captionsDelegate.indexTimedText();

                // The chosen interface decides both how determineCaptionLanguages filters and
                // which provider field is filled.
                Class<?> providerInterface = ITimedTextProviderCEA608.class;
                if(useWebVTTForCaption)
                	providerInterface = ITimedTextProviderWebVTT.class;
                
                Map<String, IVODTimedTextProvider> item = this.captionsDelegate.determineCaptionLanguages(ttRequest, providerInterface);
                if (item != null && !item.isEmpty())
                {
                    // Takes the first entry, in the map's iteration order, whose provider
                    // implements the interface. All other languages are ignored.
                    for (String languageID : item.keySet())
                    {
                        IVODTimedTextProvider timedTextProvider = item.get(languageID);
                        if (providerInterface.isInstance(timedTextProvider))
                        {
                            if(useWebVTTForCaption)
                                webVTTCaptionProvider = (ITimedTextProviderWebVTT)timedTextProvider;
                            else
                                cea608CaptionProvider = (ITimedTextProviderCEA608)timedTextProvider;

                            captionLanguageID = languageID;
                            break;
                        }
                    }
                }
            }

        }
    }
    
    /**
     * Returns the language picked by initTimedTextDelegates, or null when none was picked.
     */
    public String getCaptionLanguageID()
    {
    	return captionLanguageID;
    }

	/**
	 * Properties load outside the lock. Track metrics, index items and file info are built under
	 * the lock, and captions are set up afterwards. An exception in the locked part is logged, and
	 * the items added so far stay on the index.
	 */
	@Override
	public void indexFile(IHTTPStreamerCupertinoIndex httpIndex)
	{
		applyProperties(httpIndex);
		// The same lock guards fillChunk, so indexing and chunk reads never move the shared cursor
		// at the same time.
		synchronized (lock)
		{
			try
			{
				httpIndex.setAudioCodec(this.audioCodec);
				QTAtommoov moov = this.container.getMoovAtom();
				QTAtomtrak atomtrak;
				double audioTrackDuration = 0;
				double videoTrackDuration = 0;
				
				atomtrak = moov.getAudioTrack(this.trackIndexAudio);
				if (atomtrak != null) {
					// Track duration in seconds is duration / timescale. For example, 900000 /
					// 90000 = 10 s. A track of 1,250,000 bytes then gives 1,250,000 * 8 / 10 =
					// 1,000,000 bits per second.
					long timescale = atomtrak.getMdiaAtom().getTimescale();
					double trackDuration = (double)atomtrak.getMdiaAtom().getDuration()/(double)timescale;
					long size = this.cursor.audioGetTotalTrackSize();
					if (trackDuration >= 0.0) {
						httpIndex.setAudioBitrate((int)(Math.round(size*8/trackDuration)));
						audioTrackDuration = trackDuration;
					}
					// Records whether the track's sample info marks PlayReady encryption. The base
					// class holds this flag.
					super.isPlayReadyEncryptedAudio = atomtrak.isPlayReadySampleInfo();
					
					QTAtomstbl atomstbl = (atomtrak == null ? null : atomtrak.getMdiaAtom().getMinfAtom().getStblAtom());
					if (atomstbl != null) {
						MediaCodecInfoAudio mediaCodecInfoAudio = httpIndex.getCodecInfoAudio();
						// Fills the index's own audio codec info object in place, then renders it
						// as a codecs string for the log line.
						extractCodecInfoAudio(atomtrak, mediaCodecInfoAudio);
						String codecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(mediaCodecInfoAudio, 1);
						// Chooses between two log messages when the audio has more than two
						// channels or a sample rate above 48000.
						if (mediaCodecInfoAudio.getAudioChannels() > 2 || mediaCodecInfoAudio.getAudioSampleFrequency() > 48000)
							WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(-9 - -62, "") + this.stream.getContextStr() + JSON.regionMatches("", 358 / 55)+codecStr+JSON.regionMatches("", 84 - 12)+FLVUtils.audioCodecToString(mediaCodecInfoAudio.getCodecId())+Base64.lastIndexOf(14 - 37, "")+mediaCodecInfoAudio.toString());
						else
							WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(774 / 233, "") + this.stream.getContextStr() + JSON.regionMatches("", 1211 / 181)+codecStr+JSON.regionMatches("", 1090 / 209)+FLVUtils.audioCodecToString(mediaCodecInfoAudio.getCodecId())+Base64.lastIndexOf(15 * 37, "")+mediaCodecInfoAudio.toString());
					}
				}
				
				// atomtrak now refers to the video track. The key-frame warning below relies on
				// this.
				atomtrak = moov.getVideoTrack(this.trackIndexVideo);
				if (atomtrak != null) {
					long timescale = atomtrak.getMdiaAtom().getTimescale();
					double trackDuration = (double)atomtrak.getMdiaAtom().getDuration()/(double)timescale;
					long size = this.cursor.videoGetTotalTrackSize();
					if (trackDuration >= 0.0) {
						httpIndex.setVideoBitrate((int)(Math.round(size*8/trackDuration)));
						videoTrackDuration = trackDuration;
					}
					super.isPlayReadyEncryptedVideo = atomtrak.isPlayReadySampleInfo();
					
					QTAtomstbl atomstbl = (atomtrak == null ? null : atomtrak.getMdiaAtom().getMinfAtom().getStblAtom());
					// Codec info is extracted only when the sample table has AVCC data.
					if (atomstbl != null && atomstbl.getAVCCData() != null)
					{
						MediaCodecInfoVideo mediaCodecInfoVideo = httpIndex.getCodecInfoVideo();
						extractCodecInfoVideo(atomtrak, mediaCodecInfoVideo);
						String codecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(mediaCodecInfoVideo, 1);
						// Profile above 77 and level above 31 both produce the same log message.
						// All other video uses a third message.
						if (mediaCodecInfoVideo.getVideoProfile() > 77)
							WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(772 / 122, "") + this.stream.getContextStr() + JSON.regionMatches("", 4 - 35)+codecStr+JSON.regionMatches("", -23 - 58)+mediaCodecInfoVideo.toString());
						else if (mediaCodecInfoVideo.getVideoLevel() > 31)
							WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(772 / 122, "") + this.stream.getContextStr() + JSON.regionMatches("", 4 - 35)+codecStr+JSON.regionMatches("", -23 - 58)+mediaCodecInfoVideo.toString());
						else
							WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(50 + 8, "") + this.stream.getContextStr() + Base64.lastIndexOf(760 / 125, "")+codecStr+Base64.lastIndexOf(57 * 63, "")+mediaCodecInfoVideo.toString());
					}
				}
				
				// Index duration is in seconds and uses the longer of the two tracks.
				httpIndex.setDuration(Math.max(audioTrackDuration, videoTrackDuration));
				
				IHTTPStreamerSession httpSession = null;
				long playDuration = httpIndex.getPlayDuration();
				long playStart = httpIndex.getPlayStart();
				httpIndex.getPlaySeek();

				int videoKeyFrameCount = this.cursor.getVideoKeyFrameCount();
				// Warns when a video track exists but the cursor reports no key frames. Indexing
				// then falls through to the time-slice branch.
				if (videoKeyFrameCount <= 0 && atomtrak != null)
					WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(-32 - -13, "") + this.stream.getContextStr() + JSON.regionMatches("", 86 + 24));
				
				// Example with the defaults and no play start: key frames at 0, 4000, 8000, 12000
				// and 16000 ms give item 0 = [0, 12000], because 12000 is the first frame ≥ 9500.
				// A trailing item 1 = [12000, duration] follows with last sample -1.
				if (videoKeyFrameCount > 0)
				{
					int itemId = 0;
					int keyItemId = 0;
					long chunkStart = 0;
					long chunkStartKeyFrame = 0;
					long startFrame = 0;
					long startFrameKeyFrame = 0;
					long keyFrameChunkSize = 0;
					long chunkStartLast = 0;
					long startFrameLast = 0;
					long keyBytes = 0;
					long frameSize = 0;
					// Stays true unless the play window closes an item. In that case the trailing
					// item after the loop is skipped.
					boolean pendingItem = true;
					boolean playStartSet = false;
					boolean keyFrameOnlyEnabled = httpIndex.isCreateKeyFrameOnlyPlaylist();
					
					for (int frame = 0; frame < videoKeyFrameCount; frame++)
					{

						long videoSample = this.cursor.getVideoKeyFrameSample(frame);
						// Negative sample numbers are skipped and never start or close a chunk.
						if (videoSample >= 0)
						{
							long videoTimecodeHeader = this.cursor.videoSampleToTimecode(videoSample);
							long videoTimeMillis = this.cursor.videoTimecodeToTimeMillis(videoTimecodeHeader);
							// frameSize is recorded only for the key-frame-only list and is added
							// to keyBytes when a key-frame item closes.
							if(keyFrameOnlyEnabled)
								frameSize = this.cursor.getSize();
							else
								frameSize = 0;
							
							// Example with playStart 9000 and tolerance 500: key frames 0, 4000
							// and 8000 are only remembered, and 12000 is 3000 ms away, so the
							// first chunk starts at 8000. A key frame at 9200 would start the
							// chunk at 9200 instead.
							if (playStartSet == false && playStart > 0)
							{
								// remember the last key frame before the play start
								if (videoTimeMillis < playStart)
								{
									chunkStartLast = videoTimeMillis;
									startFrameLast = videoSample;
									continue;
								}
								else if (Math.abs(videoTimeMillis - playStart) < this.playStartTolerance)
								{
									chunkStart = videoTimeMillis;
									startFrame = videoSample;
									chunkStartKeyFrame = videoTimeMillis;
									startFrameKeyFrame = videoSample;
									keyFrameChunkSize = frameSize;
								}
								else
								{
									chunkStart = chunkStartLast;
									startFrame = startFrameLast;
									chunkStartKeyFrame = chunkStartLast;
									startFrameKeyFrame = startFrameLast;
									keyFrameChunkSize = frameSize;
								}
							}
							// Set after the first key frame that is not before the play start, so
							// the start logic runs at most once. When playStart is 0, chunkStart
							// keeps its initial 0.
							playStartSet = true;

							// Example with playStart 0 and playDuration 20000: frame 12000 closes
							// [0, 12000], and frame 24000 then closes [12000, min(20000,
							// duration)] with last sample -2 and ends the loop.
							if (playDuration > 0 && videoTimeMillis >= (playStart + playDuration))
							{
								HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
								indexItem.setIndex(itemId++);
								indexItem.setStartTimecode(chunkStart);
								indexItem.setStopTimecode(Math.min(playStart + playDuration, this.duration));
								indexItem.setStartVideoSample(startFrame);
								indexItem.setLastVideoSample(-2);
								httpIndex.addIndexItem(indexItem);
								
								if(keyFrameOnlyEnabled)
								{
									HTTPStreamerCupertinoIndexItemH264 keyFrameIndexItem = new HTTPStreamerCupertinoIndexItemH264();
									keyFrameIndexItem.setIndex(keyItemId++);
									keyFrameIndexItem.setStartTimecode(chunkStartKeyFrame);
									keyFrameIndexItem.setStopTimecode(Math.min(playStart + playDuration, this.duration));
									keyFrameIndexItem.setStartVideoSample(startFrameKeyFrame);
									keyFrameIndexItem.setLastVideoSample(-2);
									httpIndex.addIndexKeyFrameItem(keyFrameIndexItem);
									
									keyBytes += keyFrameChunkSize;
								}
								pendingItem = false;
								break;
							}

							boolean contentChanged = false;
							// The same key frame both closes the current item and starts the next
							// one, so items share their boundary sample.
							if (videoTimeMillis - chunkStart >= (chunkDurationTarget - chunkDurationMargin))
							{
								HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
								indexItem.setIndex(itemId++);
								indexItem.setStartTimecode(chunkStart);
								indexItem.setStopTimecode(videoTimeMillis);
								indexItem.setStartVideoSample(startFrame);
								indexItem.setLastVideoSample(videoSample);
								httpIndex.addIndexItem(indexItem);
								chunkStart = videoTimeMillis;
								startFrame = videoSample;
								contentChanged = true;
							}
							
							if(keyFrameOnlyEnabled)
							{
								// Key-frame-only items use their own start and the shorter
								// keyFrameOnlyChunkDuration. With 2000 ms, frames 0, 1000 and 2000
								// close the first such item at 2000.
								if (videoTimeMillis - chunkStartKeyFrame >= this.keyFrameOnlyChunkDuration)
								{
									HTTPStreamerCupertinoIndexItemH264 keyFrameIndexItem = new HTTPStreamerCupertinoIndexItemH264();
									keyFrameIndexItem.setIndex(keyItemId++);
									keyFrameIndexItem.setStartTimecode(chunkStartKeyFrame);
									keyFrameIndexItem.setStopTimecode(videoTimeMillis);
									keyFrameIndexItem.setStartVideoSample(startFrameKeyFrame);
									keyFrameIndexItem.setLastVideoSample(videoSample);
									httpIndex.addIndexKeyFrameItem(keyFrameIndexItem);
									keyBytes += keyFrameChunkSize;
									chunkStartKeyFrame = videoTimeMillis;
									startFrameKeyFrame = videoSample;
									keyFrameChunkSize = frameSize;
								}
							}
						}
					}

					// Covers the stretch from the last chunk start to the end of the file or of
					// the play window. Last sample -1 separates it from items that end at a key
					// frame.
					if (pendingItem == true && videoKeyFrameCount > 0)
					{
						HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
						indexItem.setIndex(itemId++);
						indexItem.setStartTimecode(chunkStart);
						if (playDuration > 0)
							indexItem.setStopTimecode(Math.min(playStart + playDuration, this.duration));
						else
							indexItem.setStopTimecode(this.duration);
						indexItem.setStartVideoSample(startFrame);
						indexItem.setLastVideoSample(-1);
						httpIndex.addIndexItem(indexItem);
						
						if(keyFrameOnlyEnabled)
						{
							HTTPStreamerCupertinoIndexItemH264 keyFrameIndexItem = new HTTPStreamerCupertinoIndexItemH264();
							keyFrameIndexItem.setIndex(keyItemId++);
							keyFrameIndexItem.setStartTimecode(chunkStartKeyFrame);
							if (playDuration > 0)
								keyFrameIndexItem.setStopTimecode(Math.min(playStart + playDuration, this.duration));
							else
								keyFrameIndexItem.setStopTimecode(this.duration);
							keyFrameIndexItem.setStartVideoSample(startFrameKeyFrame);
							keyFrameIndexItem.setLastVideoSample(-1);
							keyBytes += keyFrameChunkSize;
							httpIndex.addIndexKeyFrameItem(keyFrameIndexItem);
						}
					}
					
					// Key-frame-only bitrate is total key bytes * 8 divided by the video track
					// duration in seconds.
					if(keyFrameOnlyEnabled && keyBytes>0)
						httpIndex.setKeyFrameOnlyBitrate((int)(Math.round(keyBytes*8/videoTrackDuration)));
				}
				else
				{
					// no video key frames: pick the stream mode from the audio codec
					int streamMode;
					// The audio codec number picks the stream mode. Codecs not listed fall to 3,
					// and packetizeAllStreamsAsTS overrides any choice with 1.
					switch (this.audioCodec)
					{
					case 1:
						streamMode = 4;
						break;
					case 2:
						streamMode = 2;
						break;
					case 10:
						streamMode = 3;
						break;
					default:
						streamMode = 3;
						break;
					}

					if (this.packetizeAllStreamsAsTS)
						streamMode = 1;

					httpIndex.setStreamMode(streamMode);
					
					long startTime = 0;
					if (playStart > 0)
						startTime = playStart;

					// this.duration is in milliseconds here, matching the millisecond timecodes of
					// the items.
					long stopTime = this.duration;

					if (playDuration > 0)
						stopTime = Math.min(this.duration, playStart + playDuration);

					int index = 0;

					// Example with playStart 0, duration 25000 and target 10000: items [0, 10000],
					// [10000, 20000], [20000, 25000]. A play start at or after stopTime gives
					// itemDuration ≤ 0, so no items are added.
					do
					{
						long itemDuration = chunkDurationTarget;

						if (startTime + itemDuration > stopTime)
							itemDuration = stopTime - startTime;

						if (itemDuration <= 0)
							break;

						HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
						indexItem.setIndex(index++);
						indexItem.setStartTimecode(startTime);
						indexItem.setStopTimecode(startTime + itemDuration);
						// Sample numbers of -1 make fillChunk treat the item as audio-only.
						indexItem.setStartVideoSample(-1);
						indexItem.setLastVideoSample(-1);
						httpIndex.addIndexItem(indexItem);
						startTime += itemDuration;
					} while (startTime < stopTime);
				}
				
				httpSession = httpIndex.getHttpStreamerSession();
				if (httpSession != null)
				{
					// Records the file length and the duration in seconds (milliseconds / 1000)
					// under the stream name for this session.
					HTTPStreamerFileInfo httpStreamerFileInfo = new HTTPStreamerFileInfo(
							httpIndex.getStreamName(),
							this.length,
							this.duration/1000.00
						);
					httpSession.putFileInfo(httpIndex.getStreamName(), httpStreamerFileInfo);
				}		
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(-61 - -54, ""), e);
			}
		}
		
		if (this.captionsEnabled)
		{
			// Stores the request for later caption work, then picks a provider. The provider may
			// be null if none matched or no delegate was created.
			this.captionRequest = httpIndex.getCaptionRequest();
			initTimedTextDelegates(httpIndex.getCaptionRequest());
			if(useWebVTTForCaption)
				httpIndex.setWebVTTCaptionProvider(webVTTCaptionProvider);
			else
				httpIndex.setCEA608CaptionProvider(cea608CaptionProvider);
		}
	}

	/**
	 * Settings are copied at creation only. A chunker built before indexFile loaded properties
	 * keeps the defaults.
	 */
	private final LiveStreamPacketizerCupertinoChunker getOrCreateChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setForceH264BaselineProfile(forceH264BaselineProfile);
			chunker.setEnableDataEvents(enableDataEvents);
			chunker.setOnChunkStartResetCounter(onChunkStartResetCounter);
			chunker.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
			chunker.setAddTSOffset(addTSOffset);
			chunker.setVideoPID(videoPID);
			chunker.setAudioPID(audioPID);
			chunker.setDataPID(dataPID);

			if (forceH264BaselineProfile)
			{
				// Logged once, when the chunker is created with forced baseline profile.
				WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(82 + 50, "") + appInstance.getContextStr() + "" + this.mediaName + Base64.lastIndexOf(114 + 9, ""));
			}
		}
		return chunker;
	}
	

	/**
	 * Converts one index item into a chunk. It reads packets for the item's time and sample range,
	 * wraps them with alternate timecodes, and lets the chunker packetize them. Any exception
	 * marks the chunk unsuccessful.
	 */
	@Override
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex httpIndex,
			IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition streamingRendition, long bitrate, ID3Frames id3tags, 
			ID3Frames id3imageframe, ICupertinoEncryptor encryptor, boolean breakOnKey)
	{
		synchronized (lock)
		{
			try
			{	
				LiveStreamPacketizerCupertinoChunker chunker = getOrCreateChunker();
				IHTTPStreamerSession httpSession = httpIndex.getHttpStreamerSession();
				MediaReaderH264Chunk mediaChunk = new MediaReaderH264Chunk();
				mediaChunk.timecodeStart = indexItem.getStartTimecode();
				// Duration is stop minus start timecode. For example, an item [12000, 22000] gives
				// a 10000 ms chunk.
				mediaChunk.timecodeDuration = indexItem.getStopTimecode() - mediaChunk.timecodeStart;
				// The cast assumes the item was created by indexFile, which adds only
				// HTTPStreamerCupertinoIndexItemH264 items.
				mediaChunk.sampleVideoStart = ((HTTPStreamerCupertinoIndexItemH264)indexItem).getStartVideoSample();
				mediaChunk.sampleVideoStop = ((HTTPStreamerCupertinoIndexItemH264)indexItem).getLastVideoSample();
				mediaChunk.chunkDurationTarget = chunkDurationTarget;
				mediaChunk.bitrate = (int) bitrate;
                // Checked in order, so a rendition flagged both audio-only and key-frame-only is
                // handled as audio-only.
                if (streamingRendition.isAudioOnly())
                    mediaChunk.includeVideo = false;
                else if (streamingRendition.isVideoOnly())
                    mediaChunk.includeAudio = false;
				else if (streamingRendition.isKeyFrameOnly())
				{
					mediaChunk.includeVideo = true;
					mediaChunk.includeAudio = false;
					mediaChunk.keyFrameOnly = true;
				}
				// The inherited overload fills mediaChunk.packets, sets successful, and may call
				// insertCaptions.
				fillChunk(httpSession, mediaChunk);
				// A failed read only marks the chunk. Whatever packets were read are still passed
				// on.
				if (!mediaChunk.successful)
					chunk.setFillSuccessful(false);

				// wrap the read packets with their alternate timecodes
				int packetCount = mediaChunk.packets.size();
				
				List<CupertinoPacketHolder> cupertinoPkts = new ArrayList<CupertinoPacketHolder>();
				long firstTimecode = -1;
				for(int i=0;i<packetCount;i++)
				{
					MediaReaderH264Packet packet = mediaChunk.packets.get(i);
					long packettimecode = packet.getTimecodeAlt();
					if(firstTimecode < 0)
						firstTimecode = packettimecode;
					cupertinoPkts.add(new CupertinoPacketHolder(packet.getPacket(), packettimecode));
				}
				chunk.setStartTimecode(mediaChunk.timecodeStart);
				chunk.setDuration(mediaChunk.timecodeDuration);

				int currentAudioCodec;
				// Key-frame-only renditions pass -1 as the audio codec, so the chunker gets no
				// audio codec.
				if (streamingRendition.isKeyFrameOnly())
					currentAudioCodec = -1;
				else
					currentAudioCodec = this.audioCodec;
				// Audio-only renditions and items from the time-slice index, whose start sample is
				// -1, get the same stream mode as indexFile chose, and -1 as the video codec.
				if(streamingRendition.isAudioOnly() || mediaChunk.sampleVideoStart < 0)
				{
					int streamMode;
					switch (this.audioCodec)
					{
					case 1:
						streamMode = 4;
						break;
					case 2:
						streamMode = 2;
						break;
					case 10:
						streamMode = 3;
						break;
					default:
						streamMode = 3;
						break;
					}

					if (this.packetizeAllStreamsAsTS)
						streamMode = 1;

					chunk.setStreamMode(streamMode);
					chunker.fillChunk(appContext, httpIndex, indexItem, streamingRendition, chunk, cupertinoPkts, -1, currentAudioCodec, id3tags,
							id3imageframe, encryptor, breakOnKey);
				}
				else
				{
					chunker.fillChunk(appContext, httpIndex, indexItem, streamingRendition, chunk, cupertinoPkts, this.videoCodec, currentAudioCodec, id3tags,
							id3imageframe, encryptor, breakOnKey);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 9 * 53), e);
				if (chunk != null)
					chunk.setFillSuccessful(false);
			}

		}
	}

	/**
	 * Value read from the application context by applyProperties, or set here. It affects the
	 * chunker only if it changes before the chunker is created.
	 */
	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
	
    /**
     * Runs only with a delegate and a CEA-608 provider, so WebVTT mode leaves packets untouched.
     * Entries inside the chunk's time range are written into SEI messages of eligible frames, at
     * most captionMaxCommandsPerFrame commands per frame.
     */
    protected void insertCaptions(List<MediaReaderH264Packet> packets, MediaReaderH264Chunk mediaChunk)
    {
        int seiPayloadType = 4;
        if (this.captionsDelegate == null)
            return;
        if(cea608CaptionProvider == null)
            return;
        
        long captionTimecode = 0;
        long timecodeStart = mediaChunk.timecodeStart;
        long timecodeEnd = mediaChunk.timecodeStart + mediaChunk.timecodeDuration;
        TreeMap<Long, TimedTextCEA608> treeMap = new TreeMap<Long, TimedTextCEA608>();
        // Entries are keyed by timecode in a TreeMap, so they are used in time order.
        TimedTextCEA608Set ttSet = cea608CaptionProvider.getCEA608Data(captionLanguageID, timecodeStart, timecodeEnd);
        if (ttSet != null)
            treeMap.putAll(ttSet.getCEA608TimedText());

        // With nothing to insert and no stripping requested, packets are not touched.
        if (!removeExistingCaptions && treeMap.isEmpty())
            return;

        // Moves the last entry earlier so it can finish inside this chunk before its frames run
        // out.
        alignCaptionEntries(packets, captionMaxCommandsPerFrame, treeMap);

        TimedTextCEA608 entry = null;
        int entryOffset = 0;

        for (MediaReaderH264Packet mrp : packets)
        {
            // Once every entry is used, the loop stops early unless existing captions still have
            // to be stripped from the remaining frames.
            if (!removeExistingCaptions && (entry == null && treeMap.isEmpty()))
                break;

            AMFPacket buffer = mrp.getPacket();
            if (buffer == null || buffer.getSize() < 2)
                continue;
            int type = buffer.getType();
            int secondByte = buffer.getSecondByte();
            // only H.264 video packets that are not sequence headers
            if (type != 9 || videoCodec != 7 || secondByte == 0)
                continue;
            int frameType = getFrameType(buffer);
            // Frames without SEI messages are skipped, so they receive no captions even when an
            // entry is due.
            H264SEIMessages seiMessages = H264SEIMessages.extractSEIMessages(buffer, nalUnitLen);
            if (seiMessages == null)
                continue;

            if(removeExistingCaptions)
                CEA608SEIMessageUtils.removeCEA608Captions(seiMessages);

            // frames of type 3 get no caption data
            if (frameType != 3)
            {
                // The frame's absolute timecode is compared with the earliest pending entry key.
                // At most one new entry can start on a given frame.
                captionTimecode = buffer.getAbsTimecode();
                
                if ((entry == null) && (treeMap.size() > 0))
                {
                    Long entryTS = treeMap.firstKey();
                    if (captionTimecode >= entryTS)
                    {
                        entry = treeMap.remove(entryTS);
                        entryOffset = 0;
                    }
                }

                if (entry != null)
                {
                    // An entry is spread over frames. For example, 70 commands with a limit of 31
                    // are sent as 31, 31 and 8 on three eligible frames.
                    int numCommands = entry.getCEA608Commands().length - entryOffset;
                    if(numCommands> captionMaxCommandsPerFrame)
                        numCommands=captionMaxCommandsPerFrame;

                    byte cea708[] = buildCEA608SEI(entry.getCEA608Commands(),entryOffset,numCommands);
                    if(cea708 != null)
                    {
                        entryOffset += numCommands;
                        seiMessages.setModified(true);
                        seiMessages.addMessage(new H264SEIMessage(seiPayloadType, cea708, 0, cea708.length));
                    }

                    if (entryOffset >= entry.getCEA608Commands().length)
                    {
                        entryOffset = 0;
                        entry = null;
                    }
                }
            }
            // SEI data is written back only when removal or insertion changed it.
            if(seiMessages.isModified())
                seiMessages.injectSEIMessages(buffer, nalUnitLen);
        }
    }

    // moves the last caption entry earlier so that all its commands fit into the remaining frames
    private final void alignCaptionEntries(List<MediaReaderH264Packet> packets, int maxCommandsPerFrame,
            TreeMap<Long, TimedTextCEA608> treeMap)
    {
        // Example: the last entry has 70 commands and the limit is 31, so ceil(70 / 31) = 3 frames
        // are needed. If the last three eligible frames are at 9900, 9933 and 9966 ms and the
        // entry is keyed 9950, the entry moves to 9900.
        if (treeMap.isEmpty())
            return;

        Long entryTS = treeMap.lastKey();
        TimedTextCEA608 entry = treeMap.get(entryTS);
        int maxFrames = (int) Math.ceil(1.0 * (double) entry.getCEA608Commands().length / (double) maxCommandsPerFrame);
        long targetTS = entryTS;

        // Walks backwards and counts only H.264 non-header frames of a type other than 3, matching
        // the frames that insertCaptions writes to.
        for (int index = packets.size(); --index >= 0;)
        {
            MediaReaderH264Packet mrp = packets.get(index);
            AMFPacket buffer = mrp.getPacket();
            if (buffer.getSize() >= 2)
            {
                int type = buffer.getType();
                int secondByte = buffer.getSecondByte();
                if (((buffer != null) && (type == 9))
                        && ((videoCodec == 7) && (secondByte != 0)))
                {
                    int frameType = getFrameType(buffer);
                    if (frameType != 3)
                        --maxFrames;
                }
            }

            // Checked for every packet, so the target is the timecode of the packet on which the
            // count reaches zero.
            if (maxFrames == 0)
            {
                targetTS = buffer.getAbsTimecode();
                break;
            }
        }

        // If the walk never reaches zero, targetTS stays entryTS and the map is unchanged.
        // Otherwise every entry keyed from target to entryTS is dropped, and the last entry is
        // re-added at target.
        if (targetTS < entryTS)
        {
            Set<Long> targetSet = TreeMapUtils.subMapCopy(treeMap, targetTS, true, entryTS, true).keySet();
            for (Long targetTSx : targetSet)
                treeMap.remove(targetTSx);
            treeMap.put(targetTS, entry);
        }
    }

    /**
     * Frame type comes from the FLV tag. Type 2 is refined from the H.264 NAL units when the
     * packet is longer than five bytes.
     */
    private final int getFrameType(AMFPacket buffer)
    {
        int frameType = -1;
        frameType = FLVUtils.getVideoFrameType(buffer);

        if (frameType == 2 && buffer.getSize()>5)
        {
            byte[] dataBufer = buffer.getData();
            // Offset 5 skips the five-byte FLV video tag header, leaving the NAL units for
            // extractFrameType.
            int offset = 5;
            frameType = H264Utils.extractFrameType(dataBufer, offset, (dataBufer.length - offset), nalUnitLen);
        }
        return frameType;
    }

    private final byte[] buildCEA608SEI(CEA608Command[] commands, int offset, int length)
    {
        // Size is start code plus three header bytes, three bytes per command, and one trailing
        // byte. For two commands, that is start code length + 3 + 6 + 1.
        byte[] cea608SEI = new byte[ClosedCaptionCEA608Utils.SEI_STARTCODE.length + 1 + 1 + 1 + (length * 3) + 1];
        int cIndex = 0;
        System.arraycopy(ClosedCaptionCEA608Utils.SEI_STARTCODE, 0, cea608SEI, cIndex,
                ClosedCaptionCEA608Utils.SEI_STARTCODE.length);
        cIndex += ClosedCaptionCEA608Utils.SEI_STARTCODE.length;

        // cc_data type code
        cea608SEI[cIndex] = 3;
        // Each field uses one byte, and cIndex always points at the next free byte.
        cIndex++;

        // process flags and cc_count
        cea608SEI[cIndex] = (byte) (0xC0 | length);
        cIndex++;

        cea608SEI[cIndex] = (byte) 0xFF;
        cIndex++;

        // Each command becomes 0xFC followed by its high byte and then its low byte, with each
        // byte passed through calcParity.
        for (int t = 0; t < length; t++)
        {
            cea608SEI[cIndex] = (byte) 0xFC;
            cIndex++;
            cea608SEI[cIndex] = ClosedCaptionCEA608Utils
                    .calcParity((byte) ((commands[offset + t].command >> 8) & 0xFF));
            cIndex++;
            cea608SEI[cIndex] = ClosedCaptionCEA608Utils.calcParity((byte) (commands[offset + t].command & 0xFF));
            cIndex++;
        }
        // Trailing 0xFF fills the last byte that the size formula reserves.
        cea608SEI[cIndex] = (byte) 0xFF;
        cIndex++;

        return cea608SEI;
    }

}
