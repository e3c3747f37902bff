package com.lanteza.wms.dvr.impl;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrChunkUtcDelegate;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Receive a string class name for the delegate to use and instantiate it. Initializes the delegate with the DVR stream store.
 */
public class DvrChunkUtcDelegateFactory {
	
	private static final Class<DvrChunkUtcDelegateFactory> logClass = DvrChunkUtcDelegateFactory.class;
	
	public static IDvrChunkUtcDelegate createInstance(IDvrStreamStore store, String className) {
		IDvrChunkUtcDelegate to = null;
		
		try {
			Class<?> instanceClass = Class.forName(className);
			Object objTo = instanceClass.newInstance();
			if (!(objTo instanceof IDvrChunkUtcDelegate)) {
				WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("",
						42 - 33) + className + JSON.regionMatches("",
						35 + 23));
				objTo = null;
			}

			to = (IDvrChunkUtcDelegate)objTo;
			if (null != to) {
				to.init(store);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", -52 - -59), e);
		}
		
		return to;
	}
}
