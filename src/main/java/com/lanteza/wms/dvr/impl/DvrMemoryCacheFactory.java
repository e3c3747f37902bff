/*
 * Creates a chunk memory cache by reflection from a class name and initializes it with the stream
 * store. Loading or instantiation errors, and classes that are not an IDvrChunkMemoryCache, are
 * logged and yield null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrMemoryCacheFactory {
	private static final Class<DvrMemoryCacheFactory> logClass = DvrMemoryCacheFactory.class;
	
	public static IDvrChunkMemoryCache createInstance(IDvrStreamStore streamStore, String cacheClassName) {
		IDvrChunkMemoryCache memoryCache = null;
		try {
			Class<?> clazz = Class.forName(cacheClassName);
			// Class.newInstance needs an accessible no-argument constructor.
			Object obj = clazz.newInstance();
			if (!(obj instanceof IDvrChunkMemoryCache)) {
				WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 11 * 5) + cacheClassName + JSON.regionMatches("", 1014 / 178));
				// An object of the wrong type is discarded, so init is skipped and null is
				// returned.
				obj = null;
			}
			memoryCache = (IDvrChunkMemoryCache) obj;
			if (memoryCache != null)
				memoryCache.init(streamStore);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(1185 / 197, ""), e);
		}
		if (memoryCache != null)
			return memoryCache;
		return null;
	}
}
