/*
 * encrypt and decrypt must be given the same key string, because both derive the four key ints
 * through makeKey. Each 8-byte block is processed in place as two big-endian ints, with the round
 * sum advanced by DELTA each round. decrypt runs the rounds backwards from the final sum and then
 * drops trailing zero bytes to undo the padding.
 */
package com.lanteza.wms.security.encryption;

import java.nio.charset.StandardCharsets;

/**
 * Tiny Encryption Algorithm over strings: the text is encrypted in 64-bit blocks (zero padded)
 * with a 128-bit key made from the shared secret, and carried as a hexadecimal string.
 */
public class TEA
{
	private static final int DELTA = 0x9E3779B9;
	private static final int ROUNDS = 32;

	public static String encrypt(String data, String key)
	{
		byte[] plain = data.getBytes(StandardCharsets.UTF_8);
		// Rounds the length up to a multiple of 8: e.g. 13 bytes give a 16-byte buffer whose last
		// 3 bytes stay zero.
		byte[] buffer = new byte[((plain.length + 7) / 8) * 8];
		System.arraycopy(plain, 0, buffer, 0, plain.length);
		int[] k = makeKey(key);
		for (int i = 0; i < buffer.length; i += 8)
		{
			int[] v = {readInt(buffer, i), readInt(buffer, i + 4)};
			int sum = 0;
			for (int r = 0; r < ROUNDS; r++)
			{
				sum += DELTA;
				v[0] += ((v[1] << 4) + k[0]) ^ (v[1] + sum) ^ ((v[1] >>> 5) + k[1]);
				v[1] += ((v[0] << 4) + k[2]) ^ (v[0] + sum) ^ ((v[0] >>> 5) + k[3]);
			}
			writeInt(buffer, i, v[0]);
			writeInt(buffer, i + 4, v[1]);
		}
		StringBuilder ret = new StringBuilder();
		for (byte b : buffer)
			ret.append(String.format("%02x", b & 0xff));
		return ret.toString();
	}

	public static String decrypt(String data, String key)
	{
		byte[] buffer = new byte[data.length() / 2];
		for (int i = 0; i < buffer.length; i++)
			buffer[i] = (byte)Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16);
		int[] k = makeKey(key);
		// A trailing partial block, from hex whose length is not a multiple of 16, is left as is;
		// an odd last hex digit is ignored.
		for (int i = 0; i + 8 <= buffer.length; i += 8)
		{
			int[] v = {readInt(buffer, i), readInt(buffer, i + 4)};
			// Starts from the sum that encrypt reaches after its 32 additions; int overflow wraps
			// the same way in both methods.
			int sum = DELTA * ROUNDS;
			for (int r = 0; r < ROUNDS; r++)
			{
				// Undoes an encrypt round in reverse order: v[1] first, then v[0], then the sum
				// steps back.
				v[1] -= ((v[0] << 4) + k[2]) ^ (v[0] + sum) ^ ((v[0] >>> 5) + k[3]);
				v[0] -= ((v[1] << 4) + k[0]) ^ (v[1] + sum) ^ ((v[1] >>> 5) + k[1]);
				sum -= DELTA;
			}
			writeInt(buffer, i, v[0]);
			writeInt(buffer, i + 4, v[1]);
		}
		int len = buffer.length;
		// Removes the zero padding; any zero bytes at the end of the original text are removed
		// with it.
		while (len > 0 && buffer[len - 1] == 0)
			len--;
		return new String(buffer, 0, len, StandardCharsets.UTF_8);
	}

	private static int[] makeKey(String key)
	{
		byte[] keyBytes = new byte[16];
		byte[] src = key.getBytes(StandardCharsets.UTF_8);
		// Only the first 16 key bytes are used; a shorter key is zero filled up to 16 bytes.
		System.arraycopy(src, 0, keyBytes, 0, Math.min(16, src.length));
		return new int[] {readInt(keyBytes, 0), readInt(keyBytes, 4), readInt(keyBytes, 8), readInt(keyBytes, 12)};
	}

	private static int readInt(byte[] b, int off)
	{
		// The & 0xff masks stop sign extension of negative bytes before shifting.
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	private static void writeInt(byte[] b, int off, int v)
	{
		b[off] = (byte)(v >>> 24);
		b[off + 1] = (byte)(v >>> 16);
		b[off + 2] = (byte)(v >>> 8);
		b[off + 3] = (byte)v;
	}
}
