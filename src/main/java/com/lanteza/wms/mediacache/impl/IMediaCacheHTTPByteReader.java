/*
 * Setters give the origin, proxy, retries, timeouts and socket buffer sizes. In
 * MediaCacheItemHTTPReaderFactory every setter runs before init. read asks for rlength bytes from
 * rstart, and head makes a header-only request.
 */
package com.lanteza.wms.mediacache.impl;

/**
 * HTTP connection that reads byte ranges of media from an origin.
 */
public interface IMediaCacheHTTPByteReader
{
	public void init();

	public void setDestinationAddress(String host, int port);

	public void setProxyAddress(String host, int port);

	public void setMaxRetries(int maxRetries);

	public void setReadTimeout(int timeout);

	public void setRequestFullURL(boolean requestFullURL);

	public void setConnectionTimeout(int connectionTimeout);

	public void setSendBufferSize(int sendBufferSize);

	public void setReceiveBufferSize(int receiveBufferSize);

	public MediaCacheHTTPByteReaderResult read(String path, long rstart, int rlength);

	public MediaCacheHTTPByteReaderResult head(String path);

	public void close();
}
