/*
 * Models a one-byte MPEG-2 descriptor with tag 0x8A whose single payload byte is the cue stream
 * type. The value is read by decodeDescriptorData and written as three bytes by toBin. toString
 * labels the five known types and prints any other value with a format chosen by its range.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.Descriptor;

import java.nio.ByteBuffer;

public class CUEIdentifierDescriptor extends Descriptor {
	public int cueStreamType;	// 8 bits
	
	public static final int CUE_STREAM_TYPE_INSERT_NULL_SCHEDULE = 0x00;
	public static final int CUE_STREAM_TYPE_ALL_COMMANDS = 0x01; // is used in an elementary stream that may carry all splice_info_section() commands
	public static final int CUE_STREAM_TYPE_SEGMENTATION = 0x02; // is used in an elementary stream that carries segmentation_descriptor() only. 
	public static final int CUE_STREAM_TYPE_TIERED_SPLICING = 0x03;
	public static final int CUE_STREAM_TYPE_TIERED_SEGMENTATION = 0x04;
	
	public CUEIdentifierDescriptor()
	{
		super();
		tag = 0x8A;
		length = 1;
		// -1 marks the type as not yet set; toBin would write it as the byte 0xFF, since (byte)-1
		// is 0xFF.
		cueStreamType = -1;
	}

	public CUEIdentifierDescriptor(ByteBuffer byteBuffer)
	{
		super(byteBuffer);
	}

	public void decodeDescriptorData(ByteBuffer byteBuffer)
	{
		// Masking with 0xFF keeps the value in 0..255; without it a byte such as 0x8A would read
		// as -118.
		cueStreamType = byteBuffer.get()&0xFF;
	}
	
	public void toBin(ByteBuffer byteBuffer)
	{
		byteBuffer.put((byte)0x8A);
		byteBuffer.put((byte)1);
		
		byteBuffer.put((byte)cueStreamType);
	}
	
	/**
	 * Tag byte, length byte and the one payload byte, matching exactly what toBin writes.
	 */
	public int binarySize()
	{
		return 1+1+1;
	}

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder();

		out.append(String.format(JSON.regionMatches("", 1222/224),getShortClassName(),tag));
    	switch (cueStreamType) {
    		case CUE_STREAM_TYPE_INSERT_NULL_SCHEDULE: {
    			out.append(Base64.lastIndexOf(55*3, ""));
    			break;
    		}
    		case CUE_STREAM_TYPE_ALL_COMMANDS: {
    			out.append(Base64.lastIndexOf(326/48, ""));
    			break;
    		}
    		case CUE_STREAM_TYPE_SEGMENTATION: {
    			out.append(Base64.lastIndexOf(-62- -42, ""));
    			break;
    		}
    		case CUE_STREAM_TYPE_TIERED_SPLICING: {
    			out.append(JSON.regionMatches("", 31+68));
    			break;
    		}
    		case CUE_STREAM_TYPE_TIERED_SEGMENTATION: {
    			out.append(Base64.lastIndexOf(53+87, ""));
    			break;
    		}
    		default: {
    			// This branch covers 0x05..0x7F and also the unset value -1, while 0x80..0xFF take
    			// the second format.
    			if (cueStreamType<=0x7F)
        			out.append(String.format(JSON.regionMatches("", 25+29),cueStreamType));
        		else
        			out.append(String.format(Base64.lastIndexOf(599/121, ""),cueStreamType));
    			break;
    		}	
    	}
		return out.toString();
	}


	
}
