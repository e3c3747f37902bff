/*
 * Encrypts successive pieces with one AES CBC cipher built in the constructor. A setup failure
 * leaves it null, and encryptChunk then returns null, as it also does after close or any cipher
 * error.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// AES-128 CBC encryption of chunk data handed over piece by piece; the last piece is padded.
public class SanJoseEncryptor
{
	private Cipher cipher = null;

	public SanJoseEncryptor(byte[] key, byte[] iv)
	{
		try
		{
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		}
		catch (Exception e)
		{
			cipher = null;
		}
	}

	public byte[] encryptChunk(byte[] data, int offset, int len, boolean isLast)
	{
		if (cipher == null)
			return null;
		try
		{
			// update on 20 bytes returns 16 and keeps 4; doFinal on the last piece pads the
			// leftover to whole 16-byte blocks.
			byte[] out = isLast ? cipher.doFinal(data, offset, len) : cipher.update(data, offset, len);
			return out == null ? new byte[0] : out;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public void close()
	{
		cipher = null;
	}
}
