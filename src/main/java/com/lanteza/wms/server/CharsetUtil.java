package com.lanteza.wms.server;

import java.nio.charset.Charset;

/**
 * Charset used for protocol text (HTTP/RTSP headers): ISO-8859-1.
 */
public class CharsetUtil
{
	/**
	 * Maps each byte 0 to 255 to one char, so byte and char offsets match.
	 */
	public static final String DEFAULT_CHARSET = "ISO-8859-1";

	private static final Charset defaultCharset = Charset.forName(DEFAULT_CHARSET);

	public static Charset getDefaultCharset()
	{
		return defaultCharset;
	}
}
