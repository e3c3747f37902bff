package com.lanteza.wms.stream;

/**
 * Encryption information of a media file read by a media reader.
 */
public class MediaReaderEncInfo
{
	public MediaReaderEncInfo()
	{
	}
}
