/*
 * The four public methods are thin wrappers that pair encrypt with decrypt, with or without a
 * context string. Data round-trips only when both sides pass the same secret and the same context.
 * No direction throws: null input, and any failure, which is logged, come back as null.
 */
package com.lanteza.wms.httpstreamer.util;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;

/**
 * Protects data sent between an origin and its repeaters: AES-128/CBC with a key derived from the shared
 * secret (and, for the Ex variants, the repeater context). The random IV is sent in front of the data.
 */
public class LiveRepeaterKey
{
	private static final Class<LiveRepeaterKey> logClass = LiveRepeaterKey.class;

	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	/**
	 * One SecureRandom is shared by every encrypt call, which draws a fresh 16-byte IV from it
	 * each time.
	 */
	private static SecureRandom random = new SecureRandom();

	/**
	 * Returns an empty string when no Server instance exists yet; otherwise returns that server's
	 * GUID.
	 */
	public static String getServerGUID()
	{
		Server server = Server.getInstance();
		return server == null ? "" : server.getServerGUID();
	}

	/**
	 * Hashes the UTF-8 secret with SHA-256, then the context when it is not null, and keeps the
	 * first 16 bytes of the hash as an AES-128 key. A null secret is hashed like an empty one.
	 */
	private static byte[] deriveKey(String sharedSecret, String context) throws Exception
	{
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update((sharedSecret == null ? "" : sharedSecret).getBytes("UTF-8"));
		if (context != null)
			digest.update(context.getBytes("UTF-8"));
		byte[] hash = digest.digest();
		byte[] key = new byte[16];
		System.arraycopy(hash, 0, key, 0, key.length);
		return key;
	}

	private static byte[] encrypt(byte[] data, String sharedSecret, String context)
	{
		if (data == null)
			return null;
		try
		{
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(deriveKey(sharedSecret, context), "AES"), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(data);
			// The output is the IV followed by the ciphertext. PKCS5 always pads to a full block,
			// so a 16-byte input becomes 16 + 32 = 48 bytes.
			byte[] ret = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, ret, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, ret, IV_LENGTH, encrypted.length);
			return ret;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("LiveRepeaterKey.encrypt: ", e);
		}
		return null;
	}

	private static byte[] decrypt(byte[] data, String sharedSecret, String context)
	{
		// Input shorter than 16 bytes cannot hold the IV, so it returns null before any cipher
		// work.
		if (data == null || data.length < IV_LENGTH)
			return null;
		try
		{
			Cipher cipher = Cipher.getInstance(CIPHER);
			// The IV is taken from the first 16 bytes, and only the bytes after it are deciphered.
			// An exception from doFinal, such as a padding error from a mismatched secret or
			// context, is logged and gives null.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(deriveKey(sharedSecret, context), "AES"), new IvParameterSpec(data, 0, IV_LENGTH));
			return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("LiveRepeaterKey.decrypt: ", e);
		}
		return null;
	}

	public static byte[] encryptionKeyToRepeaterKey(byte[] data, String sharedSecret)
	{
		return encrypt(data, sharedSecret, null);
	}

	public static byte[] repeaterKeyToEncryptionKey(byte[] data, String sharedSecret)
	{
		return decrypt(data, sharedSecret, null);
	}

	public static byte[] encryptionKeyToRepeaterKeyEx(byte[] data, String sharedSecret, String repeaterContext)
	{
		return encrypt(data, sharedSecret, repeaterContext);
	}

	public static byte[] repeaterKeyToEncryptionKeyEx(byte[] data, String sharedSecret, String repeaterContext)
	{
		return decrypt(data, sharedSecret, repeaterContext);
	}
}
