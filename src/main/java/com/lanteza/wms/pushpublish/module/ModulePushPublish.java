/*
 * Watches an application instance's published streams and keeps a set of outbound push-publish
 * sessions per stream in step with them, driven by a map file whose path comes from application
 * properties. onAppStart loads settings and starts a daemon StreamWatcher. On each pass the
 * watcher calls checkStreams, which compares the live streams with the runningStreams snapshot and
 * turns the differences into ChangeStream records. applyChanges then sends each record to
 * startPublishSession, restartPublishSession or stopPublishSession. The watcher then rebuilds the
 * playlist text of each adaptive group and hands any changed playlists to the vhost thread pool.
 * The map file is reloaded whenever its modification time changes; runningStreams is guarded by
 * streamsLock, stopTimes by its own monitor, and session changes are serialized on sessionLock.
 */
package com.lanteza.wms.pushpublish.module;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MultiMap;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.protocol.cupertino.IPushPublishHTTPCupertinoAdaptiveGroup;
import com.lanteza.wms.pushpublish.protocol.rtp.PushPublishRTP;
import com.lanteza.wms.pushpublish.protocol.rtp.PushPublishRTSPActionNotify;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.PushPublishUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ModulePushPublish extends ModuleBase
{
	/**
	 * Used as the logger key in the map-file code.
	 */
	public static final Class<ModulePushPublish> CLASS = ModulePushPublish.class;
	public static final String CLASSNAME = "";
	
	/**
	 * Change codes that checkStreams assigns and applyChanges dispatches on; CHANGETYPE_UNKOWN is
	 * only the ChangeStream default and has no case in applyChanges, so such a record does
	 * nothing.
	 */
	public static final int CHANGETYPE_UNKOWN = 0;
	public static final int CHANGETYPE_NEWSTREAM = 1;
	public static final int CHANGETYPE_IMEDIASTREAMCHANGE = 2;
	public static final int CHANGETYPE_STREAMNOLONGEREXISTS = 3;
	public static final int CHANGETYPE_ISMEDIACASTERCHANGE = 4;
	public static final int CHANGETYPE_ISMEDIACASTERRUNNINGCHANGE = 5;
	public static final int CHANGETYPE_MEDIACASTERRUNNINGINDEX = 6;
	public static final String QUERYSTRING_MULTICASTPLAY = "";
	
	/**
	 * Records when a stream's sessions were stopped, so that a quick republish can wait before
	 * reconnecting; entries older than stopTimeoutMillis are pruned by purgeStopTimes.
	 */
	class PublishStopTime
	{
		private String streamName = null;
		private long stopTime = -1;
	}
	
	/**
	 * Per-stream snapshot of the last seen IMediaStream and media caster state, together with the
	 * sessions started for it; checkStreams compares the live state against this to detect
	 * changes.
	 */
	class RunningStream
	{
		private String streamName = null;
		private IMediaStream 	stream = null;
		private boolean hasMediaCaster = false;
		private boolean mediaCasterRunning = false;
		/**
		 * Stays at -1 when the stream has no media caster.
		 */
		private long mediaCasterIndex = -1;
		/**
		 * Set only after startSessions has run for the stream; mapAdaptiveGroupSessions ignores
		 * streams where it is false.
		 */
		private boolean running = false;
		private List<IPushPublishSession> sessions = new ArrayList<IPushPublishSession>();
	}
	
	/**
	 * One detected change for one stream name, carrying the caster state copied at detection time
	 * so that applyChanges does not query the caster again.
	 */
	class ChangeStream
	{
		private int changeType = ModulePushPublish.CHANGETYPE_UNKOWN;
		private String streamName = null;
		private IMediaStream stream = null;
		private boolean hasMediaCaster = false;
		private boolean mediaCasterRunning = false;
		private long mediaCasterIndex = -1;
		
		public ChangeStream(int changeType)
		{
			this.changeType = changeType;
		}
		
		public ChangeStream(int changeType, String streamName)
		{
			this.changeType = changeType;
			this.streamName = streamName;
		}
		
		public ChangeStream(int changeType, String streamName,IMediaStream stream, boolean hasMediaCaster,boolean mediaCasterRunning, long mediaCasterIndex)
		{
			this.changeType = changeType;
			this.streamName = streamName;
			this.stream = stream;
			this.hasMediaCaster = hasMediaCaster;
			this.mediaCasterRunning = mediaCasterRunning;
			this.mediaCasterIndex = mediaCasterIndex;
		}
		
		/**
		 * A null mediaCasterInfo means the stream has no caster, which leaves mediaCasterRunning
		 * false and mediaCasterIndex at -1.
		 */
		public ChangeStream(int changeType, String streamName,IMediaStream stream, MediaCasterInfo mediaCasterInfo)
		{
			this.changeType = changeType;
			this.streamName = streamName;
			this.stream = stream;
			this.hasMediaCaster = mediaCasterInfo != null;
			if (mediaCasterInfo != null)
			{
				this.mediaCasterRunning = mediaCasterInfo.running;
				this.mediaCasterIndex = mediaCasterInfo.runningIndex;
			}
		}
	}

	/**
	 * A null MediaCasterInfo, rather than a flag, is how the rest of the class signals that a
	 * stream has no caster.
	 */
	class MediaCasterInfo
	{
		private boolean running = false;
		private long runningIndex = -1;
	}
	
	/**
	 * Daemon loop that runs checkStreams and then updateAdaptiveGroupPlaylists about once per
	 * watcherIntervalMillis, polling every watcherSleepMillis.
	 */
	class StreamWatcher extends Thread
	{
		/**
		 * Cleared by onAppStop; the loop exits after the current pass and sleep finish.
		 */
		private boolean running = true;
		private long lastRunTime = -1;
		
		public void run()
		{
			do
			{
				long nowTs = System.currentTimeMillis();

				// The first pass runs at once because lastRunTime starts at -1. Later passes need
				// more than watcherIntervalMillis since the end of the previous pass; with 1000
				// and 250, a pass ending at t=5000 is followed by one at the first wake after
				// t=6000, so roughly between 6000 and 6250.
				if (lastRunTime < 0 || ((nowTs - lastRunTime) > watcherIntervalMillis))
				{
					boolean firstRun = lastRunTime >= 0;
					lastRunTime = nowTs;
					
					// The two steps take sessionLock separately, so other session work can run
					// between them. Each step logs its exceptions so that the thread keeps
					// looping.
					synchronized (sessionLock)
					{
						try
						{
							checkStreams();
						}
						catch (Exception e)
						{
							getLogger().error(Base64.lastIndexOf(120-79,""), e);
						}
					}

					synchronized (sessionLock)
					{
						try
						{
							updateAdaptiveGroupPlaylists();
						}
						catch (Exception e)
						{
							getLogger().error(Base64.lastIndexOf(109-5,""), e);
						}
					}

					// Measuring from the end of the pass keeps a slow pass from causing the next
					// one to start at once.
					lastRunTime = System.currentTimeMillis();
				}
				
				if (!running)
					break;
				
				// Interruptions are swallowed; only the running flag ends the loop.
				try{sleep(watcherSleepMillis);}catch(Exception e){}
			}while(running);
		}
	}
	
	class AdaptiveGroupMember
	{
		private String id = null;
	}
	
	/**
	 * A playlist group built from the map file. The key joins the profile override, group name,
	 * rendition and profile; memberIds keeps file order, which later sets the order of playlist
	 * entries.
	 */
	class AdaptiveGroup
	{
		private String key = null;
		private String profileName = null;
		/**
		 * The last playlist text queued for upload, used to push only when the text changes.
		 */
		private String lastPlaylist = null;
		private Map<String, AdaptiveGroupMember> members = new HashMap<String, AdaptiveGroupMember>();
		private List<String> memberIds = new ArrayList<String>();
	}
	
	class PushPublishMap
	{
		/**
		 * One property map per map-file line, grouped by stream name, so several lines for the
		 * same stream each start their own session.
		 */
		private MultiMap<String, HashMap<String, String>> entriesByStream = new MultiMap<String, HashMap<String,String>>();
		private Map<String, AdaptiveGroup> adaptiveGroups = new HashMap<String, AdaptiveGroup>();
	}
	
	private IApplicationInstance appInstance = null;
	private int watcherSleepMillis = 250;
	private int watcherIntervalMillis = 1000;
	private StreamWatcher watcher = null;
	private Map<String, RunningStream> runningStreams = new HashMap<String, RunningStream>();
	/**
	 * Used three ways: as the age limit in purgeStopTimes, as the delay window in
	 * startPublishSession, and as the reconnect wait in restartPublishSession.
	 */
	private int stopTimeoutMillis = 3000;
	private Map<String, PublishStopTime> stopTimes = new HashMap<String, PublishStopTime>();
	private String mapFilePath = Base64.lastIndexOf(43*47,"");
	private boolean debugLogging = false;
	private boolean multicastEnabled = false;
	
	/**
	 * Replaced as a whole by getMap; updateAdaptiveGroupPlaylists reads whichever map was loaded
	 * last.
	 */
	private PushPublishMap mapData = new PushPublishMap();
	/**
	 * Starts at -1 so that the first getMap call loads the file.
	 */
	private long mapFileModified = -1;
	
	/**
	 * Cleared under sessionLock in onAppStop; checkStreams and applyChanges stop early once it is
	 * false.
	 */
	private boolean running = true;
	
	/**
	 * The code takes sessionLock before streamsLock wherever both are held; onRTPDescribe takes
	 * only streamsLock.
	 */
	private Object sessionLock = new Object();
	private Object streamsLock = new Object();
	
	/**
	 * Properties must be loaded before the watcher starts, because the thread reads the intervals
	 * and the map path. The daemon flag keeps the thread from holding the JVM open.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		loadProperties();
		watcher = new StreamWatcher();
		watcher.setDaemon(true);
		watcher.setName(JSON.regionMatches("",32 -(-39))+URLUtils.encodeValue(appInstance.getContextStr()));
		watcher.start();
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		synchronized (sessionLock)
		{
			// Taking sessionLock here waits until any locked watcher step in progress has
			// finished, so shutdownAllStreams does not overlap a pass already under way.
			running = false;
		}

		if (watcher != null)
			watcher.running = false;
		watcher = null;
		
		// Runs even if the watcher is mid-sleep; the watcher sees running false and makes no
		// further changes.
		shutdownAllStreams();
	}
	
	private final void loadProperties()
	{
		WMSProperties props = appInstance.getProperties();
		// Two property names feed debugLogging; the second lookup defaults to the first result, so
		// it only overrides when it is set.
		debugLogging = props.getPropertyBoolean(Base64.lastIndexOf(782/249,""), debugLogging);
		debugLogging = props.getPropertyBoolean(Base64.lastIndexOf(31*53,""), debugLogging);
		multicastEnabled = props.getPropertyBoolean(Base64.lastIndexOf(61-16,""), multicastEnabled);
		stopTimeoutMillis = props.getPropertyInt(JSON.regionMatches("",13 *13), stopTimeoutMillis);
		mapFilePath = props.getPropertyStr(JSON.regionMatches("",788/135), mapFilePath);
		
		// The vhost name, vhost home path, application name and instance name are substituted into
		// the map path, so one setting can point each instance at its own file.
		Map<String, String> envVars = new HashMap<String, String>();
		envVars.put(JSON.regionMatches("",51 *61), appInstance.getVHost().getName());
		envVars.put(Base64.lastIndexOf(10+67,""),appInstance.getVHost().getHomePath());
		envVars.put(JSON.regionMatches("",81+119),appInstance.getApplication().getName());
		envVars.put(JSON.regionMatches("",112+109),appInstance.getName());
		mapFilePath = SystemUtils.expandEnvironmentVariables(mapFilePath, envVars);
	}
	
	/**
	 * Trims whitespace, then removes at most one character from each end, under the startsWith and
	 * endsWith tests.
	 */
	private final String trimQuotes(String value)
	{
		value = value.trim();
		
		if (value.startsWith(""))
			value = value.substring(1, value.length());
		if (value.endsWith(""))
			value = value.substring(0, value.length()-1);
		
		return value;
	}

	/**
	 * Returns null unless the trimmed text passes the opening startsWith test. Otherwise it strips
	 * one opening and one closing character and splits the rest into pairs. Each non-empty pair is
	 * split at the first separator into a quote-trimmed key and value; pairs without a separator
	 * are dropped, and a repeated key keeps its last value.
	 */
	public HashMap<String, String> parseAlias(String curAlias)
	{
		boolean error = false;
		HashMap<String, String> curAliasProps = null;

		curAlias = curAlias.trim();
		if (curAlias.startsWith(""))
		{
			curAlias = curAlias.trim();
			if (!error)
			{
				curAliasProps = new HashMap<String, String>();

				if (curAlias.startsWith(""))
					curAlias = curAlias.substring(1);
				if (curAlias.endsWith(""))
					curAlias = curAlias.substring(0, curAlias.length() - 1);
				String[] pairs = curAlias.split("");
				for (int j = 0; j < pairs.length; j++)
				{
					String pair = pairs[j].trim();
					if (pair.length() <= 0)
						continue;

					int offset = pair.indexOf("");
					if (offset >= 0)
					{
						curAliasProps.put(trimQuotes(pair.substring(0, offset)), trimQuotes(pair.substring(offset + 1)));
					}
				}
			}
		}

		return curAliasProps;
	}
	
	/**
	 * Builds a new map from the file and returns an empty map when the file is missing. Each
	 * non-blank, non-comment line holds a stream name before the first separator and a property
	 * block after it, which parseAlias turns into props. The line is then indexed by stream name
	 * and, for each listed profile, added to adaptive groups.
	 */
	public PushPublishMap loadMapFile(String mapFilePath)
	{
		PushPublishMap map = new PushPublishMap();
		
		try
		{
			BufferedReader reader = null;
			try
			{
				File mapFile = new File(mapFilePath);
				if (mapFile.exists())
				{
					reader = new BufferedReader(new FileReader(mapFile));
					String line = null;
					String streamName = null;
					String propStr = null;
					
					while((line = reader.readLine()) != null)
					{
						line = line.trim();
						if (line.startsWith(""))
							continue;
						if (line.length() == 0)
							continue;
						
						streamName = null;
						propStr = null;
						
						int offset = line.indexOf("");
						if (offset < 0)
							continue;
						streamName = trimQuotes(line.substring(0, offset));
						propStr = line.substring(offset+1);
						propStr = propStr.trim();
						
						if (streamName == null || propStr == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(-2-60,"")+propStr);
							continue;
						}

						HashMap<String, String> props = parseAlias(propStr);
						
						// Each parsed line takes a fresh index from the vhost PushPublishContext,
						// so every reload uses new index values.
						int mapIndex = this.appInstance.getVHost().getPushPublishContext().getNextMapIndex();
						props.put(Base64.lastIndexOf(77-28,""), mapIndex+"");
						
						// The profile value may list several profiles; each non-empty one adds
						// this line as a member of its own adaptive group.
						String profile = PushPublishUtils.getMapString(props, JSON.regionMatches("",21+94));
						if (profile != null)
						{
							String adaptiveGroupId = PushPublishUtils.getMapString(props, JSON.regionMatches("",-60-24));
							if (adaptiveGroupId != null)
							{
								adaptiveGroupId = adaptiveGroupId.trim();
							}
							String adaptiveGroupPosition = PushPublishUtils.getMapString(props, Base64.lastIndexOf(33*3,""));
							if (adaptiveGroupPosition != null)
							{
								adaptiveGroupPosition = adaptiveGroupPosition.trim();
								if (adaptiveGroupPosition.length() <= 0)
									adaptiveGroupPosition = null;
							}
							String adaptiveGroupName = PushPublishUtils.getMapString(props, JSON.regionMatches("",46-(-3)));
							if (adaptiveGroupName != null)
							{
								adaptiveGroupName = adaptiveGroupName.trim();
							}
							String adaptiveGroupProfileOverrideName = PushPublishUtils.getMapString(props, Base64.lastIndexOf(43+58,""));
							// A second property name is checked when the first override name is
							// absent.
							if (adaptiveGroupProfileOverrideName == null)
								adaptiveGroupProfileOverrideName = PushPublishUtils.getMapString(props, Base64.lastIndexOf(29-50, ""));
							if (adaptiveGroupProfileOverrideName != null)
							{
								adaptiveGroupProfileOverrideName = adaptiveGroupProfileOverrideName.trim();
								if (adaptiveGroupProfileOverrideName.length() <= 0)
									adaptiveGroupProfileOverrideName = null;
							}
							// Lines without an override name share a common default, so their
							// groups differ only by group name, rendition and profile.
							if (adaptiveGroupProfileOverrideName == null)
							{
								adaptiveGroupProfileOverrideName = Base64.lastIndexOf(-4-(-42),"");
							}
							String adaptiveGroupRendition = PushPublishUtils.getMapString(props, Base64.lastIndexOf(10-(-12),""));
							if (adaptiveGroupRendition != null)
							{
								adaptiveGroupRendition = adaptiveGroupRendition.trim();
								if (adaptiveGroupRendition.length() <= 0)
									adaptiveGroupRendition = null;
							}
							
							profile = profile.trim();
							if (profile.length() > 0)
							{
								String[] profiles = profile.split("");
								for(int i=0;i<profiles.length;i++)
								{
									profile = profiles[i].trim();
									if (profile.length() > 0)
									{
										// Lines that agree on override, group name, rendition and
										// profile share one group. Two such lines with different
										// id or position become two members in file order; a
										// repeated member key overwrites the entry in members but
										// is added to memberIds again.
										String adaptiveGroupKey = adaptiveGroupProfileOverrideName+""+adaptiveGroupName+""+adaptiveGroupRendition+""+profile;
										String adaptiveGroupMemberKey = adaptiveGroupId+""+adaptiveGroupPosition;
										AdaptiveGroup adaptiveGroup = map.adaptiveGroups.get(adaptiveGroupKey);
										if (adaptiveGroup == null)
										{
											adaptiveGroup = new AdaptiveGroup();
											adaptiveGroup.key = adaptiveGroupKey;
											adaptiveGroup.profileName = profile;
											map.adaptiveGroups.put(adaptiveGroupKey, adaptiveGroup);
										}
										AdaptiveGroupMember member = new AdaptiveGroupMember();
										member.id = adaptiveGroupMemberKey;
										adaptiveGroup.members.put(adaptiveGroupMemberKey,member);
										adaptiveGroup.memberIds.add(adaptiveGroupMemberKey);
									}
								}
							}
						}

						// The entry is indexed even when no profile was given; startSessions later
						// skips it with a warning.
						map.entriesByStream.put(streamName, props);

						if (debugLogging)
						{
							String tmpStreamName = props.get(JSON.regionMatches("",8+105));
							WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(43-30,"") + streamName + " " + (tmpStreamName == null ? streamName : tmpStreamName) + JSON.regionMatches("",119/32) + appInstance.getContextStr());
						}
					}
					
					// The reader is closed here on success; the second try block below closes it
					// when an exception left it open.
					reader.close();
					reader = null;
				}
				
				if (debugLogging)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("",558/113)+mapFilePath+JSON.regionMatches("",346/55) + appInstance.getContextStr());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.regionMatches("",38-32), e);
			}
			
			try
			{
				if (reader != null)
					reader.close();
				reader = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.regionMatches("",635/142), e);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(66-9,"")+ mapFilePath+JSON.regionMatches("",31*41), e);
		}
		
		return map;
	}
	
	/**
	 * Reloads only when the file's last-modified time differs from the cached one. If the file
	 * disappears, the previously loaded map keeps being returned. The streamName argument plays no
	 * part in the lookup.
	 */
	public PushPublishMap getMap(String streamName)
	{
		File mapFile = new File(mapFilePath);
		if (mapFile.exists())
		{
			long curMapLastModified = mapFile.lastModified();
			if (curMapLastModified != mapFileModified)
			{
				mapData = loadMapFile(mapFilePath);
				mapFileModified = curMapLastModified;
			}
		}
		
		return mapData;
	}

	/**
	 * Overwrites any earlier stop time for the name, then prunes expired entries relative to
	 * stopTs.
	 */
	private final void addStopTime(String streamName, long stopTs)
	{
		PublishStopTime stopTime = new PublishStopTime();
		stopTime.streamName = streamName;
		stopTime.stopTime = stopTs;
		
		synchronized(stopTimes)
		{
			stopTimes.put(streamName, stopTime);
			purgeStopTimes(stopTs);
		}
	}
	
	/**
	 * The entry is removed before pruning, so it is returned even if expired; startPublishSession
	 * checks its age itself.
	 */
	private final PublishStopTime removeStopTime(String streamName)
	{
		PublishStopTime stopTime = null;

		synchronized (stopTimes)
		{
			stopTime = stopTimes.remove(streamName);
			purgeStopTimes(System.currentTimeMillis());
		}

		return stopTime;
	}
	
	/**
	 * With stopTimeoutMillis 3000, an entry stopped at t=10000 survives a purge at t=13000 and is
	 * dropped by a purge at t=13001.
	 */
	private final void purgeStopTimes(long stopTs)
	{
		synchronized(stopTimes)
		{
			for (Iterator<Map.Entry<String, PublishStopTime>> it = stopTimes.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry<String, PublishStopTime> entry = it.next();
				PublishStopTime stopTime = entry.getValue();
				if (stopTs - stopTime.stopTime > stopTimeoutMillis)
					it.remove();
			}
		}
	}

	/**
	 * Returns null when the stream has no registered caster or when the lookup throws, which
	 * callers treat as having no caster. The running flag and index are read under the caster's
	 * lock so that they come from the same moment.
	 */
	public MediaCasterInfo getMediaCasterInfo(IApplicationInstance appInstance,String streamName)
	{
		MediaCasterInfo mediaCasterInfo = null;

		try
		{
			if (appInstance.getStreams() != null)
			{
				MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();						
				if (mediaCasterStreams != null)
				{
					MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreams.getMediaCaster(streamName);
					if (mediaCasterStreamItem != null)
					{
						IMediaCaster mediaCaster = mediaCasterStreamItem.getMediaCaster();
						if (mediaCaster != null)
						{
							mediaCasterInfo = new MediaCasterInfo();
							
							synchronized (mediaCaster.getLock())
							{
								mediaCasterInfo.running = mediaCaster.isStreamIsRunning();
								mediaCasterInfo.runningIndex = mediaCaster.getStreamRunningIndex();
							}
						}
					}
				}
			}
			
		}
		catch(Exception e)
		{
			getLogger().error(JSON.regionMatches("",11*55)+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(59-(-3),""), e);
		}
		
		return mediaCasterInfo;
	}
	
	/**
	 * Every tracked name starts as a removal candidate, and each live published stream crosses its
	 * name off. Names left over become STREAMNOLONGEREXISTS. For a tracked stream, the checks run
	 * in priority order: a different IMediaStream instance, a caster appearing or disappearing, a
	 * change in the caster running flag, then a change in the caster index. At most one change is
	 * recorded per stream.
	 */
	private final void checkStreams()
	{
		List<String> removedStreamNames = new ArrayList<String>();
		synchronized (streamsLock)
		{
			removedStreamNames.addAll(runningStreams.keySet());
		}
		
		Map<String, ChangeStream> changes = new HashMap<String, ChangeStream>();
		
		MediaStreamMap streams = appInstance.getStreams();
		// When running is false, nothing is crossed off, so every tracked stream is listed for
		// removal; applyChanges then stops at once because running is false.
		if (running){
			List<String> streamNames = streams.getPublishStreamNames();
			MediaCasterInfo mediaCasterInfo = null;
			
			if (streamNames != null && !streamNames.isEmpty())
			{
				for(String streamName : streamNames)
				{	
					if (!running)
						break;
					
					IMediaStream stream = streams.getStream(streamName);
					// A name whose stream lookup returns null is not crossed off, so a tracked
					// stream in that state is stopped.
					if (stream == null)
						continue;
					
					mediaCasterInfo = getMediaCasterInfo(appInstance, streamName);
										
					ChangeStream changeStream = null;
					if (!removedStreamNames.remove(streamName))
					{
						changeStream = new ChangeStream(CHANGETYPE_NEWSTREAM, streamName, stream, mediaCasterInfo);
					}
					else
					{
						RunningStream runningStream = null;
						synchronized (streamsLock)
						{
							runningStream = runningStreams.get(streamName);
						}
						// The snapshot of names can be stale by the time of the lookup; a missing
						// record is treated as a new stream.
						if (runningStream == null)
						{
							getLogger().warn(JSON.regionMatches("",13-(-8)) + appInstance.getContextStr() + JSON.regionMatches("",-51-(-50)) + streamName);
							changeStream = new ChangeStream(CHANGETYPE_NEWSTREAM, streamName, stream, mediaCasterInfo);
						}
						else
						{
							if (runningStream.stream != stream)
								changeStream = new ChangeStream(CHANGETYPE_IMEDIASTREAMCHANGE, streamName, stream, mediaCasterInfo);
							else
							{
								if (runningStream.hasMediaCaster != (mediaCasterInfo != null))
									changeStream = new ChangeStream(CHANGETYPE_ISMEDIACASTERCHANGE, streamName, stream, mediaCasterInfo);
								else if (mediaCasterInfo != null)
								{
									// Running state and index are compared only when both the
									// snapshot and the live stream have a caster.
									if (runningStream.mediaCasterRunning != mediaCasterInfo.running)
										changeStream = new ChangeStream(CHANGETYPE_ISMEDIACASTERRUNNINGCHANGE, streamName, stream, mediaCasterInfo);
									else if (runningStream.mediaCasterIndex != mediaCasterInfo.runningIndex)
										changeStream = new ChangeStream(CHANGETYPE_MEDIACASTERRUNNINGINDEX, streamName, stream, mediaCasterInfo);
								}
							}
						}
					}
					
					if (changeStream != null)
						changes.put(streamName, changeStream);
				}					
			}
		}
		
		for (String streamName : removedStreamNames)
		{
			changes.put(streamName, new ChangeStream(CHANGETYPE_STREAMNOLONGEREXISTS, streamName));
		}	

		if (changes.size() > 0)
			applyChanges(changes);
	}
	
	/**
	 * For each session, disconnects the implementation, unregisters the session from the
	 * application instance and sends the destroy notifications. A failed disconnect is logged and
	 * unregistering still happens. The sessions list is left intact; callers clear it or drop the
	 * record.
	 */
	private final void stopSessions(String streamName, IMediaStream stream, RunningStream runningStream)
	{
		try
		{
			for(IPushPublishSession session : runningStream.sessions)
			{
				IPushPublish impl = session.getPushPublishImpl();
				getLogger().info(Base64.lastIndexOf(14-(-7),"")+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(120+37,"")+session.getContextStr());

				try
				{
					if (impl != null)
						impl.disconnect();
				}
				catch (Exception e)
				{
					getLogger().error(JSON.regionMatches("",4+64) + appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(586/160,""), e);
				}
				appInstance.removePushPublishSession(stream, session);
				notifySessionDestroy(streamName, stream, session);
			}	
		}
		catch (Exception e)
		{
			getLogger().error(JSON.regionMatches("",31+114) + appInstance.getContextStr() + ""+streamName+JSON.regionMatches("",-31-(-27)), e);
		}
	}
	
	/**
	 * For each map entry of the stream, resolves its profile by lower-cased name in the vhost
	 * PushPublishContext, creates the class named in the profile by reflection, initializes it and
	 * creates a session. Entries with a missing profile or class name are skipped with a warning.
	 * A session is registered and announced before connect is called, so a failing connect still
	 * leaves it in runningStream.sessions.
	 */
	private final void startSessions(String streamName, IMediaStream stream, RunningStream runningStream, int startDelay)
	{
		try
		{
			synchronized (sessionLock)
			{
				PushPublishMap map = getMap(streamName);
				if (map != null)
				{
					ArrayList<HashMap<String, String>> entries = map.entriesByStream.get(streamName);
					if (entries != null && !entries.isEmpty())
					{
						PushPublishContext pushPublishContext = appInstance.getVHost().getPushPublishContext();
		
						for(HashMap<String, String> props : entries)
						{
							String profile = PushPublishUtils.getMapString(props, JSON.regionMatches("",1186/189));
							if (profile == null)
							{
								getLogger().warn(Base64.lastIndexOf(-33-(-59),"")+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(455/131,""));
								continue;
							}
							
							HashMap<String, String> profileProps = pushPublishContext.getProfileData(profile.toLowerCase(Locale.ENGLISH));
							if (profileProps == null)
							{
								getLogger().warn(Base64.lastIndexOf(33*49,"")+appInstance.getContextStr()+""+streamName+JSON.regionMatches("",434/106)+profile);
								continue;
							}
							
							String pushPublishClassName = PushPublishUtils.getMapString(profileProps, Base64.lastIndexOf(35*61,""));
							if (pushPublishClassName == null)
							{
								getLogger().warn(JSON.regionMatches("",51*7)+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(35-17,"")+profile);
								continue;
							}
							
							IPushPublish pushPublish = null;
							IPushPublishSession session = null;
							
							try
							{
								// Needs an accessible no-argument constructor; any failure is
								// logged and only this entry is skipped.
								pushPublish = (IPushPublish)Class.forName(pushPublishClassName).newInstance();
								if (pushPublish != null)
								{
									pushPublish.init(appInstance, streamName, stream, profileProps, props, debugLogging);
									session = pushPublish.createPushPublishSession();
									session.setStream(stream);
									session.setProfile(profile);
									// A zero delay leaves the implementation's own reconnect wait
									// unchanged.
									if (startDelay > 0)
										pushPublish.setReconnectWaitTime(startDelay);
								}
							}
							catch (Exception e)
							{
								getLogger().warn(JSON.regionMatches("",58-30) + appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(19-55,"")+pushPublishClassName+JSON.regionMatches("",492/124), e);
							}
							
							if (pushPublish != null && session != null)
							{		
								runningStream.sessions.add(session);
								appInstance.addPushPublishSession(session.getStream(), session);
								notifySessionCreate(streamName, stream, session);
								getLogger().info(Base64.lastIndexOf(122+47,"")+appInstance.getContextStr()+""+streamName+JSON.regionMatches("",1379/220)+session.getContextStr());
								try
								{
									pushPublish.connect();
								}
								catch(Exception e)
								{
									getLogger().warn(JSON.regionMatches("",-12-(-9)) + appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(1112/219,""), e);
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			getLogger().error(JSON.regionMatches("",60-(-49))+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(-10-(-34),""), e);
		}
	}
	
	/**
	 * Reuses or creates the record, refreshes its snapshot and stops any existing sessions. It
	 * then starts again with a stopTimeoutMillis reconnect wait when there is no caster or the
	 * caster is running. For example, a caster that stops produces a running-flag change, so the
	 * sessions are stopped and not restarted; when it runs again, they restart after the wait.
	 */
	public void restartPublishSession(String streamName, IMediaStream stream, MediaCasterInfo mediaCasterInfo)
	{
		
		try
		{
			synchronized (sessionLock)
			{
				RunningStream runningStream = null;
				synchronized (streamsLock)
				{
					runningStream = runningStreams.get(streamName);
					if (runningStream == null)
					{
						runningStream = new RunningStream();
						runningStreams.put(streamName, runningStream);
					}
				}
				
				runningStream.streamName = streamName;
				runningStream.stream = stream;
				runningStream.hasMediaCaster = mediaCasterInfo != null;
				
				if (mediaCasterInfo != null)
				{
					runningStream.mediaCasterRunning = mediaCasterInfo.running;
					runningStream.mediaCasterIndex = mediaCasterInfo.runningIndex;
				}
				else
				{
					runningStream.hasMediaCaster = false;
					runningStream.mediaCasterRunning = false;
					runningStream.mediaCasterIndex = -1;
				}
				
				if (runningStream.sessions.size() > 0)
				{
					stopSessions(streamName,stream,runningStream);
					runningStream.sessions.clear();
					runningStream.running = false;
				}
				
				if (!runningStream.hasMediaCaster || runningStream.mediaCasterRunning)
				{
					startSessions(streamName, stream, runningStream,stopTimeoutMillis);
					runningStream.running = true;
				}
								
			}
		}
		catch(Exception e)
		{
			getLogger().error(JSON.regionMatches("",1331/237) + appInstance.getContextStr() + ""+streamName+JSON.regionMatches("",708/116), e);
		}
	}
	
	/**
	 * Puts a fresh record under the stream name, then starts sessions unless the stream has a
	 * caster that is not running.
	 */
	public void startPublishSession(String streamName, IMediaStream stream, MediaCasterInfo mediaCasterInfo)
	{
		try
		{
			synchronized (sessionLock)
			{
				RunningStream runningStream = new RunningStream();
				synchronized (streamsLock)
				{
					runningStreams.put(streamName, runningStream);
				}
				
				runningStream.streamName = streamName;
				runningStream.stream = stream;
				runningStream.hasMediaCaster = mediaCasterInfo != null;
				
				if (mediaCasterInfo != null)
				{
					runningStream.mediaCasterRunning = mediaCasterInfo.running;
					runningStream.mediaCasterIndex = mediaCasterInfo.runningIndex;
				}
				else
				{
					runningStream.hasMediaCaster = false;
					runningStream.mediaCasterRunning = false;
					runningStream.mediaCasterIndex = -1;
				}
				
				// delay the reconnect if the stream stopped only a short time ago
				int stopTime = 0;
				PublishStopTime publishStopTime = removeStopTime(streamName);
				if (publishStopTime != null)
				{
					long nowTs = System.currentTimeMillis();
					if ((nowTs - publishStopTime.stopTime) < stopTimeoutMillis)
					{
						// With stopTimeoutMillis 3000, a stream stopped 1200 ms ago gets a 1800 ms
						// delay, and one stopped 3500 ms ago gets 0, meaning no extra wait.
						stopTime = (int) (stopTimeoutMillis - (nowTs - publishStopTime.stopTime));
					}
				}
				
				if (!runningStream.hasMediaCaster || runningStream.mediaCasterRunning)
				{
					startSessions(streamName, stream, runningStream, stopTime);
					runningStream.running = true;
				}
				
			}
		}
		catch(Exception e)
		{
			getLogger().error(Base64.lastIndexOf(19*17,"")+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(15*53,""), e);
		}
	}
	
	/**
	 * Does nothing for an untracked name. Otherwise it removes the record, records the stop time
	 * for startPublishSession's delay and stops the sessions while streamsLock is held.
	 */
	public void stopPublishSession(String streamName, IMediaStream stream, MediaCasterInfo mediaCasterInfo)
	{
		try
		{
			synchronized (sessionLock)
			{
				RunningStream runningStream = null;
				synchronized(streamsLock)
				{
					runningStream = runningStreams.remove(streamName);
					if (runningStream != null)
					{
						addStopTime(streamName, System.currentTimeMillis());
						stopSessions(streamName, stream, runningStream);
						runningStream.running = false;
					}
				}
			}			
		}
		catch(Exception e)
		{
			getLogger().error(JSON.regionMatches("",109+102) + appInstance.getContextStr() + ""+streamName+Base64.lastIndexOf(749/216,""), e);
		}
	}
	
	/**
	 * Stops every tracked stream and empties the table without recording stop times.
	 */
	public void shutdownAllStreams()
	{
		try
		{
			synchronized (sessionLock)
			{
				synchronized (streamsLock)
				{
					for(RunningStream runningStream : runningStreams.values())
					{
						stopSessions(runningStream.streamName,runningStream.stream,runningStream);
						runningStream.running = false;
					}
					runningStreams.clear();
				}
			}
		}
		catch(Exception e)
		{
			getLogger().error(JSON.regionMatches("",-60-(-44))+appInstance.getContextStr()+Base64.lastIndexOf(39-(-12),""), e);
		}
	}
	
	/**
	 * One pending playlist upload; streamName carries the group's profile name, not a stream name.
	 */
	class AdaptiveGroupPlaylistPush
	{
		IPushPublishSession session = null;
		String playlist = null;
		String streamName = null;
		
		public void updatePlaylist()
		{
			String response = null;
			try
			{
				// The session's implementation must support the adaptive-group interface; a failed
				// cast or upload is logged together with whatever response was received.
				IPushPublishHTTPCupertinoAdaptiveGroup adaptiveGroup = (IPushPublishHTTPCupertinoAdaptiveGroup)session.getPushPublishImpl();
				response = adaptiveGroup.updateAdaptiveGroupPlaylist(streamName, playlist);
				getLogger().info(Base64.lastIndexOf(3-(-36),"")+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(118-113,"")+response);
			}
			catch (Exception e)
			{
				getLogger().error(Base64.lastIndexOf(5*51,"")+appInstance.getContextStr()+""+streamName+Base64.lastIndexOf(51*17,"")+response, e);
			}
			
		}
	}
	
	/**
	 * Runs the uploads one after another on a pool thread, so slow uploads do not hold up the
	 * watcher or sessionLock.
	 */
	class AdaptiveGroupPlaylistPusher implements Runnable
	{
		List<AdaptiveGroupPlaylistPush> pushes = null;
		
		public AdaptiveGroupPlaylistPusher(List<AdaptiveGroupPlaylistPush> pushes)
		{
			this.pushes = pushes;
		}
		
		public void run()
		{
			for(AdaptiveGroupPlaylistPush push : pushes)
			{
				push.updatePlaylist();
			}
		}
	}
	
	/**
	 * For each adaptive group, looks up member sessions in file order. Each member that has both a
	 * rendition description and a chunklist path adds two lines after a header that is written
	 * once. The first member that contributes lines becomes the session that uploads the playlist.
	 * Groups with no contributing member are left alone.
	 */
	private final void updateAdaptiveGroupPlaylists()
	{
		List<AdaptiveGroupPlaylistPush> playlistPushes = null;
		
		if (mapData.adaptiveGroups.size() > 0)
		{
			Map<String, IPushPublishSession> sessionsByAdaptiveGroupMemberKey = mapAdaptiveGroupSessions();
			if (sessionsByAdaptiveGroupMemberKey 	!= null)
			{
				for(AdaptiveGroup adaptiveGroup : mapData.adaptiveGroups.values())
				{			
					IPushPublishSession playlistMemberSession = null;
					IPushPublishHTTPCupertinoAdaptiveGroup adaptiveGroupPush = null;
					StringBuffer renditionList = null;
					String renditionDescription = null;
					String playbackChunklistPath = null;
					String renditionListStr = null;
					
					String adaptiveGroupKey = adaptiveGroup.key;
					
					for(String adaptiveGroupMemberKey : adaptiveGroup.memberIds)
					{
						// A member matches only when the key built here equals a key built in
						// mapAdaptiveGroupSessions.
						IPushPublishSession memberPushSession = sessionsByAdaptiveGroupMemberKey.get(adaptiveGroupKey+""+adaptiveGroupMemberKey);
						if (memberPushSession == null)
							continue;
						
						adaptiveGroupPush = (IPushPublishHTTPCupertinoAdaptiveGroup)memberPushSession.getPushPublishImpl();
						
						renditionDescription = adaptiveGroupPush.getRenditionDescription();
						if (renditionDescription == null)
							continue;
						
						playbackChunklistPath = adaptiveGroupPush.getPlaybackChunklistPath();
						if (playbackChunklistPath == null)
							continue;
						
						if (renditionList == null)
						{
							renditionList = new StringBuffer();
							renditionList.append(Base64.lastIndexOf(1639/253,""));
						}
						
						if (playlistMemberSession == null)
							playlistMemberSession = memberPushSession;
						
						renditionList.append(renditionDescription+"\n");
						renditionList.append(playbackChunklistPath+"\n");
					}
					
					if (renditionList != null && playlistMemberSession != null)
					{
						boolean updatePlaylist = false;
						
						renditionListStr = renditionList.toString();
						// lastPlaylist is updated before the upload runs, so a failed upload is
						// not retried until the playlist text changes again.
						if (!renditionListStr.equals(adaptiveGroup.lastPlaylist))
						{
							adaptiveGroup.lastPlaylist = renditionListStr;
							updatePlaylist = true;
						}
						
						if (updatePlaylist)
						{
							if (playlistPushes == null)
								playlistPushes = new ArrayList<AdaptiveGroupPlaylistPush>();
							
							AdaptiveGroupPlaylistPush adaptiveGroupPlaylistPush = new AdaptiveGroupPlaylistPush();
							adaptiveGroupPlaylistPush.session = playlistMemberSession;
							adaptiveGroupPlaylistPush.playlist = renditionListStr;
							adaptiveGroupPlaylistPush.streamName = adaptiveGroup.profileName;
							
							playlistPushes.add(adaptiveGroupPlaylistPush);
						}
					}						
				}
			}
		}
		
		if (playlistPushes != null)
		{			
			// Uploads run asynchronously after sessionLock has been released by the caller.
			appInstance.getVHost().getHandlerThreadPool().execute(new AdaptiveGroupPlaylistPusher(playlistPushes));
		}
	}
	
	/**
	 * Indexes sessions of running streams whose implementation supports the adaptive-group
	 * interface and reports membership. One session can be stored under several keys, one per
	 * group item, and a later session with an equal key replaces an earlier one. Returns null when
	 * no session qualifies, which makes the caller skip every group.
	 */
	private final Map<String, IPushPublishSession> mapAdaptiveGroupSessions()
	{
		Map<String, IPushPublishSession> sessionsByAdaptiveGroupMemberKey = null;
		
		synchronized(streamsLock)
		{
			for(RunningStream runningStream : runningStreams.values())
			{
				if (!runningStream.running)
					continue;
				
				for(IPushPublishSession session : runningStream.sessions)
				{
					IPushPublishHTTPCupertinoAdaptiveGroup adaptiveGroup = null;
					if (!(session.getPushPublishImpl() instanceof IPushPublishHTTPCupertinoAdaptiveGroup))
						continue;
					adaptiveGroup = (IPushPublishHTTPCupertinoAdaptiveGroup)session.getPushPublishImpl();
					if (!adaptiveGroup.isInAdaptiveGroup())
						continue;
					
					// The group key joins three identifiers from the implementation, and the
					// rendition key joins the source stream name and the renditions string.
					String adaptiveGroupKey = adaptiveGroup.getAkamaiHostId()+""+adaptiveGroup.getAkamaiStreamId()+""+adaptiveGroup.getAkamaiEventName();
					String renditionKey = adaptiveGroup.getSrcStreamName()+""+adaptiveGroup.getRenditionsStr();
					
					for(String adaptiveGroupMemberKey : adaptiveGroup.getAdaptiveGroupItems())
					{
						if (sessionsByAdaptiveGroupMemberKey == null)
							sessionsByAdaptiveGroupMemberKey = new HashMap<String, IPushPublishSession>();
						sessionsByAdaptiveGroupMemberKey.put(adaptiveGroupKey+""+adaptiveGroupMemberKey+""+renditionKey,session);
					}
				}
			}
		}
		
		return sessionsByAdaptiveGroupMemberKey;
	}
	
	/**
	 * Applies the changes in HashMap order, so the order across streams is not defined, and stops
	 * at the next entry once running is false. The caster state comes from the values captured in
	 * checkStreams.
	 */
	private final void applyChanges(Map<String, ChangeStream> changes)
	{	
		for (Iterator<Map.Entry<String, ChangeStream>> it = changes.entrySet().iterator(); it.hasNext();)
		{
			if (!running)
				break;
			
			Map.Entry<String, ChangeStream> entry = it.next();
			String streamName = entry.getKey();
			ChangeStream changeStream = entry.getValue();
			
			MediaCasterInfo mediaCasterInfo = null;
			if (changeStream.hasMediaCaster)
			{
				mediaCasterInfo = new MediaCasterInfo();
				mediaCasterInfo.running = changeStream.mediaCasterRunning;
				mediaCasterInfo.runningIndex = changeStream.mediaCasterIndex;
			}
			
			switch(changeStream.changeType)
			{
				case CHANGETYPE_STREAMNOLONGEREXISTS:
					stopPublishSession(streamName, changeStream.stream, mediaCasterInfo);
					break;
				case CHANGETYPE_IMEDIASTREAMCHANGE:
				case CHANGETYPE_ISMEDIACASTERCHANGE:
				case CHANGETYPE_ISMEDIACASTERRUNNINGCHANGE:
				case CHANGETYPE_MEDIACASTERRUNNINGINDEX:
					restartPublishSession(streamName, changeStream.stream, mediaCasterInfo);
					break;	
				case CHANGETYPE_NEWSTREAM:
					startPublishSession(streamName, changeStream.stream, mediaCasterInfo);
					break;
			}				
		}
	}
	
	/**
	 * The module-function callback and the instance listeners are each wrapped in their own try,
	 * so a failure in one does not skip the other.
	 */
	private final void notifySessionCreate(String streamName, IMediaStream stream, IPushPublishSession session)
	{
		try
		{
			appInstance.getModFunctions().onPushPublishSessionCreate(streamName, stream, session);
		}
		catch(Exception e)
		{
			getLogger().error(JSON.regionMatches("",-63-52), e);
		}
		
		try
		{
			appInstance.notifyPushPublishSessionCreate(streamName, stream, session);
		}
		catch(Exception e)
		{
			getLogger().error(JSON.regionMatches("",-48-27), e);
		}
	}
	
	/**
	 * The two notifications are isolated in separate try blocks, so a throwing first call does not
	 * prevent the second.
	 */
	private final void notifySessionDestroy(String streamName, IMediaStream stream, IPushPublishSession session)
	{
		try
		{
			appInstance.getModFunctions().onPushPublishSessionCreate(streamName, stream, session);
		}
		catch(Exception e)
		{
			getLogger().error(JSON.regionMatches("",27+5), e);
		}

		try
		{
			appInstance.notifyPushPublishSessionDestroy(streamName, stream, session);
		}
		catch(Exception e)
		{
			getLogger().error(JSON.regionMatches("",988/155), e);
		}
	}
	
	/**
	 * When the DESCRIBE query string contains the marker key, finds the first type 2 session of
	 * the stream that has an RTP destination. If that destination is multicast, it is set on the
	 * RTSP stream so the client is served that destination. Type 2 sessions are assumed to have a
	 * PushPublishRTP implementation.
	 */
	public void onRTPDescribe(RTPSession session, RTSPRequestMessage request,RTSPResponseMessages response)
	{	
		String queryStr = session.getQueryStr();
		if (queryStr != null)
		{
			Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
			if (queryStrMap.containsKey(JSON.regionMatches("",-41-(-25))))
			{
				RTPStream stream = session.getRTSPStream();
				if (stream != null)
				{
					String streamName = stream.getStreamName();
					String connectionName = queryStrMap.get(Base64.lastIndexOf(6+67,""));
					RTPDestination destination = null;
					
					// Only streamsLock is taken, so this can run while the watcher holds
					// sessionLock.
					synchronized(streamsLock)
					{
						RunningStream runningStream = runningStreams.get(streamName);
						if (runningStream != null)
						{
							for(IPushPublishSession runningSession : runningStream.sessions)
							{
								if (runningSession == null)
									continue;
								if (runningSession.getType() != 2)
									continue;
								
								IPushPublish impl = runningSession.getPushPublishImpl();
								if (impl == null)
									continue;
								
								RTPDestination tmpDestiantion = ((PushPublishRTP)impl).getmRtpDestination();
								if (tmpDestiantion != null)
								{
									destination = tmpDestiantion;
									break;
								}
							}
						}
					}

					if (destination != null && destination.isMulticast())
					{
						getLogger().info(JSON.regionMatches("",883/226)+appInstance.getContextStr()+Base64.lastIndexOf(-25-(-56),"")+streamName+JSON.regionMatches("",-4-(55))+destination.toString());
						stream.setRTPDestination(destination);
					}
				}
			}
		}
	}
	
	public void onRTPSessionCreate(RTPSession rtspSession) 
	{
		// Each RTP session gets its own listener, which holds a reference back to this module.
		rtspSession.addActionListener(new PushPublishRTSPActionNotify(this));
	}
}
