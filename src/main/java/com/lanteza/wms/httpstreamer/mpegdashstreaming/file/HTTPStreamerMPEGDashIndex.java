/*
 * Builds a DASH index for one stream, or for each rendition of a media list, then produces
 * manifest text and serves chunks from that index. init creates one index item for a plain stream,
 * or calls indexPlaylist to create one item per qualifying rendition; both append to the order
 * list. indexFile then indexes each item in that order and files the items that pass its checks
 * into three sorted maps: combined, video and audio. Each map is keyed by an attribute map and
 * ordered by bitrate. buildManifest reads those maps to write the manifest, and getChunk uses the
 * same sorted positions to turn a representation id back into an item; order and the combined map
 * are guarded by the lock on items.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPStreamerMPEGDashIndex extends HTTPStreamerMPEGDashIndexBase
{
	protected static final Class<HTTPStreamerMPEGDashIndex> CLASS = HTTPStreamerMPEGDashIndex.class;
	protected static final String CLASSNAME = "";
	
	public static final String DATEFORMAT = "";
	/**
	 * Used by buildManifest in place of an audio bitrate that is zero or negative.
	 */
	public static final int BITRATE_DEFAULT_AUDIO = 96000;
	/**
	 * Used by buildManifest in place of a video bitrate that is zero or negative.
	 */
	public static final int BITRATE_DEFAULT_VIDEO = 500000;
	public static final String MANIFEST_FILENAME_PLACEHOLDERS = "";
	
    /**
     * Formats the current time for getMPDDate in the GMT zone with the US locale; the pattern
     * comes from a string lookup.
     */
    protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(JSON.regionMatches("", 810 / 228),SystemUtils.gmtTimeZone,Locale.US);
	/**
	 * Written into the manifest header through millisToDurationStr, the same converter used for
	 * the trimmed duration.
	 */
	protected int minBufferTime = 1500;

	/**
	 * Orders attribute maps by the bitrate value they carry, parsed as a Long. Each side reads one
	 * key and falls back to a second key when the first is absent. Equal maps compare as 0. A map
	 * carrying neither key makes new Long(null) throw NumberFormatException, so every key map put
	 * into the sorted maps must carry one of them. Example: maps holding 400000 and 800000 sort
	 * the 400000 map first.
	 */
	protected Comparator<Map<String, String>> renditionComparator = new Comparator<Map<String, String>>() {
		public int compare(Map<String, String> objA, Map<String, String> objB) {
			if (objA.equals(objB))
				return 0;

			String valA = objA.get(Base64.lastIndexOf(72 + 81, ""));
			if(valA == null) {
				valA = objA.get(Base64.lastIndexOf(43 * 17, ""));
			}

			String valB = objB.get(JSON.regionMatches("", 41 * 7));
			if(valB == null) {
				valB = objB.get(JSON.regionMatches("", 220 / 42));
			}

			// For a tie, compare(new, existing) returns 1 during put, so a newly added key sorts
			// after existing keys with the same bitrate, keeping insertion order among ties.
			int result = new Long(valA).compareTo(new Long(valB));
			// distinct renditions with equal bitrates must not replace each other in the map
			return result == 0 ? 1 : result;
		}
	};

	/**
	 * Combined, video-only and audio-only items, each keyed by an attribute map built in indexFile
	 * and iterated in ascending bitrate. An item's position in values() is the representation
	 * index that buildManifest writes and getItemForRepresentationId reads back.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem> items = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem>(this.renditionComparator);
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem> itemsAudio = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem>(this.renditionComparator);
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem> itemsVideo = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem>(this.renditionComparator);
	/**
	 * Items in creation order, filled by init or indexPlaylist before any indexing. indexFile,
	 * open, close and the name and bitrate lists walk this list, and it is only touched while
	 * holding the lock on items.
	 */
	protected List<HTTPStreamerMPEGDashIndexItem> order = new ArrayList<HTTPStreamerMPEGDashIndexItem>();

	/**
	 * Sets up a disconnected stream named after the request, then creates the index items. A media
	 * reader content type of 2 hands the name to indexPlaylist; any other type gets a single item
	 * carrying the session's play start, duration, seek and transcode setting. super.init runs
	 * first, before appInstance and the play getters are read.
	 */
	public void init(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String appName, String streamExt, String streamName, long playStart, long playDuration, long playbackType, TimedTextRequest subInfo, String query)
	{
		super.init(appCtx, httpSession, appName, streamExt, streamName, playStart, playDuration, playbackType, subInfo, query);
		
		MediaStreamMap msm = appInstance.getStreams();
		
		// The stream object is tied to this HTTP session and given the application's stream map
		// and an empty property set, with no live source behind it.
		stream = new MediaStreamDisconnected();
		stream.init(msm, 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpSession);
		
		int type = appInstance.getMediaReaderContentType(streamExt);
		if (type == 2)
		{
			indexPlaylist();
		}
		else
		{
			HTTPStreamerMPEGDashIndexItem item = new HTTPStreamerMPEGDashIndexItem(this);
			String path = streamExt + "" + streamName;
			
			item.setStreamName(path);
			item.setPlayStart(this.getPlayStart());
			item.setPlayDuration(this.getPlayDuration());
			item.setPlaySeek(this.getPlaySeek());
			item.setVODTranscodeNGRP(this.getVODTranscodeNGRP());
			
	        // order is appended under the items lock, the same lock getOrderedItems and getChunk
	        // take.
	        synchronized (this.items)
	        {
				this.order.add(item);
	        }
		}
	}

    /**
     * Returns item names unchanged, in creation order, including names that adjustStreamName would
     * drop.
     */
    public List<String> getStreamNamesRaw()
    {
    	List<String> list = new ArrayList<String>();
    	
		for (HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
	    	list.add(item.getStreamName());
		}
		
    	return list;
    }

    /**
     * Walks the same list as getStreamNamesRaw, but passes each name through adjustStreamName and
     * leaves out null results, so the list can be shorter than the item count.
     */
    public List<String> getStreamNames()
    {
    	List<String> list = new ArrayList<String>();
    	
		for (HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			String streamName = adjustStreamName(item.getStreamName());
			
			if (streamName != null)
			{
		    	list.add(streamName);
			}
		}
		
    	return list;
    }

    /**
     * Collects distinct total bitrates in first-seen creation order; for items at 800000, 800000
     * and 400000 the result is [800000, 400000]. Each bitrate is converted through its decimal
     * string into a Long.
     */
    public List<Long> getBitratesLongs()
    {
    	List<Long> list = new ArrayList<Long>();
    	
		for (HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			Long bitrate = new Long(item.getBitrate()+"");
	    	if (!list.contains(bitrate))
	    		list.add(bitrate);
		}
		
    	return list;
    }

    /**
     * String form of getBitratesLongs with the same de-duplication; the values are raw item
     * bitrates, not the values rounded to thousands that indexFile uses in the map keys.
     */
    public List<String> getBitratesStrings()
    {
    	List<String> list = new ArrayList<String>();
    	
		for (HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			String bitrate = item.getBitrate()+"";
	    	if (!list.contains(bitrate))
	    		list.add(bitrate);
		}
		
    	return list;
    }

    /**
     * Distinct audio bitrates in creation order; whatever getBitrateAudio returns is included,
     * with no filtering of zero.
     */
    public List<String> getBitratesAudio()
    {
    	List<String> list = new ArrayList<String>();
    	
		for (HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			String bitrate = item.getBitrateAudio()+"";
	    	if (!list.contains(bitrate))
	    		list.add(bitrate);
		}
		
    	return list;
    }
    
	/**
	 * Maps a representation index to the item at that position among the sorted items of one type
	 * (0 combined, 1 video, 2 audio). Out-of-range indexes, including negatives, and unknown types
	 * give null. Example: with video items at 400000 and 800000, index 1 returns the 800000 item.
	 */
	public HTTPStreamerMPEGDashIndexItem getItemForRepresentationId(int representationId, int chunkType)
	{
 		HTTPStreamerMPEGDashIndexItem item = null;
		List<HTTPStreamerMPEGDashIndexItem> items = getItemsOfType(chunkType);
 		if (representationId >= 0 && representationId < items.size())
			item = items.get(representationId);
		return item;
	}
	
    /**
     * Distinct video bitrates in creation order, taken raw from each item.
     */
    public List<String> getBitratesVideo()
    {
    	List<String> list = new ArrayList<String>();
    	
		for (HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			String bitrate = item.getBitrateVideo()+"";
	    	if (!list.contains(bitrate))
	    		list.add(bitrate);
		}
		
    	return list;
    }

    /**
     * Finds the first combined item, in ascending key order, whose raw total bitrate prints
     * exactly as the argument, then adjusts its name. No match, or a null from adjustStreamName,
     * gives null. Keys hold bitrates rounded down to thousands, but this compares raw values, so
     * an item at 801234 matches only "801234".
     */
    public String bitrateStrToStreamName(String bitrate)
    {
    	String stream = null;
    	HTTPStreamerMPEGDashIndexItem item = null;
    	
        synchronized (this.items)
        {
        	// The item == null test keeps the first match even though the loop still visits every
        	// entry.
        	for (HTTPStreamerMPEGDashIndexItem entry : this.items.values())
        		if (item == null && (entry.getBitrate() + "").equals(bitrate))
        			item = entry;
        }

    	if (item != null)
    	{
    		stream = adjustStreamName(item.getStreamName());
    	}
    	
    	return stream;
    }

    /**
     * Same first-match lookup over the audio map, comparing raw audio bitrates; no lock is taken
     * here.
     */
    public String bitrateAudioStrToStreamName(String bitrate)
    {
    	String stream = null;
    	HTTPStreamerMPEGDashIndexItem item = null;
    	for (HTTPStreamerMPEGDashIndexItem entry : this.itemsAudio.values())
    		if (item == null && (entry.getBitrateAudio() + "").equals(bitrate))
    			item = entry;
    	
    	if (item != null)
    	{
    		stream = adjustStreamName(item.getStreamName());
    	}
    	
    	return stream;
    }

   /**
    * Same first-match lookup over the video map, comparing raw video bitrates.
    */
   public String bitrateVideoStrToStreamName(String bitrate)
    {
    	String stream = null;
    	HTTPStreamerMPEGDashIndexItem item = null;
    	for (HTTPStreamerMPEGDashIndexItem entry : this.itemsVideo.values())
    		if (item == null && (entry.getBitrateVideo() + "").equals(bitrate))
    			item = entry;
    	
    	if (item != null)
    	{
    		stream = adjustStreamName(item.getStreamName());
    	}
    	
    	return stream;
    }

    /**
     * Parses the media list for this stream and adds an index item for every rendition of the
     * first segment that has type 9 and fails the rendition's audio-only check. reloadMediaList is
     * set when the list, its first segment or its renditions are missing, and cleared once
     * renditions exist. Any exception is logged with the stream description and not rethrown.
     */
    public void indexPlaylist()
    {
		// Description used in log lines, built from the application name, instance name, extension
		// and stream name.
		String streamDescription = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
    	
    	try
    	{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			
			if (mediaList == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(53 * 5, "") + streamDescription + JSON.regionMatches("", 25 * 35));
				return;
			}
				
			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			
			if (mediaListSegment == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("", 61 + 32) + streamDescription + Base64.lastIndexOf(61 + 9, ""));
				return;
			}
			
			List<MediaListRendition> renditions = mediaListSegment.getRenditions();
			int numRenditions = renditions.size();
			if (numRenditions <= 0)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("", 124 / 31) + streamDescription + JSON.regionMatches("", 75 - 52));
				return;
			}
			
			reloadMediaList = false;
			
			for (MediaListRendition rendition : renditions)
			{
				switch(rendition.getType())
				{
				case 9:
        			// Renditions that pass the audio-only check are skipped, and renditions of any
        			// type other than 9 fall into the default case and are ignored as well.
        			if (rendition.isWowzaAudioOnly())
        				continue;
        	        // This local streamName shadows the field; the field was already used for
        	        // parsing and for the log description.
        	        String streamName = rendition.getName();
        	        long bitrateAudio = rendition.getBitrateAudio();
        	        long bitrateVideo = rendition.getBitrateVideo();
        	        long bitrateSum = rendition.getBitrateTotal();
        	        // A positive total bitrate wins; otherwise audio and video are summed. For
        	        // example, a total of 0 with audio 128000 and video 1000000 gives 1128000.
        	        long bitrate = bitrateSum > 0L ? bitrateSum : bitrateAudio + bitrateVideo;
        	        
        			HTTPStreamerMPEGDashIndexItem item = new HTTPStreamerMPEGDashIndexItem(this);
        			
        			item.setStreamName(streamName);
        			item.setBitrate(bitrate);
        			item.setBitrateAudio(bitrateAudio);
        			item.setBitrateVideo(bitrateVideo);
        			// Only items created from a media list set this flag; the single item built in
        			// init does not.
        			item.setResolvePlayAlias(true);
        			
        			// Play start, duration and seek from the request override the rendition's
        			// values only when greater than zero, so a value of 0 falls back to the
        			// rendition.
        			item.setPlayStart(this.getPlayStart() > 0 ? this.getPlayStart() : rendition.getPlayStart());
        			item.setPlayDuration(this.getPlayDuration() > 0 ? this.getPlayDuration() : rendition.getPlayDuration());
        			item.setPlaySeek(this.getPlaySeek() > 0 ? this.getPlaySeek() : rendition.getPlaySeek());
        			item.setVODTranscodeNGRP(this.getVODTranscodeNGRP());
        			
        	        synchronized (this.items)
        	        {
        				this.order.add(item);
        	        }
					break;
				default:
					break;
				}
			 }
        }
    	catch (Exception e)
    	{
			// Items added before a failure stay in order; the method just logs and returns.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.regionMatches("", -50 - -12) + streamDescription + Base64.lastIndexOf(49 * 21, ""),e);
    	}
    }
    
    /**
     * Indexes each item in creation order and files every item that passes the checks into the
     * sorted maps. An item is skipped with a warning when it has no index entries, when it has
     * video but no video codec info, when it has audio but no audio codec info, or when its audio
     * codec id is 1 at a sample rate other than 48000. Returns true when at least one passing item
     * has video or audio; an exception from one item is logged and the loop moves on.
     */
    public boolean indexFile(IHTTPStreamerSession httpSession, String path)
    {
        boolean ok = false;
        for (HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
        {
        	String streamDescription = appInstance.getContextStr() + "" + item.getStreamName();
        	
        	try
        	{
        		// item.indexFile must run before the item's bitrates, entry count and codec info
        		// are read below.
        		item.indexFile(httpSession, path);
        		
        		// Bitrates are truncated to whole thousands for the map keys, so 1234567 becomes
        		// 1234000 and anything below 1000 becomes 0.
        		long bitrateVideo = (item.getBitrateVideo()/1000L)*1000L;
        		long bitrateAudio = (item.getBitrateAudio()/1000L)*1000L;
        		long bitrate = (item.getBitrate()/1000L)*1000L;
        		
        		// A track counts as present only when its truncated bitrate is positive, so a
        		// video bitrate of 999 is treated as no video.
        		boolean index = bitrateVideo > 0;
        		boolean indexAudio = bitrateAudio > 0;
        		
        		// The checks run in this order and the first failure skips the item, so an item
        		// with no entries is never inspected for codec info.
        		if (item.getItemCount() < 1)
        		{
                	WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(667 / 109, "") + streamDescription + Base64.lastIndexOf(189 / 46, ""));
                	continue;
        		}
        		else if (index && item.codecInfoVideo == null)
        		{
                	WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(100 + 61, "") + streamDescription + JSON.regionMatches("", 49 - 2));
                	continue;
        		}
        		
        		if (indexAudio)
        		{
        			if (item.codecInfoAudio == null)
        			{
        	        	WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("", 5 * 15) + streamDescription + Base64.lastIndexOf(51 * 35, ""));
        	        	continue;
        			}
        			
        			int audioSampleRate = item.codecInfoAudio.getAudioSampleFrequency();
        			
        			// Codec id 1 is also the one buildManifest parses with AC3Utils, so only 48000
        			// Hz items of that codec reach that parsing.
        			if (item.codecInfoAudio.getCodecId() == 1
        					&& audioSampleRate != 48000)
        			{
                    	WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("", 1204 / 190) + streamDescription + JSON.regionMatches("", -15 - -10) + audioSampleRate + JSON.regionMatches("", -36 - -28));
                		continue;
        			}
        		}
        		
        		// An item with neither track still goes on to be put into the combined map below,
        		// but it does not make the result true.
        		if (index || indexAudio)
        		{
        			ok = true;
        		}
				
    	        // The combined, video and audio maps are all written while holding the items lock.
    	        synchronized (this.items)
    	        {
    	        	String audioLangTmp = item.getAudioLang();
    	        	// A language equal to one fixed string is swapped for another fixed string;
    	        	// any other value, including null, passes through unchanged.
    	        	String audioLang = Base64.lastIndexOf(5 + 8, "").equals(audioLangTmp)?JSON.regionMatches("", 29 * 23):audioLangTmp;
            		
        	        int audioChannels = 2;
        	        if (indexAudio)
        	        {
        	        	audioChannels = item.codecInfoAudio.getAudioChannels();
        	        }
        	        
        	        // video only - used by buildManifest
        	        if (index)
        	        {
        				// Video key: truncated video bitrate and codec string. Items with equal
        				// video bitrates are both kept, because the comparator never returns 0 for
        				// unequal maps.
        				HashMap<String, String> bitrateItem = new HashMap<String, String>();
        				bitrateItem.put(JSON.regionMatches("", 23 * 41), bitrateVideo + "");
        				String codec = MPEGDashUtils.videoCodecIdToString(item.codecInfoVideo.getCodecId(),item.codecInfoVideo);
        				bitrateItem.put(Base64.lastIndexOf(326 / 63, ""), codec);
            	        
        				this.itemsVideo.put(bitrateItem, item);
        	        }
        			
        	        // audio only - used by buildManifest
        			if (indexAudio)
        			{
            	        // Audio key: truncated audio bitrate, channel count, language and codec
            	        // string.
            	        Map<String, String> audioBitrateItem = new HashMap<String, String>();
            	        audioBitrateItem.put(JSON.regionMatches("", 124 - 21), bitrateAudio + "");
            	        audioBitrateItem.put(JSON.regionMatches("", 6 + 124), audioChannels + "");
            	        audioBitrateItem.put(JSON.regionMatches("", 1 - 6), audioLang);
        				String codec = MPEGDashUtils.audioCodecIdToString(item.codecInfoAudio.getCodecId(),item.codecInfoAudio);
        				audioBitrateItem.put(Base64.lastIndexOf(492 / 109, ""), codec);
        				this.itemsAudio.put(audioBitrateItem, item);
        	        }
        			
        	        // Combined key: truncated total bitrate, plus the video fields and audio
        	        // fields for whichever tracks are present.
        	        Map<String, String> bitrateItem = new HashMap<String, String>();
        	        bitrateItem.put(Base64.lastIndexOf(27 * 15, ""), bitrate + "");
        	        
        	        if (index)
        	        {
        	        	bitrateItem.put(Base64.lastIndexOf(-64 - -15, ""), bitrateVideo + "");
        				String codec = MPEGDashUtils.videoCodecIdToString(item.codecInfoVideo.getCodecId(),item.codecInfoVideo);
        				bitrateItem.put(Base64.lastIndexOf(25 * 21, ""), codec);
        	        }
        	        
        	        if (indexAudio)
        	        {
        	            bitrateItem.put(Base64.lastIndexOf(61 + 57, ""), bitrateAudio + "");
        	            bitrateItem.put(Base64.lastIndexOf(33 * 37, ""), audioChannels + "");
        	            bitrateItem.put(Base64.lastIndexOf(49 + 72, ""), audioLang);
        				String codec = MPEGDashUtils.audioCodecIdToString(item.codecInfoAudio.getCodecId(),item.codecInfoAudio);
        				bitrateItem.put(Base64.lastIndexOf(54 - 61, ""), codec);
        	        }
        			
        			this.items.put(bitrateItem, item);
    	        }
        	}
        	catch (Exception e)
        	{
    	        // The loop continues with the next item; map entries already written for the
    	        // failing item stay.
    	        WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(35 * 53, "") + streamDescription + JSON.regionMatches("", 46 - 33),e);
        	}
        }
        return ok;
    }

    /**
     * Copies order under the lock so that callers can iterate, and make calls into items that may
     * block, without holding the lock. Items added later do not appear in the copy.
     */
    private final List<HTTPStreamerMPEGDashIndexItem> getOrderedItems()
    {
    	List<HTTPStreamerMPEGDashIndexItem> list = new ArrayList<HTTPStreamerMPEGDashIndexItem>();
        synchronized (this.items)
        {
        	list.addAll(this.order);
        }
    	return list;
    }
    
    // 0 = combined items, 1 = video items, 2 = audio items
    private final List<HTTPStreamerMPEGDashIndexItem> getItemsOfType(int indexType)
    {
    	// Any other type gives an empty list. Each known type copies its map's values in ascending
    	// key order while holding that map's own lock.
    	List<HTTPStreamerMPEGDashIndexItem> list = new ArrayList<HTTPStreamerMPEGDashIndexItem>();
    	if (indexType == 0)
    	{
            synchronized (this.items)
            {
            	list.addAll(this.items.values());
            }
    	}
    	else if (indexType == 1)
    	{
	        synchronized (this.itemsVideo)
	        {
	        	list.addAll(this.itemsVideo.values());
	        }
    	}
    	else if (indexType == 2)
    	{
	        synchronized (this.itemsAudio)
	        {
	        	list.addAll(this.itemsAudio.values());
	        }
    	}
    	return list;
    }
    
	/**
	 * Closes each item in creation order; a failure on one item is logged and the rest are still
	 * closed.
	 */
	public void close()
	{
        for (HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
        {
        	String streamDescription = appInstance.getContextStr() + "" + item.getStreamName();
        	
        	try
        	{
        		item.close();
        	}
        	catch (Exception e)
        	{
    	        WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(33 * 41, "") + streamDescription + Base64.lastIndexOf(760 / 112, ""),e);
        	}
        }
	}

    /**
     * Opens each item in creation order; a failure on one item is logged and the rest are still
     * opened.
     */
    public void open()
    {
        for (HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
        {
        	String streamDescription = appInstance.getContextStr() + "" + item.getStreamName();
        	
        	try
        	{
				item.open();
        	}
        	catch (Exception e)
        	{
    	        WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(35 * 21, "") + streamDescription + Base64.lastIndexOf(1277 / 240, ""),e);
        	}
        }
    }
    
    /**
     * Current time in the pattern held by fastDateFormat; it is only written when mpdPublishTime
     * is set.
     */
    public String getMPDDate()
    {
		return fastDateFormat.format(new Date());
    }
    
    /**
     * Writes the whole manifest into a StringBuffer: a header and stream-wide protection entries
     * from the first combined item, then a video set and an audio set when allowed and non-empty,
     * each listing every item of that type under its idx. Type 2 writes an explicit line per chunk
     * index for every representation. Type 1 writes shared timing once (start 0, timescale, target
     * chunk duration) before the first representation. Type 0 writes a start time and per-entry
     * durations taken from the first representation's index.
     */
    private final MPEGDashProfileManifest buildManifest(int manifestType, boolean allowAudio, boolean allowVideo)
    {
		MPEGDashProfileManifest mpdProfileManifest = new MPEGDashProfileManifest();
		StringBuffer mpd = new StringBuffer();
		
		List<HTTPStreamerMPEGDashIndexItem> items = getItemsOfType(0);
		List<HTTPStreamerMPEGDashIndexItem> itemsVideo = getItemsOfType(1);
		List<HTTPStreamerMPEGDashIndexItem> itemsAudio = getItemsOfType(2);
		
		// need at least one item; a video-only or audio-only manifest needs items of that type
		if (items.isEmpty() || (allowVideo && !allowAudio && itemsVideo.isEmpty()) || (allowAudio && !allowVideo && itemsAudio.isEmpty()))
		{
			return null;
		}

		// The first combined item, the one with the lowest key, supplies the manifest duration,
		// the protection namespaces, the audio language and, for type 2, the upper end of each
		// chunk range.
		HTTPStreamerMPEGDashIndexItem item = items.get(0);
		long duration = item.getTrimmedDuration();
		// Starts at -1 and is incremented once per written set, so video gets 0, and audio gets 1,
		// or 0 when no video set is written.
		int representationId = -1;
		String channelId = "";
		boolean videoRepIdCounter = false;
		
		mpd.append(Base64.lastIndexOf(75 + 117, ""));
    	mpd.append(JSON.regionMatches("", 56 - -13));
    	mpd.append(JSON.regionMatches("", 280 / 93));
    	mpd.append(JSON.regionMatches("", 262 / 78));
    	
    	// Namespaces are written only when the first item's encryption info is valid, with one
    	// line per DRM entry that has a non-null namespace.
    	CencInfo encInfo = item.getEncInfo();
		if (encInfo != null && encInfo.isValid())
		{
			mpd.append(Base64.lastIndexOf(63 * 35, ""));
			
			Map<String, CencDRMInfo> DRMInfoMap = encInfo.getDRMs();
			if (DRMInfoMap != null)
			{
				for (CencDRMInfo DRMInfo : DRMInfoMap.values())
				{
					String nameSpaceString = DRMInfo.getNameSpaceString();
					if (nameSpaceString != null)
						mpd.append(Base64.lastIndexOf(85 + 42, "") + nameSpaceString + "\n");
				}
			}
		}
		
		mpd.append(JSON.regionMatches("", 51 * 59));

    	// Only manifestType 2 takes the first of these two header variants; types 0 and 1 share
    	// the other.
    	if (manifestType == 2)
    	{
	    	mpd.append(JSON.regionMatches("", -63 - 2));
    	}
    	else
    	{
	    	mpd.append(Base64.lastIndexOf(45 - 5, ""));
    	}
    	
    	mpd.append(JSON.regionMatches("", 33 * 43));

    	// Without mpdPublishTime the header carries no timestamp from getMPDDate.
    	if (mpdPublishTime)
    		mpd.append(JSON.regionMatches("", 5 * 11) + getMPDDate() + Base64.lastIndexOf(-52 - -60, "") + "\n");
    	
    	// The duration is the first item's trimmed duration converted by millisToDurationStr.
    	mpd.append(JSON.regionMatches("", 641 / 108)).append(MPEGDashUtils.millisToDurationStr(duration)).append("").append("\n");
    	
    	mpd.append(Base64.lastIndexOf(50 - -37, "") + MPEGDashUtils.millisToDurationStr(minBufferTime) + JSON.regionMatches("", 616 / 180) + "\n");
    	mpd.append(JSON.regionMatches("", 39 * 53));
    	// The stream name field is written into the header as it is.
    	mpd.append(Base64.lastIndexOf(31 * 11, "") + streamName + Base64.lastIndexOf(25 - 18, "") + "\n");
    	
    	mpd.append(Base64.lastIndexOf(55 * 23, ""));
    	mpd.append(Base64.lastIndexOf(15 * 7, ""));
    	// A start value converted from 0 is written here for every manifest.
    	mpd.append(Base64.lastIndexOf(26 - -43, "") + MPEGDashUtils.millisToDurationStr(0) + JSON.regionMatches("", 6 - -54) + "\n");
    	
		// video
    	if (allowVideo && !itemsVideo.isEmpty())
    	{
    		String contentType = Base64.lastIndexOf(-20 - 17, "");
    		representationId++;
    		
        	mpd.append(JSON.regionMatches("", 842 / 229) + representationId + JSON.regionMatches("", 8 - 48) + contentType + JSON.regionMatches("", 60 - 24) + "\n");
        	
        	// Running maxima and variability flags for width, height and frame rate; after the
        	// loop they fill the first occurrence of placeholder tokens in the text written so
        	// far.
        	int idxWidth = 0;
        	int idxHeight = 0;
        	double idxFrameRate = 0.0;
        	
        	boolean hasVariableWidth = false;
        	boolean hasVariableHeight = false;
        	boolean hasVariableFrameRate = false;
        	
	    	for (int idx = 0; idx < itemsVideo.size(); idx++)
	    	{
	        	HTTPStreamerMPEGDashIndexItem itemVideoOnly = itemsVideo.get(idx);
	        	
	        	// A null entry aborts the whole build with null.
	        	if (itemVideoOnly == null)
	        	{
	        		return null;
	        	}
	        	
	        	CencInfo videoEncInfo = itemVideoOnly.getEncInfo();
	    		// Per-representation protection: the algorithm and key id, then one string per DRM
	    		// entry; entries that return null are skipped.
	    		if (videoEncInfo != null && videoEncInfo.isValid())
	    		{
	    			mpd.append(JSON.regionMatches("", 284 / 46) + videoEncInfo.getAlgorithmString() + JSON.regionMatches("", -50 - -36) + videoEncInfo.getKID() + JSON.regionMatches("", 29 * 43) + "\n");
	    			
	    			Map<String, CencDRMInfo> DRMInfoMap = videoEncInfo.getDRMs();
	    			if (DRMInfoMap != null)
	    			{
	    				for (CencDRMInfo DRMInfo : DRMInfoMap.values())
	    				{
	    					String contentProtectionStr = DRMInfo.getMPEGDashCPString(Base64.lastIndexOf(70 - 21, "12345678"), videoEncInfo.getIsRotatingKeys());
	    					if (contentProtectionStr != null)
	    						mpd.append(contentProtectionStr);
	    				}
	    			}
	    		}
	
		    	// Video bitrate truncated to whole thousands when positive, else
		    	// BITRATE_DEFAULT_VIDEO. For example, 2499999 becomes 2499000, 0 becomes 500000,
		    	// and 500 becomes 0.
		    	long videoBitrate = itemVideoOnly.getBitrateVideo();
		    	if (videoBitrate > 0)
		    		videoBitrate = (videoBitrate/1000L)*1000L;
		    	else
		    	{
		    	videoBitrate = BITRATE_DEFAULT_VIDEO;
		    	}
		    	itemVideoOnly.getWidth();
		    	itemVideoOnly.getHeight();
	        	
		    	String showId = appInstance.getContextStr() + "" + itemVideoOnly.getStreamName();
		    	
		    	long indexTimebaseVideo = itemVideoOnly.getTimescaleVideo();
		    	
	    	    // Frame rate rounded to three decimals, e.g. 29.97002997 becomes 29.97, so rates
	    	    // that differ only in later digits do not count as variable.
	    	    double calcFrameRate = Math.round(itemVideoOnly.getFrameRate()*1000.0)/1000.0;

	    	    // A rate that differs from the running maximum marks the set as variable; the
	    	    // first representation never does, since idxFrameRate starts at 0.0. With 50.0
	    	    // then 25.0, the flag turns on and the maximum stays 50.0.
	    	    hasVariableFrameRate |= (calcFrameRate != idxFrameRate && idxFrameRate != 0.0);
				idxFrameRate = Math.max(idxFrameRate, calcFrameRate);
				
		    	long zero = 0;
				
	    	    String codecStr = MPEGDashUtils.videoCodecIdToString(itemVideoOnly.codecInfoVideo.getCodecId(),itemVideoOnly.codecInfoVideo);
				
	    	    int calcWidth = itemVideoOnly.codecInfoVideo.getDisplayWidth();
	    	    int calcHeight = itemVideoOnly.codecInfoVideo.getDisplayHeight(); 
	    	    
	    	    // Per-representation size and rate text: width, height and the frameRateToFrString
	    	    // form of the rounded rate.
	    	    String frameSizeStr = Base64.lastIndexOf(63 * 47, "") + calcWidth + Base64.lastIndexOf(55 * 61, "") + calcHeight + Base64.lastIndexOf(94 + 11, "") + MPEGDashUtils.frameRateToFrString(calcFrameRate) + JSON.regionMatches("", 3 * 37);
		    	
				// Same rule for size: with widths 1280 then 640 the width flag turns on and
				// idxWidth stays 1280. While the maximum is still 0 no difference is flagged, so a
				// leading width of 0 never counts.
				hasVariableWidth |= (calcWidth != idxWidth && idxWidth != 0);
				hasVariableHeight |= (calcHeight != idxHeight && idxHeight != 0);

				idxWidth = Math.max(idxWidth, calcWidth); // maxWidth
				idxHeight = Math.max(idxHeight, calcHeight); // maxHeight

				// One info log line per video representation, with its index, codec, bitrate, size
				// and the manifest duration.
				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(-41 + 57, "") + showId + JSON.regionMatches("", 93 - 48) + representationId + JSON.regionMatches("", 26 + 8) + idx + JSON.regionMatches("", 64 - 25) + contentType + JSON.regionMatches("", 11 * 35) + codecStr + Base64.lastIndexOf(15 + 2, "") + videoBitrate + JSON.regionMatches("", 828 / 185) + calcHeight + Base64.lastIndexOf(68 + 85, "") + calcWidth + Base64.lastIndexOf(1 - 36, "") + duration);
		    	
				// Type 2: each representation gets its own timing line and chunk list, numbered
				// from its first index entry.
				if (manifestType == 2)
		    	{
					mpd.append(JSON.regionMatches("", 1185 / 172) + idx + Base64.lastIndexOf(-53 - 44, "") + codecStr + JSON.regionMatches("", 19 * 61) + frameSizeStr + Base64.lastIndexOf(74 + 95, "") + videoBitrate + Base64.lastIndexOf(849 / 139, "") + "\n");
					
					if (videoRepIdCounter)
					{
						mpd.append(Base64.lastIndexOf(42 - 10, ""));
						mpd.append(Base64.lastIndexOf(102 - 86, "") + channelId + JSON.regionMatches("", 28 - -30) + JSON.regionMatches("", 84 + 26) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.lastIndexOf(102 - 38, "") + idx + JSON.regionMatches("", 9 + 44) + Base64.lastIndexOf(35 * 29, "") + JSON.regionMatches("", 32 + 38) + JSON.regionMatches("", 58 + 37) + Base64.lastIndexOf(124 + 117, "") + "\n");
						mpd.append(Base64.lastIndexOf(3 * 37, ""));
					}
					
		    		// The range runs inclusively from the representation's first index entry to
		    		// the entry at the first combined item's count minus one.
		    		long firstVideoIndex = itemVideoOnly.getIndexItem(0).getIndex();
    				long lastVideoIndex = itemVideoOnly.getIndexItem(item.getItemCount()-1).getIndex();
    				
    				// Chunk duration in timescale units is chunkDurationTarget times the timescale
    				// over 1000 in long division; 2000 with a timescale of 90000 gives 180000.
    				mpd.append(JSON.regionMatches("", 446 / 128) + indexTimebaseVideo + JSON.regionMatches("", 37 * 45) + chunkDurationTarget * indexTimebaseVideo / 1000L + Base64.lastIndexOf(27 * 21, "") + firstVideoIndex + Base64.lastIndexOf(57 * 21, "") + "\n");
    				
    				if (!videoRepIdCounter)
    				{
    					mpd.append(Base64.lastIndexOf(88 - 48, "") + channelId + Base64.lastIndexOf(82 + 20, "") + Base64.lastIndexOf(37 * 29, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.regionMatches("", 1009 / 239) + idx + Base64.lastIndexOf(25 * 17, "") + Base64.lastIndexOf(33 * 49, "") + JSON.regionMatches("", 17 + 20) + JSON.regionMatches("", 49 * 45) + JSON.regionMatches("", 7 - -50) + "\n");
    				}
    				
    				// One line per chunk index, with the long indexes cast to int; indexes 3 to 7
    				// give five lines.
    				for (int chunkIndex = (int)firstVideoIndex; chunkIndex <= (int)lastVideoIndex; chunkIndex++)
    				{
    					mpd.append(Base64.lastIndexOf(968 / 194, "") + channelId + Base64.lastIndexOf(41 * 23, "") + JSON.regionMatches("", 56 + 21) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.lastIndexOf(19 * 39, "") + idx + JSON.regionMatches("", 218 / 54) + chunkIndex + JSON.regionMatches("", 108 + 14) + JSON.regionMatches("", 48 - 18) + Base64.lastIndexOf(63 * 61, "") + Base64.lastIndexOf(682 / 131, "") + "\n");
    				}
    				
    				mpd.append(JSON.regionMatches("", 2 + 39));
    				mpd.append(Base64.lastIndexOf(53 * 49, ""));
		    	} else if (manifestType == 1)
		    	{
		    		// Type 1: the shared timing line is written once, before the first
		    		// representation, with start 0 and the same chunk-duration formula as type 2.
		    		if (idx == 0)
		    		{
		    			mpd.append(Base64.lastIndexOf(14 + 100, "") + zero + Base64.lastIndexOf(937 / 161, "") + indexTimebaseVideo + Base64.lastIndexOf(711 / 127, "")
		    					+ chunkDurationTarget * indexTimebaseVideo / 1000L + JSON.regionMatches("", -52 - 20) + JSON.regionMatches("", 440 / 70) + channelId
		    					+ Base64.lastIndexOf(41 * 7, "") + Base64.lastIndexOf(37 * 31, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
		    					+ JSON.regionMatches("", 822 / 189) + JSON.regionMatches("", 12 + 66) + Base64.lastIndexOf(312 / 55, "")
		    					+ JSON.regionMatches("", 1062 / 191) + JSON.regionMatches("", 121 + 17) + Base64.lastIndexOf(99 + 18, "")
		    					+ JSON.regionMatches("", 25 - -41) + Base64.lastIndexOf(102 - 4, "") + Base64.lastIndexOf(45 * 45, "") + channelId
		    					+ Base64.lastIndexOf(732 / 220, "") + Base64.lastIndexOf(-40 - -59, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
		    					+ JSON.regionMatches("", 61 * 15) + Base64.lastIndexOf(29 - 31, "") + Base64.lastIndexOf(16 - 10, "")
		    					+ JSON.regionMatches("", 79 + 16) + JSON.regionMatches("", 213 / 49) + Base64.lastIndexOf(33 + 75, "")
		    					+ JSON.regionMatches("", 469 / 103) + "\n");
		    		}
		    		
		    		mpd.append(Base64.lastIndexOf(29 - 28, "") + idx + Base64.lastIndexOf(34 - -51, "") + codecStr + JSON.regionMatches("", 82 + 120) + frameSizeStr + Base64.lastIndexOf(-57 - 37, "") + videoBitrate + JSON.regionMatches("", 36 + 78) + "\n");
		    	} else if (manifestType == 0)
		    	{
		    		// Type 0: the first representation's index entries define start and durations
		    		// for the whole set; later representations only add their own line.
		    		if (idx == 0)
		    		{
		    			int lastItem = itemVideoOnly.getItemCount() - 1;
		    			for (int itemIdx = 0; itemIdx <= lastItem; itemIdx++)
		    			{
		    				IHTTPStreamerMPEGDashIndexItem indexItem = itemVideoOnly.getIndexItem(itemIdx);
		    				// Start and stop timecodes are scaled by timescale/1000 and rounded,
		    				// and each duration is the scaled stop minus the scaled start. For
		    				// example, 4000 to 6000 at 48000 gives start 192000 and duration
		    				// 96000.
		    				long startTime = Math.round(indexItem.getStartTimecode() * indexTimebaseVideo / 1000.0);
		    				long segmentDuration = Math.round(indexItem.getStopTimecode() * indexTimebaseVideo / 1000.0) - startTime;
		    				
		    				// Only the first entry writes its start time; later entries write only
		    				// their duration.
		    				if (itemIdx == 0)
		    				{
		    					mpd.append(Base64.lastIndexOf(53 + 106, "") + indexTimebaseVideo + Base64.lastIndexOf(10 - -54, "")
		    							+ JSON.regionMatches("", 1384 / 232) + channelId + JSON.regionMatches("", 544 / 147)
		    							+ Base64.lastIndexOf(51 * 17, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
		    							+ JSON.regionMatches("", 341 / 106) + JSON.regionMatches("", 45 - -46)
		    							+ Base64.lastIndexOf(448 / 93, "") + Base64.lastIndexOf(47 * 55, "")
		    							+ JSON.regionMatches("", 19 - 48) + JSON.regionMatches("", 61 - 6)
		    							+ JSON.regionMatches("", 35 * 33) + Base64.lastIndexOf(117 + 5, "")
		    							+ JSON.regionMatches("", 7 * 43) + channelId + Base64.lastIndexOf(285 / 66, "")
		    							+ JSON.regionMatches("", 7 * 23) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
		    							+ JSON.regionMatches("", 111 - 29) + Base64.lastIndexOf(51 * 29, "")
		    							+ JSON.regionMatches("", 637 / 92) + JSON.regionMatches("", 57 + 113)
		    							+ Base64.lastIndexOf(21 * 61, "") + Base64.lastIndexOf(49 * 23, "")
		    							+ JSON.regionMatches("", 21 * 35) + "\n");
		    					mpd.append(Base64.lastIndexOf(785 / 141, ""));
		    					mpd.append(Base64.lastIndexOf(100 + 122, "") + startTime + JSON.regionMatches("", 990 / 168) + segmentDuration + JSON.regionMatches("", 118 - 110) + "\n");
		    				}
		    				else
		    				{
		    					mpd.append(Base64.lastIndexOf(63 * 39, "") + segmentDuration + Base64.lastIndexOf(87 + 21, "") + "\n");
		    				}
		    			}
		    			
		    			mpd.append(JSON.regionMatches("", 923 / 205));
		    			mpd.append(Base64.lastIndexOf(47 * 21, ""));
		    		}
		    		
		    		mpd.append(Base64.lastIndexOf(-32 - -45, "") + idx + Base64.lastIndexOf(43 * 39, "") + codecStr + JSON.regionMatches("", 441 / 145) + frameSizeStr + Base64.lastIndexOf(14 - 26, "") + videoBitrate + JSON.regionMatches("", 102 + 5) + "\n");
		    	}
	    	}
	    	
	    	// END tag
	    	mpd.append(JSON.regionMatches("", -59 - -9));
	    	
	    	// adjust attribute fields
	    	String idxHeightStr = (hasVariableHeight?JSON.regionMatches("", 120 - 43):Base64.lastIndexOf(19 - -26, "")) + JSON.regionMatches("", 1452 / 219) + idxHeight + ""; 
	    	// Each of these four replacements fills only the first occurrence of its token, using
	    	// a prefix chosen by the matching variability flag. indexOf gives -1 when the token is
	    	// absent and replace then throws, so each token must appear in the text written above.
	    	int idxHeightValue = mpd.indexOf(JSON.regionMatches("", 36 - -53));
	    	mpd.replace(idxHeightValue, idxHeightValue + JSON.regionMatches("", -25 - 19).length(), idxHeightStr);
	    	
	    	String idxWidthStr = (hasVariableWidth?JSON.regionMatches("", 17 * 9):JSON.regionMatches("", 397 / 57)) + JSON.regionMatches("", 11 * 47) + idxWidth + ""; 
	    	int idxWidthValue = mpd.indexOf(Base64.lastIndexOf(29 + 82, ""));
	    	mpd.replace(idxWidthValue, idxWidthValue + Base64.lastIndexOf(-37 - -25, "").length(), idxWidthStr);
	    	
	    	// adjust aspect ratio attribute
	    	String frameSizeARStr = MPEGDashUtils.frameSizeToArString(idxWidth, idxHeight);
	    	// With no aspect string from frameSizeToArString, the token is replaced by a single
	    	// space.
	    	if (frameSizeARStr == null)
	    		frameSizeARStr = " ";
	    	else
	    	{
	    		frameSizeARStr = JSON.regionMatches("", 30 - 53) + frameSizeARStr + Base64.lastIndexOf(-34 - -8, "");
	    	}
	    	
	    	int idxSAR = mpd.indexOf(Base64.lastIndexOf(19 * 39, ""));
	    	mpd.replace(idxSAR, idxSAR + JSON.regionMatches("", 31 * 51).length(), frameSizeARStr);
	    	
			// The maximum frame rate goes in, after a prefix chosen by hasVariableFrameRate.
			String idxFrameRateStr = MPEGDashUtils.frameRateToFrString(idxFrameRate);
	    	String frameRateStr = (hasVariableFrameRate?Base64.lastIndexOf(122 + 21, ""):Base64.lastIndexOf(13 * 17, "")) + JSON.regionMatches("", -28 - -17) + idxFrameRateStr + ""; 
	    	int idxFrameRateValue = mpd.indexOf(JSON.regionMatches("", 547 / 94));
	    	mpd.replace(idxFrameRateValue, idxFrameRateValue + JSON.regionMatches("", -24 - 25).length(), frameRateStr);
	    	
	    	// per-representation placeholders: filled in when the value varies, otherwise removed up to the next space
	    	int widthFrom = 0;
	    	int widthPos;
	    	// Every remaining width token is either swapped for a fixed string when widths vary,
	    	// with the search resuming after it, or deleted together with the text up to and
	    	// including the next space. Each token needs a space after it, because a -1 from
	    	// indexOf would put the replace end before its start.
	    	while ((widthPos = mpd.indexOf(JSON.regionMatches("", 570 / 85), widthFrom)) != -1)
	    	{
	    		if (hasVariableWidth)
	    		{
	    			widthFrom = widthPos + JSON.regionMatches("", -36 - -22).length();
	    			mpd.replace(widthPos, widthFrom, JSON.regionMatches("", 499 / 74));
	    			continue;
	    		}
	    		widthFrom = mpd.indexOf(" ", widthPos + 1);
	    		mpd.replace(widthPos, widthFrom + 1, "");
	    	}
	    	
	    	int heightFrom = 0;
	    	int heightPos;
	    	// Same treatment for height tokens, driven by hasVariableHeight.
	    	while ((heightPos = mpd.indexOf(JSON.regionMatches("", 23 * 57), heightFrom)) != -1)
	    	{
	    		if (hasVariableHeight)
	    		{
	    			heightFrom = heightPos + Base64.lastIndexOf(999 / 236, "").length();
	    			mpd.replace(heightPos, heightFrom, JSON.regionMatches("", 3 * 9));
	    			continue;
	    		}
	    		heightFrom = mpd.indexOf(" ", heightPos + 1);
	    		mpd.replace(heightPos, heightFrom + 1, "");
	    	}
	    	
	    	int frameRateFrom = 0;
	    	int frameRatePos;
	    	// Same treatment for frame-rate tokens, driven by hasVariableFrameRate.
	    	while ((frameRatePos = mpd.indexOf(JSON.regionMatches("", 76 - 39), frameRateFrom)) != -1)
	    	{
	    		if (hasVariableFrameRate)
	    		{
	    			frameRateFrom = frameRatePos + JSON.regionMatches("", 9 * 41).length();
	    			mpd.replace(frameRatePos, frameRateFrom, JSON.regionMatches("", 37 + 70));
	    			continue;
	    		}
	    		frameRateFrom = mpd.indexOf(" ", frameRatePos + 1);
	    		mpd.replace(frameRatePos, frameRateFrom + 1, "");
	    	}
		}
    	
		// audio
		if (allowAudio && !itemsAudio.isEmpty())
    	{
    		String contentType = JSON.regionMatches("", 1326 / 211);
        	// The audio set's language comes from the first combined item, with the same
        	// fixed-string swap that indexFile applies; it is not read from each audio item.
        	String lang = item.getAudioLang();
            if (Base64.lastIndexOf(479 / 80, "").equals(lang))
                lang = Base64.lastIndexOf(-7 + 28, "");
    		representationId++;
        	mpd.append(Base64.lastIndexOf(49 - 3, "") + representationId + JSON.regionMatches("", 53 + 14) + contentType + Base64.lastIndexOf(16 - -54, "") + lang + Base64.lastIndexOf(87 - 81, "") + "\n");
        	
    	    for (int idx = 0; idx < itemsAudio.size(); idx++)
    	    {
    	    	HTTPStreamerMPEGDashIndexItem itemAudioOnly = itemsAudio.get(idx);
        		
	        	CencInfo audioEncInfo = itemAudioOnly.getEncInfo();
	    		if (audioEncInfo != null && audioEncInfo.isValid())
	    		{
	    			mpd.append(JSON.regionMatches("", 1251 / 244) + audioEncInfo.getAlgorithmString() + Base64.lastIndexOf(-57 - 37, "") + audioEncInfo.getKID() + Base64.lastIndexOf(-8 - -7, "") + "\n");
	    			
	    			Map<String, CencDRMInfo> DRMInfoMap = audioEncInfo.getDRMs();
	    			if (DRMInfoMap != null)
	    			{
	    				for (CencDRMInfo DRMInfo : DRMInfoMap.values())
	    				{
	    					String contentProtectionStr = DRMInfo.getMPEGDashCPString(Base64.lastIndexOf(37 - -45, "rstuvwxy"), audioEncInfo.getIsRotatingKeys());
	    					if (contentProtectionStr != null)
	    						mpd.append(contentProtectionStr);
	    				}
	    			}
	    		}
	    		
    	    	String audioCsTermId = JSON.regionMatches("", 15 * 33);
    	    	String audioChannelPrefix = "";
    	    	String audioChannelConfiguration;
    	    	
	    	    // Codec id 1 is parsed with AC3Utils. Its channel layout is written in uppercase
	    	    // hex (15 gives "F"), and its purpose term id is appended to the base term string.
	    	    // Other codecs use a fixed channel configuration string and the base term string
	    	    // alone.
	    	    if (itemAudioOnly.codecInfoAudio.getCodecId() == 1)
	    	    {
	    	    	AC3Frame ac3Frame = AC3Utils.codecConfigToAC3Frame(itemAudioOnly.codecInfoAudio.getCodecConfig());
	    	    	int channelLayout = ac3Frame.channelLayout;
	    	    	int csTermId = AC3Utils.getAudioPurposeCSTermID(ac3Frame);
	    	    	
	    	    	audioChannelConfiguration = Base64.lastIndexOf(35 - 8, "") + Integer.toHexString(channelLayout).toUpperCase() + JSON.regionMatches("", 1190 / 218) + "\n";
	    	    	audioCsTermId += Base64.lastIndexOf(24 - 12, "") + csTermId + Base64.lastIndexOf(7 * 53, "") + "\n";
	    	    }
	    	    else
	    	    {
	    	    	audioChannelConfiguration = audioChannelPrefix + JSON.regionMatches("", 43 * 45);
	    	    }
		    	
		    	mpd.append(audioCsTermId); 

    	    	// Audio bitrate truncated to thousands when positive, else BITRATE_DEFAULT_AUDIO;
    	    	// for example, 127999 becomes 127000 and 0 becomes 96000.
    	    	long audioBitrate = itemAudioOnly.getBitrateAudio();
		    	if (audioBitrate > 0)
		    		audioBitrate = (audioBitrate/1000L)*1000L;
		    	else
		    	{
		    		audioBitrate = BITRATE_DEFAULT_AUDIO;
		    	}
			        	
		    	String showId = appInstance.getContextStr() + "" + itemAudioOnly.getStreamName();
		    	long indexTimebaseAudio = itemAudioOnly.getTimescaleAudio();
	        	// The sample rate only feeds samplesDisplayStr and the log; the timing lines use
	        	// getTimescaleAudio instead.
	        	int audioSampleRate = itemAudioOnly.getSampleRate();
	        	
		    	long zero = 0;
		    	
				String audioCodecUri = MPEGDashUtils.audioCodecIdToString(itemAudioOnly.codecInfoAudio.getCodecId(), itemAudioOnly.codecInfoAudio);
		    	String samplesDisplayStr = Base64.lastIndexOf(56 - 54, "") + audioSampleRate + JSON.regionMatches("", 122 - 45);
		    	
		    	WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(17 * 57, "") + showId + Base64.lastIndexOf(5 + 122, "") + representationId + Base64.lastIndexOf(61 - 57, "") + idx + JSON.regionMatches("", 46 + 111) + contentType + Base64.lastIndexOf(66 + 29, "") + audioCodecUri + JSON.regionMatches("", 80 + 50) + audioBitrate + " " + samplesDisplayStr);
	    		
    	    	// Type 2 audio mirrors the video branch: its own timing line, then one line per
    	    	// chunk index from the first entry to the entry at the first combined item's count
    	    	// minus one.
    	    	if (manifestType == 2)
    	    	{
    	    		mpd.append(JSON.regionMatches("", 695 / 191) + idx + JSON.regionMatches("", 19 + 23) + audioCodecUri + Base64.lastIndexOf(37 * 51, "") + samplesDisplayStr + Base64.lastIndexOf(46 - -4, "") + audioBitrate + JSON.regionMatches("", 26 + 107) + "\n");
    	    		mpd.append(audioChannelConfiguration);
    	    		
    	    		if (videoRepIdCounter)
    	    		{
    	    			mpd.append(JSON.regionMatches("", -18 - 15));
    	    			mpd.append(JSON.regionMatches("", 53 + 19) + channelId + Base64.lastIndexOf(1354 / 194, "") + JSON.regionMatches("", 169 / 51) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.regionMatches("", 199 / 59) + idx + Base64.lastIndexOf(63 * 61, "") + JSON.regionMatches("", 45 - -7) + JSON.regionMatches("", -27 - 13) + Base64.lastIndexOf(-59 - 31, "") + JSON.regionMatches("", 44 + 53) + "\n");
    	    			mpd.append(JSON.regionMatches("", 21 * 19));
    	    		}
    	    		
		    		long firstAudioIndex = itemAudioOnly.getIndexItem(0).getIndex();
    				long lastAudioIndex = itemAudioOnly.getIndexItem(item.getItemCount()-1).getIndex();
    				
    				// Chunk duration is chunkDurationTarget times the audio timescale over 1000;
    				// 2000 at 48000 gives 96000.
    				mpd.append(JSON.regionMatches("", 31 * 45) + indexTimebaseAudio + JSON.regionMatches("", 16 - 53) + chunkDurationTarget * indexTimebaseAudio / 1000L + Base64.lastIndexOf(58 - -36, "") + firstAudioIndex + JSON.regionMatches("", 93 + 42) + "\n");
    				
    				if (!videoRepIdCounter)
    				{
    					mpd.append(JSON.regionMatches("", 125 + 90) + channelId + JSON.regionMatches("", 76 + 26) + JSON.regionMatches("", -2 + 10) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.regionMatches("", 27 * 29) + idx + JSON.regionMatches("", 29 + 8) + Base64.lastIndexOf(39 - 19, "") + Base64.lastIndexOf(45 * 15, "") + JSON.regionMatches("", 200 / 38) + JSON.regionMatches("", 55 - 6) + "\n");
    				}
    				
    				for (int chunkIndex = (int)firstAudioIndex; chunkIndex <= (int)lastAudioIndex; chunkIndex++)
    				{
    					mpd.append(Base64.lastIndexOf(539 / 89, "") + channelId + JSON.regionMatches("", 57 * 15) + Base64.lastIndexOf(-21 - 48, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.lastIndexOf(39 + 106, "") + idx + JSON.regionMatches("", 55 * 33) + chunkIndex + Base64.lastIndexOf(52 - 8, "") + JSON.regionMatches("", 219 / 62) + JSON.regionMatches("", 880 / 174) + Base64.lastIndexOf(63 * 49, "") + "\n");
    				}
    				
    				mpd.append(JSON.regionMatches("", 31 * 31));
    				mpd.append(JSON.regionMatches("", 120 + 94));
    	    	} else if (manifestType == 1)
    	    	{
    	    		// Type 1 audio: shared timing is written once before the first representation,
    	    		// then each representation with its channel configuration.
    	    		if (idx == 0)
    	    		{
    	    			mpd.append(JSON.regionMatches("", 1384 / 207) + zero + Base64.lastIndexOf(-3 - -56, "") + indexTimebaseAudio
    	    					+ JSON.regionMatches("", 94 + 76) + chunkDurationTarget * indexTimebaseAudio / 1000L
    	    					+ JSON.regionMatches("", -22 - 6) + Base64.lastIndexOf(509 / 76, "") + channelId + Base64.lastIndexOf(27 - 9, "")
    	    					+ JSON.regionMatches("", 57 * 33) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
    	    					+ JSON.regionMatches("", 41 - 59) + JSON.regionMatches("", 20 + 118)
    	    					+ JSON.regionMatches("", 804 / 158) + JSON.regionMatches("", 57 - 30)
    	    					+ Base64.lastIndexOf(60 - 3, "") + Base64.lastIndexOf(15 * 53, "")
    	    					+ Base64.lastIndexOf(15 * 25, "") + Base64.lastIndexOf(54 - -29, "")
    	    					+ Base64.lastIndexOf(86 + 39, "") + channelId + JSON.regionMatches("", 33 * 9)
    	    					+ JSON.regionMatches("", 3 * 45) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
    	    					+ Base64.lastIndexOf(61 * 37, "") + Base64.lastIndexOf(-23 - -30, "")
    	    					+ JSON.regionMatches("", -17 - -53) + Base64.lastIndexOf(-54 - 22, "")
    	    					+ Base64.lastIndexOf(1189 / 223, "") + JSON.regionMatches("", 15 + 44)
    	    					+ Base64.lastIndexOf(-43 - -64, "") + "\n");
    	    		}
    	    		
    	    		mpd.append(JSON.regionMatches("", 59 * 3) + idx + JSON.regionMatches("", 47 * 63) + audioCodecUri + Base64.lastIndexOf(43 + 67, "") + samplesDisplayStr + JSON.regionMatches("", -5 - 12) + audioBitrate + Base64.lastIndexOf(103 + 18, "") + "\n");
    	    		mpd.append(audioChannelConfiguration);
    	    		mpd.append(JSON.regionMatches("", -63 - -62));
    	    	} else if (manifestType == 0)
    	    	{
    	    		// Type 0 audio: the timeline comes from the first audio representation's index
    	    		// entries only, scaled and rounded as for video.
    	    		if (idx == 0)
    	    		{
    	    			int lastItem = itemAudioOnly.getItemCount() - 1;
    	    			for (int itemIdx = 0; itemIdx <= lastItem; itemIdx++)
    	    			{
    	    				IHTTPStreamerMPEGDashIndexItem indexItem = itemAudioOnly.getIndexItem(itemIdx);
    	    				long startTime = Math.round(indexItem.getStartTimecode() * indexTimebaseAudio / 1000.0);
    	    				long segmentDuration = Math.round(indexItem.getStopTimecode() * indexTimebaseAudio / 1000.0) - startTime;
    	    				
    	    				if (itemIdx == 0)
    	    				{
    	    					mpd.append(Base64.lastIndexOf(29 * 11, "") + indexTimebaseAudio + Base64.lastIndexOf(1451 / 235, "")
    	    							+ JSON.regionMatches("", 9 - 35) + channelId + Base64.lastIndexOf(517 / 119, "")
    	    							+ JSON.regionMatches("", -36 - -39) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
    	    							+ JSON.regionMatches("", -14 - -56) + Base64.lastIndexOf(921 / 194, "")
    	    							+ JSON.regionMatches("", 576 / 92) + JSON.regionMatches("", 36 - 39)
    	    							+ Base64.lastIndexOf(828 / 250, "") + JSON.regionMatches("", 302 / 66)
    	    							+ JSON.regionMatches("", 63 - 27) + JSON.regionMatches("", -15 - -5)
    	    							+ Base64.lastIndexOf(860 / 149, "") + channelId + JSON.regionMatches("", 709 / 108)
    	    							+ JSON.regionMatches("", 57 * 29) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
    	    							+ Base64.lastIndexOf(216 / 58, "") + Base64.lastIndexOf(45 * 5, "")
    	    							+ JSON.regionMatches("", 49 * 45) + Base64.lastIndexOf(-39 - 27, "")
    	    							+ JSON.regionMatches("", 121 - 72) + Base64.lastIndexOf(37 * 37, "")
    	    							+ Base64.lastIndexOf(194 / 31, "") + "\n");
    	    					mpd.append(JSON.regionMatches("", 96 - 73));
    	    					mpd.append(Base64.lastIndexOf(302 / 65, "") + startTime + Base64.lastIndexOf(17 * 7, "") + segmentDuration + Base64.lastIndexOf(48 - 32, "") + "\n");
    	    				}
    	    				else
    	    				{
    	    					mpd.append(JSON.regionMatches("", 100 + 60) + segmentDuration + Base64.lastIndexOf(15 * 43, "") + "\n");
    	    				}
    	    			}
    	    			
    	    			mpd.append(JSON.regionMatches("", 1199 / 178));
    	    			mpd.append(JSON.regionMatches("", -18 - 48));
    	    		}
    	    		
    	    		mpd.append(Base64.lastIndexOf(51 - 17, "") + idx + JSON.regionMatches("", -26 - -64) + audioCodecUri + JSON.regionMatches("", 126 - 21) + samplesDisplayStr + JSON.regionMatches("", 866 / 217) + audioBitrate + Base64.lastIndexOf(11 - 39, "") + "\n");
    	    		mpd.append(audioChannelConfiguration);
    	    		mpd.append(Base64.lastIndexOf(3 + 120, ""));
    	    	}
    	    }
    	    
    	    mpd.append(Base64.lastIndexOf(552 / 155, ""));
    	}
    	
    	// The closing text is appended even when a set was skipped because its type had no items.
    	mpd.append(JSON.regionMatches("", 55 - 48));
    	mpd.append(Base64.lastIndexOf(-32 - -7, ""));
		mpdProfileManifest.setManifest(mpd.toString());

    	return mpdProfileManifest;
    }
	
	/**
	 * Calls the no-argument init() first, then builds a manifest only for manifestType 2, choosing
	 * the tracks from mediaType; any other manifestType returns null.
	 */
	public MPEGDashProfileManifest getManifest(int manifestType, int mediaType) 
	{
		
		MPEGDashProfileManifest mpdProfileManifest = null;
		
		init();
		
		switch (manifestType)
		{
		case 2:
			switch (mediaType)
			{
			case 3: // video only
	    		mpdProfileManifest = this.buildManifest(manifestType,false,true);
	    		break;
			case 4: // audio only
	    		mpdProfileManifest = this.buildManifest(manifestType,true,false);
	    		break;
	    	default:
	    		mpdProfileManifest = this.buildManifest(manifestType,true,true);
	    		break;
		
			}
			break;
		}
		
		return mpdProfileManifest;
	}
	
    /**
     * Resolves a chunk request to an item and asks it for an init segment, a chunk by start time
     * or a chunk by number, for audio (2), video (1) or combined (0). Returns null when no item
     * matches or the chunk type is none of these.
     */
    public MPEGDashDashChunk getChunk(MPEGDashChunkId chunkId)
    {
    	int representationId = chunkId.getRepresentationId();
    	// The absolute chunk number is offset plus number; offset 10 and number 3 ask for chunk
    	// 13.
    	long chunkNumber = chunkId.getChunkNumberOffset()+chunkId.getChunkNumber();
    	int chunkType = chunkId.getChunkType();
    	int dashContainerType = chunkId.getChunkFormat();
        boolean isInit = chunkId.isInit();
    	long startTime = chunkId.getStartTimecode();
    	
    	MPEGDashDashChunk chunk = null;
        
    	HTTPStreamerMPEGDashIndexItem item = null;
        
        synchronized (this.items)
        {
	    	// A single item in order serves every representation id and type, even before
	    	// indexFile has filed it. With several items, the id is resolved against the sorted
	    	// map for the chunk type, which needs indexFile to have run. The items lock is
	    	// reentrant, so taking it again inside getItemsOfType does not block.
	    	if (this.order.size() == 1)
	    	{
	    	    	item = this.order.get(0);
	    	}
	    	else if	(representationId >= 0 && this.order.size() > 1)
	    	{
	        	item = getItemForRepresentationId(representationId, chunkType);
	    	}
        }
    	
    	if (item != null)
    	{
    		// 2 = audio, 1 = video, 0 = combined media
    		if (chunkType == 2)
	    	{
    	    	if (isInit)
    	    	{
    	    		chunk = item.getAudioInit(httpStreamerSession, streamName, dashContainerType);
    	    	}
				else
				{
			    	// A start time of 0 or more takes precedence over the chunk number; a negative
			    	// start time selects the chunk by number.
			    	if (startTime >= 0)
			    	{
			        	chunk = item.getAudioChunkByTime(httpStreamerSession, streamName, dashContainerType, startTime);
			    	}
			    	else
			    	{
			        	chunk = item.getAudioChunk(httpStreamerSession, streamName, dashContainerType, chunkNumber);
			    	}
				}
	    	}
	    	else if (chunkType == 1)
	    	{
    	    	if (isInit)
    	    	{
    	    		chunk = item.getVideoInit(httpStreamerSession, streamName, dashContainerType);
    	    	}
				else
				{
			    	if (startTime >= 0)
			    	{
			        	chunk = item.getVideoChunkByTime(httpStreamerSession, streamName, dashContainerType, startTime);
			    	}
			    	else
			    	{
			        	chunk = item.getVideoChunk(httpStreamerSession, streamName, dashContainerType, chunkNumber);
			    	}
				}
	    	}
	    	else if (chunkType == 0)
	    	{
    	    	if (isInit)
    	    	{
    	    		chunk = item.getMediaInit(httpStreamerSession, streamName, dashContainerType);
    	    	}
				else
				{
			    	if (startTime >= 0)
			    	{
			        	chunk = item.getMediaChunkByTime(httpStreamerSession, streamName, dashContainerType, startTime);
			    	}
			    	else
			    	{
			        	chunk = item.getMediaChunk(httpStreamerSession, streamName, dashContainerType, chunkNumber);
			    	}
				}
			}
			
    	}
    	
    	return chunk;
    }
	
}
