/*
 * Holds a link frame whose body is a 4-byte identifier, then a zero-terminated URL, then raw data
 * up to the end of the frame. getDescription and setDescription read and write the same url field
 * as getURL and setURL.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameLinkedInformation extends ID3V2FrameBase
{
	private long frameIdentifier = 0L;
	private String url = null;
	private byte[] data = null;
	
	public ID3V2FrameLinkedInformation(String idString, int flags)
	{
		super(idString, flags);
	}

	public ID3V2FrameLinkedInformation()
	{
		super(Base64.lastIndexOf(6,""), FLAGS_DEFAULT);
	}

	@Override
	public int serializeBody(byte[] buf, int offset)
	{
		int count = 0;
		try
		{
			// Written into 4 bytes, matching the 4 that getBodySize counts for this field.
			BufferUtils.longToByteArray(frameIdentifier,buf, offset+count, 4);
			count += 4;

			// A null url still writes one zero byte, so that the layout stays parseable.
			count += serializeString(url, buf, offset+count);
			
			if (data != null)
			{
		        System.arraycopy(data, 0, buf, (offset+count), data.length);
		        count += data.length;
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(19,""), e);
		}
		return 	count;
	}

	@Override
	public void deserializeBody(byte[] buf, int offset, int maxOffset)
	{
		try
		{
			// The body needs more than 4 bytes, that is, the identifier plus at least one more
			// byte. Otherwise no field changes.
			if ((offset+4) < maxOffset)
			{			
				frameIdentifier = BufferUtils.byteArrayToLong(buf, offset, 4);
				offset+=4;
				
				// If no terminator is found, the identifier has already been updated but url and
				// data keep their old values.
				String url = deserializeString(buf, offset, maxOffset);
				if (url != null)
				{
					this.url = url;
					offset += this.url.length() + 1;
					int len = maxOffset-offset;
					if (len > 0)
					{
						// Copies the trailing bytes into a new array, so the frame does not depend
						// on the caller's buffer.
						this.data = new byte[len];
						System.arraycopy(buf, offset, this.data, 0, len);
						offset+= len;
					}
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.regionMatches("",585), e);
		}
	}

	@Override
	public int getBodySize()
	{
		int len = 0;
		
		// Fixed 4 bytes, matching the identifier that serializeBody writes.
		len += 4; // filename identifier
		len += serializeStringLen(url);
		if (data != null)
			len += data.length;
		
		return len;
	}

	/**
	 * Returns url; it is the same value as getURL.
	 */
	public String getDescription()
	{
		return url;
	}
	
	public void setDescription(String description)
	{
		this.url = description;
	}

	public long getFrameIdentifier()
	{
		return frameIdentifier;
	}

	public void setFrameIdentifier(long frameIdentifier)
	{
		this.frameIdentifier = frameIdentifier;
	}
	
	public String getURL()
	{
		return url;
	}
	
	public void setURL(String url)
	{
		this.url = url;
	}

	public byte[] getData()
	{
		return data;
	}
	
	public void setData(byte[] data)
	{
		this.data = data;
	}
}
