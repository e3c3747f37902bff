/*
 * Holds a comment-style frame whose body is a text-encoding byte, then a zero-terminated
 * description, then the value running to the end of the frame with no terminator. getBodySize
 * follows the same three parts, so it matches serializeBody.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameComment extends ID3V2FrameBase
{
	/**
	 * Stored and written back as one byte only; neither the serialize nor the deserialize path
	 * here uses it to choose a charset.
	 */
	private int textEncoding = TEXTENCODING_UTF8;
	private String description = null;
	private String value = null;

	public ID3V2FrameComment(String idString, int flags)
	{
		super(idString, flags);
	}

	public ID3V2FrameComment(String idString)
	{
		super(idString, FLAGS_DEFAULT);
	}

	public ID3V2FrameComment()
	{
		super(Base64.lastIndexOf(103,""), FLAGS_DEFAULT);
	}

	@Override
	public int serializeBody(byte[] buf, int offset)
	{
		int count = 0;
		try
		{
			// Only the low 8 bits are kept, so an encoding above 255 wraps.
			buf[offset+count] = (byte) (textEncoding&0xff);
			count++;
			
			count += serializeString(description, buf, offset+count);
			
			if (value != null)
			{
	            byte[] b = value.getBytes(Base64.lastIndexOf(1085,""));
	            System.arraycopy(b, 0, buf, offset+count, b.length);
	            count += b.length;
	         }							
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(6,""), e);
		}
		return count;
	}
		
	@Override
	public void deserializeBody(byte[] buf, int offset, int maxOffset)
	{
		try
		{
			// The body must be at least 2 bytes long; a shorter body leaves every field unchanged.
			if ((offset+1) < maxOffset)
			{			
				textEncoding = 0xFF & buf[offset];
				offset++;
				
				String description = deserializeString(buf, offset, maxOffset);
				if (description != null)
				{
					this.description = description;
					// Moves past the description and its zero terminator, using the decoded
					// character count as the byte count.
					offset += this.description.length() + 1;
					int len = maxOffset-offset;
					if (len > 0)
					{
						// The value takes every remaining byte. When nothing remains, value keeps
						// its previous content, which is null on a new frame.
						value = BufferUtils.byteArrayToString(buf, offset, len);
						offset+= len;
					}
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(1353,""), e);
		}
	}
		
	@Override
	public int getBodySize()
	{
		int len = 0;
		
		len += 1; // TEXT ENCODING
		
		len += serializeStringLen(description);
		
		// The value is written without a terminator, so it is counted with byteStringLen rather
		// than serializeStringLen.
		len += byteStringLen(value);
		
		return len;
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
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
}
