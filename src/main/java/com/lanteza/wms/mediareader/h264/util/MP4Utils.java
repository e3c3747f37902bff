/*
 * Parses an MPEG-4 elementary stream descriptor payload from a random-access reader into an
 * ESDSData. readESDSData walks the nested descriptors in order, using readDescriptor and
 * readDescriptorLength to decode each tag and length. One 4-byte scratch buffer is shared across
 * these calls. Exceptions are printed and swallowed, so callers get whatever fields were filled
 * before the failure.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

public class MP4Utils
{
	
	static class MP4Descriptor
	{
		public int	tag	= 0;
		public int	len	= 0;

		public MP4Descriptor(int tag, int len)
		{
			this.tag = tag;
			this.len = len;
		}
	}
	
	public static final int MP4_TAG_ESDS_DESCRIPTOR	= 0x03;
	public static final int MP4_TAG_CONFIG_DESCRIPTOR = 0x04;
	public static final int MP4_TAG_SPEC_DESCRIPTOR = 0x05;

	// Reads a descriptor length encoded in up to four bytes of 7 bits each
	static int readDescriptorLength(IRandomAccessReader in, byte[] data)
	{
		int len = 0;
		try
		{
			int i = 4;
			do
			{
				// At most four length bytes are consumed; the post-decrement check ends the loop
				// on the fifth pass.
				if (i-- == 0)
					break;
				in.read(data, 0, 1);
				int b = BufferUtils.byteArrayToInt(data, 0, 1);
				// Each byte adds seven low bits; e.g. 0x81 then 0x10 gives (1 << 7) | 0x10 = 144.
				len = (len << 7) | (b & 0x7f);
				if ((b & 0x80) == 0)
					break;
			} while (true);
		}
		catch(Exception e)
		{
			System.out.println(JSON.regionMatches("", 71 + 90)+e.toString());
		}
		return len;
	}

	static MP4Descriptor readDescriptor(IRandomAccessReader in, byte[] data)
	{
		// Stays null if reading the tag or length throws.
		MP4Descriptor descr = null;
		try
		{
			in.read(data, 0, 1);
			int tag = BufferUtils.byteArrayToInt(data, 0, 1);
			int len = readDescriptorLength(in, data);
			descr = new MP4Descriptor(tag, len);
		}
		catch(Exception e)
		{
			System.out.println(Base64.lastIndexOf(15 + 63, "") + e.toString());
		}
		return descr;
	}

	static ESDSData readESDSData(IRandomAccessReader in)
	{
		ESDSData esdsData = new ESDSData();
		// Four bytes fits the largest single read below, the 32-bit bitrates.
		byte[] data = new byte[4];
		try
		{
			// Skips the four bytes preceding the first descriptor.
			in.seek(in.getFilePointer() + 4);
			MP4Descriptor descr = readDescriptor(in, data);
			if (descr.tag == MP4_TAG_ESDS_DESCRIPTOR)
			{
				// After an ES descriptor, three more bytes are skipped before the config
				// descriptor; otherwise two.
				in.seek(in.getFilePointer() + 3);
			}
			else
			{
				in.seek(in.getFilePointer() + 2);
			}


			descr = readDescriptor(in, data);
			if (descr.tag == MP4_TAG_CONFIG_DESCRIPTOR)
			{
				
				in.read(data, 0, 1);
				esdsData.objecType = BufferUtils.byteArrayToInt(data, 0, 1);
				
				in.read(data, 0, 1);
				esdsData.streamType = BufferUtils.byteArrayToInt(data, 0, 1);

				in.read(data, 0, 3);
				esdsData.bufferSize = BufferUtils.byteArrayToInt(data, 0, 3);

				in.read(data, 0, 4);
				// All four buffer bytes were just overwritten, so the whole array is converted.
				esdsData.maxBitRate = BufferUtils.byteArrayToInt(data);

				in.read(data, 0, 4);
				esdsData.avgBitRate = BufferUtils.byteArrayToInt(data);

				descr = readDescriptor(in, data);
				// specData is only allocated when a tag-5 descriptor with a positive length
				// follows.
				if (descr.tag == MP4_TAG_SPEC_DESCRIPTOR && descr.len > 0)
				{
					esdsData.specData = new byte[descr.len];
					in.read(esdsData.specData, 0, descr.len);
				}
				
			}
		}
		catch(Exception e)
		{
			System.out.println(JSON.regionMatches("", 27 * 17) + e.toString());
		}
		return esdsData;
	}

}
