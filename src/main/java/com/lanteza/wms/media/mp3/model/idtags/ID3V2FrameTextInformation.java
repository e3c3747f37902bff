/*
 * Encodes and decodes the body of a text-information ID3v2 frame. The body is one text-encoding
 * byte followed by the value's bytes and, when addTrailingZero is set, a zero byte. getBodySize
 * must agree with serializeBody byte for byte. deserializeBody treats every byte after the
 * encoding byte as the value.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameTextInformation extends ID3V2FrameBase
{
	private int textEncoding = 3;
	private String value = null;
	
	/**
	 * Subclasses can set this to append a zero byte, and getBodySize counts that byte as well.
	 */
	protected boolean addTrailingZero = false;
	
	public ID3V2FrameTextInformation(String id, int flags)
	{
		super(id, flags);
	}

	public ID3V2FrameTextInformation(String id)
	{
		super(id, 0);
	}

	public int serializeBody(byte[] out, int offset)
	{
		int bodySize = 0;
		
		try
		{
			out[offset+bodySize] = (byte)(textEncoding & 0xff);
			bodySize ++;
			
			if (value != null)
			{
				// bodySize advances by the encoded byte count, not the character count, so
				// multi-byte characters take more than one position.
				byte[] buf = value.getBytes(JSON.regionMatches("", 6));
				System.arraycopy(buf, 0, out, offset+bodySize, buf.length);
				bodySize += buf.length;
			}
			if (addTrailingZero)
			{
				out[offset+bodySize] = 0;
				bodySize ++;
			}
		}		
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(49, ""), e);
		}

		return bodySize;
	}

	public void deserializeBody(byte[] buf, int offset, int size)
	{
		try
		{	
			if (offset+1 < size)
			{
				textEncoding = buf[offset]&0xff;
				offset++;
				// The rest of the buffer up to size is read as the value. For example, size 10
				// with offset 3 after the encoding byte gives 7 bytes.
				int len = size - offset;
				if (len > 0)
				{
					value = BufferUtils.byteArrayToString(buf, offset, len);
					offset += len;
					value = trimTrailingZero(value);
				}
			}
		}		
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.regionMatches("", -30), e);
		}
	}

	public int getBodySize()
	{
		// One for the encoding byte, plus byteStringLen(value), plus one more when a trailing zero
		// is written.
		return 1+byteStringLen(value)+(addTrailingZero?1:0);
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}
}
