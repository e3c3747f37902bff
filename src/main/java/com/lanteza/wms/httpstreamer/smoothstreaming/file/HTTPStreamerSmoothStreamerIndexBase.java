/*
 * Builds a Smooth Streaming manifest for one VOD stream and serves its fragments, keeping audio
 * and video index entries in maps keyed by bitrate strings. init stores the session, context,
 * stream name and play window, reads manifest version and IV settings from properties, and creates
 * PlayReady encryptors when a complete key is available. Entries are then registered through
 * addVideoEntry and addAudioEntry. indexFile opens them, drops failed video tracks, keeps only the
 * primary audio, rekeys both maps by measured or playlist bitrate, and numbers the entries.
 * getPlaylistStr and getFragment both read the rekeyed maps, so indexFile must run before either.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex
{
	/**
	 * With the default of true, init computes no fixed IV, so encryptionIVBytes stays null and
	 * setPlayReadyKeyInfoIV does nothing.
	 */
	public static final boolean DEFAULT_ENCRYPTIONRANDOMIV = true;
	/**
	 * Suffixes appended to a numeric bitrate when indexFile builds a map key.
	 */
	public static final String SINGLEBITRATE = "";
	public static final String AUDIOBITRATE = "";
	public static final String VIDEOBITRATE = "";
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;

	/**
	 * Before indexFile the keys are whatever the caller passed to addVideoEntry or addAudioEntry;
	 * afterwards they are the measured or playlist bitrate keys.
	 */
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry>         videoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry>         audioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	/**
	 * HashMap keeps no order, so this list records video insertion order; it picks the primary
	 * video and sets the output order of non-transcoded tracks.
	 */
	protected List<String> videoOrder = new ArrayList<String>();
	/**
	 * Key of the first entry added, recomputed by indexFile; getPlaylistStr looks the primary
	 * entry up by this key whenever its map is non-empty.
	 */
	protected String primaryVideo = null;
	protected String primaryAudio = null;

	/**
	 * Null when no complete key was found, which leaves both encryptors unset and streams
	 * unencrypted.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;

	/**
	 * Application, instance and stream name joined together, used only to tag log messages.
	 */
	protected String contextStr = "";

	protected String vodTranscodeNGRP = null;
	/**
	 * Serialises getFragment so that resetting the shared encryptor IVs and reading a fragment
	 * never interleave between requests.
	 */
	protected Object fragLock = new Object();

	/**
	 * -1 until a caller stores a value through setIndexVideoStartTimecode.
	 */
	protected long indexVideoStartTimecode = -1;

    protected boolean reloadMediaList = false;

	protected boolean encryptionRandomIV = DEFAULT_ENCRYPTIONRANDOMIV;
	/**
	 * Eight bytes derived in init when random IVs are disabled; otherwise stays null.
	 */
	protected byte[] encryptionIVBytes = null;

	// MD5-based IV for PlayReady DRM
	protected String encryptionIVHashSecret = Base64.lastIndexOf(16 + 124, "");

	/**
	 * Returns a new one-element list holding the current stream name, which is null if init has
	 * not run.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		return streamNames;
	}

	/**
	 * The steps run in a fixed order: copy arguments, read properties, resolve the PlayReady key,
	 * derive the fixed IV, then build the encryptors, because the encryptors need both the key and
	 * the IV.
	 */
	@Override
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration, long playSeek, String vodTranscodeNGRP)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.playSeek = playSeek;
		this.vodTranscodeNGRP = vodTranscodeNGRP;

		WMSProperties appContextProps = appContext.getProperties();
		WMSProperties appInstProps = appInstance.getProperties();

		// Context properties are read first and instance properties second, so an instance-level
		// version setting overrides the context's, and both fall back to the field defaults of 2
		// and 1.
		smoothStreamingMediaMajorVersion = appContextProps.getPropertyInt(Base64.lastIndexOf(143 / 38, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appContextProps.getPropertyInt(Base64.lastIndexOf(54 - 3, ""), smoothStreamingMediaMinorVersion);
		smoothStreamingMediaMajorVersion = appInstProps.getPropertyInt(Base64.lastIndexOf(14 + 72, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appInstProps.getPropertyInt(JSON.regionMatches("", 103 + 53), smoothStreamingMediaMinorVersion);

		// These two IV settings come only from the context properties.
		encryptionRandomIV = appContextProps.getPropertyBoolean(JSON.regionMatches("", 657 / 189), encryptionRandomIV);
		encryptionIVHashSecret = appContextProps.getPropertyStr(JSON.regionMatches("", 24 + 106), encryptionIVHashSecret);

		contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;

		// When the packetizer utilities find no key, an empty key info is created so the module
		// hook below still has an object it can fill in.
		PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (keyInfo == null)
			keyInfo = new PlayReadyKeyInfo();

		// The cast requires the session to be an HTTPStreamerSessionSmoothStreamer; any other
		// session type throws ClassCastException here.
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer) httpStreamerSession, keyInfo);

		// A key the hook left incomplete is discarded, so PlayReady is either fully configured or
		// not used at all.
		if (!keyInfo.isComplete())
			keyInfo = null;

		// Makes the IV repeatable: the same secret, stream name and instance context string always
		// give the same eight bytes, which are the first half of the 16-byte MD5 digest.
		if(!encryptionRandomIV)
		{
			encryptionIVBytes = new byte[8];
			byte[] bytes = MD5DigestUtils.generateHashBytes(encryptionIVHashSecret + "" + streamName + "" + appContext.getAppInstance().getContextStr());
			System.arraycopy(bytes, 0, encryptionIVBytes, 0, encryptionIVBytes.length);
		}

		setPlayReadyKeyInfo(keyInfo, encryptionIVBytes);
	}

	/**
	 * Encryptors are built only for a non-null key; audio and video each get their own instance,
	 * initialised with the same key and IV, where the IV is null in random-IV mode.
	 */
	protected void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo, byte[] encryptionIVBytes)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
		if(playReadyKeyInfo != null)
		{
			playReadyEncryptorAudio = new PlayReadyEncryptor();
			playReadyEncryptorAudio.init(playReadyKeyInfo, encryptionIVBytes);
			playReadyEncryptorVideo = new PlayReadyEncryptor();
			playReadyEncryptorVideo.init(playReadyKeyInfo, encryptionIVBytes);
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).info(Base64.lastIndexOf(-63 - -60, "") + contextStr + Base64.lastIndexOf(57 * 35, "") + PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId()) + JSON.regionMatches("", 639 / 171) + playReadyKeyInfo.getKeyIdAsString());
		}
	}

	/**
	 * Runs at the start of every getFragment, so with a fixed IV each fragment's encryption begins
	 * from the same IV bytes; in random-IV mode this does nothing.
	 */
	protected void setPlayReadyKeyInfoIV()
	{
		if(encryptionIVBytes != null)
		{
			if (playReadyEncryptorAudio != null)
				playReadyEncryptorAudio.setIV(encryptionIVBytes);
			if (playReadyEncryptorVideo != null)
				playReadyEncryptorVideo.setIV(encryptionIVBytes);
		}
	}

	/**
	 * A repeated bitrate replaces the earlier map entry but is added to videoOrder a second time.
	 */
	protected void addVideoEntry(String bitrate, HTTPStreamerSmoothStreamerIndexEntry videoEntry)
	{
		videoEntries.put(bitrate, videoEntry);
		videoEntry.setStreamerIndex(this);
		videoEntry.setVideo(true);

		videoOrder.add(bitrate);

		// The first video entry registered becomes the primary until indexFile recomputes it.
		if (primaryVideo == null)
			primaryVideo = bitrate;
	}

	/**
	 * Audio keeps no order list, because indexFile keeps only the primary audio entry.
	 */
	protected void addAudioEntry(String bitrate, HTTPStreamerSmoothStreamerIndexEntry audioEntry)
	{
		audioEntries.put(bitrate, audioEntry);
		audioEntry.setStreamerIndex(this);
		audioEntry.setAudio(true);

		if (primaryAudio == null)
			primaryAudio = bitrate;
	}

	/**
	 * If nothing was registered, the method returns before rekeying or numbering, leaving both
	 * maps empty.
	 */
	@Override
	public void indexFile()
	{
		int audioBitrates = audioEntries.size();
		int videoBitrates = videoEntries.size();

		if (audioBitrates == 0 && videoBitrates == 0)
			return;

		// index the primary audio track
		HTTPStreamerSmoothStreamerIndexEntry primaryAudio = null;
		// The primary audio entry is fetched before audioEntries is replaced below.
		if (this.primaryAudio != null)
			primaryAudio = audioEntries.get(this.primaryAudio);

		// process the video entries
		List<String> invalidVideo = new ArrayList<String>();
		// Each video entry is opened, and any entry that no longer reports video afterwards is
		// marked invalid. Removal waits until after the loop so the key set is not changed while
		// it is being iterated.
		for (String key : videoEntries.keySet())
		{
			HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(key);

			indexEntry(entry);

			if (!entry.isVideo())
				invalidVideo.add(key);
		}

		// remove invalid video tracks
		if (invalidVideo.size() > 0)
		{
			for (String key : invalidVideo)
				videoEntries.remove(key);

			// The new primary video is the first surviving key in insertion order, or null if
			// every video entry failed.
			primaryVideo = null;
			for (String key : videoOrder)
			{
				if (videoEntries.containsKey(key))
				{
					primaryVideo = key;
					break;
				}
			}
		}

		// build an index of audio tracks based on the playlist bitrate
		boolean isSmoothStreamingUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer) appContext).isSmoothStreamingUseSMILBitrates();
		// Only the primary audio entry survives. The replacement map starts empty, so every other
		// audio entry is dropped, and audio that fails to open or has no positive bitrate leaves
		// audioEntries empty with primaryAudio null.
		if (primaryAudio != null)
		{
			Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntry = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();

			this.primaryAudio = null;

			// The open result is not checked here; isAudio decides whether the entry is kept.
			indexEntry(primaryAudio);

			if (primaryAudio.isAudio())
			{
				int audioBitrate = primaryAudio.getMediaInfoAudio().getAudioBitrate();
				if (audioBitrate > 0)
				{
					// Example: measured bitrate 128000 and entry bitrate 96000. With SMIL bitrates
					// enabled the key is built from 96000; with them disabled it is built from
					// 128000.
					String bitrateKey = audioBitrate + AUDIOBITRATE;

					// use the playlist bitrate, if defined
					String bitrateKey2 = null;
					// A positive entry bitrate wins over the playlist bitrate string, and the
					// playlist string is used only when the entry bitrate is not positive.
					if (primaryAudio.getEntryBitrateAudio() > 0)
						bitrateKey2 = primaryAudio.getEntryBitrateAudio() + AUDIOBITRATE;
					else if (primaryAudio.getPlaylistBitrate() != null)
						bitrateKey2 = primaryAudio.getPlaylistBitrate();

					if(isSmoothStreamingUseSMILBitrates && bitrateKey2 != null)
						bitrateKey = bitrateKey2;

					audioEntry.put(bitrateKey, primaryAudio);
					if (this.primaryAudio == null)
						this.primaryAudio = bitrateKey;
				}
			}

			audioEntries = audioEntry;
		}

		// build an index of video tracks based on the playlist bitrate
		Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntry = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
		// Video is rebuilt in videoOrder order. Keys removed as invalid and entries whose measured
		// bitrate is not positive are skipped, even when a playlist bitrate exists.
		List<String> videoBitrates2 = new ArrayList<String>();

		primaryVideo = null;
		for (String key : videoOrder)
		{
			HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(key);
			if (entry == null)
				continue;

			// use the absolute bitrate of the track
			int videoBitrate = entry.getMediaInfoVideo().getVideoBitrate();
			if (videoBitrate <= 0)
				continue;

			String bitrateKey = videoBitrate + VIDEOBITRATE;

			// use the playlist bitrate, if defined
			String bitrateKey2 = null;
			if (entry.getEntryBitrateVideo() > 0)
				bitrateKey2 = entry.getEntryBitrateVideo() + VIDEOBITRATE;
			else if (entry.getPlaylistBitrate() != null)
				bitrateKey2 = entry.getPlaylistBitrate();

			if(isSmoothStreamingUseSMILBitrates && bitrateKey2 != null)
				bitrateKey = bitrateKey2;

			// If two entries resolve to the same key, the later one replaces the earlier in the
			// map, but the key appears twice in the new order list.
			videoEntry.put(bitrateKey, entry);
			videoBitrates2.add(bitrateKey);

			if (primaryVideo == null)
				primaryVideo = bitrateKey;
		}

		// Both the map and the order list are replaced, so any key a caller used before indexFile
		// no longer finds an entry.
		videoEntries = videoEntry;
		videoOrder = videoBitrates2;

	    // assign entry indexes
	    assignEntryIndexes();
	}

    /**
     * Numbers the entries from 0 upward in HashMap key-set order, which HashMap does not define,
     * so an entry's index need not match its position in videoOrder or in the manifest.
     */
    private final void assignEntryIndexes()
	{
    	HTTPStreamerSmoothStreamerIndexEntry entry = null;
    	String key = null;
        
    	// assign entry indecies for video
    	int idx = 0;
		for (Iterator i = videoEntries.keySet().iterator(); i.hasNext();)
		{
			key = (String) i.next();
			entry = videoEntries.get(key);
			
			entry.setIndex(idx);
			
			idx++;
	    }

		
    	// assign entry indecies for audio
		idx = 0;
		for (Iterator i = audioEntries.keySet().iterator(); i.hasNext();)
		{
			key = (String) i.next();
			entry = audioEntries.get(key);
			
			entry.setIndex(idx);
			
			idx++;
		}
	}

	/**
	 * Opens the entry with the session, the instance and the manifest version read in init, and
	 * reports whether it ended up open.
	 */
	protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		entry.open(httpStreamerSession, appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
		return entry.isOpen();
	}

	/**
	 * Using a HashSet means an entry reachable under two keys, or from both maps, appears only
	 * once.
	 */
	public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> entries = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
		entries.addAll(videoEntries.values());
		entries.addAll(audioEntries.values());
		return entries;
	}

	/**
	 * An exception from one entry is swallowed so the remaining entries are still closed. Clearing
	 * empties only the local set; the maps still hold the closed entries.
	 */
	@Override
	public void close()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> entries = getAllEntries();
		for (HTTPStreamerSmoothStreamerIndexEntry entry : entries)
		{
			try
			{
				entry.close();
			}
			catch (Exception ex)
			{
			}
		}

		entries.clear();
		return;
	}

	@Override
	public void open()
	{
	}

	/**
	 * These initialisers run at construction, before init, so they act as the defaults init passes
	 * to getPropertyInt. A major version of 2 or higher selects the newer manifest layout in
	 * getPlaylistStr.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;

	/**
	 * Builds the manifest from the primary video and audio entries. Duration is the longer of the
	 * two track durations. Audio is handled second, so its PlayReady media info replaces the
	 * video's, and an entry that decrypts PlayReady itself contributes none.
	 */
	@Override
	public String getPlaylistStr()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(JSON.regionMatches("", 1034 / 149));

		HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;
		HTTPStreamerSmoothStreamerIndexEntry videoEntry = null;

		SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
		SmoothStreamingMediaInfoAudio mediaInfoAudio = null;

		PlayReadyMediaInfo playReadyMediaInfo = null;

		long smoothStreamingDuration = 0;

		TranscoderVODSession transcoderVODSession = httpStreamerSession.getTranscoderVODSession();
		HTTPStreamerSmoothStreamerTranscoderVODIndex vodIndex = null;
		// The transcoder index is fetched only when a transcoder session exists, so vodIndex stays
		// null for plain VOD.
		if(transcoderVODSession != null)
		{
			vodIndex = (HTTPStreamerSmoothStreamerTranscoderVODIndex) httpStreamerSession.getTranscoderVODIndex();
		}

		// The lookup by primaryVideo depends on indexFile having set it to a key present in a
		// non-empty map.
		if (videoEntries.size() > 0)
		{
			videoEntry = videoEntries.get(primaryVideo);
			if (videoEntry.getPlayReadyMediaInfo() != null)
			{
				playReadyMediaInfo = videoEntry.getPlayReadyMediaInfo();
				if(videoEntry.isPlayReadyDecrypt())
					playReadyMediaInfo = null;
			}

			mediaInfoVideo = videoEntry.getMediaInfoVideo();

			long tsduration = mediaInfoVideo.getVideoTrackDuration();
			long startTimecode = 0;
			long endTimecode = tsduration;

			// With a play window, the duration spans from the first fragment's timecode to the
			// last fragment's end. Example: fragments starting at 0 and 20000000 with a last end
			// of 40000000 give 40000000. A negative end falls back to the full track duration.
			if(videoEntry.getPlayStart() > 0 || videoEntry.getPlayDuration() > 0)
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = videoEntry.getVideoFrags();
				if(videoFrags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag startFrag = videoFrags.get(videoFrags.firstKey());
					SmoothStreamerIndexBaseFrag endFrag = videoFrags.get(videoFrags.lastKey());
					startTimecode = startFrag.timecode;
					endTimecode = endFrag.endTimecode < 0 ? tsduration : endFrag.endTimecode;
					tsduration = endTimecode - startTimecode;
				}
			}

			if (tsduration > smoothStreamingDuration)
				smoothStreamingDuration = tsduration;
		}

		// Audio uses the same duration rule, and whichever track is longer sets the manifest
		// duration.
		if (audioEntries.size() > 0)
		{
			audioEntry = audioEntries.get(primaryAudio);
			if (audioEntry.getPlayReadyMediaInfo() != null)
			{
				playReadyMediaInfo = audioEntry.getPlayReadyMediaInfo();
				if(audioEntry.isPlayReadyDecrypt())
					playReadyMediaInfo = null;
			}

			mediaInfoAudio = audioEntry.getMediaInfoAudio();
			long tsduration = mediaInfoAudio.getAudioTrackDuration();
			long startTimecode = 0;
			long endTimecode = tsduration;

			if(audioEntry.getPlayStart() > 0 || audioEntry.getPlayDuration() > 0)
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = audioEntry.getAudioFrags();
				if(audioFrags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag startFrag = audioFrags.get(audioFrags.firstKey());
					SmoothStreamerIndexBaseFrag endFrag = audioFrags.get(audioFrags.lastKey());
					startTimecode = startFrag.timecode;
					endTimecode = endFrag.endTimecode < 0 ? tsduration : endFrag.endTimecode;
					tsduration = endTimecode - startTimecode;
				}
			}


			if (tsduration > smoothStreamingDuration)
				smoothStreamingDuration = tsduration;
		}

		// Written after both tracks are measured, because the header carries the final duration
		// along with the version numbers.
		sb.append(JSON.regionMatches("", 157 / 44) + smoothStreamingMediaMajorVersion + Base64.lastIndexOf(1525 / 237, "") + smoothStreamingMediaMinorVersion + Base64.lastIndexOf(-32 - 48, "") + smoothStreamingDuration + Base64.lastIndexOf(360 / 60, "") + "\n");

		// Each query part is added only when the value is positive, or non-null for the transcode
		// group, with a separator before any part after the first. A non-empty result gets a
		// prefix, and an empty one is replaced by a fixed alternative.
		if (audioEntry != null)
		{
			String query = "";
			long _playStart = audioEntry.getPlayStart();
			long _playDuration = audioEntry.getPlayDuration();
			long _playSeek = audioEntry.getPlaySeek();
			String transcodeNGRP = audioEntry.getVODTranscodeNGRP();

			if(_playStart > 0)
			{
				if(query.length() > 0)
					query += Base64.lastIndexOf(33 * 41, "");
				query += JSON.regionMatches("", 21 * 3) + _playStart;
			}

			if(_playDuration > 0)
			{
				if(query.length() > 0)
					query += Base64.lastIndexOf(112 + 8, "");
				query += JSON.regionMatches("", 27 * 5) + _playDuration;
			}

			if(_playSeek > 0)
			{
				if(query.length() > 0)
					query += Base64.lastIndexOf(33 * 35, "");
				query += JSON.regionMatches("", 1172 / 230) + _playSeek;
			}

			if(transcodeNGRP != null)
			{
				if(query.length() > 0)
					query += Base64.lastIndexOf(1375 / 208, "");
				query += Base64.lastIndexOf(61 - 38, "") + transcodeNGRP;
			}

			if(query.length() > 0)
				query = Base64.lastIndexOf(68 + 67, "") + query;
			else
				query = JSON.regionMatches("", -58 - -23);

			// The newer layout also reports the number of audio entries, which is at most one
			// after indexFile.
			if (smoothStreamingMediaMajorVersion >= 2)
				sb.append(Base64.lastIndexOf(38 + 33, "") + audioEntry.getAudioFrags().size() + Base64.lastIndexOf(-59 - -21, "") + audioEntries.size() + Base64.lastIndexOf(524 / 92, "") + JSON.regionMatches("", 3 * 41) + Base64.lastIndexOf(20 - -6, "") + query + JSON.regionMatches("", 54 - 49) + "\n");
			else
				sb.append(JSON.regionMatches("", 95 - 22) + audioEntry.getAudioFrags().size() + Base64.lastIndexOf(61 * 49, "") + Base64.lastIndexOf(1123 / 204, "") + JSON.regionMatches("", 56 + 102) + query + Base64.lastIndexOf(56 - 30, "") + "\n");


			// Emits one audio quality level per remaining map key, using the key itself as the
			// bitrate text.
			Iterator<String> audioBitrateIt = audioEntries.keySet().iterator();
			while (audioBitrateIt.hasNext())
			{				
				String bitrate = audioBitrateIt.next();
				HTTPStreamerSmoothStreamerIndexEntry entry = audioEntries.get(bitrate);

				SmoothStreamingMediaInfoAudio mainfoAudio = entry.getMediaInfoAudio();
				String bitrateAudio = bitrate;

				String wfExStr = "";
				// The wave-format hex is emitted only when present, and its attribute name depends
				// on the major version.
				if (mainfoAudio.getAudioWaveFormatEx() != null)
				{
					String audioWaveFormatEx = ((smoothStreamingMediaMajorVersion >= 2) ? JSON.regionMatches("", 760 / 149) : Base64.lastIndexOf(259 / 61, ""));
					wfExStr = " " + audioWaveFormatEx + JSON.regionMatches("", 155 / 38) + BufferUtils.encodeHexString(mainfoAudio.getAudioWaveFormatEx()) + "";
				}

				if (smoothStreamingMediaMajorVersion >= 2)
				{
					String audioFourCC = mainfoAudio.getAudioFourCC();
					sb.append(Base64.lastIndexOf(56 - -40, "") + bitrateAudio + Base64.lastIndexOf(642 / 124, "") + audioFourCC + Base64.lastIndexOf(-13 - 15, "") + mainfoAudio.getAudioSamplingRate() + Base64.lastIndexOf(-29 - 45, "") + mainfoAudio.getAudioChannels() + JSON.regionMatches("", 31 * 13) + mainfoAudio.getAudioBitsPerSample() + JSON.regionMatches("", 59 * 43) + mainfoAudio.getAudioPacketSize() + JSON.regionMatches("", 22 + 27) + mainfoAudio.getAudioTag() + "" + wfExStr + JSON.regionMatches("", 47 + 102) + "\n");
				}
				else
					sb.append(Base64.lastIndexOf(-32 - 46, "") + bitrateAudio + "" + wfExStr + Base64.lastIndexOf(2 - 29, "") + "\n");
			}

			// Each fragment after the first emits its gap from the previous start, and the last
			// also emits its own length. Example: starts at 0, 20 and 40 with an end of 60 emit
			// 20, 20 and 20. A single fragment emits only that final length.
			SortedMap<Long, SmoothStreamerIndexBaseFrag> frags = audioEntry.getAudioFrags();
			if (frags.size() > 0)
			{
				long prevTimecode = -1;
				for(Long timecode : frags.keySet())
				{
					SmoothStreamerIndexBaseFrag frag = frags.get(timecode);
					long duration = 0;

					if(timecode.equals(frags.firstKey()))
						prevTimecode = frag.timecode;
					else
					{
						duration = frag.timecode - prevTimecode;
						prevTimecode = frag.timecode;
						sb.append(JSON.regionMatches("", 29 * 13) + duration + JSON.regionMatches("", -31 - -37) + "\n");
					}

					if(timecode.equals(frags.lastKey()))
					{
						// An end timecode of zero or less falls back to the track duration, and a
						// negative result is clamped to zero.
						if(frag.endTimecode > 0)
							duration = frag.endTimecode - prevTimecode;
						else
							duration = mediaInfoAudio.getAudioTrackDuration() - prevTimecode;
						if(duration < 0) duration = 0;
						sb.append(JSON.regionMatches("", 458 / 74) + duration + JSON.regionMatches("", 94 + 69) + "\n");
					}
				}
			}

			sb.append(Base64.lastIndexOf(614 / 151, ""));
		}

		if (videoEntry != null)
		{
			int primaryVideoBitrateWidth = 0;
			int primaryVideoBitrateHeight = 0;
			int primaryVideoDisplayWidth = 0;
			int primaryVideoDisplayHeight = 0;
			int streamIndexTracks = 0;

			// With a transcoder index that knows its maximum size, the width and height come from
			// it and the track count is the number of video destinations. The destination list and
			// map are read under the transcoder's lock.
			if(vodIndex != null && vodIndex.maxWidth > 0 && vodIndex.maxHeight > 0)
			{
				primaryVideoDisplayWidth = primaryVideoBitrateWidth = vodIndex.maxWidth;
				primaryVideoDisplayHeight = primaryVideoBitrateHeight = vodIndex.maxHeight;
				
				Object lock = transcoderVODSession.getLock();
				synchronized(lock)
				{
					List<String> vodIndexDestinationsOrder = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
    				Map<String, HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex> destinationIndexMap = httpStreamerSession.getTranscoderVODIndexDestinationsMap();

    				
    				Iterator<String> it = vodIndexDestinationsOrder.iterator();
    				while(it.hasNext())
    				{
    					String key = it.next();
    					HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex entryDest = destinationIndexMap.get(key);
    					if (entryDest == null)
    						continue;
    					
    					if(!entryDest.isVideo)
							continue;

    					streamIndexTracks++;
    				}
				}
			}
			else
			{
				// Without one, the entry with the largest width times height wins. Example:
				// 640x360 gives 230400 and 1280x720 gives 921600, so 1280x720 and its display size
				// are used. On a tie the earlier entry in iteration order is kept.
				Iterator<String> videoBitrateIt = videoEntries.keySet().iterator();
				while (videoBitrateIt.hasNext())
				{
					String bitrateVideo = videoBitrateIt.next();

					HTTPStreamerSmoothStreamerIndexEntry tempEntry = videoEntries.get(bitrateVideo);
					SmoothStreamingMediaInfoVideo tempMediaInfoVideo = tempEntry.getMediaInfoVideo();

					int tempVideoBitrateWidth = tempMediaInfoVideo.getVideoWidth();
					int tempVideoBitrateHeight = tempMediaInfoVideo.getVideoHeight();

					if ((tempVideoBitrateWidth * tempVideoBitrateHeight) > (primaryVideoBitrateWidth * primaryVideoBitrateHeight))
					{
						primaryVideoBitrateWidth = tempVideoBitrateWidth;
						primaryVideoBitrateHeight = tempVideoBitrateHeight;
						
						primaryVideoDisplayWidth = tempMediaInfoVideo.getDisplayWidth();
						primaryVideoDisplayHeight = tempMediaInfoVideo.getDisplayHeight();
					}
					
					streamIndexTracks++;
				}
			}
			
			// The query is built by the same rules as the audio query, but from the primary video
			// entry's play window and transcode group.
			String query = "";
			long _playStart = videoEntry.getPlayStart();
			long _playDuration = videoEntry.getPlayDuration();
			long _playSeek = videoEntry.getPlaySeek();
			String transcodeNGRP = videoEntry.getVODTranscodeNGRP();

			if(_playStart > 0)
			{
				if(query.length() > 0)
					query += Base64.lastIndexOf(25 - -23, "");
				query += Base64.lastIndexOf(19 * 37, "") + _playStart;
			}

			if(_playDuration > 0)
			{
				if(query.length() > 0)
					query += Base64.lastIndexOf(39 * 63, "");
				query += JSON.regionMatches("", -7 - -42) + _playDuration;
			}

			if(_playSeek > 0)
			{
				if(query.length() > 0)
					query += Base64.lastIndexOf(80 + 63, "");
				query += JSON.regionMatches("", 963 / 202) + _playSeek;
			}

			if(transcodeNGRP != null)
			{
				if(query.length() > 0)
					query += JSON.regionMatches("", 516 / 170);
				query += JSON.regionMatches("", 1323 / 207) + transcodeNGRP;
			}

			if(query.length() > 0)
				query = Base64.lastIndexOf(47 + 65, "") + query;
			else
				query = Base64.lastIndexOf(17 * 13, "");

			if( smoothStreamingMediaMajorVersion >= 2)
			{
				sb.append(JSON.regionMatches("", 29 * 25) + videoEntry.getVideoFrags().size() + JSON.regionMatches("", 97 - 1) + streamIndexTracks + JSON.regionMatches("", 818 / 240) + primaryVideoBitrateWidth + JSON.regionMatches("", 50 + 40) + primaryVideoBitrateHeight + JSON.regionMatches("", 842 / 191) + primaryVideoDisplayWidth + JSON.regionMatches("", 103 + 35) + primaryVideoDisplayHeight + JSON.regionMatches("", 58 + 82) + Base64.lastIndexOf(41 * 31, "") + Base64.lastIndexOf(174 / 46, "") + query + Base64.lastIndexOf(4 - 2, "") + "\n");
			}
			else
			{
				sb.append(JSON.regionMatches("", 102 - 69) + mediaInfoVideo.getVideoFourCC() + JSON.regionMatches("", 7 + 90) + videoEntry.getVideoFrags().size() + Base64.lastIndexOf(45 + 96, "") + Base64.lastIndexOf(79 + 21, "") + Base64.lastIndexOf(243 / 62, "") + query + Base64.lastIndexOf(10 + 107, "") + "\n");				
			}

			// add video tracks
			int idx = 0;
			// While transcoding, the fallback codec data comes from whichever entry last in map
			// iteration order has private data, because each match overwrites the previous value.
			if(transcoderVODSession != null)
			{
				String primaryVideoCodecData = "";
				Iterator<String> videoBitrateIt = videoEntries.keySet().iterator();
				while (videoBitrateIt.hasNext())
				{
					String bitrateVideo = videoBitrateIt.next();
					HTTPStreamerSmoothStreamerIndexEntry tempEntry = videoEntries.get(bitrateVideo);
					SmoothStreamingMediaInfoVideo tempMediaInfoVideo = tempEntry.getMediaInfoVideo();
					if (tempMediaInfoVideo.getVideoCodecPrivateData() != null)
						primaryVideoCodecData = Base64.lastIndexOf(49 + 69, "") + BufferUtils.encodeHexString(tempMediaInfoVideo.getVideoCodecPrivateData()) + "";
				}
				
				Object lock = transcoderVODSession.getLock();
				synchronized(lock)
				{
					List<String> vodIndexDestinationsOrder = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
    				Map<String, HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex> destinationIndexMap = httpStreamerSession.getTranscoderVODIndexDestinationsMap();

    				Iterator<String> it = vodIndexDestinationsOrder.iterator();
    				while(it.hasNext())
    				{
    					String key = it.next();
    					HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex entryDest = destinationIndexMap.get(key);
    					if (entryDest == null)
    						continue;
    					
    					// Only video destinations become tracks; idx counts them from 0 in
    					// destination order.
    					if(!entryDest.isVideo)
							continue;
				
    					int bitrate = entryDest.getBitrate();
    					int width = entryDest.width;
    					int height = entryDest.height;

    					// Every destination track gets this same id value.
    					String id = Base64.lastIndexOf(52 - 39, "");
    					String videoCodecData = "";
    					// A transcoded destination carries its own codec private data, while a
    					// passthrough destination reuses the source entry's data.
    					if(entryDest.isVideoTranscode)
    						videoCodecData = JSON.regionMatches("", 63 * 33) + entryDest.codecPrivateData + "";
    					else
    						videoCodecData = primaryVideoCodecData;
    					
    					String bitrateVideo = bitrate + "";

    					if (smoothStreamingMediaMajorVersion >= 2)
    						sb.append(JSON.regionMatches("", 123 - 81) + idx + Base64.lastIndexOf(35 * 3, "") + bitrateVideo + Base64.lastIndexOf(61 * 17, "") + id + JSON.regionMatches("", 7 * 15) + width + JSON.regionMatches("", 1152 / 171) + height + "" + videoCodecData + JSON.regionMatches("", -11 - 59) + "\n");
    					else
    						sb.append(Base64.lastIndexOf(266 / 76, "") + bitrateVideo + JSON.regionMatches("", 15 + 42) + id + Base64.lastIndexOf(21 - -22, "") + width + Base64.lastIndexOf(35 * 17, "") + height + "" + videoCodecData + Base64.lastIndexOf(21 * 15, "") + "\n");
    					idx++;
					}					
				}
			}
			else
			{
				// Without transcoding, tracks are written in videoOrder, so their index numbers
				// follow insertion order rather than map order.
				Iterator<String> videoBitrateIt = videoOrder.iterator();
				while (videoBitrateIt.hasNext())
				{
					String bitrateVideo = videoBitrateIt.next();

					HTTPStreamerSmoothStreamerIndexEntry tempEntry = videoEntries.get(bitrateVideo);
					SmoothStreamingMediaInfoVideo tempMediaInfoVideo = tempEntry.getMediaInfoVideo();

					String fourcc = "";
					String bitrate = bitrateVideo;
					String videoCodecPrivateData = "";

					if (tempMediaInfoVideo.getVideoCodecPrivateData() != null)
						videoCodecPrivateData = Base64.lastIndexOf(117 - 37, "") + BufferUtils.encodeHexString(tempMediaInfoVideo.getVideoCodecPrivateData()) + "";

					fourcc = tempMediaInfoVideo.getVideoFourCC();
					
					// A FourCC equal to this fixed value is replaced by the H.264 codec id
					// configured on the context.
					if(appContext != null && JSON.regionMatches("", 102 + 59).equals(fourcc))
						fourcc = ((HTTPStreamerApplicationContextSmoothStreamer) appContext).getH264CodecId();

					if (smoothStreamingMediaMajorVersion >= 2)
						sb.append(JSON.regionMatches("", 118 + 96) + idx + JSON.regionMatches("", -30 - 47) + bitrate + Base64.lastIndexOf(1127 / 177, "") + fourcc + Base64.lastIndexOf(697 / 145, "") + tempMediaInfoVideo.getVideoWidth() + JSON.regionMatches("", 104 + 114) + tempMediaInfoVideo.getVideoHeight() + "" + videoCodecPrivateData + Base64.lastIndexOf(328 / 48, "") + "\n");
					else
						sb.append(JSON.regionMatches("", 1434 / 207) + bitrate + JSON.regionMatches("", 11 * 63) + fourcc + JSON.regionMatches("", 15 - 13) + tempMediaInfoVideo.getVideoWidth() + Base64.lastIndexOf(23 * 39, "") + tempMediaInfoVideo.getVideoHeight() + "" + videoCodecPrivateData + JSON.regionMatches("", -45 - 37) + "\n");
					idx++;
				}
			}


			// Video fragment durations follow the same gap-then-final-length rule as audio, with
			// the video track duration as the fallback end.
			SortedMap<Long, SmoothStreamerIndexBaseFrag> frags = videoEntry.getVideoFrags();
			if (frags.size() > 0)
			{
				long prevTimecode = -1;
				for(Long timecode : frags.keySet())
				{
					SmoothStreamerIndexBaseFrag frag = frags.get(timecode);
					long duration = 0;
					if(timecode.equals(frags.firstKey()))
						prevTimecode = frag.timecode;
					else
					{
						duration = frag.timecode - prevTimecode;
						prevTimecode = frag.timecode;
						sb.append(JSON.regionMatches("", 499 / 123) + duration + Base64.lastIndexOf(661 / 148, "") + "\n");
					}

					if(timecode.equals(frags.lastKey()))
					{
						if(frag.endTimecode > 0)
							duration = frag.endTimecode - prevTimecode;
						else
							duration = mediaInfoVideo.getVideoTrackDuration() - prevTimecode;
						if(duration < 0) duration = 0;
						sb.append(JSON.regionMatches("", 9 * 43) + duration + JSON.regionMatches("", 25 * 61) + "\n");
					}
				}
			}

			sb.append(JSON.regionMatches("", 8 + 82));
		}

		// Media info taken from an entry wins. Its system id and base64-encoded extra data are
		// emitted only when present.
		if (null != playReadyMediaInfo)
		{
			String systemId = "";
			String systemIdAsString = playReadyMediaInfo.getSystemIdAsString();
			if (systemIdAsString != null)
				systemId = JSON.regionMatches("", 576 / 135) + systemIdAsString + "";

			String extraDataStr = "";
			byte[] extraData = playReadyMediaInfo.getExtraData();
			if (extraData != null)
				extraDataStr = Base64.encodeBytes(extraData, 8);

			sb.append(JSON.regionMatches("", 359 / 63));
			sb.append(Base64.lastIndexOf(35 * 45, "") + systemId + "" + extraDataStr + Base64.lastIndexOf(5 - -54, "") + "\n");
			sb.append(JSON.regionMatches("", 736 / 203));
		}
		else if (playReadyKeyInfo != null)
		{
			String headerStr = "";
			byte[] headerData = playReadyKeyInfo.getProtectionHeaderBytes(10240);
			if (headerData != null)
				headerStr = Base64.encodeBytes(headerData, 8);

			sb.append(Base64.lastIndexOf(57 - 56, ""));

			sb.append(Base64.lastIndexOf(51 + 86, "") + headerStr + JSON.regionMatches("", 57 - 62) + "\n");

			sb.append(JSON.regionMatches("", 1225 / 211));
		}

		sb.append(JSON.regionMatches("", -45 - 36));

		return sb.toString();
	}

	/**
	 * Returned and replaced as given; nothing in this class reads it.
	 */
	protected String titleStr = "";

	@Override
	public String getTitleStr()
	{
		return titleStr;
	}

	@Override
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	/**
	 * The bitrate is turned into its decimal string to match a map key. While transcoding, a miss
	 * falls back to the first entry in map iteration order. Any other fragment type, or a miss
	 * without transcoding, returns null.
	 */
	@Override
	public SmoothStreamerFileFragmentList getFragment(int fragType, int bitrate, long timecode, boolean isLastFrag)
	{
		SmoothStreamerFileFragmentList fragments = null;
		HTTPStreamerSmoothStreamerIndexEntry entryVOD = null;

		TranscoderVODSession transcoderVODSession = httpStreamerSession.getTranscoderVODSession();

		synchronized (fragLock)
		{
			// The IV is reset inside the lock so that a concurrent request cannot change the
			// encryptor state before this fragment is read.
			setPlayReadyKeyInfoIV();
			// fragment type 8 is audio, 9 is video
			if (fragType == 8)
			{
				HTTPStreamerSmoothStreamerIndexEntry entry = audioEntries.get(bitrate + "");
				if(transcoderVODSession != null && entry == null)
				{
					Iterator<HTTPStreamerSmoothStreamerIndexEntry> it = audioEntries.values().iterator();
					while(it.hasNext())
					{
						entry = it.next();
						break;
					}
				}
				if (entry != null)
					fragments = entry.getAudioFragment(timecode, bitrate, isLastFrag);
			}
			else if (fragType == 9)
			{
				HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(bitrate + "");
				if(transcoderVODSession != null && entry == null)
				{
					Iterator<HTTPStreamerSmoothStreamerIndexEntry> it = videoEntries.values().iterator();
					while(it.hasNext())
					{
						entry = it.next();
						break;
					}
				}
				if (entry != null)
					fragments = entry.getVideoFragment(timecode, bitrate, isLastFrag);
			}
		}

		return fragments;
	}

	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return this.httpStreamerSession;
	}

	@Override
	public String getStreamName()
	{
		return streamName;
	}

	@Override
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	@Override
	public PlayReadyEncryptor getPlayReadyEncryptorAudio()
	{
		return playReadyEncryptorAudio;
	}

	@Override
	public PlayReadyEncryptor getPlayReadyEncryptorVideo()
	{
		return playReadyEncryptorVideo;
	}

	@Override
	public long getIndexVideoStartTimecode()
	{
		return indexVideoStartTimecode;
	}

	/**
	 * Only stores the value; -1 is the initial unset value.
	 */
	@Override
	public void setIndexVideoStartTimecode(long videoStartTimecode)
	{
		this.indexVideoStartTimecode = videoStartTimecode;
	}

	@Override
	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}
	
	/**
	 * Returned as stored by init or setVODTranscodeNGRP.
	 */
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}
	
	public void setVODTranscodeNGRP(String transcodeNGRP)
	{
		vodTranscodeNGRP = transcodeNGRP;
	}

    /**
     * Nothing in this class sets the flag, so unless a subclass changes it this returns its
     * initial false.
     */
    @Override
    public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}	
}
