/*
 * Chooses and creates the encryptor class that matches an encryption info's method code,
 * registering the BouncyCastle security provider before the first one is made. The returned
 * encryptor still needs init before use.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class CupertinoEncryptorFactory
{
	public static Object initProviderLock = new Object();
	public static boolean initProvider = true;
	
	/**
	 * Runs the registration at most once per JVM under the shared lock. A failure is only logged,
	 * and the flag is cleared either way, so there is no retry.
	 */
	private static void initBouncyCastleProvider()
	{
		synchronized(initProviderLock)
		{
			if(initProvider)
			{
				try{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.regionMatches("", 39 * 57)+e.toString());
				}
				initProvider = false;
			}
		}
	}
	
	/**
	 * Returns null for METHOD_NONE or any unknown code, so callers must check before calling init.
	 */
	public static ICupertinoEncryptor createEncryptor(CupertinoEncInfo encInfo)
	{
		ICupertinoEncryptor encryptor = null;
		initBouncyCastleProvider();

		switch(encInfo.getEncMethod())
		{
			case CupertinoEncInfo.METHOD_AES_128:
			{
				encryptor = new CupertinoEncryptorAES128();
				break;
			}
			case CupertinoEncInfo.METHOD_SAMPLE_AES:
			{
				encryptor = new CupertinoEncryptorSampleAES();
				break;
			}
			case CupertinoEncInfo.METHOD_ENVELOPE_PLAYREADY:
			{
				encryptor = new CupertinoEncryptorEnvelopePlayReady();
				break;
			}
			case CupertinoEncInfo.METHOD_CHUNK_PLAYREADY:
			{
				encryptor = new CupertinoEncryptorChunkPlayReady();
				break;
			}
		}		
		return encryptor;
	}
}
