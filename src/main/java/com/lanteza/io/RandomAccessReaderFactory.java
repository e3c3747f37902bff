/*
 * Builds a reader from a class name by reflection, calling its no-argument constructor and then
 * init with the given context. Any failure is logged and turned into a null result, so callers
 * must check for null. Failures include an unknown class, a missing constructor, a class that is
 * not a reader, or an exception inside init.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Creates and initializes random access readers by class name.
 */
public class RandomAccessReaderFactory
{
	public static IRandomAccessReader createInstance(IApplicationInstance appInstance, String className, String basePath, String mediaName, String mediaExtension, IMediaStream stream)
	{
		IRandomAccessReader reader = null;
		try
		{
			Class<?> cls = Class.forName(className);
			reader = (IRandomAccessReader)cls.getDeclaredConstructor().newInstance();
			reader.init(appInstance, stream, basePath, mediaName, mediaExtension);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error("RandomAccessReaderFactory.createInstance: " + className, e);
			reader = null;
		}
		return reader;
	}
}
