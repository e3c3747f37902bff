package com.lanteza.wms.dvr.impl;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Receive a string class name for the delegate to use and instantiate it. Initializes the delegate with the DVR stream store.
 */
public class DvrChunkInterceptorFactory {
	
	private static final Class<DvrChunkInterceptorFactory> logClass = DvrChunkInterceptorFactory.class;
	
	public static IDvrChunkInterceptorDelegate createInstance(IDvrStreamStore store, String className) {
		IDvrChunkInterceptorDelegate to = null;
		
		try {
			Class<?> instanceClass = Class.forName(className);
			Object objTo = instanceClass.newInstance();
			if (!(objTo instanceof IDvrChunkInterceptorDelegate)) {
				WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 1197 / 184) + className + JSON.regionMatches("", 774 / 224));
				objTo = null;
			}

			to = (IDvrChunkInterceptorDelegate)objTo;
			if (null != to) {
				to.init(store);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", -60-10), e);
		}
		
		return to;
	}
}
