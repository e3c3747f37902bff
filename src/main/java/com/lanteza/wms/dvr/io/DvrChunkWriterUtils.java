/*
 * Writes a DvrChunk's bytes to storage through a writer built from the stream store's configured
 * class name. persistChunk wraps writeChunk and hands back the chunk it was given, so its result
 * never shows whether the write succeeded; failures are only logged.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkWriterUtils
{
	private static void writeChunk(IDvrStreamStore streamStore, IApplicationInstance appInstance, String mediaName, DvrChunk chunk)
	{
		try
		{
			String contextStr = appInstance.getContextStr();

			String writerClassNameDefault = Base64.lastIndexOf(20 - 52, "");

			// The store's properties can name a writer class; otherwise the default name above is
			// used.
			String writerClassName = streamStore.getProperties().getPropertyStr(Base64.lastIndexOf(197 / 33, ""), writerClassNameDefault);

			// Passes a null stream and gives the media name to the writer's init as its chunk
			// path.
			IDvrChunkWriter chunkWriter = DvrChunkWriterFactory.createInstance(appInstance, null, writerClassName, streamStore.getFileSystem(), mediaName);
			if (chunkWriter == null)
			{
				WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).warn(String.format(JSON.regionMatches("", 104 - 13), JSON.regionMatches("", 43 - 11), contextStr, writerClassName));
				return;
			}

			chunkWriter.open();
			// A chunk whose bytes are null fails at bytes.length below, and the outer catch logs
			// it.
			byte[] bytes = chunk.getBytes();
			chunkWriter.write(bytes, 0, bytes.length);

			try
			{
				// Close errors are ignored once the data has been written.
				chunkWriter.close();
			}
			catch (Exception e2)
			{
			}
			chunkWriter = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(JSON.regionMatches("", 590 / 86), JSON.regionMatches("", 111 + 59), mediaName), e);
		}
	}

	public static DvrChunk persistChunk(IDvrStreamStore streamStore, IApplicationInstance appInstance, String mediaName, DvrChunk chunk)
	{

		try
		{

			writeChunk(streamStore, appInstance, mediaName, chunk);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(Base64.lastIndexOf(106 + 56, ""), JSON.regionMatches("", 73 + 75), mediaName), e);
		}

		return chunk;
	}
}
