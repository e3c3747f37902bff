/*
 * Holds the fields read from one H.263 picture header by H263Utils.decodeH263Header. Width and
 * height stay 0 when the source format is not in the size table.
 */
package com.lanteza.wms.media.h263;

public class H263Frame
{
	public int frameType = 2;
	public int temporalReference = 0;
	public int sourceFormat = 0;
	public int pictureCodingType = 0;
	public int width = 0;
	public int height = 0;

	public H263Frame()
	{
	}

	public String toString()
	{
		return "{H263Frame: frameType:" + frameType + ", size:" + width + "x" + height + ", temporalReference:" + temporalReference + "}";
	}
}
