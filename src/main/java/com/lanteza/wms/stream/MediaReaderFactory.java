/*
 * Builds a reader from the definition keyed by the lower-cased name. It returns null, logging an
 * error, when the name is not found or creation fails, and returns null silently when the list or
 * the name is null.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Makes media readers from the reader list of the virtual host.
 */
public class MediaReaderFactory
{
	public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaders, String name)
	{
		IMediaReader reader = null;
		if (mediaReaders == null || name == null)
			return null;

		// Lookup is lower-cased, so "MP4" finds a definition stored as "mp4", and one stored with
		// capitals is never found here.
		MediaReaderItem item = mediaReaders.getMediaReaderDef(name.toLowerCase());
		if (item == null)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error("MediaReaderFactory.getInstance: reader not found: " + name);
			return null;
		}

		try
		{
			// The named class needs a public no-argument constructor and must implement
			// IMediaReader; otherwise the exception is caught below and null is returned.
			reader = (IMediaReader)Class.forName(item.getBaseClass()).newInstance();
			WMSProperties properties = new WMSProperties();
			WMSProperties.cloneProperties(item.getProperties(), properties);
			if (appInstance != null)
				WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), properties);

			reader.setMediaReaderItem(item);
			reader.setProperties(properties);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error("MediaReaderFactory.getInstance[" + name + "]: " + e.toString());
			reader = null;
		}

		return reader;
	}
}
