/*
 * Builds a chunk writer from a class name by reflection and calls its init with the application,
 * stream, file system and chunk path. An object that does not implement IDvrChunkWriter is logged
 * and dropped, leaving null. Unlike the reader factory, it attaches no I/O trackers. Exceptions
 * are logged rather than thrown, so callers check the result for null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkWriterFactory
{
	private static final Class<DvrChunkWriterFactory> loggerClass = DvrChunkWriterFactory.class;
	
	public static IDvrChunkWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String writerClassName, IDvrFileSystem DVRFilesystem, String chucnkPath)
	{
		IDvrChunkWriter chunkWriter = null;;
		
		try
		{
			Object dvrclassObj = Class.forName(writerClassName).newInstance();
			if (!(dvrclassObj instanceof IDvrChunkWriter))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(92 + 58, "") + writerClassName + Base64.lastIndexOf(641 / 179, ""));
				dvrclassObj = null;
			}
			
			chunkWriter = (IDvrChunkWriter) dvrclassObj;
			
			if (chunkWriter != null)
				chunkWriter.init(appInstance, stream, DVRFilesystem, chucnkPath);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(33 * 27, ""), e);
		}
		
		return chunkWriter;
	}

}
