/*
 * Creates a manifest persister from a class name by reflection and initialises it with the
 * application, a DVR file system and the stream store it serves. An object that does not implement
 * IDvrManifestPersister is logged and gives null. Any exception during loading, construction or
 * init is logged rather than thrown, so the caller must handle a null result.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrManifestWriterFactory {
	private final static Class<DvrManifestWriterFactory> loggerClass = DvrManifestWriterFactory.class;

	public static IDvrManifestPersister createInstance(IApplicationInstance appInstance, String writerClassName, IDvrFileSystem DVRFilesystem, IDvrStreamStore store) {
		IDvrManifestPersister manifestWriter = null;

		try {
			Object dvrclassObj = Class.forName(writerClassName).newInstance();
			if (!(dvrclassObj instanceof IDvrManifestPersister)) {
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(23 * 27, "") + writerClassName + Base64.lastIndexOf(13 * 45, ""));
				dvrclassObj = null;
			}

			manifestWriter = (IDvrManifestPersister) dvrclassObj;

			if (manifestWriter != null)
				manifestWriter.init(appInstance, DVRFilesystem, store);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", -61 - 58), e);
		}

		return manifestWriter;
	}

}
