/*
 * Sample description for a data track. It keeps an ordered list of data type strings beside the
 * base fields and parses only the 16-byte sample entry header. Two configs are equal only when
 * their type lists match in order and the base comparison agrees.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import java.util.ArrayList;

public class QTWriterTrackCodecConfigData extends QTWriterTrackCodecConfig
{
	private ArrayList<String> dataTypes = new ArrayList<String>();

	public QTWriterTrackCodecConfigData()
	{
	}

	public void addDataType(String dataType)
	{
		dataTypes.add(dataType);
	}

	public ArrayList<String> getDataTypes()
	{
		return dataTypes;
	}

	public int parse(byte[] data)
	{
		// data sample entries carry nothing past the sample entry header
		if (data == null || data.length < SAMPLEENTRY_HEADER_SIZE)
			return 0;
		// No base fields are read, so version and revision keep whatever they held before.
		return SAMPLEENTRY_HEADER_SIZE;
	}

	public boolean equals(Object obj)
	{
		boolean flg = false;
		if (obj instanceof QTWriterTrackCodecConfigData)
		{
			QTWriterTrackCodecConfigData codecConfig = (QTWriterTrackCodecConfigData)obj;
			flg = dataTypes.equals(codecConfig.dataTypes);
			flg &= super.equals(obj);
		}
		return flg;
	}
}
