package com.lanteza.wms.drm.playready;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

// AES-128 CTR encryption with a PlayReady content key. Each sample is started with an 8 byte IV (nonce);
// the counter block is IV (8 bytes) + block counter (8 bytes), the key stream continues over all data of the sample.
public class PlayReadyEncryptor
{
	/**
	 * Cleared after the first attempt even if adding the provider failed, so it is tried once per
	 * process.
	 */
	public static boolean initProvider = true;

	public static final int IV_SIZE = 8;
	public static final int BLOCK_SIZE = 16;

	private PlayReadyKeyInfo keyInfo = null;
	private Cipher cipher = null;
	/**
	 * The 8 IV bytes as a big-endian long. Each startEncrypt() uses it and adds 1.
	 */
	private long nextIV = 0;
	private byte[] counterBlock = new byte[BLOCK_SIZE];
	private byte[] keyStreamBlock = new byte[BLOCK_SIZE];
	private long blockCounter = 0;
	/**
	 * BLOCK_SIZE marks the key stream block as used up, so the next byte makes a new block.
	 */
	private int keyStreamPos = BLOCK_SIZE;

	public PlayReadyEncryptor()
	{
	}

	public static void initProvider()
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).info(e.toString());
			}
			initProvider = false;
		}
	}

	public void init(PlayReadyKeyInfo keyInfo)
	{
		byte[] iv = new byte[IV_SIZE];
		new SecureRandom().nextBytes(iv);
		init(keyInfo, iv);
	}

	public void init(PlayReadyKeyInfo keyInfo, byte[] iv)
	{
		initProvider();
		this.keyInfo = keyInfo;
		setIV(iv);
		try
		{
			// ECB without padding encrypts one counter block per call; the CTR counter and XOR are
			// done by hand below.
			cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyInfo.getContentKey(), "AES"));
		}
		catch (Exception e)
		{
			// A failed init leaves isReady() false, and the PlayReadyUtils encrypt helpers then
			// return null.
			cipher = null;
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(e.toString(), e);
		}
	}

	// sets the IV the next sample starts with; following samples use the next values
	public void setIV(byte[] iv)
	{
		// Only the first 8 bytes count. A shorter IV holds just its bytes: {1, 2} gives 0x0102.
		long value = 0;
		if (iv != null)
		{
			for (int i = 0; i < iv.length && i < IV_SIZE; i++)
				value = (value << 8) | (iv[i] & 0xff);
		}
		nextIV = value;
	}

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	public boolean isReady()
	{
		return cipher != null;
	}

	// starts a new sample with the next IV and returns it
	public byte[] startEncrypt()
	{
		byte[] iv = new byte[IV_SIZE];
		// nextIV 0xff gives IV 00 00 00 00 00 00 00 ff; the next sample gets ...01 00.
		long value = nextIV++;
		for (int i = IV_SIZE - 1; i >= 0; i--)
		{
			iv[i] = (byte)(value & 0xff);
			value >>= 8;
		}
		startEncrypt(iv);
		return iv;
	}

	// starts a new sample (counter 0) with the given IV
	public void startEncrypt(byte[] nonce)
	{
		for (int i = 0; i < IV_SIZE; i++)
			counterBlock[i] = (nonce != null && i < nonce.length) ? nonce[i] : 0;
		blockCounter = 0;
		keyStreamPos = BLOCK_SIZE;
	}

	// ends the current sample
	public void stopDecrypt()
	{
		blockCounter = 0;
		keyStreamPos = BLOCK_SIZE;
	}

	private final void nextKeyStreamBlock() throws Exception
	{
		// The counter is written big-endian into bytes 8..15: block 1 ends in ...00 01.
		long value = blockCounter++;
		for (int i = BLOCK_SIZE - 1; i >= IV_SIZE; i--)
		{
			counterBlock[i] = (byte)(value & 0xff);
			value >>= 8;
		}
		cipher.update(counterBlock, 0, BLOCK_SIZE, keyStreamBlock, 0);
		keyStreamPos = 0;
	}

	// encrypts in place in a new buffer, continuing the key stream of the current sample
	public byte[] encryptChunkCTRChunk(byte[] data, int offset, int len)
	{
		// len 0 gives an empty array. Any failure, including a failed init (cipher null), returns
		// null.
		byte[] out = new byte[len];
		try
		{
			for (int i = 0; i < len; i++)
			{
				if (keyStreamPos >= BLOCK_SIZE)
					nextKeyStreamBlock();
				out[i] = (byte)(data[offset + i] ^ keyStreamBlock[keyStreamPos++]);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(e.toString(), e);
			return null;
		}
		return out;
	}
}
