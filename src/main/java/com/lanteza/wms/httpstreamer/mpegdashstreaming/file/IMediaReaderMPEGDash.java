/*
 * Reader contract: index a file item, fill a chunk for one of its index entries, and close.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;

public interface IMediaReaderMPEGDash
{
	public void close();
	public void fillChunk(HTTPStreamerMPEGDashIndexItem item, IHTTPStreamerMPEGDashIndexItem indexItem, MPEGDashDashChunk chunk);
	public void indexFile(HTTPStreamerMPEGDashIndexItem item);
}
