package com.lanteza.wms.mediacache.impl;

/**
 * Result of one HTTP request to an origin: status, response buffer (header + content), lengths,
 * the content range returned, tries and elapsed time (milliseconds).
 */
public class MediaCacheHTTPByteReaderResult
{
	public int status = 0;
	public byte[] buffer = null;
	/**
	 * The buffer holds the header followed by the content, so the content starts at headerLength.
	 */
	public long headerLength = 0;
	public long contentLength = 0;
	public long lastModified = 0;
	/**
	 * roffset and rlen give the content range that was actually returned.
	 */
	public long roffset = 0;
	public long rlen = 0;
	public int tries = 0;
	public long elapseTime = 0;

	public MediaCacheHTTPByteReaderResult()
	{
	}
}
