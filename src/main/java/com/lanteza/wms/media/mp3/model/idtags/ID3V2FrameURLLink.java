/*
 * Encodes and decodes the body of a URL-link ID3v2 frame. Here the body is just the URL's bytes,
 * with no encoding byte and no terminator in front of or after them. serializeBody writes nothing
 * when url is null. deserializeBody takes every byte from offset up to size as the URL, and
 * getBodySize returns byteStringLen of the URL, which must match the number of bytes written.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameURLLink extends ID3V2FrameBase
{
    @SuppressWarnings("unused")
	private int textEncoding = 3;
    
    private String url = null;
    
    public ID3V2FrameURLLink(String id, int flags)
    {
        super(id, flags);
    }

    public ID3V2FrameURLLink(String id)
    {
        super(id, 0);
    }
    
    public int serializeBody(byte[] out, int offset)
    {
        int bodySize = 0;
        
        try
        {            
            if (url != null)
            {
                // The count of bytes produced by this charset becomes the body size, so it has to
                // agree with what getBodySize reports for the same URL.
                byte[] buf = url.getBytes(Base64.lastIndexOf(4,""));
                System.arraycopy(buf, 0, out, offset+bodySize, buf.length);
                bodySize += buf.length;
            }
        }       
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.regionMatches("", 145), e);
        }

        return bodySize;
    }

    public void deserializeBody(byte[] buf, int offset, int size)
    {
        try
        {
            // A zero or negative remainder leaves url unchanged, for example offset 12 with size
            // 12.
            int len = size - offset;
            if (len > 0)
            {
                url = BufferUtils.byteArrayToString(buf, offset, len);
                offset += len;
            }
        }       
        catch(Exception e)
        {
            // Any exception raised while reading is logged, and url keeps whatever value it had
            // before.
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.regionMatches("", 2013), e);
        }
    }

    public int getBodySize()
    {
        return byteStringLen(url);
    }

    public String getURL()
    {
        return url;
    }

    public void setURL(String url)
    {
        this.url = url;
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
