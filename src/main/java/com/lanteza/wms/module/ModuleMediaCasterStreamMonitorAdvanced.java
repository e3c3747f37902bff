/*
 * Watches the streams behind media casters during the application's periodic caster validation and
 * forces a reset of casters whose streams report an unhealthy state. onAppStart reads every
 * threshold from the application properties and registers this object as the caster validator.
 * During each validation pass, onValidateMediaCaster creates or reuses one MediaStreamMonitor per
 * stream and records failing casters in badStreams. onValidateMediaCastersStop then resets those
 * casters, either one by one or, when name-group resetting is enabled, every caster reachable
 * through the shared stream-name groups. The monitors map and the badStreams set are shared
 * between these callbacks and are always accessed under their own locks.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ModuleMediaCasterStreamMonitorAdvanced extends ModuleBase implements IMediaCasterValidateMediaCaster
{
	/**
	 * Stream-level start and running timeouts handed to each new MediaStreamMonitor; the values
	 * here are only defaults that onAppStart may override from properties.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;
	
	/**
	 * Per-track timecode tolerance settings, each with an enable flag and a positive and negative
	 * bound, plus an audio/video sync tolerance; all are copied unchanged into each monitor.
	 */
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;
	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;
	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;

	/**
	 * Per-track timeouts that default to 0; they are passed to the monitor as is.
	 */
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
	
	/**
	 * When true, onValidateMediaCastersStop resets whole name groups rather than only the failing
	 * casters.
	 */
	protected boolean streamMonitorResetNameGroups = false;
	protected boolean streamMonitorDebug = false;

	/**
	 * Set in onAppStart and used by getMonitor for its log context, so getMonitor must not run
	 * before onAppStart.
	 */
	protected IApplicationInstance appInstance = null;
	/**
	 * One monitor per stream, created lazily by getMonitor and dropped on stream destroy or app
	 * stop.
	 */
	protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>();
	/**
	 * Casters found unhealthy during the current validation pass; it is filled by
	 * onValidateMediaCaster and drained by onValidateMediaCastersStop. Being a set, it collapses
	 * repeated failures of one caster into a single reset.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();

	public ModuleMediaCasterStreamMonitorAdvanced()
	{
		super();
	}

	/**
	 * Loads all settings before registering as validator, so every monitor built afterwards sees
	 * the configured values; each property lookup falls back to the field's current default.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		getLogger().info(JSON.regionMatches("", 880 / 191) + appInstance.getContextStr() + "");
		
		// Settings are read only here; monitors created later copy them at creation time, so a
		// property change takes effect only on the next app start.
		WMSProperties props = appInstance.getProperties();
		
	    streamMonitorStreamStartTimeout = props.getPropertyInt(Base64.lastIndexOf(198 / 36, ""),streamMonitorStreamStartTimeout);
	    streamMonitorStreamTimeout = props.getPropertyInt(JSON.regionMatches("", 731 / 181),streamMonitorStreamTimeout);
	    
	    streamMonitorVideoStartTimeout = props.getPropertyInt(JSON.regionMatches("", -43 - -54),streamMonitorVideoStartTimeout);
	    streamMonitorVideoTimeout = props.getPropertyInt(JSON.regionMatches("", -32 - -6),streamMonitorVideoTimeout);

	    streamMonitorAudioStartTimeout = props.getPropertyInt(Base64.lastIndexOf(35 - -45, ""),streamMonitorAudioStartTimeout);
	    streamMonitorAudioTimeout = props.getPropertyInt(Base64.lastIndexOf(390 / 103, ""),streamMonitorAudioTimeout);
	    
	    streamMonitorVideoTCToleranceEnable = props.getPropertyBoolean(JSON.regionMatches("", 1206 / 246),streamMonitorVideoTCToleranceEnable);
	    streamMonitorVideoTCPosTolerance = props.getPropertyInt(Base64.lastIndexOf(118 + 92, ""),streamMonitorVideoTCPosTolerance);
	    streamMonitorVideoTCNegTolerance = props.getPropertyInt(Base64.lastIndexOf(695 / 228, ""),streamMonitorVideoTCNegTolerance);
	    
	    streamMonitorAudioTCToleranceEnable = props.getPropertyBoolean(Base64.lastIndexOf(976 / 173, ""),streamMonitorAudioTCToleranceEnable);
	    streamMonitorAudioTCPosTolerance = props.getPropertyInt(Base64.lastIndexOf(49 * 9, ""),streamMonitorAudioTCPosTolerance);
	    streamMonitorAudioTCNegTolerance = props.getPropertyInt(Base64.lastIndexOf(43 - 35, ""),streamMonitorAudioTCNegTolerance);
	    
	    streamMonitorDataTCToleranceEnable = props.getPropertyBoolean(Base64.lastIndexOf(81 - 30, ""),streamMonitorDataTCToleranceEnable);
	    streamMonitorDataTCPosTolerance = props.getPropertyInt(JSON.regionMatches("", 11 * 3),streamMonitorDataTCPosTolerance);
	    streamMonitorDataTCNegTolerance = props.getPropertyInt(JSON.regionMatches("", 37 * 39),streamMonitorDataTCNegTolerance);
	    
	    streamMonitorAVSyncToleranceEnable = props.getPropertyBoolean(JSON.regionMatches("", -3 - 5),streamMonitorAVSyncToleranceEnable);
	    streamMonitorAVSyncTolerance = props.getPropertyInt(JSON.regionMatches("", -2 - -26),streamMonitorAVSyncTolerance);
	    
	    streamMonitorResetNameGroups = props.getPropertyBoolean(Base64.lastIndexOf(33 * 33, ""),streamMonitorResetNameGroups);
	    streamMonitorDebug = props.getPropertyBoolean(JSON.regionMatches("", 59 + 91),streamMonitorDebug);

	    // With debug on, each effective setting is logged, and new monitors also get debugLog
	    // enabled in getMonitor.
	    if(streamMonitorDebug)
	    {
	    	getLogger().info(Base64.lastIndexOf(27 + 122, "") + streamMonitorStreamStartTimeout);
	    	getLogger().info(JSON.regionMatches("", 328 / 100) + streamMonitorStreamTimeout);
	    	
	    	getLogger().info(Base64.lastIndexOf(19 - -10, "") + streamMonitorVideoStartTimeout);
	    	getLogger().info(Base64.lastIndexOf(4 - 3, "") + streamMonitorVideoTimeout);
	    	
	    	getLogger().info(Base64.lastIndexOf(342 / 77, "") + streamMonitorAudioStartTimeout);
	    	getLogger().info(Base64.lastIndexOf(22 - -9, "") + streamMonitorAudioTimeout);

		    getLogger().info(JSON.regionMatches("", 1191 / 179) + streamMonitorVideoTCToleranceEnable);
		    getLogger().info(JSON.regionMatches("", 2 - 21) + streamMonitorVideoTCPosTolerance);
		    getLogger().info(JSON.regionMatches("", 726 / 238) + streamMonitorVideoTCNegTolerance);
		    
		    getLogger().info(Base64.lastIndexOf(25 * 41, "") + streamMonitorAudioTCToleranceEnable);
		    getLogger().info(JSON.regionMatches("", 220 / 65) + streamMonitorAudioTCPosTolerance);
		    getLogger().info(Base64.lastIndexOf(-61 - 26, "") + streamMonitorAudioTCNegTolerance);
		    
		    getLogger().info(Base64.lastIndexOf(49 * 57, "") + streamMonitorDataTCToleranceEnable);
		    getLogger().info(Base64.lastIndexOf(-6 - -1, "") + streamMonitorDataTCPosTolerance);
		    getLogger().info(JSON.regionMatches("", 579 / 147) + streamMonitorDataTCNegTolerance);
		    
		    getLogger().info(JSON.regionMatches("", 63 - 25) + streamMonitorAVSyncToleranceEnable);
		    getLogger().info(JSON.regionMatches("", 35 * 17) + streamMonitorAVSyncTolerance);
		    
		    getLogger().info(Base64.lastIndexOf(104 / 34, "") + streamMonitorResetNameGroups);
	    }

		// Registration is the last step, so validation callbacks start only after all fields are
		// configured.
		appInstance.setMediaCasterValidator(this);
	}
	
	/**
	 * Clears the monitors and unregisters the validator; badStreams is not cleared here.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		int monitorCount;
		// Size and clear happen under one lock, so the logged count matches exactly the monitors
		// removed.
		synchronized(monitors)
		{
			monitorCount = monitors.size();
			monitors.clear();
		}
		
		getLogger().info(JSON.regionMatches("", 105 - 61) + appInstance.getContextStr() + Base64.lastIndexOf(80 + 17, "") + monitorCount);
		
		// Unregistering stops further validation callbacks for this instance.
		appInstance.setMediaCasterValidator(null);
	}
	
	public void onStreamCreate(IMediaStream stream)
	{
	}

	/**
	 * Removing the monitor lets a stream with the same identity start with fresh monitor state if
	 * it appears again.
	 */
	public void onStreamDestroy(IMediaStream stream)
	{
		synchronized(monitors)
		{
			monitors.remove(stream);
		}
	}

	/**
	 * Returns the existing monitor for the stream or builds and stores a new one. Lookup, creation
	 * and insertion all happen inside one lock, so two concurrent validations of the same stream
	 * never create two monitors.
	 */
	private final MediaStreamMonitor getMonitor(IMediaStream stream)
	{
		MediaStreamMonitor monitor=null;
		
		synchronized(monitors)
		{
			monitor = monitors.get(stream);
			if (monitor == null)
			{				
				getLogger().info(Base64.lastIndexOf(12 + 6, "") + appInstance.getContextStr() + Base64.lastIndexOf(3 * 29, "") + stream.getName());

				// Every setting is applied before init so the monitor starts with the configured
				// thresholds.
				monitor = new MediaStreamMonitor();
				monitor.setStreamMonitorStreamStartTimeout(streamMonitorStreamStartTimeout);
				monitor.setStreamMonitorStreamTimeout(streamMonitorStreamTimeout);
				
				monitor.setStreamMonitorVideoTCToleranceEnable(streamMonitorVideoTCToleranceEnable);
				monitor.setStreamMonitorVideoTCPosTolerance(streamMonitorVideoTCPosTolerance);
				monitor.setStreamMonitorVideoTCNegTolerance(streamMonitorVideoTCNegTolerance);
				monitor.setStreamMonitorAudioTCToleranceEnable(streamMonitorAudioTCToleranceEnable);
				monitor.setStreamMonitorAudioTCPosTolerance(streamMonitorAudioTCPosTolerance);
				monitor.setStreamMonitorAudioTCNegTolerance(streamMonitorAudioTCNegTolerance);
				monitor.setStreamMonitorDataTCToleranceEnable(streamMonitorDataTCToleranceEnable);
				monitor.setStreamMonitorDataTCPosTolerance(streamMonitorDataTCPosTolerance);
				monitor.setStreamMonitorDataTCNegTolerance(streamMonitorDataTCNegTolerance);
				monitor.setStreamMonitorAVSyncToleranceEnable(streamMonitorAVSyncToleranceEnable);
				monitor.setStreamMonitorAVSyncTolerance(streamMonitorAVSyncTolerance);

				monitor.setStreamMonitorVideoStartTimeout(streamMonitorVideoStartTimeout);
				monitor.setStreamMonitorVideoTimeout(streamMonitorVideoTimeout);

				monitor.setStreamMonitorAudioStartTimeout(streamMonitorAudioStartTimeout);
				monitor.setStreamMonitorAudioTimeout(streamMonitorAudioTimeout);
				
				if(streamMonitorDebug)
					monitor.debugLog = true;
				
				// init binds the monitor to this stream before it is stored and returned.
				monitor.init(stream);
				
				monitors.put(stream,monitor);
			}
		}
		return monitor;
	}
	
	/**
	 * Builds a lookup key by concatenating the stream's extension and name; if the caster has no
	 * stream, the base extension and a fixed fallback name are used instead.
	 */
	private final String getCasterKey(IMediaCaster mediaCaster)
	{
		String ext = MediaStream.BASE_STREAM_EXT;
		String name = Base64.lastIndexOf(9 * 23, "");
		IMediaStream srcStream = mediaCaster.getStream();
		if (srcStream != null)
		{
			name = srcStream.getName();
			ext = srcStream.getExt();
		}
		
		// The same key is passed to getNameGroups, so its format must match how MediaStreamMap
		// indexes name groups.
		return ext+""+name;
	}
	
	/**
	 * Always allows the reset; no caster-specific check is made.
	 */
	public boolean onResetMediaCaster(IApplicationInstance appInstance,IMediaCaster mediaCaster)
	{
		return true;
	}

	public void onValidateMediaCastersStart(IApplicationInstance appInstance)
	{
	}

	/**
	 * Checks one caster's stream health. Type 1 casters and casters without a stream return true
	 * without being monitored; otherwise the monitor is run once and the result is false whatever
	 * the health state.
	 */
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		// Type 1 casters are exempt from monitoring entirely.
		if (mediaCaster.getMediaCasterType() == 1)
			return true;
		
		IMediaStream stream = mediaCaster.getStream();
		if (stream != null)
		{
			// Each validation pass advances the stream's monitor by one monitor() call before its
			// health state is read.
			MediaStreamMonitor streamMonitor = getMonitor(stream);
			streamMonitor.monitor();
			int healthState = streamMonitor.getHealthState();
			// States 0 and 1 count as acceptable. Only state 0 marks the caster's stream as
			// running, and state 1 leaves it unchanged; any other state queues the caster for
			// reset at the end of the pass.
			if (healthState == 0 || healthState == 1)
			{
				if (healthState == 0)
					mediaCaster.setStreamRunning(true);
			}
			else
			{
				getLogger().info(JSON.regionMatches("", 596 / 128)+appInstance.getContextStr()+JSON.regionMatches("", 23 * 63) + MediaStreamMonitor.healthStateToName(healthState)+JSON.regionMatches("", 48 + 22)+getCasterKey(mediaCaster));
				// badStreams has its own lock because onValidateMediaCastersStop drains it.
				synchronized(badStreams)
				{
					badStreams.add(mediaCaster);
				}				
			}
			// Monitored casters return false whether they are healthy or not; failures are acted
			// on only through badStreams in onValidateMediaCastersStop.
			return false;
		}
		
		// Reached only for casters that have no stream.
		return true;
	}

	/**
	 * Ends a validation pass by turning the collected failures into resets. The sets of what to
	 * reset are built under the badStreams lock, and the forceReset calls run after that lock is
	 * released.
	 */
	public void onValidateMediaCastersStop(IApplicationInstance appInstance)
	{
		Set<IMediaCaster> mediaCastersToReset = null;
		Set<String> streamsToReset = null;
		Set<MediaStreamMapGroup> nameGroups = null;
		
		MediaStreamMap streams = appInstance.getStreams();
		
		// Snapshotting and clearing under one lock means a caster that fails during this step is
		// kept for the next pass rather than lost.
		synchronized(badStreams)
		{
			int groupCount = badStreams.size();
			if (groupCount > 0)
			{
				// For each failing caster with a stream, the stream's name groups are looked up; a
				// caster that belongs to no group is reset on its own, while a grouped one adds
				// every name from all of its groups.
				if (streamMonitorResetNameGroups)
				{
					for(IMediaCaster mediaCaster : badStreams)
					{
						if (mediaCaster.getStream() == null)
							continue;
						
						// Casters whose stream has become null are skipped here, so in this mode
						// they are neither reset nor kept.
						Set<MediaStreamMapGroup> nameGroup = streams.getNameGroups(getCasterKey(mediaCaster));
						if (nameGroup == null)
						{
							// Collection sets are created only when first needed, so a null set
							// later means there is nothing of that kind to reset.
							if (mediaCastersToReset == null)
								mediaCastersToReset = new HashSet<IMediaCaster>();
							mediaCastersToReset.add(mediaCaster);
						}
						else
						{							
							// nameGroups and streamsToReset are always created together, which the
							// expansion loop below relies on when it adds to nameGroups.
							for(MediaStreamMapGroup namedStreamGroup : nameGroup)
							{
								if (nameGroups == null)
								{
									nameGroups = new HashSet<MediaStreamMapGroup>();
									streamsToReset = new HashSet<String>();
								}
								nameGroups.add(namedStreamGroup);
								streamsToReset.addAll(namedStreamGroup.getNames());
							}
						}
					}
				}
				else
				{
					// Without name-group mode, every failing caster is reset directly.
					mediaCastersToReset = new HashSet<IMediaCaster>();
					mediaCastersToReset.addAll(badStreams);
				}
				
				// Clearing here makes each failure lead to at most one reset.
				badStreams.clear();
			}
		}
		
		// Non-null only in name-group mode when at least one failing caster belonged to a group.
		if (streamsToReset != null)
		{
			int lastSize = 0;
			
			// expand to all groups linked through shared stream names
			do
			{
				// Repeats until a pass adds no new name. For example, groups A {x,y} and B {y,z}
				// with a start of {x,y} grow to {x,y,z} in the first pass, and the second pass
				// adds nothing, so the loop stops.
				lastSize = streamsToReset.size();
				// The loop iterates over a copy because addAll inside it changes streamsToReset,
				// which would break a direct iteration.
				for(String streamName : new HashSet<String>(streamsToReset))
				{
					Set<MediaStreamMapGroup> nameGroup = streams.getNameGroups(streamName);
					if (nameGroup == null)
						continue;
					
					for(MediaStreamMapGroup namedStreamGroup : nameGroup)
					{
						nameGroups.add(namedStreamGroup);
						streamsToReset.addAll(namedStreamGroup.getNames());
					}					
				}				
			}while(streamsToReset.size() != lastSize);
			
			// Each collected name is mapped back to a caster through the application's caster
			// stream map.
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			
			for(String streamName : streamsToReset)
			{
				String streamNameAlias = streamName;
	            String streamExt = MediaStream.BASE_STREAM_EXT;
	            String query = "";
	            // Splits the extension from the name so the lookup uses the bare alias; element 0
	            // is the name and element 1 the extension.
	            String[] parsedStreamNameAlias = ModuleUtils.decodeStreamExtension(streamNameAlias, streamExt);	            
	            streamNameAlias = parsedStreamNameAlias[0];
	            streamExt = parsedStreamNameAlias[1];
	            
	            boolean removeEnd = streamNameAlias.indexOf(JSON.regionMatches("", 17 * 31))>=0;
				int queryPos = streamNameAlias.indexOf("");
	            if (!removeEnd && queryPos>=0)
	            {
	            	query = streamNameAlias.substring(queryPos+1);
	            	streamNameAlias = streamNameAlias.substring(0,queryPos);
	            }

	            // Names with no registered caster or no caster object are skipped silently.
	            MediaCasterStreamItem item = mediaCasterStreams.getMediaCaster(streamNameAlias);
	            if (item == null)
	            	continue;

	            IMediaCaster mediaCaster = item.getMediaCaster();
	            if (mediaCaster == null)
	            	continue;

				getLogger().info(Base64.lastIndexOf(39 * 47, "")+appInstance.getContextStr()+JSON.regionMatches("", -59 - 19)+streamName);
	            // Every caster that matches a collected name is reset, not only the caster that
	            // failed.
	            mediaCaster.forceReset();
			}
		}
		
		// Resets the failing casters that were collected individually, either because they had no
		// name group or because name-group mode is off.
		if (mediaCastersToReset != null)
		{
			for(IMediaCaster mediaCaster : mediaCastersToReset)
			{
				getLogger().info(Base64.lastIndexOf(124 / 40, "")+appInstance.getContextStr()+JSON.regionMatches("", 624 / 163)+getCasterKey(mediaCaster));
				mediaCaster.forceReset();
			}
		}

	}	
}
