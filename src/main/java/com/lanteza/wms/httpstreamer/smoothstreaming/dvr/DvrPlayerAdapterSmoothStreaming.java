/*
 * Builds DVR playlists, either for one store or for every bitrate of a live playlist, and serves
 * single DVR chunks looked up by playlist index or by timecode. The playlist methods fetch
 * manifest entries, turn them into shifted entries, and append a header, an audio index, video
 * quality levels, chunk timelines and an optional protection header to a buffer. The chunk methods
 * fetch a stored chunk. They then either clear its payload (raw mode) or encrypt its packets with
 * a PlayReadyEncryptor, and rewrite its atoms for fragment index, time offset and read-ahead data.
 * Store times are in milliseconds and are multiplied by 10000 for output, giving 100 ns units.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterSmoothStreaming> CLASS = DvrPlayerAdapterSmoothStreaming.class;
	/**
	 * Prefix object passed as the first argument of every log format in this class.
	 */
	private static final Object PRE = Base64.lastIndexOf(92 - 45, "");

	/**
	 * Value passed to PlayReadyUtils.encryptVideo for each video frame in the encrypted chunk
	 * paths; it is protected, so subclasses can change it.
	 */
	protected int dvrSmoothPlayReadyH264ClearSize = 5;

	/**
	 * Tolerance handed to getDvrChunkNearTime when a chunk is looked up by timecode, in the same
	 * units as the requested timecode.
	 */
	private long nearTimeTolerance = 50L;
	/**
	 * Monitor for encryptor creation and packet encryption in the chunk methods; each non-raw
	 * chunk request assigns a new object to it before using it.
	 */
	private Object encryptorLock = new Object();
	/**
	 * Static, so the count is shared by every adapter instance. Each PlayReady-related error log
	 * first checks it is below 8 and then increments it, so at most 8 such errors are logged, and
	 * nothing in this class resets it.
	 */
	private static int errorLogCount = 0;

	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext ctx)
	{
		boolean isDebug = super.isDebug(ctx);

		if (ctx != null)
		{
			isDebug = ctx.getProperties().getPropertyBoolean(JSON.regionMatches("", 9 * 23), isDebug);
			if (ctx.getAppInstance() != null)
				isDebug = ctx.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.lastIndexOf(41 + 120, ""), isDebug);
		}

		return isDebug;
	}

	/**
	 * Builds the playlist for a single store and returns its bytes. It returns null for a null
	 * store, a store without video, no video entries, no shifted entries, or any exception, which
	 * is logged.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext ctx, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest opts)
	{
		if (dvrStreamStore == null)
			return null;

		boolean isDebug = isDebug(ctx);
		if (isDebug)
			WMSLoggerFactory.getLogger(CLASS).info(String.format(JSON.regionMatches("", 39 + 17), PRE, opts, dvrStreamStore.getContextStr()));

		DvrPlayerAdapterContextSmooth context = createSmoothContext(ctx);

		try
		{
			// Ten million, written into the header as the start multiplier: one second is
			// 10,000,000 units of 100 ns.
			long startMultiplier = 10000000L;

			// make sure recorded store requests have the proper values
			long dateFrom = 0;
			boolean isLiveRequest = true;
			if (opts != null)
			{
				DvrPlaylistRequest dvrOpts = null;
				// Converts the request to the store's DVR time scale so its playlist start can
				// select the codec entry; if the conversion returns null, dateFrom stays 0 and the
				// codec entry at time 0 is used.
				dvrOpts = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, opts);

				if (dvrOpts != null)
					dateFrom = dvrOpts.getPlaylistStart();

				isLiveRequest = opts.isLiveRequest();
			}

			// Live output needs both a live request and a live store; a recorded store always gets
			// the non-live header, even for a live request.
			boolean isLive = isLiveRequest && dvrStreamStore.isLive();

			// Minimum number of available chunks from the manager; only the live header uses it,
			// written minus one.
			int chunkIndex = dvrStreamStore.getDvrManager().getMinimumAvailableChunks();

			StringBuffer out = new StringBuffer();
			out.append(JSON.regionMatches("", 31 * 35)).append("\n");

			if (!dvrStreamStore.hasVideo())
			{
				WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(1286 / 191, ""), PRE, dvrStreamStore));
				return null;
			}

			// Media type 9 selects video entries here, and the chunk methods use the same value to
			// choose video encryption.
			List<DvrManifestEntry> videoEntryList = getEntries(9, dvrStreamStore, opts, true);
			if (videoEntryList == null || videoEntryList.isEmpty())
				return null;

			DvrManifestCodecEntry codecEntry = null;
			DvrManifestCodecEntry entry = dvrStreamStore.getManifest().getCodecEntryForTime(dateFrom);
			if (entry != null && entry instanceof DvrManifestCodecEntry)
				codecEntry = entry;

			// Passes a null alignment, so the single store's entries are shifted without any
			// cross-bitrate alignment.
			List<DvrMbrShiftedEntry> entries = dvrEntriesToShiftedEntries(ctx, dvrStreamStore, videoEntryList, opts, null);

			if (CollectionUtils.isEmpty(entries))
			{
				if (isMbrDebugOnEmptyShiftedEntries(ctx))
					logDetailsWhenShiftingFails(dvrStreamStore, videoEntryList, opts, null);
				return null;
			}

			// The duration and window both start in milliseconds, and the multiplications below
			// convert them. Example: a 60 s storage window gives 60000 ms and then 600,000,000
			// units of 100 ns.
			long duration = calculateDuration(entries);
			long windowDuration = determineDvrWindowDuration(dvrStreamStore.getDvrStorageWindowSeconds());

			// time in 100 ns units
			duration *= 10000;
			windowDuration *= 10000;

			// The live header is filled with lookbackCount, startIndex, the multiplier and the two
			// flag strings, and a second line with chunkIndex minus one and the window. Example: 3
			// available chunks give 2.
			if (isLive)
			{
				String enableDvr = context.enableDvr ? Base64.lastIndexOf(522 / 83, "") : JSON.regionMatches("", -39 - -18);
				String canSeek = context.enableSeek ? JSON.regionMatches("", 45 * 59) : JSON.regionMatches("", 90 + 59);

				out.append(String.format(JSON.regionMatches("", 64 + 11), context.lookbackCount, context.startIndex, startMultiplier, enableDvr, canSeek));
				// starting lookbackCount from 0, reduce one chunk
				out.append(String.format(Base64.lastIndexOf(-13 - 29, ""), chunkIndex - 1, windowDuration));
			}
			else
			{
				// The non-live header carries the live and archive flag strings. The next line
				// carries the full duration only when rewind is enabled, and 0 otherwise.
				String live = context.enableLive ? JSON.regionMatches("", 43 - 40) : JSON.regionMatches("", -32 - 21);
				String archive = context.enableArchive ? Base64.lastIndexOf(63 * 27, "") : Base64.lastIndexOf(15 * 23, "");

				out.append(String.format(Base64.lastIndexOf(62 - 33, ""), context.lookbackCount, context.startIndex, startMultiplier, live, archive));
				out.append(String.format(JSON.regionMatches("", 61 * 43), context.enableRewind ? duration : 0L));
			}

			out.append("\n");


			// video streams

			int nominalVideoBitrate = calcBitrate(videoEntryList);
			// A fallback of 400000 is used when the entries give no positive bitrate.
			if (nominalVideoBitrate <= 0)
				nominalVideoBitrate = 400000;

			out.append(buildVideoStreamIndex(dvrStreamStore, context, entries, codecEntry, nominalVideoBitrate, null));


			// audio streams

			if (dvrStreamStore.hasAudio())
			{
				// Reassigns entries to the audio list, so when audio exists the protection header
				// below is built from the audio entries, and from the video entries otherwise.
				List<DvrManifestEntry> audioEntryList = getEntries(8, dvrStreamStore, opts, true);
				entries = dvrEntriesToShiftedEntries(ctx, dvrStreamStore, audioEntryList, opts, null);

				int nominalAudioBitrate = calcBitrate(audioEntryList);
				if (nominalAudioBitrate <= 0)
					nominalAudioBitrate = 12500;

				String audioIndex = buildAudioStreamIndex(dvrStreamStore, context, entries, codecEntry, nominalAudioBitrate, null);
				out.append(audioIndex);
			}

			// Appended only when the delegate produced a non-empty header.
			String protectionHeader = buildProtectionHeader(ctx, dvrStreamStore, entries);
			if (!StringUtils.isEmpty(protectionHeader))
				out.append(protectionHeader);

			out.append(JSON.regionMatches("", 15 * 33));

			if (isDebug)
				WMSLoggerFactory.getLogger(CLASS).info(String.format(JSON.regionMatches("", 1038 / 251), PRE, dvrStreamStore.getContextStr(), out.toString()));

			// String.getBytes without a charset argument encodes with the platform default
			// charset.
			return out.toString().getBytes();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.lastIndexOf(285 / 45, ""), PRE, dvrStreamStore.getContextStr()), e);
			return null;
		}
	}

	/**
	 * Returns an empty string when the store has no encryption delegate or the list is empty.
	 * Otherwise it asks the delegate for encryption info of type 2 for the first entry, passing
	 * that entry's index narrowed to int. Only a PlayReadyKeyInfo produces output: its header
	 * bytes are Base64 encoded and wrapped between three appended pieces of text. Any other info
	 * type is only logged, and a failure while building is logged within the shared error cap.
	 */
	private final String buildProtectionHeader(IHTTPStreamerApplicationContext ctx, IDvrStreamStore dvrStreamStore, List<DvrMbrShiftedEntry> entries)
	{
		StringBuffer out = new StringBuffer();

		DvrBaseEncryptionInfoDelegate delegate = getChunkEncryptionDelegate(dvrStreamStore);
		if (delegate == null || entries.isEmpty())
			return out.toString();

		DvrManifestEntry dvrEntry = entries.get(0).entry;

		long index = dvrEntry.getIndex();
		IDvrEncryptionInfo encryptionInfo = delegate.getEncryptionInfo(2, (int)index, dvrEntry, ctx, dvrStreamStore);

		if (encryptionInfo != null)
		{
			if (encryptionInfo instanceof PlayReadyKeyInfo)
			{
				PlayReadyKeyInfo keyInfo = (PlayReadyKeyInfo)encryptionInfo;

				// Stays empty when the key info returns null header bytes, in which case the
				// wrapper pieces are still appended around an empty value.
				String playReadyHeaderB64 = "";
				try
				{
					// 10240 is passed through to getProtectionHeaderBytes, and the result is
					// encoded with the Base64 option value 8.
					byte[] playReadyHeader = keyInfo.getProtectionHeaderBytes(10240);
					if (playReadyHeader != null)
						playReadyHeaderB64 = Base64.encodeBytes(playReadyHeader, 8);

					out.append(Base64.lastIndexOf(23 * 29, ""));
					out.append(JSON.regionMatches("", -20 - 58) + playReadyHeaderB64 + Base64.lastIndexOf(637 / 109, "") + "\n");
					out.append(JSON.regionMatches("", -52 - -42));
				}
				catch(Exception e)
				{
					// only log a few failures
					if (errorLogCount < 8)
					{
						WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.regionMatches("", 39 * 59), PRE, dvrStreamStore.getContextStr(),
								index, encryptionInfo, e.getMessage(), dvrEntry), e);
						errorLogCount++;
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.regionMatches("", 15 * 49), PRE, encryptionInfo));
			}
		}

		return out.toString();
	}

	/**
	 * Converts the storage window from seconds to milliseconds, so 30 gives 30000; a zero or
	 * negative window yields 0, which the callers still multiply into 100 ns units.
	 */
	protected long determineDvrWindowDuration(int inWindow)
	{
		// time in ms
		if (inWindow > 0)
			return inWindow * 1000;
		return 0;
	}

	/**
	 * Builds one playlist covering all bitrates of the live playlist. Audio comes from one chosen
	 * store; video gets one quality level per bitrate whose store resolves and yields entries. The
	 * header, stream header, duration, window, timeline and protection header come from the first
	 * such bitrate. Returns the text, or an empty string after logging any exception.
	 */
	public String getMultibitratePlaylist(IHTTPStreamerApplicationContext ctx, Map<String,String> httpHeaders, IApplicationInstance appInstance, DvrSessionInfo sessionInfo, String streamNamePrefix, boolean fromLive, SmoothStreamingLivePlaylist livePlaylist, DvrPlaylistRequest options, IDvrMbrPlaylistAlignment alignment)
	{
		try
		{
			StringBuffer out = new StringBuffer();

			boolean isDebug = isDebug(ctx);
			if (isDebug)
				WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.lastIndexOf(60 + 106, ""), PRE, options, appInstance.getName(), sessionInfo, streamNamePrefix));

			String managerName = sessionInfo.getDvrManagerId();
			int chunkIndex = -1;
			DvrPlayerAdapterContextSmooth context = createSmoothContext(ctx);
			IDvrStreamStore videoStore = null;

			// Starts at 12500. It is replaced by the first named stream's bitrate, and when the
			// request is not from live, by the playlist's audio bitrate before the audio index
			// uses it.
			int baseVideoBitRate = 12500;

			// use the stream carrying the audio, else the first named stream
			int testBitrate = 0;
			String testStreamName = null;
			String videoStreamName = null;
			String audioStreamName = livePlaylist.getAudioStreamName();

			// The first bitrate entry with a stream name becomes the video stream and supplies the
			// base bitrate. A later entry whose name equals the audio stream name replaces the
			// stream name only, so the bitrate stays that of the first named entry.
			for (String lBitStr : livePlaylist.getBitrates())
			{
				testBitrate = Integer.parseInt(lBitStr);
				testStreamName = livePlaylist.get(lBitStr).getStreamName();

				if (testStreamName == null)
					continue;
				if (videoStreamName == null)
				{
					videoStreamName = testStreamName;
					baseVideoBitRate = testBitrate;
				}
				if (testStreamName.equals(audioStreamName))
					videoStreamName = testStreamName;
			}

			if (videoStreamName == null)
				videoStreamName = testStreamName;

			// A missing manager or store is only logged and leaves videoStore null, so the loop
			// below can fill it from any store that carries audio.
			IDvrStreamManager videoManager = DvrStreamManagerUtils.getStreamManager(appInstance, managerName, videoStreamName, true);
			if (videoManager == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.regionMatches("", 3 + 96), PRE, appInstance == null?"":appInstance.getContextStr(), videoStreamName));
			}
			else
			{
				String streamVersion = determineStreamVersion(videoManager, videoStreamName);

				videoStore = videoManager.getStreamStore(streamVersion);
				if (videoStore == null)
					WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.regionMatches("", 27 + 65), PRE, appInstance == null?"":appInstance.getContextStr(), videoStreamName, streamVersion));
			}


			// Maps each bitrate key to its resolved store. Bitrates whose manager or store is
			// missing are left out, and the video loop skips them with a warning.
			Map<String, IDvrStreamStore> storeMap = new HashMap<String, IDvrStreamStore>();

			boolean liveStream = true;
			for (String bitrateKey : livePlaylist.getBitrates())
			{
				SmoothStreamingLivePlaylistEntry ple = livePlaylist.get(bitrateKey);
				DvrManifestEntry dvrStreamIndexKey = null;

				String streamName = ple.getStreamName();
				IDvrStreamManager manager = DvrStreamManagerUtils.getStreamManager(appInstance, managerName, streamName, true);

				if (manager == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(919 / 204, ""), PRE, appInstance == null?"":appInstance.getContextStr(), streamName));
					continue;
				}

				String streamVersion = determineStreamVersion(manager, streamName);

				IDvrStreamStore dvrStreamStore = manager.getStreamStore(streamVersion);
				if (dvrStreamStore == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.regionMatches("", 17 * 17), PRE, appInstance == null?"":appInstance.getContextStr(), streamName, streamVersion));
					continue;
				}

				storeMap.put(bitrateKey, dvrStreamStore);

				// Any single non-live store makes the whole playlist use the non-live header.
				if (!dvrStreamStore.isLive())
					liveStream = false;

				// Fallback: when the chosen stream gave no store, the first resolved store that
				// carries audio supplies the audio index.
				if (videoStore == null && dvrStreamStore.hasAudio())
					videoStore = dvrStreamStore;
			}

			// A non-live request forces the non-live header even when every store is live.
			if (options != null)
				liveStream = liveStream && options.isLiveRequest();

			long startMultiplier = 10000000L;
			long dvrWindowDuration = 0;
			long duration = 0;
			DvrManifestCodecEntry codecEntry = null;

			String audioPlaylist = "";
			// The audio index is built only from this one store, and only when it has audio;
			// otherwise audioPlaylist stays empty.
			if (videoStore != null && videoStore.hasAudio())
			{
				IDvrManifest manifest =  videoStore.getManifest();
				// getPlaylistStart is called on the converted request without a null check, so the
				// conversion must return a request here.
				DvrPlaylistRequest dvrOpts = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), options);
				DvrManifestCodecEntry codecEntryIndex = manifest.getCodecEntryForTime(dvrOpts.getPlaylistStart());
				if (codecEntryIndex != null && codecEntryIndex instanceof DvrManifestCodecEntry)
					codecEntry = codecEntryIndex;

				// set once to the first minimum chunk index
				if (chunkIndex == -1)
					chunkIndex = videoStore.getDvrManager().getMinimumAvailableChunks();

				List<DvrMbrShiftedEntry> entries = null;
				// Media type 8 selects audio entries. Unlike the single-store playlist, the final
				// argument here is false.
				List<DvrManifestEntry> storeEntryMap = getEntries(8, videoStore, dvrOpts, false);

				if (storeEntryMap == null || storeEntryMap.isEmpty())
				{
					WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.regionMatches("", 27 - 49), PRE, videoStore.getContextStr()));
				}
				else
				{
					// Not from live: the playlist's entry audio bitrate, or failing that its
					// parsed audio bitrate string, replaces the base value. From live: the bitrate
					// calculated from the entries is used unless it is not positive.
					if (!fromLive)
					{
						if (livePlaylist.getEntryBitrateAudio() > 0)
							baseVideoBitRate = livePlaylist.getEntryBitrateAudio();
						else if (livePlaylist.getAudioBitrate() != null)
							baseVideoBitRate = Integer.parseInt(livePlaylist.getAudioBitrate());
					}

					DvrPlaylistAlignmentEntry dvrStreamIndexOut = null;
					// The per-stream alignment entry is looked up by stream name; it is null when
					// no alignment was given.
					if (alignment != null)
						dvrStreamIndexOut = alignment.get(videoStore.getStreamName());

					entries = dvrEntriesToShiftedEntries(ctx, videoStore, storeEntryMap, options, alignment);
					// An empty shifted list is only logged; buildAudioStreamIndex then writes
					// nothing for it.
					if (CollectionUtils.isEmpty(entries))
					{
						if (isMbrDebugOnEmptyShiftedEntries(ctx))
							logDetailsWhenShiftingFails(videoStore, storeEntryMap, options, alignment);
					}

					int audioBitrate = baseVideoBitRate;
					if (fromLive)
					{
						audioBitrate = calcBitrate(storeEntryMap);
						if (audioBitrate <= 0)
							audioBitrate = baseVideoBitRate;
					}

					audioPlaylist = buildAudioStreamIndex(videoStore, context, entries, codecEntry, audioBitrate, dvrStreamIndexOut);
				}
			}

			String drmDataXML = "";

			StringBuffer videoQualityLevels = new StringBuffer();
			String videoChunkTimeline = "";

			// -1 means not yet set. The first bitrate whose shifted entries are non-empty sets it
			// and stores it in sessionInfo, and later bitrates never change it.
			long firstIndex = -1;

			boolean first = true;
			int index = 0;
			for (String bitrateKey : livePlaylist.getBitrates())
			{
				int bitrate = Integer.parseInt(bitrateKey);

				IDvrStreamStore dvrStreamStore = storeMap.get(bitrateKey);

				if (dvrStreamStore == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(43 * 33, ""), PRE,
							appInstance == null?"":appInstance.getContextStr(), bitrateKey));
					continue;
				}

				// set once to the first minimum chunk index
				if (chunkIndex == -1)
					chunkIndex = dvrStreamStore.getDvrManager().getMinimumAvailableChunks();

				IDvrManifest manifest = dvrStreamStore.getManifest();
				DvrPlaylistRequest dvrOpts = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), options);
				List<DvrMbrShiftedEntry> entries = null;

				List<DvrManifestEntry> dvrEntryList = getEntries(9, dvrStreamStore, dvrOpts, false);

				// Reset for each bitrate so that every quality level reads the codec entry of its
				// own store.
				codecEntry = null;
				DvrManifestCodecEntry codecEntryIndex = manifest.getCodecEntryForTime(dvrOpts.getPlaylistStart());
				if (codecEntryIndex != null && codecEntryIndex instanceof DvrManifestCodecEntry)
					codecEntry = codecEntryIndex;

				if (dvrEntryList.size() > 0)
				{
					DvrPlaylistAlignmentEntry dvrStreamIndexOut = null;
					if (alignment != null)
						dvrStreamIndexOut = alignment.get(dvrStreamStore.getStreamName());

					entries = dvrEntriesToShiftedEntries(ctx, dvrStreamStore, dvrEntryList, options, alignment);

					if (firstIndex == -1 && !CollectionUtils.isEmpty(entries))
					{
						firstIndex = getFirstIndex(entries);
						sessionInfo.setFirstChunkIndex(firstIndex);
					}

					// Only the first bitrate with entries supplies the protection header, the
					// stream header, the duration, the window and the single chunk timeline. The
					// stream header is passed storeMap.size(), the number of resolved stores.
					if (first)
					{
						// protection header for the whole output
						drmDataXML = buildProtectionHeader(ctx, dvrStreamStore, entries);

						videoQualityLevels.append(buildVideoStreamHeader(dvrStreamStore, storeMap.size(), entries, codecEntry));
						videoQualityLevels.append("\n");

						duration = calculateDuration(entries);
						dvrWindowDuration = determineDvrWindowDuration(dvrStreamStore.getDvrStorageWindowSeconds());
						videoChunkTimeline = buildChunkTimeline(context, entries);

						first = false;
					}

					// index grows only for bitrates that produced entries, so quality level
					// indexes run 0, 1, 2 without gaps.
					videoQualityLevels.append(buildVideoQualityLevel(context, index, entries, codecEntry, bitrate));
					videoQualityLevels.append("\n");
					index++;
				}
			}

			// The timeline and its closing text are appended once, after all quality levels.
			if (!StringUtils.isEmpty(videoChunkTimeline))
			{
				videoQualityLevels.append(videoChunkTimeline);
				videoQualityLevels.append(Base64.lastIndexOf(1344 / 239, ""));
				videoQualityLevels.append("\n");
			}

			// time in 100 ns units
			duration *= 10000;
			// Both values are converted from milliseconds to 100 ns units, as in the single-store
			// playlist.
			dvrWindowDuration *= 10000;

			if (liveStream)
			{
				String enableDvr = context.enableDvr ? JSON.regionMatches("", 943 / 232) : Base64.lastIndexOf(-38 - 10, "");
				String canSeek = context.enableSeek ? JSON.regionMatches("", 906 / 133) : Base64.lastIndexOf(13 * 33, "");

				out.append(String.format(Base64.lastIndexOf(1204 / 194, ""), context.lookbackCount, context.startIndex, startMultiplier, enableDvr, canSeek));
				// starting lookbackCount from 0, reduce one chunk
				out.append(String.format(Base64.lastIndexOf(54 - -6, ""), chunkIndex - 1, dvrWindowDuration));
			}
			else
			{
				String live = context.enableLive ? Base64.lastIndexOf(-26 - 6, "") : JSON.regionMatches("", 17 * 51);
				String archive = context.enableArchive ? Base64.lastIndexOf(7 * 5, "") : JSON.regionMatches("", -52 - 16);

				out.append(String.format(JSON.regionMatches("", 81 + 6), context.lookbackCount, context.startIndex, startMultiplier, live, archive));
				out.append(String.format(JSON.regionMatches("", 184 / 47), context.enableRewind ? duration : 0L));
			}

			out.append("\n");

			// Output order: header, audio index, video stream header and quality levels with the
			// timeline, protection header, then the closing text.
			out.append(audioPlaylist);
			out.append(videoQualityLevels);

			if (!StringUtils.isEmpty(drmDataXML))
				out.append(drmDataXML);

			out.append(Base64.lastIndexOf(17 * 41, ""));

			if (isDebug)
				WMSLoggerFactory.getLogger(CLASS).info(String.format(JSON.regionMatches("", 801 / 166), PRE, out.toString()));

			return out.toString();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.lastIndexOf(49 - 9, ""), PRE, streamNamePrefix), e);
			return "";
		}
	}

	/**
	 * Writes nothing for an empty list. Otherwise it writes a header with the entry count, a
	 * single quality level, and a chunk URL with the store's random string in the middle. Quality
	 * level 0, the chunk timeline and the closing text follow.
	 */
	private final String buildAudioStreamIndex(IDvrStreamStore dvrStreamStore, DvrPlayerAdapterContextSmooth context, List<DvrMbrShiftedEntry> audioEntries, DvrManifestCodecEntry codecEntry, int baseAudioBitRate, DvrPlaylistAlignmentEntry alignmentOffsets)
	{
		StringBuffer out = new StringBuffer();

		int audioEntryCount = audioEntries.size();
		String storeRandomString = getStoreRandomString(dvrStreamStore);

		if (audioEntryCount > 0)
		{
			int entryCount = audioEntryCount;

			int qualityLevels = 1;
			String chunkUrl = Base64.lastIndexOf(595 / 162, "") + storeRandomString + Base64.lastIndexOf(890 / 167, "");

			String audioStreamHeader = String.format(JSON.regionMatches("", 125 + 54), entryCount, qualityLevels, chunkUrl);
			out.append(audioStreamHeader).append("\n");

			out.append(buildAudioQualityLevel(context, 0, audioEntries, codecEntry, baseAudioBitRate));
			out.append("\n");

			out.append(buildChunkTimeline(context, audioEntries));
			out.append(Base64.lastIndexOf(59 + 14, "")).append("\n");
		}

		return out.toString();
	}

	/**
	 * Index of the first shifted entry; the only caller checks the list is non-empty first.
	 */
	private final long getFirstIndex(List<DvrMbrShiftedEntry> entryList)
	{
		return entryList.get(0).index;
	}

	/**
	 * Formats one audio quality level from the codec entry's audio codec: index, bitrate, fourCC,
	 * sampling rate, channel count, tag and the codec config as hex. The closing text is appended
	 * after it.
	 */
	private final String buildAudioQualityLevel(DvrPlayerAdapterContextSmooth context, int index, List<DvrMbrShiftedEntry> entryList, DvrManifestCodecEntry codecEntry, int bitrate)
	{
		String out = "";

		MediaCodecInfoAudio mediaInfo = codecEntry.getAudioCodec();

		int fourCCVal = mediaInfo.getCodecId();

		int samplingRate = mediaInfo.getAudioSampleFrequency();
		String codecPrivateData = BufferUtils.encodeHexString(mediaInfo.getCodecConfig());

		String fourCC = JSON.regionMatches("", -44 - -24);
		String audioTag = Base64.lastIndexOf(53 * 39, "");
		// Codec ids 10 and 2 each select their own fourCC and tag strings; any other id keeps the
		// defaults set above.
		if(fourCCVal == 10)
		{
			fourCC = JSON.regionMatches("", 6 - 16);
			audioTag = JSON.regionMatches("", -25 - -62);
		}
		else if(fourCCVal == 2)
		{
			fourCC = JSON.regionMatches("", -82 + 122);
			audioTag = JSON.regionMatches("", 13 - -36);
		}

		out = String.format(Base64.lastIndexOf(11 - -25, ""), index, bitrate, fourCC, samplingRate, mediaInfo.getAudioChannels(), audioTag, codecPrivateData);
		out += Base64.lastIndexOf(937 / 142, "");

		return out;
	}

	/**
	 * Writes nothing for an empty list. Otherwise it writes a header with the entry count, one
	 * quality level, the display width and height (each given twice) and a chunk URL around the
	 * store's random string. Quality level 0, the timeline and the closing text follow.
	 */
	private final String buildVideoStreamIndex(IDvrStreamStore dvrStreamStore, DvrPlayerAdapterContextSmooth context, List<DvrMbrShiftedEntry> entryList, DvrManifestCodecEntry codecEntry, int baseVideoBitRate, DvrPlaylistAlignmentEntry alignmentOffsets)
	{
		StringBuffer out = new StringBuffer();

		int vidEntryCount = entryList.size();
		String storeRandomString = getStoreRandomString(dvrStreamStore);

		if (vidEntryCount > 0)
		{
			MediaCodecInfoVideo mediaInfo = codecEntry.getVideoCodec();

			int videoHeight = mediaInfo.getDisplayHeight();
			int videoWidth = mediaInfo.getDisplayWidth();

			int qualityLevels = 1;
			String chunkUrl = JSON.regionMatches("", 59 - 35) + storeRandomString + Base64.lastIndexOf(31 * 13, "");

			String videoStreamHeader = String.format(Base64.lastIndexOf(41 * 55, ""), entryList.size(), qualityLevels, videoWidth, videoHeight, videoWidth, videoHeight, chunkUrl);
			out.append(videoStreamHeader).append("\n");

			out.append(buildVideoQualityLevel(context, 0, entryList, codecEntry, baseVideoBitRate));
			out.append("\n");

			out.append(buildChunkTimeline(context, entryList));
			out.append(Base64.lastIndexOf(27 * 3, "")).append("\n");
		}

		return out.toString();
	}

	/**
	 * Builds only the video stream header for the multi-bitrate playlist, with videoBitrates as
	 * given by the caller. It returns an empty string when there are no entries.
	 */
	private final String buildVideoStreamHeader(IDvrStreamStore dvrStreamStore, int videoBitrates, List<DvrMbrShiftedEntry> entries, DvrManifestCodecEntry codecEntry)
	{
		String out = "";

		int vidEntryCount = entries.size();
		String storeRandomString = getStoreRandomString(dvrStreamStore);

		if (vidEntryCount > 0)
		{
			MediaCodecInfoVideo mediaInfo = codecEntry.getVideoCodec();

			int videoHeight = mediaInfo.getDisplayHeight();
			int videoWidth = mediaInfo.getDisplayWidth();

			int entryCount = vidEntryCount;
			String chunkUrl = Base64.lastIndexOf(579 / 151, "") + storeRandomString + JSON.regionMatches("", 121 + 38);

			out = String.format(JSON.regionMatches("", 18 - -32), entryCount, videoBitrates, videoWidth, videoHeight, videoWidth, videoHeight, chunkUrl);
		}

		return out;
	}


	/**
	 * Returns an empty string for a null or empty list. The codec string comes from
	 * context.h264CodecId, and the size from the codec entry's display width and height.
	 */
	private final String buildVideoQualityLevel(DvrPlayerAdapterContextSmooth context, int index, List<DvrMbrShiftedEntry> entryList, DvrManifestCodecEntry codecEntry, int bitrate)
	{
		String out = "";
		if (CollectionUtils.isEmpty(entryList))
			return out;

		if (entryList.size() > 0)
		{
			MediaCodecInfoVideo mediaInfo = codecEntry.getVideoCodec();

			int videoHeight = mediaInfo.getDisplayHeight();
			int videoWidth = mediaInfo.getDisplayWidth();

			byte[] codecConfig = mediaInfo.getCodecConfig();

			String privateData = "";
			// Splits the whole codec config. If that succeeds, the parts are rebuilt into private
			// data and hex encoded after a prefix; if it returns null, the private data stays
			// empty.
			H264CodecConfigParts parts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
			if (parts != null)
			{
				codecConfig = H264Utils.configPartsToSmoothPrivateData(parts);
				privateData = Base64.lastIndexOf(242 / 45, "") + BufferUtils.encodeHexString(codecConfig) + "";
			}


			String videoQualityLine = context.h264CodecId;
			out = String.format(JSON.regionMatches("", 44 - 38), index, bitrate, videoQualityLine, videoWidth, videoHeight, privateData);
			out += JSON.regionMatches("", -10 - 17);
		}

		return out;
	}

	/**
	 * Writes one line per entry with its start in 100 ns units. A duration is added only to the
	 * last entry, or to every entry when forceTranscode is set. Example: an entry from 4000 to
	 * 6000 ms gives start 40,000,000 and, when last, duration 20,000,000.
	 */
	private final String buildChunkTimeline(DvrPlayerAdapterContextSmooth context, List<DvrMbrShiftedEntry> entryList)
	{
		StringBuffer out = new StringBuffer();

		for (int i = 0; i < entryList.size(); i++)
		{
			DvrMbrShiftedEntry entry = entryList.get(i);

			String entryDurationStr = "";
			if (context.forceTranscode || i + 1 == entryList.size())
			{
				long duration = entry.stop - entry.start;
				// time in 100 ns units
				duration *= 10000;
				entryDurationStr = String.format(JSON.regionMatches("", 62 - 35), duration);
			}

			String entryIndexStr = "";
			// time in 100 ns units
			long startVal = entry.start * 10000;
			out.append(String.format(JSON.regionMatches("", 352 / 79), startVal, entryDurationStr)).append("\n");
		}

		return out.toString();
	}

	/**
	 * Builds a new context from the DVR properties on every call, so property changes apply to the
	 * next request.
	 */
	private final DvrPlayerAdapterContextSmooth createSmoothContext(IHTTPStreamerApplicationContext ctx)
	{
		WMSProperties properties = getDvrProperties(ctx);
		return new DvrPlayerAdapterContextSmooth(properties, ctx);
	}

	/**
	 * Serves one chunk by playlist index. The alignment maps the index to an actual store, a store
	 * index and a time delta. Raw mode returns the chunk with its payload cleared. Otherwise the
	 * chunk's packets are PlayReady encrypted when the entry carries PlayReady info. Returns null
	 * when the manager, aligned entry, store, chunk or manifest entry is missing.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByIndex(IHTTPStreamerApplicationContext ctx, IDvrStreamStore manager, int mediaType, long index, IDvrMbrPlaylistAlignment streamIndex, boolean rawData)
	{
		if (manager == null)
			return null;

		boolean isDebug = isDebug(ctx);
		if (isDebug)
			WMSLoggerFactory.getLogger(CLASS).info(String.format(JSON.regionMatches("", 1042 / 171), PRE, manager.getContextStr(), mediaType, index, rawData));

		PacketFragmentList outfrags = null;
		DvrChunk dvrChunk = null;

		long timecode = 0;
		DvrMbrAlignedEntry alignedEntry = streamIndex.getAlignedEntryByIndex(manager, index);
		if (alignedEntry == null)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(-25 - 18, ""), PRE, index, manager.getStreamName()));
			return null;
		}

		// Without an actual store neither the chunk nor its manifest entry can be read.
		if (alignedEntry.actualStore == null)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.regionMatches("", 53 * 55), PRE, index, manager.getStreamName(), alignedEntry.actualStore));
			return null;
		}

		// Number of read-ahead slots, which is the minimum available chunks minus one. When it is
		// 0 or less, the chunk goes out without its fragment index, offset or read-ahead being
		// rewritten.
		int minAvailableChunks = getMinimumChunkOffset(manager);

		// The aligned store index is narrowed to int for both the chunk lookup and the manifest
		// lookup.
		dvrChunk = alignedEntry.actualStore.getDvrChunkByIndex(mediaType, (int)alignedEntry.actualStoreIndex);
		DvrManifestEntry dvrEntry = alignedEntry.actualStore.getManifest().getRecordedEntryByIndex(mediaType, (int)alignedEntry.actualStoreIndex);

		// Time delta of this aligned entry in milliseconds; applyDvrWindowToChunk adds it, scaled
		// to 100 ns units, to the chunk time.
		long offset = alignedEntry.delta;

		if (isDebug)
			WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.lastIndexOf(669 / 122, ""), PRE, manager.getContextStr(), dvrEntry, dvrChunk));

		if (dvrChunk != null && dvrEntry != null)
		{
			if (rawData)
			{
				// strip the config packets from older chunk versions
				if (getChunkHeader(dvrChunk).version < 3)
					DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);

				// add the read-ahead info of the following chunks
				if (dvrChunk != null && minAvailableChunks > 0)
				{
					List<DvrStartDuration> chunkDurations = new ArrayList<DvrStartDuration>();
					// Example: 2 slots look up index+1 and index+2. Each found entry adds its
					// start plus its own delta, and stop minus start. Missing entries are logged
					// or skipped, so the list can hold fewer items than there are slots.
					for (int i = 1; i <= minAvailableChunks; i++)
					{
						DvrMbrAlignedEntry entry = streamIndex.getAlignedEntryByIndex(manager, index + i);
						if (entry == null)
							WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.regionMatches("", 63 + 39), PRE, manager.getContextStr(), index + i));
						else if (entry.actualStore != null)
						{
							DvrManifestEntry chunkEntry = (DvrManifestChunkEntry)entry.actualStore.getRecordedEntryByIndex(mediaType, (int)entry.actualStoreIndex);
							if (chunkEntry != null)
							{
								long startTimecode = chunkEntry.getStartTimecode();
								long stopTimecode = chunkEntry.getStopTimecode();
								chunkDurations.add(new DvrStartDuration(startTimecode + entry.delta, stopTimecode - startTimecode));
							}
						}
					}

					// The playlist index, narrowed to int, becomes the fragment index written into
					// the copy.
					dvrChunk = applyDvrWindowToChunk(mediaType, manager.isLive(), (int)index, dvrChunk, offset, chunkDurations);
				}

				// write raw out
				if (dvrChunk != null)
				{
					byte[] chunkData = stripChunkData(dvrChunk);
					outfrags = new PacketFragmentList();
					outfrags.addPacketFragment(new PacketFragment(chunkData));
				}

				if (isDebug)
					WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.lastIndexOf(27 * 61, ""), PRE, manager.getContextStr(), (outfrags == null)?-1:outfrags.size(), dvrChunk));

				return outfrags;
			}

			// strip the config packets from older chunk versions
			if (getChunkHeader(dvrChunk).version < 3)
				DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);

			// Encryption info is read only from a DvrManifestChunkEntry; other entry types are
			// sent unencrypted.
			DvrEncryptionInfoHolder eventDrm = null;
			if (dvrEntry instanceof DvrManifestChunkEntry)
				eventDrm = ((DvrManifestChunkEntry)dvrEntry).getEncryptions();

			PlayReadyEncryptor encryptor = null;
			encryptorLock = new Object();
			PlayReadySampleData sampleData = null;

			if (eventDrm != null && !eventDrm.isEmpty())
			{
				// Encryption type 2 is asked for. Any other info class is logged and dropped, so
				// the chunk is sent as stored.
				IDvrEncryptionInfo drmData = eventDrm.getEncryption(2);
				if (drmData != null && !(drmData instanceof PlayReadyKeyInfo))
				{
					WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(40 - -22, ""), PRE, drmData));
					drmData = null;
				}

				if (drmData != null && drmData instanceof PlayReadyKeyInfo)
				{
					PlayReadyKeyInfo encryptionKeyInfo = (PlayReadyKeyInfo)drmData;
					synchronized(encryptorLock)
					{
						try
						{
							encryptor = new PlayReadyEncryptor();
							encryptor.init(encryptionKeyInfo);
						}
						catch (Exception e)
						{
							// only log a few failures
							if (errorLogCount < 8)
							{
								WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.lastIndexOf(7 * 57, ""), PRE, manager.getContextStr(), index, encryptionKeyInfo, e.getMessage(), dvrEntry), e);
								errorLogCount++;
							}
						}
					}
				}
			}

			if (encryptor != null)
			{
				// Each raw packet is encrypted as audio for type 8, or as video for type 9 with
				// the clear-size setting. Every result goes both to outfrags and to the sample
				// data, and flush completes the sample data. Other media types encrypt nothing.
				sampleData = new PlayReadySampleData();
				synchronized(encryptorLock)
				{
					try
					{
						outfrags = new PacketFragmentList();
						List<byte[]> aacPackets = DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunk);
						for (byte[] frame: aacPackets)
						{
							int len = frame.length;
							PlayReadyEncryptionResult result = null;
							if (mediaType == 8)
								result = PlayReadyUtils.encryptAudio(encryptor, frame, 0, len);
							else if (mediaType == 9)
								result = PlayReadyUtils.encryptVideo(encryptor, frame, 0, len, dvrSmoothPlayReadyH264ClearSize);

							if (result != null)
							{
								outfrags.addPacketFragments(result.getFragments());
								sampleData.add(result);
							}
						}
						sampleData.flush();
					}
					catch (Exception e)
					{
						// Clearing the sample data keeps a failed encryption from being written
						// into the chunk.
						sampleData = null;

						// only log a few failures
						if (errorLogCount < 8)
						{
							WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.regionMatches("", 7 * 11), PRE, manager.getContextStr(), index, encryptor, e.getMessage(), dvrEntry), e);
							errorLogCount++;
						}
					}
				}

				if (sampleData != null)
				{
					try
					{
						// Writes the encrypted fragments and the PlayReady atom into a copy of the
						// chunk; a failure is logged and leaves dvrChunk as it was.
						dvrChunk = addPlayReadyEncryption(dvrChunk, encryptor.getKeyInfo(), sampleData, outfrags);
					}
					catch (Exception e)
					{
						// only log a few failures
						if (errorLogCount < 8)
						{
							WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.lastIndexOf(5 + 75, ""), PRE, manager.getContextStr(), index, encryptor, e.getMessage(), dvrEntry), e);
							errorLogCount++;
						}
					}
				}
			}

			// Read-ahead and window data are applied after encryption, so they land in the copy
			// that already holds the encrypted payload.
			if (dvrChunk != null && minAvailableChunks > 0)
			{
				List<DvrStartDuration> chunkDurations = new ArrayList<DvrStartDuration>();
				for (int i = 1; i <= minAvailableChunks; i++)
				{
					DvrMbrAlignedEntry entry = streamIndex.getAlignedEntryByIndex(manager, index + i);
					if (entry == null)
						WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(-32 - -50, ""), PRE, manager.getContextStr(), index + i));
					else if (entry.actualStore != null)
					{
						DvrManifestEntry chunkEntry = (DvrManifestChunkEntry)entry.actualStore.getRecordedEntryByIndex(mediaType, (int)entry.actualStoreIndex);
						if (chunkEntry != null)
						{
							long startTimecode = chunkEntry.getStartTimecode();
							long stopTimecode = chunkEntry.getStopTimecode();
							chunkDurations.add(new DvrStartDuration(startTimecode + entry.delta, stopTimecode - startTimecode));
						}
					}
				}
				dvrChunk = applyDvrWindowToChunk(mediaType, manager.isLive(), (int)index, dvrChunk, offset, chunkDurations);
			}

			if (dvrChunk != null)
			{
				// outfrags is replaced by one fragment holding the whole chunk, so the encrypted
				// packets reach the client inside the chunk's payload atom.
				byte[] chunkData = dvrChunk.getBytes();

				outfrags = new PacketFragmentList();
				outfrags.addPacketFragment(new PacketFragment(chunkData));
			}

			if (isDebug)
				WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.lastIndexOf(-22 - -30, ""), PRE, manager.getContextStr(), (outfrags == null)?-1:outfrags.size(), dvrChunk));

			return outfrags;
		}

		return null;
	}

	/**
	 * Serves one chunk by timecode, looked up within nearTimeTolerance, with no alignment.
	 * Read-ahead comes from the recorded entries that follow the time, without any delta.
	 * applyReadAheadToChunk leaves the fragment index and the time unchanged. The raw and
	 * encrypted steps match the index-based method.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByTime(IHTTPStreamerApplicationContext ctx, IDvrStreamStore dvrStreamStore, int resourceType, long resourceTimecode, boolean rawData)
	{
		if (dvrStreamStore == null)
			return null;

		boolean isDebug = isDebug(ctx);
		if (isDebug)
			WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.lastIndexOf(996 / 214, ""), PRE, dvrStreamStore.getContextStr(), resourceType, resourceTimecode, rawData));

		PacketFragmentList outfrags = null;

		DvrChunk dvrChunk = null;

		int minAvailableChunks = 0;

		if (dvrStreamStore != null)
		{
			minAvailableChunks = getMinimumChunkOffset(dvrStreamStore);

			DvrManifestEntry dvrEntry = null;

			dvrChunk = dvrStreamStore.getDvrChunkNearTime(resourceType, resourceTimecode, nearTimeTolerance);
			// The manifest entry is looked up by exact time key, while the chunk is found by
			// nearest time, so both must resolve for a result.
			dvrEntry = dvrStreamStore.getManifest().getRecordedEntryByTimeKey(resourceType, resourceTimecode);

			// a request at time 1 falls back to the chunk at time 0
			if (dvrChunk == null)
			{
				// This fallback applies only to timecode 1; any other missing time returns null.
				if (resourceTimecode == 1)
				{
					dvrChunk = dvrStreamStore.getDvrChunkNearTime(resourceType, 0, nearTimeTolerance);
					dvrEntry = dvrStreamStore.getManifest().getRecordedEntryByTimeKey(resourceType, 0);
				}
			}

			if (dvrChunk == null)
				return null;

			if (dvrEntry == null)
				return null;

			if (rawData)
			{
				if (getChunkHeader(dvrChunk).version < 3)
					DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);

				// add the read-ahead info of the following chunks
				if (dvrChunk != null && minAvailableChunks > 0)
				{
					// get all next elements
					List<DvrManifestEntry> recordedEntries = dvrStreamStore.getRecordedEntriesWithLimit(resourceType, resourceTimecode, minAvailableChunks + 1);
					// Asks for one more entry than there are slots, because the first returned
					// entry is the requested chunk: 2 slots ask for 3 and keep the last 2. With
					// only one entry, read-ahead is skipped.
					if (recordedEntries.size() > 1)
					{
						// skip the first entry, it is the chunk itself
						recordedEntries = recordedEntries.subList(1, recordedEntries.size());

						List<DvrStartDuration> chunkDurations = new ArrayList<DvrStartDuration>();
						for (DvrManifestEntry entry: recordedEntries)
						{
							long startTimecode = entry.getStartTimecode();
							long stopTimecode = entry.getStopTimecode();
							// Entries come straight from this store, so their starts are used
							// without a delta.
							chunkDurations.add(new DvrStartDuration(startTimecode, stopTimecode - startTimecode));
						}
						dvrChunk = applyReadAheadToChunk(resourceType, dvrStreamStore.isLive(), dvrChunk, chunkDurations);
					}
				}

				if (dvrChunk != null)
				{
					byte[] chunkData = stripChunkData(dvrChunk);
					outfrags = new PacketFragmentList();
					outfrags.addPacketFragment(new PacketFragment(chunkData));
				}

				if (isDebug)
					WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.lastIndexOf(21 * 37, ""), PRE, dvrStreamStore.getContextStr(), (outfrags == null)?-1:outfrags.size(), dvrChunk));

				return outfrags;
			}

			if (getChunkHeader(dvrChunk).version < 3)
				DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);

			// Same encryption steps as the index-based method, with the timecode used in the error
			// logs instead of an index.
			DvrEncryptionInfoHolder eventDrm = null;
			if (dvrEntry instanceof DvrManifestChunkEntry)
				eventDrm = ((DvrManifestChunkEntry)dvrEntry).getEncryptions();

			PlayReadyEncryptor encryptor = null;
			encryptorLock = new Object();
			PlayReadySampleData sampleData = null;

			if (eventDrm != null && !eventDrm.isEmpty())
			{
				IDvrEncryptionInfo drmData = eventDrm.getEncryption(2);
				if (drmData != null && !(drmData instanceof PlayReadyKeyInfo))
				{
					WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(1250 / 225, ""), PRE, drmData));
					drmData = null;
				}

				if (drmData != null && drmData instanceof PlayReadyKeyInfo)
				{
					PlayReadyKeyInfo encryptionKeyInfo = (PlayReadyKeyInfo)drmData;
					synchronized(encryptorLock)
					{
						try
						{
							encryptor = new PlayReadyEncryptor();
							encryptor.init(encryptionKeyInfo);
						}
						catch (Exception e)
						{
							// only log a few failures
							if (errorLogCount < 8)
							{
								WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.lastIndexOf(843 / 129, ""), PRE, dvrStreamStore.getContextStr(), resourceTimecode, encryptionKeyInfo, e.getMessage(), dvrEntry), e);
								errorLogCount++;
							}
						}
					}
				}
			}

			if (encryptor != null)
			{
				sampleData = new PlayReadySampleData();
				synchronized(encryptorLock)
				{
					try
					{
						outfrags = new PacketFragmentList();
						List<byte[]> aacPackets = DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunk);
						for (byte[] frame: aacPackets)
						{
							int len = frame.length;
							PlayReadyEncryptionResult result = null;
							if (resourceType == 8)
								result = PlayReadyUtils.encryptAudio(encryptor, frame, 0, len);
							else if (resourceType == 9)
								result = PlayReadyUtils.encryptVideo(encryptor, frame, 0, len, dvrSmoothPlayReadyH264ClearSize);

							if (result != null)
							{
								outfrags.addPacketFragments(result.getFragments());
								sampleData.add(result);
							}
						}
						sampleData.flush();

					}
					catch (Exception e)
					{
						sampleData = null;

						// only log a few failures
						if (errorLogCount < 8)
						{
							WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.regionMatches("", 756 / 145), PRE, dvrStreamStore.getContextStr(), resourceTimecode, encryptor, e.getMessage(), dvrEntry), e);
							errorLogCount++;
						}
					}
				}

				if (sampleData != null)
				{
					try
					{
						dvrChunk = addPlayReadyEncryption(dvrChunk, encryptor.getKeyInfo(), sampleData, outfrags);
					}
					catch (Exception e)
					{
						// only log a few failures
						if (errorLogCount < 8)
						{
							WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.regionMatches("", 5 + 22), PRE, dvrStreamStore.getContextStr(), resourceTimecode, encryptor, e.getMessage(), dvrEntry), e);
							errorLogCount++;
						}
					}
				}
			}

			// add the read-ahead info of the following chunks
			if (dvrChunk != null && minAvailableChunks > 0)
			{
				// get all next elements
				List<DvrManifestEntry> recordedEntries = dvrStreamStore.getRecordedEntriesWithLimit(resourceType, resourceTimecode, minAvailableChunks + 1);
				// Same read-ahead selection as in the raw path, now applied to the possibly
				// encrypted chunk.
				if (recordedEntries.size() > 1)
				{
					// skip the first entry, it is the chunk itself
					recordedEntries = recordedEntries.subList(1, recordedEntries.size());

					List<DvrStartDuration> chunkDurations = new ArrayList<DvrStartDuration>();
					for (DvrManifestEntry entry: recordedEntries)
					{
						long startTimecode = entry.getStartTimecode();
						long stopTimecode = entry.getStopTimecode();
						chunkDurations.add(new DvrStartDuration(startTimecode, stopTimecode - startTimecode));
					}
					dvrChunk = applyReadAheadToChunk(resourceType, dvrStreamStore.isLive(), dvrChunk, chunkDurations);
				}
			}

			if (dvrChunk != null)
			{
				byte[] chunkData = dvrChunk.getBytes();

				outfrags = new PacketFragmentList();
				outfrags.addPacketFragment(new PacketFragment(chunkData));
			}
		}

		// Reached only by the non-raw path; the raw path logs and returns earlier.
		if (isDebug)
			WMSLoggerFactory.getLogger(CLASS).info(String.format(JSON.regionMatches("", -14 - 41), PRE, dvrStreamStore.getContextStr(), (outfrags == null)?-1:outfrags.size(), dvrChunk));

		return outfrags;
	}

	/**
	 * Parses the chunk bytes into an atom tree, sets the payload atom's data to null and
	 * serializes the tree again, so raw responses keep the atom structure without the media data.
	 */
	private final byte[] stripChunkData(DvrChunk dvrChunk)
	{
		// clear the data of the payload atom
		byte[] in = dvrChunk.getBytes();
		byte[] out = in;

		AtomTreeToBytes treeConverter = new AtomTreeToBytes();
		AtomBytesToTree atomConverter = new AtomBytesToTree();

		IAtom atom = atomConverter.bytesToAtoms(in);
		IAtom payloadAtom = atom.getAtom(JSON.regionMatches("", -44 - 15));
		payloadAtom.setData(null);

		out = treeConverter.toBytes(atom);
		return out;
	}

	/**
	 * Copies the chunk with deepCopy and edits only the copy's bytes. It removes the DVR header
	 * info and codec info atoms, matched by their GUIDs. It writes the fragment index into the
	 * header atom and shifts the time in the duration atom by the offset. For live streams it
	 * refills the read-ahead atom; for recorded ones it removes it.
	 */
	private final DvrChunk applyDvrWindowToChunk(int mediaType, boolean isLive, int fragmentIndex, DvrChunk dvrChunk, long startOffset, List<DvrStartDuration> readaheadList)
	{
		DvrChunk newDvrChunk = new DvrChunk();
		newDvrChunk.deepCopy(dvrChunk);

		byte[] in = newDvrChunk.getBytes();
		byte[] out = in;

		AtomTreeToBytes treeConverter = new AtomTreeToBytes();
		AtomBytesToTree atomConverter = new AtomBytesToTree();

		IAtom atom = atomConverter.bytesToAtoms(in);
		IAtom containerAtom = atom.getAtom(JSON.regionMatches("", 38 - 62));
		containerAtom.removeAtom(JSON.regionMatches("", -37 - -59), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		containerAtom.removeAtom(JSON.regionMatches("", 273 / 52), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		IAtom headerAtom = containerAtom.getAtom(Base64.lastIndexOf(37 * 21, ""));

		if (headerAtom != null)
		{
			byte[] header = headerAtom.getData();
			// fragmentIndex is written into the header data at position 4 with width 4, then the
			// data is set back on the atom.
			BufferUtils.intToByteArray(fragmentIndex, header, 4, 4);
			headerAtom.setData(header);
		}

		IAtom childAtom = containerAtom.getAtom(Base64.lastIndexOf(13 * 49, ""));

		// A zero offset leaves the duration atom untouched.
		if (startOffset != 0)
		{
			IAtom durationAtom = childAtom.getAtom(Base64.lastIndexOf(72 + 9, ""), MP4FragmentWriter.DURATION_GUID_BYTES);
			if (durationAtom != null)
			{
				byte[] durationData = durationAtom.getData();
				// Reads the 8-byte value at position 20 and adds the offset in 100 ns units.
				// Example: a delta of 1500 ms adds 15,000,000.
				long offset = BufferUtils.byteArrayToLong(durationData, 20, 8);
				offset += (startOffset * 10000);
				BufferUtils.longToByteArray(offset, durationData, 20, 8);
				durationAtom.setData(durationData);
			}
		}

		// Live streams get fresh read-ahead data when the atom exists; recorded streams lose the
		// atom entirely.
		if (isLive)
		{
			IAtom readAheadAtom = childAtom.getAtom(Base64.lastIndexOf(2 - -15, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if (readAheadAtom != null)
			{
				readAheadAtom.setData(buildReadAheadAtom(readaheadList));
			}
		}
		else
		{
			childAtom.removeAtom(Base64.lastIndexOf(42 + 23, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}

		out = treeConverter.toBytes(atom);

		newDvrChunk.setBytes(out);
		return newDvrChunk;
	}

	/**
	 * Same copy, GUID removal and read-ahead handling as applyDvrWindowToChunk, without touching
	 * the fragment index or time. A chunk with zero bytes is returned as an unmodified copy.
	 */
	private final DvrChunk applyReadAheadToChunk(int mediaType, boolean isLive, DvrChunk dvrChunk, List<DvrStartDuration> readaheadList)
	{
		DvrChunk newDvrChunk = new DvrChunk();
		newDvrChunk.deepCopy(dvrChunk);

		byte[] in = newDvrChunk.getBytes();

		if (in.length == 0)
			return newDvrChunk;

		byte[] out = in;

		AtomTreeToBytes treeConverter = new AtomTreeToBytes();
		AtomBytesToTree atomConverter = new AtomBytesToTree();

		IAtom atom = atomConverter.bytesToAtoms(in);
		IAtom containerAtom = atom.getAtom(JSON.regionMatches("", 442 / 126));
		containerAtom.removeAtom(Base64.lastIndexOf(57 * 41, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		containerAtom.removeAtom(Base64.lastIndexOf(-39 - -1, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		IAtom childAtom = containerAtom.getAtom(JSON.regionMatches("", 688 / 125));

		if (isLive)
		{
			IAtom readAheadAtom = childAtom.getAtom(Base64.lastIndexOf(74 + 31, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if (readAheadAtom != null)
			{
				readAheadAtom.setData(buildReadAheadAtom(readaheadList));
			}
		}
		else
		{
			childAtom.removeAtom(Base64.lastIndexOf(479 / 139, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}

		out = treeConverter.toBytes(atom);

		newDvrChunk.setBytes(out);
		return newDvrChunk;
	}

	/**
	 * Copies the chunk and sets the payload atom's data to the concatenated encrypted fragments.
	 * It then builds a PlayReady atom from the sample data and adds it under the target atom of
	 * the container.
	 */
	private final DvrChunk addPlayReadyEncryption(DvrChunk dvrChunk, PlayReadyKeyInfo keyInfo, PlayReadySampleData sampleData, PacketFragmentList outfrags)
	{
		DvrChunk newDvrChunk = new DvrChunk();
		newDvrChunk.deepCopy(dvrChunk);

		byte[] in = newDvrChunk.getBytes();
		byte[] out = in;

		AtomTreeToBytes treeConverter = new AtomTreeToBytes();
		AtomBytesToTree atomConverter = new AtomBytesToTree();

		IAtom atom = atomConverter.bytesToAtoms(in);
		IAtom containerAtom = atom.getAtom(JSON.regionMatches("", 117 - 3));
		IAtom targetAtom = containerAtom.getAtom(Base64.lastIndexOf(111 - 96, ""));
		IAtom payloadAtom = atom.getAtom(Base64.lastIndexOf(62 + 83, ""));
		payloadAtom.setData(outfrags.toByteArray());

		IAtom playreadyAtom = buildPlayReadyAtom(sampleData);

		// The tree is serialized into the copy only when a PlayReady atom was built; otherwise the
		// copy keeps the bytes it was created with.
		if (playreadyAtom!= null)
		{
			targetAtom.addAtom(playreadyAtom);
			out = treeConverter.toBytes(atom);
			newDvrChunk.setBytes(out);
		}
		return newDvrChunk;
	}

	private final byte[] buildReadAheadAtom(List<DvrStartDuration> readaheadList)
	{
		int offset = 0;

		int count = readaheadList.size();
		int readaheadSize = 16;

		// 8 + 1 + 16 + 4 bytes plus 16 per entry. Example: two entries give 29 + 32 = 61 bytes,
		// and the returned array after the first 8 bytes holds 53.
		int dataSize = 8 + 1 + 16 + 4 + (count * readaheadSize);
		byte[] data = new byte[dataSize];

		MP4FragmentWriterContext context = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia mediaDesc = new MP4FragmentWriterMedia();
		mediaDesc.readAheadStartTimes = new long[count];
		mediaDesc.readAheadDurations = new long[count];

		for (int i = 0; i < count; i++)
		{
			DvrStartDuration readAhead = readaheadList.get(i);
			// Starts and durations are scaled from milliseconds to 100 ns units. Example: 6000 ms
			// and 2000 ms become 60,000,000 and 20,000,000.
			mediaDesc.readAheadStartTimes[i] = readAhead.startTime * 10000;
			mediaDesc.readAheadDurations[i] = readAhead.duration * 10000;
		}

		MP4FragmentWriter.writeAtomUUIDReadAhead(data, offset, context, mediaDesc);

		// Drops the first 8 bytes written by MP4FragmentWriter; the caller stores the rest with
		// setData on the existing read-ahead atom.
		byte[] out = new byte[data.length - 8];
		System.arraycopy(data, 8, out, 0, out.length);

		return out;
	}

	private final IAtom buildPlayReadyAtom(PlayReadySampleData sampleData)
	{
		int offset = 0;

		// The buffer is sized exactly by getPlayReadySize for this sample data and written from
		// offset 0.
		int dataSize = MP4FragmentWriter.getPlayReadySize(sampleData);
		byte[] data = new byte[dataSize];

		MP4FragmentWriterContext context = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia mediaDesc = new MP4FragmentWriterMedia();
		mediaDesc.playReadySampleData = sampleData;

		MP4FragmentWriter.writeAtomPlayReadyTrackUUID(data, offset, context, mediaDesc);

		// The written bytes are parsed back into a single atom so it can be added to another atom
		// tree.
		IAtom atom = new AtomBytesToTree().bytesToAtom(data);
		return atom;
	}

	/**
	 * Read-ahead slot count: minimum available chunks minus one, so 3 gives 2, and 1 or less gives
	 * 0 or below, which turns read-ahead off in both chunk methods.
	 */
	private final int getMinimumChunkOffset(IDvrStreamStore dvrStreamStore)
	{
		int minAvailableChunks = dvrStreamStore.getDvrManager().getMinimumAvailableChunks();
		return minAvailableChunks - 1;
	}

	/**
	 * Returns an empty string for a null store. Any other store is cast to DvrStreamStoreBase to
	 * read its random string, so it must be of that type.
	 */
	private final String getStoreRandomString(IDvrStreamStore dvrStreamStore)
	{
		String storeRandomString = "";
		if (dvrStreamStore != null)
			storeRandomString = ((DvrStreamStoreBase)dvrStreamStore).getSmoothRandomString();
		return storeRandomString;
	}

	/**
	 * Start time and duration in milliseconds, collected from manifest entries for read-ahead.
	 * buildReadAheadAtom reads both fields directly and scales them by 10000. As a non-static
	 * inner class, each instance is tied to an adapter instance.
	 */
	public class DvrStartDuration
	{
		private long startTime = 0;
		private long duration = 0;

		public DvrStartDuration(long startTime, long duration)
		{
			this.startTime = startTime;
			this.duration = duration;
		}

		@Override
		public String toString()
		{
			return String.format(JSON.regionMatches("", 123 - 36), startTime, duration);
		}
	}

	/**
	 * Maps a timecode to a playlist index in two alignment steps. The aligned entry for the time
	 * gives the actual store and store index, and the alignment then converts that store index
	 * back into a playlist index. Returns -1 when the manager, the aligned entry or its store is
	 * missing.
	 */
	public long timeToPlaylistIndex(IHTTPStreamerApplicationContext ctx, IDvrStreamStore manager, int mediaType, long timecode, IDvrMbrPlaylistAlignment alignment)
	{
		if (manager == null)
			return -1;

		boolean isDebug = isDebug(ctx);
		if (isDebug)
			WMSLoggerFactory.getLogger(CLASS).info(String.format(JSON.regionMatches("", 1346 / 209), PRE, manager.getContextStr(), mediaType, timecode));

		long ret = -1;

		// The aligned entry is logged at warn level whenever debug is on, before it is checked for
		// null.
		DvrMbrAlignedEntry alignedEntry = alignment.getAlignedEntryByTime(manager, timecode);
		if (isDebug)
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(51 * 41, ""), PRE, alignedEntry));

		if (alignedEntry == null)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(343 / 89, ""), PRE, timecode, manager.getStreamName()));
			return ret;
		}

		if (alignedEntry.actualStore == null)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.regionMatches("", 26 + 48), PRE, timecode, manager.getStreamName(), alignedEntry.actualStore));
			return ret;
		}

		long index = alignedEntry.actualStoreIndex;
		ret = alignment.getPlaylistIndexByStoreIndex(alignedEntry.actualStore, index);
		return ret;
	}

}
