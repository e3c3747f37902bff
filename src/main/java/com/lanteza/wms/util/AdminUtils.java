/*
 * URL-encodes a value and then applies a string replacement to the result; on any failure it logs
 * and returns the input unchanged.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URLEncoder;

public class AdminUtils
{
	public static String encodeValue(String value) {
		String s;
		try
		{
			s = URLEncoder.encode(value, Base64.lastIndexOf(11 * 33, "")).replace("",Base64.lastIndexOf(36-35, ""));
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(URLUtils.class).error(JSON.regionMatches("", 263/65) + value + Base64.lastIndexOf(-61 - -48, ""), e);
			// A null value makes the encoder throw, so null comes back as null.
			s = value;
		}

		return s;
	}
}
