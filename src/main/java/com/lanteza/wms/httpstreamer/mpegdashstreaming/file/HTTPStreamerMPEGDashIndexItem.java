/*
 * Represents one media file prepared for MPEG-DASH delivery. It holds stream properties (frame
 * size, bitrates, timescales, codec info, play window), an ordered list of per-chunk index items,
 * and an optional DASH-capable media reader that builds init and media chunks from those items.
 * open() resolves the stream name to a file, picks a reader by extension and keeps it only if it
 * implements IMediaReaderMPEGDash; indexFile() then passes this item to that reader and loads the
 * starting CENC encryption info. Each chunk getter maps a 1-based chunk number, or a timecode
 * found by findItemIndex, to an item, refreshes CENC info for that chunk, and asks the reader to
 * fill a new chunk while holding mediaReaderLock. The getters return null when no reader is open,
 * when the number is out of range, or after logging an exception, so chunks can only be served
 * once open() has succeeded.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HTTPStreamerMPEGDashIndexItem
{
	protected String metaData = null;
	protected int width = -1;
	protected int height = -1;

	protected int displayWidth = -1;
	protected int displayHeight = -1;
	
	/**
	 * Starts at -1; getTrimmedDuration falls back to this value when the item list is empty.
	 */
	protected long duration = -1;
	protected long bitrate = 0;
	
	protected long bitrateVideo = 0;
	protected long bitrateAudio = 0;

	/**
	 * Ticks per second for each track; findItemIndex divides by these to turn a track timecode
	 * into milliseconds.
	 */
	protected long timescaleVideo = 0;
	protected long timescaleAudio = 0;

	protected double frameRate = 0.0f;
	protected int sampleRate = 0;
	
	protected long calculatedBitrate = 0;
	
	protected int avcLevel = 0;
	protected int avcProfile = 0;
	
	protected String streamName = null;
	protected final static Class<HTTPStreamerMPEGDashIndexItem> CLASS = HTTPStreamerMPEGDashIndexItem.class;
	protected final static String CLASSNAME = "";

	protected String mimeType = Base64.lastIndexOf(-16 - 23, "");
	
	/**
	 * Ordered chunk index items; the item at list position p is served as chunk number p+1 by the
	 * chunk getters.
	 */
	protected List<IHTTPStreamerMPEGDashIndexItem> items = new ArrayList<IHTTPStreamerMPEGDashIndexItem>();
	
	protected HTTPStreamerMPEGDashIndex index = null;
	
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();

	/**
	 * When set, open() resolves streamName through the application's play-alias lookup before
	 * deriving a file path.
	 */
	protected boolean resolvePlayAlias = false;
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;

	protected TimedTextRequest timedTextRequest = new TimedTextRequest();

	protected String vodTranscodeNGRP = null;
	
	protected String audioLang = null;

	/**
	 * Latest valid CENC info; updateEncInfo compares its key bytes against each newly fetched key
	 * to tell when the key changes.
	 */
	protected CencInfo encInfo = null;
	
	/**
	 * Set only by open() after a successful open, and cleared by close(); every read and write
	 * goes through mediaReaderLock.
	 */
	protected IMediaReaderMPEGDash mediaReader = null;
	/**
	 * Guards mediaReader so that open/close cannot swap the reader while indexFile or a chunk
	 * getter is using it.
	 */
	protected Object mediaReaderLock = new Object();
	
	public HTTPStreamerMPEGDashIndexItem(HTTPStreamerMPEGDashIndex index)
	{
		this.index = index;
	}

	public HTTPStreamerMPEGDashIndex getIndex()
	{
		return this.index;
	}
	
	/**
	 * Appends the item and returns its zero-based position, which is one less than the chunk
	 * number the getters use for it.
	 */
	public int addIndexItem(IHTTPStreamerMPEGDashIndexItem indexItem)
	{
		items.add(indexItem);
		return items.size() - 1;
	}

	public int getItemCount()
	{
		return items.size();
	}
	
	/**
	 * Returns null rather than throwing when the position is at or past the end of the list.
	 */
	public IHTTPStreamerMPEGDashIndexItem getIndexItem(int time)
	{
		if (time < items.size())
			return items.get(time);
		return null;
	}
	
	public String getMetaData()
	{
		return metaData;
	}

	public void setMetaData(String metaData)
	{
		this.metaData = metaData;
	}
	
	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}
	
	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String _streamName)
	{
		this.streamName = _streamName;
	}
	
	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
	
	/**
	 * Spans from the start of the first item to the stop of the last, e.g. first start 1000 and
	 * last stop 61000 give 60000; with no items it returns duration instead.
	 */
	public long getTrimmedDuration()
	{
		if(items.size()>0)
		{
			IHTTPStreamerMPEGDashIndexItem item1 = items.get(0);
			IHTTPStreamerMPEGDashIndexItem item2 = items.get(items.size()-1);
			return item2.getStopTimecode()-item1.getStartTimecode();
		}
		
		return duration;
	}
	
	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setEncInfo(CencInfo encInfo)
	{
		this.encInfo = encInfo;
	}
	
	public CencInfo getEncInfo()
	{
		return this.encInfo;
	}
	
	/**
	 * Lets the current reader index this item, if one is open, then fetches CENC info with chunk
	 * number -1 (the value the init getters also use).
	 */
	public void indexFile(IHTTPStreamerSession httpSession, String streamName)
	{
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				mediaReader.indexFile(this);
		}
		
		CencInfo tmpEncInfo = MPEGDashUtils.getCencInfo(index.appInstance, streamName, httpSession, index, -1, encInfo);
		// Invalid or missing info leaves the previous encInfo in place; only a valid result
		// replaces it and is logged with its key ID.
		if (tmpEncInfo != null && tmpEncInfo.isValid())
		{
			encInfo = tmpEncInfo;
			String full_path = index.appInstance.getApplication().getName()+ "" +index.appInstance.getName()+ "" + streamName;
			WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("", -59 - 54) + full_path + JSON.regionMatches("", 9 * 11) + encInfo.getKID());
		}
	}

	/**
	 * Closing twice is harmless: the null check skips the reader call and the field is simply set
	 * to null again.
	 */
	public void close()
	{
		try
		{
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
				{
					mediaReader.close();
				}
				mediaReader = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(52 + 1, ""),e);
		}
	}

	public void open()
	{
		synchronized(mediaReaderLock)
		{
			// close() takes the same lock again; Java monitors are reentrant, so calling it while
			// holding mediaReaderLock does not deadlock.
			if (mediaReader != null)
				close();
			mediaReader = null;
		}
		
		try
		{
			IApplicationInstance appInstance = index.getAppInstance();
			String default_extension = JSON.regionMatches("", 63 * 39);
			String playFilePath = streamName;
			// The cast assumes the application instance is the concrete ApplicationInstance, since
			// the alias lookup is not on the interface.
			if(resolvePlayAlias)
				playFilePath = ((ApplicationInstance)appInstance).internalResolvePlayAlias(playFilePath, index.getHttpStreamerSession());
			
			// A null result from alias resolution skips opening entirely, leaving mediaReader null
			// so every chunk getter returns null.
			if (playFilePath != null)
			{
		        // Splits the name into path and extension, using default_extension when the name
		        // carries none.
		        String[] nameExt = ModuleUtils.decodeStreamExtension(playFilePath, default_extension);
		        String filePath = nameExt[0];
		        String fileExt = nameExt[1];

		        boolean legacyPrefix = filePath.indexOf(Base64.lastIndexOf(60 + 75, "")) >= 0;
				int lastSlash = filePath.indexOf("");
				// The path is cut at lastSlash only when the legacyPrefix marker is absent from
				// it.
				if (!legacyPrefix && lastSlash >= 0)
				{
					filePath = filePath.substring(0, lastSlash);
				}
		        fileExt += Base64.lastIndexOf(31 * 41, "");
		        // The local reader shadows the field; the field is assigned only at the end, so a
		        // half-initialised reader is never visible to other threads.
		        IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), fileExt);
		        if (mediaReader != null)
		        {
		        	String storageDir = appInstance.getStreamStoragePath();
		        	// init must come before open so the reader knows its application, stream and
		        	// storage location when it opens the file.
		        	mediaReader.init(appInstance, index.getStream(), fileExt, storageDir, filePath);

		        	mediaReader.open(storageDir, filePath);

		        	// Only readers that can fill DASH chunks are kept; any other reader type is
		        	// closed at once and an error naming the stream is logged.
		        	if(mediaReader instanceof IMediaReaderMPEGDash)
		        	{
		        		synchronized(mediaReaderLock)
		        		{
		        			this.mediaReader = (IMediaReaderMPEGDash)mediaReader;
		        		}
		        	}
		        	else
		        	{
		        		mediaReader.close();
		    			WMSLoggerFactory.getLogger(CLASS).error(JSON.regionMatches("", 809 / 245) + index.getStreamExt() + "" + streamName);
		        	}
		        }
			}
		}
		catch (Exception e)
		{
			// Any failure during lookup, init or open is logged and leaves mediaReader null.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(850 / 128, ""),e);
		}
	}

	/**
	 * Per-track search cursors kept between calls by findItemIndex, so sequential timecode
	 * requests usually match on the first item checked.
	 */
	protected int nextVideoTimecodeIndex = 0;
	protected int nextAudioTimecodeIndex = 0;

	// Chunk types 0 (media) and 1 (video) use the video timescale, all others the audio one.
	// The search resumes where the previous match for that track left off.
	private final long findItemIndex(int chunkType, long targetTimecode)
	{
		int traxIndex = 0;
		long chunkIndex = -1;
		
		if(chunkType==1 || chunkType==0)
		{
			// Converts to milliseconds, e.g. a target of 180000 with a timescale of 90000 becomes
			// 2000, which is then compared to each item's start timecode.
			targetTimecode = Math.round((targetTimecode * 1000.0) / timescaleVideo);
			traxIndex = nextVideoTimecodeIndex;
		}
		else
		{
			targetTimecode = Math.round((targetTimecode * 1000.0) / timescaleAudio);
			traxIndex = nextAudioTimecodeIndex;
		}
		
		int itemLength = items.size();
		// Scans at most items.size() entries, starting at the cursor and wrapping; with an empty
		// list the loop never runs and -1 is returned.
		for (int i = 0; i < itemLength; i++)
		{
			IHTTPStreamerMPEGDashIndexItem item = items.get(traxIndex);
			long _timecode = item.getStartTimecode();

			// The cursor advances before the comparison, so after a match it points at the item
			// following the match; e.g. with 4 items, a match at position 3 wraps the cursor to 0.
			traxIndex++;
			if (traxIndex == itemLength)
				traxIndex = 0;

			if(_timecode == targetTimecode)
			{
				chunkIndex = item.getIndex();
				break;
			}
		}
		
		// After a full scan with no match the cursor has wrapped back to where it began, so a miss
		// leaves the stored position unchanged.
		if(chunkType==1 || chunkType==0)
		{
			nextVideoTimecodeIndex = traxIndex;
		}
		else
		{
			nextAudioTimecodeIndex = traxIndex;
		}
		// Returns the matched item's own getIndex() value, which the ByTime getters then treat as
		// a 1-based chunk number.
		return chunkIndex;
	}

	/**
	 * Fetches CENC info for one chunk, attaches it to that chunk's item, and updates encInfo and
	 * logs only when the key bytes change.
	 */
	private final void updateEncInfo(IHTTPStreamerSession httpSession, String streamName, IHTTPStreamerMPEGDashIndexItem chunkItem, long chunkNumber)
	{
		byte[] oldKey = null;
		if (encInfo != null && encInfo.isValid())
		{
			// The copy keeps the old key fixed for the comparison below; with no valid prior info
			// oldKey stays null, so any non-null new key counts as a change.
			oldKey = encInfo.getEncKeyBytes().clone();
		}
		
		CencInfo tmpEncInfo = MPEGDashUtils.getCencInfo(index.appInstance, streamName, httpSession, index, chunkNumber, encInfo);
		if (tmpEncInfo != null && tmpEncInfo.isValid())
		{
			// The item receives the fetched info even when the key is unchanged, so each served
			// chunk item carries its own CENC info.
			chunkItem.setEncInfo(tmpEncInfo);
			
			if (!Arrays.equals(tmpEncInfo.getEncKeyBytes(), oldKey))
			{
				encInfo = tmpEncInfo;
				String full_path = index.appInstance.getApplication().getName()+ "" +index.appInstance.getName()+ "" + streamName;
				WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("", 39 * 49) + full_path + JSON.regionMatches("", 17 - 62) + chunkNumber + Base64.lastIndexOf(-64 + 83, "") + encInfo.getKID());
			}
		}
	}
	
	/**
	 * Builds the type-0 init chunk from the first item, using chunk number -1; with an empty list
	 * items.get throws before mediaChunk is assigned, so the catch logs it and null is returned.
	 */
	public MPEGDashDashChunk getMediaInit(IHTTPStreamerSession httpSession, String streamName, int seqNum)
	{
		MPEGDashDashChunk mediaChunk = null;
		try
		{
		    IHTTPStreamerMPEGDashIndexItem chunkItem = items.get(0);
	    	mediaChunk = new MPEGDashDashChunk(0, -1);
	    	// CENC info is refreshed before filling so the item already carries it when the reader
	    	// builds the chunk.
	    	updateEncInfo(httpSession, streamName, chunkItem, -1);
	        synchronized(mediaReaderLock)
	        {
	        	if(mediaReader!=null)
	        		mediaReader.fillChunk(this, chunkItem, mediaChunk);
	        	else
	        		mediaChunk = null;
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.regionMatches("", 47 + 6), e);
		}
		return mediaChunk;
	}
	
	/**
	 * Chunk numbers are 1-based: 1 maps to the first item and items.size() to the last; the
	 * chunkType argument is not read.
	 */
	public MPEGDashDashChunk getMediaChunk(IHTTPStreamerSession httpSession, String streamName, int chunkType, long chunkNumber)
	{
		MPEGDashDashChunk mediaChunk = null;

		try
		{
			// Rejects 0, negatives and anything past the end before the int cast and list lookup.
			if(chunkNumber > items.size() || chunkNumber < 1)
				return null;

			IHTTPStreamerMPEGDashIndexItem chunkItem = items.get((int)chunkNumber - 1);
		    mediaChunk = new MPEGDashDashChunk(0, chunkNumber);
		    updateEncInfo(httpSession, streamName, chunkItem, chunkNumber);
	        synchronized(mediaReaderLock)
	        {
	        	if(mediaReader!=null)
	        		mediaReader.fillChunk(this, chunkItem, mediaChunk);
	        	else
	        		mediaChunk = null;
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(32 + 40, ""), e);
		}
		return mediaChunk;
	
	}

	/**
	 * The lookup always uses cursor and timescale for type 0 (video), whatever chunkType is
	 * passed.
	 */
	public MPEGDashDashChunk getMediaChunkByTime(IHTTPStreamerSession httpSession, String streamName, int chunkType, long timecode)
	{
		MPEGDashDashChunk mediaChunk = null;

		try
		{
			long chunkNumber = findItemIndex(0, timecode);

			// A miss in findItemIndex returns -1, which fails this range check and yields null.
			if(chunkNumber > items.size() || chunkNumber < 1)
				return null;

			IHTTPStreamerMPEGDashIndexItem chunkItem = items.get((int)chunkNumber - 1);
		    mediaChunk = new MPEGDashDashChunk(0, chunkNumber);
		    updateEncInfo(httpSession, streamName, chunkItem, chunkNumber);

		    synchronized(mediaReaderLock)
	        {
		    	if(mediaReader!=null)
		    		mediaReader.fillChunk(this, chunkItem, mediaChunk);
		    	else
		    		mediaChunk = null;
	        }

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(62 + 120, ""), e);
		}
		return mediaChunk;
	
	}
	
	/**
	 * Same flow as getMediaInit but builds a type-1 chunk.
	 */
	public MPEGDashDashChunk getVideoInit(IHTTPStreamerSession httpSession, String streamName, int seqNum)
	{
		MPEGDashDashChunk videoChunk = null;
		try
		{
		    IHTTPStreamerMPEGDashIndexItem chunkItem = items.get(0);
			videoChunk = new MPEGDashDashChunk(1, -1);
			updateEncInfo(httpSession, streamName, chunkItem, -1);
	        synchronized(mediaReaderLock)
	        {
	        	if(mediaReader!=null)
	        		mediaReader.fillChunk(this, chunkItem, videoChunk);
	        	else
	        		videoChunk = null;
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.regionMatches("", 612 / 202), e);
		}
		return videoChunk;
	}
	
	/**
	 * Same flow as getMediaChunk with a type-1 chunk; an absent reader turns the result into null
	 * after the CENC refresh has already run.
	 */
	public MPEGDashDashChunk getVideoChunk(IHTTPStreamerSession httpSession, String streamName, int chunkType, long chunkNumber)
	{
		MPEGDashDashChunk videoChunk = null;

		try
		{
			if(chunkNumber > items.size() || chunkNumber < 1)
				return null;

			IHTTPStreamerMPEGDashIndexItem chunkItem = items.get((int)chunkNumber - 1);
			videoChunk = new MPEGDashDashChunk(1, chunkNumber);
			updateEncInfo(httpSession, streamName, chunkItem, chunkNumber);
	        synchronized(mediaReaderLock)
	        {
	        	if(mediaReader!=null)
	        		mediaReader.fillChunk(this, chunkItem, videoChunk);
	        	else
	        		videoChunk = null;
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.regionMatches("", 13 * 17), e);
		}
		return videoChunk;
	
	}

	public MPEGDashDashChunk getVideoChunkByTime(IHTTPStreamerSession httpSession, String streamName, int chunkType, long timecode)
	{
		MPEGDashDashChunk videoChunk = null;

		try
		{
			// Uses the video cursor and timescale, sharing the cursor with getMediaChunkByTime.
			long chunkNumber = findItemIndex(1, timecode);

			if(chunkNumber > items.size() || chunkNumber < 1)
				return null;

			IHTTPStreamerMPEGDashIndexItem chunkItem = items.get((int)chunkNumber - 1);
			videoChunk = new MPEGDashDashChunk(1, chunkNumber);
			updateEncInfo(httpSession, streamName, chunkItem, chunkNumber);
	        synchronized(mediaReaderLock)
	        {
	        	if(mediaReader!=null)
	        		mediaReader.fillChunk(this, chunkItem, videoChunk);
	        	else
	        		videoChunk = null;
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.regionMatches("", 124 + 62), e);
		}
		return videoChunk;
	
	}

	/**
	 * Same flow as the other init getters, building a type-2 chunk from the first item.
	 */
	public MPEGDashDashChunk getAudioInit(IHTTPStreamerSession httpSession, String streamName, int seqNum)
	{
		MPEGDashDashChunk audioChunk = null;
		try
		{
			IHTTPStreamerMPEGDashIndexItem chunkItem = items.get(0);
			audioChunk = new MPEGDashDashChunk(2, -1);
			updateEncInfo(httpSession, streamName, chunkItem, -1);
	        synchronized(mediaReaderLock)
	        {
	        	if(mediaReader!=null)
	        		mediaReader.fillChunk(this, chunkItem, audioChunk);
	        	else
	        		audioChunk = null;
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(654 / 106, ""), e);
		}
		return audioChunk;
	}
	
	/**
	 * Same 1-based range rule as getMediaChunk, producing a type-2 chunk.
	 */
	public MPEGDashDashChunk getAudioChunk(IHTTPStreamerSession httpSession, String streamName, int chunkType, long chunkNumber)
	{
		MPEGDashDashChunk audioChunk = null;
		try
		{
			if(chunkNumber > items.size() || chunkNumber < 1)
				return null;

		    IHTTPStreamerMPEGDashIndexItem chunkItem = items.get((int)chunkNumber - 1);
		    audioChunk = new MPEGDashDashChunk(2, chunkNumber);
		    updateEncInfo(httpSession, streamName, chunkItem, chunkNumber);
	        synchronized(mediaReaderLock)
	        {
	        	if(mediaReader!=null)
	        		mediaReader.fillChunk(this, chunkItem, audioChunk);
	        	else
	        		audioChunk = null;
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(315 / 72, ""), e);
		}
		return audioChunk;
	
	}

	public MPEGDashDashChunk getAudioChunkByTime(IHTTPStreamerSession httpSession, String streamName, int chunkType, long timecode)
	{
		MPEGDashDashChunk audioChunk = null;
		try
		{
			// Type 2 selects the audio timescale and the audio cursor, so audio lookups do not
			// move the video cursor.
			long chunkNumber = findItemIndex(2, timecode);
			
			if(chunkNumber > items.size() || chunkNumber < 1)
				return null;
		    
		    IHTTPStreamerMPEGDashIndexItem chunkItem = items.get((int)chunkNumber-1);
			audioChunk = new MPEGDashDashChunk(2, chunkNumber);
			updateEncInfo(httpSession, streamName, chunkItem, chunkNumber);
	        synchronized(mediaReaderLock)
	        {
	        	if(mediaReader!=null)
	        		mediaReader.fillChunk(this, chunkItem, audioChunk);
	        	else
	        		audioChunk = null;
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(26 - 27, ""), e);
		}
		return audioChunk;
	
	}
	
	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}
	
	public long getCalculatedBitrate()
	{
		return calculatedBitrate;
	}

	public void setCalculatedBitrate(long calculatedBitrate)
	{
		this.calculatedBitrate = calculatedBitrate;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}
	
	public boolean isResolvePlayAlias()
	{
		return resolvePlayAlias;
	}
	
	/**
	 * Read by open(); change it before open() for it to affect which file is opened.
	 */
	public void setResolvePlayAlias(boolean resolvePlayAlias)
	{
		this.resolvePlayAlias = resolvePlayAlias;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public long getPlaySeek()
	{
		return playSeek;
	}

	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}

	public long getBitrateVideo()
	{
		return bitrateVideo;
	}

	public void setBitrateVideo(long bitrateVideo)
	{
		this.bitrateVideo = bitrateVideo;
	}

	public long getBitrateAudio()
	{
		return bitrateAudio;
	}

	public void setBitrateAudio(long bitrateAudio)
	{
		this.bitrateAudio = bitrateAudio;
	}

	public long getTimescaleAudio()
	{
		return timescaleAudio;
	}

	/**
	 * Must be set before any audio lookup by time, since findItemIndex divides by it.
	 */
	public void setTimescaleAudio(long timescaleAudio)
	{
		this.timescaleAudio = timescaleAudio;
	}

	public long getTimescaleVideo()
	{
		return timescaleVideo;
	}

	/**
	 * Must be set before any video or media lookup by time, since findItemIndex divides by it.
	 */
	public void setTimescaleVideo(long timescaleVideo)
	{
		this.timescaleVideo = timescaleVideo;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}
	
	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
	}
	
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public String getAudioLang()
	{
		return audioLang;
	}

	public void setAudioLang(String audioLang)
	{
		this.audioLang = audioLang;
	}

}
