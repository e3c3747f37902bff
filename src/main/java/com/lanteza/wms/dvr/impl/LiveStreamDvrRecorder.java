/*
 * Records a live stream into DVR chunks: packets go from internalHandlePacket to a
 * DvrPacketHandler, which calls back into this recorder as its IDvrPacketWriter through
 * startChunk, addToChunk and endChunk. startChunk creates three pending holders (audio type 8,
 * video type 9, data type 18), addToChunk files each incoming holder into the matching one and
 * fixes its first timecodes, and endChunk works out per-track durations, hands the holders to the
 * DVR manager and clears them. Settings are read in init and pushed to the handler by
 * applyConfiguration, which runs again when a reset replaces the handler. Packets and metadata are
 * dropped while the license holder is missing or invalid.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter
{
	private static final Class<LiveStreamDvrRecorder> LOG_CLASS = LiveStreamDvrRecorder.class;

	private static boolean debug = false;

	/**
	 * Number of stored chunks logged at info level; 0 removes the cap. With the default of 10,
	 * logging happens while the counter is 0 through 10, so eleven chunks, until resetStream
	 * clears the counter.
	 */
	private int logChunkLimit = 10;

	// minimum in MS between chunks
	private int chunkDurationMinimum = 1500;

	private int packetDurationMaximum = 5000;

	private int chunkTargetDuration = 2000;

	private int audioGroupCount = 3;

	/**
	 * Passed to the packet handler and logged at init; not used elsewhere here.
	 */
	private int waitForCodecTime = 8000;

	private int maxSaveHolderSize = 500;

	/**
	 * A computed chunk duration above this many milliseconds (60 seconds by default) makes
	 * endChunk recalculate it from the packet durations.
	 */
	private int maxChunkDelta = 60000;

	/**
	 * When the audio and video end timecodes differ by more than this many milliseconds, both
	 * tracks' durations are recalculated in endChunk.
	 */
	private int maxAvDrift = 500;

	/**
	 * Caps the number of duration-adjustment warnings; a negative value removes the cap (see
	 * canLogWarning).
	 */
	private int maxWarnings = 30;

	private int warningCount = 0;

	private boolean debugRawPackets = false;

	private boolean debugTossedHolders = false;

	private int debugRawPacketLimit = 200;

	/**
	 * Passed to the handler; a positive value is also logged at init.
	 */
	private int packetSortTime = 0;

	private DvrPacketHandler packetHandler = new DvrPacketHandler();

	private int loggedChunkCount = 0;

	/**
	 * Handed to the packet handler by applyConfiguration, so chunk callbacks come back to this
	 * object.
	 */
	private IDvrPacketWriter chunkWriter = this;

	/**
	 * Pending holders for the chunk being built: created by startChunk, filled by addToChunk,
	 * handed on and cleared by endChunk, and cleared by resetStream.
	 */
	protected DvrPacketHolder pendingVideoPackets = null;

	protected DvrPacketHolder pendingAudioPackets = null;

	protected DvrPacketHolder pendingDataPackets = null;

	/**
	 * Codec details are logged once, on the first endChunk; resetStream does not set this back.
	 */
	private boolean firstChunk = true;

	/**
	 * Checked on each packet and metadata call; when invalid, input is dropped before any
	 * processing.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();

	private boolean chunkBreakOnPts = true;

	public LiveStreamDvrRecorder() throws LicensingException
	{
		super();
	}

	@Override
	public void init(String recorderName, String recorderKey, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		// Base initialisation runs before any property is read.
		super.init(recorderName, recorderKey, appInstance, dvrRecorderItem);

		// read properties
		WMSProperties props = getProperties();
		// Each setting is read with the field's current value as the default, so an absent
		// property keeps the value assigned above.
		logChunkLimit = props.getPropertyInt(JSON.regionMatches("", 483 / 121), logChunkLimit);
		packetSortTime = props.getPropertyInt(JSON.regionMatches("", 459 / 143), packetSortTime);
		chunkDurationMinimum = props.getPropertyInt(JSON.regionMatches("", 811 / 139), chunkDurationMinimum);
		packetDurationMaximum = props.getPropertyInt(Base64.lastIndexOf(125 - 43, ""), packetDurationMaximum);
		chunkTargetDuration = props.getPropertyInt(Base64.lastIndexOf(1741 / 250, ""), chunkTargetDuration);
		waitForCodecTime = props.getPropertyInt(JSON.regionMatches("", 59 + 88), waitForCodecTime);
		maxSaveHolderSize = props.getPropertyInt(JSON.regionMatches("", 29 * 57), maxSaveHolderSize);
		maxChunkDelta = props.getPropertyInt(Base64.lastIndexOf(8 - 17, ""), maxChunkDelta);
		maxAvDrift = props.getPropertyInt(Base64.lastIndexOf(-1 - 9, ""), maxAvDrift);
		maxWarnings = props.getPropertyInt(Base64.lastIndexOf(81 + 95, ""), maxWarnings);
		// The capability flags belong to the base class and are overwritten here before
		// applyConfiguration passes them to the handler.
		super.canRecordAudio = props.getPropertyBoolean(JSON.regionMatches("", 51 * 25), super.canRecordAudio);
		super.canRecordVideo = props.getPropertyBoolean(JSON.regionMatches("", 31 * 3), super.canRecordVideo);
		super.canRecordData = props.getPropertyBoolean(JSON.regionMatches("", 11 - -12), super.canRecordData);

		// Having neither audio nor video only logs an error; initialisation carries on.
		if (!super.canRecordAudio && !super.canRecordVideo)
			WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(JSON.regionMatches("", 92 + 6), getContextStr()));

		String rawPacketTraceFilter = props.getPropertyStr(JSON.regionMatches("", 41 * 43), null);

		debugRawPackets = props.getPropertyBoolean(Base64.lastIndexOf(31 * 11, ""), debugRawPackets);
		// With a filter set, raw packet tracing stays on only for a recorder whose name equals or
		// matches the filter; with no filter it applies to every recorder.
		if (debugRawPackets && !StringUtils.isEmpty(rawPacketTraceFilter))
			debugRawPackets = matchesFilter(recorderName, rawPacketTraceFilter);
		debugRawPacketLimit = props.getPropertyInt(JSON.regionMatches("", 123 - 103), debugRawPacketLimit);

		debugTossedHolders = props.getPropertyBoolean(Base64.lastIndexOf(7 - 36, ""), debugTossedHolders);

		chunkBreakOnPts = props.getPropertyBoolean(JSON.regionMatches("", 43 - -21), chunkBreakOnPts);

		chunkBreakOnPts = props.getPropertyBoolean(JSON.regionMatches("", 4 + 123), chunkBreakOnPts);

		audioGroupCount = props.getPropertyInt(JSON.regionMatches("", 45 * 43), audioGroupCount);

		// Must come after all reads so the handler receives the final values.
		applyConfiguration();
		WMSLogger logger = WMSLoggerFactory.getLogger(LOG_CLASS);
		if (packetSortTime > 0)
			logger.info(Base64.lastIndexOf(29 * 25, "") + getContextStr() + JSON.regionMatches("", -3 - 58) + packetSortTime + Base64.lastIndexOf(271 / 87, ""));
		logger.info(JSON.regionMatches("", 14 + 80) + getContextStr() + JSON.regionMatches("", -21 - -17) + chunkTargetDuration + JSON.regionMatches("", 684 / 205));
		logger.info(JSON.regionMatches("", 92 + 127) + getContextStr() + Base64.lastIndexOf(1268 / 193, "") + waitForCodecTime + Base64.lastIndexOf(231 / 76, ""));
		logger.info(Base64.lastIndexOf(50 - 43, "") + getContextStr() + Base64.lastIndexOf(192 / 35, "") + canRecordAudio());
		logger.info(Base64.lastIndexOf(1028 / 221, "") + getContextStr() + Base64.lastIndexOf(75 + 55, "") + canRecordVideo());
		logger.info(JSON.regionMatches("", 1 - -2) + getContextStr() + Base64.lastIndexOf(32 + 106, "") + canRecordData());
	}

	/**
	 * True for an empty pattern, an exact name match or a regular-expression match. The literal
	 * comparison runs first, so a name that is not valid regex syntax can still match; an
	 * exception from String.matches counts as no match.
	 */
	private final boolean matchesFilter(String recorderName, String re)
	{
		if (StringUtils.isEmpty(re))
			return true;

		if (re.equals(recorderName))
			return true;

		try
		{
			if (recorderName.matches(re))
				return true;
		}
		catch (Exception ex)
		{
			return false;
		}

		return false;
	}

	/**
	 * Copies every setting to the current packet handler. Runs from init and again after
	 * internalResetStream creates a new handler, which has received none of these settings.
	 */
	private final void applyConfiguration()
	{

		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationMinimum(chunkDurationMinimum);
		packetHandler.setChunkTargetDuration(chunkTargetDuration);
		packetHandler.setPacketDurationMaximum(packetDurationMaximum);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPts);
		packetHandler.initCapabilities(canRecordAudio(), canRecordVideo(), canRecordData());
		packetHandler.setContextString(getContextStr());
		packetHandler.setDebugRawPackets(debugRawPackets, debugRawPacketLimit);
		packetHandler.setDebugTossedHolders(debugTossedHolders);
	}

	public void internalStartStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.regionMatches("", -62 - -44) + stream.getContextStr() + "");

		// The handler is started with the argument, while the base startStream receives the base
		// class's own stream field.
		packetHandler.startStream(stream);
		startStream(super.stream);
	}

	/**
	 * Replaces the handler, discarding whatever state it held, configures the new one, then clears
	 * pending holders and the manager's stream state.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.regionMatches("", 61 * 17) + stream.getContextStr() + "");

		packetHandler = new DvrPacketHandler();
		applyConfiguration();
		resetStream();
	}

	public void resetStream()
	{
		// Held under the base lock so a reset cannot interleave with endChunk handing holders to
		// the manager.
		synchronized (super.lock)
		{
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;

			// Resetting the counter re-enables per-chunk logging for the next logChunkLimit
			// chunks.
			loggedChunkCount = 0;

			if (super.dvrManager != null)
				super.dvrManager.resetStream();
		}
	}

	public void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
		if (licenseHolder == null || !licenseHolder.isValid())
			return;

		long nowMs = System.currentTimeMillis();
		// Activity time is recorded before the packet is handed to the handler.
		touch(nowMs);

		packetHandler.handlePacket(stream, packet);
	}

	@Override
	public void sendOnMetadata(long timecode, AMFPacket packet)
	{
		if (licenseHolder == null || !licenseHolder.isValid())
			return;

		long nowMs = System.currentTimeMillis();
		touch(nowMs);

		if (debug)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(JSON.regionMatches("", 61 + 109) + timecode + Base64.lastIndexOf(1345 / 214, "") + packet);

		// A null packet still counts as activity, since touch has already run.
		if (packet == null)
			return;

		synchronized (super.lock)
		{
			if (super.dvrManager != null)
			{
				// Metadata can itself start recording when the recorder is set to start on
				// startup; it is stored with both the stream timecode and the wall-clock time.
				if (!isRecording() && this.shouldStartRecordingOnStartup())
					startRecording();

				if (isRecording())
					super.dvrManager.storeOnMetadata(timecode, nowMs, packet);
			}
		}
	}

	/**
	 * Holders are created only when absent, so a repeated call keeps holders already being filled.
	 * Their UTC timecode is the wall-clock time of the call, and the data holder gets no codec.
	 */
	@Override
	public void startChunk(int chunkType, int videoCodecId, int audioCodecId, long packetTimecode, long packetTimecodeUTC)
	{
		long nowMs = System.currentTimeMillis();

		if (debug)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(Base64.lastIndexOf(110 - 19, "") + packetTimecode + Base64.lastIndexOf(1444 / 215, "") + super.recordingStreamName + JSON.regionMatches("", -65 - -24) + videoCodecId + Base64.lastIndexOf(1 - -62, "") + audioCodecId);

		if (pendingAudioPackets == null)
		{
			pendingAudioPackets = new DvrPacketHolder();
			pendingAudioPackets.setUtcTimecode(nowMs);
			pendingAudioPackets.setType(8);
			pendingAudioPackets.setCodec(audioCodecId);
		}

		if (pendingVideoPackets == null)
		{
			pendingVideoPackets = new DvrPacketHolder();
			pendingVideoPackets.setUtcTimecode(nowMs);
			pendingVideoPackets.setType(9);
			pendingVideoPackets.setCodec(videoCodecId);
		}

		if (pendingDataPackets == null)
		{
			pendingDataPackets = new DvrPacketHolder();
			pendingDataPackets.setUtcTimecode(nowMs);
			pendingDataPackets.setType(18);
		}
	}

	/**
	 * Builds one video and one audio message, using a codecs string when codec info is known (for
	 * video only ids 7 and 12) and the numeric id otherwise. Warnings follow: audio id 2 whose
	 * object type is not 34; audio id 10 with more than 2 channels or above 48000 Hz (6 channels
	 * warns, stereo at 44100 does not); video id 7 with profile above 77 or level above 31; any
	 * other video id or audio id besides 10 and 2; and finally a missing audio track, else a
	 * missing video track.
	 */
	private final void logCodecInfo(DvrPacketHolder pendingAudioPackets, DvrPacketHolder pendingVideoPackets)
	{
		int audioCodecId = -1;
		int videoCodecId = -1;

		MediaCodecInfoAudio audioCodecInfo = null;
		MediaCodecInfoVideo videoCodecInfo = null;

		if (pendingAudioPackets != null)
		{
			audioCodecId = pendingAudioPackets.getCodec();
			audioCodecInfo = (MediaCodecInfoAudio) pendingAudioPackets.getCodecInfo();
		}

		if (this.pendingVideoPackets != null)
		{
			videoCodecId = this.pendingVideoPackets.getCodec();
			videoCodecInfo = (MediaCodecInfoVideo) this.pendingVideoPackets.getCodecInfo();
		}

		WMSLogger logger = WMSLoggerFactory.getLogger(LOG_CLASS);

		String msg = JSON.regionMatches("", 19 * 63) + getContextStr() + "";
		String vcsid = "";
		String acsid = "";
		String vcs = videoCodecInfo == null ? "" : Base64.lastIndexOf(7 * 31, "") + videoCodecInfo.toString();
		String acs = audioCodecInfo == null ? "" : Base64.lastIndexOf(62 - -63, "") + audioCodecInfo.toString();

		String vmsg;
		if (videoCodecId == -1)
		{
			vmsg = msg + Base64.lastIndexOf(1270 / 233, "");
			vcs = "";
		}
		else
		{
			String vcodecs = null;
			if ((videoCodecId == 7 || videoCodecId == 12) && videoCodecInfo != null)
				vcodecs = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecInfo, 1);

			vmsg = msg + vcsid + (vcodecs != null ? vcodecs : Base64.lastIndexOf(50 + 123, "") + videoCodecId) + acsid;
		}

		String amsg;
		if (audioCodecId == -1)
		{
			amsg = msg + Base64.lastIndexOf(725 / 131, "");
			acs = "";
		}
		else
		{
			String acodecs = null;
			if (audioCodecInfo != null)
				acodecs = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioCodecInfo, 1);

			amsg = msg + acsid + (acodecs != null ? acodecs : JSON.regionMatches("", 56 - -30) + audioCodecId) + acsid;
		}

		if (videoCodecId == 7)
			logger.info(vmsg + Base64.lastIndexOf(431 / 75, "") + vcs);
		else
			logger.info(vmsg);

		if (audioCodecId == 10)
			logger.info(amsg + JSON.regionMatches("", 21 * 63) + acs);
		else if (audioCodecId == 2)
			logger.info(amsg + Base64.lastIndexOf(7 * 29, "") + acs);
		else
			logger.info(amsg);

		if (audioCodecId == 2)
		{
			if (audioCodecInfo != null && audioCodecInfo.getAudioObjectType() != 34)
				logger.warn(amsg + JSON.regionMatches("", 27 * 33));
		}

		if (audioCodecId == 10)
		{
			if (audioCodecInfo != null && (audioCodecInfo.getAudioChannels() > 2 || audioCodecInfo.getAudioSampleFrequency() > 48000))
				logger.warn(amsg + JSON.regionMatches("", -39 - -63) + acs);
		}
		if (videoCodecId == 7)
		{
			if (videoCodecInfo != null && (videoCodecInfo.getVideoProfile() > 77 || videoCodecInfo.getVideoLevel() > 31))
				logger.warn(vmsg + JSON.regionMatches("", -49 - 21) + vcs);
		}

		if (videoCodecId != -1 && videoCodecId != 7)
			logger.warn(vmsg + Base64.lastIndexOf(-18 - -26, "") + vcs);
		if (audioCodecId != -1 && (audioCodecId != 10 && audioCodecId != 2))
			logger.warn(amsg + Base64.lastIndexOf(1 - -31, "") + acs);

		if (audioCodecId == -1)
			logger.warn(amsg + Base64.lastIndexOf(-42 - -47, ""));
		else if (videoCodecId == -1)
			logger.warn(vmsg + JSON.regionMatches("", 11 * 43));
	}

	@Override
	public void endChunk(long videoTimecode, long audioTimecode)
	{
		if (firstChunk)
		{
			logCodecInfo(pendingAudioPackets, pendingVideoPackets);
			firstChunk = false;
		}

		// End of audio is the audio holder's first timecode plus its duration.
		long aTimecode = getEndTimecode(audioTimecode, pendingAudioPackets);

		synchronized (super.lock)
		{
			DvrPacketHolder vPackets = null;
			DvrPacketHolder aPackets = null;
			DvrPacketHolder dPackets = null;

			int vDuration = -1;
			int aDuration = -1;
			int dDuration = -1;

			boolean hasVideo = pendingVideoPackets != null && pendingVideoPackets.getPacketCount() > 0;
			boolean hasAudio = pendingAudioPackets != null && pendingAudioPackets.getPacketCount() > 0;
			boolean hasData = pendingDataPackets != null && pendingDataPackets.getPacketCount() > 0;

			if (super.dvrManager != null)
			{
				if (hasVideo)
				{
					vPackets = pendingVideoPackets;
					// calculated end timecode - first timecode
					vDuration = (int) (videoTimecode - pendingVideoPackets.getPacketTimecode());
					boolean recalcDuration = false;

					// Recalculation is triggered by a negative end, a non-positive or overlong
					// duration, a missing audio end, or audio/video drift beyond maxAvDrift.
					if (videoTimecode < 0 || vDuration <= 0)
						recalcDuration = true;
					else if (vDuration > maxChunkDelta)
						recalcDuration = true;
					else if (hasAudio && aTimecode < 0)
						recalcDuration = true;
					else if (hasAudio && Math.abs(aTimecode - videoTimecode) > maxAvDrift)
						recalcDuration = true;

					if (recalcDuration)
					{
						int oldDuration = vDuration;
						vDuration = adjustDuration(pendingVideoPackets, oldDuration);
						if (vDuration != oldDuration && this.canLogWarning())
						{
							warningCount++;
							WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.lastIndexOf(21 * 45, ""), Base64.lastIndexOf(13 * 37, ""), getContextStr(), oldDuration, vDuration));
						}
					}
				}

				if (hasAudio)
				{
					aPackets = pendingAudioPackets;
					aDuration = (int) (aTimecode - pendingAudioPackets.getPacketTimecode());
					boolean recalcDuration = false;

					// Same checks as for video, mirrored for the audio track.
					if (aTimecode < 0 || aDuration <= 0)
						recalcDuration = true;
					else if (aDuration > maxChunkDelta)
						recalcDuration = true;
					else if (hasVideo && videoTimecode < 0)
						recalcDuration = true;
					else if (hasVideo && Math.abs(aTimecode - videoTimecode) > maxAvDrift)
						recalcDuration = true;

					if (recalcDuration)
					{
						int oldDuration = aDuration;
						aDuration = adjustDuration(pendingAudioPackets, oldDuration);
						if (aDuration != oldDuration && this.canLogWarning())
						{
							warningCount++;
							WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(JSON.regionMatches("", 99 - 3), JSON.regionMatches("", 42 - 26), getContextStr(), oldDuration, aDuration));
						}
					}
				}

				if (hasData)
				{
					dPackets = pendingDataPackets;
					// Data has no timing of its own, so it takes the video duration, else the
					// audio duration, else stays -1.
					if (hasVideo)
						dDuration = vDuration;
					else if (hasAudio)
						dDuration = aDuration;
				}

				// Storage happens only while recording and not paused; otherwise the chunk is
				// discarded when the holders are cleared below.
				if (isRecording() && !isRecordingPaused())
				{
					DvrChunkStorageInfo storageInfo = super.dvrManager.storeChunks(vDuration, vPackets, aDuration, aPackets, dDuration, dPackets);
					// A negative index means the manager did not store the chunk; the packet
					// counts and durations are logged.
					if (storageInfo.index < 0)
						WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.lastIndexOf(20 - 7, ""), Base64.lastIndexOf(17 * 57, ""), getContextStr(), aPackets == null ? 0 : aPackets.getPacketCount(), vPackets == null ? 0 : vPackets.getPacketCount(), dPackets == null ? 0 : dPackets.getPacketCount(), aDuration, vDuration, dDuration));
					else if (logChunkLimit == 0 || loggedChunkCount <= logChunkLimit)
					{
						loggedChunkCount++;
						WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(JSON.regionMatches("", -23 - -63), JSON.regionMatches("", 658 / 145), this.getContextStr(), storageInfo.index, aPackets == null ? 0 : aPackets.getPacketCount(), vPackets == null ? 0 : vPackets.getPacketCount(), dPackets == null ? 0 : dPackets.getPacketCount(), aDuration, vDuration, dDuration, storageInfo.aDvrStartTime, storageInfo.vDvrStartTime, storageInfo.dDvrStartTime, storageInfo.aPacketTime, storageInfo.vPacketTime, storageInfo.dPacketTime));
					}
				}
			}

			// Cleared on every call, stored or not, so the next startChunk builds fresh holders.
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
		}
	}

	/**
	 * A negative maxWarnings means unlimited. warningCount is never reset, so once the cap is hit
	 * no further warnings appear.
	 */
	private final boolean canLogWarning()
	{
		if (maxWarnings < 0 || warningCount < maxWarnings)
			return true;

		return false;
	}

	/**
	 * Uses the summed packet durations only when they lie within 50 ms of the computed value.
	 * Example: computed 2000 with a sum of 1980 gives 1980; a sum of 1900 leaves 2000.
	 */
	private final int adjustDuration(DvrPacketHolder holder, int duration)
	{
		int holderTotal = sumDuration(holder);
		if (Math.abs(duration - holderTotal) <= 50)
			duration = holderTotal;
		return duration;
	}

	/**
	 * Walks nested groups recursively, adding the durations of leaf holders only.
	 */
	private final int sumDuration(DvrPacketHolder holder)
	{
		int total = 0;
		if (holder.isGroup())
		{
			for (DvrPacketHolder ph : (List<DvrPacketHolder>) holder.getHolders())
				total += sumDuration(ph);
		}
		else
		{
			total += holder.getDuration();
		}
		return total;
	}

	/**
	 * Assumes startChunk has run, since the pending holders are used without null checks except
	 * for the data time window.
	 */
	@Override
	public void addToChunk(DvrPacketHolder holder)
	{
		long timecode = holder.getPacketTimecode();
		long timecode90k = holder.getPacketTimecode90();

		long timecodeAdj = -1;

		if (holder.getType() == 8)
		{
			// Codec info and codec id are taken from the first audio holder that has them; later
			// values do not replace them.
			if (pendingAudioPackets.getCodecInfo() == null)
				pendingAudioPackets.setCodecInfo(holder.getCodecInfo());
			if (pendingAudioPackets.getCodec() == -1)
				pendingAudioPackets.setCodec(holder.getCodec());
			// The first non-zero timecode fixes the chunk's audio start.
			if (pendingAudioPackets.getPacketTimecode() == -1 && timecode != 0)
				pendingAudioPackets.setPacketTimecode(timecode);
			if (pendingAudioPackets.getPacketTimecode90() == -1 && timecode90k != 0)
			{
				pendingAudioPackets.setPacketTimecode90(timecode90k);
				// if drift between PTS90k and dts(NTS) exceeds some amount
				if (Math.abs(timecode * 90 - timecode90k) > 90)
				{
					timecodeAdj = Math.round((double) timecode90k / 90d);
					if (Math.abs(timecode - timecodeAdj) <= 3)
					{
						pendingAudioPackets.setPacketTimecode(timecodeAdj);
						holder.setPacketTimecode(timecodeAdj);
					}
					else
					{
						timecodeAdj = -1;
					}
				}
			}

			addHolderTo(holder, pendingAudioPackets);

			// only allow correction on the first timecode
			if (timecodeAdj != -1)
				pendingAudioPackets.setPacketTimecode(timecodeAdj);
		}
		else if (holder.getType() == 9)
		{
			if (pendingVideoPackets.getPacketTimecode() == -1 && timecode != 0)
				pendingVideoPackets.setPacketTimecode(timecode);
			if (pendingVideoPackets.getPacketTimecode90() == -1 && timecode90k != 0)
				pendingVideoPackets.setPacketTimecode90(timecode90k);

			// Codec config holders are not stored as packets; they replace the codec info each
			// time and set the codec id only if it is still unset.
			if (holder.isCodecConfig())
			{
				IMediaCodecInfo mci = holder.getCodecInfo();
				pendingVideoPackets.setCodecInfo(mci);
				if (pendingVideoPackets.getCodec() == -1)
					pendingVideoPackets.setCodec(holder.getCodec());
			}
			else
			{
				addHolderTo(holder, pendingVideoPackets);
			}
		}
		else if (holder.getType() == 18)
		{
			// only add data packets that exist within the timecode allowed for other media packets ..
			boolean allowDataAdd = false;
			// Example: video starting at 5000 with no audio start drops a data packet at 4990 but
			// keeps one at 5000.
			if (pendingAudioPackets != null && pendingAudioPackets.getPacketTimecode() >= 0 && timecode >= pendingAudioPackets.getPacketTimecode())
				allowDataAdd = true;

			if (pendingVideoPackets != null && (pendingVideoPackets.getPacketTimecode() >= 0 && timecode >= pendingVideoPackets.getPacketTimecode()))
				allowDataAdd = true;

			if (allowDataAdd)
			{
				if (pendingDataPackets.getPacketTimecode() == -1 && timecode != 0)
					pendingDataPackets.setPacketTimecode(timecode);
				if (pendingDataPackets.getPacketTimecode90() == -1 && timecode90k != 0)
					pendingDataPackets.setPacketTimecode90(timecode90k);

				addHolderTo(holder, pendingDataPackets);
			}
		}
	}

	/**
	 * Flattens one level: a group's children are added individually, a group with a null list adds
	 * nothing, and a single holder is added directly.
	 */
	private final void addHolderTo(DvrPacketHolder h, DvrPacketHolder group)
	{
		if (h.isGroup())
		{
			List<DvrPacketHolder> hl = h.getHolders();
			if (hl != null)
			{
				for (DvrPacketHolder hlp : hl)
					group.addHolder(hlp);
			}
		}
		else
		{
			group.addHolder(h);
		}
	}

	@Override
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		touch(System.currentTimeMillis());

		// Ignored when no chunk is pending; addToChunk can still supply the info later.
		if (pendingAudioPackets != null)
			pendingAudioPackets.setCodecInfo(codecInfoAudio);
	}

	@Override
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		touch(System.currentTimeMillis());

		if (pendingVideoPackets != null)
			pendingVideoPackets.setCodecInfo(codecInfoVideo);
	}

	private final long getEndTimecode(long timecode, DvrPacketHolder holder)
	{
		// Only the holder is used: its first timecode plus its duration.
		return holder.getPacketTimecode() + holder.getDuration();
	}

	public LicenseHolder getLicenseHolder()
	{
		return this.licenseHolder;
	}

}
