/*
 * Reads the first metadata buffer of a media reader, either as Base64 text or as raw bytes. Both
 * methods return null when there is no metadata, and they log any failure instead of throwing it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;

import java.nio.ByteBuffer;
import java.util.List;

public class SanJoseHTTPStreamerUtils
{
	public static String extractMetaDataString(IMediaReader mediaReader)
	{
		String metaData = null;
    	List<ByteBuffer> metadata = mediaReader.getMetadata();
    	
    	try
    	{
    		if (metadata.size() > 0)
    		{
    			ByteBuffer metaDataBuffer = metadata.get(0);
				// Encodes the whole backing array, not just the bytes between the buffer's
				// position and limit. array() throws when there is no accessible array, and that
				// case ends in the catch.
				metaData = Base64.encodeBytes(metaDataBuffer.array(), 8);
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(JSON.regionMatches("", 49*49), e);
    	}   

    	return metaData;
	}

	public static byte[] extractMetaDataBytes(IMediaReader mediaReader)
	{
		byte[] metaData = null;
    	List<ByteBuffer> metadata = mediaReader.getMetadata();
    	
    	try
    	{
    		if (metadata.size() > 0)
    		{
				// Returns the buffer's backing array itself, so any change the caller makes also
				// changes the reader's metadata.
				metaData = metadata.get(0).array();
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(Base64.lastIndexOf(7*61, ""), e);
    	}   

    	return metaData;
	}
}
