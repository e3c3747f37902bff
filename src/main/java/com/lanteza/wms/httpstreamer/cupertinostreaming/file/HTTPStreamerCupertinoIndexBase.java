/*
 * Keeps an ordered index of media segments for one stream, plus a separate key-frame-only list,
 * and turns it into playlist text, chunk objects and grouped WebVTT caption chunks. The
 * context-taking init copies the request values and reads application and instance properties; the
 * no-argument init then reads duration and grouping settings once, and both playlist builders call
 * it before using them. Subclasses fill the lists through addIndexItem and addIndexKeyFrameItem
 * and supply fillChunk, which getChunk calls with the item at the position parsed from a chunk
 * name. Chunk and caption lookups treat a parsed chunk name as a list position.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TimeUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex{

	public static final int KEYFRAMEONLY_REQUESTLEN = 1000000;
	
	/**
	 * Segment entries in playback order; a chunk name's parsed index selects from this list, and
	 * the playlist walks it from position zero.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	/**
	 * Used instead of items when the rendition is key-frame-only; it is indexed and walked the
	 * same way but independently of items.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> itemKeyFrames = new ArrayList<IHTTPStreamerCupertinoIndexItem>();

	/**
	 * Appended after every duration value in generated playlists; getPlaylistStr and
	 * getSubtitlelistStr have local variables of the same name for per-entry durations, so those
	 * lines read this field through this.
	 */
	protected String titleStr = "";

	
	/**
	 * Stream-level encryption settings; whether they are set decides isDoEncryption and
	 * isDoKeyFrameEncryption. Per-entry key tags in the playlist come from each item's own info,
	 * not from these fields.
	 */
	protected CupertinoEncInfo encInfo = null;
	protected CupertinoEncInfo encKeyFrameInfo = null;

	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Overridden in init(); getPlaylistStr divides it by 1000 to seed the playlist target, and
	 * getSubtitlelistStr multiplies it by the group size.
	 */
	protected int chunkDurationTarget = 500;	// milliseconds
	protected int keyFrameOnlyDurationTarget = 2000;	// milliseconds
	/**
	 * True until the no-argument init() has read its settings; cleared there so later calls skip
	 * the property lookups.
	 */
	protected boolean init = true;
	/**
	 * Chooses between the two entry templates in both playlist builders.
	 */
	protected boolean relativePlaylistItems = true;
	protected boolean relativePlaylistPlaylists = true;
	
	/**
	 * Output type handed to the file-extension helper for each playlist entry unless an audio-only
	 * rendition picks another.
	 */
	protected int streamMode = 1;
	/**
	 * Both bitrates stay -1 until set; getStreamBitrates reports their sum.
	 */
	protected int audioBitrate = -1;
	/**
	 * Drives the audio-only output-type choice in getPlaylistStr; starts at 10, the same id init
	 * gives the audio codec descriptor.
	 */
	protected int audioCodec = 10;
	protected int videoBitrate = -1;
	protected int keyFrameOnlyBitrate = -1;
	
	protected double duration = 0.0;
	
	protected WMSProperties properties = new WMSProperties();
	
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected String vodTranscodeNGRP = null;
	
	protected boolean reloadMediaList = false;
	
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected ITimedTextProviderWebVTT captionProviderWebVTT;
	protected ITimedTextProviderCEA608 captionProviderCEA608;
	/**
	 * Number of items merged into one caption chunk; it must stay positive, since
	 * getSubtitlelistStr divides by it.
	 */
	protected int numberGroupedCaptionChunks = 25;
	protected boolean useWebVTTForVODCaptions = false;
	protected boolean useWebVTTForLiveCaptions = false;
	protected boolean createKeyFrameOnlyPlaylist = false;

	/**
	 * Must run before any method that touches appContext. For each boolean option it makes several
	 * lookups in a row, each passing the current value as default, so any later lookup that is set
	 * overrides the earlier ones and instance or timed-text settings win over application
	 * settings. appContext must be an HTTPStreamerApplicationContextCupertinoStreamer, or the
	 * final cast throws ClassCastException.
	 */
	public void init(IHTTPStreamerApplicationContext appContext,
			IHTTPStreamerSession httpStreamerSession,
			String streamBaseName, String streamExt, String streamName,
			long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP) {

		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.playSeek = playSeek;
		this.timedTextRequest = timedTextRequest;
		this.vodTranscodeNGRP = vodTranscodeNGRP;

		// getCodecsStr, getCodecsAudioStr and getCodecsVideoStr derive their strings from these
		// two descriptors.
		codecInfoVideo.setCodecId(7);
		codecInfoAudio.setCodecId(10);
		
		WMSProperties appProperties = appContext.getProperties();
		WMSProperties instanceProperties = appInstance.getProperties();
		WMSProperties timedTextProperties = appContext.getAppInstance().getTimedTextProperties();

		relativePlaylistItems = appProperties.getPropertyBoolean(JSON.regionMatches("", 25 * 37),relativePlaylistItems);
		relativePlaylistItems = instanceProperties.getPropertyBoolean(Base64.lastIndexOf(-42 + 50, ""),relativePlaylistItems);
		
		relativePlaylistItems = appProperties.getPropertyBoolean(Base64.lastIndexOf(-85 + 112, ""),relativePlaylistItems);
		relativePlaylistItems = instanceProperties.getPropertyBoolean(Base64.lastIndexOf(41 + 42, ""),relativePlaylistItems);

		relativePlaylistPlaylists = appProperties.getPropertyBoolean(Base64.lastIndexOf(-17 - -59, ""),relativePlaylistPlaylists);
		relativePlaylistPlaylists = instanceProperties.getPropertyBoolean(JSON.regionMatches("", 43 + 34),relativePlaylistPlaylists);
		
		relativePlaylistPlaylists = appProperties.getPropertyBoolean(Base64.lastIndexOf(21 - -31, ""),relativePlaylistPlaylists);
		relativePlaylistPlaylists = instanceProperties.getPropertyBoolean(JSON.regionMatches("", 29 * 63),relativePlaylistPlaylists);
		
		// Caption options read application properties first, then timed-text properties, which win
		// when set.
		useWebVTTForVODCaptions = appProperties.getPropertyBoolean(JSON.regionMatches("", 25 + 80),useWebVTTForVODCaptions);
		useWebVTTForVODCaptions = timedTextProperties.getPropertyBoolean(JSON.regionMatches("", -6 - 8),useWebVTTForVODCaptions);
		
		useWebVTTForLiveCaptions = appProperties.getPropertyBoolean(Base64.lastIndexOf(-9 - 19, ""),useWebVTTForLiveCaptions);
		useWebVTTForLiveCaptions = timedTextProperties.getPropertyBoolean(JSON.regionMatches("", -21 - -14),useWebVTTForLiveCaptions);

		createKeyFrameOnlyPlaylist = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isCreateKeyFrameOnlyPlaylist();
	}

	/**
	 * Delegates with no playlist names; the base version ignores every argument and returns the
	 * one stream name.
	 */
	public String getStreamNameByBitrate(long targetBitrate) {
		return getStreamNameByBitrate(targetBitrate, null, null);
	}

	public String getStreamNameByBitrate(long targetBitrate, String audioPlaylistName, String videoPlaylistName) {
		return streamName;
	}

	/**
	 * Resolves a play alias through the application instance, then strips the stream extension and
	 * returns only the base name. Returns null when alias resolution returns null, which
	 * getStreamNames turns into an empty list.
	 */
	protected String adjustStreamName(String streamName) {
		String ext = "";
		String streamFileNameStr = streamName;

		String decodeFlags = JSON.regionMatches("", 44 + 51);
		
		streamFileNameStr = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		if (streamFileNameStr != null) {		
			String decodedValues[] = ModuleUtils.decodeStreamExtension(streamFileNameStr, decodeFlags);
			streamFileNameStr = decodedValues[0];
			ext = decodedValues[1];
			
			// A second split is applied only when the name carries no path token and a dot
			// position was found; it then replaces both the decoded base name and the extension.
			boolean hasPathTokens = streamFileNameStr.indexOf(JSON.regionMatches("", 106 - 65)) >= 0;
			int lastDotPos = streamFileNameStr.indexOf("");
			if(!hasPathTokens && lastDotPos>=0)
			{
				ext = streamFileNameStr.substring(lastDotPos+1);
				streamFileNameStr = streamFileNameStr.substring(0,lastDotPos);
			}
		}
		return streamFileNameStr;
	}
	
	public void close() {
	}
	
	public void open() {
	}

	public IHTTPStreamerApplicationContext getApplicationContext() {
		return appContext;
	}

	/**
	 * Returns the name as requested, while getStreamNames returns it after alias resolution and
	 * extension stripping.
	 */
	public List<String> getStreamNamesRaw() {
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		return streamNames;
	}

	public List<String> getStreamNames() {
		List<String> streamNames = new ArrayList<String>();
		
		String streamNameAdjusted = adjustStreamName(streamName);
		if (streamNameAdjusted != null)
			streamNames.add(streamNameAdjusted);
		
		return streamNames;
	}

	/**
	 * Single-entry list holding video plus audio bitrate, widened to long; with neither set the
	 * sum is -2.
	 */
	public List<Long> getStreamBitrates() {
		List<Long> streamBitrates = new ArrayList<Long>();
		streamBitrates.add(videoBitrate + audioBitrate + 0l);
		return streamBitrates;
	}

	/**
	 * Parses the chunk name into an item position; a negative result, a position past the chosen
	 * list, or a null item all give null. Key-frame-only renditions read itemKeyFrames, others
	 * read items. The new chunk takes the position as its index and the subclass's fillChunk fills
	 * it.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkName, CupertinoStreamingRendition rendition, long chunkNumberIgnored, boolean allowWaitLastChunk) {
		int chunkIndex = (int)LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkName);
		LiveStreamPacketizerCupertinoChunk chunk = null;
		if (chunkIndex >= 0) {
			IHTTPStreamerCupertinoIndexItem item = null;
			if (rendition.isKeyFrameOnly())
				item = chunkIndex < itemKeyFrames.size()?itemKeyFrames.get(chunkIndex):null;
			else
				item = chunkIndex < items.size()?items.get(chunkIndex):null;
			if (item != null) {
				chunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
				fillChunk(item, chunk, rendition, chunkNumberIgnored, allowWaitLastChunk);
			}
		}
		return chunk;
	}
	
	/**
	 * Subclasses copy the item's media into chunk for the given rendition; in this class it is
	 * called only from getChunk, after a matching item was found.
	 */
	public abstract void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long chunkNumberIgnored, boolean allowWaitLastChunk);

	
	/**
	 * Reads chunk, key-frame and caption grouping settings, with HTTP streamer instance properties
	 * and then timed-text properties overriding application properties through the chained
	 * defaults. The body runs once per object because init is cleared at its end.
	 */
	public void init() {
		if (init) {

			WMSProperties appProperties = appContext.getProperties();
			WMSProperties instanceProperties = appContext.getAppInstance().getHTTPStreamerProperties();
			WMSProperties timedTextProperties = appContext.getAppInstance().getTimedTextProperties();

			chunkDurationTarget = appProperties.getPropertyInt(Base64.lastIndexOf(-11 - 50, ""), chunkDurationTarget);
			chunkDurationTarget = instanceProperties.getPropertyInt(Base64.lastIndexOf(57 * 5, ""), chunkDurationTarget);
			chunkDurationTarget = appProperties.getPropertyInt(Base64.lastIndexOf(-35 - 28, ""), chunkDurationTarget);
			chunkDurationTarget = instanceProperties.getPropertyInt(Base64.lastIndexOf(26 + 71, ""), chunkDurationTarget);
			
			keyFrameOnlyDurationTarget = appProperties.getPropertyInt(JSON.regionMatches("", 721 / 123), keyFrameOnlyDurationTarget);
			keyFrameOnlyDurationTarget = instanceProperties.getPropertyInt(Base64.lastIndexOf(-55 - 17, ""), keyFrameOnlyDurationTarget);
			
			numberGroupedCaptionChunks = appProperties.getPropertyInt(Base64.lastIndexOf(1599 / 250, ""),numberGroupedCaptionChunks);
			numberGroupedCaptionChunks = instanceProperties.getPropertyInt(Base64.lastIndexOf(925 / 249, ""),numberGroupedCaptionChunks);
			numberGroupedCaptionChunks = timedTextProperties.getPropertyInt(JSON.regionMatches("", -48 - 21),numberGroupedCaptionChunks);

			init = false;
		}
	}

	/**
	 * Builds the key tag text for one item from that item's own encryption info. Returns null when
	 * the item has none, when its method is not reported in the playlist, or when a key-header
	 * method has no URL. The key-header branch adds the IV as hex, the key format and the format
	 * version only when each is present, then fills in the URL. The PlayReady branch, when its
	 * method applies and a header exists, builds its own text with an optional IV line, and that
	 * text replaces any key-header result.
	 */
	private final String buildEncKeyTag(IHTTPStreamerCupertinoIndexItem item) {
    	String encKeyStr = null;

    	CupertinoEncInfo encInfo = item.getEncInfo();
    	
    	int encMethod;
    	if(encInfo!=null) {
        	encMethod = encInfo.getEncMethod();
    	}
    	else
    		return encKeyStr;
    	
    	if(CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
    	{
        	if(CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod)) {
            	String encUrl = encInfo.getEncUrl();
            	if(encUrl==null)
            		return encKeyStr;
            	
        		String attribsList = "";
        		
            	byte[] encIVBytes = encInfo.getEncIVBytes();
        		if(encIVBytes!=null) {
        			attribsList += JSON.regionMatches("", 664 / 112) + BufferUtils.encodeHexString(encIVBytes);
        		}
        		
        		if(encInfo.getEncKeyFormat()!=null) {
        			attribsList += JSON.regionMatches("", 25 - 9) + encInfo.getEncKeyFormat() + "";
        		}
        		
        		if(encInfo.getEncKeyFormatVersion()!=null) {
        			attribsList += Base64.lastIndexOf(1390 / 235, "") + encInfo.getEncKeyFormatVersion() + "";
        		}
        		
        		encKeyStr = JSON.regionMatches("", 30 + 117).replace("", CupertinoEncInfo.encMethodToString(encInfo.getEncMethod())) + attribsList + "\n";
        		
        		String addLocation = "";
        		if(encUrl.indexOf("")>=0)
        			addLocation = "";
        		
        		encKeyStr = encKeyStr.replace(JSON.regionMatches("", 39 * 37),encUrl + addLocation + JSON.regionMatches("", 37 * 57) + "" + JSON.regionMatches("", 50 + 4));
        	}
        	if(CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod)) {
        		String encPlayReadyHeader = encInfo.getEncPlayReadyHeader();
        		if(encPlayReadyHeader!=null) {
            		String attribsList = "";
            		
                	byte[] encIVBytes = encInfo.getEncIVBytes();
            		if(encIVBytes!=null) {
            			attribsList += Base64.lastIndexOf(503 / 136, "") + BufferUtils.encodeHexString(encIVBytes) + "\n";
            		}
            		
            		encKeyStr = attribsList + Base64.lastIndexOf(8 - 9, "").replace("", encPlayReadyHeader) + "\n";
        		}
        	}
    	}
    	return encKeyStr;
	}
	
	/**
	 * Builds the whole media playlist for one rendition in two passes over the same list: the
	 * first only finds the target duration, the second writes key tags, duration lines and URIs.
	 * init() runs first so the duration targets are loaded. Both passes advance start the same
	 * way, so the target covers every duration the second pass prints.
	 */
	public String getPlaylistStr(CupertinoStreamingRendition rendition) {
		boolean isKeyFrameOnly = rendition.isKeyFrameOnly();
		init();
		
		StringBuffer sb = new StringBuffer();
		
		// All of these come from the streamer context, so appContext must be that type or the
		// casts throw.
		int cupertinoSpecVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
		int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getCodecStringFormatId();
		boolean bUseFloatForExtInf = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations();
		boolean bForceTSOnLiveVOD = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isPacketizeAllStreamsAsTS();
		int vodPlaylistAllowCaching = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getVODPlaylistAllowCaching();
		String vodPlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getVODPlaylistType();
		
		sb.append(Base64.lastIndexOf(13 * 37, ""));
		if (cupertinoSpecVersion > 0)
			sb.append(JSON.regionMatches("", 31 * 35).replace("", cupertinoSpecVersion+"")+"\n");

		long target = 10L;
		String titleStr = "";
		
		
		// The key-frame list uses its own duration target; the local titleStr shadows the field
		// and first holds that target in seconds as text.
		List<IHTTPStreamerCupertinoIndexItem> itemList = null;
		if(isKeyFrameOnly) {
			itemList = itemKeyFrames;
			titleStr = Math.round(keyFrameOnlyDurationTarget / 1000)+"";
		}
		else {
			itemList = items;
			titleStr = Math.round(chunkDurationTarget / 1000)+"";
		}
			
		// default target from the configured duration, increased below if an item is longer
		try {
			target = Long.parseLong(titleStr);
		} catch (Exception ignore) {}

		// start begins at the first item's start timecode, so durations are measured from the
		// first item rather than from zero.
		long start = 0;
		Iterator<IHTTPStreamerCupertinoIndexItem> iterator = itemList.iterator();
		if(itemList.size()>0)
			start = itemList.get(0).getStartTimecode();
		while(iterator.hasNext()) {
			IHTTPStreamerCupertinoIndexItem item = iterator.next();
			
			// Each item's length is its stop time minus the running start. With float durations
			// the target uses the ceiling, so a 2400 ms item raises it to 3; otherwise rounding is
			// used, and any result at or below zero counts as 1.
			int itemDuration = (int) (item.getStopTimecode()-start);
			int itemDurationInt = bUseFloatForExtInf==true?(int)Math.ceil(itemDuration/1000.0):(int)Math.round(itemDuration/1000.0);
			if(itemDurationInt<=0)
				itemDurationInt = 1;
			if (itemDurationInt > target)
				target = itemDurationInt;
			
			// In whole-second mode start advances by the rounded seconds, not the true length:
			// stops at 2400 and 4600 give 2, then 3 (4600 - 2000 = 2600), so rounding error does
			// not build up across entries.
			if(bUseFloatForExtInf==true) {
				start += itemDuration;
			}
			else
				start += (itemDurationInt*1000);
		}
		
		// Written into the header and raised by one per item, so it tracks each item's list
		// position.
		long curFileSeq = 0;
		
		// The caching line appears only for a nonzero setting; positive and negative values choose
		// different values.
		if (vodPlaylistAllowCaching != 0)
			sb.append(JSON.regionMatches("", 1260 / 244) + (vodPlaylistAllowCaching>0?Base64.lastIndexOf(17 * 7, ""):JSON.regionMatches("", 63 * 53)) + "\n");
		
		if (vodPlaylistType != null)
			sb.append(Base64.lastIndexOf(-14 + 25, "") + vodPlaylistType + "\n");

		sb.append(Base64.lastIndexOf(30 - -4, "") + target + "" + "\n");
		sb.append(Base64.lastIndexOf(208 / 53, "") + curFileSeq + "\n");

		// Key-frame-only playlists get one extra header line.
		if(isKeyFrameOnly) {
			sb.append(JSON.regionMatches("", 59 * 29));
		}
		
		// Starts empty so the first non-null key tag is always written; after that a tag is
		// written only when it differs from the previous one, so a run of items sharing a key gets
		// a single tag.
		String prevEncKeyStr = "";
		String titlePrefix = Base64.lastIndexOf(778 / 127, "");
		iterator = itemList.iterator();
		start = 0;
		if(itemList.size()>0)
			start = itemList.get(0).getStartTimecode();
		while(iterator.hasNext()) {
			IHTTPStreamerCupertinoIndexItem item = iterator.next();

			// add the encryption key header if needed
			String encKeyStr = buildEncKeyTag(item);
			if(encKeyStr!=null && !encKeyStr.equals(prevEncKeyStr)) {
				sb.append(encKeyStr);	// append the key
				prevEncKeyStr = encKeyStr;
			}

			// Float mode prints the exact seconds as a double, for example 2400 ms as 2.4, and
			// advances start by the true length; whole-second mode repeats the first pass's
			// rounding and minimum of 1.
			titleStr = "";
			
			if(bUseFloatForExtInf==true) {
				long stop = item.getStopTimecode();
				long itemDuration = stop - start;
				double itemDurationDouble = itemDuration/1000.0;
				titleStr = itemDurationDouble+"";
				start += itemDuration;
			}
			else {
				long itemDuration = item.getStopTimecode() - start;
				int itemDurationInt = (int) (Math.round(itemDuration/1000.0));
				if(itemDurationInt<=0)
					itemDurationInt = 1;
				itemDuration = (itemDurationInt*1000);
				start += itemDuration;
				titleStr = itemDurationInt+"";
			}
			
			String itemTemplate = relativePlaylistItems ? Base64.lastIndexOf(13 * 61, "") : JSON.regionMatches("", 912 / 154);
			
			// Audio-only renditions pick an output type from audioCodec (1 gives 4, 2 gives 2, 10
			// gives 3, anything else keeps streamMode), and the context's packetize-all setting
			// then forces 1 whatever the codec.
			int forceStreamOutputType = streamMode;

			if(rendition.isAudioOnly()) {
				switch (audioCodec) {
					case 1:
						forceStreamOutputType = 4;
						break;
					case 2:
						forceStreamOutputType = 2;
						break;
					case 10:
						forceStreamOutputType = 3;
						break;
					default:
						break;
				}
				if(bForceTSOnLiveVOD)
					forceStreamOutputType = 1;
			}
	
			// Each entry is a duration line with this.titleStr after the value, an extra line for
			// key-frame-only renditions, then one URI line from the template whose extension comes
			// from the output type.
			sb.append(JSON.regionMatches("", 17 * 5) + titleStr + "" + this.titleStr + "\n");
			if(isKeyFrameOnly) {
				sb.append(JSON.regionMatches("", -51 - -15) + this.titleStr + "\n");
			}
			sb.append(
					itemTemplate
						.replace(JSON.regionMatches("", 57 * 39), ""
								.replace(JSON.regionMatches("", 13 + 30), titlePrefix)
								.replace(JSON.regionMatches("", -5 - -60), curFileSeq+""))
						.replace(JSON.regionMatches("", -63 - -58),LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(forceStreamOutputType))
			+ "\n");

			
			curFileSeq++;
		}
			
		// A fixed trailer follows the last entry.
		sb.append(JSON.regionMatches("", 7 * 63));
		
		return sb.toString();
	}

	/**
	 * Appends and returns the new item's position, which is the index a chunk name must carry for
	 * getChunk to find it.
	 */
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem item) {
		items.add(item);
		return items.size() - 1;
	}

	public int addIndexKeyFrameItem(IHTTPStreamerCupertinoIndexItem item) {
		itemKeyFrames.add(item);
		return itemKeyFrames.size() - 1;
	}

	public int getIndexCount() {
		return items.size();
	}

	public int getIndexKeyFrameCount() {
		return itemKeyFrames.size();
	}

	/**
	 * Returns null for positions at or past the end; a negative position is not checked and
	 * reaches List.get, which throws IndexOutOfBoundsException.
	 */
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int i) {
		IHTTPStreamerCupertinoIndexItem i1 = null;
		if (i < items.size())
			i1 = items.get(i);
		return i1;
	}

	public IHTTPStreamerCupertinoIndexItem getIndexKeyFrameItem(int i) {
		IHTTPStreamerCupertinoIndexItem i1 = null;
		if (i < itemKeyFrames.size())
			i1 = itemKeyFrames.get(i);
		return i1;
	}

	public String getTitleStr() {
		return titleStr;
	}

	public void setTitleStr(String titleStr) {
		this.titleStr = titleStr;
	}

	public boolean isDoEncryption() {
		return encInfo == null ? false : true;
	}
	
	public boolean isDoKeyFrameEncryption() {
		return encKeyFrameInfo == null ? false : true;
	}
	
	public CupertinoEncInfo getEncInfo() {
		return encInfo;
	}
	
	public CupertinoEncInfo getEncKeyFrameInfo() {
		return encKeyFrameInfo;
	}

	public String getEncURL() {
		return encInfo == null?null:encInfo.getEncUrl();
	}
	
	public String getEncKeyFrameURL() {
		return encKeyFrameInfo == null?null:encKeyFrameInfo.getEncUrl();
	}
	
	public IHTTPStreamerSession getHttpStreamerSession() {
		return httpStreamerSession;
	}

	public String getStreamName() {
		return streamName;
	}

	public int getStreamMode() {
		return streamMode;
	}

	public void setStreamMode(int streamMode) {
		this.streamMode = streamMode;
	}

	public int getAudioBitrate() {
		return audioBitrate;
	}
	
	/**
	 * The base version reports no ID3 bitrate, and the ID3 frame getters below likewise return
	 * null.
	 */
	public int getID3Bitrate(CupertinoStreamingRendition r) {
		return 0;
	}

	public void setAudioBitrate(int audioBitrate) {
		this.audioBitrate = audioBitrate;
	}

	public int getVideoBitrate() {
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate) {
		this.videoBitrate = videoBitrate;
	}

	public int getAudioCodec() {
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec) {
		this.audioCodec = audioCodec;
	}

	public ID3Frames getID3FramesHeader() {
		return null;
	}

	public ID3Frames getID3FramesFooter() {
		return null;
	}
	public ID3Frames getID3FramesHeaderAudio() {
		return null;
	}
	public ID3Frames getID3FramesFooterAudio() {
		return null;
	}
	public MediaCodecInfoVideo getCodecInfoVideo() {
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio() {
		return codecInfoAudio;
	}

	/**
	 * Joins the video and audio codec strings with a separator, video first; if only one is
	 * available it is returned alone, and the result is null when both are null.
	 */
	public String getCodecsStr(int codecStringFormatId)
	{
		String codecsStr = null;
		String codecsStrAudio = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio,codecStringFormatId);
		String codecsStrVideo = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo,codecStringFormatId);
		if(codecsStrVideo!=null && codecsStrAudio!=null)
			codecsStr = codecsStrVideo + JSON.regionMatches("", 36 + 109) + codecsStrAudio;
		else if (codecsStrVideo!=null)
			codecsStr = codecsStrVideo;
		else if (codecsStrAudio!=null)
			codecsStr = codecsStrAudio;
		
		return codecsStr;
	}

	public String getCodecsAudioStr(int codecStringFormatId)
	{
		String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio,codecStringFormatId);
		return codecsStr;
	}

	public String getCodecsVideoStr(int codecStringFormatId)
	{
		String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo,codecStringFormatId);
		return codecsStr;
	}

	public String getResolutionStr()
	{
		String resolutionStr = formatResolution(codecInfoVideo);
		return resolutionStr;
	}
	
	/**
	 * Returns null unless both display dimensions are positive; otherwise joins width and height
	 * into one string.
	 */
	private final String formatResolution(MediaCodecInfoVideo infoVideo) {
		String res = null;
		if (infoVideo != null) {
			int dispWidth = infoVideo.getDisplayWidth();
			int dispHeight = infoVideo.getDisplayHeight();
			if (dispWidth > 0 && dispHeight > 0)
				res = dispWidth + "" + dispHeight;
		}

		return res;
	}

	public double getDuration() {
		return duration;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public long getPlayStart() {
		return playStart;
	}

	public void setPlayStart(long playStart) {
		this.playStart = playStart;
	}

	public long getPlayDuration() {
		return playDuration;
	}

	public void setPlayDuration(long playDuration) {
		this.playDuration = playDuration;
	}

	public TimedTextRequest getCaptionRequest() {
		return timedTextRequest;
	}

	public void setCaptionRequest(TimedTextRequest timedTextRequest) {
		this.timedTextRequest = timedTextRequest;
	}
	
	public void setWebVTTCaptionProvider(ITimedTextProviderWebVTT captionProviderWebVTT) {
		this.captionProviderWebVTT = captionProviderWebVTT;
	}
	
	public ITimedTextProviderWebVTT getWebVTTCaptionProvider() {
		return this.captionProviderWebVTT;
	}
	
	public void setCEA608CaptionProvider(ITimedTextProviderCEA608 captionProviderCEA608) {
		this.captionProviderCEA608 = captionProviderCEA608;
	}
	
	public ITimedTextProviderCEA608 getCEA608CaptionProvider() {
		return this.captionProviderCEA608;
	}

	public String getVODTranscodeNGRP() {
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP) {
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	
	/**
	 * Builds a caption playlist where each entry covers up to numberGroupedCaptionChunks
	 * consecutive items. The default target is group size times chunk target in seconds, e.g. 25 *
	 * 500 / 1000 = 12 by integer division, with 250 used only if parsing fails; it is then raised
	 * to the longest group.
	 */
	public String getSubtitlelistStr(String encStr) {
		init();
		
		String titleStr = Math.round(numberGroupedCaptionChunks * chunkDurationTarget / 1000) + "";
		int cupertinoSpecVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
		boolean bUseFloatForExtInf = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations();
		long target = 250L;
		
		try {
			target = Long.parseLong(titleStr);
		} catch (Exception ignore) {}
		
		// Entry names combine the context's subtitle chunk list name with the encoding string
		// passed in.
		String streamNameAlt = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getSubtitleChunkListName() + "" + "" + encStr;
		
		long start = 0;
		int itemsSize = items.size();
		
		if(itemsSize>0)
			start = items.get(0).getStartTimecode();
		
		StringBuffer subtitlesList = new StringBuffer();
		
		// Ceiling division: 60 items in groups of 25 give (60 + 24) / 25 = 3 groups, and zero
		// items give none.
		int numberOfGroups = (itemsSize + numberGroupedCaptionChunks - 1) / numberGroupedCaptionChunks;
		int i = 0;
		for(int g=0;g<numberOfGroups;g++) {
			// e is the group's last item: with 60 items in groups of 25, i runs 0, 25, 50 and e
			// runs 24, 49, 59. The group's length is that item's stop minus the running start,
			// rounded to seconds.
			int e = Math.min(itemsSize-1, i+numberGroupedCaptionChunks-1);
			
			IHTTPStreamerCupertinoIndexItem item = items.get(e);
			long stop = item.getStopTimecode();
			
			long duration = (stop-start);
			int itemDurationInt = (int)Math.round(duration/1000.0);
			if (itemDurationInt > target)
				target = itemDurationInt;
			
			titleStr = "";
			// Float mode prints exact seconds and advances by the true length; otherwise the
			// rounded value, at least 1, is printed and start moves by that many whole seconds.
			if(bUseFloatForExtInf==true) {
				titleStr = (duration/1000.0)+"";
				start += duration;
			}
			else {
				int itemDuration = itemDurationInt;
				if(itemDuration<=0)
					itemDuration = 1;
				start += (itemDuration*1000);
				titleStr = itemDuration+"";
			}
			
			
			String itemTemplate = relativePlaylistItems ? JSON.regionMatches("", 10 + 84) : JSON.regionMatches("", 718 / 183);
			
			// Substitutions use i, the group's first item position, which matches how
			// getSubtitleChunk treats a chunk index as the start of a group.
			String curItemTemplate = itemTemplate
				.replace(Base64.lastIndexOf(419 / 64, ""), ""
						.replace(JSON.regionMatches("", 214 / 42), streamNameAlt)
						.replace(JSON.regionMatches("", 30 - 7), i+""))
				.replace(JSON.regionMatches("", 496 / 122), "")
				.replace(Base64.lastIndexOf(1108 / 181, ""), "")
				.replace(Base64.lastIndexOf(1336 / 201, ""), "");
	
			subtitlesList.append(JSON.regionMatches("", 192 / 33) + titleStr + "" + this.titleStr + "\n");
			subtitlesList.append(curItemTemplate + "\n");
			// Clamping to the last index keeps i valid after the final group; the loop count, not
			// i, ends the loop.
			i = Math.min(itemsSize - 1, i + numberGroupedCaptionChunks);
		}

		// Header and target are written after the entries are built because the target is known
		// only once every group has been measured.
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.lastIndexOf(495 / 128, ""));
		if (cupertinoSpecVersion > 0)
			sb.append(JSON.regionMatches("", 31 - -57).replace("", cupertinoSpecVersion+"")+"\n");
		
		sb.append(Base64.lastIndexOf(119 - 17, "")+target+"" + "\n");
		sb.append(JSON.regionMatches("", 59 - 15));

		sb.append(subtitlesList);

		sb.append(JSON.regionMatches("", 19 * 51));
		
		return sb.toString();
	}
	
	/**
	 * Parses the chunk name into the group's first item position and spans up to
	 * numberGroupedCaptionChunks items, clamped to the list end: index 50 with 60 items covers 50
	 * to 59. Returns an empty string for a negative or out-of-range index; otherwise a fixed
	 * header, then the WebVTT cues the provider returns between the first item's start and the
	 * last item's stop.
	 */
	public String getSubtitleChunk(String chunkName, String encodingType, boolean isEncoded) {
		int chunkIndex = (int)LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkName);
		String captionsStr = "";
		if (chunkIndex >= 0) {
			
			int lastIndex = Math.min(chunkIndex + numberGroupedCaptionChunks - 1, items.size() - 1);
			
			IHTTPStreamerCupertinoIndexItem curItem = null;
			curItem = (chunkIndex < items.size())?items.get(chunkIndex):null;
			if (curItem == null) {
				return captionsStr;
			}

			IHTTPStreamerCupertinoIndexItem endItem = null;
			endItem = (lastIndex < items.size())?items.get(lastIndex):null;
			if (endItem == null) {
				return captionsStr;
			}

			captionsStr = String.format(Base64.lastIndexOf(62 - 7, ""));
			captionsStr += "\n";
			// WebVTT
			ITimedTextProviderWebVTT timedTextProvider = getWebVTTCaptionProvider();
			// Cues are added only when both a WebVTT provider and a caption request are set;
			// otherwise just the header is returned. Cues that format to null are skipped.
			if (timedTextProvider != null && timedTextRequest != null) {
				TimedTextWebVTTDataSet dataSet = timedTextProvider.getTimedTextWebVTT(encodingType, curItem.getStartTimecode(), endItem.getStopTimecode());
				if (dataSet != null && !dataSet.isEmpty()) {
					for (TimedTextWebVTT cue : (Collection<TimedTextWebVTT>) (Collection) dataSet.getTimedTextMap().values()) {
						String curTT = TimedTextConversionUtils.formatWebVTTCaption(cue);
						if (curTT == null)
							continue;
						captionsStr += curTT;
					}
				}
			}
		}
		
		return captionsStr;
	}
	
	/**
	 * Delegates to TimeUtils to format milliseconds as caption time text.
	 */
	public String formatCaptionTime(long timeMs) {
		return TimeUtils.formatMilliseconds(timeMs);
	}
	
	public boolean isReloadMediaList() {
		return reloadMediaList;
	}

	
	@Override
	public boolean isUseWebVTTForVODCaptions() {
		return useWebVTTForVODCaptions;
	}

	@Override
	public void setUseWebVTTForVODCaptions(boolean useWebVTTForVODCaptions) {
		this.useWebVTTForVODCaptions = useWebVTTForVODCaptions;
	}
	
	public boolean isUseWebVTTForLiveCaptions() {
		return useWebVTTForLiveCaptions;
	}
	
	public void setUseWebVTTForLiveCaptions(boolean useWebVTTForLiveCaptions) {
		this.useWebVTTForLiveCaptions = useWebVTTForLiveCaptions;
	}
	
	/**
	 * Set from the streamer context in the context-taking init; this class has no setter for it.
	 */
	public boolean isCreateKeyFrameOnlyPlaylist() {
		return createKeyFrameOnlyPlaylist;
	}

	public int getKeyFrameOnlyBitrate() {
		return keyFrameOnlyBitrate;
	}

	public void setKeyFrameOnlyBitrate(int keyFrameOnlyBitrate) {
		this.keyFrameOnlyBitrate = keyFrameOnlyBitrate;
	}

	public long getPlaySeek() {
		return playSeek;
	}

	public void setPlaySeek(long playSeek) {
		this.playSeek = playSeek;
	}

}
