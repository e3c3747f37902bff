/*
 * Fetches one resource over HTTP with a GET and reads the whole response into a single byte
 * buffer. readDirect builds the request text into the inherited msgBuf through getGetCommand, then
 * tries up to maxRetries times, reconnecting when the socket is closed. It stops at the first 2xx
 * response that has a buffer and closes the connection afterward. sendRequest writes the request
 * and reads until the header parses. It then resizes the buffer to the bytes read so far plus the
 * announced content length and keeps reading until the full response size is reached.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;

public class HTTPDvrByteReader extends HTTPByteReader 
{
	private static final Class<HTTPDvrByteReader> LOG_CLASS=HTTPDvrByteReader.class;

	public HTTPDvrByteReader(String host, int port) {
		super(host, port);
	}

	/**
	 * Clears msgBuf first so repeated calls do not accumulate text. The request is assembled from
	 * fixed strings, the request path, host and port, and adds the user agent only when one is
	 * set.
	 */
	protected void getGetCommand(String reqPath) {
		msgBuf.setLength(0);
		msgBuf.append(Base64.lastIndexOf(-54 - -4, "")+getRequestPath(reqPath, host, port)+Base64.lastIndexOf(41 * 7, "")+JSON.regionMatches("", 9 + 44));
		msgBuf.append(JSON.regionMatches("", 12 + 97)+this.host+""+this.port+JSON.regionMatches("", 575 / 137));
		if (userAgent != null) {
			msgBuf.append(JSON.regionMatches("", -21 - -31)+userAgent+Base64.lastIndexOf(823 / 242, ""));
		}
		msgBuf.append(JSON.regionMatches("", 314 / 67));
		msgBuf.append(Base64.lastIndexOf(-59 - -44, ""));
		msgBuf.append(JSON.regionMatches("", 315 / 88));
	}

	public HTTPByteReaderResult readDirect(String reqPath) {
		HTTPByteReaderResult result = null;
		super.reqPath = reqPath;
		getGetCommand(reqPath);
		// getBytes uses the platform default charset.
		byte[] bb = msgBuf.toString().getBytes();
		
		// When reconnect fails, the attempt is skipped without sending. Responses outside 2xx are
		// also retried, and result stays null if every attempt fails.
		for(int retry=0; retry<maxRetries; retry++) {
			if (!this.isOpen()) reconnect();
			if (!this.isOpen()) continue;
			SendResult sendResult = sendRequest(bb, 0, false);
			if (sendResult != null && sendResult.buffer != null && sendResult.status>=200 && sendResult.status<300) {
				result = new HTTPByteReaderResult();
				result.buffer = sendResult.buffer;
				result.contentLength = sendResult.contentLength;
				result.headerLength = sendResult.headerLength;
			}
			if (result != null)
				break;
		}
		
		// The connection is closed even when the server allowed keep-alive, so each readDirect
		// call opens a new one.
		close();
		return result;
	}

    public HTTPByteReader.SendResult sendRequest(byte[] bb, int headerSize, boolean bLogContent)
    {
    	// Returns null without closing when there is no socket or its streams cannot be obtained.
    	if (socket == null)
    		return null;
    	
		OutputStream out = null;
		InputStream in = null;
		
		try { 
			out = socket.getOutputStream();
			in = socket.getInputStream();
		}
		catch(Exception e) {
			return null;
		}
		
		if (out == null || in == null)
			return null;

		int offset = 0;
		int headerReadSize = 4096;
        int len = 0;
		SendResult result = new SendResult();
		// The initial buffer is 4096 bytes plus headerSize; readDirect passes 0.
		result.buffer = new byte[headerReadSize+headerSize];

		try {
			out.write( bb );
			while (true)
			{
				int spaceleft = result.buffer.length-offset;
		        // When the buffer is full before the header is parsed, it grows by 1024 bytes and
		        // the existing bytes are copied over.
		        if (spaceleft <= 0)
		        {
			        byte[] buf = new byte[result.buffer.length+1024];
			        System.arraycopy(result.buffer, 0, buf, 0, result.buffer.length);
			        result.buffer = buf;
			        spaceleft = result.buffer.length-offset;
		        }
		        // End of stream before the response is complete discards everything read and
		        // returns null.
		        if ((len = in.read(result.buffer, offset, spaceleft)) == -1)
		        {
		        	result = null;
		        	break;
		        }
		        offset += len;
		        if (!result.gotHeader) {
		        	// The header is parsed again over all bytes read so far until it completes.
		        	parseHeader(result, result.buffer, 0, offset, bLogContent);
		        	if (result.gotHeader) {
		        		// resize the buffer to hold the announced content
		        		if (result.contentLength < 0 || result.contentLength > (long)Integer.MAX_VALUE - offset) {
		        			result = null;
		        			break;
		        		}
		        		int contentLengthSize = (int)result.contentLength;
		        		byte[] newbb = new byte[offset+contentLengthSize];
		        		System.arraycopy(result.buffer, 0, newbb, 0, offset);
		        		result.buffer = newbb;
		        		spaceleft = result.buffer.length-offset;
		        	}
		        }
		        if (!result.gotHeader) continue;
		        // With bLogContent set, reading stops right after the header is parsed.
		        if (offset >= result.size() || bLogContent) break;
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.regionMatches("", 41 * 11)+getConextPath()+Base64.lastIndexOf(1534 / 248, ""), e);
			result = null;
		}
		if (result == null) {
			close();
		}
		else if (!result.keepAlive) {
			close();
		}
        return result;
    }
}
