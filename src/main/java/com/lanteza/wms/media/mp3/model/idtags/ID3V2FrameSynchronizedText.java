/*
 * Encodes and decodes the body of a synchronized-text ID3v2 frame. The body holds a one-byte text
 * encoding, a three-byte language, a one-byte timestamp format and a one-byte content type,
 * followed by a run of strings, each followed by a four-byte timecode. The descriptor list is
 * shared state: serializeBody and contentDescriptorsSize both walk it, to write the bytes and to
 * count them. deserializeBody clears and refills the list, and getBodySize adds the six fixed
 * header bytes to the list's size. An empty list is written as a single zero byte.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class ID3V2FrameSynchronizedText extends ID3V2FrameBase
{
	public static final int CONTENTTYPE_OTHER = 0;
	public static final int CONTENTTYPE_LYRICS = 1;
	public static final int CONTENTTYPE_TRANSCRPTION = 2;
	public static final int CONTENTTYPE_MOVEMENT = 3;
	public static final int CONTENTTYPE_EVENTS = 4;
	public static final int CONTENTTYPE_CHORD = 5;
	public static final int CONTENTTYPE_TRIVIA = 6;
	public static final int CONTENTTYPE_URLWEBPAGES = 7;
	public static final int CONTENTTYPE_URLIMAGES = 8;
	public static final int TIMESTAMPFORMAT_MPEG = 1;
	public static final int TIMESTAMPFORMAT_MILLISECONDS = 2;

	private int textEncoding = 3;
	private String language;
	private byte timeStampFormat;
	private byte contentType;
	/**
	 * getContentDescriptors returns this list itself, so changes a caller makes to it affect what
	 * is serialized and counted.
	 */
	private List<ID3V2FrameSynchronizedTextDescriptor> contentDescriptors;
	
	public ID3V2FrameSynchronizedText(String id, int flags)
	{
		super(id, flags);
		language = JSON.regionMatches("", -13);
		timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
		contentType = CONTENTTYPE_OTHER;
		contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}

	public ID3V2FrameSynchronizedText()
	{
		super(Base64.lastIndexOf(147, ""), 0);
		language = JSON.regionMatches("", 5);
		timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
		contentType = CONTENTTYPE_OTHER;
		contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}


	public int serializeBody(byte[] out, int offset)
	{
		int bodySize = 0;
		
		try
		{
			out[offset+bodySize] = (byte)(textEncoding & 0xff);
			bodySize ++;
			// Exactly three bytes of the language's default-charset encoding are copied. If that
			// encoding is shorter than three bytes, arraycopy throws, and the catch below logs the
			// exception.
			System.arraycopy(language.getBytes(), 0, out, offset+bodySize, 3);
			bodySize += 3;
			out[offset+bodySize] = (byte)(timeStampFormat & 0xff);
			bodySize ++;
			out[offset+bodySize] = (byte)(contentType & 0xff);
			bodySize ++;
			
			if (contentDescriptors.size() > 0)
			{
				String key;
				long value;
				for(ID3V2FrameSynchronizedTextDescriptor desc : contentDescriptors)
				{
					key = desc.getValue();
					value = desc.getTimecode();
					// serializeString returns the number of bytes it wrote, so bodySize moves past
					// the string before the timecode is placed after it.
					bodySize += serializeString(key, out, offset+bodySize);
					BufferUtils.longToByteArray(value, out, offset+bodySize, 4);
					bodySize += 4;
				}
			}
			else
			{
				// A single zero byte stands for an empty list, matching the one byte that
				// contentDescriptorsSize counts in that case.
				out[offset+bodySize] = 0;
				bodySize ++;
			}
		}		
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.regionMatches("", 89), e);
		}

		return bodySize;
	}

    /**
     * Must mirror the loop in serializeBody byte for byte, because getBodySize relies on it to
     * size the output. For example, descriptors "a" and "bc" give serializeStringLen("a") + 4 +
     * serializeStringLen("bc") + 4.
     */
    private final int contentDescriptorsSize() 
    {
        int contentDescriptorsSize = 0;
        
        if (contentDescriptors.size() > 0)
        {
            String key;
            for(ID3V2FrameSynchronizedTextDescriptor desc : contentDescriptors)
            {
                key = desc.getValue();
                contentDescriptorsSize += serializeStringLen(key);
                contentDescriptorsSize += 4;
            }
        }
        else
        {
            contentDescriptorsSize ++;
        }
        
        return contentDescriptorsSize;
    }

	
	public void deserializeBody(byte[] buf, int offset, int size)
	{
		try
		{	
			if (offset+1 < size)
			{
				textEncoding = buf[offset]&0xff;
				offset ++;
				if (offset+3 < size)
				{
					language = BufferUtils.byteArrayToString(buf, offset, 3);
					offset += 3;
					if (offset+1 < size)
					{
						timeStampFormat = (byte)(buf[offset]&0xff);
						offset++;
						if (offset+1 < size)
						{
							contentType = (byte)(buf[offset]&0xff);
							offset++;
							
							// The list is cleared only after every header check has passed, so a
							// truncated header keeps the previous descriptors.
							contentDescriptors.clear();
							
							boolean done = false;

							while(!done)
							{
								String key = deserializeString(buf, offset, size);
								// A null or empty string, or fewer than four bytes left for the
								// timecode, ends the loop.
								if (key != null && key.length() > 0)
								{
									// The offset advances by the key's character count plus one
									// byte, so key "la" moves it by 3 before the timecode is read.
									offset += key.length();
									offset += 1;
									
									if (offset+4 <= size)
									{
										long value = BufferUtils.byteArrayToLong(buf, offset, 4);
										offset += 4;
										contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(value, key));
									}
									else
									{
										done = true;
									}
								}
								else
								{
									done = true;
								}
							}
						}
					}
				}
			}
			
		}		
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(621, ""), e);
		}
	}

	public int getBodySize()
	{
		// The six counts the encoding byte, the three language bytes, the timestamp format and the
		// content type.
		return 6+contentDescriptorsSize();        
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public byte getTimeStampFormat()
	{
		return timeStampFormat;
	}

	public void setTimeStampFormat(byte timeStampFormat)
	{
		this.timeStampFormat = timeStampFormat;
	}

	public byte getContentType()
	{
		return contentType;
	}

	public void setContentType(byte contentType)
	{
		this.contentType = contentType;
	}

	public List<ID3V2FrameSynchronizedTextDescriptor> getContentDescriptors()
	{
		return contentDescriptors;
	}

	public void addContentDescriptor(ID3V2FrameSynchronizedTextDescriptor desc)
	{
		contentDescriptors.add(desc);
	}

	public void addContentDescriptor(long value, String key)
	{
		contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(value, key));
	}
}
