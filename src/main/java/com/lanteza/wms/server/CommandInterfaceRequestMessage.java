/*
 * Splits a request target such as "/reload/?name=a%20b&x" into a command ("reload") and query
 * parameters ({name="a b", x=""}) when it is built, URL-decoding each part as UTF-8. It keeps the
 * session the request arrived on so a command can answer on it.
 */
package com.lanteza.wms.server;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * A command interface request: the command name from the request path and its query parameters.
 */
public class CommandInterfaceRequestMessage
{
	private IoSession ioSession = null;
	private String command = null;
	private Map<String, String> queryParams = new HashMap<String, String>();

	public CommandInterfaceRequestMessage(IoSession ioSession, String requestTarget)
	{
		this.ioSession = ioSession;
		parseTarget(requestTarget);
	}

	private static String decode(String value)
	{
		try
		{
			return URLDecoder.decode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return value;
		}
	}

	/**
	 * Strips every leading and trailing slash, so "//stats/" gives "stats". A null target leaves
	 * the command null and no parameters. Empty pairs such as the one in "a=1&&b" are skipped, and
	 * a repeated name keeps its last value.
	 */
	private void parseTarget(String target)
	{
		if (target == null)
			return;
		String path = target;
		String query = null;
		int qpos = target.indexOf('?');
		if (qpos >= 0)
		{
			path = target.substring(0, qpos);
			query = target.substring(qpos + 1);
		}
		while (path.startsWith("/"))
			path = path.substring(1);
		while (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		command = decode(path);

		if (query != null)
		{
			String[] pairs = query.split("&");
			for(String pair : pairs)
			{
				if (pair.length() == 0)
					continue;
				int epos = pair.indexOf('=');
				if (epos >= 0)
					queryParams.put(decode(pair.substring(0, epos)), decode(pair.substring(epos + 1)));
				else
					queryParams.put(decode(pair), "");
			}
		}
	}

	public IoSession getIoSession()
	{
		return ioSession;
	}

	public String getCommand()
	{
		return command;
	}

	public String getQueryParam(String name)
	{
		return queryParams.get(name);
	}

	public Map<String, String> getQueryParams()
	{
		return queryParams;
	}
}
