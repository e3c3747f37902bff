/*
 * Base delegate that turns one or several DVR stream stores into a DvrPlaylistRequest covering
 * everything available. Both public methods ignore the app context and the query parameters and
 * work in DVR time. A single store's range starts at its first video entry, or at its first audio
 * entry when there is no video. It gets an end only when the store is not live. Several stores are
 * merged into the range they share.
 */
package com.lanteza.wms.dvr;

import java.util.List;
import java.util.Map;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

/**
 * Builds the playlist request of a player from the stream store(s) and the query parameters. The base
 * implementation ignores the query and returns the whole available range.
 */
public class DvrBasePlaylistRequestDelegate
{
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, Map<String, String> queryParameters)
	{
		return getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, streamStore);
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> streamStores, Map<String, String> queryParameters)
	{
		return getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, streamStores);
	}

	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appContext)
	{
		// Returns a fresh object, so callers can add or change keys without touching the
		// application instance's own DVR properties.
		WMSProperties props = new WMSProperties();
		if (appContext == null)
			return props;
		IApplicationInstance appInstance = appContext.getAppInstance();
		if (appInstance != null && appInstance.getDvrProperties() != null)
			props.putAll(appInstance.getDvrProperties());
		return props;
	}

	private static long getEntryTime(IDvrConstants.DvrTimeScale timeScale, DvrManifestEntry entry)
	{
		// Picks the entry's start in the requested scale; any other scale, including null, falls
		// back to the DVR timecode.
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return entry.getPacketStartTime();
		if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return entry.getUtcStartTime();
		return entry.getStartTimecode();
	}

	private static DvrManifestEntry getFirstAVEntry(IDvrStreamStore store)
	{
		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return null;
		// Type 9 is video and 8 is audio (see DvrManifestBase), so video sets the start when the
		// store has both.
		DvrManifestEntry entry = manifest.getFirstEntry(9);
		if (entry == null)
			entry = manifest.getFirstEntry(8);
		return entry;
	}

	private static DvrManifestEntry getLastAVEntry(IDvrStreamStore store)
	{
		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return null;
		DvrManifestEntry entry = manifest.getLastRecordedEntry(9);
		if (entry == null)
			entry = manifest.getLastRecordedEntry(8);
		return entry;
	}

	/**
	 * The whole range of the store in the given time scale; open ended while the store is live.
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore store)
	{
		DvrPlaylistRequest request = new DvrPlaylistRequest(timeScale);
		request.setPlaylistStart(0);
		if (store == null)
			return request;
		DvrManifestEntry first = getFirstAVEntry(store);
		if (first != null)
			request.setPlaylistStart(getEntryTime(timeScale, first));
		if (!store.isLive())
		{
			DvrManifestEntry last = getLastAVEntry(store);
			if (last != null)
				request.setPlaylistEnd(getEntryTime(timeScale, last) + last.getDuration());
		}
		return request;
	}

	/**
	 * The range all the stores have in common (latest start, earliest end).
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> stores)
	{
		DvrPlaylistRequest ret = new DvrPlaylistRequest(timeScale);
		ret.setPlaylistStart(0);
		if (stores == null || stores.isEmpty())
			return ret;
		// Starting at -1 lets the first store's start, even 0, win the maximum; an end of -1 means
		// no closed end has been found yet.
		long start = -1;
		long end = -1;
		boolean openEnded = false;
		for (IDvrStreamStore store : stores)
		{
			DvrPlaylistRequest request = getDefaultPlaylistRequest(timeScale, store);
			if (request.getPlaylistStart() > start)
				start = request.getPlaylistStart();
			// One open-ended store makes the merged range open-ended; otherwise the earliest end
			// wins.
			if (!request.hasSpecifiedEnd())
				openEnded = true;
			else if (end < 0 || request.getPlaylistEnd() < end)
				end = request.getPlaylistEnd();
		}
		ret.setPlaylistStart(start < 0 ? 0 : start);
		if (!openEnded && end >= 0)
			ret.setPlaylistEnd(Math.max(end, ret.getPlaylistStart()));
		return ret;
	}
}
