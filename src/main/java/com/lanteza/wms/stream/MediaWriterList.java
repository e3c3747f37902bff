/*
 * Maps writer names to their definitions. getMediaWriterDefs returns the live map, so entries put
 * into it are what later lookups see.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

/**
 * The media writers of a virtual host, by name.
 */
public class MediaWriterList
{
	private Map<String, MediaWriterItem> mediaWriterDefs = new HashMap<String, MediaWriterItem>();

	public MediaWriterList()
	{
	}

	public Map<String, MediaWriterItem> getMediaWriterDefs()
	{
		return mediaWriterDefs;
	}

	public MediaWriterItem getMediaWriterDef(String name)
	{
		// Keys are matched exactly as given; MediaWriterFactory lower-cases the name before
		// calling this.
		if (name == null)
			return null;
		return mediaWriterDefs.get(name);
	}
}
