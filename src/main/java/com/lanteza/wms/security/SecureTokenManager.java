/*
 * Keeps one manager per virtual host, created on first request. Each manager holds token
 * definitions by id and issued tokens by GUID, and creates random GUIDs for new tokens.
 */
package com.lanteza.wms.security;

import com.lanteza.wms.vhost.IVHost;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Secure tokens of a virtual host: the token definitions by id and the tokens handed out by GUID.
 */
public class SecureTokenManager
{
	private static Map<IVHost, SecureTokenManager> instances = new HashMap<IVHost, SecureTokenManager>();

	private IVHost vhost = null;
	private Map<String, SecureToken> tokenList = new HashMap<String, SecureToken>();
	private Map<String, SecureTokenDef> secureTokenDefs = new HashMap<String, SecureTokenDef>();
	private SecureRandom random = new SecureRandom();

	private SecureTokenManager(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Synchronized on the class, so concurrent first calls for the same virtual host share one
	 * manager.
	 */
	public static synchronized SecureTokenManager getInstance(IVHost vhost)
	{
		SecureTokenManager manager = instances.get(vhost);
		if (manager == null)
		{
			manager = new SecureTokenManager(vhost);
			instances.put(vhost, manager);
		}
		return manager;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public Map<String, SecureToken> getTokenList()
	{
		return tokenList;
	}

	public Map<String, SecureTokenDef> getSecureTokenDefs()
	{
		return secureTokenDefs;
	}

	/**
	 * A new random token: 16 random bytes as hex.
	 */
	public String newGUID()
	{
		// 16 bytes give 32 lowercase hex digits, high nibble first: e.g. byte 0xA3 gives 'a' then
		// '3'. The & 0x0F removes the sign bits that the shift leaves on negative bytes.
		byte[] bytes = new byte[16];
		synchronized(random)
		{
			random.nextBytes(bytes);
		}
		StringBuffer ret = new StringBuffer();
		for(byte b : bytes)
		{
			ret.append(Character.forDigit((b >> 4) & 0x0F, 16));
			ret.append(Character.forDigit(b & 0x0F, 16));
		}
		return ret.toString();
	}
}
