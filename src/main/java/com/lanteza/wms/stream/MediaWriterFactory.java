/*
 * Creates a media writer from its definition, found by lower-cased name. It instantiates the
 * configured class by reflection, then attaches the definition and the parent stream. A null
 * argument, an unknown name or any exception gives null, and the last two are logged.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Makes media writers from the writer list of the virtual host.
 */
public class MediaWriterFactory
{
	public static IMediaWriter getInstance(MediaWriterList mediaWriters, String name, IMediaStream stream)
	{
		IMediaWriter writer = null;
		if (mediaWriters == null || name == null)
			return null;

		// The lookup key is lower-cased, so "FLV" only finds a definition stored under "flv".
		MediaWriterItem item = mediaWriters.getMediaWriterDef(name.toLowerCase());
		if (item == null)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error("MediaWriterFactory.getInstance: writer not found: " + name);
			return null;
		}

		// The catch covers a missing class, a failed construction or cast, and failures in the two
		// setters. writer is reset to null, so a partly set up instance is never returned.
		try
		{
			writer = (IMediaWriter)Class.forName(item.getBaseClass()).newInstance();
			writer.setMediaWriterItem(item);
			writer.setParent(stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error("MediaWriterFactory.getInstance[" + name + "]: " + e.toString());
			writer = null;
		}

		return writer;
	}
}
