/*
 * Static helpers for the HTTP streamers: names for session protocol and session type codes, random
 * strings, URL encoding with a variant for path parameters, reading hex keys and key files, and
 * finding the streamer adapter for a request line. Only getRandomString uses shared state, one
 * SecureRandom. Encoding, decoding and key reading log their failures and answer with a fallback
 * (the input, null or a partial map) instead of throwing.
 */
package com.lanteza.wms.httpstreamer.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

public class HTTPStreamerUtils
{
	private static final Class<HTTPStreamerUtils> logClass = HTTPStreamerUtils.class;

	public static final int SESSIONPROTOCOL_SMOOTHSTREAMING = 0;
	public static final int SESSIONPROTOCOL_CUPERTINOSTREAMING = 1;
	public static final int SESSIONPROTOCOL_SANJOSESTREAMING = 2;
	public static final int SESSIONPROTOCOL_MPEGDASHSTREAMING = 4;
	public static final int SESSIONPROTOCOL_DVRCHUNKSTREAMING = 5;
	public static final int SESSIONPROTOCOL_DIRECTSTREAMING = 6;

	public static final int SESSIONTYPE_LIVE = 1;
	public static final int SESSIONTYPE_VOD = 2;
	public static final int SESSIONTYPE_DVR = 3;

	private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
	private static final String CHARSET = "UTF-8";
	/**
	 * One generator shared by every call.
	 */
	private static SecureRandom random = new SecureRandom();

	public static String getRandomString(int len)
	{
		StringBuilder buf = new StringBuilder(len);
		// Each character is drawn uniformly from the 36 lowercase letters and digits.
		for (int i = 0; i < len; i++)
			buf.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
		return buf.toString();
	}

	public static String httpSessionProtocolToName(int sessionProtocol)
	{
		switch (sessionProtocol)
		{
		case SESSIONPROTOCOL_SMOOTHSTREAMING:
			return "smoothstreaming";
		case SESSIONPROTOCOL_CUPERTINOSTREAMING:
			return "cupertinostreaming";
		case SESSIONPROTOCOL_SANJOSESTREAMING:
			return "sanjosestreaming";
		case SESSIONPROTOCOL_MPEGDASHSTREAMING:
			return "mpegdashstreaming";
		case SESSIONPROTOCOL_DVRCHUNKSTREAMING:
			return "dvrchunkstreaming";
		case SESSIONPROTOCOL_DIRECTSTREAMING:
			return "directstreaming";
		}
		// Any code without a case here gives "unknown".
		return "unknown";
	}

	public static String httpSessionTypeToName(int sessionType)
	{
		switch (sessionType)
		{
		case SESSIONTYPE_LIVE:
			return "live";
		case SESSIONTYPE_VOD:
			return "vod";
		case SESSIONTYPE_DVR:
			return "dvr";
		}
		return "unknown";
	}

	public static String urlEncode(String value)
	{
		if (value == null)
			return null;
		try
		{
			return URLEncoder.encode(value, CHARSET);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("urlEncode: " + value, e);
		}
		// On failure the input is returned unencoded; urlDecode below does the same.
		return value;
	}

	public static String urlDecode(String value)
	{
		if (value == null)
			return null;
		try
		{
			return URLDecoder.decode(value, CHARSET);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("urlDecode: " + value, e);
		}
		return value;
	}

	/**
	 * Encodes a value that is carried as a parameter inside a URL path element (spaces as %20, no '+').
	 */
	public static String urlEncodeParam(String value)
	{
		String ret = urlEncode(value);
		// URLEncoder writes spaces as '+' and a literal '+' as %2B, so this swap affects spaces
		// only: "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc".
		if (ret != null)
			ret = ret.replace("+", "%20");
		return ret;
	}

	public static String urlDecodeParam(String value)
	{
		if (value == null)
			return null;
		// Escaping '+' first keeps it a plus sign, where URLDecoder alone would turn it into a
		// space: "a+b" decodes to "a+b", while "a%20b" still gives "a b".
		return urlDecode(value.replace("+", "%2B"));
	}

	/**
	 * Converts a key from a key file (hex, optionally with a 0x prefix and separators) to bytes.
	 */
	public static byte[] keyFileStrToBytes(String keyStr)
	{
		if (keyStr == null)
			return null;
		String hex = keyStr.trim();
		// Example: "0xAB CD" loses its prefix and separators and becomes "ABCD", two bytes; an
		// empty or odd-length result gives null before any decoding.
		if (hex.startsWith("0x") || hex.startsWith("0X"))
			hex = hex.substring(2);
		hex = hex.replace(" ", "").replace("-", "").replace(":", "");
		if (hex.length() == 0 || (hex.length() % 2) != 0)
			return null;
		try
		{
			return BufferUtils.decodeHexString(hex);
		}
		catch (Exception e)
		{
			// If decoding throws, the error is logged and null returned.
			WMSLoggerFactory.getLogger(logClass).error("keyFileStrToBytes: invalid key", e);
		}
		return null;
	}

	/**
	 * Reads a key file of "name: value" (or "name=value") lines. Lines starting with # are comments.
	 */
	public static Map<String, String> parseEncryptionKeyFile(File keyFile)
	{
		Map<String, String> ret = new HashMap<String, String>();
		// A missing file gives an empty map, not null.
		if (keyFile == null || !keyFile.exists())
			return ret;

		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(keyFile), CHARSET));
			String line;
			while ((line = reader.readLine()) != null)
			{
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				int pos = line.indexOf(':');
				int posEq = line.indexOf('=');
				// The separator is whichever of ':' and '=' comes first: "id=a:b" splits at '='
				// into "id" and "a:b".
				if (pos < 0 || (posEq >= 0 && posEq < pos))
					pos = posEq;
				// A line with no separator, or one at its very start, has no name and is skipped.
				if (pos <= 0)
					continue;
				String name = line.substring(0, pos).trim();
				String value = line.substring(pos + 1).trim();
				// A repeated name keeps the last value read.
				if (name.length() > 0)
					ret.put(name, value);
			}
		}
		catch (Exception e)
		{
			// A read error keeps the pairs read up to that point.
			WMSLoggerFactory.getLogger(logClass).error("parseEncryptionKeyFile: " + keyFile, e);
		}
		finally
		{
			// A failing close is ignored, so the parsed map is still returned.
			try
			{
				if (reader != null)
					reader.close();
			}
			catch (Exception e)
			{
			}
		}
		return ret;
	}

	/**
	 * Finds the HTTP streamer adapter of the host port that handles the path of the request line.
	 */
	public static IHTTPStreamerAdapter pathToAdapter(IVHost vhost, RtmpRequestMessage requestMessage, HostPort hostPort, String firstLine)
	{
		if (vhost == null || hostPort == null || firstLine == null)
			return null;

		// Example: "GET /live/app/manifest?x=1 HTTP/1.1" yields the path "live/app/manifest" once
		// the query and leading slashes are dropped.
		String[] fields = firstLine.trim().split(" ");
		if (fields.length < 2)
			return null;
		String path = fields[1];
		int pos = path.indexOf('?');
		if (pos >= 0)
			path = path.substring(0, pos);
		while (path.startsWith("/"))
			path = path.substring(1);
		if (path.length() == 0)
			return null;

		List<String> adapterIDs = hostPort.getHTTPStreamerAdapterIDs();
		if (adapterIDs == null)
			return null;

		// Adapters are tried in the host port's order, and the first one that accepts the path
		// wins.
		for (String adapterID : adapterIDs)
		{
			IHTTPStreamerAdapter adapter = vhost.getHTTPStreamerAdapter(adapterID);
			if (adapter != null && adapter.canHandle(path))
				return adapter;
		}
		return null;
	}
}
