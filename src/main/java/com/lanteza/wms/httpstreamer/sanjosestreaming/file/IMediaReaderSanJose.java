/*
 * Reader contract: index a stream item, fill a chunk for one entry at a given bitrate, and close.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;

public interface IMediaReaderSanJose
{
	public void close();
	public void fillChunk(HTTPStreamerSanJoseIndexItem streamItem, IHTTPStreamerSanJoseIndexItem chunkItem, LiveStreamPacketizerSanJoseChunk chunk, int bitrate);
	public void indexFile(HTTPStreamerSanJoseIndexItem item);
}
