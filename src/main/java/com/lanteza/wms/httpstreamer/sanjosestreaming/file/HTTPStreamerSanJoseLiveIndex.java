/*
 * Builds a live index for a stream whose content is a media list. init sets up the base state and
 * a disconnected media stream tied to the session, and, for a playlist source, indexPlaylist
 * parses the list and records one item for each rendition of type 9 in its first segment that is
 * not audio-only. Items are kept both in a map keyed by bitrate text and in an insertion-ordered
 * list, and both are guarded by the map's monitor. Readers copy the list under that lock through
 * snapshotOrder and then build names or bitrates without holding it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Keyed by the decimal text of a rendition's total bitrate, so a bitrate of 800000 becomes the
	 * key "800000"; two renditions with equal bitrates leave only the later one here, while both
	 * stay in order.
	 */
	protected Map<String, HTTPStreamerSanJoseLiveIndexItem> items = new HashMap<String, HTTPStreamerSanJoseLiveIndexItem>();
	/**
	 * Holds items in media-list order, which the getters' lists follow; it is guarded by the items
	 * monitor, not its own.
	 */
	protected List<HTTPStreamerSanJoseLiveIndexItem> order = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();

	public HTTPStreamerSanJoseLiveIndex()
	{
		super();
	}
	
	@Override
	public void init(IHTTPStreamerApplicationContext httpStreamerAppContext, IHTTPStreamerSession httpStreamerSession, String streamExt, String streamName,
			String packetExt, long timeOut, long maxChunks, long mediaCacheSize, TimedTextRequest ttRequest,
			String timedTextTracks) 
	{
		super.init(httpStreamerAppContext, httpStreamerSession, streamExt, streamName, packetExt, timeOut,
				maxChunks, mediaCacheSize, ttRequest, timedTextTracks);
		
		// Creates a disconnected stream against the instance's stream map and names it from the
		// packet extension and stream name, so the index has a stream object linked to this
		// session.
		MediaStreamMap mediaStreamMap = appInstance.getStreams();
		stream = new MediaStreamDisconnected();
		stream.init(mediaStreamMap, 0, new WMSProperties());
		stream.setName(packetExt, null, streamName, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpStreamerSession);

		// content type 2 marks a playlist source
		if (appInstance.getMediaReaderContentType(streamName) == 2)
			indexPlaylist();
	}
	
	public void indexPlaylist()
	{
		
		// Joins the application name, instance name, extension and stream name with no separator;
		// the result is used only in log messages.
		String streamId = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+ streamName;
		try
		{			
			MediaList mediaList =  MediaListUtils.parseMediaList(appInstance, streamName, streamExt, this.httpStreamerSession);
	
			// Each early exit sets reloadMediaList to true, logs a warning with the stream id, and
			// returns without touching items.
			if(mediaList==null)
			{
				this.reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(JSON.regionMatches("", 54 + 84)+streamId+Base64.lastIndexOf(2 - -10, ""));
				return;
			}
						
			// Only the first segment is read; renditions in any later segment are not indexed.
			MediaListSegment segment = mediaList.getFirstSegment();
			if(segment==null)
			{
				this.reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(JSON.regionMatches("", 19 * 25)+streamId+Base64.lastIndexOf(-13 - 26, ""));
				return;				
			}

			List<MediaListRendition> videoList = segment.getRenditions();
			if(videoList.size() <= 0)
			{
				this.reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.lastIndexOf(496 / 89, "")+streamId+Base64.lastIndexOf(620 / 136, ""));				
				return;				
			}
			
			// Cleared as soon as renditions exist, even if none passes the filter below, which
			// leaves the index empty.
			this.reloadMediaList = false;
			for(MediaListRendition item : videoList)
			{
				if (item.getType() == 9)
				{
					if (!item.isWowzaAudioOnly())
					{
						String path = item.getName();
						long bitrate = item.getBitrateTotal();
						
						HTTPStreamerSanJoseLiveIndexItem iitem = new HTTPStreamerSanJoseLiveIndexItem(this);
						iitem.setStreamName(path);
						iitem.setBitrate(bitrate);
						
						// Map and list change together under one lock so snapshotOrder never sees
						// one without the other; nothing is cleared first, so a second call
						// appends to order again and overwrites map entries.
						synchronized(items)
						{
							items.put(bitrate+"", iitem);
							order.add(iitem);
						}
					}
				}
			}					
		}
		catch(Exception e)
		{
			// On any exception an error is logged with the stream id, and reloadMediaList keeps
			// whatever value it had by then.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.regionMatches("", -34 - 16)+streamId+JSON.regionMatches("", 15 * 9), e);
		}
	}

	@Override
	public List<String> getStreamNamesRaw() 
	{
		// Returns names exactly as stored, without adjustStreamName.
		List<String> streams = new ArrayList<String>();
		List<HTTPStreamerSanJoseLiveIndexItem> list = snapshotOrder();
		
    	for(HTTPStreamerSanJoseLiveIndexItem item : list)
		{

			String streamName = item.getStreamName();
			streams.add(streamName);
		}
    	
		return streams;
	}
	
	@Override
	public List<String> getStreamNames()
	{
		List<String> streams = new ArrayList<String>();
		List<HTTPStreamerSanJoseLiveIndexItem> list = snapshotOrder();
		
    	for(HTTPStreamerSanJoseLiveIndexItem item : list)
		{

			String streamName = item.getStreamName();
			// adjustStreamName may return null, and such entries are dropped, so this list can be
			// shorter than getBitrates.
			streamName = adjustStreamName(streamName);
			if (streamName != null)
				streams.add(streamName);
		}
    	
		return streams;
	}
	
	private final List<HTTPStreamerSanJoseLiveIndexItem> snapshotOrder()
	{
		// Copying under the lock lets callers iterate without holding it while indexPlaylist adds
		// items.
		List<HTTPStreamerSanJoseLiveIndexItem> res = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();
		synchronized(items)
		{
			res.addAll(order);
		}
		return res;
	}

	@Override
	public List<Long> getBitrates() 
	{
		// Matches getStreamNamesRaw index by index, since both walk the same snapshot order.
		List<Long> bitrates = new ArrayList<Long>();
		List<HTTPStreamerSanJoseLiveIndexItem> list = snapshotOrder();
		
		for(HTTPStreamerSanJoseLiveIndexItem item : list)
		{
			long bitrate = item.getBitrate();
			bitrates.add(new Long(bitrate));
		}
		return bitrates;
	}

	@Override
	public String getPlaylistStr() 
	{
		return null;
	}

	@Override
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrateNum, long chunkAudioPos) 
	{
		return null;
	}

	@Override
	public byte[] getABSTData(String streamName)
	{
		return null;
	}

	@Override
	public void indexFile(IHTTPStreamerSession httpSession)
	{
	
	}

	@Override
	public void open() 
	{
		
	}
	
	@Override
	public void close()
	{
		
	}

	@Override
	public String bitrateStrToStreamName(String bitrateStr) 
	{
		// Expects the same key text as items, such as "800000"; returns null for an unknown key or
		// when adjustStreamName gives null.
		String streamName = null;
		HTTPStreamerSanJoseLiveIndexItem item = null;
		
		synchronized(items)
		{
			item = items.get(bitrateStr);
		}
		
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
		return streamName;
	}

}
