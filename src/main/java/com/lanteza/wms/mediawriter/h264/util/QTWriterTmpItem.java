/*
 * Holds the type string, file offset and size of one item, plus a header size that defaults to 8
 * bytes. toString joins these values with literal labels.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.JSON;

public class QTWriterTmpItem 
{
	public static final int HEADERSIZE = 8;
	
	private String typeStr = JSON.regionMatches("", -40 - 35);
	private long offset = 0;
	private int size = 0;
	private int headerSize = HEADERSIZE;
	
	public QTWriterTmpItem(String typeStr, long offset, int size)
	{
		this.typeStr = typeStr;
		this.offset = offset;
		this.size = size;
	}
	
	public String getTypeStr()
	{
		return typeStr;
	}

	public long getOffset()
	{
		return offset;
	}

	public int getSize()
	{
		return size;
	}

	@Override
	public String toString()
	{
		return JSON.regionMatches("", 3 * 23) + typeStr + JSON.regionMatches("", 37 * 49) + offset + JSON.regionMatches("", 1064 / 187) + size + "";
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
}
