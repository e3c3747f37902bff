// Small stand-in for the Verimatrix key server: key files are created (POST) and deleted (DELETE) by
// path, and a GET of a key path answers the 16 key bytes in the body (what VerimatrixUtils reads for
// HLS/DASH) with a Location header naming where players fetch the key. Keys are made on first use
// and remembered per key path; any other method or a deleted key answers 404.
package stubhosts.drm;

import java.io.IOException;

import com.sun.net.httpserver.HttpExchange;

public class VerimatrixKeyServer extends LocalKeyServer
{
	protected void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod().toUpperCase();
		if (path.equals("/"))
		{
			reply(exchange, 200, null, null);
			return;
		}
		if (method.equals("POST"))
		{
			readBody(exchange);
			getKey(path);
			reply(exchange, 200, null, null);
		}
		else if (method.equals("DELETE"))
			reply(exchange, removeKey(path) != null ? 200 : 404, null, null);
		else if (method.equals("GET"))
		{
			byte[] key = getKey(path);
			exchange.getResponseHeaders().set("Location", getBaseURL() + "key");
			reply(exchange, 200, "application/octet-stream", key);
		}
		else
			reply(exchange, 404, null, null);
	}
}
