/*
 * Turns a live stream's packets into numbered chunks for HTTP delivery, keeping a sliding window
 * of finished chunks along with a playlist, a playlist fragment and two bootstrap byte arrays that
 * are rebuilt each time a chunk closes. Packets enter through internalHandlePacket and go to a
 * SanJosePacketHandler, which drives this object through the chunk-writer methods (startChunk,
 * addToChunk, the set* calls, endChunk). Audio and video blocks are interleaved by timecode in
 * sortTS, then held one step in encryptTS so the final block of a chunk can be flagged, and
 * finally appended to the open chunk. Every chunk event is also recorded as a sequenced repeater
 * holder that getRepeaterItemsSanJose hands out from a given sequence onward. The chunk map,
 * repeater list, playlists and bootstrap data are guarded by lock, while the open chunk, the
 * pending holder and the interleave queues are changed without it by the packet path and
 * resetStream.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Implements ISanJoseChunkWriter so the packet handler, registered through
 * applyPacketHandlerSettings, can open, fill and close chunks on this object.
 */
public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter
{
	private static final Class<LiveStreamPacketizerSanJose> logClass = LiveStreamPacketizerSanJose.class;
	
	public static final int DEFAULT_REPEATERCHUNKCOUNT = 4;
	public static final int DEFAULT_PLAYLISTCHUNKCOUNT = 4;
	/**
	 * Default size of the window of completed chunks; purgeOldChunks drops the oldest chunk for as
	 * long as chunkMap holds more than maxChunkCount entries.
	 */
	public static final int DEFAULT_MAXCHUNKCOUNT = 10;	

	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	
	/**
	 * One built bootstrap array plus the first and last chunk index it lists; buildAbstData fills
	 * all three, and the initial instances hold null data and -1 indexes.
	 */
	class ABSTData
	{
		byte data[] = null;
		long firstChunkIndex = -1;
		long lastChunkIndex = -1;
	}
	
	class FlushResults
	{
		
	}

	private int maxChunkCount = DEFAULT_MAXCHUNKCOUNT;
	/**
	 * isPlaylistReady reports true once chunkMap holds at least this many chunks, so with the
	 * default of 1 the playlist is ready after the first chunk closes.
	 */
	private int playlistChunkCount = 1;
	/**
	 * A negative value turns chunk logging off entirely, because endChunkTS logs only when
	 * chunkLogLimit >= 0; a positive value logs just the chunks whose index is at or below it.
	 */
	private int chunkLogLimit = DEFAULT_MAXCHUNKCOUNT;								// number of chunk creation log messages, 0 logs every chunk
	/**
	 * Number of newest chunks listed in the start bootstrap; the full bootstrap lists one more
	 * than this.
	 */
	private int abstChunkCount = 4;
	/**
	 * Repeater holders survive purging only while their chunk id is at least the last chunk index
	 * minus this count.
	 */
	private int repeaterChunkCount = DEFAULT_REPEATERCHUNKCOUNT;
	private int maxSkipStep = 1;													// how far back from the last chunk the current time may be taken
	private int skipGap = 2;														// chunks kept between the first chunk and the skipped-to chunk
	/**
	 * Target and tolerance are handed to the packet handler. Chunk durations are computed as
	 * differences of packet timecodes, so both values use the same units.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int waitForCodecTime = 8000;
	private boolean debugLogging = false;
	private boolean debugAACTimecodes = false;
	/**
	 * This and the next three settings are only forwarded to the packet handler by
	 * applyPacketHandlerSettings.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	private String encKeyPrefix = null;
	private String repeaterKeyString = null;
	private String repeaterKeyFallback = null;
	private boolean captionsEnabled = true;
	private boolean logBitrateStats = false;
	
	private String titleStr = null;
	private boolean chunkCacheable = false;
	
	/**
	 * Guards chunkMap, repeaterHolders, the two playlist strings and the bootstrap data. getLock
	 * exposes it, and the static getMultibitratePlaylistF4M synchronizes on it directly.
	 */
	private Object lock = new Object();
	
	/**
	 * Keyed by chunk index and sorted, so firstKey is the oldest chunk. Chunks are added in
	 * increasing index order and purged only from the front, which keeps the keys contiguous;
	 * buildAbstData depends on that when it looks chunks up as firstChunkIndex + i.
	 */
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunkMap = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();
	/**
	 * Incremented before each chunk starts, so the first chunk gets index 1. resetStream does not
	 * reset it, which means indexes keep rising across resets.
	 */
	private int chunkCounter = 0;
	private String playlistStr = "";
	private String playlistFragmentStr = "";
	/**
	 * Both objects are replaced wholesale in refreshPlaylists rather than modified, so readers
	 * only need the lock to fetch the current reference.
	 */
	private ABSTData abstFull = new ABSTData();
	private ABSTData abstStart = new ABSTData();	
	/**
	 * When true, getABSTStartData returns the full bootstrap in place of the shorter start one.
	 */
	private boolean useFullAbst = true;
	/**
	 * Stays -1 until the first refresh that finds a chunk, and from then on equals abstSequence.
	 */
	private int abstBootstrapVersion = -1;
	private SanJoseEncInfo encInfo = null;
	/**
	 * Set by the first recording chunk start, whether or not a key was recovered, so only that one
	 * chunk is used to take over a key from repeater bytes.
	 */
	private boolean encKeyNegotiated = false;

	/**
	 * Replaced by internalResetStream, and every new instance must go through
	 * applyPacketHandlerSettings.
	 */
	private SanJosePacketHandler packetHandler = new SanJosePacketHandler();
	
	/**
	 * Next repeater sequence number. Every holder that is added takes the current value and then
	 * increments it, so the sequences in repeaterHolders run consecutively;
	 * getRepeaterItemsSanJose relies on this to turn a sequence into a list position.
	 */
	private long repeaterSequence = 0;
	/**
	 * Ordered by sequence. Appended on each chunk event and trimmed from the front in
	 * purgeOldChunks.
	 */
	private List<SanJoseRepeaterHolder> repeaterHolders = new ArrayList<SanJoseRepeaterHolder>();
	
	/**
	 * Tracks of the open chunk. sortTS interleaves only when both the audio and the data track are
	 * not -1.
	 */
	private int chunkVideoTrack = -1;
	private int chunkAudioTrack = -1;
	private int chunkDataTrack = -1;
	
	private LiveStreamPacketizerSanJoseChunk currentChunk = null;
	/**
	 * Holds the most recently sorted block back by one step, so that encryptTS can tell when a
	 * block is the last one of its chunk.
	 */
	private SanJoseTSHolder pendingTSHolder = null;
	private SanJoseEncryptor encryptor = null;
	
	/**
	 * Queues of audio (type 8) and video (type 9) holders that sortTS waits on until both sides
	 * can be compared by timecode.
	 */
	private List<SanJoseTSHolder> audioHolders = new ArrayList<SanJoseTSHolder>();
	private List<SanJoseTSHolder> videoHolders = new ArrayList<SanJoseTSHolder>();
	
	private String streamName = null;
	
	/**
	 * Serial number written into each bootstrap; it goes up by one on every refresh that finds at
	 * least one chunk.
	 */
	private int abstSequence = 0;
	/**
	 * Largest size repeaterHolders has reached after a purge; returned by
	 * getDebugRepeaterItemsSize.
	 */
	private int maxRepeaterSize = 0;
	/**
	 * Bits per second, estimated once from the oldest chunk present when it is first computed;
	 * buildPlaylists falls back to 125000 while it is still 0.
	 */
	private int estimatedBitrate = 0;
	private String randomSuffix = "";
	
	/**
	 * Server GUID joined to the context string. It feeds repeater-key derivation in init and is
	 * stored in each chunk-start repeater holder.
	 */
	protected String originRepeaterContext = null;
	
	
	@Override
	public void init(String uniqueStreamName, String name, IApplicationInstance appInstance, LiveStreamPacketizerItem live)
	{
		// Runs first; the rest of init reads this.getProperties() and getContextStr() from the
		// base class.
		super.init(uniqueStreamName, name, appInstance, live);
		
		WMSProperties props = this.getProperties();
		WMSProperties appProps = appInstance.getProperties();
		WMSProperties appTextProps = appInstance.getTimedTextProperties();

		streamName = uniqueStreamName;

		// The title falls back to the unique stream name when the property is not set.
		titleStr = props.getPropertyStr(Base64.lastIndexOf(100 + 126, ""), titleStr);
		if (titleStr == null)
		{
			titleStr = uniqueStreamName;
		}
		
		originRepeaterContext = LiveRepeaterKey.getServerGUID() + "" + getContextStr();

		// Each setting below is read from a chain of keys, and the value so far is passed in as
		// the default. A key that is set therefore overrides every earlier key in the chain, and
		// where application properties come last in a chain, they win over the packetizer's own
		// properties.
		captionsEnabled = props.getPropertyBoolean(Base64.lastIndexOf(9 * 39, ""), captionsEnabled);
		captionsEnabled = props.getPropertyBoolean(Base64.lastIndexOf(290 / 63, ""), captionsEnabled);
		captionsEnabled = appProps.getPropertyBoolean(JSON.regionMatches("", 29 + 73), captionsEnabled);
		captionsEnabled = appProps.getPropertyBoolean(JSON.regionMatches("", 212 / 31), captionsEnabled);
		
		// Read from application properties only.
		useFullAbst = appProps.getPropertyBoolean(Base64.lastIndexOf(16 + 19, ""), useFullAbst);
		
		maxChunkCount = props.getPropertyInt(JSON.regionMatches("", 57 * 45), maxChunkCount);
		maxChunkCount = props.getPropertyInt(JSON.regionMatches("", 121 + 59), maxChunkCount);
		
		playlistChunkCount = props.getPropertyInt(Base64.lastIndexOf(73 - 33, ""), playlistChunkCount);
		playlistChunkCount = props.getPropertyInt(Base64.lastIndexOf(5 * 45, ""), playlistChunkCount);
		
		chunkLogLimit = props.getPropertyInt(JSON.regionMatches("", 53 * 27), chunkLogLimit);
		chunkLogLimit = props.getPropertyInt(JSON.regionMatches("", 49 - 45), chunkLogLimit);
		
		abstChunkCount = props.getPropertyInt(JSON.regionMatches("", 846 / 190), abstChunkCount);
		abstChunkCount = props.getPropertyInt(JSON.regionMatches("", 61 - 28), abstChunkCount);
		
		repeaterChunkCount = props.getPropertyInt(JSON.regionMatches("", 282 / 44), repeaterChunkCount);
		repeaterChunkCount = props.getPropertyInt(JSON.regionMatches("", 452 / 147), repeaterChunkCount);
		
		// maxSkipStep and skipGap each come from a single key; buildAbstData and getMetaDataChunk
		// use them to step back from the newest chunk.
		maxSkipStep = props.getPropertyInt(Base64.lastIndexOf(26 - 7, ""), maxSkipStep);
		skipGap = props.getPropertyInt(JSON.regionMatches("", 101 - 91), skipGap);
		
		chunkDurationTarget = props.getPropertyInt(Base64.lastIndexOf(105 + 46, ""), chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt(JSON.regionMatches("", 53 * 43), chunkDurationTarget);
		
		chunkDurationTolerance = props.getPropertyInt(JSON.regionMatches("", 76 + 78), chunkDurationTolerance);
		chunkDurationTolerance = props.getPropertyInt(Base64.lastIndexOf(14 - 12, ""), chunkDurationTolerance);
		
		waitForCodecTime = props.getPropertyInt(Base64.lastIndexOf(297 / 94, ""), waitForCodecTime);
		waitForCodecTime = props.getPropertyInt(Base64.lastIndexOf(-27 - -49, ""), waitForCodecTime);
		
		maxSaveHolderSize = props.getPropertyInt(Base64.lastIndexOf(-43 - -14, ""), maxSaveHolderSize);
		maxSaveHolderSize = props.getPropertyInt(JSON.regionMatches("", 29 - -14), maxSaveHolderSize);
		
		maxChunkKeyCount = props.getPropertyInt(JSON.regionMatches("", 290 / 53), maxChunkKeyCount);
		maxChunkKeyCount = props.getPropertyInt(JSON.regionMatches("", 78 + 49), maxChunkKeyCount);
		
		chunkBreakOnPTS = props.getPropertyBoolean(Base64.lastIndexOf(43 * 57, ""), chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean(JSON.regionMatches("", 15 + 86), chunkBreakOnPTS);
		
		packetSortTime = props.getPropertyInt(Base64.lastIndexOf(12 - -48, ""), packetSortTime);
		packetSortTime = props.getPropertyInt(JSON.regionMatches("", -23 + 92), packetSortTime);
		
		debugLogging = props.getPropertyBoolean(Base64.lastIndexOf(19 * 39, ""), debugLogging);
		debugLogging = props.getPropertyBoolean(JSON.regionMatches("", 41 - 26), debugLogging);
		
		debugAACTimecodes = props.getPropertyBoolean(Base64.lastIndexOf(-3 - -5, ""), debugAACTimecodes);
		debugAACTimecodes = props.getPropertyBoolean(Base64.lastIndexOf(778 / 169, ""), debugAACTimecodes);
		
		// Turns on the per-chunk log of block bytes against raw payload bytes in endChunkTS.
		logBitrateStats = props.getPropertyBoolean(JSON.regionMatches("", 125 - 3), logBitrateStats);

		chunkCacheable = props.getPropertyBoolean(Base64.lastIndexOf(5 * 7, ""), chunkCacheable);
		chunkCacheable = props.getPropertyBoolean(JSON.regionMatches("", 87 + 96), chunkCacheable);
		
		// For the prefix, the repeater key and its fallback, the application property overrides
		// the packetizer property.
		encKeyPrefix = props.getPropertyStr(JSON.regionMatches("", 12 - -6), encKeyPrefix);
		encKeyPrefix = appProps.getPropertyStr(Base64.lastIndexOf(903 / 136, ""), encKeyPrefix);
		
		repeaterKeyString = props.getPropertyStr(JSON.regionMatches("", 967 / 174), repeaterKeyString);
		repeaterKeyString = appProps.getPropertyStr(JSON.regionMatches("", -57 - 61), repeaterKeyString);
		
		repeaterKeyFallback = props.getPropertyStr(Base64.lastIndexOf(112 + 105, ""), repeaterKeyFallback);
		repeaterKeyFallback = appProps.getPropertyStr(Base64.lastIndexOf(50 - 52, ""), repeaterKeyFallback);
		
		// Off by default. When on, randomSuffix becomes a fixed prefix plus eight random
		// characters, and buildPlaylists puts it into the playlist URLs.
		boolean capRandomSuffix = props.getPropertyBoolean(Base64.lastIndexOf(18 + 104, ""), false);
		capRandomSuffix = appProps.getPropertyBoolean(JSON.regionMatches("", 57 * 11), capRandomSuffix);
		capRandomSuffix = props.getPropertyBoolean(JSON.regionMatches("", 507 / 79), capRandomSuffix);
		capRandomSuffix = appProps.getPropertyBoolean(Base64.lastIndexOf(-34 - 33, ""), capRandomSuffix);
		if (capRandomSuffix)
			randomSuffix = Base64.lastIndexOf(512 / 113, "") + HTTPStreamerUtils.getRandomString(8);
	
		// Called only after every setting has been read, so the handler receives the final values;
		// internalResetStream repeats the call for its new handler.
		this.applyPacketHandlerSettings();

		String contextStr = getContextStr();
		// Logs the effective duration target, tolerance and bootstrap chunk count for this
		// stream's context.
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(
			Base64.lastIndexOf(107 - 29, "") + contextStr +
			JSON.regionMatches("", 149 / 38) + chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(
			Base64.lastIndexOf(28 + 39, "") + contextStr + 
			Base64.lastIndexOf(5 - -27, "") + chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(
			JSON.regionMatches("", 17 - -41) + contextStr + 
			Base64.lastIndexOf(1138 / 194, "") + abstChunkCount);
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.lastIndexOf(67 + 94, "") + contextStr + Base64.lastIndexOf(23 * 53, ""));
		
		// With a prefix configured, the key comes from the HTTP streamer context and is named from
		// the prefix, application name, instance name and stream name, then marked internal.
		// Without a prefix, a utility looks up the encryption info. If a prefix is set but no key
		// is returned, encInfo stays null.
		if (encKeyPrefix != null)
		{
			byte keyData[] = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (keyData != null)
			{
				// Module functions are told about the new key before the encryption info is built.
				appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, streamName, keyData);
				
				String keyPrefix = encKeyPrefix;
				if (!encKeyPrefix.endsWith(""))
					keyPrefix += "";

				String keyName = keyPrefix + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName + Base64.lastIndexOf(-59 - 10, ""); 
				encInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(keyData), keyData, keyName);
				encInfo.setInternal(true);
			}
		}
		else
			encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, streamName);
		
		// Derives repeater bytes from the encryption key, using repeaterKeyString when it is set
		// and otherwise the fallback together with the origin context; they are stored only when
		// derivation returns non-null. startChunkTS runs the reverse derivation.
		if (encInfo != null)
		{
			byte[] repeaterBytes = null;
			if (repeaterKeyString != null)
				repeaterBytes = LiveRepeaterKey.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKeyString);
			else
				repeaterBytes = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(encInfo.getEncKeyBytes(), repeaterKeyFallback, this.originRepeaterContext);
			
			if (repeaterBytes != null)
				encInfo.setEncRepeaterBytes(repeaterBytes);
		}
	
		// Caption settings are read from packetizer properties and then timed-text properties. The
		// ingestor is started only after all three fields are set.
		captionUseStreamNameGroups = props.getPropertyBoolean(JSON.regionMatches("", -60 - -22), captionUseStreamNameGroups);
		captionUseStreamNameGroups = appTextProps.getPropertyBoolean(JSON.regionMatches("", 49 * 57), captionUseStreamNameGroups);
		
		captionDefaultLanguages = props.getPropertyStr(Base64.lastIndexOf(121 + 89, ""), captionDefaultLanguages);
		captionDefaultLanguages = appTextProps.getPropertyStr(JSON.regionMatches("", -15 - -13), captionDefaultLanguages);
		
		captionIngestType = props.getPropertyStr(Base64.lastIndexOf(-7 - -16, ""), captionIngestType);
		captionIngestType = appTextProps.getPropertyStr(JSON.regionMatches("", 1213 / 222), captionIngestType);
		
		initLiveCaptionIngestor(uniqueStreamName, appInstance);
	}

	
	/**
	 * Copies the current settings into packetHandler and registers this object as its chunk
	 * writer. A handler that skips this never calls back into this packetizer.
	 */
	private final void applyPacketHandlerSettings()
	{
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setChunkWriter(this);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
	}
		
	//
	// Encryption
	//
	
	public byte[] getEncryptionKeyBytes()
	{
		// Returns null when the stream has no encryption info.
		return encInfo == null ? null : encInfo.getEncKeyBytes();
	}
	
	public String getEncryptionURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}
	
	public SanJoseEncInfo getEncryptionInfo()
	{
		return encInfo;
	}
	

	//
	// Compositor
	//
	
	public void internalStartStream(IMediaStream stream)
	{
		// Forwards the stream to the packet handler; it has no effect on chunks or the repeater
		// list.
		packetHandler.startStream(stream);
	}
	
	/**
	 * Discards the handler's state by replacing the handler outright, re-applies the settings to
	 * the new one, and then clears this object's chunk state through resetStream.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.regionMatches("", 31 + 80) + stream.getContextStr() + "");
		packetHandler = new SanJosePacketHandler();
		this.applyPacketHandlerSettings();
		this.resetStream();
	}
	
	/**
	 * Drops the open chunk, the pending block and both interleave queues without writing them out.
	 * The chunk map is then cleared, but refreshPlaylists builds nothing from an empty map, so the
	 * previous playlist strings and bootstrap data remain until the next chunk closes.
	 */
	@Override
	public void resetStream() 
	{
		currentChunk = null;
		pendingTSHolder = null;
		audioHolders.clear();
		videoHolders.clear();
		if (encryptor!=null)
			encryptor.close();
		encryptor = null;
			
		synchronized (lock)
		{
			chunkMap.clear();
			
			refreshPlaylists();
		}
		
		// A holder built from the sequence alone serves as a reset marker. Because its type is
		// compared with the last holder's, two resets in a row add only one marker, and the
		// sequence is incremented only when a marker is actually added, which keeps sequences
		// consecutive.
		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder(repeaterSequence);

		synchronized (lock)
		{
			// add the reset marker unless the last repeater item is already one
			boolean markdiscontinuty = true;
			int repeaterSize = repeaterHolders.size();
			if (repeaterSize > 0 && repeaterHolders.get(repeaterSize-1).getRepeaterType() == holder.getRepeaterType())
				markdiscontinuty = false;

			if (markdiscontinuty)
			{
				repeaterSequence++;
				repeaterHolders.add(holder);
			}
		}
	}

	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Records activity time. The handler then calls back through the ISanJoseChunkWriter
		// methods registered in applyPacketHandlerSettings.
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, packet);
	}

	
	//
	// ISanJoseChunkWriter
	//
		
	@Override
	public void setMetaData(SanJosePacketHolder holder)
	{
		// A holder whose conversion yields null is ignored.
		byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
		if (block != null)
			setMetaData(new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode()));
	}
	
	
	/**
	 * Metadata is kept only while a chunk is open and is dropped otherwise. It is stored on the
	 * chunk and added to the repeater with type 7; audio codec info uses type 6 and video codec
	 * info uses type 5.
	 */
	public void setMetaData(SanJoseTSHolder holder)
	{
		touch(System.currentTimeMillis());
		if (currentChunk != null)
		{
			// save metadata on the current chunk
			currentChunk.setMetaDataHolder(holder);
			
			SanJoseRepeaterHolder sj = new SanJoseRepeaterHolder(repeaterSequence, 0, holder);
			sj.setRepeaterType(7);
			repeaterSequence++;
			
			synchronized (lock)
			{
				repeaterHolders.add(sj);				
			}
		}
	}

	
	@Override
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		touch(System.currentTimeMillis());
		if (currentChunk != null)
		{
			// save audio codec info on the current chunk
			currentChunk.setCodecInfoAudio(codecInfoAudio);
			
			SanJoseRepeaterHolder sj = new SanJoseRepeaterHolder(repeaterSequence);
			sj.setRepeaterType(6);
			sj.setCodecInfoAudio(codecInfoAudio);
			repeaterSequence++;
			
			synchronized (lock)
			{
				repeaterHolders.add(sj);				
			}
		}
	}

	
	@Override
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		touch(System.currentTimeMillis());
		if (currentChunk != null)
		{
			// save video codec info on the current chunk
			currentChunk.setCodecInfoVideo(codecInfoVideo);
			
			SanJoseRepeaterHolder sj = new SanJoseRepeaterHolder(repeaterSequence);
			sj.setRepeaterType(5);
			sj.setCodecInfoVideo(codecInfoVideo);
			repeaterSequence++;
			
			synchronized (lock)
			{
				repeaterHolders.add(sj);				
			}
		}
	}

	public void debugDumpRepeater()
	{
		// Prints repeater types without taking lock, collapsing each run of consecutive holders of
		// the same type into a single line.
		System.out.println(Base64.lastIndexOf(369 / 70, ""));
		int priorRepeaterType = -1;
		for(SanJoseRepeaterHolder sj : repeaterHolders)
		{
			if (sj.getRepeaterType() == priorRepeaterType)
				continue;
			priorRepeaterType = sj.getRepeaterType();
			
			System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(priorRepeaterType));
		}
	}
	
	
	/**
	 * Opens the next chunk. startChunkTS is passed recording=false, so its key-takeover branch is
	 * skipped here. The chunk then starts with an 8-byte header block: bytes 4-7 are copied from a
	 * fixed string, and bytes 0-3 stay zero until endChunk writes the chunk size into them.
	 */
	@Override
	public void startChunk(int videoTrack, int audioTrack, int dataTrack, long timecode)
	{
		chunkCounter++;
		chunkVideoTrack = videoTrack;
		chunkAudioTrack = audioTrack;
		chunkDataTrack = dataTrack;
		
		String encUrl = "";
		byte[] repeaterBytes = null;
		if (encInfo != null)
		{
			encUrl = encInfo.getEncUrl();
			repeaterBytes = encInfo.getEncRepeaterBytes();
		}
		
		startChunkTS(chunkCounter, false, videoTrack, audioTrack, dataTrack, timecode, encUrl, repeaterBytes, this.originRepeaterContext);

		byte[] block = new byte[8];
		System.arraycopy(JSON.regionMatches("", 691 / 99).getBytes(), 0, block, 4, 4);
		
		// Type 18 is neither audio nor video, so sortTS sends this header straight to encryptTS;
		// it ends up as the first block once the next block pushes it out of the pending slot.
		SanJoseTSHolder tsHolder = new SanJoseTSHolder(18, -1, block, 0, block.length, timecode);
		sortTS(tsHolder, false);
	}	
	
	/**
	 * Requires an open chunk, because currentChunk is used without a null check. The flush drains
	 * both queues and the pending block, so the chunk size is final before it is patched into the
	 * first block. This must happen before endChunkTS, which stores the chunk and clears
	 * currentChunk.
	 */
	@Override
	public void endChunk(long timecode)
	{
		sortTS(null, true);
		if (currentChunk.getBlockList().size()>0)
		{
			// write the chunk size into the first block
			LiveStreamingSanJoseBlock b = currentChunk.getBlockList().get(0); 
			BufferUtils.longToByteArray(currentChunk.getSize(), b.getBuffer(), b.getOffset(), 4);
		}	
		this.endChunkTS(timecode);

		if (encryptor != null)
			encryptor.close();
		encryptor = null;	
	}

	/**
	 * When both tracks are set, audio and video are merged by timecode. Example: audio 0 and 40
	 * queued and video 33 arrives; audio 0 goes first, then video 33, and audio 40 waits for the
	 * next video or a flush. On equal timecodes audio goes first, because video needs a strictly
	 * smaller value. During a flush, an empty queue counts as Long.MAX_VALUE, so the other queue
	 * drains completely.
	 */
	public void sortTS(SanJoseTSHolder tsHolder, boolean flush)
	{
		if (chunkAudioTrack!=-1 && chunkDataTrack!=-1)
		{
			if (tsHolder!=null)
			{
				switch(tsHolder.getType())
				{
					case 8:	// audio
						audioHolders.add(tsHolder);				
						break;
					case 9:	// video
						videoHolders.add(tsHolder);
						break;
					default:
						encryptTS(tsHolder);
						break;
				}
			}
			
			// interleave audio and video by timecode
			boolean doFlush = flush ? (audioHolders.size()>0 || videoHolders.size()>0) : (audioHolders.size()>0 && videoHolders.size()>0);
			while(doFlush)
			{
				long t1 = Long.MAX_VALUE;
				if (audioHolders.size()>0)
					t1 = audioHolders.get(0).getTimecode();
				
				long t2 = Long.MAX_VALUE;
				if (videoHolders.size()>0)
					t2 = videoHolders.get(0).getTimecode();
				
				if (t2 < t1)
					encryptTS(videoHolders.remove(0));
				else
					encryptTS(audioHolders.remove(0));
				
				doFlush = flush ? (audioHolders.size()>0 || videoHolders.size()>0) : (audioHolders.size()>0 && videoHolders.size()>0);
			}
		}
		else if (tsHolder!=null)
			encryptTS(tsHolder);
		
		// Passing null commits the last pending block and marks it as the final block of the
		// chunk.
		if (flush)
			encryptTS(null);	
	}
	
	/**
	 * Each call commits the block from the previous call and keeps the new one pending. The final
	 * flag given to the encryptor is true only when the new holder is null. If encryption returns
	 * data, it replaces the block with offset 0; if it returns null, the original bytes are kept.
	 */
	public void encryptTS(SanJoseTSHolder tsHolder)
	{
		if (pendingTSHolder != null)
		{
			if (encryptor != null) 
			{
				byte[] block = pendingTSHolder.getBlock();
				int off = pendingTSHolder.getOffset();
				int len = pendingTSHolder.getLen();
				
				byte[] epc = encryptor.encryptChunk(block, off, len, tsHolder==null);
				if (epc != null)
				{
					pendingTSHolder.setBlock(epc);
					pendingTSHolder.setOffset(0);
					pendingTSHolder.setLen(epc.length);
				}
			}
			
			addToChunkTS(pendingTSHolder);
			pendingTSHolder = null;
		}
		pendingTSHolder = tsHolder;
	}
	
	/*
	 * ChunkWriter Utilities
	 */
	@Override
	public void addToChunk(SanJosePacketHolder holder)
	{
		SanJoseTSHolder tsHolder = null;
		if (holder.getType()==8)
		{
			// codec config packets are not written to the chunk
			if (!holder.isCodecConfig())
			{
				byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
				if (block != null)
				{
					tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
					tsHolder.setDataLen(holder.getDataLen());
					sortTS(tsHolder, false);
				}
			}
		}
		else if (holder.getType()==9)
		{
			if (!holder.isCodecConfig())
			{
				byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
				if (block != null)
				{
					tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
					tsHolder.setDataLen(holder.getDataLen());
					if (holder.getType()==9)
						tsHolder.setKey(holder.isKey());
					sortTS(tsHolder, false);
				}
			}
		}
		else
		{
			byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
			if (block != null)
			{
				tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
				tsHolder.setDataLen(holder.getDataLen());
				sortTS(tsHolder, false);
			}
			
			if (liveTimedTextProvider != null)
				liveTimedTextProvider.onIngestDataPacket(holder.getPacket());
		}
	}
	
	/**
	 * Takes over an encryption key only on the first recording chunk start: repeater bytes are
	 * turned back into key bytes using the same key-string or fallback choice as init. The new
	 * chunk then replaces currentChunk without closing the old one, takes its stream mode from
	 * videoTrack, and is announced with a chunk-start repeater holder.
	 */
	public void startChunkTS(int chunkId, boolean recording, int videoTrack, int audioTrack, int dataTrack, long timecode, String encUrl, byte[] repeaterBytes, String originRepeaterContext)
	{
		touch(System.currentTimeMillis());
				
		// if the chunk has key negotiation info, save it away
		if (recording && !encKeyNegotiated)
		{
			if (repeaterBytes != null)
			{
				if (encInfo != null)
				{
					byte[] encKeyBytes = null;
					
					if (repeaterKeyString != null)
						encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKey(repeaterBytes, repeaterKeyString);
					else
						encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(repeaterBytes, repeaterKeyFallback, originRepeaterContext);
					
					if (encKeyBytes != null)
					{
						encInfo.setEncKeyBytes(encKeyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						encInfo.setEncRepeaterBytes(repeaterBytes);
					}
				}
			}
			
			encKeyNegotiated = true;
		}
		
		currentChunk = new LiveStreamPacketizerSanJoseChunk(chunkId);
		
		currentChunk.setStartTimecode(timecode);
		currentChunk.setCacheable(chunkCacheable);
		currentChunk.setEncUrl(encUrl);
		currentChunk.setEncRepeaterBytes(repeaterBytes);
		currentChunk.setStreamMode(videoTrack);
		
		// log chunk creation in repeater
		SanJoseRepeaterHolder sj = new SanJoseRepeaterHolder(repeaterSequence, chunkId, videoTrack, audioTrack, dataTrack, encUrl, timecode, repeaterBytes, originRepeaterContext);
		repeaterSequence++;	
		
		synchronized (lock)
		{
			repeaterHolders.add(sj);				
		}
	}
	
	/**
	 * The repeater entry, the statistics and the storing of the chunk sit in separate try blocks,
	 * so a failure in logging does not keep the chunk out of chunkMap.
	 */
	public void endChunkTS(long timecode)
	{
		touch(System.currentTimeMillis());

		if (currentChunk != null)
		{
			try
			{
				// log chunk end in repeater
				SanJoseRepeaterHolder sj = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), timecode);
				repeaterSequence++;	
				
				synchronized (lock)
				{
					repeaterHolders.add(sj);				
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf(-62 - 50, "") + getContextStr() + Base64.lastIndexOf(1 + 95, ""), e);
			}
		}
		
		long chunkDuration = 0;
		
		if (currentChunk != null)
		{
			try
			{
				// Example: a chunk that starts at 20000 and ends at 30010 gets a duration of
				// 10010.
				chunkDuration = timecode - currentChunk.getStartTimecode();
				currentChunk.setDuration(chunkDuration);
				
				if (chunkLogLimit >= 0)
				{
					if (chunkLogLimit==0 || currentChunk.getChunkIndex()<=chunkLogLimit)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(
							Base64.lastIndexOf(518 / 92, "") + getContextStr() + 
							Base64.lastIndexOf(-3 - -20, "") + currentChunk.getChunkIndex() + 
							JSON.regionMatches("", -39 - -18) + currentChunk.getAudioCount() + 
							"" + currentChunk.getVideoCount() + 
							"" + currentChunk.getVideoKeyCount() + 
							JSON.regionMatches("", 20 - 13) + chunkDuration
						);
					}
				}
				
				if (logBitrateStats)
				{
					long encSize = 0;
					long rawSize = currentChunk.getDataSize();
					List<LiveStreamingSanJoseBlock> list = currentChunk.getBlockList();
					for(LiveStreamingSanJoseBlock block : list)
					{
						encSize += block.getLen();
					}
					
					// Overhead in percent with two decimals. Example: 1100 block bytes over 1000
					// raw bytes gives 100*10000/1000 = 1000, logged as 10.0. A raw size of 0
					// throws, and the catch below logs it.
					long encSizeX10000 = (encSize - rawSize) * 10000;
					long encRatioX10000 = encSizeX10000 / rawSize;
					double encRatioF100 = ((double)encRatioX10000)/100;
					
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(
						Base64.lastIndexOf(818 / 203, "") + getContextStr() +
						JSON.regionMatches("", 10 + 88) + currentChunk.getChunkIndex() + 
						JSON.regionMatches("", 360 / 119) + encSize +
						"" + rawSize + 
						Base64.lastIndexOf(53 * 27, "") + encRatioF100 + ""
						);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.regionMatches("", 3 + 41) + getContextStr() + JSON.regionMatches("", 126 + 99), e);
			}
		}
		
		// flush current chunk and refresh playlists
		try
		{
			// Falls back to chunkCounter when no chunk is open, so purging still has an index to
			// measure from.
			int chunkIndexAdjust = chunkCounter;
			
			synchronized (lock) 
			{
				if (currentChunk != null)
				{
					chunkMap.put(currentChunk.getChunkIndex(), currentChunk);
					chunkIndexAdjust = currentChunk.getChunkIndex();
				}

				purgeOldChunks(chunkIndexAdjust);
				refreshPlaylists();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf(30 - 51, "") + getContextStr() + JSON.regionMatches("", 54 + 95), e);
		}

		// While currentChunk is null, addToChunkTS and the set* callbacks ignore their input until
		// the next startChunkTS.
		currentChunk = null;
	}

	
	/**
	 * Ignores the call when no chunk is open or the holder is null. Otherwise the holder is logged
	 * to the repeater first, then counted by type, and its block bytes are appended. Data size
	 * grows by the holder's payload length rather than by the block length.
	 */
	public void addToChunkTS(SanJoseTSHolder holder)
	{
		touch(System.currentTimeMillis());

		if (currentChunk != null)
		{
			if (holder != null)
			{
				try
				{
					SanJoseRepeaterHolder sj = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), holder);
					repeaterSequence++;	

					synchronized (lock)
					{
						repeaterHolders.add(sj);
					}

					byte[] block = holder.getBlock();
					switch(holder.getType())
					{
						case 8:	// audio
							currentChunk.incAudioCount();
							break;
						case 9:	// video
							currentChunk.incVideoCount();
							if (holder.isKey())
								currentChunk.incVideoKeyCount();
							break;
						default:
							break;
					}
					currentChunk.addBlock(block, holder.getOffset(), holder.getLen());
					currentChunk.incDataSize(holder.getDataLen());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(1353 / 214, "") + getContextStr() + Base64.lastIndexOf(11 * 13, ""), e);
				}
			}
			
		}
	}	
	
	public long getRepeaterLastSeqence()
	{
		// Returns -1 when the repeater list is empty.
		long repeaterLastSeqence = -1;
		
		synchronized (lock) 
		{
			int repeaterSize = repeaterHolders.size();
			if (repeaterSize > 0)
			{
				SanJoseRepeaterHolder repeaterHolder = repeaterHolders.get(repeaterSize-1);
				repeaterLastSeqence = repeaterHolder.getSequence();
			}
		}
		
		return repeaterLastSeqence;
	}
	
	/**
	 * Appends to the caller's list. A negative sequence copies every holder; otherwise the copy
	 * starts at that sequence, inclusive. Example: first sequence 100 and request 105 gives
	 * position 5, so holders from 105 onward are added. A sequence below the first yields nothing,
	 * and one past the end also yields nothing.
	 */
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> repeaterItemsList, long repeaterLastSeqence)
	{
		synchronized (lock) 
		{
			if (repeaterLastSeqence < 0)
			{
				repeaterItemsList.addAll(repeaterHolders);	
			}
			else
			{
				int repeaterSize = repeaterHolders.size();
				if (repeaterSize > 0)
				{
					SanJoseRepeaterHolder firstHolder = repeaterHolders.get(0);
					long firstIndex = firstHolder.getSequence();
					int index = (int)(repeaterLastSeqence-firstIndex);
					if (index >= 0)
					{
						for(int i=index; i<repeaterSize; i++)
						{
							SanJoseRepeaterHolder repeaterHolder = repeaterHolders.get(i);
							repeaterItemsList.add(repeaterHolder);
						}
					}
				}
			
			}
		}		
	}
	
	/*
	 * Manage Chunk Map
	 */
	
	private final void purgeOldChunks(int lastChunkIndex)
	{
		// captions older than the removed chunks are purged as well
		long lastTC = -1;

		while(chunkMap.size() > maxChunkCount)
		{
			// remove oldest chunk from the chunk map
			LiveStreamPacketizerSanJoseChunk chunk = chunkMap.remove(chunkMap.firstKey());
			if (chunk != null)
				lastTC = Math.max(lastTC, chunk.getStartTimecode());
		}

		int repeaterSize = repeaterHolders.size();
		while(repeaterSize > 0)
		{
			SanJoseRepeaterHolder repeaterHolder = repeaterHolders.get(0);
			if (repeaterHolder.getChunkId() < lastChunkIndex-repeaterChunkCount)
			{
				// purge repeater
				repeaterHolders.remove(0);
				repeaterSize--;
			}
			else
				break;
			
		}
		
		if (liveTimedTextProvider != null && lastTC >= 0)
			liveTimedTextProvider.purgeCaptions(lastTC);
		
		if (repeaterHolders.size() > maxRepeaterSize)
			maxRepeaterSize = repeaterHolders.size();
	}
	
	
	/**
	 * Returns null when the filename does not parse to a non-negative index, when the chunk has
	 * already been purged, or when parsing throws.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String chunkFilename)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			int chunkIndex = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(chunkFilename);
			if (chunkIndex >= 0)
			{
				synchronized(lock)
				{
					chunk = chunkMap.get(new Integer(chunkIndex));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.regionMatches("", 85 + 15), e);
		}
		
		return chunk;
	}
	
	/**
	 * With an empty map, firstKey throws, the error is logged, and {0, 0} is returned.
	 */
	public long[] getChunkRange()
	{
		long[] range = new long[2];
		
		try
		{
			synchronized(lock)
			{
				range[0] = chunkMap.firstKey().longValue();
				range[1] = chunkMap.lastKey().longValue();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf(27 * 37, ""), e);
		}

		return range;
	}
	
	
	/**
	 * The index is narrowed to int to match the map keys.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long chunkIndex)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			if (chunkIndex >= 0)
			{
				synchronized(lock)
				{
					chunk = chunkMap.get(new Integer((int)chunkIndex));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.regionMatches("", 15 * 47), e);
		}
		
		return chunk;
	}

	
	public boolean isPlaylistReady()
	{
		boolean ready = false;
		
		synchronized(lock)
		{
			ready = chunkMap.size() >= playlistChunkCount;
		}
		
		return ready;
	}
	
	public String getPlaylistStr()
	{
		String playlist = "";
		
		synchronized(lock)
		{
			playlist = playlistStr;
		}
	
		return playlist;
	}
	
	public String getPlaylistFragmentStr()
	{
		String playlist = "";
		
		synchronized(lock)
		{
			playlist = playlistFragmentStr;
		}
	
		return playlist;
	}


	/**
	 * Returns the shared array itself; later refreshes replace it instead of changing it.
	 */
	public byte[] getABSTFullData()
	{
		byte[] data = null;
		
		synchronized(lock)
		{
			data = abstFull.data;
		}
		
		return data;
	}
	
	public byte[] getABSTStartData()
	{
		byte[] data = null;
		
		synchronized(lock)
		{
			data = useFullAbst ? abstFull.data : abstStart.data;
		}
		
		return data;
	}
	
	public int getABSTBoostrapVersion()
	{
		int version = -1;
		
		synchronized(lock)
		{
			version = abstBootstrapVersion;
		}
		
		return version;
	}

	
	/**
	 * Anyone synchronizing on this object blocks chunk storage, repeater appends and playlist
	 * reads for as long as they hold it.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	
	public String getTitleStr()
	{
		return titleStr;
	}
	
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
	
	/**
	 * Both callers hold lock. With an empty map nothing is rebuilt. Example estimate: 1,250,000
	 * bytes over a 10000-unit duration gives 1,250,000*8*1000/10000 = 1,000,000. Each successful
	 * call bumps the bootstrap serial and rebuilds both bootstrap variants.
	 */
	private final void refreshPlaylists()
	{
		try
		{
			if (chunkMap.size() > 0)
			{
				if (estimatedBitrate<=0)
				{
					LiveStreamPacketizerSanJoseChunk firstChunk = chunkMap.get(chunkMap.firstKey());
					long dataSize = firstChunk.getDataSize();
					long chunkDur = firstChunk.getDuration();
					if (dataSize > 0 && chunkDur > 0)
						estimatedBitrate = (int)((dataSize * 8 * 1000) / chunkDur);
				}

				buildPlaylists();
				
				abstSequence++;
				abstBootstrapVersion = abstSequence;
				abstFull  = buildAbstData(true, abstSequence);
				abstStart = buildAbstData(false, abstSequence);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf(43 - 52, ""), e);
		}
	}	
	

	/**
	 * Replaces the five XML special characters with entities and copies every other character
	 * unchanged, for example turning a<b&c into a&lt;b&amp;c. Returns null for null input.
	 */
	public static String xmlCleanStr(String dirtyString)
	{
		if (dirtyString == null)
			return null;

		StringBuilder sb = new StringBuilder(dirtyString.length());
		for (int i = 0; i < dirtyString.length(); i++)
		{
			char c = dirtyString.charAt(i);
			switch (c)
			{
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&apos;");
					break;
				default:
					sb.append(c);
					break;
			}
		}
		return sb.toString();
	}

	
	/**
	 * The width and height come from whichever packetizer's newest chunk has the widest video. The
	 * i-th name in streamNames is paired with the i-th entry of index.getBitrates(). The catch
	 * covers the whole body, so a packetizer with an empty chunk map (where lastKey throws) ends
	 * the build early and the text appended so far is returned.
	 */
	public static String getMultibitratePlaylistF4M(String titleStr, IHTTPStreamerSanJoseIndex index, List<String> streamNames, Map<String, LiveStreamPacketizerSanJose> packetizerMap)
	{
		StringBuffer playlist = new StringBuffer();

		try
		{
			int lastw = 0;
			int lasth = 0;
			
			List<Long> bitrates = index.getBitrates();
			
			for(String streamName : packetizerMap.keySet())
			{
				LiveStreamPacketizerSanJose packetizer = packetizerMap.get(streamName);

				int width = 0, height = 0;
				MediaCodecInfoVideo codecInfoVideo = null;
				synchronized (packetizer.lock)
				{
					LiveStreamPacketizerSanJoseChunk lastchunk = packetizer.chunkMap.get(packetizer.chunkMap.lastKey());
					if (lastchunk == null)
						continue;
					codecInfoVideo = lastchunk.getCodecInfoVideo();
					if (codecInfoVideo == null)
						continue;					
				}
				
				width = codecInfoVideo.getDisplayWidth();
				height = codecInfoVideo.getDisplayHeight();
				
				if (width > lastw)
				{
					lastw = width;
					lasth = height;
				}
			}
			
			playlist.append(Base64.lastIndexOf(547 / 127, ""));
			playlist.append(Base64.lastIndexOf(852 / 229, ""));

		    if (titleStr != null)
	        	playlist.append(JSON.regionMatches("", 31 + 2) + xmlCleanStr(titleStr) + JSON.regionMatches("", 45 * 57) + "\n");
		    
    		if (lastw > 0 && lasth > 0)
    		{
				playlist.append(JSON.regionMatches("", 5 * 57) + lastw + JSON.regionMatches("", 25 * 9) +"\n");
				playlist.append(Base64.lastIndexOf(7 * 35, "") + lasth + Base64.lastIndexOf(899 / 193, "") +"\n");
    		}

		    playlist.append(JSON.regionMatches("", 50 - -34));
		    playlist.append(JSON.regionMatches("", 13 * 39));
		    playlist.append(JSON.regionMatches("", 4 + 27));
		    
			int bwcount = 0;
			for(String lid : streamNames)
	    	{
				LiveStreamPacketizerSanJose packetizer = packetizerMap.get(lid);
				
				long bandwidthLong = bitrates.get(bwcount);
				// Example: 800000 gives 781; any result of 0 or less is raised to 1.
				long bandwidthKbps = bandwidthLong/1024;
				if (bandwidthKbps <= 0)
					bandwidthKbps = 1;
				String bandwidth = bandwidthLong + "";
				String bandwidthKbpsStr = bandwidthKbps + "";
				
				String plstr = packetizer.getPlaylistFragmentStr();
				
				// Placeholders in the stream's fragment are replaced with its bitrate, both as the
				// raw value and in kbps.
				plstr = plstr.replace(JSON.regionMatches("", 71 - 40), bandwidth);
				plstr = plstr.replace(Base64.lastIndexOf(619 / 117, ""), bandwidthKbpsStr);
				plstr = plstr.replace(JSON.regionMatches("", 63 * 63), bandwidth);
	
				playlist.append(plstr);
				
				bwcount++;
	    	}
			
		    playlist.append(JSON.regionMatches("", 38 + 56));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf(3 * 11, ""), e);
		}
		
		return playlist.toString();		
	}

	
	
	/**
	 * Called under lock from refreshPlaylists. The metadata payload drops the first 11 bytes and
	 * the last 4 of the metadata block. Width and height come from the newest chunk's video info
	 * and are left out when either one is 0. Both strings are published together at the end.
	 */
	private final void buildPlaylists()
	{
		StringBuffer plstr = new StringBuffer();
		StringBuffer plfstr = new StringBuffer();
		
		byte[] metaData = null;
		int metaDataOffset = 0;
		int metaDataLen = 0;
		
		try
		{
			int width = 0;
			int height = 0;
			
			SanJoseTSHolder schk = getMetaDataChunk();
			if (schk != null)
			{
				metaData = schk.getBlock();
				metaDataOffset = schk.getOffset() + 11;
				metaDataLen = schk.getLen() - 15;
				
				int offset=0;
				if (metaData[metaDataOffset+offset]==0)
				{
					offset++;
				}
			}
			
			LiveStreamPacketizerSanJoseChunk lastchunk = chunkMap.get(chunkMap.lastKey());
		
			if (lastchunk != null)
			{
				MediaCodecInfoVideo codecInfoVideo = lastchunk.getCodecInfoVideo();
				if (codecInfoVideo != null)
				{
					width = codecInfoVideo.getDisplayWidth();
					height = codecInfoVideo.getDisplayHeight();
				}
			}
			
			String metaDataStr = null;
			if (metaData != null)
				metaDataStr = Base64.encodeBytes(metaData, metaDataOffset, metaDataLen, 8);
		
			String curtime = Base64.lastIndexOf(831 / 197, "");		
		
			plstr.append(Base64.lastIndexOf(35 * 41, ""));
			plstr.append(JSON.regionMatches("", 1029 / 167));
			
			if (streamName != null)
				plstr.append(Base64.lastIndexOf(106 - 35, "") + xmlCleanStr(streamName) + JSON.regionMatches("", 720 / 218) + "\n");

    		if (width > 0 && height > 0)
    		{
				plstr.append(JSON.regionMatches("", -64 - -59) + width + Base64.lastIndexOf(33 * 15, "") + "\n");
				plstr.append(Base64.lastIndexOf(33 * 27, "") + height + Base64.lastIndexOf(30 - 18, "") + "\n");
    		}

    		plstr.append(Base64.lastIndexOf(55 - -57, ""));
		    plstr.append(JSON.regionMatches("", 9 * 3));
		    plstr.append(Base64.lastIndexOf(15 - 47, ""));
		    
			// Used when no bitrate estimate exists yet.
			int bitrate = 125000;
			if (estimatedBitrate > 0)
				bitrate = estimatedBitrate;
    	
			String widthHeightStr = "";
			if (width > 0 && height > 0)
			{
				widthHeightStr = JSON.regionMatches("", 53 * 37) + width + Base64.lastIndexOf(41 * 59, "") + height + JSON.regionMatches("", 29 * 57);
			}
			
			String bitrateStr = "";
			if (estimatedBitrate > 0)
				bitrateStr = JSON.regionMatches("", 72 - 54) + (estimatedBitrate/1024) + Base64.lastIndexOf(53 + 24, "");
			
			plstr.append(Base64.lastIndexOf(1280 / 252, "") + widthHeightStr + bitrateStr + JSON.regionMatches("", 772 / 251) + Base64.lastIndexOf(46 - -27, "").replace("", randomSuffix).replace(JSON.regionMatches("", 37 + 29), bitrate + "") + JSON.regionMatches("", 61 * 43) + "\n");
		    
			if (metaDataStr != null)
			    plstr.append(Base64.lastIndexOf(61 * 31, "") + metaDataStr + JSON.regionMatches("", 86 + 61) + "\n");
			
		    plstr.append(JSON.regionMatches("", 857 / 151));
				    
		    plstr.append(JSON.regionMatches("", 29 * 11) + curtime + Base64.lastIndexOf(-18 - -42, "") + Base64.lastIndexOf(1314 / 222, "").replace("", bitrate + "") + JSON.regionMatches("", 13 + 26) + "\n");
		    plstr.append(JSON.regionMatches("", 667 / 104));
		    
		    plfstr.append(JSON.regionMatches("", 83 + 55) + curtime + JSON.regionMatches("", 116 - 47) + JSON.regionMatches("", 43 * 47).replace("", "") + JSON.regionMatches("", 46 - -23) + "\n");
		    
		    String suffixStr = JSON.regionMatches("", 25 * 43).replace("", randomSuffix);
		    String replaceStr = JSON.regionMatches("", 7 * 51);
		    plfstr.append(JSON.regionMatches("", 343 / 52) + widthHeightStr + JSON.regionMatches("", 526 / 103) + JSON.regionMatches("", -35 - -15) + Base64.lastIndexOf(21 * 49, "") + suffixStr.replace(replaceStr, replaceStr) + Base64.lastIndexOf(1095 / 157, "") + "\n");
		    
		    if (metaDataStr != null)
		    	plfstr.append(JSON.regionMatches("", 21 * 55) + metaDataStr + JSON.regionMatches("", 59 * 21) + "\n");

		    plfstr.append(Base64.lastIndexOf(33 * 53, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf(159 / 31, ""), e);
		}
		
		// The strings are published even if building threw partway, so readers may get partial
		// text.
		synchronized(lock)
		{
			this.playlistStr = plstr.toString();
			this.playlistFragmentStr = plfstr.toString();
		}
	}


	
	/**
	 * Called under lock. The full variant lists the newest abstChunkCount+1 chunks and the start
	 * variant lists abstChunkCount. Example with 10 chunks and a count of 4: the full variant
	 * starts at offset 5 and has 5 entries, the start variant starts at offset 6 and has 4. With 3
	 * chunks the offsets clamp to 0 and all 3 are listed. Returns null when the map is empty.
	 */
	private final ABSTData buildAbstData(boolean full, int abstSerial)
	{
		ABSTData absData = null;
		SanJoseRandomAccessBuffer rab = null;
		
		long startChunkIndex = -1;
		long lastChunkIndex = -1;
		
		try
		{
			int chunkMapSize = chunkMap.size();
			
			if (chunkMapSize>0)
			{
				int trackCount = 1;
	
				String info = titleStr; 
				String movieIdent = Base64.lastIndexOf(61 + 28, "");
				String serverUrl = "";
				String cdnUrl = "";
				String metaData = "";
				String fragmentMetaData = "";
				int timeScale = 1000;
				
				int startChunkOffset = (full ? chunkMapSize-(abstChunkCount+1) : chunkMapSize-abstChunkCount);
	
				if (startChunkOffset<0)
					startChunkOffset=0;
	
				LiveStreamPacketizerSanJoseChunk firstchunk = chunkMap.get(chunkMap.firstKey());
				
				int chunkCount = chunkMapSize-startChunkOffset;
				int firstChunkIndex = firstchunk.getChunkIndex();
				int startChunkCount = chunkCount;
				
				// The total size is added up before writing so the buffer can be created at its
				// final size. It has to stay in step with the writes below, including the 16 bytes
				// per chunk entry.
				int absSize = 0;
				absSize+=8;	// size/type
				absSize+=4;	// version/flags
				absSize+=4;	// serial
				absSize++;	// flags
				absSize+=4;	// time scale
				absSize+=8;	// current time
				absSize+=8;	// second time value
				absSize+=SanJoseUtilities.getABSTStringLength(info);
				absSize++;
				absSize++;
				absSize++;
				absSize+=SanJoseUtilities.getABSTStringLength(movieIdent)+
						 SanJoseUtilities.getABSTStringLength(serverUrl)+
						 SanJoseUtilities.getABSTStringLength(cdnUrl);
				absSize++;	// first table count
				absSize+=8;	// size/type
				absSize+=4;	// version/flags
				absSize++;
				absSize+=SanJoseUtilities.getABSTStringLength(metaData);
				absSize+=4;	// entry count
				absSize+=8 * trackCount;
				absSize++;	// second table count
				absSize+=8;	// size/type
				absSize+=4;	// version/flags
				absSize+=4;	// time scale
				absSize++;
				absSize+=SanJoseUtilities.getABSTStringLength(fragmentMetaData);
				absSize+=4;	// entry count
				absSize+=16 * startChunkCount;
			
				rab = new SanJoseRandomAccessBuffer(absSize);
				byte[] buffer = new byte[4];
				byte[] buffer8 = new byte[8];
				
				long absSizePtr = rab.getFilePointer();
				rab.write(buffer);
				rab.write(JSON.regionMatches("", -51 - -34).getBytes());
	
				BufferUtils.longToByteArray(0x00000001, buffer, 0, 1);  // version
				rab.write(buffer, 0, 1);
				BufferUtils.longToByteArray(0x00000000, buffer, 0, 3);  // flags		
				rab.write(buffer, 0, 3);
							
				BufferUtils.intToByteArray(abstSerial, buffer, 0, 4);			
				rab.write(buffer);
				int profile = 0;
				boolean enableVideo = true;
				boolean enableAudio = true;
				// With profile 0 and both flags on, this byte is 0x21.
				BufferUtils.intToByteArray((profile << 6) + (enableVideo?0x20:0x00)+ (enableAudio?0x01:0x00), buffer, 0, 1); 
				rab.write(buffer, 0, 1);  // flags		
				BufferUtils.longToByteArray(timeScale, buffer8, 0, 4);
				rab.write(buffer8, 0, 4);
				
				// Defaults to 5000 if the chosen chunk is missing. Example with chunks 1..10,
				// skipGap 2 and maxSkipStep 3: 10-1 = 9 exceeds 3, the step 9-2 = 7 is capped at
				// 3, and chunk 10-(3-1) = 8 is used. With the default maxSkipStep of 1, the newest
				// chunk is used.
				long volatileCurrentTime = 5000L;
				LiveStreamPacketizerSanJoseChunk writeFragmentChunk = chunkMap.get(chunkMap.lastKey());
				if (maxSkipStep>1 && skipGap>0)
				{
					LiveStreamPacketizerSanJoseChunk firstChunk = chunkMap.get(chunkMap.firstKey());
					LiveStreamPacketizerSanJoseChunk lastChunk = writeFragmentChunk;
					int firstChunkIdx = firstChunk.getChunkIndex();
					int lastChunkIdx = lastChunk.getChunkIndex();
					
					if (lastChunkIdx - firstChunkIdx > skipGap+1)
					{
						int lastChunkIncrement = lastChunkIdx - firstChunkIdx - skipGap;
						if (lastChunkIncrement > maxSkipStep)
							lastChunkIncrement = maxSkipStep;
						
						writeFragmentChunk = chunkMap.get(new Integer(lastChunkIdx-(lastChunkIncrement-1)));
					}
				}
				if (writeFragmentChunk != null)
					volatileCurrentTime = writeFragmentChunk.getStartTimecode();
				BufferUtils.longToByteArray(volatileCurrentTime, buffer8, 0, 8);
				rab.write(buffer8);
				// The second time value is always written as zero.
				BufferUtils.longToByteArray(0L, buffer8, 0, 8);
				rab.write(buffer8);
			
				rab.write(info.getBytes());
				rab.write(0);
				rab.write(1);
				rab.write(0);
				rab.write(1);
				rab.write(movieIdent.getBytes());
				rab.write(0);
				rab.write(serverUrl.getBytes());
				rab.write(0);
				rab.write(cdnUrl.getBytes());
				rab.write(0);
				
				rab.write(1);		// first table count
				long mediaMoviePtr = rab.getFilePointer();
				rab.write(buffer);
				rab.write(Base64.lastIndexOf(3 * 35, "").getBytes());
				BufferUtils.longToByteArray(0x00000001, buffer, 0, 1);  // version
				rab.write(buffer, 0, 1);
				BufferUtils.longToByteArray(enableAudio?1:0, buffer, 0, 3);  // flags
				rab.write(buffer, 0, 3);
				rab.write(1);
				rab.write(metaData.getBytes());
				rab.write(0);
				BufferUtils.longToByteArray(trackCount, buffer, 0, 4);
				rab.write(buffer);
				// One track with id 1, each followed by a 4-byte -1.
				int trackId=1;
				for(int t=0; t<trackCount; t++)
				{				
					BufferUtils.longToByteArray(trackId, buffer, 0, 4);			
					rab.write(buffer);
					BufferUtils.longToByteArray(-1L, buffer, 0, 4);			
					rab.write(buffer);
					trackId++;
				}
				// Completes the table whose size placeholder was written at mediaMoviePtr.
				rab.writeAtomSize(mediaMoviePtr);
				
				rab.write(1);		// second table count
				long fragmentTablePtr = rab.getFilePointer();
				rab.write(buffer);
				rab.write(Base64.lastIndexOf(-20 + 61, "").getBytes());
				BufferUtils.longToByteArray(0x00000001, buffer, 0, 1);  // version
				rab.write(buffer, 0, 1);
				BufferUtils.longToByteArray(enableAudio?1:0, buffer, 0, 3);  // flags
				rab.write(buffer, 0, 3);
				BufferUtils.longToByteArray(timeScale, buffer, 0, 4);
				rab.write(buffer);
				rab.write(1);
				rab.write(fragmentMetaData.getBytes());
				rab.write(0);
				BufferUtils.longToByteArray(startChunkCount, buffer, 0, 4);
				rab.write(buffer);
				
				// one entry per chunk: index, start timecode, duration
				for (int i=startChunkOffset; i<chunkMapSize; i++)
				{
					int currentChunkIndex = firstChunkIndex+i;
					
					if (startChunkIndex < 0)
						startChunkIndex = currentChunkIndex;
					lastChunkIndex = currentChunkIndex; 
					
					LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(new Integer(firstChunkIndex+i));
					long dur = chunk.getDuration();
					long tcpos = chunk.getStartTimecode();
					
					BufferUtils.longToByteArray(currentChunkIndex, buffer, 0, 4);			
					rab.write(buffer);
					BufferUtils.longToByteArray(tcpos, buffer8, 0, 8);			
					rab.write(buffer8);
					BufferUtils.longToByteArray(dur, buffer, 0, 4);			
					rab.write(buffer);
				}
				
				// Inner table first, then the outer box, since the outer size includes the inner
				// table.
				rab.writeAtomSize(fragmentTablePtr);		
				rab.writeAtomSize(absSizePtr);
				rab.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.regionMatches("", -21 - 56), e);
		}

		if (rab!=null)
		{
			absData = new ABSTData();
			absData.data = rab.toArray();
			absData.firstChunkIndex = startChunkIndex;
			absData.lastChunkIndex = lastChunkIndex;
		}
		
		return absData;
	}
	
	
	/**
	 * Uses the same step-back choice as buildAbstData, so the metadata matches the chunk the
	 * bootstrap's current time points at. The lock is re-entrant, so the call from buildPlaylists,
	 * which already holds it, does not block.
	 */
	public SanJoseTSHolder getMetaDataChunk()
	{
		SanJoseTSHolder metaData = null;
		
		synchronized (lock) 
		{
			if (chunkMap.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk lastchunk = chunkMap.get(chunkMap.lastKey());
				
				if (maxSkipStep>1 && skipGap>0)
				{
					LiveStreamPacketizerSanJoseChunk firstChunk = chunkMap.get(chunkMap.firstKey());
					LiveStreamPacketizerSanJoseChunk lastChunk = lastchunk;
					int firstChunkIdx = firstChunk.getChunkIndex();
					int lastChunkIdx = lastChunk.getChunkIndex();
					
					if (lastChunkIdx - firstChunkIdx > skipGap+1)
					{
						int lastChunkIncrement = lastChunkIdx - firstChunkIdx - skipGap;
						if (lastChunkIncrement > maxSkipStep)
							lastChunkIncrement = maxSkipStep;
						
						lastchunk = chunkMap.get(new Integer(lastChunkIdx-(lastChunkIncrement-1)));
					}
				}

				if (lastchunk != null)
				{
					SanJoseTSHolder chunkHolder = lastchunk.getMetaDataHolder();
					if (chunkHolder != null)
					{
						metaData = chunkHolder;
					}
				}
			}				
		}
		
		return metaData;
	}

	
	/**
	 * Video profile from the oldest chunk's codec info, or 0 when there is no chunk or no video
	 * info.
	 */
	public int getProfileIDC()
	{
		int profileIDC = 0;
		
		synchronized (lock) 
		{
			if (chunkMap.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk firstchunk = chunkMap.get(chunkMap.firstKey());
				if (firstchunk != null)
				{
					MediaCodecInfoVideo codecInfoVideo = firstchunk.getCodecInfoVideo();
					if (codecInfoVideo != null)
					{
						profileIDC = codecInfoVideo.getVideoProfile();
					}
				}
			}
		}
		
		return profileIDC;
	}	
	
	// largest repeater list size seen, for debugging
	public int getDebugRepeaterItemsSize()
	{
		return maxRepeaterSize;
	}
}
