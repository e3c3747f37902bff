/*
 * Represents an attached-picture ID3v2 frame: a text encoding byte, a MIME string, a picture type
 * byte, a description string and the raw image bytes. serializeBody, deserializeBody and
 * getBodySize all follow that field order, using the string helpers of ID3V2FrameBase. getMapIdStr
 * adds the picture type to the frame id, so an ID3Frames set can hold one picture of each type.
 * loadFile fills the picture from disk, accepting only files up to the size limit whose signature
 * looks like PNG or JFIF.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class ID3V2FrameAttachedPicture extends ID3V2FrameBase
{
	public static final int PICTURETYPE_OTHER = 0x00; 
	public static final int PICTURETYPE_FILEICON = 0x01; 
	public static final int PICTURETYPE_OTHERFILEICON = 0x02; 
	public static final int PICTURETYPE_COVERFRONT = 0x03; 
	public static final int PICTURETYPE_COVERBACK = 0x04; 
	public static final int PICTURETYPE_MOVIESCREENCAPTURE = 0x10; 
	public static final int PICTURETYPE_ILLUSTRATION = 0x12; 
	public static final int PICTURETYPE_ARTISTLOGO = 0x13; 
	public static final int PICTURETYPE_PUBLISHERLOGO = 0x14;

	public static final String MIMETYPES_JPEG = "";
	public static final String MIMETYPES_PNG = "";
	public static final String MIMETYPES_URL = "";

	/**
	 * Encoding byte 3 means UTF-8 in ID3v2.4.
	 */
	private int textEncoding = 3;
	private String mimeType;
	private int pictureType;
	private String description;
	private byte[] pictureData;
	
	/**
	 * This is 1 MiB. It is public and not final, so changing it affects every instance.
	 */
	public static long PICTUREMAXFILESIZE = 1048576;
	
	public ID3V2FrameAttachedPicture(String idStr,int flags)
	{
		super(idStr,flags);
		
		mimeType = JSON.regionMatches("", 512 / 81);
		pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
		description = "";
		pictureData = null;		
	}

	public ID3V2FrameAttachedPicture()
	{
		super(Base64.lastIndexOf(160 / 35, ""),0);
		
		mimeType = Base64.lastIndexOf(814 / 143, "");
		pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
		description = "";
		pictureData = null;		
	}
	
	/**
	 * Returns the bytes written. If writing throws partway, the offset reached is returned, and
	 * this can be less than getBodySize.
	 */
	@Override
	public int serializeBody(byte[] buf, int bufOffset)
	{
		int offset = 0;
    	try
    	{
    		buf[bufOffset+offset] = (byte)(textEncoding&0xFF);
    		offset++;
    		
    		offset += serializeString(mimeType, buf, bufOffset+offset);

    		buf[bufOffset+offset] = (byte)(pictureType&0xFF);
    		offset++;

    		offset += serializeString(description, buf, bufOffset+offset);

    		// With no picture data the body ends right after the description.
    		if (pictureData != null)
    		{
    		    System.arraycopy(pictureData, 0, buf, bufOffset+offset, pictureData.length);			
    		    offset += pictureData.length;
    		}    			
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.regionMatches("", 5 * 35),e);
    	}	    			
    	return offset;
	}

	/**
	 * Each stage runs only if bytes remain for it, so short input leaves the later fields as they
	 * were. An exception is logged after earlier fields may already be overwritten.
	 */
	@Override
	public void deserializeBody(byte[] buf, int bufOffset, int bufEnd)
	{
    	try
    	{
    		// Requires at least two bytes left: the encoding byte plus something after it.
    		if (bufOffset+1 < bufEnd)
    		{
    			textEncoding = buf[bufOffset]&0xFF;
    			bufOffset+=1;
    			
    			String s = deserializeString(buf, bufOffset, bufEnd);
    			if (s != null)
    			{
    				mimeType = s;
    				// Skips the string by its character count plus one terminator byte.
    				bufOffset += s.length() + 1;
    				
    				if (bufOffset+1 < bufEnd)
    				{
    					pictureType = buf[bufOffset]&0xFF;
    					bufOffset+=1;
    					
    					s = deserializeString(buf, bufOffset, bufEnd);
    					if (s != null)
    					{
    						description = s;					
    						bufOffset += s.length() + 1;
    						    						
    						// Every byte after the description becomes the picture. If none are
    						// left, pictureData keeps its earlier value.
    						int pictureLen = bufEnd-bufOffset;
    						if (pictureLen > 0)
    						{
    							pictureData = new byte[pictureLen];
    							System.arraycopy(buf, bufOffset, pictureData, 0, pictureLen);	    							
    						}
    					}
    				}
    			}
    		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(11 - -63, ""),e);
    	}
	}
	
	/**
	 * Pictures of different types get different keys, so they can coexist in ID3Frames. For
	 * example, type 0x10 adds "10" and type 3 adds "3".
	 */
	@Override
	public String getMapIdStr()
	{
		String typeStr = Integer.toHexString(pictureType);
		if (typeStr.length() < 2)
			typeStr = ""+typeStr;
		
		return getIdStr()+Base64.lastIndexOf(-56 - -5, "")+typeStr;
	}	

	/**
	 * Counts the encoding byte, the MIME string with one extra byte, the picture type byte, the
	 * description and the picture data.
	 */
	@Override
	public int getBodySize()
	{
		return 1 +
				serializeStringLen(mimeType) + 1 +
				serializeStringLen(description) +
				(pictureData == null ? 0 : pictureData.length);  
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}
	
	public String getMimeType()
	{
		return mimeType;
	}
	
	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public int getPictureType()
	{
		return pictureType;
	}
	
	public void setPictureType(int pictureType)
	{
		this.pictureType = pictureType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public byte[] getPictureData()
	{
		return pictureData;
	}
	
	public void setPictureData(byte[] pictureData)
	{
		this.pictureData = pictureData;
	}

	/**
	 * Stores the URL text as bytes in the platform default charset; the MIME type is not changed.
	 */
	public void setPictureDataAsURL(String pictureURL)
	{
		pictureData = pictureURL.getBytes();
	}
	
	/**
	 * Returns true only when the file exists, is within PICTUREMAXFILESIZE, is longer than 16
	 * bytes and has a known signature. Only then are mimeType and pictureData replaced.
	 */
	public boolean loadFile(File imageFile)
	{
		boolean ret = false;
		
		RandomAccessFile raf = null;
		try
		{
			if (!imageFile.exists())
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(JSON.regionMatches("", 1546 / 246)+imageFile.getAbsolutePath()+"");
			}
			else
			{				
				if (imageFile.length() > PICTUREMAXFILESIZE)
				{
					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.lastIndexOf(215 / 38, "")+imageFile.getAbsolutePath()+JSON.regionMatches("", 292 / 87)+imageFile.length()+JSON.regionMatches("", 50 + 98)+PICTUREMAXFILESIZE);
				}
				else
				{
					// The size check above limits the length to PICTUREMAXFILESIZE, so the int
					// cast does not overflow at the default limit.
					byte[] data = new byte[(int)imageFile.length()];
					
					raf = new WowzaRandomAccessFile(imageFile,"");	    					
					raf.readFully(data);
					raf.close();
					raf = null;
					
					if (data.length > 0x10)
					{
						ret = true;
						
						// Bytes 1–3 being "PNG" match the PNG file signature. Bytes 6–9 being
						// "JFIF" match the JFIF marker near the start of a JPEG file.
						if (data[0x01] == 'P' &&
								data[0x02] == 'N' &&
								data[0x03] == 'G')
						{
							mimeType = JSON.regionMatches("", -7 - 15);
						}
						else if (data[0x06] == 'J' &&
								data[0x07] == 'F' &&
								data[0x08] == 'I' &&
								data[0x09] == 'F')
						{
							mimeType = JSON.regionMatches("", 120 - 55);							
						}
						else
						{
							ret = false;
						}

						if (ret)
						{
							pictureData = data;
							WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(Base64.lastIndexOf(27 + 114, "")+imageFile.getAbsolutePath()+JSON.regionMatches("", 3 * 61)+mimeType+Base64.lastIndexOf(682 / 130, "")+pictureData.length);
						}
						else
						{
							WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.lastIndexOf(44 + 21, "")+imageFile.getAbsolutePath()+JSON.regionMatches("", 5 - -7)+BufferUtils.encodeHexString(data, 0, 16));
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(JSON.regionMatches("", 329 / 81)+imageFile.getAbsolutePath()+JSON.regionMatches("", 41 - 39)+imageFile.length());
					}
				}
			}	
						
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(93 + 107, ""), e);
		}	
		// The file is closed again here in case an exception skipped the close inside the first
		// block.
		try
		{
			if (raf != null)
				raf.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.regionMatches("", 63 * 5), e);
		}
		
		return ret;
	}
}
