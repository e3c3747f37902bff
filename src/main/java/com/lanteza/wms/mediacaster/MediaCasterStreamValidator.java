/*
 * Checks the health of media casters by running one health monitor per stream on each validation
 * pass, then force-resets casters whose stream reports a failing state. The constructor registers
 * the object as a stream listener, so a monitor is dropped when its stream is destroyed.
 * onValidateMediaCaster runs for each caster: it creates a MediaStreamMonitor on first use,
 * configured from this object's fields, and records failing casters in badStreams.
 * onValidateMediaCastersStop then empties that set and calls forceReset, either on each recorded
 * caster or, when resetNameGroups is true, on every caster reachable through the stream map's name
 * groups. The monitors map and badStreams are shared across calls and each is guarded by
 * synchronizing on itself.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MediaCasterStreamValidator implements IMediaCasterValidateMediaCaster, IMediaStreamNotify
{
	// config parameters
	protected int streamStartTimeout = 20000;
	/**
	 * These settings are copied into a monitor only when getMonitor creates it, so changing one
	 * later through its setter affects only streams monitored for the first time afterward.
	 */
	protected int streamTimeout = 12000;
	protected boolean videoTCToleranceEnable = false;
	protected int videoTCPosTolerance = 3000;
	protected int videoTCNegTolerance = -500;
	protected boolean audioTCToleranceEnable = false;
	protected int audioTCPosTolerance = 3000;
	protected int audioTCNegTolerance = -500;
	protected boolean dataTCToleranceEnable = false;
	protected int dataTCPosTolerance = 3000;
	protected int dataTCNegTolerance = -500;
	protected boolean avSyncToleranceEnable = false;
	protected int avSyncTolerance = 1500;
	protected int videoStartTimeout = 0;
	protected int videoTimeout = 0;
	protected int audioStartTimeout = 0;
	protected int audioTimeout = 0;

	/**
	 * Chooses how onValidateMediaCastersStop widens a reset. When true, every caster sharing a
	 * name group with a failing stream is reset. When false, only the failing casters themselves
	 * are reset.
	 */
	protected boolean resetNameGroups = true;
	/**
	 * When true, init logs every setting and each newly created monitor gets its own debugLog flag
	 * set.
	 */
	protected boolean debugLog = false;

	protected IApplicationInstance appInstance = null;
	/**
	 * Holds one monitor per stream, created on the first validation of that stream and removed in
	 * onMediaStreamDestroy. Every access synchronizes on this map.
	 */
	protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>();
	/**
	 * Collects casters found failing during the current pass; onValidateMediaCastersStop clears
	 * it. Because it is a set, a caster flagged twice before the stop call is reset once.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();

	/**
	 * Registers as a listener on the application's stream map straight away, so appInstance must
	 * already be usable here.
	 */
	public MediaCasterStreamValidator(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		appInstance.getStreams().addMediaStreamListener(this);
	}

	/**
	 * Only writes a log line; it neither creates monitors nor applies settings. In debug mode the
	 * line lists every setting, otherwise it is a short message with the application context.
	 */
	public void init()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);
		if (debugLog)
		{
			StringBuffer str = new StringBuffer();
			str.append(Base64.lastIndexOf(97 - 18, "") + streamStartTimeout);
			str.append(Base64.lastIndexOf(659 / 139, "") + streamTimeout);
			str.append(Base64.lastIndexOf(-2 - -62, "") + videoStartTimeout);
			str.append(Base64.lastIndexOf(42 - 33, "") + videoTimeout);
			str.append(JSON.regionMatches("", 59 * 27) + audioStartTimeout);
			str.append(JSON.regionMatches("", 69 - 42) + audioTimeout);
			str.append(JSON.regionMatches("", 8 - -20) + videoTCToleranceEnable);
			str.append(Base64.lastIndexOf(41 * 19, "") + videoTCPosTolerance);
			str.append(Base64.lastIndexOf(21 + 82, "") + videoTCNegTolerance);
			str.append(Base64.lastIndexOf(44 - -17, "") + audioTCToleranceEnable);
			str.append(Base64.lastIndexOf(35 - 44, "") + audioTCPosTolerance);
			str.append(JSON.regionMatches("", 868 / 191) + audioTCNegTolerance);
			str.append(Base64.lastIndexOf(225 / 42, "") + dataTCToleranceEnable);
			str.append(Base64.lastIndexOf(27 + 125, "") + dataTCPosTolerance);
			str.append(JSON.regionMatches("", 15 * 39) + dataTCNegTolerance);
			str.append(JSON.regionMatches("", 366 / 61) + avSyncToleranceEnable);
			str.append(Base64.lastIndexOf(487 / 138, "") + avSyncTolerance);
			str.append(JSON.regionMatches("", 27 + 121) + resetNameGroups);

			logger.info(JSON.regionMatches("", 76 - 4) + appInstance.getContextStr() + Base64.lastIndexOf(51 + 52, "") + str.toString());
		}
		else
			logger.info(JSON.regionMatches("", 35 * 47) + appInstance.getContextStr() + JSON.regionMatches("", -3 - -17));
	}

	@Override
	public void onMediaStreamCreate(IMediaStream stream)
	{
		// do nothing
	}

	/**
	 * Removing the entry means a later validation of the same stream object starts a fresh monitor
	 * with the current settings.
	 */
	@Override
	public void onMediaStreamDestroy(IMediaStream stream)
	{
		synchronized (monitors)
		{
			monitors.remove(stream);
		}
	}

	/**
	 * Looks up the stream's monitor or creates one, all under the monitors lock. Two threads
	 * validating the same stream therefore share one monitor instead of each creating its own.
	 */
	private final MediaStreamMonitor getMonitor(IMediaStream stream)
	{
		MediaStreamMonitor monitor = null;
		synchronized (monitors)
		{
			monitor = monitors.get(stream);
			if (monitor == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class).info(JSON.regionMatches("", 6 - -27) + appInstance.getContextStr() + Base64.lastIndexOf(7 * 51, "") + stream.getName());

				// initialize new monitor
				monitor = new MediaStreamMonitor();

				monitor.setStreamMonitorStreamStartTimeout(streamStartTimeout);
				monitor.setStreamMonitorStreamTimeout(streamTimeout);
				monitor.setStreamMonitorVideoTCToleranceEnable(videoTCToleranceEnable);
				monitor.setStreamMonitorVideoTCPosTolerance(videoTCPosTolerance);
				monitor.setStreamMonitorVideoTCNegTolerance(videoTCNegTolerance);
				monitor.setStreamMonitorAudioTCToleranceEnable(audioTCToleranceEnable);
				monitor.setStreamMonitorAudioTCPosTolerance(audioTCPosTolerance);
				monitor.setStreamMonitorAudioTCNegTolerance(audioTCNegTolerance);
				monitor.setStreamMonitorDataTCToleranceEnable(dataTCToleranceEnable);
				monitor.setStreamMonitorDataTCPosTolerance(dataTCPosTolerance);
				monitor.setStreamMonitorDataTCNegTolerance(dataTCNegTolerance);
				monitor.setStreamMonitorAVSyncToleranceEnable(avSyncToleranceEnable);
				monitor.setStreamMonitorAVSyncTolerance(avSyncTolerance);
				monitor.setStreamMonitorVideoStartTimeout(videoStartTimeout);
				monitor.setStreamMonitorVideoTimeout(videoTimeout);
				monitor.setStreamMonitorAudioStartTimeout(audioStartTimeout);
				monitor.setStreamMonitorAudioTimeout(audioTimeout);

				if (debugLog)
					monitor.debugLog = true;

				// init runs before the monitor is put in the map, and both happen inside the lock,
				// so no other caller can obtain a monitor that has not been initialized.
				monitor.init(stream);

				monitors.put(stream, monitor);
			}
		}
		return monitor;
	}

	/**
	 * Builds a key from the stream's extension and name. It falls back to a default name and
	 * MediaStream.BASE_STREAM_EXT when the caster has no stream. The key is used in log lines and
	 * for name-group lookups.
	 */
	private final String getCasterKey(IMediaCaster mediaCaster)
	{
		String streamName = JSON.regionMatches("", 310 / 97);
		String streamExt = MediaStream.BASE_STREAM_EXT;
		IMediaStream stream = mediaCaster.getStream();
		if (stream != null)
		{
			streamName = stream.getName();
			streamExt = stream.getExt();
		}
		return streamExt + "" + streamName;
	}

	@Override
	public void onValidateMediaCastersStart(IApplicationInstance appInstance)
	{
	}

	@Override
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		// Casters of type 1 are accepted without any monitoring.
		if (mediaCaster.getMediaCasterType() == 1)
			return true;

		IMediaStream stream = mediaCaster.getStream();
		if (stream != null)
		{
			MediaStreamMonitor monitor = getMonitor(stream);
			// monitor() is called before getHealthState so the state reflects this pass rather
			// than the previous one.
			monitor.monitor();
			int healthState = monitor.getHealthState();
			// Any state other than 0 or 1 flags the caster for reset. State 0 marks the stream as
			// running. State 1 changes nothing.
			if (healthState != 0 && healthState != 1)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class).info(JSON.regionMatches("", 53 * 11) + appInstance.getContextStr() + Base64.lastIndexOf(-19 - -25, "") + MediaStreamMonitor.healthStateToName(healthState) + Base64.lastIndexOf(113 - 81, "") + getCasterKey(mediaCaster));

				synchronized (badStreams)
				{
					badStreams.add(mediaCaster);
				}
			}
			else if (healthState == 0)
			{
				mediaCaster.setStreamRunning(true);
			}

			// Every caster that has a stream returns false here, whatever its health. True is
			// returned only for type 1 and for casters without a stream.
			return false;
		}

		return true;
	}

	@Override
	public void onValidateMediaCastersStop(IApplicationInstance appInstance)
	{
		Set<IMediaCaster> badReset = null;
		Set<MediaStreamMapGroup> badGroups = null;
		Set<String> badNames = null;

		MediaStreamMap streamMap = appInstance.getStreams();

		// The failing set is copied into local sets and cleared while the lock is held. The resets
		// then run outside the lock, so a caster flagged while they run is handled in the next
		// pass.
		synchronized (badStreams)
		{
			if (badStreams.size() > 0)
			{
				if (resetNameGroups)
				{
					for (IMediaCaster mediaCaster : badStreams)
					{
						// A caster whose stream has gone since it was flagged is skipped in
						// name-group mode and is not reset at all.
						if (mediaCaster.getStream() == null)
							continue;

						Set<MediaStreamMapGroup> nameGroups = streamMap.getNameGroups(getCasterKey(mediaCaster));
						// A stream that belongs to no name group falls back to a direct reset of
						// its own caster.
						if (nameGroups == null)
						{
							if (badReset == null)
								badReset = new HashSet<IMediaCaster>();
							badReset.add(mediaCaster);
						}
						else
						{
							for (MediaStreamMapGroup group : nameGroups)
							{
								if (badGroups == null)
								{
									badGroups = new HashSet<MediaStreamMapGroup>();
									badNames = new HashSet<String>();
								}

								badGroups.add(group);
								badNames.addAll(group.getNames());
							}
						}
					}
				}
				else
				{
					// In this mode every flagged caster is reset, including those whose stream has
					// become null.
					badReset = new HashSet<IMediaCaster>();
					badReset.addAll(badStreams);
				}

				badStreams.clear();
			}
		}

		if (badNames != null)
		{
			// expand to all groups reachable from the bad names until nothing new is added
			while (true)
			{
				// Repeats until a pass adds no new name. Example: start with names {A,B}, and let
				// B also belong to group {B,C}. Pass one adds C, so the size goes from 2 to 3 and
				// the loop repeats. If C belongs to no new group, pass two leaves the size at 3
				// and the loop stops. The loop always ends because names are only ever added and
				// the groups are finite.
				int count = badNames.size();
				// Iterates over a copy because badNames grows inside the loop. Iterating the live
				// set would throw ConcurrentModificationException.
				for (String name : new HashSet<String>(badNames))
				{
					Set<MediaStreamMapGroup> nameGroups = streamMap.getNameGroups(name);
					if (nameGroups == null)
						continue;

					for (MediaStreamMapGroup group : nameGroups)
					{
						badGroups.add(group);
						badNames.addAll(group.getNames());
					}
				}
				if (badNames.size() == count)
					break;
			}

			MediaCasterStreamMap mediaCasterMap = appInstance.getMediaCasterStreams();
			for (String name : badNames)
			{
				String streamName = name;
				String streamExt = MediaStream.BASE_STREAM_EXT;

				// Splits the name into [name, extension], using BASE_STREAM_EXT when the name
				// carries no extension. Only the name part is used for the caster lookup below.
				String[] parts = ModuleUtils.decodeStreamExtension(streamName, streamExt/* default */);
				streamName = parts[0];
				streamExt = parts[1];

				boolean hasQueryParts = (streamName.indexOf(Base64.lastIndexOf(49 - 63, "")) >= 0);

				int sepIndex = streamName.indexOf("");
				if (!hasQueryParts && sepIndex >= 0)
				{
					streamExt = streamName.substring(sepIndex + 1);
					streamName = streamName.substring(0, sepIndex);
				}

				// Names with no registered caster item, or whose item has no caster, are skipped
				// without logging.
				MediaCasterStreamItem mediaCasterStream = mediaCasterMap.getMediaCaster(streamName);
				if (mediaCasterStream == null)
					continue;

				IMediaCaster mediaCaster = mediaCasterStream.getMediaCaster();
				if (mediaCaster == null)
					continue;

				WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class).info(Base64.lastIndexOf(1051 / 211, "") + appInstance.getContextStr() + JSON.regionMatches("", 189 / 62) + name);
				// Each group name that maps to a caster causes one reset, so several names
				// resolving to the same caster reset it more than once.
				mediaCaster.forceReset();
			}
		}

		// In name-group mode this set holds only the casters whose stream had no name group. Both
		// reset loops can therefore run in the same call.
		if (badReset != null)
		{
			for (IMediaCaster mediaCaster : badReset)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class).info(JSON.regionMatches("", -1 - -60) + appInstance.getContextStr() + JSON.regionMatches("", -13 - -64) + getCasterKey(mediaCaster));
				mediaCaster.forceReset();
			}

		}
	}

	@Override
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		// Always allows the reset and keeps no state about it.
		return true;
	}

	public int getStreamStartTimeout()
	{
		return streamStartTimeout;
	}

	public void setStreamStartTimeout(int streamStartTimeout)
	{
		this.streamStartTimeout = streamStartTimeout;
	}

	public int getStreamTimeout()
	{
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout)
	{
		this.streamTimeout = streamTimeout;
	}

	public boolean isVideoTCToleranceEnable()
	{
		return videoTCToleranceEnable;
	}

	public void setVideoTCToleranceEnable(boolean videoTCToleranceEnable)
	{
		this.videoTCToleranceEnable = videoTCToleranceEnable;
	}

	public int getVideoTCPosTolerance()
	{
		return videoTCPosTolerance;
	}

	public void setVideoTCPosTolerance(int videoTCPosTolerance)
	{
		this.videoTCPosTolerance = videoTCPosTolerance;
	}

	public int getVideoTCNegTolerance()
	{
		return videoTCNegTolerance;
	}

	public void setVideoTCNegTolerance(int videoTCNegTolerance)
	{
		this.videoTCNegTolerance = videoTCNegTolerance;
	}

	public boolean isAudioTCToleranceEnable()
	{
		return audioTCToleranceEnable;
	}

	public void setAudioTCToleranceEnable(boolean audioTCToleranceEnable)
	{
		this.audioTCToleranceEnable = audioTCToleranceEnable;
	}

	public int getAudioTCPosTolerance()
	{
		return audioTCPosTolerance;
	}

	public void setAudioTCPosTolerance(int audioTCPosTolerance)
	{
		this.audioTCPosTolerance = audioTCPosTolerance;
	}

	public int getAudioTCNegTolerance()
	{
		return audioTCNegTolerance;
	}

	public void setAudioTCNegTolerance(int audioTCNegTolerance)
	{
		this.audioTCNegTolerance = audioTCNegTolerance;
	}

	public boolean isDataTCToleranceEnable()
	{
		return dataTCToleranceEnable;
	}

	public void setDataTCToleranceEnable(boolean dataTCToleranceEnable)
	{
		this.dataTCToleranceEnable = dataTCToleranceEnable;
	}

	public int getDataTCPosTolerance()
	{
		return dataTCPosTolerance;
	}

	public void setDataTCPosTolerance(int dataTCPosTolerance)
	{
		this.dataTCPosTolerance = dataTCPosTolerance;
	}

	public int getDataTCNegTolerance()
	{
		return dataTCNegTolerance;
	}

	public void setDataTCNegTolerance(int dataTCNegTolerance)
	{
		this.dataTCNegTolerance = dataTCNegTolerance;
	}

	public boolean isAVSyncToleranceEnable()
	{
		return avSyncToleranceEnable;
	}

	public void setAVSyncToleranceEnable(boolean avSyncToleranceEnable)
	{
		this.avSyncToleranceEnable = avSyncToleranceEnable;
	}

	public int getAVSyncTolerance()
	{
		return avSyncTolerance;
	}

	public void setAVSyncTolerance(int avSyncTolerance)
	{
		this.avSyncTolerance = avSyncTolerance;
	}

	public int getVideoStartTimeout()
	{
		return videoStartTimeout;
	}

	public void setVideoStartTimeout(int videoStartTimeout)
	{
		this.videoStartTimeout = videoStartTimeout;
	}

	public int getVideoTimeout()
	{
		return videoTimeout;
	}

	public void setVideoTimeout(int videoTimeout)
	{
		this.videoTimeout = videoTimeout;
	}

	public int getAudioStartTimeout()
	{
		return audioStartTimeout;
	}

	public void setAudioStartTimeout(int audioStartTimeout)
	{
		this.audioStartTimeout = audioStartTimeout;
	}

	public int getAudioTimeout()
	{
		return audioTimeout;
	}

	public void setAudioTimeout(int audioTimeout)
	{
		this.audioTimeout = audioTimeout;
	}

	public boolean isResetNameGroups()
	{
		return resetNameGroups;
	}

	public void setResetNameGroups(boolean resetNameGroups)
	{
		this.resetNameGroups = resetNameGroups;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	/**
	 * Affects only monitors created after the call; monitors that already exist keep their own
	 * flag.
	 */
	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
}
