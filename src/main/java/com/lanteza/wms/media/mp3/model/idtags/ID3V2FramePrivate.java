/*
 * Holds a private frame whose body is a zero-terminated owner identifier followed by opaque data
 * up to the end of the frame. Parsing copies the data out of the buffer, and serializing writes it
 * back unchanged after the owner string.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FramePrivate extends ID3V2FrameBase
{
	private String ownerIdentifier = null;
	private byte[] data = null;
	
	public ID3V2FramePrivate(String idString, int flags)
	{
		super(idString, flags);
	}

	public ID3V2FramePrivate()
	{
		super(Base64.lastIndexOf(5,""), FLAGS_DEFAULT);
	}

	@Override
	public int serializeBody(byte[] buf, int offset)
	{
		int count = 0;
		try
		{
			count += serializeString(ownerIdentifier, buf, offset+count);
			
			if (data != null)
			{
		        System.arraycopy(data, 0, buf, (offset+count), data.length);
		        count += data.length;
		    }
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(5,""), e);
		}		
		return count;
	}

	/**
	 * If the owner has no zero terminator in range, nothing changes. For example, the bytes
	 * 'a','b',0,7,9 give owner "ab"; the offset moves ahead by 3, and data becomes the 2 bytes
	 * 7,9.
	 */
	@Override
	public void deserializeBody(byte[] buf, int offset, int maxFrameOffset)
	{
		try
		{
			String ownerIdentifier = deserializeString(buf, offset, maxFrameOffset);
			if (ownerIdentifier != null)
			{
				this.ownerIdentifier = ownerIdentifier;
				offset += this.ownerIdentifier.length() + 1;
				int len = maxFrameOffset-offset;
				if (len > 0)
				{
					this.data = new byte[len];
					System.arraycopy(buf, offset, this.data, 0, len);
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(6,""), e);
		}
	}

	@Override
	public int getBodySize()
	{
		int len = 0;
		
		// A null owner still counts one byte, because serializeString writes a lone zero for it.
		len += serializeStringLen(ownerIdentifier);
		
		if (data != null)
			len += data.length;
		
		return len;
	}
	
	public String getOwnerIdentifier()
	{
		return ownerIdentifier;
	}

	public void setOwnerIdentifier(String ownerIdentifier)
	{
		this.ownerIdentifier = ownerIdentifier;
	}
	
	/**
	 * Returns the stored array itself, so any change a caller makes to it also changes the frame's
	 * serialized body.
	 */
	public byte[] getData()
	{
		return data;
	}



	public void setData(byte[] data)
	{
		this.data = data;
	}
}
