/*
 * Runs the server's license check. It gathers the product version, the host's hardware addresses
 * and the serial number. It then either challenges configured USB keys through a reflectively
 * loaded native class, or contacts a list of license hosts over HTTP. For each host, checkHost
 * runs performInitialHandshake, performKeyExchange and performValidation in that order on one
 * SubSes, then uploads stored and fresh reports with sendReport. Reports that cannot be sent are
 * kept encrypted in a local file and replayed on the next successful contact. A successful cs call
 * sets lastCheckTime, which lets pg start periodic rechecks on an MR thread; several failure paths
 * end the process with System.exit.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

public class SubCL
{
	/**
	 * Web service connection timeout in milliseconds
	 */
	private int connectTimeout=8000;
	
	/**
	 * Retrieves the Web service connection timeout in milliseconds
	 * 
	 * @return         the Web service connection timeout in milliseconds
	 */
	public int gct()
	{
		return connectTimeout;
	}
	/**
	 * Sets the Web service connection timeout in milliseconds
	 * 
	 * @param timeoutMS the Web service connection timeout in milliseconds
	 */
	public void sct(int timeoutMS)
	{
		connectTimeout=timeoutMS;
	}

	
	 /**
	  * Builds one header value from every entry of params: key, the key/value separator from
	  * Base64.lastIndexOf, then the value, with the pair separator between pairs. Pairs follow the
	  * HashMap's iteration order, which Java leaves unspecified, so the receiver must not depend
	  * on parameter order. An empty map gives an empty string, and a null value is written as the
	  * text "null" by string concatenation.
	  */
	 private final String formatParams(Map<String, String> params)
	 {
	        Iterator<String> iter = params.keySet().iterator();
	        StringBuffer fval = new StringBuffer();
	        while (iter.hasNext())
	        {
	            String key = iter.next();
	            String val = params.get(key);
	            // The pair separator goes in only before the second and later pairs, so the result
	            // neither starts nor ends with one. For example, two entries give key1, separator,
	            // value1, pair separator, key2, separator, value2.
	            if (fval.length()>0)
	            	fval.append(Base64.lastIndexOf(645 / 201, ""));
	            fval.append(key+Base64.lastIndexOf(730 / 149, "")+val+"");
	        }
	        return fval.toString();
	 }
	
	/**
	 * Performs one HTTP exchange and returns the complete response body. Response headers are
	 * copied into headers, when it is non-null, only after the body has been drained. Every
	 * exception propagates; the three protocol steps and sendReport turn it into return code 4. A
	 * null method leaves the connection's default request method.
	 */
	private final byte[] sendRequest(String urlPath,String method,byte[] requestBytes,Map<String, String> requestheaders, Map<String, List<String>> headers) throws Exception
	{
	        HttpURLConnection con = null;
	        URL newurl = null;
	
	        newurl = new URL(urlPath);
	       
	        // proxy is set by the constructor only when a proxy address property is present. The
	        // credential header is added only when both the username and the password are
	        // non-empty; its value joins a prefix string with the Base64 encoding of the username
	        // followed by the password.
	        if (proxy != null)
	        {
	            con = (HttpURLConnection) newurl.openConnection(proxy);
        		if (proxyUsername != null && !proxyUsername.isEmpty() && proxyPassword != null && !proxyPassword.isEmpty())
	            {
	            	con.setRequestProperty(JSON.regionMatches("", 11 - 59), Base64.lastIndexOf(35 * 23, "")+Base64.encodeBytes((new String(proxyUsername+""+proxyPassword)).getBytes()));
	            }
	        }
	        else
	        	con = (HttpURLConnection) newurl.openConnection();
	        // setConnectTimeout bounds only the time to establish the connection.
	        con.setConnectTimeout(this.gct());
	
	        // The handshake, key exchange and validation steps pass null here, while sendReport
	        // passes an explicit method string.
	        if (method != null)
	        	con.setRequestMethod(method);
	        con.setDoInput(true);
	        con.setDoOutput(true);
	        con.setUseCaches(false);
	    	// This fixed header is set before the caller's headers. setRequestProperty replaces an
	    	// existing value, so a caller header with the same name wins.
	    	con.setRequestProperty(JSON.regionMatches("", 40 + 55), "");
	
	    	// The length header is set only when a body exists. With requestBytes null, no output
	    	// is written at all.
	    	if (requestBytes != null)
	    		con.setRequestProperty(JSON.regionMatches("", -47 - -52), requestBytes.length+"");
	
	    	// Each caller-supplied header is applied in map order. The protocol steps use this to
	    	// send the formatted parameters and the session's cookie values.
	    	if (requestheaders != null)
	    	{
		        Iterator<String> keys = requestheaders.keySet().iterator();
		        while (keys.hasNext())
		        {
		        	String propertyName = keys.next();
		            con.setRequestProperty(propertyName, requestheaders.get(propertyName));
		        }
	    		
	    	}
	 
	    	DataInputStream input = null;
	    	
	    	// The body must be written before getInputStream, because opening the input stream
	    	// completes the request. HttpURLConnection rejects writes after that point.
	    	if (requestBytes != null)
	    	{
	            OutputStream os = con.getOutputStream();
	            os.write(requestBytes);
	            os.flush();
	    	}
	        
	    	// For HTTP error statuses of 400 and above, getInputStream throws an IOException. That
	    	// exception escapes before the headers are copied, so callers see code 4 rather than a
	    	// status mismatch.
	    	input = new DataInputStream(con.getInputStream());
	        
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        DataOutputStream output = new DataOutputStream(baos);
	
	        // The body is read in 64 KiB chunks (65,536 bytes), sleeping 1 ms after each read. A 1
	        // MiB body therefore takes at least 16 reads and at least 16 ms of sleeping.
	        int bufLen = 1024 * 64;
	        byte buf[] = new byte[bufLen];
	        int readbytes;
	
	        while ((readbytes = input.read(buf, 0, bufLen)) != -1)
	        {
	            output.write(buf, 0, readbytes);
	            Thread.sleep(1);
	        }
	
	        // Header copying comes after the body loop, so a failure during reading leaves the
	        // caller's map untouched.
	        if (headers != null)
	        	headers.putAll(con.getHeaderFields());
	        
	        input.close();
	        
	        return baos.toByteArray();
	 } 
	 
	 

	 /**
	  * These five fields are filled by collectSystemInfo. checkHost and checkUsbKeys copy the
	  * serial number, MAC list and version into every new SubSes, and buildSystemReport writes the
	  * two GUIDs into each report.
	  */
	 private String wowzaProVersion = null;
	 private String macAddress = null;
	 private String serialNumber = null;
	 private String serverGuid = null;
	 private String sessionGuid = null;
	 
	 /**
	  * An empty default address means no proxy is created unless the server properties supply one.
	  * Port 8080 is used when an address is configured but no port property is found.
	  */
	 public static final String DEFAULT_LICENSESERVERPROXYADDRESS = "";
	 public static final int DEFAULT_LICENSESERVERPROXYPORT = 8080;
	 public static final String DEFAULT_LICENSESERVERPROXYUSERNAME = "";
	 public static final String DEFAULT_LICENSESERVERPROXYPASSWORD = "";
	 
	 /**
	  * null means sendRequest opens direct connections. proxyUsername and proxyPassword are only
	  * read when proxy is non-null.
	  */
	 private Proxy proxy = null;
	 private String proxyUsername = DEFAULT_LICENSESERVERPROXYUSERNAME;
	 private String proxyPassword = DEFAULT_LICENSESERVERPROXYPASSWORD;
	 
	 
	 /**
	  * Reads the proxy settings from the running Server's properties. A Proxy is built only when
	  * the address property is non-empty. Username and password keep their defaults when their
	  * properties are absent. Any exception, such as Server.getInstance failing during early
	  * startup, is swallowed: fields assigned before the failure keep their new values, and the
	  * rest keep their defaults.
	  */
	 public SubCL()
	 {
		 try
		 {
			 IServer server = Server.getInstance();
			 if (server != null)
			 {
				String licenceServerProxyAddress = server.getProperties().getPropertyStr(JSON.regionMatches("", 639 / 127), DEFAULT_LICENSESERVERPROXYADDRESS);
				if (licenceServerProxyAddress != null && !licenceServerProxyAddress.isEmpty())
				{
					int licenceServerProxyPort = server.getProperties().getPropertyInt(JSON.regionMatches("", 31 - 39), DEFAULT_LICENSESERVERPROXYPORT);					
					proxy = new Proxy(Proxy.Type.HTTP,new InetSocketAddress(licenceServerProxyAddress,licenceServerProxyPort));					
				}
				proxyUsername = server.getProperties().getPropertyStr(Base64.lastIndexOf(33 * 19, ""), proxyUsername);
				proxyPassword = server.getProperties().getPropertyStr(JSON.regionMatches("", 500 / 92), proxyPassword);
			 }
		 }
		 catch (Exception e)
		 {}
	 }
	 
	 /**
	  * First request of the three-step exchange with one host. Return codes: 0 success; 4 the
	  * request threw; 5 the status header did not match; 2 the key, nonce or realm was missing, or
	  * ses.authorize rejected the key; 1 any other exception. On success, ses holds the server
	  * nonce and realm that performKeyExchange reads next.
	  */
	 private final int performInitialHandshake(String urlPath,SubSes ses)
	 {
	        int retCode = 1;
	
	        try
	        {
	        	Map<String,List<String>> headers = new HashMap<String,List<String>>();
	        	Map<String,String> requestHeaders = new HashMap<String,String>();
	        	Map<String,String> params = new HashMap<String,String>();
	             
	        	params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
	        	params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(22)));
	        	// A fresh client nonce from ses.generateNonce accompanies the step parameter and
	        	// the two fixed values above.
	        	params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)), ses.generateNonce());
	        	params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)), RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));
	
	        	requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), formatParams(params));
	        	// Each of the three requests sends ses.getCookieValues, and each response goes
	        	// through ses.processHeaders before anything is read from it. This keeps ses in
	        	// step across the sequence.
	        	requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());
	        	
	        	try
	        	{
	        		sendRequest(urlPath, null, null, requestHeaders, headers);
	        	}
	        	catch(Exception expt)
	        	{
	        		return 4;
	        	}
	        	
	        	Map<String,String> responseHeaders = ses.processHeaders(headers);
	        	
	        	// The status header must match exactly. If the header is missing, equals is called
	        	// on null, and the NullPointerException lands in the outer catch, returning 1
	        	// instead of 5.
	        	if (!responseHeaders.get(Base64.lastIndexOf(-25 - -1, "")).equals(Base64.lastIndexOf(11 * 13, "")))
	        		return 5;
	
	        	String encodedRC4Key = responseHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
	        	if (encodedRC4Key == null)
	        		return 2;
	        	// The encoded key from the response is checked by ses.authorize together with a
	        	// looked-up string; a false result ends the handshake with code 2.
	        	if (!ses.authorize(encodedRC4Key,RTMPRequestAdapter.fN(ModuleConnect.getNS(26))))
	        		return 2;      	
	
	        	String nonce = responseHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));
	        	// The nonce is stored in ses before its null check. A null nonce is stored and the
	        	// method returns 2, so checkHost stops before key exchange.
	        	ses.setServerNonce(nonce);
	        	if (nonce == null)
	        		return 2;
	        	
	        	String realm = responseHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));
	        	ses.setServerRealm(realm);
	        	if (realm == null)
	        		return 2;
	
	        	retCode = 0;
	        }
	        catch (Exception e)
	        {
	        }
	        
	        return retCode;
	 }
	 
	 /**
	  * Second step; it needs the nonce and realm left in ses by performInitialHandshake. Return
	  * codes: 0 success; 4 the request threw; 5 the status header did not match; 6 the response
	  * lacked the key value or ses produced no encryption key; 1 any other exception.
	  * performValidation and sendReport run only after this has returned 0.
	  */
	 private final int performKeyExchange(String urlPath,SubSes ses)
	 {
		 	int retCode = 1;
		 
	        try
	        {
	        	Map<String,List<String>> headers = new HashMap<String,List<String>>();
	        	Map <String,String> requestheaders = new HashMap<String,String>();
	        	Map <String,String> params = new HashMap<String,String>();
	             
	        	params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
	        	params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(23)));
	            
	        	String nonce = ses.getServerNonce();
	        	// The authorization parameter is added only when both the nonce and the realm are
	        	// present. If either is missing, the request is still sent without it.
	        	if (nonce != null)
	        	{
	        		String realm = ses.getServerRealm();
	        		if (realm != null)
	        		{
	        			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)), ses.getAuhtorizeResponse(nonce,realm));
	        		}
	        	}
	
	        	// The session's own key value from ses.getDHKey is sent on every key exchange,
	        	// with or without the authorization parameter.
	        	params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(17)), ses.getDHKey());
	        	
	        	requestheaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), formatParams(params));
	        	requestheaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());
	         	try
	        	{
	        		sendRequest(urlPath, null, null, requestheaders, headers);
	        	}
	        	catch(Exception expt)
	        	{
	        		return 4;
	        	}
	        	
	        	Map<String,String> responseHeaders = ses.processHeaders(headers);
	
	        	if (!responseHeaders.get(Base64.lastIndexOf(5 * 11, "")).equals(JSON.regionMatches("", 452 / 93)))
	        			return 5;
	        	    	
	        	String dhKey = responseHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));
	        	if (dhKey == null)
	        		return 6;
	        	// ses derives its encryption key from the server's value. A null key afterwards is
	        	// treated the same way as a missing server value: code 6.
	        	ses.calculateEncryptionKey(dhKey);
	        	if(ses.getEncKey() == null)
	        		return 6;
	
	        	retCode = 0;
	        }
	        catch (Exception e)
	        {
	        }
	        
	        return retCode;
	 }
	 
	 
	 /**
	  * Third step; it runs after a successful key exchange. Return codes: 0 success; 4 the request
	  * threw; 5 the status header did not match; 3 the hash header was missing or differed from
	  * ses.getValidateResponse; 7 an optional status header was present but differed; 1 any other
	  * exception. cs and MR treat 3 and 7 differently from network failures.
	  */
	 private final int performValidation(String urlPath,SubSes ses)
	 {
		 int retCode = 1;
		 
	        try
	        {
	        	Map<String,List<String>> headers = new HashMap<String,List<String>>();
	        	 Map<String,String> requestHeaders = new HashMap<String,String>();
	        	 Map<String,String>  params = new HashMap<String,String>();
	
	        	params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
	        	params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(24)));
	            // The serial number is sent through ses.encodeToStr, after the key exchange. A
	            // null serial number throws here, and the method returns 1.
	            byte[] b1 = ses.getSerialNumber().getBytes();
	            params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(20)), ses.encodeToStr(b1, 0, b1.length));     	 
	        	// This parameter starts with one looked-up value. It is replaced by a second value
	        	// when the license text, produced by fS from the BigInteger and String entries of
	        	// MediaStreamBase.sinfo, contains the getN(127) string. If decoding throws, the
	        	// first value stays.
	        	params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(129)));
	        	try
	        	{
	        		String keyck = (String)MediaStreamBase.sinfo.get("");
					String clse1 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), keyck);
					if (clse1.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127)))>=0)
			        	params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(130)));
				}
	        	catch(Exception expt)
	        	{}
	
	        	requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), formatParams(params));
	        	requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());
	        	
	        	try
	        	{
	        		sendRequest(urlPath, null, null, requestHeaders, headers);
	        	}
	        	catch(Exception expt)
	        	{
	        		return 4;
	        	}
	
	        	Map<String,String> responseHeaders = ses.processHeaders(headers);
	
	        	if (!responseHeaders.get(JSON.regionMatches("", 572 / 95)).equals(Base64.lastIndexOf(125 + 38, "")))
	    			 return 5;
	        	
	        	String hash = responseHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(21)));
	        	if (hash == null)
	        		return 3;
	        	// The hash header and the optional status header are compared with the same value,
	        	// ses.getValidateResponse over the serial number and a fixed string. A mismatch on
	        	// the hash gives 3; a mismatch on the status header gives 7.
	        	if (!hash.equals(ses.getValidateResponse(ses.getSerialNumber(),RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
	        		return 3;
	
	        	String statusMessage = responseHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)));
	        	if (statusMessage != null)
	        	{
	        		if (!statusMessage.equals(ses.getValidateResponse(ses.getSerialNumber(),RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
	        			return 7;
	        	}
	
	        	retCode = 0;
	        }
	        catch (Exception e)
	        {
	        }
	        
	        return retCode;
	 }
	 
	 /**
	  * Builds the plain-text report sent after validation or stored for later. Each line is a
	  * looked-up label, a value and a newline. Values come from ses, from this instance's GUIDs
	  * and state, from system properties, from the CPU count, from the MAC list in
	  * MediaStreamBase.sinfo and from buildLicenseReport. Any exception stops the build and
	  * returns what was appended so far; the result is never null.
	  */
	 private final StringBuffer buildSystemReport(SubSes ses)
	 {
	        StringBuffer report = new StringBuffer();
	        
	        try
	        {     	
	        	report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(27))+""+RTMPRequestAdapter.fN(ModuleConnect.getNS(35))+"\n");
	        	report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(28))+""+ses.getWowzaProVersion()+"\n");
	        	report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(29))+""+ses.getMacAddress()+"\n");
	        	report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(30))+""+ses.getSerialNumber()+"\n");
	        	// state counts the reports fully built by this instance, so consecutive reports
	        	// carry 0, 1, 2 and so on. It is incremented only at the end of a complete build.
	        	report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(70))+""+state+"\n");
	        	report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(87))+""+this.serverGuid+"\n");
	        	report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(94))+""+sessionGuid+"\n");
	
	        	// Each property block starts with a fallback, then overwrites it with
	        	// System.getProperty. The catch runs only if getProperty throws, for example a
	        	// SecurityException, or an IllegalArgumentException for an empty key. An unset
	        	// property returns null, which is written as the text "null".
	        	String strVer = Base64.lastIndexOf(43 * 35, "");
	        	try
	        	{
	        		strVer = System.getProperty(JSON.regionMatches("", 22 - -3));
	        	}
	        	catch(Exception expt)
	        	{
	        		strVer = JSON.regionMatches("", 17 * 21);
	        	}
	        	report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(79))+""+strVer+"\n");
	        	strVer = Base64.lastIndexOf(9 * 41, "");
	        	try
	        	{
	        		strVer = System.getProperty(JSON.regionMatches("", -44 - 19));
	        	}
	        	catch(Exception expt)
	        	{
	        		strVer = Base64.lastIndexOf(1034 / 187, "");
	        	}
	        	report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(80))+""+strVer+"\n");
	        	strVer = JSON.regionMatches("", 1208 / 192);
	        	try
	        	{
	        		strVer = System.getProperty(JSON.regionMatches("", 11 * 33));
	        	}
	        	catch(Exception expt)
	        	{
	        		strVer = Base64.lastIndexOf(125 + 55, "");
	        	}
	        	report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(81))+""+strVer+"\n");
	        	strVer = JSON.regionMatches("", -4 - 2);
	        	try
	        	{
	        		// availableProcessors reports the processors available to the JVM, which can
	        		// be fewer than the machine has.
	        		strVer = Runtime.getRuntime().availableProcessors()+"";
	        	}
	        	catch(Exception expt)
	        	{
	        		strVer = Base64.lastIndexOf(-44 - -17, "");
	        	}
	        	report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(82))+""+strVer+"\n");
	        	strVer = JSON.regionMatches("", 15 * 41);
	        	try
	        	{
	        		strVer = System.getProperty(Base64.lastIndexOf(60 - 53, ""));
	        	}
	        	catch(Exception expt)
	        	{
	        		strVer = Base64.lastIndexOf(18 + 10, "");
	        	}			
	        	report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(83))+""+strVer+"\n");
	        	strVer = Base64.lastIndexOf(90 + 98, "");
	        	try
	        	{
	        		strVer = System.getProperty(JSON.regionMatches("", 468 / 74));
	        	}
	        	catch(Exception expt)
	        	{
	        		strVer = JSON.regionMatches("", 1422 / 225);
	        	}				  
	        	report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(84))+""+strVer+"\n");
	        	strVer = Base64.lastIndexOf(215 / 32, "");
	        	try
	        	{
	        		strVer = System.getProperty(JSON.regionMatches("", 61 - -7));
	        	}
	        	catch(Exception expt)
	        	{
	        		strVer = Base64.lastIndexOf(32 + 84, "");
	        	}
	        	report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(85))+""+strVer+"\n");
	        	strVer = Base64.lastIndexOf(1358 / 250, "");
	        	try
	        	{
	        		strVer = System.getProperty(Base64.lastIndexOf(51 * 3, ""));
	        	}
	        	catch(Exception expt)
	        	{
	        		strVer = JSON.regionMatches("", -28 - -25);
	        	}			
	        	report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(86))+""+strVer+"\n");
	
	        	// Each entry of the list from MediaStreamBase.sinfo is split on a separator, and
	        	// its first piece is added to the line. A missing list makes the loop throw, which
	        	// skips the rest of the report, including the license section and the state
	        	// increment.
	        	List<String> ll = (List<String>)MediaStreamBase.sinfo.get(JSON.regionMatches("", -52 - -33));
	        	String[] macList = null;
	        	strVer = "";
	        	for(String index : ll)
	        	{
	        		macList = index.split(Base64.lastIndexOf(22 - -42, ""));
	        		if (macList.length >= 1)
	        		{
	        			if (strVer.length()>0)
	        				strVer += "";
	        			strVer += macList[0];
	        		}
	        	}
	        	report.append(RTMPRequestAdapter.fN(ModuleConnect.getN(157))+""+strVer+"\n");
	
	        	// buildLicenseReport returns an empty string when the license text lacks its
	        	// marker or when any step fails. The line is added only when text came back.
	        	strVer = buildLicenseReport();
	        	if (strVer.length() > 0)
	        		report.append(RTMPRequestAdapter.fN(ModuleConnect.getN(158))+""+strVer+"\n");
	        	
	        	state++;
	        }
	        catch(Exception expt)
	        {}
	        
	        return report;
	 }
	 
	 
	 /**
	  * Builds the usage section of the report. It returns an empty string unless the license text
	  * contains the getN(168) string, and it also returns empty if any step throws, because report
	  * is assigned only at the very end. It reads license markers, a serial field and the usage
	  * trackers of the Server, then joins five sections. Each tracker read is followed by a byte
	  * comparison that ends the process with exit code 1 on mismatch.
	  */
	 private final String buildLicenseReport()
	 {
	        String report = "";
	        
	        try
	        {
	        	String keycl = (String)MediaStreamBase.sinfo.get("");
				String clintdec = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), keycl);
	
				if (clintdec.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168)))< 0)
					return report;
	
	            // Each counter checks two marker strings (mobile checks one), using indexOf > 0,
	            // so a marker at position 0 is not counted. When both getN(134) and getN(140)
	            // occur, escountFMSConversion reaches 2, which selects the first value for its
	            // flag in the edneme section.
	            int escountFMSConversion = 0;
	            int escountEdge = 0;
	            int escountOrigin = 0;
	            int escountMobile = 0;
	            int esserialNumber = 0;
	
	            if (clintdec.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134))) > 0)
	            	escountFMSConversion++;
	            if (clintdec.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140))) > 0)
	            	escountFMSConversion++;
	            if (clintdec.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136))) > 0)
	            	escountEdge++;
	            if (clintdec.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142))) > 0)
	            	escountEdge++;
	            if (clintdec.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138))) > 0)
	            	escountOrigin++;
	            if (clintdec.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144))) > 0)
	            	escountOrigin++;
	            if (clintdec.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148))) > 0)
	            	escountMobile++;
	
	            // The license text is split into fields, and each field into name and value. A
	            // field whose name matches sets esserialNumber, and a later match overrides an
	            // earlier one. A non-numeric value throws NumberFormatException, and the whole
	            // section comes back empty.
	            String[] details = clintdec.split(Base64.lastIndexOf(389 / 108, ""));
	            for (int i = 0; i < details.length; i++)
	            {
	            	String[] inStr = details[i].split(JSON.regionMatches("", 124 + 22));
	            	if (inStr.length == 2 && inStr[0].equals(""))
	            		esserialNumber = Integer.parseInt(inStr[1]);
	            }
	
	            Server server = Server.getInstance();
				// Both arrays come from BigInteger.toByteArray, which uses two's-complement form
				// and can carry an extra leading zero byte. Every index below wraps with a modulo,
				// so any non-zero length works.
				byte[] istar = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(850 / 143, ""))).toByteArray();
				byte[] adse = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(877 / 143, ""))).toByteArray();
				
				// Reference key; every tracker below must leave its key equal to this one
				byte[] exivps = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, exivps, 0, ModuleConnect.lc.length); 				
				// Byte inx of lc is combined with istar at offset 11 and adse at offset 6,
				// wrapping around. For example, with a 3-byte istar and a 5-byte adse, byte 0 uses
				// istar[2] and adse[1], and byte 1 uses istar[0] and adse[2].
				for (int inx=0;inx<ModuleConnect.lc.length;inx++)
				{
					exivps[inx] = (byte)(exivps[inx] ^ istar[(inx+11)%istar.length]);					
					exivps[inx] = (byte)(exivps[inx] ^ adse[(inx+6)%adse.length]);					
				}
				
				// The protocol tracker returns a boolean table; only row 1, indexes 0 to 45, goes
				// into the report.
				Server.ProtocolUsageSessionTracker derivp = server.getProtocolUsageTracker();
				
				// binleptr carries only the istar layer. For the comparison after getAndClear to
				// pass, the tracker must change each byte i into byte ^ adse[(i+6) % adse.length],
				// which turns it into exivps.
				byte[] binleptr = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, binleptr, 0, ModuleConnect.lc.length); 				
				for (int inx=0;inx<ModuleConnect.lc.length;inx++)
					binleptr[inx] = (byte)(binleptr[inx] ^ istar[(inx+11)%istar.length]);					
					
				// usageData may be null; the ederdel section then carries only its header.
				boolean[][] usageData = derivp.getAndClear(binleptr);
				
				// The check stops at the first differing byte: it logs the two byte values and
				// calls System.exit(1).
				for (int inx=0;inx<ModuleConnect.lc.length;inx++)													
					if (binleptr[inx] != exivps[inx])
					{										
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(16 + 115, "")+binleptr[inx]+""+exivps[inx]);
						System.exit(1);
					}
				
				// License trackers are read in the order 11, 12, 14, 15, 16, 17, 18, 19, 13, 1, 2.
				// The report order below differs, so the read order and the section order can be
				// changed independently.
				Server.LicenseSessionTracker derliv = server.getLicenseTracker(11);
				
				// Every tracker needs a fresh istar-only copy. After the previous call, binleptr
				// already equals exivps, and passing it again would make the next comparison fail
				// and exit.
				binleptr = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, binleptr, 0, ModuleConnect.lc.length); 				
				for (int inx=0;inx<ModuleConnect.lc.length;inx++)					
					binleptr[inx] = (byte)(binleptr[inx] ^ istar[(inx+11)%istar.length]);					
				
				long[] gedejpm = derliv.getAndClear(binleptr);
				
				for (int inx=0;inx<ModuleConnect.lc.length;inx++)													
					if (binleptr[inx] != exivps[inx])
					{										
						WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 49 * 39)+binleptr[inx]+""+exivps[inx]);
						System.exit(1);
					}
					
				derliv = server.getLicenseTracker(12);
				
				binleptr = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, binleptr, 0, ModuleConnect.lc.length); 				
				for (int inx=0;inx<ModuleConnect.lc.length;inx++)					
					binleptr[inx] = (byte)(binleptr[inx] ^ istar[(inx+11)%istar.length]);	
				
				long[] gedext = derliv.getAndClear(binleptr);
				
				for (int inx=0;inx<ModuleConnect.lc.length;inx++)													
					if (binleptr[inx] != exivps[inx])
					{										
						WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 24 - -24)+binleptr[inx]+""+exivps[inx]);
						System.exit(1);
					}
					
				derliv = server.getLicenseTracker(14);
				
				binleptr = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, binleptr, 0, ModuleConnect.lc.length); 				
				for (int inx=0;inx<ModuleConnect.lc.length;inx++)					
					binleptr[inx] = (byte)(binleptr[inx] ^ istar[(inx+11)%istar.length]);	
				
				long[] gedext2 = derliv.getAndClear(binleptr);
				
				for (int inx=0;inx<ModuleConnect.lc.length;inx++)													
					if (binleptr[inx] != exivps[inx])
					{										
						WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 45 * 23)+binleptr[inx]+""+exivps[inx]);
						System.exit(1);
					}
				
				derliv = server.getLicenseTracker(15);
				
				binleptr = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, binleptr, 0, ModuleConnect.lc.length); 				
				for (int inx=0;inx<ModuleConnect.lc.length;inx++)					
					binleptr[inx] = (byte)(binleptr[inx] ^ istar[(inx+11)%istar.length]);	
				
				long[] gedtr = derliv.getAndClear(binleptr);
				
				for (int inx=0;inx<ModuleConnect.lc.length;inx++)													
					if (binleptr[inx] != exivps[inx])
					{										
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(55 - -64, "")+binleptr[inx]+""+exivps[inx]);
						System.exit(1);
					}
				
				derliv = server.getLicenseTracker(16);
				
				binleptr = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, binleptr, 0, ModuleConnect.lc.length); 				
				for (int inx=0;inx<ModuleConnect.lc.length;inx++)					
					binleptr[inx] = (byte)(binleptr[inx] ^ istar[(inx+11)%istar.length]);	
				
				long[] gedtr1 = derliv.getAndClear(binleptr);
				
				for (int inx=0;inx<ModuleConnect.lc.length;inx++)													
					if (binleptr[inx] != exivps[inx])
					{										
						WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 59 * 11)+binleptr[inx]+""+exivps[inx]);
						System.exit(1);
					}
					
				derliv = server.getLicenseTracker(17);
				
				binleptr = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, binleptr, 0, ModuleConnect.lc.length); 				
				for (int inx=0;inx<ModuleConnect.lc.length;inx++)					
					binleptr[inx] = (byte)(binleptr[inx] ^ istar[(inx+11)%istar.length]);	
				
				long[] gedtr2 = derliv.getAndClear(binleptr);
				
				for (int inx=0;inx<ModuleConnect.lc.length;inx++)													
					if (binleptr[inx] != exivps[inx])
					{										
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(74 + 81, "")+binleptr[inx]+""+exivps[inx]);
						System.exit(1);
					}
					
				derliv = server.getLicenseTracker(18);
				
				binleptr = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, binleptr, 0, ModuleConnect.lc.length); 				
				for (int inx=0;inx<ModuleConnect.lc.length;inx++)					
					binleptr[inx] = (byte)(binleptr[inx] ^ istar[(inx+11)%istar.length]);	
				
				long[] gedtr3 = derliv.getAndClear(binleptr);
				
				for (int inx=0;inx<ModuleConnect.lc.length;inx++)													
					if (binleptr[inx] != exivps[inx])
					{										
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(61 * 43, "")+binleptr[inx]+""+exivps[inx]);
						System.exit(1);
					}
					
				derliv = server.getLicenseTracker(19);
				
				binleptr = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, binleptr, 0, ModuleConnect.lc.length); 				
				for (int inx=0;inx<ModuleConnect.lc.length;inx++)					
					binleptr[inx] = (byte)(binleptr[inx] ^ istar[(inx+11)%istar.length]);	
				
				long[] gedtr4 = derliv.getAndClear(binleptr);
				
				for (int inx=0;inx<ModuleConnect.lc.length;inx++)													
					if (binleptr[inx] != exivps[inx])
					{										
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(29 * 23, "")+binleptr[inx]+""+exivps[inx]);
						System.exit(1);
					}
					
				derliv = server.getLicenseTracker(13);
				
				binleptr = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, binleptr, 0, ModuleConnect.lc.length); 				
				for (int inx=0;inx<ModuleConnect.lc.length;inx++)					
					binleptr[inx] = (byte)(binleptr[inx] ^ istar[(inx+11)%istar.length]);	
				
				long[] gedtr5 = derliv.getAndClear(binleptr);
				
				for (int inx=0;inx<ModuleConnect.lc.length;inx++)													
					if (binleptr[inx] != exivps[inx])
					{										
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-30 - -27, "")+binleptr[inx]+""+exivps[inx]);
						System.exit(1);
					}
					
				derliv = server.getLicenseTracker(1);
				
				binleptr = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, binleptr, 0, ModuleConnect.lc.length); 				
				for (int inx=0;inx<ModuleConnect.lc.length;inx++)					
					binleptr[inx] = (byte)(binleptr[inx] ^ istar[(inx+11)%istar.length]);	
				
				long[] gedptr = derliv.getAndClear(binleptr);
				
				for (int inx=0;inx<ModuleConnect.lc.length;inx++)													
					if (binleptr[inx] != exivps[inx])
					{										
						WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 7 * 63)+binleptr[inx]+""+exivps[inx]);
						System.exit(1);
					}
					
				derliv = server.getLicenseTracker(2);
				
				binleptr = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, binleptr, 0, ModuleConnect.lc.length); 				
				for (int inx=0;inx<ModuleConnect.lc.length;inx++)					
					binleptr[inx] = (byte)(binleptr[inx] ^ istar[(inx+11)%istar.length]);	
				
				long[] gedpt = derliv.getAndClear(binleptr);
				
				for (int inx=0;inx<ModuleConnect.lc.length;inx++)													
					if (binleptr[inx] != exivps[inx])
					{										
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(317 / 63, "")+binleptr[inx]+""+exivps[inx]);
						System.exit(1);
					}
					
				// First section: a header, the origin flag (escountOrigin of 2 or more),
				// esserialNumber and the mobile flag. Then three numbers, indexes 0 to 2, for each
				// non-null tracker array, in the order 1, 2, 11, 12, 13, 14, 15, 16, 17, 18, 19.
				// An array shorter than three entries throws, and the whole section comes back
				// empty.
				StringBuffer esdexe = null;
				esdexe = new StringBuffer();
				esdexe.append("");
				esdexe.append(JSON.regionMatches("", 70 - 27));
				esdexe.append(JSON.regionMatches("", 40 - -22)+(escountOrigin >= 2 ? JSON.regionMatches("", 71 - 1) : Base64.lastIndexOf(398 / 131, ""))+"");
				esdexe.append(JSON.regionMatches("", 25 * 15)+esserialNumber+"");
				esdexe.append(JSON.regionMatches("", 100 + 118)+(escountMobile > 0 ? Base64.lastIndexOf(41 * 21, "") : JSON.regionMatches("", 27 * 27))+"");
				if (gedptr != null)
				{
					esdexe.append(Base64.lastIndexOf(-56 - -20, "")+gedptr[0]+"");
					esdexe.append(JSON.regionMatches("", 700 / 199)+gedptr[1]+"");
					esdexe.append(JSON.regionMatches("", 21 + 70)+gedptr[2]+"");
				}
				if (gedpt != null)
				{
					esdexe.append(Base64.lastIndexOf(-9 - 55, "")+gedpt[0]+"");
					esdexe.append(JSON.regionMatches("", -52 - -55)+gedpt[1]+"");
					esdexe.append(Base64.lastIndexOf(18 + 9, "")+gedpt[2]+"");
				}
				if (gedejpm != null)
				{
					esdexe.append(Base64.lastIndexOf(54 - -60, "")+gedejpm[0]+"");
					esdexe.append(Base64.lastIndexOf(55 * 47, "")+gedejpm[1]+"");
					esdexe.append(JSON.regionMatches("", 61 * 19)+gedejpm[2]+"");
				}
				if (gedext != null)
				{
					esdexe.append(Base64.lastIndexOf(406 / 104, "")+gedext[0]+"");
					esdexe.append(JSON.regionMatches("", 821 / 118)+gedext[1]+"");
					esdexe.append(Base64.lastIndexOf(19 - -63, "")+gedext[2]+"");
				}
				if (gedtr5 != null)
				{
					esdexe.append(Base64.lastIndexOf(-86 + 127, "")+gedtr5[0]+"");
					esdexe.append(Base64.lastIndexOf(16 - 34, "")+gedtr5[1]+"");
					esdexe.append(JSON.regionMatches("", 7 * 43)+gedtr5[2]+"");
				}
				if (gedext2 != null)
				{
					esdexe.append(Base64.lastIndexOf(1325 / 199, "")+gedext2[0]+"");
					esdexe.append(JSON.regionMatches("", 687 / 210)+gedext2[1]+"");
					esdexe.append(JSON.regionMatches("", 53 * 53)+gedext2[2]+"");
				}
				if (gedtr != null)
				{
					esdexe.append(JSON.regionMatches("", 5 - 56)+gedtr[0]+"");
					esdexe.append(JSON.regionMatches("", 9 * 47)+gedtr[1]+"");
					esdexe.append(JSON.regionMatches("", 1079 / 172)+gedtr[2]+"");
				}
				if (gedtr1 != null)
				{
					esdexe.append(Base64.lastIndexOf(-56 - 40, "")+gedtr1[0]+"");
					esdexe.append(Base64.lastIndexOf(474 / 132, "")+gedtr1[1]+"");
					esdexe.append(JSON.regionMatches("", -45 - -19)+gedtr1[2]+"");
				}
				if (gedtr2 != null)
				{
					esdexe.append(Base64.lastIndexOf(31 * 19, "")+gedtr2[0]+"");
					esdexe.append(JSON.regionMatches("", 117 + 14)+gedtr2[1]+"");
					esdexe.append(Base64.lastIndexOf(-31 + 88, "")+gedtr2[2]+"");
				}
				if (gedtr3 != null)
				{
					esdexe.append(JSON.regionMatches("", 15 + 93)+gedtr3[0]+"");
					esdexe.append(JSON.regionMatches("", 45 * 37)+gedtr3[1]+"");
					esdexe.append(JSON.regionMatches("", 39 + 93)+gedtr3[2]+"");
				}
				if (gedtr4 != null)
				{
					esdexe.append(Base64.lastIndexOf(74 + 29, "")+gedtr4[0]+"");
					esdexe.append(Base64.lastIndexOf(1160 / 252, "")+gedtr4[1]+"");
					esdexe.append(JSON.regionMatches("", 432 / 95)+gedtr4[2]+"");
				}
				// The last character of the section is dropped before the closing string is added.
				esdexe.setLength(esdexe.length()-1);
				esdexe.append("");
				
				// Tracker 3 feeds only the edge section, and only its index 1 matters: greater
				// than 0 selects the first value.
				derliv = server.getLicenseTracker(3);
				binleptr = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, binleptr, 0, ModuleConnect.lc.length); 				
				for (int inx=0;inx<ModuleConnect.lc.length;inx++)					
					binleptr[inx] = (byte)(binleptr[inx] ^ istar[(inx+11)%istar.length]);						
				long[] usage3 = derliv.getAndClear(binleptr);
				
				for (int inx=0;inx<ModuleConnect.lc.length;inx++)													
					if (binleptr[inx] != exivps[inx])
					{										
						WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", -3 - -14)+binleptr[inx]+""+exivps[inx]);
						System.exit(1);
					}
					
				// Edge section: the edge flag from escountEdge of 2 or more, plus one flag for
				// tracker 3 when that tracker returned an array.
				StringBuffer ederel = null;
				ederel = new StringBuffer();
				ederel.append("");
				ederel.append(JSON.regionMatches("", 21 * 5));
				ederel.append(Base64.lastIndexOf(7 + 35, "")+(escountEdge >= 2 ? Base64.lastIndexOf(-35 - -23, "") : JSON.regionMatches("", 27 * 41))+"");
				if (usage3 != null)
				{
					ederel.append(Base64.lastIndexOf(43 * 33, "")+(usage3[1] > 0L ? JSON.regionMatches("", 11 * 59) : Base64.lastIndexOf(45 * 59, ""))+"");
				}
				ederel.setLength(ederel.length()-1);
				ederel.append("");
				
				// Trackers 4, 9, 5, 10, 6 and 7 are read in that order, but edneme writes them in
				// the order 4, 5, 6, 7, 9, 10.
				derliv = server.getLicenseTracker(4);
				binleptr = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, binleptr, 0, ModuleConnect.lc.length); 				
				for (int inx=0;inx<ModuleConnect.lc.length;inx++)					
					binleptr[inx] = (byte)(binleptr[inx] ^ istar[(inx+11)%istar.length]);						
				long[] usage4 = derliv.getAndClear(binleptr);
				
				for (int inx=0;inx<ModuleConnect.lc.length;inx++)													
					if (binleptr[inx] != exivps[inx])
					{										
						WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 31 - -19)+binleptr[inx]+""+exivps[inx]);
						System.exit(1);
					}
					
				derliv = server.getLicenseTracker(9);
				binleptr = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, binleptr, 0, ModuleConnect.lc.length); 				
				for (int inx=0;inx<ModuleConnect.lc.length;inx++)					
					binleptr[inx] = (byte)(binleptr[inx] ^ istar[(inx+11)%istar.length]);						
				long[] usage9 = derliv.getAndClear(binleptr);
				
				for (int inx=0;inx<ModuleConnect.lc.length;inx++)													
					if (binleptr[inx] != exivps[inx])
					{										
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(743 / 208, "")+binleptr[inx]+""+exivps[inx]);
						System.exit(1);
					}
					
				derliv = server.getLicenseTracker(5);
				binleptr = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, binleptr, 0, ModuleConnect.lc.length); 				
				for (int inx=0;inx<ModuleConnect.lc.length;inx++)					
					binleptr[inx] = (byte)(binleptr[inx] ^ istar[(inx+11)%istar.length]);						
				long[] usage5 = derliv.getAndClear(binleptr);
				
				for (int inx=0;inx<ModuleConnect.lc.length;inx++)													
					if (binleptr[inx] != exivps[inx])
					{										
						WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 9 * 21)+binleptr[inx]+""+exivps[inx]);
						System.exit(1);
					}
					
				derliv = server.getLicenseTracker(10);
				binleptr = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, binleptr, 0, ModuleConnect.lc.length); 				
				for (int inx=0;inx<ModuleConnect.lc.length;inx++)					
					binleptr[inx] = (byte)(binleptr[inx] ^ istar[(inx+11)%istar.length]);						
				long[] usage10 = derliv.getAndClear(binleptr);
				
				for (int inx=0;inx<ModuleConnect.lc.length;inx++)													
					if (binleptr[inx] != exivps[inx])
					{										
						WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 25 * 17)+binleptr[inx]+""+exivps[inx]);
						System.exit(1);
					}
					
				derliv = server.getLicenseTracker(6);
				binleptr = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, binleptr, 0, ModuleConnect.lc.length); 				
				for (int inx=0;inx<ModuleConnect.lc.length;inx++)					
					binleptr[inx] = (byte)(binleptr[inx] ^ istar[(inx+11)%istar.length]);						
				long[] usage6 = derliv.getAndClear(binleptr);
				
				for (int inx=0;inx<ModuleConnect.lc.length;inx++)													
					if (binleptr[inx] != exivps[inx])
					{										
						WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(881 / 245, "")+binleptr[inx]+""+exivps[inx]);
						System.exit(1);
					}
					
				derliv = server.getLicenseTracker(7);
				binleptr = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, binleptr, 0, ModuleConnect.lc.length); 				
				for (int inx=0;inx<ModuleConnect.lc.length;inx++)					
					binleptr[inx] = (byte)(binleptr[inx] ^ istar[(inx+11)%istar.length]);						
				long[] usage7 = derliv.getAndClear(binleptr);
				
				for (int inx=0;inx<ModuleConnect.lc.length;inx++)													
					if (binleptr[inx] != exivps[inx])
					{										
						WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 49 * 21)+binleptr[inx]+""+exivps[inx]);
						System.exit(1);
					}
					
				// Conversion section: one flag from escountFMSConversion of 2 or more, then one
				// flag per non-null tracker, chosen by whether index 1 is greater than 0.
				StringBuffer edneme = null;
				edneme = new StringBuffer();
				edneme.append("");
				edneme.append(JSON.regionMatches("", 53 * 53));
				edneme.append(JSON.regionMatches("", 104 - 98)+(escountFMSConversion >= 2 ? JSON.regionMatches("", 78 - 44) : JSON.regionMatches("", -2 - 30))+"");
				if (usage4 != null)
				{
					edneme.append(JSON.regionMatches("", -2 - -35)+(usage4[1] > 0L ? JSON.regionMatches("", 32 - 19) : Base64.lastIndexOf(682 / 116, ""))+"");
				}
				if (usage5 != null)
				{
					edneme.append(JSON.regionMatches("", 738 / 149)+(usage5[1] > 0L ? Base64.lastIndexOf(3 - -20, "") : Base64.lastIndexOf(69 + 64, ""))+"");
				}
				if (usage6 != null)
				{
					edneme.append(JSON.regionMatches("", 15 - 30)+(usage6[1] > 0L ? Base64.lastIndexOf(21 * 51, "") : Base64.lastIndexOf(63 * 59, ""))+"");
				}
				if (usage7 != null)
				{
					edneme.append(JSON.regionMatches("", 554 / 167)+(usage7[1] > 0L ? JSON.regionMatches("", 499 / 79) : Base64.lastIndexOf(3 - -28, ""))+"");
				}
				if (usage9 != null)
				{
					edneme.append(JSON.regionMatches("", -15 - 1)+(usage9[1] > 0L ? JSON.regionMatches("", 88 + 79) : Base64.lastIndexOf(-22 - -12, ""))+"");
				}
				if (usage10 != null)
				{
					edneme.append(Base64.lastIndexOf(21 - -47, "")+(usage10[1] > 0L ? Base64.lastIndexOf(811 / 147, "") : JSON.regionMatches("", 988 / 185))+"");
				}
				edneme.setLength(edneme.length()-1);
				edneme.append("");
				
				// Protocol section: 46 entries from row 1 of usageData. Index 11 is written before
				// index 10. The trailing-character trim runs only inside the null check, so a null
				// table leaves the header untrimmed.
				StringBuffer ederdel = new StringBuffer();
				ederdel.append("");
				ederdel.append(JSON.regionMatches("", -51 - 48));
				if (usageData != null)
				{
					ederdel.append(JSON.regionMatches("", 1469 / 231)+usageData[1][0]+"");
					ederdel.append(Base64.lastIndexOf(63 * 13, "")+usageData[1][1]+"");
					ederdel.append(JSON.regionMatches("", 53 - -43)+usageData[1][2]+"");
					ederdel.append(JSON.regionMatches("", 242 / 45)+usageData[1][3]+"");
					ederdel.append(JSON.regionMatches("", 52 + 92)+usageData[1][4]+"");
					ederdel.append(Base64.lastIndexOf(23 - -55, "")+usageData[1][5]+"");
					ederdel.append(Base64.lastIndexOf(-14 - 58, "")+usageData[1][6]+"");
					ederdel.append(Base64.lastIndexOf(51 * 29, "")+usageData[1][7]+"");
					ederdel.append(JSON.regionMatches("", 53 * 61)+usageData[1][8]+"");
					ederdel.append(JSON.regionMatches("", 627 / 115)+usageData[1][9]+"");
					ederdel.append(Base64.lastIndexOf(-48 - -20, "")+usageData[1][11]+"");
					ederdel.append(JSON.regionMatches("", 946 / 149)+usageData[1][10]+"");
					ederdel.append(Base64.lastIndexOf(25 * 31, "")+usageData[1][12]+"");
					ederdel.append(Base64.lastIndexOf(1485 / 232, "")+usageData[1][13]+"");
					ederdel.append(JSON.regionMatches("", 57 * 49)+usageData[1][14]+"");
					ederdel.append(Base64.lastIndexOf(57 - 55, "")+usageData[1][15]+"");
					ederdel.append(Base64.lastIndexOf(106 - 43, "")+usageData[1][16]+"");
					ederdel.append(JSON.regionMatches("", 28 - -34)+usageData[1][17]+"");
					ederdel.append(Base64.lastIndexOf(-13 - -62, "")+usageData[1][18]+"");
					ederdel.append(JSON.regionMatches("", 207 / 41)+usageData[1][19]+"");
					ederdel.append(JSON.regionMatches("", 19 * 15)+usageData[1][20]+"");
					ederdel.append(JSON.regionMatches("", 59 * 15)+usageData[1][21]+"");
					ederdel.append(JSON.regionMatches("", 561 / 177)+usageData[1][22]+"");
					ederdel.append(Base64.lastIndexOf(1304 / 205, "")+usageData[1][23]+"");
					ederdel.append(JSON.regionMatches("", 21 * 7)+usageData[1][24]+"");
					ederdel.append(JSON.regionMatches("", 645 / 117)+usageData[1][25]+"");
					ederdel.append(JSON.regionMatches("", -38 - -8)+usageData[1][26]+"");
					ederdel.append(Base64.lastIndexOf(169 / 50, "")+usageData[1][27]+"");
					ederdel.append(JSON.regionMatches("", 3 + 98)+usageData[1][28]+"");
					ederdel.append(JSON.regionMatches("", 11 + 127)+usageData[1][29]+"");
					ederdel.append(JSON.regionMatches("", 666 / 134)+usageData[1][30]+"");
					ederdel.append(Base64.lastIndexOf(-26 - 35, "")+usageData[1][31]+"");
					ederdel.append(JSON.regionMatches("", 53 - -46)+usageData[1][32]+"");
					ederdel.append(Base64.lastIndexOf(15 * 41, "")+usageData[1][33]+"");
					ederdel.append(JSON.regionMatches("", 68 + 70)+usageData[1][34]+"");
					ederdel.append(Base64.lastIndexOf(1336 / 219, "")+usageData[1][35]+"");
					ederdel.append(Base64.lastIndexOf(29 * 7, "")+usageData[1][36]+"");
					ederdel.append(Base64.lastIndexOf(19 * 63, "")+usageData[1][37]+"");
					ederdel.append(Base64.lastIndexOf(714 / 136, "")+usageData[1][38]+"");
					ederdel.append(Base64.lastIndexOf(681 / 118, "")+usageData[1][39]+"");
					ederdel.append(JSON.regionMatches("", 120 + 39)+usageData[1][40]+"");
					ederdel.append(Base64.lastIndexOf(59 * 43, "")+usageData[1][41]+"");
					ederdel.append(JSON.regionMatches("", -30 - -13)+usageData[1][42]+"");
					ederdel.append(Base64.lastIndexOf(1219 / 190, "")+usageData[1][43]+"");
					ederdel.append(JSON.regionMatches("", 23 * 23)+usageData[1][44]+"");
					ederdel.append(JSON.regionMatches("", 49 * 21)+usageData[1][45]+"");
					ederdel.setLength(ederdel.length()-1);
				}
				ederdel.append("");
				
				// Three system properties, each wrapped in its own prefix and suffix strings. An
				// unset property is skipped, and a throwing lookup is ignored, so the section
				// holds between zero and three entries.
				StringBuffer edlrdm = null;
				edlrdm = new StringBuffer();
				edlrdm.append("");
				edlrdm.append(JSON.regionMatches("", 727 / 180));
				try
				{
					String propval = System.getProperty(Base64.lastIndexOf(53 - 63, ""));
					if (propval != null)
						edlrdm.append(JSON.regionMatches("", 21 * 29) + propval + Base64.lastIndexOf(47 * 15, ""));
				}
				catch (Exception e)
				{
				}
				try
				{
					String propval = System.getProperty(JSON.regionMatches("", 41 * 33));
					if (propval != null)
						edlrdm.append(Base64.lastIndexOf(-42 + 105, "") + propval + JSON.regionMatches("", 1293 / 201));
				}
				catch (Exception e)
				{
				}
				try
				{
					String propval = System.getProperty(Base64.lastIndexOf(7 * 23, ""));
					if (propval != null)
						edlrdm.append(Base64.lastIndexOf(34 + 104, "") + propval + Base64.lastIndexOf(-25 - -21, ""));
				}
				catch (Exception e)
				{
				}
				edlrdm.setLength(edlrdm.length()-1);
				edlrdm.append("");
				// The five sections are concatenated in a fixed order; the result is returned to
				// buildSystemReport.
				report = "" + esdexe.toString() + "" + ederel.toString() + ""
					+ edneme.toString() + "" + ederdel.toString() + "" + edlrdm.toString()
					+ "";  
				
				// When this server property is true, the finished section is also written to the
				// server log at info level. It defaults to false.
				boolean logprop = Server.getInstance().getProperties().getPropertyBoolean(JSON.regionMatches("", 1 + 98), false);
				
				if (logprop)
				{
					WMSLoggerFactory.getLogger(Server.class).info(JSON.regionMatches("", 1 + 50)+report.replace("", ""));
				}		
	        }
	        catch(Exception expt)
	        {}
	        
	        return report; 
	 }
	 
     /**
      * One report waiting to be sent. date is when the report was made, text is the report body,
      * and dateText is the formatted time that sendReport adds to delayed reports.
      * writeDelayedLogs stores only date and text; readDelayedLogs rebuilds dateText when loading.
      */
     class DelayedLogLine
     {
    	 	Date date = null;
    	 	String dateText = null;
    	    String text = null;
     }
     
 	/**
 	 * Returns null when Bootstrap.getServerHome(2) is null, and every caller then skips its file
 	 * work. The name part is appended to the home path by plain string concatenation.
 	 */
 	private final File getLicenseFile()
	{
		File chk = null;
		String caPath = Bootstrap.getServerHome(2);
		if (caPath != null)
			chk = new File(caPath + Base64.lastIndexOf(567 / 157, ""));
		return chk;
	}

	/**
	 * Returns true only if a line holding a fresh random value can be appended to the license file
	 * and then read back. This proves the file can be written and read before a report is stored.
	 * The marker line stays in the file. Any failure, including a null file, returns false.
	 */
	private final boolean verifyLicenseFile()
	{
		boolean success = false;

		try
		{
			File file = getLicenseFile();
			if (file != null)
			{
				// The random value is seeded with the current time, so two checks in the same
				// millisecond would write the same marker.
				long rnd = (new Random(System.currentTimeMillis())).nextLong();
				String rndVal = JSON.regionMatches("", -34 - -33) + rnd;

				BufferedWriter bw = null;
				try
				{
					// FileWriter in append mode creates the file when it is absent and keeps
					// existing lines.
					FileWriter fw = new FileWriter(file, true);
					bw = new BufferedWriter(fw);
					bw.write(rndVal + "\n");
				}
				catch (Exception e)
				{

				}
				finally
				{
					try
					{
						if (bw != null)
							bw.close();
					}
					catch (Exception e)
					{
					}
				}

				// The file is usable only if the marker just written can be read back
				List<String> rnds = new ArrayList<String>();
				BufferedReader reader = null;
				try
				{
					reader = new BufferedReader(new FileReader(file));
					String currentLine;
					while ((currentLine = reader.readLine()) != null)
					{
						currentLine = currentLine.trim();
						if (currentLine.length() > 0 && currentLine.startsWith(""))
							rnds.add(currentLine);
					}
				}
				catch (Exception e)
				{
				}
				finally
				{
					try
					{
						if (reader != null)
							reader.close();
					}
					catch (Exception e)
					{
					}
				}

				// Read lines were trimmed, so the comparison is exact against the written value,
				// which is written without surrounding spaces.
				if (rnds.contains(rndVal))
					success = true;
			}
		}
		catch (Exception e)
		{
		}

		return success;
	}

	/**
	 * Loads and consumes the stored reports. It reads every line that fails the prefix test,
	 * deletes the file, then decodes the lines with a key derived from the admin GUID. Lines that
	 * fail to decode or do not match the expected frame are dropped. It returns an empty list,
	 * never null, when there is no file, nothing valid, or any failure.
	 */
	private final List<DelayedLogLine> readDelayedLogs()
	{
		List<DelayedLogLine> resultsList = new ArrayList<DelayedLogLine>();

		try
		{
			File file = getLicenseFile();
			if (file != null && file.exists())
			{
				List<String> keys = new ArrayList<String>();

				BufferedReader reader = null;
				try
				{
					reader = new BufferedReader(new FileReader(file));
					String currentLine;
					while ((currentLine = reader.readLine()) != null)
					{
						currentLine = currentLine.trim();
						if (currentLine.length() > 0)
						{
							if (!currentLine.startsWith(""))
								keys.add(currentLine);
						}
					}
				}
				catch (Exception e)
				{
				}
				finally
				{
					try
					{
						if (reader != null)
							reader.close();
					}
					catch (Exception e)
					{
					}
				}

				try
				{
					// The file is deleted before decoding. writeDelayedLogs relies on this: it
					// appends the merged list, which would otherwise duplicate every entry already
					// on disk. Without an admin GUID, the lines read here are dropped because the
					// file is already gone.
					file.delete();
				}
				catch (Exception e)
				{
				}

				if (keys.size() > 0)
				{
					String passwd = Server.getInstance().getAdminGUID();
					if (passwd != null)
					{
						// Key bytes come from MD5DigestUtils.generateHashBytes over the admin GUID
						// and a looked-up string; the first 16 bytes are used. writeDelayedLogs
						// derives its key the same way, so changing one derivation without the
						// other makes every stored entry unreadable.
						byte[] k = MD5DigestUtils.generateHashBytes(passwd + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));

						Iterator<String> itr = keys.iterator();
						while (itr.hasNext())
						{
							String logLine = itr.next();
							try
							{
								// A new RC4 object keyed from the start is made for every line,
								// mirroring writeDelayedLogs, which also encrypts each line with
								// its own new object. If decoding throws, logLine keeps its hex
								// text, which then fails the frame test.
								RC4 rc4 = new RC4();
								rc4.setKey(k, 0, 16);

								byte[] buf = BufferUtils.decodeHexString(logLine);
								rc4.encrypt(buf, 0, buf.length);
								logLine = new String(buf);
							}
							catch (Exception e)
							{
							}

							// A valid line starts and ends with the expected strings and splits
							// into at least four chunks. Chunk 2 is the time in milliseconds, and
							// chunk 3 is the Base64 report text.
							if (logLine != null && logLine.startsWith(JSON.regionMatches("", 480 / 101)) && logLine.endsWith(JSON.regionMatches("", 1253 / 197)))
							{
								String[] logChunks = logLine.split(JSON.regionMatches("", 359 / 115));
								if (logChunks.length >= 4)
								{
									long timeLong = 0;
									Date date = null;
									String logText = null;

									try
									{
										// If the time does not parse, timeLong stays 0 and the
										// entry is kept with new Date(0). Only a Base64 failure
										// drops the entry.
										timeLong = Long.parseLong(logChunks[2]);
									}
									catch (Exception e)
									{
									}

									try
									{
										date = new Date(timeLong);
										logText = new String(Base64.decode(logChunks[3]));
									}
									catch (Exception e)
									{
									}

									if (date != null && logText != null)
									{
										DelayedLogLine delayedLogLine = new DelayedLogLine();

										// dateText is the date formatted with a looked-up pattern
										// in the GMT zone, followed by a suffix string.
										FastDateFormat df = FastDateFormat.getInstance(Base64.lastIndexOf(179 / 38, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
										delayedLogLine.date = date;
										delayedLogLine.dateText = df.format(date) + Base64.lastIndexOf(15 - 6, "");
										delayedLogLine.text = logText;

										resultsList.add(delayedLogLine);
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		return resultsList;
	}

	/**
	 * Merges stored reports with logs, keeps the newest ten and writes them back encrypted. Each
	 * line is the framed record, encrypted with a fresh RC4 object and hex-encoded. If there is no
	 * file path or admin GUID, nothing is read or written, and logs is lost. Entries lacking text
	 * or date are skipped. Write errors are swallowed, so the caller cannot tell whether anything
	 * was stored.
	 */
	private final void writeDelayedLogs(List<DelayedLogLine> logs)
	{
		try
		{
			File file = getLicenseFile();
			if (file != null)
			{
				String passwd = Server.getInstance().getAdminGUID();
				if (passwd != null)
				{
					// Reading first also deletes the file, so the append below writes a fresh file
					// rather than adding to old contents.
					List<DelayedLogLine> finalSet = readDelayedLogs();
					if (finalSet != null)
					{
						Iterator<DelayedLogLine> itr;

						// Keep only the newest 10 entries
						finalSet.addAll(logs);
						// Stored entries come before the new ones, so the oldest are removed
						// first. For example, 8 stored plus 3 new makes 11 entries, and one
						// removal leaves 10.
						while (finalSet.size() > 10)
							finalSet.remove(0);

						byte[] k = MD5DigestUtils.generateHashBytes(passwd + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
						DelayedLogLine logLine = null;
						BufferedWriter bw = null;
						try
						{
							FileWriter fw = new FileWriter(file, true);
							bw = new BufferedWriter(fw);
							itr = finalSet.iterator();
							while (itr.hasNext())
							{
								logLine = itr.next();
								if (logLine.text != null && logLine.date != null)
								{
									String encodedText = Base64.encodeBytes(logLine.text.getBytes(), 8);
									// The record frames the creation time in milliseconds and the
									// Base64 text of the report between a prefix and a suffix, in
									// the layout that readDelayedLogs splits apart.
									String text = JSON.regionMatches("", -27 - -45) + logLine.date.getTime() + "" + encodedText + Base64.lastIndexOf(-9 - 32, "");

									RC4 rc4 = new RC4();
									rc4.setKey(k, 0, 16);

									byte[] buf = text.getBytes();
									rc4.encrypt(buf, 0, buf.length);

									// Hex encoding keeps each encrypted record on one text line,
									// which readDelayedLogs reads back with
									// BufferUtils.decodeHexString.
									String hexData = BufferUtils.encodeHexString(buf);
									bw.write(hexData + "\n");
								}
							}
						}
						catch (Exception e)
						{
						}
						finally
						{
							try
							{
								if (bw != null)
									bw.close();
							}
							catch (Exception e)
							{
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Uploads one report after a successful validation. It appends to the caller's buffer: a flag
	 * line saying whether the report was stored earlier, and for stored reports, the original time
	 * text. The whole report is then encoded with ses.encodeToStr and sent as the request body.
	 * Return codes: 0 success; 4 the request threw; 5 the status header did not match; 1 any other
	 * exception.
	 */
	private final int sendReport(String urlPath,SubSes ses,StringBuffer report,boolean delayed, String delayedLogTime)
	{
		 int retCode = 1;
	        try
	        {
	         	Map<String,List<String>> headers = new HashMap<String,List<String>>();
	        	Map <String,String> requestheaders = new HashMap<String,String>();
	        	Map <String,String> params = new HashMap<String,String>();
	        	params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
	        	params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(25)));
	
	        	requestheaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), formatParams(params));
	        	requestheaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());
	
	            report.append(RTMPRequestAdapter.fN(ModuleConnect.getN(159))+"" +
	            		(delayed ? Base64.lastIndexOf(21 * 13, "") : Base64.lastIndexOf(51 * 43, ""))+"\n");
	            if (delayed)
	            	report.append(RTMPRequestAdapter.fN(ModuleConnect.getN(160))+""+delayedLogTime+"\n");
				
	            byte[] lb = report.toString().getBytes();
	            String reportString = ses.encodeToStr(lb, 0, lb.length);
	
	            try
	            {
		        	sendRequest(urlPath, Base64.lastIndexOf(5 * 63, ""), reportString.getBytes(),requestheaders,headers);
	            }
	            catch(Exception expt)
		        {
		        	return 4;
		        }
	            
	        	Map<String,String> responseHeaders = ses.processHeaders(headers);
	        	if (!responseHeaders.get(Base64.lastIndexOf(191 / 38, "")).equals(Base64.lastIndexOf(15 * 43, "")))
	        		return 5;
	
	        	retCode = 0;
	        }
	        catch (Exception e)
	        {
	        }
	 
	        return retCode;
	}

	 /**
	  * Checks that the first lc.length bytes of b equal ModuleConnect.lc combined with istar at
	  * offset 11. An array shorter than lc throws ArrayIndexOutOfBoundsException out of cs. On
	  * each mismatching byte, it prints error block A. It then exits with code 10 unless the
	  * license text contains the getN(126) string; in that case the loop continues to the next
	  * byte.
	  */
	 private final void verifyChecksum(byte[] b)
	 {
	        byte[] exivps = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, exivps, 0, ModuleConnect.lc.length); 
			
			byte[] istar = ((BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 1034 / 204))).toByteArray();

			for (int inx=0;inx<exivps.length;inx++)
				exivps[inx] = (byte)(exivps[inx] ^ istar[(inx+11)%istar.length]);

			for (int inx=0;inx<ModuleConnect.lc.length;inx++)
				if (b[inx] != exivps[inx])
				{
					printErrorBlockA();
 
	        		String keyck = (String)MediaStreamBase.sinfo.get("");
	        		String clseck = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), keyck);
	        		if (clseck.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
	        		{
	        			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", -61 - 51));
			        	System.exit(10);
	        		}
				}
	 }

	 /**
	  * Background thread that pg starts for each periodic recheck. It runs checkUsbKeys, then
	  * clears running and checkThread under the owner's lock so pg can schedule the next run.
	  * Codes 7 and 8 end the process with exit code 10, with block B printed first for 8. Every
	  * other result is ignored until the next interval.
	  */
	 class MR
	 	extends Thread
	 {
		 SubCL owner = null;
		 
		 public MR(SubCL owner)
		 {
			 this.owner = owner;
		 }
		 
		 @Override
		 public void run()
		 {
			 int retCode = owner.checkUsbKeys();
			 
			 // The flags are cleared before the exit check, so a failing code still leaves the
			 // owner ready for another run if exit were ever skipped.
			 synchronized(owner)
			 {
				 owner.running = false;
				 owner.checkThread = null;
			 }
			 
			 if (retCode == 8)
				 printErrorBlockB();
			 if (retCode == 7 || retCode == 8)
		     {
				 WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", -46 - -55));
		         System.exit(10);			 
		      }
		 }
	 }
	 
	 /**
	  * The thread currently running a recheck, or null. It is written by pg and cleared by the
	  * thread itself.
	  */
	 private MR checkThread = null;
	 
	 /**
	  * -1 until cs succeeds for the first time, which keeps pg from starting any recheck before
	  * then. After that, pg sets it when a recheck starts.
	  */
	 private long lastCheckTime = -1;
	 private boolean running = false;
	 private int state = 0;
	 /**
	  * One hour, 60 × 60 × 1000 = 3,600,000 ms, unless cs reads a different hour count from the
	  * license text. A value of 0 or less stops pg from starting rechecks.
	  */
	 private int checkIntervalMs = 60*60*1000;
	 
	 /**
	  * Meant to be called repeatedly; it returns at once unless a recheck is due. For example,
	  * with lastCheckTime at 1,000,000 ms and the default interval, a call at 4,500,000 does
	  * nothing, while a call at 4,600,000 starts a thread. lastCheckTime is set when the thread
	  * starts, so even a failing run waits a full interval before the next one. The thread is a
	  * daemon, so it does not keep the JVM alive.
	  */
	 public void pg()
	 {
		 try
		 {
			 long checkTime = System.currentTimeMillis();
			 
			 synchronized(this)
			 {
				 if (lastCheckTime != -1 && !running && checkIntervalMs > 0 && (checkTime - lastCheckTime) >= checkIntervalMs)
				 {
					 lastCheckTime = checkTime;
					 running = true;
					 checkThread = new MR(this);
					 checkThread.setDaemon(true);
					 checkThread.start();
				 }
			 }
		 }
		 catch (Exception e)
		 {}
	 }
	
	 /**
	  * Prints the non-blank entries 67 to 76 of the getN table to standard output, one per line.
	  * It logs them as one error line joined by single spaces, prefixed by the code or by prompt
	  * and a separator. Each entry gets one trailing space unless it already ends in one, and the
	  * final space is trimmed. collectSystemInfo passes codes 1, 2, 3 and 6.
	  */
	 private final void logErrorWithCode(int code,String prompt)
	 {
		 String lines = "";
		 for (int inx=67;inx<=76;inx++)
		 {
			 String line  = RTMPRequestAdapter.fN(ModuleConnect.getN(inx));
			 if (!line.trim().equals(""))
			 {
				 System.out.println(line);
				 if (!line.endsWith(" "))
					 line = line  + " ";
				 lines = lines + line;
			 }
		 }
		 
		 if (prompt == null)
			 lines = "" + code + JSON.regionMatches("", -45 - 61) + lines;
		 else
			 lines = "" + prompt + Base64.lastIndexOf(9 * 35, "") + lines;
		 
		 if (lines.endsWith(" "))
			 lines = lines.substring(0, lines.length() - 1);
		 WMSLoggerFactory.getLogger(null).error(lines);
	 }
	

	 /**
	  * Same printing and joining as logErrorWithCode over entries 86 to 94, without a prefix. Used
	  * for validation results 3 and 7 and for checksum mismatches.
	  */
	 private final void printErrorBlockA()
	 {
		 String lines = "";
		 for (int inx=86;inx<=94;inx++)
		 {
			 String line  = RTMPRequestAdapter.fN(ModuleConnect.getN(inx));
			 if (!line.trim().equals(""))
			 {
				 System.out.println(line);
				 if (!line.endsWith(" "))
					 line = line  + " ";
				 lines = lines + line;
			 }
		 }
		 if (lines.endsWith(" "))
			 lines = lines.substring(0, lines.length() - 1);
		 
		
		 WMSLoggerFactory.getLogger(null).error(lines);
	 }
	 
	 /**
	  * Same printing and joining over entries 200 to 207. Used for USB key result 8, from both cs
	  * and MR.
	  */
	 private final void printErrorBlockB()
	 {
		 String lines = "";
		 for (int inx=200;inx<=207;inx++)
		 {
			 String line  = RTMPRequestAdapter.fN(ModuleConnect.getN(inx));
			 if (!line.trim().equals(""))
			 {
				 System.out.println(line);
				 if (!line.endsWith(" "))
					 line = line  + " ";
				 lines = lines + line;
			 }
		 }
		 if (lines.endsWith(" "))
			 lines = lines.substring(0, lines.length() - 1);
		 
		
		 WMSLoggerFactory.getLogger(null).error(lines);
	 }
	 
	 /**
	  * Same printing and joining over entries 77 to 85. Used by cs for every failure code other
	  * than 3, 7 and 8.
	  */
	 private final void printErrorBlockC()
	 {
		 String lines = "";
		 for (int inx=77;inx<=85;inx++)
		 {
			 String line  = RTMPRequestAdapter.fN(ModuleConnect.getN(inx));
			 if (!line.trim().equals(""))
			 {
				 System.out.println(line);
				 if (!line.endsWith(" "))
					 line = line  + " ";
				 lines = lines + line;
			 }
		 }
		 if (lines.endsWith(" "))
			 lines = lines.substring(0, lines.length() - 1);
		 
		
		 WMSLoggerFactory.getLogger(null).error(lines);
	 }
	 
	 /**
	  * Entry point for the initial license check. It verifies b, collects system data and runs
	  * checkUsbKeys. On success, it changes b in place, registers a copy of it, and sets
	  * lastCheckTime, which enables pg. On failure, it prints one error block and returns without
	  * exiting, and pg stays inactive. b must be at least as long as ModuleConnect.lc.
	  */
	 public void cs(byte[] b)
	 {
		 verifyChecksum(b);
		 collectSystemInfo();
		 boolean error = false;
		 
		 int status = checkUsbKeys();
		 
		 if (status != 0)
			 try
		     {
				 // Any failure except 3 and 7 is turned into success when the license text
				 // contains the getN(126) string. 3 and 7 are never turned into success. If
				 // decoding throws, the status is kept.
				 if (status != 3 && status != 7)
				 {
					 String keyck = (String)MediaStreamBase.sinfo.get("");
					 String clseck = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), keyck);
					 if (clseck.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) >= 0)
						 status = 0;
				 }
		     }
		     catch(Exception expt)
		     {
		     }

		    
		    try
		    {
        		String keyck = (String)MediaStreamBase.sinfo.get("");
        		String clseck = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), keyck);
        		if (clseck.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128))) >= 0)
        		{
        			// Two digits after the marker give the check interval in hours
        			int cix = clseck.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
        			// Example: if the two characters at cix+8 are "05", dxch becomes 5 and the
        			// interval 18,000,000 ms. Non-digits leave dxch at 1, giving one hour. Text
        			// too short for the substring throws and keeps the previous interval. "00"
        			// gives 0, which stops pg from starting rechecks.
        			String ccv = clseck.substring(cix+8, cix+10);
        			int dxch = 1;
        			try
        			{
        				dxch = Integer.parseInt(ccv);
        			}
        			catch(Exception expt)
        			{}
        			checkIntervalMs = dxch*60*60*1000;       					
        		}
        		
		    }
    		catch(Exception expt)
    		{}
        		    
		 if (status != 0)        
		 {
		     // Only one error block is printed per call: A for validation failures, B for USB key
		     // failure, C for everything else.
		     switch (status)
		     {
		         case 3:
		         case 7:
		    	    printErrorBlockA();
		            break;
		         case 8:
		        	 printErrorBlockB();
		        	 break;
		         default:
		        	 printErrorBlockC();
		            break;
		     }
		     
		     error = true;
		 }
		 else
		 {
			 // The success path changes the caller's array in place, using istar at offset 8. For
			 // example, with a 5-byte istar, b[0] uses istar[3], b[1] uses istar[4] and b[2] uses
			 // istar[0].
			 byte[] istar = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(112 - 58, ""))).toByteArray();
			 for (int inx=0;inx<b.length;inx++)
				 b[inx] = (byte)(b[inx] ^ istar[(inx+8)%istar.length]);
			 
			 // Under the key matching getN(115), a copy of the changed b and this instance are
			 // appended as a pair. The list's own lock is held so that the two elements are added
			 // together. A null map skips registration, but lastCheckTime is still set.
			 Map<String,List<Object>> leschk = (Map<String,List<Object>>)MediaStreamBase.sinfo.get(JSON.regionMatches("", 27 * 53));
			 if (leschk != null)
			 {
				Iterator<String> itr = leschk.keySet().iterator();
				while (itr.hasNext())
				{
					String key = itr.next();
					if (key.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
					{
						List<Object> checkList = leschk.get(key);
						byte[] checkData = new byte[b.length];
						System.arraycopy(b, 0, checkData, 0, b.length); 
						synchronized(checkList)
						{
							checkList.add(checkData);
							checkList.add(this);
						}
					}
				}		
			 }
			 
			 // Setting lastCheckTime here is what lets pg start rechecks; it happens only on this
			 // success path.
			 synchronized(this)
			 {
				 lastCheckTime = System.currentTimeMillis();
			 }
		 }
	 }
	 
	 /**
	  * Fills the fields that every SubSes and report use. The version string joins the product
	  * name, release version and build number. The serial number comes from MediaStreamBase.sinfo.
	  * The address list is built from every network interface that reports a hardware address.
	  * Failures are logged with a code and end the process with exit code 10 unless the license
	  * text contains the getN(126) string. The fields are assigned at the end even after a logged
	  * failure.
	  */
	 private final void collectSystemInfo()
	 {
		 String wowzaVersionStr = MediaStreamBase.productName+" "+ReleaseInfo.getVersion()+JSON.regionMatches("", 65 + 74)+ReleaseInfo.getBuildNumber();
		 String macAddress = null;
		 String serialNumber = ((String)MediaStreamBase.sinfo.get(JSON.regionMatches("", 556 / 139)));
		 
		try
	    {
	        SortedSet<String> macbuff = new TreeSet<String>();
	        Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
	        while (ifaces.hasMoreElements())
	        {
	        	try
	        	{
	        		NetworkInterface iface = null;
		            byte[] addBuff = null;
		            String eb = null;
		            String macAddr = null;
		            String mi = null;
		            Class<?> clsTemp = null;
		            Method mt = null;
	
		            iface = ifaces.nextElement();
	
		            // When the license marker is present, execution continues past a null check,
		            // and the next dereference throws inside the per-interface try. That interface
		            // is then skipped.
		            if (iface == null)
		            {
		                logErrorWithCode(1,null);
		                eb = ((String)MediaStreamBase.sinfo.get(""));
		        		if (RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), eb).indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
		        		{
		        			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", -30 - 23));
				        	System.exit(10);
		        		}
		            }
	
	                clsTemp = iface.getClass();
	                if (clsTemp == null)
	                {
	                    logErrorWithCode(2,null);
	                    eb = ((String)MediaStreamBase.sinfo.get(""));
	    		        if (RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), eb).indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
	    				{
	    					WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(990 / 236, ""));
    	        			System.exit(10);
	    				}
	                }
	                
	                // The address is read through a reflectively found no-argument method.
	                // Class.getMethod throws NoSuchMethodException rather than returning null, so
	                // a missing method lands in the per-interface catch and that interface is
	                // skipped.
	                mt = clsTemp.getMethod(Base64.lastIndexOf(611 / 116, ""));
	                if (mt == null)
	                {
	                    logErrorWithCode(3,null);
	                    eb = ((String)MediaStreamBase.sinfo.get(""));
	    		        if (RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), eb).indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
	    				{
	    					WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 55 + 41));
    	        			System.exit(10);
	    				}
	                }
	                
	                addBuff = (byte[])mt.invoke(iface);
	
	                if (addBuff == null)
	                    continue;
	
	                macAddr = null;
	
	                boolean isNull = true;
	
	                // Each byte becomes uppercase hex through & 0xFF, so negative bytes print as
	                // two digits, for example -85 gives "AB". One non-zero byte is enough to keep
	                // the address; addresses whose bytes are all zero are dropped.
	                for (int i = 0; i < addBuff.length; i++)
	                {
	                    if ((addBuff[i] & 0xFF) > 0)
	                        isNull = false;

	                    mi = Integer.toHexString(addBuff[i] & 0xFF).toUpperCase();
	
	                    mi = ((mi.length() < 2) ? ""+mi : mi);
	                    macAddr = ((i > 0) ? macAddr+"" : "")+mi;
	                }
	
	                // The TreeSet sorts the addresses as strings and removes duplicates. Two
	                // interfaces reporting the same address add one entry, and the joined result
	                // does not depend on enumeration order.
	                if (!isNull)
	                    macbuff.add(macAddr);
	        	}
	        	catch(Exception expt)
	        	{}
	        }
	
	        Iterator<String> itr = macbuff.iterator();
	        while (itr.hasNext())
	        {
	        	String mac = itr.next();
	        	if (macAddress == null)
	        		macAddress = "";
	        	else
	        		macAddress = macAddress + "";
	        	macAddress = macAddress + mac;
	        }
	        // When no interface produced an address, a fixed fallback string is used.
	        if (macAddress == null)
	        	macAddress = Base64.lastIndexOf(41 * 11, "");
	        
	    }
	    catch(Exception wmsExc)
	    {
	    	logErrorWithCode(6,null);
	    	String eb = ((String)MediaStreamBase.sinfo.get(""));
	        if (RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), eb).indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
	        {
	        	WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", -63 - -21));
	        	System.exit(10);
	        }
	    }
	
	    // These assignments run after a logged failure too, so a partial or fallback address list
	    // still reaches the reports.
	    wowzaProVersion = wowzaVersionStr;
	    this.macAddress  = macAddress;
	    this.serialNumber =serialNumber;
	    this.serverGuid =  Server.getInstance().getServerGUID();
	    this.sessionGuid =  Server.getInstance().getSessionGUID();
	 }

		/**
		 * Returns the license status in three phases. If a dongle-key list is configured, each key
		 * gets a challenge through a native class: 0 on success, 8 if none succeeds. If a second
		 * lookup confirms dongle mode, that result is final. Otherwise each license host is tried
		 * through checkHost; the result is the last host's code. When every host fails before
		 * validation, the report is saved for later. Called from cs and from MR.
		 */
		private final int checkUsbKeys()
		{
			int dongleStatus = 1;
			
			try
			{
				Map<String,List<String>> uskchk = (Map<String,List<String>>)MediaStreamBase.sinfo.get(Base64.lastIndexOf(49 * 47, ""));
				
				if (uskchk != null)
				{
					Iterator<String> itr = uskchk.keySet().iterator();
					while (itr.hasNext())
					{
						String key = itr.next();
						if (key.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(178))))
						{
							List<String> ul = (List<String>)uskchk.get(RTMPRequestAdapter.fN(ModuleConnect.getN(178)));
							// One configured key: the serial and key as hex, their decoded bytes,
							// and the serial as an int. A serialInt of 0 means no serial is
							// required.
							class LocalUSBKey
								{
								String serialHex = null;
								String keyHex = null;
								byte[] serialBytes = null;
								byte[] keyBytes = null;
								int serialInt = 0;
								}
							LocalUSBKey list[] = new LocalUSBKey[10];

							// Collect the configured keys, three list entries per key
							int ulix = 0;
							int numberKeys = 0;

							LocalUSBKey nusb = null;
							boolean done = false;
							// Entries are read as triples whose first element must match the tag
							// test. Reading stops at the first mismatching tag, when fewer than
							// three entries remain, or at ten keys. Example: a 7-element list with
							// matching tags at 0 and 3 yields two keys, because only one entry
							// remains at index 6.
							while (!done)
							{
								done = true;
								if ((ulix+3) <= ul.size())
								{
									if ("".equals(ul.get(ulix+0)))
									{
										done = false;
										nusb = new LocalUSBKey();
										nusb.serialHex = ul.get(ulix+1);
										nusb.keyHex = ul.get(ulix+2);
										// With no decoded serial, serialInt stays 0. The checks
										// below then accept whatever serial the device reports.
										nusb.serialBytes = ("".equals(nusb.serialHex) ? null : (BufferUtils.decodeHexString(nusb.serialHex)));
										nusb.keyBytes = BufferUtils.decodeHexString(nusb.keyHex);

										if (!"".equals(nusb.serialHex))
											nusb.serialInt = BufferUtils.byteArrayToInt(nusb.serialBytes);

										list[numberKeys++] = nusb;
										if (numberKeys < list.length)
											ulix+=3;
										else
											done = true;	
									}
								}						
							}	

							if (numberKeys > 0)
							{
								// Try each key until one passes the challenge
								for (int rix2 = 0; rix2<numberKeys; rix2++)
								{
									// rf records whether the _Method7 call succeeded, which is
									// what triggers the final _Method8 call.
									nusb = list[rix2];
									int rf = 0;
									
									int loopCount = 0;
									long status = 0;									
									short sn[] = new short[1];
									
									Random rnd = new Random(System.currentTimeMillis());
									// The loop body runs once per key. Its break statements are
									// the early exits that move on to the next key, with
									// dongleStatus still 1.
									while (loopCount < 1)
									{
										loopCount++;
										Object o;
										Class<?> c = null; 
										Method _Method = null;
										Method _Method1 = null;
										Method _Method2 = null;
										Method _Method3 = null;
										Method _Method4 = null;
										Method _Method5 = null;
										Method _Method6 = null;
										Method _Method7 = null;
										Method _Method8 = null;
										Method _Method9 = null;
										Method _Method10 = null;

										o = null;
										try
										{
											String on = Bootstrap.getNativeOS();
											// The class name is chosen by whether
											// Bootstrap.getNativeOS starts with a given string;
											// the two candidates come from getN(183) and
											// getN(228). Class.forName throws rather than
											// returning null when the class is missing, so that
											// case arrives in the catch below.
											c = Class.forName(on.startsWith(JSON.regionMatches("", -91 + 122)) ? RTMPRequestAdapter.fN(ModuleConnect.getN(183)) : RTMPRequestAdapter.fN(ModuleConnect.getN(228)));
											if (c == null)
											{
												WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(209)));
												break;
											}

											o = c.newInstance();

											// Every method is looked up by a name from the getN
											// table with its exact parameter types. A missing one
											// throws NoSuchMethodException, the remaining lookups
											// are skipped, and the null test below moves on to the
											// next key.
											_Method = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(184)),new Class[] { String.class });
											_Method1 = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(185)),new Class[] { String.class }); 
											_Method2 = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(186)),new Class[] { String.class });
											_Method3 = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(187)));
											_Method4 = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(188)),new Class[] { short[].class, int[].class });
											_Method5 = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(189)),new Class[] { short[].class, int[].class, int[].class });
											_Method6 = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(190)),new Class[] { short[].class, int[].class, int[].class });
											_Method7 = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(191)),new Class[] { short[].class, short[].class, short[].class });
											_Method8 = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(192)),new Class[] { short[].class });
											_Method9 = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(194)),new Class[] { short[].class, int[].class, int[].class, short[].class, short[].class, short[].class, short[].class });
											_Method10 = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(195)),new Class[] { short[].class, int[].class, int[].class, short[].class, short[].class, short[].class, short[].class });
										}
										catch(Exception wmsExpt)
										{
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(210))+wmsExpt.toString());
										}

										if (o == null)
										{
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(211)));
											break;
										}
										
										if (_Method == null || _Method1 == null || _Method2 == null || 
												 _Method3 == null || _Method4 == null || _Method5 == null || _Method6 == null || _Method7 == null ||
												 _Method8 == null || _Method9 == null || _Method10 == null)
										{
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(212)));
											break;
										}
										
										try
										{
											// The three setup calls must run in this order: the OS
											// and architecture string, the server home path, then
											// a looked-up string. Only after that is the status
											// call made.
											_Method.invoke(o, new Object[] { Bootstrap.getNativeOS() + Bootstrap.getNativeArchitecture() });	
										}
										catch(Exception wmsExpt)											
										{
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(184))+JSON.regionMatches("", 687 / 165)+wmsExpt.toString());
											break;
										}
										
										try
										{
											_Method1.invoke(o, new Object[] { Bootstrap.getServerHome(1) });
										}
										catch(Exception wmsExpt)
										{
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(185))+Base64.lastIndexOf(54 - -6, "")+wmsExpt.toString());
											break;
										}
										
										try
										{
											_Method2.invoke(o, new Object[] { RTMPRequestAdapter.fN(ModuleConnect.getN(199)) });
										}
										catch(Exception wmsExpt)
										{
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(186))+Base64.lastIndexOf(17 * 53, "")+wmsExpt.toString());
											break;
										}
										
										try
										{
											Object result = _Method3.invoke(o);
											status = result == null ? -1 : ((Integer)result).intValue();
										}
										catch(Exception wmsExpt)
										{
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(187))+Base64.lastIndexOf(1294 / 229, "")+wmsExpt.toString());
											break;											
										}
										
										// Statuses 1 to 4 and -1 each log their own warning; other
										// non-zero values log nothing. Any non-zero status moves
										// on to the next key.
										if (status != 0)
										{
											switch((int)status)
											{
												case 1:
													WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(214)));
													break;
												case 2:
													WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(215)));
													break;
												case 3:
													WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(216)));
													break;
												case 4:
													WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(217)));
													break;
												case -1:
													WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(218)));
													break;																			
											}
											break;	
										}
										
										int sns[] = new int[1];
										int b1[] = new int[2];
										
										short sn2[] = new short[] {17415};
										short b4[] = new short[] {-4036};
										
										// rx and roz are mixed into the two digests below. ee is
										// the table for challenge round 0 and must hold at least
										// 1,024 bytes, because digitNbr can be 127, giving offset
										// 1,016 plus 8 bytes.
										byte[] rx = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(180)));
										byte[] roz = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(181)));
										byte[] ee = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(182)));
												
										try
										{
											Object result = _Method4.invoke(o, new Object[] {sn, sns});
											status = result == null ? -1L : ((Integer)result).intValue();
										}
										catch(Exception wmsExpt)
										{
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(188))+Base64.lastIndexOf(21 * 57, "")+wmsExpt.toString());
											break;											
										}
										
										if (status != 0)
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(219)));
										else
										{										
										    try
										    {
										    	Object result = _Method5.invoke(o, new Object[] {sn, sns, b1});
										    	status = result == null ? -1L : ((Integer)result).intValue();
											}
										    catch(Exception wmsExpt)
										     {
										    	WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(189))+JSON.regionMatches("", 107 + 121)+wmsExpt.toString());
										    	break;											
										    }
										    
										    if (status != 0)
										    	WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(220)));
										    else
										    {
										    	// When an expected serial is set and the device
										    	// reported a different one, _Method6 is called with
										    	// the same arrays, which may update sns[0].
										    	if (nusb.serialInt > 0 && nusb.serialInt != sns[0])
										        {					                    
										            int count = 0;
										            do
										            {
										                try
										                {
										                	Object result = _Method6.invoke(o, new Object[] {sn, sns, b1});
										                	status = result == null ? -1L : ((Integer)result).intValue();
	 										            }
										                catch(Exception wmsExpt)
										                {
										                	WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(190))+JSON.regionMatches("", 138 / 43)+wmsExpt.toString());
										                	break;									
										                }
										            }
										            while (nusb.serialInt != sns[0] && status == 0 && ++count <= 0);
										        }
										    	
										        // The challenge runs when no serial is expected,
										        // when the serial matches, or when this is the last
										        // configured key. For an earlier key with a
										        // mismatch, nothing runs and the next key is tried.
										        if (nusb.serialInt <= 0 || nusb.serialInt == sns[0] || rix2 >= (numberKeys - 1))
										        {
											        // Only the last key can arrive here with a mismatch.
											        // It gets a warning showing both serials in hex,
											        // dongleStatus stays 1, and the method later turns
											        // that into 8.
											        if (nusb.serialInt > 0 && sns[0] != nusb.serialInt)
											        {
											        	WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(222))+Integer.toHexString(sns[0]) + Base64.lastIndexOf(13 - -33, "") + Integer.toHexString(nusb.serialInt));
											        }
											        else
											        {
														// The device serial replaces serialBytes in
														// big-endian order. For example, 0x12345678 becomes
														// the bytes 0x12, 0x34, 0x56, 0x78, which feed the
														// first digest.
														nusb.serialBytes = new byte[4];
														nusb.serialBytes[0] = (byte)(((sns[0] >> 24) & 0xFF));
														nusb.serialBytes[1] = (byte)(((sns[0] >> 16) & 0xFF));
														nusb.serialBytes[2] = (byte)(((sns[0] >> 8) & 0xFF));
														nusb.serialBytes[3] = (byte)((sns[0] & 0xFF));
														nusb.serialInt = sns[0];
										        
												        try
												        {
												        	Object result = _Method7.invoke(o, new Object[] {sn, sn2, b4});
												        	status = result == null ? -1L : ((Integer)result).intValue();
												        }
												        catch(Exception wmsExpt)
												        {
												        	WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(191))+JSON.regionMatches("", -42 - 24)+wmsExpt.toString());
												        	break;									
												        }
												        
												        if (status != 0)
												        {
												        	WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(223))+status);
												        }
												        else
												        {
												        	rf = 1;
												        	
										                    byte[] wp1 = null;
										                    byte[] wp2 = null;
		 
										                    try
										                    {
										                        // wp1 is the digest of the serial bytes followed by
										                        // rx, and wp2 is the digest of the key bytes
										                        // followed by roz, both using the algorithm named by
										                        // a looked-up string. Each digest must be at least
										                        // 16 bytes long, because sp and the t loop read 16
										                        // bytes from them.
										                        MessageDigest md = MessageDigest.getInstance(JSON.regionMatches("", -19 - -33));
										                        md.reset();
										                        md.update(nusb.serialBytes, 0, nusb.serialBytes.length);
										                        md.update(rx, 0, rx.length);
		
										                        wp1 = md.digest();
										                        md.reset();
										                        md.update(nusb.keyBytes, 0, nusb.keyBytes.length);
										                        md.update(roz, 0, roz.length);
		
										                        wp2 = md.digest();
										                    }
										                    catch (Exception e)
										                    {
										                    }
		
										                    // Run three challenge/response rounds against the key
										                    if (wp1 != null && wp2 != null)
										                    {
										                        // sp holds 16 two-byte values read at offsets 0, 2,
										                        // …, 14: the first eight from wp1, the last eight
										                        // from wp2.
										                        int idx = 0;
										                        int sp[] = new int[16];
		
										                        for (int i = 0; i < 8; i++)
										                            sp[idx++] = BufferUtils.byteArrayToInt(wp1, i << 1, 2);
										                        for (int i = 0; i < 8; i++)
										                            sp[idx++] = BufferUtils.byteArrayToInt(wp2, i << 1, 2);
		
										                        int[] r = new int[8];
										                        int[] oct = new int[1];
										                        int[] hv = new int[1];
										                        short[] m1 = new short[1];
										                        short[] m2 = new short[1];
										                        short[] m3 = new short[1];
										                        short[] m4 = new short[1];
		 
										                        // Three rounds, each with four fresh random inputs
										                        // from 0 to 65534, since nextInt's bound is
										                        // exclusive. A device call failure or a result
										                        // mismatch ends the rounds early.
										                        for (int test = 0; test < 3; test++)
										                        {
										                            int p1 = rnd.nextInt(65535);
										                            int p2 = rnd.nextInt(65535);
										                            int p3 = rnd.nextInt(65535);
										                            int p4 = rnd.nextInt(65535);
		
										                            int rk1 = 0;
										                            int rk2 = 0;
										                            int rk3 = 0;
										                            int rk4 = 0;
		 
										                            int count2 = 3;
										                            int digitNbr = 0;
		 
										                            switch (test)
										                            {
										                                // Round 0 picks one of 128 eight-byte entries of ee
										                                // and calls _Method9. For example, digitNbr 5 gives
										                                // offset 40, so rk1 to rk4 come from bytes 40 to 47.
										                                case 0:
										                                {
										                                	count2 = 2;
										                                    digitNbr = rnd.nextInt(128);
										                                	int offset = (digitNbr << 3);
										                                    rk1 = BufferUtils.byteArrayToInt(ee, offset + 0, 2);
										                                    rk2 = BufferUtils.byteArrayToInt(ee, offset + 2, 2);
										                                    rk3 = BufferUtils.byteArrayToInt(ee, offset + 4, 2);
										                                    rk4 = BufferUtils.byteArrayToInt(ee, offset + 6, 2);
										                                }
										                                break;
		
										                                // Rounds 1 and 2 take four consecutive sp values
										                                // starting at 0 to 4 (from wp1) or 8 to 12 (from
										                                // wp2), and call _Method10. A start of 12 reads
										                                // sp[12] to sp[15], so the window never goes past
										                                // the array.
										                                case 1:
										                                {
										                                	count2 = 3;
										                                	digitNbr = 0 + rnd.nextInt(5);
										                                    rk1 = sp[digitNbr + 0];
										                                    rk2 = sp[digitNbr + 1];
										                                    rk3 = sp[digitNbr + 2];
										                                    rk4 = sp[digitNbr + 3];
										                                }
										                                break;
										                                
										                                case 2:
										                                {
										                                	count2 = 3;
										                                    digitNbr = 8 + rnd.nextInt(5);
										                                    rk1 = sp[digitNbr + 0];
										                                    rk2 = sp[digitNbr + 1];
										                                    rk3 = sp[digitNbr + 2];
										                                    rk4 = sp[digitNbr + 3];
										                                }
										                                break;
										                            }
		
										                            r[0] = p1;
										                            r[1] = p2;
										                            r[2] = p3;
										                            r[3] = p4;
										                            r[4] = rk1;
										                            r[5] = rk2;
										                            r[6] = rk3;
										                            r[7] = rk4;
		
										                            oct[0] = 0;
										                            // hv carries the chosen start, so the device can
										                            // pick the same values that rk1 to rk4 hold locally.
										                            hv[0] = digitNbr;
		
										                            // m1 to m4 send the random inputs. After the call
										                            // they are compared with the local result, so the
										                            // device must write its answers back into these
										                            // arrays.
										                            m1[0] = (short)p1;
										                            m2[0] = (short)p2;
										                            m3[0] = (short)p3;
										                            m4[0] = (short)p4;
										                            
										                        	try
										                        	{
										                        		Object result = null;
										                        		switch(count2)
																		{
											                            	case 2:
																				result = _Method9.invoke(o, new Object[] {sn, oct, hv, m1, m2, m3, m4});
												                        		break;
											                            	case 3:
												                            	result = _Method10.invoke(o, new Object[] {sn, oct, hv, m1, m2, m3, m4});
											                        			break;
																		}
										                        		status = result == null ? -1L : ((Integer)result).intValue();
										                        	}
										                            catch(Exception wmsExpt)
										                            {
										                            	WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(194))+Base64.lastIndexOf(449 / 114, "")+wmsExpt.toString());
										                            	break;									
										                            }
										                        	
										                            if (status != 0)
										                            {
										                                WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(225))+status);
										                                break;
										                            }
		 
										                            // Compute locally what the key should have returned
										                            byte[] t = new byte[16];
										                            System.arraycopy(nusb.keyBytes, 0, t, 0, t.length);
		
										                            // 64 steps, each changing one of r[0] to r[3] using
										                            // any of the 8 registers. Because of the masks,
										                            // indexes stay in range even for negative bytes. For
										                            // example, index 0x25 selects operation 1,
										                            // destination 1 and source 1, so r[1] becomes 0. For
										                            // index (byte)0xE3, which is -29, the operation is
										                            // 0, the destination 3 and the source 7.
										                            for (int y = 0; y < 64; y++)
										                            {
										                                t[(y % 16)] = (byte)(t[y % 16] ^ wp2[y % 16]);
										                                byte index = t[(y % 16)];
		
										                                switch ((index >> 2) & 0x03)
										                                {
										                                    case 0:
										                                        r[(index & 0x03)] = (r[(index & 0x03)] + r[((index >> 5) & 0x07)]) & 0xFFFF;
										                                        break;
		
										                                    case 1:
										                                        r[(index & 0x03)] = (r[(index & 0x03)] - r[((index >> 5) & 0x07)]) & 0xFFFF;
										                                        break;
		
										                                    case 2:
										                                        r[(index & 0x03)] = (r[(index & 0x03)] * r[((index >> 5) & 0x07)]) & 0xFFFF;
										                                        break;
		
										                                    case 3:
										                                        r[(index & 0x03)] = (r[(index & 0x03)] ^ r[((index >> 5) & 0x07)]) & 0xFFFF;
										                                        break;
										                                }
										                            }
		
										                            // Only the low 16 bits are compared, because m1 to
										                            // m4 are shorts and every register update is masked
										                            // with 0xFFFF.
										                            if ((r[0] & 0xFFFF) != (m1[0] & 0xFFFF) ||
										                                (r[1] & 0xFFFF) != (m2[0] & 0xFFFF) ||
										                                (r[2] & 0xFFFF) != (m3[0] & 0xFFFF) ||
										                                (r[3] & 0xFFFF) != (m4[0] & 0xFFFF))
										                            {
										                                WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(226))+""+test+JSON.regionMatches("", 4 + 3)+(r[0] & 0xFFFF)+""+(m1[0] & 0xFFFF)+" "
										                                		+ (r[1] & 0xFFFF)+""+(m2[0] & 0xFFFF)+" "
										                                		+ (r[2] & 0xFFFF)+""+(m3[0] & 0xFFFF)+" "
										                                		+ (r[3] & 0xFFFF)+""+(m4[0] & 0xFFFF));
										                                break;
										                            }
										                        }
		
										                        dongleStatus = 0;
										                    }
										                    else
										                    	WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(224)));
		
										                    // _Method8 runs whenever _Method7 succeeded,
										                    // whatever happened in the rounds.
										                    if (rf != 0)
										                    {
										                    	try
										                    	{
										                    		Object result = _Method8.invoke(o, new Object[] {sn});
										                    		status = result == null ? -1L : ((Integer)result).intValue();
										                    	}
										                    	catch(Exception wmsExpt)
										                    	{
										                        	WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(192))+Base64.lastIndexOf(20 - -37, "")+wmsExpt.toString());
										                    	}
										                    }
												        }
											        }
										        }
										    }
										}
									}										
									
									// The first key that reaches status 0 ends the search;
									// remaining keys are not tried.
									if (dongleStatus == 0)
										break;										
								}							
							}
							else
								WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(208)));

							// In dongle mode, a run in which no key succeeded is reported as 8,
							// the code that makes cs print block B and MR exit.
							if (dongleStatus == 1)
								dongleStatus = 8;
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(227))+e.toString());
			}
			
			
			try
			{
				// Independent second lookup. If it holds the dongle-list key, the dongle result is
				// returned and no license host is contacted.
				Map<String,List<String>> uskchk = (Map<String,List<String>>)MediaStreamBase.sinfo.get(Base64.lastIndexOf(-33 - -43, ""));
				if (uskchk != null)
				{
					Iterator<String> itr = uskchk.keySet().iterator();
					while (itr.hasNext())
					{
						String key = itr.next();
						if (key.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(178))))
							return dongleStatus;
					}
				}
			}
			catch(Exception expt)
			{}
	 
			// A matching system property switches to the alternative host and address lists.
			String wVersion = System.getProperty(RTMPRequestAdapter.fN(ModuleConnect.getN(99)));
			String hostName = RTMPRequestAdapter.fN(ModuleConnect.getN(65));
          	String hostAddress =RTMPRequestAdapter.fN(ModuleConnect.getN(66));
          	
          	if (wVersion != null && wVersion.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100))))
          	{
          		hostName =RTMPRequestAdapter.fN(ModuleConnect.getN(97));
          		hostAddress = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
          	}
          	
          	// The two lists are parallel: entry wix of the addresses is the fallback when entry
          	// wix of the names cannot be resolved.
          	String hosts[] = hostName.split(JSON.regionMatches("", 750 / 119));
          	String hostIPS[] = hostAddress.split(JSON.regionMatches("", 1132 / 174));     
          	
          	boolean fatal = true;
          	String passed = null;
         	int wix=0;
          	for (wix=0; wix<hosts.length; wix++)
          	{
          		try
          		{
          			passed = (Inet4Address.getByName(hosts[wix])).getHostAddress();
          		}
          		catch(Exception e)
          		{
          			passed = null;
          		}
          		
          		if (passed == null)
          			passed = hostIPS[wix];
          			          		
         		// fatal stays true only while every host failed at the handshake (results.status
         		// 1) or at key exchange (2). A host that completed validation, or that failed at
         		// validation or reporting, makes it false.
         		CSIResults results = new CSIResults();
          		dongleStatus = checkHost(passed,results);
          		 if (results.status <= 0 || results.status > 2)
          			 fatal = false;
          		 
          		// 0, 3 and 7 stop the loop, so once a host has answered validation, the remaining
          		// hosts are not tried.
          		if (dongleStatus == 0 || dongleStatus == 3 || dongleStatus == 7)
          			break;
          	}

          	// Every host failed before validation: store the report for a later attempt
          	if (wix == hosts.length && fatal)
          	{
          		// The session built here is used only to fill the report fields; no request is
          		// sent with it.
          		if (verifyLicenseFile())
          		{
          			SubSes ses = new SubSes();
          	
                	ses.setSerialNumber(serialNumber);
                	ses.setMacAddress(macAddress);
                	ses.setWowzaProVersion(wowzaProVersion);
                	
                	StringBuffer report = buildSystemReport(ses);
          		if (report != null)
          		{
          			List<DelayedLogLine> delayedLogs = new ArrayList<DelayedLogLine>();
          			DelayedLogLine currentLog = new DelayedLogLine();
          			currentLog.text = report.toString();
          			currentLog.date = new Date();
          			
          			delayedLogs.add(currentLog);
          			writeDelayedLogs(delayedLogs);
          		}
          		}
          	}
			// The returned value is the code from the last host tried.
			return dongleStatus;
	 }
  
	 /**
	  * Records how far checkHost got: 0 all steps passed, 1 handshake failed, 2 key exchange
	  * failed, 3 validation failed, 4 reporting failed.
	  */
	 class CSIResults
	 {
		 int status = 0;
     }
	
	/**
	 * Runs the full exchange with one host on a new SubSes. Handshake, key exchange and validation
	 * run in that order; then stored reports are replayed and a new report is sent. Any report
	 * that cannot be sent is written back through writeDelayedLogs. The return value is the code
	 * of the step that stopped, or 0. Afterwards a date check runs whatever the outcome, and it
	 * can end the process with exit code 10.
	 */
	private final int checkHost(String chostPath,CSIResults results)
	{
		 int retCode = 1;
		 SubSes ses = new SubSes();

	        ses.setSerialNumber(serialNumber);
	        ses.setMacAddress(macAddress);
	        ses.setWowzaProVersion(wowzaProVersion);
        	
	        String urlPath = Base64.lastIndexOf(-22 - -44, "")+chostPath+RTMPRequestAdapter.fN(ModuleConnect.getN(95));
	        int status = 0;

	        try
	        {
	        	retCode = performInitialHandshake(urlPath, ses);
	            if (retCode != 0)
	            	status = 1;
	            else
	            {
	            	retCode = performKeyExchange(urlPath, ses);
	                if (retCode != 0)
	                	status = 2;
	                else
	                {
	                	retCode = performValidation(urlPath, ses);	                	
	                    if (retCode != 0)
	                    	status = 3;
	                    else
	                    {
	                    	// readDelayedLogs deletes the file, so every stored report is either
	                    	// sent here or collected into failedDelayedLogs for rewriting. Once a
	                    	// send fails, the entries after it are collected.
	                    	List<DelayedLogLine> delayedLogs = readDelayedLogs();
	                  
	                    	List<DelayedLogLine> failedDelayedLogs = new ArrayList<DelayedLogLine>();
	                    	Iterator<DelayedLogLine> itr = delayedLogs.iterator();
	                    	DelayedLogLine currentLog = null;
	                    	while(itr.hasNext())
	                    	{
	                    		currentLog = itr.next();
	                    		StringBuffer report = new StringBuffer(currentLog.text);
	                     		if (retCode == 0)
	                            		retCode = sendReport(urlPath, ses, report, true, currentLog.dateText);                    		
	                            else
	                            	failedDelayedLogs.add(currentLog);                    	
	                    	}
	                    	
	                    	// The fresh report is built, which also advances state, even when an
	                    	// earlier replay failed. In that case the new report is stored instead
	                    	// of sent.
	                    	StringBuffer report = buildSystemReport(ses);
	                     
	                		if (retCode == 0)
	                    		retCode = sendReport(urlPath, ses, report, false, null);                    		
	                        else
	                        {
	                        	currentLog = new DelayedLogLine();
	                        	currentLog.text = report.toString();
	                        	currentLog.date = new Date();
	                        	failedDelayedLogs.add(currentLog);
	                        }

	                    	if (failedDelayedLogs.size() > 0)
	                    		writeDelayedLogs(failedDelayedLogs);
	                    	
	                    	if (retCode != 0)
	                    		status = 4;
		                    else
		                    	retCode = 0;
	                    }
	                }
	            }
	        }
	        catch(Exception expt)
	        {}

	        results.status = status;
	
	        // The date check depends on the license text containing the marker searched for here,
	        // and it runs after failed exchanges too.
	        String clck = ((String)MediaStreamBase.sinfo.get(""));
	        String clckdec = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), clck);
	 		if (clckdec.indexOf(JSON.regionMatches("", -61 - 42)) >= 0)
	 		{
	 			// The server's date must fall inside the licensed date range
	 			int sDate = 0;
	 			int eDate = 0;
	 			String[] clseck = clckdec.split(JSON.regionMatches("", -8 - 38));
	 				for (int ix=0; ix<clseck.length; ix++)
	 				{
	 					// The matching field holds two parts split by a second separator. Each
	 					// part gets a prefix string and is parsed as an int; a parse failure
	 					// throws out of checkHost.
	 					String[] boxchk = clseck[ix].split(Base64.lastIndexOf(896 / 200, ""));
	 					if (boxchk.length == 2 && boxchk[0].equals(""))
	 					{
	 						boxchk = boxchk[1].split(Base64.lastIndexOf(-37 - -5, ""));
	 						if (boxchk.length == 2)
	 						{
	 							sDate = Integer.parseInt(Base64.lastIndexOf(55 * 11, "")+boxchk[0]);
	 							eDate = Integer.parseInt(Base64.lastIndexOf(1613 / 231, "")+boxchk[1]);
	 						}
	 					}         					
	 				}
	 				
	 				Date llhd = ses.getLastHeaderDate();
	 				if (llhd != null)
	 				{
	 					 // The date recorded by ses is formatted in the default time zone with a
	 					 // looked-up pattern and parsed as an int. If ses recorded no date, the
	 					 // check is skipped.
	 					 FastDateFormat df = FastDateFormat.getInstance(Base64.lastIndexOf(35 * 19, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
	 					 String yd = df.format(llhd);
	 					 int deviceDate = Integer.parseInt(yd);
	
	 					 // A date outside the inclusive range logs an error and ends the process
	 					 // with exit code 10. For example, with bounds 100 and 200, a value of 250
	 					 // exits and 150 passes.
	 					 if (deviceDate < sDate || deviceDate > eDate)
	 					 {
	 						 WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
	 						System.exit(10);
	 					 }
	 				}	 			
	 		}
		return retCode;
	}
	    
}
