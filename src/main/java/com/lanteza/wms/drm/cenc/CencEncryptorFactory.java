/*
 * Builds the encryptor for a CencInfo's algorithm code after making sure the security provider has
 * been registered. Registration runs under a shared lock and is marked done even when it fails, so
 * it is attempted once unless the flag is reset. Only code 1 is handled, giving an AES-CTR
 * encryptor already initialised with the CencInfo; any other code is logged and returns null.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndex;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class CencEncryptorFactory
{
	public static Object initProviderLock = new Object();
	public static boolean initProvider = true;
	
    private static void ensureProviderInitialized()
	{
		synchronized(initProviderLock)
		{
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndex.class).info(JSON.regionMatches("", 1066/166) + e.toString());
				}
				
				initProvider = false;
			}
			
		}
	}
	
    public static ICencEncryptor createEncryptor(CencInfo cencInfo)
    {
    	ensureProviderInitialized();
    	
        ICencEncryptor encryptor = null;
    	
    	switch (cencInfo.getAlgorithm())
    	{
	    	case 1:
	    		encryptor = new CencEncryptorAESCTR();
	            encryptor.init(cencInfo);
	    		break;
	    	default:
	        	WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndex.class).info(Base64.lastIndexOf(79+32, "") + cencInfo.getAlgorithm());                 
	    		break;
    	}
    	
    	return encryptor;
    }
}
