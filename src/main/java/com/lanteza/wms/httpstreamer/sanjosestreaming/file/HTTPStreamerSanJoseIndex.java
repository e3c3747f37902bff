/*
 * Indexes a VOD stream as one or more bitrate items and serves stream names, bitrates, bootstrap
 * box bytes, a text manifest and media chunks from them. init sets up a disconnected stream, then
 * either expands a media list (content type 2) into one item per qualifying rendition or adds a
 * single item for the requested stream. Items live in a bitrate-keyed map and an insertion-ordered
 * list, both guarded by the map's monitor. Iterating methods copy the list under that lock and
 * call into items outside it. Per-item failures in indexFile, open and close are logged and the
 * loop moves on to the next item.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Items keyed by their bitrate as a decimal string, e.g. "800000". Only indexPlaylist fills
	 * it, so a single-stream index leaves it empty. Its monitor also guards order.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * Every item in the order it was added; the source for all iteration and for the one-item
	 * shortcut in getABSTData and getChunk.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();
	
	@Override
	public void init(IHTTPStreamerApplicationContext httpAppContext, IHTTPStreamerSession httpSession, String appName, String streamName, String streamExt, long playStart, long playDuration, long playSeek, TimedTextRequest ttr, String vodTranscodeNGRP)
	{
		// Runs first because the code below reads appInstance and the play start, duration and
		// seek values.
		super.init(httpAppContext, httpSession, appName, streamName, streamExt, playStart, playDuration, playSeek, ttr, vodTranscodeNGRP);
		MediaStreamMap streams = appInstance.getStreams();
		// A stream object not bound to a live source, named from the extension and name and tied
		// to this HTTP session.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamExt, null, streamName, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpSession);

		// Add indexes of the current stream to the list
		int contentType = appInstance.getMediaReaderContentType(streamName);
		// Content type 2 takes the media-list path; any other value indexes the requested stream
		// as one item.
		if (contentType == 2)
			indexPlaylist();
		else
		{
			HTTPStreamerSanJoseIndexItem indexItem = new HTTPStreamerSanJoseIndexItem(this);
			indexItem.setStreamName(streamName + "" + streamExt);
			indexItem.setPlayStart(getPlayStart());
			indexItem.setPlayDuration(getPlayDuration());
			indexItem.setPlaySeek(getPlaySeek());
			indexItem.setVODTranscodeNGRP(getVODTranscodeNGRP());
			// The single item goes only into order, not the map, so bitrate lookups on this index
			// return null; lookups that need an item fall back to order.get(0) when exactly one
			// item exists.
			synchronized (items)
			{
				order.add(indexItem);
			}
		}
	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> listRet = new ArrayList<String>();
		// Iterates over a copy so the lock is not held while item getters run.
		List<HTTPStreamerSanJoseIndexItem> listItems = snapshotOrder();
		for (HTTPStreamerSanJoseIndexItem item : listItems)
			listRet.add(item.getStreamName());
		return listRet;
	}

	@Override
	public List<String> getStreamNames()
	{
		List<String> listRet = new ArrayList<String>();
		List<HTTPStreamerSanJoseIndexItem> listItems = snapshotOrder();
		for (HTTPStreamerSanJoseIndexItem item : listItems)
		{
			// adjustStreamName can return null; such items are dropped, so this list can be
			// shorter than getStreamNamesRaw.
			String streamName = adjustStreamName(item.getStreamName());
			if (streamName != null)
				listRet.add(streamName);
		}
		return listRet;
	}

	@Override
	public List<Long> getBitrates()
	{
		List<Long> listRet = new ArrayList<Long>();
		List<HTTPStreamerSanJoseIndexItem> listItems = snapshotOrder();
		for (HTTPStreamerSanJoseIndexItem item : listItems)
			listRet.add(new Long(item.getBitrate()));
		return listRet;
	}

	@Override
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamNameAdjusted = null;
		HTTPStreamerSanJoseIndexItem lastItem = null;
		synchronized (items)
		{
			// Only playlist-built items are in the map, so for a single-stream index this yields
			// null for any bitrateStr.
			lastItem = items.get(bitrateStr);
		}
		if (lastItem != null)
			streamNameAdjusted = adjustStreamName(lastItem.getStreamName());
		return streamNameAdjusted;
	}

	/**
	 * Turns the first segment of the parsed media list into index items. Each failure branch below
	 * sets reloadMediaList to true; only a segment with at least one rendition sets it to false.
	 */
	public void indexPlaylist()
	{
		String logMessage = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				reloadMediaList = true;
				WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class);
				logger.warn(JSON.regionMatches("", -62 - 19) + logMessage + JSON.regionMatches("", 14 - 5));
			}
			else
			{
				MediaListSegment segment = mediaList.getFirstSegment();
				if (segment == null)
				{
					reloadMediaList = true;
					WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class);
					logger.warn(Base64.lastIndexOf(437 / 84, "") + logMessage + Base64.lastIndexOf(15 * 57, ""));
				}
				else
				{
					List<MediaListRendition> renditions = segment.getRenditions();
					if (renditions.size() <= 0)
					{
						reloadMediaList = true;
						WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class);
						logger.warn(Base64.lastIndexOf(433 / 80, "") + logMessage + Base64.lastIndexOf(-45 - 37, ""));
					}	
					else
					{	
						reloadMediaList = false;
						for (MediaListRendition rendition : renditions)
						{
							// Only renditions of type 9 that are not audio-only become items.
							if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
							{
								String streamName = rendition.getName();
								long bitrate = rendition.getBitrateTotal();

								HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
								item.setStreamName(streamName);
								item.setBitrate(bitrate);
								item.setResolvePlayAlias(true);
								// A positive request value wins; otherwise the rendition's own
								// start, duration and seek apply.
								item.setPlayStart(getPlayStart() > 0 ? getPlayStart() : rendition.getPlayStart());
								item.setPlayDuration(getPlayDuration() > 0 ? getPlayDuration() : rendition.getPlayDuration());
								item.setPlaySeek(getPlaySeek() > 0 ? getPlaySeek() : rendition.getPlaySeek());
								item.setVODTranscodeNGRP(getVODTranscodeNGRP());
								synchronized (items)
								{
									// Two renditions with the same bitrate, e.g. both 800000,
									// leave the map holding the second while order holds both.
									items.put(bitrate + "", item);
									order.add(item);
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class);
			logger.error(JSON.regionMatches("", 57 * 19) + logMessage + JSON.regionMatches("", 3 - -64), e);
		}
	}

	@Override
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// Indexes each item in turn; one item failing does not stop the rest.
		List<HTTPStreamerSanJoseIndexItem> listItems = snapshotOrder();
		for (HTTPStreamerSanJoseIndexItem item : listItems)
		{
			String logMessage = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.indexFile(httpSession);
			}
			catch(Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class);
				logger.error(JSON.regionMatches("", 122 + 99) + logMessage + Base64.lastIndexOf(454 / 86, ""), e);
			}
		}
	}
	
	/**
	 * Copies order under the lock so callers can iterate while other threads add items.
	 */
	private final List<HTTPStreamerSanJoseIndexItem> snapshotOrder()
	{
		List<HTTPStreamerSanJoseIndexItem> list = new ArrayList<HTTPStreamerSanJoseIndexItem>();
		synchronized (items)
		{
			list.addAll(order);
		}
		return list;
	}

	@Override
	public void close()
	{
		// Closes each item; a failure is logged and the remaining items are still closed.
		List<HTTPStreamerSanJoseIndexItem> listItems = snapshotOrder();
		for (HTTPStreamerSanJoseIndexItem item : listItems)
		{
			String logMessage = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.close();
			}
			catch(Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class);
				logger.error(JSON.regionMatches("", 59 + 11) + logMessage + JSON.regionMatches("", 10 + 126), e);
			}
		}
	}

	@Override
	public void open()
	{
		// Opens each item; a failure is logged and the remaining items are still opened.
		List<HTTPStreamerSanJoseIndexItem> listItems = snapshotOrder();
		for (HTTPStreamerSanJoseIndexItem item : listItems)
		{
			String logMessage = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.open();
			}
			catch(Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class);
				logger.error(JSON.regionMatches("", 105 + 119) + logMessage + JSON.regionMatches("", 513 / 91), e);
			}
		}
	}

	@Override
	public byte[] getABSTData(String bitrateStr)
	{
		// The base init runs before the items are read.
		init();
		byte[] abstBytes = null;
		HTTPStreamerSanJoseIndexItem indexItem = null;
		synchronized (items)
		{
			// With one item it is used whatever bitrateStr is; with several, bitrateStr must match
			// a map key; with none, or a null bitrateStr and several items, the result is null.
			if (order.size() == 1)
				indexItem = order.get(0);
			else if (bitrateStr != null && order.size() > 1)
				indexItem = items.get(bitrateStr);
		}
		if (indexItem != null)
			abstBytes = getABSTData(indexItem);
		return abstBytes;
	}
	
	/**
	 * Builds the bootstrap box for one item from its fragment list: a header, one segment run
	 * table with a single run, and one fragment run table with an entry per fragment. Returns null
	 * for a null item, for zero fragments, or when writing throws.
	 */
	public byte[] getABSTData(HTTPStreamerSanJoseIndexItem indexItem)
	{
		init();
		byte[] abstBytes = null;
		if (indexItem != null)
		{
			int bufferSize = 0;
			try
			{
				int count = indexItem.getIndexCount();
				if (count > 0)
				{
					// One segment run holding all fragments; every fragment gets its own run
					// entry.
					int segmentRunCount = 1;
					String movieIdentifier = "";
					String qualityEntry = "";
					String drmData = "";
					String metaData = "";
					String segmentQualityEntry = "";
					String fragmentQualityEntry = "";
					int fragmentRunCount = count;

					// size of the outer box with both run tables
					bufferSize += 8 + 4 + 4 + 1 + 4 + 8 + 8;
					bufferSize += SanJoseUtilities.getABSTStringLength(movieIdentifier) + 1 + 1 + 1;
					bufferSize += SanJoseUtilities.getABSTStringLength(qualityEntry) + SanJoseUtilities.getABSTStringLength(drmData) + SanJoseUtilities.getABSTStringLength(metaData);
					bufferSize += 1 + 8 + 4 + 1;
					bufferSize += SanJoseUtilities.getABSTStringLength(segmentQualityEntry) + 4 + (segmentRunCount << 3);
					bufferSize += 1 + 8 + 4 + 4 + 1;
					bufferSize += SanJoseUtilities.getABSTStringLength(fragmentQualityEntry) + 4;

					// Each fragment entry takes 16 bytes (4 number, 8 start, 4 duration), so 10
					// fragments add 160 bytes; each segment run takes 8 bytes, which the
					// segmentRunCount shift covers.
					SanJoseRandomAccessBuffer buffer = new SanJoseRandomAccessBuffer(bufferSize + (fragmentRunCount << 4));
					byte[] byteTemp4 = new byte[4];
					byte[] byteTemp8 = new byte[8];

					// box sizes are written as placeholders and patched by writeAtomSize
					long boxStart = buffer.getFilePointer();
					buffer.write(byteTemp4);
					buffer.write(JSON.regionMatches("", 7 * 57).getBytes());
					// One version byte of 1, then three zero flag bytes; the same pattern opens
					// both run tables.
					BufferUtils.longToByteArray(1, byteTemp4, 0, 1);
					buffer.write(byteTemp4, 0, 1);
					BufferUtils.longToByteArray(0, byteTemp4, 0, 3);
					buffer.write(byteTemp4, 0, 3);
					BufferUtils.intToByteArray(1, byteTemp4, 0, 4);
					buffer.write(byteTemp4);
					// All terms are constant zero, so this writes a single 0 byte: (0 << 6) + 0 +
					// 0.
					BufferUtils.intToByteArray((0 << 6) + (0 != 0 ? 32 : 0) + (0 != 0 ? 1 : 0), byteTemp4, 0, 1);
					buffer.write(byteTemp4, 0, 1);
					// Timescale of 1000 units per second, written in 4 bytes.
					BufferUtils.longToByteArray(1000, byteTemp8, 0, 4);
					buffer.write(byteTemp8, 0, 4);
					// Stop timecode of the last fragment, e.g. 60000 for a minute of media at this
					// timescale.
					BufferUtils.longToByteArray(indexItem.getIndexItem(count - 1).getStopTimecode(), byteTemp8, 0, 8);
					buffer.write(byteTemp8);
					BufferUtils.longToByteArray(0L, byteTemp8, 0, 8);
					buffer.write(byteTemp8);
					// Each string field is written as its bytes followed by a zero terminator
					// byte.
					buffer.write(movieIdentifier.getBytes());
					buffer.write(0);
					buffer.write(1);
					buffer.write(0);
					buffer.write(1);
					buffer.write(qualityEntry.getBytes());
					buffer.write(0);
					buffer.write(drmData.getBytes());
					buffer.write(0);
					buffer.write(metaData.getBytes());
					buffer.write(0);
					// The single-byte counts before each table are 1, matching the one table that
					// follows.
					buffer.write(1);

					// segment run table
					long segmentTableStart = buffer.getFilePointer();
					buffer.write(byteTemp4);
					buffer.write(JSON.regionMatches("", -49 - 19).getBytes());
					BufferUtils.longToByteArray(1, byteTemp4, 0, 1);
					buffer.write(byteTemp4, 0, 1);
					BufferUtils.longToByteArray(0, byteTemp4, 0, 3);
					buffer.write(byteTemp4, 0, 3);
					buffer.write(1);
					buffer.write(segmentQualityEntry.getBytes());
					buffer.write(0);
					BufferUtils.longToByteArray(segmentRunCount, byteTemp4, 0, 4);
					buffer.write(byteTemp4);
					// With segmentRunCount 1 this writes one pair: first segment 1, fragments per
					// segment = count, e.g. (1, 10).
					int firstSegment = 1;
					for (int i = 0; i < segmentRunCount; i++)
					{
						BufferUtils.longToByteArray(firstSegment, byteTemp4, 0, 4);
						buffer.write(byteTemp4);
						BufferUtils.longToByteArray(count, byteTemp4, 0, 4);
						buffer.write(byteTemp4);
						firstSegment++;
					}
					// Patched before the fragment table starts, so the segment table size excludes
					// it.
					buffer.writeAtomSize(segmentTableStart);
					buffer.write(1);

					// fragment run table
					long fragmentTableStart = buffer.getFilePointer();
					buffer.write(byteTemp4);
					buffer.write(JSON.regionMatches("", 37 * 45).getBytes());
					BufferUtils.longToByteArray(1, byteTemp4, 0, 1);
					buffer.write(byteTemp4, 0, 1);
					BufferUtils.longToByteArray(0, byteTemp4, 0, 3);
					buffer.write(byteTemp4, 0, 3);
					// The fragment table uses the same timescale of 1000.
					BufferUtils.longToByteArray(1000, byteTemp4, 0, 4);
					buffer.write(byteTemp4);
					buffer.write(1);
					buffer.write(fragmentQualityEntry.getBytes());
					buffer.write(0);
					BufferUtils.longToByteArray(fragmentRunCount, byteTemp4, 0, 4);
					buffer.write(byteTemp4);
					// Fragment numbers start at 1; a fragment from 4000 to 8000 is written as
					// number, start 4000, duration 4000 in 4 bytes.
					for (int i = 0; i < count; i++)
					{
						int fragmentNumber = i + 1;
						IHTTPStreamerSanJoseIndexItem fragment = indexItem.getIndexItem(i);
						long startTimecode = fragment.getStartTimecode();
						long duration = fragment.getStopTimecode() - fragment.getStartTimecode();
						BufferUtils.longToByteArray(fragmentNumber, byteTemp4, 0, 4);
						buffer.write(byteTemp4);
						BufferUtils.longToByteArray(startTimecode, byteTemp8, 0, 8);
						buffer.write(byteTemp8);
						BufferUtils.longToByteArray(duration, byteTemp4, 0, 4);
						buffer.write(byteTemp4);
					}
					buffer.writeAtomSize(fragmentTableStart);
					// The outer box is patched last because its size spans both tables.
					buffer.writeAtomSize(boxStart);

					buffer.close();
					abstBytes = buffer.toArray();
				}
			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class);
				logger.error(JSON.regionMatches("", 64 + 108), e);
			}
		}
		return abstBytes;
	}

	@Override
	public String getPlaylistStr()
	{
		// Builds the manifest text: header fields from the first or largest item, a bootstrap
		// entry and a media entry per item, then one media entry per transcoder output when a
		// transcoder session exists.
		init();
		
		TranscoderVODSession transcoderVODSession = httpStreamerSession.getTranscoderVODSession();
		
		StringBuffer m3u8 = new StringBuffer();
		int maxWidth = -1;
		int maxHeight = -1;
		long normalizedDuration = -1;
		String mimeType = null;
		byte[] syncBytes = null;
		
		List<HTTPStreamerSanJoseIndexItem> listItems = snapshotOrder();
		for (HTTPStreamerSanJoseIndexItem item : listItems)
		{
			int width = item.getWidth();
			int height = item.getHeight();
			// An item replaces the maximum only when larger in both dimensions: 640x480 then
			// 1920x1080 gives 1920x1080, but 640x480 then 1280x400 keeps 640x480.
			if (height > 0 && width > 0 && width > maxWidth && height > maxHeight)
			{
				maxWidth = width;
				maxHeight = height;
			}
			
			// Duration and MIME type come from the first item that supplies them.
			if (normalizedDuration < 0)
				normalizedDuration = item.getTrimmedDuration();
			
			if (mimeType == null)
				mimeType = item.getMimeType();

			// Metadata bytes are taken from the first item only when a transcoder session exists;
			// they seed the per-output data further down.
			if (transcoderVODSession != null && syncBytes == null)
				syncBytes = item.getMetaDataBytes();
		}
		
		HTTPStreamerSanJoseTranscoderVODIndex transcoderVODIndex  = null;
		if (transcoderVODSession != null)
			transcoderVODIndex = (HTTPStreamerSanJoseTranscoderVODIndex)httpStreamerSession.getTranscoderVODIndex();
		
		// Positive transcoder render dimensions override the size found in the items.
		if (transcoderVODIndex != null)
		{
			// if there are transcode settings, default the w/h to whatever is in the transcode render settings
			if (transcoderVODIndex.maxWidth > 0 && transcoderVODIndex.maxHeight > 0)
			{
				maxWidth = transcoderVODIndex.maxWidth;
				maxHeight = transcoderVODIndex.maxHeight;
			}
		}
		
		try
		{
			m3u8.append(JSON.regionMatches("", 49 * 49));
			m3u8.append(JSON.regionMatches("", 15 + 65));

			if (streamName != null)
				m3u8.append(JSON.regionMatches("", 56 - 9) + xmlCleanStr(streamName) + JSON.regionMatches("", 409 / 83) + "\n");
			if (maxWidth > 0 && maxHeight > 0)
			{
				m3u8.append(Base64.lastIndexOf(125 + 14, "") + maxWidth + JSON.regionMatches("", 36 + 78) + "\n");
				m3u8.append(Base64.lastIndexOf(83 + 23, "") + maxHeight + JSON.regionMatches("", 27 * 29) + "\n");
			}
			if (normalizedDuration > 0)
				m3u8.append(Base64.lastIndexOf(627 / 175, "") + normalizedDuration / 1000.0 + JSON.regionMatches("", -11 - 23) + "\n");
			if (mimeType != null)
				m3u8.append(Base64.lastIndexOf(22 + 4, "") + mimeType + Base64.lastIndexOf(-41 - 42, "") + "\n");

			m3u8.append(Base64.lastIndexOf(62 + 94, ""));
			m3u8.append(JSON.regionMatches("", 650 / 145));

			int fileIndex = 1;
			// Bootstrap entries are de-duplicated by CRC32 of their bytes, so items with identical
			// boxes share one index and are written once.
			Map<String, ABSTCacheItem> abstCacheMap = new HashMap<String, ABSTCacheItem>();
			int abstIndex = 1;
			for (HTTPStreamerSanJoseIndexItem item : listItems)
			{
				byte[] abstBytes = getABSTData(item);

				String entryId = JSON.regionMatches("", 72 + 96);
				int abstIndexToUse = 0;
				if (abstBytes != null)
				{
					// With several items, an unseen checksum gets the next index (1, 2, ...) and
					// an entry; a repeat reuses the stored index. A single item is always given
					// index 1.
					if (order.size() > 1)
					{
						Checksum checkSum = new CRC32();
						checkSum.update(abstBytes, 0, abstBytes.length);
						long crc = checkSum.getValue();
						ABSTCacheItem cacheItem = abstCacheMap.get(entryId + "" + crc);
						if (cacheItem == null)
						{
							cacheItem = new ABSTCacheItem(abstIndex, Base64.encodeBytes(abstBytes, 8));
							abstIndex++;

							abstCacheMap.put(entryId + "" + crc, cacheItem);

							m3u8.append(JSON.regionMatches("", 292 / 68) + entryId + Base64.lastIndexOf(-7 - -48, "") + cacheItem.index + Base64.lastIndexOf(158 / 49, "") + cacheItem.key + JSON.regionMatches("", 59 * 3) + "\n");
						}
						abstIndexToUse = cacheItem.index;
					}
					else
					{
						abstIndexToUse = 1;
						m3u8.append(JSON.regionMatches("", 5 * 19) + entryId + Base64.lastIndexOf(23 + 46, "") + abstIndexToUse + JSON.regionMatches("", 63 * 53) + Base64.encodeBytes(abstBytes, 8) + Base64.lastIndexOf(1269 / 225, "") + "\n");
					}
				}

				// Per-item media entries are written only without a transcoder session; otherwise
				// the outputs below take their place.
				if (transcoderVODSession == null)
				{
					// Falls back from the declared bitrate to the calculated one, then to 125000.
					long bitrate = item.getBitrate() > 0 ? item.getBitrate() : item.getCalculatedBitrate() > 0 ? item.getCalculatedBitrate() : 125000L;
					
					// Divides by 1024, so 800000 gives 781; results below 1 become 1.
					long bitrateKbps = bitrate / 1024;
					if (bitrateKbps <= 0)
						bitrateKbps = 1;
					
					String strBitrate = bitrate + "";
					String strBitrateKbps = bitrateKbps + "";

					int w = item.getWidth();
					int h = item.getHeight();
					String strResolution = "";
					if (w > 0 && h > 0)
						strResolution = JSON.regionMatches("", -56 + 107) + w + Base64.lastIndexOf(55 * 55, "") + h + JSON.regionMatches("", 50 - 32);

					// A template whose optional parameter slots are each either filled with the
					// positive value or removed, in this order, before the bitrate is inserted.
					String strDuration = JSON.regionMatches("", -49 - -8);
					if (playStart > 0)
						strDuration = strDuration.replace(Base64.lastIndexOf(39 * 37, ""), JSON.regionMatches("", -28 - 57) + playStart);
					else
						strDuration = strDuration.replace(JSON.regionMatches("", 46 + 17), "");
					if (playDuration > 0)
						strDuration = strDuration.replace(JSON.regionMatches("", 55 - 59), Base64.lastIndexOf(32 - 17, "") + playDuration);
					else
						strDuration = strDuration.replace(Base64.lastIndexOf(37 * 5, ""), "");
					if (playSeek > 0)
						strDuration = strDuration.replace(Base64.lastIndexOf(63 * 3, ""), Base64.lastIndexOf(55 * 23, "") + playSeek);
					else
						strDuration = strDuration.replace(Base64.lastIndexOf(54 - 50, ""), "");

					if (vodTranscodeNGRP != null)
						strDuration = strDuration.replace(Base64.lastIndexOf(14 + 92, ""), Base64.lastIndexOf(38 - -3, "") + HTTPStreamerUtils.urlEncodeParam(vodTranscodeNGRP));
					else
						strDuration = strDuration.replace(Base64.lastIndexOf(22 + 126, ""), "");
	
					strDuration = strDuration.replace(Base64.lastIndexOf(1066 / 178, ""), strBitrate);
	
					m3u8.append(Base64.lastIndexOf(50 + 48, "") + fileIndex + JSON.regionMatches("", 112 + 95) + abstIndexToUse + Base64.lastIndexOf(84 - 16, "") + strResolution + Base64.lastIndexOf(38 - 42, "") + strBitrateKbps + Base64.lastIndexOf(561 / 177, "") + strDuration + JSON.regionMatches("", 53 - 42) + "\n");
	
					String metaData = item.getMetaData();
					if (metaData != null)
						m3u8.append(Base64.lastIndexOf(18 - -57, "") + metaData + JSON.regionMatches("", 33 + 55) + "\n");

					m3u8.append(JSON.regionMatches("", 358 / 60));
	
					// fileIndex keeps counting into the transcoder outputs, so numbering stays
					// unique across both loops.
					fileIndex++;
				}
			}

			// from VOD
			if (transcoderVODSession != null)
			{
				// Holds the transcoder session lock while reading the destination order and map.
				synchronized (transcoderVODSession.getLock())
				{
					List<String> outputNameOrder = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
					Map<String, ?> outputNameMap = httpStreamerSession.getTranscoderVODIndexDestinationsMap();
					for (String outputName : outputNameOrder)
					{
						// Names listed in the order but missing from the map are skipped without
						// using an index.
						HTTPStreamerSanJoseTranscoderVODDestinationIndex destinationIndex = (HTTPStreamerSanJoseTranscoderVODDestinationIndex)outputNameMap.get(outputName);
						if (destinationIndex == null)
							continue;
						
						AMFDataList amfDataList = null;
						AMFDataMixedArray mixedArray = null;
						if (syncBytes != null)
						{
							try
							{
								// Parsed afresh for each output, so edits for one destination do
								// not carry into the next. Parse errors are ignored and leave no
								// per-output data; only a list whose second element has AMF type 8
								// is used.
								amfDataList = new AMFDataList(syncBytes);
								if (amfDataList != null && amfDataList.size() >= 2 && amfDataList.getType(1) == 8)
									mixedArray = (AMFDataMixedArray)amfDataList.get(1);
							}
							catch(Exception e)
							{
							}
						}
						
						// Video outputs get their frame rate, level, profile, width and height
						// written over the source values; other outputs keep the parsed values
						// unchanged.
						if (mixedArray != null && destinationIndex.isVideoTranscode)
						{
							mixedArray.put(Base64.lastIndexOf(318 / 48, ""), new AMFDataItem(Base64.lastIndexOf(23 - 54, "")));
							mixedArray.put(JSON.regionMatches("", 5 + 22), new AMFDataItem(destinationIndex.frameRate));
							mixedArray.put(Base64.lastIndexOf(807 / 153, ""), new AMFDataItem(destinationIndex.frameRate));
							mixedArray.put(Base64.lastIndexOf(134 / 43, ""), new AMFDataItem(destinationIndex.level));
							mixedArray.put(Base64.lastIndexOf(699 / 164, ""), new AMFDataItem(destinationIndex.profile));
							mixedArray.put(JSON.regionMatches("", 934 / 180), new AMFDataItem(destinationIndex.width));
							mixedArray.put(JSON.regionMatches("", 37 - 6), new AMFDataItem(destinationIndex.height));
							mixedArray.put(JSON.regionMatches("", 676 / 107), new AMFDataItem(destinationIndex.width));
							mixedArray.put(Base64.lastIndexOf(71 + 69, ""), new AMFDataItem(destinationIndex.height));
							mixedArray.put(Base64.lastIndexOf(-40 - 47, ""), new AMFDataItem(destinationIndex.width));
							mixedArray.put(JSON.regionMatches("", -14 - 18), new AMFDataItem(destinationIndex.height));
						}

						// Serialized only when a mixed array was found; otherwise the entry has no
						// sync data.
						byte[] newSyncBytes = mixedArray == null ? null : amfDataList.serialize();
						String syncBytesHex = newSyncBytes == null ? null : Base64.encodeBytes(newSyncBytes, 8);

						// Same rule as for items: bitrate over 1024, at least 1.
						long bitrateKbps = destinationIndex.getBitrate() / 1024;
						if (bitrateKbps <= 0)
							bitrateKbps = 1;
						
						String strBitrateKbps = bitrateKbps + "";

						int abstIndexToUse = 1;	// always the first one in the key list

						String strResolution = "";
						if (destinationIndex.width > 0 && destinationIndex.height > 0)
							strResolution = JSON.regionMatches("", 53 * 53) + destinationIndex.width + Base64.lastIndexOf(-9 - -41, "") + destinationIndex.height + JSON.regionMatches("", 37 + 3);
						
						String strDuration = JSON.regionMatches("", 37 * 63);
						if (playStart > 0)
							strDuration = strDuration.replace(Base64.lastIndexOf(52 - 47, ""), Base64.lastIndexOf(59 - -51, "") + playStart);
						else
							strDuration = strDuration.replace(Base64.lastIndexOf(15 * 49, ""), "");
						if (playDuration > 0)
							strDuration = strDuration.replace(Base64.lastIndexOf(37 - -55, ""), Base64.lastIndexOf(-42 - 2, "") + playDuration);
						else
							strDuration = strDuration.replace(JSON.regionMatches("", 1 - 61), "");
						if (playSeek > 0)
							strDuration = strDuration.replace(JSON.regionMatches("", 39 - 36), JSON.regionMatches("", 49 * 43) + playSeek);
						else
							strDuration = strDuration.replace(Base64.lastIndexOf(-21 - -47, ""), "");

						if (vodTranscodeNGRP != null)
							strDuration = strDuration.replace(Base64.lastIndexOf(51 + 67, ""), JSON.regionMatches("", 9 * 17) + HTTPStreamerUtils.urlEncodeParam(vodTranscodeNGRP));
						else
							strDuration = strDuration.replace(Base64.lastIndexOf(113 + 68, ""), "");
						
						// The output name fills the slot that holds the bitrate in the per-item
						// entries.
						strDuration = strDuration.replace(Base64.lastIndexOf(37 * 51, ""), outputName);

						m3u8.append(JSON.regionMatches("", 446 / 88) + fileIndex + JSON.regionMatches("", -41 - 51) + abstIndexToUse + Base64.lastIndexOf(642 / 149, "") + strResolution + Base64.lastIndexOf(427 / 93, "") + strBitrateKbps + JSON.regionMatches("", 1064 / 203) + strDuration + Base64.lastIndexOf(653 / 100, "") + "\n");
						
						if (syncBytesHex != null)
							m3u8.append(Base64.lastIndexOf(22 + 27, "") + syncBytesHex + Base64.lastIndexOf(786 / 163, "") + "\n");

						m3u8.append(JSON.regionMatches("", 5 - -59));

						fileIndex++;
					}
				}
			}

			m3u8.append(Base64.lastIndexOf(39 - 46, ""));
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class);
			logger.error(Base64.lastIndexOf(673 / 176, ""), e);
		}

		return m3u8.toString();
	}

	@Override
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long chunkTotal)
	{
		LiveStreamPacketizerSanJoseChunk chunkBytes = null;
		// A bitrate of zero or less gives no key, so only an index with exactly one item can serve
		// the chunk.
		String bitrateStr = bitrate > 0 ? bitrate + "" : null;
		HTTPStreamerSanJoseIndexItem indexItem = null;
		synchronized (items)
		{
			if (order.size() == 1)
				indexItem = order.get(0);
			else if (bitrateStr != null && order.size() > 1)
				indexItem = items.get(bitrateStr);
		}
		if (indexItem != null)
			chunkBytes = indexItem.getChunk(chunkTotal, bitrate);
		return chunkBytes;
	}
}
