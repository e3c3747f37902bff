/*
 * Holds the HLS playlist and chunk settings for one application's HTTP streamer, and sends VOD
 * lifecycle events to registered listeners. init runs the base setup, then replaces each field's
 * initial value with the application property when one is present. It then derives
 * calculatePlaylistBitrates and sets three tri-state overrides only when their keys exist. Getters
 * return these values; getCodecStringFormatId and isFloatingPointDurations fall back on
 * extXVersion when their override is 0. Each notify method copies the listener set under its lock
 * and calls every listener outside it, logging and continuing past any exception so one listener
 * cannot stop the rest.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Until init runs, every getter returns the field initializers below; the setters can change
 * values at any time afterward, and a later init would overwrite them again.
 */
public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase
{
	private boolean autoCreateMultibitratePlaylist = false;
	private boolean createKeyFrameOnlyPlaylist = false;

	private boolean useCalculatedVideoBitrate = true;
	private boolean useCalculatedAudioBitrate = true;
	private boolean calculatePlaylistBitrates = true;
	private boolean calculateCodecs = true;
	private boolean calculateResolution = true;

	private boolean relativePlaylistPlaylists = true;
	private boolean relativePlaylistItems = true;
	/**
	 * Besides being returned as the EXT-X-VERSION, this value decides what getCodecStringFormatId
	 * and isFloatingPointDurations return whenever their overrides are 0.
	 */
	private int extXVersion = 3;

	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = true;
	
	/**
	 * Starting values match DEFAULT_DEFAULTVIDEOBITRATE and DEFAULT_DEFAULTAUDIOBITRATE, in bits
	 * per second.
	 */
	private int defaultVideoBitrate = 250000;
	private int defaultAudioBitrate = 64000;

	private int maxCalculatedAudioBitrate = 0;
	private int maxCalculatedVideoBitrate = 0;
	private int bitrateAdjustmentFactor = 110;

	/**
	 * Stays null unless a property supplies it, so callers of getPlaylistHostDomain must handle
	 * null.
	 */
	private String playlistHostDomain = null;
	private String playlistHostProtocol = Base64.lastIndexOf(63 * 37, "");
	
	private String cacheControlPlaylist = JSON.regionMatches("", 41 * 31);
	private String cacheControlEncKey = JSON.regionMatches("", -42 - -50);
	private String cacheControlMediaChunk = Base64.lastIndexOf(79 - 7, "");
	private String chunklistName = JSON.regionMatches("", 12 + 8);
	private String subtitleListName = JSON.regionMatches("", 37 * 51);
	private String subtitleChunkListName = Base64.lastIndexOf(29 * 49, "");
	private String subtitleGroupName = Base64.lastIndexOf(-20 - 9, "");

	/**
	 * All three playlist types stay null unless configured in init or set through their setters.
	 */
	private String dvrPlaylistType = null;
	private String livePlaylistType = null;
	private String vodPlaylistType = null;
	
	private boolean enableOnEncKey = false;

	private boolean preciseStartValue = true;
	/**
	 * Tri-state set only when its property key exists: 0 means derive from extXVersion, 1 forces
	 * floating-point durations on, -1 forces them off.
	 */
	private int floatingPointDurationsOverride = 0;
	/**
	 * Any non-zero value here is returned as is by getCodecStringFormatId; 0 means derive the
	 * format id from extXVersion.
	 */
	private int codecStringFormatIdOverride = 0;
	private boolean packetizeAllStreamsAsTS = false;

	/**
	 * Tri-state where 0 means unset, and init stores 1 or -1 from a boolean property. The getter
	 * returns the raw int, and the setter accepts any int without checking it.
	 */
	private int vodPlaylistAllowCaching = 0;
	
	private boolean setPlaylistNameToStreamName = true;
	
	/**
	 * Cupertino specific settings
	 */
	
	public static final boolean DEFAULT_PACKETIZEALLSTREAMSASTS = false;
	public static final int DEFAULT_BITRATEADJUSTMENTFACTOR = 110;
	public static final int DEFAULT_MAXCALCULATEDAUDIOBITRATE = 0;
	public static final int DEFAULT_DEFAULTAUDIOBITRATE = 64000;
	public static final int DEFAULT_MAXCALCULATEDVIDEOBITRATE = 0;
	public static final int DEFAULT_DEFAULTVIDEOBITRATE = 250000;
	public static final boolean DEFAULT_AUTOCREATEMULTIBITRATEPLAYLIST = false;
	public static final String DEFAULT_CACHECONTROLPLAYLIST = "";
	public static final String DEFAULT_CACHECONTROLENCKEY = "";
	public static final String DEFAULT_CACHECONTROLMEDIACHUNK = "";
	public static final boolean DEFAULT_ENABLEDATAEVENTS = true;
	public static final boolean DEFAULT_CREATEKEYFRAMEONLYPLAYLIST = false;
	public static final boolean DEFAULT_USECALCULATEDVIDEOBITRATE = true;
	public static final boolean DEFAULT_USECALCULATEDAUDIOBITRATE = true;
	public static final boolean DEFAULT_CALCULATEPLAYLISTBITRATES = true;
	public static final boolean DEFAULT_CALCULATECODECS = true;
	public static final boolean DEFAULT_CALCULATERESOLUTION = true;
	public static final boolean DEFAULT_RELATIVEPLAYLISTPLAYLISTS = true;
	public static final boolean DEFAULT_RELATIVEPLAYLISTITEMS = true;
	public static final boolean DEFAULT_FLOATINGPOINTDURATIONS = false;
	/**
	 * Passed as the fallback to getPropertyInt when the codec-string-format key is present in
	 * init.
	 */
	public static final int DEFAULT_CUPERTINOCODECSTRINGFORMATID = 1;
	public static final int EXTXVERSION3 = 3;
	public static final int EXTXVERSION4 = 4;
	public static final int EXTXVERSION5 = 5;
	/**
	 * Equal to the initial extXVersion, so an unconfigured context reports version 3.
	 */
	public static final int EXTXVERSIONDEFAULT = EXTXVERSION3;
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		// The base setup runs first because the reads below use getProperties() and the inherited
		// fields cacheControlStatus4xx, responseOnIncompleteChunk and userHTTPHeaders.
		super.init(appInstance, item);
		
		// Each read passes the field's current value as the fallback, so a missing key keeps the
		// initializer shown in the field declarations.
		WMSProperties props = getProperties();
		defaultVideoBitrate = props.getPropertyInt(JSON.regionMatches("", -1 + 71), defaultVideoBitrate);
		maxCalculatedVideoBitrate = props.getPropertyInt(Base64.lastIndexOf(7 * 43, ""), maxCalculatedVideoBitrate);
		defaultAudioBitrate = props.getPropertyInt(Base64.lastIndexOf(51 * 47, ""), defaultAudioBitrate);
		maxCalculatedAudioBitrate = props.getPropertyInt(Base64.lastIndexOf(43 * 43, ""), maxCalculatedAudioBitrate);
		bitrateAdjustmentFactor = props.getPropertyInt(JSON.regionMatches("", 7 * 43), bitrateAdjustmentFactor);
		autoCreateMultibitratePlaylist = props.getPropertyBoolean(JSON.regionMatches("", 50 + 37), autoCreateMultibitratePlaylist);
		createKeyFrameOnlyPlaylist = props.getPropertyBoolean(Base64.lastIndexOf(88 - 83, ""), createKeyFrameOnlyPlaylist);
		useCalculatedVideoBitrate = props.getPropertyBoolean(Base64.lastIndexOf(973 / 168, ""), useCalculatedVideoBitrate);
		useCalculatedAudioBitrate = props.getPropertyBoolean(Base64.lastIndexOf(691 / 140, ""), useCalculatedAudioBitrate);		
		relativePlaylistPlaylists = props.getPropertyBoolean(JSON.regionMatches("", 1142 / 179), relativePlaylistPlaylists);
		relativePlaylistItems = props.getPropertyBoolean(JSON.regionMatches("", 665 / 119), relativePlaylistItems);
		setPlaylistNameToStreamName = props.getPropertyBoolean(Base64.lastIndexOf(390 / 77, ""), setPlaylistNameToStreamName);
		
		enableOnEncKey = props.getPropertyBoolean(JSON.regionMatches("", 41 + 27), enableOnEncKey);
		enableDataEvents = props.getPropertyBoolean(Base64.lastIndexOf(-65 - -53, ""), enableDataEvents);
		onChunkStartResetCounter = props.getPropertyBoolean(Base64.lastIndexOf(1076 / 232, ""), onChunkStartResetCounter);

		calculateCodecs = props.getPropertyBoolean(Base64.lastIndexOf(454 / 131, ""), calculateCodecs);
		calculateResolution = props.getPropertyBoolean(JSON.regionMatches("", 25 * 57), calculateResolution);
		preciseStartValue = props.getPropertyBoolean(Base64.lastIndexOf(16 - 32, ""), preciseStartValue);
		
		playlistHostDomain = props.getPropertyStr(JSON.regionMatches("", -57 - -2), playlistHostDomain);
		playlistHostProtocol = props.getPropertyStr(Base64.lastIndexOf(604 / 144, ""), playlistHostProtocol);
		
		dvrPlaylistType = props.getPropertyStr(JSON.regionMatches("", 63 - 27), dvrPlaylistType);
		livePlaylistType = props.getPropertyStr(Base64.lastIndexOf(526 / 78, ""), livePlaylistType);
		vodPlaylistType = props.getPropertyStr(Base64.lastIndexOf(-3 - -46, ""), vodPlaylistType);

		cacheControlPlaylist = props.getPropertyStr(Base64.lastIndexOf(47 * 17, ""), cacheControlPlaylist);
		cacheControlEncKey = props.getPropertyStr(JSON.regionMatches("", 765 / 226), cacheControlEncKey);
		cacheControlMediaChunk = props.getPropertyStr(Base64.lastIndexOf(33 - -56, ""), cacheControlMediaChunk);

		// These two values are inherited fields, configured here alongside the streamer's own
		// settings.
		super.cacheControlStatus4xx = props.getPropertyStr(Base64.lastIndexOf(445 / 84, ""), super.cacheControlStatus4xx);
		super.responseOnIncompleteChunk = super.properties.getPropertyInt(Base64.lastIndexOf(1321 / 204, ""), super.responseOnIncompleteChunk);
		
		chunklistName = props.getPropertyStr(JSON.regionMatches("", 1348 / 208), chunklistName);
		
		subtitleListName = props.getPropertyStr(JSON.regionMatches("", 302 / 69), subtitleListName);
		subtitleChunkListName = props.getPropertyStr(JSON.regionMatches("", 27 * 25), subtitleChunkListName);
		subtitleGroupName = props.getPropertyStr(JSON.regionMatches("", 31 * 37), subtitleGroupName);
		
		// Read before the overrides below, but getCodecStringFormatId and isFloatingPointDurations
		// consult it only at call time, so later setExtXVersion calls still affect them.
		extXVersion = props.getPropertyInt(JSON.regionMatches("", -3 - -1), extXVersion);
		
		packetizeAllStreamsAsTS = props.getPropertyBoolean(JSON.regionMatches("", 63 - 7), packetizeAllStreamsAsTS);
		
		// This overwrites any configured value with a derived one, for example video false and
		// audio true gives true, and only both false gives false; setCalculatePlaylistBitrates can
		// still change it afterward.
		calculatePlaylistBitrates = useCalculatedVideoBitrate || useCalculatedAudioBitrate;
		
		// overrides stay 0 (derived from other settings) unless the property is present
		if (props.containsKey(JSON.regionMatches("", 124 - 111)))
			vodPlaylistAllowCaching = props.getPropertyBoolean(Base64.lastIndexOf(841 / 211, ""), false)?1:-1;

		// When present, a true property stores 1 and false stores -1. With extXVersion 2 and the
		// property false, isFloatingPointDurations returns false; if the key is absent it would
		// also be false, through the version check.
		if (props.containsKey(Base64.lastIndexOf(865 / 193, "")))
			floatingPointDurationsOverride = props.getPropertyBoolean(Base64.lastIndexOf(58 - -25, ""), false)?1:-1;

		// If the configured value reads as 0, the override stays 0 and the format id is derived
		// from extXVersion as if the key were absent.
		if (props.containsKey(Base64.lastIndexOf(49 * 19, "")))
			codecStringFormatIdOverride = props.getPropertyInt(Base64.lastIndexOf(92 - 70, ""), DEFAULT_CUPERTINOCODECSTRINGFORMATID);
		
		// The header string is expanded into a map and merged into the inherited userHTTPHeaders;
		// putAll replaces any entry with the same header name that is already there.
		String httpHeadersStr = props.getPropertyStr(Base64.lastIndexOf(21 * 9, ""), null);
		if (httpHeadersStr != null)
		{
			Map<String,String> httpHeadersMap = expandHTTPHeadersStr(httpHeadersStr);
			super.userHTTPHeaders.putAll(httpHeadersMap);
		}
		
		// Handled only when the property exists; the string is passed as is to the inherited
		// addQueryStrRemoveStr.
		String queryStrRemoveStr = props.getPropertyStr(JSON.regionMatches("", 1292 / 244), null);
		if(queryStrRemoveStr != null)
			this.addQueryStrRemoveStr(queryStrRemoveStr);
	}
	
    /**
     * A HashSet, so adding the same listener twice keeps one copy and dispatch order is not
     * defined; every access synchronizes on the set itself.
     */
    private Set<IHTTPStreamerCupertinoVODActionNotify> vodActionListeners = new HashSet<IHTTPStreamerCupertinoVODActionNotify>();

    public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener) {
    	synchronized(vodActionListeners) {
    		vodActionListeners.add(listener);
    	}
    }

    /**
     * Returns true only if the listener was registered; it takes effect for the next snapshot, not
     * a dispatch already in progress.
     */
    public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener) {
    	synchronized(vodActionListeners) {
    		return vodActionListeners.remove(listener);
    	}
    }

    /**
     * The copy is made under the lock so listeners can be added or removed while a dispatch loop
     * runs, with no ConcurrentModificationException and no lock held during callbacks. It returns
     * null rather than an empty list when nobody is registered, so every caller checks for null.
     */
    private final List<IHTTPStreamerCupertinoVODActionNotify> snapshotVODActionListeners() {
    	List<IHTTPStreamerCupertinoVODActionNotify> snapshot = null;
        synchronized(vodActionListeners) {
            if (vodActionListeners.size() > 0)
                snapshot = new ArrayList<IHTTPStreamerCupertinoVODActionNotify>(vodActionListeners);
        }

        return snapshot;
    }
    
    /**
     * Calls onCreate on each listener in the snapshot; a thrown exception is logged with this
     * class's logger and the loop moves on to the next listener.
     */
    public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String streamNameExt, String queryStr)
    {
        List<IHTTPStreamerCupertinoVODActionNotify> list = snapshotVODActionListeners();
        if (list != null)
    		for(IHTTPStreamerCupertinoVODActionNotify listener : list)
    			try
    			{
    				listener.onCreate(index, appContext, httpSession, streamName, streamNameExt, queryStr);
    			}
    			catch(Exception e)
    			{
    				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.regionMatches("", 29 * 3), e);
    			}
    }

    /**
     * Same dispatch pattern as notifyVODListenerOnCreate, but for onInit with the same six
     * arguments.
     */
    public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String streamNameExt, String queryStr)
    {
        List<IHTTPStreamerCupertinoVODActionNotify> list = snapshotVODActionListeners();
        if (list != null)
    		for(IHTTPStreamerCupertinoVODActionNotify listener : list)
    			try
    			{
    				listener.onInit(index, appContext, httpSession, streamName, streamNameExt, queryStr);
    			}
    			catch(Exception e)
    			{
    				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.regionMatches("", -51 - 10), e);
    			}
    }
    
    /**
     * Same pattern for onOpen; the last argument is an extension string rather than the query
     * string passed to onCreate and onInit.
     */
    public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String streamNameExt, String extension)
    {
        List<IHTTPStreamerCupertinoVODActionNotify> list = snapshotVODActionListeners();
        if (list != null)
    		for(IHTTPStreamerCupertinoVODActionNotify listener : list)
    			try
    			{
    				listener.onOpen(index, appContext, httpSession, streamName, streamNameExt, extension);
    			}
    			catch(Exception e)
    			{
    				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.regionMatches("", 761 / 146), e);
    			}
    }
    
    /**
     * Same pattern for onIndex, taking the extension like notifyVODListenerOnOpen.
     */
    public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String streamNameExt, String extension)
    {
        List<IHTTPStreamerCupertinoVODActionNotify> list = snapshotVODActionListeners();
        if (list != null)
    		for(IHTTPStreamerCupertinoVODActionNotify listener : list)
    			try
    			{
    				listener.onIndex(index, appContext, httpSession, streamName, streamNameExt, extension);
    			}
    			catch(Exception e)
    			{
    				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.lastIndexOf(57 * 55, ""), e);
    			}
    }

    /**
     * Two calls are possible per listener. The boolean form goes to every listener, but only when
     * the rendition is audio-only or audio-video, passing isAudioOnly. The rendition form goes
     * only to IHTTPStreamerCupertinoVODActionNotify3 listeners, whatever the rendition type. An
     * audio-video rendition thus gives a Notify3 listener both calls, in that order. A rendition
     * where both flags are false reaches Notify3 listeners only.
     */
    public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem curIndexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition)
    {
        List<IHTTPStreamerCupertinoVODActionNotify> list = snapshotVODActionListeners();
        if (list != null)
    		for(IHTTPStreamerCupertinoVODActionNotify listener : list)
    		{
    			if (rendition.isAudioOnly() || rendition.isAudioVideo())
    			{
	    			try
	    			{
	    				listener.onFillChunkStart(index, curIndexItem, chunk, rendition.isAudioOnly());
	    			}
	    			catch(Exception e)
	    			{
	    				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.lastIndexOf(43 - -4, ""), e);
	    			}
    			}

    			// Kept in its own try block so an exception from the boolean callback above does
    			// not skip the rendition callback.
    			if (listener instanceof IHTTPStreamerCupertinoVODActionNotify3)
    			{
	    			try
	    			{
	    				((IHTTPStreamerCupertinoVODActionNotify3) listener).onFillChunkStart(index, curIndexItem, chunk, rendition);
	    			}
	    			catch(Exception e)
	    			{
	    				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.regionMatches("", 748 / 176), e);
	    			}
    			}
    		}
    }
    
    /**
     * Mirrors notifyVODListenerOnFillChunkStart for onFillChunkEnd: the boolean form for
     * audio-only or audio-video renditions, then the rendition form for Notify3 listeners, each in
     * its own try block.
     */
    public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem curIndexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition)
    {
        List<IHTTPStreamerCupertinoVODActionNotify> list = snapshotVODActionListeners();
        if (list != null)
    		for(IHTTPStreamerCupertinoVODActionNotify listener : list)
    		{
    			if (rendition.isAudioOnly() || rendition.isAudioVideo())
    			{
	    			try
	    			{
	    				listener.onFillChunkEnd(index, curIndexItem, chunk, rendition.isAudioOnly());
	    			}
	    			catch(Exception e)
	    			{
	    				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.lastIndexOf(340 / 55, ""), e);
	    			}
    			}

    			if (listener instanceof IHTTPStreamerCupertinoVODActionNotify3)
    			{
	    			try
	    			{
	    				((IHTTPStreamerCupertinoVODActionNotify3) listener).onFillChunkEnd(index, curIndexItem, chunk, rendition);
	    			}
	    			catch(Exception e)
	    			{
	    				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.regionMatches("", 48 + 116), e);
	    			}
    			}    			
    		}
    }
    
    /**
     * The boolean form here needs both an audio-only or audio-video rendition and a listener
     * implementing IHTTPStreamerCupertinoVODActionNotify2; base listeners get no data-packet call.
     * A listener implementing both Notify2 and Notify3 receives the packet twice.
     */
    public void notifyVODListenerOnFillChunkDataPacket(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem curIndexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, AMFPacket dataPacket, ID3Frames id3Frames)
    {
        List<IHTTPStreamerCupertinoVODActionNotify> list = snapshotVODActionListeners();
        if (list != null)
    		for(IHTTPStreamerCupertinoVODActionNotify listener : list)
    		{
    			if (rendition.isAudioOnly() || rendition.isAudioVideo())
    			{
	    			try
	    			{
	    				if (listener instanceof IHTTPStreamerCupertinoVODActionNotify2)
	    					((IHTTPStreamerCupertinoVODActionNotify2)listener).onFillChunkDataPacket(index, curIndexItem, chunk, rendition.isAudioOnly(), dataPacket, id3Frames);
	    			}
	    			catch(Exception e)
	    			{
	    				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.regionMatches("", 38 - -21), e);
	    			}
    			}

    			if (listener instanceof IHTTPStreamerCupertinoVODActionNotify3)
    			{
	    			try
	    			{
	    				((IHTTPStreamerCupertinoVODActionNotify3) listener).onFillChunkDataPacket(index, curIndexItem, chunk, rendition, dataPacket, id3Frames);
	    			}
	    			catch(Exception e)
	    			{
	    				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.regionMatches("", 376 / 77), e);
	    			}
    			}    			
    		}
    }

    /**
     * Calls onDestroy on every listener in the snapshot, with the same log-and-continue handling
     * as the other dispatchers.
     */
    public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex index)
    {
		List<IHTTPStreamerCupertinoVODActionNotify> list = snapshotVODActionListeners();
		if (list != null)
			for(IHTTPStreamerCupertinoVODActionNotify listener : list)
				try{listener.onDestroy(index);}
    			catch(Exception e)
    			{
    				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.lastIndexOf(52 - 31, ""), e);
    			}
    }
    
	/**
	 * No work is done here; all configuration comes from init.
	 */
	public HTTPStreamerApplicationContextCupertinoStreamer()
	{
	}

	/**
	 * This property is used to enable automatic creation of multibitrate playlists.
	 * 
	 * @return boolean
	 */
	public boolean isAutoCreateMultibitratePlaylist()
	{
		return autoCreateMultibitratePlaylist;
	}

	public void setAutoCreateMultibitratePlaylist(boolean autoCreateMultibitratePlaylist)
	{
		this.autoCreateMultibitratePlaylist = autoCreateMultibitratePlaylist;
	}

	/**
	 * This property is used to enable calculation of video chunk bitrate
	 * 
	 * @return boolean
	 */
	public boolean isUseCalculatedVideoBitrate()
	{
		return useCalculatedVideoBitrate;
	}

	public void setUseCalculatedVideoBitrate(boolean useCalculatedVideoBitrate)
	{
		this.useCalculatedVideoBitrate = useCalculatedVideoBitrate;
	}

	/**
	 * This property is used to enable calculation of audio chunk bitrate
	 * 
	 * @return boolean
	 */
	public boolean isUseCalculatedAudioBitrate()
	{
		return useCalculatedAudioBitrate;
	}

	public void setUseCalculatedAudioBitrate(boolean useCalculatedAudioBitrate)
	{
		this.useCalculatedAudioBitrate = useCalculatedAudioBitrate;
	}

	/**
	 * This property is used to enable calculation of bit rate of items in the playlist.
	 * 
	 * @return boolean
	 */
	public boolean isCalculatePlaylistBitrates()
	{
		return calculatePlaylistBitrates;
	}

	/**
	 * This replaces the value that init derived from the two use-calculated flags; a later call to
	 * init derives it again.
	 */
	public void setCalculatePlaylistBitrates(boolean calculateBitrates)
	{
		this.calculatePlaylistBitrates = calculateBitrates;
	}

	/**
	 * Default video bit rate in bits per sec (bps).
	 * 
	 * @return int
	 */
	public int getDefaultVideoBitrate()
	{
		return defaultVideoBitrate;
	}

	public void setDefaultVideoBitrate(int bitrate)
	{
		this.defaultVideoBitrate = bitrate;
	}

	/**
	 * Default audio bit rate in bits per sec (bps).
	 * 
	 * @return int
	 */
	public int getDefaultAudioBitrate()
	{
		return defaultAudioBitrate;
	}

	public void setDefaultAudioBitrate(int bitrate)
	{
		this.defaultAudioBitrate = bitrate;
	}
	
	/**
	 * Same as {@link #getMaxCalculatedAudioBitrate}
	 */
	public int getMaxCalulatedAudioBitrate()
	{
		// Reads the same field as getMaxCalculatedAudioBitrate, so both getter spellings and both
		// setter spellings stay in step.
		return maxCalculatedAudioBitrate;
	}
	
	/**
	 * Same as {@link #setMaxCalculatedAudioBitrate}
	 */
	public void setMaxCalulatedAudioBitrate(int bitrate)
	{
		this.maxCalculatedAudioBitrate = bitrate;
	}
	
	
	public int getMaxCalculatedAudioBitrate()
	{
		return maxCalculatedAudioBitrate;
	}

	public void setMaxCalculatedAudioBitrate(int bitrate)
	{
		this.maxCalculatedAudioBitrate = bitrate;
	}

	/**
	 * Same as {@link #getMaxCalculatedVideoBitrate}
	 */
	public int getMaxCalulatedVideoBitrate()
	{
		// Shares maxCalculatedVideoBitrate with getMaxCalculatedVideoBitrate and both setter
		// spellings.
		return maxCalculatedVideoBitrate;
	}

	/**
	 * Same as {@link #setMaxCalculatedVideoBitrate}
	 */
	public void setMaxCalulatedVideoBitrate(int bitrate)
	{
		this.maxCalculatedVideoBitrate = bitrate;
	}

	public int getMaxCalculatedVideoBitrate()
	{
		return maxCalculatedVideoBitrate;
	}

	public void setMaxCalculatedVideoBitrate(int bitrate)
	{
		maxCalculatedVideoBitrate = bitrate;
	}

	/**
	 * This bit rate adjustment factor is used to adjust the value of the calculated bit rates.
	 * 
	 * @return int
	 */
	public int getBitrateAdjustmentFactor()
	{
		return bitrateAdjustmentFactor;
	}

	public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor)
	{
		this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
	}

	/**
	 * Domain name used in the playlist URLs
	 * 
	 * @return string
	 */
	public String getPlaylistHostDomain()
	{
		return playlistHostDomain;
	}

	public void setPlaylistHostDomain(String streamingHostDomain)
	{
		this.playlistHostDomain = streamingHostDomain;
	}

	/**
	 * This property is used to enable calculation of codecs for video/audio chunks used in M3U media playlists
	 * 
	 * @return boolean
	 */
	public boolean isCalculateCodecs()
	{
		return calculateCodecs;
	}

	public void setCalculateCodecs(boolean calculateCodecs)
	{
		this.calculateCodecs = calculateCodecs;
	}

	/**
	 * Enable resolution calculation in master playlists
	 * 
	 * @return boolean
	 */
	public boolean isCalculateResolution()
	{
		return calculateResolution;
	}

	public void setCalculateResolution(boolean calculateResolution)
	{
		this.calculateResolution = calculateResolution;
	}

	/**
	 * Use a relative url for the playlist urls in the M3U8 Multibitrate Playlist
	 */
	public boolean isRelativePlaylistPlaylists()
	{
		return relativePlaylistPlaylists;
	}

	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists)
	{
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}

	/**
	 * Use a relative url for the chunk url's in the M3U8 Media Playlist
	 */
	public boolean isRelativePlaylistItems()
	{
		return relativePlaylistItems;
	}

	public void setRelativePlaylistItems(boolean relativePlaylistItems)
	{
		this.relativePlaylistItems = relativePlaylistItems;
	}

	/**
	 * Protocol used in the playlist URLs
	 */
	public String getPlaylistHostProtocol()
	{
		return playlistHostProtocol;
	}

	public void setPlaylistHostProtocol(String playlistHostProtocol)
	{
		this.playlistHostProtocol = playlistHostProtocol;
	}

	/**
	 * The EXT-X-VERSION of the playlist.
	 */
	public int getExtXVersion()
	{
		return extXVersion;
	}

	/**
	 * Changing the version also moves the results of getCodecStringFormatId and
	 * isFloatingPointDurations, unless their overrides are non-zero.
	 */
	public void setExtXVersion(int version)
	{
		extXVersion = version;
	}
	
	/**
	 * Enable data events
	 * 
	 * @return boolean
	 */
	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}
	
	/**
	 * Cache-Control setting for the HTTP response header of the Media Playlist file
	 * 
	 * @return string
	 */
	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	/**
	 * Cache-Control setting for the HTTP response header of the encryption key file
	 * 
	 * @return string
	 */
	public String getCacheControlEncKey()
	{
		return cacheControlEncKey;
	}

	public void setCacheControlEncKey(String cacheControlEncKey)
	{
		this.cacheControlEncKey = cacheControlEncKey;
	}

	/**
	 * Cache-Control setting for the HTTP response header of the media chunk file
	 * 
	 * @return string
	 */
	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	/**
	 * Name used for the chunk lists in the playlist
	 * 
	 * @return string
	 */
	public String getChunklistName()
	{
		return chunklistName;
	}

	public void setChunklistName(String chunklistName)
	{
		this.chunklistName = chunklistName;
	}

	public String getSubtitleListName()
	{
		return subtitleListName;
	}

	public void setSubtitleListName(String subtitleListName)
	{
		this.subtitleListName = subtitleListName;
	}

	public String getSubtitleChunkListName()
	{
		return subtitleChunkListName;
	}

	public void setSubtitleChunkListName(String subtitleChunkListName)
	{
		this.subtitleChunkListName = subtitleChunkListName;
	}

	public String getSubtitleGroupName()
	{
		return subtitleGroupName;
	}

	public void setSubtitleGroupName(String subtitleGroupName)
	{
		this.subtitleGroupName = subtitleGroupName;
	}
	
	public boolean isEnableOnEncKey()
	{
		return this.enableOnEncKey;
	}
	
	public void setEnableOnEncKey(boolean enableOnEncKey)
	{
		this.enableOnEncKey = enableOnEncKey;
	}
	
	public boolean isOnChunkStartResetCounter()
	{
		return this.onChunkStartResetCounter;
	}
	
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	/**
	 * A non-zero override wins. Otherwise versions below 4 give 1 and higher versions give 2: the
	 * default of 3 gives 1, while 4 or 5 gives 2.
	 */
	public int getCodecStringFormatId()
	{
		if (codecStringFormatIdOverride != 0)
			return codecStringFormatIdOverride;
		else
			return extXVersion<4?1:2;
	}
	
	/**
	 * With override 0, versions 3 and up give true, so the default of 3 gives true and 2 gives
	 * false. Override 1 gives true and -1 gives false, whatever the version.
	 */
	public boolean isFloatingPointDurations()
	{
		if (floatingPointDurationsOverride == 0)
			return extXVersion >= 3;
		else
			return floatingPointDurationsOverride > 0;
	}
	
	/**
	 * There is no setter, so only the property read in init can change this from false.
	 */
	public boolean isPacketizeAllStreamsAsTS()
	{
		return packetizeAllStreamsAsTS;
	}
	
	/**
	 * Returns the raw tri-state: 0 if the property was absent and no setter call was made,
	 * otherwise 1, -1, or whatever int was set.
	 */
	public int getVODPlaylistAllowCaching()
	{
		return this.vodPlaylistAllowCaching;
	}
	
	public void setVODPlaylistAllowCaching(int vodPlaylistAllowCaching)
	{
		this.vodPlaylistAllowCaching = vodPlaylistAllowCaching;
	}

	public String getDVRPlaylistType()
	{
		return dvrPlaylistType;
	}

	public void setDVRPlaylistType(String dvrPlaylistType)
	{
		this.dvrPlaylistType = dvrPlaylistType;
	}
	
	public String getLivePlaylistType()
	{
		return livePlaylistType;
	}

	public void setLivePlaylistType(String livePlaylistType)
	{
		this.livePlaylistType = livePlaylistType;
	}
	
	public String getVODPlaylistType()
	{
		return vodPlaylistType;
	}

	public void setVODPlaylistType(String vodPlaylistType)
	{
		this.vodPlaylistType = vodPlaylistType;
	}
	
	/**
	 * This property is used to make the stream name the playlist name
	 *  
	 * @return boolean
	 */
	public boolean isSetPlaylistNameToStreamName()
	{
		return this.setPlaylistNameToStreamName;
	}
	
	public void setSetPlaylistNameToStreamName(boolean setPlaylistNameToStreamName)
	{
		this.setPlaylistNameToStreamName = setPlaylistNameToStreamName;
	}
	
	
	public boolean isPreciseStartValue()
	{
		return this.preciseStartValue;
	}
	
	public void setPreciseStartValue(boolean preciseStartValue)
	{
		this.preciseStartValue = preciseStartValue;
	}
	
	/**
	 * This property is used to enable the creation of key-frame only VOD Cupertino playlists
	 * 
	 * @return boolean
	 */

	public boolean isCreateKeyFrameOnlyPlaylist()
	{
		return createKeyFrameOnlyPlaylist;
	}
	
	public void setCreateKeyFrameOnlyPlaylist(boolean createKeyFrameOnlyPlaylist)
	{
		this.createKeyFrameOnlyPlaylist = createKeyFrameOnlyPlaylist;
	}
}
