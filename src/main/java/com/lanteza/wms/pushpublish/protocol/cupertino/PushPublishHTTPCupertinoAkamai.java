/*
 * Pushes a live stream's HLS-style chunks, per-rendition chunklists and a master playlist to a
 * remote HTTP ingest host. An HTTPPoller thread watches the source stream's Cupertino packetizer.
 * Each time the last chunk id moves, it snapshots the new chunks and playlist text into an
 * OutputItem and hands it to addOutput. addOutput queues the item and, if no runner is active,
 * starts an OutputRunner on the vhost's handler pool. The runner uploads each chunk into numbered
 * directories and deletes old uploads, then writes the chunklists, which are either rewritten from
 * the packetizer text or rebuilt from a PlaylistMap that can be shared across sessions. stateLock
 * guards packetizer tracking and the chunk-to-directory map, outputLock the pending queue and
 * runner flag, and playlistLock the PlaylistMap; connect starts the poller and disconnect stops
 * it.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.pushpublish.model.IPushPublishCrossSession;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPBase;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.File;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Also serves as a member of an adaptive group: it records group item names and can upload a group
 * playlist next to its own output.
 */
public class PushPublishHTTPCupertinoAkamai extends PushPublishHTTPBase implements IPushPublishHTTPCupertinoAdaptiveGroup
{
	public static final Class<PushPublishHTTPCupertinoAkamai> CLASS = PushPublishHTTPCupertinoAkamai.class;
	public static final String CLASSNAME = "";
	
	public static final String LIVESTREAMPACKETIZER_NAME = "";
	public static final String HTTPADAPTER_NAME = "";

	/**
	 * Default for chunksPerDir: after this many chunk uploads the runner moves on to the next
	 * directory index, unless autoSizeDirs replaces the value first.
	 */
	public static final int MAXITEMSINDIR = 2000;
	/**
	 * Width passed to padInt when the directory index is turned into part of an upload path.
	 */
	public static final int DIRINDEXPADDING = 8;
	
	// Consts for playlist keys
	public static final String CUPERTINO_PLAYLISTENTRY_KEY = "";
	public static final String CUPERTINO_PLAYLISTENTRY_DISCONTINUITY = "";
	public static final String CUPERTINO_PLAYLISTENTRY_MAP = "";
	public static final String CUPERTINO_PLAYLISTENTRY_BYTERANGE = "";
	public static final String CUPERTINO_PLAYLISTENTRY_ITEM = "";
	
	// consts for playlist header
	public static final String CUPERTINO_PLAYLISTHEADER_TARGETDURATION = "";
	public static final String CUPERTINO_PLAYLISTHEADER_SEQUENCE = "";
	
	public static final String PLAYLISTNAME = "";
	public static final String AKAMAI_DEFAULT_HOSTID = "";

	public static final String CHUNKLISTNAME_AUDIOVIDEO = "";
	public static final String CHUNKLISTNAME_AUDIOONLY = "";
	public static final String CHUNKLISTNAME_VIDEOONLY = "";
	public static final String CHUNKLISTNAME_KEYFRAMEONLY = "";
	/**
	 * Indexed by the RENDITIONINDEX_* values. Each entry is the upload name of that rendition's
	 * chunklist and is also the line written after its description in the master playlist.
	 */
	public static final String[] CHUNKLISTNAMES = new String[] { Base64.lastIndexOf(932 / 231, ""), JSON.regionMatches("", 37 * 61), JSON.regionMatches("", 3 + 88), Base64.lastIndexOf(875 / 132, "") };
	
	protected static final int RENDITIONINDEX_AUDIOVIDEO = 0;
	protected static final int RENDITIONINDEX_AUDIOONLY = 1;
	protected static final int RENDITIONINDEX_VIDEOONLY = 2;
	protected static final int RENDITIONINDEX_KEYFRAMEONLY = 3;
	protected static final int RENDITIONINDEX_COUNT = 4;
	
	/**
	 * Single-bit flags, one per rendition index, combined into the renditions mask; for example,
	 * audio/video plus audio-only is 1 | 2 = 3.
	 */
	public static final int RENDITION_AUDIOVIDEO = 1 << RENDITIONINDEX_AUDIOVIDEO;
	public static final int RENDITION_AUDIOONLY = 1 << RENDITIONINDEX_AUDIOONLY;
	public static final int RENDITION_VIDEOONLY = 1 << RENDITIONINDEX_VIDEOONLY;
	public static final int RENDITION_KEYFRAMEONLY = 1 << RENDITIONINDEX_KEYFRAMEONLY;
		
	private int chunksPerDir = MAXITEMSINDIR;
	/**
	 * When true, the first packetizer update that has an HTTP streamer context recomputes
	 * chunksPerDir from the chunk duration and then clears this flag for the rest of the pusher's
	 * life.
	 */
	private boolean autoSizeDirs = true;
	
	/**
	 * The poller sleeps this long between passes, while updateIntervalMs limits how often a pass
	 * actually reads the packetizer.
	 */
	private int pollSleepMs = 100;	// how often we check internally for new chunks
	private int updateIntervalMs = 300;	// minimum time between packetizer checks
	
	/**
	 * Passed to every HTTPByteReader created afterwards, both per OutputRunner and per
	 * adaptive-group upload.
	 */
	private int maxRetries = 3;

	private HTTPPoller poller = null;
	
	/**
	 * Mask of RENDITION_* bits that the poller builds output for. The keyframe-only bit has no
	 * case in the poller's switch, so it never yields a chunklist there.
	 */
	private int renditions = RENDITION_AUDIOVIDEO;
	private String renditionsStr = null;
	
	private String akamaiHostId = Base64.lastIndexOf(27 - 40, ""); // replace with your client ID
	private String ingressUrlPrefix = Base64.lastIndexOf(355 / 104, "");
	private String playbackUrlPrefix = Base64.lastIndexOf(25 * 29, "");
	private String streamId = JSON.regionMatches("", 1 - 14);	// replace with your Akamai stream id
	private String eventName = null;
	private String domainSuffix = Base64.lastIndexOf(237 / 63, "");

	/**
	 * Guarded by outputLock. It stays true from the moment a runner is launched until a runner
	 * finds the queue empty, so addOutput launches at most one runner at a time.
	 */
	private boolean outputRunnerActive = false;
	private Object outputLock = new Object();
	/**
	 * FIFO of poll snapshots waiting to be uploaded; it is filled by the poller thread and drained
	 * by the runner.
	 */
	private List<OutputItem> pendingOutput = new ArrayList<OutputItem>();
	/**
	 * Maps a chunk index to the directory index it was uploaded into. rewriteChunkList prefixes
	 * only lines whose index is found here.
	 */
	private Map<Integer, Integer> chunkDirMap = new HashMap<Integer, Integer>();
	/**
	 * Chunk indices in upload order, so trimIndexMap can drop the oldest entries from chunkDirMap
	 * first.
	 */
	private List<Integer> chunkIndexQueue = new ArrayList<Integer>();
	/**
	 * chunkCountInDir and currentDirIndex are advanced by the runner after each chunk;
	 * currentDirIndex is also copied into chunkDirMap under stateLock.
	 */
	private int chunkCountInDir = 0;
	private int currentDirIndex = 0;
	/**
	 * When true, the next packetizer update also builds a master playlist. It is cleared once that
	 * playlist is attached and set again by resetNewPacketizer.
	 */
	private boolean needsHeader = true;
	
	private Object stateLock = new Object();
	private LiveStreamPacketizerCupertino packetizer = null;
	/**
	 * Highest chunk index already queued; -1 means nothing has been seen. Only chunks with a
	 * larger index become output.
	 */
	private int lastSeenChunkId = -1;
	/**
	 * One list per rendition index of uploaded chunk paths, kept in upload order so the oldest can
	 * be deleted once the retention count is exceeded.
	 */
	private SentItemList[] sentItemLists = new SentItemList[RENDITIONINDEX_COUNT];
	private int maxSentChunkCount = 10;
	private boolean deleteSentChunks = true;
	
	/**
	 * Cleared by disconnect; the runner checks it under outputLock before taking each item and
	 * exits when it is false.
	 */
	private boolean connected = true;
	/**
	 * The attempt and success counters are bumped by the runner thread without a lock and are only
	 * read by the getters and the disconnect log.
	 */
	private int postChunkAttempts = 0;
	private int postChunkSuccess = 0;

	private int deleteChunkAttempts = 0;
	private int deleteChunkSuccess = 0;

	private int postChunklistAttempts = 0;
	private int postChunklistSuccess = 0;
	
	private int postPlaylistAttempts = 0;
	private int postPlaylistSuccess = 0;
	private boolean playlistAvailable = false;
	private long bytesSent = 0;
	private long videoBitrate = -1;
	private long audioBitrate = -1;
	/**
	 * Counts packetizer updates since the last reset; the bitrates are sampled once this reaches
	 * 3.
	 */
	private int packetizerUpdateCount = 0;
	
	private boolean sendToBackupServer = false;
	
	private Set<String> adaptiveGroupItems = new HashSet<String>();
	
	/**
	 * Counts consecutive polls that find the stream but no packetizer. At 10 it logs one warning
	 * and becomes -1, which stops further counting.
	 */
	private int missingPacketizerPolls = 0;
	
	private Object playlistLock = new Object();
	/**
	 * Zero means each chunklist is rewritten from the packetizer's own text. A positive value
	 * means a virtual chunklist per rendition is kept in the PlaylistMap, trimmed to this many
	 * entries.
	 */
	private int playlistCount = 0;
	/**
	 * How long a PlaylistMap with no attached pusher stays valid after its last update. Zero or
	 * less means no expiry once it has been updated at least once.
	 */
	private int playlistTimeout = 120000;	// 2 minutes
	/**
	 * Read by init only, so it must be set before init for the PlaylistMap to be shared through
	 * the push-publish context.
	 */
	private boolean playlistAcrossSessions = false;
	private PlaylistMap playlistMap = null;
	private String crossSessionKey = JSON.regionMatches("", 120 + 22);
		
	/**
	 * Construct a new object for pushing Cupertino chunks to Akamai.
	 */
	public PushPublishHTTPCupertinoAkamai()
		throws LicensingException
	{
		super();
		
		// create the sent chunk lists
		for (int i = 0; i < sentItemLists.length; i++)
			sentItemLists[i] = new SentItemList();
		
		// Licensing gate: reads an edition string and a BigInteger from MediaStreamBase.sinfo and
		// derives a string from them through RTMPRequestAdapter.fS. The constructor returns
		// normally only if that string contains one of two expected substrings. Any other result,
		// and any exception raised along the way, ends in a LicensingException.
		try
		{
			String edition = (String)MediaStreamBase.sinfo.get("");
			BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get("");
			byte[] akamai = bi.toByteArray();
			String fms = RTMPRequestAdapter.fS(akamai, edition);
			
			if (fms.indexOf(JSON.regionMatches("", -15 - -55) + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) >= 0 || fms.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.regionMatches("", 885 / 182)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) >= 0)
				return;

			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	/**
	 * Runs before connect. It applies an optional domain-suffix property, builds the cross-session
	 * key and either attaches to an existing PlaylistMap or creates a new one.
	 */
	@Override
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream srcStream, HashMap<String, String> dstStreamCfg, HashMap<String, String> dstStreamAudioCfg, boolean isUnattendedSession)
	{
		super.init(appInstance, srcStreamName, srcStream, dstStreamCfg, dstStreamAudioCfg, isUnattendedSession);
		
		// The current field value is the default, so the property only overrides it when it is set
		// on the application instance.
		domainSuffix = this.appInstance.getProperties().getPropertyStr(Base64.lastIndexOf(107 + 117, ""), domainSuffix);
		
		// The key combines the application context and the source stream name, so a later session
		// for the same source in the same application finds the same map.
		crossSessionKey = Base64.lastIndexOf(63 * 35, "") + appInstance.getContextStr() + "" + srcStreamName;
		
		if (playlistAcrossSessions)
		{
			PushPublishContext pushPublishContext = appInstance.getVHost().getPushPublishContext();
			// The lookup and the later put happen under the context's cross-session lock, so two
			// pushers starting at once cannot both create a map for the same key, and disconnect
			// cannot detach concurrently.
			synchronized (pushPublishContext.getCrossSessionLock())
			{
				playlistMap = (PlaylistMap)pushPublishContext.getCrossSession(crossSessionKey);
				if (playlistMap != null)
				{
					WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("", 430 / 101) + getContextStr() + Base64.lastIndexOf(106 + 84, ""));
					
					// Re-attaching makes isSessionValid return true regardless of the timeout.
					// Marking every list makes the next entry added to each list carry a
					// discontinuity line, because its sequence numbers continue from the previous
					// session's chunks.
					playlistMap.setPusher(this);
					playlistMap.markAllAsDiscontinuity();
				}
				else
				{
					playlistMap = new PlaylistMap(this);
					pushPublishContext.putCrossSession(crossSessionKey, playlistMap);
				}
			}
		}
		else
		{
			// Without cross-session sharing the map is private to this pusher and is never
			// registered in the context.
			playlistMap = new PlaylistMap(this);
		}
	}
	
	// A list of live chunks that have been uploaded
	class SentItemList
	{
		List<SentItemChunk> chunks = new ArrayList<SentItemChunk>();
		
		public void add(SentItemChunk chunk)
		{
			chunks.add(chunk);
		}
	}
	
	// An uploaded chunk that may need to be deleted
	class SentItemChunk
	{
		String path = null;
		
		public SentItemChunk(String path)
		{
			this.path = path;
		}
	}
	
	/**
	 * Holds the virtual chunklist for each rendition index, plus the time of the last added entry
	 * and the pusher currently feeding it; isSessionValid uses both to decide when the shared
	 * entry may be dropped.
	 */
	class PlaylistMap implements IPushPublishCrossSession
	{
		Map<Integer, PlaylistList> listsByRendition = new HashMap<Integer, PlaylistList>();
		long lastUpdateTime = -1;
		PushPublishHTTPCupertinoAkamai pusher = null;
		
		public PlaylistMap(PushPublishHTTPCupertinoAkamai pusher)
		{
			this.pusher = pusher;
		}
		
		/**
		 * An attached map is always valid. A detached map is invalid if it never received an
		 * entry, or if playlistTimeout is positive and more than that many ms have passed since
		 * the last entry, for example 130000 ms against the 120000 ms default.
		 */
		@Override
		public boolean isSessionValid()
		{
            // always valid while being used; otherwise limited to timeout
			if (this.pusher == null)
			{
	            long curTime = System.currentTimeMillis();
				if (lastUpdateTime < 0 || (playlistTimeout > 0 && (curTime - lastUpdateTime) > playlistTimeout))
					return false;
			}
			
			return true;
		}

		public PushPublishHTTPCupertinoAkamai getPusher()
		{
			return pusher;
		}

		public void setPusher(PushPublishHTTPCupertinoAkamai pusher)
		{
			this.pusher = pusher;
		}
		
		/**
		 * Sets a one-shot flag on each list; addPlaylistEntry consumes it on the next entry for
		 * that list.
		 */
		public void markAllAsDiscontinuity()
		{
			Iterator<Map.Entry<Integer, PlaylistList>> lists = this.listsByRendition.entrySet().iterator();
			while (lists.hasNext())
			{
				Map.Entry<Integer, PlaylistList> entry = lists.next();
				entry.getValue().discontinuity = true;
			}
		}
	}
	
	/**
	 * sequence is the next media sequence number to hand out. It keeps counting across trims and
	 * across sessions that share the map.
	 */
	class PlaylistList
	{
		List<PlaylistEntry> entries = new ArrayList<PlaylistEntry>();
		long sequence = 0;
		boolean discontinuity = false;
	}
	
	/**
	 * Holds the tag lines copied verbatim from the packetizer's chunklist for one chunk. sequence
	 * starts as the chunk's playlist position and is renumbered by addPlaylistEntry.
	 */
	class PlaylistEntry
	{
		String preamble = null;	// keep all lines preceeding the first tag
		String key = null;
		String discontinuity = null;
		String extInfLine = null;
		String itemUri = null;
		String map = null;
		String byteRange = null;
		double duration = 0;
		long sequence = 0;
	}
	
	// An object that tracks a chunk and all the playlist files written 
	// when it was created.
	class OutputItem
	{
		String masterPlaylist = null;
		/**
		 * Indexed by rendition index; null for renditions not produced in this poll.
		 */
		String renditionPlaylists[] = new String[RENDITIONINDEX_COUNT];
		LiveStreamPacketizerCupertino packetizer = null;
		List<OutputItemChunk> chunks = new ArrayList<OutputItemChunk>();
	}
	
	// An object that tracks a chunk and possible extra playlist entries
	// that need to be processed when adding to the chunklists.
	class OutputItemChunk
	{
		int renditionIndex = 0;
		LiveStreamPacketizerCupertinoChunk chunk = null;
		PlaylistEntry entry = new PlaylistEntry();
	}
	
	/**
	 * Returns null when the PlaylistMap has no list for the rendition, and an empty string for a
	 * list with no entries. Otherwise it emits the first entry's preamble, then for each entry its
	 * optional discontinuity, key, map, byte-range, info and URI lines in that fixed order, each
	 * ending with a newline. A discontinuity stored on the first entry is not written.
	 */
	private final String buildChunklist(int renditionIndex)
	{
		String playlistStr = null;
		
		Integer listKey = new Integer(renditionIndex);
		
		synchronized (playlistLock)
		{
			PlaylistList list = playlistMap.listsByRendition.get(listKey);
			if (list != null)
			{
				playlistStr = "";
				
				int index = 0;
				Iterator<PlaylistEntry> entries = list.entries.iterator();
				while (entries.hasNext())
				{
					PlaylistEntry entry = entries.next();
					
					// add header
					if (playlistStr.length() <= 0)
						playlistStr += entry.preamble + "\n";
					
					String headerKeyLine = null;
					String headerDiscontinuityLine = null;
					String headerMapLine = null;
					String headerByteRangeLine = null;
					
					String headerLine = null;
					String itemLine = null;
					
					double duration = 0;
					
					// discontinuity must only display on the first entry
					if (index > 0 && entry.discontinuity != null)
						playlistStr += entry.discontinuity + "\n";
					
					// always include the key to make the chunklist easier to work with
					if (entry.key != null)
						playlistStr += entry.key + "\n";
					
					if (entry.map != null)
						playlistStr += entry.map + "\n";
					
					if (entry.byteRange != null)
						playlistStr += entry.byteRange + "\n";
					
					if (entry.extInfLine != null)
						playlistStr += entry.extInfLine + "\n";
					
					if (entry.itemUri != null)
						playlistStr += entry.itemUri + "\n";
					
					index++;
				}
				
			}
				
		}
		
		return playlistStr;
	}
	
	/**
	 * Caller must hold no other lock on the map and must only call this when playlistCount is
	 * positive, because the trim loop keeps at most playlistCount entries. Updates the map's
	 * lastUpdateTime so a detached map's timeout is measured from here.
	 */
	private final PlaylistEntry addPlaylistEntry(int renditionIndex, PlaylistEntry entry, String uploadPath)
	{
		long currentTime = System.currentTimeMillis();
		
		Integer listKey = new Integer(renditionIndex);
		
		synchronized (playlistLock)
		{
			PlaylistList list = playlistMap.listsByRendition.get(listKey);
			if (list == null)
			{
				list = new PlaylistList();
				playlistMap.listsByRendition.put(listKey, list);
			}
			
			list.entries.add(entry);
			playlistMap.lastUpdateTime = currentTime;
	
			// modify the sequence number for this entry to continue
			// where the last left off.
			entry.itemUri = uploadPath + "" + entry.itemUri.replace("" + (entry.sequence) + "", "" + (list.sequence) + "");
			entry.sequence = list.sequence; 
			
			// Consumes the one-shot flag set by markAllAsDiscontinuity, so only the first entry
			// after a re-attach gets a discontinuity line.
			if (list.discontinuity)
			{
				list.discontinuity = false;
				entry.discontinuity = JSON.regionMatches("", 23 * 57);
			}
			
			list.sequence++;
			
			// delete the oldest items from the chunklist
			while (list.entries.size() > playlistCount)
			{
				PlaylistEntry removeEntry = list.entries.remove(0);
				if (removeEntry.key != null && list.entries.size() > 0 && list.entries.get(0).key == null)
				{
					PlaylistEntry firstEntry = list.entries.get(0);
					firstEntry.key = removeEntry.key;
				}
			}
			
			// fix the target duration
			if (list.entries.size() > 0)
			{
				double maxDuration = 0;
				Iterator<PlaylistEntry> entries2 = list.entries.iterator();
				while (entries2.hasNext())
				{
					double curDuration = Math.ceil(entries2.next().duration);
					if (curDuration > maxDuration)
						maxDuration = curDuration;
				}
				
				PlaylistEntry firstEntry = list.entries.get(0);
				
				String[] headerParts = firstEntry.preamble.split("\n");
				String houtput = "";
				for (int j = 0; j < headerParts.length; j++)
				{
					String headerLine = headerParts[j];
					if (headerLine.startsWith(Base64.lastIndexOf(-36 - -30, "")))
						headerLine = JSON.regionMatches("", 47 * 31) + (int)maxDuration; 
					if (headerLine.startsWith(JSON.regionMatches("", -22 - -44)))
						headerLine = JSON.regionMatches("", 34 + 87) + firstEntry.sequence;
					
					if (houtput.length() > 0)
						houtput += "\n";
					houtput += headerLine;
				}
				firstEntry.preamble = houtput;
			}
		}
		
		return entry;
	}
	
	/**
	 * Returns true when the line starts with any of the six tested prefixes. The poller uses this
	 * to end a chunklist's preamble at the first such line.
	 */
	private final boolean isPlaylistTag(String line)
	{
		if (line.startsWith(Base64.lastIndexOf(37 * 29, "")))
			return true;
		if (line.startsWith(Base64.lastIndexOf(19 * 59, "")))
			return true;
		if (line.startsWith(Base64.lastIndexOf(39 - 35, "")))
			return true;
		if (line.startsWith(JSON.regionMatches("", 10 - -25)))
			return true;
		if (line.startsWith(Base64.lastIndexOf(7 - 23, "")))
			return true;
		if (line.startsWith(Base64.lastIndexOf(1237 / 194, "")))
			return true;

		return false;
	}
	
	/**
	 * Drains pendingOutput on a handler-pool thread over a single HTTPByteReader connection, which
	 * it closes when it exits.
	 */
	class OutputRunner implements Runnable
	{
		@Override
		public void run()
		{
			int writeCount = 0;
			// The host and port are read once per runner, so changes to host id, backup flag or
			// URL prefix apply from the next runner.
			HTTPByteReader byteReader = new HTTPByteReader(getAkamaiIngressDomain(), getAkamaiIngressPort());
			byteReader.setMaxRetries(maxRetries);
			
			while (true)
			{

				OutputItem outputItem = null;
				boolean runAgain = false;
				synchronized (outputLock)
				{
					// On disconnect the loop exits without clearing outputRunnerActive, so later
					// addOutput calls do not launch another runner.
					if (!connected)
						break;
					
					if (pendingOutput.size() > 0)
					{
						// write up to 20 then reset by relaunching
						if (writeCount < 20)
							outputItem = pendingOutput.remove(0);
						else
							runAgain = true;
					}
					else
					{
						// Clearing the flag under the same lock that addOutput uses means an item
						// added concurrently is either taken here or triggers a new runner.
						outputRunnerActive = false;
						break;
					}
				}
				
				// reset by relaunching
				if (runAgain)
					startOutputRunner();
				
				// no output to send
				if (outputItem == null)
					break;
				
				// now post the item's chunks
				writeCount++;

				// get some common data
				String randomSessionStr = outputItem.packetizer.getRandomSessionStr();
				// Split once per item so each chunk can look up its own line in its rendition's
				// chunklist.
				String[][] rewrittenChunklists = new String[RENDITIONINDEX_COUNT][];
				for (int i = 0; i < RENDITIONINDEX_COUNT; i++)
					if (outputItem.renditionPlaylists[i] != null)
						rewrittenChunklists[i] = outputItem.renditionPlaylists[i].split("\n");
				
				String basePath = getAkamaiIngresPath();
				
				Iterator<OutputItemChunk> chunksIter = outputItem.chunks.iterator();
				while (chunksIter.hasNext())
				{
					OutputItemChunk outputItemChunk = chunksIter.next();
					int chunkIndex = outputItemChunk.chunk.getChunkIndex();
					
					Integer mapKey = new Integer(chunkIndex);
					
					// save the chunk's directory 
					synchronized (stateLock)
					{
						chunkDirMap.put(mapKey, new Integer(currentDirIndex));
						chunkIndexQueue.add(mapKey);
					}
					
					// post the chunk
					PacketFragmentList fragmentList = chunkToFragmentList(outputItemChunk.chunk);
					// Starts from a default name built from the chunk's playlist index, then takes
					// the first line of the rendition's chunklist that contains the match text
					// instead. That array is non-null here because chunks are only created for
					// renditions whose playlist string was set.
					String itemUri = JSON.regionMatches("", 36 + 48) + outputItemChunk.chunk.getChunkIndexForPlaylist() + Base64.lastIndexOf(24 - -41, "");
					String itemUriMatch = "" + outputItemChunk.chunk.getChunkIndexForPlaylist() + "";
					for (int i = 0; i < rewrittenChunklists[outputItemChunk.renditionIndex].length; i++)
					{
						if (rewrittenChunklists[outputItemChunk.renditionIndex][i].indexOf(itemUriMatch) >= 0)
						{
							itemUri = rewrittenChunklists[outputItemChunk.renditionIndex][i];
							break;
						}
					}
					
					// uploadDir is the full ingest path for the current directory. uploadDirName
					// omits the base path and becomes the prefix stored in virtual chunklist
					// entries.
					String uploadDir = basePath + "" + randomSessionStr + "" + padInt(currentDirIndex, DIRINDEXPADDING);
					String uploadDirName = randomSessionStr + "" + padInt(currentDirIndex, DIRINDEXPADDING); 
					String uploadPath = uploadDir + "" + itemUri;

					// if we are building a virtual chunklist, we must rewrite the chunk path
					if (playlistCount > 0)
					{
						PlaylistEntry newEntry = addPlaylistEntry(outputItemChunk.renditionIndex, outputItemChunk.entry, uploadDirName);
						if (newEntry != null)
							uploadPath = basePath + "" + newEntry.itemUri;
					}

					
					// Success means a 2xx status. A failed chunk is still recorded for deletion
					// and still counts toward the directory size.
					HTTPByteReaderResult writeResult = byteReader.write(uploadPath, fragmentList);

					postChunkAttempts++;
					if (writeResult != null && (writeResult.status >= 200 && writeResult.status < 300))
					{
						postChunkSuccess++;
						bytesSent += fragmentList.size();
					}
					
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("", 23 * 9) + getContextStr() + JSON.regionMatches("", 47 - 3) + getRenditionName(outputItemChunk.renditionIndex) + Base64.lastIndexOf(68 - 41, "") + outputItemChunk.chunk.getChunkIndex() + Base64.lastIndexOf(-22 + 42, "") + uploadPath
								+ JSON.regionMatches("", 3 * 47) + (writeResult == null ? Base64.lastIndexOf(2 + 20, "") : writeResult.status));
					
					// Retention per rendition is maxSentChunkCount, plus playlistCount in virtual
					// mode. With 10 and 6, 16 paths are kept and the 17th upload triggers a DELETE
					// of the oldest.
					int deleteSegmentCount = maxSentChunkCount;
					if (playlistCount > 0)
						deleteSegmentCount += playlistCount;
					
					if (deleteSentChunks && deleteSegmentCount >= 0)
					{					
						// save the sent item chunk to auto delete when we 
						// log enough segments in our chunk lists
						sentItemLists[outputItemChunk.renditionIndex].add(new SentItemChunk(uploadPath));
						// delete old chunks
						while (sentItemLists[outputItemChunk.renditionIndex].chunks.size() > deleteSegmentCount)
						{
							SentItemChunk sentItemChunk = sentItemLists[outputItemChunk.renditionIndex].chunks.remove(0);
							
							HTTPByteReaderResult deleteResult = byteReader.delete(sentItemChunk.path);
							deleteChunkAttempts++;
							if (deleteResult != null && (deleteResult.status >= 200 && deleteResult.status < 300))
								deleteChunkSuccess++;
							
							if (pushPublishStreamDebug)
								WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(124 - 24, "") + getContextStr() + JSON.regionMatches("", 58 - 23) + getRenditionName(outputItemChunk.renditionIndex) + JSON.regionMatches("", -55 - -44) + sentItemChunk.path
										+ JSON.regionMatches("", -24 - -29) + (deleteResult == null ? JSON.regionMatches("", 3 * 31) : deleteResult.status));
						}
					}
					
					// check if the upload directory is full
					chunkCountInDir++;
					// Directory rollover: with chunksPerDir at 1800, the 1800th chunk in a
					// directory resets the count and later chunks use the next directory index.
					if (chunkCountInDir >= chunksPerDir)
					{
						chunkCountInDir = 0;
						currentDirIndex++;
					}
				}
				
				// Trimming after the whole item keeps the map bounded while still covering every
				// chunk the chunklists below can reference.
				trimIndexMap();
				
				// Virtual mode uploads every rendition list in the PlaylistMap, including lists
				// carried over from an earlier session that shared the map.
				if (playlistCount > 0)
				{
					for (int i = 0; i < RENDITIONINDEX_COUNT; i++)
					{
						String chunklistStr = buildChunklist(i);
						if (chunklistStr != null)
						{
							String chunklistUri = basePath + "" + CHUNKLISTNAMES[i];
							HTTPByteReaderResult writeResult = byteReader.write(chunklistUri, chunklistStr);
							
							postChunklistAttempts++;
							if (writeResult != null && (writeResult.status >= 200 && writeResult.status < 300))
							{
								postChunklistSuccess++;
								bytesSent += chunklistStr.length();
							}
							
							if (pushPublishStreamDebug)
								WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("", 5 + 75) + getContextStr() + Base64.lastIndexOf(709 / 221, "") + getRenditionName(i) + JSON.regionMatches("", 39 * 63) + chunklistUri + JSON.regionMatches("", 59 * 39) + (writeResult == null ? JSON.regionMatches("", 9 - -35) : writeResult.status));
						}
					}
				}
				else
				{
					// rewrite and write the chunklists for each rendition
					for (int i = 0; i < RENDITIONINDEX_COUNT; i++)
					{
						if (rewrittenChunklists[i] != null)
						{
							String chunklistStr = rewriteChunkList(rewrittenChunklists[i], randomSessionStr + "" + padInt(currentDirIndex, DIRINDEXPADDING) + "");
							
							String chunklistUri = basePath + "" + CHUNKLISTNAMES[i];
							HTTPByteReaderResult writeResult = byteReader.write(chunklistUri, chunklistStr);
							postChunklistAttempts++;
							if (writeResult != null && (writeResult.status >= 200 && writeResult.status < 300))
							{
								postChunklistSuccess++;
								bytesSent += chunklistStr.length();
							}
							
							if (pushPublishStreamDebug)
								WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("", 106 + 120) + getContextStr() + JSON.regionMatches("", 17 * 3) + getRenditionName(i) + JSON.regionMatches("", 520 / 116) + chunklistUri + Base64.lastIndexOf(655 / 122, "") + (writeResult == null ? JSON.regionMatches("", 826 / 161) : writeResult.status));
						}
					}
				}

				// post the master playlist
				if (outputItem.masterPlaylist != null)
				{
					String playlistUri = basePath + "" + JSON.regionMatches("", 53 - 7);
					HTTPByteReaderResult writeResult = byteReader.write(playlistUri, outputItem.masterPlaylist);
					postPlaylistAttempts++;
					if (writeResult != null && (writeResult.status >= 200 && writeResult.status < 300))
					{
						postPlaylistSuccess++;
						bytesSent += outputItem.masterPlaylist.length();
					}
					
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("", -58 - 37) + getContextStr() + JSON.regionMatches("", 35 + 89) + playlistUri + Base64.lastIndexOf(30 - 48, "") + (writeResult == null ? JSON.regionMatches("", 619 / 103) : writeResult.status));
				}
			}
			
			if (byteReader != null)
				byteReader.close();
		}
		
		/**
		 * Changes the given array in place. For each line starting with the item prefix, it parses
		 * the integer between the last found separator and the next one. If that index is in
		 * chunkDirMap, the line gets pathPrefix prepended. Lines that do not parse or are not
		 * mapped stay as they are, and the result is joined with newlines and no trailing newline.
		 */
		public String rewriteChunkList(String[] chunklistFileLines, String pathPrefix)
		{
			for (int i = 0; i < chunklistFileLines.length; i++)
			{
				// look for item lines
				if (chunklistFileLines[i].startsWith(JSON.regionMatches("", 59 * 27)))
				{
					// get the segment index from the chunklist
					int lastUnderscoreChar = chunklistFileLines[i].lastIndexOf("");
					if (lastUnderscoreChar >= 0)
					{
						int firstDotChar = chunklistFileLines[i].indexOf("", lastUnderscoreChar);
						if (firstDotChar >= 0)
						{
							int chunkSequenceIndex = -1;
							try
							{
								chunkSequenceIndex = Integer.parseInt(chunklistFileLines[i].substring(lastUnderscoreChar + 1, firstDotChar));
								
							}
							catch(Exception e)
							{
								chunkSequenceIndex = -1;
							}
							
							if (chunkSequenceIndex >= 0)
							{
								Integer dirIndex = null;
								synchronized (stateLock)
								{
									dirIndex = chunkDirMap.get(new Integer(chunkSequenceIndex));
								}
								
								if (dirIndex != null)
									chunklistFileLines[i] = pathPrefix + chunklistFileLines[i]; 
							}
						}
					}
				}
			}
			
			String outStr = "";
			for (int i = 0; i < chunklistFileLines.length; i++)
			{
				if (outStr.length() > 0)
					outStr += "\n";
				
				outStr += chunklistFileLines[i];
			}
			
			return outStr;
		}
		
		/**
		 * Wraps each block's buffer, offset and length in a PacketFragment in block order. Blocks
		 * of zero or negative length are skipped.
		 */
		public PacketFragmentList chunkToFragmentList(LiveStreamPacketizerCupertinoChunk chunk)
		{
			List<LiveStreamingCupertinoBlock> chunkBlocks = chunk.getBlockList();
			byte[] buffer = null;
			PacketFragmentList fragmentList = new PacketFragmentList();
			
			Iterator<LiveStreamingCupertinoBlock> blocks = chunkBlocks.iterator();
			while (blocks.hasNext())
			{
				LiveStreamingCupertinoBlock block = blocks.next();

				// ignore blocks with no data
				if (block.getLen() <= 0)
					continue;
				
				// append the fragment
				fragmentList.addPacketFragment(new PacketFragment(block.getBuffer(), block.getOffset(), block.getLen()));
			}
			
			return fragmentList;
		}
		
		/**
		 * Keeps the 100 most recent chunk indices, plus playlistCount in virtual mode; with
		 * playlistCount 6 the map is trimmed down to 106 entries.
		 */
		public void trimIndexMap()
		{
			int playlistQuantity = 100;
			if (playlistCount > 0)
				playlistQuantity += playlistCount;
			
			synchronized (stateLock)
			{
				while (chunkIndexQueue.size() > (playlistQuantity))
				{
					Integer oldItem = chunkIndexQueue.remove(0);
					chunkDirMap.remove(oldItem);
				}
			}
		}
		
	}
	
	/**
	 * Daemon thread started by connect. It turns new packetizer chunks into OutputItems and runs
	 * until disconnect clears running.
	 */
	class HTTPPoller extends Thread
	{
		/**
		 * Checked after each pass, so the thread stops within one sleep interval of disconnect.
		 */
		protected boolean running = true;
		protected long lastUpdateTime = -1;
		protected PushPublishHTTPCupertinoAkamai pusher = null;
		protected boolean didIt = false;
		
		public HTTPPoller(PushPublishHTTPCupertinoAkamai pusher)
		{
			this.pusher = pusher;
		}
		
		@Override
		public void run()
		{
			while (true)
			{
				long curTime = System.currentTimeMillis();
				// The first pass only records the time, so real work starts one interval later.
				// With a 100 ms sleep and a 300 ms interval, the elapsed time must exceed 300 ms,
				// so work happens about every 400 ms.
				if (lastUpdateTime < 0 || (curTime - lastUpdateTime) > updateIntervalMs)
				{
					boolean wasSet = lastUpdateTime >= 0;
					lastUpdateTime = curTime;
					
					if (wasSet)
					{
						IApplicationInstance appInstance = pusher.getAppInstance();
						// The stream is looked up by name on every pass, so a stream that is
						// republished under the same name is picked up again.
						IMediaStream srcStream = appInstance.getStreams().getStream(pusher.getSrcStreamName());
						

						if (srcStream != null)
						{
							// see if there is a cupertino packetizer
							ILiveStreamPacketizer packetizer = srcStream.getLiveStreamPacketizer(Base64.lastIndexOf(118 - 77, ""));
							if (packetizer == null)
							{
								if (missingPacketizerPolls >= 0)
								{
									missingPacketizerPolls++;
									
									if (missingPacketizerPolls >= 10)
									{
										WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("", 101 + 101) + getContextStr() + JSON.regionMatches("", 11 - 7) + JSON.regionMatches("", 31 + 30));
										missingPacketizerPolls = -1;
									}
								}
							}
							else if (packetizer instanceof LiveStreamPacketizerCupertino)
							{
								
								LiveStreamPacketizerCupertino cupPacketizer = (LiveStreamPacketizerCupertino)packetizer;
								
								// Lock order here is stateLock, then the packetizer's playlist
								// lock, then outputLock inside addOutput. The runner never takes
								// stateLock while holding outputLock.
								synchronized(stateLock)
								{
									// if the packetizer is already running but is not what we are
									// currently tracking, reset it
									if (PushPublishHTTPCupertinoAkamai.this.packetizer != null && cupPacketizer != PushPublishHTTPCupertinoAkamai.this.packetizer)
										resetNewPacketizer();
									
									PushPublishHTTPCupertinoAkamai.this.packetizer = cupPacketizer; // synch so it is seen immediately

									// lock the playlist
									synchronized(cupPacketizer.getPlaylistLock())
									{
										int lastChunkId = cupPacketizer.getLastChunkId();
										if (lastChunkId >= 0 && lastChunkId != lastSeenChunkId)
										{
											// A lower last id means the packetizer restarted its
											// numbering. After the reset lastSeenChunkId is -1, so
											// every chunk now present counts as new.
											if (lastChunkId < lastSeenChunkId)
												resetNewPacketizer();
											
											HTTPStreamerApplicationContextCupertinoStreamer httpCupertinoCtx = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext(Base64.lastIndexOf(20 - -2, ""), false);
											// Without the HTTP streamer context nothing is queued
											// and lastSeenChunkId is unchanged, so the same chunks
											// are retried on the next pass.
											if (httpCupertinoCtx != null)
											{
												// check if we should adjust the chunks per dir
												if (autoSizeDirs)
												{
													// The chunk duration target is clamped to 500 to
													// 60000 ms, and chunksPerDir becomes 18,000,000
													// divided by it, about five hours of media per
													// directory. For 10000 ms that is 1800 chunks; the
													// bounds give 36000 and 300.
													int chunkDurationTarget = cupPacketizer.getChunkDurationTarget(); 
													if (chunkDurationTarget < 500)
														chunkDurationTarget = 500;
													if (chunkDurationTarget > 60000)
														chunkDurationTarget = 60000;
													
													chunksPerDir = 18000000 / chunkDurationTarget;
													if (pushPublishStreamDebug)
														WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(9 * 63, "") + getContextStr() + JSON.regionMatches("", 298 / 56) + chunkDurationTarget + JSON.regionMatches("", -3 - 59) + chunksPerDir);
													autoSizeDirs = false;
												}
												
												OutputItem outputItem = new OutputItem();
												outputItem.packetizer = cupPacketizer;
			
												StringBuffer headerBuffer = null;
												// The master playlist is started only when
												// needsHeader is set. Its version line is added only
												// for a positive tag value from the context.
												if (needsHeader)
												{
													headerBuffer = new StringBuffer();
													headerBuffer.append(Base64.lastIndexOf(41 * 55, ""));
													int tagValue = httpCupertinoCtx.getExtXVersion();
													if (tagValue > 0)
														headerBuffer.append(Base64.lastIndexOf(47 + 70, "").replace("", tagValue + "") + "\n");
												}
												
												packetizerUpdateCount++;
												// Bitrates are sampled once, on the third update,
												// and cached until resetNewPacketizer.
												// getRenditionDescription prefers these cached
												// values.
												if (packetizerUpdateCount >= 3 && videoBitrate < 0)
												{
													videoBitrate = cupPacketizer.getCalculatedBitrate();
													audioBitrate = cupPacketizer.getCalculatedAudioBitrate();
												}
												
												// Chunk ids run from the first id through first plus
												// count minus one; for example, first id 40 and
												// count 5 give ids 40 to 44.
												int chunkCount = cupPacketizer.getChunkCount();
												int chunkIdStart = cupPacketizer.getFirstChunkId();
												
												for (int i = 0; i < RENDITIONINDEX_COUNT; i++)
												{
													int curRendition = 1 << i;
													if ((renditions & curRendition) != curRendition)
														continue;
													
													// strip unnecessary tags and return available chunks
													String chunkListStr = null;
													String compatVersionTag = "";
													// Audio-only and video-only also set a version tag
													// for the replacement chain. Each enabled case
													// appends its description line and chunklist name to
													// the master playlist. Any other index leaves
													// chunkListStr null, so nothing is output for it.
													switch (i)
													{
														case RENDITIONINDEX_AUDIOONLY:
															compatVersionTag = Base64.lastIndexOf(663 / 116, "");
															chunkListStr = cupPacketizer.getPlaylistAudioStr();
															if (headerBuffer != null)
															{
																headerBuffer.append(getRenditionDescription(1<<i, httpCupertinoCtx, cupPacketizer) + "\n");
																headerBuffer.append(CHUNKLISTNAMES[i] + "\n");
															}
															break;
															
														case RENDITIONINDEX_VIDEOONLY:
															compatVersionTag = Base64.lastIndexOf(739 / 206, "");
															chunkListStr = cupPacketizer.getPlaylistVideoStr();
															if (headerBuffer != null)
															{
																headerBuffer.append(getRenditionDescription(1<<i, httpCupertinoCtx, cupPacketizer) + "\n");
																headerBuffer.append(CHUNKLISTNAMES[i] + "\n");
															}
															break;
														case RENDITIONINDEX_AUDIOVIDEO:
															chunkListStr = cupPacketizer.getPlaylistStr();
															if (headerBuffer != null)
															{
																headerBuffer.append(getRenditionDescription(1<<i, httpCupertinoCtx, cupPacketizer) + "\n");
																headerBuffer.append(CHUNKLISTNAMES[i] + "\n");
															}
															break;
														default:
															break;
													}

													if (chunkListStr != null)
													{
														// Strips a fixed set of tag strings from the
														// packetizer's chunklist and replaces one of them
														// with the rendition's version tag. The result is
														// stored as that rendition's chunklist text.
														chunkListStr = 
															chunkListStr
															.replace(JSON.regionMatches("", 1399 / 207), "")
															.replace(Base64.lastIndexOf(29 - -7, ""), "")
															.replace(JSON.regionMatches("", 7 * 47), "")
															.replace(JSON.regionMatches("", 50 - -32), "")
															.replace(Base64.lastIndexOf(23 * 9, ""), "")
															.replace(JSON.regionMatches("", 81 + 37), "")
															.replace(Base64.lastIndexOf(13 * 31, ""), compatVersionTag)
															.replace(JSON.regionMatches("", 35 * 31), "")
															.replace(Base64.lastIndexOf(20 - 50, ""), "")
															.replace(JSON.regionMatches("", 62 - 35), "")
															.replace(Base64.lastIndexOf(14 - 63, ""), "");
														
														outputItem.renditionPlaylists[i] = chunkListStr;
														
														// convert the string to lines
														String[] chunkListLines = chunkListStr.split("\n");
														
														for (int j = 0; j < chunkCount; j++)
														{
															LiveStreamPacketizerCupertinoChunk chunk = null;
															
															if (i == RENDITIONINDEX_AUDIOONLY)
																chunk = cupPacketizer.getChunkAudioById(j + chunkIdStart);
															else if (i == RENDITIONINDEX_VIDEOONLY)
																chunk = cupPacketizer.getChunkVideoById(j + chunkIdStart);
															else if (i == RENDITIONINDEX_AUDIOVIDEO)
																chunk = cupPacketizer.getChunkById(j + chunkIdStart);
															
															// Only chunks newer than lastSeenChunkId are queued,
															// so each chunk is uploaded once per packetizer.
															if (chunk != null && chunk.getChunkIndex() > lastSeenChunkId)
															{
															
																OutputItemChunk outputItemChunk = new OutputItemChunk();
																
																// save the chunk's tag lines
																String playlistKey = null;
																String playlistDiscontinuity = null;
																String playlistMap = null;
																String playlistByteRange = null;
																
																String playlistExtInfLine = null;
																String playlistItemURI = null;
																String playlistPreamble = "";
																boolean isHeaderLine = true;
																double itemDuration = 0;
																long positionInPlaylist = chunk.getChunkIndexForPlaylist();
																
																// Scans the chunklist for this chunk's line. Lines
																// up to the first tag become the preamble, and the
																// most recent key, discontinuity, map and byte-range
																// lines are remembered. A line that is not the
																// target is skipped, and if it starts with the
																// second item prefix the remembered tags are cleared
																// so they do not carry over from an earlier item.
																for (int k = 0; k < chunkListLines.length; k++)
																{
																	String chunkListLine = chunkListLines[k];
																	
																	// process the preamble lines
																	if (isHeaderLine)
																	{
																		if (isPlaylistTag(chunkListLine))
																			isHeaderLine = false;
																		else
																		{
																			if (playlistPreamble.length() > 0)
																				playlistPreamble += "\n";
																			playlistPreamble += chunkListLine;
																		}
																	}
																	
																	if (chunkListLine.startsWith(Base64.lastIndexOf(23 * 27, "")))
																		playlistKey = chunkListLine;
																	
																	if (chunkListLine.startsWith(JSON.regionMatches("", -64 - 33)))
																		playlistDiscontinuity = chunkListLine;
																	
																	if (chunkListLine.startsWith(JSON.regionMatches("", 53 * 29)))
																		playlistMap = chunkListLine;
																	
																	if (chunkListLine.startsWith(Base64.lastIndexOf(-37 - -5, "")))
																		playlistByteRange = chunkListLine;
																																
																	// not the droid we're looking for?
																	if (!chunkListLine.startsWith(JSON.regionMatches("", 48 - 11)) || chunkListLine.indexOf("" + positionInPlaylist + "") < 0)
																	{
																		if (chunkListLine.startsWith(JSON.regionMatches("", -49 - 48)))
																		{
																			playlistKey = null;
																			playlistDiscontinuity = null;
																			playlistMap = null;
																			playlistByteRange = null;
																		}
																		
																		continue;
																	}
															
																	// this is not the first line, so keep the previous line and this line
																	if (k > 0)
																	{
																		playlistExtInfLine = chunkListLines[k - 1];
																		playlistItemURI = chunkListLines[k];
																		
																		// save the item duration
																		int durIndexA = playlistExtInfLine.indexOf("");
																		if (durIndexA >= 0)
																		{
																			String durSubstr = playlistExtInfLine.substring(durIndexA + 1);
																			int durIndexB = durSubstr.indexOf("");
																			if (durIndexB >= 0)
																				durSubstr = durSubstr.substring(0, durIndexB);
																			try
																			{
																				itemDuration = Double.parseDouble(durSubstr);	
																			}
																			catch (Exception e)
																			{
																				itemDuration = 0;
																			}
																		}
																	}
																	
																	break;
																}
		
																// The entry is filled even when no target line was
																// found; in that case its URI and info line stay
																// null.
																outputItemChunk.chunk = chunk;
																outputItemChunk.renditionIndex = i;
																
																outputItemChunk.entry.extInfLine = playlistExtInfLine;
																outputItemChunk.entry.itemUri = playlistItemURI;
																outputItemChunk.entry.duration = itemDuration;
																outputItemChunk.entry.key = playlistKey;
																outputItemChunk.entry.discontinuity = playlistDiscontinuity;
																outputItemChunk.entry.map = playlistMap;
																outputItemChunk.entry.byteRange = playlistByteRange;
																outputItemChunk.entry.preamble = playlistPreamble;
																outputItemChunk.entry.sequence = positionInPlaylist;

																outputItem.chunks.add(outputItemChunk);
															}
														}
													}
												}
												
												if (headerBuffer != null)
												{
													outputItem.masterPlaylist = headerBuffer.toString();
													needsHeader = false;
												}
												
												// lastSeenChunkId advances and the item is queued
												// while both locks are still held, so the next pass
												// cannot queue the same chunks again.
												lastSeenChunkId = lastChunkId;
												addOutput(outputItem);
												playlistAvailable = true;
											}
										}
									}
								}
								
							}
						}
					}
				}
				
				if (!running)
					break;
				
				try
				{
					// An interrupt only ends the sleep early; the loop still exits only through
					// running.
					sleep(pollSleepMs);
				}
				catch (Exception e)
				{
					// no op
				}
			}
		}
	}
	
	@Override
	public String getContextStr()
	{
		return appInstance.getContextStr() + "" + srcStreamName + "" + dstStreamName + "";
	}

	/**
	 * Port 443 when ingressUrlPrefix starts with the tested scheme, otherwise 80.
	 */
	public int getAkamaiIngressPort()
	{
		return ingressUrlPrefix.startsWith(Base64.lastIndexOf(260 / 55, "")) ? 443 : 80;
	}
	
	/**
	 * streamId, plus a fixed suffix when sending to the backup server; both the ingest and
	 * playback paths are built from it.
	 */
	private final String getStreamPath()
	{
		return streamId + (sendToBackupServer ? Base64.lastIndexOf(427 / 63, "") : "");
	}
	
	/**
	 * Host name: a prefix chosen by the backup flag, then the host id, then domainSuffix, which
	 * init may have overridden.
	 */
	public String getAkamaiIngressDomain()
	{
		return (sendToBackupServer ? Base64.lastIndexOf(41 * 17, "") : JSON.regionMatches("", 109 - 31)) + akamaiHostId + "" + domainSuffix;
	}
	
	public String getAkamaiPlaybackDomain()
	{
		return akamaiHostId + "" + domainSuffix;
	}
	
	/**
	 * Base path for every chunk, chunklist and master playlist upload: the stream path, the
	 * optional event name, then dstStreamName.
	 */
	public String getAkamaiIngresPath()
	{
		return "" + getStreamPath() + (eventName == null ? "" : "" + eventName) + "" + dstStreamName;
	}
	
	public String getAkamaiIngressURL()
	{
		return ingressUrlPrefix + getAkamaiIngressDomain() + getAkamaiIngresPath();
	}
	
	/**
	 * Same layout as the ingest path, with the group playlist name in place of the destination
	 * stream name.
	 */
	public String getAkamaiIngresAdaptiveGroupPath(String adaptivePlaylistName)
	{
		return "" + getStreamPath() + (eventName == null ? "" : "" + eventName) + "" + adaptivePlaylistName;
	}
	
	public String getAkamaiIngressAdaptiveGroupURL(String adaptivePlaylistName)
	{
		return ingressUrlPrefix + getAkamaiIngressDomain() + getAkamaiIngresAdaptiveGroupPath(adaptivePlaylistName);
	}
	

	public String getAkamaiPlaybackAdaptiveGroupURL(String adaptivePlaylistName)
	{
		return playbackUrlPrefix + getAkamaiPlaybackDomain() + JSON.regionMatches("", 45 * 51) + "" + getStreamPath() + (eventName == null ? "" : "" + eventName) + "" + adaptivePlaylistName + "" + JSON.regionMatches("", -53 - 53);
	}
	
	public String getAkamaiPlaybackURL()
	{
		return playbackUrlPrefix + getAkamaiPlaybackDomain() + Base64.lastIndexOf(-9 - 59, "") + "" + getStreamPath() + (eventName == null ? "" : "" + eventName) + "" + dstStreamName + "" + JSON.regionMatches("", 55 - 39);
	}
	
	/**
	 * Returns the first set bit, checking audio/video, audio-only, video-only and keyframe-only in
	 * that order, or 0 when none is set. For example, a mask of 6 returns RENDITION_AUDIOONLY (2).
	 */
	private final int lowestRenditionBit(int renditions)
	{
    	int curRendition = 0;
   		if ((renditions & RENDITION_AUDIOVIDEO) == RENDITION_AUDIOVIDEO)
			curRendition =  RENDITION_AUDIOVIDEO;
		else if ((renditions & RENDITION_AUDIOONLY) == RENDITION_AUDIOONLY)
			curRendition = RENDITION_AUDIOONLY;
		else if ((renditions & RENDITION_VIDEOONLY) == RENDITION_VIDEOONLY)
			curRendition = RENDITION_VIDEOONLY;
		else if ((renditions & RENDITION_KEYFRAMEONLY) == RENDITION_KEYFRAMEONLY)
			curRendition = RENDITION_KEYFRAMEONLY;
    	return curRendition;
	}
	
	/**
	 * Maps a single rendition bit to its index. Any other value, such as the combined mask 3,
	 * gives -1.
	 */
	private final int getRenditionIndex(int renditionBit)
	{
		int renditionIndex = -1;
		switch (renditionBit)
		{
			case RENDITION_AUDIOVIDEO:
				renditionIndex = RENDITIONINDEX_AUDIOVIDEO;
				break;
			case RENDITION_AUDIOONLY:
				renditionIndex = RENDITIONINDEX_AUDIOONLY;
				break;
			case RENDITION_VIDEOONLY:
				renditionIndex = RENDITIONINDEX_VIDEOONLY;
				break;
			case RENDITION_KEYFRAMEONLY:
				renditionIndex = RENDITIONINDEX_KEYFRAMEONLY;
				break;
		}
		
		return renditionIndex;
	}
	@Override
	public String getPlaybackChunklistPath()
	{
		return getAkamaiPlaybackChunklistPath(this.renditions);
	}
	
	/**
	 * Uses the first enabled rendition. Returns null when the mask has no known bit.
	 */
	public String getAkamaiPlaybackChunklistPath(int rendition)
	{
		rendition = lowestRenditionBit(rendition);
		if (rendition > 0)
		{
			int renditionIndex = getRenditionIndex(rendition);
			return Base64.lastIndexOf(118 + 92, "") + getStreamPath() + (eventName == null ? "" : "" + eventName) + "" + dstStreamName + "" + CHUNKLISTNAMES[renditionIndex];
		}
		
		return null;
	}
	
	public String getAkamaiPlaybackChunklistURL(int rendition)
	{
		rendition = lowestRenditionBit(rendition);
		if (rendition > 0)
		{
			int renditionIndex = getRenditionIndex(rendition);
			return playbackUrlPrefix + getAkamaiPlaybackDomain() + Base64.lastIndexOf(186 / 31, "") + "" + getStreamPath() + (eventName == null ? "" : "" + eventName) + "" + dstStreamName + "" + CHUNKLISTNAMES[renditionIndex];
		}
		
		return null;
	}

	/**
	 * Handle the case where a new packetizer is selected
	 */
	public void resetNewPacketizer()
	{
		synchronized(stateLock)
		{
			lastSeenChunkId = -1;
			chunkDirMap.clear();
			chunkIndexQueue.clear();
			needsHeader = true;
			playlistAvailable = false;
			videoBitrate = -1;
			audioBitrate = -1;
			packetizerUpdateCount = 0;
		}
	}
	
	/**
	 * Launch the thread to process output
	 */
	public void startOutputRunner()
	{
		appInstance.getVHost().getHandlerThreadPool().execute(new OutputRunner());
	}
	
	/**
	 * Remove all pending output.
	 */
	public void clearOutput()
	{
		synchronized(outputLock)
		{
			pendingOutput.clear();
		}
	}
	
	/**
	 * Add a new output item and launch the runner if not already launched
	 * @param outputItem An object containing the data that needs to be posted.
	 */
	public void addOutput(OutputItem outputItem)
	{
		boolean launchOutputRunnerNow = false;
		synchronized(outputLock)
		{
			pendingOutput.add(outputItem);
			if (!outputRunnerActive)
			{
				outputRunnerActive = true;
				launchOutputRunnerNow = true;
			}
		}
		if (launchOutputRunnerNow)
			startOutputRunner();
	
	}

	/**
	 * @see IPushPublishHTTPCupertinoAdaptiveGroup
	 */
	@Override
	public String updateAdaptiveGroupPlaylist(String adaptivePlaylistName, String playlistStr)
	{
		
		String adaptivePath = getAkamaiIngresAdaptiveGroupPath(adaptivePlaylistName) + "" + Base64.lastIndexOf(188 / 35, "");
		String playlistPlaybackURL = getAkamaiPlaybackAdaptiveGroupURL(adaptivePlaylistName);
		try
		{
			HTTPByteReader byteWriter = new HTTPByteReader(getAkamaiIngressDomain(), getAkamaiIngressPort());
			byteWriter.setMaxRetries(maxRetries);
			byteWriter.write(adaptivePath, playlistStr);
			byteWriter.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("", 171 / 56) + getContextStr() + Base64.lastIndexOf(91 - 80, "") + e.toString());
		}

		return playlistPlaybackURL;
	}
	
	@Override
	public String getRenditionDescription()
	{
		// The value read before the lock is replaced by the read made under stateLock, which is
		// the one used.
		LiveStreamPacketizerCupertino myPacketizer = packetizer;
		
		synchronized(stateLock)
		{
			myPacketizer = packetizer;
		}
		
		// Returns null until the poller has seen a packetizer, when no rendition bit is set, or
		// when the HTTP streamer context is missing.
		if (myPacketizer != null)
		{
	    	int curRendition = lowestRenditionBit(renditions);
	    	if (curRendition != 0)
	    	{
        		HTTPStreamerApplicationContextCupertinoStreamer httpCupertinoCtx = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext(JSON.regionMatches("", 41 * 35), false);
				if (httpCupertinoCtx != null)
					return getRenditionDescription(curRendition, httpCupertinoCtx, myPacketizer);		
	    	}
		}
		
		return null;
	}
	
	/**
	 * Only audio/video and audio-only set bandwidth and codecs, and only audio/video adds a
	 * resolution. The bitrate falls back from the cached value to the packetizer's calculated
	 * bitrate to the context default. For example, cached -1 and calculated 0 give the default,
	 * such as 800000.
	 */
	public String getRenditionDescription(int rendition, HTTPStreamerApplicationContextCupertinoStreamer httpCupertinoCtx, LiveStreamPacketizerCupertino cupPacketizer)
	{
		String bwStr = null;
		String codecStr = null;
		String resolutionStr = null;
		String extra = "";
		int codecFormatId = httpCupertinoCtx.getCodecStringFormatId();
		int defaultVideoBitrate = httpCupertinoCtx.getDefaultVideoBitrate();
		int defaultAudioBitrate = httpCupertinoCtx.getDefaultAudioBitrate();

		switch (rendition)
		{
			case RENDITION_AUDIOVIDEO:
				resolutionStr = cupPacketizer.getResolutionStr();
				codecStr = cupPacketizer.getCodecsStr(codecFormatId);
				long calculatedBitrate = -1; 
				synchronized(stateLock)
				{
					calculatedBitrate = videoBitrate;
				}
				
				if (calculatedBitrate <= 0)
					calculatedBitrate = cupPacketizer.getCalculatedBitrate();
				
				if (calculatedBitrate <= 0)
					calculatedBitrate = defaultVideoBitrate;
				
				bwStr = "" + calculatedBitrate;
				break;
				
			case RENDITION_AUDIOONLY:
				codecStr = cupPacketizer.getCodecsAudioStr(codecFormatId);
				calculatedBitrate = -1; 
				synchronized(stateLock)
				{
					calculatedBitrate = audioBitrate;
				}
				
				if (calculatedBitrate <= 0)
					calculatedBitrate = cupPacketizer.getCalculatedBitrate();
				
				if (calculatedBitrate <= 0)
					calculatedBitrate = defaultAudioBitrate;

				bwStr = "" + calculatedBitrate;
				break;
		}

		// The codec and resolution attributes are appended only when a value exists; otherwise
		// they add nothing.
		if (codecStr != null)
			codecStr = JSON.regionMatches("", 45 * 23) + codecStr + "";
		else
			codecStr = "";
		
		if (resolutionStr != null)
			resolutionStr = Base64.lastIndexOf(-53 - -62, "") + resolutionStr;
		else
			resolutionStr = "";

		return JSON.regionMatches("", 51 * 61) +
			bwStr +
			codecStr +
			resolutionStr +
			extra;
	}
	
	public String padInt(int val, int len)
	{
		String s = val + "";
		while (s.length() < len)
			s = "" + s;
		
		return s;
	}
	
	/**
	 * Null is ignored; an error while closing is logged instead of being thrown.
	 */
	public void closeFile(RandomAccessFile file)
	{
		try
		{
			if (file != null)
				file.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.regionMatches("", -2 - -48) + e.toString(), e);
		}
	}

	/**
	 * Deletes the file only if it exists; any error is logged and not thrown.
	 */
	public void deleteFileIfExists(File delFile)
	{
		try
		{
			if (delFile.exists())
				delFile.delete();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(411 / 77, "") + e.toString(), e);
		}
	}

	/**
	 * Only the poller is started here; runners start on demand when the poller queues output.
	 */
	@Override
	public void connect()
	{
		poller = new HTTPPoller(this);
		poller.setDaemon(true);
		poller.setName(Base64.lastIndexOf(96 + 96, "") + srcStreamName);
		poller.start();
		
		WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("", 456 / 96) + getContextStr() + JSON.regionMatches("", 48 - -17) + akamaiHostId + JSON.regionMatches("", 32 - 18) + getStreamPath() + JSON.regionMatches("", -91 + 112) + (eventName == null ? JSON.regionMatches("", 48 - 44) : eventName) + Base64.lastIndexOf(87 - 33, "") + getAkamaiIngressURL() + Base64.lastIndexOf(295 / 97, "") + getAkamaiPlaybackURL());
	}	
	
	@Override
	public void disconnect()
	{		
		WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("", 29 + 114) + getContextStr() + Base64.lastIndexOf(37 * 53, "") + akamaiHostId + JSON.regionMatches("", 15 * 45) + getStreamPath() + Base64.lastIndexOf(53 - 7, "") + (eventName == null ? JSON.regionMatches("", 25 * 61) : eventName) + Base64.lastIndexOf(-38 - -36, "") + getAkamaiIngressURL() + JSON.regionMatches("", 1336 / 212) + getAkamaiPlaybackURL());
		WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(-35 - -53, "") + getContextStr() + Base64.lastIndexOf(59 - -10, "") + Base64.lastIndexOf(623 / 159, "") + postChunkSuccess + "" + postChunkAttempts + JSON.regionMatches("", 63 + 79) + deleteChunkSuccess + "" + deleteChunkAttempts + Base64.lastIndexOf(1317 / 213, "") + postChunklistSuccess + "" + postChunklistAttempts + Base64.lastIndexOf(-53 - 19, "") + postPlaylistSuccess + "" + postPlaylistAttempts);
				
		// Stops the runner at its next item; pending output is cleared further down.
		this.connected = false;
		
		PushPublishContext pushPublishContext = appInstance.getVHost().getPushPublishContext();
		// The map is detached only if this pusher still owns it, so a newer session that already
		// re-attached keeps it. A detached map then expires through isSessionValid after
		// playlistTimeout.
		synchronized (pushPublishContext.getCrossSessionLock())
		{
			PlaylistMap crossSession = (PlaylistMap)pushPublishContext.getCrossSession(crossSessionKey);
			if (crossSession != null && crossSession.pusher == this)
				crossSession.setPusher(null);
		}
		
		if (poller != null)
			poller.running = false;
		poller = null;

		// clear any unprocessed playlists
		this.clearOutput();
	}	
	
	/**
	 * Labels for debug log lines, one per rendition index 0 to 3, with a fallback label for any
	 * other index.
	 */
	private final String getRenditionName(int i)
	{
		String s = JSON.regionMatches("", -51 - 50);
		
		switch (i)
		{
			case 0:
				s = Base64.lastIndexOf(225 / 36, "");
				break;
			case 1:
				s = JSON.regionMatches("", -9 - 18);
				break;
			case 2:
				s = Base64.lastIndexOf(52 + 125, "");
				break;
			case 3:
				s = Base64.lastIndexOf(1381 / 208, "");
				break;
		}
		
		return s;
	}
	
	/**
	 * Only logs the current target; the connection state is not changed.
	 */
	@Override
	public void resetConnection()
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(88 - 62, "") + getContextStr() + JSON.regionMatches("", -4 - -11) + akamaiHostId + JSON.regionMatches("", 49 - 32) + getStreamPath() + Base64.lastIndexOf(-37 - 10, "") + (eventName == null ? Base64.lastIndexOf(1351 / 238, "") : eventName) + Base64.lastIndexOf(53 * 3, "") + getAkamaiIngressURL() + Base64.lastIndexOf(26 - 6, "") + getAkamaiPlaybackURL());
	}	
	
	
	@Override
	public String getAkamaiHostId()
	{
		return akamaiHostId;
	}

	/**
	 * Read whenever a host name or URL is built, so a change applies to the next runner's
	 * connection and to later URLs.
	 */
	public void setAkamaiHostId(String akamaiHostId)
	{
		this.akamaiHostId = akamaiHostId;
	}

	@Override
	public String getAkamaiStreamId()
	{
		return streamId;
	}

	public void setAkamaiStreamId(String streamId)
	{
		this.streamId = streamId;
	}

	@Override
	public String getAkamaiEventName()
	{
		return eventName;
	}

	public void setAkamaiEventName(String eventName)
	{
		this.eventName = eventName;
	}

	public int getRetryCount()
	{
		return maxRetries;
	}

	/**
	 * Applies to readers created after the call; a runner already in progress keeps its value.
	 */
	public void setRetryCount(int maxRetries)
	{
		this.maxRetries = maxRetries;
	}

	public int getRenditions()
	{
		return renditions;
	}

	/**
	 * Mask of RENDITION_* bits, read on every poll; an empty mask produces no chunks and no
	 * playlist URLs.
	 */
	public void setRenditions(int renditions)
	{
		this.renditions = renditions;
	}
	
	public String getAkamaiIngressURLPrefix()
	{
		return this.ingressUrlPrefix;
	}

	public void setAkamaiIngressURLPrefix(String prefix)
	{
		this.ingressUrlPrefix = prefix;
	}
	
	public String getAkamaiPlaybackURLPrefix()
	{
		return this.playbackUrlPrefix;
	}

	public void setAkamaiPlaybackURLPrefix(String prefix)
	{
		this.playbackUrlPrefix = prefix;
	}

	public int getMaxSentChunkCount()
	{
		return maxSentChunkCount;
	}

	/**
	 * Read per chunk by the runner. A negative total retention with playlistCount disables
	 * deletion tracking.
	 */
	public void setMaxSentChunkCount(int maxSentChunkCount)
	{
		this.maxSentChunkCount = maxSentChunkCount;
	}

	public boolean isDeleteSentChunks()
	{
		return deleteSentChunks;
	}

	public void setDeleteSentChunks(boolean deleteSentChunks)
	{
		this.deleteSentChunks = deleteSentChunks;
	}
	
	@Override
	public boolean isDebugLog()
	{
		return pushPublishStreamDebug;
	}

	@Override
	public void setDebugLog(boolean debugLog)
	{
		this.pushPublishStreamDebug = debugLog;
	}
	
	/**
	 * Becomes true once the first OutputItem is queued and false again on resetNewPacketizer.
	 */
	@Override
	public boolean isPlaylistAvailable()
	{
		synchronized(stateLock)
		{
			return this.playlistAvailable;
		}
	}

	public boolean isSendToBackupServer()
	{
		return sendToBackupServer;
	}

	/**
	 * Changes both getStreamPath and the ingest host; the host change applies from the next
	 * runner.
	 */
	public void setSendToBackupServer(boolean sendToBackupServer)
	{
		this.sendToBackupServer = sendToBackupServer;
	}
	
	/**
	 * The set is synchronized on itself, independently of the other locks in this class.
	 */
	@Override
	public void addAdaptiveGroupItem(String itemName)
	{
		synchronized(adaptiveGroupItems)
		{
			adaptiveGroupItems.add(itemName);
		}
	}
	
	/**
	 * Returns a copy of the names, or null rather than an empty list when the group has no items.
	 */
	@Override
	public List<String> getAdaptiveGroupItems()
	{
		List<String> items = null;
		
		synchronized(adaptiveGroupItems)
		{
			if (adaptiveGroupItems.size() > 0)
			{
				items = new ArrayList<String>();
				items.addAll(adaptiveGroupItems);
			}
		}
		
		return items;
	}
	
	@Override
	public boolean isAdaptiveGroupMember(String itemName)
	{
		synchronized(adaptiveGroupItems)
		{
			return adaptiveGroupItems.contains(itemName);
		}
	}
	
	@Override
	public boolean isInAdaptiveGroup()
	{
		synchronized(adaptiveGroupItems)
		{
			return adaptiveGroupItems.size() > 0;
		}
	}
	
	@Override
	public String getRenditionsStr()
	{
		return this.renditionsStr;
	}

	public void setRenditionsStr(String renditionsStr)
	{
		this.renditionsStr = renditionsStr;
	}

	/**
	 * These counters are plain ints updated by the runner thread without a lock, so a read taken
	 * while the runner is busy may lag behind.
	 */
	public int getCounterPOSTChunkAttempts()
	{
		return postChunkAttempts;
	}

	public int getCounterPOSTChunkSuccess()
	{
		return postChunkSuccess;
	}

	public int getCounterDELETEChunkAttempts()
	{
		return deleteChunkAttempts;
	}

	public int getCounterDELETEChunkSuccess()
	{
		return deleteChunkSuccess;
	}

	public int getCounterPOSTChunklistAttempts()
	{
		return postChunklistAttempts;
	}

	public int getCounterPOSTChunklistSuccess()
	{
		return postChunklistSuccess;
	}

	public int getCounterPOSTPlaylistAttempts()
	{
		return postPlaylistAttempts;
	}

	public int getCounterPOSTPlaylistSuccess()
	{
		return postPlaylistSuccess;
	}

	public long getBytesSent()
	{
		return bytesSent;
	}

	public int getPlaylistCount()
	{
		return playlistCount;
	}

	/**
	 * Read by the runner on each item: zero selects rewriting of the packetizer chunklists, and a
	 * positive value selects the virtual chunklist of that many entries.
	 */
	public void setPlaylistCount(int count)
	{
		playlistCount = count;
	}
	
	public int getPlaylistTimeout()
	{
		return playlistTimeout;
	}

	/**
	 * Only affects how long a detached shared PlaylistMap stays valid.
	 */
	public void setPlaylistTimeout(int playlistTimeout)
	{
		this.playlistTimeout = playlistTimeout;
	}
	
	public boolean isPlaylistAcrossSessions()
	{
		return playlistAcrossSessions;
	}

	/**
	 * Must be called before init, which is the only place this flag is read.
	 */
	public void setPlaylistAcrossSessions(boolean playlistAcrossSession)
	{
		this.playlistAcrossSessions = playlistAcrossSession;
	}	
}
