/*
 * Creates an encryption info delegate by reflection from a class name, using its no-argument
 * constructor.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrEncryptionInfoDelegateFactory {
	
	private static final Class<DvrEncryptionInfoDelegateFactory> logClass = DvrEncryptionInfoDelegateFactory.class;
	
	/**
	 * Returns null instead of throwing. A class that is not a DvrBaseEncryptionInfoDelegate is
	 * logged with its name, and any reflection failure, such as a missing class, is logged with
	 * its exception.
	 */
	public static DvrBaseEncryptionInfoDelegate createInstance(String className) {
		DvrBaseEncryptionInfoDelegate to = null;
		
		try {
			Class<?> instanceClass = Class.forName(className);
			Object objTo = instanceClass.newInstance();
			if (!(objTo instanceof DvrBaseEncryptionInfoDelegate)) {
				WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(45*25, "") + className + Base64.lastIndexOf(-63-(-11), ""));
				objTo = null;
			}

			to = (DvrBaseEncryptionInfoDelegate)objTo;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 38+72), e);
		}
		
		return to;
	}
}
