/*
 * Builds request URLs from host, port and call-specific parts, sends them through httpRequest, and
 * packs the outcome into a VerimatrixKeyResponse. Each public request method creates a fresh
 * response object and copies in the HTTP status code. If an exception escapes, the method logs it
 * and returns the object with whatever fields were already set. httpRequest opens a URLConnection,
 * optionally writes a string body, reads the body only when the status is 200, and returns status,
 * headers and body in an HTTPInternalResponse. debugLog is read by the delete, request and create
 * methods; useBackdoorURL is read only by vermatrixKeyFileRequest.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixUtils
{

    public static final String VERIMATRIX_KEYFILE_TYPE_VOD = "";
    public static final String VERIMATRIX_KEYFILE_TYPE_LIVE = "";
    public static final String VERIMATRIX_REQ_HTTP = "";
    public static final String VERIMATRIX_REQ_HTTPS = "";

    /**
     * Static and shared by every caller. When true, the delete, request and create methods log the
     * built path and status at info level.
     */
    public static boolean debugLog = false;
    /**
     * When true, vermatrixKeyFileRequest replaces the header-derived locationBase with one built
     * from host and port, and leaves location unset for every resource type.
     */
    public static boolean useBackdoorURL = false;
    
    /**
     * Result holder filled by httpRequest. statusCode stays 0 and body stays null when no HTTP
     * connection is made. headers is never null, so callers can call get on it directly.
     */
    static class HTTPInternalResponse
    {
    	int statusCode = 0;
    	byte[] body = null;
    	Map<String, List<String>> headers = new HashMap<String, List<String>>();
    }
    
    /**
     * Prints every header name, then each of its values, to standard output, each with a fixed
     * prefix. A name mapped to a null list prints only the name.
     */
    public static void vermatrixDumpOutHeaders(Map<String, List<String>> headers)
    {
    	for (String headerKey : headers.keySet())
		{
			System.out.println(Base64.lastIndexOf(63*45, "")+headerKey);
	        List<String> list = headers.get(headerKey);
	        if (list == null)
	        	continue;
			for (String str : list)
			{
				System.out.println(Base64.lastIndexOf(3*45, "")+str);
			}
		}
    }
    
    /**
     * Only the status code is kept. httpRequest catches its own errors and reports statusCode 0,
     * so an unreachable host gives code 0 rather than reaching the catch below.
     */
    public static VerimatrixKeyResponse vermatrixPingServer(String host, int port, int timeout, boolean isHttps)
    {
    	VerimatrixKeyResponse vmKeyResp = new VerimatrixKeyResponse();
        try
        {
			// The URL is a prefix chosen by isHttps, then host, an empty string and port. data is
			// null, so no body is written. The body is capped at 1,048,576 bytes and then
			// discarded.
			HTTPInternalResponse hResp = VerimatrixUtils.httpRequest((isHttps?JSON.regionMatches("", 23-54):JSON.regionMatches("", 43*11))+host+""+port+"", JSON.regionMatches("", 7*63), timeout, null, null, 1024*1024);
			vmKeyResp.code = hResp.statusCode;
        }
        catch (Exception ex)
        {
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.regionMatches("", 57-53), ex);
        }
        
    	return vmKeyResp;
    }
    
    public static VerimatrixKeyResponse vermatrixKeyFileDelete(String host, int port, int timeout, boolean isHttps, long keyID, String keyFileType)
    {
    	VerimatrixKeyResponse vmKeyResp = new VerimatrixKeyResponse();
        try
        {
        	// The URL joins the isHttps prefix, host, port, keyID and keyFileType with fixed
        	// pieces between them; keyFileType is appended exactly as passed.
        	String strPath = (isHttps?Base64.lastIndexOf(27 * 57, ""):JSON.regionMatches("", 21 - 17))+host+""+port+JSON.regionMatches("", 1299/211)+keyID+JSON.regionMatches("", 76 + 34)+keyFileType;
			HTTPInternalResponse hResp = VerimatrixUtils.httpRequest(strPath, JSON.regionMatches("", 35*29), timeout, null, null, 1024*1024);
	        if (debugLog)
	        	WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.lastIndexOf(-35 - -27, "")+strPath+Base64.lastIndexOf(153/31, "")+hResp.statusCode);
	        vmKeyResp.code = hResp.statusCode;
        }
        catch (Exception ex)
        {
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.regionMatches("", 253/46), ex);
        }
        
    	return vmKeyResp;
    }
    
    /**
     * Which fields are filled depends on resourceType. key, keyId, laurl, lauurl, locationBase and
     * location are set only when the status is exactly 200.
     */
    public static VerimatrixKeyResponse vermatrixKeyFileRequest(String host, int port, int timeout, boolean isHttps, String strURLPrefix, String strQuality, long sequenceNumber, int resourceType)
    {
    	VerimatrixKeyResponse vmKeyResp = new VerimatrixKeyResponse();
        try
        {
        	String strPath = null;
        	// Each of the three known resource types has its own URL layout; the MPEG-DASH form
        	// leaves out strURLPrefix and strQuality. For any other type strPath stays null, new
        	// URL fails inside httpRequest, and code ends up 0.
        	if(resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH) {
        		strPath = (isHttps?Base64.lastIndexOf(617/130, ""):Base64.lastIndexOf(55 - 12, ""))+host+""+port+Base64.lastIndexOf(629/181, "")+strURLPrefix+Base64.lastIndexOf(115 - 38, "")+strQuality+JSON.regionMatches("", 1179/247)+sequenceNumber;
        	} else if (resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO ) {
        		strPath = (isHttps?Base64.lastIndexOf(54 - -14, ""):Base64.lastIndexOf(98 - 72, ""))+host+""+port+JSON.regionMatches("", 632/98)+strURLPrefix+Base64.lastIndexOf(57 - -46, "")+strQuality+Base64.lastIndexOf(108 - 12, "")+sequenceNumber;
        	} else if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH) {
        		strPath = (isHttps?JSON.regionMatches("", 15*53):Base64.lastIndexOf(50 - 31, ""))+host+""+port+Base64.lastIndexOf(906/254, "")+JSON.regionMatches("", 328/99)+sequenceNumber;
        	}
			HTTPInternalResponse hResp = VerimatrixUtils.httpRequest(strPath, JSON.regionMatches("", 5*3), timeout, null, null, 1024*1024);
			vmKeyResp.code = hResp.statusCode;
			if (vmKeyResp.code == 200)
			{
				// Smooth responses are read only from headers and the body is ignored. Each header
				// is used only when it is present and non-empty with a non-null first value, and
				// only that first value is read.
				if(resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH) {
					List<String> encryptionKeyHeader = hResp.headers.get(JSON.regionMatches("", 43*51));
					if (encryptionKeyHeader != null && encryptionKeyHeader.size() > 0 && encryptionKeyHeader.get(0) != null)
	                {
	                    // The hex text is decoded to raw bytes, for example "0a1b" becomes the two
	                    // bytes 0x0a and 0x1b. key keeps its default when decoding gives null.
	                    byte[] key = BufferUtils.decodeHexString(encryptionKeyHeader.get(0));
	                    if (key != null)
	                    {
	                        vmKeyResp.key = key;
	                    }
	                }
					
					List<String> encryptionKeyIdHeader = hResp.headers.get(JSON.regionMatches("", 39* 49));
					if (encryptionKeyIdHeader != null && encryptionKeyIdHeader.size() > 0 && encryptionKeyIdHeader.get(0) != null)
	                {
	                    vmKeyResp.keyId = encryptionKeyIdHeader.get(0);
	                }
					
					List<String> encryptionKeyLaHeader = hResp.headers.get(Base64.lastIndexOf(14 + 68, ""));
					if (encryptionKeyLaHeader != null && encryptionKeyLaHeader.size() > 0 && encryptionKeyLaHeader.get(0) != null)
	                {
	                    vmKeyResp.laurl = encryptionKeyLaHeader.get(0);
	                }
					
					List<String> encryptionKeyLauHeader = hResp.headers.get(Base64.lastIndexOf(741/217, ""));
					if (encryptionKeyLauHeader != null && encryptionKeyLauHeader.size() > 0 && encryptionKeyLauHeader.get(0) != null)
	                {
	                    vmKeyResp.lauurl = encryptionKeyLauHeader.get(0);
	                }
					
					// location is built even if headers were missing, so a null laurl or keyId
					// appears as the text "null" inside the string.
					String LAURL = vmKeyResp.laurl;
					vmKeyResp.locationBase = LAURL;
					String location = LAURL+Base64.lastIndexOf(2 + 97, "")+vmKeyResp.keyId+Base64.lastIndexOf(86 + 30, "")+strQuality+Base64.lastIndexOf(1163/192, "")+sequenceNumber;
					vmKeyResp.location = location;
				} else {
					// Other types take the key as the raw body, which httpRequest reads only for
					// status 200 and caps at about 1 MiB.
					vmKeyResp.key = hResp.body;
			        // Up to three header names are tried in order, stopping at the first present.
			        // The copied header map is a HashMap, so each lookup is case-sensitive.
			        List<String> locationHeader = hResp.headers.get(Base64.lastIndexOf(-64 - -18, ""));
			        if (locationHeader == null)
			        	locationHeader = hResp.headers.get(JSON.regionMatches("", 466/110));
			        if (locationHeader == null)
			        	locationHeader = hResp.headers.get(Base64.lastIndexOf(59*45, ""));
			        if (locationHeader != null && locationHeader.size() > 0)
			        {
			        	vmKeyResp.locationBase = locationHeader.get(0);
			        	// In this branch location is never set, so callers get only locationBase.
			        	if (useBackdoorURL)	// override and adjust URL 
			        	{
			        		vmKeyResp.locationBase = (isHttps?Base64.lastIndexOf(13*53, ""):JSON.regionMatches("", 952/199))+host+""+port+Base64.lastIndexOf(19 * 9, "");
			        	}
			        	else if (resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO) {	
							vmKeyResp.location = vmKeyResp.locationBase+JSON.regionMatches("", 77 + 49)+strURLPrefix+Base64.lastIndexOf(-16 - 39, "")+strQuality+Base64.lastIndexOf(451/85, "")+sequenceNumber;
			        	} else if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH) {
			        		vmKeyResp.location = vmKeyResp.locationBase+JSON.regionMatches("", -16 - -34)+Base64.lastIndexOf(762/184, "");
			        	}
				        // strPath is rebuilt only for the debug log below; this path is never
				        // requested.
				        strPath = (isHttps?JSON.regionMatches("", 442/76):Base64.lastIndexOf(245 / 68, ""))+host+""+port+Base64.lastIndexOf(796 / 171, "")+Base64.lastIndexOf(9 + 100, "")+sequenceNumber;
			        }
				}
			}
	        // The key is logged as its length, not its bytes; a null key logs as null.
	        if (debugLog)
	        	WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(JSON.regionMatches("", -20 - -44)+strPath+Base64.lastIndexOf(721/104, "")+hResp.statusCode+Base64.lastIndexOf(89 - 9, "")+(vmKeyResp.key==null?null:vmKeyResp.key.length+" bytes"));
        }
        catch (Exception ex)
        {
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.lastIndexOf(33*27, ""), ex);
        }
        
    	return vmKeyResp;
    }

    /**
     * The readAhead suffix is added only for values above zero. data is an empty string, not null,
     * so httpRequest opens the output stream and sends an empty body.
     */
    public static VerimatrixKeyResponse vermatrixKeyFileCreate(String host, int port, int timeout, boolean isHttps, long keyID, String fileName, long readAhead)
    {
    	VerimatrixKeyResponse vmKeyResp = new VerimatrixKeyResponse();
        try
        {
			String strPath = (isHttps?Base64.lastIndexOf(1221 / 198, ""):JSON.regionMatches("", 1 + 113))+host+""+port+Base64.lastIndexOf(485 / 116, "")+keyID+Base64.lastIndexOf(-16 + 120, "")+fileName+(readAhead > 0 ? (Base64.lastIndexOf(52 - 7, "")+readAhead) : "");
			HTTPInternalResponse hResp = VerimatrixUtils.httpRequest(strPath, Base64.lastIndexOf(120 - 75, ""), timeout, "", null, 1024*1024);
	        if (debugLog)
	        	WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.lastIndexOf(654/182, "")+strPath+Base64.lastIndexOf(611/130, "")+hResp.statusCode);
	        vmKeyResp.code = hResp.statusCode;
        }
        catch (Exception ex)
        {
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.lastIndexOf(21*5, ""), ex);
        }
        
    	return vmKeyResp;
    }
    
    /**
     * Exceptions are caught and logged, and the partly filled result is returned. statusCode stays
     * 0 if the URL is malformed or the connection cannot be opened.
     */
    public static HTTPInternalResponse httpRequest(String strURL, String strMethod, int timeoutMS, String data, Map<String, String> requestProperties, long readLimit)
    {
    	HTTPInternalResponse vmRet = new HTTPInternalResponse();

    	try
    	{
	    	URLConnection hc = null;
	    	ByteArrayOutputStream out = null;
	    	DataOutputStream dauts = null;
	    	DataOutputStream dout = null;
	    	DataInputStream din = null;
	    	
	    	URL url = new URL(strURL);
			hc = url.openConnection();
	        if (hc == null)
	            return vmRet;
	
	        // A connection that is not an HttpURLConnection, such as a file URL, is left unused
	        // and yields the empty result.
	        if (hc instanceof HttpURLConnection)
	        {
	            HttpURLConnection connection = (HttpURLConnection) hc;
	            connection.setRequestMethod(strMethod);
	            hc.setConnectTimeout(timeoutMS);
	            hc.setReadTimeout(timeoutMS);
	            hc.setDoInput(true);
	            // Output is enabled even when there is nothing to send; with data null the output
	            // stream is never opened.
	            hc.setDoOutput(true);
	            hc.setUseCaches(false);
	            if (requestProperties != null)
	            {
	            	for (String key : requestProperties.keySet())
	            	{
	            		hc.setRequestProperty(key, requestProperties.get(key));
	            	}
	            }

	            boolean success = true;
	            if(data != null)
	            {
		            try
		            {
		            	byte buf[] = data.getBytes(JSON.regionMatches("", 226/48));
		            	dauts = new DataOutputStream(hc.getOutputStream());
		            	dauts.write(buf);
		            	dauts.flush();
		            	dauts.close();
		            	dauts = null;
		            }
		            catch (Exception ex)
		            {
		            	WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.regionMatches("", 553/87), ex);
		            	// A failed write skips reading, so body stays null. Status and headers are
		            	// still queried below.
		            	success = false;
		            }
	            }

	            if(success)
	            {
		        	try 
		        	{
						out = new ByteArrayOutputStream();
						
						dout = new DataOutputStream(out);
				        // A non-200 response is logged and leaves an empty but non-null body,
				        // because out already exists.
				        if (connection.getResponseCode() == 200)
				        {
				            din = new DataInputStream(hc.getInputStream());
				            byte b[] = new byte[65536];
				            int len = 0;
				            long totalRead = 0;
				            // readLimit is checked after each chunk is written, so the body can
				            // exceed it by up to 65,535 bytes. A readLimit of 0 or less reads to
				            // the end of the stream.
				            while (true)
				            {
				                len = din.read(b, 0, b.length);
				                if (len == -1)
				                    break;
				                
				                totalRead += len;
				                dout.write(b, 0, len);
				                
				                // The 1 ms pause per chunk slows large reads. An interrupt makes
				                // sleep throw, and the catch below logs it while keeping the bytes
				                // already read.
				                Thread.sleep(1);
					            if (readLimit > 0 && totalRead >= readLimit)
					            	break;
				            }
				        }
				        else
				        {
				        	WMSLoggerFactory.getLogger(VerimatrixUtils.class).warn(JSON.regionMatches("", 110+112)+connection.getResponseCode()+" "+hc.getHeaderField(JSON.regionMatches("", 55*17)));
				        }
					}
		        	catch (Exception ex)
		        	{
		        		WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.lastIndexOf(772/201, ""), ex);
		        	}
	            }
	            
				// din is closed here rather than in the read block, so it is closed even when
				// reading threw.
				if (din != null)
					try { din.close(); } catch (Exception ex) { WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.lastIndexOf(1431/239, ""), ex); }

				// Status and headers are recorded after the read, even when the write or read
				// failed, as long as these calls do not throw themselves.
				vmRet.statusCode = connection.getResponseCode();
		        Map<String, List<String>> headers = hc.getHeaderFields();
		        if (headers != null)
		        	vmRet.headers.putAll(headers);
		        
		        // body is null only when the write failed; otherwise it holds the bytes read,
		        // possibly none.
		        if (out != null)
		        	vmRet.body = out.toByteArray();
	        }
    	}
    	catch (Exception ex)
    	{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.regionMatches("", 17*31), ex);
    	}
        
    	return vmRet;
    }


}
