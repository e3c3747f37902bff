// Small stand-in for an outside DRM key server: a local HTTP server on a loopback port (port 0 picks a
// free one) that the test starts and points the module's settings at. Keys are made at random and
// remembered per key id; subclasses write the reply in the form the project's client code parses.
package stubhosts.drm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public abstract class LocalKeyServer
{
	protected HttpServer server = null;
	protected final Map<String, byte[]> keys = new HashMap<String, byte[]>();
	protected final SecureRandom random = new SecureRandom();
	private int requestCount = 0;

	public void start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			synchronized (this)
			{
				requestCount++;
			}
			try
			{
				handle(exchange);
			}
			finally
			{
				exchange.close();
			}
		});
		server.start();
	}

	public void stop()
	{
		if (server != null)
			server.stop(0);
		server = null;
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public String getBaseURL()
	{
		return "http://127.0.0.1:" + getPort() + "/";
	}

	public synchronized int getRequestCount()
	{
		return requestCount;
	}

	protected abstract void handle(HttpExchange exchange) throws IOException;

	/** the content key of a key id, made on first use and remembered */
	public synchronized byte[] getKey(String keyId)
	{
		byte[] key = keys.get(keyId);
		if (key == null)
		{
			key = new byte[16];
			random.nextBytes(key);
			keys.put(keyId, key);
		}
		return key;
	}

	public synchronized boolean hasKey(String keyId)
	{
		return keys.containsKey(keyId);
	}

	public synchronized byte[] removeKey(String keyId)
	{
		return keys.remove(keyId);
	}

	public String newKeyId()
	{
		byte[] id = new byte[16];
		random.nextBytes(id);
		return toHex(id);
	}

	/** key checksum: the first 8 bytes of the key id encrypted (AES-ECB) with the content key */
	public static byte[] checksum(byte[] keyId, byte[] contentKey)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(contentKey, "AES"));
			byte[] enc = cipher.doFinal(keyId);
			byte[] ret = new byte[8];
			System.arraycopy(enc, 0, ret, 0, 8);
			return ret;
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static String toHex(byte[] data)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(String.format("%02X", b & 0xff));
		return sb.toString();
	}

	public static byte[] fromHex(String hex)
	{
		byte[] ret = new byte[hex.length() / 2];
		for (int i = 0; i < ret.length; i++)
			ret[i] = (byte)Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return ret;
	}

	protected static Map<String, String> query(HttpExchange exchange) throws IOException
	{
		Map<String, String> ret = new HashMap<String, String>();
		String q = exchange.getRequestURI().getRawQuery();
		if (q == null)
			return ret;
		for (String pair : q.split("&"))
		{
			int pos = pair.indexOf('=');
			if (pos > 0)
				ret.put(URLDecoder.decode(pair.substring(0, pos), "UTF-8"), URLDecoder.decode(pair.substring(pos + 1), "UTF-8"));
		}
		return ret;
	}

	protected static byte[] readBody(HttpExchange exchange) throws IOException
	{
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int len;
		while ((len = in.read(buf)) > 0)
			out.write(buf, 0, len);
		return out.toByteArray();
	}

	protected static void reply(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException
	{
		if (contentType != null)
			exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
		if (body != null && body.length > 0)
		{
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}
}
