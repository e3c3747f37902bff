/*
 * Contract for one rendition in an HTTP adaptive group. It names its source stream and chunklist
 * path, and rewrites the group playlist through updateAdaptiveGroupPlaylist. It also tracks which
 * items belong to the group and carries host, stream and event identifiers for the target service.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import java.util.List;

public interface IPushPublishHTTPCupertinoAdaptiveGroup
{
	public String getSrcStreamName();
	public String getPlaybackChunklistPath();
	public String updateAdaptiveGroupPlaylist(String adaptivePlaylistName, String playlistStr);
	public String getRenditionDescription();
	public String getAkamaiHostId();
	public String getAkamaiStreamId();
	public String getAkamaiEventName();
	public boolean isPlaylistAvailable();
	public void addAdaptiveGroupItem(String itemName);
	public List<String> getAdaptiveGroupItems();
	public boolean isAdaptiveGroupMember(String itemName);
	public boolean isInAdaptiveGroup();
	public String getRenditionsStr();
}
