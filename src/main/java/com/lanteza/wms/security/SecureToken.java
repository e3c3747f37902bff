package com.lanteza.wms.security;

/**
 * A token handed out to a player, with its definition and creation time.
 */
public class SecureToken
{
	private String guid = null;
	private SecureTokenDef secureTokenDef = null;
	/**
	 * Set at construction, in milliseconds since the epoch.
	 */
	private long createTime = System.currentTimeMillis();

	public SecureToken(String guid, SecureTokenDef secureTokenDef)
	{
		this.guid = guid;
		this.secureTokenDef = secureTokenDef;
	}

	public String getGuid()
	{
		return guid;
	}

	public SecureTokenDef getSecureTokenDef()
	{
		return secureTokenDef;
	}

	public long getCreateTime()
	{
		return createTime;
	}
}
