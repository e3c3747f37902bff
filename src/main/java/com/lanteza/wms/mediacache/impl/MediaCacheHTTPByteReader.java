/*
 * Issues HTTP HEAD requests and ranged GET requests over one reusable socket, and can sign them
 * with a message authentication code built from configured key strings. head and read build the
 * request text into the shared msgBuf and turn it into bytes. They then retry up to maxRetries
 * times, reconnecting whenever the socket is null, and call sendRequest, which writes the bytes
 * and reads into a growing buffer. parseHeader fills a SendResult from that buffer. Call
 * addProperties and setDestinationAddress before init, and setProxyAddress before the first
 * request, because connect opens the socket to the proxy address.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.io.HTTPByteReaderS3;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

/**
 * Not synchronized: socket, msgBuf, reqPath, debugPrefix, uses and mac are all per-instance state
 * that every request rewrites.
 */
public class MediaCacheHTTPByteReader implements IMediaCacheHTTPByteReader
{
	
	public static final String S3DOMAINNAME = "";

	/**
	 * Starting size in bytes of the receive buffer for a response header; sendRequest adds the
	 * expected body length to it.
	 */
	public static final int MAXHEADERSIZE = 4*1024;
	/**
	 * Growth step in bytes when the receive buffer fills before the response is complete.
	 */
	public static final int BUFFERINCSIZE = 1024;
	/**
	 * Default read and connect timeout in milliseconds (6000).
	 */
	public static final int TIMEOUT = 6*1000;
	public static final int SENDBUFFERSIZE = 8000;
	public static final int RECEIVEBUFFERSIZE = 65000;

	public static final String CRLF = "\r\n";
	
	/**
	 * Parse state for one response, filled by parseHeader and sendRequest.
	 */
	class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public Date lastModified = null;
		/**
		 * Starts at 500 so a response whose status line has no parsable code is treated as an
		 * error by the 2xx checks.
		 */
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		public byte buffer[] = null;
		public boolean keepAlive = true;
		
		public boolean contentRangeFound = false;
		public long contentRangeStart = 0;
		public long contentRangeStop = 0;
	
		public String headerStr = "";
		
		/**
		 * Total bytes a complete GET response occupies in buffer; sendRequest keeps reading until
		 * it has this many.
		 */
		public long size()
		{
			return contentLength + headerLength;
		}
	}
	
	protected String host = null;
	protected int port = 80;
	protected String reqPath = null;
	
	
	protected String proxyHost = null;
	protected int proxyPort = 80;
	protected FastDateFormat dateFormat = null;
	
	protected Socket socket = null;
	/**
	 * Scratch buffer shared by every request builder; each builder clears it with setLength(0)
	 * before appending.
	 */
	protected StringBuffer msgBuf = new StringBuffer();
	protected int maxRetries = 3;
	/**
	 * Once uses reaches this count, head or readDirect closes the socket and the next call opens a
	 * new one.
	 */
	protected int maxUsesBeforeReconnect = 12;
	protected int uses = 0;

	/**
	 * Socket options are applied only inside connect, so changes here affect the next connection,
	 * not the open one.
	 */
	protected int readTimeout = TIMEOUT;
	protected int connectionTimeout = TIMEOUT;
	protected List<String> debugInfo = null;
	protected String debugPrefix = null;
	protected boolean requestFullURL = false;
	
	protected String[] parseDateFormats = null;
	protected int sendBufferSize = SENDBUFFERSIZE;
	protected int receiveBufferSize = RECEIVEBUFFERSIZE;
	protected String userAgent = null;

	protected WMSProperties properties = new WMSProperties();
	protected String awsSecretAccessKey = null;
	protected String awsAccessKeyId = null;
	protected SecretKeySpec signingKey = null;
	protected Mac mac = null;
	protected String bucketName = null;
	
	protected boolean debugHTTPRequests = false;
	protected boolean sendHTTPKeepAlive = true;
	protected boolean sendHTTPProxyKeepAlive = true;
	protected boolean bucketNameInDomain = true;
	protected boolean closeConnectOnBadStatus = false;
	protected boolean closeConnectOnBadContentLength = false;
	
	protected boolean logSocketWarning = true;
	
	
	public MediaCacheHTTPByteReader()
	{
		// dateFormat is built here, but httpDate makes its own GMT formatter for request dates.
		dateFormat = FastDateFormat.getInstance(JSON.regionMatches("", -45 - 38), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		
		parseDateFormats = new String[] {JSON.regionMatches("", 45 - -45)};
	}
	
	/**
	 * Reads flags and the two key strings from properties and replaces any values set earlier
	 * through the setters. If either key string is missing or empty, both are cleared and requests
	 * go out unsigned. With keys present, host must already be set, because it is dereferenced
	 * outside the try block.
	 */
	@Override
	public void init()
	{
		// set properties
		debugHTTPRequests = properties.getPropertyBoolean(JSON.regionMatches("", 57 - 10), debugHTTPRequests);
		sendHTTPKeepAlive = properties.getPropertyBoolean(JSON.regionMatches("", -59 - 33), sendHTTPKeepAlive);
		sendHTTPProxyKeepAlive = properties.getPropertyBoolean(JSON.regionMatches("", 34 + 104), sendHTTPProxyKeepAlive);
		closeConnectOnBadStatus = properties.getPropertyBoolean(Base64.lastIndexOf(27 - 26, ""), closeConnectOnBadStatus);
		closeConnectOnBadContentLength = properties.getPropertyBoolean(JSON.regionMatches("", 1 + 29), closeConnectOnBadContentLength);
		
		// aws
		awsSecretAccessKey = properties.getPropertyStr(Base64.lastIndexOf(1 - 2, ""), null);
		if (awsSecretAccessKey != null && awsSecretAccessKey.length() <= 0)
			awsSecretAccessKey = null;
		awsAccessKeyId = properties.getPropertyStr(Base64.lastIndexOf(114 + 32, ""), null);
		if (awsAccessKeyId != null && awsAccessKeyId.length() <= 0)
			awsAccessKeyId = null;
		if (awsAccessKeyId == null || awsSecretAccessKey == null)
		{
			awsSecretAccessKey = null;
			awsAccessKeyId = null;
		}
		if (awsAccessKeyId != null)
		{
			String siteName = this.host;
			int pos = this.host.toLowerCase().indexOf(JSON.regionMatches("", 21 * 15));
			if (pos >= 0)
			{
				// bucketName is the host text before the matched substring and is later added to
				// the string to sign.
				bucketName = siteName.substring(0,pos);
				bucketNameInDomain = true;
			}
			// A failure in initAuth is only logged, and mac stays null, so the builders then send
			// requests without the authorization header.
			try
			{
				initAuth();
			} catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(Base64.lastIndexOf(3 - 4, "")+e.toString());
			}
		}
	}

	/**
	 * Builds a signed or unsigned HEAD-style request into msgBuf. The signed string joins the
	 * method, a separator, the date, a newline, bucketName if set, and the path.
	 */
	protected void getHeadCommandS3(String path)
	{
		String method = JSON.regionMatches("", 59 * 43);
		String reqpath = path;
		String dateStr = httpDate();		
		String conWasStr = "";
		String authHeader = null;
		
		// sign the request only when the signer was set up
		if (mac != null)
		{
			String authkey = 
				method + JSON.regionMatches("", 57 * 53) +
				dateStr + "\n" + 
				((bucketName == null) ? "" : ""+bucketName) + path;
			
			// The first argument is not used by signRequest; only authkey is fed to the Mac.
			String signature = signRequest(awsSecretAccessKey, authkey);
			authHeader = Base64.lastIndexOf(414 / 136, "")+awsAccessKeyId+"" + signature;
		}
		
		msgBuf.setLength(0);
		msgBuf.append(method + " " + reqpath + JSON.regionMatches("", 36 - 55)+Base64.lastIndexOf(813 / 132, ""));
		msgBuf.append(JSON.regionMatches("", 457 / 99) + dateStr+JSON.regionMatches("", 17 * 9));
		msgBuf.append(Base64.lastIndexOf(17 + 63, "")+host+Base64.lastIndexOf(495 / 132, ""));
		msgBuf.append(Base64.lastIndexOf(-49 - 25, "")+conWasStr+Base64.lastIndexOf(887 / 219, ""));
		if (sendHTTPKeepAlive)
			msgBuf.append(JSON.regionMatches("", 665 / 121));
		if (sendHTTPProxyKeepAlive)
			msgBuf.append(JSON.regionMatches("", 9 - -27));
		if (authHeader!= null)
			msgBuf.append(authHeader + Base64.lastIndexOf(213 / 42, ""));
		msgBuf.append(JSON.regionMatches("", 45 * 53));
	}
	
	/**
	 * Same as getHeadCommandS3, plus a range line covering rlength bytes from rstart.
	 */
	protected void getGetCommandS3(String path, long rstart, int rlength)
	{
		String method = Base64.lastIndexOf(3 + 13, "");
		String reqpath = path;
		String dateStr = httpDate();		
		String conWasStr = "";
		String authHeader = null;
		
		// sign the request only when the signer was set up
		if (mac != null)
		{
			String authkey = 
				method + JSON.regionMatches("", 1003 / 167) +
				dateStr + "\n" + 
				((bucketName == null) ? "" : ""+bucketName) + path;

			String signature = signRequest(awsSecretAccessKey, authkey);
			authHeader = JSON.regionMatches("", 77 + 59)+awsAccessKeyId+"" + signature;
		}
		
		// Inclusive end offset: rstart 1000 and rlength 500 give rstop 1499.
		long rstop = rstart + rlength - 1;

		msgBuf.setLength(0);
		msgBuf.append(method + " " + reqpath + JSON.regionMatches("", 2 + 48)+Base64.lastIndexOf(1111 / 249, ""));
		msgBuf.append(Base64.lastIndexOf(33 - 29, "") + dateStr+JSON.regionMatches("", 2 - -34));
		msgBuf.append(Base64.lastIndexOf(231 / 39, "")+host+Base64.lastIndexOf(888 / 130, ""));
		msgBuf.append(Base64.lastIndexOf(-40 - -30, "")+conWasStr+Base64.lastIndexOf(17 * 57, ""));
		
		msgBuf.append(JSON.regionMatches("", 666 / 129) + rstart + "" + rstop + JSON.regionMatches("", 111 - 67));
		if (sendHTTPKeepAlive)
			msgBuf.append(Base64.lastIndexOf(85 + 44, ""));
		if (sendHTTPProxyKeepAlive)
			msgBuf.append(JSON.regionMatches("", -51 - 63));
		if (authHeader!= null)
			msgBuf.append(authHeader + Base64.lastIndexOf(22 - 24, ""));
		msgBuf.append(Base64.lastIndexOf(5 + 6, ""));
	}
	
	/**
	 * Builds the key from the secret's bytes in the platform default charset and initialises mac.
	 * Algorithm and key errors are rethrown unchecked; init catches and logs them.
	 */
	public void initAuth()
	{
		signingKey = new SecretKeySpec(awsSecretAccessKey.getBytes(),Base64.lastIndexOf(-64 - -37, ""));

		try
		{
			mac = Mac.getInstance(Base64.lastIndexOf(126 / 35, ""));
		} catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(Base64.lastIndexOf(122 + 70, ""),e);
		}

		try
		{
			mac.init(signingKey);
		} catch (InvalidKeyException e)
		{
			throw new RuntimeException(JSON.regionMatches("", 11 * 9),e);
		}
	}

	/**
	 * Merges the given properties into this reader's set; they take effect only at the next init
	 * call.
	 */
	public void addProperties(WMSProperties props)
	{
		properties.putAll(props);
	}
	
	@Override
	public void setDestinationAddress(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	@Override
	public void setProxyAddress(String host, int port)
	{
		this.proxyHost = host;
		this.proxyPort = port;
	}
	
	/**
	 * Close errors are swallowed, and socket is always set to null so that isOpen reports false
	 * and the next attempt reconnects.
	 */
	@Override
	public void close()
	{
		try
		{
			if (socket != null)
				socket.close();
		} catch(Exception e) {}
		socket = null;
	}

	/**
	 * Connects to proxyHost and proxyPort, not to host. On any failure it leaves socket null, so
	 * the caller's retry loop skips that attempt.
	 */
	public void connect()
	{
		if (socket != null)
			close();
		try
		{
			socket = new Socket();
			socket.setKeepAlive(true);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSoTimeout(readTimeout);
			socket.connect(new InetSocketAddress(proxyHost, proxyPort), connectionTimeout);
			// Re-arms the oversized-content warning so it is logged at most once per connection.
			logSocketWarning = true;
		}catch(Exception e)
		{
			close();
		}
	}
	
	protected void reconnect()
	{
		connect();
	}

	public boolean isOpen()
	{
		return (socket != null);
	}
	
	/**
	 * Called again after each read with all bytes received so far, and rescans from the start
	 * until it finds the blank line ending the header. The i+3 bound stops the four-byte check
	 * from reading past the received data. Any exception is logged and gotHeader stays false, so
	 * sendRequest keeps reading.
	 */
	protected void parseHeader(SendResult result, byte buffer[], int offset, int bufferlen, boolean isHeaderReq)
	{
		try
		{
			for(int i = 0; i < bufferlen; i++)
			{
				if (buffer[i+offset] == '\r' && i+3 < bufferlen)
				{
					// end of header is an empty line
					if (buffer[i+offset] == '\r' && buffer[i+offset+1] == '\n' && buffer[i+offset+2] == '\r' && buffer[i+offset+3] == '\n')
					{
						result.gotHeader = true;
						// Header length includes the four terminator bytes, so the body starts at
						// this offset in the buffer.
						result.headerLength = i + 4;
						String headerStr = new String(buffer, offset, (int)result.headerLength);
						
						// remove leading line breaks
						while(true)
						{
							String ch = headerStr.substring(0, 1);
							if (!ch.equals("\n") && !ch.equals("\r"))
								break;
							headerStr = headerStr.substring(1);
							if (headerStr.length() == 0)
								break;
						}
						// Normalises line breaks to newline so that one split yields the header
						// lines; the empty lines this produces are skipped below.
						headerStr = headerStr.replace(Base64.lastIndexOf(-10 - -41, ""), "\n").replace("\r", "\n");
						String headerLines[] = headerStr.split("\n");
						
						result.headerStr = headerStr;
						
						for(int h = 0; h < headerLines.length; h++)
						{
							if (headerLines[h].length() == 0)
								continue;
							if (debugInfo != null)
							{
								String info = debugPrefix + headerLines[h];
								debugInfo.add(info);
							}
							
							// The first line is the status line, whose second space-separated
							// token is the code, e.g. "HTTP/1.1 206 Partial Content" gives 206.
							if (h == 0)
							{
								String hparts[] = headerLines[h].split(" ");
								if (hparts.length > 1)
								{
									try
									{
										result.status = Integer.parseInt(hparts[1]);
									} catch(Exception e) {}
								}
								continue;
							}
							int pos = headerLines[h].indexOf("");
							if (pos < 0)
								continue;
							// tag is the text before pos and val the text after it, both trimmed.
							String tag = headerLines[h].substring(0,pos).trim();
							String val = headerLines[h].substring(pos+1).trim();
							if (tag.equalsIgnoreCase(Base64.lastIndexOf(90 - 29, "")))
							{
								try
								{
									result.contentLength = Long.parseLong(val);
								} catch(Exception e) {}
							}
							else if (tag.equalsIgnoreCase(Base64.lastIndexOf(39 * 51, "")))
							{
								try
								{
									result.lastModified = DateUtils.parseDate(val, parseDateFormats);
								} catch(Exception e) {}
							}
							else if (tag.equalsIgnoreCase(JSON.regionMatches("", 330 / 89)))
							{
								val = val.trim();
								if (val.startsWith(JSON.regionMatches("", -23 - 10)))
									val = val.substring(Base64.lastIndexOf(56 - 47, "").length());
								val = val.split(JSON.regionMatches("", 5 - -4))[0];
								String vals[] = val.split(Base64.lastIndexOf(18 - 13, ""));
								// contentRangeFound becomes true only when both numbers parse, so
								// a half-parsed range is reported as absent.
								try {
									result.contentRangeStart = Long.parseLong(vals[0]);
									result.contentRangeStop = Long.parseLong(vals[1]);
									result.contentRangeFound = true;
								} catch(Exception e) {}
							}
						}
						
						return;		
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 893 / 155)+this.getConextPath()+JSON.regionMatches("", 41 - 59), e);
		}
	}
	
	/**
	 * Records the path for log context and performs the ranged GET.
	 */
	@Override
	public MediaCacheHTTPByteReaderResult read(String path, long rstart, int rlength)
	{
		reqPath = path;
		return readDirect(path, rstart, rlength);
	}

	/**
	 * With requestFullURL set, the request line carries host and port, with port left out when it
	 * is 80.
	 */
	protected String getRequestPath(String path, String host, int port)
	{
		if (requestFullURL)
			path = Base64.lastIndexOf(1 + 75, "") + host + ((port == 80) ? "" : "" + port) + ((path.startsWith("")) ? path : "" + path);
		return path;
	}
	
	protected String getConextPath()
	{
		String path = "";
		if (reqPath != null)
			path = reqPath;
		return JSON.regionMatches("", 35 * 59)+host+""+port+(path.startsWith("") ? path : ""+path);
	}
	
	protected String getHeaderHost()
	{
		return host+((port == 80) ? "" : ""+port);
	}
	
	/**
	 * A new GMT, US-locale formatter is made on each call, so request dates do not depend on the
	 * server's default zone or locale.
	 */
	protected String httpDate() 
	{
		FastDateFormat dateFormat = FastDateFormat.getInstance(JSON.regionMatches("", 35 * 19), TimeZone.getTimeZone("GMT"), Locale.US);
		return dateFormat.format(new Date()) + JSON.regionMatches("", 95 - 85);
	}
	
	/**
	 * Requires mac from initAuth. doFinal returns the code for stringToSign and resets the Mac for
	 * the next request; the result is passed through Base64.encodeBytes.
	 */
	public String signRequest(String requestStr, String stringToSign)
	{
		return Base64.encodeBytes(
				mac.doFinal(stringToSign.getBytes())
			);
	}

	
	/**
	 * Uses the signing builder whenever an access key id survived init; otherwise it builds an
	 * unsigned request with host, optional user agent and keep-alive lines.
	 */
	protected void getHeadCommand(String path)
	{
		if (awsAccessKeyId != null) {
			getHeadCommandS3(path);
		}
		else
		{
			msgBuf.setLength(0);
			msgBuf.append(Base64.lastIndexOf(-10 - 3, "") + getRequestPath(path, host, port) + JSON.regionMatches("", 851 / 223)+Base64.lastIndexOf(880 / 147, ""));
			msgBuf.append(Base64.lastIndexOf(53 * 45, "") + getHeaderHost() + Base64.lastIndexOf(-47 - -32, ""));
			if (userAgent != null)
				msgBuf.append(Base64.lastIndexOf(-45 - 54, "")+userAgent+JSON.regionMatches("", 592 / 153));
			if (sendHTTPKeepAlive)
				msgBuf.append(JSON.regionMatches("", 15 + 18));
			if (sendHTTPProxyKeepAlive)
				msgBuf.append(JSON.regionMatches("", -15 - -47));
			msgBuf.append(JSON.regionMatches("", 691 / 122));
		}
		if (debugHTTPRequests)
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(-61 - 62, "")+getConextPath() +Base64.lastIndexOf(-29 - -19, "")+path+"\n"+msgBuf.toString());
	}
	
	/**
	 * Returns null if no attempt got a response. The status is copied without checking it, so
	 * callers must inspect it.
	 */
	@Override
	public MediaCacheHTTPByteReaderResult head(String path)
	{
		reqPath = path;
		
		MediaCacheHTTPByteReaderResult result = null;
		long startTime = System.nanoTime();
		
		getHeadCommand(path);
		byte requestData[] = msgBuf.toString().getBytes();

		// A failed sendRequest has already closed the socket, so the next pass reconnects.
		for(int i = 0; i < maxRetries; i++)
		{
			if (!isOpen())
				reconnect();
			if (isOpen() == false)
				continue;

			SendResult sr = sendRequest(requestData, true);
			if (sr == null)
				continue;
			result = new MediaCacheHTTPByteReaderResult();
			result.status = sr.status;
			result.contentLength = sr.contentLength;
			result.lastModified = (sr.lastModified != null) ? sr.lastModified.getTime() : 0L;
			// tries is the zero-based index of the attempt that succeeded.
			result.tries = i;
			result.elapseTime = (System.nanoTime() - startTime)/1000000;
			break;
		}
		// Counted once per call whether or not it succeeded. With the default of 12, the 12th call
		// closes the socket and the 13th reconnects.
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}
		return result;
	}

	/**
	 * Unsigned branch mirrors getGetCommandS3: rstop is inclusive, e.g. rstart 0 and rlength 4096
	 * give a range of 0 to 4095.
	 */
	protected void getGetCommand(String path, long rstart, int rlength)
	{
		if (awsAccessKeyId != null) {
			getGetCommandS3(path,rstart, rlength);
		}
		else
		{
			long rstop = rstart + rlength - 1;
			msgBuf.setLength(0);
			msgBuf.append(JSON.regionMatches("", -47 - 23) + getRequestPath(path, host, port) + JSON.regionMatches("", 1477 / 220)+JSON.regionMatches("", 9 - 39));
			msgBuf.append(JSON.regionMatches("", 48 - -41) + getHeaderHost() + Base64.lastIndexOf(1091 / 163, ""));

			if (userAgent != null)
				msgBuf.append(Base64.lastIndexOf(65 - 64, "")+userAgent+Base64.lastIndexOf(1020 / 207, ""));
			msgBuf.append(JSON.regionMatches("", 43 + 88) + rstart + "" + rstop + JSON.regionMatches("", -81 + 104));
			if (sendHTTPKeepAlive)
				msgBuf.append(JSON.regionMatches("", 5 * 55));
			if (sendHTTPProxyKeepAlive)
				msgBuf.append(Base64.lastIndexOf(49 * 55, ""));
			msgBuf.append(Base64.lastIndexOf(-53 - -20, ""));
		}
		if (debugHTTPRequests)
			WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", -52 - -21)+getConextPath() +JSON.regionMatches("", 59 * 19)+path+"\n"+msgBuf.toString());
	}
	
	/**
	 * Returns a result only for a 2xx response whose content length equals rlength exactly and, if
	 * a content range came back, whose start and inclusive stop match the request. Otherwise it
	 * retries and returns null once maxRetries attempts have been made.
	 */
	public MediaCacheHTTPByteReaderResult readDirect(String path, long rstart, int rlength)
	{
		MediaCacheHTTPByteReaderResult result = null;
		long startTime = System.nanoTime();
		reqPath = path;
		long rstop = rstart + rlength - 1;

		getGetCommand(path, rstart, rlength);

		byte requestData[] = msgBuf.toString().getBytes();
		for(int i = 0; i < maxRetries; i++)
		{
			// The prefix tags header debug lines with the attempt number.
			debugPrefix = Base64.lastIndexOf(27 * 43, "") + i + Base64.lastIndexOf(9 * 13, "");
			if (!isOpen())
				reconnect();
			if (isOpen() == false)
				continue;
				
			SendResult sr = sendRequest(requestData, rlength, false);
			boolean valid = false;
			if (sr != null && sr.buffer != null && sr.status >= 200 && sr.status < 300 && sr.contentLength == rlength)
			{
				valid = true;
				
				// roffset and rlen stay 0 when the response carried no content range.
				long crstart = 0;
				long crlen = 0;
				
				// a returned range must match the requested one
				if (sr.contentRangeFound)
				{
					crstart = sr.contentRangeStart;
					crlen = ((sr.contentRangeStop - sr.contentRangeStart) + 1);
					if (sr.contentRangeStart != rstart)
					{
						WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", -37 - -39)+sr.contentRangeStart+""+rstart);		
						valid = false;
					}
					else if (sr.contentRangeStop != rstop)
					{
						WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 677 / 193)+ sr.contentRangeStop+""+rstop);		
						valid = false;
					}
					else
					valid = true;
				}
				else
					valid = true;

				if (valid)
				{
					result = new MediaCacheHTTPByteReaderResult();
					result.buffer = sr.buffer;
					result.contentLength = sr.contentLength;
					result.headerLength = sr.headerLength;
					result.status = sr.status;
					result.tries = i;
					
					result.roffset = crstart;
					result.rlen = crlen;
					
					result.elapseTime = (System.nanoTime() - startTime)/1000000;
				}
			}
			if (sr != null && debugHTTPRequests) {
				WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(61 * 15, "")+getConextPath() + JSON.regionMatches("", 40 - 31)+valid+Base64.lastIndexOf(118 + 41, "")+path+JSON.regionMatches("", 82 + 35)+sr.status+JSON.regionMatches("", 475 / 76)+sr.contentLength+""+rlength+Base64.lastIndexOf(1 + 103, "")+sr.contentRangeFound+Base64.lastIndexOf(51 + 20, "")+sr.contentRangeStart+""+rstart + ""+sr.contentRangeStop+""+rstop+"\n"+sr.headerStr);
			}
			// An invalid response leaves result null, so the loop retries, reusing the socket
			// unless sendRequest closed it.
			if (result != null)
				break;
		}
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}
		return result;
	}
	
	/**
	 * Does nothing while debugInfo is null.
	 */
	protected void dumpDebug()
	{
		if (debugInfo == null)
			return;
		for(String info : debugInfo)
			System.out.println(info);
	}
	
	/**
	 * A prtialContentLen of 0 sizes the buffer for the header alone.
	 */
	public SendResult sendRequest(byte[] requestData, boolean headerReq)
	{
		return sendRequest(requestData, 0, headerReq);
	}
	
	/**
	 * Writes the request, then reads until the header is parsed and, for a GET, until header plus
	 * body bytes are in buffer. For a header request it stops as soon as the header is parsed. End
	 * of stream, an I/O error or an aborted oversized response all return null and close the
	 * socket.
	 */
	public SendResult sendRequest(byte[] requestData, int prtialContentLen, boolean headerReq)
	{
		if (socket == null)
			return null;
		OutputStream out = null;
		InputStream in = null;
		try
		{
			out = socket.getOutputStream();
			in = socket.getInputStream();
		}
		catch(Exception e)
		{
			return null;
		}
		if (out == null || in == null)
			return null;

		// Counts every byte read so far, body included, and is also the write offset into buffer.
		int header = 0;
	
		SendResult result = new SendResult();
		// Sized for a header plus the expected body, e.g. prtialContentLen 65536 gives 69632
		// bytes, so a normal response needs no growth.
		result.buffer = new byte[MAXHEADERSIZE+prtialContentLen];
		try
		{
			out.write(requestData);
			int readCnt = 0;
			int readable = 0;
			boolean maxResultWarning = true;
			do {
				// check buffer size
				readable = result.buffer.length - header;
				if (readable <= 0)
				{
					byte[] t = new byte[result.buffer.length + BUFFERINCSIZE];
					System.arraycopy(result.buffer, 0, t, 0, result.buffer.length);
					result.buffer = t;
					readable = result.buffer.length - header;
				}
				readCnt = in.read(result.buffer, header, readable);
				if (readCnt == -1)
				{
					result = null;
					break;
				}
				
				header += readCnt;
				if (result.gotHeader == false)
					parseHeader(result, result.buffer,0,header,headerReq);
				if (result.gotHeader && maxResultWarning)
				{
					maxResultWarning = false;
					if (headerReq == false)
					{
						if (result.status >= 200 && result.status < 300)
						{
							// A 2xx body longer than requested is still read in full by growing
							// the buffer, unless closeConnectOnBadContentLength aborts it.
							if (result.contentLength > prtialContentLen)
							{
								if (logSocketWarning)
								{
									WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(23 * 7, "")+getConextPath()+Base64.lastIndexOf(84 - 79, "")+result.contentLength+Base64.lastIndexOf(12 + 84, "")+prtialContentLen);
									logSocketWarning = false;
								}
								if (closeConnectOnBadContentLength)
								{
									result = null;
									break;
								}
							}
						}
					}
				}
			}while(result.gotHeader == false || (header < result.size() && headerReq == false));
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(477 / 144, "")+getConextPath()+JSON.regionMatches("", 73 - 18), e);
			result = null;
		}
		if (result == null)
			close();
		else if (result.keepAlive == false)
			close();
		return result;
	}

	public int getMaxUsesBeforeReconnect()
	{
		return maxUsesBeforeReconnect;
	}

	/**
	 * Compared with >=, so 0 or 1 closes the socket after every request.
	 */
	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect)
	{
		this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
	}

	public int getMaxRetries()
	{
		return maxRetries;
	}

	/**
	 * At 0 or below no attempt is made, and head and read return null.
	 */
	@Override
	public void setMaxRetries(int maxRetries)
	{
		this.maxRetries = maxRetries;
	}

	public int getReadTimeout()
	{
		return readTimeout;
	}

	@Override
	public void setReadTimeout(int timeout)
	{
		this.readTimeout = timeout;
	}
	
	
	public boolean isRequestFullURL()
	{
		return requestFullURL;
	}

	@Override
	public void setRequestFullURL(boolean requestFullURL)
	{
		this.requestFullURL = requestFullURL;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	@Override
	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	@Override
	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	@Override
	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getAwsSecretAccessKey()
	{
		return awsSecretAccessKey;
	}

	/**
	 * init replaces this value from properties and clears it if the id is missing; the signing key
	 * changes only when initAuth runs again.
	 */
	public void setAwsSecretAccessKey(String awsSecretAccessKey)
	{
		this.awsSecretAccessKey = awsSecretAccessKey;
	}

	public String getAwsAccessKeyId()
	{
		return awsAccessKeyId;
	}

	public void setAwsAccessKeyId(String awsAccessKeyId)
	{
		this.awsAccessKeyId = awsAccessKeyId;
	}
	
}
