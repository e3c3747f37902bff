/*
 * Encrypts whole chunks for envelope PlayReady through a PlayReadyEncryptor. init builds an
 * envelope id from the starting sequence number, draws a random 8-byte nonce and starts the
 * encryptor. encryptChunk then returns counter-mode output, with the protection envelope header in
 * front of the first chunk only. Calls must come in the order init, then encryptChunk, then close.
 * Without key info, or after close, encryptChunk returns null. The per-frame methods always return
 * null because this encryptor works only on chunks.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import java.security.SecureRandom;
import java.util.Random;

public class CupertinoEncryptorEnvelopePlayReady implements ICupertinoEncryptor
{
    private String envelopeId = Base64.lastIndexOf(19 * 23, "");
    /**
     * The same nonce is given to startEncrypt and written into the envelope header, so the header
     * matches the encrypted data.
     */
    private byte[] nonce = new byte[8];
    private PlayReadyEncryptor encryptor = null;
    private boolean firstChunk = true;
    private PlayReadyKeyInfo keyInfo = null;
    
	@Override
	public void init(IEncryptionInfoPlayReady encInfo,long startingSequenceNum)
	{
		// The id places the starting sequence number between two fixed strings, so it differs per
		// starting chunk.
		envelopeId = JSON.regionMatches("", 751 / 162)+startingSequenceNum+JSON.regionMatches("", -21 - 20);
		keyInfo = encInfo.getPlayReadyKeyInfo();
		if(keyInfo != null)
		{
			encryptor = new PlayReadyEncryptor();
			encryptor.init(keyInfo);
			Random rand = new SecureRandom();
			nonce = new byte[8];
			rand.nextBytes(nonce);
			encryptor.startEncrypt(nonce);
		}
	}
	
	@Override
	public void close()
	{
		// Dropping the encryptor reference makes later encryptChunk calls return null.
		if(encryptor != null)
			encryptor.stopDecrypt();
		
		encryptor = null;
	}
	
	@Override
	public boolean isSampleEncryptor()
	{
		return false;
	}

	@Override
	public boolean isChunkEncryptor()
	{
		return true;
	}

	@Override
	public byte[] encryptAudioFrame(int packetType,byte[] data, int offset, int length, int processFlags)
	{
		return null;
	}

	@Override
	public byte[] encryptVideoNALUnit(byte[] data, int offset, int length)
	{
		return null;
	}

	@Override
	public byte[] encryptChunk(byte[] data, int offset, int length, boolean isEOC)
	{
		byte [] retData = null;
		if(encryptor != null)
		{
			byte [] protHeaderBytes=null;
			if(firstChunk)
			{
				// Built once, on the first call; firstChunk then stays false for the life of the
				// instance.
				protHeaderBytes = keyInfo.getProtectionEnvelopeBytes(envelopeId, nonce);
				firstChunk = false;
			}
			
			byte [] encBytes = encryptor.encryptChunkCTRChunk(data, offset, length);
			
			// the protection envelope header precedes the first encrypted chunk
			if(encBytes != null && protHeaderBytes != null)
			{
				// Header and data are joined in one array: for example, a 90-byte header and 188
				// encrypted bytes give 278 bytes.
				retData = new byte[protHeaderBytes.length + encBytes.length];
				int dstPos=0;
				System.arraycopy(protHeaderBytes, 0,retData,dstPos, protHeaderBytes.length);
				dstPos += protHeaderBytes.length;
				System.arraycopy(encBytes, 0,retData,dstPos, encBytes.length);
				dstPos += encBytes.length;
			}
			else
				retData = encBytes;
		}
		return retData;
	}
	

	
	
}
