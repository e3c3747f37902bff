/*
 * Holds the result of a key request: key id, content key, key checksum, license URL, three header
 * values, a numeric status code and an error text. Callers fill it through the public fields or
 * the setters. They then call isGood to decide whether the key material can be used. toString
 * gives a one-line dump for logging.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class BuyDRMKeyResponse
{
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_CID = "";
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_DRMTYPE = "";
	
	/**
	 * isGood requires keyId, contentKey and keyChecksum to be non-null and non-empty.
	 */
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	
	/**
	 * These three header values are not checked by isGood, so they may stay null on a response
	 * that counts as good.
	 */
	public String wrmDSID = null;
	public String wrmCustomAttrbitueCID = null;
	public String wrmCustomAttrbitueDRMTYPE = null;
	
	/**
	 * isGood also requires licenseURL to be non-null and non-empty.
	 */
	public String licenseURL = null;

	/**
	 * Starts at 0, so a new response fails isGood until a code from 200 to 299 is set.
	 */
	public int code = 0;
	public String errorStr = null;
	
	/**
	 * Joins every field except errorStr between label texts from the helper calls. String
	 * concatenation prints any null field as "null".
	 */
	public String toString()
	{
		StringBuffer responseData = new StringBuffer();

		responseData.append(Base64.lastIndexOf(33 + 15, ""));
		responseData.append(JSON.regionMatches("", 29 * 59) + code + JSON.regionMatches("", 62 - -27));
		responseData.append(JSON.regionMatches("", 37 * 11) + keyId + JSON.regionMatches("", 1332 / 219));
		responseData.append(JSON.regionMatches("", 412 / 59) + contentKey + Base64.lastIndexOf(31 * 47, ""));
		responseData.append(JSON.regionMatches("", 4 - 56) + keyChecksum + JSON.regionMatches("", 247 / 59));
		responseData.append(Base64.lastIndexOf(574 / 146, "") + licenseURL + JSON.regionMatches("", 13 + 46));
		
		responseData.append(Base64.lastIndexOf(23 + 117, "") + wrmDSID + Base64.lastIndexOf(63 * 35, ""));
		responseData.append(Base64.lastIndexOf(190 / 56, "") + wrmCustomAttrbitueCID + Base64.lastIndexOf(1123 / 210, ""));
		responseData.append(Base64.lastIndexOf(613 / 105, "") + wrmCustomAttrbitueDRMTYPE + "");
		
		responseData.append("");
		return responseData.toString();
	}
		
	/**
	 * The null tests come before the length tests, so && short-circuiting means length() is never
	 * called on null. For example, code 204 with all four fields non-empty gives true, while code
	 * 300, or an empty keyId, gives false.
	 */
	public boolean isGood()
	{
		if (code >= 200 && code < 300 && keyId != null && contentKey != null && keyChecksum != null && licenseURL != null
				&& keyId.length() > 0 && contentKey.length() > 0 && keyChecksum.length() > 0 && licenseURL.length() > 0 )
			return true;
		return false;
	}
	
	public String getKeyId()
	{
		return keyId;
	}

	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
	}
	
	public String getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(String contentKey)
	{
		this.contentKey = contentKey;
	}

	public String getKeyChecksum()
	{
		return keyChecksum;
	}

	public void setKeyChecksum(String keyChecksum)
	{
		this.keyChecksum = keyChecksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}
	
	public int getCode()
	{
		return code;
	}

	public void setCode(int code)
	{
		this.code = code;
	}

	public String getErrorStr()
	{
		return errorStr;
	}

	public void setErrorStr(String errorStr)
	{
		this.errorStr = errorStr;
	}

	public String getWRMDSID()
	{
		return wrmDSID;
	}

	public void setWRMDSID(String wrmDSID)
	{
		this.wrmDSID = wrmDSID;
	}

	public String getWRMCustomAttrbitueCID()
	{
		return wrmCustomAttrbitueCID;
	}

	public void setWRMCustomAttrbitueCID(String wrmCustomAttrbitueCID)
	{
		this.wrmCustomAttrbitueCID = wrmCustomAttrbitueCID;
	}

	public String getWRMCustomAttrbitueDRMTYPE()
	{
		return wrmCustomAttrbitueDRMTYPE;
	}

	public void setWRMCustomAttrbitueDRMTYPE(String wrmCustomAttrbitueDRMTYPE)
	{
		this.wrmCustomAttrbitueDRMTYPE = wrmCustomAttrbitueDRMTYPE;
	}
}
