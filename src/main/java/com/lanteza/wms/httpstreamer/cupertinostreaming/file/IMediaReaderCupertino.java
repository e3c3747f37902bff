/*
 * Declares a media file reader for Cupertino streaming: indexFile fills an index, fillChunk writes
 * one index item into a chunk, and close ends the reader.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

public interface IMediaReaderCupertino
{
	public void close();
	/**
	 * Takes the rendition, bitrate, ID3 tag and image frames, an encryptor and a flag for stopping
	 * at a key frame along with the target chunk.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex httpIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition streamingRendition, long bitrate, ID3Frames id3tags, ID3Frames id3imageframe, ICupertinoEncryptor encryptor, boolean breakOnKey);
	public void indexFile(IHTTPStreamerCupertinoIndex httpIndex);
}
