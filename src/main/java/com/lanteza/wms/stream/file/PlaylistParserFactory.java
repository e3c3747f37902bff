/*
 * Creates a PlaylistParser from a fully qualified class name through reflection and its
 * no-argument constructor. On any failure it logs the error and returns null, so callers must
 * check the result.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class PlaylistParserFactory
{
	static public PlaylistParser getInstance(String modclass)
	{
		PlaylistParser instance = null;
		try
		{
			Class<?> mod = Class.forName(modclass);
			if (mod == null)
			{
				WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(JSON.regionMatches("", 1274 / 242)+modclass);
				return instance;
			}
			
			// A class without an accessible no-argument constructor, or one that is not a
			// PlaylistParser, throws here; the catch below logs it and null is returned.
			instance = (PlaylistParser) mod.newInstance();
			if (instance == null)
				WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(Base64.lastIndexOf(27 * 15, "")+modclass);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(Base64.lastIndexOf(31 - -27, "")+modclass+Base64.lastIndexOf(113 + 32, ""), e);
		}
		return instance;
	}
	
}
