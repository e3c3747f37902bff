/*
 * Signs outgoing requests with an HMAC-SHA256 header and checks that header on incoming ones.
 * setRESTAPIHeader and checkRESTAPIHeader both rely on createAuthHeader, which hashes the method,
 * the request reference, the request date and the server nonce. A signature therefore matches only
 * when both sides see the same four values.
 */
package com.lanteza.wms.rest;

import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentMap;

import org.restlet.Request;
import org.restlet.data.Status;
import org.restlet.data.Header;

import org.restlet.ext.crypto.DigestUtils;
import org.restlet.util.Series;

public class WMSRESTAPILicense
{
	
	/**
	 * Stamps the request with the current date and replaces every entry in its header series with
	 * one signed header. The request must already carry a challenge response, because
	 * createAuthHeader reads its nonce.
	 */
	public static void setRESTAPIHeader(Request req)
	{
	    ConcurrentMap<String,Object> attributes = req.getAttributes();
	    @SuppressWarnings("unchecked")
		Series<Header> headers = (Series<Header>) attributes.get(Utils.lastIndexOf("",-53-56));
	    if (headers == null)
	    {
	        // No header exists yet, create a new collection.
	        headers = new Series<Header>(Header.class);
	
	        // Attempts to add the new headers collection.
	        @SuppressWarnings("unchecked")
	        Series<Header> existingHeaders = (Series<Header>) attributes.putIfAbsent(Severity.valueOf(-30-22, ""), headers);
	        if (existingHeaders != null) 
	        {
	            // The actual collection of headers has been concurrently added 
	            // by another thread.
	            headers = existingHeaders;
	        }
	    }
	    // The date must be set before createAuthHeader runs, because the formatted date is part of
	    // the signed text.
	    req.setDate(new Date());  // set the date header
	    // Replace the headers with the signed header
	    headers.clear();
	    headers.add(Utils.lastIndexOf("",62-50), createAuthHeader(req));
	}

	/**
	 * Returns 200 OK, or 402 when the signed header is absent or differs from one recomputed from
	 * this request. It returns 400 when anything in the try throws, including a missing header
	 * series.
	 */
	public static Status checkRESTAPIHeader(Request req)
	{
      try
      {
          // Class.forName throws when the named class cannot be loaded, which lands in the catch
          // and yields 400.
          Class.forName(Severity.valueOf(79+(104), ""));
    	  String licenseKey = (String) MediaStreamBase.sinfo.get("");
    	  BigInteger licenseData = (BigInteger) MediaStreamBase.sinfo.get("");
    	  String str = "";
    	  if(licenseData != null) 
          {
           str = RTMPRequestAdapter.fS(licenseData.toByteArray(), licenseKey);   
          } 
          Server.getInstance();
          // The header is compared when either lookup is not found past position 0; a match at
          // index 0 counts the same as no match.
          if(str.indexOf(""+(String)MediaStreamBase.sinfo.get(Utils.lastIndexOf("",37*3))+"" + RTMPRequestAdapter.fN(ModuleConnect.getN(229))) <= 0
        		  || str.indexOf(""+(String)MediaStreamBase.sinfo.get(Severity.valueOf(32-7, ""))+"" + RTMPRequestAdapter.fN(ModuleConnect.getN(231))) <= 0) 
          {
              @SuppressWarnings("unchecked")
              Series<Header> headers = (Series<Header>) req.getAttributes().get(Severity.valueOf(1119/174, ""));
              String srHeader = headers.getFirstValue(Utils.lastIndexOf("",45+14));
              String srHeader2 = createAuthHeader(req);
              if (srHeader == null || !srHeader.equals(srHeader2))
              {
            	  ConfigBase.logDebug(Severity.valueOf(27*5, "")+ srHeader);
                  return(Status.CLIENT_ERROR_PAYMENT_REQUIRED);
              }
          }
      }
      catch(Exception e)
      {
          ConfigBase.logExceptionStatic(Severity.valueOf(716/111, ""),e);
          return(Status.CLIENT_ERROR_BAD_REQUEST);
      }
      return(Status.SUCCESS_OK);
      
	}

	/**
	 * Concatenates the method name, the original reference (or the resource reference when there
	 * is none), the date formatted in a fixed time zone, and the server nonce. It returns the
	 * Base64 form of the HMAC-SHA256 of that text.
	 */
	private static String createAuthHeader(Request req) 
	{

		String str = "";
	    // Get the HTTP method to compute this header.
	    String method = (req.getMethod().getName());
	    if (req.getOriginalRef() != null) 
	    {
	        str = method + req.getOriginalRef().toString();
	    } 
	    else 
	    {
	        str = method + req.getResourceRef().toString();
	    }
	    String timestamp;
        SimpleDateFormat simpledateformat = new SimpleDateFormat(Severity.valueOf(479/85, ""));
        simpledateformat.setTimeZone(TimeZone.getTimeZone(Utils.lastIndexOf("",318/69)));
        timestamp = simpledateformat.format(req.getDate());
	    
	    str = str + timestamp;

	    // Get the server nonce
	    String serverNonce = req.getChallengeResponse().getServerNonce();

	    // Without a server nonce, a Math.random value is appended, so the header then differs on
	    // every call and cannot match a recomputation.
	    if (serverNonce == null) 
	    {
	        ConfigBase.logWarn(Severity.valueOf(734/205, ""));
	        serverNonce = "" + Math.random();
	    }

	    // Add the nonce
	    str = str + serverNonce;
	    return(java.util.Base64.getEncoder().encodeToString(DigestUtils.toHMacSha256(str, Severity.valueOf(38-(1), ""))));
	}

}
