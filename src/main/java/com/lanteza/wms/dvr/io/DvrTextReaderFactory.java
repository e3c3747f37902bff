/*
 * Builds a text reader by loading the named class through reflection, checking that it implements
 * IDvrTextReader and then calling its init with the application instance, stream, file system and
 * file name. If the class cannot be loaded or is the wrong type, the problem is logged and null is
 * returned, so callers must test the result.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextReaderFactory
{
	private static final Class<DvrTextReaderFactory> CLASS = DvrTextReaderFactory.class;

	public static IDvrTextReader createInstance(IApplicationInstance appInstance, String textReaderClass, IDvrFileSystem dvrFileSystem, String fileName, IMediaStream stream)
	{
		IDvrTextReader textReader = null;
		try
		{
			// newInstance needs a public no-argument constructor. A missing class or constructor
			// throws, and the catch below logs it.
			Object obj = Class.forName(textReaderClass).newInstance();
			if (!(obj instanceof IDvrTextReader))
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(1052 / 169,"") + textReaderClass + JSON.regionMatches("",9 * 17));
				// Clearing obj turns the cast below into a null result instead of a
				// ClassCastException.
				obj = null;
			}
			textReader = (IDvrTextReader) obj;

			if (textReader != null)
			{
				textReader.init(appInstance,stream,dvrFileSystem,fileName);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.regionMatches("",840/142),e);
		}
		return textReader;
	}
}
