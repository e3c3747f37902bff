/*
 * Fetches the whole body of one HTTP resource for DVR use, through an HTTPDvrByteReader. init
 * joins the base and relative URL and splits the result into host, port and path plus query. It
 * then sends a HEAD request and stores status, content length and last-modified time. open checks
 * those stored values, and read sends a GET through readDirect and copies the body out of the
 * combined header and body buffer. Call init, then open, then read, and close at the end.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.net.URL;

public class HTTPDvrRawChunkReader {
	private static final Class<HTTPDvrRawChunkReader> LOG_CLASS=HTTPDvrRawChunkReader.class;
	
	private String baseUrl = null;
	private String url = null;
	private HTTPDvrByteReader	reader = null;
	/**
	 * Stays 80 when the URL has no explicit port.
	 */
	private int port = 80;
	private String host = null;
	private String requestPath = null;
	private boolean opened = false;
	/**
	 * If the HEAD call returns nothing, status stays 200 and contentLength stays -1, so open still
	 * fails on the length check.
	 */
	private long status = 200;
	private long contentLength = -1;
	private long lastModified = -1;

	public void init(String baseUrl, String url) {
		this.baseUrl = baseUrl;
		this.url = url;
		if (this.baseUrl != null) {
			this.url = this.baseUrl + ""+url;
		}
		try {
			URL fullUrl = new URL(this.url);
			host = fullUrl.getHost();
			if (fullUrl.getPort() != -1) {
				port = fullUrl.getPort();
			}
			requestPath = fullUrl.getPath();
			if (fullUrl.getQuery() != null) {
				requestPath += ""+fullUrl.getQuery();
			}
			
			reader = new HTTPDvrByteReader(host, port);
			if (reader != null) {
				long[] headers = reader.head(requestPath);
				if (headers != null) {
					status = headers[0];
					contentLength = headers[1];
					lastModified = headers[2];
				}
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.regionMatches("", 671 / 124),e);
		}
	}

	/**
	 * Checks run in order: no reader, then 404, then any other non-2xx status, then a missing or
	 * zero length.
	 */
	public void open() throws IOException {
		if (reader == null) {
			throw new IOException(Base64.lastIndexOf(55 - -14, "")+url);
		}
		else if (status == 404) {
			throw new IOException(JSON.regionMatches("", 29 * 21)+url);
		}
		else if (status < 200 || status >= 300) {
			throw new IOException(JSON.regionMatches("", 43 - 40)+status+JSON.regionMatches("", 532 / 126)+url);
		}
		else if (contentLength <= 0) {
			throw new IOException(JSON.regionMatches("", 325 / 105)+contentLength+JSON.regionMatches("", 57 + 67)+url);
		}
		opened = true;
	}
	
	public boolean isOpen() {
		return opened;
	}
	
	public void close() throws IOException {
		opened = false;
		if (reader!=null)
			reader.close();
	}

	
	public boolean exists() {
		return (status >= 200 && status < 300);
	}
	
	public long lastModified() {
		return lastModified;
	}

	public long length() {
		return contentLength;
	}
	
	public byte[] read() {
		byte[] result = null;
		// contentLength is cast to int here, so a length that wraps to zero or below also returns
		// null.
		if ((int)contentLength <= 0 || !opened || reader == null) return result;
		HTTPByteReaderResult byteReaderResult = reader.readDirect(requestPath);
		// The body is copied only when the buffer really holds contentLength bytes after
		// headerLength; otherwise null is returned. Each call sends a fresh GET.
		if (byteReaderResult != null && byteReaderResult.buffer != null && byteReaderResult.contentLength > 0
				&& byteReaderResult.headerLength >= 0
				&& byteReaderResult.contentLength <= byteReaderResult.buffer.length - byteReaderResult.headerLength) {
			result = new byte[(int)byteReaderResult.contentLength];
			System.arraycopy(byteReaderResult.buffer, (int)byteReaderResult.headerLength, result, 0, (int)byteReaderResult.contentLength);
		}
		return result;
	}
	
}
