package com.lanteza.io;

/**
 * Result of one HTTP request of HTTPByteReader: status, whole response buffer (header + content)
 * with the header and content lengths.
 */
public class HTTPByteReaderResult
{
	public int status = 0;
	public byte[] buffer = null;
	/**
	 * Content starts after the header in buffer, at offset headerLength.
	 */
	public long headerLength = 0;
	public long contentLength = 0;

	public HTTPByteReaderResult()
	{
	}
}
