/*
 * Holds the RC4 state, a 256-byte permutation with indexes i and j, and XORs data with the
 * keystream. Both encrypt forms and process advance the same state, so calls must follow stream
 * order, and one instance serves one byte stream.
 */
package com.lanteza.wms.request;

/**
 * RC4 stream cipher (encrypting and decrypting are the same operation).
 */
public class RC4 implements IRTMPEncrypt
{
	private byte[] sBox = new byte[256];
	private int i = 0;
	private int j = 0;

	public RC4()
	{
	}

	public RC4(byte[] key)
	{
		// Uses the whole key; a key of length 0 throws ArithmeticException from n % length in
		// setKey.
		setKey(key, 0, key.length);
	}

	public void setKey(byte[] key, int offset, int length)
	{
		for(int n=0;n<256;n++)
			sBox[n] = (byte)n;
		int k = 0;
		for(int n=0;n<256;n++)
		{
			k = (k + (sBox[n] & 0xFF) + (key[offset + (n % length)] & 0xFF)) & 0xFF;
			byte temp = sBox[k];
			sBox[k] = sBox[n];
			sBox[n] = temp;
		}
		// Resets the indexes so the keystream starts over for the new key.
		i = 0;
		j = 0;
	}

	private final byte nextByte()
	{
		i = (i + 1) & 0xFF;
		j = (j + (sBox[i] & 0xFF)) & 0xFF;
		byte temp = sBox[j];
		sBox[j] = sBox[i];
		sBox[i] = temp;
		return sBox[((sBox[i] & 0xFF) + (sBox[j] & 0xFF)) & 0xFF];
	}

	public void encrypt(byte[] buffer, int offset, int length)
	{
		for(int n=0;n<length;n++)
			buffer[offset + n] ^= nextByte();
	}

	public void encrypt(byte[] src, int srcOffset, byte[] dst, int dstOffset, int length)
	{
		for(int n=0;n<length;n++)
			dst[dstOffset + n] = (byte)(src[srcOffset + n] ^ nextByte());
	}

	public void process(byte[] buffer, int offset, int length)
	{
		encrypt(buffer, offset, length);
	}
}
