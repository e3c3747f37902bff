package com.lanteza.wms.mediawriter.webm;

/**
 * An open EBML master element: where its size field is and where its data starts.
 */
public class WebMWriterGroupItem
{
	/**
	 * Positions are ints, so they can hold offsets only up to Integer.MAX_VALUE.
	 */
	private long id = 0;
	private int sizePosition = 0;
	private int sizeLength = 8;
	private int dataPosition = 0;

	public WebMWriterGroupItem(long id, int sizePosition, int sizeLength, int dataPosition)
	{
		this.id = id;
		this.sizePosition = sizePosition;
		this.sizeLength = sizeLength;
		this.dataPosition = dataPosition;
	}

	public long getId()
	{
		return id;
	}

	public int getSizePosition()
	{
		return sizePosition;
	}

	public int getSizeLength()
	{
		return sizeLength;
	}

	public int getDataPosition()
	{
		return dataPosition;
	}
}
