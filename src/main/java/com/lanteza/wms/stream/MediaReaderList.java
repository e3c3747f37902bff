/*
 * Map from reader name to reader definition, read by MediaReaderFactory.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

/**
 * The media readers of a virtual host, by name.
 */
public class MediaReaderList
{
	private Map<String, MediaReaderItem> mediaReaderDefs = new HashMap<String, MediaReaderItem>();

	public MediaReaderList()
	{
	}

	/**
	 * Returns the map itself, so definitions are added by putting into it.
	 */
	public Map<String, MediaReaderItem> getMediaReaderDefs()
	{
		return mediaReaderDefs;
	}

	public MediaReaderItem getMediaReaderDef(String name)
	{
		// HashMap would accept a null key; a null name returns null instead.
		if (name == null)
			return null;
		return mediaReaderDefs.get(name);
	}
}
