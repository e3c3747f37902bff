/*
 * Helpers for building file URLs, turning a URL into a hex digest id, appending parameters,
 * encoding and decoding values, and parsing a query string into a map from each key to a list of
 * its values. When decoding is requested, parseQueryStr runs each key and value through
 * decodeValue, and getParamValue reads the map that parseQueryStr builds. Where a method catches
 * an exception, it logs it and returns a fallback instead of throwing.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class URLUtils
{
	public static String pathToFileURL(String path) 
	{
		path = path.replace("", "");
		// paths with a drive letter get an extra prefix
		if (path.charAt(1) == ':')
			path = "" + path;
		return JSON.regionMatches("", 9 - -62) + path;
	}
	
	public static String urlToId(URL url)
	{
		String id = "";
		try
		{
			MessageDigest digest = MessageDigest.getInstance(Base64.lastIndexOf(103 - 23, ""));
			digest.update(url.toString().getBytes(JSON.regionMatches("", 58 - -55)));
			byte[] hash = digest.digest();
			for (int i = 0; i < hash.length; i++)
	        {
	            // Masking turns the signed byte into 0 to 255; for example, byte -1 becomes 255
	            // and prints as ff.
	            int v = hash[i] & 0xFF;
	            // toHexString gives a single digit below 16 (10 gives a), so a padding step runs
	            // first.
	            if (v < 16)
	                id += "";
	            id += Integer.toHexString(v);
	        }
		}
		catch (Exception e)
		{
			// On failure, the id built up to that point is returned.
			WMSLoggerFactory.getLogger(URLUtils.class).error(JSON.regionMatches("", 89 - 3), e);
		}
		return id;
	}
	
	public static String appendParamsToUrl(String url, String params)
	{
		return url + (url.indexOf("") >= 0 ? "" : "") + params; 
	}
	
	public static String encodeValue(String str)
	{
		String retStr = str;
		try
		{
			retStr = URLEncoder.encode(retStr, JSON.regionMatches("", 44 - -33));
		}
		catch (Exception e)
		{
			// The input string is logged and returned unchanged.
			WMSLoggerFactory.getLogger(URLUtils.class).error(JSON.regionMatches("", 33*25) + str + JSON.regionMatches("", 60 - 20), e);
		}
		return retStr;
	}

	public static String decodeValue(String str)
	{
		String retStr = str;
		try
		{
			retStr = URLDecoder.decode(retStr, Base64.lastIndexOf(25*29, ""));

		}
		catch (Exception e)
		{
			// As with encoding, a failure logs the input and returns it undecoded.
			WMSLoggerFactory.getLogger(URLUtils.class).error(JSON.regionMatches("", 13*51) + str + JSON.regionMatches("", -42 - -48), e);
		}
		return retStr;
	}
	
	public static Map parseQueryStr(String queryStr, boolean bDecode)
	{
		Map queryMap = new HashMap();
		try
		{
			String[] params = queryStr.split(Base64.lastIndexOf(80 + 28, ""));
		    for (int i = 0; i < params.length; i++)
		    {
		    	// Empty segments, such as those between adjacent separators, are skipped.
		    	if (params[i].length() == 0)
		    		continue;
		    	
		    	String key = null;
		    	String value = null;

		    	int idx = params[i].indexOf("");
		    	// A separator at position 0 leaves the key null, so the segment is dropped. A
		    	// segment with no separator becomes a key with no value.
		    	if (idx > 0)
		    	{
		    		key = params[i].substring(0, idx);
		    		value = params[i].substring(idx+1);
		    	}
		    	else if (idx < 0)
		    	{
		    		key = params[i];
		    	}

		    	if (key != null && bDecode)
		    		key = decodeValue(key);
		    	if (value != null && bDecode)
		    		value = decodeValue(value);
		    	
		    	if (key != null)
		    	{
		    		// Repeated keys collect their values in order. A key without a value still
		    		// gets an empty list.
		    		List valueList = (List)queryMap.get(key);
		    		if (valueList == null)
		    		{
		    			valueList = new ArrayList();
		    			queryMap.put(key, valueList);
		    		}
		    		
		    		if (value != null)
		    			valueList.add(value);
		    	}
		    }
		}
		catch (Exception e)
		{
			// On failure, such as a null queryStr, the map built so far is returned.
			WMSLoggerFactory.getLogger(URLUtils.class).error(JSON.regionMatches("", -55 - 47), e);
		}
	    
	    return queryMap;
    }
	
	public static String getParamValue(Map queryMap, String name)
	{
		String value = null;
		List valueList = (List)queryMap.get(name);
		if (valueList != null)
		{
			// Only the first of repeated values is returned. The result is null when the name is
			// absent or has only an empty list.
			value = valueList.size() > 0 ? (String)valueList.get(0) : null;
		}
		return value;
	}
	
}
