package com.lanteza.wms.security;

/**
 * A secure token definition: id and the secret shared with the player.
 */
public class SecureTokenDef
{
	private String id = null;
	/**
	 * Used as the TEA key; only its first 16 UTF-8 bytes count.
	 */
	private String sharedSecret = null;

	public SecureTokenDef(String id, String sharedSecret)
	{
		this.id = id;
		this.sharedSecret = sharedSecret;
	}

	public String getId()
	{
		return id;
	}

	public String getSharedSecret()
	{
		return sharedSecret;
	}
}
