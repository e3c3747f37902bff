/*
 * Groups one stream's key settings: the key as text and as bytes, the key URL, the repeater key
 * bytes and an internal flag. The constructor fills only encKey, encKeyBytes and encUrl;
 * encRepeaterBytes stays null and internal stays false until their setters are called. The text
 * and byte forms are stored separately, so nothing here keeps them matching.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

// Encryption settings of a San Jose stream: the key (hex and raw), the key URL and the key form sent to repeaters.
public class SanJoseEncInfo
{
	private String encKey = null;
	/**
	 * Kept by reference, so a caller changing the array changes the key held here.
	 */
	private byte[] encKeyBytes = null;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private boolean internal = false;

	public SanJoseEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encKeyBytes = encKeyBytes;
		this.encUrl = encUrl;
	}

	public String getEncKey()
	{
		return encKey;
	}

	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}

	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public boolean isInternal()
	{
		return internal;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}
}
