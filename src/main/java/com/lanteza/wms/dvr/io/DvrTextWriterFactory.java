/*
 * Builds a text writer by loading the named class through reflection, checking that it implements
 * IDvrTextWriter and then calling its init. It follows the reader factory's pattern, but here the
 * stream comes before the class name. A class that cannot be loaded or has the wrong type is
 * logged and gives null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory
{
	private static final Class<DvrTextWriterFactory> CLASS = DvrTextWriterFactory.class;

	public static IDvrTextWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String textWriterClass, IDvrFileSystem dvrFileSystem, String fileName)
	{
		IDvrTextWriter textWriter = null;
		try
		{
			// Reflection needs a public no-argument constructor. Lookup or construction failures
			// fall to the catch below.
			Object obj = Class.forName(textWriterClass).newInstance();
			if (!(obj instanceof IDvrTextWriter))
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(779/171,"") + textWriterClass + JSON.regionMatches("",-58-35));
				// Setting obj to null makes the cast yield null, so init is skipped.
				obj = null;
			}
			textWriter = (IDvrTextWriter) obj;

			if (textWriter != null)
			{
				textWriter.init(appInstance,stream,dvrFileSystem,fileName);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(1+125,""),e);
		}
		return textWriter;
	}
}
