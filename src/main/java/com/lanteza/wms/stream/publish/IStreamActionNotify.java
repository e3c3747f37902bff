/*
 * Listener told when a Stream starts or stops one of its playlist items.
 */
package com.lanteza.wms.stream.publish;

public interface IStreamActionNotify
{
	public void onPlaylistItemStart(Stream stream, PlaylistItem item);
	public void onPlaylistItemStop(Stream stream, PlaylistItem item);
}
