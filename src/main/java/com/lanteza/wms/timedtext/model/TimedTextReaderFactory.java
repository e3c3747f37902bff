package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

public class TimedTextReaderFactory
{
	/** @private */
	private static final Class<TimedTextReaderFactory> logClass = TimedTextReaderFactory.class;

	/**
	 * Finds the ITimedTextReader for this stream based on the MediaReaderItem definitions
	 * @param appInstance application instance
	 * @param mediaReaderItem media reader item
	 * @param basePath base path
	 * @param mediaName media name
	 * @param mediaExtPath media extension 
	 * @return ITimedTextReader timed text reader
	 */
	public static ITimedTextReader getInstance(IApplicationInstance appInstance, MediaReaderItem mediaReaderItem, String basePath, String mediaName, String mediaExtPath)
	{
		if (appInstance == null || mediaReaderItem == null)
			return null;
		
		ITimedTextReader reader = createReader(appInstance, mediaReaderItem);
		if (reader != null)
		{
	        MediaStreamMap streams = appInstance.getStreams();
	        IMediaStream dummyStream = new MediaStreamDisconnected();
	        dummyStream.init(streams, 0, new WMSProperties());

	        // disconnected stream used only to initialize the reader
	        dummyStream.setName(mediaName, null, mediaExtPath, null, 0, -1, 1);
	        
	        reader.init(appInstance, dummyStream, mediaExtPath, basePath, mediaName);
		}

		return reader;
	}
	
	/**
	 * Finds the ITimedTextReader for this stream based on the MediaReaderItem definitions
	 * @param appInstance application instance
	 * @param basePath base path
	 * @param mediaName media name
	 * @param mediaExtPath media extension 
	 * @return ITimedTextReader timed text reader
	 */
	public static ITimedTextReader getInstance(IApplicationInstance appInstance, String basePath, String mediaName, String mediaExtPath)
	{
		if (appInstance == null)
			return null;

		IVHost vhost = appInstance.getVHost();
		if (vhost == null)
			return null;

		return getInstance(appInstance, vhost.getMediaReaders().getMediaReaderDef(mediaExtPath), basePath, mediaName, mediaExtPath);
	}

	/** @private */
	private static ITimedTextReader createReader(IApplicationInstance appInstance, MediaReaderItem mediaReaderItem)
	{
		ITimedTextReader readerInstance = null;

		try
		{
			if (mediaReaderItem == null)
				WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 39*43) + mediaReaderItem);
			else
			{

				// Now load the class

				Class<?> mediaReaderClass = Class.forName(mediaReaderItem.getBaseClass());
				readerInstance = (ITimedTextReader) mediaReaderClass.newInstance();

				if (readerInstance != null)
				{
					if (!(readerInstance instanceof ITimedTextReader))
					{
						WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 105+87) + mediaReaderClass + Base64.lastIndexOf(637/204, ""));
						readerInstance = null;
					}
					else
					{
						WMSProperties properties = new WMSProperties();

						WMSProperties.cloneProperties(mediaReaderItem.getProperties(), properties);
						WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), properties);

						readerInstance.setMediaReaderItem(mediaReaderItem);
						readerInstance.setProperties(properties);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(21 - -63, "") + mediaReaderClass + Base64.lastIndexOf(609/125, ""));
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(70+85, ""), e);
		}

		return readerInstance;
	}
}
