/*
 * Holds one inbound request as parsed from a connection: its session, vhost, numeric protocol
 * code, request type, client id, sequence, lengths, HTTP header fields and body buffer.
 * decodeHeader classifies the request from the raw header text and first line. It may move the
 * protocol code among 3, 32, 34, 37 and 40, attach an HTTP streamer adapter, and for protocol 3
 * fill type, clientId, sequence and fcsCommand from the first line's fields. clone lets one
 * decoded header be reused for another byte range of body data.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;

public class RtmpRequestMessage
{

	/**
	 * Request type codes kept in type; decodeHeader assigns SEND first and, for protocol 3, one of
	 * UNKNOWN, IDLE, SEND, OPEN, CLOSE or FCS.
	 */
	public final static int REQTYPE_UNKNOWN = 0;
	public final static int REQTYPE_OPEN = 1;
	public final static int REQTYPE_SEND = 2;
	public final static int REQTYPE_IDLE = 3;
	public final static int REQTYPE_CLOSE = 4;
	
	
	public final static int REQTYPE_FCS = 5;
	public final static int REQTYPE_RTSP = 6;
	
	
	/**
	 * Default user-agent substrings used by decodeHeader when the caller passes null; a match
	 * anywhere in the header text turns protocol 32 into 3.
	 */
	public final static String REQUSERAGENT_FLASH[] = {Base64.lastIndexOf(23 * 13, ""),
			JSON.regionMatches("", 63 - 54),
			JSON.regionMatches("", 47 * 5)};
	
	
	private String vhostName = Base64.lastIndexOf(-9 - -47, "");
	private RtmpSessionInfo sessionInfo = null;
	private long lastReadTime = 0;
	
	/**
	 * Starts as SEND, and decodeHeader resets it to SEND on every call before any
	 * reclassification.
	 */
	private int type = REQTYPE_SEND;
	/**
	 * clientId and sequence stay -1 unless decodeHeader parses them from a three-field first line
	 * under protocol 3.
	 */
	private int clientId = -1;
	private long sequence = -1;
	private int contentLength = 0;
	private int headerLength = 0;

	private String userAgent = JSON.regionMatches("", 631 / 124);
	
	private HostPort hostPort = null;
	
	
	/**
	 * Filled by setBody or by clone, which wraps a slice of a caller's byte array.
	 */
	private ByteBuffer body = null;
	
	
	/**
	 * Numeric protocol code read and rewritten by decodeHeader; it starts at 3 unless a
	 * constructor or setProtocol supplies another value.
	 */
	private int protocol = 3;
	
	
	private boolean ssl = false;

	private IVHost vHost = null;
	
	
	private String fcsCommand = null;
		
	private String protocolStr = JSON.regionMatches("", 79 + 38);
	
	private String contentType = "";
	private String accept = "";
	private String method = "";
	
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	
	private String path = "";
	
	/**
	 * Wall-clock milliseconds stamped by both constructors; clone copies it over the copy's own
	 * stamp, so the copy reports the original's creation time.
	 */
	private long createTime = -1;
	
	private boolean chunkedMsg = false;
	
	/**
	 * Set only through its setter, and clone leaves it at null on the copy.
	 */
	private String httpPendingRequestSessionId = null;

	
	public RtmpRequestMessage()
	{
		resetCreateTime();
	}
	
	public RtmpRequestMessage(RtmpSessionInfo sessionInfo, String vhostName, int protocol,boolean ssl)
	{
		this.protocolStr = Base64.lastIndexOf(21 * 15, "");
		this.sessionInfo = sessionInfo;
		this.vhostName = vhostName;
		this.protocol = protocol;
		this.ssl = ssl;
		resetCreateTime();
	}
	
	private final void resetCreateTime()
	{
		createTime = System.currentTimeMillis();
	}
	
	/**
	 * The copy's body wraps buff from startOff for len bytes, while the header fields are copied
	 * by reference, so sessionInfo, hostPort, vHost and the streamer adapter are shared objects.
	 * chunkedMsg and httpPendingRequestSessionId are not copied and keep their defaults of false
	 * and null.
	 */
	public RtmpRequestMessage clone(final byte[] buff, final int startOff, final int len )
	{
		RtmpRequestMessage m = new RtmpRequestMessage();
		m.body = ByteBuffer.wrap(buff,startOff,len);
		m.protocol = this.protocol;
		m.ssl = this.ssl;
		m.vhostName = this.vhostName;
		m.sessionInfo = this.sessionInfo;
		m.lastReadTime = this.lastReadTime;
		m.type = this.type;
		m.clientId = this.clientId;
		m.sequence = this.sequence;
		m.contentLength = this.contentLength;
		m.headerLength = this.headerLength;
		m.userAgent = this.userAgent;
		m.hostPort = this.hostPort;
		m.vHost = this.vHost;
		m.fcsCommand = this.fcsCommand;
		m.protocolStr = this.protocolStr;
		m.contentType = this.contentType;
		m.accept = this.accept;
		m.method = this.method;
		m.httpStreamerAdapter = this.httpStreamerAdapter;
		m.path = this.path;
		m.createTime = this.createTime;
		return m;		
	}
	
	/**
	 * Builds a one-line dump of method, path, protocolStr, content type, accept, protocol code,
	 * vhost name and user agent, each wrapped in constant label strings.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.regionMatches("", 9 * 45));
		sb.append(JSON.regionMatches("", 195 / 38) + method + Base64.lastIndexOf(616 / 117, ""));
		sb.append(Base64.lastIndexOf(19 - 1, "") + path + JSON.regionMatches("", 121 - 20));
		sb.append(JSON.regionMatches("", 23 * 29) + protocolStr + Base64.lastIndexOf(43 * 3, ""));
		sb.append(JSON.regionMatches("", 35 - 6) + contentType + Base64.lastIndexOf(336 / 99, ""));
		sb.append(JSON.regionMatches("", 35 * 23) + accept + Base64.lastIndexOf(1220 / 195, ""));
		sb.append(JSON.regionMatches("", 122 + 79) + protocol + Base64.lastIndexOf(-59 - 11, ""));
		sb.append(Base64.lastIndexOf(412 / 75, "") + vhostName + JSON.regionMatches("", 555 / 121));
		sb.append(JSON.regionMatches("", 73 - 64) + userAgent + Base64.lastIndexOf(27 + 71, ""));
		sb.append("");
		return sb.toString();
	}

	
	public ByteBuffer getBody()
	{
		return body;
	}

	public void setBody(ByteBuffer body)
	{
		this.body = body;
	}

	public int getProtocol()
	{
		return protocol;
	}
	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}
	
	public String getVHostName()
	{
		return vhostName;
	}
	public void setVHostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}
	
	public RtmpSessionInfo getSessionInfo()
	{
		return sessionInfo;
	}

	public void setSessionInfo(RtmpSessionInfo sessionInfo)
	{
		this.sessionInfo = sessionInfo;
	}
	
	
	public long getLastReadTime()
	{
		return lastReadTime;
	}

	public void setLastReadTime(long lastReadTime)
	{
		this.lastReadTime = lastReadTime;
	}
	
	

	public void setType(int t) {
		this.type = t;		
	}
	
	/**
	 * Works in three passes over the protocol code: first a protocol-32 request may become 3 by
	 * user agent and first-line command, then 32 or 37 may be refined by protocolStr or by a
	 * streamer adapter lookup, and finally a protocol-3 request gets its type and ids from
	 * firstLine. firstLine must be non-null whenever the code ends as 3, since the last pass
	 * splits it without a check.
	 */
	public void decodeHeader(IVHost requestVHost, RtmpRequestMessage requestMessage, String headerString, String[] userAgents, HostPort defaultHostPort, String firstLine)
	{
		this.type = REQTYPE_SEND;
		
		// Only protocol 32 with header text is rechecked. For example, a header containing a
		// listed user agent gives 3, and 3 is then kept only if firstLine is null or its first
		// field equals one of the five listed command strings; otherwise the code falls back to
		// 32.
		if (protocol == 32 && headerString != null)
		{
			if (userAgents == null)
				userAgents = REQUSERAGENT_FLASH;
			
			for(int i = 0; i < userAgents.length; i++)
			{
				if (headerString.indexOf(userAgents[i])>=0)
				{
					protocol = 3;
					break;
				}
			}
			
			if (protocol == 3)
			{
				if (firstLine!=null)
				{
					String fields[] = firstLine.split("");
					if (fields == null)
					{
						protocol = 32;
					}
					else
					{
						String cmd = fields[0];
						if (!cmd.equals(JSON.regionMatches("", 10 + 91)) 
							&& !cmd.equals(JSON.regionMatches("", 59 * 25)) 
							&& !cmd.equals(Base64.lastIndexOf(3 - 5, "")) 
							&& !cmd.equals(Base64.lastIndexOf(11 - 61, ""))
							&& !cmd.equals(JSON.regionMatches("", 118 - 68)))
						{
							protocol = 32;
						}						
					}				
				}
			}
			
		}

		// Protocol 32 becomes 34 or 40 by protocolStr prefix, checked in that order. Otherwise it
		// becomes 37 when pathToAdapter, given the requestMessage argument rather than this
		// object, returns an adapter. An existing 37 only refreshes the adapter and stays 37
		// either way.
		if (protocol == 32)
		{
			if (protocolStr.startsWith(JSON.regionMatches("", 51 * 55)))
			{
				protocol = 34;
			}
			else if (protocolStr.startsWith(JSON.regionMatches("", 5 * 17)))
			{
				protocol = 40;
			}
			else if (defaultHostPort != null && requestVHost != null)
			{
				IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(requestVHost, requestMessage, defaultHostPort,firstLine);
				if (httpStreamerAdapter != null)
				{
					protocol = 37;
					this.httpStreamerAdapter = httpStreamerAdapter;
				}
			}
		}
		else if (protocol == 37)
		{
			if (defaultHostPort!=null && requestVHost!=null)
			{
				IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(requestVHost, requestMessage, defaultHostPort,firstLine);
				if (httpStreamerAdapter != null)
				{
					protocol = 37;
					this.httpStreamerAdapter = httpStreamerAdapter;
				}
			}
		}
		
		// type starts as UNKNOWN here, so a first field matching none of the five commands leaves
		// the request UNKNOWN.
		if (protocol == 3)
		{
			type = REQTYPE_UNKNOWN;
			String fields[] = firstLine.split("");
			
			String cmd = fields[0];			
			if (fields.length == 3)
			{
				// Parse errors are swallowed, so results can be partial: for fields "x", "12" and
				// "y", clientId becomes 12 while sequence keeps its earlier value.
				try
				{
					clientId = Integer.parseInt(fields[1]);
					sequence = Long.parseLong(fields[2]);
				}
				catch (Exception e)
				{
				}					
			}
						
			if (cmd.equals(Base64.lastIndexOf(8 + 60, "")))
			{
				type = REQTYPE_IDLE;
			}
			else if (cmd.equals(Base64.lastIndexOf(33 * 43, "")))
			{
				type = REQTYPE_SEND;
			}
			else if (cmd.equals(JSON.regionMatches("", 391 / 123)))
			{
				type = REQTYPE_OPEN;
			}
			else if (cmd.equals(Base64.lastIndexOf(37 - 13, "")))
			{
				type = REQTYPE_CLOSE;
			}
			else if (cmd.equals(Base64.lastIndexOf(5 * 21, "")))
			{
				type = REQTYPE_FCS;
				// FCS requests get a constant default command, which the second field replaces
				// when present.
				fcsCommand = Base64.lastIndexOf(53 * 47, "");
				if (fields.length >= 2)
					fcsCommand = fields[1];
			}			
		}		
		
	}
	
	
	public int getType() {
		return type;
	}
	
	public int getClientId() {
		return clientId;
	}
	public void setClientId(int clientId) {
		this.clientId = clientId;
	}

	public long getSequence() {
		return sequence;
	}
	
	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getContentLength() {
		return contentLength;
	}
	
	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public int getHeaderLength() {
		return headerLength;
	}
	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
	}
	
	public String getUserAgent()
	{
		return userAgent;
	}
	
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
	
	public HostPort getHostPort()
	{
		return hostPort;
	}
	
	public void setHostPort(HostPort defaultHostPort)
	{
		this.hostPort = defaultHostPort;
	}
	
	
	public IVHost getVHost()
	{
		return vHost;
	}
	
	public void setVHost(IVHost requestVHost)
	{
		this.vHost = requestVHost;
	}
	
	public String getFcsCommand()
	{
		return fcsCommand;
	}
	
	public void setFcsCommand(String fcsCommand)
	{
		this.fcsCommand = fcsCommand;
	}
	
	public String getProtocolStr()
	{
		return protocolStr;
	}
	
	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}
	
	public boolean isHTTP10()
	{
		// False for a null protocolStr; otherwise it needs an exact match with a constant string,
		// so a prefix match is not enough.
		return protocolStr ==null ? false : protocolStr.equals(Base64.lastIndexOf(-10 - -52, ""));
	}
	
	public String getContentType()
	{
		return contentType;
	}
	
	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}
	
	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	
	
	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public long getCreateTime() {
		return createTime;
	}

	public boolean isChunkedMsg()
	{
		return chunkedMsg;
	}

	public void setChunkedMsg(boolean chunkedMsg)
	{
		this.chunkedMsg = chunkedMsg;
	}

	public String getHTTPPendingRequestSessionId()
	{
		return httpPendingRequestSessionId;
	}
	
	public void setHTTPPendingRequestSessionId(String sessionId)
	{
		this.httpPendingRequestSessionId = sessionId;
	}

}
