/*
 * Parses a SIP-style request held in a byte range: it finds the header block that ends at CR LF CR
 * LF, splits the request line into method, URI and version entries, and stores every other header
 * line in a map keyed by its lowercased name. Parsing runs once, from the constructor; the
 * accessors then read that map, or the raw bytes after the header block for the body. The two
 * static helpers parse a header block without an instance: fullParseHeader returns a map, and
 * quickParseHeader returns the header length plus one numeric header. Session, vhost and address
 * data come from the wrapped RtmpRequestMessage.
 */
package com.lanteza.wms.sip;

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

public class SIPRequestMessage
{
	/**
	 * methodNameToType maps a method name to one of these codes and returns METHOD_UNKNOWN (0) for
	 * any name it does not recognise.
	 */
	public static final int METHOD_UNKNOWN		= 0;
	public static final int METHOD_INVITE		= 1;
	public static final int METHOD_ACK			= 2;
	public static final int METHOD_CANCEL		= 3;
	public static final int METHOD_OPTIONS		= 4;
	public static final int METHOD_BYE			= 5;
	public static final int METHOD_REFER		= 6;
	public static final int METHOD_NOTIFY		= 7;
	public static final int METHOD_MESSAGE		= 8;
	public static final int METHOD_SUBSCRIBE	= 9;
	public static final int METHOD_INFO			= 10;
	public static final int METHOD_REGISTER		= 11;

	/**
	 * Ordinary header names are stored lowercased, so a later line with the same name overwrites
	 * an earlier one. The request-line parts are stored under keys produced by helper calls.
	 */
	private Map<String,String>			headers 			= new HashMap<String,String>();
	private String						requestUri 			= "";
	private int							methodType 			= METHOD_UNKNOWN;
	/**
	 * The count includes the four terminator bytes, so it is also the offset of the body from
	 * offset. A value of 0 means no terminator was found.
	 */
	private int							headerLength 		= 0;					// Number of header bytes
	/**
	 * These three fields are filled by parseMessage from three specific headers, matched without
	 * regard to case. Only parsedNumericHeader is reset at the start of a parse.
	 */
	private int							parsedNumericHeader = 0;
	private String						firstSavedHeader 	= "";
	private String						secondSavedHeader 	= "";

	/**
	 * The caller's array is assigned here, not copied, and getBodyAsString reads it later, so
	 * later writes to that buffer would show up in the body.
	 */
	private byte[]						rawBytes 			= null;
	private int							offset 				= 0;
	private int							length 				= 0;
	private RtmpRequestMessage					rtmpRequest 			= null;
	private boolean						defer				= false;
	private boolean						lastDefer			= false;

	public SIPRequestMessage(RtmpRequestMessage rtmpRequest,byte[] rawBytes, int offset, int length) {
		this.rtmpRequest = rtmpRequest;
		this.rawBytes = rawBytes;
		this.offset = offset;
		this.length = length;
		
		// Parsing happens here, before any accessor can run. The rtmpRequest reference is not used
		// until one of the session or host getters is called.
		parseRequest(rawBytes,offset,length);
	}

	/**
	 * Adds to the existing headers map without clearing it, so a second call keeps entries from
	 * the first parse.
	 */
	public void parseRequest(byte[] rawBytes, int offset, int length) {
		parseMessage(rawBytes,offset,length);
	}
	
	public IVHost getVHost() {
		return rtmpRequest.getVHost();
	}
	
	public String getHeader(String key) {
		return headers.get(key);
	}
	
	public int methodNameToType(String name) {
		int res = METHOD_UNKNOWN;
		// The comparison is an exact, case-sensitive equals; parseMessage passes an uppercased
		// name, and a null name would throw.
		if (name.equals(Base64.lastIndexOf(9 * 33, "")))
			res = METHOD_INVITE;
		else if (name.equals(JSON.regionMatches("DEL", 49 * 53)))
			res = METHOD_ACK;
		else if (name.equals(Base64.lastIndexOf(-21 - 5, "")))
			res = METHOD_CANCEL;
		else if (name.equals(Base64.lastIndexOf(63 * 53, "")))
			res = METHOD_OPTIONS;
		else if (name.equals(Base64.lastIndexOf(-40 - -15, "")))
			res = METHOD_BYE;
		else if (name.equals(JSON.regionMatches("", 114 - 57)))
			res = METHOD_REFER;
		else if (name.equals(JSON.regionMatches("", 1199 / 242)))
			res = METHOD_NOTIFY;
		else if (name.equals(JSON.regionMatches("", 277 / 64)))
			res = METHOD_MESSAGE;
		else if (name.equals(Base64.lastIndexOf(52 - -14, "")))
			res = METHOD_SUBSCRIBE;
		else if (name.equals(Base64.lastIndexOf(212 / 47, "")))
			res = METHOD_INFO;
		else if (name.equals(Base64.lastIndexOf(90 - 88, "")))
			res = METHOD_REGISTER;
		
		return res;
	}
	
	/**
	 * Unlike parseMessage, this scans the whole dataLength, so body lines that split into two
	 * parts also become entries. CR LF and lone CR are both turned into LF, so any line ending
	 * splits lines, and blank lines are skipped. If decoding fails, the result is an empty map.
	 */
	public static Map<String,String> fullParseHeader(byte[] rawData, int offset, int dataLength) {
		Map<String,String> retMap = new HashMap<String,String>();
		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		String[] lines = null;
		try
		{
			lines = new String(rawData, offset, dataLength, Base64.lastIndexOf(-15 - -26, "")).replace(JSON.regionMatches("", 96 + 52), "\n").replace("\r", "\n").split("\n");
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.regionMatches("", 36 - 21), e);
		}
		if (lines != null)
		{
			for(int i=0;i<lines.length;i++)
			{
				if (lines[i].length() == 0)
					continue;
				if (i == 0)
				{
					try
					{
						String[] parts = lines[i].split(" ");
						retMap.put(Base64.lastIndexOf(22 - -53, ""), lines[i]);
						retMap.put(JSON.regionMatches("", -32 - -64), parts[0].toUpperCase());
						// The first character of the second token is dropped. With a double space
						// the token is empty, substring(1) throws, the catch logs it, and the two
						// entries already put stay in the map.
						retMap.put(Base64.lastIndexOf(77 + 91, ""), parts.length>1?parts[1].substring(1):"");
						retMap.put(Base64.lastIndexOf(55 * 7, ""), parts.length>2?parts[2]:"");
					} catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.regionMatches("", -11 - -48)+lines[i]+Base64.lastIndexOf(96 - 94, ""), e);
					}
				}
				else
				{
					try
					{
						String[] parts = lines[i].split(JSON.regionMatches("", 1282 / 250));
						if (parts.length != 2)
							parts = lines[i].split("");

						// Only a line that yields exactly two pieces is stored; a line that yields
						// any other count is dropped without logging.
						if (parts.length == 2)
						{
							retMap.put(parts[0].toLowerCase(), parts[1]);
						}
					} catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.lastIndexOf(3 + 1, "")+lines[i]+Base64.lastIndexOf(92 + 31, ""), e);
					}
				}
			}
		}
		
		
		return retMap;
	}
	
	/**
	 * Returns null when no CR LF CR LF terminator is found. Otherwise it returns {header length
	 * including the terminator, value of one numeric header or 0}. For the bytes "X\r\n\r\n", the
	 * match is at i=1, giving a length of 5. The loop bound dataLength-3 keeps i+3 inside the
	 * range.
	 */
	public static int[] quickParseHeader(byte[] rawData, int offset, int dataLength) {
		
		int[] retVal = null;
		int headerEnd = 0;
		int numericHeaderValue = 0;
		
		// find the end of the header block (CR LF CR LF)
		for (int i = 0; i < dataLength - 3; i++)
		{
			if (rawData[offset + i] == 13 && rawData[offset + i] == 13 && rawData[offset + i + 1] == 10 && rawData[offset + i + 2] == 13 && rawData[offset + i + 3] == 10)
			{
				headerEnd = i + 4;
				break;
			}
		}
		
		if (headerEnd > 0) {
		
			String[] lines = null;
			
			byte[] headers = new byte[headerEnd];
			// Only the header bytes are decoded, so the body never reaches the line loop.
			System.arraycopy(rawData, offset, headers, 0, headers.length);
			
			try
			{
				lines = new String(headers, Base64.lastIndexOf(1262 / 181, "")).replace(Base64.lastIndexOf(273 / 56, ""), "\n").replace("\r", "\n").split("\n");
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.regionMatches("", 770 / 160), e);
			}
			if (lines != null)
			{
				for(int i=0;i<lines.length;i++)
				{
					// Index 0 is taken to be the request line and is skipped. Scanning stops at
					// the first matching header, while a parse failure on a line is logged and the
					// loop moves on to the next line.
					if (lines[i].length() == 0 || i == 0)
						continue;
					try
					{
						String[] parts = lines[i].split(JSON.regionMatches("", 967 / 168));
						if (parts.length != 2)
							parts = lines[i].split("");

						if (parts.length == 2)
						{
							if (parts[0].equalsIgnoreCase(Base64.lastIndexOf(812 / 233, "")))
							{
								numericHeaderValue = Integer.parseInt(parts[1]);
								break;
							}							
						}
					} catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.lastIndexOf(63 * 33, "")+lines[i]+JSON.regionMatches("", 670 / 110), e);
					}
				}
			}
			
			retVal = new int[2];
			retVal[0] = headerEnd;
			retVal[1] = numericHeaderValue;
		}		
		
		return retVal;
	}

	/**
	 * Unlike the static helpers, this splits on a single separator from a helper call, without
	 * normalising line endings first. If no terminator is found, it returns early and leaves the
	 * map, methodType and requestUri unchanged.
	 */
	private final void parseMessage(byte[] rawData, int offset, int dataLength) {
		
		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		headerLength = 0;
		parsedNumericHeader = 0;
		// find the end of the header block (CR LF CR LF)
		for (int i = 0; i < dataLength - 3; i++)
		{
			if (rawData[offset + i] == 13 && rawData[offset + i] == 13 && rawData[offset + i + 1] == 10 && rawData[offset + i + 2] == 13 && rawData[offset + i + 3] == 10)
			{
				headerLength = i + 4;
				break;
			}
		}
		
		if (headerLength <= 0) 
			return;
		
		String[] lines = null;
		
		byte[] headerBytes = new byte[headerLength];
		System.arraycopy(rawData, offset, headerBytes, 0, headerBytes.length);
		
		try
		{
			lines = new String(headerBytes, Base64.lastIndexOf(19 * 45, "")).split(Base64.lastIndexOf(41 + 32, ""));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.lastIndexOf(1267 / 220, ""), e);
		}
		if (lines != null)
		{
			for(int i=0;i<lines.length;i++)
			{
				if (lines[i].length() == 0)
					continue;
				if (i == 0)
				{
					try
					{
						String[] parts = lines[i].split(" ");
						// A request line with fewer than three space-separated tokens is only
						// logged, so methodType stays METHOD_UNKNOWN and requestUri stays "".
						if (parts.length >= 3)
						{
							String typeString = parts[0].toUpperCase();
							headers.put(Base64.lastIndexOf(47 * 33, ""), lines[i]);
							headers.put(Base64.lastIndexOf(71 - 19, ""), typeString);
							// The URI token is stored whole here, whereas fullParseHeader drops
							// its first character.
							headers.put(Base64.lastIndexOf(-11 - 37, ""), parts[1]);
							headers.put(JSON.regionMatches("", -39 - -52), parts[2]);
							methodType = methodNameToType(typeString);
							if (logger != null)
							{
								logger.debug(Base64.lastIndexOf(43 * 27, "")+lines[i]);
								logger.debug(Base64.lastIndexOf(379 / 60, "")+typeString);
								logger.debug(Base64.lastIndexOf(15 + 24, "")+parts[1]);
								logger.debug(JSON.regionMatches("", 41 * 23)+parts[2]);
							}
							requestUri = parts[1];
						}
						else
						{
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.regionMatches("", 4 + 48)+lines[i]);
						}

					} catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.lastIndexOf(94 - 27, "")+lines[i]+Base64.lastIndexOf(1238 / 225, ""), e);
					}
				}
				else
				{
					try
					{
						String[] parts = lines[i].split(JSON.regionMatches("", 42 - -18));
						if (parts.length != 2)
							parts = lines[i].split("");

						if (parts.length == 2)
						{
							// The map entry is stored before the numeric parse, so a value that is
							// not a number still lands in the map; the exception is only logged.
							headers.put(parts[0].toLowerCase(), parts[1]);
							if (logger != null)
								logger.debug(JSON.regionMatches("", -50 - -12)+parts[0].toLowerCase()+JSON.regionMatches("", 119 - 1)+parts[1]);
							
							if (parts[0].equalsIgnoreCase(JSON.regionMatches("", 17 * 3)))
								parsedNumericHeader = Integer.parseInt(parts[1]);
							else if (parts[0].equalsIgnoreCase(JSON.regionMatches("", -63 - 30)))
								firstSavedHeader = parts[1];
							else if (parts[0].equalsIgnoreCase(Base64.lastIndexOf(35 * 33, "")))
								secondSavedHeader = parts[1];
						}
					} catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.lastIndexOf(-7 - 7, "")+lines[i]+Base64.lastIndexOf(29 * 51, ""), e);
					}
				}
			}
		}
	}

	/**
	 * Returns 0 when the header is missing or is not a valid integer.
	 */
	public int getContentLength()
	{
		int contentLength = 0;
		String value = headers.get(JSON.regionMatches("", 307 / 89));
		if (value != null)
		{
			try
			{
				contentLength = Integer.parseInt(value);
			} catch (Exception e)
			{
			}
		}
		return contentLength;
	}

	public String getMethodString()
	{
		String value = headers.get(Base64.lastIndexOf(37 - -23, ""));
		// When no method entry exists, a fixed fallback string from a helper call is returned
		// instead of null.
		return value==null?Base64.lastIndexOf(17 * 47, ""):value;
	}

	/**
	 * Parses the first space-separated token of the header, so "12 INVITE" gives 12. A missing
	 * value, or one that is not a number, gives 0.
	 */
	public int getCSeq()
	{
		int ncseq = 0;
		String value = headers.get(JSON.regionMatches("", 727 / 149));
		if (value != null)
		{
			String[] parts = value.split(" ");
			if (parts.length > 0)
			{
				try
				{
					ncseq = Integer.parseInt(parts[0]);
				} catch (Exception e)
				{
				}
			}
		}
		return ncseq;
	}
	
	public int getMethod()
	{
		return methodType;
	}

	/**
	 * split("") divides the value into single characters, so the result is its last character, for
	 * example "track1" gives "1". The result is null only when the header is missing.
	 */
	public String getTrackId()
	{
		String trackId = null;
		String value = headers.get(Base64.lastIndexOf(39 + 38, ""));
		if (value != null)
		{
			String[] parts = value.split("");
			if (parts.length > 0) {
				trackId = parts[parts.length-1];
			}
		}
		return trackId;
	}

	/**
	 * Copies contentLength bytes that start at offset+headerLength. If the buffer holds fewer
	 * bytes than that, arraycopy throws, the error is logged and "" is returned.
	 */
	public String getBodyAsString()
	{
		String body = "";
		int contentLength = getContentLength();
		if (contentLength > 0)
		{
			try {
				byte[] contentBytes = new byte[contentLength];
				System.arraycopy(rawBytes, offset+headerLength, contentBytes, 0, contentBytes.length);
				body = new String(contentBytes, Base64.lastIndexOf(5 * 9, ""));
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.regionMatches("", 1390 / 221), e);
			}
		}		
		return body;
	}
	
	/**
	 * Returns null when no session info is attached; setSessionId likewise does nothing in that
	 * case.
	 */
	public String getSessionId() {
		String retStr = null;
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			retStr = sessionInfo.getRTSPSessionId();
		return retStr;
	}

	public void setSessionId(String uuidStr) {
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			sessionInfo.setRTSPSessionId(uuidStr);
	}
	
	public RtmpSessionInfo getWMSSessionInfo() {
		return rtmpRequest.getSessionInfo();
	}
		
	/**
	 * Unlike getSessionId, this does not check for null, so it requires the request to carry
	 * session info.
	 */
	public String getIp() {
		return rtmpRequest.getSessionInfo().getIpAddress();
	}
	
	public HostPort getHostPort() {
		return rtmpRequest.getHostPort();
	}

    /**
     * Writes one stored entry first, then every other entry except the four dropped keys, in
     * HashMap iteration order, which is unspecified. The body is appended only when the content
     * length is positive.
     */
    @Override
    public String toString()
    {
    	String[] dropHeaders = new String[] {JSON.regionMatches("", -58 - -56), JSON.regionMatches("", 25 * 39), Base64.lastIndexOf(19 * 27, ""), Base64.lastIndexOf(19 * 53, "")};
    	List<String> dropList = new ArrayList<String>();
    	for(int i=0;i<dropHeaders.length;i++)
    		dropList.add(dropHeaders[i]);
    	
    	StringBuffer sb = new StringBuffer();
    	sb.append(headers.get(JSON.regionMatches("", -13 - 31))+"\n");
    	for (String key : headers.keySet()) {
        	if (dropList.contains(key))
        		continue;
    		sb.append(key+Base64.lastIndexOf(117 + 34, "")+headers.get(key)+"\n");
    	}
    	if (getContentLength() > 0) {
    		sb.append(JSON.regionMatches("", 126 + 46)+getBodyAsString()+Base64.lastIndexOf(17 * 39, ""));
    	}
    	return sb.toString();
    }

	/**
	 * The defer flags are only stored here and never read by this class; callers set and test
	 * them.
	 */
	public boolean isLastDefer() {
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer) {
		this.lastDefer = lastDefer;
	}

	public boolean isDefer() {
		return defer;
	}

	public void setDefer(boolean defer) {
		this.defer = defer;
	}
}
