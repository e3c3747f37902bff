/*
 * Offers the chunk start, end and per-packet callbacks again, with the rendition in place of the
 * audio-only flag.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

public interface IHTTPStreamerCupertinoVODActionNotify3
{
	/**
	 * The rendition argument tells which output variant the chunk belongs to.
	 */
	public void onFillChunkStart(IHTTPStreamerCupertinoIndex fileIndex, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition);
	public void onFillChunkEnd(IHTTPStreamerCupertinoIndex fileIndex, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition);
	/**
	 * Packet callback matching the other interface, with the rendition in place of the audio-only
	 * flag.
	 */
	public void onFillChunkDataPacket(IHTTPStreamerCupertinoIndex fileIndex, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, AMFPacket packet, ID3Frames id3Frames);
}
