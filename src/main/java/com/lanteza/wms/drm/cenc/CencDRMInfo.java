/*
 * Abstract base for a CENC DRM system description that holds a system id string and a URL.
 * Subclasses supply serialization, key and KID generation, and the DASH and protection byte
 * output. The type constants name the kinds that getDrmInfoType can read from the first byte of
 * serialized info.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.BufferUtils;

public abstract class CencDRMInfo
{

	public final static int CENC_DRM_INFO_TYPE_PLAYREADY = 1;
	public final static int CENC_DRM_INFO_TYPE_VCAS = 2;
	public final static int CENC_DRM_INFO_TYPE_WIDEVINE = 3;

	protected String systemId = null;
	protected String url = null;

	public abstract byte[] serialize();

	public abstract int serialize(byte[] bytes, int offset);

	public abstract String getNameSpaceString();

	public abstract String getMPEGDashCPString(String cencKeyStr, boolean useKidOnly);

	public abstract byte[] getProtectionBytes(boolean isPsshBoxRequired, boolean useKidOnly);

	public abstract String generateRandomKID();

	public abstract byte[] generateKey(byte[] kidBytes);

	public abstract void updateKeyInfo(byte[] kidBytes, byte[] keyBytes);

	public String getURL()
	{
		return url;
	}

	public void setURL(String url)
	{
		this.url = url;
	}

	public void setSystemId(String systemIdString)
	{
		this.systemId = systemIdString;
	}

	public byte[] getSystemIdBytes()
	{
		// Hyphens are stripped before hex decoding, so a dashed id string gives the plain id
		// bytes; a null systemId throws NullPointerException here.
		byte[] tempBytes = BufferUtils.decodeHexString(this.systemId.replace("-", ""));
		byte[] systemIdBytes = null;
		systemIdBytes = new byte[tempBytes.length];
		// The caller receives a new array copied from the decoded bytes.
		System.arraycopy(tempBytes, 0, systemIdBytes, 0, tempBytes.length);
		return systemIdBytes;
	}

	public String getSystemId()
	{
		return systemId;
	}

	public boolean isComplete()
	{
		// Both fields must be set; an empty string still counts as set.
		return url != null && systemId != null;
	}

	public static int getDrmInfoType(byte[] drmInfoBytes)
	{
		// An empty array throws ArrayIndexOutOfBoundsException. The byte is signed, so a first
		// byte of 0xFF comes back as -1, not 255.
		byte type = drmInfoBytes[0];

		return type;
	}

}
