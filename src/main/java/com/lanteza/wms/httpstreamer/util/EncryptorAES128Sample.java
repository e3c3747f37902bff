/*
 * Encrypts single audio frames and video NAL units on a copy of the input, leaving a clear lead
 * and any trailing partial block untouched, while chunk calls only copy the data and advance the
 * sequence number. Each frame or NAL unit gets a fresh cipher, so its chain starts again from the
 * IV: the encryption info's 16-byte IV when present, else the current sequence number. init must
 * supply a key first; after close the sample methods return null.
 */
package com.lanteza.wms.httpstreamer.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Sample AES encryption (AES-128 CBC without padding, the IV restarts for every sample): audio frames are
 * encrypted after a clear lead of 16 bytes, video NAL units longer than 48 bytes after a clear lead of 32 bytes
 * with one encrypted block out of every ten. Trailing partial blocks stay clear.
 */
public class EncryptorAES128Sample
{
	private static final Class<EncryptorAES128Sample> logClass = EncryptorAES128Sample.class;

	public static final int AUDIO_CLEAR_LEAD = 16;
	public static final int VIDEO_CLEAR_LEAD = 32;
	public static final int VIDEO_MIN_NALU_SIZE = 48;
	/**
	 * Nine clear blocks follow each encrypted one, so encrypted blocks are 160 bytes apart.
	 */
	public static final int VIDEO_SKIP_BLOCKS = 9;
	public static final int BLOCK_SIZE = 16;

	protected String useClass = null;
	protected IEncryptionInfoPlayReady encInfo = null;
	protected SecretKeySpec keySpec = null;
	protected long sequenceNum = 0;

	public void init(IEncryptionInfoPlayReady encInfo, long startingSequenceNum, SecretKeySpec keySpec)
	{
		this.encInfo = encInfo;
		this.keySpec = keySpec;
		this.sequenceNum = startingSequenceNum;
	}

	protected String getTransformation()
	{
		return useClass;
	}

	protected byte[] getIV()
	{
		byte[] iv = encInfo == null ? null : encInfo.getEncIVBytes();
		if (iv != null && iv.length == BLOCK_SIZE)
			return iv;
		iv = new byte[BLOCK_SIZE];
		// Without a usable IV, the sequence number fills the last 8 bytes big endian and the first
		// 8 stay zero; sequence 5 gives 15 zero bytes, then 0x05.
		long sequence = sequenceNum;
		for (int i = 15; i >= 8; i--)
		{
			iv[i] = (byte)(sequence & 0xff);
			sequence >>>= 8;
		}
		return iv;
	}

	private final Cipher newCipher() throws Exception
	{
		// The transformation is whatever string useClass holds.
		Cipher cipher = Cipher.getInstance(getTransformation());
		cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(getIV()));
		return cipher;
	}

	public byte[] encryptAudioFrame(int packetType, byte[] data, int offset, int length, int processFlags)
	{
		if (data == null || keySpec == null)
			return null;
		byte[] ret = new byte[length];
		System.arraycopy(data, offset, ret, 0, length);
		try
		{
			// Only whole blocks after the lead are encrypted: a 100-byte frame gives
			// (100-16)/16*16 = 80 bytes at offsets 16 to 95, leaving 4 bytes clear; frames under
			// 32 bytes get nothing encrypted.
			int encLen = ((length - AUDIO_CLEAR_LEAD) / BLOCK_SIZE) * BLOCK_SIZE;
			if (encLen > 0)
			{
				Cipher cipher = newCipher();
				cipher.doFinal(ret, AUDIO_CLEAR_LEAD, encLen, ret, AUDIO_CLEAR_LEAD);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("EncryptorAES128Sample.encryptAudioFrame: ", e);
			return null;
		}
		return ret;
	}

	public byte[] encryptVideoNALUnit(byte[] data, int offset, int length)
	{
		if (data == null || keySpec == null)
			return null;
		byte[] ret = new byte[length];
		System.arraycopy(data, offset, ret, 0, length);
		// NAL units of 48 bytes or less come back as an unchanged copy.
		if (length <= VIDEO_MIN_NALU_SIZE)
			return ret;
		try
		{
			Cipher cipher = newCipher();
			int pos = VIDEO_CLEAR_LEAD;
			// One cipher runs across the whole NAL unit, so its encrypted blocks chain to each
			// other. A 400-byte unit gets blocks at 32, 192 and 352; the next would start at 512,
			// past the end.
			while (pos + BLOCK_SIZE <= length)
			{
				cipher.update(ret, pos, BLOCK_SIZE, ret, pos);
				pos += BLOCK_SIZE * (1 + VIDEO_SKIP_BLOCKS);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("EncryptorAES128Sample.encryptVideoNALUnit: ", e);
			return null;
		}
		return ret;
	}

	/**
	 * Moves to the next chunk; sample encryption does not change the chunk data itself.
	 */
	public byte[] encryptChunk(byte[] data, int offset, int length, boolean isEOC)
	{
		// The sequence advances at the end of a chunk even when data is null.
		if (isEOC)
			sequenceNum++;
		if (data == null)
			return null;
		byte[] ret = new byte[length];
		System.arraycopy(data, offset, ret, 0, length);
		return ret;
	}

	public boolean isSampleEncryptor()
	{
		return true;
	}

	public boolean isChunkEncryptor()
	{
		return false;
	}

	public void close()
	{
		keySpec = null;
	}
}
