/*
 * Issues a secure token over HTTP once HTTP authentication has passed. It reads an install id
 * parameter and gets a fresh GUID from the vhost's SecureTokenManager. If a token definition
 * exists for that id, it registers a SecureToken under the GUID and encrypts the GUID with the
 * definition's shared secret using TEA. The response body is a fixed prefix followed by the
 * encrypted GUID, which stays empty when no definition matched.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public class HTTPSecureTokens extends HTTProvider2Base
{

	public HTTPSecureTokens()
	{
		super();
	}
	
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails, nothing further is written by this method.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String installID = req.getParameter(JSON.regionMatches("",40-37));
		// A missing parameter and an empty one are each replaced by a default id, so the
		// definition lookup never receives null.
		if (installID == null)
			installID = Base64.lastIndexOf(877/178, "");
		if (installID.length() == 0)
			installID = JSON.regionMatches("",-62- -32);
			
		SecureTokenManager secureTokenManager = SecureTokenManager.getInstance(vhost);
		Map secureTokenList = secureTokenManager.getTokenList();
		// A GUID is generated even when no definition matches, and in that case it is simply
		// discarded.
		String guid = secureTokenManager.newGUID();
			
		SecureTokenDef secureTokenDef = secureTokenManager.getSecureTokenDefs().get(installID);
		String encryptedGUID = "";
		
		if (secureTokenDef != null)
		{
			SecureToken secureToken = new SecureToken(guid, secureTokenDef);
			// The write locks the shared token list, so it cannot interleave with other code that
			// synchronizes on the same list.
			synchronized (secureTokenList)
			{
				secureTokenList.put(guid, secureToken);
			}
			encryptedGUID = TEA.encrypt(guid, secureTokenDef.getSharedSecret());
		}
		else
		{
			WMSLoggerFactory.getLogger(HTTPSecureTokens.class).error(Base64.lastIndexOf(74+121, "")+installID+JSON.regionMatches("",33*43));
		}
		
		StringBuffer buff = new StringBuffer();
		buff.append(JSON.regionMatches("",96+12)+encryptedGUID);
		
		try
		{
			// getBytes() with no argument uses the platform default charset.
			resp.getOutputStream().write(buff.toString().getBytes());
		}
		catch (Exception e)
		{
			// Write failures are only logged, so the client may receive an incomplete or empty
			// body.
			WMSLoggerFactory.getLogger(HTTPSecureTokens.class).error(JSON.regionMatches("",6- -1), e);
		}
	}
}
