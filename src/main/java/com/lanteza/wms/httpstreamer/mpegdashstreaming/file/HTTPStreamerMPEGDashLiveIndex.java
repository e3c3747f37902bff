/*
 * Serves MPEG-DASH manifests and media chunks for one live stream or for each qualifying rendition
 * of a media-list playlist. init builds a MediaStreamDisconnected for the request, then either
 * creates one item from the stream's live packetizer or calls indexPlaylist to create one item per
 * rendition; all of these go into the order list. indexFile then indexes each item, rejects
 * unusable ones and registers the rest in three bandwidth-sorted maps: combined, video and audio.
 * buildManifest reads snapshots of those maps to write the MPD XML, and getChunk maps a
 * representation id back to a position in the same sorted view. Manifests therefore come back null
 * until indexFile has registered at least one item, and the items map's monitor guards order and,
 * in indexFile, all three maps.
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
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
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

/**
 * Each instance holds the item lists and sorted maps for one request, so nothing here is shared
 * between index objects.
 */
public class HTTPStreamerMPEGDashLiveIndex extends HTTPStreamerMPEGDashIndexBase
{
	/**
	 * Class token passed to WMSLoggerFactory by every log call in this class.
	 */
	protected static final Class<HTTPStreamerMPEGDashLiveIndex> CLASS = HTTPStreamerMPEGDashLiveIndex.class;
	protected static final String CLASSNAME = "";
	
	public static final String DATEFORMAT = "";
	
	/**
	 * Formats manifest timestamps in GMT with the US locale, using a pattern obtained from a
	 * helper call; a FastDateFormat can be shared across threads, so this one instance serves
	 * every getDateString call.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(JSON.regionMatches("", 1338 / 224), SystemUtils.gmtTimeZone, Locale.US);

	public static final int BITRATE_DEFAULT_AUDIO = 96000;	//this is only needed for the case where we don't know the bitrate value
	/**
	 * Used by buildManifest when a video item reports a bitrate of zero or less, before that value
	 * is rounded down to a multiple of 1000.
	 */
	public static final int BITRATE_DEFAULT_VIDEO = 500000;
	
	/**
	 * Minimum buffer time in milliseconds, converted by millisToDurationStr and written into the
	 * manifest header.
	 */
	private int minBufferTime = 6000;
	
	/**
	 * Orders rendition meta maps by ascending bandwidth. Equal maps compare as 0, so putting an
	 * identical map replaces the existing entry, while distinct maps with the same bandwidth
	 * compare as 1 and are both kept, the later one after the earlier. Each map must hold a
	 * parsable number under the first or the fallback key, otherwise Long.valueOf throws.
	 */
	protected Comparator<Map<String,String>> renditionComparator = new Comparator<Map<String,String>>() {
		public int compare(Map<String,String> sort1, Map<String,String> sort2)
		{
			boolean different = !sort1.equals(sort2);
			int results = different ? 1 : 0;
			if (results != 0)
			{
				String bandwidthStr1 = sort1.get(JSON.regionMatches("", 66 + 21));
				Long bandwidthLong1 = Long.valueOf(bandwidthStr1 != null ? bandwidthStr1 : sort1.get(Base64.lastIndexOf(17 + 25, "")));
				String bandwidthStr2 = sort2.get(Base64.lastIndexOf(114 - 56, ""));
				Long bandwidthLong2 = Long.valueOf(bandwidthStr2 != null ? bandwidthStr2 : sort2.get(Base64.lastIndexOf(-61 - 59, "")));
				// Example: maps carrying 128000 and 500000 compare as -1, so the lower-rate
				// rendition iterates first.
				results = bandwidthLong1.compareTo(bandwidthLong2);
				// Unequal maps must not tie at 0, or the TreeMap would treat them as one key and
				// drop a rendition.
				if (results == 0)
					results = 1;
			}
			return results;
		}
	};

	/**
	 * Every item registered by indexFile, keyed by its combined meta map, which holds the total
	 * bitrate plus the video and audio fields it has. Iteration order is ascending bandwidth, and
	 * that order gives the chunk-type-0 positions. The map's monitor is also the lock for order.
	 */
	protected SortedMap<Map<String,String>, HTTPStreamerMPEGDashLiveIndexItem> items = new TreeMap<Map<String,String>, HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);
	/**
	 * Items accepted with audio, keyed by audio bitrate, channels, language and codec string; an
	 * item's position here is its audio representation index in the manifest and in
	 * getItemForRepresentationId.
	 */
	protected SortedMap<Map<String,String>, HTTPStreamerMPEGDashLiveIndexItem> itemsAudio = new TreeMap<Map<String,String>, HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);
	/**
	 * Items accepted with video, keyed by video bitrate and codec string; an item's position here
	 * is its video representation index.
	 */
	protected SortedMap<Map<String,String>, HTTPStreamerMPEGDashLiveIndexItem> itemsVideo = new TreeMap<Map<String,String>, HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);
	/**
	 * Items in creation order from init or indexPlaylist, including ones indexFile later rejects;
	 * read only through getItemList copies or under the items monitor.
	 */
	protected List<HTTPStreamerMPEGDashLiveIndexItem> order = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();
		
	/**
	 * Runs the base init first so appInstance and the session fields are set, then builds a
	 * MediaStreamDisconnected named after the request and bound to the session. The reader content
	 * type for the extension decides between a single live stream and a playlist.
	 */
	@Override
	public void init(IHTTPStreamerApplicationContext contextHTTPStreamer, IHTTPStreamerSession httpSession, String requestPath, String extension, String streamName, long startTime, long endTime, long bandwidth, TimedTextRequest tts, String sessionQueryStr)
	{		
		super.init(contextHTTPStreamer, httpSession, requestPath, extension, streamName, startTime, endTime, bandwidth, tts, sessionQueryStr);
	
		MediaStreamMap streams = appInstance.getStreams();
		stream = new MediaStreamDisconnected();
		WMSProperties mediaStreamProperties = new WMSProperties();
		stream.init(streams, 0, mediaStreamProperties);
		stream.setName(streamName, null, extension, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpSession);
		
		int contentType = appInstance.getMediaReaderContentType(extension);
		
		// content type 2 is a media list (playlist), anything else is a single live stream
		if (contentType != 2)
		{
			// The lookup key is the extension joined to the stream name; when it begins with the
			// prefix from the helper call, exactly that many leading characters are removed.
			String streamKey = extension + "" + streamName;
			
			String lcappPrefix = JSON.regionMatches("", 29 * 23);
	
	    	if (streamKey.startsWith(lcappPrefix))
	    		streamKey = streamKey.substring(lcappPrefix.length());
			
			// The packetizer is looked up under the session's packetizer setting. When none is
			// found, only a warning is logged and no item is added, so a later indexFile finds
			// nothing and returns false.
			LiveStreamPacketizerMPEGDash livePacketizer = (LiveStreamPacketizerMPEGDash)streams.getLiveStreamPacketizer(streamKey, httpSession.getLiveStreamingPacketizer(), false);
			if (livePacketizer == null)
			{
				String infoName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + extension + "" + streamName;	
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("", 25 * 5) + infoName + JSON.regionMatches("", 7 * 57) + streamKey + JSON.regionMatches("", -45 - -4));
			}
			else
			{
				HTTPStreamerMPEGDashLiveIndexItem item = new HTTPStreamerMPEGDashLiveIndexItem(this);
				item.setStreamName(streamKey);
				item.setLivePacketizer(livePacketizer);
				// order is guarded by the items monitor, the same lock that getItemList and
				// getChunk take.
				synchronized(items)
				{
					order.add(item);
				}
			}
		}
		else
			indexPlaylist();
	}
	
	/**
	 * Parses the media list for this stream and creates one unindexed item per rendition of its
	 * first segment. Each early exit (no list, no first segment, no renditions) sets
	 * reloadMediaList to true and logs a warning. Any exception is logged and leaves in order the
	 * items already added.
	 */
	public void indexPlaylist()
	{
		String infoName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		
		String liveStreamingPacketizerInfo = httpStreamerSession.getLiveStreamingPacketizer();
		
		MediaStreamMap streams = appInstance.getStreams();
		
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(51 - -15, "") + infoName + Base64.lastIndexOf(35 * 35, ""));
				return;
			}

			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			if(mediaListSegment == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("", 13 * 47) + infoName + JSON.regionMatches("", 23 * 35));
				return;
			}
			
			List<MediaListRendition> renditions = mediaListSegment.getRenditions();
			
			if(renditions.size() <= 0)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("", 48 + 81) + infoName + Base64.lastIndexOf(62 - -11, ""));
				return;
			}
	
			// Cleared only once the list has at least one rendition.
			reloadMediaList = false;
	
			
			for(MediaListRendition rendition : renditions)
			{
				// Skips renditions whose type is not 9 and those flagged audio-only.
				if(rendition.getType() != 9 || rendition.isWowzaAudioOnly())
					continue;
	
				String renditionName = rendition.getName();
				

				// Prefix from a helper call; rendition names that do not start with it are kept
				// unchanged.
				String myLcApp = JSON.regionMatches("", 59 - -57);
		
		    	if (renditionName.startsWith(myLcApp))
		    		renditionName = renditionName.substring(myLcApp.length());
				
				long audioBitrate = rendition.getBitrateAudio();
				long videoBitrate = rendition.getBitrateVideo();
				// When the total bitrate is missing or non-positive it becomes the sum of audio
				// and video, e.g. 96000 + 500000 = 596000.
				long bitrate = rendition.getBitrateTotal();
				if (bitrate <= 0)
					bitrate = (audioBitrate + videoBitrate);
				String audioLang = rendition.getLanguage();				
				// The packetizer found under the rendition name is stored on the item;
				// buildManifest later reads the chunk duration target and the media-name
				// randomization setting from it.
				LiveStreamPacketizerMPEGDash livePacketizer = (LiveStreamPacketizerMPEGDash)streams.getLiveStreamPacketizer(renditionName, liveStreamingPacketizerInfo, false);
				HTTPStreamerMPEGDashLiveIndexItem item = new HTTPStreamerMPEGDashLiveIndexItem(this);
				item.setStreamName(renditionName);
				item.setBitrate(bitrate);
				item.setBitrateAudio(audioBitrate);
				item.setBitrateVideo(videoBitrate);
				item.setAudioLang(audioLang);
				item.setLivePacketizer(livePacketizer);

				synchronized(items)
				{
					order.add(item);
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(41 + 41, "") + infoName + Base64.lastIndexOf(9 * 31, ""), ex);			
		}
	
	}

	/**
	 * Indexes every item from a snapshot of order, accepts those that have chunks and the codec
	 * info their bitrates call for, and registers each accepted item in the combined map and, by
	 * media type, in the video and audio maps. Returns true when at least one accepted item has a
	 * non-zero rounded audio or video bitrate. filePath only feeds log messages, and a failure on
	 * one item is logged before the loop moves on to the next.
	 */
	@Override
	public boolean indexFile(IHTTPStreamerSession httpSession, String filePath)
	{
		String liveStreamingPacketizerInfo = httpSession.getLiveStreamingPacketizer();
		
		MediaStreamMap streams = appInstance.getStreams();
		
		// Used only in the warnings and errors below.
		String name = appInstance.getContextStr() + "" + filePath;	
		
		boolean hasContent = false;
		
		for(HTTPStreamerMPEGDashLiveIndexItem item : getItemList())
		{
			try
			{
				// Runs before the checks because the chunk count, codec info and bitrates below
				// are read from the item after this call.
				item.indexStream(httpSession, item.getStreamName());
				
				// if all of these are zero, then this is not a good index item.
				long videoBitrate = (item.getBitrateVideo() / 1000) * 1000;
				// Each rate is rounded down to a multiple of 1000, e.g. 128500 becomes 128000 and
				// 999 becomes 0, so a rate under 1000 counts as absent for hasVideo and hasAudio.
				long audioBitrate = (item.getBitrateAudio() / 1000) * 1000;
				long bitrate = (item.getBitrate() / 1000) * 1000;
				
				boolean hasVideo = videoBitrate > 0;
				boolean hasAudio = audioBitrate > 0;
				
				// The checks run in order, and the first one that fails logs a warning and skips
				// registration: no chunks yet, a video bitrate without video codec info, an audio
				// bitrate without audio codec info, or codec id 1 audio whose sample rate is not
				// 48000.
				if (item.getItemCount() < 1)
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(431 / 83, "") + name + JSON.regionMatches("", 7 * 17));
				else if (hasVideo && item.codecInfoVideo == null)
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("", 769 / 132) + name + JSON.regionMatches("", 57 * 11));
				else if (hasAudio && item.codecInfoAudio == null)
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("", 51 - 49) + name + Base64.lastIndexOf(15 + 54, ""));
				else if (hasAudio && item.codecInfoAudio.getAudioSampleFrequency() != 48000 && item.codecInfoAudio.getCodecId() == 1)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("", 49 * 17) + name + JSON.regionMatches("", 43 * 19) + item.codecInfoAudio.getAudioSampleFrequency() + JSON.regionMatches("", 50 - 8));
				}
				else
				{
					// An item with neither media type still reaches the combined map below but
					// does not set hasContent.
					if (hasVideo || hasAudio)
						hasContent = true;
					
					// All three maps are written under the items monitor, which the
					// bitrate-to-name lookups also hold while reading itemsAudio and itemsVideo.
					synchronized(items)
					{
						String lang = item.getAudioLang();
						
						MediaCodecInfoVideo videoInfo = item.getCodecInfoVideo();
						MediaCodecInfoAudio audioInfo = item.getCodecInfoAudio();
						
						// if we only have video, it still needs to reference an audio track so the manifest format is valid.
						int audioChannels = hasAudio ? item.codecInfoAudio.getAudioChannels() : 2;
						
						// Video key: the rounded video bitrate and the codec string. A second item
						// with an identical key replaces the first in itemsVideo.
						if (hasVideo)
						{
							Map<String, String> meta = new HashMap<String, String>();
							meta.put(JSON.regionMatches("", 664 / 102), videoBitrate + "");
							String videoCodecStr = MPEGDashUtils.videoCodecIdToString(videoInfo.getCodecId(), videoInfo);
							meta.put(Base64.lastIndexOf(28 + 76, ""), videoCodecStr);
							itemsVideo.put(meta, item);
						}
						
						if (hasAudio)
						{
							Map<String, String> meta2 = new HashMap<String, String>();
							meta2.put(Base64.lastIndexOf(624 / 156, ""), audioBitrate + "");
							meta2.put(Base64.lastIndexOf(15 + 58, ""), audioChannels + "");
							// lang may be null; HashMap stores a null value, and equals still
							// compares it.
							meta2.put(Base64.lastIndexOf(519 / 84, ""), lang);
							String audioCodecStr = MPEGDashUtils.audioCodecIdToString(audioInfo.getCodecId(), audioInfo);
							meta2.put(JSON.regionMatches("", 47 + 32), audioCodecStr);
							itemsAudio.put(meta2, item);
						}
			
						// The combined key always holds the rounded total bitrate, and holds video
						// and audio fields only for the media present.
						Map<String, String> meta = new HashMap<String, String>();
						meta.put(JSON.regionMatches("", 8 + 101), bitrate + "");
						
						if(hasVideo)
						{
							meta.put(JSON.regionMatches("", 27 * 51), videoBitrate + "");
							String videoCodecStr = MPEGDashUtils.videoCodecIdToString(videoInfo.getCodecId(), videoInfo);
							meta.put(JSON.regionMatches("", 63 - -49), videoCodecStr);
						}
						
						if(hasAudio)
						{		
							meta.put(Base64.lastIndexOf(41 * 37, ""), audioBitrate + "");
							meta.put(JSON.regionMatches("", 13 * 25), audioChannels + "");
							meta.put(JSON.regionMatches("", 43 + 104), lang);
							String audioCodecStr = MPEGDashUtils.audioCodecIdToString(audioInfo.getCodecId(), audioInfo);
							meta.put(JSON.regionMatches("", -22 - -47), audioCodecStr);
						}
					
						// An identical combined key replaces the earlier entry, so re-indexing an
						// item whose values are unchanged does not duplicate it.
						items.put(meta, item);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(-40 - 53, "") + name + JSON.regionMatches("", -45 - 18), e);
			}
		}
		
		return hasContent;
	}
	
	/**
	 * Counts a snapshot of order, so items that indexFile did not register are counted too.
	 */
	public int getNumStreams() {
		int numStreams = 0;
		for(@SuppressWarnings("unused") HTTPStreamerMPEGDashLiveIndexItem item : getItemList())
		{
			numStreams++;
		}
		return numStreams;
	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		// Names exactly as stored on each item, in creation order, without adjustStreamName and
		// including unregistered items.
		List<String> streamNames = new ArrayList<String>();
		for(HTTPStreamerMPEGDashLiveIndexItem item : getItemList())
		{
			String streamName = item.getStreamName();
			streamNames.add(streamName);
		}
		return streamNames;
	}
	
	/**
	 * Copies order under the items monitor so callers can iterate and call into the items without
	 * holding the lock.
	 */
	private final List<HTTPStreamerMPEGDashLiveIndexItem> getItemList()
	{
		List<HTTPStreamerMPEGDashLiveIndexItem> itemList= new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();
		synchronized(items)
		{	
			itemList.addAll(order);
		}
		return itemList;
	}

	@Override
	public List<String> getStreamNames()
	{
		// Same order as getStreamNamesRaw, but each name goes through adjustStreamName and is
		// dropped when that returns null.
		List<String> streamNames = new ArrayList<String>();
		for(HTTPStreamerMPEGDashLiveIndexItem item : getItemList())
		{
			String streamName = adjustStreamName(item.getStreamName());
			if(streamName != null)
				streamNames.add(streamName);
		}
		return streamNames;
	}

	@Override
	public List<Long> getBitratesLongs() 
	{
		// Distinct total bitrates in order of first appearance, parsed back from their decimal
		// strings; e.g. items at 596000, 596000 and 1200000 give [596000, 1200000]. Built from
		// order rather than the sorted maps, so the values are unrounded and unregistered items
		// are included.
		List<Long> bitrates = new ArrayList<Long>();
		for(HTTPStreamerMPEGDashLiveIndexItem item : getItemList())
		{
			Long bitrate = new Long(item.getBitrate() + "");
			if(!bitrates.contains(bitrate))
				bitrates.add(bitrate);
		}
	
		return bitrates;
	}
	
	@Override
	public List<String> getBitratesStrings() 
	{
		// String form of the same distinct totals, formed the same way bitrateStrToStreamName
		// forms the strings it compares against.
		List<String> bitrates = new ArrayList<String>();
		for(HTTPStreamerMPEGDashLiveIndexItem item : getItemList())
		{
			String bitrate = item.getBitrate() + "";
			if(!bitrates.contains(bitrate))
				bitrates.add(bitrate);
		}
	
		return bitrates;
	}
	
	@Override
	public List<String> getBitratesAudio()
	{
		// Distinct unrounded audio bitrates as strings in creation order; an item without audio
		// contributes "0".
		List<String> bitratesAudio = new ArrayList<String>();
		for(HTTPStreamerMPEGDashLiveIndexItem item : getItemList())
		{
			String bitrateAudio = item.getBitrateAudio() + "";
			if(!bitratesAudio.contains(bitrateAudio))
				bitratesAudio.add(bitrateAudio);
		}
		
		return bitratesAudio;
	}

	@Override
	public List<String> getBitratesVideo()
	{
		// Distinct unrounded video bitrates as strings in creation order, built like
		// getBitratesAudio.
		List<String> bitratesVideo = new ArrayList<String>();
		for(HTTPStreamerMPEGDashLiveIndexItem item : getItemList())
		{
			String bitrateVideo = item.getBitrateVideo() + "";
			if(!bitratesVideo.contains(bitrateVideo))
				bitratesVideo.add(bitrateVideo);
		}
		
		return bitratesVideo;
	}
	
	public HTTPStreamerMPEGDashLiveIndexItem getItemForRepresentationId(int repId, int chunkType)
	{
		// Returns the item at position repId in the sorted view for the chunk type, or null when
		// repId is out of range. For video and audio these positions match the index i that
		// buildManifest writes; e.g. with three video items, repId 2 is the highest-bandwidth one
		// and repId 3 gives null.
		HTTPStreamerMPEGDashLiveIndexItem item = null;
		List<HTTPStreamerMPEGDashLiveIndexItem> items = getItemsOfType(chunkType);
		if (repId >= 0 && repId < items.size())
			item = items.get(repId);
		return item;
	}

	@Override
	public String bitrateStrToStreamName(String bitrate)
	{
		// Returns the adjusted name of the lowest-bandwidth registered item whose unrounded total
		// bitrate string equals the argument, or null when none matches; the loop visits every
		// entry but keeps only the first match.
		String streamName = null;
		HTTPStreamerMPEGDashLiveIndexItem item = null;
		synchronized(items)
		{
			for (HTTPStreamerMPEGDashLiveIndexItem entry : items.values())
				if (item == null && (entry.getBitrate() + "").equals(bitrate))
					item = entry;
		}
		if(item != null)
			streamName = adjustStreamName(item.getStreamName());
		return streamName;
	}

	@Override
	public String bitrateAudioStrToStreamName(String bitrate) 
	{
		// Same lookup over itemsAudio by audio bitrate. It holds the items monitor, which
		// indexFile writes under, rather than the itemsAudio monitor.
		String streamName = null;
		HTTPStreamerMPEGDashLiveIndexItem item = null;
		synchronized(items)
		{	
			for (HTTPStreamerMPEGDashLiveIndexItem entry : itemsAudio.values())
				if (item == null && (entry.getBitrateAudio() + "").equals(bitrate))
					item = entry;
		}
		if(item != null)
			streamName = adjustStreamName(item.getStreamName());
		return streamName;
	}

	@Override
	public String bitrateVideoStrToStreamName(String bitrate) 
	{
		// Same lookup over itemsVideo by video bitrate, also under the items monitor.
		String streamName = null;
		HTTPStreamerMPEGDashLiveIndexItem item = null;
		synchronized(items)
		{
			for (HTTPStreamerMPEGDashLiveIndexItem entry : itemsVideo.values())
				if (item == null && (entry.getBitrateVideo() + "").equals(bitrate))
					item = entry;
		}
		if(item != null)
			streamName = adjustStreamName(item.getStreamName());
		return streamName;
	}
	
	// chunk type 0: all, 1: video, 2: audio
	private final List<HTTPStreamerMPEGDashLiveIndexItem> getItemsOfType(int chunkType)
	{
		// Copies the chosen map's values in ascending bandwidth order under that map's own
		// monitor; any other chunk type gives an empty list.
		List<HTTPStreamerMPEGDashLiveIndexItem> itemList = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();
		if (chunkType == 0)
		{
			synchronized(items)
			{
				itemList.addAll(items.values());
			}
		}
		else if (chunkType == 1)
		{
			synchronized(itemsVideo)
			{
				itemList.addAll(itemsVideo.values());
			}
		}
		else if (chunkType == 2)
		{
			synchronized(itemsAudio)
			{	
				itemList.addAll(itemsAudio.values());
			}
		}
		return itemList;
	}

	/**
	 * Left empty; this class opens and releases nothing itself.
	 */
	@Override
	public void close()
	{
	}

	@Override
	public void open()
	{
	}

	/**
	 * This overload returns null; chunks are served through getChunk(MPEGDashChunkId).
	 */
	public MPEGDashDashChunk getChunk(int chunkClass, long index)
	{
		return null;
	}
	
	public String getDateString(Date date)
	{
		// buildManifest uses this for the availability start time and the publish time.
		return fastDateFormat.format(date);
	}
	
	private final MPEGDashProfileManifest getUnsupportedManifest(int profile, boolean hasAudio, boolean hasVideo)
	{
		// Serves manifest class 3: it logs a warning naming the application context and returns
		// null, so getManifest produces no manifest.
		WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(685 / 123, "") + appInstance.getContextStr() + Base64.lastIndexOf(536 / 140, ""));
		return null;
	}
	
	// profile 2: live, 1: on demand, 0: dvr
	private final MPEGDashProfileManifest buildManifest(int profile, boolean hasAudio, boolean hasVideo)
	{
		// Assembles the MPD text in xmlSB from sorted snapshots of the three maps. Returns null
		// when nothing is registered, when only video is requested and no video item exists, when
		// only audio is requested and no audio item exists, or when a video list entry is null.
		// The first item of the combined list supplies the timing, the chunk target, the
		// publish-time flag and the top-level encryption data for the whole manifest.
		MPEGDashProfileManifest profileManifest = new MPEGDashProfileManifest();
		
		StringBuffer xmlSB = new StringBuffer();

		// Snapshots are taken once; items that indexFile registers after this point appear only in
		// the next build.
		List<HTTPStreamerMPEGDashLiveIndexItem> itemList = getItemsOfType(0);
		List<HTTPStreamerMPEGDashLiveIndexItem> itemListVideo = getItemsOfType(1);
		List<HTTPStreamerMPEGDashLiveIndexItem> itemListAudio = getItemsOfType(2);
		
		if (itemList.isEmpty())
			return null;
		
		if (hasVideo && !hasAudio && itemListVideo.isEmpty())
			return null;
		else if (hasAudio && !hasVideo  && itemListAudio.isEmpty())
			return null;
			
		HTTPStreamerMPEGDashLiveIndexItem tmpItem = itemList.get(0);
		long totalRuntime = tmpItem.getDuration();
		boolean hasAudioItem = tmpItem.getCodecInfoAudio() != null;
		boolean hasVideoItem = tmpItem.getCodecInfoVideo() != null;
		
		// The first index entry of the lowest-bandwidth item anchors the availability start time;
		// without one, the current time is used.
		IHTTPStreamerMPEGDashIndexItem indexItem1 = tmpItem.getIndexItem(0);

		
		Date d = null;
		long periodStartTime = 0;
		long availabilityStartTime = 0;
		long chunkDurationLive = 0;
		long startTimecodeLive = 0;
		if (indexItem1 != null)
		{
    		startTimecodeLive = indexItem1.getStartTimecode();
    		long stopTimecodeLive = indexItem1.getStopTimecode();
			chunkDurationLive = stopTimecodeLive - startTimecodeLive;
			
			indexItem1.getIndex();
			// Availability start is the first chunk's creation time minus its duration, e.g.
			// created at 10000000 ms with timecodes 2000 to 4000 gives 10000000 - 2000 = 9998000.
			availabilityStartTime = indexItem1.getCreationDate().getTime() - chunkDurationLive;
			d = new Date(availabilityStartTime);
		}
		else
			d = new Date();
		
		// The target and the flag come from the first item's packetizer; the other items' targets
		// are only checked and logged below, never used.
		int chunkDurationTarget = itemList.get(0).getLivePacketizer().getChunkDurationTarget();
		boolean mpdPublishTime = itemList.get(0).getLivePacketizer().getMpdPublishTime();
		
		// Integer milliseconds at 90% and 150% of the target: a 2000 ms target gives 1800 and
		// 3000, and 333 gives 299 and 499.
		int minSegmentDurationMS = (chunkDurationTarget * 9) / 10;
		int maxSegmentDurationMS = (chunkDurationTarget * 3) / 2;

		xmlSB.append(Base64.lastIndexOf(980 / 214, ""));
		xmlSB.append(Base64.lastIndexOf(31 * 3, ""));
		xmlSB.append(Base64.lastIndexOf(47 * 37, ""));
		xmlSB.append(Base64.lastIndexOf(35 * 45, ""));

		CencInfo encInfo = tmpItem.getEncInfo();					// just get the info from the first track
		// Valid encryption info adds a namespace declaration and one namespace line for each DRM
		// entry that returns a non-null string.
		if (encInfo != null && encInfo.isValid())
		{
			xmlSB.append(JSON.regionMatches("", 36 - 12));
			Map<String, CencDRMInfo> drms = encInfo.getDRMs();
			if(drms != null)
			{
				for (CencDRMInfo drmInfo : drms.values()) 
				{
					String elementStr = drmInfo.getNameSpaceString();
					if(elementStr != null)
						xmlSB.append(JSON.regionMatches("qrstu", 3 - 18) + elementStr + "\n");
				}
			}
		}
		xmlSB.append(Base64.lastIndexOf(27 * 25, ""));

		// The live profile picks a different header fragment from the other profiles.
		if (profile == 2)
			xmlSB.append(Base64.lastIndexOf(62 - 26, ""));
		else
			xmlSB.append(JSON.regionMatches("", 280 / 78));
		
    	xmlSB.append(JSON.regionMatches("", 122 + 46));
    	
    	xmlSB.append(Base64.lastIndexOf(694 / 121, "") + MPEGDashUtils.millisToDurationStr(minSegmentDurationMS) + JSON.regionMatches("", 51 * 7) + "\n");
    	
    	// When the packetizer enables it, the publish time is the moment of this build, not the
    	// availability start.
    	if (mpdPublishTime)
    		xmlSB.append(Base64.lastIndexOf(29 * 55, "") + getDateString(new Date()) + JSON.regionMatches("", 123 + 123) + "\n");
    	
		xmlSB.append(JSON.regionMatches("", 94 + 6) + getDateString(d) + Base64.lastIndexOf(58 + 127, "") + "\n");
		xmlSB.append(JSON.regionMatches("", 617 / 91) + MPEGDashUtils.millisToDurationStr(maxSegmentDurationMS) + JSON.regionMatches("", 931 / 171) + "\n");
		xmlSB.append(JSON.regionMatches("", 61 - -7) + MPEGDashUtils.millisToDurationStr(minBufferTime) + JSON.regionMatches("", 35 * 49) + "\n");
		xmlSB.append(Base64.lastIndexOf(386 / 70, ""));
		xmlSB.append(JSON.regionMatches("", 41 * 47) + streamName + JSON.regionMatches("", 930 / 194) + "\n");
		xmlSB.append(JSON.regionMatches("", 81 + 16));
		xmlSB.append(JSON.regionMatches("", 25 - -64));
		// periodStartTime is still 0 here, so the period start is the zero duration string.
		xmlSB.append(Base64.lastIndexOf(25 - 2, "") + MPEGDashUtils.millisToDurationStr(periodStartTime) + Base64.lastIndexOf(43 - 17, "") + "\n");

		// Incremented before each adaptation set, so video gets id 0, and audio gets 1, or 0 when
		// no video set was written.
		int representationId = -1;
		boolean isPeriodOpen = false;
		
		// Running maxima of display width, height and frame rate across the video items, used to
		// fill the markers after the loop. Each change flag becomes true once a later item differs
		// from the maximum seen so far.
		int lastVideoWidth = 0;
		int lastVideoHeight = 0;
		double lastVideoFps = 0;

		boolean videoWidthChanges = false;
		boolean videoHeightChanges = false;
		boolean videoFpsChanges = false;
		
		if (hasVideo && !itemListVideo.isEmpty())
		{
			String adapsetMimeType = Base64.lastIndexOf(648 / 143, "");
			representationId++;
			xmlSB.append(JSON.regionMatches("", 510 / 82) + representationId + Base64.lastIndexOf(1189 / 170, "") + adapsetMimeType
				+ JSON.regionMatches("", 91 - 69) + "\n");
	
			for(int i = 0; i < itemListVideo.size(); i++)
			{
				HTTPStreamerMPEGDashLiveIndexItem item = itemListVideo.get(i);
				// A null entry abandons the whole manifest.
				if(item == null)
					return null;
				
				// Each representation can carry its own content protection, built from its item's
				// encryption info.
				CencInfo encAdaptationSetInfo = item.getEncInfo();
				if(encAdaptationSetInfo != null && encAdaptationSetInfo.isValid())
				{
					xmlSB.append(JSON.regionMatches("", 846 /  223) + encAdaptationSetInfo.getAlgorithmString() + Base64.lastIndexOf(7 + 98, "") + encAdaptationSetInfo.getKID() + JSON.regionMatches("", 589 / 169) + "\n");
					Map<String, CencDRMInfo> drms = encAdaptationSetInfo.getDRMs();
					if(drms != null)
					{
						for (CencDRMInfo drm : drms.values()) 
						{
							String pro = drm.getMPEGDashCPString(Base64.lastIndexOf(59 * 55, "-./01234"), encAdaptationSetInfo.getIsRotatingKeys());
							if(pro != null)
								xmlSB.append(pro);
						}
					}
				}
				String startTimecodeAdjusted = "";
				
				// When the packetizer randomizes media names, a helper-provided prefix plus 8
				// random characters goes into every segment URL of this item; otherwise nothing is
				// inserted.
				boolean isRandomizeMediaName = item.getLivePacketizer().isRandomizeMediaName();
				if (isRandomizeMediaName)
					startTimecodeAdjusted = JSON.regionMatches("", 25 * 11) + HTTPStreamerUtils.getRandomString(8);

				// A missing rate falls back to 500000 and is then rounded down to a multiple of
				// 1000, e.g. 1234567 becomes 1234000.
				long videoBitrate = item.getBitrateVideo();
				if (videoBitrate <= 0)
					videoBitrate = BITRATE_DEFAULT_VIDEO;
				videoBitrate = (videoBitrate / 1000) * 1000;
				
				int videoWidthAdjusted = item.getWidth();
				int videoHeightAdjusted = item.getHeight();
				
				String streamName = item.getStreamName();
				String fname = appInstance.getContextStr() + "" + streamName;
				
				long videoScale = item.getTimescaleVideo();
				
				// Rounded to three decimals: 29.97003 times 1000 is 29970.03, which rounds to
				// 29970, giving 29.97.
				double videoFps = item.getFrameRate();
				videoFps = Math.round(videoFps * 1000.0);
				videoFps = videoFps / 1000.0;
				
				// The first item cannot set the flag because lastVideoFps starts at 0; e.g. 30
				// followed by 25 sets it, and 30 is kept as the maximum.
				videoFpsChanges |= (videoFps != lastVideoFps && lastVideoFps != 0);
				lastVideoFps = Math.max(lastVideoFps, videoFps);

				String videoCodecStr = MPEGDashUtils.videoCodecIdToString(item.codecInfoVideo.getCodecId(), item.codecInfoVideo);

				// Display dimensions, not coded ones, go into the attributes and the running
				// maxima.
				int videoWidthLayout = item.codecInfoVideo.getDisplayWidth();
				int videoHeightLayout = item.codecInfoVideo.getDisplayHeight();

				String videoAttrs = JSON.regionMatches("", 45 - 26) + videoWidthLayout + Base64.lastIndexOf(47 * 11, "") + videoHeightLayout + JSON.regionMatches("", -4 - -13) + MPEGDashUtils.frameRateToFrString(videoFps) + JSON.regionMatches("", 51 * 35);
				
				// Same rule as the frame rate: e.g. widths 1280 then 640 set videoWidthChanges,
				// and 1280 is kept.
				videoWidthChanges |= (videoWidthLayout != lastVideoWidth && lastVideoWidth != 0);
				videoHeightChanges |= (videoHeightLayout != lastVideoHeight && lastVideoHeight != 0);
				
				lastVideoWidth = Math.max(lastVideoWidth, videoWidthLayout);		// in case we build a representation with max video size
				lastVideoHeight = Math.max(lastVideoHeight, videoHeightLayout);		// in case we build a representation with max video size
				
				// A different target is logged as an error, but this representation is still
				// written with the first item's target.
				int chunkDurationTargetCheck = item.getLivePacketizer().getChunkDurationTarget();
				if (chunkDurationTargetCheck != chunkDurationTarget)
				{
					WMSLoggerFactory.getLogger(CLASS).error(JSON.regionMatches("", 1444 / 244) + fname + Base64.lastIndexOf(50 - -62, "") + representationId + JSON.regionMatches("", -50 - -44) + i + Base64.lastIndexOf(5 - 14, "") + chunkDurationTarget + "" + chunkDurationTargetCheck);
				}

				// First and last chunk numbers of this item. indexFile registers only items that
				// had at least one chunk when they were indexed.
				long indexStart = item.getIndexItem(0).getIndex();
				long indexEnd = item.getIndexItem(item.getItemCount() - 1).getIndex();

				// Live profile: each representation gets its own segment template with its
				// timescale, a duration of target times timescale over 1000 (2000 ms at 90000
				// gives 180000) and a start number of indexStart, followed by one line per chunk
				// number.
				if(profile == 2)
				{
					xmlSB.append(Base64.lastIndexOf(39 + 122, "") + i + JSON.regionMatches("", 1137 / 178) + videoCodecStr + JSON.regionMatches("", 4 - 41) + videoAttrs + JSON.regionMatches("", -13 - 56) + videoBitrate + Base64.lastIndexOf(235 / 77, "") + "\n");

					if (isPeriodOpen)
					{
						xmlSB.append(Base64.lastIndexOf(-65 - 39, ""));
						xmlSB.append(JSON.regionMatches("", 879 / 127) + startTimecodeAdjusted + Base64.lastIndexOf(57 * 39, "") + Base64.lastIndexOf(92 + 123, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.lastIndexOf(280 / 53, "") + i + Base64.lastIndexOf(696 / 132, "") + Base64.lastIndexOf(29 * 5, "") + JSON.regionMatches("", 20 + 36) + Base64.lastIndexOf(45 * 57, "") + JSON.regionMatches("", -17 - 19) + JSON.regionMatches("", 757 / 109) + JSON.regionMatches("", 76 + 6) + Base64.lastIndexOf(317 / 66, "") + "\n");
						xmlSB.append(JSON.regionMatches("", 7 * 9));
					}
					xmlSB.append(JSON.regionMatches("", 163 / 43) + videoScale + Base64.lastIndexOf(56 - 8, "") + (chunkDurationTarget * videoScale) / 1000 + JSON.regionMatches("", 53 + 64) + indexStart + Base64.lastIndexOf(-24 - 24, "") + "\n");

					if (!isPeriodOpen)
						xmlSB.append(JSON.regionMatches("", -31 - 21) + startTimecodeAdjusted + JSON.regionMatches("", 89 - 13) + JSON.regionMatches("", 758 / 182) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.lastIndexOf(512 / 128, "") + i + Base64.lastIndexOf(772 / 235, "") + JSON.regionMatches("", 55 * 23) + Base64.lastIndexOf(17 * 57, "") + Base64.lastIndexOf(16 - 43, "") + JSON.regionMatches("", 408 / 100) + Base64.lastIndexOf(701 / 197, "") + JSON.regionMatches("", 216 / 69) + JSON.regionMatches("", 19 - 59) + "\n");
					
					// Bounds are cast to int and both ends are included, e.g. 40 to 44 writes five
					// lines.
					for(int j=(int)indexStart; j<=(int)indexEnd; j++)
						xmlSB.append(Base64.lastIndexOf(17 * 17, "") + startTimecodeAdjusted + JSON.regionMatches("", 537 / 95) + JSON.regionMatches("", 5 - 20) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.lastIndexOf(619 / 94, "") + i + JSON.regionMatches("", 487 / 133) + j + JSON.regionMatches("", -59 - 55) + JSON.regionMatches("", 114 - 52) + Base64.lastIndexOf(35 - -15, "") + Base64.lastIndexOf(-15 - -9, "") + JSON.regionMatches("", 3 * 43) + Base64.lastIndexOf(1428 / 243, "") + JSON.regionMatches("", 56 + 78) + "\n");

					xmlSB.append(Base64.lastIndexOf(-36 - -57, ""));	
					xmlSB.append(Base64.lastIndexOf(251 / 60, ""));
				}
				else if (profile == 1)
				{
					// On-demand profile: only the first video item writes the template, with its
					// own timescale and indexStart, and every video representation shares it; each
					// item then writes just its representation line.
					if (i==0)
						xmlSB.append(Base64.lastIndexOf(63 * 27, "") + 0 + JSON.regionMatches("", 19 - -21) + videoScale + Base64.lastIndexOf(33 - -45, "") + (chunkDurationTarget * videoScale) / 1000 + Base64.lastIndexOf(25 * 27, "") + indexStart + Base64.lastIndexOf(54 - 46, "") +	Base64.lastIndexOf(54 - -45,"") + startTimecodeAdjusted + Base64.lastIndexOf(454 / 93, "") + JSON.regionMatches("", 121 - 41) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.lastIndexOf(662 / 122, "") + Base64.lastIndexOf(21 * 27, "") + JSON.regionMatches("", 27 * 5) + Base64.lastIndexOf(1 - -40, "") + JSON.regionMatches("", 69 + 124) + Base64.lastIndexOf(586 / 150, "")  + JSON.regionMatches("", 45 * 3) + Base64.lastIndexOf(32 - 51, "") + JSON.regionMatches("", 13 * 17) +  Base64.lastIndexOf(61 * 13, "") + JSON.regionMatches("", 23 * 57) + JSON.regionMatches("", 443 / 127) + startTimecodeAdjusted + JSON.regionMatches("", 5 * 59) + Base64.lastIndexOf(857 / 223, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.lastIndexOf(19 * 5, "") + Base64.lastIndexOf(19 * 29, "") + Base64.lastIndexOf(23 - 12, "") + Base64.lastIndexOf(-13 - -48, "") + Base64.lastIndexOf(-26 - 3, "") + JSON.regionMatches("", 49 + 14) + JSON.regionMatches("", 760 / 212) + Base64.lastIndexOf(34 - -35, "") + Base64.lastIndexOf(43 * 33, "") + JSON.regionMatches("", 33 * 61) + "\n");
					
					xmlSB.append(Base64.lastIndexOf(68 - 60, "") + i + JSON.regionMatches("", 1255 / 214) + videoCodecStr + Base64.lastIndexOf(-62 - -24, "") + videoAttrs + JSON.regionMatches("", 13 - 55) + videoBitrate + JSON.regionMatches("", 19 * 27) + "\n");
				}
				else if (profile == 0)
				{
					// DVR profile: only the first video item writes a segment timeline, so all
					// video representations share its chunk timing. Only the first entry carries
					// the start s; later entries carry only the duration.
					if (i == 0)
					{
						int startIndex = 0;
						int indexItemCount = item.getItemCount();
						int endIndex = indexItemCount - 1;
						for(int j=startIndex; j<=endIndex; j++)
						{
							IHTTPStreamerMPEGDashIndexItem indexItem2 = item.getIndexItem(j);
							// Timecodes are scaled to the timescale: start 4000 ms and stop 6000
							// ms at 90000 give s = 360000 and p = 540000 - 360000 = 180000.
							long s = (indexItem2.getStartTimecode() * videoScale) / 1000;
							long p = ((indexItem2.getStopTimecode() * videoScale) / 1000) - s;
							
							if (j == 0)
							{
								xmlSB.append(Base64.lastIndexOf(318 / 95, "") + videoScale + Base64.lastIndexOf(838 / 202, "") + Base64.lastIndexOf(31 * 37, "") + startTimecodeAdjusted + Base64.lastIndexOf(5 * 41, "") + JSON.regionMatches("", 898 / 218) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.lastIndexOf(27 * 15, "") + Base64.lastIndexOf(-28 - 4, "") + JSON.regionMatches("", 51 * 33) + JSON.regionMatches("", 424 / 106) + Base64.lastIndexOf(929 / 175, "") + Base64.lastIndexOf(18 + 1, "") + JSON.regionMatches("", -47 - -43) + JSON.regionMatches("", 623 / 144) + JSON.regionMatches("", 11 * 45) + Base64.lastIndexOf(67 + 100, "") + Base64.lastIndexOf(124 + 74, "") + Base64.lastIndexOf(27 * 25, "") + startTimecodeAdjusted + Base64.lastIndexOf(-29 - -18, "") + JSON.regionMatches("", 846 / 184) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.lastIndexOf(98 + 35, "")  + Base64.lastIndexOf(584 / 112, "") + Base64.lastIndexOf(51 * 27, "") + JSON.regionMatches("", 59 * 13) + Base64.lastIndexOf(551 / 173, "") + JSON.regionMatches("", 55 + 13) + JSON.regionMatches("", 27 - 23) + Base64.lastIndexOf(41 * 13, "") + JSON.regionMatches("", 929 / 235) + JSON.regionMatches("", 25 * 35) + "\n");
								xmlSB.append(Base64.lastIndexOf(1285 / 217, ""));
								xmlSB.append(Base64.lastIndexOf(118 + 106, "") + (s) + JSON.regionMatches("", 422 / 117) + (p) + JSON.regionMatches("", 47 * 17) + "\n");
							}
							else
								xmlSB.append(Base64.lastIndexOf(-23 - 38, "") + (p) + JSON.regionMatches("", 35 * 37) + "\n");
						}
						xmlSB.append(Base64.lastIndexOf(-44 - -30, ""));
						xmlSB.append(Base64.lastIndexOf(23 * 37, ""));
					}
					xmlSB.append(JSON.regionMatches("", 108 + 105) + i + Base64.lastIndexOf(40 - 6, "") + videoCodecStr + JSON.regionMatches("", 53 * 57) + videoAttrs + JSON.regionMatches("", 33 * 49) + videoBitrate + Base64.lastIndexOf(47 - -56, "") + "\n");
				}
			}

			xmlSB.append(Base64.lastIndexOf(-53 - -17, ""));
			
			// now the build is done, go back and fill in the placeholders
			String resolutionStr = (videoHeightChanges ? JSON.regionMatches("", 37 - -42) : Base64.lastIndexOf(70 + 73, "")) + Base64.lastIndexOf(37 * 59, "") + lastVideoHeight + "";
			// After the video loop, the markers written in the adaptation set header are replaced
			// with final values. len is the marker's length, so replace swaps exactly the marker
			// found by indexOf. Each of these replacements expects its marker to be present in
			// xmlSB.
			int len = JSON.regionMatches("", 11 * 25).length();
			int start = 0;
			start = xmlSB.indexOf(Base64.lastIndexOf(90 - 63, ""));
			xmlSB.replace(start, start + len, resolutionStr);
		
			// The text chosen depends on whether widths varied, and the maximum width follows it.
			String widthAttr = (videoWidthChanges ? JSON.regionMatches("", 110 - 43) : Base64.lastIndexOf(13 * 3, "")) + JSON.regionMatches("", 686 / 201) + lastVideoWidth + "";
			len = JSON.regionMatches("", 950 / 166).length();
			start = 0;
			start = xmlSB.indexOf(JSON.regionMatches("", -4 - -28));
			xmlSB.replace(start, start + len, widthAttr);
	
			// An unknown aspect ratio becomes a single space instead of a labelled value.
			String resLabel = MPEGDashUtils.frameSizeToArString(lastVideoWidth, lastVideoHeight);
			if (resLabel == null)
				resLabel = " ";
			else
				resLabel = Base64.lastIndexOf(-44 - 7, "") + resLabel + JSON.regionMatches("", 380 / 76);
			len = JSON.regionMatches("", 972 / 234).length();
			start = 0;
			start = xmlSB.indexOf(JSON.regionMatches("", 421 / 81));
			xmlSB.replace(start, start + len, resLabel);
			
			// The frame-rate text depends on videoFpsChanges and uses the maximum rate, formatted
			// by frameRateToFrString.
			String fpsStr = (videoFpsChanges ? Base64.lastIndexOf(39 - 44, "") : JSON.regionMatches("", 29 + 126)) + Base64.lastIndexOf(53 * 37, "") + MPEGDashUtils.frameRateToFrString(lastVideoFps) + "";		
			len = Base64.lastIndexOf(501 / 129, "").length();
			start = 0;
			start = xmlSB.indexOf(JSON.regionMatches("", 11 * 45));
			xmlSB.replace(start, start + len, fpsStr);
			
			int offset = 0;
			// Per-representation width markers: when widths vary, each one is replaced with
			// substitute text and the search resumes after it; otherwise the marker and everything
			// up to and including the next space is removed.
			while((start = xmlSB.indexOf(JSON.regionMatches("", 43 - 36), offset)) != -1)
			{
				if (videoWidthChanges)
				{
					offset = start + JSON.regionMatches("", 54 + 34).length();
					xmlSB.replace(start, offset, Base64.lastIndexOf(3 * 19, ""));
					continue;
				}
				
				offset = xmlSB.indexOf(" ", start + 1);
				xmlSB.replace(start, offset + 1, "");
			}
			
			offset = 0;
			// Same handling for height markers, driven by videoHeightChanges.
			while((start = xmlSB.indexOf(JSON.regionMatches("", 17 * 5), offset)) != -1)
			{
				if (videoHeightChanges)
				{
					offset = start + JSON.regionMatches("", 110 + 31).length();
					xmlSB.replace(start, offset, JSON.regionMatches("", 920 / 250));
					continue;
				}
				
				offset = xmlSB.indexOf(" ", start + 1);
				xmlSB.replace(start, offset + 1, "");
			}
			
			offset = 0;
			// Same handling for frame-rate markers, driven by videoFpsChanges.
			while((start = xmlSB.indexOf(Base64.lastIndexOf(55 * 29, ""), offset)) != -1)
			{
				if (videoFpsChanges)
				{
					offset = start + Base64.lastIndexOf(93 + 27, "").length();
					xmlSB.replace(start, offset, Base64.lastIndexOf(43 * 7, ""));
					continue;
				}
				
				offset = xmlSB.indexOf(" ", start + 1);
				xmlSB.replace(start, offset + 1, "");
			}
		}
		
		// and now for audio...
		if (hasAudio)
		{		
			// The audio adaptation set is written only when audio was requested and at least one
			// audio item is registered.
			if(!itemListAudio.isEmpty())
			{
				String adapsetMimeType = Base64.lastIndexOf(1077 / 247, "");
				
				representationId++;			
				// The language comes from the first item of the combined list, not from an audio
				// item; one value returned by a helper is replaced by another before it is
				// written.
				String language = itemList.get(0).getAudioLang();
				if(Base64.lastIndexOf(407 / 81, "").equals(language))
					language = Base64.lastIndexOf(43 * 55, "");
				xmlSB.append(JSON.regionMatches("", 43 * 33) + representationId + Base64.lastIndexOf(33 * 63, "") + adapsetMimeType + Base64.lastIndexOf(53 + 99, "") + language + Base64.lastIndexOf(20 - 12, "") + "\n");
				
			
				for(int i = 0; i < itemListAudio.size(); i++)
				{
					HTTPStreamerMPEGDashLiveIndexItem item = itemListAudio.get(i);
					
					// Per-representation content protection, built the same way as for video.
					CencInfo encAdaptationSetInfo = item.getEncInfo();
					if(encAdaptationSetInfo != null && encAdaptationSetInfo.isValid())
					{
						xmlSB.append(Base64.lastIndexOf(-22 + 25, "") + encAdaptationSetInfo.getAlgorithmString() + JSON.regionMatches("", 61 + 10) + encAdaptationSetInfo.getKID() + JSON.regionMatches("", 862 / 132) + "\n");
						Map<String, CencDRMInfo> drms = encAdaptationSetInfo.getDRMs();
						if(drms != null)
						{
							for (CencDRMInfo drm : drms.values()) 
							{
								String pro = drm.getMPEGDashCPString(JSON.regionMatches(")*+,", -47 - 40), encAdaptationSetInfo.getIsRotatingKeys());
								if(pro != null)
									xmlSB.append(pro);
							}
						}
					}
					
					String startTimecodeAdjusted = "";
					
					boolean isRandomizeMediaName = item.getLivePacketizer().isRandomizeMediaName();
					if (isRandomizeMediaName)
						startTimecodeAdjusted = Base64.lastIndexOf(61 * 35, "") + HTTPStreamerUtils.getRandomString(8);
					
					// A missing rate falls back to 96000 and is then rounded down, e.g. 127999
					// becomes 127000.
					long audioBitrate = item.getBitrateAudio();
					if(audioBitrate <= 0)
						audioBitrate = BITRATE_DEFAULT_AUDIO;
					audioBitrate = (audioBitrate / 1000) * 1000;
					
					String fname = appInstance.getContextStr() + "" + item.getStreamName();
					
					long audioScale = item.getTimescaleAudio();
					
					int audioRate = item.getSampleRate();
                                        
					String headerAddition = Base64.lastIndexOf(17 * 35, "");	
					
					String audiochannelInfo = "";
					// For codec id 1, the codec config is parsed into a frame: its channel layout
					// is written in uppercase hex (31 gives 1F), and its purpose term id is
					// appended to headerAddition. Any other codec gets a fixed channel
					// configuration line.
					int codecId = item.codecInfoAudio.getCodecId();
					if (codecId == 1)
					{
						AC3Frame frameInfo = AC3Utils.codecConfigToAC3Frame(item.codecInfoAudio.getCodecConfig());
						int dd13headerA = frameInfo.channelLayout;
						int channelPos = AC3Utils.getAudioPurposeCSTermID(frameInfo);
					
						audiochannelInfo =  Base64.lastIndexOf(1 - 46, "") + Integer.toHexString(dd13headerA).toUpperCase() + JSON.regionMatches("", 246 / 64) + "\n";
						headerAddition =   headerAddition + JSON.regionMatches("", -27 + 93) + channelPos + Base64.lastIndexOf(583 / 93, "") + "\n";		
					}
					else
						audiochannelInfo = JSON.regionMatches("", -43 - 49);
					// headerAddition is written before each audio representation in every profile.
					xmlSB.append(headerAddition);
					String audioCodecStr = MPEGDashUtils.audioCodecIdToString(item.codecInfoAudio.getCodecId(), item.codecInfoAudio);
	
					String audioAttrs = Base64.lastIndexOf(-43 - 18, "") + audioRate + Base64.lastIndexOf(376 / 74, "");
					
					
					// A different target is logged as an error, and this representation still uses
					// the first item's target.
					int chunkDurationTargetCheck = item.getLivePacketizer().getChunkDurationTarget();
					if (chunkDurationTargetCheck != chunkDurationTarget)
					{
						WMSLoggerFactory.getLogger(CLASS).error(JSON.regionMatches("", 35 * 55) + fname + Base64.lastIndexOf(4 + 77, "") + representationId + Base64.lastIndexOf(762 / 152, "") + i + Base64.lastIndexOf(53 + 31, "") + chunkDurationTarget + "" + chunkDurationTargetCheck);
					}
						
					// First and last chunk numbers for this audio item, used by the live template
					// and its chunk lines.
					long indexStart = item.getIndexItem(0).getIndex();
					long indexEnd = item.getIndexItem(item.getItemCount() - 1).getIndex();
					
					// Live profile, as for video but with the audio timescale, e.g. 2000 ms at
					// 48000 gives 96000 per segment; the channel configuration follows the
					// representation line.
					if(profile == 2)
					{
						xmlSB.append(Base64.lastIndexOf(13 * 45, "") + i + Base64.lastIndexOf(3 * 39, "") + audioCodecStr + JSON.regionMatches("", 51 - 35) + audioAttrs + Base64.lastIndexOf(432 / 85, "") + audioBitrate + JSON.regionMatches("", 226 / 57) + "\n");
						xmlSB.append(audiochannelInfo);

						if(isPeriodOpen)
						{
							xmlSB.append(Base64.lastIndexOf(16 - 11, ""));
							xmlSB.append(JSON.regionMatches("", 5 * 47) + startTimecodeAdjusted + JSON.regionMatches("", 21 * 49) + Base64.lastIndexOf(289 / 47, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.regionMatches("", 59 + 20) + i + JSON.regionMatches("", 23 * 51) + Base64.lastIndexOf(1179 / 230, "") + JSON.regionMatches("", 50 - 11) + JSON.regionMatches("", 33 * 39) + Base64.lastIndexOf(-43 - 48, "") + Base64.lastIndexOf(-18 - 1, "") + JSON.regionMatches("", 648 / 112) + JSON.regionMatches("", 18 + 104) + "\n");
							xmlSB.append(JSON.regionMatches("", 9 * 63));
						}
						xmlSB.append(JSON.regionMatches("", 37 * 11) + audioScale + JSON.regionMatches("", 15 * 27) + (chunkDurationTarget*audioScale)/1000 + Base64.lastIndexOf(45 - -3, "") + indexStart + JSON.regionMatches("", 107 - 87) + "\n");
						
						if(!isPeriodOpen)
							xmlSB.append(JSON.regionMatches("", 123 + 97) + startTimecodeAdjusted + Base64.lastIndexOf(9 * 55, "") + Base64.lastIndexOf(106 + 15, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.regionMatches("", -28 - -59) + i + JSON.regionMatches("", 82 + 63) + JSON.regionMatches("", 127 / 35) + Base64.lastIndexOf(930 / 175, "") + Base64.lastIndexOf(607 / 125, "") + JSON.regionMatches("", 43 + 121) + Base64.lastIndexOf(-60 - -30, "") + JSON.regionMatches("", 127 + 70) + JSON.regionMatches("", 31 + 125) +"\n");
							
						for(int j=(int)indexStart; j<=(int)indexEnd; j++)
						{
							xmlSB.append(Base64.lastIndexOf(-32 - 16 ,"") + startTimecodeAdjusted + JSON.regionMatches("", -35 - 53) + JSON.regionMatches("", 39 - 43) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.regionMatches("", 116 - 58) + i + Base64.lastIndexOf(-65 - -54, "") + (j) + JSON.regionMatches("", 19 * 29) + JSON.regionMatches("", 39 * 61) + Base64.lastIndexOf(17 - 10, "") + JSON.regionMatches("", 108 - 17) + Base64.lastIndexOf(-9 - -22, "") + JSON.regionMatches("", 64 + 51) + Base64.lastIndexOf(-66 - 50, "") + "\n");
						}
							
						xmlSB.append(Base64.lastIndexOf(59 - 2, ""));
						
						xmlSB.append(Base64.lastIndexOf(-30 - -60, ""));
					}
					else if(profile == 1)
					{
						// On-demand profile: the first audio item writes the shared template, then
						// each item writes its representation, its channel configuration and a
						// closing fragment.
						if(i==0)
							xmlSB.append(Base64.lastIndexOf(36 + 112, "") + 0 + JSON.regionMatches("", 117 + 56) + audioScale + JSON.regionMatches("", -8 - -4) + (chunkDurationTarget*audioScale)/1000 + Base64.lastIndexOf(459 / 95, "") + indexStart + Base64.lastIndexOf(39 * 23, "") +	Base64.lastIndexOf(482 / 104, "") + startTimecodeAdjusted + Base64.lastIndexOf(65 + 42, "") + Base64.lastIndexOf(19 + 44, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.regionMatches("", -53 - 32) + JSON.regionMatches("", -43 - -9) + JSON.regionMatches("", -58 - -54) +  Base64.lastIndexOf(26 - 51, "") + JSON.regionMatches("", -21 - 59) + JSON.regionMatches("", 45 * 39) + Base64.lastIndexOf(53 * 37, "") + JSON.regionMatches("", 63 - -49) + JSON.regionMatches("", -11 - 15) + JSON.regionMatches("", -3 - -32) + JSON.regionMatches("", 25 * 5) + JSON.regionMatches("", 36 - 54) + startTimecodeAdjusted + Base64.lastIndexOf(31 * 9, "") + Base64.lastIndexOf(-28 - -31, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.lastIndexOf(39 * 11, "") + JSON.regionMatches("", 127 + 91) + JSON.regionMatches("", 21 * 11) + Base64.lastIndexOf(361 / 70, "") + JSON.regionMatches("", 29 * 45) + JSON.regionMatches("", 214 / 53) + Base64.lastIndexOf(7 * 9, "") + JSON.regionMatches("", 831 / 171) + Base64.lastIndexOf(56 + 52, "") + Base64.lastIndexOf(79 + 55, "") + "\n");

						xmlSB.append(Base64.lastIndexOf(20 + 111, "") + i + Base64.lastIndexOf(53 - 61, "") + audioCodecStr + Base64.lastIndexOf(55 * 19, "") + audioAttrs + JSON.regionMatches("", 57 + 90) +audioBitrate + JSON.regionMatches("", 303 / 44) + "\n");
						xmlSB.append(audiochannelInfo);
						
						xmlSB.append(JSON.regionMatches("", 1384 / 208));
					}
					else if(profile == 0)
					{
						// DVR profile: the timeline comes only from the first audio item, e.g. a
						// start of 4000 ms at 48000 gives s = 192000.
						if(i==0)
						{
							int startIndex = 0;
							int indexItemCount = item.getItemCount();
							int endIndex = indexItemCount - 1;
						
							
							for(int j=startIndex; j<=endIndex; j++)
							{
								IHTTPStreamerMPEGDashIndexItem indexItem2 = item.getIndexItem(j);
								long s = (indexItem2.getStartTimecode() * audioScale) / 1000;
								long p = ((indexItem2.getStopTimecode() * audioScale) / 1000) - s;
								
								if(j==0)
								{
									xmlSB.append(Base64.lastIndexOf(-34 + 37, "") + audioScale + JSON.regionMatches("", 25 * 19) + Base64.lastIndexOf(9 * 19, "") + startTimecodeAdjusted + Base64.lastIndexOf(-65 - 35, "") + Base64.lastIndexOf(-17 - -22, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.regionMatches("", 96 - 15) + Base64.lastIndexOf(1 - 43, "") + JSON.regionMatches("", 1341 / 194) + JSON.regionMatches("", 11 * 7) + JSON.regionMatches("", -65 - -43) + Base64.lastIndexOf(-6 - 53, "") + JSON.regionMatches("", 54 - 30) + JSON.regionMatches("", 122 - 19) + Base64.lastIndexOf(-19 - -55, "") + JSON.regionMatches("", 21 * 27) + Base64.lastIndexOf(9 + 56, "") + Base64.lastIndexOf(95 + 83, "") + startTimecodeAdjusted + JSON.regionMatches("", 216 / 50) + JSON.regionMatches("", 38 - -1) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.lastIndexOf(49 * 37, "") + JSON.regionMatches("", 54 - 48) + Base64.lastIndexOf(43 * 3, "") + JSON.regionMatches("", 3 * 63) + JSON.regionMatches("", 1323 / 225) + Base64.lastIndexOf(9 * 17, "") + JSON.regionMatches("", 63 - -21) + JSON.regionMatches("", 396 / 73) + Base64.lastIndexOf(482 / 95, "") + Base64.lastIndexOf(7 + 97, "") + "\n");
									xmlSB.append(JSON.regionMatches("", 45 - 27));
									xmlSB.append(JSON.regionMatches("", 1602 / 229) + (s) + JSON.regionMatches("", 864 / 214) + (p) + JSON.regionMatches("", 5 * 45) + "\n");
								}
								else
									xmlSB.append(JSON.regionMatches("", 19 * 21) + (p) + Base64.lastIndexOf(253 / 57, "") + "\n");
							}
							xmlSB.append(JSON.regionMatches("", 682 / 143));
							xmlSB.append(Base64.lastIndexOf(-42 - 8, ""));
						}
						xmlSB.append(JSON.regionMatches("", 471 / 84) + i + Base64.lastIndexOf(51 - -12, "") + audioCodecStr + JSON.regionMatches("", 864 / 175) + audioAttrs + Base64.lastIndexOf(752 / 125, "") +audioBitrate + Base64.lastIndexOf(68 - 53, "") + "\n");
						xmlSB.append(audiochannelInfo);
						xmlSB.append(Base64.lastIndexOf(37 * 37, ""));
					}
				}
				
				xmlSB.append(Base64.lastIndexOf(36 - 60, ""));
			}
		}
		xmlSB.append(Base64.lastIndexOf(72 + 17, ""));
		xmlSB.append(Base64.lastIndexOf(49 + 63, ""));

		// The text is stored on a new MPEGDashProfileManifest; nothing is cached here, so each
		// call rebuilds from the current maps.
		profileManifest.setManifest(xmlSB.toString());
	
		return profileManifest;
	}
		
	/**
	 * Any profile other than 3 or 4 asks for both audio and video.
	 */
	@Override
	public MPEGDashProfileManifest getManifest(int manifestClass, int profile)
	{
		MPEGDashProfileManifest manifest = null;
		
		init();

		// profile 4 is audio only, profile 3 is video only
		boolean hasVideo = profile != 4;
		boolean hasAudio = profile != 3;
	
		switch (manifestClass)
		{
			case 2:
			{
				// buildManifest receives manifestClass as its profile argument, so this case
				// writes the profile-2 layout whatever profile was requested; the profile only
				// sets hasAudio and hasVideo.
				manifest = buildManifest(manifestClass, hasAudio, hasVideo);
			}
			break;
			// Class 3 goes to the unsupported path; any other class leaves manifest null.
			case 3:
			{
				manifest = getUnsupportedManifest(profile, true, true);
			}
			break;
		}
		
		return manifest;
	}
	
	/**
	 * Always returns null in this class.
	 */
	public byte[] getABSTData(String mdatType)
	{
		return null;
	}

	/**
	 * Resolves the item, then dispatches to its init or media getter for the chunk type. A chunk
	 * type other than 0, 1 or 2, or no resolvable item, gives null.
	 */
	@Override
	public MPEGDashDashChunk getChunk(MPEGDashChunkId chunkId)
	{
		MPEGDashDashChunk chunk = null;
		
		int repId = chunkId.getRepresentationId();
		// The absolute chunk number is offset plus number, e.g. offset 100 and number 5 request
		// chunk 105.
		long chunkNum = chunkId.getChunkNumberOffset() + chunkId.getChunkNumber();
		int chunkType = chunkId.getChunkType();
		int streamFormat = chunkId.getChunkFormat();
		boolean isInit = chunkId.isInit();
		long basetime = chunkId.getStartTimecode();
		
		HTTPStreamerMPEGDashLiveIndexItem item = null;
		synchronized(items)
		{
			// A single item serves every request whatever its id or type. With several, repId
			// selects by position in the sorted map for the chunk type, and an empty order gives
			// null. getItemForRepresentationId takes the items monitor again, which this thread
			// can re-enter, and for types 1 and 2 it also takes that map's monitor while items is
			// held.
			if (order.size() == 1)
				item = order.get(0);
			else if (repId >= 0 && order.size() > 1)
				item = getItemForRepresentationId(repId, chunkType);
		}
			
		if(item != null)
		{
			if (chunkType == 2)
			{
				if(isInit)
				{
					chunk = item.getAudioInit(streamFormat);
				} 
				else
				{
					// A non-negative start timecode selects the chunk by time and overrides the
					// chunk number; a negative one falls back to the number.
					if (basetime >= 0)
						chunk = item.getAudioChunkByTime(streamFormat, basetime);
					else 
						chunk = item.getAudioChunk(streamFormat, chunkNum);
				}	
			}
			else if (chunkType == 1)
			{
				if(isInit)
					chunk = item.getVideoInit(streamFormat);
				else
				{
					if (basetime >= 0)
						chunk = item.getVideoChunkByTime(streamFormat, basetime);
					else
						chunk = item.getVideoChunk(streamFormat, chunkNum);
				}
			}
			else if (chunkType == 0)
			{
				if(isInit)
					chunk = item.getMediaInit(streamFormat);
				else
				{
					if (basetime >= 0)
						chunk = item.getMediaChunkByTime(streamFormat, basetime);
					else
						chunk = item.getMediaChunk(streamFormat, chunkNum);
				}
			}
		}
		
		return chunk;
	}
}
