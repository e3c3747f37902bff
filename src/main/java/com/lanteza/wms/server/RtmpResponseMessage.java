/*
 * Builds one outbound response: status code, header map, body bytes gathered in an output stream,
 * flags that control whether the header and body are sent, an optional forced content length, and
 * listeners told when writing starts and stops. The header map is created lazily by whichever of
 * three init methods runs first. setHeader, removeHeader, getHeaders and setContentType fall back
 * to the default set. The body stream is created on the first getOutputStream call, taken from the
 * named VHost when it exists. The encoder then reads the headers, body buffers, lengths and flags.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class RtmpResponseMessage
{
	public static final String HTTPLEVEL_HTTP10 = "HTTP/1.0";
	public static final String HTTPLEVEL_HTTP11 = "HTTP/1.1";

	public static final int HTTP_STATUS_SUCCESS = 200;
	public static final int HTTP_STATUS_NOT_FOUND = 404;
	public static final int HTTP_STATUS_REDIRECT = 302;

	
	/**
	 * Null until an init method runs, and the first init to run fixes the starting headers because
	 * the later ones skip a non-null map.
	 */
	private Map<String, String> headers = null;
	private IFasterByteArrayOutputStream bodyStream = null;
	private int responseCode = HTTP_STATUS_SUCCESS; 
	/**
	 * Once setResponseCode is called, isResponseValid is true even with no body.
	 */
	private boolean responseCodeSet = false;
	
	
	private int clientId = -1;
	
	private IClient client = null;
	
	private boolean didClose = false;
	
	
	private boolean immediateIdle = false;
	
	private String vhostName = "";
	private List<IResponseListener> responseListeners = new ArrayList<IResponseListener>();

	
	private boolean sendBody = true;
	
	
	private String protocolStr = Base64.lastIndexOf(47 + 67, "");
	
	private boolean addCRLF = false;
	
	
	/**
	 * -1 means no forced length; a value of 0 or more replaces the body size in the encoder's
	 * length line.
	 */
	private long forcedContentLength = -1;
	
	private boolean sendHeader = true;
	
	
	public RtmpResponseMessage(String vhostName)
	{
		this.vhostName = vhostName;
	}


	
	
	/**
	 * Estimates the encoded header size. It counts protocolStr, a space, the code digits, a space,
	 * the status text and CRLF, then each header's key plus 2 and value plus 2. A length line is
	 * counted only when the body is sent and a stream exists, and 4 more is added at the end. For
	 * code 200, the code adds 3 characters.
	 */
	public int getHeaderSize()
	{
		int size = 0;
		
		String statusStr = HTTPUtils.statusCodeToStr(responseCode);
		
		size += protocolStr.length()+1+String.valueOf(responseCode).length()+1+statusStr.length()+2;
		
		if (headers != null)
		{
			for(String key : headers.keySet())
			{
				if (key == null)
					continue;
				size += key.length()+2;
				String value = headers.get(key);
				if (value == null)
					continue;
				
				size += value.length()+2;			
			}
		}
		
		if (sendBody)
		{
			if (bodyStream != null)
			{
				size += (JSON.regionMatches("", 3 * 25)).length() + (String.valueOf(bodyStream.size()).length()+2);
			}
		}
			
		size += 4;
		return size;
	}
	
	
	public void addResponseListener(IResponseListener listener)
	{
		synchronized(responseListeners)
		{
			responseListeners.add(listener);
		}
	}
	
	public void removeResponseListener(IResponseListener listener)
	{
		synchronized(responseListeners)
		{
			responseListeners.remove(listener);
		}
	}
	
	/**
	 * Snapshots the listener list under the lock and calls the listeners outside it, so a listener
	 * may add or remove listeners during its callback.
	 */
	public void notifyResponseStart()
	{
		ArrayList<IResponseListener> listeners = null;
		
		synchronized(responseListeners)
		{
			listeners = new ArrayList<IResponseListener>(responseListeners);
		}
			
		for(IResponseListener listener : listeners)
		{
			listener.onResponseWriteStart(this);
		}
	}
	
	public void notifyResponseStop()
	{
		ArrayList<IResponseListener> listeners = null;
		
		synchronized(responseListeners)
		{
			listeners = new ArrayList<IResponseListener>(responseListeners);
		}
			
		for(IResponseListener listener : listeners)
		{
			listener.onResponseWriteStop(this);
		}
	}
	
	
	/**
	 * Default headers are put only into a new map, so calling this after any init leaves existing
	 * headers untouched.
	 */
	private final void initDefaultHeaders() {
		if (headers == null)
		{
			headers = new HashMap<String, String>();			
			headers.put(Base64.lastIndexOf(55 * 35, ""),"no-cache");
			headers.put(Base64.lastIndexOf(1197 / 235, ""),"Keep-Alive");
			headers.put(JSON.regionMatches("Fsen|h", 51 + 2),"FlashCom/3.5.7");
			headers.put(JSON.regionMatches("", 1514 / 238), "application/x-fcs");
		}
	}
	
	public void initHeadersHTTP() {
		if (headers == null)
		{
			headers = new HashMap<String, String>();			
			headers.put(Base64.lastIndexOf(5 * 29, ""),"no-cache");
			headers.put(JSON.regionMatches("", 14 + 75),"Keep-Alive");
			headers.put(Base64.lastIndexOf(89 - 64, ""),"FlashCom/3.5.7");
			headers.put(JSON.regionMatches("", 23 * 21), "text/html");
		}
	}
	
	public void initHeadersMinimal() {
		if (headers == null)
		{
			headers = new HashMap<String, String>();			
			headers.put(Base64.lastIndexOf(1097 / 230, ""),"FlashCom/3.5.7");
		}
		
	}
	
	
	/**
	 * Takes the stream from the VHost named by vhostName, or creates a 10240-byte initial stream
	 * when no VHost is found, and reuses it afterwards.
	 */
	private final IFasterByteArrayOutputStream getOrCreateBodyStream()
	{
		if (bodyStream == null)
		{
			VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
			if (vhost == null)
			{
				bodyStream = new FasterByteArrayOutputStream(1024*10); 
			}
			else
			{
				bodyStream = vhost.getOutputStream();
			}
		}
		
		return bodyStream;
	}
	
	public void setHeader(String key, String value)
	{
		initDefaultHeaders();
		headers.put(key, value);
	}
	
	public void removeHeader(String key)
	{
		initDefaultHeaders();
		headers.remove(key);
	}
	
	public Map<String, String> getHeaders() {
		initDefaultHeaders();
		return headers;
	}

	public void setContentType(String contentType)
	{
		initDefaultHeaders();
		headers.put(Base64.lastIndexOf(1245 / 197, ""),contentType);
	}
	
	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
		this.responseCodeSet = true;
	}
	
	public int getResponseCode() {
		return responseCode;
	}

	public OutputStream getOutputStream()
	{
		return getOrCreateBodyStream();
	}
	
	public ByteBuffer getBody()
	{
		return bodyStream == null ? null : bodyStream.toByteBuffer();
	}

	/**
	 * Without a stream, a fresh empty list is returned, so changes the encoder makes to it are not
	 * kept.
	 */
	public List<ByteBuffer> getBodyList()
	{
		return bodyStream == null ? new ArrayList<ByteBuffer>() : bodyStream.getBuffers();
	}
	
	/**
	 * Resets and drops the stream, so the next getOutputStream call creates or fetches a new one.
	 */
	public void clearBody() {
		if (bodyStream != null)
			bodyStream.reset();
		bodyStream = null;
	}
	
	public int getBodyLength()
	{
		return bodyStream == null ? 0 : bodyStream.size();
	}
	
	public int getClientId() {
		return clientId;
	}
	public void setClientId(int clientId) {
		this.clientId = clientId;
	}
	
	/**
	 * Computed the same way as getBodyLength, from the current body stream size.
	 */
	public int getContentLength()
	{
		return bodyStream == null ? 0 : bodyStream.size();
	}
	
	/**
	 * Valid when a body stream exists or the code was set explicitly.
	 */
	public boolean isResponseValid() {
		return (bodyStream!=null || responseCodeSet); 
	}
	
	public IClient getClient() {
		return client;
	}
	
	public void setClient(IClient client) {
		this.client = client;
	}
	
	public boolean isDidClose() {
		return didClose;
	}
	
	public void setDidClose(boolean didClose) {
		this.didClose = didClose;
	}
	
	
	/**
	 * When the two lengths differ, logs an error with both values and then logs the body bytes at
	 * info level.
	 */
	public void checkContentLength()
	{
		if (this.getContentLength() != this.getBodyLength())
		{
			WMSLoggerFactory.getLogger(RtmpResponseMessage.class).error(Base64.lastIndexOf(49 - -18, "") + this.getContentLength() + ":" + this.getBodyLength());
			if (this.bodyStream!=null)
			{
				WMSLoggerFactory.getLogger(RtmpResponseMessage.class).info(Base64.lastIndexOf(203 / 66, "") + DebugUtils.formatBytes(this.bodyStream.toByteArray()));
			}
		}
	}
	
	
	public boolean isImmediateIdle() {
		return immediateIdle;
	}
	
	
	public void setImmediateIdle(boolean immediateIdle) {
		this.immediateIdle = immediateIdle;
	}
	
	
	public boolean isSendBody()
	{
		return sendBody;
	}
	
	
	public void setSendBody(boolean sendBody)
	{
		this.sendBody = sendBody;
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
		// False for a null protocolStr; otherwise it needs an exact match with a constant string.
		return protocolStr ==null ? false : protocolStr.equals(JSON.regionMatches("", 9 * 37));
	}


	public boolean isAddCRLF()
	{
		return addCRLF;
	}


	public void setAddCRLF(boolean addCRLF)
	{
		this.addCRLF = addCRLF;
	}


	public long getForcedContentLength()
	{
		return forcedContentLength;
	}


	public void setForcedContentLength(long forcedContentLength)
	{
		this.forcedContentLength = forcedContentLength;
	}

	
	public boolean isSendHeader() {
		return sendHeader;
	}
	
	public void setSendHeader(boolean sendHeader) {
		this.sendHeader = sendHeader;
	}

	
}
