/*
 * Manages one live transcoding session. During init it reads tuning properties and, only for
 * transcoder type 1, creates the native session object, starts an optional packet-sorter thread
 * and builds the workers. It creates one set of encoder workers for each enabled destination, plus
 * shared video decoder, scaler and audio decoder workers. Packets arrive through handlePacket and
 * handleOnMetadata. These initialize the destinations on the first packet, refresh the lag-driven
 * behind filter and overlay reload checks, record source codecs and bitrates, then send audio and
 * video to the decoders and data packets to the data encoders. Bitrates, codecs and counters are
 * guarded by the lock object, and the map accessors synchronize on each map. Shutdown stops the
 * sorter, shuts down the destinations and deactivates the workers, then destroys the native object
 * once all waited-on workers have stopped, either inline or from a background daemon thread.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderSession
{
	/**
	 * Video behind-filter states, from least to most aggressive dropping. updateBehindFilter picks
	 * one from the averaged lag. SKIP states set a per-encode skip count, KEYONLY sets decoder
	 * filter 1, and OFF sets decoder filter 255.
	 */
	public static final int BEHINDFILTER_VIDEO_ALL = 0;
	public static final int BEHINDFILTER_VIDEO_SKIP1FRAME = 1;
	public static final int BEHINDFILTER_VIDEO_SKIP2FRAME = 2;
	public static final int BEHINDFILTER_VIDEO_SKIP4FRAME = 3;
	public static final int BEHINDFILTER_VIDEO_KEYONLY = 4;
	public static final int BEHINDFILTER_VIDEO_OFF = 255;

	/**
	 * Audio has only two behind-filter states: decode everything, or turn decoding off with filter
	 * 255 once behindFilterAudioOffMs is reached.
	 */
	public static final int BEHINDFILTER_AUDIO_ALL = 0;
	public static final int BEHINDFILTER_AUDIO_OFF = 255;

	/**
	 * Indexes into the array returned by getEncoderCounts; TRANSCODERCOUNT_TOTAL equals that
	 * array's length, 3.
	 */
	public static final int TRANSCODERCOUNT_AUDIO = 0;
	public static final int TRANSCODERCOUNT_VIDEO = 1;
	public static final int TRANSCODERCOUNT_AUDIOVIDEO = 2;
	public static final int TRANSCODERCOUNT_TOTAL = 3;

	/**
	 * Monitor guarding the source bitrates and their availability flags, the source codecs, the
	 * packet counters, the last-received time and sessionActiveTimeout. The same object is handed
	 * out by getLock.
	 */
	private Object lock = new Object();

	/**
	 * Milliseconds shutdownWorkers polls deactivated workers before giving up and reporting them
	 * to the caller; defaults to 3000 and can be overridden from properties in init.
	 */
	private int waitForShutdownTimeout = 3000;
	/**
	 * Milliseconds DelayedTranscoderShutdown keeps polling leftover workers; defaults to 2 * 60 *
	 * 1000 = 120000, after which the stuck workers are logged and the native object is left in
	 * place.
	 */
	private int delayedShutdownTimeout = 2 * 60 * 1000;

	private TranscoderSessionNative nativeSession = new TranscoderSessionNative();
	private LiveStreamTranscoder liveStreamTranscoder = null;
	/**
	 * Handle to the native session; 0 means none was created or it has already been destroyed, and
	 * every call on nativeSession passes it.
	 */
	private long nativeObj = 0;

	private TranscoderStream transcoderStream = null;
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	/**
	 * All per-destination maps are keyed by destination name, so a second destination with the
	 * same name replaces the first one's entry.
	 */
	private Map<String, TranscoderWorkerVideoEncoder> videoEncoderWorkerMap = new HashMap<String, TranscoderWorkerVideoEncoder>();
	private Map<String, TranscoderWorkerAudioEncoder> audioEncoderWorkerMap = new HashMap<String, TranscoderWorkerAudioEncoder>();
	private Map<String, TranscoderWorkerDataEncoder> dataEncoderWorkerMap = new HashMap<String, TranscoderWorkerDataEncoder>();
	private Map<String, TranscoderWorkerSortAdder> sortAdderWorkerMap = new HashMap<String, TranscoderWorkerSortAdder>();
	private Map<String, TranscoderSessionDestination> sessionDestinationMap = new HashMap<String, TranscoderSessionDestination>();

	private TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo();
	private TranscoderSessionAudio sessionAudio = new TranscoderSessionAudio();
	private TranscoderSessionData sessionData = new TranscoderSessionData();

	/**
	 * True until the first packet or metadata arrives. Whichever handler sees it first calls
	 * initDestinations once and clears the flag even when init throws, so a failed init is not
	 * retried.
	 */
	private boolean initialMetadataPending = true;

	private TranscoderPacketSorterSession packetSorter = null;

	/**
	 * -1 forces the first updateBehindFilter call to take a sample. After that, a sample is taken
	 * only when more than behindFilterUpdateInterval (1000 ms) has passed.
	 */
	private long lastBehindFilterUpdate = -1l;
	private long behindFilterUpdateInterval = 1000l;
	/**
	 * Ring buffer of the last five lag samples in ms. behindFilterWindowSum holds their running
	 * total, so each sample costs one subtraction and one addition instead of a re-sum.
	 */
	private long behindFilterWindow[] = new long[5];
	private long behindFilterWindowSum = 0l;
	private long behindFilterSampleCount = 0l;
	/**
	 * Upper bound on pending decoded video frames; stored and exposed through the getter, with
	 * init able to override it from properties.
	 */
	private int decoderVideoPendingFrameMax = 150;

	private boolean behindFilterDisabled = false;
	/**
	 * Lag thresholds in ms: an average at or above one selects its state, and a value of 0 or less
	 * disables that state. Defaults are 1500 skip1, 2500 skip2, 3500 skip4, 4000 key-only, 6000
	 * video off and 12000 audio off.
	 */
	private int behindFilterSkip1Ms = 1500;
	private int behindFilterSkip2Ms = 2500;
	private int behindFilterSkip4Ms = 3500;
	private int behindFilterKeyOnlyMs = 4000;
	private int behindFilterVideoOffMs = 6000;
	private int behindFilterAudioOffMs = 12000;
	
	/**
	 * Minimum milliseconds between overlay file checks in checkForOverlayUpdates; -1 in
	 * lastOverlayCheck marks that no check has run yet.
	 */
	private int overlayCheckFrequency = 750;
	private long lastOverlayCheck = -1l;

	/**
	 * Cycle mode settings: when behindFilterCycleEnabled is true, updateBehindFilter uses a
	 * synthetic lag that steps through the thresholds, advancing one step every
	 * behindFilterCycleIntervalMs (20000 ms).
	 */
	private int behindFilterCycleIntervalMs = 20000;
	private long behindFilterCycleStart = -1;
	private int behindFilterCycleCount = 0;
	private boolean behindFilterCycleEnabled = false;
	private boolean behindFilterDebug = false;

	/**
	 * Measures bitrates from live packets until the stream info or its own measurement has filled
	 * both the audio and video values.
	 */
	private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();

	private int videoBehindFilterState = BEHINDFILTER_VIDEO_ALL;
	private int audioBehindFilterState = BEHINDFILTER_AUDIO_ALL;

	@SuppressWarnings("unused")
	private boolean initialized = true;

	/**
	 * -1 until known. The Available flags record that a value has been set, whether from a
	 * pass-through destination, metadata, an RTP track or the calculator, and a value that is set
	 * is not overwritten by a later source.
	 */
	private long sourceVideoBitrate = -1l;
	private long sourceAudioBitrate = -1l;
	private boolean sourceVideoBitrateAvailable = false;
	private boolean sourceAudioBitrateAvailable = false;
	/**
	 * -1 until detected in handlePacket from the publisher's declared codec id or the first packet
	 * of that type; once set, it does not change.
	 */
	private int sourceAudioCodec = -1;
	private int sourceVideoCodec = -1;

	/**
	 * Each unsupported-codec warning is logged at most once per session, after which its flag is
	 * cleared.
	 */
	private boolean audioCodecWarningPending = true;
	private boolean videoCodecWarningPending = true;

	/**
	 * Maps a native context key, built as context type followed by context index, to extra text
	 * appended to the log context. Filled through addLogContextMap and read in doNativeLogging.
	 */
	private Map<String, String> logContextMap = new HashMap<String, String>();

	private long mediaPacketsAudioProcessed = 0l;
	private long mediaPacketsVideoProcessed = 0l;
	/**
	 * Wall-clock ms of the last audio or video packet handed to a decoder; -1 until the first one,
	 * which makes isSessionActive return false.
	 */
	private long mediaPacketsLastReceivedTimecode = -1l;
	/**
	 * Window in ms after the last media packet during which isSessionActive still reports true.
	 */
	private long sessionActiveTimeout = 500l;
	private boolean overlayCheckLogging = false;

	/**
	 *
	 * Method init
	 *
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		// The later steps in this method read these references, so they are stored first. The
		// worker and native setup further down runs only when the transcoder type is 1.
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcoderStream = transcoderStream;
		
		int transcoderType = liveStreamTranscoder.getTranscoderType();
		
		// Only type 1 sessions initialize the bitrate calculator; other types leave it in its
		// default state.
		if (transcoderType == 1)
			bitrateCalculator.init(liveStreamTranscoder, transcoderStream);

		// Each lookup returns the configured property or, when the property is absent, the field's
		// current value, so the field initializers above act as the defaults.
		WMSProperties properties = liveStreamTranscoder.getProperties();
		behindFilterDisabled = properties.getPropertyBoolean(Base64.lastIndexOf(787 / 196, ""), behindFilterDisabled);
		behindFilterSkip1Ms = properties.getPropertyInt(Base64.lastIndexOf(17 * 5, ""), behindFilterSkip1Ms);
		behindFilterSkip2Ms = properties.getPropertyInt(JSON.regionMatches("", 165 / 31), behindFilterSkip2Ms);
		behindFilterSkip4Ms = properties.getPropertyInt(Base64.lastIndexOf(36 + 86, ""), behindFilterSkip4Ms);
		behindFilterKeyOnlyMs = properties.getPropertyInt(JSON.regionMatches("", 27 * 13), behindFilterKeyOnlyMs);
		behindFilterVideoOffMs = properties.getPropertyInt(JSON.regionMatches("", 54 + 118), behindFilterVideoOffMs);
		behindFilterAudioOffMs = properties.getPropertyInt(JSON.regionMatches("", 19 * 43), behindFilterAudioOffMs);
		behindFilterDebug = properties.getPropertyBoolean(JSON.regionMatches("", -48 - 13), behindFilterDebug);

		// Shutdown timeouts that shutdownWorkers and DelayedTranscoderShutdown use.
		waitForShutdownTimeout = properties.getPropertyInt(JSON.regionMatches("", 29 * 45), waitForShutdownTimeout);
		delayedShutdownTimeout = properties.getPropertyInt(JSON.regionMatches("", 27 * 15), delayedShutdownTimeout);

		// Overlay settings: the recheck interval and whether checkForOverlayUpdates logs each
		// decision.
		overlayCheckFrequency = properties.getPropertyInt(Base64.lastIndexOf(-22 - -45, ""), overlayCheckFrequency);
		overlayCheckLogging = properties.getPropertyBoolean(Base64.lastIndexOf(-27 - 63, ""), overlayCheckLogging);
		
		decoderVideoPendingFrameMax = properties.getPropertyInt(Base64.lastIndexOf(7 * 37, ""), decoderVideoPendingFrameMax);

		if (transcoderType == 1)
		{
			try
			{
				// A result of 0 means creation failed. Native log statements are drained right
				// after either way, so messages produced during creation still reach the Java log.
				nativeObj = nativeSession.createInstance();

				doNativeLogging();

				// Without a native object the license exchange, library path and initInstance are
				// all skipped, but the Java workers are still built below.
				if (nativeObj == 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(57 * 49, ""));
				}
				else
				{
					// Builds a string from the stream info entries and tests whether it contains a
					// derived marker; only when it does is the challenge-response exchange with
					// the native object performed.
					String sinfoStr = (String)MediaStreamBase.sinfo.get("");
					byte[] bytes = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
					String decodedStr = RTMPRequestAdapter.fS(bytes, sinfoStr);

					String checkSuffix = RTMPRequestAdapter.fN(ModuleConnect.getN(147));
					String sinfoValue = (String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(-57 - 13, ""));

					String checkString = sinfoValue + checkSuffix;

					// check the authentication to see if we need to get the challenge
					if (decodedStr.indexOf(checkString) >= 0)
					{
						// The native side returns a 64-bit challenge through a by-reference
						// holder.
						TranscoderLongByReference challenge = new TranscoderLongByReference();
						nativeSession.getLicenseChallenge(nativeObj, challenge);

						String keyHex = RTMPRequestAdapter.fN(ModuleConnect.getN(149));
						byte[] keyBytes = BufferUtils.decodeHexString(keyHex);
						byte[] challengeBytes = BufferUtils.longToByteArray(challenge.value);

						// Bytes 3 and 5 of the challenge choose start offsets. Each of the 16
						// steps XORs challenge byte (offset+i) mod 8 with key byte (offset+i) mod
						// 16, so every challenge byte is changed twice. For example, a
						// challengeOffset of 6 hits byte 6 first, and at step 2 wraps to byte 0.
						int challengeOffset = challengeBytes[3] & 0xff;
						int keyOffset = challengeBytes[5] & 0xff;

						for (int i = 0; i < 16; i++)
						{
							challengeBytes[(challengeOffset + i) % 8] ^= keyBytes[(keyOffset + i) % 16];
						}

						// The altered bytes are packed back into a long and returned to the native
						// side as the response.
						nativeSession.setLicenseResponse(nativeObj, BufferUtils.byteArrayToLong(challengeBytes));
					}

					// The native library path is set before initInstance, which is the last native
					// setup call.
					nativeSession.setNativeLibPath(nativeObj, Bootstrap.getNativeLibPath());
					nativeSession.initInstance(nativeObj);
				}
			}
			catch (Exception e)
			{
				// Any failure during native setup is logged and swallowed; init continues with
				// whatever value nativeObj holds.
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 31 * 47), e);
			}

		}

		if (transcoderType == 1)
			startPacketSorter();

		if (transcoderType == 1)
		{
			// First pass over the enabled destinations: create session destinations, encoder
			// workers, encode-session entries and sort adders, and collect the distinct video
			// fourcc values. Workers are initialized in a second pass, after the decoders.
			List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
			int countOfVideoEncoders = 0;
			int countOfAudioEncoders = 0;
			int countOfDataEncoders = 0;

			Iterator<TranscoderStreamDestination> destinationIter = destinations.iterator();
			Set<Integer> videoFourccSet = new HashSet<Integer>();

			while (destinationIter.hasNext())
			{
				TranscoderStreamDestination transcoderStreamDestination = destinationIter.next();
				if (!transcoderStreamDestination.isEnable())
					continue;

				// The destination is stored and announced to listeners before any of its encoders
				// exist.
				TranscoderSessionDestination sessionDestination = new TranscoderSessionDestination(this, transcoderStreamDestination);
				sessionDestinationMap.put(transcoderStreamDestination.getName(), sessionDestination);
				liveStreamTranscoder.notifySessionDestinationCreate(sessionDestination);

				TranscoderStreamDestinationVideo video = transcoderStreamDestination.getVideo();
				if (video != null)
				{
					TranscoderWorkerVideoEncoder videoEncoder = new TranscoderWorkerVideoEncoder();
					videoEncoderWorkerMap.put(transcoderStreamDestination.getName(), videoEncoder);

					TranscoderSessionVideoEncode sessionVideoEncode = sessionVideo.addEncodeSession(transcoderStreamDestination.getName());
					// Each encode session is given its worker's lock object, so the worker and the
					// session share one monitor.
					sessionVideoEncode.setLock(videoEncoder.getLock());
					// The set drops repeats, so its size afterwards is the number of distinct
					// output video formats.
					videoFourccSet.add(new Integer(video.getFourcc()));
					countOfVideoEncoders++;

					liveStreamTranscoder.notifySessionVideoEncodeCreate(sessionVideoEncode);
				}

				TranscoderStreamDestinationAudio audio = transcoderStreamDestination.getAudio();
				if (audio != null)
				{
					TranscoderWorkerAudioEncoder audioEncoder = new TranscoderWorkerAudioEncoder();
					audioEncoderWorkerMap.put(transcoderStreamDestination.getName(), audioEncoder);

					TranscoderSessionAudioEncode sessionAudioEncode = sessionAudio.addEncodeSession(transcoderStreamDestination.getName());
					sessionAudioEncode.setLock(audioEncoder.getLock());

					countOfAudioEncoders++;

					liveStreamTranscoder.notifySessionAudioEncodeCreate(sessionAudioEncode);
				}

				TranscoderStreamDestinationData data = transcoderStreamDestination.getData();
				if (data != null)
				{
					TranscoderWorkerDataEncoder dataEncoder = new TranscoderWorkerDataEncoder();
					dataEncoderWorkerMap.put(transcoderStreamDestination.getName(), dataEncoder);

					TranscoderSessionDataEncode sessionDataEncode = sessionData.addEncodeSession(transcoderStreamDestination.getName());
					sessionDataEncode.setLock(dataEncoder.getLock());

					countOfDataEncoders++;

					liveStreamTranscoder.notifySessionDataEncodeCreate(sessionDataEncode);
				}

				// Every enabled destination gets a sort adder, even one with no video, audio or
				// data section.
				TranscoderWorkerSortAdder sortAdder = new TranscoderWorkerSortAdder();
				sortAdderWorkerMap.put(transcoderStreamDestination.getName(), sortAdder);
			}

			// if all video encoders share one fourcc, decode into that format (NV12 is decoded as YV12)
			if (videoFourccSet.size() == 1)
			{
				// The set has exactly one element here, so the loop just reads it.
				int globalVideoFourcc = -1;
				Iterator<Integer> videoFourccIter = videoFourccSet.iterator();
				while (videoFourccIter.hasNext())
					globalVideoFourcc = videoFourccIter.next();

				if (globalVideoFourcc == 842094158)
					globalVideoFourcc = 842094169;

				// The fourcc is written to the source video before the video decoder is
				// initialized below, so the decoder sees the chosen format.
				transcoderStream.getSource().getVideo().setFourcc(globalVideoFourcc);
			}

			TranscoderStreamSource source = transcoderStream.getSource();
			TranscoderStreamSourceVideo sourceVideo = source.getVideo();
			TranscoderStreamSourceAudio sourceAudio = source.getAudio();

			// Buffer counts and the counts of true and pass-through encodes are copied into the
			// shared video and audio session objects.
			sessionVideo.setDecoderTotalFrames(liveStreamTranscoder.getVideoDecodingBuffers());
			sessionVideo.setEncoderTotalFrames(liveStreamTranscoder.getVideoEncodingBuffers());
			sessionVideo.setEncoderCount(transcoderStream.getCountOfTrueVideoEncodes());
			sessionVideo.setPassThroughCount(transcoderStream.getCountOfPassThroughVideoEncodes());

			sessionAudio.setDecoderTotalFrames(liveStreamTranscoder.getAudioDecodingBuffers());
			sessionAudio.setEncoderCount(transcoderStream.getCountOfTrueAudioEncodes());
			sessionAudio.setPassThroughCount(transcoderStream.getCountOfPassThroughAudioEncodes());

			// Video decoder and scaler are created only if some destination has video and the
			// source defines video; otherwise they stay null and handlePacket does not decode
			// video packets.
			if (countOfVideoEncoders > 0 && sourceVideo != null)
			{
				videoDecoderWorker = new TranscoderWorkerVideoDecoder();
				videoScalerWorker = new TranscoderWorkerVideoScaler();

				videoDecoderWorker.init(liveStreamTranscoder, sourceVideo);
				videoScalerWorker.init(liveStreamTranscoder, sourceVideo);
			}

			// Same rule for audio: no audio encoders or no source audio leaves audioDecoderWorker
			// null.
			if (countOfAudioEncoders > 0 && sourceAudio != null)
			{
				audioDecoderWorker = new TranscoderWorkerAudioDecoder();
				audioDecoderWorker.init(liveStreamTranscoder, sourceAudio);
			}

			// Second pass: initialize each worker created above with its destination settings and
			// announce encode-init. The null checks skip names with no worker in the map.
			destinationIter = destinations.iterator();
			while (destinationIter.hasNext())
			{
				TranscoderStreamDestination transcoderStreamDestination = destinationIter.next();
				if (!transcoderStreamDestination.isEnable())
					continue;

				TranscoderStreamDestinationVideo video = transcoderStreamDestination.getVideo();
				if (video != null)
				{
					TranscoderWorkerVideoEncoder videoEncoder = videoEncoderWorkerMap.get(transcoderStreamDestination.getName());
					if (videoEncoder != null)
						videoEncoder.init(liveStreamTranscoder, video);
					liveStreamTranscoder.notifySessionVideoEncodeInit(sessionVideo.getEncode(transcoderStreamDestination.getName()));
				}

				TranscoderStreamDestinationAudio audio = transcoderStreamDestination.getAudio();
				if (audio != null)
				{
					TranscoderWorkerAudioEncoder audioEncoder = audioEncoderWorkerMap.get(transcoderStreamDestination.getName());
					if (audioEncoder != null)
						audioEncoder.init(liveStreamTranscoder, audio);

					liveStreamTranscoder.notifySessionAudioEncodeInit(sessionAudio.getEncode(transcoderStreamDestination.getName()));
				}

				TranscoderStreamDestinationData data = transcoderStreamDestination.getData();
				if (data != null)
				{
					TranscoderWorkerDataEncoder dataEncoder = dataEncoderWorkerMap.get(transcoderStreamDestination.getName());
					if (dataEncoder != null)
						dataEncoder.init(liveStreamTranscoder, data);

					liveStreamTranscoder.notifySessionDataEncodeInit(sessionData.getEncode(transcoderStreamDestination.getName()));
				}

				TranscoderWorkerSortAdder sortAdder = sortAdderWorkerMap.get(transcoderStreamDestination.getName());
				if (sortAdder != null)
				{
					sortAdder.init(liveStreamTranscoder, transcoderStreamDestination);
				}
			}

			// Only on a native Windows service run: a warning is logged for source video
			// implementation 1, and for each non-pass-through destination whose video
			// implementation is 1 or 4.
			boolean isService = Bootstrap.isRunModeService();
			if (Bootstrap.isNativeWindows() && isService)
			{
				if (source.getVideo().getImplementation() == 1)
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", -37 + 114));

				destinationIter = destinations.iterator();
				while (destinationIter.hasNext())
				{
					TranscoderStreamDestination transcoderStreamDestination = destinationIter.next();
					if (!transcoderStreamDestination.isEnable())
						continue;

					TranscoderStreamDestinationVideo video = transcoderStreamDestination.getVideo();

					if (video != null && !video.isPassThrough())
					{
						int implementation = video.getDestination().getVideo().getImplementation();
						if (implementation == 1 || implementation == 4) 
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 60 - -44) + transcoderStreamDestination.getName() + JSON.regionMatches("", 54 - -37));
					}
				}
			}

			// Drains any native log statements produced during worker setup.
			doNativeLogging();

			// extract whatever we can from the source stream
			IMediaStream stream = liveStreamTranscoder.getStream();
			// Fills source bitrates from configuration, metadata or RTP before any packets arrive,
			// which may stop the calculator early.
			if (stream != null)
				extractStreamInfo(stream);
			
			// First load of every overlay image; later reloads happen in checkForOverlayUpdates.
			loadOverlays();
		}
	}

	/**
	 *
	 * Method doNativeLogging
	 *
	 */
	public void doNativeLogging()
	{
		// The native side fills this list. The method is also called with nativeObj 0 when
		// creation failed.
		List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(nativeObj, logStatements);

		if (logStatements.size() > 0)
		{
			WMSLogger wmsLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);

			for (TranscoderLogStatement logStatement : logStatements)
			{
				// Statements with a negative contextType keep a fixed default context. Otherwise
				// the context is the transcoder's context string plus any text registered for the
				// key type+index; for example, type 2 and index 5 look up "25".
				String contextStr = Base64.lastIndexOf(62 - -45, "");
				String nativeContextStr = "";
				if (logStatement.contextType >= 0)
				{
					nativeContextStr = logStatement.contextType + "" + logStatement.contextIndex;

					contextStr = liveStreamTranscoder.getContextStr();
					String ctxStr = null;
					// logContextMap is always read and written under its own monitor, here and in
					// addLogContextMap.
					synchronized (logContextMap)
					{
						ctxStr = logContextMap.get(nativeContextStr);
					}

					if (ctxStr != null)
						contextStr += ""+ctxStr;
				}

				// A fixed prefix is prepended, and a placeholder token inside the native text is
				// replaced with the context string.
				logStatement.statement = JSON.regionMatches("", 75 - 25)+logStatement.statement.replace(JSON.regionMatches("", 23 * 35), contextStr);

				// Levels 1 to 5 map to debug, info, warn, error and fatal; a statement with any
				// other level is dropped without being logged.
				switch(logStatement.level)
				{
					case 1:
						wmsLogger.debug(logStatement.statement);
						break;
					case 2:
						wmsLogger.info(logStatement.statement);
						break;
					case 3:
						wmsLogger.warn(logStatement.statement);
						break;
					case 4:
						wmsLogger.error(logStatement.statement);
						break;
					case 5:
						wmsLogger.fatal(logStatement.statement);
						break;
				}
			}
		}
	}

	/**
	 *
	 * Method getLock
	 *
	 */
	public Object getLock()
	{
		// Returns the same monitor that guards the bitrate, codec and counter fields, so callers
		// can combine several reads atomically.
		return lock;
	}

	/**
	 *
	 * Method startPacketSorter
	 *
	 */
	private final void startPacketSorter()
	{
		// Sorting is optional; when it is off, no thread starts and packetSorter remains null.
		if (liveStreamTranscoder.isSortPackets())
		{
			// The context string combines the application context and the stream name, and is used
			// for both the sorter name and the thread name.
			String contextStr = liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName();
			
			packetSorter = new TranscoderPacketSorterSession(this);
			packetSorter.setBufferSize(liveStreamTranscoder.getSortBufferSize());
			packetSorter.setFlushInterval(liveStreamTranscoder.getSortFlushInterval());
			packetSorter.setSorterName(contextStr);
			packetSorter.setName(Base64.lastIndexOf(43 - -35, "")+contextStr);
			// Runs as a daemon so the sorter thread cannot keep the JVM alive.
			packetSorter.setDaemon(true);
			packetSorter.start();
		}
	}

	/**
	 *
	 * Method stopPacketSorter
	 *
	 */
	private final void stopPacketSorter()
	{
		// Does nothing when sorting was never started.
		if (packetSorter != null)
			packetSorter.shutdown();
	}

	/**
	 *
	 * Method initDestinations
	 *
	 * @param stream
	 *
	 */
	private final void initDestinations(IMediaStream stream)
	{
		// Runs once per session through the initialMetadataPending guard in the two handlers. An
		// exception from one destination stops the loop for the rest, and the caller only logs it.
		Iterator<TranscoderSessionDestination> iter = sessionDestinationMap.values().iterator();
		while(iter.hasNext())
		{
			TranscoderSessionDestination destination = iter.next();
			destination.init(stream);

		}
	}

	/**
	 *
	 * Method shutdownDestinations
	 *
	 */
	private final void shutdownDestinations()
	{
		// Called from shutdown; an exception aborts the remaining destinations and is logged
		// there.
		Iterator<TranscoderSessionDestination> iter = sessionDestinationMap.values().iterator();
		while(iter.hasNext())
		{
			TranscoderSessionDestination destination = iter.next();
			destination.shutdown();
		}
	}

	/**
	 *
	 * Method resetDestinations
	 *
	 */
	private final void resetDestinations()
	{
		// Called from resetStream; like the other loops, it iterates the live map without taking
		// its monitor.
		Iterator<TranscoderSessionDestination> iter = sessionDestinationMap.values().iterator();
		while(iter.hasNext())
		{
			TranscoderSessionDestination destination = iter.next();
			destination.reset();
		}
	}

	/**
	 *
	 * Method closeDestinations
	 *
	 */
	private final void closeDestinations()
	{
		// Called from close; errors propagate to close, which logs them.
		Iterator<TranscoderSessionDestination> iter = sessionDestinationMap.values().iterator();
		while(iter.hasNext())
		{
			TranscoderSessionDestination destination = iter.next();
			destination.close();
		}
	}

	/**
	 *
	 * Method handleOnMetadata
	 *
	 * @param stream
	 * @param packet
	 * @param resetTimecode
	 * @param isOnLastTick
	 *
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long resetTimecode, boolean isOnLastTick)
	{
		// initialize the destinations if it is the first
		// data packet
		if (initialMetadataPending)
		{
			try
			{
				// Destination setup can also happen here, because metadata may arrive before any
				// audio or video packet.
				initDestinations(stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 59 * 23), e);
			}
			// Cleared after the attempt whatever its outcome, so handlePacket will not try
			// initDestinations again.
			initialMetadataPending = false;
		}

		// For metadata the sorter records the caller's reset timecode, not the packet's absolute
		// timecode.
		if (packetSorter != null)
			packetSorter.addDataSubmitTimecode(resetTimecode);

		// Metadata also feeds the bitrate calculator and is then passed to every active data
		// encoder.
		calculateBitrate(stream, packet);
		encodeOnMetadataPacket(stream, packet, resetTimecode, isOnLastTick);
	}

	/**
	 *
	 * Method isSupportedCodec
	 *
	 * @param packet
	 *
	 * @return boolean
	 *
	 */
	private final boolean isSupportedCodec(AMFPacket packet)
	{
		// Returns true only for the listed audio and video codec ids and for types 15 and 18; any
		// other type returns false. handlePacket ignores the result and calls it only for the
		// warning.
		boolean supported = false;

		switch (packet.getType())
		{
		case 8:
		{
			int codecId = FLVUtils.getAudioCodec(packet);
			supported = (codecId == 10 || codecId == 2 || codecId == 11 || codecId == 7 || codecId == 8);
			// Zero-size packets never trigger the warning, and once a warning has been logged for
			// a media type it is not repeated.
			if(packet.getSize() > 0 && !supported)
			{
				if(audioCodecWarningPending)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 39 - 12)+liveStreamTranscoder.getAppInstance().getContextStr()+JSON.regionMatches("", 315 / 59)+FLVUtils.audioCodecToString(codecId));
					audioCodecWarningPending = false;
				}
			}
			break;
		}
		case 9:
		{
			int codecId = FLVUtils.getVideoCodec(packet);
			supported = (codecId == 7 || codecId == 10 || codecId == 11 || codecId == 9);
			if(packet.getSize() > 0 && !supported)
			{
				if(videoCodecWarningPending)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 47 * 53)+liveStreamTranscoder.getAppInstance().getContextStr()+Base64.lastIndexOf(-2 - 48, "")+FLVUtils.videoCodecToString(codecId));
					videoCodecWarningPending = false;
				}
			}
			break;
		}
		case 15:
		{
			supported = true;
			break;
		}
		case 18:
		{
			supported = true;
			break;
		}
		}
		
		return supported;
	}

	/**
	 *
	 * Method extractStreamInfo
	 *
	 * @param stream
	 *
	 */
	public void extractStreamInfo(IMediaStream stream)
	{
		boolean hasVideoBitrate = false;
		boolean hasAudioBitrate = false;
		
		// First bitrate source: a pass-through destination whose bitrate has no string form and a
		// numeric value above 0. The first such video and audio destinations win.
		List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
		
		Iterator<TranscoderStreamDestination> iter = destinations.iterator();
		while(iter.hasNext())
		{
			TranscoderStreamDestination destination = iter.next();
			if (destination == null)
				continue;

			TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
			if (!hasVideoBitrate && destinationVideo != null)
			{
				if (destinationVideo.isPassThrough())
				{
					String bitrateStr = destinationVideo.getBitrateStr();
					int bitrate = destinationVideo.getBitrate();
					if (bitrateStr == null && bitrate > 0)
					{
						// Fields are written under lock, while the listener is notified outside it
						// and reads the value back through the synchronized getter.
						synchronized(lock)
						{
							sourceVideoBitrate = bitrate;
							sourceVideoBitrateAvailable = true;
						}
						liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
						hasVideoBitrate = true;
					}
				}
			}
			
			TranscoderStreamDestinationAudio destinationAudio = destination.getAudio();
			if (!hasAudioBitrate && destinationAudio != null)
			{
				if (destinationAudio.isPassThrough())
				{
					String bitrateStr = destinationAudio.getBitrateStr();
					int bitrate = destinationAudio.getBitrate();
					if (bitrateStr == null && bitrate > 0)
					{
						synchronized(lock)
						{
							sourceAudioBitrate = bitrate;
							sourceAudioBitrateAvailable = true;
						}
						liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
						hasAudioBitrate = true;
					}
				}
			}
		}

		// The larger of the audio and video timecodes, clamped to 0, is passed to the metadata
		// provider as the stream start time.
		long clientTimecode = Math.max(stream.getAudioTC(), stream.getVideoTC());
		if(clientTimecode < 0)
			clientTimecode = 0l;
		
		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		if (metaDataProvider != null)
		{
			List<AMFPacket> metaDataPacketList = new ArrayList<AMFPacket>();
			// The provider appends metadata packets to the list; only the first packet is parsed.
			metaDataProvider.onStreamStart(metaDataPacketList, clientTimecode);
			if (metaDataPacketList.size() > 0)
			{
				AMFPacket metaDataPacket = metaDataPacketList.get(0);

				OnMetadataBasic onMetadata = FLVUtils.getOnMetadataData(metaDataPacket);
				if (onMetadata != null)
				{
					if (onMetadata.audiodatarate > 0 && !hasAudioBitrate)
					{
						synchronized(lock)
						{
							// Metadata data rates are multiplied by 1024 and truncated to int; for
							// example, an audiodatarate of 128 gives 131072.
							sourceAudioBitrate = (int)(onMetadata.audiodatarate * 1024);
							sourceAudioBitrateAvailable = true;
						}
						liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
						hasAudioBitrate = true;
					}

					if (onMetadata.videodatarate > 0 && !hasVideoBitrate)
					{
						synchronized(lock)
						{
							sourceVideoBitrate = (int)(onMetadata.videodatarate * 1024);
							sourceVideoBitrateAvailable = true;
						}
						liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
						hasVideoBitrate = true;
					}
				}
			}
		}
		
		// RTP track bitrates are the last fallback and only fill a value still missing from the
		// earlier sources.
		RTPStream rtpStream = stream.getRTPStream();
		if (rtpStream != null)
		{
			RTPTrack rtpTrack = rtpStream.getVideoTrack();
			if (rtpTrack != null)
			{
				int videoBitrate = rtpTrack.getBitrate();
				if (videoBitrate > 0 && !hasVideoBitrate)
				{
					synchronized(lock)
					{
						sourceVideoBitrate = videoBitrate;
						sourceVideoBitrateAvailable = true;
					}
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
					hasVideoBitrate = true;
				}
			}
			rtpTrack = rtpStream.getAudioTrack();
			if (rtpTrack != null)
			{
				int audioBitrate = rtpTrack.getBitrate();
				if (audioBitrate > 0 && !hasAudioBitrate)
				{
					synchronized(lock)
					{
						sourceAudioBitrate = audioBitrate;
						sourceAudioBitrateAvailable = true;
					}
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
					hasAudioBitrate = true;
				}
			}
		}
		
		// Once both values are known, by this call or an earlier one, the calculator stops
		// measuring and calculateBitrate becomes a no-op.
		if (sourceVideoBitrateAvailable && sourceAudioBitrateAvailable)
			bitrateCalculator.setCalculating(false);
	}

	/**
	 *
	 * Method calculateBitrate
	 *
	 * @param stream
	 * @param packet
	 *
	 */
	public void calculateBitrate(IMediaStream stream, AMFPacket packet)
	{
		// While measuring, each packet is given to the calculator. If it finishes during this
		// call, its results fill only the bitrates not already available, and listeners hear once
		// per value filled, outside the lock.
		if (bitrateCalculator.isCalculating())
		{
			bitrateCalculator.handlePacket(stream, packet);
			if (!bitrateCalculator.isCalculating())
			{
				boolean notifyVideo = false;
				boolean notifyAudio = false;

				synchronized(lock)
				{
					if (!sourceVideoBitrateAvailable)
					{
						sourceVideoBitrate = bitrateCalculator.getVideoBitrate();
						sourceVideoBitrateAvailable = true;
						notifyVideo = true;
					}
					if (!sourceAudioBitrateAvailable)
					{
						sourceAudioBitrate = bitrateCalculator.getAudioBitrate();
						sourceAudioBitrateAvailable = true;
						notifyAudio = true;
					}
				}
				
				if (notifyVideo)
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
				if (notifyAudio)
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
			}
		}
	}

	/**
	 *
	 * Method handlePacket
	 *
	 * @param stream
	 * @param packet
	 *
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Called only for the one-time unsupported-codec warning; an unsupported packet is still
		// processed.
		isSupportedCodec(packet);
		
		// initialize the destinations if it is the first
		// data packet
		if (initialMetadataPending)
		{
			try
			{
				initDestinations(stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(-29 - -58, ""), e);
			}
			initialMetadataPending = false;
		}

		// A single timestamp is reused for the behind filter, the overlay check and the
		// last-received time.
		long systime = System.currentTimeMillis();

		// The behind filter and overlay checks run on the packet thread, throttled by their own
		// intervals.
		updateBehindFilter(systime);
		
		checkForOverlayUpdates(systime);

		int packetType = packet.getType();

		synchronized(lock)
		{
			// The publisher's declared codec id is preferred. The packet itself is parsed only
			// when the publisher reports -1 and the packet type matches.
			if(sourceAudioCodec == -1)
			{
				int audioCodecId = stream.getPublishAudioCodecId();
				if(audioCodecId == -1 && packetType == 8)
					audioCodecId = FLVUtils.getAudioCodec(packet);
				if(audioCodecId != -1)
					sourceAudioCodec = audioCodecId;
			}

			if(sourceVideoCodec == -1)
			{
				int videoCodecId = stream.getPublishVideoCodecId();
				if(videoCodecId == -1 && packetType == 9)
					videoCodecId = FLVUtils.getVideoCodec(packet);
				if(videoCodecId != -1)
					sourceVideoCodec = videoCodecId;
			}
		}

		calculateBitrate(stream, packet);

		try
		{
			switch (packetType)
			{
				case 8:
				{
					// The sorter records the audio submit timecode even when no audio decoder
					// exists. The counter and last-received time move only when a decoder takes
					// the packet.
					if (packetSorter != null)
						packetSorter.addAudioSubmitTimecode(packet.getAbsTimecode());

					if (audioDecoderWorker != null)
					{
						incMediaPacketsAudioProcessed();
						touchMediaPacketsReceived(systime);
						audioDecoderWorker.handlePacket(stream, packet);
					}
					break;
				}
				case 9:
				{
					// Same pattern for video: the timecode is always recorded, but the packet is
					// counted and decoded only when a video decoder exists.
					if (packetSorter != null)
						packetSorter.addVideoSubmitTimecode(packet.getAbsTimecode());

					if (videoDecoderWorker != null)
					{
						incMediaPacketsVideoProcessed();
						touchMediaPacketsReceived(systime);
						videoDecoderWorker.handlePacket(stream, packet);
					}
					break;
				}
				// Both data packet types share one path to the active data encoders.
				case 15:
				case 18:
				{
					if (packetSorter != null)
						packetSorter.addDataSubmitTimecode(packet.getAbsTimecode());

					encodeDataPacket(stream, packet);
					break;
				}
			}
		}
		catch (Exception e)
		{
			// An exception during dispatch is logged with the packet type and does not propagate
			// to the caller.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(675 / 111, "")+packetType+JSON.regionMatches("", -31 - -21), e);
		}
	}
	
	protected void loadOverlays()
	{
		// Loads every overlay image for the source and destination video with the reload flag
		// false; null sources, videos and overlay maps are skipped.
		IApplicationInstance appInstance = getLiveStreamTranscoder().getAppInstance();		
		TranscoderStreamSource source = transcoderStream.getSource();
		if (source != null)
		{
			TranscoderStreamSourceVideo sourceVideo = source.getVideo();
			if (sourceVideo != null)
			{
				Map<?, TranscoderVideoOverlayFrame> overLayFrames = sourceVideo.getOverlayImages();
				if (overLayFrames != null)
				{
					Iterator<TranscoderVideoOverlayFrame> iter = overLayFrames.values().iterator();
					while(iter.hasNext())
					{
						TranscoderVideoOverlayFrame overLayFrame = iter.next();
						overLayFrame.loadImage(appInstance, false);
					}
				}
			}
		}

		// Destination overlays are loaded the same way; destinations without video or overlays are
		// skipped.
		List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
		Iterator<TranscoderStreamDestination> iter2 = destinations.iterator();
		while(iter2.hasNext())
		{
			TranscoderStreamDestination destination = iter2.next();
			if (destination == null)
				continue;

			TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
			if (destinationVideo == null)
				continue;
			
			Map<?, TranscoderVideoOverlayFrame> overLayFrames = destinationVideo.getOverlayImages();
			if (overLayFrames == null)
				continue;
			
			Iterator<TranscoderVideoOverlayFrame> iter = overLayFrames.values().iterator();
			while(iter.hasNext())
			{
				TranscoderVideoOverlayFrame overLayFrame = iter.next();
				overLayFrame.loadImage(appInstance, false);
			}
		}
	}
	
	protected void checkForOverlayUpdates(long systime)
	{
		// The first call only records the time, because loadOverlays has already loaded the
		// images. Later calls run once at least overlayCheckFrequency ms have passed; with 750 and
		// a last check at 1000, a call at 1749 does nothing and one at 1750 runs.
		if (lastOverlayCheck == -1 || systime - lastOverlayCheck >= overlayCheckFrequency)
		{
			boolean doReload = lastOverlayCheck >= 0;
			lastOverlayCheck = systime;
			WMSLogger logger = null;
			// The logger is fetched only when overlay logging is enabled; a null logger silently
			// skips every log line below.
			if (overlayCheckLogging)
				logger = WMSLoggerFactory.getLogger(TranscoderSession.class); 
			if (doReload)
			{
				if (logger != null)
					logger.info(Base64.lastIndexOf(-38 - -32, ""));
				
				IApplicationInstance appInstance = getLiveStreamTranscoder().getAppInstance();		
				TranscoderStreamSource source = transcoderStream.getSource();
				if (source != null)
				{
					TranscoderStreamSourceVideo sourceVideo = source.getVideo();
					if (sourceVideo != null)
					{
						Map<?, TranscoderVideoOverlayFrame> overLayFrames = sourceVideo.getOverlayImages();
						if (overLayFrames != null)
						{
							Iterator<TranscoderVideoOverlayFrame> iter = overLayFrames.values().iterator();
							while(iter.hasNext())
							{
								TranscoderVideoOverlayFrame overLayFrame = iter.next();
								// Frames not flagged for update checks keep their current image.
								if (!overLayFrame.isCheckForUpdates())
								{
									if (logger != null)
										logger.info(Base64.lastIndexOf(-30 - 8, "")+overLayFrame.getImagePath()+JSON.regionMatches("", 91 + 53));

									continue;
								}
								
								// An unchanged file is skipped, so the image is only reloaded
								// after its file changes.
								if (!overLayFrame.isImageFileUpdated(appInstance))
								{
									if (logger != null)
										logger.info(JSON.regionMatches("", 11 * 39)+overLayFrame.getImagePath()+Base64.lastIndexOf(361 / 78, ""));

									continue;
								}
								// Reloads with the flag true; on success the frame is registered
								// again under its index on the source video.
								boolean resp = overLayFrame.loadImage(appInstance, true);

								if (logger != null)
									logger.info(Base64.lastIndexOf(22 - 38, "")+overLayFrame.getImagePath()+Base64.lastIndexOf(48 - 12, "")+resp);

								if (resp)
									sourceVideo.addOverlay(overLayFrame.getIndex(), overLayFrame);
							}
						}
					}
				}

				// Destination overlays get the same check, reload and re-register sequence, with
				// the destination name in the log lines.
				List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
				Iterator<TranscoderStreamDestination> iter2 = destinations.iterator();
				while(iter2.hasNext())
				{
					TranscoderStreamDestination destination = iter2.next();
					if (destination == null)
						continue;

					TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
					if (destinationVideo == null)
						continue;
					
					Map<?, TranscoderVideoOverlayFrame> overLayFrames = destinationVideo.getOverlayImages();
					if (overLayFrames == null)
						continue;
					
					Iterator<TranscoderVideoOverlayFrame> iter = overLayFrames.values().iterator();
					while(iter.hasNext())
					{
						TranscoderVideoOverlayFrame overLayFrame = iter.next();
						if (!overLayFrame.isCheckForUpdates())
						{
							if (logger != null)
								logger.info(Base64.lastIndexOf(93 + 55, "")+destination.getName()+""+overLayFrame.getImagePath()+Base64.lastIndexOf(23 * 27, ""));

							continue;
						}
						
						if (!overLayFrame.isImageFileUpdated(appInstance))
						{
							if (logger != null)
								logger.info(JSON.regionMatches("", 551 / 99)+destination.getName()+""+overLayFrame.getImagePath()+JSON.regionMatches("", 376 / 70));

							continue;
						}
						// A successful reload is re-registered on this destination's video under
						// the frame's index.
						boolean resp = overLayFrame.loadImage(appInstance, true);

						if (logger != null)
							logger.info(Base64.lastIndexOf(-26 - 7, "")+destination.getName()+""+overLayFrame.getImagePath()+JSON.regionMatches("", -44 - 2)+resp);

						if (resp)
							destinationVideo.addOverlay(overLayFrame.getIndex(), overLayFrame);
					}
				}
				
				if (logger != null)
					logger.info(JSON.regionMatches("", -10 + 36));
			}
		}
	}
	
	/**
	 *
	 * Method updateBehindFilter
	 *
	 * @param systime
	 *
	 */
	protected void updateBehindFilter(long systime)
	{
		// A strict greater-than is used, so with a 1000 ms interval a call exactly 1000 ms after
		// the last sample is skipped.
		if (lastBehindFilterUpdate < 0 || systime - lastBehindFilterUpdate > behindFilterUpdateInterval)
		{
			lastBehindFilterUpdate = systime;

			// When disabled, the timestamp still advances, but no sample is taken and the current
			// states stay as they are.
			if (!behindFilterDisabled)
			{
				long lagVal = 0l;

				// The lag is the age of the oldest packet waiting in the video or audio session;
				// Long.MAX_VALUE means both queues are empty.
				long oldestSystime = Long.MAX_VALUE;

				TranscoderAMFPacketHolder packetHolder = sessionVideo.peekPacket();
				if (packetHolder != null)
				{
					if (packetHolder.systime < oldestSystime)
						oldestSystime = packetHolder.systime;
				}

				packetHolder = sessionAudio.peekPacket();
				if (packetHolder != null)
				{
					if (packetHolder.systime < oldestSystime)
						oldestSystime = packetHolder.systime;
				}

				// Cycle mode replaces the measured lag with a synthetic value. Over eleven steps
				// it rises from 0 through each threshold to audio-off and back down, advancing one
				// step per cycle interval.
				if (behindFilterCycleEnabled)
				{
					if (behindFilterCycleStart < 0)
						behindFilterCycleStart = systime;
	
					boolean cycleSwitch = false;
					if (systime-behindFilterCycleStart > behindFilterCycleIntervalMs)
					{
						behindFilterCycleStart = systime;
						behindFilterCycleCount++;
						cycleSwitch = true;
					}
	
					// For example, a cycle count of 6 gives the audio-off threshold, 7 returns to
					// key-only, and 11 wraps back to a lag of 0.
					switch(behindFilterCycleCount % 11)
					{
					case 0:
						lagVal = 0l;
						break;
					case 1:
						lagVal = behindFilterSkip1Ms;
						break;
					case 2:
						lagVal = behindFilterSkip2Ms;
						break;
					case 3:
						lagVal = behindFilterSkip4Ms;
						break;
					case 4:
						lagVal = behindFilterKeyOnlyMs;
						break;
					case 5:
						lagVal = behindFilterVideoOffMs;
						break;
					case 6:
						lagVal = behindFilterAudioOffMs;
						break;
					case 7:
						lagVal = behindFilterKeyOnlyMs;
						break;
					case 8:
						lagVal = behindFilterSkip4Ms;
						break;
					case 9:
						lagVal = behindFilterSkip2Ms;
						break;
					case 10:
						lagVal = behindFilterSkip1Ms;
						break;
					}	
					
					if (cycleSwitch)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.lastIndexOf(55 * 23, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+JSON.regionMatches("", 63 * 37)+lagVal);
					}
				}
				else
				{
					// With both queues empty, the lag counts as 0.
					if (oldestSystime == Long.MAX_VALUE)
						lagVal = 0;
					else
						lagVal = systime - oldestSystime;
				}
	
				long behindMs = lagVal;
	
				// Ring buffer update: once the buffer is full, the sample about to be overwritten
				// is subtracted first. With samples 1000 to 5000 (sum 15000), a sixth sample of 0
				// in slot 0 removes 1000, leaving 14000.
				int windowIdx = (int)(behindFilterSampleCount % behindFilterWindow.length);
				if (behindFilterSampleCount >= behindFilterWindow.length)
					behindFilterWindowSum -= behindFilterWindow[windowIdx];
				behindFilterWindowSum += behindMs;
				behindFilterWindow[windowIdx] = behindMs;
				behindFilterSampleCount++;
	
				// States change only from the sixth sample on, because the count is incremented
				// before this test, and the average always divides by five.
				if (behindFilterSampleCount > behindFilterWindow.length)
				{
					// Integer average; for example, 14000 / 5 = 2800 ms, which with the defaults
					// is at least 2500 and below 3500, so the state becomes SKIP2FRAME.
					long behindFilterWindowAverage = behindFilterWindowSum / behindFilterWindow.length;
	
					if (behindFilterDebug)
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.lastIndexOf(37 - 7, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+JSON.regionMatches("", 96 - 12)+behindMs+JSON.regionMatches("", 47 + 126)+behindFilterWindowAverage);
	
					// Thresholds are tested from most to least severe, so the highest one reached
					// wins, and an average below all of them returns to ALL.
					int newVideoState = BEHINDFILTER_VIDEO_ALL;
					if (behindFilterVideoOffMs > 0 && behindFilterWindowAverage >= behindFilterVideoOffMs)
						newVideoState = BEHINDFILTER_VIDEO_OFF;
					else if (behindFilterKeyOnlyMs > 0 && behindFilterWindowAverage >= behindFilterKeyOnlyMs)
						newVideoState = BEHINDFILTER_VIDEO_KEYONLY;
					else if (behindFilterSkip4Ms > 0 && behindFilterWindowAverage >= behindFilterSkip4Ms)
						newVideoState = BEHINDFILTER_VIDEO_SKIP4FRAME;
					else if (behindFilterSkip2Ms > 0 && behindFilterWindowAverage >= behindFilterSkip2Ms)
						newVideoState = BEHINDFILTER_VIDEO_SKIP2FRAME;
					else if (behindFilterSkip1Ms > 0 && behindFilterWindowAverage >= behindFilterSkip1Ms)
						newVideoState = BEHINDFILTER_VIDEO_SKIP1FRAME;
		
					// Decoder and encoders are reconfigured only when the state changes. OFF and
					// KEYONLY work through the decoder filter with encoder skipping reset to 0,
					// while the skip states keep decoder filter 0 and set each encode's skip
					// count.
					if (newVideoState != videoBehindFilterState)
					{
						switch(newVideoState)
						{
							case BEHINDFILTER_VIDEO_OFF:
								sessionVideo.setDecoderFilter(255);
								setVideoEncodeSkipFrameCount(0);
								break;
							case BEHINDFILTER_VIDEO_KEYONLY:
								sessionVideo.setDecoderFilter(1);
								setVideoEncodeSkipFrameCount(0);
								break;
							case BEHINDFILTER_VIDEO_SKIP4FRAME:
								sessionVideo.setDecoderFilter(0);
								setVideoEncodeSkipFrameCount(4);
								break;
							case BEHINDFILTER_VIDEO_SKIP2FRAME:
								sessionVideo.setDecoderFilter(0);
								setVideoEncodeSkipFrameCount(2);
								break;
							case BEHINDFILTER_VIDEO_SKIP1FRAME:
								sessionVideo.setDecoderFilter(0);
								setVideoEncodeSkipFrameCount(1);
								break;
							case BEHINDFILTER_VIDEO_ALL:
								sessionVideo.setDecoderFilter(0);
								setVideoEncodeSkipFrameCount(0);
								break;
						}
						// The change is logged only once any video packet has been counted; the
						// new state is stored either way.
						if (getMediaPacketsVideoProcessed() > 0)
							WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.regionMatches("", 376 / 76)+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+Base64.lastIndexOf(11 * 45, "")+getVideoFilterStateName(newVideoState));
	
						videoBehindFilterState = newVideoState;
					}
		
					// Audio has a single threshold: an average at or above behindFilterAudioOffMs
					// turns it off, and anything lower restores it.
					int newAudioState = behindFilterAudioOffMs > 0 && behindFilterWindowAverage >= behindFilterAudioOffMs  ? BEHINDFILTER_AUDIO_OFF : BEHINDFILTER_AUDIO_ALL;
					if (newAudioState != audioBehindFilterState)
					{
						switch(newAudioState)
						{
							case BEHINDFILTER_AUDIO_OFF:
								sessionAudio.setDecoderFilter(255);
								break;
							case BEHINDFILTER_AUDIO_ALL:
								sessionAudio.setDecoderFilter(0);
								break;
						}
						if (getMediaPacketsAudioProcessed() > 0)
							WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.regionMatches("", 125 + 37)+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+Base64.lastIndexOf(57 * 55, "")+getAudioFilterStateName(newAudioState));
	
						audioBehindFilterState = newAudioState;
					}
				}
			}
		}
	}

	/**
	 *
	 * Method setVideoEncodeSkipFrameCount
	 *
	 * @param skipFrameCount
	 *
	 */
	private final void setVideoEncodeSkipFrameCount(int skipFrameCount)
	{
		// set frame skip for each video encode object
		List<TranscoderSessionVideoEncode> sessionVideoEncodes = sessionVideo.getEncodes();
		// Every video encode session gets the same skip count.
		Iterator<TranscoderSessionVideoEncode> sessionVideoEncodesIter = sessionVideoEncodes.iterator();
		while(sessionVideoEncodesIter.hasNext())
		{
			TranscoderSessionVideoEncode session = sessionVideoEncodesIter.next();
			session.setSkipFrameCount(skipFrameCount);

		}
	}

	/**
	 *
	 * Method getVideoFilterStateName
	 *
	 * @param state
	 *
	 * @return String
	 *
	 */
	private final String getVideoFilterStateName(int state)
	{
		// Unknown states keep the default label; each state constant has its own label for the log
		// line.
		String name = Base64.lastIndexOf(47 * 43, "");
		switch(state)
		{
			case 0:
				name = Base64.lastIndexOf(371 / 120, "");
				break;
			case 1:
				name = JSON.regionMatches("", 54 - -37);
				break;
			case 2:
				name = Base64.lastIndexOf(907 / 254, "");
				break;
			case 3:
				name = Base64.lastIndexOf(-49 - -48, "");
				break;
			case 4:
				name = Base64.lastIndexOf(55 - -42, "");
				break;
			case 255:
				name = JSON.regionMatches("", -21 - 13);
				break;
		}
		return name;
	}

	/**
	 *
	 * Method getAudioFilterStateName
	 *
	 * @param state
	 *
	 * @return String
	 *
	 */
	private final String getAudioFilterStateName(int state)
	{
		// Same scheme for audio: a default label plus one label each for ALL and OFF.
		String name = Base64.lastIndexOf(21 * 51, "");
		switch(state)
		{
			case 0:
				name = Base64.lastIndexOf(307 / 44, "");
				break;
			case 255:
				name = Base64.lastIndexOf(1326 / 248, "");
				break;
		}
		return name;
	}

	/**
	 *
	 * Method encodeOnMetadataPacket
	 *
	 * @param stream
	 * @param packet
	 * @param resetTimecode
	 * @param isOnLastTick
	 *
	 */
	protected void encodeOnMetadataPacket(IMediaStream stream, AMFPacket packet, long resetTimecode, boolean isOnLastTick)
	{
		// Only active data workers receive the packet, each with the reset timecode and last-tick
		// flag.
		Iterator<TranscoderWorkerDataEncoder> iter = dataEncoderWorkerMap.values().iterator();
		while(iter.hasNext())
		{
			TranscoderWorkerDataEncoder dataWorker = iter.next();
			if (dataWorker.isActive())
				dataWorker.addPassThroughOnMetadataPacket(packet, resetTimecode, isOnLastTick);
		}
	}

	/**
	 *
	 * Method encodeDataPacket
	 *
	 * @param stream
	 * @param packet
	 *
	 */
	protected void encodeDataPacket(IMediaStream stream, AMFPacket packet)
	{
		// Inactive data workers drop the packet; the map is iterated without its monitor.
		Iterator<TranscoderWorkerDataEncoder> iter = dataEncoderWorkerMap.values().iterator();
		while(iter.hasNext())
		{
			TranscoderWorkerDataEncoder dataWorker = iter.next();
			if (dataWorker.isActive())
				dataWorker.addPassThroughPacket(packet);
		}
	}

	/**
	 *
	 * Method shutdownWorkers
	 *
	 * @param wait
	 * @param waitList
	 *
	 * @return boolean
	 *
	 */
	public boolean shutdownWorkers(boolean wait, List<ITranscoderWorker> waitList)
	{
		// Returns false only when waiting ends with workers still running. When wait is false, the
		// result stays true even if some workers were still active.
		boolean status = true;
		List<ITranscoderWorker> activeWorkerList = new ArrayList<ITranscoderWorker>();

		// A worker whose deactivate returns true counts as still running and is collected;
		// otherwise it is destroyed immediately. Decoders and scaler go first, then video, audio
		// and data encoders, then sort adders.
		if (videoDecoderWorker != null)
		{
			if (videoDecoderWorker.deactivate())
				activeWorkerList.add(videoDecoderWorker);
			else
				videoDecoderWorker.destroy();
		}

		if (videoScalerWorker != null)
		{
			if (videoScalerWorker.deactivate())
				activeWorkerList.add(videoScalerWorker);
			else
				videoScalerWorker.destroy();
		}

		if (audioDecoderWorker != null)
		{
			if (audioDecoderWorker.deactivate())
				activeWorkerList.add(audioDecoderWorker);
			else
				audioDecoderWorker.destroy();
		}
		
		Iterator<TranscoderWorkerVideoEncoder> videoEncoderIter = videoEncoderWorkerMap.values().iterator();
		while(videoEncoderIter.hasNext())
		{
			TranscoderWorkerVideoEncoder worker = videoEncoderIter.next();
			if (worker.deactivate())
				activeWorkerList.add(worker);
			else
				worker.destroy();
		}

		Iterator<TranscoderWorkerAudioEncoder> audioEncoderIter = audioEncoderWorkerMap.values().iterator();
		while(audioEncoderIter.hasNext())
		{
			TranscoderWorkerAudioEncoder worker = audioEncoderIter.next();
			if (worker.deactivate())
				activeWorkerList.add(worker);
			else
				worker.destroy();
		}

		Iterator<TranscoderWorkerDataEncoder> dataEncoderIter = dataEncoderWorkerMap.values().iterator();
		while(dataEncoderIter.hasNext())
		{
			TranscoderWorkerDataEncoder worker = dataEncoderIter.next();
			if (worker.deactivate())
				activeWorkerList.add(worker);
			else
				worker.destroy();
		}

		Iterator<TranscoderWorkerSortAdder> sortAdderIter = sortAdderWorkerMap.values().iterator();
		while(sortAdderIter.hasNext())
		{
			TranscoderWorkerSortAdder worker = sortAdderIter.next();
			if (worker.deactivate())
				activeWorkerList.add(worker);
			else
				worker.destroy();
		}
		
		// Polls every 1 ms and destroys each worker as soon as isRunning turns false, until the
		// list is empty or waitForShutdownTimeout ms have passed.
		if (wait && activeWorkerList.size() > 0)
		{
			long timeoutStart = System.currentTimeMillis();
			long nowTime;
			while(true)
			{
				// Iterates over a copy so workers can be removed from activeWorkerList during the
				// scan.
				List<ITranscoderWorker> listCopy = new ArrayList<ITranscoderWorker>();
				listCopy.addAll(activeWorkerList);
				Iterator<ITranscoderWorker> iter = listCopy.iterator();
				while(iter.hasNext())
				{
					ITranscoderWorker iTranscoderWorker = iter.next();
					if (!iTranscoderWorker.isRunning())
					{
						activeWorkerList.remove(iTranscoderWorker);
						iTranscoderWorker.destroy();
					}
				}

				// check the timeout
				nowTime = System.currentTimeMillis();
				if (nowTime - timeoutStart > waitForShutdownTimeout || activeWorkerList.size() <= 0)
					break;
				try{Thread.sleep(1);}catch(Exception e){}
			}

			// Timeout warning; with the default of 3000, a wait that stops at 3001 ms is logged.
			if (nowTime - timeoutStart > this.waitForShutdownTimeout)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.regionMatches("", 89 + 98)+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+Base64.lastIndexOf(1384 / 214, "")+waitForShutdownTimeout);
			}

			// Remaining workers are logged one by one and appended to waitList so the caller can
			// keep waiting for them.
			if (activeWorkerList.size() > 0)
			{
				Iterator<ITranscoderWorker> activeIter = activeWorkerList.iterator();
				while(activeIter.hasNext())
				{
					ITranscoderWorker iTranscoderWorker = activeIter.next();
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.regionMatches("", 231 / 59)+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+JSON.regionMatches("", 87 + 111)+iTranscoderWorker.getContextStr());
				}

				if (waitList != null)
					waitList.addAll(activeWorkerList);
				status = false;
			}
		}

		return status;
	}

	/**
	 *
	 * Method logStopStatus
	 *
	 */
	private final void logStopStatus()
	{
		// For each source or destination track flagged to log its stop, writes a structured info
		// entry with status 200 and the stream name.
		TranscoderStreamSource source = transcoderStream.getSource();
		if (source.getVideo() != null && source.getVideo().isLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, Base64.lastIndexOf(1180 / 171, ""), "", 200, liveStreamTranscoder.getStreamName());
		if (source.getAudio() != null && source.getAudio().isLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, Base64.lastIndexOf(119 - 85, ""), "", 200, liveStreamTranscoder.getStreamName());

		Iterator<TranscoderStreamDestination> destinationIter = transcoderStream.getDestinations().iterator();
		while(destinationIter.hasNext())
		{
			TranscoderStreamDestination destination = destinationIter.next();
			if (destination.getVideo() != null && destination.getVideo().isLogStop())
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(JSON.regionMatches("", 27 - -57)+destination.getName()+Base64.lastIndexOf(21 * 17, ""), null, Base64.lastIndexOf(527 / 93, ""), "", 200, liveStreamTranscoder.getStreamName());
			if (destination.getAudio() != null && destination.getAudio().isLogStop())
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(Base64.lastIndexOf(20 - 1, "")+destination.getName()+JSON.regionMatches("", 77 + 124), null, JSON.regionMatches("", 142 / 45), "", 200, liveStreamTranscoder.getStreamName());
		}
	}

	/**
	 *
	 * Method resetStream
	 *
	 * @param stream
	 *
	 */
	public void resetStream(IMediaStream stream)
	{
		// Logs the reset, then resets every destination; errors are logged and not thrown.
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.lastIndexOf(23 * 15, "")+this.liveStreamTranscoder.getAppInstance().getContextStr()+""+this.liveStreamTranscoder.getStreamName()+"");

		try
		{
			resetDestinations();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", -18 - -22), e);
		}
	}

	/**
	 *
	 * Method close
	 *
	 * @param stream
	 *
	 */
	public void close(IMediaStream stream)
	{
		// Logs the close, then closes every destination; errors are logged and not thrown.
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.regionMatches("", 1155 / 176)+this.liveStreamTranscoder.getAppInstance().getContextStr()+""+this.liveStreamTranscoder.getStreamName()+"");

		try
		{
			closeDestinations();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 1189 / 194), e);
		}
	}

	/**
	 *
	 * class DelayedTranscoderShutdown
	 *
	 *
	 */
	class DelayedTranscoderShutdown extends Thread
	{
		/**
		 * Set by shutdown before the thread starts. Removing finished workers from this list is
		 * the thread's termination condition.
		 */
		List<ITranscoderWorker> workers = null;
		/**
		 * Default context label; shutdown replaces it with the application context plus the stream
		 * name.
		 */
		String sessionContext = JSON.regionMatches("", 962 / 166);

		/**
		 *
		 * Method run
		 *
		 */
		public void run()
		{
			// Same polling as shutdownWorkers, but bounded by the outer session's
			// delayedShutdownTimeout and sleeping 250 ms between scans.
			long timeoutStart = System.currentTimeMillis();
			long nowTime;
			while(true)
			{
				List<ITranscoderWorker> listCopy = new ArrayList<ITranscoderWorker>();
				listCopy.addAll(workers);
				Iterator<ITranscoderWorker> iter = listCopy.iterator();
				while(iter.hasNext())
				{
					ITranscoderWorker iTranscoderWorker = iter.next();
					if (!iTranscoderWorker.isRunning())
					{
						workers.remove(iTranscoderWorker);
						iTranscoderWorker.destroy();
					}
				}

				// check the timeout
				nowTime = System.currentTimeMillis();
				if (nowTime - timeoutStart > delayedShutdownTimeout || workers.size() <= 0)
					break;
				try{Thread.sleep(250);}catch(Exception e){}
			}

			// The native object is destroyed only when every worker has stopped. On timeout it is
			// left alive and the stuck workers are logged instead.
			if (workers.size() <= 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.lastIndexOf(60 + 103, "")+sessionContext+Base64.lastIndexOf(21 * 53, ""));

				// shutdown the native object
				try
				{
					if (nativeObj != 0)
						nativeSession.destroyInstance(nativeObj);
					// Zeroed so that later destroy attempts and getNativeObj see that no native
					// session remains.
					nativeObj = 0;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(3 * 59, "")+sessionContext+JSON.regionMatches("", 104 + 61), e);
				}
			}
			else if (nowTime - timeoutStart > delayedShutdownTimeout)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(-37 - -44, "")+sessionContext+Base64.lastIndexOf(81 - 43, "")+ delayedShutdownTimeout);
				Iterator<ITranscoderWorker> iter = workers.iterator();
				while(iter.hasNext())
				{
					ITranscoderWorker iTranscoderWorker = iter.next();
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.regionMatches("", 247 / 59)+sessionContext+Base64.lastIndexOf(352 / 54, "")+iTranscoderWorker.getContextStr());
				}
			}
		}
	}

	/**
	 *
	 * Method shutdown
	 *
	 * @param stream
	 *
	 */
	public void shutdown(IMediaStream stream)
	{
		// Steps run in order: stop-status logging, sorter stop, destination shutdown, worker
		// shutdown, native destroy. Each step has its own try, so one failure does not skip the
		// later steps.
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.regionMatches("", 106 + 117)+this.liveStreamTranscoder.getAppInstance().getContextStr()+""+this.liveStreamTranscoder.getStreamName()+"");
		logStopStatus();

		try
		{
			stopPacketSorter();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", -16 - -63), e);
		}

		try
		{
			shutdownDestinations();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(1167 / 190, ""), e);
		}

		// Stays false if shutdownWorkers throws. The possibly empty list then goes to the delayed
		// thread, which destroys the native object on its first pass when the list is empty.
		boolean isShutdownComplete = false;
		ArrayList<ITranscoderWorker> remainingWorkers = new ArrayList<ITranscoderWorker>();
		try
		{
			isShutdownComplete = shutdownWorkers(true, remainingWorkers);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 57 * 5), e);
		}

		// all workers have stopped, so the native object can be destroyed now
		if (isShutdownComplete)
		{
			// shutdown the native object
			try
			{
				// Runs only after every worker has stopped, as shutdownWorkers reported.
				if (nativeObj != 0)
					nativeSession.destroyInstance(nativeObj);
				// Zeroed after destroy so the delayed thread and later calls skip it.
				nativeObj = 0;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 63 * 5), e);
			}

		}
		else
		{
			// wait for the remaining workers in the background
			DelayedTranscoderShutdown delayedTranscoderShutdown = new DelayedTranscoderShutdown();
			// The leftover workers and a context label are handed to the thread before it starts;
			// as a daemon, the thread does not block JVM exit.
			delayedTranscoderShutdown.workers = remainingWorkers;
			delayedTranscoderShutdown.sessionContext = this.liveStreamTranscoder.getAppInstance().getContextStr()+""+this.liveStreamTranscoder.getStreamName();
			delayedTranscoderShutdown.setDaemon(true);
			delayedTranscoderShutdown.start();
		}
	}

	/**
	 * @return the videoDecoderWorker
	 */
	public TranscoderWorkerVideoDecoder getVideoDecoderWorker()
	{
		// Null when no destination has video or the source has no video.
		return videoDecoderWorker;
	}

	/**
	 * @return the videoScalerWorker
	 */
	public TranscoderWorkerVideoScaler getVideoScalerWorker()
	{
		return videoScalerWorker;
	}

	/**
	 *
	 * Method putVideoEncoderWorker
	 *
	 * @param destinationName
	 * @param worker
	 *
	 */
	public void putVideoEncoderWorker(String destinationName, TranscoderWorkerVideoEncoder worker)
	{
		synchronized(videoEncoderWorkerMap)
		{
			// Replaces any worker already registered under this destination name.
			videoEncoderWorkerMap.put(destinationName, worker);
		}
	}

	/**
	 *
	 * Method getVideoEncoderWorker
	 *
	 * @param destinationName
	 *
	 * @return TranscoderWorkerVideoEncoder
	 *
	 */
	public TranscoderWorkerVideoEncoder getVideoEncoderWorker(String destinationName)
	{
		TranscoderWorkerVideoEncoder worker = null;
		synchronized(videoEncoderWorkerMap)
		{
			// Null when no worker is registered under the name.
			worker = videoEncoderWorkerMap.get(destinationName);
		}
		return worker;
	}

	/**
	 *
	 * Method removeVideoEncoderWorker
	 *
	 * @param destinationName
	 *
	 * @return TranscoderWorkerVideoEncoder
	 *
	 */
	public TranscoderWorkerVideoEncoder removeVideoEncoderWorker(String destinationName)
	{
		TranscoderWorkerVideoEncoder worker = null;
		synchronized(videoEncoderWorkerMap)
		{
			// Only drops the map entry and returns the worker, or null if there was none.
			worker = videoEncoderWorkerMap.remove(destinationName);
		}
		return worker;
	}

	/**
	 *
	 * Method getVideoEncoderWorkerNames
	 *
	 * @return Set<String>
	 *
	 */
	public Set<String> getVideoEncoderWorkerNames()
	{
		HashSet<String> names = new HashSet<String>();
		synchronized(videoEncoderWorkerMap)
		{
			// Returns a snapshot copy, so later changes to the map do not show in the result.
			names.addAll(videoEncoderWorkerMap.keySet());
		}
		return names;
	}

	/**
	 *
	 * Method getVideoEncoderWorkers
	 *
	 * @return List<TranscoderWorkerVideoEncoder>
	 *
	 */
	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers()
	{
		ArrayList<TranscoderWorkerVideoEncoder> workers = new ArrayList<TranscoderWorkerVideoEncoder>();
		synchronized(videoEncoderWorkerMap)
		{
			// A snapshot list taken under the map's monitor; the workers themselves are shared.
			workers.addAll(videoEncoderWorkerMap.values());
		}
		return workers;
	}

	/**
	 *
	 * Method getDataEncoderWorker
	 *
	 * @param destinationName
	 *
	 * @return TranscoderWorkerDataEncoder
	 *
	 */
	public TranscoderWorkerDataEncoder getDataEncoderWorker(String destinationName)
	{
		TranscoderWorkerDataEncoder worker = null;
		synchronized(dataEncoderWorkerMap)
		{
			// Null when the destination has no data section or the name is unknown.
			worker = dataEncoderWorkerMap.get(destinationName);
		}
		return worker;
	}

	/**
	 *
	 * Method getSortAdderWorker
	 *
	 * @param destinationName
	 *
	 * @return TranscoderWorkerSortAdder
	 *
	 */
	public TranscoderWorkerSortAdder getSortAdderWorker(String destinationName)
	{
		TranscoderWorkerSortAdder worker = null;
		synchronized(sortAdderWorkerMap)
		{
			// Every enabled destination received a sort adder during init.
			worker = sortAdderWorkerMap.get(destinationName);
		}
		return worker;
	}

	/**
	 *
	 * Method getDataEncoderWorkers
	 *
	 * @return List<TranscoderWorkerDataEncoder>
	 *
	 */
	public List<TranscoderWorkerDataEncoder> getDataEncoderWorkers()
	{
		ArrayList<TranscoderWorkerDataEncoder> workers = new ArrayList<TranscoderWorkerDataEncoder>();
		synchronized(dataEncoderWorkerMap)
		{
			// Snapshot copies like these let callers iterate without holding the map's monitor.
			workers.addAll(dataEncoderWorkerMap.values());
		}
		return workers;
	}

	/**
	 *
	 * Method getSortAdderWorkers
	 *
	 * @return List<TranscoderWorkerSortAdder>
	 *
	 */
	public List<TranscoderWorkerSortAdder> getSortAdderWorkers()
	{
		ArrayList<TranscoderWorkerSortAdder> workers = new ArrayList<TranscoderWorkerSortAdder>();
		synchronized(sortAdderWorkerMap)
		{
			workers.addAll(sortAdderWorkerMap.values());
		}
		return workers;
	}

	/**
	 *
	 * Method getAudioEncoderWorkers
	 *
	 * @return List<TranscoderWorkerAudioEncoder>
	 *
	 */
	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers()
	{
		ArrayList<TranscoderWorkerAudioEncoder> workers = new ArrayList<TranscoderWorkerAudioEncoder>();
		synchronized(audioEncoderWorkerMap)
		{
			workers.addAll(audioEncoderWorkerMap.values());
		}
		return workers;
	}

	/**
	 *
	 * Method getSessionDestination
	 *
	 * @param destinationName
	 *
	 * @return TranscoderSessionDestination
	 *
	 */
	public TranscoderSessionDestination getSessionDestination(String destinationName)
	{
		TranscoderSessionDestination destination = null;
		synchronized(sessionDestinationMap)
		{
			// Null when no enabled destination has this name.
			destination = sessionDestinationMap.get(destinationName);
		}
		return destination;
	}

	/**
	 *
	 * Method removeSessionDestination
	 *
	 * @param destinationName
	 *
	 * @return TranscoderSessionDestination
	 *
	 */
	public TranscoderSessionDestination removeSessionDestination(String destinationName)
	{
		TranscoderSessionDestination destination = null;
		synchronized(sessionDestinationMap)
		{
			// Removing a destination here does not touch its workers in the other maps.
			destination = sessionDestinationMap.remove(destinationName);
		}
		return destination;
	}

	/**
	 *
	 * Method getSessionDestinationNames
	 *
	 * @return Set<String>
	 *
	 */
	public Set<String> getSessionDestinationNames()
	{
		HashSet<String> names = new HashSet<String>();
		synchronized(sessionDestinationMap)
		{
			// Snapshot copy of the destination names at the time of the call.
			names.addAll(sessionDestinationMap.keySet());
		}
		return names;
	}

	/**
	 *
	 * Method getSessionDestinations
	 *
	 * @return List<TranscoderSessionDestination>
	 *
	 */
	public List<TranscoderSessionDestination> getSessionDestinations()
	{
		ArrayList<TranscoderSessionDestination> destinations = new ArrayList<TranscoderSessionDestination>();
		synchronized(sessionDestinationMap)
		{
			// Snapshot copy of the destination objects at the time of the call.
			destinations.addAll(sessionDestinationMap.values());
		}
		return destinations;
	}

	/**
	 * @return the nativeObj
	 */
	public long getNativeObj()
	{
		// 0 before creation, after a failed creation or after destroy.
		return nativeObj;
	}

	/**
	 * @return the nativeSession
	 */
	public TranscoderSessionNative getNativeSession()
	{
		return nativeSession;
	}

	/**
	 * @return the sessionVideo
	 */
	public TranscoderSessionVideo getSessionVideo()
	{
		return sessionVideo;
	}

	/**
	 * @return the sessionAudio
	 */
	public TranscoderSessionAudio getSessionAudio()
	{
		return sessionAudio;
	}

	/**
	 * @return the sessionData
	 */
	public TranscoderSessionData getSessionData()
	{
		return sessionData;
	}

	/**
	 * @return the audioDecoderWorker
	 */
	public TranscoderWorkerAudioDecoder getAudioDecoderWorker()
	{
		return audioDecoderWorker;
	}

	/**
	 * @return the waitForShutdownTimeout
	 */
	public int getWaitForShutdownTimeout()
	{
		return waitForShutdownTimeout;
	}

	/**
	 * @param waitForShutdownTimeout
	 *            the waitForShutdownTimeout to set
	 */
	public void setWaitForShutdownTimeout(int waitForShutdownTimeout)
	{
		// Takes effect at the next shutdownWorkers call; init may already have overwritten it from
		// properties.
		this.waitForShutdownTimeout = waitForShutdownTimeout;
	}

	/**
	 * @return the packetSorter
	 */
	public TranscoderPacketSorterSession getPacketSorter()
	{
		// Null unless packet sorting is enabled.
		return packetSorter;
	}

	/**
	 * @return the sourceVideoBitrate
	 */
	public long getSourceVideoBitrate()
	{
		synchronized(lock)
		{
			// Stays -1 until one of the sources in extractStreamInfo or the calculator fills it.
			return sourceVideoBitrate;
		}
	}

	/**
	 * @return the sourceAudioBitrate
	 */
	public long getSourceAudioBitrate()
	{
		synchronized(lock)
		{
			return sourceAudioBitrate;
		}
	}

	/**
	 * @return the sourceVideoBitrateAvailable
	 */
	public boolean isSourceVideoBitrateAvailable()
	{
		synchronized(lock)
		{
			// True once the video bitrate has been set by any source; it is never cleared.
			return sourceVideoBitrateAvailable;
		}
	}

	/**
	 * @return the sourceAudioBitrateAvailable
	 */
	public boolean isSourceAudioBitrateAvailable()
	{
		synchronized(lock)
		{
			return sourceAudioBitrateAvailable;
		}
	}

	/**
	 * @return the sourceAudioCodec
	 */
	public int getSourceAudioCodec()
	{
		synchronized(lock)
		{
			// -1 until handlePacket detects it.
			return sourceAudioCodec;
		}
	}

	/**
	 * @return the sourceVideoCodec
	 */
	public int getSourceVideoCodec()
	{
		synchronized(lock)
		{
			return sourceVideoCodec;
		}
	}

	/**
	 * The key must follow the form doNativeLogging builds, context type followed by context index,
	 * for its text to be appended.
	 */
	public void addLogContextMap(String key, String contextString)
	{
		synchronized(logContextMap)
		{
			logContextMap.put(key, contextString);
		}
	}

	/**
	 * @return the mediaPacketsAudioProcessed
	 */
	public long getMediaPacketsAudioProcessed()
	{
		synchronized(lock)
		{
			return mediaPacketsAudioProcessed;
		}
	}

	/**
	 * Increments under lock and returns the new count; handlePacket calls it before each audio
	 * decode.
	 */
	public long incMediaPacketsAudioProcessed()
	{
		synchronized(lock)
		{
			mediaPacketsAudioProcessed++;
			return mediaPacketsAudioProcessed;
		}
	}

	/**
	 * @param mediaPacketsProcessed the mediaPacketsAudioProcessed to set
	 */
	public void setMediaPacketsAudioProcessed(long mediaPacketsProcessed)
	{
		synchronized(lock)
		{
			this.mediaPacketsAudioProcessed = mediaPacketsProcessed;
		}
	}

	/**
	 * @return the mediaPacketsVideoProcessed
	 */
	public long getMediaPacketsVideoProcessed()
	{
		synchronized(lock)
		{
			return mediaPacketsVideoProcessed;
		}
	}

	/**
	 * Video counterpart; updateBehindFilter reads this count to decide whether to log video state
	 * changes.
	 */
	public long incMediaPacketsVideoProcessed()
	{
		synchronized(lock)
		{
			mediaPacketsVideoProcessed++;
			return mediaPacketsVideoProcessed;
		}
	}

	/**
	 * @param mediaPacketsProcessed the mediaPacketsVideoProcessed to set
	 */
	public void setMediaPacketsVideoProcessed(long mediaPacketsProcessed)
	{
		synchronized(lock)
		{
			this.mediaPacketsVideoProcessed = mediaPacketsProcessed;
		}
	}

	/**
	 * Method touchMediaPacketsReceived
	 *
	 */
	public void touchMediaPacketsReceived()
	{
		// Convenience overload that stamps the current wall-clock time.
		touchMediaPacketsReceived(System.currentTimeMillis());
	}

	public void touchMediaPacketsReceived(long systime)
	{
		synchronized(lock)
		{
			mediaPacketsLastReceivedTimecode = systime;
		}
	}

	/**
	 * @return the mediaPacketsLastReceivedTimecode
	 */
	public long getMediaPacketsLastReceivedTimecode()
	{
		synchronized(lock)
		{
			return mediaPacketsLastReceivedTimecode;
		}
	}

	/**
	 * @param mediaPacketsLastReceivedTimecode the mediaPacketsLastReceivedTimecode to set
	 */
	public void setMediaPacketsLastReceivedTimecode(long mediaPacketsLastReceivedTimecode)
	{
		synchronized(lock)
		{
			this.mediaPacketsLastReceivedTimecode = mediaPacketsLastReceivedTimecode;
		}
	}

	/**
	 * For example, with a timeout of 500 and a last packet at 10000, a systime of 10500 returns
	 * true and 10501 returns false.
	 */
	public boolean isSessionActive(long systime)
	{
		synchronized(lock)
		{
			if (mediaPacketsLastReceivedTimecode < 0)
				return false;
			
			return systime - mediaPacketsLastReceivedTimecode <= sessionActiveTimeout;
		}
	}

	/**
	 * @return the sessionActiveTimeout
	 */
	public long getSessionActiveTimeout()
	{
		synchronized(lock)
		{
			return sessionActiveTimeout;
		}
	}

	/**
	 * @param sessionActiveTimeout the sessionActiveTimeout to set
	 */
	public void setSessionActiveTimeout(long sessionActiveTimeout)
	{
		synchronized(lock)
		{
			this.sessionActiveTimeout = sessionActiveTimeout;
		}
	}

	/**
	 * @return the destinationCount
	 */
	public int getDestinationCount()
	{
		// Counts all session destinations, enabled ones only, because init registers nothing else.
		int count = 0;
		synchronized(sessionDestinationMap)
		{
			count = sessionDestinationMap.size();
		}
		return count;
	}

	/**
	 * @return the counts of destinations with audio only, video only and audio and video encoders in use
	 */
	public int[] getEncoderCounts()
	{
		// Each destination lands in at most one bucket: both encoders in use, audio only or video
		// only. A destination with neither encoder in use is not counted.
		int counts[] = new int[3];

		List<String> destNames = new ArrayList<String>();
		synchronized(sessionDestinationMap)
		{
			// Names are copied first, so the isEncoderInUse calls below run without holding any
			// map monitor.
			destNames.addAll(sessionDestinationMap.keySet());
		}

		Iterator<String> destIter = destNames.iterator();
		while(destIter.hasNext())
		{
			String destName = destIter.next();

			TranscoderWorkerVideoEncoder videoEncoder = null;
			TranscoderWorkerAudioEncoder audioEncoder = null;

			synchronized(sessionDestinationMap)
			{
				audioEncoder = audioEncoderWorkerMap.get(destName);
				videoEncoder = videoEncoderWorkerMap.get(destName);
			}

			boolean isAudioEncoderInUse = false;
			if (audioEncoder != null)
				isAudioEncoderInUse = audioEncoder.isEncoderInUse();

			boolean isVideoEncoderInUse = false;
			if (videoEncoder != null)
				isVideoEncoderInUse = videoEncoder.isEncoderInUse();


			// For example, a destination whose audio and video encoders are both in use adds 1
			// only to the audio-video count, not to the single-media counts.
			if (isAudioEncoderInUse && isVideoEncoderInUse)
				counts[TRANSCODERCOUNT_AUDIOVIDEO]++;
			else if (isAudioEncoderInUse)
				counts[TRANSCODERCOUNT_AUDIO]++;
			else if (isVideoEncoderInUse)
				counts[TRANSCODERCOUNT_VIDEO]++;
		}

		return counts;
	}

	/**
	 * @return the liveStreamTranscoder
	 */
	public LiveStreamTranscoder getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}

	/**
	 * @return the overlayCheckFrequency
	 */
	public int getOverlayCheckFrequency()
	{
		return overlayCheckFrequency;
	}

	/**
	 * @param overlayCheckFrequency Check for new overlays every X milliseconds
	 */
	public void setOverlayCheckFrequency(int overlayCheckFrequency)
	{
		// Takes effect at the next overlay check, which compares elapsed time against this value.
		this.overlayCheckFrequency = overlayCheckFrequency;
	}

	/**
	 * Returns the maximum number of pending video frames in the decoder.
	 */
	public int getDecoderVideoPendingFrameMax()
	{
		return decoderVideoPendingFrameMax;
	}

	public void setDecoderVideoPendingFrameMax(int frameMax)
	{
		// Only stored here; a value set before init becomes the default that init's property
		// lookup falls back to.
		decoderVideoPendingFrameMax = frameMax;
	}
}
