/*
 * Answers an HTTP request with a line built from the server name, the release version and the
 * build number, but only after the base class authentication check lets the request through. The
 * text is written straight to the response stream, and a write failure is logged without being
 * rethrown.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPServerVersion extends HTTProvider2Base{

	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
		
		// Bail out if authentication was attempted and failed
		if(!doHTTPAuthentication(vhost,req, resp))
			return;
		
		String version = ReleaseInfo.getVersion();
		
		String buildNumber = ReleaseInfo.getBuildNumber();

		String serverVersion = MediaStreamBase.SERVER_NAME + " " + version + JSON.regionMatches("", 314 / 73) + buildNumber;
		
		String html = JSON.regionMatches("", 454 / 129) + serverVersion + JSON.regionMatches("", 37 + 68) + serverVersion + JSON.regionMatches("", 13 + 59);
		try
		{
			// getBytes() without an argument encodes with the platform default charset.
			resp.getOutputStream().write(html.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.lastIndexOf(97 + 7, ""),e);
		}

	}

}
