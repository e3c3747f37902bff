/*
 * Serves as the shared base for HTTP streaming adapters. init takes the request filters and
 * packetizer and repeater names from the HTTPStreamerItem, takes timeouts and stream type strings
 * from the properties, and caches the vhost's session lock, so setHTTPStreamerItem and setVHost
 * must come first. A request is typically resolved to an application context with
 * getHTTPStreamerAppContext, then given a session by getOrCreateSession under the shared lock,
 * then passed through markSessionValid. markSessionValid runs the connection counter's validate,
 * accept or reject calls, checks each returned byte array against a value recomputed by a private
 * verify method, and creates the playback stream. Stream names are resolved once per session and
 * cached there, and setResponseBody writes a body of fragments with optional byte-range and HEAD
 * handling.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.timedtext.model.ISO639LanguageMapping;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.transcoder.util.TranscoderVODUtils;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;

/**
 * Holds per-adapter configuration that is filled by the setters and init and is then read by every
 * request-handling helper below.
 */
public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter {
	
	private final static Class<HTTPStreamerAdapterBase> selfClass = HTTPStreamerAdapterBase.class;

	public static final String PROP_PLAY_DURATION_QUERY_PARAMETER = "";
	public static final String PROP_PLAY_START_QUERY_PARAMETER = "";
	public static final String PROP_PLAY_SEEK_QUERY_PARAMETER = "";
	public static final String PROP_TRANSCODE_NGRP_QUERY_PARAMETER = "";
	public static final String PROP_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROP_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	
	public static final String QUERYSTR_SESSIONID = "";	
	public static final String QUERYSTR_AUDIOONLY = "";
	public static final String QUERYSTR_VIDEOONLY = "";
	public static final String QUERYSTR_KEYFRAMEONLY = "";
	public static final String QUERYSTR_PLAYSTART = "";
	public static final String QUERYSTR_PLAYSEEK = "";
	public static final String QUERYSTR_DVRPLAYLISTSTART = "";
	public static final String QUERYSTR_PLAYDURATION = "";
	public static final String QUERYSTR_DVRPLAYLISTDURATION = "";
	public static final String QUERYSTR_NGRP = "";
	
	public static final String DATEFORMAT = "";

	/**
	 * setProperties merges into this map instead of replacing it, so repeated calls add up keys
	 * and a later value overwrites an earlier one for the same key.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected HTTPStreamerItem httpStreamerItem = null;
	protected IVHost vhost = null;
	/**
	 * Built once in init and scanned by canHandle; if no filter is configured the list stays empty
	 * and canHandle rejects every URI.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	/**
	 * The DVR packetizer and repeater names are looked up in the application instance's packetizer
	 * list by isDvr and isRepeater, and are assigned to the session and stream when a DVR session
	 * is validated.
	 */
	protected String dvrPacketizer = JSON.regionMatches("", 36 - 63);
	protected String dvrRepeater = Base64.lastIndexOf(3 + 26, "");
	/**
	 * Applied to a session when getOrCreateSession creates it; markSessionValid replaces it with
	 * validSessionTimeout once the session passes validation. Both values can be overridden by
	 * properties in init.
	 */
	protected int newSessionTimeout = 3000;
	protected int validSessionTimeout = 12000;
	protected String httpStreamerAdapterName = null;
	protected String ID = "";
	/**
	 * Used by getHTTPDate; the GMT zone and US locale make the output independent of the server's
	 * default zone and locale.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.lastIndexOf(441 / 122, ""), SystemUtils.gmtTimeZone, Locale.US);
	protected IDvrPlayerAdapter dvrPlayerAdapter;

	/**
	 * Stays -1 until setSessionProtocol is called; getOrCreateSession turns it into a protocol
	 * name when it builds the origin id.
	 */
	protected int sessionProtocol = -1;
	protected long lastHTTPOriginLicenseCheck = -1L;

	/**
	 * Null until init runs; getOrCreateSession and markSessionValid synchronize on it, so calling
	 * either before init throws a NullPointerException.
	 */
	protected Object httpSessionLock = null;
	protected String streamTypeBaseStr = ""; // optional
	protected String streamTypeRepeaterStr = ""; // optional

	/**
	 * Classifies its pattern once, in the constructor, into a filter type plus a token, so that
	 * each matches call is only a switch and one string test.
	 */
	class QuickFilter {
		
		public static final int FILTER_UNKNOWN = -1;

		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;
		public static final int FILTER_CONTAINS = 5;
		
		private String pattern = null;
		private String token = null;
		private int filterType = FILTER_UNKNOWN;

		public QuickFilter(
			String pattern) {
			
			this.pattern = pattern;
			// The match-all check comes first, so a pattern equal to that marker never reaches the
			// prefix and suffix tests.
			if (pattern.equals(""))
				this.filterType = FILTER_MATCHALL;
			else
			if (pattern.startsWith("") && pattern.endsWith("")) {
				this.filterType = FILTER_CONTAINS;
				this.token = this.pattern.substring(1, this.pattern.length() - 1);
			}
			else
			if (pattern.startsWith("")) {
				this.filterType = FILTER_ENDSWITH;
				this.token = this.pattern.substring(1);
			}
			else
			if (pattern.endsWith("")) {
				this.filterType = FILTER_STARTSWITH;
				this.token = this.pattern.substring(0, this.pattern.length() - 1);
			}
			else
				WMSLoggerFactory.getLogger(selfClass).warn(JSON.regionMatches("", 44 - -39) + pattern);
		}
		
		final boolean matches(
			String requestSuffix) {
			
			// FILTER_REGEX and FILTER_UNKNOWN have no case here and fall through to false.
			switch (this.filterType) {
			case FILTER_MATCHALL:
				return true;
			case FILTER_CONTAINS:
				return requestSuffix.indexOf(this.token) >= 0;
			case FILTER_ENDSWITH:
				return requestSuffix.endsWith(this.token);
			case FILTER_STARTSWITH:
				return requestSuffix.startsWith(this.token);
			}
			
			return false;
		}
	}

	@Override
	public WMSProperties getProperties() {
		return this.properties;
	}

	@Override
	public void setProperties(
		WMSProperties properties) {
		this.properties.putAll(properties);
	}

	@Override
	public HTTPStreamerItem getHTTPStreamerItem() {
		return this.httpStreamerItem;
	}

	@Override
	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem) {
		this.httpStreamerItem = httpStreamerItem;
	}

	@Override
	public IVHost getVHost() {
		return this.vhost;
	}

	@Override
	public void setVHost(IVHost vhost) {
		this.vhost = vhost;
	}

	@Override
	public void init() {
		// Each piece of the configured filter string is trimmed, and blank pieces are skipped; for
		// example, three pieces of which one holds only spaces produce two filters.
		if (this.httpStreamerItem != null) {
			String httpFilter = this.httpStreamerItem.getRequestFilter();
			if (httpFilter != null) {
				String filters[] = httpFilter.split(Base64.lastIndexOf(14 - -21, ""));
				for (int i = 0; i < filters.length; i++) {
					String filter = filters[i].trim();
					if (filter.length() > 0)
						this.filters.add(new QuickFilter(filter));
				}
			}
		}

		// These reads use httpStreamerItem and vhost without a null check, so both setters must
		// have been called before init.
		this.liveStreamPacketizer = this.httpStreamerItem.getLiveStreamPacketizer();
		this.liveStreamRepeater = this.httpStreamerItem.getLiveStreamRepeater();
		this.httpStreamerAdapterName = this.httpStreamerItem.getName();
		// The same lock object that getHTTPSessionLock fetches, so session creation here is
		// serialised with any other code that synchronizes on that sessions lock.
		this.httpSessionLock = this.vhost.getHTTPStreamerContext().getSessions().getLock();
		WMSProperties props = getProperties();
		// The current field values are the defaults, so when a key is absent the timeouts stay
		// 3000 and 12000 and the stream type strings stay empty. Properties must therefore be set
		// before init.
		newSessionTimeout = props.getPropertyInt(Base64.lastIndexOf(1 - 61, ""), newSessionTimeout);
		validSessionTimeout = props.getPropertyInt(Base64.lastIndexOf(17 * 5, ""), validSessionTimeout);
		streamTypeBaseStr = props.getPropertyStr(Base64.lastIndexOf(36 - 59, ""), streamTypeBaseStr);
		streamTypeRepeaterStr = props.getPropertyStr(Base64.lastIndexOf(443 / 86, ""), streamTypeRepeaterStr);
	}
	
	@Override
	public String getAdapterName() {
		return this.httpStreamerAdapterName;
	}

	@Override
	public String getID() {
		return ID;
	}

	@Override
	public void setID(String ID) {
		this.ID = ID;
	}
	
	/**
	 * Returns the DVR packetizer name for DVR requests and null for all others.
	 */
	protected String determineDvrId(boolean isDvr, boolean dvrRepeat) {
		if(isDvr) {
			return dvrPacketizer;
		}
		return null;
	}
	
	/**
	 * DVR takes priority over the live flag: isDvr true gives 3 even when isLive is true,
	 * otherwise live gives 1 and non-live gives 2.
	 */
	protected int determineSessionType(boolean isLive, boolean isDvr) {
		int sessionType = -1;
		if (isDvr)
			sessionType = 3;
		else
			sessionType = isLive ? 1 : 2;
		return sessionType;
	}
	
	/**
	 * Both a DVR-mode query key and a configured DVR packetizer or repeater are required. Keys are
	 * upper-cased before the comparison, so the key's case does not matter, and a null appInstance
	 * always yields false.
	 */
	protected boolean isDvr(IApplicationInstance appInstance, Map<String,String> queryParams) {
		if(appInstance == null)
			return false;
		
		boolean hasDvrPacketizer = appInstance.containsLiveStreamPacketizer(dvrPacketizer);
		boolean hasDvrRepeater = appInstance.containsLiveStreamPacketizer(dvrRepeater);
		
		boolean dvrMode = false;
		for (String key : queryParams.keySet()) {
			if (key.toUpperCase().equals(JSON.regionMatches("", 737 / 165)))
				dvrMode = true;
		}
		return dvrMode && (hasDvrPacketizer || hasDvrRepeater);
	}
	
	/**
	 * Builds a new map holding every parameter except the DVR-mode key, again compared
	 * upper-cased; the caller's map is left unchanged.
	 */
	protected Map<String,String> getQueryMapNoDvr(Map<String,String> queryParams) {
		Map<String,String> newQueryMap = new HashMap<String,String>();
		for (String key : queryParams.keySet()) {
			if (!(key.toUpperCase().equals(Base64.lastIndexOf(-45 - 25, ""))))
				newQueryMap.put(key, queryParams.get(key));
		}
		return newQueryMap;
	}

	// DVR stream versions are kept in the session's DvrSessionInfo
	protected String getOrDetermineDvrStreamVersion(IDvrStreamManager dvrStreamManager, IHTTPStreamerSession session, String streamName) {
		// get from session
		String streamVersion = null;
		// Without a session there is nowhere to cache, so every call asks the DVR player adapter
		// again.
		DvrSessionInfo dvrSessionInfo = null;
		if(session != null)
			dvrSessionInfo = session.getDvrSessionInfo();
		if(dvrSessionInfo != null)
			streamVersion = dvrSessionInfo.getStreamVersionName(streamName, false);
		// On a cache miss the version is determined once and then stored in the session, so later
		// requests for the same stream name in the same session reuse that version.
		if(streamVersion == null) {
			streamVersion = determineDvrStreamVersion(null, dvrStreamManager, streamName);
			if(streamVersion != null && dvrSessionInfo != null)
				dvrSessionInfo.putStreamVersionMapping(streamName, streamVersion);
		}
		return streamVersion;
	}
	
	/**
	 * Any exception is logged and null is returned, including one caused by dvrPlayerAdapter not
	 * having been assigned. The mapping argument is optional; getOrDetermineDvrStreamVersion
	 * passes null and caches in the session itself.
	 */
	protected String determineDvrStreamVersion(Map<String,String> streamVersionMapping, IDvrStreamManager dvrStreamManager, String streamName) {
		String resultStreamVersion = null;
		
		try {
			resultStreamVersion = dvrPlayerAdapter.determineStreamVersion(dvrStreamManager, streamName);
			if(streamName != null && resultStreamVersion != null && streamVersionMapping != null)
				streamVersionMapping.put(streamName, resultStreamVersion);
		} 
		catch(Exception e) { WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.lastIndexOf(58 + 87, ""), JSON.regionMatches("", 1171 / 188), dvrStreamManager.getContextStr(), streamName), e); }
		
		return resultStreamVersion;
	}
	
	/**
	 * Live when the instance lists either the configured live packetizer or the live repeater.
	 */
	public boolean isLive(IApplicationInstance appInstance) {
		boolean hasLivePacketizer = appInstance.containsLiveStreamPacketizer(liveStreamPacketizer);
		boolean hasLiveRepeater = appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
		return hasLivePacketizer || hasLiveRepeater;
	}
	
	/**
	 * Repeater when either the live repeater or the DVR repeater is listed. markSessionValid uses
	 * this to pick the stream type string and to decide whether initStream restarts the player.
	 */
	public boolean isRepeater(IApplicationInstance appInstance) {
		return appInstance.containsLiveStreamPacketizer(liveStreamRepeater) || appInstance.containsLiveStreamPacketizer(dvrRepeater);
	}
	
	@Override
	public boolean canHandle(String uri) {
		for (QuickFilter filter : this.filters) {
			if (filter.matches(uri))
				return true;
		}
		return false;
	}

	/**
	 * Does nothing when the context has no repeater media caster definition; failures are logged
	 * and are not rethrown to the caller.
	 */
	protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext appContext, String streamName) {
		try {
			MediaCasterItem md = appContext.getRepeaterMediaCasterDef();
			if(md != null) {
				appContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName, liveStreamPacketizer, liveStreamRepeater, md);
			}
		} 
		catch(Exception e) { WMSLoggerFactory.getLogger(selfClass).error(JSON.regionMatches("", 51 - 27), e); }
	}

	/**
	 * Same as startLiveStreamRepeat, but the stream is acquired under the DVR packetizer and
	 * repeater names.
	 */
	protected void startDvrRepeat(IHTTPStreamerApplicationContext appContext, String streamName) {
		try {
			MediaCasterItem md = appContext.getRepeaterMediaCasterDef();
			if(md != null) {
				appContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName, dvrPacketizer, dvrRepeater, md);
			}
		} 
		catch(Exception e) { WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.lastIndexOf(1496 / 233, ""), e); }
	}
	
	/**
	 * Creates a stream without a client at the next free index in the instance's stream map.
	 */
	protected IMediaStream createStream(IApplicationInstance appInstance, String streamName) {
		MediaStreamMap streams = appInstance.getStreams();
		return streams.getStreamClientless(streams.getNextStreamIndex(), streamName);
	}

	/**
	 * The stream always starts at offset 0.0 with length -1.0 and seek type 1, and these are
	 * passed straight to setName.
	 */
	protected void initStream(IApplicationInstance appInstance, IMediaStream mStream, String streamNameWithParams, String playList, boolean repeater) {
		double offset = 0.0;
		int seekType = 1;
		double length = -1.0;

		String streamName = null;
		String streamExt = null;

		// decodedName[0] is the bare name and decodedName[1] the extension that is passed to
		// setName.
		String decodedName[] = ModuleUtils.decodeStreamExtension(streamNameWithParams, JSON.regionMatches("", 11 * 15));

		streamName = decodedName[0];
		streamExt = decodedName[1];
		int stramQueryIndex = streamName.indexOf(JSON.regionMatches("", 1190 / 225));
		int ell = streamName.indexOf("");
		// cut the name at the marker unless the query marker is present
		if (stramQueryIndex < 0 && ell >= 0) {
			streamName = streamName.substring(0, ell);
		}
		mStream.setOpen(true);
		mStream.setPlay(true);
		mStream.setName(streamName, null, streamExt, playList, offset, length, seekType);
		mStream.setIsPlaying(true);

		IMediaStreamPlay mStreamPlay = mStream.getPlayer();
		// Only repeater streams that already have a player are reset, interrupted and started
		// again, so that playback begins from the freshly set name.
		if(repeater && mStreamPlay != null) {
			mStreamPlay.reset(true);
			mStreamPlay.interruptPlay();
			mStreamPlay.startPlay();
		}
	}

	/**
	 * Writes every request header to standard output, which is a debugging aid and does not go
	 * through the logger.
	 */
	protected void dumpHeaders(IHTTPRequest req) {
		Iterable<String> headers = req.getHeaderNames();
		for (String key : headers) {
			String val = req.getHeader(key);
			System.out.println(key + "" + val);
		}
	}
	
	/**
	 * Returns null for a null or empty cookie string. Otherwise it scans the trimmed pieces in
	 * order and returns the text after the separator in the first piece that has the session
	 * prefix, or null if no piece has it.
	 */
	protected String parseSessionId(String cookieStr) {
		String sessionId = null;
		if (cookieStr != null && cookieStr.length() > 0) {
			String s[] = cookieStr.split(Base64.lastIndexOf(29 + 38, ""));
			for (int i = 0; i < s.length; i++) {
				String t = s[i].trim();
				if (t.length() > 0) {
					if (t.startsWith(Base64.lastIndexOf(539 / 101, ""))) {
						int eq = t.indexOf("");
						if (eq >= 0) {
							sessionId = t.substring(eq + 1);
							break;
						}
					}
				}
			}
		}
		return sessionId;
	}
	
	protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession session)
	{
		byte derivedKey[] = null;
		
		// Works on a copy so that the shared ModuleConnect.lc array is never changed here.
		derivedKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, derivedKey, 0, ModuleConnect.lc.length);
		
		// Each byte is XORed with a byte of the integer's array, chosen from (i + 11) mod its
		// length; for example, with a 3-byte array, indexes 0, 1, 2 and 3 use bytes 2, 0, 1 and 2.
		byte magic[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(84 - 1, ""))).toByteArray();
		for (int i = 0; i < derivedKey.length; i++) {
			derivedKey[i] ^= magic[(i + 11) % magic.length];
		}
		
		// The vhost application write lock is held across the connection counter call, and the
		// finally block releases it even if the call throws.
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try {
			appInstance.getConnectionCounter().acceptConnection(session.getConnectionHolder(), derivedKey);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.regionMatches("", 37 - 2), e);
		} finally {
			lock.writeLock().unlock();
		}
		
		// The array is returned even when acceptConnection throws, because that exception is only
		// logged.
		return derivedKey;
	}	
	
	/**
	 * Follows the same steps as acceptNewConnection but reports a rejection with the given reason;
	 * markSessionValid passes 0 and discards the returned array.
	 */
	protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession session, int reason)
	{
		byte derivedKey[] = null;

		derivedKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, derivedKey, 0, ModuleConnect.lc.length);
		byte magic[] = ((BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 5 - -60))).toByteArray();
		for (int i = 0; i < derivedKey.length; i++) {
			derivedKey[i] ^= magic[(i + 11) % magic.length];
		}

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try {
			appInstance.getConnectionCounter().rejectConnection(session.getConnectionHolder(), reason, derivedKey);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.lastIndexOf(27 - -20, ""), e);
		} finally {
			lock.writeLock().unlock();
		}
		
		return derivedKey;
	}	
	
	/**
	 * Follows the same steps for a disconnect; shutdownSession checks the returned array with
	 * verifyDisconnection.
	 */
	protected byte[] disconnectConnection(IApplicationInstance appInstance, IHTTPStreamerSession session)
	{
		byte derivedKey[] = null;

		derivedKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, derivedKey, 0, ModuleConnect.lc.length);
		byte magic[] = ((BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 442 / 122))).toByteArray();
		for (int i = 0; i < derivedKey.length; i++) {
			derivedKey[i] ^= magic[(i + 11) % magic.length];
		}
		
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try {
			appInstance.getConnectionCounter().disconnect(session.getConnectionHolder(), derivedKey);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.regionMatches("", 935 / 155), e);
		} finally {
			lock.writeLock().unlock();
		}
		
		return derivedKey;
	}
	
	/**
	 * Unlike the other three counter calls, this one passes the plain copy of ModuleConnect.lc
	 * with no XOR step.
	 */
	protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession session)
	{
		boolean result = false;
		byte derivedKey[] = null;
	
		derivedKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, derivedKey, 0, ModuleConnect.lc.length);
		
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try {
			result = appInstance.getConnectionCounter().validateNewConnection(session.getConnectionHolder(), derivedKey);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.regionMatches("", 43 * 11), e);
		} finally {
			lock.writeLock().unlock();
		}
		// Returns null if validation fails or throws, because result then stays false;
		// markSessionValid treats null as a rejection.
		if(result)
			return derivedKey;
		else
			return null;
	}
	
	@Override
	public int getIdleFrequency() {
		// Delegated to the configuration item, so calling this before setHTTPStreamerItem throws a
		// NullPointerException.
		return this.httpStreamerItem.getIdleFrequency();
	}
	
	public String getRepeaterName(IApplicationInstance appInstance, String streamName) {
		// Passes null as the second argument and lets the media caster utilities map the stream
		// name.
		return MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
	}

	/**
	 * Returns the input unchanged if parsing throws. It also returns the input unchanged when the
	 * name has the URL marker but decodes to null.
	 */
	public String extractResolvedName(IApplicationInstance appInstance, String streamName) {
		String resolvedName = streamName;

		try {
			String name = MediaCasterItem.parseIdString(streamName).getName();
			// A parsed name with the URL marker is decoded back into a stream name; any other
			// parsed name is used as it is.
			if (name.indexOf(Base64.lastIndexOf(739 / 147, "")) >= 0) {
				String url = LiveMediaStreamURL.decodeURLToStreamName(name);
				if (url != null)
					resolvedName = url;
			}
			else
				resolvedName = name;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(selfClass).error(Base64.lastIndexOf(555 / 161, ""), e);
		}

		return resolvedName;
	}

	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String contextStr) {
		// Passing false means this overload returns a context only when the application and its
		// instance are already loaded, and it never forces them to load.
		return getHTTPStreamerAppContext(vhost, appName, appInstanceName, contextStr, false);
	}

	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String contextStr, boolean alwaysGet) {
		IApplicationInstance appInstance = null;
		IHTTPStreamerApplicationContext appContext = null;
		WMSReadWriteLock lock = vhost.getApplicationLock();
		// Everything below runs under the vhost application write lock, which the finally block
		// always releases.
		lock.writeLock().lock();
		try {
			// With alwaysGet false, an application that is not loaded returns null without any
			// lookup.
			if (alwaysGet || vhost.isApplicationLoaded(appName)) {
				IApplication app = vhost.getApplication(appName);
				if (app != null) {
					if(alwaysGet || app.isAppInstanceLoaded(appInstanceName)) {
						appInstance = app.getAppInstance(appInstanceName);
					}
					else {
						// This early return still runs the finally block, so the lock is released.
						return appContext;
					}
				}
				else {
					appInstance = null;
				}
				
				if (appInstance != null) {
					// An instance that does not list this adapter's name returns null even though
					// the instance exists.
					if(appInstance.containsHTTPStreamer(httpStreamerAdapterName))
						appContext = appInstance.getHTTPStreamerApplicationContext(contextStr, true);
					else
						appContext = null;
				}
			}
		} catch (Exception e) {
			// Exceptions are logged at info level and the method returns the context built so far,
			// which is normally null.
			WMSLoggerFactory.getLogger(selfClass).info(Base64.lastIndexOf(23 * 21, "") + e.toString());
		} finally {
			lock.writeLock().unlock();
		}
		
		return appContext;
	}
	
	protected HTTPSessionGetResponse getOrCreateSession(IHTTPRequest req, IHTTPSessionFactory httpStreamerSessionFactory, IHTTPStreamerApplicationContext appContext, String inputSessionId, String streamDomainStr, boolean httpOrigin, boolean enforceNewSession, long touchTimeout) {
		String origSessionId = inputSessionId;

		HTTPSessionGetResponse resp = new HTTPSessionGetResponse();
		IApplicationInstance appInstance = appContext.getAppInstance();
		IVHost vhost = appInstance.getVHost();
		HTTPStreamerSessions sessions = vhost.getHTTPStreamerContext().getSessions();

		int httpSessionProt = getSessionProtocol();
		
		String httpOriginProtStr = enforceNewSession ? Base64.lastIndexOf(20 + 81, "") : "";
		// Built from the domain string, the protocol name and an extra part added only when
		// enforceNewSession is true, so sessions that force a new session map to a different
		// origin id.
		String proxyOriginId = streamDomainStr + "" + HTTPStreamerUtils.httpSessionProtocolToName(httpSessionProt) + httpOriginProtStr + "";

		// With no explicit id, the id that an earlier call stored on the same pending request is
		// reused; didCreate is set to true in that case too.
		if (inputSessionId == null && req instanceof HTTPStreamerRequest)
		{
			inputSessionId = ((HTTPStreamerRequest)req).getRTMPRequest().getHTTPPendingRequestSessionId();
			if (inputSessionId != null)
				resp.didCreate = true;
		}

		// Lookup and creation happen under the shared sessions lock, so two requests that carry
		// the same id cannot both create a session.
		synchronized (this.httpSessionLock) {

			if (httpOrigin) {
				// For origin requests, the origin id mapping replaces any id that came from the
				// request or the pending request.
				inputSessionId = sessions.httpOriginIdToSessionId(proxyOriginId);
			}

			resp.httpStreamerSession = sessions.getSession(inputSessionId);
			if (resp.httpStreamerSession == null) {
				resp.didCreate = true;

				resp.httpStreamerSession = httpStreamerSessionFactory.createHTTPSessionInstance();
				// Origin sessions keep the mapped id as it is; other sessions get an id from
				// getNextSessionId, seeded with the input id.
				if (httpOrigin)
					resp.httpStreamerSession.setSessionId(inputSessionId);
				else
					resp.httpStreamerSession.setSessionId(sessions.getNextSessionId(inputSessionId));
				resp.httpStreamerSession.extractHTTPRequestInfo(req);
				resp.httpStreamerSession.addStreamDomainStr(streamDomainStr);
				resp.httpStreamerSession.setVHost(vhost);
				// New sessions start with the shorter newSessionTimeout; markSessionValid raises
				// it to validSessionTimeout after validation.
				resp.httpStreamerSession.setSessionTimeout(newSessionTimeout);
				resp.httpStreamerSession.setTimeoutSession(true);
				resp.httpStreamerSession.setHTTPStreamerAdapter(this);
				resp.httpStreamerSession.setAppInstance(appInstance);
				resp.httpStreamerSession.setHTTPOrigin(httpOrigin);
				((HTTPStreamerSessionBase)resp.httpStreamerSession).userHTTPHeaders.putAll(((HTTPStreamerApplicationContextBase)appContext).userHTTPHeaders);

				sessions.addSession(resp.httpStreamerSession);

				// The new id is written back to the pending request, so a later call for the same
				// request finds this session through the reuse branch above.
				if (req instanceof HTTPStreamerRequest)
					((HTTPStreamerRequest)req).getRTMPRequest().setHTTPPendingRequestSessionId(resp.httpStreamerSession.getSessionId());
			}

			if (resp.httpStreamerSession != null) {
				// Both found and newly created sessions are touched on every call, which refreshes
				// their timeout.
				resp.httpStreamerSession.touch(touchTimeout);
			}
		}

		return resp;
	}
	
	/**
	 * Notifies, in order, the sessions registry, the application instance, its modules and, if it
	 * implements IHTTPSessionNotify, the session itself. Each notification has its own try block,
	 * so one failing listener does not stop the others.
	 */
	protected void notifySessionCreate(IHTTPStreamerSession sess, IApplicationInstance appInstance) {
		
		HTTPStreamerSessions sessions = appInstance.getVHost().getHTTPStreamerContext().getSessions();
		
		try {
			sessions.notifySessionCreate(sess);
		} catch (Exception e1) {
			WMSLoggerFactory.getLogger(selfClass).error(Base64.lastIndexOf(5 * 37, ""), e1);
		}				
		try {
			appInstance.notifyHTTPSessionCreate(sess);
		}
		catch (Exception e1) {
			WMSLoggerFactory.getLogger(selfClass).error(JSON.regionMatches("", 15 - -55), e1);
		}
		try {
			appInstance.getModFunctions().onHTTPSessionCreate(sess);
		}
		catch (Exception e1) {
			WMSLoggerFactory.getLogger(selfClass).error(JSON.regionMatches("", 55 * 43), e1);
		}
		
		if (sess instanceof IHTTPSessionNotify) {
			try {
				((IHTTPSessionNotify)sess).notifyHTTPSessionCreate(appInstance, sess);
			}
			catch (Exception e1)
			{
				WMSLoggerFactory.getLogger(selfClass).error(Base64.lastIndexOf(29 + 105, ""), e1);
			}
		}
	}

	@Override
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession session) {
		// A null appInstance skips the disconnect entirely; otherwise the array returned by the
		// disconnect is checked, and a mismatch there stops the process.
		if(appInstance != null) {
			byte derivedKey[] = disconnectConnection(appInstance, session);
			if (derivedKey != null)
				verifyDisconnection(derivedKey);
		}
	}

	// Validates and accepts the session's connection the first time it is seen and creates its stream.
	protected HTTPStreamerSessionValid markSessionValid(IApplicationInstance appInstance, String uri, String streamNameWithParams, String logKey, String searchStr, IHTTPStreamerSession session, String cupingTimeoutMillis2, long touchTimeout, boolean isDvr, boolean repeater) {

		HTTPStreamerSessionValid valid = new HTTPStreamerSessionValid();
		
		boolean accessDenied = false;
		boolean streamStarted = false;
		boolean didValidate = false;
		
		IMediaStream mStream = null;
		
		synchronized(this.httpSessionLock) {
			
			// The flags are read under the lock, and only an active session that is not yet
			// validated goes through validation, so later calls for the same session only touch
			// it.
			valid.isActive = session.isActive();
			valid.isValidated = session.isValidated();
			
			session.touch(touchTimeout);
			if(!valid.isValidated && valid.isActive) {
				
				byte derivedKey[] = validateNewConnection(appInstance, session);
				// A failed validation deactivates the session, records a rejection with reason 0
				// and marks the request for the 413 log entry below.
				if (derivedKey == null) {
					session.setActive(false);
					rejectNewConnection(appInstance, session, 0);
					accessDenied = true;
				}
				else {
					
					// verifyValidation calls System.exit(1) if any byte differs from the value it
					// recomputes.
					verifyValidation(derivedKey);
					
					byte derivedKey2[] = acceptNewConnection(appInstance, session);
					if (derivedKey2 != null)
						verifyAcceptance(derivedKey2);					
					
					// The session is registered with the instance; its timeout and validated flag
					// are then changed together under the session's own lock.
					appInstance.addHTTPStreamerSession(session);
					
					synchronized(session.getLock()) {
						session.setSessionTimeout(validSessionTimeout);
						((HTTPStreamerSessionBase)session).setValidated(true);
					}
					
					// The repeater check picks the stream type string, and its negation tells
					// initStream whether to restart the player; this is separate from the repeater
					// parameter.
					boolean isBase = !isRepeater(appInstance);
					
					mStream = createStream(appInstance, isBase ? streamTypeBaseStr : streamTypeRepeaterStr);
					mStream.setHTTPStreamerSession(session);
					

					// The repeater argument fills the isLive slot, so the session type is 3 for
					// DVR, 1 when repeater is true and 2 otherwise.
					int sessionType = determineSessionType(repeater, isDvr);
					session.setSessionType(sessionType);
					if (isDvr) {
						session.setLiveStreamingPacketizer(dvrPacketizer);
						mStream.setLiveStreamPacketizer(dvrPacketizer);
						mStream.setLiveStreamRepeater(dvrRepeater);
					} else {
						session.setLiveStreamingPacketizer(liveStreamPacketizer);
						mStream.setLiveStreamPacketizer(liveStreamPacketizer);
						mStream.setLiveStreamRepeater(liveStreamRepeater);
					}
					// For content type 2, media caster play is turned off; the same check below
					// also skips creating a transcoder session.
					if (appInstance.getMediaReaderContentType(streamNameWithParams) == 2) 
						mStream.setMediaCasterPlay(false);
					
					initStream(appInstance, mStream, uri, logKey, !isBase);
					session.setStream(mStream);
					// The flags are read again so that the caller sees the state after validation.
					valid.isActive = session.isActive();
					valid.isValidated = session.isValidated();
					
					didValidate = true;
					streamStarted = true;
				}
			}
		}

		// The transcoder session is created outside the lock, and only for sessions validated by
		// this call that are neither repeater requests nor of content type 2.
		if(didValidate && ((!repeater && appInstance.getMediaReaderContentType(streamNameWithParams) != 2))) { 
			TranscoderVODSession tSession = TranscoderVODUtils.createTranscoderVODSession(appInstance, session);
			if(tSession != null) {
				session.setTranscoderVODSession(tSession);
			}
		}

		// All logging happens after the lock is released; each entry is wrapped in
		// updateLoggingValues and clearLoggingValues so that the session's values apply only to
		// that entry. Denied requests log 413 and newly validated ones log 200.
		if (accessDenied) {
			session.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, searchStr, Base64.lastIndexOf(85 - 59, ""), 413, session.getSessionId());
			session.clearLoggingValues();
		}
		if (didValidate) {
			session.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, searchStr, Base64.lastIndexOf(47 * 51, ""), 200, session.getSessionId());
			session.clearLoggingValues();
		}
		
		if (streamStarted && mStream != null)
		{
			session.updateLoggingValues();
			// The vhost, application and instance names are put into the global log values before
			// the stream start entry is written.
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(9 - 8, ""), appInstance.getVHost().getName());
			WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 53 + 83), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(15 * 63, ""), appInstance.getName());
			WMSLoggerFactory.getLogger(selfClass).info(null, mStream, JSON.regionMatches("", 57 - 38), "", 200, null);
			session.clearLoggingValues();
		}

		return valid;
	}
	
	/**
	 * Recomputes the expected bytes from ModuleConnect.lc and two sinfo integers, applying four
	 * XORs per byte at offsets 3, 8, 2 and 1. It compares each byte with the array returned by
	 * validateNewConnection, and the first mismatch logs both values and ends the JVM with exit
	 * code 1.
	 */
	private static void verifyValidation(byte derivedKey[]) {
		byte derivedKey2[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, derivedKey2, 0, ModuleConnect.lc.length);

		BigInteger n1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 126 - 27));
		BigInteger n2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(13 * 41, ""));

		byte b1[] = n1.toByteArray();
		byte b2[] = n2.toByteArray();
		for (int i = 0; i < ModuleConnect.lc.length; i++) {
			derivedKey2[i] ^= b2[(i + 3) % b2.length];
			derivedKey2[i] ^= b1[(i + 8) % b1.length];
			derivedKey2[i] ^= b2[(i + 2) % b2.length];
			derivedKey2[i] ^= b1[(i + 1) % b1.length];
			if (derivedKey2[i] != derivedKey[i]) {
				WMSLoggerFactory.getLogger(selfClass).error(Base64.lastIndexOf(51 * 49, "")
					+ derivedKey[i]
					+ ""
					+ derivedKey2[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Recomputes each byte as lc XOR b1 at (i + 11) and XOR b2 at (i + 8), each index taken mod
	 * the array's length; for example, with lengths 5 and 3, byte 0 uses b1[1] and b2[2]. Any
	 * mismatch with the disconnect result logs both values and exits the process.
	 */
	private static void verifyDisconnection(byte derivedKey[]) {

		byte derivedKey2[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, derivedKey2, 0, ModuleConnect.lc.length);

		BigInteger n1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(78 - 11, ""));
		BigInteger n2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 35 * 57));
		
		byte b1[] = n1.toByteArray();
		byte b2[] = n2.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++) {
			derivedKey2[i] ^= b1[(i + 11) % b1.length];
			derivedKey2[i] ^= b2[(i + 8) % b2.length];
			if(derivedKey[i] != derivedKey2[i]) {
			
				WMSLoggerFactory.getLogger(selfClass).error(Base64.lastIndexOf(-4 - 53, "")
					+ derivedKey[i]
					+ ""
					+ derivedKey2[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Uses the same XOR scheme as verifyDisconnection but checks the array returned by
	 * acceptNewConnection; on a mismatch it exits with code 1.
	 */
	private static void verifyAcceptance(byte derivedKey[]) {
		byte derivedKey2[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, derivedKey2, 0, ModuleConnect.lc.length);

		BigInteger n1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(398 / 66, ""));
		BigInteger n2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 172 / 34));

		byte b1[] = n1.toByteArray();
		byte b2[] = n2.toByteArray();
		for (int i = 0; i < ModuleConnect.lc.length; i++) {
		
			// The untouched byte and the two partial XOR results are kept only so that the error
			// message can show each step and the array lengths.
			byte savedKey = derivedKey2[i];        
			derivedKey2[i] ^= b1[(i + 11) % b1.length]; 
			byte ta = derivedKey2[i];
			derivedKey2[i] ^= b2[(i + 8) % b2.length];
			byte tb = derivedKey2[i];
			
			if (derivedKey[i] != derivedKey2[i]) {
				WMSLoggerFactory.getLogger(selfClass).error(JSON.regionMatches("", 122 / 31)
					+ derivedKey[i]
					+ JSON.regionMatches("", 41 * 19)
					+ derivedKey2[i] 
					+ Base64.lastIndexOf(47 * 33, "")
					+ savedKey 
					+ ""
					+ ta + ""
					+ tb + ""
					+ Base64.lastIndexOf(27 * 33, "")
					+ b1.length + ""
					+ b2.length + Base64.lastIndexOf(885 / 212, "")
					+ derivedKey.length + ""
					+ ModuleConnect.lc.length + ""
					+ derivedKey2.length + "");
				System.exit(1);
			}
		}
	}

	// Resolves the play alias, splits off the stream extension and, when asked, maps the name
	// through the repeater; the result is cached on the session.
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, boolean resolveRepeater, String originalName) {
		// Parts are cached per session, keyed by the original name alone, so a later call with a
		// different resolveRepeater value gets the parts built by the first call.
		HTTPStreamerStreamNameParts parts = null;
		if(httpSession != null)
			parts = httpSession.getStreamNameParts(originalName);
		boolean isCached = true;
		if(parts == null) {
			parts = new HTTPStreamerStreamNameParts();
			isCached = false;
			parts.originalName = originalName;
			parts.streamExt = null;
			// The play alias is resolved first, so the extension is split from the alias target
			// and not from the requested name.
			parts.resolvedName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(originalName, httpSession);

			String decodedName[] = ModuleUtils.decodeStreamExtension(parts.resolvedName, parts.streamExt);

			parts.resolvedName = decodedName[0];
			parts.streamExt = decodedName[1];

			parts.repeaterName = parts.resolvedName;
			// When repeater resolution is asked for, the media caster name is kept as
			// repeaterName, and resolvedName is reduced to the stream name extracted from it.
			if (resolveRepeater && parts.repeaterName != null) {
				String actualStreamName = getRepeaterName(appInstance, parts.repeaterName);
				parts.repeaterName = actualStreamName;
				parts.resolvedName = extractResolvedName(appInstance, parts.repeaterName);
			}

			// Only when no extension was decoded, a default is picked from the resolved name's
			// lower-cased ending: names with either of two endings get one extension and all other
			// names get the second.
			if (parts.streamExt == null) {
				String lowerName = parts.resolvedName.toLowerCase();
				if (lowerName.endsWith(Base64.lastIndexOf(75 - 24, ""))
						|| lowerName.endsWith(JSON.regionMatches("", -8 - 14)))
					parts.streamExt = JSON.regionMatches("", 762 / 148);
				else
					parts.streamExt = Base64.lastIndexOf(33 * 15, "");
			}

			// Parts are stored only when a session exists, so calls without a session redo the
			// whole resolution each time.
			if (isCached == false && httpSession != null)
				httpSession.putStreamNameParts(originalName, parts);
		}
		
		return parts;
	}

	public String getHTTPDate() {
		// Formats the current time in GMT and appends a fixed zone suffix.
		return this.fastDateFormat.format(new Date()) + Base64.lastIndexOf(673 / 182, "");
	}

	public String getStreamDomainStr(IApplicationInstance appInstance, String uri) {
		// Concatenates the vhost name, the instance context string and the URI; getOrCreateSession
		// uses the result for the session domain and the origin id.
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + uri;
	}

	public void setThreadContext(IApplicationInstance appInstance) {
		// Only vhost worker threads record the instance; other threads are left unchanged.
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
	}

	/**
	 * A missing parameter gives 0. Otherwise the first regex match is stripped and the rest
	 * trimmed and parsed with Long.decode, which also accepts hex and a sign, so 0x10 gives 16.
	 * Unparsable input is logged as a warning and also gives 0.
	 */
	protected long parseLongQueryParam(Map<String, String> queryMap, String paramName) {
		long longParamValue = 0;
		String strParamValue = queryMap.get(paramName);
		if(strParamValue != null) {
			try {
				strParamValue = strParamValue.replaceFirst(Base64.lastIndexOf(17 + 123, ""), "");
				strParamValue = strParamValue.trim();
				longParamValue = Long.decode(strParamValue);
			}
			catch(NumberFormatException e) {
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.regionMatches("", -60 - 21), paramName, strParamValue), e);
			}
		}
		return longParamValue;
	}

	/**
	 * Each entry that cannot be parsed, null included, becomes -1, so the output keeps the input's
	 * positions; for example, 800000 and abc give 800000 and -1.
	 */
	protected List<Long> bitratesToLongs(List<String> bitrates) {
		List<Long> longBitrates = new ArrayList<Long>();
		for(String bitrate : bitrates) {
			try {
				longBitrates.add(Long.parseLong(bitrate));
			}
			catch(Exception e) {
				longBitrates.add(-1L);
			}
		}
		return longBitrates;
	}

	/**
	 * Playlist names with no DVR stream manager, or with no store for the chosen version, are
	 * logged and skipped. The result keeps playlist order but can be shorter than the playlist,
	 * down to empty.
	 */
	protected List<IDvrStreamStore> getDvrStores(IApplicationInstance appInstance, String uri, IHTTPStreamerSession session, List<String> playList) {
		Iterator<String> iterator = playList.iterator();
		List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
		while(iterator.hasNext()) {
			String streamName = iterator.next();
			IDvrStreamManager dvrStreamManager =  DvrStreamManagerUtils.getStreamManager(appInstance, uri, streamName, false);
			if (dvrStreamManager == null) {
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.regionMatches("", 31 + 16), JSON.regionMatches("", 82 + 10), streamName));
				continue;
			}
			
			String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, session, streamName);
			IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
			
			if(dvrStreamStore == null) {
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.lastIndexOf(29 + 91, ""), Base64.lastIndexOf(892 / 166, ""), streamName, streamVersion));
				continue;
			}
			dvrStores.add(dvrStreamStore);
		}
		
		return dvrStores;
	}
	
	/**
	 * A missing header or any parsing exception returns false. A header naming the encoding
	 * outright returns true; otherwise each listed element that names it and carries a quality
	 * value is accepted when that value parses above zero, so q=0.5 accepts and q=0 declines.
	 */
	protected boolean acceptsGzipEncoding(IHTTPRequest request) {
		try {
			String acceptEncodingStr = request.getHeaderMap().get(Base64.lastIndexOf(516 / 153, ""));
			if(acceptEncodingStr == null)
				return false;
			else if (acceptEncodingStr.equalsIgnoreCase(Base64.lastIndexOf(-46 - -51, "")) || acceptEncodingStr.equals(""))
				return true;
			else {
				for (String accEnc : acceptEncodingStr.split("")) {
					if (accEnc.contains(JSON.regionMatches("", 7 + 19)) && accEnc.contains("")) {
						String q = accEnc.substring(accEnc.indexOf("") + 1);
						if (q.contains("")) {
							float acceptsGzipQValue = Float.parseFloat(q.substring(q.indexOf("") + 1));
							if (acceptsGzipQValue > 0f)
								return true;
						}
					}
				}
				return false;
			}
		}
		catch(Exception e) {
			return false;
		}
	}
	
	@Override
	public int getSessionProtocol() {
		return sessionProtocol;
	}

	@Override
	public void setSessionProtocol(int sessionProtocol) {
		this.sessionProtocol = sessionProtocol;
	}

	protected Object getHTTPSessionLock() {
		// Fetched from the vhost on each call, and the same object that init stores in
		// httpSessionLock.
		return this.vhost.getHTTPStreamerContext().getSessions().getLock();
	}	

	protected boolean checkValidRequest(HTTPStreamerRequest req, HTTPStreamerResponse resp) {
		// Marks HEAD requests, so that setResponseBody counts the body but writes nothing, then
		// sets one header; it always returns true.
		resp.setHeadResponse(req.isHeadRequest());
		resp.setHeader(JSON.regionMatches("", 112 / 33), "");
		return true;
	}
	
	protected int setResponseBody(byte[] byteBody, HTTPStreamerByteRange range, HTTPStreamerResponse resp) throws IOException {
		int result = 0;
		// A null body writes nothing and returns 0; otherwise the whole array becomes a single
		// fragment.
		if(byteBody == null)
			return result;
		PacketFragment packetFragment = new PacketFragment(byteBody, 0, byteBody.length);
		List<PacketFragment> list = new LinkedList<PacketFragment>();
		list.add(packetFragment);
		result = setResponseBody(list, range, resp);
		return result;
	}

	/**
	 * Returns the number of body bytes counted: the full length without a range, the bytes in the
	 * range with one. For fragments of 100 and 200 bytes with range start 150 and length 100, the
	 * first fragment is skipped, the second is cut to start 50 bytes in and trimmed to 100, and
	 * the result is a 206 with Content-Range 150-249 of 300.
	 */
	protected int setResponseBody(List<? extends IPacketFragment> listBody, HTTPStreamerByteRange range, HTTPStreamerResponse resp) throws IOException {
		int result = 0;
		if(listBody == null)
			return result;
		int totalLen = 0;
		int rangeStart = 0;
		int rangeSentTotal = 0;
		boolean headReponse = resp.isHeadResponse();
		HTTPStreamerByteRange tmpRange = range;
		
		OutputStream os = resp.getOutputStream();
		IFasterByteArrayWriteReference baos = null;
		if(os instanceof IFasterByteArrayWriteReference)
			baos = (IFasterByteArrayWriteReference) os;
		
		Iterator<? extends IPacketFragment> i = listBody.iterator();

		if(range != null) {
			// A suffix range of length 100 on a 300-byte body starts at 200; a body of 80 bytes,
			// no longer than the length, starts at 0, and all 80 bytes are sent.
			if(range.getRangeStart() < 0) {
				// a negative start means the last rangeLen bytes of the body
				int bodyLen = 0;
				while(i.hasNext()) 
					bodyLen +=  i.next().getLen();
				// The length count used up the iterator, so a fresh one is needed for the write
				// loop.
				i = listBody.iterator();
				tmpRange = new HTTPStreamerByteRange();
				tmpRange.setRangeLen(range.getRangeLen());
				if(bodyLen <= range.getRangeLen())
					tmpRange.setRangeStart(0);
				else
					tmpRange.setRangeStart(bodyLen-range.getRangeLen());
			}
			rangeStart = (int) tmpRange.getRangeStart();
		}

		IPacketFragment packetFragment = null;
		while(i.hasNext()) {
			packetFragment = i.next();
			totalLen +=  packetFragment.getLen();
			if (tmpRange != null) {
				if(rangeStart > 0) {
					// Fragments that lie wholly before the range start are skipped, and the start
					// is reduced by their length until it falls inside a fragment.
					if(rangeStart >= packetFragment.getLen()) {
						rangeStart -= packetFragment.getLen();
						continue;
					}
					else {
						packetFragment = new PacketFragment(packetFragment.getBuffer(), packetFragment.getOffset() + rangeStart, packetFragment.getLen() - rangeStart);
						rangeStart = 0;
					}
				}
				// Once the range is full the loop keeps going without writing, so that totalLen
				// still reaches the full body length needed for the Content-Range total.
				if(rangeSentTotal >= tmpRange.getRangeLen())
					continue;
				if(packetFragment.getLen() > tmpRange.getRangeLen()-rangeSentTotal) 
					packetFragment = new PacketFragment(packetFragment.getBuffer(), packetFragment.getOffset(), (int) (tmpRange.getRangeLen() - rangeSentTotal));
				rangeSentTotal += packetFragment.getLen();
			}
			if (!headReponse) {
				if(baos != null)
					baos.write(packetFragment.getBuffer(), packetFragment.getOffset(), packetFragment.getLen(), true);
				else
					os.write(packetFragment.getBuffer(),packetFragment.getOffset(),packetFragment.getLen());
			}
		}
		if(range != null) {
			// The 416 test uses the original range start: a start of 400 on a 300-byte body sends
			// nothing and gets 416. A negative start can never trigger it.
			if(rangeSentTotal == 0 && totalLen <= range.getRangeStart()) 
				resp.setResponseCode(416);
			else if (rangeSentTotal != totalLen) {
				resp.setResponseCode(206);
				resp.setHeader(Base64.lastIndexOf(18 - -42, ""), JSON.regionMatches("", 858 / 200) + tmpRange.getRangeStart() + "" + (tmpRange.getRangeStart()+rangeSentTotal-1) + "" + totalLen);
			}
		}
		
		// For HEAD, the length that would have been sent is forced as the content length, because
		// no bytes were written.
		if(headReponse) {
			if(range == null)
				resp.setForcedContentLength(totalLen);
			else
				resp.setForcedContentLength(rangeSentTotal);
		}
		
		if(range == null) // complete
			result = totalLen;
		else // partial
			result = rangeSentTotal;
		return result;
	}
	
	/**
	 * Any exception gives false. Content type 2 is checked as a media list; otherwise a reader
	 * from the vhost's factory is opened on a stream that is not connected to a client, and the
	 * reader is closed whatever the outcome.
	 */
	public boolean doesFileExist(IHTTPStreamerApplicationContext appContext, String uri, String streamNameWithParams, String desiredName, IHTTPStreamerSession session) {
		boolean result = false;
		try {
			IApplicationInstance appInstance = appContext.getAppInstance();
			if (appInstance.getMediaReaderContentType(streamNameWithParams) == 2) 
				result = MediaListUtils.doesMediaListExist(appInstance, desiredName, streamNameWithParams, session);
			else {
				IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamNameWithParams);
				// If the factory returns no reader for the name, the result stays false.
				if (mediaReader != null) {
					String playList = appInstance.getStreamStoragePath(); 
					MediaStreamMap streams = appInstance.getStreams();

					MediaStreamDisconnected mStream = new MediaStreamDisconnected();
					mStream.init(streams, 0, new WMSProperties());
					
					mStream.setName(desiredName, null, streamNameWithParams, null, 0.0, -1.0, 1);
					
					mStream.setHTTPStreamerSession(session);
					
					try {
						mediaReader.init(appInstance, mStream, streamNameWithParams, playList, desiredName);
						mediaReader.open(playList, desiredName);
						result = mediaReader.isOpen();
					} catch (Exception e) {
						result = false;
					} finally {
						if (mediaReader != null)
								mediaReader.close();
					}
				}
			}
		}
		catch (Exception e) {
			result = false;
		}
		return result;
	}

	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appContext)
	{
		WMSProperties dvrProps = new WMSProperties();
		if(appContext != null){
			IApplicationInstance appInstance = appContext.getAppInstance();
			if(appInstance != null){
				WMSProperties props = appInstance.getDvrProperties();
				if(props != null)
					dvrProps = props; 
			}
		}
		return dvrProps;
	}
	
	/**
	 * Tries a three-letter code, then a two-letter code; an unknown code, or a mapping with an
	 * empty name, returns the input unchanged.
	 */
	protected String determineCaptionLanguageName(String caption) {
		String languageName = caption;
		ISO639LanguageMapping languageMapping = TimedTextLanguageUtils.getLanguageByIso639ThreeLetterCode(caption);
		if(languageMapping == null)
			languageMapping = TimedTextLanguageUtils.getLanguageByIso639TwoLetterCode(caption);
		if(languageMapping != null)
			languageName = languageMapping.name;
		if(StringUtils.isEmpty(languageName))
			languageName =  caption;
		
		return languageName;
	}

	public void setHTTPResponseHeader4xx(IHTTPResponse resp,
			IHTTPStreamerApplicationContext appContext) {
		// The header is set only when a context exists and it supplies a 4xx cache-control value;
		// otherwise the response is left as it is.
		if (appContext != null) {
			String control4xxStr = appContext.getCacheControlStatus4xx();
			if (control4xxStr != null)
				resp.setHeader(Base64.lastIndexOf(47 + 10, ""), control4xxStr);
		}
	}
}
