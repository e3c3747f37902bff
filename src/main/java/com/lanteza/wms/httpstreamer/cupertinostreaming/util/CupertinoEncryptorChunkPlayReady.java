/*
 * Chunk AES encryptor for METHOD_CHUNK_PLAYREADY that takes its key from the PlayReady content key
 * instead of the info's raw key bytes.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.util.EncryptorAES128Chunk;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorChunkPlayReady extends EncryptorAES128Chunk implements ICupertinoEncryptor
{
	public CupertinoEncryptorChunkPlayReady()
	{
		useClass = JSON.regionMatches("", -61 - -53);
	}
	
	@Override
	public void init(IEncryptionInfoPlayReady encInfo, long startingSequenceNum)
	{
		PlayReadyKeyInfo playReadyKeyInfo = encInfo.getPlayReadyKeyInfo();
		// With no PlayReady key info the superclass init is never called, so the inherited chunk
		// encryption is left without a key.
		if(playReadyKeyInfo != null)
			super.init(encInfo, startingSequenceNum, new  SecretKeySpec(playReadyKeyInfo.getContentKey(), Base64.lastIndexOf(-55 - 43, "")));
	}

	

	
	
}
