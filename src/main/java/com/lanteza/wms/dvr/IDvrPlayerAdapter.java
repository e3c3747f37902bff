/*
 * Player-facing DVR decisions, most offered for one stream store or a list of stores: whether a
 * playlist is ready for a DvrPlaylistRequest, and how to build that request from an HTTP query
 * map. It also picks a stream version from a stream manager and estimates bitrate, either from a
 * store by media type and time limit or from manifest entries. Finally, it returns the playlist
 * alignment for an HTTP session.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import java.util.List;
import java.util.Map;

public interface IDvrPlayerAdapter
{
	public String determineStreamVersion(IDvrStreamManager dvrManager, String streamName);
	public boolean isPlaylistReady(IDvrStreamStore dvrStore, DvrPlaylistRequest playlistRequest);
	public boolean isPlaylistReady(List<IDvrStreamStore> dvrStoreList, DvrPlaylistRequest playlistRequest);
	public int calcBitrate(IDvrStreamStore dvrStore, int mediaType, long timeLimit);
	public int calcBitrate(List<DvrManifestEntry> manifestEntryList);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStore, Map<String, String> query);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, List<IDvrStreamStore> dvrStoreList, Map<String, String> query);
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession);
}
