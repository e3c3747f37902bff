/*
 * Creates the DVR file system named by a class, by reflection with its no-argument constructor,
 * and initialises it with the application, mount and store folder. A class that does not implement
 * IDvrFileSystem is logged and yields null. Exceptions from loading, construction or init are
 * logged rather than thrown. The chunk reader, chunk writer and manifest factories accept an
 * IDvrFileSystem of this kind.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrFileSystemFactory {
	private final static Class<DvrFileSystemFactory> loggerClass = DvrFileSystemFactory.class;

	public static IDvrFileSystem createInstance(IApplicationInstance appInstance, String filesystemClassName, String dvrMount, String storeDvrFolder) {
		IDvrFileSystem DVRFilesystem = null;
		try {
			Object dvrclassObj = Class.forName(filesystemClassName).newInstance();
			if (!(dvrclassObj instanceof IDvrFileSystem)) {
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(55 * 25, "") + filesystemClassName + JSON.regionMatches("", -20 - 56));
				dvrclassObj = null;
			}

			DVRFilesystem = (IDvrFileSystem) dvrclassObj;

			if (DVRFilesystem != null) {
				DVRFilesystem.init(appInstance, dvrMount, storeDvrFolder);

			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", -1 - -63), e);
		}

		return DVRFilesystem;
	}

}
