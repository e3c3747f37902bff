/*
 * Serves the crossdomain policy over HTTP from a file cached in memory. readCrossdomain refreshes
 * the cached text when nothing is cached or the last attempt is older than the interval, and
 * handleCrossdomainRequest writes it as UTF-8 XML or answers 404 when there is no text. The file
 * path comes from properties when set, else from the vhost home.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Serves the crossdomain policy file (re-read at most every CROSSDOMAIN_READ_FREQUENCY ms); 404 when there is none.
 * The file is the "crossdomainPath" property, by default conf/crossdomain.xml in the vhost home.
 */
public class HTTPCrossdomainHandler
{
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;
	public static final String PROP_CROSSDOMAINPATH = "crossdomainPath";
	public static final String CONTENT_TYPE = "text/xml";

	private IVHost vhost = null;
	private String crossdomainPath = null;
	private String crossdomainStr = null;
	private long lastCrossdomainRead = -1;

	public HTTPCrossdomainHandler()
	{
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * The current path is passed as the fallback value, so properties without the key leave an
	 * earlier path in place.
	 */
	public void setProperties(WMSProperties properties)
	{
		if (properties != null)
			crossdomainPath = properties.getPropertyStr(PROP_CROSSDOMAINPATH, crossdomainPath);
	}

	/**
	 * A configured path wins whatever vhost is given; otherwise the argument vhost is used, then
	 * the one set earlier, and null comes back when neither exists.
	 */
	public File getCrossdomainFile(IVHost vhost)
	{
		if (crossdomainPath != null)
			return new File(crossdomainPath);
		IVHost host = vhost != null ? vhost : this.vhost;
		if (host == null)
			return null;
		return new File(host.getHomePath() + File.separatorChar + "conf" + File.separatorChar + "crossdomain.xml");
	}

	/**
	 * Synchronized so concurrent requests share one cache and one read. A file read at 1000 ms
	 * serves cached text until 6000; a request at 6001 rereads because 5001 exceeds 5000.
	 */
	private synchronized String readCrossdomain(IVHost vhost)
	{
		long now = System.currentTimeMillis();
		if (crossdomainStr == null || now - lastCrossdomainRead > CROSSDOMAIN_READ_FREQUENCY)
		{
			File file = getCrossdomainFile(vhost);
			// Stamped before reading, so a failing read is not retried until the interval passes,
			// while a missing file leaves the cache null and is checked again on the next request.
			lastCrossdomainRead = now;
			if (file == null || !file.exists())
			{
				crossdomainStr = null;
				return null;
			}
			BufferedReader reader = null;
			try
			{
				StringBuffer sb = new StringBuffer();
				reader = new BufferedReader(new FileReader(file));
				String line;
				// Lines are rejoined with a newline each, so the served text ends with one
				// whatever the file's own line endings.
				while ((line = reader.readLine()) != null)
					sb.append(line).append('\n');
				crossdomainStr = sb.toString();
			}
			catch (Exception e)
			{
				// On failure the previously cached text, if any, is still returned.
				WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error("Crossdomain file could not be read: " + file.getPath(), e);
			}
			finally
			{
				try
				{
					if (reader != null)
						reader.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		return crossdomainStr;
	}

	public void handleCrossdomainRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			String policy = readCrossdomain(vhost);
			// A missing, unreadable or empty file all give 404.
			if (policy == null || policy.length() == 0)
			{
				resp.setResponseCode(404);
				return;
			}
			resp.setHeader("Content-Type", CONTENT_TYPE);
			resp.getOutputStream().write(policy.getBytes("UTF-8"));
		}
		catch (Exception e)
		{
			// Failures are only logged; no response code is set here.
			WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error("handleCrossdomainRequest", e);
		}
	}
}
