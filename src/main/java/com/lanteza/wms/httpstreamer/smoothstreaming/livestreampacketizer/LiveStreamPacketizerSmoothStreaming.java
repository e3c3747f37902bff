/*
 * Packages a live media stream into Smooth Streaming fragments for audio, video and data, keeps
 * recent finished fragments for playback requests, and rebuilds the client manifest whenever the
 * finished set changes. Packets enter through internalHandlePacket and go to a
 * SmoothStreamingPacketHandler initialized with this instance. For audio and video, a fragment's
 * lifecycle runs through the start, add-packet, end and set-header methods. A fragment sits in a
 * pending map keyed by its start timecode until its header arrives, and only then joins the
 * finished list. Each lifecycle step also adds an item to a repeater list; both repeater lists
 * share one lock and one sequence counter. Manifest pieces are guarded by ismcXMLLock and read
 * through the synchronized getters.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase
{
	/**
	 * Default for smoothFragmentTargetAudioDuration, used when the stream properties do not
	 * override it.
	 */
	public static final int DEFAULT_SMOOTHFRAGMENTTARGETAUDIODURATION = 2000;
	
	public static final int DEFAULT_SMOOTHREPEATERMINFRAGMENTCOUNT = 4;
	public static final int DEFAULT_SMOOTHREPEATERTARGETDURATION = 24000;

	public static final int DEFAULT_SMOOTHMANIFESTMINFRAGMENTCOUNT = 4;
	public static final int DEFAULT_SMOOTHMANIFESTTARGETDURATION = 24000;
	public static final int DEFAULT_SMOOTHBUFFERMINFRAGMENTCOUNT = 4;
	public static final boolean DEFAULT_ALIGNAUDIOWITHVIDEO = false;
	public static final int DEFAULT_PACKETSORTTIME = 0;
	
	/**
	 * Converts milliseconds to manifest timecode units: 1 ms is 10000 units, so one second is
	 * 10,000,000 units (line below).
	 */
	public static final int MILLISTOSILVERLIGHT = 10000;
	public static final long SECONDSTOSILVERLIGHT = MILLISTOSILVERLIGHT*1000L;
	public static final long MAXTIMECODE_BIGINTEGER = 922337203685L;

	// fragment types: 9 = video, 8 = audio, 18 = data
	protected SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(9);
	/**
	 * Finished audio fragments keyed by start timecode; getAudioPacket serves from here and
	 * updateISMCXML lists them in the manifest.
	 */
	protected SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(8);
	
	/**
	 * Pending fragments are keyed by their start timecode. An entry lives from
	 * startFragmentVideo/startFragmentAudio until the matching set-header call removes it. The end
	 * calls only read it, so packets and the end step must all use the fragment's start timecode
	 * as the key.
	 */
	protected Map<Long, SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	protected Map<Long, SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	
	/**
	 * Complete manifest text. updateISMCXML replaces it as a whole under ismcXMLLock and
	 * getXMLISMC reads it; it keeps its last value while no fragments exist.
	 */
	protected String xmlISMC = JSON.regionMatches("", 110 - 53);
	/**
	 * Cached manifest pieces from the last successful updateISMCXML. They let callers rebuild a
	 * manifest section without parsing xmlISMC, and are all written inside one ismcXMLLock block.
	 */
	protected String xmlSmoothStreamingMedia = "";
	
	protected boolean xmlIsVideo = false;
	protected String xmlStreamIndexVideo = "";
	protected String xmlQualityLevelVideo = "";
	protected String xmlSamplesVideo = "";
	
	protected boolean xmlIsAudio = false;
	protected String xmlStreamIndexAudio = "";
	protected String xmlQualityLevelAudio = "";
	protected String xmlSamplesAudio = "";
	
	protected boolean xmlIsData = false;
	protected String xmlData = "";
	
	protected boolean xmlIsProtection = false;
	protected String xmlProtection = "";
	
	/**
	 * Guards every cached manifest field; dataTracks is built with this same lock, so data track
	 * changes and manifest reads serialize together.
	 */
	protected Object ismcXMLLock = new Object(); 

	protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();
	
	/**
	 * Written into the manifest's media header; overridable from the stream properties in init.
	 */
	protected int readAheadSize = 2;
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;

	/**
	 * Buffer and manifest limits handed to all three fragment lists in init; the manifest target,
	 * in milliseconds, also sets the manifest window length in updateISMCXML.
	 */
	protected int smoothBufferTargetDuration = 50000;
	protected int smoothMinimumVideoFragmentDuration = 0;
	protected int smoothBufferMinFragmentCount = DEFAULT_SMOOTHBUFFERMINFRAGMENTCOUNT;

	protected int smoothManifestTargetDuration = DEFAULT_SMOOTHMANIFESTTARGETDURATION; 
	protected int smoothManifestMinFragmentCount = DEFAULT_SMOOTHMANIFESTMINFRAGMENTCOUNT;

	/**
	 * Minimum count and target duration passed to trim on the repeater lists, whenever an
	 * end-of-fragment item is added.
	 */
	protected int smoothRepeaterTargetDuration = DEFAULT_SMOOTHREPEATERTARGETDURATION; 
	protected int smoothRepeaterMinFragmentCount = DEFAULT_SMOOTHREPEATERMINFRAGMENTCOUNT;

	protected int smoothPlayReadyH264ClearSize = 5;
	
	protected int smoothFragmentTargetAudioDuration = DEFAULT_SMOOTHFRAGMENTTARGETAUDIODURATION;
	protected int smoothFragmentMaximumAudioDuration = 20000;

	/**
	 * Per-type fragment counters starting at 0. Each start call takes the current value, and the
	 * log limit compares against it.
	 */
	protected long nextFragmentIdVideo = 0;
	protected long nextFragmentIdAudio = 0;
	/**
	 * Controls fragment logging in the set-header methods: negative disables it, 0 logs every
	 * fragment, and n logs fragment ids 0 through n.
	 */
	protected int maxChunkLogCount = 10;
	protected int packetSortTime = DEFAULT_PACKETSORTTIME;
	protected boolean alignAudioWithVideo = DEFAULT_ALIGNAUDIOWITHVIDEO;

	/**
	 * Shared by both repeater lists and also guards repeaterSeq and the PlayReady key and
	 * encryptors.
	 */
	protected Object reapeaterItemsLock = new Object();
	/**
	 * Counts every item added to either repeater list, so it is a single sequence across audio and
	 * video.
	 */
	protected long repeaterSeq = 0L;
	protected SmoothStreamingRepeaterList repeaterListAudio = null;
	protected SmoothStreamingRepeaterList repeaterListVideo = null;
	protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);
	
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	/**
	 * Prefix for log messages, built in init from the application instance context and the
	 * application name.
	 */
	protected String contextStr = "";
	protected IHTTPStreamerApplicationContext appContext = null;

	// support data fields
	protected SmoothStreamingFragments dataFragments = new SmoothStreamingFragments(18);
	/**
	 * Next id for data fragments; only addDataFragment increments it.
	 */
	protected long nextFragmentIdData = 0;
	protected boolean xmlIsLiveData = false;
	
	protected boolean enableDataEvents = false;
	protected int dataEventFrequency = 2000;
	
	private IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = null;
	private IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = null;
	/**
	 * Stays empty unless enabled in init. When enabled, it is a fixed prefix plus 8 random
	 * characters, inserted into every stream index entry of the manifest.
	 */
	private String uniqueId = ""; 
	/**
	 * DVR window in milliseconds; the manifest header gets it multiplied by MILLISTOSILVERLIGHT.
	 */
	private long dvrWindowDuration = 0;	
	
	/**
	 * Exposes the manifest lock so outside code can hold it while reading several manifest fields,
	 * and get values from a single build.
	 */
	public Object getManifestLock()
	{
		return ismcXMLLock;
	}
	
	/**
	 * Both lists get the same lock object, so adding to either one and bumping repeaterSeq happen
	 * atomically with respect to each other.
	 */
	public LiveStreamPacketizerSmoothStreaming()
	{
		// repeater types: 8 = audio, 9 = video
		repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock,8);
		repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock,9);
	}
	
	/**
	 * Reads configuration, pushes the limits into the fragment lists, resolves PlayReady keys and
	 * then initializes the packet handler. The handler is initialized last because it receives
	 * this instance with all fields already set.
	 */
	@Override
	public void init(String appName, String instanceName, IApplicationInstance appInstance, LiveStreamPacketizerItem streamItem)
	{
		super.init(appName, instanceName, appInstance, streamItem);

		// The context fetched here is later used in updateISMCXML to swap the video FourCC for the
		// context's H.264 codec id.
		appContext = appInstance.getHTTPStreamerApplicationContext(JSON.regionMatches("", 49 * 51),true);
		
		contextStr = appInstance.getContextStr()+""+appName;
		
		WMSProperties props = getProperties();
		
		WMSProperties appProps = appInstance.getProperties();
		
		// Each lookup passes the current field as the fallback, so the field initializers act as
		// defaults and an absent property leaves them unchanged.
		readAheadSize = props.getPropertyInt(JSON.regionMatches("", 887 / 243), readAheadSize);
		smoothBufferTargetDuration = props.getPropertyInt(JSON.regionMatches("", 49 + 106), smoothBufferTargetDuration);
		smoothMinimumVideoFragmentDuration = props.getPropertyInt(JSON.regionMatches("", 75 + 69), smoothMinimumVideoFragmentDuration);
		smoothManifestTargetDuration = props.getPropertyInt(Base64.lastIndexOf(126 + 104, ""), smoothManifestTargetDuration);
		smoothRepeaterTargetDuration = props.getPropertyInt(Base64.lastIndexOf(53 - 14, ""), smoothRepeaterTargetDuration);
		smoothBufferMinFragmentCount = props.getPropertyInt(JSON.regionMatches("", -40 - -28), smoothBufferMinFragmentCount);
		smoothManifestMinFragmentCount = props.getPropertyInt(Base64.lastIndexOf(51 * 25, ""), smoothManifestMinFragmentCount);
		smoothRepeaterMinFragmentCount = props.getPropertyInt(JSON.regionMatches("", 92 + 116), smoothRepeaterMinFragmentCount);
		dvrWindowDuration = props.getPropertyLong(JSON.regionMatches("", 5 * 31), dvrWindowDuration);
		smoothPlayReadyH264ClearSize = props.getPropertyInt(Base64.lastIndexOf(264 / 54, ""), smoothPlayReadyH264ClearSize);
		smoothFragmentTargetAudioDuration = props.getPropertyInt(JSON.regionMatches("", 36 - -44), smoothFragmentTargetAudioDuration);
		smoothFragmentMaximumAudioDuration = props.getPropertyInt(Base64.lastIndexOf(31 * 9, ""), smoothFragmentMaximumAudioDuration);
		
		alignAudioWithVideo = props.getPropertyBoolean(JSON.regionMatches("", 15 + 117), alignAudioWithVideo);
		
		// The second lookup falls back to the result of the first, so a value under the second key
		// wins when both are set.
		maxChunkLogCount = props.getPropertyInt(Base64.lastIndexOf(49 - 38, ""), maxChunkLogCount);
		maxChunkLogCount = props.getPropertyInt(Base64.lastIndexOf(-20 - 61, ""), maxChunkLogCount);

		packetSortTime = props.getPropertyInt(JSON.regionMatches("", 348 / 107), packetSortTime);
		packetSortTime = props.getPropertyInt(Base64.lastIndexOf(27 * 61, ""), packetSortTime);

		// Stream properties are read first and application properties second, so an
		// application-level setting overrides the stream-level one.
		enableDataEvents = props.getPropertyBoolean(JSON.regionMatches("", 1599 / 232), enableDataEvents);
		enableDataEvents = appProps.getPropertyBoolean(Base64.lastIndexOf(53 - 32, ""), enableDataEvents);
		
		dataEventFrequency = props.getPropertyInt(JSON.regionMatches("", 25 + 71), dataEventFrequency);
		dataEventFrequency = appProps.getPropertyInt(Base64.lastIndexOf(59 * 33, ""), dataEventFrequency);

		// All three lists receive the same limits; this must follow the property reads above or
		// the lists would keep the built-in defaults.
		videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		videoFragments.setContextStr(contextStr);
		
		audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		audioFragments.setContextStr(contextStr);
		
		dataFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		dataFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		dataFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		dataFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		dataFragments.setContextStr(contextStr);

		smoothStreamingMediaMajorVersion = props.getPropertyInt(Base64.lastIndexOf(51 * 9, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt(Base64.lastIndexOf(25 - 63, ""), smoothStreamingMediaMinorVersion);

		// Application properties override the stream-level version numbers read just above.
		smoothStreamingMediaMajorVersion = appProps.getPropertyInt(Base64.lastIndexOf(37 * 23, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appProps.getPropertyInt(Base64.lastIndexOf(806 / 150, ""), smoothStreamingMediaMinorVersion);
   
		// Four chained lookups, alternating stream and application properties; the last key that
		// is present decides, and false holds only if none is set.
		boolean useUniqueId = props.getPropertyBoolean(Base64.lastIndexOf(25 * 53, ""), false);
		useUniqueId	= appProps.getPropertyBoolean(JSON.regionMatches("", 21 + 26), useUniqueId);
		useUniqueId	= props.getPropertyBoolean(Base64.lastIndexOf(6 + 102, ""), useUniqueId);
		useUniqueId	= appProps.getPropertyBoolean(Base64.lastIndexOf(23 * 5, ""), useUniqueId);

		if (useUniqueId)
			uniqueId = Base64.lastIndexOf(812 / 189, "")+HTTPStreamerUtils.getRandomString(8)+"";
		
		// Key info comes from getEncInfo or starts empty. The module hook may then fill or change
		// it. Anything still incomplete is dropped, so encryption is enabled only with complete
		// key info.
		PlayReadyKeyInfo playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, appName);
		if (playReadyKeyInfo == null)
			playReadyKeyInfo = new PlayReadyKeyInfo();

		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, appName, playReadyKeyInfo);
		
		if (!playReadyKeyInfo.isComplete())
			playReadyKeyInfo = null;

		if (playReadyKeyInfo != null)
			setPlayReadKeyInfo(playReadyKeyInfo);

		packetHandler.init(this);
	}
	
	/**
	 * Installs or clears the PlayReady key. Audio and video each get their own encryptor
	 * initialized from the same key. All three fields change under the repeater lock, so
	 * getPlayReadKeyInfo never sees a key without its encryptors. Passing null clears both
	 * encryptors.
	 */
	public void setPlayReadKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		synchronized(reapeaterItemsLock)
		{
			this.playReadyKeyInfo = playReadyKeyInfo;
			if (playReadyKeyInfo != null)
			{
				playReadyEncryptorAudio = new PlayReadyEncryptor();
				playReadyEncryptorAudio.init(playReadyKeyInfo);
				playReadyEncryptorVideo = new PlayReadyEncryptor();
				playReadyEncryptorVideo.init(playReadyKeyInfo);
			}
			else
			{
				playReadyEncryptorAudio = null;
				playReadyEncryptorVideo = null;
			}
		}
		
		// Logged after leaving the lock, and only when a key was installed.
		if (playReadyKeyInfo != null)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.regionMatches("", 47 - -3)+contextStr+JSON.regionMatches("", -66 - -11)+PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId())+Base64.lastIndexOf(1267 / 195, "")+playReadyKeyInfo.getKeyIdAsString());
	}
	
	public PlayReadyKeyInfo getPlayReadKeyInfo()
	{
		synchronized(reapeaterItemsLock)
		{
			return playReadyKeyInfo;
		}
	}
	
    public void internalStartStream(IMediaStream stream)
    {
    	packetHandler.startStream(stream);
    }
	
    /**
     * Replaces the packet handler so no state from the old stream carries over. It then empties
     * the audio and video fragments. Each clear also emits a clear item to its repeater list.
     */
    public void internalResetStream(IMediaStream stream)
    {
    	WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.lastIndexOf(1189 / 223, "")+ stream.getContextStr()+"");
    	packetHandler = new SmoothStreamingPacketHandler();
    	packetHandler.init(this);
    	clearFragmentAudio();
    	clearFragmentVideo();
    }
	
    public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
    {
    	// Wall-clock milliseconds, used both to mark activity and as the arrival time given to the
    	// packet handler.
    	long timecode = System.currentTimeMillis();
    	
    	touch(timecode);
    	
		packetHandler.handlePacket(timecode, stream,packet);
    }
    
	public long getRepeaterAudioLastSeqence()
	{
		return repeaterListAudio.getRepeaterLastSeqence();
	}
	
	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> repeaterItems, long repeaterSeq)
	{
		repeaterListAudio.getRepeaterItems(repeaterItems, repeaterSeq);
	}

	public long getRepeaterVideoLastSeqence()
	{
		return repeaterListVideo.getRepeaterLastSeqence();
	}
	
	/**
	 * Returns the shared counter bumped by every audio and video repeater item, read under the
	 * same lock that guards the increments.
	 */
	public long getRepeaterLastSeqence()
	{
		long repeaterSeq = -1L;
		
		synchronized(reapeaterItemsLock)
		{
			repeaterSeq = this.repeaterSeq;
		}
		
		return repeaterSeq; 
	}

	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> repeaterItems, long repeaterSeq)
	{
		repeaterListVideo.getRepeaterItems(repeaterItems, repeaterSeq);
	}

	/**
	 * Adds the item, bumps the shared sequence and, only when doTrim is set, trims the audio list.
	 * Only end-of-fragment items pass true, so trimming happens once per fragment. Its lower bound
	 * comes from getMinLastStartTimecode.
	 */
	private final void addRepeaterAudioItem(SmoothStreamingRepeaterHolder repeaterItem, boolean doTrim)
	{
		synchronized(reapeaterItemsLock)
		{
			repeaterListAudio.addRepeaterItem(repeaterItem);
			
			repeaterSeq++;
			
	    	if (doTrim)
				repeaterListAudio.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getMinLastStartTimecode());
		}
	}
	
	/**
	 * Video twin of addRepeaterAudioItem, using the same lock and sequence counter.
	 */
	private final void addRepeaterVideoItem(SmoothStreamingRepeaterHolder repeaterItem, boolean doTrim)
	{
		synchronized(reapeaterItemsLock)
		{
			repeaterListVideo.addRepeaterItem(repeaterItem);
			
			repeaterSeq++;
			
	    	if (doTrim)
				repeaterListVideo.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getMinLastStartTimecode());
		}
	}

	/**
	 * Turns a pending fragment into a finished one: stop = start + duration, header bytes first,
	 * then each frame's packet fragments in arrival order. It stores the result by start timecode,
	 * trims the list to minTimecode and rebuilds the manifest. Because the manifest is rebuilt on
	 * every finished fragment, this is the main trigger for manifest updates.
	 */
	private final void addFinishedFragment(SmoothStreamingFragments fragmentList, SmoothStreamingPendingFragment pendingFragment, SmoothStreamingFragmentHeader header, long minTimecode)
	{
		SmoothStreamingFragment finishedFragment = new SmoothStreamingFragment();
		finishedFragment.setStartTimecode(pendingFragment.startTime);
		finishedFragment.setStopTimecode(pendingFragment.startTime+pendingFragment.duration);
		finishedFragment.setMediaInfoAudio(pendingFragment.mediaInfoAudio);
		finishedFragment.setMediaInfoVideo(pendingFragment.mediaInfoVideo);
		finishedFragment.setDuration(pendingFragment.duration);
		
		PacketFragmentList finishedFragmentList = finishedFragment.getFragmentList();
		finishedFragmentList.addPacketFragment(header.getHeaderData());
		
		// Frames are stored untyped in the pending fragment and cast back to IMP4MediaPacket here.
		for (IMP4MediaPacket mediaPacket : (List<IMP4MediaPacket>)(List)pendingFragment.frames)
		{
			finishedFragmentList.addPacketFragments(mediaPacket.getFragmentList());
		}
		
		fragmentList.addFragment(finishedFragment.getStartTimecode(), finishedFragment);
		fragmentList.trim(minTimecode);
		
		updateISMCXML();
	}
	
    /**
     * Drops pending and finished audio, then rebuilds the manifest. When every list is empty,
     * updateISMCXML writes nothing, so the previous manifest text stays. A clear item with
     * repeater type 5 is queued without trimming.
     */
    public void clearFragmentAudio()
    {
    	pendingAudioFragments.clear();
    	audioFragments.clear();
		
		updateISMCXML();
		
    	SmoothStreamingRepeaterHolder clearItem = new SmoothStreamingRepeaterHolder();
    	clearItem.setType(8);
    	clearItem.setRepeaterType(5);
    	addRepeaterAudioItem(clearItem, false);
    }
    
    /**
     * Opens an audio fragment keyed by its start timecode. A second start with the same timecode
     * replaces the earlier pending entry, but still takes a new id. Each start queues a repeater
     * item of type 1.
     */
    public void startFragmentAudio(long timecode)
    {
		SmoothStreamingPendingFragment pendingAudio = new SmoothStreamingPendingFragment();
		pendingAudio.startTime = timecode;
		pendingAudio.fragmentId = nextFragmentIdAudio++;
		pendingAudioFragments.put(new Long(timecode), pendingAudio);
		
    	SmoothStreamingRepeaterHolder fragmentHeaderItem = new SmoothStreamingRepeaterHolder();
    	fragmentHeaderItem.setFragmentId(pendingAudio.fragmentId);
    	fragmentHeaderItem.setType(8);
    	fragmentHeaderItem.setRepeaterType(1);
    	fragmentHeaderItem.setStartTime(timecode);
    	addRepeaterAudioItem(fragmentHeaderItem, false);
    }
    
    /**
     * Appends a packet to the pending fragment that starts at timecode, which must be the fragment
     * start and not the packet time. It also queues a type 2 repeater item. A null packet is
     * ignored, and an unknown start timecode logs a warning and drops the packet.
     */
    public void addFragmentAudioMediaPacket(long timecode, SmoothStreamingMediaPacket mediaPacket)
    {
    	if (mediaPacket != null)
    	{
	    	SmoothStreamingPendingFragment pendingAudio = pendingAudioFragments.get(new Long(timecode));
	    	if (pendingAudio != null)
	    	{
	    		pendingAudio.frames.add(mediaPacket);
	    		
		    	SmoothStreamingRepeaterHolder mediaPacketItem = new SmoothStreamingRepeaterHolder();
		    	mediaPacketItem.setFragmentId(pendingAudio.fragmentId);
		    	mediaPacketItem.setType(8);
		    	mediaPacketItem.setRepeaterType(2);
		    	mediaPacketItem.setStartTime(timecode);
		    	mediaPacketItem.setMediaPacket(mediaPacket);
		    	addRepeaterAudioItem(mediaPacketItem, false);
	    	}
	    	else
	    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.lastIndexOf(406 / 125, "")+getContextStr()+JSON.regionMatches("", -20 - 40)+timecode);
	    	
	    }
    }
    
    /**
     * Smallest last start timecode across audio and video, counting only positive values. For
     * example, audio 5000 and video 3000 gives 3000; audio 0 and video 7000 gives 7000; with
     * neither positive it returns -1.
     */
    private final long getMinLastStartTimecode()
    {
    	long audioLastTimecode = audioFragments.getLastStartTimecode();
    	long videoLastTimecode = videoFragments.getLastStartTimecode();
    	
    	if (audioLastTimecode > 0  &&  videoLastTimecode > 0)
    	{
    		return Math.min(audioLastTimecode, videoLastTimecode);
    	}
    	else if (audioLastTimecode > 0)
    	{
    		return audioLastTimecode;
    	}
    	else if (videoLastTimecode > 0)
    	{
    		return videoLastTimecode;
    	}
    	
    	return -1L;
    }
    
    /**
     * Completes an audio fragment. Removing it from the pending map first means any later packet
     * for that start timecode only logs a warning. The fragment is finished with the current trim
     * bound. A type 3 repeater item then carries the header and media info.
     */
    public void setFragmentAudioHeader(long timecode, SmoothStreamingFragmentHeader audioHeader, SmoothStreamingMediaInfoAudio mediaInfoAudio)
    {
    	SmoothStreamingPendingFragment pendingAudio = pendingAudioFragments.remove(new Long(timecode));
    	if (pendingAudio != null)
    	{
    		pendingAudio.mediaInfoAudio = mediaInfoAudio;
    		addFinishedFragment(audioFragments, pendingAudio, audioHeader, getMinLastStartTimecode());
    		
    		SmoothStreamingRepeaterHolder endFragmentItem = new SmoothStreamingRepeaterHolder();
    		endFragmentItem.setFragmentId(pendingAudio.fragmentId);
    		endFragmentItem.setType(8);
    		endFragmentItem.setRepeaterType(3);
    		endFragmentItem.setStartTime(timecode);
    		endFragmentItem.setFragmentHeader(audioHeader);
    		endFragmentItem.setMediaInfoAudio(mediaInfoAudio);
    		addRepeaterAudioItem(endFragmentItem, false);

    		// Duration divided by 10000 logs milliseconds; a duration of 20,000,000 logs as 2000.
    		if (maxChunkLogCount >= 0  &&  (maxChunkLogCount == 0  ||  pendingAudio.fragmentId <= maxChunkLogCount))
	    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.lastIndexOf(-11 - 32, "")+getContextStr()+Base64.lastIndexOf(119 / 35, "")+pendingAudio.fragmentId+JSON.regionMatches("", 9 * 47)+pendingAudio.frames.size()+Base64.lastIndexOf(31 * 31, "")+pendingAudio.duration/10000);
    	}
    }
    
    /**
     * Rebuilds a duration from frame timecodes when stop minus start came out negative. It sums
     * the gaps between consecutive frames, then adds the gap from the last frame to stopTime. A
     * negative gap reuses the last non-negative gap. Example: frames 0, 100, 50, 150 with stopTime
     * 200 give 100 + 100 + 100 + 50 = 350. With no frames it returns 0.
     */
    public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long stopTime)
    {
    	long duration = 0;
    	
    	long lastDuration = 0;
    	long lastTimecode = -1;
    	
    	for (IMP4MediaPacket mediaPacket : (List<IMP4MediaPacket>)(List)pendingFragment.frames)
    	{
    		long timecode = mediaPacket.getTimecode();
    		
    		if (lastTimecode >= 0)
    		{
    			long frameDuration = timecode - lastTimecode;
    			if (frameDuration < 0)
    				frameDuration = lastDuration;
    			else
    				lastDuration = frameDuration;
    			duration += frameDuration;
    		}

    		lastTimecode = timecode;
    	}
    	
    	if (lastTimecode >= 0)
    	{
    		long frameDuration = stopTime - lastTimecode;
    		if (frameDuration < 0)
    			frameDuration = lastDuration;
    		duration += frameDuration;
    	}
    	
    	return duration;
    }
    
    /**
     * Sets the duration of the pending audio fragment but leaves it in the map, because
     * setFragmentAudioHeader still needs it. It queues a type 4 repeater item, the only audio item
     * that trims the repeater list. An unknown start timecode only logs a warning.
     */
    public void endFragmentAudio(long startTime, long stopTime)
    {
    	SmoothStreamingPendingFragment pendingAudio = pendingAudioFragments.get(new Long(startTime));
    	if (pendingAudio != null)
    	{
    		pendingAudio.duration = stopTime - startTime;
    		
    		if (pendingAudio.duration < 0)
    			pendingAudio.duration = recalculateDuration(pendingAudio,stopTime);
    		
	    	SmoothStreamingRepeaterHolder endFragmentItem = new SmoothStreamingRepeaterHolder();
	    	endFragmentItem.setFragmentId(pendingAudio.fragmentId);
	    	endFragmentItem.setType(8);
	    	endFragmentItem.setRepeaterType(4);
	    	endFragmentItem.setStartTime(startTime);
	    	endFragmentItem.setEndTime(stopTime);

	    	addRepeaterAudioItem(endFragmentItem, true);
    	}
    	else
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.regionMatches("", 36 - -51)+getContextStr()+JSON.regionMatches("", 50 + 112)+startTime);
    }
	
    /**
     * Video twin of clearFragmentAudio: empties pending and finished video, rebuilds the manifest
     * and queues a type 5 clear item without trimming.
     */
    public void clearFragmentVideo()
    {
    	pendingVideoFragments.clear();
    	videoFragments.clear();
		
		updateISMCXML();
		
    	SmoothStreamingRepeaterHolder clearItem = new SmoothStreamingRepeaterHolder();
    	clearItem.setType(9);
    	clearItem.setRepeaterType(5);
    	
    	addRepeaterVideoItem(clearItem, false);
    }
    
    /**
     * Opens a video fragment keyed by start timecode with the next video id; the same-timecode
     * replacement rule as startFragmentAudio applies.
     */
    public void startFragmentVideo(long timecode)
    {
		SmoothStreamingPendingFragment pendingVideo = new SmoothStreamingPendingFragment();
		pendingVideo.startTime = timecode;
		pendingVideo.fragmentId = nextFragmentIdVideo++;
		pendingVideoFragments.put(new Long(timecode), pendingVideo);
		
    	SmoothStreamingRepeaterHolder fragmentHeaderItem = new SmoothStreamingRepeaterHolder();
    	fragmentHeaderItem.setFragmentId(pendingVideo.fragmentId);
    	fragmentHeaderItem.setType(9);
    	fragmentHeaderItem.setRepeaterType(1);
    	fragmentHeaderItem.setStartTime(timecode);
    	
    	addRepeaterVideoItem(fragmentHeaderItem, false);
    }
    
    /**
     * Video twin of addFragmentAudioMediaPacket: the timecode must match the fragment start, null
     * packets are ignored and unknown starts log a warning.
     */
    public void addFragmentVideoMediaPacket(long timecode, SmoothStreamingMediaPacket mediaPacket)
    {
    	if (mediaPacket != null)
    	{
	    	SmoothStreamingPendingFragment pendingVideo = pendingVideoFragments.get(new Long(timecode));
	    	if (pendingVideo != null)
	    	{
	    		pendingVideo.frames.add(mediaPacket);
	    		
		    	SmoothStreamingRepeaterHolder mediaPacketItem = new SmoothStreamingRepeaterHolder();
		    	mediaPacketItem.setFragmentId(pendingVideo.fragmentId);
		    	mediaPacketItem.setType(9);
		    	mediaPacketItem.setRepeaterType(2);
		    	mediaPacketItem.setStartTime(timecode);
		    	mediaPacketItem.setMediaPacket(mediaPacket);
		    	
		    	addRepeaterVideoItem(mediaPacketItem, false);
	    	}
	    	else
	    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.lastIndexOf(41 + 17, "")+getContextStr()+JSON.regionMatches("", 7 * 7)+timecode);
    	}
    }
    
    /**
     * Completes a video fragment, as setFragmentAudioHeader does for audio. It removes the pending
     * entry, finishes it into videoFragments and queues a type 3 item with the header and video
     * media info.
     */
    public void setFragmentVideoHeader(long timecode, SmoothStreamingFragmentHeader videoHeader, SmoothStreamingMediaInfoVideo mediaInfoVideo)
    {
    	SmoothStreamingPendingFragment pendingVideo = pendingVideoFragments.remove(new Long(timecode));
    	if (pendingVideo != null)
    	{
    		pendingVideo.mediaInfoVideo = mediaInfoVideo;
    		
    		addFinishedFragment(videoFragments, pendingVideo, videoHeader, getMinLastStartTimecode());

    		SmoothStreamingRepeaterHolder endFragmentItem = new SmoothStreamingRepeaterHolder();
    		endFragmentItem.setFragmentId(pendingVideo.fragmentId);
    		endFragmentItem.setType(9);
    		endFragmentItem.setRepeaterType(3);
    		endFragmentItem.setStartTime(timecode);
    		endFragmentItem.setFragmentHeader(videoHeader);
    		endFragmentItem.setMediaInfoVideo(mediaInfoVideo);
    		
    		addRepeaterVideoItem(endFragmentItem, false);
    		
    		if (maxChunkLogCount >= 0  &&  (maxChunkLogCount == 0  ||  pendingVideo.fragmentId <= maxChunkLogCount))
	    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.lastIndexOf(59 * 53, "")+getContextStr()+JSON.regionMatches("", 45 * 51)+pendingVideo.fragmentId+JSON.regionMatches("", 11 + 110)+pendingVideo.frames.size()+Base64.lastIndexOf(53 * 59, "")+pendingVideo.duration/10000);
	    	}
    }
    
    /**
     * Sets the video fragment duration, falling back to recalculateDuration when stop precedes
     * start, then queues a trimming type 4 item. The pending entry stays in the map until its
     * header arrives.
     */
    public void endFragmentVideo(long startTime, long stopTime)
    {
    	SmoothStreamingPendingFragment pendingVideo = pendingVideoFragments.get(new Long(startTime));
    	if (pendingVideo != null)
    	{
    		pendingVideo.duration = stopTime - startTime;
    		
    		if (pendingVideo.duration < 0)
    			pendingVideo.duration = recalculateDuration(pendingVideo,stopTime);
    		
	    	SmoothStreamingRepeaterHolder endFragmentItem = new SmoothStreamingRepeaterHolder();
	    	endFragmentItem.setFragmentId(pendingVideo.fragmentId);
	    	endFragmentItem.setType(9);
	    	endFragmentItem.setRepeaterType(4);
	    	endFragmentItem.setStartTime(startTime);
	    	endFragmentItem.setEndTime(stopTime);
	    	
	    	addRepeaterVideoItem(endFragmentItem, true);
    	}
    	else
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.lastIndexOf(3 + 65, "")+getContextStr()+JSON.regionMatches("", 3 + 123)+startTime);
    }
    
	/**
	 * Rebuilds the manifest. All pieces are built in locals first, then published together under
	 * ismcXMLLock, so readers never wait on the string building. Nothing is written when all three
	 * fragment lists are empty. Any exception is logged and leaves the previous manifest in place.
	 */
	public void updateISMCXML()
    {
		try
		{
			String xmlStreamIndexVideo = "";
			String xmlQualityLevelVideo = "";
			StringBuffer xmlSamplesVideo = new StringBuffer();

			String xmlStreamIndexAudio = "";
			String xmlQualityLevelAudio = "";
			StringBuffer xmlSamplesAudio = new StringBuffer();
			
			StringBuffer xmlData = new StringBuffer();
			StringBuffer xmlProtection = new StringBuffer();
			
			int videoCount = videoFragments.size();
			int audioCount = audioFragments.size();
			int dataCount = dataFragments.size();
			
			if (videoCount > 0  ||  audioCount > 0  ||  dataCount > 0)
			{
				long[] audioStartStopTimecodes = audioFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				long[] videoStartStopTimecodes = videoFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
	
				// Window length in manifest units: the default 24000 ms target gives 240,000,000.
				// It is then raised to the third element of either list's start/stop array, if
				// that is larger.
				long ismcDuration = smoothManifestTargetDuration * MILLISTOSILVERLIGHT;

				if (audioStartStopTimecodes != null)
				{
					ismcDuration = Math.max(ismcDuration, audioStartStopTimecodes[2]);
				}
				
				if (videoStartStopTimecodes != null)
				{
					ismcDuration = Math.max(ismcDuration, videoStartStopTimecodes[2]);
				}
				
				long startTimecode = -1;
				long stopTimecode = -1;
				
				// With both tracks, the window starts from their overlap: the later start and the
				// earlier stop. Example with a 240,000,000 window: audio 0..300,000,000 and video
				// 10,000,000..290,000,000 overlap by 280,000,000. That is at least the window, so
				// the window becomes 50,000,000..290,000,000.
				if (audioStartStopTimecodes != null  &&  videoStartStopTimecodes != null)
				{
					startTimecode = Math.max(audioStartStopTimecodes[0], videoStartStopTimecodes[0]);
					stopTimecode = Math.min(audioStartStopTimecodes[1], videoStartStopTimecodes[1]);

					long syncBuffer = (stopTimecode-startTimecode);
					
					if (syncBuffer >= ismcDuration)
					{
						startTimecode = stopTimecode-ismcDuration;
				
						if (startTimecode < 0)
						{
							startTimecode = 0;
							stopTimecode = startTimecode+ismcDuration;
						}
					}
					else if (syncBuffer > 0)
					{
						startTimecode = Math.max(audioStartStopTimecodes[0], videoStartStopTimecodes[0]);
						stopTimecode = startTimecode+ismcDuration;
						
						long maxStopTimecode = Math.max(audioStartStopTimecodes[1], videoStartStopTimecodes[1]);
						if (stopTimecode > maxStopTimecode)
						{
							stopTimecode = maxStopTimecode;
							startTimecode = stopTimecode - ismcDuration;
							
							if (startTimecode < 0)
							{
								startTimecode = 0;
								stopTimecode = startTimecode+ismcDuration;
							}
						}
					}
					else
					{
						stopTimecode = Math.max(audioStartStopTimecodes[1], videoStartStopTimecodes[1]);
						startTimecode = stopTimecode - ismcDuration;
						
						if (startTimecode < 0)
						{
							startTimecode = 0;
							stopTimecode = startTimecode+ismcDuration;
						}
					}
				}
				else if (audioStartStopTimecodes != null)
				{
					stopTimecode = audioStartStopTimecodes[1];
					
					startTimecode = stopTimecode - ismcDuration;
				
					if (startTimecode < 0)
					{
						startTimecode = 0;
						stopTimecode = startTimecode+ismcDuration;
					}
				}
				else if (videoStartStopTimecodes != null)
				{
					stopTimecode = videoStartStopTimecodes[1];
					
					startTimecode = stopTimecode - ismcDuration;

					if (startTimecode < 0)
					{
						startTimecode = 0;
						stopTimecode = startTimecode+ismcDuration;
					}
				}

				// Media header carries the version, read-ahead size and DVR window; the DVR window
				// is converted from milliseconds, so 60000 ms becomes 600,000,000.
				String xmlMedia = Base64.lastIndexOf(29 + 89, "")+smoothStreamingMediaMajorVersion+JSON.regionMatches("", -4 - 43)+smoothStreamingMediaMinorVersion+Base64.lastIndexOf(554 / 139, "")+readAheadSize+Base64.lastIndexOf(68 + 99, "")+(dvrWindowDuration * MILLISTOSILVERLIGHT)+Base64.lastIndexOf(-4 - 11, "")+"\n";
				
				if (audioCount > 0)
				{
					// Held while reading media info and the sample times, so they come from one
					// consistent state of the audio list.
					synchronized(audioFragments.getLock())
					{
						SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
						
						xmlStreamIndexAudio = Base64.lastIndexOf(35 * 53, "")+uniqueId+Base64.lastIndexOf(10 + 89, "")+Base64.lastIndexOf(21 * 35, "")+Base64.lastIndexOf(53 * 39, "")+Base64.lastIndexOf(37 - 7, "")+JSON.regionMatches("", 5 * 41)+"\n";

						String audioCodecPrivateDataHex = "";
						// Codec private data is added only when the audio media info has a
						// WaveFormatEx buffer, written as hex.
						if (mediaInfoAudio.getAudioWaveFormatEx() != null)
							audioCodecPrivateDataHex = JSON.regionMatches("", 767 / 144)+BufferUtils.encodeHexString(mediaInfoAudio.getAudioWaveFormatEx())+"";

						String audioFourCC = mediaInfoAudio.getAudioFourCC();
						
						xmlQualityLevelAudio = JSON.regionMatches("", 9 * 25)+audioFourCC+JSON.regionMatches("", 59 - 33)+mediaInfoAudio.getAudioSamplingRate()+JSON.regionMatches("", 17 * 15)+mediaInfoAudio.getAudioChannels()+Base64.lastIndexOf(35 * 5, "")+mediaInfoAudio.getAudioBitsPerSample()+Base64.lastIndexOf(30 + 59, "")+mediaInfoAudio.getAudioPacketSize()+Base64.lastIndexOf(717 / 112, "")+mediaInfoAudio.getAudioTag()+""+audioCodecPrivateDataHex+JSON.regionMatches("", 35 + 107)+"\n";
						
						String chunkInfo = "";
						int chunkCount = 0;
						
						// Only fragments inside the chosen window are listed, with
						// smoothManifestMinFragmentCount passed as the minimum.
						List<long[]> durationList = audioFragments.getTimeInfo(startTimecode,stopTimecode,smoothManifestMinFragmentCount);
						
						for (long[] duration : durationList)
						{
							chunkCount++;
							chunkInfo = "";
							// only the last chunk carries its duration
							if (chunkCount == durationList.size())
								chunkInfo = JSON.regionMatches("", 29 * 37)+(duration[1]-duration[0])+"";
							xmlSamplesAudio.append(Base64.lastIndexOf(748 / 191, "")+duration[0] + "" + chunkInfo +JSON.regionMatches("", 78 - 31)+"\n");
						}
					}
				}
				
				
				if (videoCount > 0)
				{
					synchronized(videoFragments.getLock())
					{
						SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
						
						xmlStreamIndexVideo = Base64.lastIndexOf(663 / 164, "")+mediaInfoVideo.getVideoWidth()+JSON.regionMatches("", 590 / 93)+mediaInfoVideo.getVideoHeight()+Base64.lastIndexOf(85 + 11, "")+mediaInfoVideo.getDisplayWidth()+Base64.lastIndexOf(-5 - 54, "")+mediaInfoVideo.getDisplayHeight()+Base64.lastIndexOf(7 * 21, "")+uniqueId+JSON.regionMatches("", -20 - 34)+JSON.regionMatches("", 1226 / 227)+Base64.lastIndexOf(11 + 119, "")+Base64.lastIndexOf(397 / 64, "")+JSON.regionMatches("", 33 * 5)+"\n";
						
						String videoCodecPrivateDataHex = "";
						if (mediaInfoVideo.getVideoCodecPrivateData() != null)
							videoCodecPrivateDataHex = Base64.lastIndexOf(599 / 153, "") + BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData()) + "";
						String videoFourCC = mediaInfoVideo.getVideoFourCC();
						// When the FourCC equals a fixed value and an application context exists,
						// the context's H.264 codec id replaces it.
						if (appContext != null)
						{
							if (Base64.lastIndexOf(1635 / 236, "").equals(videoFourCC))
								videoFourCC = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
						}

						xmlQualityLevelVideo = Base64.lastIndexOf(6 - -4, "")+videoFourCC+JSON.regionMatches("", 43 * 13)+mediaInfoVideo.getVideoWidth()+JSON.regionMatches("", 43 * 59)+mediaInfoVideo.getVideoHeight()+""+videoCodecPrivateDataHex+JSON.regionMatches("", 551 / 142)+"\n";
						
						String chunkInfo = "";
						int chunkCount = 0;
						
						List<long[]> durationList = videoFragments.getTimeInfo(startTimecode,stopTimecode,smoothManifestMinFragmentCount);
						
						for (long[] duration : durationList)
						{
							chunkCount++;
							chunkInfo = "";
							// As for audio, only the final video sample entry carries its
							// duration.
							if (chunkCount == durationList.size())
								chunkInfo = Base64.lastIndexOf(57 * 19, "")+(duration[1]-duration[0])+"";
							xmlSamplesVideo.append(Base64.lastIndexOf(17 * 35, "")+duration[0] + "" + chunkInfo +Base64.lastIndexOf(58 - 43, "")+"\n");
						}
					}
				}
				
				// Data tracks use the same window as audio and video, so their entries line up
				// with the media samples.
				if (dataCount > 0)
				{
					appendDataTracks(xmlData,startTimecode,stopTimecode,dataTrackHandler);
				}

				// The protection section is added only when a key is installed. The header bytes
				// are Base64-encoded, and if none come back, the section holds an empty value.
				if (playReadyKeyInfo != null)
				{
					String pr = "";
					
					byte[] prHeaders = playReadyKeyInfo.getProtectionHeaderBytes(10240);
					if (prHeaders != null)
						pr = Base64.encodeBytes(prHeaders,8);
					
					xmlProtection.append(JSON.regionMatches("", 29 * 31));
					xmlProtection.append(Base64.lastIndexOf(518 / 77, "")+pr+Base64.lastIndexOf(17 * 33, "")+"\n");
					xmlProtection.append(JSON.regionMatches("", 7 - 30));
				}
				
				StringBuffer ismcXML = new StringBuffer();
				// Everything below is published under one lock so that xmlISMC and the cached
				// pieces always come from the same build.
				synchronized(ismcXMLLock)
				{
					ismcXML.append(Base64.lastIndexOf(-31 - -10, ""));
					ismcXML.append(xmlMedia);

					xmlSmoothStreamingMedia = xmlMedia;
					
					xmlIsAudio = audioCount > 0;
					if (xmlIsAudio)
					{
						ismcXML.append(xmlStreamIndexAudio);
						ismcXML.append(xmlQualityLevelAudio);
						ismcXML.append(xmlSamplesAudio);
						ismcXML.append(JSON.regionMatches("", -40 + 54));
					}
					
					xmlIsVideo = videoCount > 0;
					if (xmlIsVideo)
					{
						// The full manifest gets the video stream index with a fixed substring
						// removed, while the cached xmlStreamIndexVideo below keeps the unmodified
						// text.
						ismcXML.append(xmlStreamIndexVideo.replace(Base64.lastIndexOf(189 / 57, ""),""));
						ismcXML.append(xmlQualityLevelVideo);
						ismcXML.append(xmlSamplesVideo);
						ismcXML.append(JSON.regionMatches("", 651 / 94));
					}
					
					this.xmlStreamIndexVideo = xmlStreamIndexVideo;
					this.xmlQualityLevelVideo = xmlQualityLevelVideo;
					this.xmlSamplesVideo = xmlSamplesVideo.toString();
					this.xmlStreamIndexAudio = xmlStreamIndexAudio;
					this.xmlQualityLevelAudio = xmlQualityLevelAudio;
					this.xmlSamplesAudio = xmlSamplesAudio.toString();

					xmlIsLiveData = dataCount > 0;
					if (xmlIsLiveData)
					{
						ismcXML.append(xmlData);
					}

					xmlIsProtection = xmlProtection.length() > 0;
					if (xmlIsProtection)
					{
						ismcXML.append(xmlProtection);
					}

					this.xmlProtection = xmlProtection.toString();
					
					ismcXML.append(JSON.regionMatches("", -24 - -15));
					
					xmlISMC = ismcXML.toString();
				}
			}
		}
		catch(Exception ex)
		{
			// On failure the previously published manifest fields stay as they were.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.regionMatches("", 413 / 121),ex);
		}
	}
	
    /**
     * Returns 0 when no video media info has been recorded yet.
     */
    public int getVideoBitrate()
    {
    	int bitrate = 0;
    	synchronized(videoFragments.getLock())
    	{
	    	SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
	    	if (mediaInfoVideo != null)
	    		bitrate = mediaInfoVideo.getVideoBitrate();
    	}
    	return bitrate;
    }
    
    /**
     * Returns 0 when no audio media info has been recorded yet.
     */
    public int getAudioBitrate()
    {
    	int bitrate = 0;
    	synchronized(audioFragments.getLock())
    	{
	    	SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
	    	if (mediaInfoAudio != null)
	    		bitrate = mediaInfoAudio.getAudioBitrate();
    	}
    	return bitrate;
    }
    
    /**
     * Looks up finished audio bytes by fragment start timecode; retryPartialHit is passed through
     * to the fragment list.
     */
    public PacketFragmentList getAudioPacket(long timecode,boolean retryPartialHit)
    {
		return audioFragments.getFragmentBytes(timecode,retryPartialHit);
    }

    /**
     * Same lookup with previousSpoolId 0.
     */
    public PacketFragmentList getVideoPacket(long timecode,boolean retryPartialHit)
    {
    	return getVideoPacket(timecode, retryPartialHit, 0);
    }

    public PacketFragmentList getVideoPacket(long timecode,boolean retryPartialHit, int previousSpoolId)
    {
		return videoFragments.getFragmentBytes(timecode,retryPartialHit, previousSpoolId);
    }

    /**
     * Each getter reads one cached field under ismcXMLLock. For several fields from the same
     * build, hold getManifestLock around the calls.
     */
    public String getXMLSmoothStreamingMedia()
    {
    	synchronized(ismcXMLLock)
    	{
    		return xmlSmoothStreamingMedia;
    	}
    }

    public boolean isXMLIsVideo()
    {
    	synchronized(ismcXMLLock)
    	{
    		return xmlIsVideo;
    	}
    }


    public String getXMLStreamIndexVideo()
    {
    	synchronized(ismcXMLLock)
    	{
    		return xmlStreamIndexVideo;
    	}
    }

    public String getXMLQualityLevelVideo()
    {
    	synchronized(ismcXMLLock)
    	{
    		return xmlQualityLevelVideo;
    	}
    }

    public String getXMLSamplesVideo()
    {
    	synchronized(ismcXMLLock)
    	{
    		return xmlSamplesVideo;
    	}
    }

    public boolean isXMLIsAudio()
    {
    	synchronized(ismcXMLLock)
    	{
    		return xmlIsAudio;
    	}
    }
    
    public boolean isXMLIsData()
    {
    	synchronized(ismcXMLLock)
    	{
    		return xmlIsData;
    	}
    }
    
    public boolean isXMLIsProtection()
    {
    	synchronized(ismcXMLLock)
    	{
    		return xmlIsProtection;
    	}
    }

    public String getXMLStreamIndexAudio()
    {
    	synchronized(ismcXMLLock)
    	{
    		return xmlStreamIndexAudio;
    	}
    }

    public String getXMLQualityLevelAudio()
    {
    	synchronized(ismcXMLLock)
    	{
    		return xmlQualityLevelAudio;
    	}
    }

    public String getXMLSamplesAudio()
    {
    	synchronized(ismcXMLLock)
    	{
    		return xmlSamplesAudio;
    	}
    }
    
    public String getXMLData()
    {
    	synchronized(ismcXMLLock)
    	{
    		return xmlData;
    	}
    }
    
    public String getXMLProtection()
    {
    	synchronized(ismcXMLLock)
    	{
    		return xmlProtection;
    	}
    }

    public String getXMLISMC()
    {
    	synchronized(ismcXMLLock)
    	{
    		return xmlISMC;
    	}
    }
    
    /**
     * Longer of the audio and video durations, divided by 10000; 300,000,000 units gives 30000.
     */
    public long getPlaylistDuration()
    {
    	return Math.max(videoFragments.getDuration(), audioFragments.getDuration()) / MILLISTOSILVERLIGHT;
    }
    
    /**
     * A requested duration of 0 always passes; otherwise the available duration, in the units
     * returned by getPlaylistDuration, must be at least the request.
     */
    public boolean testPlaylistDuration(long requestedDuration)
    {
    	long availableDuration = getPlaylistDuration();
		return requestedDuration == 0 || availableDuration >= requestedDuration;
    }

	/**
	 * The returned object shares ismcXMLLock with the manifest fields.
	 */
	public SmoothStreamingDataTracks getDataTracks()
	{
		return dataTracks;
	}

	public IHTTPStreamerSmoothLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}

	public void setDataHandler(IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}

	public IHTTPStreamerSmoothLivePacketizerDataTrackHandler getDataTrackHandler()
	{
		return dataTrackHandler;
	}

	/**
	 * The track handler set here describes the data track that updateISMCXML writes into the
	 * manifest; until one is set, no data section is written.
	 */
	public void setDataTrackHandler(IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
	{
		this.dataTrackHandler = dataTrackHandler;
	}
	
	/**
	 * Unlike audio and video, clearing data queues no repeater item.
	 */
	public void clearFragmentData()
	{
		dataFragments.clear();
		updateISMCXML();
	}
	
    /**
     * Data fragments skip the pending map: the caller supplies start and duration, and the
     * fragment is finished immediately with no repeater items.
     */
    public void addDataFragment(long timecode, long duration, SmoothStreamingFragmentHeader dataHeader)
    {
		SmoothStreamingPendingFragment pendingData = new SmoothStreamingPendingFragment();
		pendingData.startTime = timecode;
		pendingData.duration = duration;
		pendingData.fragmentId = nextFragmentIdData++;
		
		addFinishedFragment(dataFragments, pendingData, dataHeader, getMinLastStartTimecode());
    }

    /**
     * Writes the data stream section only if a track handler exists, it returns a track, and the
     * track has at least one quality level. Optional attributes become empty strings when unset,
     * and the type falls back to a fixed default. If an exception occurs, it is logged, and
     * anything already appended stays in xmlData.
     */
    private final void appendDataTracks(StringBuffer xmlData, long startTimecode, long stopTimecode, IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
	{
		try
		{
			if (dataTrackHandler != null)
			{
				SmoothStreamingDataTrack dataTrack = dataTrackHandler.getTrackInfo();
				if (dataTrack != null)
				{
					List<SmoothStreamingDataTrackQualityLevel> qualityLevels = dataTrack.getQualityLevels();
					if (!CollectionUtils.isEmpty(qualityLevels))
					{
						String xmlType = dataTrack.getType();
						if (StringUtils.isEmpty(xmlType))
							xmlType = Base64.lastIndexOf(54 - -2, "");
						
						String name = dataTrack.getName();
						String xmlName = StringUtils.isEmpty(name) ? "" : String.format(Base64.lastIndexOf(702 / 216, ""), name);

						String subType = dataTrack.getSubType();
						String xmlSubType = StringUtils.isEmpty(subType) ? "" : String.format(JSON.regionMatches("", 295 / 80), subType);

						String language = dataTrack.getLanguage();
						String xmlLanguage = StringUtils.isEmpty(language) ? "" : String.format(JSON.regionMatches("", 369 / 114), language);
						
						int chunks=qualityLevels.size();
						xmlData.append(String.format(JSON.regionMatches("", 43 - -11), xmlType, xmlSubType, xmlName, xmlLanguage, chunks));
						xmlData.append("\n");

						xmlData.append(String.format(Base64.lastIndexOf(27 * 49, "")+uniqueId+JSON.regionMatches("", -59 - -55), Base64.lastIndexOf(22 - 5, ""), Base64.lastIndexOf(47 - -3, "")));
						xmlData.append("\n");
						
						// Quality levels are numbered from 0 in list order; an empty bitrate gets
						// a fixed default.
						int index=0;
						for (SmoothStreamingDataTrackQualityLevel qualityLevel : qualityLevels)
						{
							String fourCC = qualityLevel.getFourCC();
							String xmlFourCC = StringUtils.isEmpty(fourCC) ? "" : String.format(Base64.lastIndexOf(849 / 135, ""), fourCC);
							
							String bitrate = qualityLevel.getBitrate();
							if (StringUtils.isEmpty(bitrate))
								bitrate=JSON.regionMatches("", 39 * 41);
							xmlData.append(String.format(Base64.lastIndexOf(51 - 38, ""), index, bitrate, xmlFourCC));
							xmlData.append("\n");
							
							index++;
						}
						
						// Sample entries follow the same rule as audio and video: only the last
						// one carries its duration.
						List<long[]> durationList = dataFragments.getTimeInfo(startTimecode, stopTimecode, smoothManifestMinFragmentCount);
						
						index = 0;
						for (long[] duration : durationList)
						{
							index++;
							String chunkInfo = "";
							if (index == durationList.size())
								chunkInfo = Base64.lastIndexOf(-49 - 61, "")+(duration[1]-duration[0])+"";
							
							xmlData.append(JSON.regionMatches("", 30 + 19)+duration[0] + "" + chunkInfo +Base64.lastIndexOf(-40 - 45, ""));
							xmlData.append("\n");
						}
						
						xmlData.append(JSON.regionMatches("", 9 * 3)); 
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.lastIndexOf(22 + 100, ""), ex);
		}
	}
    
	/**
	 * Returns the buffer of the first packet fragment for the data fragment at timecode, or null
	 * when nothing matches. addFinishedFragment puts the header data first, so that buffer is the
	 * supplied header's data. bestMatch is passed to the fragment lookup.
	 */
	public byte[] getDataPacket(long timecode, boolean bestMatch)
	{
		byte[] dataPacket = null;
		
		if (dataFragments == null)
			return dataPacket;
	
		PacketFragmentList dataPackets = dataFragments.getFragmentBytes(timecode,bestMatch);
		if (dataPackets == null)
			return dataPacket;
		
		java.util.List<IPacketFragment> packetList = dataPackets.getFragments();
		if (CollectionUtils.isEmpty(packetList))
			return dataPacket;
		
		// only the first fragment holds the data packet
		for (IPacketFragment packetFrag : packetList)
		{
			dataPacket = packetFrag.getBuffer();
			break;
		}
		
		return dataPacket;
	}
}
