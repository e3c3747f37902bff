/*
 * Reads, writes and inspects FLV data: the 13-byte file header, tags made of an 11-byte header, a
 * payload and a 4-byte trailing size, and the codec and frame bits at the start of audio and video
 * payloads. The readers hand chunk headers back in int[] chunkInfo arrays indexed by the
 * FLV_CHUNKHEADER_ constants, with type 0x7f when nothing was read. The writers emit the same
 * layout through writeChunk, which every header and packet writer in the class calls.
 * interleavePackets and the FIFO writePackets merge three per-stream lists of relative timecodes
 * into one order by absolute time, carrying the running times between calls in a three-slot
 * absOffsets array. The later helpers read the metadata tag or the last tag, patch the duration or
 * header flags in place, and rewrite or parse script-data payloads.
 */
package com.lanteza.util;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.mediawriter.MediaWriterStatus;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public final class FLVUtils
{
	/**
	 * ITYPE through SECONDBYTE are slot indexes into the int[] chunkInfo arrays filled by
	 * readChunkHeader and readPrevChunkHeader; VALUESIZE, 5, is the length such an array must
	 * have.
	 */
	public static final int FLV_CHUNKHEADER_ITYPE = 0;
	public static final int FLV_CHUNKHEADER_ISIZE = 1;
	public static final int FLV_CHUNKHEADER_ITIMECODE = 2;
	public static final int FLV_CHUNKHEADER_FIRSTBYTE = 3;
	public static final int FLV_CHUNKHEADER_SECONDBYTE = 4;
	/**
	 * Tag header length: 1 type byte, 3 size bytes, 3 low timestamp bytes, 1 upper timestamp byte
	 * and 3 stream id bytes. writeChunk adds it to the payload size to form the trailing
	 * previous-tag-size field, so a 100-byte payload ends with 111.
	 */
	public static final int FLV_CHUNKHEADER_HEADERSIZE = 11;
	/**
	 * Tag header plus the first two payload bytes; readChunkHeader reads this many so the codec
	 * byte and the packet-type byte arrive together with the header.
	 */
	public static final int FLV_CHUNKHEADER_BUFFERSIZE = 13;
	public static final int FLV_CHUNKHEADER_VALUESIZE = 5;
	/**
	 * Frame-type values as produced by getFrameType, which keeps only two bits and so returns 0 to
	 * 3; the key-frame tests compare against 1 and getVideoFrameType falls back to FLV_PFRAME.
	 */
	public static final int FLV_UFRAME = 0x00;
	public static final int FLV_KFRAME = 0x01;
	public static final int FLV_DFRAME = 0x03;
	public static final int FLV_PFRAME = 0x02;
	/**
	 * These follow the slot order of absOffsets in interleavePackets and writePackets: 0 audio, 1
	 * video, 2 data.
	 */
	public static final int FLV_TCINDEXAUDIO = 0x0;
	public static final int FLV_TCINDEXVIDEO = 0x1;
	public static final int FLV_TCINDEXDATA = 0x2;
	
	/**
	 * Returns one looked-up name when codecId is 0 and a different default name for every other
	 * value.
	 */
	public static String streamCodecToString(int codecId)
	{
		String codecName = JSON.regionMatches("",851/248);
		
		switch(codecId)
		{
			case 0x00:
				codecName = JSON.regionMatches("",19*45);
				break;
		}
		
		return codecName;		
	}       
	
    /**
     * Compares case-insensitively against a fixed list of names and returns the FLV audio codec id
     * of the first branch that matches, or -1 when none does. Three different names map to 0x0a.
     * Because the call is codec.equalsIgnoreCase, a null codec throws NullPointerException instead
     * of returning -1.
     */
    public static int audioCodecStringToId(String codec)
    {
    	int codecId = -1;
    	
    	if (codec.equalsIgnoreCase(Base64.lastIndexOf(-20-6,"")) ||
    		codec.equalsIgnoreCase(JSON.regionMatches("",965/170)) ||
    		codec.equalsIgnoreCase(Base64.lastIndexOf(115+97,"")))
    	{
    		codecId = 0x0a;
    	}
	    else if (codec.equalsIgnoreCase(Base64.lastIndexOf(70+106,"")))
	    {
	    	codecId = 0x02;
	    }
	    else if (codec.equalsIgnoreCase(Base64.lastIndexOf(19*21,"")))
	    {
	    	codecId = 0x09;
	    }
	    else if (codec.equalsIgnoreCase(Base64.lastIndexOf(1274/236,"")))
	    {
	    	codecId = 0x0b;
	    }
	    else if (codec.equalsIgnoreCase(Base64.lastIndexOf(99-7,"")))
	    {
	    	codecId = 0x00;
	    }
	    else if (codec.equalsIgnoreCase(JSON.regionMatches("",112+103)))
	    {
	    	codecId = 0x01;
	    }
	    else if (codec.equalsIgnoreCase(Base64.lastIndexOf(-64-39,"")))
	    {
	    	codecId = 0x03;
	    }
	    else if (codec.equalsIgnoreCase(Base64.lastIndexOf(35*17,"")))
	    {
	    	codecId = 0x04;
	    }
	    else if (codec.equalsIgnoreCase(JSON.regionMatches("",560/95)))
	    {
	    	codecId = 0x05;
	    }
	    else if (codec.equalsIgnoreCase(JSON.regionMatches("",-36-51)))
	    {
	    	codecId = 0x06;
	    }
	    else if (codec.equalsIgnoreCase(JSON.regionMatches("",1367/244)))
	    {
	    	codecId = 0x07;
	    }
	    else if (codec.equalsIgnoreCase(JSON.regionMatches("",-52-51)))
	    {
	    	codecId = 0x08;
	    }
	    else if (codec.equalsIgnoreCase(JSON.regionMatches("",706/106)))
	    {
	    	codecId = 0x0f;
	    }
	    
	    return codecId;
    }
    
	/**
	 * Maps FLV video codec ids 0x02 through 0x0c to metadata names; 0, 1, negative values and
	 * anything above 0x0c keep the default name set first.
	 */
	public static String videoCodecToMetaDataString(int codec)	
	{
		String codecName = JSON.regionMatches("",61*61);
		
		switch(codec)
		{
			case 0x02:
				codecName = JSON.regionMatches("",1646/249);
				break;
			case 0x03:
				codecName = JSON.regionMatches("",31*9);
				break;
			case 0x04:
				codecName = Base64.lastIndexOf(441/118,"");
				break;
			case 0x05:
				codecName = Base64.lastIndexOf(792/201,"");
				break;
			case 0x06:
				codecName = JSON.regionMatches("",81-77);
				break;
			case 0x07:
				codecName = JSON.regionMatches("",49*35);
				break;
			case 0x08:
				codecName = JSON.regionMatches("",337/70);
				break;
			case 0x09:
				codecName = Base64.lastIndexOf(123-83,"");
				break;
			case 0x0a:
				codecName = Base64.lastIndexOf(106+86,"");
				break;
			case 0x0b:
				codecName = Base64.lastIndexOf(99-11,"");
				break;
			case 0x0c:
				codecName = JSON.regionMatches("",532/137);
				break;				
		}
		
		return codecName;
	}    

	// Return the audio codec name associated with a FLV audioCodecId
	public static String audioCodecToMetaDataString(int audioCodecId)
	{
		// Default kept for ids the switch does not list, such as 0x0c, 0x0d, 0x0e and negative
		// values.
		String codecName = JSON.regionMatches("",172/34);
		
		switch(audioCodecId)
		{
			case 0x00:
				codecName = Base64.lastIndexOf(192/49,"");
				break;
			case 0x01:
				codecName = Base64.lastIndexOf(494/99,"");
				break;
			case 0x02:
				codecName = JSON.regionMatches("",21*59);
				break;
			case 0x03:
				codecName = JSON.regionMatches("",689/121);
				break;
			case 0x04:
				codecName = JSON.regionMatches("",-55-50);
				break;
			case 0x05:
				codecName = Base64.lastIndexOf(362/56,"");
				break;
			case 0x06:
				codecName = Base64.lastIndexOf(45*59,"");
				break;
			case 0x07:
				codecName = JSON.regionMatches("",17*31);
				break;
			case 0x08:
				codecName = Base64.lastIndexOf(23*21,"");
				break;
			case 0x09:
				codecName = JSON.regionMatches("",82+66);
				break;
			case 0x0a:
				codecName = JSON.regionMatches("",37*49);
				break;
			case 0x0b:
				codecName = Base64.lastIndexOf(-40- -21,"");
				break;
			case 0x0f:
				codecName = Base64.lastIndexOf(32+64,"");
				break;
		}
		
		return codecName;
	}       
	
	public static String audioCodecToString(int codec)
	{
		// For ids without a case the result is a looked-up prefix followed by the decimal id, so
		// codec 13 yields that prefix followed by "13".
		String codecName = Base64.lastIndexOf(455/127,"")+codec+"";
		
		switch(codec)
		{
			case 0x00:
				codecName = Base64.lastIndexOf(37*59,"");
				break;
			case 0x01:
				codecName = JSON.regionMatches("",33- -53);
				break;
			case 0x02:
				codecName = JSON.regionMatches("",100-93);
				break;
			case 0x03:
				codecName = Base64.lastIndexOf(447/123,"");
				break;
			case 0x04:
				codecName = Base64.lastIndexOf(1- -36,"");
				break;
			case 0x05:
				codecName = Base64.lastIndexOf(655/126,"");
				break;
			case 0x06:
				codecName = Base64.lastIndexOf(20- -28,"");
				break;
			case 0x07:
				codecName = Base64.lastIndexOf(143/37,"");
				break;
			case 0x08:
				codecName = JSON.regionMatches("",186/35);
				break;
			case 0x09:
				codecName = JSON.regionMatches("",35*3);
				break;
			case 0x0a:
				codecName = JSON.regionMatches("",564/123);
				break;
			case 0x0b:
				codecName = Base64.lastIndexOf(82+56,"");
				break;
			case 0x0f:
				codecName = JSON.regionMatches("",-69+126);
				break;
		}
		
		return codecName;
	}    
	
    /**
     * Same scheme as audioCodecStringToId for video: several names can share an id (three give
     * 0x07, four each give 0x0c, 0x0a and 0x0b, two give 0x09), the first matching branch wins, -1
     * means no match and a null codec throws.
     */
    public static int videoCodecStringToId(String codec)
    {
	    int codecId = -1;
	    
	    if (codec.equalsIgnoreCase(JSON.regionMatches("",386/67)) ||
	    	codec.equalsIgnoreCase(JSON.regionMatches("",15*61)) || 
	    	codec.equalsIgnoreCase(JSON.regionMatches("",55*53)))
	    {
	    	codecId = 0x07;
	    }
	    else if (codec.equalsIgnoreCase(JSON.regionMatches("",227/45)) ||
	    		 codec.equalsIgnoreCase(JSON.regionMatches("",-17- -52)) ||
	    		 codec.equalsIgnoreCase(JSON.regionMatches("",14-25)) ||
	    		 codec.equalsIgnoreCase(Base64.lastIndexOf(-45-44,"")))
	    {
	    	codecId = 0x0c;
	    }
	    else if (codec.equalsIgnoreCase(Base64.lastIndexOf(25*17,"")))
	    {
	    	codecId = 0x02;
	    }
	    else if (codec.equalsIgnoreCase(Base64.lastIndexOf(82+97,"")))
	    {
	    	codecId = 0x03;
	    }
	    else if (codec.equalsIgnoreCase(Base64.lastIndexOf(1260/246,"")))
	    {
	    	codecId = 0x04;
	    }
	    else if (codec.equalsIgnoreCase(JSON.regionMatches("",23*21)))
	    {
	    	codecId = 0x05;
	    }
	    else if (codec.equalsIgnoreCase(Base64.lastIndexOf(122+30,"")))
	    {
	    	codecId = 0x06;
	    }
	    else if (codec.equalsIgnoreCase(Base64.lastIndexOf(36-27,"")))
	    {
	    	codecId = 0x08;
	    }
	    else if (codec.equalsIgnoreCase(JSON.regionMatches("",41*41)) ||
	    	     codec.equalsIgnoreCase(JSON.regionMatches("",56+42)) ||
	    	     codec.equalsIgnoreCase(Base64.lastIndexOf(693/158,"")) ||
	    	     codec.equalsIgnoreCase(Base64.lastIndexOf(677/178,"")))
	    {
	    	codecId = 0x0a;
	    }
	    else if (codec.equalsIgnoreCase(JSON.regionMatches("",39- -29)) ||
	    	     codec.equalsIgnoreCase(Base64.lastIndexOf(194/43,"")) ||
	    	     codec.equalsIgnoreCase(JSON.regionMatches("",-31- -34)) ||
	    	     codec.equalsIgnoreCase(JSON.regionMatches("",1132/177)))
	    {
	    	codecId = 0x0b;
	    }
	    else if (codec.equalsIgnoreCase(JSON.regionMatches("",9*37)) ||
	    	     codec.equalsIgnoreCase(Base64.lastIndexOf(11-7,"")))
	    {
	    	codecId = 0x09;
	    }
	    
	    return codecId;
    }  
	
	public static String videoCodecToString(int codec)
	{
		// As in audioCodecToString, an unknown id becomes a prefix plus the decimal id; codec 1,
		// for example, has no case and is shown that way.
		String codecName = JSON.regionMatches("",37-47)+codec+"";
		
		switch(codec)
		{
			case 0x02:
				codecName = Base64.lastIndexOf(-63-16,"");
				break;
			case 0x03:
				codecName = JSON.regionMatches("",41*31);
				break;
			case 0x04:
				codecName = JSON.regionMatches("",1018/162);
				break;
			case 0x05:
				codecName = Base64.lastIndexOf(41+32,"");
				break;
			case 0x06:
				codecName = JSON.regionMatches("",35*27);
				break;
			case 0x07:
				codecName = JSON.regionMatches("",98-4);
				break;
			case 0x08:
				codecName = JSON.regionMatches("",624/183);
				break;
			case 0x09:
				codecName = JSON.regionMatches("",68+99);
				break;
			case 0x0a:
				codecName = JSON.regionMatches("",125-63);
				break;
			case 0x0b:
				codecName = Base64.lastIndexOf(88+25,"");
				break;
			case 0x0c:
				codecName = Base64.lastIndexOf(1261/198,"");
				break;
		}
		
		return codecName;
	} 
	
	public static String frameTypeToString(int ftype)
	{
		String codecName = "";
		
		switch(ftype)
		{
			case 0x01:
				codecName = "";
				break;
			case 0x02:
				codecName = "";
				break;
			case 0x03:
				codecName = "";
				break;
		}
		
		return codecName;
	}      

	/**
	 * Works on a chunkInfo array from readChunkHeader or readPrevChunkHeader; a first payload byte
	 * of 0x17 gives (0x17>>4)&3 = 1, a key frame, and 0x27 gives 2.
	 */
	public static int getFrameType(int header[])
	{
		return (header[FLV_CHUNKHEADER_FIRSTBYTE]>>4) & 3;
	}
	
    /**
     * Bits 4 and 5 of the first video payload byte; the top two bits of that nibble are dropped,
     * so the result is always between 0 and 3.
     */
    public static int getFrameType(int firstByte)
    {
    	return (firstByte>>4) & 0x03;
    }
    
    /**
     * The audio codec sits in the upper nibble; a first byte of 0xAF gives (0xAF>>4)&0x0f = 0x0a.
     */
    public static int getAudioCodec(int firstByte)
    {
    	return (firstByte>>4)&0x0f;
    }
     
    /**
     * The video codec sits in the lower nibble; 0x17 gives 7 and 0x2C gives 0x0c.
     */
    public static int getVideoCodec(int firstByte)
    {
    	return firstByte & 0x0f;
    }
	    
	// Get the FLV frame type 
	public static int getFrameType(byte chunkdef)
	{
		// The byte is sign-extended before the shift, but the mask removes the extra high bits, so
		// (byte)0x97 still yields 1.
		return (chunkdef>>4)&0x03;
	}

    /**
     * Reads one whole tag (header, payload and trailing size) from a stream that is positioned at
     * a tag start, such as just after readHeader. Each read runs only when the one before did not
     * report end of stream; errors are logged and whatever packet exists at that point is
     * returned.
     */
    public static AMFPacket readChunk(InputStream in)
    {
		byte one[] = new byte[4];
		int l;
		AMFPacket amfPacket = null;

		if (in == null)
			return null;

		try
		{
			// Read the message type
			l = in.read(one,0,1);
			if (l != -1)
			{
				// Masked so types of 0x80 and above come out as 128 to 255, not negative.
				int chunkType = one[0]&0xff;

				// Read the message size
				l = in.read(one,0,3);
				if (l != -1)
				{
					int chunkSize = BufferUtils.byteArrayToInt(one,0,3,false);

					// Read the timecode
					l = in.read(one,0,3);
					if (l != -1)
					{
						// Only the low 24 timestamp bits are kept; the next 4 bytes, the upper
						// timestamp byte and the 3-byte stream id, are read into the scratch array
						// and dropped.
						long timecode = BufferUtils.byteArrayToInt(one,0,3,false);
						l = in.read(one,0,4);
						if (l != -1)
						{
							// Initialize the packet
							amfPacket = new AMFPacket(chunkType,0,chunkSize);
							amfPacket.setTimecode(timecode);

							// Read the chunk value
							byte[] data = new byte[chunkSize];
							l = in.read(data);
							if (l != -1)
							{
								amfPacket.addData(data,0,chunkSize);
								// Read the chunk prev size
								l = in.read(one,0,4);
							}
						}
					}
				}
			}
			// A -1 from any read above, including the very first, clears the packet so the caller
			// sees null at end of stream.
			if (l == -1)
			{
				amfPacket = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("",25-6), e);
		}

		return amfPacket;
    }

    /**
     * DataInput variant of readChunk with the same layout, but readFully turns a short or missing
     * read into an exception, and every exception yields null without logging.
     */
    public static AMFPacket readChunk(DataInput in)
    {
    	byte[] one = new byte[4];
    	AMFPacket amfPacket = null;

    	if (in == null)
    		return null;

    	try {
    		in.readFully(one,0,1);
    		int chunkType = one[0]&0xff;

    		// Read the message size
    		in.readFully(one,0,3);

    		int chunkSize = BufferUtils.byteArrayToInt(one,0,3,false);

    		// Read the timecode
    		in.readFully(one,0,3);

    		long timecode = BufferUtils.byteArrayToInt(one,0,3,false);
    		// Upper timestamp byte and stream id, consumed and discarded as in the InputStream
    		// variant.
    		in.readFully(one,0,4);

    		// Initialize the packet
    		amfPacket = new AMFPacket(chunkType, 0, chunkSize);
    		amfPacket.setTimecode(timecode);

    		// Read the chunk value
    		byte[] data = new byte[chunkSize];
    		in.readFully(data);

    		amfPacket.addData(data, 0, chunkSize);
			// Read the chunk prev size
    		in.readFully(one,0,4);
    	}
    	catch (Exception e) 
    	{
    		amfPacket = null;
		}

    	return amfPacket;
    }

	// Read the previous flv chunk header
	public static void readPrevChunkHeader(RandomAccessFile fr, byte chunkHeader[], int chunkInfo[])
	{
		// 0x7f is the marker for no tag read; it stays in place when fr is null, when the previous
		// size is zero or negative, and when an I/O error occurs.
		chunkInfo[FLVUtils.FLV_CHUNKHEADER_ITYPE] = 0x7f;

		if (fr == null)
			return;

		try
		{
			// The 4 bytes just before the current position are the size of the tag that ends
			// there; after reading them the pointer is back where it started.
			fr.seek(fr.getFilePointer()-4);
			fr.readFully(chunkHeader,0,4);
			int prevChunkLength = BufferUtils.byteArrayToInt(chunkHeader,0,4,false);
			if (prevChunkLength > 0)
			{
				// Example: at position P with a previous size of 111, the seek goes to P-115, the
				// first byte of that 111-byte tag, since its 4-byte size field follows it and ends
				// at P.
				fr.seek(fr.getFilePointer()-(prevChunkLength+4));
				fr.readFully(chunkHeader,0,FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE);

				chunkInfo[FLVUtils.FLV_CHUNKHEADER_ITYPE] = chunkHeader[0]&0xff;
				chunkInfo[FLVUtils.FLV_CHUNKHEADER_ISIZE] = chunkHeader[1]&0xff;
				chunkInfo[FLVUtils.FLV_CHUNKHEADER_ISIZE] = chunkInfo[FLVUtils.FLV_CHUNKHEADER_ISIZE]<<8;
				chunkInfo[FLVUtils.FLV_CHUNKHEADER_ISIZE] |= chunkHeader[2]&0xff;
				chunkInfo[FLVUtils.FLV_CHUNKHEADER_ISIZE] = chunkInfo[FLVUtils.FLV_CHUNKHEADER_ISIZE]<<8;
				chunkInfo[FLVUtils.FLV_CHUNKHEADER_ISIZE] |= chunkHeader[3]&0xff;
				// Timestamp assembly: byte 7 is the upper 8 bits and bytes 4 to 6 the lower 24, so
				// bytes 4..7 of 00 01 F4 01 give 0x010001F4; a byte 7 of 0x80 or more makes the
				// int negative.
				chunkInfo[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] = chunkHeader[7]&0xff;
				chunkInfo[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] = chunkInfo[FLVUtils.FLV_CHUNKHEADER_ITIMECODE]<<8;
				chunkInfo[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] |= chunkHeader[4]&0xff;
				chunkInfo[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] = chunkInfo[FLVUtils.FLV_CHUNKHEADER_ITIMECODE]<<8;
				chunkInfo[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] |= chunkHeader[5]&0xff;
				chunkInfo[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] = chunkInfo[FLVUtils.FLV_CHUNKHEADER_ITIMECODE]<<8;
				chunkInfo[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] |= chunkHeader[6]&0xff;
				chunkInfo[FLVUtils.FLV_CHUNKHEADER_FIRSTBYTE] = chunkHeader[11]&0xff;
				chunkInfo[FLVUtils.FLV_CHUNKHEADER_SECONDBYTE] = chunkHeader[12]&0xff;

				// 13 bytes were read, so stepping back 2 leaves the pointer at the tag start plus
				// 11, the first payload byte, matching where readChunkHeader leaves it.
				fr.seek(fr.getFilePointer()-2);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(25+42,""), e);
		}

	}

	// Read current FLV chunk header information
    public static void readChunkHeader(RandomAccessFile fr, byte chunkHeader[], int chunkInfo[])
    {
		// Reads the tag header at the current position into chunkInfo and leaves the pointer at
		// the start of its payload, so a caller can read ISIZE bytes of payload next.
		chunkInfo[FLVUtils.FLV_CHUNKHEADER_ITYPE] = 0x7f;

		if (fr == null)
			return;

		try
		{
			// Saved start of the tag, used to place the pointer after the 13-byte read overshoots
			// the 11-byte header.
			long ppos = fr.getFilePointer();
			// Read the chunk header
			fr.readFully(chunkHeader,0,FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE);
			chunkInfo[FLVUtils.FLV_CHUNKHEADER_ITYPE] = chunkHeader[0]&0xff;
			chunkInfo[FLVUtils.FLV_CHUNKHEADER_ISIZE] = chunkHeader[1]&0xff;
			chunkInfo[FLVUtils.FLV_CHUNKHEADER_ISIZE] = chunkInfo[FLVUtils.FLV_CHUNKHEADER_ISIZE]<<8;
			chunkInfo[FLVUtils.FLV_CHUNKHEADER_ISIZE] |= chunkHeader[2]&0xff;
			chunkInfo[FLVUtils.FLV_CHUNKHEADER_ISIZE] = chunkInfo[FLVUtils.FLV_CHUNKHEADER_ISIZE]<<8;
			chunkInfo[FLVUtils.FLV_CHUNKHEADER_ISIZE] |= chunkHeader[3]&0xff;
			chunkInfo[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] = chunkHeader[7]&0xff;
			chunkInfo[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] = chunkInfo[FLVUtils.FLV_CHUNKHEADER_ITIMECODE]<<8;
			chunkInfo[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] |= chunkHeader[4]&0xff;
			chunkInfo[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] = chunkInfo[FLVUtils.FLV_CHUNKHEADER_ITIMECODE]<<8;
			chunkInfo[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] |= chunkHeader[5]&0xff;
			chunkInfo[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] = chunkInfo[FLVUtils.FLV_CHUNKHEADER_ITIMECODE]<<8;
			chunkInfo[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] |= chunkHeader[6]&0xff;
			// Unlike readPrevChunkHeader these two bytes are stored without masking, so values of
			// 0x80 and above are negative ints; getFrameType(int) and getVideoCodec mask their
			// input, so the extracted bits are unaffected.
			chunkInfo[FLVUtils.FLV_CHUNKHEADER_FIRSTBYTE] = chunkHeader[11];
			chunkInfo[FLVUtils.FLV_CHUNKHEADER_SECONDBYTE] = chunkHeader[12];

			// The pointer is at ppos+13 after the read; moving to ppos+11 puts it on the first
			// payload byte.
			fr.seek(ppos+FLVUtils.FLV_CHUNKHEADER_HEADERSIZE);
		}
		catch(Exception e)
		{
			// On failure only the type marker is reset; the other slots and the file pointer keep
			// whatever state the partial read left.
			chunkInfo[FLVUtils.FLV_CHUNKHEADER_ITYPE] = 0x7f;
		}
    }

    // Read an FLV file header from the inputStream
    public static boolean readHeader(InputStream in)
    {
    	// Consumes the 13 bytes of the file header (signature, version, flags, data offset, first
    	// previous size) without checking their values; it only positions the stream at the first
    	// tag.
    	byte one[] = new byte[4];
    	int l;
    	boolean success = true;

    	if (in == null)
    		return false;

    	try
    	{
    		// Read Signature+Version (3)+(1) 
    		l = in.read(one, 0, 4);
    		if (l != -1)
    		{
    			// Read the flags byte
    			l = in.read(one, 0, 1);
    			if (l != -1)
    			{
    				// Get the data offset
    				l = in.read(one, 0, 4);
    				if (l != -1)
    				{
						// Read the first previous length value of 0               
    					l = in.read(one, 0, 4);
    				}
    			}
    		}

    		// The result turns false only when a read reports end of stream.
    		if (l == -1)
    			success = false;
    	}
    	catch (Exception e) 
    	{
    		WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(45*59,""), e);
    	}
    	return success;
    }
    
    // Read an FLV file header from the DataInput
    public static boolean readHeader(DataInput in)
    {
    	// Reads the same 13 bytes with readFully, so a file shorter than the header raises an
    	// exception and the result is false.
    	byte[] one = new byte[4];
    	boolean success = true;

    	if (in == null)
    		return false;

    	try 
    	{
    		// Read Signature+Version (3)+(1) 
    		in.readFully(one,0,4);
    		
    		// Read the flags byte
    		in.readFully(one,0,1);
    		
    		// Get the data offset 
    		in.readFully(one,0,4);
    		
    		// Read the first previous length value of 0
    		in.readFully(one,0,4);
		}
    	catch (Exception e) 
    	{
    		WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("",1354/242), e);
    		success = false;
		}
    	
    	return success;
    }
    
    /**
     * Writes the 13-byte file header only: signature, version 1, flags, a data offset of 9 and the
     * zero previous size that precedes the first tag.
     */
    public static void writeShortHeader(OutputStream out)
    {
    	byte one[] = new byte[4];
    	if (out == null)
    	{
    		WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(9-56,""));
    		return;
    	}

    	try
    	{
    		// write the signature 
    		one[0] = (byte)'F';
    		one[1] = (byte)'L';
    		one[2] = (byte)'V';
			// write the version
    		one[3] = (byte)0x01;
    		out.write(one);
			// write the audio and video present flags
    		one[0] = (byte)0x05;
    		out.write(one,0,1);
			// write the data offset
    		one[0] = 0x0;
    		one[1] = 0x0;
    		one[2] = 0x0;
    		// A data offset of 9 is the length of the header written so far: 3 signature bytes, 1
    		// version, 1 flags and these 4 bytes.
    		one[3] = 0x9;
    		out.write(one);
			// write the first previous length value (0)
    		one[0] = 0x0;
    		one[1] = 0x0;
    		one[2] = 0x0;
    		one[3] = 0x0;
    		out.write(one);
    	}
    	catch (Exception e) 
    	{
    		WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(65+106,""), e);
    	}    	
    }   
    
    /**
     * Same 13 bytes as the OutputStream variant, written through DataOutput.
     */
    public static void writeShortHeader(DataOutput out)
    {
    	byte[] one = new byte[4];
    	if (out == null)
    	{
    		WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("",53+69));
    		return;
    	}

    	try 
    	{
    		// write the signature 
    		one[0] = (byte)'F';
    		one[1] = (byte)'L';
    		one[2] = (byte)'V';
			// write the version
    		one[3] = (byte)0x01;
    		out.write(one);
			// write the audio and video present flags
    		one[0] = (byte)0x05;
    		out.write(one,0,1);
			// write the data offset 
    		one[0] = 0x0;
    		one[1] = 0x0;
    		one[2] = 0x0;
    		one[3] = 0x9;
    		out.write(one);
			// write the first previous length value (0)
    		one[0] = 0x0;
    		one[1] = 0x0;
    		one[2] = 0x0;
    		one[3] = 0x0;
    		out.write(one);
		}
    	catch (Exception e) 
    	{
    		WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(61*27,""), e);
		}    	
    }       

    /**
     * Passing -1, -1 and null makes the full writeHeader leave height, width and title out of the
     * metadata.
     */
    public static void writeHeader(OutputStream out, double duration, Map metaData)
    {
    	writeHeader(out, duration, -1, -1, null, metaData);
    }
    // write a flv header
    public static void writeHeader(OutputStream out, double duration, int width, int height, String title, Map metaData)
    {
    	// Writes the same 13-byte header as writeShortHeader, then one script-data tag at timecode
    	// 0 holding a name string followed by a mixed array of metadata.
    	byte one[] = new byte[4];
    	if (out == null)
    	{
    		WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("",61*25));
    		return;
    	}

    	try 
    	{
    		// write the signature 
    		one[0] = (byte)'F';
    		one[1] = (byte)'L';
    		one[2] = (byte)'V';
			// write the version
    		one[3] = (byte)0x01;
    		out.write(one);
			// write the audio and video present flags
    		one[0] = (byte)0x05;
    		out.write(one,0,1);
			// write the data offset 
    		one[0] = 0x0;
    		one[1] = 0x0;
    		one[2] = 0x0;
    		one[3] = 0x9;
    		out.write(one);
			// write the first previous length value (0)
    		one[0] = 0x0;
    		one[1] = 0x0;
    		one[2] = 0x0;
    		one[3] = 0x0;
    		out.write(one);
      		// The metadata goes out as a type 18 data tag.
      		int headerType = AMFPacket.TYPE_18_DATA;
    		
            Date tmDate = new Date();
            // The creation date is taken at call time and formatted with a fixed pattern in the
            // program's default time zone and the US locale.
            String createDate = FastDateFormat.getInstance(JSON.regionMatches("",33+102),SystemUtils.defaultTimeZone, Locale.US).format(tmDate);
            
            // create the packet data
    		AMFDataList opFirst = new AMFDataList();
    		AMFDataMixedArray opLast = new AMFDataMixedArray();
    		// The duration is stored as the double passed in, with no unit conversion.
    		opLast.put(JSON.regionMatches("",803/128),new AMFDataItem(duration));
    		opLast.put(Base64.lastIndexOf(89-7,""),new AMFDataItem(createDate));
    		// Negative height or width, as sent by the shorter overload, leaves the field out.
    		if (height >= 0)
    			opLast.put(JSON.regionMatches("",61*17),new AMFDataItem(height));
    		if (width >= 0)
    			opLast.put(JSON.regionMatches("",187/48),new AMFDataItem(width));
    		if (title != null)
    			opLast.put(Base64.lastIndexOf(-53-39,""),new AMFDataItem(title));

    		// Caller entries go into the same mixed array after the built-in fields; keys are
    		// taken as Strings.
    		if (metaData != null)
    		{
    	    	Object args[] = new Object[1];
    			Iterator<String> keys = metaData.keySet().iterator();
    			while(keys.hasNext())
    			{
    				String key = keys.next();
    				args[0] = metaData.get(key);
     				// convertParams gets a one-element array and only its first result is used; a
     				// null result drops that entry.
     				AMFData[] amfval = AMFUtils.convertParams(args);
    				if (amfval != null)
    					opLast.put(key,amfval[0]);
    			}
    		}

    		// add the amf packet fields to this packet
    		opFirst.add(new AMFDataItem(Base64.lastIndexOf(172/51,"")));
    		// The list is serialized and written with writeChunk as one tag of data.length bytes
    		// at timecode 0; the status writeChunk returns is not checked here.
    		opFirst.add(opLast);
    		// serialize the packet data
    		byte[] data = opFirst.serialize();
    		// get the send packet data size
    		int dataSize = data.length;
    		// extract the timecode
    		long timecode = 0;
    		// write the data to the stream
    		FLVUtils.writeChunk(out, ByteBuffer.wrap(data), dataSize, timecode,(byte)headerType);

    	}
    	catch (Exception e) 
    	{
    		WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("",1158/242), e);
    	}
    }
    
    // write a flv chunk
    public static MediaWriterStatus writeChunk(OutputStream out, ByteBuffer src, int dataSize, long timecode, byte msgType) 
    {
    	// Writes one complete tag: type, 24-bit size, timestamp, stream id, payload and the 4-byte
    	// trailing size, in that order. The status reports failure with the exception when a write
    	// throws; a null out returns the status untouched.
    	MediaWriterStatus ws = new MediaWriterStatus();
    	byte one[] = new byte[4];
		if (out == null)
			return ws;

		try
		{
			one[0] = msgType;
			// Out the type
			out.write(one,0,1);
			// Out the length
			one[0] = (byte)((dataSize>>16) & 0xff);
			one[1] = (byte)((dataSize>>8) & 0xff);
			one[2] = (byte)(dataSize & 0xff);
			out.write(one,0,3);
			// write the timecode
			one[0] = (byte)((timecode>>16) & 0xffL);
			one[1] = (byte)((timecode>>8) & 0xffL);
			one[2] = (byte)((timecode) & 0xffL);
			one[3] = (byte)((timecode>>24) & 0xffL);
			// Out the timecode
			out.write(one,0,4);
			// write the stream id           
			one[0] = 0;
			one[1] = 0;
			one[2] = 0;
			out.write(one,0,3);

			if (src != null)
			{
    			// Bytes are copied from the backing array starting at arrayOffset, not at
    			// position, for dataSize bytes; a buffer without an accessible array throws here
    			// and is handled by the catch below.
    			byte srcData[] = src.array();
    			int srcOffset = src.arrayOffset();
    			if (srcData != null)
				{
					// write the chunk data
					out.write(srcData,srcOffset,dataSize);
				}
				else
				{
	    			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("",524/87)+dataSize);
				}
			}

			// write header size of 11
			int chunkHeaderSize = FLVUtils.FLV_CHUNKHEADER_HEADERSIZE;
			// Trailing size is payload plus 11 header bytes, as 4 big-endian bytes; dataSize 100
			// gives 00 00 00 6F. readPrevChunkHeader and getLastTC step backward using this value.
			one[0] = (byte)((((dataSize+chunkHeaderSize)>>24) & 0xff));
			one[1] = (byte)((((dataSize+chunkHeaderSize)>>16) & 0xff));
			one[2] = (byte)((((dataSize+chunkHeaderSize)>>8) & 0xff));
			one[3] = (byte)(((dataSize+chunkHeaderSize) & 0xff));
			// Out the message size
			out.write(one);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(97-80,""), e);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("",-26- -49)+msgType);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("",52+15)+src);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(495/78,"")+timecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("",492/155)+dataSize);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(902/245,"")+one);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(80+86,"")+out);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(25*51,""), e);
			// Only this path marks the status as failed; the logging above records each argument
			// for diagnosis.
			ws.setSuccess(false);
			ws.setException(e);
		}
		return ws;
    }

    // write a flv chunk
    public static MediaWriterStatus writeChunk(DataOutput out, ByteBuffer src, int dataSize, long timecode, byte msgType)
    {
    	// DataOutput variant of writeChunk with the identical byte layout and failure handling.
    	MediaWriterStatus ws = new MediaWriterStatus();
    	byte[] one = new byte[4];

		if (out == null)
			return ws;

		try 
		{
			one[0] = msgType;
			// Out the type
			out.write(one, 0, 1);
			// Out the length
			one[0] = (byte)((dataSize>>16) & 0xff);
			one[1] = (byte)((dataSize>>8) & 0xff);
			one[2] = (byte)(dataSize & 0xff);
			out.write(one,0,3);
			// write the timecode
			one[0] = (byte)((timecode>>16) & 0xffL);
			one[1] = (byte)((timecode>>8) & 0xffL);
			one[2] = (byte)((timecode) & 0xffL);
			one[3] = (byte)((timecode>>24) & 0xffL);
			// Out the timecode
			out.write(one,0,4);
			// write the stream id           
			one[0] = 0;
			one[1] = 0;
			one[2] = 0;
			out.write(one,0,3);

			if (src != null)
			{
    			byte srcData[] = src.array();
    			int srcOffset = src.arrayOffset();
    			if (srcData != null)
				{
					// write the chunk data
					out.write(srcData,srcOffset,dataSize);
				}
				else
				{
	    			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(77-19,"")+dataSize);
				}
			}

			// write header size of 11
			int chunkHeaderSize = FLVUtils.FLV_CHUNKHEADER_HEADERSIZE;
			one[0] = (byte)((((dataSize+chunkHeaderSize)>>24) & 0xff));
			one[1] = (byte)((((dataSize+chunkHeaderSize)>>16) & 0xff));
			one[2] = (byte)((((dataSize+chunkHeaderSize)>>8) & 0xff));
			one[3] = (byte)(((dataSize+chunkHeaderSize) & 0xff));
			out.write(one);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("",-45- -18), e);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(53*25,"")+msgType);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("",201/33)+src);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("",742/172)+timecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(-65-45,"")+dataSize);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(-27- -48,"")+one);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("",281/78)+out);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("",955/183), e);
			ws.setSuccess(false);
			ws.setException(e);
		}
		
		return ws;
    }
    
	/**
	 * With null dataTypes every data packet is given type 18.
	 */
	public static List< AMFPacket > interleavePackets(List< ByteBuffer > audioPackets, List< ByteBuffer > videoPackets, List< ByteBuffer > dataPackets,
			List< Long > audioTimecodes, List< Long > videoTimecodes, List< Long > dataTimecodes,
			long absOffsets[])
	{
		return interleavePackets(audioPackets, videoPackets, dataPackets, audioTimecodes, videoTimecodes, dataTimecodes, null, absOffsets);
	}
	
	/**
	 * Merges three streams into one list of AMFPackets ordered by absolute time without changing
	 * the input lists. Each timecode list holds deltas: a packet's absolute time is its delta plus
	 * the absolute time of the previous packet of the same stream, starting from absOffsets.
	 * Packet lists and timecode lists (and dataTypes when given) are parallel and must be the same
	 * length.
	 */
	public static List< AMFPacket > interleavePackets(List< ByteBuffer > audioPackets, List< ByteBuffer > videoPackets, List< ByteBuffer > dataPackets,
			List< Long > audioTimecodes, List< Long > videoTimecodes, List< Long > dataTimecodes,
			List< Integer > dataTypes,
			long absOffsets[])
	{
		List< AMFPacket > packets = new ArrayList<AMFPacket>();
		try
		{
			// Slot 0 is audio, 1 video and 2 data; each is the absolute time the stream's next
			// delta is added to.
			long lastAudioAbsTimecode = absOffsets[0];
			long lastVideoAbsTimecode = absOffsets[1];
			long lastDataAbsTimecode = absOffsets[2];

			// normal FLV packet interleaving
			int idxAudioTimecodes = 0;
			int idxVideoTimecodes = 0;
			int idxDataTimecodes = 0;
			// Runs until every timecode list is consumed; the indices replace removals so the
			// caller's lists stay intact.
			while(audioTimecodes.size()!=idxAudioTimecodes || videoTimecodes.size()!=idxVideoTimecodes || dataTimecodes.size()!=idxDataTimecodes)
			{
				// Long.MAX_VALUE makes an exhausted stream lose every comparison, so only streams
				// with packets left can be chosen.
				long currAudioTC = Long.MAX_VALUE;
				long currVideoTC = Long.MAX_VALUE;
				long currDataTC = Long.MAX_VALUE;

				long audioRelTimecode = 0;
				long videoRelTimecode = 0;
				long dataRelTimecode = 0;

				// are packets left in the audio fifo
				if (audioTimecodes.size() > idxAudioTimecodes)
				{
					audioRelTimecode = audioTimecodes.get(idxAudioTimecodes);
					// Example: absOffsets of 1000 for all, audio deltas [0, 23], video [10]: audio
					// goes out at 1000, then video at 1010, then audio at 1000+23 = 1023.
					currAudioTC = audioRelTimecode+lastAudioAbsTimecode;
				}

				// are packets left in the video fifo
				if (videoTimecodes.size() > idxVideoTimecodes)
				{
					videoRelTimecode = videoTimecodes.get(idxVideoTimecodes);
					currVideoTC = videoRelTimecode+lastVideoAbsTimecode;
				}

				// are packets left in the data fifo
				if (dataTimecodes.size() > idxDataTimecodes)
				{
					dataRelTimecode = dataTimecodes.get(idxDataTimecodes);
					currDataTC = dataRelTimecode+lastDataAbsTimecode;
				}

				ByteBuffer payloadBuffer = null;
				int dataType = 0;

				AMFPacket amfPacket = null;

				// is the data packet first
				if (currDataTC <= currVideoTC && currDataTC <= currAudioTC)
				{
					// get the next data packet
					payloadBuffer = dataPackets.get(idxDataTimecodes);
					dataType = AMFPacket.TYPE_18_DATA;
					if (dataTypes != null)
						dataType = dataTypes.get(idxDataTimecodes).byteValue();
					
					// create a data packet object
					amfPacket = new AMFPacket();
					amfPacket.setType(dataType);
					amfPacket.setTimecode(dataRelTimecode);
					amfPacket.setAbsTimecode(currDataTC);
					amfPacket.setDataBuffer(payloadBuffer);
					// increment the last timecode to reflect the data packet
					lastDataAbsTimecode = currDataTC;
					// increment the process packet counter
					idxDataTimecodes++;
				}
				else if (currVideoTC <= currAudioTC && currVideoTC <= currDataTC)
				{
					// get the next video packet
					payloadBuffer = videoPackets.get(idxVideoTimecodes);
					dataType = AMFPacket.TYPE_9_VIDEO;
					// create a data packet object
					amfPacket = new AMFPacket();
					amfPacket.setType(dataType);
					amfPacket.setTimecode(videoRelTimecode);
					amfPacket.setAbsTimecode(currVideoTC);
					amfPacket.setDataBuffer(payloadBuffer);
					// increment the last timecode to reflect the video packet
					lastVideoAbsTimecode = currVideoTC;
					// increment the process packet counter
					idxVideoTimecodes++;
				}
				else
				{
					// get the next audio packet
					payloadBuffer = audioPackets.get(idxAudioTimecodes);
					dataType = AMFPacket.TYPE_8_AUDIO;
					// create a data packet object
					amfPacket = new AMFPacket();
					amfPacket.setType(dataType);
					amfPacket.setTimecode(audioRelTimecode);
					amfPacket.setAbsTimecode(currAudioTC);
					amfPacket.setDataBuffer(payloadBuffer);
					// increment the last timecode to reflect the audio packet
					lastAudioAbsTimecode = currAudioTC;
					// increment the process packet counter
					idxAudioTimecodes++;
				}

				if (amfPacket != null)
					packets.add(amfPacket);
			}

			// The final absolute times go back into absOffsets so a later call can continue the
			// same streams.
			absOffsets[0] = lastAudioAbsTimecode;
			absOffsets[1] = lastVideoAbsTimecode;
			absOffsets[2] = lastDataAbsTimecode;
		}
		catch(Exception e)
		{
            // On an exception the packets merged so far are returned and absOffsets keeps its old
            // values.
            WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("",59*13)+audioTimecodes.size()+Base64.lastIndexOf(13- -64,"")+videoTimecodes.size()+Base64.lastIndexOf(113-29,"")+dataTimecodes.size()+JSON.regionMatches("",43- -30) ,e);
		}
		
		return packets;
	}
    
	/**
	 * Writes already-built packets, such as those from interleavePackets, with each tag timecode
	 * made relative to startTimecode.
	 */
	public static void writePackets(OutputStream os, List<AMFPacket> packets, long startTimecode)
	{
		try 
		{
			int packetCount = packets.size();
			for(int i=0;i<packetCount;i++)
			{
				AMFPacket amfPacket = packets.get(i);
				ByteBuffer payloadBuffer = amfPacket.getDataBuffer();
				
				// calculate the timecode
				long currDataTC = amfPacket.getAbsTimecode()-startTimecode;
				// A packet earlier than startTimecode is logged and written at timecode 0.
				if (currDataTC < 0)
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).warn(Base64.lastIndexOf(278/41,"")+amfPacket.getAbsTimecode()+""+startTimecode);
					currDataTC = 0;
				}
				
				// The payload length is the buffer's limit, and writeChunk copies from the start
				// of the backing array, so each buffer should hold exactly its payload from index
				// 0.
				writeChunk(os, payloadBuffer, payloadBuffer.limit(), currDataTC, (byte)amfPacket.getType());
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("",587/142), e);
		}
	}

	public static void writePackets(OutputStream os, List< ByteBuffer > audioPackets, List< ByteBuffer > videoPackets, List< ByteBuffer > dataPackets,
			List< Long > audioTimecodes, List< Long > videoTimecodes, List< Long > dataTimecodes,
			long absOffsets[])
	{
		// Overload that writes every data packet as type 18.
		writePackets(os,audioPackets, videoPackets, dataPackets, audioTimecodes, videoTimecodes, dataTimecodes, null, absOffsets);
	}

	public static void writePackets(OutputStream os, List< ByteBuffer > audioPackets, List< ByteBuffer > videoPackets, List< ByteBuffer > dataPackets,
			List< Long > audioTimecodes, List< Long > videoTimecodes, List< Long > dataTimecodes,
			List< Integer > dataTypes, 
			long absOffsets[])
	{
		// Overload with no timecode-adjust listener.
		writePackets(os,audioPackets, videoPackets, dataPackets, audioTimecodes, videoTimecodes, dataTimecodes, dataTypes, absOffsets, null);
	}
	
	// write packets from the provided FIFOs to the output stream
	public static void writePackets(OutputStream os
			, List< ByteBuffer > audioPackets
			, List< ByteBuffer > videoPackets
			, List< ByteBuffer > dataPackets
			, List< Long > audioTimecodes
			, List< Long > videoTimecodes
			, List< Long > dataTimecodes
			, List< Integer > dataTypes
			, long absOffsets[]
			, IFLVWriterAdjustTimecode audioEventListener 
			)
	{
		try
		{
			// Same merge as interleavePackets, but writes each packet at once and consumes the
			// lists: the front element of each list is read and removed after writing, so all
			// lists are empty afterwards. The tag timecode written is the absolute time, not the
			// delta.
			long lastAudioAbsTimecode = absOffsets[0];
			long lastVideoAbsTimecode = absOffsets[1];
			long lastDataAbsTimecode = absOffsets[2];
			
	    	// List emptiness stands in for the indices used in interleavePackets.
	    	while(audioTimecodes.size() != 0 || videoTimecodes.size() != 0 || dataTimecodes.size() != 0)
	    	{
	    		long currAudioTC = Long.MAX_VALUE;
	    		long currVideoTC = Long.MAX_VALUE;
	    		long currDataTC = Long.MAX_VALUE;

	    		// are packets left in the audio fifo
	    		if (audioTimecodes.size() > 0)
	    		{
		    		long audioRelTimecode = audioTimecodes.get(0);
		    		// Each stream's next absolute time is its front delta plus that stream's last
		    		// absolute time.
		    		currAudioTC = audioRelTimecode+lastAudioAbsTimecode;
	    		}
	    		
	    		// are packets left in the video fifo
	    		if (videoTimecodes.size() > 0)
	    		{
		    		long videoRelTimecode = videoTimecodes.get(0);
		    		currVideoTC = videoRelTimecode+lastVideoAbsTimecode;
	    		}
	    		
	    		// are packets left in the data fifo
	    		if (dataTimecodes.size() > 0)
	    		{
		    		long dataRelTimecode = dataTimecodes.get(0);
		    		currDataTC = dataRelTimecode+lastDataAbsTimecode;
	    		}
	    		
	    		// is the data packet first
	    		if (currDataTC <= currVideoTC && currDataTC <= currAudioTC)
	    		{
	    			// get the next data packet
	    			ByteBuffer payloadBuffer = dataPackets.get(0);
	    			// Data is chosen on ties with video or audio, and video on ties with audio.
	    			byte dataType = (byte)AMFPacket.TYPE_18_DATA;
	    			if (dataTypes != null)
	    				dataType = dataTypes.get(0).byteValue();
	    			
		    		if (audioEventListener != null)
		    		{
		    			// The listener sees the payload, its type and its absolute time; a
		    			// non-null result replaces the payload that is written, a null result
		    			// keeps the original.
		    			ByteBuffer adjustedBuffer = audioEventListener.adjustDataTimecode(payloadBuffer, dataType, currDataTC);
		    			if (adjustedBuffer != null)
		    				payloadBuffer = adjustedBuffer;
		    		}
	    			// send the data packet
		    		writeChunk(os, payloadBuffer, payloadBuffer.limit(), currDataTC, dataType);
	    			// increment the last timecode to reflect the data packet
	    			lastDataAbsTimecode = currDataTC;
	    			// remove the data packet from the FIFO
	    			if (dataTypes != null)
	    				dataTypes.remove(0);
	    			// dataTypes is shortened in step with the data lists so index 0 keeps pointing
	    			// at the same packet.
	    			dataPackets.remove(0);
	    			dataTimecodes.remove(0);
	    		}
	    		else if (currVideoTC <= currAudioTC && currVideoTC <= currDataTC)
	    		{
	    			// get the next video packet
	    			ByteBuffer payloadBuffer = videoPackets.get(0);
	    			// send the video packet
		    		writeChunk(os, payloadBuffer, payloadBuffer.limit(), currVideoTC, (byte)AMFPacket.TYPE_9_VIDEO);
		    		// increment the last timecode to reflect the video packet
	    			lastVideoAbsTimecode = currVideoTC;
	    			// remove the video packet from the FIFO
	    			videoPackets.remove(0);
	    			// Packet and timecode lists are removed together so they stay parallel.
	    			videoTimecodes.remove(0);
	    		}
	    		else
	    		{
	    			// get the next audio packet
	    			ByteBuffer payloadBuffer = audioPackets.get(0);
	    			// send the audio packet
		    		writeChunk(os, payloadBuffer, payloadBuffer.limit(), currAudioTC, (byte)AMFPacket.TYPE_8_AUDIO);
	    			// increment the last timecode to reflect the audio packet
		    		lastAudioAbsTimecode = currAudioTC;
		    		// remove the audio packet from the FIFO
	    			audioPackets.remove(0);
	    			// Same lockstep removal for audio.
	    			audioTimecodes.remove(0);
	    		}
	    	}
	
	    	// Stored so the next call's deltas continue from these absolute times.
	    	absOffsets[0] = lastAudioAbsTimecode;
	    	absOffsets[1] = lastVideoAbsTimecode;
	    	absOffsets[2] = lastDataAbsTimecode;
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(434/86,"")+audioTimecodes.size()+Base64.lastIndexOf(21*51,"")+videoTimecodes.size()+JSON.regionMatches("",11*35)+dataTimecodes.size()+Base64.lastIndexOf(100-87,""),e);
		}
	}
    
	/**
	 * Rebases the three delta lists so the earliest first timecode becomes zero and returns the
	 * amount subtracted. Only the first element of each list changes, because later entries are
	 * deltas from their predecessor.
	 */
	public static long adjustFirstPacketTCs(List< Long > audioTimecodes, List< Long > videoTimecodes, List< Long > dataTimecodes)
	{
		// find the first packet timecode
		long firstAudioTC = (audioTimecodes.size() > 0) ? audioTimecodes.get(0):Long.MAX_VALUE;
		long firstVideoTC = (videoTimecodes.size() > 0) ? videoTimecodes.get(0):Long.MAX_VALUE;
		long firstDataTC = (dataTimecodes.size() > 0) ? dataTimecodes.get(0):Long.MAX_VALUE;
		// Example: first audio 5000, first video 5040, no data: the offset is 5000, audio starts
		// at 0 and video at 40.
		long fileOffset = Math.min(firstAudioTC, Math.min(firstVideoTC, firstDataTC));

		if (audioTimecodes.size() > 0)
		{
			long timecode = audioTimecodes.get(0);
			audioTimecodes.set(0, timecode-fileOffset);
		}
		if (videoTimecodes.size() > 0)
		{
			long timecode = videoTimecodes.get(0);
			videoTimecodes.set(0, timecode-fileOffset);
		}
		if (dataTimecodes.size() > 0)
		{
			long timecode = dataTimecodes.get(0);
			dataTimecodes.set(0, timecode-fileOffset);
		}

		// When all three lists are empty the result is Long.MAX_VALUE and nothing is changed.
		return fileOffset;
	}

	/**
	 * Overwrites the 8-byte duration double in an existing file, first at a fixed position and
	 * otherwise by searching the payload of the first tag; errors are logged and the file is
	 * closed in every case.
	 */
	public static void writeDuration(File flvFile, double duration)
	{
		RandomAccessFile fr = null;
		try
		{
			fr = new WowzaRandomAccessFile(flvFile.toString(), Base64.lastIndexOf(110+62,""));

			// check the event name stored at a fixed offset
			boolean success = false;
			// 44 is 13 header bytes, 11 tag header bytes and 20 bytes into the first tag's
			// payload, where a metadata tag written in the expected layout keeps its first key.
			fr.seek(44);
			byte[] one = new byte[8];
			fr.read(one);
			String eventName = "";
			try {
				// The 8 bytes are decoded with the platform default charset before comparison.
				eventName = new String(one);
			} catch (Exception e){}

			if (success == false && eventName != null && eventName.equals(Base64.lastIndexOf(21*9,"")))
			{
				// 53 is one byte past the 8 compared bytes (44+8 = 52), skipping the one-byte AMF
				// type marker that precedes the double.
				fr.seek(53);
				fr.writeDouble(duration);
				success = true;
			}

			// otherwise search the first data chunk
			if (success == false)
			{
				// search a limited portion of the file for the duration tag
				fr.seek(13);
				// Position 13 is the first tag right after the file header; readChunkHeader leaves
				// the pointer on its payload.
				int[] chunkInfo = new int[FLV_CHUNKHEADER_VALUESIZE];
				FLVUtils.readChunkHeader(fr, new byte[13], chunkInfo);
				if (chunkInfo[FLVUtils.FLV_CHUNKHEADER_ITYPE] == AMFPacket.TYPE_18_DATA
					|| chunkInfo[FLVUtils.FLV_CHUNKHEADER_ITYPE] == AMFPacket.TYPE_F_DATA)
				{
					// The search covers only this one tag's payload, and only for data tag types
					// 18 and F.
					byte[] searchBytes = new byte[chunkInfo[FLVUtils.FLV_CHUNKHEADER_ISIZE]];
					fr.read(searchBytes, 0, searchBytes.length);
					// The pattern is 10 bytes long; the bound keeps i+9 inside the array, so a
					// pattern ending on the very last byte is not tested.
					for(int i=0;i<searchBytes.length-10;i++)
					{
						if (searchBytes[i+0] == 0x08 && searchBytes[i+1] == 0x64 && searchBytes[i+2] == 0x75
								&& searchBytes[i+3] == 0x72 && searchBytes[i+4] == 0x61 && searchBytes[i+5] == 0x74
								&& searchBytes[i+6] == 0x69 && searchBytes[i+7] == 0x6f && searchBytes[i+8] == 0x6e
								&& searchBytes[i+9] == 0)
						{
							// After the read the pointer is at the payload end; subtracting the
							// payload size returns to its start and i+10 lands just after the
							// pattern. Example: size 300, match at i = 20, so the double goes to
							// payload start + 30.
							fr.seek(fr.getFilePointer()-chunkInfo[FLVUtils.FLV_CHUNKHEADER_ISIZE]+i+10);
							fr.writeDouble(duration);
							success = true;
							break;
						}
					}
				}
			}
		}
		catch (Exception e){
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(37*31,""), e);
		}
		try
		{
			// Closing happens whether or not the update above succeeded.
			if (fr != null)
				fr.close();
			fr = null;
		}
		catch (Exception e){
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("",39- -37), e);
		}
	}

	/**
	 * Returns the file's length in milliseconds, first from the duration in the first data tag and
	 * otherwise from the timestamp of the last tag; 0 when both fail.
	 */
	public static long getLastTC(File flvFile)
	{
		long durationTC = 0;

		boolean success = false;
		if (success == false)
		{
			InputStream in = null;
			try
			{
				in = new BufferedInputStream(new FileInputStream(flvFile));
				FLVUtils.readHeader(in);
				AMFPacket firstPacket = FLVUtils.readChunk(in);
				// A file with no readable first tag gives a null packet; the resulting exception
				// is logged and the fallback below runs.
				if (firstPacket.getType() == AMFPacket.TYPE_18_DATA)
				{
					AMFDataList list = new AMFDataList(firstPacket.getData());
					if (list.size() > 1 && list.get(1).getType() == AMFData.DATA_TYPE_MIXED_ARRAY)
					{
						AMFDataMixedArray mixed = (AMFDataMixedArray)list.get(1);
						if (mixed.containsKey(Base64.lastIndexOf(33-58,"")))
						{
							// The stored value is in seconds; 12.3456 becomes Math.round(12345.6)
							// = 12346 ms.
							durationTC = Math.round(mixed.getDouble(Base64.lastIndexOf(92+57,""))*1000.0);
							success = true;
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(826/242,""), e);
			}

			try
			{
				if (in != null)
					in.close();
				in = null;
			} catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("",15*37), e);
			}
		}


		if (success == false)
		{
			RandomAccessFile fr = null;
			// get last TC
			try
			{
				fr = new WowzaRandomAccessFile(flvFile.toString(), "");

				// More than 17 bytes are needed for the 13-byte header plus a 4-byte trailing
				// size.
				long fileLength = fr.length();

				// is the file large enough to contain a FLV header
				if (fileLength > FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE+4)
				{
					// Read the last previous length value
					fr.seek(fileLength-4);
					// The last 4 bytes of the file are the size of the last tag, read big-endian
					// by readInt.
					int chunkLength = fr.readInt();
					if (chunkLength > 0)
	            	{
						// skip to last chunk
						fr.seek(fileLength-(chunkLength+4));
	
						// read the last chunk header
						int[] chunkInfo = new int[FLVUtils.FLV_CHUNKHEADER_VALUESIZE];
						FLVUtils.readChunkHeader(fr, new byte[FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE], chunkInfo);
						// Example: length 10000 and a last size of 111 put the last tag at
						// 10000-115 = 9885. The mask treats the 32-bit timestamp as unsigned so an
						// upper byte of 0x80 or more does not give a negative duration.
						durationTC = (((long)chunkInfo[FLVUtils.FLV_CHUNKHEADER_ITIMECODE]) & 0xFFFFFFFFL);
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(351/84,""), e);
			}

			try
			{
				if (fr != null)
					fr.close();
				fr = null;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("",16- -44), e);
			}
		}

		return durationTC;
	}
	

	/**
	 * True for a video packet of at least 2 bytes whose frame type is 1; for codec ids 0x07 and
	 * 0x0C the second byte must also be 1, so a 0x17 packet with second byte 0 is not a key frame.
	 */
	public static boolean isVideoKeyFrame(AMFPacket amfPacket)
	{
		boolean isKeyFrame = false;
		if (amfPacket.getType() == AMFPacket.TYPE_9_VIDEO)
		{
			if (amfPacket.getSize() >= 2)
			{
				int firstByte 		= amfPacket.getFirstByte();
				isKeyFrame = (FLVUtils.getFrameType(firstByte) == 1);
				if (isKeyFrame)
				{
					int secondByte = amfPacket.getSecondByte();
					int videoCodec = FLVUtils.getVideoCodec(firstByte);

					// if AVC or HEVC frame type must === 0x01
					if (videoCodec == 0x07 || videoCodec == 0x0C)
					{
						if (secondByte != 0x01)
							isKeyFrame = false;
					}
				}
			}
		}

		return isKeyFrame;
	}
	
	/**
	 * True when the codec is 0x07, 0x0C, 0x0a, 0x0b or 0x08 and the second byte is 0; every other
	 * codec id is never a config packet here.
	 */
	public static boolean isVideoCodecConfig(int firstByte, int secondByte)
	{
		boolean isCodecConfig = false;
		int videoCodec = FLVUtils.getVideoCodec(firstByte);

		// for these codecs the packet type must === 0x00
		if (videoCodec == 0x7 || videoCodec == 0x0C
				|| videoCodec == 0x0a || videoCodec == 0x0b || videoCodec == 0x08)
			if (secondByte == 0)
				isCodecConfig = true;

		return isCodecConfig;
	}
    /**
     * Packet form of the test above, limited to video packets with at least 2 bytes.
     */
    public static boolean isVideoCodecConfig(AMFPacket amfPacket)
    {
    	boolean isCodecConfig = false;
    	if (amfPacket.getType() == AMFPacket.TYPE_9_VIDEO)
    	{
    		if (amfPacket.getSize() >= 2)
    		{
    			int firstByte 		= amfPacket.getFirstByte();
    			int secondByte 		= amfPacket.getSecondByte();
    			int videoCodec = FLVUtils.getVideoCodec(firstByte);

    			// for these codecs the packet type must === 0x00
    			if (videoCodec == 0x07 || videoCodec == 0x0C
    					|| videoCodec == 0x0a || videoCodec == 0x0b || videoCodec == 0x08)
    				if (secondByte == 0x00)
    					isCodecConfig = true;
    		}
    	}

    	return isCodecConfig;
    }
    /**
     * True for an audio packet of at least 2 bytes whose codec (upper nibble) is 0x0a or 0x09 and
     * whose second byte is 0; 0xAF followed by 0x00 qualifies.
     */
    public static boolean isAudioCodecConfig(AMFPacket amfPacket)
    {
    	boolean isCodecConfig = false;
    	if (amfPacket.getType() == AMFPacket.TYPE_8_AUDIO)
    	{
    		if (amfPacket.getSize() >= 2)
    		{
    			int firstByte 		= amfPacket.getFirstByte();
    			int secondByte 		= amfPacket.getSecondByte();
    			int audioCodec = FLVUtils.getAudioCodec(firstByte);

    			// for these codecs the packet type must == 0x00
    			if (audioCodec == 0x0a || audioCodec == 0x09)
    				if (secondByte == 0x00)
    					isCodecConfig = true;
    		}
    	}
    	return isCodecConfig;
    }



    /**
     * Returns the layer MP3Utils finds for codec 2 audio, or -1 for other packets.
     */
    public static int getAudioMP3Layer(AMFPacket amfPacket)
    {
    	int mp3Layer = -1;
    	if (amfPacket.getType() == AMFPacket.TYPE_8_AUDIO)
    	{
    		if (amfPacket.getSize() >= 2)
    		{
    			int firstByte 		= amfPacket.getFirstByte();
    			int audioCodec = FLVUtils.getAudioCodec(firstByte);
    			if (audioCodec == 2)
    			{
    				// The first byte is the audio tag header, so the frame data starts at offset
    				// 1; at least 4 bytes must follow it before the layer is looked up.
    				int byteCount = amfPacket.getSize()-1;
    				if (byteCount >= 4)
    	    			mp3Layer = MP3Utils.getLayer(amfPacket.getData(),1,byteCount);
    			}
    		}
    	}
    	return mp3Layer;
    }
    
    /**
     * -1 for non-audio or empty packets, otherwise the upper nibble of the first byte.
     */
    public static int getAudioCodec(AMFPacket amfPacket)
    {
    	int audioCodec = -1;
    	if (amfPacket.getType() == AMFPacket.TYPE_8_AUDIO)
    	{
    		if (amfPacket.getSize() >= 1)
    		{
    			int firstByte = amfPacket.getFirstByte();
    			audioCodec = FLVUtils.getAudioCodec(firstByte);
    		}
    	}
    	return audioCodec;
    }

    /**
     * -1 for non-video or empty packets, otherwise the lower nibble of the first byte.
     */
    public static int getVideoCodec(AMFPacket amfPacket)
    {
    	int videoCodec = -1;
    	if (amfPacket.getType() == AMFPacket.TYPE_9_VIDEO)
    	{
    		if (amfPacket.getSize() >= 1)
    		{
    			int firstByte = amfPacket.getFirstByte();
    			videoCodec = FLVUtils.getVideoCodec(firstByte);
    		}
    	}
    	return videoCodec;    	
    }
    
    /**
     * Non-video and empty packets report FLV_PFRAME (2), not an error value.
     */
    public static int getVideoFrameType(AMFPacket amfPacket)
    {
    	int videoFrameType = FLV_PFRAME;
    	if (amfPacket.getType() == AMFPacket.TYPE_9_VIDEO)
    	{
    		if (amfPacket.getSize() >= 1)
    		{
    			int firstByte = amfPacket.getFirstByte();
    			videoFrameType = FLVUtils.getFrameType(firstByte);
    		}
    	}
    	return videoFrameType;
    }

    /**
     * Applies the same codec list as the byte[] overload before calling it; only video packets of
     * at least 5 bytes can give a non-zero offset.
     */
    public static int getVideoTimecodeOffset(AMFPacket amfPacket)
    {
		int videoTCOffset = 0;
    	if (amfPacket.getType() == AMFPacket.TYPE_9_VIDEO)
    	{
			if (amfPacket.getSize() >= 5)
			{
				byte[] data = amfPacket.getData();
				int firstByte = data[0];
				int videoCodec = FLVUtils.getVideoCodec(firstByte);

				// only these codecs carry a 3-byte composition time offset
				if (videoCodec == 0x07 || videoCodec == 0x0C
					|| videoCodec == 0x0b || videoCodec == 0x0a
					|| videoCodec == 0x08)
				{
					videoTCOffset = FLVUtils.getVideoTimecodeOffset(data);
		    	}
			}
    	}
    	return videoTCOffset;
    }
 
    /**
     * Returns the signed 24-bit composition offset in bytes 2 to 4 for codecs 0x07, 0x0C, 0x0b,
     * 0x0a and 0x08, or 0 for shorter data or other codecs.
     */
    public static int getVideoTimecodeOffset(byte[] data)
    {
		int videoTCOffset = 0;
		if (data.length >= 5)
		{
			int firstByte = data[0];
			int videoCodec = FLVUtils.getVideoCodec(firstByte);

			// only these codecs carry a 3-byte composition time offset
			if (videoCodec == 0x07 || videoCodec == 0x0C
				|| videoCodec == 0x0b
				|| videoCodec == 0x0a
				|| videoCodec == 0x08)
			{
				// Offset 2 skips the frame/codec byte and the packet-type byte.
				videoTCOffset = BufferUtils.byteArrayToInt(data,2,3);
				// sign-extend the 24-bit value
				if ((videoTCOffset & 0x00800000) == 0x00800000)
				{
					// If the value read is 0xFFFFD8, bit 23 is set, and ORing in the top byte
					// gives 0xFFFFFFD8, which is -40.
					videoTCOffset = videoTCOffset | 0xFF000000;
				}
	    	}
		}
		return videoTCOffset;
    }
    

	/**
	 * Uses absolute get(0) and get(1), so the buffer's position is ignored and left unchanged.
	 */
	public static boolean isVideoKeyFrame(ByteBuffer payloadBuffer)
	{
		boolean isKeyFrame = false;

		if (payloadBuffer.limit() >= 2)
		{
			int firstByte = payloadBuffer.get(0)&0xff;
			isKeyFrame = (FLVUtils.getFrameType(firstByte) == 1);
			if (isKeyFrame)
			{
				int secondByte = payloadBuffer.get(1)&0xff;
				int videoCodec = FLVUtils.getVideoCodec(firstByte);

				// if AVC or HEVC frame type must === 0x01
				if (videoCodec == 0x07 || videoCodec == 0x0C)
					if (secondByte != 0x01)
						isKeyFrame = false;
			}
		}

		return isKeyFrame;
	}    
	
	/**
	 * Same key-frame rule applied to the first two bytes of an array.
	 */
	public static boolean isVideoKeyFrame(byte[] data)
	{
		boolean isKeyFrame = false;
		if (data.length >= 2)
		{
			int firstByte = data[0]&0xff;
			isKeyFrame = (FLVUtils.getFrameType(firstByte) == 1);
			if (isKeyFrame)
			{
				int secondByte = data[1]&0xff;
				int videoCodec = FLVUtils.getVideoCodec(firstByte);

				// if AVC or HEVC frame type must === 0x01
				if (videoCodec == 0x07 || videoCodec == 0x0C)
					if (secondByte != 0x01)
						isKeyFrame = false;
			}
		}
		return isKeyFrame;
	}	
	
	/**
	 * Works on a chunkInfo array, whose first two payload bytes readChunkHeader already filled;
	 * there is no size check, so a one-byte payload yields a second byte taken from the next tag
	 * or trailer.
	 */
	public static boolean isVideoKeyFrame(int header[])
	{
		boolean isKeyFrame = false;
		if (header[FLVUtils.FLV_CHUNKHEADER_ITYPE] == AMFPacket.TYPE_9_VIDEO)
		{
			isKeyFrame = (FLVUtils.getFrameType(header[FLV_CHUNKHEADER_FIRSTBYTE]) == 1);
			if (isKeyFrame)
			{
				int secondByte = header[FLV_CHUNKHEADER_SECONDBYTE]&0xff;
				int videoCodec = FLVUtils.getVideoCodec(header[FLV_CHUNKHEADER_FIRSTBYTE]);

				// if AVC or HEVC frame type must === 0x01
				if (videoCodec == 0x07 || videoCodec == 0x0C)
					if (secondByte != 0x01)
						isKeyFrame = false;
			}
		}
		return isKeyFrame;
	}    
	
    /**
     * Returns a new packet with the rewritten payload and the same type, source, timecode and
     * absolute timecode, or null when the payload has no matching entry or parsing fails; the
     * caller keeps the original on null.
     */
    public static AMFPacket updateOnCuePointTimecode(AMFPacket amfPacket, long newTimecode)
    {
		AMFPacket updatedPacket = null;

		try
		{
			if (amfPacket.getSize() > 0)
			{
				ByteBuffer dataBuffer = amfPacket.getDataBuffer();
				if (dataBuffer != null)
				{
					ByteBuffer modifiedBuffer = updateOnCuePointTimecode(dataBuffer, amfPacket.getType(), newTimecode);
					if (modifiedBuffer != null)
					{
						byte[] newData = new byte[modifiedBuffer.limit()];
						// The position is put back so the buffer returned by the ByteBuffer
						// overload is left as it was.
						int oldPosition = modifiedBuffer.position();
						modifiedBuffer.get(newData);
						modifiedBuffer.position(oldPosition);
						updatedPacket = new AMFPacket(amfPacket.getType(), amfPacket.getSrc(), newData.length);
						updatedPacket.setTimecode(amfPacket.getTimecode());
						updatedPacket.setAbsTimecode(amfPacket.getAbsTimecode());
						updatedPacket.addData(newData, 0, newData.length);
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("",19*59), e);
		}
		
		return updatedPacket;
	}

    /**
     * Parses the buffer as an AMF list and, when the first item is a string matching a fixed name
     * and the second is an object or mixed array containing a particular key, stores newTimecode
     * in seconds and reserializes the list. Returns null when nothing was changed or on an error.
     */
    public static ByteBuffer updateOnCuePointTimecode(ByteBuffer onCueBuffer, int packetType, long newTimecode)
    {
		ByteBuffer modifiedBuffer = null;

		try
		{
			if (onCueBuffer != null && onCueBuffer.limit() > 0)
			{
				AMFDataList list = new AMFDataList(onCueBuffer);
				if (list != null && list.size() >= 2)
				{
		            // At least a name and one value are required before either is inspected.
		            if (list.get(0).getType() == AMFData.DATA_TYPE_STRING && list.getString(0).equalsIgnoreCase(JSON.regionMatches("",1080/208)))
		            {
		            	boolean updateBuffer = false;
		            	int mtype = list.get(1).getType();
		            	if (mtype == AMFData.DATA_TYPE_OBJECT || mtype == AMFData.DATA_TYPE_MIXED_ARRAY)
		            	{
			                switch (mtype)
			                {
			            		case AMFData.DATA_TYPE_OBJECT:
			            		{
			            			AMFDataObj obj = (AMFDataObj)list.get(1);
			            			if (obj.containsKey(Base64.lastIndexOf(49*41,"")))
			            			{
			            				// Milliseconds are turned into a double of seconds, so
			            				// 12500 becomes 12.5.
			            				obj.put(JSON.regionMatches("",33*29), new AMFDataItem((double) newTimecode / 1000.0));
			            				updateBuffer = true;
			            			}
			            			break;
			            		}
			            		case AMFData.DATA_TYPE_MIXED_ARRAY:
			            		{
			            			AMFDataMixedArray array = (AMFDataMixedArray)list.get(1);
			            			if (array.containsKey(Base64.lastIndexOf(11*63,"")))
			            			{
			            				array.put(Base64.lastIndexOf(66+100,""), new AMFDataItem((double) newTimecode / 1000.0));
			            				updateBuffer = true;
			            			}
			            			break;
			            		}
			            	}// end switch
		            	}
		            	
		            	if (updateBuffer)
		            	{
		                	// Serialized with an argument of 3 for TYPE_F_DATA packets and 0 for
		                	// all others.
		                	byte[] newData = list.serialize((packetType==AMFPacket.TYPE_F_DATA)?3:0);
		                	if (newData != null)
		                		modifiedBuffer = ByteBuffer.wrap(newData);
		            	}
		            } // cuepoint data
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("",-64-16), e);
		}
		
		return modifiedBuffer;
	}    
	
	/**
	 * True for a type 18 or F packet whose AMF list has, at the expected position, a string
	 * matching a fixed name followed by at least one more item.
	 */
	public static boolean isOnMetadataPacket(AMFPacket amfPacket)
	{
		boolean isOnMetadata = false;
		int packetType = amfPacket.getType();
		if (packetType == AMFPacket.TYPE_18_DATA || packetType == AMFPacket.TYPE_F_DATA)
		{
			byte[] packetData = amfPacket.getData();
			if (packetData != null && packetData.length > 0)
			{
        		int dataOffset = 0;
                // A leading 0x00 byte is skipped before parsing the list.
                if (packetData[0] == 0x00) // AMF0
                	dataOffset++;
	            AMFDataList list = new AMFDataList(packetData, dataOffset, packetData.length-dataOffset);
				if (list != null && list.size() > 1)
	            {
	                if (list.get(0).getType() == AMFData.DATA_TYPE_STRING)
	                {
						String sDataType = list.getString(0);
						int fieldStart = 0;
						// When the first string equals a wrapper name, the name to test moves to
						// index 1; with items [wrapper, name, values], fieldStart becomes 1 and
						// the size check needs 3 items.
						if (sDataType.equals(JSON.regionMatches("",25*59)))
							fieldStart++;
						if (list.size() > fieldStart+1 && list.get(fieldStart).getType() == AMFData.DATA_TYPE_STRING && list.getString(fieldStart).equalsIgnoreCase(Base64.lastIndexOf(29*11,"")))
						{
							isOnMetadata = true;
						}
	                }
	            }
			}
		}
		
		return isOnMetadata;
	}
	
	/**
	 * Parses a metadata packet the way isOnMetadataPacket matches one and copies known fields into
	 * an OnMetadataBasic; returns null when the layout does not match or parsing throws. The
	 * packet type is not checked here.
	 */
	public static OnMetadataBasic getOnMetadataData(AMFPacket amfPacket)
	{
		OnMetadataBasic metadata = null;
		
		try 
		{
			byte[] packetData = amfPacket.getData();
			if (packetData != null && packetData.length > 0)
			{
        		int dataOffset = 0;
        		// if an AMF0 stream advance bytes 1
                if (packetData[0] == 0x00) // AMF0
                	dataOffset++;
                
	            AMFDataList list = new AMFDataList(packetData, dataOffset, packetData.length-dataOffset);
				if (list != null && list.size() > 1)
	            {
	                if (list.get(0).getType() == AMFData.DATA_TYPE_STRING)
	                {
						String sDataType = list.getString(0);
						// A leading wrapper string is removed so the name is always at index 0 and
						// its values at index 1.
						if (sDataType.equals(Base64.lastIndexOf(9*53,"")))
							list.remove(0);
						
						if (list.size() > 1 && list.get(0).getType() == AMFData.DATA_TYPE_STRING && list.getString(0).equalsIgnoreCase(JSON.regionMatches("",63- -22)))
						{
			                int mtype = list.get(1).getType();
			                if (mtype == AMFData.DATA_TYPE_OBJECT || mtype == AMFData.DATA_TYPE_MIXED_ARRAY)
			                {
			                	// Keys are copied into a plain map so the object and mixed-array
			                	// cases share one lookup path below.
			                	Map dataMap = new HashMap();
				                switch (mtype)
				                {
				            		case AMFData.DATA_TYPE_OBJECT:
				            		{
				            			AMFDataObj obj = (AMFDataObj)list.get(1);
										Object[] dataList = obj.getKeys().toArray();
										for(int i=0;i<dataList.length;i++)
										{
											String key = (String)dataList[i];
											dataMap.put(key, obj.get(key));
										}
				            			break;
				            		}
				            		case AMFData.DATA_TYPE_MIXED_ARRAY:
				            		{
				            			AMFDataMixedArray array = (AMFDataMixedArray)list.get(1);
										Object[] dataList = array.getKeys().toArray();
										for(int i=0;i<dataList.length;i++)
										{
											String key = (String)dataList[i];
											dataMap.put(key, array.get(key));
										}
				            			break;
				            		}
				            	}// end switch
				                // Each field is read in its own try block, so a missing key or a
				                // value of the wrong type leaves only that field at its default;
				                // text fields use toString and numeric fields must be AMFDataItem
				                // values read with doubleValue.
				                metadata = new OnMetadataBasic();

				                try {
				                	if (dataMap.containsKey(Base64.lastIndexOf(120+46,"")))
				                		metadata.author = ((AMFData)dataMap.get(Base64.lastIndexOf(-20-36,""))).toString();
								} catch (Exception e) {
								}
						
				                try {
				                	if (dataMap.containsKey(Base64.lastIndexOf(404/105,"")))
				                		metadata.copyright = ((AMFData)dataMap.get(Base64.lastIndexOf(1+110,""))).toString();
								} catch (Exception e) {
								}

				                try {
				                	if (dataMap.containsKey(Base64.lastIndexOf(237/74,"")))
				                		metadata.description = ((AMFData)dataMap.get(JSON.regionMatches("",97-28))).toString();
								} catch (Exception e) {
								}

				                try {
				                	if (dataMap.containsKey(JSON.regionMatches("",-35-8)))
				                		metadata.keywords = ((AMFData)dataMap.get(JSON.regionMatches("",25- -16))).toString();
								} catch (Exception e) {
								}

				                try {
				                	if (dataMap.containsKey(JSON.regionMatches("",106+55)))
				                		metadata.rating = ((AMFData)dataMap.get(JSON.regionMatches("",78+31))).toString();
								} catch (Exception e) {
								}

				                try {
				                	if (dataMap.containsKey(Base64.lastIndexOf(5- -47,"")))
				                		metadata.title = ((AMFData)dataMap.get(Base64.lastIndexOf(800/123,""))).toString();
								} catch (Exception e) {
								}

				                try {
				                	if (dataMap.containsKey(JSON.regionMatches("",17*5)))
				                		metadata.presetname = ((AMFData)dataMap.get(Base64.lastIndexOf(97+81,""))).toString();
								} catch (Exception e) {
								}
			                	
				                try {
				                	if (dataMap.containsKey(Base64.lastIndexOf(21*15,"")))
				                		metadata.creationdate = ((AMFData)dataMap.get(Base64.lastIndexOf(61+68,""))).toString();
								} catch (Exception e) {
								}

				                try {
				                	if (dataMap.containsKey(Base64.lastIndexOf(100+40,"")))
				                		metadata.videodevice = ((AMFData)dataMap.get(JSON.regionMatches("",87-18))).toString();
				                	} catch (Exception e) {
				                }

								try {
				                	if (dataMap.containsKey(Base64.lastIndexOf(-60- -44,"")))
				                		metadata.framerate = ((AMFDataItem)dataMap.get(JSON.regionMatches("",55*9))).doubleValue();
				                	} catch (Exception e) {
								}
				                
				                try {
				                	if (dataMap.containsKey(Base64.lastIndexOf(12+68,"")))
				                		metadata.width = ((AMFDataItem)dataMap.get(JSON.regionMatches("",6+23))).doubleValue();
				                	} catch (Exception e) {
				                }

				                try {
				                	if (dataMap.containsKey(JSON.regionMatches("",768/252)))
				                		metadata.height = ((AMFDataItem)dataMap.get(Base64.lastIndexOf(51*9,""))).doubleValue();
				                	} catch (Exception e) {
				                }

				                try {
				                	if (dataMap.containsKey(Base64.lastIndexOf(2-24,"")))
				                		metadata.displayWidth = ((AMFDataItem)dataMap.get(JSON.regionMatches("",354/98))).doubleValue();
				                	} catch (Exception e) {
				                }

				                try {
				                	if (dataMap.containsKey(Base64.lastIndexOf(835/121,"")))
				                		metadata.displayHeight = ((AMFDataItem)dataMap.get(Base64.lastIndexOf(125+17,""))).doubleValue();
				                	} catch (Exception e) {
				                }

				                try {
				                	if (dataMap.containsKey(JSON.regionMatches("",18- -14)))
				                		metadata.frameWidth = ((AMFDataItem)dataMap.get(Base64.lastIndexOf(15*21,""))).doubleValue();
				                	} catch (Exception e) {
				                }

				                try {
				                	if (dataMap.containsKey(Base64.lastIndexOf(36-30,"")))
				                		metadata.frameHeight = ((AMFDataItem)dataMap.get(JSON.regionMatches("",55*11))).doubleValue();
				                	} catch (Exception e) {
				                }
				                
								try {
				                	if (dataMap.containsKey(Base64.lastIndexOf(55*47,"")))
				                		metadata.videocodecid = ((AMFData)dataMap.get(Base64.lastIndexOf(594/107,""))).toString();
				                	} catch (Exception e) {
				                }
				                
				                try {
				                	if (dataMap.containsKey(JSON.regionMatches("",-50-14)))
				                		metadata.videodatarate = ((AMFDataItem)dataMap.get(Base64.lastIndexOf(62-11,""))).doubleValue();
				                	} catch (Exception e) {
				                }
				                
				                try {
				                	if (dataMap.containsKey(JSON.regionMatches("",-46-57)))
				                		metadata.avclevel = ((AMFDataItem)dataMap.get(JSON.regionMatches("",1113/201))).doubleValue();
				                	} catch (Exception e) {
				                }
				                
				                try {
				                	if (dataMap.containsKey(Base64.lastIndexOf(7*31,"")))
				                		metadata.avcprofile = ((AMFDataItem)dataMap.get(JSON.regionMatches("",32+28))).doubleValue();
				                	} catch (Exception e) {
				                }
				                
				                try {
				                	if (dataMap.containsKey(JSON.regionMatches("",60+1)))
				                		metadata.videokeyframe_frequency = ((AMFDataItem)dataMap.get(JSON.regionMatches("",19- -58))).doubleValue();
				                	} catch (Exception e) {
				                }

				                try {
				                	if (dataMap.containsKey(JSON.regionMatches("",3*29)))
				                		metadata.audiodevice = ((AMFData)dataMap.get(Base64.lastIndexOf(-13-38,""))).toString();
				                	} catch (Exception e) {
				                }

				                try {
				                	if (dataMap.containsKey(JSON.regionMatches("",970/149)))
				                		metadata.audiosamplerate = ((AMFDataItem)dataMap.get(Base64.lastIndexOf(337/75,""))).doubleValue();
				                	} catch (Exception e) {
				                }
				                
				                try {
				                	if (dataMap.containsKey(JSON.regionMatches("",30+97)))
				                		metadata.audiochannels = ((AMFDataItem)dataMap.get(JSON.regionMatches("",178/34))).doubleValue();
				                	} catch (Exception e) {
				                }
				                
				                try {
				                	if (dataMap.containsKey(Base64.lastIndexOf(91-23,"")))
				                		metadata.audioinputvolume = ((AMFDataItem)dataMap.get(Base64.lastIndexOf(42+91,""))).doubleValue();
				                	} catch (Exception e) {
				                }
				                
				                try {
				                	if (dataMap.containsKey(JSON.regionMatches("",7*39)))
				                		metadata.audiocodecid = ((AMFData)dataMap.get(Base64.lastIndexOf(1382/202,""))).toString();
				                	} catch (Exception e) {
				                }
				                
				                try {
				                	if (dataMap.containsKey(Base64.lastIndexOf(-16-21,"")))
				                		metadata.audiodatarate = ((AMFDataItem)dataMap.get(JSON.regionMatches("",278/75))).doubleValue();
				                	} catch (Exception e) {
				                }
			                }
			            }
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.lastIndexOf(-17-52,""), e);
		}
		
		return metadata;
	}
	
	/**
	 * Reads the flags byte at offset 4, after the 3 signature bytes and the version; 0x05 means
	 * both audio and video flags are set. Returns 0 when the read fails.
	 */
	public static byte getHeaderFlags(File flvFile)
	{
		RandomAccessFile fr = null;
		byte flagValue = 0;
		try
		{
			fr = new WowzaRandomAccessFile(flvFile.toString(), "");
			fr.seek(4);
			flagValue = fr.readByte();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("",47*33), e);
		}

		try
		{
			if (fr != null)
				fr.close();
			fr = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("",59*19), e);
		}
		
		return flagValue;
	}

	/**
	 * Overwrites the flags byte at offset 4 in place, for example with 0x04 for an audio-only file
	 * or 0x01 for video only; errors are logged and the file is always closed.
	 */
	public static void writeHeaderFlags(File flvFile, byte flagValue)
	{
		RandomAccessFile fr = null;
		try
		{
			fr = new WowzaRandomAccessFile(flvFile.toString(), Base64.lastIndexOf(3*41,""));
			fr.seek(4);
			fr.writeByte(flagValue);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("",31*33), e);
		}

		try
		{
			if (fr != null)
				fr.close();
			fr = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("",53*31), e);
		}
		
	}
}
