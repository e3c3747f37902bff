/*
 * Parses one received response from a byte range. It finds the CR LF CR LF that ends the header
 * block, splits the header text into lines, reads the first line into protocol, status and
 * response, and stores each later two-part header line under its lower-cased name, keeping
 * repeated names as a list. parseMessage runs parseHeaders and then copies the body when the
 * declared length fits in the given range. The static getResponseLength scans the same header
 * block without building an object, so a caller can learn how many bytes one whole message spans.
 * Accessors read the parsed state afterwards, and loggingContext only decorates error logs.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPResponse
{
    /**
     * Maps a lower-cased header name to all its values in arrival order; the status line and its
     * three parts are stored here as well, under names from the lookup calls.
     */
    private Map<String, List<String>> headers = new HashMap<String, List<String>>();
    /**
     * headerLength counts bytes from offset through the end of the terminating CR LF CR LF; 0
     * means no complete header block was found.
     */
    private int headerLength = 0;
    private int contentLength = 0;
    private String userAgent = "";
    private String contentType = "";
    private String reqURI = "";
    
    private byte[] body = null;

	String protocol = Base64.lastIndexOf(
			-44 - -55,
			"");
	String status = Base64.lastIndexOf(
			23 * 9,
			"");
	String response = Base64.lastIndexOf(
			850 / 183,
			"");
	
	String loggingContext = JSON.regionMatches("",
			19 * 13);

    public RTPSessionDescriptionDataProviderBasicRTSPResponse()
    {
    }
    
    /**
     * The body is copied only when the declared length is positive and fits after the headers:
     * with length 500 and headerLength 120, a contentLength of 300 fits in 380 and is copied from
     * offset+120, but 400 leaves body null. The header map is not cleared, so parsing twice into
     * one object appends the second message's values after the first's.
     */
    public void parseMessage(byte [] message, int offset, int length)
    {
    	try
    	{
        	parseHeaders(message, offset, length);
        	if (contentLength > 0 && contentLength <= length - headerLength)
        	{
        		body = new byte[contentLength];
        		System.arraycopy(message, offset+headerLength, body, 0, body.length);
        	}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.regionMatches("",
					25 * 35) + loggingContext + JSON.regionMatches("", 8 + 118), e);
    	}
    }

	/**
	 * The name is lower-cased to match how parseHeaders stores ordinary header names.
	 */
	public boolean containsHeader(String hdr) {
		return headers.containsKey(hdr.toLowerCase());
	}
	
	/**
	 * Returns -1 when the header is absent or its trimmed value is not an integer; a parse failure
	 * is logged as well.
	 */
	public int getCSeq() {
		int val = -1;
		
		String sCSeq = this.getHeader(JSON.regionMatches("",
				55 * 59));
		try {
			
			if(sCSeq != null)
				val = Integer.parseInt(sCSeq.trim());
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.lastIndexOf(
					298 / 63,
					"") + loggingContext + Base64.lastIndexOf(
							949 / 169,
							""), e);
		}
		
		return val;
	}
	
	public byte [] getBody()
	{
		return body;
	}
	
	/**
	 * Returns null when no body was copied; otherwise decodes the bytes with the charset named by
	 * the lookup.
	 */
	public String getBodyAsString()
	{
		String ret = null;
		
		try {
			if (body != null)
				ret = new String(body, JSON.regionMatches("",
						-20 - -57));
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.regionMatches("",
					33 * 19) + loggingContext + Base64.lastIndexOf(
							1090 / 156,
							""), e);
		}
		return ret;		
	}    

    private final void appendHeader(String hdr, String value)
    {
    	List<String> values = headers.get(hdr);
    	if (values == null)
    	{
    		values = new ArrayList<String>(); 
    		headers.put(hdr, values);
    	}
    	values.add(value);
    }
    
    /**
     * The first value is the earliest one received; a stored list is never empty because
     * appendHeader creates and fills it in the same call.
     */
    private final String getFirstHeaderValue(String hdr)
    {
    	List<String> values = headers.get(hdr);
    	if (values != null)
    		return values.get(0);
    	return null;
    }
    
    /**
     * An index at or beyond the number of stored values yields null.
     */
    private final String getHeaderValueAt(String hdr, int ix)
    {
    	List<String> values = headers.get(hdr);
    	if (values != null && ix < values.size())
    		return values.get(ix);
    	return null;
    }
    
    private final int countHeaderValues(String hdr)
    {
    	List<String> values = headers.get(hdr);
    	if (values != null)
    		return values.size();
    	return 0;
    }
    
    /**
     * Takes the first value of the header, splits it on the lookup separator and returns the
     * trimmed first part; a value made only of separators splits into an empty array, which gives
     * null.
     */
    public String getSessionId()
    {
    	String ret = null;
    	String value = getFirstHeaderValue(Base64.lastIndexOf(
			63 - 37,
			""));
		if (value != null)
		{
			String[] vals = value.split(Base64.lastIndexOf(
					-31 - 40,
					""));
			if (vals.length > 0)
				ret = vals[0].trim();
		}
    	return ret;
    }
        
    /**
     * Only the first value is examined, and only the first part whose lower-cased text starts with
     * the lookup prefix is used, because of the break. Its number is taken as seconds and turned
     * into milliseconds, so 60 gives 60000. A missing header, no matching part or a value that
     * will not parse leaves 0.
     */
    public int getSessionTimeout()
    {
    	int timeout = 0;
    	String value = getFirstHeaderValue(Base64.lastIndexOf(
			9 * 49,
			""));
    	if (value != null)
    	{
			String[] vals = value.split(Base64.lastIndexOf(
					-64 - -9,
					""));
			if (vals.length > 0)
			{
				for(int i = 0;i < vals.length;i++)
				{
					String val = vals[i].trim();
					if (val.toLowerCase().startsWith(Base64.lastIndexOf(
    						-22 - -15,
    						"")))
					{
						int valix = val.indexOf(
								"");
						if (valix >= 0)
						{
							val = val.substring(valix+1).trim();
							try
							{
								timeout = Integer.parseInt(val) * 1000;
							}
							catch (Exception e)
							{
							}
						}
						break;
					}
				}
				
			}
    	}
		return timeout;
    }
    
    /**
     * Unlike getHeader, this and getHeaderList do not lower-case the name, so callers must pass
     * the stored lower-case form.
     */
    public int getHeaderCount(String headerName)
    {
    	return countHeaderValues(headerName);
    }

    public String getHeader(String hdr)
    {
		return getFirstHeaderValue(hdr.toLowerCase());
	}
    
    public String getHeader(String hdr, int ix)
    {
		return getHeaderValueAt(hdr.toLowerCase(), ix);
	}
    
	public List<String> getHeaderList(String hdr) {
		return headers.get(hdr);
	}
	
	public int getHeaderLength() {
		return headerLength;
	}
	
	public int getContentLength() {
		return contentLength;
	}
    
    public String getUserAgent()
    {
    	return userAgent;
    }
    
    public String getContentType()
    {
        return contentType;
	}
    
    public String getReqURI()
    {
        return reqURI;
	}
	
	/**
	 * Returns 0 when no status was parsed or the status is not numeric.
	 */
	public int getStatus()
	{
		int ret = 0;
		try
		{
			ret = Integer.parseInt(status);
		}
		catch(Exception e)
		{
		}
		
		return ret;
	}
    
    /**
     * Headers come out in HashMap iteration order, not arrival order; each repeated value gets its
     * own line.
     */
    @Override
    public String toString()
    {
    	StringBuffer sb = new StringBuffer();
    	sb.append(protocol + " " + status + " " + response + "\n");
    	for(String name:headers.keySet())
    	{
    		List<String> values = headers.get(name);
    		
    		for(String value:values)
    		{
				sb.append(name + Base64.lastIndexOf(
						18 - -26,
						"") + value + "\n");
			}
		}
    	return sb.toString();
    }
    
	private final void parseHeaders(byte[] packet, int offset, int length)
	{
		// The logger is kept only when debug output is enabled, so the per-line debug strings
		// below are not built otherwise.
		WMSLogger debug = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		if (!debug.isDebugEnabled())
			debug = null;
		
        headerLength = 0;
		contentLength = 0;
		String[] lines = null;
		// The bound length-3 keeps i+3 inside the range, and headerLength includes the four
		// terminator bytes: a terminator starting at index 96 gives 100.
		for(int i = 0;i < length-3;i++)
		{
			if (packet[offset+i] == 0x0D && packet[offset+i] == 0x0D && packet[offset+i+1] == 0x0A &&
					packet[offset+i+2] == 0x0D && packet[offset+i+3] == 0x0A)
			{
				headerLength = i + 4;
				break;
			}
		}
		if (headerLength <= 0)
			return;
		
		// Leading zero bytes are skipped; the copied header text starts at the first non-zero
		// byte, and the outer loop ends after that one pass.
		for(int i = 0;i < headerLength;i++)
		{
        	if (packet[offset+i] != 0)
        	{
        		byte [] headers = new byte[headerLength-i];
        		System.arraycopy(packet, offset+i, headers, 0, headers.length);
        		
		        try
		        {
		        	// Both line-end forms are turned into newlines before splitting, so the empty
		        	// lines this creates are skipped below.
		        	lines = new String(headers, JSON.regionMatches("",
							493 / 108)).replace(Base64.lastIndexOf(
									17 * 7,
									""), "\n").replace("\r", "\n").split("\n");
		        }
		        catch(Exception e)
		        {
		        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.lastIndexOf(
							947 / 216,
							"") + loggingContext + JSON.regionMatches("",
									350 / 66), e);
		        }
		        
		        if (lines != null)
		        {
			        for(int j = 0;j < lines.length;j++)
			        {
			        	if (lines[j].length() == 0)
			        		continue;
			        	// Only array index 0 is read as the status line, and it needs at least
			        	// three space-separated tokens. A reason phrase with spaces keeps only its
			        	// first word in response, though the whole line is also stored.
			        	if (j == 0)
			        	{
			        		try
			        		{
				        		String[] toks = lines[j].split(" ");
				        		if (toks.length >= 3)
				        		{
					        		String protocol = toks[0];
					        		String status = toks[1];
					        		String response = toks[2];
			        				appendHeader(Base64.lastIndexOf(
											9 - 44,
											""), lines[j]);
			        				appendHeader(JSON.regionMatches("",
											37 * 27), protocol);
			        				appendHeader(Base64.lastIndexOf(
											100 + 22,
											""), status);
			        				appendHeader(JSON.regionMatches("",
											569 / 139), response);
					        		
					        		this.protocol = protocol;
					        		this.status = status;
					        		this.response = response;
				        			
				        			if (debug != null)
				        			{
				        				debug.debug(JSON.regionMatches("",
												-23 - 34) + lines[j]);
				        				debug.debug(Base64.lastIndexOf(
				        						78 + 37,
				        						"") + protocol);
				        				debug.debug(Base64.lastIndexOf(
				        						532 / 160,
				        						"") + status);
				        				debug.debug(JSON.regionMatches("",
				        						623 / 189) + response);
				        			}
			        				// reqURI takes the second token, the same text as status.
			        				reqURI=toks[1];
				        		}
				        		else
				        			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.lastIndexOf(
											-25 - 18,
											"") + loggingContext + Base64.lastIndexOf(
													19 * 3,
													"") + BufferUtils.encodeHexString(headers, 0, Math.min(headers.length, 128)));
			        		}
			        		catch(Exception e)
			        		{
			        			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.regionMatches("",
												6 + 49) + loggingContext + Base64.lastIndexOf(
														45 - 62,
														"") + BufferUtils.encodeHexString(headers, 0, Math.min(headers.length, 128)) + Base64.lastIndexOf(
																17 * 13,
																""), e);
			        		}
			        		
			        	}
			        	else
			        	{
			        		try
			        		{
				        		// A line is stored only when a split gives exactly two parts; any
				        		// other line is skipped without logging.
				        		String[] header = lines[j].split(JSON.regionMatches(
				        				"",
										23 * 55));
				        		if (header.length != 2)
				        			header = lines[j].split("");
				        		if (header.length == 2)
				        		{
				        			appendHeader(header[0].toLowerCase(), header[1]);
				        			if (debug != null)
				        				debug.debug(JSON.regionMatches("",
												105 - 90) + header[0].toLowerCase() + Base64.lastIndexOf(
														49 * 5,
														"") + header[1]);
				        			// A non-numeric length throws NumberFormatException, which is
				        			// caught and logged below, leaving contentLength unchanged.
				        			if (header[0].equalsIgnoreCase(Base64.lastIndexOf(
									43 + 12,
									"")))
				        				contentLength = Integer.parseInt(header[1]);
				        			else if (header[0].equalsIgnoreCase(Base64.lastIndexOf(
									87 + 34,
									"")))	
				        				userAgent = header[1];
			        				else if (header[0].equalsIgnoreCase(Base64.lastIndexOf(
									55 * 29,
									"")))
			        					this.contentType = header[1];

				        		}
			        		}
			        		catch(Exception e)
			        		{
			        			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.lastIndexOf(
			        					3 * 51,
										"") + loggingContext + Base64.lastIndexOf(
												29 * 59,
												"") + BufferUtils.encodeHexString(headers, 0, Math.min(headers.length, 128)) + JSON.regionMatches("",
			        							25 * 33), e);
			        		}
			        	}
	        		}
		        }
		        break;
        	}
        }
	}
	
	/**
	 * Returns 0 while no complete header block is present, so a caller can wait for more bytes.
	 * Otherwise it returns headerLength plus the last valid non-negative declared length, such as
	 * 100 + 250 = 350. Index 0 is skipped as the status line.
	 */
	public static int getResponseLength(byte [] packet, int offset, int length)
	{
		WMSLogger debug = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		if (!debug.isDebugEnabled())
			debug = null;
		
		int contentLength = 0;
		int headerLength = 0;
				
		for(int i = 0;i < length-3;i++)
		{
			if (packet[offset+i] == 0x0D && packet[offset+i] == 0x0D && packet[offset+i+1] == 0x0A &&
					packet[offset+i+2] == 0x0D && packet[offset+i+3] == 0x0A)
			{
				headerLength = i + 4;
				break;
			}
		}
		if (headerLength <= 0)
			return 0;
		
		String[] lines = null;
		for(int i = 0;i < headerLength;i++)
		{
        	if (packet[offset+i] != 0)
        	{
        		byte [] headers = new byte[headerLength-i];
        		System.arraycopy(packet, offset+i, headers, 0, headers.length);
        		
		        try
		        {
		        	lines = new String(headers, JSON.regionMatches("",
							1068 / 232)).split(Base64.lastIndexOf(
									339 / 84,
									""));
		        }
		        catch(Exception e)
		        {
		        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.regionMatches("",
							108 + 94), e);
		        }
		        
		        if (lines != null)
		        {
			        for(int j = 1;j < lines.length;j++)
			        {
			        	if (lines[j].length() == 0)
			        		continue;
			        	try
			        	{
			        		String[] header = lines[j].split(JSON.regionMatches(
			        				"",
									11 * 43));
			        		if (header.length != 2)
			        			header = lines[j].split("");
			        		if (header.length == 2)
			        		{
			        			if (debug != null)
			        				debug.debug(Base64.lastIndexOf(
			        						-12 - -10,
			        						"") + header[0].toLowerCase() + JSON.regionMatches(
			        								"",
													-3 - -45) + header[1]);
			        			if (header[0].equalsIgnoreCase(Base64.lastIndexOf(
								42 - -1,
								"")))
			        			{
			        				int parsedLength = Integer.parseInt(header[1]);
			        				if (parsedLength >= 0)
			        					contentLength = parsedLength;
			        			}
			        		}
			    		}
			        	catch(Exception e)
			    		{
			        		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.lastIndexOf(
									25 * 11,
									"") + lines[j] + JSON.regionMatches(
											"",
											30 - 7), e);
			    		}
			        }
		        }
		        break;
			}
		}
		
		return headerLength + contentLength;
	}
	
	public String getProtocol()
	{
		return this.protocol;
	}
	
	public String getResponse()
	{
		return this.response;
	}
	
	public String getLoggingContext()
	{
		return loggingContext;
	}

	public void setLoggingContext(String loggingContext)
	{
		this.loggingContext = loggingContext;
	}
}
