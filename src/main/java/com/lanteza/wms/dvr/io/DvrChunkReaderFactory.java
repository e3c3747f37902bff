/*
 * Builds a chunk reader from a class name by reflection, then prepares it for one media item. The
 * class is loaded and created with its no-argument constructor. An object that does not implement
 * IDvrChunkReader is logged and dropped, leaving null. A usable reader gets init with the
 * application, stream, file system and media name before I/O tracking is wired. Exceptions are
 * logged rather than thrown, so callers must check the result for null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkReaderFactory {
	private final static Class<DvrChunkReaderFactory> loggerClass = DvrChunkReaderFactory.class;

	public static IDvrChunkReader createInstance(
			IApplicationInstance appInstance, IMediaStream stream,
			String readerClassName, IDvrFileSystem DVRFilesystem,
			String mediaName) {

		IDvrChunkReader reader = null;

		try {
			Object dvrclassObj = Class.forName(readerClassName).newInstance();
			if (!(dvrclassObj instanceof IDvrChunkReader)) {
				WMSLoggerFactory
						.getLogger(loggerClass)
						.error(Base64
								.lastIndexOf(
										43 - -16,
										"")
								+ readerClassName
								+ JSON
										.regionMatches(
												"",
												6 + 84));
				dvrclassObj = null;
			}

			reader = (IDvrChunkReader) dvrclassObj;

			if (reader != null) {
				reader.init(appInstance, stream, DVRFilesystem, mediaName);

				// I/O counters are attached only to readers that support tracking and only when a
				// stream is passed; with a null stream, as DvrChunkReaderUtils passes, none are
				// set.
				if (reader instanceof ITrackRandomAccessReaderPerformance
						&& stream != null) {
					((ITrackRandomAccessReaderPerformance) reader)
							.setStreamIOTracker(stream
									.getMediaIOPerformance());
					IClient client = stream.getClient();
					// A stream without a client still gets its stream tracker; only the client
					// tracker is skipped.
					if (client != null)
						((ITrackRandomAccessReaderPerformance) reader)
								.setClientIOTracker(client
										.getTotalIOPerformanceCounter());
				}

			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(
					Base64.lastIndexOf(670 / 187,
							""), e);
		}

		return reader;
	}

}
