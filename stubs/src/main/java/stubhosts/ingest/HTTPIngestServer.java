// Small stand-in for an HTTP ingest host (HLS push publishing): a local HTTP server on a loopback port
// (port 0 picks a free one) that stores what is written to a path (PUT or POST), answers it back on GET
// and deletes it on DELETE.
package stubhosts.ingest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class HTTPIngestServer
{
	private HttpServer server = null;
	private final Map<String, byte[]> stored = new TreeMap<String, byte[]>();
	private final List<String> deleted = new ArrayList<String>();

	public void start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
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

	public synchronized byte[] get(String path)
	{
		return stored.get(path);
	}

	public synchronized List<String> getPaths()
	{
		return new ArrayList<String>(stored.keySet());
	}

	public synchronized List<String> getDeleted()
	{
		return new ArrayList<String>(deleted);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod().toUpperCase();
		byte[] body = null;
		int code = 200;
		if (method.equals("PUT") || method.equals("POST"))
		{
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0)
				out.write(buf, 0, len);
			synchronized (this)
			{
				stored.put(path, out.toByteArray());
			}
		}
		else if (method.equals("DELETE"))
		{
			synchronized (this)
			{
				code = stored.remove(path) != null ? 200 : 404;
				if (code == 200)
					deleted.add(path);
			}
		}
		else if (method.equals("GET") || method.equals("HEAD"))
		{
			body = get(path);
			code = body != null ? 200 : 404;
		}
		else
			code = 405;
		boolean hasBody = body != null && body.length > 0 && !method.equals("HEAD");
		exchange.sendResponseHeaders(code, hasBody ? body.length : -1);
		if (hasBody)
		{
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}
}
