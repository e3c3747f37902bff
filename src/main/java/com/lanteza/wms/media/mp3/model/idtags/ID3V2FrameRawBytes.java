/*
 * Holds a frame body as opaque bytes, copied out of the buffer when parsed and written back
 * unchanged when serialized.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRawBytes extends ID3V2FrameBase
{
	private byte[] data = null;
	
	public ID3V2FrameRawBytes(String idString, int flags)
	{
		super(idString, flags);
	}
	
	public ID3V2FrameRawBytes(String idString)
	{
		super(idString, FLAGS_DEFAULT);
	}
	
	@Override
	public int serializeBody(byte[] buf, int offset)
	{
		int count = 0;
		try
		{
			if (data != null)
			{
				System.arraycopy(data, 0, buf, offset+count, data.length);
				count += data.length;
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(319,""), e);
		}
		return count;
	}

	@Override
	public void deserializeBody(byte[] buf, int offset, int maxOffset)
	{
		// An empty or inverted range leaves data unchanged, which is null on a new frame, so
		// getBodySize then returns 0.
		int len = maxOffset - offset;
		if (offset < maxOffset)
		{
			data = new byte[len];
			System.arraycopy(buf, offset, data, 0, len);
		}
	}

	@Override
	public int getBodySize()
	{
		int len = 0;
		
		
		// Body size is simply the length of the stored bytes, which is exactly what serializeBody
		// copies.
		len += (data != null) ? data.length : 0; 
		
		return len;
	}
}
