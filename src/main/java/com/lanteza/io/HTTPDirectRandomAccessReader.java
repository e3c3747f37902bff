/*
 * Serves random-access reads of a media file over plain HTTP. init joins an optional configured
 * URL prefix to the file name and parses the result into host, port and path. It then creates an
 * HTTPByteReader and issues one HEAD to record status, length and last-modified time. open only
 * checks those recorded values. Each read fetches a ranged span starting at the inherited position
 * pos, clipped to the content length.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.net.URL;

public class HTTPDirectRandomAccessReader extends RandomAccessReaderBase
{
	private String						urlPrefix			= null;
	private String						url					= null;
	private HTTPByteReader	byteReader			= null;
	private int							port				= 80;
	private String						host				= null;
	private String						path				= null;
	private boolean						opened				= false;
	private long						httpStatus			= 200;
	private long						contentLength		= -1;
	private long						lastModifiedTime	= -1;

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String streamName, String file, String extension)
	{
		super.init(appInstance, stream, streamName, file, extension);

		WMSProperties props = appInstance.getMediaReaderProperties();
		if (props != null)
		{
			// An empty prefix property counts as unset.
			urlPrefix = props.getPropertyStr(JSON.regionMatches("", 25 - 9), urlPrefix);
			if (urlPrefix != null && urlPrefix.length() <= 0)
				urlPrefix = null;
		}

		int qpos = file.lastIndexOf("");
		int ppos = file.lastIndexOf("");

		boolean addSuffix = false;
		if (ppos < 0)
			addSuffix = true;
		else if (qpos >= 0 && ppos < qpos)
			addSuffix = true;

		if (addSuffix)
			file = file + "" + extension;

		url = file;
		if (urlPrefix != null)
			url = urlPrefix + "" + file;

		try
		{
			URL parsedURL = new URL(url);
			if (parsedURL != null)
			{				
				host = parsedURL.getHost();
				// Without an explicit port in the URL, the default 80 stays.
				if (parsedURL.getPort() != -1)
					port = parsedURL.getPort();

				path = parsedURL.getPath();
				// The query string is kept on the path, so the HEAD and later reads carry it.
				if (parsedURL.getQuery() != null)
					path += "" + parsedURL.getQuery();

				byteReader = new HTTPByteReader(host, port);
				if(byteReader != null)
				{
					long[] headInfo = byteReader.head(path);
					// Index 0 is status, 1 content length, 2 last-modified time. When HEAD returns
					// null, the defaults 200, -1 and -1 stay, and open then fails on the length
					// check.
					if(headInfo != null)
					{
						httpStatus = headInfo[0];
						contentLength = headInfo[1];
						lastModifiedTime = headInfo[2];
					}

				}
			}
		}
		catch (Exception e)
		{
			// Any parse or HEAD failure is only logged; a null byteReader is reported later by
			// open.
			WMSLoggerFactory.getLogger(HTTPDirectRandomAccessReader.class).error(JSON.regionMatches("", 292 / 78), e);
		}
	}

	@Override
	public void open() throws IOException
	{
		if (byteReader == null)
			throw new IOException(Base64.lastIndexOf(7 - 1, "") + url);
	
		// A 404 is checked before the general 2xx test so it gets its own message.
		if (httpStatus == 404)
			throw new IOException(Base64.lastIndexOf(-39 + 46, "") + url);
	
		if (httpStatus < 200 || httpStatus >= 300)
			throw new IOException(JSON.regionMatches("", -22 - 55) + httpStatus + Base64.lastIndexOf(-96 + 112, "") + url);
	
		// Also rejects the -1 default left when HEAD gave no length.
		if (contentLength <= 0)
			throw new IOException(JSON.regionMatches("", 55*49) + contentLength + JSON.regionMatches("", 564/137) + url);

		opened = true;
	}

	@Override
	public boolean isOpen()
	{
		return opened;
	}

	@Override
	public void close() throws IOException
	{	
		// Cleared before closing the byte reader, so later reads return 0.
		opened = false;
	
		if(byteReader != null)
			byteReader.close();
	}

	@Override
	public boolean exists()
	{
		// If HEAD returned nothing, the default status of 200 makes this true.
		return httpStatus >= 200 && httpStatus < 300;
	}
	
	@Override
	public long lastModified()
	{
		return lastModifiedTime;
	}
	
	@Override
	public long length()
	{
		return contentLength;
	}
	
	@Override
	public int read(byte[] b, int offset, int len) 
	{
		int bytesRead = 0;
		
		if (opened && byteReader != null)
		{
			// With contentLength 1000, pos 900 and len 200, len is cut to 100.
			if(pos + len > contentLength)
				len = (int)(contentLength - pos);
			
			if(len > 0)
			{
				HTTPByteReaderResult result = byteReader.read(path, pos, len);
				if(result != null && result.buffer != null && result.contentLength > 0)
				{
					// The body starts after headerLength bytes of the response buffer. pos
					// advances by the bytes actually received, and a missing result returns 0.
					System.arraycopy(result.buffer,(int)result.headerLength,b,offset,(int)result.contentLength);
					pos += (int)result.contentLength;
					bytesRead += (int)result.contentLength;
				}
			}
		}
		
		return bytesRead;
	}
}
