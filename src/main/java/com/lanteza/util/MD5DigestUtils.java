package com.lanteza.util;

import java.security.MessageDigest;

/**
 * MD5 hashes and HTTP/RTSP digest authentication responses (RFC 2617).
 */
public class MD5DigestUtils
{
	public static byte[] generateHashBytes(String str)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			// The text is hashed as UTF-8. Any failure, including a null string, yields null.
			return md.digest(str.getBytes("UTF-8"));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * MD5 as lower case hex.
	 */
	public static String generateHash(String str)
	{
		byte[] hash = generateHashBytes(str);
		// A failed hash passes on as null.
		return hash == null ? null : BufferUtils.encodeHexString(hash);
	}

	/**
	 * Digest response: MD5(HA1:nonce[:nc:cnonce:qop]:HA2) with HA1 = MD5(user:realm:password) and HA2 = MD5(method:uri).
	 */
	public static String generateAuth(String method, String uri, String userName, String password, String realm, String nonce, String qop, String nc, String cnonce)
	{
		String ha1 = generateHash(userName + ":" + realm + ":" + password);
		String ha2 = generateHash(method + ":" + uri);
		// With qop, the nc and cnonce form is used. Without it, the simpler nonce-only form is
		// used.
		if (qop != null && qop.length() > 0)
			return generateHash(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
		return generateHash(ha1 + ":" + nonce + ":" + ha2);
	}
}
