/*
 * Talks to a remote key service over HTTP. keyRequestFast builds a request body from credentials
 * and session data and sends it through httpRequest. It then pulls fields out of the reply by
 * plain substring search with fixXML and fastGetXMLValue instead of an XML parser. pingServer uses
 * the same httpRequest path with no body to report a status code. The static debugLog flag is
 * shared by both callers and turns on info logging of the URL and status.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuyDRMUtils 
{
	public static final String BUYDRM_KEYREQUEST_METHOD							= "";
	public static final String BUYDRM_KEYREQUEST_SCHEMANAME							= "";
	public static final String BUYDRM_KEYREQUEST_INTERFACE							= "";
	public static final String BUYDRM_KEYREQUEST_APIVERSION							= "";
	public static final String BUYDRM_KEYREQUEST_DRMTYPE							= "";
	public static final String BUYDRM_KEYREQUEST_ENCODERVERSION						= "";

	public static final String BUYDRM_RESPXML_ENCINFORESP_START						= "";
	public static final String BUYDRM_RESPXML_ENCINFORESP_END						= "";

	public static final String BUYDRM_RESPXML_PRHEADER_START							= "";
	public static final String BUYDRM_RESPXML_PRHEADER_END								= "";
	
	public static final String BUYDRM_XML_CDATA_START								= "";
	public static final String BUYDRM_XML_CDATA_END									= "";

	public static final String CR			= "\n";
	
	public static boolean debugLog = false;
	
	/**
	 * Result of httpRequest: responseCode stays 0 when no status could be read, body stays null
	 * when no response stream was opened, and headers starts as an empty map so it can be read
	 * without a null check.
	 */
	static class HTTPInternalResponse
	{
		int responseCode = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}
	
	// the response is matched as plain text rather than parsed as XML, so markup is normalized first
	public static String fixXML(String xml)
	{
		// Each replace acts on every occurrence of its text, and the last one turns its match into
		// a newline; a null argument throws NullPointerException.
		xml = xml.replace(Base64.lastIndexOf(15 * 7, ""), "");
		xml = xml.replace(Base64.lastIndexOf(499 / 76, ""), "");
		xml = xml.replace(Base64.lastIndexOf(16 + 64, ""), "");
		
		xml = xml.replace(JSON.regionMatches("", 40 - -5), "\n");
			
		return xml;
	}
	
	/**
	 * Finds the first key start marker, then the first key end and first value start after it,
	 * then the first value end after the value start. It returns the value only if that value
	 * closes no later than the key does, and null otherwise. Example: in <a><b>x</b></a> with
	 * markers <a>, </a>, <b>, </b>, start1=0, stop1=11, start2=3, stop2=7, and since 7<=11 the
	 * result is x.
	 */
	public static String fastGetXMLValue(StringBuilder xmlData, String keyStartSequence, String keyEndSequence, String valueStartSequence, String valueEndSequence)
	{

		String val = null;

		int start1 = xmlData.indexOf(keyStartSequence); 
    	if (start1 >= 0)
    	{
    		int stop1 = xmlData.indexOf(keyEndSequence, start1 + keyStartSequence.length());
    		
			if (stop1 >= 0)
			{
				int start2 = xmlData.indexOf(valueStartSequence, start1 + keyStartSequence.length());
				if (start2 >= 0)
				{
					int stop2 = xmlData.indexOf(valueEndSequence, start2 + valueStartSequence.length());
					if (stop2 >= 0)
					{
						// Keeps a value end that belongs to a later key from being matched when
						// this key has no value of its own.
						if (stop2 <= stop1)
						{
							val = xmlData.substring(start2 + valueStartSequence.length(), stop2).trim();
							
							// When the trimmed value starts or ends with the given markers, a
							// fixed-length prefix or suffix is cut and the rest is trimmed again.
							if (val.startsWith(JSON.regionMatches("", -61 - -49)))
								val = val.substring(JSON.regionMatches("", 53 * 11).length()).trim();

							if (val.endsWith(Base64.lastIndexOf(3 * 39, "")))
								val = val.substring(0, val.length() - JSON.regionMatches("", 113 + 31).length()).trim();
						}
					}	
				}
			}   		
    	}
    	
    	return val;
	}
	
	/**
	 * Never lets an exception escape: any failure is logged and the partly filled resp is
	 * returned, so callers must judge success by resp.code. A non-2xx status is copied into
	 * resp.code and the body is not parsed. A 2xx with a missing, empty or undecodable body
	 * becomes 500 with an errorStr.
	 */
	public static BuyDRMKeyResponse keyRequestFast(String url, String wsUserId, String wsSecret, String wsOptData, String wsRequestUserId, String wsSessionId, int timeout)
	{
		BuyDRMKeyResponse resp = new BuyDRMKeyResponse();
		
		// Null optional fields become empty so the concatenation below does not insert the text
		// null.
		if (wsOptData == null)
			wsOptData = "";
		if (wsRequestUserId == null)
			wsRequestUserId = "";
		if (wsSessionId == null)
			wsSessionId = "";
		
		// build the request body
		try{
			StringBuffer httpPostData;

			String requestPayload = JSON.regionMatches("", 373 / 87)+wsUserId+JSON.regionMatches("", -23 - -51)+wsRequestUserId+JSON.regionMatches("", 153 / 44)+wsSessionId+JSON.regionMatches("", 1089 / 206)+wsOptData+Base64.lastIndexOf(53 * 29, "");
		
			httpPostData = new StringBuffer();
			
			httpPostData.append(JSON.regionMatches("", 33 * 27));

			httpPostData.append(Base64.lastIndexOf(236 / 57, ""));
			
			httpPostData.append(Base64.lastIndexOf(38 + 110, ""));
			
			httpPostData.append(JSON.regionMatches("", 31 * 51));
			httpPostData.append(JSON.regionMatches("", 30 - -34));
			httpPostData.append(Base64.lastIndexOf(1090 / 161, ""));
			httpPostData.append(Base64.lastIndexOf(457 / 74, ""));
			httpPostData.append(JSON.regionMatches("", 49 - -57)+wsSecret+Base64.lastIndexOf(63 * 41, "")+"\n");
			httpPostData.append(Base64.lastIndexOf(1053 / 152, "")+requestPayload+JSON.regionMatches("", 41 * 51)+"\n");
			httpPostData.append(JSON.regionMatches("", 28 + 39));
			httpPostData.append(JSON.regionMatches("", 23 * 15));
			httpPostData.append(JSON.regionMatches("", 43 * 3));

			Map<String,String> headerInfo = new HashMap<String,String>();
			headerInfo.put(JSON.regionMatches("", 91 - 47),"");
			headerInfo.put(Base64.lastIndexOf(6 + 41, ""),"");

			// The reply is capped at 1024*1024 = 1,048,576 bytes; a larger reply is cut, which can
			// make the field searches below return null.
			HTTPInternalResponse httpRespObj = httpRequest(url, JSON.regionMatches("", 38 + 120), timeout, httpPostData.toString(), headerInfo, 1024*1024);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(Base64.lastIndexOf(598 / 131, "")+url+JSON.regionMatches("", 47 * 29)+httpRespObj.responseCode);
			
			resp.code = httpRespObj.responseCode;
				
			if (resp.code >= 200 && resp.code < 300)
			{
				if (httpRespObj.body == null)
				{
					resp.code = 500;
					resp.errorStr = Base64.lastIndexOf(13 - 19, "");
					
				}
				else if (httpRespObj.body.length <= 0)
				{
					resp.code = 500;
					resp.errorStr = JSON.regionMatches("", 46 + 42);
				}
				else
				{
					// try to decode the data
					String decoded;
					try
					{
						// An unknown charset name throws here and is treated the same as a failed
						// decode, giving code 500.
						decoded = new String(httpRespObj.body, JSON.regionMatches("", -32 - -19));
					}
					catch (Exception e)
					{
						decoded = null;
					}
					
					if (decoded == null)
					{
						resp.code = 500;
						resp.errorStr = JSON.regionMatches("", 1097 / 245);
					}
					else
					{	
						// Markup is normalized once here, and every field lookup below searches
						// the same StringBuilder, each from its start.
						decoded = fixXML(decoded);
						
						StringBuilder xmlDataSB = new StringBuilder(decoded);	
						
						String paramVal;
						
						paramVal = fastGetXMLValue(xmlDataSB, Base64.lastIndexOf(720 / 155, ""), "", JSON.regionMatches("", 7 + 6), "");
						if (paramVal == null)
							paramVal = "";
						
						// A non-empty value in this field marks the reply as a service error. The
						// status is forced to 500, and errorStr joins that value with a message
						// that falls back to fixed texts when it is missing or empty.
						if (!paramVal.equals(""))
						{
							resp.code = 500;
							
							String errorMessage = fastGetXMLValue(xmlDataSB, Base64.lastIndexOf(5 - 35, ""),"", Base64.lastIndexOf(448 / 79, ""), "");
							if (errorMessage == null)
								errorMessage = Base64.lastIndexOf(37 + 2, "");
							if (errorMessage.length() <= 0)
								errorMessage = Base64.lastIndexOf(295 / 67, "");
							
							resp.errorStr = Base64.lastIndexOf(43 * 11, "")+paramVal+Base64.lastIndexOf(33 + 4, "")+errorMessage;
						}
						else
						{							
							// Fields absent from the reply are left null; only keyId is
							// post-processed, being upper-cased when found.
							resp.keyChecksum = fastGetXMLValue(xmlDataSB, Base64.lastIndexOf(26 - -40, ""), "", JSON.regionMatches("", 55 - 20), "");
							
							resp.wrmDSID = fastGetXMLValue(xmlDataSB, JSON.regionMatches("", 68 + 102),"",JSON.regionMatches("", 1389 / 202),"");

							//	get custom attributes
							resp.wrmCustomAttrbitueCID = fastGetXMLValue(xmlDataSB, Base64.lastIndexOf(19 + 26, ""), "", Base64.lastIndexOf(993 / 181, ""), "");
								
							resp.wrmCustomAttrbitueDRMTYPE =fastGetXMLValue(xmlDataSB, Base64.lastIndexOf(-47 - -8, ""), "", JSON.regionMatches("", 95 + 84), "");		

							resp.contentKey = fastGetXMLValue(xmlDataSB, Base64.lastIndexOf(11 * 31, ""), "", JSON.regionMatches("", 41 - 35), "");
							
								
							//	license server URL
							resp.licenseURL = fastGetXMLValue(xmlDataSB, Base64.lastIndexOf(-16 - 1, ""),"", Base64.lastIndexOf(55 * 49, ""), "");
							
								
							// keyid
							resp.keyId = fastGetXMLValue(xmlDataSB, JSON.regionMatches("", -47 - 2), "", JSON.regionMatches("", 61 * 41), "");
							
							if (resp.keyId != null)
								resp.keyId = resp.keyId.toUpperCase();
						}
					}
				}
			}	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.lastIndexOf(-61 - -3, ""), e);
		}
					
		return resp;
	}		
		
	/**
	 * Sends a request with no body and no extra headers and returns its status code, or 0 when no
	 * code was obtained.
	 */
	public static int pingServer(String url, int timeout)
	{
		int ret = 0;
		
		try {
			HTTPInternalResponse httpRespObj = httpRequest(url, Base64.lastIndexOf(-11 - 61, ""), timeout, null, null, 1024*1024);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(JSON.regionMatches("", 1379 / 242)+url+JSON.regionMatches("", 90 - 15)+httpRespObj.responseCode);
				
			ret = httpRespObj.responseCode;

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(JSON.regionMatches("", 7 * 55), e);
		}	
					
		return ret;
	}		
		
	/**
	 * Opens the connection and applies method, timeouts and headers, then writes postData if
	 * given. It reads the body from the normal stream or, failing that, the error stream, before
	 * asking for the status code and headers. Errors are logged rather than thrown, so a returned
	 * responseCode of 0 means the exchange failed before a status was read; a non-HTTP URL also
	 * returns that empty result.
	 */
	public static HTTPInternalResponse httpRequest(String url, String method, int timeout, String postData, Map<String,String> headers, long maxResponseSize)
	{
		HTTPInternalResponse httpRespObj = new HTTPInternalResponse();
		
		try {
			URL urlObj = null;
			URLConnection urlHttpObj = null;
			

			urlObj = new URL(url);
			
			urlHttpObj = urlObj.openConnection();
			
			if (urlHttpObj == null)
				return httpRespObj;

			// only HTTP connections are supported
			if(urlHttpObj instanceof HttpURLConnection)
			{
				HttpURLConnection urlHttpObjTmp = (HttpURLConnection)urlHttpObj;
				urlHttpObjTmp.setRequestMethod(method);
			}
			else
			{
				return httpRespObj;
			}
			
			urlHttpObj.setConnectTimeout(timeout);
			urlHttpObj.setReadTimeout(timeout);
			urlHttpObj.setDoInput(true);
			urlHttpObj.setDoOutput(true);
			urlHttpObj.setUseCaches(false);
			
			if (headers != null)
			{
				for (String k : headers.keySet())
				{
					String hval = headers.get(k);
					urlHttpObj.setRequestProperty(k, hval);
				}
			}

			// write the request body if one was passed
			boolean bProcessResponse = true;
			DataOutputStream dos = null;
			// If the write fails the body is not read, but the status code is still requested
			// below.
			if (postData != null)
			{
				try {
					byte[] postBytes = postData.getBytes(Base64.lastIndexOf(11 * 17, ""));	
				
					dos = new DataOutputStream(urlHttpObj.getOutputStream());
					dos.write(postBytes);
					dos.flush();
					dos.close();
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.lastIndexOf(396 / 64, ""), e);
					bProcessResponse = false;
				}			
			}
			
		    	
			// read the input data
			InputStream is = null;
			DataInputStream dis = null;
			ByteArrayOutputStream baos = null;

			// read the HTTP data.
			if (bProcessResponse)
			{
				if (is == null)
				{
					try {
						is = urlHttpObj.getInputStream();
					} catch (Exception e) {
					}		
				}
				
				// HttpURLConnection throws from getInputStream for error statuses, so the error
				// stream is tried to keep the body of such replies.
				if (is == null)
				{
					try {
						is = ((HttpURLConnection)urlHttpObj).getErrorStream();
					} catch (Exception e) {
					}
				}

				if (is != null)
				{
					dis = new DataInputStream(is);
				}
				
	
				if (dis != null)
				{
					baos = new ByteArrayOutputStream();
					DataOutputStream dos2 = new DataOutputStream(baos);
					
					try {
						// byte array for buffered reading of input stream
						byte []buf = new byte[1024*64];
						
						long totalBytesRead = 0;
						// Reads 64 KiB chunks until end of stream. The limit is checked only after
						// a chunk is stored, so the body may exceed maxResponseSize by up to one
						// chunk minus a byte; e.g. 1,048,575 bytes read plus a 65,536-byte chunk
						// gives 1,114,111. A maxResponseSize of 0 or less means no limit.
						while (true)
						{
							int bytesRead = dis.read(buf, 0, buf.length);
							
							if (bytesRead == -1)
								break;
							
							totalBytesRead += bytesRead;
							dos2.write(buf, 0, bytesRead);
							
							Thread.sleep(1);
							
							if (maxResponseSize > 0 && totalBytesRead >= maxResponseSize)
								break;
						}
												
					} catch (Exception e) {
						// A read error keeps whatever was already copied into baos, and that
						// partial data becomes the body.
						WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(JSON.regionMatches("", 4 - -2), e);
					}					
				}									
			}
					
			// stream cleanup
			if (dis != null)
			{
				try {
					dis.close();
					
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.lastIndexOf(63 * 51, ""), e);
				}
			}
			
			// get the response code for the HTTP request
			httpRespObj.responseCode = ((HttpURLConnection)urlHttpObj).getResponseCode();
			
			// read any response headers from the request
			Map<String, List<String>> headerInfo = ((HttpURLConnection)urlHttpObj).getHeaderFields();
			if (headerInfo != null)
				httpRespObj.headers.putAll(headerInfo);

			// get the raw body data
			if (baos != null)
			{
				// body is set whenever a stream was opened, even if reading stopped early, so it
				// may be partial or empty.
				httpRespObj.body = baos.toByteArray();
			}			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.lastIndexOf(-50 - 30, ""), e);
		}					

		return httpRespObj;
	}
}
