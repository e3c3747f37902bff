/*
 * Parses a request held in a caller's byte range into a header map and a few typed fields. The
 * header block ends at the first CR LF CR LF. Its text is split into lines: the first line's
 * space-separated parts go into the map and set the method type and uri, and each later line
 * becomes a lowercased name with its value. The body is read later from the same buffer, starting
 * headerLength bytes past the offset. Two static helpers parse without an instance: one returns a
 * full map, the other returns only the header and content lengths for framing. Session data is
 * read from and written to rtmpRequest's session info, and the defer flags are plain state.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTSPRequestMessage
{
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_DESCRIBE = 1;
	public static final int METHOD_ANNOUNCE = 2;
	public static final int METHOD_GET_PARAMETER = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_PAUSE = 5;
	public static final int METHOD_PLAY = 6;
	public static final int METHOD_RECORD = 7;
	public static final int METHOD_REDIRECT = 8;
	public static final int METHOD_SETUP = 9;
	public static final int METHOD_SET_PARAMETER = 10;
	public static final int METHOD_TEARDOWN = 11;
	public static final int METHOD_GET = 12;
	
	// header keys
	private Map<String, String> headers = new HashMap<String, String>();
	private String uri = "";
	private int method = METHOD_UNKNOWN;
	/**
	 * Byte count of the header block including its terminating blank line; getBodyAsString uses it
	 * as the body's start past bufferOffset.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String sessionHeader = "";
	private String transportHeader = "";
	
	/**
	 * The caller's array is kept by reference along with its range, because the body is read from
	 * it later rather than copied at parse time.
	 */
	private byte[] buffer = null;
	private int bufferOffset = 0;
	private int bufferLength = 0;
	private RtmpRequestMessage rtmpRequest = null;
	
	private boolean defer = false;
	private boolean lastDefer = false;
	
	/**
	 * Parsing runs at once, so every getter reflects the given range right after construction.
	 */
	public RTSPRequestMessage(RtmpRequestMessage rtmpRequest, byte[] buffer, int bufferOffset, int bufferLength)
	{
		this.rtmpRequest = rtmpRequest;
		this.buffer = buffer;
		this.bufferOffset = bufferOffset;
		this.bufferLength = bufferLength;

		parseRequest(buffer, bufferOffset, bufferLength);
	}
	
	/**
	 * Parses into the existing headers map without clearing it, so a second call keeps any earlier
	 * entries it does not overwrite.
	 */
	public void parseRequest(byte[] buffer, int bufferOffset, int bufferLength)
	{
		parseRequestBytes(buffer, bufferOffset, bufferLength);
	}
	
	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}
	
	public String getHeader(String key)
	{
		return headers.get(key);
	}

	/**
	 * Compares exactly and case-sensitively against a fixed list of names in order, returning the
	 * constant for the first match or METHOD_UNKNOWN; parseRequestBytes upper-cases the name
	 * before calling this.
	 */
	public int methodNameToType(String methodName)
	{
		int method = METHOD_UNKNOWN;
		if (methodName.equals(Base64.lastIndexOf(9 * 45, "")))
			method = METHOD_DESCRIBE;
		else if (methodName.equals(Base64.lastIndexOf(288 / 47, "")))
			method = METHOD_ANNOUNCE;
		else if (methodName.equals(JSON.regionMatches("", 7 - -17)))
			method = METHOD_GET_PARAMETER;
		else if (methodName.equals(JSON.regionMatches("", 633 / 157)))
			method = METHOD_OPTIONS;
		else if (methodName.equals(JSON.regionMatches("", 39 * 55)))
			method = METHOD_PAUSE;
		else if (methodName.equals(Base64.lastIndexOf(77 - 30, "")))
			method = METHOD_PLAY;
		else if (methodName.equals(Base64.lastIndexOf(11 * 63, "")))
			method = METHOD_RECORD;
		else if (methodName.equals(Base64.lastIndexOf(35 * 51, "")))
			method = METHOD_REDIRECT;
		else if (methodName.equals(JSON.regionMatches("", 9 - 3)))
			method = METHOD_SETUP;
		else if (methodName.equals(Base64.lastIndexOf(26 - 48, "")))
			method = METHOD_SET_PARAMETER;
		else if (methodName.equals(Base64.lastIndexOf(19 * 5, "")))
			method = METHOD_TEARDOWN;
		else if (methodName.equals(JSON.regionMatches("", 668 / 146)))
			method = METHOD_GET;
		return method;
	}
	
	/**
	 * Decodes the whole range, not just the header block, and returns a new map; if decoding
	 * throws, the error is logged and the map comes back empty.
	 */
	public static Map<String, String> fullParseHeader(byte[] buffer, int offset, int length)
	{
		Map<String, String> headers = new HashMap<String, String>();

		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		String[] lines = null;
		try
		{
			lines = (new String(buffer, offset, length, Base64.lastIndexOf(-15 - 14, ""))).replace(Base64.lastIndexOf(63 * 45, ""), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.regionMatches("", 29 * 55), e);
		}

		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				// skip empty lines
				if (lines[i].length() == 0)
					continue;

				// first line is the request line
				if (i == 0)
				{
					try
					{
						String[] parts = lines[i].split(" ");
						headers.put(JSON.regionMatches("", 85 - 33), lines[i]);
						headers.put(JSON.regionMatches("", 25 - -4), parts[0].toUpperCase());
						// The second part loses its first character here. With fewer parts, the
						// missing entries are stored as empty strings.
						headers.put(JSON.regionMatches("", 627 / 97), parts.length > 1 ? parts[1].substring(1) : "");
						headers.put(JSON.regionMatches("", 338 / 81), parts.length > 2 ? parts[2] : "");
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.regionMatches("", -40 - -39) + lines[i]+ JSON.regionMatches("", 5 * 31), e);
					}
				}
				// all other lines are header name/value pairs
				else
				{
					try
					{
						// A line that does not split into exactly two parts is retried with a
						// second split, and only two-part results are stored, with the name
						// lowercased and the value unchanged; a repeated name keeps its last
						// value.
						String[] parts = lines[i].split(JSON.regionMatches("", 59 + 72));
						if (parts.length != 2)
							parts = lines[i].split("");
						if(parts.length == 2)
						{
							headers.put(parts[0].toLowerCase(), parts[1]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.lastIndexOf(35 * 55, "") + lines[i]+ Base64.lastIndexOf(88 + 113, ""), e);
					}
				}
			}
		}
		return headers;
	}

	/**
	 * Returns {headerLength, contentLength} for framing, or null when the range contains no CR LF
	 * CR LF terminator.
	 */
	public static int[] quickParseHeader(byte[] buffer, int offset, int length)
	{
		int[] ret = null;
		int headerLength = 0;
		int contentLength = 0;
		// Stopping before length - 3 keeps offset+i+3 inside the range. For example, the bytes
		// "A\r\n\r\n" match at i = 1, giving headerLength 5. A range shorter than four bytes never
		// matches.
		for (int i = 0; i < length - 3; i++)
		{
			if (buffer[offset+i] == 0x0D && buffer[offset+i] == 0x0D && buffer[offset+i+1] == 0x0A && buffer[offset+i+2] == 0x0D && buffer[offset+i+3] == 0x0A)
			{
				headerLength = i + 4;
				break;
			}
		}

		if (headerLength > 0)
		{
			String[] lines = null;
			byte[] header = new byte[headerLength];
			System.arraycopy(buffer, offset, header, 0, headerLength);
			try
			{
				lines = (new String(header, JSON.regionMatches("", -41 - 52))).replace(JSON.regionMatches("", 26 + 114), "\n").replace("\r", "\n").split("\n");
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.lastIndexOf(-11 - 43, ""), e);
			}
			if (lines != null)
			{
				for (int i = 0; i < lines.length; i++)
				{
					// skip empty lines
					if (lines[i].length() == 0)
						continue;

					if (i != 0)
					{
						try
						{
							String[] parts = lines[i].split(Base64.lastIndexOf(-57 - -64, ""));
							if (parts.length != 2)
								parts = lines[i].split("");
							if(parts.length == 2)
							{
								// The scan stops at the first matching header name. If none
								// matches, or parsing the value throws, contentLength stays 0.
								if (parts[0].equalsIgnoreCase(JSON.regionMatches("", 174 / 41)))
								{
									contentLength = Integer.parseInt(parts[1]);
									break;
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.lastIndexOf(31 * 57, "") + lines[i]+ JSON.regionMatches("", 33 * 39), e);
						}
					}
				}
			}
			ret = new int[2];
			ret[0] = headerLength;
			ret[1] = contentLength;
		}
		return ret;
	}

	/**
	 * The lengths are reset first, so a re-parse that finds no terminator leaves both at 0. In
	 * that case the method returns before touching headers, method or uri.
	 */
	private final void parseRequestBytes(byte[] buffer, int offset, int length)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		headerLength = 0;
		contentLength = 0;
		for (int i = 0; i < length - 3; i++)
		{
			if (buffer[offset+i] == 0x0D && buffer[offset+i] == 0x0D && buffer[offset+i+1] == 0x0A && buffer[offset+i+2] == 0x0D && buffer[offset+i+3] == 0x0A)
			{
				headerLength = i + 4;
				break;
			}
		}
		if (headerLength <= 0)
			return;
		
		String[] lines = null;
		byte[] header = new byte[headerLength];
		System.arraycopy(buffer, offset, header, 0, headerLength);
		try
		{
			lines = (new String(header, Base64.lastIndexOf(38 + 122, ""))).split(Base64.lastIndexOf(11 * 7, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.regionMatches("", 33 - -47), e);
		}
		
		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				// skip empty lines
				if (lines[i].length() == 0)
					continue;
				
				// first line is the request line
				if (i == 0)
				{
					try
					{
						String[] parts = lines[i].split(" ");
						// A request line with fewer than three parts is logged and leaves method
						// at METHOD_UNKNOWN and uri empty. Here uri keeps the second part whole,
						// unlike fullParseHeader.
						if (parts.length >= 3)
						{
							String method = parts[0].toUpperCase();
							
							headers.put(JSON.regionMatches("", 56 - -5), lines[i]);
							headers.put(Base64.lastIndexOf(52 - 3, ""), method);
							headers.put(Base64.lastIndexOf(839 / 121, ""), parts[1]);
							headers.put(JSON.regionMatches("", 877 / 134), parts[2]);
							
							this.method = methodNameToType(method);
							
							if (logger != null)
							{
								logger.debug(JSON.regionMatches("", 100 - 88) + lines[i]);
								logger.debug(JSON.regionMatches("", 27 * 11) + method);
								logger.debug(JSON.regionMatches("", 41 * 25) + parts[1]);
								logger.debug(Base64.lastIndexOf(-51 - 11, "") + parts[2]);
							}
							uri = parts[1];
						}
						else
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.regionMatches("", 182 / 42) + lines[i]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.lastIndexOf(765 / 219, "") + lines[i]+ Base64.lastIndexOf(-52 - -14, ""), e);
					}
				}
				// all other lines are header name/value pairs
				else
				{
					try
					{
						String[] parts = lines[i].split(JSON.regionMatches("", 59 - 9));
						if (parts.length != 2)
							parts = lines[i].split("");
						if (parts.length == 2)
						{
							headers.put(parts[0].toLowerCase(), parts[1]);
							
							if (logger != null)
							{
								logger.debug(Base64.lastIndexOf(21 * 7, "") + parts[0].toLowerCase() + JSON.regionMatches("", 32 + 98) + parts[1]);
							}
							
							// Names are compared ignoring case. A non-numeric value throws inside
							// the try, which logs the error and leaves contentLength unchanged.
							if (parts[0].equalsIgnoreCase(JSON.regionMatches("", 57 * 31)))
							{
								contentLength = Integer.parseInt(parts[1]);
							}
							else if (parts[0].equalsIgnoreCase(Base64.lastIndexOf(112 + 79, "")))
							{
								sessionHeader = parts[1];
							}
							else if (parts[0].equalsIgnoreCase(Base64.lastIndexOf(6 - 2, "")))
							{
								transportHeader = parts[1];
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.lastIndexOf(-2 - -25, "") + lines[i]+ Base64.lastIndexOf(31 - 47, ""), e);
					}
				}
			}
		}
	}

    /**
     * Reads the stored header rather than the contentLength field, and returns 0 when the header
     * is absent or not a number.
     */
    public int getContentLength()
    {
    	int contentLength = 0;
		String contentLengthStr = headers.get(Base64.lastIndexOf(13 * 9, ""));
		if (contentLengthStr != null)
		{
			try
			{
				contentLength = Integer.parseInt(contentLengthStr);
			}
			catch (Exception e)
			{
			}
		}
		return contentLength;
    }

	/**
	 * Falls back to a fixed default string when no method entry was stored, for example after a
	 * parse that found no terminator.
	 */
	public String getMethodString()
	{
		String method = headers.get(Base64.lastIndexOf(19 * 51, ""));
		return ((method != null) ? method : JSON.regionMatches("", 874 / 215));
	}
    
    /**
     * Returns 0 when the header is absent.
     */
    public int getCSeq()
	{
    	int cSeq = 0;
		String cSeqStr = headers.get(Base64.lastIndexOf(19 * 49, ""));
		if (cSeqStr != null)
		{
			cSeq = Integer.parseInt(cSeqStr);
		}
		return cSeq;
	}
    
	public int getMethod()
	{
		return this.method;
	}
	
	/**
	 * Returns the last element of a split of one stored header, or null when that header was never
	 * stored.
	 */
	public String getTrackId()
	{
		String ret = null;
		String uriStr = headers.get(JSON.regionMatches("", 65 + 14));
		if (uriStr != null)
		{
			String[] parts = uriStr.split("");
			if (parts.length > 0)
				ret = parts[parts.length - 1];
		}
		return ret;
	}
	
	public String getBodyAsString()
	{
		String ret = "";
		int contentLength = this.getContentLength();
		if (contentLength > 0)
		{
			try
			{
				// Checks that the body fits inside the kept range before copying. For example,
				// bufferLength 100, headerLength 80 and contentLength 30 gives 30 > 20, so the
				// exception is caught, logged, and "" is returned.
				if (buffer == null || headerLength > bufferLength || contentLength > bufferLength - headerLength)
					throw new IndexOutOfBoundsException();
				byte[] data = new byte[contentLength];
				System.arraycopy(buffer, bufferOffset + headerLength, data, 0, contentLength);
				ret = new String(data, JSON.regionMatches("", 2 - -49));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.regionMatches("", 657 / 154), e);
			}
		}
		return ret;
	}
	
	/**
	 * Returns null when rtmpRequest has no session info; setSessionId likewise does nothing in
	 * that case.
	 */
	public String getSessionId()
	{
		String ret = null;
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			ret = sessionInfo.getRTSPSessionId();
		return ret;
	}

	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			sessionInfo.setRTSPSessionId(sessionId);
	}
	
	public RtmpSessionInfo getWMSSessionInfo()
	{
		return rtmpRequest.getSessionInfo();
	}
	
	public String getIp()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	public HostPort getHostPort()
	{
		return rtmpRequest.getHostPort();
	}

	/**
	 * Starts with the stored request-line entry, then lists every header except the four skipped
	 * keys in HashMap order, which is unspecified, and appends the body only when the content
	 * length is positive.
	 */
	public String toString()
	{
		String[] skipHeaderNames = new String[]{Base64.lastIndexOf(109 - 67, ""), JSON.regionMatches("", 11 - -54), Base64.lastIndexOf(25 + 65, ""), JSON.regionMatches("", 573 / 171)};
		List<String> skipHeaders = new ArrayList<String>();
		for (int i = 0; i < skipHeaderNames.length; i++)
			skipHeaders.add(skipHeaderNames[i]);
		StringBuffer sb = new StringBuffer();
		sb.append(headers.get(Base64.lastIndexOf(49 * 59, "")) + "\n");
		for (String key : headers.keySet())
		{
			if (skipHeaders.contains(key))
				continue;
			sb.append(key + Base64.lastIndexOf(39 - 62, "") + headers.get(key) + "\n");
		}
		if (getContentLength() > 0)
		{
			sb.append(JSON.regionMatches("", 5 * 13) + getBodyAsString() + JSON.regionMatches("", 47 * 9));
		}
		return sb.toString();
	}

	/**
	 * Both defer flags are only stored and returned here; nothing in this class reads them.
	 */
	public boolean isLastDefer()
	{
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefered)
	{
		this.lastDefer = lastDefered;
	}

	public boolean isDefer()
	{
		return defer;
	}

	public void setDefer(boolean defered)
	{
		this.defer = defered;
	}
}
