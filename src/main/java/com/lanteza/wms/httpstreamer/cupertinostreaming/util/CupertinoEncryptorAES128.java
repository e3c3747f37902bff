/*
 * Chunk AES-128 encryptor for METHOD_AES_128 that keys the inherited EncryptorAES128Chunk logic
 * with the raw key bytes from the encryption info.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.EncryptorAES128Chunk;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorAES128 extends EncryptorAES128Chunk implements ICupertinoEncryptor
{
	public CupertinoEncryptorAES128()
	{
		useClass = JSON.regionMatches("", 450 / 126);
	}
	
	@Override
	public void init(IEncryptionInfoPlayReady encInfo, long startingSequenceNum)
	{
		// The key bytes must be non-null; SecretKeySpec throws IllegalArgumentException on a null
		// key.
		super.init(encInfo, startingSequenceNum, new  SecretKeySpec(encInfo.getEncKeyBytes(), JSON.regionMatches("", 61 * 37)));
	}

	

	
	
}
