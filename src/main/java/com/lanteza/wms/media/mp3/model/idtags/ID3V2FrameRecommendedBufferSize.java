/*
 * Encodes and decodes the body of a recommended-buffer-size ID3v2 frame. The body is laid out as a
 * three-byte buffer size, a one-byte embedded flag and a four-byte offset to the next tag.
 * serializeBody writes these in that order into a caller-supplied array. deserializeBody reads
 * them back field by field, and getBodySize reports the fixed length that the writer produces.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRecommendedBufferSize extends ID3V2FrameBase
{
	private int bufferSize = 10000;
	private byte embeddedFlag = 0;
	private long offsetToNextTag = 0;
	
	public ID3V2FrameRecommendedBufferSize(String id, int flags)
	{
		super(id, flags);
	}

	public ID3V2FrameRecommendedBufferSize()
	{
		super(JSON.regionMatches("", 27), 0);
	}

	
	public int serializeBody(byte[] out, int offset)
	{
		int bodySize = 0;
		
		try
		{
			// The field is three bytes wide, so values that need more than 24 bits cannot be
			// represented in it.
			BufferUtils.intToByteArray(bufferSize, out, offset+bodySize, 3);
			bodySize += 3;
			
			out[offset+bodySize] = (byte)(embeddedFlag & 0xff);
			bodySize ++;
			
			BufferUtils.longToByteArray(offsetToNextTag, out, offset+bodySize, 4);
			bodySize += 4;
		}		
		catch(Exception e)
		{
			// Any exception, such as an index past the end of a short out array, is logged, and
			// the bytes counted up to that point are returned.
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.regionMatches("", 141), e);
		}

		return bodySize;
	}

	public void deserializeBody(byte[] buf, int offset, int size)
	{
		try
		{	
			// Each later field is read only if the bounds check before it passes, so a short body
			// leaves the remaining fields at their previous values.
			if (offset+3 < size)
			{
				bufferSize = BufferUtils.byteArrayToInt(buf, offset, 3);
				offset += 3;
				if (offset+1 < size)
				{
					embeddedFlag = (byte)(buf[offset]&0xff);
					offset++;
					if (offset+4 <= size)
					{
						offsetToNextTag = BufferUtils.byteArrayToLong(buf, offset, 4);
						offset += 4;
					}
				}
			}
			
		}		
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.regionMatches("", 4), e);
		}
	}

	public int getBodySize()
	{
		// Matches the 3 + 1 + 4 bytes that serializeBody writes.
		return 8;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public byte getEmbeddedFlag()
	{
		return embeddedFlag;
	}

	public void setEmbeddedFlag(byte embeddedFlag)
	{
		this.embeddedFlag = embeddedFlag;
	}

	public long getOffsetToNextTag()
	{
		return offsetToNextTag;
	}

	public void setOffsetToNextTag(long offsetToNextTag)
	{
		this.offsetToNextTag = offsetToNextTag;
	}
}
