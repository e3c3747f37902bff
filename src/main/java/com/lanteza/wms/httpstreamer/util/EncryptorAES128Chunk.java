package com.lanteza.wms.httpstreamer.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Whole chunk AES-128 (CBC, PKCS7 padding) encryption. The IV is the one of the encryption info or, when it
 * has none, the chunk sequence number (big endian, 16 bytes); the sequence number advances per chunk.
 */
public class EncryptorAES128Chunk
{
	private static final Class<EncryptorAES128Chunk> logClass = EncryptorAES128Chunk.class;

	protected String useClass = null;
	protected IEncryptionInfoPlayReady encInfo = null;
	protected SecretKeySpec keySpec = null;
	protected long sequenceNum = 0;
	protected Cipher cipher = null;

	public void init(IEncryptionInfoPlayReady encInfo, long startingSequenceNum, SecretKeySpec keySpec)
	{
		this.encInfo = encInfo;
		this.keySpec = keySpec;
		this.sequenceNum = startingSequenceNum;
		this.cipher = null;
	}

	/**
	 * The transformation name comes from useClass.
	 */
	protected String getTransformation()
	{
		return useClass;
	}

	/**
	 * The IV from the encryption info is used if it is exactly 16 bytes. Otherwise bytes 8 to 15
	 * hold the sequence big endian and bytes 0 to 7 stay zero; for example, 258 ends in 01 02.
	 */
	protected byte[] getIV(long sequence)
	{
		byte[] iv = encInfo == null ? null : encInfo.getEncIVBytes();
		if (iv != null && iv.length == 16)
			return iv;
		iv = new byte[16];
		for (int i = 15; i >= 8; i--)
		{
			iv[i] = (byte)(sequence & 0xff);
			sequence >>>= 8;
		}
		return iv;
	}

	/**
	 * One cipher per chunk, created on first use with the IV of the current sequence. Returns null
	 * while no key is set.
	 */
	private final Cipher startCipher() throws Exception
	{
		if (cipher == null && keySpec != null)
		{
			cipher = Cipher.getInstance(getTransformation());
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(getIV(sequenceNum)));
		}
		return cipher;
	}

	/**
	 * Encrypts the next part of the chunk; isEOC ends the chunk (adds the padding) and moves to the next sequence number.
	 */
	public byte[] encryptChunk(byte[] data, int offset, int length, boolean isEOC)
	{
		try
		{
			Cipher c = startCipher();
			if (c == null)
				return null;
			byte[] ret = null;
			// doFinal adds the padding, then the cipher is dropped and the sequence advances so
			// the next chunk gets a new IV.
			if (isEOC)
			{
				ret = (data == null || length <= 0) ? c.doFinal() : c.doFinal(data, offset, length);
				cipher = null;
				sequenceNum++;
			}
			else if (data != null && length > 0)
				ret = c.update(data, offset, length);
			// Parts with no output give an empty array. null means no key or an error.
			return ret == null ? new byte[0] : ret;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("EncryptorAES128Chunk.encryptChunk: ", e);
		}
		return null;
	}

	public byte[] encryptAudioFrame(int packetType, byte[] data, int offset, int length, int processFlags)
	{
		return null;
	}

	public byte[] encryptVideoNALUnit(byte[] data, int offset, int length)
	{
		return null;
	}

	public boolean isSampleEncryptor()
	{
		return false;
	}

	public boolean isChunkEncryptor()
	{
		return true;
	}

	public void close()
	{
		cipher = null;
		keySpec = null;
	}
}
