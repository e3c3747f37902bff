// Small stand-in for the EZDRM key service: answers the GET that EZDRMUtils.keyRequest sends
// (username and password in the query) with the XML document EZDRMUtils parses (KeyId as hex,
// ContentKey and KeyChecksum in Base64, LicenseURL). One key per account, made on first request and
// remembered by its key id.
package stubhosts.drm;

import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

public class EZDRMKeyServer extends LocalKeyServer
{
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, String> accountKeyIds = new HashMap<String, String>();

	public synchronized void addAccount(String username, String password)
	{
		passwords.put(username, password);
	}

	public synchronized String getAccountKeyId(String username)
	{
		return accountKeyIds.get(username);
	}

	public String getLicenseURL(String keyId)
	{
		return getBaseURL() + "license?keyid=" + keyId;
	}

	protected void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = query(exchange);
		String username = query.get("username");
		String password = query.get("password");
		String keyId;
		synchronized (this)
		{
			if (username == null || password == null || !password.equals(passwords.get(username)))
			{
				reply(exchange, 403, null, null);
				return;
			}
			keyId = accountKeyIds.get(username);
			if (keyId == null)
			{
				keyId = newKeyId();
				accountKeyIds.put(username, keyId);
			}
		}
		byte[] contentKey = getKey(keyId);
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<KeyResponse>\n"
			+ "<KeyId>" + keyId + "</KeyId>\n"
			+ "<ContentKey>" + Base64.getEncoder().encodeToString(contentKey) + "</ContentKey>\n"
			+ "<KeyChecksum>" + Base64.getEncoder().encodeToString(checksum(fromHex(keyId), contentKey)) + "</KeyChecksum>\n"
			+ "<LicenseURL>" + getLicenseURL(keyId).replace("&", "&amp;") + "</LicenseURL>\n"
			+ "</KeyResponse>\n";
		reply(exchange, 200, "text/xml", xml.getBytes("UTF-8"));
	}
}
