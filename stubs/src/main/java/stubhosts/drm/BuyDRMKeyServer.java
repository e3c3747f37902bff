// Small stand-in for the BuyDRM key service: answers the POST that BuyDRMUtils.keyRequestFast sends
// with an XML text whose values BuyDRMUtils.fastGetXMLValue cuts out (key id upper-case hex, content key
// and checksum in Base64, licence URL); a GET (BuyDRMUtils.pingServer) answers 200. A key id named in
// the request (KeyID element) gets its remembered key, otherwise a new key id is made.
package stubhosts.drm;

import java.io.IOException;
import java.util.Base64;

import com.sun.net.httpserver.HttpExchange;

public class BuyDRMKeyServer extends LocalKeyServer
{
	protected void handle(HttpExchange exchange) throws IOException
	{
		if (!"POST".equalsIgnoreCase(exchange.getRequestMethod()))
		{
			reply(exchange, 200, null, null);
			return;
		}
		String request = new String(readBody(exchange), "UTF-8");
		String keyId = null;
		int start = request.indexOf("<KeyID>");
		int end = request.indexOf("</KeyID>");
		if (start >= 0 && end > start)
			keyId = request.substring(start + 7, end).trim().toUpperCase();
		if (keyId == null || keyId.length() != 32)
			keyId = newKeyId();
		byte[] contentKey = getKey(keyId);
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<KeyResponse>\n"
			+ "<KeyID><![CDATA[" + keyId + "]]></KeyID>\n"
			+ "<ContentKey><![CDATA[" + Base64.getEncoder().encodeToString(contentKey) + "]]></ContentKey>\n"
			+ "<KeyChecksum><![CDATA[" + Base64.getEncoder().encodeToString(checksum(fromHex(keyId), contentKey)) + "]]></KeyChecksum>\n"
			+ "<LicenseURL><![CDATA[" + getBaseURL() + "license]]></LicenseURL>\n"
			+ "</KeyResponse>\n";
		reply(exchange, 200, "text/xml", xml.getBytes("UTF-8"));
	}
}
